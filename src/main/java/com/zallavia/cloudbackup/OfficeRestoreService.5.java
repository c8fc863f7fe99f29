package com.zallavia.cloudbackup;

import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.UserCollectionPage;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.pg.controller.Graph;
import com.pg.dao.BackupFileDao;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.UtilService;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

public enum OfficeRestoreService {
	GETINST;

	static final Logger logger;
	@Autowired
	UtilService utilService;

	UtilService utilServiceObj;

	BackupFileDao backupFileDao;

	private String ewsToken = null;
	
	public void updateBackupBatch(BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles, Long size) {

		logger.debug("calling backup Batch ..." + backupBatchOdb.getNoOfFiles());
		try {
			int cloudId = cloud.getCloudId();
			logger.debug(" ************ ");
			this.utilServiceObj.updateBackupBatchForRestore(cloudId, backupBatchOdb.getId().toString(), uploadedFiles,
					size);

			utilServiceObj.updateUplodedFilesInBackupOverView(cloudId, backupBatchOdb.getDeviceUUID(), uploadedFiles,
					size, backupBatchOdb.getTotalSizeToUpload());

			logger.debug("[backupBatch][" + backupBatchOdb.getUserName() + "][" + backupBatchOdb.getDeviceUUID() + "]["
					+ String.valueOf(backupBatchOdb.getId()) + "][" + backupBatchOdb.getStatus() + "]["
					+ backupBatchOdb.getBatchStartTimestamp() + "][" + backupBatchOdb.getBatchEndTimestamp() + "]");

		} catch (Exception e) {

			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());

		}
		logger.debug("end of calling backup Batch ...");
	}

	long getActualUploadedFiles(String uploadedFiles) {

		if (StringUtils.isEmpty(uploadedFiles))
			uploadedFiles = "0/0";

		String[] parts = uploadedFiles.split("/");

		return Long.parseLong(parts[0]);

	}

	public void startBackupBatch(BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles) {

		logger.debug("calling start restore backup Batch ...");
		try {

			int cloudId = cloud.getCloudId();
			String jobType = "RESTORE";
			String totalNoOfFiles = "" + backupBatchOdb.getNoOfFiles();
			BackupBatch backupBatch;
			String deviceUUID = backupBatchOdb.getDeviceUUID();
			Device device = utilServiceObj.getDeviceForUUID(cloudId, deviceUUID);

			long startTimeStamp = backupBatchOdb.getBatchStartTimestamp();
			if (startTimeStamp == 0) {
				startTimeStamp = System.currentTimeMillis();
			}

			backupBatch = new BackupBatch();

			backupBatch.setId(backupBatchOdb.getId());
			backupBatch.setUserName(backupBatchOdb.getUserName());
			backupBatch.setDeviceName(backupBatchOdb.getDeviceName());
			backupBatch.setDeviceUUID(deviceUUID);
			backupBatch.setStatus("STARTED");
			backupBatch.setJobType(jobType);
			backupBatch.setBatchStartTimestamp(startTimeStamp);
			backupBatch.setTotalNoOfFiles(backupBatchOdb.getTotalNoOfFiles());
			backupBatch.setUploadedFiles(uploadedFiles + "/" + totalNoOfFiles);
			if (device != null) {
				backupBatch.setDeviceName(device.getDeviceName());
			}
			backupBatch.setBatchEndTimestamp(System.currentTimeMillis());
			backupBatch.setNoOfFiles(backupBatchOdb.getNoOfFiles());
			backupBatch.setTotalSizeToUpload(backupBatchOdb.getTotalSizeToUpload());
			backupBatch.setUploadedSize(backupBatchOdb.getUploadedSize());
			backupBatch.setMsBatch(backupBatchOdb.isMsBatch());

			this.utilServiceObj.saveBackupBatch(cloudId, backupBatch);

			BeanUtils.copyProperties(backupBatch, backupBatchOdb);

			logger.debug("[backupBatch][" + backupBatch.getUserName() + "][" + backupBatch.getDeviceUUID() + "]["
					+ String.valueOf(backupBatch.getId()) + "][" + backupBatch.getStatus() + "]["
					+ backupBatch.getBatchStartTimestamp() + "][" + backupBatch.getBatchEndTimestamp() + "]");

			logger.debug(" before updateoverview..");

			utilServiceObj.deleteEventHubForDeviceUUID(cloudId, deviceUUID,
					PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());

			logger.debug(" after updateoverview..");
			

		} catch (Exception e) {

			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ...{}", e);
		}
		logger.debug("end of calling method backup Batch ...");
	}
	
	
	private String gettimeZoneInUTC() {

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		Date currentLocalTime = calendar.getTime();
		logger.debug("currentLocalTime" + currentLocalTime);
		DateFormat date = new SimpleDateFormat("Z");
		String localTime = date.format(currentLocalTime);
		logger.debug("GMT" + localTime);
		return localTime;
	}

	private String getDateFromTimeStamp(long timestamp) {

		String bkpEndTime = null;

		try {
			logger.debug("bodyElement.getBatchStartTimestamp()" + timestamp);
			Date date = new java.util.Date(timestamp);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			bkpEndTime = simpleDateFormat.format(date);

		} catch (Exception e1) {

			logger.error("error....", e1);
			e1.printStackTrace();
		}
		return bkpEndTime;

	}

	private void sendEmail(String action, String actionOn, String actionBy, String emailId,
			NotifierEmailBodyElement bodyElement, String deviceUUID) {
		try {
			logger.debug(bodyElement.getNoOfFilesBackedUp() + ".. first email12 completion...."
					+ bodyElement.getTotalBackupSize());

			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl().trim()
					+ "/paracloud/cloud/"+bodyElement.getCloudName()+"/mail";
			logger.debug(bodyElement.getNoOfFilesBackedUp() + ".. first email url with dev details s...." + url);
			HttpClient httpclient = HttpClientUtil.getSSlConnection();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("isInternalCall", "true");
			int cloudId = 1;
			Cloud cloud = utilService.getCloud(cloudId);
			String cloudName = cloud.getCloudName();
			String token = utilService.generateToken(cloudId, cloudName);
			if (token != null && !token.isBlank()) {
				httpPost.setHeader("token", token);
			}
			httpPost.setHeader("bkupsDone", String.valueOf(bodyElement.getNoOfFilesBackedUp()));
			JSONObject emailDetails = new JSONObject();
			emailDetails.put("actionBy", actionBy);
			emailDetails.put("action", action);
			emailDetails.put("actionOn", actionOn);
			emailDetails.put("toUser", true);
			emailDetails.put("userName", bodyElement.getUserName());
			emailDetails.put("deviceUUID", deviceUUID);
			emailDetails.put("bodyData", bodyElement.getRestoreDeviceName());
			emailDetails.put("fileName", bodyElement.getRestoreFolder());
			emailDetails.put("customMailMessage", String.valueOf(bodyElement.getTotalBackupSize()));
			emailDetails.put("deviceName", String.valueOf(bodyElement.getDeviceName()));
			emailDetails.put("totalStorageUtilized", String.valueOf(bodyElement.getTotalBackupSize()));
			emailDetails.put("bkupsDone", String.valueOf(bodyElement.getNoOfFilesBackedUp()));
			emailDetails.put("toAdmins", true);
			String bkpStartTime = getDateFromTimeStamp(bodyElement.getBatchStartTimestamp());
			if (bkpStartTime != null) {
				emailDetails.put("batchStartTime", bkpStartTime.toString() + "(GMT" + gettimeZoneInUTC() + ")");
			} else {
				emailDetails.put("batchStartTime", "");
			}
			
			StringEntity params = new StringEntity(emailDetails.toString());
			httpPost.setEntity(params);
			HttpResponse response = httpclient.execute(httpPost);
			logger.debug(actionBy + "..Send mail result status code :", response);
		} catch (IOException e) {
			e.printStackTrace();
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		}
	}
	
	private void sendSPEmail(String action, String actionOn, String actionBy, String emailId,
			NotifierEmailBodyElement bodyElement, String deviceUUID, String destUser, String srcUser) {
		try {
			String cloudName = bodyElement.getCloudName();
			logger.debug(bodyElement.getNoOfFilesBackedUp() + ".. first email12 completion...."
					+ bodyElement.getTotalBackupSize());

			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl().trim()
					+ "/paracloud/cloud/"+bodyElement.getCloudName()+"/sites/mail";
			logger.debug(bodyElement.getNoOfFilesBackedUp() + ".. first email url with dev details s...." + actionBy);
			HttpClient httpclient = HttpClientUtil.getSSlConnection();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("isInternalCall", "true");
			httpPost.setHeader("bkupsDone", String.valueOf(bodyElement.getNoOfFilesBackedUp()));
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
			emailDetails.put("userName", destUser);
			emailDetails.put("deviceUUID", deviceUUID);
			emailDetails.put("bodyData", srcUser);
			emailDetails.put("fileName", bodyElement.getRestoreFolder());
			emailDetails.put("customMailMessage", String.valueOf(bodyElement.getTotalBackupSize()));
			emailDetails.put("deviceName", String.valueOf(bodyElement.getDeviceName()));
			emailDetails.put("totalStorageUtilized", String.valueOf(bodyElement.getTotalBackupSize()));
			emailDetails.put("bkupsDone", String.valueOf(bodyElement.getNoOfFilesBackedUp()));
			emailDetails.put("toAdmins", true);
			String bkpStartTime = getDateFromTimeStamp(bodyElement.getBatchStartTimestamp());
			if (bkpStartTime != null) {
				emailDetails.put("batchStartTime", bkpStartTime.toString() + "(GMT" + gettimeZoneInUTC() + ")");
			} else {
				emailDetails.put("batchStartTime", "");
			}
			StringEntity params = new StringEntity(emailDetails.toString());
			httpPost.setEntity(params);
			HttpResponse response = httpclient.execute(httpPost);
			logger.debug(actionBy + "..Send mail result status code :", response);
		} catch (IOException e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		}
	}
	
	
	private String getUserId(String mailUserName) {
		String emailId = mailUserName;
		String userId = "";
		com.microsoft.graph.models.User userFound = null;
		List<Option> requestOptions = new ArrayList<Option>();
		if (emailId.contains("&#39;")) {
			emailId = emailId.replace("&#39;", "'");
		}
		String safeEmail = emailId.replace("'", "''");
		logger.debug(safeEmail + ".....getUserId :..." + mailUserName);
		String query = "userPrincipalName eq '" + safeEmail + "' or mail eq '" + safeEmail + "'";

		requestOptions.add(new QueryOption("$filter", query));
		UserCollectionPage iUserCollectionPage = Graph.getInstance().getGraphClient().users()
				.buildRequest(requestOptions).top(1).get();
		for (com.microsoft.graph.models.User userObjVal : iUserCollectionPage.getCurrentPage()) {
			logger.debug(userObjVal.userPrincipalName + "... user val..." + userObjVal.givenName);
			if (emailId.equalsIgnoreCase(userObjVal.mail)
					&& emailId.equalsIgnoreCase(userObjVal.userPrincipalName)) {
				userFound = userObjVal;
				break;
			}
		}
		// fall back to a match on the mail address alone
		if (userFound == null) {
			for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
				if (emailId.equalsIgnoreCase(user.mail)) {
					userFound = user;
					break;
				}
			}
		}
		userId = userFound.id;
		return userId;
	}
	
	private void getEWSAccesToken(EWSAppSetting ewsAppSetting,boolean getFresh) {
		logger.debug("getEWSAccesToken....");
		try {

			if(getFresh) {
				this.utilServiceObj.updateEWSToken(1);
				this.ewsToken = utilServiceObj.getEWSToken(1);
			}
			

			if (ewsToken == null)
				this.ewsToken = utilServiceObj.getEWSToken(1);

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error getting ews token......",e);
		}

	}
	
	public void downloadPst(RestoreEvents restoreEvents, Cloud cloudval) {
		boolean isSync;
		try {
			
			String loginUserName = restoreEvents.getActionBy();
			String pstName = restoreEvents.getFileInfo().getFilePath();
			if(StringUtils.isNotEmpty(pstName)) {
				pstName = decodeBase64UTFString(pstName);
			}
			logger.debug("login userName={} who is downloading pst file name={}",loginUserName,pstName);
	        String fileName = restoreEvents.getFileInfo().getFileName();
            String syncRevisionId = restoreEvents.getFileInfo().getId();
            String userName  = restoreEvents.getFileInfo().getUserName();
            String sourceDeviceUUID = restoreEvents.getActionOnDeviceUUID();
            boolean isFolder  = restoreEvents.getFileInfo().isFolder();
            boolean isrestoreDeletedFile = restoreEvents.isRestoreDeletedFiles();
            isSync = false;
            String batchId = restoreEvents.getFileInfo().getBatchId();
            logger.debug("isrestoreDeletedFile= "+isrestoreDeletedFile);
            int cloudId = 1;
			String backupId = syncRevisionId;
			DownloadFileTO downloadFileTO = new DownloadFileTO();
			downloadFileTO.setCloudName(cloudval.getCloudName());
			downloadFileTO.setGatewayName(restoreEvents.getFileInfo().getGatewayName());
			downloadFileTO.setFileName(fileName);
			downloadFileTO.setUserName(userName);
			downloadFileTO.setBackupID(backupId);
			downloadFileTO.setDeviceUUID(sourceDeviceUUID);
			
			logger.debug("action=pst download, Filename={}, batchId={}", downloadFileTO.getFileName(), batchId);
			logger.debug("download file started for portal backupId={}, pstName={}", backupId, pstName);
			String deviceUUID = "Portal";
			DownloadTO downloadTO = null;
			
			if(!StringUtils.isEmpty(batchId)) {
				if(!StringUtils.isEmpty(pstName)) {
					downloadFileTO.setFileName(pstName);
				}
				else {
					downloadFileTO.setFileName(userName +"_search_results");
				}
				
			}
			
			Cloud cloud = utilServiceObj.getCloud(1);
			Device device = utilServiceObj.getDeviceForUUID(cloudId, sourceDeviceUUID);

			BackUpImage backUpImage = null;

			String dowloadFile = downloadFileTO.getFileName() +".pst";

			if (!StringUtils.isEmpty(backupId)) {

				if (!backupId.contains(",")) {
					
					
					backUpImage = utilServiceObj.getBackupImageFile(cloudId, backupId, device);

					
					if (backUpImage != null && dowloadFile.equalsIgnoreCase(".pst")) {

						downloadFileTO.setFileName(backUpImage.getFileName());
						dowloadFile = backUpImage.getFileName() + ".pst";

					}
				} else {

					backUpImage = null;
					downloadFileTO.setFileName(device.getUserName());
					dowloadFile = device.getUserName() + ".pst";
				}
			}

			if (backUpImage != null && !backUpImage.isFolder()) {

				dowloadFile = backUpImage.getFileName() + ".pst";
				downloadFileTO.setFileName(backUpImage.getFileName());

			}
			
			if(!StringUtils.isEmpty(pstName)) {
				downloadFileTO.setFileName(pstName);
			}
			
			downloadPstBackupFolderForPortal(downloadFileTO, cloud, batchId, isrestoreDeletedFile, loginUserName, restoreEvents);
		}
		catch (Exception e) {
			e.printStackTrace();
			
			logger.error("error trying to download folder..." + e);
		}
		
		logger.debug(" end of  download file  Completed for portal ....");

	}
	private void downloadPstBackupFolderForPortal(DownloadFileTO downloadFileTO,Cloud cloud, String pstBatchId,boolean isrestoreDeletedFile,String restoreBy, RestoreEvents restoreEvents)
	{
		Device device = null;
		DownloadTO downloadTO = null;
		String userName = downloadFileTO.getUserName();
		int cloudId = cloud.getCloudId();
		String deviceUUID  = downloadFileTO.getDeviceUUID();
		logger.debug(pstBatchId+"..existing deviuuid..."+deviceUUID+"...restoreby..."+restoreBy);
		if(StringUtils.isEmpty(deviceUUID) && !StringUtils.isEmpty(downloadFileTO.getBackupID())) {
			
			deviceUUID = backupFileDao.getDeviceUUIDForId(cloudId, cloud.getCloudName(), userName, downloadFileTO.getBackupID());
			
			if(!StringUtils.isEmpty(deviceUUID)) {
				downloadFileTO.setDeviceUUID(deviceUUID);
			}
		
		}
		device = utilServiceObj.getDeviceForUUID(cloudId, deviceUUID);
		downloadTO = new DownloadTO("");
		
		downloadPstFileFromCloudForPortal(cloud, downloadFileTO, downloadTO, device, pstBatchId, isrestoreDeletedFile, restoreBy, restoreEvents);
	}
	
}
