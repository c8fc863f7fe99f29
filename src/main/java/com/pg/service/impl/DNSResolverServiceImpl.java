package com.pg.service.impl;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("dnsResolverService")
public class DNSResolverServiceImpl {

	private static final Logger logger = LogManager.getLogger(DNSResolverServiceImpl.class);

	/**
	 * Resolves the host name to its IP address; null when it cannot be resolved.
	 */
	public String getPublicIp(String domainName, int cloudId) {
		try {
			return InetAddress.getByName(domainName).getHostAddress();
		} catch (UnknownHostException e) {
			logger.error("cloud " + cloudId + ": cannot resolve " + domainName + ": " + e.getMessage());
			return null;
		}
	}
}
