package stubs;

import java.net.InetSocketAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Starts the stand-ins for the servers the backup gateway talks to, on this machine:
 * the database stand-in (mongo-java-server, an in-memory MongoDB) on localhost:27017.
 */
public class StandInLauncher {

	public static void main(String[] args) throws Exception {
		MongoServer mongo = new MongoServer(new MemoryBackend());
		mongo.bind(new InetSocketAddress("localhost", 27017));
		System.out.println("database stand-in on localhost:27017");
		Runtime.getRuntime().addShutdownHook(new Thread(mongo::shutdownNow));
		Thread.currentThread().join();
	}
}
