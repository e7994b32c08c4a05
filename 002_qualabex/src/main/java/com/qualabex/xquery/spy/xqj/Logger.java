/*
 * Holds the settings and output routines used to trace calls made through the spy layer. A
 * settings string is parsed once in the constructor, and setSpyAttribute dispatches each key to a
 * setter; the copy constructor takes all flags and the writer from another instance. Subclasses
 * report a call by invoking an enterMethodCall overload and then an exitMethodCall overload, and
 * both assert that a writer is set. Each entry or exit locks one static mutex shared by all
 * instances, then either emits a FINER java.util.logging record or writes prefixed lines through
 * logLn and log. The toString overloads and the *AsString helpers render arguments and constants
 * as text.
 */
package com.qualabex.xquery.spy.xqj;

import com.qualabex.xquery.util.KeyValueParser;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xqj.ExtLogControl;
import com.qualabex.xquery.xqj.Util;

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

import javax.xml.stream.XMLStreamConstants;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;

import org.w3c.dom.Node;

/**
 * Abstract, so only subclasses are instantiated; each instance keeps its own flags below, while
 * the lock is static and shared by all of them.
 */
abstract class Logger implements ExtLogControl {
    /**
     * Keys accepted in the settings string; setSpyAttribute trims each key and compares it
     * ignoring case, so "LineLimit" and " log " both match.
     */
    public static final String LOG  = "log";
    public static final String LINELIMIT  = "lineLimit";
    public static final String LOGDOM = "logDOM";
    public static final String LOGSAX  = "logSAX";
    public static final String LOGSTAX  = "logSTAX";
    public static final String LOGTNAME  = "logTName";
    public static final String LOGTIMESTAMP  = "logTimeStamp";
    public static final String ENABLE = "enable";
    /**
     * Key that turns on routing through java.util.logging; it is private, so it has no public
     * constant, but it is matched like the public keys.
     */
    private static final String JSR47 = "jsr047";
    /**
     * Static, so one lock serializes the entry and exit output of every Logger instance and keeps
     * their lines from interleaving across threads.
     */
    protected static final Object mutex = new Object();
    /**
     * Destination for text output; null until a log key or setLogWriter supplies one, and
     * isLoggable reports whether it is set.
     */
    private PrintWriter out = null;
    /**
     * Maximum printed length per log call when positive; zero, the default, or any negative value
     * means no truncation. It also caps the bytes rendered by bytesToString.
     */
    private int linelimit = 0;
    private boolean logDOM = false;
    private boolean logSAX = false;
    private boolean logSTAX = false;
    private boolean logTName = false;
    private boolean logTimestamp = false;
    /**
     * When false, logLn and log print nothing, but the java.util.logging path does not consult
     * this flag.
     */
    private boolean enable = true;
    /**
     * Selects java.util.logging records instead of writes to out in every enterMethodCall and
     * exitMethodCall overload.
     */
    private boolean jsr47 = false;

    /**
     * Passed as a log record parameter when thread names are wanted; it captures the name of the
     * thread that creates it, so the record keeps the caller's name even if it is formatted later
     * on another thread.
     */
    public class ClassicThreadName {
        private String _name;
        public ClassicThreadName() { _name = Thread.currentThread().getName();}
        public String getName() {return _name;}
        @Override
        public String toString() { return "ThreadName(" + _name + ")";}
    }

    /**
     * Requires a settings string: null raises the XQJ0011 error. Otherwise the string is applied
     * at once, so a bad key or value makes construction fail with an XQException.
     */
    protected Logger(final String spyAttributes)
    throws XQException {
        if (spyAttributes != null) this.setSpyAttributes(spyAttributes);
        else
            throw Util.createXQException("XQJ0011");
    }

    /**
     * Copies every setting from another logger field by field; out is copied by reference, so both
     * loggers write to and flush the same PrintWriter.
     */
    protected Logger(final Logger logger) {
        this.out = logger.out;
        this.linelimit = logger.linelimit;
        this.logDOM = logger.logDOM;
        this.logSAX = logger.logSAX;
        this.logSTAX = logger.logSTAX;
        this.logTimestamp = logger.logTimestamp;
        this.logTName = logger.logTName;
        this.enable = logger.enable;
        this.jsr47 = logger.jsr47;
    }

    /**
     * Walks the parsed keys in the order the parser's iterator yields them and applies each one
     * through setSpyAttribute. Settings applied before a failing key stay in effect, because
     * nothing is rolled back.
     */
    private void setSpyAttributes(final String spyAttribute)
            throws XQException {
        try {
            final KeyValueParser parser =
                new KeyValueParser(spyAttribute, KeyValueParser.DEFAULT_CONTROL);
            final Iterator iterator = parser.keys();
            while (iterator.hasNext()) {
                final String key = (String) iterator.next();
                final String value = parser.get(key);
                this.setSpyAttribute(key, value);
            }
        }
        catch (XQueryException e) {
            // Parser failures are rethrown as a DS0007 XQException that carries the parser's raw
            // message and keeps the original exception as its cause.
            final XQException xqe = Util.createXQException("DS0007", new Object[] {e.getRawMessage()});
            xqe.initCause(e);
            throw xqe;
        }
    }

    /**
     * Maps one key to its setter. Both key and value are trimmed first, so surrounding spaces in
     * either are ignored.
     */
    private void setSpyAttribute(String key, String value)
    throws XQException {
        key = key.trim();
        value = value.trim();
        // The chain is tested in order and stops at the first match. A lineLimit value goes
        // through Integer.parseInt, so a non-numeric value raises NumberFormatException rather
        // than an XQException; any key not listed raises XQJ0020 naming that key.
        if (key.equalsIgnoreCase(LOG))
            this.setLog(value);
        else if (key.equalsIgnoreCase(LINELIMIT))
            this.setLineLimit(Integer.parseInt(value));
        else if (key.equalsIgnoreCase(LOGDOM)) {
            // Flag values must be yes, true, no or false in any letter case; toBoolean rejects
            // anything else before the setter runs, which leaves the flag unchanged.
            final Boolean b = this.toBoolean(LOGDOM, value);
            this.setLogDOM(b);
        }
        else if (key.equalsIgnoreCase(LOGSAX)) {
            final Boolean b = this.toBoolean(LOGSAX, value);
            this.setLogSAX(b);
        }
        else if (key.equalsIgnoreCase(LOGSTAX)) {
            final Boolean b = this.toBoolean(LOGSTAX, value);
            this.setLogSTAX(b);
        }
        else if (key.equalsIgnoreCase(LOGTIMESTAMP)) {
            final Boolean b = this.toBoolean(LOGTIMESTAMP, value);
            this.setLogTimestamp(b);
        }
        else if (key.equalsIgnoreCase(LOGTNAME)) {
            final Boolean b = this.toBoolean(LOGTNAME, value);
            this.setLogTName(b);
        }
        else if (key.equalsIgnoreCase(ENABLE)) {
            final Boolean b = this.toBoolean(ENABLE, value);
            this.setEnableLogging(b);
        }
        else if (key.equalsIgnoreCase(JSR47)) {
            final Boolean b = this.toBoolean(JSR47, value);
            this.setEnableJSR47(b);
        }
        else
            throw Util.createXQException("XQJ0020", new String[] {key});
    }

    /**
     * Replaces the writer directly; passing null makes isLoggable false.
     */
    void setLogWriter(PrintWriter out)
    throws XQException {
        this.out = out;
    }

    PrintWriter getLogWriter()
    throws XQException {
        return this.out;
    }

    /**
     * Recognizes System.out, System.err and null ignoring case, plus a prefix of exactly "(file)";
     * any other value leaves the current writer untouched. The writers for the two console streams
     * are not auto-flushing, so their output appears only through the explicit flush calls in log
     * and logLn.
     */
    protected void setLog(final String log) {
        if (log.equalsIgnoreCase("System.out"))
            this.out = new PrintWriter(System.out);
        else if (log.equalsIgnoreCase("System.err"))
            this.out = new PrintWriter(System.err);
        else if (log.equalsIgnoreCase("null"))
            this.out = new PrintWriter(
                    new OutputStream() {
                        // A sink that discards every write, giving a non-null writer so that
                        // isLoggable stays true while nothing is printed.
                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {}
                        @Override
                        public void write(byte[] b) throws IOException {}
                        @Override
                        public void write(int b) throws IOException {}
                    }
            );
        else if (log.startsWith("(file)")) {
            // The prefix check is case-sensitive, unlike the other choices. If the file cannot be
            // opened, the exception is swallowed and out keeps its previous value, which may still
            // be null.
            try {
                // substring(6) drops the six characters of "(file)", so "(file)trace.log" opens
                // trace.log. An existing file is overwritten because the stream is not opened in
                // append mode, and the writer auto-flushes on println.
                final FileOutputStream fos = new FileOutputStream(log.substring(6));
                this.out = new PrintWriter(fos, true);
            }
            catch (FileNotFoundException e) {;}
        }
    }

    protected void setLogDOM(final boolean logDOM) {
        this.logDOM = logDOM;
    }

    protected void setLogSAX(final boolean logSAX) {
        this.logSAX = logSAX;
    }

    protected void setLogSTAX(final boolean logSTAX) {
        this.logSTAX = logSTAX;
    }

    protected void setLogTName(final boolean logTName) {
        this.logTName = logTName;
    }

    protected void setLogTimestamp(final boolean logTimestamp) {
        this.logTimestamp = logTimestamp;
    }

    /**
     * No range check: zero or a negative value switches truncation off, and small positive values
     * still apply.
     */
    protected void setLineLimit(final int lineLimit) {
        this.linelimit = lineLimit;
    }

    /**
     * Public toggle that logLn and log read on every call, so it takes effect while tracing is in
     * progress.
     */
    public void setEnableLogging(final boolean enable) {
        this.enable = enable;
    }

    private void setEnableJSR47(final boolean enable) {
        this.jsr47 = enable;
    }

    /**
     * True once any writer exists, including the discarding one set by log=null; it does not look
     * at enable.
     */
    protected boolean isLoggable() {
        return (this.out != null);
    }

    protected boolean isLogDOM() {
        return this.logDOM;
    }

    protected boolean isLogSAX() {
        return this.logSAX;
    }

    protected boolean isLogSTAX() {
        return this.logSTAX;
    }

    public boolean getEnableLogging() {
        return this.enable;
    }

    /**
     * Records entry into a call that has no arguments. With jsr47 on, the thread name, when
     * requested, is the single record parameter; otherwise one line of the form Instance.method is
     * written.
     */
    protected void enterMethodCall(final String instanceName, final String interfaceMethod) {
        assert(this.isLoggable());
        synchronized (mutex) {
            // The logger is looked up by name on each call and records are logged at FINER, so
            // they appear only if that logger and its handlers are configured to pass FINER.
            if (this.jsr47) {
                final java.util.logging.Logger logger =
                    java.util.logging.Logger.getLogger("com.qualabex.xquery3.xqj");
                if (this.logTName)
                    logger.logp(Level.FINER, instanceName, interfaceMethod, "XQJENTRY", new ClassicThreadName());
                else
                    logger.logp(Level.FINER, instanceName, interfaceMethod, "XQJENTRY");
            }
            else {
                this.logLn(instanceName + '.' + interfaceMethod);
            }
        }
    }

    /**
     * Single-argument variant: the text path writes the call line and then the argument on a line
     * of its own, each with its own prefix.
     */
    protected void enterMethodCall(final String instanceName, final String interfaceMethod, final String arg0) {
        assert(this.isLoggable());
        synchronized (mutex) {
            if (this.jsr47) {
                final java.util.logging.Logger logger =
                    java.util.logging.Logger.getLogger("com.qualabex.xquery3.xqj");
                if (this.logTName)
                    logger.logp(Level.FINER, instanceName, interfaceMethod, "XQJENTRY",
                            new Object[] {arg0, new ClassicThreadName()});
                else
                    logger.logp(Level.FINER, instanceName, interfaceMethod, "XQJENTRY",
                            new Object[] {arg0});
            }
            else {
                this.logLn(instanceName + '.' + interfaceMethod);
                this.logLn(arg0);
            }
        }
    }

    /**
     * Array variant. args must be non-null, since both paths read args.length; an empty array logs
     * just the call line.
     */
    protected void enterMethodCall(final String instanceName, final String interfaceMethod, final String[] args) {
        assert(this.isLoggable());
        synchronized (mutex) {
            if (this.jsr47) {
                final java.util.logging.Logger logger =
                    java.util.logging.Logger.getLogger("com.qualabex.xquery3.xqj");
                if (this.logTName) {
                    // Builds a copy one slot longer so that the thread name follows the arguments;
                    // three arguments give a record with four parameters, the last being the
                    // ClassicThreadName.
                    final Object[] array = new Object[args.length + 1];
                    for (int i = 0; i < args.length; i++)
                        array[i] = args[i];
                    array[args.length] = new ClassicThreadName();
                    logger.logp(Level.FINER, instanceName, interfaceMethod, "XQJENTRY", array);
                }
                else
                    logger.logp(Level.FINER, instanceName, interfaceMethod, "XQJENTRY", args);
            }
            else {
                this.logLn(instanceName + '.' + interfaceMethod);
                for (int i = 0; i < args.length; i++)
                    this.logLn(args[i]);
            }
        }
    }

    /**
     * Records a normal return. On the text path a null result prints OK, and a result of "42"
     * prints OK (42).
     */
    protected void exitMethodCall(final String instanceName, final String interfaceMethod, final String result) {
        assert(this.isLoggable());
        synchronized (mutex) {
            if (this.jsr47) {
                final java.util.logging.Logger logger =
                    java.util.logging.Logger.getLogger("com.qualabex.xquery3.xqj");
                // The record parameters mirror the text path: none, or the thread name alone, for
                // a null result; otherwise the result first and the thread name second.
                if (result == null)
                    if (this.logTName)
                        logger.logp(Level.FINER, instanceName, interfaceMethod, "XQJRETURN", new Object[] {new ClassicThreadName()});
                    else
                        logger.logp(Level.FINER, instanceName, interfaceMethod, "XQJRETURN");
                else
                    if (this.logTName)
                        logger.logp(Level.FINER, instanceName, interfaceMethod, "XQJRETURN", new Object[] {result, new ClassicThreadName()});
                    else
                        logger.logp(Level.FINER, instanceName, interfaceMethod, "XQJRETURN", new Object[] {result});
            }
            else {
                if (result == null)
                    this.logLn("OK");
                else
                    this.logLn("OK (" + result + ")");
            }
        }
    }

    /**
     * Records a call that ends in an exception. On the text path e must be non-null while logging
     * is enabled, because its stack trace is printed.
     */
    protected void exitMethodCall(final String instanceName, final String interfaceMethod, final Exception e) {
        assert(this.isLoggable());
        synchronized (mutex) {
            if (this.jsr47) {
                final java.util.logging.Logger logger =
                    java.util.logging.Logger.getLogger("com.qualabex.xquery3.xqj");
                // The LogRecord is built by hand because Logger.logp has no overload that takes
                // both a Throwable and parameters; this way the exception and the optional thread
                // name travel together.
                final LogRecord record = new LogRecord(Level.FINER, "XQJTHROW");
                record.setSourceClassName(instanceName);
                record.setSourceMethodName(interfaceMethod);
                record.setThrown(e);
                if (this.logTName)
                    record.setParameters(new Object[] {new ClassicThreadName()});
                logger.log(record);
            }
            else {
                // This heading goes through logLn and therefore gets the prefix, the timestamp and
                // truncation.
                this.logLn(instanceName + '.' + interfaceMethod + " throwing");
                // The stack trace is written straight to the writer, ignoring lineLimit, and only
                // while logging is enabled.
                if (this.enable) e.printStackTrace(this.out);
                // Runs even when logging is disabled; with nothing printed, it only pushes out
                // text buffered earlier.
                this.out.flush();
            }
        }
    }

    /**
     * Each *AsString helper maps a library constant to its name for log text; a value that matches
     * no case comes back as "Unknown (n)", for example "Unknown (7)" when 7 matches none.
     */
    protected static String holdTypeAsString(final int enumeration) {
        switch (enumeration) {
            case XQConstants.HOLDTYPE_HOLD_CURSORS_OVER_COMMIT:
                return "HOLDTYPE_HOLD_CURSORS_OVER_COMMIT";
            case XQConstants.HOLDTYPE_CLOSE_CURSORS_AT_COMMIT:
                return "HOLDTYPE_CLOSE_CURSORS_AT_COMMIT";
            default:
                return "Unknown (" + enumeration + ")";
        }
    }

    protected static String scrollTypeAsString(final int enumeration) {
        switch (enumeration) {
            case XQConstants.SCROLLTYPE_FORWARD_ONLY:
                return "SCROLLTYPE_FORWARD_ONLY";
            case XQConstants.SCROLLTYPE_SCROLLABLE:
                return "SCROLLTYPE_SCROLLABLE";
            default:
                return "Unknown (" + enumeration + ")";
        }
    }

    protected static String langTypeAsString(final int enumeration) {
        switch (enumeration) {
            case XQConstants.LANGTYPE_XQUERY:
                return "LANGTYPE_XQUERY";
            case XQConstants.LANGTYPE_XQUERYX:
                return "LANGTYPE_XQUERYX";
            default:
                return "Unknown (" + enumeration + ")";
        }
    }

    /**
     * Covers the StAX event types from XMLStreamConstants, so that a reader's current event can be
     * logged by name.
     */
    protected static String eventAsString(final int event) {
        switch (event) {
            case XMLStreamConstants.START_ELEMENT:
                return "START_ELEMENT";
            case XMLStreamConstants.END_ELEMENT:
                return "END_ELEMENT";
            case XMLStreamConstants.PROCESSING_INSTRUCTION:
                return "PROCESSING_INSTRUCTION";
            case XMLStreamConstants.CHARACTERS:
                return "CHARACTERS";
            case XMLStreamConstants.COMMENT:
                return "COMMENT";
            case XMLStreamConstants.SPACE:
                return "SPACE";
            case XMLStreamConstants.START_DOCUMENT:
                return "START_DOCUMENT";
            case XMLStreamConstants.END_DOCUMENT:
                return "END_DOCUMENT";
            case XMLStreamConstants.ENTITY_REFERENCE:
                return "ENTITY_REFERENCE";
            case XMLStreamConstants.ATTRIBUTE:
                return "ATTRIBUTE";
            case XMLStreamConstants.DTD:
                return "DTD";
            case XMLStreamConstants.CDATA:
                return "CDATA";
            case XMLStreamConstants.NAMESPACE:
                return "NAMESPACE";
            case XMLStreamConstants.NOTATION_DECLARATION:
                return "NOTATION_DECLARATION";
            case XMLStreamConstants.ENTITY_DECLARATION:
                return "ENTITY_DECLARATION";
            default:
                return "Unknown (" + event + ")";
        }
    }

    /**
     * Occurrence indicators from XQItemType form a separate set from the item kinds and base types
     * below, so each value must go through the helper for its own set.
     */
    protected static String occurrenceAsString(final int kind) {
        switch (kind) {
            case XQItemType.OCC_ZERO_OR_ONE:
                return "OCC_ZERO_OR_ONE";
            case XQItemType.OCC_EXACTLY_ONE:
                return "OCC_EXACTLY_ONE";
            case XQItemType.OCC_ZERO_OR_MORE:
                return "OCC_ZERO_OR_MORE";
            case XQItemType.OCC_ONE_OR_MORE:
                return "OCC_ONE_OR_MORE";
            case XQItemType.OCC_EMPTY:
                return "OCC_EMPTY";
            default:
                return "Unknown (" + kind + ")";
        }
    }

    protected static String itemKindAsString(final int kind) {
        switch (kind) {
            case XQItemType.XQITEMKIND_ATOMIC:
                return "XQITEMKIND_ATOMIC";
            case XQItemType.XQITEMKIND_ATTRIBUTE:
                return "XQITEMKIND_ATTRIBUTE";
            case XQItemType.XQITEMKIND_COMMENT:
                return "XQITEMKIND_COMMENT";
            case XQItemType.XQITEMKIND_DOCUMENT:
                return "XQITEMKIND_DOCUMENT";
            case XQItemType.XQITEMKIND_DOCUMENT_ELEMENT:
                return "XQITEMKIND_DOCUMENT_ELEMENT";
            case XQItemType.XQITEMKIND_ELEMENT:
                return "XQITEMKIND_ELEMENT";
            case XQItemType.XQITEMKIND_ITEM:
                return "XQITEMKIND_ITEM";
            case XQItemType.XQITEMKIND_NODE:
                return "XQITEMKIND_NODE";
            case XQItemType.XQITEMKIND_PI:
                return "XQITEMKIND_PI";
            case XQItemType.XQITEMKIND_TEXT:
                return "XQITEMKIND_TEXT";
            default:
                return "Unknown (" + kind + ")";
        }
    }

    /**
     * Maps the XQBASETYPE_ constants listed below; a code from another constant set may print an
     * unrelated name or Unknown.
     */
    protected static String baseTypeAsString(final int xqjItemType) {
        switch (xqjItemType) {
            case XQItemType.XQBASETYPE_UNTYPED:
                return "XQBASETYPE_UNTYPED";
            case XQItemType.XQBASETYPE_ANYTYPE:
                return "XQBASETYPE_ANYTYPE";
            case XQItemType.XQBASETYPE_ANYSIMPLETYPE:
                return "XQBASETYPE_ANYSIMPLETYPE";
            case XQItemType.XQBASETYPE_ANYATOMICTYPE:
                return "XQBASETYPE_ANYATOMICTYPE";
            case XQItemType.XQBASETYPE_UNTYPEDATOMIC:
                return "XQBASETYPE_UNTYPEDATOMIC";
            case XQItemType.XQBASETYPE_DAYTIMEDURATION:
                return "XQBASETYPE_DAYTIMEDURATION";
            case XQItemType.XQBASETYPE_YEARMONTHDURATION:
                return "XQBASETYPE_YEARMONTHDURATION";
            case XQItemType.XQBASETYPE_ANYURI:
                return "XQBASETYPE_ANYURI";
            case XQItemType.XQBASETYPE_BASE64BINARY:
                return "XQBASETYPE_BASE64BINARY";
            case XQItemType.XQBASETYPE_BOOLEAN:
                return "XQBASETYPE_BOOLEAN";
            case XQItemType.XQBASETYPE_DATE:
                return "XQBASETYPE_DATE";
            case XQItemType.XQBASETYPE_INT:
                return "XQBASETYPE_INT";
            case XQItemType.XQBASETYPE_INTEGER:
                return "XQBASETYPE_INTEGER";
            case XQItemType.XQBASETYPE_SHORT:
                return "XQBASETYPE_SHORT";
            case XQItemType.XQBASETYPE_LONG:
                return "XQBASETYPE_LONG";
            case XQItemType.XQBASETYPE_DATETIME:
                return "XQBASETYPE_DATETIME";
            case XQItemType.XQBASETYPE_DECIMAL:
                return "XQBASETYPE_DECIMAL";
            case XQItemType.XQBASETYPE_DOUBLE:
                return "XQBASETYPE_DOUBLE";
            case XQItemType.XQBASETYPE_DURATION:
                return "XQBASETYPE_DURATION";
            case XQItemType.XQBASETYPE_FLOAT:
                return "XQBASETYPE_FLOAT";
            case XQItemType.XQBASETYPE_GDAY:
                return "XQBASETYPE_GDAY";
            case XQItemType.XQBASETYPE_GMONTH:
                return "XQBASETYPE_GMONTH";
            case XQItemType.XQBASETYPE_GMONTHDAY:
                return "XQBASETYPE_GMONTHDAY";
            case XQItemType.XQBASETYPE_GYEAR:
                return "XQBASETYPE_GYEAR";
            case XQItemType.XQBASETYPE_GYEARMONTH:
                return "XQBASETYPE_GYEARMONTH";
            case XQItemType.XQBASETYPE_HEXBINARY:
                return "XQBASETYPE_HEXBINARY";
            case XQItemType.XQBASETYPE_NOTATION:
                return "XQBASETYPE_NOTATION";
            case XQItemType.XQBASETYPE_QNAME:
                return "XQBASETYPE_QNAME";
            case XQItemType.XQBASETYPE_STRING:
                return "XQBASETYPE_STRING";
            case XQItemType.XQBASETYPE_TIME:
                return "XQBASETYPE_TIME";
            case XQItemType.XQBASETYPE_BYTE:
                return "XQBASETYPE_BYTE";
            case XQItemType.XQBASETYPE_NONPOSITIVE_INTEGER:
                return "XQBASETYPE_NONPOSITIVE_INTEGER";
            case XQItemType.XQBASETYPE_NONNEGATIVE_INTEGER:
                return "XQBASETYPE_NONNEGATIVE_INTEGER";
            case XQItemType.XQBASETYPE_NEGATIVE_INTEGER:
                return "XQBASETYPE_NEGATIVE_INTEGER";
            case XQItemType.XQBASETYPE_POSITIVE_INTEGER:
                return "XQBASETYPE_POSITIVE_INTEGER";
            case XQItemType.XQBASETYPE_UNSIGNED_LONG:
                return "XQBASETYPE_UNSIGNED_LONG";
            case XQItemType.XQBASETYPE_UNSIGNED_INT:
                return "XQBASETYPE_UNSIGNED_INT";
            case XQItemType.XQBASETYPE_UNSIGNED_SHORT:
                return "XQBASETYPE_UNSIGNED_SHORT";
            case XQItemType.XQBASETYPE_UNSIGNED_BYTE:
                return "XQBASETYPE_UNSIGNED_BYTE";
            case XQItemType.XQBASETYPE_NORMALIZED_STRING:
                return "XQBASETYPE_NORMALIZED_STRING";
            case XQItemType.XQBASETYPE_TOKEN:
                return "XQBASETYPE_TOKEN";
            case XQItemType.XQBASETYPE_LANGUAGE:
                return "XQBASETYPE_LANGUAGE";
            case XQItemType.XQBASETYPE_NAME:
                return "XQBASETYPE_NAME";
            case XQItemType.XQBASETYPE_NCNAME:
                return "XQBASETYPE_NCNAME";
            case XQItemType.XQBASETYPE_NMTOKEN:
                return "XQBASETYPE_NMTOKEN";
            case XQItemType.XQBASETYPE_ID:
                return "XQBASETYPE_ID";
            case XQItemType.XQBASETYPE_IDREF:
                return "XQBASETYPE_IDREF";
            case XQItemType.XQBASETYPE_ENTITY:
                return "XQBASETYPE_ENTITY";
            default:
                return "Unknown (" + xqjItemType + ")";
        }
    }

    /**
     * Converts a flag value, accepting yes or true and no or false in any letter case. Anything
     * else, including null, raises a KVP010 error that names spyAttribute, the key and the
     * rejected value.
     */
    private Boolean toBoolean(final String key, final String value)
    throws XQException {
        if (value != null && value.equalsIgnoreCase("yes"))
            return Boolean.TRUE;
        else if (value != null && value.equalsIgnoreCase("true"))
            return Boolean.TRUE;
        else if (value != null && value.equalsIgnoreCase("no"))
            return Boolean.FALSE;
        else if (value != null && value.equalsIgnoreCase("false"))
            return Boolean.FALSE;
        else
            throw Util.createXQException("KVP010", new Object[] {"spyAttribute", key, value});
    }
    /**
     * Writes one complete line: log prints the prefixed text, then the line terminator is added
     * and the writer is flushed. When enable is false nothing is printed; otherwise out must be
     * non-null.
     */
    protected void logLn(final String str) {
        if (this.enable) {
            this.log(str);
            this.out.println();
            this.out.flush();
        }
    }

    /**
     * Builds a prefix of spy, the optional thread name, the optional timestamp and then ">> ", and
     * prints it with the text but without a line end.
     */
    private void log(final String str) {
        if (this.enable) {
            // Stays empty unless logTName is set; on a thread named main the prefix starts with
            // spy(main).
            String tName = "";
            if (this.logTName)
                tName = "(" + Thread.currentThread().getName() + ")";
            // 25 exactly fits "(yyyy/MM/dd HH:mm:ss.SSS)".
            final StringBuffer ts = new StringBuffer(25);
            // Each field is zero-padded by hand in the default time zone: hour 9, minute 5, second
            // 7 and millisecond 45 print as 09:05:07.045, and month index 2 prints as 03.
            if (this.logTimestamp) {
                final Calendar timestamp = new GregorianCalendar();
                ts.append('(');
                ts.append(timestamp.get(Calendar.YEAR));
                ts.append('/');
                // Calendar months are zero-based
                int i = timestamp.get(Calendar.MONTH) + 1;
                if (i < 10) ts.append('0');
                ts.append(i);
                ts.append('/');
                i = timestamp.get(Calendar.DATE);
                if (i < 10) ts.append('0');
                ts.append(i);
                ts.append(' ');
                i = timestamp.get(Calendar.HOUR_OF_DAY);
                if (i < 10) ts.append('0');
                ts.append(i);
                ts.append(':');
                i = timestamp.get(Calendar.MINUTE);
                if (i < 10) ts.append('0');
                ts.append(i);
                ts.append(':');
                i = timestamp.get(Calendar.SECOND);
                if (i < 10) ts.append('0');
                ts.append(i);
                ts.append('.');
                i = timestamp.get(Calendar.MILLISECOND);
                // Milliseconds need three digits, so two checks run: 5 gets two zeros (005), 45
                // gets one (045) and 450 gets none.
                if (i < 100) ts.append('0');
                if (i < 10) ts.append('0');
                ts.append(i);
                ts.append(')');
            }
            String prefix;
            final String str2;
            // A leading newline is moved in front of the prefix, so "\nabc" prints a line break
            // followed by spy>> abc, rather than a line holding only spy>>.
            if (str.startsWith("\n")) {
                str2 = str.substring(1);
                prefix = "\nspy" + tName + ts + ">> ";
            }
            else {
                str2 = str;
                prefix = "spy" + tName + ts + ">> ";
            }
            String logstr = prefix + str2;
            // Truncation keeps lineLimit minus one characters and appends two dots, so the printed
            // text is one character longer than the limit: with lineLimit 10, a 15-character
            // string prints 9 characters plus "..", 11 in all. The prefix counts toward the
            // length.
            if (this.linelimit > 0 && logstr.length() > this.linelimit) {
                logstr = logstr.substring(0, this.linelimit - 1);
                logstr += "..";
            }
            this.out.print(logstr);
            this.out.flush();
        }
    }

    /**
     * Overloads let subclasses render any argument type through one method name; primitives use
     * the standard wrapper conversions.
     */
    protected String toString(final boolean b) { return Boolean.toString(b);}
    protected String toString(final char c) {return String.valueOf(c);}
    protected String toString(final byte b) {return Byte.toString(b);}
    protected String toString(final short s) {return Short.toString(s);}
    protected String toString(final int i) {return Integer.toString(i);}
    protected String toString(final long l) {return Long.toString(l);}
    protected String toString(final float f) {return Float.toString(f);}
    protected String toString(final double d) {return Double.toString(d);}
    /**
     * Null becomes the literal text null, so callers can concatenate the result without a check.
     */
    protected String toString(final String s) {
        if (s == null) return ("null");
        return s;
    }
    protected String toString(final byte[] byteArray) {
     return this.bytesToString(byteArray);
    }
    protected String toString(final int[] intArray) {return this.intArrayToString(intArray);}
    protected String toString(final String[] stringArray) {return this.stringArrayToString(stringArray);}

    /**
     * With logDOM on, rendering is delegated to SpyNode; otherwise the node's own toString is
     * used.
     */
    protected String toString(final Node n) {
        final String s;
        if (n == null)
            s = "null";
        else if (this.logDOM)
            s = SpyNode.toString(n);
        else
            s = n.toString();
        return s;
    }

    /**
     * Catch-all overload: a Node passed with the static type Object still gets SpyNode rendering
     * when logDOM is on, matching the Node overload.
     */
    protected String toString(final Object o) {
        final String s;
        if (o == null)
            s = "null";
        else if (o instanceof Node && this.logDOM)
            s = SpyNode.toString((Node)o);
        else
            s = o.toString();
        return s;
    }

    /**
     * Renders bytes as uppercase hexadecimal, two characters per byte and no separators; an empty
     * array gives an empty string.
     */
    final String bytesToString(final byte[] bytes) {
        if (bytes == null) return "null";
        int len = bytes.length;
        // A positive limit caps the output. For example, 40 bytes with lineLimit 20 gives min(40,
        // 10) = 10 bytes, which is 20 hex characters.
        if (this.linelimit > 0)
            len = Math.min(len, this.linelimit/2);
        int i;
        final StringBuffer sb = new StringBuffer(len * 2);
        for (i=0;i<len;i++) {
            // Masking after the shift handles negative bytes: -1 shifts to -1 and masks to 15, and
            // its low nibble is also 15, so it prints FF; 0x3C prints 3C.
            sb.append(Digits[(bytes[i] >> 4) & 0xF]);
            sb.append(Digits[bytes[i] & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Prints the array in braces, separated by commas with no spaces, for example {1,2,3}; an
     * empty array gives {} because lastInt is then -1 and the loop never runs.
     */
    final String intArrayToString(final int[] ints) {
        if (ints == null) return "null";
        final StringBuffer sb = new StringBuffer();
        int lastInt;
        int len;
        int i;
        sb.append('{');
        lastInt = (len = ints.length) - 1;
        for (i=0;i<len;i++) {
            sb.append(ints[i]);
            if (i < lastInt)
                sb.append(',');
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Same layout as intArrayToString; StringBuffer appends a null element as the text null,
     * giving for example {a,null}.
     */
    final String stringArrayToString(final String[] strs) {
        if (strs == null) return "null";
        final StringBuffer sb = new StringBuffer();
        int lastStr;
        int len;
        int i;
        sb.append('{');
        lastStr = (len = strs.length) - 1;
        for (i=0;i<len;i++) {
            sb.append(strs[i]);
            if (i < lastStr)
                sb.append(',');
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Hexadecimal digit table indexed by a nibble value from 0 to 15, used by bytesToString.
     */
    private final char[] Digits = {
            '0' , '1' , '2' , '3' , '4' , '5' ,
            '6' , '7' , '8' , '9' , 'A' , 'B' ,
            'C' , 'D' , 'E' , 'F'
    };
}
