/*
 * Maps one document of the SearchIndex collection: an entry naming a file or folder for a user,
 * with its cloud id and name, a consolidatedImageId, a folder URL and file-system path, size,
 * modification time, status, five flags and the device it belongs to. Callers fill and query it
 * through the plain accessors; no indexing or search logic lives here.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "SearchIndex")
public class SearchIndex {

	@Id
	private ObjectId id;
	/**
	 * Primitive int, so an unset cloud id reads as 0 and cannot be told apart from a cloud whose
	 * id is 0.
	 */
	private int cloudId;
	private String cloudName;
	/**
	 * Plain ObjectId value, not a mapped reference, so loading an entry does not load the document
	 * it points at.
	 */
	private ObjectId consolidatedImageId;
	private String userName;
	private String fileName;
	private String abstractFolderUrl;
	private String fsPath;
	/**
	 * size and lastModifiedTime are strings, so queries and sorts on them compare text: "9" orders
	 * after "10", and callers must parse before a numeric or date comparison.
	 */
	private String size;
	private String lastModifiedTime;
	private String status;
	/**
	 * These five flags are primitives, false on a new entry and for a stored document missing the
	 * field.
	 */
	private boolean present;
	private boolean folder;
	private boolean miniCloud;
	private boolean sync;
	private boolean backup;
	/**
	 * The device is held twice, as a deviceUUID string and a deviceId ObjectId; nothing here keeps
	 * the two in step.
	 */
	private String deviceUUID;
	private ObjectId deviceId;
	private String deviceType;
	private String deviceName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public ObjectId getConsolidatedImageId() {
		return consolidatedImageId;
	}

	public void setConsolidatedImageId(ObjectId consolidatedImageId) {
		this.consolidatedImageId = consolidatedImageId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getAbstractFolderUrl() {
		return abstractFolderUrl;
	}

	public void setAbstractFolderUrl(String abstractFolderUrl) {
		this.abstractFolderUrl = abstractFolderUrl;
	}

	public String getFsPath() {
		return fsPath;
	}

	public void setFsPath(String fsPath) {
		this.fsPath = fsPath;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean isBackup() {
		return backup;
	}

	public void setBackup(boolean backup) {
		this.backup = backup;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public ObjectId getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(ObjectId deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
