package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * Represents a "declare construction" prolog expression.
 */
public class ConstructionDecl extends Expression {
    /** construction mode PRESERVE */
    public static final int PRESERVE = 2000;
    /** construction mode STRIP */
    public static final int STRIP = 2001;
    
    /**
     * Creates a new <code>ConstructionDecl</code> with the specified
     * construction mode.
     * @param mode  a constant specifying the construction mode (must be one
     * of <code>ConstructionDecl.PRESERVE</code> or
     * <code>ConstructionDecl.STRIP</code>)
     */
    public ConstructionDecl(int mode) {
        // Uses the setter so the isValidMode assertion applies from construction on.
        setMode(mode);
    }
    
    /**
     * Returns a constant specifying the construction mode.
     * @return  the construction mode
     */
    public int getMode() {
        return mode;
    }
    
    /**
     * Returns a string representing the construction mode.
     * @return  the construction mode
     */
    public String getModeAsString() {
        // Delegates to the static form so the mapping lives in one place: PRESERVE gives
        // "preserve" and STRIP gives "strip".
        return getModeAsString(getMode());
    }
    
    /**
     * Returns a string representing the specified construction mode.
     * @param mode  a constant specifying the construction mode
     * @return  the construction mode
     */
    public static String getModeAsString(int mode) {
        switch (mode) {
            case ConstructionDecl.PRESERVE:
                return "preserve";
            case ConstructionDecl.STRIP:
                return "strip";
            default:
                // Reached only for a value isValidMode rejects; with assertions disabled it
                // returns "UnknownMode".
                assert(false);
                return "UnknownMode";
        }
    }
    
    /**
     * Indicates if the specified value is a valid mode.
     * @param mode  the value to be tested
     * @return  <code>true</code> if <code>mode</code> is a valid mode,
     * otherwise <code>false</code>
     */
    public static boolean isValidMode(int mode) {
        // Only the two constants are valid. Any other int is rejected, including 0, the default
        // value of an unset int field.
        switch (mode) {
            case ConstructionDecl.PRESERVE:
            case ConstructionDecl.STRIP:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Sets the construction mode.
     * @param mode  a constant specifying the construction mode
     */
    public void setMode(int mode) {
        // Validation is only an assertion, so the value is stored unchecked when assertions are
        // disabled.
        assert isValidMode(mode);
        this.mode = mode;
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }
    
    public int getExpressionKind() {
        return 19;
    }
    
    public Expression _cloneExpression(CloneContext cx) throws XQueryException {
        Expression result = new ConstructionDecl(mode);
        cloneCommonExpressionProperties(cx, this, result);
        return result;
    }
    
    private int mode;
}
