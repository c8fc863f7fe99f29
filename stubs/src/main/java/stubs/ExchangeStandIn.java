/*
 * Serves six EWS operations, GetFolder, FindFolder, CreateFolder, CreateItem, GetItem and
 * DeleteItem, from in-memory mailboxes of the seeded users. Each created item is kept as the XML
 * the client sent, plus an ItemId and ParentFolderId. Any other operation gets a SOAP fault,
 * unlike Exchange, which serves many more.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Stand-in for Exchange Web Services (outlook.office365.com/EWS/Exchange.asmx), answering the SOAP
 * operations the ews-java-api client sends for the gateway: GetFolder (by FolderId or distinguished id),
 * FindFolder (Shallow or Deep), CreateFolder, CreateItem (into its SavedItemFolderId), GetItem and
 * DeleteItem. Each user of the seed's graph users has one in-memory mailbox, chosen by the impersonated
 * principal or else X-AnchorMailbox; it starts with the well-known folders and holds what is created in it.
 * The Graph stand-in serves the same mailboxes (mail folders, To Do lists, the MIME of items).
 */
public class ExchangeStandIn implements HttpsStandIn.Handler {

	static final String AUDIENCE = "https://outlook.office365.com";
	private static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
	private static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";
	private static final AtomicLong IDS = new AtomicLong();
	private static final Pattern MIME = Pattern.compile("<(?:\\w+:)?MimeContent[^>]*>([^<]*)<");

	static class Folder {
		final String id = "AAMk" + IDS.incrementAndGet(), parent, name, folderClass, wellKnown;

		Folder(String parent, String name, String folderClass, String wellKnown) {
			this.parent = parent;
			this.name = name;
			this.folderClass = folderClass;
			this.wellKnown = wellKnown;
		}
	}

	static class Mailbox {
		final Map<String, Folder> folders = new LinkedHashMap<>();
		final Map<String, String> items = new LinkedHashMap<>();
		final Map<String, String> itemFolder = new HashMap<>();

		Mailbox() {
			Folder root = add(null, "Top of Information Store", "IPF.Note", "msgfolderroot");
			String[][] known = { { "Inbox", "IPF.Note", "inbox" }, { "Drafts", "IPF.Note", "drafts" },
					{ "Sent Items", "IPF.Note", "sentitems" }, { "Deleted Items", "IPF.Note", "deleteditems" },
					{ "Junk Email", "IPF.Note", "junkemail" }, { "Contacts", "IPF.Contact", "contacts" },
					{ "Calendar", "IPF.Appointment", "calendar" }, { "Tasks", "IPF.Task", "tasks" } };
			for (String[] k : known) {
				add(root.id, k[0], k[1], k[2]);
			}
		}

		Folder add(String parent, String name, String folderClass, String wellKnown) {
			Folder f = new Folder(parent, name, folderClass, wellKnown);
			folders.put(f.id, f);
			return f;
		}

		/** A folder by id or (case-insensitively) by well-known name. */
		Folder folder(String idOrName) {
			Folder f = folders.get(idOrName);
			return f != null ? f : folders.values().stream().filter(x -> idOrName.equalsIgnoreCase(x.wellKnown)).findFirst().orElse(null);
		}

		List<Folder> children(String id, boolean deep) {
			List<Folder> out = new ArrayList<>();
			for (Folder f : folders.values()) {
				if (id.equals(f.parent)) {
					out.add(f);
					if (deep) {
						out.addAll(children(f.id, true));
					}
				}
			}
			return out;
		}

		/** The MIME content the item was created with (its MimeContent, Base64), or null. */
		byte[] mime(String itemId) {
			Matcher m = MIME.matcher(items.getOrDefault(itemId, ""));
			return m.find() ? Base64.getMimeDecoder().decode(m.group(1)) : null;
		}

		long itemCount(String folderId) {
			return itemFolder.values().stream().filter(folderId::equals).count();
		}
	}

	private final HttpsStandIn https;
	private final JsonNode users;
	private final Map<String, Mailbox> mailboxes = new HashMap<>();

	ExchangeStandIn(HttpsStandIn https, JsonNode users) {
		this.https = https;
		this.users = users;
	}

	/** The mailbox of the seeded user with this id, mail or user principal name; null for anyone else. */
	Mailbox mailbox(String user) {
		for (JsonNode u : users) {
			for (String field : new String[] { "id", "mail", "userPrincipalName" }) {
				if (user != null && user.equalsIgnoreCase(u.path(field).asText())) {
					return mailboxes.computeIfAbsent(u.path("id").asText(), id -> new Mailbox());
				}
			}
		}
		return null;
	}

	@Override
	public void handle(HttpsStandIn.Call c) throws Exception {
		if (https.verify(c.bearer(), AUDIENCE) == null) {
			c.send(401, null, new byte[0]);
			return;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(c.body));
		Element op = first(doc.getDocumentElement(), "Body", null);
		op = op == null ? null : first(op, null, null);
		Element principal = first(doc.getDocumentElement(), "PrincipalName", null);
		Mailbox mb = mailbox(principal != null ? principal.getTextContent().trim() : c.header("X-AnchorMailbox"));
		String name = op == null ? "" : op.getLocalName();
		StringBuilder messages = new StringBuilder();
		switch (name) {
		case "GetFolder", "FindFolder" -> {
			boolean deep = "Deep".equals(op.getAttribute("Traversal"));
			for (Element id : children(first(op, name.equals("GetFolder") ? "FolderIds" : "ParentFolderIds", M))) {
				Folder f = mb == null ? null : folder(mb, id);
				if (f == null) {
					messages.append(missing(name, mb));
				} else if (name.equals("GetFolder")) {
					messages.append(ok(name, "<m:Folders>" + folderXml(mb, f) + "</m:Folders>"));
				} else {
					List<Folder> found = mb.children(f.id, deep);
					StringBuilder xml = new StringBuilder();
					found.forEach(x -> xml.append(folderXml(mb, x)));
					// Returns every match in one response and ignores any paging view in the
					// request, unlike Exchange, which honours the MaxEntriesReturned of an
					// IndexedPageFolderView.
					messages.append(ok(name, "<m:RootFolder TotalItemsInView=\"" + found.size() + "\" IncludesLastItemInRange=\"true\" IndexedPagingOffset=\""
							+ found.size() + "\"><t:Folders>" + xml + "</t:Folders></m:RootFolder>"));
				}
			}
		}
		case "CreateFolder" -> {
			Folder parent = mb == null ? null : folder(mb, first(first(op, "ParentFolderId", M), null, null));
			for (Element f : children(first(op, "Folders", M))) {
				Element display = first(f, "DisplayName", T);
				Element cls = first(f, "FolderClass", T);
				String title = display == null ? "" : display.getTextContent();
				if (parent == null) {
					messages.append(missing(name, mb));
				} else if (mb.children(parent.id, false).stream().anyMatch(x -> x.name.equalsIgnoreCase(title))) {
					messages.append(error(name, "ErrorFolderExists", "A folder with the specified name already exists."));
				} else {
					Folder created = mb.add(parent.id, title, cls != null ? cls.getTextContent() : "IPF.Note", null);
					messages.append(ok(name, "<m:Folders><t:" + f.getLocalName() + ">" + ids("FolderId", created.id)
							+ "</t:" + f.getLocalName() + "></m:Folders>"));
				}
			}
		}
		case "CreateItem" -> {
			Element saved = first(op, "SavedItemFolderId", M);
			for (Element item : children(first(op, "Items", M))) {
				String kind = item.getLocalName();
				Folder target = mb == null || saved == null ? null : folder(mb, first(saved, null, null));
				if (target == null) {
					messages.append(missing(name, mb));
					continue;
				}
				String id = "AAMkI" + IDS.incrementAndGet();
				item.insertBefore(element(doc, "ParentFolderId", target.id), item.getFirstChild());
				item.insertBefore(element(doc, "ItemId", id), item.getFirstChild());
				mb.items.put(id, serialize(item));
				mb.itemFolder.put(id, target.id);
				messages.append(ok(name, "<m:Items><t:" + kind + ">" + ids("ItemId", id) + "</t:" + kind + "></m:Items>"));
			}
		}
		case "GetItem" -> {
			for (Element id : children(first(op, "ItemIds", M))) {
				// Returns the stored XML whatever ItemShape asks for, unlike Exchange, which
				// returns only the requested properties.
				String xml = mb == null ? null : mb.items.get(id.getAttribute("Id"));
				messages.append(xml == null ? mb == null ? missing(name, null)
						: error(name, "ErrorItemNotFound", "The specified object was not found in the store.")
						: ok(name, "<m:Items>" + xml + "</m:Items>"));
			}
		}
		// Removes the item outright whatever DeleteType says, unlike Exchange, which moves it to
		// Deleted Items for MoveToDeletedItems.
		case "DeleteItem" -> {
			for (Element id : children(first(op, "ItemIds", M))) {
				String removed = mb == null ? null : mb.items.remove(id.getAttribute("Id"));
				if (removed != null) {
					mb.itemFolder.remove(id.getAttribute("Id"));
				}
				messages.append(removed != null ? ok(name, "") : mb == null ? missing(name, null)
						: error(name, "ErrorItemNotFound", "The specified object was not found in the store."));
			}
		}
		default -> {
			c.send(500, "text/xml; charset=utf-8", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>" + name
					+ " is not served by the stand-in</faultstring></s:Fault>"));
			return;
		}
		}
		c.send(200, "text/xml; charset=utf-8", envelope("<m:" + name + "Response xmlns:m=\"" + M + "\" xmlns:t=\"" + T
				+ "\"><m:ResponseMessages>" + messages + "</m:ResponseMessages></m:" + name + "Response>"));
	}

	private static Folder folder(Mailbox mb, Element id) {
		return id == null ? null : id.getLocalName().equals("DistinguishedFolderId") ? mb.folder(id.getAttribute("Id"))
				: mb.folders.get(id.getAttribute("Id"));
	}

	private static String folderXml(Mailbox mb, Folder f) {
		String tag = switch (f.folderClass) {
		case "IPF.Contact" -> "ContactsFolder";
		case "IPF.Appointment" -> "CalendarFolder";
		case "IPF.Task" -> "TasksFolder";
		default -> "Folder";
		};
		return "<t:" + tag + ">" + ids("FolderId", f.id) + (f.parent == null ? "" : ids("ParentFolderId", f.parent))
				+ "<t:FolderClass>" + f.folderClass + "</t:FolderClass><t:DisplayName>" + escape(f.name) + "</t:DisplayName><t:TotalCount>"
				+ mb.itemCount(f.id) + "</t:TotalCount><t:ChildFolderCount>" + mb.children(f.id, false).size()
				+ "</t:ChildFolderCount></t:" + tag + ">";
	}

	private static String ids(String tag, String id) {
		// The ChangeKey is derived from the id alone and never changes when the item or folder
		// does, unlike Exchange.
		return "<t:" + tag + " Id=\"" + id + "\" ChangeKey=\"CK" + id + "\"/>";
	}

	private static Element element(Document doc, String tag, String id) {
		Element e = doc.createElementNS(T, "t:" + tag);
		e.setAttribute("Id", id);
		e.setAttribute("ChangeKey", "CK" + id);
		return e;
	}

	private static String ok(String op, String content) {
		return "<m:" + op + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content
				+ "</m:" + op + "ResponseMessage>";
	}

	private static String missing(String op, Mailbox mb) {
		return mb == null ? error(op, "ErrorNonExistentMailbox", "The SMTP address has no mailbox associated with it.")
				: error(op, "ErrorFolderNotFound", "The specified folder could not be found in the store.");
	}

	private static String error(String op, String code, String text) {
		return "<m:" + op + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + text + "</m:MessageText><m:ResponseCode>"
				+ code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:" + op + "ResponseMessage>";
	}

	private static byte[] envelope(String body) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<s:Header><h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\""
				+ " Version=\"Exchange2010_SP2\" xmlns:h=\"" + T + "\"/></s:Header><s:Body>" + body + "</s:Body></s:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String serialize(Element e) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(e), new StreamResult(out));
		return out.toString();
	}

	/** The first descendant element with this local name (any when null) and namespace (any when null). */
	private static Element first(Element parent, String localName, String ns) {
		if (parent == null) {
			return null;
		}
		NodeList all = parent.getElementsByTagNameNS(ns == null ? "*" : ns, localName == null ? "*" : localName);
		return all.getLength() == 0 ? null : (Element) all.item(0);
	}

	private static List<Element> children(Element parent) {
		List<Element> out = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e) {
				out.add(e);
			}
		}
		return out;
	}
}
