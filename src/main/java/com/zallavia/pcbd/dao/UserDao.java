/*
 * Declares reads and writes of User records, where sites are also returned as User, plus the
 * policies, tokens and gateway or SharePoint properties of a cloud.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SharePointProperties;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

public interface UserDao {

	long countOfPresentUsers(int cloudId, String cloudName);

	/**
	 * A site is passed as a User object; getAllSPSites, getExistingSites and getUserSite return
	 * User as well.
	 */
	void createSite(int cloudId, User site);

	List<User> getAllBlockedUsers(int cloudId);

	List<User> getAllReadOnlyAdminsForPolicyName(int cloudId, List<String> policyNames);

	List<User> getAllSPSites(int cloudId);

	/**
	 * Takes only cloudId, while getAllUsers also takes cloudName.
	 */
	List<User> getAllUser(int cloudId);

	List<User> getAllUsers(int cloudId, String cloudName);

	List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName, String userCategory);

	List<User> getAllUsersForPolicy(int cloudId, String policyName);

	ApiGateWayProperties getApiGateWayProperties(int cloudId);

	AuthorizationTokens getAuthorizationTokenDetailsForToken(int cloudId, String cloudName, String token);

	BackupPolicy getBackupPolicyByPolicyName(int cloudId, String policyName);

	List<User> getExistingSites(int cloudId);

	/**
	 * clientType is an int code.
	 */
	AuthorizationTokens getLatestAuthorizationTokenByUserAndType(int cloudId, String cloudName, User user,
			int clientType);

	OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName, String policyType);

	SharePointProperties getSPProperties(int cloudId);

	SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName);

	/**
	 * Unlike getUserInfoByName, this read takes no cloudName.
	 */
	User getUserByName(int cloudId, String userName);

	User getUserDetailsForEmail(int cloudId, String email);

	User getUserInfo(int cloudId, String cloudName, String userId);

	User getUserInfoByName(int cloudId, String cloudName, String userName);

	User getUserSite(int cloudId, String siteName);

	void saveUser(int cloudId, String cloudName, User user);

	void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync);
}
