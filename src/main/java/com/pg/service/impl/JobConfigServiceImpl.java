/*
 * Reads one gateway's job switches from the JobConfig collection by serverName and returns them as
 * a map with the Mongo id and the server name removed, or null when the gateway has no document.
 */
package com.pg.service.impl;

import com.pg.service.JobConfigService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Which jobs run on which gateway: one document per gateway in the JobConfig collection,
 * {serverName: <componentName>, <jobName>: true|false, ...}.
 */
@Service
public class JobConfigServiceImpl implements JobConfigService {

	static final String COLLECTION = "JobConfig";
	static final String SERVER_NAME = "serverName";

	@Autowired
	private MongoOperations mongoOperations;

	@Override
	public Map<String, Object> getJobConfigByServerName(int cloudId, String serverName) {
		Document config = mongoOperations.findOne(Query.query(Criteria.where(SERVER_NAME).is(serverName)),
				Document.class, COLLECTION);
		if (config == null) {
			return null;
		}
		// Copying into a LinkedHashMap keeps the stored field order, so {_id, serverName: "gw1",
		// backup: true, cleanup: false} gives {backup: true, cleanup: false}.
		Map<String, Object> jobs = new LinkedHashMap<>(config);
		jobs.remove("_id");
		jobs.remove(SERVER_NAME);
		return jobs;
	}
}
