package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Stack;

/**
 * Writes a sample of a message as XML, in the form the EDI adapter converts EDI to: wrapper and
 * message elements, loop elements, segments with their data elements and components. The dialect
 * writes the envelope segments itself ({@link Dialect#emitSample}) and lets {@link #emitBody}
 * write the segments of the message from its definition.
 * <p>
 * The <code>emit</code> option decides whether optional segments and elements are written, and
 * the <code>data</code> option which values they get: none, the first codes (minimal), or random
 * codes (random). Values that are not codes come from the data types, through the random
 * generators of this class. As an XQuery ({@link Flags#isXQuery()}), the sample is the body of a
 * query whose prolog {@link #emitLocals} writes.
 */
public class Sample {

    private final XWriter m_xw;
    private final Dialect m_dialect;
    private final Flags m_flags;
    private final EDI m_edi;

    /** Number of open wrapper, message and loop elements. */
    private int m_depth = 0;

    /** The open segment and its structure (null if the dictionary has none). */
    private String m_segment = null;
    private Tree3 m_structure = null;

    /** Position of the open composite element and of its open component, 0 if none. */
    private int m_openPos = 0;
    private int m_openSub = 0;

    private int m_segmentCount = 0;

    public Sample(XWriter xw, Dialect dialect, Flags flags) {
        m_xw = xw;
        m_dialect = dialect;
        m_flags = flags;
        m_edi = flags.getEDI();
    }

    /**
     * Writes the prolog of the XQuery: the local functions that give the current date and time in
     * the forms of EDI.
     *
     * @param pw the query text
     */
    public void emitLocals(PrintWriter pw) {
        pw.println("xquery version \"1.0\";");
        pw.println();
        pw.println("(: The current date as YYYYMMDD, or as YYMMDD for 6 digits. :)");
        pw.println("declare function local:thisDate($digits as xs:integer) as xs:string {");
        pw.println("\tlet $d := current-date()");
        pw.println("\tlet $s := concat(string(year-from-date($d)),");
        pw.println("\t\tsubstring(string(100 + month-from-date($d)), 2),");
        pw.println("\t\tsubstring(string(100 + day-from-date($d)), 2))");
        pw.println("\treturn substring($s, 9 - $digits)");
        pw.println("};");
        pw.println();
        pw.println("(: The current time as HHMM. :)");
        pw.println("declare function local:thisTime() as xs:string {");
        pw.println("\tlet $t := current-time()");
        pw.println("\treturn concat(substring(string(100 + hours-from-time($t)), 2),");
        pw.println("\t\tsubstring(string(100 + minutes-from-time($t)), 2))");
        pw.println("};");
        pw.println();
        pw.flush();
    }

    /*
     * Wrapper, message and loop elements
     */

    /**
     * Opens an element around segments: the root (named after the dialect), INTERCHANGE, GROUP or
     * a message element.
     *
     * @param name the name of the element
     */
    public void emitOpen(String name) throws Exception {
        if (m_depth == 0) {
            // The root carries the namespace of the elements, as in converted EDI.
            String prefix = m_edi.getNamespacePrefix();
            String uri = m_edi.getNamespaceUri();
            if ((prefix != null && prefix.length() > 0) || (uri != null && uri.length() > 0)) {
                m_xw.namespace(prefix == null ? "" : prefix, uri == null ? "" : uri);
            }
            m_xw.startElement(name);
        } else {
            m_dialect.startMiscElement(m_xw, name);
        }
        ++m_depth;
    }

    /**
     * Closes the element that {@link #emitOpen} opened last.
     */
    public void emitClose() throws Exception {
        m_xw.endElement();
        --m_depth;
    }

    /*
     * Opens the element of a loop of the message definition, named like the loops of converted
     * EDI: GROUP_ or UNIQUE_ and the group id (or the loop name with named loops).
     */
    private void openLoop(MessageDefinition.MessageDefinitionIterator mdi, String message) throws Exception {
        boolean named = m_edi.getNamedLoops() || "AL3".equals(m_dialect.getName());
        String loopId = null;
        String label = null;
        if (named) {
            loopId = mdi.getShortLoopName(false, m_dialect.useTriggerAsDefault());
            label = mdi.getLongLoopName();
        }
        if (loopId == null) {
            loopId = Integer.toString(mdi.getStepGroupId());
        }
        String name = (mdi.isUniqueLoop() ? "UNIQUE_" : "GROUP_") + loopId;
        String[] newName = m_edi.getRemappedGroupTag(m_dialect, message, name, 0);
        if (newName[1] != null) {
            m_xw.startElement(newName[0]);
            m_xw.attribute("tag", m_dialect.tag(name, null));
        } else {
            m_xw.startElement(m_dialect.tag(newName[0], m_edi.getSegmentLong() ? label : null));
        }
    }

    /*
     * Segments
     */

    /**
     * @return true if the dictionary defines the segment
     */
    public boolean segmentExists(String name) {
        return m_dialect.getSegmentDefinition(name) != null;
    }

    /**
     * Opens a segment; its elements follow through {@link #emitElement}.
     *
     * @param name the segment name
     */
    public void startSegment(String name) throws Exception {
        openSegment(name, null);
    }

    /**
     * Closes the open segment.
     */
    public void endSegment() throws Exception {
        closeComposite();
        m_xw.endElement();
        m_segment = null;
        m_structure = null;
    }

    /**
     * Writes a segment without elements.
     */
    public void startAndEndSegment(String name) throws Exception {
        startSegment(name);
        endSegment();
    }

    /**
     * Writes a segment with a sample value in each mandatory element, and in each optional one
     * if asked.
     *
     * @param name     the segment name, with a variant suffix if any
     * @param optional true to write the optional elements too
     * @param loop     the name of the loop the segment is in, which named loops add to the name;
     *                 null if none
     */
    public void emitSegment(String name, boolean optional, String loop) throws Exception {
        emitSegment(name, optional, loop, null);
    }

    /*
     * A clause "pos[.sub]:value;..." of the message definition sets the element at pos (and sub)
     * to the first value, which identifies the segment.
     */
    private void emitSegment(String name, boolean optional, String loop, String clause) throws Exception {
        int clausePos = 0;
        int clauseSub = 0;
        String clauseValue = null;
        if (clause != null && clause.indexOf(':') > 0) {
            int colon = clause.indexOf(':');
            int dot = clause.indexOf('.');
            clausePos = Numbers.toInteger(10, clause, 0, dot == -1 || dot > colon ? colon : dot);
            clauseSub = dot == -1 || dot > colon ? 0 : Numbers.toInteger(10, clause, dot + 1, colon - dot - 1);
            clauseValue = Str.nth(clause.substring(colon + 1), 1, ';');
        }
        openSegment(name, loop);
        if (m_structure != null) {
            for (int pos = 1; pos <= m_structure.size(); ++pos) {
                Runtype rt = m_structure.get(pos);
                if (rt == null || rt.isNotUsed() || !rt.visibleToXSD()) {
                    continue;
                }
                boolean forced = pos == clausePos;
                if (!forced && !optional && !rt.isEffectivelyMandatory()) {
                    continue;
                }
                if (!rt.isComplex()) {
                    emitValue(rt, pos, 0, 0, forced ? clauseValue : null);
                    continue;
                }
                boolean written = false;
                for (int sub = 1; sub <= m_structure.size(pos); ++sub) {
                    Runtype crt = m_structure.get(pos, sub);
                    boolean subForced = forced && sub == Math.max(1, clauseSub);
                    if (crt == null || crt.isNotUsed()
                            || (!subForced && !optional && !crt.isEffectivelyMandatory())) {
                        continue;
                    }
                    emitComponent(crt, pos, sub, optional, subForced ? clauseValue : null);
                    written = true;
                }
                // A composite is written with one component at least.
                if (!written && m_structure.get(pos, 1) != null) {
                    emitComponent(m_structure.get(pos, 1), pos, 1, optional, null);
                }
            }
        }
        endSegment();
    }

    /*
     * Writes a component, or the sub-components of a composite component: the mandatory ones, and
     * the optional ones if asked, but one at least.
     */
    private void emitComponent(Runtype rt, int pos, int sub, boolean optional, String value) throws Exception {
        if (!rt.isComplex()) {
            emitValue(rt, pos, sub, 0, value);
            return;
        }
        boolean written = false;
        for (int tri = 1; tri <= m_structure.size(pos, sub); ++tri) {
            Runtype trt = m_structure.get(pos, sub, tri);
            if (trt == null || trt.isNotUsed() || (!optional && !trt.isEffectivelyMandatory())) {
                continue;
            }
            emitValue(trt, pos, sub, tri, null);
            written = true;
        }
        if (!written && m_structure.get(pos, sub, 1) != null) {
            emitValue(m_structure.get(pos, sub, 1), pos, sub, 1, null);
        }
    }

    /*
     * Opens the segment element. With named loops the loop name follows the segment name; a
     * variant suffix is not part of the element name, but its own structure is used.
     */
    private void openSegment(String name, String loop) throws Exception {
        String base = name;
        int dash = base.indexOf('-');
        if (dash > 0) {
            base = base.substring(0, dash);
        }
        m_segment = base;
        m_structure = segmentExists(name) ? m_dialect.getStructure(name)
            : segmentExists(base) ? m_dialect.getStructure(base) : null;
        m_openPos = 0;
        m_openSub = 0;
        ++m_segmentCount;

        String tag = base;
        if (loop != null && loop.length() > 0 && m_edi.getNamedLoops()) {
            tag = tag + '-' + loop;
        }
        String renamed = m_edi.doRename(tag);
        if (renamed != null) {
            m_xw.startElement(renamed);
            m_xw.attribute("tag", m_dialect.tag(tag, null));
        } else {
            String longName = null;
            if (m_edi.getSegmentLong()) {
                longName = m_dialect.lookupSegment(name);
                if (longName == null || longName.length() == 0) {
                    longName = m_dialect.lookupSegment(base);
                }
            }
            m_xw.startElement(m_dialect.tag(tag, longName));
        }
    }

    /**
     * @return the runtype of the element of the open segment, or null if there is none
     */
    public Runtype getRuntype(int pos, int sub, int tri) {
        return m_structure == null ? null : m_structure.any(pos, sub, tri);
    }

    /**
     * @return the number of segments written since {@link #resetSegmentCount}, including the
     *         open one
     */
    public int getSegmentCount() {
        return m_segmentCount;
    }

    public void resetSegmentCount() {
        m_segmentCount = 0;
    }

    /*
     * Message body
     */

    /**
     * Writes the segments of the message from its definition, down to the end of the message,
     * whose segment the dialect writes itself. Loops are written once; optional segments and loops
     * only if the options ask for them.
     *
     * @param skip the number of leading segments of the message that the dialect writes itself,
     *             such as the message header
     * @param trim the number of trailing segments, before the end of the message, that the dialect
     *             writes itself
     */
    public void emitBody(int skip, int trim) throws Exception {
        MessageDefinition md = m_dialect.getMessageDefinition();
        String message = m_flags.getMessageSequence()[0].getMessage();
        if (md == null) {
            throw new ConverterException(Translate.format("edi.flags.badmsg",
                message, m_dialect.getExternalVersion(), m_dialect.getName()));
        }
        boolean optional = m_flags.getEmitOptionalSegments();
        boolean trigger = m_dialect.useTriggerAsDefault();

        // The segments at the top level, to know which trailing ones to leave out.
        int total = 0;
        int depth = 0;
        MessageDefinition.MessageDefinitionIterator mdi = md.iterator();
        while (mdi.hasNext() && !mdi.next().isEOM()) {
            switch (mdi.getStepType()) {
                case MessageDefinition.LOOP_START:
                    ++depth;
                    break;
                case MessageDefinition.LOOP_END:
                    --depth;
                    break;
                case MessageDefinition.ATOMIC:
                    if (depth == 0) {
                        ++total;
                    }
                    break;
            }
        }

        // For each open loop: whether it has an element, and the name its segments carry.
        Stack<Boolean> elements = new Stack<Boolean>();
        Stack<String> suffixes = new Stack<String>();
        int ordinal = 0;
        int left = 0;       // depth inside a loop that is left out
        mdi = md.iterator();
        while (mdi.hasNext() && !mdi.next().isEOM()) {
            byte type = mdi.getStepType();
            if (left > 0) {
                if (type == MessageDefinition.LOOP_START) {
                    ++left;
                } else if (type == MessageDefinition.LOOP_END) {
                    --left;
                }
                continue;
            }
            switch (type) {
                case MessageDefinition.LOOP_START:
                    if (mdi.isNotUsed() || !(mdi.getRequired() || optional)) {
                        left = 1;
                        break;
                    }
                    boolean inline = mdi.isSubordinateLoop() || mdi.isInterleaveLoop();
                    if (!inline) {
                        openLoop(mdi, message);
                    }
                    elements.push(!inline);
                    suffixes.push(mdi.isSubordinateLoop() ? mdi.getShortLoopName(false, trigger)
                        : mdi.isSegmentLoop() ? mdi.getShortLoopName(true, trigger) : null);
                    break;

                case MessageDefinition.LOOP_END:
                    if (elements.pop()) {
                        m_xw.endElement();
                    }
                    suffixes.pop();
                    break;

                case MessageDefinition.ATOMIC:
                    if (elements.isEmpty() && (++ordinal <= skip || ordinal > total - trim)) {
                        break;
                    }
                    if (mdi.isNotUsed() || mdi.isStar() || mdi.isNot() || !(mdi.getRequired() || optional)) {
                        break;
                    }
                    emitSegment(mdi.getFirstName(), m_flags.getEmitOptionalElements(),
                        suffixes.isEmpty() ? null : suffixes.peek(), mdi.getExtra());
                    break;
            }
        }
    }

    /*
     * Elements
     */

    /**
     * Writes an element of the open segment.
     *
     * @param pos   the element position
     * @param sub   the component position, 0 for a simple element
     * @param tri   the sub-component position, 0 if none
     * @param value the value, which may be an XQuery expression in braces
     */
    public void emitElement(int pos, int sub, int tri, String value) throws Exception {
        emitElement(null, pos, sub, tri, value, null);
    }

    /**
     * Writes an element of the open segment that takes one of two values: the second is written
     * instead of the first in random samples, now and then.
     *
     * @param tag       the element name, null for the name from the segment and the position
     * @param pos       the element position
     * @param sub       the component position, 0 for a simple element
     * @param tri       the sub-component position, 0 if none
     * @param value     the value
     * @param alternate the other value, or null
     */
    public void emitElement(String tag, int pos, int sub, int tri, String value, String alternate)
            throws Exception {
        if (alternate != null && m_flags.getData() == 'r' && Numbers.random(0, 1) == 1) {
            value = alternate;
        }
        writeElement(tag, pos, sub, tri, value, null);
    }

    /*
     * Writes a sample value for the element at the address, or the value given.
     */
    private void emitValue(Runtype rt, int pos, int sub, int tri, String value) throws Exception {
        String[] sample = value != null ? new String[] { value, decode(rt, value) } : sampleValue(rt);
        writeElement(null, pos, sub, tri, sample[0], sample[1]);
    }

    /*
     * A code of the element's code list (the first for minimal samples, any for random ones), or
     * else a value that the element's data type makes. With data=none there is no value.
     */
    private String[] sampleValue(Runtype rt) throws IOException {
        char data = m_flags.getData();
        if (data == 'n') {
            return new String[] { null, null };
        }
        boolean first = data == 'm';
        String code = rt.getSampleCodelistSubsetItem(first);
        if (code != null) {
            return new String[] { code, decode(rt, code) };
        }
        Bag table = table(rt);
        if (table != null) {
            String[] codes = table.getSortedKeys();
            code = codes[first ? 0 : Numbers.random(0, codes.length - 1)];
            return new String[] { code, table.get(code) };
        }
        return m_dialect.randomValue(rt);
    }

    /*
     * The code list of the element, or null if it has none or an empty one.
     */
    private Bag table(Runtype rt) throws IOException {
        if (rt.table() == null) {
            return null;
        }
        Bag table = m_dialect.getDialectHelper().getTable(rt.table(), m_dialect.getRepositoryConnection());
        return table == Bag.NO_TABLE_MARKER || table.isEmpty() ? null : table;
    }

    private String decode(Runtype rt, String code) throws IOException {
        Bag table = table(rt);
        return table == null ? null : table.get(code);
    }

    /*
     * Writes the element, opening the composite (and component) it belongs to, and closing the
     * one open before if it is another. The value goes into the text or the value attribute, its
     * decode into the decode attribute, a comment or the text, as in converted EDI.
     */
    private void writeElement(String tag, int pos, int sub, int tri, String value, String decode)
            throws Exception {
        if (sub == 0) {
            closeComposite();
        } else {
            if (m_openPos != pos) {
                closeComposite();
                startElement(null, pos, 0, 0);
                m_openPos = pos;
            }
            if (tri > 0) {
                if (m_openSub != sub) {
                    closeComponent();
                    startElement(null, pos, sub, 0);
                    m_openSub = sub;
                }
            } else {
                closeComponent();
            }
        }
        startElement(tag, pos, sub, tri);
        int location = m_edi.getDecodeLocation();
        if (decode != null && m_flags.getDecodeAttribute()) {
            m_xw.attribute("decode", decode);
        }
        if (m_flags.getValueAttribute()) {
            m_xw.attribute("value", value == null ? "" : value);
        }
        if (location == EDI.DECODE_TO_TEXT && m_flags.getValueAttribute()) {
            if (decode != null) {
                m_xw.characters(decode);
            }
        } else {
            if (value != null && !m_flags.getValueAttribute()) {
                m_xw.characters(value);
            }
            if (decode != null && location == EDI.DECODE_TO_COMMENT && !m_flags.getDecodeAttribute()
                    && m_edi.getCommentValue()) {
                m_xw.comment(decode);
            }
        }
        m_xw.endElement();
    }

    /*
     * Starts the element at the address of the open segment: its tag, the description after it
     * with long element names, or its new name with the tag in an attribute.
     */
    private void startElement(String tag, int pos, int sub, int tri) throws Exception {
        if (tag != null) {
            m_xw.startElement(tag);
            return;
        }
        String s = m_dialect.getDialectHelper().composeName(m_segment, pos, sub, tri);
        String longName = null;
        if (m_edi.getElementLong()) {
            Runtype rt = getRuntype(pos, sub, tri);
            if (rt != null && rt.desc().length() > 0) {
                longName = rt.desc();
            }
        }
        String renamed = m_edi.doRename(s);
        if (renamed != null) {
            m_xw.startElement(renamed);
            m_xw.attribute("tag", m_dialect.tag(s, longName));
        } else {
            m_xw.startElement(m_dialect.tag(s, longName));
        }
    }

    private void closeComponent() throws Exception {
        if (m_openSub != 0) {
            m_xw.endElement();
            m_openSub = 0;
        }
    }

    private void closeComposite() throws Exception {
        closeComponent();
        if (m_openPos != 0) {
            m_xw.endElement();
            m_openPos = 0;
        }
    }

    /*
     * Random values for the data types. Each returns the value and a comment, which is null.
     */

    /** Samples are at most this long, unless their minimum is longer. */
    private static final int LONGEST = 50;

    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String DIGITS = "0123456789";

    /*
     * A length from min (at least 1) to max, no longer than the limit unless min is.
     */
    private static int randomLength(int min, int max, int limit) {
        int lo = Math.max(1, min);
        int hi = Math.max(lo, Math.min(max, Math.max(lo, limit)));
        return Numbers.random(lo, hi);
    }

    private static char randomChar(String chars) {
        return chars.charAt(Numbers.random(0, chars.length() - 1));
    }

    /**
     * @return a random day within a year of today, at midnight
     */
    public static Calendar randomDate() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, Numbers.random(-365, 365));
        return c;
    }

    /**
     * @return a random time of day, in seconds from midnight
     */
    public static int randomTime() {
        return Numbers.random(0, 24 * 60 * 60 - 1);
    }

    /**
     * A random date: YYMMDD for up to 7 characters, CCYYMMDD for 8 or 9, CCYY-MM-DD from 10.
     *
     * @param len the length of the date
     */
    public static String[] randomDate(int len) {
        Calendar c = randomDate();
        StrBuilder sb = new StrBuilder(10);
        int year = c.get(Calendar.YEAR);
        String sep = len >= 10 ? "-" : "";
        sb.append(len >= 8 ? Numbers.toString(year, 10, 4) : Numbers.toString(year % 100, 10, 2));
        sb.append(sep).append(Numbers.toString(c.get(Calendar.MONTH) + 1, 10, 2));
        sb.append(sep).append(Numbers.toString(c.get(Calendar.DAY_OF_MONTH), 10, 2));
        return new String[] { sb.toString(), null };
    }

    /**
     * A random time: HHMM for up to 4 characters, HH:MM for 5, HHMMSS for 6, HHMMSS and one or two
     * decimal digits for 7, HH:MM:SS from 8.
     *
     * @param len the length of the time
     */
    public static String[] randomTime(int len) {
        int t = randomTime();
        String hh = Numbers.toString(t / 3600, 10, 2);
        String mm = Numbers.toString(t / 60 % 60, 10, 2);
        String ss = Numbers.toString(t % 60, 10, 2);
        String time;
        if (len <= 4) {
            time = hh + mm;
        } else if (len == 5) {
            time = hh + ':' + mm;
        } else if (len == 6) {
            time = hh + mm + ss;
        } else if (len == 7) {
            time = hh + mm + ss + randomChar(DIGITS);
        } else {
            time = hh + ':' + mm + ':' + ss;
        }
        return new String[] { time, null };
    }

    /**
     * A random string of min to max characters.
     *
     * @param numerics true for digits
     * @param alpha    true for letters, the first in upper case; with numerics, letters and digits
     *                 after a first letter
     */
    public static String[] randomString(int min, int max, boolean numerics, boolean alpha) {
        int len = randomLength(min, max, LONGEST);
        String chars = alpha ? (numerics ? LOWER + DIGITS : LOWER) : (numerics ? DIGITS : UPPER);
        StrBuilder sb = new StrBuilder(len);
        sb.append(alpha ? randomChar(UPPER) : randomChar(chars));
        while (sb.length() < len) {
            sb.append(randomChar(chars));
        }
        return new String[] { sb.toString(), null };
    }

    /**
     * A random number of min to max digits, scale of them after the decimal point.
     *
     * @param signed true to make some numbers negative
     */
    public static String[] randomNumber(int min, int max, int scale, boolean signed) {
        int digits = randomLength(min, max, 15);
        scale = Math.max(0, scale);
        if (scale >= digits) {
            // At least one digit before the decimal point, within the maximum if possible.
            if (scale < Math.max(max, 1)) {
                digits = scale + 1;
            } else {
                scale = digits - 1;
            }
        }
        StrBuilder sb = new StrBuilder(digits + 2);
        if (signed && Numbers.random(0, 3) == 0) {
            sb.append('-');
        }
        int whole = digits - scale;
        sb.append(whole > 1 ? randomChar(DIGITS.substring(1)) : randomChar(DIGITS));
        for (int i = 1; i < whole; ++i) {
            sb.append(randomChar(DIGITS));
        }
        if (scale > 0) {
            sb.append('.');
            for (int i = 0; i < scale; ++i) {
                sb.append(randomChar(DIGITS));
            }
        }
        return new String[] { sb.toString(), null };
    }

    /**
     * A random string of min to max upper-case letters.
     */
    public static String[] randomAlpha(int min, int max) {
        int len = randomLength(min, max, LONGEST);
        StrBuilder sb = new StrBuilder(len);
        while (sb.length() < len) {
            sb.append(randomChar(UPPER));
        }
        return new String[] { sb.toString(), null };
    }

    /**
     * @return true or false, at random
     */
    public static String[] randomBoolean() {
        return new String[] { Numbers.random(0, 1) == 1 ? "true" : "false", null };
    }
}
