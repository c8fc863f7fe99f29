/*
 * Bean describing one shared file: its name, cloud and user names, device path, a flag for sharing
 * for download, and a share time stamp stored as a long.
 */
package com.pg.element;

public class SharedFileImageElement {

	private String fileName;
	private String cloudName;
	private String userName;
	private String devicePath;
	private boolean sharedForDownload;
	/**
	 * A primitive long, so an unset time stamp reads as 0. The class fixes no unit or epoch for
	 * it.
	 */
	private long sharedTimeStamp;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public boolean isSharedForDownload() {
		return sharedForDownload;
	}

	public void setSharedForDownload(boolean sharedForDownload) {
		this.sharedForDownload = sharedForDownload;
	}

	public long getSharedTimeStamp() {
		return sharedTimeStamp;
	}

	public void setSharedTimeStamp(long sharedTimeStamp) {
		this.sharedTimeStamp = sharedTimeStamp;
	}
}
