/*
 * Declares reads and writes of office backup batches (ODBBackupBatch), DriveFileInfo entries,
 * office backup policies, EWSAppSetting, and backup images found by odItemId. Many batch and
 * file-info methods take no cloudId and are keyed only by batchId, deviceUUID, or an ObjectId with
 * policyName.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import org.bson.types.ObjectId;

import com.pg.domain.DriveFileInfo;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;

public interface MSUtilDao {

	void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action);

	/**
	 * Batch deletes and status updates in this interface are keyed by the batch ObjectId together
	 * with policyName.
	 */
	void deleteBatchFromOdServer(ObjectId id, String policyName);

	List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String cloudProvider);

	/**
	 * This method and the next three variants share the same four arguments, so callers choose
	 * among them only by method name.
	 */
	BackUpImage getBackupImageForItemId(int cloudId, String odItemId, String destCollection, String deviceUUID);

	BackUpImage getBackupImageForItemIdConversion(int cloudId, String odItemId, String destCollection,
			String deviceUUID);

	BackUpImage getBackupImageForItemIdForCP(int cloudId, String odItemId, String destCollection, String deviceUUID);

	BackUpImage getBackupImageForItemIdWOStatus(int cloudId, String odItemId, String destCollection,
			String deviceUUID);

	/**
	 * Overloaded: this form takes a retry flag, while the other takes an int limit.
	 */
	List<ODBBackupBatch> getBatchList(String policyName, boolean retryDeferredBatch);

	List<ODBBackupBatch> getBatchList(String policyName, int limit);

	/**
	 * Takes the same batch and device keys as getOneDriveFileInfoFromListForBatchId, but no
	 * cloudId.
	 */
	List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId, String deviceUUID);

	List<DriveFileInfo> getDriveFileInfoList();

	EWSAppSetting getEwsAppSettingDetail(int cloudId);

	DriveFileInfo getFileInfoForBatch(String batchId, String deviceUUID);

	ODBBackupBatch getODBBackupBatch(int cloudId, ObjectId id, String policyName);

	List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId, String deviceUUID);

	List<DriveFileInfo> getPrevBatchFailedFiles(String deviceUUID);

	/**
	 * Returns nothing, so callers read failed files through getPrevBatchFailedFiles.
	 */
	void getPrevBatchFailedFilesAndUpdate(String deviceUUID, String batchId);

	long getTotaFailedlFilesFromPrevBackup(String deviceUUID);

	long getTotalFilesCountByBatchId(String batchId, String deviceUUID);

	/**
	 * Removes a failed-file entry by its String id, not by an ObjectId.
	 */
	void removeFailedFile(String id);

	void saveDriveFileInfo(DriveFileInfo driveFileInfo);

	void saveEwsAppSetting(int cloudId, EWSAppSetting appSetting);

	void updateBatchStatusInOdServer(ObjectId id, String policyName);

	void updateDeferedBatchStatusInOdServer(ObjectId id, String policyName);

	void updateLicenseExpiredBatchStatusInOdServer(ObjectId id, String policyName);

	void updatePrevBatch(String deviceUUID, String batchId);
}
