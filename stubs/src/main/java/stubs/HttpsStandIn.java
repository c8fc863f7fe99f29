package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * One HTTPS server on 127.0.0.1:443 for the Microsoft and Google hosts the gateway names by fixed https
 * URLs; it hands each request to the stand-in of its Host header. At its start it makes (when absent) a
 * certificate for those names and localhost with keytool, kept in run/server.p12, and run/truststore.jks
 * holding that certificate (readable without a password); it writes run/hosts mapping the names to
 * 127.0.0.1, for -Djdk.net.hosts.file.
 * It stands in for login.microsoftonline.com itself: POST /{tenant}/oauth2/v2.0/token (client_credentials
 * with scope) and /{tenant}/oauth2/token (with resource, as adal4j posts) answer RS256 JWTs signed by the
 * certificate's key (iss https://sts.windows.net/{tenant}/, aud the scope without "/.default" or the
 * resource); GET /{tenant}/discovery/v2.0/keys serves that key as a JWKS. The other stand-ins accept
 * only bearer tokens it signed, unexpired, for their own audience. Each answer is logged to stdout.
 */
public class HttpsStandIn {

	static final ObjectMapper JSON = new ObjectMapper();
	static final List<String> HOSTS = List.of("graph.microsoft.com", "login.microsoftonline.com",
			"outlook.office365.com", "www.googleapis.com", "accounts.google.com", "oauth2.googleapis.com",
			"apis.live.net");
	private static final String PASS = "stand-in";
	private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

	interface Handler {
		void handle(Call c) throws Exception;
	}

	private final Map<String, Handler> handlers = new HashMap<>();
	private PrivateKey key;
	private RSAPublicKey publicKey;
	private String kid;

	public void start(File runDir, ObjectNode seed) throws Exception {
		runDir.mkdirs();
		File keyStore = new File(runDir, "server.p12");
		File trustStore = new File(runDir, "truststore.jks");
		File hosts = new File(runDir, "hosts");
		if (!keyStore.exists() || !trustStore.exists()) {
			File cert = new File(runDir, "server.cer");
			keyStore.delete();
			trustStore.delete();
			keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=stand-ins", "-ext", "SAN=dns:" + String.join(",dns:", HOSTS) + ",dns:localhost,ip:127.0.0.1",
					"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASS);
			keytool("-exportcert", "-alias", "stand-in", "-keystore", keyStore.getPath(), "-storepass", PASS, "-file",
					cert.getPath());
			keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.getPath(), "-storetype", "JKS",
					"-keystore", trustStore.getPath(), "-storepass", PASS);
		}
		List<String> names = new ArrayList<>(HOSTS);
		names.add("localhost");
		// the machine's name as the kernel holds it: a lookup (InetAddress.getLocalHost) fails under a hosts file not yet written
		names.add(Files.readString(Path.of("/proc/sys/kernel/hostname")).trim());
		Files.writeString(hosts.toPath(), "127.0.0.1 " + String.join(" ", names) + "\n");

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASS.toCharArray());
		}
		key = (PrivateKey) ks.getKey("stand-in", PASS.toCharArray());
		publicKey = (RSAPublicKey) ks.getCertificate("stand-in").getPublicKey();
		kid = publicKey.getModulus().toString(36).substring(0, 16);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		ExchangeStandIn exchange = new ExchangeStandIn(this, seed.path("graph").path("users"));
		GraphStandIn graph = new GraphStandIn(this, seed.path("graph"), exchange);
		GoogleDriveStandIn google = new GoogleDriveStandIn(this);
		handlers.put("login.microsoftonline.com", this::login);
		handlers.put("graph.microsoft.com", graph);
		handlers.put("apis.live.net", graph);
		handlers.put("outlook.office365.com", exchange);
		handlers.put("www.googleapis.com", google);
		handlers.put("accounts.google.com", google);
		handlers.put("oauth2.googleapis.com", google);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::dispatch);
		server.start();
		System.out.println("https stand-in on 127.0.0.1:443 for " + HOSTS);
		System.out.println("  key store   " + keyStore.getAbsolutePath());
		System.out.println("  trust store " + trustStore.getAbsolutePath());
		System.out.println("  hosts file  " + hosts.getAbsolutePath());
		System.out.println("  program flags: -Djdk.net.hosts.file=" + hosts.getAbsolutePath() + " -Djavax.net.ssl.trustStore="
				+ trustStore.getAbsolutePath());
	}

	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + out);
		}
	}

	private void dispatch(HttpExchange ex) {
		try {
			Call c = new Call(ex);
			Handler h = handlers.get(c.host);
			synchronized (this) {
				if (h == null) {
					c.send(404, null, new byte[0]);
				} else {
					h.handle(c);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private void login(Call c) throws Exception {
		String[] p = c.path.split("/");
		if (c.path.matches("/[^/]+/discovery/v2.0/keys")) {
			// Publishes a single key without an x5c certificate chain. The real JWKS usually lists
			// several keys, each with x5c.
			ObjectNode jwk = JSON.createObjectNode().put("kty", "RSA").put("use", "sig").put("alg", "RS256").put("kid", kid)
					.put("n", unsigned(publicKey.getModulus())).put("e", unsigned(publicKey.getPublicExponent()));
			ObjectNode set = JSON.createObjectNode();
			set.putArray("keys").add(jwk);
			c.json(200, set);
			return;
		}
		boolean v2 = c.path.matches("/[^/]+/oauth2/v2.0/token");
		if (!c.method.equals("POST") || !(v2 || c.path.matches("/[^/]+/oauth2/token"))) {
			c.json(404, error("invalid_request", "AADSTS90002: no such endpoint " + c.path));
			return;
		}
		Map<String, String> form = c.form();
		String client = form.get("client_id");
		// A v2 scope without /.default is accepted here. The real v2 endpoint refuses a
		// client-credentials scope that lacks it.
		String audience = v2 ? form.getOrDefault("scope", "").replaceFirst("/\\.default$", "") : form.get("resource");
		// Any non-blank client id and secret are accepted, and only client_credentials is served.
		// The Microsoft identity platform checks the secret against the app registration and
		// supports other grants as well.
		if (!"client_credentials".equals(form.get("grant_type")) || blank(client) || blank(form.get("client_secret"))) {
			c.json(401, error("invalid_client", "AADSTS7000215: client_credentials with client_id and client_secret expected"));
		} else if (blank(audience)) {
			c.json(400, error("invalid_scope", "AADSTS70011: " + (v2 ? "scope" : "resource") + " missing"));
		} else {
			ObjectNode token = JSON.createObjectNode().put("token_type", "Bearer").put("expires_in", 3600)
					.put("ext_expires_in", 3600).put("access_token", sign("https://sts.windows.net/" + p[1] + "/", audience, client));
			// The v1 answer here lacks expires_on and not_before, which the real v1 endpoint also
			// returns.
			if (!v2) {
				token.put("resource", audience);
			}
			c.json(200, token);
		}
	}

	static ObjectNode error(String code, String description) {
		// Only error and error_description are set. Real identity-platform errors also carry
		// error_codes, timestamp, trace_id and correlation_id.
		return JSON.createObjectNode().put("error", code).put("error_description", description);
	}

	static boolean blank(String s) {
		return s == null || s.isBlank();
	}

	private static String unsigned(BigInteger n) {
		byte[] b = n.toByteArray();
		return B64.encodeToString(b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b);
	}

	String sign(String issuer, String audience, String subject) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		ObjectNode head = JSON.createObjectNode().put("typ", "JWT").put("alg", "RS256").put("kid", kid);
		// The claims hold no tid or roles, and sub is the client id. Real app tokens carry the
		// tenant id and any granted roles, with sub set to the service principal's object id.
		ObjectNode claims = JSON.createObjectNode().put("aud", audience).put("iss", issuer).put("iat", now)
				.put("nbf", now).put("exp", now + 3600).put("appid", subject).put("sub", subject);
		String input = B64.encodeToString(JSON.writeValueAsBytes(head)) + "." + B64.encodeToString(JSON.writeValueAsBytes(claims));
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(input.getBytes(StandardCharsets.US_ASCII));
		return input + "." + B64.encodeToString(s.sign());
	}

	/** The claims of a token this stand-in signed that has not expired and names the audience (any when null). */
	JsonNode verify(String token, String audience) {
		try {
			String[] part = token.split("\\.");
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(publicKey);
			s.update((part[0] + "." + part[1]).getBytes(StandardCharsets.US_ASCII));
			JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(part[1]));
			boolean ok = s.verify(Base64.getUrlDecoder().decode(part[2]))
					&& claims.path("exp").asLong() > System.currentTimeMillis() / 1000
					&& (audience == null || audience.equals(claims.path("aud").asText()));
			return ok ? claims : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** An HTTP request read in full, and the ways to answer it. */
	static class Call {
		final HttpExchange ex;
		final String method, host, path, rawPath;
		final Map<String, String> query;
		final byte[] body;

		Call(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
			path = ex.getRequestURI().getPath();
			rawPath = ex.getRequestURI().getRawPath();
			query = decode(ex.getRequestURI().getRawQuery());
			InputStream in = ex.getRequestBody();
			body = ("gzip".equalsIgnoreCase(header("Content-Encoding")) ? new GZIPInputStream(in) : in).readAllBytes();
		}

		static Map<String, String> decode(String encoded) {
			Map<String, String> map = new LinkedHashMap<>();
			if (encoded != null && !encoded.isEmpty()) {
				for (String pair : encoded.split("&")) {
					int i = pair.indexOf('=');
					map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
							i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
			return map;
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		Map<String, String> form() {
			return decode(new String(body, StandardCharsets.UTF_8));
		}

		JsonNode json() throws IOException {
			return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
		}

		/** The bearer token of the Authorization header, or "" when there is none. */
		String bearer() {
			String auth = header("Authorization");
			return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
		}

		void send(int status, String contentType, byte[] data) throws IOException {
			System.out.println(method + " https://" + host + rawPath + " -> " + status);
			if (contentType != null) {
				ex.getResponseHeaders().set("Content-Type", contentType);
			}
			ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			if (data.length > 0) {
				ex.getResponseBody().write(data);
			}
		}

		void json(int status, JsonNode node) throws IOException {
			send(status, "application/json", JSON.writeValueAsBytes(node));
		}
	}
}
