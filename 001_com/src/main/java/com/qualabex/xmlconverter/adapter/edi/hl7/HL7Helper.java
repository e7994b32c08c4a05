package com.qualabex.xmlconverter.adapter.edi.hl7;

import com.qualabex.xmlconverter.adapter.edi.DialectHelper;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.DataType;

/**
 * The helper of the HL7 dialect. This class is a singleton accessed using getInstance().
 */
public class HL7Helper extends DialectHelper {

    private static final HL7Helper INSTANCE = new HL7Helper();

    /**
     * Use getInstance instead.
     * @see #getInstance
     */
    protected HL7Helper() {
    }

    /**
     * Get an instance of this dialect helper.
     * @return the singleton instance.
     */
    public static HL7Helper getInstance() {
        return INSTANCE;
    }

    @Override
    protected char getCode() {
        return 'H';
    }

    @Override
    protected String getName() {
        return "HL7";
    }

    @Override
    public Address createAddress(int pos, int rep1, int sub, int rep2, int tri) {
        // HL7 has three levels, fields, components and subcomponents; only fields repeat, so rep2
        // is dropped.
        return new StandardAddress(pos, sub, tri, rep1);
    }

    @Override
    public DataType[] getDataTypes() {
        return HL7DataType.values();
    }
}
