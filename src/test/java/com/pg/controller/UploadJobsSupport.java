/*
 * Shared fixture for the upload job tests. It provides one temp mount folder per JVM, fixed cloud,
 * device and user names, a reset of the static gateway settings and in-memory keys around each
 * test, and helpers that build the agents' part headers and delimited stream. Settings are held in
 * static setters on PCHelperConstant and in MemoryStore keys, so the before hook sets every value
 * the jobs read, and the after hook clears the values tests change. Subclass hooks run after
 * seedCloudDeviceAndSettings, so they can count on the cloud, device and user being in place.
 */
package com.pg.controller;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.pg.GatewayTestBase;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

/**
 * Seeds what the upload jobs read: cloud 1 (no licence entries), one agent device and its user, and
 * the gateway settings they use, with the mount point in a fresh folder.
 */
abstract class UploadJobsSupport extends GatewayTestBase {

	/**
	 * Fixed names shared by every subclass; the device and user records keyed by them are removed
	 * and saved again before each test.
	 */
	static final String CLOUD = "uploadcloud";
	static final String DEVICE = "upload-device-1";
	static final String USER = "agent.user@example.com";
	/**
	 * Set as the component name, which is the name the storage mapping is saved under in
	 * UploadJobsTest.
	 */
	static final String COMPONENT = "pg-upload-test";

	/**
	 * Made once when the class loads and shared by all tests, so tests give files unique names
	 * where they look them up.
	 */
	static final Path MOUNT;

	static {
		try {
			MOUNT = Files.createTempDirectory("pg-mount");
		} catch (IOException e) {
			// A checked IOException cannot leave a static initializer, so it is wrapped, and the
			// class then fails to initialise.
			throw new IllegalStateException(e);
		}
	}

	@BeforeEach
	void seedCloudDeviceAndSettings() {
		PCHelperConstant.setPropertyFileValueParacloudMountPoint(MOUNT + "/");
		// A loopback default that serverLogsNotWrittenToTheShareFail replaces with its own stub
		// server's port.
		PCHelperConstant.setPropertyFileValueParacloudUrl("http://127.0.0.1:9");
		PCHelperConstant.setPropertyFileValueLoadBalancerIp(null);
		PCHelperConstant.setComponentName(COMPONENT);
		PCHelperConstant.setValidateAuthToken(false);
		PCHelperConstant.setBlobFuseEnabled(false);
		// A limit of 5 leaves free handshake slots; handshakeRefusedWhenOverloaded lowers it to 0
		// and then 1.
		PCHelperConstant.setPGOverloadLimit("5");
		PCHelperConstant.setPGOverLoadInactivityPeriod("600000");
		PCHelperConstant.setNumOfThreadsToUseForContentChunkFile("2");
		PCHelperConstant.setNumOfSecsToWaitBeforeSEndDummyContentToAgent(1);
		// With no job config, manual capacity jobs are not queued, as
		// storageMappingAndCapacitySavingsJob checks before setting one.
		PCHelperConstant.setJobConfig(null);
		// These keys carry state across requests, such as the handshake slot map and the
		// isTomcatRunning flag that one test sets to false, so they are cleared before and after
		// each test.
		MemoryStore.delete("threadsCountModified");
		MemoryStore.delete("deviceUUIDMapInMemstore");
		MemoryStore.delete("isTomcatRunning");

		// cloud is a base-class helper; the Cloud it returns is what
		// serverLogsNotWrittenToTheShareFail edits.
		cloud(CLOUD);

		mongoTemplate.remove(query(where("deviceUUID").is(DEVICE)), Device.class);
		Device device = new Device();
		device.setDeviceUUID(DEVICE);
		device.setDeviceName("laptop");
		device.setUserName(USER);
		device.setOsType("Windows");
		mongoTemplate.save(device);

		mongoTemplate.remove(query(where("userName").is(USER)), User.class);
		User user = new User();
		user.setUserName(USER);
		// USER is already lower case, so both name fields hold the same value.
		user.setUserNameLowerCase(USER);
		user.setActive(true);
		user.setBackupEnabled(true);
		// Links the user to the policy that SyncUploadJobsTest seeds.
		user.setSyncPolicyName("upload-sync-policy");
		mongoTemplate.save(user);
	}

	/**
	 * Turns token validation off again and drops the job config and in-memory keys, so no later
	 * test inherits a state a test set.
	 */
	@AfterEach
	void releaseSettings() {
		PCHelperConstant.setValidateAuthToken(false);
		PCHelperConstant.setJobConfig(null);
		MemoryStore.delete("threadsCountModified");
		MemoryStore.delete("deviceUUIDMapInMemstore");
		MemoryStore.delete("isTomcatRunning");
	}

	/** Part headers of an agent backup part (BKH) for one whole file: more than 512 bytes, as agents send. */
	static Map<String, String> fileHeaders(String batchId, String fileName, String path, long size, String md5) {
		Map<String, String> headers = new LinkedHashMap<>();
		headers.put("deviceUUID", DEVICE);
		headers.put("backupBatchId", batchId);
		headers.put("userName", USER);
		headers.put("cloudName", CLOUD);
		headers.put("gatewayName", "gateway-01");
		headers.put("prevGatewayName", "gateway-01");
		headers.put("file-name", fileName);
		headers.put("file-path", path);
		headers.put("file-size", String.valueOf(size));
		headers.put("fileMD5", md5);
		headers.put("modified", "1700000000000");
		headers.put("osType", "Windows");
		headers.put("accessTime", "1700000000000");
		headers.put("creationTime", "1690000000000");
		headers.put("crawlTimestamp", "1700000100000");
		headers.put("is-exists", "true");
		headers.put("is-folder", "false");
		headers.put("is-base-folder", "false");
		headers.put("isNormalFile", "true");
		headers.put("isAChunkFile", "false");
		headers.put("isSync", "false");
		headers.put("isFullBackup", "false");
		headers.put("userUnderLegalHold", "false");
		headers.put("miniCloudId", "0");
		headers.put("maxVersions", "3");
		headers.put("restartId", "0");
		return headers;
	}

	/** The agents' stream: "----PARABLUEOF" delimited parts of "key: value" lines and a Base64 body. */
	@SafeVarargs
	static byte[] mps(Map.Entry<Map<String, String>, byte[]>... parts) {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			// A CRLF before every delimiter but the first ends the previous part's body line. With
			// two parts this gives delimiter, headers, blank, body1, CRLF, delimiter, headers,
			// blank, body2, then CRLF and the closing delimiter.
			body.append(i == 0 ? "" : "\r\n").append("----PARABLUEOF\r\n");
			parts[i].getKey().forEach((key, value) -> body.append(key).append(": ").append(value).append("\r\n"));
			body.append("\r\n").append(Base64.getEncoder().encodeToString(parts[i].getValue()));
		}
		body.append("\r\n----PARABLUEOF--\r\n");
		return body.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Map.entry rejects null keys and values, so callers pass an empty array rather than null for
	 * an empty body.
	 */
	static Map.Entry<Map<String, String>, byte[]> part(Map<String, String> headers, byte[] body) {
		return Map.entry(headers, body);
	}

	/**
	 * The try block closes the gzip stream before the buffer is read, so the gzip trailer is
	 * written; reading the buffer inside the block would return truncated data.
	 */
	static byte[] gzip(byte[] content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(content);
		}
		return out.toByteArray();
	}
}
