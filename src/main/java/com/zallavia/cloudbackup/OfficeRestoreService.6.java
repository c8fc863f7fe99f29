package com.zallavia.cloudbackup;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.PstBatchDetail;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.User;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;

public enum OfficeRestoreService {
	GETINST;
	static final Logger logger = LogManager.getLogger(OfficeRestoreService.class);	

	ExternalStorageBackupFileDao externalStorageBackupFileDao;

	UtilService utilServiceObj;

	DownloadService downloadService;

	private void downloadPstFileFromCloudForPortal(Cloud cloud, DownloadFileTO downloadFileTO, DownloadTO downloadTO,
			Device device, String pstBatchId, boolean isrestoreDeletedFile, String restoreBy,
			RestoreEvents restoreEvents) {

		String deviceUUID = downloadFileTO.getDeviceUUID();
		boolean isSearch = false;
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();
		String userName = downloadFileTO.getUserName();

		String path = PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloud.getCloudName()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "sync-download" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

		File tempdownloadDir = new File(path);
		int restoredSize = 0;
		int uploadedFiles = 0;
		BackupBatch backupBatch = new BackupBatch();
		BeanUtils.copyProperties(restoreEvents, backupBatch);
		backupBatch.setId(restoreEvents.getId());
		backupBatch.setUserName(restoreEvents.getActionBy());
		
		BackupBatch pbBkpBatch = utilServiceObj.getBackupBatchById(cloud.getCloudId(), backupBatch.getId().toString());
		
		if(pbBkpBatch != null)
		{
			
			String[] parts = pbBkpBatch.getUploadedFiles().split("/");
			uploadedFiles = Integer.parseInt(parts[0]);
			logger.debug(pbBkpBatch.getUploadedFiles()+ "....prev files ... "+uploadedFiles);
			backupBatch.setTotalSizeToUpload(pbBkpBatch.getTotalSizeToUpload());
			backupBatch.setTotalNoOfFiles(pbBkpBatch.getTotalNoOfFiles());
			backupBatch.setBatchStartTimestamp(pbBkpBatch.getBatchStartTimestamp());
		}

		if (!tempdownloadDir.exists()) {
			tempdownloadDir.mkdirs();
		}
		String restorePath = path + restoreEvents.getId().toString() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		final File restoreFolderPath = new File(restorePath);
		if (!restoreFolderPath.exists()) {
			restoreFolderPath.mkdirs();
		}
		final String restoreBatchId = restoreEvents.getId().toString();
		String restoreFolder = "";
		String devicePath = downloadFileTO.getFileName();
		logger.debug(devicePath + "Restore folder path is create :" + restoreFolderPath);

		boolean allFolders = false;
		String deviceSearchUUID = null;
		StringBuffer addStr = new StringBuffer();
		if (StringUtils.isNotEmpty(pstBatchId)) {
			isSearch = true;
		}
		if (pstBatchId != null && StringUtils.isNotEmpty(restoreEvents.getActionOnDeviceUUID())) {
			deviceSearchUUID = restoreEvents.getActionOnDeviceUUID();
		}

		try {
			long folderSize = 0;
			List<BackUpImage> backupImageList = new ArrayList<BackUpImage>();
			List<BackUpImage> backupImagesList = new ArrayList<BackUpImage>();
			
			boolean isPstAborted = false;
			if (!StringUtils.isEmpty(downloadFileTO.getBackupID())) {

				String[] backupImgList = downloadFileTO.getBackupID().split(",");

				for (String backupId : backupImgList) {
					BackUpImage backupImage = externalStorageBackupFileDao.getBackupFileById(cloudId, device,
							backupId);
					if (backupImage != null && !backupImage.getFileName().equalsIgnoreCase("To Do")
							&& !backupImage.getFileName().equalsIgnoreCase("Contacts")
							&& !backupImage.getFileName().equalsIgnoreCase("Calendar")) {
						backupImagesList.add(backupImage);
						logger.debug("...folderstodownload..." + backupImage.getFileName());
						restoreFolder = backupImage.getFileName();
						addStr.append(restoreFolder + ",");

					}
				}

				if (backupImgList.length > 1) {
					String val = addStr.toString();
					if (val.endsWith(",")) {
						val = val.substring(0, val.length() - 1);
					}
					restoreFolder = val;

				}
			}

			User user = utilServiceObj.getUserInfoByName(cloudId, restoreBy);
			
			if (device != null) {
				backupBatch.setDeviceUUID(device.getDeviceUUID());
				backupBatch.setDeviceName(device.getDeviceName());
			} else if (device == null) {

				backupBatch.setDeviceUUID("Global Search (Microsoft Exchange)");
				backupBatch.setDeviceName("Global Search (Microsoft Exchange)");
			}

			String fullyQualifiedPathVal = path + devicePath;
			if (!isInsideFolder(tempdownloadDir, fullyQualifiedPathVal)) {
				throw new IllegalArgumentException("Invalid restore file name: " + devicePath);
			}
			
			backupImageList = getFilteredBackupImageListByGroupingForMail(backupImageList, isrestoreDeletedFile);
			
			if (pbBkpBatch == null && !CollectionUtils.isEmpty(backupImagesList)) {
				
				for (BackUpImage backupImage : backupImagesList) {
					backupImageList = new ArrayList<>();
					if (!backupImage.isFolder())
						{
						logger.debug("..single mail restore...");
						List<BackUpImage> backupImages = new ArrayList<>();
						backupImages.add(backupImage);
						downloadFileTO.setFileName(backupImage.getFileName());
						downloadTO.setFileName(backupImage.getFileName());
						 folderSize = downloadService.restoreMailForBackupFolder(cloud, downloadFileTO,
								deviceUUID, path, tempdownloadDir, backupImages, folderSize, restorePath, restoreBatchId,
								isrestoreDeletedFile, device,backupBatch);

					} else {
						logger.debug("....backupImage..." + String.valueOf(backupImage.getId()));

						List<BackUpImage> backupImages = new CopyOnWriteArrayList<>();
						if (!StringUtils.isEmpty(backupImage.getDevicePath())) {
							logger.debug("....backupImage devicepath not empty..." + backupImage.getDevicePath());

							downloadService.getAllFolderChildrenByDevicePath(cloudName, userName,
									backupImage.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupImage.getFileName(), device,
									cloudId, backupImages, isrestoreDeletedFile);

						} else {
							logger.debug("....backupImage devicepath  empty..." + backupImage.getFileName());

							downloadService.getAllFolderChildrenByDevicePath(cloudName, userName,
									backupImage.getFileName(), device, cloudId, backupImages, isrestoreDeletedFile);

						}

						int errorCode = getBatchErrorCode(cloudId, backupBatch.getId().toString());
						if (errorCode == 1207) {
							isPstAborted = true;
							break;
						} else {
							backupImageList.addAll(backupImages);
						}
						backupImageList.add(backupImage);
						logger.debug("...filesinpath..." + backupImage.getFileName() + "..." + backupImageList.size());
						logger.debug("...first Size..." + backupImageList.size());
						int totalFilesToRestore = 0;
						List<String> processedFolders = new ArrayList<>();
			            
						if (!CollectionUtils.isEmpty(backupImageList)) {
							for (BackUpImage backupImagedata : backupImageList) {
								logger.debug(".......processingfolder1..." + backupImagedata.getDevicePath() +"/"+backupImagedata.getFileName());			
								int skipValue = 0;
								
								 if(backupImagedata.isFolder() && processedFolders.contains(backupImagedata.getDevicePath() + "/"+ backupImagedata.getFileName()))
								 {
									logger.debug("Already processed the folder so skip:" + backupImagedata.getDevicePath() + "/" + backupImagedata.getFileName());
								 }
								 else
								 {								
								List<BackUpImage> backupImagesFolderFile = new ArrayList<>();
								List<BackUpImage> backupImagesFolderFileUnfiltered = new ArrayList<>();
								int filesInFolder = 0;
								do {

									backupImagesFolderFile = new ArrayList<>();
									backupImagesFolderFileUnfiltered = new ArrayList<>();
									errorCode = getBatchErrorCode(cloudId, backupBatch.getId().toString());

									if (errorCode == 1207) {
										isPstAborted = true;
										break;
									}
									if (StringUtils.isNotEmpty(backupImagedata.getDevicePath())) {
										logger.debug(
												backupImagedata.getDevicePath() + "....backupImagedata non empty..."
														+ backupImagedata.getFileName());
										backupImagesFolderFile = externalStorageBackupFileDao
												.getBackupFilesForBasePathSkipValue(cloudId, cloudName, userName,
														device,
														backupImagedata.getDevicePath()
																+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
																+ backupImagedata.getFileName(),
														skipValue);
										backupImagesFolderFileUnfiltered.addAll(backupImagesFolderFile);
									} else {
										logger.debug(
												backupImagedata.getFileName() + "....backupImagedata  empty..."
														+ backupImage.getFileName());
										backupImagesFolderFile = externalStorageBackupFileDao
												.getBackupFilesForBasePathSkipValue(cloudId, cloudName, userName,
														device, backupImagedata.getFileName(), skipValue);
										logger.debug("...devuse..." + device.getDeviceUUID() + "...." + userName
												+ "...." + backupImage.getFileName());

										backupImagesFolderFileUnfiltered.addAll(backupImagesFolderFile);
									}

									if (!CollectionUtils.isEmpty(backupImagesFolderFile)) {
										folderSize = downloadService.restoreMailForBackupFolder(cloud,
												downloadFileTO, deviceUUID, path, tempdownloadDir,
												backupImagesFolderFile, folderSize, restorePath, restoreBatchId,
												isrestoreDeletedFile, device,backupBatch);

									}

									skipValue++;
									filesInFolder += backupImagesFolderFile.size();
									logger.debug(skipValue + "....files under path  " + backupImage.getFileName()
											+ "..." + filesInFolder + "..ubfiltered..."
											+ backupImagesFolderFileUnfiltered.size());

								} while (!CollectionUtils.isEmpty(backupImagesFolderFileUnfiltered));

								totalFilesToRestore = totalFilesToRestore + filesInFolder;

								logger.debug(backupImagedata.getFileName() + "....foldercompleted...." + filesInFolder
										+ "....totalfilesrestored..." + totalFilesToRestore);

								if(backupImagedata.isFolder()) {
									processedFolders.add(backupImagedata.getDevicePath() + "/"+ backupImagedata.getFileName());
								}
								}

							}
						}

					}
				}
			}
			
			else if(pbBkpBatch == null)
			{
				logger.debug("..pstbatch save....");
				List<PstBatchDetail> pstBatchDetails = utilServiceObj.getPstBatchDetails(pstBatchId);
				List<BackUpImage> backupImages = new ArrayList<>();
			    Device pstBatchDevice = null;
				if(!CollectionUtils.isEmpty(pstBatchDetails))
				{
					for(PstBatchDetail pstBatchDetail : pstBatchDetails)
					{
						pstBatchDevice = utilServiceObj.getDeviceForUUID(cloudId, pstBatchDetail.getDeviceUUID());
						BackUpImage backupImageObj = externalStorageBackupFileDao.getBackupFileById(cloudId, pstBatchDevice, pstBatchDetail.getBackupId());
						if(backupImageObj != null)
						{
							backupImages.add(backupImageObj);
						}
					}
				}
				
				folderSize = downloadService.restoreMailForBackupFolder(cloud,
						downloadFileTO, deviceUUID, path, tempdownloadDir,
						backupImages, folderSize, restorePath, restoreBatchId,
						isrestoreDeletedFile, pstBatchDevice, backupBatch);

			}
			
			
			long totalNoOfFiles = utilServiceObj.countFilesForMailBatchId(cloudId, restoreBatchId); 
			
			if(pbBkpBatch == null)
			{
				startBackupBatch(backupBatch, cloud,uploadedFiles);
				saveRestoreHistory(cloudId, restoreFolder, backupBatch, "" + folderSize, devicePath + ".pst",
						isrestoreDeletedFile, device, device, cloudName, null, user, devicePath + ".pst", isSearch);

				logger.debug(restoreBatchId + "...total no of files-for-restore..." + totalNoOfFiles);
				utilServiceObj.updateBackupBatchStatusAndSize(cloud.getCloudId(), backupBatch.getId(),
						"STARTED", folderSize, totalNoOfFiles);
				if (device == null) {
					saveRestoreProgress(cloudId, device, restoreEvents.getActionBy(),
							restoreEvents.getId().toString(), (int) totalNoOfFiles, uploadedFiles, pstBatchId);
				}
				else
				{
					saveRestoreProgress(cloudId, device, restoreEvents.getActionBy(),
							restoreEvents.getId().toString(), (int) totalNoOfFiles, uploadedFiles, null);
				}
			}
						
			int errorCode = getBatchErrorCode(cloudId, backupBatch.getId().toString());

			if (errorCode == 1207) {
				utilServiceObj.updateAbortBackBatch(cloudId, backupBatch.getId());

				utilServiceObj.deletePSTBatch(cloudId, restoreBatchId);
				// Delete PST batch

				errorCode = 1207;
				utilServiceObj.updateBackupBatch(cloudId, backupBatch.getId(), "ABORTED", errorCode);
				// Remove restore progress and restore event
				utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getActionOnDeviceUUID());
				utilServiceObj.deleteRestoreEventForPst(cloudId, restoreEvents.getId());
				logger.debug("..pst aborted...");
				return;
			}
		
			logger.debug(restoreEvents.getActionOnDeviceUUID() + "....deviceuuid..."+restoreEvents.getDestinationDeviceUUID());
			RestoreProgressEvents restoreProgressEvents = null;
			  if(device != null) {
				  restoreProgressEvents = utilServiceObj.getRestoreProgresByDeviceUUID(cloudId, device.getDeviceUUID(),restoreEvents.getActionBy()); 
			  } 
			  else {
				  restoreProgressEvents = utilServiceObj.getRestoreProgresByDeviceUUID(cloudId, pstBatchId, restoreEvents.getActionBy()); 
			}
			logger.debug(restoreProgressEvents.getRestoredFiles() + "....after save history ...." + totalNoOfFiles);
			int restoredFiles = (int) restoreProgressEvents.getRestoredFiles();
			try {
				// Wait for the restore progress to update
				logger.debug("...wait for 10 sec for status update..");

				Thread.sleep(TimeUnit.SECONDS.toMillis(10));
			} catch (InterruptedException e) {
				logger.error("error trying to delete dir .... Exception={}", e);
			}

			final AtomicInteger finalRestoredSize = new AtomicInteger(restoredSize);
			final AtomicInteger finalRestoredFiles = new AtomicInteger(restoredFiles);	
			AtomicLong finalRestoredSizeLong = new AtomicLong(restoredSize);
			
			if(device != null)
			{
			downloadService.restoreMailsForPst(cloud, null, downloadFileTO, deviceUUID, devicePath, tempdownloadDir,
					restoreBatchId, restorePath, backupBatch, finalRestoredFiles, finalRestoredSize, null, restoreEvents);
			}
			else
			{
				downloadService.restoreMailsForPst(cloud, null, downloadFileTO, deviceUUID, devicePath, tempdownloadDir,
						restoreBatchId, restorePath, backupBatch, finalRestoredFiles, finalRestoredSize, pstBatchId, restoreEvents);
			}
							
			logger.debug("finalRestoredSize:" + finalRestoredSize.get());
			downloadTO.setSize(folderSize);
			errorCode = getBatchErrorCode(cloudId, backupBatch.getId().toString());
			if (errorCode != 1207) {

				String fullyQualifiedPath = downloadService.createPstLatest(restorePath, fullyQualifiedPathVal, ".pst",
						user.getUserName());

				logger.debug("Completed ....." + finalRestoredSize.get());
				File pstFile = new File(fullyQualifiedPath);
				logger.debug(fullyQualifiedPath + "...fullPath..." + path);
				logger.debug(pstFile.length() + "...file length...." + fullyQualifiedPath);
				downloadTO.setPath(fullyQualifiedPath);
				finalRestoredSizeLong.set(pstFile.length());
				logger.debug("Final restored size:" + finalRestoredSizeLong.get());
				updateBatchAndOverview(cloud.getCloudId(), backupBatch.getId(), "COMPLETED",
						 backupBatch.getDeviceUUID(), 0, finalRestoredFiles.get(), finalRestoredSizeLong.get());
				
				if (device != null) {
					logger.debug(
							"incrementing the number of successful restores for device backup overview for deviceUIID={}",
							deviceUUID);
					DeviceBackupOverView overView = utilServiceObj.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
					long noOfSuccessfulRestores = overView.getNoOfSuccessfulRestores();
					overView.setNoOfSuccessfulRestores(noOfSuccessfulRestores + 1);
					utilServiceObj.updateDeviceBackupOverView(cloudId, overView);
				}
				BackupBatch batch = utilServiceObj.getBackupBatchById(cloud.getCloudId(), backupBatch.getId().toString());

				if (batch != null) {
					saveRestoreHistory(cloudId, restoreFolder, batch, "" + finalRestoredSizeLong.get(), devicePath + ".pst",
							isrestoreDeletedFile, device, device, cloudName, null, user, devicePath + ".pst", isSearch);

				}

				if (device != null) {
					utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getActionOnDeviceUUID());
				} else {
					utilServiceObj.removeRestoreProgress(cloudId, pstBatchId);
				}
				utilServiceObj.deleteRestoreEventForPst(cloudId, restoreEvents.getId());

			} else {
				utilServiceObj.updateAbortBackBatch(cloudId, backupBatch.getId());
				saveRestoreHistory(cloudId, restoreFolder, backupBatch, "" + folderSize, devicePath + ".pst",
						isrestoreDeletedFile, device, device, cloudName, null, user, devicePath + ".pst", isSearch);
				if (device != null) {
					utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getActionOnDeviceUUID());
				} else {
					utilServiceObj.removeRestoreProgress(cloudId, pstBatchId);
				}

				utilServiceObj.deleteRestoreEventForPst(cloudId, restoreEvents.getId());

			}

			// Delete the restore folder
			try {
				logger.debug(new File(restorePath).length() + ".....restore...");
				FileUtils.deleteDirectory(new File(restorePath));
			} catch (Exception e) {
				logger.error("error trying to delete dir .... Exception={}", e);
			}
			logger.debug("..completed....");
		} catch (Exception e) {
			logger.error("Exception={}", e);
		}
	}

	private static boolean isInsideFolder(File baseDir, String target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = new File(target).getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	
}
