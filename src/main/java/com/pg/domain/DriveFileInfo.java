/*
 * Maps a document of the DriveFileInfo MongoDB collection that describes one item. It holds the
 * item's id, name, path, parent id and version, the ids of the owner, site and list, a size, a
 * modification time, and boolean flags for its kind and backup state. Spring Data stores each
 * field under its own name. The class has no logic, so every rule about which fields go together
 * lives with the callers.
 */
package com.pg.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "DriveFileInfo")
public class DriveFileInfo {

	@Id
	private ObjectId id;
	/**
	 * These are plain string ids, not ObjectIds. parentItemId has no reference mapping, so nothing
	 * here checks that it matches another document's itemId.
	 */
	private String itemId;
	private String itemName;
	private String itemPath;
	private String parentItemId;
	/**
	 * Free-form string; this class enforces no set of allowed values.
	 */
	private String operation;
	private String subject;
	/**
	 * A plain string, so grouping items by batch is done through queries on this key.
	 */
	private String backupBatchId;
	/**
	 * deviceUUID, userName, userMailId and graphUserId are independent strings. The class doesn't
	 * derive one from another or check that they name the same user.
	 */
	private String deviceUUID;
	private String userName;
	private String userMailId;
	private String graphUserId;
	private String versionId;
	private String siteId;
	private String listId;
	/**
	 * Primitive, so a missing key loads as 0. The size below is a Long and can be null.
	 */
	private long o365LastModifiedTime;
	/**
	 * Boxed, so getSize() may return null. Unboxing it into a long without a check throws
	 * NullPointerException.
	 */
	private Long size;
	/**
	 * Kind flags. All start false, and nothing here stops several of them from being true at once,
	 * so the code that branches on them decides which one wins.
	 */
	private boolean folder;
	private boolean mail;
	private boolean contact;
	private boolean calendar;
	private boolean tasks;
	private boolean sharePoint;
	private boolean inPlaceArchive;
	/**
	 * State flags default to false on new objects and on documents that lack the keys.
	 */
	private boolean fullBackup;
	private boolean failedFile;
	private boolean prevDeltaItem;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemPath() {
		return itemPath;
	}

	public void setItemPath(String itemPath) {
		this.itemPath = itemPath;
	}

	public String getParentItemId() {
		return parentItemId;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBackupBatchId() {
		return backupBatchId;
	}

	public void setBackupBatchId(String backupBatchId) {
		this.backupBatchId = backupBatchId;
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

	public String getUserMailId() {
		return userMailId;
	}

	public void setUserMailId(String userMailId) {
		this.userMailId = userMailId;
	}

	public String getGraphUserId() {
		return graphUserId;
	}

	public void setGraphUserId(String graphUserId) {
		this.graphUserId = graphUserId;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	public long getO365LastModifiedTime() {
		return o365LastModifiedTime;
	}

	public void setO365LastModifiedTime(long o365LastModifiedTime) {
		this.o365LastModifiedTime = o365LastModifiedTime;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public boolean isContact() {
		return contact;
	}

	public void setContact(boolean contact) {
		this.contact = contact;
	}

	public boolean isCalendar() {
		return calendar;
	}

	public void setCalendar(boolean calendar) {
		this.calendar = calendar;
	}

	public boolean isTasks() {
		return tasks;
	}

	public void setTasks(boolean tasks) {
		this.tasks = tasks;
	}

	public boolean isSharePoint() {
		return sharePoint;
	}

	public void setSharePoint(boolean sharePoint) {
		this.sharePoint = sharePoint;
	}

	public boolean isInPlaceArchive() {
		return inPlaceArchive;
	}

	public void setInPlaceArchive(boolean inPlaceArchive) {
		this.inPlaceArchive = inPlaceArchive;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public boolean isFailedFile() {
		return failedFile;
	}

	public void setFailedFile(boolean failedFile) {
		this.failedFile = failedFile;
	}

	public boolean isPrevDeltaItem() {
		return prevDeltaItem;
	}

	public void setPrevDeltaItem(boolean prevDeltaItem) {
		this.prevDeltaItem = prevDeltaItem;
	}

}
