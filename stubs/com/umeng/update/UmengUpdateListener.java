// Stand-in for the Umeng update SDK: result of UmengUpdateAgent.update.
package com.umeng.update;

public interface UmengUpdateListener {
	/** updateStatus: 0 a newer version is published (info set), 1 none, 3 the check failed. */
	void onUpdateReturned(int updateStatus, UpdateResponse info);
}
