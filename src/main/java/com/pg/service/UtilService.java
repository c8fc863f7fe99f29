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

public interface UtilService {
  public String getEncryptionKey(int cloudId, String keyAlias);

  public List<NetworkThrottlingElement> getAllNetworkThrottlingForPGByType(int cloudId,
      String name, String place, String type);

  boolean isMSPPolicyStorageLimitReached(long cloudId, double fileSize, long policyId);

  boolean isUserStorageLimitReached(int cloudId, double fileSize, User user, String deviceUUID);
  
  boolean isSyncUserStorageLimitReached(int cloudId, double fileSize, String userName,String deviceUUID);

  public List<CloudUsersElement> getAllUsers(int cloudId);

  public void updateBackupImageTable(String userName, String deviceUUID,Device device);

  public void saveBackupFileInfoInMainDB(int cloudId,BackupFile entityObject, String userName, String deviceUUID, String deviceName, boolean isDoubleSyncEnabled,Device device);

  public List<ChunkFile> getBackupFileIfExists(String userName,String deviceUUID, String filePath, String md5,Device device);

  void deleteBackupFiles(int cloudId, String userName, String deviceUUID,String deviceName,String backupId,Device device);

  public Map<String, List<String>> getAllDeviceUUIDS(int cloudId);

  public List<DeletedUsersElement> getAllDeletedUsers(int cloudId);

  public List<ChunkFile> getSyncFileIfExists(String md5);

  public FileInfo getFileInfo(String userName, String deviceUUID,String deviceName,String backupId);

  boolean isDeviceFullBackup(int cloudId, String deviceUUID);

  public PciAuthorizationTokenElement getPciAuthorizationTokensForServiceAccount(int cloudId,String serviceAccount);

  public void addFileToTable(SearchIndex entityObject, String tableName);

  long getCountOfTable(final int cloudId, final String userName,
      final String tableName);  

  public List<BackupFile> getBackupFiles(int cloudId, String syncId,String backupId, int backUpVerion);

  public List<String> getDeletedBackupIds(int cloudId, String userName,String objectId, List<String> itemIds);

  public List<CloudUsersElement> getAllClouds(int cloudId);

  // To get all deleted Backup image from trash(deleteBackupImage) table
  public List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int cloudId);

  public List<String> getAllDeviceByUserName(int cloudId, String userName);
  
  public void updatePciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElement, String serviceAccount);

  public List<CloudCustomisableDetails> getCloudLicenseDetails(String envName);
  
  public PciAuthorizationTokenElement getPCITokenElement(int cloudId, ObjectId pciId);
  
  public User getUserInfoByName(int cloudId, String name);

  public String getUserNameFromDevice(int cloudId, String token);
  
  List<PciAuthorizationTokenElement> getAllPCITokenElements(int cloudId);

  boolean isBackupRestoreCompletedOrFailed(int cloudId, String objectId);

  public Cloud getCloud(int cloudId);

  public BackupFile getBackupLatestFile(int cloudId, String userName,String alternateSyncId);

  public int getchunkFileCountForGivenPath(int cloudId, String userName,String backupId, String filePath);

  public void saveSyncFileInfo(int cloudId, String userId, String fileName,BackupFile backupFile2);
  
  public BackupFile getSyncFile(int cloudId, String userId, String fileName, String md5Value);

  public void updateBackupLog(int cloudId, String fileName, BackupLog backupLog);

  public String getBackupIDForMd5(final int cloudId, final String userId,final String md5);

  void deleteUnReferencedChunks(int cloudId);

  public void saveSyncOverview(int cloudId, long syncFileCount, long deletedFileCount,long storageSize, long failedFileCount);

  public Device getDeviceForUUID(int cloudId, String deviceUUID);

  public List<FileRevision> getAllFilesTobeDeleted(int cloudId, long noOfDays);

  void deleteRevision(int cloudId, FileRevision fileRevision);

  void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView dailyUserBackupOverView);

  public Map<String, List<Device>> getAllDeviceForUser(int cloudId);

  public void updateUserStoragePath(int cloudId, String userName,String deviceUUID, boolean isSuccess);

  public boolean saveFileInfo(FileInfo fileInfo, boolean isSuccess,String deviceUUID);

  void deleteRevision(int cloudId, String fileName, String hashvalue);

  void deleteBackupFile(int cloudId, String backupId, Device device);

  void deleteSyncBackUpImage(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud);

  public void updateBackBatchAndOverview(int cloudId, String batchId, int value, long noOfUploadedFiles,String userName, long noOfBackedupFiles, long noOfDeletedFiles);

  public boolean restoreQueue(FileInfo fileInfo, Cloud cloud);

  public void updateGatewayInBackupImage(String userName, String gateway);

  public FileInfo getPgFileFromMongo(int cloudId, String userName, String backupId,boolean ignoreReferenceCount);

  void removeBackupFromTempDb(Cloud cloud, ObjectId staticBackupFileId,boolean isCosmos);

  void updateInterruptedBackBatch(int cloudId, String userName);

  public double userStorageLimit(int cloudId, String userName,Device device);

  public BackUpImage getBackupImageFile(int cloudId, String filePath,Device device);
  
  public BackUpImage getSyncBackUpImageFile(int cloudId, String userName, User user, MiniCloud miniCloud);

  public List<FailedFileInfo> getFailedFiles(int cloudId, String userName);

  public void deleteFailedFile(int cloudId, String backupId);

  public void saveFailedFile(int cloudId, FileInfo failedFileInfo);

  public List<String> getUnMappedUsersForOneDrive(int cloudId);
  
  public boolean saveFileInfoInMongo(FileInfo fileInfo);
  
  public FileInfo getFileInfoFromMongo(int cloudId, String userId, String fileName);

  public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID);
  
  public List<DeviceBackupOverView> getDeviceBkpOverviewForPolicyName(int cloudId, List<String> userNameList);

  public void updateServiceAcctPciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElement);

  public void updateBkpOverviewForDeletedFiles(int cloudId, String userName, Long size);
  
  public void updateDeviceBackupOverView(int cloudId,String deviceUUID,int fileCount,DeviceBackupOverView deviceBackupOverView);

  void deleteAllDeletedBackupFiles(int cloudId);

  void saveBlackListUser(int cloudId, BlackListUser blackListUser);

  List<BlackListUser> getAllBlackListUsers(int cloudId);

  List<String> getAllBlackListUserNames(int cloudId);

  BlackListUser getBlackListUserbyNameAndLocalHost(int cloudId, String userName, String localhost);

  void deleteBlackListUser(int cloudId, String userName, String localhost);

  List<User> getAllUser(int cloudId);

  public List<User> getAllReadOnlyAdminsForPolicyName(int cloudId,List<String> policyNameList);
  
  public SyncPolicy getSyncpolicyByName(int cloudId, String policyName);
  
  public List<BackUpImage> getAllSyncFilesToBeDeletedByUserName(int cloudId,long time, String userName,User user);

  public BackupFile getSyncFile(int cloudId, String userName, String deviceName,String syncFile, String alternateSyncId);
  
  public void deleteSyncFile(int cloudId, String userName, String deviceName,String syncFile, String alternateSyncId);
  
  public void dereferanceSyncTable(int cloudId, String userName, String deviceName,String syncFile,String alternateSyncId);
  
  public void deleteSharedFileImage(final String userName,
      final String deviceName, final String syncFile);
  
  public void updateUserSyncOverview(String userName, double deletedSize);
  
  public void updateSyncOverview(double deletedSize);

  public BackupBatch getBackupBatchById(int cloudId, String backupBatchId);
 
  public CPBackupBatch getCPBackupBatchById(int cloudId, String backupBatchId);

  public BackupPolicy getBackupPolicy(int cloudId, String policyName);

  public SyncPolicy getSyncPolicy(int cloudId, String policyId);

  public double userSyncStorageLimit(int cloudId, String userName);

  public void updateStorageUtilized(int cloudId, String userName, long cumulativeSize,Long noOfDeletedFiles, Long noOfUplodededFiles);
  
  public void saveChunksAndUpdateStorageForBackup(Cloud cloud,BackupFile backupFile,final String userName,final String deviceName,
      final String syncFile, boolean isSuccess, Device device,long currentAllocation,long noOfUplodedFiles, FileInfo fileInfo,User user,MiniCloud miniCloud);

  public List<User> getAllUsersForPolicy(int cloudId2, String policyNAme);

  public List<Device> getAllDevicesforUser(int cloudId2, String userName2);
  
  public List<DriveFileInfo> getDriveFileInfoList();
  
  public String getAccessTokenForODBBackup(int cloudId);

public void deleteBatchFromOdServer(ObjectId objectId, String token);

public List<ODBBackupBatch> getODBBatchList(String userName, boolean isSyncBatch);

public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId,String userName);

public void saveBackupBatch(int cloudId, BackupBatch backupBatch);

public void updateDeviceBackupOverView(int noOfCloudIds,DeviceBackupOverView deviceBackupOverView);

public void saveDeviceBackupOverView(int noOfCloudIds,Device device);

public Long getFirstBackupEndDate(int noOfCloudIds, String userName,String deviceUUID);

public List<OfficeBackupPolicy> getPolicyForBluKrypt(int cloudId);

public void updateDailySyncOverView(int cloudId, long timeStamp,double fileSize);

public void updateBackupBatch(int cloudId, String batchId, int status,Long count, long bkpSize);

public void updateBackupBatch(int cloudId, ObjectId objectId, String string);

public void updatePrevDeviceDeltaToken(int noOfCloudIds, String userName);

public void updateBatchStatusInOdServer(ObjectId objectId, String status);

public void deleteEventHubForDeviceUUID(int noOfCloudIds, String userName,
    String policyName);

void updateBackupBatch(int cloudId, ObjectId batchId, String status,int totalSize);

public void updateUplodedFilesInBackupOverView(int cloudId, String userName,
    int totalFileBackedCount, long totalDirSize, long totalFileSize);
public List<String> getUnMappedSyncUsersForOneDrive(int noOfCloudIds);

public List<FailedFileInfo> getSyncFailedFiles(int noOfCloudIds, String userName);

public boolean restoreSyncQueue(FileInfo fileInfo, Cloud cloud);

public void deleteSyncFailedFile(int noOfCloudIds, String userName);

public void saveSyncFailedFile(int noOfCloudIds, FileInfo fileInfo);

public boolean checkBackupFileExistForUserByName(String userName);

public boolean isFileUploadedToday(String userName);

public List<String> getAllUniqueBlackListUsersFromLocal(int noOfCloudIds,String localHost);

void restoreMultiFileForBlackListUser(String userName, Cloud cloud);

void saveAudit(int noOfCloudIds, AuditHistory auditHistory);

void deleteBlackListUserByUserName(int noOfCloudIds, String userName);

boolean isUserO365StorageLimitReached(int noOfCloudIds, double fileSize,String userName, String deviceUUID);

String getBackupBatchStatusById(int noOfCloudIds, String backupBatchId);

Set<String> getBlukryptCollectionsName();

void dropBluCollBasedonBatchstatus(String s);

public EWSAppSetting getEwsAppSettingDetail(int noOfCloudIds);

public MailBackupBatch getMailBackupBatch(int noOfCloudIds, String mailBatchId);

public void saveMailBackupBatch(int noOfCloudIds, MailBackupBatch mailBackupBatch,EventHub eventHub);

public List<MailBackupBatch> getMailBatchList(int noOfCloudIds,
		String emailAccount);

public List<MailRestoreFileInfo> getMailRestoreFileInfoFromListForBatchId(
		int noOfCloudIds, String batchId);

public void deleteMailRestoreBatch(int noOfCloudIds, ObjectId objectId,
		String status);

public void removeMailRestoreItem(int noOfCloudIds, ObjectId objectId,
		String status);

public void deleteEventHubRestoreForDeviceUUID(int noOfCloudIds,
		String deviceUUID, String string);

public BackupFile getBackupFileForId(int cloudId, String propValue,
		String deviceUUID);

public void saveRestoreFileInfo(int noOfCloudIds, MailRestoreFileInfo mailRestoreFileInfo);

public void saveRestoreHistory(int noOfCloudIds,RestoreHistory restoreHistory);

public RestoreHistory getRestoreHistoryById(int noOfCloudIds,ObjectId objectId);

public RestoreEventsElement updateRestoreEvents(int noOfCloudIds, RestoreEventsElement blockEvents, String status, String userName);

public RestoreEventsElement getRestoreEventByUUIDAndFolder(final int noOfCloudIds,

final String deviceUUID, final String folderName, final boolean isOnlyForPst);

public void saveRestoreEvents(int noOfCloudIds,RestoreEventsElement restoreEventElement, String status ,String batchId);

public List<RestoreEvents> getRestoreEventsList(int noOfCloudIds, String userName);

public List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId( int noOfCloudIds, String batchId);

public void saveOfficeRestoreFileInfo(int noOfCloudIds,OfficeRestoreFileInfo officeRestoreFileInfo);

public void removeOfficeRestoreDriveItem(int noOfCloudIds, ObjectId objectId);

public void deleteRestoreEventForDeviceUUID(int noOfCloudIds, String deviceUUID,String status);

public List<BackUpImage> getAllVersionsFromBackupImage(int cloudId, String userName, String filePath, Device device);

RestoreProgressEvents getRestoreProgresByDeviceUUID(int cloudId, String deviceUUID, String status);

public void saveRestoreProgressForDevice(int cloudId,RestoreProgressEvents restoreProgressEvents);

public void removeRestoreProgress(int cloudId, String id);

public RestoreProgressEvents getRestoreEventProgressByUUID( int cloudId, String id, String deviceUUID);

public void  updateRestoreProgress(int cloudId,int noOfFilesDone,int totalNoofFiles,long size,String id,String deviceUUID,String fileName, String filePath);

public void updateCurrentRestoreProgressPath(int noOfCloudIds,long recordWritten, String userName, String filePath);public RestoreEvents getRestoreEventByUUID(int noOfCloudIds,String deviceUUID);

BackupBatch getLastRestoreBatch(int noOfCloudIds, String userName);

CloudPropertyElement getCloudPropertyElement(int noOfCloudIds);

public Components getComponents(String componentId,int noOfCloudIds);

void initiateCloudProperties(int noOfCloudIds);

public long getPgFileCount(int noOfCloudIds, String string, String userId);

void updateUserBackupTargetStatus(int cloudId, String deviceUUID,
		int backupTargetStatus);

public void saveOrUpdateRestoreForEndPoint(int noOfCloudIds,RestoreProgressEvents restoreProgressEvents);

public long getTotalFilesCountByBatchId(String batchId,String userName);

public void updateTotalNoOFFiles(int noOfCloudIds, String userId,long totalNoofFiles);

public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId,
		String status, String batchId);

void updateBackupBatchTotalCount(int cloudId, String batchId);

void removeFileInfoForPrevDeltaItem(String name);

public void saveBackupAttempt(int cloudId,BackupAttempt backupAttempt);
  
public BackupAttempt getLastBackupAttemptById(int cloudId, String batchId);

public RestoreProgressEvents getProgressEvent(int cloudId, String deviceUUID);

public RestoreEvents getRestoreEvents(int cloudId, String deviceUUID);

public void updateBlackListUserWithCode(int cloudId, String userName,
		String host, String code);

public void saveImageToBackUp(int cloudId, BackUpImage backUpImage,Device device);

public void saveSyncBackUpImageToDB(int cloudId, BackUpImage backUpImage,User user,MiniCloud miniCloud);

boolean resetBusyFlag(String propValue);

public PrivacyGatewayMapping getPrivacyGatewayMapping(int cloudId,String userName);

public void updateBackupAttempt(int cloudId, String propValue,String propValue1);

public void updateAttemptForRestart(int cloudId, ObjectId batchId,
		String appVersion);

public void saveEwsAppSetting(int cloudId, EWSAppSetting ewsAppSetting);

public void updateGDParentFolderId(int cloudId, String uuid,String parentId);

public void updateUserLimitMailSent(int cloudId, String userName, boolean userLimitMailSent);

public ChunkDetail getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(String userName, String deviceUUID,  String filePath, long bkpImageUploadTime, ChunkDetail obj, boolean isSyncFile);

public void updateDeferedBatchStatusInOdServer(ObjectId objectId, String string);

public long getTotaFailedlFilesFromPrevBackup(String batchId);

public void removeFailedFile(String backupId);

public List<ODBBackupBatch> getODBBatchList(String userName,
		int batchStatus);

public void saveDriveFileInfo(DriveFileInfo driveFileInfo);

public MSGTokens getMsgtoken(int noOfCloudIds);

public void saveO365BlackListUser(int noOfCloudIds, O365BlackListUser o365BlackListUser);

public List<DriveFileInfo> getPrevBatchFailedFiles(String policyName);

public void saveBlukryptStorage(int noOfCloudIds, BluKryptStorageMapping BluKryptStorageMapping);

public OfficeBackupPolicy getODBBackupPolicy(int noOfCloudIds,
		String policyName);

public MSAppSetting getMSAppSettingsDetails(int noOfCloudIds);

public void updateAzureProperties(int noOfCloudIds, String settingName,String settingsValue);

public ChunkDetail getChunkDetailForMd5ForRestore(int noOfCloudIds,String userName, String deviceName, String md5, boolean status,boolean isSyncFile);

public List<BackupFile> getFilesForMailBatchId(int noOfCloudIds,String batchId);

void updateChunkDetail(int noOfCloudIds,ChunkDetail chunkDetail);

public com.zallavia.pcbd.domain.BackupFile getSyncFileByUserNameFileNameandFilePath(int noOfCloudIds,
		String alternateSyncId, String hashValue, String filePath,
		String syncId);

public SyncPolicy getSyncPolicyByPolicyName(int noOfCloudIds,
		String policyName);

public BackupFile getSyncFileForMd5(final int noOfCloudIds,
		final String userName, final String alternateSyncId,
		final String md5Value);

public PstBatch getPstBatch(String pstBatchId);

public List<PstBatchDetail> getPstBatchDetails(String pstBatchId);

void saveFailedFilesReason(int noOfCloudIds, FailedFileReason failedFileReason);

public void updateRapidRestoreProgress(int cloudId, String id,
		String deviceUUID, String fileName, long size, String path);

public long[] getLatestRestorableSizeRecursive(int cloudId,String itemId,Device device,String itemType,String itemName,boolean isFirstLevel,boolean isVerselistRequired);

public BackupFile getBackupFileForId(int cloudId, String propValue,
		Device device, String propValue1);

public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(int cloudId, String userName,
		String itemId, Device device, String itemType, boolean isFirstLevel, boolean isVerselistRequired,
		AtomicInteger count);

public C2CAppSettings geC2CAppSettingsDetails(int noOfCloudIds);

void removeBackupFileFromBatch(int noOfCloudIds,String backupId,String userName);

public void saveFileForPstDownload(BackupFile backupFile, String pstDownload);

void updateLicenseExpiredBatchStatusInOdServer(ObjectId objectId,String status);

void updateBackupBatchFailedFile(final int cloudId, final String batchId,
		final int totalFiles,final Long totalSize);

public void  updatePrevBatch(String currentBatchId,String prevBatchId);

ChunkDetail getDeletedChunkDetail(int noOfCloudIds);

void deleteChunkEntries(int noOfCloudIds, ChunkDetail chunkDetail);

public List<PrivacyGateway> getAllPrivacyGateways(int noOfCloudIds);

long countOfPresentUsers(int noOfCloudIds, String fileName);

public OTPValidation getOTPForUniqueId(int cloudId, String uniqueId);

public User getUserSite(int noOfCloudIds, String userName);

public OfficeBackupPolicy getOfficeBackupPolicy(int noOfCloudIds,
		String policyName,String userName);

public void updateSiteId(int noOfCloudIds, String userName,String siteId);

public OfficeBackupPolicy getO365BackupPolicy(int noOfCloudIds,
		String policyName,String userName);

public List<User> getAllBlockedUsers(int noOfCloudIds);

public List<Device> getAllBlockedDevices(int noOfCloudIds, String propValue);

public boolean deleteAllBlukryptDbForDeviceUUID(Cloud cloud, String userName,String policyName,String deviceUUID);

public void changeTargetAssignByUserName(int noOfCloudIds, String userName);

void updateBackupBatch(int cloudId, String batchId, int backupBatchStatus, Long objectId);

void updateCPBackupBatch(int cloudId, String batchId, int backupBatchStatus, Long objectId);

public BlockedDeviceUser getBlockedDeviceUser(int noOfCloudIds, String name,
    String value);

public void updateBlockedDeviceDataProgress(final int noOfCloudIds,
    final String userName, String deviceUUID, final boolean isDataBackedUp);

public void updateBlockedDeviceDBProgress(final int noOfCloudIds,
    final String deviceUUID, String userName, final boolean isDbBackedUp);

public void getPrevBatchFailedFilesAndUpdate(String currentBatchId, String prevBatchId);

public List<User> getExistingSites(int noOfCloudIds);

public void createSite(int noOfCloudIds, User user);

public User getUserDetailsForEmail(int noOfCloudIds,String userName);

public BackUpImage getBackupImageForItemId(int noOfCloudIds, String userName,
    String itemId, String itemName);

public OfficeBackupPolicy getOfficeBackupPolicyForUser(int noOfCloudIds,
    String policyName, String userName);

public SiteElement getExistingSiteElement(int cloudRegistraitonId);

public void saveStatisticToDatabase(int noOfCloudIds, String currentBatchId,String deviceUUID, String userName,String deviceProperty,String datapath,long time,int fileCount);

public void updateBackupBatchForRestore(int noOfCloudIds, String batchId,int value, Long recordsWritten);

public void updateEWSToken(int noOfCloudIds);

public String getEWSToken(int noOfCloudIds);
			
public DriveFileInfo getFileInfoForBatch(String status, String userName);

public void updateFullBkpForBatch(int noOfCloudIds, ObjectId objectId);

void updateEwsId(final int noOfCloudIds, final String propValue,
		String propValue1, final String ewsId, final   String deviceUuid);

void deleteRestoreEventForPst(int noOfCloudIds, ObjectId objectId);

public void updateAbortBackBatch(int noOfCloudIds, ObjectId objectId);

public long countFilesForMailBatchId(int noOfCloudIds,String batchId);

public void updateBackupBatchStatusAndSize(int noOfCloudIds, ObjectId objectId,String bkpStatus, long bkpSize, long failedCount);

void deletePSTBatch(int noOfCloudIds, String batchId);

public List<RestoreEvents> getRestoreEventsForBlukrypt(int noOfCloudIds,String propValue, boolean propValue13);

public String getIPAddressFromDomain(String host, int noOfCloudIds);

public Device getSPDeviceForUserName(int noOfCloudIds, String filePath);

public RestoreEvents getRestoreEventByID(int noOfCloudIds,ObjectId objectId);

public void saveCapacityMgmtImage(int noOfCloudIds,CMBackUpImage cmBackUpImage,String id, String userName);

public void deleteCPMgtImage(int noOfCloudIds,BackUpImage backUpImage,String id, String userName);

public void updateCapacityMgmt(int noOfCloudIds,String uuid, long failedFileCount, long totalFileCount);

public CPBackupBatch getCPBackupBatch(int noOfCloudIds,String currentBatchId);public String saveCPBackupBatch(int noOfCloudIds,CPBackupBatch CPBackupBatch);

public CPBackupBatch getLatestCPBackupBatch(int noOfCloudIds, String uuid);

public void createCPBackupBatch(int noOfCloudIds,String deviceUUID, boolean completed);

public void updateLInkGen(String deviceUUID, String string,boolean newValue);

public void updateOdItemId(int noOfCloudIds,ObjectId id, String status, String itemId);

public BackUpImage getBackupImageForItemIdConversion(int noOfCloudIds, String userName, String itemId, String itemType);

public User getUserDetails(String userName);

public Device getDeviceDetails(String deviceUUId);

public Cloud getCloudDetails();

void removeFileFromPstDownload(String deviceUUID, String userName);

public List<BackupAttempt> getLastTwoBackupAttemptById(int noOfCloudIds,String currentBatchId);

void removebkpAttempt(int noOfCloudIds, ObjectId objectId);

public void updateblobFuseDeatils(int noOfCloudIds,Cloud cloud);

BlobFuse getBlobFuseDeatils(int noOfCloudIds, String uuid);

public ODBBackupBatch getODBBackupBatch(int noOfCloudIds, ObjectId objectId,String status);

public BackUpImage getBackupImageForItemIdForCP(int noOfCloudIds,String userName, String itemId, String itemName);

public BackUpImage getBackupImageForItemIdWOStatus(int noOfCloudIds,String userName, String itemId, String itemName);

public void removeBackupBatch(int noOfCloudIds, ObjectId objectId);

public BackupBatch getBackupBatchForStatusandDeviceUUID(int noOfCloudIds,String userName, String thriftToken);

public void updaterestoreSessionIdForBatch(int noOfCloudIds,BackupBatch backupBatch,String thriftToken);

public Device getDeviceForUserNameAndType(int noOfCloudIds, String propValue,String deviceType);

public void updateSiteUrl(int noOfCloudIds, BackupBatch backupBatch,String propName12);

public List<String> findDeviceUUIdsForCP(int noOfCloudIds, String userName);

public ApiGateWayProperties getApiGateWayProperties(int noOfCloudIds);

public String generateToken(int cloudId,String buildType);

public BackupFile getSyncFile(String propValue, String uuid,String filePath, String deviceMd5);

public BackupFile getBackupFile(String propValue, String uuid,String filePath, String deviceMd5);

public void deleteBackupFile(String propValue, String uuid, String buildType,String propName3);

public FileInfo getFilesInfo(String propValue, String uuid, String filePath,String deviceMd5);

public List<ChunkFile> getBackupFileIfExists(String propValue, String uuid,String filePath, String deviceMd5);

public FileInfo getBackupFileInfo(String deviceUUID, String path,final String userName, final String deviceMd5);

public int validateToken(int noOfCloudIds,String bluCryptToken,String userName,String configFile);

public SharedFileImage getSharedFileImage(String cloudDataCenter, String filePath,final String userName, String deviceMd5,String shareId);

}
