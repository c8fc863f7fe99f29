/*
 * Encrypts files to disk and offers a matching decrypting stream. encrypt derives an AES key
 * through key(), writes a fresh IV and then the ciphertext to the target file. decrypting reads
 * that IV back and wraps the rest of the stream in a cipher. Output from encrypt can only be read
 * back by decrypting when both receive the same saltKey and uniqueKey. Failures surface as
 * BaseException with code 500 from encrypt and as IOException from decrypting.
 */
package com.pg.encryption.service.impl;

import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.BaseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Service;

/**
 * AES-256/CBC/PKCS5Padding. The key is PBKDF2WithHmacSHA256 of the unique key (password) with the
 * cloud's salt key (UTF-8 bytes), 65536 iterations; the encrypted file is a random 16-byte IV
 * followed by the ciphertext.
 */
@Service
public class FileEncryptionServiceImpl implements FileEncryptionService {

	static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	static final int ITERATIONS = 65536;
	static final int KEY_BITS = 256;
	static final int IV_BYTES = 16;

	/**
	 * One SecureRandom serves all calls. Each encrypt draws a new IV, so encrypting the same file
	 * twice with the same keys gives different bytes.
	 */
	private final SecureRandom random = new SecureRandom();

	@Override
	public File encrypt(String saltKey, String uniqueKey, File sourceFile, File encryptedFile) {
		try {
			byte[] iv = new byte[IV_BYTES];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(saltKey, uniqueKey), new IvParameterSpec(iv));
			// Missing parent folders are created first so that opening the output file does not
			// fail inside a new directory tree. A bare file name has no parent and skips this
			// step.
			File folder = encryptedFile.getParentFile();
			if (folder != null && !folder.exists()) {
				folder.mkdirs();
			}
			try (InputStream in = new BufferedInputStream(new FileInputStream(sourceFile));
					OutputStream out = new BufferedOutputStream(new FileOutputStream(encryptedFile))) {
				// The IV goes to the raw stream before the cipher stream wraps it. It therefore
				// stays unencrypted, and decrypting can read exactly 16 bytes back.
				out.write(iv);
				// Closing the cipher stream emits the final padded block and closes the streams
				// beneath it. Without that close, the last block would be missing from the file.
				try (OutputStream cipherOut = new CipherOutputStream(out, cipher)) {
					IOUtils.copy(in, cipherOut);
				}
			}
			return encryptedFile;
		} catch (Exception e) {
			// Any failure, including a missing source file, removes the partly written output. The
			// error is then rethrown with the source file's name in the message.
			encryptedFile.delete();
			throw new BaseException("Encryption of " + sourceFile.getName() + " failed: " + e.getMessage(), 500);
		}
	}

	/** Reads back what encrypt wrote: the stream starts with the IV. */
	public static InputStream decrypting(InputStream in, String saltKey, String uniqueKey) throws IOException {
		try {
			// readFully throws EOFException when fewer than 16 bytes are available. That exception
			// is an IOException and reaches the caller unchanged.
			byte[] iv = IOUtils.readFully(in, IV_BYTES);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(saltKey, uniqueKey), new IvParameterSpec(iv));
			// Decryption happens as the returned stream is read, and closing that stream closes
			// the input.
			return new CipherInputStream(in, cipher);
		} catch (GeneralSecurityException e) {
			// On a key or cipher setup failure the input is closed here, since the caller gets no
			// stream to close.
			in.close();
			throw new IOException("cannot decrypt: " + e.getMessage(), e);
		}
	}

	static SecretKeySpec key(String saltKey, String uniqueKey) throws GeneralSecurityException {
		// The salt is saltKey's UTF-8 bytes and the password is uniqueKey's characters. A null for
		// either throws NullPointerException.
		PBEKeySpec spec = new PBEKeySpec(uniqueKey.toCharArray(), saltKey.getBytes(StandardCharsets.UTF_8), ITERATIONS,
				KEY_BITS);
		// The 256-bit derived bytes become the AES key. The same two strings always give the same
		// key, which is what lets decrypting reverse encrypt.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		return new SecretKeySpec(key, "AES");
	}
}
