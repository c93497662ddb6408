package com.zoho.wms.asyncweb.server;

/**
 * Stand-in (see README): gives the web server stand-in's HTTPS listener its keystore file and
 * password.
 */
public interface KeyStoreLoader {

	String getKeyStoreName(String serverName);

	String getKeyStorePass(String serverName);
}
