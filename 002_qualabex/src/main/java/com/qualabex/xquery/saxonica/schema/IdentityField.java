package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.om.NamespaceResolver;

/**
 * Class representing the definition of a field within an identity constraint.
 * This is always an XPath expression.
 * <pre>
 *    {=field}
 *       [xpath="path"]
 *    {/field}
 * </pre>
 *
 */

public class IdentityField extends SchemaStructure {

    /**
     * The source text is kept alongside the compiled selection. IdentityConstraint.serialize()
     * writes this text, not the compiled form.
     */
    private String xpath;
    /**
     * Null until setSelection is called. IdentityConstraint.typeCheck() dereferences it.
     */
    private Selection selection;
    /**
     * Holds the prefixes in scope for the xpath; they are emitted with the field when the
     * constraint is serialized.
     */
    private NamespaceResolver namespaceContext;

    /**
     * Construct an IdentityField.
     *
     * @param xpath the xpath attribute of the field element
     */

    public IdentityField(String xpath) {
        setXPath(xpath);
    }

    /**
     * Get the XPath expression that specifies this field.
     *
     * @return xpath the xpath attribute of the field element
     */
    public String getXPath() {
        return xpath;
    }

    /**
     * Get the selection (compiled expression) that specifies this field.
     *
     * @return xpath a Selection object
     */
    public Selection getSelection() {
        return selection;
    }


    public void setXPath(String xpath) {
        this.xpath = xpath;
    }

    public void setSelection(Selection selection) {
        this.selection = selection;
    }

    public void setNamespaceContext(NamespaceResolver resolver) {
        namespaceContext = resolver;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }
    
}
