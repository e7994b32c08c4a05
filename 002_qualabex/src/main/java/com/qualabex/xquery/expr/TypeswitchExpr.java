/*
 * Models an XQuery typeswitch. The inherited required expression list holds the case clauses,
 * while separate fields hold the switched operand, an optional default variable name and a
 * required default return expression. Setters report each replacement through
 * expressionPropertyChanged before storing it. Cloning copies every part and, when a
 * unique-variable-name context is present, brackets that work with its pre- and post-visitors.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>XQuery Typeswitch Expression.</p>
 */
public class TypeswitchExpr extends RequiredExpressionList {
    
    private Expression typeswitchExpression;
    
    private VarName defaultVarName;
    private Expression defaultReturnExpression;

    public TypeswitchExpr(Expression typeswitchExpression, ExpressionList caseClauses, VarName defaultVarName, Expression defaultReturnExpression) {
        super(caseClauses);
        
        setTypeswitchExpression(typeswitchExpression);
        
        setDefaultVarName(defaultVarName);
        setDefaultReturnExpression(defaultReturnExpression);
        
    }
    
    public Expression getTypeswitchExpression() {
        return typeswitchExpression;
    }
    
    public void setTypeswitchExpression(Expression typeswitchExpression) {
        assert typeswitchExpression != null;
        
        expressionPropertyChanged(this.typeswitchExpression, typeswitchExpression);
        this.typeswitchExpression = typeswitchExpression;
    }
    
    public ExpressionList getCaseClauses() {
        return getExpressionList();
    }
    
    public void setCaseClauses(ExpressionList caseClauses) {
        setExpressionList(caseClauses);
    }
    
    public VarName getDefaultVarName() {
        return defaultVarName;
    }
    
    public boolean hasDefaultVarName() {
        return defaultVarName != null;
    }
    
    /**
     * A null name is accepted here, unlike the operand and the default return expression, and
     * hasDefaultVarName tests for it.
     */
    public void setDefaultVarName(VarName defaultVarName) {
        expressionPropertyChanged(this.defaultVarName, defaultVarName);
        this.defaultVarName = defaultVarName;
    }
    
    public Expression getDefaultReturnExpression() {
        return defaultReturnExpression;
    }
    
    public void setDefaultReturnExpression(Expression defaultReturnExpression) {
        assert defaultReturnExpression != null;
        
        expressionPropertyChanged(this.defaultReturnExpression, defaultReturnExpression);
        this.defaultReturnExpression = defaultReturnExpression;
    }

    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 65;
    }
    
    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // The pre-visitor receives the original node before any child is cloned, so the
        // unique-name context sees this typeswitch before its clauses are copied.
        if (cloneContext.uniqueVariableNameContext!=null) {
          cloneContext.uniqueVariableNameContext.preVisitor.visit(this);
        }
        Expression tse = typeswitchExpression._cloneExpression(cloneContext);
        ExpressionList cc = getExpressionList().cloneExpressionList(cloneContext);
        // Only the default variable name may be null, so it alone is guarded; the operand and
        // default return are cloned unconditionally.
        VarName dvn = defaultVarName==null ? null : (VarName) defaultVarName._cloneExpression(cloneContext);
        Expression dre = defaultReturnExpression._cloneExpression(cloneContext);
        
        TypeswitchExpr clone = new TypeswitchExpr(tse, cc, dvn, dre);
        cloneCommonExpressionProperties(cloneContext, this, clone);
        // The post-visitor runs on the finished clone, after the common properties are copied,
        // which closes the bracket opened by the pre-visitor.
        if (cloneContext.uniqueVariableNameContext!=null) {
          cloneContext.uniqueVariableNameContext.postVisitor.visit(clone);
        }
        return clone;
    }
    
}
