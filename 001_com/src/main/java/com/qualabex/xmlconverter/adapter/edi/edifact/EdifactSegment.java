/*
 * Adapts the standard segment to EDIFACT. It prepends a generated UNA to UNB output, reports error
 * 91 from release lookups once a UNA exists, marks UNA segments non-reparseable and adds a date
 * check on paired 2380/2379 components. generateEDI, generateUNA and checkForRelease share the
 * dialect's UNA-written flag.
 */
package com.qualabex.xmlconverter.adapter.edi.edifact;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.adapter.edi.StandardSegment;
import com.qualabex.xmlconverter.adapter.edi.repos.Repository;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.DataBuffer;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

public class EdifactSegment extends StandardSegment {

    public EdifactSegment(Dialect dialect, String name, int segNum) throws ConverterException {
        super(dialect, name, null, segNum, 0);
    }

    public EdifactSegment(Dialect dialect, String name, StrBuilder buffer, int segNum, int lineNum) throws ConverterException {
        super(dialect, name, buffer, segNum, lineNum);
    }

    /**
     * Prepends a UNA only when the dialect has not written one yet and the emit-setup setting is
     * b, f or d.
     */
    @Override
    protected DataBuffer generateEDI() throws IOException {
        StrBuilder sb = (StrBuilder) super.generateEDI();

        EDIFACT dialect = (EDIFACT) getDialect();
        char c = getEDI().getEmitSetupSegment();

        if (!dialect.getWroteUNA() && "UNB".equals(name()) && (c == 'b' || c == 'f' || c == 'd')) {
            // write UNA
            getSymbol().charRelease(); // fixes the release character before the UNA is built
            StrBuilder sbUNA = generateUNA();
            sb.insert(0, sbUNA);
        }

        return sb;
    }

    protected StrBuilder generateUNA() {
        EDIFACT dialect = (EDIFACT) getDialect();

        // remember that the UNA has been written
        dialect.setWroteUNA(true);

        StrBuilder sb = new StrBuilder(12);
        sb.append("UNA");

        // emit 6 symbols
        sb.append(getSymbol().charComponent());
        sb.append(getSymbol().charElement());
        sb.append(getSymbol().charDecimal());
        sb.append(getSymbol().peekRelease() == '\uffff' ? ' ' : getSymbol().charRelease());
        sb.append(getSymbol().peekRepeat() == '\uffff' ? ' ' : getSymbol().charRepeat());
        sb.append(getSymbol().charSegment());

        if (getSymbol().peekContinued() != '\uffff') {
            sb.append(getSymbol().charContinued());
        }

        // emit the EOL string, skipping characters if done already
        if (dialect.getEolPolicy() == -1 && dialect.getEolString().length() > 1
                && getSymbol().peekContinued() != '\uffff'
                && dialect.getEolString().charAt(0) == getSymbol().charSegment()
                && dialect.getEolString().charAt(1) == getSymbol().charContinued()) {
            // With EOL policy -1, leading EOL characters already emitted as terminator and
            // continued are dropped: terminator ', continued \r and EOL '\r\n add only \n.
            sb.append(dialect.getEolString().substring(2));
        } else if (dialect.getEolPolicy() == -1 && dialect.getEolString().length() > 0
                && dialect.getEolString().charAt(0) == getSymbol().charSegment()) {
            // Only a leading terminator overlaps, so EOL '\n with terminator ' adds \n.
            sb.append(dialect.getEolString().substring(1));
        } else if (dialect.getEolPolicy() == -1) {
            // Any policy other than -1 adds no EOL here.
            sb.append(dialect.getEolString());
        }

        return sb;
    }

    @Override
    protected char checkForRelease(char release, char bad) throws ConverterException {
        if (release != '\uffff') {
            return release;
        }

        EDIFACT dialect = (EDIFACT) getDialect();
        if (dialect.getWroteUNA()) {
            getEDI().error(91, new EDIContext(this), "" + bad);
        }

        return getSymbol().charRelease();
    }

    @Override
    public boolean isReparseable() {
        return !("UNA".equals(m_name));
    }

    @Override
    protected void constraint() throws IOException {
        super.constraint();

        if (!getEDI().getSegmentDateValidation()) {
            return;
        }

        Bag bag = null;
        int maxPos = m_struct.size();
        String format = null;
        String value;
        for (int pos = 1; pos <= maxPos; pos++) {
            int maxSub = m_struct.size(pos);
            // sub stops one short of the count so sub + 1 stays in range.
            for (int sub = 1; sub < maxSub; sub++) {
                if (m_struct.get(pos, sub).code().equals("2380")
                        && m_struct.get(pos, sub + 1).code().equals("2379")) {

                    Address address = new StandardAddress(pos, sub + 1, 1);
                    format = getTokenValue(address);
                    // Pairs with a blank format or value are skipped without error.
                    if (format == null || format.trim().isEmpty()) {
                        continue;
                    }

                    address = new StandardAddress(pos, sub, 1);
                    value = getTokenValue(address);
                    if (value == null || value.trim().isEmpty()) {
                        continue;
                    }

                    if (bag == null) {
                        bag = Repository.getVersionedTable("ETD-ALL");
                    }

                    // validateDate returns -1 on success; otherwise the result plus one goes into
                    // error 220, so 4 appears as 5.
                    int error = validateDate(bag.get(format), value);
                    if (error != -1) {
                        getEDI().error(220, createContext(address), value, format, Integer.toString(error + 1));
                    }
                }
            }
        }
    }
}
