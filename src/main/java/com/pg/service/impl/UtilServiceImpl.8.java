/*
 * Spring service that mostly forwards backup, restore, site, device, user and capacity-management
 * calls to DAOs, passing the cloud id through unchanged. A few methods add logic of their own.
 * getExistingSiteElement merges configured and discovered SharePoint sites into one SiteElement.
 * updateEWSToken acquires a client-credential access token and stores it. updateblobFuseDeatils
 * checks a mount marker file and publishes the result to static settings, a cache and the
 * database. Several methods ignore any caller context and always use cloud 1; apart from the
 * injected DAOs, the only shared state is the static settings and cache written by the blobfuse
 * check.
 */
package com.pg.service.impl;

import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.BlackListUserDao;
import com.zallavia.pcbd.dao.BlobFuseDao;
import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BlobFuse;
import com.zallavia.pcbd.domain.BlockedDeviceUser;
import com.zallavia.pcbd.domain.CMBackUpImage;
import com.zallavia.pcbd.domain.CPBackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.SharePointProperties;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.FileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.domain.DriveFileInfo;
import com.pg.element.SiteElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.CacheHelper;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.UtilService;

import jakarta.annotation.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Implements UtilService on top of BaseUploadService; getCloud, getUserInfoByName,
 * getBackupBatchById and sendEmailForBlobfuseUnmount are called on this instance rather than on a
 * DAO.
 */
@Service
public class UtilServiceImpl extends BaseUploadService implements UtilService {
	private static Logger logger = LogManager.getLogger(UtilServiceImpl.class);

	/**
	 * Injected by type; backs most batch, restore, audit, token and capacity-management calls.
	 */
	@Autowired
	private UtilDao utilDao;
	private UserDao userDao;
	private MSUtilDao msUtilDao;
	private DeviceDao deviceDao;
	private BackupPolicyDao backupPolicyDao;
	private BackUpImageDao backUpImageDao;
	private BlobFuseDao blobFuseDao;
	/**
	 * Injected by type; used here only to delete a device's database records.
	 */
	@Autowired
	private FileDao fileDao;
	/**
	 * Injected by name through the Jakarta annotation; only getIPAddressFromDomain uses it.
	 */
	@Resource
	DNSResolverServiceImpl dnsResolverService;
	private BlackListUserDao blackListUserDao;
	private ComponentDao componentDao;

	/**
	 * Looks a policy up by cloud, name and type together, unlike getOfficeBackupPolicyForUser,
	 * which first resolves the name from the user record.
	 */
	@Override
	public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId, String policyName, String policyType) {
		return backupPolicyDao.getOfficeBackupPolicy(cloudId, policyName, policyType);
	}

	@Override
	public void updateSiteId(int cloudId, String userName, String driveId) {
		utilDao.updateSiteId(cloudId, userName, driveId);
	}

	@Override
	public List<User> getAllBlockedUsers(int cloudId) {
		return userDao.getAllBlockedUsers(cloudId);
	}

	@Override
	public List<Device> getAllBlockedDevices(int cloudId, String userName) {
		return deviceDao.getAllBlockedDevices(cloudId, userName);
	}

	/**
	 * Returns whatever success flag the file DAO reports; destColection is passed through
	 * unchanged.
	 */
	@Override
	public boolean deleteAllBlukryptDbForDeviceUUID(Cloud cloud, String deviceUUID, String userName,
			String destColection) {
		return fileDao.deleteAllBlukryptDbForDeviceUUID(cloud, deviceUUID, userName, destColection);
	}

	/**
	 * Logs at debug before delegating, so the user name reaches the log even if the DAO call then
	 * fails.
	 */
	@Override
	public void changeTargetAssignByUserName(int cloudId, String userName) {
		logger.debug("..change target assign user for userName :" + userName);
		blackListUserDao.changeTargetAssignByUserName(cloudId, userName);
	}

	/**
	 * Forwards to the DAO method spelled updateBackBatch; totalSize is a boxed Long, so a null
	 * reaches the DAO unchanged.
	 */
	@Override
	public void updateBackupBatch(int cloudId, String backupBatchId, int totalNoOfFiles, Long totalSize) {
		utilDao.updateBackBatch(cloudId, backupBatchId, totalNoOfFiles, totalSize);

	}

	
	@Override
	public BlockedDeviceUser getBlockedDeviceUser(int cloudId, String deviceUUID, String userName) {
		return utilDao.getBlockedDeviceUser(cloudId, deviceUUID, userName);
	}

	/**
	 * Data deletion and DB deletion are tracked as two independent flags, each updated by its own
	 * method (this one and the next).
	 */
	@Override
	public void updateBlockedDeviceDataProgress(int cloudId, String deviceUUID, String userName, boolean dataDeleted) {
		utilDao.updateBlockedDeviceDataProgress(cloudId, deviceUUID, userName, dataDeleted);
	}

	@Override
	public void updateBlockedDeviceDBProgress(int cloudId, String deviceUUID, String userName, boolean dbDeleted) {
		utilDao.updateBlockedDeviceDBProgress(cloudId, deviceUUID, userName, dbDeleted);
	}
	
	/**
	 * Returns void, so callers rely only on the side effect of the DAO call; unlike most methods
	 * here it takes no cloud id.
	 */
	@Override
	public void getPrevBatchFailedFilesAndUpdate(String deviceUUID, String batchId) {
		 msUtilDao.getPrevBatchFailedFilesAndUpdate(deviceUUID, batchId);
	}
	
	@Override
	public List<User> getExistingSites(int cloudId) {
		return userDao.getExistingSites(cloudId);
	}

	@Override
	public void createSite(int cloudId, User site) {
		 userDao.createSite(cloudId, site);
	}

	/**
	 * The item-id lookups here and further down share one signature and differ only in which DAO
	 * query they call.
	 */
	@Override
	public BackUpImage getBackupImageForItemId(int cloudId, String odItemId, String destCollection, String deviceUUID) {
		return msUtilDao.getBackupImageForItemId(cloudId, odItemId, destCollection, deviceUUID);
	}

	@Override
	public BackUpImage getBackupImageForItemIdConversion(int cloudId, String odItemId, String destCollection,
			String deviceUUID) {
		return msUtilDao.getBackupImageForItemIdConversion(cloudId, odItemId, destCollection, deviceUUID);
	}

	@Override
	public User getUserDetailsForEmail(int cloudId, String email) {
		return userDao.getUserDetailsForEmail(cloudId, email);
	}

	/**
	 * Resolves the policy name from the user's per-service field, then loads the policy. The user
	 * is always fetched from cloud 1, while the policy is read for the given cloudId. deviceType
	 * is compared case-insensitively with the Device.TYPE names, so "onedrive" selects
	 * getOneDrivePolicyName. A type matching none of the three leaves policyName empty, and that
	 * empty name is still passed to the DAO. A null deviceType throws, as does a null user when
	 * one of the three types matches.
	 */
	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUser(int cloudId, String userName, String deviceType) {

		User user = getUserInfoByName(1, userName);
		String policyName = "";
		if (deviceType.equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())) {
			policyName = user.getOneDrivePolicyName();

		}
		if (deviceType.equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
			policyName = user.getExchangePolicyName();
		}
		if (deviceType.equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
			policyName = user.getSpPolicyName();
		}
		OfficeBackupPolicy backupPolicy = utilDao.getODBBackupPolicy(cloudId, policyName);
		return backupPolicy;

	}

	/**
	 * Builds the site view from two sources: configured SP site records (with their policy names
	 * and active flag) and discovered site records. The discovered list ends up holding only names
	 * that have no configured record.
	 */
	@Override
	public SiteElement getExistingSiteElement(int cloudId) {
		List<User> userSites = userDao.getAllSPSites(cloudId);
		Map<String, String> userSiteMap = new HashMap<>();
		Set<String> existingSites = new HashSet<>();
		Set<String> blockedSites = new HashSet<>();
		// Every SP site record counts as configured. Inactive ones are also remembered as blocked.
		// Each name maps to its SP policy name, and on a duplicate name the later record wins.
		for (User user : userSites) {
			existingSites.add(user.getUserName());
			if (!user.isActive()) {
				blockedSites.add(user.getUserName());
			}
			userSiteMap.put(user.getUserName(), user.getSpPolicyName());
			logger.debug("...user and pol...." + user.getUserName() + ".." + user.getSpPolicyName());

		}

		// Discovered sites that are not yet configured and not blocked
		List<User> discoveredSites = userDao.getExistingSites(cloudId);
		Set<String> existingDiscoveredSites = new HashSet<>();
		// Skips any discovered name that is already configured. Example: configured A (active) and
		// B (inactive), discovered A, B and C, gives {C}.
		for (User user : discoveredSites) {
			if (existingSites.contains(user.getUserName())) {
				continue;
			}
			existingDiscoveredSites.add(user.getUserName());
			logger.debug("...existing..." + user.getUserName());
		}

		existingDiscoveredSites.removeAll(blockedSites);

		// The list takes the HashSet's iteration order, so discovered sites come back in no
		// defined order.
		List<String> existSites = new ArrayList<>(existingDiscoveredSites);
		SiteElement siteElement = new SiteElement();
		SharePointProperties spProperties = userDao.getSPProperties(cloudId);
		// Auto-migration, default policy and the site map are filled only when SP properties
		// exist; the discovered list is set either way.
		if (spProperties != null) {
			siteElement.setAutoMigrationEnabled(spProperties.isAutoMigrationEnabled());
			siteElement.setPolicyName(spProperties.getDefaultSPPolicyName());
			siteElement.setSiteMap(userSiteMap);
		}
		siteElement.setDiscoveredSites(existSites);
		return siteElement;
	}

	/**
	 * Builds one audit record from the arguments; actionOnUser is stored as the action's object,
	 * and the timestamp is taken from the caller rather than the clock.
	 */
	@Override
	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionByUser,
			String actionOnUser, String actionUsingObject, long timeStamp, int actionType) {

		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		audit.setActionOnObject(actionOnUser);
		audit.setTimestamp(timeStamp);
		audit.setActionUsingObject(actionUsingObject);
		audit.setActionType(actionType);
		utilDao.saveAudit(cloudId, audit);
	}

	/**
	 * Restore counterpart of updateBackupBatch; the same four values go to a separate DAO method.
	 */
	@Override
	public void updateBackupBatchForRestore(int cloudId, String backupBatchId, int totalNoOfFiles, Long totalSize) {
		utilDao.updateBackBatchForRestore(cloudId, backupBatchId, totalNoOfFiles, totalSize);

	}

	/**
	 * Does nothing when no EWS settings exist. A token is written only when one was obtained:
	 * getEWSAccesToken returns an empty string on any failure, so a failed attempt leaves the
	 * stored token untouched.
	 */
	@Override
	public void updateEWSToken(int cloudId) {
		EWSAppSetting ewsAppSetting = getEwsAppSettingDetail(cloudId);
		if (ewsAppSetting != null) {
			String token = getEWSAccesToken(ewsAppSetting);
			if (!StringUtils.isEmpty(token)) {
				utilDao.updateEWSToken(cloudId, token);
			}
		}
	}

	/**
	 * Static and synchronized on the class, so concurrent calls from any instance acquire tokens
	 * one at a time. It builds an authentication context for the tenant's authority with authority
	 * validation off. It then requests a token for the Outlook resource using the app's client id
	 * and secret, and waits at most 30 seconds. Any failure, timeout or interruption is caught and
	 * printed, and the initial empty string is returned.
	 */
	public synchronized static String getEWSAccesToken(EWSAppSetting ewsAppSetting) {
		logger.debug("getEWSAccesToken....");
		String accessToken = "";
		try {
			System.currentTimeMillis();
			// A new two-thread pool is created on every call and handed to the context, which runs
			// the token request on it.
			ExecutorService es = Executors.newFixedThreadPool(2);
			AuthenticationContext context = new AuthenticationContext(
					"https://login.microsoftonline.com/" + ewsAppSetting.getTenantId(), false, es);
			// The callback only logs on success. A failed request makes future.get below throw,
			// and the catch absorbs it.
			AuthenticationCallback<AuthenticationResult> callback = new AuthenticationCallback<AuthenticationResult>() {
				// Called once the Future object completes
				@Override
				public void onSuccess(AuthenticationResult result) {
					logger.debug("received token");

				}

				@Override
				public void onFailure(Throwable exc) {

					throw new RuntimeException(exc);
				}
			};

			logger.debug("requesting token.....");
			Future<AuthenticationResult> future = context.acquireToken("https://outlook.office365.com",
					new ClientCredential(ewsAppSetting.getClientId(), ewsAppSetting.getClientSecretKey()), callback);
			// Blocks the caller, still holding the class lock, for up to 30 seconds; a timeout
			// throws TimeoutException and yields the empty token.
			AuthenticationResult result = future.get(30, TimeUnit.SECONDS);
			accessToken = result.getAccessToken();
		} catch (Exception e) {
			e.printStackTrace();

		}
		return accessToken;
	}

	/**
	 * Reads the token from storage only; it never requests a new one, so the value may be stale
	 * until updateEWSToken runs.
	 */
	@Override
	public String getEWSToken(int cloudId) {

		return utilDao.getEWSToken(cloudId);
	}

	@Override
	public DriveFileInfo getFileInfoForBatch(String batchId, String deviceUUID) {
		return msUtilDao.getFileInfoForBatch(batchId, deviceUUID);
	}

	@Override
	public void updateFullBkpForBatch(int cloudId, ObjectId id) {
		utilDao.updateFullBkpForBatch(cloudId, id);
	}

	@Override
	public void updateEwsId(int cloudId, String backupId, String ewsId, String odItemId, String destCollection) {
		utilDao.updateEwsId(cloudId, backupId, ewsId, odItemId, destCollection);

	}

	/**
	 * Status, folder size and file count are written together in one DAO call for the batch with
	 * this ObjectId.
	 */
	@Override
	public void updateBackupBatchStatusAndSize(int cloudId, ObjectId id, String status, long folderSize,
			long totalNoOfFiles) {
		utilDao.updateBackupBatchStatusAndSize(cloudId, id, status, folderSize, totalNoOfFiles);
	}

	@Override
	public void deletePSTBatch(int cloudId, String restoreBatchId) {
		utilDao.deletePSTBatch(cloudId, restoreBatchId);

	}

	@Override
	public void updateAbortBackBatch(int cloudId, ObjectId backupBatchId) {

		utilDao.updateAbortBackBatch(cloudId, backupBatchId);

	}

	@Override
	public void deleteRestoreEventForPst(int cloudId, ObjectId restoreEventId) {
		utilDao.deleteRestoreEventForPst(cloudId, restoreEventId);
	}

	@Override
	public long countFilesForMailBatchId(int cloudId, String restoreBatchId) {
		return utilDao.countFilesForMailBatchId(cloudId, restoreBatchId);
	}

	/**
	 * Returns null, not an empty list, when the DAO throws, so callers must check for null. The
	 * error is logged and not rethrown.
	 */
	@Override
	public List<RestoreEvents> getRestoreEventsForBlukrypt(int cloudId, String componentName,
			boolean interruptedRestoresFirst) {
		List<RestoreEvents> restoreEvents = null;

		try {
			restoreEvents = utilDao.getRestoreEventsForBlukrypt(cloudId, componentName, interruptedRestoresFirst);
		} catch (Exception e) {
			logger.error("There is an error while changing the restore event status ={}", e);

		}

		return restoreEvents;
	}

	/**
	 * Argument order is swapped for the resolver: domain first, then cloud id.
	 */
	@Override
	public String getIPAddressFromDomain(String domainName, int cloudId) {

		return dnsResolverService.getPublicIp(domainName, cloudId);

	}

	@Override
	public Device getSPDeviceForUserName(int cloudId, String userNameObj) {

		return deviceDao.getSharePointDeviceForUserName(cloudId, userNameObj);
	}

	@Override
	public RestoreEvents getRestoreEventByID(int cloudId, ObjectId id) {

		return utilDao.getRestoreEventByID(cloudId, id);
	}

	@Override
	public void saveCapacityMgmtImage(int cloudId, CMBackUpImage cmBackUpImage, String destType, String productType) {

		utilDao.saveCapacityMgmtImage(cloudId, cmBackUpImage, destType, productType);
	}

	@Override
	public void deleteCPMgtImage(int cloudId, BackUpImage backUpImage, String destType, String productType) {

		utilDao.deleteCPMgtImage(cloudId, backUpImage, destType, productType);
	}

	/**
	 * Both sizes are passed exactly as given; no summing or validation happens at this layer.
	 */
	@Override
	public void updateCapacityMgmt(int cloudId, String deviceUUID, long actualFileSize, long compressedStorage) {
		utilDao.updateCapacityMgmt(cloudId, deviceUUID, actualFileSize, compressedStorage);

	}

	@Override
	public CPBackupBatch getCPBackupBatch(int cloudId, String productType) {

		return utilDao.getCPBackupBatch(cloudId, productType);
	}

	/**
	 * Returns the string the DAO produces for the saved batch.
	 */
	@Override
	public String saveCPBackupBatch(int cloudId, CPBackupBatch cpBackupBatch) {

		return utilDao.saveCPBackupBatch(cloudId, cpBackupBatch);
	}

	@Override
	public CPBackupBatch getCPBackupBatchById(int cloudId, String batchId) {

		return utilDao.getCPBackupBatchById(cloudId, batchId);
	}

	@Override
	public void updateCPBackupBatch(int cloudId, String backupBatchId, int totalNoOfFiles, Long totalSize) {

		utilDao.updateCPBackupBatch(cloudId, backupBatchId, totalNoOfFiles, totalSize);
	}

	/**
	 * Takes the same arguments as getCPBackupBatch and differs only in the DAO query used.
	 */
	@Override
	public CPBackupBatch getLatestCPBackupBatch(int cloudId, String productType) {

		return utilDao.getLatestCPBackupBatch(cloudId, productType);
	}

	@Override
	public void createCPBackupBatch(int cloudId, String productType, boolean manual) {
		utilDao.createCPBackupBatch(cloudId, productType, manual);
	}


	@Override
	public void updateLInkGen(String backupId, String destCollection, boolean linkGenerated) {
		backUpImageDao.updateLInkGen(backupId,  destCollection, linkGenerated);
	}

	@Override
	public void updateOdItemId(int cloudID, ObjectId backupId, String odItemId,String destCollection) {
		backUpImageDao.updateOdItemId(cloudID, backupId, odItemId, destCollection);
	}

	/**
	 * Always returns cloud 1; the device and user lookups below are fixed to cloud 1 as well.
	 */
	@Override
	public Cloud getCloudDetails() {
		Cloud cloud = this.getCloud(1);
		return cloud;
	}

	@Override
	public Device getDeviceDetails(String deviceUUID) {
		// Passes an empty user name along with the UUID, under cloud 1.
		Device device = deviceDao.getDeviceInfoByUUID(1, "", deviceUUID);
		return device;
	}

	@Override
	public User getUserDetails(String userName) {
		User user = userDao.getUserByName(1, userName);
		return user;
	}

	// Fetches the backup batch from paracloud; falls back to the local lookup on any failure
	private BackupBatch getBackupBatchDetails(String batchId) {
		// Stays null until the remote call or the fallback assigns it.
		BackupBatch backupBatch = null;
		try {

			// The connect timeout is set to 15000 ms on the factory returned by HttpClientUtil;
			// the read timeout is not touched here.
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
			reqFactory.setConnectTimeout(15000);
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			// Only JSON and byte-array converters are registered, so the body must be JSON to map
			// onto BackupBatch.
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			messageConverters.add(new ByteArrayHttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);

			Map<String, String> urlVariables = new HashMap<String, String>();

			HttpHeaders httpHeaders = new HttpHeaders();
			httpHeaders.set(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);
			// The batch id travels in a header, not in the URL, so the URI is the same for every
			// batch.
			httpHeaders.set("backup-id", batchId);

			// Cloud 1 supplies both the cloud name and the token.
			int cloudId = 1;

			Cloud cloudInfo = utilService.getCloud(cloudId);

			String cloudName = cloudInfo.getCloudName();

			String token = utilService.generateToken(cloudId, cloudName);

			// The token header is sent only when the token is non-blank; a null or whitespace
			// token gives a request without it.
			if (token != null && !token.isBlank()) {
				httpHeaders.set("token", token);
			}

			// A GET with a placeholder body string; urlVariables stays empty because the URI has
			// no template variables.
			HttpEntity<String> entity = new HttpEntity<String>("parameters", httpHeaders);


			String paracloudUri = PCHelperConstant.getProxyParacloudUrl() + "/paracloud/backupbatch/";
			
			if(PCHelperConstant.isHttpEnabled()) {
				 paracloudUri = PCHelperConstant.getProxyParacloudUrl() + "/paracloud/backupbatch/";
			}

			// Non-2xx responses, timeouts and mapping errors raise exceptions handled below. A 2xx
			// reply with an empty body yields null, which is returned without the fallback.
			ResponseEntity<BackupBatch> result = restTemplate.exchange(paracloudUri, HttpMethod.GET, entity,
					BackupBatch.class, urlVariables);

			backupBatch = result.getBody();

		

			logger.debug("backupBatch FROM PARACLOUD:" + backupBatch);

		} catch (Exception e) {

			logger.trace("" + e);
			logger.error("error trying to getcloud details", e);
		
		// Runs only when the remote call threw; the local lookup uses cloud 1, like the request.
		backupBatch = this.getBackupBatchById(1, batchId);
	}
	return backupBatch;
	}

	@Override
	public List<BackupAttempt> getLastTwoBackupAttemptById(int cloudId,String batchId) {
		return utilDao.getLastTwoBackupAttemptById(cloudId,batchId);
	}
	@Override
	public void removebkpAttempt(int cloudId,ObjectId id) {
		utilDao.removebkpAttempt(cloudId,id);
	}

	/**
	 * Does nothing unless blobfuse is enabled. Otherwise it probes the marker file, merges the
	 * result into the stored record and handles an unmount. It then publishes the state to static
	 * settings and the cache, and finally persists it for this component.
	 */
	@Override
	public void updateblobFuseDeatils(int cloudId, Cloud cloud) {
		if(PCHelperConstant.isBlobFuseEnabled()) {
			long timeStamp=System.currentTimeMillis();
			boolean blobFusePresent=false;
			// The marker file is only visible while the blobfuse mount is active
			String blobFusePath=PCHelperConstant.getPropertyFileValueParacloudMountPoint()+cloud.getCloudName()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+".pb_blobfuse";
			File f=new File(blobFusePath);
			 if(f.exists()) {
				 blobFusePresent=true;
			 }
			
			// An existing record's fields are copied first, so only the timestamp and mounted flag
			// change. Without one, the new record carries just those two values.
			BlobFuse blobFuseElmnt=getBlobFuseDeatils(cloudId,PCHelperConstant.getComponentName());
			BlobFuse blobFuse=new BlobFuse();
			if(blobFuseElmnt!=null) {
	            BeanUtils.copyProperties(blobFuseElmnt, blobFuse);
			blobFuse.setLastUpdatedTimestamp(timeStamp);
			blobFuse.setMounted(blobFusePresent);
			}else{
			blobFuse.setLastUpdatedTimestamp(timeStamp);
			blobFuse.setMounted(blobFusePresent);
			}
			// When unmounted, the alert is sent only while the overload limit is nonzero. The
			// limit is then set to "0" both in component properties and in memory, so later
			// unmounted checks send no further alert until something sets it nonzero again.
			if(!blobFusePresent) {
				if(PCHelperConstant.getPGOverloadLimit()!=0) {
				sendEmailForBlobfuseUnmount("blobfuse-unmount",PCHelperConstant.getComponentName(),cloud.getCloudName(),cloudId);
				}
				componentDao.updatePGOverloadLimitInComponentProperties(PCHelperConstant.getComponentName(), 1, "0");
				PCHelperConstant.setPGOverloadLimit("0");
			}
			// Static flags and cache entries are updated before the database write, so in-process
			// readers see the new state even if that write fails.
			PCHelperConstant.setBlobFusePresent(blobFusePresent);
			PCHelperConstant.setLastUpdatedTimestamp(timeStamp);
			CacheHelper.addValueToCache("lastUpdatedTimestamp", timeStamp);
			CacheHelper.addValueToCache("blobFusePresent", blobFusePresent);
			blobFuseDao.updateblobFuseDeatils(cloudId,blobFuse,PCHelperConstant.getComponentName());
		}
	}
         /**
          * Returns a single record despite the variable name; updateblobFuseDeatils treats a null
          * result as no stored record.
          */
         @Override
	public BlobFuse getBlobFuseDeatils(int cloudId,String componentName) {
		BlobFuse blobFuseList=blobFuseDao.getblobFuseDeatils(cloudId,componentName);
		return blobFuseList;
	}

     
     /**
      * Setter through which the blobfuse DAO is supplied.
      */
     public void setBlobFuseDao(BlobFuseDao blobFuseDao) {
     		this.blobFuseDao = blobFuseDao;
     	}

    @Override
	public ODBBackupBatch getODBBackupBatch(int cloudId, ObjectId id, String policyName) {
		return msUtilDao.getODBBackupBatch(cloudId,id,policyName);
	}

		@Override
		public BackUpImage getBackupImageForItemIdForCP(int cloudId, String odItemId, String destCollection,
				String deviceUUID) {
			return msUtilDao.getBackupImageForItemIdForCP(cloudId, odItemId, destCollection, deviceUUID);
		}

		@Override
		public BackUpImage getBackupImageForItemIdWOStatus(int cloudId, String itemId, String destCollection,
				String deviceUUID) {
			return msUtilDao.getBackupImageForItemIdWOStatus(cloudId,itemId,destCollection,deviceUUID);
		}

		@Override
		public void removeBackupBatch(int cloudId, ObjectId objectId) {
			utilDao.removeBackupBatch(cloudId,objectId);
		}

		/**
		 * Looks a batch up by status and device UUID; which batch is returned when several match
		 * is left to the DAO.
		 */
		@Override
		public BackupBatch getBackupBatchForStatusandDeviceUUID(int cloudId, String status, String deviceUUID) {
			return utilDao.getBackupBatchForStatusandDeviceUUID(cloudId, status, deviceUUID);



	}
    
}
