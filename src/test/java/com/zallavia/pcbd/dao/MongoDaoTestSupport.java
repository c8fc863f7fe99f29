package com.zallavia.pcbd.dao;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/** An in-process MongoDB stand-in on a free port and a MongoTemplate over it, emptied before each test. */
abstract class MongoDaoTestSupport {

	/** The driver needs wire version 8 (MongoDB 4.2) at least; the stand-in reports 7 unless told. */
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
	static void startServer() {
		server = new MongoServer(new MemoryBackend().version(MONGO_4_2));
		InetSocketAddress address = server.bind();
		client = MongoClients.create("mongodb://" + address.getHostString() + ":" + address.getPort());
		mongoTemplate = new MongoTemplate(client, "dao-test");
	}

	@AfterAll
	static void stopServer() {
		client.close();
		server.shutdownNow();
	}

	@BeforeEach
	void emptyDatabase() {
		mongoTemplate.getDb().drop();
	}

	/** Hands the DAO the template its @Autowired field would get. */
	protected static <T> T dao(T dao) {
		ReflectionTestUtils.setField(dao, "mongoTemplate", mongoTemplate);
		return dao;
	}
}
