package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.XQueryException;

import java.util.Set;

/**
 * Base of all plan operators. The quantifier stays QUANTIFIER_NOT_SET, and both variable sets stay
 * null, until calculateQuantifiers and calculateVariables have run on the operator.
 */
public abstract class XOperator {
    /**
     * Constants to enumerate XOperators, used in accept methods and visitor
     * implementations.
     */
    public static final int XDJOIN = 1;

    public static final int XEVALUATE = 2;

    public static final int XEVERY = 3;

    public static final int XIF = 4;

    public static final int XJOIN = 5;

    public static final int XLET = 6;

    public static final int XOUTERJOIN = 7;

    public static final int XRENAME = 8;

    public static final int XRETURN = 9;

    public static final int XSELECT = 10;

    public static final int XSEQUENCE = 11;

    public static final int XSOME = 12;

    public static final int XSORT = 13;

    public static final int XSOURCE = 14;

    public static final int XTAG = 15;

    public static final int XUNGROUP = 16;

    public static final int XDECLARE = 17;

    public static final int XFUNCTION = 18;

    public static final int XPROJECT = 19;

    public static final int XUPDATE = 20;
    
    public static final int XTRANSFORM = 21;

    public static final int XWINDOW = 22;

    
    /**
     * Constant used when <code>quantifier</code> is not yet set.
     */
    public static final int QUANTIFIER_NOT_SET = -1;

    /**
     * Cardinality constraints for the quantifier of this operator. The
     * quantifier is the minimum and maximum number of tuples as result of this
     * operator.
     */
    protected int quantifier = QUANTIFIER_NOT_SET;

    /**
     * True when the result of this operator is void (zero tuples and zero
     * fields). False if this operator will result in zero or more tuples.
     */
    protected boolean isVoid = false;

    /**
     * All variables declared in this operator's subplan.
     */
    protected Set allDeclaredVariables;

    /**
     * All variables undeclared in this operator's subplan. These variables must
     * be declared by any ancestor operator or else statically invalid query.
     */
    protected Set allExternalVariables;

    /**
     * The source info of this operator.
     */
    protected SourceInfo sourceInfo = null;

    /**
     * Creates an empty XOperator. One or more subclass should be created to
     * get an interesting XOperator.
     */
    public XOperator() {
    }

    /*
	 * Section: getters
	 */

    public Set getAllDeclaredVariables() {
        return this.allDeclaredVariables;
    }

    public Set getAllExternalVariables() {
        return this.allExternalVariables;
    }

    /**
     * Quantifier that gives the cardinality (minimum and maximum number of
     * tuples) of this operator's result, as calculated by
     * {@link XOperator#calculateQuantifiers(Algebra)}.
     * @return The quantifier, or QUANTIFIER_NOT_SET if it has not been
     *         calculated yet.
     */
    public int getQuantifier() {
        assert ((quantifier == QUANTIFIER_NOT_SET) || (Quantifier
            .debugCheck(quantifier)));
            
        // Callers that copy this value, as XProject does, must make sure it is set first, or they
        // pass on -1.
        return quantifier;
    }

    public boolean quantifierIsSet() {
        return (quantifier != QUANTIFIER_NOT_SET);
    }

    /**
     * Returns if this operator's result is void or not.
     * @return True if this operator's result contains no tuples and no fields,
     *         false otherwise.
     */
    public boolean isVoid() {
        return isVoid;
    }

    /**
     * Returns the source info, or null if none is set.
     */
    public SourceInfo getSourceInfo() {
        return sourceInfo;
    }

    /**
     * Sets the SourceInfo of this operator.
     * @pre    sourceInfo != null: parameter sourceInfo is non null
     * @pre    sourceInfo.getSourceId() != SourceId.SOURCEID_NONE
     * @pre    |sourceInfo| if already assigned to a non null value, the old
     *         sourceId should be builtin or the same as the new one.
     */
    public void setSourceInfo(SourceInfo sourceInfo) {
        assert (sourceInfo != null);
        assert (sourceInfo.getSourceId() != SourceId.SOURCEID_NONE);
        // An existing source info may only be replaced when it is the builtin XQuery source or has
        // the same source id as the new one.
        assert ((this.sourceInfo == null)
            || (this.sourceInfo.getSourceId() == SourceId.SOURCEID_BUILTIN_XQUERY)
            || (this.sourceInfo.getSourceId().equals(sourceInfo.getSourceId())));
        this.sourceInfo = sourceInfo;
    }

    /**
     * Resets the source info to null.
     * @pre    |sourceInfo| Resets a non null value.
     * @pre    |sourceId| The source id is a stream or a file.
     */
    public void resetSourceInfo() {
        assert (sourceInfo != null);
        assert (sourceInfo.getSourceId().isStream())
            || (sourceInfo.getSourceId().isFile());
        // Only source infos for a stream or a file may be reset.
        this.sourceInfo = null;
    }

    /*
	 * Section 1: get quantifiers / allDeclaredVariables /
	 * allExternalVariables
	 */

    /**
     * Recalculates the variable declarations for this operator when there are
     * new variables added to this operator's subplan.
     * @exception XQueryException If a specialization of this exception is
     *                            thrown, the query must be aborted without a
     *                            result (exception is related to the input
     *                            query that could not be correctly executed).                      
     */
    abstract void calculateVariables() throws XQueryException;

    /*
	 * Section 4: calculateQuantifiers
	 */

    /**
     * Calculates the quantifiers of this operator and its subplan.
     * 
     * @param a: A valid algebra. Parameter <code>a</code> must be non null.
     * @exception XQueryException A specialization of this exception is thrown
     *            when the quantifiers of this operator can not be calculated.
     * @pre preconditions for each class. See those classes separately.
     */
    abstract void calculateQuantifiers(Algebra a) throws XQueryException;

    /*
	 * Write
	 */

    /**
     * Visit this XOperator using the visitor pattern ({@link AlgebraVisitor}).
     */
    public abstract void accept(AlgebraVisitor visitor) throws XQueryException;

    /**
     * Returns an Integer representing the operator type of this instance; see
     * member constants for implemented subclasses.
     * @return The operator kind of this XOperator.
     */
    public abstract int getOperatorKind();

    /**
     * Returns a succinct description of this operator.
     * @return Description of this operator.
     */
    @Override
    public abstract String toString();

    /*
	 * Clone
	 */

    /**
     * Returns a non null deep clone of this operator. Inheriting subclasses
     * should implement this function.
     * @post    clone is an non null and deep clone if this operator
     * @return                A non null deep clone of this operator.
     * @exception XQueryException 
     */
    public abstract XOperator cloneOperator() throws XQueryException;

    /**
     * Clones the common properties of XOperator: the allDeclaredVars and
     * allExternalVars (sets), the quantifier, the isVoid flag and the
     * source info.
     * @param clone The clone of this XOperator from which the cloned common
     *            properties are accessed.
     * @pre                 |clone| Parameter <tt>clone</tt> is non null
     */
    protected void cloneCommonProperaties(XOperator clone)
        throws XQueryException {
        // Both variable sets must already be calculated, or the size() calls below throw a
        // NullPointerException.
        assert (clone != null);
        
        clone.isVoid = isVoid;
        clone.quantifier = quantifier;
        // The sets are copied into new sets, so the clone's sets are independent even where this
        // operator shares a set with its child. The source info is shared, not copied.
        clone.allDeclaredVariables = AlgebraUtil.getVarSet(allDeclaredVariables.size());
        clone.allDeclaredVariables.addAll(allDeclaredVariables);
        clone.allExternalVariables = AlgebraUtil.getVarSet(allExternalVariables.size());
        clone.allExternalVariables.addAll(allExternalVariables);
        clone.sourceInfo = sourceInfo;
    }
}
