/*
 * Declares a service contract with no behaviour of its own: each member is an abstract method
 * signature, with no fields, constants or default bodies, so every result, side effect and null
 * rule comes from the implementing class. The signatures read, write, update and delete records
 * for backups, sync, restores, batches, devices, users, policies, tokens and storage figures. Many
 * of them take an int cloudId first to scope the call. Identifiers arrive both as Strings and as
 * BSON ObjectId values, and several names are overloaded, so the argument types at a call site
 * pick the variant. The interface itself imposes no call order.
 */
package com.pg.service;

import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.BlobFuse;
import com.zallavia.pcbd.domain.BlockedDeviceUser;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.C2CAppSettings;
import com.zallavia.pcbd.domain.CMBackUpImage;
import com.zallavia.pcbd.domain.CPBackupBatch;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.DailyUserBackupOverView;
import com.zallavia.pcbd.domain.DeletedBackUpImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FailedFileInfo;
import com.zallavia.pcbd.domain.FailedFileReason;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.PrivacyGatewayMapping;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.PstBatchDetail;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SharedFileImage;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupAttempt;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.ChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.domain.MailRestoreFileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.element.CloudUsersElement;
import com.pg.element.DeletedUsersElement;
import com.pg.element.NetworkThrottlingElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.SiteElement;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.types.ObjectId;

/**
 * No method here declares a throws clause, so implementations can only signal failure through
 * unchecked exceptions or through the value they return. Any state shared between calls lives in
 * the implementing class, not here.
 */
public interface UtilService {
  /**
   * The key is selected by both cloudId and productType, so two products under one cloud can
   * resolve to different keys.
   */
  public String getEncryptionKey(int cloudId, String productType);

  public List<NetworkThrottlingElement> getAllNetworkThrottlingForPGByType(int cloudId,
      String cloudName, String pgName, String type);

  /**
   * Unlike the other limit checks, this one takes no cloudId, user or device; the answer can rest
   * only on the three numbers passed in. An implementation that compares the long arguments with
   * the double size promotes the longs to double, which stays exact only up to 2^53.
   */
  boolean isMSPPolicyStorageLimitReached(long policyStorageSizeAllowed, double newFileSizeAllowed, long MSPTotalStorageUsed);

  /**
   * Takes a loaded User object plus a deviceUUID, whereas the sync and O365 checks take a user
   * name String, so callers of this variant must fetch the user first.
   */
  boolean isUserStorageLimitReached(int cloudId, double newFileSizeAllowed, User user, String deviceUUID);
  
  boolean isSyncUserStorageLimitReached(int cloudId, double newFileSizeAllowed, String userName,String cloudName);

  public List<CloudUsersElement> getAllUsers(int cloudId);

  /**
   * Takes no cloudId, unlike saveBackupFileInfoInMainDB, so the row is addressed only by backupId
   * and the Device.
   */
  public void updateBackupImageTable(String backupId, String storagePlace,Device device);

  public void saveBackupFileInfoInMainDB(int cloudId,BackupFile backupFile, String cloudName, String userName, String gatewayName, boolean isFullBackup,Device device);

  /**
   * Overloaded by the four-String getBackupFileIfExists further down; this five-argument form adds
   * a trailing Device, and a gatewayName sits where the other form has sourceName.
   */
  public List<ChunkFile> getBackupFileIfExists(String userName,String cloudName, String dedupBackupId, String gatewayName,Device device);

  /**
   * Carries both a backupId and a dedupedBkId, so callers must supply both identifiers for one
   * delete.
   */
  void deleteBackupFiles(int cloudId, String cloudName, String userName,String backupId,String dedupedBkId,Device device);

  public Map<String, List<String>> getAllDeviceUUIDS(int cloudId);

  public List<DeletedUsersElement> getAllDeletedUsers(int cloudId);

  public List<ChunkFile> getSyncFileIfExists(String dedupBackupId);

  /**
   * getFileInfo, getFilesInfo and getBackupFileInfo all take four Strings in the same slots:
   * cloudName, userName, a gateway or source name, then the id. The compiler cannot catch swapped
   * arguments among them, so keep that order at call sites.
   */
  public FileInfo getFileInfo(String cloudName, String userName,String gatewayName,String dedupifiedBackupId);

  boolean isDeviceFullBackup(int cloudId, String deviceUUID);

  public PciAuthorizationTokenElement getPciAuthorizationTokensForServiceAccount(int cloudId,String cloudName);

  public void addFileToTable(SearchIndex searchIndex, String cloudName);

  /**
   * The final modifiers on an abstract method's parameters bind nothing: implementations may drop
   * them, and callers are unaffected.
   */
  long getCountOfTable(final int cloudId, final String cloudName,
      final String userName);  

  /**
   * skipValue is a plain int, so the method cannot hand a changed value back. The caller must
   * advance it itself between calls, unlike the AtomicInteger used by
   * getRestBackupFilesForGivenPathfromBackupImage.
   */
  public List<BackupFile> getBackupFiles(int cloudId, String cloudName,String userName, int skipValue);

  public List<String> getDeletedBackupIds(int cloudId, String cloudName,String userName, List<String> backupIds);

  public List<CloudUsersElement> getAllClouds(int cloudId);

  // To get all deleted Backup image from trash(deleteBackupImage) table
  public List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int cloudId);

  /**
   * Returns plain Strings for one user's devices, whereas getAllDevicesforUser returns Device
   * objects for the same (int, String) inputs.
   */
  public List<String> getAllDeviceByUserName(int cloudId, String userName);
  
  public void updatePciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElement, String userName);

  public List<CloudCustomisableDetails> getCloudLicenseDetails(String envName);
  
  /**
   * Looks the token up by a BSON ObjectId userId, while getUserInfoByName and related lookups take
   * a user name String.
   */
  public PciAuthorizationTokenElement getPCITokenElement(int cloudId, ObjectId userId);
  
  public User getUserInfoByName(int cloudId, String userName);

  public String getUserNameFromDevice(int cloudId, String deviceUUID);
  
  List<PciAuthorizationTokenElement> getAllPCITokenElements(int cloudId);

  /**
   * The single boolean merges two outcomes, so a true result does not tell a caller which of them
   * happened.
   */
  boolean isBackupRestoreCompletedOrFailed(int cloudId, String batchId);

  public Cloud getCloud(int cloudId);

  public BackupFile getBackupLatestFile(int cloudId, String cloudName,String userName);

  /**
   * Returns an int count, whereas getCountOfTable and getPgFileCount return long.
   */
  public int getchunkFileCountForGivenPath(int cloudId, String cloudName,String userName, String cloudStoragePath);

  public void saveSyncFileInfo(int cloudId, String cloudName, String userName,BackupFile backupFile);
  
  /**
   * One of three getSyncFile overloads. This (int, String, String, String) form and the (String,
   * String, String, String) form differ only in the first parameter's type, and they also order
   * cloudName and userName differently.
   */
  public BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id);

  public void updateBackupLog(int cloudId, String cloudName, BackupLog backupLog);

  public String getBackupIDForMd5(final int cloudId, final String userName,final String md5checksum);

  void deleteUnReferencedChunks(int cloudId);

  public void saveSyncOverview(int cloudId, long totalSizeUploaded, long totalSizeDownloaded,long filesShared, long filesDownloaded);

  public Device getDeviceForUUID(int cloudId, String deviceUUID);

  /**
   * The expiry cut-off is a long here, as in getAllSyncFilesToBeDeletedByUserName, while
   * getRestBackupFilesForGivenPathfromBackupImage takes its time bound as a String.
   */
  public List<FileRevision> getAllFilesTobeDeleted(int cloudId, long filesExpiredDate);

  /**
   * Overloaded with the three-argument deleteRevision, which identifies the revision by two String
   * ids instead of by a FileRevision object.
   */
  void deleteRevision(int cloudId, FileRevision fileRevision);

  void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView userBackupOverView);

  public Map<String, List<Device>> getAllDeviceForUser(int cloudId);

  /**
   * The isSync flag lets one method serve both the backup and the sync storage path for the user.
   */
  public void updateUserStoragePath(int cloudId, String userName,String path, boolean isSync);

  /**
   * Unlike saveFileInfoInMongo, which takes only the FileInfo, this save also takes isBackup and
   * cloudName. Both report their outcome as a boolean.
   */
  public boolean saveFileInfo(FileInfo fileInfo, boolean isBackup,String cloudName);

  void deleteRevision(int cloudId, String syncRevisionId, String consolidatedImageId);

  void deleteBackupFile(int cloudId, String backupId, Device device);

  /**
   * Needs both a User and a MiniCloud, the same pair required by getSyncBackUpImageFile and
   * saveSyncBackUpImageToDB, so sync image calls must have both loaded.
   */
  void deleteSyncBackUpImage(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud);

  /**
   * totalNoOfFiles is an int, while the three size and count figures after it are long, so the
   * file count is capped at 2,147,483,647.
   */
  public void updateBackBatchAndOverview(int cloudId, String backupBatchId, int totalNoOfFiles, long totalSize,String deviceUUID, long totalSizeToUpload, long numberOfFilesInfected);

  /**
   * Takes a Cloud object rather than a cloudId and reports its outcome as a boolean;
   * restoreSyncQueue has the identical shape.
   */
  public boolean restoreQueue(FileInfo fileInfo, Cloud cloud);

  public void updateGatewayInBackupImage(String backupId, String gateWayName);

  public FileInfo getPgFileFromMongo(int cloudId, String cloudName, String backupId,boolean isBackup);

  /**
   * The backup is identified by an ObjectId here, while deleteBackupFile and getBackupImageFile
   * take a String backupId.
   */
  void removeBackupFromTempDb(Cloud cloud, ObjectId backupId,boolean isBackup);

  void updateInterruptedBackBatch(int cloudId, String deviceUUID);

  /**
   * The limit comes back as a double, matching the double sizes taken by the limit checks above.
   */
  public double userStorageLimit(int cloudId, String userName,Device device);

  public BackUpImage getBackupImageFile(int cloudId, String backupId,Device device);
  
  public BackUpImage getSyncBackUpImageFile(int cloudId, String backUpId, User user, MiniCloud miniCloud);

  public List<FailedFileInfo> getFailedFiles(int cloudId, String userName);

  public void deleteFailedFile(int cloudId, String fileInfoId);

  public void saveFailedFile(int cloudId, FileInfo fileInfo);

  public List<String> getUnMappedUsersForOneDrive(int cloudId);
  
  public boolean saveFileInfoInMongo(FileInfo fileInfo);
  
  public FileInfo getFileInfoFromMongo(int cloudId, String cloudName, String backupId);

  public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID);
  
  public List<DeviceBackupOverView> getDeviceBkpOverviewForPolicyName(int cloudId, List<String> policynames);

  public void updateServiceAcctPciAuthorizationToken(PciAuthorizationTokenElement element);

  /**
   * deletedFileSize is a boxed Long, so a null can be passed; unboxing it in an implementation
   * would then throw NullPointerException.
   */
  public void updateBkpOverviewForDeletedFiles(int cloudId, String deviceUUID, Long deletedFileSize);
  
  /**
   * Overloaded by the two-argument updateDeviceBackupOverView; this form also carries a batchId
   * and an uploaded-file count.
   */
  public void updateDeviceBackupOverView(int cloudId,String batchId,int uploadedFiles,DeviceBackupOverView backupOverView);

  void deleteAllDeletedBackupFiles(int cloudId);

  void saveBlackListUser(int cloudId, BlackListUser blackListUser);

  List<BlackListUser> getAllBlackListUsers(int cloudId);

  List<String> getAllBlackListUserNames(int cloudId);

  /**
   * A blacklist entry is looked up by the pair of userName and localHost, and deleteBlackListUser
   * uses the same pair. deleteBlackListUserByUserName takes the name alone.
   */
  BlackListUser getBlackListUserbyNameAndLocalHost(int cloudId, String userName, String localHost);

  void deleteBlackListUser(int cloudId, String userName, String localHost);

  List<User> getAllUser(int cloudId);

  public List<User> getAllReadOnlyAdminsForPolicyName(int cloudId,List<String> policyNames);
  
  /**
   * getSyncpolicyByName, getSyncPolicy and getSyncPolicyByPolicyName share the parameter shape
   * (int, String) and return SyncPolicy. They must carry distinct names, because identical
   * signatures cannot coexist in one interface.
   */
  public SyncPolicy getSyncpolicyByName(int cloudId, String policyName);
  
  /**
   * Takes both the userName String and the User object for the same user, so the two arguments
   * should describe the same account.
   */
  public List<BackUpImage> getAllSyncFilesToBeDeletedByUserName(int cloudId,long filesExpiredDate, String userName,User user);

  public BackupFile getSyncFile(int cloudId, String cloudName, String userName,String fileName, String filePath);
  
  public void deleteSyncFile(int cloudId, String cloudName, String userName,String fileName, String filePath);
  
  public void dereferanceSyncTable(int cloudId, String cloudName, String userName,String fileName,String filePath);
  
  /**
   * Takes no cloudId; the shared file image is addressed only by devicePath, fileName and
   * userName.
   */
  public void deleteSharedFileImage(final String devicePath,
      final String fileName, final String userName);
  
  public void updateUserSyncOverview(String userName, double fileSize);
  
  public void updateSyncOverview(double fileSize);

  /**
   * A regular batch and a CP batch are fetched by separate methods with the same (int, String)
   * shape, so the caller must know which kind the id belongs to.
   */
  public BackupBatch getBackupBatchById(int cloudId, String batchId);
 
  public CPBackupBatch getCPBackupBatchById(int cloudId, String batchId);

  public BackupPolicy getBackupPolicy(int cloudId, String policyName);

  public SyncPolicy getSyncPolicy(int cloudId, String policyName);

  public double userSyncStorageLimit(int cloudId, String userName);

  /**
   * storageUtilized is a primitive long and cannot be null, whereas latestVersionSize and
   * pgCompressedSize are boxed Longs and may be passed as null.
   */
  public void updateStorageUtilized(int cloudId, String deviceUUID, long storageUtilized,Long latestVersionSize, Long pgCompressedSize);
  
  /**
   * Takes a whole Cloud object and also a separate cloudName String, so callers should keep the
   * two consistent. The two long storage figures are passed in, not computed from the other
   * arguments.
   */
  public void saveChunksAndUpdateStorageForBackup(Cloud cloud,BackupFile backupFile,final String cloudName,final String userName,
      final String gatewayName, boolean isFullBackup, Device device,long storageInCloud,long storageInPG, FileInfo fileInfo,User user,MiniCloud miniCloud);

  public List<User> getAllUsersForPolicy(int cloudId, String policyName);

  public List<Device> getAllDevicesforUser(int cloudId, String userName);
  
  public List<DriveFileInfo> getDriveFileInfoList();
  
  public String getAccessTokenForODBBackup(int cloudId);

/**
 * Takes no cloudId; the batch is identified by its ObjectId together with a policyName.
 */
public void deleteBatchFromOdServer(ObjectId id, String policyName);

/**
 * Overloaded by getODBBatchList(String, int); a boolean second argument selects this version and
 * an int selects the other.
 */
public List<ODBBackupBatch> getODBBatchList(String policyName, boolean retryDeferredBatch);

public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId,String deviceUUID);

public void saveBackupBatch(int cloudId, BackupBatch backupBatch);

public void updateDeviceBackupOverView(int cloudId,DeviceBackupOverView deviceBackupOverView);

public void saveDeviceBackupOverView(int cloudId,Device deviceInfo);

/**
 * Returns a boxed Long; assigning the result straight to a long throws NullPointerException if an
 * implementation returns null.
 */
public Long getFirstBackupEndDate(int cloudId, String userName,String deviceUUID);

public List<OfficeBackupPolicy> getPolicyForBluKrypt(int cloudId);

public void updateDailySyncOverView(int cloudId, long filesExpiredDate,double size);

/**
 * Four updateBackupBatch overloads exist. The String-id forms take an int file count and a Long
 * size, and this one adds a long infected count. The ObjectId-id forms take a status String,
 * optionally followed by an int error code. The argument types alone decide which runs.
 */
public void updateBackupBatch(int cloudId, String backupBatchId, int totalNoOfFiles,Long totalSize, long numberOfFilesInfected);

public void updateBackupBatch(int cloudId, ObjectId id, String status);

public void updatePrevDeviceDeltaToken(int cloudId, String deviceUUID);

public void updateBatchStatusInOdServer(ObjectId id, String policyName);

public void deleteEventHubForDeviceUUID(int cloudId, String deviceUuId,
    String actionBasedOnBackupBatchStatus);

/**
 * The error code here is an int, while updateAttemptForRestart takes its errorCode as a String.
 */
void updateBackupBatch(int cloudId, ObjectId batchId, String status,int errorCode);

public void updateUplodedFilesInBackupOverView(int cloudId, String deviceUUID,
    int totalNoOfFiles, long totalSize, long totalSizeToUpload);
public List<String> getUnMappedSyncUsersForOneDrive(int cloudId);

public List<FailedFileInfo> getSyncFailedFiles(int cloudId, String userName);

public boolean restoreSyncQueue(FileInfo fileInfo, Cloud cloud);

public void deleteSyncFailedFile(int cloudId, String fileInfoId);

public void saveSyncFailedFile(int cloudId, FileInfo fileInfo);

/**
 * Neither this check nor isFileUploadedToday takes a cloudId; the lookup is driven only by the
 * user name.
 */
public boolean checkBackupFileExistForUserByName(String userName);

public boolean isFileUploadedToday(String userName);

public List<String> getAllUniqueBlackListUsersFromLocal(int cloudId,String cloudName);

void restoreMultiFileForBlackListUser(String userName, Cloud cloud);

void saveAudit(int cloudId, AuditHistory auditHistory);

void deleteBlackListUserByUserName(int cloudId, String userName);

boolean isUserO365StorageLimitReached(int cloudId, double fileSizeToupload,String userName, String deviceUUID);

/**
 * Returns the status as a String rather than a batch object, for callers that need only that
 * field.
 */
String getBackupBatchStatusById(int cloudId, String id);

/**
 * The Set return type rules out duplicate names, but its iteration order depends on the Set
 * implementation an implementing class returns.
 */
Set<String> getBlukryptCollectionsName();

void dropBluCollBasedonBatchstatus(String collectionName);

public EWSAppSetting getEwsAppSettingDetail(int cloudId);

public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID);

/**
 * Takes an EventHub alongside the batch, so the caller must supply one when saving a mail batch.
 */
public void saveMailBackupBatch(int cloudId, MailBackupBatch backupBatch,EventHub evHub);

public List<MailBackupBatch> getMailBatchList(int cloudId,
		String policyName);

public List<MailRestoreFileInfo> getMailRestoreFileInfoFromListForBatchId(
		int cloudId, String batchId);

public void deleteMailRestoreBatch(int cloudId, ObjectId id,
		String policyName);

public void removeMailRestoreItem(int cloudId, ObjectId mailBackupBatchId,
		String backupId);

public void deleteEventHubRestoreForDeviceUUID(int cloudId,
		String deviceUUID, String actionBasedOnBackupBatchStatus);

/**
 * Overloaded by getBackupFileForId(int, String, Device, String); the four-argument form adds the
 * device before the id.
 */
public BackupFile getBackupFileForId(int cloudId, String userName,
		String id);

public void saveRestoreFileInfo(int cloudId, MailRestoreFileInfo mailRestoreFileInfo);

public void saveRestoreHistory(int cloudId,RestoreHistory restoreHistory);

public RestoreHistory getRestoreHistoryById(int cloudId,ObjectId restoreHistoryId);

/**
 * Takes a RestoreEventsElement and returns one, so callers can keep the returned object as the
 * result of the update.
 */
public RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement, String actionOnUserName, String backupDeviceType);

/**
 * The isPstDownload flag is part of the lookup key alongside deviceUUID and destinationFolder.
 */
public RestoreEventsElement getRestoreEventByUUIDAndFolder(final int cloudId,

final String deviceUUID, final String destinationFolder, final boolean isPstDownload);

public void saveRestoreEvents(int cloudId,RestoreEventsElement restoreEventsElement, String userName ,String deviceType);

public List<RestoreEvents> getRestoreEventsList(int cloudId, String policyName);

public List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId( int cloudId, String batchId);

public void saveOfficeRestoreFileInfo(int cloudId,OfficeRestoreFileInfo officeRestoreFileInfo);

public void removeOfficeRestoreDriveItem(int cloudId, ObjectId restoreDriveItemId);

public void deleteRestoreEventForDeviceUUID(int cloudId, String deviceUUID,String policyName);

public List<BackUpImage> getAllVersionsFromBackupImage(int cloudId, String devicePath, String fileName, Device device);

/**
 * Three methods fetch RestoreProgressEvents by deviceUUID: this one with an actionBy name,
 * getRestoreEventProgressByUUID with a loginUserName, and getProgressEvent with no user at all.
 */
RestoreProgressEvents getRestoreProgresByDeviceUUID(int cloudId, String deviceUUID, String actionBy);

public void saveRestoreProgressForDevice(int cloudId,RestoreProgressEvents restoreProgressEvents);

public void removeRestoreProgress(int cloudId, String deviceUUID);

public RestoreProgressEvents getRestoreEventProgressByUUID( int cloudId, String deviceUUID, String loginUserName);

/**
 * restoredFiles and restoredSize are ints and top out at 2,147,483,647, while
 * currentFolderRestoredFiles is a long.
 */
public void  updateRestoreProgress(int cloudId,int restoredFiles,int restoredSize,long currentFolderRestoredFiles,String currentRestorePath,String deviceUUID,String subject, String actionBy);

/**
 * Two declarations share this line; the second, getRestoreEventByUUID, has the same (int, String)
 * shape as getRestoreEvents and returns the same type.
 */
public void updateCurrentRestoreProgressPath(int cloudId,long currentFolderRestoredFiles, String currentRestorePath, String deviceUUID);public RestoreEvents getRestoreEventByUUID(int cloudId,String deviceUUID);

BackupBatch getLastRestoreBatch(int cloudId, String deviceUUID);

CloudPropertyElement getCloudPropertyElement(int cloudId);

public Components getComponents(String componentName,int cloudId);

void initiateCloudProperties(int cloudId);

public long getPgFileCount(int cloudId, String cloudName, String gatewayName);

/**
 * The target status is an int here, while batch status elsewhere, as in updateBackupBatch, travels
 * as a String.
 */
void updateUserBackupTargetStatus(int cloudId, String userName,
		int status);

public void saveOrUpdateRestoreForEndPoint(int cloudId,RestoreProgressEvents progressEvents);

/**
 * Takes no cloudId, and the count comes back as a long. updateTotalNoOFFiles likewise takes a long
 * file count, unlike the int counts used in updateBackupBatch.
 */
public long getTotalFilesCountByBatchId(String batchId,String deviceUUID);

public void updateTotalNoOFFiles(int cloudId, String batchId,long totalNoOfFiles);

public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId,
		String batchId, String deviceUUID);

void updateBackupBatchTotalCount(int cloudId, String batchId);

void removeFileInfoForPrevDeltaItem(String driveFileInfoId);

/**
 * BackupAttempt records are saved here, read back singly by getLastBackupAttemptById or in pairs
 * by getLastTwoBackupAttemptById, and removed by ObjectId through removebkpAttempt.
 */
public void saveBackupAttempt(int cloudId,BackupAttempt attempt);
  
public BackupAttempt getLastBackupAttemptById(int cloudId, String backupBatchId);

public RestoreProgressEvents getProgressEvent(int cloudId, String deviceUUID);

public RestoreEvents getRestoreEvents(int cloudId, String deviceUUID);

public void updateBlackListUserWithCode(int cloudId, String userName,
		String gateWayName, String code);

public void saveImageToBackUp(int cloudId, BackUpImage backUpImage,Device device);

public void saveSyncBackUpImageToDB(int cloudId, BackUpImage backUpImage,User user,MiniCloud miniCloud);

/**
 * Takes only a cloud name, with no cloudId, and reports its outcome as a boolean.
 */
boolean resetBusyFlag(String cloudName);

public PrivacyGatewayMapping getPrivacyGatewayMapping(int cloudId,String gatewayName);

/**
 * uploadedFiles is passed as a String, not as a number as in the batch update methods.
 */
public void updateBackupAttempt(int cloudId, String uploadedFiles,String batchId);

public void updateAttemptForRestart(int cloudId, ObjectId id,
		String errorCode);

public void saveEwsAppSetting(int cloudId, EWSAppSetting appSetting);

public void updateGDParentFolderId(int cloudId, String userName,String zallaviaFolderId);

public void updateUserLimitMailSent(int cloudId, String deviceUUID, boolean mailSent);

/**
 * Takes a ChunkDetail and also returns one. Its caseInsensitiveCheck flag reads in the opposite
 * sense to checkWithUserCaseSensitive in getChunkDetailForMd5ForRestore, so confirm which value
 * each one expects before passing true.
 */
public ChunkDetail getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(String userName, String dedupVal,  String md5, long serverModifiedTime, ChunkDetail chunkDetail, boolean caseInsensitiveCheck);

public void updateDeferedBatchStatusInOdServer(ObjectId id, String policyName);

public long getTotaFailedlFilesFromPrevBackup(String deviceUUID);

public void removeFailedFile(String itemId);

/**
 * The int second argument selects this overload over the boolean one.
 */
public List<ODBBackupBatch> getODBBatchList(String policyName,
		int limit);

public void saveDriveFileInfo(DriveFileInfo driveFileInfo);

public MSGTokens getMsgtoken(int cloudId);

public void saveO365BlackListUser(int cloudId, O365BlackListUser o365BlackListUser);

public List<DriveFileInfo> getPrevBatchFailedFiles(String deviceUUID);

public void saveBlukryptStorage(int cloudId, BluKryptStorageMapping bluKryptStorageMapping);

public OfficeBackupPolicy getODBBackupPolicy(int cloudId,
		String odbPolicyName);

public MSAppSetting getMSAppSettingsDetails(int cloudId);

public void updateAzureProperties(int cloudId, String userName,String odbDriveid);

public ChunkDetail getChunkDetailForMd5ForRestore(int cloudId,String md5, String dedupType, String userName, boolean isUpload,boolean checkWithUserCaseSensitive);

public List<BackupFile> getFilesForMailBatchId(int cloudId,String restoreBatchId);

void updateChunkDetail(int cloudId,ChunkDetail chunkDetail);

/**
 * Returns a class from the other domain package that shares the simple name BackupFile, so the
 * full name is needed; the imported com.pg.domain.BackupFile used elsewhere is a different type.
 */
public com.zallavia.pcbd.domain.BackupFile getSyncFileByUserNameFileNameandFilePath(int cloudId,
		String cloudName, String userName, String fileName,
		String filePath);

public SyncPolicy getSyncPolicyByPolicyName(int cloudId,
		String policyName);

public BackupFile getSyncFileForMd5(final int cloudId,
		final String cloudName, final String fileName,
		final String md5);

public PstBatch getPstBatch(String batchId);

public List<PstBatchDetail> getPstBatchDetails(String pstBatchId);

void saveFailedFilesReason(int cloudId, FailedFileReason failedFileReason);

public void updateRapidRestoreProgress(int cloudId, String deviceUUID,
		String actionBy, String currentRestoreFile, long rapidRestoredFiles, String rapidRestoreStatus);

/**
 * Returns an array of longs rather than a single figure; the path, restoreTillTimestamp (a String)
 * and the two flags all shape the result.
 */
public long[] getLatestRestorableSizeRecursive(int cloudId,String cloudName,Device device,String path,String restoreTillTimestamp,boolean restoreDeletedFiles,boolean isExchange);

public BackupFile getBackupFileForId(int cloudId, String userName,
		Device deviceInfo, String id);

/**
 * skipValue is a mutable AtomicInteger, so an implementation can change it and the caller sees the
 * new value after the call returns, which a plain int parameter cannot do.
 */
public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(int cloudId, String cloudName,
		String folderPath, Device device, String serverModifiedTime, boolean restoreDeletedFiles, boolean isExchange,
		AtomicInteger skipValue);

public C2CAppSettings geC2CAppSettingsDetails(int cloudId);

void removeBackupFileFromBatch(int cloudId,String id,String batchId);

public void saveFileForPstDownload(BackupFile backupFileData, String batchId);

void updateLicenseExpiredBatchStatusInOdServer(ObjectId objectId,String status);

/**
 * Only the uploaded-file count is an int; the size is a boxed Long and may be null.
 */
void updateBackupBatchFailedFile(final int cloudId, final String backupBatchId,
		final int uploadedFiles,final Long size);

public void  updatePrevBatch(String deviceUUID,String batchId);

/**
 * Returns a single ChunkDetail per call rather than a list, so draining several entries takes
 * repeated calls, each paired with deleteChunkEntries.
 */
ChunkDetail getDeletedChunkDetail(int cloudId);

void deleteChunkEntries(int cloudId, ChunkDetail chunkDetail);

public List<PrivacyGateway> getAllPrivacyGateways(int cloudId);

long countOfPresentUsers(int cloudId, String cloudName);

public OTPValidation getOTPForUniqueId(int cloudId, String uniqueId);

public User getUserSite(int cloudId, String destinationDeviceUUID);

public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId,
		String policyName,String policyType);

public void updateSiteId(int cloudId, String userName,String driveId);

public OfficeBackupPolicy getO365BackupPolicy(int cloudId,
		String userName,String policyType);

public List<User> getAllBlockedUsers(int cloudId);

public List<Device> getAllBlockedDevices(int cloudId, String userName);

/**
 * Takes a Cloud object, not a cloudId, and reports its outcome as a boolean.
 */
public boolean deleteAllBlukryptDbForDeviceUUID(Cloud cloud, String deviceUUID,String userName,String destColection);

public void changeTargetAssignByUserName(int cloudId, String userName);

void updateBackupBatch(int cloudId, String backupBatchId, int totalNoOfFiles, Long totalSize);

void updateCPBackupBatch(int cloudId, String backupBatchId, int totalNoOfFiles, Long totalSize);

public BlockedDeviceUser getBlockedDeviceUser(int cloudId, String deviceUUID,
    String userName);

/**
 * This method and updateBlockedDeviceDBProgress have the same shape; the flags dataDeleted and
 * dbDeleted travel through different methods, so each kind of progress is updated on its own.
 */
public void updateBlockedDeviceDataProgress(final int cloudId,
    final String deviceUUID, String userName, final boolean dataDeleted);

public void updateBlockedDeviceDBProgress(final int cloudId,
    final String deviceUUID, String userName, final boolean dbDeleted);

public void getPrevBatchFailedFilesAndUpdate(String deviceUUID, String batchId);

public List<User> getExistingSites(int cloudId);

public void createSite(int cloudId, User site);

public User getUserDetailsForEmail(int cloudId,String email);

public BackUpImage getBackupImageForItemId(int cloudId, String odItemId,
    String destCollection, String deviceUUID);

public OfficeBackupPolicy getOfficeBackupPolicyForUser(int cloudId,
    String userName, String deviceType);

public SiteElement getExistingSiteElement(int cloudId);

/**
 * The event time is passed as a long timeStamp and its kind as an int actionType; neither is
 * derived by the method's signature.
 */
public void saveStatisticToDatabase(int cloudId, String cloudName,String action, String actionByUser,String actionOnUser,String actionUsingObject,long timeStamp,int actionType);

public void updateBackupBatchForRestore(int cloudId, String backupBatchId,int totalNoOfFiles, Long totalSize);

/**
 * getEWSToken returns the token as a String, while this update takes only the cloudId, so any new
 * token value comes from the implementation.
 */
public void updateEWSToken(int cloudId);

public String getEWSToken(int cloudId);
			
public DriveFileInfo getFileInfoForBatch(String batchId, String deviceUUID);

public void updateFullBkpForBatch(int cloudId, ObjectId id);

void updateEwsId(final int cloudId, final String backupId,
		String ewsId, final String odItemId, final   String destCollection);

void deleteRestoreEventForPst(int cloudId, ObjectId restoreEventId);

public void updateAbortBackBatch(int cloudId, ObjectId backupBatchId);

public long countFilesForMailBatchId(int cloudId,String restoreBatchId);

/**
 * folderSize and totalNoOfFiles are both long here, unlike the int file counts in
 * updateBackupBatch.
 */
public void updateBackupBatchStatusAndSize(int cloudId, ObjectId id,String status, long folderSize, long totalNoOfFiles);

void deletePSTBatch(int cloudId, String restoreBatchId);

/**
 * The interruptedRestoresFirst flag controls the order of the returned list.
 */
public List<RestoreEvents> getRestoreEventsForBlukrypt(int cloudId,String componentName, boolean interruptedRestoresFirst);

/**
 * One of the few methods that takes cloudId second rather than first, along with getComponents.
 */
public String getIPAddressFromDomain(String domainName, int cloudId);

public Device getSPDeviceForUserName(int cloudId, String userNameObj);

public RestoreEvents getRestoreEventByID(int cloudId,ObjectId id);

public void saveCapacityMgmtImage(int cloudId,CMBackUpImage cmBackUpImage,String destType, String productType);

public void deleteCPMgtImage(int cloudId,BackUpImage backUpImage,String destType, String productType);

public void updateCapacityMgmt(int cloudId,String deviceUUID, long actualFileSize, long compressedStorage);

/**
 * Two declarations share this line: a lookup by productType and saveCPBackupBatch, which returns a
 * String. createCPBackupBatch returns nothing.
 */
public CPBackupBatch getCPBackupBatch(int cloudId,String productType);public String saveCPBackupBatch(int cloudId,CPBackupBatch cpBackupBatch);

public CPBackupBatch getLatestCPBackupBatch(int cloudId, String productType);

public void createCPBackupBatch(int cloudId,String productType, boolean manual);

public void updateLInkGen(String backupId, String destCollection,boolean linkGenerated);

public void updateOdItemId(int cloudID,ObjectId backupId, String odItemId, String destCollection);

public BackUpImage getBackupImageForItemIdConversion(int cloudId, String odItemId, String destCollection, String deviceUUID);

/**
 * getUserDetails, getDeviceDetails and getCloudDetails take no cloudId at all.
 */
public User getUserDetails(String userName);

public Device getDeviceDetails(String deviceUUID);

public Cloud getCloudDetails();

void removeFileFromPstDownload(String batchId, String ewsId);

public List<BackupAttempt> getLastTwoBackupAttemptById(int cloudId,String batchId);

void removebkpAttempt(int cloudId, ObjectId id);

public void updateblobFuseDeatils(int cloudId,Cloud cloud);

BlobFuse getBlobFuseDeatils(int cloudId, String componentName);

public ODBBackupBatch getODBBackupBatch(int cloudId, ObjectId id,String policyName);

/**
 * getBackupImageForItemId, getBackupImageForItemIdConversion, getBackupImageForItemIdForCP and
 * getBackupImageForItemIdWOStatus share the parameter shape (int, String, String, String). Only
 * the method name selects the variant, so swapped String arguments compile silently.
 */
public BackUpImage getBackupImageForItemIdForCP(int cloudId,String odItemId, String destCollection, String deviceUUID);

public BackUpImage getBackupImageForItemIdWOStatus(int cloudId,String itemId, String destCollection, String deviceUUID);

public void removeBackupBatch(int cloudId, ObjectId objectId);

public BackupBatch getBackupBatchForStatusandDeviceUUID(int cloudId,String status, String deviceUUID);

public void updaterestoreSessionIdForBatch(int cloudId,BackupBatch backupBatch,String restoreSessionId);

public Device getDeviceForUserNameAndType(int cloudId, String userName,String deviceType);

public void updateSiteUrl(int cloudId, BackupBatch batchJob,String webUrl);

public List<String> findDeviceUUIdsForCP(int cloudId, String cloudProvider);

public ApiGateWayProperties getApiGateWayProperties(int cloudId);

/**
 * generateToken returns the token as a String, and validateToken reports its result as an int
 * rather than a boolean.
 */
public String generateToken(int cloudId,String cloudName);

public BackupFile getSyncFile(String userName, String cloudName,String id, String sourceName);

/**
 * Same four-String shape and order as getSyncFile(String, String, String, String): userName,
 * cloudName, id, sourceName.
 */
public BackupFile getBackupFile(String userName, String cloudName,String id, String sourceName);

/**
 * The only delete here that also takes an accessToken, and the only deleteBackupFile overload with
 * no cloudId.
 */
public void deleteBackupFile(String userNameParam, String cloudNameParam, String id,String accessToken);

public FileInfo getFilesInfo(String cloudName, String userName, String sourceName,String dedupifiedBackupId);

public List<ChunkFile> getBackupFileIfExists(String userName, String cloudName,String dedupifiedBackupId, String sourceName);

public FileInfo getBackupFileInfo(String cloudName, String userName,final String sourceName, final String dedupifiedBackupId);

public int validateToken(int cloudId,String cloudName,String token,String userName);

/**
 * Takes no cloudId; the image is keyed by sharedGroupId, group, key, fileName and dedupId.
 */
public SharedFileImage getSharedFileImage(String sharedGroupId, String group,final String key, String fileName,String dedupId);

}
