/*
 * Drives four gateway endpoints through MockMvc (mail restore, OneDrive restore, OneDrive folder
 * browsing, and Microsoft 365 Backup Storage restore points), then checks what they did by reading
 * the mailbox, drive or backup storage back over Graph and EWS. Before each test, seed empties
 * MongoDB and saves the component, Graph and EWS settings the controllers read. The tests then add
 * users, devices and backup images with helpers from GatewayTestBase. The static helpers at the
 * end send every check through the OkHttp client held by Graph, so a non-2xx answer fails the test
 * with its body in the message.
 */
package com.pg.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.jayway.jsonpath.JsonPath;
import com.pg.GatewayTestBase;
import com.pg.HttpsStandInSession;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.listener.InitiateSettings;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.MSAppSetting;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The Office 365 jobs that call Graph and EWS through MockMvc, against the
 * HTTPS stand-in (HttpsStandInSession); what they restore or list is read back from the stand-in. Each
 * group has a directory user of its own there.
 */
class OfficeRestoreJobsWithStandInsTest extends GatewayTestBase {

	static final String CLOUD = "c";
	/**
	 * Base URL that call prepends to every relative Graph path.
	 */
	static final String GRAPH = "https://graph.microsoft.com/v1.0";
	/**
	 * One tenant shared by the Graph and EWS app settings, so both token requests name the same
	 * directory.
	 */
	static final String TENANT = "0f6c2a54-1d3e-4b7a-9c85-3e2f1a6b7c90";

	/**
	 * JUnit makes a new directory for each test, and seed makes it the mount point.
	 */
	@TempDir
	Path mount;

	@Autowired
	InitiateSettings initiateSettings;

	@BeforeEach
	void seed() throws Exception {
		HttpsStandInSession.require();
		mongoTemplate.getDb().drop();
		cloud(CLOUD);
		Components components = new Components();
		components.setComponentName("pg1");
		components.setComponentsProperties(new HashMap<>(Map.of("paracloudUrl", "http://127.0.0.1:9")));
		mongoTemplate.save(components);
		MSAppSetting app = new MSAppSetting();
		app.setTenantId(TENANT);
		app.setClientId("gateway-app");
		app.setClientSecretKey("gateway-app-secret");
		mongoTemplate.save(app);
		EWSAppSetting ews = new EWSAppSetting();
		ews.setTenantId(TENANT);
		ews.setClientId("gateway-app");
		ews.setClientSecretKey("gateway-app-secret");
		mongoTemplate.save(ews);
		// Runs after the Components document is saved, so the settings are loaded from the freshly
		// seeded database.
		initiateSettings.initiateComponentProperty();
		// Drops any Graph instance built for an earlier test, so the client used by call is
		// rebuilt from the settings just saved.
		Graph.resetInstance();
		// The trailing slash is appended here, so the setter receives a path that ends with a
		// separator.
		PCHelperConstant.setPropertyFileValueParacloudMountPoint(mount + "/");
		// Lets the MockMvc requests below go through without an auth token.
		PCHelperConstant.setValidateAuthToken(false);
	}

	// A backed-up mail is restored into Inbox/Restored of the owner's mailbox: the folder is made,
	// the message is saved there through EWS, its new id is recorded, and the restore is audited.
	@Test
	void mailIsRestoredIntoTheMailboxFolder() throws Exception {
		String mail = "mailrestore.owner@contoso.example";
		user(mail, mail);
		device("mailrestore-outlook", mail, Device.TYPE.OUTLOOK);
		String mime = "From: sender@example.com\r\nTo: " + mail + "\r\nSubject: Quarterly figures\r\n\r\nSee attached.\r\n";
		BackUpImage image = backedUp("mailrestore-outlook", mail, "Inbox", "Quarterly figures", mime);

		// User names and the folder path are sent Base64-encoded via b64, and isSync is false.
		mockMvc.perform(get("/cloud/c/restore/mail/attach/").param("isSync", "false").param("userName", b64(mail))
				.param("loginUserName", b64("admin")).param("backupID", image.getId().toString())
				.param("deviceUUID", "mailrestore-outlook").param("mailFoldPath", b64("Inbox/Restored")))
				.andExpect(status().isOk());

		JSONObject restored = null;
		JSONArray folders = graph("GET", "/users/" + mail + "/mailFolders/inbox/childFolders", null).getJSONArray("value");
		// Keeps the last child folder named Restored; if none exists, restored stays null and the
		// assertion prints the whole folder list.
		for (int i = 0; i < folders.length(); i++) {
			if ("Restored".equals(folders.getJSONObject(i).getString("displayName"))) {
				restored = folders.getJSONObject(i);
			}
		}
		assertNotNull(restored, folders.toString());
		assertEquals(1, restored.getInt("totalItemCount"));
		// Reloads the image from MongoDB to read the EWS id the controller stored on it during the
		// restore.
		String ewsId = mongoTemplate.findById(image.getId(), BackUpImage.class).getEwsId();
		assertNotNull(ewsId);
		// Authenticates as the single EWS app setting saved in seed and acts for the mailbox
		// owner.
		ExchangeService service = CommonDownloadController.getAuthenticatedService(
				CommonDownloadController.getEWSAccesToken(mongoTemplate.findOne(new Query(), EWSAppSetting.class)), mail);
		EmailMessage message = EmailMessage.bind(service, new ItemId(ewsId), new PropertySet(ItemSchema.MimeContent));
		// The Graph folder id and the EWS parent folder id must match, which ties the saved
		// message to the Restored folder.
		assertEquals(restored.getString("id"), message.getParentFolderId().getUniqueId());
		// The MIME bytes must match exactly, so no headers may be added or rewritten on the way
		// in.
		assertArrayEquals(mime.getBytes(StandardCharsets.UTF_8), message.getMimeContent().getContent());
		// Looks up the audit record by action type 92 and checks the text it carries.
		AuditHistory audit = mongoTemplate.findOne(new Query(Criteria.where("actionType").is(92)), AuditHistory.class);
		assertEquals("initiated restore for", audit.getAction());
	}

	// A backed-up OneDrive file is restored in place: it appears at its path in the owner's drive.
	@Test
	void oneDriveItemIsRestoredIntoTheDrive() throws Exception {
		String mail = "driverestore.owner@contoso.example";
		user(mail, mail);
		device("driverestore-onedrive", mail, Device.TYPE.ONEDRIVE);
		String content = "budget 2025, final\n";
		BackUpImage image = backedUp("driverestore-onedrive", mail, "/Reports", "budget.txt", content);

		mockMvc.perform(get("/cloud/c/restore/od/").param("isSync", "false").param("userName", b64(mail))
				.param("loginUserName", b64("admin")).param("backupID", image.getId().toString())
				.param("deviceUUID", "driverestore-onedrive")).andExpect(status().isOk());

		String driveId = graph("GET", "/users/" + mail + "/drive", null).getString("id");
		JSONObject item = graph("GET", "/drives/" + driveId + "/root:/Reports/budget.txt", null);
		// The content is ASCII, so its 19 characters are also its 19 bytes, the size Graph
		// reports.
		assertEquals(content.length(), item.getInt("size"));
		// call hands back an open Response, so it is closed here by try-with-resources.
		try (Response response = call("GET", "/drives/" + driveId + "/items/" + item.getString("id") + "/content", null)) {
			assertEquals(content, response.body().string());
		}
	}

	// Browsing a OneDrive lists the folder names at the root, or below the header's folder path.
	@Test
	void oneDriveFoldersAreListed() throws Exception {
		String mail = "browse.owner@contoso.example";
		user(mail, mail);
		device("browse-onedrive", mail, Device.TYPE.ONEDRIVE);
		String driveId = graph("GET", "/users/" + mail + "/drive", null).getString("id");
		// Uploading by path creates the Projects, Projects/2024 and Archive folders implicitly;
		// notes.txt is a file at the root and must not show up as a folder.
		for (String path : new String[] { "Projects/2024/plan.txt", "Archive/old.txt", "notes.txt" }) {
			graph("PUT", "/drives/" + driveId + "/root:/" + path + ":/content",
					RequestBody.create(path.getBytes(StandardCharsets.UTF_8), MediaType.get("text/plain")));
		}

		String body = mockMvc.perform(get("/versions/1/clouds/c/onedrive/folders/browse-onedrive"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		List<String> names = JsonPath.read(body, "$.stringList");
		// Sorted before comparing, so the order the endpoint returns does not matter.
		assertEquals(List.of("Archive", "Projects"), names.stream().sorted().toList());
		// jsonPath's value compares a one-element list to its single element, so the list must
		// hold only 2024 and not the file plan.txt.
		mockMvc.perform(get("/versions/1/clouds/c/onedrive/folders/browse-onedrive").header("folderpath", "Projects"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.stringList").value("2024"));
	}

	// A Microsoft 365 Backup Storage backup is started for the mailbox, and its restore
	// points are listed as the backup storage holds them; an endpoint device has none.
	@Test
	void restorePointsAreListed() throws Exception {
		String mail = "msbackup.owner@contoso.example";
		user(mail, mail);
		device("msbackup-outlook", mail, Device.TYPE.OUTLOOK);
		mockMvc.perform(post("/cloud/c/msstorage/bkp/start/").param("deviceUUID", "msbackup-outlook"))
				.andExpect(status().isOk());

		String userId = graph("GET", "/users/" + mail, null).getString("id");
		// The filter's spaces are percent-encoded because the path is joined into the URL as it
		// stands.
		JSONArray units = graph("GET", "/solutions/backupRestore/mailboxProtectionUnits?$filter="
				+ "directoryObjectId%20eq%20'" + userId + "'", null).getJSONArray("value");
		// Exactly one mailbox protection unit must exist for the user after the backup start.
		assertEquals(1, units.length());
		JSONObject search = graph("POST", "/solutions/backupRestore/restorePoints/search", json(new JSONObject()
				.put("protectionUnitIds", new JSONArray().put(units.getJSONObject(0).getString("id")))));
		JSONArray expected = search.getJSONArray("searchResults");
		assertFalse(expected.isEmpty());

		// A window from 0 to one minute past now (60000 ms) covers every restore point the backup
		// created.
		String body = mockMvc.perform(get("/cloud/c/api/restore/points").param("destinationDeviceUUID", "msbackup-outlook")
				.param("startDateTime", "0").param("endDateTime", String.valueOf(System.currentTimeMillis() + 60000)))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		List<String> ids = JsonPath.read(body, "$[*].id");
		List<String> expectedIds = new ArrayList<>();
		for (int i = 0; i < expected.length(); i++) {
			expectedIds.add(expected.getJSONObject(i).getJSONObject("restorePoint").getString("id"));
		}
		// The ids must come back in the same order as the backup storage's search results.
		assertEquals(expectedIds, ids);
		// An end time of 1000 ms after the epoch is earlier than every restore point, so the list
		// is empty.
		mockMvc.perform(get("/cloud/c/api/restore/points").param("destinationDeviceUUID", "msbackup-outlook")
				.param("startDateTime", "0").param("endDateTime", "1000")).andExpect(status().isOk())
				.andExpect(content().string("[]"));
		// A device of type BACKUP for the same user gets an empty list even with the wide window.
		device("msbackup-laptop", mail, Device.TYPE.BACKUP);
		mockMvc.perform(get("/cloud/c/api/restore/points").param("destinationDeviceUUID", "msbackup-laptop")
				.param("startDateTime", "0").param("endDateTime", String.valueOf(System.currentTimeMillis() + 60000)))
				.andExpect(status().isOk()).andExpect(content().string("[]"));
	}

	// ---------------------------------------------------------------- the stand-in, read through Graph

	static JSONObject graph(String method, String path, RequestBody body) throws IOException {
		try (Response response = call(method, path, body)) {
			String text = response.body().string();
			assertTrue(response.isSuccessful(), method + " " + path + " answered " + response.code() + ": " + text);
			// A blank body, as from a PUT with no reply content, becomes an empty object instead
			// of a parse error.
			return text.isBlank() ? new JSONObject() : new JSONObject(text);
		}
	}

	/**
	 * The caller owns the returned Response and must close it.
	 */
	static Response call(String method, String path, RequestBody body) throws IOException {
		Request request = new Request.Builder().url(GRAPH + path).method(method, body).build();
		// Uses the client held by the Graph instance reset in seed, so each test's requests go
		// through that instance's client.
		return Graph.getInstance().getOkHttpClient().newCall(request).execute();
	}

	/**
	 * Serializes the object into an application/json body for POST requests such as the
	 * restore-point search.
	 */
	static RequestBody json(JSONObject body) {
		return RequestBody.create(body.toString(), MediaType.get("application/json"));
	}
}
