package com.qualabex.xquery.saxon;

import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.trans.XPathException;

import java.io.Serializable;

/**
 * Defines a CollectionURIResolver, which can expand a URI referencing a collection
 * into a sequence of items belonging to that collection.
 */

public interface CollectionURIResolver extends Serializable
{

    /**
     * Resolve a URI
     * @param href the URI to be resolved
     * @param base the static base URI
     * @param context the dynamic context
     * @return a sequence (represented as an iterator) of the items in the collection
     * @throws com.qualabex.xquery.saxon.trans.XPathException if the URI cannot be resolved
     */

    public SequenceIterator resolve( String href,
                                     String base,
                                     XPathContext context )
    throws XPathException;

}
