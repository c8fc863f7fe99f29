/*
 * Exposes cloud, device, user, token, backup and sync operations as a Spring service, mostly by
 * handing arguments straight to DAOs. Where the DAO and the caller use different classes with the
 * same simple name (BackupFile, ChunkFile), it copies matching properties with BeanUtils and then
 * sets the id and chunk list by hand. Sync statistics go into a running total and into a per-day
 * record keyed by local midnight. Storage-limit checks compare megabyte figures taken from the
 * user's sync policy. Fields hold only DAO references, so no call order between methods is
 * required.
 */
package com.pg.service.impl;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.DailyUserBackupOverviewDao;
import com.zallavia.pcbd.dao.DeleteExternalStorageDao;
import com.zallavia.pcbd.dao.DeletedUserDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.dao.SearchIndexDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.DailySyncOverView;
import com.zallavia.pcbd.domain.DailyUserBackupOverView;
import com.zallavia.pcbd.domain.DeletedBackUpImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FailedFileInfo;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SyncOverView;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.pg.dao.BackupFileDao;
import com.pg.dao.BackupLogsDao;
import com.pg.dao.FileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.FileInfo;
import com.pg.element.CloudUsersElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.service.UtilService;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * getDeviceForUUID, getSyncPolicy, getSizeinMbForSync, getGBSizeinMb and converttoBckupFile are
 * not declared in this class, so they are inherited.
 */
@Service
public class UtilServiceImpl extends BaseUploadService implements UtilService {

    private static Logger logger = LogManager.getLogger(UtilServiceImpl.class);

    /**
     * Handles backup batch updates, failed-file records and the unmapped-user lookup.
     */
    @Autowired
    private UtilDao utilDao;

    private UserDao userDao;

    private DeviceDao deviceDao;

    private CloudDao cloudDao;

    private BackUpImageDao backUpImageDao;

    @Autowired
    private SyncBackUpImageDAO syncBackUpImageDAO;

    /**
     * Source of backup and sync file records, chunk counts and backup image lookups.
     */
    private ExternalStorageBackupFileDao externalStorageBackupFileDao;

    private PciAuthorizationTokensDao pciAuthorizationTokensDao;

    private DeleteExternalStorageDao deleteExternalStorageDao;

    private SearchIndexDao searchIndexDao;

    private DeletedUserDao deletedUserDao;

    private BackupLogsDao backupLogsDao;

    @Autowired
    private FileDao fileDao;

    @Autowired
    private DailyUserBackupOverviewDao dailyUserBackupOverviewDao;

    @Autowired
    private BackupFileDao backupFileDao;

    /**
     * Holds both the sync overview totals and the file revisions used for expiry and deletion.
     */
    private FileRevisionDao fileRevisionDao;

    /**
     * Used only by isSyncUserStorageLimitReached, when a user has no sync overview yet.
     */
    private UserSyncOverViewDao userSyncOverViewDao;

    /**
     * The cloudId argument is not used. Every cloud the DAO returns becomes one element that
     * carries only its id and name.
     */
    @Override
    public List<CloudUsersElement> getAllClouds(int cloudId) {
        List<CloudUsersElement> list = new ArrayList<>();
        List<Cloud> cloudsList = cloudDao.getAllClouds();
        logger.debug("cloud Size>>>>>>>>>" + cloudsList.size());
        for (Cloud cl : cloudsList) {
            CloudUsersElement cloudUsersElement = new CloudUsersElement();
            cloudUsersElement.setCloudId(cl.getCloudId());
            cloudUsersElement.setCloudName(cl.getCloudName());
            list.add(cloudUsersElement);
        }
        return list;
    }

    /**
     * Each trash entry is copied into a new DeletedBackUpImage. BeanUtils makes a shallow copy, so
     * top-level fields are independent of the DAO objects, but nested objects are shared.
     */
    @Override
    public List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int cloudId) {
        List<DeletedBackUpImage> deletedBackUpImages = new ArrayList<>();
        List<DeletedBackUpImage> deletedChunks = deleteExternalStorageDao.getAllDeletedBackupImages(cloudId);
        for (DeletedBackUpImage deleteBackUpImage : deletedChunks) {
            DeletedBackUpImage backUpImage = new DeletedBackUpImage();
            BeanUtils.copyProperties(deleteBackUpImage, backUpImage);
            deletedBackUpImages.add(backUpImage);
        }
        return deletedBackUpImages;
    }

    public void setDeleteExternalStorageDao(DeleteExternalStorageDao deleteExternalStorageDao) {
        this.deleteExternalStorageDao = deleteExternalStorageDao;
    }

    /**
     * Mutates the caller's SearchIndex by setting its cloud name before queuing it for indexing.
     */
    @Override
    public void addFileToTable(SearchIndex searchIndex, String cloudName) {
        searchIndex.setCloudName(cloudName);
        searchIndexDao.addFileToBeIndexed(searchIndex);
    }

    /**
     * A null device list yields an empty list. Null devices and devices without a UUID are
     * skipped, so the result never contains null.
     */
    @Override
    public List<String> getAllDeviceByUserName(int cloudId, String userName) {
        List<String> deviceUUIDs = new ArrayList<>();
        List<Device> allDevicesForUser = deviceDao.getAllDeviceByUserName(cloudId, userName);
        if (allDevicesForUser != null) {
            for (Device device : allDevicesForUser) {
                if (device != null && device.getDeviceUUID() != null)
                    deviceUUIDs.add(device.getDeviceUUID());
            }
        }
        return deviceUUIDs;
    }

    public void setDeletedUserDao(DeletedUserDao deletedUserDao) {
        this.deletedUserDao = deletedUserDao;
    }

    /**
     * Returns the customisable details list held on the cloud found by name, not a copy.
     */
    @Override
    public List<CloudCustomisableDetails> getCloudLicenseDetails(String cloudName) {
        Cloud cloud = cloudDao.getCloudDetails(cloudName);
        return cloud.getCloudCustomisableDetails();
    }

    /**
     * Returns null when the DAO finds no token record for the user; otherwise the record is
     * converted by getTokenElement.
     */
    @Override
    public PciAuthorizationTokenElement getPCITokenElement(int cloudId, ObjectId userId) {
        PciAuthorizationTokens authorizationTokens = pciAuthorizationTokensDao.getPciAuthorizationTokensForUserId(cloudId, "", userId);
        if (authorizationTokens == null) {
            return null;
        }
        return getTokenElement(authorizationTokens);
    }

    /**
     * Does one user lookup per token, so the number of DAO calls grows with the token count. The
     * element is built and given its user name before the empty check decides whether it is kept.
     */
    @Override
    public List<PciAuthorizationTokenElement> getAllPCITokenElements(int cloudId) {
        List<PciAuthorizationTokenElement> elementList = new ArrayList<>();
        List<PciAuthorizationTokens> authorizationTokens = pciAuthorizationTokensDao.getAllPciAuthorizationTokens(cloudId, "");
        logger.debug(" Token size for all ..." + authorizationTokens.size());
        for (PciAuthorizationTokens token : authorizationTokens) {
            PciAuthorizationTokenElement element = getTokenElement(token);
            User user = userDao.getUserInfo(cloudId, "", token.getUserId().toString());
            element.setUserName(user.getUserName());
            // Dont display Orphan User tokens
            if (StringUtils.isEmpty(element.getUserName()))
                continue;
            elementList.add(element);
        }
        return elementList;
    }


    @Override
    public User getUserInfoByName(int cloudId, String userName) {
        return userDao.getUserInfoByName(cloudId, "", userName);
    }

    /**
     * Returns an empty string rather than null when no device matches the UUID.
     */
    @Override
    public String getUserNameFromDevice(int cloudId, String deviceUUID) {
        Device device = getDeviceForUUID(cloudId, deviceUUID);
        String userName = "";
        if (device != null) {
            userName = device.getUserName();
        }
        return userName;
    }


    /**
     * True only when the batch exists and its status equals FAILED or COMPLETED ignoring case. A
     * missing batch or any other status, for example "running", gives false.
     */
    @Override
    public boolean isBackupRestoreCompletedOrFailed(int cloudId, String batchId) {
        BackupBatch backupBatch = backupFileDao.getBackupBatch(cloudId, "", batchId);
        if (backupBatch != null && ("FAILED".equalsIgnoreCase(backupBatch.getStatus()) || "COMPLETED".equalsIgnoreCase(backupBatch.getStatus())))
            return true;
        return false;
    }

    /**
     * Scans every cloud and returns the first with a matching id, or null when none matches.
     */
    @Override
    public Cloud getCloud(int cloudId) {
        List<Cloud> clouds = cloudDao.getAllClouds();
        Cloud cloud = null;
        for (Cloud cloudVal : clouds) {
            if (cloudVal.getCloudId() == cloudId) {
                cloud = cloudVal;
                break;
            }
        }
        return cloud;
    }

    /**
     * Returns null when the user has no last backup file. Otherwise the result has its id set to
     * the source id's toString form, and each chunk carries only its file name and id.
     */
    @Override
    public com.pg.domain.BackupFile getBackupLatestFile(int cloudId, String cloudName, String userName) {
        com.zallavia.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getLastBackupFile(cloudId, cloudName, userName);
        List<com.pg.domain.BackupFile> backupFiles = new ArrayList<>();
        com.pg.domain.BackupFile backupFile2 = null;
        if (backupFile != null) {
            logger.debug("Backup File is not null>>>>>>>>>>>");
            backupFile2 = new com.pg.domain.BackupFile();
            // BeanUtils copies only properties whose getter and setter types match, so the id and
            // chunk list are set explicitly below and replace whatever the copy left there.
            BeanUtils.copyProperties(backupFile, backupFile2);
            List<com.pg.domain.ChunkFile> chunkFilesList = new ArrayList<>();
            for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
                com.pg.domain.ChunkFile chunkFile2 = new com.pg.domain.ChunkFile();
                chunkFile2.setFileName(chunkFile.getFileName());
                chunkFile2.setId(chunkFile.getId());
                chunkFilesList.add(chunkFile2);
            }
            backupFile2.setChunkFiles(chunkFilesList);
            backupFile2.setId(backupFile.getId().toString());
            backupFiles.add(backupFile2);
        }
        return backupFile2;
    }

    @Override
    public int getchunkFileCountForGivenPath(int cloudId, String cloudName, String userName, String cloudStoragePath) {
        return externalStorageBackupFileDao.getchunkFileCountForGivenPath(cloudId, cloudName, userName, cloudStoragePath);
    }

    /**
     * Converts in the opposite direction. The DAO object's id comes from the caller's backupId,
     * not from its String id, and the user name is overwritten with the argument.
     */
    @Override
    public void saveSyncFileInfo(int cloudId, String cloudName, String userName, com.pg.domain.BackupFile backupFile) {
        com.zallavia.pcbd.domain.BackupFile backupFile2 = new com.zallavia.pcbd.domain.BackupFile();
        BeanUtils.copyProperties(backupFile, backupFile2);
        backupFile2.setId(backupFile.getBackupId());
        backupFile2.setUserName(userName);
        externalStorageBackupFileDao.saveSyncFileInfo(cloudId, cloudName, userName, backupFile2);
    }

    /**
     * Conversion is left to the inherited converttoBckupFile, which receives null as the target
     * object.
     */
    @Override
    public com.pg.domain.BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id) {
        com.zallavia.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getSyncFile(cloudId, cloudName, userName, id);
        com.pg.domain.BackupFile backupFileObj = null;
        backupFileObj = converttoBckupFile(backupFile, backupFileObj);
        return backupFileObj;
    }

    /**
     * Finds the file by name and path. Unlike getBackupLatestFile, every matching chunk property
     * is copied. The result carries the id in both forms: a String id and the raw backupId.
     */
    @Override
    public com.pg.domain.BackupFile getSyncFile(int cloudId, String cloudName, String userName, String fileName, String filePath) {
        com.zallavia.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getSyncFile(cloudId, cloudName, userName, fileName, filePath);
        com.pg.domain.BackupFile backupFileObj = null;
        if (backupFile != null) {
            logger.debug(backupFile.getFileName() + "Backup File is not null>>>>>>>>>>>" + backupFile.getCloudStoragePath());
            backupFileObj = new com.pg.domain.BackupFile();
            BeanUtils.copyProperties(backupFile, backupFileObj);
            List<com.pg.domain.ChunkFile> chunkFilesList = new ArrayList<>();
            for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
                com.pg.domain.ChunkFile chunkFile2 = new com.pg.domain.ChunkFile();
                BeanUtils.copyProperties(chunkFile, chunkFile2);
                chunkFile2.setFileName(chunkFile.getFileName());
                chunkFile2.setId(chunkFile.getId());
                chunkFilesList.add(chunkFile2);
            }
            backupFileObj.setChunkFiles(chunkFilesList);
            backupFileObj.setId(backupFile.getId().toString());
            backupFileObj.setBackupId(backupFile.getId());
        }
        return backupFileObj;
    }

    /**
     * The sync file is identified by file name and path within the user's records.
     */
    @Override
    public void deleteSyncFile(int cloudId, String cloudName, String userName, String fileName, String filePath) {
        externalStorageBackupFileDao.deleteSyncFile(cloudId, cloudName, userName, fileName, filePath);
    }

    /**
     * Despite the update name, this passes the log to the DAO's save call.
     */
    @Override
    public void updateBackupLog(int cloudId, String cloudName, BackupLog backupLog) {
        backupLogsDao.saveBackupLog(cloudId, cloudName, backupLog);

    }

    @Override
    public String getBackupIDForMd5(int cloudId, String userName, String md5checksum) {
        return backUpImageDao.getBackupIDForMd5(cloudId, userName, md5checksum);
    }

    @Override
    public void deleteUnReferencedChunks(int cloudId) {
        externalStorageBackupFileDao.deleteUnReferencedChunks(cloudId);
    }

    /**
     * Read-modify-write: existing totals are increased by the arguments, and a missing record
     * starts from them. For example, a stored total of 10 files shared plus filesShared 3 is saved
     * as 13.
     */
    @Override
    public void saveSyncOverview(int cloudId, long totalSizeUploaded, long totalSizeDownloaded, long filesShared,
            long filesDownloaded) {
        // Populate sync overview and save in DB
        SyncOverView syncOverview = fileRevisionDao.getSyncOverview(cloudId);
        if (syncOverview == null) {
            syncOverview = new SyncOverView();
            syncOverview.setTotalFilesShared(filesShared);
            syncOverview.setTotalFilesDownloaded(filesDownloaded);
            syncOverview.setTotalSizeUploaded(totalSizeUploaded);
            syncOverview.setTotalSizeDownloaded(totalSizeDownloaded);
        } else {
            syncOverview.setTotalFilesShared(syncOverview.getTotalFilesShared() + filesShared);
            syncOverview.setTotalFilesDownloaded(syncOverview.getTotalFilesDownloaded() + filesDownloaded);
            syncOverview.setTotalSizeUploaded(syncOverview.getTotalSizeUploaded() + totalSizeUploaded);
            syncOverview.setTotalSizeDownloaded(syncOverview.getTotalSizeDownloaded() + totalSizeDownloaded);
        }
        fileRevisionDao.saveSyncOverview(cloudId, syncOverview);

        // Despite its name, this value is already local midnight, so every call on the same day
        // reads and adds to the same daily record. The second getStartofDay below leaves it
        // unchanged.
        long currentTimeMillis = getStartofDay(System.currentTimeMillis());
        DailySyncOverView dailySyncOverview = fileRevisionDao.getDailySyncOverview(cloudId, currentTimeMillis);
        if (dailySyncOverview == null) {
            dailySyncOverview = new DailySyncOverView();
            dailySyncOverview.setTotalFilesShared(filesShared);
            dailySyncOverview.setTotalFilesDownloaded(filesDownloaded);
            dailySyncOverview.setTotalSizeUploaded(totalSizeUploaded);
            dailySyncOverview.setTotalSizeDownloaded(totalSizeDownloaded);
            dailySyncOverview.setOverViewDate(getStartofDay(currentTimeMillis));
        } else {
            dailySyncOverview.setTotalFilesShared(dailySyncOverview.getTotalFilesShared() + filesShared);
            dailySyncOverview.setTotalFilesDownloaded(dailySyncOverview.getTotalFilesDownloaded() + filesDownloaded);
            dailySyncOverview.setTotalSizeUploaded(dailySyncOverview.getTotalSizeUploaded() + totalSizeUploaded);
            dailySyncOverview.setTotalSizeDownloaded(dailySyncOverview.getTotalSizeDownloaded() + totalSizeDownloaded);
            dailySyncOverview.setOverViewDate(getStartofDay(currentTimeMillis));
        }
        fileRevisionDao.saveDailySyncOverview(cloudId, dailySyncOverview);
    }

    /**
     * Truncates a timestamp to midnight in the JVM's default time zone. For example, 14:35:20.123
     * becomes 00:00:00.000 on the same date, and applying it again changes nothing.
     */
    private static long getStartofDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns true when the current usage plus the new file size would exceed the policy limit. A
     * policy limit of -1 means unlimited and returns false before any usage is read.
     */
    @Override
    public boolean isSyncUserStorageLimitReached(int cloudId,double newFileSizeAllowed, String userName,String cloudName) {

        User user = getUserInfoByName(cloudId, userName);
        Double sizeUsedForUser =0.0;
        SyncPolicy syncPolicy = getSyncPolicy(cloudId, user.getSyncPolicyName());
        logger.debug("$$$$$ syncPolicy $$$$$ " + syncPolicy);

        if (syncPolicy.getUserSizeAllowed() == -1) {
            return false;
        }

        // A user with no sync overview gets a zeroed one, which is saved together with the user,
        // and the usage is then counted as 0.
        if (user != null) {
            UserSyncOverView userSyncOverView = user.getUserSyncOverView();
            
            if(userSyncOverView != null) {
                sizeUsedForUser = userSyncOverView.getStorageUtilized();
            }else
            {
                userSyncOverView = new UserSyncOverView();
                userSyncOverView.setStorageUtilized(0D);
                user.setUserSyncOverView(userSyncOverView);
                userSyncOverViewDao.saveUserSyncOverViewToDB(cloudId, userSyncOverView);
                userDao.saveUser(cloudId, cloudName, user);
            }
        }
        logger.debug(" new coming file size ...... " + newFileSizeAllowed);
        int userSizeAllowed = syncPolicy.getUserSizeAllowed();
        double sizeUsedByUserInMb = getSizeinMbForSync(sizeUsedForUser);
        logger.debug(" Size for device user from pg ...... " + sizeUsedByUserInMb);
        double userSizeAllowedInMb = getGBSizeinMb(userSizeAllowed);
        logger.debug(" Size Allowed ...... " + userSizeAllowedInMb);
        // newFileSizeAllowed is added to megabyte values, so it is treated as megabytes. If usage
        // converts to 900 and the limit to 1000, a 150 file gives 1050 > 1000, which is true. A
        // total exactly equal to the limit still returns false.
        if (sizeUsedByUserInMb + newFileSizeAllowed > userSizeAllowedInMb) {
            logger.error(sizeUsedByUserInMb + "DISK will be FULL  for user ........ " + userSizeAllowedInMb);
            return true;

        }
        return false;
    }

    @Override
    public List<FileRevision> getAllFilesTobeDeleted(int cloudId, long filesExpiredDate) {
        return fileRevisionDao.getAllFilesTobeDeleted(cloudId, filesExpiredDate);
    }

    /**
     * Deletes the given revision object, passing an empty string as the second DAO argument as
     * other calls here do.
     */
    @Override
    public void deleteRevision(int cloudId, FileRevision fileRevision) {
        fileRevisionDao.deleteRevision(cloudId, "", fileRevision);
    }

    @Override
    public void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView userBackupOverView) {
        dailyUserBackupOverviewDao.saveDailyUserBackupOverView(cloudId, userBackupOverView);
    }

    @Override
    public Map<String, List<Device>> getAllDeviceForUser(int cloudId) {
        return deviceDao.getAllDevicesByUser(cloudId);
    }

    @Override
    public void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync) {
        userDao.updateUserStoragePath(cloudId, userName, path, isSync);
    }

    @Override
    public boolean saveFileInfo(FileInfo fileInfo, boolean isBackup, String cloudName) {
        return fileDao.saveFileInfo(fileInfo, isBackup,cloudName);
    }

    /**
     * This overload deletes by sync revision id and consolidated image id instead of by revision
     * object.
     */
    @Override
    public void deleteRevision(int cloudId, String syncRevisionId, String consolidatedImageId) {
        fileRevisionDao.deleteRevision(cloudId, syncRevisionId, consolidatedImageId);
    }

    /**
     * A null or empty backupId returns without touching the DAO. Any other value must be a valid
     * ObjectId hex string, or the ObjectId constructor throws IllegalArgumentException.
     */
    @Override
    public void deleteBackupFile(int cloudId, String backupId, Device device) {
        if(StringUtils.isEmpty(backupId))
            return;
        backUpImageDao.deleteBackupFile(cloudId,"", new ObjectId(backupId), device);
    }

    @Override
    public void deleteSyncBackUpImage(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
        syncBackUpImageDAO.deleteBackUpImageRevision(cloudId,backUpImage,user,miniCloud);
    }

    /**
     * The batch is updated first, then the device's backup overview. These are two separate calls,
     * so if the device update fails, the batch update stays applied.
     */
    @Override
    public void updateBackBatchAndOverview(int cloudId, String backupBatchId, int totalNoOfFiles, long totalSize,
            String deviceUUID, long totalSizeToUpload, long numberOfFilesInfected) {
        utilDao.updateBackBatch(cloudId, backupBatchId, totalNoOfFiles, totalSize,numberOfFilesInfected);
        deviceDao.updateUplodedFilesInBackupOverView(cloudId, deviceUUID, totalNoOfFiles, totalSize, totalSizeToUpload);

    }

    @Override
    public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) {
        return fileDao.restoreQueue(fileInfo,cloud);
    }

    /**
     * Always passes cloud id 1 to the DAO. A backupId that is not a valid ObjectId string makes
     * the constructor throw.
     */
    @Override
    public void updateGatewayInBackupImage(String backupId, String gateWayName) {
        backUpImageDao.updateGatewayInBackupImage(1, new ObjectId(backupId), gateWayName);

    }

    @Override
    public FileInfo getPgFileFromMongo(int cloudId, String cloudName, String backupId, boolean isBackup) {
        return fileDao.getPgFileFromMongo(cloudId, cloudName, backupId,isBackup);
    }

    /**
     * Takes the id and name from the Cloud object rather than as separate arguments.
     */
    @Override
    public void removeBackupFromTempDb(Cloud cloud, ObjectId backupId, boolean isBackup) {
        fileDao.removeBackupFromTempDb(cloud.getCloudId(), cloud.getCloudName(), backupId,isBackup);

    }

    @Override
    public boolean restoreSyncQueue(FileInfo fileInfo, Cloud cloud) {
        return fileDao.restoreSyncQueue(fileInfo,cloud);
    }

    /**
     * Marks the device's interrupted backup batch through utilDao, keyed only by cloud id and
     * device UUID.
     */
    @Override
    public void updateInterruptedBackBatch(int cloudId, String deviceUUID) {
        utilDao.updateInterruptedBackBatch(cloudId,  deviceUUID);
    }

    /**
     * The cloudId argument is not used; the DAO always receives 1.
     */
    @Override
    public BackUpImage getBackupImageFile(int cloudId, String backupId, Device device) {
        return externalStorageBackupFileDao.getBackupImageForId(1, backupId,device);
    }
    
    /**
     * As with getBackupImageFile, the DAO always receives cloud id 1, whatever cloudId is.
     */
    @Override
    public BackUpImage getSyncBackUpImageFile(int cloudId, String backUpId, User user,MiniCloud miniCloud) {
        return externalStorageBackupFileDao.getSyncBackUpImageForId(1, backUpId,user,miniCloud);
    }

    @Override
    public List<FailedFileInfo> getFailedFiles(int cloudId, String userName) {
        return utilDao.getFailedFiles(cloudId, userName);
    }

    @Override
    public void deleteFailedFile(int cloudId, String fileInfoId) {
        utilDao.deleteFailedFile(cloudId, fileInfoId);
    }

    /**
     * Copies matching FileInfo properties, then converts the String id to an ObjectId. That id
     * must be a valid ObjectId hex string, or the constructor throws before anything is saved.
     */
    @Override
    public void saveFailedFile(int cloudId, FileInfo fileInfo) {
        FailedFileInfo failedFileInfo = new FailedFileInfo();
        BeanUtils.copyProperties(fileInfo, failedFileInfo);
        failedFileInfo.setId(new ObjectId(fileInfo.getId()));
        utilDao.saveFailedFile(cloudId, failedFileInfo);
    }

    @Override
    public List<String> getUnMappedUsersForOneDrive(int cloudId) {
        return utilDao.getUnMappedUsersForOneDrive(cloudId);    
    }

    /**
     * Returns the sync-side failed files, kept apart from the backup ones returned by
     * getFailedFiles.
     */
    @Override
    public List<FailedFileInfo> getSyncFailedFiles(int cloudId, String userName) {
        return utilDao.getSyncFailedFiles(cloudId, userName);
    }
}
