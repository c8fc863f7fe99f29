package com.pg;

import java.net.InetSocketAddress;
import java.util.List;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/** An in-process MongoDB (mongo-java-server) on a free port. */
public final class InProcessMongo {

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

	private InProcessMongo() {
	}

	public static MongoServer newServer() {
		return new MongoServer(new MemoryBackend().version(MONGO_4_2));
	}

	public static String uri(InetSocketAddress address, String database) {
		return "mongodb://" + address.getHostString() + ":" + address.getPort() + "/" + database;
	}
}
