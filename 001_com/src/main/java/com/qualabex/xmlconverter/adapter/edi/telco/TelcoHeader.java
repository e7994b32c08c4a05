/*
 * Derives a regular expression and a total fixed length for one header segment and version from
 * two versioned repository tables. Each step of the segment definition is resolved to a type
 * letter and size, which become a pattern fragment. matches then tests a whole row against the
 * combined pattern.
 */
package com.qualabex.xmlconverter.adapter.edi.telco;

import com.qualabex.xmlconverter.adapter.edi.SegmentDefinition;
import com.qualabex.xmlconverter.adapter.edi.repos.Repository;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

class TelcoHeader {
    private String m_segment = null;
    private int m_length = 0;
    private Pattern m_pattern = null;
    private String m_version;

    TelcoHeader(String version, String segment)
            throws ConverterException {
        this.m_version = version;
        this.m_segment = segment;
        StrBuilder sb = new StrBuilder();
        Bag nsb;
        Bag neb;
        try {
            nsb = Repository.getVersionedTable("NSB-" + version);
            neb = Repository.getVersionedTable("NEB-" + version);
        } catch (IOException ioe) {
            // ConverterException passes through as is; any other IOException is wrapped.
            if ((ioe instanceof ConverterException)) {
                throw ((ConverterException) ioe);
            }
            throw new ConverterException(ioe);
        }
        // With a missing or empty table, or no definition for the segment, the constructor returns
        // early, leaving the pattern null and the length 0.
        if ((nsb == null) || (neb == null) || (nsb.isEmpty()) || (neb.isEmpty())) {
            return;
        }
        Map<String, SegmentDefinition> map = (Map) nsb.getAsObject("$SD");
        SegmentDefinition sd = map == null ? null : map.get(segment);
        if (sd == null) {
            return;
        }
        int pos = 1;
        for (; ; pos++) {
            String row;
            row = sd.getStep(pos);
            if (row == null) {
                break;
            }
            // The text after the step's marker is the key into the NEB table, whose row starts
            // with the type letter and has the size as its second comma-separated field.
            row = row.substring(Str.indexMarker(row) + 1);
            row = neb.get(row);

            char type = row.charAt(0);
            int size = Numbers.toInteger(Str.split(row, ',', 3)[1]);
            // Every step adds its size to the length, including type letters that add nothing to
            // the pattern.
            this.m_length += size;
            switch (type) {
                case 'd':
                case 'q':
                case 't':
                case 'u':
                    if (size == 1) {
                        sb.append("[0-9]");
                    } else {
                        sb.append("[0-9]{" + size + "}");
                    }
                    break;
                case 'n':
                    if (size == 1) {
                        sb.append("[A-R{}]");
                    } else {
                        // The last character is one of A to R or a brace, so size 3 gives
                        // [0-9]{2}[A-R{}].
                        sb.append("[0-9]{" + (size - 1) + "}" + "[A-R{}]");
                    }
                    break;
                case 'p':
                case 's':
                    if (size == 1) {
                        sb.append('.');
                    } else {
                        sb.append(".{" + size + "}");
                    }
                    break;
                default:
                    break;
            }
        }
        this.m_pattern = Pattern.compile(sb.toString());
    }

    String segment() {
        return this.m_segment;
    }

    int length() {
        return this.m_length;
    }

    String version() {
        return this.m_version;
    }

    boolean matches(String row) {
        return this.m_pattern.matcher(row).matches();
    }
}
