/*
 * Declares reads, saves and deletes of FileRevision entries, together with the SyncOverView and
 * DailySyncOverView summaries of a cloud. Expiry-driven calls take a filesExpiredDate given as a
 * long.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import org.bson.types.ObjectId;

import com.zallavia.pcbd.domain.DailySyncOverView;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SyncOverView;

public interface FileRevisionDao {

	void deleteRevision(int cloudId, String cloudName, FileRevision fileRevision);

	/**
	 * This overload deletes by two id strings, the revision id and the consolidated image id,
	 * instead of a FileRevision object.
	 */
	void deleteRevision(int cloudId, String syncRevisionId, String consolidatedImageId);

	List<FileRevision> getAllFilesTobeDeleted(int cloudId, long filesExpiredDate);

	DailySyncOverView getDailySyncOverview(int cloudId, long overViewDate);

	FileRevision getFileRevisionById(int cloudId, ObjectId id);

	/**
	 * Looks up a revision through the ObjectId of its consolidated image.
	 */
	FileRevision getLatestRevision(int cloudId, String cloudName, ObjectId consolidatedImageId);

	SyncOverView getSyncOverview(int cloudId);

	/**
	 * The size reduction is a double, while dates here are long values.
	 */
	void reduceUploadSizeOfUserSyncOverView(int cloudId, long filesExpiredDate, double size);

	void saveDailySyncOverview(int cloudId, DailySyncOverView dailySyncOverView);

	void saveSyncOverview(int cloudId, SyncOverView syncOverView);

	/**
	 * Records a storagePlace string against a revision found by its ObjectId.
	 */
	void updateExternalStorageStatusOfFile(int cloudId, String cloudName, ObjectId revisionId, String storagePlace);
}
