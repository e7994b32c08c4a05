package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.qualabex.xmlconverter.adapter.edi.x12.X12;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.URIProperties;
import com.qualabex.xmlconverter.platform.XWriter2Null;
import com.qualabex.xmlconverter.utilities.AdapterMap;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The options of the generators: XML schema ({@link Schema}), XQuery, XHTML ({@link XHTML}) and
 * sample XML ({@link Sample}).
 * <p>
 * The options come from the adapter parameters of the {@link EDI} (<code>doc</code>,
 * <code>tbl</code>, <code>length</code>, <code>unbounded</code>, <code>inter</code>,
 * <code>group</code>, <code>setup</code>, <code>decode</code>, <code>value</code>,
 * <code>emit</code>, <code>data</code>, ...), or from the option bits of
 * {@link #setFlagsFromStylus(int)}. The dialect and the messages come from the
 * <code>dialect</code>, <code>version</code> and <code>message</code> parameters; when one of
 * them is missing and the adapter has a source, the source is read as a sample of the EDI and
 * every message found in it is described.
 */
public class Flags {

    /**
     * A message that the generators describe, with the version of its dictionary and how often it
     * occurs in its group.
     */
    public static class FlagsMessage {

        private final String m_message;
        /** The version as given by the version parameter, null if the message came otherwise. */
        private final String m_version;
        private VersionInfo m_versionInfo;
        private int m_minimum = 1;
        private int m_maximum = 0;

        FlagsMessage(String message, String version, VersionInfo versionInfo) {
            m_message = message;
            m_version = version;
            m_versionInfo = versionInfo;
        }

        public String getMessage() {
            return m_message;
        }

        public VersionInfo getVersionInfo() {
            return m_versionInfo;
        }

        public String getInternalVersion() {
            return m_versionInfo.getInternalVersion();
        }

        public String getExternalVersion() {
            return m_versionInfo.getExternalVersion();
        }

        /**
         * @return the least number of occurrences
         */
        public int getMinimum() {
            return m_minimum;
        }

        /**
         * @return the largest number of occurrences, 0 for no limit
         */
        public int getMaximum() {
            return m_maximum;
        }
    }

    // Values of the emit parameter: which optional parts a sample holds.
    private static final int EMIT_NONE = 0;
    private static final int EMIT_SEGMENTS = 1;
    private static final int EMIT_ELEMENTS = 2;

    private final EDI m_edi;
    private Dialect m_dialect;
    private FlagsMessage[] m_messages;
    private char m_mode;

    // Names of the interchange and group header and trailer segments, comma lists or null.
    private String m_is, m_ie, m_gs, m_ge;

    private int m_wrap;
    private boolean m_annotations;
    private boolean m_enumCodelists;
    private boolean m_minLength;
    private boolean m_maxLength;
    private int m_unbounded;
    private boolean m_interactive;
    private boolean m_decodeAttribute;
    private boolean m_valueAttribute;
    private int m_emit;
    private char m_data;
    private boolean m_xquery = false;

    /**
     * Reads the options from the parameters of the EDI, which have been read already, makes the
     * dialect and settles the messages to describe.
     *
     * @param edi the adapter
     * @throws ConverterException when there is no dialect or no message
     */
    public Flags(EDI edi) throws IOException {
        m_edi = edi;

        String p = edi.getAdapterParam("doc");
        m_annotations = Is.isEmpty(p) || Is.isTrue(p);
        m_enumCodelists = edi.getCheckCodelist();

        // length=max|min|both|none, default max
        p = edi.getAdapterParam("length");
        String length = Is.isEmpty(p) ? "max" : p.toLowerCase();
        m_maxLength = length.startsWith("max") || length.startsWith("b");
        m_minLength = length.startsWith("min") || length.startsWith("b");

        // A count from the threshold up is written as unbounded; "unbounded" sets no threshold.
        m_unbounded = Math.max(0, Numbers.toInteger(edi.getAdapterParam("unbounded")));

        m_wrap = edi.wrapInterchanges() ? EDI.WRAP_ALWAYS : edi.wrapGroups() ? EDI.WRAP_YES : EDI.WRAP_NO;
        m_decodeAttribute = edi.getDecodeLocation() == EDI.DECODE_TO_ATTRIBUTE;
        m_valueAttribute = edi.getValueLocation() == EDI.VALUE_TO_ATTRIBUTE;

        p = edi.getAdapterParam("emit");
        m_emit = EMIT_NONE;
        if (!Is.isEmpty(p)) {
            switch (Character.toLowerCase(p.charAt(0))) {
                case 's':
                    m_emit = EMIT_SEGMENTS;
                    break;
                case 'e':
                    m_emit = EMIT_ELEMENTS;
                    break;
            }
        }

        // data=none|minimal|random, default none
        p = edi.getAdapterParam("data");
        m_data = 'n';
        if (!Is.isEmpty(p) && "mr".indexOf(Character.toLowerCase(p.charAt(0))) != -1) {
            m_data = Character.toLowerCase(p.charAt(0));
        }

        List<FlagsMessage> messages = new ArrayList<FlagsMessage>();
        if (edi.useSample()) {
            readSample(messages);
        } else {
            forced(messages);
        }
        m_messages = messages.toArray(new FlagsMessage[messages.size()]);
        // A single message may repeat; with several, each is optional.
        for (FlagsMessage fm : m_messages) {
            fm.m_minimum = m_messages.length == 1 ? 1 : 0;
            fm.m_maximum = 0;
        }

        // The dictionary of the first message is the one the generators start with.
        m_dialect.setVersionInfo(m_messages[0].getVersionInfo());
        m_dialect.loadDictionary(m_messages[0].getMessage());

        m_mode = mode(m_dialect);
        Map<Context, com.qualabex.xmlconverter.meta.Segment> context = m_dialect.getContextSegments();
        m_is = name(context, Context.START_INTERCHANGE);
        m_ie = name(context, Context.END_INTERCHANGE);
        m_gs = name(context, Context.START_GROUP);
        m_ge = name(context, Context.END_GROUP);
        // Group headers and trailers come in pairs.
        if (m_gs == null || m_ge == null) {
            m_gs = m_ge = null;
        }
        // A dialect whose interchanges are always interactive starts interactive.
        m_interactive = Is.isTrue(edi.getAdapterParam("inter")) || "UIB".equals(m_is);
    }

    /*
     * The dialect, version and message named by the parameters.
     */
    private void forced(List<FlagsMessage> messages) throws IOException {
        String name = m_edi.getForcedDialect();
        if (name == null || (m_dialect = AdapterMap.getDialectInstance(name, m_edi, null, null)) == null) {
            m_edi.fatal(151, URIProperties.getURIPropertiesContext("dialect"), name == null ? "" : name);
            return;
        }
        String version = m_edi.getForcedVersion();
        String message = m_edi.getForcedMessage();
        VersionInfo vi = version == null
            ? (VersionInfo) m_dialect.getVersionInfo().clone()
            : m_dialect.createSchemaGenVersionInfo(version, message, m_edi);
        if (message == null) {
            // Without a message, the only message of the version is taken.
            m_dialect.setVersionInfo(vi);
            m_dialect.loadDictionary(null);
            message = m_dialect.loadMessages().getOnly();
            if (message == null) {
                m_edi.fatal(52, URIProperties.getURIPropertiesContext("message"), "", vi.getExternalVersion());
                return;
            }
        }
        messages.add(new FlagsMessage(message, version, vi));
    }

    /*
     * Converts the source, discarding the XML, and keeps each message met with the version it
     * came in.
     */
    private void readSample(List<FlagsMessage> messages) throws IOException {
        m_edi.initToXml(new XWriter2Null());
        int count = 0;
        try {
            while (m_edi.next()) {
                Dialect d = m_edi.getDialect();
                if (d == null || d.getAllMessageCount() == count || d.getMessageType() == null) {
                    continue;
                }
                count = d.getAllMessageCount();
                VersionInfo vi = (VersionInfo) d.getVersionInfo().clone();
                boolean seen = false;
                for (FlagsMessage fm : messages) {
                    seen |= fm.getMessage().equals(d.getMessageType())
                        && Str.eq(fm.getExternalVersion(), vi.getExternalVersion());
                }
                if (!seen) {
                    messages.add(new FlagsMessage(d.getMessageType(), null, vi));
                }
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw ConverterException.wrapAsConverterException(e);
        }
        m_dialect = m_edi.getDialect();
        if (m_dialect == null) {
            m_edi.fatal(151, URIProperties.getURIPropertiesContext("dialect"), "");
            return;
        }
        if (messages.isEmpty()) {
            m_edi.fatal(52, URIProperties.getURIPropertiesContext("message"), "", m_dialect.getExternalVersion());
        }
    }

    /*
     * 'E' for the EDIFACT family, 'X' for the X12 family, 'H' for HL7, 'C' for CARGO and 'O' for
     * the others.
     */
    private static char mode(Dialect d) {
        if (d instanceof EDIFACT) {
            return 'E';
        }
        if (d instanceof X12) {
            return 'X';
        }
        if ("HL7".equals(d.getName())) {
            return 'H';
        }
        if ("CARGO".equals(d.getName())) {
            return 'C';
        }
        return 'O';
    }

    private static String name(Map<Context, com.qualabex.xmlconverter.meta.Segment> context, Context which) {
        com.qualabex.xmlconverter.meta.Segment segment = context.get(which);
        return segment == null || Is.isEmpty(segment.getName()) ? null : segment.getName();
    }

    /*
     * The interactive exchanges of the EDIFACT and X12 families have their own envelope and no
     * groups.
     */
    private String envelope(String batch, String edifact, String x12) {
        if (m_interactive && m_mode == 'E') {
            return edifact;
        }
        if (m_interactive && m_mode == 'X') {
            return x12;
        }
        return batch;
    }

    /**
     * Takes the options from the option bits of {@link Schema}; the low 16 bits hold the
     * threshold from which counts are unbounded.
     *
     * @param flags the option bits
     */
    public void setFlagsFromStylus(int flags) throws IOException {
        m_unbounded = flags & 0xFFFF;
        m_annotations = (flags & Schema.EDIXSD_ADD_COMMENTS) != 0;
        m_enumCodelists = (flags & Schema.EDIXSD_EXPAND_ENUMS) != 0;
        m_interactive = (flags & Schema.EDIXSD_INTERACTIVE) != 0;
        m_wrap = (flags & Schema.EDIXSD_GROUP_ALWAYS) != 0 ? EDI.WRAP_ALWAYS : EDI.WRAP_NO;
        m_emit = (flags & Schema.EDIXSD_EMIT_ELEMENTS) != 0 ? EMIT_ELEMENTS
            : (flags & Schema.EDIXSD_EMIT_SEGMENTS) != 0 ? EMIT_SEGMENTS : EMIT_NONE;
        m_valueAttribute = (flags & Schema.EDIXSD_VALUE_ATTRIBUTE) != 0;
        m_decodeAttribute = (flags & Schema.EDIXSD_DECODE_ATTRIBUTE) != 0;
        m_edi.setLongMode((flags & Schema.EDIXSD_LONG_SNAMES) != 0, (flags & Schema.EDIXSD_LONG_ENAMES) != 0);
        m_edi.setLoopPrefix((flags & Schema.EDIXSD_LOOP_PREFIX) != 0);
        if ((flags & Schema.EDIXSD_HIPAA_LOOP) != 0 && m_edi.getAutoDetectHIPAA() != 'l') {
            m_edi.setAutoDetectHIPAA('l');
            // The HIPAA loop mode is part of the version.
            for (FlagsMessage fm : m_messages) {
                if (fm.m_version != null) {
                    fm.m_versionInfo = m_dialect.createSchemaGenVersionInfo(fm.m_version, fm.m_message, m_edi);
                }
            }
        }
    }

    public Dialect getDialect() {
        return m_dialect;
    }

    public EDI getEDI() {
        return m_edi;
    }

    /**
     * @return the messages to describe, at least one
     */
    public FlagsMessage[] getMessageSequence() {
        return m_messages;
    }

    /**
     * @return the internal version of the first message
     */
    public String getInternalVersion() {
        return m_messages[0].getInternalVersion();
    }

    /**
     * @return 'E' for the EDIFACT family, 'X' for the X12 family, 'H' for HL7, 'C' for CARGO, 'O'
     *         for the others
     */
    public char getMode() {
        return m_mode;
    }

    /**
     * @return true when the setup segment (UNA) is written to the XML
     */
    public boolean getSetup() {
        char setup = m_edi.getEmitSetupSegment();
        return setup == 'b' || setup == 't';
    }

    public boolean wrapInterchanges() {
        return m_wrap == EDI.WRAP_ALWAYS;
    }

    public boolean wrapGroups() {
        return m_wrap != EDI.WRAP_NO;
    }

    public boolean wrapGroupsAlways() {
        return m_wrap == EDI.WRAP_ALWAYS;
    }

    /**
     * @return the interchange header segments, a comma list, or null
     */
    public String getFileFirst() {
        return envelope(m_is, "UIB", "DXS");
    }

    /**
     * @return the interchange trailer segments, a comma list, or null
     */
    public String getFileLast() {
        return envelope(m_ie, "UIZ", "DXE");
    }

    /**
     * @return the group header segments, a comma list, or null if there are no groups
     */
    public String getGroupFirst() {
        return envelope(m_gs, null, null);
    }

    /**
     * @return the group trailer segments, a comma list, or null if there are no groups
     */
    public String getGroupLast() {
        return envelope(m_ge, null, null);
    }

    public boolean getAnnotations() {
        return m_annotations;
    }

    /**
     * @return the count from which repetitions are unbounded, 0 for none
     */
    public int getUnbounded() {
        return m_unbounded;
    }

    public boolean getLoopPrefix() {
        return m_edi.getLoopPrefix();
    }

    public boolean getDecodeAttribute() {
        return m_decodeAttribute;
    }

    public boolean getValueAttribute() {
        return m_valueAttribute;
    }

    public boolean getEnumCodelists() {
        return m_enumCodelists;
    }

    public boolean emitMaxLength() {
        return m_maxLength;
    }

    public boolean emitMinLength() {
        return m_minLength;
    }

    /**
     * @return true when nothing beyond the definitions is added (emit=none)
     */
    public boolean isNoneMode() {
        return m_emit == EMIT_NONE;
    }

    /**
     * @return true when samples hold the optional segments
     */
    boolean getEmitOptionalSegments() {
        return m_emit != EMIT_NONE;
    }

    /**
     * @return true when samples hold the optional segments and elements
     */
    public boolean getEmitOptionalElements() {
        return m_emit == EMIT_ELEMENTS;
    }

    /**
     * @return 'n' for samples without values, 'm' for the first codes, 'r' for random codes
     */
    char getData() {
        return m_data;
    }

    public boolean getInteractive() {
        return m_interactive;
    }

    public void setInteractive(boolean interactive) {
        m_interactive = interactive;
    }

    public boolean isXQuery() {
        return m_xquery;
    }

    /**
     * From now on the sample is written as an XQuery: dates and times become calls of the local
     * functions that {@link Sample#emitLocals} declares.
     */
    public void setXQuery() {
        m_xquery = true;
    }

    public boolean getCheckIntraSegmentConstraints() {
        return m_edi.getCheckIntraSegmentConstraints();
    }
}
