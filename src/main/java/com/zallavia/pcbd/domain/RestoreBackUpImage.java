/*
 * Maps one document of the RestoreBackUpImage collection, describing one file by name, device path
 * and deviceUUID, with an odItemId string, a size and a last server modification time.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "RestoreBackUpImage")
public class RestoreBackUpImage {

	@Id
	private ObjectId id;
	private String fileName;
	private String devicePath;
	private String deviceUUID;
	private String odItemId;
	/**
	 * Both size and lastServerModifiedTime are primitive longs with no unit fixed in this class;
	 * each reads as 0 when unset, which a caller cannot tell apart from a real zero.
	 */
	private long size;
	private long lastServerModifiedTime;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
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

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}
}
