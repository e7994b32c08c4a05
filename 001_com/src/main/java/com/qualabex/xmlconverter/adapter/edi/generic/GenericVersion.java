package com.qualabex.xmlconverter.adapter.edi.generic;

import com.qualabex.xmlconverter.adapter.edi.StandardVersion;

/**
 *  Version for the generic pseudo-dialect.
 */
public class GenericVersion extends StandardVersion {

 
    //---------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------
    public GenericVersion() 
    {
        // The no-argument version is named "FLATFILE".
        setInternalVersion("FLATFILE");
    }

    
    /**
     *  Creates a version named after the given pseudo-dialect.
     */
    GenericVersion(final String pseudoDialect) 
    {
        setInternalVersion(pseudoDialect);
    }

    
    /** @see StandardVersion#getExternalVersion() */
    public String getExternalVersion()
    {
        // The external name is the internal name unchanged, so the pseudo-dialect name is reported
        // as given.
        return getInternalVersion();
    }
}
