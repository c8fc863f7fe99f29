/*
 * Holds one file's cloud, user, gateway and device names, several forms of its path, its size, a
 * modified time, a version setting and container details. It holds values only and has no logic.
 */
package com.pg.element;

public class BluKryptElement {

	private String cloudName;
	private String userName;
	private String gatewayName;
	private String deviceUUID;
	private String fileName;
	/**
	 * fileCompletePath, filePath and fileTmpPath are separate strings; nothing here derives one
	 * from another or checks that they agree.
	 */
	private String fileCompletePath;
	private String filePath;
	private String fileTmpPath;
	/**
	 * Primitive, so an unset size reads as 0. The modified field below is a boxed Long that stays
	 * null until set.
	 */
	private long fileSize;
	private Long modified;
	/**
	 * Kept as a String, not a number, so a reader that needs a count must parse it. A non-numeric
	 * value is not rejected here.
	 */
	private String versionsToKeep;
	private String osType;
	private String containerName;
	private String containerType;
	/**
	 * The accessors are getIsSync/setIsSync, so bean-based tools expose this as a property named
	 * isSync. It defaults to false.
	 */
	private boolean isSync;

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

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileTmpPath() {
		return fileTmpPath;
	}

	public void setFileTmpPath(String fileTmpPath) {
		this.fileTmpPath = fileTmpPath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public Long getModified() {
		return modified;
	}

	public void setModified(Long modified) {
		this.modified = modified;
	}

	public String getVersionsToKeep() {
		return versionsToKeep;
	}

	public void setVersionsToKeep(String versionsToKeep) {
		this.versionsToKeep = versionsToKeep;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public boolean getIsSync() {
		return isSync;
	}

	public void setIsSync(boolean isSync) {
		this.isSync = isSync;
	}
}
