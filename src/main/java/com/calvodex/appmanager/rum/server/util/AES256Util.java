/*
 * Encrypts and decrypts text with AES-256 in GCM mode. The key bytes come from hashing the key
 * text with SHA-256, so decrypt needs the same key text that encrypt was given. encrypt puts a
 * fresh random IV in front of the cipher text, and decrypt splits that same layout apart again.
 */
package com.calvodex.appmanager.rum.server.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (GCM) of a text under a key text; the result is Base64 of the IV and the cipher text.
 * Both methods answer an empty string on failure.
 */
public class AES256Util {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding"; //NO I18N
	/**
	 * GCM's usual 12-byte IV; decrypt takes exactly this many leading bytes as the IV.
	 */
	private static final int IV_LENGTH = 12;

	public static String encrypt(String value, String key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
			// Example: a 5-byte value gives 5 cipher bytes plus the 16-byte tag, so 12 + 21 = 33
			// bytes, which is 44 Base64 characters.
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
		} catch (Exception e) {
			RUMLog.log("STDERR", " AES256Util :: encrypt() :: Exception while encrypting :: Message :: " + e.getMessage());
			return "";
		}
	}

	public static String decrypt(String value, String key) {
		try {
			byte[] data = Base64.getDecoder().decode(value);
			Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH));
			// The tag travels with the cipher text, so a wrong key or altered data fails here and
			// reaches the catch.
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			RUMLog.log("STDERR", " AES256Util :: decrypt() :: Exception while decrypting :: Message :: " + e.getMessage());
			return "";
		}
	}

	private static Cipher getCipher(int mode, String key, byte[] iv) throws Exception {
		// A key text of any length hashes to the 32 bytes that AES-256 needs.
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)); //NO I18N
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv)); //NO I18N
		return cipher;
	}
}
