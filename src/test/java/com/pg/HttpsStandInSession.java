package com.pg;

import java.io.File;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.HttpsStandIn;

/**
 * Starts the HTTPS stand-in (stubs/HttpsStandIn: Graph, Azure AD, EWS, Google on 127.0.0.1:443) once per
 * test JVM, when the launcher session opens, before any test looks up a name or opens a TLS connection.
 * The pom's surefire argLine names its hosts file and trust store (-Djdk.net.hosts.file,
 * -Djavax.net.ssl.trustStore); the JDK reads the hosts file at each lookup and the trust store at the
 * default SSL context's first use, so writing them here is in time. Its directory holds the users of
 * USERS, each with a OneDrive and a mailbox. Registered in
 * META-INF/services/org.junit.platform.launcher.LauncherSessionListener.
 */
public class HttpsStandInSession implements LauncherSessionListener {

	/** The directory users (mail addresses) the tests work with. */
	public static final String[] USERS = { "odb.owner@contoso.example", "second.owner@contoso.example",
			"msrestore.owner@contoso.example", "mailrestore.owner@contoso.example",
			"driverestore.owner@contoso.example", "browse.owner@contoso.example", "msbackup.owner@contoso.example" };

	private static boolean started;
	private static Exception failure;

	@Override
	public void launcherSessionOpened(LauncherSession session) {
		start();
	}

	private static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		String hosts = System.getProperty("jdk.net.hosts.file");
		try {
			if (hosts == null) {
				throw new IllegalStateException("run with -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore (the pom's argLine)");
			}
			ObjectNode seed = new ObjectMapper().createObjectNode();
			ArrayNode users = seed.putObject("graph").putArray("users");
			for (String mail : USERS) {
				users.addObject().put("id", "u-" + mail.substring(0, mail.indexOf('@')).replace('.', '-')).put("mail", mail)
						.put("userPrincipalName", mail).put("displayName", mail);
			}
			new HttpsStandIn().start(new File(hosts).getParentFile(), seed);
		} catch (Exception e) {
			failure = e;
			e.printStackTrace();
		}
	}

	/** Fails the calling test when the stand-in could not start (port 443 taken, no hosts file property). */
	public static void require() throws Exception {
		start();
		if (failure != null) {
			throw failure;
		}
	}
}
