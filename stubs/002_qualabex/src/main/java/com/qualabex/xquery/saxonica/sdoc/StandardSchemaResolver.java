// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.sdoc;

import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.SchemaURIResolver;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

import javax.xml.transform.Source;

/**
 * The default resolver of schema locations. It is used only to load schemas, which is not
 * available.
 */

public class StandardSchemaResolver implements SchemaURIResolver {

    public StandardSchemaResolver(SchemaAwareConfiguration config) {
    }

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

}
