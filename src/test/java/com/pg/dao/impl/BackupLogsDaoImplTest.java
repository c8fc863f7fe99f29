/*
 * Saves three logs with the same batch id through BackupLogsDaoImpl and checks that they end up as
 * one stored document. The restart id of the last save wins, and failed files build up across
 * saves in call order.
 */
package com.pg.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import com.pg.InProcessMongo;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;

class BackupLogsDaoImplTest extends InProcessMongo {

	private BackupLog log(ObjectId batchId, int restartId, String... failedFiles) {
		BackupLog log = new BackupLog();
		log.setId(batchId);
		log.setRestartId(restartId);
		log.setDeviceUUID("dev-1");
		for (String name : failedFiles) {
			BackupFile failed = new BackupFile();
			failed.setFileName(name);
			log.getFailedFiles().add(failed);
		}
		return log;
	}

	@Test
	void theBatchLogKeepsTheLatestRestartIdAndEveryFailedFile() {
		BackupLogsDaoImpl dao = new BackupLogsDaoImpl(mongoTemplate);
		ObjectId batchId = new ObjectId();

		dao.saveBackupLog(1, "cloud", log(batchId, 0, "a.txt"));
		// This save lists no failed file, so it must leave the earlier a.txt entry in place rather
		// than empty the list.
		dao.saveBackupLog(1, "cloud", log(batchId, 3));
		dao.saveBackupLog(1, "cloud", log(batchId, 4, "b.txt"));

		BackupLog stored = mongoTemplate.findById(batchId, BackupLog.class);
		assertEquals(4, stored.getRestartId());
		assertEquals("dev-1", stored.getDeviceUUID());
		// Two entries, a.txt then b.txt; index 1 being b.txt shows that each save appends in the
		// order it is called.
		assertEquals(2, stored.getFailedFiles().size());
		assertEquals("b.txt", stored.getFailedFiles().get(1).getFileName());
	}
}
