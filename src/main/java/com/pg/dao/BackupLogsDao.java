/*
 * Declares saving one BackupLog under a cloud's id and name.
 */
package com.pg.dao;

import com.pg.domain.BackupLog;

public interface BackupLogsDao {

	void saveBackupLog(int cloudId, String cloudName, BackupLog backupLog);
}
