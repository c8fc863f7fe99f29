/*
 * Maps one document of the PstBatchDetail collection, tying a backupId string and a deviceUUID to
 * a batch identifier.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "PstBatchDetail")
public class PstBatchDetail {

	@Id
	private ObjectId id;
	/**
	 * Held as a String while PstBatch ids are ObjectIds, so a lookup must convert, for example
	 * with new ObjectId(pstBatchId) one way or id.toHexString() the other.
	 */
	private String pstBatchId;
	private String deviceUUID;
	private String backupId;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getPstBatchId() {
		return pstBatchId;
	}

	public void setPstBatchId(String pstBatchId) {
		this.pstBatchId = pstBatchId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}
}
