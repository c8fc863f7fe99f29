/*
 * Runs a pool of restore workers, each claiming one pending restore event, carrying it out and
 * recording the result in backup batch, restore progress and restore history records. An event
 * takes one of four paths: a protection-unit restore handed to uploadService as a restore session,
 * a per-file restore into a mailbox, OneDrive drive or SharePoint library, a PST export built in a
 * local folder, or a browser download. Workers share the static batchList queue, the
 * batchUnderProcess set of claimed ids and the cached ewsToken. initialize must precede run, which
 * starts the pool and a timer that replaces each finished worker.
 */
package com.zallavia.cloudbackup;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.ListCollectionPage;
import com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.MailInfo;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.PstBatchDetail;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.BaseController;
import com.pg.controller.C2CGraphClient;
import com.pg.controller.Graph;
import com.pg.dao.BackupFileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.element.RestorePoint;
import com.pg.exception.RestoreEventDeletedException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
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

/**
 * Runs the restore loop and handles each restore event for Office restores.
 */
public enum OfficeRestoreService {
	/**
	 * The single constant makes the service a process-wide singleton, so every field below,
	 * including the collaborators set by initialize and the token cache, is shared by all worker
	 * threads and by the timer threads this class starts.
	 */
	GETINST;
	private static final String IN_PLACE_ARCHIVE = "In-Place Archive";
	/**
	 * Public pattern; getDateInFormat and getDateFromTimeStamp write the same pattern as a
	 * literal, so a change here does not reach them.
	 */
	public static final String DD_MMM_YYYY_HH_MM_SS = "dd-MMM-yyyy HH:mm:ss";
	private static final String BACKUP = "BACKUP";
	/**
	 * Status written when a protection-unit restore finishes; restoreBatch and the PST path use
	 * the same text as a literal for their own completion.
	 */
	private static final String COMPLETED = "COMPLETED";
	private static final String RESOURCE = "https://outlook.office365.com";
	private static final String AUTHORITY = "https://login.microsoftonline.com/";
	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
	private static final String VERSION = "(Version-";
	/**
	 * Batch error codes are compared as strings against BackupBatch.getErrorCode; restoreBatch and
	 * getBatchErrorCode parse them to ints, so a stopped batch yields 1207, a paused one 1992, and
	 * any other stored code counts as neither.
	 */
	private static final String STOPPED_BACKUP_ERROR_CODE = "1207";
	private static final String PAUSED_BACKUP_ERROR_CODE = "1992";
	private static final String STARTED = "STARTED";

	/**
	 * Static so the static helpers such as decodeBase64UTFString, getKeyFromValue and
	 * getAuthenticatedService can log without the instance.
	 */
	static final Logger logger = LogManager.getLogger(OfficeRestoreService.class);

	@Autowired
	UtilService utilService;;

	/**
	 * The collaborators from here to backupFileDao are only assigned by initialize; every restore
	 * path dereferences them, so run must not start before initialize has returned true.
	 */
	ExternalStorageBackupFileDao externalStorageBackupFileDao;

	CloudBackupStorageBridge uploadService;

	UtilService utilServiceObj;

	SyncDownloadService syncDownloadService;

	DownloadService downloadService;

	BackupFileDao backupFileDao;

	/**
	 * Written by shutdown(); volatile makes the write visible to threads other than the caller.
	 */
	volatile boolean shutdown = false;

	static final String BASE_FOLDER = "Files/";
	private Set<String> fileUnderProcess = new HashSet<>();

	/**
	 * Lazily created by checkThreadStatusAndStartUpload, whose null checks make the
	 * worker-replacement timer a one-time setup. restoreBatch declares locals with the same names,
	 * so a batch's own upload timer never touches these fields.
	 */
	private TimerTask backupTimerTask = null;
	private Timer backupTimer = null;
	/**
	 * Ids of restore events a worker has claimed. The claim methods drop a queued event whose id
	 * is here instead of running it twice, and restoreFiles removes the id when it finishes,
	 * whether the restore succeeded or threw.
	 */
	private Set<String> batchUnderProcess = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Static queue of pending restore events, refilled only when empty. run writes it once before
	 * any worker starts; afterwards it is read and shrunk inside the synchronized claim methods,
	 * apart from a size check for logging in restoreFiles.
	 */
	private static List<RestoreEvents> batchList = null;
	/**
	 * Cached EWS bearer token shared by all threads. getEWSAccesToken loads it when null or when a
	 * refresh is forced, and the ServiceRequestException handlers in both getExistingFolders
	 * variants clear it before forcing that refresh.
	 */
	private String ewsToken = null;
	private static final String IS_TOMCAT_RUNNING = "isTomcatRunning";

	/**
	 * Stores the collaborators used by every restore path and returns true; false is returned only
	 * if an exception escapes these assignments, in which case run must not be started.
	 */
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

	/**
	 * Entry point for the restore loop. After a start-up delay it reads cloud 1, sizes a fixed
	 * pool from the configured thread limit, preloads the event queue with interrupted restores
	 * first, starts the replacement timer and submits one worker per thread. It returns once these
	 * are submitted; the timer keeps the pool busy afterwards and the executor is not shut down
	 * here.
	 */
	public void run(){
		try {
			// Start-up delay of 30 seconds; an interruption is only printed and the setup
			// continues.
			Thread.sleep(TimeUnit.SECONDS.toMillis(30));
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		

		// Cloud id 1 is used throughout this class. The two enabled flags are only logged here,
		// and computing them removes null entries from the list returned by
		// getCloudCustomisableDetails.
		Cloud cloud = utilServiceObj.getCloud(1);
		boolean isExchangeBackupEnabled = isExchangeBackupEnabled(cloud);
		boolean isOneDriveForBusinessBackupEnabled = isOneDriveForBusinessBackupEnabled(cloud);
		logger.debug("Office service...." + isOneDriveForBusinessBackupEnabled);
		logger.debug("Restore service has started running! - " + Thread.currentThread().getName());
		logger.debug(isExchangeBackupEnabled + "...inside while loop check...."
				+ "odb .." + isOneDriveForBusinessBackupEnabled);
		ExecutorService executor = null;
		try {
			// A limit of 0 falls back to 5 workers; a configured limit of 8 gives an 8-thread pool
			// and 8 initial submissions.
			long threadSize = PCHelperConstant.getThreadLimit();
			if (threadSize == 0) {
				threadSize = 5;
			}
			logger.debug(" threads val........" + threadSize);

			// Narrowed to int for the pool; the loop below submits exactly this many initial runs.
			int threadSizeVal = (int) threadSize;
			executor = Executors.newFixedThreadPool(threadSizeVal);
			// Preloaded with true so interrupted restores come first; assignBlukryptRestoreEvent
			// fetches again only once this list has been drained.
			batchList = utilServiceObj.getRestoreEventsForBlukrypt(
					cloud.getCloudId(), PCHelperConstant.getComponentName(), true);
			CompletionService<String> pool = new ExecutorCompletionService<String>(
					executor);
			// The timer task blocks on pool.take until a worker run finishes and then submits one
			// replacement, so the number of running workers stays at threadSizeVal. It is
			// scheduled before the initial submissions but only acts once one of them completes.
			checkThreadStatusAndStartUpload(cloud, executor, pool);
			for (int i = 0; i < threadSizeVal; i++) {
				logger.debug("Creating thread for first time>>>>>>>>> i value::"
						+ i);
				// Each call submits one worker run; every later run comes from the timer task.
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

	/**
	 * True when the cloud's customisable details contain an entry named "Exchange Backup Enabled",
	 * compared ignoring case. It first removes null entries from the list the getter returns, so
	 * the scan sees only real entries; an empty list gives false.
	 */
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
	/**
	 * Same scan as isExchangeBackupEnabled but for the entry named "OneDrive Backup Enabled"; it
	 * also removes null entries from the list before scanning.
	 */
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
	/**
	 * Submits one worker run with an empty-string result so the supervisor's pool.take receives a
	 * Future<String>; each run handles at most one restore event.
	 */
	private void callRestoreFiles(final Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {
		BaseController.printLogs("Files to restore ............... :",
				PCHelperConstant.isBrevityLogging());
		Runnable uploadJob = () -> restoreFiles(cloud,executor,pool);
		pool.submit(uploadJob, "");
	}

	/**
	 * One worker run: claim a restore event, carry it out and clean up its event and progress
	 * rows. Protection-unit restores are driven through uploadService restore sessions; other
	 * events go to restoreBatch, downloadPst or initiateBrowserDownload. Exceptions from the
	 * restore are logged, the claim is released afterwards, and the run ends with a 3-second pause
	 * before the timer submits the next run.
	 */
	private void restoreFiles(final Cloud cloud, ExecutorService executor, CompletionService<String> pool){
		logger.debug("....inside while loop restore..........");
		RestoreEvents restoreEvents = null;
		try {

			// May return null after sleeping when no events are queued; a non-null event has
			// already been added to batchUnderProcess by the claim method.
			restoreEvents = assignBlukryptRestoreEvent(true);
			if (restoreEvents!=null && restoreEvents.isMsRestore()) {
				logger.debug(restoreEvents.isInPlaceRestore() + "....inside while isMsRestore.........."
						+ restoreEvents.isMsRestore());
				// The batch record takes the event's id, so later lookups by batch id find the
				// same record for this event.
				BackupBatch backupBatch = new BackupBatch();
				BeanUtils.copyProperties(restoreEvents, backupBatch);
				backupBatch.setDeviceUUID(restoreEvents.getActionOnDeviceUUID());
				backupBatch.setId(restoreEvents.getId());
				int cloudId = cloud.getCloudId();
				// A stored batch means this event was started before, so startBackupBatch is
				// skipped and the original start time and counts are kept.
				BackupBatch pbBkpBatch = utilServiceObj
						.getBackupBatchById(cloudId, backupBatch.getId().toString());
				backupBatch.setUserName(restoreEvents.getActionBy());
				backupBatch.setMsBatch(true);
				if (pbBkpBatch == null) {
					startBackupBatch(backupBatch, cloud, 0);
				}
				// Reuses the progress row for this device and requesting user when one exists,
				// otherwise starts a new one; it is saved below with the batch id.
				RestoreProgressEvents restoreProgressEvents = utilServiceObj
						.getRestoreProgresByDeviceUUID(cloudId, backupBatch.getDeviceUUID(),restoreEvents.getActionBy());
				if (restoreProgressEvents == null) {
					restoreProgressEvents = new RestoreProgressEvents();
				}else {
					restoreProgressEvents.setId(restoreProgressEvents.getId());
				}
				// Without an explicit restore point, the latest restore point of the source device
				// is used.
				String restorePointId = restoreEvents.getRestorePointId();
				if(StringUtils.isEmpty(restorePointId))
				{
					Device device = utilServiceObj.getDeviceForUUID(cloudId,
							restoreEvents.getActionOnDeviceUUID());
					// getLatestRestorePoint is given the source device; its id becomes the restore
					// point passed to the session.
					RestorePoint restorePoint  = uploadService.getLatestRestorePoint(device);
					restorePointId = restorePoint.getId();
				}

				// The progress row is saved before the session starts, so a row exists for the
				// source device and requesting user while the session runs.
				restoreProgressEvents.setMsRestore(true);
				restoreProgressEvents.setDeviceUUID(backupBatch.getDeviceUUID());
				restoreProgressEvents.setUserName(restoreEvents.getActionBy());
				restoreProgressEvents.setBatchId(backupBatch.getId().toString());
				utilServiceObj.saveRestoreProgressForDevice(cloudId,
						restoreProgressEvents);
				Device device = utilServiceObj.getDeviceForUUID(cloudId, backupBatch.getDeviceUUID());
				// Dispatch by device type. Each branch asks uploadService to start a restore of
				// the device's protection units, stores the returned session id on the batch and
				// then hands the session to waitForRestoreCompletion. A device type matching none
				// of the three starts no session and goes straight to cleanup.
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
					// OneDrive and SharePoint restores also look up the restored site's web URL
					// from the session and store it on the batch only when non-empty.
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

				// Cleanup uses the destination device UUID, then the claim is released and the
				// batch marked COMPLETED with zero error code, files and size, since this path
				// counts no files itself.
				utilServiceObj.removeRestoreProgress(cloudId,
						restoreEvents.getDestinationDeviceUUID());
				utilServiceObj.deleteRestoreEventForDeviceUUID(cloudId,
						restoreEvents.getDestinationDeviceUUID(),"");
				
				// Released before the batch update; the cleanup at the end of this method removes
				// the same id again, which has no effect on a set.
				batchUnderProcess.remove(backupBatch.getId().toString());
				updateBatchAndOverview(cloud.getCloudId(), backupBatch.getId(),
						COMPLETED, backupBatch.getDeviceUUID(), 0,
						0, 0);
				logger.debug("......restore msbatch.....");
			}else {
				// The three checks below are independent: an event with a destination goes to
				// restoreBatch; one with no type and no destination is a PST export; one typed
				// LARGE_FILE_DOWNLOAD, compared ignoring case, is a browser download. An event
				// with both a destination and that type runs restoreBatch and then the download.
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
		// Runs after every outcome, including a logged exception. The claim is released; with a
		// destination, progress and event rows are removed only when no OneDrive user override is
		// set and the destination device is not a BACKUP device; without a destination they are
		// removed using the empty destination value.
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
			// Pause before returning so an idle worker, once replaced by the timer, does not poll
			// the queue again at once.
			Thread.sleep(3000L);
		} catch (InterruptedException e) {
		}

	}
	/**
	 * Decodes Base64 text into a UTF-8 string, for example "YWJj" to "abc". If UTF-8 were
	 * unsupported the input would be returned unchanged.
	 */
	static String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException......" + e.getMessage());

		}
		return decodedString;
	}

  /**
   * Restores one event file by file. It detects a resumed batch, prepares the target (an EWS
   * session for mailboxes), classifies the selection as device, folder or file, saves one
   * OfficeRestoreFileInfo row per file on the first run, and starts the batch, history and
   * progress records; endpoint sources also get a thread writing shortcut files. The main loop
   * restores each row, checking for cancellation before every row and file, waits for queued
   * uploads after the last row, and closes the batch as COMPLETED or ABORTED.
   */
  public void restoreBatch(RestoreEvents restoreEvents, Cloud cloudval) {

    int cloudId = cloudval.getCloudId();
    logger.debug("... inside-restore ....." + restoreEvents.getId());

    String deviceUUID = restoreEvents.getActionOnDeviceUUID();
    BackupBatch backupBatch = new BackupBatch();

    BeanUtils.copyProperties(restoreEvents, backupBatch);

    backupBatch.setId(restoreEvents.getId());

    // Read before startBackupBatch, which copies a freshly built record back over backupBatch; the
    // value is needed at the end to delete the event and the mail restore batch.
    String policyName = backupBatch.getOdbPolicyName();

    backupBatch.setUserName(restoreEvents.getActionBy());
    // A stored batch marks a resumed restore; its counts, sizes and start time are reused below
    // instead of being recomputed.
    BackupBatch pbBkpBatch =
        utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());
    String destinationUserIdForOneDriveRestore = restoreEvents.getDestinationUserIdForOneDriveRestore();

    int uploadedFiles = 0;
    boolean c2cRestore = false;
    // Events carrying the endpoint-to-OneDrive policy name use the C2C drive lookup, and after
    // each OneDrive file the shortcut at its path is deleted.
    if ((null != restoreEvents.getOfficePolicyName())
        && (restoreEvents.getOfficePolicyName().equalsIgnoreCase("pb-endpoint-to-onedrive-restore"))) {
      c2cRestore = true;
    }

    if (pbBkpBatch != null) {
      // The stored value has the form "done/total": "37/120" gives 37. A parse failure is logged
      // and the count stays 0.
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

    // SharePoint sources take their own destination, library and site handling in the main loop.
    if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
      isSPDevice = true;
    }
    // The decoded destination is only logged here; it is decoded again further down to look up the
    // SharePoint site.
    if (isSPDevice) {
      String decodedDeviceUUId = decodeBase64UTFString(restoreEvents.getDestinationDeviceUUID());
      logger.debug("...desitnationuuuid...." + decodedDeviceUUId);
    }
    // endpoint restore without a destination goes to a dated EndPointRestore folder
    if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.BACKUP.name())
        && StringUtils.isEmpty(restoreEvents.getDestinationPath())) {
      // Default target for an endpoint restore without a destination path; getDateInFormat turns
      // the colons of the time into dots so the segment can name a folder.
      restoreEvents.setDestinationPath("EndPointRestore/" + device.getDeviceName() + "/"
          + getDateInFormat(System.currentTimeMillis()));
    }


    // Mailbox restores need an EWS session. The cached token is reused (false means no forced
    // refresh), the target account is the destination device's owner when the destination differs,
    // and the account id is replaced by that user's mail address when one is stored.
    if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
      isOutlookDevice = true;

      logger.debug("....before getting ews app....");
      EWSAppSetting appSetting = utilServiceObj.getEwsAppSettingDetail(cloudId);

      logger.debug("....before getting ews app....");
      getEWSAccesToken(appSetting, false);
      String token = ewsToken;
      String userNameVal = device.getUserName();


      logger.debug("....after1..." + userNameVal);
      // When the destination is another device, its owner becomes the mailbox whose folders are
      // read.
      if (!restoreEvents.getDestinationDeviceUUID().equalsIgnoreCase(device.getDeviceUUID())) {
        Device destDevice =
            utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
        if (destDevice != null) {
          userNameVal = destDevice.getUserName();
        }
      }
      // User lookups in this block use cloud id 1 rather than cloudId.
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
      // Folder id to path map for the target mailbox, used to find or create destination folders
      // before each mail is restored.
      existingFolders = getExistingFolders(service, userMail);
      logger.debug("....after6...");

    }

    String cloudName = cloudval.getCloudName();
    String userName = restoreEvents.getUserName();

    BackUpImage backupImage = null;

    // Without a user name nothing is restored; restoreFiles still runs its usual cleanup after
    // this returns.
    if (userName == null) {
      return;
    }

    logger.debug("....after5...");

    // Folder and file selections resolve the selected backup image by the event's file id. For a
    // mailbox, an image that is no longer present is swapped for the present image found by
    // getPresentBackupImageForFilePathNameMd5; a null result ends the restore.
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

    // Classification: a device-level event, or a folder named "Files" with no device path (the
    // backup root), counts as a device restore; any other folder is a folder restore and
    // everything else a single file.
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

    // Label stored in history and mail: "All Folders" for a device, "path/name" for a folder
    // (device path "Inbox" with folder "Projects" gives "Inbox/Projects"), or the file name.
    if (isDevice) {
      restoreFolder = "All Folders";
    } else if (isFolder) {
      restoreFolder = backupImage.getDevicePath() + "/" + backupImage.getFileName();
      folderRestore = true;
    } else {
      restoreFolder = backupImage.getFileName();
      singleFileRestore = true;
    }

    // A null device path is concatenated as "null/": null with "Projects" gives "null/Projects",
    // which becomes "Projects". replaceAll removes every "null/" in the label, not only the
    // leading one.
    if (restoreFolder.startsWith("null/")) {
      restoreFolder = restoreFolder.replaceAll("null/", "");
    }
    Set<String> folderSet = new HashSet<String>();
    // On the first run the selection is expanded into OfficeRestoreFileInfo rows keyed by this
    // event id; a resumed run skips this and reuses the rows still stored. Deleted items are
    // included only for mailbox sources whose event asks for them.
    if (pbBkpBatch == null) {
      RestoreBackUpImage restoreBackUpImage = new RestoreBackUpImage();
      // For a device restore backupImage is null, so an empty RestoreBackUpImage is passed on.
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

    // Rows for this event; each processed row is removed after its files are handled, so a resumed
    // run sees only rows not yet handled. Cloud id 1 is passed here.
    List<OfficeRestoreFileInfo> fileInfoList =
        getOfficeRestoreFileInfoFromListForBatchId(1, restoreEvents.getId().toString());

    if (CollectionUtils.isEmpty(fileInfoList)) {
      fileInfoList = new ArrayList<>();
      logger.debug(".... no files to process for batch ... ");

    }
    logger.debug(
        ".....deviceuser and type...." + device.getUserName() + "...." + device.getDeviceType());

    // Policy of the source user and device type. Without the "In-Place Archive Enabled" licence
    // entry the policy's in-place archive flag is forced off before it is passed to the folder
    // lookups.
    OfficeBackupPolicy officeBackupPolicy = utilServiceObj.getOfficeBackupPolicyForUser(cloudId,
        device.getUserName(), device.getDeviceType());
    boolean createMailLinkEnabled = false;
    boolean isInPlaceArchiveBackupEnabled =
        isInPlaceArchiveBackupEnabled(cloudval.getCloudCustomisableDetails());
    if (!isInPlaceArchiveBackupEnabled && (null != officeBackupPolicy)) {
      officeBackupPolicy.setInPlaceMailArchiveEnabled(false);

    }
    // Mail link creation is taken from the policy only for devices whose OS type is OUTLOOK; for
    // others it stays false.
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


    // Resumed run: totals, start time and uploaded size come from the stored batch; a null stored
    // size gives 0.
    if (pbBkpBatch != null) {
      backupBatch.setTotalSizeToUpload(pbBkpBatch.getTotalSizeToUpload());
      backupBatch.setTotalNoOfFiles(pbBkpBatch.getTotalNoOfFiles());
      backupBatch.setBatchStartTimestamp(pbBkpBatch.getBatchStartTimestamp());
      backupBatch.setUploadedSize(pbBkpBatch.getUploadedSize());

      restoredSize.set(
          pbBkpBatch.getUploadedSize() != null ? Long.valueOf(pbBkpBatch.getUploadedSize()) : 0);

    }

    else {
      // First run: totals for a device or folder come from getLatestRestorableSizeRecursive, which
      // returns {size, count}; "All Folders" maps to the empty path so the whole device is
      // measured. A single file counts its own size and 1.
      String path = restoreFolder;
      if (restoreFolder.equalsIgnoreCase("All Folders")) {
        path = "";
      }

      // backupImage is null only for device restores, and isDevice short-circuits before it is
      // read.
      if (isDevice || backupImage.isFolder()) {
        String restoreDataBefore = String.valueOf(restoreEvents.getRestoreDataBefore());
        long[] sizeAndCount = utilServiceObj.getLatestRestorableSizeRecursive(cloudId, cloudName, device,
            path, restoreDataBefore, restoreEvents.isRestoreDeletedFiles(), isOutlookDevice);

        totalSizeToUpload += sizeAndCount[0];
        totalNumberOfFiles += sizeAndCount[1];
      }

      else {
        totalSizeToUpload = backupImage.getSize();
        totalNumberOfFiles = 1L;
      }

      // Sizes for OUTLOOK sources are divided by 1024 before being stored; 5,242,880 becomes 5,120
      // and any remainder is dropped.
      if (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
        totalSizeToUpload = totalSizeToUpload / 1024;
      }
      // Stored as a string; it is parsed back into totalNoOfFilesToRestore after startBackupBatch.
      backupBatch.setTotalNoOfFiles("" + totalNumberOfFiles);
    }

    backupBatch.setDeviceUUID(device.getDeviceUUID());

    // Saves the batch as STARTED with uploaded files "N/noOfFiles" and copies the saved record
    // back into backupBatch, replacing every property of it.
    startBackupBatch(backupBatch, cloudval, uploadedFiles);

    logger.debug(totalSizeToUpload + ".... ss before save history...." + backupBatch.getUserName());

    String restorePath = "";
    boolean restoredInDiffPath = false;
    // In-place restores are labelled "In place Restore" and are the only case that sets
    // restoredInDiffPath; other restores record the destination path.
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
    // The notifier element carries the source device name and selection label; saveRestoreHistory
    // sends the restore mail only when no history exists yet for this batch id, so a run that
    // finds it saved sends none.
    NotifierEmailBodyElement notifierEmailBodyElement = new NotifierEmailBodyElement();
    notifierEmailBodyElement.setDeviceName(device.getDeviceName());
    notifierEmailBodyElement.setRestoreFolder(restoreFolder);
    // Looked up by the event's user name before the history call so that user receives the mail;
    // the SharePoint block below may replace it with the site user afterwards.
    User user = utilServiceObj.getUserInfoByName(cloudId, userName);
    saveRestoreHistory(cloudId, restoreFolder, backupBatch, totalSizeToUpload + "", restorePath,
        restoredInDiffPath, device, destDevice, cloudName, notifierEmailBodyElement, user, destinationUserIdForOneDriveRestore);

    logger.debug(".....#restoreFolder# 2..." + restoreEvents.getId() + "...batch..." + backupBatch);
    // Total from the batch string saved above; it also bounds the throttled progress writes in the
    // main loop.
    int totalNoOfFilesToRestore = Integer.parseInt(backupBatch.getTotalNoOfFiles());
    saveRestoreProgress(cloudId, device.getDeviceUUID(), fileInfoList, restoreEvents.getActionBy(),
        restoreEvents.getId().toString(), totalNoOfFilesToRestore, uploadedFiles);
    logger.debug(restoreEvents.getActionOnDeviceUUID() + "....deviceuuid..."
        + restoreEvents.getDestinationDeviceUUID());

    // Read back after saving so restoredFiles and the per-folder skip offset come from the stored
    // row; on resume the offset saved by the previous run is kept.
    RestoreProgressEvents restoreProgressEvents =
        utilServiceObj.getRestoreProgresByDeviceUUID(cloudId, device.getDeviceUUID(), restoreEvents.getActionBy());

    logger.debug(restoreProgressEvents.getRestoredFiles() + "....after save history ...." + fileInfoList.size());



    int errorCode = 0;
    // Two iterators over the same list: the main loop consumes one and the endpoint link thread
    // the other, each keeping its own position.
    Iterator<OfficeRestoreFileInfo> iterator = fileInfoList.iterator();

    Iterator<OfficeRestoreFileInfo> linkIterator = fileInfoList.iterator();
    // Restored count starts from the stored progress so a resumed batch keeps counting from where
    // it stopped.
    AtomicInteger restoredFiles = new AtomicInteger((int) restoreProgressEvents.getRestoredFiles());
    // The size counter is re-seeded from the batch's uploaded size, a numeric string where null
    // means 0.
    restoredSize = new AtomicLong(Long
        .valueOf(backupBatch.getUploadedSize() == null ? "0" : backupBatch.getUploadedSize()));
    String currentRestorePath = "";
    long currentFolderRestoredFiles = 0L;
    // Shared stop flag set on cancellation or when no destination drive exists; the row loop, the
    // per-file loops and the link thread's per-file loop all check it.
    AtomicBoolean isBatchStopped = new AtomicBoolean(false);
    boolean isFoldersCreated = false;

    // Ten-thread pool handed to the OneDrive and SharePoint restore calls as pool; finished
    // uploads are collected by the timer started in checkC2CUploadStatus. Threads are named
    // "c2cupload-$$N$$".
    ThreadFactoryBuilder factoryBuilder =
        new ThreadFactoryBuilder().setNameFormat("c2cupload-$$%d$$");

    ExecutorService multiPartUploadService = Executors.newFixedThreadPool(10, factoryBuilder.build());
    CompletionService<BackupFile> pool = new ExecutorCompletionService<>(multiPartUploadService);

    // Locals that shadow the fields of the same names. The null task passed to
    // checkC2CUploadStatus makes it build and schedule its own task on the timer created just
    // before the call; this variable stays null, so stopping relies on backupTimer.cancel().
    TimerTask backupTimerTask = null;
    Timer backupTimer = null;
    Device destDeviceObj = destDevice;
    // Endpoint (BACKUP) sources start a separate thread that writes a ".url" shortcut in the
    // destination OneDrive for every file while the main loop restores the files themselves; its
    // progress goes through updateRapidRestoreProgress and it is not joined.
    if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.BACKUP.name())) {

      Runnable runnable = () -> {
          // Marks the link run as STARTED with no files before any lookup.
          utilServiceObj.updateRapidRestoreProgress(cloudId, device.getDeviceUUID(),
              restoreEvents.getActionBy(), "", 0L, "STARTED");

          BackUpImage linkSourceImage = null;
          String currentRestorePathForLink = "";
          String linkUser = restoreEvents.getUserName();
          String linkDriveUserName = "";
          String linkDriveId = "";
          long totalNoOfRapidRestoredFiles = 0;

          String linkUserName = restoreEvents.getUserName();
          // A selected item that can no longer be found ends the link thread without recording a
          // final rapid-restore status.
          if (!restoreEvents.isDevice()) {
            linkSourceImage = downloadService.getBackupImageForId(cloudval.getCloudId(), device,
                restoreEvents.getFileInfo().getId());
            if (linkSourceImage == null) {
              logger.debug("...... no file to restore....");
              return;
            }
          }

          // Drive owner: the destination device's owner when the destination differs, overridden
          // by the explicit OneDrive user id, and falling back to the event's user name when still
          // empty.
          if (!restoreEvents.getActionOnDeviceUUID()
              .equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
            Device linkDestDevice =
                utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
            if (linkDestDevice != null) {
              linkDriveUserName = linkDestDevice.getUserName();
            }
          }


          logger.debug("**************devusername*******" + linkDriveUserName);

          if (StringUtils.isNotEmpty(destinationUserIdForOneDriveRestore)) {
            linkDriveUserName = destinationUserIdForOneDriveRestore;
          }
          logger.debug("**************devusername1*******" + linkDriveUserName);

          if (StringUtils.isEmpty(linkDriveUserName)) {
            linkDriveUserName = linkUserName;
          }
          User linkDestUser = utilServiceObj.getUserInfoByName(cloudId, linkDriveUserName);
          logger.debug(linkDestUser + "**************devusername2*******" + linkUserName);
          // The drive lookup returns the string "404" when no drive is found; the link thread then
          // records FAILED and stops.
          linkDriveId = OneDriveUtil.getDriveForC2CUser(cloudId, linkDestUser.getEmailId());

          if (linkDriveId.equalsIgnoreCase("404")) {
            utilServiceObj.updateRapidRestoreProgress(cloudId, device.getDeviceUUID(),
                restoreEvents.getActionBy(), "", 0L, "FAILED");
            return;
          }

          while (linkIterator.hasNext()) {
            OfficeRestoreFileInfo linkItem = linkIterator.next();

            // The event is re-read for each item; once it has been deleted the link thread stops
            // as a cancelled restore.
            RestoreEvents linkEvent =
                utilServiceObj.getRestoreEventByUUID(cloudId, restoreEvents.getActionOnDeviceUUID());

            if (linkEvent != null) {
              logger.debug(
                  backupBatch.getId().toString() + "...inside while loop after msg ... " + linkItem);
              try {
                List<BackUpImage> linkFolderImages = new ArrayList<>();
                // For device or folder selections the files under the item are listed through the
                // destination device with a skip counter starting at 0; a single-file selection
                // links a copy of the selected image.
                if (restoreEvents.isDevice() || linkSourceImage.isFolder()) {
                  // get all files from path if folder it use full
                  // path else use file path
                  if (StringUtils.isNotEmpty(linkItem.getFilePath())) {

                    AtomicInteger skipval = new AtomicInteger(0);
                    logger.debug("....files2  ..." + linkItem.getFilePath());


                    linkFolderImages = utilServiceObj.getRestBackupFilesForGivenPathfromBackupImage(cloudId,
                        cloudName, linkItem.getFilePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + linkItem.getFileName(),
                        destDeviceObj, String.valueOf(restoreEvents.getRestoreDataBefore()),
                        restoreEvents.isRestoreDeletedFiles(), false, skipval);

                    logger.debug("....files2 completed ..." + linkItem.getFilePath());

                  } else {
                    AtomicInteger skipval = new AtomicInteger(0);
                    logger.debug("...." + device.getDeviceUUID() + "....files3  ..."
                        + linkItem.getFilePath() + "...." + linkItem.getFileName());


                    linkFolderImages = utilServiceObj.getRestBackupFilesForGivenPathfromBackupImage(cloudId,
                        cloudName, linkItem.getFileName(),
                        destDeviceObj, String.valueOf(restoreEvents.getRestoreDataBefore()),
                        restoreEvents.isRestoreDeletedFiles(), false, skipval);
                    logger.debug("....files3 completed  ..." + linkItem.getFilePath() + "...."
                        + linkItem.getFileName());

                  }
                } else {
                  BackUpImage linkRestoreImage = new BackUpImage();
                  BeanUtils.copyProperties(linkSourceImage, linkRestoreImage);

                  linkFolderImages.add(linkRestoreImage);

                }
                logger.debug("backupImagesFolderFile list pvn:" + linkFolderImages.size());

                Iterator<BackUpImage> linkFileIterator = linkFolderImages.iterator();

                while (linkFileIterator.hasNext() && !isBatchStopped.get()) {
                  try {

                    BackUpImage linkImage = linkFileIterator.next();

                    // Only present files are linked: folders and DELETED images are skipped. The
                    // image size is multiplied by 1024 before the file record is loaded.
                    if (!linkImage.isFolder()
                        && !"DELETED".equalsIgnoreCase(linkImage.getStatus())) {
                      linkImage.setSize(linkImage.getSize() * 1024L);
                      // The file record is loaded for the image id with the event's user name and
                      // source device; its path is the starting point for the shortcut location.
                      BackupFile linkBackupFile = utilServiceObj.getBackupFileForId(cloudval.getCloudId(),
                          linkUserName, device, linkImage.getId().toString());

                      logger.debug(linkBackupFile.getFileName() + "...trying to download ... "
                          + linkBackupFile.getFilePath());


                      String linkPath = linkBackupFile.getFilePath();
                      // Destination normalisation: a leading slash is dropped, backslashes become
                      // slashes, "//" becomes "/" and spaces become "%20". A device restore
                      // appends the file's path, a single file uses the custom path alone, and a
                      // folder restore appends the file path from the first occurrence of the
                      // selected folder's name.
                      if (!StringUtils.isEmpty(restoreEvents.getDestinationPath())) {


                        String linkCustomPath = restoreEvents.getDestinationPath();
                        if (linkCustomPath.startsWith("/")) {
                          linkCustomPath = linkCustomPath.substring(1);
                        }
                        linkCustomPath = FilenameUtils.separatorsToUnix(linkCustomPath);
                        linkCustomPath = linkCustomPath.replaceAll("//", "/");

                        logger.debug(restoreEvents.isDevice() + "....eventsss..."
                            + restoreEvents.getFileInfo().isFolder());
                        logger.debug("...beforecustompath..." + linkCustomPath);
                        linkCustomPath = linkCustomPath.replaceAll(" ", "%20");

                        logger.debug("...aftercustompath..." + linkCustomPath);
                        if (restoreEvents.isDevice()) {
                          linkPath = linkCustomPath + "/" + linkPath;
                        } else if (restoreEvents.getFileInfo() != null
                            && !restoreEvents.getFileInfo().isFolder()) {
                          linkPath = linkCustomPath;
                        } else if (restoreEvents.getFileInfo() != null
                            && restoreEvents.getFileInfo().isFolder()) {

                          logger.debug("..folderest.....");
                          if (linkSourceImage != null) {
                            logger.debug(linkPath + "..folderest1....." + linkSourceImage.getFileName());

                            // Example: file path "Files/Docs/Reports/Q1", selected folder
                            // "Reports" and destination "/Restored Data" give
                            // "Restored%20Data/Reports/Q1".
                            String linkFinalPath =
                                linkPath.substring(linkPath.indexOf(linkSourceImage.getFileName()));
                            logger.debug(".....final path ....." + linkFinalPath.trim());
                            linkPath = linkCustomPath + "/" + linkFinalPath;

                          }
                        }

                      }
                      String linkDrivUserName = linkUser;
                      if (!restoreEvents.getActionOnDeviceUUID()
                          .equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
                        Device linkDestDevice = utilServiceObj.getDeviceForUUID(cloudId,
                            restoreEvents.getDestinationDeviceUUID());
                        if (linkDestDevice != null) {
                          linkDrivUserName = linkDestDevice.getUserName();
                        }
                      }

                      if (StringUtils.isNotEmpty(destinationUserIdForOneDriveRestore)) {
                        linkDrivUserName = destinationUserIdForOneDriveRestore;
                      }
                      logger.debug(" destination user name:" + linkDrivUserName
                          + restoreEvents.isInPlaceRestore() + "..... beforepath...." + linkPath);


                      // In-place restores drop the first "Files" in the path: "Files/Docs" becomes
                      // "/Docs".
                      if (restoreEvents.isInPlaceRestore()) {
                        linkPath = linkPath.replaceFirst("Files", "");
                      }

                      // The shortcut goes to the drive looked up above for the destination user's
                      // address, under the computed path.
                      createLinkUrlInOnedrive(deviceUUID, linkUser, linkImage, linkPath, linkDestUser.getEmailId(), linkDriveId);

                      logger.debug(".......devpath1..." + currentRestorePathForLink + "...."
                          + linkBackupFile.getFilePath());

                      // Remembered so each progress write reports the last linked file.
                      currentRestorePathForLink =
                          linkBackupFile.getFilePath() + "/" + linkBackupFile.getFileName();


                      totalNoOfRapidRestoredFiles++;

                      // Progress is written every 10th file, or after every file when the batch
                      // has fewer than 10; with 25 files writes happen at 10 and 20, plus the
                      // write after each item.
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
                // Written after each item's files whatever the throttle decided, so the count is
                // current between items.
                utilServiceObj.updateRapidRestoreProgress(cloudId, device.getDeviceUUID(),
                    restoreEvents.getActionBy(), currentRestorePathForLink, totalNoOfRapidRestoredFiles,
                    "STARTED");
              } catch (Exception e2) {
                logger.error("Failed to handle the message!", e2);
                fileUnderProcess.remove(linkItem.getBackupId().toString());
              }
            } else {
              logger.error("... cancel the restore....");
              break;
            }

          }
          // Final status after all items, or after a cancellation break; the path is reported as
          // "-".
          utilServiceObj.updateRapidRestoreProgress(cloudId, device.getDeviceUUID(),
              restoreEvents.getActionBy(), "-", totalNoOfRapidRestoredFiles, "COMPLETED");
          logger.debug(".. batch id completed for link creation...."
              + String.valueOf(backupBatch.getId()));
      };
      new Thread(runnable).start();

    }

    // Drive owner for the main restore, resolved as in the link thread but with a second fallback
    // to the destination device's owner.
    String driveUserName = "";
    if (!restoreEvents.getActionOnDeviceUUID()
        .equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
      Device destinationDevice = utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
      if (destinationDevice != null) {
        driveUserName = destinationDevice.getUserName();
      }
    }

    logger.debug(restoreEvents.getActionOnDeviceUUID() + ".....getActionOnDeviceUUID...."
        + restoreEvents.getDestinationDeviceUUID());
    logger.debug(".....dirveusername...." + driveUserName);

    if (StringUtils.isNotEmpty(destinationUserIdForOneDriveRestore)) {
      driveUserName = destinationUserIdForOneDriveRestore;
    }
    if (StringUtils.isEmpty(driveUserName)) {
      Device destinationDevice = utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
      if (destinationDevice != null) {
        driveUserName = destinationDevice.getUserName();
      }
    }
    User destUser = utilServiceObj.getUserInfoByName(cloudId, driveUserName);
    logger.debug(".....user device check...." + driveUserName);

    // SharePoint destinations: the destination UUID is Base64-decoded and passed to getUserSite,
    // and the result replaces user, whose site id is used as the restore target. When no user was
    // found by name, destUser takes the site user too; if user is still null, the destination
    // device's owner is used.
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
      Device destinationDevice = utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());

      logger.debug("...device name check...." + destinationDevice);
      if (destinationDevice != null) {
        user = utilServiceObj.getUserInfoByName(cloudId, destinationDevice.getUserName());
        destUser = user;
      }
    }
    String driveId = "";
    String pbDriveIdforSource = "";

    // submittedTasks is passed to the sync restore calls and completedTasks is advanced by the
    // upload timer; after the last row the loop waits until the two are equal.
    AtomicInteger submittedTasks = new AtomicInteger(0);
    AtomicInteger completedTasks = new AtomicInteger(0);


    // Last file name reported by the upload timer thread; read when writing progress while waiting
    // for queued uploads.
    StringBuilder restoringFileName = new StringBuilder();

    // Non-SharePoint targets look up the destination drive when the cloud has no credentials or
    // for C2C restores, using the C2C lookup in the latter case. Otherwise driveId and
    // pbDriveIdforSource stay empty strings.
    if (!isSPDevice && (CollectionUtils.isEmpty(cloudval.getCloudCredentials()) || c2cRestore)) {
      if (c2cRestore) {
        driveId = OneDriveUtil.getDriveForC2CUser(cloudId, destUser.getEmailId());
      } else {
        driveId = OneDriveUtil.getDriveForUser(cloudId, destUser.getEmailId());
      }

      // Address passed to getPBFolderItemIdWithErrorCodeRestore, in rising preference: the user's
      // mail, the ODB login id, the destination ODB login id; the last non-empty one wins.
      String emailId = user.getEmailId();
      if (!StringUtils.isEmpty(user.getOdbLoginId())) {
        emailId = user.getOdbLoginId();
      }

      if (!StringUtils.isEmpty(user.getDestOdbLoginId())) {
        emailId = user.getDestOdbLoginId();
      }

      // pbDriveIdforSource is passed on to the cloud restore calls for OneDrive and SharePoint
      // files.
      pbDriveIdforSource = OneDriveUtil.getPBFolderItemIdWithErrorCodeRestore(emailId);
      // A "404" drive id stops the batch before the first row with error code 404.
      if (driveId.equalsIgnoreCase("404")) {
        isBatchStopped.set(true);
        errorCode = 404;
      }

    }

    // The timer must exist before checkC2CUploadStatus so its task is scheduled on this timer,
    // which the end of the batch and the shutdown path cancel.
    backupTimer = new Timer();
    checkC2CUploadStatus(pool, backupTimerTask, backupTimer, restoredFiles, restoredSize,
        completedTasks, restoringFileName);
    // One pass per stored row; the loop ends early when the stop flag is set.
    while (iterator.hasNext() && !isBatchStopped.get()) {
      // check if restore is stopped
      OfficeRestoreFileInfo item = iterator.next();

      // A deleted restore event means the restore was cancelled: the error code becomes the stop
      // code and the flag ends the loop at its next check.
      RestoreEvents restoreEventsObj =
          utilServiceObj.getRestoreEventByUUID(cloudId, restoreEvents.getActionOnDeviceUUID());
      if (restoreEventsObj == null) {
        logger.error("... cancel the restore...." + restoreEvents.getActionOnDeviceUUID());
        errorCode = Integer.parseInt(STOPPED_BACKUP_ERROR_CODE);
        isBatchStopped.set(true);
        continue;

      }

      // get backup batch and check if it was stopped
      pbBkpBatch =
          utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());
      // A stored stop or pause code ends the loop at once. This break leaves isBatchStopped false,
      // so the ABORTED block below is skipped and the rows not yet handled stay stored.
      if (pbBkpBatch != null && StringUtils.isNotEmpty(pbBkpBatch.getErrorCode())
          && ((pbBkpBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)) || (pbBkpBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)))) {
          if (pbBkpBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)) {
            errorCode = Integer.parseInt(STOPPED_BACKUP_ERROR_CODE);
          } else {
            errorCode = Integer.parseInt(PAUSED_BACKUP_ERROR_CODE);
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
        // Holds the offset passed to getRestBackupFilesForGivenPathfromBackupImage and the value
        // it leaves there.
        AtomicInteger skipNum = new AtomicInteger();

        boolean downloadCompleted = false;

        // Skip offset from the progress row, so a resumed folder continues from the saved
        // position; each paging round carries forward the value left in skipNum and then adds one.
        int skipValue = (int) restoreProgressEvents.getRestoredFilesForFolder();

        // while loop for restore
        while (!downloadCompleted) {
          // Paging loop for one row: device and folder selections fetch files page by page until
          // an empty page, each round starting from the current offset; a single file makes
          // exactly one round.
          if (isDevice || isFolder) {
            skipNum.set(skipValue);

            // get all files from path if folder it use full path else use file path
            if (StringUtils.isNotEmpty(item.getFilePath())) {
              logger.debug(skipValue + "....files2  ..." + item.getFilePath());
              // Rows with a path query "path/name"; rows without one are top-level folders queried
              // by name alone.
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
            // The offset left by the query becomes the base for this round's progress and for the
            // next round.
            skipValue = skipNum.get();

            logger.debug("skipValue:" + skipValue + "..filePath:" + item.getFilePath() + "/"
                + item.getFileName() + "....foldersandsize...." + backupImagesFolderFile.size());
          } else {

            // A single file is restored from a copy of the selected image, so the loop treats it
            // like a one-item page.
            BackUpImage restoreBackUpImage = new BackUpImage();
            BeanUtils.copyProperties(backupImage, restoreBackUpImage);
            backupImagesFolderFile.add(restoreBackUpImage);
            downloadCompleted = true;
          }
          // An empty page ends the row and resets the in-memory folder offset to 0 so the next row
          // starts at its first page; continue skips this round's progress write.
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
            errorCode = Integer.parseInt(STOPPED_BACKUP_ERROR_CODE);
            isBatchStopped.set(true);
            downloadCompleted = true;
            continue;

          } else {

            // The event is re-read before every file so a cancellation stops the restore within
            // one file.
            while (fileListIterator.hasNext() && !isBatchStopped.get()) {
              try {
                restoreEventsObj =
                    utilServiceObj.getRestoreEventByUUID(cloudId, restoreEvents.getActionOnDeviceUUID());
                if (restoreEventsObj != null) {
                  boolean isFileRestored = false;
                  BackUpImage bkpImage = fileListIterator.next();

                  // if tomcat is stopping, wait 3 minutes and stop restoring
                  boolean isTomcatRunning = true;
                  // When the "isTomcatRunning" flag in MemoryStore is false the restore waits 3
                  // minutes, cancels its timer and upload pool and returns without closing the
                  // batch or removing the remaining rows; restoreFiles still runs its own cleanup
                  // afterwards.
                  if (null != MemoryStore.get("isTomcatRunning")) {
                    isTomcatRunning = (Boolean) MemoryStore.get("isTomcatRunning");
                  }
                  if (!isTomcatRunning) {
                    logger.error(
                        "....tomcat is stopping so do not restore files.......");
                    Thread.sleep(TimeUnit.MINUTES.toMillis(3));
                    backupTimer.cancel();
                    multiPartUploadService.shutdown();
                    return;
                  }

                  logger.debug(
                      "...restore fileval...." + bkpImage.getStatus() + "....."
                          + restoreEvents.isRestoreDeletedFiles());

                  // Deleted items are only logged here; the next check still restores them when
                  // the event asks for deleted files.
                  if ("DELETED".equalsIgnoreCase(bkpImage.getStatus())) {
                    logger.debug("...skipping deleted mails...." + bkpImage.getDevicePath() + ".."
                        + bkpImage.getFileName());
                  }


                  // Folders are never restored as items; DELETED images only when
                  // restoreDeletedFiles is set.
                  if (!bkpImage.isFolder() && (restoreEvents.isRestoreDeletedFiles()
                      || !"DELETED".equalsIgnoreCase(bkpImage.getStatus()))) {
                    // Loaded by image id and userName, which holds the last file owner's name
                    // after the first mailbox file.
                    BackupFile backupFile = utilServiceObj.getBackupFileForId(cloudval.getCloudId(),
                        userName, bkpImage.getId().toString());

                    // overwrite it with actual one;

                    backupFile.setOdItemId(bkpImage.getOdItemId());
                    // The image's item id is kept on the file record; when the stored file id
                    // differs from the image id, the image is reloaded by the file id through the
                    // destination device.
                    if (!backupFile.getId().equalsIgnoreCase(bkpImage.getId().toString())) {
                      bkpImage = utilServiceObj.getBackupImageFile(cloudId, backupFile.getId(),
                          destDeviceObj);
                    }

                    logger.debug(item.getBackupId() + "....oditemid..." + bkpImage.getOdItemId()
                        + "..." + destDevice.getDestCollection());

                    logger.debug(item.getFileName() + "...trying to download ... "
                        + backupFile.getEwsId());

                    logger.debug("....folderrestore...." + folderRestore);

                    // Mail link restore requested by the event; it may be turned off per mail
                    // below.
                    boolean restoreLinks = restoreEvents.isRestoreLinks();
                    // Mailbox target: a custom destination is normalised like the link path but
                    // without "%20" encoding, then joined to the file path by device, file or
                    // folder selection.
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

                            // Folder selection keeps the mail's path from the selected folder's
                            // name onwards: "Inbox/Projects/Q1" with folder "Projects" and
                            // destination "Restore" gives "Restore/Projects/Q1".
                            String finalPath =
                                path.substring(path.indexOf(backupImage.getFileName()));

                            logger.debug(customPath + ".....final path ....." + finalPath.trim());

                            path = customPath + "/" + finalPath;

                          }
                        }

                      }
                      // userName takes the file owner's name here and keeps it for later files and
                      // for the calls after this loop.
                      userName = backupFile.getUserName();
                      // Cloud id 1 is used for these user lookups.
                      User userObj = utilServiceObj.getUserInfoByName(1, userName);
                      String userMail = userObj.getEmailId();

                      String mailUserName = userMail;

                      // The target mailbox is the destination device owner's address when
                      // restoring to another device.
                      if (!restoreEvents.getActionOnDeviceUUID()
                          .equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
                        Device destinationDevice = utilServiceObj.getDeviceForUUID(cloudId,
                            restoreEvents.getDestinationDeviceUUID());
                        logger.debug("...diff user mail..."
                            + restoreEvents.getDestinationDeviceUUID());
                        if (destinationDevice != null) {
                          userObj = utilServiceObj.getUserInfoByName(1, destinationDevice.getUserName());
                          userMail = userObj.getEmailId();
                          mailUserName = userMail;
                        }
                      }

                      logger.debug("....find user mail...." + mailUserName);
                      // Graph user id of the target mailbox, passed to the mail restore call.
                      String userId = getUserId(mailUserName);

                      logger.debug(backupFile.getOdItemId() + ".....DOWNLOADCHUNKS1...." + path
                          + "..." + isFoldersCreated);

                      // create folders here
                      String idForFolder = "";

                      // Contacts, Calendar and To Do paths are restored through their own calls
                      // and need no mail folder.
                      boolean caltaskCont = false;

                      if (path.contains("To Do")) {
                        caltaskCont = true;
                      } else if (path.contains("Contacts")) {
                        caltaskCont = true;
                      } else if (path.contains("Calendar")) {
                        caltaskCont = true;

                      }
                      logger.debug(caltaskCont + "....folderrestore...." + folderRestore);
                      // Destination folder creation happens once per batch. exiFolder comes from
                      // the custom destination (leading slash removed, separators normalised, HTML
                      // entities unescaped): the custom path plus "/" for a device restore, the
                      // custom path alone for a file, and the custom path plus the tail from the
                      // selected folder's name for a folder, which also resets path.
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
                            // exiFolder is empty here, so a device restore targets "custom/",
                            // which getKeyFromValue matches as "custom".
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
                          // Without a custom path an in-place restore creates the file's own
                          // device path; the next check falls back to the file's name for a folder
                          // selection.
                          exiFolder = bkpImage.getDevicePath();
                        }

                        if (StringUtils.isEmpty(exiFolder) && backupImage.isFolder()) {
                          exiFolder = bkpImage.getFileName();
                        }

                        logger.debug("....exifolder-values1.." + exiFolder);
                        // Any calendar subpath collapses to the Calendar folder itself.
                        if (exiFolder.contains("Calendar/")) {
                          exiFolder = "Calendar";
                        }
                        // Up to three attempts, each with a fresh EWS session: look up the folder
                        // id and, when absent, create the path and reload the folder map. An
                        // exception in an attempt goes straight to creation and reload. The loop
                        // stops once an id is found or when the mailbox returned no folders at
                        // all.
                        int folderRetry = 0;
                        do {
                          try {
                            EWSAppSetting appSetting = utilServiceObj.getEwsAppSettingDetail(cloudId);

                            getEWSAccesToken(appSetting, false);
                            String token = ewsToken;
                            logger.debug(mailUserName + "...got-ewstoken...." + token);
                            // The service impersonates the target mailbox for each attempt.
                            service = getAuthenticatedService(token, mailUserName);

                            idForFolder = getKeyFromValue(existingFolders, exiFolder);

                            if (StringUtils.isEmpty(idForFolder)) {
                              logger.debug("....create folder....." + exiFolder);
                              createFoldersInMail(service, existingFolders, exiFolder,
                                  mailUserName, officeBackupPolicy.isInPlaceMailArchiveEnabled());
                              // The map is reloaded after creation because createFoldersInMail
                              // only replaces its own copy.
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

                          // Set after the first attempt whether or not the folder was found, so
                          // later files rely on the per-path lookup below.
                          isFoldersCreated = true;

                          // An empty map means the mailbox returned no folders, so the remaining
                          // attempts are skipped.
                          if (existingFolders.size() == 0) {

                            logger.debug(
                                "....no folders for user check user license..." + userName);
                            break;

                          }
                        } while (StringUtils.isEmpty(idForFolder) && ++folderRetry <= 2);

                      }
                      // Special items: Contacts go to the contact restore; Calendar and To Do
                      // items get differentDest when the destination device name differs from the
                      // source. Tasks also carry the image's task list id and path.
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

                          // differentDest is true when the destination device has a different name
                          // from the source, compared ignoring case.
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

                          // The task list id from the image replaces the file record's before the
                          // tasks restore.
                          backupFile.setTaskListId(bkpImage.getTaskListId());
                          isFileRestored = syncDownloadService.inPlaceRestoreForTasksFromCloud(cloudval,
                              userName, mailUserName, backupFile, device.getDestCollection(),
                              bkpImage.getOdItemId(), differentDest, bkpImage.getAttachments(), path);
                        }
                      } else {
                        logger.debug("...insideoutlook...."
                            + officeBackupPolicy.isInPlaceMailArchiveEnabled());

                        // Mail items need the id of the folder matching their path; the map is
                        // reloaded and, if still missing, the path is created and the map reloaded
                        // again. Without an id the mail is not restored.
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
                          // Links are restored only when the image actually has a generated mail
                          // link. removePrev is (in-place and link generated) or restoreLinks, by
                          // operator precedence.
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

                          // Restores the mail into the found folder; the returned flag decides
                          // whether it is counted below.
                          isFileRestored = syncDownloadService.inPlaceRestoreForExchangeFromCloud(cloudval,
                              userName, mailUserName, backupFile, idForFolder,
                              device.getDestCollection(), createMailLinkEnabled, userId,
                              restoreLinks, officeBackupPolicy,
                              bkpImage.getOdItemId(), removePrev, restoreEvents.isInPlaceRestore(), path, restoreEvents);
                        }
                      }
                    } else if (isSPDevice) {
                      // Setting downloadCompleted ends the paging loop after this round for
                      // SharePoint rows.
                      downloadCompleted = true;
                      String path = backupFile.getFilePath();

                      // get lists
                      List<String> listIds = new ArrayList<>();
                      // Finds the document library whose name prefixes the file path by paging
                      // through the site's lists; lists with another template are ignored. Paging
                      // continues while nothing matched and a next page exists. Errors are logged
                      // and leave listId empty.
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

                            // Only document libraries are candidates for the file's library.
                            if (!"documentLibrary".equals(list.list.template)) {
                              continue;
                            }

                            listIds.add(list.id);
                            listMap.put(list.id, list.name);
                            logger.debug(path + "%%%%" + list.name + "...." + "list.."
                                + list.displayName + ".." + list.id);

                            // A path may start with the library name with or without a leading
                            // slash.
                            if (path.startsWith("/" + list.name) || path.startsWith(list.name)) {
                              listId = list.id;
                            }

                          }
                          // The next page is fetched before the loop test, which stops once a
                          // library matched or no more pages exist.
                          nextListPage = listCollectionPage.getNextPage();
                          if (nextListPage != null) {
                            listCollectionPage = nextListPage.buildRequest().get();
                          }

                        }

                        while (StringUtils.isEmpty(listId) && currentListPageVal.size() > 0
                            && nextListPage != null && listCollectionPage != null
                            && nextListPage != null);

                      } catch (Exception e) {
                        logger.debug("..error..." + e.getMessage());
                      }

                      // Folder and device restores drop the library prefix: "Shared
                      // Documents/Team/a" becomes "/Team/a".
                      if (!singleFileRestore) {
                        path = path.replaceFirst("Shared Documents", "");
                        path = path.replaceFirst("/Shared Documents", "");
                      }



                      logger.debug(restoreEvents.getDestinationPath() + "#@$#$@#$@#$@#$@" + path);
                      // Custom destination: the library whose name prefixes it is looked up the
                      // same way. For folder and device restores that name is removed from the
                      // path; for a single file it is remembered and removed after normalisation.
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

                              // On a match the library name is removed from a folder or device
                              // destination, or remembered for a single file, and the scan of this
                              // page stops.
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

                          while (StringUtils.isEmpty(listId) && currentListPageVal.size() > 0
                              && nextListPage != null && listCollectionPage != null
                              && nextListPage != null);

                        } catch (Exception e) {
                          logger.debug("..error..." + e.getMessage());
                        }
                        logger.debug("...beforecustompath..." + customPath);
                        // Normalisation order: leading slash, HTML entities, separators, "//",
                        // library name removal, then spaces to "%20".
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
                          // For a single file the remembered library name is removed from the
                          // destination.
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
                        // Device and folder restores target the custom path with a trailing slash;
                        // a single file uses the custom path alone. A folder name missing from the
                        // path leaves finalPath unchanged through the catch.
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

                      // Site target: the requesting user's site, or the destination device owner's
                      // site when restoring to another device; siteName stays the requesting
                      // user's name in both cases.
                      String drivUserName = userName;
                      String siteId = user.getSiteId();
                      String siteName = user.getUserName();
                      if (!restoreEvents.getActionOnDeviceUUID()
                          .equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
                        Device destinationDevice = utilServiceObj.getDeviceForUUID(cloudId,
                            restoreEvents.getDestinationDeviceUUID());
                        if (destinationDevice != null) {
                          drivUserName = destinationDevice.getUserName();
                          User userVal = utilServiceObj.getUserInfoByName(cloudId, drivUserName);
                          logger.debug(
                              drivUserName + "..... userval...." + userVal.getSiteId());
                          siteId = userVal.getSiteId();
                          siteName = user.getUserName();
                        }
                      }

                      logger.debug(restoreEvents.isInPlaceRestore() + "..... beforepath...." + path);

                      // In-place restores use the image's own path: the library whose name
                      // prefixes it supplies listId and is removed, then the first "Files", site
                      // name, "/Documents" and "Shared Documents" are removed. "Lib/Team/Specs" in
                      // library "Lib" becomes "/Team/Specs".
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

                          while (StringUtils.isEmpty(listId) && currentListPageVal.size() > 0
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

                      // An empty storage place means the file content is read from PG through
                      // getFileFromPG; otherwise the cloud copy is restored, with the upload pool
                      // and submittedTasks passed along.
                      if (null != bkpImage && StringUtils.isEmpty(bkpImage.getStoragePlace())) {
                        // file needs to be restored from pg
                        FileInfo fileInfo =
                            downloadService.getFileFromPG(cloudId, userName, backupFile.getId().toString());
                        logger.debug(user.getUserName()
                            + ".....inPlaceRestoreForSPFromPg  file is in pg....." + path);
                        // The PG restore for SharePoint receives the site, library, in-place flag
                        // and selection label.
                        isFileRestored = syncDownloadService.inPlaceRestoreForSPFromPg(cloudval, backupFile, fileInfo,
                            path, drivUserName, siteId, listId, restoreEvents.isInPlaceRestore(),
                            singleFileRestore, folderRestore, restoreFolder);
                      } else {
                        logger.debug("..... file is in cloud....." + path);

                        // The "SP" and "OD" literals distinguish the SharePoint and OneDrive calls
                        // to the same method.
                        isFileRestored = syncDownloadService.inPlaceRestoreForOndriveFromCloud(cloudval, backupFile,
                            path, drivUserName, siteId, false, "SP", pool, listId, restoreEvents.isInPlaceRestore(),
                            pbDriveIdforSource, singleFileRestore, folderRestore, restoreFolder, submittedTasks,
                            restoreEvents);
                      }
                    } else {

                      // OneDrive and endpoint targets: downloadCompleted again limits the row to
                      // one round, and the path is built as in the mailbox case with HTML entities
                      // unescaped.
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
                        // Entities are unescaped twice, so a double-escaped "&amp;amp;" also ends
                        // as "&".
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
                            // Folder selection keeps the tail of the path from the selected
                            // folder's name, trimmed of surrounding spaces.
                            String finalPath =
                                path.substring(path.indexOf(backupImage.getFileName()));

                            logger.debug(".....final path ....." + finalPath.trim());
                            finalPath = finalPath.trim();
                            path = customPath + "/" + finalPath;
                          }
                        }

                      }

                      // Drive owner for this file: the destination device's owner when restoring
                      // to another device, else the current userName.
                      String drivUserName = userName;
                      if (!restoreEvents.getActionOnDeviceUUID()
                          .equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
                        Device destinationDevice = utilServiceObj.getDeviceForUUID(cloudId,
                            restoreEvents.getDestinationDeviceUUID());
                        if (destinationDevice != null) {
                          drivUserName = destinationDevice.getUserName();
                        }
                      }


                      logger.debug(restoreEvents.isInPlaceRestore() + "..... beforepath...." + path);


                      if (restoreEvents.isInPlaceRestore()) {
                        path = path.replaceFirst("Files", "");
                      }
                      logger.debug("..... afterpath...." + path);


                      // PG-held content and cloud content take different restore calls; both
                      // receive the drive id, the C2C flag, the upload pool and submittedTasks.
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
                        // C2C restores delete any "<name>.url" shortcut at the file's path, of the
                        // kind the link thread writes, once the file itself is restored.
                        deleteLinkFileIfExists(path, backupFile.getFileName(), driveId);
                      }

                    }

                    logger.debug(
                        isFileRestored + ".......devpath1..." + currentRestorePath + "...."
                            + backupFile.getFilePath());
                    // check if item is restored
                    if ((isOutlookDevice || isSPDevice) && isFileRestored) {
                      // Only mailbox and SharePoint results are counted here. Other targets are
                      // counted by the checkC2CUploadStatus timer, which counts each finished
                      // upload taken from pool that carries a file name.
                      restoredFiles.incrementAndGet();
                      logger.debug(newRestoredSize.get() + "...before startrestorestatus1...."
                          + restoredSize.get() + "....add.."
                          + bkpImage.getSizeInBytes());

                      restoredSize.get();
                      // Sizes use the image's byte size; newRestoredSize counts only this run's
                      // bytes, while restoredSize includes earlier runs.
                      restoredSize.addAndGet(bkpImage.getSizeInBytes());
                      newRestoredSize.addAndGet(bkpImage.getSizeInBytes());

                      logger.debug(newRestoredSize.get() + "...before startrestorestatus2...."
                          + restoredSize.get());
                      if (backupFile.getBackupId() != null) {
                        logger.debug("...before startrestorestatus3...."
                            + backupFile.getBackupId().toString());

                      }

                    }
                    // currentFolderRestoredFiles and currentRestorePath are what the progress row
                    // reports for this file.
                    currentFolderRestoredFiles = skipValue;
                    currentRestorePath = backupFile.getFilePath();

                    logger.debug(newRestoredSize.get() + "...before startrestorestatus3...."
                        + restoredFiles + "...." + restoredSize.get() + "..."
                        + "id..." + bkpImage.getId().toString()
                        + "...." + bkpImage.getSizeInBytes());

                    // Throttled progress write: when the count is a multiple of 3 or fewer than 3
                    // files remain; with 10 files to restore, writes happen at counts 3, 6, 8, 9
                    // and 10.
                    if (restoredFiles.get() % 3 == 0
                        || totalNoOfFilesToRestore - restoredFiles.get() < 3) {

                      utilServiceObj.updateRestoreProgress(cloudId, restoredFiles.get(),
                          (int) restoredSize.get(), currentFolderRestoredFiles, currentRestorePath, deviceUUID,
                          backupFile.getFileName(), restoreEvents.getActionBy());
                    }
                  }
                } else {
                  logger.error("... cancel the restore....");
                  errorCode = Integer.parseInt(STOPPED_BACKUP_ERROR_CODE);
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

          // After each paging round the counts, skip offset and current path are written to the
          // progress row and the restored counts to the batch.
          currentFolderRestoredFiles = skipValue;
          utilServiceObj.updateRestoreProgress(cloudId, restoredFiles.get(), (int) restoredSize.get(),
              currentFolderRestoredFiles, currentRestorePath, deviceUUID, "", restoreEvents.getActionBy());

          // update backup batch
          utilServiceObj.updateBackupBatchForRestore(cloudId, String.valueOf(backupBatch.getId()),
              restoredFiles.get(), restoredSize.get());


          skipValue = skipValue + 1;
        }

      } catch (Exception e1) {
        // A failing row is logged and the loop continues with the next row.
        logger.error("Failed to handle the message!", e1);
        fileUnderProcess.remove(item.getBackupId().toString());
      }
      logger.debug(uploadedFiles + ".... before deleting batchid check..... "
          + String.valueOf(backupBatch.getId()));

      // The row is removed whether its files restored or not, so a resumed run never retries it.
      utilServiceObj.removeOfficeRestoreDriveItem(cloudId, item.getId());
      logger.debug(String.valueOf(item.getId()) + ".. batch id completed...."
          + String.valueOf(backupBatch.getId()));

      // check if batch completed

      if (!iterator.hasNext()) {

        // After the last row: wait, checking each second, until every queued upload has been
        // collected by the timer, writing progress on the same throttle as above.
        while (submittedTasks.get() > completedTasks.get()) {
          logger.debug("c2c upload is still happening so wait...");
          try {
            Thread.sleep(1000);

            if (restoredFiles.get() % 3 == 0
                || totalNoOfFilesToRestore - restoredFiles.get() < 3) {
              utilServiceObj.updateRestoreProgress(cloudId, restoredFiles.get(),
                  (int) restoredSize.get(), currentFolderRestoredFiles, currentRestorePath, deviceUUID,
                  restoringFileName.toString(), restoreEvents.getActionBy());
            }
          } catch (Exception e1) {
            logger.error("Exception getting the updated count and file:", e1);
            e1.printStackTrace();
          }
        }

        // Completion: stop the upload timer, remove progress and event rows, release the claim,
        // mark the batch COMPLETED with the final counts, and add one successful restore to the
        // source device overview.
        backupTimer.cancel();
        backupTimerTask = null;
        utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getDestinationDeviceUUID());
        utilServiceObj.deleteRestoreEventForDeviceUUID(cloudId,
            restoreEvents.getDestinationDeviceUUID(), policyName);
        batchUnderProcess.remove(backupBatch.getId().toString());
        // update batch and dashboard for completion
        updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "COMPLETED",
            backupBatch.getDeviceUUID(), errorCode, restoredFiles.get(),
            restoredSize.get());
        // The successful restore count is updated by read, add one and write back.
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

    // Cancelled or no drive: every row is removed, the mail restore batch deleted and the batch
    // marked ABORTED with the error code.
    if (isBatchStopped.get()) {
      for (OfficeRestoreFileInfo item : fileInfoList) {
        utilServiceObj.removeOfficeRestoreDriveItem(cloudId, item.getId());
      }

      utilServiceObj.deleteMailRestoreBatch(cloudId, backupBatch.getId(), policyName);
      updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "ABORTED",
          backupBatch.getDeviceUUID(), errorCode, restoredFiles.get(), restoredSize.get());
      batchUnderProcess.remove(backupBatch.getId().toString());
    }

    else if (CollectionUtils.isEmpty(fileInfoList)) {

      // Nothing to restore: the batch is closed as COMPLETED without touching the device overview.
      utilServiceObj.deleteMailRestoreBatch(cloudId, backupBatch.getId(), policyName);
      batchUnderProcess.remove(backupBatch.getId().toString());

      logger.debug(backupBatch.getDeviceUUID() + ".... update batch ... "
          + String.valueOf(backupBatch.getId()));
      updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "COMPLETED",
          backupBatch.getDeviceUUID(), errorCode, restoredFiles.get(), restoredSize.get());
      utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getDestinationDeviceUUID());

    } else {
      logger.debug(".. debug bug .. 2450 .." + CollectionUtils.isEmpty(fileInfoList));
    }

    // save restore history for the batch
    BackupBatch batch =
        utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());
    // History already exists from the start of the batch, so this call only updates its size,
    // destination and flag and sends no mail.
    if (null != batch) {

      logger.debug("....restored size..... " + batch.getUploadedSize());
      logger.debug(".....#restoreFolder#..." + restoreFolder);

      saveRestoreHistory(cloudId, restoreFolder, batch, "" + batch.getUploadedSize(), restorePath,
          restoredInDiffPath, device, destDevice, "", null, null, destinationUserIdForOneDriveRestore);

    }
    // remove rows from restore events and restore progress

    utilServiceObj.deleteRestoreEventForDeviceUUID(cloudId, restoreEvents.getDestinationDeviceUUID(),
        policyName);
    // Progress is removed by the source UUID as well as the destination one used above; the event
    // has just been deleted again whatever way the loop ended.
    utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getActionOnDeviceUUID());
    backupTimer.cancel();
    // shutdown lets uploads already queued run but accepts no new ones.
    multiPartUploadService.shutdown();
    logger.debug("....deletedevents..... " + restoreEvents.getDestinationDeviceUUID()
        + "..." + restoreEvents.getActionOnDeviceUUID());

  }

	/**
	 * Schedules a task on the given timer, first after 1 second and then every second, that takes
	 * at most one completed upload from pool with the non-blocking poll. A result with a file name
	 * updates the shown file, the restored count and size; every result advances completedTasks.
	 * Thirty uploads finishing together therefore take about thirty seconds to be counted.
	 */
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
						Future<BackupFile> result = pool.poll();
						if (result != null && result.isDone()) {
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

	/**
	 * Deletes the "<fileName>.url" shortcut under path in the drive. Colons, hashes and percent
	 * signs become "_Drive", "_HASH" and "_PERCENTAGE", so "Q1#Notes" becomes "Q1_HASHNotes". A
	 * Graph error such as a missing item is logged at debug level and ignored.
	 */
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

	/**
	 * Base64-encodes the string's bytes in the platform default charset; "abc" gives "YWJj".
	 */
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

	/**
	 * Writes an internet shortcut "<name>.url" into the drive that opens the file in the portal.
	 * The redirect URL carries the Base64 user name, device UUID and image id followed by two
	 * fixed segments. Other paths are addressed with colons, hashes and percent signs replaced,
	 * except "%20". The response code is only logged and I/O errors are printed.
	 */
	private void createLinkUrlInOnedrive(String deviceUUID, String userName, BackUpImage bkpImage, String path,
			String drivUserName, String driveId) {

		String redirectURL = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/portal/viewFile/"
				+ encodeBase64UTFString(userName) + "/" + encodeBase64UTFString(deviceUUID) + "/"
				+ encodeBase64UTFString(bkpImage.getId().toString())
				+ "/cmFwaWRSZXN0b3Jl/bm9EZXZpY2VQYXRo";

		String fileUrl = "";
		// An empty drive id is looked up for the given address on cloud 1.
		if (StringUtils.isEmpty(driveId)) {
			driveId = OneDriveUtil.getDriveForC2CUser(1, drivUserName);
		}
		// Files whose device path is "Files", compared ignoring case, go straight to the drive
		// root and ignore path.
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
		// Body in the internet shortcut format: a section header line and a "URL=" line.
		String bodyContent = "[InternetShortcut]\n" + "URL=" + redirectURL;

		okhttp3.RequestBody body = RequestBody.create(bodyContent.getBytes());
		Request request = new Request.Builder().url(fileUrl).put(body).build();

		Call call = C2CGraphClient.getInstance().getOkHttpClient().newCall(request);
		try (Response response = call.execute()) {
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

	/**
	 * Formats a timestamp as "dd-MMM-yyyy HH:mm:ss" in the default time zone and locale, with
	 * colons turned into dots so the result can name a folder; null or 0 gives an empty string, as
	 * does a formatting exception.
	 */
	private static String getDateInFormat(Long timestamp) {
		String dateStringFormat = "";
		if (timestamp == null || timestamp == 0) {
			return dateStringFormat;
		} else {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				Date date = new Date(timestamp);

				dateStringFormat = dateFormat.format(date).replaceAll(":", ".");
			} catch (Exception e) {

			}
			return dateStringFormat;
		}
	}

	/**
	 * Saves OfficeRestoreFileInfo rows for the selection. A folder seeds a list with itself and
	 * passes it to getAllFolderChildrenByDevicePathLatest; a device collects its base folders and
	 * passes each to the same call with one shared list; both lists then go through
	 * updateFilesForRestore. A single file saves one row, or all its versions when requested.
	 */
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
			logger.debug(device + "....isFILEEEE.lastservermodified check..... " + device.getDestCollection());
			logger.debug("..file restore ... " + restoreEvents.isRestoreAllVersions());
			if (restoreEvents.isRestoreAllVersions()) {
				storeRestoreElementsForAllVersions(restoreEvents, cloudId, device, backupImage);
			} else {
				boolean restoreAllowed = true;
				// A cutoff greater than 0 excludes files modified on the server after it; 0
				// disables the filter.
				if ((restoreEvents.getRestoreDataBefore() > 0)
						&& (backupFile.getLastServerModifiedTime() > restoreEvents.getRestoreDataBefore())) {
					restoreAllowed = false;
				}
				if (restoreAllowed) {
					OfficeRestoreFileInfo officeRestoreFileInfo = new OfficeRestoreFileInfo();
					officeRestoreFileInfo.setBackupId(backupFile.getBackupId().toString());
					officeRestoreFileInfo.setFileName(backupImage.getFileName());
					officeRestoreFileInfo.setRestoreEventId(restoreEvents.getId().toString());
					officeRestoreFileInfo.setOdItemId(backupImage.getOdItemId());
					officeRestoreFileInfo.setFilePath(backupImage.getDevicePath());
					// The size is multiplied by 1024 before it is stored on the row.
					officeRestoreFileInfo.setSize(backupImage.getSize() * 1024L);
					officeRestoreFileInfo.setDeviceUUID(backupImage.getDeviceUUID());
					folderSet.add(backupFile.getFilePath());
					utilServiceObj.saveOfficeRestoreFileInfo(cloudId, officeRestoreFileInfo);
				}
			}
		}
	}

	/**
	 * Sum of the row sizes; an empty list gives 0.
	 */
	long getTotalSize(List<OfficeRestoreFileInfo> fileInfoList) {
		long totalSize = 0;
		for (OfficeRestoreFileInfo fileInfo : fileInfoList) {
			totalSize = totalSize + fileInfo.getSize();
		}
		return totalSize;
	}

	/**
	 * Creates or updates the progress row for this device and user, setting the total, the
	 * restored count and the batch id.
	 */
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

	/**
	 * Reverse lookup of a folder id by path. The comparison is exact and case-sensitive; with
	 * duplicate paths the first match in map order wins. null means not found, which callers test
	 * with StringUtils.isEmpty.
	 */
	public static String getKeyFromValue(Map<String, String> folderMap, String value) {
		logger.debug("..checkforFolder...." + value);
		if (value.startsWith("In-Place Archive")) {

		}
		// Only one trailing slash is removed: "Inbox/" becomes "Inbox", "A//" becomes "A/".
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

	/**
	 * Builds an EWS client with the bearer token, anchoring and impersonating the given address.
	 * Errors are logged and whatever was built is returned, which can be null.
	 */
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

	/**
	 * Folder id to path map for the mailbox: Contacts and Calendar by binding the well-known
	 * folders, then a deep search under the message root. A ServiceRequestException forces a token
	 * refresh and retries, for up to three attempts; a mailbox-not-found message returns the map
	 * collected so far.
	 */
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
				// A view of 100 folders, so the single findFolders call returns at most 100
				// folders.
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
					Folder calendarFolder = Folder.bind(service, WellKnownFolderName.Calendar);
					folderMap.put(calendarFolder.getId().getUniqueId(), "Calendar");
				} catch (Exception e) {
					logger.error("....unable to get contact folder for user......" + userMail);
				}
				folderView.setTraversal(FolderTraversal.Deep);
				logger.debug("....getexisting folders1....");
				FindFoldersResults findFolders = service.findFolders(folderIds, folderView);
				logger.debug("....getexisting folders2....");
				for (Folder folder : findFolders.getFolders()) {
					String folderName = folder.getDisplayName();
					// A folder gets its parent's path prefixed only if the parent is already in
					// the map: parent "Inbox" and child "Projects" give "Inbox/Projects".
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
				// Clearing the cache and forcing a refresh gives the next attempt a new token and
				// service.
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
				// A mailbox-not-found message returns the map gathered so far; other exceptions
				// leave success true, so the loop ends after logging.
				if (e.getMessage().contains("The SMTP address has no mailbox associated with it")) {
					return folderMap;
				}
			}
		} while (!success && retry <= 2);
		return folderMap;
	}

	/**
	 * Saves a row for every version of the image. The first version of each path and name keeps
	 * its name; later ones get "(Version-N)" before the extension, so three versions of
	 * "report.docx" become "report.docx", "report(Version-2).docx" and "report(Version-3).docx".
	 * Rows use the outer image's item id, size and path, and the cutoff date applies.
	 */
	private void storeRestoreElementsForAllVersions(RestoreEvents restoreEvents, int cloudId, Device device,
			RestoreBackUpImage backupImage) {
		Map<String, Long> versionCountByPath = new HashedMap();
		List<BackUpImage> backUpImages = utilServiceObj.getAllVersionsFromBackupImage(cloudId,
				backupImage.getDevicePath(), backupImage.getFileName(), device);
		logger.debug(".....versions.... " + backUpImages.size());
		for (BackUpImage backUpImage : backUpImages) {
			String mapKey = backUpImage.getDevicePath() + backUpImage.getFileName();
			if (versionCountByPath.containsKey(mapKey)) {
				Long versionVal = versionCountByPath.get(mapKey);
				versionCountByPath.remove(mapKey);
				versionVal = versionVal + 1;
				versionCountByPath.put(mapKey, versionVal);
				String newFileName = "";
				// A name without an extension gets the suffix at its end: "notes" becomes
				// "notes(Version-2)".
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
				versionCountByPath.put(mapKey, (long) 1);
			}
		}
		for (BackUpImage image : backUpImages) {
			boolean restoreAllowed = true;
			// Versions modified after a positive cutoff are left out.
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

    /**
     * Fills the source-side fields from the source device and the restore-by fields from the
     * destination device and the batch user name.
     */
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

    /**
     * Creates the history record for a batch once: with an id and no history yet it copies the
     * batch, fills the values, names a OneDrive override target "<id>'s OneDrive" and sends the
     * restore mail. An existing record only gets size, destination and flag updated, with no mail.
     * A batch without id is saved without mail. Errors are logged only.
     */
    private void saveRestoreHistory(int cloudId, String restoreFolder, BackupBatch backupBatch, String totalSizeRestore,
            String destFolder, boolean restoredInDiffPath, Device device, Device destDevice, String cloudName,
            NotifierEmailBodyElement notifierEmailBodyElement, User recipientUser, String destinationOneDriveUserId)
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
                    sendEmailForRestore(cloudId, device, cloudName, notifierEmailBodyElement, recipientUser, destDevice,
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

    /**
     * Builds the notifier and sends the restore mail: SharePoint devices through the sites mail
     * endpoint with destination and source owners, others through sendEmail. The start time is the
     * batch's when positive, otherwise now, and the address is the device owner's when the
     * recipient is someone else.
     */
    private void sendEmailForRestore(int cloudId, Device device, String cloudName,
            NotifierEmailBodyElement notifierEmailBodyElement, User recipientUser, Device destDevice, String actionBy,
            BackupBatch backupBatch)
    {
        try
        {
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

    /**
     * Saves one row per image not excluded by the cutoff date, or all versions of it when
     * requested. folderSet collects each image's device path, or its name when the path is null. A
     * null or empty list saves nothing.
     */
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

    /**
     * Divides by 1024 once and rounds to two decimals: 1536 gives 1.5 and 1000 gives 0.98.
     * Locale.ROOT keeps a decimal point, so parseDouble can read the formatted text back.
     */
    public static double getSizeinMb(long size)
    {

        double m = size / 1024.0;
        DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return Double.parseDouble(dec.format(m));

    }

    /**
     * Values for one notification mail, read by sendEmail, sendSPEmail and
     * sendEmailForBrowserDownload into the JSON body.
     */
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

        /**
         * Formatted by getDateFromTimeStamp into the batchStartTime mail field.
         */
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

    /**
     * Claims the next event, refilling the queue from getBatchFromList when empty and returning
     * null after 10 seconds if it is still empty. An already claimed head is dropped and the
     * method recurses, after a 5-second pause if that emptied the queue. The sleeps hold the
     * instance lock, so workers calling either synchronized claim method wait too.
     */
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

    /**
     * Claims the next event: an empty queue is refilled in the requested order and, if none, in
     * the other order; if still none it sleeps 10 seconds and returns null. A head already claimed
     * is dropped and the claim repeats with false, so queue [A claimed, B] drops A and claims B.
     * The sleeps hold the instance lock.
     */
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

    /**
     * Creates the field timer and task once. Each tick blocks on pool.take until a worker run
     * finishes, successfully or not, and submits one replacement, keeping the number of running
     * workers at its starting count.
     */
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

    /**
     * Appends pending events from every Blukrypt policy whose type matches the device's OS type
     * (OUTLOOK with EXCHANGE, ONEDRIVE with ODB, SHAREPOINT with SHAREPOINT), each copied with its
     * policy name and policy. The shared static list is appended to and returned.
     */
    private List<RestoreEvents> getBatchFromList(int cloudId)
    {
        List<OfficeBackupPolicy> list = utilServiceObj.getPolicyForBluKrypt(cloudId);
        List<RestoreEvents> batchListVal = new ArrayList<RestoreEvents>();
        if (batchList == null)
        {
            batchList = new ArrayList<RestoreEvents>();
        }
        for (OfficeBackupPolicy officeBackupPolicy : list)
        {
            batchListVal = uploadService.getRestoreEventsList(cloudId, officeBackupPolicy.getPolicyName());
            logger.debug(officeBackupPolicy.getPolicyName() + "...mailrestorebatchsize.." + batchListVal.size(),
                    PCHelperConstant.isBrevityLogging());
            for (RestoreEvents restoreEvents : batchListVal)
            {
                Device dev = utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getActionOnDeviceUUID());
                RestoreEvents newevents = new RestoreEvents();
                BeanUtils.copyProperties(restoreEvents, newevents);
                newevents.setOfficePolicyName(officeBackupPolicy.getPolicyName());
                newevents.setOfficeBackupPolicy(officeBackupPolicy);
                if (dev.getOsType().equals(Device.TYPE.OUTLOOK.toString()))
                {
                    if (officeBackupPolicy.getPolicyType()
                            .equalsIgnoreCase(OfficeBackupPolicy.TYPE.EXCHANGE.toString()))
                    {
                        batchList.add(newevents);
                    }
                } else if (dev.getOsType().equals(Device.TYPE.ONEDRIVE.toString()))
                {
                    if (officeBackupPolicy.getPolicyType().equalsIgnoreCase(OfficeBackupPolicy.TYPE.ODB.toString()))
                    {
                        batchList.add(newevents);
                    }
                } else if (dev.getOsType().equals(Device.TYPE.SHAREPOINT.toString())
                        && officeBackupPolicy.getPolicyType()
                                .equalsIgnoreCase(OfficeBackupPolicy.TYPE.SHAREPOINT.toString()))
                {
                    batchList.add(newevents);
                }
            }
        }

        
        // Endpoint-to-OneDrive events are kept when this component is the first gateway of the
        // user's policy if that policy searches by PRIORITY, otherwise when it is the first of all
        // gateways.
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

    /**
     * Sets the batch status and error code, then its restored file count and size.
     */
    private void updateBatchAndOverview(int cloudId, ObjectId backupBatchId, String status, String deviceUUID,
            int errorCode, int restoredFiles, long restoredSize)
    {
        utilServiceObj.updateBackupBatch(cloudId, backupBatchId, status, errorCode);
        utilServiceObj.updateBackupBatchForRestore(cloudId, String.valueOf(backupBatchId), restoredFiles, restoredSize);
    }

    /**
     * Only sets the flag; running restores are not interrupted by this call.
     */
    public void shutdown()
    {
        this.shutdown = true;
    }

    /**
     * Never returns null; a missing list becomes an empty one.
     */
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
	
	/**
	 * Writes restored counts to the batch and then to the device overview; errors are logged only.
	 */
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

	/**
	 * Done count from a "done/total" string: "12/40" gives 12, and null or empty gives 0.
	 */
	long getActualUploadedFiles(String uploadedFiles) {

		if (StringUtils.isEmpty(uploadedFiles))
			uploadedFiles = "0/0";

		String[] parts = uploadedFiles.split("/");

		return Long.parseLong(parts[0]);

	}

	/**
	 * Saves a fresh RESTORE batch as STARTED under the same id, keeping the start time (or now
	 * when 0). uploadedFiles becomes "N/noOfFiles", so 37 and 120 give "37/120". Errors are logged
	 * only.
	 */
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

			// Copies every property of the saved record back, including null ones, so properties
			// not set above are cleared on the caller's object.
			BeanUtils.copyProperties(backupBatch, backupBatchOdb);

			logger.debug("[backupBatch][" + backupBatch.getUserName() + "][" + backupBatch.getDeviceUUID() + "]["
					+ String.valueOf(backupBatch.getId()) + "][" + backupBatch.getStatus() + "]["
					+ backupBatch.getBatchStartTimestamp() + "][" + backupBatch.getBatchEndTimestamp() + "]");

			logger.debug(" before updateoverview..");

			// The RESTORE_CREATED event hub entry for the device is deleted once the batch record
			// exists.
			utilServiceObj.deleteEventHubForDeviceUUID(cloudId, deviceUUID,
					PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());

			logger.debug(" after updateoverview..");
			

		} catch (Exception e) {

			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ...{}", e);
		}
		logger.debug("end of calling method backup Batch ...");
	}
	
	
	/**
	 * Offset of the JVM default time zone in "Z" form such as "+0530"; the calendar's GMT zone
	 * does not change it, because a new SimpleDateFormat formats in the default zone.
	 */
	private String gettimeZoneInUTC() {

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		Date currentLocalTime = calendar.getTime();
		logger.debug("currentLocalTime" + currentLocalTime);
		DateFormat offsetFormat = new SimpleDateFormat("Z");
		String zoneOffset = offsetFormat.format(currentLocalTime);
		logger.debug("GMT" + zoneOffset);
		return zoneOffset;
	}

	/**
	 * Formats a timestamp as "dd-MMM-yyyy HH:mm:ss" in the default time zone, matching the offset
	 * from gettimeZoneInUTC; null only if formatting throws.
	 */
	private String getDateFromTimeStamp(long timestamp) {

		String formattedDate = null;

		try {
			logger.debug("bodyElement.getBatchStartTimestamp()" + timestamp);
			Date date = new java.util.Date(timestamp);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			formattedDate = simpleDateFormat.format(date);

		} catch (Exception e1) {

			logger.error("error....", e1);
			e1.printStackTrace();
		}
		return formattedDate;

	}

	/**
	 * Posts the notification to the portal mail endpoint of the cloud named in the body element,
	 * with a token for cloud 1 when one is generated and the body fields as JSON. The response is
	 * only logged and I/O errors are logged.
	 */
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
			Cloud cloud = utilServiceObj.getCloud(cloudId);
			String cloudName = cloud.getCloudName();
			String token = utilServiceObj.generateToken(cloudId, cloudName);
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
				// Start time followed by the default-zone offset, for example "(GMT+0530)".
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
	
	/**
	 * Same as sendEmail but posts to the sites mail endpoint with a token for the body's cloud
	 * name; userName carries the destination owner and bodyData the source owner.
	 */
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
			String token = utilServiceObj.generateToken(cloudId, cloudName);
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
	
	
	/**
	 * Graph id of the user whose principal name or mail matches the address. "&#39;" is unescaped
	 * to an apostrophe and apostrophes are doubled for the filter literal, so "a'b" is sent as
	 * "a''b". top(1) returns at most one user; a match on both fields is preferred, then mail
	 * alone, else an empty string.
	 */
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
		if (userFound != null) {
			userId = userFound.id;
		}
		return userId;
	}
	
	/**
	 * Loads the EWS token for cloud 1 into the cache: a forced refresh renews it first; otherwise
	 * it is read only when the cache is empty. Failures are logged and leave the cache as it was.
	 */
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
	
	/**
	 * Exports mail to PST. The file info carries a Base64 PST name in its path, the backup ids
	 * (comma-separated for several) in its id and the search batch id. The name starts as the file
	 * info name; a search uses the PST name or "<user>_search_results", several ids the device
	 * owner, a non-folder image its name, and a non-empty PST name overrides all.
	 */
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
			
			// A search batch names the export after the PST name, or "<user>_search_results"
			// without one.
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

					
					// The ".pst" comparison is true only when the file name is empty, so the image
					// name fills a missing name.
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
	/**
	 * Resolves the source device, looking its UUID up from the backup id when none was given; the
	 * device can still be null, which later marks a global search export.
	 */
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

	/**
	 * Builds the PST. On the first run mail is staged under a per-event folder in the
	 * sync-download area, from the selected images or the search batch details, and the batch,
	 * history and progress are started. After a stop check, restoreMailsForPst fills the staging
	 * folder and createPstLatest writes the file, whose length becomes the restored size; the
	 * batch is closed and the staging folder deleted.
	 */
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
		
		// A stored batch means a resumed export: counts and start time are kept and staging is
		// skipped.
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
		StringBuffer folderNames = new StringBuffer();
		if (StringUtils.isNotEmpty(pstBatchId)) {
			isSearch = true;
		}
		if (pstBatchId != null && StringUtils.isNotEmpty(restoreEvents.getActionOnDeviceUUID())) {
			deviceSearchUUID = restoreEvents.getActionOnDeviceUUID();
		}

		try {
			long folderSize = 0;
			List<BackUpImage> backupImageList = new ArrayList<BackUpImage>();
			List<BackUpImage> selectedImages = new ArrayList<BackUpImage>();
			
			boolean isPstAborted = false;
			if (!StringUtils.isEmpty(downloadFileTO.getBackupID())) {

				String[] backupIds = downloadFileTO.getBackupID().split(",");

				for (String backupId : backupIds) {
					BackUpImage backupImage = externalStorageBackupFileDao.getBackupFileById(cloudId, device,
							backupId);
					// Top-level To Do, Contacts and Calendar selections are not exported.
					if (backupImage != null && !backupImage.getFileName().equalsIgnoreCase("To Do")
							&& !backupImage.getFileName().equalsIgnoreCase("Contacts")
							&& !backupImage.getFileName().equalsIgnoreCase("Calendar")) {
						selectedImages.add(backupImage);
						logger.debug("...folderstodownload..." + backupImage.getFileName());
						restoreFolder = backupImage.getFileName();
						folderNames.append(restoreFolder + ",");

					}
				}

				// Several ids join their names: "Inbox" and "Sent" give "Inbox,Sent".
				if (backupIds.length > 1) {
					String val = folderNames.toString();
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

				// Without a device the export is a global search and uses the fixed Global Search
				// label for both UUID and name.
				backupBatch.setDeviceUUID("Global Search (Microsoft Exchange)");
				backupBatch.setDeviceName("Global Search (Microsoft Exchange)");
			}

			String fullyQualifiedPathVal = path + devicePath;
			// Rejects a PST name that resolves outside the sync-download folder, such as one
			// containing "../".
			if (!isInsideFolder(tempdownloadDir, fullyQualifiedPathVal)) {
				throw new IllegalArgumentException("Invalid restore file name: " + devicePath);
			}
			
			// backupImageList is still empty here, so this yields an empty list.
			backupImageList = getFilteredBackupImageListByGroupingForMail(backupImageList, isrestoreDeletedFile);
			
			if (pbBkpBatch == null && !CollectionUtils.isEmpty(selectedImages)) {
				
				for (BackUpImage backupImage : selectedImages) {
					backupImageList = new ArrayList<>();
					// A single mail is staged directly with the selection as its only image.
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

						// A stop code found after listing a folder's children ends the selection
						// loop before that folder is staged.
						int errorCode = getBatchErrorCode(cloudId, backupBatch.getId().toString());
						if (errorCode == Integer.parseInt(STOPPED_BACKUP_ERROR_CODE)) {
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
			            
						// Each collected entry is queried as a base path page by page from skip 0,
						// staging each non-empty page and stopping at the first empty page or a
						// stop code; folders already processed are skipped.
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

									if (errorCode == Integer.parseInt(STOPPED_BACKUP_ERROR_CODE)) {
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
				// Search export: images come from the search batch details, each from its own
				// device, and are staged in one call with the last detail's device.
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
			
			
			// Number of staged files for this event, used as the batch and progress total.
			long totalNoOfFiles = utilServiceObj.countFilesForMailBatchId(cloudId, restoreBatchId); 
			
			if(pbBkpBatch == null)
			{
				startBackupBatch(backupBatch, cloud,uploadedFiles);
				saveRestoreHistory(cloudId, restoreFolder, backupBatch, "" + folderSize, devicePath + ".pst",
						isrestoreDeletedFile, device, device, cloudName, null, user, devicePath + ".pst", isSearch);

				logger.debug(restoreBatchId + "...total no of files-for-restore..." + totalNoOfFiles);
				utilServiceObj.updateBackupBatchStatusAndSize(cloud.getCloudId(), backupBatch.getId(),
						"STARTED", folderSize, totalNoOfFiles);
				// Progress for a global search is keyed by the search batch id instead of a
				// device.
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
						
			// A stop code after staging aborts: the batch is marked ABORTED, the PST batch,
			// progress and event are deleted, and the method returns before the staging folder is
			// removed.
			int errorCode = getBatchErrorCode(cloudId, backupBatch.getId().toString());

			if (errorCode == Integer.parseInt(STOPPED_BACKUP_ERROR_CODE)) {
				utilServiceObj.updateAbortBackBatch(cloudId, backupBatch.getId());

				utilServiceObj.deletePSTBatch(cloudId, restoreBatchId);
				// Delete PST batch

				errorCode = Integer.parseInt(STOPPED_BACKUP_ERROR_CODE);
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

				// Fixed 10-second wait before the PST is filled.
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
			if (errorCode != Integer.parseInt(STOPPED_BACKUP_ERROR_CODE)) {

				// The PST file's length, not the staged size, becomes the restored size recorded
				// on the batch and history.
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
				// The staging folder is deleted after both completion and a late stop; a failure
				// is logged.
				FileUtils.deleteDirectory(new File(restorePath));
			} catch (Exception e) {
				logger.error("error trying to delete dir .... Exception={}", e);
			}
			logger.debug("..completed....");
		} catch (Exception e) {
			logger.error("Exception={}", e);
		}
	}

	/**
	 * True when target resolves to baseDir or inside it. Canonical paths resolve ".." and links,
	 * and the separator in the prefix keeps "sync-download2" from matching "sync-download".
	 */
	private static boolean isInsideFolder(File baseDir, String target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = new File(target).getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}


	
	/**
	 * History for PST exports. With a device the record is created or updated; a non-null fileName
	 * marks it as a PST restore with that name, count and the batch's uploaded size, otherwise the
	 * mail is sent first. Without a device only search exports record history, using the global
	 * search values. Errors are logged only.
	 */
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
							 // noOfFiles is the number before the slash of uploadedFiles: "12/40"
							 // gives 12.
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
						history.setRestoredInDiffPath(restoredInDiffPath);
						if(null != fileName) {
							 history.setPstRestore(true);
							 history.setPstFileName(fileName);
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
						history.setRestoredInDiffPath(restoredInDiffPath);
						if(null != fileName) {
							 history.setPstRestore(true);
							 history.setPstFileName(fileName);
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



	/**
	 * Sends the "restore-initiated" mail through sendEmail, to the device owner's address when the
	 * recipient is someone else.
	 */
	private void sendEmailForRestore(int cloudId, Device device, String cloudName, NotifierEmailBodyElement notifierEmailBodyElement, User recipientUser, Device destDevice,
	        String actionBy) {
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

	/**
	 * Global search history: source fields take the fixed Global Search label, and the restore-by
	 * device UUID is the restoring user's first device or else the batch user name.
	 */
	private void updateRestoreHistoryValuesForPst(BackupBatch backupBatch, String totalSizeRestore, String destFolder, boolean restoredInDiffPath,
	        RestoreHistory restoreHistoy, User restoringUser) {
		restoreHistoy.setUserName(restoringUser.getUserName());
		restoreHistoy.setDeviceName("Global Search (Microsoft Exchange)");
		restoreHistoy.setDeviceUUID("Global Search (Microsoft Exchange)");
		restoreHistoy.setRestoreByDeviceName(backupBatch.getUserName());
		restoreHistoy.setRestoreByUserName(backupBatch.getUserName());

		List<String> restoreByDeviceUUID = utilServiceObj.getAllDeviceByUserName(1, restoringUser.getUserName());
		if (restoreByDeviceUUID != null && restoreByDeviceUUID.size() > 0)
			restoreHistoy.setRestoreByDeviceUUID(restoreByDeviceUUID.get(0));
		else
			restoreHistoy.setRestoreByDeviceUUID(backupBatch.getUserName());


		restoreHistoy.setRestoredSize(totalSizeRestore);
		restoreHistoy.setDestFolder(destFolder);
		restoreHistoy.setRestoredInDiffPath(restoredInDiffPath);
	}



	/**
	 * Reduces mail images to one entry per item: the latest version of each folder name, keeping
	 * present folders sorted by name, and the latest version of each file item id among images
	 * with a path, keeping present files. With deleted files requested, latest versions whose name
	 * and path match a deleted entry are added marked not present. Result: present folders, then
	 * files.
	 */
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

		List<BackUpImage> latestFolders = new ArrayList<BackUpImage>();

		// Three versions of one folder modified at 100, 200 and 300 keep the one at 300.
		foldermap.entrySet().stream()
		.forEach(p -> latestFolders.add(p.getValue().stream()
				.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()) .findFirst().get()));

		List<BackUpImage> presentFolders = new ArrayList<BackUpImage>();
		List<BackUpImage> deletedFolders = new ArrayList<BackUpImage>();

		for (BackUpImage filteredBackUpImage : latestFolders) {
			if (filteredBackUpImage.isPresent()) {
				presentFolders.add(filteredBackUpImage);
			} else {
				deletedFolders.add(filteredBackUpImage);
			}
		}
		Collections.sort(presentFolders, compareByName);

		// file	
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		List<BackUpImage> filteredBackUpImagesList = new ArrayList<BackUpImage>();

		List<BackUpImage> latestVersions = new ArrayList<BackUpImage>();
		List<BackUpImage> deletedBackUpImagesList = new ArrayList<BackUpImage>();

		// Files are grouped by item id only among images with a device path; the newest by server
		// modified time represents each item.
		Map<String,List<BackUpImage>> versionsByItemId = backUpImages.stream().filter(p -> p.getDevicePath() != null)
				.collect(Collectors.groupingBy(BackUpImage::getOdItemId));  // grouping by odItemId

		int i=0;
		versionsByItemId.entrySet().stream()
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

		// Latest versions are found by name for images without a path and by path and item id for
		// the rest.
		if (restoreDeletedFiles) {
			backUpImages.stream().filter(p -> p.getDevicePath() == null).collect(Collectors.toList()).stream()
			.collect(Collectors.groupingBy(BackUpImage::getFileName)).entrySet().stream()
			.forEach(p -> latestVersions.add(p.getValue().stream()
					.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst()
					.orElse(null))); // grouping by file name

			
			Map<String, Map<String, List<BackUpImage>>> versionsByPathAndItemId = backUpImages.stream()
					.filter(p -> p.getDevicePath() != null)
					.collect(Collectors.groupingBy(BackUpImage::getDevicePath,
							Collectors.groupingBy(BackUpImage::getOdItemId)));   // grouping by device path
			
			for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : versionsByPathAndItemId.entrySet()) {
				entry.getValue().entrySet().stream().forEach(p -> latestVersions.add(p.getValue().stream()
				        .sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst()
				        .orElse(null)));
			}

			logger.debug(latestVersions.size() + "...delelted..." + deletedBackUpImagesList.size());

			// check deleted backupImages of backupBatch present in latestVersions
			for (BackUpImage deletedImage : deletedBackUpImagesList) {
				for (BackUpImage latestVersion : latestVersions) {

					if (latestVersion == null)
						continue;

					if (StringUtils.isEmpty(latestVersion.getFileName()))
						latestVersion.setFileName("");

					if (StringUtils.isEmpty(deletedImage.getFileName()))
						deletedImage.setFileName("");

					if (StringUtils.isEmpty(latestVersion.getDevicePath()))
						latestVersion.setDevicePath("");

					if (StringUtils.isEmpty(deletedImage.getDevicePath()))
						deletedImage.setDevicePath("");

					// A match needs equal name and path after nulls have been replaced by empty
					// strings on both sides.
					if (deletedImage.getFileName().equals(latestVersion.getFileName()) && deletedImage.getDevicePath().equals(latestVersion.getDevicePath())) {
						latestVersion.setPresent(false);
						filteredBackUpImagesList.add(latestVersion);
						break;
					}
				}
			}
		} 

		filteredBackUpImagesList.stream()
		.sorted(Comparator.comparing(MailInfo::getSentDate, Comparator.nullsLast(Comparator.reverseOrder())));

		List<BackUpImage> overAllList = new ArrayList<BackUpImage>();

		overAllList.addAll(presentFolders);
		overAllList.addAll(filteredBackUpImagesList);

		return overAllList;
	}

	


	/**
	 * A stored stop code gives 1207 and a pause code 1992; any other code or a missing batch gives
	 * 0.
	 */
	private int getBatchErrorCode(int cloudId, String batchId) {
		BackupBatch pbBkpBatch = utilServiceObj.getBackupBatchById(cloudId, batchId);
		int errorCode = 0;
		if (pbBkpBatch != null && StringUtils.isNotEmpty(pbBkpBatch.getErrorCode())
				&& (pbBkpBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)
						|| pbBkpBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE))) {
			if (pbBkpBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE))
				errorCode = Integer.parseInt(STOPPED_BACKUP_ERROR_CODE);
			else
				errorCode = Integer.parseInt(PAUSED_BACKUP_ERROR_CODE);
		}

		return errorCode;
	}



	/**
	 * Creates or updates the progress row keyed by the device UUID, or by the search batch id when
	 * there is no device.
	 */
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

		// The service argument is replaced by one built from the cached token, impersonating
		// userMail.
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
				// The search uses a fresh view sized Integer.MAX_VALUE rather than folderView;
				// each folder it returns has its subtree walked by findAllSubFoldersList.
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
					Folder calendarFolder = Folder.bind(service, WellKnownFolderName.Calendar);
					folderMap.put(calendarFolder.getId().getUniqueId(), "Calendar");
				} catch (Exception e) {
					logger.error("....unable to get contact folder for user......" + userMail);
				}

				for (Folder folder : findFolders.getFolders()) {
					// Folders named Calendar, Contacts or the third listed name are skipped and
					// their subtrees not walked from here; Contacts and Calendar were added above
					// by binding.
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

					// Adds "Inbox/Projects/Alpha"-style paths for every level below this folder.
					findAllSubFoldersList(service, folder.getId(), folderName, folderMap);

				}
			} catch (ServiceLocalException ee) {
				ee.printStackTrace();
				logger.error("....error in getting existing folders...." + ee.getMessage());
			} catch (ServiceRequestException e) {
				logger.error(" service request Error ", e);
				// Forces a token refresh and rebuilds the service for the next attempt; up to
				// three attempts in all.
				ewsToken = null;
				success = false;
				retry++;
				getEWSAccesToken(appSetting, true);
				token = ewsToken;
				service = getAuthenticatedService(token, userMail);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(userMail + "... ERRORR...... " + e.getMessage());
				// A mailbox-not-found message returns the map gathered so far; a null message is
				// tolerated here.
				if (e.getMessage() != null && e.getMessage().contains("The SMTP address has no mailbox associated with it")) {
					return folderMap;
				}
			}
		} while ((!success) && retry <= 2);

		return folderMap;
	}

	/**
	 * Depth-first walk adding "parent/child" paths to the shared map. Errors stop only the subtree
	 * being walked.
	 */
	private static void findAllSubFoldersList(ExchangeService service, FolderId parentFolderId, String parentPath,
			Map<String, String> existingFolders) {
		try {
			FindFoldersResults foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));
			for (Folder subFolder : foundFolders) {
				String path = parentPath + "/" + subFolder.getDisplayName();

				// Up to 15 leading slashes are stripped, so an empty parent path yields "Sub"
				// instead of "/Sub".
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

	/**
	 * Like findAllSubFoldersList for archive folders: each path is prefixed "In-Place Archive/",
	 * so parent "Old" and child "Q1" give "In-Place Archive/Old/Q1".
	 */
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

	/**
	 * Variant for PST history: search exports add " [Device Search]" to the device name, and all
	 * restore-by fields are the batch user name.
	 */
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

	/**
	 * True when a licence entry named "In-Place Archive Enabled" is present, ignoring case; null
	 * entries are skipped.
	 */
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

	/**
	 * Archive folder map: the archive root as "In-Place Archive", its direct children except
	 * blank, PersonMetadata, Tasks and Calendar, and their subtrees. Errors leave the map as
	 * collected so far.
	 */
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

	/**
	 * Creates each missing segment of a folder path: "Archive/Clients/Acme" checks "Archive", then
	 * "Archive/Clients", then the full path. A missing segment is rechecked against a reloaded map
	 * and created if still absent, followed by a 20-second pause. The map is replaced only
	 * locally, so callers reload it afterwards.
	 */
	private void createFoldersInMail(ExchangeService service, Map<String, String> existingFolders, String exiFolder,
			String userMail, boolean isInplace) {
		logger.debug("..... aaa-exiFolder.... " + exiFolder);
		// Segments come from Paths.get, so they split on the platform's path separator.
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
			// The map passed in is checked first; only a miss triggers a reload.
			boolean pathExists = existingFolders.containsValue(checkPath);
			logger.debug(checkPath + ".....pathexists.... " + pathExists);
			if (!pathExists) {
				try {

					existingFolders = new HashMap<String, String>();
					existingFolders = getExistingFolders(service, userMail, isInplace);
					pathExists = existingFolders.containsValue(checkPath);
					if (!pathExists) {
						// A top-level segment is created under the message root, with any slashes
						// removed from its name.
						if (isParent) {
							logger.debug("....parent....." + checkPath);

							Folder folder = new Folder(service);
							folder.setDisplayName(checkPath.replaceAll("/", ""));
							Mailbox userMailboxObj = new Mailbox(userMail);
							FolderId parentId = new FolderId(WellKnownFolderName.MsgFolderRoot, userMailboxObj);

							service.createFolder(folder, parentId);
						}

						else {
							// A deeper segment is split at its last slash: "Archive/Clients" gives
							// parent "Archive" and child "Clients", created under the parent's id
							// from the reloaded map.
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
						// Pause after each creation before the next segment is checked.
						Thread.sleep(20000);

					}
				}

				catch (Exception e) {
					e.printStackTrace();
					// An unauthorised reply forces a token refresh and a new service for the
					// remaining segments; a mailbox-not-found message stops creation.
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

	/**
	 * First free name: "out.pst", then "out(1).pst", "out(2).pst" and so on.
	 */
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

	/**
	 * Runs a browser download as a short batch: starts a "File Download" batch and empty progress,
	 * downloads the file or folder through downloadService, marks the batch COMPLETED, deletes the
	 * event and batch record, and mails the user a "Download-Completed" notice.
	 */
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

		// The batch is marked COMPLETED and then its record removed together with the event, so no
		// batch remains after the download.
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

	/**
	 * Copies the request into a download transfer object; the path and name are Base64 and are
	 * decoded.
	 */
	private DownloadFileTO getDownloadFileTOFromRestoreEvents(RestoreEvents request, String cloudName) {
		DownloadFileTO downloadFileTO = new DownloadFileTO();
		String filePath = null;
		filePath = request.getFileInfo().getFilePath();

		// A path beginning with "null" is kept as text rather than decoded.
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

	/**
	 * Same mail as the eight-argument sendEmailForRestore: device owner address when the recipient
	 * differs, batch start time or now, SharePoint through sendSPEmail.
	 */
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

	/**
	 * Posts a download notice with action, actor, device and file fields only; the response is
	 * only logged and I/O errors are logged.
	 */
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

			String token = utilServiceObj.generateToken(cloudId, cloudName);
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

			// Unlike the restore mails, admins are not notified of downloads.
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
