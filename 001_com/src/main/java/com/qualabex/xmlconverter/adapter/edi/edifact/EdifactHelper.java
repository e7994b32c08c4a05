package com.qualabex.xmlconverter.adapter.edi.edifact;

import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.adapter.edi.type.EdifactDataType;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.DataType;

/**
 * Helper for the EDIFACT dialect. This class is a singleton accessed using the getInstance()
 * method; the helpers of the EDIFACT variants extend it.
 */
public class EdifactHelper extends EdifactHelperBase {
    /** Singleton helper */
    private static final EdifactHelper INSTANCE = new EdifactHelper();

    /**
     * Protected, so only subclasses and the same package can construct one; everything else uses
     * getInstance().
     */
    protected EdifactHelper() {
        // NOP
    }

    /** Returns a singleton helper */
    public static EdifactHelper getInstance() {
        return INSTANCE;
    }

    @Override
    protected char getCode() {
        return 'E';
    }

    @Override
    protected String getName() {
        return "EDIFACT";
    }

    @Override
    public Address createAddress(int pos, int rep1, int sub, int rep2, int tri) {
        // Components do not repeat and have no components of their own, so rep2 and tri are
        // dropped. Note that the StandardAddress argument order (pos, sub, rep1) differs from the
        // parameter order.
        return new StandardAddress(pos, sub, rep1);
    }

    @Override
    public DataType[] getDataTypes() {
        return EdifactDataType.values();
    }

}
