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
      PciAuthorizationTokenElement pciAuthorizationTokenElement, String userToken, String userName,
      String deviceName, String folderPath, String restoreId, String cloudName, boolean overwrite);

  public long countOfFilesToDownload(int count,
      RestoreElement restoreElement, String cloudName);

  public long restoreFilesFromCloud(Cloud cloud, List<RestoreElement> restoreElementList,
      String cloudName, HttpServletResponse response, int batchSize, long restoreId,
      long datasourceId, Map<String, Long> restoreStatus, boolean sourceUser, String userName);

  public long restoreFilesFromCloudNew(Cloud cloud, List<RestoreElement> restoreElementList, String cloudName, HttpServletResponse response, int batchSize,
      long restoreId, long datasourceId, Map<String, Long> restoreStatus, String userName, boolean sourceUser, String destinationPath, boolean isRestoreDeleted, 
      boolean skipFolderCheckForParentRestore, String requestId);

  public long restoreFilesFromCloudNew1(Cloud cloud, List<RestoreElement> restoreElementList,
      String cloudName, HttpServletResponse response, int batchSize, long restoreId,
      long datasourceId, Map<String, Long> restoreStatus, String userName, boolean sourceUser, String destinationPath, boolean ONLY_FROM_S3,
      boolean backupStorageAvailalbe, boolean skipFolderCheckForParentRestore, String requestId);

  public DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFile, Cloud cloud,
      String deviceId, HttpServletResponse response, String cloudName, boolean encoded);

  public byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFile, Cloud cloud,
      String deviceName, String userName);

  public File getDecryptedFileForPortal(String encryptFileServer, String fileServerUserName,
      String restoreId, String filePath, BufferedInputStream bufferedInputStream,
      String fileServerPath, String cloudName, ChunkFile chunkFileName, int chunkNo,
      ChunkDetail chunkDetail);

  public DownloadTO restoreFolderForPortal(Cloud cloud, String cloudName, String deviceId, String folderPath, String restoreToPath,
      String restorePassword, String isDeleted, String isFolderExist, String userId, boolean isUpdate,
      HttpServletResponse response, String userName);

  public DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFile, Cloud cloud,
      HttpServletResponse response, String cloudName, boolean isFolder, boolean encode);
  
  public BackupFile getBackupFileForId(int cloudId, String userName, String backupLocationId); 
  
	public void getAllFolderChildrenByDevicePath(String backUpLocationId, String folderPath, String deviceUUID,
			Device device, int cloudId, List<BackUpImage> finalBackupImages, boolean withContent);
	
	 public BackUpImage getBackupImageForId(int cloudId, Device device, String backupLocationId);
	
	public List<BackUpImage> getBackupFilesForBasePath(int cloudId, String deviceUUID, 
	      String driveLetter, Device device, String userName);

	public List<BackUpImage> getBaseFoldersForDevice(int cloudId, Device device);

	public FileInfo getFileFromPG(int cloudId, String referenceId, String versionStr); 

	public void getAllFolderChildrenByDevicePathLatest(String backUpLocationId, String folderPath, String deviceUUID,
			Device device, int cloudId, List<RestoreBackUpImage> finalBackupImages, boolean withContent);
	
	public List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int cloudId, Device device);

  public List<RestoreBackUpImage> getBackupFilesForBasePathLatest(int cloudId, String userName, String deviceUUID, Device device,
      String basePath);

  public DownloadTO downloadPstBackupFolderForPortal(DownloadFileTO downloadFile, Cloud cloud,
      HttpServletResponse response, String isFolder, String cloudName, boolean isEncoded);
  
  public void getLatestFolderListRecursive(int cloudId, String deviceId, Device device,
      String backupFolderId, long restoreTimeStamp, List<BackUpImage> backupImages);
  
  public void updateModifiedTimeForFileAndParentFolder(DownloadFileTO downloadFile, Cloud cloptudObj,
      long timeStamp, String deviceId, boolean isFolder);
  
  public String createPstLatest(String userName, String backupLocationId, String drivePath, String cloudName);
  
	public void restoreMailsForPst(Cloud cloud, HttpServletResponse response, DownloadFileTO downloadFile,
			String deviceUUID, String cloudName, File pstFile, String backupFolderId, String backupLocationId,
			BackupBatch backupBatch, AtomicInteger folderCount, AtomicInteger messageCount, String reqId, RestoreEvents restoreEvent);

	public long restoreMailForBackupFolder(Cloud cloud, DownloadFileTO downloadFile, String deviceUUID,
			String cloudName, File pstFile, List<BackUpImage> backUpImages, long restoreTimeStamp,
			String backupFolderId, String backupLocationId, boolean isEncrypted, Device device, BackupBatch backupBatch);
	
	public BackUpImage getPresentBackupImageForFilePathNameMd5(int clouId, Device activeDevice,
			BackUpImage bui);
	
  public void deleteRestoredFiles(int cloudId, String deviceId, String restoreID, String path);
}
