package com.pg.dao.impl;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.pg.InProcessMongo;

import de.bwaldvogel.mongo.MongoServer;

/** A MongoTemplate over an in-process MongoDB stand-in on a free port, emptied after each test. */
abstract class InMemoryMongoTest {

	private static MongoServer server;
	private static MongoClient client;
	protected static MongoTemplate mongoTemplate;

	@BeforeAll
	static void startMongo() {
		server = InProcessMongo.newServer();
		InetSocketAddress address = server.bind();
		client = MongoClients.create(InProcessMongo.uri(address, "dao-test"));
		mongoTemplate = new MongoTemplate(client, "dao-test");
	}

	@AfterEach
	void dropData() {
		mongoTemplate.getDb().drop();
	}

	@AfterAll
	static void stopMongo() {
		client.close();
		server.shutdown();
	}
}
