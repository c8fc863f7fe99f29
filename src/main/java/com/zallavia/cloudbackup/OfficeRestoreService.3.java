package com.zallavia.cloudbackup;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.pg.controller.C2CGraphClient;
import com.pg.domain.BackupFile;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum OfficeRestoreService {

	GETINST;

	static final Logger logger = LogManager.getLogger(OfficeRestoreService.class);

	UtilService utilServiceObj;
	DownloadService downloadService;

	private String ewsToken = null;

	public void checkC2CUploadStatus(CompletionService<BackupFile> pool, TimerTask backupTimerTask, Timer backupTimer,
			AtomicInteger restoredFiles, AtomicLong restoredSize, AtomicInteger completedTasks,
			StringBuilder restoringFile) {
		if (backupTimer == null) {
			backupTimer = new Timer();
		}
		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						Future<BackupFile> result = pool.take();
						if (result.isDone()) {
							BackupFile file = result.get();
							if (StringUtils.isNotEmpty(file.getFileName())) {
								restoringFile.setLength(0);
								restoringFile.append(file.getFileName());
								restoredFiles.incrementAndGet();
								restoredSize.set(restoredSize.get() + file.getSizeInBytes());
							}
							completedTasks.incrementAndGet();
							logger.debug("c2c upload is done so wait for the next one >>>>>>>>>>>");
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}
				}
			};
			backupTimer.schedule(backupTimerTask, 1000, 1000);
		}
	}

	private void deleteLinkFileIfExists(String path, String fileName, String driveId) {
		try {
			path = path.replaceAll(":", "_Drive");
			path = path.replaceAll("#", "_HASH");
			path = path.replaceAll("%", "_PERCENTAGE");
			OneDriveUtil.getC2CGraphClient()
					.customRequest("/drives/" + driveId + "/root:/" + path + "/" + fileName + ".url", DriveItem.class)
					.buildRequest().delete();
		} catch (GraphServiceException ee) {
			logger.debug("....item not found...", ee);

		}

	}

	protected String encodeBase64UTFString(String value) {
		String encodedString = value;
		try {
			encodedString = new String(Base64.encodeBase64((value).getBytes()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.trace("" + e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}
		return encodedString;
	}

	private void createLinkUrlInOnedrive(String deviceUUID, String userName, BackUpImage bkpImage, String path,
			String drivUserName, String driveId) {

		String redirectURL = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/portal/viewFile/"
				+ encodeBase64UTFString(userName) + "/" + encodeBase64UTFString(deviceUUID) + "/"
				+ encodeBase64UTFString(bkpImage.getId().toString())
				+ "/cmFwaWRSZXN0b3Jl/bm9EZXZpY2VQYXRo";

		String fileUrl = "";
		if (StringUtils.isEmpty(driveId)) {
			driveId = OneDriveUtil.getDriveForC2CUser(1, drivUserName);
		}
		if (bkpImage.getDevicePath().equalsIgnoreCase("Files")) {

			fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/root/children/" + bkpImage.getFileName()
					+ ".url/content";
		} else {
			path = path.replaceAll(":", "_Drive");
			path = path.replaceAll("#", "_HASH");
			path = path.replaceAll("%(?!20)", "_PERCENTAGE");
			fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/root:/" + path + "/"
					+ bkpImage.getFileName() + ".url:/content";
		}
		logger.debug(bkpImage.getFileName() + "....file and url...." + fileUrl);
		logger.debug("....new redirect url Ttest...." + redirectURL);
		String bodyContent = "[InternetShortcut]\n" + "URL=" + redirectURL;

		okhttp3.RequestBody body = RequestBody.create(bodyContent.getBytes());
		Request request = new Request.Builder().url(fileUrl).put(body).build();

		Call call = C2CGraphClient.getInstance().getOkHttpClient().newCall(request);
		try {

			Response response = call.execute();
			int responsecode = response.code();
			logger.debug(".....responsecode...." + responsecode);
		} catch (GraphServiceException e) {
			e.printStackTrace();
			logger.error(".....error in creating link to ...");
		} catch (IOException ee) {
			ee.printStackTrace();
		}

		logger.debug("..... afterpath...." + path);

	}

	private static String getDateInFormat(Long deviceCreatedDate) {
		String dateStringFormat = "";
		if (deviceCreatedDate == null || deviceCreatedDate == 0) {
			return dateStringFormat;
		} else {
			try {
				SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				Date dateD = new Date(deviceCreatedDate);

				dateStringFormat = df2.format(dateD).replaceAll(":", ".");
			} catch (Exception e) {

			}
			return dateStringFormat;
		}
	}

	private void updateAllFilesforRestore(RestoreEvents restoreEvents, Cloud cloudval, int cloudId, Device device,
			String cloudName, String userName, RestoreBackUpImage backupImage, boolean isFolder, boolean isDevice,
			Set<String> folderSet, boolean isRestoreDeletedMail) {
		if (isFolder) {
			logger.debug(isRestoreDeletedMail + "...issFOLDER .backupFile..." + backupImage.getId());
			List<RestoreBackUpImage> backupImages = new ArrayList<RestoreBackUpImage>();
			backupImages.add(backupImage);
			if (!StringUtils.isEmpty(backupImage.getDevicePath())) {
				logger.debug("... filespath not empty ...");
				downloadService.getAllFolderChildrenByDevicePathLatest(cloudName, userName,
						backupImage.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
								+ backupImage.getFileName(),
						device, cloudId, backupImages, isRestoreDeletedMail);
			} else {
				logger.debug(isRestoreDeletedMail + "... filespath empty ...");
				downloadService.getAllFolderChildrenByDevicePathLatest(cloudName, userName, backupImage.getFileName(),
						device, cloudId, backupImages, isRestoreDeletedMail);
			}
			logger.debug(".....isfolder files... " + backupImages.size());
			updateFilesForRestore(restoreEvents, cloudId, device, cloudName, userName, backupImages,
					restoreEvents.getRestoreDataBefore(), folderSet);
		} else if (isDevice) {
			List<RestoreBackUpImage> backupImagesList = new ArrayList<RestoreBackUpImage>();
			List<RestoreBackUpImage> backupImages = downloadService.getBaseFoldersForDeviceLatest(cloudval.getCloudId(),
					device);
			backupImagesList.addAll(backupImages);
			logger.debug("..... isDEVICE basefolderss... " + backupImagesList.size());
			for (RestoreBackUpImage backupImageObj : backupImages) {
				if (!StringUtils.isEmpty(backupImageObj.getDevicePath())) {
					logger.debug("... filespath not empty ...");
					downloadService.getAllFolderChildrenByDevicePathLatest(cloudName, userName,
							backupImageObj.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
									+ backupImageObj.getFileName(),
							device, cloudId, backupImagesList, isRestoreDeletedMail);
				} else {
					logger.debug("... filespath empty ...");
					downloadService.getAllFolderChildrenByDevicePathLatest(cloudName, userName,
							backupImageObj.getFileName(), device, cloudId, backupImagesList, isRestoreDeletedMail);
				}
			}
			updateFilesForRestore(restoreEvents, cloudId, device, cloudName, userName, backupImagesList,
					restoreEvents.getRestoreDataBefore(), folderSet);
		} else {
			BackupFile backupFile;
			logger.debug(device + "....isFILEEEE.lastservermodified check..... " + device.getDestCollection());
			backupFile = utilServiceObj.getBackupFileForId(cloudval.getCloudId(), userName, device,
					restoreEvents.getFileInfo().getId());
			final BackupFile backupFileObj = backupFile;
			logger.debug(device + "....isFILEEEE.lastservermodified check..... " + device.getDestCollection());
			logger.debug("..file restore ... " + restoreEvents.isRestoreAllVersions());
			if (restoreEvents.isRestoreAllVersions()) {
				storeRestoreElementsForAllVersions(restoreEvents, cloudId, device, backupImage);
			} else {
				boolean restoreAllowed = true;
				if ((restoreEvents.getRestoreDataBefore() > 0)
						&& (backupFileObj.getLastServerModifiedTime() > restoreEvents.getRestoreDataBefore())) {
					restoreAllowed = false;
				}
				if (restoreAllowed) {
					OfficeRestoreFileInfo officeRestoreFileInfo = new OfficeRestoreFileInfo();
					officeRestoreFileInfo.setBackupId(backupFile.getBackupId().toString());
					officeRestoreFileInfo.setFileName(backupImage.getFileName());
					officeRestoreFileInfo.setRestoreEventId(restoreEvents.getId().toString());
					officeRestoreFileInfo.setOdItemId(backupImage.getOdItemId());
					officeRestoreFileInfo.setFilePath(backupImage.getDevicePath());
					officeRestoreFileInfo.setSize(backupImage.getSize() * 1024L);
					officeRestoreFileInfo.setDeviceUUID(backupImage.getDeviceUUID());
					folderSet.add(backupFile.getFilePath());
					utilServiceObj.saveOfficeRestoreFileInfo(cloudId, officeRestoreFileInfo);
				}
			}
		}
	}

	long getTotalSize(List<OfficeRestoreFileInfo> fileInfoList) {
		long totalSize = 0;
		for (OfficeRestoreFileInfo fileInfo : fileInfoList) {
			totalSize = totalSize + fileInfo.getSize();
		}
		return totalSize;
	}

	void saveRestoreProgress(int cloudId, String deviceUUID, List<OfficeRestoreFileInfo> fileInfoList, String actionBy,
			String batchId, int totalNoOfFilesForRestore, long restoredFiles) {
		RestoreProgressEvents restoreProgressEvents = utilServiceObj.getRestoreProgresByDeviceUUID(cloudId, deviceUUID,
				actionBy);
		if (restoreProgressEvents == null) {
			restoreProgressEvents = new RestoreProgressEvents();
		} else {
			restoreProgressEvents.setId(restoreProgressEvents.getId());
		}
		restoreProgressEvents.setTotalNoOfFilesForRestore(totalNoOfFilesForRestore);
		restoreProgressEvents.setDeviceUUID(deviceUUID);
		restoreProgressEvents.setUserName(actionBy);
		restoreProgressEvents.setRestoredFiles(restoredFiles);
		restoreProgressEvents.setBatchId(batchId);
		utilServiceObj.saveRestoreProgressForDevice(cloudId, restoreProgressEvents);

	}

	public static String getKeyFromValue(Map<String, String> folderMap, String value) {
		logger.debug("..checkforFolder...." + value);
		if (value.startsWith("In-Place Archive")) {

		}
		if (value.endsWith("/")) {
			value = value.substring(0, value.lastIndexOf("/"));
		}
		for (String key : folderMap.keySet()) {
			String exitFolderPath = folderMap.get(key);
			if (exitFolderPath.equals(value)) {
				logger.debug(exitFolderPath + "....keyfound...." + key);
				return key;
			}
		}
		logger.debug("...key not found for path...." + value);
		return null;
	}

	public static ExchangeService getAuthenticatedService(String token, String senderAddr) {

		ExchangeService service = null;
		try {
			service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);

			service.getHttpHeaders().put("Authorization", "Bearer " + token);
			service.getHttpHeaders().put("X-AnchorMailbox", senderAddr);
			service.setUrl(new URI("https://outlook.office365.com/EWS/Exchange.asmx"));
			service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName, senderAddr));

		} catch (Exception e) {
			logger.error("... ERRORR...... " + e.getMessage());
		}
		return service;
	}

	private Map<String, String> getExistingFolders(ExchangeService service, String userMail) {
		logger.debug("....getexisting folders....");
		EWSAppSetting appSetting = utilServiceObj.getEwsAppSettingDetail(1);
		Map<String, String> folderMap = new HashMap<String, String>();
		getEWSAccesToken(appSetting, false);
		String token = ewsToken;
		boolean success = true;
		int retry = 0;
		do {
			try {

				success = true;
				logger.debug("....getexisting foldersaa....");
				FolderView folderView = new FolderView(100);
				FolderId folderIds = new FolderId(WellKnownFolderName.MsgFolderRoot, new Mailbox(userMail));
				logger.debug("....getexisting foldersbb....");
				try {
					Folder contactsFolder = Folder.bind(service, WellKnownFolderName.Contacts);
					folderMap.put(contactsFolder.getId().getUniqueId(), "Contacts");
				} catch (Exception e) {
					logger.error("....unable to get contact folder for user......" + userMail);
				}
				try {
					Folder contactsFolder = Folder.bind(service, WellKnownFolderName.Calendar);
					folderMap.put(contactsFolder.getId().getUniqueId(), "Calendar");
				} catch (Exception e) {
					logger.error("....unable to get contact folder for user......" + userMail);
				}
				folderView.setTraversal(FolderTraversal.Deep);
				logger.debug("....getexisting folders1....");
				FindFoldersResults findFolders = service.findFolders(folderIds, folderView);
				logger.debug("....getexisting folders2....");
				for (Folder folder : findFolders.getFolders()) {
					String folderName = folder.getDisplayName();
					if (folder.getParentFolderId() != null) {
						String parentName = folderMap.get(folder.getParentFolderId().getUniqueId());

						if (!StringUtils.isEmpty(parentName)) {
							folderName = parentName + "/" + folderName;
						}

					}
					folderMap.put(folder.getId().getUniqueId(), folderName);
				}

			} catch (ServiceLocalException ee) {
				ee.printStackTrace();
				logger.error("....error in getting existing folders...." + ee.getMessage());
			} catch (ServiceRequestException e) {
				logger.error(" service request Error ", e);
				ewsToken = null;
				success = false;
				retry++;
				getEWSAccesToken(appSetting, true);
				token = ewsToken;
				logger.debug("..token refreshed for:" + userMail);
				service = getAuthenticatedService(token, userMail);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(userMail + "... ERRORR...... " + e.getMessage());
				if (e.getMessage().contains("The SMTP address has no mailbox associated with it")) {
					return folderMap;
				}
			}
		} while (!success && retry <= 2);
		return folderMap;
	}

	private void storeRestoreElementsForAllVersions(RestoreEvents restoreEvents, int cloudId, Device device,
			RestoreBackUpImage backupImage) {
		Map<String, Long> fileVersionMapTemp = new HashedMap();
		List<BackUpImage> backUpImages = utilServiceObj.getAllVersionsFromBackupImage(cloudId,
				backupImage.getDevicePath(), backupImage.getFileName(), device);
		logger.debug(".....versions.... " + backUpImages.size());
		for (BackUpImage backUpImage : backUpImages) {
			String mapKey = backUpImage.getDevicePath() + backUpImage.getFileName();
			if (fileVersionMapTemp.containsKey(mapKey)) {
				Long versionVal = fileVersionMapTemp.get(mapKey);
				fileVersionMapTemp.remove(mapKey);
				versionVal = versionVal + 1;
				fileVersionMapTemp.put(mapKey, versionVal);
				String newFileName = "";
				if (StringUtils.isNotEmpty(FilenameUtils.getExtension(backUpImage.getFileName()))) {
					int lastDot = backUpImage.getFileName().lastIndexOf('.');
					newFileName = backUpImage.getFileName().substring(0, lastDot) + "(Version-" + versionVal + ")"
							+ backUpImage.getFileName().substring(lastDot);
				} else {
					newFileName = backUpImage.getFileName() + "(Version-" + versionVal + ")";
				}
				logger.debug(".....new file name ... " + newFileName);
				backUpImage.setFileName(newFileName);

			} else {
				fileVersionMapTemp.put(mapKey, (long) 1);
			}
		}
		for (BackUpImage image : backUpImages) {
			boolean restoreAllowed = true;
			if ((restoreEvents.getRestoreDataBefore() > 0)
					&& (image.getLastServerModifiedTime() > restoreEvents.getRestoreDataBefore())) {
				restoreAllowed = false;
			}
			if (restoreAllowed) {
				OfficeRestoreFileInfo officeRestoreFileInfo = new OfficeRestoreFileInfo();
				officeRestoreFileInfo.setBackupId(image.getId().toString());
				officeRestoreFileInfo.setFileName(image.getFileName());
				officeRestoreFileInfo.setRestoreEventId(restoreEvents.getId().toString());
				officeRestoreFileInfo.setOdItemId(backupImage.getOdItemId());
				officeRestoreFileInfo.setSize(backupImage.getSize());
				officeRestoreFileInfo.setFilePath(backupImage.getDevicePath());
				utilServiceObj.saveOfficeRestoreFileInfo(cloudId, officeRestoreFileInfo);
			}
		}

	}

}
