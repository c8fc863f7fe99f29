/*
 * Maps one document of the RestoreProgressEvents collection, a progress snapshot for one restore
 * batch on one device and user: counts of restored files overall and for the current folder
 * against their totals, sizes, the folder and file in progress, a subject string and a separate
 * rapid-restore count and status. Each counter is a plain long set whole by callers; the class
 * does no incrementing or percentage math.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "RestoreProgressEvents")
public class RestoreProgressEvents {

	@Id
	private ObjectId id;
	private String deviceUUID;
	private String userName;
	private String batchId;
	private boolean msRestore;
	/**
	 * Progress for display is a caller's ratio of these counters, for example restoredFiles 250 of
	 * totalNoOfFilesForRestore 1000 gives 25%; a total of 0, its unset value, must be checked
	 * first, or long division throws ArithmeticException.
	 */
	private long restoredFiles;
	/**
	 * Folder-level counterparts of the two overall counters; nothing here resets them when
	 * currentFolderPath changes.
	 */
	private long restoredFilesForFolder;
	private long totalNoOfFilesForRestore;
	private long totalNoOfRestoreFilesForFolder;
	/**
	 * Three size fields sit side by side: totalRestorableSize, totalsize with a lower-case s,
	 * whose accessors are getTotalsize and setTotalsize, and size; all are raw longs with no unit
	 * fixed here.
	 */
	private long totalRestorableSize;
	private long totalsize;
	private long size;
	private String currentFolderPath;
	private String subject;
	private String currentRestoreFile;
	/**
	 * A second counter and status pair, kept apart from restoredFiles and not derived from it.
	 */
	private long rapidRestoredFiles;
	private String rapidRestoreStatus;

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

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public boolean isMsRestore() {
		return msRestore;
	}

	public void setMsRestore(boolean msRestore) {
		this.msRestore = msRestore;
	}

	public long getRestoredFiles() {
		return restoredFiles;
	}

	public void setRestoredFiles(long restoredFiles) {
		this.restoredFiles = restoredFiles;
	}

	public long getRestoredFilesForFolder() {
		return restoredFilesForFolder;
	}

	public void setRestoredFilesForFolder(long restoredFilesForFolder) {
		this.restoredFilesForFolder = restoredFilesForFolder;
	}

	public long getTotalNoOfFilesForRestore() {
		return totalNoOfFilesForRestore;
	}

	public void setTotalNoOfFilesForRestore(long totalNoOfFilesForRestore) {
		this.totalNoOfFilesForRestore = totalNoOfFilesForRestore;
	}

	public long getTotalNoOfRestoreFilesForFolder() {
		return totalNoOfRestoreFilesForFolder;
	}

	public void setTotalNoOfRestoreFilesForFolder(long totalNoOfRestoreFilesForFolder) {
		this.totalNoOfRestoreFilesForFolder = totalNoOfRestoreFilesForFolder;
	}

	public long getTotalRestorableSize() {
		return totalRestorableSize;
	}

	public void setTotalRestorableSize(long totalRestorableSize) {
		this.totalRestorableSize = totalRestorableSize;
	}

	public long getTotalsize() {
		return totalsize;
	}

	public void setTotalsize(long totalsize) {
		this.totalsize = totalsize;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getCurrentFolderPath() {
		return currentFolderPath;
	}

	public void setCurrentFolderPath(String currentFolderPath) {
		this.currentFolderPath = currentFolderPath;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCurrentRestoreFile() {
		return currentRestoreFile;
	}

	public void setCurrentRestoreFile(String currentRestoreFile) {
		this.currentRestoreFile = currentRestoreFile;
	}

	public long getRapidRestoredFiles() {
		return rapidRestoredFiles;
	}

	public void setRapidRestoredFiles(long rapidRestoredFiles) {
		this.rapidRestoredFiles = rapidRestoredFiles;
	}

	public String getRapidRestoreStatus() {
		return rapidRestoreStatus;
	}

	public void setRapidRestoreStatus(String rapidRestoreStatus) {
		this.rapidRestoreStatus = rapidRestoreStatus;
	}
}
