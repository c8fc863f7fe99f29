/*
 * Maps documents of the MailBackupBatch collection. Each records a status, a device UUID, a backup
 * id, a folder flag, a user name, an office policy name and a restoreByUserName string.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "MailBackupBatch")
public class MailBackupBatch {

	@Id
	private ObjectId id;
	/**
	 * A String rather than the STATUS enum, so any text can be stored; STATUS.STARTED.name()
	 * yields "STARTED".
	 */
	private String status;
	private String deviceUUID;
	private String backupId;
	/**
	 * A primitive, so it reads as false when the stored document lacks the key.
	 */
	private boolean folder;
	private String userName;
	private String officePolicyName;
	private String restoreByUserName;

	/**
	 * Has a single constant. STATUS.valueOf throws IllegalArgumentException for any other stored
	 * text and NullPointerException for null.
	 */
	public enum STATUS {
		STARTED
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOfficePolicyName() {
		return officePolicyName;
	}

	public void setOfficePolicyName(String officePolicyName) {
		this.officePolicyName = officePolicyName;
	}

	public String getRestoreByUserName() {
		return restoreByUserName;
	}

	public void setRestoreByUserName(String restoreByUserName) {
		this.restoreByUserName = restoreByUserName;
	}
}
