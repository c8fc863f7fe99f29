/*
 * Maps one audit entry to the AuditHistory collection: what action was taken, by which user name,
 * on and with which objects, when, and the file path involved. miniCloud together with mcName
 * records whether the action happened inside a mini cloud and which one. The class only carries
 * data through plain accessors and does no validation or formatting.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "AuditHistory")
public class AuditHistory {

	/**
	 * Left null for a new entry; Spring Data fills it with a generated ObjectId on insert.
	 */
	@Id
	private ObjectId id;
	private String action;
	private String actionByUserName;
	private String actionOnObject;
	private String actionUsingObject;
	/**
	 * Primitive fields default to 0 or false when unset, so an entry saved without them stores
	 * those values rather than leaving the fields out.
	 */
	private int actionType;
	private long timestamp;
	private boolean miniCloud;
	private String mcName;
	private String fileCompletePath;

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

	public String getActionByUserName() {
		return actionByUserName;
	}

	public void setActionByUserName(String actionByUserName) {
		this.actionByUserName = actionByUserName;
	}

	public String getActionOnObject() {
		return actionOnObject;
	}

	public void setActionOnObject(String actionOnObject) {
		this.actionOnObject = actionOnObject;
	}

	public String getActionUsingObject() {
		return actionUsingObject;
	}

	public void setActionUsingObject(String actionUsingObject) {
		this.actionUsingObject = actionUsingObject;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public String getMcName() {
		return mcName;
	}

	public void setMcName(String mcName) {
		this.mcName = mcName;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}
}
