package com.qualabex.xmlconverter.adapter.edi.hl7;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.StandardContext;
import com.qualabex.xmlconverter.adapter.edi.StandardSegment;
import com.qualabex.xmlconverter.adapter.edi.Symbol;
import com.qualabex.xmlconverter.adapter.edi.type.HL7ProtoType;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.DataBuffer;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * HL7 segment. HL7 has no release character, so a delimiter within a value is written as an
 * escape sequence; and the end of a message that the dialect makes up is written as nothing.
 */
public class HL7Segment extends StandardSegment {

    public HL7Segment(Dialect dialect, String name, int segNum) throws ConverterException {
        super(dialect, name, segNum);
    }

    public HL7Segment(Dialect dialect, String name, StrBuilder buffer, int segNum, int lineNum)
            throws ConverterException {
        super(dialect, name, buffer, segNum, lineNum);
    }

    @Override
    protected DataBuffer generateEDI() throws IOException {
        // HL7 messages have no trailer: their made-up end produces no text at all.
        if (HL7.THE_END.equals(name())) {
            return new StrBuilder();
        }
        return super.generateEDI();
    }

    /**
     * Writes a value with its delimiters as escape sequences: \F\ field separator, \S\ component
     * separator, \T\ subcomponent separator, \R\ repetition separator, \E\ escape character, and
     * the segment terminator and line ends by their codes (\X0D\). The sequences that no type reads
     * into characters, such as the formatting commands, are written as they are. An empty value
     * is written as the HL7 null value "" when the empty option says quotes; with the empty option
     * 'e', the null value is written as empty.
     */
    @Override
    protected void escape(String value, StrBuilder buffer, StandardContext context) throws ConverterException {
        if (value.length() == 0) {
            if (m_quotes) {
                buffer.append(HL7ProtoType.NULL);
            }
            return;
        }
        if (m_edi.getHandleHL7Empty() == 'e' && HL7ProtoType.NULL.equals(value)) {
            return;
        }
        Symbol symbol = getSymbol();
        char escape = symbol.peekRelease();
        if (escape == '\uffff') {
            escape = HL7.ESCAPE;
        }
        char segment = symbol.peekSegment();
        char element = symbol.peekElement();
        char component = symbol.peekComponent();
        char repeat = symbol.peekRepeat();
        char tertiary = symbol.peekTertiary();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            char code;
            if (c == escape) {
                int end = HL7ProtoType.keptSequenceEnd(value, i, escape);
                if (end > 0) {
                    buffer.append(value, i, end + 1);
                    i = end;
                    continue;
                }
                code = 'E';
            } else if (c == element) {
                code = 'F';
            } else if (c == component) {
                code = 'S';
            } else if (c == tertiary) {
                code = 'T';
            } else if (c == repeat) {
                code = 'R';
            } else if (c == segment || c == '\r' || c == '\n') {
                // These would end the segment.
                buffer.append(escape).append('X').append(Numbers.toString(c, -16, 2)).append(escape);
                continue;
            } else {
                buffer.append(c);
                continue;
            }
            buffer.append(escape).append(code).append(escape);
        }
    }
}
