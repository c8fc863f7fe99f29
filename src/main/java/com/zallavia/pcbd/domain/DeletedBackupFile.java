/*
 * Maps documents of the DeletedBackupFile collection. Each records a user name, a device UUID, a
 * file name and device path, a folder flag, a storage place string and a list of ChunkFile
 * entries.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "DeletedBackupFile")
public class DeletedBackupFile {

	@Id
	private ObjectId id;
	private String userName;
	private String deviceUUID;
	private String fileName;
	private String devicePath;
	/**
	 * Defaults to false when the stored document lacks the key.
	 */
	private boolean folder;
	private String storagePlace;
	/**
	 * The field has no DBRef annotation, so the list is written as an embedded array inside this
	 * same document. It stays null when the stored document has no such key.
	 */
	private List<ChunkFile> chunkFiles;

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

	public String getStoragePlace() {
		return storagePlace;
	}

	public void setStoragePlace(String storagePlace) {
		this.storagePlace = storagePlace;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
