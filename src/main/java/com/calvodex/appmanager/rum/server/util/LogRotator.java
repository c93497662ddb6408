/*
 * Reopens the log file of every module listed in LogConstants.logModules. For each module it
 * removes and closes the logger's current file handler, then attaches a new one with the same file
 * pattern and size limit, and with the file count that modules.conf now gives. It relies on
 * RUMLog.initLogger having registered the loggers first.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class LogRotator implements Runnable {

	@Override
	public void run() {
		RUMLog.log(LogConstants.DEBUG, "Going to rotate the log files"); //NO I18N
		String pattern = "";
		int fileCount = LogConstants.FILE_COUNT;
		Properties logFileCountProps = LogConstants.getFileCount();
		Enumeration<String> enums = (Enumeration<String>) LogConstants.logModules.propertyNames();
		while (enums.hasMoreElements()) {
			try {
				String module = enums.nextElement();
				Logger logger = LogConstants.getLogger(module);
				// Takes the first handler to be the FileHandler that RUMLog attached; closing it
				// first releases its files before a handler with the same pattern opens them.
				FileHandler handler = (FileHandler) logger.getHandlers()[0];
				logger.removeHandler(handler);
				handler.close();
				pattern = System.getProperty("server.home") + File.separator + "logs" + File.separator + LogConstants.logModules.getProperty(module) + "%g.txt"; //NO I18N
				try {
					// A count that is missing or not a number falls back to FILE_COUNT.
					fileCount = Integer.parseInt(logFileCountProps.getProperty(module));
				} catch (Exception ex) {
					fileCount = LogConstants.FILE_COUNT;
					ex.printStackTrace();
				}

				boolean append = true;
				// The CONFIG log is rewritten from the start instead of appended to.
				if (LogConstants.CONFIG.equals(module)) {
					append = false;
				}
				// If the handler can't be created, rotateLog returns null, the next line throws,
				// and the catch below reports it, leaving that logger without a file handler.
				handler = rotateLog(pattern, LogConstants.FILE_SIZE_IN_BYTES, fileCount, append);
				handler.setFormatter(new RUMLogFormatter());
				logger.addHandler(handler);
				logger.setUseParentHandlers(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		RUMLog.log(LogConstants.DEBUG, "Rotated log files!"); //NO I18N
	}

	private FileHandler rotateLog(String pattern, int limit, int fileCount, boolean append) {
		FileHandler handler = null;
		try {
			handler = new FileHandler(pattern, limit, fileCount, append);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return handler;
	}
}
