package com.pg.controller;

import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.helper.constant.PCHelperConstant;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Microsoft Graph access for the C2C app settings in PCHelperConstant (the MS app's when no C2C app
 * is stored); both clients are null while the settings are incomplete.
 */
public class C2CGraphClient {

	private static C2CGraphClient instance;

	private final OkHttpClient okHttpClient;
	private final GraphServiceClient<Request> graphClient;

	private C2CGraphClient() {
		okHttpClient = Graph.createHttpClient(PCHelperConstant.getC2cGraphTenantId(),
				PCHelperConstant.getC2cGraphClientId(), PCHelperConstant.getC2cGraphClientSecret());
		graphClient = Graph.createGraphClient(okHttpClient);
	}

	public static synchronized C2CGraphClient getInstance() {
		if (instance == null || instance.graphClient == null) {
			instance = new C2CGraphClient();
		}
		return instance;
	}

	public GraphServiceClient<Request> getGraphClient() {
		return graphClient;
	}

	public OkHttpClient getOkHttpClient() {
		return okHttpClient;
	}
}
