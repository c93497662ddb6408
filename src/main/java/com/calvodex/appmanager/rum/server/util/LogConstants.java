/*
 * Maps each logging module key to a log file base name, reads the number of files to keep for each
 * module from conf/modules.conf under the server.home system property, and holds the registry of
 * module loggers. RUMLog.initLogger fills this registry through setLogger, and RUMLog's logging
 * methods and LogRotator look loggers up through getLogger.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

public class LogConstants {

	public static final String CONFIG = "CONFIG"; //NO I18N
	public static final String AGENTLOG = "AGENTLOG"; //NO I18N
	public static final String APM_ACCESSLOG = "APMACCESSLOG"; //NO I18N
	public static final String DATA_CACHE = "DATACACHE"; //NO I18N
	public static final String SERVLET = "SERVLET"; //NO I18N
	public static final String DEBUG = "STDOUT"; //NO I18N
	public static final String ERROR = "STDERR"; //NO I18N
	/**
	 * Each module keeps up to 20 files of about 5,000,000 bytes each, unless modules.conf sets
	 * another count.
	 */
	public static final int FILE_COUNT = 20;
	public static final int FILE_SIZE_IN_BYTES = 5000000;
	/**
	 * Keys are module names and values are file base names; for example, SERVLET becomes files
	 * servlet0.txt, servlet1.txt and so on.
	 */
	public static Properties logModules = new Properties();
	private static Hashtable<String, Logger> nameVsLogger = null;

	static {
		// The "default" key matches the entry that getFileCount creates from SERVEROUT.
		logModules.put("default", "serverout"); //NO I18N
		logModules.put(CONFIG, "config_details"); //NO I18N
		logModules.put(AGENTLOG, "agentlog"); //NO I18N
		logModules.put(APM_ACCESSLOG, "apm_accesslog"); //NO I18N
		logModules.put(DATA_CACHE, "data_cache"); //NO I18N
		logModules.put(SERVLET, "servlet"); //NO I18N
		logModules.put(DEBUG, "stdout"); //NO I18N
		logModules.put(ERROR, "stderr"); //NO I18N
		nameVsLogger = new Hashtable<String, Logger>();
	}

	/**
	 * Returns the text that printStackTrace would print, so it can be written to a log as one
	 * string.
	 */
	public static String getStackTrace(Throwable t) {
		Writer result = null;
		PrintWriter printWriter = null;
		try {
			result = new StringWriter();
			printWriter = new PrintWriter(result);
			t.printStackTrace(printWriter);
			return result.toString();
		} finally {
			try {
				if (printWriter != null) {
					printWriter.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				if (result != null) {
					result.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static Properties getFileCount() {
		// Its own Properties, so the static logModules stays unchanged.
		Properties logFileCountProps = new Properties();
		// On a missing or unreadable file the exception is printed and the Properties come back
		// empty, so callers fall back to FILE_COUNT because parsing a null count throws.
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "modules.conf"))) { //NO I18N
			logFileCountProps.load(in);
			// Renames SERVEROUT to "default" so the key matches logModules; if the file has no
			// SERVEROUT entry, the default becomes "20".
			String defaultCount = logFileCountProps.getProperty("SERVEROUT", FILE_COUNT + "");
			logFileCountProps.remove("SERVEROUT"); //NO I18N
			logFileCountProps.setProperty("default", defaultCount); //NO I18N
		} catch (Exception e) {
			e.printStackTrace();
		}
		return logFileCountProps;
	}

	public static void setLogger(String module, Logger logger) {
		nameVsLogger.put(module, logger);
	}

	public static Logger getLogger(String module) {
		// Returns null for a module that has not been registered.
		return nameVsLogger.get(module);
	}
}
