/*
 * Holds the configuration and text formatting shared by the spy classes that trace XQJ calls. A
 * constructor either parses a key-value spyAttribute string, with each key matched without regard
 * to case and sent to its setter, or copies every setting from another Logger. Subclasses check
 * isLoggable, call enterMethodCall before a traced call and one of the exitMethodCall overloads
 * after it. Each of those runs under the static mutex and sends the event either to a
 * java.util.logging logger at FINER or, through logLn and log, as prefixed lines on the
 * PrintWriter. The toString overloads and the AsString converters turn arguments, arrays and int
 * constants into the text of those entries.
 */
package com.qualabex.xquery.spy.ddxq3;

import com.qualabex.xquery.util.KeyValueParser;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.ExtLogControl;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.xqj.Util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.w3c.dom.Node;

/**
 * This abstract class provides the configuration and output methods shared by spy objects.
 * It should not directly provide XQJ interfaces
 */
abstract class Logger implements ExtLogControl {
    //most of these are the attribute names in the KVP
    //the spyAttribute
    /** Spy attribute key for log = (System.out|System.err|null|(file)filename). */
    public static final String LOG = "log";
    /** Spy attribute key for lineLimit = int. */
    public static final String LINELIMIT = "lineLimit";
    /** Spy attribute key for logDOM = boolean. */
    public static final String LOGDOM = "logDOM";
    /** Spy attribute key for logSAX = boolean. */
    public static final String LOGSAX = "logSAX";
    /** Spy attribute key for logSTAX = boolean. */
    public static final String LOGSTAX = "logSTAX";
    /** Spy attribute key for logTName = boolean. */
    public static final String LOGTNAME = "logTName";
    /** Spy attribute key for logTimeStamp = boolean. */
    public static final String LOGTIMESTAMP = "logTimeStamp";
    /** Spy attribute key for ExtLogControl.enable = boolean. */
    public static final String ENABLE = "enable";
    /** Spy attribute key for jsr047 = boolean. */
    private static final String JSR47 = "jsr047";

    /**
     * This is the backing synchronization mutex for the spy.
     * It is declared static so that all log writes are sequenced.
     * Makes for an easier to read one thread outputs log.
     * Every method should look like:
     * <code>
     * synchronized(mutex) {
     * 		stuff
     * }
     * </code>
     */
    protected static final Object mutex = new Object();

    /**
     * Destination for text output. It stays null until a log key or setLogWriter supplies a
     * writer, and isLoggable reports false while it is null.
     */
    private PrintWriter out = null;
    /**
     * Caps the length of a prefixed log line and also the hex dump in bytesToString. Zero or a
     * negative value turns both caps off, because both checks test for a value above zero.
     */
    private int linelimit = 0;
    /**
     * When set, DOM nodes are rendered through SpyNode instead of through the node's own toString.
     */
    private boolean logDOM = false;
    /**
     * Only stored, copied and read back through isLogSAX; no formatting in this class depends on
     * it.
     */
    private boolean logSAX = false;
    /**
     * Only stored, copied and read back through isLogSTAX; no formatting in this class depends on
     * it.
     */
    private boolean logSTAX = false;
    /**
     * Adds the calling thread's name to each text prefix, or a ClassicThreadName parameter to each
     * java.util.logging record.
     */
    private boolean logTName = false;
    /**
     * Adds a bracketed date and time, down to milliseconds, to each text prefix; the
     * java.util.logging path ignores it.
     */
    private boolean logTimestamp = false;
    /**
     * Gates text output in log and logLn and the stack trace in the throwing exit. The
     * java.util.logging branches do not check it.
     */
    private boolean enable = true;
    /**
     * Sends enter and exit events to java.util.logging instead of writing them to the PrintWriter.
     */
    private boolean jsr47 = false;

    /**
     * Fixes the name of the thread that constructs it at construction time, not when a record is
     * later printed; for a thread named main, toString gives ThreadName(main).
     */
    public class ClassicThreadName {
        private String _name;

        public ClassicThreadName() {
            _name = Thread.currentThread().getName();
        }

        public String getName() {
            return _name;
        }

        public String toString() {
            return "ThreadName(" + _name + ")";
        }
    }

    /**
     * Protected constructor for use by subclasses.
     * @param spyAttributes KVP containing spy configuration settings
     */
    protected Logger(String spyAttributes) throws XQException {
        // A null string is rejected before any parsing, so every Logger built from a string has
        // gone through setSpyAttributes.
        if (spyAttributes == null) {
            throw Util.createXQException("XQJ0011"); //not set
        }

        setSpyAttributes(spyAttributes);
    }

    /**
     * Protected constructor for use by subclasses.
     * @param src Logger to copy configuration settings from
     */
    protected Logger(Logger src) {
        // Copies the writer reference, so this Logger and src print to the same PrintWriter. The
        // flags are copied by value and can change separately afterwards.
        out = src.out;
        linelimit = src.linelimit;
        logDOM = src.logDOM;
        logSAX = src.logSAX;
        logSTAX = src.logSTAX;
        logTimestamp = src.logTimestamp;
        logTName = src.logTName;
        enable = src.enable;
        jsr47 = src.jsr47;
    }

    /**
     * Initialize logger configuration from a spyAttribute KVP.
	 * @param spyAttribute KVP string
     * @throws XQException if spyAttribute string is malformed
     */
    private void setSpyAttributes(String spyAttribute) throws XQException {
        try {
            KeyValueParser parser =
                    new KeyValueParser(spyAttribute, KeyValueParser.DEFAULT_CONTROL);

            // Each parsed key is applied with one setter call, in the order the parser's key
            // iterator returns them.
            Iterator iterator = parser.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = parser.get(key);
                setSpyAttribute(key, value);
            }

        } catch (XQueryException e) {
            // Parser failures are rewrapped as XQException with message DS0007. The parser
            // exception is kept as the cause, so its stack trace stays reachable.
            XQException xqe = Util.createXQException("DS0007", new Object[]{e.getRawMessage()});
            xqe.initCause(e);
            throw xqe;
        }
    }

    /**
     * Handles individual keys within a spyAttribute KVP string.
     * Sets properties based on that key.
     * @param key Attribute name
     * @param value Attribute value
     * @throws XQException if the key is unknown.
     * @throws IllegalArgumentException if the key/value pair is malformed.
     */
    private void setSpyAttribute(String key, String value) throws XQException {
        // Both sides are trimmed first, so a key " logDOM " with value " yes " is handled the same
        // as "logDOM" with "yes".
        key = key.trim();
        value = value.trim();

        if (key.equalsIgnoreCase(LOG)) {
            //could be anything, so leave it to setLog;
            setLog(value);

        } else if (key.equalsIgnoreCase(LINELIMIT)) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException, which is not
            // caught here; "80" sets the limit to 80.
            setLineLimit(Integer.parseInt(value));

        } else if (key.equalsIgnoreCase(LOGDOM)) {
            // toBoolean throws for anything other than yes, true, no or false, so one bad flag
            // value fails the whole attribute string.
            Boolean b = toBoolean(LOGDOM, value);
            setLogDOM(b);

        } else if (key.equalsIgnoreCase(LOGSAX)) {
            Boolean b = toBoolean(LOGSAX, value);
            setLogSAX(b);

        } else if (key.equalsIgnoreCase(LOGSTAX)) {
            Boolean b = toBoolean(LOGSTAX, value);
            setLogSTAX(b);

        } else if (key.equalsIgnoreCase(LOGTIMESTAMP)) {
            Boolean b = toBoolean(LOGTIMESTAMP, value);
            setLogTimestamp(b);

        } else if (key.equalsIgnoreCase(LOGTNAME)) {
            Boolean b = toBoolean(LOGTNAME, value);
            setLogTName(b);

        } else if (key.equalsIgnoreCase(ENABLE)) {
            Boolean b = toBoolean(ENABLE, value);
            setEnableLogging(b);

        } else if (key.equalsIgnoreCase(JSR47)) {
        	Boolean b = toBoolean(JSR47, value);
        	setEnableJSR47(b);
        } else {
            // Any unrecognised key fails with XQJ0020 naming that key, so a misspelt key is
            // reported rather than passed over.
            throw Util.createXQException("XQJ0020",new String[] {key});
        }
    }

    /**
     * Replaces the text destination directly; passing null makes isLoggable return false.
     */
    void setLogWriter(PrintWriter out) throws XQException {
        this.out = out;
    }

    PrintWriter getLogWriter() throws XQException {
        return out;
    }

    /**
     * Set the log output as spyAttribute defined by the extension.
     */
    protected void setLog(final String log) {
        // The three fixed names are matched without regard to case, so "system.OUT" also selects
        // standard output. These writers have no autoflush; log and logLn flush them after each
        // write.
        if (log.equalsIgnoreCase("System.out")) {
            out = new PrintWriter(System.out);
        } else if (log.equalsIgnoreCase("System.err")) {
            out = new PrintWriter(System.err);
        } else if (log.equalsIgnoreCase("null")) {
            // discards all output
            out = new PrintWriter(new OutputStream() {
                public void write(int b) throws IOException { }
                public void write(byte[] b) throws IOException { }
                public void write(byte[] b, int off, int len) throws IOException { }
            });
        } else if (log.startsWith("(file)")) {
            try {
                FileOutputStream fos = new FileOutputStream(log.substring(6));
                // Autoflush is on, so each println also flushes to the file.
                out = new PrintWriter(fos, true);
            } catch (FileNotFoundException e) {
                // file cannot be opened; output stays unchanged
            }
        }
        // else nothing - possibly should be an exception.
    }

    protected void setLogDOM(boolean logDOM) {
        this.logDOM = logDOM;
    }


    protected void setLogSAX(boolean logSAX) {
        this.logSAX = logSAX;
    }

    protected void setLogSTAX(boolean logSTAX) {
        this.logSTAX = logSTAX;
    }

    protected void setLogTName(boolean logTName) {
        this.logTName = logTName;
    }

    protected void setLogTimestamp(boolean logTimestamp) {
        this.logTimestamp = logTimestamp;
    }

    protected void setLineLimit(int lineLimit) {
        linelimit = lineLimit;
    }

    public void setEnableLogging(boolean enable) {
        this.enable = enable;
    }

	/**
	 * Private, so it can only be reached through the jsr047 key during parsing.
	 */
	private void setEnableJSR47(boolean enable) {
		this.jsr47 = enable;
	}

    /**
     * Checks only the text writer. The asserts in the enter and exit methods rely on it, even when
     * jsr47 sends the output elsewhere.
     */
    protected boolean isLoggable() {
        return out != null;
    }

    protected boolean isLogDOM() {
        return logDOM;
    }

    protected boolean isLogSAX() {
        return logSAX;
    }

    protected boolean isLogSTAX() {
        return logSTAX;
    }

    /**
     * Returns if logging output is enabled.
     * @return true if log output is set to on, else false
     */
    public boolean getEnableLogging() {
        return enable;
    }

    /**
     * Logs entry into a method without arguments.
     */
    protected void enterMethodCall(String instanceName, String interfaceMethod) {
        // Callers must check isLoggable first; the assert enforces this only when the JVM runs
        // with assertions enabled.
        assert (isLoggable());

        // Every write happens under the shared static mutex, so the lines of one call are not
        // interleaved with lines from other threads or other Logger instances.
        synchronized(mutex) {
        	if(jsr47) {
        		// The logger is looked up by name on each call; Logger.getLogger returns the same
        		// instance for the same name.
        		java.util.logging.Logger jsrlog = java.util.logging.Logger.getLogger("com.qualabex.xquery3.xqj");
                // With logTName on, the thread name travels as the record's only parameter.
                if (logTName)
                	jsrlog.logp(Level.FINER, instanceName, interfaceMethod,"XQJENTRY",
                				new ClassicThreadName());
                else
                	jsrlog.logp(Level.FINER, instanceName, interfaceMethod,"XQJENTRY");
        	} else {
        		// For instance name stmt and method close this prints "spy>> stmt.close" when no
        		// prefix flags are set.
        		logLn(instanceName + '.' + interfaceMethod);
        	}
        }
    }

    /**
     * Logs entry into a method with a single String argument.
     */
    protected void enterMethodCall(String instanceName, String interfaceMethod,
                                   String arg0) {
        assert(isLoggable());
        synchronized(mutex) {
        	if(jsr47) {
        		java.util.logging.Logger jsrlog = java.util.logging.Logger.getLogger("com.qualabex.xquery3.xqj");
                // The argument comes first and the thread name second in the parameter array.
                if (logTName)
                	jsrlog.logp(Level.FINER, instanceName, interfaceMethod,"XQJENTRY", new Object[]{arg0,new ClassicThreadName()});
                else
                	jsrlog.logp(Level.FINER, instanceName, interfaceMethod,"XQJENTRY", new Object[]{arg0});
            } else {
                // The argument goes on its own line below the method line, and each line gets its
                // own prefix.
                logLn(instanceName + '.' + interfaceMethod);
                logLn(arg0);
            }
        }
    }

    protected void enterMethodCall(String instanceName, String interfaceMethod,
                                   String[] args) {
        assert(isLoggable());
        synchronized(mutex) {
        	if(jsr47) {
        		java.util.logging.Logger jsrlog = java.util.logging.Logger.getLogger("com.qualabex.xquery3.xqj");
                if (logTName) {
                	// An array one slot longer holds the arguments followed by the thread name, so
                	// {a,b} becomes {a,b,ThreadName(main)}. The args array itself is not modified.
                	Object[] array = new Object[args.length+1];
                	for (int i=0;i<args.length;++i)
                		array[i] = args[i];
                	array[args.length] = new ClassicThreadName();
                	jsrlog.logp(Level.FINER, instanceName, interfaceMethod,"XQJENTRY", array);
                } else
                	jsrlog.logp(Level.FINER, instanceName, interfaceMethod,"XQJENTRY", args);
            } else { 
                logLn(instanceName + '.' + interfaceMethod);
                // Each argument gets its own prefixed line, so an empty array logs only the method
                // line.
                for (int ix = 0; ix < args.length; ix++) {
                    logLn(args[ix]);
                }
            }
        }
    }

    /**
     * This method is intended for when a non-exceptional method return occurs.
     */
    protected void exitMethodCall(String instanceName, String interfaceMethod, String result) {
        assert(isLoggable());
        
        synchronized(mutex) {
        	if(jsr47) {
        		java.util.logging.Logger jsrlog = java.util.logging.Logger.getLogger("com.qualabex.xquery3.xqj");
                // A null result is logged as a bare return with no result parameter.
                if (result == null) {
                    if (logTName)
                    	jsrlog.logp(Level.FINER, instanceName, interfaceMethod,"XQJRETURN",
                    				new Object[] {new ClassicThreadName()});
                	else
                	jsrlog.logp(Level.FINER, instanceName, interfaceMethod,"XQJRETURN");
                } else {
                    if (logTName)
                    	jsrlog.logp(Level.FINER, instanceName, interfaceMethod,"XQJRETURN",
                    				new Object[] {result,new ClassicThreadName()});
                	else
                	jsrlog.logp(Level.FINER, instanceName, interfaceMethod,"XQJRETURN",
			    				new Object[] {result});
                }
            } else {
                if (result == null) {
                    logLn("OK");
                } else {
                    // A result of 42 prints as "OK (42)"; a null result prints as plain "OK".
                    logLn("OK" + " (" + result + ')');
                }
            }
        }
    }

    /**
     * This method is intended for when a method exits by throwing an exception.
     */
    protected void exitMethodCall(String instanceName, String interfaceMethod,
                                  Exception e) {
        assert(isLoggable());
        synchronized(mutex) {
        	if(jsr47) {
        		java.util.logging.Logger jsrlog = java.util.logging.Logger.getLogger("com.qualabex.xquery3.xqj");
        		// The record is built by hand so that it can carry both the thrown exception and
        		// the optional thread-name parameter.
        		LogRecord record = new LogRecord(Level.FINER,"XQJTHROW");
            	record.setSourceClassName(instanceName);
            	record.setSourceMethodName(interfaceMethod);
            	record.setThrown(e);
            	if (logTName)
            		record.setParameters(new Object[] { new ClassicThreadName() });
                jsrlog.log(record);
        	} else {
                // The text path prints a throwing line, then the stack trace only while enable is
                // true, and flushes in either case.
                logLn(instanceName + '.' + interfaceMethod + " throwing");
                if (enable) {
                    e.printStackTrace(out);
                }
                out.flush();
        	}
        }
    }
 
    /**
     * Converts from XQConnection.HOLDTYPE_* enumeration to String
     */
    protected static String holdTypeAsString(int enumeration) {
        // Values other than 1 and 2 fall back to text such as "Unknown (0)", so unexpected
        // constants are still logged.
        switch (enumeration) {
            case 1: return "HOLDTYPE_HOLD_CURSORS_OVER_COMMIT";
            case 2: return "HOLDTYPE_CLOSE_CURSORS_AT_COMMIT";
            default: return "Unknown (" + enumeration + ')';
        }
    }

    /**
     * Converts from XQConnection.RESULTTYPE_* enumeration to String
     */
    protected static String resultTypeAsString(int enumeration) {
        // Only the value 1 has a name here; any other value, such as 2, prints as "Unknown (2)".
        switch (enumeration) {
            case 1: return "RESULTTYPE_READ_ONLY";
            default: return "Unknown (" + enumeration + ')';
        }
    }

    /**
     * Converts from XQConnection.SCROLLTYPE_* enumeration to String
     */
    protected static String scrollTypeAsString(int enumeration) {
        switch (enumeration) {
            case 1: return "SCROLLTYPE_FORWARD_ONLY";
            case 2: return "SCROLLTYPE_SCROLLABLE";
            default: return "Unknown (" + enumeration + ')';
        }
    }

    /**
     * Converts from XQConnection.LANGTYPE_* enumeration to String
     */
    protected static String langTypeAsString(int enumeration) {
        switch (enumeration) {
            case 1: return "LANGTYPE_XQUERY";
            case 2: return "LANGTYPE_XQUERYX";
            default: return "Unknown (" + enumeration + ')';
        }
    }

    /**
     * Converts from XQEvent.* enumeration to String
     */
    protected static String eventAsString(int event) {
        // Codes 1 through 15 are named; anything else, such as 16, prints "Unknown (16)".
        switch (event) {
            case 1: return "START_ELEMENT";
            case 2: return "END_ELEMENT";
            case 3: return "PROCESSING_INSTRUCTION";
            case 4: return "CHARACTERS";
            case 5: return "COMMENT";
            case 6: return "SPACE";
            case 7: return "START_DOCUMENT";
            case 8: return "END_DOCUMENT";
            case 9: return "ENTITY_REFERENCE";
            case 10: return "ATTRIBUTE";
            case 11: return "DTD";
            case 12: return "CDATA";
            case 13: return "NAMESPACE";
            case 14: return "NOTATION_DECLARATION";
            case 15: return "ENTITY_DECLARATION";
            default: return "Unknown (" + event + ')';
        }
    }

    /**
     * Converts from XQItemType.OCC_* enumeration to String
     */
    protected static String occurrenceAsString(int kind) {
        // Codes 1 through 5 are named; 0 or 6 prints in the form "Unknown (0)".
        switch (kind) {
            case 1: return "OCC_ZERO_OR_ONE";
            case 2: return "OCC_EXACTLY_ONE";
            case 3: return "OCC_ZERO_OR_MORE";
            case 4: return "OCC_ONE_OR_MORE";
            case 5: return "OCC_EMPTY";
            default: return "Unknown (" + kind + ')';
        }
    }

    /**
     * Converts from XQItemType.XQITEMKIND_* enumeration to String
     */
    protected static String itemKindAsString(int kind) {
        // Codes 1 through 10 are named; any other code falls through to the Unknown text with the
        // number shown.
        switch (kind) {
            case 1: return "XQITEMKIND_ATOMIC";
            case 2: return "XQITEMKIND_ATTRIBUTE";
            case 3: return "XQITEMKIND_COMMENT";
            case 4: return "XQITEMKIND_DOCUMENT";
            case 5: return "XQITEMKIND_DOCUMENT_ELEMENT";
            case 6: return "XQITEMKIND_ELEMENT";
            case 7: return "XQITEMKIND_ITEM";
            case 8: return "XQITEMKIND_NODE";
            case 9: return "XQITEMKIND_PI";
            case 10: return "XQITEMKIND_TEXT";
            default: return "Unknown (" + kind + ')';
        }
    }

    /**
     * Converts from XQItemType.XQBASETYPE_* enumeration to String
     */
    protected static String baseTypeAsString(int xqjItemType) {
        // The cases are not in numeric order, so check the whole switch before adding a value. A
        // number with no case, such as 2, prints "Unknown (2)".
        switch (xqjItemType) {
            case 5: return "XQBASETYPE_ANYATOMICTYPE";
            case 4: return "XQBASETYPE_ANYSIMPLETYPE";
            case 3: return "XQBASETYPE_ANYTYPE";
            case 9: return "XQBASETYPE_ANYURI";
            case 10: return "XQBASETYPE_BASE64BINARY";
            case 11: return "XQBASETYPE_BOOLEAN";
            case 12: return "XQBASETYPE_DATE";
            case 17: return "XQBASETYPE_DATETIME";
            case 7: return "XQBASETYPE_DAYTIMEDURATION";
            case 18: return "XQBASETYPE_DECIMAL";
            case 19: return "XQBASETYPE_DOUBLE";
            case 20: return "XQBASETYPE_DURATION";
            case 49: return "XQBASETYPE_ENTITY";
            case 21: return "XQBASETYPE_FLOAT";
            case 22: return "XQBASETYPE_GDAY";
            case 23: return "XQBASETYPE_GMONTH";
            case 24: return "XQBASETYPE_GMONTHDAY";
            case 25: return "XQBASETYPE_GYEAR";
            case 26: return "XQBASETYPE_GYEARMONTH";
            case 27: return "XQBASETYPE_HEXBINARY";
            case 47: return "XQBASETYPE_ID";
            case 48: return "XQBASETYPE_IDREF";
            case 13: return "XQBASETYPE_INT";
            case 14: return "XQBASETYPE_INTEGER";
            case 43: return "XQBASETYPE_LANGUAGE";
            case 16: return "XQBASETYPE_LONG";
            case 44: return "XQBASETYPE_NAME";
            case 45: return "XQBASETYPE_NCNAME";
            case 35: return "XQBASETYPE_NEGATIVE_INTEGER";
            case 46: return "XQBASETYPE_NMTOKEN";
            case 34: return "XQBASETYPE_NONNEGATIVE_INTEGER";
            case 33: return "XQBASETYPE_NONPOSITIVE_INTEGER";
            case 41: return "XQBASETYPE_NORMALIZED_STRING";
            case 28: return "XQBASETYPE_NOTATION";
            case 36: return "XQBASETYPE_POSITIVE_INTEGER";
            case 29: return "XQBASETYPE_QNAME";
            case 15: return "XQBASETYPE_SHORT";
            case 30: return "XQBASETYPE_STRING";
            case 31: return "XQBASETYPE_TIME";
            case 42: return "XQBASETYPE_TOKEN";
            case 37: return "XQBASETYPE_UNSIGNED_LONG";
            case 38: return "XQBASETYPE_UNSIGNED_INT";
            case 39: return "XQBASETYPE_UNSIGNED_SHORT";
            case 40: return "XQBASETYPE_UNSIGNED_BYTE";
            case 1: return "XQBASETYPE_UNTYPED";
            case 6: return "XQBASETYPE_UNTYPEDATOMIC";
            case 32: return "XQBASETYPE_BYTE";
            case 8: return "XQBASETYPE_YEARMONTHDURATION";
            default: return "Unknown (" + xqjItemType + ')';
        }
    }

    /**
     * Accepts yes, true, no and false in any case. Null or any other value throws KVP010 carrying
     * the key and value, so "on" or "1" is rejected.
     */
    private Boolean toBoolean(String key, String value) throws XQException {
        if (value!=null && value.equalsIgnoreCase("yes")) {
            return Boolean.TRUE;
        } else if (value!=null && value.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        } else if (value!=null && value.equalsIgnoreCase("no")) {
            return Boolean.FALSE;
        } else if (value!=null && value.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        } else {
            throw Util.createXQException("KVP010",new Object[]{"spyAttribute",key,value});
        }
    }

    protected void logLn(String s) {
        // With enable off nothing is printed, not even the newline.
        if (enable) {
            log(s);
            // The newline is written after the possibly truncated text, so lineLimit never cuts it
            // off.
            out.println();
            out.flush();
        }
    }

    private void log(String s) {
        if (enable) {
            String tName = "";
            // For a thread named main the prefix gains "(main)".
            if (logTName)
                tName = '(' + Thread.currentThread().getName() + ')';
            // Capacity 25 is exactly the stamp's length for a four-digit year. The buffer stays
            // empty when logTimestamp is off, so it adds nothing to the prefix.
            StringBuffer ts = new StringBuffer(25);
            if (logTimestamp) {
                // The stamp has the form (yyyy/MM/dd HH:mm:ss.SSS). Milliseconds are padded to
                // three digits and the other fields to two, so 5 ms prints as ".005".
                Calendar timestamp = new GregorianCalendar();
                ts.append('(');
                ts.append(timestamp.get(Calendar.YEAR));
                ts.append('/');
                // Calendar.MONTH is zero-based
                int i = timestamp.get(Calendar.MONTH) + 1;
                if (i < 10)
                    ts.append('0');
                ts.append(i);
                ts.append('/');
                i = timestamp.get(Calendar.DAY_OF_MONTH);
                if (i < 10)
                    ts.append('0');
                ts.append(i);
                ts.append(' ');
                i = timestamp.get(Calendar.HOUR_OF_DAY);
                if (i < 10)
                    ts.append('0');
                ts.append(i);
                ts.append(':');
                i = timestamp.get(Calendar.MINUTE);
                if (i < 10)
                    ts.append('0');
                ts.append(i);
                ts.append(':');
                i = timestamp.get(Calendar.SECOND);
                if (i < 10)
                    ts.append('0');
                ts.append(i);
                ts.append('.');
                i = timestamp.get(Calendar.MILLISECOND);
                if (i < 100)
                    ts.append('0');
                if (i < 10)
                    ts.append('0');
                ts.append(i);
                ts.append(')');
            }
            String prefix;
            // A leading newline is moved in front of the prefix. A string starting with a newline
            // then prints as a break followed by "spy>> abc", instead of a prefix alone on one
            // line and unprefixed text on the next.
            if (s.startsWith("\n")){
                s = s.substring(1);
                prefix = '\n' + "spy" + tName + ts + ">> ";
            } else {
                prefix = "spy" + tName + ts + ">> ";
            }
            s = prefix + s;
            // The prefix counts toward the limit. With lineLimit 10, a 15-character line keeps its
            // first 9 characters plus "..", 11 characters in all.
            if (linelimit > 0 && s.length() > linelimit) {
                s = s.substring(0, linelimit - 1);
                s = s + "..";
            }
            out.print(s);
            out.flush();
        }
    }

    protected String toString(boolean b) {
        return Boolean.toString(b);
    }

    protected String toString(char c) {
        return String.valueOf(c);
    }

    protected String toString(byte b) {
        return Byte.toString(b);
    }

    protected String toString(short s) {
        return Short.toString(s);
    }

    protected String toString(int i) {
        return Integer.toString(i);
    }

    protected String toString(long l) {
        return Long.toString(l);
    }

    protected String toString(float f) {
        return Float.toString(f);
    }

    protected String toString(double d) {
        return Double.toString(d);
    }

    protected String toString(String s) {
        if (s == null)
            return "null";
        return s;
    }

    protected String toString(byte[] bytes){
        return bytesToString(bytes);
    }

    protected String toString(int[] ints){
        return intArrayToString(ints);
    }

    protected String toString(String[] strs){
        return stringArrayToString(strs);
    }

    /**
     * Null prints as the word null. With logDOM set the node is rendered by SpyNode; otherwise the
     * node's own toString is used.
     */
    protected String toString(Node n) {
        String s;
        if (n == null) {
            s = "null";
        } else if (logDOM) {
            s = SpyNode.toString(n);
        } else {
            s = n.toString();
        }
        return s;
    }

    protected String toString(Object o) {
        String s;
        if (o == null) {
            s = "null";
        } else if ((o instanceof Node) && logDOM) {
            s = SpyNode.toString((Node)o);
        }else{
            s = o.toString();
        }
        return s;
    }

    final String bytesToString(byte[] bytes) {
    	if (bytes == null) {
    		return "null";
    	}

    	int len = bytes.length;
    	// Bytes beyond the cap are dropped with no marker, so a 100-byte array under lineLimit 80
    	// prints only its first 40 bytes as 80 hex characters.
    	if (linelimit > 0) {
    		// With a line limit set, at most lineLimit/2 bytes are shown, each as two hex digits.
    		// For example, 10 bytes with lineLimit 80 gives min(10, 40) = 10 bytes, printed as 20
    		// characters.
    		len = Math.min(len, linelimit/2);
    	}

    	StringBuffer sb = new StringBuffer(len * 2);
    	for (int i = 0; i < len; i++) {
    		// Shifting right by four gives the high nibble, and masking with 0xf removes sign
    		// extension. So byte -1 prints as FF and 0x3C prints as 3C.
    		sb.append(Digits[(bytes[i] >> 4) & 0xf]);
    		sb.append(Digits[bytes[i] & 0xf]);
    	}
    	return sb.toString();
    }

    final String intArrayToString(int[] ints) {
        if (ints == null)
            return "null";

        StringBuffer sb = new StringBuffer();
        sb.append('{');
        int len = ints.length;
        int lastInt = len - 1;
        // Commas go only between elements, so {1,2,3} prints as {1,2,3} and an empty array prints
        // as {}, because lastInt is then -1.
        for (int i = 0; i < len; i++) {
            sb.append(ints[i]);
            if (i < lastInt)
                sb.append(',');
        }
        sb.append('}');
        return sb.toString();
    }

    final String stringArrayToString(String[] strs) {
        if (strs == null)
            return "null";

        StringBuffer sb = new StringBuffer();
        sb.append('{');
        int len = strs.length;
        int lastStr = len - 1;
        for (int i = 0; i < len; i++) {
            // StringBuffer.append writes a null element as the text null, so an array of a and
            // null prints as {a,null}.
            sb.append(strs[i]);
            if (i < lastStr)
                sb.append(',');
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Hex digit lookup used by bytesToString, indexed by a nibble from 0 to 15. As an instance
     * field it is created again for every Logger, including copies.
     */
    private final char[] Digits = {
		 '0' , '1' , '2' , '3' , '4' , '5' ,
		 '6' , '7' , '8' , '9' , 'A' , 'B' ,
		 'C' , 'D' , 'E' , 'F'
	 };

}
