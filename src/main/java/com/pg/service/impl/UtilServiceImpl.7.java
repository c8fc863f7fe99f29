/*
 * Exposes one service facade over several DAOs: most methods pass their arguments straight to
 * utilDao, msUtilDao, fileDao, componentDao, userDao, deviceDao, backUpImageDao or
 * pciAuthorizationTokensDao and return the result unchanged. The non-trivial logic covers choosing
 * a deduplicated chunk relative to the configured dedup start time, and converting a stored backup
 * file into the com.pg.domain BackupFile shape. It also computes restorable size and file count
 * for a folder tree. That computation first collects every descendant folder recursively into one
 * shared synchronized list, then queries each folder in parallel and sums per-folder results that
 * the worker threads append to shared lists or an AtomicLong.
 */
package com.pg.service.impl;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.C2CAppSettings;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.FailedFileReason;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.PrivacyGatewayMapping;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.PstBatchDetail;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.FileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.DriveFileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Extends BaseUploadService and implements UtilService; its only mutable per-instance state is the
 * lazily cached cloudSettings field, which is shared by every caller of this bean.
 */
@Service
public class UtilServiceImpl extends BaseUploadService implements UtilService{
	
	/**
	 * One static logger for all instances; every message here is logged at debug level.
	 */
	private static Logger logger = LogManager.getLogger(UtilServiceImpl.class);
	
	@Autowired
	private UtilDao utilDao;
	
	private UserDao userDao;
	
	private MSUtilDao msUtilDao;
	
	private DeviceDao deviceDao;
	
	private BackUpImageDao backUpImageDao;
	
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;
	
	/**
	 * Filled on first use by getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime and never
	 * refreshed afterwards, so later changes to the stored dedup start time are not seen by this
	 * instance.
	 */
	private CloudSettings cloudSettings;
	
	@Autowired
	private FileDao fileDao;
	
	private ComponentDao componentDao;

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
	        		chunkDetail = chunkDetailList.stream().filter(chunkDetail1-> chunkDetail1.getChunkCreatedTime() > cloudSettings.getDedupStartTime()).findFirst().orElse(null);
	        	}else {
	        		chunkDetail = chunkDetailList.stream().filter(chunkDetail1-> chunkDetail1.getChunkCreatedTime() < cloudSettings.getDedupStartTime()).findFirst().orElse(null);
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
		MSGTokens token = pciAuthorizationTokensDao.getMSGTokens(cloudId);
		return token;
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
		BackupFile backupFileObj = null;
		// Passing null as the target means the result is null when no sync file matches the md5.
		backupFileObj = converttoBckupFile(backupFile, backupFileObj);
		return backupFileObj;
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
		getImmediateFolderChildren(cloudId, cloudName, device, folderPath, backUpImages, isExchange);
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
					getBackupfilesInRecursive(cloudId, cloudName, device, devicePath, sizesList, restoreTillTimestamp, restoreDeletedFiles,numberOfFilesList, isExchange);
				} else {
					getCountForExchange( cloudId,  cloudName,  device,devicePath,  restoreDeletedFiles,totalNumberOfFilesForExchange,restoreTillTimestamp);
				}
			});
		}
		// Reached on every call, including when folders were found; the files directly under the
		// requested path itself are counted next.
		logger.debug("There is no file to Restore for DeviceUUID .............. "+device.getDeviceUUID());
		if(!isExchange) {
			getBackupfilesInRecursive(cloudId, cloudName, device, folderPath, sizesList, restoreTillTimestamp, restoreDeletedFiles,numberOfFilesList, isExchange);
		} else {
			getCountForExchange( cloudId,  cloudName,  device,folderPath,  restoreDeletedFiles,totalNumberOfFilesForExchange,restoreTillTimestamp);
		}
		logger.debug(" totla no of files.sizeList size@@@@@@@@@@@@@:"+sizesList.size());
		// Sums the per-folder totals added by getBackupfilesInRecursive; for Exchange nothing is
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
	 * Despite its name, this does not recurse; it queries the entries directly under one
	 * folderPath. The recursion over subfolders is done by the caller, which invokes it once per
	 * collected folder.
	 */
	private void getBackupfilesInRecursive(int cloudId, String cloudName, Device device, String folderPath, List<Long> sizeList, String restoreTillTimestamp, boolean restoreDeletedFiles, List<Long> totalNumberOfFilesList, boolean isExchange) {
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
	private void getImmediateFolderChildren(int cloudId, String cloudName, Device device,String folderPath,List<BackUpImage> backUpImages, boolean isExchange) {
		logger.debug("inside getting all folders in recursive manner............devicePath:"+folderPath);
		List<BackUpImage> backUpImagesT1 = backUpImageDao.getLatestFoldersRecursive(cloudId, cloudName, device, folderPath);
		// Drops null entries returned by the DAO before they are added or walked.
		List<BackUpImage> backUpImagesTemp = backUpImagesT1.stream().filter(Objects::nonNull).collect(Collectors.toList());
		backUpImages.addAll(backUpImagesTemp);
		if (isExchange) {
			// Tracks folder names at this level only, so the Exchange query below cannot add a
			// folder that the first query already returned.
			Set<String> folderSet = new HashSet<>();
			backUpImagesTemp.forEach(image->folderSet.add(image.getFileName()));
			List<BackUpImage> backUpImagesTemp1 = backUpImageDao.getLatestFoldersRecursiveForExchange(cloudId, cloudName, device, folderPath, false);
			backUpImagesTemp1 = backUpImagesTemp1.stream().filter(Objects::nonNull).collect(Collectors.toList());
			
			backUpImagesTemp1.forEach(image -> {
				// Only entries whose status equals "ADDED", ignoring case, are merged; any other
				// status is skipped.
				if (image.getStatus().equalsIgnoreCase("ADDED")) {
					if (folderSet.contains(image.getFileName())) {
						// Returning from the lambda skips just this image; the forEach goes on
						// with the rest.
						return;
					}
					backUpImages.add(image);
					// Adding to backUpImagesTemp as well makes the merged folders part of the
					// recursion below, not just the result.
					backUpImagesTemp.add(image);
					folderSet.add(image.getFileName());
					logger.debug(image.getStatus() + "..Adding deleted folder:" + image.getFileName());
				}
			});
		}
		if(!CollectionUtils.isEmpty(backUpImagesTemp)) {
			Stream<BackUpImage> stream = backUpImagesTemp.parallelStream();
			stream.forEach(backUpImage->{
				// Uses the same path rule as the caller: parent path + "/" + name, or the name
				// alone when the device path is empty.
				String devicePath = backUpImage.getDevicePath()+"/"+backUpImage.getFileName();
				logger.debug("Inside loop after getting folders..bkpimages list size:"+backUpImagesTemp.size());
				if(StringUtils.isEmpty(backUpImage.getDevicePath())) {
					devicePath = backUpImage.getFileName();
				}
				logger.debug("Inside loop to get immediate folders deevicePath:"+devicePath);
				getImmediateFolderChildren(cloudId, cloudName, device, devicePath, backUpImages, isExchange);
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
}
