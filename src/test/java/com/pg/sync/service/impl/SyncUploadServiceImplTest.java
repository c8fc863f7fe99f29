/*
 * Checks that SyncUploadServiceImpl.insertSyncEntryForFile groups uploads of one path into a
 * single ConsolidatedImage with one FileRevision per upload. It also checks that revisions beyond
 * the user's sync-policy limit are pruned. The service writes to the in-process Mongo both
 * directly and through a FileDaoImpl on the same template. UtilService is mocked to supply bob's
 * policy and to carry out revision deletes.
 */
package com.pg.sync.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.pg.InProcessMongo;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.impl.FileDaoImpl;
import com.pg.element.SyncFileElement;
import com.pg.service.UtilService;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class SyncUploadServiceImplTest extends InProcessMongo {

	private final UtilService utilService = mock(UtilService.class);
	private final SyncUploadServiceImpl service = new SyncUploadServiceImpl();
	private final Cloud cloud = new Cloud();

	@BeforeEach
	void setUp() {
		ReflectionTestUtils.setField(service, "mongoOperations", mongoTemplate);
		ReflectionTestUtils.setField(service, "fileDao", new FileDaoImpl(mongoTemplate));
		ReflectionTestUtils.setField(service, "utilService", utilService);
		User user = new User();
		user.setSyncPolicyName("sync2");
		SyncPolicy policy = new SyncPolicy();
		// Two versions are kept per file, so the third upload of a.txt should push out the first.
		policy.setMaxVersions(2);
		when(utilService.getUserInfoByName(1, "bob")).thenReturn(user);
		when(utilService.getSyncPolicy(1, "sync2")).thenReturn(policy);
		// The mock's deleteRevision really removes the revision from Mongo, so pruning by the
		// service shows up in the counts below.
		doAnswer(call -> mongoTemplate.remove(call.getArgument(1, FileRevision.class))).when(utilService)
				.deleteRevision(eq(1), any(FileRevision.class));
		cloud.setVersioningEnabled(1);
	}

	private FileRevision upload(String name) {
		SyncFileElement file = new SyncFileElement();
		file.setUserName("bob");
		file.setFileName(name);
		file.setFileCompletePath("/docs");
		return service.insertSyncEntryForFile(1, "c1", cloud, file, 0, "dev1", false, false);
	}

	@Test
	void eachUploadIsARevisionOfOneImageAndOnlyMaxVersionsStay() {
		FileRevision first = upload("a.txt");
		FileRevision second = upload("a.txt");
		FileRevision third = upload("a.txt");
		// b.txt is a separate path, so it gets its own image and a single revision.
		upload("b.txt");

		assertEquals(first.getConsolidatedImage().getId(), third.getConsolidatedImage().getId());
		assertEquals(2, mongoTemplate.count(new org.springframework.data.mongodb.core.query.Query(), ConsolidatedImage.class));
		List<FileRevision> left = mongoTemplate.findAll(FileRevision.class);
		// Three revisions remain: the second and third of a.txt plus the one of b.txt; the first
		// was pruned.
		assertEquals(3, left.size());
		assertFalse(left.stream().anyMatch(revision -> revision.getId().equals(first.getId())));
		assertEquals(1, left.stream().filter(revision -> revision.getId().equals(second.getId())).count());
	}
}
