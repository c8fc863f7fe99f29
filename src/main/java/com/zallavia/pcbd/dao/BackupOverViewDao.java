/*
 * Declares the save and in-place updates of a device's DeviceBackupOverView, where updates find
 * the overview by deviceUUID.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.DeviceBackupOverView;

public interface BackupOverViewDao {

	void saveDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView);

	/**
	 * The remaining count is passed and stored as a String, not a number.
	 */
	void updateFilesRemainingInDeviceBackupOverView(int cloudId, String deviceUUID, String noOfFilesRemaining);

	/**
	 * BackupOverViewDaoImpl adds each non-null amount to the stored field and leaves fields passed
	 * as null unchanged.
	 */
	void updateSizeDeviceBackupOverView(int cloudId, String deviceUUID, Long storageUtilized, Long storageInCloud,
			Long latestVersionSize, Long pgCompressedSize);
}
