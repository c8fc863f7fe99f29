/*
 * Declares reads and writes for sync files (BackupFile), backup images (BackUpImage) and chunk
 * records (ChunkDetail), plus the cloud's CloudSettings. Several chunk reads share the argument
 * set md5, dedupVal, userName, latestFirst and caseInsensitive. They differ in whether they return
 * one ChunkDetail or a list. The chunk-saving methods take a backup id and a list of ChunkFile and
 * return the resulting BackUpImage.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import org.bson.types.ObjectId;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;

public interface ExternalStorageBackupFileDao {

	/**
	 * Removes a sync file found by its name and path, whereas deleteSyncFiles targets an ObjectId.
	 */
	void deleteSyncFile(int cloudId, String cloudName, String userName, String fileName, String filePath);

	void deleteSyncFiles(int cloudId, ObjectId id, String cloudName);

	void deleteUnReferencedChunks(int cloudId);

	BackupFile getBackupFile(int cloudId, String cloudName, String userName, String backupId);

	BackUpImage getBackupFileById(int cloudId, Device device, String backupId);

	BackupFile getBackupFileBydeviceUUID(int cloudId, Device device);

	/**
	 * skipValue is a plain int passed by value, so the callee cannot advance it. The caller must
	 * add the page size itself between calls, unlike the AtomicInteger paging in BackUpImageDao.
	 */
	List<BackupFile> getBackupFiles(int cloudId, String cloudName, String userName, int skipValue);

	List<BackUpImage> getBackupFilesForBasePathSkipValue(int cloudId, String cloudName, String userName,
			Device device, String basePath, int skipValue);

	BackUpImage getBackupImageForId(int cloudId, String backupId, Device device);

	/**
	 * getChunkDetailForMd51, getChunkDetailForMd5ForRestore, getChunkDetailForMd5ToUpload,
	 * getChunkDetailListForMd5 and getChunkForUpdateRefCount all take these same six arguments, so
	 * a change to one signature usually touches all five.
	 */
	ChunkDetail getChunkDetailForMd51(int cloudId, String md5, String dedupVal, String userName,
			boolean latestFirst, boolean caseInsensitive);

	/**
	 * A narrower lookup that uses only md5 and userName, with no dedupVal or ordering flags.
	 */
	ChunkDetail getChunkDetailForMd5AndUserName(int cloudId, String md5, String userName);

	List<ChunkDetail> getChunkDetailForMd5ForRestore(int cloudId, String md5, String dedupVal, String userName,
			boolean latestFirst, boolean caseInsensitive);

	List<ChunkDetail> getChunkDetailForMd5ToUpload(int cloudId, String md5, String dedupVal, String userName,
			boolean latestFirst, boolean caseInsensitive);

	/**
	 * Adds productType to the md5 and userName keys.
	 */
	ChunkDetail getChunkDetailForMd5UserNameAndProductType(int cloudId, String md5, String userName,
			String productType);

	List<ChunkDetail> getChunkDetailListForMd5(int cloudId, String md5, String dedupVal, String userName,
			boolean latestFirst, boolean caseInsensitive);

	ChunkDetail getChunkForUpdateRefCount(int cloudId, String md5, String dedupVal, String userName,
			boolean latestFirst, boolean caseInsensitive);

	CloudSettings getCloudSettings(int cloudId);

	/**
	 * Counts as long, while getchunkFileCountForGivenPath returns an int.
	 */
	long getCountOfTheTable(int cloudId, String cloudName, String userName);

	BackupFile getLastBackupFile(int cloudId, String cloudName, String userName);

	BackUpImage getLastUploadedBackupFileBydeviceUUID(int cloudId, Device device);

	/**
	 * Identifies the store through a User and a MiniCloud rather than a Device, in the same way as
	 * SyncBackUpImageDAO.
	 */
	BackUpImage getSyncBackUpImageForId(int cloudId, String backupId, User user, MiniCloud miniCloud);

	BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id);

	/**
	 * This overload finds the sync file by name and path, whereas the four-argument form uses an
	 * id string.
	 */
	BackupFile getSyncFile(int cloudId, String cloudName, String userName, String fileName, String filePath);

	BackupFile getSyncFileForMd5(int cloudId, String cloudName, String fileName, String md5);

	int getchunkFileCountForGivenPath(int cloudId, String cloudName, String userName, String cloudStoragePath);

	void saveChunkDetail(int cloudId, ChunkDetail chunkDetail);

	/**
	 * The fuller form of saveChunksForBackup. It also takes compressed, device, user, miniCloud
	 * and isSync, and returns the BackUpImage.
	 */
	BackUpImage saveChunksAndUpdateStorageForBackup(int cloudId, ObjectId backupId, List<ChunkFile> chunkFiles,
			boolean compressed, Device device, User user, MiniCloud miniCloud, boolean isSync);

	BackUpImage saveChunksForBackup(int cloudId, ObjectId backupId, List<ChunkFile> chunkFiles, boolean compressed);

	void saveSyncFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile);
}
