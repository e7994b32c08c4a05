/*
 * Holds the compiled form of a schema assertion: the compiled XPath condition, an optional
 * variable for the value under test, and the condition's source text. The namespace context, base
 * URI and default element namespace are not taken by the constructor and are filled in afterwards
 * through setters. Equality and hashing go by the compiled internal expression, while
 * serialization writes the source text.
 */
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.om.NamespaceResolver;
import com.qualabex.xquery.saxon.sxpath.XPathExpression;
import com.qualabex.xquery.saxon.sxpath.XPathVariable;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
 * Represents the compiled form of an xs:assert element
 */

public class Assertion extends SchemaStructure implements SerializableSchemaComponent {

    private XPathExpression condition;
    /**
     * May be null; AssertionFacet binds the tested value to it only when it is set.
     */
    private XPathVariable valueVariable;
    private String conditionText;
    private NamespaceResolver namespaceContext;
    private String baseURI;
    private String defaultNamespace;

    public Assertion(SchemaAwareConfiguration config, XPathExpression condition, XPathVariable valueVariable, String text) {
        this.setConfiguration(config);
        this.condition = condition;
        this.valueVariable = valueVariable;
        this.conditionText = text;
    }

    public XPathExpression getCondition() {
        return condition;
    }

    public XPathVariable getValueVariable() {
        return valueVariable;
    }

    /**
     * Get the assertion expression as a string
     */

    public String getConditionText() {
        return conditionText;
    }

    public void setDefaultElementNamespace(String namespace) {
        defaultNamespace = namespace;
    }

    public String getDefaultElementNamespace() {
        return defaultNamespace;
    }

    public void setNamespaceContext(NamespaceResolver resolver) {
        namespaceContext = resolver;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getBaseURI() {
        return baseURI;
    }

    /**
     * Uses the same compiled internal expression as equals, so assertions with equal compiled
     * conditions hash alike even if their base URI or namespace settings differ.
     */
    public int hashCode() {
        return condition.getInternalExpression().hashCode();
    }

    public boolean equals(Object other) {
        return other instanceof Assertion &&
                condition.getInternalExpression().equals(((Assertion)other).condition.getInternalExpression());
    }

     /**
      * Writes the default namespace and base URI as they stand after the setters, so call those
      * setters before serializing.
      */
     public void serialize(SchemaModelSerializer serializer) throws XPathException {
         serializer.startElement("assertion");
         serializer.emitNamespaceContext(getNamespaceContext());
         serializer.emitAttribute("test", getConditionText());
         serializer.emitAttribute("defaultNamespace", defaultNamespace);
         serializer.emitAttribute("xml:base", getBaseURI());
         serializer.endElement();
    }

}
