/*
 * Writes plain secrets into a copied home and runs Constants.init twice. The first run must
 * rewrite both settings files with encrypted entries only. The second run, with the static fields
 * cleared, must decrypt those entries back to the plain values.
 */
package com.calvodex.appmanager.rum.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appmanager.rum.server.AgentHome;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Secrets are encrypted at rest.
 */
class ConstantsSecretsTest {

	@Test
	void plainSecretsAreEncryptedAndReadBackOnTheNextStart() throws Exception {
		Path home = AgentHome.create("secrets");
		Path settings = home.resolve("conf/AppServer.properties");
		Path keystoreSettings = home.resolve("conf/sslcerts/rumagent.properties");
		// The quotes are expected to be dropped, as the later check for plain-api-key shows.
		AgentHome.set(settings, "apm.apikey", "\"plain-api-key\"");
		AgentHome.set(settings, "proxy.required", "true");
		AgentHome.set(settings, "proxy.password", "plain-proxy-password");
		AgentHome.set(keystoreSettings, "keypass", "plain-keypass");

		Constants.init();
		assertEquals("plain-keypass", Constants.getKeyStoreDetails().getProperty("keypass"));
		String saved = Files.readString(settings) + Files.readString(keystoreSettings);
		// No plain value may remain in either file; keypass uses the encryptedkeypass form, and
		// the others a .encrypted suffix.
		assertFalse(saved.contains("plain-"), saved);
		assertTrue(saved.contains("apm.apikey.encrypted=") && saved.contains("proxy.password.encrypted=") && saved.contains("encryptedkeypass="), saved);

		// Cleared so that the second init has to fill them from the encrypted entries.
		Constants.apm_apikey = null;
		Constants.proxy_password = null;
		Constants.init();
		assertEquals("plain-api-key", Constants.apm_apikey);
		assertEquals("plain-proxy-password", Constants.proxy_password);
		assertEquals("plain-keypass", Constants.getKeyStoreDetails().getProperty("keypass"));
	}
}
