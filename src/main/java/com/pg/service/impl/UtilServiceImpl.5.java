/*
 * Stores and reads backup, sync, mail and restore records by passing calls straight to the DAOs,
 * nearly always with the caller's cloudId. A few methods combine several reads before writing.
 * saveDeviceBackupOverView merges a device's backup history, job counts, storage use and user
 * details into one overview record and then saves the device. isUserO365StorageLimitReached picks
 * an office policy from the device type and compares used plus incoming size with the quota.
 * updateRestoreEvents returns a stored restore event or saves a new one, and getBackupFileForId
 * finds a file's device before loading the file. The class also uses helpers it inherits from
 * BaseUploadService.
 */
package com.pg.service.impl;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FailedFileInfo;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.domain.MailRestoreFileInfo;
import com.pg.service.UtilService;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UtilServiceImpl extends BaseUploadService implements UtilService {

	private static Logger logger = LogManager.getLogger(UtilServiceImpl.class);

	@Autowired
	private UtilDao utilDao;

	/**
	 * Source of user records and of the backup, sync and office policies that the policy getters
	 * and the two user-based methods below return.
	 */
	private UserDao userDao;

	private MSUtilDao msUtilDao;

	private DeviceDao deviceDao;

	private BackUpImageDao backUpImageDao;

	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	private PciAuthorizationTokensDao pciAuthorizationTokensDao;

	@Autowired
	private BackupOverViewDao backupOverViewDao;

	@Autowired
	private FileDao fileDao;

	@Autowired
	private BackupFileDao backupFileDao;

	/**
	 * Used only by updateDailySyncOverView.
	 */
	private FileRevisionDao fileRevisionDao;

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
	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView saveDeviceBackupOverView) {
		utilDao.updateDeviceBackupOverView(cloudId, saveDeviceBackupOverView);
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
	private String getDateInFormat(Long deviceCreatedDate) {
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		Date dateD = new Date(deviceCreatedDate);
		return df2.format(dateD);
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
		BackupFile backupFiles = null;
		if (!StringUtils.isEmpty(id)) {
			logger.debug("....user and id... " + userName + "...." + id);
			// First finds which device holds the file, then loads that device through the
			// inherited getDeviceForUUID, and only then fetches the file with it.
			String deviceUUID = backupFileDao.getDeviceUUIDForId(cloudId, "", userName, id);
			Device deviceInfo = getDeviceForUUID(cloudId, deviceUUID);
			backupFiles = backupFileDao.getBackupFilesForId(cloudId, "", userName, deviceInfo, id, true);
		}
		return backupFiles;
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

}
