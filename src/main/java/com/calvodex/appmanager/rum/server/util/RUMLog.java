/*
 * Creates one java.util.logging Logger for each module in LogConstants.logModules, writes it to
 * size-limited files under server.home/logs, sets its level from Constants.rumDebug, and registers
 * it in LogConstants. log and debug then write through those registered loggers. They depend on
 * initLogger having run first, or the lookup returns null and the resulting exception is only
 * printed.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RUMLog {

	public static void initLogger() {
		Properties logFileCountProps = LogConstants.getFileCount();
		Enumeration<String> enums = (Enumeration<String>) LogConstants.logModules.propertyNames();
		while (enums.hasMoreElements()) {
			String key = enums.nextElement();
			String value = LogConstants.logModules.getProperty(key);
			int fileCount = LogConstants.FILE_COUNT;
			try {
				// A count that is missing or not a number keeps FILE_COUNT.
				fileCount = Integer.parseInt(logFileCountProps.getProperty(key));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Logger logger = getLogger(key, value, fileCount);

			// At INFO, messages sent through debug at FINEST are dropped, so they appear only when
			// rumDebug is set.
			if (Constants.rumDebug) {
				logger.setLevel(Level.FINEST);
			} else {
				logger.setLevel(Level.INFO);
			}
			LogConstants.setLogger(key, logger);
		}
	}

	private static Logger getLogger(String module, String fileName, int fileCount) {
		Logger logger = null;
		try {
			// The JDK returns the same Logger for the same name, so every handler added here stays
			// attached to that shared instance.
			logger = Logger.getLogger(module);
			// %g is the generation number of the file, giving names such as stdout0.txt and
			// stdout1.txt.
			String pattern = System.getProperty("server.home") + File.separator + "logs" + File.separator + fileName + "%g.txt"; //NO I18N
			FileHandler handler = null;

			boolean append = true;
			if (LogConstants.CONFIG.equals(module)) {
				append = false;
			}
			handler = new FileHandler(pattern, LogConstants.FILE_SIZE_IN_BYTES, fileCount, append);
			handler.setFormatter(new RUMLogFormatter());
			logger.addHandler(handler);
			// Keeps messages out of the parent handlers, so they go only to this module's files.
			logger.setUseParentHandlers(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return logger;
	}

	public static void log(String module, String message) {
		try {
			Logger logger = LogConstants.getLogger(module);
			logger.log(Level.INFO, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void debug(String module, String message) {
		try {
			Logger logger = LogConstants.getLogger(module);
			logger.log(Level.FINEST, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
