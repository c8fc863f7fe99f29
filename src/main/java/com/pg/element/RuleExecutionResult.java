/*
 * Read-only pair of a rule id and a status string, fixed in the constructor because the class has
 * no setters.
 */
package com.pg.element;

public class RuleExecutionResult {

	private String ruleId;
	private String status;

	public RuleExecutionResult(String ruleId, String status) {
		this.ruleId = ruleId;
		this.status = status;
	}

	public String getRuleId() {
		return ruleId;
	}

	public String getStatus() {
		return status;
	}
}
