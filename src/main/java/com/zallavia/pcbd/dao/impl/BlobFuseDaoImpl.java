/*
 * Reads and writes the BlobFuse mount state of a component in MongoDB, matched by componentName.
 */
package com.zallavia.pcbd.dao.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.BlobFuseDao;
import com.zallavia.pcbd.domain.BlobFuse;

@Repository
public class BlobFuseDaoImpl implements BlobFuseDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public BlobFuse getblobFuseDeatils(int cloudId, String componentName) {
		return mongoTemplate.findOne(new Query(Criteria.where("componentName").is(componentName)), BlobFuse.class);
	}

	@Override
	public void updateblobFuseDeatils(int cloudId, BlobFuse blobFuse, String componentName) {
		// Only the mounted flag and the timestamp are taken from the given object; its other
		// fields are not written.
		Update update = new Update().set("mounted", blobFuse.isMounted())
				.set("lastUpdatedTimestamp", blobFuse.getLastUpdatedTimestamp());
		// upsert inserts a document with componentName and these two fields when none exists, so
		// the first update creates the record and later ones change it in place.
		mongoTemplate.upsert(new Query(Criteria.where("componentName").is(componentName)), update, BlobFuse.class);
	}
}
