/*
 * Carries one file's backup id, name, path, checksum, size, compression flag, device UUID and
 * dedup backup id, together with a list of chunk descriptors.
 */
package com.pg.element;

import java.util.ArrayList;
import java.util.List;

public class BluKryptBackupFileElement {

	private String backupId;
	private String fileName;
	private String filePath;
	private String md5;
	/**
	 * Boxed, so getSize() can return null when the size is unset.
	 */
	private Long size;
	private boolean compressed;
	private String deviceUUID;
	private String dedupBackupId;
	/**
	 * ChunkFile here resolves to com.pg.element.ChunkFile in the same package, not to the MongoDB
	 * entity of the same name in com.pg.domain. The list starts empty, and the getter hands back
	 * this same list.
	 */
	private List<ChunkFile> chunkFiles = new ArrayList<>();

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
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

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
