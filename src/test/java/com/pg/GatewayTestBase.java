/*
 * Boots the application with MockMvc against an in-process MongoDB and gives subclasses helpers
 * that write records straight into the database. The helpers are cloud 1 by name, an active user,
 * a device of a type, an auth token, and a fully backed-up file. backedUp reads the name of cloud
 * 1 to decide where the chunk goes and which queue the FileInfo joins, so cloud(...) must run
 * before it. The background jobs are switched off in the test properties, so only the requests the
 * tests send touch the data.
 */
package com.pg;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import de.bwaldvogel.mongo.MongoServer;

/**
 * The program as its start joins it, with MongoDB in-process (mongo-java-server on a free port), and the
 * records the tests seed. Every test class that extends this shares one application context and one database.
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

	@Autowired
	protected UploadService uploadService;

	@DynamicPropertySource
	static void mongo(DynamicPropertyRegistry registry) {
		// The lambda is evaluated when Spring reads the property, so the context connects to
		// database "privacygateway" on the port that bind() picked.
		registry.add("spring.data.mongodb.uri", () -> InProcessMongo.uri(MONGO_ADDRESS, "privacygateway"));
	}

	/**
	 * This helper encodes the string's UTF-8 bytes with standard padded Base64; for example,
	 * "a.txt" becomes "YS50eHQ=". The tests use it for parameters and headers that the endpoints
	 * expect Base64-encoded.
	 */
	protected static String b64(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/** Cloud 1, the one the program reads, under this name (in place of any cloud 1 stored before). */
	protected Cloud cloud(String name) {
		// Any earlier cloud 1 is removed first, so the findOne on cloudId 1 in backedUp meets
		// exactly this record.
		mongoTemplate.remove(query(where("cloudId").is(1)), Cloud.class);
		Cloud cloud = new Cloud();
		cloud.setCloudId(1);
		cloud.setCloudName(name);
		// These lists are set to empty lists rather than left null.
		cloud.setCloudCustomisableDetails(new ArrayList<>());
		cloud.setCloudCredentials(new ArrayList<>());
		// save returns the entity with its ObjectId assigned, which callers can pass on.
		return mongoTemplate.save(cloud);
	}

	protected User user(String userName, String mail) {
		User user = new User();
		user.setUserName(userName);
		// The lower-case name is kept in step with userName here, because the User setters do not
		// derive it. toLowerCase uses the default locale.
		user.setUserNameLowerCase(userName.toLowerCase());
		user.setEmailId(mail);
		// The user is marked active; every other flag keeps its default of false.
		user.setActive(true);
		return mongoTemplate.save(user);
	}

	protected Device device(String uuid, String userName, Device.TYPE type) {
		Device device = new Device();
		device.setDeviceUUID(uuid);
		device.setUserName(userName);
		// The device name is derived from the UUID; "dev-1", for example, becomes "dev-1-name".
		device.setDeviceName(uuid + "-name");
		// The enum's name is used for both the device type and the OS type.
		device.setDeviceType(type.name());
		device.setOsType(type.name());
		return mongoTemplate.save(device);
	}

	protected AuthorizationTokens token(User user, String value, int clientType, long validUntil) {
		AuthorizationTokens token = new AuthorizationTokens();
		token.setToken(value);
		token.setUser(user);
		token.setClientType(clientType);
		// validUntil is stored as the token's validity period unchanged. The helper does not
		// convert it or check it against the current time.
		token.setValiditoryPeriod(validUntil);
		return mongoTemplate.save(token);
	}

	/**
	 * What the backup of cloud 1 leaves for an item: the chunk under uuid/batch-1/chunk/md5 in the cloud's upload path, the
	 * FileInfo queued for the cloud, and the BackUpImage with the same id.
	 */
	protected BackUpImage backedUp(String uuid, String userName, String path, String name, String content)
			throws Exception {
		// md5Hex hashes the string's UTF-8 bytes. The hex digest serves as the image's checksum,
		// as the chunk file's name and as the only chunk listed in the FileInfo, so all three must
		// agree.
		String md5 = DigestUtils.md5Hex(content);
		BackUpImage image = new BackUpImage();
		image.setId(new ObjectId());
		image.setUserName(userName);
		image.setDeviceUUID(uuid);
		image.setDevicePath(path);
		image.setFileName(name);
		// size is fixed at 1 while sizeInBytes gets the character count. The tests pass ASCII
		// content, so that count equals the bytes written to the chunk.
		image.setSize(1);
		image.setSizeInBytes(content.length());
		image.setPresent(true);
		image.setMd5Checksum(md5);
		mongoTemplate.save(image);
		// The cloud name is read back from cloud 1. If cloud(...) was not called first, findOne
		// returns null and this line throws NullPointerException.
		String cloudName = mongoTemplate.findOne(query(where("cloudId").is(1)), Cloud.class).getCloudName();
		// The chunk is placed at <upload path of the cloud>/<uuid>/batch-1/chunk/<md5>. With uuid
		// "dev-1", for example, it lands under dev-1/batch-1/chunk.
		Path chunk = Path.of(PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName), uuid, "batch-1", "chunk",
				md5);
		// Parent folders are created first, because Files.write does not create missing
		// directories.
		Files.createDirectories(chunk.getParent());
		Files.write(chunk, content.getBytes(StandardCharsets.UTF_8));
		FileInfo fileInfo = new FileInfo();
		// The FileInfo takes the image's id as a string, which links the queued metadata to the
		// BackUpImage saved above.
		fileInfo.setId(image.getId().toString());
		fileInfo.setFileName(name);
		fileInfo.setFilePath(path);
		fileInfo.setDeviceUUID(uuid);
		fileInfo.setBatchId("batch-1");
		fileInfo.setMd5(md5);
		fileInfo.setSize(content.length());
		fileInfo.getChunkFiles().add(md5);
		// The FileInfo is queued under the cloud and user names. Restores and downloads that look
		// it up by backup id then find its chunk list.
		uploadService.saveFileInfo(cloudName, userName, fileInfo);
		return image;
	}
}
