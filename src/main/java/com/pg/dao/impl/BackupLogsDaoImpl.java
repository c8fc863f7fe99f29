package com.pg.dao.impl;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.pg.dao.BackupLogsDao;
import com.pg.domain.BackupLog;

@Repository
public class BackupLogsDaoImpl implements BackupLogsDao {

	private final MongoTemplate mongoTemplate;

	public BackupLogsDaoImpl(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * One log per backup batch (the log id is the batch id): the restart id and device are
	 * overwritten, failed files are added to those already recorded.
	 */
	@Override
	public void saveBackupLog(int cloudId, String cloudName, BackupLog backupLog) {
		Update update = new Update().set("deviceUUID", backupLog.getDeviceUUID());
		if (backupLog.getRestartId() != null) {
			update.set("restartId", backupLog.getRestartId());
		}
		if (backupLog.getFailedFiles() != null && !backupLog.getFailedFiles().isEmpty()) {
			update.push("failedFiles").each(backupLog.getFailedFiles().toArray());
		}
		mongoTemplate.upsert(UtilDaoImpl.byId(backupLog.getId()), update, BackupLog.class);
	}
}
