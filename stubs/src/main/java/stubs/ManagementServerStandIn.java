package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the management server ("paracloud") that the gateway calls over plain HTTP under
 * /paracloud/...: it keeps in memory the sync files, mails and audits it is sent, a salt key per cloud,
 * the storage each user has used, and answers from that and from the seed (pcitoken, localfs details,
 * user storage limits). GET /stand-in/sent lists the mails and audits received.
 */
public class ManagementServerStandIn {

	private static final Pattern CLOUD_PATH = Pattern.compile("/paracloud/cloud/([^/]+)/(.*)");
	private final ObjectMapper mapper = new ObjectMapper();
	private final ObjectNode seed;
	private final Map<String, String> saltKeys = new ConcurrentHashMap<>();
	private final Map<String, ObjectNode> files = new ConcurrentHashMap<>();
	private final Map<String, Long> usedStorage = new ConcurrentHashMap<>();
	private final List<String> sent = new CopyOnWriteArrayList<>();

	public ManagementServerStandIn(ObjectNode seed) {
		this.seed = seed;
	}

	public void start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		if (path.equals("/stand-in/sent")) {
			reply(ex, 200, mapper.writeValueAsString(sent));
			return;
		}
		if (path.startsWith("/paracloud/backupbatch")) {
			reply(ex, 404, "");
			return;
		}
		Matcher m = CLOUD_PATH.matcher(path);
		if (!m.matches()) {
			reply(ex, 404, "");
			return;
		}
		String cloud = m.group(1);
		String op = m.group(2);
		String userName = ex.getRequestHeaders().getFirst("userName");
		if (op.equals("pcitoken")) {
			ObjectNode token = (ObjectNode) seed.path("pcitoken").path(cloud);
			reply(ex, token.isMissingNode() ? 404 : 200, token.toString());
		} else if (op.startsWith("load/encryptionKey")) {
			ex.getResponseHeaders().add("saltKey", saltKeys.computeIfAbsent(cloud, c -> newKey()));
			reply(ex, 200, "");
		} else if (op.startsWith("save/syncfile/")) {
			ObjectNode file = (ObjectNode) mapper.readTree(body);
			files.put(file.path("backupId").asText(), file);
			reply(ex, 200, "");
		} else if (op.startsWith("get/syncfile") || op.startsWith("get/backupfile")) {
			String id = ex.getRequestHeaders().getFirst(op.startsWith("get/syncfile") ? "sync-revision-id" : "backup-file-id");
			ObjectNode file = id == null ? null : files.get(id);
			reply(ex, file == null ? 404 : 200, file == null ? "" : file.toString());
		} else if (op.startsWith("get/localfs/details")) {
			reply(ex, 200, seed.path("localfs").toString());
		} else if (op.startsWith("externalbackup/")) {
			String backupId = field(body, "backupId");
			ex.getResponseHeaders().add("isFileDeleted", String.valueOf(backupId != null && files.remove(backupId) != null));
			reply(ex, 200, "");
		} else if (op.startsWith("userStorage/limitReached/")) {
			String user = op.split("/")[2];
			String size = field(body, "file-size");
			long used = usedStorage.merge(cloud + "/" + user, size == null ? 0 : Long.parseLong(size.trim()), Long::sum);
			long limit = seed.path("userStorageLimit").asLong(Long.MAX_VALUE);
			ex.getResponseHeaders().add("isUserStorageLimitReached", String.valueOf(used > limit));
			reply(ex, 200, "");
		} else if (op.equals("mail") || op.equals("sites/mail") || op.startsWith("sync/portal/upload/audit")) {
			sent.add(method + " " + path + (userName == null ? "" : " userName=" + userName) + "\n" + body);
			reply(ex, 200, "");
		} else {
			reply(ex, 404, "");
		}
	}

	private static String field(String multipart, String name) {
		Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\"[^\\n]*\\r?\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n([^\\r\\n]*)")
				.matcher(multipart);
		return m.find() ? m.group(1) : null;
	}

	private static String newKey() {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		return Base64.getEncoder().encodeToString(key);
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
