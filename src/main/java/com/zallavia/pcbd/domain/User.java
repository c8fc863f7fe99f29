/*
 * Maps one document of the User collection. It holds identity values (name, lower-case name,
 * display name, mail), the Microsoft login and drive identifiers, and the names of the policies
 * assigned per product. It also holds state flags for activity, deletion, suspension, backup and
 * admin roles, timestamps as strings, storage paths, and a reference to a separate
 * UserSyncOverView document. The class is a plain holder: no setter derives or checks another
 * field, so callers must keep related fields in step. In the tests' seeding, for example,
 * userNameLowerCase is set from userName.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "User")
public class User {

	@Id
	private ObjectId userId;
	private String userName;
	/**
	 * This field is not derived from userName by the setter. Whoever sets userName must set this
	 * field too, or a lookup on the lower-case name will miss the user.
	 */
	private String userNameLowerCase;
	private String displayName;
	private String emailId;
	private String siteId;
	private String odbLoginId;
	private String destOdbLoginId;
	private String odbDriveid;
	/**
	 * The five policy fields hold policy names as strings, not references. A renamed or deleted
	 * policy therefore leaves a stale name here, and nothing in this class checks it.
	 */
	private String policyName;
	private String syncPolicyName;
	private String oneDrivePolicyName;
	private String exchangePolicyName;
	private String spPolicyName;
	/**
	 * This list stays null until it is set; no empty list is created.
	 */
	private List<String> backupPoliciesAdmin;
	/**
	 * All the boolean flags default to false. A new User is therefore inactive until
	 * setActive(true) is called, as the test seeding does.
	 */
	private boolean active;
	private boolean deleted;
	private boolean suspended;
	private boolean site;
	private boolean backupEnabled;
	private boolean backupTargetAssigned;
	/**
	 * This int defaults to 0 when unset. The class gives no meaning to any particular code.
	 */
	private int backupTargetErrorCode;
	private boolean failedMailBox;
	private boolean onedriveBkpEnabled;
	private boolean exchangeBkpEnabled;
	private boolean admin;
	private boolean superAdmin;
	private boolean readOnlyAdmin;
	private boolean delegatedAdmin;
	/**
	 * Both timestamps are kept as strings, and their format is not fixed by this class.
	 */
	private String createdTimestamp;
	private String lastModifiedTimestamp;
	@DBRef
	private UserSyncOverView userSyncOverView;
	private String gdParentFolderId;
	private String backupStoragePath;
	private String syncStoragePath;

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserNameLowerCase() {
		return userNameLowerCase;
	}

	public void setUserNameLowerCase(String userNameLowerCase) {
		this.userNameLowerCase = userNameLowerCase;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public String getDestOdbLoginId() {
		return destOdbLoginId;
	}

	public void setDestOdbLoginId(String destOdbLoginId) {
		this.destOdbLoginId = destOdbLoginId;
	}

	public String getOdbDriveid() {
		return odbDriveid;
	}

	public void setOdbDriveid(String odbDriveid) {
		this.odbDriveid = odbDriveid;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getSyncPolicyName() {
		return syncPolicyName;
	}

	public void setSyncPolicyName(String syncPolicyName) {
		this.syncPolicyName = syncPolicyName;
	}

	public String getOneDrivePolicyName() {
		return oneDrivePolicyName;
	}

	public void setOneDrivePolicyName(String oneDrivePolicyName) {
		this.oneDrivePolicyName = oneDrivePolicyName;
	}

	public String getExchangePolicyName() {
		return exchangePolicyName;
	}

	public void setExchangePolicyName(String exchangePolicyName) {
		this.exchangePolicyName = exchangePolicyName;
	}

	public String getSpPolicyName() {
		return spPolicyName;
	}

	public void setSpPolicyName(String spPolicyName) {
		this.spPolicyName = spPolicyName;
	}

	public List<String> getBackupPoliciesAdmin() {
		return backupPoliciesAdmin;
	}

	public void setBackupPoliciesAdmin(List<String> backupPoliciesAdmin) {
		this.backupPoliciesAdmin = backupPoliciesAdmin;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public boolean isSite() {
		return site;
	}

	public void setSite(boolean site) {
		this.site = site;
	}

	public boolean isBackupEnabled() {
		return backupEnabled;
	}

	public void setBackupEnabled(boolean backupEnabled) {
		this.backupEnabled = backupEnabled;
	}

	public boolean isBackupTargetAssigned() {
		return backupTargetAssigned;
	}

	public void setBackupTargetAssigned(boolean backupTargetAssigned) {
		this.backupTargetAssigned = backupTargetAssigned;
	}

	public int getBackupTargetErrorCode() {
		return backupTargetErrorCode;
	}

	public void setBackupTargetErrorCode(int backupTargetErrorCode) {
		this.backupTargetErrorCode = backupTargetErrorCode;
	}

	public boolean isFailedMailBox() {
		return failedMailBox;
	}

	public void setFailedMailBox(boolean failedMailBox) {
		this.failedMailBox = failedMailBox;
	}

	public boolean isOnedriveBkpEnabled() {
		return onedriveBkpEnabled;
	}

	public void setOnedriveBkpEnabled(boolean onedriveBkpEnabled) {
		this.onedriveBkpEnabled = onedriveBkpEnabled;
	}

	public boolean isExchangeBkpEnabled() {
		return exchangeBkpEnabled;
	}

	public void setExchangeBkpEnabled(boolean exchangeBkpEnabled) {
		this.exchangeBkpEnabled = exchangeBkpEnabled;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isSuperAdmin() {
		return superAdmin;
	}

	public void setSuperAdmin(boolean superAdmin) {
		this.superAdmin = superAdmin;
	}

	public boolean isReadOnlyAdmin() {
		return readOnlyAdmin;
	}

	public void setReadOnlyAdmin(boolean readOnlyAdmin) {
		this.readOnlyAdmin = readOnlyAdmin;
	}

	public boolean isDelegatedAdmin() {
		return delegatedAdmin;
	}

	public void setDelegatedAdmin(boolean delegatedAdmin) {
		this.delegatedAdmin = delegatedAdmin;
	}

	public String getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(String createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public String getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(String lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public UserSyncOverView getUserSyncOverView() {
		return userSyncOverView;
	}

	public void setUserSyncOverView(UserSyncOverView userSyncOverView) {
		this.userSyncOverView = userSyncOverView;
	}

	public String getGdParentFolderId() {
		return gdParentFolderId;
	}

	public void setGdParentFolderId(String gdParentFolderId) {
		this.gdParentFolderId = gdParentFolderId;
	}

	public String getBackupStoragePath() {
		return backupStoragePath;
	}

	public void setBackupStoragePath(String backupStoragePath) {
		this.backupStoragePath = backupStoragePath;
	}

	public String getSyncStoragePath() {
		return syncStoragePath;
	}

	public void setSyncStoragePath(String syncStoragePath) {
		this.syncStoragePath = syncStoragePath;
	}
}
