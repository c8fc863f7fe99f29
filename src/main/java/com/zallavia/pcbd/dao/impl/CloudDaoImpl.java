/*
 * Reads cloud records from MongoDB: all of them, one by cloud name, and the cloud properties
 * document.
 */
package com.zallavia.pcbd.dao.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;

@Repository
public class CloudDaoImpl implements CloudDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<Cloud> getAllClouds() {
		return mongoTemplate.findAll(Cloud.class);
	}

	@Override
	public Cloud getCloudDetails(String cloudName) {
		// The name is compared exactly; findOne returns null when no cloud has it.
		return mongoTemplate.findOne(new Query(Criteria.where("cloudName").is(cloudName)), Cloud.class);
	}

	@Override
	public CloudProperties getCloudProperties(int cloudId) {
		// With no criteria, findOne returns the first CloudProperties document the collection
		// yields, or null when the collection is empty.
		return mongoTemplate.findOne(new Query(), CloudProperties.class);
	}
}
