/*
 * Exercises UtilServiceImpl through the autowired UtilService bean against the test Mongo
 * database. Records are seeded with the base class's helpers and with direct mongoTemplate saves.
 * Each test drops the database first, so lookups and counts see only that test's records. The
 * tests cover the numeric answers of validateToken, the cloud lookup, the gateway-filtered restore
 * queue and the purge of deleted folders.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Query;

import com.pg.GatewayTestBase;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.DeletedBackupFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.User;

/** The rules of UtilServiceImpl the jobs rest on, through the bean as the start wires it. */
class UtilServiceRulesTest extends GatewayTestBase {

	@Autowired
	UtilService utilService;

	/** 0 valid, 1 unknown or someone else's, 2 expired, 3 a later portal login exists (agents may have several), 4 blocked. */
	@Test
	void validateTokenAnswersValidUnknownExpiredSecondLoginAndBlocked() {
		mongoTemplate.getDb().drop();
		// One minute ahead, so tokens made with it are not expired.
		long later = System.currentTimeMillis() + 60000;
		User alice = user("alice", "alice@example.com");
		String valid = token(alice, "t-valid", 2, later).getToken();
		// The name is given as ALICE and still answers 0, so the user-name match ignores case.
		assertEquals(0, utilService.validateToken(1, "c", valid, "ALICE"));
		assertEquals(1, utilService.validateToken(1, "c", "no-such-token", "alice"));
		// A real token presented under another user name counts as unknown, answer 1.
		assertEquals(1, utilService.validateToken(1, "c", valid, "bob"));

		User bob = user("bob", "bob@example.com");
		assertEquals(2, utilService.validateToken(1, "c", token(bob, "t-old", 2, System.currentTimeMillis() - 1).getToken(), "bob"));
		// This token is made with 3 and an expiry of -10, yet it still answers 0, so the expiry
		// check does not reject it.
		assertEquals(0, utilService.validateToken(1, "c", token(bob, "t-forever", 3, -10).getToken(), "bob"));

		User carol = user("carol", "carol@example.com");
		String firstLogin = token(carol, "t-first", 2, later).getToken();
		token(carol, "t-second", 2, later);
		// carol's first token made with 2 answers 3 once a second one exists; the same pattern
		// made with 1 below still answers 0.
		assertEquals(3, utilService.validateToken(1, "c", firstLogin, "carol"));
		String firstAgent = token(carol, "t-agent-1", 1, later).getToken();
		token(carol, "t-agent-2", 1, later);
		assertEquals(0, utilService.validateToken(1, "c", firstAgent, "carol"));

		User dave = user("dave", "dave@example.com");
		dave.setActive(false);
		// Saved so the stored user carries the inactive flag; its token then answers 4.
		mongoTemplate.save(dave);
		assertEquals(4, utilService.validateToken(1, "c", token(dave, "t-blocked", 2, later).getToken(), "dave"));
	}

	/** The restore loop takes the cloud and the queued events of this gateway's policies, each once. */
	@Test
	void getCloudAndTheRestoreQueueOfThisGateway() {
		mongoTemplate.getDb().drop();
		cloud("c");
		assertEquals("c", utilService.getCloud(1).getCloudName());
		// No cloud is stored under 2, so the lookup answers null rather than throwing.
		assertNull(utilService.getCloud(2));

		RestoreEvents mine = queued(policy("mine", "pg-rules"));
		queued(policy("theirs", "pg-other"));
		// Only the event of policy mine, whose msAppBluKrypt is pg-rules, is returned.
		List<RestoreEvents> taken = utilService.getRestoreEventsForBlukrypt(1, "pg-rules", false);
		assertEquals(1, taken.size());
		assertEquals(mine.getId(), taken.get(0).getId());
		// A second call finds nothing, so taking an event changes it in the database.
		assertTrue(utilService.getRestoreEventsForBlukrypt(1, "pg-rules", false).isEmpty());
		// The other gateway's event is left with status QUEUE.
		assertEquals("QUEUE",
				mongoTemplate.findOne(query(where("officePolicyName").is("theirs")), RestoreEvents.class).getStatus());
	}

	/** A deleted folder whose children are all deleted versions is purged, and the purge goes on. */
	@Test
	void deletedFolderWithOnlyDeletedVersionsIsPurged() {
		mongoTemplate.getDb().drop();
		device("dev-purge", "alice", Device.TYPE.BACKUP);
		DeletedBackupFile folder = new DeletedBackupFile();
		folder.setFolder(true);
		folder.setFileName("docs");
		folder.setDeviceUUID("dev-purge");
		mongoTemplate.save(folder);
		BackUpImage image = new BackUpImage();
		image.setDeviceUUID("dev-purge");
		image.setDevicePath("docs");
		image.setFileName("a.txt");
		image.setStatus("DELETED");
		mongoTemplate.save(image);

		// The folder's only child is a DELETED version, so the purge removes both the folder
		// record and the image.
		utilService.deleteAllDeletedBackupFiles(1);
		assertEquals(0, mongoTemplate.count(new Query(), DeletedBackupFile.class));
		assertEquals(0, mongoTemplate.count(new Query(), BackUpImage.class));
	}

	private String policy(String name, String gateway) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName(name);
		policy.setMsAppBluKrypt(gateway);
		// Returns the name as stored, which the queued events refer to.
		return mongoTemplate.save(policy).getPolicyName();
	}

	private RestoreEvents queued(String policyName) {
		RestoreEvents event = new RestoreEvents();
		event.setOfficePolicyName(policyName);
		event.setStatus("QUEUE");
		return mongoTemplate.save(event);
	}
}
