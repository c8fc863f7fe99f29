package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.pg.InProcessMongo;
import com.zallavia.pcbd.domain.RetryPolicyTable;

import de.bwaldvogel.mongo.MongoServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

class RetryServiceImplTest {

	private MongoServer server;
	private MongoClient client;
	private MongoTemplate template;
	private final RetryServiceImpl service = new RetryServiceImpl();

	@BeforeEach
	void setUp() {
		server = InProcessMongo.newServer();
		InetSocketAddress address = server.bind();
		client = MongoClients.create(InProcessMongo.uri(address, "test"));
		template = new MongoTemplate(client, "test");
		service.setMongoOperations(template);
	}

	@AfterEach
	void tearDown() {
		client.close();
		server.shutdown();
	}

	@Test
	void policyComesFromTheStoredTableOfItsType() {
		RetryPolicyTable stored = new RetryPolicyTable();
		stored.setRetryType("UPLOAD");
		stored.setMaxRetries(2);
		stored.setDelayInSecs(0);
		template.save(stored);

		RetryPolicyTable table = service.getRetryPolicyTable(1, "UPLOAD");
		RetryPolicy<Integer> policy = service.valueOf(table);
		policy.handleResultIf(result -> result != 200);
		AtomicInteger calls = new AtomicInteger();
		int result = Failsafe.with(policy).get(() -> calls.incrementAndGet() < 3 ? 503 : 200);

		assertEquals(200, result);
		assertEquals(3, calls.get());
		assertEquals(2, policy.getMaxRetries());
	}

	@Test
	void typeWithoutStoredTableGetsTheDefault() {
		RetryPolicyTable table = service.getRetryPolicyTable(1, "DOWNLOAD");
		RetryPolicy<Object> policy = service.valueOf(table);
		assertEquals(RetryServiceImpl.DEFAULT_MAX_RETRIES, policy.getMaxRetries());
		assertEquals(Duration.ofSeconds(RetryServiceImpl.DEFAULT_DELAY_IN_SECS), policy.getDelay());
	}
}
