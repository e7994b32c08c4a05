package com.qualabex.xquery;

import javax.xml.namespace.QName;

/**
 * XQuery runtime exception with type information.
 * <p/>
 * Carries the expected and the actual item type involved in the failure.
 *
 * @see XQItem
 * @see XQException
 */
public class XQTypeException extends XQException {
    /**
     * Keep this value fixed: instances serialized with it can only be read back by a class
     * declaring the same number.
     */
    private static final long serialVersionUID = 7267126386698605825L;
    /**
     * Stored as given. Either type may be null, since no constructor checks it.
     */
    private XQItemType expected;
    private XQItemType actual;

    /**
     * Creates a new dynamic XQTypeException instance.
     *
     * @param vendorCode      vendor specific error code
     * @param item            the XQItem that triggered this exception
     * @param message         a message identifying the error. May be different from the corresponding
     *                        exception error message present in the XQJ specification
     * @param pos             position of the error
     * @param expectedType    the expected item type
     * @param actualItem      the actual item type causing the exception
     */
    public XQTypeException(int vendorCode,
                           XQItem item,
                           String message,
                           int pos,
                           XQItemType expectedType,
                           XQItemType actualItem) {
        // The superclass call must come first, so both types are assigned only after the base
        // fields are set.
        super(vendorCode, item, message, pos);
        expected = expectedType;
        actual = actualItem;
    }

    /**
     * Creates a new XQTypeException instance.
     *
     * @param vendorCode      vendor specific error code
     * @param item            the XQItem that triggered this exception
     * @param message         a message identifying the error. May be different from the corresponding
     *                        exception error message present in the XQJ specification
     * @param pos             position of the error
     * @param module          the module in which the error occurred
     * @param function        the function in which the error occurred
     * @param expectedType    the expected item type
     * @param actualItem      the actual item type causing the exception
     */
    public XQTypeException(int vendorCode,
                           XQItem item,
                           String message,
                           int pos,
                           QName module,
                           QName function,
                           XQItemType expectedType,
                           XQItemType actualItem) {
        super(vendorCode, item, message, pos, module, function);
        expected = expectedType;
        actual = actualItem;
    }

    /**
     * Takes a QName where the other constructors take the triggering XQItem, and adds the module
     * and function where the error occurred.
     */
    public XQTypeException(int vendorCode,
                           QName name,
                           String message,
                           int pos,
                           QName module,
                           QName function,
                           XQItemType expectedType,
                           XQItemType actualItem) {
        super(vendorCode, name, message, pos, module, function);
        expected = expectedType;
        actual = actualItem;
    }

    /**
     * Returns the reference passed to the constructor, which may be null.
     */
    public XQItemType getExpectedType() {
        return (expected);
    }

    /**
     * Returns the reference passed to the constructor, which may be null.
     */
    public XQItemType getActualType() {
        return (actual);
    }
}
