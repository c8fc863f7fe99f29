/*
 * Holds the state of one backup batch, stored by Spring Data MongoDB in the BackupBatch
 * collection. It records the user and device, job type, status and error code, start and end
 * timestamps, file and size counters, three flags, restore fields, and an embedded office policy.
 * Callers fill it through setters and read it through getters. No method checks, converts or
 * derives a value, so any rule about these fields lives in the code that uses them. Mapping
 * follows the field names, so renaming a field changes its stored key.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The collection name is given explicitly, so renaming the class does not move where batches are
 * stored.
 */
@Document(collection = "BackupBatch")
public class BackupBatch {

	/**
	 * Holds the MongoDB ObjectId. It stays null on a new instance until the store assigns one on
	 * first save.
	 */
	@Id
	private ObjectId id;
	private String userName;
	private String deviceUUID;
	private String deviceName;
	private String jobType;
	private String status;
	private String errorCode;
	/**
	 * Both timestamps are primitive longs, so a batch where they were never set reads back as 0,
	 * not null. Their unit is not fixed here.
	 */
	private long batchStartTimestamp;
	private long batchEndTimestamp;
	/**
	 * noOfFiles is a long, while totalNoOfFiles, uploadedFiles and uploadedSize are Strings.
	 * Comparing or adding them needs a parse first, and the Strings may be null where the long
	 * cannot be.
	 */
	private long noOfFiles;
	private String totalNoOfFiles;
	private String uploadedFiles;
	private String uploadedSize;
	private long totalSizeToUpload;
	/**
	 * These three flags start as false on a new instance.
	 */
	private boolean fullBackup;
	private boolean latestBatch;
	private boolean msBatch;
	private String restoreSessionId;
	private String msRestoreStatus;
	private String odbPolicyName;
	/**
	 * Stored as a nested value inside this batch document, not as a separate reference, because it
	 * has no DBRef annotation.
	 */
	private OfficeBackupPolicy officeBackupPolicy;
	private String siteUrl;
	private long failedFiles;
	private long noOfFilesInfected;

	/**
	 * STATUS lists SCANNING and COMPLETED, but the status field is a plain String, so nothing here
	 * limits it to these values. STATUS.COMPLETED.name() gives the text "COMPLETED".
	 */
	public enum STATUS {
		SCANNING, COMPLETED
	}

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

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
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

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public boolean isLatestBatch() {
		return latestBatch;
	}

	public void setLatestBatch(boolean latestBatch) {
		this.latestBatch = latestBatch;
	}

	public boolean isMsBatch() {
		return msBatch;
	}

	public void setMsBatch(boolean msBatch) {
		this.msBatch = msBatch;
	}

	public String getRestoreSessionId() {
		return restoreSessionId;
	}

	public void setRestoreSessionId(String restoreSessionId) {
		this.restoreSessionId = restoreSessionId;
	}

	public String getMsRestoreStatus() {
		return msRestoreStatus;
	}

	public void setMsRestoreStatus(String msRestoreStatus) {
		this.msRestoreStatus = msRestoreStatus;
	}

	public String getOdbPolicyName() {
		return odbPolicyName;
	}

	public void setOdbPolicyName(String odbPolicyName) {
		this.odbPolicyName = odbPolicyName;
	}

	public OfficeBackupPolicy getOfficeBackupPolicy() {
		return officeBackupPolicy;
	}

	public void setOfficeBackupPolicy(OfficeBackupPolicy officeBackupPolicy) {
		this.officeBackupPolicy = officeBackupPolicy;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public long getFailedFiles() {
		return failedFiles;
	}

	public void setFailedFiles(long failedFiles) {
		this.failedFiles = failedFiles;
	}

	public long getNoOfFilesInfected() {
		return noOfFilesInfected;
	}

	public void setNoOfFilesInfected(long noOfFilesInfected) {
		this.noOfFilesInfected = noOfFilesInfected;
	}
}
