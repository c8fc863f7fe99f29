/*
 * Covers UtilDaoImpl's chunk records and its PST export list on the in-process Mongo. ChunkDetail
 * documents are looked up by md5 together with user name, dedup scope and a deletion flag. A chunk
 * with no references is picked for removal, deleted from a bucket collection and then from the
 * main store. Mail files queued for PST export are counted, removed one by one, and dropped
 * together with their batch.
 */
package com.pg.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Query;

import com.pg.InProcessMongo;
import com.pg.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkDetail;

class UtilDaoChunkTest extends InProcessMongo {

	/**
	 * Saves the chunk directly through MongoTemplate, so the DAO lookups start from a known
	 * record.
	 */
	private ChunkDetail chunk(String md5, String userName, int refCount, boolean deleting) {
		ChunkDetail chunk = new ChunkDetail();
		chunk.setMd5(md5);
		chunk.setUserName(userName);
		chunk.setRefCount(refCount);
		chunk.setDeleteProcessStarted(deleting);
		chunk.setChunkCreatedTime(System.nanoTime());
		mongoTemplate.save(chunk);
		return chunk;
	}

	@Test
	void chunkLookupIsScopedToTheUserUnlessDedupIsGlobal() {
		UtilDaoImpl dao = new UtilDaoImpl(mongoTemplate);
		ChunkDetail alice = chunk("m1", "Alice", 1, false);

		// With USER scope, the stored userName "Alice" is not found under "alice" unless the last
		// flag is true. GLOBAL scope finds the chunk for any user name.
		assertNull(dao.getChunkDetailForMd5ForRestore(1, "m1", "USER", "alice", false, false));
		assertEquals(alice.getId(), dao.getChunkDetailForMd5ForRestore(1, "m1", "USER", "alice", false, true).getId());
		assertEquals(alice.getId(), dao.getChunkDetailForMd5ForRestore(1, "m1", "GLOBAL", "bob", false, false).getId());

		alice.setDeleteProcessStarted(true);
		dao.updateChunkDetail(1, alice);
		// Once the chunk is marked as being deleted, a lookup passing true as the fifth argument
		// skips it, while one passing false still returns it.
		assertNull(dao.getChunkDetailForMd5ForRestore(1, "m1", "USER", "Alice", true, false));
		assertEquals(alice.getId(), dao.getChunkDetailForMd5ForRestore(1, "m1", "USER", "Alice", false, false).getId());
	}

	@Test
	void unreferencedChunksAreFoundAndRemovedFromEveryBucket() {
		UtilDaoImpl dao = new UtilDaoImpl(mongoTemplate);
		chunk("used", "u", 2, false);
		ChunkDetail orphan = chunk("orphan", "u", 0, false);
		mongoTemplate.getCollection("CHUNK_DETAIL_0").insertOne(new Document("md5", "orphan").append("userName", "u"));
		mongoTemplate.getCollection("CHUNK_DETAIL_0").insertOne(new Document("md5", "used").append("userName", "u"));

		// Of the two chunks, only the one with refCount 0 is returned as due for deletion.
		ChunkDetail due = dao.getDeletedChunkDetail(1);
		assertEquals(orphan.getId(), due.getId());
		// Together, the two deletes leave only the used chunk's row in CHUNK_DETAIL_0, and no
		// unreferenced chunk is left to find.
		dao.deleteChunkEntries(1, due, "CHUNK_DETAIL_0");
		dao.deleteChunkEntriesFinal(1, due);

		assertEquals(1, mongoTemplate.count(new Query(), "CHUNK_DETAIL_0"));
		assertNull(dao.getDeletedChunkDetail(1));
	}

	@Test
	void pstExportFilesLiveAndDieWithTheirBatch() {
		UtilDaoImpl dao = new UtilDaoImpl(mongoTemplate);
		String batchId = new ObjectId().toString();
		for (String ewsId : new String[] { "e1", "e2" }) {
			BackupFile mail = new BackupFile();
			mail.setEwsId(ewsId);
			// Each mail is queued under the batch id with its ews id, which
			// removeFileForPstDownload later uses to pick one out.
			dao.saveFileForPstDownload(mail, batchId);
		}
		assertEquals(2, dao.countFilesForMailBatchId(1, batchId));
		dao.removeFileForPstDownload(batchId, "e1");
		assertEquals("e2", dao.getFilesForMailBatchId(1, batchId).get(0).getEwsId());
		dao.deletePSTBatch(1, batchId);
		assertEquals(0, dao.countFilesForMailBatchId(1, batchId));
	}
}
