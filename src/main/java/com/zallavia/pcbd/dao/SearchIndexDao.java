/*
 * Declares one write that adds a SearchIndex entry, with no cloudId.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.SearchIndex;

public interface SearchIndexDao {

	void addFileToBeIndexed(SearchIndex searchIndex);
}
