package com.qualabex.xquery;

import javax.xml.namespace.QName;

/**
 * XQuery exception of the early XQJ API.
 * <p/>
 * Carries, besides the message, a vendor code, the item or the name the error is about, the
 * position of the error and the module and function where it occurred. Exceptions can be chained
 * through {@link #nextException}.
 *
 * @see XQTypeException
 * @see XQWarning
 */
public class XQException extends Exception {
    private static final long serialVersionUID = -4432434217627640412L;

    /**
     * The next exception in the chain, or null. Subclasses set it (see XQWarning).
     */
    protected XQException nextException;

    private int vendorCode;
    private XQItem item;
    private QName name;
    private int position;
    private QName moduleName;
    private QName functionName;

    /**
     * Creates an exception with a message only. The vendor code and the position are 0, the item,
     * name, module and function null.
     *
     * @param message the error message
     */
    public XQException(String message) {
        super(message);
    }

    /**
     * Creates an exception about an item.
     *
     * @param vendorCode vendor specific error code
     * @param item       the XQItem that triggered this exception, may be null
     * @param message    the error message
     * @param pos        position of the error
     */
    public XQException(int vendorCode, XQItem item, String message, int pos) {
        super(message);
        this.vendorCode = vendorCode;
        this.item = item;
        this.position = pos;
    }

    /**
     * Creates an exception about an item, with the module and function where it occurred.
     *
     * @param vendorCode vendor specific error code
     * @param item       the XQItem that triggered this exception, may be null
     * @param message    the error message
     * @param pos        position of the error
     * @param module     the module in which the error occurred, may be null
     * @param function   the function in which the error occurred, may be null
     */
    public XQException(int vendorCode, XQItem item, String message, int pos,
                       QName module, QName function) {
        this(vendorCode, item, message, pos);
        this.moduleName = module;
        this.functionName = function;
    }

    /**
     * Creates an exception that names the error by a QName (an XQuery error code, for example)
     * instead of an item.
     *
     * @param vendorCode vendor specific error code
     * @param name       the name of the error, may be null
     * @param message    the error message
     * @param pos        position of the error
     * @param module     the module in which the error occurred, may be null
     * @param function   the function in which the error occurred, may be null
     */
    public XQException(int vendorCode, QName name, String message, int pos,
                       QName module, QName function) {
        super(message);
        this.vendorCode = vendorCode;
        this.name = name;
        this.position = pos;
        this.moduleName = module;
        this.functionName = function;
    }

    /**
     * @return the vendor specific error code
     */
    public int getVendorCode() {
        return vendorCode;
    }

    /**
     * @return the XQItem that triggered this exception, may be null
     */
    public XQItem getItem() {
        return item;
    }

    /**
     * @return the name of the error, may be null
     */
    public QName getName() {
        return name;
    }

    /**
     * @return the position of the error
     */
    public int getPosition() {
        return position;
    }

    /**
     * @return the module in which the error occurred, may be null
     */
    public QName getModuleName() {
        return moduleName;
    }

    /**
     * @return the function in which the error occurred, may be null
     */
    public QName getFunctionName() {
        return functionName;
    }
}
