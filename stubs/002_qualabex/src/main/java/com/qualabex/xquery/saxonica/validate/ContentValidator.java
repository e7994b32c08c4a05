// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.validate;

import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.event.ProxyReceiver;
import com.qualabex.xquery.saxon.event.SequenceReceiver;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxonica.schema.ElementDecl;

/**
 * A receiver that validates the content of an element. Making a validator for an element or
 * a type is not available.
 */

public abstract class ContentValidator extends ProxyReceiver {

    protected int containingElement = -1;
    protected int containingLocation = -1;

    /**
     * Set the element whose content is validated, for messages
     * @param nameCode the name code of the element, or -1
     * @param locationId the location of the element
     */

    public void setContainingElement(int nameCode, int locationId) {
        containingElement = nameCode;
        containingLocation = locationId;
    }

    public static ContentValidator makeValidator(ElementDecl decl, int nameCode, int locationId,
                                                 ContentValidator parent, SchemaType schemaType, int validation,
                                                 PipelineConfiguration pipe, SequenceReceiver next)
            throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

    public static ContentValidator makeValidatorForType(ContentValidator parent, SchemaType schemaType,
                                                        PipelineConfiguration pipe, SequenceReceiver next)
            throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

}
