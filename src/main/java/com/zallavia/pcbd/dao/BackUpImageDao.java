/*
 * Declares reads and writes of backup images and backup batches. BackUpImageDaoImpl stores each
 * image in the device's destCollection when it is non-empty, and otherwise in the BackUpImage
 * collection. Its "latest" reads keep the newest image per name by lastServerModifiedTime.
 */
package com.zallavia.pcbd.dao;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.types.ObjectId;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;

public interface BackUpImageDao {

	void deleteBackupFile(int cloudId, ObjectId backupId, Device device);

	/**
	 * In BackUpImageDaoImpl this form delegates to the three-argument form, so cloudName does not
	 * change which image is removed.
	 */
	void deleteBackupFile(int cloudId, String cloudName, ObjectId backupId, Device device);

	/**
	 * BackUpImageDaoImpl returns null, without throwing, when batchId is not a valid ObjectId.
	 */
	BackupBatch getBackupBatchById(int cloudId, String batchId);

	String getBackupBatchStatusById(int cloudId, String batchId);

	/**
	 * Returns the id of the newest non-folder image with this checksum for the user, or null when
	 * there is none.
	 */
	String getBackupIDForMd5(int cloudId, String userName, String md5Checksum);

	/**
	 * A restoreDataBefore of 0 or less puts no time bound on the count.
	 */
	long getCountOfBackupFilesForGivenPathfromBackupImageForExchange(int cloudId, String cloudName, String path,
			Device device, boolean allFiles, long restoreDataBefore);

	List<BackUpImage> getLatestFoldersRecursive(int cloudId, String cloudName, Device device, String folderPath);

	List<BackUpImage> getLatestFoldersRecursiveForExchange(int cloudId, String cloudName, Device device,
			String folderPath, boolean present);

	List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(int cloudId, String cloudName, String folderPath,
			Device device, boolean isExchange, String restoreTill, boolean restoreDeletedFiles);

	/**
	 * skipValue is both input and output: after a page of 100, a value of 0 becomes 100. An empty
	 * list means nothing is left from that offset on.
	 */
	List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImageForExchange(int cloudId, String cloudName,
			String folderPath, Device device, boolean isExchange, String restoreTill, boolean restoreDeletedFiles,
			AtomicInteger skipValue);

	/**
	 * Returns 0 when no Device has deviceId, so an unknown device and an empty device look the
	 * same.
	 */
	long getTotalSizeUsedByUserForDevice(int cloudId, String userName, ObjectId deviceId);

	/**
	 * BackUpImageDaoImpl copies the device's UUID onto an image that has none before saving.
	 */
	void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device);

	void updateAzureFileStatusinBackupImageTable(int cloudId, String cloudName, ObjectId backupId,
			String storagePlace, Device device);

	/**
	 * Takes no Device, so BackUpImageDaoImpl updates only the default BackUpImage collection.
	 */
	void updateGatewayInBackupImage(int cloudId, ObjectId backupId, String gatewayName);

	/**
	 * An invalid backupId is ignored, and an empty destCollection falls back to the default
	 * collection.
	 */
	void updateLInkGen(String backupId, String destCollection, boolean linkGenerated);

	void updateOdItemId(int cloudId, ObjectId backupId, String odItemId, String destCollection);
}
