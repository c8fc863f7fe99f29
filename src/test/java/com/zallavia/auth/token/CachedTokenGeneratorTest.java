/*
 * Checks that CachedTokenGenerator reuses a token until its expires_in runs out. The generator is
 * a lambda that counts its calls and answers JSON with tokens t1, t2 and so on.
 */
package com.zallavia.auth.token;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CachedTokenGeneratorTest {

	@Test
	void reusesTokenWhileValidAndAsksAgainOnceExpired() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		// expires_in 3600 stays valid; expires_in 10 is expired at once (the cache keeps a 10 s buffer)
		TokenGenerator generator = (id, secret, scope, tenant) -> "{\"access_token\":\"t" + calls.incrementAndGet()
				+ "\",\"expires_in\":" + (scope.equals("short") ? 10 : 3600) + "}";

		CachedTokenGenerator cached = new CachedTokenGenerator(generator);
		assertEquals("t1", cached.getToken("id", "secret", "long", "tenant"));
		assertEquals("t1", cached.getToken("id", "secret", "long", "tenant"));
		assertEquals(1, calls.get());

		// This is a new cache instance, but the call counter is shared, so its first token is t2.
		CachedTokenGenerator expiring = new CachedTokenGenerator(generator);
		assertEquals("t2", expiring.getToken("id", "secret", "short", "tenant"));
		Thread.sleep(5);
		// The cached t2 is not reused; the generator is asked again and answers t3.
		assertEquals("t3", expiring.getToken("id", "secret", "short", "tenant"));
	}
}
