package com.pg.controller;

import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.paracloud.element.RestoreProgressEventsElement;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class CommonDownloadController extends BaseController {
    
    private static Logger logger = LogManager.getLogger(CommonDownloadController.class);

    @Autowired
    private UtilService utilService;

    @Autowired
    private DownloadService downloadService;


    // This service creates events for restore
    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEvents/", method = RequestMethod.POST)
    public ModelAndView createRestoreActions(@PathVariable("cloudName") String pathCloudName,
            @RequestBody RestoreEventsElement restoreEventsElement, HttpServletRequest request,
            HttpServletResponse response) {
        String cloudName = pathCloudName;
        ModelAndView modelAndView = new ModelAndView();
        logger.debug(restoreEventsElement.isRestoreLinks()
                + "calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  to edit action"
                + restoreEventsElement.getActionBy());
        try {
            Cloud cloud = utilService.getCloud(1);
            int cloudId = cloud.getCloudId();
            cloudName = cloud.getCloudName();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            String azrToken = request.getHeader("azuretToken");
            if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
                return null;
            }
            String currentUser = request.getHeader("currentUser");
            if (StringUtils.isNotEmpty(currentUser)) {
                currentUser = decodeBase64UTFString(currentUser);
            }
        logger.debug(restoreEventsElement.getActionOnDeviceUUID()
                + "calling clouds/{cloudName}/eventHub/events/...  to edit action"
                + restoreEventsElement.getDestinationDeviceUUID());
            Device device = utilService.getDeviceForUUID(cloudId, restoreEventsElement.getActionOnDeviceUUID());
            Device destinationDevice = utilService.getDeviceForUUID(cloudId,
                    restoreEventsElement.getDestinationDeviceUUID());
            if (device == null && !restoreEventsElement.isGlobalSearch()) {
                response.setStatus(406);
                logger.error("...invalid device.....");
                return null;
            }
            logger.debug(restoreEventsElement.getFileElement().isFolder() + "..sss...backupid.. dev.. "
                    + restoreEventsElement.getFileElement().getBackupId() + "....."
                    + restoreEventsElement.getFileElement().isDevice() + "..office policy name:" + restoreEventsElement.getOfficePolicyName() );
            logger.debug(restoreEventsElement.isSuspendBackup() + "..sss...actionby.... "
                    + restoreEventsElement.getActionBy().toString());
            logger.debug("...restorepointid....." + restoreEventsElement.getRestorePointId());

            if (StringUtils.isEmpty(restoreEventsElement.getFileElement().getFileCompletePath())) {
                logger.debug("....restore-update....");
                if (!StringUtils.isEmpty(restoreEventsElement.getFileElement().getBackupId())) {
                    logger.debug("....restore-update1....");
                    BackUpImage bkpImage = utilService.getBackupImageFile(cloudId,
                            restoreEventsElement.getFileElement().getBackupId(), device);
                    logger.debug("....restore-update2....");
                    if (bkpImage != null) {
                        logger.debug("....restore-update3....");
                        restoreEventsElement.getFileElement()
                                .setFileCompletePath(bkpImage.getDevicePath() + "/" + bkpImage.getFileName());
                    }
                }
            }
            RestoreEventsElement updateRestoreEvents = null;
            String deviceUUID = restoreEventsElement.getActionOnDeviceUUID();
            if (restoreEventsElement.getDestinationDeviceUUID() != null) {
                deviceUUID = restoreEventsElement.getDestinationDeviceUUID();
            }
            BackupBatch batch = utilService.getBackupBatchForStatusandDeviceUUID(cloudId, "STARTED",
                    restoreEventsElement.getActionOnDeviceUUID());
            if (batch != null) {
                logger.debug("....batch alredy exists..");
                response.setStatus(417);
                return null;
            }

            if (device != null ) {
                updateRestoreEvents = utilService.updateRestoreEvents(cloudId, restoreEventsElement,
                        device.getUserName(), device.getDeviceType());
            } else {
                updateRestoreEvents = utilService.updateRestoreEvents(cloudId, restoreEventsElement,
                        null, null);
            }

            if (updateRestoreEvents != null) {
                logger.debug("....inplace restore..failed..");
                modelAndView.addObject(updateRestoreEvents);
                response.setStatus(417);
                return modelAndView;
            }
            logger.debug("....latest inplace restore...." + restoreEventsElement.isRestoreLinks());
            String restorePath = "in place restore ";
            if (!restoreEventsElement.isInPlaceRestore()) {
                restorePath = restoreEventsElement.getDestinationPath();
            }
            
            String actionOnUser = constructActionOnUser(device,destinationDevice,restoreEventsElement, false);

            if (destinationDevice == null) {
                if (StringUtils.isNotEmpty(restoreEventsElement.getEventType())
                        && restoreEventsElement.getEventType().equalsIgnoreCase("LARGE_FILE_DOWNLOAD")) {
                    String action = "Downloaded Item";
                    String filePath = restoreEventsElement.getFileElement().getFileCompletePath();
                    String fileName = restoreEventsElement.getFileElement().getFileName();
                    fileName = decodeBase64UTFString(fileName);
                    if (!StringUtils.isEmpty(filePath) && !filePath.startsWith("null")) {
                        filePath = decodeBase64UTFString(filePath);
                    }
                    int actionType = 11;
                    saveAuditHistory(filePath, fileName, currentUser, cloud, action, actionType,
                            device != null ? device.getDeviceName() : null);
                } else {
                    utilService.saveStatisticToDatabase(cloudId, cloudName, "exported pst for", currentUser,
                            actionOnUser, "Portal", System.currentTimeMillis(), 92);
                }
            } else {
                utilService.saveStatisticToDatabase(cloudId, cloudName, "initiated restore for", currentUser,
                        actionOnUser, "Portal", System.currentTimeMillis(), 92);
            }
            
            response.setStatus(200);
        } catch (Exception e) {
            logger.error(".....errorr trying ...", e);
            response.setStatus(500);
        }
        return modelAndView;
    }

    
    // This service is for fetching restore progress
    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEventsProgress/{deviceUUID}", method = RequestMethod.GET)
    public ModelAndView getRestoreProgressEvents(@PathVariable("cloudName") String pathCloudName,
            @PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
        String cloudName = pathCloudName;
        ModelAndView modelAndView = new ModelAndView();
        response.setContentType("text/html; charset=UTF-8");
        logger.debug(
                "calling versions/{versionNumber}/clouds/{cloudName}/restoreEventsProgress/...  to get restoreEvents of "
                        + deviceUUID);
        try {
            Cloud cloud = utilService.getCloud(1);
            int cloudId = cloud.getCloudId();
            cloudName = cloud.getCloudName();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            String azrToken = request.getHeader("azuretToken");
            if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
                return null;
            }
            String loginUserName = request.getHeader("loginUserName");
            String batchId = request.getHeader("batchId");
            logger.debug(batchId + ".... deviceuuid and user latest ..." + deviceUUID + "...." + loginUserName);
            RestoreProgressEvents restoreProgressEvents = utilService.getRestoreEventProgressByUUID(cloudId, deviceUUID,
                    loginUserName);
            RestoreProgressEventsElement restoreProgressEventsElement = null;
            
            BackupBatch backupBatch = null;
            if (!StringUtils.isEmpty(batchId)) {
                backupBatch = utilService.getBackupBatchById(cloudId, batchId);
                logger.debug(batchId + ".... deviceuuid and usernot empty ..." + backupBatch);
            }
            if (backupBatch != null && !StringUtils.isEmpty(backupBatch.getRestoreSessionId())) {
            	logger.debug(backupBatch.getMsRestoreStatus() + ".... deviceuuid and usernot empty1 ..." + backupBatch.getRestoreSessionId());
            	restoreProgressEventsElement = new RestoreProgressEventsElement();
            	 logger.debug(batchId + ".... deviceuuid and usernot empty2 ..." + backupBatch.getRestoreSessionId());
            	String status = backupBatch.getMsRestoreStatus();
            	restoreProgressEventsElement.setRapidRestoreStatus(status);
            	restoreProgressEventsElement.setMsRestore(true);
            	logger.debug(backupBatch.getStatus() + ".... deviceuuid and usernot empty 3..." + backupBatch.getRestoreSessionId());
            	modelAndView.addObject(restoreProgressEventsElement);
                if (backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.COMPLETED.name())) {
                    response.setStatus(202);
                } else {
                    response.setStatus(200);
                }
                return modelAndView;
            } else if (backupBatch != null && backupBatch.isMsBatch()) {
            	logger.debug(batchId + ".... deviceuuid and usernot empty ..." + backupBatch.isMsBatch());
            	restoreProgressEventsElement = new RestoreProgressEventsElement();
            	restoreProgressEventsElement.setRapidRestoreStatus("activating");
            	restoreProgressEventsElement.setMsRestore(true);
            	 logger.debug(batchId + ".... deviceuuid and usernot empty 3..." + backupBatch.getRestoreSessionId());
            	modelAndView.addObject(restoreProgressEventsElement);
                if (backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.COMPLETED.name())) {
                    response.setStatus(202);
                } else {
                    response.setStatus(200);
                }
            }
            if (restoreProgressEvents == null) {
                logger.error("... restore not started ... ");
                restoreProgressEventsElement = new RestoreProgressEventsElement();
                restoreProgressEventsElement.setDeviceUUID(deviceUUID);
                restoreProgressEventsElement.setFolderName("");
                restoreProgressEventsElement.setUserName("");
                restoreProgressEventsElement.setCurrentFolderPath(""); 
                restoreProgressEventsElement.setRestoredFiles(0L);
                restoreProgressEventsElement.setRestoredFilesForFolder(0L);
                restoreProgressEventsElement.setRestoredPctForFolder(0L);
                restoreProgressEventsElement.setSize(0L);
                restoreProgressEventsElement.setSubject("");
                restoreProgressEventsElement.setTotalNoOfFilesForRestore(0L);
                restoreProgressEventsElement.setTotalNoOfRestoreFilesForFolder(0L);
                restoreProgressEventsElement.setTotalRestorePct(0L);
                modelAndView.addObject(restoreProgressEventsElement);
                logger.debug("... backupbatch id ...." + batchId);
                if (StringUtils.isEmpty(batchId) || "undefined".equalsIgnoreCase(batchId)) {
                    response.setStatus(204);
                } else if (backupBatch != null && "RESTORE".equals(backupBatch.getJobType())) {
                    response.setStatus(202);
                }
            } else {
                restoreProgressEventsElement = new RestoreProgressEventsElement();
                BeanUtils.copyProperties(restoreProgressEvents, restoreProgressEventsElement);
                restoreProgressEventsElement.setBatchId(restoreProgressEvents.getBatchId());
                if (restoreProgressEventsElement.getTotalNoOfFilesForRestore() != 0
                        && restoreProgressEventsElement.getRestoredFiles() != 0) {
                    restoreProgressEventsElement.setTotalRestorePct(
                            getPercentageCompleted(restoreProgressEventsElement.getTotalNoOfFilesForRestore(),
                                    restoreProgressEventsElement.getRestoredFiles()));
                } else {
                    restoreProgressEventsElement.setTotalRestorePct(0L);
                }
                if (restoreProgressEventsElement.getRestoredFilesForFolder() != 0
                        && restoreProgressEventsElement.getTotalNoOfRestoreFilesForFolder() != 0) {
                    restoreProgressEventsElement.setRestoredPctForFolder(
                            getPercentageCompleted(restoreProgressEventsElement.getTotalNoOfRestoreFilesForFolder(),
                                    restoreProgressEventsElement.getRestoredFilesForFolder()));
                } else {
                    restoreProgressEventsElement.setRestoredPctForFolder(0L);
                }
                logger.debug("....pct... " + restoreProgressEventsElement.getTotalNoOfFilesForRestore() + "...."
                        + restoreProgressEventsElement.getRestoredFiles() + "...."
                        + restoreProgressEventsElement.getTotalRestorePct());
                modelAndView.addObject(restoreProgressEventsElement);
                response.setStatus(200);
            }

        } catch (Exception e) {
            logger.error("An exception occurred ={}", e);
            response.setStatus(500);
            return null;
        }
        return modelAndView;
    }

    
    private long getPercentageCompleted(long totalNoOfFiles, long noOfFilesRemaining) {
        logger.debug(
                "..calling getPercentageCompleted.." + totalNoOfFiles + "...." + noOfFilesRemaining);
        long percentage = 100;
        
        percentage = (noOfFilesRemaining * 100) / totalNoOfFiles;
        logger.debug("..percentage.." + percentage);
        return percentage;
    }

    @Deprecated
    @RequestMapping(value = "/cloud/{cloudName}/inPlaceRestore/mail/", method = RequestMethod.GET)
    public void inPlaceRestoreForMail(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
            HttpServletResponse response) {
        logger.debug(" ... start of inplace restore  ....");
        request.getHeader("user-agent");
        try {
            DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
            String loginUserName = request.getParameter("loginUserName");
            String deviceUUID = request.getParameter("deviceUUID");
            String userName = request.getParameter("userName");
            if(userName==null || userName.equalsIgnoreCase("undefined")) {
                userName = "shared.mailbox@company.example";
            }
            if (StringUtils.isEmpty(deviceUUID)) {
                deviceUUID = request.getHeader("deviceUUID");
            }
            loginUserName = decodeBase64UTFString(loginUserName);
            logger.debug(deviceUUID + "..uuid ....loginUserName..." + loginUserName + "...." + userName);
            Cloud cloud = utilService.getCloud(1);
            int cloudId = cloud.getCloudId();
            String token = request.getHeader("token");
            String azrToken = request.getHeader("azuretToken");
            if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
                return;
            }
            boolean isFolder = false;
            if (request.getParameter("isFolder") != null) {
                isFolder = Boolean.parseBoolean(request.getParameter("isFolder"));
            }
            String backupId = request.getParameter("backupID");
            logger.debug(isFolder + " bool <<<Downloading backup file>>>" + backupId);
            downloadFileTO.setBackupID(backupId);
            downloadFileTO.setActionBy(loginUserName);
            if (StringUtils.isEmpty(downloadFileTO.getUserName())) {
                downloadFileTO.setUserName(loginUserName);
            }
            
            User user = utilService.getUserInfoByName(1, userName);
            logger.debug("....user..... "+user.getUserName());
            BackupFile backupFile = downloadService.getBackupFileForId(cloud.getCloudId(), userName, backupId);
            if (backupFile == null) {
                logger.error(".... mail does not exists.... ");
                response.setStatus(507);
                return;
            }
            MailBackupBatch backupBatch = utilService.getMailBackupBatch(cloud.getCloudId(),
                    backupFile.getDeviceUUID());
            if (backupBatch != null) {
                logger.error(".... Already a restore is  running .... ");
                response.setStatus(455);
                return;
            }
            backupBatch = new MailBackupBatch();
            backupBatch.setStatus(MailBackupBatch.STATUS.STARTED.name());
            backupBatch.setDeviceUUID(backupFile.getDeviceUUID());
            backupBatch.setBackupId(backupFile.getBackupId().toString());
            backupBatch.setFolder(isFolder);
            backupBatch.setUserName(userName);
            backupBatch.setOfficePolicyName(user.getOneDrivePolicyName());
            backupBatch.setRestoreByUserName(loginUserName);
            EventHub eventHub = new EventHub();
            eventHub.setActionBy(loginUserName);
            eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());
            eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());
            eventHub.setActionToUserName(backupFile.getUserName());
            eventHub.setActionToDeviceUUID(backupFile.getDeviceUUID());
            eventHub.setOdStatus(EventHub.ODSTATUS.RESTORE_STARTED.toString());
            utilService.saveMailBackupBatch(cloud.getCloudId(), backupBatch, eventHub);
            response.setStatus(200);
        } catch (Exception e) {
            logger.error("..... UNALBE TO INITIATE A RESTORE .... " + e.getMessage());
            response.setStatus(500);
        }
        logger.debug(" ... end of inplace restore  ....");

    }
    
    private void saveAuditHistory(String filePath, String fileName, String loginUserName, Cloud cloud, String action, int actionType, String assetName) {
        if (!StringUtils.isEmpty(loginUserName)) {
            AuditHistory auditHistory = new AuditHistory();
            auditHistory.setAction(action.toString());
            auditHistory.setActionByUserName(loginUserName);
            if (!StringUtils.isEmpty(filePath) && !filePath.startsWith("null")) {
                if(!StringUtils.isEmpty(assetName)) {
                    auditHistory.setActionOnObject(filePath + "/" + fileName + " for asset name : " +assetName);
                }else {
                    auditHistory.setActionOnObject(filePath + "/" + fileName);    
                }
            } else {
                if(!StringUtils.isEmpty(assetName)) {
                    auditHistory.setActionOnObject(fileName + " for asset name : " +assetName);
                }else {  
                    auditHistory.setActionOnObject(fileName);
                }
                
            }
            auditHistory.setTimestamp(System.currentTimeMillis());
            auditHistory.setActionUsingObject("Portal");
            auditHistory.setActionType(actionType);
            logger.debug("Action type"+auditHistory.getActionType());
            utilService.saveAudit(cloud.getCloudId(), auditHistory);
        }
    }
    
    private void saveAuditHistoryMC(DownloadFileTO downloadFileTO, String loginUserName, Cloud cloud, String mcName, String action, int actionType) {
        if (!StringUtils.isEmpty(loginUserName)) {
            AuditHistory auditHistory = new AuditHistory();
            if(mcName.startsWith("_mc_")) {
                mcName = mcName.replaceFirst("_mc_", "");
            }
            auditHistory.setAction(action.toString());
            auditHistory.setActionByUserName(loginUserName);
            auditHistory.setActionOnObject(downloadFileTO.getFilePath() + "/" +  downloadFileTO.getFileName() + " from minicloud " +mcName);
            auditHistory.setTimestamp(System.currentTimeMillis());
            auditHistory.setActionUsingObject("Portal");
            auditHistory.setMiniCloud(true);
            auditHistory.setMcName(mcName);
            auditHistory.setActionType(actionType);
            logger.debug("Action type"+auditHistory.getActionType());
            utilService.saveAudit(cloud.getCloudId(), auditHistory); 
        }
    }
    
    private DownloadTO backupFileDownloadForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName,
			HttpServletResponse response, String browserType, boolean isView) {
		if (!downloadFileTO.isFolder()) {
			return downloadService.downloadBackupFileForPortal(downloadFileTO, cloud, cloudName, response, browserType, isView);
		} else {
			return downloadService.downloadBackupFolderForPortal(downloadFileTO, cloud, response, browserType, true, false);
		}
	}
}
