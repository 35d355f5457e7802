// Stand-in for the Umeng update SDK: the newer version the backend publishes.
package com.umeng.update;

public class UpdateResponse {
	public int versionCode;
	public String version;
	public String updateLog;
}
