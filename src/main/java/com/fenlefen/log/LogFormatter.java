/*
 * Renders a LogMsg as one text line, with its fields in the order of DEFAULT_FORMAT and ending in
 * a newline.
 */
package com.fenlefen.log;

import com.fenlefen.common.util.SimpleDateFormatPool;
import com.fenlefen.dwe.SystemSettings;

import java.util.Date;

/**
 * Formats a log message as a single line of text.
 */
public class LogFormatter {

	public final static String DEFAULT_FORMAT = "${level} ${timestamp} ${id} '${text}' ${filterType} ${filterName}";

	public String formatLog(LogMsg msg) {
		// Needs SystemSettings to have been configured, because getInstance returns null until
		// then; the timestamp is formatted with the dateFormat setting.
		String date = SimpleDateFormatPool.format(SystemSettings.getInstance().getSetting("dateFormat"), new Date(msg.getTimeStamp()));
		StringBuffer buf = new StringBuffer();
		buf.append(msg.getLevelText());
		buf.append(" ");
		buf.append(date);
		buf.append(" ");
		buf.append(msg.getMessageID());
		// Only the log text is wrapped in single quotes, since it can contain spaces.
		buf.append(" '");
		buf.append(msg.getLogText());
		buf.append("' ");
		buf.append(msg.getFilterType());
		buf.append(" ");
		buf.append(msg.getFilterName());
		buf.append("\n");
		return buf.toString();
	}
}
