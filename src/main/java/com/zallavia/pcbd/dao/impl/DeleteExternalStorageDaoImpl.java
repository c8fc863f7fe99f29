/*
 * Lists the deleted backup image records kept in MongoDB.
 */
package com.zallavia.pcbd.dao.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.DeleteExternalStorageDao;
import com.zallavia.pcbd.domain.DeletedBackUpImage;

@Repository
public class DeleteExternalStorageDaoImpl implements DeleteExternalStorageDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<DeletedBackUpImage> getAllDeletedBackupImages(int cloudId) {
		// findAll loads the whole collection into memory, with no filter, sort or paging.
		return mongoTemplate.findAll(DeletedBackUpImage.class);
	}
}
