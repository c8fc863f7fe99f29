/*
 * Exposes a service layer that mostly passes calls straight to DAOs for sync files, device backup
 * overviews, audits, blacklisted users, policies and users. The larger part purges backups that
 * were marked deleted. deleteAllDeletedBackupFiles fetches the pending records, deletes the backup
 * images beneath each one in repeated batches, and lowers the device's stored size totals. For
 * every removed file it releases the deduplicated chunks by decrementing their reference counts,
 * and it retries a bounded number of times when a concurrent update wins. dereferanceSyncTable and
 * the sync overview updaters do the same accounting for sync files, which are fixed to cloud 1.
 */
package com.pg.service.impl;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.dao.BlackListUserDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.SharedFileImageDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.SyncPolicyDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.DeletedBackupFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.SyncOverView;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.dao.UtilDao;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class UtilServiceImpl extends BaseUploadService implements UtilService {

    private static Logger logger = LogManager.getLogger(UtilServiceImpl.class);

    @Autowired
    private UtilDao utilDao;

    private UserDao userDao;

    private DeviceDao deviceDao;

    private BackUpImageDao backUpImageDao;

    @Autowired
    private SyncBackUpImageDAO syncBackUpImageDAO;

    private ExternalStorageBackupFileDao externalStorageBackupFileDao;

    private SyncPolicyDao syncPolicyDao;

    private SharedFileImageDao sharedFileImageDao;

    @Autowired
    private BackupOverViewDao backupOverViewDao;

    @Autowired
    private FileDao fileDao;
    
    @Autowired
    private BackupFileDao backupFileDao;

    private FileRevisionDao fileRevisionDao;

    private UserSyncOverViewDao userSyncOverViewDao;
    
    @Autowired
    private Office365Dao office365Dao;
    
    private BlackListUserDao blackListUserDao;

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
    public void saveAudit(int cloudId, AuditHistory saveAudit) {
        utilDao.saveAudit(cloudId,saveAudit);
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
    		
    		// Child images are fetched again after each round of deletion and the loop exits only
    		// when a fetch returns an empty list, so a large folder is cleared in successive
    		// batches.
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
            filteredBackUpImages.add(files.stream()
            		.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed())
            		.findFirst()
            		.get());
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
	private void retryDereferenceChunkForDeleteBkpFile(ChunkFile chunkFile, int count1, int maxTries, String userName, String dedupVal) {
	    int count = count1;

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
		com.zallavia.pcbd.domain.BackupFile backUpImage = externalStorageBackupFileDao.getSyncFile(cloudId, cloudName, userName, fileName, filePath);
    	// The id is taken before the chunk loop because the delete at the end needs it, even when
    	// the file has no chunks.
    	ObjectId objectId = backUpImage.getId();
		if (backUpImage.getChunkFiles() != null && !CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
			
    	for(ChunkFile chunkFile : backUpImage.getChunkFiles()) {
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
	private void retryDereferenceChunk(ChunkFile chunkFile, int count1,
			int maxTries, String userName, String productType) {
		int count = count1;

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
	
}
