/*
 * Stores an UPLOAD retry table with two retries and no delay, turns it into a Failsafe RetryPolicy
 * through valueOf, and runs it against a supplier that fails twice. A type with no stored table
 * falls back to DEFAULT_MAX_RETRIES.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.pg.InProcessMongo;
import com.zallavia.pcbd.domain.RetryPolicyTable;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

class RetryServiceImplTest extends InProcessMongo {

	@Test
	void policyComesFromTheStoredTableOfItsTypeElseTheDefault() {
		RetryServiceImpl service = new RetryServiceImpl();
		service.setMongoOperations(mongoTemplate);
		RetryPolicyTable stored = new RetryPolicyTable();
		stored.setRetryType("UPLOAD");
		stored.setMaxRetries(2);
		stored.setDelayInSecs(0);
		mongoTemplate.save(stored);

		RetryPolicy<Integer> policy = service.valueOf(service.getRetryPolicyTable(1, "UPLOAD"));
		// Any result other than 200 counts as a failure to retry.
		policy.handleResultIf(result -> result != 200);
		AtomicInteger calls = new AtomicInteger();
		// The calls return 503, 503, then 200. The first attempt plus the two stored retries makes
		// three calls, all that the policy allows.
		int result = Failsafe.with(policy).get(() -> calls.incrementAndGet() < 3 ? 503 : 200);

		assertEquals(200, result);
		assertEquals(3, calls.get());
		assertEquals(RetryServiceImpl.DEFAULT_MAX_RETRIES, service.getRetryPolicyTable(1, "DOWNLOAD").getMaxRetries());
	}
}
