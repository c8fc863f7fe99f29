/*
 * Abstracts fetching a raw token response; CachedTokenGenerator expects the result to be JSON.
 */
package com.zallavia.auth.token;

public interface TokenGenerator {
	String generateToken(String clientId, String clientSecret, String scope, String tenantId) throws Exception;
}
