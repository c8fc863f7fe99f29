/*
 * Declares the gateway's file-queue operations. These cover saving, reading and removing FileInfo
 * records for backup and sync, putting failed or blacklisted users' files back in a queue,
 * resetting the busy flag, and working with collections listed by name.
 */
package com.pg.dao;

import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;

import com.pg.domain.FileInfo;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;

public interface FileDao {

	/**
	 * Two saves: this one with the backup flag and cloud name, saveFileInfoInMongo with the
	 * FileInfo alone.
	 */
	boolean saveFileInfo(FileInfo fileInfo, boolean isBackup, String cloudName);

	boolean saveFileInfoInMongo(FileInfo fileInfo);

	FileInfo getFileFromMainMongoDb(int cloudId, String cloudName, String backupId);

	FileInfo getPgFileFromMongo(int cloudId, String cloudName, String backupId, boolean isBackup);

	/**
	 * Looks a file up by user name, cloud name and id, with the sync flag selecting the sync
	 * variant of the lookup.
	 */
	FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync);

	List<FileInfo> getFilesForSyncUpload(String cloudName);

	long getPgFileCount(int cloudId, String cloudName, String gatewayName);

	long getThreadSize(String cloudName);

	void removeBackupFromTempDb(int cloudId, String cloudName, ObjectId backupId, boolean isBackup);

	void deleteSyncFile(FileInfo fileInfo, String cloudName);

	/**
	 * Same as the overload above plus a gateway name.
	 */
	void deleteSyncFile(FileInfo fileInfo, String cloudName, String gatewayName);

	boolean restoreQueue(FileInfo fileInfo, Cloud cloud);

	boolean restoreSyncQueue(FileInfo fileInfo, Cloud cloud);

	void moveFailedFilesToBkpQueueAndDeleteInLocalForSync(FileInfo fileInfo, String cloudName, boolean isSync);

	void restoreMultiFileForBlackListUser(String userName, Cloud cloud);

	boolean deleteAllBlukryptDbForDeviceUUID(Cloud cloud, String deviceUUID, String userName, String destCollection);

	boolean resetBusyFlag(String cloudName);

	void removeFileInfoForPrevDeltaItem(String driveFileInfoId);

	/**
	 * Returns collection names as a Set, so each name appears once; dropBluCollBasedonBatchstatus
	 * takes one such name.
	 */
	Set<String> getBluKyptCollections();

	void dropBluCollBasedonBatchstatus(String collectionName);

	ConsolidatedImage getConsolImgbyFilenameDevicepathandUsername(int cloudId, String fileName, String devicePath,
			String userName);
}
