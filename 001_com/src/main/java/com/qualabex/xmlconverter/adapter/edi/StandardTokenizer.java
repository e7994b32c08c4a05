package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * StandardTokenizer cuts a delimited segment into tokens: fields by the element separator,
 * repetitions by the repeat separator, components by the component separator and subcomponents by
 * the tertiary separator. A character after the release character is data.
 * <p>
 * Tokens are addressed like the token tree stores them: a field repetition at (pos, rep), a
 * component at (pos, sub, rep) and a subcomponent at (pos, sub, tri, rep). Empty items give no
 * token, except an empty field when the receiver asks for top-level empty tokens.
 */
public class StandardTokenizer implements Tokenizer {

    private EDI m_edi;
    private Dialect m_dialect;
    private String m_name;

    /**
     * End of the zone in which separators count, as an offset into the segment buffer. Characters
     * from here to the end of the buffer belong to the last item as they are. It is the buffer
     * length unless {@link #initTokenize()} moves it.
     */
    protected int m_ze;

    public StandardTokenizer(EDI edi, Dialect dialect) {
        m_edi = edi;
        m_dialect = dialect;
    }

    /**
     * @return the repeat separator of the current segment, '\uffff' for none.
     */
    protected char getRepeat() {
        return getSymbol().peekRepeat();
    }

    /**
     * Called before a segment is tokenized, once its name and {@link #m_ze} are set. Standard
     * segments need nothing more; dialects with special segments override it.
     */
    public void initTokenize() {
    }

    /**
     * @return the name of the segment being tokenized.
     */
    public String getName() {
        return m_name;
    }

    public Symbol getSymbol() {
        return m_edi.getSymbol();
    }

    public EDI getEDI() {
        return m_edi;
    }

    public Dialect getDialect() {
        return m_dialect;
    }

    public void tokenize(Segment sg, TokenReceiver receiver) throws ConverterException {
        StrBuilder data = sg.getBuffer();
        m_name = sg.name();
        if (data == null) {
            return;
        }
        m_ze = data.length();
        initTokenize();

        Symbol symbol = getSymbol();
        char element = symbol.peekElement();
        // HL7 has no release character; its escapes are sequences left to the data types.
        char release = sg._hl7 ? '\uffff' : symbol.peekRelease();
        int length = data.length();
        // The data starts just past the separator that follows the segment tag.
        int start = sg.getDataOffset();
        if (start >= length) {
            return; // only a tag
        }
        int pos = 1;
        if (sg.isMSH()) {
            // MSH-1 is the field separator itself, the character just before the data. MSH-2
            // holds the encoding characters and is taken as it is, up to the next separator.
            if (!emit(sg, receiver, new StandardAddress(1, 1), data.substring(start - 1, start), start - 1, start)) {
                return;
            }
            int end = next(data, element, '\uffff', start, length);
            if (!emit(sg, receiver, new StandardAddress(2, 1), data.substring(start, end), start, end)) {
                return;
            }
            if (end >= length) {
                return;
            }
            start = end + 1;
            pos = 3;
        }
        for (;;) {
            int end = next(data, element, release, start, length);
            if (!field(sg, receiver, data, release, pos, start, end)) {
                return; // the receiver stopped us
            }
            if (end >= length) {
                break;
            }
            start = end + 1;
            pos++;
        }
    }

    /*
     * Tokenizes the field pos found in data from start to end, repetition by repetition.
     */
    private boolean field(Segment sg, TokenReceiver receiver, StrBuilder data, char release, int pos, int start,
            int end) throws ConverterException {
        char repeat = getRepeat();
        int rep = 1;
        for (;;) {
            int e = next(data, repeat, release, start, end);
            if (!repetition(sg, receiver, data, release, pos, rep, start, e)) {
                return false;
            }
            if (e >= end) {
                return true;
            }
            start = e + 1;
            rep++;
        }
    }

    /*
     * Tokenizes one repetition of a field: either one simple value, or its components.
     */
    private boolean repetition(Segment sg, TokenReceiver receiver, StrBuilder data, char release, int pos, int rep,
            int start, int end) throws ConverterException {
        char component = getSymbol().peekComponent();
        int e = next(data, component, release, start, end);
        if (e >= end) {
            // No components: a simple value. Empty ones are sent only to receivers that want them.
            String value = unescape(data, release, start, end);
            if (value.length() == 0 && !receiver.needsTopLevelEmptyTokens()) {
                return true;
            }
            return emit(sg, receiver, new StandardAddress(pos, rep), value, start, end);
        }
        char tertiary = getSymbol().peekTertiary();
        for (int sub = 1;; sub++) {
            if (!component(sg, receiver, data, release, tertiary, pos, sub, rep, start, e)) {
                return false;
            }
            if (e >= end) {
                return true;
            }
            start = e + 1;
            e = next(data, component, release, start, end);
        }
    }

    /*
     * Tokenizes one component: either one value, or its subcomponents. Empty ones give no token.
     */
    private boolean component(Segment sg, TokenReceiver receiver, StrBuilder data, char release, char tertiary,
            int pos, int sub, int rep, int start, int end) throws ConverterException {
        int t = next(data, tertiary, release, start, end);
        if (t >= end) {
            String value = unescape(data, release, start, end);
            return value.length() == 0 || emit(sg, receiver, new StandardAddress(pos, sub, rep), value, start, end);
        }
        for (int tri = 1;; tri++) {
            String value = unescape(data, release, start, t);
            if (value.length() > 0 && !emit(sg, receiver, new StandardAddress(pos, sub, tri, rep), value, start, t)) {
                return false;
            }
            if (t >= end) {
                return true;
            }
            start = t + 1;
            t = next(data, tertiary, release, start, end);
        }
    }

    /*
     * Makes a token, with its runtype when the segment already has its structure, and passes it on.
     */
    private boolean emit(Segment sg, TokenReceiver receiver, StandardAddress a, String value, int start, int end)
            throws ConverterException {
        Runtype rt = null;
        if (sg.structure() != null) {
            rt = sg.structure().any(a.getPos(), a.getSub(), a.getTri());
        }
        return receiver.newEDIToken(new TokenImpl(rt, a, value, start, end));
    }

    /**
     * Finds the next separator in data between from and to. Only separators before {@link #m_ze}
     * count, and a separator right after the release character is data.
     *
     * @return the offset of the separator, or to when there is none.
     */
    private int next(StrBuilder data, char separator, char release, int from, int to) {
        if (separator == '\uffff') {
            return to;
        }
        int limit = Math.min(to, m_ze);
        for (int i = from; i < limit; i++) {
            char c = data.charAt(i);
            if (c == release && release != '\uffff') {
                i++; // the next character is data
            } else if (c == separator) {
                return i;
            }
        }
        return to;
    }

    /*
     * Returns the text from start to end with the release characters taken out.
     */
    private static String unescape(StrBuilder data, char release, int start, int end) {
        if (release == '\uffff') {
            return data.substring(start, end);
        }
        StringBuilder sb = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = data.charAt(i);
            if (c == release && i + 1 < end) {
                c = data.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
