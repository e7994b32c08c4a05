package com.qualabex.xmlconverter.adapter.edi.tradacoms;

import com.qualabex.xmlconverter.adapter.edi.DialectHelper;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.DataType;

/**
 * The helper of the TRADACOMS dialect. This class is a singleton accessed using getInstance().
 */
public class TradacomsHelper extends DialectHelper {

    private static final TradacomsHelper INSTANCE = new TradacomsHelper();

    /**
     * Use getInstance instead.
     * @see #getInstance
     */
    protected TradacomsHelper() {
    }

    /**
     * Get an instance of this dialect helper.
     * @return the singleton instance.
     */
    public static TradacomsHelper getInstance() {
        return INSTANCE;
    }

    @Override
    protected char getCode() {
        return 'T';
    }

    @Override
    protected String getName() {
        return "TRADACOMS";
    }

    @Override
    public Address createAddress(int pos, int rep1, int sub, int rep2, int tri) {
        // Fields repeat, components do not, and there are no subcomponents, so rep2 and tri are
        // dropped. Note that the StandardAddress argument order (pos, sub, rep1) differs from the
        // parameter order.
        return new StandardAddress(pos, sub, rep1);
    }

    @Override
    public DataType[] getDataTypes() {
        return TradacomsDataType.values();
    }
}
