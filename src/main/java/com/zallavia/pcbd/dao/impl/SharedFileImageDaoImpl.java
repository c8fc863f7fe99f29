package com.zallavia.pcbd.dao.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.SharedFileImageDao;
import com.zallavia.pcbd.domain.SharedFileImage;

@Repository
public class SharedFileImageDaoImpl implements SharedFileImageDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void deleteSharedFileImage(String devicePath, String fileName, String userName) {
		mongoTemplate.remove(new Query(Criteria.where("devicePath").is(devicePath).and("fileName").is(fileName)
				.and("userName").is(userName)), SharedFileImage.class);
	}

	/**
	 * The share link carries the cloud (sharedGroupId) and four keys; the record is found by the
	 * group, key, file name and dedup id it was shared under.
	 */
	@Override
	public SharedFileImage getSharedFileImage(String sharedGroupId, String group, String key, String fileName,
			String dedupId) {
		return mongoTemplate.findOne(new Query(Criteria.where("group").is(group).and("key").is(key)
				.and("fileName").is(fileName).and("dedupId").is(dedupId)), SharedFileImage.class);
	}
}
