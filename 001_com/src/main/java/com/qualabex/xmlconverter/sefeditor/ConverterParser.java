package com.qualabex.xmlconverter.sefeditor;

import com.qualabex.xmlconverter.Converter;
import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.adapter.edi.BackmapContext;
import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.EDIConverterException;
import com.qualabex.xmlconverter.adapter.edi.EDIErrorDetails;
import com.qualabex.xmlconverter.adapter.edi.EDIParserListener;
import com.qualabex.xmlconverter.adapter.edi.Parser;
import com.qualabex.xmlconverter.adapter.edi.SegWrapper;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.adapter.edi.TokenReceiver;
import com.qualabex.xmlconverter.adapter.edi.al3.AL3;
import com.qualabex.xmlconverter.adapter.edi.hl7.HL7;
import com.qualabex.xmlconverter.adapter.edi.telco.TELCO;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.SegmentDetails;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.platform.RawCharset;
import com.qualabex.xmlconverter.utilities.FileHelpers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Callback routines for the SEF Editor.  This class receives
 * data and messages from the parser and sends them along to the SEF Editor.
 *
 * 
 *Different types of packets are built and passed to the ICallback interface.
 *Each packet starts with an operator character (one of the OP_ constants)
 *followed by the packet length, and then the packet data.
 */
public class ConverterParser implements EDIParserListener, TokenReceiver {
    //
    // The callback for this class
    //
    private ICallback m_callback;
    private Parser m_parser;

    private Dialect m_dialect;
    private volatile boolean m_stop;
    private boolean m_busy;

    private String m_charset;
    private boolean m_inMessage;
    private String m_inputUrl;
    private boolean m_fatalThrown;
    private boolean m_ignoreParseErrors;
    private int m_segCounter;
    private int m_lastDeliveredSegment;
    private boolean m_headerContextSent;

    private int m_lastErrorSegment;
    private int m_groupDepth;

    //
    // Buffered packet size above which the packets are flushed.
    //
    private static final int BUFFER_LIMIT = 10000;
    //
    // Buffers to hold the packet data
    //
    private StrBuilder m_msg = new StrBuilder();
    private StrBuilder m_groupBuffer = new StrBuilder();
    private StrBuilder m_backmapBuffer = new StrBuilder();

    public final static int MSG_BASE = 3;
    public final static char OP_PARSE_START = 'A';
    public final static char OP_PARSE_END = 'B';
    public final static char OP_SEPARATORS = 'C';
    public final static char OP_CHARSET = 'D';
    public final static char OP_UNPARSED_DATA = 'E';
    public final static char OP_SEGMENT_DATA = 'F';
    public final static char OP_DATA_TOKEN = 'G';
    public final static char OP_ERROR_TOKEN = 'H';
    public final static char OP_GROUP_START = 'I';
    public final static char OP_GROUP_END = 'J';
    public final static char OP_CONTEXT = 'K';
    public final static char OP_WILDCARD = 'L';


    private static StrBuilder EMPTY_ADDRESS = new StrBuilder(0);


    /**
     * Constructor.
     *
     * @param callback ICallback interface to pass the packets to
     */
    public ConverterParser(ICallback callback) {
        m_callback = callback;
    }

    /**
     * Parse the input and send the resulting packets to the callback.
     *
     * @param inputUrl The URL of the input data.
     * @param converterUrl A URL representing the adapter options for
     * this conversion.
     * @param sefUrl The location of the SEF file, or null.
     * @throws ConverterException
     */
    public void runParser(String inputUrl, String converterUrl, String sefUrl)
            throws ConverterException {
        //
        // Make sure we are not busy before doing the parse
        //
        synchronized (this) {
            if (m_busy) {
                return;
            }
            m_busy = true;
            if (m_stop) {
                return;
            }
        }

        m_inputUrl = inputUrl; //For unparsed data in case of fatal errors
        //
        // The SEF URL is appended to the converter URL (":user=[url]")
        //
        if (sefUrl != null && !sefUrl.isEmpty()) {
            File sef = new File(sefUrl);
            if (!sef.exists()) {
                System.out.println("SEF file does not exist.");
            }
            converterUrl += ":user=" + sefUrl;
        }

        appendPacket(OP_PARSE_START, AdapterBase.parseConfig(null, converterUrl).getProperty("encoding", ""));
        flushPackets();
        try {
            //
            // Create the converterUrl to XML converter
            //
            StreamSource source = new StreamSource(inputUrl);
            SAXResult result = new SAXResult(new DefaultHandler());
            Converter converter = new ConverterFactory().newConvertToXML(converterUrl);
            converter.getConfiguration().setConverterListener(this);
            converter.convert(source, result);

        } catch (ConverterStopException e) {
        } catch (ConverterException ce) {
            if (!m_stop && !m_fatalThrown) {
                fatalError(ce);
            }
        } finally {
            //
            // Pick up any unconsumed data
            //
            try {
            if (m_dialect != null && m_lastDeliveredSegment < m_lastErrorSegment) {
                for (int nextSegnum = m_lastDeliveredSegment + 1; nextSegnum <= m_lastErrorSegment; nextSegnum++) {
                    notifyWriteXML(new Segment.UnparsedSegment(m_dialect, new StrBuilder("        "), "   ", nextSegnum, 0));
                }
            }
            try {
                StrBuilder undeliveredData = getUnusedData(false);
                if (undeliveredData.length() > 0) {
                    appendPacket(OP_UNPARSED_DATA, undeliveredData);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();	// Weak, but what's the alternative?
            }
            while (m_groupDepth > 0) {
                pop(m_lastDeliveredSegment, 'Z');
            }
            if (m_dialect != null) {
                separators(m_dialect.notifySeparators());
            }
            } catch (ConverterStopException e) {
            }
            appendPacket(OP_PARSE_END, "");
            flushPackets();
        }

    }


    /**
     * Cancel the parser.  This method may be called from another thread.
     */
    public void cancel() {
        synchronized (this) {
            m_stop = true;
        }
    }

    /**
     * Start a new packet in a buffer
     *
     * @param op operator character
     * @param payloadLen length of the payload (packet length minus header)
     */
    private void startPacket(char op, int payloadLen) {
        if (m_msg.length() > BUFFER_LIMIT && m_headerContextSent) {
            flushPackets();
        }
        startPacket(m_msg, op, payloadLen);
    }

    /**
     * Start a new packet in a buffer
     *
     * @param op operator character
     * @param payloadLen length of the payload (packet length minus header)
     */
    private void startPacket(StrBuilder buf, char op, int payloadLen) {
        buf.append(op);
        buf.appendInteger(payloadLen + MSG_BASE);
    }

    private void appendPacket(char op, CharSequence payload) {
        if (m_msg.length() > BUFFER_LIMIT && m_headerContextSent) {
            flushPackets();
        }
        m_msg.append(op);
        m_msg.appendInteger(MSG_BASE + payload.length());
        m_msg.append(payload);
    }

    private void flushPackets() {
        if (m_callback != null) {
            m_callback.parserCallback(m_callback.getID(), m_msg.getInternalArray(), m_msg.length());
        }
        m_msg.setLength(0);
    }


    /**
     * Set the dialect.  The parser calls this routine.
     *
     * @param dialect the Dialect object of the converterUrl being parsed.
     */
    @Override
    public void setDialect(Dialect dialect) throws ConverterException {
        m_dialect = dialect;
        m_parser = dialect.getParser();
    }

    /**
     * Notification that a new segment has been read.  The parser calls
     * this routine for every segment.  This routine exists to tell the
     * SEF editor on which line of the input the data token notification
     * belongs to.
     *
     * @param segNum The segment number.
     */
    @Override
    public void notifyNewSegment(int segNum) {
        m_segCounter = segNum;
    }

    /**
     * Supply information about a crack segment for XML production.
     *
     * @param sg the Segment.  The segment may be a standard segment, a
     *           dialect specific segment, or a special code to pass data
     *           from the pre-parse phase.
     */
    @Override
    public void notifyWriteXML(Segment sg) throws ConverterException {
        //
        // Make sure the parse wasn't cancelled.
        //
        if (m_stop) {
            throw new ConverterStopException();
        }

        //
        // Throw out ignored segments
        //
        if (m_dialect != null && sg.name().equals(m_dialect.getIgnoredSegment())) {
            return;
        }

        //
        // Do some verification!
        //
        if (sg.getSegNum() != m_lastDeliveredSegment + 1) {
            throw new RuntimeException("Internal Error, expected segnum " + ((m_lastDeliveredSegment + 1) + " got " + sg.getSegNum()));
        }
        if (sg.getBuffer() == null) {
            return;
        }
        m_lastDeliveredSegment = sg.getSegNum();
        m_segCounter = sg.getSegNum();

        appendSegmentPacket(sg);	// Segment data
        appendGroupBuffer();

        //
        // Re-parse the segment to create data tokens.  Temporarily, when
        // reparsing the segment, errors are discarded.  The re-parse
        // serves the purpose of getting back mapping information, not
        // trapping errors.
        //
        if (sg.isReparseable()) {
            m_ignoreParseErrors = true;
            m_dialect.getEDI().getEDITokenizer().tokenize(sg, this);
            m_ignoreParseErrors = false;
        }
    }

    private void appendSegmentPacket(Segment seg) {
        StrBuilder segAddress = seg.getSegAddress();
        if (segAddress == null) {
            segAddress = EMPTY_ADDRESS;
        }
        int totLen = 3 + segAddress.length() + 1 + seg.name().length() + 2 + 1 + seg.getBuffer().length();
        startPacket(OP_SEGMENT_DATA, totLen);
        m_msg.appendInteger(seg.getSegNum());
        m_msg.appendShortInteger(segAddress.length());
        m_msg.append(segAddress);
        m_msg.appendShortInteger(seg.name().length());
        m_msg.append(seg.name());
        m_msg.appendInteger(seg.getBuffer().length());
        //
        // Length of the segment name within the raw data, which depends on the dialect
        //
        int segNameLen = 0;
        if (seg.dialect() instanceof AL3) {
            segNameLen = seg.name().length() == 0 || "1234".indexOf(seg.name().charAt(0)) > -1 ? 10 : 30;
            if (seg.getBuffer().length() < 30) {
                segNameLen = 10;
            }
            if (seg.getBuffer().length() < 10) {
                segNameLen = 4;
            }
            if (seg.getBuffer().length() < 4) {
                segNameLen = 0;
            }
        } else if (seg.dialect() instanceof TELCO) {
            StrBuilder sb = seg.getBuffer();
            if (sb.length() >= 5 && seg.name().length() >= 3) {
                if (sb.charAt(0) == '\u001C' && sb.charAt(1) == "AM".charAt(0) && sb.charAt(2) == "AM".charAt(1) && seg.name().charAt(0) == 'S' && sb.charAt(3) == seg.name().charAt(1) && sb.charAt(4) == seg.name().charAt(2)) {
                    segNameLen = seg.name().length() + 2;
                }
            }
        } else {
            if (seg.getBuffer().indexOf(seg.name()) == 0) {
                segNameLen = seg.name().length();
            }
        }
        m_msg.appendShortInteger(segNameLen);
        m_msg.append(seg.getBuffer());
    }

    /**
     * Notification that a wildcard-matching loop has been encountered.
     */
    @Override
    public void notifyWildcardMatch() {
        appendPacket(OP_WILDCARD, "");
    }

    /**
     * Return true if the listener wants top-level EDI tokens, not only
     * tokens for data field components.
     * <p>
     * If this method returns true, the method {@link #newEDIToken}
     * will be fed with such top-level tokens.
     *
     * @return true if the listener wants top-level EDI tokens.
     */
    @Override
    public boolean needsTopLevelEmptyTokens() {
        return true;
    }

    /**
     * Receives tokens from the tokenizer.  Only data tokens are sent
     * along as packets; other tokens are skipped.
     *
     * @param t a EDI token.
     * @return True continues tokenization of this segment
     */
    @Override
    public boolean newEDIToken(Token t) {
        //
        // Stop the parse, if requested
        //
        if (m_stop) {
            throw new ConverterStopException();
        }

        String value = t.getValue();
        if (value == null) {
            value = "";
        }
        Address backmapAddress = t.getBackmapAddress();
        int dataTokenLength = 8 + backmapAddress.getBinaryBackmapLength() + value.length();
        if (!t.isDataToken()) {
            return true;
        }

        //
        // Create a new packet
        //
        startPacket(m_msg, OP_DATA_TOKEN, dataTokenLength);
        m_msg.appendInteger(m_segCounter);	// Used for PLO mapping
        m_msg.appendInteger(t.getStartCol());
        m_msg.append("\0");				// Used for PLO data tokens
        m_msg.append("\0"); 		  	// Used for PLO data tokens
        if (t.getStartCol() == t.getEndCol()) {
            m_msg.appendInteger(t.getEndCol() + 1);
        } else {
            m_msg.appendInteger(t.getEndCol());
        }
        backmapAddress.appendBinaryBackmapInfo(m_msg);
        m_msg.append(value);

        return true;
    }

    /**
     * Receives the name of the character set in use.  A packet is sent
     * only when the character set changes.
     *
     * @param charsetName the name of the character set
     */
    @Override
    public void charset(String charsetName) {
        if (m_stop) {
            throw new ConverterStopException();
        }
        if (m_charset != null && m_charset.equals(charsetName)) {
            return;
        }
        m_charset = charsetName;
        appendPacket(OP_CHARSET, charsetName);
    }

    /**
     * Receives the separator characters of the input.
     *
     * @param separatorChars the separator characters, or null
     */
    @Override
    public void separators(char[] separatorChars) {
        if (m_stop) {
            throw new ConverterStopException();
        }
        if (separatorChars != null) {
            startPacket(m_msg, OP_SEPARATORS, separatorChars.length);
            m_msg.append(separatorChars, 0, separatorChars.length);
        }
    }

    @Override
    public void errorOccurred() {
        if (m_stop) {
            throw new ConverterStopException();
        }
        startPacket(m_msg, OP_ERROR_TOKEN, 0);
    }

    @Override
    public void startInterchange(SegmentDetails details) {
        push("", 'I');
    }

    @Override
    public void startGroup(SegmentDetails details) {
        push("", 'G');
    }

    @Override
    public void startMessage(SegmentDetails details) {}

    @Override
    public void startLoop(boolean subordinate, String name, String label, int index) {
        if (!subordinate) {
            push("", 'L');
        }
    }

    @Override
    public void endLoop(boolean subordinate) {
        if (!subordinate) {
            pop(m_segCounter - 1, 'L');
        }
    }

    @Override
    public void endMessage(SegmentDetails details) {
        if (m_inMessage) {
            pop(m_segCounter, 'M');
        }
        m_inMessage = false;
    }

    @Override
    public void endGroup(SegmentDetails details) {
        pop(m_segCounter, 'G');
    }

    @Override
    public void endInterchange(SegmentDetails details) {
        if (m_inMessage) {
            pop(m_segCounter, 'M');
        }
        m_inMessage = false;
        pop(m_segCounter, 'I');
    }

    /**
     * Open a new group level.  The packet is buffered until the next
     * segment or group end is delivered.
     */
    private void push(String transactionName, char reason) {
        if (m_stop) {
            throw new ConverterStopException();
        }
        m_groupDepth++;
        if (transactionName == null) {
            transactionName = "";
        }
        startPacket(m_groupBuffer, OP_GROUP_START, 5 + transactionName.length());
        m_groupBuffer.appendInteger(m_segCounter);
        m_groupBuffer.appendShortInteger(m_groupDepth);
        m_groupBuffer.appendShortInteger(transactionName.length());
        m_groupBuffer.append(transactionName);
        m_groupBuffer.append(reason);
    }

    private void pop(int segmentNumber, char reason) {
        if (m_stop) {
            throw new ConverterStopException();
        }
        appendGroupBuffer();
        startPacket(OP_GROUP_END, 4);
        m_msg.appendInteger(segmentNumber);
        m_msg.appendShortInteger(m_groupDepth);
        m_msg.append(reason);
        m_groupDepth--;
    }

    private void appendGroupBuffer() {
        if (m_groupBuffer.length() > 0) {
            m_msg.append(m_groupBuffer);
            m_groupBuffer.setLength(0);
        }
    }

    /**
     * Receives information when an input character can't be handled properly by the current encoding
     * scheme.
     *
     * @param chr	 The character which is causing the problem.
     * @param coding The name of the coding scheme that is currently in use.
     * @return -1, the character is never accepted.
     */
    @Override
    public int invalidCharacter(char chr, String coding) {
        //
        // Stop the parse, if requested
        //
        if (m_stop) {
            throw new ConverterStopException();
        }
        return -1;
    }

    /**
     * Process an EDI segment (data or control).  Nothing is done here
     * apart from checking for a cancelled parse.
     *
     * @param seg the details of the parsed segment.
     */
    @Override
    public void processSegment(SegmentDetails seg) {
        //
        // Stop the parse, if requested
        //
        if (m_stop) {
            throw new ConverterStopException();
        }
    }

    /**
     * Notification that a new message/transaction starts.
     */
    @Override
    public void notifyMessageStart() {
        String type = m_dialect.getMessageType();
        //
        // HL7 message types are shown with '^' instead of '_'.
        //
        if (m_dialect instanceof HL7) {
            type = type.replace('_', '^');
        }
        contextPacket(m_dialect.getName(), m_dialect.getExternalVersion(), type);
        push(m_dialect.getMessageType(), 'S');
        m_inMessage = true;
        m_headerContextSent = true;
    }

    private void contextPacket(String dialect, String verRel, String message) {
        if (verRel == null) {
            verRel = "";
        }
        if (message == null) {
            message = "";
        }

        int segNum;
        StrBuilder buf;
        if (!m_headerContextSent) {
            segNum = 1;
            buf = new StrBuilder();
        } else {
            segNum = m_segCounter;
            buf = m_msg;
        }

        String okvers = m_dialect.getAcceptableVersions(message);
        okvers = okvers.replace(',', '\u0000');
        okvers = okvers + '\u0000';

        int payloadLen = 3 + dialect.length() + 1 + verRel.length() + 1 + message.length() + 1 + okvers.length();
        startPacket(buf, OP_CONTEXT, payloadLen);
        buf.appendInteger(segNum);
        buf.appendShortInteger(dialect.length());
        buf.append(dialect);
        buf.appendShortInteger(verRel.length());
        buf.append(verRel);
        buf.appendShortInteger(message.length());
        buf.append(message);
        buf.appendShortInteger(okvers.length());
        buf.append(okvers);

        if (!m_headerContextSent) {
            m_callback.parserCallback(m_callback.getID(), buf.getInternalArray(), buf.length());
            m_headerContextSent = true;
        }

    }

    /**
     * The listener is informed that a codelist value encountered during parsing isn't
     * recognized.
     *
     * @param segment The name of the segment
     * @param pos	  The position of the field where the value occurred
     * @param sub	  The subfield position
     * @param tri	  The lower level subfield position
     * @param rep	  For repeated fields, which value is being used
     * @param element The name of the element being looked up
     * @param item	  The value being looked up
     * @throws ConverterStopException
     * @return always <code>null</code>.
     */
    @Override
    public String unknownCodelistValue(String segment, int pos, int sub, int tri, int rep, String element, String item) {
        //
        // Stop the parse, if requested
        //
        if (m_stop) {
            throw new ConverterStopException();
        }
        return null;
    }

    /**
     * Receive notification of an error.
     *
     * @param e The error description.
     */
    @Override
    public void error(ConverterException e) throws ConverterException {
        //
        // Stop the parse, if requested
        //
        if (m_stop) {
            throw new ConverterStopException();
        }
        //
        // Ignore parse errors when parsing tokens
        //
        if (m_ignoreParseErrors) {
            return;
        }
        errorCallback('E', e);
    }

    /**
     * Receive notification of a non-recoverable error.
     *
     * @param e The error description.
     */
    @Override
    public void fatalError(ConverterException e) throws ConverterException {
        //
        // Stop the parse, if requested
        //
        if (m_stop) {
            throw new ConverterStopException();
        }
        //
        // Ignore parse errors when parsing tokens
        //
        if (m_ignoreParseErrors) {
            return;
        }

        //
        // Only the first fatal error is handled.
        //
        if (m_fatalThrown) {
            return;
        }
        m_fatalThrown = true;

        //
        // Pick up segment data if there is any.
        //
        if (m_parser != null) {
            while (true) {
                SegWrapper segWrapper = m_parser.peekSegment(m_lastDeliveredSegment + 1);
                if (segWrapper == null) {
                    break;
                }
                Segment sg = segWrapper.getSegment();
                if (sg == null) {
                    sg = new Segment.UnparsedSegment(m_dialect, segWrapper.getBuffer(), "", m_lastDeliveredSegment + 1, 0);
                }
                notifyWriteXML(sg);
            }
        }
        StrBuilder undeliveredData = getUnusedData(true);
        Segment.UnparsedSegment segment = new Segment.UnparsedSegment(m_dialect, undeliveredData, "", m_lastDeliveredSegment + 1, 0);

        if (e instanceof EDIConverterException) {
            EDIConverterException ece = (EDIConverterException) e;
            if (ece.getErrorLine() <= 0) {
                ece.setSegment(segment);
            }
            errorCallback('F', e);
        } else {
            ConverterException edice;
            if (m_dialect != null && m_dialect.getEDI() != null) {
                StringWriter wtr = new StringWriter();
                PrintWriter pwtr = new PrintWriter(wtr);
                e.printStackTrace(pwtr);
                pwtr.flush();
                edice = m_dialect.getEDI().errorBuilder(82, m_dialect.getEDI().getContext(), 'E', e, wtr.toString(), null, null, null, null);
            } else {
                String errorMessage = e.getClass().getName() + ": " + e.getMessage();
                edice = new EDIConverterException(errorMessage, e, null);
            }
            edice.setSegment(segment);
            errorCallback('F', edice);
        }
        notifyWriteXML(segment);
    }

    /**
     * Return the data not yet delivered by the parser, or the start of the
     * input if no parser is available.
     *
     * @param cleanUp passed on to the parser.
     */
    private StrBuilder getUnusedData(boolean cleanUp)
            throws ConverterException {
        StrBuilder undeliveredData = null;
        InputStream is = null;
        try {
            if (m_parser != null) {
                undeliveredData = m_parser.getUndeliveredData(cleanUp);

            } else {
                is = new ConverterFactory().newResolver().createInputStream(m_inputUrl, null);
                Reader isr = new InputStreamReader(is, new RawCharset());
                char[] cbuf = new char[20000];
                int actual = FileHelpers.fullRead(isr, cbuf, 0, cbuf.length);
                undeliveredData = new StrBuilder(cbuf, 0, actual);
            }
        } catch (Exception e) {
            ConverterException nested = ConverterException.wrapAsConverterException(e);
            nested.setNestedFatalException();
            throw nested;
        } finally {
            FileHelpers.closeQuietly(is);
        }
        return undeliveredData;
    }

    /**
     * Receive notification of a warning.
     *
     * @param e The warning description.
     */
    @Override
    public void warning(ConverterException e) throws ConverterException {
        //
        // Stop the parse, if requested
        //
        if (m_stop) {
            throw new ConverterStopException();
        }
        //
        // Ignore parse errors when parsing tokens
        //
        if (m_ignoreParseErrors) {
            return;
        }
        errorCallback('W', e);
    }

    private void errorCallback(char errorLevel, ConverterException e) {
        EDIErrorDetails errDetails = e;
        String errorCodeAsString = errDetails.getErrorCode();
        m_lastErrorSegment = Math.max(m_lastErrorSegment, errDetails.getLine());
        m_backmapBuffer.setLength(0);
        if (errDetails.getSegmentObj() != null && errDetails.getErrorContext() instanceof BackmapContext) {
            errDetails.getSegmentObj().appendBackmapValue(m_backmapBuffer, (BackmapContext) errDetails.getErrorContext());
        }

        int totLength = 17 + errorCodeAsString.length() + errDetails.getMessage().length() + m_backmapBuffer.length();

        String corrections = EDI.getErrorCorrectionString(errDetails.getError());
        totLength += 1 + corrections.length();

        StrBuilder supplemental = errDetails.getSupplementalInfo();
        totLength += 2 + supplemental.length();

        startPacket(m_msg, OP_ERROR_TOKEN, totLength);
        int errorLine = errDetails.getErrorLine();
        int startCol = errDetails.getOffset() + 1;
        int endCol = errDetails.getEndOffset() + 1;
        m_msg.appendInteger(errorLine);
        m_msg.appendInteger(startCol);
        m_msg.appendInteger(errorLine);
        m_msg.appendInteger(endCol);
        m_msg.appendShortInteger(errDetails.getError());
        m_msg.append(errorLevel);
        m_msg.appendShortInteger(errorCodeAsString.length());
        m_msg.append(errorCodeAsString);
        m_msg.appendInteger(errDetails.getMessage().length());
        m_msg.append(errDetails.getMessage());
        m_msg.appendShortInteger(corrections.length());
        m_msg.append(corrections);
        m_msg.appendInteger(supplemental.length());
        m_msg.append(supplemental);
        m_msg.appendInteger(errDetails.getSegmentLength());
        m_msg.appendInteger(m_backmapBuffer.length());
        m_msg.append(m_backmapBuffer);
    }

}
