package com.zallavia.pcbd.dao.impl;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.pg.domain.DriveFileInfo;
import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;

/**
 * The Office 365 backup queue: the batches queued per office policy (ODBBackupBatch, whose status the
 * gateway reports back), the items of each batch (DriveFileInfo, failed ones flagged failedFile),
 * backup images looked up by their Office 365 item id, and the EWS application settings.
 */
@Repository
public class MSUtilDaoImpl implements MSUtilDao {

	static final String PAUSED = "PAUSED";
	static final String DEFERRED = "DEFERRED";
	static final String LICENSE_EXPIRED = "LICENSE_EXPIRED";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action) {
		mongoTemplate.remove(new Query(Criteria.where("actionToDeviceUUID").is(deviceUUID).and("action").is(action)),
				EventHub.class);
	}

	@Override
	public void deleteBatchFromOdServer(ObjectId id, String policyName) {
		mongoTemplate.remove(batchQuery(id, policyName), ODBBackupBatch.class);
	}

	/** cloudProvider is a device type (OUTLOOK, ONEDRIVE, SHAREPOINT); the policies of the matching type. */
	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String cloudProvider) {
		String policyType = "OUTLOOK".equalsIgnoreCase(cloudProvider) ? "EXCHANGE"
				: "ONEDRIVE".equalsIgnoreCase(cloudProvider) ? "ODB" : String.valueOf(cloudProvider);
		return mongoTemplate.find(
				new Query(Criteria.where("policyType").regex("^" + Pattern.quote(policyType) + "$", "i")),
				OfficeBackupPolicy.class);
	}

	/** The newest image of the item, whatever its status. */
	@Override
	public BackUpImage getBackupImageForItemId(int cloudId, String odItemId, String destCollection,
			String deviceUUID) {
		return latestForItem(itemCriteria(odItemId, deviceUUID), destCollection);
	}

	/** The newest file image of the item, for turning a restore link into the item it stands for. */
	@Override
	public BackUpImage getBackupImageForItemIdConversion(int cloudId, String odItemId, String destCollection,
			String deviceUUID) {
		return latestForItem(itemCriteria(odItemId, deviceUUID).and("folder").ne(true), destCollection);
	}

	@Override
	public BackUpImage getBackupImageForItemIdForCP(int cloudId, String odItemId, String destCollection,
			String deviceUUID) {
		return latestForItem(
				itemCriteria(odItemId, deviceUUID).and("folder").ne(true).and("status").ne(BackUpImageDaoImpl.DELETED),
				destCollection);
	}

	/** The newest image of the item that is not marked deleted. */
	@Override
	public BackUpImage getBackupImageForItemIdWOStatus(int cloudId, String odItemId, String destCollection,
			String deviceUUID) {
		return latestForItem(itemCriteria(odItemId, deviceUUID).and("status").ne(BackUpImageDaoImpl.DELETED),
				destCollection);
	}

	/**
	 * The policy's batches; paused, deferred and licence-expired ones only when retryDeferredBatch, for
	 * the overload check that defers every waiting batch.
	 */
	@Override
	public List<ODBBackupBatch> getBatchList(String policyName, boolean retryDeferredBatch) {
		Criteria criteria = Criteria.where("odbPolicyName").is(policyName);
		if (!retryDeferredBatch) {
			criteria.and("status").nin(Arrays.asList(PAUSED, DEFERRED, LICENSE_EXPIRED));
		}
		return mongoTemplate.find(new Query(criteria).with(Sort.by("batchStartTimestamp")), ODBBackupBatch.class);
	}

	/** The policy's first batches by start time, at most limit of them. */
	@Override
	public List<ODBBackupBatch> getBatchList(String policyName, int limit) {
		return mongoTemplate.find(new Query(Criteria.where("odbPolicyName").is(policyName))
				.with(Sort.by("batchStartTimestamp")).limit(limit), ODBBackupBatch.class);
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId, String deviceUUID) {
		return mongoTemplate.find(new Query(batchItems(batchId, deviceUUID)), DriveFileInfo.class);
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoList() {
		return mongoTemplate.findAll(DriveFileInfo.class);
	}

	@Override
	public EWSAppSetting getEwsAppSettingDetail(int cloudId) {
		return mongoTemplate.findOne(new Query(), EWSAppSetting.class);
	}

	@Override
	public DriveFileInfo getFileInfoForBatch(String batchId, String deviceUUID) {
		return mongoTemplate.findOne(new Query(batchItems(batchId, deviceUUID)), DriveFileInfo.class);
	}

	@Override
	public ODBBackupBatch getODBBackupBatch(int cloudId, ObjectId id, String policyName) {
		return mongoTemplate.findOne(batchQuery(id, policyName), ODBBackupBatch.class);
	}

	/** The batch's drive and site items, without the mail items. */
	@Override
	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId, String deviceUUID) {
		return mongoTemplate.find(new Query(batchItems(batchId, deviceUUID).and("mail").ne(true)), DriveFileInfo.class);
	}

	@Override
	public List<DriveFileInfo> getPrevBatchFailedFiles(String deviceUUID) {
		return mongoTemplate.find(new Query(failedItems(deviceUUID)), DriveFileInfo.class);
	}

	/** Moves the device's failed items into the batch, to be tried again with it. */
	@Override
	public void getPrevBatchFailedFilesAndUpdate(String deviceUUID, String batchId) {
		mongoTemplate.updateMulti(new Query(failedItems(deviceUUID)), new Update().set("backupBatchId", batchId),
				DriveFileInfo.class);
	}

	@Override
	public long getTotaFailedlFilesFromPrevBackup(String deviceUUID) {
		return mongoTemplate.count(new Query(failedItems(deviceUUID)), DriveFileInfo.class);
	}

	@Override
	public long getTotalFilesCountByBatchId(String batchId, String deviceUUID) {
		return mongoTemplate.count(new Query(batchItems(batchId, deviceUUID)), DriveFileInfo.class);
	}

	@Override
	public void removeFailedFile(String id) {
		if (ObjectId.isValid(id)) {
			mongoTemplate.remove(new Query(Criteria.where("_id").is(new ObjectId(id)).and("failedFile").is(true)),
					DriveFileInfo.class);
		}
	}

	@Override
	public void saveDriveFileInfo(DriveFileInfo driveFileInfo) {
		mongoTemplate.save(driveFileInfo);
	}

	@Override
	public void saveEwsAppSetting(int cloudId, EWSAppSetting appSetting) {
		mongoTemplate.save(appSetting);
	}

	@Override
	public void updateBatchStatusInOdServer(ObjectId id, String policyName) {
		setBatchStatus(id, policyName, PAUSED);
	}

	@Override
	public void updateDeferedBatchStatusInOdServer(ObjectId id, String policyName) {
		setBatchStatus(id, policyName, DEFERRED);
	}

	@Override
	public void updateLicenseExpiredBatchStatusInOdServer(ObjectId id, String policyName) {
		setBatchStatus(id, policyName, LICENSE_EXPIRED);
	}

	/** Moves every item of the device left from an earlier batch into this batch. */
	@Override
	public void updatePrevBatch(String deviceUUID, String batchId) {
		mongoTemplate.updateMulti(
				new Query(Criteria.where("deviceUUID").is(deviceUUID).and("backupBatchId").ne(batchId)),
				new Update().set("backupBatchId", batchId), DriveFileInfo.class);
	}

	private void setBatchStatus(ObjectId id, String policyName, String status) {
		mongoTemplate.updateFirst(batchQuery(id, policyName), new Update().set("status", status), ODBBackupBatch.class);
	}

	/** Looks in the device's image collection (destCollection, or BackUpImage when empty). */
	private BackUpImage latestForItem(Criteria criteria, String destCollection) {
		return mongoTemplate.findOne(new Query(criteria).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime")),
				BackUpImage.class, BackUpImageDaoImpl.collection(mongoTemplate, destCollection));
	}

	private static Criteria itemCriteria(String odItemId, String deviceUUID) {
		return Criteria.where("odItemId").is(odItemId).and("deviceUUID").is(deviceUUID);
	}

	private static Query batchQuery(ObjectId id, String policyName) {
		return new Query(Criteria.where("_id").is(id).and("odbPolicyName").is(policyName));
	}

	private static Criteria batchItems(String batchId, String deviceUUID) {
		return Criteria.where("backupBatchId").is(batchId).and("deviceUUID").is(deviceUUID);
	}

	private static Criteria failedItems(String deviceUUID) {
		return Criteria.where("deviceUUID").is(deviceUUID).and("failedFile").is(true);
	}
}
