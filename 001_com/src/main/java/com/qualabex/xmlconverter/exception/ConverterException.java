package com.qualabex.xmlconverter.exception;

import com.qualabex.xmlconverter.adapter.ConverterContext;
import com.qualabex.xmlconverter.adapter.edi.EDIConverterException;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.LocatorImpl;

/**
 * General Exception thrown by all Converter products.  The XWriter interfaces
 * will only throw instances of this exception.
 */
public class ConverterException extends java.io.IOException
    implements com.qualabex.xmlconverter.adapter.edi.EDIErrorDetails
{
    private static final long serialVersionUID = 3292384689144077902L;

    /**
     * Converter error code associated with this exception.
     */
    protected String m_errorCode = null;
    /**
     * The error had been reported to the listener.
     */
    private boolean m_reportedToListener;
    /**
     * This is a nested fatal exception.
     */
    private boolean m_nestedFatalException;

    /**
     * Create a new instance of ConverterException.
     */
    public ConverterException(String msg)
    {
        super(msg);
    }

    /**
     * Create a new instance of ConverterException from another exception.
     */
    public ConverterException(Exception cause)
    {
        // getMessage substitutes the class name when the cause has no message, and prefixes
        // runtime exceptions with their class name.
        super(getMessage(cause));
        initCause(cause);
    }

    /**
     * Create a new instance of ConverterException with a message and a cause.
     *
     * @param msg the error message
     * @param cause the cause of this exception
     */
    public ConverterException(String msg,Throwable cause) {

        super(msg);
        // The cause is set after super(msg) because this IOException constructor leaves it unset;
        // initCause succeeds only once.
        initCause(cause);

    }

    /**
     * Create a new instance of ConverterException with an associated error code.
     *
     * @param errorCode a converter error code
     * @param msg the error message
     */
    public ConverterException(String errorCode,String msg) {
        super(msg);
        // The code is stored unchecked; getError only reads codes of exactly eight characters.
        m_errorCode = errorCode;
    }

    /**
     * This class keeps no location or segment data, so these overrides report zero, null or empty
     * values.
     */
    @Override
    public int getEndOffset()
    {
        return 0;
    }

    @Override
    public int getError()
    {
        // Only eight-character codes yield a number, parsed from the characters after the first
        // five: "ABCDE042" gives 42. Null, other lengths or a non-numeric tail give 0.
        if (m_errorCode == null || m_errorCode.length() != 8)
            return 0;
        try {
            return Integer.parseInt(m_errorCode.substring(5));
        }
        catch (NumberFormatException nfe) {
            // Non-numeric error #
            return 0;
        }
    }

    @Override
    public ConverterContext getErrorContext()
    {
        return null;
    }

    @Override
    public int getErrorLine()
    {
        return 0;
    }

    @Override
    public int getLine()
    {
        return 0;
    }

    @Override
    public int getOffset()
    {
        return 0;
    }

    @Override
    public int getSegmentLength()
    {
        return 0;
    }

    @Override
    public StrBuilder getSupplementalInfo()
    {
        // A new builder on each call; appending to it alters nothing kept by the exception.
        return new StrBuilder();
    }

    @Override
    public int getDataLine()
    {
        return 0;
    }

    @Override
    public String getSegment()
    {
        return null;
    }

    @Override
    public int getSegmentNumber()
    {
        return 0;
    }

    @Override
    public Segment getSegmentObj()
    {
        return null;
    }

    /**
     * The segment is ignored; getSegmentObj still returns null.
     */
    @Override
    public void setSegment(Segment seg)
    {
    }

    /**
     * Indicate that the error had already been reported to the application's
     * error listener.
     */
    public boolean reportedToListener()
    {
        return m_reportedToListener;
    }
    /**
     * Set to indicate that the error had already been reported to
     * the application's error listener.
     */
    public void    setReportedToListener()
    {
        // One-way flag; nothing here clears it.
        m_reportedToListener = true;
    }
    /**
     * Indicate if this is the innermost of a nested set of fatal exceptions.
     */
    public boolean isNestedFatalException()
    {
        return m_nestedFatalException;
    }
    /**
     * Set to indicate that this is a nested fatal exception.
     */
    public void    setNestedFatalException()
    {
        m_nestedFatalException = true;
    }

    /**
     * Wrap the given Exception as a ConverterException if necessary.
     */
    public static ConverterException wrapAsConverterException(Exception e)
    {
        // License exceptions are tested first because they are also ConverterExceptions. They are
        // rebuilt from the message only, so the cause and error code are dropped. Only one level
        // of cause is searched.
        if (e instanceof ConverterLicenseException)
            return new ConverterLicenseException(e.getMessage());
        else if (e instanceof java.lang.NoSuchMethodException)
            return new ConverterException("NoSuchMethod: " + e.getMessage());
        else if (e instanceof ConverterException)
            return (ConverterException)e;
        else if (e.getCause() instanceof ConverterException)
            return (ConverterException)e.getCause();
        else if (e instanceof org.xml.sax.SAXException &&
          ((org.xml.sax.SAXException)e).getException() instanceof ConverterException)
            return (ConverterException)((org.xml.sax.SAXException)e).getException();
        else
            return new ConverterException(Translate.format(
                "convImpl.Error", getMessage(e)), e);
    }

    /**
     * Wrap the given Throwable as an IOException if necessary.
     */
    public static IOException wrapAsIOException(Throwable t)
    {
        // Checked before the IOException branch since a license exception is an IOException; the
        // copy is a plain IOException with no cause.
        if (t instanceof ConverterLicenseException)
            return new IOException(t.getMessage());
        if (t instanceof IOException)
            return (IOException)t;
        else if (t.getCause() instanceof IOException)
            return (IOException)t.getCause();
        else {
            // The original throwable is kept as the cause so its stack trace is not lost.
            IOException e = new IOException(Translate.format(
                "convImpl.Error",getMessage(t)));
            e.initCause(t);
            return e;
        }
    }

    /**
     * Wrap the given Throwable as a TransformerException if necessary.
     */
    public static TransformerException wrapAsTransformerException(Throwable t)
    {
        // License exceptions become a bare TransformerException carrying only the message.
        if (t instanceof ConverterLicenseException)
            return new TransformerException(t.getMessage());
        else if (t instanceof TransformerException)
            return (TransformerException)t;
        else if (t.getCause() instanceof TransformerException)
            return (TransformerException)t.getCause();
        else
            return new TransformerException(Translate.format(
                "convImpl.Error",getMessage(t)),t);
    }

    /**
     * Wrap the given Throwable as a XMLStreamException if necessary.
     */
    public static XMLStreamException wrapAsXMLStreamException(Throwable t)
    {
        if (t instanceof ConverterLicenseException) {
            return new XMLStreamException(t.getMessage());
        } else if (t instanceof XMLStreamException)
            return (XMLStreamException)t;
        else if (t.getCause() instanceof XMLStreamException)
            return (XMLStreamException)t.getCause();

        return new XMLStreamException(Translate.format(
            "convImpl.Error",getMessage(t)),t);
    }

    /**
     * Wrap a Throwable (either an Exception or Error) as a SAXException if
     * it isn't already.
     */
    public static SAXException wrapAsSAXException(Throwable t)
    {
        String message;
        Exception exception;
        // An existing SAXException is returned before the license check, so a license exception
        // nested inside one passes through unchanged.
        if (t instanceof SAXException)
            return (SAXException)t;
        else if (t.getCause() instanceof SAXException)
            return (SAXException)t.getCause();
        else if (t instanceof ConverterLicenseException)
        {
            // Rebuilt from the message alone so the license cause chain is not carried into the
            // SAX exception.
            t = new ConverterLicenseException(t.getMessage());
            message = t.getMessage();
        }
        else
            message = Translate.format("convImpl.Error",getMessage(t));
        // SAXException holds an Exception, so an Error is boxed in a plain Exception that keeps it
        // as cause.
        if (t instanceof Exception)
            exception = (Exception)t;
        else
            exception = new Exception(message,t);
        SAXException se = new SAXException(message,exception);

        // Make sure the cause is set if the constructor didn't set it.
        if (se.getCause() == null)
            se.initCause(t);
        return se;
    }

    /**
     * Wrap a Throwable (either an Exception or Error) as a SAXParseException if
     * it isn't already.
     */
    public static SAXParseException wrapAsSAXParseException(Throwable t)
    {
        if (t instanceof ConverterLicenseException) {
            // An empty LocatorImpl is used because no document position is known here.
            return new SAXParseException(t.getMessage(), new LocatorImpl());
        } else if (t instanceof SAXParseException) {
            return (SAXParseException)t;
        } else if (t.getCause() instanceof SAXParseException) {
            return (SAXParseException)t.getCause();
        }

        SAXParseException spe = new SAXParseException(Translate.format(
            "convImpl.Error", getMessage(t)), new LocatorImpl());
        spe.initCause(t);
        return spe;
    }

    /**
     * Wrap the given Exception as a RuntimeException if it isn't already.
     */
    public static RuntimeException wrapAsRuntimeException(Exception e)
    {
        if (e instanceof ConverterLicenseException)
            return new RuntimeException(e.getMessage());
        else if (e instanceof RuntimeException)
            return (RuntimeException)e;
        else if (e.getCause() instanceof RuntimeException)
            return (RuntimeException)e.getCause();

        return new RuntimeException(Translate.format(
            "convImpl.Error", getMessage(e)), e);
    }

    /**
     * Wrap the given Exception as an InternalConverterError if it isn't
     * already.
     */
    public static InternalConverterError wrapAsInternalConverterError(Exception e)
    {
        if (e instanceof ConverterLicenseException)
            return new InternalConverterError(e.getMessage());
        else if (e instanceof InternalConverterError)
            return (InternalConverterError)e;
        else if (e.getCause() instanceof InternalConverterError)
            return (InternalConverterError)e.getCause();

        return new InternalConverterError(Translate.format(
            "convImpl.Error",getMessage(e)), e);
    }

    /**
     * Wrap the current Throwable (either an Exception or Error) as an
     * EDIConverterException if it isn't already, return the original Exception
     * if it is.
     */
    public static EDIConverterException wrapAsEDIConverterException(Throwable t)
    {
        // All InvocationTargetException layers are stripped first so reflective calls surface the
        // exception actually thrown.
        while (t instanceof java.lang.reflect.InvocationTargetException)
            t = ((java.lang.reflect.InvocationTargetException)t).getCause();
        if (t instanceof EDIConverterException)
            return (EDIConverterException)t;
        if (t.getCause() instanceof EDIConverterException)
            return (EDIConverterException)t.getCause();
        if (t instanceof java.lang.NoSuchMethodException)
            return new EDIConverterException("NoSuchMethodException:",t);
        return new EDIConverterException(t);
    }

    /**
     * Unwrap instantiation exceptions that are the likely result of a
     * reflection error.
     * The InstantiationException is thrown by the newInstance() method when
     * it tries to construct an instance of the desired object class, but gets
     * an exception.  The underlying exception is nested inside this exception
     * and retrievable through the getCause() method.
     */
    public static Exception unwrapInstantiationException(InstantiationException e)
    {
        Throwable t = e.getCause();
        // With no cause, the InstantiationException itself is returned.
        if (t == null)
            t = e;
        if (t instanceof Exception)
            return (Exception)t;
        // An Error cause is boxed so callers always receive an Exception with the same message.
        return new Exception(t.getMessage(),t);
    }

    /**
     * NullPointerException with no message gives "java.lang.NullPointerException";
     * IllegalStateException("bad") gives "java.lang.IllegalStateException: bad"; IOException("x")
     * gives "x".
     */
    private static String getMessage(Throwable t)
    {
        String msg = t.getMessage();
        if (msg == null)
            return t.getClass().getName();
        else if (t instanceof RuntimeException)
            return t.getClass().getName() + ": " + msg;
        else
            return msg;
    }

    /**
     * Get the converter error code associated with this exception, if available.
     */
    @Override
    public String getErrorCode()
    {
        return m_errorCode;
    }

    /**
     * Set the converter error code that is associated with this exception.
     */
    public void setErrorCode(String code)
    {
        m_errorCode = code;
    }

    /**
     * Save error details to an XML writer (as an element named by tag).
     * Useful for saving exception details with a record processing error.
     */
    public void writeToXML(XWriter xw,String tag) throws Exception
    {
        // A null writer writes nothing and raises no error.
        if (xw == null)
            return;
        xw.startElement(tag);
        // A null or empty code leaves out the ErrorCode element entirely.
        simpleElement(xw,"ErrorCode",getErrorCode());
        // Convert internal CR/LFs to conventional LF.
        simpleElement(xw,"ErrorText",getMessage().replace("\r\n","\n"));
        xw.endElement();
    }
    /**
     * Write a simple Element to an XWriter.
     */
    protected void simpleElement(XWriter xw,String name,String value)
        throws Exception
    {
        // Empty values produce no element at all, not an empty one.
        if (value == null || value.length() == 0)
            return;
        xw.startElement(name);
        xw.characters(value);
        xw.endElement();
    }
}
