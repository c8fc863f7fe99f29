/*
 * Maps a document of the MailRestoreFileInfo MongoDB collection that pairs a batch id with a
 * backup id, both plain strings stored under their field names. The ObjectId id is generated on
 * insert when it is left null.
 */
package com.pg.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "MailRestoreFileInfo")
public class MailRestoreFileInfo {

	@Id
	private ObjectId id;
	private String batchId;
	private String backupId;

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

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

}
