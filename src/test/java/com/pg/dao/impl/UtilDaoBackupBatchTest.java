/*
 * Runs UtilDaoImpl's backup-batch updates against the in-process Mongo, reading the stored
 * BackupBatch back after each DAO call. The counters are strings: uploaded files as "done/total",
 * size as a decimal number and total as a plain count. The tests check how each increment or total
 * change rewrites these fields together, how status updates close a batch, and which batch the
 * latest-batch lookups pick.
 */
package com.pg.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import com.pg.InProcessMongo;
import com.zallavia.pcbd.domain.BackupBatch;

class UtilDaoBackupBatchTest extends InProcessMongo {

	/**
	 * Every batch starts at 10 files with none uploaded, so tests begin from "0/10" and size "0".
	 * The start timestamp decides which batch is latest.
	 */
	private BackupBatch batch(String deviceUUID, String jobType, String status, long start) {
		BackupBatch batch = new BackupBatch();
		batch.setId(new ObjectId());
		batch.setDeviceUUID(deviceUUID);
		batch.setJobType(jobType);
		batch.setStatus(status);
		batch.setBatchStartTimestamp(start);
		batch.setTotalNoOfFiles("10");
		batch.setUploadedFiles("0/10");
		batch.setUploadedSize("0");
		mongoTemplate.save(batch);
		return batch;
	}

	/**
	 * The DAO writes to Mongo directly and never touches the in-memory object, so every check
	 * reloads the document.
	 */
	private BackupBatch reload(BackupBatch batch) {
		return mongoTemplate.findById(batch.getId(), BackupBatch.class);
	}

	@Test
	void uploadsAddToTheDoneCountAndSizeAndTotalsFollow() {
		UtilDaoImpl dao = new UtilDaoImpl(mongoTemplate);
		BackupBatch batch = batch("dev-1", "BACKUP", "STARTED", 1);
		String id = batch.getId().toString();

		// Both overloads add to what is already stored: 3 then 2 files give "5/10", and 300 plus
		// 50 bytes give "350".
		dao.updateBackBatch(1, id, 3, 300L, 0);
		dao.updateBackBatch(1, id, 2, 50L);
		assertEquals("5/10", reload(batch).getUploadedFiles());
		assertEquals("350", reload(batch).getUploadedSize());

		// Takes one off the total, 10 to 9, and rewrites the denominator of the uploaded field to
		// match while keeping the done count of 5.
		dao.updateBackupBatchTotalCount(1, id);
		assertEquals("9", reload(batch).getTotalNoOfFiles());
		assertEquals("5/9", reload(batch).getUploadedFiles());

		// Sets the total outright to 20 and keeps the done count.
		dao.updateTotalNoOFFiles(1, id, 20);
		assertEquals("5/20", reload(batch).getUploadedFiles());

		// The restore variant sets the values instead of adding to them, so the result is 7 and
		// 700, not 12 and 1050.
		dao.updateBackBatchForRestore(1, id, 7, 700L);
		assertEquals("7/20", reload(batch).getUploadedFiles());
		assertEquals("700", reload(batch).getUploadedSize());
	}

	@Test
	void statusUpdatesEndTheBatch() {
		UtilDaoImpl dao = new UtilDaoImpl(mongoTemplate);
		BackupBatch batch = batch("dev-1", "RESTORE", "STARTED", 1);

		// The error code goes in as a number and is stored as the string "1207".
		dao.updateBackBatch(1, batch.getId(), "ABORTED", 1207);
		assertEquals("ABORTED", reload(batch).getStatus());
		assertEquals("1207", reload(batch).getErrorCode());

		// Even without an error code, this overload stamps a nonzero end timestamp.
		dao.updateBackBatch(1, batch.getId(), "COMPLETED");
		assertEquals("COMPLETED", reload(batch).getStatus());
		assertEquals(true, reload(batch).getBatchEndTimestamp() > 0);
	}

	@Test
	void interruptingADeviceStopsItsRunningBackupsOnly() {
		UtilDaoImpl dao = new UtilDaoImpl(mongoTemplate);
		BackupBatch running = batch("dev-1", "BACKUP", "STARTED", 1);
		BackupBatch restore = batch("dev-1", "RESTORE", "STARTED", 2);
		BackupBatch done = batch("dev-1", "BACKUP", "COMPLETED", 3);
		BackupBatch other = batch("dev-2", "BACKUP", "STARTED", 4);

		// Only dev-1's STARTED BACKUP batch becomes INTERRUPTED; its restore, its completed batch
		// and dev-2's batch keep their status.
		dao.updateInterruptedBackBatch(1, "dev-1");

		assertEquals("INTERRUPTED", reload(running).getStatus());
		assertEquals("STARTED", reload(restore).getStatus());
		assertEquals("COMPLETED", reload(done).getStatus());
		assertEquals("STARTED", reload(other).getStatus());
	}

	@Test
	void lookupsPickTheLatestBatchOfTheKindAsked() {
		UtilDaoImpl dao = new UtilDaoImpl(mongoTemplate);
		batch("dev-1", "RESTORE", "COMPLETED", 10);
		BackupBatch lastRestore = batch("dev-1", "RESTORE", "STARTED", 20);
		batch("dev-1", "BACKUP", "STARTED", 30);

		// Of dev-1's two restores, the one started at 20 is returned. The backup started at 30 is
		// passed over because its job type differs.
		assertEquals(lastRestore.getId(), dao.getLastRestoreBatch(1, "dev-1").getId());
		// The restore at 20 and the backup at 30 are both STARTED on dev-1, and the expected
		// answer is the backup.
		assertEquals("BACKUP", dao.getBackupBatchForStatusandDeviceUUID(1, "STARTED", "dev-1").getJobType());
		assertNull(dao.getLastRestoreBatch(1, "dev-2"));

		// The result is an array of Long counts; with one backup and two restores on dev-1, the
		// expected pair is 1 then 0.
		Object[] counts = dao.getCountForJobType(1, "dev-1", "user");
		assertEquals(1L, counts[0]);
		assertEquals(0L, counts[1]);
	}
}
