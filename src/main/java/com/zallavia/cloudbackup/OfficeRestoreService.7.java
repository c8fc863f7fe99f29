package com.zallavia.cloudbackup;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.MailInfo;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.User;
import com.pg.service.UtilService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;

/**
 * Restore service for EWS using Exchange Web Service
 *
 */
public enum OfficeRestoreService{

	GETINST;
	final static Logger logger;
	UtilService utilServiceObj;
	private String ewsToken = null;


	
	private void saveRestoreHistory(int cloudId, String restoreFolder, BackupBatch backupBatch, String totalSizeRestore, String destFolder,
	        boolean restoredInDiffPath, Device device, Device destDevice, String cloudName, NotifierEmailBodyElement notifierEmailBodyElement, User user1, String fileName, boolean isSearch) {
		RestoreHistory restoreHistoy = new RestoreHistory();
		try {
			if (device != null) {
				if (backupBatch.getId() != null) {
					RestoreHistory history = utilServiceObj.getRestoreHistoryById(cloudId, backupBatch.getId());
					if (history == null) {
						logger.debug(destDevice.getDeviceName() + "...totalSizeRestore...." + totalSizeRestore);
						BeanUtils.copyProperties(backupBatch, restoreHistoy);
						if (!StringUtils.isEmpty(restoreFolder))
							restoreHistoy.setRestoreFolder(restoreFolder);

						updateRestoreHistoryValues(backupBatch, device, totalSizeRestore, destFolder, restoredInDiffPath, restoreHistoy, destDevice, isSearch);
						if(null != fileName) {
							 restoreHistoy.setPstRestore(true);
							 restoreHistoy.setPstFileName(fileName);
							 restoreHistoy.setNoOfFiles((backupBatch.getUploadedFiles().split("/").length > 0)?Long.parseLong(backupBatch.getUploadedFiles().split("/")[0]):0);
					    	 restoreHistoy.setRestoredSize(backupBatch.getUploadedSize());
							utilServiceObj.saveRestoreHistory(cloudId, restoreHistoy);
						} else {
							sendEmailForRestore(cloudId, device, cloudName, notifierEmailBodyElement, user1, destDevice, restoreHistoy.getRestoreByUserName());
							utilServiceObj.saveRestoreHistory(cloudId, restoreHistoy);
						}		
					} else {
						logger.debug("......restore history already exists :" + String.valueOf(backupBatch.getId()) + "...." + backupBatch.getStatus());
						history.setDestFolder(destFolder);
						restoreHistoy.setRestoredInDiffPath(restoredInDiffPath);
						if(null != fileName) {
							 restoreHistoy.setPstRestore(true);
							 restoreHistoy.setPstFileName(fileName);
							 history.setNoOfFiles((backupBatch.getUploadedFiles().split("/").length > 0)?Long.parseLong(backupBatch.getUploadedFiles().split("/")[0]):0);
					    	 history.setRestoredSize(backupBatch.getUploadedSize());
						}
						utilServiceObj.saveRestoreHistory(cloudId, history);
					}
				} else {
					BeanUtils.copyProperties(backupBatch, restoreHistoy);
					updateRestoreHistoryValues(backupBatch, device, totalSizeRestore, destFolder, restoredInDiffPath, restoreHistoy, destDevice, isSearch);
					if(null != fileName) {
						 restoreHistoy.setPstRestore(true);
						 restoreHistoy.setPstFileName(fileName);
						 restoreHistoy.setNoOfFiles((backupBatch.getUploadedFiles().split("/").length > 0)?Long.parseLong(backupBatch.getUploadedFiles().split("/")[0]):0);
				    	 restoreHistoy.setRestoredSize(backupBatch.getUploadedSize());
					}
					utilServiceObj.saveRestoreHistory(cloudId, restoreHistoy);
				}
			} else if ((device == null) && isSearch ) {
				if (backupBatch.getId() != null) {
					RestoreHistory history = utilServiceObj.getRestoreHistoryById(cloudId, backupBatch.getId());
					if (history == null) {
						BeanUtils.copyProperties(backupBatch, restoreHistoy);
						if (!StringUtils.isEmpty(restoreFolder))
							restoreHistoy.setRestoreFolder(restoreFolder);

						updateRestoreHistoryValuesForPst(backupBatch, totalSizeRestore, destFolder, restoredInDiffPath, restoreHistoy, user1);
						if(null != fileName) {
							 restoreHistoy.setPstRestore(true);
							 restoreHistoy.setPstFileName(fileName);
							utilServiceObj.saveRestoreHistory(cloudId, restoreHistoy);
						}else {
							sendEmailForRestore(cloudId, device, cloudName, notifierEmailBodyElement, user1, destDevice, restoreHistoy.getRestoreByUserName());
							utilServiceObj.saveRestoreHistory(cloudId, restoreHistoy);
						}
						
					} else {
						logger.debug("......restore history already exists :" + String.valueOf(backupBatch.getId()) + "...." + backupBatch.getStatus());
						history.setDestFolder(destFolder);
						restoreHistoy.setRestoredInDiffPath(restoredInDiffPath);
						if(null != fileName) {
							 restoreHistoy.setPstRestore(true);
							 restoreHistoy.setPstFileName(fileName);
						}
						utilServiceObj.saveRestoreHistory(cloudId, history);
					}
				} else {
					BeanUtils.copyProperties(backupBatch, restoreHistoy);
					updateRestoreHistoryValuesForPst(backupBatch, totalSizeRestore, destFolder, restoredInDiffPath, restoreHistoy, user1);
					if(null != fileName) {
						 restoreHistoy.setPstRestore(true);
						 restoreHistoy.setPstFileName(fileName);
					}
					utilServiceObj.saveRestoreHistory(cloudId, restoreHistoy);
				}
			}
		} catch (Exception e) {
			logger.error("Error failed to saveRestoreHistory e={}", e);
		}
	}



	private void sendEmailForRestore(int cloudId, Device device, String cloudName, NotifierEmailBodyElement notifierEmailBodyElement, User user1, Device destDevice,
	        String actionBy) {
		try {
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

			// if user and device owner are not same
			if (!device.getUserName().equalsIgnoreCase(userName)) {
				User user = utilServiceObj.getUserInfoByName(cloudId, device.getUserName());
				emailId = user.getEmailId();
			}
			
			notifierEmailBodyElement.setUserName(userName);
			sendEmail("restore-initiated", actionOn, actionBy, emailId, notifierEmailBodyElement, device.getDeviceUUID());
			logger.debug(userName + "...end mail restore... " + emailId);
		} catch (Exception e) {
			logger.error("error trying to send mail .." + e.getMessage());
		} 
	}

	private void updateRestoreHistoryValuesForPst(BackupBatch backupBatch, String totalSizeRestore, String destFolder, boolean restoredInDiffPath,
	        RestoreHistory restoreHistoy, User user1) {
		restoreHistoy.setUserName(user1.getUserName());
		restoreHistoy.setDeviceName("Global Search (Microsoft Exchange)");
		restoreHistoy.setDeviceUUID("Global Search (Microsoft Exchange)");
		restoreHistoy.setRestoreByDeviceName(backupBatch.getUserName());
		restoreHistoy.setRestoreByUserName(backupBatch.getUserName());

		List<String> restoreByDeviceUUID = utilServiceObj.getAllDeviceByUserName(1, user1.getUserName());
		if (restoreByDeviceUUID != null && restoreByDeviceUUID.size() > 0)
			restoreHistoy.setRestoreByDeviceUUID(restoreByDeviceUUID.get(0));
		else
			restoreHistoy.setRestoreByDeviceUUID(backupBatch.getUserName());


		restoreHistoy.setRestoredSize(totalSizeRestore);
		restoreHistoy.setDestFolder(destFolder);
		restoreHistoy.setRestoredInDiffPath(restoredInDiffPath);
	}



	private List<BackUpImage> getFilteredBackupImageListByGroupingForMail(List<BackUpImage> backUpImages, boolean restoreDeletedFiles) {
		logger.debug(restoreDeletedFiles + "...Inside grouping backup images..." + backUpImages.size());
		List<BackUpImage> folderBackUpImages = new ArrayList<BackUpImage>();
		folderBackUpImages = backUpImages.stream().filter(f -> (f.isFolder())).collect(Collectors.toList());
		List<BackUpImage> fileBackUpImages = new ArrayList<BackUpImage>();
		fileBackUpImages = backUpImages.stream().filter(f -> (!f.isFolder())).collect(Collectors.toList());

		backUpImages = fileBackUpImages;

		// folder
		Comparator<BackUpImage> compareByName = new Comparator<BackUpImage>() {
			@Override
			public int compare(BackUpImage o1, BackUpImage o2) {
				return o1.getFileName().compareTo(o2.getFileName());
			}
		};

		Map<String,List<BackUpImage>> foldermap = folderBackUpImages.stream()
				.filter(p -> p.isFolder()).collect(Collectors.groupingBy(BackUpImage::getFileName));

		List<BackUpImage> filteredFolderBackUpImages = new ArrayList<BackUpImage>();

		foldermap.entrySet().stream()
		.forEach(p -> filteredFolderBackUpImages.add(p.getValue().stream()
				.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()) .findFirst().get()));

		List<BackUpImage> filteredfolderBackUpImages = new ArrayList<BackUpImage>();
		List<BackUpImage> delefolderBackUpImages = new ArrayList<BackUpImage>();

		for (BackUpImage filteredBackUpImage : filteredFolderBackUpImages) {
			if (filteredBackUpImage.isPresent()) {
				filteredfolderBackUpImages.add(filteredBackUpImage);
			} else {
				delefolderBackUpImages.add(filteredBackUpImage);
			}
		}
		Collections.sort(filteredfolderBackUpImages, compareByName);

		// file	
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		List<BackUpImage> filteredBackUpImagesList = new ArrayList<BackUpImage>();

		List<BackUpImage> deltedBackUpImages = new ArrayList<BackUpImage>();
		List<BackUpImage> deletedBackUpImagesList = new ArrayList<BackUpImage>();

		Map<String,List<BackUpImage>> map = backUpImages.stream().filter(p -> p.getDevicePath() != null)
				.collect(Collectors.groupingBy(BackUpImage::getOdItemId));  // grouping by odItemId

		int i=0;
		map.entrySet().stream()
		.forEach(p -> filteredBackUpImages.add(p.getValue().stream()                   // get most recently modified file 
				.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()) .findFirst().get()));

		for (BackUpImage filteredBackUpImage : filteredBackUpImages) {
			if (filteredBackUpImage.isPresent()) {
				i++;
				filteredBackUpImagesList.add(filteredBackUpImage);
			} else {
				deletedBackUpImagesList.add(filteredBackUpImage);	//adding all deleted files of backupBatch
			}
		}

		logger.debug(deletedBackUpImagesList.size() + "...filtered list ..." + filteredBackUpImagesList.size());

		if (restoreDeletedFiles) {
			backUpImages.stream().filter(p -> p.getDevicePath() == null).collect(Collectors.toList()).stream()
			.collect(Collectors.groupingBy(BackUpImage::getFileName)).entrySet().stream()
			.forEach(p -> deltedBackUpImages.add(p.getValue().stream()
					.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst()
					.orElse(null))); // grouping by file name

			
			Map<String, Map<String, List<BackUpImage>>> map1 = backUpImages.stream()
					.filter(p -> p.getDevicePath() != null)
					.collect(Collectors.groupingBy(BackUpImage::getDevicePath,
							Collectors.groupingBy(BackUpImage::getOdItemId)));   // grouping by device path
			
			for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map1.entrySet()) {
				entry.getValue().entrySet().stream().forEach(p -> deltedBackUpImages.add(p.getValue().stream()
				        .sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst()
				        .orElse(null)));
			}

			logger.debug(deltedBackUpImages.size() + "...delelted..." + deletedBackUpImagesList.size());

			// check deleted backupImages of backupBatch present in deltedBackUpImages
			for (BackUpImage bkpimage : deletedBackUpImagesList) {
				for (BackUpImage bkpimage1 : deltedBackUpImages) {

					if (bkpimage1 == null)
						continue;

					if (StringUtils.isEmpty(bkpimage1.getFileName()))
						bkpimage1.setFileName("");

					if (StringUtils.isEmpty(bkpimage.getFileName()))
						bkpimage.setFileName("");

					if (StringUtils.isEmpty(bkpimage1.getDevicePath()))
						bkpimage1.setDevicePath("");

					if (StringUtils.isEmpty(bkpimage.getDevicePath()))
						bkpimage.setDevicePath("");

					if (bkpimage.getFileName().equals(bkpimage1.getFileName()) && bkpimage.getDevicePath().equals(bkpimage1.getDevicePath())) {
						bkpimage1.setPresent(false);
						filteredBackUpImagesList.add(bkpimage1);
						break;
					}
				}
			}
		} 

		filteredBackUpImagesList.stream()
		.sorted(Comparator.comparing(MailInfo::getSentDate, Comparator.nullsLast(Comparator.reverseOrder())));

		List<BackUpImage> overAllList = new ArrayList<BackUpImage>();

		overAllList.addAll(filteredfolderBackUpImages);
		overAllList.addAll(filteredBackUpImagesList);

		return overAllList;
	}

	


	private int getBatchErrorCode(int cloudId, String batchId) {
		BackupBatch pbBkpBatch = utilServiceObj.getBackupBatchById(cloudId, batchId);
		int errorCode = 0;
		if (pbBkpBatch != null && StringUtils.isNotEmpty(pbBkpBatch.getErrorCode())
				&& (pbBkpBatch.getErrorCode().equals("1207")
						|| pbBkpBatch.getErrorCode().equals("1992"))) {
			if (pbBkpBatch.getErrorCode().equals("1207"))
				errorCode = Integer.parseInt("1207");
			else
				errorCode = Integer.parseInt("1992");
		}

		return errorCode;
	}



	void saveRestoreProgress(int cloudId, Device device, String actionBy, String batchId, int totalNoOfFilesForRestore, long restoredFiles, String pstBatchId) {
		RestoreProgressEvents restoreProgressEvents = null;
		if(device!=null) {
			restoreProgressEvents = utilServiceObj.getRestoreProgresByDeviceUUID(cloudId, device.getDeviceUUID(), actionBy);
		}else {
			restoreProgressEvents = utilServiceObj.getRestoreProgresByDeviceUUID(cloudId, pstBatchId, actionBy);
		}
		
		if (restoreProgressEvents == null)
			restoreProgressEvents = new RestoreProgressEvents();
		else
			restoreProgressEvents.setId(restoreProgressEvents.getId());

		logger.debug("......existingrestoreprogress...." + String.valueOf(restoreProgressEvents.getId()));
		restoreProgressEvents.setTotalNoOfFilesForRestore(totalNoOfFilesForRestore);
		if(null == device) {
			restoreProgressEvents.setDeviceUUID(pstBatchId);
		}else {
			restoreProgressEvents.setDeviceUUID(device.getDeviceUUID());
		}
		restoreProgressEvents.setUserName(actionBy);
		restoreProgressEvents.setRestoredFiles(restoredFiles);
		restoreProgressEvents.setBatchId(batchId);
		utilServiceObj.saveRestoreProgressForDevice(cloudId, restoreProgressEvents);
	}




	/**
	 * Returns map having folder id as key and folder path as value
	 */
	private Map<String, String> getExistingFolders(ExchangeService service, String userMail, boolean inplace) {

		EWSAppSetting appSetting = utilServiceObj.getEwsAppSettingDetail(1);
		getEWSAccesToken(appSetting, false);

		String token = ewsToken;
		service = getAuthenticatedService(token, userMail);

		Map<String, String> folderMap = new HashMap<String, String>();

		boolean success = true;
		int retry = 0;
		do {
			try {
				success = true;
				inplace=false;
				if (inplace)
					folderMap = addInPlaceArchiveFolders(service, userMail);

				FolderView folderView = new FolderView(100);
				FolderId folderIds = new FolderId(WellKnownFolderName.MsgFolderRoot, new Mailbox(userMail));
				folderView.setTraversal(FolderTraversal.Deep);

				logger.debug("...before finding the folders");
				FindFoldersResults findFolders = service.findFolders(folderIds, new FolderView(Integer.MAX_VALUE));

				logger.debug("After finding the folders...");
				// adding contact folder and calendar folder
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

				for (Folder folder : findFolders.getFolders()) {
					String folderName = folder.getDisplayName();

					// avoid contacts, calendar and yammer root, not required in folder list
					if (folderName.equalsIgnoreCase("Calendar") || folderName.equalsIgnoreCase("Contacts")
							|| folderName.equalsIgnoreCase("Yammer Root")) {
						continue;
					}

					if (folder.getParentFolderId() != null) {
						String parentName = folderMap.get(folder.getParentFolderId().getUniqueId());
						if (!StringUtils.isEmpty(parentName))
							folderName = parentName + "/" + folderName;
					}

					folderMap.put(folder.getId().getUniqueId(), folderName);

					findAllSubFoldersList(service, folder.getId(), folderName, folderMap);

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
				service = getAuthenticatedService(token, userMail);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(userMail + "... ERRORR...... " + e.getMessage());
				if (e.getMessage() != null && e.getMessage().contains("The SMTP address has no mailbox associated with it")) {
					return folderMap;
				}
			}
		} while ((!success) && retry <= 2);

		return folderMap;
	}
}
