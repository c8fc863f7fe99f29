/*
 * Reads and updates PciAuthorizationTokens and MSGTokens documents in MongoDB. Lookups and updates
 * by service account or user id pass their criteria through forCloud, which adds a cloudName
 * filter only when a name is given. The ODB backup access token is read through the
 * service-account lookup.
 */
package com.zallavia.pcbd.dao.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;

@Repository
public class PciAuthorizationTokensDaoImpl implements PciAuthorizationTokensDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public String getAccessTokenForODBBackup(int cloudId) {
		PciAuthorizationTokens tokens = getPciAuthorizationTokensForServiceAccount(cloudId, "");
		// When no service-account record matches, this yields null instead of throwing a
		// NullPointerException.
		return tokens == null ? null : tokens.getAccessToken();
	}

	@Override
	public List<PciAuthorizationTokens> getAllPciAuthorizationTokens(int cloudId, String cloudName) {
		// With an empty cloud name the criteria stay empty, so every token record is returned.
		return mongoTemplate.find(new Query(forCloud(new Criteria(), cloudName)), PciAuthorizationTokens.class);
	}

	@Override
	public MSGTokens getMSGTokens(int cloudId) {
		// The empty query returns the first MSGTokens document found, or null when the collection
		// has none.
		return mongoTemplate.findOne(new Query(), MSGTokens.class);
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForServiceAccount(int cloudId, String cloudName) {
		return mongoTemplate.findOne(new Query(forCloud(Criteria.where("serviceAcct").is(true), cloudName)),
				PciAuthorizationTokens.class);
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId) {
		return mongoTemplate.findOne(new Query(forCloud(Criteria.where("userId").is(userId), cloudName)),
				PciAuthorizationTokens.class);
	}

	@Override
	public void updatePciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId,
			String accessToken, String refreshToken) {
		// Every matching record gets both tokens overwritten. When none match, nothing is written,
		// since no upsert is requested.
		mongoTemplate.updateMulti(new Query(forCloud(Criteria.where("userId").is(userId), cloudName)),
				new Update().set("accessToken", accessToken).set("refreshToken", refreshToken),
				PciAuthorizationTokens.class);
	}

	private static Criteria forCloud(Criteria criteria, String cloudName) {
		// StringUtils.isEmpty treats null and "" alike, so for either the criteria come back
		// unchanged. For "east" they gain cloudName = "east".
		return StringUtils.isEmpty(cloudName) ? criteria : criteria.and("cloudName").is(cloudName);
	}
}
