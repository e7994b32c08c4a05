package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Str;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The definition of one segment of a segment table: its long name, description, steps,
 * intra-segment validation, and for the GENERIC dialect the pattern and layout of its records.
 *
 * <p>A segment table is written as text lines "key=value", one group of keys per segment. The
 * line "NAME=long name" defines segment NAME (the long name may be empty). The other keys are the
 * segment name followed by one of these suffixes:</p>
 * <ul>
 * <li>".steps": the steps of the segment, comma-separated, element 1 first, for example
 * "1!353,1!92,1!324,?328,1!373". An empty value gives a segment without elements.</li>
 * <li>".desc": the description.</li>
 * <li>".val": the intra-segment validation, items separated by ';', for example "P0203;C0405".</li>
 * <li>".pat": the regular expression a record of the segment matches.</li>
 * <li>".lay": the layout, "R" (regular expression), "F" and the record length (fixed width),
 * or empty (delimited).</li>
 * </ul>
 * <p>A suffix key for a segment without its own "NAME=" line defines the segment with an empty
 * long name. The table is packed into the PDS in a binary form by
 * {@link #convertPropertiesToBinary(Bag)} and read back by {@link #convertBinaryToMap(byte[])}.</p>
 */
public class SegmentDefinition {
    /**
     * Key suffixes of the text form, in the order of the fields.
     */
    private static final String STEPS = ".steps";
    private static final String DESC = ".desc";
    private static final String VAL = ".val";
    private static final String PAT = ".pat";
    private static final String LAY = ".lay";

    /**
     * Increment this for incompatible changes of the binary form.
     */
    private static final int VERSION_NUMBER = 1;

    // flags of the optional fields in the binary form
    private static final int HAS_DESC = 0x01;
    private static final int HAS_VAL = 0x02;
    private static final int HAS_PAT = 0x04;
    private static final int HAS_LAY = 0x08;

    private final String m_name;
    private String m_longName = "";
    private String m_description;
    private String[] m_steps = new String[0];
    private String m_validation;
    private String m_patternSource;
    private Pattern m_pattern;
    private String m_layout;

    private SegmentDefinition(String name) {
        m_name = name;
    }

    /**
     * Returns the long name, empty if the segment has none.
     */
    public String getLongName() {
        return m_longName;
    }

    /**
     * Returns the description, or null.
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * Returns the step of the element at a position.
     *
     * @param pos the position, counted from 1
     * @return the step, or null past the last element
     */
    public String getStep(int pos) {
        if (pos < 1 || pos > m_steps.length) {
            return null;
        }
        return m_steps[pos - 1];
    }

    /**
     * Returns the intra-segment validation, or null.
     */
    public String getValidation() {
        return m_validation;
    }

    /**
     * Returns the pattern of the segment's records, or null.
     */
    public Pattern getPattern() {
        return m_pattern;
    }

    /**
     * Returns the layout of the segment's records, or null.
     */
    public String getLayout() {
        return m_layout;
    }

    private void setPattern(String source) {
        m_patternSource = source;
        m_pattern = source == null ? null : Pattern.compile(source);
    }

    /**
     * Converts the text form of a segment table to the binary form kept in the PDS. Patterns are
     * compiled on the way, so a bad one fails here rather than at conversion time.
     *
     * @param bag the text lines of the table
     * @return the binary form
     */
    public static byte[] convertPropertiesToBinary(Bag bag) {
        // Sorted by name, so the same table always packs to the same bytes.
        Map<String, SegmentDefinition> map = new TreeMap<String, SegmentDefinition>();
        for (String key : bag.keySet()) {
            String value = bag.get(key);
            String suffix = suffixOf(key);
            String name = suffix == null ? key : key.substring(0, key.length() - suffix.length());
            SegmentDefinition sd = map.get(name);
            if (sd == null) {
                sd = new SegmentDefinition(name);
                map.put(name, sd);
            }
            if (suffix == null) {
                sd.m_longName = value == null ? "" : value;
            } else if (suffix.equals(STEPS)) {
                sd.m_steps = value.length() == 0 ? new String[0] : Str.split(value, ',');
            } else if (suffix.equals(DESC)) {
                sd.m_description = value;
            } else if (suffix.equals(VAL)) {
                sd.m_validation = value;
            } else if (suffix.equals(PAT)) {
                sd.setPattern(value);
            } else {
                sd.m_layout = value;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(VERSION_NUMBER);
            out.writeInt(map.size());
            for (SegmentDefinition sd : map.values()) {
                sd.write(out);
            }
            out.flush();
        } catch (IOException e) {
            // should not be reached, the bytes go to memory
            throw new InternalConverterError("SegmentDefinition.convertPropertiesToBinary()", e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads the binary form of a segment table.
     *
     * @param data the bytes returned by {@link #convertPropertiesToBinary(Bag)}
     * @return the definitions by segment name
     */
    public static Map<String, SegmentDefinition> convertBinaryToMap(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // This rejects data written with a different layout.
            if (in.readUnsignedByte() != VERSION_NUMBER) {
                throw new InternalConverterError("Segment table of an unknown version");
            }
            int count = in.readInt();
            Map<String, SegmentDefinition> map = new HashMap<String, SegmentDefinition>();
            for (int i = 0; i < count; i++) {
                SegmentDefinition sd = read(in);
                map.put(sd.m_name, sd);
            }
            return map;
        } catch (IOException e) {
            throw new InternalConverterError("Corrupt segment table", e);
        }
    }

    /**
     * Returns the field suffix the key ends with, or null for a "NAME=" line.
     */
    private static String suffixOf(String key) {
        for (String suffix : new String[]{STEPS, DESC, VAL, PAT, LAY}) {
            if (key.length() > suffix.length() && key.endsWith(suffix)) {
                return suffix;
            }
        }
        return null;
    }

    /*
     * Binary form of one segment: name, long name, a byte of flags telling which of description,
     * validation, pattern and layout follow, those that do, then the number of steps as an
     * unsigned short and the steps.
     */
    private void write(DataOutputStream out) throws IOException {
        out.writeUTF(m_name);
        out.writeUTF(m_longName);
        int flags = (m_description != null ? HAS_DESC : 0) | (m_validation != null ? HAS_VAL : 0)
                | (m_patternSource != null ? HAS_PAT : 0) | (m_layout != null ? HAS_LAY : 0);
        out.writeByte(flags);
        if (m_description != null) {
            out.writeUTF(m_description);
        }
        if (m_validation != null) {
            out.writeUTF(m_validation);
        }
        if (m_patternSource != null) {
            out.writeUTF(m_patternSource);
        }
        if (m_layout != null) {
            out.writeUTF(m_layout);
        }
        out.writeShort(m_steps.length);
        for (String step : m_steps) {
            out.writeUTF(step);
        }
    }

    private static SegmentDefinition read(DataInputStream in) throws IOException {
        SegmentDefinition sd = new SegmentDefinition(in.readUTF());
        sd.m_longName = in.readUTF();
        int flags = in.readUnsignedByte();
        if ((flags & HAS_DESC) != 0) {
            sd.m_description = in.readUTF();
        }
        if ((flags & HAS_VAL) != 0) {
            sd.m_validation = in.readUTF();
        }
        if ((flags & HAS_PAT) != 0) {
            sd.setPattern(in.readUTF());
        }
        if ((flags & HAS_LAY) != 0) {
            sd.m_layout = in.readUTF();
        }
        sd.m_steps = new String[in.readUnsignedShort()];
        for (int i = 0; i < sd.m_steps.length; i++) {
            sd.m_steps[i] = in.readUTF();
        }
        return sd;
    }
}
