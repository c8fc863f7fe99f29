/*
 * Describes one backup batch run as a mutable bean that Spring Data maps to documents in the
 * MongoDB collection named BackupAttempt. Callers fill it through the setters, and the mapping
 * layer reads and writes each private field. The class does no checks, so any value, including a
 * null string, is stored as given.
 */
package com.pg.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "BackupAttempt")
public class BackupAttempt {

	/**
	 * Mapped to the document's _id. If it is null when saved, the store generates a new ObjectId
	 * and sets it here, so read it after saving rather than before.
	 */
	@Id
	private ObjectId id;
	private String batchId;
	private String userName;
	private String deviceUUID;
	private String deviceName;
	private String jobType;
	private String status;
	private String errorCode;
	/**
	 * The timestamps and file counts are primitive longs, so an attempt that never sets them is
	 * saved with 0 rather than with missing fields, and readers can't tell an unset value from a
	 * real zero.
	 */
	private long batchStartTimestamp;
	private long batchEndTimestamp;
	private long noOfFiles;
	private long totalNoOfFiles;
	/**
	 * Unlike the counts above, the uploaded totals are kept as text, so comparing or summing them
	 * needs parsing first.
	 */
	private String uploadedFiles;
	private String uploadedSize;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}

	public long getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(long noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public long getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(long totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public String getUploadedFiles() {
		return uploadedFiles;
	}

	public void setUploadedFiles(String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	public String getUploadedSize() {
		return uploadedSize;
	}

	public void setUploadedSize(String uploadedSize) {
		this.uploadedSize = uploadedSize;
	}

}
