/*
 * Wraps a TokenGenerator so repeated requests reuse one access token. getToken calls the generator
 * only when the cache is empty, expired, or was filled for different credentials. It then parses
 * access_token and expires_in from the JSON response and stores them in a TokenCache. Only one
 * token is held at a time, so switching between two credential sets generates a new token on every
 * switch.
 */
package com.zallavia.auth.token;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Arrays;
import java.util.List;
import com.zallavia.unified.client.util.TokenCache;

public class CachedTokenGenerator {

    private final TokenGenerator tokenGenerator;
    private final TokenCache tokenCache;
    /**
     * The four inputs behind the current cached token; it is null until the first generation, so
     * the first call always generates.
     */
    private List<String> cachedFor;

    public CachedTokenGenerator(TokenGenerator tokenGenerator) {
        this.tokenGenerator = tokenGenerator;
        this.tokenCache = new TokenCache();
    }

    public String getToken(String clientId, String clientSecret, String scope, String tenantId) throws Exception {
        // The list compares element by element, so it equals cachedFor only when all four values
        // match in the same order.
        List<String> key = Arrays.asList(clientId, clientSecret, scope, tenantId);
        if (tokenCache.getToken() == null || tokenCache.isTokenExpired() || !key.equals(cachedFor)) {
            System.out.println("Generating a new token...");
            String tokenResponse = tokenGenerator.generateToken(clientId, clientSecret, scope, tenantId);
        
            // Extract token and expiration time from the response (this depends on how the token response looks)
            String token = extractTokenFromResponse(tokenResponse); // Parse token from response
            long expiresIn = extractExpiresInFromResponse(tokenResponse); // Parse expiresIn from response

            tokenCache.setToken(token, expiresIn);
            // Set only after both fields parse and setToken runs, so a parse failure leaves the
            // previous token and key in place.
            cachedFor = key;
        } else {
            System.out.println("Using cached token.");
        }

        return tokenCache.getToken();
    }

    private String extractTokenFromResponse(String tokenResponse) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonResponse = mapper.readTree(tokenResponse);
            
            // Extract the 'access_token' field from the JSON response
            return jsonResponse.get("access_token").asText();
        } catch (Exception e) {
            // A missing field makes get return null, so asText throws; that and any JSON error are
            // rethrown unchecked with the cause kept.
            throw new RuntimeException("Failed to extract token: " + e.getMessage(), e);
        }
    }

    private long extractExpiresInFromResponse(String tokenResponse) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonResponse = mapper.readTree(tokenResponse);
            
            // Extract the 'expires_in' field from the JSON response
            return jsonResponse.get("expires_in").asLong();
        } catch (Exception e) {
            throw new RuntimeException("Failed to extract token expiration: " + e.getMessage(), e);
        }
    }	
}
