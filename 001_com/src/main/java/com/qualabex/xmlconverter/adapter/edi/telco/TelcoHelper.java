/*
 * Singleton dialect helper registering TELCO under the code 'N' and the name "TELCO"; it builds
 * normalised TelcoAddress instances and offers the TelcoDataType constants as its data types.
 */
package com.qualabex.xmlconverter.adapter.edi.telco;

import com.qualabex.xmlconverter.adapter.edi.DialectHelper;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.DataType;

public class TelcoHelper
        extends DialectHelper {
    private static final TelcoHelper INSTANCE = new TelcoHelper();

    /**
     * Protected so only subclasses can create further instances.
     */
    protected TelcoHelper() {
    }

    public static TelcoHelper getInstance() {
        return INSTANCE;
    }

    protected char getCode() {
        return 'N';
    }

    protected String getName() {
        return "TELCO";
    }

    public Address createAddress(int pos, int rep1, int sub, int rep2, int tri) {
        return new TelcoAddress(pos, rep1, sub, rep2, tri);
    }

    public DataType[] getDataTypes() {
        return TelcoDataType.values();
    }
}
