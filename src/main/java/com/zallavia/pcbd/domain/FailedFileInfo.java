/*
 * Maps documents of the FailedFileInfo collection. Each describes one file by name, path, md5
 * string and size, together with its device UUID, user name, OS type and batch id.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "FailedFileInfo")
public class FailedFileInfo {

	@Id
	private ObjectId id;
	private String fileName;
	private String filePath;
	/**
	 * The md5 string is stored as given; this class neither computes it nor checks it.
	 */
	private String md5;
	/**
	 * A primitive long, so a missing size reads back as 0, the same value an empty file would
	 * have.
	 */
	private long size;
	private String deviceUUID;
	private String userName;
	private String osType;
	/**
	 * batchId is a free string with no uniqueness declared, so many documents may carry the same
	 * batchId.
	 */
	private String batchId;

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

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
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

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}
}
