/*
 * Mutable bean carrying the parameters of a file download request, from cloud, device, user and
 * file identifiers to action flags. It only stores and returns values, with no validation, copying
 * or equality logic.
 */
package com.pg.paracloud.to;

/**
 * No constructor is declared, so only the implicit no-argument one exists: instances start empty
 * and are filled through setters.
 */
public class DownloadFileTO {

	/**
	 * Every String property stays null until its setter runs, and the setters accept null.
	 */
	private String cloudName;
	private String deviceUUID;
	private String userName;
	private String fileName;
	private String filePath;
	private String gatewayName;
	private String backupID;
	private String actionType;
	private String actionBy;
	private String attachmentId;
	private String attachName;
	/**
	 * The token is held as an ordinary String, and getToken returns it unchanged.
	 */
	private String token;
	private String sourceDeviceName;
	/**
	 * The three boolean properties default to false, so a flag that was never set reads the same
	 * as one explicitly set to false.
	 */
	private boolean folder;
	private boolean sync;
	private boolean moveToDownloads;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getBackupID() {
		return backupID;
	}

	public void setBackupID(String backupID) {
		this.backupID = backupID;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getAttachName() {
		return attachName;
	}

	public void setAttachName(String attachName) {
		this.attachName = attachName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSourceDeviceName() {
		return sourceDeviceName;
	}

	public void setSourceDeviceName(String sourceDeviceName) {
		this.sourceDeviceName = sourceDeviceName;
	}

	/**
	 * The boolean getters use the is-prefix, so bean tools see the properties as folder, sync and
	 * moveToDownloads.
	 */
	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean isMoveToDownloads() {
		return moveToDownloads;
	}

	public void setMoveToDownloads(boolean moveToDownloads) {
		this.moveToDownloads = moveToDownloads;
	}
}
