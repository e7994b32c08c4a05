package com.qualabex.xquery.mediator.plan;

import java.util.ArrayList;

/**
 * Simple Stack class.
 *
 * <P>We allow a typed stack with this class. So it is easy to
 * check that only expressions are pushed if we create a stack for
 * expressions. This class is used while generating the algebraic tree for
 * an expression tree.</P>
 */
class Stack {
    /**
     * No-arg constructor.
     */
    public Stack() {
    }

    /**
     * Constructor with a class argument.
     *
     * <P>The argument is used to check that only objects
     * of this class are pushed on the stack (debug version
     * only)</P>
     *
     * @param dbgClass The class an object has to have if it may be pushed
     */
    public Stack(Class dbgClass) {
        // This only narrows the type check in push. With the no-arg constructor any object is
        // accepted.
        class_ = dbgClass;
    }

    /**
     * Get the collection behind this stack.
     */
    public ArrayList getCollection() {
      // Returns the live backing list, with the bottom of the stack first, so changes to it change
      // the stack.
      return  list_;
    }

    /**
     * Get the last object of the stack.
     */
    public Object get() {
        // An empty stack gives null rather than throwing, the same as pop.
        if (list_.size() > 0) {
            return list_.get(list_.size() - 1);
        }
        return null;
    }

    /**
     * Get an object at a specific index of the stack.
     *
     * @param index index of the position to get, first pushed object is at index 0.
     */
    public Object get(int index) {
        // Out-of-range indexes, including negative ones, give null rather than an exception.
        if (0 <= index && index < list_.size()) {
            return list_.get(index);
        }
        return null;
    }

    /**
     * Push an object on the stack.
     *
     * <P>Debug version checks if the argument is an object of
     * class (or one of its subclasses) defined in the constructor.</P>
     *
     * @param expr The object to push (Expression)
     */
    public void push(Object expr) {
        // The type check is an assert, so it runs only with assertions enabled. Otherwise any
        // object is pushed.
        assert (class_.isInstance(expr));
        list_.add(expr);
    }

    /**
     * Pop and remove an object from the stack.
     */
    public Object pop() {
        if (list_.size() > 0) {
            return list_.remove(list_.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Get the number of objects in the stack.
     */
    public int size() {
      return list_.size();
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
      return list_.toString();
    }

    private ArrayList list_ = new ArrayList();
    private Class class_ = Object.class;      // Defaults to any object possible
}
