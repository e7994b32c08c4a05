/*
 * Holds the shared settings and output of the spy wrappers. One constructor parses a semicolon
 * separated key=value string into a writer, a line limit and several flags. The other copies those
 * settings, so wrappers such as SpyContentHandler write through the same PrintWriter. Every line
 * goes through logLn, which prefixes it with "spy", an optional thread name and timestamp, and ">>
 * ", cuts it to the line limit and flushes it. The enter and exit helpers need isLoggable to be
 * true, and they group their lines under the static mutex shared by all loggers. The *AsString and
 * toString helpers turn codes and arguments into text for those lines.
 */
package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.ExtLogControl;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.xqj.mediator.LegacyUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.w3c.dom.Node;

/**
 * 
 * Base class of the spy loggers, configured by a string of
 * semicolon separated key=value attributes:
 * 
 * log=System.out; or (file)xxx
 * lineLimit=0; maximum number of characters per logged line, if 0 no restriction
 * logDOM=yes;
 * logSAX=yes;
 * logSTAX=yes;
 * logTimeStamp=yes;
 * logTName=yes;
 * enable=yes;
 * 
 */
abstract class Logger implements ExtLogControl {
    
    /** log key */
    public static final String LOG = "log";
    /** max number of characters per logged line */
    public static final String LINELIMIT = "lineLimit";
    /** log DOM */
    public static final String LOGDOM = "logDOM";
    /** log SAX */
    public static final String LOGSAX = "logSAX";
    /** log STAX */
    public static final String LOGSTAX = "logSTAX";
    /** specifies if events shall be prefixed with the thread name */
    public static final String LOGTNAME = "logTName";
    /** specifies if events shall be timestamped */
    public static final String LOGTIMESTAMP = "logTimeStamp";

    /** specifies if events shall be logged */
    public static final String ENABLE = "enable";

	/** log output stream */
    private PrintWriter out = null;
    /** max number of characters per logged line, 0 for no limit */
    private int linelimit = 0;

    /**
     * Each flag defaults to false except enable, so a logger writes as soon as it has a writer
     * unless enable is set to something other than yes. logTName and logTimestamp shape the prefix
     * in log, and logDOM switches Node arguments to SpyNode's tree text. logSAX and logSTAX are
     * only exposed through their getters.
     */
    private boolean logDOM = false;
    private boolean logSAX = false;
    private boolean logSTAX = false;
    private boolean logTName = false;
    private boolean logTimestamp = false;
    private boolean enable = true;

    /** mutex for synchronize
     * as a static it is shared by all loggers
     */
    protected static final Object mutex = new Object();

    /** standard constructor */
    protected Logger(String spyAttributes) throws XQException {
        // A null string is rejected with XQJ0011 before any parsing. An empty string instead
        // reaches setSpyAttributes, where "".split(";") yields one empty entry that then fails the
        // key=value check with XQJ0021.
        if (spyAttributes == null) {
            throw LegacyUtil.XQException("XQJ0011");
        }
        setSpyAttributes(spyAttributes);
    }

    /**
     * Copies every setting of an existing logger, including the writer reference itself, so the
     * new wrapper writes into the same PrintWriter. Later setter calls on either logger change
     * only that logger's own fields.
     */
    protected Logger(Logger logger) {
        this.out = logger.out;
        this.linelimit = logger.linelimit;
        this.logDOM = logger.logDOM;
        this.logSAX = logger.logSAX;
        this.logSTAX = logger.logSTAX;
        this.logTimestamp = logger.logTimestamp;
        this.logTName = logger.logTName;
        this.enable = logger.enable;
    }

    /** parse the spy attributes string and set up the logger */
    private void setSpyAttributes(String spyAttributes) throws XQException {
        // String.split drops trailing empty entries, so a closing semicolon as in
        // "log=System.out;" is accepted. An empty entry between two semicolons is still passed on
        // and rejected.
        String spyAttribute[] = spyAttributes.split(";");
        for(int i=0; i<spyAttribute.length; i++){
            setSpyAttribute(spyAttribute[i]);
        }
    }

    private void setSpyAttribute(String spyAttribute) throws XQException {
        // The entry must split into exactly two parts. "log=a=b" gives three parts and "enable="
        // gives one, because split drops the trailing empty value; both raise XQJ0021 with the raw
        // entry.
        String keyValue[] = spyAttribute.split("=");
        if(keyValue.length==2){
            String key = keyValue[0];
            String value = keyValue[1];
            setSpyAttribute(key,value);
        } else {
            throw LegacyUtil.XQException("XQJ0021", new String[]{spyAttribute});
        }
    }

    private void setSpyAttribute(String key, String value) throws XQException {
        // Keys are matched case-insensitively after trimming, so " LOGDOM = yes " sets logDOM, and
        // an unknown key raises XQJ0020. A lineLimit that is not an integer escapes as a
        // NumberFormatException from Integer.parseInt, not as an XQException.
        key = key.trim();
        value = value.trim();
        if (key.equalsIgnoreCase(LOG)) {
            setLog(value);
        } else if (key.equalsIgnoreCase(LINELIMIT)) {
            setLineLimit(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(LOGDOM)) {
            Boolean b = toBoolean(value);
            setLogDOM(b.booleanValue());
        } else if (key.equalsIgnoreCase(LOGSAX)) {
            Boolean b = toBoolean(value);
            setLogSAX(b.booleanValue());
        } else if (key.equalsIgnoreCase(LOGSTAX)) {
            Boolean b = toBoolean(value);
            setLogSTAX(b.booleanValue());
        } else if (key.equalsIgnoreCase(LOGTIMESTAMP)) {
            Boolean b = toBoolean(value);
            setLogTimestamp(b.booleanValue());
        } else if (key.equalsIgnoreCase(LOGTNAME)) {
            Boolean b = toBoolean(value);
            setLogTName(b.booleanValue());
        } else if (key.equalsIgnoreCase(ENABLE)) {
            Boolean b = toBoolean(value);
            setEnableLogging(b.booleanValue());
        } else {
            throw LegacyUtil.XQException("XQJ0020", new String[]{key});
        }
    }

    /** General propose method to set a log writer */
    void setLogWriter(PrintWriter out) throws XQException {
    	this.out = out;
    }

    /** General propose method to return used log writer */
    PrintWriter getLogWriter() throws XQException {
    	return out;
    }

    /** set the log writer according to the log attribute */
    protected void setLog(String log) {
        // Only System.out (in any case) and the case-sensitive prefix "(file)" are recognized.
        // substring(6) strips that six-character prefix, so "(file)spy.log" opens spy.log and
        // truncates an existing file. The System.out writer has no autoflush, which logLn makes up
        // for by flushing each line. Any other value leaves the current writer unchanged.
        if (log.equalsIgnoreCase("System.out")) {
            this.out = new PrintWriter(System.out);
        } else if (log.startsWith("(file)")) {
            try {
                FileOutputStream fos = new FileOutputStream(log.substring(6));
                this.out = new PrintWriter(fos, true);
            } catch (FileNotFoundException e) {
                /* the previous log writer is kept */
            }
        }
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
    /** set the maximum number of characters per logged line */
    protected void setLineLimit(int lineLimit) {
        this.linelimit = lineLimit;
    }
    
    /** see com.qualabex.xquery.ExtLogControl javadoc */
    public void setEnableLogging(boolean enable) {
        this.enable = enable;
    }

    /**
     * Reports only whether a writer exists. The enable flag is checked separately inside logLn and
     * log, so a disabled logger still counts as loggable.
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
    /** see com.qualabex.xquery.ExtLogControl javadoc */
    public boolean getEnableLogging() {
        return enable;
    }

    /**
     * The object this spy wraps. Spies of the engine's items, sequences and types give it, so
     * that the engine binds and compares its own objects; other spies give themselves.
     */
    Object getSpyObj() {
        return this;
    }

    /** The engine's own object for an argument that may be a spy */
    static Object unwrap(Object obj) {
        return obj instanceof Logger ? ((Logger)obj).getSpyObj() : obj;
    }
    
    /**
     * Writes the receiver-qualified method name, e.g. "conn.close" for instance "conn" and method
     * "close". The caller must check isLoggable first; the assertion enforces this only when
     * assertions are enabled.
     */
    protected void enterMethodCall(String instanceName, String interfaceMethod) {
        assert (isLoggable());
        synchronized (mutex) {
            logLn(instanceName + '.' + interfaceMethod);
        }
    }

    /**
     * Holding the static mutex across the name line and the argument line keeps them adjacent,
     * even when loggers on several threads write to the same stream.
     */
    protected void enterMethodCall(String instanceName, String interfaceMethod, String arg0) {
        assert (isLoggable());
        synchronized (mutex) {
            logLn(instanceName + '.' + interfaceMethod);
            logLn(arg0);
        }
    }

    protected void enterMethodCall(String instanceName, String interfaceMethod, String[] args) {
        assert (isLoggable());
        synchronized (mutex) {
            logLn(instanceName + '.' + interfaceMethod);
            // Each argument goes on its own line in array order, so an empty array logs just the
            // method name.
            for (int ix = 0; ix < args.length; ix++) {
                logLn(args[ix]);
            }
        }
    }

    protected void exitMethodCall(String instanceName, String interfaceMethod, String result) {
        assert (isLoggable());
        synchronized (mutex) {
            // The exit line carries no instance or method name. A null result gives "OK"; any
            // other result appears in parentheses, e.g. "OK (3)".
            if (result == null) {
                logLn("OK");
            }
            else logLn("OK ("+result+")");
        }
    }

    protected void exitMethodCall(String instanceName, String interfaceMethod, Exception e) {
        assert (isLoggable());
        synchronized (mutex) {
            logLn(instanceName + '.' + interfaceMethod + " throwing");
            // The stack trace is written straight to the writer, without the "spy>>" prefix and the
            // line limit, and only while logging is enabled.
            if (enable) {
                e.printStackTrace(out);
            }
            out.flush();
        }
    }

    protected static String holdTypeAsString(int holdM
            ) {
        // Maps the two hold-type codes to names. Any other value, e.g. 7, yields "Unknown (7)",
        // the same fallback every *AsString helper below uses.
        switch (holdM) {
            case 1:
                return "HOLDTYPE_HOLD_CURSORS_OVER_COMMIT";
            case 2:
                return "HOLDTYPE_CLOSE_CURSORS_AT_COMMIT";
        }
        return "Unknown ("+holdM+")";
    }

    protected static String resultTypeAsString(int enumeration
            ) {
        switch (enumeration) {
            case 1:
                return "RESULTTYPE_READ_ONLY";
            case 2:
                return "RESULTTYPE_UPDATABLE";
        }
        return "Unknown ("+enumeration+")";
    }

    protected static String scrollTypeAsString(int enumeration
            ) {
        switch (enumeration) {
            case 1:
                return "SCROLLTYPE_FORWARD_ONLY";
            case 2:
                return "SCROLLTYPE_SCROLLABLE";
        }
        return "Unknown ("+enumeration+")";
    }

    protected static String langTypeAsString(int enumeration
            ) {
        switch (enumeration) {
            case 1:
                return "LANGTYPE_XQUERY";
            case 2:
                return "LANGTYPE_XQUERYX";
        }
        return "Unknown ("+enumeration+")";
    }

    protected static String validationAsString(int enumeration
            ) {
        switch (enumeration) {
            case 1:
                return "VALIDATION_LAX";
            case 2:
                return "VALIDATION_STRICT";
            case 3:
                return "VALIDATION_SKIP";
        }
        return "Unknown ("+enumeration+")";
    }

    protected static String xmlSpaceAsString(int enumeration
            ) {
        switch (enumeration) {
            case 1:
                return "XMLSPACE_PRESERVE";
            case 2:
                return "XMLSPACE_STRIP";
        }
        return "Unknown ("+enumeration+")";
    }

    protected static String occAsString(int enumeration
            ) {
        switch (enumeration) {
            case 1:
                return "OCC_ZERO_OR_ONE";
            case 2:
                return "OCC_EXACTLY_ONE";
            case 3:
                return "OCC_ZERO_OR_MORE";
            case 4:
                return "OCC_ONE_OR_MORE";
        }
        return "Unknown ("+enumeration+")";
    }

    /**
     * Maps event codes 1 to 15 to the names below; a code outside that range gets the Unknown
     * text.
     */
    protected static String eventAsString(int event
            ) {
        switch (event) {
            case 1:
                return "START_ELEMENT";
            case 2:
                return "END_ELEMENT";
            case 3:
                return "PROCESSING_INSTRUCTION";
            case 4:
                return "CHARACTERS";
            case 5:
                return "COMMENT";
            case 6:
                return "SPACE";
            case 7:
                return "START_DOCUMENT";
            case 8:
                return "END_DOCUMENT";
            case 9:
                return "ENTITY_REFERENCE";
            case 10:
                return "ATTRIBUTE";
            case 11:
                return "DTD";
            case 12:
                return "CDATA";
            case 13:
                return "NAMESPACE";
            case 14:
                return "NOTATION_DECLARATION";
            case 15:
                return "ENTITY_DECLARATION";
        }
        return "Unknown ("+event+")";
    }

    /**
     * Only "yes" in any case counts as true. Every other value, including "true" or "1", turns the
     * flag off.
     */
    private Boolean toBoolean(String value) {
        if (value != null && value.equalsIgnoreCase("yes")) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Ends one logical line: log writes the prefixed and possibly cut text, then a line separator
     * and a flush follow, so each line reaches the file or console at once. With enable false
     * nothing is written.
     */
    protected void logLn(String str) {
        if (enable) {
            log(str);
            out.println();
            out.flush();
        }
    }

    private void log(String str) {
        if (enable) {
            // The thread name and the timestamp are each wrapped in parentheses and placed between
            // "spy" and ">> ", e.g. "spy(main)>> text" with only logTName on.
            String tName = "";
            if (logTName) {
                tName = "(" + Thread.currentThread().getName() + ")";
            }
            StringBuffer ts = new StringBuffer(25);
            if (logTimestamp) {
                // (yyyy/MM/dd HH:mm:ss.SSS)
                Date d = new Date();
                // Date.getYear counts from 1900 and getMonth from 0, hence the two corrections.
                // Each field below 10 gets a leading zero.
                ts.append('(');
                ts.append(d.getYear() + 1900);
                ts.append('/');
                int i = d.getMonth() + 1;
                if (i < 10) ts.append('0');
                ts.append(i);
                ts.append('/');
                i = d.getDate();
                if (i < 10) ts.append('0');
                ts.append(i);
                ts.append(' ');
                i = d.getHours();
                if (i < 10) ts.append('0');
                ts.append(i);
                ts.append(':');
                i = d.getMinutes();
                if (i < 10) ts.append('0');
                ts.append(i);
                ts.append(':');
                i = d.getSeconds();
                if (i < 10) ts.append('0');
                ts.append(i);
                ts.append('.');
                // The milliseconds come from the epoch time modulo 1000 and are padded to three
                // digits, e.g. 7 becomes "007" and 45 becomes "045".
                long l = d.getTime();
                i = (int) (l % 1000); //Just using ms...
                if (i < 100) ts.append('0');
                if (i < 10) ts.append('0');
                ts.append(i);
                ts.append(')');
            }
            String prefix;
            // A leading newline is moved in front of the prefix. So "\nresult" prints an empty
            // line and then "spy>> result", not a prefix followed by a bare line break.
            if (str.startsWith("\n")) {
                str = str.substring(1);
                prefix = "\nspy" + tName + ts + ">> ";
            } else {
                prefix = "spy" + tName + ts + ">> ";
            }
            str = prefix + str;
            // The limit counts the whole prefixed text. With lineLimit=10, a 15-character line
            // keeps its first 9 characters and gains "..". A limit of 0 or below disables cutting.
            if (linelimit > 0 && str.length() > linelimit) {
                str = str.substring(0, linelimit - 1);
                str = str + "..";
            }
            out.print(str);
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
        if (s == null) {
            return "null";
        } else {
            return s;
        }
    }
    
    protected String toString(byte[] byteArray) {
        return bytesToString(byteArray); 
    }

    protected String toString(int[] intArray) {
        return intArrayToString(intArray); 
    }

    protected String toString(String[] stringArray) {
        return stringArrayToString(stringArray); 
    }

    protected String toString(Node n) {
        String s;
        if (n == null) {
            s = "null";
        } else {
            // With logDOM on, the node is rendered as SpyNode's indented tree; otherwise the DOM
            // implementation's own toString is used. Null becomes "null" either way.
            if (logDOM) {
                s = SpyNode.toString(n);
            } else {
                s = n.toString();
            }
        }
        return s;
    }
    
    /**
     * The same rule applies to any argument typed as Object: a Node is expanded only when logDOM
     * is on, and every other object uses its own toString.
     */
    protected String toString(Object o) {
        String s;
        if (o == null) {
            s = "null";
        } else {
            if (o instanceof Node && logDOM) {
                s = SpyNode.toString((Node)o);
            } else {
                s = o.toString();
            }
        }
        return s;
    }
    
    final String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        } else {
            int len = bytes.length;
            // With a limit, each byte takes two hex characters, so lineLimit=10 prints at most 5
            // bytes. The prefix added later in log still counts toward the cut there.
            if (linelimit > 0) {
                //Each byte 2 digits, therefore value in half for log
                len = Math.min(len, linelimit / 2); 
            } 
            StringBuffer sb = new StringBuffer(len * 2);
            for (int i = 0; i < len; i++) {
                // The shift sign-extends negative bytes, and the mask removes that. Byte 0xA7
                // (-89) gives high nibble 0xA and low nibble 7, printed as "A7".
                sb.append(Digits[(bytes[i] >> 4) & 0xF]);
                sb.append(Digits[bytes[i] & 0xF]);
            }
            return sb.toString();
        }
    }

    final String intArrayToString(final int[] ints) {
        if (ints == null) {
            return "null";
        } else {
            final StringBuffer sb = new StringBuffer();
            sb.append('{');
            // lastInt is len - 1, so no comma follows the last element. {1, 2, 3} prints as
            // "{1,2,3}" and an empty array as "{}".
            final int len = ints.length;
            final int lastInt = len - 1;
            for (int i = 0; i < len; i++) {
                sb.append(ints[i]);
                if (i < lastInt) {
                    sb.append(',');
                }
            }
            sb.append('}');
            return sb.toString();
        }
    }

    final String stringArrayToString(final String[] strs) {
        if (strs == null) {
            return "null";
        } else {
            final StringBuffer sb = new StringBuffer();
            sb.append('{');
            final int len = strs.length;
            // Same layout as intArrayToString. A null element is appended by StringBuffer as the
            // text "null".
            final int lastStr = len - 1;
            for (int i = 0; i < len; i++) {
                sb.append(strs[i]);
                if (i < lastStr) {
                    sb.append(',');
                }
            }
            sb.append('}');
            return sb.toString();
        }
    }

    /** The hex digits 0-F for conversion of bytes to hex string */
    private final char Digits[] = {
       '0', '1', '2', '3', '4', '5', '6', '7',
       '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
    };

}
