package com.zallavia.cloudbackup;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

public enum OfficeRestoreService {

	GETINST;

	final static Logger logger = LogManager.getLogger(OfficeRestoreService.class);

	@Autowired UtilService utilService;

	UtilService utilServiceObj;

	DownloadService downloadService;

	private String ewsToken = null;

	private static void findAllSubFoldersList(ExchangeService service, FolderId parentFolderId, String parentPath,
			Map<String, String> existingFolders) {
		try {
			FindFoldersResults foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));
			for (Folder subFolder : foundFolders) {
				String path = parentPath + "/" + subFolder.getDisplayName();

				for (int i = 0; i < 15; i++) {
					if (path.startsWith("/")) {
						path = path.replaceFirst("/", "");
					}

				}
				existingFolders.put(subFolder.getId().getUniqueId(), path);
				findAllSubFoldersList(service, subFolder.getId(), path, existingFolders);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void findAllSubFolders(ExchangeService service, FolderId parentFolderId, String parentPath,
			Map<String, String> existingFolders) {
		try {
			FindFoldersResults foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));
			for (Folder subFolder : foundFolders) {
				
				String path = parentPath + "/" + subFolder.getDisplayName();
				existingFolders.put(subFolder.getId().getUniqueId(), "In-Place Archive/" + path);
				findAllSubFolders(service, subFolder.getId(), path, existingFolders);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateRestoreHistoryValues(BackupBatch backupBatch, Device device, String totalSizeRestore,
			String destFolder, boolean restoredInDiffPath, RestoreHistory restoreHistoy, Device destDevice,
			boolean isSearch) {

		restoreHistoy.setUserName(device.getUserName());

		if (!isSearch)
			restoreHistoy.setDeviceName(device.getDeviceName());
		else
			restoreHistoy.setDeviceName(device.getDeviceName() + " [Device Search]");
		restoreHistoy.setDeviceUUID(device.getDeviceUUID());
		restoreHistoy.setRestoreByDeviceName(backupBatch.getUserName());
		restoreHistoy.setRestoreByUserName(backupBatch.getUserName());
		restoreHistoy.setRestoreByDeviceUUID(backupBatch.getUserName());
		restoreHistoy.setRestoredSize(totalSizeRestore);
		restoreHistoy.setDestFolder(destFolder);
		restoreHistoy.setRestoredInDiffPath(restoredInDiffPath);
	}

	private boolean isInPlaceArchiveBackupEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isInPlaceArchiveBackupEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if(license != null && "In-Place Archive Enabled".equalsIgnoreCase(license.getName())) {
				isInPlaceArchiveBackupEnabled = true;
				break;
			}
		}
		return isInPlaceArchiveBackupEnabled;
	}

	private static Map<String, String> addInPlaceArchiveFolders(ExchangeService service, String userMail) {
		Map<String, String> existingFolders = new HashedMap();
		Mailbox userMailbox = new Mailbox(userMail);
		String uniqId = "";
		try {
			Folder archfolder = Folder.bind(service, WellKnownFolderName.ArchiveMsgFolderRoot);
			uniqId = archfolder.getId().getUniqueId();
			existingFolders.put(uniqId, "In-Place Archive");

			FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);
			FindFoldersResults inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
			for (Folder folder : inPlaceFolders.getFolders()) {
				if (!StringUtils.isEmpty(folder.getDisplayName())
						&& !"PersonMetadata".equalsIgnoreCase(folder.getDisplayName())
						&& !"Tasks".equalsIgnoreCase(folder.getDisplayName())
						&& !"Calendar".equalsIgnoreCase(folder.getDisplayName())) {
					String folderPath = "In-Place Archive/" + folder.getDisplayName();
					existingFolders.put(folder.getId().getUniqueId(), folderPath);
					findAllSubFolders(service, folder.getId(), folder.getDisplayName(), existingFolders);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return existingFolders;
	}

	private void createFoldersInMail(ExchangeService service, Map<String, String> existingFolders, String exiFolder,
			String userMail, boolean isInplace) {
		logger.debug("..... aaa-exiFolder.... " + exiFolder);
		Path pathsp = Paths.get(exiFolder);
		String paths[] = StreamSupport.stream(pathsp.spliterator(), false).map(Path::toString).toArray(String[]::new);
		String checkPath = "";
		boolean isParent = false;
		EWSAppSetting appSetting = utilServiceObj.getEwsAppSettingDetail(1);
		getEWSAccesToken(appSetting, false);
		String token = ewsToken;
		service = getAuthenticatedService(token, userMail);
		for (String folPath : paths) {
			logger.debug(checkPath + "..... aaa .... " + folPath);
			if (!StringUtils.isEmpty(checkPath)) {

				checkPath = checkPath + "/" + folPath;
			} else {
				checkPath = folPath;
				isParent = true;
			}
			boolean pathExists = existingFolders.containsValue(checkPath);
			logger.debug(checkPath + ".....pathexists.... " + pathExists);
			if (!pathExists) {
				try {

					existingFolders = new HashMap<String, String>();
					existingFolders = getExistingFolders(service, userMail, isInplace);
					pathExists = existingFolders.containsValue(checkPath);
					if (!pathExists) {
						if (isParent) {
							logger.debug("....parent....." + checkPath);

							Folder folder = new Folder(service);
							folder.setDisplayName(checkPath.replaceAll("/", ""));
							Mailbox userMailboxObj = new Mailbox(userMail);
							FolderId parentId = new FolderId(WellKnownFolderName.MsgFolderRoot, userMailboxObj);

							service.createFolder(folder, parentId);
						}

						else {
							String parentpath = checkPath.substring(0, checkPath.lastIndexOf('/'));
							String child = checkPath.substring(checkPath.lastIndexOf("/"));
							logger.debug(parentpath + "....child....." + child);
							logger.debug(parentpath + "..parentpathandchild.." + child);
							logger.debug(parentpath + "..parentpathandchild22.." + child);
							Folder folder = new Folder(service);

							folder.setDisplayName(child.replaceAll("/", ""));
							FolderId parentId = new FolderId();

							String keyFromValue = getKeyFromValue(existingFolders, parentpath);
							logger.debug(child + "...createdfolder....." + parentpath + child);
							logger.debug(keyFromValue + "...wait for 20 sec...");

							parentId.setUniqueId(keyFromValue);

							service.createFolder(folder, parentId);
							logger.debug("...createdfolder1....." + parentpath + child);
							logger.debug("...wait for 20 sec...");

						}
						Thread.sleep(20000);

					}
				}

				catch (Exception e) {
					e.printStackTrace();
					if (e.getMessage().contains("The remote server returned an error: (401)Unauthorized"))

					{
						getEWSAccesToken(appSetting, true);
						token = ewsToken;
						service = getAuthenticatedService(token, userMail);
					}

					if (e.getMessage().contains("The SMTP address has no mailbox associated with it")) {
						return;
					}

					logger.error("... ERRORR...... " + e.getMessage());

				}
			}
			isParent = false;
		}

	}

	static String getUniquePath(String path, String extension) {
		int i = 1;
		String newPath = path + extension;
		if (new File(newPath).exists()) {
			while (new File(newPath).exists()) {
				newPath = path + "(" + (i) + ")" + extension;

				i++;
			}
		}
		return newPath;
	}

	private void initiateBrowserDownload(Cloud cloud, RestoreEvents restoreEvents) {
		DownloadFileTO downloadFileTO = getDownloadFileTOFromRestoreEvents(restoreEvents, cloud.getCloudName());
		BackupBatch backupBatch = new BackupBatch();
		BeanUtils.copyProperties(restoreEvents, backupBatch);
		backupBatch.setId(restoreEvents.getId());
		backupBatch.setUserName(restoreEvents.getActionBy());
		backupBatch.setDeviceUUID(restoreEvents.getActionOnDeviceUUID());
		backupBatch.setDeviceName("File Download");
		startBackupBatch(backupBatch, cloud, 0);

		saveRestoreProgress(cloud.getCloudId(), restoreEvents.getActionOnDeviceUUID(), null,
				restoreEvents.getActionBy(), restoreEvents.getId().toString(), 0, 0l);
		if (!downloadFileTO.isFolder()) {
			downloadService.downloadBackupFileForPortal(downloadFileTO, cloud, cloud.getCloudName(), null, null, false);
		} else {
			downloadService.downloadBackupFolderForPortal(downloadFileTO, cloud, null, null,
					restoreEvents.isRestoreDeletedFiles(), false);
		}

		utilServiceObj.updateBackupBatch(cloud.getCloudId(), restoreEvents.getId(), "COMPLETED", 0);
		utilServiceObj.deleteRestoreEventForPst(cloud.getCloudId(), restoreEvents.getId());
		utilServiceObj.removeBackupBatch(cloud.getCloudId(), restoreEvents.getId());

		NotifierEmailBodyElement notifierEmailBodyElement = new NotifierEmailBodyElement();
		notifierEmailBodyElement.setNotifyAllAdmins(false);
		notifierEmailBodyElement.setUserName(downloadFileTO.getUserName());
		notifierEmailBodyElement.setCloudId(cloud.getCloudId());
		notifierEmailBodyElement.setCloudName(cloud.getCloudName());
		notifierEmailBodyElement.setDeviceName(downloadFileTO.getSourceDeviceName());

		String fileName = downloadFileTO.getFileName();
		String folderName = downloadFileTO.getFilePath();

		if (!StringUtils.isEmpty(fileName)) {
			folderName = folderName + "/" + fileName;
		}
		notifierEmailBodyElement.setRestoreFolder(folderName);
		String action = "Download-Completed";

		sendEmailForBrowserDownload(action, downloadFileTO.getUserName(), downloadFileTO.getActionBy(), "",
				notifierEmailBodyElement, downloadFileTO.getDeviceUUID());
	}

	private DownloadFileTO getDownloadFileTOFromRestoreEvents(RestoreEvents request, String cloudName) {
		DownloadFileTO downloadFileTO = new DownloadFileTO();
		String filePath = null;
		filePath = request.getFileInfo().getFilePath();

		if (!StringUtils.isEmpty(filePath) && !filePath.startsWith("null")) {
			filePath = decodeBase64UTFString(filePath);
		}
		String userName = request.getUserName();
		String fileName = request.getFileInfo().getFileName();
		if (!StringUtils.isEmpty(fileName)) {
			fileName = decodeBase64UTFString(request.getFileInfo().getFileName());
		}
		downloadFileTO.setBackupID(request.getFileInfo().getId());
		downloadFileTO.setDeviceUUID(request.getActionOnDeviceUUID());

		downloadFileTO.setFolder(request.getFileInfo().isFolder());
		downloadFileTO.setSync(request.getFileInfo().isSync());
		downloadFileTO.setCloudName(cloudName);
		downloadFileTO.setFileName(fileName);

		downloadFileTO.setFilePath(filePath);
		downloadFileTO.setUserName(userName);
		downloadFileTO.setActionType("download");
		downloadFileTO.setActionBy(request.getActionBy());
		downloadFileTO.setMoveToDownloads(true);
		return downloadFileTO;
	}

	private void sendEmailForFileDownloadCompletion(int cloudId, Device device, String cloudName,
			NotifierEmailBodyElement notifierEmailBodyElement, User recipientUser, Device destDevice, String actionBy,
			BackupBatch backupBatch) {

		try {

			String userName = recipientUser.getUserName();
			logger.debug(device.getUserName() + "...start mail restore... " + userName);

			String emailId = recipientUser.getEmailId();
			String actionOn = device.getUserName();
			notifierEmailBodyElement.setRestoreDeviceName(device.getDeviceName());
			notifierEmailBodyElement.setNotifyAllAdmins(true);
			notifierEmailBodyElement.setUserName(userName);
			notifierEmailBodyElement.setCloudId(cloudId);
			notifierEmailBodyElement.setCloudName(cloudName);
			notifierEmailBodyElement.setDeviceName(destDevice.getDeviceName());
			if (backupBatch.getBatchStartTimestamp() > 0) {
				notifierEmailBodyElement.setBatchStartTimestamp(backupBatch.getBatchStartTimestamp());

			} else {
				notifierEmailBodyElement.setBatchStartTimestamp(System.currentTimeMillis());
			}
			logger.debug(notifierEmailBodyElement.getBatchStartTimestamp() + "...timestamp..."
					+ backupBatch.getBatchStartTimestamp());
			if (!device.getUserName().equalsIgnoreCase(userName)) {
				// device owner differs from the recipient: mail goes to the device owner
				User user = utilServiceObj.getUserInfoByName(cloudId, device.getUserName());
				emailId = user.getEmailId();

			}

			boolean isSharePoint = false;
			if (!StringUtils.isEmpty(device.getDeviceType())
					&& device.getDeviceType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
				isSharePoint = true;
			}

			notifierEmailBodyElement.setUserName(userName);
			String action = "restore-initiated";
			if (isSharePoint) {
				action = "site-restore-initiated";
				sendSPEmail(action, actionOn, actionBy, emailId, notifierEmailBodyElement, action,
						destDevice.getUserName(), device.getUserName());

			} else {
				sendEmail(action, actionOn, actionBy, emailId, notifierEmailBodyElement, device.getDeviceUUID());

			}

			logger.debug(userName + "...end mail restore... " + emailId);
		} catch (Exception e) {
			logger.error("error trying to send mail .." + e.getMessage());
		}
	}

	private void sendEmailForBrowserDownload(String action, String actionOn, String actionBy, String emailId,
			NotifierEmailBodyElement bodyElement, String deviceUUID) {
		try {

			String cloudName = bodyElement.cloudName;

			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl().trim() + "/paracloud/cloud/"
					+ bodyElement.getCloudName() + "/mail";
			logger.debug(bodyElement.getDeviceName() + ".. first email url with dev details s...." + url);

			HttpClient httpclient = HttpClientUtil.getSSlConnection();
			HttpPost httpPost = new HttpPost(url);

			httpPost.setHeader("Content-Type", "application/json");
			// marks the request as an internal call
			httpPost.setHeader("isInternalCall", "true");

			int cloudId = 1;

			String token = utilService.generateToken(cloudId, cloudName);
			if (token != null && !token.isBlank()) {
				httpPost.setHeader("token", token);
			}

			JSONObject emailDetails = new JSONObject();
			emailDetails.put("actionBy", actionBy);
			emailDetails.put("action", action);
			emailDetails.put("actionOn", actionOn);
			emailDetails.put("toUser", true);
			emailDetails.put("deviceUUID", deviceUUID);

			emailDetails.put("fileName", bodyElement.getRestoreFolder());
			emailDetails.put("deviceName", String.valueOf(bodyElement.getDeviceName()));

			emailDetails.put("toAdmins", false);

			StringEntity params = new StringEntity(emailDetails.toString());

			httpPost.setEntity(params);

			HttpResponse response = httpclient.execute(httpPost);
			logger.debug(actionBy + "..Send mail result status code :", response);
		} catch (IOException e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		}
	}
}
