/*
 * Maps documents of the DeviceBackupOverView collection, one flat record per device, gathering
 * user details, device details, storage figures and statistics for the first, last and current
 * backups. The class only holds values: every accessor reads or writes its field directly, with no
 * checks and no derived values, so the code that writes a record decides how its fields relate.
 * Times and counts appear in two forms, some as String and some as long, so code reading them must
 * follow the type of each field.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "DeviceBackupOverView")
public class DeviceBackupOverView {

	@Id
	private ObjectId id;
	/**
	 * userName and emailId are separate strings, and nothing here derives one from the other.
	 */
	private String userName;
	private String emailId;
	private String policyName;
	/**
	 * userActive and userDeleted are independent primitive flags. Both read as false when absent,
	 * and this class does not stop both from being true at once.
	 */
	private boolean userActive;
	private boolean userDeleted;
	private String deviceUUID;
	private String deviceName;
	private String deviceType;
	private String osType;
	private String clientVersion;
	/**
	 * A bare long with no unit fixed here. A document missing the key reads back as 0.
	 */
	private long epaInstallationDate;
	/**
	 * The stored key is the field name exactly as written, deviceBolcked, and the accessors
	 * isDeviceBolcked and setDeviceBolcked follow it. Renaming the field would stop values already
	 * stored under that key from being read into it.
	 */
	private boolean deviceBolcked;
	private boolean deviceDeleted;
	/**
	 * Like the other long size fields below, storageUtilized carries no unit in this class, and
	 * each of them reads as 0 when absent.
	 */
	private long storageUtilized;
	private boolean storageLimitMailSent;
	/**
	 * The first and last backup start and end times are Strings, while
	 * lastSuccessfulBackupStartTime and lastSuccessfulBackupEndTime are longs. Comparing or
	 * subtracting the String times requires parsing them in whatever format the writer used.
	 */
	private String firstBkpStartTime;
	private String firstBkpEndTime;
	private long firstFullBkpNoOfFiles;
	private long firstFullBkpTotalSizeOfFiles;
	private String lastBkpStartTime;
	private String lastBkpEndTime;
	/**
	 * lastBkpStatus and reason are free strings, with no enum or allowed set of values behind them
	 * here.
	 */
	private String lastBkpStatus;
	private String reason;
	/**
	 * lastSuccessfulBkp is a String beside the long start and end times; this class does not keep
	 * these values in step with one another.
	 */
	private String lastSuccessfulBkp;
	private long lastSuccessfulBackupStartTime;
	private long lastSuccessfulBackupEndTime;
	/**
	 * The stored keys are these field names exactly, with the prefix lastSucessful. Queries and
	 * renames must match that spelling, not the lastSuccessful prefix of the two fields above.
	 */
	private long lastSucessfulBkpNoOfFiles;
	private long lastSucessfulBkpTotalSizeOfFiles;
	/**
	 * As primitives, both currentlyRunning values read as 0, not null, when nothing is stored.
	 */
	private long currentlyRunningBkpNoOfFiles;
	private long currentlyRunningBkpTotalSizeOfFiles;
	/**
	 * totalNoOfFiles and noOfFilesRemaining are Strings, while totalSizeToUpload is a long, so
	 * progress arithmetic must parse both Strings first. For example, "100" total and "40"
	 * remaining gives 60 files done.
	 */
	private String totalNoOfFiles;
	private String noOfFilesRemaining;
	private long totalSizeToUpload;
	/**
	 * These counters are plain longs, and no method here increments them. Each update has to read
	 * the value, add to it, and write the new total back through the setter.
	 */
	private long noOfSuccessfulBackups;
	private long noOfSuccessfulRestores;
	/**
	 * actualFileSize, compressedStorage, storageInCloud, latestVersionSize and pgCompressedSize
	 * are five independent longs. Nothing here requires, for instance, a compressed size to stay
	 * below the actual size.
	 */
	private long actualFileSize;
	private long compressedStorage;
	private long storageInCloud;
	private long latestVersionSize;
	private long pgCompressedSize;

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

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public boolean isUserActive() {
		return userActive;
	}

	public void setUserActive(boolean userActive) {
		this.userActive = userActive;
	}

	public boolean isUserDeleted() {
		return userDeleted;
	}

	public void setUserDeleted(boolean userDeleted) {
		this.userDeleted = userDeleted;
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

	public long getEpaInstallationDate() {
		return epaInstallationDate;
	}

	public void setEpaInstallationDate(long epaInstallationDate) {
		this.epaInstallationDate = epaInstallationDate;
	}

	public boolean isDeviceBolcked() {
		return deviceBolcked;
	}

	public void setDeviceBolcked(boolean deviceBolcked) {
		this.deviceBolcked = deviceBolcked;
	}

	public boolean isDeviceDeleted() {
		return deviceDeleted;
	}

	public void setDeviceDeleted(boolean deviceDeleted) {
		this.deviceDeleted = deviceDeleted;
	}

	public long getStorageUtilized() {
		return storageUtilized;
	}

	public void setStorageUtilized(long storageUtilized) {
		this.storageUtilized = storageUtilized;
	}

	public boolean isStorageLimitMailSent() {
		return storageLimitMailSent;
	}

	public void setStorageLimitMailSent(boolean storageLimitMailSent) {
		this.storageLimitMailSent = storageLimitMailSent;
	}

	public String getFirstBkpStartTime() {
		return firstBkpStartTime;
	}

	public void setFirstBkpStartTime(String firstBkpStartTime) {
		this.firstBkpStartTime = firstBkpStartTime;
	}

	public String getFirstBkpEndTime() {
		return firstBkpEndTime;
	}

	public void setFirstBkpEndTime(String firstBkpEndTime) {
		this.firstBkpEndTime = firstBkpEndTime;
	}

	public long getFirstFullBkpNoOfFiles() {
		return firstFullBkpNoOfFiles;
	}

	public void setFirstFullBkpNoOfFiles(long firstFullBkpNoOfFiles) {
		this.firstFullBkpNoOfFiles = firstFullBkpNoOfFiles;
	}

	public long getFirstFullBkpTotalSizeOfFiles() {
		return firstFullBkpTotalSizeOfFiles;
	}

	public void setFirstFullBkpTotalSizeOfFiles(long firstFullBkpTotalSizeOfFiles) {
		this.firstFullBkpTotalSizeOfFiles = firstFullBkpTotalSizeOfFiles;
	}

	public String getLastBkpStartTime() {
		return lastBkpStartTime;
	}

	public void setLastBkpStartTime(String lastBkpStartTime) {
		this.lastBkpStartTime = lastBkpStartTime;
	}

	public String getLastBkpEndTime() {
		return lastBkpEndTime;
	}

	public void setLastBkpEndTime(String lastBkpEndTime) {
		this.lastBkpEndTime = lastBkpEndTime;
	}

	public String getLastBkpStatus() {
		return lastBkpStatus;
	}

	public void setLastBkpStatus(String lastBkpStatus) {
		this.lastBkpStatus = lastBkpStatus;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getLastSuccessfulBkp() {
		return lastSuccessfulBkp;
	}

	public void setLastSuccessfulBkp(String lastSuccessfulBkp) {
		this.lastSuccessfulBkp = lastSuccessfulBkp;
	}

	public long getLastSuccessfulBackupStartTime() {
		return lastSuccessfulBackupStartTime;
	}

	public void setLastSuccessfulBackupStartTime(long lastSuccessfulBackupStartTime) {
		this.lastSuccessfulBackupStartTime = lastSuccessfulBackupStartTime;
	}

	public long getLastSuccessfulBackupEndTime() {
		return lastSuccessfulBackupEndTime;
	}

	public void setLastSuccessfulBackupEndTime(long lastSuccessfulBackupEndTime) {
		this.lastSuccessfulBackupEndTime = lastSuccessfulBackupEndTime;
	}

	public long getLastSucessfulBkpNoOfFiles() {
		return lastSucessfulBkpNoOfFiles;
	}

	public void setLastSucessfulBkpNoOfFiles(long lastSucessfulBkpNoOfFiles) {
		this.lastSucessfulBkpNoOfFiles = lastSucessfulBkpNoOfFiles;
	}

	public long getLastSucessfulBkpTotalSizeOfFiles() {
		return lastSucessfulBkpTotalSizeOfFiles;
	}

	public void setLastSucessfulBkpTotalSizeOfFiles(long lastSucessfulBkpTotalSizeOfFiles) {
		this.lastSucessfulBkpTotalSizeOfFiles = lastSucessfulBkpTotalSizeOfFiles;
	}

	public long getCurrentlyRunningBkpNoOfFiles() {
		return currentlyRunningBkpNoOfFiles;
	}

	public void setCurrentlyRunningBkpNoOfFiles(long currentlyRunningBkpNoOfFiles) {
		this.currentlyRunningBkpNoOfFiles = currentlyRunningBkpNoOfFiles;
	}

	public long getCurrentlyRunningBkpTotalSizeOfFiles() {
		return currentlyRunningBkpTotalSizeOfFiles;
	}

	public void setCurrentlyRunningBkpTotalSizeOfFiles(long currentlyRunningBkpTotalSizeOfFiles) {
		this.currentlyRunningBkpTotalSizeOfFiles = currentlyRunningBkpTotalSizeOfFiles;
	}

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public String getNoOfFilesRemaining() {
		return noOfFilesRemaining;
	}

	public void setNoOfFilesRemaining(String noOfFilesRemaining) {
		this.noOfFilesRemaining = noOfFilesRemaining;
	}

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public long getNoOfSuccessfulBackups() {
		return noOfSuccessfulBackups;
	}

	public void setNoOfSuccessfulBackups(long noOfSuccessfulBackups) {
		this.noOfSuccessfulBackups = noOfSuccessfulBackups;
	}

	public long getNoOfSuccessfulRestores() {
		return noOfSuccessfulRestores;
	}

	public void setNoOfSuccessfulRestores(long noOfSuccessfulRestores) {
		this.noOfSuccessfulRestores = noOfSuccessfulRestores;
	}

	public long getActualFileSize() {
		return actualFileSize;
	}

	public void setActualFileSize(long actualFileSize) {
		this.actualFileSize = actualFileSize;
	}

	public long getCompressedStorage() {
		return compressedStorage;
	}

	public void setCompressedStorage(long compressedStorage) {
		this.compressedStorage = compressedStorage;
	}

	public long getStorageInCloud() {
		return storageInCloud;
	}

	public void setStorageInCloud(long storageInCloud) {
		this.storageInCloud = storageInCloud;
	}

	public long getLatestVersionSize() {
		return latestVersionSize;
	}

	public void setLatestVersionSize(long latestVersionSize) {
		this.latestVersionSize = latestVersionSize;
	}

	public long getPgCompressedSize() {
		return pgCompressedSize;
	}

	public void setPgCompressedSize(long pgCompressedSize) {
		this.pgCompressedSize = pgCompressedSize;
	}
}
