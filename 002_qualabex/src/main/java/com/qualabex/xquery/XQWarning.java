package com.qualabex.xquery;

/**
 * XQuery warning.
 * <p/>
 * Class for reporting non-error conditions.
 * <p/>
 * Each warning may have a reference to a subsequent warning, forming a chain of warnings.
 *
 * @see XQException
 */
public class XQWarning extends XQException {
    private static final long serialVersionUID = -6016269306710995746L;

    /**
     * Construct an XQWarning object.
     *
     * @param warning describing warning message
     */
    public XQWarning(String warning) {
        super(warning);
    }


    /**
     * Construct an XQWarning object with given values.
     *
     * @param warning       describing warning message
     * @param vendorCode    an integer error code provided by the XQuery implementation
     * @param pos           position of the warning
     */
    public XQWarning(String warning, int vendorCode, int pos) {
        // Casting null to XQItem selects the overload with an item parameter. A bare null could be
        // ambiguous if several overloads take a reference type in that position.
        super(vendorCode, (XQItem) null, warning, pos);
    }

    public void setNextWarning(XQWarning warning) {
        // Replaces any existing link instead of appending. To add a warning at the end of a longer
        // chain, walk the chain to its last warning first.
        nextException = warning;
    }

    /**
     * Gets the next warning in this object's chain of warnings.
     *
     * @return the {@code XQWarning} object immediately following
     * this {@code XQWarning} object; returns a {@code null} if there
     * are no more warnings
     */
    public XQWarning getNextWarning() {
        // Assumes the inherited link was set through setNextWarning. Any other XQException stored
        // there makes this cast throw ClassCastException.
        return (XQWarning) nextException;
    }
}
