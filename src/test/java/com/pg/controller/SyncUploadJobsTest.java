/*
 * Drives the sync upload endpoints through MockMvc, then reads back with mongoTemplate and FileDao
 * what the controllers stored. The cases covered are staging a command-line file and registering
 * it through the portal, uploading an agent file in chunks, cancelling a staged portal chunk,
 * registering ransomware samples, and the retired endpoint. The seeded policy and the user from
 * the base class's before hook are linked by the policy name "upload-sync-policy". Records that a
 * test counts or finds by a fixed key are removed first, and names that are looked up are made
 * unique with fresh ObjectIds so that reruns against the same store do not collide.
 */
package com.pg.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import com.pg.dao.FileDao;
import com.pg.domain.FileInfo;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.RwSampleFileInfo;
import com.zallavia.pcbd.domain.SyncPolicy;

/** The sync upload jobs of SyncUploadController. */
class SyncUploadJobsTest extends UploadJobsSupport {

	/**
	 * Reads the queued FileInfo that the upload jobs write, keyed by cloud and revision id.
	 */
	@Autowired
	private FileDao fileDao;

	@BeforeEach
	void seedSyncPolicy() {
		mongoTemplate.remove(query(where("policyName").is("upload-sync-policy")), SyncPolicy.class);
		SyncPolicy policy = new SyncPolicy();
		policy.setPolicyName("upload-sync-policy");
		policy.setUserSizeAllowed(10);
		mongoTemplate.save(policy);
	}

	/** A staged command-line file becomes a sync image with its folder, queued FileInfo and audit. */
	@Test
	void stagedFileUploadedThroughPortal() throws Exception {
		// The random ObjectId makes the content, and so its md5, differ on every run, so md5
		// checks cannot match an earlier run's records.
		byte[] content = ("notes " + new ObjectId()).getBytes(StandardCharsets.UTF_8);
		// a gateway's install gives these folders to the group "zallavia"; here the user's folder is made beforehand
		Path staging = Files.createDirectories(MOUNT.resolve(CLOUD + "/sync-upload/Portal/" + b64(USER)));
		// First step: the command-line upload writes the multipart body into the user's staging
		// folder under its original name and answers 202 with status true.
		mockMvc.perform(multipart("/cloud/" + CLOUD + "/sync/cmd/new/upload/file/")
				.file(new MockMultipartFile("file", "notes.txt", "text/plain", content)).header("userName", USER)
				.header("cloudName", CLOUD)).andExpect(status().isAccepted()).andExpect(jsonPath("$.status").value(true));
		Path staged = staging.resolve("notes.txt");
		assertArrayEquals(content, Files.readAllBytes(staged));

		// Second step: the portal registration names the staged file by its absolute path, and
		// passes the file name and complete path through b64. The complete path /Portal/docs also
		// yields a sync folder image named docs.
		String element = new JSONObject().put("fileTmpPath", staged.toString()).put("fileName", b64("notes.txt"))
				.put("fileCompletePath", b64("/Portal/docs")).put("fileSize", content.length).put("userName", USER)
				.toString();
		// The new revision's id comes back in the syncRevisionId header and is the BackUpImage id
		// checked below.
		String id = mockMvc.perform(post("/cloud/" + CLOUD + "/sync/portal/new/upload/file/")
				.contentType(MediaType.APPLICATION_JSON).content(element)).andExpect(status().isOk())
				.andReturn().getResponse().getHeader("syncRevisionId");

		BackUpImage image = mongoTemplate.findById(new ObjectId(id), BackUpImage.class);
		assertEquals("ADDED", image.getStatus());
		assertTrue(image.isSync());
		assertEquals(DigestUtils.md5Hex(content), image.getMd5Checksum());
		assertNotNull(mongoTemplate.findOne(query(where("sync").is(true).and("folder").is(true)
				.and("fileName").is("docs").and("userName").is(USER)), BackUpImage.class));
		// The FileInfo is keyed by the same revision id and carries the content's md5, as the
		// image does. Here the last argument is true, while the backup tests pass false.
		FileInfo fileInfo = fileDao.getFileFromPG("", CLOUD, id, true);
		assertEquals(DigestUtils.md5Hex(content), fileInfo.getMd5());
		// The audit row has actionType 3 and action "uploaded", written for the uploading user.
		assertNotNull(mongoTemplate.findOne(query(where("actionType").is(3).and("action").is("uploaded")
				.and("actionByUserName").is(USER)), AuditHistory.class));

		// Registering the same element a second time, after the first has been recorded, is
		// refused with 448.
		mockMvc.perform(post("/cloud/" + CLOUD + "/sync/portal/new/upload/file/")
				.contentType(MediaType.APPLICATION_JSON).content(element)).andExpect(status().is(448));
		// a temporary path outside the sync upload folder is not taken
		Path outside = Files.write(MOUNT.resolve("outside.txt"), content);
		mockMvc.perform(post("/cloud/" + CLOUD + "/sync/portal/new/upload/file/").contentType(MediaType.APPLICATION_JSON)
				.content(new JSONObject(element).put("fileTmpPath", outside.toString()).toString()))
				.andExpect(status().isInternalServerError());
		// The refused file is left where it was, so the rejection does not consume files outside
		// the folder.
		assertTrue(Files.exists(outside));
	}

	/** Agent by chunks: each chunk names the next one missing; the last records the sync revision. */
	@Test
	void chunkedSyncUploadRecordsRevisionAfterLastChunk() throws Exception {
		// Each chunk is 11 bytes, which is why file-size is sent as 22 (11 + 11).
		byte[] k1 = "first half ".getBytes(StandardCharsets.UTF_8);
		byte[] k2 = "second half".getBytes(StandardCharsets.UTF_8);
		String fileName = "big-" + new ObjectId() + ".txt";
		String next = null;
		// Chunks are sent in list order. Each response's nextChunk header names the next missing
		// chunk: k2 after k1, and -1 once both names in fileChunkNames are held.
		for (byte[] chunk : new byte[][] { k1, k2 }) {
			// The == test compares identity, which works because the loop array holds the k1 and
			// k2 arrays themselves.
			String name = chunk == k1 ? "k1" : "k2";
			// Per-chunk fields (fileName, checkSum) sit beside whole-file fields
			// (originalFileName, file-name, file-size, fileMD5) that are the same in both
			// requests. fileMD5 is a fixed string that is checked on the FileInfo below.
			next = mockMvc.perform(multipart("/sync/upload/file/chunks/")
					.file(new MockMultipartFile("file", name, "application/octet-stream", chunk))
					.param("deviceUUID", DEVICE).param("fileChunkNames", "k1,k2").param("fileName", name)
					.param("fileCompletePath", "/docs").param("checkSum", DigestUtils.md5Hex(chunk))
					.param("originalFileName", fileName).param("file-name", fileName).param("file-path", "/docs")
					.param("file-size", "22").param("fileMD5", "whole-file-md5").param("modified", "1700000000000")
					.param("userName", USER).param("cloudName", CLOUD)).andExpect(status().isOk())
					.andReturn().getResponse().getHeader("nextChunk");
			assertEquals(chunk == k1 ? "k2" : "-1", next);
		}

		// Agent chunks are kept under the device's sync-upload chunk folder, named by chunk name.
		assertTrue(Files.exists(MOUNT.resolve(CLOUD + "/sync-upload/" + DEVICE + "/chunk/k2")));
		// The last chunk leaves a ConsolidatedImage, found by the unique file name, and a
		// FileRevision that refers to it by DBRef, so the query matches on consolidatedImage.$id.
		ConsolidatedImage image = mongoTemplate.findOne(query(where("fileName").is(fileName)), ConsolidatedImage.class);
		FileRevision revision = mongoTemplate.findOne(query(where("consolidatedImage.$id").is(image.getId())),
				FileRevision.class);
		// The FileInfo is keyed by the revision id. Its chunk list keeps the k1,k2 order, and its
		// md5 is the whole-file value rather than a chunk checksum.
		FileInfo fileInfo = fileDao.getFileFromPG("", CLOUD, revision.getId().toString(), true);
		assertEquals(List.of("k1", "k2"), fileInfo.getChunkFiles());
		assertEquals("whole-file-md5", fileInfo.getMd5());
	}

	/** Portal cancel: the portal chunk staged under the file's md5 is removed. */
	@Test
	void cancelledPortalUploadRemovesItsChunk() throws Exception {
		// Portal chunks share one Portal chunk folder and are named by the fileMD5 header value.
		Path chunk = Files.createDirectories(MOUNT.resolve(CLOUD + "/sync-upload/Portal/chunk")).resolve("md5-cancel");
		Files.write(chunk, new byte[] { 1 });
		mockMvc.perform(post("/cloud/" + CLOUD + "/sync/portal/upload/cancel/").param("file-name", "x.txt")
				.param("file-size", "1").param("userName", USER).header("fileMD5", "md5-cancel"))
				.andExpect(status().isOk());
		assertFalse(Files.exists(chunk));
		// a request without the file size is cancelled as well
		Files.write(chunk, new byte[] { 1 });
		mockMvc.perform(post("/cloud/" + CLOUD + "/sync/portal/upload/cancel/").param("file-name", "x.txt")
				.param("userName", USER).header("fileMD5", "md5-cancel")).andExpect(status().isOk());
		assertFalse(Files.exists(chunk));
		// This request has a colon in file-name and no userName, and is refused with 406.
		mockMvc.perform(post("/cloud/" + CLOUD + "/sync/portal/upload/cancel/").param("file-name", "a:b.txt")
				.param("file-size", "1").header("fileMD5", "md5-cancel")).andExpect(status().isNotAcceptable());
	}

	/** A ransomware sample is registered by name and md5, and its file removed. */
	@Test
	void ransomwareSampleRegistered() throws Exception {
		// Dropped first because both sample tests depend on how many samples are stored, and on
		// fileName lookups that must not see old rows.
		mongoTemplate.dropCollection(RwSampleFileInfo.class);
		// The sample is placed under the mount point, and its random name keeps the fileName
		// lookup unique.
		Path sample = Files.write(MOUNT.resolve("sample-" + new ObjectId() + ".bin"),
				"encrypted looking bytes".getBytes(StandardCharsets.UTF_8));
		// The md5 is taken before the call because the endpoint removes the file.
		String md5 = DigestUtils.md5Hex(Files.readAllBytes(sample));

		mockMvc.perform(post("/versions/1/clouds/" + CLOUD + "/rwsample/upload/file/")
				.header("file-path", b64(sample.toString()))).andExpect(status().isOk());

		RwSampleFileInfo stored = mongoTemplate.findOne(query(where("fileName").is(sample.getFileName().toString())),
				RwSampleFileInfo.class);
		assertEquals(md5, stored.getMd5Checksum());
		assertFalse(Files.exists(sample));
	}

	/** Sample registration refuses a request without a path (507), a full sample set (417) and a path outside the mount point. */
	@Test
	void ransomwareSampleRefusals() throws Exception {
		mongoTemplate.dropCollection(RwSampleFileInfo.class);
		// With no file-path header at all, the answer is 507.
		mockMvc.perform(post("/versions/1/clouds/" + CLOUD + "/rwsample/upload/file/"))
				.andExpect(status().isInsufficientStorage());
		// With 50 samples stored the set counts as full: the next registration gets 417 and the
		// count stays at 50.
		for (int i = 0; i < 50; i++) {
			RwSampleFileInfo info = new RwSampleFileInfo();
			info.setFileName("s" + i);
			mongoTemplate.save(info);
		}
		Path sample = Files.write(MOUNT.resolve("sample-full.bin"), new byte[] { 1, 2, 3 });
		mockMvc.perform(post("/versions/1/clouds/" + CLOUD + "/rwsample/upload/file/")
				.header("file-path", b64(sample.toString()))).andExpect(status().isExpectationFailed());
		assertEquals(50, mongoTemplate.count(new Query(), RwSampleFileInfo.class));
		// Cleared again so that the path check below is not hidden behind the full-set refusal.
		mongoTemplate.dropCollection(RwSampleFileInfo.class);
		// createTempFile uses the system temp folder directly, outside the pg-mount folder, so the
		// request gets 500 and the file is left in place.
		Path outside = Files.createTempFile("sample-outside", ".bin");
		mockMvc.perform(post("/versions/1/clouds/" + CLOUD + "/rwsample/upload/file/")
				.header("file-path", b64(outside.toString()))).andExpect(status().isInternalServerError());
		assertTrue(Files.exists(outside));
	}

	/** The retired multipart sync upload always answers 410. */
	@Test
	void retiredSyncUploadIsGone() throws Exception {
		mockMvc.perform(post("/sync/upload/files/all")).andExpect(status().isGone());
	}
}
