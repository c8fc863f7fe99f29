/*
 * Runs the upload side of an office-backup service. run probes the Graph client, loads thread
 * limits from component properties, and waits while the overload limit or the cloud size limit
 * allows no work. It then starts a fixed pool seeded with one task per allowed thread, plus a
 * Timer that submits a replacement each time a task finishes. Each task pops the oldest eligible
 * batch from the static batchList. processMessage records the batch start, fans its pending files
 * out to uploadBatchFiles on a per-batch pool until none remain or an error code appears, then
 * writes the batch, overview and attempt outcome. initialize must run before run.
 */
package com.zallavia.cloudbackup;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.BaseController;
import com.pg.controller.Graph;
import com.pg.domain.BackupAttempt;
import com.pg.domain.DriveFileInfo;
import com.pg.exception.BaseException;
import com.pg.exception.OverloadLimitReachedException;
import com.pg.exception.UserStorageLimitReachedException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.ComponentSettingService;
import com.pg.service.JobConfigService;
import com.pg.service.UtilService;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.dao.DuplicateKeyException;

/**
 * Single-constant enum used as a process-wide singleton. Its collaborators arrive through
 * initialize rather than construction, so every caller reaches the same mutable fields, queues and
 * timer through GETINST.
 */
public enum StorageService {
	GETINST;

	/**
	 * Used only by sendWarningMail and sendEmail to generate the request token. It is a separate
	 * field from utilServiceObj, which initialize sets and every other method uses.
	 */
	@Autowired
	UtilService utilService;
	private static final String IS_TOMCAT_RUNNING = "isTomcatRunning";
	private static final String BACKUP = "BACKUP";
	private static final String COMPLETED = "COMPLETED";
	/**
	 * Stop and pause codes are kept as strings because they are compared with the string error
	 * code stored on batch records. They are parsed with Integer.parseInt wherever an int
	 * comparison is needed.
	 */
	private static final String STOPPED_BACKUP_ERROR_CODE = "1209";
	private static final String PAUSED_BACKUP_ERROR_CODE = "1208";
	public static final String INTERRUPTED_STATUS = "INTERRUPTED";
	/**
	 * Return values of vaildatedLicensceStatus. The expired value is also used as a batch error
	 * code: uploadBatchFiles throws with it, and processMessage dispatches on it when finishing a
	 * batch.
	 */
	public static final int STATUS_LICENSE_ACTIVE = 1500;
	public static final int STATUS_LICENSE_EXPIRED = 1501;
	private static final String STARTED = "STARTED";
	final static Logger logger = LogManager.getLogger(StorageService.class);
	CloudBackupStorageBridge uploadService;
	UtilService utilServiceObj;
	ComponentSettingService componentSettingServiceObj;
	JobConfigService jobConfigServiceObj;
	volatile boolean shutdown = false;
	final static String BASE_FOLDER = "Files/";
	private Set<String> fileUnderProcess = new HashSet<String>();
	/**
	 * Device UUIDs that currently have a batch being worked on. getBackupBatchFromOneDriveServer
	 * adds to this set and skips queued batches whose device is in it, which keeps each device to
	 * one batch at a time across pool threads. The set is synchronized because several pool
	 * threads add to and remove from it.
	 */
	private Set<String> deviceUUIDUnderProcess = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Created lazily by checkThreadStatusAndStartUpload. The null checks there mean that a second
	 * call neither creates another Timer nor schedules a second refill task.
	 */
	private TimerTask backupTimerTask = null;
	private Timer backupTimer = null;
	/**
	 * Batch ids, as ObjectId strings, that a pool task has claimed. Entries are removed when
	 * processMessage finishes a batch in one of its outcome branches, and again by uploadFiles
	 * after processMessage returns or throws. Removing an id twice is harmless for a set.
	 */
	private Set<String> batchUnderProcess = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Shared queue of pending batches, ordered oldest batch start timestamp first.
	 * getBatchFromList replaces or appends to it. getBackupBatchFromOneDriveServer, which is
	 * synchronized, takes entries from the head.
	 */
	private static List<ODBBackupBatch> batchList = null;
	private static List<DriveFileInfo> batchFilesList = null;
	/**
	 * MemoryStore key under which isBackupAllowed keeps a map from device UUID to the last time,
	 * in epoch milliseconds, that the device was admitted.
	 */
	private static final String DEVICEUUID_O365MAP_IN_MEMSTORE = "deviceUUIDo365MapInMemstore";


	/**
	 * Stores the upload bridge and the three services that every other path reaches through
	 * uploadService and the *Obj fields. run and the upload methods dereference these fields, so
	 * this method has to be called first. It always returns true unless an assignment throws.
	 */
	public boolean initialize(CloudBackupStorageBridge uploadService, UtilService utilService,
			ComponentSettingService componentSettingService, JobConfigService jobConfigService) {
		try {
			logger.debug("Storage service!");
			this.uploadService = uploadService;
			this.utilServiceObj = utilService;
			this.componentSettingServiceObj = componentSettingService;
			this.jobConfigServiceObj = jobConfigService;
			logger.info("response handler started");
			return true;
		} catch (Exception e) {
			logger.error("Failed to start the consumer! " + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Returns true when the cloud has a customisable-details entry named "Sharepoint Backup
	 * Enabled", matched case-insensitively. Only the presence of the entry counts; its value is
	 * never read. Null entries are stripped first, and an empty list gives false.
	 */
	private boolean isSharePointBackupEnabled(Cloud cl) {
		boolean isSharePointBackupEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName()) &&
							("Sharepoint Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName()))) {
					isSharePointBackupEnabled = true;
					break;
				}
			}
		}
		return isSharePointBackupEnabled;
	}

	public void run() {
		logger.debug("....starting storageservice .....");
		
		// Cloud id 1 is fixed here. The three enable flags are read once per call of run, so a
		// change to the cloud's customisable details has no effect until run is called again.
		Cloud cloud = utilServiceObj.getCloud(1);
		boolean isExchangeBackupEnabled = isExchangeBackupEnabled(cloud);
		boolean isOneDriveForBusinessBackupEnabled = isOneDriveForBusinessBackupEnabled(cloud);
		boolean isSharePointBackupEnabled = isSharePointBackupEnabled(cloud);
		boolean success = false;

		// Probes Graph by listing users. The probe is retried every 5 minutes only for the
		// null-client failure below. Any other exception breaks out with success still false, and
		// execution then continues into the upload section regardless.
		do {
		  logger.debug("...try graphclient....");
		  try {
		    Graph graph = Graph.getInstance();
		    GraphServiceClient<Request> client = graph.getGraphClient();
		    // ping Graph
		    client.users().buildRequest().get();
		    // if no exception lets exit the loop
		    success = true;

		  } catch (Exception e) {
		    String msg = e.getMessage() == null ? "" : e.getMessage();
		    
		    // only a missing graph client is reset and retried
		    if (!msg.contains("Cannot invoke \"com.microsoft.graph.requests.GraphServiceClient.users()\"")) {
		      // not our known failure case, bail out
		      logger.error("Unexpected error probing Graph.users():", e);
		      break;
		    }

		    logger.error("Graph client invalid\u2014resetting and will retry in 5 minutes", e);
		    Graph.resetInstance();
		    
		    // Before the next attempt, if the tenant id is empty or is not 36 characters of hex
		    // digits and hyphens, the client id, secret, tenant id and token URL are reloaded from
		    // MS app settings row 1 into PCHelperConstant. This way the values are in place before
		    // Graph.getInstance is called again.
		    if (StringUtils.isEmpty(PCHelperConstant.getMSTenantId()) || 
		    		(!PCHelperConstant.getMSTenantId().matches("^[0-9a-fA-F-]{36}$"))) {
		    	 logger.debug("....invalid tenantId....."+PCHelperConstant.getMSTenantId());
		    	 MSAppSetting msAppSetting = utilServiceObj.getMSAppSettingsDetails(1);
		    	 if(msAppSetting != null) {
		    		 logger.debug(msAppSetting.getTenantId()+"....msAppSetting1...>"+msAppSetting.getClientId());
		    		 PCHelperConstant.setMSClientId(msAppSetting.getClientId());
					 PCHelperConstant.setMSClientSecret(msAppSetting.getClientSecretKey());
					 PCHelperConstant.setMSTenantId(msAppSetting.getTenantId());
					 PCHelperConstant.setMSSharePointUrl(msAppSetting.getClientTokenURL());
		    	 }
		    }
		    

		    // wait 5 minutes before retrying
		    try {
		      TimeUnit.MINUTES.sleep(5);
		    } catch (InterruptedException ie) {
		      Thread.currentThread().interrupt();
		      logger.warn("Interrupted while waiting to retry Graph client init", ie);
		      break;
		    }
		  }
		} while (!success);

			// The pool and timer start only when at least one of the three backup types is
			// enabled. Otherwise run returns after the Graph probe.
			if (isOneDriveForBusinessBackupEnabled || isExchangeBackupEnabled || isSharePointBackupEnabled) {
				logger.debug("Storage service has started running! - " + Thread.currentThread().getName());
				logger.debug(isSharePointBackupEnabled+"...inside while loop check....onedrive.. "+isOneDriveForBusinessBackupEnabled+".."
						+ "exchange.."+isExchangeBackupEnabled);
				
				// Pool threads are named o365Bkp-0, o365Bkp-1 and so on, because Guava's
				// ThreadFactoryBuilder counter starts at zero.
				ThreadFactoryBuilder factoryBuilder = new ThreadFactoryBuilder().setNameFormat("o365Bkp-%d");
				ExecutorService executor = null;
				try {
					// Refreshes PCHelperConstant from the component properties so that
					// getPGOverloadLimit reflects the stored value. That limit then doubles as the
					// pool size.
					setThreads();
					long threadSize = PCHelperConstant.getPGOverloadLimit();
					boolean isStorageLimitReached = cloud.isCloudSizeLimitReached();
					// A cloud at its size limit is treated as a limit of zero threads, which sends
					// control into the waiting loop below.
					if (isStorageLimitReached) {
						threadSize = 0;
					}
					logger.debug(isStorageLimitReached + "...isStorageLimitReached .... threads...." + threadSize);
					int cloudId = cloud.getCloudId();
					// The loop repeats while no thread is allowed. Each pass sleeps
					// pgOverloadLimitFreqCheck minutes, reloads the deferred batches into a
					// freshly reset batchList, and marks every batch that has a record and is not
					// paused as deferred and INTERRUPTED with 1996. It then re-reads the limit and
					// the cloud. For example, a limit of 0 with a check value of 5 sleeps 300,000
					// ms per pass.
					do {
						if (threadSize <= 0) {
							logger.debug("......wait for pgoverload feq check mins and retry.."
									+ PCHelperConstant.getPGOverloadLimitFreqCheck());
							// Casting to long before multiplying keeps the minutes-to-milliseconds
							// product in long arithmetic. For example, 5 minutes becomes 5 * 60 *
							// 1000 = 300,000 ms.
							Thread.sleep((long) PCHelperConstant.getPGOverloadLimitFreqCheck() * 60 * 1000);
							List<ODBBackupBatch> batchListVal = getBatchFromList(cloudId, true, true);
							for (ODBBackupBatch odbBackupBatch : batchListVal) {
								String batchId = odbBackupBatch.getId().toString();
								BackupBatch backupBatch = utilServiceObj.getBackupBatchById(cloudId, batchId);
								if (backupBatch != null) {
									String policyName = odbBackupBatch.getOdbPolicyName();
									int errorCode = 0;
									errorCode = getPrevBatchErrorCode(cloud, batchId);
									logger.debug("errorrcode...." + errorCode);
									// Paused batches are skipped so that they keep their PAUSED
									// status instead of being turned into deferred, interrupted
									// batches.
									if (errorCode == Integer.parseInt(PAUSED_BACKUP_ERROR_CODE)) {
										continue;
									}
									logger.debug(errorCode + "...errorcode for item.... " + batchId);
									utilServiceObj.updateDeferedBatchStatusInOdServer(odbBackupBatch.getId(),
											policyName);
									updateBatchAndOverview(cloudId, backupBatch.getId(), INTERRUPTED_STATUS,
											backupBatch.getDeviceUUID(), 1996);
									// Passing overLoad as true routes updateBatchAttempt into its
									// overload branch, so the batch's last attempt is closed or
									// extended as interrupted.
									updateBatchAttempt(cloudId, backupBatch, false, false, true, false);
								}
							}
							setThreads();
							threadSize = PCHelperConstant.getPGOverloadLimit();
							cloud = utilServiceObj.getCloud(1);
							isStorageLimitReached = cloud.isCloudSizeLimitReached();
							if (isStorageLimitReached) {
								threadSize = 0;
							}
						}
					} while (threadSize <= 0);
					int threadSizeVal = (int) threadSize;
					// The pool size equals the overload limit read above. For example, a limit of
					// 4 gives four o365Bkp threads, and at most four batches are processed at
					// once.
					executor = Executors.newFixedThreadPool(threadSizeVal, factoryBuilder.build());
					// The queue is filled before any task starts, so the first seeded tasks find
					// work without going through the empty-queue sleep in
					// getBackupBatchFromOneDriveServer.
					batchList = getBatchFromList(cloudId, false, false);
					CompletionService<String> pool = new ExecutorCompletionService<>(executor);
					// The timer is started before the pool is seeded. Its pool.take blocks until
					// the first seeded task completes, and each completion then triggers exactly
					// one replacement submission.
					checkThreadStatusAndStartUpload(cloud, executor, pool);
					// Seeds one task per pool thread. Each task handles at most one batch and then
					// returns, and the timer submits a new task for every one that finishes. This
					// keeps about threadSizeVal tasks in flight, and the executor is left running
					// after run returns.
					for (int i = 0; i < threadSizeVal; i++) {
						logger.debug("Creating thread for first time>>>>>>>>> i value::" + i);
						callUploadFiles(cloud, executor, pool);
					}
					logger.debug(" exit upload part..........");
				} catch (Exception e) {
					e.printStackTrace();
					logger.error(" exception in backup upload job......." + e.getMessage());
					logger.trace("exception in backup upload job ......." + e);
				}

				logger.debug("Done!");
			}
	}

	/**
	 * Reads componentName from privacygateway.properties on the classpath, loads that component's
	 * properties for cloud 1, and copies the known keys into PCHelperConstant. Missing keys keep
	 * their previous values, except officeDownloadThreads, which falls back to "2". A parse
	 * failure on one key jumps to the catch, so later keys in this method are not applied.
	 */
	private void setThreads() {
		Properties props = null;
		try {
			Resource resource = new ClassPathResource("privacygateway.properties");
			props = PropertiesLoaderUtils.loadProperties(resource);
			logger.debug(".....componentn name ..... " + props.getProperty("componentName"));
			Components components = componentSettingServiceObj.getComponents(props.getProperty("componentName"), 1);

			logger.debug("getting components properties from db of" + components.getComponentName());
			Map<String, String> componentProperties = components.getComponentsProperties();
			if (componentProperties.containsKey("pgOverloadLimit")) {
				String threadstr = componentProperties.get("pgOverloadLimit");
				if (!StringUtils.isEmpty(threadstr)) {
					// The value is parsed with Integer.parseInt even though it is stored in a
					// long, so a value outside the int range throws and is handled by the outer
					// catch.
					long threadSize = Integer.parseInt(threadstr);
					logger.debug("...threads from collectionpgoverload ...." + threadSize);
					PCHelperConstant.setPGOverloadLimit(threadSize + "");
				}
			}

			if (componentProperties.containsKey("pgOverLoadLimitFreqCheck")) {
				String pgOverloadLimitFreqCheckStr = componentProperties.get("pgOverLoadLimitFreqCheck");
				if (!StringUtils.isEmpty(pgOverloadLimitFreqCheckStr)) {
					logger.debug("...val for pgOverloadLimitFreqCheckStr ...." + pgOverloadLimitFreqCheckStr);
					PCHelperConstant.setPGOverloadLimitFreqCheck(pgOverloadLimitFreqCheckStr);
				}
			}

			if (componentProperties.containsKey("graphTimeoutInMins")) {
				// The raw value is stored first and then replaced by its parsed form. An empty
				// value therefore leaves the empty string stored, and a non-numeric value throws
				// after the raw value has already been stored.
				PCHelperConstant.setGraphTimeoutInMins(componentProperties.get("graphTimeoutInMins"));
				int mins = 30;
				String minsstr = componentProperties.get("graphTimeoutInMins");
				if (!StringUtils.isEmpty(minsstr)) {
					mins = Integer.parseInt(minsstr);
					logger.debug("...setGraphTimeoutInMins ...." + mins);
					PCHelperConstant.setGraphTimeoutInMins(mins + "");
				}
			}

			// The component name is set only once, when it is still empty. Later calls do not
			// overwrite it, even if the stored component record reports a different name.
			if (StringUtils.isEmpty(PCHelperConstant.getComponentName())) {
				PCHelperConstant.setComponentName(components.getComponentName());
			}

			if (componentProperties.containsKey("officeDownloadThreads")) {
				String threadstr = componentProperties.get("officeDownloadThreads");
				if (!StringUtils.isEmpty(threadstr)) {
					long threadSize = Integer.parseInt(threadstr);
					logger.debug("...threads from db for offfice ...." + threadSize);
					PCHelperConstant.setOfficeThreadsValue(threadSize + "");
				}
			} else {
				PCHelperConstant.setOfficeThreadsValue("2");
			}

		} catch (Exception ee) {
			ee.printStackTrace();
			logger.error("...error trying to get threads..." + ee.getMessage());
		}
	}

	/**
	 * Returns true when an entry named "Exchange Backup Enabled" is present, matched
	 * case-insensitively. Only the presence of the entry matters, null entries are stripped, and
	 * an empty list gives false.
	 */
	private boolean isExchangeBackupEnabled(Cloud cl) {
		boolean isExpiredFileDeleteEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName()) && (
						"Exchange Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName()))) {
					isExpiredFileDeleteEnabled = true;
					break;
				}
			}
		}
		return isExpiredFileDeleteEnabled;
	}

	/**
	 * Same scan as the other two checks, but for an entry named "OneDrive Backup Enabled". Only
	 * the presence of the entry counts.
	 */
	private boolean isOneDriveForBusinessBackupEnabled(Cloud cl) {
		boolean isExpiredFileDeleteEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName()) && (
						"OneDrive Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName()))) {
					isExpiredFileDeleteEnabled = true;
					break;
				}
			}
		}
		return isExpiredFileDeleteEnabled;
	}

	/**
	 * Wraps uploadFiles in a Runnable submitted with an empty-string result. The completion
	 * service therefore yields a Future when the run ends, and the timer's pool.take receives it.
	 */
	private void callUploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		BaseController.printLogs("Files to backup ............... :", PCHelperConstant.isBrevityLogging());
		Runnable uploadJob = () -> {
			uploadFiles(cloud, executor, pool);
		};

		// send to the pool
		pool.submit(uploadJob, "");
	}

	/**
	 * One unit of pool work: claim the next batch, process it fully, release its markers, then
	 * sleep 10 s. When the queue is empty, the 20 s and 10 s waits in
	 * getBackupBatchFromOneDriveServer plus this sleep make an idle task take about 40 s before
	 * the timer replaces it.
	 */
	private void uploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {

		BaseController.printLogs("....inside while loop..........", PCHelperConstant.isBrevityLogging());
		ODBBackupBatch backupBatch = null;
		try {
			backupBatch = getBackupBatchFromOneDriveServer();
			if (null != backupBatch) {
				processMessage(backupBatch, cloud, executor);
				logger.error(backupBatch.getId() + " %%%%%%% upload completed for file ...." + backupBatch.getUserName());
			}
			if (!org.springframework.util.CollectionUtils.isEmpty(batchList)) {
				logger.debug("Thread ready for next File .... " + batchList.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("exception inside storageservice .... " + e.getMessage());
			logger.trace("exception inside storageservice ...." + e);
		}
		// The claim markers are released even when processMessage throws. This lets the same batch
		// and device be picked up again the next time the queue is reloaded.
		if (backupBatch != null && backupBatch.getId() != null) {
			batchUnderProcess.remove(backupBatch.getId().toString());
			deviceUUIDUnderProcess.remove(backupBatch.getDeviceUUID());
		}
		logger.error("no files to upload so wait and then retry>>>>");

		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized boolean isBackupAllowed(String deviceUUIDForBkp) {
		Map<String, Long> deviceUUIDMap = new HashMap<>();
		boolean allowBackup = false;
		// A limit of zero or less refuses every device before the map is consulted.
		if (PCHelperConstant.getPGOverloadLimit() <= 0) {
			logger.error("...device overload limit reached ..... " + PCHelperConstant.getPGOverloadLimit());
			return allowBackup;
		}
		// With no map stored yet, the first device creates the map and is admitted regardless of
		// the limit, as long as the limit is above zero.
		if (MemoryStore.get(DEVICEUUID_O365MAP_IN_MEMSTORE) == null) {
			updateDeviceMap(deviceUUIDForBkp, deviceUUIDMap);
			logger.debug("$$$$$$NewdeviceUUID First Time map initializtion  ........... " + deviceUUIDForBkp);
			return true;
		} else {
			deviceUUIDMap = (Map<String, Long>) MemoryStore.get(DEVICEUUID_O365MAP_IN_MEMSTORE);
			if (deviceUUIDMap.containsKey(deviceUUIDForBkp)
					|| deviceUUIDMap.size() < PCHelperConstant.getPGOverloadLimit()) {
				updateDeviceMap(deviceUUIDForBkp, deviceUUIDMap);
				allowBackup = true;
			}
		}
		if (!allowBackup) {
			logger.debug("&&&%%% PG OVERLOAD Limit Reached  size........... " + deviceUUIDMap.size());
		} else {
			updateDeviceMap(deviceUUIDForBkp, deviceUUIDMap);
			logger.debug(
					"###@@@ NewdeviceUUID added for PG .......... " + deviceUUIDMap.size() + "...." + deviceUUIDForBkp);
		}
		return allowBackup;
	}

	/**
	 * Records the current time for the device and stores the same map object back under the
	 * MemoryStore key.
	 */
	private static void updateDeviceMap(String deviceUUIDForBackup, Map<String, Long> deviceUUIDMap) {
		deviceUUIDMap.put(deviceUUIDForBackup, System.currentTimeMillis());
		MemoryStore.add(DEVICEUUID_O365MAP_IN_MEMSTORE, deviceUUIDMap);
	}

	/**
	 * Returns 1209 or 1208 when the batch's stored error code is exactly one of those strings. A
	 * missing record, an empty code or any other code gives 0.
	 */
	private int getPrevBatchErrorCode(Cloud cloud, String batchId) {
		int errorCode = 0;
		BackupBatch prevBkpBatch = utilServiceObj.getBackupBatchById(cloud.getCloudId(), batchId);
		if (prevBkpBatch != null && StringUtils.isNotEmpty(prevBkpBatch.getErrorCode()) && (
				prevBkpBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)
						|| prevBkpBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE))) {
			if (prevBkpBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)) {
				errorCode = Integer.parseInt(STOPPED_BACKUP_ERROR_CODE);
			} else {
				errorCode = Integer.parseInt(PAUSED_BACKUP_ERROR_CODE);
			}
			logger.debug(errorCode + ".....batch status current..." + prevBkpBatch.getErrorCode());
		}
		return errorCode;
	}

	@SuppressWarnings("unchecked")
	public void processMessage(ODBBackupBatch odbbackupBatch, Cloud cloud, ExecutorService executor) {
		boolean isTomcatRunning = true;
		// The isTomcatRunning flag in MemoryStore defaults to running when it is absent. A false
		// value returns before the batch is touched.
		if (MemoryStore.get(IS_TOMCAT_RUNNING) != null) {
			isTomcatRunning = (boolean) MemoryStore.get(IS_TOMCAT_RUNNING);
		}
		if (!isTomcatRunning) {
			logger.error("....tomcat is stopping so no process of files.......");
			return;
		}
		try {
			Thread.sleep(TimeUnit.SECONDS.toMillis(5));
		} catch (InterruptedException e1) {
		}
		// The cloud is re-read so that the current size-limit flag and license fields are used
		// rather than the copy captured by run.
		Cloud cloudval = utilServiceObj.getCloud(cloud.getCloudId());
		ODBBackupBatch odbbackupBatchExists = this.utilServiceObj.getODBBackupBatch(cloudval.getCloudId(),
				odbbackupBatch.getId(), odbbackupBatch.getOdbPolicyName());
		// The batch must still be listed on the server for its policy. A null result means it was
		// already handled, so nothing is recorded for it.
		if (odbbackupBatchExists == null) {
			logger.debug(".....batch is already processed...." + odbbackupBatch.getId().toString());
			return;
		}
		BackupBatch backupBatch = new BackupBatch();
		// BeanUtils copies the properties whose names match from the server batch into a new
		// BackupBatch. The id and start timestamp are then set explicitly.
		BeanUtils.copyProperties(odbbackupBatch, backupBatch);
		backupBatch.setBatchStartTimestamp(odbbackupBatch.getBatchStartTimestamp());
		backupBatch.setId(odbbackupBatch.getId());
		String policyName = backupBatch.getOdbPolicyName();
		String batchId = backupBatch.getId().toString();
		int cloudId = cloudval.getCloudId();
		DeviceBackupOverView deviceBackupOverView = utilServiceObj.getDeviceBkpOverviewForDeviceUUID(cloudval.getCloudId(), backupBatch.getDeviceUUID());

		long batchStartTime = odbbackupBatch.getBatchStartTimestamp();
		BackupBatch pbBkpBatch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), batchId);
		logger.debug(batchId + ".. files to process backup for id latest..... " + pbBkpBatch);
		boolean fullBackup = false;
		if (pbBkpBatch != null) {
			logger.debug(fullBackup + "******" + pbBkpBatch.isFullBackup() + "......" + pbBkpBatch.getStatus()
							+ ".. batch details..... " + pbBkpBatch.getNoOfFiles() + "...." + pbBkpBatch.getUploadedFiles());
			fullBackup = pbBkpBatch.isFullBackup();
			// A prior record still in SCANNING is treated as no prior progress. The batch then
			// goes down the first-attempt path and the failed files are re-queued below.
			if (pbBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.SCANNING.toString())) {
				pbBkpBatch = null;
			}
		} else {
			logger.debug(".. batch details null..... ");
		}
		int uploadedFiles = 0;
		int overAllPrevFiles = 0;
		long totalNoOfFiles = 0;
		if (pbBkpBatch != null) {
			logger.debug(pbBkpBatch.getNoOfFiles() + ".. files to process backup for id..... " + pbBkpBatch.getUploadedFiles());
			// The uploaded-files value has the form "done/total". For example, "40/100" gives
			// uploadedFiles 40 and overAllPrevFiles 100. A malformed value keeps whatever was
			// parsed before the failure, so "40" gives 40 and 0.
			if (!StringUtils.isEmpty(pbBkpBatch.getUploadedFiles())) {
				String[] parts = pbBkpBatch.getUploadedFiles().split("/");
				try {
					uploadedFiles = Integer.parseInt(parts[0]);
					overAllPrevFiles = Integer.parseInt(parts[1]);
				} catch (Exception e1) {
					logger.trace("Exception  :" + e1);
					logger.error("Exception  :" + e1.getMessage());
				}
			}
		}
		logger.debug(uploadedFiles + "...overall files latest .... " + overAllPrevFiles);
		
		// When resuming a record that already has a file count, the earlier overall total is
		// reused. Otherwise the pending files for the batch are counted, and a negative result
		// triggers a recount.
		if(pbBkpBatch != null && pbBkpBatch.getNoOfFiles() > 0) {
			totalNoOfFiles = overAllPrevFiles;
		} else {
			totalNoOfFiles = uploadService.getTotalFilesCountByBatchId(cloudval.getCloudId(), batchId, backupBatch.getDeviceUUID());
		}
		if(totalNoOfFiles < 0) {
			totalNoOfFiles = uploadService.getTotalFilesCountByBatchId(cloudval.getCloudId(), batchId, backupBatch.getDeviceUUID());
		}
		// On a first attempt, files that failed in the device's previous backup are added to this
		// batch. The count from getTotaFailedlFilesFromPrevBackup is added, and each failed file
		// newly saved with this batch id adds one more. A DuplicateKeyException skips that file's
		// increment.
		if (pbBkpBatch == null) {
			long failedFilesCount = this.utilServiceObj.getTotaFailedlFilesFromPrevBackup(backupBatch.getDeviceUUID());
			logger.debug(failedFilesCount + "....total size to upload fdf.&*&ss*... " + totalNoOfFiles);
			if (failedFilesCount > 0) {
				totalNoOfFiles += failedFilesCount;
			}
			logger.debug(totalNoOfFiles + "....total attempt totalNoOfFiles to upload fdf.&*&*... " + totalNoOfFiles);
			List<DriveFileInfo> failedFiles = uploadService.getFailedFiles(backupBatch.getDeviceUUID());
			if (!CollectionUtils.isEmpty(failedFiles)) {
				for (DriveFileInfo driveFileInfo : failedFiles) {
					driveFileInfo.setBackupBatchId(batchId);
					driveFileInfo.setFailedFile(true);
					try {
						this.utilServiceObj.saveDriveFileInfo(driveFileInfo);
						++totalNoOfFiles;
					} catch (DuplicateKeyException e1) {
					}
				}
			}
		}

		String uploadedSizeStr = "0";
		// When resuming, the earlier total size, start time and uploaded size are kept, so
		// progress continues from the stored values instead of starting again from zero.
		if (pbBkpBatch != null) {
			backupBatch.setTotalSizeToUpload(pbBkpBatch.getTotalSizeToUpload());
			batchStartTime = pbBkpBatch.getBatchStartTimestamp();
			backupBatch.setBatchStartTimestamp(pbBkpBatch.getBatchStartTimestamp());
			uploadedSizeStr = pbBkpBatch.getUploadedSize();
		}

		backupBatch.setTotalNoOfFiles(totalNoOfFiles + "");
		boolean isFirstAttempt = false;
		if (pbBkpBatch == null) {
			isFirstAttempt = true;
		}
		User userObj = utilServiceObj.getUserInfoByName(1, backupBatch.getUserName());
		int unassErrorCode = 0;
		try {
			// The batch's own error code seeds unassErrorCode. A null or non-numeric code throws
			// and leaves it at 0. A user who has a backup target assigned and is not marked as a
			// failed mailbox also gets 0.
			unassErrorCode = Integer.parseInt(backupBatch.getErrorCode());
			if (userObj != null) {
				if (userObj.isBackupTargetAssigned()) {
					if (!userObj.isFailedMailBox()) {
						logger.debug("..user assigned back....");
						unassErrorCode = 0;
					}
				}
			}
		} catch (Exception e1) {
		}

		logger.debug(uploadedFiles + ".....fileinfobkpafter..." + uploadedSizeStr + "..batchid..." + batchId
				+ "....." + String.valueOf(backupBatch.getId()));
		BackupBatch stBatch = startBackupBatch(backupBatch, cloudval, uploadedFiles, totalNoOfFiles, unassErrorCode,
				batchStartTime, fullBackup, uploadedSizeStr);
		boolean startOp = true;
		boolean overLoad = false;
		// Reaching the cloud size limit persists an overload limit of "0" in both the component
		// properties and memory. That sets overLoad here and makes every uploadBatchFiles call
		// throw OverloadLimitReachedException.
		if (cloudval.isCloudSizeLimitReached()) {
			componentSettingServiceObj.updatePGOverloadLimitInComponentProperties(PCHelperConstant.getComponentName(),
					1, "0");
			PCHelperConstant.setPGOverloadLimit("0");
		}
		if (PCHelperConstant.getPGOverloadLimit() <= 0) {
			overLoad = true;
		}
		
		int licenseCode = vaildatedLicensceStatus(cloudval);
		boolean licenseExpired = false;
		if (licenseCode == StorageService.STATUS_LICENSE_EXPIRED) {
			licenseExpired = true;
		}
		
		// This first call carries startOp and the first-attempt flag. Both are then cleared, so
		// every later updateBatchAttempt call from this method is handled as a closing update.
		updateBatchAttempt(cloudval.getCloudId(), stBatch, isFirstAttempt, startOp, overLoad, licenseExpired);
		isFirstAttempt = false;
		startOp = false;
		int errorCode = 0;
		// A non-zero unassErrorCode becomes errorCode, which makes the first pass of the loop
		// break before any file is submitted.
		if(unassErrorCode > 0) {
			errorCode = unassErrorCode;
		}
		
		boolean isMail = false;
		boolean allFilesCompleted = false;
		boolean isSharePoint = false;

		Device device = utilServiceObj.getDeviceForUUID(cloudval.getCloudId(), backupBatch.getDeviceUUID());
		pbBkpBatch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), batchId);
		// If the stored record still shows "0" total files, it is updated with the total computed
		// above.
		if (pbBkpBatch != null && pbBkpBatch.getTotalNoOfFiles().equalsIgnoreCase("0")) {
			utilServiceObj.updateTotalNoOFFiles(cloudval.getCloudId(), batchId, totalNoOfFiles);
		}
		// The overview is created when it is missing, because the code below reads its type fields
		// and the end of this method reads its mail flag.
		if (deviceBackupOverView == null) {
			logger.debug(" No overview so create deviceoverview backup ...." + backupBatch.getDeviceUUID());
			utilServiceObj.saveDeviceBackupOverView(cloudId, device);
			deviceBackupOverView = this.utilServiceObj.getDeviceBkpOverviewForDeviceUUID(cloudval.getCloudId(), backupBatch.getDeviceUUID());
		}
		String driveId = "";
		// A drive id is looked up only for overviews with the ONEDRIVE os type. That lookup sleeps
		// between attempts and can block this thread for a long time.
		if (Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(deviceBackupOverView.getOsType())) {
			driveId = getDriveIdForUser(userObj.getEmailId());
		}

		// Mail and site handling are chosen from the overview's deviceType, while the stop checks
		// in the loop use the device's osType.
		if (!StringUtils.isEmpty(deviceBackupOverView.getDeviceType())
				&& deviceBackupOverView.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
			isMail = true;
		}
		if (!StringUtils.isEmpty(deviceBackupOverView.getDeviceType())
				&& deviceBackupOverView.getDeviceType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
			isSharePoint = true;
		}

		String token = "";
		// Mail batches need a token from the stored EWS settings. When the first read is empty,
		// the method waits 6 s and reads once more. Any exception leaves the value from before the
		// failure, which is the empty string if the first read threw.
		if (isMail) {
			try {

				EWSAppSetting appSetting = utilServiceObj.getEwsAppSettingDetail(1);
				if (appSetting != null) {
					token = this.getEWSTokenFromDb(1);
					if (StringUtils.isEmpty(token)) {
						logger.debug("..token empty  so wait for 1 min...");
						Thread.sleep(6000);
					}
					token = this.getEWSTokenFromDb(1);
				}
			} catch (Exception e1) {
				logger.error("...unable to get ews token....");
			}
		}

		// Worker threads are named after the batch user with an increasing number. The counter is
		// shared by every pool created for this batch, so the numbers keep growing across loop
		// iterations. The uncaught-exception handler only logs.
		AtomicInteger threadNumber = new AtomicInteger(1);
		ThreadFactory threadFactory = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				thread.setName(backupBatch.getUserName() + "-" + threadNumber.getAndIncrement());
				thread.setUncaughtExceptionHandler((t, e) -> {
					logger.error("Uncaught exception in thread " + t.getName() + ": " + e.getMessage());
				});
				return thread;
			}
		};

		logger.debug(batchId + "....fileinoflist before....." + batchId);
		batchId = backupBatch.getId().toString();
		
		try {
			Thread.sleep(TimeUnit.SECONDS.toMillis(10));
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		logger.debug(batchId + "....fileinoflist AFTER....." + batchId);
		// The pending-file list is never null, because getDriveFileInfoFromListForBatchId turns
		// null or empty into a new empty list, so calling size on it is always valid.
		List<DriveFileInfo> fileInfoList = this.getDriveFileInfoFromListForBatchId(cloudval.getCloudId(),
				backupBatch.getId().toString(), backupBatch.getDeviceUUID());
		logger.debug(batchId + "....fileinoflist....." + fileInfoList.size());
		// Each pass creates a new pool, submits every pending file, waits for them all, then
		// re-reads the batch's error code and pending list. The loop exits on a non-zero code or
		// when nothing is left pending.
		while (true) {
			String batchIdVal = batchId;
			String driveIdVal = driveId;
			
			// Uses one thread unless getNoOfO365BkpThreads is above 2. For example, a value of 2
			// gives 1 thread and 4 gives 4 threads. A batch that is not the latest always uses one
			// thread.
			int threadsForBkp = 1;
			if(PCHelperConstant.getNoOfO365BkpThreads() > 2) {
				threadsForBkp = PCHelperConstant.getNoOfO365BkpThreads();
			}
			if (!backupBatch.isLatestBatch()) {
				threadsForBkp = 1;
			}
			logger.debug(PCHelperConstant.getNoOfO365BkpThreads()+ "....threads for Bkp....."+ fileInfoList.size());
			ExecutorService executorService = Executors.newFixedThreadPool(threadsForBkp, threadFactory);
			CompletionService<Void> completionService = new ExecutorCompletionService<>(executorService);

			String tokenVal = token;
			// If the user has the backup type matching the device's osType turned off, the batch
			// gets stop code 1209 and the loop breaks before submitting anything.
			if (userObj.isOnedriveBkpEnabled() == false && device != null
					&& Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(device.getOsType())) {
				errorCode = Integer.parseInt(STOPPED_BACKUP_ERROR_CODE);
			} else if (userObj.isExchangeBkpEnabled() == false && device != null
					&& Device.TYPE.OUTLOOK.toString().equalsIgnoreCase(device.getOsType())) {
				errorCode = Integer.parseInt(STOPPED_BACKUP_ERROR_CODE);
			} else if (userObj.isSite() == false && device != null
					&& Device.TYPE.SHAREPOINT.toString().equalsIgnoreCase(device.getOsType())) {
				errorCode = Integer.parseInt(STOPPED_BACKUP_ERROR_CODE);
			}
			if (errorCode > 0) {
			  logger.debug("error code: " + errorCode);
			  break;
			} else {
			  // normal upload submission
			  for (DriveFileInfo item : fileInfoList) {
			    // The lambda can only capture effectively final variables, which is why
			    // batchIdVal, driveIdVal and tokenVal are copied at the top of each pass.
			    completionService.submit(() -> {
			      uploadBatchFiles(
			          batchIdVal, 
			          item, 
			          cloudval, 
			          backupBatch, 
			          odbbackupBatch.getOdbPolicyName(), 
			          userObj, 
			          driveIdVal,
			          item.isFullBackup(), 
			          backupBatch.getOfficeBackupPolicy().isCreateMailLinkEnabled(),
			          device, 
			          tokenVal
			      );
			      return null;
			    });
			  }
			}

			boolean shouldShutdown = false;
			try {
			  // Waits for exactly as many completions as files were submitted. The first failed
			  // task ends the wait and leads to shutdownNow, which interrupts the tasks still
			  // running.
			  for (int i = 0; i < fileInfoList.size(); i++) {
			    // take() will block until the next sub-task is done, or throw InterruptedException
			    Future<Void> future = completionService.take();
			    try {
			      // get() will throw ExecutionException if the Callable threw
			      future.get();
			    } catch (ExecutionException e) {
			      logger.error("Exception in downloading latest: " + e.getCause().getMessage());
			      // The check order matters because "user storage limit reached" also contains
			      // "storage limit reached". A user-limit failure maps to 1981, and other
			      // storage-limit failures map to 1996. Any other message leaves errorCode
			      // unchanged for the database re-read below.
			      if (e.getCause().getMessage().contains("user storage limit reached")) {
			        errorCode = 1981;
			      } else if (e.getCause().getMessage().contains("storage limit reached")) {
			        errorCode = 1996;
			      }
			      logger.debug("...error code ...."+ errorCode);
			      
			      shouldShutdown = true;
			      // we can bail out of waiting for the rest:
			      break;
			    }
			  }
			} catch (InterruptedException e) {
			  // re-set the interrupted flag so callers can see it, then fall through to shutdown
			  Thread.currentThread().interrupt();
			} finally {
			  if (shouldShutdown) {
			    logger.error("Shutting down executor service due to task failure.");
			    // if this was because one of the tasks failed, cancel the rest first:
			    executorService.shutdownNow();
			  } else {
			    // On the normal path every future has already been taken, so shutdown only
			    // releases the idle threads of this pass's pool.
			    executorService.shutdown();
			  }
			}

			logger.debug(".....iteration completed..." + allFilesCompleted + "...." + errorCode);
			if (errorCode > 0) {
				logger.debug(".....iteration completed because of errorcode ..." + allFilesCompleted + "...." + errorCode);
				break;
			} else {
				// Re-reads the batch's stored error code. A code written by a worker, such as 1981
				// from the user-limit path, or one set from outside, such as a pause or stop, ends
				// the loop. An empty stored code counts as 0.
				pbBkpBatch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), batchId);
				if (pbBkpBatch != null) {
					if (StringUtils.isEmpty(pbBkpBatch.getErrorCode())) {
						errorCode = 0;
					} else {
						errorCode = Integer.parseInt(pbBkpBatch.getErrorCode());
					}
				}
				if (errorCode <= 0) {
					// Uploaded files are removed from the pending list by the worker, so this
					// re-read shrinks after each pass. Whatever is still listed is submitted again
					// on the next pass.
					fileInfoList = this.getDriveFileInfoFromListForBatchId(cloudval.getCloudId(), batchId,
							device.getDeviceUUID());
					if (CollectionUtils.isEmpty(fileInfoList)) {
						allFilesCompleted = true;
					}
				}

				logger.debug(".....iteration completed1..." + allFilesCompleted + "...." + errorCode);
				if (errorCode > 0) {
					logger.debug(".....iteration completed12..." + allFilesCompleted + "...." + errorCode);
					break;
				} else {
					if (allFilesCompleted) {
						break;
					}
				}
			}
		}

		// Completion path: the batch is deleted from the server, marked COMPLETED, its attempt is
		// closed and its claim markers are released. The first-backup mail is sent only when the
		// overview read at the start had no last successful backup.
		if (allFilesCompleted && errorCode != Integer.parseInt(STOPPED_BACKUP_ERROR_CODE)
				&& errorCode != Integer.parseInt(PAUSED_BACKUP_ERROR_CODE)) {
			BaseController.printLogs("......allfilescompleted.......", PCHelperConstant.isBrevityLogging());
			uploadService.deleteBatchFromOdServer(backupBatch.getId(), policyName);
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), COMPLETED, backupBatch.getDeviceUUID(),
					errorCode);
			logger.debug(backupBatch.getTotalNoOfFiles() + "..  completed...." + backupBatch.getId());
			if (deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp())) {
				NotifierEmailBodyElement notifierEmailBodyElement = new NotifierEmailBodyElement();
				notifierEmailBodyElement.setCloudName(cloudval.getCloudName());
				notifierEmailBodyElement.setDeviceName(deviceBackupOverView.getDeviceName());
				notifierEmailBodyElement.setNoOfFilesBackedUp(backupBatch.getTotalNoOfFiles());
				logger.debug("...before mail..." + backupBatch.getTotalNoOfFiles());
				BackupBatch batch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), batchId);
				if (batch != null) {
					logger.debug("...before mail batch..." + batch.getTotalNoOfFiles());
					notifierEmailBodyElement.setNoOfFilesBackedUp(batch.getTotalNoOfFiles());
				}
				if (!StringUtils.isEmpty(batch.getUploadedSize())) {
					// formatFileSize turns the uploaded byte count into a readable size. For
					// example, 1536 becomes "1.5 KB".
					notifierEmailBodyElement
							.setTotalBackupSize(formatFileSize(Long.parseLong(batch.getUploadedSize())));
				} else {
					notifierEmailBodyElement.setTotalBackupSize("0");
				}
				String action = "first-backup-completed";
				// SharePoint batches use a different mail action, and sendEmail sends them to a
				// different endpoint.
				if (isSharePoint) {
					action = "site-first-backup-completed";
				}
				sendEmail(action, deviceBackupOverView.getUserName(), deviceBackupOverView.getUserName(),
						deviceBackupOverView.getEmailId(), notifierEmailBodyElement, deviceBackupOverView.getDeviceUUID(), isSharePoint, deviceBackupOverView.getUserName());
			}
			updateBatchAttempt(cloudId, backupBatch, isFirstAttempt, startOp, overLoad, licenseExpired);

			long uploadedSize = 0;
			if (!StringUtils.isEmpty(backupBatch.getUploadedSize())) {
				uploadedSize = Long.parseLong(backupBatch.getUploadedSize());
			}
			logger.debug("...batchunderprocess....." + batchId);
			batchUnderProcess.remove(batchId);
			deviceUUIDUnderProcess.remove(backupBatch.getDeviceUUID());

		}
		logger.debug("....error code..... " + errorCode);
		
		// Stop code 1209 deletes the batch from the server, resets the device's previous delta
		// token and marks the batch ABORTED.
		if(errorCode == Integer.parseInt(STOPPED_BACKUP_ERROR_CODE)) {
			logger.debug("......STOPPED_BACKUP_ERROR_CODE.......");
			uploadService.deleteBatchFromOdServer(backupBatch.getId(), policyName);
			utilServiceObj.updatePrevDeviceDeltaToken(cloudval.getCloudId(), backupBatch.getDeviceUUID());
			
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "ABORTED", backupBatch.getDeviceUUID(),
					errorCode);
			
			batchUnderProcess.remove(batchId);
			deviceUUIDUnderProcess.remove(backupBatch.getDeviceUUID());

			long uploadedSize = 0;
			if (!StringUtils.isEmpty(backupBatch.getUploadedSize())) {
				uploadedSize = Long.parseLong(backupBatch.getUploadedSize());
			}
			updateBatchAttempt(cloudId, backupBatch, isFirstAttempt, startOp, overLoad, licenseExpired);
		} else if (errorCode == 449 || errorCode == 1981) {

			logger.debug("... http limit reached..... ");
			uploadService.deleteBatchFromOdServer(backupBatch.getId(), policyName);
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "ABORTED", backupBatch.getDeviceUUID(),
					1981);
			batchUnderProcess.remove(batchId);
			deviceUUIDUnderProcess.remove(backupBatch.getDeviceUUID());

			long uploadedSize = 0;
			if (!StringUtils.isEmpty(backupBatch.getUploadedSize())) {
				uploadedSize = Long.parseLong(backupBatch.getUploadedSize());
			}
			logger.debug("....user storage limit reached ss... ");
			updateBatchAttempt(cloudId, backupBatch, isFirstAttempt, startOp, overLoad, licenseExpired);
			 
		} 
		else if(errorCode == StorageService.STATUS_LICENSE_EXPIRED) {
			logger.debug("... Cloud license Expired1..... ");
			utilServiceObj.updateLicenseExpiredBatchStatusInOdServer(backupBatch.getId(), policyName);
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), INTERRUPTED_STATUS, backupBatch.getDeviceUUID(), errorCode);
			batchUnderProcess.remove(batchId);
			deviceUUIDUnderProcess.remove(backupBatch.getDeviceUUID());
			logger.debug("... Cloud license Expired2..... ");
			updateBatchAttempt(cloudId, backupBatch, isFirstAttempt, startOp, overLoad, licenseExpired);
		}  else if (errorCode == 1996) {
			logger.debug("... overload limit reached .... ");
			utilServiceObj.updateDeferedBatchStatusInOdServer(backupBatch.getId(), policyName);
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), INTERRUPTED_STATUS, backupBatch.getDeviceUUID(), 1996);
			batchUnderProcess.remove(batchId);
			deviceUUIDUnderProcess.remove(backupBatch.getDeviceUUID());
			updateBatchAttempt(cloudId, backupBatch, isFirstAttempt, startOp, overLoad, licenseExpired);
			logger.debug("... overload limit reached .updated ... ");
		} else if (errorCode == Integer.parseInt(PAUSED_BACKUP_ERROR_CODE)) {
			logger.debug("... PAUSED_BACKUP_ERROR_CODE..... ");
			utilServiceObj.updateBatchStatusInOdServer(backupBatch.getId(), policyName);
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "PAUSED", backupBatch.getDeviceUUID(),
					errorCode);
			batchUnderProcess.remove(batchId);
			deviceUUIDUnderProcess.remove(backupBatch.getDeviceUUID());
			long uploadedSize = 0;
			if (!StringUtils.isEmpty(backupBatch.getUploadedSize())) {
				uploadedSize = Long.parseLong(backupBatch.getUploadedSize());
			}
			updateBatchAttempt(cloudId, backupBatch, isFirstAttempt, startOp, overLoad, licenseExpired);
		} else if (unassErrorCode == 543 || unassErrorCode == 544) {
			logger.debug("... Target unassigned..... ");
			uploadService.deleteBatchFromOdServer(backupBatch.getId(), policyName);
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), INTERRUPTED_STATUS,
					backupBatch.getDeviceUUID(), unassErrorCode);
			batchUnderProcess.remove(batchId);
			deviceUUIDUnderProcess.remove(backupBatch.getDeviceUUID());

			long uploadedSize = 0;
			if (!StringUtils.isEmpty(backupBatch.getUploadedSize())) {
				uploadedSize = Long.parseLong(backupBatch.getUploadedSize());
			}
			logger.debug("... Target unassigned... ");
			updateBatchAttempt(cloudId, backupBatch, isFirstAttempt, startOp, overLoad, licenseExpired);
		} else if (!allFilesCompleted && StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())) {
			// incase if all files not completed then compare with available files to confirm it is completed or not.
			logger.debug("... !allFilesCompleted && StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())..... ");
			fileInfoList = this.getDriveFileInfoFromListForBatchId(cloudval.getCloudId(), batchId,
					device.getDeviceUUID());
			if (CollectionUtils.isEmpty(fileInfoList)) {
				uploadService.deleteBatchFromOdServer(backupBatch.getId(), policyName);
				batchUnderProcess.remove(batchId);
				deviceUUIDUnderProcess.remove(backupBatch.getDeviceUUID());
				updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), COMPLETED, backupBatch.getDeviceUUID(), errorCode);

				if (deviceBackupOverView != null
						&& StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp())) {
					NotifierEmailBodyElement notifierEmailBodyElement = new NotifierEmailBodyElement();
					notifierEmailBodyElement.setCloudName(cloudval.getCloudName());
					notifierEmailBodyElement.setDeviceName(deviceBackupOverView.getDeviceName());

					logger.debug("...before mail1..." + backupBatch.getTotalNoOfFiles());
					BackupBatch batch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), batchId);
					if (batch != null) {
						logger.debug("...before mail batch f..." + batch.getTotalNoOfFiles());
						notifierEmailBodyElement.setNoOfFilesBackedUp(batch.getTotalNoOfFiles());
					}
					if (!StringUtils.isEmpty(batch.getUploadedSize())) {
						notifierEmailBodyElement
								.setTotalBackupSize(formatFileSize(Long.parseLong(batch.getUploadedSize())));
					} else {
						notifierEmailBodyElement.setTotalBackupSize("0");
					}
					String action = "first-backup-completed";
					if (isSharePoint) {
						action = "site-first-backup-completed";
					}
					sendEmail(action, deviceBackupOverView.getUserName(), deviceBackupOverView.getUserName(),
							deviceBackupOverView.getEmailId(), notifierEmailBodyElement,
							deviceBackupOverView.getDeviceUUID(), isSharePoint, deviceBackupOverView.getUserName());
				}
				long uploadedSize = 0;
				if (!StringUtils.isEmpty(backupBatch.getUploadedSize())) {
					uploadedSize = Long.parseLong(backupBatch.getUploadedSize());
				}
				
				updateBatchAttempt(cloudId, backupBatch, isFirstAttempt, startOp, overLoad, licenseExpired);
			}
		}
		
		// Runs after every outcome. It removes the START_BACKUP event entry for the device and
		// clears the storage-limit mail flag if the overview read at the start had it set, so that
		// a warning can be sent again later.
		utilServiceObj.deleteEventHubForDeviceUUID(cloudval.getCloudId(), backupBatch.getDeviceUUID(), "START_BACKUP");
		boolean isMailAlreadySent = deviceBackupOverView.isStorageLimitMailSent();
		if (isMailAlreadySent) {
			logger.debug("...update mail status.... ");
			this.utilServiceObj.updateUserLimitMailSent(cloudval.getCloudId(), deviceBackupOverView.getDeviceUUID(),
					false);
		}
	}

	/**
	 * Per-file worker that runs on the batch's pool. It refreshes the cloud and size limit, skips
	 * mail already backed up, then checks the stop flag, the user storage limit, the license,
	 * policy ownership and the overload limit. Only then does it upload and record the result.
	 * Exceptions thrown here are how processMessage learns why a batch must stop.
	 */
	private void uploadBatchFiles(String batchId, DriveFileInfo item, Cloud cloudval, BackupBatch backupBatch,
			String policyName, User user, String driveId, boolean fullBkp, boolean mailLinkGen, Device device, String token) {

		String destCollection = device.getDestCollection();
		String deviceUUID = device.getDeviceUUID();
		int cloudId = cloudval.getCloudId();
		item.setBackupBatchId(batchId);
		BackupBatch pbBkpBatch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), batchId);
		int errorCode = 0;
		cloudval = utilServiceObj.getCloud(cloudId);
		if (cloudval.isCloudSizeLimitReached()) {
			componentSettingServiceObj.updatePGOverloadLimitInComponentProperties(PCHelperConstant.getComponentName(), 1, "0");
			PCHelperConstant.setPGOverloadLimit("0");
		}
		if (pbBkpBatch != null) {
			if (StringUtils.isEmpty(pbBkpBatch.getErrorCode())) {
				errorCode = 0;
			} else {
				errorCode = Integer.parseInt(pbBkpBatch.getErrorCode());
			}
		}
		// Only non-full-backup mail items are checked for duplicates. In-place archive items
		// always count as existing. Other items exist when a backup image, a non-deleted image and
		// a matching path are all found, unless mail links are required and this image has none.
		if (item.isMail() && !item.isFullBackup()) {
			try {
				boolean fileAlreadyExists = false;
				logger.debug(item.isInPlaceArchive()+"..item-path...."+item.getItemPath());
				if(item.isInPlaceArchive()) {
					fileAlreadyExists = true;
				} else {
					BackUpImage bkpImage = utilServiceObj.getBackupImageForItemId(cloudId, item.getItemId(),
							destCollection, deviceUUID);
					if (bkpImage != null) {
						BackUpImage notDeletedImage = utilServiceObj.getBackupImageForItemIdWOStatus(cloudId,
								item.getItemId(), destCollection, deviceUUID);
						if (notDeletedImage != null && item.getItemPath().equalsIgnoreCase(bkpImage.getDevicePath())) {
							if(!mailLinkGen) {
								fileAlreadyExists = true;
							} else if(bkpImage.isMailLinkGenerated()){
								fileAlreadyExists = true;
							} else {
								fileAlreadyExists = false;
							}
						} else {
							fileAlreadyExists = false;
						}
					}
				}
				
				// An existing item is counted as one uploaded file of 0 bytes and removed from the
				// pending list, so it is not downloaded again. An exception during the check falls
				// through to a normal upload.
				if (fileAlreadyExists) {
					logger.debug(item.getId().toString() + "...mail-exists...." + item.getUserName() + "...." + fileAlreadyExists + "...");
					updateBackupBatch(backupBatch, cloudval, 1, Long.valueOf(0), item);
					uploadService.removeDriveItem(item.getId().toString(), item.isMail(), deviceUUID);
					return;
				}
			} catch (Exception e) {
				logger.error("---unable to check mail dup...");
			}
		}
		logger.debug(item.getId().toString() + "...mail-exists..later1.." + item.getUserName() + "...." + item.getItemPath());
		boolean isTomcatRunning = true;
		if (MemoryStore.get(IS_TOMCAT_RUNNING) != null) {
			isTomcatRunning = (boolean) MemoryStore.get(IS_TOMCAT_RUNNING);
		}
		// Returns without recording or removing the item when the server is stopping, so the item
		// stays pending for a later batch run.
		if (!isTomcatRunning) {
			logger.debug("......server is stopping...");
			errorCode = 1207;
			return;
		}
		DeviceBackupOverView deviceBackupOverView = utilServiceObj.getDeviceBkpOverviewForDeviceUUID(cloudval.getCloudId(), backupBatch.getDeviceUUID());
			// getFileSizeInMb converts the item's byte size to megabytes rounded to two decimals,
			// and that value is checked against the user's storage quota.
			double fileSizeInMb = getFileSizeInMb(item.getSize());
			boolean isUserStorageLimitReached = this.utilServiceObj.isUserO365StorageLimitReached(1, fileSizeInMb, backupBatch.getUserName(), backupBatch.getDeviceUUID());
			BaseController.printLogs(fileSizeInMb+"....is user Storage limit reached ..." + isUserStorageLimitReached, PCHelperConstant.isBrevityLogging());
			if (isUserStorageLimitReached) {
				int userSizeAllowed = 0;
				// The allowed size reported in the warning mail comes from the batch's office
				// policy, and only for the three office device types. Otherwise 0 is sent.
				if (device != null && StringUtils.equalsAnyIgnoreCase(device.getDeviceType(),
						Device.TYPE.ONEDRIVE.name(), Device.TYPE.OUTLOOK.name(), Device.TYPE.SHAREPOINT.name())) {
					OfficeBackupPolicy policy = backupBatch != null ? backupBatch.getOfficeBackupPolicy() : null;
					if (policy != null) {
						userSizeAllowed = policy.getUserSizeAllowed();
					}
				}
				logger.debug(".... user Storage limit reached ...");
				boolean isMailAlreadySent = deviceBackupOverView.isStorageLimitMailSent();
				// The overview's mail flag makes sure the warning mail is sent once. The flag is
				// set right after sending and cleared at the end of processMessage.
				if (!isMailAlreadySent) {
					sendWarningMail(cloudval.getCloudName(), backupBatch.getUserName(), userSizeAllowed,
							deviceBackupOverView.getDeviceName());
					utilServiceObj.updateUserLimitMailSent(cloudval.getCloudId(), deviceBackupOverView.getDeviceUUID(),
							true);
				}

				logger.error(backupBatch.getUserName() + ".... User Storage limit reached ..... ");
				errorCode = 449;
				logger.error("....stop the backup HTTP_USER_STORAGE_LIMIT_REACHED .....");
				updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), INTERRUPTED_STATUS,
						backupBatch.getDeviceUUID(), 1981);
			}
		if (errorCode == 0) {
			errorCode = getPrevBatchErrorCode(cloudval, batchId);
		}
		logger.debug(errorCode + "...errorcode for item.... " + batchId);
		// Throwing with this message makes processMessage map the failure to 1981 and abort the
		// batch.
		if (errorCode == 449) {
			throw new UserStorageLimitReachedException("user storage limit reached", errorCode);
		}

		// errorCode is replaced by the license result, so from here on it is either 1501 or 0.
		int licenseCode = vaildatedLicensceStatus(cloudval);
		if (licenseCode == StorageService.STATUS_LICENSE_EXPIRED) {
			errorCode = licenseCode;
		} else {
			errorCode = 0;
		}
		OfficeBackupPolicy backupPolicy = null;
		user = utilServiceObj.getUserInfoByName(cloudId, user.getUserName());
		// The policy is looked up by the overview's os type, using the user's policy name for that
		// type.
		if (deviceBackupOverView != null && Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(deviceBackupOverView.getOsType())) {
			backupPolicy = utilServiceObj.getOfficeBackupPolicy(cloudId, user.getOneDrivePolicyName(),"ODB");
		} else if (deviceBackupOverView != null && Device.TYPE.OUTLOOK.toString().equalsIgnoreCase(deviceBackupOverView.getOsType())) {
			backupPolicy = utilServiceObj.getOfficeBackupPolicy(cloudId, user.getExchangePolicyName(),"Exchange");
		} else if (deviceBackupOverView != null && Device.TYPE.SHAREPOINT.toString().equalsIgnoreCase(deviceBackupOverView.getOsType())) {
			backupPolicy = utilServiceObj.getOfficeBackupPolicy(cloudId, user.getSpPolicyName(),"Sharepoint");
		}

		// A policy owned by a different component rejects the file with the "storage limit
		// reached" message, which processMessage maps to 1996, deferring the batch. For example,
		// with component name "A" and a policy value of "B", the batch is deferred.
		if (!PCHelperConstant.getComponentName().equalsIgnoreCase(backupPolicy.getMsAppBluKrypt())) {
			logger.debug(PCHelperConstant.getComponentName() + "...wrong policy blukrypt...." + backupPolicy.getMsAppBluKrypt());
			logger.debug("....... overload limit reached for current threads.. .... ");
			throw new OverloadLimitReachedException("storage limit reached", errorCode);
		}
		logger.debug(errorCode + "....license code ...." + licenseCode);
		// An expired license throws with a message that processMessage's mapping does not match.
		// The batch's stored error code, re-read after the pass, then decides the outcome.
		if (errorCode > 0) {
			throw new BaseException("custom error", errorCode);
		}
		logger.debug(batchId + "...inside while loop after msg ... " + item);
		int statuscode = 200;
		UploadStatus status = null;
		// A zero overload limit, set for example when the cloud reaches its size limit, makes
		// every remaining file throw with the message that maps to 1996.
		if (PCHelperConstant.getPGOverloadLimit() <= 0) {
			logger.debug("....... overload limit reached for current threads.. .... ");
			throw new OverloadLimitReachedException("storage limit reached", errorCode);
		}

		if (errorCode <= 0) {
			try {
				status = downloadFile(item, user, driveId, token);
				statuscode = status.getStatus();
			} catch (Exception e) {
				logger.error("Failed to handle the message!", e);
				fileUnderProcess.remove(item.getItemId());
			}
			if (status != null) {
				// The item's size is replaced by the size reported by the upload, and that size is
				// what gets added to the batch totals below.
				item.setSize(status.getFileSize());
			}
			logger.debug(statuscode + ".... before deleting batchid check..... " + backupBatch.getId() + "...size..." + item.getSize());
			if (statuscode != 200) {
				logger.debug(item.isFailedFile() + "...failed case statuscode...." + statuscode);
				// Status 555 updates the failed-file counters with nothing uploaded and drops the
				// stored failed-file record.
				if (statuscode == 555) {
					updateBackupBatchFailedFile(backupBatch, cloudval, 0, 0L);
					this.utilServiceObj.removeFailedFile(item.getId().toString());
				} else {
					if (statuscode != 409) {
						updateTotalCount(cloudval.getCloudId(), backupBatch);
						updateBackupBatch(backupBatch, cloudval, 0, 0L, item);
					}
					logger.debug(item.isFailedFile() + "...failed case latest1 statuscode...." + statuscode + "...fullbkp..." + fullBkp);
					// Status 409 drops the failed-file record. A full backup counts the file as
					// uploaded with its size. Otherwise the file counts as zero and the batch
					// total count is updated.
					if (statuscode == 409) {
						this.utilServiceObj.removeFailedFile(item.getId().toString());
						if (fullBkp) {
							updateBackupBatch(backupBatch, cloudval, 1, item.getSize(), item);
						} else {
							updateBackupBatch(backupBatch, cloudval, 0, 0L, item);
							updateTotalCount(cloudval.getCloudId(), backupBatch);
						}
					} else {
						// Any other non-200 status adds one to the total count, records zero
						// uploaded, and stores the item as a failed file under the batch's policy.
						// The next first attempt for this device can re-queue it.
						uploadService.addFailedFiles(item, policyName);
					}
				}
			} else {
				updateBackupBatch(backupBatch, cloudval, 1, item.getSize(), item);
			}
			// Every path that reaches here removes the item from the pending list. That removal is
			// what lets processMessage's re-read list shrink and the batch loop finish.
			uploadService.removeDriveItem(item.getId().toString(), item.isMail(), deviceUUID);
			if(item.isPrevDeltaItem()) {
				this.utilServiceObj.removeFileInfoForPrevDeltaItem(item.getId().toString());
			}
			logger.debug(".. batch id completed...." + backupBatch.getId());
		}
	}

	public void updateTotalCount(int cloudId, BackupBatch backupBatch) {
		this.utilServiceObj.updateBackupBatchTotalCount(cloudId, backupBatch.getId().toString());
	}

	/**
	 * Never returns null; a null or empty result from the bridge becomes a new empty list.
	 */
	List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId, String deviceUUID) {
		List<DriveFileInfo> list = uploadService.getOneDriveFileInfoFromListForBatchId(cloudId, batchId, deviceUUID);
		if (CollectionUtils.isEmpty(list)) {
			return new ArrayList<>();
		}
		return list;
	}

	/**
	 * Sends a FILE item that is not a folder to the upload service and blocks for the result.
	 * Status 0 is retried every 10 s for as long as it persists. Graph 429 or 401 responses wait 2
	 * minutes and retry recursively, and any other failure or skipped item returns a fallback
	 * status.
	 */
	private UploadStatus downloadFile(DriveFileInfo item, User user, String driveId, String token)
			throws InterruptedException, ExecutionException {
		logger.debug("Message started! : " + Thread.currentThread().getName() + " ...  " + item.getItemId() + "....."
				+ item.getParentItemId());
		int statuscode = 0;
		UploadStatus uploadStatus = null;
		try {

			if (item.getOperation().equalsIgnoreCase("FILE") && !item.isFolder()) {
				Map<String, Object> arguments = new HashedMap();
				arguments.put("itemID", item.getItemId());
				arguments.put("parentItemID", item.getParentItemId());
				logger.debug(item.getBackupBatchId() + "...from info.. " + item.getParentItemId());
				arguments.put("messageID", item.getItemId());
				arguments.put("backupBatchId", item.getBackupBatchId());
				arguments.put("userName", item.getUserName());
				arguments.put("deviceUUID", item.getDeviceUUID());
				arguments.put("isSharePoint", item.isSharePoint());
				logger.debug(item.isMail() + "..$$$$ calculated path is " + item.getItemPath());
				arguments.put("file-path", item.getItemPath());
				arguments.put("file-name", item.getItemName());
				arguments.put("driveFileInfoId", item.getId().toString());
				arguments.put("isFullBackup", item.isFullBackup());
				
				arguments.put("isMail", item.isMail());
				arguments.put("isContact", item.isContact());
				arguments.put("isTasks", item.isTasks());
				arguments.put("isCalendar", item.isCalendar());
				arguments.put("versionId", item.getVersionId());
				arguments.put("isInPlaceArchive", item.isInPlaceArchive());
				
				// A missing user mail id is filled in from the User record. This changes the item
				// itself before its arguments are sent.
				if(StringUtils.isEmpty(item.getUserMailId())) {
					item.setUserMailId(user.getEmailId());
				}
				arguments.put("versionId", item.getVersionId());
				arguments.put("userMailId", item.getUserMailId());
				arguments.put("token", token);
				arguments.put("siteId", item.getSiteId());
				arguments.put("listId", item.getListId());
				arguments.put("driveId", driveId);
				arguments.put("o365LastModifiedTime", item.getO365LastModifiedTime());
				// The graph user id is only sent for mail, contact, task, calendar and in-place
				// archive items.
				if (item.isCalendar() == true || item.isMail() == true || item.isTasks() == true || item.isContact() == true || item.isInPlaceArchive()) {
					arguments.put("graphUserId", item.getGraphUserId());
				}
				
				// notifyService returns a future that get() blocks on, so each file holds its
				// worker thread until the upload service answers.
				do {
					CompletableFuture<UploadStatus> notifyService = uploadService.notifyService(arguments, null, user);
					uploadStatus = notifyService.get();
					if (uploadStatus.getStatus() != 200) {
						logger.debug(item.getItemName() + "....differror code..." + uploadStatus.getStatus());
					}
					if (uploadStatus.getStatus() == 0) {
						logger.debug("... error code is 0...sleep for 10 sec and retry.... ");
						Thread.sleep(10000);
					}
				} while (uploadStatus.getStatus() == 0);

					logger.debug("...............UPPLOAD STATUS ............... " + uploadStatus.getStatus());
					if (uploadStatus.getStatus() == 409) {
						logger.debug("...............409 UPPLOAD STATUS ............... ");
						statuscode = 234;
					}
					if (uploadStatus.getStatus() == 234) {
						statuscode = uploadStatus.getStatus();
					}
					if (uploadStatus != null && uploadStatus.getStatus() == 200) {
						statuscode = uploadStatus.getStatus();
					} else {
						logger.debug("..$%$%$%$%.file failed......" + item.getItemName());
					}

			}
			logger.debug(shutdown + ".... item processed v... " + item.getItemName() + "....");
			logger.debug(".... item processed path and subject... " + item.getSubject() + "...." + item.getItemPath());

		} catch (GraphServiceException e) {
			logger.error("... error response codecheck .... " + e.getResponseCode());
			if (e.getResponseCode() == 429 || e.getResponseCode() == 401) {
				logger.debug(".... retry .. after 2 mins.. ");
				Thread.sleep(2 * 60 * 1000);
				uploadStatus = downloadFile(item, user, driveId, token);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
			logger.error(item.getItemName() + "... unable to catch exception during download 1... " + ee.getMessage());
		}
		// The fallback status carries 234, which uploadBatchFiles treats as an ordinary failure
		// that goes to the failed-file list.
		if (uploadStatus == null) {
			uploadStatus = new UploadStatus(item.getItemId(), false, 234, 0L);
		}
		return uploadStatus;
	}

	/**
	 * Converts bytes to KB rounded up, then to MB with two decimals. For example, 1,500,000 bytes
	 * is 1464.84 KB, rounded up to 1465 KB, then 1465 / 1024 gives 1.43 MB. A null size gives 0.
	 */
	private double getFileSizeInMb(Long fileSize) {
		if (fileSize == null) {
			return 0;
		}
		long filesizeInKB = (long) Math.ceil(fileSize / 1024.00);
		return getSizeinMb(filesizeInKB);
	}

	/**
	 * Divides by 1024 and keeps two decimals. Locale.ROOT makes sure the formatter uses a dot, so
	 * parseDouble can read the result back under any default locale.
	 */
	public static double getSizeinMb(long size) {
		double m = size / 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.parseDouble(dec.format(m));
	}

	public void shutdown() {
		this.shutdown = true;
	}

	/**
	 * Turns a null or empty bridge result into a new list, so callers can call size and iterate
	 * without null checks.
	 */
	private List<DriveFileInfo> getDriveFileInfoFromListForBatchId(int cloudId, String batchId, String deviceUUID) {
		List<DriveFileInfo> list = uploadService.getDriveFileInfoFromListForBatchId(cloudId, batchId, deviceUUID);
		if (CollectionUtils.isEmpty(list)) {
			list = new ArrayList<DriveFileInfo>();
		}
		return list;
	}

	/**
	 * Adds the given file count and size to the stored batch, then re-reads it. If the
	 * "done/total" counts now show more uploaded than total, for example "101/100", the method
	 * rolls back one file and the size, removes the pending item and returns. Otherwise it copies
	 * the counts to the attempt and adds them to the overview.
	 */
	public void updateBackupBatch(BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles, Long size,
			DriveFileInfo item) {
		logger.debug("calling backup Batch ..." + backupBatchOdb.getNoOfFiles());
		try {
			int cloudId = cloud.getCloudId();
			// A null size becomes 0 so that both the database update and the negation in the
			// rollback get a number.
			if (size == null) {
				size = (long) 0;
			}
			this.utilServiceObj.updateBackupBatch(cloudId, backupBatchOdb.getId().toString(), uploadedFiles, size);
			BackupBatch backupBatch = this.utilServiceObj.getBackupBatchById(cloudId, backupBatchOdb.getId().toString());

			if (!StringUtils.isEmpty(backupBatch.getUploadedFiles())) {
				String[] parts = backupBatch.getUploadedFiles().split("/");
				try {
					Integer uploadedFilesLast = Integer.parseInt(parts[0]);
					Integer totalFiles = Integer.parseInt(parts[1]);
					logger.debug("...uploadedfiles..." + uploadedFilesLast + "/" + totalFiles);
					if (uploadedFilesLast > totalFiles) {
						this.utilServiceObj.updateBackupBatch(cloudId, backupBatchOdb.getId().toString(), -1, -size);
						uploadService.removeDriveItem(item.getId().toString(), item.isMail(),
								backupBatchOdb.getDeviceUUID());
						return;
					}
				} catch (Exception e1) {
					logger.trace("Exception  :" + e1);
					logger.error("Exception  :" + e1.getMessage());
				}
			}
			this.utilServiceObj.updateBackupAttempt(cloudId, backupBatch.getUploadedFiles(),
					backupBatchOdb.getId().toString());
			this.utilServiceObj.updateUplodedFilesInBackupOverView(cloudId, backupBatchOdb.getDeviceUUID(),
					uploadedFiles, size,backupBatchOdb.getTotalSizeToUpload());
			logger.debug("[backupBatch][" + backupBatchOdb.getUserName() + "][" + backupBatchOdb.getDeviceUUID() + "]["
					+ backupBatchOdb.getId() + "][" + backupBatchOdb.getStatus() + "]["
					+ backupBatchOdb.getBatchStartTimestamp() + "][" + backupBatchOdb.getBatchEndTimestamp() + "]");

		} catch (Exception e) {
			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());
		}
		logger.debug("end of calling backup Batch ...");
	}

	/**
	 * Same bookkeeping as updateBackupBatch, but it uses the failed-file counter update and does
	 * not check whether the counts have passed the total.
	 */
	public void updateBackupBatchFailedFile(BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles,Long size) {
		logger.debug("calling backup updateBackupBatchFailedFile ..." + backupBatchOdb.getNoOfFiles());
		try {
			int cloudId = cloud.getCloudId();
			if(size == null) {
				size = (long) 0;
			}
			this.utilServiceObj.updateBackupBatchFailedFile(cloudId, backupBatchOdb.getId().toString(), uploadedFiles,size);
			this.utilServiceObj.updateUplodedFilesInBackupOverView(cloudId, backupBatchOdb.getDeviceUUID(),
					uploadedFiles, size,backupBatchOdb.getTotalSizeToUpload());
			logger.debug("[backupBatch][" + backupBatchOdb.getUserName() + "][" + backupBatchOdb.getDeviceUUID() + "]["
					+ backupBatchOdb.getId() + "][" + backupBatchOdb.getStatus() + "]["
					+ backupBatchOdb.getBatchStartTimestamp() + "][" + backupBatchOdb.getBatchEndTimestamp() + "]");

		} catch (Exception e) {
			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());
		}
		logger.debug("end of calling backup Batch ...");
	}

	/**
	 * Only BACKUP jobs are handled. A missing overview is created from the device and nothing else
	 * is updated on that call. An existing overview gets start and end times, status, totals and
	 * remaining files, plus success statistics when the batch is COMPLETED.
	 */
	private void updateBackupOverview(int cloudId, String jobType, String deviceUUID, Device device, BackupBatch backupBatch, int errorCode) {
		logger.debug(".... job type..... " + jobType);
		if (BACKUP.equalsIgnoreCase(jobType)) {
			DeviceBackupOverView overView = this.utilServiceObj.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
			if (overView == null) {
				logger.debug(" No device backup ....");
				this.utilServiceObj.saveDeviceBackupOverView(cloudId, device);
			} else {
				logger.debug(backupBatch + " update device backup ...." + backupBatch.getBatchStartTimestamp());
				if (StringUtils.isEmpty(overView.getFirstBkpStartTime())) {
					String firstBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
					overView.setFirstBkpStartTime(firstBkpStartTime);
				}

				String lastBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
				overView.setLastBkpStartTime(lastBkpStartTime);
				// A batch without an end timestamp is given the current time as its last end time.
				if (backupBatch.getBatchEndTimestamp() > 0) {
					overView.setLastBkpEndTime(getDateInFormat(backupBatch.getBatchEndTimestamp()));
				} else {
					overView.setLastBkpEndTime(getDateInFormat(System.currentTimeMillis()));
				}
				overView.setLastBkpStatus(backupBatch.getStatus());

				overView.setTotalNoOfFiles(backupBatch.getTotalNoOfFiles());
				logger.debug("TotalNoOfFiles : " + backupBatch.getTotalNoOfFiles() + " UploadedFiles : "
						+ backupBatch.getUploadedFiles());
				overView.setNoOfFilesRemaining(
						getNoOfFilesRemaining(backupBatch.getTotalNoOfFiles(), backupBatch.getUploadedFiles()));
				logger.debug(overView.getNoOfSuccessfulBackups() + "Backup/Restore Status*" + backupBatch.getStatus()
						+ "**");
				logger.debug(errorCode + "...noofsuccessfulbkps... " + overView.getNoOfSuccessfulBackups());
				if (COMPLETED.equalsIgnoreCase(backupBatch.getStatus())) {
					String lastSuccessfulBkp = getDateInFormat(backupBatch.getBatchEndTimestamp());
					overView.setLastSuccessfulBkp(lastSuccessfulBkp);
					overView.setLastSuccessfulBackupStartTime(backupBatch.getBatchStartTimestamp());
					overView.setLastSuccessfulBackupEndTime(backupBatch.getBatchEndTimestamp());

					logger.debug(device.getUserName() + " @#@# Backup  Completed ........." + device.getDeviceName());
					logger.debug("...totalfilllll....." + backupBatch.getUploadedFiles() + "..."
							+ backupBatch.getTotalNoOfFiles());
					// Each completed batch adds one to the success count. The first-backup end
					// time is taken from getFirstBackupEndDate, or from this completion when that
					// returns null.
					long noOfSuccessfulBackups = overView.getNoOfSuccessfulBackups();
					overView.setNoOfSuccessfulBackups(noOfSuccessfulBackups + 1);
					if (StringUtils.isEmpty(overView.getFirstBkpEndTime())) {
						logger.debug(" ..firstbkp empty....");
						Long firstBkpEndTime = utilServiceObj.getFirstBackupEndDate(cloudId, device.getUserName(),
								device.getDeviceUUID());
						logger.debug(" ..firstbkp empty...." + firstBkpEndTime);
						if (firstBkpEndTime != null) {
							String firstSuccessfulEndBkp = getDateInFormat(firstBkpEndTime);
							overView.setFirstBkpEndTime(firstSuccessfulEndBkp);
						} else {
							overView.setFirstBkpEndTime(lastSuccessfulBkp);
						}
						if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
							// The uploaded size is stored divided by 1024. For example, 5,242,880
							// becomes 5120.
							overView.setFirstFullBkpTotalSizeOfFiles(
									Long.parseLong(backupBatch.getUploadedSize()) / 1024);
						} else {
							overView.setFirstFullBkpTotalSizeOfFiles(0L);
						}
						overView.setFirstFullBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));
					}

					if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
						overView.setLastSucessfulBkpTotalSizeOfFiles(Long.parseLong(backupBatch.getUploadedSize()) / 1024);
					} else {
						overView.setLastSucessfulBkpTotalSizeOfFiles(0L);
					}
					overView.setLastSucessfulBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));
					overView.setCurrentlyRunningBkpNoOfFiles(0L);
					overView.setCurrentlyRunningBkpTotalSizeOfFiles(0L);
				}
				overView.setReason(backupBatch.getErrorCode());
				// An ABORTED batch clears the currently-running counters, just as a completed
				// batch does.
				if (!StringUtils.isEmpty(backupBatch.getStatus()) && backupBatch.getStatus().equals("ABORTED")) {
					overView.setCurrentlyRunningBkpNoOfFiles(0L);
					overView.setCurrentlyRunningBkpTotalSizeOfFiles(0L);
				}
				overView.setTotalSizeToUpload(backupBatch.getTotalSizeToUpload());
				logger.debug("...end noofsuccessfulbkps... " + overView.getNoOfSuccessfulBackups());
				this.utilServiceObj.updateDeviceBackupOverView(cloudId, overView);

			}
		}
	}

	/**
	 * Returns the uploaded part of "done/total". For example, "7/10" gives 7, and an empty value
	 * is treated as "0/0", giving 0.
	 */
	long getActualUploadedFiles(String uploadedFiles) {
		if (StringUtils.isEmpty(uploadedFiles)) {
			uploadedFiles = "0/0";
		}
		String[] parts = uploadedFiles.split("/");
		return Long.parseLong(parts[0]);
	}

	/**
	 * Saves a STARTED record under the server batch's id. Its total is the larger of the batch's
	 * file count and totalFiles, and its uploaded value is "uploaded/total". For example, a file
	 * count of 80, totalFiles of 108 and 40 uploaded give "108" and "40/108". The method then
	 * updates the overview and clears START_BACKUP. On failure, the partly filled object is still
	 * returned.
	 */
	public BackupBatch startBackupBatch(BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles, long totalFiles,
			int errorCode, long batchStartTimestamp, boolean fullBackup, String uploadedSize) {
		String cloudName = cloud.getCloudName();
		logger.debug(uploadedSize + "calling start backup Batch ..." + uploadedFiles);
		BackupBatch backupBatch = new BackupBatch();
		try {
			int cloudId = cloud.getCloudId();
			cloudName = cloud.getCloudName();
			String jobType = BACKUP;
			String totalNoOfFiles = backupBatchOdb.getNoOfFiles() + "";
			String deviceUUID = backupBatchOdb.getDeviceUUID();
			String status = STARTED;
			logger.debug(" ************ " + backupBatchOdb.getErrorCode());
			Device device = this.utilServiceObj.getDeviceForUUID(cloudId, deviceUUID);
			if (!StringUtils.isEmpty(totalNoOfFiles)) {
				int tot = Integer.parseInt(totalNoOfFiles);
				if (tot < totalFiles) {
					totalNoOfFiles = totalFiles + "";
				}
			}
			backupBatch.setId(backupBatchOdb.getId());
			backupBatch.setUserName(backupBatchOdb.getUserName());
			backupBatch.setDeviceName(backupBatchOdb.getDeviceName());
			backupBatch.setDeviceUUID(deviceUUID);
			backupBatch.setStatus(status);
			backupBatch.setJobType(jobType);
			backupBatch.setBatchStartTimestamp(batchStartTimestamp);
			backupBatch.setTotalNoOfFiles(totalNoOfFiles);
			backupBatch.setUploadedFiles(uploadedFiles + "/" + totalNoOfFiles);
			// The device record's name replaces the name copied from the server batch just above.
			backupBatch.setDeviceName(device.getDeviceName());
			backupBatch.setBatchEndTimestamp(System.currentTimeMillis());
			backupBatch.setNoOfFiles(totalFiles);
			backupBatch.setErrorCode(backupBatchOdb.getErrorCode());
			backupBatch.setUploadedSize(uploadedSize);
			backupBatch.setTotalSizeToUpload(backupBatchOdb.getTotalSizeToUpload());
			backupBatch.setFullBackup(fullBackup);
			this.utilServiceObj.saveBackupBatch(cloudId, backupBatch);
			 
			logger.debug(backupBatchOdb.getErrorCode()+".... sleep for 7 sec..." +  backupBatch.getBatchStartTimestamp());
		 
			logger.debug("[backupBatch][" + backupBatch.getUserName() + "][" + backupBatch.getDeviceUUID()
					+ "][" + backupBatch.getId() + "][" + backupBatch.getStatus() + "]["
					+ backupBatch.getBatchStartTimestamp() + "][" + backupBatch.getBatchEndTimestamp() + "]");
			logger.debug(" before updateoverview..");
			updateBackupOverview(cloudId, jobType, deviceUUID, device, backupBatch, errorCode);  
			utilServiceObj.deleteEventHubForDeviceUUID(cloudId, deviceUUID, "START_BACKUP");
			logger.debug(" after updateoverview..");
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());
		}
		logger.debug("end of calling method backup Batch ...");
		return backupBatch;
	}

	/**
	 * Keeps the attempt history for a batch. A first attempt appends a STARTED attempt. Overload
	 * or license expiry closes or extends the last attempt as interrupted. Otherwise the last
	 * attempt is closed with the batch's state, or a new one is appended while the batch is
	 * STARTED, and a restart is recorded when startOp is set.
	 */
	private void updateBatchAttempt(int cloudId, BackupBatch batch, boolean isFirstAttempt, boolean startOp,
			boolean overLoad, boolean licenseExpired) {
		try {
			BackupBatch backupBatch = utilServiceObj.getBackupBatchById(cloudId, batch.getId().toString());
			if (backupBatch != null) {
				logger.debug(
						isFirstAttempt + "........updateBatchAttempt.status........" + backupBatch.getStatus());
				String batchId = backupBatch.getId().toString();
				if (isFirstAttempt) {
					BackupAttempt attempt = new BackupAttempt();
					BeanUtils.copyProperties(backupBatch, attempt);
					attempt.setBatchId(batchId);
					attempt.setStatus(STARTED);
					attempt.setBatchStartTimestamp(System.currentTimeMillis());
					attempt.setId(null);
					attempt.setErrorCode("0");
					utilServiceObj.saveBackupAttempt(cloudId, attempt);
				} else if (overLoad == true || licenseExpired == true) {
					BackupAttempt bkpAttempt = utilServiceObj.getLastBackupAttemptById(cloudId, batchId);
					logger.debug(backupBatch.getErrorCode() + "........overLoad........" + bkpAttempt);
					// After a SCANNING or INTERRUPTED attempt, a new attempt is appended instead
					// of changing the old one. It is copied from the batch with error 1996, zero
					// file counts and the batch's current status and counters.
					if (bkpAttempt != null && ("SCANNING".equalsIgnoreCase(bkpAttempt.getStatus())
							|| INTERRUPTED_STATUS.equalsIgnoreCase(bkpAttempt.getStatus()))) {
						logger.debug("....stats Type..."+bkpAttempt.getStatus());
						bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
						BackupAttempt attempt = new BackupAttempt();
						BeanUtils.copyProperties(backupBatch, attempt);
						attempt.setBatchId(batchId);
						attempt.setId(null);
						attempt.setBatchStartTimestamp(System.currentTimeMillis());
						attempt.setErrorCode("1996");
						attempt.setStatus(INTERRUPTED_STATUS);
						attempt.setBatchEndTimestamp(System.currentTimeMillis());
						attempt.setNoOfFiles(0L);
						attempt.setTotalNoOfFiles(0L);
						String currentUploadedFilesStatus = "";
						int uploadedFiles = 0;
						int updatedUploadedFiles = 0;
						if (StringUtils.isEmpty(attempt.getUploadedFiles())) {
							currentUploadedFilesStatus = uploadedFiles + "/" + attempt.getTotalNoOfFiles();
						} else {
							String[] parts = backupBatch.getUploadedFiles().split("/");
							try {
								Integer prevBkpFiles = Integer.parseInt(parts[0]);
								if (prevBkpFiles != null) {
									updatedUploadedFiles = uploadedFiles + prevBkpFiles;
								}
								currentUploadedFilesStatus = updatedUploadedFiles + "/" + attempt.getTotalNoOfFiles();
							} catch (Exception e1) {
								logger.trace("Exception  :" + e1);
								logger.error("Exception  :" + e1.getMessage());
							}
						}
						logger.debug(backupBatch.getUploadedFiles() + ".......currentUploadedFilesStatus......"
								+ currentUploadedFilesStatus);
						logger.debug(attempt.getId() + ".......currentUploadedFilesStatus backupbatch......"
								+ backupBatch.getStatus());
						attempt.setUploadedFiles(backupBatch.getUploadedFiles());
						attempt.setUploadedSize(backupBatch.getUploadedSize());
						attempt.setStatus(backupBatch.getStatus());
						utilServiceObj.saveBackupAttempt(cloudId, attempt);
						logger.debug("....SCANNING Type completed...");
					}  else if (bkpAttempt != null) {
						logger.debug(backupBatch.getUploadedFiles() + "........overLoad.attempt......." + bkpAttempt.getUploadedSize());
						// Any other last attempt gets 1501 when the license expired, 1996 unless
						// the batch is PAUSED, and otherwise the batch's own code. It is then
						// marked INTERRUPTED.
						if(licenseExpired) {
							bkpAttempt.setErrorCode("1501");
						} else if (!"PAUSED".equalsIgnoreCase(backupBatch.getStatus())) {
							bkpAttempt.setErrorCode("1996");
						} else {
							bkpAttempt.setErrorCode(backupBatch.getErrorCode());
						}
						bkpAttempt.setUploadedSize(bkpAttempt.getUploadedSize());
						bkpAttempt.setStatus(INTERRUPTED_STATUS);
						bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
						bkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
						utilServiceObj.saveBackupAttempt(cloudId, bkpAttempt);
					}
				} else {
					if (!backupBatch.getStatus().equals(STARTED)) {
						BackupAttempt bkpAttempt = utilServiceObj.getLastBackupAttemptById(cloudId, batchId);
						logger.debug(backupBatch.getErrorCode() + ".........attempt vla........" + bkpAttempt.toString());
						if (bkpAttempt != null) {
							// Closing an attempt that was still SCANNING clears its error code to
							// "0"; other attempts take the batch's error code.
							if (bkpAttempt.getStatus().equalsIgnoreCase("SCANNING")) {
								bkpAttempt.setErrorCode("0");
							} else {
								bkpAttempt.setErrorCode(backupBatch.getErrorCode());
							}
							bkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
							bkpAttempt.setStatus(backupBatch.getStatus());
							bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
							bkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
							bkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
							utilServiceObj.saveBackupAttempt(cloudId, bkpAttempt);
						}
						if (bkpAttempt != null && startOp && bkpAttempt.getStatus().equalsIgnoreCase(STARTED)) {
							logger.debug("...update code ..." + backupBatch.getErrorCode());
							utilServiceObj.updateAttemptForRestart(cloudId, bkpAttempt.getId(), backupBatch.getErrorCode());
						}
					} else {
						BackupAttempt attempt = utilServiceObj.getLastBackupAttemptById(cloudId, batchId);
						logger.debug(startOp + ".." + "." + attempt.getStatus() + ".........attempt..new logic......" + attempt.toString());
						if (attempt != null) {
							BackupAttempt lastBkpAttempt = new BackupAttempt();
							BeanUtils.copyProperties(backupBatch, lastBkpAttempt);
							lastBkpAttempt.setBatchStartTimestamp(System.currentTimeMillis());
							lastBkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
							lastBkpAttempt.setNoOfFiles(0L);
							lastBkpAttempt.setTotalNoOfFiles(0L);
							lastBkpAttempt.setBatchId(batchId);
							lastBkpAttempt.setId(null);
							String currentUploadedFilesStatus = "";
							int uploadedFiles = 0;
							int updatedUploadedFiles = 0;
							if (StringUtils.isEmpty(lastBkpAttempt.getUploadedFiles())) {
								currentUploadedFilesStatus = uploadedFiles + "/"
										+ lastBkpAttempt.getTotalNoOfFiles();
							} else {
								String[] parts = backupBatch.getUploadedFiles().split("/");
								try {
									Integer prevBkpFiles = Integer.parseInt(parts[0]);
									if (prevBkpFiles != null) {
										updatedUploadedFiles = uploadedFiles + prevBkpFiles;
									}
									currentUploadedFilesStatus = updatedUploadedFiles + "/" + lastBkpAttempt.getTotalNoOfFiles();
								} catch (Exception e) {
									logger.trace("Exception  :" + e);
									logger.error("Exception  :" + e.getMessage());
								}
							}
							logger.debug(backupBatch.getUploadedFiles() + ".......currentUploadedFilesStatus......"
									+ currentUploadedFilesStatus);
							logger.debug(lastBkpAttempt.getId() + ".......currentUploadedFilesStatus backupbatch......"
									+ backupBatch.getStatus());
							lastBkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
							lastBkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
							lastBkpAttempt.setStatus(backupBatch.getStatus());
							utilServiceObj.saveBackupAttempt(cloudId, lastBkpAttempt);
						}
						// On a start, when the last attempt is still STARTED, the newest attempt
						// is removed if the earlier listed attempt was PAUSED. Otherwise
						// updateAttemptForRestart is called. A lookup failure counts as not
						// paused.
						if (attempt != null && startOp && attempt.getStatus().equalsIgnoreCase(STARTED)) {
							logger.debug("....inside interrupted....." + batchId);
							List<BackupAttempt> list = utilServiceObj.getLastTwoBackupAttemptById(cloudId, batchId);
							boolean prevPause = false;
							if (!CollectionUtils.isEmpty(list)) {
								try {
									BackupAttempt backupAttemptOne = list.get(0);
									BackupAttempt backupAttempt = list.get(2);
									logger.debug(backupAttempt.getId().toString() + "...attempt first..." + 
											backupAttempt.getStatus());
									if (backupAttempt.getStatus().equalsIgnoreCase("PAUSED")) {
										prevPause = true;
									}
									if (backupAttemptOne != null && prevPause) {
										utilServiceObj.removebkpAttempt(cloudId, backupAttemptOne.getId());
									}

								} catch (Exception e) {
									logger.error("....unable to search....." + e.getMessage());
								}
							}
							if (!prevPause) {
								utilServiceObj.updateAttemptForRestart(cloudId, attempt.getId(),
										backupBatch.getErrorCode());
							}
						}
					}
				}

			} else {
				logger.debug("...else attempt..... ");
			}
		} catch (Exception e) {
			logger.trace("Error failed to save BackupAttempt ..." + e);
			logger.error("Error failed to save BackupAttempt ..." + e);
		}
	}

	/**
	 * Returns total minus done from "done/total". For example, "40/100" gives "60". An empty value
	 * becomes "0/total", giving the total, and a parse failure gives "0".
	 */
	private String getNoOfFilesRemaining(String totalNoOfFilesFromBatch, String uploadedFilesBatch) {
		Integer noOfFilesRemaining = 0;
		logger.debug(" Files ********************** " + uploadedFilesBatch);
		if (StringUtils.isEmpty(uploadedFilesBatch)) {
			uploadedFilesBatch = "0/" + totalNoOfFilesFromBatch;
		}
		String[] parts = uploadedFilesBatch.split("/");
		try {
			Integer actualNoOfFiles = Integer.parseInt(parts[1]);
			Integer noOfFilesBackedup = Integer.parseInt(parts[0]);
			noOfFilesRemaining = actualNoOfFiles - noOfFilesBackedup;
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}
		return noOfFilesRemaining.toString();
	}

	/**
	 * A new formatter is created on each call because SimpleDateFormat is not thread-safe and this
	 * runs on several pool threads. The output is day, abbreviated month, year and 24-hour time in
	 * the default time zone.
	 */
	private String getDateInFormat(Long timestamp) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		Date date = new Date(timestamp);
		return dateFormat.format(date);
	}

	/**
	 * Holds the values for completion mails. sendEmail reads the cloud name, device name, file
	 * count and total size from it.
	 */
	class NotifierEmailBodyElement {
		private int cloudId;
		private String cloudName;
		private String userName;
		private String deviceName;
		private String restoreDeviceName;
		private String restoreFolder;
		private String noOfFilesBackedUp;
		private String totalBackupSize;
		private boolean notifyAllAdmins;

		public String getDeviceName() {
			return deviceName;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}

		public String getRestoreDeviceName() {
			return restoreDeviceName;
		}

		public void setRestoreDeviceName(String restoreDeviceName) {
			this.restoreDeviceName = restoreDeviceName;
		}

		public String getRestoreFolder() {
			return restoreFolder;
		}

		public void setRestoreFolder(String restoreFolder) {
			this.restoreFolder = restoreFolder;
		}

		public String getTotalBackupSize() {
			return totalBackupSize;
		}

		public void setTotalBackupSize(String totalBackupSize) {
			this.totalBackupSize = totalBackupSize;
		}

		public String getNoOfFilesBackedUp() {
			return noOfFilesBackedUp;
		}

		public void setNoOfFilesBackedUp(String noOfFilesBackedUp) {
			this.noOfFilesBackedUp = noOfFilesBackedUp;
		}

		public boolean isNotifyAllAdmins() {
			return notifyAllAdmins;
		}

		public void setNotifyAllAdmins(boolean notifyAllAdmins) {
			this.notifyAllAdmins = notifyAllAdmins;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public int getCloudId() {
			return cloudId;
		}

		public void setCloudId(int cloudId) {
			this.cloudId = cloudId;
		}

		public String getCloudName() {
			return cloudName;
		}

		public void setCloudName(String cloudName) {
			this.cloudName = cloudName;
		}
	}

	/**
	 * Synchronized, so only one task claims a batch at a time, and the sleeps below also hold the
	 * lock. An empty queue is reloaded after 20 s, and if it is still empty the method waits 10 s
	 * and returns null. The head batch is removed from the queue and claimed.
	 */
	private synchronized ODBBackupBatch getBackupBatchFromOneDriveServer() {
		int cloudId = 1;
		BaseController.printLogs("... inside getBackupBatchFromOneDriveServer... ",
				PCHelperConstant.isBrevityLogging());
		if (CollectionUtils.isEmpty(batchList)) {
			sleepTwentySeconds();
			batchList = getBatchFromList(cloudId, false, false);
			if (CollectionUtils.isEmpty(batchList)) {
				try {
					BaseController.printLogs("...batch Completed ... ", PCHelperConstant.isBrevityLogging());
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
				return null;
			}
		}
		ODBBackupBatch backupBatch = batchList.get(0);
		if (backupBatch != null) {
			// A batch whose id or device is already claimed is dropped from the queue and the next
			// head is tried. Dropped batches come back only when the queue is next reloaded.
			if (batchUnderProcess.contains(backupBatch.getId().toString())
					|| deviceUUIDUnderProcess.contains(backupBatch.getDeviceUUID())) {
				batchList.remove(backupBatch);
				return this.getBackupBatchFromOneDriveServer();
			}
			batchList.remove(backupBatch);
			batchUnderProcess.add(backupBatch.getId().toString());
			deviceUUIDUnderProcess.add(backupBatch.getDeviceUUID());
		}
		logger.debug("...after bkp batch list size....." + batchList.size());
		return backupBatch;
	}

	/**
	 * The timer fires every second on its single Timer thread, and pool.take blocks until some
	 * task completes. The effect is one replacement submission per finished task. Exceptions are
	 * logged and the next run keeps going.
	 */
	public void checkThreadStatusAndStartUpload(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {
		if (backupTimer == null) {
			backupTimer = new Timer();
		}

		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {
				public void run() {
					try {
						BaseController.printLogs("Check the task is completed>>>>>>>>",
								PCHelperConstant.isBrevityLogging());
						Future<String> future = pool.take();
						if (future.isDone()) {
							BaseController.printLogs("Thread is completed so assign new task>>>>>>>>>>>",
									PCHelperConstant.isBrevityLogging());
							callUploadFiles(cloud, executor, pool);
						}
					} catch (Exception e) {
						e.printStackTrace();
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}
				}

			};
			backupTimer.schedule(backupTimerTask, 1000, 1000);
		}
	}

	/**
	 * For every policy of this component, fetches its batches, copies each with the policy name
	 * and policy attached, and keeps those whose device and user exist and whose os type is
	 * ONEDRIVE, OUTLOOK or SHAREPOINT. The result replaces the static batchList when
	 * pgOVerLoadLimit is true. Otherwise it is appended to the existing list.
	 */
	private List<ODBBackupBatch> getBatchFromList(int cloudId, boolean pgOVerLoadLimit, boolean retryDeferredBatch) {
		List<OfficeBackupPolicy> list = utilServiceObj.getPolicyForBluKrypt(cloudId);
		if (pgOVerLoadLimit) {
			batchList = new ArrayList<>();
		}
		for (OfficeBackupPolicy officeBackupPolicy : list) {
			List<ODBBackupBatch> batchListVal = uploadService.getODBBatchList(cloudId,
					officeBackupPolicy.getPolicyName(), retryDeferredBatch);
			logger.debug(officeBackupPolicy.getPolicyName() + "...policyandfiles.." + batchListVal.size());
			if (batchList == null) {
				batchList = new ArrayList<ODBBackupBatch>();
			}
			Collections.sort(batchListVal, Comparator.comparing(ODBBackupBatch::getBatchStartTimestamp));
			for (ODBBackupBatch backupBatch : batchListVal) {
				ODBBackupBatch newBackupBatch = new ODBBackupBatch();
				BeanUtils.copyProperties(backupBatch, newBackupBatch);
				newBackupBatch.setOdbPolicyName(officeBackupPolicy.getPolicyName());
				newBackupBatch.setOfficeBackupPolicy(officeBackupPolicy);
				boolean odbEnabled = false;
				// All three enable flags test the same condition, namely that the policy's
				// getMsAppBluKrypt equals this component's name. The type match below therefore
				// only decides which os types are accepted.
				if (!StringUtils.isEmpty(officeBackupPolicy.getMsAppBluKrypt()) && PCHelperConstant
						.getComponentName().equalsIgnoreCase(officeBackupPolicy.getMsAppBluKrypt())) {
					odbEnabled = true;
				}

				boolean mailEnabled = false;
				if (!StringUtils.isEmpty(officeBackupPolicy.getMsAppBluKrypt()) && PCHelperConstant
						.getComponentName().equalsIgnoreCase(officeBackupPolicy.getMsAppBluKrypt())) {
					mailEnabled = true;
				}
				
				boolean spEnabled = false;
				if (!StringUtils.isEmpty(officeBackupPolicy.getMsAppBluKrypt()) && PCHelperConstant
						.getComponentName().equalsIgnoreCase(officeBackupPolicy.getMsAppBluKrypt())) {
					spEnabled = true;
				}
				
				Device device = utilServiceObj.getDeviceForUUID(cloudId, backupBatch.getDeviceUUID());
				if (device == null) {
					continue;
				}
				User userObj = utilServiceObj.getUserInfoByName(cloudId, backupBatch.getUserName());
				if (userObj == null) {
					continue;
				}
				if (odbEnabled && device != null
						&& Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(device.getOsType())) {
					batchList.add(newBackupBatch);
				} else if (mailEnabled && device != null
						&& Device.TYPE.OUTLOOK.toString().equalsIgnoreCase(device.getOsType())) {
					batchList.add(newBackupBatch);
				} else if (spEnabled && device != null
						&& Device.TYPE.SHAREPOINT.toString().equalsIgnoreCase(device.getOsType())) {
					batchList.add(newBackupBatch);
				}
			}
		}
		if (CollectionUtils.isEmpty(batchList)) {
			batchList = new ArrayList<ODBBackupBatch>();
		} else {
			// The final sort puts the oldest batch start timestamp first, so
			// getBackupBatchFromOneDriveServer takes the oldest batch first.
			Collections.sort(batchList, Comparator.comparing(ODBBackupBatch::getBatchStartTimestamp));
		}
		int j = 0;
		for (ODBBackupBatch batch : batchList) {
			logger.debug(j + "...batchorder...." + batch.getUserName() + "...." + batch.getDeviceUUID());
			j++;
		}
		logger.debug("......batchlisttoprocess....." + batchList.size());
		return batchList;
	}

	/**
	 * Writes the status and error code to the stored batch, then re-reads it and sets the status
	 * on the re-read copy before the overview is updated from it.
	 */
	private void updateBatchAndOverview(int cloudId, ObjectId backupBatchId, String status, String deviceUUID,
			int errorCode) {
		utilServiceObj.updateBackupBatch(cloudId, backupBatchId, status, errorCode);
		Device device = utilServiceObj.getDeviceForUUID(cloudId, deviceUUID);
		BackupBatch backupBatch = utilServiceObj.getBackupBatchById(cloudId, backupBatchId.toString());
		backupBatch.setStatus(status);
		updateBackupOverview(cloudId, BACKUP, deviceUUID, device, backupBatch, errorCode);
	}

	private void sleepTwentySeconds() {
		try {
			BaseController.printLogs("... going to sleep for 20 sec..", PCHelperConstant.isBrevityLogging());
			Thread.sleep(20000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The license is active only when the validity period has not yet passed and the status code
	 * is exactly "ACTIVE", with case mattering. A past validity or any other status gives 1501.
	 */
	private int vaildatedLicensceStatus(Cloud cloud) {
		if ((cloud.getValidityPeriod() >= System.currentTimeMillis())
				&& (cloud.getStatusCode().equals("ACTIVE"))) {
			return STATUS_LICENSE_ACTIVE;
		}
		return STATUS_LICENSE_EXPIRED;
	}


	/**
	 * Posts a JSON limit-reached mail request to the configured base URL for this cloud. The token
	 * header is added only when the generated token is not blank. The quota is sent as text, so 0
	 * becomes "0.0". An IOException is logged and not rethrown.
	 */
	private void sendWarningMail(String cloudName, String userName, double userStorageQuata, String deviceName) {
		try {
			logger.debug(".. user limit reached mail start....");
			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/" + cloudName
					+ "/mail";
			CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("isInternalCall", "true");
			int cloudId = 1;
			String token = this.utilService.generateToken(cloudId, cloudName);
			if (null != token && !token.isBlank()) {
				httpPost.setHeader("token", token);
			}
			JSONObject emailDetails = new JSONObject();
			emailDetails.put("actionBy", userName);
			emailDetails.put("action", "backup-limit-reached");
			emailDetails.put("actionOn", userName);
			emailDetails.put("deviceName", deviceName);
			emailDetails.put("customMailMessage", String.valueOf(userStorageQuata));
			emailDetails.put("toAdmins", true);
			emailDetails.put("toUser", true);
			StringEntity params = new StringEntity(emailDetails.toString());
			httpPost.setEntity(params);
			CloseableHttpResponse response = httpclient.execute(httpPost);
			logger.debug("user limit reached mail Send mail result status code :", response);
		} catch (IOException e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		}
	}

	/**
	 * The two branches differ only in the endpoint, "/sites/mail" versus "/mail", and in that the
	 * site branch also sends userName. The file count goes both in a header and in the body.
	 */
	private void sendEmail(String action, String actionOn, String actionBy, String emailId,
			NotifierEmailBodyElement bodyElement, String deviceUUID, boolean isSharepoint, String siteName) {
		try {
			if (isSharepoint == true) {
				logger.debug(
						bodyElement.getNoOfFilesBackedUp() + ".. first email12 completion...." + bodyElement.getTotalBackupSize());
				String url = PCHelperConstant.getPropertyFileValueForParacloudUrl().trim() + "/paracloud/cloud/" + bodyElement.getCloudName()
						+ "/sites/mail";
				logger.debug(bodyElement.getNoOfFilesBackedUp() + ".. first email url with dev details s...." + url);
				CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-Type", "application/json");
				httpPost.setHeader("isInternalCall", "true");
				httpPost.setHeader("bkupsDone", String.valueOf(bodyElement.getNoOfFilesBackedUp()));

				int cloudId = 1;
				String cloudName = bodyElement.getCloudName();
				String token = this.utilService.generateToken(cloudId, cloudName);
				if (null != token && !token.isBlank()) {
					httpPost.setHeader("token", token);
				}
				JSONObject emailDetails = new JSONObject();
				emailDetails.put("actionBy", actionBy);
				emailDetails.put("action", action);
				emailDetails.put("actionOn", actionOn);
				emailDetails.put("toUser", true);
				emailDetails.put("deviceUUID", deviceUUID);
				emailDetails.put("userName", siteName);
				emailDetails.put("customMailMessage", String.valueOf(bodyElement.getTotalBackupSize()));
				emailDetails.put("deviceName", String.valueOf(bodyElement.getDeviceName()));
				emailDetails.put("totalStorageUtilized", String.valueOf(bodyElement.getTotalBackupSize()));
				emailDetails.put("bkupsDone", String.valueOf(bodyElement.getNoOfFilesBackedUp()));
				emailDetails.put("toAdmins", true);
				StringEntity params = new StringEntity(emailDetails.toString());
				httpPost.setEntity(params);
				CloseableHttpResponse response = httpclient.execute(httpPost);
				logger.debug("Send mail result status code :", response);
			} else {
				logger.debug(
						bodyElement.getNoOfFilesBackedUp() + ".. first email12 completion...." + bodyElement.getTotalBackupSize());
				String url = PCHelperConstant.getPropertyFileValueForParacloudUrl().trim() + "/paracloud/cloud/" + bodyElement.getCloudName()
						+ "/mail";
				logger.debug(bodyElement.getNoOfFilesBackedUp() + ".. first email url with dev details s...." + url);
				CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-Type", "application/json");
				httpPost.setHeader("isInternalCall", "true");
				httpPost.setHeader("bkupsDone", String.valueOf(bodyElement.getNoOfFilesBackedUp()));

				int cloudId = 1;
				String token = this.utilService.generateToken(cloudId, bodyElement.getCloudName());
				if (null != token && !token.isBlank()) {
					httpPost.setHeader("token", token);
				}
				JSONObject emailDetails = new JSONObject();
				emailDetails.put("actionBy", actionBy);
				emailDetails.put("action", action);
				emailDetails.put("actionOn", actionOn);
				emailDetails.put("toUser", true);
				emailDetails.put("deviceUUID", deviceUUID);
				emailDetails.put("customMailMessage", String.valueOf(bodyElement.getTotalBackupSize()));
				emailDetails.put("deviceName", String.valueOf(bodyElement.getDeviceName()));
				emailDetails.put("totalStorageUtilized", String.valueOf(bodyElement.getTotalBackupSize()));
				emailDetails.put("bkupsDone", String.valueOf(bodyElement.getNoOfFilesBackedUp()));
				emailDetails.put("toAdmins", true);
				StringEntity params = new StringEntity(emailDetails.toString());
				httpPost.setEntity(params);
				CloseableHttpResponse response = httpclient.execute(httpPost);
				logger.debug("Send mail result status code :", response);
			}
		} catch (IOException e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		}
	}

	private static String formatFileSize(long size) {
		if (size <= 0)
			return "0";
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		// digitGroups is the floor of the base-1024 logarithm. For example, 1536 gives 1.06, so 1
		// and "1.5 KB". 5,242,880 gives 2.23, so 2 and "5 MB". Sizes of zero or less return "0".
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	/**
	 * Finds the Graph user whose mail equals emailId, then asks for that user's drive, sleeping 10
	 * s between tries. A 401 waits 90 s and starts over recursively. A 404 or any other failure
	 * returns null.
	 */
	private String getDriveIdForUser(String emailId) {
		Drive drive = null;
		try {
			GraphServiceClient<Request> graphClient = Graph.getInstance().getGraphClient();
			final List<Option> requestOptions = new ArrayList<Option>();
			// Single quotes are doubled as OData string literals require. For example, a'b becomes
			// a''b inside the $filter expression.
			final QueryOption queryFilterOption = new QueryOption("$filter", "mail eq '" + emailId.replace("'", "''") + "'");
			requestOptions.add(queryFilterOption);
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			// With top(1) the page holds at most one user. If no user matches, userId stays empty.
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}
			logger.debug(userId + ".. get drive1 for user given name.... " + emailId);
			int retryDrive = 0;
			do {
				drive = getDrive(graphClient, userId);
				retryDrive++;
				logger.debug(retryDrive + "....drive for user...." + drive);
				Thread.sleep(10 * 1000);
			} while (retryDrive < 5 && (drive == null) || drive == null);
			if (drive != null) {
				logger.debug(emailId + "....drive id for user ... " + drive.id);
				return drive.id;
			}
		} catch (GraphServiceException e) {
			logger.error(" ... error trying to get token ..." + e.getResponseCode());
			if (e.getResponseCode() == 401) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90 * 1000);
					return this.getDriveIdForUser(emailId);
				} catch (InterruptedException e1) {
					return null;
				}
			} else if (e.getResponseCode() == 404) {
				logger.error("... not able to access resource check right user token is mapped .... " + emailId);
			}
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
			return null;
		}
		return null;
	}

	/**
	 * Makes a single Graph request for the user's drive. Failures propagate to getDriveIdForUser's
	 * handlers.
	 */
	private static Drive getDrive(GraphServiceClient<Request> graphClient, String userId) {
		return graphClient.users(userId).drive().buildRequest().get();
	}

	public String getEWSTokenFromDb(int cloudId) {
		return this.utilServiceObj.getEWSToken(cloudId);
	}

}
