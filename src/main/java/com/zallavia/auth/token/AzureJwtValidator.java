/*
 * Checks a signed JWT string and returns its claims only if its signature verifies with a key from
 * the configured JWKS endpoint and the issuer, audience and expiry checks all pass. Each failed
 * step throws a plain Exception with its own message, so a caller gets either the claims or an
 * exception.
 */
package com.zallavia.auth.token;

import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.URL;
import java.util.Date;
import java.util.List;

public class AzureJwtValidator {
    private final String jwksUri;
    private final String expectedIssuer;
    private final String expectedAudience;

    public AzureJwtValidator(String jwksUri, String expectedIssuer, String expectedAudience) {
        this.jwksUri = jwksUri;
        this.expectedIssuer = expectedIssuer;
        this.expectedAudience = expectedAudience;
    }

    public JWTClaimsSet validate(String token) throws Exception {
        SignedJWT signedJWT = SignedJWT.parse(token);

        // Load JWKS from the given URI
        JWKSet jwkSet = JWKSet.load(new URL(jwksUri));
        // Picks the key whose id matches the token header's key id; the key set is downloaded from
        // jwksUri on every call.
        JWK jwk = jwkSet.getKeyByKeyId(signedJWT.getHeader().getKeyID());
        if (jwk == null) {
            throw new Exception("No matching key found");
        }

        // Verify signature
        JWSVerifier verifier = new RSASSAVerifier((RSAKey) jwk);
        if (!signedJWT.verify(verifier)) {
            throw new Exception("Invalid token signature");
        }

        // Validate claims
        JWTClaimsSet claims = signedJWT.getJWTClaimsSet();
        if (!claims.getIssuer().equals(expectedIssuer)) {
            throw new Exception("Invalid issuer");
        }

        List<String> aud = claims.getAudience();
        // The audience claim is a list, so the token passes if any one entry equals
        // expectedAudience.
        if (!aud.contains(expectedAudience)) {
            throw new Exception("Invalid audience");
        }

        // Only an expiry strictly before the current moment is rejected, so a token expiring
        // exactly now still passes.
        if (claims.getExpirationTime().before(new Date())) {
            throw new Exception("Token expired");
        }

        return claims;
    }
}
