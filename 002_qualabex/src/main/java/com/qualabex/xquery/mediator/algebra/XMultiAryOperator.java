package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * XMultiAryOperator is an abstract class for operators that are able to have an
 * arbitrary number of children, such as {@link XQuantify}.
 */
abstract class XMultiAryOperator extends XOperator {
    /**
     * Ordered list of child operators. The asserts in the mutators keep any operator from
     * appearing twice.
     */
    private ArrayList children;

    /**
     * Creates an XMultiAryOperator without children.
     */
    XMultiAryOperator() {
        this.children = new ArrayList();
    }

    /**
     * Returns the child at the specified position in this list of children.
     * @param i The index of the child to return.
     * @return The child at the specified position in this list of children.
     */
    public XOperator getChild(int i) {
        return (XOperator) this.children.get(i);
    }

    /**
     * Replaces the element at the specified position in this list of children
     * with the specified element.
     * @param i    The index of the child to replace.
     * @param                 operator  The non null child to be stored at the
     *                 specified position.
     * @pre    |operator|      parameter <tt>operator</tt> is non null
     */
    public void setChild(int i, XOperator operator) {
        assert (operator != null);
        // The operator may already be in the list only at index i itself, so replacing a child by
        // itself is allowed.
        assert (!this.children.contains(operator) || this.children.get(i) == operator);
        this.children.set(i, operator);
    }

    /**
     * Appends the specified element to the end of this list of children.
     * @param operator The non null child to be appended to this list of
     *                 children.
     * @pre    |operator|      parameter <tt>operator</tt> is non null
     */
    void addChild(XOperator operator) {
        assert (operator != null);
        assert (!this.children.contains(operator));
        this.children.add(operator);
    }

    /**
     * Inserts the specified element at the specified position in the list of
     * children.
     * @param i    The index at which the specified element is to be inserted.
     * @param operator The non null child to be inserted.
     * @pre    |operator|      parameter <tt>operator</tt> is non null
     */
    void addChild(int i, XOperator operator) {
        assert (operator != null);
        assert (!this.children.contains(operator));
        this.children.add(i, operator);
    }

    /**
     * Removes the child at the specified position in this list of children.
     * Shifts any subsequent elements to the left (subtracts one from their
     * indices).
     * @param i    The index of the child to be removed.
     */
    void removeChild(int i) {
        // Later children shift down one index. Callers that remove while walking by index must not
        // step past the child that moved into slot i.
        this.children.remove(i);
    }

    /**
     * Returns the number of children in this list of children.
     * @return The number of children in this list of children.
     */
    public int size() {
        return this.children.size();
    }

    /**
     * Returns an iterator over the children in this list in proper sequence.
     * @return an iterator over the children in this list in proper sequence.
     */
    public Iterator iterator() {
        return this.children.iterator();
    }

    
    /*
	 * Section 1: get quantifiers / allDeclaredVariables /
	 * allExternalVariables
	 */

    abstract void calculateVariables(RecalculateVariablesFlags recalculateVariablesFlags)
        throws XQueryException;

    /*
	 * Section 5: Clone
	 */

    /**
     * Clones this operator's children into the given clone.
     */
    protected void cloneCommonProperties(XMultiAryOperator clone)
        throws XQueryException {
        assert (clone != null);
        // The clone gets a fresh list that replaces any children it had, holding a deep clone of
        // each child in the same order. Only the children are copied here; quantifier, void flag
        // and variable sets are not.
        clone.children = new ArrayList(this.children.size());
        Iterator it = this.children.iterator();
        while (it.hasNext()) {
            XOperator child = (XOperator) it.next();
            clone.children.add(child.cloneOperator());
        }
    }

}
