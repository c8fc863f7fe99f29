/*
 * Carries one file or folder entry with its path, timestamps, checksum, size and backup flags. It
 * has no mapping annotations and no logic, so it only moves values between the code that fills it
 * and the code that reads it.
 */
package com.pg.element;

public class BackupElement {

	private String fileName;
	private String fileCompletePath;
	/**
	 * accessTime and creationTime are boxed Longs and can be null. lastClientModifiedTime and
	 * crawlTimestamp below are primitives that default to 0, so only the first two need a null
	 * check.
	 */
	private Long accessTime;
	private Long creationTime;
	private boolean present;
	private boolean folder;
	private String md5Checksum;
	/**
	 * Primitive, so an unset size reads as 0, the same as an empty file.
	 */
	private long size;
	private long lastClientModifiedTime;
	private boolean baseBackup;
	private String gatewayName;
	/**
	 * The field is named isSync, so its accessors are getIsSync/setIsSync and bean-based tools see
	 * a property called isSync, not sync. Renaming either side changes that property name.
	 */
	private boolean isSync;
	private long crawlTimestamp;
	/**
	 * fileUserOwner, containerName and containerType are free strings; no allowed set of values is
	 * enforced here.
	 */
	private String fileUserOwner;
	private String containerName;
	private String containerType;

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

	public Long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(Long accessTime) {
		this.accessTime = accessTime;
	}

	public Long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Long creationTime) {
		this.creationTime = creationTime;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public boolean getIsSync() {
		return isSync;
	}

	public void setIsSync(boolean isSync) {
		this.isSync = isSync;
	}

	public long getCrawlTimestamp() {
		return crawlTimestamp;
	}

	public void setCrawlTimestamp(long crawlTimestamp) {
		this.crawlTimestamp = crawlTimestamp;
	}

	public String getFileUserOwner() {
		return fileUserOwner;
	}

	public void setFileUserOwner(String fileUserOwner) {
		this.fileUserOwner = fileUserOwner;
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
}
