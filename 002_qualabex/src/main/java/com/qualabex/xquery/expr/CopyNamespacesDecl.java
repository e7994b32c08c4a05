package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * Represents a "declare copy-namespaces" prolog expression.
 */
public class CopyNamespacesDecl extends Expression {
    /**
     * Creates a new <code>CopyNamespacesDecl</code> with the specified node
     * preserve and inherit modes.
     * @param preserveMode  <code>true</code> if the preserve mode is enabled
     * for this <code>CopyNamespacesDecl</code>, otherwise <code>false</code>
     * @param inheritMode  <code>true</code> if the inherit mode is enabled
     * for this <code>CopyNamespacesDecl</code>, otherwise <code>false</code>
     */
    public CopyNamespacesDecl(boolean preserveMode, boolean inheritMode) {
        // The two modes are independent, so all four combinations of the flags are accepted.
        setPreserveMode(preserveMode);
        setInheritMode(inheritMode);
    }
    
    /**
     * Indicates if the preserve mode is enabled for this
     * <code>CopyNamespacesDecl</code>.
     * @return  <code>true</code> if the preserve mode is enabled for this
     * <code>CopyNamespacesDecl</code>, otherwise <code>false</code>
     */
    public boolean isPreserveModeEnabled() {
        return preserveMode;
    }
    
    /**
     * Returns a string representing the preserve mode.
     * @return  "preserve"  if the preserve mode is enabled for this 
     * <code>CopyNamespacesDecl</code>, otherwise "no-preserve"
     */
    public String isPreserveModeEnabledAsString() {
        // Yields the declaration keyword: "preserve" when enabled, "no-preserve" otherwise.
        return isPreserveModeEnabled() ? "preserve" : "no-preserve";
    }
    
    /**
     * Enables or disables the preserve mode.
     * @param enabled  <code>true</code> to enable the preserve mode,
     * <code>false</code> to disable the preserve mode
     * @see CopyNamespacesDecl#setInheritMode
     */
    public void setPreserveMode(boolean enabled) {
        // A plain flag with no child expression, so no expressionPropertyChanged notification is
        // sent.
        preserveMode = enabled;
    }
    
    /**
     * Indicates if the inherit mode is enabled for this
     * <code>CopyNamespacesDecl</code>.
     * @return  <code>true</code> if the inherit mode is enabled for this
     * <code>CopyNamespacesDecl</code>, otherwise <code>false</code>
     */
    public boolean isInheritModeEnabled() {
        return inheritMode;
    }
    
    /**
     * Returns a string representing the inherit mode.
     * @return  "inherit"  if the inherit mode is enabled for this 
     * <code>CopyNamespacesDecl</code>, otherwise "no-inherit"
     */
    public String isInheritModeEnabledAsString() {
        // Yields the declaration keyword: "inherit" when enabled, "no-inherit" otherwise.
        return isInheritModeEnabled() ? "inherit" : "no-inherit";
    }
    
    /**
     * Enables or disables the inherit mode.
     * @param enabled  <code>true</code> to enable the inherit mode,
     * <code>false</code> to disable the inherit mode
     * @see CopyNamespacesDecl#setPreserveMode
     */
    public void setInheritMode(boolean enabled) {
        // A plain flag with no child expression, so no expressionPropertyChanged notification is
        // sent.
        inheritMode = enabled;
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }
    
    public int getExpressionKind() {
        return 35;
    }
    
    public Expression _cloneExpression(CloneContext cx) throws XQueryException {
        // Both flags are primitives, so the clone shares no mutable state with the original.
        Expression result = new CopyNamespacesDecl(preserveMode, inheritMode);
        cloneCommonExpressionProperties(cx, this, result);
        return result;
    }
    
    private boolean preserveMode;
    private boolean inheritMode;
}
