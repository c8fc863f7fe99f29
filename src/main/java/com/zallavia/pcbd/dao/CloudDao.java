/*
 * Declares reads of Cloud records, either all of them or one by name, and of CloudProperties by
 * numeric cloudId.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;

public interface CloudDao {

	List<Cloud> getAllClouds();

	Cloud getCloudDetails(String cloudName);

	CloudProperties getCloudProperties(int cloudId);
}
