package com.zallavia.pcbd.dao.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;

/**
 * Backup images of devices, kept in the device's destCollection when it names one, else in the
 * BackUpImage collection. Every upload of a file adds an image (a version) with the path and name of
 * the file; "latest" look-ups keep the newest version of each name by lastServerModifiedTime.
 */
@Repository
public class BackUpImageDaoImpl implements BackUpImageDao {

	static final String DELETED = "DELETED";
	/** Items per page of the paged Exchange look-up. */
	static final int PAGE_SIZE = 100;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void deleteBackupFile(int cloudId, ObjectId backupId, Device device) {
		mongoTemplate.remove(byId(backupId), BackUpImage.class, collection(mongoTemplate, device));
	}

	@Override
	public void deleteBackupFile(int cloudId, String cloudName, ObjectId backupId, Device device) {
		deleteBackupFile(cloudId, backupId, device);
	}

	@Override
	public BackupBatch getBackupBatchById(int cloudId, String batchId) {
		return ObjectId.isValid(batchId) ? mongoTemplate.findById(new ObjectId(batchId), BackupBatch.class) : null;
	}

	@Override
	public String getBackupBatchStatusById(int cloudId, String batchId) {
		BackupBatch batch = getBackupBatchById(cloudId, batchId);
		return batch == null ? null : batch.getStatus();
	}

	@Override
	public String getBackupIDForMd5(int cloudId, String userName, String md5Checksum) {
		Query query = new Query(Criteria.where("userName").is(userName).and("md5Checksum").is(md5Checksum)
				.and("folder").ne(true)).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		BackUpImage image = mongoTemplate.findOne(query, BackUpImage.class);
		return image == null ? null : image.getId().toString();
	}

	/** allFiles false counts only the deleted files under the path. */
	@Override
	public long getCountOfBackupFilesForGivenPathfromBackupImageForExchange(int cloudId, String cloudName,
			String path, Device device, boolean allFiles, long restoreDataBefore) {
		Criteria criteria = underPath(path, device).and("folder").ne(true);
		if (restoreDataBefore > 0) {
			criteria.and("lastServerModifiedTime").lte(restoreDataBefore);
		}
		if (!allFiles) {
			criteria.and("status").is(DELETED);
		}
		return mongoTemplate.count(new Query(criteria), BackUpImage.class, collection(mongoTemplate, device));
	}

	/** The folders directly under folderPath whose latest version is not deleted. */
	@Override
	public List<BackUpImage> getLatestFoldersRecursive(int cloudId, String cloudName, Device device,
			String folderPath) {
		List<BackUpImage> folders = latestVersions(underPath(folderPath, device).and("folder").is(true), device);
		folders.removeIf(image -> DELETED.equalsIgnoreCase(image.getStatus()));
		return folders;
	}

	/** The mail folders directly under folderPath that are (present true) or are no longer (false) in the mailbox. */
	@Override
	public List<BackUpImage> getLatestFoldersRecursiveForExchange(int cloudId, String cloudName, Device device,
			String folderPath, boolean present) {
		List<BackUpImage> folders = latestVersions(underPath(folderPath, device).and("folder").is(true), device);
		folders.removeIf(image -> image.isPresent() != present);
		return folders;
	}

	/**
	 * Files and folders directly under folderPath, newest version of each as of restoreTill (epoch ms,
	 * blank or 0 for now); those whose version is deleted only when restoreDeletedFiles.
	 */
	@Override
	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(int cloudId, String cloudName,
			String folderPath, Device device, boolean isExchange, String restoreTill, boolean restoreDeletedFiles) {
		List<BackUpImage> images = latestVersions(restorableUnder(folderPath, device, restoreTill), device);
		if (!restoreDeletedFiles) {
			images.removeIf(image -> DELETED.equalsIgnoreCase(image.getStatus()));
		}
		return images;
	}

	/** One page of the mail items under folderPath from skipValue on; skipValue moves past the page. */
	@Override
	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImageForExchange(int cloudId, String cloudName,
			String folderPath, Device device, boolean isExchange, String restoreTill, boolean restoreDeletedFiles,
			AtomicInteger skipValue) {
		Criteria criteria = restorableUnder(folderPath, device, restoreTill);
		if (!restoreDeletedFiles) {
			criteria.and("status").ne(DELETED);
		}
		Query query = new Query(criteria).with(Sort.by(Sort.Direction.ASC, "_id")).skip(skipValue.get())
				.limit(PAGE_SIZE);
		List<BackUpImage> images = mongoTemplate.find(query, BackUpImage.class, collection(mongoTemplate, device));
		skipValue.addAndGet(images.size());
		return images;
	}

	/** Sum of the sizes of every stored version of the user's files on the device. */
	@Override
	public long getTotalSizeUsedByUserForDevice(int cloudId, String userName, ObjectId deviceId) {
		Device device = mongoTemplate.findById(deviceId, Device.class);
		if (device == null) {
			return 0;
		}
		Query query = new Query(Criteria.where("userName").is(userName).and("deviceUUID").is(device.getDeviceUUID())
				.and("folder").ne(true));
		query.fields().include("size");
		long total = 0;
		for (BackUpImage image : mongoTemplate.find(query, BackUpImage.class, collection(mongoTemplate, device))) {
			total += image.getSize();
		}
		return total;
	}

	@Override
	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device) {
		if (device != null && backUpImage.getDeviceUUID() == null) {
			backUpImage.setDeviceUUID(device.getDeviceUUID());
		}
		mongoTemplate.save(backUpImage, collection(mongoTemplate, device));
	}

	@Override
	public void updateAzureFileStatusinBackupImageTable(int cloudId, String cloudName, ObjectId backupId,
			String storagePlace, Device device) {
		mongoTemplate.updateFirst(byId(backupId), new Update().set("storagePlace", storagePlace), BackUpImage.class,
				collection(mongoTemplate, device));
	}

	@Override
	public void updateGatewayInBackupImage(int cloudId, ObjectId backupId, String gatewayName) {
		mongoTemplate.updateFirst(byId(backupId), new Update().set("gatewayName", gatewayName), BackUpImage.class);
	}

	@Override
	public void updateLInkGen(String backupId, String destCollection, boolean linkGenerated) {
		if (ObjectId.isValid(backupId)) {
			mongoTemplate.updateFirst(byId(new ObjectId(backupId)), new Update().set("mailLinkGenerated", linkGenerated),
					BackUpImage.class, collection(mongoTemplate, destCollection));
		}
	}

	@Override
	public void updateOdItemId(int cloudId, ObjectId backupId, String odItemId, String destCollection) {
		mongoTemplate.updateFirst(byId(backupId), new Update().set("odItemId", odItemId), BackUpImage.class,
				collection(mongoTemplate, destCollection));
	}

	private Criteria restorableUnder(String folderPath, Device device, String restoreTill) {
		Criteria criteria = underPath(folderPath, device);
		long till = StringUtils.isNumeric(restoreTill) ? Long.parseLong(restoreTill) : 0;
		if (till > 0) {
			criteria.and("lastServerModifiedTime").lte(till);
		}
		return criteria;
	}

	private static Criteria underPath(String devicePath, Device device) {
		Criteria criteria = Criteria.where("devicePath").is(devicePath);
		if (device != null) {
			criteria.and("deviceUUID").is(device.getDeviceUUID());
		}
		return criteria;
	}

	/** Newest version of each name (files and folders apart) among the matching images. */
	private List<BackUpImage> latestVersions(Criteria criteria, Device device) {
		Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		Map<String, BackUpImage> latest = new LinkedHashMap<>();
		for (BackUpImage image : mongoTemplate.find(query, BackUpImage.class, collection(mongoTemplate, device))) {
			latest.putIfAbsent(image.isFolder() + "/" + image.getFileName(), image);
		}
		return new ArrayList<>(latest.values());
	}

	public static String collection(MongoTemplate template, Device device) {
		return collection(template, device == null ? null : device.getDestCollection());
	}

	/** The collection of a device's images: its destCollection, or the BackUpImage collection. */
	public static String collection(MongoTemplate template, String destCollection) {
		return StringUtils.isNotEmpty(destCollection) ? destCollection : template.getCollectionName(BackUpImage.class);
	}

	private static Query byId(ObjectId id) {
		return new Query(Criteria.where("_id").is(id));
	}
}
