/*
 * Describes one stored chunk in the ChunkDetail collection. It holds the chunk's md5, owner,
 * device and gateway, its cloud location, size, two reference counters, two state flags and a
 * creation time. The @Version field makes Spring Data use optimistic locking, so concurrent saves
 * of the same chunk are detected instead of one silently overwriting the other. There is no
 * increment method for the counters, so callers read the chunk, change the count and save it, and
 * the version check guards that cycle.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Version;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "ChunkDetail")
public class ChunkDetail {

	@Id
	private ObjectId id;
	private String md5;
	private String userName;
	private String deviceUUID;
	private String gatewayName;
	private String productType;
	private String cloudChunkName;
	private String cloudStoragePath;
	private String containerName;
	private String encodedName;
	private String fileId;
	private String odbLoginId;
	private String driveId;
	private long size;
	/**
	 * refCount and clientDedupRefCount are separate counters that start at 0. Nothing here stops
	 * them from going negative or keeps them consistent with each other.
	 */
	private int refCount;
	private int clientDedupRefCount;
	/**
	 * Both flags default to false on a new instance.
	 */
	private boolean preEntry;
	private boolean deleteProcessStarted;
	private long chunkCreatedTime;
	/**
	 * Spring Data raises this value on each save and rejects a save whose version no longer
	 * matches the stored one with OptimisticLockingFailureException. A null version marks the
	 * entity as new. There is no getter or setter, so only the framework touches it.
	 */
	@Version
	private Long version;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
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

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getCloudChunkName() {
		return cloudChunkName;
	}

	public void setCloudChunkName(String cloudChunkName) {
		this.cloudChunkName = cloudChunkName;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getEncodedName() {
		return encodedName;
	}

	public void setEncodedName(String encodedName) {
		this.encodedName = encodedName;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public String getDriveId() {
		return driveId;
	}

	public void setDriveId(String driveId) {
		this.driveId = driveId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getRefCount() {
		return refCount;
	}

	public void setRefCount(int refCount) {
		this.refCount = refCount;
	}

	public int getClientDedupRefCount() {
		return clientDedupRefCount;
	}

	public void setClientDedupRefCount(int clientDedupRefCount) {
		this.clientDedupRefCount = clientDedupRefCount;
	}

	public boolean isPreEntry() {
		return preEntry;
	}

	public void setPreEntry(boolean preEntry) {
		this.preEntry = preEntry;
	}

	public boolean isDeleteProcessStarted() {
		return deleteProcessStarted;
	}

	public void setDeleteProcessStarted(boolean deleteProcessStarted) {
		this.deleteProcessStarted = deleteProcessStarted;
	}

	public long getChunkCreatedTime() {
		return chunkCreatedTime;
	}

	public void setChunkCreatedTime(long chunkCreatedTime) {
		this.chunkCreatedTime = chunkCreatedTime;
	}
}
