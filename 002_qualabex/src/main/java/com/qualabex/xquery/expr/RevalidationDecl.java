/*
 * Holds a revalidation mode code and maps it to its keyword: 2200 is "lax", 2201 is "strict" and
 * 2202 is "skip". Cloning copies the mode into a new declaration.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * 表示修订声明表达式。模式有：strict(严格)、lax(宽松)、skip(忽略)。
 *
 */
public class RevalidationDecl extends Expression {
    
    private int mode;
    
    public RevalidationDecl(int mode) {
        setMode(mode);
    }
    
    public int getMode() {
        return mode;
    }
    
    public String getModeAsString() {
        return getModeAsString(getMode());
    }
    
    /**
     * Static, so a code can be named without an instance; for example, 2202 returns "skip". Any
     * other code fails an enabled assertion, or gives "UnknownMode" when assertions are off.
     */
    public static String getModeAsString(int revalidationMode) {
        switch (revalidationMode) {
            case 2200:
                return "lax";
            case 2201:
                return "strict";
            case 2202:
                return "skip";
            default:
                assert false;
                return "UnknownMode";
        }
    }

    public void setMode(int mode) {
        // Accepts only the three codes that getModeAsString names.
        assert mode == 2201 || mode == 2200 || mode == 2202;
        this.mode = mode;
    }

    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 86;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        Expression clone = new RevalidationDecl(this.mode);
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }
    
}
