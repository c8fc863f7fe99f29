package com.pg.sync.service;

import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;

public interface SyncDownloadService {

  DownloadTO restoreFile(Cloud cloud, String cloudName, String deviceName, String filePath,
      String restoreId, String restoreToPath, String folderPath, String deviceId, String restorePassword,
      boolean isDeleted, boolean isFolderExist);

  DownloadTO restoreFileForPortal(Cloud cloud, String cloudName, String deviceId, String filePath,
      String restoreId, String restoreToPath, String restorePassword, String isDeleted, String userId,
      boolean isResume, HttpServletResponse response, String reqId, String encode,
      boolean isUpdateAndDelete, String userName);

  void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String cloudName,
      HttpServletResponse response, int batchSize, long restoreId, long datasourceId,
      Map<String, Long> restoreStatus, List<FileElement> fileList, boolean sourceUser);

  void downloadFileFromPGForPortal(Cloud cloud, HttpServletResponse response,
      FileInfo fileSearchResult, String reqId, String cloudName, String deviceId,
      BackupFile parentFolderBackupFile, boolean intermittantSyncRestore,
      DownloadFileTO downloadFileTO, boolean isFolder);

  boolean downloadFileFromCloudForPortal(Cloud cloud, String cloudName, String deviceId,
      BackupFile  backupFile, List<String> cloudBackupfilelst, String backupLocationId,HttpServletResponse response,
      boolean isEncrypted, boolean isResume, String userName, DownloadFileTO downloadFileTO, boolean isFolder);
  
  void downloadFolderFromCloudForPortal(Cloud cloud, String cloudName, String deviceId,
      HttpServletResponse response, boolean isResume, DownloadFileTO downloadFile, DownloadTO downloadTO);

  public DownloadTO restoreFolderForPortal(Cloud cloud, String cloudName, String deviceId,
      String folderPath, String restoreToPath, String restorePassword, String isDeleted,
      String isFolderExist, String userId, boolean isUpdate, HttpServletResponse response,
      String requestId, String userName);

  public DownloadTO downloadZipSyncFileForPortal(DownloadFileTO downloadFile, Cloud cloud,
      HttpServletResponse response, String isFolder, boolean isResume,
      String reqId);
  
  
  void downloadFileFromCloudForPortalForAttachment(Cloud cloud, String cloudName, String deviceId,
		  BackUpImage backUpImage, List<String> cloudBackupfilelst, String backupLocationId,
			HttpServletResponse response, boolean isResume, MailAttachment mailAttachment, GraphServiceClient<Request> graphClient);
  

  boolean inPlaceRestoreForExchangeFromCloud(Cloud cloud, String cloudName,
      String deviceId, BackupFile backupFile, String createdDate,
      String requestId, boolean isLatest, String backUpLocationId,
      boolean isAttachment, OfficeBackupPolicy selectBackupPolicies, String userName, boolean isPortal, 
      boolean isResume, String email, RestoreEvents restoreEvent);

  
  boolean inPlaceRestoreAttachmentForExchangeFromCloud(Cloud cloud, String cloudName,
	      String deviceId, BackupFile backupFile, String createdDate,
	      String requestId, boolean isLatest, String backupLocationId,
	      boolean isAttachment, OfficeBackupPolicy selectBackupPolicies, String userName, boolean isPortal, 
	      boolean isResume, String email, boolean isMail);


  boolean inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFile,
      String cloudName, String deviceId, String backupPath, boolean isFolder,
      String userName, CompletionService<BackupFile> completionService,
      String restoreId, boolean fromCloud, String requestId, boolean isResume, boolean isSnapshot, String path, AtomicInteger totalCount, RestoreEvents restoreEvent);

  byte[] downloadFromCloudContactsPhotoForPortal(Cloud cloud, String userName,
		  		String deviceId, BackUpImage backUpImage, List<String>  cloudBackupfilelst,
			  	String backupLocationId, boolean isEncrypted, MailAttachment mailAttachment, GraphServiceClient<Request> graphClient, String reqId);

  boolean inPlaceRestoreForOndriveFromPg(Cloud cloud, BackupFile backupFile,
		FileInfo fileSearchResult, String userName, String deviceName,
		String backupPath, boolean isFolder, OfficeBackupPolicy selectBackupPolicies, boolean fromCloud, 
		boolean isEncrypted, boolean isPortal, CompletionService<BackupFile> completionService, AtomicInteger count, RestoreEvents restoreEvent);

  boolean inPlaceRestoreForContactFromCloud(Cloud cloud, String cloudName, String deviceId,
          BackupFile backupFile, String backupPath, String emailId);

  boolean inPlaceRestoreForCalendarFromCloud(Cloud cloud, String cloudName, String deviceId,
          BackupFile backupFile, String backupPath, String emailId, boolean isFolder);

  boolean inPlaceRestoreForTasksFromCloud(Cloud cloud, String cloudName, String deviceId,
          BackupFile backupFile, String backupPath, String emailId, boolean isFolder,
          List<MailAttachment> taskAttachments, String requestId);

  boolean inPlaceRestoreForSPFromPg(Cloud cloud, BackupFile backupFile, FileInfo fileSearchResult,
      String userName, String cloudName, String backupPath, String createdDate,
      boolean isFolder, boolean isResume, boolean isEncrypted, String requestId);

  boolean isPathInsideMC(int cloudId, String backupLocationId);
  String getMCName(String path);

  boolean downloadMailFromPG(Cloud cloud, String backUpLocationId, String deviceId, BackupFile backupFile,
    		HttpServletResponse response, boolean isEncrypted, boolean isResume,
    		String backupPath, FileInfo fileSearchResult, boolean isFolder, String requestId);

  boolean inPlaceRestoreForOndriveFromPg(Cloud cloud, BackupFile backupFile,
    		FileInfo fileSearchResult, String userName, String deviceName,
    		OfficeBackupPolicy selectBackupPolicies, boolean isResume,
    		boolean isFolder, String requestId);

  boolean inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFile,
    		String cloudName, String deviceId, OfficeBackupPolicy selectBackupPolicies,
    		boolean isResume, boolean isFolder);

  boolean inPlaceRestoreForSPFromCloud(Cloud cloud, BackupFile backupFile,
    		String cloudName, String deviceId, String backupPath, String createdDate,
    		boolean isFolder, boolean isResume, boolean isEncrypted, String requestId);
}
