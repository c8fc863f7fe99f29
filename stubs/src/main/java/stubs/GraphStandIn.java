/*
 * Answers Graph, OneDrive and Backup Storage requests from in-memory maps that the seed fills and
 * writes change. Unlike the real services, nothing persists past the process and nothing runs
 * asynchronously.
 */
package stubs;

import static stubs.HttpsStandIn.JSON;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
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
 * Stand-in for Microsoft Graph v1.0 (graph.microsoft.com) and the legacy OneDrive API (apis.live.net,
 * DELETE /v5.0/{itemId}?access_token=..., which deletes that drive item). In memory: users, one OneDrive
 * per user, sites (listed by getAllSites) with document libraries (lists) and their drives, drive items
 * (folders, and files with content, written by PUT .../content or by upload sessions), the users'
 * mailboxes (mail folders, To Do lists, and messages/{id}/$value, the MIME of an item made through EWS;
 * shared with the EWS stand-in), and the Microsoft 365 Backup Storage objects under /solutions/backupRestore
 * (protection policies and their units, restore points made when a policy is activated or a unit joins an
 * active one, restore sessions that complete on activation): POST /enable,
 * POST and GET (with $filter) on a collection such as exchangeProtectionPolicies (mailboxProtectionUnits),
 * sharePointRestoreSessions (siteRestoreArtifacts), GET and PATCH (units@delta) on {collection}/{id}, POST
 * {collection}/{id}/activate, GET {collection}/{id}/{array field}, POST restorePoints/search;
 * protectionPolicies, protectionUnits and restoreSessions also list the typed ones.
 * Seed, section "graph" of stubs/seed.json:
 *   {"users": [{"id", "mail", "userPrincipalName", "displayName"}],
 *    "sites": [{"id", "name", "displayName", "webUrl", "libraries": ["Documents", ...]}]}
 * (libraries defaults to ["Documents"]). Drive ids are "drive-" + user id or list id.
 */
public class GraphStandIn implements HttpsStandIn.Handler {

	private static final String BASE = "https://graph.microsoft.com";
	private static final Pattern FILTER = Pattern.compile("(\\w+) eq '((?:[^']|'')*)'");
	private static final Pattern SEARCH = Pattern.compile("/(?:microsoft\\.graph\\.)?search\\(q='(.*)'\\)");
	private final AtomicLong ids = new AtomicLong();
	private final HttpsStandIn https;
	private final ExchangeStandIn exchange;
	private final List<JsonNode> users = new ArrayList<>();
	private final List<ObjectNode> sites = new ArrayList<>(), lists = new ArrayList<>();
	private final Map<String, ObjectNode> drives = new LinkedHashMap<>(), items = new LinkedHashMap<>();
	private final Map<String, byte[]> contents = new LinkedHashMap<>();
	private final Map<String, Upload> uploads = new LinkedHashMap<>();
	private final Map<String, Map<String, ObjectNode>> backup = new LinkedHashMap<>();
	private final ObjectNode serviceStatus = JSON.createObjectNode().put("status", "inactive");

	private record Upload(String drive, String path, ByteArrayOutputStream data) {
	}

	GraphStandIn(HttpsStandIn https, JsonNode seed, ExchangeStandIn exchange) {
		this.https = https;
		this.exchange = exchange;
		for (JsonNode u : seed.path("users")) {
			users.add(u);
			drive("drive-" + u.path("id").asText(), "OneDrive", "business");
		}
		for (JsonNode s : seed.path("sites")) {
			ObjectNode site = s.deepCopy();
			site.remove("libraries");
			sites.add(site);
			JsonNode libraries = s.path("libraries");
			for (JsonNode lib : libraries.isArray() ? libraries : JSON.createArrayNode().add("Documents")) {
				ObjectNode list = JSON.createObjectNode().put("id", "list-" + ids.incrementAndGet()).put("name", lib.asText())
						.put("displayName", lib.asText()).put("webUrl", site.path("webUrl").asText() + "/" + lib.asText());
				list.putObject("list").put("template", "documentLibrary");
				list.putObject("parentReference").put("siteId", site.path("id").asText());
				lists.add(list);
				drive("drive-" + list.path("id").asText(), lib.asText(), "documentLibrary");
			}
		}
	}

	private void drive(String id, String name, String type) {
		drives.put(id, JSON.createObjectNode().put("id", id).put("name", name).put("driveType", type));
		ObjectNode root = JSON.createObjectNode().put("id", "root-" + id).put("name", "root");
		root.putObject("root");
		root.putObject("folder");
		root.putObject("parentReference").put("driveId", id);
		items.put(root.path("id").asText(), root);
	}

	@Override
	public void handle(Call c) throws Exception {
		String p = c.path;
		if (c.host.equals("apis.live.net")) {
			Matcher m = Pattern.compile("/v5\\.0/([^/]+)").matcher(p);
			if (!c.method.equals("DELETE") || !m.matches()) {
				error(c, 404, "request_url_invalid", "not served");
			} else if (https.verify(c.query.getOrDefault("access_token", ""), null) == null) {
				error(c, 401, "request_token_invalid", "The access token isn't valid.");
			} else if (!items.containsKey(m.group(1)) || items.get(m.group(1)).has("root")) {
				error(c, 404, "resource_not_found", "The resource " + m.group(1) + " doesn't exist.");
			} else {
				remove(m.group(1));
				c.send(204, null, new byte[0]);
			}
		} else if (p.startsWith("/stand-in/upload/")) {
			chunk(c, uploads.get(p.substring(17)));
		} else if (!p.startsWith("/v1.0/")) {
			error(c, 400, "BadRequest", "Invalid version: " + p);
		} else if (https.verify(c.bearer(), BASE) == null) {
			error(c, 401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
		} else {
			route(c, p.substring(5));
		}
	}

	private void route(Call c, String p) throws Exception {
		Matcher m;
		if (p.equals("/users")) {
			page(c, filter(users, c.query.get("$filter")), 100);
		} else if ((m = Pattern.compile("/users/([^/]+)(.*)").matcher(p)).matches()) {
			JsonNode user = filter(users, "id eq '" + m.group(1) + "' or userPrincipalName eq '" + m.group(1) + "'").stream()
					.findFirst().orElse(null);
			String rest = m.group(2);
			if (user == null) {
				error(c, 404, "Request_ResourceNotFound", "Resource '" + m.group(1) + "' does not exist.");
			} else if (rest.isEmpty()) {
				c.json(200, user);
			} else if (rest.startsWith("/drive")) {
				drive(c, "drive-" + user.path("id").asText(), rest.substring(6));
			} else {
				mail(c, exchange.mailbox(user.path("id").asText()), rest);
			}
		} else if ((m = Pattern.compile("/drives/([^/]+)(.*)").matcher(p)).matches()) {
			drive(c, m.group(1), m.group(2));
		} else if (p.matches("/sites/(microsoft\\.graph\\.)?getAllSites(\\(\\))?")) {
			page(c, sites, 100);
		} else if ((m = Pattern.compile("/sites/([^/]+)(.*)").matcher(p)).matches()) {
			String siteId = m.group(1);
			ObjectNode site = sites.stream().filter(s -> s.path("id").asText().equals(siteId)).findFirst().orElse(null);
			List<ObjectNode> siteLists = lists.stream().filter(l -> l.path("parentReference").path("siteId").asText().equals(siteId)).toList();
			String rest = m.group(2);
			Matcher l = Pattern.compile("/lists/([^/]+)(.*)").matcher(rest);
			ObjectNode list = l.matches() ? siteLists.stream().filter(x -> x.path("id").asText().equals(l.group(1))).findFirst().orElse(null) : null;
			if (site == null || l.matches() && list == null) {
				error(c, 404, "itemNotFound", "Item not found");
			} else if (rest.equals("/lists")) {
				page(c, siteLists, 100);
			} else if (rest.startsWith("/drives/")) {
				drive(c, rest.substring(8).split("/")[0], rest.substring(8).replaceFirst("^[^/]*", ""));
			} else if (list == null) {
				error(c, 400, "BadRequest", "not served: " + p);
			} else if (l.group(2).isEmpty()) {
				c.json(200, list);
			} else if (l.group(2).startsWith("/drive")) {
				drive(c, "drive-" + list.path("id").asText(), l.group(2).substring(6));
			}
		} else if (p.startsWith("/solutions/backupRestore")) {
			backup(c, p.substring(24));
		} else {
			error(c, 400, "BadRequest", "not served: " + p);
		}
	}

	// ---- drives and items

	private void drive(Call c, String driveId, String rest) throws Exception {
		ObjectNode drive = drives.get(driveId);
		ObjectNode root = items.get("root-" + driveId);
		Matcher m = SEARCH.matcher(rest);
		if (drive == null) {
			error(c, 404, "itemNotFound", "The drive " + driveId + " could not be found.");
			return;
		}
		if (rest.isEmpty()) {
			c.json(200, drive);
			return;
		}
		if (m.find()) {
			String q = m.group(1).replace("''", "'").toLowerCase();
			// Matches only item names, by substring, within this drive. Graph search also matches
			// file content and metadata.
			page(c, items.values().stream().filter(i -> driveId.equals(driveOf(i)) && !i.has("root")
					&& i.path("name").asText().toLowerCase().contains(q)).toList(), 200);
			return;
		}
		ObjectNode base;
		String path = "", after;
		if (rest.startsWith("/root:")) {
			base = root;
			int colon = rest.indexOf(':', 6);
			path = colon < 0 ? rest.substring(6) : rest.substring(6, colon);
			after = colon < 0 ? "" : rest.substring(colon + 1);
		} else if (rest.startsWith("/root")) {
			base = root;
			after = rest.substring(5);
		} else if ((m = Pattern.compile("/items/([^/]+)(.*)").matcher(rest)).matches()) {
			base = items.get(m.group(1));
			base = base != null && driveId.equals(driveOf(base)) ? base : null;
			after = m.group(2);
		} else {
			error(c, 400, "invalidRequest", "not served: " + rest);
			return;
		}
		if ((m = Pattern.compile("/children/([^/]+)(/content)?").matcher(after)).matches()) {
			path = path + "/" + m.group(1);
			after = m.group(2) == null ? "" : "/content";
		}
		ObjectNode item = base == null ? null : find(base, path);
		if (c.method.equals("PUT") && after.equals("/content") && base != null) {
			boolean existed = item != null;
			item = write(base, path, c.body);
			c.json(item == null ? 409 : existed ? 200 : 201, item == null ? error("nameAlreadyExists", "A folder has this name.") : item);
		} else if (after.endsWith("createUploadSession") && base != null) {
			// Any behavior other than fail is treated as replace, so rename overwrites the
			// existing file here. Graph instead gives the upload a new, unused name.
			String conflict = c.json().path("item").path("@microsoft.graph.conflictBehavior").asText("replace");
			if (item != null && (conflict.equals("fail") || item.has("folder"))) {
				error(c, 409, "nameAlreadyExists", "The specified item name already exists.");
			} else {
				String id = "upload-" + ids.incrementAndGet();
				uploads.put(id, new Upload(driveId, pathOf(base) + "/" + path, new ByteArrayOutputStream()));
				ObjectNode session = JSON.createObjectNode().put("uploadUrl", BASE + "/stand-in/upload/" + id)
						.put("expirationDateTime", Instant.now().plus(1, ChronoUnit.DAYS).toString());
				session.putArray("nextExpectedRanges").add("0-");
				c.json(200, session);
			}
		} else if (item == null) {
			error(c, 404, "itemNotFound", "The resource could not be found.");
		} else if (after.equals("/children") && c.method.equals("POST")) {
			JsonNode body = c.json();
			String name = body.path("name").asText();
			// The body's @microsoft.graph.conflictBehavior is ignored, so a duplicate name always
			// gives 409. Graph honours rename and replace here.
			if (find(item, name) != null) {
				error(c, 409, "nameAlreadyExists", "The specified item name already exists.");
			} else {
				c.json(201, add(item, name, body.has("folder")));
			}
		} else if (after.equals("/children")) {
			page(c, children(item.path("id").asText()), 200);
		} else if (after.equals("/content") && contents.containsKey(item.path("id").asText())) {
			c.send(200, "application/octet-stream", contents.get(item.path("id").asText()));
		} else if (after.isEmpty() && c.method.equals("DELETE") && !item.has("root")) {
			// Removes the item and all its descendants for good. Graph moves a deleted item to the
			// recycle bin, where it can still be restored.
			remove(item.path("id").asText());
			c.send(204, null, new byte[0]);
		} else if (after.isEmpty() && c.method.equals("GET")) {
			c.json(200, item);
		} else {
			error(c, 400, "invalidRequest", "not served: " + c.method + " " + rest);
		}
	}

	private void chunk(Call c, Upload up) throws Exception {
		Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(c.header("Content-Range")));
		if (up == null) {
			error(c, 404, "itemNotFound", "The upload session does not exist.");
		} else if (!m.matches() || Long.parseLong(m.group(1)) != up.data.size()) {
			error(c, 416, "invalidRange", "Expected the range starting at " + up.data.size());
		} else {
			up.data.write(c.body);
			long total = Long.parseLong(m.group(3));
			if (up.data.size() < total) {
				ObjectNode session = JSON.createObjectNode().put("expirationDateTime", Instant.now().plus(1, ChronoUnit.DAYS).toString());
				session.putArray("nextExpectedRanges").add(up.data.size() + "-");
				c.json(202, session);
			} else {
				uploads.values().remove(up);
				boolean existed = find(items.get("root-" + up.drive), up.path) != null;
				ObjectNode item = write(items.get("root-" + up.drive), up.path, up.data.toByteArray());
				c.json(existed ? 200 : 201, item);
			}
		}
	}

	/** The item at the slash-separated path below base (base itself for an empty path), or null. */
	private ObjectNode find(ObjectNode base, String path) {
		ObjectNode at = base;
		for (String name : path.split("/")) {
			if (!name.isEmpty() && at != null) {
				at = children(at.path("id").asText()).stream().filter(i -> i.path("name").asText().equalsIgnoreCase(name))
						.findFirst().orElse(null);
			}
		}
		return at;
	}

	/** Writes a file at the path below base, making the folders on the way; null when a folder is in the way. */
	private ObjectNode write(ObjectNode base, String path, byte[] data) {
		ObjectNode at = base;
		String[] names = path.replaceAll("^/+|/+$", "").split("/+");
		for (int i = 0; i < names.length; i++) {
			ObjectNode next = find(at, names[i]);
			if (next == null) {
				next = add(at, names[i], i < names.length - 1);
			} else if (next.has("folder") == (i == names.length - 1)) {
				return null;
			}
			at = next;
		}
		contents.put(at.path("id").asText(), data);
		at.put("size", data.length).put("lastModifiedDateTime", Instant.now().toString());
		return at;
	}

	private ObjectNode add(ObjectNode parent, String name, boolean folder) {
		String now = Instant.now().toString();
		ObjectNode item = JSON.createObjectNode().put("id", "item-" + ids.incrementAndGet()).put("name", name).put("size", 0)
				.put("createdDateTime", now).put("lastModifiedDateTime", now);
		item.putObject("parentReference").put("driveId", driveOf(parent)).put("id", parent.path("id").asText());
		if (folder) {
			item.putObject("folder");
		} else {
			item.putObject("file").put("mimeType", "application/octet-stream");
			contents.put(item.path("id").asText(), new byte[0]);
		}
		items.put(item.path("id").asText(), item);
		return item;
	}

	private void remove(String id) {
		children(id).forEach(child -> remove(child.path("id").asText()));
		items.remove(id);
		contents.remove(id);
	}

	private List<ObjectNode> children(String id) {
		return items.values().stream().filter(i -> id.equals(i.path("parentReference").path("id").asText())).toList();
	}

	private static String driveOf(JsonNode item) {
		return item.path("parentReference").path("driveId").asText();
	}

	private String pathOf(ObjectNode item) {
		return item.has("root") ? "" : pathOf(items.get(item.path("parentReference").path("id").asText())) + "/" + item.path("name").asText();
	}

	// ---- mail folders and To Do lists

	private void mail(Call c, ExchangeStandIn.Mailbox mb, String rest) throws Exception {
		Matcher m = Pattern.compile("/mailFolders(?:/([^/]+)(/childFolders)?)?").matcher(rest);
		Matcher message = Pattern.compile("/messages/([^/]+)/\\$value").matcher(rest);
		if (message.matches()) {
			byte[] mime = mb.mime(message.group(1));
			if (mime == null) {
				error(c, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
			} else {
				c.send(200, "message/rfc822", mime);
			}
		} else if (rest.equals("/todo/lists")) {
			// isOwner and isShared are fixed, and only the default list gets a well-known name.
			// Graph reports real sharing and also names a flaggedEmails list.
			page(c, mb.folders.values().stream().filter(f -> f.folderClass.equals("IPF.Task")).map(f -> (JsonNode) JSON.createObjectNode()
					.put("id", f.id).put("displayName", f.name).put("isOwner", true).put("isShared", false)
					.put("wellknownListName", "tasks".equals(f.wellKnown) ? "defaultList" : "none")).toList(), 100);
		} else if (!m.matches()) {
			error(c, 400, "BadRequest", "not served: " + rest);
		} else if (m.group(1) != null && mb.folder(m.group(1)) == null) {
			error(c, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
		} else if (m.group(1) != null && m.group(2) == null) {
			c.json(200, mailFolder(mb, mb.folder(m.group(1))));
		} else {
			String parent = m.group(1) == null ? mb.folder("msgfolderroot").id : mb.folder(m.group(1)).id;
			page(c, mb.children(parent, false).stream().filter(f -> f.folderClass.equals("IPF.Note")).map(f -> mailFolder(mb, f)).toList(), 10);
		}
	}

	private static JsonNode mailFolder(ExchangeStandIn.Mailbox mb, ExchangeStandIn.Folder f) {
		// unreadItemCount is always 0 and isHidden always false here. Graph reports the folder's
		// actual unread messages and hidden state.
		return JSON.createObjectNode().put("id", f.id).put("displayName", f.name).put("parentFolderId", f.parent)
				.put("childFolderCount", mb.children(f.id, false).size()).put("unreadItemCount", 0)
				.put("totalItemCount", mb.itemCount(f.id)).put("isHidden", false);
	}

	// ---- Microsoft 365 Backup Storage

	private void backup(Call c, String rest) throws Exception {
		String[] s = rest.split("/");
		JsonNode body = c.json();
		if (rest.isEmpty()) {
			ObjectNode root = JSON.createObjectNode().put("id", "backupRestore");
			root.set("serviceStatus", serviceStatus);
			c.json(200, root);
		} else if (rest.equals("/enable") && c.method.equals("POST")) {
			serviceStatus.put("status", "active").put("appOwnerTenantId", body.path("appOwnerTenantId").asText())
					.put("lastModifiedDateTime", Instant.now().toString());
			c.json(200, serviceStatus);
		} else if (rest.equals("/restorePoints/search") && c.method.equals("POST")) {
			searchRestorePoints(c, body);
		} else if (s.length == 2 && c.method.equals("POST")) {
			ObjectNode o = ((ObjectNode) body.deepCopy()).put("id", s[1] + "-" + ids.incrementAndGet())
					.put("status", s[1].endsWith("RestoreSessions") ? "draft" : "inactive").put("createdDateTime", Instant.now().toString());
			backup.computeIfAbsent(s[1], k -> new LinkedHashMap<>()).put(o.path("id").asText(), o);
			members(o);
			c.json(201, o);
		} else if (s.length == 2) {
			page(c, filter(collection(s[1]), c.query.get("$filter")), 100);
		} else {
			ObjectNode o = (ObjectNode) collection(s[1]).stream().filter(x -> x.path("id").asText().equals(s[2])).findFirst().orElse(null);
			if (o == null) {
				error(c, 404, "itemNotFound", s[1] + " " + s[2] + " not found");
			} else if (s.length == 3 && c.method.equals("PATCH")) {
				ObjectNode delta = ((ObjectNode) body.deepCopy()).put("id", o.path("id").asText()).put("status", o.path("status").asText());
				members(delta);
				delta.fields().forEachRemaining(f -> {
					String field = f.getKey().replace("@delta", "");
					// Every member of an @delta array is appended. Graph also reads entries marked
					// @removed to take units out of a policy, but this stub would file such
					// entries as new units.
					if (f.getKey().endsWith("@delta")) {
						(o.has(field) ? (ArrayNode) o.get(field) : o.putArray(field)).addAll((ArrayNode) f.getValue());
					} else {
						o.set(field, f.getValue());
					}
				});
				c.json(200, o);
			} else if (s.length == 3) {
				c.json(200, o);
			} else if (s[3].equals("activate") && c.method.equals("POST")) {
				activate(o);
				c.json(200, o);
			} else {
				page(c, o.has(s[3]) ? list(o.path(s[3])) : List.of(), 100);
			}
		}
	}

	/** Gives the protection units and restore artifacts of a policy or session ids, and files the units. */
	private void members(ObjectNode o) {
		boolean active = "active".equals(o.path("status").asText());
		o.fields().forEachRemaining(f -> {
			String field = f.getKey().replace("@delta", "");
			for (JsonNode m : f.getValue().isArray() ? f.getValue() : JSON.createArrayNode()) {
				ObjectNode member = (ObjectNode) m;
				if (field.endsWith("ProtectionUnits")) {
					String type = field.substring(0, field.length() - 1);
					member.put("id", type + "-" + ids.incrementAndGet()).put("policyId", o.path("id").asText())
							.put("@odata.type", "#microsoft.graph." + type).put("status", active ? "protected" : "unprotected");
					backup.computeIfAbsent(field, k -> new LinkedHashMap<>()).put(member.path("id").asText(), member);
					if (active) {
						restorePoint(member);
					}
				} else if (field.endsWith("RestoreArtifacts")) {
					member.put("id", "artifact-" + ids.incrementAndGet()).put("status", "added");
				}
			}
		});
	}

	private void activate(ObjectNode o) {
		boolean session = o.path("id").asText().contains("RestoreSessions-");
		// Activation takes effect at once: a policy becomes active with one restore point per
		// unit, and a session completes. In Graph the status first passes through activating, and
		// restore sessions run for some time before completing.
		o.put("status", session ? "completed" : "active").put("lastModifiedDateTime", Instant.now().toString());
		o.fields().forEachRemaining(f -> {
			for (JsonNode m : f.getValue().isArray() ? f.getValue() : JSON.createArrayNode()) {
				ObjectNode member = (ObjectNode) m;
				if (f.getKey().endsWith("ProtectionUnits") && !session) {
					member.put("status", "protected");
					restorePoint(member);
				} else if (f.getKey().endsWith("RestoreArtifacts") && session) {
					JsonNode point = backup.getOrDefault("restorePoints", Map.of()).get(member.path("restorePoint").path("id").asText());
					JsonNode unit = point == null ? null : collection("protectionUnits").stream()
							.filter(u -> u.path("id").asText().equals(point.path("protectionUnit").path("id").asText())).findFirst().orElse(null);
					member.put("status", unit == null ? "failed" : "succeeded").put("completionDateTime", Instant.now().toString());
					if (unit == null) {
						o.put("status", "completedWithError");
					} else if (!f.getKey().startsWith("mailbox")) {
						String siteId = unit.path("siteId").asText(unit.path("directoryObjectId").asText());
						member.put("restoredSiteId", siteId);
						sites.stream().filter(x -> x.path("id").asText().equals(siteId)).findFirst()
								.ifPresent(x -> member.put("restoredSiteWebUrl", x.path("webUrl").asText()));
					}
				}
			}
		});
	}

	private void restorePoint(ObjectNode unit) {
		Instant now = Instant.now();
		ObjectNode point = JSON.createObjectNode().put("id", "restorePoint-" + ids.incrementAndGet()).put("protectionDateTime", now.toString())
				.put("expirationDateTime", now.plus(365, ChronoUnit.DAYS).toString());
		point.putObject("protectionUnit").put("id", unit.path("id").asText());
		backup.computeIfAbsent("restorePoints", k -> new LinkedHashMap<>()).put(point.path("id").asText(), point);
	}

	private void searchRestorePoints(Call c, JsonNode body) throws Exception {
		JsonNode period = body.path("protectionTimePeriod");
		Instant from = period.has("startDateTime") ? Instant.parse(period.path("startDateTime").asText()) : Instant.MIN;
		Instant to = period.has("endDateTime") ? Instant.parse(period.path("endDateTime").asText()) : Instant.MAX;
		boolean oldest = "oldest".equals(body.path("restorePointPreference").asText());
		ObjectNode out = JSON.createObjectNode().put("searchResponseId", "search-" + ids.incrementAndGet());
		ArrayNode result = out.putArray("searchResults"), none = out.putArray("noResultProtectionUnitIds");
		for (JsonNode unitId : body.path("protectionUnitIds")) {
			List<JsonNode> found = new ArrayList<>(backup.getOrDefault("restorePoints", Map.of()).values().stream()
					.filter(r -> r.path("protectionUnit").path("id").asText().equals(unitId.asText()))
					.filter(r -> !Instant.parse(r.path("protectionDateTime").asText()).isBefore(from)
							&& !Instant.parse(r.path("protectionDateTime").asText()).isAfter(to)).toList());
			if (found.isEmpty()) {
				none.add(unitId);
			} else if (body.has("restorePointPreference")) {
				result.addObject().set("restorePoint", found.get(oldest ? 0 : found.size() - 1));
			} else {
				found.forEach(r -> result.addObject().set("restorePoint", r));
			}
		}
		c.json(200, out);
	}

	/** A collection by name; "protectionPolicies", "restoreSessions", "protectionUnits" also hold the typed ones. */
	private List<JsonNode> collection(String name) {
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		List<JsonNode> out = new ArrayList<>();
		backup.forEach((k, v) -> {
			if (k.equals(name) || k.endsWith(suffix)) {
				out.addAll(v.values());
			}
		});
		return out;
	}

	// ---- shared

	private static List<JsonNode> list(JsonNode array) {
		List<JsonNode> out = new ArrayList<>();
		array.forEach(out::add);
		return out;
	}

	/** The nodes matching any "field eq 'value'" clause of the filter (all nodes without a filter). */
	private static List<JsonNode> filter(List<? extends JsonNode> nodes, String filter) {
		if (filter == null || filter.isBlank()) {
			return new ArrayList<>(nodes);
		}
		List<JsonNode> out = new ArrayList<>();
		for (JsonNode n : nodes) {
			Matcher m = FILTER.matcher(filter);
			boolean match = false;
			while (m.find()) {
				// Every eq clause is ORed and compared case-insensitively, even when the filter
				// joins clauses with and. Graph treats and as a conjunction and supports operators
				// such as ne and startswith, which are ignored here.
				match |= n.path(m.group(1)).asText().equalsIgnoreCase(m.group(2).replace("''", "'"));
			}
			if (match) {
				out.add(n);
			}
		}
		return out;
	}

	/** Answers one page ($top, $skip) of the collection, with an @odata.nextLink while more remain. */
	private static void page(Call c, List<? extends JsonNode> all, int pageSize) throws Exception {
		int top = Integer.parseInt(c.query.getOrDefault("$top", String.valueOf(pageSize)));
		int skip = Integer.parseInt(c.query.getOrDefault("$skip", "0"));
		ObjectNode out = JSON.createObjectNode();
		out.putArray("value").addAll(all.subList(Math.min(skip, all.size()), Math.min(skip + top, all.size())));
		if (skip + top < all.size()) {
			StringBuilder next = new StringBuilder(BASE + c.rawPath + "?");
			for (Iterator<Map.Entry<String, String>> it = c.query.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> q = it.next();
				if (!q.getKey().equals("$top") && !q.getKey().equals("$skip")) {
					next.append(q.getKey()).append('=').append(URLEncoder.encode(q.getValue(), StandardCharsets.UTF_8)).append('&');
				}
			}
			// Continuation here uses $skip. Graph puts an opaque $skiptoken in @odata.nextLink,
			// and its /users collection does not accept $skip.
			out.put("@odata.nextLink", next + "$top=" + top + "&$skip=" + (skip + top));
		}
		c.json(200, out);
	}

	private static ObjectNode error(String code, String message) {
		ObjectNode e = JSON.createObjectNode();
		e.putObject("error").put("code", code).put("message", message);
		return e;
	}

	private static void error(Call c, int status, String code, String message) throws Exception {
		c.json(status, error(code, message));
	}
}
