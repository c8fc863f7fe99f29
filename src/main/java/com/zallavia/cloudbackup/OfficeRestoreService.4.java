package com.zallavia.cloudbackup;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;

public enum OfficeRestoreService
{
    GETINST;

    final static Logger logger = LogManager.getLogger(OfficeRestoreService.class);

    CloudBackupStorageBridge uploadService;

    UtilService utilServiceObj;

    volatile boolean shutdown = false;

    private TimerTask backupTimerTask = null;

    private Timer backupTimer = null;

    private Set<String> batchUnderProcess = new HashSet<String>();

    private static List<RestoreEvents> batchList;

    private void updateRestoreHistoryValues(BackupBatch backupBatch, Device device, String totalSizeRestore,
            String destFolder, boolean restoredInDiffPath, RestoreHistory restoreHistoy, Device destDevice)
    {
        restoreHistoy.setUserName(device.getUserName());
        restoreHistoy.setDeviceName(device.getDeviceName());
        restoreHistoy.setDeviceUUID(device.getDeviceUUID());
        restoreHistoy.setRestoreByDeviceName(destDevice.getDeviceName());
        restoreHistoy.setRestoreByUserName(backupBatch.getUserName());
        restoreHistoy.setRestoreByDeviceUUID(destDevice.getDeviceUUID());
        restoreHistoy.setRestoredSize(totalSizeRestore);
        restoreHistoy.setDestFolder(destFolder);
        restoreHistoy.setRestoredInDiffPath(restoredInDiffPath);
    }

    private void saveRestoreHistory(int cloudId, String restoreFolder, BackupBatch backupBatch, String totalSizeRestore,
            String destFolder, boolean restoredInDiffPath, Device device, Device destDevice, String cloudName,
            NotifierEmailBodyElement notifierEmailBodyElement, User user1, String destinationOneDriveUserId)
    {
        RestoreHistory restoreHistoy = new RestoreHistory();
        try
        {
            if (backupBatch.getId() != null)
            {
                RestoreHistory history = utilServiceObj.getRestoreHistoryById(cloudId, backupBatch.getId());
                if (history == null)
                {
                    logger.debug(destDevice.getDeviceName() + "...totalSizeRestore...." + totalSizeRestore);
                    BeanUtils.copyProperties(backupBatch, restoreHistoy);
                    if (!StringUtils.isEmpty(restoreFolder))
                    {
                        restoreHistoy.setRestoreFolder(restoreFolder);
                    }
                    updateRestoreHistoryValues(backupBatch, device, totalSizeRestore, destFolder, restoredInDiffPath,
                            restoreHistoy, destDevice);
                    if (StringUtils.isNotEmpty(destinationOneDriveUserId))
                    {
                        restoreHistoy.setRestoreByDeviceName(destinationOneDriveUserId + "'s OneDrive");
                    }
                    utilServiceObj.saveRestoreHistory(cloudId, restoreHistoy);
                    sendEmailForRestore(cloudId, device, cloudName, notifierEmailBodyElement, user1, destDevice,
                            restoreHistoy.getRestoreByUserName(), backupBatch);
                } else
                {
                    logger.debug(backupBatch.getUploadedSize() + "......restore history already exists :"
                            + backupBatch.getId() + "...." + backupBatch.getStatus());
                    history.setRestoredSize(backupBatch.getUploadedSize());
                    history.setDestFolder(destFolder);
                    history.setRestoredInDiffPath(restoredInDiffPath);
                    utilServiceObj.saveRestoreHistory(cloudId, history);
                }
            } else
            {
                BeanUtils.copyProperties(backupBatch, restoreHistoy);
                updateRestoreHistoryValues(backupBatch, device, totalSizeRestore, destFolder, restoredInDiffPath,
                        restoreHistoy, destDevice);
                if (StringUtils.isNotEmpty(destinationOneDriveUserId))
                {
                    restoreHistoy.setRestoreByDeviceName(destinationOneDriveUserId);
                }
                utilServiceObj.saveRestoreHistory(cloudId, restoreHistoy);
            }
        } catch (Exception e)
        {
            logger.trace("Error failed to saveRestoreHistory..." + e);
            logger.error("Error failed to saveRestoreHistory ..." + e.getMessage());
        }

    }

    private void sendEmailForRestore(int cloudId, Device device, String cloudName,
            NotifierEmailBodyElement notifierEmailBodyElement, User user1, Device destDevice, String actionBy,
            BackupBatch backupBatch)
    {
        try
        {
            String userName = user1.getUserName();
            logger.debug(device.getUserName() + "...start mail restore... " + userName);
            String emailId = user1.getEmailId();
            String actionOn = device.getUserName();
            notifierEmailBodyElement.setRestoreDeviceName(device.getDeviceName());
            notifierEmailBodyElement.setNotifyAllAdmins(true);
            notifierEmailBodyElement.setUserName(userName);
            notifierEmailBodyElement.setCloudId(cloudId);
            notifierEmailBodyElement.setCloudName(cloudName);
            notifierEmailBodyElement.setDeviceName(destDevice.getDeviceName());

            if (backupBatch.getBatchStartTimestamp() > 0)
            {
                notifierEmailBodyElement.setBatchStartTimestamp(backupBatch.getBatchStartTimestamp());
            } else
            {
                notifierEmailBodyElement.setBatchStartTimestamp(System.currentTimeMillis());
            }
            logger.debug(notifierEmailBodyElement.getBatchStartTimestamp() + "..." + "timestamp..."
                    + backupBatch.getBatchStartTimestamp());
            if (!device.getUserName().equalsIgnoreCase(userName))
            {
                User user = utilServiceObj.getUserInfoByName(cloudId, device.getUserName());
                emailId = user.getEmailId();
            }
            boolean isSharePoint = false;
            if (!StringUtils.isEmpty(device.getDeviceType())
                    && device.getDeviceType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name()))
            {
                isSharePoint = true;
            }
            notifierEmailBodyElement.setUserName(userName);
            String action = "restore-initiated";
            if (isSharePoint)
            {
                action = "site-restore-initiated";
                sendSPEmail(action, actionOn, actionBy, emailId, notifierEmailBodyElement, action,
                        destDevice.getUserName(), device.getUserName());
            } else
            {
                sendEmail(action, actionOn, actionBy, emailId, notifierEmailBodyElement, device.getDeviceUUID());
            }
            logger.debug(userName + "...end mail restore... " + emailId);
        } catch (Exception e)
        {
            logger.error("error trying to send mail .." + e.getMessage());
        }
    }

    private void updateFilesForRestore(RestoreEvents restoreEvents, int cloudId, Device device, String cloudName,
            String userName, List<RestoreBackUpImage> backupImages, long restoreDateBefore, Set<String> folderSet)
    {
        logger.debug(restoreDateBefore + "....oveall files.. " + backupImages.size());

        if (!CollectionUtils.isEmpty(backupImages))
        {

            for (RestoreBackUpImage backupImg : backupImages)
            {
                OfficeRestoreFileInfo officeRestoreFileInfo;
                long serverModifiedTime = backupImg.getLastServerModifiedTime();
                if (restoreDateBefore > 0 && serverModifiedTime > restoreDateBefore)
                {
                    continue;
                }
                if (restoreEvents.isRestoreAllVersions())
                {
                    storeRestoreElementsForAllVersions(restoreEvents, cloudId, device, backupImg);
                } else
                {
                    officeRestoreFileInfo = new OfficeRestoreFileInfo();
                    officeRestoreFileInfo.setBackupId(backupImg.getId().toString());
                    officeRestoreFileInfo.setRestoreEventId(restoreEvents.getId().toString());
                    officeRestoreFileInfo.setFilePath(backupImg.getDevicePath());
                    officeRestoreFileInfo.setFileName(backupImg.getFileName());
                    officeRestoreFileInfo.setDeviceUUID(backupImg.getDeviceUUID());
                    folderSet.add(backupImg.getDevicePath() == null ? backupImg.getFileName() : backupImg.getDevicePath());
                    utilServiceObj.saveOfficeRestoreFileInfo(cloudId, officeRestoreFileInfo);
                }
            }
        }
    }

    public static double getSizeinMb(long size)
    {

        double m = size / 1024.0;
        DecimalFormat dec = new DecimalFormat("0.00");
        return Double.parseDouble(dec.format(m));

    }

    class NotifierEmailBodyElement
    {
        private int cloudId;

        private String cloudName;

        private String userName;

        private String deviceName;

        private String restoreDeviceName;

        private String restoreFolder;

        private String noOfFilesBackedUp;

        private String totalBackupSize;

        private boolean notifyAllAdmins;

        private long batchStartTimestamp;

        private long batchEndTimestamp;

        public long getBatchStartTimestamp()
        {
            return batchStartTimestamp;
        }

        public void setBatchStartTimestamp(long batchStartTimestamp)
        {
            this.batchStartTimestamp = batchStartTimestamp;
        }

        public long getBatchEndTimestamp()
        {
            return batchEndTimestamp;
        }

        public void setBatchEndTimestamp(long batchEndTimestamp)
        {
            this.batchEndTimestamp = batchEndTimestamp;
        }

        public String getDeviceName()
        {
            return deviceName;
        }

        public void setDeviceName(String deviceName)
        {
            this.deviceName = deviceName;
        }

        public String getRestoreDeviceName()
        {
            return restoreDeviceName;
        }

        public void setRestoreDeviceName(String restoreDeviceName)
        {
            this.restoreDeviceName = restoreDeviceName;
        }

        public String getRestoreFolder()
        {
            return restoreFolder;
        }

        public void setRestoreFolder(String restoreFolder)
        {
            this.restoreFolder = restoreFolder;
        }

        public String getTotalBackupSize()
        {
            return totalBackupSize;
        }

        public void setTotalBackupSize(String totalBackupSize)
        {
            this.totalBackupSize = totalBackupSize;
        }

        public String getNoOfFilesBackedUp()
        {
            return noOfFilesBackedUp;
        }

        public void setNoOfFilesBackedUp(String noOfFilesBackedUp)
        {
            this.noOfFilesBackedUp = noOfFilesBackedUp;
        }

        public boolean isNotifyAllAdmins()
        {
            return notifyAllAdmins;
        }

        public void setNotifyAllAdmins(boolean notifyAllAdmins)
        {
            this.notifyAllAdmins = notifyAllAdmins;
        }

        public String getUserName()
        {
            return userName;
        }

        public void setUserName(String userName)
        {
            this.userName = userName;
        }

        public int getCloudId()
        {
            return cloudId;
        }

        public void setCloudId(int cloudId)
        {
            this.cloudId = cloudId;
        }

        public String getCloudName()
        {
            return cloudName;
        }

        public void setCloudName(String cloudName)
        {
            this.cloudName = cloudName;
        }
    }

    private synchronized RestoreEvents getRestoreEventsFromOneDriveServer()
    {
        int cloudId = 1;

        logger.debug("... inside getRestoreEventsFromOneDriveServer... ");
        if (CollectionUtils.isEmpty(batchList))
        {
            batchList = getBatchFromList(cloudId);
            if (CollectionUtils.isEmpty(batchList))
            {
                try
                {
                    logger.debug("...batch Completed ... ");
                    Thread.sleep(10000);
                } catch (InterruptedException e)
                {
                }
                return null;
            }
        }
        RestoreEvents restoreEvents = batchList.get(0);
        if (restoreEvents != null)
        {
            if (batchUnderProcess.contains(restoreEvents.getId().toString()))
            {
                batchList.remove(restoreEvents);
                logger.debug(batchList.size() + "..only one 5...");
                if (batchList.size() == 0)
                {
                    try
                    {
                        Thread.sleep(5000);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                return getRestoreEventsFromOneDriveServer();
            } else
            {
                batchList.remove(restoreEvents);
                batchUnderProcess.add(restoreEvents.getId().toString());
            }
        }
        logger.debug("...after bkp batch list size....." + batchList.size());
        return restoreEvents;
    }

    private synchronized RestoreEvents assignBlukryptRestoreEvent(boolean interruptedRestoresFirst)
    {
        int cloudId = 1;
        logger.debug("inside assignBlukryptRestoreEvent..... " + PCHelperConstant.getComponentName());
        if (CollectionUtils.isEmpty(batchList))
        {

            batchList = utilServiceObj.getRestoreEventsForBlukrypt(cloudId, PCHelperConstant.getComponentName(),
                    interruptedRestoresFirst);
            if (CollectionUtils.isEmpty(batchList))
            {
                batchList = utilServiceObj.getRestoreEventsForBlukrypt(cloudId, PCHelperConstant.getComponentName(),
                        !interruptedRestoresFirst);

                if (CollectionUtils.isEmpty(batchList))
                {
                    logger.debug("...batch Completed ... ");
                    try
                    {

                        Thread.sleep(10000);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    return null;
                }
            }
        }
        RestoreEvents restoreEvents = batchList.get(0);
        if (restoreEvents != null)
        {
            if (batchUnderProcess.contains(restoreEvents.getId().toString()))
            {
                logger.debug("the restore event is under process");
                batchList.remove(restoreEvents);
                logger.debug(batchList.size());

                if (batchList.size() == 0)
                {
                    try
                    {
                        Thread.sleep(5000);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                return assignBlukryptRestoreEvent(false);
            } else
            {

                batchList.remove(restoreEvents);
                batchUnderProcess.add(restoreEvents.getId().toString());
            }

        }

        logger.debug("...after bkp batch list size....." + batchList.size());
        return restoreEvents;
    }

    public void checkThreadStatusAndStartUpload(Cloud cloud, ExecutorService executor,
            CompletionService<String> pool)
    {
        if (backupTimer == null)
        {
            backupTimer = new Timer();
        }

        if (backupTimerTask == null)
        {
            backupTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        logger.error("Check the task is completed>>>>>>>>");
                        Future<String> future = pool.take();

                        if (future.isDone())
                        {
                            logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
                            callRestoreFiles(cloud, executor, pool);
                        }

                    } catch (Exception e)
                    {
                        logger.error("Error in checkThreadStatusAndStartUpload", e);
                        logger.trace("" + e);
                    }
                }
            };
            backupTimer.schedule(backupTimerTask, 1000, 1000);
        }
    }

    private List<RestoreEvents> getBatchFromList(int cloudId)
    {
        List<OfficeBackupPolicy> list = utilServiceObj.getPolicyForBluKrypt(cloudId);
        List<RestoreEvents> batchListVal = new ArrayList<RestoreEvents>();
        if (batchList == null)
        {
            batchList = new ArrayList<RestoreEvents>();
        }
        for (OfficeBackupPolicy oneDriveBackupPolicy : list)
        {
            batchListVal = uploadService.getRestoreEventsList(cloudId, oneDriveBackupPolicy.getPolicyName());
            logger.debug(oneDriveBackupPolicy.getPolicyName() + "...mailrestorebatchsize.." + batchListVal.size(),
                    PCHelperConstant.isBrevityLogging());
            for (RestoreEvents restoreEvents : batchListVal)
            {
                Device dev = utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getActionOnDeviceUUID());
                RestoreEvents newevents = new RestoreEvents();
                BeanUtils.copyProperties(restoreEvents, newevents);
                newevents.setOfficePolicyName(oneDriveBackupPolicy.getPolicyName());
                newevents.setOfficeBackupPolicy(oneDriveBackupPolicy);
                if (dev.getOsType().equals(Device.TYPE.OUTLOOK.toString()))
                {
                    if (oneDriveBackupPolicy.getPolicyType()
                            .equalsIgnoreCase(OfficeBackupPolicy.TYPE.EXCHANGE.toString()))
                    {
                        batchList.add(newevents);
                    }
                } else if (dev.getOsType().equals(Device.TYPE.ONEDRIVE.toString()))
                {
                    if (oneDriveBackupPolicy.getPolicyType().equalsIgnoreCase(OfficeBackupPolicy.TYPE.ODB.toString()))
                    {
                        batchList.add(newevents);
                    }
                } else if (dev.getOsType().equals(Device.TYPE.SHAREPOINT.toString())
                        && oneDriveBackupPolicy.getPolicyType()
                                .equalsIgnoreCase(OfficeBackupPolicy.TYPE.SHAREPOINT.toString()))
                {
                    batchList.add(newevents);
                }
            }
        }

        
        logger.debug("inside getting endpoint to onedrive restore events..");
        List<RestoreEvents> batchListValC2C = new ArrayList<RestoreEvents>();
        batchListValC2C = uploadService.getRestoreEventsList(cloudId, "pb-endpoint-to-onedrive-restore");
        for (RestoreEvents restoreEvent : batchListValC2C)
        {
            logger.debug("current event:" + restoreEvent.getOfficePolicyName());
            if (restoreEvent.getOfficePolicyName().equalsIgnoreCase("pb-endpoint-to-onedrive-restore"))
            {
                String userName = restoreEvent.getUserName();
                logger.debug("userName:" + userName);
                User user = utilServiceObj.getUserInfoByName(1, userName);
                logger.debug(PCHelperConstant.getComponentName() + "..." + "user..." + user.getPolicyName());
                BackupPolicy policy = utilServiceObj.getBackupPolicy(1, user.getPolicyName());
                logger.debug("policy..." + policy.getPolicyName() + "..." + policy.getSearchAlgoForPg());
                if (policy.getSearchAlgoForPg().equalsIgnoreCase("PRIORITY"))
                {
                    logger.debug("inside prioirty..." + policy.getPolicyName() + "..." + policy.getSearchAlgoForPg());
                    logger.debug("policy..." + policy.getPrivacyGateways().get(0).getGatewayName() + "..."
                            + PCHelperConstant.getComponentName());
                    if (policy.getPrivacyGateways().get(0).getGatewayName()
                            .equalsIgnoreCase(PCHelperConstant.getComponentName()))
                    {
                        batchList.add(restoreEvent);
                    }
                } else
                {
                    List<PrivacyGateway> gateways = utilServiceObj.getAllPrivacyGateways(1);
                    String compName = gateways.get(0).getGatewayName();
                    if (PCHelperConstant.getComponentName().equalsIgnoreCase(compName))
                    {
                        batchList.add(restoreEvent);
                    }

                }
            }
        }
        return batchList;
    }

    private void updateBatchAndOverview(int cloudId, ObjectId backupBatchId, String status, String deviceUUID,
            int errorCode, int restoredFiles, long restoredSize)
    {
        utilServiceObj.updateBackupBatch(cloudId, backupBatchId, status, errorCode);
        utilServiceObj.updateBackupBatchForRestore(cloudId, String.valueOf(backupBatchId), restoredFiles, restoredSize);
    }

    public void shutdown()
    {
        this.shutdown = true;
    }

    private List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(int cloudId, String batchId)
    {
        List<OfficeRestoreFileInfo> list = utilServiceObj.getOfficeRestoreFileInfoFromListForBatchId(cloudId, batchId);

        if (CollectionUtils.isEmpty(list))
        {
            return new ArrayList<OfficeRestoreFileInfo>();
        } else
        {
            return list;
        }
    }

}
