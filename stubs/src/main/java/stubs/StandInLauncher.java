package stubs;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Starts the stand-ins for the servers the backup gateway talks to, on this machine: the database
 * stand-in (mongo-java-server, an in-memory MongoDB) on localhost:27017, loaded with the seed data of
 * stubs/seed.json (the records the management server would have written; the mount point they name is
 * made), and the management-server stand-in on localhost:9090, and the HTTPS stand-in on 127.0.0.1:443 for
 * the Microsoft and Google hosts (HttpsStandIn), whose certificate, trust store and hosts file go to stubs/target/run/.
 */
public class StandInLauncher {

	/** The MongoDB driver needs wire version 8 (4.2) at least; mongo-java-server reports 7 by default. */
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

	public static void main(String[] args) throws Exception {
		File seedFile = new File(args.length > 0 ? args[0] : "stubs/seed.json");
		ObjectNode seed = (ObjectNode) new ObjectMapper().readTree(seedFile);

		MongoServer mongo = new MongoServer(new MemoryBackend().version(MONGO_4_2));
		mongo.bind(new InetSocketAddress("localhost", 27017));
		Runtime.getRuntime().addShutdownHook(new Thread(mongo::shutdownNow));
		try (MongoClient client = MongoClients.create("mongodb://localhost:27017")) {
			MongoDatabase db = client.getDatabase(seed.path("database").asText());
			for (Iterator<Map.Entry<String, JsonNode>> it = seed.path("collections").fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> collection = it.next();
				for (JsonNode record : collection.getValue()) {
					db.getCollection(collection.getKey()).insertOne(Document.parse(record.toString()));
					if (record.has("mntParacloudPath")) {
						new File(record.get("mntParacloudPath").asText()).mkdirs();
					}
				}
			}
		}
		System.out.println("database stand-in on localhost:27017, seeded from " + seedFile);

		new ManagementServerStandIn(seed).start(9090);
		System.out.println("management-server stand-in on http://localhost:9090");
		new HttpsStandIn().start(new File(seedFile.getAbsoluteFile().getParentFile(), "target/run"), seed);
		Thread.currentThread().join();
	}
}
