/*
 * Makes one random key of 32 SecureRandom bytes, stored as Base64, and saves or loads it by Java
 * serialization of the whole object. Reading the saved file gives back the same key, which
 * anything encrypted under it needs.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * This agent's instance, kept in conf/ruminstance.ser. It holds the random key, made once, that
 * encrypts the secrets of the settings files.
 */
public class RUMInstance implements Serializable {

	/**
	 * Fixed, so a file written earlier still deserializes after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private final String encryptionKey;

	private RUMInstance(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public static RUMInstance getNewInstance() {
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		return new RUMInstance(Base64.getEncoder().encodeToString(key));
	}

	public static RUMInstance read(String path) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			return (RUMInstance) in.readObject();
		}
	}

	public static void write(String path, RUMInstance instance) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
			out.writeObject(instance);
		}
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}
}
