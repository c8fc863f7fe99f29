/*
 * Maps a document of the FileInfo MongoDB collection for one file or folder. It holds the name,
 * path, checksum and size, the device, user, OS type and gateway it is tied to, several backup
 * identifiers, a set of boolean flags, and a list of chunk references kept as strings. Unlike most
 * sibling entities, its id is a String.
 */
package com.pg.domain;

import java.util.ArrayList;
import java.util.List;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "FileInfo")
public class FileInfo {

	/**
	 * A String id. Spring Data stores a valid ObjectId hex string as an ObjectId and any other
	 * string as it is, and fills in a generated value on insert when the id is null.
	 */
	@Id
	private String id;
	private String fileName;
	private String filePath;
	private String md5;
	/**
	 * Primitive, so a missing size loads as 0.
	 */
	private long size;
	private String deviceUUID;
	private String userName;
	private String osType;
	private String gatewayName;
	/**
	 * batchId, dedupBackupId, prevBackupId and serverBackupJobId are independent strings. Nothing
	 * here links them to other documents, so any joins happen in queries.
	 */
	private String batchId;
	private String dedupBackupId;
	private String prevBackupId;
	private String serverBackupJobId;
	/**
	 * All flags are primitive, so they read as false both when unset and when the stored document
	 * lacks the key.
	 */
	private boolean folder;
	private boolean compressed;
	private boolean sync;
	private boolean fullBackup;
	private boolean rebackupFile;
	private boolean reducePGSize;
	private boolean clientDedupEnabled;
	/**
	 * Holds chunk identifiers as plain strings, not as embedded chunk documents. The list starts
	 * empty, getChunkFiles() returns this same list for in-place adds, and setChunkFiles(null)
	 * would leave it null.
	 */
	private List<String> chunkFiles = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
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

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
	}

	public String getPrevBackupId() {
		return prevBackupId;
	}

	public void setPrevBackupId(String prevBackupId) {
		this.prevBackupId = prevBackupId;
	}

	public String getServerBackupJobId() {
		return serverBackupJobId;
	}

	public void setServerBackupJobId(String serverBackupJobId) {
		this.serverBackupJobId = serverBackupJobId;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public boolean isRebackupFile() {
		return rebackupFile;
	}

	public void setRebackupFile(boolean rebackupFile) {
		this.rebackupFile = rebackupFile;
	}

	public boolean isReducePGSize() {
		return reducePGSize;
	}

	public void setReducePGSize(boolean reducePGSize) {
		this.reducePGSize = reducePGSize;
	}

	public boolean isClientDedupEnabled() {
		return clientDedupEnabled;
	}

	public void setClientDedupEnabled(boolean clientDedupEnabled) {
		this.clientDedupEnabled = clientDedupEnabled;
	}

	public List<String> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<String> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

}
