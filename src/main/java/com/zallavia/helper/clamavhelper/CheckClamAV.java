/*
 * Checks whether clamd answers and scans files or byte arrays with it, opening a new TCP socket
 * for each request to the host and port from PCHelperConstant. Commands go out null-terminated
 * with the z prefix, and replies are read up to a null byte. A scan streams the content in
 * length-prefixed chunks. Any I/O failure is logged and reported as unavailable or not infected.
 */
package com.zallavia.helper.clamavhelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.pg.helper.constant.PCHelperConstant;

/**
 * Talks to clamd over TCP at the ClamAV host and port of PCHelperConstant: PING for availability,
 * INSTREAM for scans.
 */
public class CheckClamAV {

	private static final Logger logger = LogManager.getLogger(CheckClamAV.class);
	/**
	 * Used both as the connect timeout and as the socket read timeout, sixty seconds each.
	 */
	private static final int TIMEOUT_MILLIS = 60000;
	private static final int CHUNK_SIZE = 64 * 1024;

	private CheckClamAV() {
	}

	public static boolean isclamAVAvaiable() {
		try (Socket socket = connect()) {
			// Availability needs the exact reply PONG; any other answer gives false without an
			// exception.
			socket.getOutputStream().write("zPING\0".getBytes(StandardCharsets.US_ASCII));
			socket.getOutputStream().flush();
			return "PONG".equals(readReply(socket));
		} catch (IOException e) {
			logger.error("ClamAV not reachable: " + e.getMessage());
			return false;
		}
	}

	public static boolean isFileInfected(File file) {
		try (InputStream in = new FileInputStream(file)) {
			// An unreadable file or a failed scan returns false, the same as a clean file.
			return scan(in, file.getName());
		} catch (IOException e) {
			logger.error("ClamAV scan of " + file + " failed: " + e.getMessage());
			return false;
		}
	}

	public static boolean isFileInfected(byte[] content) {
		try {
			return scan(new ByteArrayInputStream(content), content.length + " bytes");
		} catch (IOException e) {
			logger.error("ClamAV scan failed: " + e.getMessage());
			return false;
		}
	}

	private static boolean scan(InputStream in, String what) throws IOException {
		try (Socket socket = connect()) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.write("zINSTREAM\0".getBytes(StandardCharsets.US_ASCII));
			byte[] buffer = new byte[CHUNK_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				// Each block goes out as a 4-byte big-endian length followed by its bytes, and a
				// zero length ends the stream; a 150 KiB file read in full buffers goes as 65536,
				// 65536, 22528, then 0.
				out.writeInt(read);
				out.write(buffer, 0, read);
			}
			out.writeInt(0);
			out.flush();
			String reply = readReply(socket);
			logger.debug("ClamAV " + what + ": " + reply);
			// FOUND at the end means infected and OK means clean; anything else, such as an error
			// line, becomes an IOException that the callers turn into false.
			if (reply.endsWith("FOUND")) {
				return true;
			}
			if (!reply.endsWith("OK")) {
				throw new IOException("clamd answered " + reply);
			}
			return false;
		}
	}

	private static Socket connect() throws IOException {
		String host = PCHelperConstant.getClamAvHost();
		int port = PCHelperConstant.getClamAvPort();
		// A blank host or a port of zero or below fails before any connection is tried.
		if (StringUtils.isBlank(host) || port <= 0) {
			throw new IOException("ClamAV host and port are not set");
		}
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
			socket.setSoTimeout(TIMEOUT_MILLIS);
		} catch (IOException e) {
			// The socket is closed when the connect fails, so it is not left open.
			socket.close();
			throw e;
		}
		return socket;
	}

	private static String readReply(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int b;
		// Reading stops at the null byte that ends a z-reply or at end of stream, and the text is
		// trimmed.
		while ((b = in.read()) != -1 && b != 0) {
			reply.write(b);
		}
		return reply.toString(StandardCharsets.US_ASCII).trim();
	}
}
