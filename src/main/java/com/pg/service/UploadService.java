/*
 * Declares the persistence operations the upload and backup flow uses: backup policies, mini
 * clouds and event hubs, file info for backup and sync, backup images and their versions,
 * content-chunk tables keyed by a table-name hash, restore points, and storage and billing
 * information.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MSStoargeInfo;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.RestorePoint;

import java.util.List;

import org.bson.types.ObjectId;

public interface UploadService {

	boolean isStopBackupBasedOnBlobFuse(int cloudId, Cloud cloud);

	BackupPolicy getBackupPolicyForUser(int cloudId, String userName);

	MiniCloud getMiniCloudById(int cloudId, String miniCloudId);

	List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID);

	boolean saveFileInfo(String cloudName, String userName, FileInfo fileInfo);

	boolean saveFileInfoForSync(String cloudName, String gatewayName, FileInfo fileInfo);

	void removeBackupFile(int cloudId, String backupId, String destCollection);

	void removeSyncFile(int cloudId, String syncRevisionId, String consolidatedImageId);

	void removeSyncBackUpImage(int cloudId, String syncBackUpImageId);

	/**
	 * Backup ids appear as BSON ObjectId here and in deleteFileInfoFromReBackup, but as String in
	 * getBackupFile and removeBackupFile, so callers convert between the two forms.
	 */
	BackUpImage getBkpFileByIdAndDevice(int cloudId, ObjectId backupId, Device device);

	List<BackUpImage> getVersions(int cloudId, String cloudName, String fileName, String filePath, Device device);

	void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device);

	void deleteFileInfoFromReBackup(String cloudName, ObjectId backupId);

	BackupFile getBackupFile(String userName, String cloudName, String backupId, String gatewayName);

	void deleteBackupFile(String userName, String cloudName, String backupId, String gatewayName);

	FileInfo getBackupFileInfo(String cloudName, String userName, String sourceName, String backupId);

	FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync);

	ContentChunkFile getContentChunkFileInfo(String tableNameHash, String chunkFileName, String cloudName);

	void saveContentChunkFileInfo(String cloudName, String tableNameHash, ContentChunkFile contentChunkFile,
			boolean isUpdate);

	void removeContentChunkFileByName(String chunkFileName, String tableNameHash, String cloudName);

	void removeContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String tableNameHash, String cloudName);

	void deleteTablenChunkEntriesIfExistsWithSameHash(String tableNameHash);

	/**
	 * Takes an int skip, which callers can advance to page through the files of one status.
	 */
	List<ContentChunkFile> getFilesForContentChnkStatus(String tableNameHash, String status, int skip);

	void updateStatusOfContentChnkFile(String userName, ContentChunkFile contentChunkFile, String tableNameHash,
			List<ContentChunkFile> noContentChunkFileList, String batchId);

	void removeContentChunkTableFromMongo(String tableNameHash, String tableType);

	void moveChunkDetailFromTempColl(String tableNameHash);

	/**
	 * Takes and returns a StringBuilder, so the caller's builder can be appended to and handed
	 * back.
	 */
	StringBuilder checkOdbFolders(Cloud cloud, StringBuilder response);

	void uploadServerLogsToCloud(Cloud cloud, String id);

	List<RestorePoint> getRestorePoints(Device device, String startDateTime, String endDateTime);

	/**
	 * Returns nothing, so the caller is not told whether a backup was triggered.
	 */
	void triggerBackupSafely(int cloudId, User user);

	MSStoargeInfo getMSStorageInfo(int cloudId);

	/**
	 * Takes only a billing tenant id, with no cloud id.
	 */
	void addMSBillingTenant(String billingTenantId);
}
