package me.branelia.util;

/**
 * Pull-to-refresh and load-more events of a TBListView.
 */
public interface TBListViewListener {
	public void onTBListRefresh();

	public void onTBListLoadMore();
}
