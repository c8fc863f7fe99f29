/*
 * Reads backup batches and per-device backup images from MongoDB through the one MongoTemplate
 * given to the constructor. Images live in a collection chosen per device by
 * BackUpImageDaoImpl.collection. Lookups that know the device query that collection. The lookup
 * that knows only the user tries each of the user's devices in turn, then the default collection.
 * Stored images are turned into the gateway's BackupFile and ChunkFile types by property copying.
 */
package com.pg.dao.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.pg.dao.BackupFileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;

@Repository
public class BackupFileDaoImpl implements BackupFileDao {

	private final MongoTemplate mongoTemplate;

	public BackupFileDaoImpl(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public BackupBatch getBackupBatch(int cloudId, String cloudName, String batchId) {
		// cloudId and cloudName are not used; the batch is found by the UtilDaoImpl.byId query in
		// BackupBatch's default collection.
		return mongoTemplate.findOne(UtilDaoImpl.byId(batchId), BackupBatch.class);
	}

	/** Every stored version of the file on the device, newest first. */
	@Override
	public List<BackUpImage> getAllVersionsFromBackupImage(int cloudId, String devicePath, String fileName,
			Device device) {
		// device is dereferenced here, so a null device throws NullPointerException; cloudId is
		// not used.
		Query query = new Query(Criteria.where("deviceUUID").is(device.getDeviceUUID()).and("devicePath").is(devicePath)
				.and("fileName").is(fileName)).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		return mongoTemplate.find(query, BackUpImage.class, BackUpImageDaoImpl.collection(mongoTemplate, device));
	}

	/** Looks for the backup image in the collection of each of the user's devices. */
	@Override
	public String getDeviceUUIDForId(int cloudId, String cloudName, String userName, String id) {
		Query query = UtilDaoImpl.byId(id);
		// A null or empty userName skips the per-device search and goes straight to the default
		// collection.
		if (StringUtils.isNotEmpty(userName)) {
			List<Device> devices = mongoTemplate.find(
					UtilDaoImpl.where("userName", UtilDaoImpl.exactIgnoreCase(userName)), Device.class);
			for (Device device : devices) {
				BackUpImage image = mongoTemplate.findOne(query, BackUpImage.class,
						BackUpImageDaoImpl.collection(mongoTemplate, device));
				if (image != null) {
					// The first device whose collection holds the id wins. For example, with
					// devices A and B and the image stored in B's collection with an empty
					// deviceUUID, the result is B's UUID.
					return StringUtils.defaultIfEmpty(image.getDeviceUUID(), device.getDeviceUUID());
				}
			}
		}
		// Reached when no user was given or no device collection held the image; returns null when
		// the default collection lacks it too.
		BackUpImage image = mongoTemplate.findOne(query, BackUpImage.class);
		return image == null ? null : image.getDeviceUUID();
	}

	/** The device's backup image as the gateway's BackupFile, with its chunks when asked. */
	@Override
	public BackupFile getBackupFilesForId(int cloudId, String cloudName, String userName, Device device, String id,
			boolean withChunks) {
		// With no device there is no collection to search, so null comes back before any query.
		if (device == null) {
			return null;
		}
		BackUpImage image = mongoTemplate.findOne(UtilDaoImpl.byId(id), BackUpImage.class,
				BackUpImageDaoImpl.collection(mongoTemplate, device));
		if (image == null) {
			return null;
		}
		BackupFile backupFile = new BackupFile();
		// id, chunkFiles and size are left out of the bulk copy and set by hand below: the id
		// becomes a String and the chunks become gateway ChunkFile objects.
		BeanUtils.copyProperties(image, backupFile, "id", "chunkFiles", "size");
		// The id is stored twice: as its String form in id and as the raw value in backupId.
		backupFile.setId(image.getId().toString());
		backupFile.setBackupId(image.getId());
		backupFile.setFilePath(image.getDevicePath());
		backupFile.setMd5(image.getMd5Checksum());
		backupFile.setSize(image.getSize());
		// Chunks are added to the list that getChunkFiles() returns, so BackupFile must supply
		// that list; an image with no chunk list yields a file with no chunks added.
		if (withChunks && image.getChunkFiles() != null) {
			for (com.zallavia.pcbd.domain.ChunkFile stored : image.getChunkFiles()) {
				ChunkFile chunkFile = new ChunkFile();
				BeanUtils.copyProperties(stored, chunkFile);
				backupFile.getChunkFiles().add(chunkFile);
			}
		}
		return backupFile;
	}
}
