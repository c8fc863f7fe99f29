/*
 * Links a device UUID to a user name in the BlockedDeviceUser collection. Two separate flags,
 * dataDeleted and dbDeleted, let each deletion be recorded on its own.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "BlockedDeviceUser")
public class BlockedDeviceUser {

	@Id
	private ObjectId id;
	private String deviceUUID;
	private String userName;
	/**
	 * Both flags start false, and nothing here keeps them in step. Either one can be true while
	 * the other is false.
	 */
	private boolean dataDeleted;
	private boolean dbDeleted;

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isDataDeleted() {
		return dataDeleted;
	}

	public void setDataDeleted(boolean dataDeleted) {
		this.dataDeleted = dataDeleted;
	}

	public boolean isDbDeleted() {
		return dbDeleted;
	}

	public void setDbDeleted(boolean dbDeleted) {
		this.dbDeleted = dbDeleted;
	}
}
