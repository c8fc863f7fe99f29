package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.pg.GatewayTestBase;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.User;

/** The rules of UtilServiceImpl the jobs rest on, through the bean as the start wires it. */
class UtilServiceRulesTest extends GatewayTestBase {

	static final String GATEWAY = "pg-rules";

	@Autowired
	UtilService utilService;

	@BeforeEach
	void clean() {
		mongoTemplate.getDb().drop();
	}

	User user(String name, boolean active) {
		User user = new User();
		user.setUserName(name);
		user.setActive(active);
		return mongoTemplate.save(user);
	}

	String token(User user, String value, int clientType, long validUntil) {
		AuthorizationTokens token = new AuthorizationTokens();
		token.setToken(value);
		token.setUser(user);
		token.setClientType(clientType);
		token.setValiditoryPeriod(validUntil);
		return mongoTemplate.save(token).getToken();
	}

	@Test
	void validateTokenAnswersValidUnknownExpiredSecondLoginAndBlocked() {
		long later = System.currentTimeMillis() + 60000;
		User alice = user("alice", true);
		String valid = token(alice, "t-valid", 2, later);
		assertEquals(0, utilService.validateToken(1, "c", valid, "ALICE"));
		assertEquals(1, utilService.validateToken(1, "c", "no-such-token", "alice"));
		assertEquals(1, utilService.validateToken(1, "c", valid, "bob"));

		User bob = user("bob", true);
		assertEquals(2, utilService.validateToken(1, "c", token(bob, "t-old", 2, System.currentTimeMillis() - 1), "bob"));
		assertEquals(0, utilService.validateToken(1, "c", token(bob, "t-forever", 3, -10), "bob"));

		User carol = user("carol", true);
		String firstLogin = token(carol, "t-first", 2, later);
		token(carol, "t-second", 2, later);
		assertEquals(3, utilService.validateToken(1, "c", firstLogin, "carol"));
		String firstAgent = token(carol, "t-agent-1", 1, later);
		token(carol, "t-agent-2", 1, later);
		assertEquals(0, utilService.validateToken(1, "c", firstAgent, "carol"));

		assertEquals(4, utilService.validateToken(1, "c", token(user("dave", false), "t-blocked", 2, later), "dave"));
	}

	@Test
	void getCloudReadsTheSeededCloud() {
		Cloud cloud = new Cloud();
		cloud.setCloudId(1);
		cloud.setCloudName("c");
		mongoTemplate.save(cloud);

		assertEquals("c", utilService.getCloud(1).getCloudName());
		assertNull(utilService.getCloud(2));
	}

	@Test
	void aQueuedRestoreOfThisGatewayIsHandedOutOnceAndOthersAreLeft() {
		policy("mine", GATEWAY);
		policy("theirs", "pg-other");
		RestoreEvents mine = restore("mine");
		restore("theirs");

		List<RestoreEvents> taken = utilService.getRestoreEventsForBlukrypt(1, GATEWAY, false);
		assertEquals(1, taken.size());
		assertEquals(mine.getId(), taken.get(0).getId());
		assertTrue(utilService.getRestoreEventsForBlukrypt(1, GATEWAY, false).isEmpty());
		assertEquals("QUEUE",
				mongoTemplate.findOne(query(where("officePolicyName").is("theirs")), RestoreEvents.class).getStatus());
	}

	void policy(String name, String gateway) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName(name);
		policy.setMsAppBluKrypt(gateway);
		mongoTemplate.save(policy);
	}

	RestoreEvents restore(String policyName) {
		RestoreEvents event = new RestoreEvents();
		event.setOfficePolicyName(policyName);
		event.setStatus("QUEUE");
		return mongoTemplate.save(event);
	}
}
