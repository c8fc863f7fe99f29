/*
 * Declares one read of a SyncPolicy by cloudId and policy name.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.SyncPolicy;

public interface SyncPolicyDao {

	SyncPolicy getSyncPolicy(int cloudId, String policyName);
}
