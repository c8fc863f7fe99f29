/*
 * Sync revisions refer to their consolidated image through a DBRef, so queries on that link match
 * consolidatedImage.$id. Daily overviews are keyed by overViewDate, and
 * reduceUploadSizeOfUserSyncOverView derives that key as the start of a day in the JVM's zone, in
 * epoch milliseconds. The expiry look-up and the size reduction both take filesExpiredDate in
 * epoch milliseconds. Overview and revision records are saved whole, while status changes touch
 * single fields.
 */
package com.zallavia.pcbd.dao.impl;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.domain.DailySyncOverView;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SyncOverView;

/** Sync file revisions (each refers to its consolidated image) and the sync overviews, overall and daily. */
@Repository
public class FileRevisionDaoImpl implements FileRevisionDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void deleteRevision(int cloudId, String cloudName, FileRevision fileRevision) {
		// remove(Object) deletes the document with this object's id.
		mongoTemplate.remove(fileRevision);
	}

	@Override
	public void deleteRevision(int cloudId, String syncRevisionId, String consolidatedImageId) {
		// Both ids must be valid hex ObjectIds; otherwise nothing is removed and no error is
		// raised.
		if (ObjectId.isValid(syncRevisionId) && ObjectId.isValid(consolidatedImageId)) {
			// Matching the image id as well means a revision id paired with the wrong image
			// removes nothing.
			mongoTemplate.remove(new Query(Criteria.where("_id").is(new ObjectId(syncRevisionId))
					.and("consolidatedImage.$id").is(new ObjectId(consolidatedImageId))), FileRevision.class);
		}
	}

	/** Revisions deleted before filesExpiredDate (epoch ms). */
	@Override
	public List<FileRevision> getAllFilesTobeDeleted(int cloudId, long filesExpiredDate) {
		// lt is strict, so a revision modified exactly at filesExpiredDate is not returned yet.
		return mongoTemplate.find(new Query(Criteria.where("status").is(BackUpImageDaoImpl.DELETED)
				.and("lastModifiedTimestamp").lt(filesExpiredDate)), FileRevision.class);
	}

	@Override
	public DailySyncOverView getDailySyncOverview(int cloudId, long overViewDate) {
		// overViewDate has to equal the stored key exactly, such as a start-of-day value computed
		// as in reduceUploadSizeOfUserSyncOverView.
		return mongoTemplate.findOne(new Query(Criteria.where("overViewDate").is(overViewDate)),
				DailySyncOverView.class);
	}

	@Override
	public FileRevision getFileRevisionById(int cloudId, ObjectId id) {
		return mongoTemplate.findById(id, FileRevision.class);
	}

	@Override
	public FileRevision getLatestRevision(int cloudId, String cloudName, ObjectId consolidatedImageId) {
		// An ObjectId begins with its creation time in seconds, so sorting _id descending yields
		// the most recently created revision of the image.
		return mongoTemplate.findOne(new Query(Criteria.where("consolidatedImage.$id").is(consolidatedImageId))
				.with(Sort.by(Sort.Direction.DESC, "_id")), FileRevision.class);
	}

	@Override
	public SyncOverView getSyncOverview(int cloudId) {
		// With no criteria, returns the first SyncOverView document, or null when there is none.
		return mongoTemplate.findOne(new Query(), SyncOverView.class);
	}

	/** Takes size off the upload total of the day filesExpiredDate falls on. */
	@Override
	public void reduceUploadSizeOfUserSyncOverView(int cloudId, long filesExpiredDate, double size) {
		// Rounds down to midnight in the JVM's default zone: a time of 14:30 maps to 00:00 of the
		// same day, the form in which overViewDate is matched.
		long day = Instant.ofEpochMilli(filesExpiredDate).atZone(ZoneId.systemDefault()).toLocalDate()
				.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// The cast drops the fraction before negating, so a size of 1500.9 takes off 1500. inc
		// with a negative amount subtracts on the server, and when the day has no record, nothing
		// changes.
		mongoTemplate.updateFirst(new Query(Criteria.where("overViewDate").is(day)),
				new Update().inc("totalSizeUploaded", -(long) size), DailySyncOverView.class);
	}

	@Override
	public void saveDailySyncOverview(int cloudId, DailySyncOverView dailySyncOverView) {
		mongoTemplate.save(dailySyncOverView);
	}

	@Override
	public void saveSyncOverview(int cloudId, SyncOverView syncOverView) {
		mongoTemplate.save(syncOverView);
	}

	@Override
	public void updateExternalStorageStatusOfFile(int cloudId, String cloudName, ObjectId revisionId,
			String storagePlace) {
		// Sets only storagePlace on the revision with this id.
		mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(revisionId)),
				new Update().set("storagePlace", storagePlace), FileRevision.class);
	}
}
