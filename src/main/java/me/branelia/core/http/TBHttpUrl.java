/*
 * Holds URL strings: the server API, web pages, image-size suffixes, and public Weibo and Baidu
 * map endpoints. Most API URLs are WEBAUTH plus a path, and those containing %s are templates for
 * String.format. Every field is public static and not final, and each derived field is
 * concatenated once when the class initializes. Assigning a new WEBAUTH later therefore leaves
 * them unchanged.
 */
package me.branelia.core.http;

public class TBHttpUrl {

	public static String WEBAUTH = "https://api.service.example:8892/";

	public static String TOPICURL = "http://service.example/topic/";
	public static String QINIU_URL = "http://cdn.service.example/";

	/**
	 * Each begins with '?', so appending one to a URL forms a query string. They carry width and
	 * height 50, 100, 200, 300 or 640, or width 480 alone.
	 */
	public static String AVATAR_FORMAT = "?imageView/1/h/50/w/50";
	public static String AVATAR_FORMAT_NORMAL = "?imageView/1/h/100/w/100";
	public static String IMAGE_FORMAT_LIST = "?imageView/1/h/200/w/200";
	public static String CENTER_IMAGE_FORMAT_LIST = "?imageView/1/h/300/w/300";
	public static String AVATAR_FORMAT_LARGE = "?imageView2/1/w/640/h/640";
	public static String VOTE_IMAGE = "?imageView/2/w/480";

	public static String BAIDU_LOC = "http://api.map.baidu.com/geocoder/v2/";

	public static String PROTOCOL = "http://service.example/about/contract_mobile.html";
	public static String ABOUTTUIBO = "http://service.example/about4mobile";
	public static String BRANELIA_NEW = "http://service.example/about/guide_mobile.html";
	public static String WEIBO_TOPIC = "https://api.weibo.com/2/statuses/upload_url_text.json";
	public static String WEIBO_OAUTH = "https://api.weibo.com/oauth2/authorize";

	public static String WEIBO_REDIRECT_URI = "http://weiboapi.service.example/callback";
	public static String WEIBO_ADD = "https://api.weibo.com/2/statuses/update.json";
	public static String TEXTURL = WEBAUTH + "/auth/register";
	public static String TEXTURL1 = WEBAUTH + "/auth/login";
	public static String EVEN_LIST = WEBAUTH + "topics/cities/%s/mimi/snapshot";
	public static String EXCEPTION = "http://dev.service.example:8899/message";

	/**
	 * register
	 */
	public static String REGISTER = WEBAUTH + "users";

	/**
	 * login
	 */
	public static String LOGIN = WEBAUTH + "users/sessions";

	public static String LOGIN_BY_WEIBO = WEBAUTH + "users/sessions/weibo";

	public static String GETTOKEN = WEBAUTH + "topics/upload/tokens";

	/**
	 * Same string as REGISTER.
	 */
	public static String UPDATE = WEBAUTH + "users";

	public static String BIND_WEIBO = WEBAUTH + "users/thirdparts/weibo";

	public static String BIND_ACCOUNT = WEBAUTH + "users/thirdparts/normal";

	public static String EVENNEAR = WEBAUTH + "topics/nearby/mixed";

	public static String EVENCITY = WEBAUTH + "topics/cities/%s/rankes/snapshot";

	public static String EVENCOUN_NEW = WEBAUTH + "topics/cities/%s/realtimes/snapshot";
	/**
	 * Same string as EVENCITY.
	 */
	public static String EVENCOUN_HOT = WEBAUTH + "topics/cities/%s/rankes/snapshot";
	/**
	 * EVENCOUNTRY equals EVENCITY with "china" in the slot, and BANNERLIST equals EVENCOUN_NEW the
	 * same way.
	 */
	public static String EVENCOUNTRY = WEBAUTH + "topics/cities/china/rankes/snapshot";
	public static String BANNERLIST = WEBAUTH + "topics/cities/china/realtimes/snapshot";

	public static String VOTELIST = WEBAUTH + "topics/votearea/7";

	public static String SENDCITY = WEBAUTH + "users/sessions/city";

	public static String TUI = WEBAUTH + "topics/%s/pushes/mixed";
	public static String BURY = WEBAUTH + "topics/%s/maitaes/mixed";

	public static String MEBOLIST = WEBAUTH + "users/%s/topics";

	public static String METUILIST = WEBAUTH + "users/%s/pushes/topics";

	public static String FIND_FRIEND_LIST = WEBAUTH + "api/user/friend_bind_list";

	public static String FOLLOWLIST = WEBAUTH + "users/%s/followers";

	public static String FOLLOWBYLIST = WEBAUTH + "users/%s/fans";

	public static String USERINFO = WEBAUTH + "users/%s";

	public static String FOLLOW = WEBAUTH + "users/followers";
	/**
	 * Same path as FOLLOW with an id added, e.g. "9" gives users/followers/9.
	 */
	public static String UNFOLLOW = WEBAUTH + "users/followers/%s";

	public static String FRIENDWALL = WEBAUTH + "users/%s/followers/topics";

	public static String PUSH_MSG = WEBAUTH + "users/messages/pushes";
	public static String PERSON_MSG = WEBAUTH + "users/messages";
	public static String SYS_MSG = WEBAUTH + "users/messages/systems";
	public static String REPLY_MSG = WEBAUTH + "users/messages/replies";
	public static String PERSON = WEBAUTH + "users/%s/messages";
	public static String PERSON_DELETE = WEBAUTH + "users/messages/%s";
	/**
	 * Same string as SYS_MSG.
	 */
	public static String SYS_MSG_DELETE = WEBAUTH + "users/messages/systems";

	/**
	 * Same string as PERSON.
	 */
	public static String SEND_MSG = WEBAUTH + "users/%s/messages";

	public static String TOPIC_INFO = WEBAUTH + "topics/%s/snapshot";
	public static String COMMENT_LIST = WEBAUTH + "topics/%s/comments";

	public static String TOPIC_DELETE = WEBAUTH + "topics/%s";
	public static String TOPIC_REPORT = WEBAUTH + "topics/%s/reports";

	/**
	 * Same string as COMMENT_LIST.
	 */
	public static String TOPIC_REPLY = WEBAUTH + "topics/%s/comments";

	/**
	 * Two slots filled in order: String.format(TOPIC_DELETE_COM, "7", "9") gives
	 * topics/7/comments/9.
	 */
	public static String TOPIC_DELETE_COM = WEBAUTH + "topics/%s/comments/%s";

	public static String TOPIC_REPORT_COM = WEBAUTH + "topics/%s/comments/%s/reports";

	public static String TOPIC_REPORT_ADD = WEBAUTH + "topics";

	public static String USER_UPDATE_PAS = WEBAUTH + "users/password";

	public static String TUI_REQUEST_WEIBO = WEBAUTH+"topics/%s/pushrequest/weibo";

	public static String TUI_REQUEST_BRANELIA = WEBAUTH+"topics/%s/pushrequest/branelia";

	public static String MSG_COUNT = WEBAUTH + "users/messages/statuses";

	public static String TOPIC_CATEGORY = WEBAUTH + "topic/list_category";
	public static String EVEN_NEAR_JUMP = WEBAUTH + "topics/jumpes";
	public static String COPY_TOPIC = WEBAUTH+"topics/%s/copies";

}
