package com.pg;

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

/**
 * An in-process MongoDB (mongo-java-server) on a free port. As the base of a test class without the
 * application: one server for the class and a MongoTemplate over it, emptied before each test.
 */
public abstract class InProcessMongo {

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

	public static MongoServer newServer() {
		return new MongoServer(new MemoryBackend().version(MONGO_4_2));
	}

	public static String uri(InetSocketAddress address, String database) {
		return "mongodb://" + address.getHostString() + ":" + address.getPort() + "/" + database;
	}

	@BeforeAll
	static void startServer() {
		server = newServer();
		client = MongoClients.create(uri(server.bind(), "test"));
		mongoTemplate = new MongoTemplate(client, "test");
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
