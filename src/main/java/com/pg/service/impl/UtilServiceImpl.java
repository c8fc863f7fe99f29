/*
 * Service that answers storage-limit, throttling, encryption-key, device and user lookups and
 * records finished backups in the main database, mostly by delegating to DAOs and helpers
 * inherited from BaseUploadService. Storage checks convert stored sizes to megabytes with the
 * static size helpers and compare them against policy limits given in gigabytes.
 * saveBackupFileInfoInMainDB copies a gateway BackupFile and its chunks into the main-database
 * types, saves the chunks and then either adds their size to the device overview or, when no
 * backup image comes back, releases the chunk references. That release path uses getDedupValue and
 * checkPreConditionForCreateContainer to rebuild the dedup setting and container name.
 */
package com.pg.service.impl;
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
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.NetworkThrottling;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.BackupFileDao;
import com.pg.dao.BackupLogsDao;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.element.CloudUsersElement;
import com.pg.element.NetworkThrottlingElement;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.UtilService;

import jakarta.annotation.Resource;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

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
		DecimalFormat dec = new DecimalFormat("0.00");
		return Double.parseDouble(dec.format(m));
	}
	/**
	 * Same conversion as getSizeinMb, but it accepts a double so fractional sync sizes keep their
	 * precision before rounding.
	 */
	public static double getSizeinMbForSync(double size) {
		double m = (double) size / 1024;
		DecimalFormat dec = new DecimalFormat("0.00");
		return Double.parseDouble(dec.format(m));
	}

	/**
	 * Multiplies by 1024, so a limit of 5 becomes 5120.0; the two-decimal rounding only matters
	 * for very large inputs.
	 */
	public static double getGBSizeinMb(long size) {
		double m = (double) size * 1024;
		DecimalFormat dec = new DecimalFormat("0.00");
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
        		String containerName = checkPreConditionForCreateContainer(userName);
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
	private String checkPreConditionForCreateContainer(String userName) {
		String userNameTemp = userName;
		StringBuilder sb = new StringBuilder();
		if (!StringUtils.isEmpty(userNameTemp)) {
			// Names shorter than three characters get a fixed suffix before cleaning, so the
			// result is never shorter than three characters.
			if (userNameTemp.length()< 3) {
				userNameTemp += "-examplecorp";
			}
			// Every character other than an ASCII letter, digit or comma becomes a hyphen, one for
			// one, so the length is unchanged. Example: "a.b@x" becomes "a-b-x".
			userNameTemp = userNameTemp.replaceAll("[^A-Za-z0-9,]", "-");			
			sb.append(userNameTemp);
			return sb.toString();
		}
		// A null or empty name comes back unchanged, so callers can receive null here.
		return userNameTemp;
	}
}
