/*
 * Serves the gateway's management calls from in-memory state. start binds a localhost socket and
 * runs a daemon accept loop that gives each connection its own thread. That thread reads one
 * request line, then the headers, then a body sized by Content-Length or sent chunked, and passes
 * the method, path, headers and body text to the dispatcher. The dispatcher picks its answer by
 * the part of the path after /paracloud/cloud/<cloud>/ and reads or updates the shared concurrent
 * maps and list. An exception there becomes a 500 whose body is the exception text. Every answer
 * goes out as JSON with Content-Length and Connection: close.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stand-in for the management server ("paracloud") that the gateway calls over plain HTTP under
 * /paracloud/...: it keeps in memory the sync files, mails and audits it is sent, a salt key per cloud,
 * the storage each user has used, and answers from that and from the seed (pcitoken, localfs details,
 * user storage limits). GET /stand-in/sent lists the mails and audits received. It speaks HTTP/1.1 on a
 * plain socket, one request a connection, because the gateway matches the names of the answer headers
 * (saltKey, isFileDeleted, isUserStorageLimitReached) case-sensitively and the JDK's HttpServer would
 * send them as "Saltkey" and so on.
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
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "management-stand-in");
		accept.setDaemon(true);
		accept.start();
	}

	private record Reply(int status, Map<String, String> headers, String body) {
		Reply(int status, String body) {
			this(status, new LinkedHashMap<>(), body);
		}

		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] request = line(in).split(" ");
			if (request.length < 2) {
				return;
			}
			Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (String h = line(in); !h.isEmpty(); h = line(in)) {
				headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
			}
			byte[] body = "chunked".equalsIgnoreCase(headers.get("Transfer-Encoding")) ? chunked(in)
					: in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
			Reply reply;
			try {
				reply = handle(request[0], URI.create(request[1]).getPath(), headers, new String(body, StandardCharsets.UTF_8));
			} catch (Exception e) {
				e.printStackTrace();
				reply = new Reply(500, e.toString());
			}
			byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
			StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + (reply.status < 400 ? " OK" : " Error") + "\r\n");
			reply.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
			head.append("Content-Type: application/json\r\nContent-Length: ").append(bytes.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(bytes);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static byte[] chunked(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int size;
		while ((size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0) {
			body.write(in.readNBytes(size));
			line(in);
		}
		while (!line(in).isEmpty()) {
			// trailer lines
		}
		return body.toByteArray();
	}

	private Reply handle(String method, String path, Map<String, String> headers, String body) throws IOException {
		if (path.equals("/stand-in/sent")) {
			return new Reply(200, mapper.writeValueAsString(sent));
		}
		Matcher m = CLOUD_PATH.matcher(path);
		if (!m.matches()) {
			return new Reply(404, "");
		}
		String cloud = m.group(1);
		String op = m.group(2);
		String userName = headers.get("userName");
		if (op.equals("pcitoken")) {
			JsonNode token = seed.path("pcitoken").path(cloud);
			return new Reply(token.isMissingNode() ? 404 : 200, token.isMissingNode() ? "" : token.toString());
		} else if (op.startsWith("load/encryptionKey")) {
			return new Reply(200, "").header("saltKey", saltKeys.computeIfAbsent(cloud, c -> newKey()));
		} else if (op.startsWith("save/syncfile/")) {
			ObjectNode file = (ObjectNode) mapper.readTree(body);
			files.put(file.path("backupId").asText(), file);
			return new Reply(200, "");
		} else if (op.startsWith("get/syncfile") || op.startsWith("get/backupfile")) {
			String id = headers.get(op.startsWith("get/syncfile") ? "sync-revision-id" : "backup-file-id");
			ObjectNode file = id == null ? null : files.get(id);
			return new Reply(file == null ? 404 : 200, file == null ? "" : file.toString());
		} else if (op.startsWith("get/localfs/details")) {
			return new Reply(200, seed.path("localfs").toString());
		} else if (op.startsWith("externalbackup/")) {
			String backupId = field(body, "backupId");
			return new Reply(200, "").header("isFileDeleted", String.valueOf(backupId != null && files.remove(backupId) != null));
		} else if (op.startsWith("userStorage/limitReached/")) {
			String user = op.split("/")[2];
			String size = field(body, "file-size");
			long used = usedStorage.merge(cloud + "/" + user, size == null ? 0 : Long.parseLong(size.trim()), Long::sum);
			long limit = seed.path("userStorageLimit").asLong(Long.MAX_VALUE);
			return new Reply(200, "").header("isUserStorageLimitReached", String.valueOf(used > limit));
		} else if (op.equals("mail") || op.equals("sites/mail") || op.startsWith("sync/portal/upload/audit")) {
			sent.add(method + " " + path + (userName == null ? "" : " userName=" + userName) + "\n" + body);
			return new Reply(200, "");
		}
		return new Reply(404, "");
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
}
