/*
 * Looks up the retry settings for an operation type in Mongo and turns such a settings record into
 * a Failsafe RetryPolicy. getRetryPolicyTable returns a record for every type, stored or built
 * from the defaults, and that record can be passed straight to valueOf.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.domain.RetryPolicyTable;
import com.pg.service.RetryService;

import java.time.Duration;

import net.jodah.failsafe.RetryPolicy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Retry settings per operation type ("UPLOAD", ...) are stored as RetryPolicyTable records; a type
 * without a record gets DEFAULT_MAX_RETRIES retries DEFAULT_DELAY_IN_SECS apart.
 */
@Service
public class RetryServiceImpl implements RetryService {

	private static final Logger logger = LogManager.getLogger(RetryServiceImpl.class);

	static final int DEFAULT_MAX_RETRIES = 3;
	static final long DEFAULT_DELAY_IN_SECS = 5;

	@Autowired
	private MongoOperations mongoOperations;

	public void setMongoOperations(MongoOperations mongoOperations) {
		this.mongoOperations = mongoOperations;
	}

	@Override
	public RetryPolicyTable getRetryPolicyTable(int cloudId, String retryType) {
		RetryPolicyTable table = mongoOperations.findOne(Query.query(Criteria.where("retryType").is(retryType)),
				RetryPolicyTable.class);
		if (table == null) {
			logger.debug("no retry policy stored for " + retryType + ", using the default");
			// The default record is built in memory only and never saved, so a record stored later
			// takes effect on the next lookup.
			table = new RetryPolicyTable();
			table.setRetryType(retryType);
			table.setMaxRetries(DEFAULT_MAX_RETRIES);
			table.setDelayInSecs(DEFAULT_DELAY_IN_SECS);
		}
		return table;
	}

	@Override
	public <T> RetryPolicy<T> valueOf(RetryPolicyTable retryPolicyTable) {
		// Negative retry counts are clamped to zero, so -2 gives a policy with no retries. A delay
		// of zero or less leaves the policy without a delay set here.
		RetryPolicy<T> retryPolicy = new RetryPolicy<T>().withMaxRetries(Math.max(0, retryPolicyTable.getMaxRetries()));
		if (retryPolicyTable.getDelayInSecs() > 0) {
			retryPolicy.withDelay(Duration.ofSeconds(retryPolicyTable.getDelayInSecs()));
		}
		return retryPolicy;
	}
}
