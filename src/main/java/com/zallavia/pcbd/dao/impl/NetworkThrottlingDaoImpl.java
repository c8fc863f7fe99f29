/*
 * Looks up NetworkThrottling records in MongoDB through the injected MongoTemplate, matching on
 * privacy gateway name and throttle type.
 */
package com.zallavia.pcbd.dao.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.NetworkThrottlingDao;
import com.zallavia.pcbd.domain.NetworkThrottling;

@Repository
public class NetworkThrottlingDaoImpl implements NetworkThrottlingDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<NetworkThrottling> getNetworkThrottlingsByType(int cloudId, String cloudName,
			String privacyGatewayName, String throttleType) {
		// Both criteria must match exactly. A null argument matches documents where that field is
		// null or absent. No match gives an empty list rather than null.
		return mongoTemplate.find(new Query(Criteria.where("privacyGatewayName").is(privacyGatewayName)
				.and("throttleType").is(throttleType)), NetworkThrottling.class);
	}
}
