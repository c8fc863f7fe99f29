/*
 * Starts the Spring application, scanning both com.pg and com.zallavia so that beans from both
 * package trees are picked up.
 */
package com.pg;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = { "com.pg", "com.zallavia" })
public class PrivacyGatewayApplication {

	public static void main(String[] args) {
		SpringApplication.run(PrivacyGatewayApplication.class, args);
	}
}
