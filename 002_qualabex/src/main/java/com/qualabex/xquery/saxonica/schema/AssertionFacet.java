package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.expr.ExpressionTool;
import com.qualabex.xquery.saxon.sxpath.XPathDynamicContext;
import com.qualabex.xquery.saxon.sxpath.XPathExpression;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SimpleType;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.saxon.value.Value;

/**
* Schema component representing a value constraint facet
* which accepts an XPath expression as the constraint
*/

public class AssertionFacet extends Facet {
    
    Configuration config;
    Assertion assertion;
    
    /**
    * Constructor
    */

    public AssertionFacet(Assertion assertion) {
        this.assertion = assertion;
    }

    public String getName() {
        return "assert";
    }

    // setValue() is not supported; getValue() returns the source text of the XPath expression

    public void setValue(String value) throws SchemaException {
        throw new UnsupportedOperationException("setValue");
    }
    public String getValue() {
        return assertion.getConditionText();
    }
    // checkFacetRestriction(): no checks are performed for an assertion facet
    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
        return;
    }


    /**
    * Determine whether the assertion is true against a given instance
    */

    public boolean testAtomicValue(AtomicValue value) {
        // An atomic value is a single-item value, so it is tested the same way as a list.
        return testListValue(value);
    }

    /**
     * Test whether a list value conforms to the assertion
     */

    public boolean testListValue(Value value) {
        XPathExpression condition = assertion.getCondition();
        // No context item is supplied. The tested value reaches the expression only through the
        // value variable, and only when that variable is set.
        XPathDynamicContext context = condition.createDynamicContext(null);
        try {
            if (assertion.getValueVariable() != null) {
                context.setVariable(assertion.getValueVariable(), value);
            }
            return ExpressionTool.effectiveBooleanValue(condition.iterate(context));
        } catch (XPathException err) {
            return false;
        }
    }

     /**
     * Serialize the facet
     */

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        // The nested assertion element is written inside the assert element. fixed is emitted only
        // when true.
        serializer.startElement("assert");
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        assertion.serialize(serializer);
        serializer.endElement();
    }


}
