/*
 * Declares the restore and download operations for backed-up data. These cover restoring file
 * lists from a cloud into a servlet response, building portal downloads, turning a chunk stream
 * into a File, walking folder trees into caller-supplied lists, and restoring mail into PST
 * output. Only signatures appear here. Many operations take a Cloud plus a device or user key, and
 * several pass progress through arguments (counts, a sent-files map, atomic counters) rather than
 * only through the return value.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public interface DownloadService {
  public DownloadTO restoreFileForExternalStorage(
      PciAuthorizationTokenElement tokenElement, String fileName, String folderPath,
      String saltKey, String deviceUUID, String backupId, String gatewayName, boolean overwrite);

  public long countOfFilesToDownload(int count,
      RestoreElement restoreElement, String cloudName);

  /**
   * Progress arrives as arguments (skipValue, count, downloadedCount) together with a mutable
   * sentFiles map, and a long comes back. The two variants below take the same core arguments plus
   * further flags and a request id.
   */
  public long restoreFilesFromCloud(Cloud cloud, List<RestoreElement> restoreElementList,
      String userName, HttpServletResponse response, int skipValue, long count,
      long downloadedCount, Map<String, Long> sentFiles, boolean encode, String pointInTime);

  public long restoreFilesFromCloudNew(Cloud cloud, List<RestoreElement> restoreElementList, String userName, HttpServletResponse response, int skipValue,
      long count, long downloadedCount, Map<String, Long> sentFiles, String pointInTime, boolean encode, String destinationPath, boolean isRestoreDeleted, 
      boolean skipFolderCheckForParentRestore, String requestId);

  public long restoreFilesFromCloudNew1(Cloud cloud, List<RestoreElement> restoreElementList,
      String userName, HttpServletResponse response, int skipValue, long count,
      long downloadedCount, Map<String, Long> sentFiles, String immediateFolderLevel, boolean encode, String pointInTime, boolean restoreDeleted,
      boolean isSync, boolean scanRestoreFiles, String requestId);

  public DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFile, Cloud cloud,
      String cloudName, HttpServletResponse response, String browserType, boolean isView);

  public byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFile, Cloud cloud,
      String cloudName, String userName);

  /**
   * Reads from a BufferedInputStream the caller has already opened and returns a File rather than
   * bytes, with the chunk file, chunk number and chunk detail passed alongside.
   */
  public File getDecryptedFileForPortal(String encryptFileServer, String fileServerUserName,
      String restoreId, String filePath, BufferedInputStream bufferedInputStream,
      String fileServerPath, String cloudName, ChunkFile chunkFile, int chunkNo,
      ChunkDetail chunkDetail);

  public DownloadTO restoreFolderForPortal(Cloud cloud, String cloudName, String deviceId, String folderPath, String restoreToPath,
      String restorePassword, String isDeleted, String isFolderExist, String userId, boolean isUpdate,
      HttpServletResponse response, String userName);

  public DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFile, Cloud cloud,
      HttpServletResponse response, String browserType, boolean includeDeleted, boolean folderSearch);
  
  public BackupFile getBackupFileForId(int cloudId, String userName, String backupLocationId); 
  
	/**
	 * Returns nothing, so any children found can reach the caller only through the
	 * finalBackupImages list it passes in or through other side effects. The Latest variant below
	 * fills a List<RestoreBackUpImage> instead.
	 */
	public void getAllFolderChildrenByDevicePath(String cloudName, String userName, String folderPath,
			Device device, int cloudId, List<BackUpImage> finalBackupImages, boolean includeDeleted);
	
	 public BackUpImage getBackupImageForId(int cloudId, Device device, String backupLocationId);
	
	public List<BackUpImage> getBackupFilesForBasePath(int cloudId, String deviceUUID, 
	      String basePath, Device device, String userName);

	public List<BackUpImage> getBaseFoldersForDevice(int cloudId, Device device);

	public FileInfo getFileFromPG(int cloudId, String userName, String backupId); 

	public void getAllFolderChildrenByDevicePathLatest(String cloudName, String userName, String folderPath,
			Device device, int cloudId, List<RestoreBackUpImage> finalBackupImages, boolean includeDeleted);
	
	public List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int cloudId, Device device);

  public List<RestoreBackUpImage> getBackupFilesForBasePathLatest(int cloudId, String userName, String deviceUUID, Device device,
      String basePath);

  public DownloadTO downloadPstBackupFolderForPortal(DownloadFileTO downloadFile, Cloud cloud,
      HttpServletResponse response, String isFolder, String pstBatchId, boolean includeDeleted);
  
  /**
   * Like the folder walkers above, it returns nothing and takes a List<BackUpImage> to add to,
   * keyed here by a backup folder id and a long timestamp.
   */
  public void getLatestFolderListRecursive(int cloudId, String deviceId, Device device,
      String backupFolderId, long restoreTimeStamp, List<BackUpImage> backupImages);
  
  public void updateModifiedTimeForFileAndParentFolder(DownloadFileTO downloadFile, Cloud cloud,
      long timeStamp, String mcName, boolean pathInsideMC);
  
  public String createPstLatest(String restorePath, String targetPath, String extension, String userName);
  
	/**
	 * restoredFiles and restoredSize are AtomicInteger objects held by the caller, so updates made
	 * through them stay visible after return and can be made atomically from several threads.
	 */
	public void restoreMailsForPst(Cloud cloud, HttpServletResponse response, DownloadFileTO downloadFile,
			String deviceUUID, String devicePath, File downloadDir, String restoreBatchId, String restorePath,
			BackupBatch backupBatch, AtomicInteger restoredFiles, AtomicInteger restoredSize, String pstBatchId, RestoreEvents restoreEvent);

	/**
	 * Unlike restoreMailsForPst, this takes a running folderSize and returns a long, so a value
	 * can flow back through the return instead of through shared counters.
	 */
	public long restoreMailForBackupFolder(Cloud cloud, DownloadFileTO downloadFile, String deviceUUID,
			String basePath, File downloadDir, List<BackUpImage> backUpImages, long folderSize,
			String restorePath, String restoreBatchId, boolean includeDeleted, Device device, BackupBatch backupBatch);
	
	public BackUpImage getPresentBackupImageForFilePathNameMd5(int cloudId, Device device,
			BackUpImage backUpImage);
	
  public void deleteRestoredFiles(int cloudId, String deviceId, String restoreID, String path);
}
