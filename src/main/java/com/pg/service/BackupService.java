/*
 * Declares backup operations for a cloud and device: uploading an external file, listing backed-up
 * images under a device path, and running a detection script on a file.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;
import com.pg.element.BackupElement;
import com.pg.element.FileUploadDetailsElement;

import java.io.File;
import java.util.List;

public interface BackupService {

	FileUploadDetailsElement uploadExternalFileToBackUp(int cloudId, String cloudName, BackupElement backupElement,
			Device device, String userUnderLegalHold, boolean isFullBackup, boolean isEncrypted);

	/**
	 * The point-in-time timestamp arrives as a String, next to the firstLevelOnly and
	 * restoreDeletedFile flags.
	 */
	List<BackUpImage> getChildrenForAgent(int cloudId, String cloudName, String devicePath, Device device,
			boolean firstLevelOnly, String pointInTimeRestoreTimeStamp, boolean restoreDeletedFile);

	boolean runRwDetectionScript(File inputFile);
}
