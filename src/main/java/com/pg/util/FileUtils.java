package com.pg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Splits files into content-named chunks and joins chunks back into one file.
 */
public class FileUtils {

	private static final Logger logger = LogManager.getLogger(FileUtils.class);
	private static final int BUFFER_SIZE = 64 * 1024;

	private FileUtils() {
	}

	/**
	 * Splits the source file into chunks of chunkDetails[0] bytes (the whole file when that is not
	 * positive) and writes each chunk into destinationFolder, named by the MD5 of its content; a
	 * repeated chunk is named MD5_index. Returns chunk name to MD5, in file order.
	 */
	public static Map<String, String> splitAndWrite(int[] chunkDetails, String sourceFilePath,
			String destinationFolder, String userName) throws IOException {
		File source = new File(sourceFilePath);
		long chunkSize = chunkDetails != null && chunkDetails.length > 0 && chunkDetails[0] > 0 ? chunkDetails[0]
				: Math.max(source.length(), 1);
		File folder = new File(destinationFolder);
		if (!folder.exists() && !folder.mkdirs()) {
			throw new IOException("cannot create folder " + folder);
		}
		Map<String, String> chunks = new LinkedHashMap<>();
		byte[] buffer = new byte[BUFFER_SIZE];
		try (InputStream in = new FileInputStream(source)) {
			int read = 0;
			while (read != -1) {
				File part = File.createTempFile("split", ".part", folder);
				MessageDigest digest = DigestUtils.getMd5Digest();
				long written = 0;
				try (OutputStream out = new FileOutputStream(part)) {
					while (written < chunkSize
							&& (read = in.read(buffer, 0, (int) Math.min(buffer.length, chunkSize - written))) != -1) {
						out.write(buffer, 0, read);
						digest.update(buffer, 0, read);
						written += read;
					}
				}
				if (written == 0 && !chunks.isEmpty()) {
					Files.delete(part.toPath());
					break;
				}
				String md5 = Hex.encodeHexString(digest.digest());
				String name = chunks.containsKey(md5) ? md5 + "_" + chunks.size() : md5;
				Files.move(part.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				chunks.put(name, md5);
			}
		}
		logger.debug("split " + sourceFilePath + " for " + userName + " into " + chunks.size() + " chunks");
		return chunks;
	}

	/**
	 * Writes the named chunks from chunkFolder, in list order, into destinationPath.
	 */
	public static void merge(List<String> chunkFileNames, String chunkFolder, String destinationPath) {
		File destination = new File(destinationPath);
		try {
			Files.createDirectories(destination.getAbsoluteFile().getParentFile().toPath());
			try (OutputStream out = new FileOutputStream(destination)) {
				for (String chunkFileName : chunkFileNames) {
					Files.copy(new File(chunkFolder, chunkFileName).toPath(), out);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("cannot merge chunks into " + destinationPath, e);
		}
	}
}
