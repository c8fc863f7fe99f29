package com.pg.dao.impl;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/** A MongoTemplate over an in-process MongoDB stand-in on a free port, emptied after each test. */
abstract class InMemoryMongoTest {

	/** The MongoDB driver needs wire version 8 (4.2) at least; the stand-in reports 7 by default. */
	private static final MongoVersion MONGO_4_2 = new MongoVersion() {
		@Override
		public List<Integer> getVersionArray() {
			return List.of(4, 2, 0);
		}

		@Override
		public int getWireVersion() {
			return 8;
		}
	};

	private static MongoServer server;
	private static MongoClient client;
	protected static MongoTemplate mongoTemplate;

	@BeforeAll
	static void startMongo() {
		server = new MongoServer(new MemoryBackend().version(MONGO_4_2));
		InetSocketAddress address = server.bind();
		client = MongoClients.create("mongodb://" + address.getHostString() + ":" + address.getPort());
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
