/*
 * Declares one save of a DailyUserBackupOverView for a cloud.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.DailyUserBackupOverView;

public interface DailyUserBackupOverviewDao {

	void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView dailyUserBackupOverView);
}
