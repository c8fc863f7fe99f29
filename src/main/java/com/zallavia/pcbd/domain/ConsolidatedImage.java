/*
 * Maps documents of the ConsolidatedImage collection, each naming a user, a file name and a device
 * path plus two boolean flags. FileRevision points to these documents through a DBRef.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "ConsolidatedImage")
public class ConsolidatedImage {

	@Id
	private ObjectId id;
	private String userName;
	private String fileName;
	private String devicePath;
	/**
	 * Primitive booleans read as false when a stored document lacks the key, so an absent key and
	 * an explicit false look alike.
	 */
	private boolean fileInfected;
	private boolean miniCloud;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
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

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public boolean isFileInfected() {
		return fileInfected;
	}

	public void setFileInfected(boolean fileInfected) {
		this.fileInfected = fileInfected;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}
}
