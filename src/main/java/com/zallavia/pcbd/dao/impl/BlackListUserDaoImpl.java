/*
 * Keeps blacklisted-user records in MongoDB, identified by user name together with local host, and
 * can reset the backup-target flags on the matching User document. Look-up, removal and the
 * response-code update by name and host share the byNameAndHost query. Removal by name alone
 * clears the user's records on every host.
 */
package com.zallavia.pcbd.dao.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.BlackListUserDao;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.User;

@Repository
public class BlackListUserDaoImpl implements BlackListUserDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	/** Marks the user's backup target as assigned again and clears the error code it carried. */
	@Override
	public void changeTargetAssignByUserName(int cloudId, String userName) {
		// updateFirst changes at most the first User with that name, and writes nothing when none
		// matches. Setting the error code to 0 together with the flag keeps the two fields
		// consistent in a single-document write.
		mongoTemplate.updateFirst(new Query(Criteria.where("userName").is(userName)),
				new Update().set("backupTargetAssigned", true).set("backupTargetErrorCode", 0), User.class);
	}

	@Override
	public void deleteBlackListUser(int cloudId, String userName, String localHost) {
		mongoTemplate.remove(byNameAndHost(userName, localHost), BlackListUser.class);
	}

	@Override
	public void deleteBlackListUserByUserName(int cloudId, String userName) {
		// Removes every BlackListUser with this name, whatever its localHost.
		mongoTemplate.remove(new Query(Criteria.where("userName").is(userName)), BlackListUser.class);
	}

	@Override
	public List<BlackListUser> getAllBlackListUsers(int cloudId) {
		return mongoTemplate.findAll(BlackListUser.class);
	}

	@Override
	public BlackListUser getBlackListUserbyName(int cloudId, String userName, String localHost) {
		return mongoTemplate.findOne(byNameAndHost(userName, localHost), BlackListUser.class);
	}

	@Override
	public void saveBlackListUser(int cloudId, BlackListUser blackListUser) {
		// save inserts a record that has no id and replaces the stored document with the same id
		// otherwise.
		mongoTemplate.save(blackListUser);
	}

	@Override
	public void updateBlackListUserWithCode(int cloudId, String userName, String localHost, String code) {
		// updateMulti sets responseCode on all records matching both name and host, not just the
		// first.
		mongoTemplate.updateMulti(byNameAndHost(userName, localHost), new Update().set("responseCode", code),
				BlackListUser.class);
	}

	private static Query byNameAndHost(String userName, String localHost) {
		// Both fields are compared exactly, so a host differing only in case matches nothing.
		return new Query(Criteria.where("userName").is(userName).and("localHost").is(localHost));
	}
}
