// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.expr.ExpressionVisitor;
import com.qualabex.xquery.saxon.trace.ExpressionPresenter;
import com.qualabex.xquery.saxon.type.ItemType;
import com.qualabex.xquery.saxon.type.TypeHierarchy;
import com.qualabex.xquery.saxon.type.ValidationException;

/**
 * The compiled form of the XPath expression of an identity constraint's selector or field.
 */

public interface Selection {

    /**
     * Determine whether the selection matches an element
     * @param ancestors the names of the element and its ancestors, starting with the element
     * @param depth the number of entries of ancestors in use
     * @param contextPosition the context position
     * @return a bit-significant integer, 0 if there is no match
     */

    public int matchesElement(int[] ancestors, int depth, int contextPosition);

    public boolean matchesAttribute(int nameCode) throws ValidationException;

    public boolean canMatchAttributes();

    public boolean canMatchElementContent();

    /**
     * Check the selection against the type of the context item
     * @return null if the check succeeds, else an error message
     */

    public String typeCheck(ExpressionVisitor visitor, ItemType contextItemType);

    public ItemType getItemType(TypeHierarchy th);

    public void displayExpression(ExpressionPresenter out);

}
