/*
 * Maps one document of the ODBBackupBatch collection, recording a batch for one user and device:
 * its start timestamp, total size to upload, status, error code, a latest-batch flag and a policy
 * name. A full OfficeBackupPolicy object can be attached for use in memory, but it is marked
 * transient, so only the odbPolicyName string reaches the database.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "ODBBackupBatch")
public class ODBBackupBatch {

	@Id
	private ObjectId id;
	private String userName;
	private String deviceUUID;
	private String deviceName;
	private String errorCode;
	/**
	 * Primitive longs, so an unset timestamp or size reads as 0 rather than null.
	 */
	private long batchStartTimestamp;
	private long totalSizeToUpload;
	/**
	 * Primitive flag defaulting to false; setting it on one instance has no effect on any other
	 * stored batch.
	 */
	private boolean latestBatch;
	private String odbPolicyName;
	@Transient
	private OfficeBackupPolicy officeBackupPolicy;
	private String status;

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

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public boolean isLatestBatch() {
		return latestBatch;
	}

	public void setLatestBatch(boolean latestBatch) {
		this.latestBatch = latestBatch;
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
