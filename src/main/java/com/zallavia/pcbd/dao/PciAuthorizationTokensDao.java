/*
 * Declares reads of PciAuthorizationTokens and MSGTokens for a cloud, and an update that stores a
 * user's access and refresh tokens.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import org.bson.types.ObjectId;

import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;

public interface PciAuthorizationTokensDao {

	/**
	 * Returns a bare token String, not a token object.
	 */
	String getAccessTokenForODBBackup(int cloudId);

	List<PciAuthorizationTokens> getAllPciAuthorizationTokens(int cloudId, String cloudName);

	MSGTokens getMSGTokens(int cloudId);

	PciAuthorizationTokens getPciAuthorizationTokensForServiceAccount(int cloudId, String cloudName);

	PciAuthorizationTokens getPciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId);

	/**
	 * Takes both tokens in one call, so they are written together for the user found by ObjectId.
	 */
	void updatePciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId, String accessToken,
			String refreshToken);
}
