package com.pg.controller;

import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.microsoft.graph.authentication.BaseAuthenticationProvider;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.auth.token.AzureTokenGenerator;
import com.zallavia.auth.token.CachedTokenGenerator;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Microsoft Graph access for the MS app settings in PCHelperConstant: a GraphServiceClient and an
 * OkHttpClient that both send the app's client-credentials token. While the settings are incomplete
 * both are null and each getInstance() reads the settings again; so does the first one after
 * resetInstance().
 */
public class Graph {

	private static final Logger logger = LogManager.getLogger(Graph.class);
	private static final String GRAPH_SCOPE = "https://graph.microsoft.com/.default";

	private static Graph instance;

	private final OkHttpClient okHttpClient;
	private final GraphServiceClient<Request> graphClient;

	private Graph() {
		okHttpClient = createHttpClient(PCHelperConstant.getMSTenantId(), PCHelperConstant.getMSClientId(),
				PCHelperConstant.getMSClientSecret());
		graphClient = createGraphClient(okHttpClient);
	}

	public static synchronized Graph getInstance() {
		if (instance == null || instance.graphClient == null) {
			instance = new Graph();
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	public static GraphServiceClient<Request> getGraphClientFromGraph() {
		return getInstance().getGraphClient();
	}

	public static OkHttpClient getOkHttpClientFromGraph() {
		return getInstance().getOkHttpClient();
	}

	public GraphServiceClient<Request> getGraphClient() {
		return graphClient;
	}

	public OkHttpClient getOkHttpClient() {
		return okHttpClient;
	}

	/**
	 * No separate SIEM app is configured: SIEM uploads go out under the MS app.
	 */
	public OkHttpClient getSIEMOkHttpClient() {
		return okHttpClient;
	}

	/**
	 * An OkHttpClient with Graph's default handlers whose requests to Graph hosts carry a token for
	 * the given app, fetched with one client-credentials POST and reused until it expires; null when
	 * a setting is missing.
	 */
	static OkHttpClient createHttpClient(String tenantId, String clientId, String clientSecret) {
		if (StringUtils.isAnyBlank(tenantId, clientId, clientSecret)) {
			logger.error("Graph app settings incomplete (tenant " + tenantId + "), no Graph client");
			return null;
		}
		CachedTokenGenerator tokens = new CachedTokenGenerator(new AzureTokenGenerator());
		BaseAuthenticationProvider authProvider = new BaseAuthenticationProvider() {
			@Override
			public CompletableFuture<String> getAuthorizationTokenAsync(URL requestUrl) {
				if (!shouldAuthenticateRequestWithUrl(requestUrl)) {
					return CompletableFuture.completedFuture(null);
				}
				try {
					synchronized (tokens) {
						return CompletableFuture
								.completedFuture(tokens.getToken(clientId, clientSecret, GRAPH_SCOPE, tenantId));
					}
				} catch (Exception e) {
					return CompletableFuture.failedFuture(e);
				}
			}
		};
		OkHttpClient.Builder builder = HttpClients.createDefault(authProvider).newBuilder();
		int timeoutInMins = PCHelperConstant.getGraphTimeoutInMins();
		if (timeoutInMins > 0) {
			builder.readTimeout(timeoutInMins, TimeUnit.MINUTES).writeTimeout(timeoutInMins, TimeUnit.MINUTES)
					.callTimeout(timeoutInMins, TimeUnit.MINUTES);
		}
		return builder.build();
	}

	static GraphServiceClient<Request> createGraphClient(OkHttpClient httpClient) {
		return httpClient == null ? null : GraphServiceClient.builder().httpClient(httpClient).buildClient();
	}
}
