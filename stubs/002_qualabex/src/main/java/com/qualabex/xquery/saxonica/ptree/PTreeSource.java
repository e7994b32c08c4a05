// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.ptree;

import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

import javax.xml.transform.Source;

/**
 * A source document held in ptree form. Only the ptree support, which is not available, makes
 * one.
 */

public abstract class PTreeSource implements Source {

    /**
     * Load the document
     * @return the loaded document
     */

    public abstract Source load(SchemaAwareConfiguration config) throws XPathException;

}
