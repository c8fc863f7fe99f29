/*
 * Routes restore, restore-progress, backup-batch and backup-image requests to the DAOs, mostly as
 * one-line delegations keyed by a cloud id. saveRestoreEvents turns an incoming
 * RestoreEventsElement into a queued RestoreEvents record, and getRestoreEventByUUIDAndFolder maps
 * a stored record back into an element, so the FileInfo and FileElement fields must stay matched
 * between the two. initiateCloudProperties copies component settings and cloud properties from the
 * database into static holders on PCHelperConstant, so values read from there match the database
 * only after it has run. No state is kept here besides the DAO references.
 */
package com.pg.service.impl;

import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BlackListUserDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.element.FileElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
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
 * Registered as a Spring service bean. Apart from the pass-through methods, only
 * saveRestoreEvents, getRestoreEventByUUIDAndFolder, initiateCloudProperties,
 * getCloudPropertyElement and updateUserBackupTargetStatus add logic of their own.
 */
@Service
public class UtilServiceImpl extends BaseUploadService implements UtilService {

    private static Logger logger = LogManager.getLogger(UtilServiceImpl.class);

    /**
     * Backs most restore-event, restore-progress, backup-batch and backup-attempt calls, and
     * supplies the user lookup for the office policy in saveRestoreEvents.
     */
    @Autowired
    private UtilDao utilDao;

    /**
     * Used only by updateUserBackupTargetStatus, to load a user by name and save it back.
     */
    private UserDao userDao;

    /**
     * Serves the per-batch file count and the OneDrive file list for a batch.
     */
    private MSUtilDao msUtilDao;

    /**
     * Supplies the CloudProperties that getCloudPropertyElement copies into an element.
     */
    private CloudDao cloudDao;

    /**
     * Saves backup images for a device in saveImageToBackUp.
     */
    private BackUpImageDao backUpImageDao;

    /**
     * Saves sync backup images together with their user and mini cloud.
     */
    @Autowired
    private SyncBackUpImageDAO syncBackUpImageDAO;

    @Autowired
    private FileDao fileDao;

    /**
     * Lists every stored version of a file for getAllVersionsFromBackupImage.
     */
    @Autowired
    private BackupFileDao backupFileDao;

    /**
     * Used only to record a code against a blacklisted user for a gateway.
     */
    private BlackListUserDao blackListUserDao;

    /**
     * Read by getComponents, which initiateCloudProperties calls to load the component settings.
     */
    private ComponentDao componentDao;

    @Override
    public void saveRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement, String userName,
            String deviceType) {
        // Built field by field instead of copied, because the incoming FileElement has to be
        // flattened into a nested FileInfo on the event.
        RestoreEvents restoreEvents = new RestoreEvents();
        FileElement fileElement = restoreEventsElement.getFileElement();
        // save the file information
        FileInfo fileInfo = new FileInfo();
        // The backup id becomes the FileInfo id and the file revision id becomes its batch id;
        // getRestoreEventByUUIDAndFolder maps them back the same way, so a change here must be
        // mirrored there.
        fileInfo.setId(fileElement.getBackupId());
        fileInfo.setFolder(fileElement.isFolder());
        fileInfo.setFilePath(fileElement.getFileCompletePath());
        fileInfo.setUserName(userName);
        fileInfo.setFileName(fileElement.getFileName());
        fileInfo.setBatchId(fileElement.getFileRevisionId());
        restoreEvents.setDestinationDeviceUUID(restoreEventsElement.getDestinationDeviceUUID());
        restoreEvents.setActionOnDeviceUUID(restoreEventsElement.getActionOnDeviceUUID());
        restoreEvents.setDestinationPath(restoreEventsElement.getDestinationPath());
        restoreEvents.setActionBy(restoreEventsElement.getActionBy());
        restoreEvents.setFileInfo(fileInfo);
        restoreEvents.setInPlaceRestore(restoreEventsElement.isInPlaceRestore());
        restoreEvents.setRestoreAllVersions(restoreEventsElement.isRestoreAllVersions());
        restoreEvents.setRestoreDataBefore(restoreEventsElement.getRestoreDataBefore());
        restoreEvents.setRestoreDeletedFiles(restoreEventsElement.isRestoreDeletedFiles());
        restoreEvents.setSuspendBackup(restoreEventsElement.isSuspendBackup());
        restoreEvents.setDevice(restoreEventsElement.getFileElement().isDevice());
        restoreEvents.setRestoreLinks(restoreEventsElement.isRestoreLinks());
        restoreEvents.setMsRestore(restoreEventsElement.isMsRestore());
        // Every new event starts in the QUEUE status, whatever the incoming element holds.
        restoreEvents.setStatus("QUEUE");
        restoreEvents.setGlobalSearch(restoreEventsElement.isGlobalSearch());
        restoreEvents.setEventType(restoreEventsElement.getEventType());
        restoreEvents.setMsRestore(restoreEventsElement.isMsRestore());
        restoreEvents.setRestorePointId(restoreEventsElement.getRestorePointId());
        restoreEvents.setDestinationUserIdForOneDriveRestore(
                restoreEventsElement.getDestinationUserIdForOneDriveRestore());

        // With a destination device the lookup goes through the folder query; without one it uses
        // the acting device's UUID and the pst query, both with an empty folder.
        if (restoreEventsElement.getDestinationDeviceUUID() != null) {
            getRestoreEventByUUIDAndFolder(cloudId, restoreEventsElement.getDestinationDeviceUUID(), "", false);
        } else {

            getRestoreEventByUUIDAndFolder(cloudId, restoreEventsElement.getActionOnDeviceUUID(), "", true);
        }
        // The policy is looked up from the user only when the element names none and a user name
        // is given; otherwise the element's own value is kept.
        if (StringUtils.isEmpty(restoreEventsElement.getOfficePolicyName()) && userName != null) {
            User user = utilDao.getUserForName(cloudId, userName);
            // deviceType is matched case-insensitively against the device type names, so for
            // example "onedrive" picks the user's OneDrive policy; a type matching none of the
            // three leaves the policy name unset.
            if (Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(deviceType)) {
                restoreEvents.setOfficePolicyName(user.getOneDrivePolicyName());
            } else if (Device.TYPE.OUTLOOK.toString().equalsIgnoreCase(deviceType)) {
                restoreEvents.setOfficePolicyName(user.getExchangePolicyName());
            } else if (Device.TYPE.SHAREPOINT.toString().equalsIgnoreCase(deviceType)) {
                restoreEvents.setOfficePolicyName(user.getSpPolicyName());
            }
        } else {
            // Reached when the element already names a policy or when userName is null; in the
            // second case the element's value, possibly empty or null, is stored as it is.
            restoreEvents.setOfficePolicyName(restoreEventsElement.getOfficePolicyName());
        }
        // The user name is set only after the policy lookup, and the finished record is then
        // handed to utilDao to be saved.
        restoreEvents.setUserName(userName);
        utilDao.saveRestoreEvents(cloudId, restoreEvents);
    }

    public boolean checkActionIsPresent(int cloudId, EventHub eventHub) {
        return utilDao.checkActionIsPresent(cloudId, eventHub);
    }

    @Override
    public RestoreEventsElement getRestoreEventByUUIDAndFolder(int cloudId, String deviceUUID, String destinationFolder,
            boolean isPstDownload) {
        // isPstDownload only chooses which DAO query runs; both receive the same UUID and folder.
        RestoreEvents restoreEventByUUIDAndFolder = null;
        if (!isPstDownload) {
            restoreEventByUUIDAndFolder = utilDao.getRestoreEventsByDestUUIDAndFolder(cloudId, deviceUUID,
                    destinationFolder);
        } else {
            restoreEventByUUIDAndFolder = utilDao.getRestoreEventsByDestUUIDForPst(cloudId, deviceUUID,
                    destinationFolder);
        }
        RestoreEventsElement elements = null;
        // Returns null when no stored event matches, so callers must check the result before using
        // it.
        if (restoreEventByUUIDAndFolder != null) {
            elements = new RestoreEventsElement();
            logger.debug("...Inside loop...." + String.valueOf(restoreEventByUUIDAndFolder.getId()));
            // Copies the properties the record and the element share; the element's FileElement is
            // then rebuilt by hand, because the stored record holds a FileInfo instead.
            BeanUtils.copyProperties(restoreEventByUUIDAndFolder, elements);
            FileElement fileElement = new FileElement();
            fileElement.setFileCompletePath(restoreEventByUUIDAndFolder.getFileInfo().getFilePath());
            fileElement.setFolder(restoreEventByUUIDAndFolder.getFileInfo().isFolder());
            // Reverses the mapping in saveRestoreEvents: FileInfo id back to backup id, batch id
            // back to file revision id.
            fileElement.setBackupId(restoreEventByUUIDAndFolder.getFileInfo().getId());
            fileElement.setFileRevisionId(restoreEventByUUIDAndFolder.getFileInfo().getBatchId());
            elements.setFileElement(fileElement);
        }
        return elements;
    }

    @Override
    public List<RestoreEvents> getRestoreEventsList(int cloudId, String policyName) {
        // Returns the DAO's list for the policy as is; no filtering or copying happens here.
        return utilDao.getRestoreEventsList(cloudId, policyName);
    }

    @Override
    public List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(int cloudId, String batchId) {
        return utilDao.getOfficeRestoreFileInfoFromListForBatchId(cloudId, batchId);
    }

    @Override
    public void saveOfficeRestoreFileInfo(int cloudId, OfficeRestoreFileInfo officeRestoreFileInfo) {
        utilDao.saveOfficeRestoreFileInfo(cloudId, officeRestoreFileInfo);
    }

    @Override
    public void removeOfficeRestoreDriveItem(int cloudId, ObjectId restoreDriveItemId) {
        utilDao.removeOfficeRestoreDriveItem(cloudId, restoreDriveItemId);
    }

    @Override
    public void deleteRestoreEventForDeviceUUID(int cloudId, String deviceUUID, String policyName) {
        // Removal is scoped by both device UUID and policy name, passed straight to utilDao.
        utilDao.deleteRestoreEventForDeviceUUID(cloudId, deviceUUID, policyName);
    }

    @Override
    public List<BackUpImage> getAllVersionsFromBackupImage(int cloudId, String devicePath, String fileName,
            Device device) {
        // Versions are read through backupFileDao, using the device path, file name and device
        // together.
        return backupFileDao.getAllVersionsFromBackupImage(cloudId, devicePath, fileName, device);
    }

    @Override
    public RestoreProgressEvents getRestoreProgresByDeviceUUID(int cloudId, String deviceUUID, String actionBy) {
        return utilDao.getRestoreProgresByDeviceUUID(cloudId, deviceUUID, actionBy);
    }

    @Override
    public void saveRestoreProgressForDevice(int cloudId, RestoreProgressEvents restoreProgressEvents) {
        utilDao.saveRestoreProgressForDevice(cloudId, restoreProgressEvents);
    }

    @Override
    public void updateRestoreProgress(int cloudId, int restoredFiles, int restoredSize,
            long currentFolderRestoredFiles, String currentRestorePath, String deviceUUID, String subject,
            String actionBy) {
        // Counters pass straight through; restoredFiles and restoredSize are int here while
        // currentFolderRestoredFiles is long, so sizes beyond int range cannot reach the DAO
        // through this method.
        utilDao.updateRestoreProgress(cloudId, restoredFiles, restoredSize, currentFolderRestoredFiles,
                currentRestorePath, deviceUUID, subject, actionBy);
    }

    @Override
    public void removeRestoreProgress(int cloudId, String deviceUUID) {
        utilDao.removeRestoreProgress(cloudId, deviceUUID);
    }

    @Override
    public RestoreProgressEvents getRestoreEventProgressByUUID(int cloudId, String deviceUUID, String loginUserName) {
        return utilDao.getRestoreEventProgressByUUID(cloudId, deviceUUID, loginUserName);
    }

    @Override
    public void updateCurrentRestoreProgressPath(int cloudId, long currentFolderRestoredFiles, String currentRestorePath,
            String deviceUUID) {
        // Updates only the current path and the per-folder file count for the device, not the
        // overall totals.
        utilDao.updateCurrentRestoreProgressPath(cloudId, currentFolderRestoredFiles, currentRestorePath, deviceUUID);
    }

    @Override
    public void updateRapidRestoreProgress(int cloudId, String deviceUUID, String actionBy, String currentRestoreFile,
            long rapidRestoredFiles, String rapidRestoreStatus) {
        // Carries the rapid-restore file, count and status for one device and acting user.
        utilDao.updateRapidRestoreProgress(cloudId, deviceUUID, actionBy, currentRestoreFile, rapidRestoredFiles,
                rapidRestoreStatus);
    }

    @Override
    public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID) {
        return utilDao.getRestoreEventByUUID(cloudId, deviceUUID);
    }

    @Override
    public long getPgFileCount(int cloudId, String cloudName, String gatewayName) {
        // Counts files for the given cloud name and gateway name through fileDao.
        return fileDao.getPgFileCount(cloudId, cloudName, gatewayName);
    }

    @Override
    public BackupBatch getLastRestoreBatch(int cloudId, String deviceUUID) {
        return utilDao.getLastRestoreBatch(cloudId, deviceUUID);
    }

    @Override
    public Components getComponents(String componentName, int cloudId) {
        // initiateCloudProperties calls this with the component name from PCHelperConstant and
        // cloud id 1.
        return componentDao.getComponents(componentName, cloudId);
    }

    @Override
    public void initiateCloudProperties(int cloudId) {
        try {
            // Both the component and the cloud properties are read for cloud 1, not for the
            // cloudId argument; if no component is found, the dereference below throws and the
            // catch skips every setting.
            Components components = getComponents(PCHelperConstant.getComponentName(), 1);
            logger.debug("getting components properties from db of" + components.getComponentName());
            // Each setting below is copied only when its key is present, so an absent key leaves
            // the current PCHelperConstant value as it was.
            final Map<String, String> componentProperties = components.getComponentsProperties();
            CloudPropertyElement cloudPropertyElement = getCloudPropertyElement(1);
            // When no cloud properties are stored, a fresh default element is used, so the mount
            // point and SSL flag come from its default values.
            if (cloudPropertyElement == null) {
                logger.debug("cloud property element is null at the first time so setting default values");
                cloudPropertyElement = new CloudPropertyElement();
                logger.debug("Cloud property element vlaue adfsurl>>" + cloudPropertyElement.getAdfsUrl());
            }

            PCHelperConstant.setPropertyFileValueParacloudMountPoint(cloudPropertyElement.getMntParacloudPath());
            // The SSL flag is stored in its String form, for example "true".
            PCHelperConstant.setPropertyFileValueSslAuthEnabled(String.valueOf(cloudPropertyElement.getSslAuthEnabled()));
            logger.debug("Paracloud path----" + PCHelperConstant.getPropertyFileValueParacloudMountPoint());

            // Values are passed on as the raw strings from the map; any conversion is left to the
            // PCHelperConstant setters.
            if (componentProperties.containsKey("encryptionEnabled")) {
                PCHelperConstant.setPropertyFileValueEncryptionEnabled(componentProperties.get("encryptionEnabled"));
            }
            if (componentProperties.containsKey("ftpHost")) {
                PCHelperConstant.setSyncFtpHostProperty(componentProperties.get("ftpHost"));
            }
            if (componentProperties.containsKey("syncUploadPath")) {
                PCHelperConstant.setPropertyFileValueSyncUploadPath(componentProperties.get("syncUploadPath"));
            }
            if (componentProperties.containsKey("syncFtpEnabled")) {
                PCHelperConstant.setPropertyFileValueSyncFtpEnabled(componentProperties.get("syncFtpEnabled"));
            }
            if (componentProperties.containsKey("localStorageEnabled")) {
                PCHelperConstant.setPropertyFileValueLocalStorageEnabled(componentProperties.get("localStorageEnabled"));
            }
            if (componentProperties.containsKey("ftpUser")) {
                PCHelperConstant.setSyncFtpUserProperty(componentProperties.get("ftpUser"));
            }
            if (componentProperties.containsKey("ftpPwd")) {
                PCHelperConstant.setSyncFtpPwdProperty(componentProperties.get("ftpPwd"));
            }
            if (componentProperties.containsKey("odbFrequencyCallValue")) {
                PCHelperConstant.setODBCallFrequency(componentProperties.get("odbFrequencyCallValue"));
            }
            if (componentProperties.containsKey("queryLimit")) {
                PCHelperConstant.setQueryLimit(componentProperties.get("queryLimit"));
            }
            if (componentProperties.containsKey("proxyPassword")) {
                PCHelperConstant.setProxyPassword(componentProperties.get("proxyPassword"));
            }
            if (componentProperties.containsKey("paracloudUrl")) {
                PCHelperConstant.setPropertyFileValueParacloudUrl(componentProperties.get("paracloudUrl"));
            }

            // The gateway name, like the other keys, is taken only from the component properties,
            // not from the cloud properties.
            if (componentProperties.containsKey("gatewayName")) {
                PCHelperConstant.setPropertyFileValueGatewayname(componentProperties.get("gatewayName"));
            }
        // Adding values for ODB Decoration and OdbRetryFolderVal
            if (componentProperties.containsKey("odbUserAgentVal")) {
                PCHelperConstant.setODBDecorationValue(componentProperties.get("odbUserAgentVal"));
            }
            if (componentProperties.containsKey("odbRetryFolderVal")) {
                PCHelperConstant.setRetryOdbFolderValue(componentProperties.get("odbRetryFolderVal"));
            }
            if (componentProperties.containsKey("bkpColQueryRequired")) {
                PCHelperConstant.setBackupCollectionQueryRequired(componentProperties.get("bkpColQueryRequired"));
            }
            if (componentProperties.containsKey("chunkColQueryRequired")) {
                PCHelperConstant.setChunkCollectionQueryRequired(componentProperties.get("chunkColQueryRequired"));
            }
            if (componentProperties.containsKey("chunkTotalBuckets")) {
                PCHelperConstant.setChunkTotalBuckets(componentProperties.get("chunkTotalBuckets"));
            }
            if (componentProperties.containsKey("updateGatewayWhenChunkNotFound")) {
                PCHelperConstant.setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(
                        componentProperties.get("updateGatewayWhenChunkNotFound"));
            }
            if (componentProperties.containsKey("deleteBkpTblWhenChnkNotFound")) {
                PCHelperConstant.setPropertyFileValueDeleteBkptblWhenChunksNotFound(
                        componentProperties.get("deleteBkpTblWhenChnkNotFound"));
            }
            // noOfJobThreads and noOfThreads, below, feed two separate limits, setJobThreadLimit
            // and setThreadLimit.
            if (componentProperties.containsKey("noOfJobThreads")) {
                PCHelperConstant.setJobThreadLimit(componentProperties.get("noOfJobThreads"));
            }

            if (componentProperties.containsKey("chunkUpdateMaxRetry")) {
                PCHelperConstant.setMaxRetryForChunkUpdate(componentProperties.get("chunkUpdateMaxRetry"));
            }

            // Proxy settings
            if (componentProperties.containsKey("proxyHost")) {
                PCHelperConstant.setProxyHost(componentProperties.get("proxyHost"));
            }
            if (componentProperties.containsKey("proxyPort")) {
                PCHelperConstant.setProxyPort(componentProperties.get("proxyPort"));
            }
            if (componentProperties.containsKey("proxyUserName")) {
                PCHelperConstant.setProxyUserName(componentProperties.get("proxyUserName"));
            }
            if (componentProperties.containsKey("pgOverloadLimit")) {
                PCHelperConstant.setPGOverloadLimit(componentProperties.get("pgOverloadLimit"));
            }
            if (componentProperties.containsKey("graphTimeoutInMins")) {
                PCHelperConstant.setGraphTimeoutInMins(componentProperties.get("graphTimeoutInMins"));
            }
            if (componentProperties.containsKey("pgOverLoadInactivityPeriod")) {
                PCHelperConstant.setPGOverLoadInactivityPeriod(componentProperties.get("pgOverLoadInactivityPeriod"));
            }
            // The key is read exactly as spelled, resoreQueryLimit, so the stored property must
            // use that spelling to take effect.
            if (componentProperties.containsKey("resoreQueryLimit")) {
                PCHelperConstant.setRestoreQueryLimit(componentProperties.get("resoreQueryLimit"));
            }

            if (componentProperties.containsKey("stopJobsEnabled")) {
                PCHelperConstant.setJobsStopEnabled(componentProperties.get("stopJobsEnabled"));
            }
            if (componentProperties.containsKey("noOfThreads")) {
                PCHelperConstant.setThreadLimit(componentProperties.get("noOfThreads"));
            }

            if (componentProperties.containsKey("delayInUploadInSec")) {
                PCHelperConstant.setDelayInUploadInSec(componentProperties.get("delayInUploadInSec"));
            }

            // The 429 settings, this delay, the continuous count and the wait multiplier below,
            // are each applied independently, so any subset may be present.
            if (componentProperties.containsKey("delayIn429CaseInSec")) {
                PCHelperConstant.setDelayIn429CaseInSec(componentProperties.get("delayIn429CaseInSec"));
            }

            if (componentProperties.containsKey("countOfContinuous429")) {
                PCHelperConstant.setCountOfContinuous429(componentProperties.get("countOfContinuous429"));
            }

            if (componentProperties.containsKey("countOfODBFiles")) {
                PCHelperConstant.setCountOfODBFiles(componentProperties.get("countOfODBFiles"));
            }

            if (componentProperties.containsKey("addn429WaitMultiplier")) {
                // The multiplier is logged before being applied so its raw value appears in debug
                // output.
                logger.debug(".... additional wait for 429 like 1x of sleep... "
                        + componentProperties.get("addn429WaitMultiplier"));
                PCHelperConstant.setAddn429WaitMultiplier(componentProperties.get("addn429WaitMultiplier"));
            }
            // Logged after all keys so the effective overload limit shows, whether it came from
            // the map or was left as before.
            logger.debug("getPGOverloadLimit..." + PCHelperConstant.getPGOverloadLimit());

        } catch (Exception e) {
            // Any failure is logged and swallowed: settings applied before it stay, later ones are
            // skipped, and the caller receives no exception.
            logger.error("  ********************EXCEPTION while trying to load " + e);
        }
    }

    @Override
    public CloudPropertyElement getCloudPropertyElement(int cloudId) {
        CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
        CloudPropertyElement cloudPropertyElement = null;
        // Returns null when the cloud has no stored properties; initiateCloudProperties relies on
        // this to fall back to defaults.
        if (cloudProperties != null) {
            cloudPropertyElement = new CloudPropertyElement();
            // Copies the properties the two types share by name, leaving the rest of the element
            // at its defaults.
            BeanUtils.copyProperties(cloudProperties, cloudPropertyElement);
        }
        return cloudPropertyElement;
    }

    @Override
    public void updateUserBackupTargetStatus(int cloudId, String userName, int status) {
        User user = userDao.getUserByName(cloudId, userName);
        // An unknown user name makes this a silent no-op.
        if (user != null) {

            logger.debug("**************..." + user.getUserName() + "....." + status);
            // Any status clears the assigned flag and is kept as the error code; for example
            // status 3 saves backupTargetAssigned false with error code 3.
            user.setBackupTargetAssigned(false);
            user.setBackupTargetErrorCode(status);
            userDao.saveUser(cloudId, "", user);
        }
    }

    @Override
    public synchronized void saveOrUpdateRestoreForEndPoint(int cloudId, RestoreProgressEvents progressEvents) {
        utilDao.saveOrUpdateRestoreForEndPoint(cloudId, progressEvents);
    }

    @Override
    public long getTotalFilesCountByBatchId(String batchId, String deviceUUID) {
        // This count takes no cloud id; only the batch id and device UUID narrow it.
        return msUtilDao.getTotalFilesCountByBatchId(batchId, deviceUUID);
    }

    @Override
    public void updateTotalNoOFFiles(int cloudId, String batchId, long totalNoOfFiles) {
        // Stores the supplied total for the batch, unlike updateBackupBatchTotalCount, which
        // passes no count.
        utilDao.updateTotalNoOFFiles(cloudId, batchId, totalNoOfFiles);
    }

    @Override
    public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId, String deviceUUID) {
        return msUtilDao.getOneDriveFileInfoFromListForBatchId(cloudId, batchId, deviceUUID);
    }

    @Override
    public void updateBackupBatchTotalCount(int cloudId, String batchId) {
        // Only the batch id is given; how the total is worked out is left to utilDao.
        utilDao.updateBackupBatchTotalCount(cloudId, batchId);

    }

    @Override
    public void removeFileInfoForPrevDeltaItem(String driveFileInfoId) {
        // Keyed only by the drive file info id, with no cloud id.
        fileDao.removeFileInfoForPrevDeltaItem(driveFileInfoId);
    }

    @Override
    public void saveBackupAttempt(int cloudId, BackupAttempt attempt) {
        utilDao.saveBackupAttempt(cloudId, attempt);
    }

    @Override
    public BackupAttempt getLastBackupAttemptById(int cloudId, String backupBatchId) {
        // Fetches the last attempt recorded for the backup batch id, the counterpart of
        // saveBackupAttempt.
        return utilDao.getLastBackupAttemptById(cloudId, backupBatchId);
    }

    @Override
    public RestoreProgressEvents getProgressEvent(int cloudId, String deviceUUID) {
        // Looks up progress by device UUID alone, whereas getRestoreProgresByDeviceUUID also
        // narrows by actionBy.
        return utilDao.getProgressEvent(cloudId, deviceUUID);
    }

    @Override
    public RestoreEvents getRestoreEvents(int cloudId, String deviceUUID) {
        // Looks up by device UUID alone, like getRestoreEventByUUID, but through a separate
        // utilDao method.
        return utilDao.getRestoreEvents(cloudId, deviceUUID);
    }

    @Override
    public void updateBlackListUserWithCode(int cloudId, String userName, String gateWayName, String code) {
        // The code is recorded against the user for one named gateway.
        blackListUserDao.updateBlackListUserWithCode(cloudId, userName, gateWayName, code);
    }

    @Override
    public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device) {
        // Device images go through backUpImageDao, while sync images below go through
        // syncBackUpImageDAO.
        backUpImageDao.saveImageToBackUp(cloudId, backUpImage, device);
    }

    @Override
    public void saveSyncBackUpImageToDB(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
        // The user and mini cloud are passed on with the image to the sync DAO.
        syncBackUpImageDAO.saveToBackUpImageDB(cloudId, backUpImage, user, miniCloud);
    }

}
