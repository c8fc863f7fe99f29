/*
 * Requests an app-only access token from Azure AD for one tenant. It posts the credentials and
 * scope as a UTF-8 form and hands back the raw response body.
 */
package com.zallavia.auth.token;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;

import com.pg.httpclient.util.HttpClientUtil;

/**
 * Azure AD client-credentials token request. Returns the token endpoint's JSON answer, which
 * carries access_token and expires_in.
 */
public class AzureTokenGenerator implements TokenGenerator {

	private static final String TOKEN_URL = "https://login.microsoftonline.com/%s/oauth2/v2.0/token";

	@Override
	public String generateToken(String clientId, String clientSecret, String scope, String tenantId)
			throws Exception {
		// Encoding the tenant keeps any reserved characters inside the single path segment of the
		// URL.
		String tokenUrl = String.format(TOKEN_URL, URLEncoder.encode(tenantId, StandardCharsets.UTF_8));
		HttpPost post = new HttpPost(tokenUrl);
		post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("grant_type", "client_credentials"),
				new BasicNameValuePair("client_id", clientId), new BasicNameValuePair("client_secret", clientSecret),
				new BasicNameValuePair("scope", scope)), StandardCharsets.UTF_8));
		// Each call opens its own client, and try-with-resources closes it once the response
		// handler returns.
		try (CloseableHttpClient httpClient = HttpClientUtil.getSSlConnection()) {
			return httpClient.execute(post, response -> {
				// A response without an entity yields an empty body, so the error message can
				// still be built.
				String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
				// Only status 200 counts as success. Any other status, including other 2xx codes,
				// throws with the status and body.
				if (response.getCode() != 200) {
					throw new IOException("token request to " + tokenUrl + " failed with status " + response.getCode()
							+ ": " + body);
				}
				return body;
			});
		}
	}
}
