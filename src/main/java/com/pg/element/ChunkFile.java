/*
 * Describes one chunk by name, checksum, id, size, storage path and encoded name. It shares its
 * simple name with the MongoDB entity in com.pg.domain but has no id, mapping or timestamp, so
 * code that needs both must qualify at least one of them.
 */
package com.pg.element;

public class ChunkFile {

	private String fileName;
	private String md5;
	private String fileId;
	private long size;
	private String cloudStoragePath;
	private String encodedName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getEncodedName() {
		return encodedName;
	}

	public void setEncodedName(String encodedName) {
		this.encodedName = encodedName;
	}
}
