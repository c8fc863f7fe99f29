/*
 * Returns every MiniCloud document in the mapped MongoDB collection as one list; the cloud id
 * argument plays no part in the query.
 */
package com.pg.dao.impl;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

import com.pg.dao.SyncFileDao;
import com.zallavia.pcbd.domain.MiniCloud;

@Repository
public class SyncFileDaoImpl implements SyncFileDao {

	private final MongoTemplate mongoTemplate;

	public SyncFileDaoImpl(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<MiniCloud> getAllMiniClouds(int cloudId) {
		return mongoTemplate.findAll(MiniCloud.class);
	}
}
