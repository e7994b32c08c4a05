package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.repos.Cache;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.meta.Segment.Modifier;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This class compiles EDI schema information from either
 * a schema cache or a properties map to a more compact format.
 */
public class MessageDefinition {
    // byte fields; may be declared negative but do not expect signed values

    /**
     * Offset to op type; see below.
     */
    public static final byte OP_IDX = 0;


    // op types
    /**
     * Atomic element (segment).
     */
    public static final byte ATOMIC    = 0;
    /**
     * Placeholder; essentially a no-op.
     */
    public static final byte NOOP      = 1;
    /**
     * Start of loop; contains offset to loop end.
     */
    public static final byte LOOP_START= 2;
    /**
     * End of loop; contains offset back into the loop.
     */
    public static final byte LOOP_END  = 3;
    /**
     * End of message.
     */
    public static final byte EOM       = 4;
    /**
     * Extra element following an atomic step.
     */
    public static final byte EXTRA	   = 5;


    // bitmapped flags
    private static final byte FLAG_IDX = 1;
    private static final byte REQUIRED = 0x01;
    private static final byte NOT      = 0x02;
    private static final byte COUNT_ONE= 0x04;

    private static final int  LOOP_FLAGS = 0x18;	// value returned for sub/loop levels
    private static final byte DOLLAR_U   = 0x08;
    private static final byte DOLLAR_L   = 0x10;
    /**
     * DOLLAR_M sets both loop bits, so loop type tests compare the masked value with ==. A single
     * bit test would take a $M loop for both $U and $L.
     */
    private static final byte DOLLAR_M   = 0x18;

    /**
     * The usage values form an enumeration in bits 5 to 7, not independent bits, so a step carries
     * at most one of them. Bits 0 to 2 are independent flags.
     */
    private static final int  USAGE_FLAGS = 0xE0;	// value returned for usage
    private static final byte NOT_USED   = 0x20;	// these values are OR'ed in the mask
    private static final byte MUST_USE   = 0x40;
    private static final byte DEPENDENT  = 0x60;
    private static final byte RECOMMEND  = (byte)0x80;
    private static final byte NOT_RECOM  = (byte)0xA0;


    // unsigned byte fields
    private static final int  CLEN_IDX = 2;			// count length in bytes
    private static final int  MAX_COUNT_LEN = 3;	// maximum size of count value
    private static final int  VLEN_IDX = 3;			// length of variable part (offset to names in segment steps)
    private static final int  BASE_LEN = 4;			// length of fixed step header
    private static final int  COUNT_LSB = 4;		// offset to least significant count byte
    private static final int  VERS_IDX = 4;			// offset to version number in leading step
    static final int  UNLIMITED_VALUE = 1000000000;	// simulates a very large count value

    // highest group ids of each loop type
    private static final int SMAX_IDX = 5;
    private static final int UMAX_IDX = 6;
    private static final int LMAX_IDX = 7;
    private static final int MMAX_IDX = 8;

    private static final int  VERSION_NUMBER= 1;	// increment this for incompatible changes


    private static final int ITER_BOL = -2;			// beginning symbol for iterator
    private static final int ITER_EOL = -1;			// end symbol for iterator


    /**
     * Each step is laid out as an op byte, a flag byte, a count-length byte and a variable-length
     * byte, then the count bytes (least significant first), then the variable part, then one
     * trailing byte holding the whole step length. Steps follow each other with no gaps. After
     * trim() the array ends exactly at the last step, which is how next() finds the end.
     */
    private byte[] m_bytes;
    private int    m_used; // marks number of used elements in m_bytes

    /**
     * Returns the internal byte representation of the structure.
     * @return the internal byte representation of the structure.
     */
    public byte[] getBytes() {
    	// This returns the internal array, not a copy. After construction it is exactly the step
    	// list that the byte[] constructor accepts.
    	return m_bytes;
    }


    /**
     * Constructor from a prepared schema cache.
     * @param cache the schema information.
     * @param segmentLoop the list of segments in the message definition.
     */
    public MessageDefinition(Cache cache, String segmentLoop) {
        // The initial size is a starting point only; ensureCapacity grows it as needed.
        m_bytes = new byte[1000];
        // The header step goes first so that the version and maximum fields sit at fixed offsets.
        appendNOOP();
        StrBuilder originalEOM = new StrBuilder();
        if (segmentLoop != null) {
            // A trailing message terminator is removed from the list and written as the EOM step
            // instead.
            segmentLoop = trimMessageTerminator(segmentLoop, originalEOM);
            convertLoop(cache, segmentLoop, 0, 'S');
        }
        // Order matters: EOM goes last, then correctNOOP scans the complete list, then trim() cuts
        // the array to size.
        appendEOF(originalEOM.toString());
        correctNOOP();
        trim();
    }


    // Looks at last entry to see if is a message terminator. If so, strips
    // that terminator and returns it in the "originalEOM" parameter.
    private static final String[] TERMINATORS = new String[] { "SE", "UNT", "UIT", "MTR", "___" };
    /**
     * The list comes back unchanged when the base name of its last entry is not a known
     * terminator.
     */
    private String trimMessageTerminator(String loop, StrBuilder originalEOM) {
        String lastStep= getLastSegmentStep(loop);
        String lastSeg = getSegmentBase(lastStep);	// strip off message level number if present
        for (String terminator: TERMINATORS) {
            if (lastSeg.equals(terminator)) return stripLastSegmentStep(loop, originalEOM);
        }
        return loop;
    }

    // Gets text of last entry in a comma-delimited list of EDI segment schema.
    private static String getLastSegmentStep(String loop) {
        int commaLoc = loop.lastIndexOf(',');
        if (commaLoc >= 0) return loop.substring(commaLoc+1);
        else return loop;
    }

    // Strips last entry from a comma-delimited list of EDI segment schema
    // and returns it in "lastStep" parameter.
    private static String stripLastSegmentStep(String loop, StrBuilder lastStep) {
        int commaLoc = loop.lastIndexOf(',');
        lastStep.setLength(0);
        if (commaLoc >= 0) {
            lastStep.append(loop, commaLoc+1);
            return loop.substring(0, commaLoc);
        } else {
            lastStep.append(loop);
            // A single entry leaves an empty list.
            return "";
        }
    }
    // Strips message number from segment name
    private static String getSegmentBase(String step) {
        // A '-' takes precedence over the marker.
        int idx= step.indexOf('-');				// look for leftover message number
        if (idx < 0) idx= Str.indexMarker(step);// look for either variant indicator
        if (idx >= 0) return step.substring(0, idx);
        else return step;
    }


    /**
     * Constructor for deserialization.
     * @param data the byte array output by {@link #getBytes()}.
     */
    public MessageDefinition(byte[] data) {
        m_bytes = data;
        // This rejects data written with a different step layout.
        if (m_bytes[VERS_IDX] != VERSION_NUMBER) throw new InternalConverterError(Translate.format("edi.MessageDefinition!version"));
    }


    /**
     * Constructor for internal processing.
     * @param name the name of the schema map.
     * @param cache a map with contents of all required schema files.
     */
    public MessageDefinition(String name, Map<String,?> cache) {
        m_bytes = new byte[1000];
        appendNOOP();
        // "$S0" is the top-level loop. Without it, only the header and EOM steps are built.
        Object start = cache.get("$S0");
        String segmentLoop = start == null ? null : start.toString();
        if (segmentLoop == null) {
            System.err.println(name + ".properties has no $S0= line");
        }
        StrBuilder originalEOM = new StrBuilder();
        if (segmentLoop != null) {
            segmentLoop = trimMessageTerminator(segmentLoop, originalEOM);
            convertLoop(cache, segmentLoop, 0, 'S');
        }
        // The stored terminator is cut at its marker so that only the segment name remains. An
        // index of 0 leaves it whole.
        int index = originalEOM.indexMarker();
        if (index > 0) originalEOM.setLength(index);
        appendEOF(originalEOM.toString());
        correctNOOP();
        trim();
    }


    /**
     * Returns index of next step, correctly handling positioning
     * at the extra pointer inside a segment and at end-of-list.
     * @param idx the index of the step for which the next step is desired.
     * @return the index of the next step.
     */
    public int next(int idx) {
        // The +1 skips the trailing length byte. EXTRA steps are skipped, so callers reach them
        // only through getExtra(). Running off the array gives ITER_EOL, which needs the array to
        // have been trimmed to the last step.
        idx += getStepLength(idx) + 1;
        if (idx >= m_bytes.length) return ITER_EOL;
        if (m_bytes[idx] == EXTRA)
            return next(idx);
        else
            return idx;
    }


    /**
     * Backs up one step, following extra pointer to segment
     * that the extra element follows.
     * @param idx the index of the step for which the previous step is desired.
     * @return the index of the previous step.
     */
    int prev(int idx) {
        if (idx <= 0) return 0;
        // Reads the previous step's trailing length byte. This works only while every step is at
        // most 255 bytes long.
        idx -= m_bytes[idx-1] & 0xff;
        if (m_bytes[idx] == EXTRA)
            return prev(idx);
        else
            return idx;
    }


    /**
     * Determines size of step for advancing to next step.
     * @param idx the index of a step.
     * @return Returns length of step starting at idx.
     */
    int getStepLength(int idx) {
        // This length excludes the trailing length byte; the step takes this many bytes plus one.
        return BASE_LEN + m_bytes[idx+CLEN_IDX] + (m_bytes[idx+VLEN_IDX] & 0xff);
    }


    /**
     * Returns step op type.
     * @param idx the index of a step.
     * @return Returns step op type.
     */
    public byte getStepType(int idx) {
        // ITER_EOL reports as EOM, so a caller that steps past the last stored step sees a message
        // end.
        return idx==ITER_EOL? EOM: m_bytes[idx+OP_IDX];
    }


    /**
     * Returns group id of step. Applicable only to loop steps.
     * @param idx the index of a step.
     * @return Returns group id of step.
     */
    int getStepGroupId(int idx) {
        // The group id is the first byte of the variable part on both LOOP_START and LOOP_END. On
        // LOOP_END it is the id of the enclosing loop.
        return m_bytes[idx+BASE_LEN+m_bytes[idx+CLEN_IDX]] & 0xff;
    }


    /**
     * Returns offset stored on step. Applicable only to loop steps.
     * @param idx the index of a step.
     * @return Returns offset stored on step.
     */
    int getOffset(int idx) {
        // The offset is 16 bits, low byte first, after the group id. On LOOP_START it is the
        // distance forward to the matching LOOP_END. On LOOP_END it is the distance back to the
        // first step inside the loop.
        idx += BASE_LEN+1+m_bytes[idx+CLEN_IDX];
        return (m_bytes[idx] & 0xff) + ((m_bytes[idx+1] & 0xff) << 8);
    }


    /**
     * Returns count of iterations of a step.
     * @param idx the index of a step.
     * @return Returns count of iterations of a step.
     */
    int getCount(int idx) {
        if (idx == ITER_EOL) return 1;
        // A count of 1 is stored as the COUNT_ONE flag with no count bytes.
        if ((m_bytes[idx+FLAG_IDX] & COUNT_ONE) != 0) return 1;
        switch (m_bytes[idx+CLEN_IDX]) {
            case 1: return m_bytes[idx+COUNT_LSB] & 0xff;
            case 2: return (m_bytes[idx+COUNT_LSB] & 0xff)
                        + ((m_bytes[idx+COUNT_LSB+1] & 0xff) << 8);
            case 3: return (m_bytes[idx+COUNT_LSB] & 0xff)
                        + ((m_bytes[idx+COUNT_LSB+1] & 0xff) << 8)
                        + ((m_bytes[idx+COUNT_LSB+2] & 0xff) << 16);
            // No count bytes and no COUNT_ONE means a count of 0 was given, which reads as
            // unlimited. Example of a stored count: 300 is held as 0x2C, 0x01 with a count length
            // of 2.
            default:
                return UNLIMITED_VALUE;
        }
    }


    /**
     * Tells whether step is required.
     * @param idx the index of a step.
     * @return Tells whether step is required.
     */
    boolean getRequired(int idx) {
        if (isNotUsed(idx)) return false;
        // Not-used overrides REQUIRED. The past-the-end position counts as required.
        return idx == ITER_EOL || (m_bytes[idx+FLAG_IDX] & REQUIRED) != 0;
    }


    /**
     * Returns usage modifier of segment.
     * @param idx the index of a step.
     * @return Returns usage modifier of segment.
     */
    Modifier getModifier(int idx) {
        if (idx < 0) return Modifier.Used;
        switch (m_bytes[idx+FLAG_IDX] & USAGE_FLAGS) {
            case 0:			return Modifier.Used;
            case NOT_USED:	return Modifier.NotUsed;
            case MUST_USE:	return Modifier.MustBeUsed;
            case DEPENDENT: return Modifier.Dependent;
            // As bytes, RECOMMEND and NOT_RECOM are negative, while the switch value is a masked
            // int from 0 to 0xE0. The labels are masked too: (byte)0x80 & 0xE0 is 0x80. A plain
            // RECOMMEND label would never match.
            case RECOMMEND & USAGE_FLAGS: return Modifier.Recommended;
            case NOT_RECOM & USAGE_FLAGS: return Modifier.NotRecommended;
            default: return Modifier.Used;
        }
    }


    // tells whether step is marked with '#'
    boolean isNot(int idx) {
        if (idx == ITER_EOL) return false;
        return (m_bytes[idx+FLAG_IDX] & NOT) != 0;
    }


    // tells whether is a $S loop level
    boolean isSegmentLoop(int idx) {
        // This does not check the op type. Atomic, NOOP and EOM steps never carry loop bits, so
        // they also return true here. LOOP_END carries the enclosing loop's bits.
        return idx >= 0 && (m_bytes[idx+FLAG_IDX] & LOOP_FLAGS) == 0;
    }


    // tells whether is a unique loop level
    boolean isUniqueLoop(int idx) {
        return idx >= 0 && (m_bytes[idx+FLAG_IDX] & LOOP_FLAGS) == DOLLAR_U;
    }


    // tells whether is a subordinate loop level
    boolean isSubordinateLoop(int idx) {
        return idx >= 0 && (m_bytes[idx+FLAG_IDX] & LOOP_FLAGS) == DOLLAR_L;
    }


    // tells whether is a interleaved loop level
    boolean isInterleaveLoop(int idx) {
        return idx >= 0 && (m_bytes[idx+FLAG_IDX] & LOOP_FLAGS) == DOLLAR_M;
    }


    /**
     * Returns long name of loop level, if any.
     * @param idx the index of a step.
     * @return Returns long name of loop level, if any.
     */
    String getLongLoopName(int idx) {
        if (m_bytes[idx+OP_IDX] != LOOP_START) return null;
        // A variable length of 3 (group id plus offset) means no name is stored.
        if (m_bytes[idx+VLEN_IDX] == BASE_LEN-1) return null;
        int len = m_bytes[idx+VLEN_IDX] - (BASE_LEN-1);
        // The +3 skips the group id and the two offset bytes.
        int off = idx+BASE_LEN + m_bytes[idx+CLEN_IDX]+3;
        int pos = 0;
        char[] cbuf = new char[len];
        int used = 0;

        // The long name is the text after the first '|'. Example: a stored "A|B" gives a short
        // name "A" and a long name "B". With no '|' the result is null.
        for( ; pos < len; pos++) if (m_bytes[pos+off] == '|') break;
        for(pos++; pos < len; pos++) cbuf[used++] = (char)m_bytes[pos+off];
        if (used > 0)
            return new String(cbuf, 0, used);
        else
            return null;
    }


    /**
     * Returns name of loop level, if any.
     * @param idx the index of a step.
     * @param escape whether segment-like identifiers should be separated with an escape character.
     * @param useTriggerAsDefault if true, return the name of the first element in the loop if it has no step identity.
     * @return Returns name of loop level.
     */
    String getShortLoopName(int idx, boolean escape, Boolean useTriggerAsDefault) {
        if (m_bytes[idx+OP_IDX] != LOOP_START) return null;
        // $U loops never fall back to the trigger segment's name.
        if ((m_bytes[idx+FLAG_IDX] & LOOP_FLAGS) == DOLLAR_U) useTriggerAsDefault= false;
        // With no stored name, the result depends on useTriggerAsDefault. When it is true, the
        // result is the first name of the next step if that step is atomic, else null. When it is
        // false, the result is the group id as text, e.g. "3".
        if (m_bytes[idx+VLEN_IDX] == BASE_LEN-1) {
            if (Boolean.TRUE.equals(useTriggerAsDefault)) {
                int nidx = next(idx);
                if (getStepType(nidx) != ATOMIC)
                    return null;
                else
                    return getFirstName(nidx);
            } else
                return ""+getStepGroupId(idx);
        }
        int len = m_bytes[idx+VLEN_IDX] - (BASE_LEN-1);
        int off = idx+BASE_LEN + m_bytes[idx+CLEN_IDX]+3;
        StrBuilder sb = new StrBuilder();

        for (int pos = 0; pos < len; pos++) {
            if (m_bytes[pos+off] == '|') break;
            // With escape, a '~' goes before every capital after the first character. Example:
            // "ABC" becomes "A~B~C".
            if (escape && sb.length() > 0 && m_bytes[pos+off] >= 'A' && m_bytes[pos+off] <= 'Z') sb.append('~');
            sb.append((char)m_bytes[pos+off]);
        }
        return sb.toString();
    }


    // tells whether step is a star step
    boolean isStar(int idx) {
        if (idx == ITER_EOL) return false;
        // A star step has a single one-character name '*'; a variable length of 2 is its length
        // byte plus that character.
        if (m_bytes[idx+OP_IDX] == ATOMIC && m_bytes[idx+VLEN_IDX] == 2 && m_bytes[idx+BASE_LEN+m_bytes[idx+CLEN_IDX]+1] == '*') return true;
        return false;
    }


    // tells whether step is marked as not used
    boolean isNotUsed(int idx) {
        return idx >= 0 && (m_bytes[idx+FLAG_IDX] & USAGE_FLAGS) ==  NOT_USED;
    }


    /**
     * Returns extra element associated with atomic step.
     * @param idx the index of a step.
     * @return Returns extra element associated with atomic step.
     */
    public String getExtra(int idx) {
        // For a loop start, this returns the extra element of the loop's first step when that step
        // is atomic.
        if (m_bytes[idx] == LOOP_START) { int next = next(idx);
            if (m_bytes[next] == ATOMIC) return getExtra(next);
        }
        if (m_bytes[idx] != ATOMIC) return null;
        // An EXTRA step, if any, sits directly after its atomic step. next() and prev() hide it.
        int offset = idx + getStepLength(idx) + 1;	// read extra element
        if (m_bytes[offset] != EXTRA) return null;
        int length = m_bytes[offset + VLEN_IDX] ;
        if (length == 0) return null;
        char[] cbuf = new char[length];
        for (int i = 0; i < length; i++) cbuf[i] = (char)m_bytes[offset + VLEN_IDX + 1 + i];
        return new String(cbuf);
    }


    /**
     * Returns total number of $S loops.
     * @return Returns total number of $S loops.
     */
    public int getSMax() { return m_bytes[SMAX_IDX]; }
    public int getUMax() { return m_bytes[UMAX_IDX]; }
    public int getLMax() { return m_bytes[LMAX_IDX]; }
    public int getMMax() { return m_bytes[MMAX_IDX]; }
    private String getFirstName(int idx) {
        int nameStart= idx + BASE_LEN + m_bytes[idx+CLEN_IDX];
        // Only the first length-prefixed name is read; any choice names after it are ignored.
        int length = m_bytes[nameStart++];
        char[] cbuf = new char[length];
        int used = 0;

        while (length-- > 0)  cbuf[used++] = (char)m_bytes[nameStart++];
        return new String(cbuf);
    }


    // extracts name(s) of loop/segment from schema step
    /**
     * Returns name(s) from a step.
     * @param idx is the step whose name is desired.
     * @param includeVariants is true if the '-' variant suffix is
     * to be included and false if it is to be stripped off.
     * @return Returns name(s) from a step.
     */
    public String getAllNames(int idx, boolean includeVariants) {
        int nameStart= idx + BASE_LEN + m_bytes[idx+CLEN_IDX];
        int entryLen = getStepLength(idx);
        StrBuilder ret = new StrBuilder(entryLen);
        // Names are length-prefixed runs that fill the variable part. Each name is cut at '!' or
        // '?', and at '-' unless variants are kept. Example: names "N1-A" and "N1-B" without
        // variants give "N1|N1".
        for (int i=nameStart; i<idx+entryLen; ) {
            if (i > nameStart)
                ret.append('|');
            for (int j = 0, limit = m_bytes[i++]; j < limit; j++) {
                char c = (char)m_bytes[i+j];
                if (c == '!' || c == '?' || (!includeVariants && c == '-')) break;
                ret.append(c);
            }
            // i is already past the length byte, so this skips the name's characters.
            i += m_bytes[i-1];
        }
        return ret.toString();
    }


    // extracts name(s) of loop/segment from schema step
    void appendAllNamesWithMask(int idx, StrBuilder ret) {
        int nameStart= idx + BASE_LEN + m_bytes[idx+CLEN_IDX];
        int entryLen = getStepLength(idx);
        for (int i=nameStart; i<idx+entryLen; ) {
            if (i > nameStart)
                ret.append('|');
            for (int j = 0, limit = m_bytes[i++]; j < limit; j++) {
                final char c = (char)m_bytes[i+j];
                // A recognised '-' suffix is replaced by a mask and ends the name. An unknown
                // suffix returns false, so the '-' and the rest are copied as they are.
                if (c == '!' || c == '?' || (c == '-' && convertToMask(i+j, limit+i, ret))) break;
                ret.append(c);
            }
            i += m_bytes[i-1];
        }
    }
    /**
     * idx is the position of the '-' and limit is the end of the name (exclusive). The distance
     * between them selects the suffix length. Example: "N1-UN" becomes "N1*3", and "N1-A" becomes
     * "N1*1".
     */
    private boolean convertToMask(int idx, int limit, StrBuilder ret) {
        if (idx == limit-2) {
            if ((char)m_bytes[idx+1] == 'A') {
                ret.append("*1");
            } else
            if ((char)m_bytes[idx+1] == 'R') {
                ret.append("*2");
            } else
            return false;
        } else
        if (idx == limit-3) {
            if ((char)m_bytes[idx+1] != 'U' || (char)m_bytes[idx+2] != 'N')  return false;
            ret.append("*3");
        } else
        if (idx == limit-4) {
            if ((char)m_bytes[idx+1] == 'T' && (char)m_bytes[idx+2] == 'I' && (char)m_bytes[idx+3] == 'M')
                ret.append("*1");
            else
            if ((char)m_bytes[idx+1] == 'C' && (char)m_bytes[idx+2] == 'H' && (char)m_bytes[idx+3] == 'N')
                ret.append("*2");
            else
            if ((char)m_bytes[idx+1] == 'W' && (char)m_bytes[idx+2] == 'A' && (char)m_bytes[idx+3] == 'V')
                ret.append("*3");
            else
            if ((char)m_bytes[idx+1] == 'A' && (char)m_bytes[idx+2] == 'N' && (char)m_bytes[idx+3] == 'O')
                ret.append("*4");
            else
            return false;
        } else
        return false;
        return true;
    }


    // Tells if segment name matches step; returns position of the matching name or -1.
    int matches(int idx, String name, StrBuilder returnDashSuffix) {
        returnDashSuffix.setLength(0);
        int nameStart= idx + BASE_LEN + m_bytes[idx+CLEN_IDX];
        int isChoiceList= 0;

        // If the first stored name starts with '*', every segment name matches at position 0.
        if (m_bytes[nameStart+1] == '*') {
            returnDashSuffix.setLength(0);
            return 0;
        }
        int entryLen = getStepLength(idx);
        for (int matchIdx=0, i=nameStart; i<idx+entryLen; matchIdx++) {	// cycle through multiple matches
            if (i > nameStart) isChoiceList= 1;
            // Stored names shorter than the name sought are skipped. The body always returns or
            // breaks, so it runs at most once per stored name.
            for (int j=0, limit = m_bytes[i]; name.length() <= limit; ) {	// cycle through one match
                for ( ; j < limit; j++) {
                    if (j>= name.length()) break;
                    if ((char)m_bytes[i+j+1] != name.charAt(j)) break;
                }
                if (j < name.length()) break;	// characters differ
                if (name.length() == limit) {
                    returnDashSuffix.setLength(0);
                    if (i+j+1 < idx+entryLen) {
                        isChoiceList= 1;
                    }
                    // An exact match returns 0 for a single-name step. In a choice list it returns
                    // the position plus one, e.g. 2 for the second of three names.
                    return matchIdx + isChoiceList;
                } else
                if (m_bytes[i+j+1] == '-') {
                    returnDashSuffix.setLength(0);
                    returnDashSuffix.append('-');
                    while(++j < limit) returnDashSuffix.append((char)m_bytes[i+j+1]);
                    if (i+j+1 < idx+entryLen) {
                        isChoiceList= 1;
                    }
                    return matchIdx + isChoiceList;
                } else
                    break;
            }
            // Skips the length byte and the characters of this name.
            i += 1+m_bytes[i];
        }
        return -1;
    }


    // returns explanation of step for debugging purposes
    String examineStep(int idx) {
        StrBuilder ret = new StrBuilder();
        byte   flag = m_bytes[idx+FLAG_IDX];
        int    entryLen = getStepLength(idx);
        int    count = getCount(idx);
        // An unlimited count prints as 0, the same value the parser turns into unlimited, so
        // toString() output reads back to the same counts.
        if (count == UNLIMITED_VALUE) count = 0;
        switch (flag & USAGE_FLAGS) {
            case NOT_USED:    ret.append('.');  break;
            case MUST_USE:    ret.append('!');  break;
            case DEPENDENT:   ret.append('&');  break;
            case RECOMMEND & USAGE_FLAGS:   ret.append('$');  break;
            case NOT_RECOM & USAGE_FLAGS:   ret.append('-');  break;
        }
        if ((flag & NOT) != 0) ret.append('#');
        if (m_bytes[idx+OP_IDX] == EOM) {		// show end of message
            int nameLen = m_bytes[idx+VLEN_IDX] - 1;
            // An EOM step with no stored terminator prints as empty, and toString() drops it.
            if (nameLen == 0) return "";
            int nameIdx= idx+ BASE_LEN + m_bytes[idx+CLEN_IDX] +1;
            while(nameLen-- > 0) ret.append((char)m_bytes[nameIdx++]);
            ret.append((flag&REQUIRED)!=0? '!': '?');
            ret.append(count);
            return ret.toString();
        } else
        if (m_bytes[idx+OP_IDX] == NOOP) {
            ret.append("NOOP");
        } else
        if (m_bytes[idx+OP_IDX] == LOOP_START) {
            ret.append("$");
            if ((flag&LOOP_FLAGS)==DOLLAR_U) ret.append("U"); else
            if ((flag&LOOP_FLAGS)==DOLLAR_L) ret.append("L"); else
            if ((flag&LOOP_FLAGS)==DOLLAR_M) ret.append("M"); else
                ret.append("S");
            ret.append(getStepGroupId(idx));
        } else
        if (m_bytes[idx+OP_IDX] == LOOP_END) {
            ret.append("LOOP TO $"); ret.append(getStepGroupId(idx));
        } else {
            for (int i= idx+BASE_LEN+m_bytes[idx+CLEN_IDX], limit = idx+entryLen; i<limit; ) {
                int j= 1;
                for( ; j <= m_bytes[i]; j++) ret.append((char)m_bytes[i+j]);
                if ((i+= j) < limit) ret.append("|");
            }
        }
        if ((flag & REQUIRED) != 0) ret.append("!"); else ret.append("?");
        ret.append(count);
        if (m_bytes[idx] == LOOP_START) {	// append loop's long name, if present
            int len = m_bytes[idx+VLEN_IDX] - (BASE_LEN-1);
            int off = idx+BASE_LEN + m_bytes[idx+CLEN_IDX]+3;
            if (len > 0) {
                ret.append('"');
                // The whole stored loop name is printed, including any '|' between the short and
                // long names.
                for(int pos = 0; pos < len; pos++) ret.append((char)m_bytes[pos+off]);
                ret.append('"');
            }
        }
        if (m_bytes[idx] == ATOMIC) {
            String extra = getExtra(idx);
            if (extra != null)
                ret.append('[').append(extra).append(']');
        }
        return ret.toString();
    }


    private void convertLoop(Object cache, String loop, int groupId, char groupType) {
        // Blank loop text adds no steps.
        if (loop.trim().length() == 0) return;
        String[] matches = Str.split(loop, ',');
        for (String match: matches) appendMatch(cache, match, groupId, groupType);
    }

    private void appendMatch(Object cache, String match, int groupId, char groupType) {
        // A '$' at position 0 or 1 marks a loop reference, which may carry one leading usage
        // character.
        int dollarLoc= match.indexOf('$');
        if (dollarLoc == 0 || dollarLoc ==1)
            appendLOOP(cache, match, groupId, groupType);
        else
            appendATOM(match);
    }

    private void appendLOOP(Object cache, String match, int parentGroupId, char groupType) {
        byte flag= 0;
        switch (match.charAt(0)) {
            case '-':
                flag |= NOT_RECOM; match= match.substring(1); break;
            case '$':
                // "$$" marks recommended. Only one '$' is removed, so the rest still starts with
                // the loop id.
                if (match.charAt(1) == '$') { flag |= RECOMMEND; match= match.substring(1); }
                break;
            case '&':
                flag |= DEPENDENT; match= match.substring(1); break;
            case '.':
                flag |= NOT_USED; match= match.substring(1); break;
            case '!':
                flag |= MUST_USE; match= match.substring(1); break;
        }
        int index = Str.indexMarker(match);
        String loopId = match.substring(0, index);
        String loopEntry;
        if (cache instanceof Cache)
            loopEntry = ((Cache)cache).getEntry(loopId); else
            loopEntry = ((Map)cache).get(loopId).toString();
        String loopName = null;
        // The quoted name is removed before the count is parsed, since parseInt would fail on it.
        int quote = match.indexOf('"', index+1);
        if (quote != -1) {
            int right = match.indexOf('"', quote+1);
            loopName  = match.substring(quote+1, right);
            match = match.substring(0, quote);
            // A name equal to the leading text of the loop's own entry is stored as empty, so no
            // name is kept.
            if (loopEntry.substring(0, Str.indexMarker(loopEntry)).equals(loopName)) loopName = "";
        }
        int count = Integer.parseInt(match.substring(index + 1));
        char required = match.charAt(index);
        // The group id is the number after the two-character loop type, e.g. 2 for "$L2".
        int groupId = Integer.parseInt(loopId.substring(2));

        // enter loop and determine end
        int stepStart= m_used;
        // The loop start is written with a zero offset first. The inner steps are then appended
        // recursively with this loop's id and type as their parent. The LOOP_END follows, and only
        // then is the forward offset patched in, because the end position is unknown until the
        // inner steps exist.
        appendLoopStart(stepStart, loopId, count, required, groupId, flag, loopName);
        convertLoop(cache, loopEntry, groupId, loopId.charAt(1));
        // This is where the LOOP_END will be written, taken before appending it.
        int endLoopLocation= m_used;

        // exit loop, put offset in
        appendLoopEnd(loopId, next(stepStart), parentGroupId, groupType);
        updateLoopStart(stepStart, endLoopLocation);
    }


    private void appendLoopStart(int startLoopLocation, String loopId, int count, char required, int groupId, byte flag, String loopName) {
        // Worst-case size: 4 header bytes, 3 count bytes, group id, 2 offset bytes, the trailing
        // byte and the name.
        int max= BASE_LEN + MAX_COUNT_LEN+4;
        if (loopName != null) max += loopName.length();
        ensureCapacity(max);
        if (required == '!') flag |= REQUIRED;
        if (loopId.charAt(1) == 'U') flag |= DOLLAR_U;
        if (loopId.charAt(1) == 'L') flag |= DOLLAR_L;
        // $M loops are always required and are stored with a count of 1.
        if (loopId.charAt(1) == 'M') { flag |= DOLLAR_M | REQUIRED; count = 1; }

        // count length is filled in by appendCount; offset to loop end by updateLoopStart
        int startIdx = m_used;
        m_bytes[m_used++] = LOOP_START;
        m_bytes[m_used++] = flag;
        m_bytes[m_used++] = 0;
        if (loopName == null)
            m_bytes[m_used++] = (byte)(BASE_LEN-1); else
            m_bytes[m_used++] = (byte)(BASE_LEN-1+loopName.length());
        // The flag byte must already be written, because appendCount may OR COUNT_ONE into it. The
        // count bytes land directly after the header.
        appendCount(startLoopLocation, count);
        m_bytes[m_used++] = (byte)groupId;
        m_bytes[m_used++] = 0;
        m_bytes[m_used++] = 0;
        if (loopName != null) {
            for (int i= 0; i<loopName.length(); i++) m_bytes[m_used++] = (byte)loopName.charAt(i);
        }
        // The index m_used++ is evaluated before the right side, so the stored length includes
        // this byte itself; prev() subtracts it to reach the step start. Example: an unnamed loop
        // with count 1 has 4 header bytes, no count bytes, group id plus two offset bytes, and
        // this byte, so 8.
        m_bytes[m_used++] = (byte)(m_used-startIdx);
    }


    private void appendCount(int stepIdx, int count) {
        // The count must fit in the three count bytes MAX_COUNT_LEN allows.
        if (count < 0 || count >= 0x00ffffff) throw new InternalConverterError(Translate.format("edi.MessageDefinition!internal1",Integer.toString(count)));
        if (count == 0)
            m_bytes[stepIdx+CLEN_IDX] = 0; else
        if (count == 1) {
            m_bytes[stepIdx+CLEN_IDX] = 0;
            m_bytes[stepIdx+FLAG_IDX] |= COUNT_ONE;
        } else {
            // Writes the count least significant byte first, raising the count length each time.
            // Example: 300 writes 0x2C, then 0x01, with a count length of 2.
            for( ; count > 0; count >>= 8) {
            m_bytes[stepIdx+CLEN_IDX]++;
            m_bytes[m_used++] = (byte)count;
            }
        }
    }


    private void updateLoopStart(int startLoopLocation, int idx) {
        int offset = idx-startLoopLocation;
        // Only 16 bits of the distance are kept.
        m_bytes[startLoopLocation+BASE_LEN + m_bytes[startLoopLocation+CLEN_IDX] + 1] = (byte)offset;
        m_bytes[startLoopLocation+BASE_LEN + m_bytes[startLoopLocation+CLEN_IDX] + 2] = (byte)(offset>>8);
    }


    int getLoopEndFromLoopStart(int startIdx) {
        int offset = (m_bytes[startIdx+BASE_LEN + m_bytes[startIdx+CLEN_IDX] + 1]&0xff)
                   + ((m_bytes[startIdx+BASE_LEN + m_bytes[startIdx+CLEN_IDX] + 2]&0xff) << 8);
        return startIdx + offset;
    }


    private void appendLoopEnd(String loopName, int firstMatchIdx, int parentGroupId, char groupType) {
        // The distance is taken before this step is written, so it runs from this LOOP_END back to
        // the loop's first inner step.
        int offset = m_used - firstMatchIdx;
        ensureCapacity(BASE_LEN+4);
        byte flag= 0;
        // These flags are the enclosing loop's type, not this loop's. toString() relies on that to
        // switch back to the parent's text at a loop end.
        if (groupType == 'U') flag |= DOLLAR_U;
        if (groupType == 'L') flag |= DOLLAR_L;
        if (groupType == 'M') flag |= DOLLAR_M;
        m_bytes[m_used++] = LOOP_END;
        m_bytes[m_used++] = flag;
        m_bytes[m_used++] = 0;
        m_bytes[m_used++] = (byte)(BASE_LEN-1);
        m_bytes[m_used++] = (byte)parentGroupId;
        m_bytes[m_used++] = (byte)offset;
        m_bytes[m_used++] = (byte)(offset>>8);
        m_bytes[m_used++] = (byte)(BASE_LEN+4);
    }


    private void appendATOM(String match) {
        byte flag= 0;
        switch (match.charAt(0)) {
            case '-':
                flag |= NOT_RECOM; match= match.substring(1); break;
            case '$':
                if (match.charAt(1) == '$') { flag |= RECOMMEND; match= match.substring(1); }
                break;
            case '&':
                flag |= DEPENDENT; match= match.substring(1); break;
            case '.':
                flag |= NOT_USED; match= match.substring(1); break;
            case '!':
                flag |= MUST_USE; match= match.substring(1); break;
        }
        // '#' may follow the usage character.
        if (match.charAt(0) == '#') { flag |= NOT; match = match.substring(1); }

        // get names, brackets, dependencies.
        int index = Str.indexMarker(match);
        String segName = match.substring(0, index);
        String extra= null;
        int bracket = match.indexOf('[', index + 1);
        if (bracket > - 1) {
            // The extra text runs from after '[' to the last character, which is dropped as the
            // closing bracket.
            extra = match.substring(bracket + 1, match.length() - 1);
            match = match.substring(0, bracket);
        }

        // deal with count
        int count = Integer.parseInt(match.substring(index+1));
        if (count < 0 || count > 0x00ffffff) throw new InternalConverterError(Translate.format("edi.MessageDefinition!internal2",Integer.toString(count)));

        // deal with existence
        char required = match.charAt(index);
        // Worst case: 4 header bytes, 3 count bytes, the names with one length byte more than the
        // '|' count, and the trailing byte.
        ensureCapacity(BASE_LEN + MAX_COUNT_LEN+2+segName.length());
        if (required == '!') flag |= REQUIRED;
        // step length byte is written at end, after the names
        int stepStartIdx = m_used;
        m_bytes[m_used++] = ATOMIC;
        m_bytes[m_used++] = flag;
        m_bytes[m_used++] = 0; // corrected by appendCount
        // Each '|' turns into a length byte, plus one leading length byte. Example: "A|BC" is
        // stored as 1,'A',2,'B','C', which is 5 bytes, one more than its 4 characters.
        m_bytes[m_used++] = (byte)((segName.length()) + 1);
        appendCount(stepStartIdx, count);
        for (String name: segName.split("\\|"))
        {
            m_bytes[m_used++] = (byte)name.length();
            for (int j = 0; j < name.length(); j++) {
                m_bytes[m_used++] = (byte)name.charAt(j);
            }
        }
        // The trailing length includes this byte, as in appendLoopStart. Example: a segment "ABC"
        // with count 1 gives 4 header bytes, no count bytes, 4 name bytes and this byte, so 9.
        m_bytes[m_used++] = (byte)(m_used-stepStartIdx);

        // write extra element
        if (extra != null) {
            ensureCapacity(BASE_LEN+extra.length()+1);
            int extraStepIdx= m_used;
            m_bytes[m_used++] = EXTRA;
            m_bytes[m_used++] = 0;	// not used for now
            m_bytes[m_used++] = 0;
            m_bytes[m_used++] = (byte)extra.length();
            for (int i= 0; i < extra.length(); i++) m_bytes[m_used++] = (byte)extra.charAt(i);
            m_bytes[m_used++] = (byte)(m_used-extraStepIdx);
        }
    }


    /**
     * The header step always comes first. Its 5-byte variable part holds the version at VERS_IDX
     * and the four highest group ids at SMAX_IDX to MMAX_IDX, which correctNOOP fills in.
     */
    private void appendNOOP() {
        ensureCapacity(BASE_LEN+MAX_COUNT_LEN+2);
        m_bytes[m_used++] = NOOP;
        m_bytes[m_used++] = 0; // flag
        m_bytes[m_used++] = 0; // start point
        m_bytes[m_used++] = 5; // length to version field
        m_bytes[m_used++] = VERSION_NUMBER; // version number
        m_bytes[m_used++] = 0;
        m_bytes[m_used++] = 0;
        m_bytes[m_used++] = 0;
        m_bytes[m_used++] = 0;
        m_bytes[m_used++] = 10; // total step length
    }

    /**
     * Records the highest group id of each loop type in the header step. toString() sizes its
     * per-loop buffers from these.
     */
    private void correctNOOP() {
        int smax= 0, umax= 0, lmax= 0, mmax= 0;
        // This is bounded by m_used because the array has not been trimmed yet and may hold zero
        // bytes past the last step.
        for (int idx= 0; idx != ITER_EOL && idx < m_used; idx= next(idx)) {
            if (m_bytes[idx] == LOOP_START) {
                if (isUniqueLoop(idx))
                    umax= Math.max(umax, getStepGroupId(idx)); else
                if (isSubordinateLoop(idx))
                    lmax= Math.max(lmax, getStepGroupId(idx)); else
                if (isInterleaveLoop(idx))
                    mmax= Math.max(mmax, getStepGroupId(idx)); else
                    smax= Math.max(smax, getStepGroupId(idx));
            }
        }
        // These values must fit in the single header bytes.
        if (umax > 0xff || smax > 0xff || lmax > 0xff)
            throw new InternalConverterError(Translate.format("edi.MessageDefinition!TooMany"));
        m_bytes[SMAX_IDX]= (byte)smax;
        m_bytes[UMAX_IDX]= (byte)umax;
        m_bytes[LMAX_IDX]= (byte)lmax;
        m_bytes[MMAX_IDX]= (byte)mmax;
    }


    /**
     * The EOM step holds the stripped message terminator, if any, as one length-prefixed name. It
     * is always required, with a count of 1.
     */
    private void appendEOF(String originalEOM) {
        ensureCapacity(BASE_LEN+2+originalEOM.length());
        int startIdx = m_used;
        m_bytes[m_used++] = EOM;
        m_bytes[m_used++] = REQUIRED; //flag
        m_bytes[m_used++] = 0;		  //count length; corrected by appendCount
        m_bytes[m_used++] = (byte)(originalEOM.length() + 1);
        appendCount(startIdx, 1);
        m_bytes[m_used++] = (byte)originalEOM.length();
        for (int i= 0; i < originalEOM.length(); i++) m_bytes[m_used++] = (byte)originalEOM.charAt(i);
        m_bytes[m_used++] = (byte)(BASE_LEN+originalEOM.length()+2);
    }


    /**
     * The buffer grows to at least double its size. Every writer reserves its worst-case size here
     * first, because it then writes without bounds checks.
     */
    private void ensureCapacity(int delta) {
        int size = delta + m_used;
        if (m_bytes.length < size) {
            int newsize = m_bytes.length*2;
            if (newsize < size) newsize = size;
            byte[] temp = new byte[newsize];
            System.arraycopy(m_bytes, 0, temp, 0, m_used);
            m_bytes = temp;
        }
    }


    /**
     * This must run last. next() treats the end of the array as the end of the steps.
     */
    private void trim() {
        byte[] temp = new byte[m_used];
        System.arraycopy(m_bytes, 0, temp, 0, m_used);
        m_bytes = temp;
    }


    @Override
	public String toString() {
        int smax = (m_bytes[SMAX_IDX]&0xff);
        int umax = (m_bytes[UMAX_IDX]&0xff);
        int lmax = (m_bytes[LMAX_IDX]&0xff);
        int mmax = (m_bytes[MMAX_IDX]&0xff);
        StrBuilder[] sLoops = new StrBuilder[smax+1];
        StrBuilder[] uLoops = new StrBuilder[umax+1];
        StrBuilder[] lLoops = new StrBuilder[lmax+1];
        StrBuilder[] mLoops = new StrBuilder[mmax+1];
        for (int i= 0; i <= smax; i++) sLoops[i] = new StrBuilder();
        for (int i= 0; i <= umax; i++) uLoops[i] = new StrBuilder();
        for (int i= 0; i <= lmax; i++) lLoops[i] = new StrBuilder();
        for (int i= 0; i <= mmax; i++) mLoops[i] = new StrBuilder();
        StrBuilder currentLoop = sLoops[0];
        for (int idx = 0; idx != ITER_EOL; idx = next(idx)) {
            if (m_bytes[idx] != NOOP && m_bytes[idx] != LOOP_END) {
                String step = examineStep(idx);
                if (step != null && step.length() > 0) {
                    if (currentLoop.length() > 0) currentLoop.append(',');
                    currentLoop.append(step);
                }
            }
            if (m_bytes[idx]==LOOP_START || m_bytes[idx]==LOOP_END) {
                if ((m_bytes[idx+FLAG_IDX] & LOOP_FLAGS) == DOLLAR_U) {
                    currentLoop= uLoops[getStepGroupId(idx)];
                } else
                if ((m_bytes[idx+FLAG_IDX] & LOOP_FLAGS) == DOLLAR_L) {
                    currentLoop= lLoops[getStepGroupId(idx)];
                } else
                if ((m_bytes[idx+FLAG_IDX] & LOOP_FLAGS) == DOLLAR_M) {
                    currentLoop= mLoops[getStepGroupId(idx)];
                } else
                    currentLoop= sLoops[getStepGroupId(idx)];
                if (m_bytes[idx] == LOOP_START && currentLoop.length() > 0) currentLoop.setLength(0);
            }
        }
        StrBuilder ret= new StrBuilder();
        for (int i= 0; i <= smax; i++)
            if (sLoops[i].length() > 0) {
                ret.append("$S").append(i).append('=').append(sLoops[i]).append("\r\n");
            }
        for (int i= 0; i <= umax; i++)
            if (uLoops[i].length() > 0) {
                ret.append("$U").append(i).append('=').append(uLoops[i]).append("\r\n");
            }
        for (int i= 0; i <= lmax; i++)
            if (lLoops[i].length() > 0) {
                ret.append("$L").append(i).append('=').append(lLoops[i]).append("\r\n");
            }
        for (int i= 0; i <= mmax; i++)
            if (mLoops[i].length() > 0) {
                ret.append("$M").append(i).append('=').append(mLoops[i]).append("\r\n");
            }
        return ret.toString();
    }


    /**
     * A definition of the functions needed to iterate through
     *	steps in {@link MessageDefinition}.
     */
    public interface MessageDefinitionStep {
        /**
         * Returns step op type.
         * @return Returns step op type.
         */
        byte getStepType();
        /**
         * Returns group id of step. Applicable only to loop steps.
         * @return Returns group id of step.
         */
        int getStepGroupId();
        /**
         * Returns offset stored on a loop step.
         * @return Returns offset stored on a loop step.
         */
        int getOffset();
        /**
         * Returns count of iterations of a step.
         * @return Returns count of iterations of a step.
         */
        int getCount();
        /**
         * Returns index of the step corresponding to the end of the loop.
         * @return Returns index of the step corresponding to the end of the loop.
         */
        int getLoopEnd();
        /**
         * Tells whether step is required.
         * @return Tells whether step is required.
         */
        boolean getRequired();
        /**
         * Returns usage modifier of segment.
         * @return Returns usage modifier of segment.
         */
        Modifier getModifier();
        /**
         * Tells whether step is the end-of-message step.
         * @return whether step is the end-of-message step.
         */
        boolean isEOM();
        /**
         * Tells whether step is a segment.
         * @return whether step is a segment.
         */
        boolean isAtomic();
        /**
         * Tells whether step is marked with '#'.
         * @return whether step is marked with '#'.
         */
        boolean isNot();
        /**
         * Tells whether loop is defined using $S.
         * @return whether loop is defined using $S.
         */
        boolean isSegmentLoop();
        /**
         * Tells whether loop is defined using $U.
         * @return whether loop is defined using $U.
         */
        boolean isUniqueLoop();
        /**
         * Tells whether loop is defined using $L.
         * @return whether loop is subordinate to a loop.
         */
        boolean isSubordinateLoop();
        /**
         * Tells whether loop is defined using $M.
         * @return whether loop is interleaved to an enclosing loop.
         */
        boolean isInterleaveLoop();
        /**
         * Tells whether step represents a star (i.e., match-all) step.
         * @return whether step represents a star (i.e., match-all) step.
         */
        boolean isStar();
        /**
         * Tells whether step is marked as being not used.
         * @return whether step is not used.
         */
        boolean isNotUsed();
        /**
         * Returns name of loop level, if any.
         * Returns group id if the loop has no name.
         * @param escape whether segment-like identifiers should be separated with an escape character.
         * @param useTriggerAsDefault if true, return the name of the first element in the loop if it has no step identity.
         * @return Returns name of loop level.
         */
        String getShortLoopName(boolean escape, boolean useTriggerAsDefault);
        /**
         * Returns long name of loop level, if any.
         * @return Returns long name of loop level.
         */
        String getLongLoopName();
        /**
         * Returns name of simple segments.
         * @return Returns name of simple segments.
         */
        String getFirstName();
        /**
         * Returns all names from step.
         * @param includeVariants is true if the '-' variant suffix is
         * to be included and false if it is to be stripped off.
         * @return Returns ALL names from step.
         */
        String getAllNames(boolean includeVariants);
        /**
         * Returns extra element associated with atomic step.
         * @return Returns extra element associated with atomic step.
         */
        String getExtra();
    }


    /**
     * Returns an iterator for accessing steps in the message.
     * @return an iterator for accessing steps in the message.
     */
    public MessageDefinitionIterator iterator() {
        return new MessageDefinitionIterator(this);
    }


    /**
     * The iterator is also the step it returns. next() returns this, so a step kept across a later
     * next() call changes with it. Use clone() to keep a position.
     */
    public class MessageDefinitionIterator implements Iterator<MessageDefinitionStep>, Cloneable, MessageDefinitionStep {
        protected MessageDefinition m_parent;

        MessageDefinitionIterator(MessageDefinition parent) {
            m_parent = parent;
        }

        /**
         * The first next() moves from ITER_BOL to index 0, the header NOOP step.
         */
        protected int m_index = ITER_BOL;

        public boolean hasNext() {
            // After the last stored step, one more next() moves to ITER_EOL. That position still
            // reads as a required EOM with count 1.
            return m_index != ITER_EOL;
        }

        public MessageDefinitionStep next() {
            switch (m_index) {
                case ITER_BOL:
                	m_index = 0;
                	break;
                case ITER_EOL:
                    throw new NoSuchElementException();
                default:
                	m_index = m_parent.next(m_index);
                    break;
            }
            return this;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public MessageDefinitionIterator clone() {
            MessageDefinitionIterator mdi = new MessageDefinitionIterator(m_parent);
            mdi.m_index = m_index;
            return mdi;
        }

        public byte getStepType() {
            return m_parent.getStepType(m_index);
        }
        public boolean isEOM() {
            return m_parent.getStepType(m_index) == EOM;
        }
        public boolean isAtomic() {
            return m_parent.getStepType(m_index) == ATOMIC;
        }
        public int getStepGroupId() {
            return m_parent.getStepGroupId(m_index);
        }
        public int getOffset() {
            return m_parent.getOffset(m_index);
        }
        public int getCount() {
            return m_parent.getCount(m_index);
        }
        public int getLoopEnd() {
            return m_parent.getLoopEndFromLoopStart(m_index);
        }

        public boolean getRequired() {
            return m_parent.getRequired(m_index);
        }
        public Modifier getModifier() {
            return m_parent.getModifier(m_index);
        }
        public boolean isNot() {
            return m_parent.isNot(m_index);
        }
        public boolean isSegmentLoop() {
            return m_parent.isSegmentLoop(m_index);
        }
        public boolean isUniqueLoop() {
            return m_parent.isUniqueLoop(m_index);
        }
        public boolean isSubordinateLoop() {
            return m_parent.isSubordinateLoop(m_index);
        }
        public boolean isInterleaveLoop() {
            return m_parent.isInterleaveLoop(m_index);
        }
        public boolean isStar() {
            return m_parent.isStar(m_index);
        }
        public String getShortLoopName(boolean escape, boolean useTriggerAsDefault) {
            return m_parent.getShortLoopName(m_index, escape, useTriggerAsDefault);
        }
        public String getLongLoopName() {
            return m_parent.getLongLoopName(m_index);
        }
        public boolean isNotUsed() {
            return m_parent.isNotUsed(m_index);
        }
        public String getFirstName() {
            return m_parent.getFirstName(m_index);
        }
        public String getAllNames(boolean includeVariants) {
            return m_parent.getAllNames(m_index, includeVariants);
        }

        public String getExtra() {
            return m_parent.getExtra(m_index);
        }
        /**
         * Tells whether segments are being grouped.
         * @return true if segments are being grouped; else false.
         */
        public boolean isGroupedSegment() {
            return false;
        }

        @Override
		public String toString() {
            return m_parent.examineStep(m_index);
        }
    }


    /**
     * Returns an iterator for accessing steps in the message,
     * coalescing consecutive segments with the same base name into a single step.
     * The individual underlying counts are summed and the step is
     * required only if all of the coalesced segments are required.
     * @return an iterator for accessing steps in the message.
     */
    public GroupingMessageDefinitionIterator groupingIterator() {
        return new GroupingMessageDefinitionIterator(this);
    }

    public class GroupingMessageDefinitionIterator extends MessageDefinitionIterator {
        GroupingMessageDefinitionIterator(MessageDefinition parent) {
            super(parent);
        }
        @Override
        public MessageDefinitionIterator clone() {
            GroupingMessageDefinitionIterator mdi = new GroupingMessageDefinitionIterator(m_parent);
            mdi.m_index = m_index;
            mdi.m_count = m_count;
            mdi.m_required = m_required;
            mdi.m_string = m_string;
            mdi.m_after = m_after;
            return mdi;
        }

        Integer m_count = null;
        Boolean m_required = null;
        String m_string = null;
        Integer m_after = null;	// last step merged into the current one

        @Override
        public MessageDefinitionStep next() {
            switch (m_index) {
                case ITER_BOL:
                	m_index = 0;
                	break;
                case ITER_EOL:
                    throw new NoSuchElementException();
                default:
                    if (m_after == null)
                        m_index = m_parent.next(m_index); else {
                        // Resumes after the last step merged into the previous group.
                        m_index = m_parent.next(m_after);
                        m_after = null;
                    }
                    // Merge state is reset for every step, so a step that is not merged reads
                    // straight from the parent.
                    m_count = null;
                    m_required = null;
                    m_string = null;
                    // Only consecutive atomic steps with the same base name are merged, e.g.
                    // "N1-A" followed by "N1-B". Counts are added up, the step is required only if
                    // all parts are, and the debug text lists each part on its own line.
                    if (m_parent.getStepType(m_index) == ATOMIC) {
                        final String first = getSegmentBase(m_parent.getFirstName(m_index));
                        int next = m_parent.next(m_index);
                        if (m_parent.getStepType(next) == ATOMIC) {
                            String second = getSegmentBase(m_parent.getFirstName(next));
                            if (first.equals(second)) {
                                m_count = m_parent.getCount(m_index);
                                m_required = m_parent.getRequired(m_index);
                                m_string = m_parent.examineStep(m_index);
                                for ( ; first.equals(second); ) {
                                    m_count = m_count + m_parent.getCount(next);
                                    m_required &= m_parent.getRequired(next);
                                    m_string += "\n" + m_parent.examineStep(next);
                                    m_after = next;
                                    next = m_parent.next(next);
                                    second = getSegmentBase(m_parent.getFirstName(next));
                                }
                            }
                        }
                    }
                    break;
            }
            return this;
        }

        @Override
        public String getAllNames(boolean includeVariants) {
            String all = super.getAllNames(includeVariants);
            if (m_count != null) all = Str.nth(all, 1, '-');
            return all;
        }
        @Override
		public int getCount() {
            return m_count == null? m_parent.getCount(m_index):m_count;
        }
        @Override
		public boolean getRequired() {
            return m_required == null? m_parent.getRequired(m_index):m_required;
        }
        @Override
		public Modifier getModifier() {
            // Grouped iteration always reports Used, even for single steps.
            return Modifier.Used;
        }
        @Override
		public boolean isGroupedSegment() {
            return m_count != null;
        }
        @Override
		public String toString() {
            return m_string == null? m_parent.examineStep(m_index) : m_string;
        }
    }


    /**
     * Converts the message definition to the SEF format.
     * @param message the message type.
     * @param dialect the dialect of the message definition.
     * @return the message definition in SEF format.
     */
    public StrBuilder toSEFFormat(String message, Dialect dialect) {
        String msgStartSegs= dialect.getMessageStartName();
        String msgEndSegs= dialect.getMessageEndName();
        StrBuilder ret= new StrBuilder(".SETS\n");
        ret.append(message);
        ret.append("=^");
        // find message end trigger
        String msgEnd = null;
        if (msgEndSegs.length() >0) {
            String[] endSegs= Str.split(msgEndSegs, ',');
            // With several end names, the one chosen is at the position of the start name that the
            // first atomic step's name begins with. The first end name is the fallback.
            if (endSegs.length != 1) {	// pick end segment matching the first segment's start
                String[] startSegs= Str.split(msgStartSegs, ',');
                for (int idx= 0; idx != ITER_EOL; idx= next(idx)) {
                    if (m_bytes[idx] == ATOMIC) {
                        String msgStart = getFirstName(idx);
                        for(int i= 0; i < startSegs.length && i < endSegs.length; i++) {
                            if (msgStart.startsWith(startSegs[i])) {
                                msgEnd= endSegs[i];
                                break;
                            }
                        }
                        // Only the first atomic step is consulted.
                        break;
                    }
                }
                if (msgEnd == null) msgEnd= endSegs[0];
            } else
                msgEnd= endSegs[0];
        }

        boolean loopStart= false;
        int loopStartIdx= 0;
        for (int idx= 0; idx != ITER_EOL; idx= next(idx)) {
            int count= getCount(idx);
            switch (m_bytes[idx]) {
                case ATOMIC:
                    // As a loop's trigger, a segment is written with count 1 and with the loop's
                    // flags. The loop's own count goes on the brace.
                    if (loopStart) count= 1;
                    int flagsIdx= loopStart? loopStartIdx : idx;
                    ret.append('[');
                    if (isNotUsed(flagsIdx)) ret.append('.');
                    if (isNot(idx)) ret.append("#");
                    appendAllNamesWithMask(idx, ret);
                    String clause= getExtra(idx);
                    if (clause != null)
                        ret.append('<').append(clause).append('>');
                    // An end segment found among the steps is not appended again at the end.
                    if (msgEnd != null && getFirstName(idx).startsWith(msgEnd)) msgEnd= null;
                    // Sample outputs: a required segment with count 1 gives "[ABC,M]", a required
                    // unlimited one "[ABC,M,>1]", and an optional one with count 5 "[ABC,,5]".
                    if (count != 1 || getRequired(flagsIdx)) {
                        ret.append(',');
                        if (getRequired(flagsIdx)) ret.append('M');
                        if (count == UNLIMITED_VALUE)	ret.append(",>1");
                        else
                        if (count != 1) ret.append(',').append(count);
                    }
                    ret.append(']');
                    loopStart= false;
                    break;
                case LOOP_START:
                    ret.append('{');
                    int triggerIdx= next(idx);
                    boolean triggerIsASegment= getStepType(triggerIdx) == ATOMIC;
                    boolean triggerIsMandatory= getRequired(triggerIdx);
                    boolean triggerIsUsed= !isNotUsed(triggerIdx);
                    // A loop whose first step is a required, used segment gets no |M| or |O|
                    // marker; its flags are expressed on that trigger segment.
                    if (triggerIsASegment && triggerIsMandatory && triggerIsUsed) {
                        loopStartIdx= idx;
                        loopStart= true;
                    } else
                    if (isNotUsed(idx))
                        ret.append(getRequired(idx)? "|.M|" : "|.O|");
                    else
                        ret.append(getRequired(idx)? "|M|" : "|O|");
                    if (isUniqueLoop(idx))
                        ret.append('$');
                    if (isSubordinateLoop(idx))
                        ret.append("$$");
                    if (isInterleaveLoop(idx))
                        ret.append("$$$");
                    String loopName= getShortLoopName(idx, false, dialect.useTriggerAsDefault());
                    // A loop name of "*" is not written.
                    if (loopName != null && !"*".equals(loopName))
                        ret.append(loopName);
                    loopName= getLongLoopName(idx);
                    if (loopName != null)
                        ret.append('"'+loopName+'"');
                    if (count == UNLIMITED_VALUE) 		ret.append(":>1");
                    else
                    if (count != 1)				ret.append(':').append(count);
                    break;
                case LOOP_END:
                    ret.append('}');
                    break;
            }
        }
        // An end segment that never appeared among the steps is appended as mandatory.
        if (msgEnd != null) ret.append('[').append(msgEnd).append(",M]");
        ret.append('\n');
        return ret;
    }
}
