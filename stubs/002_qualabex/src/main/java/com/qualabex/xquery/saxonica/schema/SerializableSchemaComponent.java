// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.trans.XPathException;

/**
 * A schema component that can be written out as part of an exported schema component model.
 */

public interface SerializableSchemaComponent {

    public void serialize(SchemaModelSerializer serializer) throws XPathException;

}
