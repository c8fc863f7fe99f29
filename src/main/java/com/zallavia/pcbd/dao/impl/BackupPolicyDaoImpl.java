/*
 * Looks up one office backup policy in MongoDB, matching the policy name exactly and the policy
 * type as a whole value with case ignored.
 */
package com.zallavia.pcbd.dao.impl;

import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;

@Repository
public class BackupPolicyDaoImpl implements BackupPolicyDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	/** The policy type is matched ignoring case ("Exchange" and "EXCHANGE" are both used). */
	@Override
	public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId, String policyName, String policyType) {
		// Pattern.quote makes regex characters in the type match literally, and the ^ and $
		// anchors stop "ODB" from matching "ODBX". String.valueOf turns a null type into the text
		// "null". findOne returns null when nothing matches.
		return mongoTemplate.findOne(new Query(Criteria.where("policyName").is(policyName).and("policyType")
				.regex("^" + Pattern.quote(String.valueOf(policyType)) + "$", "i")), OfficeBackupPolicy.class);
	}
}
