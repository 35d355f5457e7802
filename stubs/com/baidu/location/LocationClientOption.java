// Stand-in for the Baidu location SDK: the options LocationClient honours.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	LocationMode mode = LocationMode.Hight_Accuracy;
	boolean openGps;
	int scanSpan;
	boolean needAddress;

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	/** Below 1000 ms a single fix is made. */
	public void setScanSpan(int span) {
		scanSpan = span;
	}

	public void setCoorType(String type) {
		// Coordinates are given as the device reports them, whatever the type.
	}

	public void setIsNeedAddress(boolean need) {
		needAddress = need;
	}
}
