/*
 * Serves Drive v2 file calls and the refresh_token grant from in-memory maps. A token is issued
 * for any non-blank refresh_token and client_id, unlike Google, which checks both along with the
 * client secret.
 */
package stubs;

import static stubs.HttpsStandIn.JSON;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.HttpsStandIn.Call;

/**
 * Stand-in for Google Drive API v2 (www.googleapis.com: /drive/v2/files insert, get, list with q,
 * delete and ?alt=media download; /drive/v2/files/{id}/children with q and paging;
 * /upload/drive/v2/files?uploadType=multipart) and for Google OAuth's refresh_token grant
 * (accounts.google.com/o/oauth2/token, which the gateway calls itself, and oauth2.googleapis.com/token,
 * which the Drive client library calls). Files and their content are kept in memory; "root" is the
 * root folder. q understands clauses joined by "and": title, mimeType or trashed with = or contains.
 */
public class GoogleDriveStandIn implements HttpsStandIn.Handler {

	private static final String API = "https://www.googleapis.com";
	private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*(=|contains)\\s*('((?:[^'\\\\]|\\\\.)*)'|\\w+)\\s*");
	private final AtomicLong ids = new AtomicLong();
	private final HttpsStandIn https;
	private final Map<String, ObjectNode> files = new LinkedHashMap<>();
	private final Map<String, byte[]> contents = new LinkedHashMap<>();

	GoogleDriveStandIn(HttpsStandIn https) {
		this.https = https;
	}

	@Override
	public void handle(Call c) throws Exception {
		if (!c.host.equals("www.googleapis.com")) {
			Map<String, String> form = c.form();
			if (!c.method.equals("POST") || !c.path.matches("/o/oauth2/token|/token")) {
				c.json(404, HttpsStandIn.error("not_found", c.path));
			} else if (!"refresh_token".equals(form.get("grant_type")) || HttpsStandIn.blank(form.get("refresh_token"))
					|| HttpsStandIn.blank(form.get("client_id"))) {
				c.json(400, HttpsStandIn.error("invalid_grant", "refresh_token grant with client_id expected"));
			} else {
				c.json(200, JSON.createObjectNode().put("token_type", "Bearer").put("expires_in", 3600).put("access_token",
						https.sign("https://accounts.google.com", API, form.get("client_id"))));
			}
			return;
		}
		if (https.verify(c.bearer(), API) == null) {
			error(c, 401, "Invalid Credentials");
			return;
		}
		try {
			files(c);
		} catch (IllegalArgumentException e) {
			error(c, 400, e.getMessage());
		}
	}

	private void files(Call c) throws Exception {
		Matcher m = Pattern.compile("/(upload/)?drive/v2/files(?:/([^/]+))?(/children)?").matcher(c.path);
		ObjectNode file = m.matches() && m.group(2) != null ? files.get(m.group(2)) : null;
		if (!m.matches()) {
			error(c, 404, "Not Found");
		} else if (m.group(2) == null && c.method.equals("POST")) {
			insert(c, m.group(1) != null);
		} else if (m.group(2) == null) {
			c.json(200, list("drive#fileList", query(new ArrayList<>(files.values()), c.query.get("q")), c, false));
		} else if (file == null && !m.group(2).equals("root")) {
			error(c, 404, "File not found: " + m.group(2));
		} else if (m.group(3) != null) {
			List<ObjectNode> children = files.values().stream()
					.filter(f -> f.path("parents").findValuesAsText("id").contains(m.group(2))).toList();
			c.json(200, list("drive#childList", query(children, c.query.get("q")), c, true));
		} else if (c.method.equals("DELETE")) {
			remove(m.group(2));
			c.send(204, null, new byte[0]);
		} else if ("media".equals(c.query.get("alt")) && contents.containsKey(m.group(2))) {
			c.send(200, file.path("mimeType").asText(), contents.get(m.group(2)));
		} else if (file == null) {
			c.json(200, JSON.createObjectNode().put("kind", "drive#file").put("id", "root").put("title", "My Drive")
					.put("mimeType", "application/vnd.google-apps.folder"));
		} else {
			c.json(200, file);
		}
	}

	private void insert(Call c, boolean upload) throws Exception {
		JsonNode meta = JSON.createObjectNode();
		byte[] data = null;
		String type = String.valueOf(c.header("Content-Type"));
		if (upload) {
			// Every /upload/ request is parsed as multipart, so uploadType=media or resumable
			// fails with 400, unlike Drive, which supports both.
			String boundary = type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
			String[] parts = new String(c.body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary));
			List<String> heads = new ArrayList<>(), bodies = new ArrayList<>();
			for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
				int sep = parts[i].indexOf("\r\n\r\n");
				heads.add(parts[i].substring(0, sep));
				bodies.add(parts[i].substring(sep + 4, parts[i].length() - 2));
			}
			if (bodies.size() != 2) {
				error(c, 400, "Multipart body with metadata and media expected");
				return;
			}
			meta = JSON.readTree(bodies.get(0).getBytes(StandardCharsets.ISO_8859_1));
			data = bodies.get(1).getBytes(StandardCharsets.ISO_8859_1);
			Matcher t = Pattern.compile("(?i)content-type: *([^\r\n]*)").matcher(heads.get(1));
			type = t.find() ? t.group(1) : "application/octet-stream";
		} else {
			meta = c.json();
		}
		String id = "gd" + ids.incrementAndGet();
		String now = Instant.now().toString();
		ObjectNode file = ((ObjectNode) meta.deepCopy()).put("kind", "drive#file").put("id", id).put("createdDate", now)
				.put("modifiedDate", now);
		file.put("title", meta.path("title").asText("Untitled"));
		file.put("mimeType", meta.path("mimeType").asText(data == null ? "application/octet-stream" : type));
		if (!meta.path("parents").isArray() || meta.path("parents").isEmpty()) {
			file.putArray("parents").addObject().put("id", "root");
		}
		file.putObject("labels").put("trashed", false);
		if (data != null) {
			contents.put(id, data);
			file.put("fileSize", String.valueOf(data.length)).put("downloadUrl", API + "/drive/v2/files/" + id + "?alt=media");
		}
		files.put(id, file);
		c.json(200, file);
	}

	private void remove(String id) {
		files.remove(id);
		contents.remove(id);
		files.values().stream().filter(f -> f.path("parents").findValuesAsText("id").contains(id)).map(f -> f.path("id").asText())
				.toList().forEach(this::remove);
	}

	/** The files matching every clause of q; files in the trash only when q asks for them. */
	private static List<ObjectNode> query(List<ObjectNode> all, String q) {
		List<ObjectNode> out = new ArrayList<>();
		for (ObjectNode f : all) {
			boolean match = true;
			boolean trashedAsked = false;
			// Only clauses of the form field = value or field contains value, joined by and, are
			// parsed. Others, such as 'root' in parents, or, and not, make the request fail with
			// 400, unlike Drive, which accepts them.
			for (String clause : q == null || q.isBlank() ? new String[0] : q.split("(?i)\\s+and\\s+")) {
				Matcher m = CLAUSE.matcher(clause);
				if (!m.matches()) {
					throw new IllegalArgumentException("Invalid query: " + clause);
				}
				String value = m.group(4) != null ? m.group(4).replaceAll("\\\\(.)", "$1") : m.group(3);
				String actual = m.group(1).equals("trashed") ? f.path("labels").path("trashed").asText() : f.path(m.group(1)).asText();
				trashedAsked |= m.group(1).equals("trashed");
				match &= switch (m.group(2)) {
				case "=" -> actual.equals(value);
				default -> actual.toLowerCase().contains(value.toLowerCase());
				};
			}
			// Trashed files are hidden unless q mentions trashed, unlike Drive v2, whose
			// files.list includes them by default.
			if (match && (trashedAsked || !f.path("labels").path("trashed").asBoolean())) {
				out.add(f);
			}
		}
		return out;
	}

	private static ObjectNode list(String kind, List<ObjectNode> found, Call c, boolean references) {
		int max = Integer.parseInt(c.query.getOrDefault("maxResults", "100"));
		int from = Integer.parseInt(c.query.getOrDefault("pageToken", "0"));
		ObjectNode out = JSON.createObjectNode().put("kind", kind);
		ArrayNode items = out.putArray("items");
		for (ObjectNode f : found.subList(Math.min(from, found.size()), Math.min(from + max, found.size()))) {
			items.add(references ? JSON.createObjectNode().put("kind", "drive#childReference")
					.put("id", f.path("id").asText()).put("childLink", API + "/drive/v2/files/" + f.path("id").asText()) : f);
		}
		if (from + max < found.size()) {
			out.put("nextPageToken", String.valueOf(from + max));
		}
		return out;
	}

	private static void error(Call c, int code, String message) throws Exception {
		ObjectNode e = JSON.createObjectNode();
		e.putObject("error").put("code", code).put("message", message).putArray("errors").addObject().put("message", message)
				.put("domain", "global").put("reason", code == 401 ? "authError" : code == 404 ? "notFound" : "badRequest");
		c.json(code, e);
	}
}
