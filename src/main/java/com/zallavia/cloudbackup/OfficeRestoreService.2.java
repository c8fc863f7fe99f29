package com.zallavia.cloudbackup;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.microsoft.graph.requests.ListCollectionPage;
import com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.Graph;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.exception.RestoreEventDeletedException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import microsoft.exchange.webservices.data.core.ExchangeService;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;

public enum OfficeRestoreService {
  GETINST;

  static final Logger logger = LogManager.getLogger(OfficeRestoreService.class);

  UtilService utilServiceObj;

  SyncDownloadService syncDownloadService;

  DownloadService downloadService;

  private Set<String> fileUnderProcess = new HashSet<String>();
  private Set<String> batchUnderProcess = new HashSet<String>();
  private String ewsToken = null;

  public void restoreBatch(RestoreEvents restoreEvents, Cloud cloudval) {

    int cloudId = cloudval.getCloudId();
    logger.debug("... inside-restore ....." + restoreEvents.getId());

    String deviceUUID = restoreEvents.getActionOnDeviceUUID();
    BackupBatch backupBatch = new BackupBatch();

    BeanUtils.copyProperties(restoreEvents, backupBatch);

    backupBatch.setId(restoreEvents.getId());

    String policyName = backupBatch.getOdbPolicyName();

    backupBatch.setUserName(restoreEvents.getActionBy());
    BackupBatch pbBkpBatch =
        utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());
    String destinationUserIdForOneDriveRestore = restoreEvents.getDestinationUserIdForOneDriveRestore();

    int uploadedFiles = 0;
    boolean c2cRestore = false;
    if ((null != restoreEvents.getOfficePolicyName())
        && (restoreEvents.getOfficePolicyName().equalsIgnoreCase("pb-endpoint-to-onedrive-restore"))) {
      c2cRestore = true;
    }

    if (pbBkpBatch != null) {
      String[] parts = pbBkpBatch.getUploadedFiles().split("/");
      try {
        uploadedFiles = Integer.parseInt(parts[0]);

      } catch (Exception e) {
        logger.trace("Exception  :" + e);
        logger.error("Exception  :" + e.getMessage());

      }

      logger.debug(pbBkpBatch.getUploadedSize() + "....prev files ... " + uploadedFiles);
    }
    logger.debug("....prev files ... " + uploadedFiles);
    Device device = utilServiceObj.getDeviceForUUID(cloudId, deviceUUID);

    boolean isOutlookDevice = false;
    boolean isSPDevice = false;

    ExchangeService service = null;
    Map<String, String> existingFolders = new HashMap<>();

    if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
      isSPDevice = true;
    }
    if (isSPDevice) {
      String decodedDeviceUUId = decodeBase64UTFString(restoreEvents.getDestinationDeviceUUID());
      logger.debug("...desitnationuuuid...." + decodedDeviceUUId);
    }
    // endpoint restore without a destination goes to a dated EndPointRestore folder
    if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.BACKUP.name())
        && StringUtils.isEmpty(restoreEvents.getDestinationPath())) {
      restoreEvents.setDestinationPath("EndPointRestore/" + device.getDeviceName() + "/"
          + getDateInFormat(System.currentTimeMillis()));
    }


    if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
      isOutlookDevice = true;

      logger.debug("....before getting ews app....");
      EWSAppSetting appSetting = utilServiceObj.getEwsAppSettingDetail(cloudId);

      logger.debug("....before getting ews app....");
      getEWSAccesToken(appSetting, false);
      String token = ewsToken;
      String userNameVal = device.getUserName();


      logger.debug("....after1..." + userNameVal);
      if (!restoreEvents.getDestinationDeviceUUID().equalsIgnoreCase(device.getDeviceUUID())) {
        Device destDevice =
            utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
        if (destDevice != null) {
          userNameVal = destDevice.getUserName();
        }
      }
      User userObj = utilServiceObj.getUserInfoByName(1, userNameVal);
      logger.debug("....after2 latest..." + userObj);
      String userMail = userObj.getEmailId();
      // use the user's mail as the account id when present
      if (!StringUtils.isEmpty(userMail)) {
        appSetting.setAccountId(userMail);
      }

      logger.debug("....after4..." + appSetting.getAccountId());
      service = getAuthenticatedService(token, appSetting.getAccountId());
      logger.debug("....after5..." + appSetting.getAccountId());
      existingFolders = getExistingFolders(service, userMail);
      logger.debug("....after6...");

    }

    String cloudName = cloudval.getCloudName();
    String userName = restoreEvents.getUserName();

    BackUpImage backupImage = null;

    if (userName == null) {
      return;
    }

    logger.debug("....after5...");

    if (!restoreEvents.isDevice()) {
      backupImage = downloadService.getBackupImageForId(cloudval.getCloudId(), device,
          restoreEvents.getFileInfo().getId());
      logger.debug(backupImage.getFileName() + "....after6..." + backupImage.isPresent() + "..."
          + backupImage.getDevicePath());
      logger.debug(backupImage.getId().toString() + "....after6a...");

      if (isOutlookDevice && !backupImage.isPresent()) {
        // get present backupimage
        backupImage =
            downloadService.getPresentBackupImageForFilePathNameMd5(cloudId, device, backupImage);
      }

      if (backupImage == null) {
        logger.error("...... no file to restore....");
        return;
      }


    }
    logger.debug("....after7...");

    boolean isFolder = false;
    boolean isDevice = false;
    String restoreFolder = "";
    if (restoreEvents.isDevice()) {
      isDevice = true;
    } else if (backupImage.isFolder()) {

      if (!StringUtils.isEmpty(backupImage.getFileName())
          && StringUtils.isEmpty(backupImage.getDevicePath())
          && backupImage.getFileName().equalsIgnoreCase("Files")) {
        isDevice = true;
      } else {
        isFolder = true;
      }
    }

    boolean singleFileRestore = false;
    boolean folderRestore = false;
    logger.debug("......device or folder or file..." + isDevice + "...." + isFolder);

    if (isDevice) {
      restoreFolder = "All Folders";
    } else if (isFolder) {
      restoreFolder = backupImage.getDevicePath() + "/" + backupImage.getFileName();
      folderRestore = true;
    } else {
      restoreFolder = backupImage.getFileName();
      singleFileRestore = true;
    }

    if (restoreFolder.startsWith("null/")) {
      restoreFolder = restoreFolder.replaceAll("null/", "");
    }
    Set<String> folderSet = new HashSet<String>();
    if (pbBkpBatch == null) {
      RestoreBackUpImage restoreBackUpImage = new RestoreBackUpImage();
      if (null != backupImage) {

        BeanUtils.copyProperties(backupImage, restoreBackUpImage);
      }
      if (isOutlookDevice && restoreEvents.isRestoreDeletedFiles()) {
        updateAllFilesforRestore(restoreEvents, cloudval, cloudId, device, cloudName, userName,
            restoreBackUpImage, isFolder, isDevice, folderSet, restoreEvents.isRestoreDeletedFiles());
      } else {
        updateAllFilesforRestore(restoreEvents, cloudval, cloudId, device, cloudName, userName,
            restoreBackUpImage, isFolder, isDevice, folderSet, false);
      }
    }

    List<OfficeRestoreFileInfo> fileInfoList =
        getOfficeRestoreFileInfoFromListForBatchId(1, restoreEvents.getId().toString());

    if (CollectionUtils.isEmpty(fileInfoList)) {
      fileInfoList = new ArrayList<>();
      logger.debug(".... no files to process for batch ... ");

    }
    logger.debug(
        ".....deviceuser and type...." + device.getUserName() + "...." + device.getDeviceType());

    OfficeBackupPolicy officeBackupPolicy = utilServiceObj.getOfficeBackupPolicyForUser(cloudId,
        device.getUserName(), device.getDeviceType());
    boolean createMailLinkEnabled = false;
    boolean isInPlaceArchiveBackupEnabled =
        isInPlaceArchiveBackupEnabled(cloudval.getCloudCustomisableDetails());
    if (!isInPlaceArchiveBackupEnabled && (null != officeBackupPolicy)) {
      officeBackupPolicy.setInPlaceMailArchiveEnabled(false);

    }
    if (null != officeBackupPolicy
        && device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
      createMailLinkEnabled = officeBackupPolicy.isCreateMailLinkEnabled();
    }
    long totalSizeToUpload = 0;
    long totalNumberOfFiles = 0;
    AtomicLong restoredSize = new AtomicLong(0);
    AtomicLong newRestoredSize = new AtomicLong(0);

    logger.debug(totalNumberOfFiles + "....total size to restore fdf.&*&*... " + totalSizeToUpload);

    backupBatch.setTotalSizeToUpload(totalSizeToUpload);


    if (pbBkpBatch != null) {
      backupBatch.setTotalSizeToUpload(pbBkpBatch.getTotalSizeToUpload());
      backupBatch.setTotalNoOfFiles(pbBkpBatch.getTotalNoOfFiles());
      backupBatch.setBatchStartTimestamp(pbBkpBatch.getBatchStartTimestamp());
      backupBatch.setUploadedSize(pbBkpBatch.getUploadedSize());

      restoredSize.set(
          pbBkpBatch.getUploadedSize() != null ? Long.valueOf(pbBkpBatch.getUploadedSize()) : 0);

    }

    else {
      String path = restoreFolder;
      if (restoreFolder.equalsIgnoreCase("All Folders")) {
        path = "";
      }

      if (isDevice || backupImage.isFolder()) {
        String restoreDataBefore = String.valueOf(restoreEvents.getRestoreDataBefore());
        long[] longObj = utilServiceObj.getLatestRestorableSizeRecursive(cloudId, cloudName, device,
            path, restoreDataBefore, restoreEvents.isRestoreDeletedFiles(), isOutlookDevice);

        totalSizeToUpload += longObj[0];
        totalNumberOfFiles += longObj[1];
      }

      else {
        totalSizeToUpload = backupImage.getSize();
        totalNumberOfFiles = 1L;
      }

      if (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
        totalSizeToUpload = totalSizeToUpload / 1024;
      }
      backupBatch.setTotalNoOfFiles("" + totalNumberOfFiles);
    }

    backupBatch.setDeviceUUID(device.getDeviceUUID());

    startBackupBatch(backupBatch, cloudval, uploadedFiles);

    logger.debug(totalSizeToUpload + ".... ss before save history...." + backupBatch.getUserName());

    String restorePath = "";
    boolean restoredInDiffPath = false;
    if (restoreEvents.isInPlaceRestore()) {
      restorePath = "In place Restore";
      restoredInDiffPath = true;
    } else {
      // Use destination path
      restorePath = restoreEvents.getDestinationPath();

    }

    String destinationDeviceUUID = restoreEvents.getDestinationDeviceUUID();

    logger.debug("..... device before restore..... " + destinationDeviceUUID);


    Device destDevice = null;
    if (isSPDevice) {

      logger.debug("..dest device...." + userName);
      destDevice = utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
    } else {

      destDevice = utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
    }

    logger.debug("..... device after..... " + destDevice);

    logger.debug(".....#restoreFolder# 1..." + restoreFolder);
    backupBatch.setId(restoreEvents.getId());
    NotifierEmailBodyElement notifierEmailBodyElement = new NotifierEmailBodyElement();
    notifierEmailBodyElement.setDeviceName(device.getDeviceName());
    notifierEmailBodyElement.setRestoreFolder(restoreFolder);
    User user = utilServiceObj.getUserInfoByName(cloudId, userName);
    saveRestoreHistory(cloudId, restoreFolder, backupBatch, totalSizeToUpload + "", restorePath,
        restoredInDiffPath, device, destDevice, cloudName, notifierEmailBodyElement, user, destinationUserIdForOneDriveRestore);

    logger.debug(".....#restoreFolder# 2..." + restoreEvents.getId() + "...batch..." + backupBatch);
    int totalNoOfFilesToRestore = Integer.parseInt(backupBatch.getTotalNoOfFiles());
    saveRestoreProgress(cloudId, device.getDeviceUUID(), fileInfoList, restoreEvents.getActionBy(),
        restoreEvents.getId().toString(), totalNoOfFilesToRestore, uploadedFiles);
    logger.debug(restoreEvents.getActionOnDeviceUUID() + "....deviceuuid..."
        + restoreEvents.getDestinationDeviceUUID());

    RestoreProgressEvents restoreProgressEvents =
        utilServiceObj.getRestoreProgresByDeviceUUID(cloudId, device.getDeviceUUID(), restoreEvents.getActionBy());

    logger.debug(restoreProgressEvents.getRestoredFiles() + "....after save history ...." + fileInfoList.size());



    int errorCode = 0;
    Iterator<OfficeRestoreFileInfo> iterator = fileInfoList.iterator();

    Iterator<OfficeRestoreFileInfo> iterator1 = fileInfoList.iterator();
    AtomicInteger restoredFiles = new AtomicInteger((int) restoreProgressEvents.getRestoredFiles());
    restoredSize = new AtomicLong(Long
        .valueOf(backupBatch.getUploadedSize() == null ? "0" : backupBatch.getUploadedSize()));
    String currentRestorePath = "";
    long currentFolderRestoredFiles = 0L;
    AtomicBoolean isBatchStopped = new AtomicBoolean(false);
    boolean isFoldersCreated = false;

    ThreadFactoryBuilder factoryBuilder =
        new ThreadFactoryBuilder().setNameFormat("c2cupload-$$%d$$");

    ExecutorService multiPartUploadService = Executors.newFixedThreadPool(10, factoryBuilder.build());
    CompletionService<BackupFile> pool = new ExecutorCompletionService<>(multiPartUploadService);

    TimerTask backupTimerTask = null;
    Timer backupTimer = null;
    Device destDeviceObj = destDevice;
    if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.BACKUP.name())) {

      Runnable runnable = () -> {
          utilServiceObj.updateRapidRestoreProgress(cloudId, device.getDeviceUUID(),
              restoreEvents.getActionBy(), "", 0L, "STARTED");

          BackUpImage backupImage1 = null;
          String currentRestorePathForLink = "";
          String user1 = restoreEvents.getUserName();
          String driveUserName1 = "";
          String driveId1 = "";
          long totalNoOfRapidRestoredFiles = 0;

          String userName1 = restoreEvents.getUserName();
          if (!restoreEvents.isDevice()) {
            backupImage1 = downloadService.getBackupImageForId(cloudval.getCloudId(), device,
                restoreEvents.getFileInfo().getId());
            if (backupImage1 == null) {
              logger.debug("...... no file to restore....");
              return;
            }
          }

          if (!restoreEvents.getActionOnDeviceUUID()
              .equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
            Device device21 =
                utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
            if (device21 != null) {
              driveUserName1 = device21.getUserName();
            }
          }


          logger.debug("**************devusername*******" + driveUserName1);

          if (StringUtils.isNotEmpty(destinationUserIdForOneDriveRestore)) {
            driveUserName1 = destinationUserIdForOneDriveRestore;
          }
          logger.debug("**************devusername1*******" + driveUserName1);

          if (StringUtils.isEmpty(driveUserName1)) {
            driveUserName1 = userName1;
          }
          User destUser1 = utilServiceObj.getUserInfoByName(cloudId, driveUserName1);
          logger.debug(destUser1 + "**************devusername2*******" + userName1);
          driveId1 = OneDriveUtil.getDriveForC2CUser(cloudId, destUser1.getEmailId());

          if (driveId1.equalsIgnoreCase("404")) {
            utilServiceObj.updateRapidRestoreProgress(cloudId, device.getDeviceUUID(),
                restoreEvents.getActionBy(), "", 0L, "FAILED");
            return;
          }

          while (iterator1.hasNext()) {
            OfficeRestoreFileInfo item1 = iterator1.next();

            RestoreEvents restoreEventsObj1 =
                utilServiceObj.getRestoreEventByUUID(cloudId, restoreEvents.getActionOnDeviceUUID());

            if (restoreEventsObj1 != null) {
              logger.debug(
                  backupBatch.getId().toString() + "...inside while loop after msg ... " + item1);
              try {
                List<BackUpImage> backupImagesFolderFile1 = new ArrayList<>();
                if (restoreEvents.isDevice() || backupImage1.isFolder()) {
                  // get all files from path if folder it use full
                  // path else use file path
                  if (StringUtils.isNotEmpty(item1.getFilePath())) {

                    AtomicInteger skipval = new AtomicInteger(0);
                    logger.debug("....files2  ..." + item1.getFilePath());


                    backupImagesFolderFile1 = utilServiceObj.getRestBackupFilesForGivenPathfromBackupImage(cloudId,
                        cloudName, item1.getFilePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + item1.getFileName(),
                        destDeviceObj, String.valueOf(restoreEvents.getRestoreDataBefore()),
                        restoreEvents.isRestoreDeletedFiles(), false, skipval);

                    logger.debug("....files2 completed ..." + item1.getFilePath());

                  } else {
                    AtomicInteger skipval = new AtomicInteger(0);
                    logger.debug("...." + device.getDeviceUUID() + "....files3  ..."
                        + item1.getFilePath() + "...." + item1.getFileName());


                    backupImagesFolderFile1 = utilServiceObj.getRestBackupFilesForGivenPathfromBackupImage(cloudId,
                        cloudName, item1.getFileName(),
                        destDeviceObj, String.valueOf(restoreEvents.getRestoreDataBefore()),
                        restoreEvents.isRestoreDeletedFiles(), false, skipval);
                    logger.debug("....files3 completed  ..." + item1.getFilePath() + "...."
                        + item1.getFileName());

                  }
                } else {
                  BackUpImage restoreBackUpImage1 = new BackUpImage();
                  BeanUtils.copyProperties(backupImage1, restoreBackUpImage1);

                  backupImagesFolderFile1.add(restoreBackUpImage1);

                }
                logger.debug("backupImagesFolderFile list pvn:" + backupImagesFolderFile1.size());

                Iterator<BackUpImage> fileListIterator1 = backupImagesFolderFile1.iterator();

                while (fileListIterator1.hasNext() && !isBatchStopped.get()) {
                  try {

                    BackUpImage bkpImage1 = fileListIterator1.next();

                    if (!bkpImage1.isFolder()
                        && !"DELETED".equalsIgnoreCase(bkpImage1.getStatus())) {
                      bkpImage1.setSize(bkpImage1.getSize() * 1024L);
                      BackupFile backupFile1 = utilServiceObj.getBackupFileForId(cloudval.getCloudId(),
                          userName1, device, bkpImage1.getId().toString());

                      logger.debug(backupFile1.getFileName() + "...trying to download ... "
                          + backupFile1.getFilePath());


                      String path1 = backupFile1.getFilePath();
                      if (!StringUtils.isEmpty(restoreEvents.getDestinationPath())) {


                        String customPath1 = restoreEvents.getDestinationPath();
                        if (customPath1.startsWith("/")) {
                          customPath1 = customPath1.substring(1);
                        }
                        customPath1 = FilenameUtils.separatorsToUnix(customPath1);
                        customPath1 = customPath1.replaceAll("//", "/");

                        logger.debug(restoreEvents.isDevice() + "....eventsss..."
                            + restoreEvents.getFileInfo().isFolder());
                        logger.debug("...beforecustompath..." + customPath1);
                        customPath1 = customPath1.replaceAll(" ", "%20");

                        logger.debug("...aftercustompath..." + customPath1);
                        if (restoreEvents.isDevice()) {
                          path1 = customPath1 + "/" + path1;
                        } else if (restoreEvents.getFileInfo() != null
                            && !restoreEvents.getFileInfo().isFolder()) {
                          path1 = customPath1;
                        } else if (restoreEvents.getFileInfo() != null
                            && restoreEvents.getFileInfo().isFolder()) {

                          logger.debug("..folderest.....");
                          if (backupImage1 != null) {
                            logger.debug(path1 + "..folderest1....." + backupImage1.getFileName());

                            String finalPath1 =
                                path1.substring(path1.indexOf(backupImage1.getFileName()));
                            logger.debug(".....final path ....." + finalPath1.trim());
                            path1 = customPath1 + "/" + finalPath1;

                          }
                        }

                      }
                      String drivUserName1 = user1;
                      if (!restoreEvents.getActionOnDeviceUUID()
                          .equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
                        Device device21 = utilServiceObj.getDeviceForUUID(cloudId,
                            restoreEvents.getDestinationDeviceUUID());
                        if (device21 != null) {
                          drivUserName1 = device21.getUserName();
                        }
                      }

                      if (StringUtils.isNotEmpty(destinationUserIdForOneDriveRestore)) {
                        drivUserName1 = destinationUserIdForOneDriveRestore;
                      }
                      logger.debug(" destination user name:" + drivUserName1
                          + restoreEvents.isInPlaceRestore() + "..... beforepath...." + path1);


                      if (restoreEvents.isInPlaceRestore()) {
                        path1 = path1.replaceFirst("Files", "");
                      }

                      createLinkUrlInOnedrive(deviceUUID, user1, bkpImage1, path1, destUser1.getEmailId(), driveId1);

                      logger.debug(".......devpath1..." + currentRestorePathForLink + "...."
                          + backupFile1.getFilePath());

                      currentRestorePathForLink =
                          backupFile1.getFilePath() + "/" + backupFile1.getFileName();


                      totalNoOfRapidRestoredFiles++;

                      if (totalNoOfRapidRestoredFiles % 10 == 0
                          || Integer.valueOf(backupBatch.getTotalNoOfFiles()).intValue() < 10) {

                        utilServiceObj.updateRapidRestoreProgress(cloudId, device.getDeviceUUID(),
                            restoreEvents.getActionBy(), currentRestorePathForLink,
                            totalNoOfRapidRestoredFiles, "STARTED");
                      }
                    }
                  } catch (Exception e2) {
                    logger.error("exception downloading...", e2);

                  }
                }
                utilServiceObj.updateRapidRestoreProgress(cloudId, device.getDeviceUUID(),
                    restoreEvents.getActionBy(), currentRestorePathForLink, totalNoOfRapidRestoredFiles,
                    "STARTED");
              } catch (Exception e2) {
                logger.error("Failed to handle the message!", e2);
                fileUnderProcess.remove(item1.getBackupId().toString());
              }
            } else {
              logger.error("... cancel the restore....");
              break;
            }

          }
          utilServiceObj.updateRapidRestoreProgress(cloudId, device.getDeviceUUID(),
              restoreEvents.getActionBy(), "-", totalNoOfRapidRestoredFiles, "COMPLETED");
          logger.debug(".. batch id completed for link creation...."
              + String.valueOf(backupBatch.getId()));
      };
      new Thread(runnable).start();

    }

    String driveUserName = "";
    if (!restoreEvents.getActionOnDeviceUUID()
        .equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
      Device device2 = utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
      if (device2 != null) {
        driveUserName = device2.getUserName();
      }
    }

    logger.debug(restoreEvents.getActionOnDeviceUUID() + ".....getActionOnDeviceUUID...."
        + restoreEvents.getDestinationDeviceUUID());
    logger.debug(".....dirveusername...." + driveUserName);

    if (StringUtils.isNotEmpty(destinationUserIdForOneDriveRestore)) {
      driveUserName = destinationUserIdForOneDriveRestore;
    }
    if (StringUtils.isEmpty(driveUserName)) {
      Device device2 = utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
      if (device2 != null) {
        driveUserName = device2.getUserName();
      }
    }
    User destUser = utilServiceObj.getUserInfoByName(cloudId, driveUserName);
    logger.debug(".....user device check...." + driveUserName);

    if (destUser != null && isSPDevice) {
      destUser = utilServiceObj.getUserInfoByName(cloudId, driveUserName);

      String deviceName = decodeBase64UTFString(restoreEvents.getDestinationDeviceUUID());
      logger.debug("...device name check...." + deviceName);

      if (!StringUtils.isEmpty(deviceName)) {
        user = utilServiceObj.getUserSite(cloudId, deviceName);
      }
    }

    if (destUser == null && isSPDevice) {
      // get device name and get user
      destUser = utilServiceObj.getUserInfoByName(cloudId, driveUserName);

      String deviceName = decodeBase64UTFString(restoreEvents.getDestinationDeviceUUID());
      logger.debug("...device name check...." + deviceName);

      if (!StringUtils.isEmpty(deviceName)) {
        user = utilServiceObj.getUserSite(cloudId, deviceName);
        destUser = user;
      }

    }

    if (user == null && isSPDevice) {
      Device device2 = utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());

      logger.debug("...device name check...." + device2);
      if (device2 != null) {
        user = utilServiceObj.getUserInfoByName(cloudId, device2.getUserName());
        destUser = user;
      }
    }
    String driveId = "";
    String pbDriveIdforSource = "";

    AtomicInteger submittedTasks = new AtomicInteger(0);
    AtomicInteger completedTasks = new AtomicInteger(0);


    StringBuilder restoringFileName = new StringBuilder();

    if (!isSPDevice && (CollectionUtils.isEmpty(cloudval.getCloudCredentials()) || c2cRestore)) {
      if (c2cRestore) {
        driveId = OneDriveUtil.getDriveForC2CUser(cloudId, destUser.getEmailId());
      } else {
        driveId = OneDriveUtil.getDriveForUser(cloudId, destUser.getEmailId());
      }

      String emailId = user.getEmailId();
      if (!StringUtils.isEmpty(user.getOdbLoginId())) {
        emailId = user.getOdbLoginId();
      }

      if (!StringUtils.isEmpty(user.getDestOdbLoginId())) {
        emailId = user.getDestOdbLoginId();
      }

      pbDriveIdforSource = OneDriveUtil.getPBFolderItemIdWithErrorCodeRestore(emailId);
      if (driveId.equalsIgnoreCase("404")) {
        isBatchStopped.set(true);
        errorCode = 404;
      }

    }

    checkC2CUploadStatus(pool, backupTimerTask, backupTimer, restoredFiles, restoredSize,
        completedTasks, restoringFileName);
    while (iterator.hasNext() && !isBatchStopped.get()) {
      // check if restore is stopped
      OfficeRestoreFileInfo item = iterator.next();

      RestoreEvents restoreEventsObj =
          utilServiceObj.getRestoreEventByUUID(cloudId, restoreEvents.getActionOnDeviceUUID());
      if (restoreEventsObj == null) {
        logger.error("... cancel the restore...." + restoreEvents.getActionOnDeviceUUID());
        errorCode = 1207;
        isBatchStopped.set(true);
        continue;

      }

      // get backup batch and check if it was stopped
      pbBkpBatch =
          utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());
      if (pbBkpBatch != null && StringUtils.isNotEmpty(pbBkpBatch.getErrorCode())
          && ((pbBkpBatch.getErrorCode().equals("1207")) || (pbBkpBatch.getErrorCode().equals("1992")))) {
          if (pbBkpBatch.getErrorCode().equals("1207")) {
            errorCode = Integer.parseInt("1207");
          } else {
            errorCode = Integer.parseInt("1992");
          }

          if (errorCode > 0) {
            break;
          }
          logger.debug(".....batch status current..." + pbBkpBatch.getErrorCode());
        }

      logger.debug(
          backupBatch.getId().toString() + "...inside while loop after msg ... " + item);
      try {


        // check if restore is completed else break the file complete
        // entry
        List<BackUpImage> backupImagesFolderFile = new ArrayList<>();
        AtomicInteger skipNum = new AtomicInteger();

        boolean downloadCompleted = false;

        int skipValue = (int) restoreProgressEvents.getRestoredFilesForFolder();

        // while loop for restore
        while (!downloadCompleted) {
          if (isDevice || isFolder) {
            skipNum.set(skipValue);

            // get all files from path if folder it use full path else use file path
            if (StringUtils.isNotEmpty(item.getFilePath())) {
              logger.debug(skipValue + "....files2  ..." + item.getFilePath());
              backupImagesFolderFile = utilServiceObj.getRestBackupFilesForGivenPathfromBackupImage(cloudId,
                  cloudName, item.getFilePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + item.getFileName(), device,
                  String.valueOf(restoreEvents.getRestoreDataBefore()),
                  restoreEvents.isRestoreDeletedFiles(), isOutlookDevice, skipNum);

              logger.debug("....files2 completed ..." + item.getFilePath());

            } else {
              logger.debug(userName + "...." + device.getDeviceUUID() + "....files3  ..."
                  + item.getFilePath() + "...." + item.getFileName());
              backupImagesFolderFile = utilServiceObj.getRestBackupFilesForGivenPathfromBackupImage(cloudId,
                  cloudName, item.getFileName(), device,
                  String.valueOf(restoreEvents.getRestoreDataBefore()),
                  restoreEvents.isRestoreDeletedFiles(), isOutlookDevice, skipNum);
              logger.debug("....files3 completed  ..." + item.getFilePath() + "...."
                  + item.getFileName());

            }
            skipValue = skipNum.get();

            logger.debug("skipValue:" + skipValue + "..filePath:" + item.getFilePath() + "/"
                + item.getFileName() + "....foldersandsize...." + backupImagesFolderFile.size());
          } else {

            BackUpImage restoreBackUpImage = new BackUpImage();
            BeanUtils.copyProperties(backupImage, restoreBackUpImage);
            backupImagesFolderFile.add(restoreBackUpImage);
            downloadCompleted = true;
          }
          if (backupImagesFolderFile.size() == 0) {
            downloadCompleted = true;
            skipValue = 0;
            restoreProgressEvents.setRestoredFilesForFolder(skipValue);
            continue;
          }
          Iterator<BackUpImage> fileListIterator = backupImagesFolderFile.iterator();

          // check if the restore is cancelled

          if (restoreEventsObj == null) {

            logger.error("... cancel the restore....");
            errorCode = 1207;
            isBatchStopped.set(true);
            downloadCompleted = true;
            continue;

          } else {

            while (fileListIterator.hasNext() && !isBatchStopped.get()) {
              try {
                restoreEventsObj =
                    utilServiceObj.getRestoreEventByUUID(cloudId, restoreEvents.getActionOnDeviceUUID());
                if (restoreEventsObj != null) {
                  boolean isFileRestored = false;
                  BackUpImage bkpImage = fileListIterator.next();

                  // if tomcat is stopping, wait 3 minutes and stop restoring
                  boolean isTomcatRunning = true;
                  if (null != MemoryStore.get("isTomcatRunning")) {
                    isTomcatRunning = (Boolean) MemoryStore.get("isTomcatRunning");
                  }
                  if (!isTomcatRunning) {
                    logger.error(
                        "....tomcat is stopping so do not restore files.......");
                    Thread.sleep(TimeUnit.MINUTES.toMillis(3));
                    return;
                  }

                  logger.debug(
                      "...restore fileval...." + bkpImage.getStatus() + "....."
                          + restoreEvents.isRestoreDeletedFiles());

                  if ("DELETED".equalsIgnoreCase(bkpImage.getStatus())) {
                    logger.debug("...skipping deleted mails...." + bkpImage.getDevicePath() + ".."
                        + bkpImage.getFileName());
                  }


                  if (!bkpImage.isFolder() && (restoreEvents.isRestoreDeletedFiles()
                      || !"DELETED".equalsIgnoreCase(bkpImage.getStatus()))) {
                    BackupFile backupFile = utilServiceObj.getBackupFileForId(cloudval.getCloudId(),
                        userName, bkpImage.getId().toString());

                    // overwrite it with actual one;

                    backupFile.setOdItemId(bkpImage.getOdItemId());
                    if (!backupFile.getId().equalsIgnoreCase(bkpImage.getId().toString())) {
                      bkpImage = utilServiceObj.getBackupImageFile(cloudId, backupFile.getId(),
                          destDeviceObj);
                    }

                    logger.debug(item.getBackupId() + "....oditemid..." + bkpImage.getOdItemId()
                        + "..." + destDevice.getDestCollection());

                    logger.debug(item.getFileName() + "...trying to download ... "
                        + backupFile.getEwsId());

                    logger.debug("....folderrestore...." + folderRestore);

                    boolean restoreLinks = restoreEvents.isRestoreLinks();
                    if (isOutlookDevice) {
                      String path = backupFile.getFilePath();
                      if (!StringUtils.isEmpty(restoreEvents.getDestinationPath())) {

                        String customPath = restoreEvents.getDestinationPath();

                        if (customPath.startsWith("/")) {
                          customPath = customPath.substring(1);
                        }
                        customPath = FilenameUtils.separatorsToUnix(customPath);
                        customPath = customPath.replaceAll("//", "/");

                        logger.debug(restoreEvents.isDevice() + "....eventsss..."
                            + restoreEvents.getFileInfo().isFolder());
                        if (restoreEvents.isDevice()) {
                          path = customPath + "/" + path;
                        } else if (restoreEvents.getFileInfo() != null
                            && !restoreEvents.getFileInfo().isFolder()) {
                          path = customPath;
                        } else if (restoreEvents.getFileInfo() != null
                            && restoreEvents.getFileInfo().isFolder()) {

                          logger.debug("..folderest.....");
                          if (backupImage != null) {

                            logger
                                .debug("..folderest1....." + backupImage.getFileName());

                            String finalPath =
                                path.substring(path.indexOf(backupImage.getFileName()));

                            logger.debug(customPath + ".....final path ....." + finalPath.trim());

                            path = customPath + "/" + finalPath;

                          }
                        }

                      }
                      userName = backupFile.getUserName();
                      User userObj = utilServiceObj.getUserInfoByName(1, userName);
                      String userMail = userObj.getEmailId();

                      String mailUserName = userMail;

                      if (!restoreEvents.getActionOnDeviceUUID()
                          .equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
                        Device device2 = utilServiceObj.getDeviceForUUID(cloudId,
                            restoreEvents.getDestinationDeviceUUID());
                        logger.debug("...diff user mail..."
                            + restoreEvents.getDestinationDeviceUUID());
                        if (device2 != null) {
                          userObj = utilServiceObj.getUserInfoByName(1, device2.getUserName());
                          userMail = userObj.getEmailId();
                          mailUserName = userMail;
                        }
                      }

                      logger.debug("....find user mail...." + mailUserName);
                      String userId = getUserId(mailUserName);

                      logger.debug(backupFile.getOdItemId() + ".....DOWNLOADCHUNKS1...." + path
                          + "..." + isFoldersCreated);

                      // create folders here
                      String idForFolder = "";

                      boolean caltaskCont = false;

                      if (path.contains("To Do")) {
                        caltaskCont = true;
                      } else if (path.contains("Contacts")) {
                        caltaskCont = true;
                      } else if (path.contains("Calendar")) {
                        caltaskCont = true;

                      }
                      logger.debug(caltaskCont + "....folderrestore...." + folderRestore);
                      if (!isFoldersCreated && !caltaskCont) {
                        String exiFolder = "";

                        if (!StringUtils.isEmpty(restoreEvents.getDestinationPath())) {

                          logger.debug(
                              "..foldercreation1....." + restoreEvents.getDestinationPath());
                          String customPath = restoreEvents.getDestinationPath();
                          customPath = FilenameUtils.separatorsToUnix(customPath);
                          customPath = customPath.replaceAll("//", "/");
                          if (customPath.startsWith("/")) {
                            customPath = customPath.substring(1);
                          }
                          customPath = FilenameUtils.separatorsToUnix(customPath);
                          customPath = customPath.replaceAll("//", "/");
                          customPath = StringEscapeUtils.unescapeHtml3(customPath);

                          if (restoreEvents.isDevice()) {
                            exiFolder = customPath + "/" + exiFolder;
                            logger.debug("..foldercreation1..device restore...");
                          } else if (restoreEvents.getFileInfo() != null
                              && !restoreEvents.getFileInfo().isFolder()) {
                            exiFolder = customPath;
                            logger.debug("..foldercreation1..not folder...");
                          } else if (restoreEvents.getFileInfo() != null
                              && restoreEvents.getFileInfo().isFolder()) {

                            logger.debug("..foldercreation1..folder...");


                            logger.debug("..folderest22.....");
                            if (backupImage != null) {
                              path = backupFile.getFilePath();
                              logger.debug(
                                  "..folderest33....." + backupImage.getFileName());

                              String finalPath =
                                  path.substring(path.indexOf(backupImage.getFileName()));

                              logger.debug(".....final path ....." + finalPath.trim());

                              exiFolder = customPath + "/" + finalPath;
                              path = customPath + "/" + finalPath;

                            }
                          }

                        }


                        // for inplace use the folder of the backup image

                        if (StringUtils.isEmpty(exiFolder)
                            && restoreEvents.isInPlaceRestore()) {
                          exiFolder = bkpImage.getDevicePath();
                        }

                        if (StringUtils.isEmpty(exiFolder) && backupImage.isFolder()) {
                          exiFolder = bkpImage.getFileName();
                        }

                        logger.debug("....exifolder-values1.." + exiFolder);
                        if (exiFolder.contains("Calendar/")) {
                          exiFolder = "Calendar";
                        }
                        do {
                          try {
                            EWSAppSetting appSetting = utilServiceObj.getEwsAppSettingDetail(cloudId);

                            getEWSAccesToken(appSetting, false);
                            String token = ewsToken;
                            logger.debug(mailUserName + "...got-ewstoken...." + token);
                            service = getAuthenticatedService(token, mailUserName);

                            idForFolder = getKeyFromValue(existingFolders, exiFolder);

                            if (StringUtils.isEmpty(idForFolder)) {
                              logger.debug("....create folder....." + exiFolder);
                              createFoldersInMail(service, existingFolders, exiFolder,
                                  mailUserName, officeBackupPolicy.isInPlaceMailArchiveEnabled());
                              existingFolders = new HashMap<>();
                              existingFolders = getExistingFolders(service, mailUserName,
                                  officeBackupPolicy.isInPlaceMailArchiveEnabled());
                              idForFolder = getKeyFromValue(existingFolders, exiFolder);

                            }

                          } catch (Exception e) {
                            logger.error("....unable to create folder so retry....");
                            createFoldersInMail(service, existingFolders, exiFolder,
                                mailUserName, officeBackupPolicy.isInPlaceMailArchiveEnabled());
                            existingFolders = new HashMap<>();
                            existingFolders = getExistingFolders(service, mailUserName,
                                officeBackupPolicy.isInPlaceMailArchiveEnabled());
                            idForFolder = getKeyFromValue(existingFolders, exiFolder);
                          }
                          logger.debug("... exist id exists .. " + idForFolder);

                          isFoldersCreated = true;

                          if (existingFolders.size() == 0) {

                            logger.debug(
                                "....no folders for user check user license..." + userName);
                            break;

                          }
                        } while (StringUtils.isEmpty(idForFolder));

                      }
                      if (path.contains("To Do") || path.contains("Contacts")
                          || path.contains("Calendar")) {

                        if (path.contains("Contacts")) {
                          logger.debug("... trying to restore contacts ....");
                          isFileRestored =
                              syncDownloadService.inPlaceRestoreForContactFromCloud(cloudval,
                                  userName, mailUserName, backupFile, device.getDestCollection(),
                                  bkpImage.getOdItemId());

                        } else if (path.contains("Calendar")) {
                          logger.debug("... trying to restore Calendar ....");
                          boolean differentDest = false; // same device, nothing to create in dest

                          if (!destDevice.getDeviceName()
                              .equalsIgnoreCase(device.getDeviceName())) {
                            differentDest = true;
                          }

                          isFileRestored = syncDownloadService.inPlaceRestoreForCalendarFromCloud(cloudval,
                              userName, mailUserName, backupFile, device.getDestCollection(),
                              bkpImage.getOdItemId(), differentDest);


                        } else {
                          logger.debug(backupFile.getTaskListId()
                              + ".. trying to restore tasks..... " + bkpImage.getTaskListId());

                          boolean differentDest = false; // same device, nothing to create in dest

                          if (!destDevice.getDeviceName()
                              .equalsIgnoreCase(device.getDeviceName())) {
                            differentDest = true;
                          }

                          backupFile.setTaskListId(bkpImage.getTaskListId());
                          isFileRestored = syncDownloadService.inPlaceRestoreForTasksFromCloud(cloudval,
                              userName, mailUserName, backupFile, device.getDestCollection(),
                              bkpImage.getOdItemId(), differentDest, bkpImage.getAttachments(), path);
                        }
                      } else {
                        logger.debug("...insideoutlook...."
                            + officeBackupPolicy.isInPlaceMailArchiveEnabled());

                        idForFolder = getKeyFromValue(existingFolders, path);

                        if (StringUtils.isEmpty(idForFolder)) {
                          logger.debug("..idforfolder is empty so create..." + path);
                          try {
                            existingFolders = getExistingFolders(service, mailUserName,
                                officeBackupPolicy.isInPlaceMailArchiveEnabled());
                            idForFolder = getKeyFromValue(existingFolders, path);

                            if (StringUtils.isEmpty(idForFolder)) {
                              createFoldersInMail(service, existingFolders, path, mailUserName,
                                  officeBackupPolicy.isInPlaceMailArchiveEnabled());
                              existingFolders = new HashMap<>();
                              existingFolders = getExistingFolders(service, mailUserName,
                                  officeBackupPolicy.isInPlaceMailArchiveEnabled());
                              idForFolder = getKeyFromValue(existingFolders, path);

                            }

                          } catch (Exception e) {
                            createFoldersInMail(service, existingFolders, path, mailUserName,
                                officeBackupPolicy.isInPlaceMailArchiveEnabled());
                            existingFolders = new HashMap<>();

                            existingFolders = getExistingFolders(service, mailUserName,
                                officeBackupPolicy.isInPlaceMailArchiveEnabled());
                            idForFolder = getKeyFromValue(existingFolders, path);
                          }
                        }



                        if (StringUtils.isEmpty(idForFolder)) {

                          isFileRestored = false;

                        } else {
                          logger.debug(idForFolder + "..." + path
                              + "..DOWNLOADCHUNKS for user...." + userName + "..." + mailUserName
                              + "....." + restoreLinks);
                          if (!bkpImage.isMailLinkGenerated() && restoreLinks) {
                            restoreLinks = false;
                          }
                          boolean removePrev = false;
                          if (restoreEvents.isInPlaceRestore() && bkpImage.isMailLinkGenerated()
                              || restoreLinks) {
                            removePrev = true;
                          }

                          logger.debug(restoreEvents.isInPlaceRestore() + "..."
                              + bkpImage.isMailLinkGenerated() + "..removePrev.." + removePrev);

                          isFileRestored = syncDownloadService.inPlaceRestoreForExchangeFromCloud(cloudval,
                              userName, mailUserName, backupFile, idForFolder,
                              device.getDestCollection(), createMailLinkEnabled, userId,
                              restoreLinks, officeBackupPolicy,
                              bkpImage.getOdItemId(), removePrev, restoreEvents.isInPlaceRestore(), path, restoreEvents);
                        }
                      }
                    } else if (isSPDevice) {
                      downloadCompleted = true;
                      String path = backupFile.getFilePath();

                      // get lists
                      List<String> listIds = new ArrayList<>();
                      Map<String, String> listMap = new HashMap<>();
                      String listId = "";
                      try {
                        String siteId = user.getSiteId();
                        ListCollectionPage listCollectionPage = Graph.getInstance().getGraphClient().sites(siteId)
                            .lists().buildRequest().get();
                        List<com.microsoft.graph.models.List> currentListPageVal = null;
                        ListCollectionRequestBuilder nextListPage = listCollectionPage.getNextPage();
                        do {
                          currentListPageVal = listCollectionPage.getCurrentPage();
                          for (com.microsoft.graph.models.List list : listCollectionPage.getCurrentPage()) {

                            logger.debug(">>>>SITE>>>>" + list.name);

                            if (!"documentLibrary".equals(list.list.template)) {
                              continue;
                            }

                            listIds.add(list.id);
                            listMap.put(list.id, list.name);
                            logger.debug(path + "%%%%" + list.name + "...." + "list.."
                                + list.displayName + ".." + list.id);

                            if (path.startsWith("/" + list.name) || path.startsWith(list.name)) {
                              listId = list.id;
                            }

                          }
                          nextListPage = listCollectionPage.getNextPage();
                          if (nextListPage != null) {
                            listCollectionPage = nextListPage.buildRequest().get();
                          }

                        }

                        while (StringUtils.isEmpty(siteId) && currentListPageVal.size() > 0
                            && nextListPage != null && listCollectionPage != null
                            && nextListPage != null);

                      } catch (Exception e) {
                        logger.debug("..error..." + e.getMessage());
                      }

                      if (!singleFileRestore) {
                        path = path.replaceFirst("Shared Documents", "");
                        path = path.replaceFirst("/Shared Documents", "");
                      }



                      logger.debug(restoreEvents.getDestinationPath() + "#@$#$@#$@#$@#$@" + path);
                      if (!StringUtils.isEmpty(restoreEvents.getDestinationPath())) {

                        String customPath = restoreEvents.getDestinationPath();
                        // get lists
                        listIds = new ArrayList<>();
                        listMap = new HashMap<>();
                        listId = "";
                        String listNameForFileRestore = "";
                        try {
                          String siteId = user.getSiteId();
                          ListCollectionPage listCollectionPage = Graph.getInstance().getGraphClient().sites(siteId)
                              .lists().buildRequest().get();
                          List<com.microsoft.graph.models.List> currentListPageVal = null;
                          ListCollectionRequestBuilder nextListPage = listCollectionPage.getNextPage();
                          do {
                            currentListPageVal = listCollectionPage.getCurrentPage();
                            for (com.microsoft.graph.models.List list : listCollectionPage.getCurrentPage()) {

                              if (!"documentLibrary".equals(list.list.template)) {
                                continue;
                              }

                              listIds.add(list.id);
                              listMap.put(list.id, list.name);
                              logger.debug(customPath + "%%%%" + list.name + "....list.."
                                  + list.displayName + ".." + list.id);

                              if (customPath.startsWith("/" + list.name)
                                  || customPath.startsWith(list.name)) {
                                listId = list.id;
                                logger.debug(".....listrestore...." + customPath);
                                if (!singleFileRestore) {
                                  customPath = customPath.replaceFirst("/" + list.name, "");
                                } else {
                                  listNameForFileRestore = list.name;
                                }
                                logger.debug(".....listrestore12...." + customPath);
                                break;
                              }

                            }
                            nextListPage = listCollectionPage.getNextPage();
                            if (nextListPage != null) {
                              listCollectionPage = nextListPage.buildRequest().get();
                            }

                          }

                          while (StringUtils.isEmpty(siteId) && currentListPageVal.size() > 0
                              && nextListPage != null && listCollectionPage != null
                              && nextListPage != null);

                        } catch (Exception e) {
                          logger.debug("..error..." + e.getMessage());
                        }
                        logger.debug("...beforecustompath..." + customPath);
                        if (customPath.startsWith("/")) {
                          customPath = customPath.substring(1);
                        }
                        logger.debug("...beforecustompath1..." + customPath);

                        customPath = StringEscapeUtils.unescapeHtml3(customPath);
                        customPath = FilenameUtils.separatorsToUnix(customPath);
                        customPath = customPath.replaceAll("//", "/");

                        logger.debug(restoreEvents.isDevice() + "....eventsss..."
                            + restoreEvents.getFileInfo().isFolder());
                        logger.debug("...beforecustompath2..." + customPath);
                        // remove list name
                        if (!singleFileRestore) {
                          customPath = customPath.replaceFirst("Shared Documents", "");
                          customPath = customPath.replaceFirst("/Shared Documents", "");
                        } else {

                          logger.debug(listNameForFileRestore + "...beforecustompath2a..."
                              + customPath);
                          if (!StringUtils.isEmpty(customPath)) {
                            if (customPath.startsWith("/")) {
                              customPath =
                                  customPath.replaceFirst("/" + listNameForFileRestore, "");
                            } else {
                              customPath = customPath.replaceFirst(listNameForFileRestore, "");
                            }


                            logger.debug(listNameForFileRestore + "...beforecustompath2ab..."
                                + customPath);
                          }
                        }
                        logger.debug("...beforecustompath3..." + customPath);

                        customPath = customPath.replaceAll(" ", "%20");

                        logger.debug("...aftercustompath..." + customPath);
                        if (restoreEvents.isDevice()) {
                          path = customPath + "/";
                          logger.debug("....device-level-restore....." + path);
                        } else if (restoreEvents.getFileInfo() != null
                            && !restoreEvents.getFileInfo().isFolder()) {
                          path = customPath;
                        } else if (restoreEvents.getFileInfo() != null
                            && restoreEvents.getFileInfo().isFolder()) {

                          logger.debug("..folderest.....");
                          if (backupImage != null) {

                            logger
                                .debug("..folderest1....." + backupImage.getFileName());
                            String finalPath = path;
                            try {
                              finalPath = path.substring(path.indexOf(backupImage.getFileName()));
                            } catch (StringIndexOutOfBoundsException e1) {
                              // keep the whole path
                            }

                            logger.debug(".....final path ....." + finalPath.trim());

                            path = customPath + "/";


                          }
                        }

                      }

                      String drivUserName = userName;
                      String siteId = user.getSiteId();
                      String siteName = user.getUserName();
                      if (!restoreEvents.getActionOnDeviceUUID()
                          .equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
                        Device device2 = utilServiceObj.getDeviceForUUID(cloudId,
                            restoreEvents.getDestinationDeviceUUID());
                        if (device2 != null) {
                          drivUserName = device2.getUserName();
                          User userVal = utilServiceObj.getUserInfoByName(cloudId, drivUserName);
                          logger.debug(
                              drivUserName + "..... userval...." + userVal.getSiteId());
                          siteId = userVal.getSiteId();
                          siteName = user.getUserName();
                        }
                      }

                      logger.debug(restoreEvents.isInPlaceRestore() + "..... beforepath...." + path);

                      if (restoreEvents.isInPlaceRestore()) {
                        path = bkpImage.getDevicePath();

                        // get lists
                        listIds = new ArrayList<>();
                        listMap = new HashMap<>();
                        listId = "";
                        try {
                          siteId = user.getSiteId();
                          ListCollectionPage listCollectionPage =
                              Graph.getInstance().getGraphClient().sites(siteId).lists().buildRequest().get();
                          List<com.microsoft.graph.models.List> currentListPageVal = null;
                          ListCollectionRequestBuilder nextListPage = listCollectionPage.getNextPage();
                          do {
                            currentListPageVal = listCollectionPage.getCurrentPage();
                            for (com.microsoft.graph.models.List list : listCollectionPage
                                .getCurrentPage()) {

                              if (!"documentLibrary".equals(list.list.template)) {
                                continue;
                              }

                              listIds.add(list.id);
                              listMap.put(list.id, list.name);
                              logger.debug(path + "%%%%" + list.name + "....list.."
                                  + list.displayName + ".." + list.id);

                              if (path.startsWith(list.name)) {
                                listId = list.id;
                                path = path.replaceFirst(list.name, "");
                              }

                            }

                            nextListPage = listCollectionPage.getNextPage();
                            if (nextListPage != null) {
                              listCollectionPage = nextListPage.buildRequest().get();
                            }
                          }

                          while (StringUtils.isEmpty(siteId) && currentListPageVal.size() > 0
                              && nextListPage != null && listCollectionPage != null
                              && nextListPage != null);

                        } catch (Exception e1) {
                          logger.debug("..error..." + e1.getMessage());
                        }

                        path = path.replaceFirst("Files", "");
                        path = path.replaceFirst(siteName, "");
                        path = path.replaceFirst("/Documents", "");
                        path = path.replaceFirst("Shared Documents", "");
                      }

                      logger.debug(listId + "..... afterpath...." + path);

                      if (null != bkpImage && StringUtils.isEmpty(bkpImage.getStoragePlace())) {
                        // file needs to be restored from pg
                        FileInfo fileInfo =
                            downloadService.getFileFromPG(cloudId, userName, backupFile.getId().toString());
                        logger.debug(user.getUserName()
                            + ".....inPlaceRestoreForSPFromPg  file is in pg....." + path);
                        isFileRestored = syncDownloadService.inPlaceRestoreForSPFromPg(cloudval, backupFile, fileInfo,
                            path, drivUserName, siteId, listId, restoreEvents.isInPlaceRestore(),
                            singleFileRestore, folderRestore, restoreFolder);
                      } else {
                        logger.debug("..... file is in cloud....." + path);

                        isFileRestored = syncDownloadService.inPlaceRestoreForOndriveFromCloud(cloudval, backupFile,
                            path, drivUserName, siteId, false, "SP", pool, listId, restoreEvents.isInPlaceRestore(),
                            pbDriveIdforSource, singleFileRestore, folderRestore, restoreFolder, submittedTasks,
                            restoreEvents);
                      }
                    } else {

                      downloadCompleted = true;



                      String path = backupFile.getFilePath();
                      if (!StringUtils.isEmpty(restoreEvents.getDestinationPath())) {

                        String customPath = restoreEvents.getDestinationPath();
                        logger.debug("***getDestinationPath****" + customPath);
                        if (customPath.startsWith("/")) {
                          customPath = customPath.substring(1);
                        }
                        logger.debug("***getDestinationPath1****" + customPath);
                        customPath = FilenameUtils.separatorsToUnix(customPath);
                        customPath = customPath.replaceAll("//", "/");
                        logger.debug("***getDestinationPath2****" + customPath);
                        logger.debug(restoreEvents.isDevice() + "....eventsss..."
                            + restoreEvents.getFileInfo().isFolder());
                        customPath = StringEscapeUtils.unescapeHtml3(customPath);
                        logger.debug("***getDestinationPath3****" + customPath);
                        logger.debug("...beforecustompath..." + customPath);
                        customPath = StringEscapeUtils.unescapeHtml3(customPath);
                        logger.debug("...aftercustompath..." + customPath);
                        if (restoreEvents.isDevice()) {
                          path = customPath + "/" + path;
                        } else if (restoreEvents.getFileInfo() != null
                            && !restoreEvents.getFileInfo().isFolder()) {
                          path = customPath;
                        } else if (restoreEvents.getFileInfo() != null
                            && restoreEvents.getFileInfo().isFolder()) {

                          logger.debug("..folderest.....");
                          if (backupImage != null) {
                            logger.debug("..folderest1....." + backupImage.getFileName());
                            String finalPath =
                                path.substring(path.indexOf(backupImage.getFileName()));

                            logger.debug(".....final path ....." + finalPath.trim());
                            finalPath = finalPath.trim();
                            path = customPath + "/" + finalPath;
                          }
                        }

                      }

                      String drivUserName = userName;
                      if (!restoreEvents.getActionOnDeviceUUID()
                          .equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
                        Device device2 = utilServiceObj.getDeviceForUUID(cloudId,
                            restoreEvents.getDestinationDeviceUUID());
                        if (device2 != null) {
                          drivUserName = device2.getUserName();
                        }
                      }


                      logger.debug(restoreEvents.isInPlaceRestore() + "..... beforepath...." + path);


                      if (restoreEvents.isInPlaceRestore()) {
                        path = path.replaceFirst("Files", "");
                      }
                      logger.debug("..... afterpath...." + path);


                      if (null != bkpImage && StringUtils.isEmpty(bkpImage.getStoragePlace())) {
                        // file needs to be restored from pg
                        FileInfo fileInfo =
                            downloadService.getFileFromPG(cloudId, userName, backupFile.getId().toString());
                        logger.debug(driveId + "..... file is in pg....." + path);

                        isFileRestored =
                            syncDownloadService.inPlaceRestoreForOndriveFromPg(cloudval, backupFile,
                                fileInfo, path, drivUserName, driveId, c2cRestore, officeBackupPolicy,
                                restoreLinks, false, restoreEvents.isInPlaceRestore(), pool, submittedTasks, restoreEvents);
                      } else {
                        logger.debug("..... file is in cloud....." + path);
                        isFileRestored =
                            syncDownloadService.inPlaceRestoreForOndriveFromCloud(cloudval, backupFile,
                                path, drivUserName, driveId, c2cRestore, "OD", pool, "",
                                restoreEvents.isInPlaceRestore(), pbDriveIdforSource, singleFileRestore,
                                folderRestore, restoreFolder, submittedTasks, restoreEvents);
                      }
                      // remove the link file left at the path


                      if (c2cRestore) {
                        deleteLinkFileIfExists(path, backupFile.getFileName(), driveId);
                      }

                    }

                    logger.debug(
                        isFileRestored + ".......devpath1..." + currentRestorePath + "...."
                            + backupFile.getFilePath());
                    // check if item is restored
                    if ((isOutlookDevice || isSPDevice) && isFileRestored) {
                      restoredFiles.incrementAndGet();
                      logger.debug(newRestoredSize.get() + "...before startrestorestatus1...."
                          + restoredSize.get() + "....add.."
                          + bkpImage.getSizeInBytes());

                      restoredSize.get();
                      restoredSize.addAndGet(bkpImage.getSizeInBytes());
                      newRestoredSize.addAndGet(bkpImage.getSizeInBytes());

                      logger.debug(newRestoredSize.get() + "...before startrestorestatus2...."
                          + restoredSize.get());
                      if (backupFile.getBackupId() != null) {
                        logger.debug("...before startrestorestatus3...."
                            + backupFile.getBackupId().toString());

                      }

                    }
                    currentFolderRestoredFiles = skipValue;
                    currentRestorePath = backupFile.getFilePath();

                    logger.debug(newRestoredSize.get() + "...before startrestorestatus3...."
                        + restoredFiles + "...." + restoredSize.get() + "..."
                        + "id..." + bkpImage.getId().toString()
                        + "...." + bkpImage.getSizeInBytes());

                    if (restoredFiles.get() % 3 == 0
                        || totalNoOfFilesToRestore - restoredFiles.get() < 3) {

                      utilServiceObj.updateRestoreProgress(cloudId, (int) restoredFiles.get(),
                          (int) restoredSize.get(), currentFolderRestoredFiles, currentRestorePath, deviceUUID,
                          backupFile.getFileName(), restoreEvents.getActionBy());
                    }
                  }
                } else {
                  logger.error("... cancel the restore....");
                  errorCode = 1207;
                  isBatchStopped.set(true);
                  downloadCompleted = true;

                }

              } catch (RestoreEventDeletedException ee) {
                logger.error("....restoreevent deleted....." + ee.getMessage());
              } catch (Exception e1) {
                logger.error("exception downloading...", e1);

              }

            }
          }

          currentFolderRestoredFiles = skipValue;
          utilServiceObj.updateRestoreProgress(cloudId, (int) restoredFiles.get(), (int) restoredSize.get(),
              currentFolderRestoredFiles, currentRestorePath, deviceUUID, "", restoreEvents.getActionBy());

          // update backup batch
          utilServiceObj.updateBackupBatchForRestore(cloudId, String.valueOf(backupBatch.getId()),
              (int) restoredFiles.get(), (long) restoredSize.get());


          skipValue = skipValue + 1;
        }

      } catch (Exception e1) {
        logger.error("Failed to handle the message!", e1);
        fileUnderProcess.remove(item.getBackupId().toString());
      }
      logger.debug(uploadedFiles + ".... before deleting batchid check..... "
          + String.valueOf(backupBatch.getId()));

      utilServiceObj.removeOfficeRestoreDriveItem(cloudId, item.getId());
      logger.debug(String.valueOf(item.getId()) + ".. batch id completed...."
          + String.valueOf(backupBatch.getId()));

      // check if batch completed

      if (!iterator.hasNext()) {

        while (submittedTasks.get() > completedTasks.get()) {
          logger.debug("c2c upload is still happening so wait...");
          try {
            Thread.sleep(1000);

            if (restoredFiles.get() % 3 == 0
                || totalNoOfFilesToRestore - restoredFiles.get() < 3) {
              utilServiceObj.updateRestoreProgress(cloudId, (int) restoredFiles.get(),
                  (int) restoredSize.get(), currentFolderRestoredFiles, currentRestorePath, deviceUUID,
                  restoringFileName.toString(), restoreEvents.getActionBy());
            }
          } catch (Exception e1) {
            logger.error("Exception getting the updated count and file:", e1);
            e1.printStackTrace();
          }
        }

        backupTimer = null;
        backupTimerTask = null;
        utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getDestinationDeviceUUID());
        utilServiceObj.deleteRestoreEventForDeviceUUID(cloudId,
            restoreEvents.getDestinationDeviceUUID(), policyName);
        batchUnderProcess.remove(backupBatch.getId().toString());
        // update batch and dashboard for completion
        updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "COMPLETED",
            backupBatch.getDeviceUUID(), errorCode, (int) restoredFiles.get(),
            (long) restoredSize.get());
        DeviceBackupOverView overView =
            utilServiceObj.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
        long noOfSuccessfulRestores = overView.getNoOfSuccessfulRestores();
        overView.setNoOfSuccessfulRestores(noOfSuccessfulRestores + 1);
        utilServiceObj.updateDeviceBackupOverView(cloudId, overView);
        logger.debug(backupBatch.getTotalNoOfFiles() + ".. " + " completed...."
            + String.valueOf(backupBatch.getId()));

      }
    }

    logger.debug("....error code..... " + errorCode);

    if (isBatchStopped.get()) {
      for (OfficeRestoreFileInfo item : fileInfoList) {
        utilServiceObj.removeOfficeRestoreDriveItem(cloudId, item.getId());
      }

      utilServiceObj.deleteMailRestoreBatch(cloudId, backupBatch.getId(), policyName);
      updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "ABORTED",
          backupBatch.getDeviceUUID(), errorCode, (int) restoredFiles.get(), (long) restoredSize.get());
      batchUnderProcess.remove(backupBatch.getId().toString());
    }

    else if (CollectionUtils.isEmpty(fileInfoList)) {

      utilServiceObj.deleteMailRestoreBatch(cloudId, backupBatch.getId(), policyName);
      batchUnderProcess.remove(backupBatch.getId().toString());

      logger.debug(backupBatch.getDeviceUUID() + ".... update batch ... "
          + String.valueOf(backupBatch.getId()));
      updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "COMPLETED",
          backupBatch.getDeviceUUID(), errorCode, (int) restoredFiles.get(), (long) restoredSize.get());
      utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getDestinationDeviceUUID());

    } else {
      logger.debug(".. debug bug .. 2450 .." + CollectionUtils.isEmpty(fileInfoList));
    }

    // save restore history for the batch
    BackupBatch batch =
        utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());
    if (null != batch) {

      logger.debug("....restored size..... " + batch.getUploadedSize());
      logger.debug(".....#restoreFolder#..." + restoreFolder);

      saveRestoreHistory(cloudId, restoreFolder, batch, "" + batch.getUploadedSize(), restorePath,
          restoredInDiffPath, device, destDevice, "", null, null, destinationUserIdForOneDriveRestore);

    }
    // remove rows from restore events and restore progress

    utilServiceObj.deleteRestoreEventForDeviceUUID(cloudId, restoreEvents.getDestinationDeviceUUID(),
        policyName);
    utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getActionOnDeviceUUID());
    logger.debug("....deletedevents..... " + restoreEvents.getDestinationDeviceUUID()
        + "..." + restoreEvents.getActionOnDeviceUUID());

  }
}
