package com.qualabex.xmlconverter.adapter.edi.edifact;

/**
 * Helper for the EDIGAS variant of Edifact. This class is a singleton accessed using the getInstance() method.
 */
public class EdigasHelper extends EdifactHelper {
    /** Singleton helper */
    private static final EdigasHelper INSTANCE = new EdigasHelper();
    
    /**
     * Protected, so only subclasses and the same package can construct one; everything else uses
     * getInstance().
     */
    protected EdigasHelper() {
        // NOP
    }
    
    /** Returns a singleton helper */
    public static EdigasHelper getInstance() {
        return INSTANCE;
    }
        
    @Override
    protected char getCode() {
        return 'G';
    }

    @Override
    protected String getName() {
        return "EDIGAS";
    }

}
