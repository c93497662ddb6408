package com.calvodex.appmanager.rum.server.startup;

import com.calvodex.appmanager.rum.server.util.Constants;
import com.zoho.wms.asyncweb.server.KeyStoreLoader;

import java.util.Properties;

/**
 * Class used by the AsyncWebServer to load the keystore details required for HTTPS Requests
 *
 */
public class RUMKeyLoader implements KeyStoreLoader {
    /**
     * Read once when the loader is built, so later changes to the keystore settings are not seen
     * by this instance.
     */
    Properties keystoreDetails = Constants.getKeyStoreDetails();

    /**
     * Returns the keystore name.
     */
    public String getKeyStoreName(String servername) {
        // The server name is ignored, so every server gets the same keystore and password.
        return keystoreDetails.getProperty("keystore");
    }

    /**
     * Returns the keystore password.
     */
    public String getKeyStorePass(String servername) {
        return keystoreDetails.getProperty("keypass");
    }
}
