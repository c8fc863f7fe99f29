package com.pg.controller;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.element.BackupElement;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.BackupService;
import com.pg.service.UtilService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller

public class UploadController extends BaseController {
	private static Logger logger = LogManager.getLogger(UploadController.class);

	@Autowired
	private BackupService backupService;

	@Autowired
	private UtilService utilService;

	private FileUploadDetailsElement insertEntryForBackupFromBK(Map<String, String> headerMap, String cloudName,
			String userName, Device devicePresent, String batchId, boolean isEncrypted) {
		FileUploadDetailsElement fileUploadDetailsElement = new FileUploadDetailsElement();
		try {
			BackupElement fileElement = new BackupElement();
			fileElement.setFileName(headerMap.get("file-name"));
			fileElement.setFileCompletePath(headerMap.get("file-path"));
			if (headerMap.containsKey("accessTime"))
				fileElement.setAccessTime(Long.valueOf(headerMap.get("accessTime")));
			if (headerMap.containsKey("creationTime"))
				fileElement.setCreationTime(Long.valueOf(headerMap.get("creationTime")));
			fileElement.setPresent(Boolean.valueOf(headerMap.get("is-exists")));
			fileElement.setFolder(Boolean.valueOf(headerMap.get("is-folder")));
			fileElement.setMd5Checksum(headerMap.get("fileMD5"));
			fileElement.setSize(Long.valueOf(headerMap.get("file-size")));
			String fileModifiedTimestamp = headerMap.get("modified");
			fileElement.setLastClientModifiedTime(Long.valueOf(fileModifiedTimestamp));
			fileElement.setBaseBackup(Boolean.valueOf(headerMap.get("is-base-folder")));
			if (StringUtils.isNotEmpty(PCHelperConstant.getPropertyFileValueLoadBalancerIp())) {
				fileElement.setGatewayName(PCHelperConstant.getPropertyFileValueLoadBalancerIp().trim());
			} else {
				fileElement.setGatewayName(headerMap.get("gatewayName"));
			}
			if (!StringUtils.isEmpty(headerMap.get("isSync")))
				fileElement.setIsSync(Boolean.parseBoolean(headerMap.get("isSync")));
			if (!StringUtils.isEmpty(headerMap.get("crawlTimestamp"))) {
				fileElement.setCrawlTimestamp(Long.parseLong(headerMap.get("crawlTimestamp")));
			}
			fileElement.setFileUserOwner(userName);
			boolean isFullBackup = false;
			String fullBackup = headerMap.get("isFullBackup");
			if (!StringUtils.isEmpty(fullBackup))
				isFullBackup = Boolean.parseBoolean(fullBackup);

			String userUnderLegalHold = headerMap.get("userUnderLegalHold");
			fileElement.setContainerName(headerMap.get("containerName"));
			fileElement.setContainerType(
					headerMap.get("containerType") == null ? "" : headerMap.get("containerType").toString());
			int uploadCount = 0;
			if (MemoryStore.get("uploadCount") != null) {
				uploadCount = (Integer) MemoryStore.get("uploadCount");
				logger.debug(" From MEMSTORE ........... " + uploadCount);
			}
			logger.debug(
					" Before calling uploadExternalFileToBackUp  insertEntryForBackupFromBK...........gateway name:"
							+ fileElement.getGatewayName() + " " + uploadCount);
			fileUploadDetailsElement = backupService.uploadExternalFileToBackUp(1, cloudName, fileElement,
					devicePresent, userUnderLegalHold, isFullBackup, isEncrypted);
			Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore.get("deviceUUIDMapInMemstore");
			String deviceUUIDForBackup = "";
			if (deviceUUIDMap != null) {
				for (String key : deviceUUIDMap.keySet()) {
					if (key.contains(devicePresent.getDeviceUUID())) {
						deviceUUIDForBackup = key;
						break;
					}
				}
			}
			logger.debug(" After calling uploadExternalFileToBackUp insertEntryForBackupFromBK..........."
					+ deviceUUIDForBackup);
			if (StringUtils.isNotEmpty(deviceUUIDForBackup))
				deviceUUIDForBackup = deviceUUIDForBackup.replace(devicePresent.getDeviceUUID(), "");

			logger.info("[backup][" + headerMap.get("gatewayName") + "][" + headerMap.get("backupBatchId") + "]["
					+ userName + "][" + devicePresent.getDeviceName() + "][" + Thread.currentThread().getName() + "]["
					+ fileElement.getFileName() + "][" + fileElement.getSize() + "][" + deviceUUIDForBackup + "]["
					+ System.currentTimeMillis() + "]");

			uploadCount = uploadCount + 1;
			MemoryStore.delete("uploadCount");
			MemoryStore.add("uploadCount", uploadCount);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Inserting Entry For Backup From BK :" + e.getMessage());
		}
		return fileUploadDetailsElement;

	}

	private synchronized boolean isBackupAllowed(String deviceUUIDForBkp, String gatewayType, boolean isFullBackup) {
		String deviceUUIDForBackup = "";
		if (isFullBackup) {
			deviceUUIDForBackup = deviceUUIDForBkp + "-FULL";
		} else {
			deviceUUIDForBackup = deviceUUIDForBkp + "-INCRE";
		}

		Map<String, Long> deviceUUIDMap = new HashMap<String, Long>();
		boolean allowBackup = false;
		if (PCHelperConstant.getPGOverloadLimit() <= 0) {
			logger.error("...device overload limit reached ..... " + PCHelperConstant.getPGOverloadLimit());
			return allowBackup;
		}
		if (MemoryStore.get("deviceUUIDMapInMemstore") == null) {
			updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
			logger.debug("$$$$$$NewdeviceUUID First Time map initializtion  ........... " + deviceUUIDForBackup);
			return true;
		} else {
			deviceUUIDMap = (Map<String, Long>) MemoryStore.get("deviceUUIDMapInMemstore");
			if (!deviceUUIDMap.containsKey(deviceUUIDForBackup)
					&& deviceUUIDMap.size() >= PCHelperConstant.getPGOverloadLimit()) { // compare map size with overload
																						// limit
				if (!"-Both".equalsIgnoreCase(gatewayType)) {
					allowBackup = checkForBackupsBasedOnGatewayType(deviceUUIDForBackup, deviceUUIDMap, gatewayType);
				}
			} else {
				updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
				allowBackup = true;
			}
			if (!allowBackup) {
				logger.debug("&&&%%% PG OVERLOAD Limit Reached  size........... " + deviceUUIDMap.size());
			} else {
				updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
				logger.debug("###@@@ NewdeviceUUID added for PG .......... " + deviceUUIDMap.size() + "...."
						+ deviceUUIDForBackup);
			}
		}
		return allowBackup;
	}

	public void updateDeviceMapForChunk(String deviceUUIDForBkp, boolean isFullBackup) {
		String deviceUUIDForBackup = "";
		if (isFullBackup) {
			deviceUUIDForBackup = deviceUUIDForBkp + "-FULL";
		} else {
			deviceUUIDForBackup = deviceUUIDForBkp + "-INCRE";
		}
		Map<String, Long> deviceUUIDMap = new HashMap<String, Long>();
		if (MemoryStore.get("deviceUUIDMapInMemstore") == null) {
			updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
		} else {
			deviceUUIDMap = (Map<String, Long>) MemoryStore.get("deviceUUIDMapInMemstore");
			updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
		}
	}

	private static void updateDeviceMap(String deviceUUIDForBackup, Map<String, Long> deviceUUIDMap) {
		deviceUUIDMap.put(deviceUUIDForBackup, System.currentTimeMillis());
		MemoryStore.add("deviceUUIDMapInMemstore", deviceUUIDMap);
	}

	private void updateInterruptedBackup(int cloudId, String newDeviceDeviceUUID) {
		logger.debug("Inside update interrupted backup>>>>>>>");
		if (MemoryStore.get("deviceUUIDMapInMemstore") != null) {
			Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore.get("deviceUUIDMapInMemstore");
			List<String> devicesToRemove = new ArrayList<String>();
			for (Map.Entry<String, Long> deviceObj : deviceUUIDMap.entrySet()) {
				String deviceUUIDVal = deviceObj.getKey();
				logger.debug(deviceUUIDVal + ".....existing deviceuuid..." + newDeviceDeviceUUID);
				if (!deviceUUIDVal.contains(newDeviceDeviceUUID)) {
					Long deviceLastAccessedTime = deviceObj.getValue();
					logger.debug(" device uuid>>>>" + deviceUUIDVal);
					logger.debug(System.currentTimeMillis() + "current time<<<<  time +inactivity>>>"
							+ (deviceLastAccessedTime + PCHelperConstant.getPGOverLoadInactivityPeriod()));
					long inactivityPeriod = deviceLastAccessedTime + PCHelperConstant.getPGOverLoadInactivityPeriod();
					logger.debug(System.currentTimeMillis() + "in activity period>>>>" + inactivityPeriod);
					if (System.currentTimeMillis() > inactivityPeriod) {
						String deviceUUID = deviceUUIDVal.substring(0, deviceUUIDVal.indexOf('-'));
						logger.debug("before updating inside device uuid>>>>" + deviceUUID);
						utilService.updateInterruptedBackBatch(cloudId, deviceUUID);
						devicesToRemove.add(deviceUUIDVal);
					} else {
						logger.debug("time stamp not exceeded the inactivity period" + deviceLastAccessedTime);
					}
				}
			}
			if (!CollectionUtils.isEmpty(devicesToRemove))
				for (String deviceToRemove : devicesToRemove) {
					deviceUUIDMap.remove(deviceToRemove);
				}
			MemoryStore.add("deviceUUIDMapInMemstore", deviceUUIDMap);
		} else {
			logger.debug("memory store is nulll in memstore");
		}
	}

	public boolean isDeviceFullBackup(int cloudId, String deviceUUID) {
		boolean fullBackup = true;

		DeviceBackupOverView deviceBackupOverView = utilService.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);

		if (deviceBackupOverView != null) {
			if (!StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())) {
				logger.debug(" INCREMENTAL BACKUP for device .... " + deviceBackupOverView.getDeviceUUID());
				fullBackup = false;
			}
		}
		logger.debug(" @@FULL BACKUP for device .... " + fullBackup);

		return fullBackup;
	}

	private static boolean checkForBackupsBasedOnGatewayType(String deviceUUIDForBackup,
			Map<String, Long> deviceUUIDMap, String gatewayType) {
		boolean allowBackupTemp = false;
		String deviceToRemove = getDeviceToRemove(gatewayType);
		if (!StringUtils.isEmpty(deviceToRemove)) {
			if (deviceUUIDForBackup.contains(gatewayType)) { // removing incremental requests and allowing full backup to
																// complete

				logger.debug(" Removing incremental backup .... " + deviceToRemove + "..... Adding full backup ... "
						+ deviceUUIDForBackup);
				deviceUUIDMap.remove(deviceToRemove);
				updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
				allowBackupTemp = true;
			}
		}
		return allowBackupTemp;
	}

	private static String getDeviceToRemove(String gatewayType) {
		String backupTypeToRemove = "-INCRE";
		if (gatewayType.equalsIgnoreCase("-INCRE"))
			backupTypeToRemove = "-FULL";

		Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore.get("deviceUUIDMapInMemstore");
		String deviceUUIDToRemove = "";
		for (String key : deviceUUIDMap.keySet()) {
			if (key.contains(backupTypeToRemove)) {
				deviceUUIDToRemove = key;
				logger.debug("  deviceuuid to be removed in map ........... " + key);
				break;
			}
		}
		return deviceUUIDToRemove;
	}

	public static double getSizeinMb(long size) {
		double m = size / 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00");
		return Double.parseDouble(dec.format(m));
	}

	private void delTempfolder(File tempFilePath) {
		try {
			if (tempFilePath.exists()) {
				tempFilePath.delete();
			}
			if (tempFilePath.getParentFile().exists()) {
				FileUtils.deleteDirectory(tempFilePath.getParentFile());
			}
		} catch (IOException e) {
			logger.error("Unable to delette temp folder" + e.getMessage());
			logger.error("Unable to delette temp folder" + e);
		}
	}

	private List<String> moveFilesFromTmpPath(String deviceUUID, List<String> orgChunks, String chunkPath,
			boolean isContentChunk) throws Exception {
		List<String> chunkNames = new ArrayList<>();
		for (String chunkName : orgChunks) {
			String path = PCHelperConstant.getMntTempChunkPath() + deviceUUID;
			String srcfilePath = path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;
			File fileObj = new File(srcfilePath);
			if (fileObj.exists()) {
				File chunkDir = new File(chunkPath);
				if (!chunkDir.exists()) {
					chunkDir.mkdirs();
				}
				String destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;

				String newChunkName = chunkName;
				int dedupCount = 1;
				while (new File(destPath).exists()) {
					printLogs("file is exist in destination path>>>>>>: " + destPath,
							PCHelperConstant.isBrevityLogging());
					destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName + "_" + dedupCount;
					newChunkName = chunkName + "_" + dedupCount;
					dedupCount++;
				}
				chunkNames.add(newChunkName);

				File destFile = new File(destPath);
				Files.move(fileObj.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				logger.debug("destFile :" + destFile.getAbsolutePath());
			} else {
				logger.debug("...file not exists...." + srcfilePath + "...isContentChunk...." + isContentChunk);
				if (isContentChunk) {
					chunkNames.add(chunkName);
				} else {
					throw new Exception("File Not exists");
				}
			}
		}

		return chunkNames;
	}

	private void closeInputStreamAndDelTempFile(InputStream inputStream) throws IOException {
		if (inputStream != null) {
			inputStream.close();
		}
	}

	private ChunkFileElement createChunkFileElement(String deviceUUID, BluKryptElement bluKryptElement,
			String chunkFilechecksum, String chunkFileName, String checkSum, List<String> list) {
		ChunkFileElement chunkFileElement = new ChunkFileElement();
		if (CollectionUtils.isEmpty(list)) {
			logger.debug("List is empty sooo adding md5checksum" + checkSum);
			list.add(checkSum);
		}
		chunkFileElement.setFileChunks(list);
		chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
		chunkFileElement.setFileName(checkSum);
		chunkFileElement.setMd5checksum(checkSum);
		chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
		if (!StringUtils.isEmpty(chunkFilechecksum)) {
			chunkFileElement.setMd5checksum(chunkFilechecksum);
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(chunkFileName);
			chunkFileElement.setFileName(chunkFileName);
			chunkFileElement.setDeviceUUID(deviceUUID);
		}
		return chunkFileElement;

	}

	@SuppressWarnings("unused")
	private List<String> getChunkNames(Map<String, String> headerMap) {
		String fileChunkNames = "";
		if (headerMap.get("fileChunkNames") != null) {
			fileChunkNames = headerMap.get("fileChunkNames"); // comma-separated chunk names
		}
		List<String> list = new ArrayList<>();
		if (!fileChunkNames.isEmpty()) {
			list = Arrays.asList(fileChunkNames.split(","));
		}

		return list;
	}

	@SuppressWarnings("unused")
	private double getFileSizeInMb(Map<String, String> headerMap) {
		long fileSizeInBytes = Long.parseLong(headerMap.get("file-size"));
		long filesizeInKB = (long) Math.ceil(fileSizeInBytes / 1024.0);
		double sizeInMb = getSizeinMb(filesizeInKB);
		return sizeInMb;
	}

	private void addFailedFileList(Map<String, String> headerMap, List<BackupFile> failedList) {
		String fileName = headerMap.get("file-name");
		String sourceFilePath = headerMap.get("file-path");
		String md5 = headerMap.get("fileMD5");
		String fileModifiedTimestamp = headerMap.get("modified");
		Long lastmodified = Long.valueOf(fileModifiedTimestamp);
		Long size = Long.valueOf(headerMap.get("file-size"));
		BackupFile backupFile = new BackupFile();
		backupFile.setFileName(fileName);
		backupFile.setFilePath(sourceFilePath);
		backupFile.setMd5(md5);
		backupFile.setUploadedTimestamp(lastmodified);
		backupFile.setSize(size);
		failedList.add(backupFile);
	}

	private void updateBackupLog(Map<String, String> headerMap, boolean isuploadFailed, List<BackupFile> failedList) {
		String restartId = headerMap.get("restartId");
		String batchId = headerMap.get("backupBatchId");
		String cloudName = headerMap.get("cloudName");
		String deviceUUID = headerMap.get("deviceUUID");
		BackupLog backupLog = new BackupLog();
		backupLog.setId(new ObjectId(batchId));
		backupLog.setRestartId(Integer.valueOf(restartId));
		backupLog.setDeviceUUID(deviceUUID);
		backupLog.getFailedFiles().addAll(failedList);
		utilService.updateBackupLog(1, cloudName, backupLog);

	}

	@RequestMapping(value = "/update/restartid", method = RequestMethod.POST)
	public void updateRestartID(HttpServletRequest request, HttpServletResponse httpResponse) {

		String restartId = request.getHeader("restartId");
		String batchId = request.getHeader("backupBatchId");
		String cloudName = request.getHeader("cloudName");
		String deviceUUID = request.getHeader("deviceUUID");
		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken))
			return;

		BackupLog backupLog = new BackupLog();
		backupLog.setId(new ObjectId(batchId));
		backupLog.setRestartId(Integer.valueOf(restartId));
		backupLog.setDeviceUUID(deviceUUID);
		logger.debug(" Before updating backupLog...........");
		utilService.updateBackupLog(1, cloudName, backupLog);
		logger.debug(" After updating backupLog...........");
		httpResponse.setStatus(HttpServletResponse.SC_OK);
	}

	private List<String> getBackupIdAppendedToChunks(List<String> newChunkList, String newBackupId) {
		List<String> resChunkList = new ArrayList<>();

		for (String chunkName : newChunkList) {
			resChunkList.add(chunkName + "." + newBackupId);
		}
		Collections.sort(resChunkList);
		return resChunkList;
	}

}
