/*
 * Maps one document of the RestoreHistory collection, recording a restore: the owner and source
 * device, the user and device that ran it, source and destination folders, file count, size,
 * status and start and end timestamps. A restoredInDiffPath flag and a pstRestore flag with its
 * pstFileName complete the record; the class computes nothing and only stores what callers set.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "RestoreHistory")
public class RestoreHistory {

	@Id
	private ObjectId id;
	private String userName;
	private String deviceName;
	private String deviceUUID;
	/**
	 * These three fields name who ran the restore and from which device, kept apart from userName,
	 * deviceName and deviceUUID above, so they may differ from them.
	 */
	private String restoreByUserName;
	private String restoreByDeviceName;
	private String restoreByDeviceUUID;
	private String restoreFolder;
	private String destFolder;
	/**
	 * Held as text, so sorting or comparing sizes orders them as strings: "9" sorts after "10",
	 * and a caller must parse the value before doing arithmetic.
	 */
	private String restoredSize;
	/**
	 * Both flags are primitives and read as false when unset; nothing here keeps pstFileName in
	 * step with pstRestore.
	 */
	private boolean restoredInDiffPath;
	private boolean pstRestore;
	private String pstFileName;
	/**
	 * Primitive long, so an unset file count reads as 0.
	 */
	private long noOfFiles;
	private String status;
	/**
	 * Both timestamps are raw longs with no unit fixed here; an unset end reads as 0, so with a
	 * start of 1000 the duration end minus start comes out as -1000 until the end is set.
	 */
	private long batchStartTimestamp;
	private long batchEndTimestamp;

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

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getRestoreByUserName() {
		return restoreByUserName;
	}

	public void setRestoreByUserName(String restoreByUserName) {
		this.restoreByUserName = restoreByUserName;
	}

	public String getRestoreByDeviceName() {
		return restoreByDeviceName;
	}

	public void setRestoreByDeviceName(String restoreByDeviceName) {
		this.restoreByDeviceName = restoreByDeviceName;
	}

	public String getRestoreByDeviceUUID() {
		return restoreByDeviceUUID;
	}

	public void setRestoreByDeviceUUID(String restoreByDeviceUUID) {
		this.restoreByDeviceUUID = restoreByDeviceUUID;
	}

	public String getRestoreFolder() {
		return restoreFolder;
	}

	public void setRestoreFolder(String restoreFolder) {
		this.restoreFolder = restoreFolder;
	}

	public String getDestFolder() {
		return destFolder;
	}

	public void setDestFolder(String destFolder) {
		this.destFolder = destFolder;
	}

	public String getRestoredSize() {
		return restoredSize;
	}

	public void setRestoredSize(String restoredSize) {
		this.restoredSize = restoredSize;
	}

	public boolean isRestoredInDiffPath() {
		return restoredInDiffPath;
	}

	public void setRestoredInDiffPath(boolean restoredInDiffPath) {
		this.restoredInDiffPath = restoredInDiffPath;
	}

	public boolean isPstRestore() {
		return pstRestore;
	}

	public void setPstRestore(boolean pstRestore) {
		this.pstRestore = pstRestore;
	}

	public String getPstFileName() {
		return pstFileName;
	}

	public void setPstFileName(String pstFileName) {
		this.pstFileName = pstFileName;
	}

	public long getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(long noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}
}
