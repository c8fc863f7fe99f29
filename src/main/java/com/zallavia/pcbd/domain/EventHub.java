/*
 * Maps documents of the EventHub collection. Each records an action, who performed it, its status,
 * the target user name and device UUID, and an odStatus string.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "EventHub")
public class EventHub {

	@Id
	private ObjectId id;
	private String action;
	private String actionBy;
	private String actionStatus;
	private String actionToUserName;
	private String actionToDeviceUUID;
	/**
	 * Held as a String rather than as the ODSTATUS enum below, so any text can be stored. Writing
	 * the enum constant means storing ODSTATUS.RESTORE_STARTED.name(), which is the text
	 * "RESTORE_STARTED".
	 */
	private String odStatus;

	/**
	 * Has a single constant. Converting odStatus back with ODSTATUS.valueOf throws
	 * IllegalArgumentException for any other text and NullPointerException for null.
	 */
	public enum ODSTATUS {
		RESTORE_STARTED
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getActionToUserName() {
		return actionToUserName;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}

	public String getActionToDeviceUUID() {
		return actionToDeviceUUID;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	public String getOdStatus() {
		return odStatus;
	}

	public void setOdStatus(String odStatus) {
		this.odStatus = odStatus;
	}
}
