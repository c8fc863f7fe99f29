/*
 * Declares reads, saves and deletes of sync BackUpImage versions. Nearly every method takes both a
 * User and a MiniCloud along with cloudId, and the images are found by device path and file name
 * or by id.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import org.bson.types.ObjectId;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;

public interface SyncBackUpImageDAO {

	void deleteBackUpImageRevision(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud);

	/**
	 * Takes a User but no MiniCloud, unlike every other method here.
	 */
	List<BackUpImage> getAllSyncFilesToBeDeletedByUserName(int cloudId, long filesExpiredDate, String userName,
			User user);

	BackUpImage getBackUpImageDBRecordByDevicePath(int cloudId, String userName, String cloudName, String devicePath,
			String fileName, User user, MiniCloud miniCloud);

	long getCountOfVersionsForFile(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud);

	/**
	 * Shares its arguments with the Latest variant below, so only the method name selects which
	 * lookup runs.
	 */
	BackUpImage getExistingBackUpImageDBRecordByDevicePathForFolder(int cloudId, String userName, String cloudName,
			String devicePath, String fileName, User user, MiniCloud miniCloud);

	BackUpImage getExistingBackUpImageDBRecordByDevicePathForFolderLatest(int cloudId, String userName,
			String cloudName, String devicePath, String fileName, User user, MiniCloud miniCloud);

	List<BackUpImage> getVersions(int cloudId, String cloudName, String userName, String fileName, String devicePath,
			User user, MiniCloud miniCloud);

	void saveToBackUpImageDB(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud);

	/**
	 * Finds the folder by ObjectId, not by path.
	 */
	void updateDeletedFolder(int cloudId, ObjectId id, User user, MiniCloud miniCloud);
}
