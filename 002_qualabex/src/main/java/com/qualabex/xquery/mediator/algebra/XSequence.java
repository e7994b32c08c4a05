package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Operator for the sequence.
 * 
 */
public class XSequence extends XMultiAryOperator {
    private String targetVariable;
    private XQType xqtypeTargetVariable = null;

	/**
	 * Constructs a XSequence operator.
	 * 
	 * @param targetVariable target variable
	 * @invariant targetVariable != null
	 */
	XSequence(String targetVariable) {
		super();
		
		assert targetVariable != null;
		
		this.targetVariable = targetVariable;
	}

	/**
	 * Returns the target variable.
	 * 
	 * @return the target variable
	 * @postcondition RET != null
	 */
	public String getTargetVariable() {
		return targetVariable;
	}

	/**
	 * Sets the target variable.
	 * 
	 * @param targetVariable new value for the target variable
	 * @precondition targetVariable != null
	 */
	public void setTargetVariable(String targetVariable) {
		assert targetVariable != null;
		this.targetVariable = targetVariable;
	}

	/**
	 * Returns the quantifier of the target variable.
	 * 
	 * @return quantifier of the target variable
	 * @precondition xqtypeTargetVariable != null
	 * @postcondition RET == 0
	 */
	public int getQuantifierTargetVariable() {
		assert xqtypeTargetVariable != null;
		assert xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
			   xqtypeTargetVariable.quantifier() == Quantifier.ZERO_OR_ONE;
		// This always returns 0, even when the stored type's quantifier is 1.
		return Quantifier.ONE; 
	}

	/**
	 * Returns the type information of the target variable.
	 * 
	 * @return type information of the target variable
	 * @precondition xqtypeTargetVariable != null
	 * @postcondition RET.quantifier() == 0 || RET.quantifier() == 1
	 */
	public XQType getXQTypeTargetVariable() {
		assert xqtypeTargetVariable != null;
		assert xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
			   xqtypeTargetVariable.quantifier() == Quantifier.ZERO_OR_ONE;
		return xqtypeTargetVariable; 
	}

	/**
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#calculateVariables()
	 */
	@Override
	void calculateVariables() throws XQueryException {
		calculateAllDeclaredVariables();
		calculateAllExternalVariables();
	}

	/**
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#calculateVariables(RecalculateVariablesFlags)
	 */
	@Override
	public void calculateVariables(RecalculateVariablesFlags recalculateVariablesFlags)
		throws XQueryException {
			
		assert recalculateVariablesFlags != null;
		assert recalculateVariablesFlags.isSet();

		if (recalculateVariablesFlags.isAllDeclaredVariablesFlagSet()) {
			calculateAllDeclaredVariables();
		}
		if (recalculateVariablesFlags.isAllExternalVariablesFlagSet()) {
			calculateAllExternalVariables();
		}
	}
	
	/**
	 * Calculates all declared variables.
	 * 
	 * @postcondition allDeclaredVariables != null
	 */
	private void calculateAllDeclaredVariables() throws XQueryException {
		boolean isAdded = false;

		// Create or clear allDeclaredVariables.
		if (allDeclaredVariables == null) {
			// On recalculation the existing set object is cleared and refilled, so the result is
			// always exactly {target}.
			allDeclaredVariables = new VarSingleton();	
		} else {
			allDeclaredVariables.clear();
		}
		// The target variable is declared.
		isAdded = allDeclaredVariables.add(targetVariable);
		assert isAdded;		
	}

	/**
	 * Calculates all external variables.
	 * 
	 * @postcondition allExternalVariables != null 
	 */
	private void calculateAllExternalVariables() throws XQueryException {
		// Calculate the union of the operators undeclared variables.
		allExternalVariables = new VarSet();
		
		// The result is the union of all inputs' external variables. With no inputs it is empty.
		Iterator i = iterator();
		while (i.hasNext()) {
			allExternalVariables.addAll(((XOperator) i.next()).getAllExternalVariables());
		}
	}
	
	/**
	 * See superclass documentation.
	 */
	@Override
	void calculateQuantifiers(Algebra algebra) 
		throws XQueryException {
		
		int size = size(); 
		// A sequence without inputs is void with quantifier 1.
		if (size == 0) {
			// The sequence is void, if this operator has no input.
			quantifier = Quantifier.ZERO_OR_ONE;
			isVoid = true;
		} else {
			isVoid = false;
			// Combine the quantifiers of all non-void inputs.
			Iterator it = iterator();
			// -1 marks that no non-void input has been seen yet. The first non-void quantifier is
			// taken as is, and later ones are combined with Quantifier.sequence(). If every input
			// is void, the sequence becomes void with quantifier 1.
			quantifier = QUANTIFIER_NOT_SET;
			while (it.hasNext()) {
				XOperator next = (XOperator) it.next();
				if (!next.isVoid()) {
					if (quantifier == QUANTIFIER_NOT_SET) {
						quantifier = next.getQuantifier();
					} else {
						quantifier = Quantifier.sequence(quantifier, next.getQuantifier());			
					}
				}
			}
			if (quantifier == QUANTIFIER_NOT_SET) {
				quantifier = Quantifier.ZERO_OR_ONE;			
				isVoid = true;
			}
		}
		
		// Infer the type of the target variable.

		// Collect all types of all trees. If you find a xtype none return xtype
		// none.
		ArrayList xqtypes = new ArrayList();
		Iterator it = iterator();
		boolean isNone = false;
		while (it.hasNext()) {
			XOperator operator = (XOperator) it.next();
			XQType xqtype = AlgebraGetXQType.getXQType(operator);
			// A none type from any input makes the target type none, and the remaining inputs are
			// not inspected.
			if (xqtype.isNone()) {
				isNone = true;
				break;
			}
			// Test for empty, because an empty sequence is useless in a union.
			if (!xqtype.isEmpty()) {
				xqtypes.add(xqtype);
			}
		}
		if (isNone) {
			xqtypeTargetVariable = XQType.createNone();
		} else if (xqtypes.isEmpty()) {
			// This is reached when there are no inputs or every input's type is empty.
			xqtypeTargetVariable = XQType.createEmpty();
		} else {
			xqtypeTargetVariable = XQType.createUnion(xqtypes);  
		}
		assert xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
			   xqtypeTargetVariable.quantifier() == Quantifier.ZERO_OR_ONE;
	}
	
	/**
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#accept(AlgebraVisitor)
	 */
	@Override
	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	/**
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#getOperatorKind()
	 */
	@Override
	public int getOperatorKind() {
		return XOperator.XSEQUENCE;
	}

	/**
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#toString()
	 */
	@Override
	public String toString() {
		return "XSequence";
	}
	
	/**
	 * Clones this operator.
	 * 
	 * @return The clone of the operator.
	 * @postcondition RET != null
	 */
	@Override
	public XOperator cloneOperator() 
		throws XQueryException {

		String targetVariable = this.targetVariable;
		
	    // The copy is created without inputs; only the target variable and its type are carried
	    // over. The target type must already be calculated, because it is cloned unconditionally.
	    XSequence xsequence = new XSequence(targetVariable);
	    xsequence.xqtypeTargetVariable = (XQType) xqtypeTargetVariable.clone();
	    cloneCommonProperties(xsequence);
		cloneCommonProperaties(xsequence);
	    return xsequence;
	}
}
