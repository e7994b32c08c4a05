/*
 * Builds an XML tree of EDIFACT CONTRL responses from the results an EDITestListener gathered
 * while checking incoming interchanges. writeResponse drives everything. It stores the listener
 * and writer in fields, then writes a Receipt section and an Acknowledgement section. Each section
 * opens with a UNB derived from the first incoming UNB and holds one CONTRL per interchange.
 * Within each CONTRL, createUNH numbers the message and createUCIFromInterchange reports the
 * interchange header. Only in the Acknowledgement pass, and only when that header had no error,
 * writeGroupsAndMessages goes on to groups (writeUCF) and messages (writeMessages).
 */
package com.qualabex.xmlconverter.adapter.edi.edifact;

import com.qualabex.xmlconverter.adapter.edi.EDIConverterException;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.analyze.EDITestListener;
import com.qualabex.xmlconverter.analyze.Level;
import com.qualabex.xmlconverter.analyze.SegAndErrors;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XWriter;

import java.util.Iterator;

public class EdifactResponse {

    /**
     * Copies incoming segment values into response elements and writes literal ones; set once at
     * construction.
     */
    protected EDIFACT m_dialect;
    /**
     * Assigned by writeResponse; createUNBFromIncomingMessage reads the UNB from it, so
     * writeResponse must assign it before any helper runs.
     */
    protected EDITestListener m_listener;
    /**
     * Every helper writes to this writer; each startElement needs its endElement, so the
     * early-return branches still close the element they opened.
     */
    protected XWriter m_xw;
    /**
     * CONTRL version and release for UNH02, chosen by createUNBFromIncomingMessage; createUNH must
     * therefore run after it.
     */
    protected String m_contrlVer;
    protected String m_contrlRel;
    /**
     * Last UNH01 reference written; reset to 0 by each createUNBFromIncomingMessage call, so the
     * Receipt and Acknowledgement sections each number their CONTRL messages from 1.
     */
    protected int m_nextMessageControlNumber;

    public EdifactResponse(EDIFACT dialect) {
        m_dialect = dialect;
    }

    /**
     * Writes both sections for the same listener. The two loops differ only in that the receipt
     * pass sets receiptOnly and never writes groups or messages. UNT and UNZ are written as empty
     * elements.
     */
    public void writeResponse(EDITestListener listener, XWriter xw) throws Exception {
        m_listener = listener;
        m_xw = xw;

        // Receipt and the dialect-name element stay open through the loop and are closed by the
        // two endElement calls after UNZ.
        xw.startElement("Receipt");
        xw.startElement(m_dialect.getName());

        createUNBFromIncomingMessage();

        // one CONTRL message per interchange
        Iterator<Level> iter = listener.getInterchangeIterator();
        while (iter.hasNext()) {
            Level interchange = iter.next();

            xw.startElement("CONTRL");

            createUNH();
            // With receiptOnly true the UCI always ends with UCI04 8 and reports no errors, so the
            // return value is not needed here.
            createUCIFromInterchange(interchange, true);

            xw.startElement("UNT");
            xw.endElement();

            xw.endElement();
        }

        xw.startElement("UNZ");
        xw.endElement();
        xw.endElement();
        xw.endElement();

        xw.startElement("Acknowledgement");
        xw.startElement(m_dialect.getName());

        createUNBFromIncomingMessage();

        // one CONTRL message per interchange
        iter = listener.getInterchangeIterator();
        while (iter.hasNext()) {
            Level interchange = iter.next();

            xw.startElement("CONTRL");

            createUNH();
            // false means no error was found on the interchange level, so its groups and messages
            // are still reported.
            boolean finished = createUCIFromInterchange(interchange, false);

            if (!finished) {
                writeGroupsAndMessages(interchange);
            }

            xw.startElement("UNT");
            xw.endElement();

            xw.endElement();
        }

        xw.startElement("UNZ");
        xw.endElement();
        xw.endElement();
        xw.endElement();
    }

    /**
     * Writes one UCI from the interchange's UNB. It returns true when nothing below it should be
     * reported: in receipt mode, or when a segment of the interchange level carries an error. The
     * last two copyResponseNode arguments pick the UNB position, for example UCI01 from position 5
     * and UCI0201 to UCI0204 from components 1 to 4 of position 2.
     */
    protected boolean createUCIFromInterchange(Level interchange, boolean receiptOnly) throws Exception {
        Segment unb = interchange.getFirstSegmentByName("UNB");
        m_xw.startElement("UCI");
        m_dialect.copyResponseNode(m_xw, unb, "UCI01", 0, null, 5, 0);

        m_xw.startElement("UCI02");
        m_dialect.copyResponseNode(m_xw, unb, "UCI0201", 0, null, 2, 1);
        m_dialect.copyResponseNode(m_xw, unb, "UCI0202", 0, null, 2, 2);
        m_dialect.copyResponseNode(m_xw, unb, "UCI0203", 0, null, 2, 3);
        m_dialect.copyResponseNode(m_xw, unb, "UCI0204", 0, null, 2, 4);
        m_xw.endElement();

        m_xw.startElement("UCI03");
        m_dialect.copyResponseNode(m_xw, unb, "UCI0301", 0, null, 3, 1);
        m_dialect.copyResponseNode(m_xw, unb, "UCI0302", 0, null, 3, 2);
        m_dialect.copyResponseNode(m_xw, unb, "UCI0303", 0, null, 3, 3);
        m_dialect.copyResponseNode(m_xw, unb, "UCI0304", 0, null, 3, 4);
        m_xw.endElement();

        if (receiptOnly) {
            m_dialect.writeResponseNode(m_xw, "UCI04", "8");
            m_xw.endElement();
            return true;
        }

        // The scan stops at the first segment that has an error; later errors on the level are not
        // reported.
        for (SegAndErrors sae : interchange.getSegmentList()) {
            ConverterException ce = sae.getFirstError();

            if (ce != null) {
                // the first error in the interchange header rejects the interchange
                m_dialect.writeResponseNode(m_xw, "UCI04", "4");

                if (ce instanceof EDIConverterException) {
                    EDIConverterException ece = (EDIConverterException) ce;

                    m_dialect.writeResponseNode(m_xw, "UCI05", "" + ece.getNativeCode());
                    m_dialect.writeResponseNode(m_xw, "UCI06", ece.getSegment());

                    // UCI07 appears only for a positive element position. Inside it, the component
                    // appears only when positive and the repetition only above 1. For example,
                    // element 3, component 2, repetition 1 gives UCI0701 3 and UCI0702 2 with no
                    // UCI0703.
                    if (ece.getElementPosition() > 0) {
                        m_xw.startElement("UCI07");
                        m_dialect.writeResponseNode(m_xw, "UCI0701", "" + ece.getElementPosition());

                        if (ece.getSubElementPosition() > 0) {
                            m_dialect.writeResponseNode(m_xw, "UCI0702", "" + ece.getSubElementPosition());
                        }

                        if (ece.getRepetition() > 1) {
                            m_dialect.writeResponseNode(m_xw, "UCI0703", "" + ece.getRepetition());
                        }

                        m_xw.endElement();
                    }
                } else {
                    // An error that is not an EDIConverterException has no native code or position
                    // here, so only the fixed code 18 is written.
                    m_dialect.writeResponseNode(m_xw, "UCI05", "18");
                }

                m_xw.endElement();
                return true;
            }
        }

        // Reached only when no segment on the level had an error.
        m_dialect.writeResponseNode(m_xw, "UCI04", "7");
        m_xw.endElement();
        return false;
    }

    /**
     * Takes the first UNB the listener saw rather than each interchange's own, so every CONTRL in
     * a section shares this envelope. When P1S2 of that UNB is 4, the CONTRL is tagged 4 and 1.
     */
    protected void createUNBFromIncomingMessage() throws Exception {
        m_nextMessageControlNumber = 0;

        Segment unb = m_listener.getFirstSegmentByName("UNB");
        String ver = unb.getTokenValue(StandardAddress.P1S2);
        if ("4".equals(ver)) {
            m_contrlVer = "4";
            m_contrlRel = "1";
        } else {
            // default to D.3
            m_contrlVer = "D";
            m_contrlRel = "3";
        }

        m_xw.startElement("UNB");
        m_xw.startElement("UNB01");
        m_dialect.copyResponseNode(m_xw, unb, "UNB0101", 0, null, 1, 1);
        m_dialect.copyResponseNode(m_xw, unb, "UNB0102", 0, null, 1, 2);
        m_dialect.copyResponseNode(m_xw, unb, "UNB0103", 0, null, 1, 3);
        m_dialect.copyResponseNode(m_xw, unb, "UNB0104", 0, null, 1, 4);
        m_dialect.copyResponseNode(m_xw, unb, "UNB0105", 0, null, 1, 5);
        m_xw.endElement();

        // UNB02 is filled from position 3 and UNB03 from position 2 of the incoming UNB, the
        // reverse of the order in which UCI02 and UCI03 copy them.
        m_xw.startElement("UNB02");
        m_dialect.copyResponseNode(m_xw, unb, "UNB0201", 0, null, 3, 1);
        m_dialect.copyResponseNode(m_xw, unb, "UNB0202", 0, null, 3, 2);
        m_dialect.copyResponseNode(m_xw, unb, "UNB0203", 0, null, 3, 3);
        m_dialect.copyResponseNode(m_xw, unb, "UNB0204", 0, null, 3, 4);
        m_xw.endElement();

        m_xw.startElement("UNB03");
        m_dialect.copyResponseNode(m_xw, unb, "UNB0301", 0, null, 2, 1);
        m_dialect.copyResponseNode(m_xw, unb, "UNB0302", 0, null, 2, 2);
        m_dialect.copyResponseNode(m_xw, unb, "UNB0303", 0, null, 2, 3);
        m_dialect.copyResponseNode(m_xw, unb, "UNB0304", 0, null, 2, 4);
        m_xw.endElement();

        // UNB04 and UNB05 get only an XML comment and no value.
        m_xw.startElement("UNB04");
        m_xw.comment("Date and time of preparation");
        m_xw.endElement();

        m_xw.startElement("UNB05");
        m_xw.comment("Interchange control reference");
        m_xw.endElement();

        // Positions 7 through 11 are copied across unchanged in position.
        m_dialect.copyResponseNode(m_xw, unb, "UNB07", 0, null, 7, 0);
        m_dialect.copyResponseNode(m_xw, unb, "UNB08", 0, null, 8, 0);
        m_dialect.copyResponseNode(m_xw, unb, "UNB09", 0, null, 9, 0);
        m_dialect.copyResponseNode(m_xw, unb, "UNB10", 0, null, 10, 0);
        m_dialect.copyResponseNode(m_xw, unb, "UNB11", 0, null, 11, 0);

        m_xw.endElement();
    }

    /**
     * Writes UNH with the next message reference and a UNH02 made of CONTRL, the version and
     * release picked in createUNBFromIncomingMessage, and UN.
     */
    protected void createUNH() throws Exception {
        m_xw.startElement("UNH");

        m_xw.startElement("UNH01");
        m_xw.comment("Message Reference Number");
        // TODO not sure this will always increment properly when for example
        //   returned messages have the original unh
        m_nextMessageControlNumber++;
        m_xw.characters("" + m_nextMessageControlNumber);
        m_xw.endElement();

        m_xw.startElement("UNH02");
        m_dialect.writeResponseNode(m_xw, "UNH0201", "CONTRL");
        m_dialect.writeResponseNode(m_xw, "UNH0202", m_contrlVer);
        m_dialect.writeResponseNode(m_xw, "UNH0203", m_contrlRel);
        m_dialect.writeResponseNode(m_xw, "UNH0204", "UN");
        m_xw.endElement();

        m_xw.endElement();
    }

    // writes GROUP_1 with the messages if the group is implicit,
    // otherwise one GROUP_3 holding every explicit group
    protected void writeGroupsAndMessages(Level interchange) throws Exception {
        // The interchange's children are its groups, visited in order.
        Iterator<Level> iter = interchange.getChildIterator();
        boolean firstGroup = true;
        while (iter.hasNext()) {
            Level group = iter.next();

            // an implicit group holds all the messages of the interchange
            if (group.isImplicit()) {
                m_xw.startElement("GROUP_1");
                writeMessages(group, "GROUP_2");
                m_xw.endElement();
                // Returning here skips any later children of the interchange.
                return;
            }

            // GROUP_3 is opened only at the first explicit group, so an interchange without groups
            // writes nothing.
            if (firstGroup) {
                m_xw.startElement("GROUP_3");
                firstGroup = false;
            }

            writeGroup(group);
        }

        // If firstGroup is still true, GROUP_3 was never opened and there is nothing to close.
        if (!firstGroup) {
            m_xw.endElement();
        }
    }

    /**
     * Reports one explicit group: its UCF, then its messages inside GROUP_4 with each message's
     * segment errors under GROUP_5, unless writeUCF found a header error.
     */
    protected void writeGroup(Level group) throws Exception {
        boolean finished = writeUCF(group);

        if (!finished) {
            m_xw.startElement("GROUP_4");
            writeMessages(group, "GROUP_5");
            m_xw.endElement();
        }
    }

    /**
     * Follows the same scheme as createUCIFromInterchange, driven by the group's UNG. It writes
     * UCF04 4 with the first error found on the group's segments and returns true, or writes UCF04
     * 7 and returns false.
     */
    protected boolean writeUCF(Level group) throws Exception {
        Segment ung = group.getFirstSegmentByName("UNG");

        m_xw.startElement("UCF");

        m_dialect.copyResponseNode(m_xw, ung, "UCF01", 0, null, 5, 0);

        m_xw.startElement("UCF02");
        m_dialect.copyResponseNode(m_xw, ung, "UCF0201", 0, null, 2, 1);
        m_dialect.copyResponseNode(m_xw, ung, "UCF0202", 0, null, 2, 2);
        m_dialect.copyResponseNode(m_xw, ung, "UCF0203", 0, null, 2, 3);
        m_dialect.copyResponseNode(m_xw, ung, "UCF0204", 0, null, 2, 4);
        m_xw.endElement();

        m_xw.startElement("UCF03");
        m_dialect.copyResponseNode(m_xw, ung, "UCF0301", 0, null, 3, 1);
        m_dialect.copyResponseNode(m_xw, ung, "UCF0302", 0, null, 3, 2);
        m_dialect.copyResponseNode(m_xw, ung, "UCF0303", 0, null, 3, 3);
        m_dialect.copyResponseNode(m_xw, ung, "UCF0304", 0, null, 3, 4);
        m_xw.endElement();

        for (SegAndErrors sae : group.getSegmentList()) {
            ConverterException ce = sae.getFirstError();

            if (ce != null) {
                // the first error in the group header rejects the group
                m_dialect.writeResponseNode(m_xw, "UCF04", "4");

                if (ce instanceof EDIConverterException) {
                    EDIConverterException ece = (EDIConverterException) ce;

                    m_dialect.writeResponseNode(m_xw, "UCF05", "" + ece.getNativeCode());
                    m_dialect.writeResponseNode(m_xw, "UCF06", ece.getSegment());

                    if (ece.getElementPosition() > 0) {
                        m_xw.startElement("UCF07");
                        m_dialect.writeResponseNode(m_xw, "UCF0701", "" + ece.getElementPosition());

                        if (ece.getSubElementPosition() > 0) {
                            m_dialect.writeResponseNode(m_xw, "UCF0702", "" + ece.getSubElementPosition());
                        }

                        if (ece.getRepetition() > 1) {
                            m_dialect.writeResponseNode(m_xw, "UCF0703", "" + ece.getRepetition());
                        }

                        m_xw.endElement();
                    }
                } else {
                    m_dialect.writeResponseNode(m_xw, "UCF05", "18");
                }

                m_xw.endElement();
                return true;
            }
        }

        m_dialect.writeResponseNode(m_xw, "UCF04", "7");
        m_xw.endElement();
        return false;
    }

    /**
     * Writes one UCM per child message of the group, taking UCM01 and UCM02 from the message's UNH
     * (position 1, then components 1 to 7 of position 2). Header errors are described inside the
     * UCM; body errors are listed after it in a loopTag element of UCS and UCD entries.
     */
    private void writeMessages(Level group, String loopTag) throws Exception {
        // a UCM for each message, followed by its segment errors unless the header has an error
        Iterator<Level> iter = group.getChildIterator();
        while (iter.hasNext()) {
            Level message = iter.next();
            Segment unh = message.getFirstSegmentByName("UNH");

            m_xw.startElement("UCM");
            m_dialect.copyResponseNode(m_xw, unh, "UCM01", 0, null, 1, 0);

            m_xw.startElement("UCM02");
            m_dialect.copyResponseNode(m_xw, unh, "UCM0201", 0, null, 2, 1);
            m_dialect.copyResponseNode(m_xw, unh, "UCM0202", 0, null, 2, 2);
            m_dialect.copyResponseNode(m_xw, unh, "UCM0203", 0, null, 2, 3);
            m_dialect.copyResponseNode(m_xw, unh, "UCM0204", 0, null, 2, 4);
            m_dialect.copyResponseNode(m_xw, unh, "UCM0205", 0, null, 2, 5);
            m_dialect.copyResponseNode(m_xw, unh, "UCM0206", 0, null, 2, 6);
            m_dialect.copyResponseNode(m_xw, unh, "UCM0207", 0, null, 2, 7);
            m_xw.endElement();

            // A header error takes precedence: when both kinds exist, only the header error is
            // described and the body listing is skipped.
            SegAndErrors hsae = message.getFirstHeaderWithError();
            boolean bodyErrors = message.hasBodyErrors(-1);
            // The action is 4 when there is any header or body error, and 7 only for a message
            // with neither.
            String action = "7";
            if (hsae != null || bodyErrors) {
                action = "4";
            }
            m_dialect.writeResponseNode(m_xw, "UCM03", action);

            if (hsae != null) {
                ConverterException ce = hsae.getFirstError();

                // Anything that is not an EDIConverterException is reported with code 18 and no
                // segment or position.
                if (ce instanceof EDIConverterException) {
                    EDIConverterException ece = (EDIConverterException) ce;

                    m_dialect.writeResponseNode(m_xw, "UCM04", "" + ece.getNativeCode());
                    m_dialect.writeResponseNode(m_xw, "UCM05", ece.getSegment());

                    if (ece.getElementPosition() > 0) {
                        m_xw.startElement("UCM06");
                        m_dialect.writeResponseNode(m_xw, "UCM0601", "" + ece.getElementPosition());

                        if (ece.getSubElementPosition() > 0) {
                            m_dialect.writeResponseNode(m_xw, "UCM0602", "" + ece.getSubElementPosition());
                        }

                        if (ece.getRepetition() > 1) {
                            m_dialect.writeResponseNode(m_xw, "UCM0603", "" + ece.getRepetition());
                        }

                        m_xw.endElement();
                    }
                } else {
                    m_dialect.writeResponseNode(m_xw, "UCM04", "18");
                }
            }

            // UCM is closed before the body listing, so the UCS and UCD entries follow it as
            // siblings.
            m_xw.endElement();

            if (hsae == null && bodyErrors) {
                // One loopTag element wraps every entry for this message.
                m_xw.startElement(loopTag);
                for (SegAndErrors bsae : message.getSegmentList()) {
                    if (bsae.isHeader()) {
                        continue;
                    }

                    EDIConverterException dataErr = null;
                    // A segment-level error comes first; the data error is looked up only when the
                    // segment itself has none.
                    ConverterException segErr = bsae.getFirstSegmentError();
                    String segErrCode = null;

                    if (segErr instanceof EDIConverterException) {
                        segErrCode = ((EDIConverterException) segErr).getNativeCode();
                    } else if (segErr != null) {
                        segErrCode = "18";
                    } else {
                        dataErr = bsae.getFirstDataError();
                    }

                    // Segments with no error of either kind produce no entry.
                    if (segErr == null && dataErr == null) {
                        continue;
                    }

                    m_xw.startElement("UCS");
                    // The position counts from the message's first segment as 1: a message
                    // starting at segnum 10 with an error in segnum 12 gives UCS01 3.
                    m_dialect.writeResponseNode(m_xw, "UCS01", Integer.toString(bsae.getSegnum() + 1 - message.getFirstSegnum()));

                    // A segment error is complete with its code, so the UCS is closed and no UCD
                    // follows.
                    if (segErrCode != null) {
                        m_dialect.writeResponseNode(m_xw, "UCS02", segErrCode);
                        m_xw.endElement();
                        continue;
                    }

                    // For a data error the UCS holds only the position and is closed before a
                    // sibling UCD describes the element.
                    m_xw.endElement();
                    m_xw.startElement("UCD");

                    m_dialect.writeResponseNode(m_xw, "UCD01", dataErr.getNativeCode());

                    m_xw.startElement("UCD02");
                    // The element position is written without a check here; component and
                    // repetition follow the same positive and above-1 rules as in UCI07.
                    m_dialect.writeResponseNode(m_xw, "UCD0201", "" + dataErr.getElementPosition());

                    if (dataErr.getSubElementPosition() > 0) {
                        m_dialect.writeResponseNode(m_xw, "UCD0202", "" + dataErr.getSubElementPosition());
                    }

                    if (dataErr.getRepetition() > 1) {
                        m_dialect.writeResponseNode(m_xw, "UCD0203", "" + dataErr.getRepetition());
                    }

                    // These two calls close UCD02 and then UCD.
                    m_xw.endElement();
                    m_xw.endElement();
                }
                // Closes the loopTag element for this message.
                m_xw.endElement();
            }
        }
    }
}
