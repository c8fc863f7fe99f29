/*
 * Declares the backup-file reads: a batch by id, every version of a file on a device, the device
 * UUID holding an image, and one image as a BackupFile.
 */
package com.pg.dao;

import java.util.List;

import com.pg.domain.BackupFile;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;

public interface BackupFileDao {

	BackupBatch getBackupBatch(int cloudId, String cloudName, String batchId);

	List<BackUpImage> getAllVersionsFromBackupImage(int cloudId, String devicePath, String fileName, Device device);

	String getDeviceUUIDForId(int cloudId, String cloudName, String userName, String id);

	/**
	 * withChunks decides whether the returned BackupFile carries its chunk list.
	 */
	BackupFile getBackupFilesForId(int cloudId, String cloudName, String userName, Device device, String id,
			boolean withChunks);
}
