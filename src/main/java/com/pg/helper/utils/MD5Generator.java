/*
 * Turns a string or a file's contents into a lower-case hexadecimal MD5 digest through
 * commons-codec DigestUtils.
 */
package com.pg.helper.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Lower-case hexadecimal MD5 digests.
 */
public class MD5Generator {

	private MD5Generator() {
	}

	public static String generateMD5OfString(String value) {
		// Encoding as UTF-8 rather than the platform default gives a given string the same digest
		// on every JVM.
		return DigestUtils.md5Hex(value.getBytes(StandardCharsets.UTF_8));
	}

	public static String generateMD5OfFile(File file) {
		try (InputStream inputStream = Files.newInputStream(file.toPath())) {
			return DigestUtils.md5Hex(inputStream);
		} catch (IOException e) {
			// A read failure becomes an unchecked exception naming the file, and
			// try-with-resources closes the stream in both cases.
			throw new UncheckedIOException("cannot read " + file, e);
		}
	}
}
