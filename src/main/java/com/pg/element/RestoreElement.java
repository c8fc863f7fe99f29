/*
 * Mutable description of one restore item: device UUID, cloud name, restore batch id, device path
 * and file name, backup id, two flags for downloading all versions and for restoring to OneDrive,
 * and a start time held as a string.
 */
package com.pg.element;

public class RestoreElement {

	private String deviceUUID;
	private String cloudName;
	private String restoreBatchId;
	private String devicePath;
	private String fileName;
	private String backupId;
	/**
	 * Both flags are primitives that default to false, so a freshly built element asks for neither
	 * all versions nor a OneDrive target.
	 */
	private boolean downloadAllVersions;
	private boolean restoreToOnedrive;
	/**
	 * Kept as an unparsed string. No time format is checked here.
	 */
	private String restoreStartTime;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getRestoreBatchId() {
		return restoreBatchId;
	}

	public void setRestoreBatchId(String restoreBatchId) {
		this.restoreBatchId = restoreBatchId;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public boolean isDownloadAllVersions() {
		return downloadAllVersions;
	}

	public void setDownloadAllVersions(boolean downloadAllVersions) {
		this.downloadAllVersions = downloadAllVersions;
	}

	public boolean isRestoreToOnedrive() {
		return restoreToOnedrive;
	}

	public void setRestoreToOnedrive(boolean restoreToOnedrive) {
		this.restoreToOnedrive = restoreToOnedrive;
	}

	public String getRestoreStartTime() {
		return restoreStartTime;
	}

	public void setRestoreStartTime(String restoreStartTime) {
		this.restoreStartTime = restoreStartTime;
	}
}
