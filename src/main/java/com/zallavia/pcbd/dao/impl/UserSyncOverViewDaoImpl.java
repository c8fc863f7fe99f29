package com.zallavia.pcbd.dao.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.domain.UserSyncOverView;

@Repository
public class UserSyncOverViewDaoImpl implements UserSyncOverViewDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	/** Users hold their overview by reference, so saving it here updates what the user record shows. */
	@Override
	public void saveUserSyncOverViewToDB(int cloudId, UserSyncOverView userSyncOverView) {
		mongoTemplate.save(userSyncOverView);
	}
}
