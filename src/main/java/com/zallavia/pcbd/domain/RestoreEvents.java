/*
 * Maps one document of the RestoreEvents collection, describing a restore request: who acted, for
 * which user and source device, the destination device, path and user, the restore point and
 * cutoff, and a set of option flags. Its status string and the embedded FileInfo are stored with
 * it, while the attached OfficeBackupPolicy is transient and only officePolicyName is persisted.
 * The class holds data only; acting on the options is left to callers.
 */
package com.zallavia.pcbd.domain;

import com.pg.domain.FileInfo;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "RestoreEvents")
public class RestoreEvents {

	@Id
	private ObjectId id;
	private String userName;
	private String actionBy;
	private String actionOnDeviceUUID;
	private String destinationDeviceUUID;
	private String destinationPath;
	/**
	 * Starts as an empty string, not null, on a newly constructed event and also when a loaded
	 * document lacks the field, since the mapper builds the object first; the other strings start
	 * as null, and the setter can still store null here.
	 */
	private String destinationUserIdForOneDriveRestore = "";
	private String eventType;
	private String officePolicyName;
	private String restorePointId;
	private String status;
	/**
	 * Raw long cutoff with no unit fixed here; it reads as 0 when unset, so a caller cannot tell
	 * an unset cutoff from a zero one.
	 */
	private long restoreDataBefore;
	/**
	 * These eight flags are primitives: each is false on a new object and for a stored document
	 * missing the field, so an absent option reads as off.
	 */
	private boolean device;
	private boolean inPlaceRestore;
	private boolean restoreAllVersions;
	private boolean restoreDeletedFiles;
	private boolean restoreLinks;
	private boolean suspendBackup;
	private boolean globalSearch;
	private boolean msRestore;
	/**
	 * Not marked transient, so unlike officeBackupPolicy it is written with the event as an
	 * embedded value.
	 */
	private FileInfo fileInfo;
	/**
	 * Transient: never written to the collection, and null after a load until a caller sets it;
	 * officePolicyName is the stored field.
	 */
	@Transient
	private OfficeBackupPolicy officeBackupPolicy;
	private String blukryptName;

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

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionOnDeviceUUID() {
		return actionOnDeviceUUID;
	}

	public void setActionOnDeviceUUID(String actionOnDeviceUUID) {
		this.actionOnDeviceUUID = actionOnDeviceUUID;
	}

	public String getDestinationDeviceUUID() {
		return destinationDeviceUUID;
	}

	public void setDestinationDeviceUUID(String destinationDeviceUUID) {
		this.destinationDeviceUUID = destinationDeviceUUID;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public String getDestinationUserIdForOneDriveRestore() {
		return destinationUserIdForOneDriveRestore;
	}

	public void setDestinationUserIdForOneDriveRestore(String destinationUserIdForOneDriveRestore) {
		this.destinationUserIdForOneDriveRestore = destinationUserIdForOneDriveRestore;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getOfficePolicyName() {
		return officePolicyName;
	}

	public void setOfficePolicyName(String officePolicyName) {
		this.officePolicyName = officePolicyName;
	}

	public String getRestorePointId() {
		return restorePointId;
	}

	public void setRestorePointId(String restorePointId) {
		this.restorePointId = restorePointId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getRestoreDataBefore() {
		return restoreDataBefore;
	}

	public void setRestoreDataBefore(long restoreDataBefore) {
		this.restoreDataBefore = restoreDataBefore;
	}

	public boolean isDevice() {
		return device;
	}

	public void setDevice(boolean device) {
		this.device = device;
	}

	public boolean isInPlaceRestore() {
		return inPlaceRestore;
	}

	public void setInPlaceRestore(boolean inPlaceRestore) {
		this.inPlaceRestore = inPlaceRestore;
	}

	public boolean isRestoreAllVersions() {
		return restoreAllVersions;
	}

	public void setRestoreAllVersions(boolean restoreAllVersions) {
		this.restoreAllVersions = restoreAllVersions;
	}

	public boolean isRestoreDeletedFiles() {
		return restoreDeletedFiles;
	}

	public void setRestoreDeletedFiles(boolean restoreDeletedFiles) {
		this.restoreDeletedFiles = restoreDeletedFiles;
	}

	public boolean isRestoreLinks() {
		return restoreLinks;
	}

	public void setRestoreLinks(boolean restoreLinks) {
		this.restoreLinks = restoreLinks;
	}

	public boolean isSuspendBackup() {
		return suspendBackup;
	}

	public void setSuspendBackup(boolean suspendBackup) {
		this.suspendBackup = suspendBackup;
	}

	public boolean isGlobalSearch() {
		return globalSearch;
	}

	public void setGlobalSearch(boolean globalSearch) {
		this.globalSearch = globalSearch;
	}

	public boolean isMsRestore() {
		return msRestore;
	}

	public void setMsRestore(boolean msRestore) {
		this.msRestore = msRestore;
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}

	public OfficeBackupPolicy getOfficeBackupPolicy() {
		return officeBackupPolicy;
	}

	public void setOfficeBackupPolicy(OfficeBackupPolicy officeBackupPolicy) {
		this.officeBackupPolicy = officeBackupPolicy;
	}

	public String getBlukryptName() {
		return blukryptName;
	}

	public void setBlukryptName(String blukryptName) {
		this.blukryptName = blukryptName;
	}
}
