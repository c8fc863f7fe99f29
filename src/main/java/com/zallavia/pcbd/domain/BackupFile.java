/*
 * Describes one stored file in the ExternalStorageBackupFile collection. It holds the file's name,
 * path, md5, owner and device, two size fields, upload and modification times, several external
 * item ids, a storage path, a dedup id, and the list of ChunkFile parts. The chunk list is
 * embedded in the same document, so loading a file also loads its chunk entries. Every method is a
 * plain accessor with no checks.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The collection name differs from the class name, so repository queries for this type go to
 * ExternalStorageBackupFile.
 */
@Document(collection = "ExternalStorageBackupFile")
public class BackupFile {

	@Id
	private ObjectId id;
	private String fileName;
	private String filePath;
	private String md5;
	private String deviceUUID;
	private String userName;
	/**
	 * size is a boxed Long and may be null, while sizeInBytes is a primitive that reads 0 when
	 * unset. Code that unboxes size must check for null first.
	 */
	private Long size;
	private long sizeInBytes;
	/**
	 * uploadedTimestamp is boxed and can be null. lastServerModifiedTime is primitive and defaults
	 * to 0.
	 */
	private Long uploadedTimestamp;
	private long lastServerModifiedTime;
	private boolean compressed;
	private String odItemId;
	private String ewsId;
	private String taskListId;
	private String cloudStoragePath;
	private String dedupBackupId;
	/**
	 * Starts as an empty ArrayList, so a new file has no chunks rather than a null list.
	 */
	private List<ChunkFile> chunkFiles = new ArrayList<>();

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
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

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public Long getUploadedTimestamp() {
		return uploadedTimestamp;
	}

	public void setUploadedTimestamp(Long uploadedTimestamp) {
		this.uploadedTimestamp = uploadedTimestamp;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

	public String getTaskListId() {
		return taskListId;
	}

	public void setTaskListId(String taskListId) {
		this.taskListId = taskListId;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
	}

	/**
	 * Returns the live list, not a copy, so adding to the result changes this file directly.
	 */
	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	/**
	 * Replaces the list outright. Passing null removes the empty-list default, and callers that
	 * iterate must then check for null.
	 */
	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

}
