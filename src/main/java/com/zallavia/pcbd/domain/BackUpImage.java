/*
 * Maps one stored version of a backed-up or synced file or folder to the BackUpImage collection,
 * extending MailInfo. Versions of the same item share userName, devicePath and fileName.
 * SyncBackUpImageDAOImpl picks the newest version by lastServerModifiedTime, then by _id, and
 * limits its sync queries to sync = true. The fields are plain state with getters and setters and
 * no checks, so callers decide which flags make sense together.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "BackUpImage")
public class BackUpImage extends MailInfo {

	/**
	 * Null until saved. SyncBackUpImageDAOImpl deletes a single revision and restores a folder by
	 * this id.
	 */
	@Id
	private ObjectId id;
	/**
	 * Owner of the image. Sync queries filter on it unless the name passed to them is empty, in
	 * which case they span all users.
	 */
	private String userName;
	private String deviceUUID;
	private String fileName;
	/**
	 * Together with fileName and userName, this identifies the item whose versions are counted and
	 * listed.
	 */
	private String devicePath;
	/**
	 * Folder lookups in SyncBackUpImageDAOImpl add folder = true to the path match.
	 */
	private boolean folder;
	private long size;
	private long sizeInBytes;
	private String md5Checksum;
	/**
	 * Compared with BackUpImageDaoImpl.DELETED when picking expired sync files, and set to "ADDED"
	 * when a deleted folder is restored.
	 */
	private String status;
	/**
	 * Set to true together with status when a deleted folder is restored; the present-folder
	 * lookup requires it.
	 */
	private boolean present;
	private boolean busy;
	/**
	 * SyncBackUpImageDAOImpl.saveToBackUpImageDB sets this before each save, and every sync lookup
	 * by path or owner matches on it.
	 */
	private boolean sync;
	private boolean fileInfected;
	/**
	 * Sorted descending to find the newest version. Expiry compares it with a cutoff in epoch
	 * milliseconds, so it must use the same unit.
	 */
	private long lastServerModifiedTime;
	private long crawlStartTimestamp;
	private String gatewayName;
	private String storagePlace;
	private String odItemId;
	private String taskListId;
	private boolean linkDeleted;
	private boolean mailLinkGenerated;
	/**
	 * Lists start null, and their setters keep the caller's list as given, so later changes to
	 * that list show here.
	 */
	private List<ChunkFile> chunkFiles;
	private List<MailAttachment> attachments;
	private String ewsId;
	private boolean compressed;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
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

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean isFileInfected() {
		return fileInfected;
	}

	public void setFileInfected(boolean fileInfected) {
		this.fileInfected = fileInfected;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public long getCrawlStartTimestamp() {
		return crawlStartTimestamp;
	}

	public void setCrawlStartTimestamp(long crawlStartTimestamp) {
		this.crawlStartTimestamp = crawlStartTimestamp;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getStoragePlace() {
		return storagePlace;
	}

	public void setStoragePlace(String storagePlace) {
		this.storagePlace = storagePlace;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public String getTaskListId() {
		return taskListId;
	}

	public void setTaskListId(String taskListId) {
		this.taskListId = taskListId;
	}

	public boolean isLinkDeleted() {
		return linkDeleted;
	}

	public void setLinkDeleted(boolean linkDeleted) {
		this.linkDeleted = linkDeleted;
	}

	public boolean isMailLinkGenerated() {
		return mailLinkGenerated;
	}

	public void setMailLinkGenerated(boolean mailLinkGenerated) {
		this.mailLinkGenerated = mailLinkGenerated;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public List<MailAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<MailAttachment> attachments) {
		this.attachments = attachments;
	}

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}
}
