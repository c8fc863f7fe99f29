/*
 * Declares reads of Components and of PrivacyGatewayMapping by name within a cloud, and an update
 * of one component property.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.PrivacyGatewayMapping;

public interface ComponentDao {

	/**
	 * componentName comes before cloudId here, the reverse of the other two methods, so callers
	 * must mind the order.
	 */
	Components getComponents(String componentName, int cloudId);

	PrivacyGatewayMapping getPrivacyGatewayMapping(int cloudId, String gatewayName);

	void updatePGOverloadLimitInComponentProperties(String componentName, int cloudId, String pgOverloadLimit);
}
