/*
 * Constant-only holder with a private constructor, defining "/" as the cloud path separator.
 */
package com.pg.helper.constant;

public class GeneralHelperConstant {

	public static final String CLOUD_PATH_SEPARATOR = "/";

	private GeneralHelperConstant() {
	}
}
