/*
 * Maps one document of the OfficeBackupPolicy collection: a named policy with a type string, two
 * further string settings, a per-user size limit and five feature flags. ODBBackupBatch and
 * RestoreEvents hold an instance of it only in @Transient fields next to a stored policy name, so
 * those documents never embed it.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "OfficeBackupPolicy")
public class OfficeBackupPolicy {

	@Id
	private ObjectId id;
	private String policyName;
	/**
	 * Held as a String, so matching it against the TYPE constants goes through their names, for
	 * example TYPE.EXCHANGE.name() gives "EXCHANGE".
	 */
	private String policyType;
	private String msAppBluKrypt;
	private String dedup;
	/**
	 * Primitive int with no unit fixed here; it reads as 0 when unset, and no check stops a
	 * negative value.
	 */
	private int userSizeAllowed;
	private boolean legalHoldEnabled;
	private boolean createLinkEnabled;
	private boolean createMailLinkEnabled;
	private boolean inPlaceMailArchiveEnabled;
	private boolean tasksEnabled;

	/**
	 * Lists the three policy kinds ODB, EXCHANGE and SHAREPOINT; no field of this class is typed
	 * by it.
	 */
	public enum TYPE {
		ODB, EXCHANGE, SHAREPOINT
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getPolicyType() {
		return policyType;
	}

	public void setPolicyType(String policyType) {
		this.policyType = policyType;
	}

	public String getMsAppBluKrypt() {
		return msAppBluKrypt;
	}

	public void setMsAppBluKrypt(String msAppBluKrypt) {
		this.msAppBluKrypt = msAppBluKrypt;
	}

	public String getDedup() {
		return dedup;
	}

	public void setDedup(String dedup) {
		this.dedup = dedup;
	}

	public int getUserSizeAllowed() {
		return userSizeAllowed;
	}

	public void setUserSizeAllowed(int userSizeAllowed) {
		this.userSizeAllowed = userSizeAllowed;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public void setLegalHoldEnabled(boolean legalHoldEnabled) {
		this.legalHoldEnabled = legalHoldEnabled;
	}

	public boolean isCreateLinkEnabled() {
		return createLinkEnabled;
	}

	public void setCreateLinkEnabled(boolean createLinkEnabled) {
		this.createLinkEnabled = createLinkEnabled;
	}

	public boolean isCreateMailLinkEnabled() {
		return createMailLinkEnabled;
	}

	public void setCreateMailLinkEnabled(boolean createMailLinkEnabled) {
		this.createMailLinkEnabled = createMailLinkEnabled;
	}

	public boolean isInPlaceMailArchiveEnabled() {
		return inPlaceMailArchiveEnabled;
	}

	public void setInPlaceMailArchiveEnabled(boolean inPlaceMailArchiveEnabled) {
		this.inPlaceMailArchiveEnabled = inPlaceMailArchiveEnabled;
	}

	public boolean isTasksEnabled() {
		return tasksEnabled;
	}

	public void setTasksEnabled(boolean tasksEnabled) {
		this.tasksEnabled = tasksEnabled;
	}
}
