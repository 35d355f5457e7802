/*
 * Gathers the string keys for the event-details actions; every value is distinct, though several
 * keys are public static but not final, so any code can reassign them at run time. Note that
 * BO_SOUND_TOKEN's value is bo_sound_image, so code that matches by value must use that string.
 */
package me.branelia.eventdetails.action;

public class ActionKey {
	//加入到转播列表[转发]
	public static final String TUI_ADD_BRANELIA_LIST="tui_add_branelia_list";
	//加入到微博列表[发布]
	public static final String TOPIC_ADD_WEIBO="topic_add_weibo";
	//加入到转播列表[发布]
	public static final String TOPIC_ADD="topic_add";
	
	//加入到微博列表[详情]
	public static final String TUI_ADD_WEIBO_LIST="tui_add_weibo_list";
	/**
	 * These two keys lack the _list suffix, so they are separate keys from TUI_ADD_WEIBO_LIST and
	 * TUI_ADD_BRANELIA_LIST.
	 */
	public static final String TUI_ADD_WEIBO="tui_add_weibo";
	public static final String TUI_ADD_BRANELIA="tui_add_branelia";
	
	//百度服务返回的地址
	public static final String TOPIC_BD_MAP="topic_bd_map";
	//微博声音的验证
	public static final String BO_SOUND_TOKEN="bo_sound_image";
	// 评论刷新
	public static String TOPIC_COMMIT_LIST="topic_commit_list";
	// 删除
	public static String TOPIC_DELETE="topic_delete";
	// 举报
	public static String TOPIC_REPORT="topic_report";
	// 回复
	public static String TOPIC_REPLY= "topic_reply";
	/**
	 * Both request keys are final, unlike the comment and report keys around them.
	 */
	public static final String REQUEST_BRANELIA="request_branelia";
	public static final String REQUEST_SINA="request_sina";
	//评论的删除
	public static String TOPIC_DELETE_COM="topic_delete_com";
	//评论的举报
	public static String TOPIC_REPORT_COM="topic_report_com";
	//复制
	public static final String CORY_TOPIC="copy_topic";	
	//验证错误
	public static  String BO_IMAGE_TOKEN="bo_image_token";
}
