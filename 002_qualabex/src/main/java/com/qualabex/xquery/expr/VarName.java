/*
 * Represents a variable reference: a QName plus a link to its VarDecl, kept in sync with that
 * declaration's weak reference set. Linking removes this reference from the old declaration,
 * copies the new declaration's name into this one and registers with the new declaration. The
 * cloning constructor rebinds the copy to the matching cloned declaration when one is known.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>XQuery Variable Name.</p>
 */
public class VarName extends Expression {
    
    private QName name;
    private VarDecl variableDeclaration;
    
    public VarName(QName name) {
        setName(name);
    }
    
    /* package */ VarName(VarName varName, CloneContext cloneContext) throws XQueryException {
        setName(varName.name.cloneQName(cloneContext));
        
        cloneCommonExpressionProperties(cloneContext, varName, this);
        
        // clonedVarDecls is filled by VarDecl cloning, so a reference cloned after its declaration
        // in the same context binds to the copy. Otherwise it keeps pointing at the original
        // declaration.
        VarDecl clonedVarDecl = (VarDecl) cloneContext.clonedVarDecls.get(varName.variableDeclaration);
        clonedVarDecl = clonedVarDecl!=null ? clonedVarDecl : varName.variableDeclaration;
        if (cloneContext.uniqueVariableNameContext!=null) {
          // A declaration registered under the clone's name in the unique-name variable context
          // overrides both choices above.
          VarDecl varDeclFromContext = cloneContext.uniqueVariableNameContext.getVariableContext().getVariable(name);
          if (varDeclFromContext != null) {
            clonedVarDecl = varDeclFromContext;
          }
        }
        setVariableDeclaration(clonedVarDecl);
    }
    
    public QName getName() {
        return name;
    }
    
    public void setName(QName name) {
        assert name != null;
        
        expressionPropertyChanged(this.name, name);
        this.name = name;
    }
    
    /**
     * <p>Gets the <code>VariableDeclaration</code> for this reference.</p>
     * @return the <code>VariableDeclaration</code> for this reference.
     */
    public VarDecl getVariableDeclaration() {
        return variableDeclaration;
    }
    
    /**
     * <p>Sets the <code>VariableDeclaration</code> for this reference.</p>
     * @param variableDeclaration the <code>VariableDeclaration</code> for this reference.
     */
    public void setVariableDeclaration(VarDecl variableDeclaration) {
        if (this.variableDeclaration != null) {
            this.variableDeclaration.removeReference(this);
        }
        
        if (variableDeclaration != null) {
            // The name is updated before addReference, whose assertion requires both names to
            // share a value key.
            name.setName(variableDeclaration.getName());
            variableDeclaration.addReference(this);
        }

        this.variableDeclaration = variableDeclaration;
    }
    
    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
    
    public Object getValueKey() {
        return getName().getValueKey();
    }

    public int getExpressionKind() {
        return 71;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        return new VarName(this, cloneContext);
    }

    public VarName cloneVarName(CloneContext cloneContext) throws XQueryException {
        return new VarName(this, cloneContext);
    }
}
