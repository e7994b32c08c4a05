// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.event.Receiver;
import com.qualabex.xquery.saxon.om.NamespaceResolver;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
 * Writes the schema components of a configuration as an exported schema component model.
 * Exporting is not available: every method reports so.
 */

public class SchemaModelSerializer {

    public SchemaModelSerializer(SchemaAwareConfiguration config, Receiver out) {
    }

    public void serialize() throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

    public void startElement(String name) throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

    public void endElement() throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

    public void emitAttribute(String name, String value) throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

    public void emitNamespaceContext(NamespaceResolver resolver) throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

    public String getTypeLink(SchemaType type) throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

    public String getId(IdentityConstraint component, boolean flag) throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

    public void setIsSerialized(IdentityConstraint component) throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

}
