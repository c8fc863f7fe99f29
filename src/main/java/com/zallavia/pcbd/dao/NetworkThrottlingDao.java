/*
 * Declares one read that lists NetworkThrottling entries for a cloud, a gateway name and a
 * throttle type.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import com.zallavia.pcbd.domain.NetworkThrottling;

public interface NetworkThrottlingDao {

	List<NetworkThrottling> getNetworkThrottlingsByType(int cloudId, String cloudName, String privacyGatewayName,
			String throttleType);
}
