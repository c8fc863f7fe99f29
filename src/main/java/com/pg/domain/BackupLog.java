/*
 * Maps a document of the BackupLog MongoDB collection, pairing a restart number and a device UUID
 * with a list of BackupFile entries.
 */
package com.pg.domain;

import java.util.ArrayList;
import java.util.List;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "BackupLog")
public class BackupLog {

	@Id
	private ObjectId id;
	/**
	 * Boxed, so a document without this key reads back as null rather than 0.
	 */
	private Integer restartId;
	private String deviceUUID;
	/**
	 * Starts as an empty list, so callers can add to getFailedFiles() directly; setFailedFiles
	 * swaps the reference.
	 */
	private List<BackupFile> failedFiles = new ArrayList<>();

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public Integer getRestartId() {
		return restartId;
	}

	public void setRestartId(Integer restartId) {
		this.restartId = restartId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public List<BackupFile> getFailedFiles() {
		return failedFiles;
	}

	public void setFailedFiles(List<BackupFile> failedFiles) {
		this.failedFiles = failedFiles;
	}

}
