/*
 * A java.util.logging Formatter that renders three marker messages, XQJENTRY, XQJRETURN and
 * XQJTHROW, as "spy>>" lines and hands every other record to a parent formatter. The three marker
 * handlers read parameters the same way. If the last parameter is a Logger.ClassicThreadName, it
 * supplies the thread label and is dropped from the count. Otherwise the label is "ID:" plus the
 * record's thread id. Every output line passes through logLine, which adds the prefix, the
 * optional thread label and timestamp, and the length cut.
 */
package com.qualabex.xquery.spy.xqj;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class SpyFormatter extends Formatter {
	/**
	 * The platform line separator, appended after each formatted line.
	 */
	protected static final StringBuffer EOL = new StringBuffer(System.getProperty("line.separator"));
	private boolean _logTName = false;
	private boolean _logTimestamp = false;
	/**
	 * A value of zero or less turns off truncation in logLine.
	 */
	private int _lineLimit = 0; //no limit
	Formatter _parentFormatter;
	
	public SpyFormatter() {
		// With the defaults, non-marker records go to a SimpleFormatter and lines carry neither a
		// timestamp nor a thread label.
		this(new SimpleFormatter(), false, false);
	}
	
	public SpyFormatter(Formatter parentFormatter, boolean logTimestamp, boolean logTName) {
		_parentFormatter = parentFormatter;
		_logTName = logTName;
		_logTimestamp = logTimestamp;
	}

	public String format(LogRecord record) {
		String message = record.getMessage();
		// The marker must be the entire message text. A null message fails all three tests and
		// goes to the parent formatter.
		if ("XQJENTRY".equals(message)) {
			return logEntry(record);
		} else if ("XQJRETURN".equals(message)) {
			return logReturn(record);
		} else if ("XQJTHROW".equals(message)) {
			return logThrown(record);
		}
		return _parentFormatter.format(record);
	}
	
	private String logEntry(LogRecord record) {
		Object[] params = record.getParameters();
		// A null parameter array counts as zero parameters.
		int parameterCount = (params != null) ? params.length : 0;
		String threadName = "ID:" + record.getThreadID();

		//parse parameters
		if ((parameterCount > 0) && (params[parameterCount-1] instanceof Logger.ClassicThreadName)) {
			threadName =  ((Logger.ClassicThreadName)params[parameterCount-1]).getName();
			// Decrementing the count hides the thread-name entry from the loop below. For example,
			// [a, b, name] yields the method line plus the lines "a" and "b".
			parameterCount--;			
		}
				
		//action
		StringBuffer buffer = new StringBuffer(logLine(record, 
				record.getSourceClassName() + '.' + record.getSourceMethodName(),
				threadName)); 
		buffer.append(EOL);
		
		//parameters
		for (int ix = 0; ix < parameterCount; ix++) {
			// This writes one line per remaining parameter; a null parameter prints as "null".
			buffer.append(logLine(record, String.valueOf(params[ix]), threadName));
			buffer.append(EOL);
		}
		
		return buffer.toString();
	}
	
	private String logReturn(LogRecord record) {
		Object[] params = record.getParameters();
		int parameterCount = (params != null) ? params.length : 0;
		String threadName = "ID:" + record.getThreadID();

		// parse parameters
		if ((parameterCount > 0) && (params[parameterCount - 1] instanceof Logger.ClassicThreadName)) {
			threadName = ((Logger.ClassicThreadName) params[parameterCount - 1]).getName();
			parameterCount--;
		}

		String retVal = null;
		// Only the first remaining parameter is shown. [42, name] gives "OK (42)", and [name]
		// alone gives "OK".
		if (parameterCount > 0)
			retVal = logLine(record, "OK (" + params[0] + ")", threadName);
		else
			retVal = logLine(record, "OK", threadName);
		
		return retVal + EOL;
	}

	private String logThrown(LogRecord record) {
		Object[] params = record.getParameters();
		int parameterCount = (params != null) ? params.length : 0;
		String threadName = "ID:" + record.getThreadID();

		// parse parameters
		if ((parameterCount > 0) && (params[parameterCount - 1] instanceof Logger.ClassicThreadName)) {
			threadName = ((Logger.ClassicThreadName) params[parameterCount - 1]).getName();
			parameterCount--;
		}
		
		
		StringBuffer buffer = new StringBuffer(logLine(record, 	record.getSourceClassName() + '.' 
				+ record.getSourceMethodName() + " throwing", threadName)); 
		buffer.append(EOL);
		StringWriter stackTrace = new StringWriter();
		// A throw record must carry a Throwable. printStackTrace ends each line itself, so no EOL
		// is appended after the trace.
		record.getThrown().printStackTrace(new PrintWriter(stackTrace));
		buffer.append(stackTrace.toString());
		
		return buffer.toString();
	}
	
	private String logLine(LogRecord record, String str, String threadName) {
		String tName = "";
		if (_logTName) {
			tName="(" +  threadName + ")";
		}

		// Capacity 25 fits "(yyyy/MM/dd HH:mm:ss.SSS)" exactly.
		StringBuffer ts = new StringBuffer(25);
		int i;
		if (_logTimestamp) {
			//Logging the timestamp
			Calendar timestamp = new GregorianCalendar();
			// GregorianCalendar uses the default time zone, so the stamp shows local time.
			timestamp.setTimeInMillis(record.getMillis());
			ts.append('(');
			ts.append(timestamp.get(Calendar.YEAR));
			ts.append('/');
			// Calendar months are zero-based
			i = timestamp.get(Calendar.MONTH) + 1;
			if (i < 10) {
				ts.append('0');
			}
			ts.append(i);
			ts.append('/');
			i = timestamp.get(Calendar.DAY_OF_MONTH);
			if (i < 10) {
				ts.append('0');
			}
			ts.append(i);
			ts.append(' ');
			i = timestamp.get(Calendar.HOUR_OF_DAY);
			if (i < 10) {
				ts.append('0');
			}
			ts.append(i);
			ts.append(':');
			i = timestamp.get(Calendar.MINUTE);
			if (i < 10) {
				ts.append('0');
			}
			ts.append(i);
			ts.append(':');
			i = timestamp.get(Calendar.SECOND);
			if (i < 10) {
				ts.append('0');
			}
			ts.append(i);
			ts.append('.');
			i = timestamp.get(Calendar.MILLISECOND);
			// Milliseconds are padded to three digits: 7 becomes "007", 45 becomes "045", and 123
			// stays as it is.
			if (i < 100) {
				ts.append('0');
			}
			if (i < 10) {
				ts.append('0');
			}
			ts.append(i);
			ts.append(')');
		}
		
		
		// A leading newline is moved ahead of the prefix. With thread labels on and timestamps
		// off, "\nfoo" on thread main becomes "\nspy(main)>> foo".
		if (str.startsWith("\n")) {
			str = str.substring(1);
			str = "\nspy" + tName + ts + ">> " + str;
		} else {
			str = "spy" + tName + ts + ">> " + str;
		}
		// With a limit of 10, a 15-character line keeps its first 9 characters plus "..", giving
		// 11 characters.
		if ((_lineLimit > 0) && (str.length() > _lineLimit)) {
			str = str.substring(0, _lineLimit -1);
			str += "..";
		}
		return str;
	}
	
}
