package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.ConverterContext;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * An error found in EDI data, with the details an acknowledgment or error report needs: the
 * segment, the data element and its value, the dialect and message, and the dialect's own
 * ("native") error code. The EDI adapter fills them in as it builds the exception.
 */
public class EDIConverterException extends ConverterException {

    private static final long serialVersionUID = -4520373617620946913L;

    private EDIContext m_context;
    /** Address of the data element, null when the error is on the segment. */
    private Address m_address;

    private String[] m_parameters;
    private String m_transactionSet;
    private String m_version;
    private Dialect m_dialect;
    private String m_dialectName;
    private String m_messageVersion;
    private String m_messageRelease;
    private int m_offset = -1;
    private int m_dataLine;
    private int m_line;
    private String m_loopName;
    private Segment m_segment;
    private String m_segmentName;
    private StrBuilder m_segmentText;
    private Token m_token;
    private String m_data;
    private String m_element;
    private int m_error;
    private char m_severity = 'E';
    private String m_nativeTable;
    private String m_nativeCode;

    /**
     * @param msg     the message
     * @param context where the error is, or null
     */
    public EDIConverterException(String msg, EDIContext context) {
        super(msg);
        setContext(context);
    }

    public EDIConverterException(String msg, Throwable cause, EDIContext context) {
        super(msg, cause);
        setContext(context);
    }

    public EDIConverterException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Takes the message of the cause, or its class name when it has none.
     */
    public EDIConverterException(Throwable cause) {
        super(cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage(), cause);
    }

    private void setContext(EDIContext context) {
        m_context = context;
        if (context != null) {
            m_segment = context.getSegment();
            if (context.hasTokenAddress()) {
                m_address = context.getAddress();
            }
        }
    }

    /**
     * Keeps the arguments of the message, which {@link #getSupplementalInfo()} returns.
     */
    public void setParameters(String[] parameters) {
        m_parameters = parameters;
    }

    public void setTransactionSet(String transactionSet) {
        m_transactionSet = transactionSet;
    }

    /**
     * Sets the message version, in place of the one the dialect gives.
     */
    public void setVersion(String version) {
        m_version = version;
    }

    /**
     * Keeps the dialect with its name, and the message version and release in force.
     */
    public void setDialect(Dialect dialect) {
        m_dialect = dialect;
        m_dialectName = dialect.getName();
        VersionInfo versionInfo = dialect.getVersionInfo();
        if (versionInfo != null) {
            m_messageVersion = versionInfo.intToExt(versionInfo.getMessageVersion());
            m_messageRelease = versionInfo.intToExt(versionInfo.getMessageRelease());
        }
    }

    public void setOffset(int offset) {
        m_offset = offset;
    }

    public void setDataLine(int dataLine) {
        m_dataLine = dataLine;
    }

    public void setLine(int line) {
        m_line = line;
    }

    public void setLoopName(String loopName) {
        m_loopName = loopName;
    }

    /**
     * Keeps the text of a segment that was not parsed.
     */
    public void setSegment(StrBuilder text) {
        m_segmentText = text;
    }

    @Override
    public void setSegment(Segment seg) {
        m_segment = seg;
    }

    /**
     * Names the segment when neither it nor its text is at hand.
     */
    public void setSegment(String name) {
        m_segmentName = name;
    }

    /**
     * Keeps the token of the faulty data, whose columns give the offsets.
     */
    public void setToken(Token token) {
        m_token = token;
    }

    public void setData(String data) {
        m_data = data;
    }

    public void setElement(String element) {
        m_element = element;
    }

    public void setError(int error) {
        m_error = error;
    }

    /**
     * @param severity 'W' warning, 'E' error or 'F' fatal error
     */
    public void setSeverity(char severity) {
        m_severity = severity;
    }

    /**
     * Sets the dialect's own code of the error and the code table it is from.
     */
    public void setNativeError(String table, String code) {
        m_nativeTable = table;
        m_nativeCode = code;
    }

    /**
     * Sets the error code from the severity and the error number: "DDEE0060" for error 60.
     */
    public void calculateErrorCode() {
        setErrorCode("DDE" + m_severity + Numbers.toString(m_error, 10, 4));
    }

    @Override
    public int getError() {
        return m_error;
    }

    public char getSeverity() {
        return m_severity;
    }

    @Override
    public ConverterContext getErrorContext() {
        return m_context;
    }

    /**
     * @return the line set, else the segment number.
     */
    @Override
    public int getErrorLine() {
        return m_line > 0 ? m_line : getSegmentNumber();
    }

    @Override
    public int getLine() {
        return m_line;
    }

    @Override
    public int getDataLine() {
        return m_dataLine;
    }

    /**
     * @return the start column of the token, else the offset set, else 0.
     */
    @Override
    public int getOffset() {
        if (m_token != null && m_token.getStartCol() >= 0) {
            return m_token.getStartCol();
        }
        return m_offset >= 0 ? m_offset : 0;
    }

    /**
     * @return the end column of the token, else the start offset.
     */
    @Override
    public int getEndOffset() {
        if (m_token != null && m_token.getStartCol() >= 0) {
            return m_token.getEndCol();
        }
        return getOffset();
    }

    @Override
    public int getSegmentNumber() {
        if (m_segment != null) {
            return m_segment.getSegNum();
        }
        return m_context != null ? m_context.getSegnum() : 0;
    }

    /**
     * @return the segment name: that of the segment, else the one set, else the context's.
     */
    @Override
    public String getSegment() {
        if (m_segment != null) {
            return m_segment.name();
        }
        if (m_segmentName != null) {
            return m_segmentName;
        }
        return m_context != null ? m_context.getSegmentName() : null;
    }

    @Override
    public Segment getSegmentObj() {
        return m_segment;
    }

    /**
     * @return the length of the segment text, 0 when there is none.
     */
    @Override
    public int getSegmentLength() {
        if (m_segment != null && m_segment.getBuffer() != null) {
            return m_segment.getBuffer().length();
        }
        return m_segmentText != null ? m_segmentText.length() : 0;
    }

    /**
     * @return the arguments of the message, each ended by a NUL character; an absent one is empty.
     */
    @Override
    public StrBuilder getSupplementalInfo() {
        StrBuilder sb = new StrBuilder();
        if (m_parameters != null) {
            for (String p : m_parameters) {
                if (p != null) {
                    sb.append(p);
                }
                sb.append('\u0000');
            }
        }
        return sb;
    }

    public String getTransactionSet() {
        return m_transactionSet;
    }

    /**
     * @return the dialect name, or null.
     */
    public String getDialect() {
        return m_dialectName;
    }

    public Dialect getDialectObj() {
        return m_dialect;
    }

    /**
     * @return the version set, else the dialect's message version; "" when there is none.
     */
    public String getMessageVersion() {
        String version = m_version != null ? m_version : m_messageVersion;
        return version == null ? "" : version;
    }

    /**
     * @return the dialect's message release, "" when there is none.
     */
    public String getMessageRelease() {
        return m_messageRelease == null ? "" : m_messageRelease;
    }

    public String getLoopName() {
        return m_loopName;
    }

    public String getData() {
        return m_data;
    }

    public String getElement() {
        return m_element;
    }

    /**
     * @return the position of the data element in the segment, 0 for an error on the segment.
     */
    public int getElementPosition() {
        return m_address == null ? 0 : m_address.getPos();
    }

    /**
     * @return the position of the component, 0 for none.
     */
    public int getSubElementPosition() {
        return m_address == null ? 0 : m_address.getSub();
    }

    /**
     * @return the repetition of the data element, 0 for an error on the segment.
     */
    public int getRepetition() {
        return m_address == null ? 0 : m_address.getRep1();
    }

    public String getNativeTable() {
        return m_nativeTable;
    }

    public String getNativeCode() {
        return m_nativeCode;
    }
}
