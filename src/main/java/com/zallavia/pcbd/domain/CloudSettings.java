/*
 * Maps one document of the MongoDB collection named CloudSettings to a Java object through Spring
 * Data, holding an ObjectId and a single long value, dedupStartTime.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "CloudSettings")
public class CloudSettings {

	@Id
	private ObjectId id;
	private long dedupStartTime;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public long getDedupStartTime() {
		return dedupStartTime;
	}

	public void setDedupStartTime(long dedupStartTime) {
		this.dedupStartTime = dedupStartTime;
	}
}
