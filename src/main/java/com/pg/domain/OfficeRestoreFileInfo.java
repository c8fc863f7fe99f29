/*
 * Maps a document of the OfficeRestoreFileInfo MongoDB collection that links a restore event id
 * and a backup id to one file's name, path, item id, device UUID and size.
 */
package com.pg.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "OfficeRestoreFileInfo")
public class OfficeRestoreFileInfo {

	@Id
	private ObjectId id;
	/**
	 * Kept as a plain string rather than a reference, so matching records to an event is done by
	 * querying on this key.
	 */
	private String restoreEventId;
	private String backupId;
	private String fileName;
	private String filePath;
	private String odItemId;
	private String deviceUUID;
	/**
	 * Primitive, so a document without a size loads as 0.
	 */
	private long size;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getRestoreEventId() {
		return restoreEventId;
	}

	public void setRestoreEventId(String restoreEventId) {
		this.restoreEventId = restoreEventId;
	}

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

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

}
