/*
 * Lists the deleted user records kept in MongoDB.
 */
package com.zallavia.pcbd.dao.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.DeletedUserDao;
import com.zallavia.pcbd.domain.DeletedUser;

@Repository
public class DeletedUserDaoImpl implements DeletedUserDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<DeletedUser> getAllDeletedUsers(int cloudId, String cloudName) {
		// findAll loads the whole collection into memory, with no filter or paging.
		return mongoTemplate.findAll(DeletedUser.class);
	}
}
