/*
 * Declares the operations for moving gateway-held sync files into a cloud and tidying up
 * afterwards. These cover uploading, deleting uploaded or failed files, listing pending FileInfo
 * entries and looking up consolidated images and revisions. deleteUploadedFiles is overloaded: one
 * form takes a gateway name and the other does not.
 */
package com.pg.sync.service;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;

import java.util.List;

import org.bson.types.ObjectId;

public interface SyncCloudUploadService {

	boolean uploadAllSyncFilesToCloud(String cloudName, FileInfo fileInfo, String gatewayName, Cloud cloudTemp);

	void removeBackupFromTempDb(Cloud cloud, ObjectId backupId);

	void deleteUploadedFiles(FileInfo fileInfo, String cloudName, String gatewayName);

	long getThreadSize(String cloudName);

	void deleteFile(Cloud cloud, BackupFile backupFile);

	FileInfo getFileFromPG(String cloudName, String id, boolean sync);

	List<FileInfo> getFilesForUpload(String cloudName);

	void deleteUploadedFiles(FileInfo fileInfo, String cloudName);

	ConsolidatedImage getConsolImgbyFilenameDevicepathandUsername(int cloudId, String fileName, String devicePath,
			String userName);

	boolean isRevisionExistforConsId(int cloudId, ObjectId consolidatedImageId);

	void moveSyncFailedFilesToBkpQueueAndDelete(String cloudName, FileInfo fileInfo);
}
