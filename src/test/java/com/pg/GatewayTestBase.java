package com.pg;

import java.net.InetSocketAddress;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import de.bwaldvogel.mongo.MongoServer;

/**
 * The program as its start joins it, with MongoDB in-process (mongo-java-server on a free port).
 * Every test class that extends this shares one application context and one database.
 */
@SpringBootTest(classes = PrivacyGatewayApplication.class, properties = "gateway.background-jobs.enabled=false")
@AutoConfigureMockMvc
public abstract class GatewayTestBase {

	private static final MongoServer MONGO = InProcessMongo.newServer();
	private static final InetSocketAddress MONGO_ADDRESS = MONGO.bind();

	@Autowired
	protected MockMvc mockMvc;

	@Autowired
	protected MongoTemplate mongoTemplate;

	@DynamicPropertySource
	static void mongo(DynamicPropertyRegistry registry) {
		registry.add("spring.data.mongodb.uri", () -> InProcessMongo.uri(MONGO_ADDRESS, "privacygateway"));
	}
}
