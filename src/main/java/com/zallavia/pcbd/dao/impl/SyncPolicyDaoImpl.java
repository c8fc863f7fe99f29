/*
 * Fetches a single SyncPolicy from MongoDB by its policyName.
 */
package com.zallavia.pcbd.dao.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.SyncPolicyDao;
import com.zallavia.pcbd.domain.SyncPolicy;

@Repository
public class SyncPolicyDaoImpl implements SyncPolicyDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public SyncPolicy getSyncPolicy(int cloudId, String policyName) {
		// findOne returns null when no policy has the name, and only one document if several share
		// it. UserDaoImpl.getSyncPolicyByPolicyName runs the same query.
		return mongoTemplate.findOne(new Query(Criteria.where("policyName").is(policyName)), SyncPolicy.class);
	}
}
