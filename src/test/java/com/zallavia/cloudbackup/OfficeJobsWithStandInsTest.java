/*
 * Runs the Office 365 backup and restore jobs inside the Spring context, calling Graph and EWS
 * over HTTPS after HttpsStandInSession.require(). Each test first seeds the directory or mailbox
 * through Graph or EWS calls, and seeds Mongo through the base class helpers. It then calls
 * private StorageService or OfficeRestoreService methods by reflection on their GETINST instances.
 * The outcome is checked through UtilService, CloudBackupStorageBridge and direct Mongo reads.
 * settingsFromTheDatabase runs before every test: it adds the component and app settings only when
 * absent, loads the component properties, resets the Graph instance and gives the mount point a
 * new temp directory.
 */
package com.zallavia.cloudbackup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.pg.GatewayTestBase;
import com.pg.HttpsStandInSession;
import com.pg.controller.CommonDownloadController;
import com.pg.controller.Graph;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.listener.InitiateSettings;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.User;

import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.MimeContent;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The two Office 365 loops through the enum services as the start joins them, against the Graph
 * stand-in that HttpsStandInSession starts. The cloud carries no licence entry and no licence validity,
 * so the backup tests begin behind StorageService's checks: they store items through the per-item step
 * (a OneDrive file, an Exchange mail made in the EWS stand-in), and processMessage finishes the batch of
 * a device without an overview.
 */
class OfficeJobsWithStandInsTest extends GatewayTestBase {

	/**
	 * Graph v1.0 base URL; the graph helper appends the resource path to it.
	 */
	private static final String GRAPH = "https://graph.microsoft.com/v1.0";
	private static final String DOMAIN = "contoso.example";
	/**
	 * Tenant id shared by the MS app setting saved here and the EWS setting built in the mail
	 * test.
	 */
	private static final String TENANT = "0f6c2a54-1d3e-4b7a-9c85-3e2f1a6b7c90";
	private static final MediaType JSON = MediaType.get("application/json");

	@Autowired
	private InitiateSettings initiateSettings;

	@Autowired
	private UtilService utilService;

	@Autowired
	private CloudBackupStorageBridge bridge;

	@BeforeEach
	void settingsFromTheDatabase() throws Exception {
		HttpsStandInSession.require();
		cloud("testcloud");
		// Saved only when missing, so running this before each test leaves a single pg1 component
		// record.
		if (mongoTemplate.findOne(query(where("componentName").is("pg1")), Components.class) == null) {
			Components components = new Components();
			components.setComponentName("pg1");
			// Copied into a HashMap because Map.of gives an immutable map.
			components.setComponentsProperties(
					new HashMap<>(Map.of("paracloudUrl", "http://127.0.0.1:9", "pgOverloadLimit", "5")));
			mongoTemplate.save(components);
		}
		if (mongoTemplate.findOne(query(where("clientId").is("gateway-app")), MSAppSetting.class) == null) {
			MSAppSetting app = new MSAppSetting();
			app.setTenantId(TENANT);
			app.setClientId("gateway-app");
			app.setClientSecretKey("gateway-app-secret");
			mongoTemplate.save(app);
		}
		// Reloads the component properties once the pg1 record is certain to exist.
		initiateSettings.initiateComponentProperty();
		// Reset after the settings are in place, so the next Graph.getInstance builds a fresh
		// instance.
		Graph.resetInstance();
		// A new temp directory per test keeps one test's stored chunks apart from the others.
		PCHelperConstant.setPropertyFileValueParacloudMountPoint(
				Files.createTempDirectory("gateway-mount").toString() + "/");
	}

	@Test
	void pendingOneDriveBatchIsStoredAndCompleted() throws Exception {
		String mail = "odb.owner@" + DOMAIN;
		String userId = directoryUser(mail);
		// The user's default drive id, needed for the upload path and compared with what
		// StorageService finds.
		String driveId = graph("GET", "/users/" + userId + "/drive", null).getString("id");
		byte[] content = "quarterly figures, first draft\n".getBytes(StandardCharsets.UTF_8);
		// Uploads report.txt into Documents with Graph's path-addressed content PUT; the id in the
		// answer is the item id the backup must fetch.
		String itemId = graph("PUT", "/drives/" + driveId + "/root:/Documents/report.txt:/content",
				RequestBody.create(content, MediaType.get("text/plain"))).getString("id");

		User user = user("odbowner", mail);
		user.setOneDrivePolicyName("odb-policy");
		user.setOnedriveBkpEnabled(true);
		// Saved again so the stored user carries the OneDrive policy name and the enabled flag.
		mongoTemplate.save(user);
		Device device = device("odb-onedrive", "odbowner", Device.TYPE.ONEDRIVE);
		OfficeBackupPolicy policy = policy("odb-policy", "ODB");

		ODBBackupBatch batch = new ODBBackupBatch();
		batch.setId(new ObjectId());
		batch.setUserName("odbowner");
		batch.setDeviceUUID(device.getDeviceUUID());
		batch.setDeviceName(device.getDeviceName());
		batch.setBatchStartTimestamp(System.currentTimeMillis());
		batch.setLatestBatch(true);
		batch.setOdbPolicyName("odb-policy");
		mongoTemplate.save(batch);
		String batchId = batch.getId().toString();
		DriveFileInfo item = new DriveFileInfo();
		item.setId(new ObjectId());
		item.setItemId(itemId);
		item.setItemName("report.txt");
		item.setItemPath("/Documents");
		item.setOperation("FILE");
		item.setBackupBatchId(batchId);
		item.setDeviceUUID(device.getDeviceUUID());
		item.setUserName("odbowner");
		item.setUserMailId(mail);
		// The size is the content length, 32 bytes, which the stored status must report too.
		item.setSize((long) content.length);
		mongoTemplate.save(item);

		// getDriveIdForUser is private, so it is called by reflection on the GETINST instance; it
		// must find the same drive by mail.
		String foundDriveId = (String) storageMethod("getDriveIdForUser", String.class).invoke(StorageService.GETINST,
				mail);
		assertEquals(driveId, foundDriveId);
		Method downloadFile = storageMethod("downloadFile", DriveFileInfo.class, User.class, String.class,
				String.class);
		// Exactly the one item saved above is listed for this batch and device.
		List<DriveFileInfo> queued = bridge.getDriveFileInfoFromListForBatchId(1, batchId, device.getDeviceUUID());
		assertEquals(1, queued.size());
		for (DriveFileInfo queuedItem : queued) {
			UploadStatus status = (UploadStatus) downloadFile.invoke(StorageService.GETINST, queuedItem, user,
					foundDriveId, "");
			assertEquals(200, status.getStatus());
			assertEquals(content.length, status.getFileSize());
			// Each stored item is taken off the queue, which leaves the list empty when
			// processMessage runs.
			bridge.removeDriveItem(queuedItem.getId().toString(), queuedItem.isMail(), device.getDeviceUUID());
		}
		// The policy is attached in memory before processMessage, which receives the batch object
		// rather than its id.
		batch.setOfficeBackupPolicy(policy);
		StorageService.GETINST.processMessage(batch, utilService.getCloud(1), null);

		// The batch record ends COMPLETED and a device overview now exists, while the ODB batch
		// itself is gone from Mongo.
		assertEquals("COMPLETED", utilService.getBackupBatchById(1, batchId).getStatus());
		assertNotNull(utilService.getDeviceBkpOverviewForDeviceUUID(1, device.getDeviceUUID()));
		assertNull(mongoTemplate.findById(batch.getId(), ODBBackupBatch.class));
		assertTrue(bridge.getDriveFileInfoFromListForBatchId(1, batchId, device.getDeviceUUID()).isEmpty());
		String md5 = DigestUtils.md5Hex(content);
		BackUpImage image = utilService.getBackupImageForItemId(1, itemId, device.getDestCollection(),
				device.getDeviceUUID());
		assertEquals(md5, image.getMd5Checksum());
		assertEquals("/Documents", image.getDevicePath());
		String cloudName = utilService.getCloud(1).getCloudName();
		// The single chunk sits under the cloud's upload path, then the device, the batch id and
		// chunk, and is named by the content's md5.
		File chunk = new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
				+ device.getDeviceUUID() + "/" + batchId + "/chunk/" + md5);
		assertArrayEquals(content, Files.readAllBytes(chunk.toPath()));
		FileInfo fileInfo = utilService.getPgFileFromMongo(1, cloudName, image.getId().toString(), true);
		assertEquals(batchId, fileInfo.getBatchId());
		// One chunk whose name is the md5, so the whole 32-byte file was stored as one chunk.
		assertEquals(List.of(md5), fileInfo.getChunkFiles());
	}

	@Test
	void unchangedItemIsNotStoredAgainAndVanishedItemIsReported() throws Exception {
		String mail = "second.owner@" + DOMAIN;
		String userId = directoryUser(mail);
		String driveId = graph("GET", "/users/" + userId + "/drive", null).getString("id");
		String itemId = graph("PUT", "/drives/" + driveId + "/root:/notes.txt:/content",
				RequestBody.create("same text".getBytes(StandardCharsets.UTF_8), MediaType.get("text/plain")))
				.getString("id");
		User user = user("secondowner", mail);
		Device device = device("second-onedrive", "secondowner", Device.TYPE.ONEDRIVE);

		// The argument map handed to notifyService for one OneDrive item; the batch id is a fresh
		// id with no saved batch.
		Map<String, Object> arguments = new HashMap<>();
		arguments.put("itemID", itemId);
		arguments.put("backupBatchId", new ObjectId().toString());
		arguments.put("deviceUUID", device.getDeviceUUID());
		arguments.put("userName", "secondowner");
		arguments.put("file-name", "notes.txt");
		arguments.put("file-path", "/");
		arguments.put("driveId", driveId);
		// The first notification stores the item and answers 200.
		assertEquals(200, bridge.notifyService(arguments, null, user).get().getStatus());
		// The same arguments with unchanged content answer 409.
		assertEquals(409, bridge.notifyService(arguments, null, user).get().getStatus());
		arguments.put("itemID", "no-such-item");
		// An item id that Graph does not know answers 555.
		assertEquals(555, bridge.notifyService(arguments, null, user).get().getStatus());
	}

	@Test
	void exchangeMailIsStoredThroughThePerItemStep() throws Exception {
		String mail = "second.owner@" + DOMAIN;
		// Raw RFC 822 text with CRLF line ends; the checksum checked below is taken over these
		// exact bytes.
		byte[] mime = ("From: sender@example.com\r\nTo: " + mail + "\r\nSubject: Figures\r\n\r\nAttached.\r\n")
				.getBytes(StandardCharsets.UTF_8);
		EWSAppSetting ews = new EWSAppSetting();
		ews.setTenantId(TENANT);
		ews.setClientId("gateway-app");
		ews.setClientSecretKey("gateway-app-secret");
		// An EWS service authenticated with the app's token for this mailbox; the message is then
		// saved into its Inbox.
		EmailMessage message = new EmailMessage(CommonDownloadController
				.getAuthenticatedService(CommonDownloadController.getEWSAccesToken(ews), mail));
		message.setMimeContent(new MimeContent("UTF-8", mime));
		message.save(new FolderId(WellKnownFolderName.Inbox));
		User user = user("secondmail", mail);
		Device device = device("second-outlook", "secondmail", Device.TYPE.OUTLOOK);

		DriveFileInfo item = new DriveFileInfo();
		item.setId(new ObjectId());
		// The EWS unique id ties the stored image back to this message.
		item.setItemId(message.getId().getUniqueId());
		item.setItemName("Figures");
		item.setItemPath("Inbox");
		item.setOperation("FILE");
		item.setMail(true);
		item.setBackupBatchId(new ObjectId().toString());
		item.setDeviceUUID(device.getDeviceUUID());
		item.setUserName("secondmail");
		// Called with empty strings for the last two arguments; the OneDrive test fills these with
		// the drive id and an empty string.
		UploadStatus status = (UploadStatus) storageMethod("downloadFile", DriveFileInfo.class, User.class,
				String.class, String.class).invoke(StorageService.GETINST, item, user, "", "");
		assertEquals(200, status.getStatus());
		BackUpImage image = utilService.getBackupImageForItemId(1, item.getItemId(), null, device.getDeviceUUID());
		// The stored checksum is the md5 of the same MIME bytes that were saved to the mailbox.
		assertEquals(DigestUtils.md5Hex(mime), image.getMd5Checksum());
	}

	@Test
	void queuedMicrosoftStorageRestoreIsTakenAndRunToItsEnd() throws Exception {
		String mail = "msrestore.owner@" + DOMAIN;
		String userId = directoryUser(mail);
		// The protection policy covers only this user's mailbox, named by the directory object id.
		JSONObject unit = new JSONObject().put("directoryObjectId", userId);
		JSONObject protection = graph("POST", "/solutions/backupRestore/exchangeProtectionPolicies",
				json(new JSONObject().put("displayName", "restore mailboxes")
						.put("mailboxProtectionUnits", new JSONArray().put(unit))));
		// OkHttp requires a body on POST, so activation sends an empty JSON object.
		graph("POST", "/solutions/backupRestore/protectionPolicies/" + protection.getString("id") + "/activate",
				json(new JSONObject()));
		// activation makes the restore point now; the loop searches up to the current whole second
		Thread.sleep(1100);

		User user = user("msrestoreowner", mail);
		user.setExchangePolicyName("msrestore-exchange");
		user.setExchangeBkpEnabled(true);
		mongoTemplate.save(user);
		Device device = device("msrestore-outlook", "msrestoreowner", Device.TYPE.OUTLOOK);
		policy("msrestore-exchange", "EXCHANGE");
		// A queued Microsoft restore for this user's Outlook device, restored back onto the same
		// device, under the Exchange policy tied to gateway pg1.
		RestoreEvents event = new RestoreEvents();
		event.setId(new ObjectId());
		event.setUserName("msrestoreowner");
		event.setActionBy("admin");
		event.setActionOnDeviceUUID(device.getDeviceUUID());
		event.setDestinationDeviceUUID(device.getDeviceUUID());
		event.setOfficePolicyName("msrestore-exchange");
		event.setMsRestore(true);
		event.setStatus("QUEUE");
		mongoTemplate.save(event);

		// restoreFiles is private, so it is fetched by its exact parameter types and made
		// accessible.
		Method restoreFiles = OfficeRestoreService.class.getDeclaredMethod("restoreFiles", Cloud.class,
				ExecutorService.class, CompletionService.class);
		restoreFiles.setAccessible(true);
		Cloud cloud = utilService.getCloud(1);
		// With one thread, restoreFiles occupies it, so any task it submits to this executor or
		// pool waits until it returns.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			CompletionService<String> pool = new ExecutorCompletionService<>(executor);
			// Runs the restore loop in the pool so this thread can poll; a reflective failure is
			// rethrown unchecked from the Runnable.
			pool.submit(() -> {
				try {
					restoreFiles.invoke(OfficeRestoreService.GETINST, cloud, executor, pool);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}, "");
			// The restore batch is looked up by the event's id, and polling allows up to 180 s.
			BackupBatch batch = awaitCompleted(event.getId().toString(), 180);
			assertTrue(batch.isMsBatch());
			assertNotNull(batch.getRestoreSessionId());
			// The batch records the Graph restore session, and both the batch and Graph report it
			// completed.
			assertEquals("completed", batch.getMsRestoreStatus());
			JSONObject session = graph("GET",
					"/solutions/backupRestore/exchangeRestoreSessions/" + batch.getRestoreSessionId(), null);
			assertEquals("completed", session.getString("status"));
			// A finished restore event is removed from the queue collection.
			assertNull(mongoTemplate.findById(event.getId(), RestoreEvents.class));
		} finally {
			// Stops the loop even when an assertion fails, interrupting a restore that is still
			// running.
			executor.shutdownNow();
		}
	}

	/**
	 * Polls the backup batch once a second, up to the given count. A missing batch or any other
	 * status keeps it waiting, and running out throws an AssertionError naming the batch.
	 */
	private BackupBatch awaitCompleted(String batchId, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds; i++) {
			BackupBatch batch = utilService.getBackupBatchById(1, batchId);
			if (batch != null && "COMPLETED".equals(batch.getStatus())) {
				return batch;
			}
			Thread.sleep(1000);
		}
		throw new AssertionError("restore batch " + batchId + " not COMPLETED within " + seconds + " s");
	}

	/**
	 * Looks up a method declared on StorageService itself, private ones included, and makes it
	 * callable.
	 */
	private static Method storageMethod(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
		Method method = StorageService.class.getDeclaredMethod(name, parameterTypes);
		method.setAccessible(true);
		return method;
	}

	/** The Graph id of a user of the stand-in's directory (HttpsStandInSession.USERS). */
	private static String directoryUser(String mail) throws IOException {
		return graph("GET", "/users/" + mail, null).getString("id");
	}

	/**
	 * Sends a request through the OkHttp client of Graph.getInstance() and fails the test on a
	 * non-2xx answer, quoting the method, path, code and body. It then parses the body, and a
	 * blank body becomes an empty JSON object. GET calls pass a null body, since OkHttp refuses a
	 * body on GET.
	 */
	private static JSONObject graph(String method, String path, RequestBody body) throws IOException {
		Request request = new Request.Builder().url(GRAPH + path).method(method, body).build();
		try (Response response = Graph.getInstance().getOkHttpClient().newCall(request).execute()) {
			String text = response.body().string();
			assertTrue(response.isSuccessful(), method + " " + path + " answered " + response.code() + ": " + text);
			return text.isBlank() ? new JSONObject() : new JSONObject(text);
		}
	}

	private static RequestBody json(JSONObject body) {
		return RequestBody.create(body.toString(), JSON);
	}

	/**
	 * Saves an Office policy of the given type, tied to pg1, the component name that setUp
	 * ensures.
	 */
	private OfficeBackupPolicy policy(String policyName, String policyType) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName(policyName);
		policy.setPolicyType(policyType);
		policy.setMsAppBluKrypt("pg1");
		mongoTemplate.save(policy);
		return policy;
	}
}
