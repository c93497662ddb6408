package com.calvodex.appmanager.rum.server.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level and message.
 */
public class RUMLogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())); //NO I18N
		return time + " " + record.getLevel() + " " + formatMessage(record) + System.lineSeparator();
	}
}
