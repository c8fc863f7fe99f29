/*
 * Holds one sent date in memory; unlike its neighbours it has no @Document mapping.
 */
package com.zallavia.pcbd.domain;

import java.util.Date;

public class MailInfo {

	private Date sentDate;

	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}
}
