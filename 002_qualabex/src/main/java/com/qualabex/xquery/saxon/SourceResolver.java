package com.qualabex.xquery.saxon;

import com.qualabex.xquery.saxon.trans.XPathException;

import javax.xml.transform.Source;

/**
 * A SourceResolver transforms a Source received from a client into a Source object
 * that the processor is able to handle.
 */
public interface SourceResolver {

    /**
     * Resolve an input Source received from a client
     *
     * @param composite the Source supplied by the client
     * @param config    the Configuration
     * @return the resolved Source
     * @throws com.qualabex.xquery.saxon.trans.XPathException
     *          on any failure to resolve the source
     */

    public Source resolveSource(Source composite, Configuration config) throws XPathException;
}
