package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor;
import com.qualabex.xquery.mediator.algebra.AlgebraGetSourceVariables;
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
import com.qualabex.xquery.mediator.algebra.XOuterJoin;
import com.qualabex.xquery.mediator.algebra.XProject;
import com.qualabex.xquery.mediator.algebra.XQuantify;
import com.qualabex.xquery.mediator.algebra.XRename;
import com.qualabex.xquery.mediator.algebra.XReturn;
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
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Visitor that determines for every phsycial algebra expression which variables that are produced
 * in that particular plan are referenced.
 */
public class VariableReferenceCountVisitor extends AlgebraDefaultVisitor
{
	/**
	 * The current plan prepare context.
	 */
	private PlanPrepareContext planPrepareContext;

	/**
	 * The current variable reference counts.
	 */
    private Map currentVariableReferenceCounts;
    
	/**
	 * The current list of variable renames (by operators XRename, XIf and XSequence).
	 */
    private List currentVariableRenames;

	/**
	 * The current parent operator in the plan (starting at the beginning, the XEvaluate operator).
	 */
    private XOperator parent;
    
	/**
	 * The expression visitor.
	 */
   	private ExprVariableReferenceCountVisitor exprVisitor;

	/**
	 * Start processing at the root of the algebra expression.
	 * @see AlgebraVisitor#visit(XEvaluate)
	 */
    Map process(XOperator root, PlanPrepareContext planPrepareContext) throws XQueryException
    {
    	this.planPrepareContext = planPrepareContext;
		exprVisitor = new ExprVariableReferenceCountVisitor();
        root.accept(this);
        // The root's result variable gets its +1 before processRenames, so that count also flows
        // through the renames into the original names.
        specialRootTreatment(root);
        processRenames();
        // Global counts are read only after all renames have been folded.
        processGlobalVariables(root);

        return currentVariableReferenceCounts;
    }

	/**
	 * When top-level operator is an XDeclare then an enclosing query will be evaluated.
	 * @see AlgebraVisitor#visit(XDeclare)
	 */
    public void visit(XDeclare operator) throws XQueryException
    {
		// Build map with all declared variables of this expression, including the target variable 
		// of this expression.
        currentVariableReferenceCounts = new HashMap();
        // Make list for renames.
        currentVariableRenames = new ArrayList();
        

        // Assign references count of zero to all declared variables in this declare expression.
		Iterator iter = operator.getAllDeclaredVariables().iterator();
		// Every declared variable starts at 0, so it appears in the result even when it is never
		// referenced.
		while (iter.hasNext())
		{
			String targetVariable = (String) iter.next();
		    addVariable(targetVariable);
		}
    }

	/**
	 * @see AlgebraVisitor#visit(XDJoin)
	 */
   	public void visit(XDJoin operator) throws XQueryException
    {
        // Keep reference to previous parent operator.
        XOperator savedParent = parent;
        // Set this operator to current parent.
        parent = operator;

        // First process left hand side (this is important for the addRename(...) invocations in XLong) 
        XOperator leftChild = operator.getLeftChild();
        leftChild.accept(this);

        // Get current variable reference, variable rename information and "left" information.
        Map LeftVariableReferenceCounts = currentVariableReferenceCounts;
        // The left results are held here because visiting the right child may replace
        // currentVariableReferenceCounts and currentVariableRenames with new objects.
        List LeftVariableRenames = currentVariableRenames;

		XOperator rightChild = operator.getRightChild();
        rightChild.accept(this);
        
        // Combine reference counts of left- and right hand side.
        combineReferenceCounts(currentVariableReferenceCounts, LeftVariableReferenceCounts);
        // Left counts are added into the right map, which stays current. Left renames are appended
        // after the right ones, so processRenames folds them first.
        combineRenames(currentVariableRenames, LeftVariableRenames);

		int quant = rightChild.getQuantifier();
		// Quantifier values 2 and 3 are treated as producing multiple tuples.
		boolean rightMultiple = quant == Quantifier.ONE_OR_MORE || quant == Quantifier.ZERO_OR_MORE;
		// A batch join doubles the left variables even when the right side is not multiple.
		boolean doBatchJoin = null != ExecutionPlanGeneratorVisitor.GetBatchInfo(operator, planPrepareContext, null);
		// savedParent is the operator above this join. Doubling is skipped only when that parent
		// is an XProject that shares no declared variable with the left child.
		if ((rightMultiple
			&&
				// Increase reference count twice if this join is a left outer join i.e., not the
				// result of a XQuery-XPath join.
				(!(savedParent instanceof XProject) ||
				 !SetUtility.intersectIsEmpty(savedParent.getAllDeclaredVariables(), leftChild.getAllDeclaredVariables())))
			|| doBatchJoin)
		{
			// Right hand side is a join, increase reference count of all variables on the left hand side.
			increaseReferenceCountsTwice(leftChild.getAllDeclaredVariables());
		}
		
		// Right hand side is a join, increase reference count of all variables used by the expression.
		// Note that no operators can be introduced on the left hand side of a DJoin which provide or
		// use variables (due to the way the DJoin is created, it does not hold XLet and XSequence
		// opearors).
		quant = leftChild.getQuantifier();
		boolean leftMultiple = quant == Quantifier.ONE_OR_MORE || quant == Quantifier.ZERO_OR_MORE;

		Expression expr = operator.getExpression();
		if (expr != null)
		{
			// Each occurrence of a variable in the join expression gets +1 here. The loop below
			// adds one more per occurrence for external variables, and for left-declared ones when
			// the right side is multiple.
			exprVisitor.process(expr);
			if (rightMultiple || leftMultiple)
			{
				Set extVars = operator.getAllExternalVariables();
				Set leftChildVars = leftChild.getAllDeclaredVariables();
				// getVariables lists only the expression processed last, duplicates included.
				Iterator vars = exprVisitor.getVariables().iterator();
				while (vars.hasNext())
				{
					String var = (String) vars.next();
					if (extVars.contains(var) || (rightMultiple && leftChildVars.contains(var)))
						increaseReferenceCount(var);
				}
			}
		}

		// If the left operator is multiple we have to increase the value of the
		// right hand variables (Except for ones that were increased already when
		// the right child was processed.
		if (leftMultiple)
		{
			// Right external variables declared on the left side are not incremented here.
			Set extVars = operator.getAllRightExternalVariables();
			Iterator vars = extVars.iterator();
			while (vars.hasNext())
			{
				String var = (String) vars.next();
				if (! operator.getAllLeftDeclaredVariables().contains(var))
					increaseReferenceCount(var);
			}
		}
		
        // Restore initial parent.
        parent = savedParent;
    }

	/**
	 * @see AlgebraVisitor#visit(XEvaluate)
	 */
    public void visit(XEvaluate operator) throws XQueryException
    {
		// Start new processing of expression by creating new maps.
        currentVariableReferenceCounts = new HashMap();
        currentVariableRenames = new ArrayList();
        exprVisitor.process(operator.getExpression());
    }

	/**
	 * @see AlgebraVisitor#visit(XEvery)
	 */
    public void visit(XEvery operator) throws XQueryException
    {
        processQuantifiedExpression(operator);
    }

	/**
	 * @see AlgebraVisitor#visit(XFunction)
	 */
    public void visit(XFunction operator) throws XQueryException
    {
        // Reset maps.
        currentVariableReferenceCounts = new HashMap();
        // The maps are reset and the expression is processed twice, so each variable occurrence in
        // it counts 2.
        currentVariableRenames = new ArrayList();

        // Process expression part.
        exprVisitor.process(operator.getExpression());

		// Process the expression part a second time.
        exprVisitor.process(operator.getExpression());        
	}

	/**
	 * @see AlgebraVisitor#visit(XIf)
	 */
    public void visit(XIf operator) throws XQueryException
    {
       // Keep reference to previous parent operator.
        XOperator savedParent = parent;
        // Set this operator to current parent.
        parent = operator;

        // See reference in the "then" branch of the if expression.
        operator.getThenChild().accept(this);
        // The then branch's renames are folded into its own counts and the list is cleared before
        // the else branch is visited.
        processRenames();
        Map thenVarRefCounts = currentVariableReferenceCounts;

        // See reference in the "else" branch of the if expression.
        operator.getElseChild().accept(this);
        processRenames();
        // Determine the maximum reference count of both (not empty) branches.
        // Usually only one branch will have variable reference counts (while the other will
        // be empty).
       for (Iterator it = thenVarRefCounts.keySet().iterator(); it.hasNext();)
       {
           Object var = it.next();
           Integer refCount = (Integer) currentVariableReferenceCounts.get(var);
           if (refCount == null)
           {
               currentVariableReferenceCounts.put(var, thenVarRefCounts.get(var));
           }
           else
           {
               // Variable is in both hands. Get reference count for "then" comparison
               Integer thenRefCount = (Integer) thenVarRefCounts.get(var);
               Integer elseRefCount = (Integer) currentVariableReferenceCounts.get(var);
               if (thenRefCount.intValue() > elseRefCount.intValue())
               {
                   currentVariableReferenceCounts.put(var, thenRefCount);
               }
           }
       }

        // Second, get reference count for if condition. Add +1 for every used variable, even if
        // the value is 0.
        exprVisitor.process(operator.getExpression());

        // Finally, add variables that are renamed (due to if expression pushdown) by this operator.
        String newName = operator.getTargetVariable();
        // These renames come after this operator's own processRenames calls, so they are folded by
        // an enclosing operator or by process. The target variable points to each source variable.
        for (Iterator sourceVars = AlgebraGetSourceVariables.getSourceVariables(operator).iterator();
             sourceVars.hasNext();)
        {
            String originalName = (String) sourceVars.next();
            addRename(newName, originalName);
        }

        // Restore initial parent.
        parent = savedParent;
    }

	/**
	 * @see AlgebraVisitor#visit(XJoin)
	 */
    public void visit(XJoin operator) throws XQueryException
    {
        // Keep reference to previous parent operator.
        XOperator savedParent = parent;
        // Set this operator to current parent.
        parent = operator;

        // First process left hand side (this is important for the addRename(...) invocations in XLong) 
        XOperator leftChild = operator.getLeftChild();
        leftChild.accept(this);

        // Get current variable reference, variable rename information and "left" information.
        Map LeftVariableReferenceCounts = currentVariableReferenceCounts;
        // The left results are held here because visiting the right child may replace the current
        // maps.
        List LeftVariableRenames = currentVariableRenames;

		XOperator rightChild = operator.getRightChild();
        rightChild.accept(this);
        
        // Combine reference counts of left- and right hand side.
        combineReferenceCounts(currentVariableReferenceCounts, LeftVariableReferenceCounts);
        // Left renames go after the right ones, so processRenames folds them first.
        combineRenames(currentVariableRenames, LeftVariableRenames);

		int quant = rightChild.getQuantifier();
		boolean rightMultiple = quant == Quantifier.ONE_OR_MORE || quant == Quantifier.ZERO_OR_MORE;
		if (rightMultiple
			&&
				// Increase reference count twice if this join is a left outer join i.e., not the
				// result of a XQuery-XPath join.
				(!(savedParent instanceof XProject) ||
				 !SetUtility.intersectIsEmpty(savedParent.getAllDeclaredVariables(), leftChild.getAllDeclaredVariables())))
		{
			// Right hand side is a join, increase reference count of all variables on the left hand side.
			increaseReferenceCountsTwice(leftChild.getAllDeclaredVariables());
		}
		
		// Right hand side is a join, increase reference count of all variables used by the expression.
		// Note that no operators can be introduced on the left hand side of a DJoin which provide or
		// use variables (due to the way the DJoin is created, it does not hold XLet and XSequence
		// opearors).
		quant = leftChild.getQuantifier();
		boolean leftMultiple = quant == Quantifier.ONE_OR_MORE || quant == Quantifier.ZERO_OR_MORE;

		// Left hand side produces multiple tuples: the right hand variables are used more than once.
		if (leftMultiple)
		{
			// Every variable declared by the right child gets +2 when the left side is multiple.
			increaseReferenceCountsTwice(rightChild.getAllDeclaredVariables());
        }

		Expression expr = operator.getExpression();
		if (expr != null)
		{
			exprVisitor.process(expr);
			if (rightMultiple || leftMultiple)
			{
				Set extVars = operator.getAllExternalVariables();
				Set leftChildVars = leftChild.getAllDeclaredVariables();
				Iterator vars = exprVisitor.getVariables().iterator();
				while (vars.hasNext())
				{
					String var = (String) vars.next();
					if (extVars.contains(var) || (rightMultiple && leftChildVars.contains(var)))
						increaseReferenceCount(var);
				}
			}
		}

		// If the left operator is multiple we have to increase the value of the
		// right hand variables (Except for ones that were increased already when
		// the left child was processed.
		if (leftMultiple)
		{
			Set extVars = operator.getAllRightExternalVariables();
			Iterator vars = extVars.iterator();
			while (vars.hasNext())
			{
				String var = (String) vars.next();
				// The exclusion here is by left external variables, where visit(XDJoin) uses left
				// declared variables.
				if (! operator.getAllLeftExternalVariables().contains(var))
					increaseReferenceCount(var);
			}
		}
		
        // Restore initial parent.
        parent = savedParent;
    }

	/**
	 * @see AlgebraVisitor#visit(XLet)
	 */
    public void visit(XLet operator) throws XQueryException
    {
        // Keep reference to previous parent operator.
        XOperator savedParent = parent;
        // Set this operator to current parent.
        parent = operator;

		// Skip a direct XReturn child.
        XOperator child = operator.getChild();
        // A direct XReturn child is not visited itself, so its target variable does not get the +1
        // from visit(XReturn). Only its child is visited.
        if (child instanceof XReturn) 
        {
			XReturn returnChild = (XReturn) child;
			child = returnChild.getChild();
        }
        child.accept(this);

		// [+1] for source variable of the let operation.
		increaseReferenceCount(operator.getSourceVariable());
        
        // Restore initial parent.
        parent = savedParent;
    }

    public void visit(XOuterJoin operator) throws XQueryException
    {
    	// With assertions disabled this visit returns without touching the counts.
    	assert false : "XOuterJoin is not supported by the physical algebra";
    }

	/**
	 * A delta-project simply passes the values of its input variables
	 * @see AlgebraVisitor#visit(XProject)
	 */
    public void visit(XProject operator) throws XQueryException
    {
        // Keep reference to previous parent operator.
        XOperator savedParent = parent;
        // Set this operator to current parent.
        parent = operator;

        XOperator child = operator.getChild();
        child.accept(this);
       
        // Restore initial parent.
        parent = savedParent;
    }

    public void visit(XRename operator) throws XQueryException
    {
        // Keep reference to previous parent operator.
        XOperator savedParent = parent;
        // Set this operator to current parent.
        parent = operator;

		// Get information from underlying operator.
		XOperator child = operator.getChild();
		// The child is visited first, so this rename lands after the child's renames in the list.
		child.accept(this);

        // Add rename information.
        addRename(operator.getTargetVariable(), operator.getSourceVariable());

        // Restore initial parent.
        parent = savedParent;
    }

    /**
     * A delta-return adds a new (designated) variable to the environment.
	 * @see AlgebraVisitor#visit(XReturn)
     */
    public void visit(XReturn operator) throws XQueryException
    {
        // Keep reference to previous parent operator.
        XOperator savedParent = parent;
        // Set this operator to current parent.
        parent = operator;

        XOperator child = operator.getChild();
        // The target variable gets its +1 after the child's counts exist.
        child.accept(this);

        // [+1] for the target variable.
        increaseReferenceCount(operator.getTargetVariable());

        // Restore initial parent.
        parent = savedParent;
    }

	/**
	 * A delta-select selects left in right
	 * @see AlgebraVisitor#visit(XSelect)
     */
    public void visit(XSelect operator) throws XQueryException
    {
        // Keep reference to previous parent operator.
        XOperator savedParent = parent;
        // Set this operator to current parent.
        parent = operator;

        XOperator child = operator.getChild();
        child.accept(this);

		// Handle expression which does occur here.
		// Process where condition.
		exprVisitor.process(operator.getExpression());

		// If the expressions that have to be selected is a multiple then the base expression needs
		// more than one value. Also, all variables needed for the expression must appear more than once.
		int quant = operator.getChild().getQuantifier();
		// When the child is multiple, every external variable gets +2 on top of the single count
		// from the condition.
		if (quant == Quantifier.ONE_OR_MORE || quant == Quantifier.ZERO_OR_MORE)
			increaseReferenceCountsTwice(operator.getAllExternalVariables());
        
        // Restore initial parent.
        parent = savedParent;
    }

	/**
	 * A delta-sequence combines the results of the input expressions
	 * @see AlgebraVisitor#visit(XSequence)
	 */
    public void visit(XSequence operator) throws XQueryException
    {
        // Keep reference to previous parent operator.
        XOperator savedParent = parent;
        // Set this operator to current parent.
        parent = operator;

        String newName = operator.getTargetVariable();

		// Fresh totals are needed because each child's visit may replace the current maps. The
		// children's counts are summed.
		Map totalVarRefCounts = new HashMap();
        List totalVariableRenames = new ArrayList();
        int size = operator.size();
        
        for (int i = 0; i < size; i++)
		{
			XOperator childI = operator.getChild(i);
            childI.accept(this);
            combineReferenceCounts(totalVarRefCounts, currentVariableReferenceCounts);
            combineRenames(totalVariableRenames, currentVariableRenames);
		}

        // The totals become current before the renames from the target to each source variable are
        // added.
        currentVariableReferenceCounts = totalVarRefCounts;
        currentVariableRenames = totalVariableRenames;
        for (Iterator sourceVars = AlgebraGetSourceVariables.getSourceVariables(operator).iterator();
             sourceVars.hasNext();)
        {
            String originalName = (String) sourceVars.next();
            addRename(newName, originalName);
        }
        
        // Restore initial parent.
        parent = savedParent;
    }

    public void visit(XSome operator) throws XQueryException
    {
        processQuantifiedExpression(operator);
    }

	/**
	 * A delta-sort is a blocking operator that sorts its input
	 * @see AlgebraVisitor#visit(XSort)
	 */
    public void visit(XSort operator) throws XQueryException
    {
        // Keep reference to previous parent operator.
        XOperator savedParent = parent;
        // Set this operator to current parent.
        parent = operator;

        XOperator child = operator.getChild();
        child.accept(this);

		// Add order by expression variables.
		exprVisitor.process(operator.getExpression());

		//[+1]
		int quant = child.getQuantifier();
		if (quant == Quantifier.ONE_OR_MORE || quant == Quantifier.ZERO_OR_MORE)
		{
			// When the child is multiple, the order expression is counted a second time and the
			// declared variables get +2.
			exprVisitor.process(operator.getExpression());
			increaseReferenceCountsTwice(operator.getAllDeclaredVariables());
		}
        // Restore initial parent.
        parent = savedParent;
    }

	/**
	 * An XSource acts like an entrypoint
	 * @see AlgebraVisitor#visit(XSource)
	 */
    public void visit(XSource operator) throws XQueryException
    {
        // Reset maps.
        currentVariableReferenceCounts = new HashMap();
        currentVariableRenames = new ArrayList();

		// Process XQUery over portion of expression now.
		Set extVars = operator.getAllExternalVariables();
		// This is an entry point: the maps are fresh and every external variable starts at 2.
		increaseReferenceCountsTwice(extVars);
    }

    public void visit(XTag operator) throws XQueryException
    {
        // Reset maps.
        currentVariableReferenceCounts = new HashMap();
        // The maps are fresh and each variable occurrence in the expression counts once.
        currentVariableRenames = new ArrayList();

        // Process expression parts.
		exprVisitor.process(operator.getExpression());
    }

	/**
	 * A delta-transform is a modification operator.
	 * It takes a variable tuple and returns a new variable tuple.
	 * @see AlgebraVisitor#visit(XTransform)
	 */
    public void visit(XTransform operator) throws XQueryException
    {
        // Keep reference to previous parent operator.
        XOperator savedParent = parent;
        // Set this operator to current parent.
        parent = operator;

		// The variables, modify and return children are visited in that order. Their counts are
		// summed and their renames appended in the same order.
		Map totalVarRefCounts = new HashMap();
        List totalVariableRenames = new ArrayList();
        
        XOperator child = operator.getVariablesChild();
		child.accept(this);
		combineReferenceCounts(totalVarRefCounts, currentVariableReferenceCounts);
		combineRenames(totalVariableRenames, currentVariableRenames);

        child = operator.getModifyChild();
		child.accept(this);
		combineReferenceCounts(totalVarRefCounts, currentVariableReferenceCounts);
		combineRenames(totalVariableRenames, currentVariableRenames);

        child = operator.getReturnChild();
		child.accept(this);
		combineReferenceCounts(totalVarRefCounts, currentVariableReferenceCounts);
		combineRenames(totalVariableRenames, currentVariableRenames);

        currentVariableReferenceCounts = totalVarRefCounts;
        currentVariableRenames = totalVariableRenames;
        
        // Restore initial parent.
        parent = savedParent;
    }

    public void visit(XUngroup operator) throws XQueryException
    {
        // Reset maps.
        currentVariableReferenceCounts = new HashMap();
        currentVariableRenames = new ArrayList();

		// The source variable gets +2 in a fresh map.
		increaseReferenceCount(operator.getSourceVariable());
		increaseReferenceCount(operator.getSourceVariable());
    }

	/**
	 * Process the XUpdate operator
	 */
	@Override
	public void visit(XUpdate operator) throws XQueryException
	{
        // Reset maps.
        currentVariableReferenceCounts = new HashMap();
        // The maps are fresh and each variable occurrence in the expression counts once.
        currentVariableRenames = new ArrayList();

        // Process expression parts.
		exprVisitor.process(operator.getExpression());
	}

	/**
	 * @see AlgebraVisitor#visit(XWindow)
	 */
    public void visit(XWindow operator) throws XQueryException
    {
        // Keep reference to previous parent operator.
        XOperator savedParent = parent;
        // Set this operator to current parent.
        parent = operator;

		Map totalVarRefCounts = new HashMap();
        List totalVariableRenames = new ArrayList();

        XOperator child = operator.getChild();
		// This child is not visited. Only its source variable gets +1. With assertions disabled, a
		// child that is not an XUngroup throws ClassCastException at the cast.
		assert child instanceof XUngroup;
       	increaseReferenceCount(((XUngroup) child).getSourceVariable());
        
		child = operator.getStartConditionChild();
		child.accept(this);
		// Each condition's external variables get +2 in that condition's map before it is added to
		// the totals.
		increaseReferenceCountsTwice(child.getAllExternalVariables());
		combineReferenceCounts(totalVarRefCounts, currentVariableReferenceCounts);
		combineRenames(totalVariableRenames, currentVariableRenames);

		// The end condition is optional.
		if (operator.hasEndConditionChild())
		{
			child = operator.getEndConditionChild();
			child.accept(this);
			increaseReferenceCountsTwice(child.getAllExternalVariables());
			combineReferenceCounts(totalVarRefCounts, currentVariableReferenceCounts);
			combineRenames(totalVariableRenames, currentVariableRenames);
		}

        currentVariableReferenceCounts = totalVarRefCounts;
        currentVariableRenames = totalVariableRenames;
        
        // Restore initial parent.
        parent = savedParent;
    }

    private void processQuantifiedExpression(XQuantify operator) throws XQueryException
    {
        // Keep reference to previous parent operator.
        XOperator savedParent = parent;
        // Set this operator to current parent.
        parent = operator;

		// Every branch of a quantified operator must be evaluated and the renames and reference
		// count must be combined. The correct quantification of the environment variables is only
		// made for the deepest branch that produces more than 1 value. This branch contains all
		// variables of all other branches.
        int size = operator.size();
		// multiRefIndex becomes the highest index whose child is multiple. It stays -1 when no
		// child is multiple and is 0 when only child 0 is. Example: three children with child 2 multiple give
		// 2, so children 0 and 1 get their declared variables +2.
		int multiRefIndex = -1;
		for (int i = size - 1; i >= 0; --i)
		{
			int quant = operator.getChild(i).getQuantifier();
			if (quant == Quantifier.ONE_OR_MORE || quant == Quantifier.ZERO_OR_MORE)
			{
				multiRefIndex = i;
				break;
			}
		}
		
		XOperator childI = operator.getChild(0);
       	childI.accept(this);
		// Increase variables in the source of the quantifier if this the only "many" source.
		if (0 < multiRefIndex)
			increaseReferenceCountsTwice(childI.getAllDeclaredVariables());

		// Keep counts.
	    Map totalVarRefCounts = currentVariableReferenceCounts;
        // Child 0's maps serve as the running totals, and later children's counts are added into
        // them.
        List totalVariableRenames = currentVariableRenames;
        for(int i = 1; i < size; i++)
		{
			childI = operator.getChild(i);
			childI.accept(this);
			combineReferenceCounts(totalVarRefCounts, currentVariableReferenceCounts);
			combineRenames(totalVariableRenames, currentVariableRenames);
			// Increase variables in the source of the quantifier if this not the only "many" source.
			if (i < multiRefIndex)
				increaseReferenceCountsTwice(childI.getAllDeclaredVariables());
		}
        // multiRefIndex is negative when no child is multiple, and then the quantifier's external
        // variables get no +2.
        currentVariableReferenceCounts = totalVarRefCounts;
        currentVariableRenames = totalVariableRenames;
		
		// Add variable count from the expression.
        exprVisitor.process(operator.getExpression());

		// [+1] for each external variable of the quantifier operator if this is the only many
		// operator on the last level
		if (multiRefIndex >= 0)
			increaseReferenceCountsTwice(operator.getAllExternalVariables());

        // Restore initial parent.
        parent = savedParent;
    }

    private void addVariable(String varName)
	{
        // An existing count is left as it is. Only an absent variable is set to 0.
        Integer count = (Integer) currentVariableReferenceCounts.get(varName);
        if (count == null)
        {
            currentVariableReferenceCounts.put(varName, new Integer(0));
        }
    }


	/**
	 * Increase the reference count of a variable with 1.
	 * @param varName the name of the variable
	 */
	private void increaseReferenceCount(String varName)
	{
		// A variable seen for the first time ends at 1.
		addVariable(varName);
		Integer count = (Integer) currentVariableReferenceCounts.get(varName);
		currentVariableReferenceCounts.put(varName, new Integer(count.intValue() + 1));
	}

	private void combineReferenceCounts(Map varRefCounts, Map combVarRefCounts)
    {
        // The second map is added into the first, which is changed while the second is not.
        // Example: {a:1} plus {a:2, b:1} gives {a:3, b:1}.
        for (Iterator it = combVarRefCounts.keySet().iterator(); it.hasNext();)
        {
            Object var = it.next();
            Integer refCount = (Integer) varRefCounts.get(var);
            if (refCount == null)
            {
                varRefCounts.put(var, combVarRefCounts.get(var));
            }
            else
            {
                // Variable is already in hand. Add reference counts from both hands.
	            Integer value = new Integer(((Integer) combVarRefCounts.get(var)).intValue() + refCount.intValue());
	            varRefCounts.put(var, value);
            }
        }
    }
    
    private void combineRenames(List varRenames, List combVarRenames)
    {
        // The lists are appended, so the order of the arguments decides the order in which
        // processRenames folds them.
        varRenames.addAll(combVarRenames);
    }

	/**
	 * Double the values of a set of variables.
	 * This is used inside a join if the right site produces more output
	 * items than the environment variables in the output are doubled, since
	 * every output is the result of an input.
	 * @param vars The variables
	 */
	private void increaseReferenceCountsTwice(Set vars)
	{
		// Each variable in the set gets +2.
		Iterator it = vars.iterator();
		while (it.hasNext())
		{
			String var = (String) it.next();
			increaseReferenceCount(var);
			increaseReferenceCount(var);
		}
	}
				
    private void addRename(String newName, String originalName)
    /**
     * postcondition: newName (whose reference count will be 0) will point to the (counts of) originalName
     */
    {
    	currentVariableRenames.add(new VariableRename(newName, originalName));
    }
    
    private void specialRootTreatment(XOperator root)
    {
        // Each case casts root to a fixed class, so a kind code must match that class or a
        // ClassCastException follows. The root's result variable gets +1 because no operator above
        // it in this plan adds one.
        switch(root.getOperatorKind()) {
        case XOperator.XEVERY:
            increaseReferenceCount(((XEvery)root).getTargetVariable());
            break;
        case XOperator.XSOME:
            increaseReferenceCount(((XSome)root).getTargetVariable());
            break;
        case XOperator.XSEQUENCE:
            increaseReferenceCount(((XSequence)root).getTargetVariable());
            break;
        case XOperator.XIF:
            increaseReferenceCount(((XIf)root).getTargetVariable());
            break;
        case XOperator.XFUNCTION:
            increaseReferenceCount(((XFunction)root).getTargetVariable());
            break;
        case XOperator.XRETURN:
        	// No count is added for this kind.
        	break;
        case XOperator.XSOURCE:
        	// This kind must declare exactly one variable. With none, it.next() throws
        	// NoSuchElementException.
        	Iterator it = root.getAllDeclaredVariables().iterator();
        	increaseReferenceCount((String) it.next());
        	assert ! it.hasNext();
        	break;
        default:
            assert false : "Operator should not be root";
            
        }
    }

    private void processRenames()
    {
        // Renames are walked from last to first. Operators add their rename after visiting their
        // child, so outer renames sit later in the list and are folded first, and a chain carries
        // counts down to the deepest name. Example: counts {c:1} with renames [b to a, c to b]: c
        // to b gives b=1, then b to a gives a=1.
        for (int i = currentVariableRenames.size() - 1; i >=0; i--)
        {
            VariableRename varren = (VariableRename) currentVariableRenames.get(i);
            // A rename whose new name has no count is skipped. Otherwise the original name gets
            // its own count plus the new name's, e.g. 3 + 2 = 5, and the new name keeps its entry.
            Integer newCount = (Integer) currentVariableReferenceCounts.get(varren.newName);
            if (newCount == null)
                continue;
            Integer count = (Integer) currentVariableReferenceCounts.get(varren.originalName);
            if (count != null) 
	            newCount = new Integer(count.intValue() + newCount.intValue());
            currentVariableReferenceCounts.put(varren.originalName, newCount);
        }
        // Clearing keeps the same renames from being folded again by a later call.
        currentVariableRenames.clear();
    }

    /**
     * Looks up the XDeclare operator of the plan passed to
     * {@link #process(XOperator,PlanPrepareContext)} and, for every prolog variable it declares,
     * passes its reference count to the planPrepareContext.
     */
    private void processGlobalVariables(XOperator root)
    {
    	XDeclare xdeclare = XDeclare.findXDeclare(root);
    	if (xdeclare == null)
    		return;
    	Iterator iter = xdeclare.getAllDeclaredVariables().iterator();
    	while (iter.hasNext())
    	{
    		String targetVariable = (String) iter.next();
			// Only prolog variables are passed on to the context.
			if (xdeclare.getVariable(targetVariable).isProlog())
			{
				Integer count = (Integer) currentVariableReferenceCounts.get(targetVariable);
				planPrepareContext.increaseReferenceCount(targetVariable, count);
			}
    	}
    }
    
    class VariableRename {
        String newName;
        String originalName;
        
        VariableRename(String newName, String originalName)
        {
        	this.newName = newName;
        	this.originalName = originalName;
        }
    };

    /**
     * Expression visitor used during a full expression visit of
     * operators of the pics algebra. 
     */
	class ExprVariableReferenceCountVisitor extends ExprAllVisitor
	{
		private List vars;

		private ExprVariableReferenceCountVisitor()
		{
		}
		
		public void process(Expression expr) throws XQueryException
		{
			// The list is reset on each call, so getVariables covers only the last expression.
			vars = new ArrayList();
			expr.accept(this);
		}
		
		public List getVariables()
		{
			return vars;
		}

		public void visit(VarName expression) throws XQueryException
		{
			super.visit(expression);
			// Counts are keyed by the local part only. The assertion expects no prefix.
			String var = expression.getName().getLocalPart();
			assert(expression.getName().getPrefix() == null);

			// Each occurrence is listed, so duplicates are kept.
			vars.add(var);

			// This writes into the enclosing visitor's current map, so that map must be set before
			// process is called.
			increaseReferenceCount(var);
		}
	}
}
