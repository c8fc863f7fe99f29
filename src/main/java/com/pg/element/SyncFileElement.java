/*
 * Bean for one file entry: name, full path, metadata text, exists and folder flags, an MD5
 * checksum string, a size string, a last-modified time, and user and gateway names.
 */
package com.pg.element;

public class SyncFileElement {

	private String fileName;
	private String fileCompletePath;
	private String metaData;
	/**
	 * Both flags are primitives and default to false on a new instance.
	 */
	private boolean exists;
	private boolean folder;
	private String md5checksum;
	/**
	 * The size is a string, not a number, so a reader must parse it. No numeric check happens
	 * here.
	 */
	private String size;
	/**
	 * A boxed Long, unlike the primitive flags, so an unknown time stays null instead of 0.
	 * Unboxing it while it is null throws NullPointerException.
	 */
	private Long lastModifiedTimestamp;
	private String userName;
	private String gatewayName;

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

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public boolean isExists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public Long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(Long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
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
}
