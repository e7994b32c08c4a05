// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.validate;

import com.qualabex.xquery.saxon.event.ProxyReceiver;
import com.qualabex.xquery.saxon.event.Receiver;
import com.qualabex.xquery.saxon.event.StartTagBuffer;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.SchemaType;

import java.util.List;

/**
 * The stage of a validation pipeline that validates each element against its declaration or
 * type. Validation is not available: the first element reports so.
 */

public class ValidationStack extends ProxyReceiver {

    private int validationMode;
    private SchemaType schemaType;
    private ConstraintChecker checker;
    private ContentValidator initialValidator;
    private String errorCode;
    private int topLevelElement = -1;
    private StartTagBuffer startTagBuffer;
    private boolean nilled;
    private SchemaType xsiType;
    private List xsiValidationErrors;

    /**
     * @param next the receiver of the validated events
     * @param validationMode 1 strict, 2 lax
     * @param schemaType the type required for the outermost element, or null
     */

    public ValidationStack(Receiver next, int validationMode, SchemaType schemaType) {
        setUnderlyingReceiver(next);
        this.validationMode = validationMode;
        this.schemaType = schemaType;
    }

    public void setConstraintChecker(ConstraintChecker checker) {
        this.checker = checker;
    }

    public void setInitialValidator(ContentValidator validator) {
        initialValidator = validator;
    }

    /**
     * Set the error code for validation errors, or null for none
     */

    public void setErrorCode(String code) {
        errorCode = code;
    }

    /**
     * Set the name code the outermost element must have
     */

    public void setTopLevelElement(int nameCode) {
        topLevelElement = nameCode;
    }

    public void setStartTagBuffer(StartTagBuffer buffer) {
        startTagBuffer = buffer;
    }

    /**
     * Set whether the next element has xsi:nil="true"
     */

    public void setIsNilled(boolean nilled) {
        this.nilled = nilled;
    }

    /**
     * Set the type named by the next element's xsi:type attribute
     */

    public void setXSIType(SchemaType type) {
        xsiType = type;
    }

    /**
     * Set the errors found in the next element's xsi attributes
     */

    public void setXsiValidationErrors(List errors) {
        xsiValidationErrors = errors;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

}
