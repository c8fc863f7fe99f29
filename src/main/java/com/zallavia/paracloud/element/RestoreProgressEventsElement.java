/*
 * Carries one restore progress report as a plain mutable bean: the device, user and batch, the
 * folder being worked on, overall and per-folder file counts with their percentages, a flag and a
 * status text. Every value is stored as given, with no checks, and nothing derives one field from
 * another.
 */
package com.zallavia.paracloud.element;

public class RestoreProgressEventsElement {

	private String deviceUUID;
	private String userName;
	private String batchId;
	private String folderName;
	private String currentFolderPath;
	private String subject;
	private long size;
	/**
	 * The counters and percentages are independent: a caller that sets restoredFiles to 25 and
	 * totalNoOfFilesForRestore to 100 must also set totalRestorePct to 25 itself, and handling a
	 * total of 0 is left to that caller.
	 */
	private long restoredFiles;
	private long totalNoOfFilesForRestore;
	private long totalRestorePct;
	private long restoredFilesForFolder;
	/**
	 * The per-folder trio follows the same rule; for example, 3 of 12 files in a folder needs
	 * restoredPctForFolder set to 25 by the caller.
	 */
	private long totalNoOfRestoreFilesForFolder;
	private long restoredPctForFolder;
	private boolean msRestore;
	/**
	 * Status text stored as given; null until set.
	 */
	private String rapidRestoreStatus;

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

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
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

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getRestoredFiles() {
		return restoredFiles;
	}

	public void setRestoredFiles(long restoredFiles) {
		this.restoredFiles = restoredFiles;
	}

	public long getTotalNoOfFilesForRestore() {
		return totalNoOfFilesForRestore;
	}

	public void setTotalNoOfFilesForRestore(long totalNoOfFilesForRestore) {
		this.totalNoOfFilesForRestore = totalNoOfFilesForRestore;
	}

	public long getTotalRestorePct() {
		return totalRestorePct;
	}

	public void setTotalRestorePct(long totalRestorePct) {
		this.totalRestorePct = totalRestorePct;
	}

	public long getRestoredFilesForFolder() {
		return restoredFilesForFolder;
	}

	public void setRestoredFilesForFolder(long restoredFilesForFolder) {
		this.restoredFilesForFolder = restoredFilesForFolder;
	}

	public long getTotalNoOfRestoreFilesForFolder() {
		return totalNoOfRestoreFilesForFolder;
	}

	public void setTotalNoOfRestoreFilesForFolder(long totalNoOfRestoreFilesForFolder) {
		this.totalNoOfRestoreFilesForFolder = totalNoOfRestoreFilesForFolder;
	}

	public long getRestoredPctForFolder() {
		return restoredPctForFolder;
	}

	public void setRestoredPctForFolder(long restoredPctForFolder) {
		this.restoredPctForFolder = restoredPctForFolder;
	}

	public boolean isMsRestore() {
		return msRestore;
	}

	public void setMsRestore(boolean msRestore) {
		this.msRestore = msRestore;
	}

	public String getRapidRestoreStatus() {
		return rapidRestoreStatus;
	}

	public void setRapidRestoreStatus(String rapidRestoreStatus) {
		this.rapidRestoreStatus = rapidRestoreStatus;
	}
}
