/*
 * Exercises the agent backup and gateway admin endpoints through MockMvc. Whole-file and
 * content-chunk uploads are sent in the delimited stream built by UploadJobsSupport, and the tests
 * also cover re-backup, delete, handshake slots, restart ids, health checks, the server-log
 * failure, the storage mapping, capacity jobs, refusal codes and token checks. Each test seeds the
 * Mongo records the endpoint reads, sends a request, and then checks chunk files under the mount
 * point, Mongo documents and the queued FileInfo from FileDao. Settings a test changes (overload
 * limit, management URL, job config, token validation, the running flag) are put back by the base
 * hooks.
 */
package com.pg.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.sun.net.httpserver.HttpServer;

import com.pg.dao.FileDao;
import com.pg.domain.BackupLog;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CPBackupBatch;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.User;

/** The agent backup jobs of UploadController and BluKryptController. */
class UploadJobsTest extends UploadJobsSupport {

	/**
	 * Reads queued FileInfo by cloud and image id; these backup lookups pass false as the last
	 * argument.
	 */
	@Autowired
	private FileDao fileDao;

	/** The chunk lands in the upload folder, with its backup image, queued FileInfo, batch log and totals. */
	@Test
	void agentUploadStoresChunkImageFileInfoAndRestartId() throws Exception {
		// The body is sent gzipped, and the stored chunk is compared with the gzipped bytes, while
		// the size and md5 headers describe the plain 16 bytes.
		byte[] content = "quarterly report".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(content);
		byte[] gz = gzip(content);
		// The batch is saved as STARTED with one file in total, so the totals read 1/1 after this
		// single upload.
		ObjectId batch = new ObjectId();
		BackupBatch backupBatch = new BackupBatch();
		backupBatch.setId(batch);
		backupBatch.setDeviceUUID(DEVICE);
		backupBatch.setStatus("STARTED");
		backupBatch.setTotalNoOfFiles("1");
		mongoTemplate.save(backupBatch);
		Map<String, String> headers = fileHeaders(batch.toString(), "report.txt", "/docs", content.length, md5);
		// Overrides the default restartId of 0; the upload records it on the BackupLog that has
		// the batch's id.
		headers.put("restartId", "4");

		mockMvc.perform(post("/upload/files/all").content(mps(part(headers, gz)))).andExpect(status().isOk());

		// A whole file is one chunk, stored at mount/cloud/upload/device/batch/chunk/ under its
		// md5.
		Path chunk = MOUNT.resolve(CLOUD + "/upload/" + DEVICE + "/" + batch + "/chunk/" + md5);
		assertArrayEquals(gz, Files.readAllBytes(chunk));
		BackUpImage image = mongoTemplate.findOne(
				query(where("deviceUUID").is(DEVICE).and("fileName").is("report.txt")), BackUpImage.class);
		assertEquals(md5, image.getMd5Checksum());
		FileInfo fileInfo = fileDao.getFileFromPG("", CLOUD, image.getId().toString(), false);
		assertEquals(List.of(md5), fileInfo.getChunkFiles());
		assertEquals(batch.toString(), fileInfo.getBatchId());
		assertEquals(4, mongoTemplate.findById(batch, BackupLog.class).getRestartId());
		backupBatch = mongoTemplate.findById(batch, BackupBatch.class);
		// uploadedFiles reads uploaded over total, and uploadedSize is the plain byte count, here
		// "16" for "quarterly report".
		assertEquals("1/1", backupBatch.getUploadedFiles());
		assertEquals(String.valueOf(content.length), backupBatch.getUploadedSize());
	}

	/** A chunk the client kept back and the server does not hold is listed for the client to send. */
	@Test
	void contentChunkUploadListsChunksNeitherSentNorDeduped() throws Exception {
		byte[] first = "first content chunk".getBytes(StandardCharsets.UTF_8);
		String firstMd5 = DigestUtils.md5Hex(first);
		// A fresh hash keeps the contentChunk_ collection name new on every run.
		String hash = "table-" + new ObjectId();
		ObjectId batch = new ObjectId();
		// c1 is sent with its data (present true, offset 0, 19 bytes). c2 is kept back (present
		// false) at offset 19 with 6 bytes, so 19 + 6 = 25 matches the file-size.
		Map<String, String> sent = chunkHeaders(batch, hash, "c1", firstMd5, "true", 0, first.length);
		Map<String, String> keptBack = chunkHeaders(batch, hash, "c2", DigestUtils.md5Hex("second"), "false", 19, 6);
		// The chunk-list part is neither a normal nor a chunk file, has isChunkList set and an
		// empty whole-file md5, and carries the chunk names as its body.
		Map<String, String> chunkList = fileHeaders(batch.toString(), "big.bin", "/data", 25, "");
		chunkList.put("isNormalFile", "false");
		chunkList.put("isAChunkFile", "false");
		chunkList.put("isChunkList", "true");
		chunkList.put("tableNameHash", hash);

		String body = mockMvc.perform(post("/upload/files/all/contentchunk").content(mps(part(sent, first),
				part(keptBack, new byte[0]), part(chunkList, "c1,c2".getBytes(StandardCharsets.UTF_8)))))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();

		// The response lists each chunk the client must still send as name,offset,size followed by
		// "|". c2 was neither sent nor held by the server, so it appears last.
		assertTrue(body.endsWith("c2,19,6|"), body);
		assertFalse(mongoTemplate.collectionExists("contentChunk_" + hash));
		assertTrue(Files.exists(MOUNT.resolve(CLOUD + "/upload/" + DEVICE + "/" + batch + "/chunk/c1")));
		BackUpImage image = mongoTemplate.findOne(
				query(where("deviceUUID").is(DEVICE).and("fileName").is("big.bin")), BackUpImage.class);
		FileInfo fileInfo = fileDao.getFileFromPG("", CLOUD, image.getId().toString(), false);
		// The FileInfo lists both chunks in list order, including c2, which has not arrived yet.
		assertEquals(List.of("c1", "c2"), fileInfo.getChunkFiles());
	}

	/**
	 * Starts from the whole-file headers for big.bin (25 bytes) and marks the part as one content
	 * chunk. The caller passes the chunk's size, not an end position, as endOffset.
	 */
	private static Map<String, String> chunkHeaders(ObjectId batch, String hash, String name, String md5,
			String dataPresent, long offset, long size) {
		Map<String, String> headers = fileHeaders(batch.toString(), "big.bin", "/data", 25, md5);
		headers.put("isNormalFile", "false");
		headers.put("isAChunkFile", "true");
		headers.put("isChunkList", "false");
		headers.put("chunkFileName", name);
		headers.put("chunkFileMD5", md5);
		headers.put("content-chunking", "true");
		headers.put("content-chunk-data-present", dataPresent);
		headers.put("tableNameHash", hash);
		headers.put("offset", String.valueOf(offset));
		headers.put("endOffset", String.valueOf(size));
		return headers;
	}

	/** Handshake takes a slot, the restart id is kept, and a settings reload holds uploads back. */
	@Test
	void handshakeRestartIdAndSettingsReload() throws Exception {
		// A handshake takes a slot in the in-memory map, keyed by the device id with -FULL
		// appended.
		mockMvc.perform(get("/confirm/handshake").header("deviceUUID", DEVICE)).andExpect(status().isOk());
		assertTrue(((Map<?, ?>) MemoryStore.get("deviceUUIDMapInMemstore")).containsKey(DEVICE + "-FULL"));

		ObjectId batch = new ObjectId();
		// Restart id 7 is stored on a BackupLog whose id is the batch id, even though no batch was
		// seeded.
		mockMvc.perform(post("/update/restartid").header("restartId", "7").header("backupBatchId", batch.toString())
				.header("deviceUUID", DEVICE).header("cloudName", CLOUD)).andExpect(status().isOk());
		assertEquals(7, mongoTemplate.findById(batch, BackupLog.class).getRestartId());

		// After the settings reload, an otherwise valid upload is refused with 502.
		mockMvc.perform(post("/cloud/" + CLOUD + "/updateProperties")).andExpect(status().isOk());
		byte[] content = "held".getBytes(StandardCharsets.UTF_8);
		mockMvc.perform(post("/upload/files/all").content(mps(part(fileHeaders(new ObjectId().toString(),
				"held.txt", "/docs", content.length, DigestUtils.md5Hex(content)), gzip(content)))))
				.andExpect(status().isBadGateway());
	}

	/** A re-sent file replaces the chunks of its backup image and ends its re-backup request. */
	@Test
	void rebackupUpdatesImageAndEndsRequest() throws Exception {
		// An existing image with an old size, an old gateway and ADDED status, plus a
		// ReBackUpImage with the same id that marks it for re-backup.
		BackUpImage image = new BackUpImage();
		image.setId(new ObjectId());
		image.setDeviceUUID(DEVICE);
		image.setUserName(USER);
		image.setFileName("old.txt");
		image.setDevicePath("/docs");
		image.setSize(5);
		image.setSizeInBytes(5000);
		image.setPresent(true);
		image.setStatus("ADDED");
		image.setGatewayName("gateway-old");
		mongoTemplate.save(image);
		ReBackUpImage request = new ReBackUpImage();
		request.setId(image.getId());
		request.setFileName("old.txt");
		mongoTemplate.save(request);
		byte[] content = "old file, sent again".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(content);
		ObjectId batch = new ObjectId();
		Map<String, String> headers = fileHeaders(batch.toString(), "old.txt", "/docs", content.length, md5);
		// backupId ties the re-sent part to the existing image, and the new gatewayName lets the
		// test see the image take it.
		headers.put("backupId", image.getId().toString());
		headers.put("gatewayName", "gateway-02");

		mockMvc.perform(post("/upload/files/rebkp").content(mps(part(headers, gzip(content)))))
				.andExpect(status().isOk());

		assertTrue(Files.exists(MOUNT.resolve(CLOUD + "/upload/" + DEVICE + "/" + batch + "/chunk/" + md5)));
		// The queued FileInfo is flagged as a re-backup, the request is removed, and the image
		// takes the new size (20 bytes) and gateway.
		assertTrue(fileDao.getFileFromPG("", CLOUD, image.getId().toString(), false).isRebackupFile());
		assertNull(mongoTemplate.findById(image.getId(), ReBackUpImage.class));
		BackUpImage updated = mongoTemplate.findById(image.getId(), BackUpImage.class);
		assertEquals(content.length, updated.getSizeInBytes());
		assertEquals("gateway-02", updated.getGatewayName());
	}

	/** A backed-up file, queued here or in cloud storage, is deleted with its chunks and image; asked again, 400. */
	@Test
	void deleteBackedUpFile() throws Exception {
		byte[] content = "to be deleted".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(content);
		ObjectId batch = new ObjectId();
		// Uploads first, so that a chunk, an image and a FileInfo exist to be deleted.
		mockMvc.perform(post("/upload/files/all").content(mps(part(
				fileHeaders(batch.toString(), "gone.txt", "/docs", content.length, md5), gzip(content)))))
				.andExpect(status().isOk());
		String backupId = mongoTemplate.findOne(query(where("deviceUUID").is(DEVICE).and("fileName").is("gone.txt")),
				BackUpImage.class).getId().toString();

		mockMvc.perform(get("/delete/file").param("cloudName", CLOUD).param("userName", USER)
				.param("gatewayName", "gateway-01").param("backupId", backupId)).andExpect(status().isOk());

		assertFalse(Files.exists(MOUNT.resolve(CLOUD + "/upload/" + DEVICE + "/" + batch + "/chunk/" + md5)));
		assertNull(mongoTemplate.findById(new ObjectId(backupId), BackUpImage.class));
		assertNull(fileDao.getFileFromPG("", CLOUD, backupId, false));
		// Once the image is gone the sync delete route answers 400, and a request carrying only
		// cloudName also gets 400.
		mockMvc.perform(get("/sync/delete/file").param("cloudName", CLOUD).param("userName", USER)
				.param("gatewayName", "gateway-01").param("backupId", backupId)).andExpect(status().isBadRequest());
		mockMvc.perform(get("/delete/file").param("cloudName", CLOUD)).andExpect(status().isBadRequest());

		// a file already moved to cloud storage: its record goes with its image, so asked again, 400
		com.zallavia.pcbd.domain.BackupFile moved = new com.zallavia.pcbd.domain.BackupFile();
		moved.setUserName(USER);
		moved.setDeviceUUID(DEVICE);
		mongoTemplate.save(moved);
		BackUpImage movedImage = new BackUpImage();
		movedImage.setId(moved.getId());
		movedImage.setDeviceUUID(DEVICE);
		mongoTemplate.save(movedImage);
		// The first delete succeeds and the second gets 400, because the record went with its
		// image.
		for (int expected : new int[] { 200, 400 }) {
			mockMvc.perform(get("/delete/file").param("cloudName", CLOUD).param("userName", USER)
					.param("backupId", moved.getId().toString())).andExpect(status().is(expected));
		}
		assertNull(mongoTemplate.findById(moved.getId(), BackUpImage.class));
	}

	/** Liveness answers without auth; the health check answers 200 once the database does. */
	@Test
	void pingAndHealthCheck() throws Exception {
		mockMvc.perform(get("/ping/")).andExpect(status().isOk());
		mockMvc.perform(get("/sync/ping/")).andExpect(status().isOk());
		mockMvc.perform(get("/ping1")).andExpect(status().isOk());
		// The health check is the only one of these four that depends on the database answering.
		mockMvc.perform(get("/healthcheck/")).andExpect(status().isOk());
	}

	/** With local storage, server logs that the file share does not take are reported as failed. */
	@Test
	void serverLogsNotWrittenToTheShareFail() throws Exception {
		// Port 0 lets the system pick a free port. The stub answers the cloud's local file-system
		// details with a share path on loopback port 1.
		HttpServer managementServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		managementServer.createContext("/paracloud/cloud/" + CLOUD + "/get/localfs/details", exchange -> {
			byte[] body = "{\"fileServerUserName\":\"u\",\"fileServerPassword\":\"p\",\"fileServerPath\":\"smb://127.0.0.1:1/backups\"}"
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		managementServer.start();
		try {
			// Points the management URL at the stub; the base before hook restores the default for
			// the next test.
			PCHelperConstant.setPropertyFileValueParacloudUrl("http://127.0.0.1:" + managementServer.getAddress().getPort());
			Cloud cloud = cloud(CLOUD);
			CloudCredentials localStorage = new CloudCredentials();
			localStorage.setCloudName("localStorage");
			// A credentials entry named localStorage makes the cloud count as using local storage
			// for this endpoint.
			cloud.getCloudCredentials().add(localStorage);
			mongoTemplate.save(cloud);
			mockMvc.perform(post("/save/serverLogs/").header("id", new ObjectId().toString()))
					.andExpect(status().isInternalServerError());
		} finally {
			// Stopping in finally frees the port even when the expectation fails.
			managementServer.stop(0);
		}
	}

	/** The storage mapping is saved under this gateway's name; a manual capacity job is queued. */
	@Test
	void storageMappingAndCapacitySavingsJob() throws Exception {
		// The mapping is saved under the component name set in the base hook, and the test finds
		// it by the stored field blukrytName.
		mockMvc.perform(post("/save/bluKryptStorageMapping/").header("isGDEnabled", "false")
				.header("isODBEnabled", "true")).andExpect(status().isOk());
		BluKryptStorageMapping mapping = mongoTemplate
				.findOne(query(where("blukrytName").is(COMPONENT)), BluKryptStorageMapping.class);
		assertTrue(mapping.isODBEnabled());
		assertFalse(mapping.isGDEnabled());

		// Clears old ODB batches so that the count of 0 reflects only this call, made with no job
		// config.
		mongoTemplate.remove(query(where("productType").is("ODB")), CPBackupBatch.class);
		mockMvc.perform(post("/start/cp/").header("productType", "ODB")).andExpect(status().isOk());
		assertEquals(0, mongoTemplate.count(query(where("productType").is("ODB")), CPBackupBatch.class));

		// With the manual trigger set, the call queues a batch marked manual and writes an audit
		// row with actionType 210 under admin.
		PCHelperConstant.setJobConfig(Map.of("odbCapacityManualMgmtJobTrigger", true));
		mockMvc.perform(post("/start/cp/").header("productType", "ODB").header("loggedInUserName", b64("admin")))
				.andExpect(status().isOk());
		CPBackupBatch cpBatch = mongoTemplate.findOne(query(where("productType").is("ODB")), CPBackupBatch.class);
		assertTrue(cpBatch.isManual());
		assertNotNull(mongoTemplate.findOne(query(where("actionType").is(210).and("actionByUserName").is("admin")),
				AuditHistory.class));
	}

	/** Refusals the agents act on: unknown device, no batch, paused/stopped batch, gateway stopping. */
	@Test
	void uploadRefusalsCarryTheAgentsRetryCodes() throws Exception {
		byte[] content = "refused".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(content);
		// Each case changes one thing from a valid upload: an unknown device, batch id -1, a batch
		// carrying an error code, or the gateway marked as not running.
		Map<String, String> headers = fileHeaders(new ObjectId().toString(), "r.txt", "/docs", content.length, md5);
		headers.put("deviceUUID", "no-such-device");
		mockMvc.perform(post("/upload/files/all").content(mps(part(headers, content))))
				.andExpect(status().isBadRequest());

		headers = fileHeaders("-1", "r.txt", "/docs", content.length, md5);
		mockMvc.perform(post("/upload/files/all").content(mps(part(headers, content))))
				.andExpect(status().isBadGateway());

		// A batch with error code 1207 gets 429, and one with 1992 gets 428.
		for (String[] codeAndStatus : new String[][] { { "1207", "429" }, { "1992", "428" } }) {
			BackupBatch batch = new BackupBatch();
			batch.setId(new ObjectId());
			batch.setDeviceUUID(DEVICE);
			batch.setErrorCode(codeAndStatus[0]);
			mongoTemplate.save(batch);
			headers = fileHeaders(batch.getId().toString(), "r.txt", "/docs", content.length, md5);
			mockMvc.perform(post("/upload/files/all").content(mps(part(headers, content))))
					.andExpect(status().is(Integer.parseInt(codeAndStatus[1])));
		}

		// Setting the running flag to false makes uploads get 502; the base hooks remove the flag
		// afterwards.
		MemoryStore.add("isTomcatRunning", false);
		headers = fileHeaders(new ObjectId().toString(), "r.txt", "/docs", content.length, md5);
		mockMvc.perform(post("/upload/files/all").content(mps(part(headers, content))))
				.andExpect(status().isBadGateway());
		// No refused upload left a backup image behind.
		assertEquals(0, mongoTemplate.count(query(where("fileName").is("r.txt")), BackUpImage.class));
	}

	/** The handshake refuses with 502 while no slot is free, and 400 for a device it does not know. */
	@Test
	void handshakeRefusedWhenOverloaded() throws Exception {
		// A limit of 0 leaves no slot, so even a known device gets 502.
		PCHelperConstant.setPGOverloadLimit("0");
		mockMvc.perform(get("/confirm/handshake").header("deviceUUID", DEVICE)).andExpect(status().isBadGateway());

		PCHelperConstant.setPGOverloadLimit("1");
		// A fresh entry for another device fills the single slot. It is wrapped in a HashMap so
		// that the stored map stays mutable, since Map.of would not be.
		MemoryStore.add("deviceUUIDMapInMemstore",
				new HashMap<>(Map.of("busy-device-INCRE", System.currentTimeMillis())));
		mockMvc.perform(get("/confirm/handshake").header("deviceUUID", DEVICE)).andExpect(status().isBadGateway());

		mockMvc.perform(get("/confirm/handshake").header("deviceUUID", "no-such-device"))
				.andExpect(status().isBadRequest());
	}

	/** With token validation on, a request with an unknown token (and no Azure token) gets 401; a valid one passes. */
	@Test
	void authTokenRequiredWhenValidationIsOn() throws Exception {
		// Turned on for this test only; the base after hook turns it off again.
		PCHelperConstant.setValidateAuthToken(true);
		User user = mongoTemplate.findOne(query(where("userName").is(USER)), User.class);
		// token is a base-class helper; the expiry it is given is a minute ahead in milliseconds.
		String valid = token(user, "token-valid-" + new ObjectId(), 1, System.currentTimeMillis() + 60000).getToken();
		ObjectId batch = new ObjectId();

		mockMvc.perform(post("/update/restartid").header("restartId", "2").header("backupBatchId", batch.toString())
				.header("deviceUUID", DEVICE).header("cloudName", CLOUD).header("userName", b64(USER))
				.header("token", "no-such-token")).andExpect(status().isUnauthorized());
		// The refused request wrote no BackupLog; the same request with a valid token then stores
		// restart id 2.
		assertNull(mongoTemplate.findById(batch, BackupLog.class));

		mockMvc.perform(post("/update/restartid").header("restartId", "2").header("backupBatchId", batch.toString())
				.header("deviceUUID", DEVICE).header("cloudName", CLOUD).header("userName", b64(USER))
				.header("token", valid)).andExpect(status().isOk());
		assertEquals(2, mongoTemplate.findById(batch, BackupLog.class).getRestartId());
	}
}
