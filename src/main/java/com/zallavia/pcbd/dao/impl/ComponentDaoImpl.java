/*
 * Looks up component records by component name and privacy gateway mappings by gateway name in
 * MongoDB, and changes a component's overload limit in place.
 */
package com.zallavia.pcbd.dao.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.PrivacyGatewayMapping;

@Repository
public class ComponentDaoImpl implements ComponentDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public Components getComponents(String componentName, int cloudId) {
		// findOne returns null when no component has that name.
		return mongoTemplate.findOne(new Query(Criteria.where("componentName").is(componentName)), Components.class);
	}

	@Override
	public PrivacyGatewayMapping getPrivacyGatewayMapping(int cloudId, String gatewayName) {
		return mongoTemplate.findOne(new Query(Criteria.where("gatewayName").is(gatewayName)),
				PrivacyGatewayMapping.class);
	}

	@Override
	public void updatePGOverloadLimitInComponentProperties(String componentName, int cloudId, String pgOverloadLimit) {
		// The dotted path sets only pgOverloadLimit inside the embedded componentsProperties
		// document, leaving its other properties as they were; the value is stored as a string.
		// updateFirst changes at most the first component with that name.
		mongoTemplate.updateFirst(new Query(Criteria.where("componentName").is(componentName)),
				new Update().set("componentsProperties.pgOverloadLimit", pgOverloadLimit), Components.class);
	}
}
