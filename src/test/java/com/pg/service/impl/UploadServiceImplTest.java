/*
 * Checks UploadServiceImpl's chunk-status pass with its fields set by reflection: the in-process
 * Mongo template, plus a mocked UtilService and chunk DAO. Two chunk files are saved under hash
 * h1. Each one listed under status NoDedupNoContent then goes through
 * updateStatusOfContentChnkFile, which the stubs answer from the user's policy dedup and the
 * chunk's md5. A chunk with a stored match is marked found, and one without is added to the
 * caller's list. moveChunkDetailFromTempColl, called afterwards, raises the matched chunk's client
 * dedup count and saves it through the DAO.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import com.pg.InProcessMongo;
import com.pg.domain.ContentChunkFile;
import com.pg.service.UtilService;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.User;

class UploadServiceImplTest extends InProcessMongo {

	/** A chunk the client kept back counts as sent when one is stored under the dedup of the user's backup policy. */
	@Test
	void chunkNotSentIsFoundWhenStoredUnderTheUsersDedupElseListedForTheClient() {
		UtilService utilService = mock(UtilService.class);
		ExternalStorageBackupFileDao chunkDao = mock(ExternalStorageBackupFileDao.class);
		UploadServiceImpl service = new UploadServiceImpl();
		ReflectionTestUtils.setField(service, "mongoOperations", mongoTemplate);
		ReflectionTestUtils.setField(service, "utilService", utilService);
		ReflectionTestUtils.setField(service, "externalStorageBackupFileDao", chunkDao);
		User user = new User();
		user.setUserName("alice");
		user.setPolicyName("Gold");
		when(utilService.getUserInfoByName(1, "alice")).thenReturn(user);
		BackupPolicy gold = new BackupPolicy();
		gold.setDedup("user");
		when(utilService.getBackupPolicy(1, "Gold")).thenReturn(gold);
		ChunkDetail stored = new ChunkDetail();
		stored.setMd5("m1");
		stored.setRefCount(1);
		// Only md5 m1 under dedup user and user alice is stubbed; for m2, Mockito's default answer
		// gives an empty list, so no stored chunk matches.
		when(chunkDao.getChunkDetailForMd5ToUpload(anyInt(), eq("m1"), eq("user"), eq("alice"), anyBoolean(),
				anyBoolean())).thenReturn(List.of(stored));

		for (String name : new String[] { "c1", "c2" }) {
			ContentChunkFile file = new ContentChunkFile();
			file.setFileName(name);
			// c1 gets m1, which has a stored match; c2 gets m2, which has none.
			file.setMd5(name.equals("c1") ? "m1" : "m2");
			service.saveContentChunkFileInfo("", "h1", file, false);
		}
		List<ContentChunkFile> missing = new ArrayList<>();
		for (ContentChunkFile file : service.getFilesForContentChnkStatus("h1", "NoDedupNoContent", 0)) {
			service.updateStatusOfContentChnkFile("alice", file, "h1", missing, "b1");
		}
		assertEquals(1, missing.size());
		assertEquals("c2", missing.get(0).getFileName());
		assertTrue(service.getContentChunkFileInfo("h1", "c1", "").isChunkFound());

		// Runs after the status updates because it acts on what they recorded; stored ends with
		// client dedup count 1 and is saved through the DAO.
		service.moveChunkDetailFromTempColl("h1");
		assertEquals(1, stored.getClientDedupRefCount());
		verify(chunkDao).saveChunkDetail(1, stored);
	}
}
