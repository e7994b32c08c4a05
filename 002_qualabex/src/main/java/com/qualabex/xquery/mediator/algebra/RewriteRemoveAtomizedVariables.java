package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CastableExpr;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.LeftRightHandSideExpression;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.UnaryExpression;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Two modes, chosen by the algorithm argument. REMOVE_XLET_FNDATA runs a collecting pass and then
 * a rewriting pass over the operator tree. REMOVE_EXPR_FNDATA only unwraps fn:data operands inside
 * expressions.
 */
public class RewriteRemoveAtomizedVariables extends RewriteRule
//
// Rewrite the algebra to remove references to atomized variables
// if every reference to this atomized variable is inside an Evaluate or DJoin
// and wrapped in fn:data
//
{
	//
	// Kind
	//
	public final static int REMOVE_XLET_FNDATA = 1;
	public final static int REMOVE_EXPR_FNDATA = 2;
	
	@Override
	public void rewrite(Algebra algebra, int algorithm) throws XQueryException
	//
	// Algorithm
	// 	REMOVE_XLET_FNDATA
	//	REMOVE_EXPR_FNDATA
	//
	// XLet	$A, $B, $C
	//	XEvaluate	fn:data($C)
	//	XLet	$C
	//		XJoin	$B
	//			Join $B = $A	----> ----> Join $B = $C
	//			--------					---------
	//		XEvaluate	fn:data($B)
	//		XLet	$B
	//			XJoin	$A	--------> 	XJoin	$A
	//				XLet	$A				XLet	$A
	// 					XEvaluate	fn:data($A)	
	
	{
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert algebra.getAlgebraPrepareContext() != null;
		assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
		assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
		assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
		assert algorithm == REMOVE_EXPR_FNDATA
				|| algorithm == REMOVE_XLET_FNDATA;
		
		// When assertions are disabled, any value other than REMOVE_XLET_FNDATA takes the else
		// branch.
		if(algorithm == REMOVE_XLET_FNDATA)
			removeXLetXEvaluateWithFnData(algebra);
		else
			removeExprFnData(algebra);
	}
	
	private void removeExprFnData(Algebra algebra) throws XQueryException
	//
	// Rewrite an Algebra to remove fn:data calls on operands that are atomized anyway
	//
	{
		assert algebra != null;
		assert algebra.getRoot() != null;
		
		XOperator root = algebra.getRoot();
		RewriteRemoveExprFnDataVisitor visitor = new RewriteRemoveExprFnDataVisitor();
		isChanged = visitor.removeExprFnData(root);
	}
	
	private void removeXLetXEvaluateWithFnData(Algebra algebra) throws XQueryException
	//
	// Rewrite an Algebra to remove references to atomized variables
	// if every reference to this atomized variable is inside an Evaluate or DJoin
	// and wrapped in fn:data
	//
    // XLet	$A, $B, $C
	//	XEvaluate	fn:data($C)
	//	XLet	$C
	//		XJoin	$B
	//			Join $B = $A	----> ----> Join $B = $C
	//			--------					---------
	//		XEvaluate	fn:data($B)
	//		XLet	$B
	//			XJoin	$A	--------> 	XJoin	$A
	//				XLet	$A				XLet	$A
	// 					XEvaluate	fn:data($A)	
	// 		
	{
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert algebra.getAllVariablesUsedOnce() != null;
		assert algebra.getAlgebraPrepareContext() != null;
		assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
		
		XOperator root = algebra.getRoot();
		AlgebraGetAllVariablesToReplaceOrRedeclareVisitor variablesVisitor = new AlgebraGetAllVariablesToReplaceOrRedeclareVisitor();
		// Collection must finish before any rewriting starts, because the rewriter acts only on
		// the variables this pass put into its two maps.
		boolean isFound = variablesVisitor.getAllVariablesToReplaceOrRedeclare(root, algebra.getAllVariablesUsedOnce());
		
		if(isFound)
		{
			Map allVariablesToReplace = variablesVisitor.allVariablesToReplace;
			Map allVariablesToRedeclare = variablesVisitor.allVariablesToRedeclare;
			RewriteRemoveAtomizedVariablesVisitor rewriteVisitor = new RewriteRemoveAtomizedVariablesVisitor();
			isChanged = rewriteVisitor.rewrite(algebra, algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator(), allVariablesToReplace, allVariablesToRedeclare);
			// isFound means at least one map has an entry, which the rewriter asserts. The
			// collector and the rewriter stop at the same labeled subtrees, so the rewriter
			// reaches each declaring XLet the collector recorded and sets isChanged there.
			assert isChanged;
			// This is the same root object read before the rewrite; it is set back after being
			// modified in place.
			algebra.setRoot(root);
			// Quantifier and statistics recalculation is requested only when this mode changed the
			// algebra. REMOVE_EXPR_FNDATA leaves both flags untouched.
			isCalculateQuantifiersNeeded = isChanged;
			isUpdateStatisticsNeeded = isChanged;
		}
	}
	
	//
	// REMOVE_EXPR_FNDATA
	//
	private static class RewriteRemoveExprFnDataVisitor extends AlgebraPreOrderSubstituteVisitor
	//
	// This visitor :
	//		- removes fn:data calls on operands that are atomized anyway
	//
	{
		/**
		 * Reset on each call to removeExprFnData. Set when any operator's expression loses an
		 * fn:data call.
		 */
		private boolean isChanged;
		
		private boolean removeExprFnData(XOperator root) throws XQueryException
		//
		// Returns true if the algebra was changed
		// false otherwise
		//
		{
			assert root != null;
			
			isChanged = false;
			root.accept(this);
			return isChanged;
		}
		
		@Override
		public void visit(XDJoin operator) throws XQueryException
		{
			// Children are visited first, so the operator's own expression is rewritten after its
			// whole subtree.
			super.visit(operator);
			
			Expression expression = operator.getExpression();
			// XDJoin and XJoin may carry no expression. The other operators are expected to have
			// one, since removeFnData asserts it is non-null.
			if(expression != null
					&& isRemoveFnDataRequired(operator))
			{
				if(removeFnData(expression))
				{
					// The expression was modified in place; the same object is set back on the
					// operator.
					operator.setExpression(expression);
					isChanged = true;
				}
			}
		}
		
		@Override
		public void visit(XEvaluate operator) throws XQueryException
		{
			super.visit(operator);
			
			Expression expression = operator.getExpression();
			if(isRemoveFnDataRequired(operator))
			{
				if(removeFnData(expression))
				{
					operator.setExpression(expression);
					isChanged = true;
				}	
			}
		}
		
		@Override
		public void visit(XEvery operator) throws XQueryException
		{
			super.visit(operator);
			
			Expression expression = operator.getExpression();
			if(isRemoveFnDataRequired(operator))
			{
				if(removeFnData(expression))
				{
					operator.setExpression(expression);
					isChanged = true;
				}	
			}	
		}
		
		@Override
		public void visit(XIf operator) throws XQueryException
		{
			super.visit(operator);
			
			Expression expression = operator.getExpression();
			if(isRemoveFnDataRequired(operator))
			{
				if(removeFnData(expression))
				{
					operator.setExpression(expression);
					isChanged = true;
				}	
			}	
		}
		
		@Override
		public void visit(XJoin operator) throws XQueryException
		{
			super.visit(operator);
			
			Expression expression = operator.getExpression();
			if(expression != null
					&& isRemoveFnDataRequired(operator))
			{
				if(removeFnData(expression))
				{
					operator.setExpression(expression);
					isChanged = true;
				}
			}
		}
		
		@Override
		public void visit(XSelect operator) throws XQueryException
		{
			super.visit(operator);
			
			Expression expression = operator.getExpression();
			if(isRemoveFnDataRequired(operator))
			{
				if(removeFnData(expression))
				{
					operator.setExpression(expression);
					isChanged = true;
				}
			}
		}
		
		@Override
		public void visit(XSome operator) throws XQueryException
		{
			super.visit(operator);
			
			Expression expression = operator.getExpression();
			if(isRemoveFnDataRequired(operator))
			{
				if(removeFnData(expression))
				{
					operator.setExpression(expression);
					isChanged = true;
				}
			}
		}
		
		private boolean removeFnData(Expression expression) throws XQueryException
		//
		// Returns true if fn:data could be removed from the expression
		// false otherwise
		//
		{
			assert expression != null;
			
			ExprRemoveFnDataVisitor visitor = new ExprRemoveFnDataVisitor();
			boolean isRemoved = visitor.removeFnData(expression);
			return isRemoved;
		}
		
		private boolean isRemoveFnDataRequired(XOperator operator)
		//
		// Returns false if the operator's source is an SQL source
		// true otherwise
		//
		{
			assert operator != null;
			
			// Operators without SourceInfo are rewritten. Only SQL sources keep their fn:data
			// calls.
			boolean isRemoveFnDataRequired = true;
			SourceInfo sourceInfo = operator.getSourceInfo();
			if(sourceInfo != null
					&& sourceInfo.getSourceId().isSql())
				isRemoveFnDataRequired = false;
			
			return isRemoveFnDataRequired;
		}
	}
	
	//
	// REMOVE_XLET_FNDATA
	//
	private static class RewriteRemoveAtomizedVariablesVisitor extends AlgebraPreOrderSubstituteRemoveVisitor
	//
	// This visitor :
	//		- replaces all variable names with an atomized variable from the 
	//		  "allVariablesToReplace" field by the atomized variable
	//		- redeclares an already atomized variable which is declared with a sub-expression 
	//		  by the sub-expression
	//		- remove XLet for which XEvaluateWithFnData is already in the algebra
	//
	{
		private boolean isChanged; 
		
		/**
		 * Maps the name of each variable to remove to the name that replaces it; filled by the
		 * collector.
		 */
		private Map allVariablesToReplace;
		/**
		 * Maps each variable to redeclare to the fn:data argument that will now declare it.
		 */
		private Map allVariablesToRedeclare;
		private Set allVariablesToReplaceKeySet;
		
		private boolean rewrite(Algebra algebra, VarNameGenerator varNameGenerator, 
				Map allVariablesToReplace, Map allVariablesToRedeclare) throws XQueryException
		//
		// Returns true if the algebra was changed
		// false otherwise
		//
		{
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert varNameGenerator != null;
			assert allVariablesToReplace != null;
			assert allVariablesToRedeclare != null;
			assert !allVariablesToReplace.isEmpty() || !allVariablesToRedeclare.isEmpty();
			
			this.algebra = algebra;
			this.varNameGenerator = varNameGenerator;
			isChanged = false;
			// This must match the collector's setting. Otherwise an XLet could be removed while a
			// reference inside a skipped subtree still uses the old name.
			stopAtLabeledSubtree = true; // If one tag had in his subtree, do not rewrite it
			this.allVariablesToReplace = allVariablesToReplace;
			allVariablesToReplaceKeySet = allVariablesToReplace.keySet();
			this.allVariablesToRedeclare = allVariablesToRedeclare;

			XOperator root = algebra.getRoot();
			root.accept(this);
			return isChanged;
		}
		
		@Override
		public void visit(XDJoin operator) throws XQueryException
		{
			Expression expression = operator.getExpression();
			boolean isReplaced = false;
			// Only expressions that mention a variable to replace are touched, so replaceVariables
			// is expected to find at least one.
			if(!SetUtility.intersectIsEmpty(allVariablesToReplaceKeySet, operator.getExpressionVariables()))
			{
				isReplaced = replaceVariables(expression);
				assert isReplaced;
				operator.setExpression(expression);
				// The operator's expression variables are recomputed right after the rename,
				// before its children are visited.
				operator.calculateVariables();
			}
			
			super.visit(operator);
			
			// Recalculation of external variables is flagged only after the children have been
			// visited.
			if(isReplaced)
				recalculateVariablesFlags.setRecalculateAllExternalVariables();
		}
		
		@Override
		public void visit(XEvaluate operator) throws XQueryException
		{
			if(!operator.getExpression().hasMediatorEvaluatePragma())
			{
				Expression expression = operator.getExpression();
				if(!SetUtility.intersectIsEmpty(allVariablesToReplaceKeySet, operator.getExpressionVariables()))
				{
					boolean isReplaced = replaceVariables(expression);
					assert isReplaced;
					
					operator.setExpression(expression);
					operator.calculateVariables();
					recalculateVariablesFlags.setRecalculateAllExternalVariables();
				}
			}
		}
		
		/**
		 * The children of XFunction, XEvaluate and XTag are not visited, which mirrors the
		 * collector.
		 */
		@Override
		public void visit(XFunction operator) throws XQueryException
		{
			Expression expression = operator.getExpression();
			if(!SetUtility.intersectIsEmpty(allVariablesToReplaceKeySet, operator.getExpressionVariables()))
			{
				boolean isReplaced = replaceVariables(expression);
				assert isReplaced;
				
				operator.setExpression(expression);
				operator.calculateVariables();
				recalculateVariablesFlags.setRecalculateAllExternalVariables();
			}
		}
		
		@Override
		public void visit(XIf operator) throws XQueryException
		{
			Expression expression = operator.getExpression();
			boolean isReplaced = false;
			if(!SetUtility.intersectIsEmpty(allVariablesToReplaceKeySet, operator.getExpressionVariables()))
			{
				isReplaced = replaceVariables(expression);
				assert isReplaced;
				operator.setExpression(expression);
				operator.calculateVariables();
			}
			
			super.visit(operator);
			
			if(isReplaced)
				recalculateVariablesFlags.setRecalculateAllExternalVariables();
		}
		
		@Override
		public void visit(XJoin operator) throws XQueryException
		{
			Expression expression = operator.getExpression();
			boolean isReplaced = false;
			if(!SetUtility.intersectIsEmpty(allVariablesToReplaceKeySet, operator.getExpressionVariables()))
			{
				isReplaced = replaceVariables(expression);
				assert isReplaced;
				operator.setExpression(expression);
				operator.calculateVariables();
			}
			
			super.visit(operator);
			
			if(isReplaced)
				recalculateVariablesFlags.setRecalculateAllExternalVariables();
		}
		
		@Override
		public void visit(XLet operator) throws XQueryException
		{
			// There are three cases: the variable is renamed away and its XLet removed, the
			// variable is redeclared by the fn:data argument, or neither applies and the subtree
			// is searched.
			if(allVariablesToReplaceKeySet.contains(operator.getTargetVariable()))
			{
				// References to this variable now use its source's name, so the XLet is dropped
				// and the declared variables above it must be recalculated.
				remove = true;
				isChanged = true;
				recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
			} else if(allVariablesToRedeclare.containsKey(operator.getTargetVariable()))
			{
				// Transform redeclaration of atomized :
				// 	XLet	$C
	            //		----
		        //	XLet	$A, $B, $C
			    //		XOrderBy	ASC
			    //		----
				//	XLet	$A, $B, $C
				// 	XEvaluate	fn:data(concat($A, $B))
				// With redeclaration of the sub-expression :
		        // 	XLet	$A, $B, $C
			    //		XOrderBy	ASC
			    //		----
				//	XOrderBy	ASC
				//	----
				//	XLet	$A, $B, $C
				//	XEvaluate	fn:data($C)
				//	XLet	$C
				// 	XEvaluate	concat($A, $B)
				Expression argument = (Expression)allVariablesToRedeclare.get(operator.getTargetVariable());
				assert argument != null;
				// The collector puts arguments of kind 71 into the replace map, never into the
				// redeclare map.
				assert argument.getExpressionKind() != Expression.VAR_NAME;
				// The XLet is substituted by one that declares the variable with the bare
				// argument, leaving fn:data applied to the new variable.
				substitute =
					AlgebraUtil.createXLetXEvaluateVarQfyCal(operator.getTargetVariable(), argument, varNameGenerator, algebra);
				isChanged = true;
			}  else
			{
				// A substitute produced in the child's subtree must be wrapped by this XLet. The
				// XLet is therefore rebuilt on top of it, fed from the substitute's target
				// variable.
				operator.getChild().accept(this);
				if(substitute != null)
				{
					// The cast below relies on a substitute from a child subtree having operator
					// kind 9.
					assert substitute.getOperatorKind() == XOperator.XRETURN;
					String sourceVariable = ((XReturn)substitute).getTargetVariable();
					substitute =
						AlgebraUtil.createXLetVarQfyCal(operator, sourceVariable, substitute, algebra);
				}
				
				if(recalculateVariablesFlags.isSet())
					operator.calculateVariables();
			}
		}
		
		@Override
		public void visit(XRename operator) throws XQueryException
		{
			operator.getChild().accept(this);
			
			if(substitute != null)
			{
				assert substitute.getOperatorKind() == XOperator.XRETURN;
				String sourceVariable = ((XReturn)substitute).getTargetVariable();
				substitute = AlgebraUtil.createXRenameVarQfyCal(operator, sourceVariable, substitute, algebra);
			}
			
			if(recalculateVariablesFlags.isSet())
				operator.calculateVariables();
		}
		
		@Override
		public void visit(XReturn operator) throws XQueryException
		{
			// After the children, an XReturn whose target is being replaced is substituted by one
			// that returns the replacing variable over the same child.
			super.visit(operator);
			
			String targetVariable = operator.getTargetVariable(); 
			String variable = (String)allVariablesToReplace.get(targetVariable);
			if(variable != null)
				substitute =
					AlgebraUtil.createXReturnVarQfyCal(variable, operator.getChild(), algebra);
		}
		
		@Override
		public void visit(XSelect operator) throws XQueryException
		{
			Expression expression = operator.getExpression();
			boolean isReplaced = false;
			if(!SetUtility.intersectIsEmpty(allVariablesToReplaceKeySet, operator.getExpressionVariables()))
			{
				isReplaced = replaceVariables(expression);
				assert isReplaced;
				operator.setExpression(expression);
				operator.calculateVariables();
			}
			
			super.visit(operator);
			
			if(isReplaced)
				recalculateVariablesFlags.setRecalculateAllExternalVariables();
		}
		
		@Override
		public void visit(XTag operator) throws XQueryException
		{
			Expression expression = operator.getExpression();
			if(!SetUtility.intersectIsEmpty(allVariablesToReplaceKeySet, operator.getExpressionVariables()))
			{
				boolean isReplaced = replaceVariables(expression);
				assert isReplaced;
				operator.setExpression(expression);
				operator.calculateVariables();
				recalculateVariablesFlags.setRecalculateAllExternalVariables();
			}
		}
		
		private boolean replaceVariables(Expression expression) throws XQueryException
		//
		// Returns true if the expression was replaced
		// false otherwise
		//
		{
			assert expression != null;
			assert expression.getExpressionKind() != Expression.ORDER_BY_CLAUSE;
			assert allVariablesToReplace != null;
			// This holds because callers invoke replaceVariables only after a non-empty
			// intersection with this map's key set.
			assert !allVariablesToReplace.isEmpty();
			
			ExprReplaceVarNameVisitor visitor = new ExprReplaceVarNameVisitor();
			boolean isReplaced = visitor.replace(expression, allVariablesToReplace);
			return isReplaced;
		}
	}
	
	private static class AlgebraGetAllVariablesToReplaceOrRedeclareVisitor extends AlgebraPostOrderVisitor
	//
	// This visitor :
	//		- collects all atomized variables if fn:data is applied to variables 
	// 		  used only once	
	//		- collects all variables to redeclare if fn:data is applied to an expression
	//
	//		  for (qtree/product/component/part.id - (123,234))
	//		  {
	//		    let $orderid$148 := $product$147/order.id
	//		    for (qtree/orderitem/order.id = $orderid$148)
	//		    {
	//		      <COID>
	//		      {
	//			      fn:data($orderid$148)
	//		      }
	//		    </COID>
	//		  }
	//		  XLet	$orderid$148, $product$147
	//		    XLet	$product$147
	//            ---------------------------
	//		    XLet	$orderid$148
	//            ---------------------------
	//            Join $orderid$148 = $unnamed$146.order.id
	//            XEvaluate	fn:data($orderid$148, $orderid$148)
	//
	//			
	{
		private Map allVariablesToReplace;
		private Map allVariablesToRedeclare;
		private Set allAtomizedVariables;  // Only for atomized variables used once
		private Set allVariablesUsedOnce;
		
		private boolean getAllVariablesToReplaceOrRedeclare(XOperator root, Set allVariablesUsedOnce) 
				throws XQueryException
		//
		// Returns true if atomized variables are found
		// false otherwise
		//
		{
			assert root != null;
			assert allVariablesUsedOnce != null;
		
			stopAtLabeledSubtree = true; // If one tag had in his subtree, do not rewrite it
			allVariablesToReplace = new HashMap();
			allAtomizedVariables = new HashSet();
			allVariablesToRedeclare = new HashMap();
			this.allVariablesUsedOnce = allVariablesUsedOnce;
			
			root.accept(this);
			// This return value is the rewriter's precondition: at least one map must have an
			// entry.
			return !allVariablesToReplace.isEmpty() || !allVariablesToRedeclare.isEmpty();
		}
		
		@Override
		public void visit(XDJoin operator) throws XQueryException
		{
			Expression expression = operator.getExpression();
			if(expression != null)
				addAllAtomizedVariables(expression);
			
			super.visit(operator);
		}
		
		@Override
		public void visit(XEvaluate operator) throws XQueryException
		{			
			if(!operator.getExpression().hasMediatorEvaluatePragma())
			{
				Expression expression = operator.getExpression();
				addAllAtomizedVariables(expression);
			}
		}
		
		@Override
		public void visit(XFunction operator) throws XQueryException
		{
			Expression expression = operator.getExpression();
			addAllAtomizedVariables(expression);
		}
		
		@Override
		public void visit(XIf operator) throws XQueryException
		{
			Expression expression = operator.getExpression();
			addAllAtomizedVariables(expression);
				
			// If the XIf's target is atomized, atomization passes to every variable its children
			// declare.
			Set allDeclaredVariablesChildren =
				AlgebraUtil.getAllDeclaredVariablesChildren(operator);
			if(!allDeclaredVariablesChildren.isEmpty())
				updateAllAtomizedVariables(operator.getTargetVariable(), allDeclaredVariablesChildren);
			
			super.visit(operator);
		}
		
		@Override
		public void visit(XJoin operator) throws XQueryException
		{
			Expression expression = operator.getExpression();
			if(expression != null)
				addAllAtomizedVariables(expression);
			
			super.visit(operator);
		}
		
		@Override
		public void visit(XLet operator) throws XQueryException
		{
			// The target must already be in allAtomizedVariables. Its references therefore have to
			// be visited before its declaring XLet.
			if(isXLetWithFnDataToRemove(operator))
			{
				XEvaluate child = (XEvaluate)operator.getChild();
				Expression argument = getArgument(child);
				
				// For an argument of kind 71, the target is renamed to that single external
				// variable. For any other argument, which may depend on several variables, the
				// target is kept and redeclared by the argument, as shown in the rewriter's XLet
				// comment.
				if(argument.getExpressionKind() == Expression.VAR_NAME)
				{
					assert operator.getAllExternalVariables().size() == 1;
					String variable = (String)operator.getAllExternalVariables().iterator().next();
					allVariablesToReplace.put(operator.getTargetVariable(), variable);
				} else
					allVariablesToRedeclare.put(operator.getTargetVariable(), argument);
			 } else
			 {
				// When the XLet stays, its target's atomized status moves to its source before the
				// child is visited. When it is removed, the child holding fn:data is not visited
				// at all.
				updateAllAtomizedVariables(operator.getTargetVariable(), operator.getSourceVariable());
			
			 	operator.getChild().accept(this);
			 }
		}

		@Override
		public void visit(XSelect operator) throws XQueryException
		{
			Expression expression = operator.getExpression();
			addAllAtomizedVariables(expression);
			
			super.visit(operator);
		}
		
		@Override
		public void visit(XSequence operator) throws XQueryException
		{
			Set allDeclaredVariablesChildren =
				AlgebraUtil.getAllDeclaredVariablesChildren(operator);
			if(!allDeclaredVariablesChildren.isEmpty())
				updateAllAtomizedVariables(operator.getTargetVariable(), allDeclaredVariablesChildren);
			
			super.visit(operator);
		}
		
		@Override
		public void visit(XTag operator) throws XQueryException
		{
			Expression expression = operator.getExpression();
			addAllAtomizedVariables(expression);
		}
		
		private Expression getArgument(XEvaluate operator)
		{
			assert operator != null;
			assert ExprUtil.isFnData(operator.getExpression());
			
			FunctionCall functionCall = (FunctionCall)operator.getExpression();
			assert functionCall.hasArguments();
			assert functionCall.getArguments().size() == 1;
			return functionCall.getArguments().get(0); 
		}
		
		private void addAllAtomizedVariables(Expression expression) throws XQueryException
		{
			assert expression != null;
			assert expression.getExpressionKind() != Expression.ORDER_BY_CLAUSE;
			
			Set allAtomizedVariables = getAllAtomizedVariables(expression);
			Iterator it = allAtomizedVariables.iterator();
			while(it.hasNext())
			{
				// Add only atomized variables used once
				String variable = (String)it.next();
				// Variables used more than once are never collected, so their declaring XLet is
				// never removed or redeclared.
				if(allVariablesUsedOnce.contains(variable))
					this.allAtomizedVariables.add(variable);
			}
		}
		
		private void updateAllAtomizedVariables(String targetVariable, Set allSourceVariables)
		{
			assert targetVariable != null;
			assert allSourceVariables != null;
			assert !allSourceVariables.isEmpty();
			// The source variables must not already be atomized, and the target must not be among
			// them. Otherwise addAll would report no change.
			assert SetUtility.intersectIsEmpty(this.allAtomizedVariables, allSourceVariables);
			assert allSourceVariables.contains(targetVariable) == false;
			
			// Example: with {$C} collected and an operator targeting $C whose children declare $A
			// and $B, the set becomes {$A, $B}. Other variables are untouched.
			if(allAtomizedVariables.contains(targetVariable))
			{
				boolean isRemoved = allAtomizedVariables.remove(targetVariable);
				assert isRemoved;
				boolean isChanged = allAtomizedVariables.addAll(allSourceVariables);
				assert isChanged;
			}
		}
		
		private void updateAllAtomizedVariables(String targetVariable, String sourceVariable)
		{
			assert targetVariable != null;
			assert sourceVariable != null;
			// Must never occurred
			assert targetVariable.compareTo(sourceVariable) != 0;
			
			// Example: with {$B} collected and XLet $B fed from $A, the set becomes {$A}. If the
			// target is not atomized, nothing changes.
			if(allAtomizedVariables.contains(targetVariable))
			{
				boolean isRemoved = allAtomizedVariables.remove(targetVariable);
				assert isRemoved;
				boolean isAdded = allAtomizedVariables.add(sourceVariable);
				assert isAdded;
			}
		}
		
		private Set getAllAtomizedVariables(Expression expression) throws XQueryException
		//
		// Returns the names of the variables referenced in the expression
		// at places where their value is atomized
		//
		// fn:data($A)	--> [$A]
		// fn:data($B) + fn:data($C)	--> [$B, $C]
		//
		{
			assert expression != null;
			
			ExprGetAllAtomizedVariablesVisitor visitor = new ExprGetAllAtomizedVariablesVisitor();
			return visitor.getAllAtomizedVariables(expression);
		}
		
		private boolean isXLetWithFnDataToRemove(XLet operator)
		//
		// Returns true if the XLet has no type declaration, declares its variable
		// by fn:data and the variable is only referenced atomized
		// false otherwise
		//
		//	XLet	$C
		//	XEvaluate	fn:data($C)
		//
		{
			assert operator != null;
			
			boolean remove = false;
			// All three must hold: there is no type declaration, the child is an XEvaluate over
			// fn:data, and every reference to the target was collected as atomized.
			if(!operator.hasTypeDeclaration()
					&& AlgebraUtil.isXEvaluateWithFnData(operator.getChild())
					&& allAtomizedVariables.contains(operator.getTargetVariable()))
			{
				XEvaluate child = (XEvaluate)operator.getChild();
				
				// Do not remove fn:data on mediator evaluate pragma because
				// the query rewriting will not be able to inline them		
				if(!child.getExpression().hasMediatorEvaluatePragma())
					remove = true;
			}
			
			return remove;
		}
	}
	
	//
	// Expression visitor
	//
	
	private static class ExprReplaceVarNameVisitor extends ExprAllVisitor
	//
	// Replace each VarName if in the map
	//
	{
		private boolean isReplaced;
		private Map allVariablesToReplace;
		
		private boolean replace(Expression expression, Map allVariablesToReplace) throws XQueryException
		//
		// Returns true if the Expression is replaced,
		// false otherwise
		//
		{
			assert expression != null;
			assert allVariablesToReplace != null;
			
			isReplaced = false;
			this.allVariablesToReplace = allVariablesToReplace;
			expression.accept(this);
			return isReplaced;
		}
		
		@Override
		public void visit(VarName expression) throws XQueryException
		{
			// Variables are matched by local part only, the same key the collector stores.
			String oldVariable = expression.getName().getLocalPart();
			
			String newVariable = (String)allVariablesToReplace.get(oldVariable);
			if(newVariable != null)
			{
				QName qname = new QName(newVariable);
				expression.setName(qname);
				// The type and declaration described the old variable, so both are cleared once
				// the name changes.
				expression.setXQType(null);
				expression.setVariableDeclaration(null);
				isReplaced = true;
			}
		}
	}
	
	private static class ExprGetAllAtomizedVariablesVisitor extends ExprAllVisitor
	//
	// This visitor collects all expression values that can be atomized variables
	//
	// $A/a/b/c	--> []
	// $D + $E	--> ["D", "E"]
	// $F	--> ["F"]
	//
	{
		private Set allAtomizedVariables;
		
		private Set getAllAtomizedVariables(Expression expression) throws XQueryException
		{
			assert expression != null;
			
			allAtomizedVariables = new HashSet();
			expression.accept(this);
			return allAtomizedVariables;
		}
		
		@Override
		public void visit(CastableExpr expression) throws XQueryException
		//
		// A castable expression always returns a boolean, so
		// the compiler does not needs to collect all atomized
		// variables
		//
		{
			// A castable expression whose operand has kind 71 contributes nothing. Any other
			// operand is searched.
			if(expression.getExpression().getExpressionKind() == Expression.VAR_NAME)
				return;
			
			super.visit(expression);
		}
		
		@Override
		public void visit(AndExpr expression) throws XQueryException
		//
		// Atomized variables cannot be collected because
		// it could be atomized to their boolean value for example
		//
		// $A and $B	--> []
		//
		{
			// Operands of kind 71 are skipped; other operands are still searched for nested
			// atomized variables.
			if(expression.getLeftHandSide().getExpressionKind() != Expression.VAR_NAME)
				expression.getLeftHandSide().accept(this);
			if(expression.getRightHandSide().getExpressionKind() != Expression.VAR_NAME)
				expression.getRightHandSide().accept(this);
		}
		
		@Override
		public void visit(CompDocConstructor expression) throws XQueryException
		//
		// Transformed to any items, so the compiler does not
		// need to collect atomized variables
		//
		{
		}
		
		@Override
		public void visit(CompElemConstructor expression) throws XQueryException
		//
		// Transformed to any nodes so
		// only the name can be an atomized variable
		//
		{
			expression.getName().accept(this);
		}
		
		@Override
		public void visit(ComparisonExpr expression) throws XQueryException
		//
		// Node comparisons do not atomize their operands
		//
		// $A is $B	--> []
		//
		{
			// For value and general comparisons, both operands are searched.
			if(expression.isNodeComparison())
				return;
			
			super.visit(expression);
		}
		
		@Override
		public void visit(DirElemConstructor expression) throws XQueryException
		//
		// Only the attributes are visited, the content is not collected
		//
		// <a>{$A}</a>	--> []
		// <a b="{$C}"></a>	--> ["C"]
		//
		{
			if(expression.hasAttributes())
				expression.getAttributes().accept(this);
		}
		
		@Override
		public void visit(FunctionCall expression) throws XQueryException
		//
		// Only arguments passed to parameters of atomic type are visited
		//
		// fn:concat($A)	--> ["A"]
		//
		{
			// Argument i is checked against parameter i of the resolved declaration. Arguments for
			// parameters without an atomic type are never searched.
			FunctionDecl functionDecl = ExprUtil.getFunctionDecl(expression);
			if(expression.hasArguments())
			{
				for(int i = 0 ; i < expression.getArguments().size() ; i++)
				{
					XQType xqtype = functionDecl.getParameters().get(i).getXQTypeOrNone();
					if(xqtype.isAtomicType())
						expression.getArguments().get(i).accept(this);
				}
			}
		}
		
		@Override
		public void visit(IntersectExceptExpr expression) throws XQueryException
		//
		// Atomized variables cannot be collected because
		// only nodes are returned so what to do with atomized value
		//
		// $A intersect $B	--> []
		// $B except $C	--> []
		//
		{
			if(expression.getLeftHandSide().getExpressionKind() != Expression.VAR_NAME)
				expression.getLeftHandSide().accept(this);
			if(expression.getRightHandSide().getExpressionKind() != Expression.VAR_NAME)
				expression.getRightHandSide().accept(this);
		}
		
		@Override
		public void visit(InstanceofExpr expression) throws XQueryException
		//
		// Atomization is done but the value is returned in a boolean
		//
		// $A instance of xs:integer	--> []
		//
		{
			if(expression.getExpression().getExpressionKind() == Expression.VAR_NAME)
				return;
			
			super.visit(expression);
		}
		
		@Override
		public void visit(OrExpr expression) throws XQueryException
		//
		// Atomized variables cannot be collected because
		// it could be atomized to their boolean value for example
		//
		// $A or $B	--> []
		//
		{
			if(expression.getLeftHandSide().getExpressionKind() != Expression.VAR_NAME)
				expression.getLeftHandSide().accept(this);
			if(expression.getRightHandSide().getExpressionKind() != Expression.VAR_NAME)
				expression.getRightHandSide().accept(this);
		}
		
		@Override
		public void visit(PathExpr expression) throws XQueryException
		//
		// No atomized variables can be collected,
		// because if it is the last step and not an
		// axis step, the compiler could infer another type
		// other than node
		//
		// $s/pStart	--> []
		//
		{
		}
		
		@Override
		public void visit(TreatExpr expression) throws XQueryException
		//
		// Atomized variables cannot be collected because
		// the compiler does not know the type statically
		//
		// $A treat as xs:integer	--> []
		//
		{
		}
		
		@Override
		public void visit(UnionExpr expression) throws XQueryException
		//
		// Atomized variables cannot be collected because
		// only nodes are returned so what to do with atomized value
		//
		// $A | $B	--> []
		//
		{
			if(expression.getLeftHandSide().getExpressionKind() != Expression.VAR_NAME)
				expression.getLeftHandSide().accept(this);
			if(expression.getRightHandSide().getExpressionKind() != Expression.VAR_NAME)
				expression.getRightHandSide().accept(this);
		}
		
		@Override
		public void visit(VarName expression) throws XQueryException
		//
		// $A	--> ["A"]
		//
		{
			// Every variable reached here is collected; the enclosing visit methods decide which
			// places are reached.
			allAtomizedVariables.add(expression.getName().getLocalPart());
		}
	}
	
	private static class ExprRemoveFnDataVisitor extends ExprAllVisitor
	//
	// This visitor removes fn:data calls used as operands of arithmetic,
	// value comparisons, casts and function arguments
	//
	{
		private boolean isChanged;
		
		private boolean removeFnData(Expression expression) throws XQueryException
		//
		// Returns true if the Expression is changed
		// false otherwise
		//
		{
			assert expression != null;
			
			isChanged = false;
			expression.accept(this);
			return isChanged;
		}
		
		@Override
		public void visit(AdditiveExpr expression) throws XQueryException
		{
			// The operands are visited first, so fn:data nested deeper is removed before the
			// operands themselves are unwrapped. Example: fn:data($A) + 1 becomes $A + 1.
			super.visit(expression);
			
			visitLeftRightHandSideExpression(expression);
		}
		
		@Override
		public void visit(CastExpr expression) throws XQueryException
		{
			super.visit(expression);
			
			visitUnaryExpression(expression);
		}
		
		@Override
		public void visit(ComparisonExpr expression) throws XQueryException
		{
			// Here the operands are unwrapped before descending, so the visit continues into the
			// bare arguments instead of the fn:data calls.
			if(!expression.isNodeComparison())
				visitLeftRightHandSideExpression(expression);
			
			super.visit(expression);
		}
		
		@Override
		public void visit(FunctionCall expression) throws XQueryException
		{
			super.visit(expression);
			
			// Arguments of fn:boolean keep fn:data because the effective boolean value of a node
			// differs from that of its atomized value. For example, an element with empty content
			// is true, while its data "" is false.
			if(!ExprUtil.isFnBoolean(expression)
					&& expression.hasArguments())
			{
				ExpressionList args = expression.getArguments();
				for(int i = 0 ; i < args.size() ; i++)
				{
					Expression arg = args.get(i);
					if(ExprUtil.isFnData(arg))
					{
						arg = getArgument((FunctionCall)arg);
						// Only an fn:data call at the top of an argument is unwrapped. Deeper
						// calls are handled by the super.visit above.
						args.set(i, arg);
						isChanged = true;
					}
				}
			}
		}
		
		@Override
		public void visit(MultiplicativeExpr expression) throws XQueryException
		{
			super.visit(expression);
			
			visitLeftRightHandSideExpression(expression);
		}
		
		private void visitLeftRightHandSideExpression(LeftRightHandSideExpression expression)
			throws XQueryException
		//
		// Replace fn:data(arg) operands by arg
		//
		{
			assert expression != null;
			
			Expression leftHandSide = expression.getLeftHandSide();
			Expression rightHandSide = expression.getRightHandSide();
			
			if(ExprUtil.isFnData(leftHandSide))
			{
				Expression argument = getArgument((FunctionCall)leftHandSide);
				expression.setLeftHandSide(argument);
				isChanged = true;
			}
			if(ExprUtil.isFnData(rightHandSide))
			{
				Expression argument = getArgument((FunctionCall)rightHandSide);
				expression.setRightHandSide(argument);
				isChanged = true;
			}
		}
		
		private void visitUnaryExpression(UnaryExpression expression) throws XQueryException
		//
		// Replace a fn:data(arg) operand by arg
		//
		{
			assert expression != null;
			
			Expression argument = expression.getExpression();
			if(ExprUtil.isFnData(argument))
			{
				Expression newArgument = getArgument((FunctionCall)argument);
				expression.setExpression(newArgument);
				isChanged = true;
			}
		}
		
		private Expression getArgument(FunctionCall functionCall)
		{
			assert functionCall != null;
			assert ExprUtil.isFnData(functionCall);
			
			// Only the first argument is taken; the argument count is not checked here.
			Expression argument = functionCall.getArguments().get(0);
			assert argument != null;
			return argument;
		}
	}
}
