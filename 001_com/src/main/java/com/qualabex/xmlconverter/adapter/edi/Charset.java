package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.Is;

import java.nio.charset.CharsetEncoder;

/**
 * The character repertoire that the EDI data keeps to (not a java.nio charset). A repertoire is
 * named by a letter:
 * <ul>
 * <li>A to L, W, X and Y are the EDIFACT syntax levels UNOA to UNOY: A is upper case letters,
 * digits, space and . , - ( ) / = ' + : ? ! " % &amp; * ; &lt; &gt;; B adds lower case letters; C to
 * L are the ISO 8859 parts 1, 2, 5, 7, 3, 4, 6, 8, 9 and 15; W (UTF-8), X and Y hold every
 * character.</li>
 * <li>V and S are the X12 basic and extended character sets.</li>
 * </ul>
 * The data sets the repertoire (X12 ISX02, an EDIFACT syntax identifier); the "chr" parameter
 * forces one, and the data then cannot change it. Until one is set, every character is allowed.
 * A character outside the repertoire is offered to the EDI listener, which may replace it; the
 * separators and line ends are always allowed.
 */
public class Charset {

    private static final String LETTERS = "ABCDEFGHIJKLVSWXY";

    /** ISO 8859 charsets of the letters C to L. */
    private static final String[] ISO = { "ISO-8859-1", "ISO-8859-2", "ISO-8859-5", "ISO-8859-7",
            "ISO-8859-3", "ISO-8859-4", "ISO-8859-6", "ISO-8859-8", "ISO-8859-9", "ISO-8859-15" };

    private static final String LEVEL_A = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .,-()/='+:?!\"%&*;<>";
    private static final String X12_BASIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !\"&'()*+,-./:;?=";
    private static final String X12_EXTENDED = "abcdefghijklmnopqrstuvwxyz%@[]_{}\\|<>~^`";

    private final EDI m_edi;
    private final Symbol m_symbol;
    /** The letter the "chr" parameter forces, 0 for none. */
    private char m_forced;
    /** The letter in force, 0 for none. */
    private char m_repertoire;
    /** Tests the characters of the ISO 8859 repertoires. */
    private CharsetEncoder m_encoder;

    /**
     * @param edi    the adapter, whose "chr" parameter may force a repertoire
     * @param symbol the separators of the data, which are always allowed
     * @throws ConverterException error 42 when "chr" names no repertoire
     */
    public Charset(EDI edi, Symbol symbol) throws ConverterException {
        m_edi = edi;
        m_symbol = symbol;
        String chr = edi.getAdapterParam("chr");
        if (!Is.isEmpty(chr)) {
            char letter = toLetter(chr);
            if (letter != 0 && use(letter)) {
                m_forced = letter;
                if (edi.m_edipl != null) {
                    edi.m_edipl.charset(forced());
                }
            } else {
                edi.error(42, null, chr);
            }
        }
    }

    /**
     * Sets the repertoire the data declares, unless one is forced. The parser listener is told its
     * name, as it is for a forced one.
     *
     * @param code a repertoire letter, or "UNO" and the letter
     * @throws ConverterException error 42 for a code that names no repertoire
     */
    public void setRepetoir(String code) throws ConverterException {
        if (m_forced != 0) {
            return;
        }
        char letter = toLetter(code);
        if (letter == 0 || !use(letter)) {
            m_edi.error(42, null, code);
            return;
        }
        if (m_edi.m_edipl != null) {
            m_edi.m_edipl.charset(forced());
        }
    }

    /**
     * @return the name of the repertoire in force, as the listeners get it: "UNOA" to "UNOY", "X12
     *         basic" or "X12 extended"; null when none is set.
     */
    public String forced() {
        switch (m_repertoire) {
            case 0:
                return null;
            case 'V':
                return "X12 basic";
            case 'S':
                return "X12 extended";
            default:
                return "UNO" + m_repertoire;
        }
    }

    /**
     * @return the character to use for c: c itself when the repertoire holds it, else the
     *         listener's replacement, else c.
     */
    char filter(char c) {
        if (allowed(c)) {
            return c;
        }
        int replacement = m_edi.invalid(c);
        return replacement == -1 ? c : (char) replacement;
    }

    private boolean allowed(char c) {
        if (c == '\r' || c == '\n') {
            return true;
        }
        switch (m_repertoire) {
            case 0:
            case 'W':
            case 'X':
            case 'Y':
                return true;
            case 'A':
                if (LEVEL_A.indexOf(c) >= 0) {
                    return true;
                }
                break;
            case 'B':
                if (LEVEL_A.indexOf(c) >= 0 || c >= 'a' && c <= 'z') {
                    return true;
                }
                break;
            case 'V':
                if (X12_BASIC.indexOf(c) >= 0) {
                    return true;
                }
                break;
            case 'S':
                if (X12_BASIC.indexOf(c) >= 0 || X12_EXTENDED.indexOf(c) >= 0) {
                    return true;
                }
                break;
            default:
                if (m_encoder.canEncode(c)) {
                    return true;
                }
                break;
        }
        return isSeparator(c);
    }

    private boolean isSeparator(char c) {
        Symbol s = m_symbol;
        return s != null && (c == s.peekSegment() || c == s.peekElement() || c == s.peekComponent()
                || c == s.peekRepeat() || c == s.peekRelease() || c == s.peekTertiary()
                || c == s.peekFollowing() || c == s.peekContinued() || c == s.peekTerminate());
    }

    /**
     * Puts the repertoire of the letter in force.
     *
     * @return false if this Java runtime lacks the ISO 8859 part of the letter.
     */
    private boolean use(char letter) {
        CharsetEncoder encoder = null;
        if (letter >= 'C' && letter <= 'L') {
            String name = ISO[letter - 'C'];
            if (!java.nio.charset.Charset.isSupported(name)) {
                return false;
            }
            encoder = java.nio.charset.Charset.forName(name).newEncoder();
        }
        m_repertoire = letter;
        m_encoder = encoder;
        return true;
    }

    /**
     * @return the letter of "A" or "UNOA" and so on, in either case; 0 for anything else.
     */
    private static char toLetter(String code) {
        String s = code.trim().toUpperCase();
        if (s.length() == 4 && s.startsWith("UNO")) {
            s = s.substring(3);
        }
        if (s.length() != 1 || LETTERS.indexOf(s.charAt(0)) < 0) {
            return 0;
        }
        return s.charAt(0);
    }
}
