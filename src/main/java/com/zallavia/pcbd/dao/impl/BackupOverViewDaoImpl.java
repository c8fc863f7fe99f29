/*
 * Keeps one DeviceBackupOverView document per save path and finds it by deviceUUID through
 * byDevice. Saving reuses the stored document's id so that a fresh object replaces the existing
 * one. The two update methods change fields of only the first matching document and never create
 * one.
 */
package com.zallavia.pcbd.dao.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.domain.DeviceBackupOverView;

@Repository
public class BackupOverViewDaoImpl implements BackupOverViewDao {

	/**
	 * The single MongoTemplate for every call here. The collection comes from the
	 * DeviceBackupOverView mapping, since no call names one.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	/** A device has one overview: a new one without id replaces the stored one of its device. */
	@Override
	public void saveDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView) {
		// MongoTemplate.save inserts when the id is null and replaces by id otherwise, so copying
		// the stored id is what turns a new object into a replacement.
		if (deviceBackupOverView.getId() == null) {
			DeviceBackupOverView stored = mongoTemplate.findOne(byDevice(deviceBackupOverView.getDeviceUUID()),
					DeviceBackupOverView.class);
			if (stored != null) {
				deviceBackupOverView.setId(stored.getId());
			}
		}
		// This replaces the whole document, so stored fields the new object lacks are not kept.
		mongoTemplate.save(deviceBackupOverView);
	}

	@Override
	public void updateFilesRemainingInDeviceBackupOverView(int cloudId, String deviceUUID, String noOfFilesRemaining) {
		// updateFirst does not upsert, so a device with no stored overview gets no document from
		// this call.
		mongoTemplate.updateFirst(byDevice(deviceUUID), new Update().set("noOfFilesRemaining", noOfFilesRemaining),
				DeviceBackupOverView.class);
	}

	/** Each non-null value is a change added to the stored amount (negative to reduce it). */
	@Override
	public void updateSizeDeviceBackupOverView(int cloudId, String deviceUUID, Long storageUtilized,
			Long storageInCloud, Long latestVersionSize, Long pgCompressedSize) {
		Update update = new Update();
		// For example, a storageUtilized of -500 with the other three null becomes a single $inc
		// that lowers a stored 2000 to 1500.
		inc(update, "storageUtilized", storageUtilized);
		inc(update, "storageInCloud", storageInCloud);
		inc(update, "latestVersionSize", latestVersionSize);
		inc(update, "pgCompressedSize", pgCompressedSize);
		// When all four amounts are null the update holds no operations, so no write is sent.
		if (!update.getUpdateObject().isEmpty()) {
			mongoTemplate.updateFirst(byDevice(deviceUUID), update, DeviceBackupOverView.class);
		}
	}

	private static void inc(Update update, String field, Long change) {
		// A null amount is skipped rather than added as 0, which leaves that field out of the
		// update entirely.
		if (change != null) {
			update.inc(field, change);
		}
	}

	/**
	 * Matches on deviceUUID alone, so if several documents share it, findOne and updateFirst each
	 * act on just one of them.
	 */
	private static Query byDevice(String deviceUUID) {
		return new Query(Criteria.where("deviceUUID").is(deviceUUID));
	}
}
