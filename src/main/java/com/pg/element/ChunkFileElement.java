/*
 * Names one file by device UUID, name, full path and checksum, and lists its chunk identifiers as
 * strings.
 */
package com.pg.element;

import java.util.List;

public class ChunkFileElement {

	private String deviceUUID;
	private String fileName;
	private String fileCompletePath;
	private String md5checksum;
	/**
	 * Has no initializer, unlike the chunk lists in FileInfo and the other element class, so
	 * getFileChunks() returns null until setFileChunks is called.
	 */
	private List<String> fileChunks;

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

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public List<String> getFileChunks() {
		return fileChunks;
	}

	public void setFileChunks(List<String> fileChunks) {
		this.fileChunks = fileChunks;
	}
}
