/*
 * Maps documents of the Device collection, one per device. Each links the device to a user by
 * ObjectId and by user name, and carries descriptive strings, a creation time, three status flags
 * and two delta token strings. A nested enum lists four type names, though the deviceType field
 * itself is a String.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "Device")
public class Device {

	@Id
	private ObjectId id;
	/**
	 * Holds the owning user's ObjectId. Nothing here keeps it consistent with userName, so both
	 * must be set together.
	 */
	private ObjectId userId;
	private String userName;
	private String deviceUUID;
	private String deviceName;
	private String deviceType;
	private String osType;
	private String clientVersion;
	/**
	 * A bare long with no unit fixed in the shown code. It reads as 0 when the key is absent.
	 */
	private long deviceCreatedDate;
	private String destCollection;
	/**
	 * prevDeltaToken and deltaToken are independent strings. Nothing here moves one into the
	 * other, so any code that rotates them must write both.
	 */
	private String prevDeltaToken;
	/**
	 * These three primitive flags read as false when a stored document lacks them.
	 */
	private boolean blocked;
	private boolean deleted;
	private boolean quarantineDevice;
	private String deltaToken;

	/**
	 * Not the declared type of any field here. To store a constant in deviceType, pass its name();
	 * for example, TYPE.ONEDRIVE.name() gives "ONEDRIVE".
	 */
	public enum TYPE {
		BACKUP, ONEDRIVE, OUTLOOK, SHAREPOINT
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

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

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public long getDeviceCreatedDate() {
		return deviceCreatedDate;
	}

	public void setDeviceCreatedDate(long deviceCreatedDate) {
		this.deviceCreatedDate = deviceCreatedDate;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public String getPrevDeltaToken() {
		return prevDeltaToken;
	}

	public void setPrevDeltaToken(String prevDeltaToken) {
		this.prevDeltaToken = prevDeltaToken;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isQuarantineDevice() {
		return quarantineDevice;
	}

	public void setQuarantineDevice(boolean quarantineDevice) {
		this.quarantineDevice = quarantineDevice;
	}

	public String getDeltaToken() {
		return deltaToken;
	}

	public void setDeltaToken(String deltaToken) {
		this.deltaToken = deltaToken;
	}
}
