package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Binds the target variable to the value of the source variable taken from the child's tuples.
 * Declares only the target variable; its external variables are those of the child.
 */
public class XLet extends XUnaryOperator {
    /*
	 * source and target variable of the LET operator; X1 is bound to X2
	 */
    private String sourceVariable;
    private String targetVariable;

    /*
	 * true if the variable has a type declaration.
	 */
    private boolean hasTypeDeclaration;

    /*
	 * is true if the LET operator has been checked to produce a loop
	 * invariant expression.
	 */
    private boolean isLoopInvariant;

    /*
	 * is true if the LET operator can be moved down the query plan tree.
	 */
    private boolean isPushAllowed;

    /*
	 * is set to true if this is a LET operator coming from a VarDecl. In this
	 * case the scope is not a normal scope. Therefore, it isn't allowed to
	 * rename the variable, push the XLet down etc.
	 */
    private boolean isScopeSensitive;

    /*
	 * is set to true if this is a copy LET. Its value is used while pushing.
	 */
    private boolean isCopy;

    /*
	 * is set to true if this XLET should be removed during the
	 * XLET-ordering.
	 */
    private boolean isToRemove;

    /*
	 * Effective type of the targetVariable: a copy of the source variable's
	 * type, with its occurrence taken from the child's quantifier (intersected
	 * with the type declaration, if there is one).
	 */
    private XQType xqtypeTargetVariable = null;

    /*
	 * Declared type of the targetVariable; only set if hasTypeDeclaration.
	 */
    private SequenceType typeDeclaration = null;


    /**
     * Creates an XLet operator; the source and target variable of the LET
     * operator is determined by parameters sourceVariable and targetVariable.
     * Parameters sourceVariable and targetVariable are assumed to be non null,
     * a non null subplan should be attached to this operator for execution.
     * There may not be any illegal duplicates of variable names introduced (a
     * plan is not allowed to declare a variable twice in the same scope).
     * 
     * @param sourceVariable Non null LET source variable.
     * @param targetVariable Non null LET target variable.
     * @param child A non null XOperator
     */
    XLet(String sourceVariable, String targetVariable, XOperator child) {
        super(child);
        assert (sourceVariable != null);
        assert (targetVariable != null);
        this.sourceVariable = sourceVariable;
        this.targetVariable = targetVariable;
        typeDeclaration = null;
        hasTypeDeclaration = false;
        isLoopInvariant = false;
        // A new XLet may be pushed down the plan. Every other flag starts false, and the type
        // declaration stays unset until setTypeDeclaration is called.
        isPushAllowed = true;
        isScopeSensitive = false;
        isCopy = false;
        isToRemove = false;
    }

   
    /*
	 * getters / setters
	 */

    public String getSourceVariable() {
        return this.sourceVariable;
    }

    public void setSourceVariable(String sourceVariable) {
        assert (sourceVariable != null);
        this.sourceVariable = sourceVariable;
    }

    public String getTargetVariable() {
        return this.targetVariable;
    }

    public void setTargetVariable(String targetVariable) {
        assert (targetVariable != null);
        this.targetVariable = targetVariable;
    }

   
    /**
     * 
     * @return The quantifier of the target variable.
     * @pre the type of the target variable has been calculated by
     *   calculateQuantifiers
     */
    public int getQuantifierTargetVariable() {
        assert (xqtypeTargetVariable != null);

        // Only valid after calculateQuantifiers; before that the target type is null.
        int quantifierTargetVariable = xqtypeTargetVariable.quantifier();
        assert (Quantifier.debugCheck(quantifierTargetVariable));
        return quantifierTargetVariable;
    }

    public XQType getXQTypeTargetVariable() {
        assert (xqtypeTargetVariable != null);
        return xqtypeTargetVariable;
    }
    
    public void setTypeDeclaration(SequenceType typeDeclaration) {
        assert (typeDeclaration != null);
        // The declaration must be set once, and before calculateQuantifiers. The target type is
        // derived from it there and is not recalculated here.
        assert (xqtypeTargetVariable == null);
        assert (this.typeDeclaration == null);
        assert (!hasTypeDeclaration);
        this.typeDeclaration = typeDeclaration;
        hasTypeDeclaration = true;
    }

    /**
     * Marks this XLet as a copy XLet. Copy XLets are treated differently during
     * quantifier calculation to get the correct typing of the XTransform operator.
     * @see com.qualabex.xquery.typing.TypeVisitor
     * @param isCopy True if the XLet is a copy XLet, false otherwise.
     */
    public void setCopy(boolean isCopy) {
        this.isCopy = isCopy;
    }

    /**
     * 
     * @return The type declaration of the targetVariable 
     * @pre    |typeDeclaredVariable| typeDeclaration of this is set
     */
    public SequenceType getTypeDeclaration() {
        assert (hasTypeDeclaration);
        assert (typeDeclaration != null);
        return typeDeclaration;
    }

    /**
     * Returns true if this XLet has a type declaration, false otherwise.
     * @return True if this XLet has a type declaration, false otherwise.
     */
    public boolean hasTypeDeclaration() {
        return hasTypeDeclaration;
    }

    public void setLoopInvariant(boolean isLoopInvariant) {
        this.isLoopInvariant = isLoopInvariant;
    }

    public void setPushAllowed(boolean isPushAllowed) {
        this.isPushAllowed = isPushAllowed;
    }

    public void setScopeSensitive(boolean isScopeSensitive) {
        this.isScopeSensitive = isScopeSensitive;
    }

    public void setToRemove(boolean isToRemove) {
        this.isToRemove = isToRemove;
    }

    public boolean isLoopInvariant() {
        return this.isLoopInvariant;
    }

    public boolean isPushAllowed() {
        return this.isPushAllowed;
    }

    public boolean isScopeSensitive() {
        return this.isScopeSensitive;
    }

    public boolean isCopy() {
        return this.isCopy;
    }

    public boolean isToRemove() {
        return this.isToRemove;
    }

    /*
	 * Section 1: get allDeclaredVariables / allExternalVariables
	 */

    /**
     * Calculates all declared and external variables of this operator.
     */
    @Override
    void calculateVariables() throws XQueryException {
        calculateAllDeclaredVariables();
        calculateAllExternalVariables();
    }

    /**
     * Calculates the declared and/or external variables of this operator,
     *   as selected by recalculateVariablesFlags.
     */
    @Override
    public void calculateVariables(RecalculateVariablesFlags recalculateVariablesFlags) throws XQueryException {
        assert (recalculateVariablesFlags != null);
        assert (recalculateVariablesFlags.isSet());

        if (recalculateVariablesFlags.isAllDeclaredVariablesFlagSet()) {
            calculateAllDeclaredVariables();
        }
        if (recalculateVariablesFlags.isAllExternalVariablesFlagSet()) {
            calculateAllExternalVariables();
        }
    }

    private void calculateAllDeclaredVariables() throws XQueryException {
        if (allDeclaredVariables == null) {
            allDeclaredVariables = new VarSingleton();
        } else {
            // The set is reused across recalculations. Clearing it leaves the target variable as
            // its only member, so the add below must succeed.
            allDeclaredVariables.clear();
        }
        boolean isAdded = allDeclaredVariables.add(targetVariable);
        assert (isAdded);
    }

    private void calculateAllExternalVariables() throws XQueryException {
        assert (getChild().getAllExternalVariables() != null);
        // The child's set instance is shared, not copied, so later changes to either set show in
        // both.
        allExternalVariables = getChild().getAllExternalVariables();
    }

    /*
	 * Section 4: calculateQuantifiers
	 */

    /**
     * Calculates the type of the target variable from the type of the source
     * variable in the child, and gives this operator its quantifier and
     * whether or not it is void.
     * @post the quantifier is 1 if the target variable's type is empty or the
     *       child is void, 0 otherwise
     * @post this operator is void if the child is void
     */
    @Override
    void calculateQuantifiers(Algebra algebra) throws XQueryException {
        
        XQType xqtypeSourceVariable = 
            AlgebraGetXQTypeVariable.getXQTypeVariable(getChild(), 
                getSourceVariable());
        assert (xqtypeSourceVariable != null);
        // A source type of none yields a none target type with quantifier 0, and any type
        // declaration is ignored.
        if (!xqtypeSourceVariable.isNone()) {
            // The source type is cloned before setOccurrence, so the type the child holds for the
            // source variable is left unchanged. Copy XLets also convert the item sequence to a
            // node sequence, as the transform typing requires.
            xqtypeTargetVariable = isCopy ?
                    TypeVisitor.fs_item_sequence_to_node_sequence_for_transform 
                        ((XQType)xqtypeSourceVariable.clone()) : 
                    (XQType)xqtypeSourceVariable.clone();
            if (!hasTypeDeclaration) {
                // The occurrence comes from the child's quantifier and replaces whatever
                // occurrence the source type had.
                xqtypeTargetVariable.setOccurrence(getChild().getQuantifier());
            }
            else {
                // With a declaration, the occurrence is narrowed to what both the child's
                // quantifier and the declared type allow.
                int quantifierTargetVariable = 
                    Quantifier.intersect(getChild().getQuantifier(),
                            typeDeclaration.getXQType().quantifier());
                xqtypeTargetVariable.setOccurrence(quantifierTargetVariable);
            }
        }
        else {
            xqtypeTargetVariable = XQType.createNone();
            assert (xqtypeTargetVariable.quantifier() == Quantifier.ONE);
        }
           
        quantifier = (xqtypeTargetVariable.isEmpty() || getChild().isVoid()) ? 
            1 : 0;
        // A void child makes this operator void as well.
        isVoid = getChild().isVoid();
    }

    /*
	 * Section 5: Write
	 */

    @Override
    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    @Override
    public int getOperatorKind() {
        return XOperator.XLET;
    }

    @Override
    public String toString() {
        return "XLet (" + sourceVariable + "->" + targetVariable + ")";
    }

    /*
	 * Clone
	 */

    /**
     * Deep clone function.
     */
    @Override
    public XOperator cloneOperator() throws XQueryException {
        XOperator child = getChild().cloneOperator();
        String sourceVariable = this.sourceVariable;
        String targetVariable = this.targetVariable;
        XLet xlet = new XLet(sourceVariable, targetVariable, child);
        xlet.isLoopInvariant = this.isLoopInvariant;
        xlet.isPushAllowed = this.isPushAllowed;
        xlet.hasTypeDeclaration = this.hasTypeDeclaration;
        if (xlet.hasTypeDeclaration) {
            // The declaration is cloned so the two operators do not hold the same SequenceType
            // instance.
            xlet.typeDeclaration = 
                (SequenceType)this.typeDeclaration.cloneExpression();
        }
        xlet.isScopeSensitive = this.isScopeSensitive;
        xlet.isCopy = this.isCopy;
        xlet.isToRemove = this.isToRemove;
        // The target type is null until calculateQuantifiers has run, so an XLet that has not been
        // typed is cloned without one.
        if (this.xqtypeTargetVariable != null) {
            xlet.xqtypeTargetVariable = (XQType)this.xqtypeTargetVariable.clone();
        }
        // Requires both variable sets to be calculated on this operator; see
        // cloneCommonProperaties.
        cloneCommonProperaties(xlet);
        return xlet;
    }

}
