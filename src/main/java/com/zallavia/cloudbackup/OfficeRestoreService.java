package com.zallavia.cloudbackup;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.pg.controller.BaseController;
import com.pg.dao.BackupFileDao;
import com.pg.element.RestorePoint;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs the restore loop and handles each restore event for Office restores.
 */
public enum OfficeRestoreService {
	GETINST;
	private static final String IN_PLACE_ARCHIVE = "In-Place Archive";
	public static final String DD_MMM_YYYY_HH_MM_SS = "dd-MMM-yyyy HH:mm:ss";
	private static final String BACKUP = "BACKUP";
	private static final String COMPLETED = "COMPLETED";
	private static final String RESOURCE = "https://outlook.office365.com";
	private static final String AUTHORITY = "https://login.microsoftonline.com/";
	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
	private static final String VERSION = "(Version-";
	private static final String STOPPED_BACKUP_ERROR_CODE = "1207";
	private static final String PAUSED_BACKUP_ERROR_CODE = "1992";
	private static final String STARTED = "STARTED";

	static final Logger logger = LogManager.getLogger(OfficeRestoreService.class);

	@Autowired
	UtilService utilService;;

	ExternalStorageBackupFileDao externalStorageBackupFileDao;

	CloudBackupStorageBridge uploadService;

	UtilService utilServiceObj;

	SyncDownloadService syncDownloadService;

	DownloadService downloadService;

	BackupFileDao backupFileDao;

	volatile boolean shutdown = false;

	static final String BASE_FOLDER = "Files/";
	private Set<String> fileUnderProcess = new HashSet<>();

	private TimerTask backupTimerTask = null;
	private Timer backupTimer = null;
	private Set<String> batchUnderProcess = new HashSet<>();
	private static List<RestoreEvents> batchList = null;
	private String ewsToken = null;
	private static final String IS_TOMCAT_RUNNING = "isTomcatRunning";

	public boolean initialize(CloudBackupStorageBridge uploadService,
			UtilService utilService,
			SyncDownloadService syncDownloadServiceObj,
			DownloadService downloadServiceObj, BackupFileDao backupFileDao,
			ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		try {
			logger.debug("OffilceRestore service!");

			this.uploadService = uploadService;
			this.utilServiceObj = utilService;
			this.syncDownloadService = syncDownloadServiceObj;
			this.downloadService = downloadServiceObj;
			this.backupFileDao = backupFileDao;
			this.externalStorageBackupFileDao = externalStorageBackupFileDao;

			logger.info("response handler started");
			return true;
		} catch (Exception re) {
			logger.error("Failed to start the consumer! " + re.getMessage(), re);
		}
		return false;
	}

	public void run(){
		try {
			Thread.sleep(TimeUnit.SECONDS.toMillis(30));
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		

		Cloud cloud = utilServiceObj.getCloud(1);
		boolean isExchangeBackupEnabled = isExchangeBackupEnabled(cloud);
		boolean isOneDriveForBusinessBackupEnabled = isOneDriveForBusinessBackupEnabled(cloud);
		logger.debug("Office service...." + isOneDriveForBusinessBackupEnabled);
		logger.debug("Restore service has started running! - " + Thread.currentThread().getName());
		logger.debug(isExchangeBackupEnabled + "...inside while loop check...."
				+ "odb .." + isOneDriveForBusinessBackupEnabled);
		ExecutorService executor = null;
		try {
			long threadSize = PCHelperConstant.getThreadLimit();
			if (threadSize == 0) {
				threadSize = 5;
			}
			logger.debug(" threads val........" + threadSize);

			int threadSizeVal = (int) threadSize;
			executor = Executors.newFixedThreadPool(threadSizeVal);
			batchList = utilServiceObj.getRestoreEventsForBlukrypt(
					cloud.getCloudId(), PCHelperConstant.getComponentName(), true);
			CompletionService<String> pool = new ExecutorCompletionService<String>(
					executor);
			checkThreadStatusAndStartUpload(cloud, executor, pool);
			for (int i = 0; i < threadSizeVal; i++) {
				logger.debug("Creating thread for first time>>>>>>>>> i value::"
						+ i);
				callRestoreFiles(cloud, executor, pool);
			}
			logger.debug(" exit upload part..........");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" exception in backup upload job......."
					+ e.getMessage());
			logger.trace(
					"exception in backup upload job ......." + e);
		}
		logger.debug("Done!");
	}

	private boolean isExchangeBackupEnabled(Cloud cl){
		boolean isExpiredFileDeleteEnabled = false;
		List<CloudCustomisableDetails> list =
				cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)){
			CloudCustomisableDetails cloudPluginDetails;
			for (Object aList : list) {
				cloudPluginDetails = (CloudCustomisableDetails) aList;
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())){
					if ("Exchange Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())){
						isExpiredFileDeleteEnabled = true;
						break;
					}
				}
			}
		}
		return isExpiredFileDeleteEnabled;
	}
	private boolean isOneDriveForBusinessBackupEnabled(Cloud cl) {
		boolean isExpiredFileDeleteEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			CloudCustomisableDetails cloudPluginDetails;
			for (Object aList : list) {
				cloudPluginDetails = (CloudCustomisableDetails) aList;
				if (cloudPluginDetails != null
						&& !StringUtils.isEmpty(cloudPluginDetails.getName())) {
					if ("OneDrive Backup Enabled".equalsIgnoreCase(cloudPluginDetails
							.getName())) {
						isExpiredFileDeleteEnabled = true;
						break;
					}
				}
			}
		}
		return isExpiredFileDeleteEnabled;
	}
	private void callRestoreFiles(final Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {
		BaseController.printLogs("Files to restore ............... :",
				PCHelperConstant.isBrevityLogging());
		Runnable uploadJob = () -> restoreFiles(cloud,executor,pool);
		pool.submit(uploadJob, "");
	}

	private void restoreFiles(final Cloud cloud, ExecutorService executor, CompletionService<String> pool){
		logger.debug("....inside while loop restore..........");
		RestoreEvents restoreEvents = null;
		try {

			restoreEvents = assignBlukryptRestoreEvent(true);
			if (restoreEvents!=null && restoreEvents.isMsRestore()) {
				logger.debug(restoreEvents.isInPlaceRestore() + "....inside while isMsRestore.........."
						+ restoreEvents.isMsRestore());
				BackupBatch backupBatch = new BackupBatch();
				BeanUtils.copyProperties(restoreEvents, backupBatch);
				backupBatch.setDeviceUUID(restoreEvents.getActionOnDeviceUUID());
				backupBatch.setId(restoreEvents.getId());
				int cloudId = cloud.getCloudId();
				BackupBatch pbBkpBatch = utilServiceObj
						.getBackupBatchById(cloudId, backupBatch.getId().toString());
				backupBatch.setUserName(restoreEvents.getActionBy());
				backupBatch.setMsBatch(true);
				if (pbBkpBatch == null) {
					startBackupBatch(backupBatch, cloud, 0);
				}
				RestoreProgressEvents restoreProgressEvents = utilServiceObj
						.getRestoreProgresByDeviceUUID(cloudId, backupBatch.getDeviceUUID(),restoreEvents.getActionBy());
				if (restoreProgressEvents == null) {
					restoreProgressEvents = new RestoreProgressEvents();
				}else {
					restoreProgressEvents.setId(restoreProgressEvents.getId());
				}
				String restorePointId = restoreEvents.getRestorePointId();
				if(StringUtils.isEmpty(restorePointId))
				{
					Device device = utilServiceObj.getDeviceForUUID(cloudId,
							restoreEvents.getActionOnDeviceUUID());
					RestorePoint restorePoint  = uploadService.getLatestRestorePoint(device);
					restorePointId = restorePoint.getId();
				}

				restoreProgressEvents.setMsRestore(true);
				restoreProgressEvents.setDeviceUUID(backupBatch.getDeviceUUID());
				restoreProgressEvents.setUserName(restoreEvents.getActionBy());
				restoreProgressEvents.setBatchId(backupBatch.getId().toString());
				utilServiceObj.saveRestoreProgressForDevice(cloudId,
						restoreProgressEvents);
				Device device = utilServiceObj.getDeviceForUUID(cloudId, backupBatch.getDeviceUUID());
				if (Device.TYPE.OUTLOOK.name().equals(device.getDeviceType()))
				{
					String restoreSessionId = uploadService.restoretMailboxProtectionUnitsByDirectoryObjectId(
							device,
							restoreEvents.isInPlaceRestore(), restorePointId);
					restoreProgressEvents.setMsRestore(true);
					utilServiceObj.updaterestoreSessionIdForBatch(cloudId, backupBatch, restoreSessionId);
					uploadService.waitForRestoreCompletion(restoreSessionId, backupBatch, cloudId , device.getDeviceType());
				}else if(Device.TYPE.ONEDRIVE.name().equals(device.getDeviceType())) {
					String restoreSessionId = uploadService.restoreOdbProtectionUnitsByDirectoryObjectId(
							device,
							restoreEvents.isInPlaceRestore(), restorePointId);
					restoreProgressEvents.setMsRestore(true);
					utilServiceObj.updaterestoreSessionIdForBatch(cloudId, backupBatch, restoreSessionId);
					uploadService.waitForRestoreCompletion(restoreSessionId, backupBatch, cloudId , device.getDeviceType());
					String restoreSiteWebUrl = uploadService.getRestoredSiteId(restoreSessionId, Device.TYPE.ONEDRIVE.name());
					if(!StringUtils.isEmpty(restoreSiteWebUrl))
						utilServiceObj.updateSiteUrl(cloudId, backupBatch, restoreSiteWebUrl);
				}else if(Device.TYPE.SHAREPOINT.name().equals(device.getDeviceType())) {
					String restoreSessionId = uploadService.restoreSPProtectionUnitsByDirectoryObjectId(
							device,
							restoreEvents.isInPlaceRestore(), restorePointId);
					restoreProgressEvents.setMsRestore(true);
					utilServiceObj.updaterestoreSessionIdForBatch(cloudId, backupBatch, restoreSessionId);
					uploadService.waitForRestoreCompletion(restoreSessionId, backupBatch, cloudId , device.getDeviceType());
					String restoreSiteWebUrl = uploadService.getRestoredSiteId(restoreSessionId, Device.TYPE.SHAREPOINT.name());
					if(!StringUtils.isEmpty(restoreSiteWebUrl))
						utilServiceObj.updateSiteUrl(cloudId, backupBatch, restoreSiteWebUrl);
				}

				utilServiceObj.removeRestoreProgress(cloudId,
						restoreEvents.getDestinationDeviceUUID());
				utilServiceObj.deleteRestoreEventForDeviceUUID(cloudId,
						restoreEvents.getDestinationDeviceUUID(),"");
				
				batchUnderProcess.remove(backupBatch.getId().toString());
				updateBatchAndOverview(cloud.getCloudId(), backupBatch.getId(),
						COMPLETED, backupBatch.getDeviceUUID(), 0,
						0, 0);
				logger.debug("......restore msbatch.....");
			}else {
				if (restoreEvents != null
						&& StringUtils.isNotBlank(restoreEvents.getDestinationDeviceUUID())) {
					restoreBatch(restoreEvents, cloud);
					logger.error(restoreEvents.getActionOnDeviceUUID() + " %%%%%%% restore completed for file ....");
				}
				if (restoreEvents != null && restoreEvents.getEventType() == null
						&& StringUtils.isBlank(restoreEvents.getDestinationDeviceUUID())) {
					logger.debug("starting export as pst for the restore event");
					downloadPst(restoreEvents, cloud);
				}
				if (restoreEvents != null && restoreEvents.getEventType() != null
						&& restoreEvents.getEventType().equalsIgnoreCase("LARGE_FILE_DOWNLOAD")) {
					logger.debug("inside large file download...");
					initiateBrowserDownload(cloud, restoreEvents);
				} else {
					BaseController.printLogs("... no events for restore...",
							PCHelperConstant.isBrevityLogging());

				}
				if (!CollectionUtils.isEmpty(batchList)) {
					logger.debug(
							"Thread ready for next File .... "+batchList.size());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("exception inside storageservice .... ", e);
			logger.trace("exception inside storageservice ...." + e);
		}
		if (restoreEvents != null && restoreEvents.getId() != null) {
			batchUnderProcess.remove(restoreEvents.getId().toString());
			if (StringUtils.isNotEmpty(restoreEvents.getDestinationDeviceUUID())){
				Device device = utilServiceObj.getDeviceForUUID(cloud.getCloudId(),
						restoreEvents.getDestinationDeviceUUID());
				if (restoreEvents.getDestinationUserIdForOneDriveRestore().isEmpty()
						&& !Device.TYPE.BACKUP.name().equals(device.getDeviceType())){
					utilServiceObj.removeRestoreProgress(cloud.getCloudId(),
							restoreEvents.getDestinationDeviceUUID());
					utilServiceObj.deleteRestoreEventForDeviceUUID(cloud.getCloudId(),
							restoreEvents.getDestinationDeviceUUID(), "");
				}
			}else {
			   	utilServiceObj.removeRestoreProgress(cloud.getCloudId(),
					restoreEvents.getDestinationDeviceUUID());
			utilServiceObj.deleteRestoreEventForDeviceUUID(cloud.getCloudId(),
					restoreEvents.getDestinationDeviceUUID(),"");
			}
		}

		BaseController.printLogs("no files to upload so wait and then retry>>>>",PCHelperConstant.isBrevityLogging());
		logger.error("no files to upload so wait and then retry>>>>");
		try {
			Thread.sleep(3000L);
		} catch (InterruptedException e) {
		}
		// resubmit so this worker keeps polling for restore events
		callRestoreFiles(cloud,executor,pool);

	}
	static String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException......" + e.getMessage());

		}
		return decodedString;
	}
}
