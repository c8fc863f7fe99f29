/*
 * Tests UtilDaoImpl's restore queue and restore progress records against the in-process Mongo.
 * getRestoreEventsForBlukrypt hands queued RestoreEvents to a gateway according to the
 * OfficeBackupPolicy named by each event's policy name. Finished events are removed by destination
 * or by id. Progress records are kept per device and per acting user, while agent endpoints keep a
 * single record per device.
 */
package com.pg.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import com.pg.InProcessMongo;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreProgressEvents;

class UtilDaoRestoreTest extends InProcessMongo {

	/**
	 * The source uuid is "src-" plus the destination, so a test can look an event up by source
	 * after removing it by destination.
	 */
	private RestoreEvents queued(UtilDaoImpl dao, String destination, String policyName) {
		RestoreEvents event = new RestoreEvents();
		event.setId(new ObjectId());
		event.setActionOnDeviceUUID("src-" + destination);
		event.setDestinationDeviceUUID(destination);
		event.setOfficePolicyName(policyName);
		event.setStatus("QUEUE");
		dao.saveRestoreEvents(1, event);
		return event;
	}

	/**
	 * Links a policy name to the gateway identifier that the queue lookup compares against.
	 */
	private void policy(String name, String gateway) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName(name);
		policy.setMsAppBluKrypt(gateway);
		mongoTemplate.save(policy);
	}

	private static List<String> destinations(List<RestoreEvents> events) {
		return events.stream().map(RestoreEvents::getDestinationDeviceUUID).collect(Collectors.toList());
	}

	@Test
	void aGatewayTakesQueuedEventsOnceAndSkipsOtherGatewaysPolicies() {
		UtilDaoImpl dao = new UtilDaoImpl(mongoTemplate);
		policy("mine", "pg-1");
		policy("theirs", "pg-2");
		queued(dao, "d1", "mine");
		queued(dao, "d2", "theirs");
		queued(dao, "d3", null);

		// pg-1 gets the event of its own policy and the event with no policy, in queue order; d2
		// is held back for pg-2.
		assertEquals(List.of("d1", "d3"), destinations(dao.getRestoreEventsForBlukrypt(1, "pg-1", false)));
		// A second call without the restart flag returns nothing, so taken events are not handed
		// out twice; an unknown gateway also gets nothing here.
		assertTrue(dao.getRestoreEventsForBlukrypt(1, "pg-1", false).isEmpty());
		assertTrue(dao.getRestoreEventsForBlukrypt(1, "pg-3", false).isEmpty());
		// after a restart the events it had taken come back first
		assertEquals(List.of("d1", "d3"), destinations(dao.getRestoreEventsForBlukrypt(1, "pg-1", true)));
		// Events already taken by pg-1 do not stop pg-2 from receiving its own.
		assertEquals(List.of("d2"), destinations(dao.getRestoreEventsForBlukrypt(1, "pg-2", false)));
	}

	@Test
	void aPolicyNamingThisGatewayInAnotherCaseIsItsOwn() {
		UtilDaoImpl dao = new UtilDaoImpl(mongoTemplate);
		// The stored gateway is upper case while the lookup uses lower case, and the event is
		// still handed out.
		policy("mine", "PG-1");
		queued(dao, "d1", "mine");

		assertEquals(List.of("d1"), destinations(dao.getRestoreEventsForBlukrypt(1, "pg-1", false)));
	}

	@Test
	void finishedEventsAreRemovedByDestinationOrId() {
		UtilDaoImpl dao = new UtilDaoImpl(mongoTemplate);
		queued(dao, "d1", "p");
		RestoreEvents pst = queued(dao, "", "p");

		// Empty strings for both arguments remove nothing, so the event with an empty destination
		// survives.
		dao.deleteRestoreEventForDeviceUUID(1, "", "");
		assertEquals(pst.getId(), dao.getRestoreEventByID(1, pst.getId()).getId());

		// Removing by destination d1 also makes the event unfindable by its source, src-d1.
		dao.deleteRestoreEventForDeviceUUID(1, "d1", "");
		assertNull(dao.getRestoreEventByUUID(1, "src-d1"));
		// The event with an empty destination can only be removed through its id.
		dao.deleteRestoreEventForPst(1, pst.getId());
		assertNull(dao.getRestoreEventByID(1, pst.getId()));
	}

	@Test
	void progressIsKeptPerDeviceAndActingUser() {
		UtilDaoImpl dao = new UtilDaoImpl(mongoTemplate);
		RestoreProgressEvents progress = new RestoreProgressEvents();
		progress.setDeviceUUID("d1");
		progress.setUserName("admin");
		progress.setTotalNoOfFilesForRestore(10L);
		dao.saveRestoreProgressForDevice(1, progress);

		// Both updates are for device d1, but only admin has a record, so the second update of 9
		// files must leave admin's count at 4.
		dao.updateRestoreProgress(1, 4, 400, 2, "/a", "d1", "", "admin");
		dao.updateRestoreProgress(1, 9, 900, 2, "/a", "d1", "", "someone-else");

		assertEquals(4, dao.getRestoreProgresByDeviceUUID(1, "d1", "admin").getRestoredFiles());
		assertEquals(4, dao.getRestoreEventProgressByUUID(1, "d1", "admin").getRestoredFiles());
		// The update under the second user did not create a record for that user.
		assertNull(dao.getRestoreProgresByDeviceUUID(1, "d1", "someone-else"));

		// Removal by device alone clears the record whatever its user.
		dao.removeRestoreProgress(1, "d1");
		assertNull(dao.getProgressEvent(1, "d1"));
	}

	@Test
	void endpointProgressIsOneRecordPerDevice() {
		UtilDaoImpl dao = new UtilDaoImpl(mongoTemplate);
		// Two reports for the same device, with folder counts 1 and then 2.
		for (long restoredFolders = 1; restoredFolders <= 2; restoredFolders++) {
			RestoreProgressEvents report = new RestoreProgressEvents();
			report.setDeviceUUID("agent-1");
			report.setTotalNoOfFilesForRestore(5L);
			report.setTotalNoOfRestoreFilesForFolder(restoredFolders);
			report.setBatchId("b1");
			dao.saveOrUpdateRestoreForEndPoint(1, report);
		}
		// Only one document exists after both saves, so the second save updated the first instead
		// of inserting a new one.
		assertEquals(1, mongoTemplate.count(new org.springframework.data.mongodb.core.query.Query(),
				RestoreProgressEvents.class));
		// Read back under a user who never saved anything; the endpoint record is still found and
		// holds the later folder count, 2.
		RestoreProgressEvents stored = dao.getRestoreEventProgressByUUID(1, "agent-1", "portal-user");
		assertEquals(2, stored.getTotalNoOfRestoreFilesForFolder());
		assertEquals("b1", stored.getBatchId());
	}
}
