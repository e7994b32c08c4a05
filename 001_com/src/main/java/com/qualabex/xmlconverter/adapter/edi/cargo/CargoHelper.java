package com.qualabex.xmlconverter.adapter.edi.cargo;

import com.qualabex.xmlconverter.adapter.edi.DialectHelper;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.DataType;

/**
 * The helper of the CARGO dialect. This class is a singleton accessed using getInstance().
 */
public class CargoHelper extends DialectHelper
{
    private static final CargoHelper INSTANCE = new CargoHelper();

    /**
     * Use getInstance instead.
     * @see #getInstance
     */
    protected CargoHelper ()
    {
    }

    /**
     * Get an instance of this dialect helper.
     * @return the singleton instance.
     */
    public static CargoHelper getInstance ()
    {
        return INSTANCE;
    }

    protected char getCode ()
    {
        return 'C';
    }

    protected String getName ()
    {
        return "CARGO";
    }

    /**
     * Addresses are XML positions: the data element, its component, and the repetition of the
     * repeat group it is in. rep2 and tri are dropped; note that the CargoAddress argument order
     * (pos, sub, rep) differs from the parameter order.
     */
    public Address createAddress (int pos, int rep1, int sub, int rep2, int tri)
    {
        return new CargoAddress(pos, sub, rep1);
    }

    public DataType[] getDataTypes ()
    {
        return CargoDataType.values();
    }
}
