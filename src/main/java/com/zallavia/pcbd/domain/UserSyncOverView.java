/*
 * Maps one document of the UserSyncOverView collection, which holds a single storageUtilized
 * figure; User documents point to it through a DBRef.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "UserSyncOverView")
public class UserSyncOverView {

	@Id
	private ObjectId id;
	/**
	 * This is a double, so fractional values are kept; the class does not fix the unit.
	 */
	private double storageUtilized;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public double getStorageUtilized() {
		return storageUtilized;
	}

	public void setStorageUtilized(double storageUtilized) {
		this.storageUtilized = storageUtilized;
	}
}
