package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

import org.xml.sax.Attributes;

/**
 * Base of the dialect handlers that turn the XML form of segments back into EDI. The
 * {@link Handler} feeds it the elements of the segments with their logical depth in
 * {@link #m_depth}: 1 is the root element, 2 a segment, 3 a field, 4 a component and 5 a
 * subcomponent. Loop elements come to {@link #handleStartLoop} and {@link #handleEndLoop}.
 */
public abstract class HandlerBase {

    /** Logical depth of the element being handled. */
    protected int m_depth;

    protected EDI m_edi;
    protected Dialect m_dialect;
    protected DialectHelper m_dialectHelper;

    /** Where the EDI is written. */
    protected UnoWriter m_output;

    /** The last segment started. */
    protected Segment m_lastSegment;

    /** Whether values come from the value attribute instead of the element text. */
    protected boolean m_valueInAttribute;

    /** The buffer collecting the text of a value, null while no value is collected. */
    protected StrBuilder m_chars;

    /** The buffer that m_chars is set to when a value is collected. */
    protected StrBuilder m_charbuffer;

    /** Number of digits of each level number in element names. */
    protected int m_tagDigits;

    public HandlerBase(EDI edi, Dialect dialect) throws IOException {
        m_edi = edi;
        m_dialect = dialect;
        m_dialectHelper = dialect.getDialectHelper();
        m_output = edi.getNativeOutput();
        m_valueInAttribute = edi.getValueLocation() == EDI.VALUE_TO_ATTRIBUTE;
        m_charbuffer = new StrBuilder();
        m_tagDigits = m_dialectHelper.getTagDigits();
    }

    public DialectHelper getDialectHelper() {
        return m_dialectHelper;
    }

    /**
     * Handles the start of an element of a segment, at the depth in {@link #m_depth}.
     */
    public abstract void handleStartElement(String uri, String localName, String qName, Attributes attributes)
            throws Exception;

    /**
     * Handles the end of an element of a segment, at the depth in {@link #m_depth}.
     */
    public abstract void handleEndElement(String uri, String localName, String qName) throws Exception;

    /**
     * Handles the start of a loop element. Loops carry no data of their own: the segments inside
     * them are positioned by the message structure, so by default nothing is done.
     */
    protected void handleStartLoop(String uri, String localName, String qName, Attributes attributes)
            throws Exception {
    }

    /**
     * Handles the end of a loop element; by default nothing is done, as for its start.
     */
    protected void handleEndLoop(String uri, String localName, String qName) throws Exception {
    }

    /**
     * Returns the name without a namespace prefix and without the long name that follows the tag:
     * "N101-EntityIdentifierCode" gives "N101".
     */
    public static String prefixOnly(String name) {
        if (name == null) {
            return null;
        }
        int colon = name.indexOf(':');
        if (colon >= 0) {
            name = name.substring(colon + 1);
        }
        int dash = name.indexOf('-');
        if (dash > 0) {
            name = name.substring(0, dash);
        }
        return name;
    }

    /**
     * Returns the number that an element name gives below its parent. The child is named after its
     * parent followed by its number: "N1" and "N103" give 3, "REF04" and "REF0402" give 2.
     *
     * @return the number, or 0 when the child name does not give one.
     */
    protected int levelNumber(String parentName, String childName) {
        if (parentName == null || childName == null || !childName.startsWith(parentName)) {
            return 0;
        }
        int number = 0;
        int digits = 0;
        for (int i = parentName.length(); i < childName.length(); i++) {
            char c = childName.charAt(i);
            if (c < '0' || c > '9' || digits == 9) {
                break;
            }
            number = number * 10 + c - '0';
            digits++;
        }
        return number;
    }

    /**
     * Returns the text collected for a value and stops collecting.
     */
    protected String getValueFromBuffer() {
        String value = m_chars.toString();
        m_chars = null;
        return value;
    }
}
