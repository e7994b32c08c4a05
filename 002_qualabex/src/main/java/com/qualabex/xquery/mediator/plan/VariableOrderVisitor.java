package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.algebra.AlgebraGetSourceVariables;
import com.qualabex.xquery.mediator.algebra.AlgebraPreOrderVisitor;
import com.qualabex.xquery.mediator.algebra.AlgebraUtil;
import com.qualabex.xquery.mediator.algebra.ExprAllVisitor;
import com.qualabex.xquery.mediator.algebra.XDJoin;
import com.qualabex.xquery.mediator.algebra.XDeclare;
import com.qualabex.xquery.mediator.algebra.XEvaluate;
import com.qualabex.xquery.mediator.algebra.XEvery;
import com.qualabex.xquery.mediator.algebra.XFunction;
import com.qualabex.xquery.mediator.algebra.XIf;
import com.qualabex.xquery.mediator.algebra.XJoin;
import com.qualabex.xquery.mediator.algebra.XLet;
import com.qualabex.xquery.mediator.algebra.XOperator;
import com.qualabex.xquery.mediator.algebra.XRename;
import com.qualabex.xquery.mediator.algebra.XSelect;
import com.qualabex.xquery.mediator.algebra.XSequence;
import com.qualabex.xquery.mediator.algebra.XSome;
import com.qualabex.xquery.mediator.algebra.XSort;
import com.qualabex.xquery.mediator.algebra.XSource;
import com.qualabex.xquery.mediator.algebra.XTag;
import com.qualabex.xquery.mediator.algebra.XTransform;
import com.qualabex.xquery.mediator.algebra.XUngroup;
import com.qualabex.xquery.mediator.algebra.XUpdate;
import com.qualabex.xquery.mediator.algebra.XWindow;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The VariableOrderVisitor class iterates over an algebra operator tree and
 * 'calculates' a variable ordering. The variable ordering is based on two
 * different elements:
 * - The initial variable order for algebra operators like XSource 
 *   is based on what the order the variables are used within the query.
 * - Some operators depend on other variables; the dependants are reordered 
 *   so that they are after the variables they depend on. 
 */
public class VariableOrderVisitor extends AlgebraPreOrderVisitor {

	private Set allVariables;
	private LinkedHashSet usedVariables;

	// keep track of the variable dependencies
	private Map dependMap;
	
	private ExprVariableOrderVisitor exprVisitor;
	
	private List variableOrder;
	
	VariableOrderVisitor() {
	}

	/**
	 * Process the algebra tree rooted at the given operator and return a
	 * list of Strings with the resulting order of variables
	 * 
	 * @param root the root operator of the algebra tree
	 * @return the ordered list of variable names
	 */
	List process(XOperator root) throws XQueryException {
		
		// All state is rebuilt on each call, so nothing from an earlier tree carries over.
		allVariables = new LinkedHashSet();
		usedVariables = new LinkedHashSet();
		dependMap = new HashMap();
		exprVisitor = new ExprVariableOrderVisitor();
		
		// Get the variable order from the algebra
		root.accept(this);

		// If there are some variables that were NOT used in the query, then 
		// they are added at the end of the order
		variableOrder = new LinkedList();
		
		// Copy the used variables sorted on first use
		variableOrder.addAll(usedVariables);
		
		// copy the other, declared but unused, variables at the end
		Iterator it = allVariables.iterator();
		while( it.hasNext() ) {
			String var = (String) it.next();
			// The order is a LinkedList, so this linear contains makes the merge quadratic in the
			// number of variables.
			if( ! variableOrder.contains(var) ) {
				variableOrder.add(var);
			}
		}
		
		// ensure that variables that depend on the results from other variables are 
		// calculated later on
		int i = 0;
		// Rule: each variable must come after all the variables it depends on. For example, with
		// order [a, b, c] and a depending on [b, c], b is moved to 0 and then c to 1, giving [b,
		// c, a]. Index 0 is then checked again, this time for b. The loop only ends if no chain of
		// dependencies leads back to its start.
		while (i < variableOrder.size()) {
			boolean weHaveModifiedTheList = false;
			
			// After a move, index i holds a moved dependency rather than the variable that was
			// checked before. That dependency's own dependencies are then pulled in front of it
			// too.
			Object var = variableOrder.get(i);
			List dependsOns = (List)dependMap.get(var);

			if (dependsOns != null) {
				it = dependsOns.iterator();
				// Dependencies are inserted in their list order, starting at the current
				// variable's slot, so they keep their relative order.
				int insertPosition = i;
				
				while( it.hasNext() ) {
					Object dependOn = it.next();
					int dependOnIndex = variableOrder.indexOf(dependOn);
					
					// Every dependency target is expected to be in the order already. With
					// assertions off, a missing one gives -1, which is never greater than i, so it
					// is skipped.
					assert(dependOnIndex >= 0);
					// The current variable always sits at insertPosition and the dependency is
					// after it. Removing first therefore does not shift the insertion slot.
					if (dependOnIndex > i) {
						weHaveModifiedTheList = true;
						
						// move the variable it depends on in front of the current variable
						variableOrder.remove(dependOnIndex);
						variableOrder.add(insertPosition, dependOn);
						
						// We just inserted an entry, so increment the insert position
						insertPosition++;
					}	
				}
			}
			
			// Only in the case of a non-modified list (which MUST mean that 
			// there was no harm done until now), do we continue with the 
			// next variable in turn. Otherwise, we just redo the loop for the
			// current variable, because it has been modified. 
			if( ! weHaveModifiedTheList ) {
				i++;
			}
		}
		
		return variableOrder;
	}

	// ======================================================================
	// AlgebraVisitor implementation
	// ======================================================================

    /**
     * Record the variables declared by this operator.
     */
	public void visit(XDeclare op) throws XQueryException {
		super.visit(op);
		addDeclaredVariables(op.getAllDeclaredVariables());
	}
    
    public void visit(XDJoin op) throws XQueryException {
    	super.visit(op);

    	Expression expr = op.getExpression();
    	if (expr != null) {
    		processUsedVariables(exprVisitor.processExpression(expr), null);
    	}
    }

    public void visit(XEvaluate op) throws XQueryException {
    	super.visit(op);
    	
		// For ellefen:serialize and fn:put calls, the used variables of the function call
		// are collected by BuiltInFunctionPhysOpImpl and no dependency on the target
		// variable is added.
		Expression expression = null;
		// For ellefen:serialize and fn:put, the used variables go straight into usedVariables. No
		// dependency is recorded for the target variable.
		if( (expression = AlgebraUtil.getEllefenSerializeFromXEvaluate(op)) != null ) {
			// The cast relies on AlgebraUtil returning a FunctionCall whenever the result is not
			// null.
			BuiltInFunctionPhysOpImpl.processUsedVariables((FunctionCall)expression, usedVariables);
		} else if( (expression = AlgebraUtil.getFnPutFromXEvaluate(op)) != null ) {
			BuiltInFunctionPhysOpImpl.processUsedVariables((FunctionCall)expression, usedVariables);
		} else {
			processUsedVariables(exprVisitor.processExpression(op.getExpression()), op.getTargetVariable());
		}
    	addDeclaredVariables(op.getAllDeclaredVariables());
    }
    
    public void visit(XEvery op) throws XQueryException {
    	super.visit(op);
    	// The target variable is ordered after every variable the expression uses.
    	processUsedVariables(exprVisitor.processExpression(op.getExpression()), op.getTargetVariable());
    	addDeclaredVariables(op.getAllDeclaredVariables());
    }
    
    public void visit(XFunction op) throws XQueryException {
    	super.visit(op);
    	processUsedVariables(exprVisitor.processExpression(op.getExpression()), op.getTargetVariable());
    	addDeclaredVariables(op.getAllDeclaredVariables());
    }

    public void visit(XIf op) throws XQueryException {
    	super.visit(op);
    	// A null target records usage only. The target's ordering comes from the source-variable
    	// dependencies below.
    	processUsedVariables(exprVisitor.processExpression(op.getExpression()), null);
    	addDeclaredVariables(op.getAllDeclaredVariables());
    	
		// Add dependency for targetVariable -> each source variable
		String newName = op.getTargetVariable();
		Iterator it = AlgebraGetSourceVariables.getSourceVariables(op).iterator();
		while (it.hasNext()) {
			String originalName = (String)it.next();
			addVariableDependency(newName, originalName);
		}
    }
    
    public void visit(XJoin op) throws XQueryException {
    	super.visit(op);
    	
    	Expression expr = op.getExpression();
    	if (expr != null) {
    		processUsedVariables(exprVisitor.processExpression(expr), null);
    	}
    }
    
    public void visit(XLet op) throws XQueryException {
		super.visit(op);
    	
		// The target variable is placed after its single source variable.
		addVariableDependency(op.getTargetVariable(), op.getSourceVariable());
    	addDeclaredVariables(op.getAllDeclaredVariables());
    }
    
    public void visit(XRename op) throws XQueryException {
		super.visit(op);
    	
		addVariableDependency(op.getTargetVariable(), op.getSourceVariable());
    	addDeclaredVariables(op.getAllDeclaredVariables());
    }
    
    public void visit(XSelect op) throws XQueryException {
    	super.visit(op);
    	processUsedVariables(exprVisitor.processExpression(op.getExpression()), null);
    }
    
    public void visit(XSequence op) throws XQueryException {
    	super.visit(op);
    	
		// Add dependency for targetVariable -> each source variable
		String newName = op.getTargetVariable();
		Iterator it = AlgebraGetSourceVariables.getSourceVariables(op).iterator();
		while (it.hasNext()) {
			String originalName = (String)it.next();
			addVariableDependency(newName, originalName);
		}
		
    	addDeclaredVariables(op.getAllDeclaredVariables());
    }

    public void visit(XSome op) throws XQueryException {
    	super.visit(op);
    	processUsedVariables(exprVisitor.processExpression(op.getExpression()), op.getTargetVariable());
    	addDeclaredVariables(op.getAllDeclaredVariables());
    }
    
    public void visit(XSort op) throws XQueryException {
    	super.visit(op);
    	processUsedVariables(exprVisitor.processExpression(op.getExpression()), null);
    }

	/**
	 * When we hit an XSource in the algebra tree, mark its external variables as used
	 * and make each of its declared variables depend on them.
	 */
	public void visit(XSource op) throws XQueryException {
		super.visit(op);
		
		Iterator it = op.getAllExternalVariables().iterator();
		Set dec = op.getAllDeclaredVariables();
		while (it.hasNext()) {
			String usedVar = (String)it.next();
			// External variables count as used, in the order they are met, and a repeat does not
			// change their first position.
			usedVariables.add(usedVar);
			
			// add dependency: operator.declaredVariable -> usedVariable
			Iterator it2 = dec.iterator();
			while (it2.hasNext()) {
				String targetVar = (String) it2.next();
				addVariableDependency(targetVar, usedVar);
			}			
		}

		addDeclaredVariables(dec);
	}
	
	public void visit(XTag op) throws XQueryException {
		super.visit(op);

    	processUsedVariables(exprVisitor.processExpression(op.getExpression()), op.getTargetVariable());
		addDeclaredVariables(op.getAllDeclaredVariables());
	}
	
	public void visit(XTransform op) throws XQueryException {
		super.visit(op);
    	addDeclaredVariables(op.getAllDeclaredVariables());
	}
	
	public void visit(XUngroup op) throws XQueryException {
		super.visit(op);
		addVariableDependency(op.getTargetVariable(), op.getSourceVariable());
    	addDeclaredVariables(op.getAllDeclaredVariables());
	}
	
	public void visit(XUpdate op) throws XQueryException {
		super.visit(op);
    	processUsedVariables(exprVisitor.processExpression(op.getExpression()), op.getTargetVariable());
		addDeclaredVariables(op.getAllDeclaredVariables());
	}

    public void visit(XWindow op) throws XQueryException {
    	super.visit(op);

    	// Unlike the other operators, the dependencies here point the other way: the external and
    	// window variables are ordered after the target variable.
    	addDeclaredVariables(op.getAllDeclaredVariables());
    	String targetVar = op.getTargetVariable();
    	
    	// the external variables are used
		Iterator extIt = op.getAllExternalVariables().iterator();
		while (extIt.hasNext()) {
			String extVar = (String)extIt.next();
			usedVariables.add(extVar);

			// this variable is ordered after the target variable
			addVariableDependency(extVar, targetVar);				
		}

		// the start and end window variables are ordered after the target variable
		if( op.hasStartItem() ) {
			addVariableDependency(op.getStartItem(), targetVar);
		}
		if( op.hasStartItemPosition() ) {
			addVariableDependency(op.getStartItemPosition(), targetVar);
		}
		if( op.hasStartNextItem() ) {
			addVariableDependency(op.getStartNextItem(), targetVar);
		}
		if( op.hasStartPreviousItem() ) {
			addVariableDependency(op.getStartPreviousItem(), targetVar);
		}

		if( op.hasEndItem() ) {
			addVariableDependency(op.getEndItem(), targetVar);
		}
		if( op.hasEndItemPosition() ) {
			addVariableDependency(op.getEndItemPosition(), targetVar);
		}
		if( op.hasEndNextItem() ) {
			addVariableDependency(op.getEndNextItem(), targetVar);
		}
		if( op.hasEndPreviousItem() ) {
			addVariableDependency(op.getEndPreviousItem(), targetVar);
		}
    }
    
	// ======================================================================
	// Helper methods
	// ======================================================================

    private void addVariableDependency(String dependant, String dependsOn) {
    	List dependsOns = (List)dependMap.get(dependant); 
    	if (dependsOns != null) {
    		if (!dependsOns.contains(dependsOn)) {
    			dependsOns.add(dependsOn);
    		}
    	} else {
    		dependsOns = new ArrayList();
    		dependsOns.add(dependsOn);
    		dependMap.put(dependant, dependsOns);
    	}
    	
    }
    
    /**
     * The iterator is read to the end before any other expression is processed, because the set
     * behind it is shared and cleared on each call.
     */
    private void processUsedVariables(Iterator usedVars, String targetVar) {
    	while (usedVars.hasNext()) {
    		String usedVar = (String)usedVars.next();
    		usedVariables.add(usedVar);
    		
    		// A null target means the variables are only marked as used, with no dependency added.
    		if (targetVar != null) {
        		// add dependency between given target var and used var
    			addVariableDependency(targetVar, usedVar);
    		}
    	}    	
    }

    private void addDeclaredVariables(Set declVars) {
    	// Declared variables keep their first-declared order. Any that are never used are appended
    	// after the used ones.
    	allVariables.addAll(declVars);
    }

	/**
	 * Keep track of the used variables in Expressions.
	 */
    class ExprVariableOrderVisitor extends ExprAllVisitor {

    	/**
    	 * This set is separate from the outer usedVariables. It holds only the variables of the
    	 * expression currently being processed, in first-use order.
    	 */
    	private Set usedVariables;
    	
    	
    	private ExprVariableOrderVisitor() {
    		usedVariables = new LinkedHashSet();
    	}
    	
    	private Iterator processExpression(Expression expr) throws XQueryException {
    		// Clearing the set here invalidates any iterator returned by an earlier call.
    		usedVariables.clear();
    		expr.accept(this);
    		return usedVariables.iterator();
    	}

		/**
		 * When we hit a VarName, add its name to the used variables.
		 */
		public void visit(VarName expression) throws XQueryException {
			// add the name to the usedVariables set
			usedVariables.add(expression.getName().getLocalPart());
		}
    }	
}
