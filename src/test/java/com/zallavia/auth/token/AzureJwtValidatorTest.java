/*
 * Checks AzureJwtValidator against a key set served over local HTTP. A fresh RSA key signs the
 * test tokens, and its public half is published at /keys on an ephemeral port. The validator is
 * built once with that URL and the fixed issuer and audience. It must accept a good token and
 * reject a wrong audience and an expired token, each with its own message.
 */
package com.zallavia.auth.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

class AzureJwtValidatorTest {

	private static final String ISSUER = "https://sts.windows.net/tenant/";
	private static final String AUDIENCE = "api://client";
	private static RSAKey key;
	private static HttpServer jwksServer;
	private static AzureJwtValidator validator;

	@BeforeAll
	static void serveJwks() throws Exception {
		key = new RSAKeyGenerator(2048).keyID("k1").generate();
		byte[] jwks = new JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, which is read back below to build the key set
		// URL.
		jwksServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		jwksServer.createContext("/keys", exchange -> {
			// The exact length is sent first, then the body is written and the exchange closed.
			exchange.sendResponseHeaders(200, jwks.length);
			exchange.getResponseBody().write(jwks);
			exchange.close();
		});
		jwksServer.start();
		validator = new AzureJwtValidator("http://localhost:" + jwksServer.getAddress().getPort() + "/keys", ISSUER,
				AUDIENCE);
	}

	@AfterAll
	static void stop() {
		jwksServer.stop(0);
	}

	private static String token(String audience, long expiresInMillis) throws Exception {
		JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(ISSUER).audience(audience).subject("user")
				.expirationTime(new Date(System.currentTimeMillis() + expiresInMillis)).build();
		// The header names key k1, matching the key id published in the key set, so the validator
		// can select the key.
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(), claims);
		jwt.sign(new RSASSASigner(key));
		return jwt.serialize();
	}

	@Test
	void acceptsTokenSignedByJwksKey() throws Exception {
		assertEquals("user", validator.validate(token(AUDIENCE, 60_000)).getSubject());
	}

	@Test
	void refusesWrongAudienceAndExpiredToken() throws Exception {
		String wrongAudience = token("api://other", 60_000);
		assertEquals("Invalid audience", assertThrows(Exception.class, () -> validator.validate(wrongAudience)).getMessage());
		// A negative duration puts the expiry one minute in the past.
		String expired = token(AUDIENCE, -60_000);
		assertEquals("Token expired", assertThrows(Exception.class, () -> validator.validate(expired)).getMessage());
	}
}
