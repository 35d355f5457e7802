/*
 * String keys passed to TBActionManager.run, or compared with TBEvenCateActivity.sign to pick the
 * active list.
 */
package me.branelia.events.action;

public class ActionKey {

	public final static String CITY_ALL = "city_all";
	
	public final static String NEAR_ALL = "near_all";
	
	public final static String COUNTRY_ALL = "country_all";
	
	public final static String TUI = "tui";
	
	public final static String BDMAP = "bdmap";
	
	public final static String TAG = "tag";
	
	public final static String USERINFO = "userinfo";
}
