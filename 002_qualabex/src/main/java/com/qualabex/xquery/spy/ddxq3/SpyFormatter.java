/*
 * Formats java.util.logging records for the spy logger: format checks the record's message, and
 * the markers XQJENTRY, XQJRETURN and XQJTHROW send the record to logEntry, logReturn or
 * logThrown, while any other record goes to the parent formatter unchanged. Each of the three
 * reads the parameter array, takes a trailing Logger.ClassicThreadName as the thread label in
 * place of "ID:" plus the record's thread ID, and builds its lines through logLine. logLine adds
 * the "spy" prefix with an optional thread label and timestamp.
 */
package com.qualabex.xquery.spy.ddxq3;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 *  Extends a normal JavaUtil formatter to automatically format log calls that comply to the XQJ logging guidelines.
 */
public class SpyFormatter extends Formatter{
	/**
	 * The platform line separator from the line.separator property, appended after each formatted
	 * line.
	 */
	protected final static StringBuffer EOL = new StringBuffer(
		        System.getProperty("line.separator"));

	private boolean _logTName;
	private boolean _logTimestamp;
		    private int _lineLimit;
		Formatter _parentFormatter;
      
        /**
		 * Generate a SpyFormatter with sensible defaults
		 */
		public SpyFormatter(){
			// Defaults: non-XQJ records go to a SimpleFormatter, and lines carry neither a
			// timestamp nor a thread label. The timestamp flag comes before the thread-name flag
			// in the argument order.
			this(new SimpleFormatter(), false, false);
		}

	public SpyFormatter(Formatter parentFormatter,
		        boolean logTimestamp,
		    	        boolean logTName){
		_parentFormatter = parentFormatter;
		_logTName   = logTName;
		_logTimestamp = logTimestamp;
	}

        /**
         * Returns the string representation of the LogRecord passed.
         * @return a String representation according to the XQJ logging guidelines
         */
	public String format(LogRecord r){
		String message = r.getMessage();
		        if ("XQJENTRY".equals(message)) {
			return logEntry(r);
		        } else if ("XQJRETURN".equals(message)) {
			return logReturn(r);
		        } else if ("XQJTHROW".equals(message)) {
			return logThrown(r);
		        } else {
				return _parentFormatter.format(r);
			}
	}
      
	private String logEntry(LogRecord r){
		Object params[] = r.getParameters();
		        int                 len = 0;
		if (params != null) len = params.length;
		        String threadName = "ID:" + r.getThreadID();
        
		// A trailing ClassicThreadName is a label, not a call argument: it replaces the thread
		// label and is dropped from the count, so parameters ["a", 5, name] give three lines:
		// Class.method, a and 5.
		if ((len > 0) &&
		    (params[len - 1] instanceof Logger.ClassicThreadName)) {
			threadName = ((Logger.ClassicThreadName) params[len - 1]).getName();
			len--;
		        }
                        
		StringBuffer buffer =
			new StringBuffer(logLine(r,
						 r.getSourceClassName() + '.' +
						 r.getSourceMethodName(),
						 threadName));
        
		buffer.append(EOL);
        
		for (int i = 0; i < len; i++) {
			// String.valueOf prints a null parameter as "null" rather than failing.
			buffer.append(logLine(r, String.valueOf(params[i]), threadName));
			buffer.append(EOL);
		        }
               
		return buffer.toString();
	 }
        
	private String logReturn(LogRecord r){
		Object   params[] = r.getParameters();
		        int      len = 0;
		if (params != null) len = params.length;
		        String threadName = "ID:" + r.getThreadID();
        
		if ((len > 0) &&
		    (params[len - 1] instanceof Logger.ClassicThreadName)) {
			threadName = ((Logger.ClassicThreadName) params[len - 1]).getName();
			len--;
		        }
        
		String retVal = null;
		// Uses len, so a trailing thread-name parameter does not count toward this check.
		if (len > 0) {
			// Only the first parameter is shown as the return value; any further ones are not
			// printed.
			retVal = logLine(r, "OK (" + params[0] + ")", threadName);
		} else {
			retVal = logLine(r, "OK", threadName);
		}
		return retVal + EOL;
	}
        
	private String logThrown(LogRecord r){
		Object   params[] = r.getParameters();
		        int      len = 0;
		if (params != null) len = params.length;
		        String threadName = "ID:" + r.getThreadID();
        
		if ((len > 0) &&
		    (params[len - 1] instanceof Logger.ClassicThreadName)) {
			threadName = ((Logger.ClassicThreadName) params[len - 1]).getName();
			len--;
		        }
                        
		StringBuffer buffer =
			new StringBuffer(logLine(r,
						 r.getSourceClassName() + '.' +
						 r.getSourceMethodName() +
						 " throwing",
						 threadName));
        
		buffer.append(EOL);
        
		StringWriter stackWriter = new StringWriter();
		// Records carrying XQJTHROW must have a Throwable attached, since getThrown is used
		// without a null check. The stack trace is appended as printStackTrace wrote it, without
		// the spy prefix on its lines.
		r.getThrown().printStackTrace(new PrintWriter(stackWriter));
		buffer.append(stackWriter.toString());
        
		return buffer.toString();
	 }
        
	private String logLine(LogRecord r, String line, String threadName){
		String  tName   = "";
        
		if (_logTName) {
			// With thread names on and threadName "ID:3", tName is "(ID:3)", giving a prefix such
			// as "spy(ID:3)>> ".
			tName = "(" + threadName + ")";
		        }
        
		/* timestamp */
		StringBuffer ts=new StringBuffer(25);
		// Prefix layout is "(yyyy/MM/dd HH:mm:ss.SSS)". Month, day, hour, minute and second are
		// padded to two digits, so 7 becomes "07", and milliseconds to three, so 7 becomes "007".
		if(_logTimestamp){
			// A GregorianCalendar built this way uses the default time zone, so the fields show
			// local time for the record's millis.
			Calendar timestamp = new GregorianCalendar();
			timestamp.setTimeInMillis(r.getMillis());
		
			ts.append('(');
			ts.append(timestamp.get(Calendar.YEAR));
			ts.append('/');
		
			/* Calendar months are zero-based */
			int value = timestamp.get(Calendar.MONTH) + 1;
			if(value < 10){ ts.append('0'); }
	        ts.append(value);
			ts.append('/');
			value = timestamp.get(Calendar.DAY_OF_MONTH);
		
			if(value < 10){ ts.append('0'); }
			ts.append(value);
			ts.append(' ');
	  
			value = timestamp.get(Calendar.HOUR_OF_DAY);
			if(value < 10){ ts.append('0'); }
			ts.append(value);
			ts.append(':');
		
			value = timestamp.get(Calendar.MINUTE);
			if(value < 10){ ts.append('0'); }
			ts.append(value);
			ts.append(':');
		
			value = timestamp.get(Calendar.SECOND);
			if(value < 10){ ts.append('0'); }
			ts.append(value);
			ts.append('.');
		
			value = timestamp.get(Calendar.MILLISECOND);
			if(value < 100){ ts.append('0'); }
			if(value < 10){ ts.append('0'); }
	        ts.append(value);
		
			ts.append(')');
		}
		/* Log Extra Linebreak */
		String prefix;
		// A leading newline is moved in front of the prefix so the blank line comes before "spy",
		// not after ">> "; for example "\nfoo" with no options becomes "\nspy>> foo".
		if (line.startsWith("\n")) {
			line   = line.substring(1);
			prefix = "\nspy" + tName + ts + ">> ";
		} else {
			prefix = "spy" + tName + ts + ">> ";
		}
        
		line = prefix + line;
        
		if ((_lineLimit > 0) && (line.length() > _lineLimit)) {
			line  = line.substring(0, _lineLimit - 1);
			line += "..";
		}
		return line;
	}
}
