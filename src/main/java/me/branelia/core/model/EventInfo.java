/*
 * Holds one page of topics as parsed from the server. It has a field for each reply shape: res and
 * snapshot for the feed, and list_res, pushed and banner for the list endpoints. It also carries
 * page_cursor, unread message info and the categories. NearEventInfo reuses it and reads its
 * cursor from inside res.
 */
package me.branelia.core.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Topic page. The feed endpoints send res/snapshot; the older list endpoints send the flat keys.
 */
public class EventInfo implements Serializable {
	private EventListInfo res;
	private BannerListInfo snapshot;
	private String page_cursor;
	private ArrayList<TopicInfo> list_res;
	private ArrayList<PushInfo> pushed;
	private BannerInfo banner;
	private NewMessageInfo message_info;
	private CategoryList categories;

	public EventListInfo getRes() {
		return res;
	}

	public BannerListInfo getSnapshot() {
		return snapshot;
	}

	public String getPage_cursor() {
		return page_cursor;
	}

	public ArrayList<TopicInfo> getList_res() {
		return list_res;
	}

	public ArrayList<PushInfo> getPushed() {
		return pushed;
	}

	public BannerInfo getBanner() {
		return banner;
	}

	public NewMessageInfo getMessage_info() {
		return message_info;
	}

	public CategoryList getCategories() {
		return categories;
	}
}
