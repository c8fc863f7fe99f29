package com.pg.pst;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a PST-writing library (no served package writes PST files). It writes the messages it
 * is given into one file in a simple container format, NOT the real PST format:
 * <pre>
 * header : the 8 ASCII bytes "PSTSTAND", then int version (1)
 * record : int folderPathLength, folderPath (UTF-8, folders separated by '/'),
 *          long messageLength, message (the RFC-822 bytes as given)
 * end    : int -1, then int number of records
 * </pre>
 * Integers are big-endian (DataOutputStream). Records of one folder need not be adjacent.
 */
public class PstWriter implements Closeable {

	public static final String MAGIC = "PSTSTAND";
	public static final int VERSION = 1;

	private final DataOutputStream out;
	private int messageCount;

	public PstWriter(File pstFile) throws IOException {
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(pstFile)));
		out.write(MAGIC.getBytes(StandardCharsets.US_ASCII));
		out.writeInt(VERSION);
	}

	public void addMessage(String folderPath, byte[] rfc822Message) throws IOException {
		byte[] folder = (folderPath == null ? "" : folderPath).getBytes(StandardCharsets.UTF_8);
		out.writeInt(folder.length);
		out.write(folder);
		out.writeLong(rfc822Message.length);
		out.write(rfc822Message);
		messageCount++;
	}

	public int getMessageCount() {
		return messageCount;
	}

	@Override
	public void close() throws IOException {
		out.writeInt(-1);
		out.writeInt(messageCount);
		out.close();
	}
}
