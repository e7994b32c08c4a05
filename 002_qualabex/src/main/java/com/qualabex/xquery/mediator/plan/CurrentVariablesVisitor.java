/*
 * Walks an algebra operator tree and collects, into one shared set, every variable that the
 * operators declare, bind or use in their expressions, then gives each variable a number. process
 * clears the set and starts the walk with root.accept(this). Each visit method recurses into
 * whichever children it chooses and adds that operator's own variable sets. The returned map gives
 * each distinct variable a consecutive Integer position starting at 0.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.algebra.AlgebraVisitor;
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
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class CurrentVariablesVisitor implements AlgebraVisitor
{
    /**
     * Holds state that the visit calls share during one process run. Because it is a Set, a
     * variable met at several operators is stored once.
     */
    Set currentVariables;

    /**
     * Positions follow the HashSet's iteration order, not the order of the tree walk. For example,
     * three distinct variables gathered from anywhere in the tree map to 0, 1 and 2 in some order.
     * A tree that contributes no variables yields an empty map.
     */
    Map process(XOperator root) throws XQueryException
    {

        // Making a new set here, before the walk, keeps variables from an earlier process call out
        // of this mapping.
        currentVariables = new HashSet();
        root.accept(this);
        int pos = 0;
        Map variableMapping = new HashMap(currentVariables.size());
        for (Iterator it = currentVariables.iterator(); it.hasNext(); )
            variableMapping.put(it.next(), new Integer(pos++));

        return variableMapping;
    }

    /**
     * Treated as a leaf: no children are visited, and only the declared variables are added. A
     * null set adds nothing, as in the other visit methods.
     */
    public void visit(XDeclare operator) throws XQueryException
    {
        Set exprVars = operator.getAllDeclaredVariables();
        if (exprVars != null)
            this.currentVariables.addAll(exprVars);
    }

    /**
     * Visits the left child, then adds the join's own expression variables, then visits the right
     * child.
     */
    public void visit(XDJoin operator) throws XQueryException
    {
        operator.getLeftChild().accept(this);
        Set exprVars = operator.getExpressionVariables();
        if (exprVars != null)
            this.currentVariables.addAll(exprVars);
        operator.getRightChild().accept(this);
    }

    public void visit(XEvaluate operator) throws XQueryException
    {
        Set exprVars = operator.getExpressionVariables();
        if (exprVars != null)
            this.currentVariables.addAll(exprVars);
    }

    /**
     * Visits every child by index before adding the operator's expression variables. XSome below
     * does the same.
     */
    public void visit(XEvery operator) throws XQueryException
    {
        int size = operator.size();
        for (int i = 0; i < size; i++)
            operator.getChild(i).accept(this);

        Set exprVars = operator.getExpressionVariables();
        if (exprVars != null)
            this.currentVariables.addAll(exprVars);
    }

    public void visit(XFunction operator) throws XQueryException
    {
        Set exprVars = operator.getExpressionVariables();
        if (exprVars != null)
            this.currentVariables.addAll(exprVars);
    }

    /**
     * Only the then and else children are visited; the operator's own expression variables are
     * added after both.
     */
    public void visit(XIf operator) throws XQueryException
    {
        operator.getThenChild().accept(this);
        operator.getElseChild().accept(this);
        Set exprVars = operator.getExpressionVariables();
        if (exprVars != null)
            this.currentVariables.addAll(exprVars);
    }

    public void visit(XJoin operator) throws XQueryException
    {
        operator.getLeftChild().accept(this);
        Set exprVars = operator.getExpressionVariables();
        if (exprVars != null)
            this.currentVariables.addAll(exprVars);
        operator.getRightChild().accept(this);
    }

    /**
     * Contributes no variables of its own and only passes the walk on to its child, like XProject,
     * XRename and XReturn.
     */
    public void visit(XLet operator) throws XQueryException
    {
        operator.getChild().accept(this);
    }

    /**
     * Visits both sides but adds no expression variables for the outer join itself.
     */
    public void visit(XOuterJoin operator) throws XQueryException
    {
        operator.getLeftChild().accept(this);
        operator.getRightChild().accept(this);
    }

    public void visit(XProject operator) throws XQueryException
    {
        operator.getChild().accept(this);
    }

    public void visit(XRename operator) throws XQueryException
    {
        operator.getChild().accept(this);
    }

    public void visit(XReturn operator) throws XQueryException
    {
        operator.getChild().accept(this); 
    }

    public void visit(XSelect operator) throws XQueryException
    {
        operator.getChild().accept(this);
        Set exprVars = operator.getExpressionVariables();
        if (exprVars != null)
            this.currentVariables.addAll(exprVars);
    }

    /**
     * Only recurses; the sequence adds no variables of its own.
     */
    public void visit(XSequence operator) throws XQueryException
    {
        int size = operator.size();
        for (int i = 0; i < size; i++)
            operator.getChild(i).accept(this);
    }

    public void visit(XSome operator) throws XQueryException
    {
        int size = operator.size();
        for (int i = 0; i < size; i++)
            operator.getChild(i).accept(this);

        Set exprVars = operator.getExpressionVariables();
        if (exprVars != null)
            this.currentVariables.addAll(exprVars);
    }

    /**
     * Visits the child first, then adds the sort's expression variables.
     */
    public void visit(XSort operator) throws XQueryException
    {
        operator.getChild().accept(this);
        Set exprVars = operator.getExpressionVariables();
        if (exprVars != null)
            this.currentVariables.addAll(exprVars);
    }

    /**
     * A source is a leaf; it contributes its external variables, and a null set means it has none.
     */
    public void visit(XSource operator) throws XQueryException {
        Set set = operator.getAllExternalVariables();
        if (set == null)
            return;
            
        this.currentVariables.addAll(set);
    }

    public void visit(XTag operator) throws XQueryException
    {
        Set exprVars = operator.getExpressionVariables();
        if (exprVars != null)
            this.currentVariables.addAll(exprVars);
    }

    /**
     * Visits the variables, modify and return children in that order and adds nothing itself.
     */
    public void visit(XTransform operator) throws XQueryException {
         operator.getVariablesChild().accept(this);
         operator.getModifyChild().accept(this);
         operator.getReturnChild().accept(this);
    }

    /**
     * Adds only the source variable and does not walk any child.
     */
    public void visit(XUngroup operator) throws XQueryException {
        this.currentVariables.add(operator.getSourceVariable());
   }

    /**
     * Adds only the update's expression variables; no children are visited.
     */
    public void visit(XUpdate operator) throws XQueryException {
        Set exprVars = operator.getExpressionVariables();
        if (exprVars != null)
            this.currentVariables.addAll(exprVars);
    }

    /**
     * The target variable is always added. Each optional start or end binding is added only when
     * its has-check is true, so unused bindings stay out of the set. The start condition child is
     * always visited; the end condition child is visited only when present.
     */
    public void visit(XWindow operator) throws XQueryException {
        operator.getChild().accept(this);
        currentVariables.add(operator.getTargetVariable());
        if (operator.hasStartItem()) currentVariables.add(operator.getStartItem());
        if (operator.hasStartItemPosition()) currentVariables.add(operator.getStartItemPosition());
        if (operator.hasStartNextItem()) currentVariables.add(operator.getStartNextItem());
        if (operator.hasStartPreviousItem()) currentVariables.add(operator.getStartPreviousItem());
        if (operator.hasEndItem()) currentVariables.add(operator.getEndItem());
        if (operator.hasEndItemPosition()) currentVariables.add(operator.getEndItemPosition());
        if (operator.hasEndNextItem()) currentVariables.add(operator.getEndNextItem());
        if (operator.hasEndPreviousItem()) currentVariables.add(operator.getEndPreviousItem());
        operator.getStartConditionChild().accept(this);
        if (operator.hasEndConditionChild()) operator.getEndConditionChild().accept(this);
    }

}
