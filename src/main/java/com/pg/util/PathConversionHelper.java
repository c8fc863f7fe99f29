package com.pg.util;

/**
 * Turns a client path into the "/"-separated form the server stores.
 */
public class PathConversionHelper {

	private PathConversionHelper() {
	}

	/**
	 * Desktop paths get "/" for "\"; Android paths already use "/". Repeated separators collapse.
	 */
	public static String getServerCompatiblePath(String path, boolean isAndroid) {
		if (path == null) {
			return null;
		}
		String converted = isAndroid ? path : path.replace('\\', '/');
		return converted.replaceAll("/{2,}", "/");
	}
}
