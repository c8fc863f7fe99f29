/*
 * Declares saves, reads, updates and deletes of BlackListUser entries within a cloud, each keyed
 * by userName, with some also keyed by localHost.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import com.zallavia.pcbd.domain.BlackListUser;

public interface BlackListUserDao {

	void changeTargetAssignByUserName(int cloudId, String userName);

	/**
	 * Matches on both userName and localHost, while deleteBlackListUserByUserName matches on
	 * userName alone.
	 */
	void deleteBlackListUser(int cloudId, String userName, String localHost);

	void deleteBlackListUserByUserName(int cloudId, String userName);

	List<BlackListUser> getAllBlackListUsers(int cloudId);

	BlackListUser getBlackListUserbyName(int cloudId, String userName, String localHost);

	void saveBlackListUser(int cloudId, BlackListUser blackListUser);

	void updateBlackListUserWithCode(int cloudId, String userName, String localHost, String code);
}
