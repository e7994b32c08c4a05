package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.om.NamespaceResolver;
import com.qualabex.xquery.saxon.type.SchemaException;

/**
 * Class representing the definition of a selector within an identity constraint.
 * This is always an XPath expression.
 * <pre>
 *    {=selector}
 *       [xpath="path"]
 *    {/selector}
 * </pre>
 *
 */

public class IdentitySelector extends SchemaStructure {

    /**
     * Kept as written in the schema. serialize() writes this text back as the selector's xpath
     * attribute.
     */
    private String xpath;
    /**
     * Null until setSelection is called. typeCheck() uses its item type as the context for all
     * fields.
     */
    private Selection selection;
    private NamespaceResolver namespaceContext;


    /**
     * Construct an IdentitySelector.
     *
     * @param xpath the xpath attribute of the selector element
     */

    public IdentitySelector(String xpath) throws SchemaException {
        setXPath(xpath);
    }

    /**
     * Get the XPath expression that specifies this selector.
     *
     * @return xpath the xpath attribute of the selector element
     */
    public String getXPath() {
        return xpath;
    }

    /**
     * Get the selection (compiled expression) that specifies this selector.
     *
     * @return xpath a Selection object
     */
    public Selection getSelection() {
        return selection;
    }

    /**
     * Stores the string as given with no parsing. The compiled form is supplied separately through
     * setSelection.
     */
    public void setXPath(String xpath) throws SchemaException {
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
