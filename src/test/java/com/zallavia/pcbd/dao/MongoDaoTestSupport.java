package com.zallavia.pcbd.dao;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.pg.InProcessMongo;

import de.bwaldvogel.mongo.MongoServer;

/** An in-process MongoDB stand-in on a free port and a MongoTemplate over it, emptied before each test. */
abstract class MongoDaoTestSupport {

	private static MongoServer server;
	private static MongoClient client;
	protected static MongoTemplate mongoTemplate;

	@BeforeAll
	static void startServer() {
		server = InProcessMongo.newServer();
		InetSocketAddress address = server.bind();
		client = MongoClients.create(InProcessMongo.uri(address, "dao-test"));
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
