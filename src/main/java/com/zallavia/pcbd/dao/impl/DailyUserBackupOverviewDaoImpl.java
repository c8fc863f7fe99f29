/*
 * Stores daily per-user backup overview records in MongoDB.
 */
package com.zallavia.pcbd.dao.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.DailyUserBackupOverviewDao;
import com.zallavia.pcbd.domain.DailyUserBackupOverView;

@Repository
public class DailyUserBackupOverviewDaoImpl implements DailyUserBackupOverviewDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView dailyUserBackupOverView) {
		// save inserts a record with no id and replaces the stored document with the same id
		// otherwise.
		mongoTemplate.save(dailyUserBackupOverView);
	}
}
