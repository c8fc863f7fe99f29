/*
 * Checks that initiateComponentProperty loads values stored in three collections, this gateway's
 * Components entry, CloudProperties and MSAppSetting, into the static PCHelperConstant fields.
 * Those fields are static and shared, so after each test the database is dropped and token
 * validation is switched back off.
 */
package com.pg.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.pg.GatewayTestBase;
import com.pg.helper.constant.PCHelperConstant;

/** The settings the management server wrote into the database reach the settings holder. */
class InitiateSettingsTest extends GatewayTestBase {

	@Autowired
	private InitiateSettings initiateSettings;

	@AfterEach
	void restore() {
		mongoTemplate.getDb().drop();
		PCHelperConstant.setValidateAuthToken(false);
	}

	@Test
	void readsComponentCloudAndAppSettingsOfThisGateway() {
		// Also dropped at the start, so that leftovers from other tests on the same database
		// cannot supply the expected values.
		mongoTemplate.getDb().drop();
		// The overload limit is stored as the string "3" and read back as the number 3.
		mongoTemplate.insert(new Document("componentName", "pg1").append("componentsProperties",
				Map.of("paracloudUrl", "http://127.0.0.1:9", "pgOverloadLimit", "3")), "Components");
		mongoTemplate.insert(new Document("mntParacloudPath", "/tmp/settings-test/").append("validateAuthToken", true),
				"CloudProperties");
		mongoTemplate.insert(new Document("tenantId", "tenant").append("clientId", "app").append("clientSecretKey", "s"),
				"MSAppSetting");

		initiateSettings.initiateComponentProperty();

		assertEquals("http://127.0.0.1:9", PCHelperConstant.getPropertyFileValueForParacloudUrl());
		assertEquals(3, PCHelperConstant.getPGOverloadLimit());
		assertEquals("/tmp/settings-test/", PCHelperConstant.getZallaviaFolderBasePath());
		assertTrue(PCHelperConstant.isValidateAuthToken());
		assertEquals("app", PCHelperConstant.getMSClientId());
	}
}
