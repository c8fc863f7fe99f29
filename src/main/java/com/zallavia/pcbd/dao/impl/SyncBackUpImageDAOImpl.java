package com.zallavia.pcbd.dao.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;

/**
 * Sync images: backup images flagged sync, one per version of a file (devicePath + fileName). They
 * belong to the user named; an empty user name (a path inside a mini cloud) looks across users.
 */
@Repository
public class SyncBackUpImageDAOImpl implements SyncBackUpImageDAO {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void deleteBackUpImageRevision(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
		mongoTemplate.remove(new Query(Criteria.where("_id").is(backUpImage.getId())), BackUpImage.class);
	}

	/** The user's sync files deleted before filesExpiredDate (epoch ms). */
	@Override
	public List<BackUpImage> getAllSyncFilesToBeDeletedByUserName(int cloudId, long filesExpiredDate,
			String userName, User user) {
		String owner = StringUtils.isEmpty(userName) && user != null ? user.getUserName() : userName;
		return mongoTemplate.find(new Query(owned(owner).and("status").is(BackUpImageDaoImpl.DELETED)
				.and("lastServerModifiedTime").lt(filesExpiredDate)), BackUpImage.class);
	}

	/** The newest version of the file or folder. */
	@Override
	public BackUpImage getBackUpImageDBRecordByDevicePath(int cloudId, String userName, String cloudName,
			String devicePath, String fileName, User user, MiniCloud miniCloud) {
		return newest(atPath(userName, devicePath, fileName));
	}

	/** Number of stored versions of the file the image is a new version of. */
	@Override
	public long getCountOfVersionsForFile(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
		String userName = user != null ? user.getUserName() : backUpImage.getUserName();
		return mongoTemplate.count(
				new Query(atPath(userName, backUpImage.getDevicePath(), backUpImage.getFileName())), BackUpImage.class);
	}

	/** The folder if it is present. */
	@Override
	public BackUpImage getExistingBackUpImageDBRecordByDevicePathForFolder(int cloudId, String userName,
			String cloudName, String devicePath, String fileName, User user, MiniCloud miniCloud) {
		return newest(atPath(userName, devicePath, fileName).and("folder").is(true).and("present").is(true));
	}

	/** The newest version of the folder, present or deleted. */
	@Override
	public BackUpImage getExistingBackUpImageDBRecordByDevicePathForFolderLatest(int cloudId, String userName,
			String cloudName, String devicePath, String fileName, User user, MiniCloud miniCloud) {
		return newest(atPath(userName, devicePath, fileName).and("folder").is(true));
	}

	@Override
	public List<BackUpImage> getVersions(int cloudId, String cloudName, String userName, String fileName,
			String devicePath, User user, MiniCloud miniCloud) {
		return mongoTemplate.find(new Query(atPath(userName, devicePath, fileName)), BackUpImage.class);
	}

	@Override
	public void saveToBackUpImageDB(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
		backUpImage.setSync(true);
		mongoTemplate.save(backUpImage);
	}

	/** Brings a deleted folder back. */
	@Override
	public void updateDeletedFolder(int cloudId, ObjectId id, User user, MiniCloud miniCloud) {
		mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(id)),
				new Update().set("present", true).set("status", "ADDED"), BackUpImage.class);
	}

	private BackUpImage newest(Criteria criteria) {
		return mongoTemplate.findOne(
				new Query(criteria).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime", "_id")),
				BackUpImage.class);
	}

	private static Criteria atPath(String userName, String devicePath, String fileName) {
		return owned(userName).and("devicePath").is(devicePath).and("fileName").is(fileName);
	}

	private static Criteria owned(String userName) {
		Criteria criteria = Criteria.where("sync").is(true);
		return StringUtils.isEmpty(userName) ? criteria : criteria.and("userName").is(userName);
	}
}
