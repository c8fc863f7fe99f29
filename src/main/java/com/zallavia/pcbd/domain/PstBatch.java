/*
 * Maps one document of the PstBatch collection, holding only a generated id and a deviceUUID
 * string; PstBatchDetail carries a pstBatchId string and the same deviceUUID field.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "PstBatch")
public class PstBatch {

	@Id
	private ObjectId id;
	private String deviceUUID;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}
}
