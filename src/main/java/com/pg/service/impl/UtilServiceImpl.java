/*
 * Service that answers storage-limit, throttling, encryption-key, device and user lookups and
 * records finished backups in the main database, mostly by delegating to DAOs and helpers
 * inherited from BaseUploadService. Storage checks convert stored sizes to megabytes with the
 * static size helpers and compare them against policy limits given in gigabytes.
 * saveBackupFileInfoInMainDB copies a gateway BackupFile and its chunks into the main-database
 * types, saves the chunks and then either adds their size to the device overview or, when no
 * backup image comes back, releases the chunk references. That release path uses getDedupValue and
 * toContainerName to rebuild the dedup setting and container name.
 */
package com.pg.service.impl;
import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.zallavia.auth.token.AzureTokenGenerator;
import com.zallavia.auth.token.CachedTokenGenerator;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.BlackListUserDao;
import com.zallavia.pcbd.dao.BlobFuseDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.dao.DailyUserBackupOverviewDao;
import com.zallavia.pcbd.dao.DeleteExternalStorageDao;
import com.zallavia.pcbd.dao.DeletedUserDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.dao.NetworkThrottlingDao;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.dao.SearchIndexDao;
import com.zallavia.pcbd.dao.SharedFileImageDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.SyncPolicyDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.BlobFuse;
import com.zallavia.pcbd.domain.BlockedDeviceUser;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.C2CAppSettings;
import com.zallavia.pcbd.domain.CMBackUpImage;
import com.zallavia.pcbd.domain.CPBackupBatch;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.DailySyncOverView;
import com.zallavia.pcbd.domain.DailyUserBackupOverView;
import com.zallavia.pcbd.domain.DeletedBackUpImage;
import com.zallavia.pcbd.domain.DeletedBackupFile;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FailedFileInfo;
import com.zallavia.pcbd.domain.FailedFileReason;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.NetworkThrottling;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.PrivacyGatewayMapping;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.PstBatchDetail;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SharePointProperties;
import com.zallavia.pcbd.domain.SharedFileImage;
import com.zallavia.pcbd.domain.SyncOverView;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.pg.dao.BackupFileDao;
import com.pg.dao.BackupLogsDao;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.domain.MailRestoreFileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.element.BluKryptBackupFileElement;
import com.pg.element.CloudUsersElement;
import com.pg.element.DeletedUsersElement;
import com.pg.element.FileElement;
import com.pg.element.NetworkThrottlingElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.SiteElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.CacheHelper;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.UtilService;

import jakarta.annotation.Resource;
import java.io.File;
import java.io.IOException;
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
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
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
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class UtilServiceImpl extends BaseUploadService implements UtilService {

	private static Logger logger = LogManager.getLogger(UtilServiceImpl.class);	
	/**
	 * Some DAOs are injected by annotation; the others are assigned only by the setters this class
	 * defines, so whoever builds the bean must call those setters before the methods that use
	 * them.
	 */
	@Autowired
	private UtilDao utilDao;

	private MongoOperations blukrypytMongoTemplate;
	
	private UserDao userDao;

	private NetworkThrottlingDao networkThrottlingDao;

	private MSUtilDao msUtilDao;

	private DeviceDao deviceDao;

	private CloudDao cloudDao;

	private BackupPolicyDao backupPolicyDao;

	private BackUpImageDao backUpImageDao;
	
	private BlobFuseDao blobFuseDao;
	
	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;
	
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	private PciAuthorizationTokensDao pciAuthorizationTokensDao;
	
	private DeleteExternalStorageDao deleteExternalStorageDao;
	
	private SearchIndexDao searchIndexDao;

	private DeletedUserDao deletedUserDao;

	private BackupLogsDao backupLogsDao;
	
	private SyncPolicyDao syncPolicyDao;
	
	private SharedFileImageDao sharedFileImageDao;
	
	/**
	 * Filled on first use by getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime and never
	 * refreshed afterwards, so later changes to the stored dedup start time are not seen by this
	 * instance.
	 */
	private CloudSettings cloudSettings;
	
	

	@Autowired
	private BackupOverViewDao backupOverViewDao;
	
	@Autowired
	private FileDao fileDao;
	
	@Autowired
	private DailyUserBackupOverviewDao dailyUserBackupOverviewDao;
	
	@Autowired
	private BackupFileDao backupFileDao;
	
	private FileRevisionDao fileRevisionDao;
	
	private UserSyncOverViewDao userSyncOverViewDao;
		
	@Autowired
	private Office365Dao office365Dao;
	
	@Resource
	DNSResolverServiceImpl dnsResolverService;
	
	private BlackListUserDao blackListUserDao;
	
	private ComponentDao componentDao;

	private static final String PRIVACY_GATEWAY_BACKUP = "privacy_gateway_backup_";
	private static final String PARENT_FILE_NOT_IN_PG = " Parent File not in pg...... ";
	private static final String UPLOAD = "/upload/";
	public static final String ENCRYPTED = "/encrypted/";
	public static final String CHUNK = "/chunk/";
	private static final String RESOURCE = "https://outlook.office365.com";
	private static final String AUTHORITY = "https://login.microsoftonline.com/";
	private static final String PARACLOUD_CLOUD_URL = "/paracloud/cloud/";
	private static final String PARAMETERS = "parameters";
	private static final String GET_BACKUPFILE_URL = "/get/backupfile/";
	private static final String BACKUP_FILE_ID = "backup-file-id";
	public static final String LOCAL = "_local";
	/**
	 * Integer status codes 0 through 5 share one series; BLUSYNC_WINDOWS reuses the value 1, so
	 * the two groups must not be mixed in one comparison.
	 */
	public static final int SUCCESS = 0;
	public static final int UNAUTHORIZED = 1;
	public static final int TOKEN_EXPIRED = 2;
	public static final int MULTIPLE_USER_LOGIN = 3;
	public static final int USER_BLOCKED = 4;
	public static final int USER_SUSPENDED = 5;
	public static final int BLUSYNC_WINDOWS = 1;
	public static final long TOKEN_INFINITE_PERIOD = -10L;
	
	public ComponentDao getComponentDao() {
		return componentDao;
	}

	public void setComponentDao(ComponentDao componentDao) {
		this.componentDao = componentDao;
	}

	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	public void setDailyUserBackupOverviewDao(DailyUserBackupOverviewDao dailyUserBackupOverviewDao) {
		this.dailyUserBackupOverviewDao = dailyUserBackupOverviewDao;
	}

	public void setUserSyncOverViewDao(UserSyncOverViewDao userSyncOverViewDao) {
		this.userSyncOverViewDao = userSyncOverViewDao;
	}

	public void setBackupLogsDao(BackupLogsDao backupLogsDao) {
		this.backupLogsDao = backupLogsDao;
	}

	public void setFileRevisionDao(FileRevisionDao fileRevisionDao) {
		this.fileRevisionDao = fileRevisionDao;
	}

	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}

	public void setBackupFileDao(BackupFileDao backupFileDao) {
		this.backupFileDao = backupFileDao;
	}

	

	public void setSearchIndexDao(SearchIndexDao searchIndexDao) {
		this.searchIndexDao = searchIndexDao;
	}

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	public void setBackupPolicyDao(BackupPolicyDao backupPolicyDao) {
		this.backupPolicyDao = backupPolicyDao;
	}

	public void setCloudDao(CloudDao cloudDao) {
		this.cloudDao = cloudDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setMsUtilDao(MSUtilDao msUtilDao) {
		this.msUtilDao = msUtilDao;
	}

	public void setNetworkThrottlingDao(NetworkThrottlingDao networkThrottlingDao) {
		this.networkThrottlingDao = networkThrottlingDao;
	}

	public void setPciAuthorizationTokensDao(PciAuthorizationTokensDao pciAuthorizationTokensDao) {
		this.pciAuthorizationTokensDao = pciAuthorizationTokensDao;
	}

	public BlackListUserDao getBlackListUserDao() {
		return blackListUserDao;
	}

	public void setBlackListUserDao(BlackListUserDao blackListUserDao) {
		this.blackListUserDao = blackListUserDao;
	}

	public SharedFileImageDao getSharedFileImageDao() {
		return sharedFileImageDao;
	}

	public void setSharedFileImageDao(SharedFileImageDao sharedFileImageDao) {
		this.sharedFileImageDao = sharedFileImageDao;
	}

	

	public SyncPolicyDao getSyncPolicyDao() {
		return syncPolicyDao;
	}

	public void setSyncPolicyDao(SyncPolicyDao syncPolicyDao) {
		this.syncPolicyDao = syncPolicyDao;
	}

	/**
	 * return @String : This method returns the encryptionKey based on CloudId and
	 * Product, or an empty string when none is stored.
	 */
	@Override
	public String getEncryptionKey(int cloudId, String productType) {
		// A missing key record gives back the empty string instead of null, so callers must test
		// for emptiness rather than null.
		EncryptionKey encryptionKey = utilDao.getEncryptionKey(cloudId, productType);
		String encryptionKeyVal = "";
		if (encryptionKey != null) {
			encryptionKeyVal = encryptionKey.getSaltKey();
		}
		return encryptionKeyVal;
	}

	@Override
	public List<NetworkThrottlingElement> getAllNetworkThrottlingForPGByType(int cloudId, String cloudName,
			String pgName, String type) {

		// Each DAO row becomes one element in the same order; a null row would become a null
		// element, because the converter below returns null for null input.
		List<NetworkThrottling> networkThrottlingList = networkThrottlingDao.getNetworkThrottlingsByType(cloudId,
				cloudName, pgName, type);
		List<NetworkThrottlingElement> elements = new ArrayList<>();
		for (NetworkThrottling networkThrottling : networkThrottlingList) {
			NetworkThrottlingElement element = getNetworkThrottlingElement(networkThrottling);
			elements.add(element);
		}

		return elements;
	}

	/**
	 * return @NetworkThrottlingElement : This method returns NetworkThrottlingElement that contains DownloadSpeed, 
	 * EndTime, Id, NetworkThrottlingName, PrivacyGatewayName, StartTime, ThrottleType and UploadSpeed.
	 */
	private NetworkThrottlingElement getNetworkThrottlingElement(NetworkThrottling networkThrottling) {
		// Start and end times go through String.valueOf, so the element always carries text, even
		// for values that are not strings.
		NetworkThrottlingElement element = null;
		if (networkThrottling != null) {
			element = new NetworkThrottlingElement();
			element.setNetworkThrottlingName(networkThrottling.getNetworkThrottlingName());
			element.setEndTime(String.valueOf(networkThrottling.getEndTime()));
			element.setUploadSpeed(networkThrottling.getUploadSpeed());
			element.setDownloadSpeed(networkThrottling.getDownloadSpeed());
			element.setStartTime(String.valueOf(networkThrottling.getStartTime()));
			element.setPrivacyGatewayName(networkThrottling.getPrivacyGatewayName());
			element.setId(networkThrottling.getId().toString());
			element.setThrottleType(networkThrottling.getThrottleType());
		}
		return element;
	}

	@Override
	public boolean isUserStorageLimitReached(int cloudId, double newFileSizeAllowed, User user, String deviceUUID) {
		// A user that is null or has no policy name is never reported as over the limit.
		if (user != null && !StringUtils.isEmpty(user.getPolicyName())) {

			Long sizeUsedForUser = 0L;
			BackupPolicy backupPolicy = getBackupPolicy(cloudId, user.getPolicyName());
			// Legal hold, or an allowed size of -1, exempts the user from the check entirely, so
			// the device overview is never read in that case.
			if (backupPolicy.isLegalHoldEnabled()||backupPolicy.getUserSizeAllowed()==-1) {
				return false;
			}
			// The usage comes from the device's overview, not from all of the user's devices; with
			// no overview the usage stays 0.
			DeviceBackupOverView deviceBackupOverView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
			if (deviceBackupOverView != null) {
				sizeUsedForUser = deviceBackupOverView.getStorageUtilized();
			}
			logger.debug(" Size for device user from pg ...... " + sizeUsedForUser);

			int userSizeAllowed = backupPolicy.getUserSizeAllowed();
			double sizeUsedByUserInMb = getSizeinMb(sizeUsedForUser);
			double userSizeAllowedInMb = getGBSizeinMb(userSizeAllowed);
			// Usage is divided by 1024 and the policy limit is multiplied by 1024, so both sides
			// are compared in the same unit as newFileSizeAllowed. Example: usage 2,097,152 gives
			// 2048.0, a limit of 2 gives 2048.0, and a new file of 1 makes 2049 > 2048, so the
			// method returns true.
			if ((sizeUsedByUserInMb + newFileSizeAllowed) > userSizeAllowedInMb) {
				logger.error(sizeUsedByUserInMb + "DISK will be FULL  for user ........ " + userSizeAllowedInMb);
				return true;
			}
		}
		return false;
	}

	
	
	@Override
	public boolean isMSPPolicyStorageLimitReached(long policyStorageSizeAllowed,double newFileSizeAllowed,long MSPTotalStorageUsed ) {
		

					double MSPTotalStorageUsedInMb = getSizeinMb(MSPTotalStorageUsed);
					double policyStorageSizeAllowedInMb = getGBSizeinMb(policyStorageSizeAllowed);
					// Same arithmetic as the per-user check, applied to a total and a limit passed
					// in by the caller; no policy or device lookup is done here.
					if ((MSPTotalStorageUsedInMb + newFileSizeAllowed) > policyStorageSizeAllowedInMb) {
						logger.error(MSPTotalStorageUsedInMb + "DISK will be FULL  for user ........ " + policyStorageSizeAllowedInMb);
						return true;
					} 
		 
		return false;
	}
	
	@Override
	public double userStorageLimit(int cloudId, String userName, Device device) {
		// The user is looked up by the device's user name, not by the userName argument; a missing
		// user or policy makes the next lines fail.
		User user = userDao.getUserByName(cloudId, device.getUserName());
		BackupPolicy backupPolicy = getBackupPolicy(cloudId, user.getPolicyName());

		return backupPolicy.getUserSizeAllowed();
	}

	@Override
	public double userSyncStorageLimit(int cloudId, String userName) {
		User user = userDao.getUserByName(cloudId, userName);
		// The limit comes from the user's sync policy rather than the backup policy, so sync and
		// backup quotas are configured separately.
		SyncPolicy syncPolicy = getSyncPolicy(cloudId, user.getSyncPolicyName());
		return syncPolicy.getUserSizeAllowed();
	}
	
	
	/**
	 * return @Device : This method returns Device based on CloudId and Device UUID.
	 */
	@Override
	public Device getDeviceForUUID(int cloudId, String deviceUUID) {
		// The empty second argument is passed as is, so the lookup depends only on the cloud and
		// the device UUID.
		return deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
	}

	/**
	 * Divides by 1024 and rounds to two decimals through DecimalFormat's default half-even
	 * rounding, then parses the text back. Example: 1536 gives 1.5, and 1000 gives 0.9765625,
	 * formatted as "0.98".
	 */
	public static double getSizeinMb(long size) {
		double m = (double) size / 1024;
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.parseDouble(dec.format(m));
	}
	/**
	 * Same conversion as getSizeinMb, but it accepts a double so fractional sync sizes keep their
	 * precision before rounding.
	 */
	public static double getSizeinMbForSync(double size) {
		double m = size / 1024;
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.parseDouble(dec.format(m));
	}

	/**
	 * Multiplies by 1024, so a limit of 5 becomes 5120.0; the two-decimal rounding only matters
	 * for very large inputs.
	 */
	public static double getGBSizeinMb(long size) {
		double m = (double) size * 1024;
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.parseDouble(dec.format(m));
	}

	/**
	 * return @List<CloudUsersElement> : This method returns one CloudUsersElement
	 * with the active users for every cloud.
	 */
	@Override
	public List<CloudUsersElement> getAllUsers(int cloudId) {

		List<CloudUsersElement> list = new ArrayList<>();
		// Every cloud returned by the DAO is listed; the cloudId argument plays no part in the
		// result.
		List<Cloud> cloudsList = cloudDao.getAllClouds();

		CloudUsersElement cloudUsersElement;
		for (Cloud cl : cloudsList) {
			cloudUsersElement = new CloudUsersElement();
			cloudUsersElement.setCloudName(cl.getCloudName());
			cloudUsersElement.setCloudId(cl.getCloudId());
			List<String> users = new ArrayList<>();
			List<User> usersList = userDao.getAllUsers(cl.getCloudId(), cl.getCloudName());
			// Null and inactive users are skipped, so a cloud with no active users still appears,
			// with an empty user list.
			for (User user : usersList) {
				if (user != null && user.isActive())
					users.add(user.getUserName());
			}
			cloudUsersElement.setUsers(users);
			list.add(cloudUsersElement);
		}
		return list;
	}
	
	@Override
	public void updateBackupImageTable(String backupId, String storagePlace, Device device)
	{
		// The backup id must be a valid hex ObjectId string, otherwise the ObjectId constructor
		// throws before the DAO is reached.
		backUpImageDao.updateAzureFileStatusinBackupImageTable(1, "", new ObjectId(backupId), storagePlace, device);
	}

	@Override
	public void saveBackupFileInfoInMainDB(int cloudId, BackupFile backupFile, String cloudName, String userName,
			String gatewayName, boolean isFullBackup, Device device) {
		// The main-database BackupFile is a different class from the gateway one, so properties
		// are copied by matching names; the id is then set from backupId, which the copy does not
		// cover.
		com.zallavia.pcbd.domain.BackupFile backupFileObj = new com.zallavia.pcbd.domain.BackupFile();
		BeanUtils.copyProperties(backupFile, backupFileObj);
		backupFileObj.setId(backupFile.getBackupId());
		logger.debug("Is compresed>>>>"+backupFile.isCompressed()+"copying object"+backupFileObj.isCompressed());
		
		List<ChunkFile> chunkFiles = new ArrayList<>();
		long actualSizeInServer=0;
		// Chunk sizes are summed while the chunks are copied, so the total always matches the
		// chunks that are saved.
		for (com.pg.domain.ChunkFile chunkFile : backupFile.getChunkFiles()) {
			actualSizeInServer+=chunkFile.getSize();
			ChunkFile file = new ChunkFile();
			logger.debug(" save chunks for .... " + chunkFile.getCloudStoragePath());
			BeanUtils.copyProperties(chunkFile, file);
			chunkFiles.add(file);
		}
		// Integer division truncates. Example: chunks of 1536 and 1024 sum to 2560, which becomes
		// 2.
		actualSizeInServer/=1024;
		// The overview is updated only when saving the chunks returns a backup image, so a failed
		// save adds no usage for the device.
		BackUpImage bkpImage = externalStorageBackupFileDao.saveChunksForBackup(1, backupFile.getBackupId(), chunkFiles, backupFile.isCompressed());
        if(bkpImage !=null) {
        	OneDriveUtil.getInstance().updateSizeInDeviceBackupOverview(cloudId,
                backupFile.getDeviceUUID(), null, actualSizeInServer,
                actualSizeInServer, null);
        } else {
        	// No backup image: release the references taken for the chunks
        	try {
        		// The container name and dedup value must be rebuilt the way the upload built
        		// them, so the helper can find and decrement the same chunk references.
        		String containerName = toContainerName(userName);
        		User user = userDao.getUserByName(cloudId, userName);
        		String dedupVal = getDedupValue(cloudId, user.getPolicyName(), device, user);        		
        		if (!CollectionUtils.isEmpty(chunkFiles)) {
        			for (ChunkFile chunk : chunkFiles) {            				
    					updateChunksRefForFailedChunks(chunk, externalStorageBackupFileDao, containerName, dedupVal,
    							userName, isFullBackup, true, device.getDeviceUUID());
    				}            				
        		}        		
			} catch (Exception e) {
				logger.error("Exception while updateChunksRefForFailedChunks while backup image not found case... ");
			}        	
        }
	}	

	/**
	 *  This method checks for Office Product
	 * @param device
	 * @return True For Office Product else False
	 */
	private boolean checkIfOfficeProduct(Device device) {
		boolean officeProduct = false;
		// The comparison ignores case; a device that is not null but has a null OS type makes this
		// line throw.
		if (device != null && (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name()) || device.getOsType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.name()) || device.getOsType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name()))) {
			officeProduct = true;
		}
		return officeProduct;
	}
	
	private String getDedupValue(int cloudId, String backupPolicyName, Device device, User user) {
		String dedupVal = null;
		boolean officeProduct = checkIfOfficeProduct(device);
			// Non-office devices with a backup policy name take dedup from that policy; office
			// devices, or users without a policy name, use the office policy that matches the
			// device type.
			if (backupPolicyName != null && !officeProduct) {
				BackupPolicy backupPolicy = getBackupPolicy(cloudId, backupPolicyName);
				dedupVal = backupPolicy.getDedup();
			} else {
				if (device != null) {
					String policyName = "";
					String policyType = "";
					if(device != null) {
						// The OS type picks both the user's policy name and the policy type string
						// that getOfficeBackupPolicy expects; an unmatched type leaves both empty.
						if(device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
							policyName = user.getExchangePolicyName();
							policyType = "Exchange";
						} else if (device.getOsType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())) {
							policyName = user.getOneDrivePolicyName();
							policyType = "ODB";
						} else if (device.getOsType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
							policyName = user.getSpPolicyName();
							policyType = "Sharepoint";
						}

						// The lookup always uses 1 here instead of the caller's cloudId; when no
						// policy is found, dedupVal stays null.
						OfficeBackupPolicy officeBackupPolicy = 
								getOfficeBackupPolicy(1, policyName, policyType);
						if (officeBackupPolicy != null) {
							dedupVal = officeBackupPolicy.getDedup();
						}
					}
				}
			}
		// Null means no dedup value could be found, which happens when the device is null or no
		// office policy matched.
		return dedupVal;
	}
	/**
	 * Builds a container name from the user name: short names get a suffix and
	 * characters other than letters, digits and commas become '-'.
	 * @param userName
	 * @return the container name, or the user name itself when it is empty
	 */
	private String toContainerName(String userName) {
		String containerName = userName;
		StringBuilder sb = new StringBuilder();
		if (!StringUtils.isEmpty(containerName)) {
			// Names shorter than three characters get a fixed suffix before cleaning, so the
			// result is never shorter than three characters.
			if (containerName.length()< 3) {
				containerName += "-examplecorp";
			}
			// Every character other than an ASCII letter, digit or comma becomes a hyphen, one for
			// one, so the length is unchanged. Example: "a.b@x" becomes "a-b-x".
			containerName = containerName.replaceAll("[^A-Za-z0-9,]", "-");			
			sb.append(containerName);
			return sb.toString();
		}
		// A null or empty name comes back unchanged, so callers can receive null here.
		return containerName;
	}

	/**
	 * Has three outcomes. If chunks are stored on an existing image, the local server total is
	 * reduced and the cloud size is recorded. If the image is missing, the total is still reduced
	 * and chunk references are rolled back. If no chunks exist at all, the file is queued for
	 * re-backup and its record is deleted.
	 */
	@Override
	public void saveChunksAndUpdateStorageForBackup(Cloud cloud, BackupFile backupFile, String cloudName,
			String userName, String gatewayName, boolean isFullBackup, Device device, long storageInCloud,
			long storageInPG, FileInfo fileInfo, User user, MiniCloud miniCloud) {

		boolean isSync = fileInfo.isSync();
		// The copy has two jobs: it is read only in the re-backup branch, and the id is set by
		// hand because the gateway type keeps it as backupId.
		com.zallavia.pcbd.domain.BackupFile backupFileObj = new com.zallavia.pcbd.domain.BackupFile();
		BeanUtils.copyProperties(backupFile, backupFileObj);
		backupFileObj.setId(backupFile.getBackupId());
		logger.debug("Is compresed>>>>" + backupFile.isCompressed() + "copying object" + backupFileObj.isCompressed());
		List<ChunkFile> chunkFiles = new ArrayList<>();
		long actualSizeInServer = 0;
		// Holds chunk names after their suffix is stripped, so only the first chunk with a given
		// name is saved and counted.
		Set<String> uniqueFileNameSet = new HashSet<>();
		if(!CollectionUtils.isEmpty(backupFile.getChunkFiles())) {
			for (com.pg.domain.ChunkFile chunkFile : backupFile.getChunkFiles()) {
				ChunkFile file = new ChunkFile();
				String chunkName = chunkFile.getFileName();
				// The text from the first "_" to the end of the stem is removed. For "abc_1.dat"
				// that is "_1", giving "abc.dat". For names starting with "part", the cut runs to
				// the second ".". The cut text is used as a regex in replaceAll, so a "." in it
				// matches any character. Names are expected to have a "." after the first "_".
				if(chunkFile.getFileName().contains("_")) {
					String charContaingSpecialChar = "";
					if (chunkName.startsWith("part")) {
						charContaingSpecialChar = chunkName.substring(chunkName.indexOf("_"),
								chunkName.indexOf(".", chunkName.indexOf(".") + 1));
					} else {
						charContaingSpecialChar = chunkName.substring(chunkName.indexOf("_"), chunkName.indexOf("."));
					}
					logger.debug(" charContaingSpecialChar.... " + charContaingSpecialChar);
					chunkName = chunkName.replaceAll(charContaingSpecialChar, "");
					logger.debug(chunkName);
				}
				// A duplicate after stripping is skipped, so its size is not added twice.
				if (uniqueFileNameSet.contains(chunkName)) {
					continue;
				} else {
					logger.debug(" save chunks for .... " + chunkFile.getFileName());
					uniqueFileNameSet.add(chunkName);
					// Renames the incoming gateway chunk in place before its properties are copied
					// into the domain chunk.
					chunkFile.setFileName(chunkName);
					BeanUtils.copyProperties(chunkFile, file);
					chunkFiles.add(file);
					actualSizeInServer += chunkFile.getSize();
				}
			}
			// Turns the byte total into 1024-byte units with integer division, so 3000 bytes
			// become 2.
			actualSizeInServer = actualSizeInServer / 1024;
		} else {
			logger.debug("Chunk is empty so get chunk from MD5" + backupFile.getMd5());
			// With no chunks sent, content already stored under the same MD5 is reused. Sync files
			// are looked up by user and mini cloud, backups by device.
			BackUpImage parentBkpImage = null;
			if (!isSync) {
				parentBkpImage = utilDao.getParentBackupImageForMd5(cloud.getCloudId(), backupFile.getMd5(),
						device);

			} else {
				parentBkpImage = utilDao.getSyncParentBackUpImageForMd5(cloud.getCloudId(), backupFile.getMd5(), user,
						miniCloud);

			}
			logger.debug("Chunk is empty so get chunk from MD5" + parentBkpImage);
			// If no parent image or chunks are found, chunkFiles stays empty and control goes to
			// the re-backup branch below.
			if (parentBkpImage != null && !CollectionUtils.isEmpty(parentBkpImage.getChunkFiles())) {
				chunkFiles.addAll(parentBkpImage.getChunkFiles());
			} else {
				logger.debug("Chunk is empty .." + backupFile.getMd5());
			}
		}
		if (!CollectionUtils.isEmpty(chunkFiles)) {
			logger.debug("....update-all-chunks to bkpimage....");
			// Attaches the chunk list to the image with this backupId. A null return means no such
			// image, which sends control to the cleanup branch.
			BackUpImage bkpImage = externalStorageBackupFileDao.saveChunksAndUpdateStorageForBackup(1,
					backupFile.getBackupId(), chunkFiles, backupFile.isCompressed(), device, user, miniCloud,
					fileInfo.isSync());

			if (bkpImage != null) {

				long chunksSize = 0;
				// Adds up the sizes of the chunk files still in the local upload folder. Names
				// with more than one "." lose their last extension first, so "abc.dat.tmp" is
				// looked up as "abc.dat".
				for (String name : fileInfo.getChunkFiles()) {

					int occurance = StringUtils.countMatches(name, ".");
					if (occurance > 1) {
						name = name.substring(0, name.lastIndexOf('.'));
					}
					chunksSize += getChunksSize(fileInfo.getDeviceUUID(), cloud.getCloudName(), name,
							fileInfo.getBatchId(), fileInfo.getFileName());
				}
				logger.debug(storageInPG + "...filesizereduction before..." + chunksSize);
				// When no local chunk file is found, storageInPG is used instead. After this,
				// chunksSize is zero only if storageInPG is zero, and it serves only as the gate
				// below.
				if (chunksSize == 0) {
					chunksSize = storageInPG;
				}
				logger.debug(storageInPG + "...filesizereduction after..." + chunksSize);
				// Only device backups change the overview, never sync. The negative value takes
				// this file's size off the server-side total, and storageInCloud adds it to the
				// cloud-side slot.
				if (chunksSize != 0 && !isSync) {
					// deduction for every file added here!!!
					long fileUplaodedSize = -storageInPG;
					long storageSizeInCloud = storageInCloud;
					logger.debug("file size in bytes..." + chunksSize + ".........updateSizeInDeviceBackupOverview....."
							+ fileUplaodedSize + "....storageSizeInCloud ..." + storageSizeInCloud);
					OneDriveUtil.getInstance().updateSizeInDeviceBackupOverview(cloud.getCloudId(),
							backupFile.getDeviceUUID(), null, storageSizeInCloud, null, fileUplaodedSize);
				}
			} else {
				// The image is gone but the chunks were already uploaded. The server-side total is
				// still reduced, then each chunk's reference is updated through the user's
				// container and the policy dedup value.
				try {
					logger.debug("...File move to cloud but no entry in backup so reduce storage size in pg");
					long fileUplaodedSize = -storageInPG;
					logger.debug(storageInCloud
							+ ".........updateSizeInDeviceBackupOverview for backup image not found....."
							+ fileUplaodedSize);
					if (!isSync) {
						OneDriveUtil.getInstance().updateSizeInDeviceBackupOverview(cloud.getCloudId(),
								backupFile.getDeviceUUID(), null, storageInCloud, null, fileUplaodedSize);
					}

					String containerName = toContainerName(userName);
					String dedupVal = getDedupValue(user);
					if (!CollectionUtils.isEmpty(chunkFiles)) {
						for (ChunkFile chunk : chunkFiles) {
							updateChunksRefForFailedChunks(chunk, externalStorageBackupFileDao, containerName, dedupVal,
									userName, isFullBackup, true, device.getDeviceUUID());
						}
					}
				} catch (final Exception e) {

					// Any failure in the overview update, the container check or the reference
					// loop ends the rest of this block and is only logged, so the caller never
					// sees it.
					logger.error(
							"Exception while updateChunksRefForFailedChunks while backup image not found case... ");

				}
			}

		} else {
			// No chunks exist anywhere. A ReBackUpImage keyed by file name, path, user and device
			// id is saved so the file can be sent again.
			ReBackUpImage reBackUpImage = new ReBackUpImage();
			reBackUpImage.setFileName(backupFileObj.getFileName());
			reBackUpImage.setDevicePath(backupFileObj.getFilePath());
			reBackUpImage.setUserName(backupFileObj.getUserName());
			reBackUpImage.setDeviceId(device.getId().toString());
			utilDao.saveReBackupImage(cloud.getCloudId(), reBackUpImage);
			try {
				if (backupFile.getBackupId() != null) {
					// A failed delete is logged and not rethrown, so the overview is still reduced
					// below.
					backUpImageDao.deleteBackupFile(cloud.getCloudId(), cloudName, backupFile.getBackupId(), device);
				}

			} catch (final Exception e) {
				logger.trace("" + e);
				logger.error("Exception while deleting backup files with backupId:" + e.getMessage());
			}
			if (!isSync) {
				OneDriveUtil.getInstance().updateBkpOverviewForDeletedFiles(cloud.getCloudId(),
						backupFile.getDeviceUUID(), backupFile.getSize());
			}
			
		}

	}

	/**
	 * This method will return chunks size for the files.
	 * 
	 * @param deviceUUID
	 * @param cloudName
	 * @param name
	 * @param batchId 
	 * @param fileName 
	 * @return
	 */
	private long getChunksSize(String deviceUUID, String cloudName, String name, String batchId, String fileName) {
		// Looks under <base><cloudName>/upload/<deviceUUID>/chunk/, or under
		// <deviceUUID><separator><batchId>/chunk/ when a batch id is given. Returns the file
		// length, or 0 when the UUID is empty, the file is absent or an error occurs.
		long chunksSize = 0;
		if (!StringUtils.isEmpty(deviceUUID)) {

			String zallaviaBaseMountFolder = PCHelperConstant.getZallaviaFolderBasePath();
			String chunkPath = zallaviaBaseMountFolder + cloudName + "/upload/" + deviceUUID + "/chunk/";
			if(!StringUtils.isEmpty(batchId)) {
				chunkPath = zallaviaBaseMountFolder + cloudName + "/upload/" + deviceUUID+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId  + "/chunk/";
			}

			try {
					File chunkFile = new File(chunkPath + name);
					if(chunkFile.exists()) {
					chunksSize += chunkFile.length();
					}
			} catch (final Exception e) {
				logger.error("Error trying to clean files ..... " + e.getMessage());
				logger.trace("" + e);
			}

		}
		return chunksSize;
	}

	/**
	 * This method will return dedupValue for the user's policy.
	 * 
	 * @param user
	 * @return dedup value
	 */
	private String getDedupValue(User user) {
		// Returns null when the user is null or has no policy name. Otherwise it reads the policy
		// from cloud 1 and returns its dedup setting.
		String dedupVal = null;
		if (user != null && StringUtils.isNotEmpty(user.getPolicyName())) {
			BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(1, user.getPolicyName());
			dedupVal = backupPolicy.getDedup();
		}
		return dedupVal;
	}

	/*
	 * This function will update the overview with storage utilized
	 * 
	 * @param cloudId
	 * 
	 * @param deviceUUID
	 * 
	 * @param storageUtilized
	 * 
	 * @param latestVersionSize
	 * 
	 * @param pgCompressedSize
	 */
	@Override
	public void updateStorageUtilized(int cloudId, String deviceUUID, long storageUtilized, Long latestVersionSize,
			Long pgCompressedSize) {
		// Passes storageUtilized, latestVersionSize and pgCompressedSize in the third, fifth and
		// sixth slots. It passes null in the fourth slot, the one the backup path fills with
		// storageInCloud.
		OneDriveUtil.getInstance().updateSizeInDeviceBackupOverview(cloudId, deviceUUID, storageUtilized, null,
				latestVersionSize, pgCompressedSize);
	}

	/**
	 * This method will update backup overview for deleted files
	 * 
	 * @param deviceUUID
	 */
	@Override
	public void updateBkpOverviewForDeletedFiles(int cloudId, String deviceUUID, Long deletedFileSize) {

		// Reads the current total, subtracts the deleted size and saves it back, so 5000 minus
		// 1200 gives 3800. Nothing clamps the result at zero, and a device with no overview is
		// left as is.
		DeviceBackupOverView backupOverView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
		if (backupOverView != null) {
			long storageUtilize = backupOverView.getStorageUtilized();
			long updatedSize = storageUtilize - deletedFileSize;
			backupOverView.setStorageUtilized(updatedSize);
			backupOverViewDao.saveDeviceBackupOverView(cloudId, backupOverView);
		}

	}

	@Override
	public boolean checkBackupFileExistForUserByName(String userName) {

		// Device names are matched by regex on cloud 1. The method returns true at the first
		// device with any backup file, and false when no device matches.
		List<Device> devices = deviceDao.getDeviceByUserNameWithRegex(1, userName);
		for (Device device : devices) {
			com.zallavia.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao
					.getBackupFileBydeviceUUID(1, device);
			if (backupFile != null) {
				return true;
			}
		}

		return false;
	}

	@Override
	public List<com.pg.domain.ChunkFile> getBackupFileIfExists(String userName, String cloudName, String dedupBackupId,
			String gatewayName, Device device) {
		List<com.pg.domain.ChunkFile> chunkList = new ArrayList<>();
		logger.debug(" Inside chunkfile dedup direct check......." + dedupBackupId);
		// Checks the backup image with this id first and falls back to a backup file with the same
		// id. Either way it copies the chunks into gateway ChunkFile beans. The result is never
		// null: it is empty when the id is blank or nothing is found.
		if (!StringUtils.isEmpty(dedupBackupId) && !dedupBackupId.equalsIgnoreCase(null)) {
			// check first in backup image
			BackUpImage backUpImage = externalStorageBackupFileDao.getBackupImageForId(1, dedupBackupId, device);
			if (backUpImage != null) {
				logger.debug(" Inside chunkfile dedup direct .bkp file......" + backUpImage.getFileName());
				for (ChunkFile chunkFile : backUpImage.getChunkFiles()) {
					com.pg.domain.ChunkFile file = new com.pg.domain.ChunkFile();
					BeanUtils.copyProperties(chunkFile, file);
					chunkList.add(file);
				}
			} else {
				com.zallavia.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getBackupFile(1,
						cloudName, userName, dedupBackupId);
				if (backupFile != null) {
					logger.debug(" Inside chunkfile dedup direct backupFile file......" + backupFile.getFileName());
					for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
						com.pg.domain.ChunkFile file = new com.pg.domain.ChunkFile();
						BeanUtils.copyProperties(chunkFile, file);
						chunkList.add(file);
					}
				}
			}
			return chunkList;
		}
		logger.debug(" prev file does not exist.......... ");
		return chunkList;
	}

	@Override
	public Map<String, List<String>> getAllDeviceUUIDS(int cloudId) {
		// Groups device UUIDs by user name. Blank user names and null devices are skipped, and a
		// user whose devices are all null maps to an empty list.
		Map<String, List<Device>> devicesMap = deviceDao.getAllDevicesByUser(cloudId);
		Map<String, List<String>> map = new HashMap<>();
		for (String userNameKey : devicesMap.keySet()) {
			if (StringUtils.isEmpty(userNameKey)) {
				continue;
			}
			List<Device> devices = devicesMap.get(userNameKey);
			List<String> deviceUUIDs = new ArrayList<>();
			for (Device device : devices) {
				if (device == null) {
					continue;
				}
				deviceUUIDs.add(device.getDeviceUUID());
			}
			map.put(userNameKey, deviceUUIDs);
		}

		return map;
	}

	@Override
	public void deleteBackupFiles(int cloudId, String cloudName, String userName, String backupId, String dedupedBkId,
			Device device) {
		try {

			// backupId must be a valid ObjectId hex string. A bad string makes the ObjectId
			// constructor throw, and that is caught and logged like a failed delete.
			if (!StringUtils.isEmpty(backupId)) {
				backUpImageDao.deleteBackupFile(cloudId, cloudName, new ObjectId(backupId), device);
			}

		} catch (final Exception e) {
			logger.trace("" + e);
			logger.error("Exception while deleting backup files with backupId:" + e.getMessage());
		}
	}

	@Override
	public List<DeletedUsersElement> getAllDeletedUsers(int cloudId) {
		List<DeletedUsersElement> list = new ArrayList<>();
		// Walks every cloud, not only the given id. One element is returned per cloud, even when
		// it has no deleted users.
		List<Cloud> cloudsList = cloudDao.getAllClouds();
		logger.debug("cloud Size>>>>>>>>>" + cloudsList.size());
		for (Cloud cl : cloudsList) {
			DeletedUsersElement cloudUsersElement = new DeletedUsersElement();
			cloudUsersElement.setCloudId(cl.getCloudId());
			cloudUsersElement.setCloudName(cl.getCloudName());
			List<DeletedUser> usersList = deletedUserDao.getAllDeletedUsers(cl.getCloudId(), cl.getCloudName());
			List<com.pg.element.DeletedUser> deletedUsers = new ArrayList<>();
			for (DeletedUser user : usersList) {
				if (user == null) {
					continue;
				}
				com.pg.element.DeletedUser deletedUser = new com.pg.element.DeletedUser();
				BeanUtils.copyProperties(user, deletedUser);
				deletedUsers.add(deletedUser);
			}
			cloudUsersElement.setDeletedUsers(deletedUsers);
			list.add(cloudUsersElement);
		}
		return list;
	}

	@Override
	public List<com.pg.domain.ChunkFile> getSyncFileIfExists(String dedupBackupId) {
		List<com.pg.domain.ChunkFile> chunkList = new ArrayList<>();
		logger.debug(" Inside chunkfile dedup direct .......");
		// Finds the sync file by id alone on cloud 1, with empty cloud and user names. Returns an
		// empty list when none exists.
		com.zallavia.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getSyncFile(1, "", "",
				dedupBackupId);
		if (backupFile != null) {
			logger.debug(" Inside chunkfile dedup direct .bkp file......" + backupFile.getFileName());
			for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
				com.pg.domain.ChunkFile file = new com.pg.domain.ChunkFile();
				BeanUtils.copyProperties(chunkFile, file);
				chunkList.add(file);
			}
		}
		return chunkList;
	}

	@Override
	public FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId) {
		// When no backup file matches, an empty FileInfo is returned rather than null. When one
		// does, only the chunk file names are copied into it.
		com.zallavia.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getBackupFile(1, cloudName,
				userName, dedupifiedBackupId);
		FileInfo fileInfo = new FileInfo();
		if (backupFile != null) {
			fileInfo.setFileName(backupFile.getFileName());
			fileInfo.setFilePath(backupFile.getFilePath());
			fileInfo.setSize(backupFile.getSize());
			for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
				fileInfo.getChunkFiles().add(chunkFile.getFileName());
			}
			fileInfo.setDeviceUUID(backupFile.getDeviceUUID());
			fileInfo.setMd5(backupFile.getMd5());
		}
		return fileInfo;
	}

	@Override
	public boolean isDeviceFullBackup(int cloudId, String deviceUUID) {
		// A device counts as full backup unless its overview exists and records a last successful
		// backup time.
		boolean fullBackup = true;
		// check if the device has a last succesful backup creation time.
		DeviceBackupOverView deviceBackupOverView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
		if (deviceBackupOverView != null && !StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp())) {

			logger.debug(deviceUUID + " LASTSUCCESS BACKUP for device .... " + deviceBackupOverView.getLastSuccessfulBkp());
			fullBackup = false;
		} else {
			logger.debug(" @@FULL BACKUP for device .... " + deviceUUID);
		}
		return fullBackup;
	}

	@Override
	public PciAuthorizationTokenElement getPciAuthorizationTokensForServiceAccount(int cloudId, String cloudName) {
		// With no stored token, the converter returns an empty element rather than null.
		PciAuthorizationTokens pciAuthorizationToken = pciAuthorizationTokensDao
				.getPciAuthorizationTokensForServiceAccount(cloudId, cloudName);
		return getTokenElement(pciAuthorizationToken);
	}

	/**
	 * Method to update Authorization token in db
	 * 
	 * @param pciAuthorizationTokenElement
	 * @param userName
	 */
	@Override
	public void updatePciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElement,
			String userName) {
		// Resolves the cloud by name, then the user in that cloud, so their id keys the token
		// record. Only the access and refresh tokens are rewritten.
		String cloudName = pciAuthorizationTokenElement.getCloudName();
		Cloud cloud = cloudDao.getCloudDetails(cloudName);
		int cloudId = cloud.getCloudId();

		User user = userDao.getUserInfoByName(cloudId, cloudName, userName);
		ObjectId objectId = user.getUserId();

		String accessToken = pciAuthorizationTokenElement.getAccessToken();
		String refreshToken = pciAuthorizationTokenElement.getRefreshToken();
		pciAuthorizationTokensDao.updatePciAuthorizationTokensForUserId(cloudId, cloudName, objectId, accessToken,
				refreshToken);

	}

	/**
	 * Method to add token data to tokenDetails container
	 * 
	 * @param pciAuthorizationTokens
	 *            - pci AuthorizationTokens
	 * @return
	 *
	 */
	private PciAuthorizationTokenElement getTokenElement(PciAuthorizationTokens pciAuthorizationTokens) {
		// Copies the token fields one by one because the element keeps the storage type as its
		// name string. The user name comes from a lookup of the stored user id on cloud 1, and
		// stays unset if no user is found.
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		if (pciAuthorizationTokens == null) {
			return tokenElement;
		}
		tokenElement.setAccessToken(pciAuthorizationTokens.getAccessToken());
		tokenElement.setAuthenticationToken(pciAuthorizationTokens.getAuthenticationToken());
		tokenElement.setClientId(pciAuthorizationTokens.getClientId());
		tokenElement.setClientSecret(pciAuthorizationTokens.getClientSecret());
		tokenElement.setEmailId(pciAuthorizationTokens.getEmailId());
		tokenElement.setRedirectUri(pciAuthorizationTokens.getRedirectUri());
		tokenElement.setRefreshToken(pciAuthorizationTokens.getRefreshToken());
		tokenElement.setCloudStorageType(pciAuthorizationTokens.getCloudStorageType().getName());
		tokenElement.setAccountId(pciAuthorizationTokens.getAccountId());
		tokenElement.setSharePointUrl(pciAuthorizationTokens.getSharePointUrl());
		tokenElement.setCloudName(pciAuthorizationTokens.getCloudName());
		User user = userDao.getUserInfo(1, "", pciAuthorizationTokens.getUserId().toString());
		if (user != null) {
			tokenElement.setUserName(user.getUserName());
		}
		return tokenElement;
	}

	@Override
	public long getCountOfTable(int cloudId, String cloudName, String userName) {
		return externalStorageBackupFileDao.getCountOfTheTable(cloudId, cloudName, userName);
	}

	@Override
	public List<BackupFile> getBackupFiles(int cloudId, String cloudName, String userName, int skipValue) {
		// skipValue is handed to the DAO for paging. Each record is copied into the gateway type,
		// but its chunks keep only file name and id. The ObjectId is turned into a string because
		// the two types differ.
		List<com.zallavia.pcbd.domain.BackupFile> backupFilesList = externalStorageBackupFileDao.getBackupFiles(cloudId,
				cloudName, userName, skipValue);
		List<BackupFile> backupFiles = new ArrayList<>();
		for (com.zallavia.pcbd.domain.BackupFile backupFile : backupFilesList) {
			BackupFile backupFile2 = new BackupFile();
			BeanUtils.copyProperties(backupFile, backupFile2);
			List<com.pg.domain.ChunkFile> chunkFilesList = new ArrayList<>();
			for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
				com.pg.domain.ChunkFile chunkFile2 = new com.pg.domain.ChunkFile();
				chunkFile2.setFileName(chunkFile.getFileName());
				chunkFile2.setId(chunkFile.getId());
				chunkFilesList.add(chunkFile2);
			}

			backupFile2.setChunkFiles(chunkFilesList);
			backupFile2.setId(backupFile.getId().toString());
			backupFiles.add(backupFile2);
		}
		return backupFiles;
	}

	@Override
	public List<String> getDeletedBackupIds(int cloudId, String cloudName, String userName, List<String> backupIds) {
		return null;
	}

    /**
     * The cloudId argument is not used. Every cloud the DAO returns becomes one element that
     * carries only its id and name.
     */
    @Override
    public List<CloudUsersElement> getAllClouds(int cloudId) {
        List<CloudUsersElement> list = new ArrayList<>();
        List<Cloud> cloudsList = cloudDao.getAllClouds();
        logger.debug("cloud Size>>>>>>>>>" + cloudsList.size());
        for (Cloud cl : cloudsList) {
            CloudUsersElement cloudUsersElement = new CloudUsersElement();
            cloudUsersElement.setCloudId(cl.getCloudId());
            cloudUsersElement.setCloudName(cl.getCloudName());
            list.add(cloudUsersElement);
        }
        return list;
    }

    /**
     * Each trash entry is copied into a new DeletedBackUpImage. BeanUtils makes a shallow copy, so
     * top-level fields are independent of the DAO objects, but nested objects are shared.
     */
    @Override
    public List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int cloudId) {
        List<DeletedBackUpImage> deletedBackUpImages = new ArrayList<>();
        List<DeletedBackUpImage> deletedChunks = deleteExternalStorageDao.getAllDeletedBackupImages(cloudId);
        for (DeletedBackUpImage deleteBackUpImage : deletedChunks) {
            DeletedBackUpImage backUpImage = new DeletedBackUpImage();
            BeanUtils.copyProperties(deleteBackUpImage, backUpImage);
            deletedBackUpImages.add(backUpImage);
        }
        return deletedBackUpImages;
    }

    public void setDeleteExternalStorageDao(DeleteExternalStorageDao deleteExternalStorageDao) {
        this.deleteExternalStorageDao = deleteExternalStorageDao;
    }

    /**
     * Mutates the caller's SearchIndex by setting its cloud name before queuing it for indexing.
     */
    @Override
    public void addFileToTable(SearchIndex searchIndex, String cloudName) {
        searchIndex.setCloudName(cloudName);
        searchIndexDao.addFileToBeIndexed(searchIndex);
    }

    /**
     * A null device list yields an empty list. Null devices and devices without a UUID are
     * skipped, so the result never contains null.
     */
    @Override
    public List<String> getAllDeviceByUserName(int cloudId, String userName) {
        List<String> deviceUUIDs = new ArrayList<>();
        List<Device> allDevicesForUser = deviceDao.getAllDeviceByUserName(cloudId, userName);
        if (allDevicesForUser != null) {
            for (Device device : allDevicesForUser) {
                if (device != null && device.getDeviceUUID() != null)
                    deviceUUIDs.add(device.getDeviceUUID());
            }
        }
        return deviceUUIDs;
    }

    public void setDeletedUserDao(DeletedUserDao deletedUserDao) {
        this.deletedUserDao = deletedUserDao;
    }

    /**
     * Returns the customisable details list held on the cloud found by name, not a copy.
     */
    @Override
    public List<CloudCustomisableDetails> getCloudLicenseDetails(String cloudName) {
        Cloud cloud = cloudDao.getCloudDetails(cloudName);
        return cloud.getCloudCustomisableDetails();
    }

    /**
     * Returns null when the DAO finds no token record for the user; otherwise the record is
     * converted by getTokenElement.
     */
    @Override
    public PciAuthorizationTokenElement getPCITokenElement(int cloudId, ObjectId userId) {
        PciAuthorizationTokens authorizationTokens = pciAuthorizationTokensDao.getPciAuthorizationTokensForUserId(cloudId, "", userId);
        if (authorizationTokens == null) {
            return null;
        }
        return getTokenElement(authorizationTokens);
    }

    /**
     * Does one user lookup per token, so the number of DAO calls grows with the token count. The
     * element is built and given its user name before the empty check decides whether it is kept.
     */
    @Override
    public List<PciAuthorizationTokenElement> getAllPCITokenElements(int cloudId) {
        List<PciAuthorizationTokenElement> elementList = new ArrayList<>();
        List<PciAuthorizationTokens> authorizationTokens = pciAuthorizationTokensDao.getAllPciAuthorizationTokens(cloudId, "");
        logger.debug(" Token size for all ..." + authorizationTokens.size());
        for (PciAuthorizationTokens token : authorizationTokens) {
            PciAuthorizationTokenElement element = getTokenElement(token);
            User user = userDao.getUserInfo(cloudId, "", token.getUserId().toString());
            if (user == null)
                continue;
            element.setUserName(user.getUserName());
            // Dont display Orphan User tokens
            if (StringUtils.isEmpty(element.getUserName()))
                continue;
            elementList.add(element);
        }
        return elementList;
    }


    @Override
    public User getUserInfoByName(int cloudId, String userName) {
        return userDao.getUserInfoByName(cloudId, "", userName);
    }

    /**
     * Returns an empty string rather than null when no device matches the UUID.
     */
    @Override
    public String getUserNameFromDevice(int cloudId, String deviceUUID) {
        Device device = getDeviceForUUID(cloudId, deviceUUID);
        String userName = "";
        if (device != null) {
            userName = device.getUserName();
        }
        return userName;
    }


    /**
     * True only when the batch exists and its status equals FAILED or COMPLETED ignoring case. A
     * missing batch or any other status, for example "running", gives false.
     */
    @Override
    public boolean isBackupRestoreCompletedOrFailed(int cloudId, String batchId) {
        BackupBatch backupBatch = backupFileDao.getBackupBatch(cloudId, "", batchId);
        if (backupBatch != null && ("FAILED".equalsIgnoreCase(backupBatch.getStatus()) || "COMPLETED".equalsIgnoreCase(backupBatch.getStatus())))
            return true;
        return false;
    }

    /**
     * Scans every cloud and returns the first with a matching id, or null when none matches.
     */
    @Override
    public Cloud getCloud(int cloudId) {
        List<Cloud> clouds = cloudDao.getAllClouds();
        Cloud cloud = null;
        for (Cloud cloudVal : clouds) {
            if (cloudVal.getCloudId() == cloudId) {
                cloud = cloudVal;
                break;
            }
        }
        return cloud;
    }

    /**
     * Returns null when the user has no last backup file. Otherwise the result has its id set to
     * the source id's toString form, and each chunk carries only its file name and id.
     */
    @Override
    public com.pg.domain.BackupFile getBackupLatestFile(int cloudId, String cloudName, String userName) {
        com.zallavia.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getLastBackupFile(cloudId, cloudName, userName);
        List<com.pg.domain.BackupFile> backupFiles = new ArrayList<>();
        com.pg.domain.BackupFile backupFile2 = null;
        if (backupFile != null) {
            logger.debug("Backup File is not null>>>>>>>>>>>");
            backupFile2 = new com.pg.domain.BackupFile();
            // BeanUtils copies only properties whose getter and setter types match, so the id and
            // chunk list are set explicitly below and replace whatever the copy left there.
            BeanUtils.copyProperties(backupFile, backupFile2);
            List<com.pg.domain.ChunkFile> chunkFilesList = new ArrayList<>();
            for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
                com.pg.domain.ChunkFile chunkFile2 = new com.pg.domain.ChunkFile();
                chunkFile2.setFileName(chunkFile.getFileName());
                chunkFile2.setId(chunkFile.getId());
                chunkFilesList.add(chunkFile2);
            }
            backupFile2.setChunkFiles(chunkFilesList);
            backupFile2.setId(backupFile.getId().toString());
            backupFiles.add(backupFile2);
        }
        return backupFile2;
    }

    @Override
    public int getchunkFileCountForGivenPath(int cloudId, String cloudName, String userName, String cloudStoragePath) {
        return externalStorageBackupFileDao.getchunkFileCountForGivenPath(cloudId, cloudName, userName, cloudStoragePath);
    }

    /**
     * Converts in the opposite direction. The DAO object's id comes from the caller's backupId,
     * not from its String id, and the user name is overwritten with the argument.
     */
    @Override
    public void saveSyncFileInfo(int cloudId, String cloudName, String userName, com.pg.domain.BackupFile backupFile) {
        com.zallavia.pcbd.domain.BackupFile backupFile2 = new com.zallavia.pcbd.domain.BackupFile();
        BeanUtils.copyProperties(backupFile, backupFile2);
        backupFile2.setId(backupFile.getBackupId());
        backupFile2.setUserName(userName);
        externalStorageBackupFileDao.saveSyncFileInfo(cloudId, cloudName, userName, backupFile2);
    }

    /**
     * Conversion is left to the inherited converttoBckupFile, which receives null as the target
     * object.
     */
    @Override
    public com.pg.domain.BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id) {
        com.zallavia.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getSyncFile(cloudId, cloudName, userName, id);
        return converttoBckupFile(backupFile, null);
    }

    /**
     * Finds the file by name and path. Unlike getBackupLatestFile, every matching chunk property
     * is copied. The result carries the id in both forms: a String id and the raw backupId.
     */
    @Override
    public com.pg.domain.BackupFile getSyncFile(int cloudId, String cloudName, String userName, String fileName, String filePath) {
        com.zallavia.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getSyncFile(cloudId, cloudName, userName, fileName, filePath);
        com.pg.domain.BackupFile backupFileObj = null;
        if (backupFile != null) {
            logger.debug(backupFile.getFileName() + "Backup File is not null>>>>>>>>>>>" + backupFile.getCloudStoragePath());
            backupFileObj = new com.pg.domain.BackupFile();
            BeanUtils.copyProperties(backupFile, backupFileObj);
            List<com.pg.domain.ChunkFile> chunkFilesList = new ArrayList<>();
            for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
                com.pg.domain.ChunkFile chunkFile2 = new com.pg.domain.ChunkFile();
                BeanUtils.copyProperties(chunkFile, chunkFile2);
                chunkFile2.setFileName(chunkFile.getFileName());
                chunkFile2.setId(chunkFile.getId());
                chunkFilesList.add(chunkFile2);
            }
            backupFileObj.setChunkFiles(chunkFilesList);
            backupFileObj.setId(backupFile.getId().toString());
            backupFileObj.setBackupId(backupFile.getId());
        }
        return backupFileObj;
    }

    /**
     * The sync file is identified by file name and path within the user's records.
     */
    @Override
    public void deleteSyncFile(int cloudId, String cloudName, String userName, String fileName, String filePath) {
        externalStorageBackupFileDao.deleteSyncFile(cloudId, cloudName, userName, fileName, filePath);
    }

    /**
     * Despite the update name, this passes the log to the DAO's save call.
     */
    @Override
    public void updateBackupLog(int cloudId, String cloudName, BackupLog backupLog) {
        backupLogsDao.saveBackupLog(cloudId, cloudName, backupLog);

    }

    @Override
    public String getBackupIDForMd5(int cloudId, String userName, String md5checksum) {
        return backUpImageDao.getBackupIDForMd5(cloudId, userName, md5checksum);
    }

    @Override
    public void deleteUnReferencedChunks(int cloudId) {
        externalStorageBackupFileDao.deleteUnReferencedChunks(cloudId);
    }

    /**
     * Read-modify-write: existing totals are increased by the arguments, and a missing record
     * starts from them. For example, a stored total of 10 files shared plus filesShared 3 is saved
     * as 13.
     */
    @Override
    public void saveSyncOverview(int cloudId, long totalSizeUploaded, long totalSizeDownloaded, long filesShared,
            long filesDownloaded) {
        // Populate sync overview and save in DB
        SyncOverView syncOverview = fileRevisionDao.getSyncOverview(cloudId);
        if (syncOverview == null) {
            syncOverview = new SyncOverView();
            syncOverview.setTotalFilesShared(filesShared);
            syncOverview.setTotalFilesDownloaded(filesDownloaded);
            syncOverview.setTotalSizeUploaded(totalSizeUploaded);
            syncOverview.setTotalSizeDownloaded(totalSizeDownloaded);
        } else {
            syncOverview.setTotalFilesShared(syncOverview.getTotalFilesShared() + filesShared);
            syncOverview.setTotalFilesDownloaded(syncOverview.getTotalFilesDownloaded() + filesDownloaded);
            syncOverview.setTotalSizeUploaded(syncOverview.getTotalSizeUploaded() + totalSizeUploaded);
            syncOverview.setTotalSizeDownloaded(syncOverview.getTotalSizeDownloaded() + totalSizeDownloaded);
        }
        fileRevisionDao.saveSyncOverview(cloudId, syncOverview);

        // This value is already local midnight, so every call on the same day
        // reads and adds to the same daily record. The second getStartofDay below leaves it
        // unchanged.
        long startOfDay = getStartofDay(System.currentTimeMillis());
        DailySyncOverView dailySyncOverview = fileRevisionDao.getDailySyncOverview(cloudId, startOfDay);
        if (dailySyncOverview == null) {
            dailySyncOverview = new DailySyncOverView();
            dailySyncOverview.setTotalFilesShared(filesShared);
            dailySyncOverview.setTotalFilesDownloaded(filesDownloaded);
            dailySyncOverview.setTotalSizeUploaded(totalSizeUploaded);
            dailySyncOverview.setTotalSizeDownloaded(totalSizeDownloaded);
            dailySyncOverview.setOverViewDate(getStartofDay(startOfDay));
        } else {
            dailySyncOverview.setTotalFilesShared(dailySyncOverview.getTotalFilesShared() + filesShared);
            dailySyncOverview.setTotalFilesDownloaded(dailySyncOverview.getTotalFilesDownloaded() + filesDownloaded);
            dailySyncOverview.setTotalSizeUploaded(dailySyncOverview.getTotalSizeUploaded() + totalSizeUploaded);
            dailySyncOverview.setTotalSizeDownloaded(dailySyncOverview.getTotalSizeDownloaded() + totalSizeDownloaded);
            dailySyncOverview.setOverViewDate(getStartofDay(startOfDay));
        }
        fileRevisionDao.saveDailySyncOverview(cloudId, dailySyncOverview);
    }

    /**
     * Truncates a timestamp to midnight in the JVM's default time zone. For example, 14:35:20.123
     * becomes 00:00:00.000 on the same date, and applying it again changes nothing.
     */
    private static long getStartofDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns true when the current usage plus the new file size would exceed the policy limit. A
     * policy limit of -1 means unlimited and returns false before any usage is read.
     */
    @Override
    public boolean isSyncUserStorageLimitReached(int cloudId,double newFileSizeAllowed, String userName,String cloudName) {

        User user = getUserInfoByName(cloudId, userName);
        if (user == null) {
            return false;
        }
        Double sizeUsedForUser =0.0;
        SyncPolicy syncPolicy = getSyncPolicy(cloudId, user.getSyncPolicyName());
        logger.debug("$$$$$ syncPolicy $$$$$ " + syncPolicy);

        if (syncPolicy.getUserSizeAllowed() == -1) {
            return false;
        }

        // A user with no sync overview gets a zeroed one, which is saved together with the user,
        // and the usage is then counted as 0.
        if (user != null) {
            UserSyncOverView userSyncOverView = user.getUserSyncOverView();
            
            if(userSyncOverView != null) {
                sizeUsedForUser = userSyncOverView.getStorageUtilized();
            }else
            {
                userSyncOverView = new UserSyncOverView();
                userSyncOverView.setStorageUtilized(0D);
                user.setUserSyncOverView(userSyncOverView);
                userSyncOverViewDao.saveUserSyncOverViewToDB(cloudId, userSyncOverView);
                userDao.saveUser(cloudId, cloudName, user);
            }
        }
        logger.debug(" new coming file size ...... " + newFileSizeAllowed);
        int userSizeAllowed = syncPolicy.getUserSizeAllowed();
        double sizeUsedByUserInMb = getSizeinMbForSync(sizeUsedForUser);
        logger.debug(" Size for device user from pg ...... " + sizeUsedByUserInMb);
        double userSizeAllowedInMb = getGBSizeinMb(userSizeAllowed);
        logger.debug(" Size Allowed ...... " + userSizeAllowedInMb);
        // newFileSizeAllowed is added to megabyte values, so it is treated as megabytes. If usage
        // converts to 900 and the limit to 1000, a 150 file gives 1050 > 1000, which is true. A
        // total exactly equal to the limit still returns false.
        if (sizeUsedByUserInMb + newFileSizeAllowed > userSizeAllowedInMb) {
            logger.error(sizeUsedByUserInMb + "DISK will be FULL  for user ........ " + userSizeAllowedInMb);
            return true;

        }
        return false;
    }

    @Override
    public List<FileRevision> getAllFilesTobeDeleted(int cloudId, long filesExpiredDate) {
        return fileRevisionDao.getAllFilesTobeDeleted(cloudId, filesExpiredDate);
    }

    /**
     * Deletes the given revision object, passing an empty string as the second DAO argument as
     * other calls here do.
     */
    @Override
    public void deleteRevision(int cloudId, FileRevision fileRevision) {
        fileRevisionDao.deleteRevision(cloudId, "", fileRevision);
    }

    @Override
    public void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView userBackupOverView) {
        dailyUserBackupOverviewDao.saveDailyUserBackupOverView(cloudId, userBackupOverView);
    }

    @Override
    public Map<String, List<Device>> getAllDeviceForUser(int cloudId) {
        return deviceDao.getAllDevicesByUser(cloudId);
    }

    @Override
    public void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync) {
        userDao.updateUserStoragePath(cloudId, userName, path, isSync);
    }

    @Override
    public boolean saveFileInfo(FileInfo fileInfo, boolean isBackup, String cloudName) {
        return fileDao.saveFileInfo(fileInfo, isBackup,cloudName);
    }

    /**
     * This overload deletes by sync revision id and consolidated image id instead of by revision
     * object.
     */
    @Override
    public void deleteRevision(int cloudId, String syncRevisionId, String consolidatedImageId) {
        fileRevisionDao.deleteRevision(cloudId, syncRevisionId, consolidatedImageId);
    }

    /**
     * A null or empty backupId returns without touching the DAO. Any other value must be a valid
     * ObjectId hex string, or the ObjectId constructor throws IllegalArgumentException.
     */
    @Override
    public void deleteBackupFile(int cloudId, String backupId, Device device) {
        if(StringUtils.isEmpty(backupId))
            return;
        backUpImageDao.deleteBackupFile(cloudId,"", new ObjectId(backupId), device);
    }

    @Override
    public void deleteSyncBackUpImage(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
        syncBackUpImageDAO.deleteBackUpImageRevision(cloudId,backUpImage,user,miniCloud);
    }

    /**
     * The batch is updated first, then the device's backup overview. These are two separate calls,
     * so if the device update fails, the batch update stays applied.
     */
    @Override
    public void updateBackBatchAndOverview(int cloudId, String backupBatchId, int totalNoOfFiles, long totalSize,
            String deviceUUID, long totalSizeToUpload, long numberOfFilesInfected) {
        utilDao.updateBackBatch(cloudId, backupBatchId, totalNoOfFiles, totalSize,numberOfFilesInfected);
        deviceDao.updateUplodedFilesInBackupOverView(cloudId, deviceUUID, totalNoOfFiles, totalSize, totalSizeToUpload);

    }

    @Override
    public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) {
        return fileDao.restoreQueue(fileInfo,cloud);
    }

    /**
     * Always passes cloud id 1 to the DAO. A backupId that is not a valid ObjectId string makes
     * the constructor throw.
     */
    @Override
    public void updateGatewayInBackupImage(String backupId, String gateWayName) {
        backUpImageDao.updateGatewayInBackupImage(1, new ObjectId(backupId), gateWayName);

    }

    @Override
    public FileInfo getPgFileFromMongo(int cloudId, String cloudName, String backupId, boolean isBackup) {
        return fileDao.getPgFileFromMongo(cloudId, cloudName, backupId,isBackup);
    }

    /**
     * Takes the id and name from the Cloud object rather than as separate arguments.
     */
    @Override
    public void removeBackupFromTempDb(Cloud cloud, ObjectId backupId, boolean isBackup) {
        fileDao.removeBackupFromTempDb(cloud.getCloudId(), cloud.getCloudName(), backupId,isBackup);

    }

    @Override
    public boolean restoreSyncQueue(FileInfo fileInfo, Cloud cloud) {
        return fileDao.restoreSyncQueue(fileInfo,cloud);
    }

    /**
     * Marks the device's interrupted backup batch through utilDao, keyed only by cloud id and
     * device UUID.
     */
    @Override
    public void updateInterruptedBackBatch(int cloudId, String deviceUUID) {
        utilDao.updateInterruptedBackBatch(cloudId,  deviceUUID);
    }

    /**
     * The cloudId argument is not used; the DAO always receives 1.
     */
    @Override
    public BackUpImage getBackupImageFile(int cloudId, String backupId, Device device) {
        return externalStorageBackupFileDao.getBackupImageForId(1, backupId,device);
    }
    
    /**
     * As with getBackupImageFile, the DAO always receives cloud id 1, whatever cloudId is.
     */
    @Override
    public BackUpImage getSyncBackUpImageFile(int cloudId, String backUpId, User user,MiniCloud miniCloud) {
        return externalStorageBackupFileDao.getSyncBackUpImageForId(1, backUpId,user,miniCloud);
    }

    @Override
    public List<FailedFileInfo> getFailedFiles(int cloudId, String userName) {
        return utilDao.getFailedFiles(cloudId, userName);
    }

    @Override
    public void deleteFailedFile(int cloudId, String fileInfoId) {
        utilDao.deleteFailedFile(cloudId, fileInfoId);
    }

    /**
     * Copies matching FileInfo properties, then converts the String id to an ObjectId. That id
     * must be a valid ObjectId hex string, or the constructor throws before anything is saved.
     */
    @Override
    public void saveFailedFile(int cloudId, FileInfo fileInfo) {
        FailedFileInfo failedFileInfo = new FailedFileInfo();
        BeanUtils.copyProperties(fileInfo, failedFileInfo);
        failedFileInfo.setId(new ObjectId(fileInfo.getId()));
        utilDao.saveFailedFile(cloudId, failedFileInfo);
    }

    @Override
    public List<String> getUnMappedUsersForOneDrive(int cloudId) {
        return utilDao.getUnMappedUsersForOneDrive(cloudId);    
    }

    /**
     * Returns the sync-side failed files, kept apart from the backup ones returned by
     * getFailedFiles.
     */
    @Override
    public List<FailedFileInfo> getSyncFailedFiles(int cloudId, String userName) {
        return utilDao.getSyncFailedFiles(cloudId, userName);
    }

    @Override
    public void deleteSyncFailedFile(int cloudId, String fileInfoId) {
        utilDao.deleteSyncFailedFile(cloudId, fileInfoId);
    }

    @Override
    public List<String> getUnMappedSyncUsersForOneDrive(int cloudId) {
        return utilDao.getUnMappedSyncUsersForOneDrive(cloudId);
    }

    @Override
    public boolean saveFileInfoInMongo(FileInfo fileInfo) {
        return fileDao.saveFileInfoInMongo(fileInfo);
    }

    @Override
    public FileInfo getFileInfoFromMongo(int cloudId, String cloudName, String backupId) {
        return fileDao.getFileFromMainMongoDb(cloudId, cloudName, backupId);
    }

    @Override
    public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
        return deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
    }

    @Override
    public List<DeviceBackupOverView> getDeviceBkpOverviewForPolicyName(int cloudId, List<String> policynames) {
        return deviceDao.getDeviceBkpOverviewForPolicyName(cloudId, policynames);
    }

    @Override
    public void saveAudit(int cloudId, AuditHistory auditHistory) {
        utilDao.saveAudit(cloudId,auditHistory);
    }

    @Override
    public void updateServiceAcctPciAuthorizationToken(PciAuthorizationTokenElement element) {
        // The cloud id is fixed at 1 here, so the element's tokens always go to the service
        // account of cloud 1 whatever cloud the caller works with.
        office365Dao.updatePciAuthorizationTokensForServiceAcct(1, element.getAccessToken(), element.getRefreshToken());
    }

    @Override
	public void updateDeviceBackupOverView(int cloudId, String batchId, int uploadedFiles,
			DeviceBackupOverView backupOverView) {

		try {
			// The batch's uploadedFiles value is read as "done/total", so "30/100" gives 70 files
			// remaining.
			BackupBatch backupBatch = backupFileDao.getBackupBatch(cloudId, "", batchId);
			// A value without a slash or with non-numeric parts throws here or in parseInt; the
			// catch below only logs it, so the overview is left unchanged.
			String[] parts = backupBatch.getUploadedFiles().split("/");

			int prevBkpFiles = Integer.parseInt(parts[0]);
			int totalNoOfFiles = Integer.parseInt(parts[1]);
			int noOfFilesRemaining = totalNoOfFiles - prevBkpFiles;
			// The count is clamped at zero, so "120/100" gives 0 rather than -20.
			if(noOfFilesRemaining < 0)
		    	{
		    		noOfFilesRemaining = 0;
		    	}
		    	backupOverView.setNoOfFilesRemaining(""+noOfFilesRemaining);
		    	logger.debug("noOfFilesRemaining---->"+noOfFilesRemaining);
		    	// Only the remaining-files count is persisted, keyed by the device UUID of the
		    	// passed overview, which was updated in memory just above.
		    	backupOverViewDao.updateFilesRemainingInDeviceBackupOverView(cloudId, backupOverView.getDeviceUUID(),
		    				backupOverView.getNoOfFilesRemaining());
		} catch (Exception e) {
			logger.debug("unable to update device backup overview" + e.getMessage());
		    logger.error("Exception.." + e.getMessage());
		    logger.error("Exception.." + e);
		}
	}
    
    @Override
    public void deleteAllDeletedBackupFiles(int cloudId) {
    	
    	// First pass: records fetched with the flag true have their child backup images purged
    	// before the record itself is removed.
    	List<DeletedBackupFile> deletedBackupFolder = utilDao.getAllDeletedBackupFiles(cloudId, true);
    	
    	for(DeletedBackupFile deletedBackupFile : deletedBackupFolder) {
    		
    		// The device is looked up once per record and passed to every child lookup and delete,
    		// so all images of one record are treated as belonging to that device.
    		Device device = utilDao.getDeviceInfoByUUID(cloudId, deletedBackupFile.getDeviceUUID());
    		
    		boolean isDeletedBkpFileNotEmpty = true;
    		Set<ObjectId> attemptedImageIds = new HashSet<>();
    		
    		// Child images are fetched again after each round of deletion and the loop exits when
    		// a fetch returns no image that was not already handled, so a large folder is cleared
    		// in successive batches.
    		while(isDeletedBkpFileNotEmpty) {
    			
				List<BackUpImage> backupImageFileList = new ArrayList<>();
				
				// The folder path is devicePath plus the separator plus fileName; when devicePath
				// is empty the bare fileName is used as the path.
				if (!StringUtils.isEmpty(deletedBackupFile.getDevicePath())) {
					
					backupImageFileList = utilDao.getAllChildFilesOfFolder(cloudId, 
							deletedBackupFile.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR +
							deletedBackupFile.getFileName(), device);
					
				} else
					
					backupImageFileList = utilDao.getAllChildFilesOfFolder(cloudId, deletedBackupFile.getFileName(), device);
				
				if(CollectionUtils.isEmpty(backupImageFileList))
					
					break;
				
				backupImageFileList = backupImageFileList.stream()
						.filter(image -> attemptedImageIds.add(image.getId()))
						.collect(Collectors.toList());
				if (backupImageFileList.isEmpty())
					break;
				logger.debug("backupImageFile List -------" + backupImageFileList.size());
				
				deleteBackupImageForDeletedFile(cloudId, backupImageFileList, device);
			}
    			
    		// The record is removed only after its children are gone; a failure here is logged and
    		// swallowed, so the loop continues with the next record.
    		removeDeletedBackupFile(cloudId, deletedBackupFile);
    	}
    	
    	// Second pass: records fetched with the flag false get no image deletion; only their chunk
    	// references are released before the record is removed.
    	List<DeletedBackupFile> deletedBackupFiles = utilDao.getAllDeletedBackupFiles(cloudId, false);
    	
    	for(DeletedBackupFile deletedBkpFile : deletedBackupFiles) {
    		    		
    		deleteBackupFileTrigger(cloudId, deletedBkpFile);
    	}
    	
    }

	/**
	 * The latest live versions must be handled first: deleteLatestVerFiles deletes them and
	 * removes them from backupImageFileList, so deleteAllFiles then handles only the remaining
	 * versions and no size is subtracted twice.
	 */
	private void deleteBackupImageForDeletedFile(int cloudId, List<BackUpImage> backupImageFileList, Device device) {
		List<BackUpImage> filteredBackupImageList = getFilteredBackupImageList(backupImageFileList);
		
		deleteLatestVerFiles(cloudId, backupImageFileList, device, filteredBackupImageList);
		
		deleteAllFiles(cloudId, backupImageFileList, device);
	}

	/**
	 * Each image is copied into a DeletedBackupFile only to reuse the chunk release logic. Its
	 * size is added to the total even when the delete failed, because deleteBackupImage swallows
	 * errors.
	 */
	private void deleteAllFiles(int cloudId, List<BackUpImage> backupImageFileList, Device device) {
		long storageUtilized = 0;
		
		for(BackUpImage backupImage : backupImageFileList) {
			DeletedBackupFile deletedBkpFile = new DeletedBackupFile();
			BeanUtils.copyProperties(backupImage, deletedBkpFile);
			deleteBackupImage(cloudId, backupImage.getId(), device);
			dereferenceChunkDetails(deletedBkpFile);
			storageUtilized = storageUtilized + backupImage.getSize();
		}
		// Sizes are summed and then negated, so images of 10 and 20 bytes send a delta of -30 for
		// the device's storage utilized.
		storageUtilized = -storageUtilized;
		logger.debug("...Updating size..." + storageUtilized);
		
		backupOverViewDao.updateSizeDeviceBackupOverView(
				cloudId, device.getDeviceUUID(), 
				storageUtilized, null, null, null);
	}

	/**
	 * Does the same as deleteAllFiles, but the negated size is also sent as the latest-version
	 * delta, since these images were the newest live copies.
	 */
	private void deleteLatestVerFiles(int cloudId, List<BackUpImage> backupImageFileList, Device device,
			List<BackUpImage> filteredBackupImageList) {
		long storageUtilized = 0;
		long latestVersionChange = 0;
		
		for(BackUpImage backupImage : filteredBackupImageList) {
			DeletedBackupFile deletedBkpFile = new DeletedBackupFile();
			BeanUtils.copyProperties(backupImage, deletedBkpFile);
			deleteBackupImage(cloudId, backupImage.getId(), device);
			dereferenceChunkDetails(deletedBkpFile);
			storageUtilized = storageUtilized + backupImage.getSize();
			latestVersionChange = latestVersionChange + backupImage.getSize();
			// The same object references are in both lists, so this removes the entry that
			// deleteAllFiles would otherwise process again.
			backupImageFileList.remove(backupImage);
		}
		storageUtilized = -storageUtilized;
		latestVersionChange = -latestVersionChange;
		logger.debug("...Updating size..." + storageUtilized + "...latestVersionChange.." + latestVersionChange);
		
		backupOverViewDao.updateSizeDeviceBackupOverView(
				cloudId, device.getDeviceUUID(), 
				storageUtilized, null, latestVersionChange, null);
	}
	
	/**
	 * Picks one image per file name: the newest non-DELETED one, judged by lastServerModifiedTime.
	 */
	private List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
		logger.debug("Inside getFilteredBackupImageList");
		
		List<BackUpImage> filteredBackUpImages = new ArrayList<>();
		
		// Grouping is by file name only, not path, so same-named files in different subfolders of
		// the batch fall into one group and yield a single pick.
		Map<String, List<BackUpImage>> map = backUpImages.stream()
	            .collect(Collectors
	                .groupingBy(BackUpImage :: getFileName ));
		
        for (Map.Entry < String, List < BackUpImage >> entry: map.entrySet()) {
        	
        	logger.debug(entry.getKey()+"...before..." + entry.getValue().size());
        	
            // The status check ignores case, so "deleted" and "DELETED" are both excluded.
            List<BackUpImage> files = entry.getValue().stream()
            		.filter(file -> !file.getStatus().equalsIgnoreCase("DELETED"))
            		.collect(Collectors.toList());
            
            logger.debug(entry.getKey()+"...after..." + entry.getValue().size());
            
            // For versions of "a.txt" at times 5 and 9 (live) and 12 (DELETED), the DELETED one is
            // filtered out and the reversed sort picks the one at time 9.
            files.stream()
            		.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed())
            		.findFirst()
            		.ifPresent(filteredBackUpImages::add);
        }

		return filteredBackUpImages;
	}
    
    /**
     * Exceptions are logged and swallowed so that one failed delete does not stop the rest of the
     * batch.
     */
    private void deleteBackupImage(int cloudId, ObjectId backupId, Device device) {

    	try {
			backUpImageDao.deleteBackupFile(cloudId, backupId, device);
    	} catch (Exception e) {
    		logger.trace("" + e);
    		logger.error(
    				"Exception while deleting backup files with backupId:"
    						+ e.getMessage());
		}
    }
    
	/**
	 * Used for records that need only chunk release: references are dropped first, then the record
	 * is removed. Each step swallows its own errors.
	 */
	private void deleteBackupFileTrigger(int cloudId, DeletedBackupFile deletedBkpFile) {
		dereferenceChunkDetails(deletedBkpFile);
		removeDeletedBackupFile(cloudId, deletedBkpFile);
	}

	/**
	 * Wraps the chunk release so that any failure, such as a missing user or device, is logged and
	 * does not abort the caller's loop.
	 */
	private void dereferenceChunkDetails(DeletedBackupFile deletedBkpFile) {

		try {

            dereferenceChunkDetailsFromDeletedBackupFiles(deletedBkpFile);

        } catch (Exception e) {

            logger.debug("unable to delete chunk details from deleted backup file");
            logger.trace("Exception" + e);
            logger.error("Exception for deleting chunk details" + e.getMessage());
        }
    }

	private void removeDeletedBackupFile(int cloudId, DeletedBackupFile deletedBkpFile) {

		try {

            utilDao.deleteBackupFile(cloudId, deletedBkpFile);

        } catch (Exception e) {

            logger.debug("deleted backup file");
            logger.trace("Exception" + e);
            logger.error("Exception for deleted backup file" + e.getMessage());
        }
    }

    private void dereferenceChunkDetailsFromDeletedBackupFiles(DeletedBackupFile deletedBackupFile) {

		// Chunk release applies only to files stored in the "CLOUD" place that have at least one
		// chunk; all others are skipped without any lookup.
		if (deletedBackupFile.getChunkFiles() != null && !CollectionUtils.isEmpty(deletedBackupFile.getChunkFiles())
	            && "CLOUD".equalsIgnoreCase(deletedBackupFile.getStoragePlace())) {

	        // The user, the device, the lookups and the saves all use cloud id 1, regardless of
	        // the cloudId the purge was started with.
	        User user = userDao.getUserByName(1, deletedBackupFile.getUserName());
	        Device device = utilDao.getDeviceInfoByUUID(1, deletedBackupFile.getDeviceUUID());

	        // The dedup value from the user's policy and the device narrows the chunk lookup, so
	        // the same md5 under another dedup scope is not decremented.
	        String dedupVal = getDedupValue(1, user.getPolicyName(), device, user);

	        for (ChunkFile chunkFile : deletedBackupFile.getChunkFiles()) {

	            // Chunks without an md5 cannot be matched and are skipped.
	            if(StringUtils.isEmpty(chunkFile.getMd5()))
				    continue;

	            ChunkDetail detailFromDB, chunkDetail = null;

	            // The first lookup passes false as the last flag; if it finds nothing, a second
	            // lookup with true is tried, which the log describes as a case-insensitive user
	            // name match.
	            List <ChunkDetail> chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1, chunkFile.getMd5(), dedupVal, 
	            		deletedBackupFile.getUserName(), true, false);
	            
	            if(CollectionUtils.isEmpty(chunkDetailList)) {
	            	
	            	logger.debug("................chunk detail is empty for userName "+deletedBackupFile.getUserName() +" so search with userName case insesitive...........");
	            	
	            	chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1,chunkFile.getMd5(), dedupVal, deletedBackupFile.getUserName(), true,
	            			true);
	            }
	                
	            if (!CollectionUtils.isEmpty(chunkDetailList)) {

	                // The loop keeps the last detail with a positive count, so counts [0, 3, 2]
	                // select the one holding 2, which is then saved as 1. Details already at 0 are
	                // never decremented below zero.
	                for (Iterator < ChunkDetail > iterator = chunkDetailList.iterator(); iterator.hasNext();) {
	                    detailFromDB = iterator.next();

	                    if (detailFromDB.getRefCount() > 0)
	                        chunkDetail = detailFromDB;
	                }
	            }
	            if (chunkDetail != null) {

	                try {

	                    chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);

	                    externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);

	                    logger.debug(" Chunk updated succcessfully for delete backup image..........");

	                } catch (OptimisticLockingFailureException e) {
	                    logger.trace("" + e);
	                    logger.error("Exception while removing chunk details :" + e.getMessage());

	                    int count = 0;
	                    int maxTries = PCHelperConstant.getMaxRetryForChunkUpdate();

	                    retryDereferenceChunkForDeleteBkpFile(chunkFile, count, maxTries, deletedBackupFile.getUserName(),dedupVal);
	                }
	            }

	        }
	    }
	}

	/**
	 * Retries the chunk decrement with the same two-step lookup and last-positive selection as the
	 * first attempt. It stops after a successful save, when no detail with a positive count is
	 * left, or after maxTries attempts.
	 */
	private void retryDereferenceChunkForDeleteBkpFile(ChunkFile chunkFile, int startCount, int maxTries, String userName, String dedupVal) {
	    int count = startCount;

	    // Any exception, including another lock failure, is logged and counted; the finally block
	    // increments the counter on every pass.
	    while (true) {

	        try {

	            logger.debug(" retry chunk update ..............." + chunkFile.getMd5());

	            ChunkDetail chunkDetailObj = null;

	            List <ChunkDetail> chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1, chunkFile.getMd5(), dedupVal, userName, true,
	            		false);
	            
	            if(CollectionUtils.isEmpty(chunkDetailList)) {
	            	
	            	logger.debug("................chunk detail is empty for userName "+userName +" so search with userName case insesitive...........");
	            	
	            	chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1,chunkFile.getMd5(), dedupVal, userName, true,
	            			true);
	            }
	            
	            ChunkDetail detailFromDB = null;

	            if (!CollectionUtils.isEmpty(chunkDetailList)) {

	                for (Iterator < ChunkDetail > iterator = chunkDetailList.iterator(); iterator.hasNext();) {
	                    detailFromDB = iterator.next();

	                    if (detailFromDB.getRefCount() > 0)
	                        chunkDetailObj = detailFromDB;
	                }
	            }

	            if (chunkDetailObj != null) {

	                chunkDetailObj.setRefCount(chunkDetailObj.getRefCount() - 1);
	                logger.debug(chunkFile.getMd5() + " @@@@@@ ................ retry count " + count);

	                externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);

	                break;
	            } else
	                // no referenced chunk left to release
	                break;

	        } catch (Exception ex) {
	            logger.trace("" + ex);
	            logger.error(" ex ..." + ex.getMessage());

	        } finally {
	            count++;
	            // With maxTries of 3 and every save failing, the passes run with count 0, 1 and 2
	            // and the loop stops after the third; the break on success leaves earlier.
	            if (count == maxTries)
	                break;
	        }

	    }

	}

	@Override
	public void saveBlackListUser(int cloudId, BlackListUser blackListUser) {

		blackListUserDao.saveBlackListUser(cloudId, blackListUser);
	}

	@Override
	public List<BlackListUser> getAllBlackListUsers(int cloudId) {

		return blackListUserDao.getAllBlackListUsers(cloudId);
	}

	@Override
	public BlackListUser getBlackListUserbyNameAndLocalHost(int cloudId, String userName, String localHost) {
		return blackListUserDao.getBlackListUserbyName(cloudId,userName,localHost);
	}

	@Override
	public void deleteBlackListUser(int cloudId, String useName, String localHost) {
		blackListUserDao.deleteBlackListUser(cloudId,useName,localHost);
	}

	@Override
	public void deleteBlackListUserByUserName(int cloudId, String userName) {

		logger.debug("..Removing blacklist user for userName :" + userName);

		blackListUserDao.deleteBlackListUserByUserName(cloudId,userName);
	}

	/**
	 * Names are collected in the order the DAO returns the users; duplicates are kept.
	 */
	@Override
	public List<String> getAllBlackListUserNames(int cloudId) {

		List<String> userNames = new ArrayList<String>();
		List<BlackListUser> blackListUsers = blackListUserDao.getAllBlackListUsers(cloudId);
		
		for(BlackListUser blackListUser : blackListUsers) {
			userNames.add(blackListUser.getUserName());
		}
		return userNames;
	}

	@Override
	public List<User> getAllUser(int cloudId) {
		return userDao.getAllUser(cloudId);
	}

	@Override
	public List<User> getAllReadOnlyAdminsForPolicyName(int cloudId, List<String> policyNames) {
		return userDao.getAllReadOnlyAdminsForPolicyName(cloudId, policyNames);
	}

	@Override
	public SyncPolicy getSyncpolicyByName(int cloudId, String policyName) {
		return syncPolicyDao.getSyncPolicy(cloudId, policyName);
	}

	@Override
	public List<BackUpImage> getAllSyncFilesToBeDeletedByUserName(
			int cloudId, long filesExpiredDate, String userName, User user) {
		return syncBackUpImageDAO.getAllSyncFilesToBeDeletedByUserName(cloudId, filesExpiredDate, userName, user);
	}

	@Override
	public void deleteSharedFileImage(String devicePath, String fileName, String userName) {
		sharedFileImageDao.deleteSharedFileImage(devicePath, fileName, userName);
	}

	/**
	 * Releases the SYNC-type chunk references of one sync file, matched by user name, and then
	 * deletes the file by its id.
	 */
	@Override
	public void dereferanceSyncTable(int cloudId, String cloudName, String userName, String fileName, String filePath) {
		com.zallavia.pcbd.domain.BackupFile syncFile = externalStorageBackupFileDao.getSyncFile(cloudId, cloudName, userName, fileName, filePath);
    	// The id is taken before the chunk loop because the delete at the end needs it, even when
    	// the file has no chunks.
    	ObjectId objectId = syncFile.getId();
		if (syncFile.getChunkFiles() != null && !CollectionUtils.isEmpty(syncFile.getChunkFiles())) {
			
    	for(ChunkFile chunkFile : syncFile.getChunkFiles()) {
    		// The lookup is keyed by md5, user name and product type "SYNC" on cloud 1, so backup
    		// chunks with the same md5 are left untouched.
    		ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5UserNameAndProductType(1, chunkFile.getMd5(),userName, "SYNC");
			
    		if (chunkDetail != null) {

				try {

					// The count is decremented without checking it is positive, unlike the backup
					// path, so a detail at 0 is saved as -1.
					chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);

					externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);

					logger.debug(" Chunk updated succcessfully for delete ..........");

				} catch (OptimisticLockingFailureException e) {
					logger.trace("" + e);
					logger.error("Exception while removing backup image :"
							+ e.getMessage());

					int count = 0;
					int maxTries = PCHelperConstant.getMaxRetryForChunkUpdate();

					retryDereferenceChunk(chunkFile, count, maxTries, userName, "SYNC");
				}
			}
    	}
		}
		// The file is deleted whether or not every chunk decrement succeeded, because the retry
		// path swallows its errors.
		externalStorageBackupFileDao.deleteSyncFiles(cloudId, objectId,cloudName);
	}
	
	/**
	 * Retry for SYNC chunks: each pass re-reads the detail by md5, user and product type,
	 * decrements it and saves. Success breaks out, and any failure counts toward maxTries.
	 */
	private void retryDereferenceChunk(ChunkFile chunkFile, int startCount,
			int maxTries, String userName, String productType) {
		int count = startCount;

		while (true) {

			try {

				logger.debug(" retry chunk update ..............."
						+ chunkFile.getMd5());

				ChunkDetail chunkDetailObj = externalStorageBackupFileDao.getChunkDetailForMd5UserNameAndProductType(1, chunkFile.getMd5(),userName, productType);

				// If the lookup returns null, this call throws inside the try and the pass is
				// counted as a failed attempt, so the loop still ends after maxTries passes.
				chunkDetailObj.setRefCount(chunkDetailObj.getRefCount() - 1);

				logger.debug(chunkFile.getMd5() + " @@@@@@ ................ retry count "
						+ count);

		            externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);

	                break;

			} catch (Exception ex) {
				logger.trace("" + ex);
				logger.error(" ex ..." + ex.getMessage());

			} finally {
				count++;
				if (count == maxTries)
					break;
			}

		}

	}

	@Override
	public void updateUserSyncOverview(String userName, double fileSize) {
		// Both overview updaters work only on cloud 1.
		final int cloudId = 1;
		User user = userDao.getUserByName(cloudId, userName);
		double total = user.getUserSyncOverView().getStorageUtilized();
		// The new value is the old one minus fileSize, so 500 stored with a 120-byte file leaves
		// 380. The value is read, changed and saved back in three separate steps.
		double actual = total - fileSize;
		UserSyncOverView userSyncOverView = user.getUserSyncOverView();
		userSyncOverView.setStorageUtilized(actual);
		userSyncOverViewDao.saveUserSyncOverViewToDB(cloudId, userSyncOverView);
	}

	@Override
	public void updateSyncOverview(double fileSize) {
		final int cloudId = 1;
		SyncOverView syncOverview = fileRevisionDao.getSyncOverview(cloudId);
		double total = syncOverview.getTotalSizeUploaded();
		double actual = total - fileSize;
		// The difference is cast to long, which truncates the fraction: 1000 minus 0.5 is stored
		// as 999.
		syncOverview.setTotalSizeUploaded((long) actual);
		fileRevisionDao.saveSyncOverview(cloudId, syncOverview);
	}

    @Override
	public BackupBatch getBackupBatchById(int cloudId, String batchId) {
		return backUpImageDao.getBackupBatchById(cloudId, batchId);
	}

	@Override
	public List<User> getAllUsersForPolicy(int cloudId, String policyName) {
		return userDao.getAllUsersForPolicy(cloudId, policyName);
	}

	@Override
	public List<Device> getAllDevicesforUser(int cloudId, String userName) {
		return deviceDao.getAllDeviceByUserName(cloudId,userName);
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoList() {
		// Unlike most methods here, the MS-side calls take no cloudId, so the DAO alone decides
		// the scope of the query.
		return msUtilDao.getDriveFileInfoList();
	}

	@Override
	public String getAccessTokenForODBBackup(int cloudId) {
		return pciAuthorizationTokensDao.getAccessTokenForODBBackup(cloudId);
	}

	@Override
	public void deleteBatchFromOdServer(ObjectId id, String policyName) {
		msUtilDao.deleteBatchFromOdServer(id, policyName);
	}

	@Override
	public List<ODBBackupBatch> getODBBatchList(String policyName, boolean retryDeferredBatch) {
		return msUtilDao.getBatchList(policyName, retryDeferredBatch);
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId, String deviceUUID) {
		return msUtilDao.getDriveFileInfoFromListForBatchId(batchId, deviceUUID);
	}

	@Override
	public void saveBackupBatch(int cloudId, BackupBatch backupBatch) {
		utilDao.saveBackupBatch(cloudId, backupBatch);
	}

	@Override
	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView) {
		utilDao.updateDeviceBackupOverView(cloudId, deviceBackupOverView);
	}

	@Override
	public void saveDeviceBackupOverView(int cloudId, Device deviceInfo) {

		// Builds a fresh overview on every call, so any field whose source value is null stays
		// unset in the saved record.
		DeviceBackupOverView backupOverView = new DeviceBackupOverView();
		// The user must exist, because user is dereferenced below without a null check.
		User user = userDao.getUserByName(cloudId, deviceInfo.getUserName());
		ObjectId deviceId = deviceInfo.getId();

		// The code reads the returned array by position: 0 is the last successful backup time, 1
		// the first, 2 the last status, 3 the reason, 4 the last start time, 5 the total file
		// count and 6 the remaining count.
		Object[] arr = utilDao.getBackupDateHistoryElement(cloudId, "", deviceInfo.getUserName(),
				deviceInfo.getDeviceUUID());
		// Slots 0, 1 and 4 hold epoch milliseconds, which are cast to long and formatted as text.
		if (arr[0] != null) {
			String lastSuccessfulBkp = getDateInFormat((long) arr[0]);
			backupOverView.setLastSuccessfulBkp(lastSuccessfulBkp);
		}
		if (arr[1] != null) {
			String firstSuccessfulBkp = getDateInFormat((long) arr[1]);
			backupOverView.setFirstBkpStartTime(firstSuccessfulBkp);
		}
		// A non-null status in slot 2 means slots 3 and 4 must also be filled, because they are
		// read without their own null checks.
		if (arr[2] != null) {

			backupOverView.setLastBkpStatus(arr[2].toString());
			backupOverView.setReason(arr[3].toString());
			backupOverView.setLastBkpStartTime(getDateInFormat((long) arr[4]));
		}

		// Slots 5 and 6 are read on every call, so the DAO must always fill them.
		backupOverView.setTotalNoOfFiles(arr[5].toString());
		backupOverView.setNoOfFilesRemaining(arr[6].toString());
		String userName = user.getUserName();
		// Storage is summed over the user's backup images for this device's ObjectId, not its
		// UUID.
		long storageUsed = backUpImageDao.getTotalSizeUsedByUserForDevice(cloudId, userName, deviceId);

		if (StringUtils.isEmpty(user.getPolicyName())) {

			userDao.getBackupPolicyByPolicyName(1, user.getPolicyName());
			if (!StringUtils.isEmpty(user.getPolicyName())) {
			}
		}

		backupOverView.setStorageUtilized(storageUsed);
		// In the counts array, slot 1 holds successful backups and slot 0 successful restores.
		// Each count is set only when present.
		Object[] countArr = utilDao.getCountForJobType(cloudId, deviceInfo.getDeviceUUID(), deviceInfo.getUserName());
		if (countArr[1] != null) {
			Long noOfSuccessfulBackups = (Long) countArr[1];
			logger.debug(" ############### ....  ..... " + noOfSuccessfulBackups);
			backupOverView.setNoOfSuccessfulBackups(noOfSuccessfulBackups);
		}
		if (countArr[0] != null) {
			Long noOfSuccessfulRestores = (Long) countArr[0];
			logger.debug(" #####@@@@@@######### ....  ..... " + noOfSuccessfulRestores);
			backupOverView.setNoOfSuccessfulRestores(noOfSuccessfulRestores);
		}

		// The device takes its user id and name from the stored user record, so updateDevice below
		// writes them back in the stored form.
		deviceInfo.setUserId(user.getUserId());
		deviceInfo.setUserName(user.getUserName());

		backupOverView.setUserName(user.getUserName());
		backupOverView.setEmailId(user.getEmailId());
		backupOverView.setUserActive(user.isActive());
		backupOverView.setUserDeleted(user.isDeleted());
		backupOverView.setPolicyName(user.getPolicyName());
		backupOverView.setDeviceBolcked(deviceInfo.isBlocked());

		backupOverView.setDeviceUUID(deviceInfo.getDeviceUUID());
		backupOverView.setClientVersion(deviceInfo.getClientVersion());
		backupOverView.setEpaInstallationDate(deviceInfo.getDeviceCreatedDate());
		backupOverView.setDeviceName(deviceInfo.getDeviceName());
		backupOverView.setDeviceDeleted(deviceInfo.isDeleted());
		// The overview is saved before the device update. If updateDevice fails, the new overview
		// is already stored.
		backupOverViewDao.saveDeviceBackupOverView(cloudId, backupOverView);

		deviceDao.updateDevice(cloudId, deviceInfo);

	}

	/**
	 * Turns epoch milliseconds into day, short month name, year and 24-hour time, using the JVM's
	 * default time zone and locale.
	 */
	private String getDateInFormat(Long epochMillis) {
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		Date date = new Date(epochMillis);
		return dateFormat.format(date);
	}

	@Override
	public Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID) {
		return utilDao.getFirstBackupEndDate(cloudId, userName, deviceUUID);
	}

	@Override
	public List<OfficeBackupPolicy> getPolicyForBluKrypt(int cloudId) {
		return utilDao.getPolicyForBluKrypt(cloudId);
	}

	@Override
	public void updateDailySyncOverView(int cloudId, long filesExpiredDate, double size) {
		fileRevisionDao.reduceUploadSizeOfUserSyncOverView(cloudId, filesExpiredDate, size);
	}

	@Override
	public void updateBackupBatch(int cloudId, String backupBatchId, int totalNoOfFiles, Long totalSize,
			long numberOfFilesInfected) {
		utilDao.updateBackBatch(cloudId, backupBatchId, totalNoOfFiles, totalSize, numberOfFilesInfected);
	}

	@Override
	public void updateBackupBatch(int cloudId, ObjectId id, String status) {
		utilDao.updateBackBatch(cloudId, id, status);
	}

	@Override
	public void updatePrevDeviceDeltaToken(int cloudId, String deviceUUID) {
		// The device must exist. The empty string is passed as the DAO's second argument.
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
		String prevDeltaToken = device.getPrevDeltaToken();
		// The stored previous delta token is passed in both token positions of
		// updateDeviceDeltaToken.
		deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), prevDeltaToken, prevDeltaToken);
	}

	@Override
	public void updateBatchStatusInOdServer(ObjectId id, String policyName) {
		msUtilDao.updateBatchStatusInOdServer(id, policyName);
	}

	@Override
	public void deleteEventHubForDeviceUUID(int cloudId, String deviceUuId, String actionBasedOnBackupBatchStatus) {
		msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUuId, actionBasedOnBackupBatchStatus);
	}

	@Override
	public void updateBackupBatch(int cloudId, ObjectId batchId, String status, int errorCode) {
		utilDao.updateBackBatch(cloudId, batchId, status, errorCode);
	}

	@Override
	public void updateUplodedFilesInBackupOverView(int cloudId, String deviceUUID, int totalNoOfFiles,
			long totalSize, long totalSizeToUpload) {
		deviceDao.updateUplodedFilesInBackupOverView(cloudId, deviceUUID, totalNoOfFiles, totalSize,
				totalSizeToUpload);

	}

	@Override
	public BackupPolicy getBackupPolicy(int cloudId, String policyName) {
		return userDao.getBackupPolicyByPolicyName(cloudId, policyName);
	}

	@Override
	public SyncPolicy getSyncPolicy(int cloudId, String policyName) {
		return userDao.getSyncPolicyByPolicyName(cloudId, policyName);
	}

	@Override
	public void saveSyncFailedFile(int cloudId, FileInfo fileInfo) {
		FailedFileInfo failedFileInfo = new FailedFileInfo();
		// Spring copies only the properties whose names and types match in both classes. The id is
		// then set on its own as an ObjectId.
		BeanUtils.copyProperties(fileInfo, failedFileInfo);
		// fileInfo's id must be a valid ObjectId hex string, otherwise the ObjectId constructor
		// throws IllegalArgumentException and nothing is saved.
		failedFileInfo.setId(new ObjectId(fileInfo.getId()));
		utilDao.saveSyncFailedFile(cloudId, failedFileInfo);

	}

	@Override
	public boolean isFileUploadedToday(String userName) {
		// Cloud id 1 is fixed here and on the next DAO call, so this check never uses a caller's
		// cloud.
		List<Device> devices = deviceDao.getDeviceByUserNameWithRegex(1, userName);
		for (Device device : devices) {
			logger.debug("...deviceUUID..." + device.getDeviceUUID());
			// Returns true as soon as any matched device has a non-null last uploaded backup
			// image. With no devices, or none found, the result is false.
			BackUpImage backupFile = externalStorageBackupFileDao.getLastUploadedBackupFileBydeviceUUID(1, device);
			if (backupFile != null)
				return true;
		}
		return false;
	}

	@Override
	public List<String> getAllUniqueBlackListUsersFromLocal(int cloudId, String cloudName) {
		return utilDao.getAllUniqueBlackListUsersFromLocal(cloudId, cloudName);
	}

	@Override
	public void restoreMultiFileForBlackListUser(String userName, Cloud cloud) {
		fileDao.restoreMultiFileForBlackListUser(userName, cloud);

	}

	@Override
	public boolean isUserO365StorageLimitReached(int cloudId, double fileSizeToupload, String userName,
			String deviceUUID) {

		// With no such user the method skips every check and returns false.
		User user = userDao.getUserByName(cloudId, userName);

		logger.debug(user + "... user for storage size... " + userName + "... "
				+ (user != null ? user.getOneDrivePolicyName() : null));
		if (user != null) {
			long sizeUsedByUser = 0;
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
			String policyType = "";
			// The policy type comes from the device's OS type. A missing device, or a type other
			// than the three listed, leaves policyType empty for the lookup.
			if (device != null) {
				if (Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(device.getOsType())) {
					policyType = OfficeBackupPolicy.TYPE.ODB.toString();
				} else if (Device.TYPE.OUTLOOK.toString().equalsIgnoreCase(device.getOsType())) {
					policyType = OfficeBackupPolicy.TYPE.EXCHANGE.toString();
				} else if (Device.TYPE.SHAREPOINT.toString().equalsIgnoreCase(device.getOsType())) {
					policyType = OfficeBackupPolicy.TYPE.SHAREPOINT.toString();
				}
			}
			OfficeBackupPolicy backupPolicy = getO365BackupPolicy(cloudId, user.getUserName(), policyType);
			logger.debug("... user for storage size2... " + backupPolicy);
			// No policy, an enabled legal hold, or an allowance of -1 all mean no limit, so the
			// method returns false before it reads any usage.
			if (backupPolicy == null || backupPolicy.isLegalHoldEnabled()
					|| backupPolicy.getUserSizeAllowed() == -1) {
				return false;
			}
			if (backupPolicy.getUserSizeAllowed() == -1)
				return false;

			// Usage comes from the stored device overview. Without one, usage counts as 0.
			DeviceBackupOverView deviceBackupOverView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId,
					deviceUUID);

			if (deviceBackupOverView != null) {
				sizeUsedByUser = deviceBackupOverView.getStorageUtilized();
			}
			logger.debug("... user for storage size3... " + sizeUsedByUser);

			// The allowance is taken only when getDeviceType, a different field from the OS type
			// used above, matches one of the three names. Otherwise it stays 0, so any positive
			// upload size goes over the limit.
			int userSizeAllowed = 0;
			if (device != null && device.getDeviceType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.name()))
				userSizeAllowed = backupPolicy.getUserSizeAllowed();
			if (device != null && device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name()))
				userSizeAllowed = backupPolicy.getUserSizeAllowed();
			if (device != null && device.getDeviceType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name()))
				userSizeAllowed = backupPolicy.getUserSizeAllowed();
			logger.debug(userSizeAllowed + " Size for device user from pg ...... " + sizeUsedByUser);
			// Both values pass through inherited helpers, and fileSizeToupload is added to their
			// result unchanged. The caller must therefore pass it in the unit these helpers
			// return.
			double sizeUsedByUserInMb = getSizeinMb(sizeUsedByUser);
			double userSizeAllowedInMb = getGBSizeinMb(userSizeAllowed);
			logger.debug(sizeUsedByUserInMb + fileSizeToupload + " Size for device user from pg www...... "
					+ userSizeAllowedInMb);

			// The check is strictly greater than. For example, with 900 used, 200 incoming and
			// 1000 allowed, 1100 is over 1000, so the method returns true. With exactly 1000 it
			// returns false.
			if ((sizeUsedByUserInMb + fileSizeToupload) > userSizeAllowedInMb) {
				logger.error(sizeUsedByUserInMb + "...DISK will be FULL  for user ........ " + userSizeAllowedInMb);
				return true;
			}

		}
		return false;
	}

	@Override
	public OfficeBackupPolicy getO365BackupPolicy(int cloudId, String userName, String policyType) {
		return userDao.getOfficeBackupPolicyForUserName(cloudId, userName, policyType);
	}

	@Override
	public String getBackupBatchStatusById(int cloudId, String id) {
		return backUpImageDao.getBackupBatchStatusById(cloudId, id);
	}

	@Override
	public Set<String> getBlukryptCollectionsName() {
		return fileDao.getBluKyptCollections();
	}

	@Override
	public void dropBluCollBasedonBatchstatus(String collectionName) {
		fileDao.dropBluCollBasedonBatchstatus(collectionName);
	}

	// MS Exchange Mail
	@Override
	public EWSAppSetting getEwsAppSettingDetail(int cloudId) {
		return msUtilDao.getEwsAppSettingDetail(cloudId);
	}

	@Override
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID) {
		return utilDao.getMailBackupBatch(cloudId, deviceUUID);
	}

	@Override
	public void saveMailBackupBatch(int cloudId, MailBackupBatch backupBatch, EventHub evHub) {
		utilDao.saveMailBackupBatch(cloudId, backupBatch, evHub);
	}

	@Override
	public List<MailBackupBatch> getMailBatchList(int cloudId, String policyName) {
		return utilDao.getMailBatchList(cloudId, policyName);
	}

	@Override
	public List<MailRestoreFileInfo> getMailRestoreFileInfoFromListForBatchId(int cloudId, String batchId) {
		return utilDao.getMailRestoreFileInfoFromListForBatchId(cloudId, batchId);
	}

	@Override
	public void deleteMailRestoreBatch(int cloudId, ObjectId id, String policyName) {
		utilDao.deleteMailRestoreBatch(cloudId, id, policyName);
	}

	@Override
	public void removeMailRestoreItem(int cloudId, ObjectId mailBackupBatchId, String backupId) {
		utilDao.removeMailRestoreItem(cloudId, mailBackupBatchId, backupId);
	}

	@Override
	public void deleteEventHubRestoreForDeviceUUID(int cloudId, String deviceUuId, String actionBasedOnBackupBatchStatus) {
		utilDao.deleteEventHubRestoreForDeviceUUID(cloudId, deviceUuId, actionBasedOnBackupBatchStatus);
	}

	@Override
	public BackupFile getBackupFileForId(int cloudId, String userName, String id) {
		// A null or empty id returns null without any DAO call.
		BackupFile backupFile = null;
		if (!StringUtils.isEmpty(id)) {
			logger.debug("....user and id... " + userName + "...." + id);
			// First finds which device holds the file, then loads that device through the
			// inherited getDeviceForUUID, and only then fetches the file with it.
			String deviceUUID = backupFileDao.getDeviceUUIDForId(cloudId, "", userName, id);
			Device deviceInfo = getDeviceForUUID(cloudId, deviceUUID);
			backupFile = backupFileDao.getBackupFilesForId(cloudId, "", userName, deviceInfo, id, true);
		}
		return backupFile;
	}

	@Override
	public BackupFile getBackupFileForId(int cloudId, String userName, Device deviceInfo, String id) {
		// Like the other overload, but the caller supplies the device, which skips the device
		// lookup.
		return backupFileDao.getBackupFilesForId(cloudId, "", userName, deviceInfo, id, true);
	}

	@Override
	public void saveRestoreFileInfo(int cloudId, MailRestoreFileInfo mailRestoreFileInfo) {
		utilDao.saveRestoreFileInfo(cloudId, mailRestoreFileInfo);

	}

	@Override
	public void saveRestoreHistory(int cloudId, RestoreHistory restoreHistoy) {
		utilDao.saveRestoreHistory(cloudId, restoreHistoy);

	}

	@Override
	public RestoreHistory getRestoreHistoryById(int cloudId, ObjectId restoreHistoryId) {
		return utilDao.getRestoreHistoryById(cloudId, restoreHistoryId);
	}

	@Override
	public RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement,
			String actionOnUserName, String backupDeviceType) {
		RestoreEventsElement restoreEventsElementInDB = null;
		// A non-null destination UUID is looked up with flag false. Otherwise the action-on device
		// UUID is used with flag true. Both lookups pass an empty folder.
		if (restoreEventsElement.getDestinationDeviceUUID() != null) {
			restoreEventsElementInDB = getRestoreEventByUUIDAndFolder(cloudId,
					restoreEventsElement.getDestinationDeviceUUID(), "", false);
		} else {
			restoreEventsElementInDB = getRestoreEventByUUIDAndFolder(cloudId,
					restoreEventsElement.getActionOnDeviceUUID(), "", true);
		}

		// An existing event is returned as stored, and the incoming element is not saved or
		// merged.
		if (restoreEventsElementInDB != null) {

			logger.debug("....." + "eventsElement" + "..." + restoreEventsElementInDB.toString());
			return restoreEventsElementInDB;
		}

		logger.debug(restoreEventsElement.toString() + "...save restore first time ... " + actionOnUserName);
		// On a first-time save the method still returns restoreEventsElementInDB, which is null
		// here, not the element it just saved.
		saveRestoreEvents(cloudId, restoreEventsElement, actionOnUserName, backupDeviceType);
		return restoreEventsElementInDB;
	}

    @Override
    public void saveRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement, String userName,
            String deviceType) {
        // Built field by field instead of copied, because the incoming FileElement has to be
        // flattened into a nested FileInfo on the event.
        RestoreEvents restoreEvents = new RestoreEvents();
        FileElement fileElement = restoreEventsElement.getFileElement();
        // save the file information
        FileInfo fileInfo = new FileInfo();
        // The backup id becomes the FileInfo id and the file revision id becomes its batch id;
        // getRestoreEventByUUIDAndFolder maps them back the same way, so a change here must be
        // mirrored there.
        fileInfo.setId(fileElement.getBackupId());
        fileInfo.setFolder(fileElement.isFolder());
        fileInfo.setFilePath(fileElement.getFileCompletePath());
        fileInfo.setUserName(userName);
        fileInfo.setFileName(fileElement.getFileName());
        fileInfo.setBatchId(fileElement.getFileRevisionId());
        restoreEvents.setDestinationDeviceUUID(restoreEventsElement.getDestinationDeviceUUID());
        restoreEvents.setActionOnDeviceUUID(restoreEventsElement.getActionOnDeviceUUID());
        restoreEvents.setDestinationPath(restoreEventsElement.getDestinationPath());
        restoreEvents.setActionBy(restoreEventsElement.getActionBy());
        restoreEvents.setFileInfo(fileInfo);
        restoreEvents.setInPlaceRestore(restoreEventsElement.isInPlaceRestore());
        restoreEvents.setRestoreAllVersions(restoreEventsElement.isRestoreAllVersions());
        restoreEvents.setRestoreDataBefore(restoreEventsElement.getRestoreDataBefore());
        restoreEvents.setRestoreDeletedFiles(restoreEventsElement.isRestoreDeletedFiles());
        restoreEvents.setSuspendBackup(restoreEventsElement.isSuspendBackup());
        restoreEvents.setDevice(restoreEventsElement.getFileElement().isDevice());
        restoreEvents.setRestoreLinks(restoreEventsElement.isRestoreLinks());
        restoreEvents.setMsRestore(restoreEventsElement.isMsRestore());
        // Every new event starts in the QUEUE status, whatever the incoming element holds.
        restoreEvents.setStatus("QUEUE");
        restoreEvents.setGlobalSearch(restoreEventsElement.isGlobalSearch());
        restoreEvents.setEventType(restoreEventsElement.getEventType());
        restoreEvents.setMsRestore(restoreEventsElement.isMsRestore());
        restoreEvents.setRestorePointId(restoreEventsElement.getRestorePointId());
        restoreEvents.setDestinationUserIdForOneDriveRestore(
                restoreEventsElement.getDestinationUserIdForOneDriveRestore());

        // With a destination device the lookup goes through the folder query; without one it uses
        // the acting device's UUID and the pst query, both with an empty folder.
        if (restoreEventsElement.getDestinationDeviceUUID() != null) {
            getRestoreEventByUUIDAndFolder(cloudId, restoreEventsElement.getDestinationDeviceUUID(), "", false);
        } else {

            getRestoreEventByUUIDAndFolder(cloudId, restoreEventsElement.getActionOnDeviceUUID(), "", true);
        }
        // The policy is looked up from the user only when the element names none and a user name
        // is given; otherwise the element's own value is kept.
        if (StringUtils.isEmpty(restoreEventsElement.getOfficePolicyName()) && userName != null) {
            User user = utilDao.getUserForName(cloudId, userName);
            // deviceType is matched case-insensitively against the device type names, so for
            // example "onedrive" picks the user's OneDrive policy; a type matching none of the
            // three leaves the policy name unset.
            if (Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(deviceType)) {
                restoreEvents.setOfficePolicyName(user.getOneDrivePolicyName());
            } else if (Device.TYPE.OUTLOOK.toString().equalsIgnoreCase(deviceType)) {
                restoreEvents.setOfficePolicyName(user.getExchangePolicyName());
            } else if (Device.TYPE.SHAREPOINT.toString().equalsIgnoreCase(deviceType)) {
                restoreEvents.setOfficePolicyName(user.getSpPolicyName());
            }
        } else {
            // Reached when the element already names a policy or when userName is null; in the
            // second case the element's value, possibly empty or null, is stored as it is.
            restoreEvents.setOfficePolicyName(restoreEventsElement.getOfficePolicyName());
        }
        // The user name is set only after the policy lookup, and the finished record is then
        // handed to utilDao to be saved.
        restoreEvents.setUserName(userName);
        utilDao.saveRestoreEvents(cloudId, restoreEvents);
    }

    public boolean checkActionIsPresent(int cloudId, EventHub eventHub) {
        return utilDao.checkActionIsPresent(cloudId, eventHub);
    }

    @Override
    public RestoreEventsElement getRestoreEventByUUIDAndFolder(int cloudId, String deviceUUID, String destinationFolder,
            boolean isPstDownload) {
        // isPstDownload only chooses which DAO query runs; both receive the same UUID and folder.
        RestoreEvents restoreEventByUUIDAndFolder = null;
        if (!isPstDownload) {
            restoreEventByUUIDAndFolder = utilDao.getRestoreEventsByDestUUIDAndFolder(cloudId, deviceUUID,
                    destinationFolder);
        } else {
            restoreEventByUUIDAndFolder = utilDao.getRestoreEventsByDestUUIDForPst(cloudId, deviceUUID,
                    destinationFolder);
        }
        RestoreEventsElement element = null;
        // Returns null when no stored event matches, so callers must check the result before using
        // it.
        if (restoreEventByUUIDAndFolder != null) {
            element = new RestoreEventsElement();
            logger.debug("...Inside loop...." + String.valueOf(restoreEventByUUIDAndFolder.getId()));
            // Copies the properties the record and the element share; the element's FileElement is
            // then rebuilt by hand, because the stored record holds a FileInfo instead.
            BeanUtils.copyProperties(restoreEventByUUIDAndFolder, element);
            FileElement fileElement = new FileElement();
            fileElement.setFileCompletePath(restoreEventByUUIDAndFolder.getFileInfo().getFilePath());
            fileElement.setFolder(restoreEventByUUIDAndFolder.getFileInfo().isFolder());
            // Reverses the mapping in saveRestoreEvents: FileInfo id back to backup id, batch id
            // back to file revision id.
            fileElement.setBackupId(restoreEventByUUIDAndFolder.getFileInfo().getId());
            fileElement.setFileRevisionId(restoreEventByUUIDAndFolder.getFileInfo().getBatchId());
            element.setFileElement(fileElement);
        }
        return element;
    }

    @Override
    public List<RestoreEvents> getRestoreEventsList(int cloudId, String policyName) {
        // Returns the DAO's list for the policy as is; no filtering or copying happens here.
        return utilDao.getRestoreEventsList(cloudId, policyName);
    }

    @Override
    public List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(int cloudId, String batchId) {
        return utilDao.getOfficeRestoreFileInfoFromListForBatchId(cloudId, batchId);
    }

    @Override
    public void saveOfficeRestoreFileInfo(int cloudId, OfficeRestoreFileInfo officeRestoreFileInfo) {
        utilDao.saveOfficeRestoreFileInfo(cloudId, officeRestoreFileInfo);
    }

    @Override
    public void removeOfficeRestoreDriveItem(int cloudId, ObjectId restoreDriveItemId) {
        utilDao.removeOfficeRestoreDriveItem(cloudId, restoreDriveItemId);
    }

    @Override
    public void deleteRestoreEventForDeviceUUID(int cloudId, String deviceUUID, String policyName) {
        // Removal is scoped by both device UUID and policy name, passed straight to utilDao.
        utilDao.deleteRestoreEventForDeviceUUID(cloudId, deviceUUID, policyName);
    }

    @Override
    public List<BackUpImage> getAllVersionsFromBackupImage(int cloudId, String devicePath, String fileName,
            Device device) {
        // Versions are read through backupFileDao, using the device path, file name and device
        // together.
        return backupFileDao.getAllVersionsFromBackupImage(cloudId, devicePath, fileName, device);
    }

    @Override
    public RestoreProgressEvents getRestoreProgresByDeviceUUID(int cloudId, String deviceUUID, String actionBy) {
        return utilDao.getRestoreProgresByDeviceUUID(cloudId, deviceUUID, actionBy);
    }

    @Override
    public void saveRestoreProgressForDevice(int cloudId, RestoreProgressEvents restoreProgressEvents) {
        utilDao.saveRestoreProgressForDevice(cloudId, restoreProgressEvents);
    }

    @Override
    public void updateRestoreProgress(int cloudId, int restoredFiles, int restoredSize,
            long currentFolderRestoredFiles, String currentRestorePath, String deviceUUID, String subject,
            String actionBy) {
        // Counters pass straight through; restoredFiles and restoredSize are int here while
        // currentFolderRestoredFiles is long, so sizes beyond int range cannot reach the DAO
        // through this method.
        utilDao.updateRestoreProgress(cloudId, restoredFiles, restoredSize, currentFolderRestoredFiles,
                currentRestorePath, deviceUUID, subject, actionBy);
    }

    @Override
    public void removeRestoreProgress(int cloudId, String deviceUUID) {
        utilDao.removeRestoreProgress(cloudId, deviceUUID);
    }

    @Override
    public RestoreProgressEvents getRestoreEventProgressByUUID(int cloudId, String deviceUUID, String loginUserName) {
        return utilDao.getRestoreEventProgressByUUID(cloudId, deviceUUID, loginUserName);
    }

    @Override
    public void updateCurrentRestoreProgressPath(int cloudId, long currentFolderRestoredFiles, String currentRestorePath,
            String deviceUUID) {
        // Updates only the current path and the per-folder file count for the device, not the
        // overall totals.
        utilDao.updateCurrentRestoreProgressPath(cloudId, currentFolderRestoredFiles, currentRestorePath, deviceUUID);
    }

    @Override
    public void updateRapidRestoreProgress(int cloudId, String deviceUUID, String actionBy, String currentRestoreFile,
            long rapidRestoredFiles, String rapidRestoreStatus) {
        // Carries the rapid-restore file, count and status for one device and acting user.
        utilDao.updateRapidRestoreProgress(cloudId, deviceUUID, actionBy, currentRestoreFile, rapidRestoredFiles,
                rapidRestoreStatus);
    }

    @Override
    public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID) {
        return utilDao.getRestoreEventByUUID(cloudId, deviceUUID);
    }

    @Override
    public long getPgFileCount(int cloudId, String cloudName, String gatewayName) {
        // Counts files for the given cloud name and gateway name through fileDao.
        return fileDao.getPgFileCount(cloudId, cloudName, gatewayName);
    }

    @Override
    public BackupBatch getLastRestoreBatch(int cloudId, String deviceUUID) {
        return utilDao.getLastRestoreBatch(cloudId, deviceUUID);
    }

    @Override
    public Components getComponents(String componentName, int cloudId) {
        // initiateCloudProperties calls this with the component name from PCHelperConstant and
        // cloud id 1.
        return componentDao.getComponents(componentName, cloudId);
    }

    @Override
    public void initiateCloudProperties(int cloudId) {
        try {
            // Both the component and the cloud properties are read for cloud 1, not for the
            // cloudId argument; if no component is found, the dereference below throws and the
            // catch skips every setting.
            Components components = getComponents(PCHelperConstant.getComponentName(), 1);
            logger.debug("getting components properties from db of" + components.getComponentName());
            // Each setting below is copied only when its key is present, so an absent key leaves
            // the current PCHelperConstant value as it was.
            final Map<String, String> componentProperties = components.getComponentsProperties();
            CloudPropertyElement cloudPropertyElement = getCloudPropertyElement(1);
            // When no cloud properties are stored, a fresh default element is used, so the mount
            // point and SSL flag come from its default values.
            if (cloudPropertyElement == null) {
                logger.debug("cloud property element is null at the first time so setting default values");
                cloudPropertyElement = new CloudPropertyElement();
                logger.debug("Cloud property element vlaue adfsurl>>" + cloudPropertyElement.getAdfsUrl());
            }

            PCHelperConstant.setPropertyFileValueParacloudMountPoint(cloudPropertyElement.getMntParacloudPath());
            // The SSL flag is stored in its String form, for example "true".
            PCHelperConstant.setPropertyFileValueSslAuthEnabled(String.valueOf(cloudPropertyElement.getSslAuthEnabled()));
            logger.debug("Paracloud path----" + PCHelperConstant.getPropertyFileValueParacloudMountPoint());

            // Values are passed on as the raw strings from the map; any conversion is left to the
            // PCHelperConstant setters.
            if (componentProperties.containsKey("encryptionEnabled")) {
                PCHelperConstant.setPropertyFileValueEncryptionEnabled(componentProperties.get("encryptionEnabled"));
            }
            if (componentProperties.containsKey("ftpHost")) {
                PCHelperConstant.setSyncFtpHostProperty(componentProperties.get("ftpHost"));
            }
            if (componentProperties.containsKey("syncUploadPath")) {
                PCHelperConstant.setPropertyFileValueSyncUploadPath(componentProperties.get("syncUploadPath"));
            }
            if (componentProperties.containsKey("syncFtpEnabled")) {
                PCHelperConstant.setPropertyFileValueSyncFtpEnabled(componentProperties.get("syncFtpEnabled"));
            }
            if (componentProperties.containsKey("localStorageEnabled")) {
                PCHelperConstant.setPropertyFileValueLocalStorageEnabled(componentProperties.get("localStorageEnabled"));
            }
            if (componentProperties.containsKey("ftpUser")) {
                PCHelperConstant.setSyncFtpUserProperty(componentProperties.get("ftpUser"));
            }
            if (componentProperties.containsKey("ftpPwd")) {
                PCHelperConstant.setSyncFtpPwdProperty(componentProperties.get("ftpPwd"));
            }
            if (componentProperties.containsKey("odbFrequencyCallValue")) {
                PCHelperConstant.setODBCallFrequency(componentProperties.get("odbFrequencyCallValue"));
            }
            if (componentProperties.containsKey("queryLimit")) {
                PCHelperConstant.setQueryLimit(componentProperties.get("queryLimit"));
            }
            if (componentProperties.containsKey("proxyPassword")) {
                PCHelperConstant.setProxyPassword(componentProperties.get("proxyPassword"));
            }
            if (componentProperties.containsKey("paracloudUrl")) {
                PCHelperConstant.setPropertyFileValueParacloudUrl(componentProperties.get("paracloudUrl"));
            }

            // The gateway name, like the other keys, is taken only from the component properties,
            // not from the cloud properties.
            if (componentProperties.containsKey("gatewayName")) {
                PCHelperConstant.setPropertyFileValueGatewayname(componentProperties.get("gatewayName"));
            }
        // Adding values for ODB Decoration and OdbRetryFolderVal
            if (componentProperties.containsKey("odbUserAgentVal")) {
                PCHelperConstant.setODBDecorationValue(componentProperties.get("odbUserAgentVal"));
            }
            if (componentProperties.containsKey("odbRetryFolderVal")) {
                PCHelperConstant.setRetryOdbFolderValue(componentProperties.get("odbRetryFolderVal"));
            }
            if (componentProperties.containsKey("bkpColQueryRequired")) {
                PCHelperConstant.setBackupCollectionQueryRequired(componentProperties.get("bkpColQueryRequired"));
            }
            if (componentProperties.containsKey("chunkColQueryRequired")) {
                PCHelperConstant.setChunkCollectionQueryRequired(componentProperties.get("chunkColQueryRequired"));
            }
            if (componentProperties.containsKey("chunkTotalBuckets")) {
                PCHelperConstant.setChunkTotalBuckets(componentProperties.get("chunkTotalBuckets"));
            }
            if (componentProperties.containsKey("updateGatewayWhenChunkNotFound")) {
                PCHelperConstant.setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(
                        componentProperties.get("updateGatewayWhenChunkNotFound"));
            }
            if (componentProperties.containsKey("deleteBkpTblWhenChnkNotFound")) {
                PCHelperConstant.setPropertyFileValueDeleteBkptblWhenChunksNotFound(
                        componentProperties.get("deleteBkpTblWhenChnkNotFound"));
            }
            // noOfJobThreads and noOfThreads, below, feed two separate limits, setJobThreadLimit
            // and setThreadLimit.
            if (componentProperties.containsKey("noOfJobThreads")) {
                PCHelperConstant.setJobThreadLimit(componentProperties.get("noOfJobThreads"));
            }

            if (componentProperties.containsKey("chunkUpdateMaxRetry")) {
                PCHelperConstant.setMaxRetryForChunkUpdate(componentProperties.get("chunkUpdateMaxRetry"));
            }

            // Proxy settings
            if (componentProperties.containsKey("proxyHost")) {
                PCHelperConstant.setProxyHost(componentProperties.get("proxyHost"));
            }
            if (componentProperties.containsKey("proxyPort")) {
                PCHelperConstant.setProxyPort(componentProperties.get("proxyPort"));
            }
            if (componentProperties.containsKey("proxyUserName")) {
                PCHelperConstant.setProxyUserName(componentProperties.get("proxyUserName"));
            }
            if (componentProperties.containsKey("pgOverloadLimit")) {
                PCHelperConstant.setPGOverloadLimit(componentProperties.get("pgOverloadLimit"));
            }
            if (componentProperties.containsKey("graphTimeoutInMins")) {
                PCHelperConstant.setGraphTimeoutInMins(componentProperties.get("graphTimeoutInMins"));
            }
            if (componentProperties.containsKey("pgOverLoadInactivityPeriod")) {
                PCHelperConstant.setPGOverLoadInactivityPeriod(componentProperties.get("pgOverLoadInactivityPeriod"));
            }
            // The key is read exactly as spelled, resoreQueryLimit, so the stored property must
            // use that spelling to take effect.
            if (componentProperties.containsKey("resoreQueryLimit")) {
                PCHelperConstant.setRestoreQueryLimit(componentProperties.get("resoreQueryLimit"));
            }

            if (componentProperties.containsKey("stopJobsEnabled")) {
                PCHelperConstant.setJobsStopEnabled(componentProperties.get("stopJobsEnabled"));
            }
            if (componentProperties.containsKey("noOfThreads")) {
                PCHelperConstant.setThreadLimit(componentProperties.get("noOfThreads"));
            }

            if (componentProperties.containsKey("delayInUploadInSec")) {
                PCHelperConstant.setDelayInUploadInSec(componentProperties.get("delayInUploadInSec"));
            }

            // The 429 settings, this delay, the continuous count and the wait multiplier below,
            // are each applied independently, so any subset may be present.
            if (componentProperties.containsKey("delayIn429CaseInSec")) {
                PCHelperConstant.setDelayIn429CaseInSec(componentProperties.get("delayIn429CaseInSec"));
            }

            if (componentProperties.containsKey("countOfContinuous429")) {
                PCHelperConstant.setCountOfContinuous429(componentProperties.get("countOfContinuous429"));
            }

            if (componentProperties.containsKey("countOfODBFiles")) {
                PCHelperConstant.setCountOfODBFiles(componentProperties.get("countOfODBFiles"));
            }

            if (componentProperties.containsKey("addn429WaitMultiplier")) {
                // The multiplier is logged before being applied so its raw value appears in debug
                // output.
                logger.debug(".... additional wait for 429 like 1x of sleep... "
                        + componentProperties.get("addn429WaitMultiplier"));
                PCHelperConstant.setAddn429WaitMultiplier(componentProperties.get("addn429WaitMultiplier"));
            }
            // Logged after all keys so the effective overload limit shows, whether it came from
            // the map or was left as before.
            logger.debug("getPGOverloadLimit..." + PCHelperConstant.getPGOverloadLimit());

        } catch (Exception e) {
            // Any failure is logged and swallowed: settings applied before it stay, later ones are
            // skipped, and the caller receives no exception.
            logger.error("  ********************EXCEPTION while trying to load " + e);
        }
    }

    @Override
    public CloudPropertyElement getCloudPropertyElement(int cloudId) {
        CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
        CloudPropertyElement cloudPropertyElement = null;
        // Returns null when the cloud has no stored properties; initiateCloudProperties relies on
        // this to fall back to defaults.
        if (cloudProperties != null) {
            cloudPropertyElement = new CloudPropertyElement();
            // Copies the properties the two types share by name, leaving the rest of the element
            // at its defaults.
            BeanUtils.copyProperties(cloudProperties, cloudPropertyElement);
        }
        return cloudPropertyElement;
    }

    @Override
    public void updateUserBackupTargetStatus(int cloudId, String userName, int status) {
        User user = userDao.getUserByName(cloudId, userName);
        // An unknown user name makes this a silent no-op.
        if (user != null) {

            logger.debug("**************..." + user.getUserName() + "....." + status);
            // Any status clears the assigned flag and is kept as the error code; for example
            // status 3 saves backupTargetAssigned false with error code 3.
            user.setBackupTargetAssigned(false);
            user.setBackupTargetErrorCode(status);
            userDao.saveUser(cloudId, "", user);
        }
    }

    @Override
    public synchronized void saveOrUpdateRestoreForEndPoint(int cloudId, RestoreProgressEvents progressEvents) {
        utilDao.saveOrUpdateRestoreForEndPoint(cloudId, progressEvents);
    }

    @Override
    public long getTotalFilesCountByBatchId(String batchId, String deviceUUID) {
        // This count takes no cloud id; only the batch id and device UUID narrow it.
        return msUtilDao.getTotalFilesCountByBatchId(batchId, deviceUUID);
    }

    @Override
    public void updateTotalNoOFFiles(int cloudId, String batchId, long totalNoOfFiles) {
        // Stores the supplied total for the batch, unlike updateBackupBatchTotalCount, which
        // passes no count.
        utilDao.updateTotalNoOFFiles(cloudId, batchId, totalNoOfFiles);
    }

    @Override
    public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId, String deviceUUID) {
        return msUtilDao.getOneDriveFileInfoFromListForBatchId(cloudId, batchId, deviceUUID);
    }

    @Override
    public void updateBackupBatchTotalCount(int cloudId, String batchId) {
        // Only the batch id is given; how the total is worked out is left to utilDao.
        utilDao.updateBackupBatchTotalCount(cloudId, batchId);

    }

    @Override
    public void removeFileInfoForPrevDeltaItem(String driveFileInfoId) {
        // Keyed only by the drive file info id, with no cloud id.
        fileDao.removeFileInfoForPrevDeltaItem(driveFileInfoId);
    }

    @Override
    public void saveBackupAttempt(int cloudId, BackupAttempt attempt) {
        utilDao.saveBackupAttempt(cloudId, attempt);
    }

    @Override
    public BackupAttempt getLastBackupAttemptById(int cloudId, String backupBatchId) {
        // Fetches the last attempt recorded for the backup batch id, the counterpart of
        // saveBackupAttempt.
        return utilDao.getLastBackupAttemptById(cloudId, backupBatchId);
    }

    @Override
    public RestoreProgressEvents getProgressEvent(int cloudId, String deviceUUID) {
        // Looks up progress by device UUID alone, whereas getRestoreProgresByDeviceUUID also
        // narrows by actionBy.
        return utilDao.getProgressEvent(cloudId, deviceUUID);
    }

    @Override
    public RestoreEvents getRestoreEvents(int cloudId, String deviceUUID) {
        // Looks up by device UUID alone, like getRestoreEventByUUID, but through a separate
        // utilDao method.
        return utilDao.getRestoreEvents(cloudId, deviceUUID);
    }

    @Override
    public void updateBlackListUserWithCode(int cloudId, String userName, String gateWayName, String code) {
        // The code is recorded against the user for one named gateway.
        blackListUserDao.updateBlackListUserWithCode(cloudId, userName, gateWayName, code);
    }

    @Override
    public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device) {
        // Device images go through backUpImageDao, while sync images below go through
        // syncBackUpImageDAO.
        backUpImageDao.saveImageToBackUp(cloudId, backUpImage, device);
    }

    @Override
    public void saveSyncBackUpImageToDB(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
        // The user and mini cloud are passed on with the image to the sync DAO.
        syncBackUpImageDAO.saveToBackUpImageDB(cloudId, backUpImage, user, miniCloud);
    }

	@Override
	public boolean resetBusyFlag(String cloudName) {
		return fileDao.resetBusyFlag(cloudName);
	}

	@Override
	public PrivacyGatewayMapping getPrivacyGatewayMapping(int cloudId, String gatewayName) {
		return componentDao.getPrivacyGatewayMapping(cloudId, gatewayName);
	}

	@Override
	public void updateBackupAttempt(int cloudId, String uploadedFiles, String batchId) {
		utilDao.updateBackupAttempt(cloudId, uploadedFiles, batchId);
	}

	@Override
	public void updateAttemptForRestart(int cloudId, ObjectId id, String errorCode) {
		utilDao.updateAttemptForRestart(cloudId, id, errorCode);
	}

	@Override
	public void saveEwsAppSetting(int cloudId, EWSAppSetting appSetting)  {
		msUtilDao.saveEwsAppSetting(cloudId, appSetting);
	}
	
	@Override
	public void updateGDParentFolderId(int cloudId, String userName, String zallaviaFolderId) {
		utilDao.updateGDParentFolderId(cloudId, userName, zallaviaFolderId);
	}

	@Override
	public void updateUserLimitMailSent(int cloudId, String deviceUUID, boolean mailSent) {
		utilDao.updateUserLimitMailSent(cloudId, deviceUUID, mailSent);
	}

	@Override
	public ChunkDetail getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(String userName, String dedupVal,
			String md5, long serverModifiedTime, ChunkDetail chunkDetail, boolean caseInsensitiveCheck) {
		// The lookup is always made for cloud id 1, whatever cloud the caller is working with; the
		// boolean false and caseInsensitiveCheck are passed through unchanged.
		List<ChunkDetail> chunkDetailList = externalStorageBackupFileDao.getChunkDetailListForMd5(1, md5, dedupVal, userName, false, caseInsensitiveCheck);
		logger.debug("chunkDetail list:"+chunkDetailList);
		// When no chunk matches the md5, the chunkDetail argument is returned as given, so callers
		// can pass a fallback value.
		if (org.apache.commons.collections.CollectionUtils.isNotEmpty(chunkDetailList)) {
			if(cloudSettings == null) {
				// The settings are always read for cloud id 1 and stored in the field, so only the
				// first call with a non-empty chunk list hits the DAO.
				cloudSettings = externalStorageBackupFileDao.getCloudSettings(1);
			}
	        // A dedup start time of 0 means no cutoff applies, and the first chunk in DAO order is
	        // taken.
	        if(cloudSettings != null && cloudSettings.getDedupStartTime() != 0) 
	        {
	        	logger.debug(cloudSettings.getDedupStartTime() +"cloudSettings.getDedupStartTime()+ :backupImage.getLastServerModifiedTime() :"+serverModifiedTime);
	        	// pick a chunk created on the same side of the dedup start time as the file
	        	if(serverModifiedTime > cloudSettings.getDedupStartTime()) {
	        		// Both comparisons are strict, so a chunk created exactly at the dedup start
	        		// time is never picked. Example: start 1000 and serverModifiedTime 1500
	        		// selects the first chunk created after 1000; with no such chunk the result is
	        		// null, not the argument.
	        		chunkDetail = chunkDetailList.stream().filter(candidate-> candidate.getChunkCreatedTime() > cloudSettings.getDedupStartTime()).findFirst().orElse(null);
	        	}else {
	        		chunkDetail = chunkDetailList.stream().filter(candidate-> candidate.getChunkCreatedTime() < cloudSettings.getDedupStartTime()).findFirst().orElse(null);
	        	}
	        } else {
	        	// Without a cutoff the first element is used; the list is known to be non-empty
	        	// here.
	        	chunkDetail = chunkDetailList.get(0);
	        }
		}
		return chunkDetail;
	}

	@Override
	public void updateDeferedBatchStatusInOdServer(ObjectId id, String policyName) {
		msUtilDao.updateDeferedBatchStatusInOdServer(id, policyName);
	}
	
	@Override
	public long getTotaFailedlFilesFromPrevBackup(String deviceUUID) {
		return msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);
	}

	@Override
	public void removeFailedFile(String itemId) {
		msUtilDao.removeFailedFile(itemId);
	}

	@Override
	public List<ODBBackupBatch> getODBBatchList(String policyName, int limit) {
		  return msUtilDao.getBatchList(policyName, limit);
	}

	/**getting MS graph tokens
	 * @param cloudId
	 */
	@Override
	public MSGTokens getMsgtoken(int cloudId) {
		return pciAuthorizationTokensDao.getMSGTokens(cloudId);
	}

	@Override
	public void saveDriveFileInfo(DriveFileInfo driveFileInfo) {
		msUtilDao.saveDriveFileInfo(driveFileInfo);
		
	}

	@Override
	public void saveO365BlackListUser(int cloudId, O365BlackListUser o365BlackListUser) {
		deviceDao.saveO365BlackListUser(cloudId, o365BlackListUser);
	}

	@Override
	public List<DriveFileInfo> getPrevBatchFailedFiles(String deviceUUID) {
		return msUtilDao.getPrevBatchFailedFiles(deviceUUID);
	}
	@Override
	public void saveBlukryptStorage(int cloudId, BluKryptStorageMapping bluKryptStorageMapping) {
		utilDao.saveBlukryptStorage(cloudId, bluKryptStorageMapping);
	}

	@Override
	public OfficeBackupPolicy getODBBackupPolicy(int cloudId, String odbPolicyName) {
		return utilDao.getODBBackupPolicy(cloudId, odbPolicyName);
	}

	@Override
	public MSAppSetting getMSAppSettingsDetails(int cloudId) {
		return utilDao.getMSAppSettingsDetails(cloudId);
	}

	@Override
	public C2CAppSettings geC2CAppSettingsDetails(int cloudId) {
		return utilDao.getC2CAppSettingsDetails(cloudId);
	}

	/**
	 * @param cloudId
	 * @param userName
	 * @param odbDriveid
	 */
	@Override
	public void updateAzureProperties(int cloudId, String userName, String odbDriveid) {
		utilDao.updateAzureProperties(cloudId, userName, odbDriveid) ; 
		
	}

	/**
	 * @param cloudId
	 * @param md5
	 * @param dedupType
	 * @param userName
	 * @param isUpload
	 * @param checkWithUserCaseSensitive
	 * @return
	 */
	@Override
	public ChunkDetail getChunkDetailForMd5ForRestore(int cloudId, String md5, String dedupType, String userName,
			boolean isUpload, boolean checkWithUserCaseSensitive) {
		return utilDao.getChunkDetailForMd5ForRestore(cloudId, md5, dedupType, userName, isUpload, checkWithUserCaseSensitive);
	}

	/**
	 * @param cloudId
	 * @param chunkDetail
	 */
	@Override
	public void updateChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		utilDao.updateChunkDetail(cloudId, chunkDetail);
	}

	@Override
	public com.zallavia.pcbd.domain.BackupFile getSyncFileByUserNameFileNameandFilePath(int cloudId, String cloudName,
			String userName, String fileName, String filePath) {
		
		return utilDao.getSyncFileByUserNameFileNameandFilePath(cloudId, cloudName, userName,  fileName, filePath);
	}

	@Override
	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName) {
		
		return utilDao.getSyncPolicyByPolicyName(cloudId, policyName);
	}

	@Override
	public BackupFile getSyncFileForMd5(int cloudId, String cloudName, String fileName, String md5) {
		
		com.zallavia.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getSyncFileForMd5(cloudId, cloudName, fileName, md5);
		// Passing null as the target means the result is null when no sync file matches the md5.
		return converttoBckupFile(backupFile, null);
	}

	/**
	 * Returns the backupFileObj argument untouched when backupFile is null; otherwise it builds a
	 * new object and ignores the argument.
	 */
	private BackupFile converttoBckupFile(com.zallavia.pcbd.domain.BackupFile backupFile, BackupFile backupFileObj) {
		if (backupFile != null) {
			logger.debug(backupFile.getFileName() +"Backup File is not null>>>>>>>>>>>"+backupFile.getCloudStoragePath());
			backupFileObj = new BackupFile();
			// Copies same-named readable/writable properties first; the chunk list and ids are
			// then set by hand because their types differ between the two BackupFile classes.
			BeanUtils.copyProperties(backupFile, backupFileObj);
			List<com.pg.domain.ChunkFile> chunkFilesList = new ArrayList<>();
			// Each stored ChunkFile becomes a new com.pg.domain.ChunkFile, with fileName and id
			// set explicitly after the bulk property copy.
			for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
				com.pg.domain.ChunkFile chunkFile2 = new com.pg.domain.ChunkFile();
				BeanUtils.copyProperties(chunkFile, chunkFile2);
				chunkFile2.setFileName(chunkFile.getFileName());
				chunkFile2.setId(chunkFile.getId());
				chunkFilesList.add(chunkFile2);
			}
			backupFileObj.setChunkFiles(chunkFilesList);
			// The same ObjectId is stored twice: as its hex string in id and as the original
			// object in backupId.
			backupFileObj.setId(backupFile.getId().toString());
			backupFileObj.setBackupId(backupFile.getId());
		}
		return backupFileObj;
	}
	
	@Override
	public long[] getLatestRestorableSizeRecursive(int cloudId, String cloudName,
			Device device,String path, String restoreTillTimestamp,boolean restoreDeletedFiles, boolean isExchange) {
		// Returns a two-element array: index 0 is the total byte size and index 1 is the file
		// count.
		String folderPath = path;
		// These lists are synchronized because the parallel stream below, and the recursive folder
		// walk, append to them from several threads.
		List<BackUpImage> backUpImages = Collections.synchronizedList(new ArrayList<>());
		long totalSize = 0l;
		List<Long> sizesList = Collections.synchronizedList(new ArrayList<>());
		List<Long> numberOfFilesList = Collections.synchronizedList(new ArrayList<>()); 
		Long totalNumberOfFiles = 0l;
		// The Exchange count is accumulated atomically here instead of in numberOfFilesList.
		AtomicLong totalNumberOfFilesForExchange = new AtomicLong(0); 
		long result[] = new long[2] ;
		System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism","20");
		// Collects every folder below path at any depth, not just the direct children, into
		// backUpImages.
		collectDescendantFolders(cloudId, cloudName, device, folderPath, backUpImages, isExchange);
		logger.debug(path+"..After getting all folders recursive final bkpimage size:"+backUpImages.size());
		if(!CollectionUtils.isEmpty(backUpImages)) {
			backUpImages.parallelStream().forEach(bkpImage->{
				// The child path is built as parent path + "/" + name; for example, devicePath
				// "C:/docs" with name "a" gives "C:/docs/a". A top-level entry with an empty
				// device path uses the name alone.
				String devicePath = bkpImage.getDevicePath()+"/"+bkpImage.getFileName();
				logger.debug(backUpImages.size()+" backUpImages.parallelStream().forEach(bkpImage ->"+devicePath);
				if(StringUtils.isEmpty(bkpImage.getDevicePath())) {
					devicePath = bkpImage.getFileName();
				}
				// Each folder's own entries are counted separately, so every file in the tree is
				// counted once, under its parent folder.
				if(!isExchange) {
					addFolderEntryTotals(cloudId, cloudName, device, devicePath, sizesList, restoreTillTimestamp, restoreDeletedFiles,numberOfFilesList, isExchange);
				} else {
					getCountForExchange( cloudId,  cloudName,  device,devicePath,  restoreDeletedFiles,totalNumberOfFilesForExchange,restoreTillTimestamp);
				}
			});
		}
		// Reached on every call, including when folders were found; the files directly under the
		// requested path itself are counted next.
		logger.debug("There is no file to Restore for DeviceUUID .............. "+device.getDeviceUUID());
		if(!isExchange) {
			addFolderEntryTotals(cloudId, cloudName, device, folderPath, sizesList, restoreTillTimestamp, restoreDeletedFiles,numberOfFilesList, isExchange);
		} else {
			getCountForExchange( cloudId,  cloudName,  device,folderPath,  restoreDeletedFiles,totalNumberOfFilesForExchange,restoreTillTimestamp);
		}
		logger.debug(" totla no of files.sizeList size@@@@@@@@@@@@@:"+sizesList.size());
		// Sums the per-folder totals added by addFolderEntryTotals; for Exchange nothing is
		// added to sizesList, so index 0 of the result is 0.
		totalSize = sizesList.stream().collect(Collectors.summingLong(Long::longValue));
		totalNumberOfFiles = numberOfFilesList.stream().collect(Collectors.summingLong(Long::longValue));
		logger.debug(totalNumberOfFiles+":total no of files...totalRestorable size is:"+totalSize);
		if(isExchange) {
			// For Exchange the file count comes only from the atomic counter, and the (empty)
			// numberOfFilesList sum is discarded.
			totalNumberOfFiles = totalNumberOfFilesForExchange.get();
		}
		result[0] = totalSize;
		result[1] = totalNumberOfFiles;
		return result;
	}

	private void getCountForExchange(int cloudId, String cloudName, Device device, String path,
			boolean restoreDeletedFiles, AtomicLong totalNumberOfFilesForExchange, String restoreTillTimestamp) {
		//for exchange files
		long count = 0;
		long totalFiles = 0;
		long restoreDataBefore = 0l;
		// A blank timestamp becomes 0 and is passed to the DAO as such; a non-blank value must
		// parse as a long, or NumberFormatException is thrown.
		if(StringUtils.isNotBlank(restoreTillTimestamp)) {
			restoreDataBefore = Long.parseLong(restoreTillTimestamp);
		}
		// When deleted files are to be restored, count stays 0, so the full total from the
		// true-flag query is added.
		if(!restoreDeletedFiles) {
			count = backUpImageDao.getCountOfBackupFilesForGivenPathfromBackupImageForExchange(cloudId, cloudName, path, device, false, restoreDataBefore );
		}
		totalFiles = backUpImageDao.getCountOfBackupFilesForGivenPathfromBackupImageForExchange(cloudId, cloudName, path, device, true, restoreDataBefore);
		// Clamps the subtraction so the contribution is never negative. For example, total 10 and
		// count 3 adds 7, while count 12 is cut to 10 and adds 0.
		if(count > totalFiles) {
			count = totalFiles;
		}
		totalFiles -= count;
		// Several worker threads call this at once, so the counter is updated with addAndGet.
		totalNumberOfFilesForExchange.addAndGet(totalFiles);
	}

	/**
	 * This does not recurse; it queries the entries directly under one
	 * folderPath. The recursion over subfolders is done by the caller, which invokes it once per
	 * collected folder.
	 */
	private void addFolderEntryTotals(int cloudId, String cloudName, Device device, String folderPath, List<Long> sizeList, String restoreTillTimestamp, boolean restoreDeletedFiles, List<Long> totalNumberOfFilesList, boolean isExchange) {
		logger.debug("inside getting all files in recursive manner............devicePath:"+folderPath);
		List<BackUpImage> backUpImagesTemp =  backUpImageDao.getRestBackupFilesForGivenPathfromBackupImage(cloudId, cloudName, folderPath, device, isExchange, restoreTillTimestamp, restoreDeletedFiles);
		if(org.apache.commons.collections.CollectionUtils.isNotEmpty(backUpImagesTemp)) {
			// The size total includes folder entries as well as files; only the count below
			// excludes folders.
			List<Long> sizeListTemp = backUpImagesTemp.parallelStream().map(bkpimage->bkpimage.getSize()).collect(Collectors.toList());
			long totalSize = sizeListTemp.stream().collect(Collectors.summingLong(Long::longValue));
			logger.debug(backUpImagesTemp.size()+" size.."+sizeListTemp.size()+"..totalSize for  a particular folder@@@@@@@@@@@@@:"+totalSize);
			// Appends one total per folder with entries; an empty folder appends nothing to either
			// list.
			sizeList.add(totalSize);
			/*******************get file count only**********/
			totalNumberOfFilesList.add((long) backUpImagesTemp.parallelStream().filter(bkpImage->bkpImage.isFolder() == false).collect(Collectors.toList()).size());
			logger.debug(totalNumberOfFilesList.size()+" total number of files..sizeList size after a folder added@@@@@@@@@@@@@:"+sizeList.size());
			backUpImagesTemp = null;
		} else {
			logger.debug("backUpImagesTemp is empty...."+sizeList.size());
		}
	}

	/**
	 * Performs a depth-first walk: each level's folders are added to the shared backUpImages list,
	 * and then this method is called again for each of them in parallel. The walk ends at folders
	 * with no child folders.
	 */
	private void collectDescendantFolders(int cloudId, String cloudName, Device device,String folderPath,List<BackUpImage> backUpImages, boolean isExchange) {
		logger.debug("inside getting all folders in recursive manner............devicePath:"+folderPath);
		List<BackUpImage> foldersFromDao = backUpImageDao.getLatestFoldersRecursive(cloudId, cloudName, device, folderPath);
		// Drops null entries returned by the DAO before they are added or walked.
		List<BackUpImage> childFolders = foldersFromDao.stream().filter(Objects::nonNull).collect(Collectors.toList());
		backUpImages.addAll(childFolders);
		if (isExchange) {
			// Tracks folder names at this level only, so the Exchange query below cannot add a
			// folder that the first query already returned.
			Set<String> folderSet = new HashSet<>();
			childFolders.forEach(image->folderSet.add(image.getFileName()));
			List<BackUpImage> exchangeFolders = backUpImageDao.getLatestFoldersRecursiveForExchange(cloudId, cloudName, device, folderPath, false);
			exchangeFolders = exchangeFolders.stream().filter(Objects::nonNull).collect(Collectors.toList());
			
			exchangeFolders.forEach(image -> {
				// Only entries whose status equals "ADDED", ignoring case, are merged; any other
				// status is skipped.
				if (image.getStatus().equalsIgnoreCase("ADDED")) {
					if (folderSet.contains(image.getFileName())) {
						// Returning from the lambda skips just this image; the forEach goes on
						// with the rest.
						return;
					}
					backUpImages.add(image);
					// Adding to childFolders as well makes the merged folders part of the
					// recursion below, not just the result.
					childFolders.add(image);
					folderSet.add(image.getFileName());
					logger.debug(image.getStatus() + "..Adding deleted folder:" + image.getFileName());
				}
			});
		}
		if(!CollectionUtils.isEmpty(childFolders)) {
			Stream<BackUpImage> stream = childFolders.parallelStream();
			stream.forEach(backUpImage->{
				// Uses the same path rule as the caller: parent path + "/" + name, or the name
				// alone when the device path is empty.
				String devicePath = backUpImage.getDevicePath()+"/"+backUpImage.getFileName();
				logger.debug("Inside loop after getting folders..bkpimages list size:"+childFolders.size());
				if(StringUtils.isEmpty(backUpImage.getDevicePath())) {
					devicePath = backUpImage.getFileName();
				}
				logger.debug("Inside loop to get immediate folders deevicePath:"+devicePath);
				collectDescendantFolders(cloudId, cloudName, device, devicePath, backUpImages, isExchange);
			});
		}
	}

	@Override
	public PstBatch getPstBatch(String batchId) {
		return utilDao.getPstBatch(batchId);
	}

	@Override
	public List<BackupFile> getFilesForMailBatchId(int cloudId, String restoreBatchId) {
		return utilDao.getFilesForMailBatchId(cloudId, restoreBatchId);
	}

	@Override
	public List<PstBatchDetail> getPstBatchDetails(String pstBatchId) {
		return utilDao.getPstBatchDetails(pstBatchId);
	}
	
	@Override
	public void saveFailedFilesReason(int cloudId, FailedFileReason failedFileReason) {
		utilDao.saveFailedFilesReason(cloudId, failedFileReason);
	}

	@Override
	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(int cloudId, String cloudName,
			String folderPath, Device device, String serverModifiedTime, boolean restoreDeletedFiles, boolean isExchange,
				AtomicInteger skipValue) {
		// Only the Exchange branch uses skipValue; the other DAO call ignores it.
		if(isExchange) {
			return backUpImageDao.getRestBackupFilesForGivenPathfromBackupImageForExchange(cloudId, cloudName, folderPath, device, isExchange, serverModifiedTime, restoreDeletedFiles, skipValue);
		} else {
			return backUpImageDao.getRestBackupFilesForGivenPathfromBackupImage(cloudId, cloudName, folderPath, device, 
					isExchange, serverModifiedTime, restoreDeletedFiles);
		}
	}
	

	@Override
	public void removeBackupFileFromBatch(int cloudId, String id, String batchId) {	
		utilDao.removeBackupFileFromBatch(cloudId, id, batchId);
	}
	
	@Override
	public void saveFileForPstDownload(BackupFile backupFileData, String batchId) {
		utilDao.saveFileForPstDownload(backupFileData, batchId);
		
	}
	
	@Override
	public void removeFileFromPstDownload(String batchId, String ewsId) {
		utilDao.removeFileForPstDownload(batchId, ewsId);
	}

	@Override
	public void updateLicenseExpiredBatchStatusInOdServer(ObjectId id, String policyName) {
		msUtilDao.updateLicenseExpiredBatchStatusInOdServer(id, policyName);
	}
	@Override
	public void updateBackupBatchFailedFile(int cloudId, String backupBatchId, int uploadedFiles, Long size) {
		// Only cloudId and backupBatchId are passed on; uploadedFiles and size are not used here.
		utilDao.updateBackupBatchFailedFile(cloudId, backupBatchId);
	}
	
	@Override
	public void updatePrevBatch(String deviceUUID, String batchId){
		msUtilDao.updatePrevBatch(deviceUUID, batchId);
		
	}

	@Override
	public ChunkDetail getDeletedChunkDetail(int cloudId) {
		return utilDao.getDeletedChunkDetail(cloudId);
	}
	
	@Override
	public void deleteChunkEntries(int cloudId, ChunkDetail chunkDetail) {
		List<ChunkFile> chunkFiles = new ArrayList<>();
		int toatalChunkBuckets = PCHelperConstant.getChunkTotalBuckets();
		// Deletes from each bucket named CHUNK_DETAIL_0 up to CHUNK_DETAIL_{n-1}; for example, 4
		// buckets gives CHUNK_DETAIL_0 to CHUNK_DETAIL_3. Zero buckets skips the loop.
		for(int chunkBucket = 0;chunkBucket < toatalChunkBuckets ;chunkBucket++) {
			String chunkBucketName = "CHUNK_DETAIL_" + chunkBucket;
			
			utilDao.deleteChunkEntries(cloudId,chunkDetail,chunkBucketName);
		}
		// Runs only after every bucket has been processed, as the last step of the deletion.
		utilDao.deleteChunkEntriesFinal(cloudId,chunkDetail);
	}	
	@Override
	public List<PrivacyGateway> getAllPrivacyGateways(int cloudId){		
		return utilDao.getAllPrivacyGateways(cloudId);
	}

	@Override
	public long countOfPresentUsers(int cloudId, String cloudName) {
		// Passes through to userDao, as getUserSite does below; neither method adds any logic of
		// its own.
		return userDao.countOfPresentUsers(cloudId, cloudName);
	}
	
	@Override
	public OTPValidation getOTPForUniqueId(int cloudId, String uniqueId) {
		return utilDao.getOTPForUniqueId(cloudId, uniqueId);
	}
	
	@Override
	public User getUserSite(int cloudId, String destinationDeviceUUID) {
		return userDao.getUserSite(cloudId, destinationDeviceUUID);
	}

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
		return utilDao.getODBBackupPolicy(cloudId, policyName);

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
		ExecutorService es = null;
		try {
			System.currentTimeMillis();
			// A new two-thread pool is created on every call and handed to the context, which runs
			// the token request on it.
			es = Executors.newFixedThreadPool(2);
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

		} finally {
			if (es != null) {
				es.shutdown();
			}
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
		return this.getCloud(1);
	}

	@Override
	public Device getDeviceDetails(String deviceUUID) {
		// Passes an empty user name along with the UUID, under cloud 1.
		return deviceDao.getDeviceInfoByUUID(1, "", deviceUUID);
	}

	@Override
	public User getUserDetails(String userName) {
		return userDao.getUserByName(1, userName);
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
          * Returns a single record; updateblobFuseDeatils treats a null
          * result as no stored record.
          */
         @Override
	public BlobFuse getBlobFuseDeatils(int cloudId,String componentName) {
		BlobFuse blobFuse=blobFuseDao.getblobFuseDeatils(cloudId,componentName);
		return blobFuse;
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

	/**
	 * Takes actionBy from the cloud's "spadmin" user and POSTs a JSON body with action, actionOn
	 * and both toUser and toAdmins set to true. The isInternalCall header marks the call as
	 * internal. The response body is discarded, and an IOException is only logged, so the caller
	 * cannot tell whether the mail was sent.
	 */
	public void sendEmailForBlobfuseUnmount(String action, String actionOn,
			String cloudName, int cloudId) {
		// Posts the unmount notification to the paracloud mail endpoint
		try {
			User spadmin = getUserInfoByName(cloudId, "spadmin");
			String actionBy = spadmin.getUserName();
			spadmin.getEmailId();
			// The URL is the trimmed base URL property, then "/paracloud/cloud/", the cloud name
			// as given, then "/mail". For cloudName "acme" it ends in
			// "/paracloud/cloud/acme/mail". The name is not encoded, so spaces or slashes in it go
			// straight into the path.
			String email_url = PCHelperConstant
					.getPropertyFileValueForParacloudUrl().trim()
					+ "/paracloud/cloud/" + cloudName + "/mail";
			logger.debug("email url with dev details........" + email_url);
			HttpClient httpclient = HttpClientUtil.getSSlConnection();

			HttpPost httpPost = new HttpPost(email_url);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("isInternalCall", "true");
			JSONObject emailDetails = new JSONObject();
			emailDetails.put("actionBy", actionBy);
			emailDetails.put("actionOn", actionOn);
			emailDetails.put("action", action);
			emailDetails.put("toUser", true);
			emailDetails.put("toAdmins", true);
			StringEntity params = new StringEntity(emailDetails.toString());
			httpPost.setEntity(params);
			httpclient.execute(httpPost, response -> {
				EntityUtils.consume(response.getEntity());
				return null;
			});
		} catch (IOException e1) {
			logger.trace("" + e1);
			logger.error("Exception :", e1.getMessage());
		}
	}

	/**
	 * Passes the batch and session id straight to utilDao and does no checks of its own.
	 */
	@Override
	public void updaterestoreSessionIdForBatch(int cloudId,
			BackupBatch backupBatch, String restoreSessionId) {
		utilDao.updaterestoreSessionIdForBatch(cloudId, backupBatch,
				restoreSessionId);

	}

	@Override
	public Device getDeviceForUserNameAndType(int cloudId, String userName,
			String deviceType) {
		return deviceDao.getDeviceForUserNameAndType(cloudId, userName, deviceType);
	}

	@Override
	public void updateSiteUrl(int cloudId, BackupBatch batchJob,
			String webUrl) {
		utilDao.updateSiteUrl(cloudId, batchJob, webUrl);

	}

	/**
	 * Returns the UUIDs of unblocked devices that belong to users of policies with linking enabled
	 * for this provider. The provider is trimmed and upper-cased first, so " onedrive" becomes
	 * "ONEDRIVE" and null becomes "". The DAO is still queried for an unknown provider, but the
	 * filter below then rejects every policy, so the result is an empty list.
	 */
	@Override
	public List<String> findDeviceUUIdsForCP(int cloudId, String cloudProvider) {
		String normalizedType = cloudProvider == null ? "" : cloudProvider.trim().toUpperCase();
		List<OfficeBackupPolicy> officePolicies = msUtilDao
				.getAllOfficeBackupPolicies(cloudId, normalizedType);

		if (officePolicies == null || officePolicies.isEmpty()) {
			return Collections.emptyList();
		}

		// Null policies are dropped. OUTLOOK keeps a policy only if mail links are enabled.
		// ONEDRIVE and SHAREPOINT both use the general link flag. Every other value is rejected.
		List<OfficeBackupPolicy> relevantPolicies = officePolicies.stream()
				.filter(Objects::nonNull).filter(officePolicy -> {
					switch (normalizedType) {
					case "OUTLOOK":
						return officePolicy.isCreateMailLinkEnabled();
					case "ONEDRIVE":
					case "SHAREPOINT":
						return officePolicy.isCreateLinkEnabled();
					default:
						return false;
					}
				}).collect(Collectors.toList());

		if (relevantPolicies.isEmpty()) {
			return Collections.emptyList();
		}

		List<String> deviceUUIDs = new ArrayList<>();

		for (OfficeBackupPolicy policy : relevantPolicies) {
			String userCategory;
			// Maps the provider to the user category that the user DAO expects. The default branch
			// cannot be reached after the filter above, but it keeps userCategory definitely
			// assigned.
			switch (normalizedType) {
			case "OUTLOOK":
				userCategory = "Exchange";
				break;
			case "ONEDRIVE":
				userCategory = "ODB";
				break;
			case "SHAREPOINT":
				userCategory = "Sharepoint";
				break;
			default:
				continue;
			}

			List<User> usersForPolicy = userDao
					.getAllUsersForOfficeBackupPolicy(cloudId,
							policy.getPolicyName(), userCategory);

			if (usersForPolicy == null || usersForPolicy.isEmpty()) {
				continue;
			}

			// Users that are null or have no name are skipped. Device UUIDs are not de-duplicated,
			// so a user listed under two matching policies adds the same device twice.
			for (User user : usersForPolicy) {
				if ((user == null) || (user.getUserName() == null)) {
					continue;
				}

				Device device = null;
				switch (normalizedType) {
				case "OUTLOOK":
					device = deviceDao.getOutlookDeviceForUserName(cloudId,
							user.getUserName());
					break;
				case "ONEDRIVE":
					device = deviceDao.getODDeviceForUserName(cloudId,
							user.getUserName());
					break;
				case "SHAREPOINT":
					device = deviceDao.getSharePointDeviceForUserName(cloudId,
							user.getUserName());
					break;
				}

				// A user with no device of this kind, or with a blocked device, adds nothing. The
				// order of the result follows policy order and then user order.
				if ((device != null) && !device.isBlocked()) {
					deviceUUIDs.add(device.getDeviceUUID());
				}
			}
		}

		return deviceUUIDs;
	}

	@Override
	public ApiGateWayProperties getApiGateWayProperties(int cloudId) {
		return userDao.getApiGateWayProperties(cloudId);
	}

	/**
	 * Returns a token only when PCHelperConstant.isValidateAuthToken() is false. It then builds a
	 * new token generator for this call and uses the client id, secret, scope and tenant from the
	 * gateway properties. When the flag is true, or any exception occurs, it returns null. The
	 * HTTP methods below treat null or blank as "send no token header".
	 */
	@Override
	public String generateToken(int cloudId, String cloudName) {
		logger.debug("generateToken for cloudName: " + cloudName);
		try {
			if (!PCHelperConstant.isValidateAuthToken()) {
				AzureTokenGenerator azureTokenGenerator = new AzureTokenGenerator();
				CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(
						azureTokenGenerator);
				// This goes through the utilService reference rather than calling this object's
				// method directly. Null properties cause an exception here, which the catch turns
				// into a null token.
				ApiGateWayProperties apiGateWayProperties = utilService
						.getApiGateWayProperties(cloudId);
				String generatedToken = cachedTokenGenerator.getToken(
						apiGateWayProperties.getClientId(),
						apiGateWayProperties.getClientSecret(),
						apiGateWayProperties.getScope(),
						apiGateWayProperties.getTenantId());
				logger.debug("Token generated successfully for cloudName: "
						+ cloudName);
				return generatedToken;
			} else {
				logger.debug("Token validation not enabled for cloudName: "
						+ cloudName);
				return null;
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception while generating auth token: "
					+ e.getMessage());
			return null;
		}
	}

	/**
	 * Fetches sync-revision metadata and returns one of three outcomes. It returns null when the
	 * server reports no backup id. It returns a fully mapped BackupFile on success. On any
	 * exception, including a null response body, it returns the still-empty BackupFile created
	 * below.
	 */
	@Override
	public BackupFile getSyncFile(String userName, String cloudName, String id,
			String sourceName) {

		BackupFile bkupfileResp = new BackupFile();
		try {
			logger.debug("Getting backup file info from rest api******************");
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
					.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			// The token is always requested for cloud id 1, whatever the cloud name.
			int cloudId = 1;
			String accessToken = utilService.generateToken(cloudId, cloudName);
            // The token header is sent only when the token is non-blank. When token generation is
            // off, the request goes out with just the user and id headers.
            if (accessToken != null && !accessToken.isBlank()) {
                headers.set("token", accessToken);
            }
			headers.add("userName", userName);
		    headers.add("sync-revision-id", id);
			// The string "parameters" is attached as the entity body even though the request is a
			// GET. The headers are what carry the identifying data.
			HttpEntity<String> entity = new HttpEntity<String>("parameters",
					headers);
			String syncfileUrl = PCHelperConstant
					.getPropertyFileValueForParacloudUrl()
					+ "/paracloud/cloud/"
					+ cloudName
					+ "/get/syncfile/";

			ResponseEntity<BluKryptBackupFileElement> result = restTemplate
					.exchange(syncfileUrl, HttpMethod.GET, entity,
							BluKryptBackupFileElement.class);

			BluKryptBackupFileElement backupfile = result.getBody();
			// An empty or null backup id means the file is not on the server. This is the only
			// path that returns null.
			if (StringUtils.isEmpty(backupfile.getBackupId())) {
				logger.debug("File not available ........ for user  "
						+ userName + " Backup id " + id);
				return null;
			}
			// The element and domain ChunkFile are separate classes, so each chunk is copied field
			// by field. Only properties with matching names and types are carried over.
			List<com.pg.domain.ChunkFile> chunkfileList = new ArrayList<com.pg.domain.ChunkFile>();
			for (com.pg.element.ChunkFile chunk : backupfile.getChunkFiles()) {
				com.pg.domain.ChunkFile chunkFile = new com.pg.domain.ChunkFile();
				BeanUtils.copyProperties(chunk, chunkFile);
				chunkfileList.add(chunkFile);
			}
			// Matching fields are copied first. Then backupId is overwritten with an ObjectId
			// parsed from the response string, because the types differ. The chunk list is emptied
			// and refilled with the converted chunks. A backupId that is not a valid ObjectId
			// string throws, and the caller then gets the object with only the copied fields
			// filled in.
			BeanUtils.copyProperties(backupfile, bkupfileResp);
			bkupfileResp.setBackupId(new ObjectId(backupfile.getBackupId()));
			bkupfileResp.getChunkFiles().clear();
			bkupfileResp.getChunkFiles().addAll(chunkfileList);
			reqFactory.destroy();
		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO getSyncFile ...." + e);
		}
		return bkupfileResp;
	}

	/**
	 * Works the same way as getSyncFile but sends the backup-file-id header to the backupfile
	 * endpoint. It has the same three outcomes: null when there is no backup id, a mapped file on
	 * success, and an empty BackupFile on any exception.
	 */
	@Override
	public BackupFile getBackupFile(String userName, String cloudName, String id,
			String sourceName) {

		BackupFile bkupfileResp = new BackupFile();
		try {
			logger.debug("Getting backup file info from rest api******************");
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
					.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			headers.add("userName", userName);
			headers.add("backup-file-id", id);
			int cloudId = 1;
			String accessToken = utilService.generateToken(cloudId, cloudName);
            if (accessToken != null && !accessToken.isBlank()) {
                headers.set("token", accessToken);
            }
			HttpEntity<String> entity = new HttpEntity<String>("parameters",
					headers);
			String backupfileUrl = PCHelperConstant
					.getPropertyFileValueForParacloudUrl()
					+ "/paracloud/cloud/"
					+ cloudName
					+ "/get/backupfile/";

			ResponseEntity<BluKryptBackupFileElement> result = restTemplate
					.exchange(backupfileUrl, HttpMethod.GET, entity,
							BluKryptBackupFileElement.class);

			BluKryptBackupFileElement backupfile = result.getBody();
			if (StringUtils.isEmpty(backupfile.getBackupId())) {
				logger.debug("BACKUP File not available ........ for user  "
						+ userName + " Backup id " + id);
				return null;
			}
			List<com.pg.domain.ChunkFile> chunkfileList = new ArrayList<com.pg.domain.ChunkFile>();
			for (com.pg.element.ChunkFile chunk : backupfile.getChunkFiles()) {
				com.pg.domain.ChunkFile chunkFile = new com.pg.domain.ChunkFile();
				BeanUtils.copyProperties(chunk, chunkFile);
				chunkfileList.add(chunkFile);
			}
			BeanUtils.copyProperties(backupfile, bkupfileResp);
			bkupfileResp.setBackupId(new ObjectId(backupfile.getBackupId()));
			bkupfileResp.getChunkFiles().clear();
			bkupfileResp.getChunkFiles().addAll(chunkfileList);
			reqFactory.destroy();
		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO getBackupFile rest...." + e);
		}
		return bkupfileResp;
	}

	/**
	 * Cloud and user names are lower-cased before use. This lookup sends no token header. The
	 * backup file is read directly as BackupFile, and every chunk's fileId is then deleted with
	 * the given access token. Every failure, including a null name argument, is only logged.
	 */
	@Override
	public void deleteBackupFile(String userNameParam,
			String cloudNameParam, String id, String accessToken) {

		BackupFile bckUpFile = null;
		try {
			String cloudName = cloudNameParam.toLowerCase();
			String userName = userNameParam.toLowerCase();
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
					.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			headers.add("userName", userName);
			headers.add("backup-file-id", id);
			HttpEntity<String> entity = new HttpEntity<String>("parameters",
					headers);
			String backupfileUrl = PCHelperConstant
					.getPropertyFileValueForParacloudUrl()
					+ "/paracloud/cloud/"
					+ cloudName + "/get/backupfile/";

			ResponseEntity<BackupFile> result = restTemplate.exchange(
					backupfileUrl, HttpMethod.GET, entity, BackupFile.class);

			bckUpFile = result.getBody();
			if (bckUpFile != null) {
				// Chunks are deleted in list order. The first delete that throws leaves the loop,
				// so the chunks after it stay in place.
				for (com.pg.domain.ChunkFile chunk : bckUpFile.getChunkFiles()) {
					deleteFile(chunk.getFileId(), accessToken);
					logger.debug("@@@@@DELETED CHUNK FROM ONE DRIVE......"
							+ chunk.getFileId());
				}
			}
			reqFactory.destroy();
		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO delete file ...." + e);
		}
	}

	/**
	 * Sends an HTTP DELETE using the chunk id as the path and the access token as a query
	 * parameter. Each call uses a new request factory. Exceptions reach the caller, where they end
	 * that caller's loop.
	 */
	private void deleteFile(String fileName, String accessToken)
			throws Exception {
		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
				.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		String onedriverUrl = "https://apis.live.net/v5.0/" + fileName
				+ "?access_token=" + accessToken;
		restTemplate.delete(onedriverUrl);
		reqFactory.destroy();
	}

	/**
	 * Unlike the lookups above, the request and the mapping are not inside a try block. HTTP
	 * errors and a null response body therefore reach the caller, and only a failure to destroy
	 * the factory is caught. The FileInfo keeps only the name, path, device UUID, md5 and the
	 * chunk file names.
	 */
	@Override
	public FileInfo getFilesInfo(String cloudName, String userName,
			String sourceName, String dedupifiedBackupId) {

		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
				.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
		messageConverters.add(new MappingJackson2HttpMessageConverter());
		restTemplate.setMessageConverters(messageConverters);
		HttpHeaders headers = new HttpHeaders();
		headers.add("userName", userName);
		headers.add("backup-file-id", dedupifiedBackupId);
		int cloudId = 1;
		String accessToken = utilService.generateToken(cloudId, cloudName);
        if (accessToken != null && !accessToken.isBlank()) {
            headers.set("token", accessToken);
        }
		HttpEntity<String> entity = new HttpEntity<String>("parameters",
				headers);
		String backupfileUrl = PCHelperConstant
				.getPropertyFileValueForParacloudUrl()
				+ "/paracloud/cloud/"
				+ cloudName + "/get/backupfile/";

		ResponseEntity<BackupFile> result = restTemplate.exchange(
				backupfileUrl, HttpMethod.GET, entity, BackupFile.class);

		BackupFile backupfile = result.getBody();
		FileInfo fileInfo = new FileInfo();
		fileInfo.setFileName(backupfile.getFileName());
		fileInfo.setFilePath(backupfile.getFilePath());
		// Only each chunk's file name is kept, in response order. Ids and md5s of the chunks are
		// dropped.
		for (com.pg.domain.ChunkFile chunkFile : backupfile.getChunkFiles()) {
			fileInfo.getChunkFiles().add(chunkFile.getFileName());
		}
		fileInfo.setDeviceUUID(backupfile.getDeviceUUID());
		fileInfo.setMd5(backupfile.getMd5());

		try {
			reqFactory.destroy();
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception while getting fileinfo:" + e.getMessage());
		}
		return fileInfo;

	}

	/**
	 * First asks the server for the backup file and returns its chunk list as-is. On any exception
	 * it rebuilds chunks from getBackupFileInfo, which returns a FileInfo whose chunk entries are
	 * plain strings. If that FileInfo is null, or the fallback fails in any way, the result is an
	 * empty list.
	 */
	@Override
	public List<com.pg.domain.ChunkFile> getBackupFileIfExists(String userName,
			String cloudName, String dedupifiedBackupId, String sourceName) {
		BackupFile backupfile = null;
		try {
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
					.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			headers.add("userName", userName);
			headers.add("backup-file-id", dedupifiedBackupId);
			int cloudId = 1;
			String accessToken = utilService.generateToken(cloudId, cloudName);
            if (accessToken != null && !accessToken.isBlank()) {
                headers.set("token", accessToken);
            }
			HttpEntity<String> entity = new HttpEntity<String>("parameters",
					headers);
			String backupfileUrl = PCHelperConstant
					.getPropertyFileValueForParacloudUrl()
					+ "/paracloud/cloud/"
					+ cloudName + "/get/backupfile/";

			ResponseEntity<BackupFile> result = restTemplate.exchange(
					backupfileUrl, HttpMethod.GET, entity, BackupFile.class);

			backupfile = result.getBody();
			// The factory is destroyed before the return, on the success path only.
			reqFactory.destroy();
			return backupfile.getChunkFiles();
		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO getBackupFileIfExists ...."
					+ e);
			try {
				FileInfo fileInfo = getBackupFileInfo(cloudName, userName,
						sourceName, dedupifiedBackupId);
				logger.debug(" !!!!! Got dedupified file from fileinfo ...."
						+ dedupifiedBackupId);
				List<com.pg.domain.ChunkFile> chunkFileInfoList = new ArrayList<com.pg.domain.ChunkFile>();
				// Each chunk string fills fileName, md5, fileId and fileSource alike, and fSPath
				// is the literal "fSPath". For example, the entry "c1" becomes a ChunkFile whose
				// four fields all read "c1".
				for (String chunkInfoString : fileInfo.getChunkFiles()) {
					com.pg.domain.ChunkFile chunkFileInfo = new com.pg.domain.ChunkFile();
					chunkFileInfo.setFileName(chunkInfoString);
					chunkFileInfo.setMd5(chunkInfoString);
					chunkFileInfo.setFileId(chunkInfoString);
					chunkFileInfo.setFileSource(chunkInfoString);
					chunkFileInfo.setfSPath("fSPath");
					chunkFileInfoList.add(chunkFileInfo);
				}
				return chunkFileInfoList;
			} catch (Exception e1) {
				logger.error(" !!!!! @@@ERROR TRYING TO getPGBackupFile ...."
						+ e1);
				return Collections.emptyList();
			}

		}

	}

	/**
	 * Looks in two places in turn. The first is the pg file record, with cloud id 1 and the flag
	 * set to true. If that is null, it tries the local collection derived from the cloud name. It
	 * returns null when neither finds the file or when either step throws.
	 */
	@Override
	public FileInfo getBackupFileInfo(String cloudName, String userName,
			String sourceName, String dedupifiedBackupId) {
		logger.debug("###Before, inside getBackupFileInfo### ");
		FileInfo pgFileInfo = null;
		String cloudDetailsDBName = "privacy_gateway_backup_"+ cloudName;
		try {
			cloudDetailsDBName = getConvertDBCharacters(cloudDetailsDBName);
			pgFileInfo = getPgFileFromMongo(1, cloudName, dedupifiedBackupId,
					true);
			if (pgFileInfo != null) {
				logger.debug(" file from db...");
				return pgFileInfo;
			} else {
				// For cloudName "my.cloud", the database name becomes
				// "privacy_gateway_backup_my_cloud" and the collection name
				// "privacy_gateway_backup_my_cloud_bkp". getFileInforFromLocal then turns that
				// into "PRIVACY_GATEWAY_BACKUP_MY_CLOUD_BKP_LOCAL".
				String collectionName = cloudDetailsDBName + "_bkp";
				collectionName = getConvertDBCharacters(collectionName);
				pgFileInfo = getFileInforFromLocal(collectionName,
						dedupifiedBackupId);

			}
		} catch (Exception e) {
			logger.debug(" Parent File not in pg...... " + e);
			logger.error(" Parent File not in pg...... " + e.getMessage());
		}
		return pgFileInfo;
	}

	/**
	 * Adds "_local" and upper-cases the whole name, so callers pass the name without that suffix.
	 * The query matches the "id" field exactly, and findOne returns null when no document matches.
	 */
	protected FileInfo getFileInforFromLocal(String collectionName,
			String fileId) {
		collectionName = collectionName + "_local";
		collectionName = collectionName.toUpperCase();
		Query query = new Query(Criteria.where("id").is(fileId));

		return blukrypytMongoTemplate.findOne(query, FileInfo.class,
				collectionName);

	}

	/**
	 * Replaces "." and "@" with "_", replaces spaces with "_", and removes "/". For example,
	 * "a.b@c d/e" becomes "a_b_c_de". replaceAll takes a regex, but a space and "/" are literal in
	 * a regex, so the result is the same as a plain replace.
	 */
	private static String getConvertDBCharacters(String dbName) {

		String convertedValue = dbName.replace(".", "_");
		convertedValue = convertedValue.replace("@", "_");
		convertedValue = convertedValue.replaceAll(" ", "_");
		convertedValue = convertedValue.replaceAll("/", "");
		return convertedValue;

	}

	/**
	 * API to validate authorization token
	 * @param token - authorization token
	 * @param userName - username of the user that initiated the request.
	 *                   The token and user are validated against the database
	 *                   using AuthorizationTokens collection.
	 * @return 0 - token and username/cloudName are valid.
	 *         1 - invalid token.
	 *         2 - token expired
	 *         3 - multiple token
	 *         4 - user is inactive
	 */
	@Override
	public int validateToken(int cloudId, String cloudName, String token, String userName) {
		// The checks run in a fixed order and the first failure decides the code. For example, an
		// expired token of an inactive non-super-admin returns 4, not 2. The current time is read
		// before any lookup.
		long currentTime = System.currentTimeMillis();
		AuthorizationTokens aToken = userDao
				.getAuthorizationTokenDetailsForToken(cloudId, cloudName, token);
		if (aToken == null) {
			return 1;
		}

		// Except for client type 1, only the latest token of the user and
		// client type is accepted
		AuthorizationTokens latestAuthorizationTokens = userDao
				.getLatestAuthorizationTokenByUserAndType(cloudId, cloudName,
						aToken.getUser(), aToken.getClientType());
		// A token of client type 1 is accepted even when a newer one exists. For any other client
		// type, a token that is not the latest returns 3.
		if ((latestAuthorizationTokens.getClientType() != 1)
				&& (!(latestAuthorizationTokens.getToken().equals(token)))) {
			return 3;
		}
		// Inactive users are rejected unless they are super admins
		if (!aToken.getUser().isActive() && !aToken.getUser().isSuperAdmin()) {

			return 4;
		}
		// The user check runs only when a userName is given. Admins, read-only admins and
		// delegated admins may act for any user. Everyone else must match the token's user name,
		// ignoring case, or gets 1.
		if (StringUtils.isNotEmpty(userName) && !aToken.getUser().isAdmin()
				&& !aToken.getUser().isReadOnlyAdmin()
				&& !aToken.getUser().isDelegatedAdmin()
				&& !aToken.getUser().getUserName().equalsIgnoreCase(userName)) {
			return 1;
		}
		// Tokens with validity period -10 never expire

		if ((aToken.getValiditoryPeriod() <= currentTime)
				&& (aToken.getValiditoryPeriod() != -10)) {
			return 2;
		}

		return 0;
	}

	/**
	 * Passes all five keys straight to the shared file image DAO.
	 */
	@Override
	public SharedFileImage getSharedFileImage(String sharedGroupId,
			String group, String key, String fileName, String dedupId) {
		return sharedFileImageDao.getSharedFileImage(sharedGroupId, group, key,
				fileName, dedupId);
	}
}
