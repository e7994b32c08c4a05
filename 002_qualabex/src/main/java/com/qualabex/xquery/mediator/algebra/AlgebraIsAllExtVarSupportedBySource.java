/*
 * Decides whether a source can take the external variables used by an operator tree or by one
 * expression. The two public entry points work the same way. A source that supports every XQuery
 * expression is accepted at once. Otherwise the variables are narrowed to those that cannot be
 * inlined for the source, and only those are checked. For an operator tree, the nested pre-order
 * visitor walks the tree, skipping operators already assigned to the source, and checks each
 * expression that mentions one of those variables. For a single expression, each use is checked
 * directly. Each check compares the use's adjusted type with SourceId.supports and accepts a
 * failure only for variables used in SQL updates.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* Static helper methods to determine whether a source can handle the types
* of the external variables used in the expressions of an operator tree or an expression.
*
* @see SourceId
*/
public class AlgebraIsAllExtVarSupportedBySource {
	/**
	* Determines whether source <I>sourceId</I> supports all external variables of the
	* subtree rooted at <I>operator</I>.
	*
	* @param operator The root operator of the expressions that need to be checked.
	* @param sourceId The identification of the source.
	* @param algebra The algebra with root <I>operator</I>.
	* @param algebraPrepareContext A prepare context.
	* @param variableToSourceIdMapping A mapping from variable names to source identifiers.
	* @return Whether source <I>sourceId</I> supports all external variables of <I>operator</I>.
	* @throws XQueryException Thrown when the check fails.
	*/
	public static boolean isAllExtVarSupportedBySource(final XOperator operator,
													   final SourceId sourceId,
													   final Algebra algebra,
													   final AlgebraPrepareContext algebraPrepareContext,
													   final Map variableToSourceIdMapping) throws XQueryException
	{
		// These preconditions hold only when assertions are enabled: the subtree must have
		// external variables, the source must be a real source other than SOURCEID_NONE and
		// SOURCEID_BUILTIN_XQUERY, and the variable-to-source mapping must not be empty.
		assert operator != null;
		assert !operator.getAllExternalVariables().isEmpty();
		assert sourceId != null;
		assert sourceId != SourceId.SOURCEID_NONE;
		assert sourceId != SourceId.SOURCEID_BUILTIN_XQUERY;
		assert algebra != null;
		assert algebraPrepareContext != null;
		assert variableToSourceIdMapping != null;
		assert !variableToSourceIdMapping.isEmpty();
		
		final boolean isSupported;
		
		// Every external variable of the subtree is checked here; callers that need only some of
		// them use the overload below with an explicit subset.
		final Set allExternalVariables = operator.getAllExternalVariables();
		isSupported = isAllExtVarSupportedBySource(operator, allExternalVariables, sourceId, algebra,
				algebraPrepareContext, variableToSourceIdMapping);
		return isSupported;
	}
	
	/**
	* Idem to isAllExtVarSupportedBySource(XOperator operator, SourceId sourceId, Algebra algebra,
	* AlgebraPrepareContext algebraPrepareContext, Map variableToSourceIdMapping)
	* but only for the set of variables allExternalVariables
	*
	* @see AlgebraIsAllExtVarSupportedBySource#isAllExtVarSupportedBySource(XOperator operator,
	*		SourceId sourceId, Algebra algebra, AlgebraPrepareContext algebraPrepareContext, Map variableToSourceIdMapping)
	*/
	public static boolean isAllExtVarSupportedBySource(final XOperator operator,
													   final Set allExternalVariables,
													   final SourceId sourceId,
													   final Algebra algebra,
													   final AlgebraPrepareContext algebraPrepareContext,
													   final Map variableToSourceIdMapping) throws XQueryException
	{
		assert operator != null;
		assert !operator.getAllExternalVariables().isEmpty();
		assert allExternalVariables != null;
		assert !allExternalVariables.isEmpty();
		// The subset must come from the operator's own external variables, because the visitor
		// asserts the same relation again on the root it walks.
		assert operator.getAllExternalVariables().containsAll(allExternalVariables);
		assert sourceId != null;
		assert sourceId != SourceId.SOURCEID_NONE;
		assert sourceId != SourceId.SOURCEID_BUILTIN_XQUERY;
		assert algebra != null;
		assert algebraPrepareContext != null;
		assert variableToSourceIdMapping != null;
		assert !variableToSourceIdMapping.isEmpty();

		final boolean isSupported;
		
		// A source that supports all XQuery expressions never needs the inlining or type checks,
		// so the result is true whatever the variables' types are.
		if (AlgebraUtil.isSupportedBySource(algebraPrepareContext, sourceId)) {
			// all expressions for a source that supports all XQuery expressions can be
			// evaluated
			isSupported = true;
		} else {
			// determine all variables that do not allow inlining for the source
			final Set allExternalVariablesInliningNotAllowed =
				getAllVariablesInliningNotAllowed(allExternalVariables,
												  sourceId,
												  algebra,
												  algebraPrepareContext,
												  variableToSourceIdMapping);
			// Only variables that cannot be inlined are type-checked; for example, with variables
			// {a, b} where a may be inlined and b may not, only the uses of b are examined, and
			// with no such variables the tree is accepted without being walked.
			if (!allExternalVariablesInliningNotAllowed.isEmpty()) {
				// check the expressions of the operator tree that use these variables
				final AlgebraIsAllExternalVariablesSupportedBySource visitor =
					new AlgebraIsAllExternalVariablesSupportedBySource();
				// The visitor gets only the non-inlinable subset, so operators whose expressions
				// mention only inlinable variables fail its overlap test and are not checked.
				isSupported = visitor.isAllExternalVariablesSupportedBySource(algebraPrepareContext,
																			  algebra,
																			  operator,
																			  allExternalVariablesInliningNotAllowed,
																			  sourceId);
				
			} else {
				// all variables support inlining for the source
				isSupported = true;
			}
		}
		return isSupported;
	}
	
	/**
	* Determines whether source <I>sourceId</I> supports the types of the variables
	* <I>allExternalVariables</I> as used in expression <I>expression</I>.
	*
	* @see Expression
	*/
	public static boolean isAllExtVarSupportedBySource(final Expression expression,
														final Set allExternalVariables,
														final SourceId sourceId,
														final Algebra algebra,
														final AlgebraPrepareContext algebraPrepareContext,
														final Map variableToSourceIdMapping) throws XQueryException
	{
		assert expression != null;
		assert allExternalVariables != null;
		assert !allExternalVariables.isEmpty();
		// Unlike the operator overload, the precondition here is that every given variable occurs
		// in the expression itself.
		assert ExprGetAllVariableNames.getVariableNames(expression).containsAll(allExternalVariables);
		assert sourceId != null;
		assert sourceId != SourceId.SOURCEID_NONE;
		assert sourceId != SourceId.SOURCEID_BUILTIN_XQUERY;
		assert algebra != null;
		assert algebraPrepareContext != null;
		assert variableToSourceIdMapping != null;
		assert !variableToSourceIdMapping.isEmpty();

		final boolean isSupported;
		
		if (AlgebraUtil.isSupportedBySource(algebraPrepareContext, sourceId)) {
			// all expressions for a source that supports all XQuery expressions can be
			// evaluated
			isSupported = true;
		} else {
			// determine all variables that do not allow inlining for the source
			final Set allExternalVariablesInliningNotAllowed =
				getAllVariablesInliningNotAllowed(allExternalVariables,
												  sourceId,
												  algebra,
												  algebraPrepareContext,
												  variableToSourceIdMapping);
			if (!allExternalVariablesInliningNotAllowed.isEmpty()) {
				// check expressions
				isSupported = isAllXQTypeSupportedBySource(expression,
														   allExternalVariablesInliningNotAllowed,
														   sourceId,
														   algebra,
														   algebraPrepareContext);
			} else {
				// all variables support inlining for the source
				isSupported = true;
			}
		}
		return isSupported;
	}
	
	/**
	 * Returns a new set holding those input variables for which AlgebraIsInliningAllowed says no;
	 * the set may be empty, which the callers treat as full support.
	 */
	private static Set getAllVariablesInliningNotAllowed(final Set allVariables,
														 final SourceId sourceId,
														 final Algebra algebra,
														 final AlgebraPrepareContext algebraPrepareContext,
														 final Map variableToSourceIdMapping) throws XQueryException
	{
		assert allVariables != null;
		assert !allVariables.isEmpty();
		assert sourceId != null;
		assert sourceId != SourceId.SOURCEID_NONE;
		assert sourceId != SourceId.SOURCEID_BUILTIN_XQUERY;
		assert algebra != null;
		assert algebraPrepareContext != null;
		assert variableToSourceIdMapping != null;
		assert !variableToSourceIdMapping.isEmpty();

		// The set is sized from the input because at most every variable ends up in it.
		final Set allVariablesInliningNotAllowed = AlgebraUtil.getVarSet(allVariables.size());
		final Iterator it = allVariables.iterator();
		while (it.hasNext()) {
			// The sets hold plain local names as Strings, which is what
			// isAllXQTypeSupportedBySource compares against each VarName's local part.
			final String variable = (String) it.next();
			if (!AlgebraIsInliningAllowed.isInliningAllowed(variable, sourceId, algebra, algebraPrepareContext, variableToSourceIdMapping)) {
				final boolean isAdded = allVariablesInliningNotAllowed.add(variable);
				// The input is a Set, so its elements are distinct and each add to the fresh
				// result set succeeds.
				assert isAdded;
			}
		}
		return allVariablesInliningNotAllowed;
	}
	
	/**
	 * Looks at every VarName use in the expression and ignores uses of variables outside the set;
	 * returns false at the first use whose type the source rejects, and true when all pass or none
	 * match.
	 */
	private static boolean isAllXQTypeSupportedBySource(final Expression expression,
														final Set allExternalVariables,
														final SourceId sourceId,
														final Algebra algebra,
														final AlgebraPrepareContext algebraPrepareContext) throws XQueryException
	{
		assert expression != null;
		assert !allExternalVariables.isEmpty();
		assert sourceId != SourceId.SOURCEID_NONE;
		assert sourceId != SourceId.SOURCEID_BUILTIN_XQUERY;
		
		final Set allVarNames = ExprGetAllVariableNames.getVarNameExpressions(expression);
		final Iterator it = allVarNames.iterator();
		while (it.hasNext()) {
			final VarName varName = (VarName) it.next();
			// Matching uses only the local part of the variable name, so the namespace of the name
			// plays no part here.
			if (allExternalVariables.contains(varName.getName().getLocalPart())) {
				XQType xqtype = varName.getXQTypeOrNone();
				assert xqtype != null;
				// work on a copy so that the type of the variable itself is not changed
				// by the quantifier of this usage
				xqtype = (XQType) xqtype.clone();
				// The occurrence is taken from this particular use through AlgebraUtil, so two
				// uses of the same variable can be checked with different quantifiers.
				final int quantifier = AlgebraUtil.getQuantifierVariable(varName, xqtype, algebraPrepareContext.getStaticContext());
				xqtype.setOccurrence(quantifier);
				// The type is reduced after the occurrence is set, so supports() sees the combined
				// type rather than the raw declared one.
				xqtype = ExprUtil.reduce(xqtype);
				
				final String name = varName.getName().getLocalPart();
				// Each use is checked on its own, so one rejected use of a variable is enough to
				// make the whole expression unsupported.
				if (!isXQTypeSupportedBySource(name, xqtype, sourceId, algebra, algebraPrepareContext)) {
					return false;
				}
			}
		}
		return true;
	}
	
	private static boolean isXQTypeSupportedBySource(final String variable,
													 final XQType xqtype,
													 final SourceId sourceId,
													 final Algebra algebra,
													 final AlgebraPrepareContext algebraPrepareContext) throws XQueryException
	{
		assert variable != null;
		assert xqtype != null;
		assert sourceId != SourceId.SOURCEID_NONE;
		assert sourceId != SourceId.SOURCEID_BUILTIN_XQUERY;
		assert algebra != null;
		assert algebraPrepareContext != null;

		boolean isSupported = true;
		
		// A type the source supports is accepted without looking at SQL updates at all.
		if (!SourceId.supports(sourceId, xqtype, algebraPrepareContext)) {
			// an unsupported type is still accepted if the variable is used in a SQL update
			final Set allVariablesSqlUpdate = AlgebraUtil.getAllVariablesSqlUpdate(algebra);
			if (!isUsedInSqlUpdate(variable, xqtype, allVariablesSqlUpdate)) {
				isSupported = false;
			}
		}
		return isSupported;
	}
	
	/**
	 * Membership is by variable name only; the type argument is used just to assert that such
	 * variables have element types.
	 */
	private static boolean isUsedInSqlUpdate(final String variable,
											 final XQType xqtype,
											 final Set allVariablesSqlUpdate)
	{
		assert variable != null;
		assert xqtype != null;
		assert allVariablesSqlUpdate != null;
		
		if (allVariablesSqlUpdate.contains(variable)) {
			// A variable used in a SQL update is expected to be element-typed, which is why its
			// otherwise unsupported type is let through.
			assert xqtype.isElement();
			return true;
		}
		return false;
	}
	
	/**
	* A helper class that visits the operators of a subtree in pre order to determine
	* whether source <I>sourceId</I> supports the types of the given external variables
	* in the expressions of the operators that are not already assigned to that source.
	*
	* @see AlgebraPreOrderVisitor
	*/
	private static class AlgebraIsAllExternalVariablesSupportedBySource extends AlgebraPreOrderVisitor {
		/**
		 * These fields are filled by isAllExternalVariablesSupportedBySource before each walk and
		 * read by the visit methods, so an instance serves one check at a time.
		 */
		private AlgebraPrepareContext algebraPrepareContext;
		private Algebra algebra;
		private Set allExternalVariables;
		private SourceId sourceId;
		/**
		 * This is the running verdict of the walk; it starts true and, once false, stops further
		 * descent and further expression checks.
		 */
		private boolean isSupported;
		
		/**
		* Default constructor.
		*/
		private AlgebraIsAllExternalVariablesSupportedBySource() {
		}
		
		private boolean isAllExternalVariablesSupportedBySource(final AlgebraPrepareContext algebraPrepareContext,
																final Algebra algebra,
																final XOperator root,
																final Set allExternalVariables,
																final SourceId sourceId) throws XQueryException
		{
			assert algebraPrepareContext != null;
			assert algebra != null;
			assert root != null;
			assert !root.getAllExternalVariables().isEmpty();
			assert allExternalVariables != null;
			assert !allExternalVariables.isEmpty();
			assert root.getAllExternalVariables().containsAll(allExternalVariables);
			assert sourceId != null;
			assert sourceId != SourceId.SOURCEID_NONE;
			assert sourceId != SourceId.SOURCEID_BUILTIN_XQUERY;
			
			this.allExternalVariables = allExternalVariables;
			this.sourceId = sourceId;
			
			// The verdict is reset before the walk because the visit methods only ever turn it
			// from true to false.
			isSupported = true;
			this.algebraPrepareContext = algebraPrepareContext;
			this.algebra = algebra;
			// accept dispatches back into the visit methods below; the verdict is read only after
			// the whole walk returns.
			root.accept(this);
			
			return isSupported;
		}
		
		public void visit(final XEvaluate operator) throws XQueryException {
			// Most visit methods assert the verdict is still true on entry, which holds because
			// parents stop visiting children once it turns false.
			assert isSupported;
			
			// An operator already assigned to this source is skipped along with its whole subtree,
			// since returning here also prevents descent into its children.
			if (!isCheckNeeded(operator)) {
				return;
			}
			
			final Expression expression = operator.getExpression();
			// The expression is checked only when its variables overlap the set;
			// isAllXQTypeSupportedBySource then filters the individual uses again.
			if (!SetUtility.intersectIsEmpty(operator.getExpressionVariables(), allExternalVariables)) {
				isSupported = isAllXQTypeSupportedBySource(expression, allExternalVariables, sourceId, algebra, algebraPrepareContext);
			}
		}
		
		public void visit(final XEvery operator) throws XQueryException {
			assert isSupported;
			
			if (!isCheckNeeded(operator)) {
				return;
			}
			
			// Children are visited first through the superclass, and the operator's own expression
			// is checked only if the whole subtree passed.
			super.visit(operator);
			if (isSupported) {
				final Expression expression = operator.getExpression();
				if (!SetUtility.intersectIsEmpty(operator.getExpressionVariables(), allExternalVariables)) {
					isSupported = isAllXQTypeSupportedBySource(expression, allExternalVariables, sourceId, algebra, algebraPrepareContext);
				}
			}
		}
		
		public void visit(final XDJoin operator) throws XQueryException {
			// The join visitors have no entry assertion and instead test the verdict before each
			// child, so the right child is skipped once the left one fails.
			if (!isCheckNeeded(operator)) {
				return;
			}
			
			if (isSupported) {
				operator.getLeftChild().accept(this);
			}
			if (isSupported) {
				operator.getRightChild().accept(this);
			}
		}
		
		public void visit(final XFunction operator) throws XQueryException {
			assert isSupported;
			
			if (!isCheckNeeded(operator)) {
				return;
			}
			
			final Expression expression = operator.getExpression();
			if (!SetUtility.intersectIsEmpty(operator.getExpressionVariables(), allExternalVariables)) {
				isSupported = isAllXQTypeSupportedBySource(expression, allExternalVariables, sourceId, algebra, algebraPrepareContext);
			}
		}
		
		public void visit(final XIf operator) throws XQueryException {
			assert isSupported;
			
			if (!isCheckNeeded(operator)) {
				return;
			}
			
			// The else branch is visited only if the then branch passed, and the condition
			// expression is checked last.
			operator.getThenChild().accept(this);
			if (isSupported) {
				operator.getElseChild().accept(this);
			}
			if (isSupported) {
				final Expression expression = operator.getExpression();
				if (!SetUtility.intersectIsEmpty(operator.getExpressionVariables(), allExternalVariables)) {
					isSupported = isAllXQTypeSupportedBySource(expression, allExternalVariables, sourceId, algebra, algebraPrepareContext);
				}
			}
		}
		
		public void visit(final XJoin operator) throws XQueryException {
			if (!isCheckNeeded(operator)) {
				return;
			}
			
			if (isSupported) {
				operator.getLeftChild().accept(this);
			}
			if (isSupported) {
				operator.getRightChild().accept(this);
			}
		}
		
		public void visit(final XSelect operator) throws XQueryException {
			assert isSupported;
			
			if (!isCheckNeeded(operator)) {
				return;
			}
			
			// As with the other unary operators, the subtree is checked before the operator's own
			// expression.
			super.visit(operator);
			if (isSupported) {
				final Expression expression = operator.getExpression();
				if (!SetUtility.intersectIsEmpty(operator.getExpressionVariables(), allExternalVariables)) {
					isSupported = isAllXQTypeSupportedBySource(expression, allExternalVariables, sourceId, algebra, algebraPrepareContext);
				}
			}
		}
		
		public void visit(final XSequence operator) throws XQueryException {
			assert isSupported;
			
			if (!isCheckNeeded(operator)) {
				return;
			}
			
			final int size = operator.size();
			// The loop stops at the first child that makes the verdict false, leaving later
			// children unvisited.
			for (int i = 0; i < size && isSupported; i++) {
				operator.getChild(i).accept(this);
			}
		}
		
		public void visit(final XSome operator) throws XQueryException {
			assert isSupported;
			
			if (!isCheckNeeded(operator)) {
				return;
			}
			
			super.visit(operator);
			if (isSupported) {
				final Expression expression = operator.getExpression();
				if (!SetUtility.intersectIsEmpty(operator.getExpressionVariables(), allExternalVariables)) {
					isSupported = isAllXQTypeSupportedBySource(expression, allExternalVariables, sourceId, algebra, algebraPrepareContext);
				}
			}
		}
		
		public void visit(final XSort operator) throws XQueryException {
			assert isSupported;
			
			if (!isCheckNeeded(operator)) {
				return;
			}
			
			super.visit(operator);
			if (isSupported) {
				final Expression expression = operator.getExpression();
				if (!SetUtility.intersectIsEmpty(operator.getExpressionVariables(), allExternalVariables)) {
					isSupported = isAllXQTypeSupportedBySource(expression, allExternalVariables, sourceId, algebra, algebraPrepareContext);
				}
			}
		}
		
		public void visit(final XSource operator) throws XQueryException {
			assert isSupported;
			
			if (!isCheckNeeded(operator)) {
				return;
			}
			
			final Expression expression = operator.getExpression();
			// Unlike the other operators, XSource tests the overlap against all of its external
			// variables rather than only its expression variables.
			if (!SetUtility.intersectIsEmpty(operator.getAllExternalVariables(), allExternalVariables)) {
				isSupported = isAllXQTypeSupportedBySource(expression, allExternalVariables, sourceId, algebra, algebraPrepareContext);
			}
		}
		
		public void visit(final XTag operator) throws XQueryException {
			assert isSupported;
			
			if (!isCheckNeeded(operator)) {
				return;
			}
			
			final Expression expression = operator.getExpression();
			if (!SetUtility.intersectIsEmpty(operator.getExpressionVariables(), allExternalVariables)) {
				isSupported = isAllXQTypeSupportedBySource(expression, allExternalVariables, sourceId, algebra, algebraPrepareContext);
			}
		}
		
		public void visit(final XUngroup operator) throws XQueryException {
			assert isSupported;
			
			if (!isCheckNeeded(operator)) {
				return;
			}
			
			// XUngroup has no expression to scan, so the declared type of its source variable is
			// checked directly, without any occurrence adjustment from a particular use.
			if (allExternalVariables.contains(operator.getSourceVariable())) {
				final String variable = operator.getSourceVariable();
				final XQType xqtype = operator.getXQTypeSourceVariable();
				isSupported = isXQTypeSupportedBySource(variable, xqtype, sourceId, algebra, algebraPrepareContext);
			}
		}
		
		public void visit(final XUpdate operator) throws XQueryException {
			assert isSupported;
			
			if (!isCheckNeeded(operator)) {
				return;
			}
			
			// An update's expression is checked the same way as a function's: only when it shares
			// variables with the set.
			final Expression expression = operator.getExpression();
			if (!SetUtility.intersectIsEmpty(operator.getExpressionVariables(), allExternalVariables)) {
				isSupported = isAllXQTypeSupportedBySource(expression, allExternalVariables, sourceId, algebra, algebraPrepareContext);
			}
		}
		
		/**
		 * Returns false only for operators that carry SourceInfo with an equal source id;
		 * operators without SourceInfo, or assigned to another source, are checked.
		 */
		private boolean isCheckNeeded(final XOperator operator) {
			assert operator != null;
			
			if (operator.getSourceInfo() != null) {
				final SourceInfo sourceInfo = operator.getSourceInfo();
				if (sourceInfo.getSourceId().equals(sourceId)) {
					return false;
				}
			}
			return true;
		}
	}
}
