/*
 * Declares a read and an update of a BlobFuse value, both keyed by cloudId and componentName.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BlobFuse;

public interface BlobFuseDao {

	BlobFuse getblobFuseDeatils(int cloudId, String componentName);

	void updateblobFuseDeatils(int cloudId, BlobFuse blobFuse, String componentName);
}
