/*
 * Reads and writes User documents in MongoDB, which hold both users and sites (site = true), along
 * with a few single-document settings and AuthorizationTokens. Office policy lookups go through
 * policyFieldForType, which maps a type such as ODB, EXCHANGE or SHAREPOINT to the User field that
 * holds that policy name. getOfficeBackupPolicyForUserName then hands the name to BackupPolicyDao
 * to load the policy itself. Most methods are single MongoTemplate queries that return null or an
 * empty list when nothing matches.
 */
package com.zallavia.pcbd.dao.impl;

import java.util.Arrays;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SharePointProperties;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

@Repository
public class UserDaoImpl implements UserDao {

	/** SP policy that site discovery gives a new site until one is assigned to it. */
	private static final String DISCOVERED_SITE_POLICY = "STATISTICS_SP_POLICY";

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Used only by getOfficeBackupPolicyForUserName, to load the policy once its name is read from
	 * the user.
	 */
	@Autowired
	private BackupPolicyDao backupPolicyDao;

	@Override
	public long countOfPresentUsers(int cloudId, String cloudName) {
		// ne(true) also counts users whose deleted field is false, null or missing.
		return mongoTemplate.count(new Query(Criteria.where("deleted").ne(true)), User.class);
	}

	@Override
	public void createSite(int cloudId, User site) {
		// The flag is set before saving so that getExistingSites and getUserSite, which filter on
		// site = true, find the record.
		site.setSite(true);
		mongoTemplate.save(site);
	}

	/** Blocked users are the inactive ones. */
	@Override
	public List<User> getAllBlockedUsers(int cloudId) {
		return mongoTemplate.find(new Query(Criteria.where("active").is(false)), User.class);
	}

	@Override
	public List<User> getAllReadOnlyAdminsForPolicyName(int cloudId, List<String> policyNames) {
		// in matches a user when backupPoliciesAdmin equals any of the names, or, as an array,
		// contains any of them. An empty list matches nobody.
		return mongoTemplate.find(new Query(
				Criteria.where("readOnlyAdmin").is(true).and("backupPoliciesAdmin").in(policyNames)), User.class);
	}

	/** Sites with an SP policy of their own, as opposed to those only discovered. */
	@Override
	public List<User> getAllSPSites(int cloudId) {
		// nin with null also excludes sites where spPolicyName is missing, so only sites with a
		// real, non-discovery policy remain.
		return mongoTemplate.find(new Query(Criteria.where("site").is(true).and("spPolicyName")
				.nin(Arrays.asList(null, "", DISCOVERED_SITE_POLICY))), User.class);
	}

	@Override
	public List<User> getAllUser(int cloudId) {
		// No filter is applied: every User document is returned, sites and deleted users included.
		return mongoTemplate.findAll(User.class);
	}

	@Override
	public List<User> getAllUsers(int cloudId, String cloudName) {
		return mongoTemplate.findAll(User.class);
	}

	/** userCategory is the office policy type: Exchange, ODB or Sharepoint. */
	@Override
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName, String userCategory) {
		String field = policyFieldForType(userCategory);
		if (field == null) {
			// An unknown or null type returns an empty immutable list without querying.
			return List.of();
		}
		return mongoTemplate.find(new Query(Criteria.where(field).is(policyName)), User.class);
	}

	@Override
	public List<User> getAllUsersForPolicy(int cloudId, String policyName) {
		return mongoTemplate.find(new Query(Criteria.where("policyName").is(policyName)), User.class);
	}

	@Override
	public ApiGateWayProperties getApiGateWayProperties(int cloudId) {
		return mongoTemplate.findOne(new Query(), ApiGateWayProperties.class);
	}

	@Override
	public AuthorizationTokens getAuthorizationTokenDetailsForToken(int cloudId, String cloudName, String token) {
		return mongoTemplate.findOne(new Query(Criteria.where("token").is(token)), AuthorizationTokens.class);
	}

	@Override
	public BackupPolicy getBackupPolicyByPolicyName(int cloudId, String policyName) {
		return mongoTemplate.findOne(new Query(Criteria.where("policyName").is(policyName)), BackupPolicy.class);
	}

	@Override
	public List<User> getExistingSites(int cloudId) {
		return mongoTemplate.find(new Query(Criteria.where("site").is(true)), User.class);
	}

	/** The newest token issued to the user for the client type. */
	@Override
	public AuthorizationTokens getLatestAuthorizationTokenByUserAndType(int cloudId, String cloudName, User user,
			int clientType) {
		// The user field is stored as a DBRef, so the match is on its $id. Sorting by _id
		// descending puts the most recently created token first, since ObjectIds start with their
		// creation time. user must not be null.
		Query query = new Query(Criteria.where("user.$id").is(user.getUserId()).and("clientType").is(clientType))
				.with(Sort.by(Sort.Direction.DESC, "_id"));
		return mongoTemplate.findOne(query, AuthorizationTokens.class);
	}

	/** Takes the user's policy name for the type (ODB, EXCHANGE or SHAREPOINT, any case) and loads it. */
	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName, String policyType) {
		// A missing user or an unknown type gives null before any policy lookup.
		User user = getUserByName(cloudId, userName);
		String field = policyFieldForType(policyType);
		if (user == null || field == null) {
			return null;
		}
		// Picks the getter that matches the mapped field. For "sharepoint" the field is
		// spPolicyName, so getSpPolicyName() supplies the name, and the type is passed on in its
		// original case.
		String policyName = "oneDrivePolicyName".equals(field) ? user.getOneDrivePolicyName()
				: "exchangePolicyName".equals(field) ? user.getExchangePolicyName() : user.getSpPolicyName();
		return backupPolicyDao.getOfficeBackupPolicy(cloudId, policyName, policyType);
	}

	@Override
	public SharePointProperties getSPProperties(int cloudId) {
		return mongoTemplate.findOne(new Query(), SharePointProperties.class);
	}

	@Override
	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName) {
		return mongoTemplate.findOne(new Query(Criteria.where("policyName").is(policyName)), SyncPolicy.class);
	}

	@Override
	public User getUserByName(int cloudId, String userName) {
		// Exact match on userName only; getUserInfoByName also tries the stored lower-case form.
		return mongoTemplate.findOne(new Query(Criteria.where("userName").is(userName)), User.class);
	}

	@Override
	public User getUserDetailsForEmail(int cloudId, String email) {
		return mongoTemplate.findOne(new Query(Criteria.where("emailId").is(email)), User.class);
	}

	@Override
	public User getUserInfo(int cloudId, String cloudName, String userId) {
		// A string that is not a valid 24-hex-digit id returns null instead of reaching the
		// ObjectId constructor, which would throw.
		if (!ObjectId.isValid(userId)) {
			return null;
		}
		return mongoTemplate.findById(new ObjectId(userId), User.class);
	}

	/** Matches the name as given or through the stored lower-case form of it. */
	@Override
	public User getUserInfoByName(int cloudId, String cloudName, String userName) {
		if (userName == null) {
			return null;
		}
		// For "Alice" this matches userName "Alice" or userNameLowerCase "alice". If different
		// users match the two branches, findOne returns just one of them.
		Criteria criteria = new Criteria().orOperator(Criteria.where("userName").is(userName),
				Criteria.where("userNameLowerCase").is(userName.toLowerCase()));
		return mongoTemplate.findOne(new Query(criteria), User.class);
	}

	@Override
	public User getUserSite(int cloudId, String siteName) {
		return mongoTemplate.findOne(new Query(Criteria.where("userName").is(siteName).and("site").is(true)),
				User.class);
	}

	@Override
	public void saveUser(int cloudId, String cloudName, User user) {
		mongoTemplate.save(user);
	}

	@Override
	public void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync) {
		// updateFirst changes at most one user even if several share the name. isSync chooses
		// syncStoragePath over backupStoragePath.
		mongoTemplate.updateFirst(new Query(Criteria.where("userName").is(userName)),
				new Update().set(isSync ? "syncStoragePath" : "backupStoragePath", path), User.class);
	}

	private static String policyFieldForType(String type) {
		// Comparisons ignore case, and equalsIgnoreCase is false for null, so a null type falls
		// through to the final null.
		if ("ODB".equalsIgnoreCase(type)) {
			return "oneDrivePolicyName";
		}
		if ("EXCHANGE".equalsIgnoreCase(type)) {
			return "exchangePolicyName";
		}
		if ("SHAREPOINT".equalsIgnoreCase(type)) {
			return "spPolicyName";
		}
		return null;
	}
}
