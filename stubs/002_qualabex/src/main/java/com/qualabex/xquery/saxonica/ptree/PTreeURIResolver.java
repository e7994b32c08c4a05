// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.ptree;

import com.qualabex.xquery.saxon.trans.XPathException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * The URI resolver for ptree documents, which are not available.
 */

public class PTreeURIResolver implements URIResolver {

    public Source resolve(String href, String base) throws TransformerException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

}
