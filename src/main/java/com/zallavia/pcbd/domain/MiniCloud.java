/*
 * Maps one document of the MiniCloud collection to a generated id, a name and an upload flag, read
 * and written through plain accessors with no checks.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "MiniCloud")
public class MiniCloud {

	@Id
	private ObjectId id;
	private String miniCloudName;
	/**
	 * A primitive, so a new object or a stored document missing the field reads as false.
	 */
	private boolean allowUpload;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getMiniCloudName() {
		return miniCloudName;
	}

	public void setMiniCloudName(String miniCloudName) {
		this.miniCloudName = miniCloudName;
	}

	public boolean isAllowUpload() {
		return allowUpload;
	}

	public void setAllowUpload(boolean allowUpload) {
		this.allowUpload = allowUpload;
	}
}
