/*
 * Declares loading a stored retry-policy row by cloud and retry type, and turning that row into a
 * Failsafe RetryPolicy for any result type.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.RetryPolicyTable;

import net.jodah.failsafe.RetryPolicy;

public interface RetryService {

	RetryPolicyTable getRetryPolicyTable(int cloudId, String retryType);

	<T> RetryPolicy<T> valueOf(RetryPolicyTable retryPolicyTable);
}
