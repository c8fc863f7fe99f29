/*
 * Declares restore and download operations for synced data: portal downloads written to a servlet
 * response, zip and folder downloads, attachment and contact-photo retrieval through a Microsoft
 * Graph client, and in-place restores of mail, contacts, calendar, tasks, drive files and list
 * items. Only signatures appear, and every member is implicitly public and abstract. Each in-place
 * restore method returns a boolean, while one drive restore also takes a CompletionService and an
 * AtomicInteger from its caller.
 */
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

  DownloadTO restoreFile(Cloud cloud, String cloudName, String userName, String fileName,
      String folderPath, String saltKey, String deviceUUID, String syncRevisionId, String gatewayName,
      boolean isDeleted, boolean isFolderExist);

  DownloadTO restoreFileForPortal(Cloud cloud, String cloudName, String userName, String fileName,
      String filePath, String saltKey, String deviceUUID, String syncRevisionId, String gatewayName,
      boolean isResume, HttpServletResponse response, String browserType, String fileUser,
      boolean isView, String token);

  /**
   * Returns void, unlike the long-returning method of the same name in DownloadService, so results
   * come back only through the passed-in sentFiles map and fileList or through side effects.
   */
  void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userName,
      HttpServletResponse response, int skipValue, long count, long downloadedCount,
      Map<String, Long> sentFiles, List<FileElement> fileList, boolean officeProduct);

  void downloadFileFromPGForPortal(Cloud cloud, HttpServletResponse response,
      FileInfo fileInfo, String reqId, String cloudName, String deviceId,
      BackupFile parentFolderBackupFile, boolean intermittantSyncRestore,
      DownloadFileTO downloadFileTO, boolean isFolder);

  /**
   * Returns a boolean, while downloadFileFromPGForPortal above returns nothing. Both take the
   * DownloadFileTO and an isFolder flag.
   */
  boolean downloadFileFromCloudForPortal(Cloud cloud, String cloudName, String deviceId,
      BackupFile  backupFile, List<String> cloudBackupfilelst, String backupLocationId,HttpServletResponse response,
      boolean isEncrypted, boolean isResume, String userName, DownloadFileTO downloadFileTO, boolean isFolder);
  
  void downloadFolderFromCloudForPortal(Cloud cloud, String cloudName, String deviceId,
      HttpServletResponse response, boolean isResume, DownloadFileTO downloadFile, DownloadTO downloadTO);

  public DownloadTO restoreFolderForPortal(Cloud cloud, String cloudName, String userName,
      String fileName, String filePath, String saltKey, String deviceUUID,
      String syncRevisionId, String gatewayName, boolean isUpdate, HttpServletResponse response,
      String browserType, String fileUser);

  public DownloadTO downloadZipSyncFileForPortal(DownloadFileTO downloadFile, Cloud cloud,
      HttpServletResponse response, String isFolder, boolean restoreDeleted,
      String syncRevisionId);
  
  
  /**
   * Takes an existing GraphServiceClient parameterised with OkHttp's Request, so the caller
   * creates and holds the Graph client, and one client can be passed to several calls.
   */
  void downloadFileFromCloudForPortalForAttachment(Cloud cloud, String cloudName, String deviceId,
		  BackUpImage backUpImage, List<String> cloudBackupfilelst, String backupLocationId,
			HttpServletResponse response, boolean isResume, MailAttachment mailAttachment, GraphServiceClient<Request> graphClient);
  

  boolean inPlaceRestoreForExchangeFromCloud(Cloud cloud, String userName,
      String mailbox, BackupFile backupFile, String folderId,
      String destCollection, boolean createMailLinkEnabled, String graphUserId,
      boolean restoreLinks, OfficeBackupPolicy policy, String previousItemId, boolean removePrevious, 
      boolean inPlace, String path, RestoreEvents restoreEvent);

  
  boolean inPlaceRestoreAttachmentForExchangeFromCloud(Cloud cloud, String userName,
	      String mailbox, BackupFile backupFile, String folderId,
	      String destCollection, boolean isLatest, String graphUserId,
	      boolean isAttachment, OfficeBackupPolicy policy, String previousItemId, boolean isPortal, 
	      boolean isResume, String mailFolderPath, boolean pathChanged);


  /**
   * The CompletionService and the submitted counter are both passed in, so any tasks queued on
   * that service, and the count kept in that counter, stay visible to the caller after this
   * returns.
   */
  boolean inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFile,
      String destinationPath, String driveUserName, String driveOrSiteId, boolean c2cRestore,
      String target, CompletionService<BackupFile> completionService,
      String listId, boolean inPlace, String sourceDriveId, boolean singleFileRestore, boolean folderRestore, String restoreFolder, AtomicInteger submitted, RestoreEvents restoreEvent);

  /**
   * Returns the content as a byte array and takes no servlet response, matching the return type of
   * downloadContactsPhotoForPortal in DownloadService.
   */
  byte[] downloadFromCloudContactsPhotoForPortal(Cloud cloud, String userName,
		  		String deviceId, BackUpImage backUpImage, List<String>  cloudBackupfilelst,
			  	String backupLocationId, boolean isEncrypted, MailAttachment mailAttachment, GraphServiceClient<Request> graphClient, String reqId);

  /**
   * First of two overloads with this name. This one adds driveId, link, encryption, in-place and
   * concurrency arguments, while the shorter one takes isResume, isFolder and a request id
   * instead.
   */
  boolean inPlaceRestoreForOndriveFromPg(Cloud cloud, BackupFile backupFile,
		FileInfo fileInfo, String destinationPath, String driveUserName,
		String driveId, boolean c2cRestore, OfficeBackupPolicy policy, boolean restoreLinks, 
		boolean isEncrypted, boolean inPlace, CompletionService<BackupFile> completionService, AtomicInteger submitted, RestoreEvents restoreEvent);

  boolean inPlaceRestoreForContactFromCloud(Cloud cloud, String userName, String mailbox,
          BackupFile backupFile, String destCollection, String previousItemId);

  boolean inPlaceRestoreForCalendarFromCloud(Cloud cloud, String userName, String mailbox,
          BackupFile backupFile, String destCollection, String previousItemId, boolean differentDestination);

  boolean inPlaceRestoreForTasksFromCloud(Cloud cloud, String userName, String mailbox,
          BackupFile backupFile, String destCollection, String previousItemId, boolean differentDestination,
          List<MailAttachment> taskAttachments, String path);

  boolean inPlaceRestoreForSPFromPg(Cloud cloud, BackupFile backupFile, FileInfo fileInfo,
      String destinationPath, String userName, String siteId, String listId,
      boolean isFolder, boolean isResume, boolean isEncrypted, String requestId);

  /**
   * These two yield a boolean and a String, the same types as the pathInsideMC and mcName
   * arguments of updateModifiedTimeForFileAndParentFolder in DownloadService.
   */
  boolean isPathInsideMC(int cloudId, String path);
  String getMCName(String path);

  /**
   * Returns a boolean and takes the FileInfo search result and a backup path alongside the resume,
   * encryption and folder flags.
   */
  boolean downloadMailFromPG(Cloud cloud, String backUpLocationId, String deviceId, BackupFile backupFile,
    		HttpServletResponse response, boolean isEncrypted, boolean isResume,
    		String backupPath, FileInfo fileSearchResult, boolean isFolder, String requestId);

  boolean inPlaceRestoreForOndriveFromPg(Cloud cloud, BackupFile backupFile,
    		FileInfo fileInfo, String destinationPath, String driveUserName,
    		OfficeBackupPolicy policy, boolean isResume,
    		boolean isFolder, String requestId);

  /**
   * Shorter overload of inPlaceRestoreForOndriveFromCloud, with no CompletionService or counter,
   * so nothing in its signature lets the caller collect per-file results.
   */
  boolean inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFile,
    		String destinationPath, String driveUserName, OfficeBackupPolicy policy,
    		boolean isResume, boolean isFolder);

  /**
   * Takes the same arguments as inPlaceRestoreForSPFromPg except the FileInfo.
   */
  boolean inPlaceRestoreForSPFromCloud(Cloud cloud, BackupFile backupFile,
    		String destinationPath, String userName, String siteId, String listId,
    		boolean isFolder, boolean isResume, boolean isEncrypted, String requestId);
}
