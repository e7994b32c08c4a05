/*
 * Reads, checks, translates and writes delimiter-separated EDI segments, with the differences
 * between dialects (X12 ISA, HL7, IATA, AL3 and others) handled through flags and the Dialect
 * object. On the read side, createEnclosingToken finds a field, repetition, component or
 * subcomponent in the raw segment text. It does this by counting separators in a column window
 * that narrows level by level, stepping over released characters. reorganize then fits the token
 * tree to the segment structure, and mandatory walks every defined position, handing each leaf to
 * simple. simple checks presence and type, converts decimal marks and translates code values
 * through table. generateEDI and generateXML walk the same tree by field, repetition, component
 * and subcomponent to write text or XML, feeding each written value to the dialect's accumulators.
 */
package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.al3.AL3;
import com.qualabex.xmlconverter.adapter.edi.edifact.IATA;
import com.qualabex.xmlconverter.adapter.edi.hl7.HL7;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.DataBuffer;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * <p>
 * Supplies any methods that are shared between all segments, and are affected
 * by the dialect.
 * </p>
 *
 */
public class StandardSegment extends Segment {

    /**
     * Builds a segment with no raw text and line number 0, so createEnclosingToken returns null
     * for it.
     */
    public StandardSegment(Dialect dialect, String zName, int zSegCount) throws ConverterException {
        super(dialect, zName, null, zSegCount, 0);
    }

    /**
     * Keeps the raw segment text in zBuffer so that tokens can later be located in it by column.
     */
    public StandardSegment(Dialect dialect, String zName, StrBuilder zBuffer, int zSegCount, int zLineNumber) throws ConverterException {
        super(dialect, zName, zBuffer, zSegCount, zLineNumber);
    }

    /**
     * <Li>Strategy: find the nth occurrence of each separator, and read up to
     * the next occurrence of it. If the escape character is encountered, skip
     * over it (and the following character).
     */
    @Override
    protected Token createEnclosingToken(StrBuilder zBuffer, Address zAddress) {
        // With no raw text there is nothing to locate, so a null buffer gives a null token rather
        // than an empty one.
        if (zBuffer == null) {
            return null;
        }

        // The X12 ISA segment is treated as having no repeat separator, so its fields are never
        // split on the repeat character.
        boolean isISA = _x12 && m_name.equals("ISA");
        /**
         * separators and escape!
         */
        char sep1 = m_symbol.charElement(); // element separator
        // The value (char) 65535 marks a separator or release character that this dialect or
        // segment does not have. Comparisons against it do not match ordinary text, so that level
        // is not split and nothing is treated as released.
        char sep2 = m_symbol.charComponent(); // component separator
        // -- repeat separator; none for the ISA segment
        char sep3 = isISA ? (char) 65535 : m_symbol.peekRepeat();
        // -- release character; none for HL7
        char escape = _hl7 ? (char) 65535 : m_symbol.charRelease();
        // -- subcomponent separator; HL7 only
        char esc2 = _hl7 ? m_symbol.peekTertiary() : (char) 65535;
        /**
         * locations and length!
         */
        int startCol = 0;
        // The search window starts as the whole buffer and is narrowed one level at a time. Each
        // getNth call moves startCol past the wanted separator, and each getEnd call pulls endCol
        // back to the next separator of that kind.
        int endCol = zBuffer.length();
        // whole enclosing token
        if (zAddress.getPos() == 0) {
            // Position 0 addresses the segment as a whole, so the token spans the full buffer and
            // carries no type and no address.
            return new TokenImpl(null, null, startCol, endCol);
        }
        // These are the levels of the wanted piece. Position and repetition are 1-based, and sub
        // or tri 0 means that level is not addressed.
        int zPosition = zAddress.getPos();
        int zSubPosition = zAddress.getSub();
        int zTriPosition = zAddress.getTri();
        int zRepeat = zAddress.getRep1();
        // MSH positions are shifted by one
        if (m_msh) {
            // In the HL7 MSH segment, field 1 is the field separator itself, so the first
            // separator after the name already begins field 2. Decrementing makes the separator
            // count match: MSH-3 is found after two separators, as in MSH|^~\&|APP.
            zPosition--;
        }
        Address zFieldAddress;
        Runtype rtField = null;
        // The structure entry for this position doubles as the token's address, since a Runtype is
        // used as an Address here. It is used only for the first repetition; otherwise a plain
        // StandardAddress is built so that the repetition number is kept.
        if (structure() != null) {
            rtField = structure().any(zPosition, zSubPosition, zTriPosition);
        }
        if (rtField != null && zRepeat <= 1) {
            zFieldAddress = rtField;
        }
        else {
            zFieldAddress = new StandardAddress(zPosition, zSubPosition, zTriPosition, zRepeat);
        }
        // -- element separator
        startCol = getNth(zPosition, zBuffer, sep1, escape, startCol, endCol);
        // The segment name sits before the first element separator, so skipping zPosition
        // separators lands on the field's first character. In A*B*C, position 2 starts after the
        // second '*', at column 4. Reaching endCol means the segment has fewer fields, and an
        // empty tail token is returned.
        if (startCol >= endCol) {
            return missingTailToken(zBuffer, startCol, endCol);
        }
        // endCol now stops at the next element separator, or at the buffer end for the last field,
        // so that deeper searches stay inside this field.
        endCol = getEnd(zBuffer, sep1, escape, startCol, endCol);
        // Repetition r is reached by skipping r-1 repeat separators, and getNth returns startCol
        // unchanged for the first repetition. A zero repeat separator leaves the token at field
        // level.
        if (sep3 > 0) {
            // -- repeat separator
            startCol = getNth(zRepeat - 1, zBuffer, sep3, escape, startCol, endCol);
            if (startCol >= endCol) {
                return missingTailToken(zBuffer, startCol, endCol);
            }
            endCol = getEnd(zBuffer, sep3, escape, startCol, endCol);
        }
        else {
            // only a field-level enclosing!
            return new TokenImpl(rtField, zFieldAddress, null, startCol, endCol);
        }
        // A sub position of 0 ends the address at the repetition. Otherwise component n lies after
        // n-1 component separators inside the repetition's window.
        if (zSubPosition > 0) {
            // -- component separator
            startCol = getNth(zSubPosition - 1, zBuffer, sep2, escape, startCol, endCol);
            if (startCol >= endCol) {
                return missingTailToken(zBuffer, startCol, endCol);
            }
            endCol = getEnd(zBuffer, sep2, escape, startCol, endCol);
        }
        else {
            // only a repetition-level enclosing!
            return new TokenImpl(rtField, zFieldAddress, null, startCol, endCol);
        }
        // The tertiary separator is looked up only for HL7; elsewhere esc2 is the 65535 marker. In
        // that case subcomponent 1 spans the whole component and any higher subcomponent number
        // ends as a missing tail.
        if (zTriPosition > 0) {
            // -- subcomponent separator
            startCol = getNth(zTriPosition - 1, zBuffer, esc2, escape, startCol, endCol);
            if (startCol >= endCol) {
                return missingTailToken(zBuffer, startCol, endCol);
            }
            endCol = getEnd(zBuffer, esc2, escape, startCol, endCol);
        }
        else {
            // only a component-level enclosing!
            return new TokenImpl(rtField, zFieldAddress, null, startCol, endCol);
        }
        // Only a fully resolved subcomponent passes an empty string as the value argument; the
        // shallower returns above pass null.
        return new TokenImpl(rtField, zFieldAddress, "", startCol, endCol);
    }

    /**
     * find the position just after the nth occurrence of sep.
     *
     * @param findRepeat number of separators to skip; 0 returns startCol
     * @param zBuffer    buffer containing the segment
     * @param sep        the separator
     * @param zEscape    the escape
     * @param startCol   bias/offset to beginning of eligible data
     * @param endCol     limit of eligible data
     */

    private int getNth(int findRepeat, StrBuilder zBuffer, char sep, char zEscape, int startCol, int endCol) {
        // Skipping zero separators means the piece starts at the window start. This is how first
        // repetitions, components and subcomponents are found.
        if (findRepeat == 0) {
            return startCol;
        }
        int thisRepeat = 0;
        // A release character is stepped over together with the character after it, so an escaped
        // separator does not count. With release '?' and separator '+', the text a?+b+c has its
        // first counting '+' at column 4, and getNth(1) returns 5.
        for (int t = startCol; t < endCol; t++) {
            if (zBuffer.charAt(t) == sep) {
                thisRepeat++;
                if (thisRepeat == findRepeat) {
                    return t + 1;
                }
            }
            if (zBuffer.charAt(t) == zEscape) {
                if (t + 1 < endCol) {
                    t++;
                }// else: it's the last component of a field... very odd, and incorrect
                // escaping!?
            }
        }
        // Running past the window returns endCol, which every caller reads as the piece being
        // absent.
        return endCol; // not found
    }

    /**
     * find next separator.
     */

    private int getEnd(StrBuilder zBuffer, char sep, char zEscape, int startCol, int endCol) {
        // Uses the same release handling as getNth, so a separator preceded by the release
        // character stays inside the piece.
        for (int t = startCol; t < endCol; t++) {
            if (zBuffer.charAt(t) == sep) {
                return t;
            }
            else {
                if (zBuffer.charAt(t) == zEscape) {
                    if (t + 1 < endCol) {
                        t++;
                    }// else: it's the last character of a field?!
                }
            }
        }
        // With no further separator, the piece runs to the end of the window.
        return endCol; // not found
    }

    /**
     * @param zBuffer  buffer containing the segment
     * @param startCol bias to beginning of eligible data
     * @param endCol   limit of eligible data
     */
    private Token missingTailToken(StrBuilder zBuffer, int startCol, int endCol) {
        // The token always has an empty value. When the search ran off the buffer, startCol and
        // endCol both equal the buffer length, so startCol is pulled back one. A buffer of length
        // 10 gives columns 9 to 10, which point at the segment's last character.
        if (startCol >= zBuffer.length()) {
            startCol = endCol - 1;
        }
        return new TokenImpl(null, "", startCol, endCol);
    }

    /**
     * Reads the value at the context's address from the token tree. It returns null when the
     * context has no token address or no token exists there.
     */
    protected String getTokenValue(StandardContext ec) {
        if (!ec.hasTokenAddress()) {
            return null;
        }
        //
        int rep = ec.getAddress().getRep1();
        // Field-level and deeper addresses must carry a repetition number of at least 1.
        // Repetition 0 there is rejected with a RuntimeException instead of being looked up.
        if (ec.getAddress().getPos() > 0 && rep == 0) {
            throw new RuntimeException("Internal bug: Segment.getToken: rep==0");
        }
        //
        Token zToken = m_tokenTree.getToken(ec.getAddress());
        //
        if (zToken == null) {
            return null;
        }
        return zToken.getValue();
    }

    /**
     * return the element name for this field address, for use in error
     * messages: the codes of field, component and subcomponent, or the field
     * type when no component is addressed.
     */
    @Override
    public String elementNameForError(EDIContext zContext) {
        if (!zContext.hasTokenAddress()) {
            return null;
        }
        int zElement = zContext.getAddress().getPos();
        int zSubElement = zContext.getAddress().getSub();
        int zSubSubElement = zContext.getAddress().getTri();
        StrBuilder x = new StrBuilder();
        // Codes starting with Z_ are left out. Field code F with component code C gives F:C, but a
        // Z_ field code with component C gives :C, and the result can also be empty.
        String v = code(zElement);
        if (v != null && !v.startsWith("Z_")) {
            x.append(v);
        }
        // For a whole-field address, the field's structure type is appended in parentheses: field
        // code F with type T gives F (T). Nothing is appended when the structure has no entry for
        // the field.
        if (zSubElement == 0) {
            if (m_struct != null) {
                Runtype pf = m_struct.get(zElement);
                if (pf != null) {
                    x.append(" (");
                    x.append(pf.type());
                    x.append(')');
                }
            }
        }
        else {
            // Component and subcomponent codes are each prefixed with ':' and added only when that
            // level is addressed.
            v = code(zElement, zSubElement);
            if (v != null && !v.startsWith("Z_")) {
                x.append(':');
                x.append(v);
            }
            if (zSubSubElement > 0) {
                v = code(zElement, zSubElement, zSubSubElement);
                if (v != null && !v.startsWith("Z_")) {
                    x.append(':');
                    x.append(v);
                }
            }
        }
        return x.toString();
    }

    /**
     * return code
     */
    public String code(int pos) {
        // Passes 0 for the levels not addressed; the three-argument form does the lookup.
        return code(pos, 0, 0);
    }

    public String code(int pos, int sub) {
        return code(pos, sub, 0);
    }

    //-----------------------------------------------------------------------//
    // get description //
    //-----------------------------------------------------------------------//

    /**
     * return description
     */
    protected String desc(int pos) {
        // Passes 0 for the levels not addressed, in the same way as code.
        return desc(pos, 0, 0);
    }

    protected String desc(int pos, int sub) {
        return desc(pos, sub, 0);
    }

    //-----------------------------------------------------------------------//
    // table and backmapping related / code-sets //
    //-----------------------------------------------------------------------//

    @Override
    public EDIContext createContext(Address pf) {
        // Each context pairs this segment with one address, and contexts are what the error and
        // warning reports in this file receive.
        return new StandardContext(this, pf);
    }

    /**
     * Look up table translation for the given value, and return it, possibly with
     * the value to store in its place.
     *
     * @param rtField type of field, a hint as to the table number/name!
     * @param address address of the field!
     * @param raw     raw field value
     * @param mytoken token.
     * @return null or the decoded string, optionally followed by the new value.
     * @throws IOException
     */
    protected String[] table(Runtype rtField, Address address, String raw, Token mytoken) throws IOException {
        // Empty or untyped values are not translated and return null, which simple reads as no
        // comment and no replacement value.
        if (raw == null || raw.length() == 0) {
            return null;
        }// can't decode empty field
        if (rtField == null) {
            return null;
        }
        // tn is the replacement value returned after a table-name or table-type hit. It is trimmed
        // when the clean option is on and is the raw text otherwise.
        String tn = getEDI().getClean() ? raw.trim() : raw;
        String tableName = rtField.code();
        // For AL3, the type code is cut at the first underscore found from index 2 on, so AB_CD_E
        // looks up table AB. Codes of two characters or fewer are kept whole.
        if (m_dialect instanceof AL3) {
            if (tableName.length() > 2) {
                int pos = tableName.indexOf('_', 2);
                if (pos != -1) {
                    tableName = tableName.substring(0, pos);
                }
            }
        }
        // These flags record which lookup found a table, even one that lacks the value. The
        // uppercase retry, the zero retries and the final error message all reuse that same table.
        boolean positionTranslation = false;
        boolean tableNameTranslation = false;
        boolean tableTypeTranslation = false;
        Object translation = null;
        // Try subset first
        if (rtField.hasSubset()) {
            // A field with a code-list subset is checked against the subset, giving error 119 when
            // code-list checking is on and the value is outside it. It is then decoded only by its
            // type table, and a hit returns no replacement value; the uppercase retry is skipped.
            tableTypeTranslation = true;
            if (m_edi.getCheckCodelist()) {
                if (!rtField.isInCodelistSubset(raw)) {
                    m_edi.error(119, createContext(address), raw, rtField.getSortedCodelistSubset());
                }
            }
            translation = m_dialect.decodeValue(tableName, raw);
            if (translation instanceof String) {
                return new String[]{(String) translation};
            }
        }
        else {
            // Without a subset, the lookup order is: segment name and position, then the field's
            // named table, then the type table. Each later lookup runs only when the earlier ones
            // found no table at all. A position hit returns just the decoded text, so the stored
            // value stays as is.
            translation = m_dialect.decodeValue(m_name, address.getPos(), address.getSub(), raw);
            if (translation instanceof String) {
                return new String[]{(String) translation};
            }
            positionTranslation = translation != Bag.NO_TABLE_STRING;
            // A named-table hit returns tn as the replacement, so with the clean option on the
            // stored value also loses its surrounding spaces.
            if (!positionTranslation && rtField.table() != null) {
                translation = m_dialect.decodeValue(rtField.table(), raw);
                if (translation instanceof String) {
                    return new String[]{(String) translation, tn};
                }
                tableNameTranslation = translation != Bag.NO_TABLE_STRING;
            }
            if (!positionTranslation && !tableNameTranslation) {
                translation = m_dialect.decodeValue(tableName, raw);
                if (translation instanceof String) {
                    return new String[]{(String) translation, tn};
                }
                tableTypeTranslation = translation != Bag.NO_TABLE_STRING;
            }
            // No table of any kind means there is nothing to translate and nothing to report, so
            // table returns null.
            if (!positionTranslation && !tableNameTranslation && !tableTypeTranslation) {
                return null;
            }
            // Next, try upper case with trailing spaces removed
            String rawupcased = upcase(raw).trim();
            // upcase and String.trim return the same instance when they change nothing, so this
            // identity test retries only when spaces were removed or lower-case letters were
            // raised. For example, ' ab ' is retried as AB.
            if (rawupcased != raw) {
                if (positionTranslation) {
                    translation = m_dialect.decodeValue(m_name, address.getPos(), address.getSub(), rawupcased);
                }
                if (tableNameTranslation) {
                    translation = m_dialect.decodeValue(rtField.table(), rawupcased);
                }
                if (tableTypeTranslation) {
                    translation = m_dialect.decodeValue(tableName, rawupcased);
                }
                // At most one flag is true here, because each lookup ran only when the earlier
                // ones found no table. translation therefore comes from that single retry, and a
                // hit stores tn, not the uppercased form.
                if (translation != null) {
                    return new String[]{(String) translation, tn};
                }
            }
        }
        // Next, if the value is all digits, try adding/removing leading zeroes
        if (m_edi.getTrimLeadingZeros() && Is.isDigits(raw)) {
            // When the option is on, digit-only values get one more chance. Values with leading
            // zeros are retried without them; all other values are retried with zeros added in
            // front.
            if (raw.charAt(0) == '0') {
                // On a hit the stripped form becomes the stored value, so the zeros are also
                // removed from the data. 007 is retried as 7.
                String rawdezeroed = dezero(raw.trim());
                if (rawdezeroed != raw) {
                    if (positionTranslation) {
                        translation = m_dialect.decodeValue(m_name, address.getPos(), address.getSub(), rawdezeroed);
                    }
                    if (tableNameTranslation) {
                        translation = m_dialect.decodeValue(rtField.table(), rawdezeroed);
                    }
                    if (tableTypeTranslation) {
                        translation = m_dialect.decodeValue(tableName, rawdezeroed);
                    }
                    if (translation != null) {
                        return new String[]{(String) translation, rawdezeroed};
                    }
                }
            }
            else {// value begins with a nonzero
                // Padding grows toward the field maximum, capped at 10. Each added zero is tried
                // in turn: 7 with a maximum of 3 is tried as 07 and then 007, and the first hit
                // becomes the stored value.
                int expectedlength = rtField.maximum() <= 10 ? rtField.maximum() : 10; /*
                                                                                         * int is only 10 digits max
                                                                                         */
                String rawpadded = raw.trim();
                // A value already at or above the expected length is not padded or retried.
                while (rawpadded.length() < expectedlength) {
                    rawpadded = '0' + rawpadded;
                    if (positionTranslation) {
                        translation = m_dialect.decodeValue(m_name, address.getPos(), address.getSub(), rawpadded);
                    }
                    if (tableNameTranslation) {
                        translation = m_dialect.decodeValue(rtField.table(), rawpadded);
                    }
                    if (tableTypeTranslation) {
                        translation = m_dialect.decodeValue(tableName, rawpadded);
                    }
                    if (translation != null) {
                        return new String[]{(String) translation, rawpadded};
                    }
                }
            }
        } //leading zeros::
        // Ask some other translation mechanism.
        String special = m_dialect.specialHandling(this, address, rtField, raw);
        // When no table matched, the dialect's special handling sees the raw value. Its result is
        // a decoded text with no replacement value.
        if (special != null) {
            return new String[]{special};
        }
        // well, at least cough up something useful
        translation = m_edi.unknown(rtField.code(), address, raw);
        // The second element is null, so simple sets its result to null and leaves the token's
        // value unchanged while still using the text as a comment.
        if (translation != null) {
            return new String[]{(String) translation, null};
        }
        // Tried everything: just complain about the table missing the value.
        String s = null;
        // The error text names where the lookup happened. For a position table this is the segment
        // name joined by '-' to the position and, when set, the component number; otherwise it is
        // the named table or the type table.
        if (positionTranslation) {
            s = m_name + '-' + Numbers.toString(address.getPos(), 10, 0);
            if (address.getSub() > 0) {
                s += '-' + Numbers.toString(address.getSub(), 10, 0);
            }
        }
        else {
            s = tableNameTranslation ? rtField.table() : tableName;
        }
        // Error 8 is raised only with code-list checking on and no subset, because subset values
        // were already checked against their subset.
        if (m_edi.getCheckCodelist() && !rtField.hasSubset()) {
            m_edi.error(8, createContext(address), raw, s, null, null, s);
        }
        return null;
    }
    

    // Remove leading zeros, or return input.
    private static String dezero(String raw) {
        // Scanning starts at index 1 because the caller passes a value whose first character is
        // '0'. The result drops that zero and every following zero, so 00120 becomes 120 and 000
        // becomes an empty string.
        int nonzero = 1;
        for (; nonzero < raw.length() && raw.charAt(nonzero) == '0'; nonzero++) {
            ;
        }
        if (nonzero > 0) {
            return raw.substring(nonzero);
        }
        return raw;
    }

    // Remove leading and trailing spaces, and uppercase letters, and return
    // input, if no change.
    private static String upcase(String raw) {
        // Returns a new string only when something changed, which the identity test in table
        // relies on. Only spaces and the ASCII letters a to z are handled: ' ab ' gives AB, while
        // AB comes back as the same instance.
        int i = 0;
        int e = raw.length();
        for (; i < e && raw.charAt(i) == ' '; i++) {
            ;
        }
        for (; i < e && raw.charAt(e - 1) == ' '; e--) {
            ;
        }
        char[] c = new char[e - i];
        boolean chg = i > 0 || e < raw.length();
        for (int j = i; j < e; j++) {
            char ch = raw.charAt(j);
            if (ch >= 'a' && ch <= 'z') {
                ch = (char) (ch - 'a' + 'A');
                chg = true;
            }
            c[j - i] = ch;
        }
        if (chg) {
            return new String(c, 0, e - i);
        }
        return raw;
    }

    //-----------------------------------------------------------------------//
    // Check the segment's data against its structure: the number of //
    // fields, repetitions, components and subcomponents. //
    //-----------------------------------------------------------------------//

    /**
     * <OL>
     * <LI>At the end of the segment, see how many fields there were, & check
     * against the number according to the structure.
     * <LI>At each field, see how many repetitions there were, & check against
     * the structure.
     * <LI>At each repetition, check the components and subcomponents against
     * the structure.
     */
    @Override
    protected void reorganize(boolean encoding) throws IOException {
        // Segments without a structure get no structural checks and their tokens are left as
        // parsed.
        if (m_struct == null) {
            return; // undefined segment
        }
        // An empty structure whose name the dialect does not know marks an undefined segment. It
        // is reported as 47, an error when validating and a warning otherwise, and no further
        // checks run.
        if (m_struct.size() == 0 && m_dialect.lookupSegment(m_nameAndSuffix) == null) {
            // undefined segment
            if (m_edi.getValidate()) {
                m_edi.error(47, new EDIContext(this), null, null, null, null, m_name);
            }
            else {
                m_edi.warning(47, new EDIContext(this), null, null, null, null, m_name);
            }
            return;
        }
        int nfields = m_tokenTree.size();
        int nstruct = m_struct.size();
        // Data with more fields than the structure is allowed to grow the structure when the last
        // defined field has cm set. The structure is then rebuilt to the observed field count
        // before the counts are compared.
        if (nstruct > 0 && nfields > nstruct) {
            if (m_struct.get(nstruct).cm()) {
                m_struct = rebuild(nfields, 0, 0);
                nstruct = m_struct.size();
            }
        }
        // The token dict has a record of each field... ie is not sparse.
        if (nfields > nstruct) {
            // Extra fields are reported once, at the first position past the structure. Only the
            // positions up to nn, present in both, are checked below.
            m_edi.error(7, createContext(new StandardAddress(nstruct + 1)), "" + nfields, "" + nstruct, name(), getBackMapString(), null);
        }
        int nn = Math.min(nfields, nstruct);
        // Check all the fields at this level for number of repetitions...
        for (int pos = 1; pos <= nn; pos++) {
            // nreps is the number of repetitions found. A repeat limit of 0 in the structure means
            // no limit, so the count found stands in for it.
            int nreps = ((StandardTokenTree) m_tokenTree).repeat(pos);
            if (nreps == 0) {
                continue; // field has no value entered - no repetitions
            }
            Runtype rtPos = m_struct.get(pos);
            int maxreps = (rtPos.repeat() == 0) ? nreps : rtPos.repeat();
            int nmaxreps = Math.min(nreps, maxreps);
            if (nreps > maxreps) {
                m_edi.error(1, createContext(new StandardAddress(pos, nreps)), "" + nreps, "" + maxreps, null, null, rtPos.code());
                // When too many repetitions can be tolerated and the field allows just one, all
                // repetitions are folded into the first. Values are joined with the repeat
                // character, so A and B with '~' as repeat character become A~B, and repetitions 2
                // and up are cleared.
                if (m_edi.canIgnoreError(1)) {
                    if (maxreps == 1) {
                        // Make a concatenation of the repetitions...
                        StringBuilder nativeStr = new StringBuilder();
                        // The merged span runs from the smallest positive start to the largest
                        // positive end. These sentinels detect that no token had positive columns,
                        // in which case they are reset to 0 and to startCol.
                        int startCol = Integer.MAX_VALUE;
                        int endCol = Integer.MIN_VALUE;
                        Token x;
                        StandardAddress a1 = new StandardAddress(pos);
                        for (int rep = 1; rep <= nreps; rep++) {
                            if (rep > 1) {
                                nativeStr.append(m_edi.getSymbol().charRepeat());
                            }
                            x = m_tokenTree.getToken(new StandardAddress(pos, rep));
                            if (x != null) {
                                if (x.getStartCol() > 0 && x.getStartCol() < startCol) {
                                    startCol = x.getStartCol();
                                }
                                if (x.getEndCol() > 0 && x.getEndCol() > endCol) {
                                    endCol = x.getEndCol();
                                }
                                if (x.getValue() != null) {
                                    nativeStr.append(x.getValue());
                                }
                            }
                            if (rep > 1) {
                                ((StandardTokenTree) m_tokenTree).put(new StandardAddress(pos, rep), null);
                            }
                        }
                        if (startCol == Integer.MAX_VALUE) {
                            startCol = 0;
                        }
                        if (endCol == Integer.MIN_VALUE) {
                            endCol = startCol;
                        }
                        ((StandardTokenTree) m_tokenTree).overwriteToken(new TokenImpl(a1, nativeStr.toString(), startCol, endCol));
                    }
                }
            }
            // A simple field must not have components; finding them is error 10. When that error
            // is tolerated, the components of each checked repetition are joined with the
            // component character into one value stored at the repetition address.
            if (!rtPos.isComplex()) {
                // SIMPLE LEAF - Check for components (which would be an error).
                for (int rep = 1; rep <= nmaxreps; rep++) {
                    Address a = new StandardAddress(pos, rep);
                    if (m_tokenTree.parent(a)) {
                        m_edi.error(10, createContext(a), null, null, null, null, null);
                        if (m_edi.canIgnoreError(10)) {
                            // Make a concatenation of the components...
                            StringBuilder nativeStr = new StringBuilder();
                            int startCol = Integer.MAX_VALUE;
                            int endCol = Integer.MIN_VALUE;
                            Token x;
                            // Component numbers start at 1, and the join keeps empty or missing
                            // components as empty stretches between separators, so positions are
                            // not shifted.
                            for (int sub = 1; sub <= m_tokenTree.size(a); sub++) {
                                if (sub > 1) {
                                    nativeStr.append(m_edi.getSymbol().charComponent());
                                }
                                x = m_tokenTree.getToken(new StandardAddress(pos, sub, rep));
                                if (x != null) {
                                    if (x.getStartCol() > 0 && x.getStartCol() < startCol) {
                                        startCol = x.getStartCol();
                                    }
                                    if (x.getEndCol() > 0 && x.getEndCol() > endCol) {
                                        endCol = x.getEndCol();
                                    }
                                    if (x.getValue() != null) {
                                        nativeStr.append(x.getValue());
                                    }

                                }
                            }
                            if (startCol == Integer.MAX_VALUE) {
                                startCol = 0;
                            }
                            if (endCol == Integer.MIN_VALUE) {
                                endCol = startCol;
                            }
                            ((StandardTokenTree) m_tokenTree).overwriteToken(new TokenImpl(a, nativeStr.toString(),
                                    startCol, endCol));
                        }
                    }
                }
            }
            else {
                // COMPLEX LEAF - if the repetition has a value but no components,
                // move the value to the first component of the repetition.
                for (int rep = 1; rep <= nmaxreps; rep++) {
                    // A repetition's own value is also placed at component 1, so that later checks
                    // see composite data as components. When encoding, an empty or null value is
                    // instead cleared from the repetition.
                    StandardAddress a2old = new StandardAddress(pos, rep);
                    StandardAddress a2new = new StandardAddress(pos, 1, rep);
                    Token me2 = m_tokenTree.getToken(a2old);
                    if (me2 != null) {
                        if (encoding) {
                            if (me2.getValue() == null || me2.getValue().length() == 0) {
                                ((StandardTokenTree) m_tokenTree).put(a2old, null);
                            }
                            else {
                                ((StandardTokenTree) m_tokenTree).put(a2new, me2);
                            }
                        }
                        else {
                            ((StandardTokenTree) m_tokenTree).put(a2new, me2);
                        }
                    }
                    // nsubs is the number of components found, and a structure size of 0 means no
                    // limit. If there are more components than the structure allows and the last
                    // defined component has cm set, the field's structure is rebuilt to the
                    // observed count; any excess left is error 18.
                    int nsubs = m_tokenTree.size(a2old);
                    int maxsubs = m_struct.size(pos);
                    if (maxsubs == 0) {
                        maxsubs = nsubs;
                    } // zero is special no-limit case
                    if (nsubs > maxsubs) {
                        Runtype testsub = m_struct.get(pos, maxsubs);
                        if (testsub.cm()) {
                            m_struct = rebuild(pos, nsubs, 0);
                            maxsubs = m_struct.size(pos);
                        }
                    }
                    if (nsubs > maxsubs) {
                        m_edi.error(18, createContext(a2old), "" + nsubs, "" + maxsubs, null, null, null);
                    }
                    int nnsubs = Math.min(nsubs, maxsubs);
                    // Only components present in both the data and the structure are checked
                    // further.
                    for (int sub = 1; sub <= nnsubs; sub++) {
                        StandardAddress a3old = new StandardAddress(pos, sub, rep);
                        StandardAddress a3new = new StandardAddress(pos, sub, 1, rep);
                        Runtype rtSub = m_struct.get(pos, sub);
                        if (!rtSub.isComplex()) {
                            // SIMPLE BRANCH - check for illegal subcomponents
                            if (m_tokenTree.parent(a3old)) {
                                // Subcomponents under a simple component are error 10. When
                                // tolerated, they are joined with the tertiary separator into one
                                // value at the component address, with the same column handling as
                                // above.
                                m_edi.error(10, createContext(a3old), null, null, null, null, null);
                                if (m_edi.canIgnoreError(10)) {
                                    StringBuilder nativeStr = new StringBuilder();
                                    int startCol = Integer.MAX_VALUE;
                                    int endCol = Integer.MIN_VALUE;
                                    Token x;
                                    for (int tri = 1; tri <= m_tokenTree.size(a3old); tri++) {
                                        if (tri > 1) {
                                            nativeStr.append(m_edi.getSymbol().charTertiary());
                                        }
                                        x = m_tokenTree.getToken(new StandardAddress(pos, sub, tri, rep));
                                        if (x != null) {
                                            if (x.getStartCol() > 0 && x.getStartCol() < startCol) {
                                                startCol = x.getStartCol();
                                            }
                                            if (x.getEndCol() > 0 && x.getEndCol() > endCol) {
                                                endCol = x.getEndCol();
                                            }
                                            if (x.getValue() != null) {
                                                nativeStr.append(x.getValue());
                                            }
                                        }
                                    }
                                    if (startCol == Integer.MAX_VALUE) {
                                        startCol = 0;
                                    }
                                    if (endCol == Integer.MIN_VALUE) {
                                        endCol = startCol;
                                    }
                                    ((StandardTokenTree) m_tokenTree).overwriteToken(new TokenImpl(a3old,
                                            nativeStr.toString(), startCol, endCol));
                                }
                            }
                            // END SIMPLE BRANCH
                        }
                        else {
                            // COMPLEX BRANCH
                            Token me3 = m_tokenTree.getToken(a3old);
                            // For a composite component, a non-null value is also placed at
                            // subcomponent 1, and a token with a null value is cleared instead.
                            // Encoding and decoding take the same branch here.
                            if (me3 != null) {
                                if (encoding) {
                                    if (me3.getValue() == null) {
                                        ((StandardTokenTree) m_tokenTree).put(a3old, null);
                                    }
                                    else {
                                        ((StandardTokenTree) m_tokenTree).put(a3new, me3);
                                    }
                                }
                                else {// decoding
                                    if (me3.getValue() == null) {
                                        ((StandardTokenTree) m_tokenTree).put(a3old, null);
                                    }
                                    else {
                                        ((StandardTokenTree) m_tokenTree).put(a3new, me3);
                                    }
                                }
                            }
                            // Applies the same limit logic one level down: 0 means no limit, cm on
                            // the last defined subcomponent allows a rebuild, and any remaining
                            // excess is error 18.
                            int ntris = m_tokenTree.size(a3old);
                            int maxtris = m_struct.size(pos, sub);
                            if (maxtris == 0) {
                                maxtris = ntris;
                            } // zero is special no-limit case
                            if (ntris > maxtris) {
                                Runtype testsub = m_struct.get(pos, sub, maxtris);
                                if (testsub.cm()) {
                                    m_struct = rebuild(pos, sub, ntris);
                                    maxtris = m_struct.size(pos, sub);
                                }
                            }
                            if (ntris > maxtris) {
                                m_edi.error(18, createContext(a3old), "" + ntris, "" + maxtris);
                            }
                            // END COMPLEX BRANCH
                        }
                    }
                    // end of component scan at level of repetition
                }
                // end of repetition scan at level of field
            }
            // end of complex branch
        }
        // end of scan of all fields.
    }

    //-----------------------------------------------------------------------//
    // Loop over each possible field in the segment (by the segment's own //
    // definition of itself) and make sure the indispensible field is //
    // present. //
    //-----------------------------------------------------------------------//

    @Override
    protected void mandatory(boolean isEncoding) throws IOException {
        // The options are read once and passed to every simple call, which then needs no option
        // lookups of its own.
        boolean optionalize = m_edi.getOptionalize();
        boolean doStrict = m_edi.getChecksStrict();
        boolean checkSize = m_edi.getCheckLength();
        boolean doComments = m_edi.getCommentValue();
        char doTrim = m_edi.getTrimDelims();
        if (m_struct == null) // segment without structure
        {
            return;
        }
        Runtype rtPos;
        int limpos = m_struct.size();
        int limrep;
        for (int pos = 1; pos <= limpos; pos++) {
            rtPos = m_struct.get(pos);
            limrep = ((StandardTokenTree) m_tokenTree).repeat(pos);
            // A field with no repetitions is still visited once when it is effectively mandatory,
            // so that simple can report it as missing. Absent optional fields are skipped.
            if (limrep == 0 && rtPos.isEffectivelyMandatory()) {
                limrep = 1;
            }
            // Loop over repetitions of the field
            for (int rep = 1; rep <= limrep; rep++) {
                StandardAddress a1 = new StandardAddress(pos, rep);
                // A simple field is checked as a single leaf at its repetition address, with no
                // component number for the comment.
                if (!rtPos.isComplex()) {
                    // SIMPLE FIELD
                    simple(a1, rtPos, rep, isEncoding, doStrict, doComments, checkSize, optionalize, doTrim, 0);
                    // EOB
                }
                else {
                    // COMPLEX FIELD. So, loop over subs of the field.
                    if (optionalize || !rtPos.isEffectivelyMandatory()) { // optional field
                        // Only check an optional complex field when it has components.
                        if (!m_tokenTree.parent(a1)) {
                            // An optional complex field, or any complex field when optionalize is
                            // on, is checked only if it has components. A required complex field
                            // is always walked, so that its missing parts are found.
                            continue;
                        }
                    }
                    int limsub = m_struct.size(pos);
                    for (int sub = 1; sub <= limsub; sub++) {
                        StandardAddress a2 = new StandardAddress(pos, sub, rep);
                        Runtype rtSub = m_struct.get(pos, sub);
                        // Simple components go to simple. The component number is passed only when
                        // the field has cm set, which makes simple append it to the translation
                        // comment for components after the first.
                        if (!rtSub.isComplex()) {
                            // SIMPLE SUBORDINATE FIELD
                            simple(a2, rtSub, rep, isEncoding, doStrict, doComments, checkSize, optionalize, doTrim, rtPos.cm() ? sub : 0);
                            // EOB
                        }
                        else {
                            // COMPLEX SUBORDINATE FIELD
                            if (!optionalize && rtSub.isEffectivelyMandatory() && !m_tokenTree.parent(a2)) {
                                // The component has no subcomponents but a value is needed.
                                if (rtSub.isMandatory()) {
                                    // A required composite component with no subcomponents is
                                    // reported as 4 when mandatory and as 222 otherwise, and its
                                    // subcomponents are not walked.
                                    m_edi.error(4, createContext(new StandardAddress(rtSub, rep)), null, null, null, null,
                                            rtSub.code());
                                }
                                else {
                                    m_edi.error(222, createContext(new StandardAddress(rtSub, rep)), null, null, null, null,
                                            rtSub.code());
                                }
                                continue; // skip to a following component, if any
                            }
                            // Subcomponents are walked when the component is required or actually
                            // has subcomponents.
                            if (!optionalize && rtSub.isEffectivelyMandatory() || m_tokenTree.parent(a2)) {
                                // Loop over subcomponents of the component.
                                int limtri = m_struct.size(pos, sub);
                                // A complex entry at the third level is fatal error 50, since
                                // addresses go no deeper than subcomponents.
                                for (int tri = 1; tri <= limtri; tri++) {
                                    Address a3 = new StandardAddress(pos, sub, tri, rep);
                                    Runtype rtTri = m_struct.get(a3);
                                    if (!rtTri.isComplex()) {
                                        // SIMPLE COMPONENT OF COMPONENT OF A FIELD
                                        simple(a3, rtTri, rep, isEncoding, doStrict, doComments, checkSize, optionalize,
                                                doTrim, rtSub.cm() ? tri : 0);
                                        // EOB
                                    }
                                    else {
                                        // COMPLEX COMPONENT OF COMPONENT OF A FIELD!
                                        m_edi.fatal(50, createContext(new StandardAddress(rtTri, rep)));
                                    }
                                } // end of component of component
                            }
                        }
                        // end of component
                    }
                }
                // end of field
            }
            // end of repetition
        }
    }

    //-----------------------------------------------------------------------//
    // Enforce CONSTRAINT requirements //
    //-----------------------------------------------------------------------//

    @Override
    protected void constraint() throws IOException {
        // The constraint rules are applied by Constraints, with this segment passed as the
        // subject.
        Constraints.constraint(this);
    }

    //-----------------------------------------------------------------------//
    // Check a field for mandatoriness, type, translate //
    //-----------------------------------------------------------------------//

    /**
     * <L1>Check the field for existence
     * <L1>Check the field type
     * <L1>Check the field for table content
     *
     * @throws IOException
     */
    protected void simple(Address a3, Runtype rtPos, int rep, boolean isEncoding, boolean doStrict, boolean doComments, boolean checkSize, boolean optionalize, char doTrim, int sub) throws IOException {
        // a3 may address a field, a component or a subcomponent. x is null when no token exists
        // there, and s is its value or null.
        TokenImpl x = (TokenImpl) m_tokenTree.getToken(a3);
        String s = (x == null) ? null : x.getValue();
        if (_hl7 && s == null) {
            // For HL7, when a required field or component has no value, the token is read again
            // from another address. A field uses its first component in the same repetition, so a
            // missing field 5 is read from component 5.1.
            if (!optionalize && rtPos.isEffectivelyMandatory() && rtPos.getTri() == 0) {
                // This field is effectively mandatory. It is either a field or a component.
                if (rtPos.getSub() > 0) {
                    x = (TokenImpl) m_tokenTree.getToken(new StandardAddress(rtPos, rep));
                }
                else {
                    x = (TokenImpl) m_tokenTree.getToken(new StandardAddress(rtPos.getPos(), 1, rep));
                }
                s = (x == null) ? null : x.getValue();
            }
            // Without quote handling, an HL7 token that exists but holds null gets an empty
            // string, so from here on it counts as present.
            if (!m_quotes && s == null && x != null) // x is the token last retrieved above.
            {
                s = "";
                x.setValue(s);
            }
        }
        //
        // Check for non-null when required (not for AL3, cargo, HL7 or telco).
        if (!_al3 && !_cargo && !_hl7 && !_telco && !optionalize && rtPos.isEffectivelyMandatory()) {
            // For variable-length fields, a blank value counts as absent unless blanks satisfy
            // mandatory. Fixed-length fields, where minimum equals maximum, are absent only when
            // null. Mandatory fields report 4 and other effectively mandatory ones 222.
            boolean absent = false;
            if (rtPos.minimum() != rtPos.maximum() && !m_edi.getBlanksCountAsMandatory()) {
                absent = Is.isBlank(s);
            }
            else {
                absent = s == null;
            }
            if (absent) {
                if (rtPos.isMandatory()) {
                    m_edi.error(4, createContext(new StandardAddress(rtPos, rep)), null, null, null, null, rtPos.code());
                }
                else {
                    m_edi.error(222, createContext(new StandardAddress(rtPos, rep)), null, null, null, null, rtPos.code());
                }
            }
        }
        // Check for presence where not needed...
        if (!optionalize && rtPos.isNotUsed() && s != null) {
            // A non-blank value in a field marked not used is error 221, while blank values pass.
            if (!Is.isBlank(s)) {
                m_edi.error(221, createContext(new StandardAddress(rtPos, rep)), null, null, null, null, rtPos.code());
            }
        }
        // r[0] is the value to store and r[1] a comment. Without type checking the value passes
        // through unchanged and there is no comment.
        String[] r = { s, null };
        // Check for type mistakes
        if (m_edi.getCheckType()) {
            r = m_dialect.typecheck(isEncoding, createContext(a3), rtPos, s);
        }
        // Decimal types: convert between '.' and the EDI decimal mark
        if (s != null && "nru".indexOf(rtPos.type().charAt(0)) != -1) {
            // Types starting with n, r or u use a decimal mark. Encoding writes the EDI decimal
            // mark in place of '.', and decoding turns both ',' and the EDI mark into '.', so 12,5
            // becomes 12.5.
            if (isEncoding) {
                r[0] = r[0].replace('.', getSymbol().charDecimal());
            }
            else {
                r[0] = r[0].replace(',', '.').replace(getSymbol().charDecimal(), '.');
            }
        }
        // No comments are written while encoding, whatever the option says.
        if (isEncoding) {
            doComments = false;
        }
        String[] comment = null;
        // Date and time types (d, m, t) take their comment from the type check result; the
        // fall-through into default does nothing more.
        switch (rtPos.type().charAt(0)) {
            case 'd':
            case 'm':
            case 't': // dates and times
                if (doComments && x != null) {
                    x.setComment(r[1]);
                }
            // put a comment on it
            default:
                break;
        } // end switch
        //
        switch (rtPos.type().charAt(0)) {
            case 'd': // try nothing for dates
            case 'm':
            case 't':
                break;
            default:
                // Check for table translation
                comment = table(rtPos, a3, s, x);
                // Every type except dates and times is looked up in a table. The decoded text
                // becomes the comment, and when table returns a second element, that element,
                // which may be null, replaces the value to store.
                if (comment == null) {
                    break;
                }
                // Put a comment on it
                if (doComments && x != null) {
                    // sub above 1 is passed only for cm structures and is appended to the comment,
                    // so decoded text Foo for component 3 becomes Foo3.
                    if (sub > 1) {
                        x.setComment(comment[0] + Integer.toString(sub));
                    }
                    else {
                        x.setComment(comment[0]);
                    }
                }
                if (comment.length > 1) {
                    r[0] = comment[1];
                }
                break;
        }
        // Store the new data, if data is acceptable, and if it is added to
        // a non-existent field or exists and needs changing.
        if (s != null && (isEncoding || s.length() > 0) && r[0] != null) {
            // Data is written back only when there was a value and the result is not null.
            // Decoding skips empty strings, while encoding writes them too; a missing token is
            // created at a3 with the field's type.
            if (x == null) {
                x = new TokenImpl(rtPos, a3, r[0]);
                m_tokenTree.newEDIToken(x);
            }
            else {
                x.setValue(r[0]);
            }
        }
    }

    //-----------------------------------------------------------------------//
    // Methods for generating EDI output //
    //-----------------------------------------------------------------------//

    /**
     * Convert the internal form of this segment to raw EDI.
     */
    @Override
    protected DataBuffer generateEDI() throws IOException {
        // Text is built in a 200-character buffer that starts with the segment name. Every field
        // is preceded by its separator, so empty fields between filled ones still leave their
        // separators.
        StrBuilder zTemp = new StrBuilder(200);
        StandardContext ec = new StandardContext(this);
        // Trim modes 'a' and 'y' truncate trailing empty parts of the token tree before writing,
        // with 'a' passing true. Modes 1, 2 and 3 instead pad up to the structure's counts: fields
        // only, fields and components, or all three levels.
        char doTrim = m_edi.getTrimDelims();
        // trim trailing delimiters if requested
        if (doTrim == 'a' || doTrim == 'y') {
            ((StandardTokenTree) m_tokenTree).truncate(m_quotes, doTrim == 'a');
        }
        // segment name
        String s;
        zTemp.append(name());
        StandardAddress a;
        StandardAddress a1;
        StandardAddress a3;
        boolean iata = m_dialect instanceof IATA;
        boolean hl7 = m_dialect instanceof HL7;
        // The number of fields written starts from the segment's child count and, under modes 1 to
        // 3, grows to the structure's field count.
        int limpos = getChildCount();
        if (doTrim == '1' || doTrim == '2' || doTrim == '3') {
            limpos = Math.max(structure().size(), limpos);
        }
        //
        int limrep;
        // The first field may be preceded by a separate 'following' character when the symbol set
        // defines one; every other field uses the element separator.
        for (int pos = 1; pos <= limpos; pos++) {
            // Generate delimeter
            if (pos <= 1 && m_symbol.peekFollowing() != (char) 65535) {
                zTemp.append(m_symbol.charFollowing());
            }
            else {
                zTemp.append(m_symbol.charElement());
            }
            limrep = ((StandardTokenTree) m_tokenTree).repeat(pos);
            // For IATA, every field before the last one in the tree is widened to the structure's
            // repeat count, which writes empty repetitions as separators.
            if (iata && pos < m_tokenTree.size()) {
                limrep = Math.max(limrep, m_struct.get(pos).repeat());
            }
            for (int rep = 1; rep <= limrep; rep++) {
                // Repetitions after the first get a separator. IATA symbol sets without a repeat
                // character and HL7 QPD-3 use the element separator; all others use the repeat
                // character.
                if (rep > 1) {
                    // For IATA messages without a repeat separator, separate all repetitions of
                    // the same element with element separator characters.
                    if (iata && m_symbol.peekRepeat() == (char) 65535) {
                        zTemp.append(m_symbol.charElement());
                    }
                    else {
                        if (hl7 && m_name.equals("QPD") && pos == 3) {
                            // QPD-3 uses the element separator rather than the repeat separator
                            zTemp.append(m_symbol.charElement());
                        }
                        else {
                            zTemp.append(m_symbol.charRepeat());
                        }
                    }
                }
                // Each value is written at the deepest level that has tokens. A repetition with
                // components writes its components, a component with subcomponents writes those,
                // and anything else writes its own value.
                a1 = new StandardAddress(pos, rep);
                // Generate EDI for field and its stuff.
                if (m_tokenTree.parent(a1)) {
                    // Under modes 2 and 3 the component count grows to the structure's size, and
                    // under mode 3 the subcomponent count does too, so missing parts appear as
                    // bare separators.
                    int limsub = m_tokenTree.size(a1);
                    if (doTrim == '2' || doTrim == '3') {
                        limsub = Math.max(structure().size(pos), limsub);
                    }
                    for (int sub = 1; sub <= limsub; sub++) {
                        a = new StandardAddress(pos, sub, rep);
                        if (sub > 1) {
                            zTemp.append(m_symbol.charComponent());
                        }
                        if (m_tokenTree.parent(a)) {
                            int limtri = m_tokenTree.size(a);
                            if (doTrim == '3') {
                                limtri = Math.max(structure().size(pos, sub), limtri);
                            }
                            for (int tri = 1; tri <= limtri; tri++) {
                                a3 = new StandardAddress(pos, sub, tri, rep);
                                if (tri > 1) {
                                    zTemp.append(m_symbol.charTertiary());
                                }
                                // Each written value goes through escape with the context set to
                                // its address, and is then added to the dialect's accumulators
                                // under its segment, position, component and subcomponent.
                                s = getTokenValue(a3);
                                if (s != null) {
                                    ec.setAddress(a3);
                                    escape(s, zTemp, ec);
                                    m_dialect.incrementAccumulators(name(), pos, sub, tri, s);
                                }
                            }
                        }
                        else {
                            s = getTokenValue(a);
                            if (s != null) {
                                ec.setAddress(a);
                                escape(s, zTemp, ec);

                                m_dialect.incrementAccumulators(name(), pos, sub, 0, s);
                            }
                        }
                    }
                }
                else if (pos == 1 && isMSH()) { // MSH: separators are written as they are
                    // For MSH, field 1 is the separator just written, so pos moves to 2 and the
                    // encoding characters are appended unescaped. The outer loop then continues
                    // with field 3, preceded by its own separator.
                    pos++;
                    s = getTokenValue(StandardAddress.P2);
                    if (s != null) {
                        zTemp.append(s);
                    }
                }
                else {
                    // A field without components writes its value, escaped, with 0 passed for both
                    // lower levels to the accumulators.
                    s = getTokenValue(a1);
                    if (s != null) {
                        ec.setAddress(a1);
                        escape(s, zTemp, ec);

                        m_dialect.incrementAccumulators(name(), pos, 0, 0, s);
                    }
                }
            }
        }
        // The finished buffer is returned as the segment's EDI text, ending with the terminator
        // and any line end.
        appendSegmentTerminator(zTemp);
        return zTemp;
    }

    /**
     * <Li>Add the segment terminator.
     * <LI>Add the segment continuation symbol, if one exists, and, it is not the
     * final segment
     * <LI>the EOL, depending on the segment wrap setting
     */
    protected void appendSegmentTerminator(StrBuilder zTemp) {
        zTemp.append(m_symbol.charSegment());
        // The continuation character follows the terminator unless the dialect marks this segment
        // as the final one.
        if (m_symbol.peekContinued() != (char) 65535 && !m_dialect.isFinale(m_name)) {
            zTemp.append(m_symbol.charContinued());
        }
        // line end, without repeating the terminator characters already written
        if (getEDI().getSegmentWrap() == -1) {
            // With segment wrap -1, the dialect's line end is appended without the characters just
            // written. An eol of terminator plus continuation skips two characters; one that
            // starts with the terminator only skips one. For example, terminator ' and eol ' CR LF
            // adds only CR LF.
            char[] eol = m_dialect.eol();
            if (eol.length > 1 && eol[0] == m_symbol.charSegment() && eol[1] == m_symbol.peekContinued()) {
                zTemp.append(eol, 2, eol.length - 2);
            }
            else {
                if (eol.length > 0 && eol[0] == m_symbol.charSegment()) {
                    zTemp.append(eol, 1, eol.length - 1);
                }
                else {
                    zTemp.append(eol, 0, eol.length);
                }
            }
        }
    }

    /*********************************************************************************************************************
     * Methods for generating XML output
     ********************************************************************************************************************/

    /**
     * @throws Exception
     */
    protected void startElement(XWriter xw, String pSegment, Address pAndElement, String desc) throws Exception {
        // The element name is composed from the segment name and the address levels, then may be
        // replaced.
        String s = m_dialect.getDialectHelper().composeName(pSegment, pAndElement.getPos(), pAndElement.getSub(), pAndElement.getTri());
        String name;
        // Custom Mapping:
        MapCode mc = m_edi.getMapCode(s);
        // A MapCode for the name appends '_' and the value found at the map code's address in the
        // same repetition, so name N with value X gives N_X. The dialect tag goes in a tag
        // attribute.
        if (mc != null) {
            // When that value is null, the code falls through to rename handling.
            String codeValue = getTokenValue(new StandardAddress(mc, pAndElement.getRep1()));
            if (codeValue != null) {
                name = s + "_" + codeValue;
                xw.startElement(name);
                xw.attribute("tag", m_dialect.tag(s, desc));
                return;
            }
        }
        // Handle renames
        name = m_edi.doRename(s);
        // A renamed element also carries the tag attribute; with no rename, the dialect tag itself
        // is the element name.
        if (name != null) {
            xw.startElement(name);
            xw.attribute("tag", m_dialect.tag(s, desc));
        }
        else {
            xw.startElement(m_dialect.tag(s, desc));
        }
    }

    /**
     * Writes one segment element containing an element for each written field repetition, with
     * nested elements for components and subcomponents. Modes 'a', 'n' and 'y' emit only parts
     * with data. Modes 1 to 3 also emit empty parts up to the structure sizes at field, component
     * and subcomponent level, as in generateEDI.
     */
    @Override
    public void generateXML(XWriter xw, boolean notlast, boolean repeats) throws Exception {

        // Element starts
        startSegmentXML(xw, name(), notlast, repeats);
        //
        String s;
        // When the long-element option is on, element descriptions are passed to startElement for
        // use in the tag.
        boolean le = m_edi.getElementLong();
        char doTrim = m_edi.getTrimDelims();
        // trim trailing delimiters if requested
        if (doTrim == 'a' || doTrim == 'y') {
            ((StandardTokenTree) m_tokenTree).truncate(m_quotes, doTrim == 'a');
        }
        int limpos = m_tokenTree.size();
        // Modes 1 to 3 write fields up to the structure's field count, even past the data.
        if (doTrim == '1' || doTrim == '2' || doTrim == '3') {
            limpos = Math.max(m_struct.size(), limpos);
        }
        for (int pos = 1; pos <= limpos; pos++) {
            int limrep = ((StandardTokenTree) m_tokenTree).repeat(pos);
            // With these trim settings even empty fields are rendered.
            if (doTrim == '1' || doTrim == '2' || doTrim == '3') {
                // Under padding modes, a field with no repetitions still gets one empty element.
                limrep = Math.max(1, limrep);
            }
            boolean qpd;
            // HL7 QPD-3 counts an existing token as data even when its value is null, which the
            // check below depends on.
            qpd = _hl7 && pos == 3 && m_name.equals("QPD");
            for (int rep = 1; rep <= limrep; rep++) {
                Address a1 = new StandardAddress(pos, rep);
                boolean qpdoverride = qpd;
                boolean x1;
                // In modes 'a', 'n' and 'y', a repetition is written only when the field repeats,
                // has components or has a value. In every other mode it is always written.
                if (doTrim == 'a' || doTrim == 'n' || doTrim == 'y') {
                    x1 = 1 < ((StandardTokenTree) m_tokenTree).repeat(pos) || m_tokenTree.parent(a1) || 
                       (_hl7 && !m_quotes && qpdoverride ? 
                       m_tokenTree.getToken(a1) != null : getTokenValue(a1) != null);
                }
                else {
                    x1 = true;
                }
                if (x1) {
                    // The field token is fetched before the element starts, so its column offset
                    // can go into the backmapping attributes.
                    final Token lp1 = m_tokenTree.getToken(a1);
                    startElement(xw, m_name, a1, le ? desc(pos) : null);
                    if (m_dobackmapping) {
                        writeBackmappingAttributes(xw, new StandardAddress(pos, rep), getTokenOffset(lp1));
                    }
                    // for compounds:
                    if (m_tokenTree.parent(a1) || (doTrim == '2' || doTrim == '3') && m_struct.size(pos) > 1) {
                        // A repetition is written as a composite when it has components, or under
                        // modes 2 and 3 when the structure defines more than one component. For
                        // HL7 with code comments, the field code becomes an XML comment, with ': '
                        // and the description added in long mode; codes starting with '#' are
                        // skipped, and short mode wins over long.
                        if (_hl7) {
                            if (m_cshort || m_clong) {
                                s = code(pos);
                                if (s != null && s.charAt(0) != '#') {
                                    if (m_cshort) {
                                        xw.comment(s);
                                    }
                                    else {
                                        if (m_clong) {
                                            String e = desc(pos);
                                            if (e == null) {
                                                xw.comment(s);
                                            }
                                            else {
                                                xw.comment(s + ": " + e);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The component count comes from the data, and under modes 2 and 3 grows
                        // to the structure's count.
                        int limsub = m_tokenTree.size(a1);
                        if (doTrim == '2' || doTrim == '3') {
                            limsub = Math.max(m_struct.size(pos), limsub);
                        }
                        for (int sub = 1; sub <= limsub; sub++) {
                            Address a2 = new StandardAddress(pos, sub, rep);

                            boolean hl7Flatten;
                            s = code(pos, sub);
                            // hl7Flatten marks an HL7 field whose only component has a '#' code.
                            // Here it affects only the comment written for that component; the
                            // element itself is still written.
                            hl7Flatten = _hl7 && s != null && s.charAt(0) == '#' && limsub == 1;

                            final Token lp2 = m_tokenTree.getToken(a2);
                            boolean x2;
                            // Modes 'a', 'n', 'y' and 1 skip components without data, while modes
                            // 2 and 3 write every component up to the padded count.
                            if (doTrim == 'a' || doTrim == 'n' || doTrim == 'y' || doTrim == '1') {
                                x2 = m_tokenTree.parent(a2) || (_hl7 && !m_quotes ? 
                                     m_tokenTree.getToken(a2) != null : getTokenValue(a2) != null);
                            }
                            else {
                                x2 = true;
                            }
                            if (x2) {
                                startElement(xw, m_name, a2, le ? desc(pos, sub) : null);
                                if (m_dobackmapping) {
                                    writeBackmappingAttributes(xw, new StandardAddress(pos, sub, rep), getTokenOffset(lp2));
                                }
                                // for sub compounds:
                                if (m_tokenTree.parent(a2) || (doTrim == '3') && m_struct.size(pos, sub) > 1) {
                                    // s holds a pending comment for this component, built from its
                                    // code and, in long mode, its description. It is written just
                                    // before the first subcomponent element, or after the value of
                                    // a flattened one, and then cleared so that it appears once.
                                    s=null;
                                    if (_hl7) {
                                        if (m_cshort || m_clong) {
                                            s = code(pos, sub);
                                            if (s != null && s.charAt(0) == '#') {
                                                s = null;
                                            }// no output
                                            else {
                                                if (m_clong) {
                                                    String d = desc(pos, sub);
                                                    if (s == null && d == null) {
                                                        ;
                                                    }// no output
                                                    else {
                                                        if (d != null) {
                                                            if (s == null) {
                                                                s = d;
                                                            }
                                                            else {
                                                                s += ": " + d;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Under mode 3 the subcomponent count grows to the structure's
                                    // count; all other modes skip subcomponents without a token or
                                    // value.
                                    int limtri = m_tokenTree.size(a2);
                                    if (doTrim == '3') {
                                        limtri = Math.max(m_struct.size(pos, sub), limtri);
                                    }
                                    for (int tri = 1; tri <= limtri; tri++) {
                                        Address a3 = new StandardAddress(pos, sub, tri, rep);
                                        boolean hl7FlattenZ;
                                        String triCode = code(pos, sub, tri);
                                        // A single subcomponent with a '#' code is flattened. Its
                                        // value attribute, comment and text go straight into the
                                        // component element, with no element of its own.
                                        hl7FlattenZ = _hl7 && triCode != null && triCode.charAt(0) == '#' && limtri == 1;
                                        final Token lp3 = m_tokenTree.getToken(a3);
                                        if (doTrim == 'a' || doTrim == 'n' || doTrim == 'y' || doTrim == '1' || doTrim == '2') {
                                            if (lp3 == null || lp3.getValue() == null) {
                                                continue;
                                            }
                                        }
                                        if (!hl7FlattenZ) {
                                            if (s != null) {
                                                xw.comment(s);
                                                s = null;
                                            }
                                            startElement(xw, m_name, a3, le ? desc(pos, sub, tri) : null);
                                            if (m_dobackmapping) {
                                                writeBackmappingAttributes(xw, new StandardAddress(pos, sub, tri, rep), getTokenOffset(lp3));
                                            }
                                        }
                                        writeValueAttribute(xw, lp3);
                                        // For a flattened subcomponent, the pending comment
                                        // follows the value attribute, because no subcomponent
                                        // element opened to take it first.
                                        if (hl7FlattenZ && s != null) {
                                            xw.comment(s);
                                            s = null;
                                        }
                                        writeFieldComment(xw, pos, sub, tri, hl7FlattenZ);
                                        writeElementText(xw, lp3);
                                        incrementAccumulators(pos, sub, tri, lp3);
                                        if (!hl7FlattenZ) {
                                            xw.endElement();
                                        }
                                    }
                                }
                                else {
                                    writeValueAttribute(xw, lp2);
                                    writeFieldComment(xw, pos, sub, 0, hl7Flatten);
                                    writeElementText(xw, lp2);
                                    incrementAccumulators(pos, sub, 0, lp2);
                                } // end of no comp
                                xw.endElement();
                            }
                        } // for sub
                    }
                    else {
                        // for field with no components:
                        writeValueAttribute(xw, lp1);
                        // A field without components carries its value attribute, comment and text
                        // directly, with 0 passed for both lower levels.
                        writeFieldComment(xw, pos, 0, 0, false);
                        writeElementText(xw, lp1);

                        incrementAccumulators(pos, 0, 0, lp1);
                    }

                    // Closes the field element opened for this repetition; the segment element is
                    // closed once, after all fields.
                    xw.endElement();
                }
            }

        } // end of scan of all fields.

        // Close tag..
        xw.endElement();

    }

    /**
     * Only tokens with a non-null value reach the dialect's accumulators, so absent or null parts
     * leave the totals unchanged.
     */
    protected void incrementAccumulators(int pos, int sub, int tri, Token token) {
        if (token != null) {
            String value = token.getValue();
            if (value != null) {
                m_dialect.incrementAccumulators(m_name, pos, sub, tri, value);
            }
        }
    }

}
