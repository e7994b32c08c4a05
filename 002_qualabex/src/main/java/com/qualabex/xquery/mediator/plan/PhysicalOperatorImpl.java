/*
 * Base class for physical operators, holding the state they all share: the quantifier, the number
 * of variables per output tuple, and an optional map from index to variable name.
 * prepareForExecution does nothing here, so subclasses that need setup before a run must override
 * it.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

abstract class PhysicalOperatorImpl
  implements PhysicalOperator
{
  // Constructors
  //
  protected PhysicalOperatorImpl() {
    // Without arguments an operator has no variables and the zero-or-more quantifier.
    nrVariables = 0;
    quantifier = Quantifier.ZERO_OR_MORE;
  }

  protected PhysicalOperatorImpl(int quantifier, int nrVariables) {
    this.quantifier = quantifier;
    this.nrVariables = nrVariables;
  }

  // Interface implementation
  //
  public void prepareForExecution(ExecutionContext executionContext) throws XQueryException {
    
  }

  public int getVariablesSize() {
    return nrVariables;
  }

  public int getQuantifier() {
    return this.quantifier;
  }

  public Map getIndexToVariableNames() {
    return indexToVariableNames;
  }

  public void setIndexToVariableNames(Map indexToVariableNames) {
    this.indexToVariableNames = indexToVariableNames;
  }

  // Protected attributes
  //
  protected static Logger logger = LogManager.getInstance().comEllefenXqueryMediatorPlan;
  protected int nrVariables;
  protected int quantifier;
  /**
   * Stays null until setIndexToVariableNames is called.
   */
  protected Map indexToVariableNames;
}
