/*
 * Turns upload-gateway file records into stored backup data and keeps per-device storage totals in
 * step. The main path takes a gateway BackupFile, strips a suffix from each chunk name and drops
 * duplicates. It stores the chunk list on the matching backup image, or reuses chunks from an
 * image with the same MD5. It then moves the size from the local server total to the cloud total
 * in the device backup overview. The other methods read stored backup files, sync files, deleted
 * users and authorization tokens and copy them into gateway element types. Most lookups use cloud
 * id 1, and the DAO fields are the only state the methods share.
 */
package com.pg.service.impl;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.DeletedUserDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.DeletedUsersElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.UtilService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * The failed-image path calls checkPreConditionForCreateContainer and
 * updateChunksRefForFailedChunks, which come from the BaseUploadService superclass.
 */
@Service
public class UtilServiceImpl extends BaseUploadService implements UtilService {

	private static Logger logger = LogManager.getLogger(UtilServiceImpl.class);

	@Autowired
	private UtilDao utilDao;

	/**
	 * Used to look up the user's backup policy and to resolve users by name or by id.
	 */
	private UserDao userDao;

	private DeviceDao deviceDao;

	private CloudDao cloudDao;

	private BackUpImageDao backUpImageDao;

	/**
	 * Main store for backup files, backup images and their chunk lists, for both backup and sync.
	 */
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	private PciAuthorizationTokensDao pciAuthorizationTokensDao;

	private DeletedUserDao deletedUserDao;

	@Autowired
	private BackupOverViewDao backupOverViewDao;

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

					String containerName = checkPreConditionForCreateContainer(userName);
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
					File deleteChunkFile = new File(chunkPath + name);
					if(deleteChunkFile.exists()) {
					chunksSize += deleteChunkFile.length();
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

}
