package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.expr.ExpressionVisitor;
import com.qualabex.xquery.saxon.trace.ExpressionPresenter;
import com.qualabex.xquery.saxon.type.ItemType;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.type.TypeHierarchy;
import com.qualabex.xquery.saxon.type.ValidationException;

/**
 * A selection that represents a union of two other selections: it matches elements and attributes if either of its
 * operands matches them.
 *
 */

public class UnionSelection implements Selection {

    private Selection first;
    private Selection second;

    /**
     * Create a selection as the union of two other selections
     * @param s1 the first operand
     * @param s2 the second operand
     */

    public UnionSelection(Selection s1, Selection s2) {
        first = s1;
        second = s2;
    }

    /**
     * Determine whether the selection matches an element
     * @param ancestors the names of all the element's ancestors, in reverse order, starting with the
     *                  element itself
     * @param depth the number of entries of the "ancestors" array that are in use
     * @param contextPosition the context position
     * @return a bit-significant integer combining, by bitwise OR, the results of both operands
     */

    public int matchesElement(int[] ancestors, int depth, int contextPosition) {
        // Both operands are always evaluated and their bit results are combined with |, so a bit
        // set by either side survives. For example, 1 | 2 gives 3.
        return first.matchesElement(ancestors, depth, contextPosition) | second.matchesElement(ancestors, depth, contextPosition);
    }

    public boolean matchesAttribute(int qnameCode) throws ValidationException {
        // Short-circuits: once the first operand matches, the second is not consulted and so
        // cannot throw a ValidationException.
        return first.matchesAttribute(qnameCode) || second.matchesAttribute(qnameCode);
    }

    public boolean canMatchAttributes() {
        return first.canMatchAttributes() || second.canMatchAttributes();
    }

    public boolean canMatchElementContent() {
        return first.canMatchElementContent() || second.canMatchElementContent();
    }

    /**
     * Check that the selection is correctly typed.
     *
     * @param visitor       An expression visitor
     * @param contextItemType The type of the context item
     * @return null if the check is successful, or an error message if not
     */

    public String typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
        // Only the first failure is reported; the second operand is checked only when the first
        // passes.
        String err = first.typeCheck(visitor, contextItemType);
        if (err==null) {
            err = second.typeCheck(visitor, contextItemType);
        }
        return err;
    }

    /**
     * Get the item type of the items that may be selected by this pattern
     * @param th Type hierarchy cache
     * @return the type
     */

    public ItemType getItemType(TypeHierarchy th) {
        // The common supertype of both operand types, so the result covers items selected by
        // either side.
        return Type.getCommonSuperType(first.getItemType(th), second.getItemType(th), th);
    }

    public void displayExpression(ExpressionPresenter out) {
        // Both operands are written, first then second, inside a single union element.
        out.startElement("union");
        first.displayExpression(out);
        second.displayExpression(out);
        out.endElement();
    }


}
