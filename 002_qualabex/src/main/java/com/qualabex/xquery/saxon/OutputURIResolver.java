package com.qualabex.xquery.saxon;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;

/**
 * Defines an OutputURIResolver, which allows a user to control what happens
 * when multiple output documents are created.
 *
 */

public interface OutputURIResolver
{

    /**
     * Resolve an output URI.
     * @param href the output URI to be resolved
     * @param base the base URI to resolve against
     * @return a Result to receive the output document
     */

    public Result resolve(String href, String base) throws TransformerException;

    /**
     * Signal the end of a result document.
     * @param result the Result object returned by the resolve() method to represent the destination
     * of this result tree.
     * @throws javax.xml.transform.TransformerException
     *
     */

    public void close(Result result) throws TransformerException;

}
