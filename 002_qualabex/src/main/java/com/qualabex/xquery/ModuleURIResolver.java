package com.qualabex.xquery;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

/**
 *  Callback to resolve XQuery module URIs.
 */
public interface ModuleURIResolver
{
    /**
     *  Resolve a URI reference to a module.
     *
     *  @param moduleURI
     *    The target namespace of the module being imported, corresponding to
     *    the uri(S) argument of the "import module" declaration in the query
     *    prolog.
     *
     *  @param baseURI
     *    String The current base URI which is used to resolve relative
     *    references to the module.
     *
     *  @param locationHints
     *    An array of 0, 1 or more location URIs from the "at" clause of the
     *    "import module" declaration.
     *
     *  @return
     *    An array of stream sources, one for each resolved module location.
     *
     *  @throws javax.xml.transform.TransformerException if the module
     *    cannot be resolved.
     */
    StreamSource[] resolve(String moduleURI, String baseURI,
                           String[] locationHints)
            throws TransformerException;
}
