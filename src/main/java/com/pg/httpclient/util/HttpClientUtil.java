/*
 * Builds Apache HttpClient 5 clients that take TLS and other settings from JVM system properties.
 * When PCHelperConstant configures a proxy, the client also gets that proxy and, if a user name is
 * set, proxy credentials. getHttpRequestFactory wraps such a client in Spring's request-factory
 * API.
 */
package com.pg.httpclient.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpHost;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

import com.pg.helper.constant.PCHelperConstant;

/**
 * HTTP clients for outbound calls: TLS with the JVM's trust settings, and the configured proxy
 * when a proxy host and port are set.
 */
public class HttpClientUtil {

	private HttpClientUtil() {
	}

	/**
	 * A new client on each call; the caller closes it.
	 */
	public static CloseableHttpClient getSSlConnection() {
		// useSystemProperties makes the builder honour the javax.net.ssl and standard proxy
		// properties unless the steps below override them.
		HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
		String proxyHost = PCHelperConstant.getProxyHost();
		int proxyPort = PCHelperConstant.getProxyPort();
		// An explicit proxy needs both a non-blank host and a positive port; with port 0 or no
		// host, the client goes direct or uses any system proxy.
		if (StringUtils.isNotBlank(proxyHost) && proxyPort > 0) {
			builder.setProxy(new HttpHost(proxyHost, proxyPort));
			String proxyUserName = PCHelperConstant.getProxyUserName();
			if (StringUtils.isNotEmpty(proxyUserName)) {
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				// The credentials apply only to the proxy's host and port, and a null password
				// becomes an empty char array.
				credentials.setCredentials(new AuthScope(proxyHost, proxyPort), new UsernamePasswordCredentials(
						proxyUserName, StringUtils.defaultString(PCHelperConstant.getProxyPassword()).toCharArray()));
				// Setting a provider here replaces the system-default provider that
				// useSystemProperties would otherwise install.
				builder.setDefaultCredentialsProvider(credentials);
			}
		}
		return builder.build();
	}

	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		// Each call builds a fresh client, so the proxy settings are read at the moment the
		// factory is created.
		return new HttpComponentsClientHttpRequestFactory(getSSlConnection());
	}
}
