package com.pg.controller;

import com.mongodb.MongoException;
import com.zallavia.helper.clamavhelper.CheckClamAV;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.BackupElement;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.element.PackElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.BackupService;
import com.pg.service.ChunkableUploadService;
import com.pg.service.ComponentSettingService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class UploadController extends BaseController {

	private static final String IS_TOMCAT_RUNNING = "isTomcatRunning";
	public static final String HYPHEN_BOTH = "-Both";
	private static Logger logger = LogManager.getLogger(UploadController.class);

	@Autowired
	private UploadService uploadService;

	@Autowired
	private ChunkableUploadService chunkableUploadService;

	@Autowired
	private BackupService backupService;

	@Autowired
	private UtilService utilService;

	@Autowired
	private ComponentSettingService componentSettingService;

	private static final String USER_STORAGE_LIMIT_REACHED = " User Storage limit reached ..... ";

	private static final String DIRECT_CALL_STORAGE_LIMIT1 = " direct call .... storage limit .......";

	private static final String UPLOAD_COUNT = "uploadCount";

	private static final String DEVICEUUID_MAP_IN_MEMSTORE = "deviceUUIDMapInMemstore";

	private static final String HYPHEN_FULL = "-FULL";

	public static final String FILE_NOT_EXISTS = "File Not exists";

	private static final String HYPHEN_INCRE = "-INCRE";

	private static final String JOB_ID = "JobId";

	private static final String CHUNK = "chunk";

	private static final String UNABLE_TO_DELETE = " unable to delete ... ";

	private static final String PG_OVERLOAD_LIMIT_REACHED = " PG OVERLOAD limit reached ..... ";

	private static final String MSP_ENVIRONMENT_ENABLED = "MSP Environment Enabled";

	private static final String ALREADY_EXISTS = "ALREADY_EXISTS";

	private static final String BATCH_ID_LOG = "##batch id >>>>";

	private static final String IS_A_CHUNK_FILE = "isAChunkFile";

	private static final String PARACLOUD_CLOUD = "/paracloud/cloud/";

	private static final String BACKUP_ID = "backupId";

	private static final String FALSE = "false";

	private static final String IS_NORMAL_FILE = "isNormalFile";

	/**
	 * The four batch error codes below are compared with BackupBatch.getErrorCode() on every part.
	 * The two STOPPED_ codes make the upload loops answer 429 and the two PAUSED_ codes answer
	 * 428, and in both cases the request stops reading further parts.
	 */
	private static final String STOPPED_BACKUP_ERROR_CODE = "1207";

	private static final String STOPPED_BACKUP_ADMIN_ERROR_CODE = "1209";

	private static final String PAUSED_BACKUP_ERROR_CODE = "1992";

	private static final String PAUSED_BACKUP_ADMIN_ERROR_CODE = "1208";

	private TimerTask contentChunkWatchTask = null;

	private Timer contentChunkWatchTimer = null;

	private static final String AV_SCAN_ENABLED = "AV Scan Enabled";

	/**
	 * Upper bound in megabytes, compared with the value from getFileSizeInMb. Sync files above
	 * 4000 MB skip the antivirus scan and go straight to entry insertion.
	 */
	private static final int FILE_SIZE_4GB = 4000;

	static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * Fixed-size pool for the content-chunk status jobs. It is created lazily inside
	 * synchronized(this) by the first content-chunk request and then reused by every later request
	 * this controller instance serves, so its thread count is read from PCHelperConstant only
	 * once.
	 */
	private ExecutorService executor = null;

	private Timer systrayTimer = null;

	/**
	 * Written by SystrayNotificationTask each time it runs. The request handlers in this class
	 * fetch the cloud afresh with utilService.getCloud(1) rather than reading this field.
	 */
	private Cloud cloud = null;

	/**
	 * Guards the fixed entropy input file under the RWdetection folder. findAvgOfEntropies writes
	 * that file and runs the detection script while holding this lock, so two requests cannot
	 * overwrite each other's averages between the write and the script's read.
	 */
	private static final Object ENTROPY_FILE_LOCK = new Object();

	/**
	 * For upload API calls where the cloud name is present in the url. Checks
	 * the auth token headers before uploading. Eg:
	 * POST /versions/{versionNumber}/cloud/{cloudName}/upload/files/all
	 * 
	 * @param request
	 * @param httpResponse
	 */
	@RequestMapping(value = "/versions/{versionNumber}/cloud/{cloudName}/upload/files/all", method = RequestMethod.POST)
	public void uploadMultiPartFilesNew(final HttpServletRequest request,
			final HttpServletResponse httpResponse) {

		// The stored cloud 1 is used whatever cloud name appears in the URL path, and its stored
		// name is what getAuthToken checks the header tokens against.
		Cloud cloud = utilService.getCloud(1);
		final int cloudId = cloud.getCloudId();
		final String cloudName = cloud.getCloudName();
		final String token = request.getHeader("token");
		final String userName = request.getHeader("userName");
		final String azrToken = request.getHeader("azuretToken");

		// The token check runs before any byte of the body is read. On failure the method returns
		// without parsing the request.
		if (!getAuthToken(cloudName, cloudId, token, httpResponse, userName,
				azrToken)) {
			return;
		}
		// Actual upload call
		upload(request, httpResponse, cloud, cloudId);
	}

	/**
	 * For upload API calls where the cloud name not present in the url. Eg:
	 * POST /upload/files/all
	 * 
	 * @param request
	 * @param httpResponse
	 */
	@RequestMapping(value = "/upload/files/all", method = RequestMethod.POST)
	public void uploadMultiPartFiles(HttpServletRequest request,
			HttpServletResponse httpResponse) {

		// Runs the shared upload flow directly for cloud 1.
		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		upload(request, httpResponse, cloud, cloudId);
	}


	
	/**
	 * Reads the request body part by part and decides for each part whether the upload may
	 * continue before handing it to the per-part upload. Checks are repeated per part because the
	 * state they read (the isTomcatRunning flag, the overload limit, batch stop codes, quotas,
	 * disk space) can change during a long request. The device UUID, batch id and user name are
	 * fixed by the first part. The response ends as 200 only when at least one part returned 200;
	 * the batch totals are then written for backups.
	 */
	private void upload(HttpServletRequest request,
			HttpServletResponse httpResponse, Cloud cloud,int cloudId) {
		logger.debug("Start multipart file DEBUG.........");
		// Client and server must agree on this exact boundary. MultipartStream splits the body on
		// it, so a body framed with any other boundary yields no parts.
		String boundary = "--PARABLUEOF";
		byte[] boundaryBytes = boundary.getBytes();
		String deviceUUID = "";
		String batchId = "";
		InputStream in = null;
		Map<String, String> headerMap = null;
		int response = 0;
		long startTimeStamp=System.currentTimeMillis();	
		try {
				in = new BufferedInputStream(request.getInputStream(), 10240);
				MultipartStream multipartStream = new MultipartStream(in, boundaryBytes, 4096);
				multipartStream.setPartHeaderSizeMax(MultipartStream.HEADER_PART_SIZE_MAX);
				// skipPreamble is false when the body contains no boundary, in which case the loop
				// below never runs.
				boolean nextPart = multipartStream.skipPreamble();
				logger.debug(" nextpart ...... "+nextPart+"<<<<<<<<<");
				boolean isFirstPart = false;
				int totalNoOfFiles = 0;
				long totalSize = 0l;
				Device device = null;
				String cloudName = cloud.getCloudName();
				String userName = "";
				boolean isFullBackup = false;
				boolean anySuccessUpload = false;
				List<BackupFile> failedList = new ArrayList<>();
				boolean isMSPEnv = false;
				long policyStorageSizeAllowed = 0;
				List<String> entropyOp=new ArrayList<>();
				AtomicLong numberOfFilesInfected = new AtomicLong(0);
				long totalSizeToUpload=0;
				int chunkCountToVerifyIncoming=0;
				boolean isSync=false;
				// The result is discarded here. The call still strips null entries from the
				// cloud's customisable-detail list before the loops below walk it.
				isLicenseEnabled(cloud, "RW License Allowed");

				boolean isBlobFuseUnmounted = false;
				BackupPolicy bkpPolicy = null;
				SyncPolicy syncPolicy = null;
				// When blob fuse checks are on and the service reports that backups must stop, the
				// request gets 410. The overload limit is also forced to "0", both in the
				// component properties and in memory. After that, isBackupAllowed refuses every
				// handshake, and the periodic check in this loop rejects parts, until the limit is
				// raised again.
				if(PCHelperConstant.isBlobFuseEnabled()) {
					isBlobFuseUnmounted = uploadService.isStopBackupBasedOnBlobFuse(cloudId, cloud);
					if(isBlobFuseUnmounted) {
						httpResponse.setStatus(410);
						componentSettingService.updatePGOverloadLimitInComponentProperties(PCHelperConstant.getComponentName(), 1, "0");
						PCHelperConstant.setPGOverloadLimit("0");
						logger.debug("blobfusedModifiedTime limit reached/BlobFuseEnable is not present so stop backup:::::");
						return;
					}
				}
				while (nextPart) { 
					
					// All flags used later (isSync, isAChunkFile, isNormalFile, file-size,
					// miniCloudId and the rest) come from this part's own headers, parsed into
					// headerMap by parseHeader.
					String header = multipartStream.readHeaders();
					logger.debug(header+" header:");

					logger.debug(numberOfFilesInfected.get()+" numberOfFilesInfected:::");

					headerMap = parseHeader(header);

					if(!StringUtils.isEmpty(headerMap.get("isSync"))) {
						isSync = Boolean.parseBoolean(headerMap.get("isSync"));
					}
					// The flag counts as true when it has never been stored. A stored false ends
					// the request with 502 before this part's body is read.
					boolean isTomcatRunning=true;
					if(MemoryStore.get("isTomcatRunning")!=null) {
						isTomcatRunning=(boolean) MemoryStore.get("isTomcatRunning"); 
					}
					printLogs("........Is tomcat running........."+isTomcatRunning,PCHelperConstant.isBrevityLogging()); 	
					if(!isTomcatRunning) { 
						httpResponse.setStatus(HttpStatus.BAD_GATEWAY.value()); 
						logger.error("..Tomcat is going to be stopped.. so not accepting backup....");
						return;
					}
					// updateProperties stamps "threadsCountModified" with the current time, and
					// every request is refused with 502 for 240000 ms (four minutes) after that.
					// Example: stamp at 100000 and now at 300000 gives a diff of 200000, so the
					// request is refused. At 400000 the diff is 300000, so the stamp and the whole
					// device map are dropped and admission starts again from an empty map.
					if(MemoryStore.get("threadsCountModified")!=null) {
						long diff=getTheadsModifiedValDiff();
						// wait 4 minutes after the overload limit was changed
						if(  diff <= 240000L) {
							httpResponse.setStatus(HttpStatus.BAD_GATEWAY.value()); 
							logger.error("..pg overload limit changed so wait for 4 mins...."+diff);
							return;
						}else {
							logger.error("..pg overload limit changed waited for 4 mins...."+diff);
							MemoryStore.delete("threadsCountModified");
							MemoryStore.delete("deviceUUIDMapInMemstore");
						}
					}
					
					// The overload limit is sampled, not checked on every part. With
					// getNumOfChunksToCheckPgOverloadLimit() = 10, the counter climbs 0 to 10 over
					// parts 1 to 10, the check fires on part 11 and resets, then fires again on
					// part 22. A setting of 0 checks every part. Only a limit of exactly 0 ends
					// the request with 502.
					if(chunkCountToVerifyIncoming>=PCHelperConstant.getNumOfChunksToCheckPgOverloadLimit()) {
						chunkCountToVerifyIncoming=0;
						logger.error(userName+"..going to check overload limit...");
						if(PCHelperConstant.getPGOverloadLimit() == 0) {
							httpResponse.setStatus(HttpStatus.BAD_GATEWAY.value());
							logger.error(userName+"...incoming set to zero... PG OVERLOAD limit reached ..... ");
							return;
						}
						}else{
							chunkCountToVerifyIncoming++;
						}
					
					// Runs for the first part only. The device UUID, batch id and user name read
					// here are reused for every later part, and the same headers on later parts
					// are ignored.
					if(!isFirstPart)
					{
						deviceUUID = headerMap.get("deviceUUID");
						batchId = headerMap.get("backupBatchId");
						device = utilService.getDeviceForUUID(cloudId,
								deviceUUID);
						
						if(device == null) {
							httpResponse.setStatus(HttpStatus.BAD_REQUEST.value());
							logger.error(userName+"...Invalid device......" + deviceUUID);
							return;
						}
						// Decided once per request from the device overview: true until the device
						// records a first backup end time.
						isFullBackup = isDeviceFullBackup(cloudId,deviceUUID);
							logger.debug("valof...batchid."+batchId+"..."+("-1".equals(batchId)));
						 // An empty batch id or "-1" is refused with 502 and logged as an
						 // overload.
						 if (StringUtils.isEmpty(batchId) || "-1".equals(batchId)) {
							 logger.debug("#$#$... batchid -1... "+batchId+"...device..."+deviceUUID);
							 httpResponse.setStatus(HttpStatus.BAD_GATEWAY.value()); 
							 logger.error(" PG OVERLOAD limit reached ..... ");
							return;
						}
						
						userName = headerMap.get("userName");

						isFirstPart = true;
					}
					// The batch is re-read on every part, so a stop or pause recorded while this
					// upload is running ends it at the next part boundary. The input stream is
					// closed before returning.
					BackupBatch backupBatch = utilService.getBackupBatchById(cloudId,batchId);
					if(backupBatch != null && StringUtils.isNotEmpty(backupBatch.getErrorCode()) && (backupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE) || backupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE) || backupBatch.getErrorCode().equals(STOPPED_BACKUP_ADMIN_ERROR_CODE) || backupBatch.getErrorCode().equals(PAUSED_BACKUP_ADMIN_ERROR_CODE))) {
						if(backupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE) || backupBatch.getErrorCode().equals(STOPPED_BACKUP_ADMIN_ERROR_CODE)) {
							httpResponse.setStatus(429);
						}
						else {
							httpResponse.setStatus(428);
						}
						if (in != null) {
							in.close();
						}
						return;
					}
					// Refreshes this device's timestamp in the shared device map on every part.
					// updateInterruptedBackup evicts only entries older than the inactivity
					// period, so a device that is still sending keeps its slot.
					updateDeviceMapForChunk(deviceUUID,isFullBackup);
						
						// Size of this part's file in MB, derived from the "file-size" header in
						// bytes. Example: 3000000 bytes gives 2930 KB and then 2.86 MB (see
						// getFileSizeInMb).
						double fileSizeInMb = getFileSizeInMb(headerMap);

						User user = utilService.getUserInfoByName(cloudId, userName);
						// This block runs on every part, since isFirstPart was set above. Sync
						// uploads load the user's sync policy and backups load the backup policy;
						// the other policy stays null.
						if(isFirstPart) {
							if(!isSync) {
							// get policy against user
							 bkpPolicy = uploadService.getBackupPolicyForUser(cloudId, headerMap.get("userName"));
							}
							
							if(isSync) {
								syncPolicy = utilService.getSyncPolicy(cloudId, user.getSyncPolicyName());
							}
							
						}
						
						// The MSP flag stays set for the rest of the request once any part finds
						// the "MSP Environment Enabled" detail.
						List<CloudCustomisableDetails> cloudCustomisableDetails = utilService.getCloudLicenseDetails(cloudName);
						for (CloudCustomisableDetails cloudCustomisableDetail : cloudCustomisableDetails) {
							if("MSP Environment Enabled".equals(cloudCustomisableDetail.getName())) {
								isMSPEnv = true;
								break;
							}
						}

						logger.debug("check if it is MSP Env={}", isMSPEnv);

						// MSP quota. The allowed storage comes from the packs of the policy of the
						// first read-only admin for the user's policy. The used storage is the sum
						// of storageUtilized over the device overviews of the policies that admin
						// manages. isMSPPolicyStorageLimitReached compares the two with this
						// part's size. When no admin is found, the request returns with whatever
						// status is already set.
						if (isMSPEnv) {
							long MSPTotalStorageUsed = 0;

							String userPolicyName = user.getPolicyName();
							logger.debug("Env=MSP, user policyName={}", userPolicyName);
							BackupPolicy backupPolicy = null;
							List<String> policyNames = new ArrayList<>();
							policyNames.add(userPolicyName);
							List<User> delegatedAdmin = utilService.getAllReadOnlyAdminsForPolicyName(cloudId, policyNames);
							if (delegatedAdmin == null || delegatedAdmin.size() == 0 || delegatedAdmin.get(0) == null) {
								logger.error("no delegated admin managing the user Policy hence not proceeding, Stopping backup!!!");
								return;
							}
							backupPolicy = utilService.getBackupPolicy(cloudId, delegatedAdmin.get(0).getPolicyName());
							// get policyStorageSize
							if (backupPolicy.getPacks() != null && backupPolicy.getPacks().size() > 0) {
								policyStorageSizeAllowed = getStorageFromPack(backupPolicy.getPacks());
							}
							logger.debug("Env=MSP, policyStorageSizeAllowed={}", policyStorageSizeAllowed);
							List<DeviceBackupOverView> deviceBackupOverviewForPolicy = utilService
									.getDeviceBkpOverviewForPolicyName(cloudId, delegatedAdmin.get(0).getBackupPoliciesAdmin());
							logger.debug("total records of deviceBackupOverviewForPolicy={}", deviceBackupOverviewForPolicy.size());
							for (DeviceBackupOverView overview : deviceBackupOverviewForPolicy) {
								MSPTotalStorageUsed += overview.getStorageUtilized();
							}
							logger.debug("Env=MSP, total storage used till now={}", MSPTotalStorageUsed);
							boolean isMSPPolicyLimitReached = false;
							isMSPPolicyLimitReached = utilService.isMSPPolicyStorageLimitReached(policyStorageSizeAllowed, fileSizeInMb,MSPTotalStorageUsed);
							if (isMSPPolicyLimitReached) {
								httpResponse.setStatus(449);
								logger.error(userName+"Env=MSP, Server disk full for policy name={}", userPolicyName);
								return;
							}
						}					
						// check user suspension
						if (null != user && user.isSuspended()) {
							logger.error("Cannot backup as user is suspended");
							httpResponse.setStatus(HttpStatus.BAD_REQUEST.value());
							return;
						}

						// Sync uploads are measured against the sync quota by user name, and
						// backups against the backup quota for the user and device. On a hit the
						// request gets 449, and a warning mail is posted carrying the figure from
						// userStorageLimit.
						boolean isUserStorageLimitReached = false;
						if(isSync) {
							isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(cloudId, fileSizeInMb,
									user.getUserName(), cloudName);
						}else {
							isUserStorageLimitReached=utilService.isUserStorageLimitReached(1, fileSizeInMb, user,deviceUUID);
						}
						
						if (isUserStorageLimitReached) {
							httpResponse.setStatus(449);
							sendWarningMail(headerMap,
									utilService.userStorageLimit(cloudId, cloudName, device),device.getDeviceName());
							logger.error(userName+" User Storage limit reached ..... ");
							return;
						}
						
						//check for minicloud level limit
						String miniCloudId = null;
						if(!StringUtils.isEmpty(headerMap.get("miniCloudId"))) {
							miniCloudId = headerMap.get("miniCloudId");
							logger.debug("MiniCloudId in upload controller : " + miniCloudId);
						}
						// The mini-cloud gate applies only to sync parts whose miniCloudId is
						// non-empty and not "0". An id that resolves to no mini cloud is let
						// through.
						if(isSync && miniCloudId != null && !miniCloudId.equalsIgnoreCase("0")){
							MiniCloud miniCloud = uploadService.getMiniCloudById(cloudId, miniCloudId); 
							if(miniCloud!=null && !miniCloud.isAllowUpload()) {
								httpResponse.setStatus(405);
								logger.error(userName+"..minicloud upload limit reached...");
								return;
							}
						}
						
						// When the cloud has the "ODB Enabled" detail, users without an assigned
						// backup target are refused with 543.
						if(isODBEnabled(cloud.getCloudCustomisableDetails())
								&& user != null && !user.isBackupTargetAssigned()) {
							logger.debug(".....backupTargetAssigned is false so return..."+userName);
							httpResponse.setStatus(543);
							return;	
						}
						String fileSizeInString = headerMap.get("file-size");
						// Compares the header's byte size with the free space on the mount point;
						// see checkMachineStorage. A full disk answers with 507.
						boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
						if(isMachineStorageReached) {
							httpResponse.setStatus(HttpStatus.INSUFFICIENT_STORAGE.value());
							logger.error(userName+"...Server disk full...");
							return;
						}
						// When the device has a STOP_BACKUP_WHILE_RESTORE action, a last restore
						// batch still in STARTED status blocks the backup with 500.
						List<EventHub> eventHubForDeviceUUID = uploadService.getEventHubForDeviceUUID(cloudId, deviceUUID);
						List<String> actions = eventHubForDeviceUUID.stream().filter(line -> Objects.nonNull(line.getAction())).map(line -> line.getAction()).collect(Collectors.toList());
						if(!actions.isEmpty()&&actions.contains("STOP_BACKUP_WHILE_RESTORE")) {
							logger.debug("STOP_BACKUP_WHILE_RESTORE.....is enabled..");
							BackupBatch lastRestoreBatch = utilService.getLastRestoreBatch(cloudId,deviceUUID);
							if(lastRestoreBatch != null && !StringUtils.isEmpty(lastRestoreBatch.getStatus()) && lastRestoreBatch.getStatus().equalsIgnoreCase("STARTED")) {
							logger.debug("batch is started so return ....");
							httpResponse.setStatus(500);
							return;	
							}
						}
						logger.debug("...valueof BatchID&...."+ batchId + "...");

						// The status is preset to 500 before each per-part call. A request whose
						// parts never reach a success path therefore ends as 500; it becomes 200
						// only after the loop, when some part succeeded.
						httpResponse.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
						// Per-part result codes are 203 (chunk stored, no entry yet), 200 (entry
						// done, entry already present, or infected sync file removed), 400 (no
						// backup id or failed save) and 500 or 502 (other failures). Only 400 ends
						// the loop; any other code moves on to the next part.
						response = upload(headerMap, multipartStream, httpResponse,
								cloud, device, failedList, entropyOp,numberOfFilesInfected,bkpPolicy,syncPolicy);
						
						if(response == 400) {
							httpResponse.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
							return;
						}	
						
						if(!anySuccessUpload && response == 200) {
							anySuccessUpload = true;
						}
						
						String isChunkOfAFile = "false";
						if(headerMap.get("isAChunkFile") != null)
							isChunkOfAFile = headerMap.get("isAChunkFile");
						String NormalFile = "true";
						if(headerMap.get("isNormalFile")!= null)
							NormalFile = headerMap.get("isNormalFile");
						boolean isChunkOfFile = Boolean.parseBoolean(isChunkOfAFile);
						boolean isNormalFile = Boolean.parseBoolean(NormalFile);
						
						// Chunk parts (203) are not counted. Header and normal-file parts that
						// return 200 add one file and their header byte size: two files of 100 and
						// 250 bytes give totalNoOfFiles 2 and totalSize 350.
						if(response == 200 && !isChunkOfFile) {
							totalNoOfFiles++;
							long fileSize = Long.parseLong(headerMap.get("file-size"));
							totalSize += fileSize;
						}
						
						// Keeps the batch's expected total from its stored record. A record
						// showing 0 leaves the previous value in place.
						if(backupBatch != null && backupBatch.getTotalSizeToUpload() != 0 ) {
							totalSizeToUpload =backupBatch.getTotalSizeToUpload();
						}
						
						logger.debug("Upload response code#####....."+response);
						logger.debug(numberOfFilesInfected.get()+" numberOfFilesInfected:::");
						// readBoundary returns false after the closing boundary, which ends the
						// loop.
						nextPart = multipartStream.readBoundary();

					
				} // while(nextPart)
				// The backup log is updated from the header map of the last part read, together
				// with every failure collected in failedList over the whole request.
				if(anySuccessUpload) {
					updateBackupLog(headerMap, false, failedList);
					httpResponse.setStatus(HttpStatus.OK.value());
				}
				
				logger.debug("["+"backupBatch"+"]"+"["+userName+"]"+"["+deviceUUID+"]"+"["+batchId+"]"+"["+startTimeStamp+"]"+"["+System.currentTimeMillis()+"]");
				logger.debug("numberOfFilesInfected"+numberOfFilesInfected);
				// Batch totals and the device overview are written for backups only, even when no
				// part succeeded. They include the count of files the entropy check flagged.
				if(!isSync) {
				utilService.updateBackBatchAndOverview(cloudId, batchId,
						totalNoOfFiles, totalSize, deviceUUID,totalSizeToUpload,numberOfFilesInfected.get());
				}
				
			} catch(IOException e) {
				// An IOException, such as a read failure on the request stream, marks the device's
				// batch interrupted. It also removes both the "-FULL" and "-INCRE" keys, which
				// frees the device's overload slot at once instead of after the inactivity
				// timeout.
				closeInputStreamIfExists(request);
				logger.trace(""+e);
				utilService.updateInterruptedBackBatch(1,deviceUUID);
				if(MemoryStore.get("deviceUUIDMapInMemstore")!=null) {
					Map<String,Long> deviceUUIDMap=(Map<String,Long>) MemoryStore.get("deviceUUIDMapInMemstore"); 
					deviceUUIDMap.remove(deviceUUID+"-FULL");
					deviceUUIDMap.remove(deviceUUID+"-INCRE");
				}
				logger.error(batchId + ".....IOException While Uploading Multipart Files :", e);
			}catch (DataAccessResourceFailureException | MongoException e) {
				logger.debug("................Inside DataAccessResourceFailureException... {}",e);
				
					httpResponse.setStatus(500);
					return;
				
			}
			catch (Exception e) {
				closeInputStreamIfExists(request);
				logger.trace(""+e);
				logger.error(".....Exception While Uploading Multipart Files : {}",e);
				
			}
		finally {
			closeInputStreamIfExists(request);
		}
		logger.debug("End multipart file.........DEBUG");
	}

	/**
	 * Only the first pack with an active subscription counts: its storage plus that of its active
	 * add-ons, after which the loop breaks. Example: packs inactive 100; active 50 with add-ons
	 * active 20 and inactive 30; active 70. This gives 50 + 20 = 70.
	 */
	private long getStorageFromPack(List<PackElement> packList){
		
		long policyStorageSizeAllowed=0;
		for(PackElement pack:packList){
			if(!pack.isSubscriptionActive()){
				continue;
			}
			policyStorageSizeAllowed= policyStorageSizeAllowed+pack.getStorageSize();
			
			List<PackElement> addons=pack.getAddons();
			if(addons!=null&&addons.size()>0){
				for(PackElement addon:addons){
					if(addon.isSubscriptionActive()){
						policyStorageSizeAllowed= policyStorageSizeAllowed+addon.getStorageSize();
					}	
				}
			}
			break;
		}
		
		return policyStorageSizeAllowed;
		
	}
	/**
	 * Milliseconds since "threadsCountModified" was stamped. With no stamp the base is 0, so the
	 * difference equals the current epoch time and always passes the four-minute wait.
	 */
	private long getTheadsModifiedValDiff() {
		long existValue = 0;
		if(MemoryStore.get("threadsCountModified") != null) {
			existValue = (long)MemoryStore.get("threadsCountModified");
		}
		long diff = System.currentTimeMillis() - existValue;
		return diff;
	}
	/**
	 * Handles the body of one part. The part's kind comes from its headers. A normal file
	 * (isNormalFile, true by default) and a chunk (isAChunkFile, false by default) carry data. A
	 * part that is neither is a chunk header, and its body lists the chunk names of a file sent
	 * earlier in the request. Data parts go to the chunkable upload service. Header and normal
	 * parts create the backup entry, move the chunks out of the temp folder and, when enabled,
	 * index the file for search. The returned code drives the caller's loop, as listed at the call
	 * site.
	 */
	private int upload(Map<String, String> headerMap,
			MultipartStream multipartStream, HttpServletResponse httpResponse,
			Cloud cloud, Device device,List<BackupFile> failedList,List<String> entropyOp, AtomicLong numberOfFilesInfected,BackupPolicy backupPolicy, SyncPolicy syncPolicy) {
		
		String backupId = "";
		String cloudName = "";
		String batchId = "";
		ByteArrayOutputStream partBody = new ByteArrayOutputStream();
		boolean clientDedupEnabled = false;
		FileInfo fileInfo = null;
		InputStream inputStream = null;
		InputStream entropyInputStream = null;
		boolean isEncrypted =false;
		boolean isSearchEnabled = false;
		boolean isSync = false;
		// The "RW License Allowed" detail, together with the backup policy's rwDetection setting,
		// turns on the entropy-based detection below.
		Boolean isrwLicenseEnabled = isLicenseEnabled(cloud,"RW License Allowed");
		
		try {
			int cloudId = cloud.getCloudId();
			String deviceUUID = headerMap.get("deviceUUID");
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
			String chunkFilechecksum = headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			String orgChunkName;
			batchId = headerMap.get("backupBatchId");
			String isChunkOfAFile = "false";
			String md5 = headerMap.get("fileMD5");
			String checkSum = md5;
			String isCompressed = headerMap.get("isCompressed");
			
			// The header value is overridden, so every part is treated as compressed. This sets
			// the compressed flag in saveToInterimDb and makes getEntropy gunzip the data.
			isCompressed = "true";
			String isNormalFile = "true";
			if (headerMap.get("isAChunkFile") != null) {
				isChunkOfAFile = headerMap.get("isAChunkFile");
			}

			if (headerMap.get("isNormalFile") != null) {
				isNormalFile = headerMap.get("isNormalFile");
			}

			logger.debug("##batch id >>>>" + batchId);

			// Chunk names come from the "fileChunkNames" header. For a chunk-header part they are
			// replaced by the names listed in the body.
			List<String> list = getChunkNames(headerMap);
			
			cloudName = bluKryptElement.getCloudName();
			if (Boolean.parseBoolean(isNormalFile)) {
				orgChunkName = checkSum;
			} else if (Boolean.parseBoolean(isChunkOfAFile)) {
				orgChunkName = chunkFileName;
			} else {
				orgChunkName = "chunkHeader";
			}

			// The whole encoded part is buffered in memory before decoding, so memory use per part
			// is the size of the encoded part.
			multipartStream.readBodyData(partBody);

			// Two independent decoders read the same byte array: inputStream goes to the upload
			// service and entropyInputStream to getEntropy, because a stream can be consumed only
			// once.
			ByteArrayInputStream in = new ByteArrayInputStream(
					partBody.toByteArray());
			inputStream = new Base64InputStream(in, false);

			ByteArrayInputStream entropyIn = new ByteArrayInputStream(
					partBody.toByteArray());
			entropyInputStream = new Base64InputStream(entropyIn, false);

			
		
			partBody.flush();
			partBody.close();

			String fsPath =  getFsPath(md5); 
			String indexPath = null;
			if(!StringUtils.isEmpty(headerMap.get("isSync"))) {
				isSync = Boolean.parseBoolean(headerMap.get("isSync"));
			}
			// Content search is considered only when the cloud's flag is 1. The file's extension
			// must pass checkForExtensions against the inclusion filter of the policy that applies
			// (backup or sync), and that policy must have content indexing on.
			if(cloud.getContentSearchEnabled()==1) {
				if (!isSync) {
					if (backupPolicy != null) {
						boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(),
								backupPolicy.getSearchInclusionFilter(), backupPolicy.getFilterType());
						if (backupPolicy.isContentIndexEnabled() && isFileAllowed) {
							isSearchEnabled = false;
						}
					}
				} else {
					User user = utilService.getUserInfoByName(cloudId, bluKryptElement.getUserName());
					if (user != null && syncPolicy != null) {
						boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(),
								syncPolicy.getSearchInclusionFilter(), syncPolicy.getFilterType());
						if (syncPolicy.isContentIndexEnabled() && isFileAllowed) {
							isSearchEnabled = true;
						}
					}
				}
			}
			// The index path is the mount point, the cloud name, "/f/", a fixed folder name, a
			// separator and fsPath. It travels with the data to the upload service and is also
			// stored in the SearchIndex record.
			if(isSearchEnabled){
				indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName())
						+ "ZallaVia"
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
			}
			// For a chunk-header part, the body is the comma-separated list of chunk names. The
			// MD5 of that exact string becomes the file checksum and is written back into
			// headerMap, so insertEntryForBackupFromBK and addFailedFileList see it. Example: the
			// body "c1,c2" gives the list [c1, c2] and the checksum MD5("c1,c2").
			if (!Boolean.parseBoolean(isChunkOfAFile) && !Boolean.parseBoolean(isNormalFile)) {

				// the body of a chunk header is the comma separated list of chunk names
				if (inputStream != null) {
					list.clear();
					StringWriter writer = new StringWriter();
					IOUtils.copy(inputStream, writer);
					String chunkList = writer.toString();

					list = new ArrayList<String>(Arrays.asList(chunkList
							.split(",")));
					checkSum = MD5Generator.generateMD5OfString(chunkList);
					headerMap.put("fileMD5", checkSum);
					
					
				}
			} else {
				// Data parts (chunk or normal file) are streamed to the upload service. For
				// backups with the RW license and policy detection on, entropy lines for this data
				// are appended to the request-level entropyOp list.
				ChunkFileElement chunkFileElement = createChunkFileElement(
						deviceUUID, bluKryptElement, chunkFilechecksum,
						chunkFileName, checkSum, list);
				String osType = headerMap.get("osType");
				checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream,
						chunkFileElement, osType,indexPath,batchId);
				if(!isSync && backupPolicy!=null && isrwLicenseEnabled){
					if(backupPolicy.isRwDetectionEnabled()){
						// getEntropy appends to, and returns, the same list object the outer loop
						// passed in. Lines from each chunk therefore accumulate there until the
						// file's header part consumes them.
						entropyOp = getEntropy(entropyOp, batchId,
								entropyInputStream, isChunkOfAFile, isCompressed, chunkFileElement);
					}
				}
				
			}

			// Chunk parts stop here with 203. No backup entry exists until the header part names
			// all the chunks.
			if (Boolean.parseBoolean(isChunkOfAFile)) {
				logger.debug("##batch id >>>>"
						+ batchId
						+ " $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");

				closeInputStreamAndDelTempFile(inputStream);

				return 203;
			}
			
			// For backups, the average of all entropy lines gathered for this file decides
			// isEncrypted. The list is emptied afterwards, so the next file starts clean. A
			// positive result increments numberOfFilesInfected and is passed on to the entry
			// insert.
			if(!isSync){
				if(!Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isNormalFile)){
					
					String fileName = headerMap.get("file-name");
					if(backupPolicy!=null && isrwLicenseEnabled){
						if(backupPolicy.isRwDetectionEnabled() && entropyOp.size()>0){
							isEncrypted=findAvgOfEntropies(entropyOp, fileName);
						}
					}
					entropyOp.clear();
					entropyOp = new ArrayList<String>();
					logger.debug(" after finding file entropy avg ..........."+entropyOp.size());
					if(isEncrypted){
						numberOfFilesInfected.incrementAndGet();
					}

				}
			}
			logger.debug(numberOfFilesInfected+".. finally is encrypted ......"+isEncrypted);
			
			boolean isClamAVEnabled = false;
			// The sync antivirus check needs the cloud's "AV Scan Enabled" detail and the sync
			// policy's enableAVScan. If the CheckClamAV scanner is not available, the part returns
			// 500 and nothing is recorded.
			if(isSync && isClamAVScanEnabled(cloud)) {
				User user = utilService.getUserInfoByName(cloudId, bluKryptElement.getUserName());
				if (user != null && syncPolicy != null) {
					isClamAVEnabled = syncPolicy.isEnableAVScan();
					if(!CheckClamAV.isclamAVAvaiable()) {
						logger.debug("ClamAV is not running...");
						httpResponse.setStatus(500);
						return 500;
					}
				}
			}
			if(isSync && isClamAVEnabled) {
				boolean isfileInfected = false;
				double fileSizeInMb = getFileSizeInMb(headerMap);
			
				if(fileSizeInMb <= FILE_SIZE_4GB) {

					String chunkTempFolder = PCHelperConstant.getMntTempChunkPath()
							+device.getDeviceUUID()
							+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
							+ batchId;

					File uploadSyncPath = new File(chunkTempFolder);
					checkWithin(new File(PCHelperConstant.getMntTempChunkPath() + device.getDeviceUUID()), uploadSyncPath);

					MessageDigest md = MessageDigest.getInstance("MD5");
					File[] filesList = uploadSyncPath.listFiles();
					File tempFolder = new File(uploadSyncPath.getAbsoluteFile() + "/temp");
					File tempFile = new File(tempFolder.getAbsolutePath() +"/"+bluKryptElement.getFileName());
					checkWithin(tempFolder, tempFile);

				
					createTempFile(md, filesList, tempFolder, tempFile, Boolean.parseBoolean(isNormalFile));
					isfileInfected = CheckClamAV.isFileInfected(tempFile);
					// An infected file is audited, and the temp file and every regular file in the
					// batch temp folder are deleted. The part then returns 200, which counts as a
					// success for the caller, but no backup entry is inserted.
					if(isfileInfected) {
						logger.error("File is infected : " + bluKryptElement.getFileName());
						addAuditHitsory(cloudName,bluKryptElement,device.getDeviceName());
						try {
							if(tempFile.exists()) {
								tempFile.delete();
							}
							for(File file : filesList) {
								if(file.isFile() && file.exists()) {
									file.delete();
								}
							}
							httpResponse.setStatus(200);
							return 200;
						}catch(Exception e) {
							logger.error("Exception while delete temp files ",e);
							return 200;
						}
					}
					try {
						if(tempFile.exists()) {
							tempFile.delete();
						}
					}catch(Exception e) {
						logger.error("Exception while delete temp files ",e);
					}
				}
			}

			logger.debug(" Before calling insert query not chunkable ...........");
			// The isTomcatRunning flag is checked again just before the entry insert. A false
			// value returns 502 for this part, and the outer loop then carries on with the next
			// part.
			boolean isTomcatRunning = true;
			if(MemoryStore.get("isTomcatRunning") != null) {
				isTomcatRunning = (Boolean) MemoryStore.get("isTomcatRunning");
			}
			logger.debug("........Is tomcat running........."+isTomcatRunning);
			if(!isTomcatRunning) {
				httpResponse.setStatus(502);
				logger.error("..Tomcat is going to be stopped.. so not accepting backup....");
				return 502;
			}
			
			// An empty bkpId makes the part return 400, which ends the outer loop with 500.
			// "ALREADY_EXISTS" returns 200 without moving any chunks.
			FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName,bluKryptElement.getUserName(),
					device,batchId,isEncrypted);
			backupId = fileUploadDetailsElement.getBkpId();
			if (StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
				httpResponse.setStatus(500);

				closeInputStreamAndDelTempFile(inputStream);
				return 400;
			} 
			httpResponse.setStatus(200);
		
			if ("ALREADY_EXISTS"
					.equalsIgnoreCase(fileUploadDetailsElement.getBkpId())) {
				closeInputStreamAndDelTempFile(inputStream);
				return 200;
			} 
			// With no chunk names, the file checksum is the single chunk name, so
			// moveFilesFromTmpPath looks for a temp file named by it.
			if (CollectionUtils.isEmpty(list)) {
			  logger.debug("##batch id >>>>"
						+ batchId
						+ " List is empty sooo adding md5checksum" + checkSum);
				list.add(checkSum);
			} 
			
			if(!StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
			backupId = fileUploadDetailsElement.getBkpId();
			
			fileInfo = getFileInfo(bluKryptElement,
					backupId, list);
			boolean isFullBackup = isFullBackupEnabled(headerMap);
				if (isFullBackup) {
					fileInfo.setFullBackup(true);
				}
			fileInfo.setRebackupFile(false);
			// When the save fails, the entry just created is removed from the device's collection,
			// the file is listed as failed and the part returns 400.
			boolean saveSuccess = saveToInterimDb(fileInfo,
					cloudName, fileUploadDetailsElement, batchId,
					bluKryptElement, chunkFilechecksum, isCompressed, list,
					false);
			if (!saveSuccess) { 
				uploadService.removeBackupFile(cloudId,
						backupId, device.getDestCollection());
				addFailedFileList(headerMap, failedList);
				httpResponse.setStatus(500);
				closeInputStreamAndDelTempFile(inputStream);
				return 400;
			} 
			
				httpResponse.setStatus(200);
				logger.debug("##batch id >>>>"
						+ batchId + " End of uploading multi part file...........");
				
				logger.debug(".. start of adding search index...."+md5);
				bluKryptElement.setDeviceUUID(device.getDeviceUUID());
				// The file counts as under a mini cloud when miniCloudId is non-empty and not "0".
				// The device type and name are added to the index for backups only.
				if(isSearchEnabled) {
					boolean isFileUnderMC = false;
					if(!StringUtils.isEmpty(headerMap.get("miniCloudId"))) {
						String miniCloudId = headerMap.get("miniCloudId");
						if(!miniCloudId.isEmpty() && !miniCloudId.equalsIgnoreCase("0")) {
							isFileUnderMC = true;
						}
					}
					SearchIndex index = formSearchIndex(1, bluKryptElement,new ObjectId(backupId),fsPath,device.getId(),isFileUnderMC);
					if(!isSync) {
						index.setDeviceType(device.getDeviceType());
						index.setDeviceName(device.getDeviceName());
					}
					utilService.addFileToTable(index, bluKryptElement.getCloudName());
					logger.debug(index.getDeviceUUID()+".. end of adding search index...."+String.valueOf(index.getDeviceId()));
				}
				closeInputStreamAndDelTempFile(inputStream);
			
			} else {
				logger.error("##batch id >>>>"
						+ batchId
						+ " Unable to get backupid from EBMS .. ");
				addFailedFileList(headerMap, failedList);
				httpResponse.setStatus(500);
				closeInputStreamAndDelTempFile(inputStream);
				return 500;
			}
			return 200;
		} catch (Exception e) {
			// On any exception, the backup entry for backupId is deleted (backupId is the empty
			// string when none was assigned yet) and the file is added to failedList.
			if(device != null) {
				utilService.deleteBackupFile(cloud.getCloudId(), backupId, device);
			}
				e.printStackTrace();
			httpResponse.setStatus(500);
			logger.error(".Exception:",e);


			addFailedFileList(headerMap, failedList);
			logger.error("##batch id >>>>"
					+ batchId + " Exception While Uploading :" + e.getMessage());
		} finally {
			logger.debug("New finally for close inout stream..");
			try {
				closeInputStreamAndDelTempFile(inputStream);
			} catch (IOException e) {
				logger.error("couldn't close the input stream.."+e);
			}
		}
		return 500;
	}
	/**
	 * True when any detail is named "AV Scan Enabled", ignoring case. Null entries are first
	 * removed from the cloud's detail list.
	 */
	private boolean isClamAVScanEnabled(Cloud cl) {
		boolean isClamAVScanEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if(cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())) {
				if ("AV Scan Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
					 isClamAVScanEnabled = true;
					 break;
				}
				}
			}
		}
		logger.debug("is ClamAV Scan Enabled...."+isClamAVScanEnabled);
		return isClamAVScanEnabled;
	}
	
	/**
	 * Appends every regular file in filesList, in the order listFiles gave, to tempFile, which is
	 * recreated empty first. Subfolders such as temp are skipped by the isFile check. Each file is
	 * gunzipped unless the part is a normal file, and md is updated with the bytes written. A read
	 * or write failure deletes tempFile and the loop moves on to the next file.
	 */
	private void createTempFile(MessageDigest md, File[] filesList,
			File tempFolder, File tempFile, Boolean isNormalFile) throws IOException, FileNotFoundException {
		tempFolder.mkdirs();
		if(tempFile.exists()) {
			tempFile.delete();
		}
		tempFile.createNewFile();
		for (File file : filesList) {
			if (file.isFile()) {
				logger.debug("..before write ....."+file.getAbsolutePath());
				InputStream gZIPInputStream = new FileInputStream(file) ;
				FileOutputStream fileOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(tempFile,true);
					if (!isNormalFile) {
						gZIPInputStream = new GZIPInputStream(gZIPInputStream);
					}
					byte[] buffer = new byte[4096];
					int bytesRead = -1;
					while ((bytesRead = gZIPInputStream.read(buffer)) != -1 ) {
						fileOutputStream.write(buffer, 0, bytesRead);
						md.update(buffer, 0, bytesRead);
					}
					logger.debug("..after write ....."+file.getAbsolutePath());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					logger.debug("Exception",e);
					tempFile.delete();
				} catch (IOException e) {
					e.printStackTrace();
					logger.debug("Exception",e);
					tempFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
					logger.trace("" + e);
					logger.error("Exception While Transfering File From Stream :" + e.getMessage());
				} finally {
					IOUtils.closeQuietly(gZIPInputStream);
					fileOutputStream.close();
				}
			}
		}
	}

	/**
	 * Posts a multipart form to the cloud's sync-portal audit path under the configured base URL.
	 * The form holds a fixed action value, the user, file name, file path and device name. The
	 * response is closed without being read.
	 */
	private void addAuditHitsory(String cloudName,
			BluKryptElement bluKryptElement,String deviceName)
			throws UnsupportedEncodingException, IOException, ProtocolException {
		CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()
				+ "/paracloud/cloud/"
				+ cloudName
				+ "/sync/portal/upload/audit";
		logger.debug("INSIDEinsert for sync ..... " + url);
		HttpPost httpPost = new HttpPost(url);
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();
		entity.addTextBody("action", "ABCD",
				ContentType.TEXT_PLAIN);
		entity.addTextBody("userName",
				bluKryptElement.getUserName(), ContentType.TEXT_PLAIN);
		entity.addTextBody("fileName",
				bluKryptElement.getFileName(), ContentType.TEXT_PLAIN);
		entity.addTextBody("filePath",
				bluKryptElement.getFilePath(), ContentType.TEXT_PLAIN);
		entity.addTextBody("deviceName",deviceName);
		HttpEntity entity1 = entity.build();
		httpPost.setEntity(entity1);
		logger.debug(bluKryptElement.getFileName() + "INSIDEinsert for sync ..... "
				+ url + "  ...encodedFileName.."
				+ bluKryptElement.getFileCompletePath());
		logger.debug(bluKryptElement.getUserName() + "INSIDEinsert for sync ..... "
				+ "  ...encodedFileName..");
		CloseableHttpResponse response = httpclient.execute(httpPost);
		response.close();

	}
	
	 /**
	  * Unversioned content-chunk route; runs the shared flow without reading header tokens.
	  */
	 @RequestMapping(value = "/upload/files/all/contentchunk", method = RequestMethod.POST)
		public void uploadMultiPartFilesContent(HttpServletRequest request,
				HttpServletResponse httpResponse) {
		 uploadContentChunk(request,httpResponse);
		 
	 }

	/**
	 * Versioned content-chunk route: checks the header tokens first, then runs the shared flow.
	 */
	@RequestMapping(value = {"/versions/{versionNumber}/cloud/{cloudName}/upload/files/all/contentchunk"}, method = { RequestMethod.POST })
	public void uploadMultiPartFilesContentNew(HttpServletRequest request, HttpServletResponse httpResponse) {
		
		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();
				
		final String token = request.getHeader("token");
		final String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
	    
		if (!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
		return;

	}
		uploadContentChunk(request, httpResponse);
	}
	
	/**
	 * Content-chunk variant of the upload loop. Chunk data may be absent, and the server reports
	 * back which chunks it still needs. When a part announces content chunking, a background job
	 * starts watching the temporary table named by "tableNameHash". Parts then add rows to that
	 * table, and a header or normal part appends an "endoffile" marker that lets the job finish.
	 * After the loop, the request keeps writing filler text until the job is done, then lists the
	 * missing chunks in the body. Parts flagged "missing-chunk" skip device validation, the quotas
	 * and the periodic overload checks.
	 */
	private void uploadContentChunk(final HttpServletRequest request, HttpServletResponse httpResponse){
		logger.debug("Start multipart file DEBUG.........");
		String boundary = "--PARABLUEOF";
		byte boundaryBytes[] = boundary.getBytes();
		String deviceUUID = "";
		String batchId = "";
		InputStream in = null;
		
		boolean isMSPEnv = false;
		long policyStorageSizeAllowed = 0;
		Map<String, String> headerMap = null;
		int response = 0;
		long startTimeStamp = System.currentTimeMillis();
		Future<Boolean> futureTask = null;
		boolean contentChunkJobStrted = false;
		int chunkCountToVerifyIncoming = 0;
		try {
				in = new BufferedInputStream(request.getInputStream(), 10 * 1024);
				MultipartStream multipartStream = new MultipartStream(in, boundaryBytes, 4096);
				multipartStream.setPartHeaderSizeMax(MultipartStream.HEADER_PART_SIZE_MAX);
				boolean nextPart = multipartStream.skipPreamble();
				logger.debug(" nextpart ...... " + nextPart + "<<<<<<<<<");
				boolean isFirstPart = false;
				int totalNoOfFiles = 0;
				long totalSize = 0;
				Cloud cloud = utilService.getCloud(1);
				isLicenseEnabled(cloud, "RW License Allowed");
				String cloudName = null;
				Device device = null;
				int cloudId = cloud.getCloudId();
				cloudName = cloud.getCloudName();
				String userName = "";
				boolean isFullBackup  = false;
				boolean anySuccessUpload = false;
				List<BackupFile> failedList = new ArrayList<>();
				long totalSizeToUpload = 0;
				String contentChunking = "false";
				String tablenameHash = null;
				String isChunkOfAFile = "false";
				boolean isChunkOfFile = false;
				String isNormalFile = "";
				String isChunkList = "true";
				BackupPolicy bkpPolicy = null;
				SyncPolicy syncPolicy = null;
				String missingChunk="";
				List<ContentChunkFile> noContentChunkFileList = new ArrayList<>();
 				cloud.getCloudName();
				 request.getHeader("token");
				String headerUserName = request.getHeader("userName");
	 
				if(StringUtils.isNotEmpty(headerUserName)) {
					headerUserName=decodeBase64UTFString(headerUserName);
				}
				
				// Lazy creation under the instance lock, so concurrent first requests create only
				// one pool.
				synchronized (this) {
				if(executor == null) {
					logger.debug("executor threads:" + PCHelperConstant.getNumOfThreadsToUseForContentChunkFile());
					executor = Executors.newFixedThreadPool(PCHelperConstant.getNumOfThreadsToUseForContentChunkFile());	
				}
				}
				List<String> entropyOp = new ArrayList<>();
				AtomicLong numberOfFilesInfected = new AtomicLong(0);
				boolean isSync = false;

				//check blobfuse
				boolean isBlobFuseUnmounted = false;
				 if(PCHelperConstant.isBlobFuseEnabled()){
					isBlobFuseUnmounted = uploadService.isStopBackupBasedOnBlobFuse(cloudId,cloud);
					if (isBlobFuseUnmounted){
						httpResponse.setStatus(410);
						componentSettingService.updatePGOverloadLimitInComponentProperties(PCHelperConstant.getComponentName(), 1, "0");
						logger.debug("blobfusedModifiedTime limit reached/BlobFuseEnable is not present so stop backup:::::");
						PCHelperConstant.setPGOverloadLimit("0");
						return;
					}
				 }
				
				 // Unlike upload, these headers are re-read on every part, so the table hash,
				 // missing-chunk flag, chunk-list flag, batch id and user name follow the part
				 // being handled.
				 while (nextPart) {
							String header = multipartStream.readHeaders();
							logger.debug(header + " header:");
							headerMap = parseHeader(header);
							tablenameHash=headerMap.get("tableNameHash");
							missingChunk=headerMap.get("missing-chunk");
							isChunkList=headerMap.get("isChunkList");
							isNormalFile=headerMap.get("isNormalFile");
							batchId = headerMap.get("backupBatchId");
							userName = headerMap.get("userName");
							
							if(headerMap.get("isAChunkFile") != null) {
								isChunkOfAFile = headerMap.get("isAChunkFile");
							}
							
							if(!StringUtils.isEmpty(headerMap.get("isSync"))){
								isSync = Boolean.parseBoolean(headerMap.get("isSync"));
							}
							
							// The four-minute wait after updateProperties applies only to chunk
							// parts that are not missing-chunk parts.
							if(MemoryStore.get("threadsCountModified") != null && !isMissingChunkPart(missingChunk) && Boolean.valueOf(isChunkOfAFile)){
								long diff = getTheadsModifiedValDiff();
								 
								if(diff <= 240000L){
									httpResponse.setStatus(502);
									logger.error("..pg overload limit changed so wait for default 4 mins...." +diff);
									return;
								}
								logger.error("..pg overload limit changed waited for 4 mins...." +diff);
								MemoryStore.delete("threadsCountModified");
								MemoryStore.delete("deviceUUIDMapInMemstore");
							}
							 
							if(chunkCountToVerifyIncoming >= PCHelperConstant.getNumOfChunksToCheckPgOverloadLimit() && !isMissingChunkPart(missingChunk) && Boolean.valueOf(isChunkOfAFile)) {
							
								chunkCountToVerifyIncoming = 0;
								logger.error(userName+"..going to check overload limit...");
								
								if(PCHelperConstant.getPGOverloadLimit() == 0) {
									httpResponse.setStatus(502);
									logger.error(userName+"...incoming set to zero... PG OVERLOAD limit reached ..... " );
									return;
								}
							}else {
								chunkCountToVerifyIncoming++;
							}
							
							// When the first part read is a missing-chunk part, the old
							// "endoffile" row is removed, so the status job does not stop at it.
							// One status job is then started for this table.
							if(!isFirstPart && isMissingChunkPart(missingChunk) && !contentChunkJobStrted) {
								uploadService.removeContentChunkFileByName("endoffile", tablenameHash,cloudName);
									// need to take thread from pool and add to executor
									futureTask = startContentChunkCheckJob(tablenameHash, userName,executor,futureTask,noContentChunkFileList,batchId);
									contentChunkJobStrted = true;
							}
						
							// The first part that is not a missing-chunk part validates the device
							// and batch id. With content-chunking "true" it also clears leftover
							// rows under the same hash and starts the status job, at most once per
							// request.
							if (!isFirstPart && !isMissingChunkPart(missingChunk)) {
								
								deviceUUID = headerMap.get("deviceUUID");
								 device = utilService.getDeviceForUUID(cloudId, deviceUUID);
								if (device == null) {
									httpResponse.setStatus(400);
									logger.error(userName+"...Invalid device......" + deviceUUID);
									return;
								}
								
								 isFullBackup = isDeviceFullBackup(cloudId, deviceUUID);
								 logger.debug("valof...batchid."+batchId+"..."+("-1".equals(batchId)));
								if(StringUtils.isEmpty(batchId) || ("-1".equals(batchId))) {
									logger.debug("#$#$... batchid -1... " + batchId +  "...device..."+deviceUUID);
									httpResponse.setStatus(502);
									logger.error(" PG OVERLOAD limit reached ..... " );
									return;
								}

								contentChunking = headerMap.get("content-chunking");
								if(StringUtils.isNotEmpty(contentChunking) && contentChunking.equalsIgnoreCase("true")) {
									logger.debug(contentChunking + " iscontentChunking:::::::::");
									if(!contentChunkJobStrted) {
										deleteTablenChunkEntriesIfExistsWithSameHash(tablenameHash); //delete if previous documents remains with same hash
										futureTask = startContentChunkCheckJob(tablenameHash, userName,executor,futureTask,noContentChunkFileList,batchId);
										contentChunkJobStrted = true;
									}
								}
								
								isFirstPart = true;
							}
							
							User user = utilService.getUserInfoByName(cloudId, userName);
							BackupBatch backupBatch = utilService.getBackupBatchById(cloudId, batchId);
					
							logger.debug(isFirstPart + " isFirstPart:::::::::");
							// The ODB gate and the policy load wait for a validated first part, so
							// leading missing-chunk parts skip them.
							if (isFirstPart) {
								if(isODBEnabled(cloud.getCloudCustomisableDetails())) {
									if(user != null && !user.isBackupTargetAssigned()) {
										logger.debug(".....backupTargetAssigned is false so return..." + userName);
										httpResponse.setStatus(543);
										return;
									}
								}
									
								if(!isSync) {
									bkpPolicy = uploadService.getBackupPolicyForUser(cloudId, headerMap.get("userName"));
								}

								if(isSync) {
									syncPolicy = utilService.getSyncPolicy(cloudId, user.getSyncPolicyName());
								}
							}

									// Same stop and pause handling as in upload: 429 for the
									// stopped codes, 428 for the paused codes, and the stream is
									// closed.
									backupBatch = utilService.getBackupBatchById(cloudId, batchId);
									if (backupBatch != null && StringUtils.isNotEmpty(backupBatch.getErrorCode())
											&& (backupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE) || backupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)
													|| backupBatch.getErrorCode().equals(STOPPED_BACKUP_ADMIN_ERROR_CODE)
													|| backupBatch.getErrorCode().equals(PAUSED_BACKUP_ADMIN_ERROR_CODE))) {

										if (backupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE) || backupBatch.getErrorCode().equals(STOPPED_BACKUP_ADMIN_ERROR_CODE)) {
											httpResponse.setStatus(429);
										} else {
											httpResponse.setStatus(428);
										}
										if (in != null) {
											in.close();
										}
										return;
									}

							// The quotas, the MSP limit, disk space and the mini-cloud gate apply
							// only to normal-file parts and to chunk parts that are not
							// missing-chunk parts.
							boolean isChunkPart = Boolean.valueOf(isChunkOfAFile) && !isMissingChunkPart(missingChunk);
							
							if(Boolean.valueOf(isNormalFile) || isChunkPart) {
								
							updateDeviceMapForChunk(deviceUUID, isFullBackup);
							double fileSizeInMb = getFileSizeInMb(headerMap);
							List<CloudCustomisableDetails> cloudCustomisableDetails = utilService.getCloudLicenseDetails(cloudName);
							
							for(CloudCustomisableDetails cloudCustomisableDetail : cloudCustomisableDetails) {
								if("MSP Environment Enabled".equals(cloudCustomisableDetail.getName())) {
									isMSPEnv = true;
									break;
								}
							}
							
							logger.debug("check if it is MSP Env={}",isMSPEnv );
							
							if(isMSPEnv) {
								//Get the user and then policy of the user
								long MSPTotalStorageUsed = 0;
								String userPolicyName = user.getPolicyName();
								logger.debug("Env=MSP, user policyName={}",userPolicyName );

								BackupPolicy userBackupPolicy = null;
								List<String> policyNames = new ArrayList<String>();
								policyNames.add(userPolicyName);
								
								List<User> delegatedAdmin = utilService.getAllReadOnlyAdminsForPolicyName(cloudId, policyNames);
								if(delegatedAdmin == null || delegatedAdmin.size() == 0 || delegatedAdmin.get(0) == null) {
									logger.error("no delegated admin managing the user Policy hence not proceeding, Stopping backup!!!");
									return;
								}
								userBackupPolicy = utilService.getBackupPolicy(cloudId, delegatedAdmin.get(0).getPolicyName());
								if(userBackupPolicy.getPacks() != null && userBackupPolicy.getPacks().size()>0)
									policyStorageSizeAllowed = getStorageFromPack(userBackupPolicy.getPacks());
								logger.debug("Env=MSP, policyStorageSizeAllowed={}",policyStorageSizeAllowed);
								//here get all the deviceoverviews which are synced to this policyName
								List<DeviceBackupOverView> deviceBackupOverviewForPolicy = utilService.getDeviceBkpOverviewForPolicyName(cloudId, delegatedAdmin.get(0).getBackupPoliciesAdmin());
								logger.debug("total records of deviceBackupOverviewForPolicy={}",deviceBackupOverviewForPolicy.size());

								for(DeviceBackupOverView overview : deviceBackupOverviewForPolicy) {
									MSPTotalStorageUsed +=overview.getStorageUtilized();
								}


								logger.debug("Env=MSP, total storage used till now={}",MSPTotalStorageUsed);
								//compare this with policy size
								boolean isMSPPolicyLimitReached = false;
								isMSPPolicyLimitReached = utilService.isMSPPolicyStorageLimitReached(policyStorageSizeAllowed, fileSizeInMb, MSPTotalStorageUsed);
								if(isMSPPolicyLimitReached) {
									//set the no space available in device and dont allow backup
									httpResponse.setStatus(449);
									logger.error(userName+"Env=MSP, Server disk full for policy name={}",userPolicyName);
									return;
									
								}

							}
							
							//check user storage limit against backup limit, if exceeding that dont upload anymore and dont update the refs table
							boolean isUserStorageLimitReached;
							if (isSync) {
								isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(cloudId, fileSizeInMb, user.getUserName(), cloudName);
							} else {
								isUserStorageLimitReached = utilService.isUserStorageLimitReached(1, fileSizeInMb, user, deviceUUID);
							}
							if(isUserStorageLimitReached) {
								//set the no space available in device and dont allow backup
								httpResponse.setStatus(449);
								sendWarningMail(headerMap, utilService.userStorageLimit(cloudId,cloudName,device), device.getDeviceName());
								logger.error(userName+" User Storage limit reached ..... ");
								return;
							}
							String fileSizeInString = headerMap.get("file-size");
							//check if server disk is full before proceeding
							
							boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
							if(isMachineStorageReached) {
								//set the no space available in device and dont allow backup
								httpResponse.setStatus(507);
								logger.error(userName+"...Server disk full..." );
								return;
							}
							
							}
							
							String miniCloudId = null;
							if (Boolean.parseBoolean(isNormalFile) || isChunkPart) {
								if(!StringUtils.isEmpty(headerMap.get("miniCloudId")))
								{
									miniCloudId = headerMap.get("miniCloudId");
									logger.debug("MiniCloudId in upload controller : " + miniCloudId);
								}							
								if(isSync && miniCloudId != null && !miniCloudId.equalsIgnoreCase("0"))
								{
									
									MiniCloud miniCloud = uploadService.getMiniCloudById(cloudId, miniCloudId);
									if(miniCloud != null) {
										if(!miniCloud.isAllowUpload()) {
											httpResponse.setStatus(405);
											logger.error(userName+"..minicloud upload limit reached...");
											return;
										}
									}
								}
							}							
							
							logger.debug("...valueof BatchID&...."+batchId+"...");
							httpResponse.setStatus(500);
							response = uploadContentChunk(headerMap, multipartStream, httpResponse, cloudId, device, failedList,cloud,entropyOp,numberOfFilesInfected,bkpPolicy,syncPolicy);
							logger.debug("..........entropyOp size...."+ entropyOp.size());
							
							if(response == 400) {
								httpResponse.setStatus(500);
								return;
							} else if(anySuccessUpload == false && response == 200) { // if anySuccessUpload is false and response == 200, meaning it the first successfull upload
								anySuccessUpload = true;
							}
							isChunkOfFile = Boolean.parseBoolean(isChunkOfAFile);
							// After each part that is neither a chunk nor a missing-chunk part, an
							// "endoffile" row is added to the temporary table. checkChunkStatus
							// and setAllDedupNotFoundFiles both stop scanning at this marker.
							if(!isChunkOfFile && !isMissingChunkPart(missingChunk)) {
								logger.debug("not isChunkOfFile and not missingChunk.......s");
								createContentChunkAndSave(headerMap, "endoffile",false,cloudName);
							}
							// A file is counted only when its part returned 200, is not a chunk
							// and is flagged as a chunk list.
							if (response == 200&& !isChunkOfFile && Boolean.parseBoolean(isChunkList)) {
								totalNoOfFiles++;
								long fileSize = Long.parseLong(headerMap.get("file-size"));
								totalSize += fileSize;
							}
							if(backupBatch != null && backupBatch.getTotalSizeToUpload() != 0)
								totalSizeToUpload = backupBatch.getTotalSizeToUpload();
							
							logger.debug("Upload response code#####....."+response);
							nextPart = multipartStream.readBoundary();
				}

				// While the status job runs, the method sleeps the configured seconds between each
				// write of "reject this content\n", flushing each time. After the job ends,
				// setAllDedupNotFoundFiles appends one "name,offset,size|" entry per chunk the
				// server lacks and closes the writer.
				if (anySuccessUpload) {
					logger.debug("Check the task is completed>>>>>>>>");
					httpResponse.setStatus(200);
					if (executor != null && futureTask != null) {
						// keep the agent connection alive with dummy content until the check job finishes
						while (!futureTask.isDone()) {
							logger.debug("Before sending dummy contents going to sleep for {} secs",
									PCHelperConstant.getNumOfSecsToWaitBeforeSEndDummyContentToAgent());
							Thread.sleep(PCHelperConstant.getNumOfSecsToWaitBeforeSEndDummyContentToAgent() * 1000);
							setDummycontentInResponse(httpResponse);
						}
						logger.debug("FUTURE TASK DONE:" + futureTask.isDone());
						if (futureTask.isDone()) {
							logger.debug(String.valueOf(futureTask.get()) + ">>>>>>>>>>>noContentChunkFileList size:" + noContentChunkFileList.size());
							setAllDedupNotFoundFiles(tablenameHash, httpResponse, noContentChunkFileList);
						}
					}
					logger.debug("isChunkOfFile:" + isChunkOfFile + "..." + Boolean.parseBoolean(isChunkList) + "...normal:" + isNormalFile);
					// Java precedence reads this as (not chunk and chunk list) or normal file,
					// evaluated on the last part's flags. When true, the backup log is updated,
					// the temporary content-chunk table is removed and the chunk details are moved
					// out of their temporary collection.
					if (!isChunkOfFile && Boolean.parseBoolean(isChunkList) || Boolean.parseBoolean(isNormalFile)) {
						updateBackupLog(headerMap, false, failedList);
						logger.debug("La importancia de - deleting the temp mongo collection..");
						uploadService.removeContentChunkTableFromMongo(tablenameHash, "contentChunk");
						uploadService.moveChunkDetailFromTempColl(tablenameHash);
						logger.debug("La importancia de - deleted the temp mongo collection..");
					}
				}
				logger.debug("[backupBatch][" + userName + "][" + deviceUUID + "][" + batchId + "][" + startTimeStamp + "][" + System.currentTimeMillis() + "]");
				// The same condition gates the batch totals and overview update.
				if (!isChunkOfFile && Boolean.parseBoolean(isChunkList) || Boolean.parseBoolean(isNormalFile)) {
					utilService.updateBackBatchAndOverview(cloudId, batchId, totalNoOfFiles, totalSize, deviceUUID, totalSizeToUpload, numberOfFilesInfected.get());
				}
	} catch (IOException e) {
		closeInputStreamIfExists(request);
			logger.trace(""+e);
			utilService.updateInterruptedBackBatch(1, deviceUUID);
			
			if(MemoryStore.get("deviceUUIDMapInMemstore") != null) {
				Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore.get("deviceUUIDMapInMemstore");
				deviceUUIDMap.remove(deviceUUID + "-FULL");
				deviceUUIDMap.remove(deviceUUID + "-INCRE");
			}
			logger.error(batchId + ".....IOException While Uploading Multipart Files :", e);
		} catch (DataAccessResourceFailureException | MongoException e){
		logger.debug("................Inside DataAccessResourceFailureException..."+e.getMessage());
		httpResponse.setStatus(500);
		return;
		
		}catch (Exception e) {
		closeInputStreamIfExists(request);
		logger.trace(""+e);
		logger.error(".....Exception While Uploading Multipart Files :" + e.getMessage());
	}finally{
	closeInputStreamIfExists(request);

	}			
				
	logger.debug("End multipart file.........DEBUG");
		
	}
	
	/**
	 * Averages the collected lines into the fixed input file and runs the detection script on it,
	 * all under ENTROPY_FILE_LOCK. entropyOp.clear() empties the caller's list itself; reassigning
	 * the parameter afterwards has no effect outside this method.
	 */
	private boolean findAvgOfEntropies(List<String> entropyOp, String fileName) {
		logger.debug(" before finding file entropy avg ..........."+entropyOp.size());
		boolean isEncrypted;
		synchronized (ENTROPY_FILE_LOCK) {
			File inputFile = getAvgEntropy(entropyOp,fileName);
			entropyOp.clear();
			entropyOp = new ArrayList<>();
			isEncrypted = backupService.runRwDetectionScript(inputFile);
		}
		
		return isEncrypted;
	}		

	private void stopContentJbExecutor1(ExecutorService executor) {
		if (null != executor) {
			logger.debug("interrupting the current thread..");
			Thread.currentThread().interrupt();
			executor.shutdownNow();
			while (!executor.isTerminated()) {

				Thread.currentThread().interrupt();
				logger.debug("executor is  not terminated so interrupt again in loop..");
				executor.shutdownNow();
			}
		}
		executor = null;
	}

	/**
	 * Delegates the removal of rows left from an earlier run with the same table hash.
	 */
	private void deleteTablenChunkEntriesIfExistsWithSameHash(String tablenameHash) {
		logger.debug("inside delete table if laready exists witht same hash");
		uploadService.deleteTablenChunkEntriesIfExistsWithSameHash(tablenameHash);
	}

	/**
	 * Compares canonical paths, so ".." steps and links are resolved before the check. Example:
	 * base /tmp/a with target /tmp/a/../b resolves to /tmp/b and throws. /tmp/ab also throws,
	 * because the target must equal the base or start with the base plus a separator.
	 */
	private static void checkWithinFolder(File baseFolder, File target) throws IOException {
		String basePath = baseFolder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Path is outside of folder " + basePath);
		}
	}

	/**
	 * True only for the header value "true", ignoring case; null or any other value counts as
	 * false.
	 */
	private boolean isMissingChunkPart(String missingChunk) {
		return StringUtils.isNotEmpty(missingChunk) && missingChunk.equalsIgnoreCase("true");
	}

	/**
	 * Reads the rows that checkChunkStatus left in "NoDedupNoContent" status, starting at skip 0,
	 * and stops at the "endoffile" row. Each row with neither content nor a found chunk is written
	 * as "name,offset,size|" and removed from the table. Example: two rows give
	 * "c1,0,4096|c2,4096,8192|". The third field is the endOffset header saved as size. The writer
	 * is closed afterwards, so nothing more can be written to the response. Exceptions are logged,
	 * and the passed list is returned as given.
	 */
	private List<ContentChunkFile> setAllDedupNotFoundFiles(String tablenameHash, HttpServletResponse httpResponse,
			List<ContentChunkFile> contentChunkFileDedupNotFoundList) {
		try {
			List<ContentChunkFile> contentChunkFileList = uploadService.getFilesForContentChnkStatus(tablenameHash,
					"NoDedupNoContent", 0);

			if (CollectionUtils.isEmpty(contentChunkFileList)) {
				logger.debug("No chunks found....");
				return contentChunkFileDedupNotFoundList;
			}
			logger.debug("Chunk not found list.....size:" + contentChunkFileList.size());
			for (ContentChunkFile contentChunkFile : contentChunkFileList) {
				if (contentChunkFile.getFileName().equalsIgnoreCase("endoffile")) {
					logger.debug("WE hit the end of the table  so break...");
					break;
				}
				if (!contentChunkFile.isContentPresent() && !contentChunkFile.isChunkFound()) {
					logger.debug("Content present is false and chunk found is false...");
					httpResponse.getWriter()
							.write(contentChunkFile.getFileName() + "," + contentChunkFile.getOffset() + ","
									+ contentChunkFile.getSize() + "|");
					uploadService.removeContentChunkFileInfoInMongo(contentChunkFile, tablenameHash, "");
				}
			}
			httpResponse.getWriter().flush();
			httpResponse.getWriter().close();
			return contentChunkFileDedupNotFoundList;
		} catch (Exception e) {
			logger.error("exception in sending dedup not found dataaa", e);

		}
		return contentChunkFileDedupNotFoundList;
	}

	/**
	 * Filler line written and flushed while the status job is still running.
	 */
	private void setDummycontentInResponse(HttpServletResponse httpResponse) {
		try {
			httpResponse.getWriter().write("reject this content\n");
			httpResponse.flushBuffer();
		} catch (Exception e) {
			logger.error("exception in sending dedup not found dataaa", e);

		}
	}

	/**
	 * Returns null when there is no pool. The "-CCT" suffix is added only once, because pool
	 * threads are reused across jobs. submit(runnable, true) gives a Future whose get() returns
	 * true once checkChunkStatus has returned.
	 */
	private Future<Boolean> startContentChunkCheckJob(String tablenameHash, String userName, ExecutorService executor,
			Future<Boolean> futureTask, List<ContentChunkFile> contentChunkFileList, String batchId) {
		if (executor == null) {
			logger.debug("Executor is null....so return");
			return null;
		}
		Runnable uploadJob = () -> {
			if (!Thread.currentThread().getName().endsWith("-CCT")) {
				Thread.currentThread().setName(Thread.currentThread().getName() + "-CCT");
			}
			checkChunkStatus(tablenameHash, userName, executor, contentChunkFileList, batchId);
		};

		futureTask = executor.submit(uploadJob, true);

		return futureTask;
	}

	/**
	 * Polls the temporary table in pages, passing the running count of rows seen as the skip
	 * value. Each row whose chunk is not found is handed to updateStatusOfContentChnkFile. The
	 * loop ends at the "endoffile" row, when the thread is interrupted, or after 21600 consecutive
	 * one-second waits with no new rows; the wait counter resets whenever rows arrive.
	 */
	private void checkChunkStatus(String filenameHash, String userName, ExecutorService executor,
			List<ContentChunkFile> NoContentChunkFileList, String batchId) {

		logger.debug("inside check chunk status.." + filenameHash);
		List<ContentChunkFile> contentChunkFileList = new ArrayList<>();
		int skipValue = 0;
		boolean endOfCollection = false;
		int secsWaited = 0;
		do {
			if (Thread.currentThread().isInterrupted()) {
				logger.debug("thread is interrrupted so return.....");
				
				return;
			}
			contentChunkFileList = uploadService.getFilesForContentChnkStatus(filenameHash,
					"NoDedupNoContent", skipValue);
			logger.debug(skipValue + ":skip value........list size............" + contentChunkFileList.size());
			// Rows already seen are skipped on the next query. Example: pages of 50 and then 20
			// rows make the next skip value 70.
			skipValue += contentChunkFileList.size();

			if (!CollectionUtils.isEmpty(contentChunkFileList)) {
				secsWaited = 0;
				for (ContentChunkFile contentChunkFile : contentChunkFileList) {

					logger.debug("content chunk file name:$$$$$$$$$$$$$$$" + contentChunkFile.getFileName());
					if (contentChunkFile.getFileName().equalsIgnoreCase("endoffile")) {
						logger.debug("WE hit the end of the table  so break...");
						endOfCollection = true;
						break;
					}
					if (!contentChunkFile.isChunkFound()) {

						logger.debug("chunk found is false...");
						uploadService.updateStatusOfContentChnkFile(userName, contentChunkFile, filenameHash,
								NoContentChunkFileList, batchId);
						
					}
				}
			} else {
				logger.debug(secsWaited + "..inside check chunk status and list is empty so wait and retry..");
				try {
					Thread.sleep(1000);
					secsWaited++;
					// give up after six hours without new entries
					if (secsWaited >= 21600) {
						endOfCollection = true;
						logger.debug("Looks like the backup is interrupted so breaking...");
					}

				} catch (InterruptedException e) {
					logger.error("interruption", e);
					logger.debug("thread is interrrupted so return.....");
					return;
				}
			}
		} while (!endOfCollection);

	}

	/**
	 * Per-part body handling for the content-chunk route. A content chunk with no data only
	 * records a row in the temporary table and returns 203. A chunk with data is uploaded and
	 * recorded with a reserved file path. A chunk-list part supplies the file's chunk names, and a
	 * part that is neither a chunk, a list nor a normal file returns 200 with no entry. Header and
	 * normal parts then pass the entropy and antivirus checks, and the entry is inserted and saved
	 * with client dedup on. Chunks missing from the temp folder are tolerated here.
	 */
	private int uploadContentChunk(Map<String, String> headerMap, MultipartStream multipartStream,
			HttpServletResponse httpResponse, int cloudId, Device device, List<BackupFile> failedList, Cloud cloud,
			List<String> entropyOp, AtomicLong numberOfFilesInfected, BackupPolicy backupPolicy, SyncPolicy syncPolicy) {

		String backupId = "";
		String cloudName = "";
		String batchId = "";
		ByteArrayOutputStream partBody = new ByteArrayOutputStream();
		InputStream inputStream = null;
		InputStream entropyInputStream = null;
		boolean isSync = false;
		boolean isEncrypted = false;
		try {

			String missingChunk = headerMap.get("missing-chunk");
			String deviceUUID = headerMap.get("deviceUUID");
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);

			String chunkFilechecksum = headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			batchId = headerMap.get("backupBatchId");
			String isChunkOfAFile = "false";
			String md5 = headerMap.get("fileMD5");

			String checkSum = md5;
			String isCompressed = headerMap.get("isCompressed");
			isCompressed = "true";

			String isContentChunking = headerMap.get("content-chunking");
			String isChunkList = "true";
			String isNormalFile = "true";
			String contentChunkDataPresent = "false";
			boolean isContentChunk = false;
			String tablenameHash = headerMap.get("tableNameHash");
			if (null != headerMap.get("isAChunkFile")) {
				isChunkOfAFile = headerMap.get("isAChunkFile");
			}
			if (null != headerMap.get("isNormalFile")) {
				isNormalFile = headerMap.get("isNormalFile");
			}

			if (null != headerMap.get("isChunkList")) {
				isChunkList = headerMap.get("isChunkList");
			}
			if (StringUtils.isNotEmpty(isContentChunking) && isContentChunking.equalsIgnoreCase("true")) {
				isContentChunk = true;
				contentChunkDataPresent = headerMap.get("content-chunk-data-present");
			}
			if (!StringUtils.isEmpty(headerMap.get("isSync"))) {
				isSync = Boolean.parseBoolean(headerMap.get("isSync"));
			}

			Boolean isrwLicenseEnabled = isLicenseEnabled(cloud, "RW License Allowed");

			logger.debug("##batch id >>>>" + batchId);

			List<String> list = getChunkNames(headerMap);
			cloudName = bluKryptElement.getCloudName();

			String orgChunkName;
			if (Boolean.parseBoolean(isNormalFile)) {
				orgChunkName = checkSum;
			} else {
				if (Boolean.parseBoolean(isChunkOfAFile)) {
					orgChunkName = chunkFileName;
				} else {
					orgChunkName = "chunkHeader";
				}
			}
			/* Two streams over the same data, the second one for the entropy check. */

			multipartStream.readBodyData(partBody);
			ByteArrayInputStream in = new ByteArrayInputStream(partBody.toByteArray());
			ByteArrayInputStream entropyIn = new ByteArrayInputStream(partBody.toByteArray());
			// Decoders are built only when chunk data is present or the part is a chunk list.
			// Otherwise inputStream stays null, and only the metadata-only path below is reached.
			if (contentChunkDataPresent.equalsIgnoreCase("true") || isChunkList.equalsIgnoreCase("true")) {
				inputStream = new Base64InputStream(in, false);
				entropyInputStream = new Base64InputStream(entropyIn, false);
			}

			partBody.flush();
			partBody.close();

			String fsPath = getFsPath(md5);
			String indexPath = null;
			boolean isSearchEnabled=false;
			if(cloud.getContentSearchEnabled() == 1) {
				if (!isSync) {
					if(backupPolicy != null) {
						boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(), backupPolicy.getSearchInclusionFilter(),
								backupPolicy.getFilterType());
						if(backupPolicy.isContentIndexEnabled() && isFileAllowed) {
							isSearchEnabled = false;
						}
					}
				} else {
					User user = utilService.getUserInfoByName(cloudId, bluKryptElement.getUserName());
					if (user != null && syncPolicy != null) {
						boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(), syncPolicy.getSearchInclusionFilter(),
								syncPolicy.getFilterType());
						if(syncPolicy.isContentIndexEnabled() && isFileAllowed) {
							isSearchEnabled = true;
						}	
					}
				}
			}
			if (isSearchEnabled) {
				indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + "ZallaVia"
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
			}
			logger.debug("Content chunk data present....." + contentChunkDataPresent + "%%%%%%%%%" + isChunkList);
			if (Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isNormalFile)) {

				// Metadata-only content chunk: a row is saved with contentPresent false and the
				// part returns 203 without uploading anything.
				if (isContentChunk && contentChunkDataPresent.equalsIgnoreCase("false")) {
					logger.debug("inside content chunk.... data present false.....");
					createContentChunkAndSave(headerMap, chunkFilechecksum, false, cloudName);
					closeInputStreamAndDelTempFile(inputStream);
					return 203;
				}

				ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement, chunkFilechecksum,
						chunkFileName, checkSum, list);
				String osType = headerMap.get("osType");
				checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream, chunkFileElement,
						osType, indexPath, batchId);
				if (!isSync && null != backupPolicy && isrwLicenseEnabled && backupPolicy.isRwDetectionEnabled()) {
					entropyOp = getEntropy(entropyOp, batchId, entropyInputStream, isChunkOfAFile, isCompressed, chunkFileElement);
				}

				/* Save Content chunk */
				/* Save when the data is present */
				if (isContentChunk && contentChunkDataPresent.equalsIgnoreCase("true")) {
					logger.debug("inside saving content chunk...");
					createContentChunkAndSave(headerMap, chunkFilechecksum, true, bluKryptElement.getCloudName());
				}

			} else if (isChunkList.equalsIgnoreCase("true") && inputStream != null) {
				list.clear();
				StringWriter writer = new StringWriter();
				IOUtils.copy(inputStream, writer);
				String chunkList = writer.toString();
				list = new ArrayList<String>(Arrays.asList(chunkList.split(",")));
				checkSum = MD5Generator.generateMD5OfString(chunkList);
				headerMap.put("fileMD5", checkSum);
				logger.debug("chunk list size..." + list.size());

			}

			if (Boolean.parseBoolean(isChunkOfAFile)) {
				logger.debug("##batch id >>>>" + batchId + " $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
				closeInputStreamAndDelTempFile(inputStream);

				return 203;

			} else if (!Boolean.parseBoolean(isChunkOfAFile) && !Boolean.parseBoolean(isChunkList)
					&& !Boolean.parseBoolean(isNormalFile)) {
				logger.debug("inside chunk list.....");
				return 200;
			}

			if (!isSync && null != backupPolicy && isrwLicenseEnabled && backupPolicy.isRwDetectionEnabled()) {

				String fileName = headerMap.get("file-name");
				if (entropyOp.size() > 0) {
					isEncrypted = findAvgOfEntropies(entropyOp, fileName);
				}
				if (isEncrypted) {
					numberOfFilesInfected.incrementAndGet();
				}
			}

			logger.debug(".. finally is encrypted ......" + isEncrypted);

			boolean isClamAVEnabled = false;
			if (isSync && isClamAVScanEnabled(cloud)) {
				User user = utilService.getUserInfoByName(cloudId, bluKryptElement.getUserName());
				if (null != user && null != syncPolicy) {
					isClamAVEnabled = syncPolicy.isEnableAVScan();
					if (!CheckClamAV.isclamAVAvaiable()) {
						logger.debug("ClamAV is not running...");
						httpResponse.setStatus(500);
						return 500;
					}
				}
			}

			if (isSync && isClamAVEnabled) {
				boolean isfileInfected = false;
				
				double fileSizeInMb = getFileSizeInMb(headerMap);
				if (fileSizeInMb <= FILE_SIZE_4GB) { // filesize in (MB)
					String chunkTempFolder = PCHelperConstant.getMntTempChunkPath() + device.getDeviceUUID()
							+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
					File uploadSyncPath = new File(chunkTempFolder);
					checkWithinFolder(new File(PCHelperConstant.getMntTempChunkPath() + device.getDeviceUUID()),
							uploadSyncPath);
					MessageDigest md = MessageDigest.getInstance("MD5");
					File[] filesList = uploadSyncPath.listFiles();
					File tempFolder = new File(uploadSyncPath.getAbsoluteFile() + "/temp");
					File tempFile = new File(tempFolder.getAbsolutePath() + "/" + bluKryptElement.getFileName());
					checkWithinFolder(tempFolder, tempFile);
					createTempFile(md, filesList, tempFolder, tempFile, Boolean.parseBoolean(isNormalFile));
					isfileInfected = CheckClamAV.isFileInfected(tempFile);
					if (isfileInfected) {
						logger.error("File is infected : " + bluKryptElement.getFileName());
						addAuditHitsory(cloudName, bluKryptElement, device.getDeviceName());
						try {
							if (tempFile.exists()) {
								tempFile.delete();
							}
							for (File file : filesList) {
								if (file.isFile() && file.exists()) {
									file.delete();
								}
							}
							httpResponse.setStatus(200);
							return 200;
						} catch (Exception e) {
							logger.error("Exception while delete temp files ", e);
							return 200;
						}
					} else {

						try {
							if (tempFile.exists()) {
								tempFile.delete();
							}
						} catch (Exception e) {
							logger.error("Exception while delete temp files ", e);
						}
					}
				}
			}
			{
				logger.debug(" Before calling insert query not chunkable ...........");
				FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName,
						bluKryptElement.getUserName(), device, batchId, false);
				backupId = fileUploadDetailsElement.getBkpId();

				if (StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {

					httpResponse.setStatus(500);
					closeInputStreamAndDelTempFile(inputStream);
					return 400;
				} else {
					httpResponse.setStatus(200);
					if ("ALREADY_EXISTS".equalsIgnoreCase(fileUploadDetailsElement.getBkpId())) {
						closeInputStreamAndDelTempFile(inputStream);
						return 200;
					}
					if (CollectionUtils.isEmpty(list)) {
						logger.debug("##batch id >>>>" + batchId + " List is empty sooo adding md5checksum" + checkSum);
						list.add(checkSum);
					}

					if (!StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
						FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, list);
						boolean isFullBackup = isFullBackupEnabled(headerMap);
						if (isFullBackup)
							fileInfo.setFullBackup(true);
						fileInfo.setRebackupFile(false);
						// Passing true to saveToInterimDb lets chunk names with no temp file stay
						// in the chunk list instead of failing the save.
						fileInfo.setClientDedupEnabled(true);
						boolean saveSuccess = saveToInterimDb(fileInfo, cloudName, fileUploadDetailsElement, batchId,
								bluKryptElement, chunkFilechecksum, isCompressed, list, true);

						if (saveSuccess == false) {
							// remove ebms files also
							uploadService.removeBackupFile(cloudId, backupId, device.getDestCollection());
							addFailedFileList(headerMap, failedList);
							httpResponse.setStatus(500);
							closeInputStreamAndDelTempFile(inputStream);
							return 400;
						} else {
							httpResponse.setStatus(200);
						}

						logger.debug("##batch id >>>>" + batchId + " End of uploading multi part file...........");

						logger.debug(".. start of adding search index...." + md5);
						bluKryptElement.setDeviceUUID(device.getDeviceUUID());
						if(isSearchEnabled) {
							boolean isFileUnderMC = false;
							if (!StringUtils.isEmpty(headerMap.get("miniCloudId"))) {
								String miniCloudId = headerMap.get("miniCloudId");
								if (!miniCloudId.isEmpty() && !miniCloudId.equalsIgnoreCase("0")) {
									isFileUnderMC = true;
								}
							}
							SearchIndex index = formSearchIndex(1, bluKryptElement, new ObjectId(backupId), fsPath,
									device.getId(), isFileUnderMC);
							utilService.addFileToTable(index, bluKryptElement.getCloudName());
							logger.debug(index.getDeviceUUID() + ".. end of adding search index...."
									+ String.valueOf(index.getDeviceId()));
						}
						closeInputStreamAndDelTempFile(inputStream);
						return 200;
					}
					logger.error("##batch id >>>>" + batchId + " Unable to get backupid from EBMS .. ");
					addFailedFileList(headerMap, failedList);
					httpResponse.setStatus(500);
					closeInputStreamAndDelTempFile(inputStream);
					return 500;
				}
			}
		} 
		catch (Exception e) {
			if (null != device) {
				utilService.deleteBackupFile(cloudId, backupId, device);
			}
			e.printStackTrace();
			httpResponse.setStatus(500);
			logger.trace("" + e);
			addFailedFileList(headerMap, failedList);
			logger.error("##batch id >>>>" + batchId + " Exception While Uploading :" + e.getMessage());
			return 500;
		} finally {
			try {
				closeInputStreamAndDelTempFile(inputStream);
			} catch (IOException e) {
				logger.error("Couldn't close input stream.." + e);
			}

		}

	}
	/**
	 * Builds the temp path for this chunk in the device and batch temp folder, with an
	 * "uncompressed" twin beside it. checkWithinFolder keeps the twin under the temp root. Callers
	 * in this class pass isCompressed as "true", so the part stream is gunzipped into the twin
	 * file, the entropy tool runs on it and the twin is deleted. Any error is logged and the list
	 * is returned with whatever lines it already held.
	 */
	private List<String> getEntropy(List<String> entropyOp, String batchId, InputStream inputStream, String isChunkOfAFile,String isCompressed,ChunkFileElement chunkFileElement) throws IOException{
		try {
			
			String inputFile = PCHelperConstant.getMntTempChunkPath()+chunkFileElement.getDeviceUUID()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+
					batchId+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+chunkFileElement.getFileName();
			String outputFile = PCHelperConstant.getMntTempChunkPath()+chunkFileElement.getDeviceUUID()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+
					batchId+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+chunkFileElement.getFileName()+
					"uncompressed"; 
					
			checkWithinFolder(new File(PCHelperConstant.getMntTempChunkPath()), new File(outputFile));
			if(!Boolean.parseBoolean(isChunkOfAFile) && !Boolean.parseBoolean(isCompressed)){
				logger.debug("..........inputFile....."+inputFile);
				String exePath = PCHelperConstant.getZallaviaFolderBasePath()+"/RWdetection/source_oct/ent";
				File ff = new File(exePath);
				logger.debug(".........exePath exists......"+ff.exists());
				entropyOp = collectEntropyLines(entropyOp, inputFile, exePath);
				logger.debug("..............."+entropyOp.size());
			}else{
				InputStream compressedStream = new GZIPInputStream(inputStream);
				
				logger.debug("..........after compressedStream....."+outputFile);
				File opFile = new File(outputFile);

				MessageDigest md = MessageDigest.getInstance("MD5");

				copyInputStreamToFile(compressedStream, opFile, md);
				logger.debug("..........inputFile....."+outputFile);
				String exePath = PCHelperConstant.getZallaviaFolderBasePath()+"/RWdetection/source_oct/ent";
				File ff = new File(exePath);
				logger.debug(".........exePath exists......"+ff.exists());
				entropyOp = collectEntropyLines(entropyOp, outputFile, exePath);
				logger.debug(opFile.length()+".........entropyOp size......"+entropyOp.size());

				if(opFile.exists()){opFile.delete();}
			}
			return entropyOp;
		} catch (Exception e) {
			logger.error("....error...."+e.getMessage());
			e.printStackTrace();
			return entropyOp;
		}
	}

	/**
	 * Builds a row for the temporary content-chunk table from the part headers. For a first-time
	 * part, an existing row with the same chunk name makes the method return without saving. A
	 * missing-chunk part instead saves with isUpdate true. Passing "endoffile" as the checksum
	 * writes the end marker row, which carries no offsets.
	 */
	private void createContentChunkAndSave(Map<String, String> headerMap,String chunkFilechecksum,boolean isContentPresent,String cloudName) {
		String missingChunk = headerMap.get("missing-chunk");
		boolean isUpdate = isMissingChunkPart(missingChunk);
		String chunkFileName = headerMap.get("chunkFileName");
		String batchId = headerMap.get("backupBatchId");
		String filenameHash = headerMap.get("tableNameHash");
		if(!isUpdate){
			logger.debug("before checking content file" + filenameHash);
			ContentChunkFile contentChunkFile = uploadService.getContentChunkFileInfo(filenameHash, chunkFileName,cloudName);
			logger.debug("after checking content file" + contentChunkFile);
			if (contentChunkFile != null) {
				logger.debug("Content chunk file already exists.." + contentChunkFile.getFileName());
				logger.debug("Content chunk already present and data not present so return");
				return;
			}
		}
		ContentChunkFile contentChunkfile = new ContentChunkFile();
		contentChunkfile.setChunkFound(false);
		contentChunkfile.setContentPresent(isContentPresent);
		contentChunkfile.setFileName(chunkFileName);
		contentChunkfile.setMd5(chunkFilechecksum);
		contentChunkfile.setUserName(headerMap.get("userName"));
		if(!chunkFilechecksum.equalsIgnoreCase("endoffile")){
			// Offset and size come from the "offset" and "endOffset" headers and default to 0 when
			// absent.
			contentChunkfile.setOffset(headerMap.get("offset") != null ? Long.valueOf(headerMap.get("offset")) : 0L);
			contentChunkfile.setSize(headerMap.get("endOffset") != null ? Long.valueOf(headerMap.get("endOffset")) : 0L);
		}else{
			contentChunkfile.setFileName("endoffile");
		}

		if (isContentPresent) {
			String deviceUUID = headerMap.get("deviceUUID");
			String uploadFilePath = getUploadFilePath(deviceUUID,cloudName,batchId);
			String destPath = uploadFilePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR	+ chunkFileName;
			int dedupCount = 1;
			// Reserves a path that is not taken yet without creating the file. If "x" exists the
			// name becomes "x_1", and if that exists too, "x_2".
			while (new File(destPath).exists()) {
				printLogs("file is exist in destination path>>>>>>: " + destPath,PCHelperConstant.isBrevityLogging());
				destPath = uploadFilePath+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR+ chunkFileName + "_" + dedupCount;
				dedupCount++;
			}
			contentChunkfile.setfSPath(destPath);
		}
		
		logger.debug("before saving content chunk isupdate:" + isUpdate);

		saveToContentChunkTable(filenameHash, "",contentChunkfile, isUpdate);
	}

	private void saveToContentChunkTable(String fileName, String cloudName,ContentChunkFile contentChunkfile, boolean isUpdate) {
		uploadService.saveContentChunkFileInfo(cloudName, fileName, contentChunkfile, isUpdate);		
	}
	
	/**
	 * An empty or null filter list allows every file. Otherwise the default exclusion list from
	 * PCHelperConstant wins first; then "all" in the inclusion set allows everything. An exclusion
	 * filter type allows extensions not in its set, and any other type allows only listed
	 * extensions; matching ignores case. Examples: type "exclusion" with "exe,dll" allows "a.PDF";
	 * inclusion "pdf,docx" refuses "a.txt".
	 */
	private static boolean checkForExtensions(String fileName,List<InclusionFilter> inclusionFilters,String filterType) {
		boolean allow = false;
		if(CollectionUtils.isEmpty(inclusionFilters)){
			return true;
		}
		HashSet<String> filterExclusionExtensions = new HashSet<>();
		HashSet<String> filterInclusionExtensions = new HashSet<>();
		HashSet<String> defaultFilterExclusionExtensions = new HashSet<>();
		if(!StringUtils.isEmpty(PCHelperConstant.getSearchExclusionExtName())){
			String[] extensions = PCHelperConstant.getSearchExclusionExtName().split(",");
			for (String ext : extensions) {
				ext = ext.toLowerCase();
				defaultFilterExclusionExtensions.add(ext);
			}
		}
		for (InclusionFilter inclusionFilter : inclusionFilters) {
			if(inclusionFilter != null && !StringUtils.isEmpty(filterType) && filterType.equalsIgnoreCase("exclusion")){
				String[] extensions = inclusionFilter.getExtensionName().split(",");
				for (String ext : extensions) {
					ext = ext.toLowerCase();
					filterExclusionExtensions.add(ext);
				}
			}else{
				String[] extensions = inclusionFilter.getExtensionName().split(",");
				for (String ext : extensions) {
					ext = ext.toLowerCase();
					filterInclusionExtensions.add(ext);
				}
			}
		}
		
		if (defaultFilterExclusionExtensions.size() > 0 && defaultFilterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
			logger.error("... ext added in default exclusion list...");
			return false;
		}else{
			boolean allowAllextensions = filterInclusionExtensions.contains("all");
			if(allowAllextensions){
				return true;
			}
			if(filterExclusionExtensions.size() > 0 && !filterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))){
				allow = true;
			}else if(filterInclusionExtensions.size() > 0 && filterInclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
				allow = true;
			}
		}
		
		return allow;
	}
	
	/**
	 * Mount point, then cloud name, then "/f/".
	 */
	public static String getPropertyFileValueZallaviaFolderBasePath(String cloudName) {
		return PCHelperConstant.getPropertyFileValueParacloudMountPoint()+cloudName+ "/f/";
	}
	
	/**
	 * Builds the search record for one file. lastModifiedTime is the time of indexing, not the
	 * file's own time. Sync files are flagged as sync and carry no device fields; backups are
	 * flagged as backup and carry the device UUID and id.
	 */
	protected SearchIndex formSearchIndex(int cloudId, BluKryptElement bluKryptElement , ObjectId consId, String fsPath, ObjectId deviceId, boolean isFileUnderMC) {
		SearchIndex searchIndex = new SearchIndex();
		searchIndex.setCloudId(cloudId);
		searchIndex.setConsolidatedImageId(consId);
		searchIndex.setPresent(true);
		searchIndex.setCloudName(bluKryptElement.getCloudName());
		searchIndex.setAbstractFolderUrl(bluKryptElement.getFileCompletePath());
		searchIndex.setFileName(bluKryptElement.getFileName());
		searchIndex.setFolder(false);
		searchIndex.setSize(String.valueOf(bluKryptElement.getFileSize()));
		searchIndex.setLastModifiedTime(String.valueOf(System.currentTimeMillis()));
		searchIndex.setFsPath(fsPath);
		if(isFileUnderMC){
			searchIndex.setMiniCloud(true);
		}else{
			searchIndex.setMiniCloud(false);
		}
		searchIndex.setUserName(bluKryptElement.getUserName());
		searchIndex.setStatus("ACTIVE");
		if(bluKryptElement.getIsSync()){
			searchIndex.setSync(true);
		}else{
			searchIndex.setBackup(true);
		}
		if(!bluKryptElement.getIsSync()){
			searchIndex.setDeviceUUID(bluKryptElement.getDeviceUUID());
			searchIndex.setDeviceId(deviceId);
		}
		return searchIndex;
	}

	/**
	 * A day-month-year folder, a separator, then the current epoch milliseconds directly followed
	 * by the MD5 with no separator. Example: time 123456789 and MD5 "abc" give "<day-month-year>"
	 * + separator + "123456789abc". Two calls in different milliseconds give different paths for
	 * the same MD5.
	 */
	public static String getFsPath(String md5){
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
		Date date = new Date();
		String baseFolder = sdfDate.format(date)+GeneralHelperConstant.CLOUD_PATH_SEPARATOR + String.valueOf(date.getTime());
		String fileName = md5;
		return baseFolder + fileName;
	}

	/**
	 * Re-backup save. Chunks move from the temp folder into the batch's upload chunk folder. When
	 * a chunk checksum header was present, each name gets the FileInfo id appended.
	 * updateSizeForRebackup then finds the image the FileInfo should point to, and the FileInfo is
	 * saved only when an image was found; otherwise the method returns true without saving. A
	 * false isTomcatRunning flag returns false after the chunks have already been moved.
	 */
	private boolean saveToInterimDbForRebkp(FileInfo fileInfo,Cloud cloud, String batchId , BluKryptElement bluKryptElement , String chunkFilechecksum,String isCompressed, List<String> list,Device device) throws Exception {
		
		String deviceUUID = fileInfo.getDeviceUUID();
		List<String> orgChunks = list;
		
		if(!StringUtils.isEmpty(isCompressed)){
			fileInfo.setCompressed(Boolean.valueOf(isCompressed));
		}
		fileInfo.setBatchId(batchId);
		String chunkPath = getUploadFilePath(deviceUUID, cloud.getCloudName(),batchId);
		
		List<String> destChunkNames = moveFilesFromTmpPath( deviceUUID+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId, orgChunks,chunkPath, false);
		boolean isTomcatRunning = true;
		if (MemoryStore.get("isTomcatRunning") != null) {
			isTomcatRunning = (boolean) MemoryStore.get("isTomcatRunning");
		}
		logger.debug("........Is tomcat running........." + isTomcatRunning);
		if(!isTomcatRunning){return false;}
		fileInfo.getChunkFiles().clear();
		fileInfo.getChunkFiles().addAll(destChunkNames);
		// For PG specific
		if(!StringUtils.isEmpty(chunkFilechecksum)){
			List<String> resChunkList = getBackupIdAppendedToChunks(destChunkNames,fileInfo.getId());
			fileInfo.getChunkFiles().clear();
			fileInfo.getChunkFiles().addAll(resChunkList);
		}// PG Ends here
		
		fileInfo.setGatewayName(bluKryptElement.getGatewayName());
		fileInfo.setReducePGSize(false);
		boolean sucess = updateSizeForRebackup(fileInfo,cloud,device,deviceUUID);		
		if(sucess){
			return uploadService.saveFileInfo(cloud.getCloudName(),bluKryptElement.getUserName(), fileInfo);
		}else{
			return true;
		}
	}

	/**
	 * Looks the image up by the FileInfo id and device, and otherwise takes the first entry of the
	 * file's version list. The FileInfo then takes that image's id. When the stored size is
	 * non-zero and differs from the new size in KB, the image and the device storage are updated
	 * by the difference. Example: 2049 bytes round up to 3 KB; a stored size of 2 becomes 3 and
	 * the delta passed is +1.
	 */
	private boolean updateSizeForRebackup(FileInfo fileInfo, Cloud cloud, Device device, String deviceUUID) {
		boolean sucess = false;
		logger.debug("...........Latest changes..........");
		if(fileInfo != null && !StringUtils.isEmpty(fileInfo.getId())){
			BackUpImage backupImage = uploadService.getBkpFileByIdAndDevice(cloud.getCloudId(),new org.bson.types.ObjectId(fileInfo.getId()),device);
			if(backupImage == null){
				List<BackUpImage> versions = uploadService.getVersions(cloud.getCloudId(),cloud.getCloudName(),fileInfo.getFileName(),fileInfo.getFilePath(),device);
				Optional<BackUpImage> bkpImages = versions.stream().filter(bkpFile -> bkpFile.getStatus().equalsIgnoreCase(bkpFile.getStatus())).findFirst();
				if(bkpImages.isPresent()){
					backupImage = bkpImages.get();
				}
			}
			if(backupImage != null){
				fileInfo.setId(backupImage.getId().toString());
				sucess = true;
				if(backupImage.getSize() != 0){
					long privBkpImageSize = backupImage.getSize();
					long filesizeInKB = (long) Math.ceil(fileInfo.getSize() / 1024.0);
					logger.debug("...filesizeInKB..." + filesizeInKB + "...privBkpImageSize..." + privBkpImageSize);
					if(filesizeInKB != backupImage.getSize()){
						backupImage.setSize(filesizeInKB);
						backupImage.setSizeInBytes(fileInfo.getSize());
						logger.debug("..updated size in bytes...");
						uploadService.saveImageToBackUp(cloud.getCloudId(),backupImage,device);
						long deltaChangeInSize = filesizeInKB - privBkpImageSize;
						utilService.updateStorageUtilized(1, deviceUUID, deltaChangeInSize,deltaChangeInSize,null);
					}
				}
			}else{
				logger.debug("...bkpImage not found..." + fileInfo.getId()+"..." + device.getDeviceUUID());
			}
		}
		return sucess;
	}

	/**
	 * Maps the gatewayType header: "Incremental" gives "-INCRE", "Full" gives "-FULL", and null or
	 * anything else gives "-Both" (case ignored).
	 */
	private String getBluKryptBackupType(String gatewayHeader) {
		String gatewayType = Optional.ofNullable(gatewayHeader).orElse("-Both");
		if ("Incremental".equalsIgnoreCase(gatewayType)) {
			gatewayType = "-INCRE";
			logger.debug("Set Gateway Type INCRE");
		} else if ("Full".equalsIgnoreCase(gatewayType)) {
			logger.debug("Set Gateway Type FULL ..Recived : "+ gatewayType);
			gatewayType = "-FULL";
		} else {
			gatewayType = "-Both";
		}
		return gatewayType;
	}

	/**
	 * Upload path from properties, then the device UUID, then the batch id when non-empty, then
	 * "chunk", joined by the cloud path separator. Example with separator "/" and base "U": device
	 * d1 and batch b1 give "Ud1/b1/chunk"; with no batch id, "Ud1/chunk".
	 */
	private String getUploadFilePath(String deviceUUID,String cloudName,String batchId) {
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)+ deviceUUID;
		if(!StringUtils.isEmpty(batchId)){
			deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)+ deviceUUID +GeneralHelperConstant.CLOUD_PATH_SEPARATOR+ batchId;
		}		
		return deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
	}

	/**
	 * Plain delegation to the chunkable upload service with fixed extra arguments; no throttling
	 * is done here.
	 */
	private void checkNThrottleAndUploadFileV2(String cloudName,String gatewayName, InputStream inputStream,ChunkFileElement chunkFileElement,String osType,String indexPath, String batchId) throws InterruptedException {		
		chunkableUploadService.uploadChunkableFileToBackUp(cloudName,inputStream, null,chunkFileElement,osType,false,indexPath,batchId,false);
	}

	/**
	 * The disk counts as full when free space minus the incoming size is zero or less. Example:
	 * 10000 bytes free and an incoming 10000 gives 0, so it is full. A missing or non-numeric
	 * "file-size" throws NumberFormatException to the caller.
	 */
	private boolean checkMachineStorage(String fileSizeInString) {
		File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
		long incomingFileSize = Long.parseLong(fileSizeInString);
		long availableSpaceInServer = file.getFreeSpace();

		logger.debug("Total space for this machine.."+ file.getTotalSpace() + "FREE_SIZE" + file.getFreeSpace()+"incoming File Size:"+incomingFileSize);
		if (availableSpaceInServer - incomingFileSize <= 0) {
			logger.debug("Space in server is exceeded........");
			return true;
		}
		return false;
	}
	
	/**
	 * Authenticates the query-string user, then deletes the named backup file after checking it
	 * exists. A missing id or unknown file gives 400, and any exception gives 500.
	 */
	@RequestMapping(value = "/delete/file", method = RequestMethod.GET)
	public void deleteFile(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Entering BlukryptBuilder deleteFile  ");
		
		BackupFile backupFile = null;
		try {
			String cloudName = request.getParameter("cloudName");
			String userName = request.getParameter("userName");
			String gatewayName = request.getParameter("gatewayName");
			String backupId = request.getParameter("backupId");
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String token = request.getHeader("token");
			String azrToken = request.getHeader("azuretToken");
			if(!getAuthToken(cloudName, cloudId, token, response,userName, azrToken)){return;}		
			if(StringUtils.isEmpty(backupId)){
				response.setStatus(400);
				return;
			}
			backupFile = uploadService.getBackupFile(userName,cloudName,backupId,gatewayName);
			if(backupFile==null){
				response.setStatus(400);
				return;
			}
			uploadService.deleteBackupFile(userName, cloudName,backupId,gatewayName);
			response.setStatus(200);
		} catch (Exception e) {
			response.setStatus(500);
			logger.error("@@@@ Error while trying to delete files  "+e); 
		}
	}	

	/**
	 * Logs the JVM's current thread count and always answers 200.
	 */
	@RequestMapping(value = "/ping/", method = RequestMethod.GET)
	public void pingCloud(HttpServletRequest request, HttpServletResponse response) {
		try{
			printLogs(	"%&%&%&%&%&%&%&%&%&%&%& pcb thread count:"+ Thread.getAllStackTraces().size(),PCHelperConstant.isBrevityLogging());
		}catch (Exception e) {
			logger.debug(""+e);
			logger.error(""+e.getCause());
			e.printStackTrace();
		}
		response.setStatus(200);
	}	
	
	/**
	 * Admission step before an upload. Stale entries of other devices are cleared from the device
	 * map first, then isBackupAllowed decides: 200 lets the agent send, and 502 signals the
	 * overload limit. Any exception also answers 502. The decoded user name is not used in the
	 * decision.
	 */
	@RequestMapping(value = "/confirm/handshake", method = RequestMethod.GET)
	public void handshake(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Entering /confirm/handshake ");
		try{
			String deviceUUID = request.getHeader("deviceUUID");
			int cloudId = 1;
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			Cloud cloud = utilService.getCloud(1);
			cloud.getCloudName();
			request.getHeader("token");
			String userName = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if(device == null){
				response.setStatus(400);
				logger.error("...Invalid device......" +deviceUUID);
				return;
			}
			boolean isFullBackup = isDeviceFullBackup(cloudId, deviceUUID);
			String gatewayHeader = request.getHeader("gatewayType");
			String gatewayType = getBluKryptBackupType(gatewayHeader);
			updateInterruptedBackup(cloudId, deviceUUID);
			boolean isBackupAllowed = isBackupAllowed(deviceUUID, gatewayType, isFullBackup);
			if(isBackupAllowed){
				response.setStatus(200);
			}else{
				response.setStatus(502);
				logger.error(" PG OVERLOAD limit reached ..... ");
			}
		}catch (Exception e) {
			logger.error("..error trying to handshake .... "+e.getMessage());
			logger.trace(""+e);
			response.setStatus(502);
		}
	}	

	/**
	 * Builds a BackupElement from the part headers and asks the backup service to create the
	 * entry. The gateway name is the trimmed load-balancer IP when that property is set, otherwise
	 * the header value. A missing or non-numeric "modified" or "file-size" header throws inside
	 * the try, so the method logs and returns the fresh element built at its start. The
	 * "uploadCount" counter in MemoryStore is read, incremented and stored back without a lock.
	 */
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
					headerMap.get("containerType") == null ? "" : headerMap.get("containerType"));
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
			// Strips the device UUID from the first matching map key, leaving only its "-FULL" or
			// "-INCRE" suffix for the log line.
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

	/**
	 * Decides whether a device may start a backup under the overload limit, which caps the number
	 * of keys in the device map. A limit of zero or less refuses everything. The first device ever
	 * creates the map. A device already in the map, or a map below the limit, is refreshed and
	 * allowed. With a full map and a "-FULL" or "-INCRE" gateway type,
	 * checkForBackupsBasedOnGatewayType may swap an entry out; "-Both" is refused.
	 */
	private synchronized boolean isBackupAllowed(String deviceUUIDForBkp, String gatewayType, boolean isFullBackup) {
		String deviceUUIDForBackup = "";
		if (isFullBackup) {
			deviceUUIDForBackup = deviceUUIDForBkp + "-FULL";
		} else {
			deviceUUIDForBackup = deviceUUIDForBkp + "-INCRE";
		}

		Map<String, Long> deviceUUIDMap = new ConcurrentHashMap<String, Long>();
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
			// Example with limit 2 and the map {A-FULL, B-INCRE}: a new C-FULL under gateway
			// "-FULL" evicts B-INCRE and is added. A new C-INCRE under "-FULL" is refused, because
			// its key does not contain "-FULL".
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

	/**
	 * Marks the device as active for the current backup kind without any limit check. It is
	 * synchronized on the controller instance, the same lock isBackupAllowed takes.
	 */
	public synchronized void updateDeviceMapForChunk(String deviceUUIDForBkp, boolean isFullBackup) {
		String deviceUUIDForBackup = "";
		if (isFullBackup) {
			deviceUUIDForBackup = deviceUUIDForBkp + "-FULL";
		} else {
			deviceUUIDForBackup = deviceUUIDForBkp + "-INCRE";
		}
		Map<String, Long> deviceUUIDMap = new ConcurrentHashMap<String, Long>();
		if (MemoryStore.get("deviceUUIDMapInMemstore") == null) {
			updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
		} else {
			deviceUUIDMap = (Map<String, Long>) MemoryStore.get("deviceUUIDMapInMemstore");
			updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
		}
	}

	/**
	 * Stamps the key with the current time and stores the map back under the shared MemoryStore
	 * key, creating the entry when the map was new.
	 */
	private static void updateDeviceMap(String deviceUUIDForBackup, Map<String, Long> deviceUUIDMap) {
		deviceUUIDMap.put(deviceUUIDForBackup, System.currentTimeMillis());
		MemoryStore.add("deviceUUIDMapInMemstore", deviceUUIDMap);
	}

	/**
	 * Frees slots held by other devices that have gone quiet. An entry whose key does not contain
	 * the new device's UUID and whose last stamp plus getPGOverLoadInactivityPeriod() lies in the
	 * past gets its batch marked interrupted and is removed. The device id passed on is the key's
	 * text up to its first '-'. Example: with a period of 60000, a stamp of 1000 expires once the
	 * current time passes 61000.
	 */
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

	/**
	 * Full backup by default; becomes incremental once the device overview has a non-empty first
	 * backup end time. A device with no overview counts as full.
	 */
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

	/**
	 * With a full map, evicts the first key of the opposite kind and admits the new key, but only
	 * when the new key carries the gateway's own suffix. When no key of the opposite kind exists,
	 * nothing changes and the backup is refused.
	 */
	private static boolean checkForBackupsBasedOnGatewayType(String deviceUUIDForBackup,
			Map<String, Long> deviceUUIDMap, String gatewayType) {
		boolean allowBackup = false;
		String deviceToRemove = getDeviceToRemove(gatewayType);
		if (!StringUtils.isEmpty(deviceToRemove)) {
			if (deviceUUIDForBackup.contains(gatewayType)) { // removing incremental requests and allowing full backup to
																// complete

				logger.debug(" Removing incremental backup .... " + deviceToRemove + "..... Adding full backup ... "
						+ deviceUUIDForBackup);
				deviceUUIDMap.remove(deviceToRemove);
				updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
				allowBackup = true;
			}
		}
		return allowBackup;
	}

	/**
	 * Gateway "-INCRE" looks for a "-FULL" key to remove, and any other gateway type looks for an
	 * "-INCRE" key. The first match in the map's iteration order is returned, or "" when none
	 * matches.
	 */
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

	/**
	 * Divides the input, which callers give in KB, by 1024 and rounds to two decimals. Locale.ROOT
	 * keeps '.' as the decimal mark, so parseDouble reads the result back in any default locale.
	 * Example: 2930 gives 2.861328 and then 2.86.
	 */
	public static double getSizeinMb(long size) {
		double m = size / 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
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

	/**
	 * Moves each named chunk from the temp folder under the given device/batch path into
	 * chunkPath, creating chunkPath when needed. A name already taken at the destination gets a
	 * "_n" suffix. Example: if "c1" and "c1_1" exist, the file lands as "c1_2", and that new name
	 * is what the returned list holds. A source file that is missing is kept by name for content
	 * chunks; otherwise it throws "File Not exists", and the chunks already moved stay where they
	 * are.
	 */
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

	/**
	 * Only closes the stream when it is non-null; no file is touched.
	 */
	private void closeInputStreamAndDelTempFile(InputStream inputStream) throws IOException {
		if (inputStream != null) {
			inputStream.close();
		}
	}

	/**
	 * Describes the upload target. By default it is the whole file, named and checksummed by the
	 * file MD5. When a chunk checksum header is present, the chunk's own name, checksum and the
	 * passed device UUID replace those defaults. An empty chunk list first receives the file
	 * checksum as its only entry.
	 */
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

	/**
	 * Records a failed file from its headers. The "modified" time is stored as the uploaded
	 * timestamp. A missing "modified" or "file-size" header throws NumberFormatException.
	 */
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

	/**
	 * The batch id must be a valid ObjectId hex string and restartId an integer; otherwise the
	 * constructors throw. The failed files are added to the log before it is saved.
	 */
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

	/**
	 * Authenticates against the cloud name from the header, then stores the restart id for the
	 * batch's log without touching the failed-file list, and answers 200.
	 */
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

	/**
	 * Appends ".<backupId>" to every name and sorts the result. Example: [b, a] with id X gives
	 * [a.X, b.X].
	 */
	private List<String> getBackupIdAppendedToChunks(List<String> newChunkList, String newBackupId) {
		List<String> resChunkList = new ArrayList<>();

		for (String chunkName : newChunkList) {
			resChunkList.add(chunkName + "." + newBackupId);
		}
		Collections.sort(resChunkList);
		return resChunkList;
	}

	
	private boolean isFullBackupEnabled(Map<String, String> headerMap) {
		boolean isFullBackup = false;
		String fullBackup = headerMap.get("isFullBackup");
		if(!StringUtils.isEmpty(fullBackup)) {
			isFullBackup = java.lang.Boolean.parseBoolean(fullBackup);
		}
		return isFullBackup;
	}
	
	/**
	 * Unversioned re-backup route; goes straight to the shared flow.
	 */
	@RequestMapping(value = "/upload/files/rebkp", method = RequestMethod.POST)
	public void reuploadMultiPartFiles(HttpServletRequest request,
			HttpServletResponse httpResponse) {
		reuploadMultiPartFilesNew(request, httpResponse);
	}
	
	/**
	 * Versioned re-backup route; checks the header tokens here before the shared flow.
	 */
	@RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/upload/files/rebkp", method = RequestMethod.POST)
	public void reUploadMultiPartFiles(HttpServletRequest request, HttpServletResponse httpResponse) {
		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
	
		if(!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
			return;
		}
		reuploadMultiPartFilesNew(request, httpResponse);
	}
	
	/**
	 * Re-upload loop for files whose backup entry already exists; each part names it in its
	 * "backupId" header. The header tokens are checked once the preamble is skipped. The status is
	 * set to 500 before each part, so the final status reflects the last part handled; reupload's
	 * return code is only logged.
	 */
	private void reuploadMultiPartFilesNew(HttpServletRequest request,
			HttpServletResponse httpResponse) {
		logger.debug("Start reuploadMultiPartFiles file DEBUG.........");
		String boundary = "--PARABLUEOF";
		byte [] boundaryBytes = boundary.getBytes();
		String batchId = "";
		InputStream in = null;
		Map<String, String> headerMap = null;
		int response = 0;
		try {
			in = new BufferedInputStream(request.getInputStream(), 10240);
			MultipartStream multipartStream = new MultipartStream(in,boundaryBytes,4096);
			multipartStream.setPartHeaderSizeMax(MultipartStream.HEADER_PART_SIZE_MAX);
			boolean nextPart = multipartStream.skipPreamble();
			
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
		
			if(!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
				return;
			}
			
			logger.debug(" nextpart ...... "+nextPart +"<<<<<<<<<");
			int i = 1;
			while(nextPart) {
				String header = multipartStream.readHeaders();
				logger.debug(header+" header:"+i);
			 	headerMap = parseHeader(header);
				httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response = reupload(headerMap, multipartStream, httpResponse, i);
				logger.debug("Upload response code#####....."+response);
				
				nextPart = multipartStream.readBoundary();
				i++;
			} 
		}catch (IOException e){
			closeInputStreamIfExists(request);
			logger.trace("" + e);
			logger.error(batchId + ".....IOException While Uploading Multipart Files :" + e.getMessage());
		} catch (Exception e) {
			closeInputStreamIfExists(request);
			logger.trace("" + e);
			logger.error(".....Exception While Uploading Multipart Files :" + e.getMessage());
			
		} 
		logger.debug("End multipart file.........DEBUG");
	
	}

	
	/**
	 * Handles one re-backup part. Chunk and normal data are uploaded exactly as in upload, and
	 * chunk parts return 200 at once. A header part's body gives the chunk list. The part must
	 * carry a backupId; saveToInterimDbForRebkp then ties the moved chunks to that entry. On
	 * success the gateway name is updated and the re-backup record deleted. On failure the backup
	 * file is removed and 500 is returned. An unknown device or a full disk ends the part early.
	 */
	private int reupload(Map<String, String> headerMap , MultipartStream multipartStream,HttpServletResponse httpResponse, int uploadCount)	{
		String backupId = "";
		String cloudName = "";
		String batchId = "";
		ByteArrayOutputStream partBody = new ByteArrayOutputStream();
		try {
			Cloud cloud = utilService.getCloud(1);
			String deviceUUID = headerMap.get("deviceUUID");
			final Device device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
			if(device == null) {
				httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				logger.error("...Invalid device......"+ deviceUUID);
				return 500;
			}
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
			if(cloud!= null) {
				bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
			}
			String fileSizeInString = headerMap.get("file-size");
			String chunkFilechecksum= headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			batchId = headerMap.get("backupBatchId");
			String isChunkOfAFile = "false";
			String checkSum = headerMap.get("fileMD5");
			String md5 = checkSum;
			String isCompressed = headerMap.get("isCompressed");
			isCompressed = "true";
			String isNormalFile = "true";
			long fileSize= Long.parseLong(headerMap.get("file-size"));
			if(headerMap.get("isAChunkFile")!=null)
				isChunkOfAFile =headerMap.get("isAChunkFile");
			if(headerMap.get("isNormalFile")!=null)
				isNormalFile= headerMap.get("isNormalFile");
			 
			logger.debug("##batch id >>>>"+batchId);
			List<String> list = getChunkNames(headerMap);
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
			if(isMachineStorageReached) {
				httpResponse.setStatus(507);
					logger.error(bluKryptElement.getUserName()+" User Storage limit reached ..... ");
					return 507;
			}
			cloudName = bluKryptElement.getCloudName();
			String orgChunkName = "";
			if(java.lang.Boolean.parseBoolean(isNormalFile))
				orgChunkName = checkSum;
			else if(java.lang.Boolean.parseBoolean(isChunkOfAFile))
				orgChunkName = chunkFileName;
			else
				orgChunkName = "chunkHeader";
			// the part body is Base64 encoded
			multipartStream.readBodyData(partBody);
			ByteArrayInputStream in = new ByteArrayInputStream(partBody.toByteArray());
			InputStream inputStream = new Base64InputStream(in, false);
			partBody.flush();
			partBody.close();			

			getFsPath(md5);
			String indexPath = "";
			if(java.lang.Boolean.parseBoolean(isChunkOfAFile) || java.lang.Boolean.parseBoolean(isNormalFile))
			{
				ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement,
						chunkFilechecksum, chunkFileName, checkSum, list);
				
				String osType = headerMap.get("osType");
				checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream, chunkFileElement, osType, indexPath, batchId);
				
			}
			else
			{
				// the body holds the comma separated list of chunk names
				if(inputStream != null)
				{
					list.clear();					
					StringWriter writer = new StringWriter();
					IOUtils.copy(inputStream, writer);
					String chunkList = writer.toString();
					list = new ArrayList<String>(Arrays.asList(chunkList.split(",")));
					checkSum = MD5Generator.generateMD5OfString(chunkList);
					headerMap.put("fileMD5", checkSum);					
				} 
			}

			if(java.lang.Boolean.parseBoolean(isChunkOfAFile))
			{
				logger.debug("##batch id >>>>"+batchId+" $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
				
				closeInputStreamAndDelTempFile(inputStream);
								
				return HttpServletResponse.SC_OK;
			}
			backupId = headerMap.get("backupId");
			httpResponse.setStatus(HttpServletResponse.SC_OK);
			if(StringUtils.isEmpty(backupId)) {
				
				closeInputStreamAndDelTempFile(inputStream);
				logger.error(" Backup id is empty.............");
				return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			}
			
			if(CollectionUtils.isEmpty(list)) {
				logger.debug("##batch id >>>>"+batchId+" List is empty sooo adding md5checksum"+checkSum);
				list.add(checkSum);
			}
			if(!StringUtils.isEmpty(backupId)) {
				FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, list);
				fileInfo.setSize(fileSize);
				if(!StringUtils.isEmpty(headerMap.get("JobId"))) {
					fileInfo.setServerBackupJobId(headerMap.get("JobId"));
				}
				fileInfo.setRebackupFile(true);
				boolean uploadSucess = saveToInterimDbForRebkp(fileInfo, cloud, batchId, bluKryptElement, chunkFilechecksum, isCompressed, list, device);
				if(uploadSucess){
					String gateWayName = headerMap.get("gatewayName");
					if(!StringUtils.isEmpty(gateWayName)) {
						utilService.updateGatewayInBackupImage(backupId, gateWayName);
					}
					uploadService.deleteFileInfoFromReBackup(cloudName, new ObjectId(backupId));
					
				}else {
					uploadService.removeBackupFile(cloud.getCloudId(), backupId, device.getDestCollection());
					httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					closeInputStreamAndDelTempFile(inputStream);
					return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
				}
				httpResponse.setStatus(HttpServletResponse.SC_OK);
				logger.debug("##batch id >>>>"+batchId+" End of uploading multi part file...........");
			}
			
			
			closeInputStreamAndDelTempFile(inputStream);
			
		} catch (UncategorizedJmsException e) {			
			logger.error("##batch id >>>>"+batchId+" JMSException connection refused exception backup upload ....... "+backupId);
			logger.trace("" + e); 
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		} catch (Exception e) {
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);		
			logger.trace("" + e);
			logger.error(" Exception While Uploading :" + e.getMessage());
			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		} 
				
		return HttpServletResponse.SC_OK;
	}
	
	private void deleteTmpChunkFilesIfAnyException1(String batchId) {
		String path = PCHelperConstant.getMntTempChunkPath()+batchId;
		File deletePath = new File(path);
		if(deletePath.exists()) {			
			try {
				FileUtils.forceDelete(deletePath);
				FileUtils.deleteDirectory(deletePath);
			} catch (IOException e1) {
				logger.debug(" unable to delete ... "+e1);
				logger.error(" unable to delete ... "+deletePath.getName()+"....."+deletePath.getPath()+"  ...  "+ e1.getMessage());
			}
		}
	}
	
	/**
	 * Posts a JSON notice, with action "backup-limit-reached", to the cloud's mail path under the
	 * configured base URL. The quota value goes in as the custom message. A token from
	 * generateToken is sent only when it is non-blank. Only IOException is caught; the response is
	 * closed on success.
	 */
	private void sendWarningMail(Map<String, String> headerMap, double userStorageQuata, String deviceName) {
		HttpPost httpPost = null;
		CloseableHttpResponse response = null;
		try {
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/"
					+ bluKryptElement.getCloudName() + "/mail";
			CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
			 httpPost = new HttpPost(url);
			// set headers
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("isInternalCall", "true");
			int cloudId =1;
			String cloudName = bluKryptElement.getCloudName();
			
			String token = generateToken(cloudId, cloudName);
			if(token != null &&  !token.isBlank())
				httpPost.setHeader("token", token);
			
			// create data json body.
			JSONObject emailDetails = new JSONObject();
			emailDetails.put("actionBy", bluKryptElement.getUserName());
			emailDetails.put("action", "backup-limit-reached");
			emailDetails.put("actionOn", bluKryptElement.getUserName());
			emailDetails.put("deviceName", deviceName);
			emailDetails.put("customMailMessage", String.valueOf(userStorageQuata));
			emailDetails.put("toAdmins", true);
			
			StringEntity params = new StringEntity(emailDetails.toString());
			httpPost.setEntity(params);
			// get http response
			 response = httpclient.execute(httpPost);
			logger.debug("Send mail result status code :",response);
			response.close();
		} catch (IOException e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		}
	}
	
	/**
	 * Moves the chunks from the device/batch temp folder into the batch's upload chunk folder and
	 * records them on the FileInfo. When a chunk checksum header was present, the names get
	 * ".<FileInfo id>" appended and are sorted. Backups also update storage use from the sizes of
	 * the moved files and set reducePGSize. A false isTomcatRunning flag returns false after the
	 * move and before anything is saved.
	 */
	private boolean saveToInterimDb(FileInfo fileInfo, String cloudName, FileUploadDetailsElement fileDetailsElement, 
			String batchId, BluKryptElement bluKryptElement, String chunkFilechecksum, String isCompressed, 
			List<String> list, boolean isContentChunk) throws Exception {
		String deviceUUID = fileInfo.getDeviceUUID();
		List<String> orgChunks = list;
		if (!StringUtils.isEmpty(isCompressed)) {
			fileInfo.setCompressed(java.lang.Boolean.valueOf(isCompressed));
		}
		fileInfo.setBatchId(batchId);
		
		String chunkPath = getUploadFilePath(deviceUUID, cloudName, batchId);
		List<String> destChunkNames = moveFilesFromTmpPath(deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId, orgChunks, chunkPath, isContentChunk);

		boolean isTomcatRunning = true;
		if (MemoryStore.get("isTomcatRunning") != null) {
			isTomcatRunning = (java.lang.Boolean) MemoryStore.get("isTomcatRunning");
		}
		logger.debug("........Is tomcat running........." + isTomcatRunning);
		if (!isTomcatRunning) {
			return false;
		}

		fileInfo.getChunkFiles().clear();
		fileInfo.getChunkFiles().addAll(destChunkNames);
		
		if (!StringUtils.isEmpty(chunkFilechecksum)) {
			List<String> resChunkList = getBackupIdAppendedToChunks(destChunkNames, fileInfo.getId());
			fileInfo.getChunkFiles().clear();
			fileInfo.getChunkFiles().addAll(resChunkList);
		}
		fileInfo.setGatewayName(bluKryptElement.getGatewayName());

		if(!bluKryptElement.getIsSync()) {
			updateStorageUtilization(cloudName, fileDetailsElement, batchId, destChunkNames, deviceUUID);
			fileInfo.setReducePGSize(true);
		}		
		fileInfo.setSync(bluKryptElement.getIsSync());
		return uploadService.saveFileInfo(cloudName, bluKryptElement.getUserName(), fileInfo);
	}

	/**
	 * Adds up the on-disk sizes of the moved chunks in whole KB, one file at a time, then updates
	 * the device's storage with the entry's file size, latest version size and that chunk total.
	 * Example: files of 1500 and 500 bytes give 1 + 0 = 1 KB. A missing file has length 0.
	 */
	private void updateStorageUtilization(String cloudName, FileUploadDetailsElement fileDetailsElement, String batchId, List<String> list, String deviceUUID) {
		long pgChunkSize = 0;
		if(!CollectionUtils.isEmpty(list)) {
			String chunkFolderPath = getUploadFilePath(deviceUUID, cloudName, batchId);
			chunkFolderPath = chunkFolderPath+GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			for(String chunkName : list) {
				File file;
				try {
					file = new File(chunkFolderPath+chunkName).getAbsoluteFile();
					long fileSize = file.length();
					logger.debug(chunkName+".....filename and size1..... "+fileSize+"...filesize kb ..."+(fileSize/1024));
					
					pgChunkSize = pgChunkSize+(fileSize/1024);
				}catch (Exception e) {
					logger.debug(".......Exception...."+e.getMessage());
				}
			}
		}
		logger.debug("..................total pgChunkSizeInKB............"+pgChunkSize);
		utilService.updateStorageUtilized(1, deviceUUID, fileDetailsElement.getFileSize(), 
				fileDetailsElement.getLatestVersionSize(), pgChunkSize);	
	}
	
	
	/**
	 * Writes the whole request body over a fixed temp file and tracks its MD5, which is not
	 * reported back. The response is flushed and closed without a status being set here.
	 */
	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/upload/demoFile", method = RequestMethod.POST)
	public void uploadBackUpFile1(@PathVariable("cloudName") String cloudName1,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug(".....$$$$$$$$$$........Called new api upload/demoFile");
		ServletInputStream inputStream = null;
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			
		
			if(!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return;
			}
			File tempFilePath = new File("/zallavia/temp.tmp");
			if (tempFilePath.exists()) {
				tempFilePath.delete();
			}
			tempFilePath.createNewFile();

			logger.debug("before read.....$$$$$$$$$$......" + System.currentTimeMillis());

			inputStream = request.getInputStream();
			logger.debug("after read.....$$$$$$$$$$......" + System.currentTimeMillis());
			MessageDigest md = MessageDigest.getInstance("MD5");
			if (inputStream != null) {
				copyInputStreamToFile(inputStream, tempFilePath, md);
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.trace("" + e);
					logger.error("Exception :", e.getMessage());
				}
			}
			try {
				response.getOutputStream().flush();
				response.getOutputStream().close();
			} catch (IOException e) {
				logger.trace("" + e);
				logger.error("Exception :", e.getMessage());
			}

		}

	}
	
	/**
	 * Copies the stream into the file in 4096-byte blocks, feeding each block to md. The file is
	 * overwritten, and the output stream is always closed; the input stream is left open for the
	 * caller.
	 */
	private static void copyInputStreamToFile(InputStream inputStream, File file, MessageDigest md) throws IOException {

		logger.debug("before write......" + System.currentTimeMillis());
		try (OutputStream outputStream = new FileOutputStream(file)) {
			int read = -1;
			byte[] bytes = new byte[4096];
			read = inputStream.read(bytes);
			logger.debug("........." + read);
			while (read != -1) {
				outputStream.write(bytes, 0, read);
				md.update(bytes, 0, read);
				read = inputStream.read(bytes);
			}
		}
		logger.debug("after write......" + System.currentTimeMillis());
	}

	/**
	 * Recreates a fixed report file, then, after the token check, writes the result of
	 * checkOdbFolders into it, or "No counterfeit found" when the result is empty. No status is
	 * set on success.
	 */
	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/checkODBFolders", method = RequestMethod.POST)
	public void checkODBFolders(@PathVariable("cloudName") String cloudName1,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug(".....$$$$$$$$$$........Called new api checkODBFolders");
		try {
			File tempFilePath = new File("/zallavia/reports/odbCheck.log");
			if (tempFilePath.exists()) {
				tempFilePath.delete();
			}
			tempFilePath.createNewFile();

			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			boolean isAuthenticated = getAuthToken(cloudName, cloudId, token,
					response, userName, azrToken);
			if (!isAuthenticated) {
				return;
			}

			StringBuilder checkOdbFolders = uploadService.checkOdbFolders(
					cloud, new StringBuilder());
			logger.debug("Final..." + checkOdbFolders);

			if (StringUtils.isEmpty(checkOdbFolders.toString())) {
				checkOdbFolders = new StringBuilder("No counterfeit found");
			}
			appendStrToFile(tempFilePath.getAbsolutePath(),
					checkOdbFolders.toString());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		}
	}

	/**
	 * Appends the text to the named file, creating it when absent; an IOException is only logged.
	 */
	public static void appendStrToFile(String fileName, String text) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName,
					true));
			out.write(text);
			out.close();
		} catch (IOException e) {
			logger.error("Exception :", e.getMessage());
		}
	}

	/**
	 * Reloads the cloud properties, which can change the overload limit, and stamps
	 * "threadsCountModified". Both upload loops then refuse new requests for four minutes and
	 * clear the device map once that wait has passed.
	 */
	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/updateProperties", method = RequestMethod.POST)
	public void updateProperties(@PathVariable("cloudName") String cloudName1,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug(".....$$$$$$$$$$........Called new api updateProperties");
		try {

			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			boolean isAuthenticated = getAuthToken(cloudName, cloudId, token,
					response, userName, azrToken);
			if (!isAuthenticated) {
				return;
			}


			logger.debug("...existing pgoverload limit value.... "
					+ PCHelperConstant.getPGOverloadLimit());
			utilService.initiateCloudProperties(1);
			logger.debug("...modified pgoverload limit value.... "
					+ PCHelperConstant.getPGOverloadLimit());
			MemoryStore.delete("threadsCountModified");
			MemoryStore.add("threadsCountModified", Long.valueOf(System.currentTimeMillis()));
			response.setStatus(200);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception :", e);
			response.setStatus(500);
		}
	}

	/**
	 * True when any non-null detail is named "ODB Enabled", ignoring case.
	 */
	private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null) {
				if ("ODB Enabled".equalsIgnoreCase(license.getName())) {
					isODBEnabled = true;
					break;
				}
			}
		}
		return isODBEnabled;
	}


	private static String getMd5FromFileName(String fileName, int occurance) {

		String md5 = "";

		if (occurance == 1 && !(fileName.startsWith("part"))) {
			md5 = fileName.substring(0, fileName.lastIndexOf('.'));
		} else if (occurance == 1 && fileName.startsWith("part")) {
			md5 = fileName.substring(fileName.lastIndexOf('.') + 1);

		} else if (occurance == 0) {
			md5 = fileName;
		} else if (occurance > 1) {
			md5 = fileName.substring(fileName.indexOf('.') + 1,
					fileName.lastIndexOf('.'));
		}

		if (StringUtils.isNotEmpty(md5) && md5.contains("_")) {
			md5 = md5.substring(0, md5.lastIndexOf("_"));
		}

		return md5;
	}

	/**
	 * Each line is split on commas with the surrounding spaces trimmed, and the first seven fields
	 * are averaged column by column. Example: "1,2,3,4,5,6,7" and "3,4,5,6,7,8,9" give "2.0, 3.0,
	 * 4.0, 5.0, 6.0, 7.0, 8.0". The result is written as "fileName::" followed by the averages
	 * into a fixed file, which is returned for the detection script. A line with fewer than seven
	 * fields throws IndexOutOfBoundsException.
	 */
	private File getAvgEntropy(List<String> entropyOp, String fileName) {

		List<List<String>> entropyList = new ArrayList<>();
		for (String entropy : entropyOp) {
			List<String> entropyFields = Arrays.<String> asList(entropy
					.split("\\s*,\\s*"));
			entropyList.add(entropyFields);
		}
		float c1 = 0f, c2 = 0f, c3 = 0f, c4 = 0f, c5 = 0f, c6 = 0f, c7 = 0f;
		for (List<String> ep : entropyList) {

			c1 = (getFloatValue(ep.get(0)) + c1);
			c2 = (getFloatValue(ep.get(1)) + c2);
			c3 = (getFloatValue(ep.get(2)) + c3);
			c4 = (getFloatValue(ep.get(3)) + c4);
			c5 = (getFloatValue(ep.get(4)) + c5);
			c6 = (getFloatValue(ep.get(5)) + c6);
			c7 = (getFloatValue(ep.get(6)) + c7);
		}
		c1 = c1 / entropyList.size();
		c2 = c2 / entropyList.size();
		c3 = c3 / entropyList.size();
		c4 = c4 / entropyList.size();
		c5 = c5 / entropyList.size();
		c6 = c6 / entropyList.size();
		c7 = c7 / entropyList.size();
		List<String> finalEP = new ArrayList<>();
		finalEP.add(String.valueOf(c1));
		finalEP.add(String.valueOf(c2));
		finalEP.add(String.valueOf(c3));
		finalEP.add(String.valueOf(c4));
		finalEP.add(String.valueOf(c5));
		finalEP.add(String.valueOf(c6));
		finalEP.add(String.valueOf(c7));

		String avgEntropyLine = String.join(", ", finalEP);

		File file = new File(
				"/zallavia/RWdetection/source_oct/inputFile.txt");

		writeUsingFileWriter(avgEntropyLine, file, fileName);

		return file;

	}

	/**
	 * A field that does not parse counts as 0, so a malformed value lowers the average instead of
	 * failing it.
	 */
	private float getFloatValue(String value) {
		try {
			return Float.valueOf(value);
		} catch (Exception e) {
			logger.error("error to getFloatValue....", e);
			return 0f;
		}

	}

	public List<String> collectEntropyLines(List<String> entropyOp,
			String inputFile, String exePath) {
		try {
			long begin = System.currentTimeMillis();
			File file = new File(inputFile);
			logger.debug("file.length() is" + file.getAbsolutePath()
					+ file.exists());

			List<String> command = new ArrayList<>();
			command.add(exePath);
			command.add("-t");
			command.add(file.getAbsolutePath());
			ProcessBuilder pb = new ProcessBuilder(command);

			try {
				Process process = pb.start();

				try (BufferedReader in = new BufferedReader(
						new InputStreamReader(process.getInputStream()));) {
					BufferedReader error = new BufferedReader(
							new InputStreamReader(process.getErrorStream()));
					String line;
					while ((line = error.readLine()) != null) {
						logger.debug(".......entropy........" + line);
						if (!line.startsWith("0,File-bytes,Entropy")) {
							entropyOp.add(line);
						}
					}
					while ((line = in.readLine()) != null) {
						logger.debug("......entropy..33......" + line);
						if (!line.startsWith("0,File-bytes,Entropy")) {
							entropyOp.add(line);
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
				logger.debug(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				logger.debug(e.getMessage());
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e.getMessage());
		}
		return entropyOp;
	}

	/**
	 * Overwrites the file with "fileName::" followed by the data; errors are printed, and the
	 * writer is closed in every case.
	 */
	private static void writeUsingFileWriter(String data, File file,
			String fileName) {
		FileWriter fr = null;
		try {
			fr = new FileWriter(file);
			fr.write(fileName + "::");
			fr.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Token-checked health check: answers 200 when a simple user count query succeeds and 500 when
	 * it throws.
	 */
	@RequestMapping(value = "/healthcheck/", method = RequestMethod.GET)
	public void pingCloudNew(HttpServletRequest request,
			HttpServletResponse response) {

		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		boolean isAuthenticated = getAuthToken(cloudName, cloudId, token,
				response, userName, azrToken);
		if (!isAuthenticated) {
			return;
		}

		logger.debug("Entering uploadController healthcheck...");
		try {
			long count = utilService.countOfPresentUsers(1, "Dummy");
			logger.debug(".....count........" + count);
			response.setStatus(200);
		} catch (Exception e) {
			logger.trace("EXCEPTION" + e);
			logger.error("error in healthcheck ...", e);
			response.setStatus(500);
		}
	}

	/**
	 * True when any detail's name equals licenseName, ignoring case. Null entries are removed from
	 * the cloud's detail list before the scan.
	 */
	private boolean isLicenseEnabled(Cloud cl, String licenseName) {
		boolean isLicenseScanEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails == null) {
					continue;
				}
				if (!StringUtils.isEmpty(cloudPluginDetails.getName())
						&& licenseName.equalsIgnoreCase(cloudPluginDetails
								.getName())) {
					isLicenseScanEnabled = true;
					break;
				}
			}
		}
		logger.debug(licenseName + isLicenseScanEnabled);
		return isLicenseScanEnabled;
	}

	private void getallCloudsPeriodically() {
		if (systrayTimer != null)
			systrayTimer.cancel();

		systrayTimer = new Timer();
		systrayTimer.schedule(new SystrayNotificationTask(), 500L, 2 * 1000L);
	}

	/**
	 * Timer task that reloads cloud 1 into the cloud field each time it runs.
	 * getallCloudsPeriodically schedules it after 500 ms and then every 2 seconds, cancelling any
	 * earlier timer first.
	 */
	public class SystrayNotificationTask extends TimerTask {

		@Override
		public void run() {

			try {
				logger.debug("@PVN Getting cloud details....");
				cloud = utilService.getCloud(1);
				logger.debug("@PVN After cloud details...." + cloud);
			} catch (Exception ex) {
				logger.error("Error in getting the cloud details.....", ex);
			}

		}
	};

	/**
	 * Token-checked call that asks the upload service to send server logs for the "id" header. Any
	 * exception answers 500.
	 */
	@RequestMapping(value = "/save/serverLogs/", method = RequestMethod.POST)
	public void saveServerLogs(HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("Entering saveServerLogs ..... ");

		try {



			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			boolean isAuthenticated = getAuthToken(cloudName, cloudId, token,
					response, userName, azrToken);
			if (!isAuthenticated) {
				return;
			}

			String id = request.getHeader("id");
			uploadService.uploadServerLogsToCloud(cloud, id);
			response.setStatus(200);

		} catch (Exception exception) {
			logger.debug("exception trying to saveServerLogs ... ", exception);
			response.setStatus(500);
		}
		logger.debug("end of saveODBFolderInfo ..... ");
	}

	/**
	 * Decodes Base64 text as UTF-8. If the charset lookup fails, the input is returned unchanged.
	 */
	@Override
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString),
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.trace("" + e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}
}
