/*
 * Uploads one queued sync file's chunks from a local temp folder to a cloud store and records
 * where each chunk ended up. uploadAllSyncFilesToCloud builds a BackupFile from the FileInfo and
 * checks that a file revision exists. It then either uploads the chunks through
 * uploadAllChunksToCloud or reuses the chunk list of an earlier deduplicated file. On success it
 * marks the revision and saves the sync file info. Chunks are matched against stored ChunkDetail
 * records by an md5 taken from the chunk's file name, so a known chunk only gains a reference
 * count instead of being uploaded again. The remaining public methods hand their work straight to
 * the file, revision or cloud services.
 */
package com.pg.sync.service.impl;

import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.Graph;
import com.pg.dao.FileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.BaseException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.CloudSupportService;
import com.pg.service.UtilService;
import com.pg.service.impl.BaseUploadService;
import com.pg.sync.service.SyncCloudUploadService;
import com.pg.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.util.CollectionUtils;

public class SyncCloudUploadServiceImpl extends BaseUploadService implements SyncCloudUploadService {
	private static Logger logger = LogManager.getLogger(SyncCloudUploadServiceImpl.class);

	/**
	 * Injected through its setter only; the DAO-backed methods below fail with a null pointer if
	 * it is left unset.
	 */
	private FileDao fileDao;

	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	@Autowired
	private FileEncryptionService fileEncryptionService;

	@Autowired
	private UtilService utilService;

	@Autowired
	private CloudSupportService cloudUploadService;

	/**
	 * Used both to look up a revision before upload and to mark it after upload, so it must be set
	 * before uploadAllSyncFilesToCloud runs.
	 */
	private FileRevisionDao fileRevisionDao;
	
	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}
	
	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}
	public void setFileRevisionDao(FileRevisionDao fileRevisionDao) {
		this.fileRevisionDao = fileRevisionDao;
	}	
	
	public void setFileEncryptionService(FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}
	public void setCloudUploadService(CloudSupportService cloudUploadService) {
		this.cloudUploadService = cloudUploadService;
	}
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	public boolean uploadAllSyncFilesToCloud(String cloudName,com.pg.domain.FileInfo fileInfo, String gatewayName, Cloud cloudTemp) {
		// Copied to a local so the dedup-free branch can swap in a freshly loaded Cloud without
		// touching the caller's reference.
		Cloud cloud=cloudTemp;
		logger.debug("  INSIDE uploadAllSyncFilesToLocalStorage ..... "+fileInfo.getFileName());
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + fileInfo.getDeviceUUID();
		String batchId=fileInfo.getBatchId();
		logger.debug("@#@#@#Inside uploadAllChunksToCloud ..... "+batchId);
		// With a batch id the chunks live one level deeper, for example the sync upload path, then
		// the device UUID, then the separator and the batch id.
		if(!StringUtils.isEmpty(batchId)){
			deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + fileInfo.getDeviceUUID()+
			GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId;
		}
		logger.debug(fileInfo.getId()+"--@#@#@#Inside uploadAllChunksToCloud path ..... "+deviceTempPath);
			String chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk"; 

			BackupFile backupFile = new BackupFile();
	  		backupFile.setChunkFiles(new ArrayList<ChunkFile>());
	  		backupFile.setFileName(fileInfo.getFileName());
	  		backupFile.setFilePath(fileInfo.getFilePath());
	  		backupFile.setMd5(fileInfo.getMd5());
	  		backupFile.setSize(fileInfo.getSize());
	  		backupFile.setCompressed(fileInfo.isCompressed());
	  		
	  		String dedupVal=getDedupValue(fileInfo.getUserName());
	  		String syncId=fileInfo.getId();
	  		// Deduplicated entries carry this prefix before the hex id; it is stripped so ObjectId
	  		// can parse the rest, which throws IllegalArgumentException if the remainder is not a
	  		// valid id.
	  		if(fileInfo.getId().contains("DEDUPED-FILE-")){
	  			syncId=fileInfo.getId().replaceAll("DEDUPED-FILE-", "");
	  		}
	  		  backupFile.setBackupId(new ObjectId(syncId));
	  		  
	  		  FileRevision fileRevisionById=getFileRevisionById(syncId);
	  		  // Without a revision nothing is uploaded or saved and true is returned, so the entry
	  		  // is treated as handled (the log says the local record is then deleted).
	  		  if(fileRevisionById==null){
	  			  logger.debug("File revision is empty for ID :"+syncId+"... is empty so send true to delete file in local db");
	  			  return true;
	  		  }

	  		  
	  		backupFile.setDeviceUUID(fileInfo.getDeviceUUID());
	  		boolean uploadSuccess = false;
	  		// No dedup backup id means the chunks must really be uploaded, so the Cloud is
	  		// reloaded by id to get its current settings first.
	  		if(StringUtils.isEmpty(fileInfo.getDedupBackupId())){
	  			cloud=utilService.getCloud(cloud.getCloudId());
	  			uploadSuccess = uploadAllChunksToCloud(cloudName,fileInfo, gatewayName, chunkFilePath, backupFile,cloud,fileInfo.getUserName(),dedupVal);
	  		}else{
	  			// A dedup id points at an already stored sync file whose chunk list is reused as
	  			// is; if that list is empty or missing, the method fails with false.
	  			List<ChunkFile> list=utilService.getSyncFileIfExists(fileInfo.getDedupBackupId());
	  			if(CollectionUtils.isEmpty(list)){
	  				logger.debug("@#@#@#INside dedupification list empty..... false");
	  				return false;
	  			}
	  			backupFile.setChunkFiles(list);
	  			uploadSuccess=true;
	  		}
	  		backupFile.setDedupBackupId(fileInfo.getDedupBackupId());
			//sort chunk list based on file name
			List<ChunkFile> list=backupFile.getChunkFiles();
			
			// Chunks are ordered by plain string comparison of file names, so for example "c10"
			// sorts before "c2".
			Collections.sort(list, new Comparator<ChunkFile>() {
			    @Override
			    public int compare(ChunkFile d1, ChunkFile d2) {
			       return d1.getFileName().compareTo(d2.getFileName());
			    }
			});
			
			backupFile.setChunkFiles(list);
			List<com.zallavia.pcbd.domain.ChunkFile> refList  = new ArrayList<com.zallavia.pcbd.domain.ChunkFile>();
	  		for (ChunkFile chunkFile:list){
	  			com.zallavia.pcbd.domain.ChunkFile file = new com.zallavia.pcbd.domain.ChunkFile();
	  			BeanUtils.copyProperties(chunkFile, file);
	  			refList.add(file);
	  		}
			
			// The revision is marked with storage place "ES" and the sync info saved under cloud
			// id 1 only after a successful upload or reuse.
			if (uploadSuccess) {
				updateSyncRevisionTable(cloudName, backupFile.getBackupId().toString(), "ES");
				logger.debug("  Before calling saveSyncFileInfo "+backupFile.getFilePath());
				utilService.saveSyncFileInfo(1, cloudName, fileInfo.getUserName(), backupFile);
				logger.debug("  After calling saveSyncFileInfo ");
			}
			
		return uploadSuccess;
	}
	
	/**
	 * Returns null when the user is not found; a found user must have a sync policy, since its
	 * dedup setting is read without a null check.
	 */
	private String getDedupValue(String userName){
		String dedupVal=null;
		User user=utilService.getUserInfoByName(1,userName);
		if(user!=null){
			SyncPolicy syncPolicy=utilService.getSyncPolicy(1, user.getSyncPolicyName());
			dedupVal=syncPolicy.getDedup();
		}
		logger.debug(" dedup value .... "+dedupVal);
		return dedupVal;
	}
	
	@Override
	public void removeBackupFromTempDb(Cloud cloud , ObjectId backupId) {
		logger.debug("...Removing file from backup pg "+backupId.toString());
		utilService.removeBackupFromTempDb(cloud, backupId, true);
	}
	
	private FileRevision getFileRevisionById(String syncRevisionId){
		return fileRevisionDao.getFileRevisionById(1,new ObjectId(syncRevisionId));
		
	}
	
	/**
	 * Derives the chunk md5 from its name, optionally encrypts the chunk into a working folder,
	 * uploads it and appends a ChunkFile to backupFile. It returns false on upload failure or on a
	 * bookkeeping exception. If the file to upload is absent, it instead tries to reference an
	 * existing chunk with the same md5.
	 */
	private boolean uploadFileToCloud(String cloudName,File file, String deviceUUID, BackupFile backupFile,
			String gatewayName, boolean nonChunkable, boolean uploadSuccess,Cloud cloud,String userName,
			String batchId, String dedupType,com.pg.domain.FileInfo fileInfo) throws BaseException {

			// The dot count selects how getMd5FromFileName cuts the name.
			int occurance=org.apache.commons.lang3.StringUtils.countMatches(file.getName(), ".");
	  		String md5=getMd5FromFileName(file.getName(),occurance);
	  		String fileName = file.getName(); 
	  		long fileSize=file.length();
			// Working folder for this device, for example the base path followed by cloudName,
			// "/sync-upload/", the device UUID and a separator, plus the batch id and separator
			// when a batch is given.
			String pathname = PCHelperConstant.getZallaviaFolderBasePath()+cloudName+"/sync-upload/"+deviceUUID+
					GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			if(!StringUtils.isEmpty(batchId)){
				pathname=pathname+batchId+GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			}
			createFoldersForUpload(pathname);
				//Encrypting the file before uploading to cloud
			String encryptedFileName = file.getName()+"."+backupFile.getBackupId().toString() ;
		    User user=utilService.getUserInfoByName(1,userName) ;
			File encryptedFile;
			// Encryption runs only when the property is exactly "true"; an empty or other value
			// uploads the source chunk unencrypted.
			if (!org.apache.commons.lang3.StringUtils.isEmpty(PCHelperConstant
					.getPropertyFileValueEncryptionEnabled())
					&& "true".equals(PCHelperConstant
							.getPropertyFileValueEncryptionEnabled())) {
				encryptedFile = new File(pathname + "encrypted/"
						+ encryptedFileName);
				String syncUniqueKey = "SYNC_UNIQUE_KEY_PLACEHOLDER";
				logger.debug("before encryption ... "+file.getPath());
				String saltKey=utilService.getEncryptionKey(1, "sync");
				encryptedFile = fileEncryptionService.encrypt(saltKey,
						syncUniqueKey, file, encryptedFile);
				logger.debug(
						encryptedFileName + "after Encryption........^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
			} else {
				// Here the upload file is the source chunk itself, so the deletes further down
				// remove the local chunk.
				encryptedFile = file;
				logger.debug("fileName...."+encryptedFile.getName());
			}

			// A missing file means nothing can be uploaded, so the chunk is looked up by md5 and
			// reused if it already exists in storage.
			if(!encryptedFile.exists()){
				logger.debug("File not exists so check chunk exists ");
				logger.debug(md5+"...md5");
				String dedupVal=getDedupValue(userName);
				ChunkDetail chunkDetail = null;
					// The lookup first matches the user name exactly and then, if nothing is
					// found, ignores case.
					chunkDetail=externalStorageBackupFileDao.getChunkDetailForMd51(
						1, md5, dedupVal,userName,true,false);

					if(chunkDetail== null ){
						logger.debug("................chunk detail is empty for userName "+userName+" so search "+
								"with userName case insesitive...........");
						chunkDetail=externalStorageBackupFileDao.getChunkDetailForMd51(
								1, md5, dedupVal,userName,true,true);
					}
				if (chunkDetail != null ) {
					logger.debug(md5+"......... CHUNK EXISTS ........................................");
					ChunkFile chunkFile=new ChunkFile();
					chunkFile.setFileName(fileName);
					chunkFile.setMd5(md5);
					chunkFile.setfSPath(chunkDetail.getCloudStoragePath());
					chunkFile.setFileId(fileName);
					chunkFile.setSize(fileSize);					
					chunkFile.setUploadedTimeStamp(System.currentTimeMillis());
					chunkFile.setCloudStoragePath(chunkDetail.getCloudStoragePath());
					chunkFile.setProductType("SYNC");
					backupFile.getChunkFiles().add(chunkFile);
					// Each reuse adds one reference, for example a count of 2 becomes 3, and the
					// detail is saved under cloud id 1.
					int refCount=chunkDetail.getRefCount()+1;
					chunkDetail.setRefCount(refCount);
					externalStorageBackupFileDao.saveChunkDetail(1,chunkDetail);
					uploadSuccess = true;
				} else {					
					logger.debug("....chunk also null so return false.......");
					return false;
				}
				return uploadSuccess; 
			}

			// Upload file to Cloud
			logger.debug(" BEFORE UPLOAD FILE .... "+pathname);
	  		String lastStoragePathForSameFile = ""; 
	  		// Passes the storage path of the most recently uploaded chunk of this file as a hint
	  		// to the upload, or "" when none exist yet.
	  		lastStoragePathForSameFile = getLastStoragePath(backupFile, lastStoragePathForSameFile);
			GraphServiceClient<Request> graphClient = null;
			OkHttpClient okHttpClient = null;
			boolean isODBEnabled = isODBEnabled(cloud.getCloudCustomisableDetails());

			// Graph and OkHttp clients are fetched only when the cloud has the "ODB Enabled"
			// customisation and its Graph API flag is 1; otherwise both stay null.
			if(isODBEnabled && cloud.getGraphApiEnabled() == 1) {
				graphClient = Graph.getInstance().getGraphClient();
				okHttpClient = Graph.getInstance().getOkHttpClient();
			}
			FileStatusElement fileStatusElement = cloudUploadService.uploadToCloud(cloud, null, encryptedFile, user, true,
					lastStoragePathForSameFile,null, backupFile, gatewayName,false,graphClient,okHttpClient);
			// On failure the upload file is deleted before returning false.
			if (!fileStatusElement.isUploadStatus()) {
				encryptedFile.delete();
				return false;
			}
			
  			//encode the file name
  			String encodedFileName=md5Base64Name(encryptedFile.getName()).replaceAll("/", "_");
  					
	  		logger.debug(" AFTER UPLOAD FILE .... "+fileStatusElement.isUploadStatus());
	  		//encode chunk name
	  		String encodedNameInCloud = md5Base64Name(removeIdFromChunkName(backupFile.getId(),encryptedFile)).replaceAll("/", "_");
	  		if(StringUtils.isNotEmpty(fileStatusElement.getEncodedFileName())){
	  			encodedNameInCloud = fileStatusElement.getEncodedFileName();
	  		}
	  		logger.debug(".......encodedNameInCloud....."+encodedNameInCloud);
				//Add chunk upload information to the backup file
			try {
			    ChunkFile chunkFile=new ChunkFile();
			    chunkFile.setFileName(encryptedFileName);
	  		    chunkFile.setMd5(md5);
	  		    chunkFile.setFileId(fileStatusElement.getFileId());
	  		    chunkFile.setFileSource(fileName);
	  		    chunkFile.setfSPath(encodedFileName);
	  		    chunkFile.setEncodedName(encodedNameInCloud); 
	  		    chunkFile.setSize(file.length());
	  		    chunkFile.setProductType("SYNC");
	  		    if(!StringUtils.isEmpty(fileStatusElement.getOdbLoginId())){
	  		    	chunkFile.setOdbLoginId(fileStatusElement.getOdbLoginId());
	  		    }
	  		    chunkFile.setCloudStoragePath(fileStatusElement.getCloudStoragePath());
	  		    // The backup file's storage path follows the latest chunk uploaded, so after a
	  		    // loop it holds the last chunk's path.
	  		    backupFile.setCloudStoragePath(fileStatusElement.getCloudStoragePath());
	  		    chunkFile.setUploadedTimeStamp(System.currentTimeMillis());
			    backupFile.getChunkFiles().add(chunkFile);
			    
			    // save info in chunk table
			    com.zallavia.pcbd.domain.ChunkFile chunkFileRef=new com.zallavia.pcbd.domain.ChunkFile();
			    BeanUtils.copyProperties(chunkFile, chunkFileRef);
			    // Size in whole kilobytes by integer division, for example 5000 bytes gives 4.
			    long chunkSize=encryptedFile.length()/1024;
			    // Calls the wide updateRefChunks overload, not the five-argument one in this
			    // class, passing the copied chunk and the user's ODB ids.
			    updateRefChunks(chunkFileRef,fileInfo,externalStorageBackupFileDao, null,dedupType, userName,
			    		false,false,deviceUUID,cloud,chunkSize,gatewayName,user.getOdbLoginId(),user.getOdbDriveid());
					} catch (Exception e) {
						logger.error(" JSON EXEPTION "+e);
						encryptedFile.delete();
						return false;
					}
					// The temporary upload file is removed on success as well, so a later retry
					// has to encrypt again.
					encryptedFile.delete();
			return fileStatusElement.isUploadStatus();
		}
	
	/**
	 * Strips "." plus the backup id and then everything from the first "_". For example "c1_4."
	 * followed by the id gives "c1". Errors are logged and the partly trimmed name is returned.
	 */
	private String removeIdFromChunkName(String bkpFileId,File encryptedFile){
		String encryptedFileName=encryptedFile.getName();
		try {
			logger.debug(encryptedFileName+">>>>>>>>>>>>>>> BEFORE...."+encryptedFileName);
		  	if(encryptedFileName.contains("."+bkpFileId)){
		  		encryptedFileName=encryptedFileName.replaceAll("."+bkpFileId, "");
		  	}
		  	logger.debug(encryptedFileName);
		if(encryptedFileName.contains("_")){
			encryptedFileName=encryptedFileName.substring(0, encryptedFileName.indexOf("_"));
		} 

		} catch (Exception e) {
			logger.error("error in Encoding the chunk name " +encryptedFileName+ e.getMessage());
			logger.trace("" + e);
		}

  		return encryptedFileName;
	}
 
	/**
	 * Sorts the chunk list in place, newest upload time first, and returns the first entry's
	 * storage path. An empty or null list returns the given default unchanged.
	 */
	private String getLastStoragePath(BackupFile backupFile, String lastStoragePathForSameFile) {
		String lastStoragePathForSameFileTemp = lastStoragePathForSameFile;
		List<ChunkFile> files= backupFile.getChunkFiles();
		if (!CollectionUtils.isEmpty(files)) {
			Collections.sort(files, new Comparator<ChunkFile>() {
				@Override
				public int compare(ChunkFile c1, ChunkFile c2) {
					long t1 = c1.getUploadedTimeStamp();
					long t2 = c2.getUploadedTimeStamp();
					if (t2 > t1) {
						return 1;
					} else if (t1 > t2) {
						return -1;
					} else {
						return 0;
					}
				}
			});
			ChunkFile chunkFile = files.get(0);
			lastStoragePathForSameFileTemp = chunkFile.getCloudStoragePath();
		}
		return lastStoragePathForSameFileTemp;
	}
	
	/**
	 * The md5 digest is 16 bytes, which base64 encodes to 24 characters ending in "==", so the
	 * result is 22 characters; a null name yields null.
	 */
	private String md5Base64Name(String name) {
		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			//drop the trailing "==" padding of the 16-byte md5 digest
			base64EncodeString = base64EncodeString
			.substring(0, base64EncodeString.length() - 2);
			logger.debug("ecncoded value for given string is " + base64EncodeString);

		}
		return base64EncodeString;
	}
	
	
	/**
	 * Increments a chunk's reference count. On an optimistic lock conflict it retries up to five
	 * times, sleeping 2 seconds before each try and re-reading the detail by md5. Other exceptions
	 * from the first save propagate to the caller.
	 */
	private void updateRefChunks(String userName,Cloud cloud,String dedupVal	,String md5,ChunkDetail chunkDetail){
  		try {
			int refCount=chunkDetail.getRefCount()+1;
			chunkDetail.setRefCount(refCount);
			// The first save uses the cloud's own id, while every retry below reads and saves
			// under id 1.
			externalStorageBackupFileDao.saveChunkDetail(cloud.getCloudId(),chunkDetail);
			logger.debug(refCount+" Chunk updated succcessfully  .........."+chunkDetail.getCloudChunkName());
  		} catch (OptimisticLockingFailureException optLockFailedException) {
			logger.trace("" + optLockFailedException);
  			logger.error("Exception while updating ref chunks :" + optLockFailedException);
  			int maxTries = 5, count = 0;
  			while (true) 
  			{ // retry 
				try {
					Thread.sleep(2000);
					logger.debug(" retry chunk update ..............."+md5);
					ChunkDetail chunkDetailObj=externalStorageBackupFileDao.getChunkDetailForMd51(
							1, md5, dedupVal,userName,true,false);

						// Falls back to a case-insensitive user match; if that also finds nothing,
						// the dereference below throws and counts as a failed try.
						if(chunkDetailObj== null){
							logger.debug("................chunk detail is empty for userName "+userName+" so search "+
									"with userName case insesitive...........");
							chunkDetailObj=externalStorageBackupFileDao.getChunkDetailForMd51(
									1, md5, dedupVal,userName,true,true);
						}
					int refCount=chunkDetailObj.getRefCount()+1;
					chunkDetailObj.setRefCount(refCount);
					externalStorageBackupFileDao.saveChunkDetail(1,chunkDetailObj);
  				    break;
				} catch (Exception ex) {
					logger.trace("" + ex);
  					logger.error(" ex ..."+ex.getMessage());
  					// After the fifth failure the loop ends silently and the count stays
  					// unchanged.
  					if (++count == maxTries) 
  						break;
  				}
  			}
  		}
	}
		
	/**
	 * With encryption on, each listed chunk is either deduplicated against an existing ChunkDetail
	 * or uploaded on its own. With encryption off, all chunks are merged into one file and
	 * uploaded once. The result reflects the last chunk handled, and an empty chunk list returns
	 * false.
	 */
	private boolean uploadAllChunksToCloud(String cloudName,com.pg.domain.FileInfo fileInfo, String gatewayName, String chunkFilePath, BackupFile backupFile,
			Cloud cloud,String userName, String dedupType) {
		boolean uploadSuccess = false;
		File file;
		long fileSize;
		String batchId=fileInfo.getBatchId();
		if (!org.apache.commons.lang3.StringUtils.isEmpty(PCHelperConstant.getPropertyFileValueEncryptionEnabled()) && "true".equals(PCHelperConstant.getPropertyFileValueEncryptionEnabled())) {
  		for (String fileName : fileInfo.getChunkFiles()) {
	   		file = new File(chunkFilePath + "/" + fileName);
	   		fileSize=file.length();
	   		logger.debug(" file before....................................................................."+fileName);
	   		int occurance=org.apache.commons.lang3.StringUtils.countMatches(fileName, ".");
	   		String md5=getMd5FromFileName(fileName,occurance);
	   		// True only when the name has no dot; such names get "." plus the backup id appended,
	   		// which the lookup below does not use since the md5 was taken first.
	   		if(occurance<=1 && occurance==0){	
	   			fileName=fileName+"."+backupFile.getBackupId().toString();
	   		}
	   		logger.debug(md5+"......... file after....................................................................."+fileName );
			ChunkDetail chunkDetail = null;
			
			  String dedupVal=getDedupValue(userName);
			  
			
				chunkDetail=externalStorageBackupFileDao.getChunkDetailForMd51(
					1, md5, dedupVal,userName,true,false);

				if(chunkDetail== null){
					logger.debug("................chunk detail is empty for userName "+userName+" so search "+
							"with userName case insesitive...........");
					chunkDetail=externalStorageBackupFileDao.getChunkDetailForMd51(
							1, md5, dedupVal,userName,true,true);
				}
			// A known md5 is recorded as a reference to its existing storage path and its count
			// raised by one, without uploading.
			if (chunkDetail != null ) {
				logger.debug(md5+"......... CHUNK EXISTS ........................................");
				ChunkFile chunkFile=new ChunkFile();
				chunkFile.setFileName(fileName);
				chunkFile.setMd5(md5);
				chunkFile.setfSPath(chunkDetail.getCloudStoragePath());
				chunkFile.setFileId(fileName);
				chunkFile.setSize(file.length());					
				chunkFile.setUploadedTimeStamp(System.currentTimeMillis());
				chunkFile.setCloudStoragePath(chunkDetail.getCloudStoragePath());
				chunkFile.setProductType("SYNC");
				backupFile.getChunkFiles().add(chunkFile);
				int refCount=chunkDetail.getRefCount()+1;
				chunkDetail.setRefCount(refCount);
				externalStorageBackupFileDao.saveChunkDetail(1,chunkDetail);
				uploadSuccess = true;
			} else {

				logger.debug(fileSize + " aaa Cloud upload  FILE started ..... . path ... "+chunkFilePath+" batchid .... "+batchId);
				boolean uploadStatus = uploadFileToCloud(cloudName,fileInfo, gatewayName,
						backupFile, fileName, file, fileSize, cloud,userName,batchId,dedupType);
				logger.debug(" after uploading ................. "+uploadStatus);
				// The first failed chunk stops the loop; chunks already added stay in backupFile,
				// but the caller does not save them because it gets false.
				if(!uploadStatus){
					logger.debug("....upload failed so return false");
					return false;
				}
				uploadSuccess = uploadStatus;
			}
		}
		}
		else {
			// Merged output goes under the default upload path, not the sync upload path, in a
			// "merge" folder named after the original file.
			String filePath=mergeAllChunksAndCreateSingleFile(fileInfo,chunkFilePath,cloudName);
			file = new File(filePath);
			fileSize=file.length();
			logger.debug(fileSize + "Cloud upload  FILE started inside no encryption..... "+file.getName());
			uploadSuccess=uploadFileToCloud(cloudName,fileInfo, gatewayName, backupFile, file.getName(), file, fileSize, cloud,userName,batchId,dedupType);
		}
		return uploadSuccess;
	}

	/**
	 * Takes the md5 from a chunk name by its dot count, then cuts at the last "_". For example
	 * "h1_2.0" has one dot, gives "h1_2" and then "h1". "part.h1" gives "h1", "x.h1.y" gives "h1",
	 * and a dotless name is used whole.
	 */
	private static String getMd5FromFileName(String fileName, int occurance) {
		String md5="";
		if(occurance==1 && !fileName.startsWith("part")){
			md5=fileName.substring(0, fileName.lastIndexOf('.'));
		}else if(occurance==1 && fileName.startsWith("part")){
			md5=fileName.substring(fileName.lastIndexOf('.')+1);
		} else if(occurance==0){
			md5=fileName;
		}else if(occurance>1){
			md5=fileName.substring(fileName.indexOf('.')+1,fileName.lastIndexOf('.'));
		}
		if(StringUtils.isNotEmpty(md5)){
			if(md5.contains("_")){
				md5=md5.substring(0, md5.lastIndexOf("_"));
			}
		}
		return md5;
	}

  	/**
  	 * Writes the chunks in their listed order into the destination file and returns its path.
  	 */
  	private String mergeAllChunksAndCreateSingleFile(com.pg.domain.FileInfo fileInfo,String chunkFilePath,String cloudName){
  		logger.debug("inside merge into a single file............");
  		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + fileInfo.getDeviceUUID();
  		String destinationPath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR  + "merge" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileInfo.getFileName();
  		FileUtils.merge(fileInfo.getChunkFiles(), chunkFilePath, destinationPath);
  		return destinationPath; 		
  	}
  	
	/**
	 * Wraps the file upload so no exception escapes. On failure, when a previous backup id exists,
	 * the previous sync file's chunk entries with the same file name are copied into backupFile,
	 * and false is still returned.
	 */
	private boolean uploadFileToCloud(String cloudName,com.pg.domain.FileInfo fileInfo, String gatewayName,
			BackupFile backupFile, String fileName, File file, long fileSize, Cloud cloud,String userName,String batchId,
			String dedupType) {
		boolean uploadSuccess = false;
		// Only the message is logged; no throttle check happens here.
		logger.debug("throttle limit not reached");
		try {
			uploadSuccess = uploadFileToCloud(cloudName,file, fileInfo.getDeviceUUID(), backupFile, gatewayName,false, uploadSuccess, cloud,userName,batchId, dedupType,fileInfo);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Uploading File to Cloud :"+e.getMessage());
			logger.debug(" UNABLE TO UPLOAD FILES ..... "+file.getName());
			if(!StringUtils.isEmpty(fileInfo.getPrevBackupId())){
				BackupFile backupFileObj=utilService.getSyncFile("",cloudName,fileInfo.getPrevBackupId(),gatewayName);
				if(backupFileObj!=null){
					for(ChunkFile chunkFile:backupFileObj.getChunkFiles()){
						if(fileName.equals(chunkFile.getFileName())){
							backupFile.getChunkFiles().add(chunkFile);
						}
					}
				}
			}
			uploadSuccess = false;
		}
		return uploadSuccess;
	}

	@Override
	public void deleteUploadedFiles(com.pg.domain.FileInfo fileInfo,String cloudName, String gatewayName) {
		fileDao.deleteSyncFile(fileInfo,cloudName, gatewayName);
	}

	@Override
	public long getThreadSize(String cloudName) {
		return fileDao.getThreadSize(cloudName);
	}
	
	private void updateSyncRevisionTable(String cloudName,String syncRevisionId,String storagePlace){
	  		
		fileRevisionDao.updateExternalStorageStatusOfFile(1, cloudName,new ObjectId(syncRevisionId), storagePlace);
  		logger.debug("INSIDE update sync table after upload to external storage ..... ");
	}
	
	@Override
	public void deleteFile(Cloud cloud, BackupFile backupFile) {
		cloudUploadService.deleteFile(cloud, backupFile);
	}

	@Override
	public com.pg.domain.FileInfo getFileFromPG(String cloudName,String id, boolean sync) {
		return fileDao.getFileFromPG("", cloudName,id, sync);
	}

	@Override
	public List<com.pg.domain.FileInfo> getFilesForUpload(String cloudName) {
		return fileDao.getFilesForSyncUpload(cloudName);
	}
	
	@Override
	public void deleteUploadedFiles(com.pg.domain.FileInfo fileInfo,String cloudName) {
		fileDao.deleteSyncFile(fileInfo,cloudName);
	}
	
	@Override
	public ConsolidatedImage getConsolImgbyFilenameDevicepathandUsername(int cloudId,String fileName,
			String devicePath,String userName){
		return fileDao.getConsolImgbyFilenameDevicepathandUsername(cloudId, fileName, devicePath, userName);
	}

	@Override
	public boolean isRevisionExistforConsId(int cloudId,ObjectId consolidatedImageId) {
	  // Any latest revision for the consolidated image, looked up with an empty second argument,
	  // counts as existing.
	  FileRevision fileRevision=	fileRevisionDao.getLatestRevision(cloudId, "", consolidatedImageId);
	  if(fileRevision!=null){
		  return true;
	  }
		return false;
	}
	
	
	  @Override
		public void moveSyncFailedFilesToBkpQueueAndDelete(String cloudName,FileInfo fileInfo) {
		  fileDao.moveFailedFilesToBkpQueueAndDeleteInLocalForSync(fileInfo,cloudName,true);
		 }
	  
		/**
		 * Returns true as soon as any non-null entry is named "ODB Enabled", ignoring case; null
		 * entries are skipped.
		 */
		private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails){
			boolean isODBEnabled = false;
			for (CloudCustomisableDetails license : licenseDetails) {
				if(license != null && "ODB Enabled".equalsIgnoreCase(license.getName())) {
					isODBEnabled = true;
					break;
				}
			}
			return isODBEnabled;
		}
}
