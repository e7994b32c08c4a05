package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.EmptyIterator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Comparator;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * <p>XQuery Variable Declaration.</p>
 */
public class VarDecl extends Expression {
    
    /**
     * <p>The variable is declared in the prolog.</p>
     */
    public static final int PROLOG  = 2300;
    
    /**
     * <p>The variable is a for variable.</p>
     */
    public static final int FOR     = 2301;
    
    /**
     * <p>The variable is a let variable.</p>
     */
    public static final int LET     = 2302;
    
    /**
     * <p>The variable is a quantified variable.</p>
     */
    public static final int QUANTIFIED = 2303;
    
    /**
     * <p>The variable is a typeswitch variable.</p>
     */
    public static final int TYPESWITCH = 2304;
    
    /**
     * <p>The variable is a positional variable.</p>
     */
    public static final int POSITIONAL = 2305;
    
    /**
     * <p>The variable is a parameter variable.</p>
     */
    public static final int PARAM = 2306;
    
    /**
     * <p>The variable is a variable introduced by a transform expression.</p>
     */
    public static final int TRANSFORM = 2307;
    
    /**
     * <p>The variable is a window variable.</p>
     */
    public static final int WINDOW = 2308;
    
    /**
     * <p>The variable is a window condition variable.</p>
     */
    public static final int WINDOW_CONDITION = 2309;
    
    /**
     * One of the constants PROLOG through WINDOW_CONDITION; setType asserts this.
     */
    private int type;
    private QName name;
    private QName originalName; // Name before unique variable name normalization
    
    private SequenceType typeDeclaration;
    private Expression expression;
    
    /**
     * Only PROLOG variables may be external; setExternal asserts this. An external variable may
     * still get an initializing expression, which isExternal(boolean) distinguishes.
     */
    private boolean external;
    
    private VarDecl positionalVar;
    
    /**
     * Created lazily on the first reference; null and an empty map both mean no references. Keys
     * are the VarName instances bound here, values are unused.
     */
    private WeakHashMap references;
    
    private boolean optional;
    
    public VarDecl(int type, QName name) {
        this(type, name, (SequenceType) null);
    }
    
    /**
     * Variables built this way start external with no expression, which setExternal only allows
     * for PROLOG. External is set before the expression so the null passes the assertion in
     * setExpression.
     */
    public VarDecl(int type, QName name, SequenceType typeDeclaration) {
        setType(type);
        setName(name);
        setTypeDeclaration(typeDeclaration);
        
        setExternal(true);
        setExpression(null);
    }
    
    public VarDecl(int type, QName name, Expression expression) {
        this(type, name, null, expression);
    }

    /**
     * Not external: the expression may be null only for positional, parameter or window-condition
     * variables.
     */
    public VarDecl(int type, QName name, SequenceType typeDeclaration, Expression expression) {
        setType(type);
        setName(name);
        setTypeDeclaration(typeDeclaration);
        
        setExternal(false);
        setExpression(expression);
    }
    
    public int getType() {
        return type;
    }
    
    public String getTypeAsString() {
        switch (getType()) {
            case PROLOG:  return "prolog";
            case FOR:     return "for";
            case LET:     return "let";
            case QUANTIFIED: return "quantified";
            case TYPESWITCH: return "typeswitch";
            case POSITIONAL: return "positional";
            case PARAM: return "param";
            case TRANSFORM: return "transform";
            case WINDOW: return "window";
            case WINDOW_CONDITION: return "window-condition";
            default:
                assert false;
                return "UnknownType";
        }
    }
    
    public void setType(int type) {
        assert (type==PROLOG || type==FOR || type==LET || type==QUANTIFIED || type==TYPESWITCH || type==POSITIONAL || type==PARAM || type==TRANSFORM || type==WINDOW || type==WINDOW_CONDITION);
        
        this.type = type;
    }
    
    public boolean isProlog() {
        return type == PROLOG;
    }
    
    public boolean isFor() {
        return type == FOR;
    }
    
    public boolean isLet() {
        return type == LET;
    }
    
    public boolean isQuantified() {
        return type == QUANTIFIED;
    }
    
    public boolean isTypeswitch() {
        return type == TYPESWITCH;
    }
    
    public boolean isPositional() {
        return type == POSITIONAL;
    }

    public boolean isParam() {
        return type == PARAM;
    }
    
    public boolean isWindow() {
        return type == WINDOW;
    }
    
    public boolean isWindowCondition() {
        return type == WINDOW_CONDITION;
    }
    
    public QName getName() {
        return name;
    }
    
    public void setName(QName name) {
        assert name != null;

        expressionPropertyChanged(this.name, name);
        this.name = name;
    }
    
    public QName getOriginalName() {
    	return originalName;
    }
    
    public void setOriginalName(QName originalName) {
        expressionPropertyChanged(this.originalName, originalName);
        this.originalName = originalName;
    }
    
    public SequenceType getTypeDeclaration() {
        return typeDeclaration;
    }
    
    public boolean hasTypeDeclaration() {
        return typeDeclaration != null;
    }
    
    public void setTypeDeclaration(SequenceType typeDeclaration) {
        expressionPropertyChanged(this.typeDeclaration, typeDeclaration);
        this.typeDeclaration = typeDeclaration;
    }
    
    public Expression getExpression() {
        return expression;
    }
    
    public void setExpression(Expression expression) {
        // The isExternal checks read the current fields, so null is accepted for an external
        // variable whether or not it had an expression before.
        assert expression != null || isExternal() || isExternal(true) || isPositional() || isParam() || isWindowCondition();
        
        // Typeswitch variables assign the expression without a property change notification; every
        // other kind reports old and new values.
        if (!isTypeswitch()) {
            expressionPropertyChanged(this.expression, expression);
        }
        
        this.expression = expression;
    }
    
    /**
     * <p>Tests whether this variable was declared as external variable and therefore does not have an
     * initialization expression.</p>
     * @return true if this variable is an external variable without an initialization expression, false otherwise
     */
    public boolean isExternal() {
        return external && (expression==null);
    }
    
    /**
     * <p>Tests whether this variable was declared as external variable.</p>
     * @param withInitialization if true, the variable is an external variable which also has an initialization expression,
     *  if false, the variable is an external variable without an initialization expression
     * @return true if this variable is conditionally external
     */
    public boolean isExternal(boolean withInitialization) {
        // Both branches require the external flag; they differ only in whether an expression is
        // present.
        return withInitialization ? (external && (expression!=null)) : (external && (expression==null));
    }
    
    /**
     * <p>Sets whether this variable is external.</p>
     * @param external true if this variable is external, and false otherwise
     */
    public void setExternal(boolean external) {
        assert (!external || type==PROLOG);
        
        this.external = external;
    }
    
    public VarDecl getPositionalVar() {
        return positionalVar;
    }
    
    public boolean hasPositionalVar() {
        return positionalVar != null;
    }
    
    public void setPositionalVar(VarDecl positionalVar) {
        // Only for variables may carry a positional variable; clearing it with null is always
        // allowed.
        assert positionalVar==null || (positionalVar!=null && isFor());
        
        expressionPropertyChanged(this.positionalVar, positionalVar);
        this.positionalVar = positionalVar;
    }
    
    /**
     * <p>Establishes whether this variables has been declared externally and is optional.</p>
     * @return true if this variable is declared externally and is optional, and false otherwise
     */
    public boolean isOptional() {
        return optional;
    }
    
    /**
     * <p>Sets this external variable as optional.</p>
     */
    public void setOptional() {
        // Only an external variable without an expression can be marked optional, and only once.
        assert (!optional && external && (expression==null));
        
        optional = true;
    }
    
    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 70;
    }

    /**
     * The declaration is registered in clonedVarDecls only after its own type and expression are
     * cloned, so VarName clones made later bind to this clone while those cloned earlier do not
     * see it.
     */
    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        if (cloneContext.uniqueVariableNameContext!=null) {
          cloneContext.uniqueVariableNameContext.preVisitor.visit(this);
        }
        
        QName n  = name.cloneQName(cloneContext);
        QName on = originalName==null ? null : originalName.cloneQName(cloneContext);
        SequenceType td = typeDeclaration==null ? null : (SequenceType) typeDeclaration._cloneExpression(cloneContext);
        Expression e = expression==null ? null : expression._cloneExpression(cloneContext);
        
        VarDecl clone = null;
        // External variables are rebuilt through the constructor without an expression, which is set
        // afterwards if present; positional ones through the constructor without a type declaration.
        if (external) {
            clone = new VarDecl(type, n, td);
            if (e != null) {
                clone.setExpression(e);
            }
        } else if (type==POSITIONAL) {
            clone = new VarDecl(type, n, e);
        } else {
            clone = new VarDecl(type, n, td, e);
        }
        // No constructor takes the original name, so it is set afterwards; null stays null.
        clone.setOriginalName(on);
        
        // Applied after construction because setOptional requires the clone to be external without
        // an expression.
        if (optional) {
        	clone.setOptional();
        }
        
        assert (clone!=null);
        // The positional variable is cloned with the same context, so it is also registered in
        // clonedVarDecls.
        if (positionalVar!=null) {
            clone.setPositionalVar((VarDecl) positionalVar._cloneExpression(cloneContext));
        }
        
        cloneCommonExpressionProperties(cloneContext, this, clone);
        
        cloneContext.clonedVarDecls.put(this, clone);
        
        if (cloneContext.uniqueVariableNameContext!=null) {
          cloneContext.uniqueVariableNameContext.postVisitor.visit(clone);
        }
        
        return clone;
    }
    
    /**
     * The new name carries a copy of this declaration's name and is bound here, which also
     * registers it as a reference.
     */
    public VarName createVarName() {
        VarName varName = new VarName(getName().cloneQName());
        varName.setVariableDeclaration(this);
        
        return varName;
    }
    
    /**
     * <p>Adds a new reference to a variable name.</p>
     * 
     * <p>This reference is a weak reference, i.e. it is automatically removed whenever it is garbage collected.
     * Since the references are stored in a <code>WeakHashMap</code>, only one reference per <code>VarName</code>
     * is supported.</p>
     * 
     * @param varName the variable name
     */
    public void addReference(VarName varName) {
        assert varName != null;
        // A reference must carry the same name value key as the declaration;
        // VarName.setVariableDeclaration copies the name first to keep this true.
        assert varName.getName().getValueKey().equals(getName().getValueKey());
        
        if (references == null) {
            references = new WeakHashMap();
        }
        
        // Keys act as a set: adding the same VarName again still counts once, and counts can fall
        // without removeReference being called.
        references.put(varName, null); // only the keys are used, thus null is okay
    }
    
    /**
     * <p>Removes a previously added reference from a variable name.</p>
     * @param varName the variable name
     */
    public void removeReference(VarName varName) {
        assert varName != null;
        
        if (references == null) {
            return;
        }
        
        references.remove(varName);
    }
    
    /**
     * <p>Removes all previously added references.</p>
     */
    public void clearReferences() {
        if (references == null) {
            return;
        }
        
        references.clear();
    }

    /**
     * <p>Returns an iterator for iterating over all references to this variable.</p>
     *
     * @return an iterator which returns all references
     */
    public ExpressionIterator getReferences() {
        if (references == null) {
            return EmptyExpressionIterator;
        } else {
            // Removing through this iterator removes the reference from the map, since remove goes
            // to the key-set iterator.
            return new ExpressionIterator4Iterator(references.keySet().iterator());
        }
    }
    
    /**
     * <p>Returns the number of references to this variable.</p>
     * @return the number of currently existing references
     */
    public int getReferenceCount() {
        if (references == null) {
            return 0;
        } else {
            return references.size();
        }
    }
    
    /**
     * <p>Tests whether this variable is referenced.</p>
     * @return true if this variable is referenced, and false otherwise
     */
    public boolean isReferenced() {
        // The weak map shrinks as unused VarNames are collected, so two calls can disagree with no
        // remove in between.
        return (references != null && references.size() > 0);
    }
    
    /**
     * <p>Tests whether this variable is referenced exactly once.</p>
     * @return true if this variable is referenced exactly once, and false otherwise
     */
    public boolean isReferencedOnce() {
        return (references != null && references.size() == 1);
    }
    
    /**
     * <p>Tests whether this variable is referenced from a certain variable name.</p>
     * @param vn the variable name
     * @return true if this variable is referenced from the variable name
     */
    public boolean isVarReferenced(VarName vn) {
        if (references == null) {
            return false;
        } else {
            return references.containsKey(vn);
        }
    }
    
    /**
     * Shared iterator returned whenever no reference map exists yet.
     */
    private static final ExpressionIterator EmptyExpressionIterator = new ExpressionIterator4Iterator(EmptyIterator.Instance);
    private static class ExpressionIterator4Iterator implements ExpressionIterator {
        private Iterator delegate;
        
        public ExpressionIterator4Iterator(Iterator iterator) {
            assert iterator != null;
            
            delegate = iterator;
        }
        
        public boolean hasNext() {
            return delegate.hasNext();
        }

        /**
         * Keys are only ever VarName instances added by addReference, so the cast holds.
         */
        public Expression next() {
            return (Expression) delegate.next();
        }

        public void remove() {
            delegate.remove();
        }
    }
    
    /**
     * <p>Comparator, comparing variable declarations based on the variable name.</p>
     */
    public static Comparator VarDeclVarDeclNameComparator = new VarDeclVarDeclNameComparator();
    
    private static class VarDeclVarDeclNameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            // Relies on the name value keys being Comparable with one another; a
            // ClassCastException follows otherwise.
            Comparable vk1 = (Comparable) ((VarDecl) o1).name.getValueKey();
            Comparable vk2 = (Comparable) ((VarDecl) o2).name.getValueKey();
            return vk1.compareTo(vk2);
        }
    }
    
    /**
     * <p>Comparator, comparing variable declarations based on a QName which
     * specifies their variable name.</p>
     */
    public static Comparator VarDeclQNameNameComparator = new VarDeclQNameNameComparator();
    
    /**
     * Asymmetric: the first argument must be a VarDecl and the second a QName, as when searching a
     * name-sorted VarDecl list for a QName.
     */
    private static class VarDeclQNameNameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Comparable vk1 = (Comparable) ((VarDecl) o1).name.getValueKey();
            Comparable vk2 = (Comparable) ((QName) o2).getValueKey();
            return vk1.compareTo(vk2);
        }

}

}
