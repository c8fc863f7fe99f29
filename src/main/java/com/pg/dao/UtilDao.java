/*
 * Declares the gateway's general MongoDB data calls, grouped by the inline comments into backup
 * batches, capacity savings, restores, mail and PST, chunks and images, failed files, and users
 * and settings. Nearly every method takes the cloud id first to name the tenant. The PST batch
 * reads and the PST download file calls take only batch ids. Records are addressed either by
 * ObjectId or by a String batch id, device UUID or policy name, and several updates come as
 * overloads that add fields to the same change.
 */
package com.pg.dao;

import java.util.List;

import org.bson.types.ObjectId;

import com.pg.domain.BackupAttempt;
import com.pg.domain.BackupFile;
import com.pg.domain.MailRestoreFileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BlockedDeviceUser;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.C2CAppSettings;
import com.zallavia.pcbd.domain.CMBackUpImage;
import com.zallavia.pcbd.domain.CPBackupBatch;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.DeletedBackupFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FailedFileInfo;
import com.zallavia.pcbd.domain.FailedFileReason;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.PstBatchDetail;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

public interface UtilDao {

	// backup batches and attempts
	void saveBackupBatch(int cloudId, BackupBatch backupBatch);

	/**
	 * This removal and the two status overloads of updateBackBatch address a batch by its
	 * ObjectId, while the count and size overloads take the batch id as a String.
	 */
	void removeBackupBatch(int cloudId, ObjectId id);

	void updateBackBatch(int cloudId, ObjectId id, String status);

	/**
	 * The same status update as above, with an error code added.
	 */
	void updateBackBatch(int cloudId, ObjectId id, String status, int errorCode);

	void updateBackBatch(int cloudId, String batchId, int uploadedFiles, Long uploadedSize);

	/**
	 * Adds the infected-file count to the counters of the overload above. uploadedSize is a boxed
	 * Long, so it accepts null, unlike the primitive long count.
	 */
	void updateBackBatch(int cloudId, String batchId, int uploadedFiles, Long uploadedSize, long filesInfected);

	void updateBackBatchForRestore(int cloudId, String batchId, int restoredFiles, Long restoredSize);

	void updateBackupBatchFailedFile(int cloudId, String batchId);

	void updateBackupBatchStatusAndSize(int cloudId, ObjectId id, String status, long folderSize, long totalNoOfFiles);

	void updateBackupBatchTotalCount(int cloudId, String batchId);

	void updateTotalNoOFFiles(int cloudId, String batchId, long totalNoOfFiles);

	void updateAbortBackBatch(int cloudId, ObjectId id);

	void updateInterruptedBackBatch(int cloudId, String deviceUUID);

	void updateFullBkpForBatch(int cloudId, ObjectId id);

	void updaterestoreSessionIdForBatch(int cloudId, BackupBatch backupBatch, String restoreSessionId);

	void updateSiteUrl(int cloudId, BackupBatch backupBatch, String webUrl);

	BackupBatch getBackupBatchForStatusandDeviceUUID(int cloudId, String status, String deviceUUID);

	BackupBatch getLastRestoreBatch(int cloudId, String deviceUUID);

	/**
	 * Returned as a boxed Long, so the result can be null, and unboxing it without a check throws
	 * NullPointerException.
	 */
	Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID);

	/**
	 * Object[] packs several values into one array. The signature gives neither their order nor
	 * their types, so callers depend on casts by position.
	 */
	Object[] getBackupDateHistoryElement(int cloudId, String cloudName, String userName, String deviceUUID);

	Object[] getCountForJobType(int cloudId, String deviceUUID, String userName);

	void saveBackupAttempt(int cloudId, BackupAttempt attempt);

	BackupAttempt getLastBackupAttemptById(int cloudId, String batchId);

	List<BackupAttempt> getLastTwoBackupAttemptById(int cloudId, String batchId);

	/**
	 * uploadedFiles is passed here as a String, unlike the int counts of updateBackBatch.
	 */
	void updateBackupAttempt(int cloudId, String uploadedFiles, String batchId);

	void updateAttemptForRestart(int cloudId, ObjectId id, String errorCode);

	void removebkpAttempt(int cloudId, ObjectId id);

	// capacity savings
	void createCPBackupBatch(int cloudId, String productType, boolean manual);

	/**
	 * The only save in this interface that returns a value; every other save is void.
	 */
	String saveCPBackupBatch(int cloudId, CPBackupBatch cpBackupBatch);

	CPBackupBatch getCPBackupBatch(int cloudId, String productType);

	CPBackupBatch getCPBackupBatchById(int cloudId, String batchId);

	CPBackupBatch getLatestCPBackupBatch(int cloudId, String productType);

	void updateCPBackupBatch(int cloudId, String batchId, int totalNoOfFiles, Long totalSize);

	void saveCapacityMgmtImage(int cloudId, CMBackUpImage cmBackUpImage, String destType, String productType);

	void deleteCPMgtImage(int cloudId, BackUpImage backUpImage, String destType, String productType);

	void updateCapacityMgmt(int cloudId, String deviceUUID, long actualFileSize, long compressedStorage);

	// restore events and progress
	void saveRestoreEvents(int cloudId, RestoreEvents restoreEvents);

	RestoreEvents getRestoreEventByID(int cloudId, ObjectId id);

	RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID);

	RestoreEvents getRestoreEvents(int cloudId, String deviceUUID);

	RestoreEvents getRestoreEventsByDestUUIDAndFolder(int cloudId, String deviceUUID, String destinationFolder);

	RestoreEvents getRestoreEventsByDestUUIDForPst(int cloudId, String deviceUUID, String destinationFolder);

	List<RestoreEvents> getRestoreEventsForBlukrypt(int cloudId, String componentName, boolean interruptedRestoresFirst);

	List<RestoreEvents> getRestoreEventsList(int cloudId, String policyName);

	/**
	 * Restore events are deleted by device UUID and policy name; the PST variant below deletes one
	 * event by its ObjectId.
	 */
	void deleteRestoreEventForDeviceUUID(int cloudId, String deviceUUID, String policyName);

	void deleteRestoreEventForPst(int cloudId, ObjectId restoreEventId);

	void saveRestoreProgressForDevice(int cloudId, RestoreProgressEvents restoreProgressEvents);

	void saveOrUpdateRestoreForEndPoint(int cloudId, RestoreProgressEvents progressEvents);

	RestoreProgressEvents getRestoreProgresByDeviceUUID(int cloudId, String deviceUUID, String actionBy);

	RestoreProgressEvents getRestoreEventProgressByUUID(int cloudId, String deviceUUID, String loginUserName);

	RestoreProgressEvents getProgressEvent(int cloudId, String deviceUUID);

	void updateRestoreProgress(int cloudId, int restoredFiles, int restoredSize, long currentFolderRestoredFiles,
			String currentRestorePath, String deviceUUID, String subject, String actionBy);

	void updateCurrentRestoreProgressPath(int cloudId, long currentFolderRestoredFiles, String currentRestorePath,
			String deviceUUID);

	void updateRapidRestoreProgress(int cloudId, String deviceUUID, String actionBy, String currentRestoreFile,
			long rapidRestoredFiles, String rapidRestoreStatus);

	void removeRestoreProgress(int cloudId, String deviceUUID);

	void saveRestoreHistory(int cloudId, RestoreHistory restoreHistory);

	RestoreHistory getRestoreHistoryById(int cloudId, ObjectId id);

	void saveOfficeRestoreFileInfo(int cloudId, OfficeRestoreFileInfo officeRestoreFileInfo);

	List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(int cloudId, String batchId);

	void removeOfficeRestoreDriveItem(int cloudId, ObjectId id);

	// mail restore and pst
	MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID);

	void saveMailBackupBatch(int cloudId, MailBackupBatch mailBackupBatch, EventHub eventHub);

	List<MailBackupBatch> getMailBatchList(int cloudId, String policyName);

	/**
	 * Mail restore batches are deleted by ObjectId together with a policy name, matching how
	 * getMailBatchList reads them by policy.
	 */
	void deleteMailRestoreBatch(int cloudId, ObjectId id, String policyName);

	void saveRestoreFileInfo(int cloudId, MailRestoreFileInfo mailRestoreFileInfo);

	List<MailRestoreFileInfo> getMailRestoreFileInfoFromListForBatchId(int cloudId, String batchId);

	void removeMailRestoreItem(int cloudId, ObjectId mailBackupBatchId, String backupId);

	boolean checkActionIsPresent(int cloudId, EventHub eventHub);

	void deleteEventHubRestoreForDeviceUUID(int cloudId, String deviceUUID, String action);

	PstBatch getPstBatch(String batchId);

	List<PstBatchDetail> getPstBatchDetails(String pstBatchId);

	/**
	 * Takes the gateway's com.pg.domain.BackupFile. Together with removeFileForPstDownload it is
	 * keyed by batch id; the removal also matches on ewsId.
	 */
	void saveFileForPstDownload(BackupFile backupFile, String batchId);

	List<BackupFile> getFilesForMailBatchId(int cloudId, String batchId);

	long countFilesForMailBatchId(int cloudId, String batchId);

	void removeFileForPstDownload(String batchId, String ewsId);

	void removeBackupFileFromBatch(int cloudId, String id, String batchId);

	void deletePSTBatch(int cloudId, String batchId);

	// chunks and backup images
	ChunkDetail getChunkDetailForMd5ForRestore(int cloudId, String md5, String dedupType, String userName,
			boolean isUpload, boolean caseInsensitiveUser);

	void updateChunkDetail(int cloudId, ChunkDetail chunkDetail);

	ChunkDetail getDeletedChunkDetail(int cloudId);

	/**
	 * The first of two deletes for one ChunkDetail; only this one takes a chunk bucket name.
	 */
	void deleteChunkEntries(int cloudId, ChunkDetail chunkDetail, String chunkBucketName);

	void deleteChunkEntriesFinal(int cloudId, ChunkDetail chunkDetail);

	BackUpImage getParentBackupImageForMd5(int cloudId, String md5, Device device);

	BackUpImage getSyncParentBackUpImageForMd5(int cloudId, String md5, User user, MiniCloud miniCloud);

	List<BackUpImage> getAllChildFilesOfFolder(int cloudId, String folderPath, Device device);

	void updateEwsId(int cloudId, String backupId, String ewsId, String odItemId, String destCollection);

	void saveReBackupImage(int cloudId, ReBackUpImage reBackUpImage);

	List<DeletedBackupFile> getAllDeletedBackupFiles(int cloudId, boolean folder);

	void deleteBackupFile(int cloudId, DeletedBackupFile deletedBackupFile);

	/**
	 * Returns the pcbd BackupFile type, written out in full because com.pg.domain.BackupFile is
	 * the one imported here.
	 */
	com.zallavia.pcbd.domain.BackupFile getSyncFileByUserNameFileNameandFilePath(int cloudId, String cloudName,
			String userName, String fileName, String filePath);

	// failed files
	void saveFailedFile(int cloudId, FailedFileInfo failedFileInfo);

	/**
	 * Backup and sync failed files have separate save, read and delete calls with matching
	 * signatures, so a sync failure must go through the sync variants.
	 */
	List<FailedFileInfo> getFailedFiles(int cloudId, String userName);

	void deleteFailedFile(int cloudId, String fileInfoId);

	void saveSyncFailedFile(int cloudId, FailedFileInfo failedFileInfo);

	List<FailedFileInfo> getSyncFailedFiles(int cloudId, String userName);

	/**
	 * Deletes take the file info id as a String, not an ObjectId.
	 */
	void deleteSyncFailedFile(int cloudId, String fileInfoId);

	void saveFailedFilesReason(int cloudId, FailedFileReason failedFileReason);

	// users, devices, settings
	User getUserForName(int cloudId, String userName);

	Device getDeviceInfoByUUID(int cloudId, String deviceUUID);

	void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView);

	void updateUserLimitMailSent(int cloudId, String deviceUUID, boolean mailSent);

	void updateAzureProperties(int cloudId, String userName, String odbDriveid);

	void updateSiteId(int cloudId, String userName, String siteId);

	void updateGDParentFolderId(int cloudId, String userName, String folderId);

	List<String> getUnMappedUsersForOneDrive(int cloudId);

	List<String> getUnMappedSyncUsersForOneDrive(int cloudId);

	List<String> getAllUniqueBlackListUsersFromLocal(int cloudId, String localHost);

	BlockedDeviceUser getBlockedDeviceUser(int cloudId, String deviceUUID, String userName);

	void updateBlockedDeviceDataProgress(int cloudId, String deviceUUID, String userName, boolean dataDeleted);

	void updateBlockedDeviceDBProgress(int cloudId, String deviceUUID, String userName, boolean dbDeleted);

	void saveAudit(int cloudId, AuditHistory auditHistory);

	EncryptionKey getEncryptionKey(int cloudId, String productType);

	OfficeBackupPolicy getODBBackupPolicy(int cloudId, String policyName);

	List<OfficeBackupPolicy> getPolicyForBluKrypt(int cloudId);

	SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName);

	MSAppSetting getMSAppSettingsDetails(int cloudId);

	C2CAppSettings getC2CAppSettingsDetails(int cloudId);

	/**
	 * The EWS token is read and written per cloud id as a plain String.
	 */
	String getEWSToken(int cloudId);

	void updateEWSToken(int cloudId, String token);

	List<PrivacyGateway> getAllPrivacyGateways(int cloudId);

	OTPValidation getOTPForUniqueId(int cloudId, String uniqueId);

	void saveBlukryptStorage(int cloudId, BluKryptStorageMapping bluKryptStorageMapping);
}
