/*
 * Queues a file for indexing by writing a SearchIndex document through MongoTemplate.
 */
package com.zallavia.pcbd.dao.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.SearchIndexDao;
import com.zallavia.pcbd.domain.SearchIndex;

@Repository
public class SearchIndexDaoImpl implements SearchIndexDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void addFileToBeIndexed(SearchIndex searchIndex) {
		// save inserts when the document's id is null and otherwise replaces the document with
		// that id.
		mongoTemplate.save(searchIndex);
	}
}
