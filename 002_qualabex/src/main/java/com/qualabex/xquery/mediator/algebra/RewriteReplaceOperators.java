/*
 * Rewrites an algebra's operator tree using one of nineteen algorithms, selected by the integer
 * code passed to rewrite. For each code, rewrite calls a private method that builds a dedicated
 * nested visitor and runs it over the root. That method then copies the visitor's result into the
 * inherited isChanged, isCalculateQuantifiersNeeded and isUpdateStatisticsNeeded flags. Most
 * visitors replace operators through the inherited substitute field and set flags that say which
 * variable sets must be recomputed. Several of them turn an XRename or XLet into an XDJoin of an
 * XLet and an XUngroup, using fresh names from the shared generator. The small pattern, replace
 * and remove visitors at the end serve the larger rewrites.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own besides the flags inherited from RewriteRule, which rewrite resets on
 * each call. Every algorithm builds a new visitor instance per call, so no traversal state carries
 * over from one call to the next.
 */
public class RewriteReplaceOperators
		extends RewriteRule
{
	/**
	 * Algorithm codes accepted by rewrite. The values 1 to 19 are distinct and each has exactly
	 * one case in the switch, so adding a code means adding a constant, an entry in the assertion
	 * below and a case.
	 */
	public static final int REPLACE_XUNGROUP = 1;
	public static final int REPLACE_XLET_BY_XRENAME = 2;
	public static final int REPLACE_XDJOIN = 3;
	public static final int REPLACE_XRENAME_BY_XLET = 4;
	public static final int REPLACE_ROOT_CHILDREN = 5;
	public static final int REPLACE_XLET_XRETURN_XLET_XUNGROUP = 6;
	public static final int REPLACE_XRETURN_XRENAME_LEAF = 7;
	public static final int REPLACE_XRETURN_XLET_LEAF = 8;
	public static final int REPLACE_XRENAME = 9;
	public static final int REPLACE_XQUANTIFY = 10;
	public static final int REPLACE_XRENAME_POSVARTYPEDECL = 11;
	public static final int REPLACE_XRENAME_XFUNCTION = 12;
	public static final int REPLACE_SATISFIES_CONDITION = 13;
	public static final int REPLACE_CONSECUTIVE_XSELECT = 14;
	public static final int REPLACE_EMPTY_UPDATE = 15;
	public static final int REPLACE_XLET_COPY = 16;
	public static final int REPLACE_VARIABLE_XSELECT = 17;
	public static final int REPLACE_XLET_XRETURN_XLET = 18;
	public static final int REPLACE_XSELECT_ANDEXPR = 19;

	public RewriteReplaceOperators()
	{
	}

	/**
	 * Asserts that the algebra has a root, a prepare context, a variable name generator, a static
	 * context and a type visitor, then dispatches on algorithm. Several cases first check counters
	 * on the algebra and skip the visitor when nothing of the relevant kind exists, which leaves
	 * both reset flags false. An unknown code reaches default, which only asserts, so with
	 * assertions disabled the call does nothing.
	 */
	public void rewrite(
			Algebra algebra,
			int algorithm)
			throws XQueryException
	{
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert algebra.getAlgebraPrepareContext() != null;
		assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
		assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
		assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
		assert (algorithm == REPLACE_XLET_BY_XRENAME)
				|| (algorithm == REPLACE_XUNGROUP)
				|| (algorithm == REPLACE_XDJOIN)
				|| (algorithm == REPLACE_XRENAME_BY_XLET)
				|| (algorithm == REPLACE_ROOT_CHILDREN)
				|| (algorithm == REPLACE_XLET_XRETURN_XLET_XUNGROUP)
				|| (algorithm == REPLACE_XRETURN_XRENAME_LEAF)
				|| (algorithm == REPLACE_XRETURN_XLET_LEAF)
				|| (algorithm == REPLACE_XRENAME)
				|| (algorithm == REPLACE_XQUANTIFY)
				|| (algorithm == REPLACE_XRENAME_POSVARTYPEDECL)
				|| (algorithm == REPLACE_XRENAME_XFUNCTION)
				|| (algorithm == REPLACE_SATISFIES_CONDITION)
				|| (algorithm == REPLACE_CONSECUTIVE_XSELECT)
				|| (algorithm == REPLACE_EMPTY_UPDATE)
				|| (algorithm == REPLACE_XLET_COPY)
				|| (algorithm == REPLACE_VARIABLE_XSELECT)
				|| (algorithm == REPLACE_XLET_XRETURN_XLET)
				|| (algorithm == REPLACE_XSELECT_ANDEXPR);

		AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
		// Captured once; only the positional-variable and variable-select cases hand the bare root
		// to their visitor, while every other case passes the whole algebra.
		XOperator root = algebra.getRoot();

		// Set the default for all rewrite rules.
		isChanged = false;
		isCalculateQuantifiersNeeded = false;

		VarNameGenerator varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
		assert varNameGenerator != null;

		switch (algorithm)
		{
			case REPLACE_XUNGROUP:
				// replaceXUngroup and its visitor assert both of these conditions, so this guard
				// keeps the assertions from failing on an algebra without ungroups or without
				// used-once variables.
				if (algebra.getNrOfUngroup() > 0 && !algebra.getAllVariablesUsedOnce().isEmpty())
				{
					replaceXUngroup(algebra);
				}
				break;

			case REPLACE_XLET_BY_XRENAME:
				// Runs with no guard; the visitor changes nothing when no XDJoin has an
				// XLet/XReturn pattern on its left that feeds a right-hand XRename.
				replaceXLetByXRename(algebra, algebra.getAllVariablesUsedOnce());
				break;

			case REPLACE_XDJOIN:
				replaceXDJoin(algebra);
				break;

			case REPLACE_XRENAME_BY_XLET:
				replaceXRenameByXLet(algebra, varNameGenerator);
				break;

			case REPLACE_ROOT_CHILDREN:
				rewriteReplaceRootChildren(algebra, varNameGenerator);
				break;

			case REPLACE_XLET_XRETURN_XLET_XUNGROUP:
				replaceXLetXReturnXLetXUngroup(algebra);
				break;

			case REPLACE_XRETURN_XRENAME_LEAF:
				replaceXReturnXRenameLeaf(algebra);
				break;

			case REPLACE_XRETURN_XLET_LEAF:
				replaceXReturnXLetLeaf(algebra);
				break;

			case REPLACE_XRENAME:
				replaceXRename(algebra, varNameGenerator);
				break;

			case REPLACE_XQUANTIFY:
				if (algebra.getNrOfQuantifiedExpressions() > 0)
				{
					replaceXQuantify(algebra, varNameGenerator);
				}
				break;

			case REPLACE_XRENAME_POSVARTYPEDECL:
				// Positional variables and type declarations are the only triggers for this
				// rewrite. The XML stream setting is passed on because it decides whether the
				// visitor applies its extra node-type checks.
				if (algebra.getNrOfPositionalVariables() > 0 || algebra.getNrOfTypeDeclarations() > 0)
				{
					replaceXRenamePosVarTypeDecl(root, varNameGenerator, algebra.getAllVariablesUsedOnce(), algebraPrepareContext.getXMLStream());
				}
				break;

			case REPLACE_XRENAME_XFUNCTION:
				if (algebra.getNrOfSqlAdapterExtension() > 0)
				{
					replaceXRenameXFunction(algebra);
				}
				break;

			case REPLACE_SATISFIES_CONDITION:
				if (algebra.getNrOfQuantifiedExpressions() > 0)
				{
					replaceSatisfiesCondition(algebra, varNameGenerator, algebraPrepareContext.getTypeVisitor());
				}
				break;

			case REPLACE_CONSECUTIVE_XSELECT:
				// Merging needs two selects stacked on each other, so this case requires more than
				// one select, while the other select-based cases require only one.
				if (algebra.getNrOfSelects() > 1)
				{
					replaceConsecutiveXSelect(algebra);
				}
				break;

			case REPLACE_EMPTY_UPDATE:
				// Expects exactly one algebra expression.
				assert algebraPrepareContext.getNrOfAlgebras() == 1;
				// Only SQL delete and update calls can be turned into empty sequences, so without
				// them the type mapping is not computed at all.
				if (algebra.getNrOfSqlDelete() > 0 || algebra.getNrOfSqlUpdate() > 0)
				{
					replaceEmptyUpdates(algebra, varNameGenerator, algebraPrepareContext);
				}
				break;

			case REPLACE_XLET_COPY:
				if (algebra.getNrOfTransform() > 0)
				{
					replaceXLetCopy(algebra, varNameGenerator);
				}
				break;

			case REPLACE_VARIABLE_XSELECT:
				if (algebra.getNrOfSelects() > 0)
				{
					// This visitor takes only the root; it needs neither the algebra nor the
					// generator because it only rewrites expressions inside existing XSelects.
					replaceVariableXSelect(root);
				}
				break;

			case REPLACE_XLET_XRETURN_XLET:
				replaceXLetXReturnXLet(algebra);
				break;

			case REPLACE_XSELECT_ANDEXPR:
				if (algebra.getNrOfSelects() > 0)
				{
					replaceXSelectAndExpr(algebra);
				}
				break;

			default:
				assert false;
		}
	}

	/**
	 * No later quantifier pass is requested because the visitor itself recalculates quantifiers on
	 * the new left operator, the retyped XEvaluate, its XRename and the join.
	 */
	private void replaceXLetByXRename(
			Algebra algebra,
			Set allVariablesUsedOnce)
			throws XQueryException
	{
		assert algebra != null;
		assert allVariablesUsedOnce != null;

		RewriteReplaceXLetByXRenameVisitor visitor;

		visitor = new RewriteReplaceXLetByXRenameVisitor();

		isChanged = visitor.rewrite(algebra, allVariablesUsedOnce);
		isCalculateQuantifiersNeeded = false;
	}

	/**
	 * Both follow-up flags take the visitor's own change flag. Moving a definition under another
	 * XRename or XLet changes both the quantifiers and the operator mix.
	 */
	private void replaceXUngroup(Algebra algebra)
			throws XQueryException
	{
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert algebra.getAlgebraPrepareContext() != null;
		assert algebra.getNrOfUngroup() > 0;
		assert algebra.getAllVariablesUsedOnce() != null;
		assert !algebra.getAllVariablesUsedOnce().isEmpty();

		RewriteReplaceXUngroupVisitor visitor;

		visitor = new RewriteReplaceXUngroupVisitor();

		isChanged = visitor.rewrite(algebra);
		isCalculateQuantifiersNeeded = visitor.isChanged;
		isUpdateStatisticsNeeded = visitor.isChanged;
	}

	/**
	 * The XDJoin visitor recalculates the quantifiers of the operators it builds, so no separate
	 * quantifier pass is requested.
	 */
	private void replaceXDJoin(Algebra algebra)
			throws XQueryException
	{
		assert algebra != null;

		RewriteReplaceXDJoinVisitor visitor;

		visitor = new RewriteReplaceXDJoinVisitor();

		isChanged = visitor.rewrite(algebra);
		isCalculateQuantifiersNeeded = false;
	}

	/**
	 * Turning ONE-quantified XRenames into XLets changes the operator kinds, so statistics follow
	 * the visitor's change flag while quantifiers need no later pass.
	 */
	private void replaceXRenameByXLet(
			Algebra algebra,
			VarNameGenerator varNameGenerator)
			throws XQueryException
	{
		assert algebra != null;
		assert varNameGenerator != null;

		RewriteReplaceXRenameByXLetVisitor visitor;

		visitor = new RewriteReplaceXRenameByXLetVisitor();

		isChanged = visitor.rewrite(algebra, varNameGenerator);
		isCalculateQuantifiersNeeded = false;
		isUpdateStatisticsNeeded = visitor.isChanged;
	}

	/**
	 * Statistics are marked for update on every call, even when the visitor wraps nothing.
	 */
	private void rewriteReplaceRootChildren(
			Algebra algebra,
			VarNameGenerator varNameGenerator)
			throws XQueryException
	{
		assert algebra != null;
		assert varNameGenerator != null;

		XOperator root = algebra.getRoot();
		assert root != null;

		RewriteReplaceRootChildrenVisitor visitor;

		visitor = new RewriteReplaceRootChildrenVisitor();

		isChanged = visitor.rewrite(algebra, varNameGenerator);
		isCalculateQuantifiersNeeded = false;
		isUpdateStatisticsNeeded = true;
	}

	/**
	 * The inner XLet and XReturn disappear from the tree, so statistics need updating only when a
	 * pattern was collapsed.
	 */
	private void replaceXLetXReturnXLetXUngroup(Algebra algebra)
			throws XQueryException
	{
		assert algebra != null;

		RewriteReplaceXLetXReturnXLetXUngroupVisitor visitor;

		visitor = new RewriteReplaceXLetXReturnXLetXUngroupVisitor();

		isChanged = visitor.rewrite(algebra);
		isCalculateQuantifiersNeeded = false;
		isUpdateStatisticsNeeded = isChanged;
	}

	private void replaceXLetXReturnXLet(Algebra algebra)
			throws XQueryException
	{
		assert algebra != null;

		RewriteReplaceXLetXReturnXLetVisitor visitor;

		visitor = new RewriteReplaceXLetXReturnXLetVisitor();

		isChanged = visitor.rewrite(algebra);
		isCalculateQuantifiersNeeded = false;
		isUpdateStatisticsNeeded = isChanged;
	}

	private void replaceXReturnXRenameLeaf(Algebra algebra)
			throws XQueryException
	{
		assert algebra != null;

		XOperator root = algebra.getRoot();
		RewriteReplaceXReturnXRenameLeafVisitor visitor;

		visitor = new RewriteReplaceXReturnXRenameLeafVisitor();

		// The visitor asserts that the root itself is never substituted and returns the same root,
		// so setting it back leaves the algebra pointing at the same operator.
		root = visitor.rewrite(root);
		algebra.setRoot(root);
		isChanged = visitor.isChanged;
		isCalculateQuantifiersNeeded = false;
		isUpdateStatisticsNeeded = isChanged;
	}

	private void replaceXReturnXLetLeaf(Algebra algebra)
			throws XQueryException
	{
		assert algebra != null;

		XOperator root = algebra.getRoot();
		RewriteReplaceXReturnXLetLeafVisitor visitor;

		visitor = new RewriteReplaceXReturnXLetLeafVisitor();

		root = visitor.rewrite(root);
		algebra.setRoot(root);
		isChanged = visitor.isChanged;
		isCalculateQuantifiersNeeded = false;
		isUpdateStatisticsNeeded = isChanged;
	}

	/**
	 * Unlike the other dispatchers, this one takes the quantifier flag from the visitor, which
	 * raises it only when an unwound XRename had a target type of none.
	 */
	private void replaceXRename(
			Algebra algebra,
			VarNameGenerator varNameGenerator)
			throws XQueryException
	{
		assert algebra != null;
		assert varNameGenerator != null;

		RewriteReplaceXRenameVisitor visitor;

		visitor = new RewriteReplaceXRenameVisitor();

		isChanged = visitor.rewrite(algebra, varNameGenerator);
		isCalculateQuantifiersNeeded = visitor.isCalculateQuantifiersNeeded;
		isUpdateStatisticsNeeded = isChanged;
	}

	private void replaceSatisfiesCondition(
			Algebra algebra,
			VarNameGenerator varNameGenerator,
			TypeVisitor typeVisitor)
			throws XQueryException
	{
		assert algebra != null;
		assert varNameGenerator != null;
		assert typeVisitor != null;

		RewriteReplaceSatisfiesConditionVisitor visitor;

		visitor = new RewriteReplaceSatisfiesConditionVisitor();

		// The type visitor is passed through because fn:boolean wrappers built by the visitor need
		// a result type derived from the wrapped variable's type.
		isChanged = visitor.rewrite(algebra, varNameGenerator, typeVisitor);
		isCalculateQuantifiersNeeded = false;
		isUpdateStatisticsNeeded = isChanged;
	}

	private void replaceXQuantify(
			Algebra algebra,
			VarNameGenerator varNameGenerator)
			throws XQueryException
	{
		assert algebra != null;
		assert varNameGenerator != null;

		RewriteReplaceXQuantifyVisitor visitor;

		visitor = new RewriteReplaceXQuantifyVisitor();

		isChanged = visitor.rewrite(algebra, varNameGenerator);
		isCalculateQuantifiersNeeded = false;
		isUpdateStatisticsNeeded = isChanged;
	}

	private void replaceXRenamePosVarTypeDecl(
			XOperator root,
			VarNameGenerator varNameGenerator,
			Set allVariablesUsedOnce,
			boolean isXMLStreamEnabled)
			throws XQueryException
	{
		assert root != null;
		assert varNameGenerator != null;

		RewriteReplaceXRenamePosVarTypeDeclVisitor visitor;

		visitor = new RewriteReplaceXRenamePosVarTypeDeclVisitor();

		// The root returned by the visitor is ignored; the visitor asserts that no substitute is
		// left for the root, so every change lies below it.
		visitor.rewrite(root, varNameGenerator, allVariablesUsedOnce, isXMLStreamEnabled);
		isChanged = visitor.isChanged;
		isCalculateQuantifiersNeeded = isChanged;
		isUpdateStatisticsNeeded = isChanged;
	}

	private void replaceXRenameXFunction(Algebra algebra)
			throws XQueryException
	{
		assert algebra != null;
		assert algebra.getNrOfSqlAdapterExtension() > 0;

		RewriteReplaceXRenameXFunctionVisitor visitor;

		visitor = new RewriteReplaceXRenameXFunctionVisitor();

		isChanged = visitor.rewrite(algebra);
		isCalculateQuantifiersNeeded = false;
		isUpdateStatisticsNeeded = isChanged;
	}

	private void replaceConsecutiveXSelect(Algebra algebra)
			throws XQueryException
	{
		assert algebra != null;

		RewriteReplaceConsecutiveXSelectVisitor visitor;

		visitor = new RewriteReplaceConsecutiveXSelectVisitor();

		isChanged = visitor.rewrite(algebra);
		isCalculateQuantifiersNeeded = false;
		isUpdateStatisticsNeeded = visitor.isChanged;
	}

	private void replaceVariableXSelect(XOperator root)
			throws XQueryException
	{
		assert root != null;

		RewriteReplaceVariableXSelectVisitor visitor;

		visitor = new RewriteReplaceVariableXSelectVisitor();

		isChanged = visitor.rewrite(root);
		isCalculateQuantifiersNeeded = false;
		isUpdateStatisticsNeeded = visitor.isChanged;
	}

	private void replaceXSelectAndExpr(Algebra algebra)
			throws XQueryException
	{
		assert algebra != null;
		assert algebra.getNrOfSelects() > 0;

		if (algebra.getNrOfSelects() > 0)
		{
			RewriteReplaceXSelectAndExprVisitor visitor;

			visitor = new RewriteReplaceXSelectAndExprVisitor();

			isChanged = visitor.rewrite(algebra);
			isCalculateQuantifiersNeeded = false;
			isUpdateStatisticsNeeded = isChanged;
		}
	}

	/**
	 * The variable-to-type map is computed over the whole tree before the visit. The visitor can
	 * then decide from a variable's static type alone whether the argument of an SQL delete or
	 * update is empty.
	 */
	private void replaceEmptyUpdates(
			Algebra algebra,
			VarNameGenerator varNameGenerator,
			AlgebraPrepareContext algebraPrepareContext)
			throws XQueryException
	{
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert varNameGenerator != null;
		assert algebraPrepareContext != null;

		Map variableToXQTypeMapping;
		// Computed against the current root; operators the visitor adds later are not in this map.
		variableToXQTypeMapping = AlgebraGetVariableToXQTypeMapping.getVariableToXQTypeMapping(algebra.getRoot(),
				algebraPrepareContext);

		RewriteReplaceEmptyUpdatesVisitor visitor;

		visitor = new RewriteReplaceEmptyUpdatesVisitor();

		visitor.rewrite(algebra, varNameGenerator, variableToXQTypeMapping);
		isChanged = visitor.isChanged;
		isCalculateQuantifiersNeeded = isChanged;
		isUpdateStatisticsNeeded = isChanged;
	}

	private void replaceXLetCopy(
			Algebra algebra,
			VarNameGenerator varNameGenerator)
			throws XQueryException
	{
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert varNameGenerator != null;

		RewriteReplaceXLetCopyVisitor visitor;

		visitor = new RewriteReplaceXLetCopyVisitor();

		// Both follow-up flags track the change flag, because the new XDJoin and XUngroup need
		// quantifiers and change the statistics.
		visitor.rewrite(algebra, varNameGenerator);
		isChanged = visitor.isChanged;
		isCalculateQuantifiersNeeded = visitor.isChanged;
		isUpdateStatisticsNeeded = isChanged;
	}

	/**
	 * Matches an XLet without a type declaration whose child is an XReturn. A fresh pattern
	 * visitor then checks that, below that XReturn, the left spine passes at least one XSelect and
	 * ends at an SQL XSource declaring the returned variable with quantifier ONE. Any other
	 * operator kind returns false without a visit.
	 */
	private static boolean isXLetXReturnPattern(XOperator operator)
			throws XQueryException
	{
		if (operator.getOperatorKind() == XOperator.XLET)
		{
			XLet xlet = (XLet)operator;
			if (!xlet.hasTypeDeclaration())
			{
				if (xlet.getChild().getOperatorKind() == XOperator.XRETURN)
				{
					XReturn xreturn = (XReturn)xlet.getChild();
					AlgebraHasXReturnXSelectXSourcePattern visitor;
					visitor = new AlgebraHasXReturnXSelectXSourcePattern();

					return visitor.isPattern(xreturn);
				}
			}
		}

		return false;
	}

	/**
	 * Swaps oldXRename for newXRename by identity inside the subtree at root and returns the
	 * subtree root, which changes when root itself was the old XRename. The helper asserts that
	 * the old operator was found.
	 */
	private static XOperator replaceXRename(
			XOperator root,
			XRename oldXRename,
			XRename newXRename)
			throws XQueryException
	{
		AlgebraReplaceXRenameVisitor visitor;

		visitor = new AlgebraReplaceXRenameVisitor();
		return visitor.replace(root, oldXRename, newXRename);
	}

	/**
	 * XLet counterpart of the XRename swap above; it also matches by identity and asserts a hit.
	 */
	private static XOperator replaceXLet(
			XOperator root,
			XLet oldXLet,
			XLet newXLet)
			throws XQueryException
	{
		AlgebraReplaceXLetVisitor visitor;

		visitor = new AlgebraReplaceXLetVisitor();
		return visitor.replace(root, oldXLet, newXLet);
	}

	/**
	 * Cuts operator out of the subtree that starts at startAt, which must be a different operator,
	 * and returns the new subtree root. The assertion after the visit requires the operator to
	 * have been found; kinds other than XLet, XProject, XRename and XSource fail the helper's own
	 * assertion.
	 */
	private static XOperator removeOperator(
			Algebra algebra,
			XOperator startAt,
			XOperator operator,
			VarNameGenerator varNameGenerator)
			throws XQueryException
	{
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert startAt != null;
		assert operator != null;
		assert operator != startAt;
		assert varNameGenerator != null;

		AlgebraRemoveOperatorVisitor visitor;

		visitor = new AlgebraRemoveOperatorVisitor();

		XOperator newRoot = visitor.remove(algebra, startAt, operator, varNameGenerator);
		assert visitor.isRemoved;

		return newRoot;
	}

	/**
	 * Replaces xlet by an equivalent XRename inside the subtree at startAt and returns that
	 * subtree's possibly new root. The helper recalculates quantifiers of the joins it passes on
	 * the way back.
	 */
	private static XOperator replaceXLetByXRename(
			Algebra algebra,
			XOperator startAt,
			XLet xlet)
			throws XQueryException
	{
		AlgebraReplaceXLetByXRenameVisitor visitor;

		visitor = new AlgebraReplaceXLetByXRenameVisitor();

		XOperator operator = visitor.replaceXLetByXRename(algebra, startAt, xlet);
		assert visitor.isReplaced;

		return operator;
	}

	/**
	 * Retypes a path expression whose first step is a variable reference. All cached types in the
	 * path are reset, the head step gets a clone of xqtype, and the type visitor types the whole
	 * path again. The clone gives the step its own type object rather than the one owned by the
	 * operator that supplied it.
	 */
	private static void type(
			PathExpr pathExpr,
			XQType xqtype,
			TypeVisitor typeVisitor)
			throws XQueryException
	{
		assert pathExpr != null;
		assert xqtype != null;
		assert typeVisitor != null;

		ExprResetXQTypes.resetXQTypes(pathExpr, true);

		ExpressionList steps = pathExpr.getSteps();
		assert steps != null;
		// The first step must be a VarName, otherwise the cast below fails; callers only pass
		// paths checked by the XEvaluate-with-path pattern helpers.
		assert steps.get(0).getExpressionKind() == Expression.VAR_NAME;
		VarName varName = (VarName)steps.get(0);
		varName.setXQType((XQType)xqtype.clone());

		typeVisitor.setNoRetypeFlag(true);
		typeVisitor.typeExpression(pathExpr);
	}

	/**
	 * Rewrites an XDJoin whose left child is an XLet/XReturn pattern and whose right child is an
	 * XLet over an XEvaluate path on that let's variable. When the variable is used once, the join
	 * is wrapped as an XLet over an XReturn over the rewritten join. The isXLetXReturnParent field
	 * carries, from an enclosing XLet to the join below it, the fact that the join is already
	 * wrapped, so the rule does not fire again on its own output.
	 */
	private static class RewriteReplaceXDJoinVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private Algebra algebra;
		private VarNameGenerator generator;
		private boolean isChanged;
		private Set allVariablesUsedOnce;
		/**
		 * Set by visit(XLet) when that let's child is an XReturn directly over an XDJoin, and read
		 * and cleared by the next visit(XDJoin).
		 */
		private boolean isXLetXReturnParent;
		private AlgebraPrepareContext algebraPrepareContext;

		private RewriteReplaceXDJoinVisitor()
		{
		}

		private boolean rewrite(Algebra algebra)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert algebra.getAlgebraPrepareContext() != null;
			assert algebra.getAllVariablesUsedOnce() != null;

			this.algebra = algebra;
			algebraPrepareContext = algebra.getAlgebraPrepareContext();
			generator = algebraPrepareContext.getAlgebraVarNameGenerator();
			isChanged = false;
			allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
			isXLetXReturnParent = false;

			stopAtLabeledSubtree = true;
			XOperator root = algebra.getRoot();
			root.accept(this);

			return isChanged;
		}

		public void visit(XDJoin operator)
				throws XQueryException
		{
			// The flag is saved in a local and cleared before descending, so joins nested below
			// this one do not inherit the parent's wrapping.
			boolean isXLetXReturnParent = this.isXLetXReturnParent;
			this.isXLetXReturnParent = false;
			super.visit(operator);
			// Do not rewrite a join that is already wrapped in an XLet/XReturn.
			if (!isXLetXReturnParent && RewriteReplaceOperators.isXLetXReturnPattern(operator.getLeftChild()))
			{
				// The right child must be an XLet over an XEvaluate with a path expression on
				// targetVariable, which is exactly what createXLetXReturn casts to.
				XLet xlet = (XLet)operator.getLeftChild();
				String targetVariable = xlet.getTargetVariable();

				if (AlgebraUtil.isXLetXEvaluateWithPathExpr(operator.getRightChild(), targetVariable))
				{
					// Only apply the rule when the variable is used
					// only once.
					if (allVariablesUsedOnce.contains(targetVariable))
					{
						// The whole join is replaced by the new XLet parent, which changes the
						// declared variables above it, so every declared variable set is
						// recomputed.
						substitute = createXLetXReturn(operator);
						recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
						isChanged = true;
					}
				}
			}
		}

		public void visit(XLet operator)
				throws XQueryException
		{
			// Only an XLet/XReturn directly over an XDJoin marks the join as already wrapped;
			// deeper joins are not marked.
			if (operator.getChild().getOperatorKind() == XOperator.XRETURN)
			{
				XReturn xreturn = (XReturn)operator.getChild();
				if (xreturn.getChild().getOperatorKind() == XOperator.XDJOIN)
				{
					isXLetXReturnParent = true;
				}
			}
			super.visit(operator);
		}

		public void visit(XReturn operator)
				throws XQueryException
		{
			super.visit(operator);
		}

		/**
		 * Given XDJoin(XLet $s to $a over P, XLet $p to $b over path on $a), it builds XLet $v to
		 * $b over XReturn $v over XDJoin(XRename $s to $a over P, XLet $p to $v over the path).
		 * The path is retyped against the XRename's target type, because the XRename's target type
		 * takes the place of the removed XLet's. The loop-invariant mark of the original left XLet
		 * is cleared on the new right child and set on the new parent.
		 */
		private XLet createXLetXReturn(XDJoin operator)
				throws XQueryException
		{
			XLet xlet = (XLet)operator.getLeftChild();
			boolean isLoopInvariant = xlet.isLoopInvariant();

			// Reintroduce xrename again.
			XRename xrename;
			// The left XLet becomes an XRename with the same source, target and child, so the join
			// iterates over the items of P instead of binding its whole result.
			xrename = AlgebraUtil.createXRenameVarQfyCal(xlet.getSourceVariable(), xlet.getTargetVariable(),
					xlet.getChild(), algebra);
			operator.setLeftChild(xrename);

			// Create new XLet right child and remove xlet.
			String variable;
			variable = generator.newVarName();

			xlet = (XLet)operator.getRightChild();
			XEvaluate xevaluate = (XEvaluate)xlet.getChild();
			Expression expression = xevaluate.getExpression();
			assert expression.getExpressionKind() == Expression.PATH_EXPR;
			RewriteReplaceOperators.type((PathExpr)expression, xrename.getXQTypeTargetVariable(),
					algebraPrepareContext.getTypeVisitor());
			// Quantifiers are rebuilt bottom-up: the XEvaluate after retyping, then the join, then
			// the new XReturn and XLet, which are created with their quantifiers already
			// calculated.
			xevaluate.calculateQuantifiers(algebra);

			XLet newXLetRightChild;
			// Copies the right XLet under the fresh name; the XReturn below returns this copy's
			// target variable with its type.
			newXLetRightChild = AlgebraUtil.createXLetVarQfyCal(xlet, variable, algebra);
			// The loop invariant moves to the new parent.
			if (isLoopInvariant)
			{
				newXLetRightChild.setLoopInvariant(false);
			}

			operator.setRightChild(newXLetRightChild);
			operator.calculateVariables();
			operator.calculateQuantifiers(algebra);
			// The new variable is always used only once.
			boolean isAdded = allVariablesUsedOnce.add(variable);
			assert isAdded;

			// Create new xreturn
			XReturn xreturn;
			xreturn = AlgebraUtil.createXReturnVarQfyCal(variable, operator, newXLetRightChild.getXQTypeTargetVariable());

			// Create new xlet parent
			XLet newXLetParent;
			newXLetParent = AlgebraUtil.createXLetVarQfyCal(variable, xlet.getTargetVariable(), xreturn, algebra);
			// If possible, keep loop invariant.
			if (isLoopInvariant)
			{
				newXLetParent.setLoopInvariant(true);
			}

			return newXLetParent;
		}
	}

	/**
	 * At each XDJoin, finds the rightmost non-join operator of the left subtree. When that
	 * operator is an XLet/XReturn pattern whose used-once variable is consumed by a right-hand
	 * XRename over an XEvaluate path, the XLet is replaced by an XRename. The path is then retyped
	 * against the XRename's target type. The join's children are changed in place, so no
	 * substitute is used.
	 */
	private static class RewriteReplaceXLetByXRenameVisitor
			extends AlgebraPreOrderVisitor
	{
		private Algebra algebra;
		private boolean isChanged;
		private Set allVariablesUsedOnce;
		private AlgebraPrepareContext algebraPrepareContext;

		private RewriteReplaceXLetByXRenameVisitor()
		{
		}

		private boolean rewrite(
				Algebra algebra,
				Set allVariablesUsedOnce)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert algebra.getAlgebraPrepareContext() != null;
			assert allVariablesUsedOnce != null;

			this.algebra = algebra;
			isChanged = false;
			this.allVariablesUsedOnce = allVariablesUsedOnce;
			algebraPrepareContext = this.algebra.getAlgebraPrepareContext();

			stopAtLabeledSubtree = true;
			XOperator root = this.algebra.getRoot();
			root.accept(this);

			return isChanged;
		}

		public void visit(XDJoin operator)
				throws XQueryException
		{
			// The children are visited first, so nested joins are rewritten before this join
			// inspects its own left side.
			super.visit(operator);

			// The candidate may sit several joins deep on the left, for example the right child of
			// XDJoin(A, XLet); the rightmost non-join operator is that XLet.
			XOperator left = AlgebraGetRightMostNonJoinOperator.getRightMostNonJoinOperator(operator.getLeftChild());
			assert left != null;

			if (RewriteReplaceOperators.isXLetXReturnPattern(left))
			{
				XLet xlet = (XLet)left;
				String targetVariable = xlet.getTargetVariable();

				if (AlgebraUtil.isXRenameXEvaluateWithPathExpr(operator.getRightChild(), targetVariable))
				{
					// Only apply the rule when the variable is used
					// only once.
					if (allVariablesUsedOnce.contains(targetVariable))
					{
						operator.setLeftChild(RewriteReplaceOperators.replaceXLetByXRename(algebra,
								operator.getLeftChild(), xlet));
						operator.calculateVariables();
						isChanged = true;

						// Looked up again because the replacement returned a new left subtree; the
						// assertions check that the former XLet is now an XRename in the same
						// place.
						left = AlgebraGetRightMostNonJoinOperator.getRightMostNonJoinOperator(
								operator.getLeftChild());
						assert left != null;
						assert left.getOperatorKind() == XOperator.XRENAME;

						XQType xqtype = ((XRename)left).getXQTypeTargetVariable();

						XRename xrename = (XRename)operator.getRightChild();
						XEvaluate xevaluate = (XEvaluate)xrename.getChild();
						Expression expression = xevaluate.getExpression();
						assert expression.getExpressionKind() == Expression.PATH_EXPR;
						RewriteReplaceOperators.type((PathExpr)expression, xqtype,
								algebraPrepareContext.getTypeVisitor());
						// Quantifiers are recomputed bottom-up: the new XRename, then the retyped
						// XEvaluate, its XRename parent and finally the join, since each depends
						// on what lies below it.
						left.calculateQuantifiers(algebra);
						xevaluate.calculateQuantifiers(algebra);
						xrename.calculateQuantifiers(algebra);
						operator.calculateQuantifiers(algebra);
					}
				}
			}
		}
	}

	/**
	 * Collects in allVariablesUsedOnceInXUngroup the used-once source variables of XUngroup
	 * operators. At each enclosing XDJoin it then tries to move the definition of such a variable
	 * from the left side into the right side, replacing the XRename or XLet over the matching
	 * XUngroup by one that reads the definition's child directly. A variable is removed from the
	 * set once consumed, so an outer join does not match it again. The nrOfUngroup counter lets
	 * traversal stop descending into joins once every ungroup of the algebra has been seen.
	 */
	private static class RewriteReplaceXUngroupVisitor
			extends AlgebraPreOrderSubstituteRemoveVisitor
	{
		private boolean isChanged;
		private AlgebraHasXRenameXUngroupPatternVisitor hasXRenameXUngroupPatternVisitor;
		private AlgebraHasXLetXUngroupPatternVisitor hasXLetXUngroupPatternVisitor;
		private Set allVariablesUsedOnce;
		/**
		 * Filled by visit(XUngroup) during descent and drained by visit(XDJoin) as definitions are
		 * moved.
		 */
		private Set allVariablesUsedOnceInXUngroup;
		/**
		 * Number of XUngroups visited so far, compared with the algebra's total before descending
		 * into a join's children.
		 */
		private int nrOfUngroup;

		private RewriteReplaceXUngroupVisitor()
		{
		}

		private boolean rewrite(Algebra algebra)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert algebra.getAlgebraPrepareContext() != null;
			assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
			assert algebra.getNrOfUngroup() > 0;
			assert algebra.getAllVariablesUsedOnce() != null;
			assert !algebra.getAllVariablesUsedOnce().isEmpty();

			isChanged = false;
			stopAtLabeledSubtree = true;
			hasXRenameXUngroupPatternVisitor = new AlgebraHasXRenameXUngroupPatternVisitor();
			hasXLetXUngroupPatternVisitor = new AlgebraHasXLetXUngroupPatternVisitor();
			this.algebra = algebra;
			varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
			allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
			allVariablesUsedOnceInXUngroup = new HashSet();
			nrOfUngroup = 0;

			XOperator root = algebra.getRoot();
			root.accept(this);

			return isChanged;
		}

		public void visit(XDJoin operator)
				throws XQueryException
		{
			// Skip a join without source info whose children both have source info.
			if (operator.getSourceInfo() == null && operator.getLeftChild().getSourceInfo() != null &&
					operator.getRightChild().getSourceInfo() != null)
			{
				// Do nothing.
			}
			else
			{
				// Remember how many variables were collected before the children.
				int nrOfVariablesUsedOnceInXUngroup = allVariablesUsedOnceInXUngroup.size();

				// Stop preorder traversal when all XUngroups are processed.
				if (algebra.getNrOfUngroup() > nrOfUngroup)
				{
					// When every ungroup has been counted, the join's children are not visited,
					// and the size check below then returns at once.
					super.visit(operator);
				}

				// Stop when no XUngroup variable was collected below this join.
				if (allVariablesUsedOnceInXUngroup.size() == nrOfVariablesUsedOnceInXUngroup)
				{
					// The set size is compared with its size before the children were visited; an
					// unchanged size means no new ungroup variable appeared below this join, so
					// there is nothing to move.
					return;
				}

				XOperator left;
				// The definition may sit deep in a chain of joins on the left; that case is
				// handled below by cutting it out and joining the two sides again.
				left = AlgebraGetRightMostNonJoinOperator.getRightMostNonJoinOperator(operator.getLeftChild());
				assert left != null;

				boolean replace = false;
				String targetVariable = null;
				String sourceVariable = null;
				XOperator child = null;
				XOperator operatorToRemove = null;
				boolean isXLet = false;
				boolean isScopeSensitive = false;

				// A copying XLet is never moved. For a typed XLet, the XLet itself is kept as the
				// new child wrapped in an XReturn of its target variable, and that target becomes
				// the new source, so the declaration stays in the tree.
				if (left.getOperatorKind() == XOperator.XLET)
				{
					XLet xlet = (XLet)left;

					targetVariable = xlet.getTargetVariable();
					if (!xlet.isCopy() && allVariablesUsedOnceInXUngroup.contains(targetVariable))
					{
						if (!xlet.hasTypeDeclaration())
						{
							sourceVariable = xlet.getSourceVariable();
							child = xlet.getChild();
						}
						else
						{
							sourceVariable = targetVariable;
							child = AlgebraUtil.createXReturnVarCal(targetVariable, xlet);
						}
						operatorToRemove = xlet;
						replace = true;
						isXLet = true;
						isScopeSensitive = xlet.isScopeSensitive();
					}
				}
				else if (left.getOperatorKind() == XOperator.XRENAME)
				{
					XRename xrename = (XRename)left;

					// XRenames with a positional variable, a quantifier parent or a type
					// declaration are not moved.
					if (!xrename.hasPositionalVariable() && !xrename.isChildOfXQuantify() &&
							!xrename.hasTypeDeclaration())
					{
						targetVariable = xrename.getTargetVariable();
						if (allVariablesUsedOnceInXUngroup.contains(targetVariable))
						{
							sourceVariable = xrename.getSourceVariable();
							child = xrename.getChild();
							operatorToRemove = xrename;
							replace = true;
							isXLet = false;
							isScopeSensitive = xrename.isScopeSensitive();
						}
					}
				}
				else if (left.getOperatorKind() == XOperator.XPROJECT &&
						left.getAllDeclaredVariables().size() == 1)
				{
					XProject xproject = (XProject)left;

					targetVariable = (String)xproject.getAllDeclaredVariables().iterator().next();
					if (allVariablesUsedOnceInXUngroup.contains(targetVariable))
					{
						if (xproject.getChild().getOperatorKind() == XOperator.XLET)
						{
							XLet xlet = (XLet)xproject.getChild();
							child = xlet.getChild();
							sourceVariable = xlet.getSourceVariable();
							isXLet = true;
							replace = true;
							isScopeSensitive = xproject.getSourceInfo().isScopeSensitive();
						}
						else if (xproject.getChild().getOperatorKind() == XOperator.XRENAME)
						{
							XRename xrename = (XRename)xproject.getChild();
							child = xrename.getChild();
							sourceVariable = xrename.getSourceVariable();
							isXLet = false;
							replace = true;
							isScopeSensitive = xproject.getSourceInfo().isScopeSensitive();
						}
						else if (xproject.getQuantifier() == Quantifier.ONE)
						{
							XReturn xreturn = AlgebraUtil.createXReturnVarQfyCal(targetVariable, xproject.getChild(), algebra);
							xreturn.setSourceInfo(xproject.getSourceInfo());
							sourceVariable = varNameGenerator.newVarName();

							XRename xrename;
							xrename = AlgebraUtil.createXRenameVarQfyCal(targetVariable, sourceVariable, xreturn, algebra);
							xrename.setSourceInfo(xproject.getSourceInfo());

							child = xrename;
							replace = true;
							isScopeSensitive = xproject.getSourceInfo().isScopeSensitive();
						}
						// replace stays false when the XProject's child is neither an XLet nor an
						// XRename and its quantifier is not ONE; then nothing is moved.
						if (replace)
						{
							Set variables;
							variables = AlgebraUtil.getVarSet(1);
							variables.add(sourceVariable);

							child = AlgebraUtil.createXProjectVarQfyCal(variables, child, algebra);
							child.setSourceInfo(xproject.getSourceInfo());
							operatorToRemove = xproject;
						}
					}
				}

				if (replace)
				{
					assert targetVariable != null;
					assert sourceVariable != null;
					assert child != null;
					assert operatorToRemove != null;

					// An XLet over an SQL adapter extension function is not
					// moved into an XRename.
					if (!AlgebraUtil.isXLetXFunctionWithSqlAdapterExtension(left) &&
							hasXRenameXUngroupPatternVisitor.isPattern(operator.getRightChild(), targetVariable))
					{
						// pattern holds the XRename found over an XUngroup of targetVariable on
						// the right child's left spine.
						XRename oldXRename = hasXRenameXUngroupPatternVisitor.pattern;
						assert !oldXRename.isChildOfXQuantify();
						XRename newXRename;
						newXRename = AlgebraUtil.createXRenameVarCal(oldXRename, sourceVariable, child);
						// Scope sensitivity is only ever added to the new operator, never cleared
						// from it.
						if (isScopeSensitive)
						{
							newXRename.setScopeSensitive(isScopeSensitive);
						}
						// If the definition is the direct left child, the rewritten right side
						// alone replaces the join. For example, XDJoin(XLet $s to $a over C,
						// XRename over XUngroup of $a) becomes that XRename reading C through $s.
						// Otherwise the definition is cut out of the nested left side and the two
						// sides are joined again with an XJoin.
						if (operator.getLeftChild() == left)
						{
							substitute = RewriteReplaceOperators.replaceXRename(operator.getRightChild(),
									oldXRename, newXRename);
						}
						else
						{
							// Remove the operator from the left child and join it
							// with the replaced right child.
							XOperator leftChild = RewriteReplaceOperators.removeOperator(algebra,
									operator.getLeftChild(), operatorToRemove, varNameGenerator);
							XOperator rightChild = RewriteReplaceOperators.replaceXRename(operator.getRightChild(),
									oldXRename, newXRename);
							substitute = AlgebraUtil.createXJoinOperatorVarCal(leftChild, rightChild);
						}
						recalculateVariablesFlags.setRecalculateAllVariables();
						isChanged = true;
						// Removing the variable makes the size check at outer joins treat it as
						// consumed.
						allVariablesUsedOnceInXUngroup.remove(targetVariable);
					}
					else if (isXLet && hasXLetXUngroupPatternVisitor.isPattern(operator.getRightChild(), targetVariable))
					{
						// Only an XLet definition can replace an XLet over the XUngroup; an
						// XRename or unwrapped XProject with an XRename only takes the XRename
						// path above.
						XLet oldXLet = hasXLetXUngroupPatternVisitor.pattern;
						XLet newXLet;
						newXLet = AlgebraUtil.createXLetVarCal(oldXLet, sourceVariable, child);
						if (isScopeSensitive)
						{
							newXLet.setScopeSensitive(isScopeSensitive);
						}
						if (operator.getLeftChild() == left)
						{
							substitute = RewriteReplaceOperators.replaceXLet(operator.getRightChild(), oldXLet,
									newXLet);
						}
						else
						{
							// Remove the operator from the left child and join it
							// with the replaced right child.
							XOperator leftChild = RewriteReplaceOperators.removeOperator(algebra,
									operator.getLeftChild(), operatorToRemove, varNameGenerator);
							XOperator rightChild = RewriteReplaceOperators.replaceXLet(operator.getRightChild(),
									oldXLet, newXLet);
							substitute = AlgebraUtil.createXJoinOperatorVarCal(leftChild, rightChild);
						}
						recalculateVariablesFlags.setRecalculateAllVariables();
						isChanged = true;
						allVariablesUsedOnceInXUngroup.remove(targetVariable);
					}
				}
			}
		}

		/**
		 * The visit does not descend below an XUngroup. Every visit counts toward nrOfUngroup,
		 * whether or not its source variable is used once.
		 */
		public void visit(XUngroup operator)
				throws XQueryException
		{
			nrOfUngroup++;
			String sourceVariable = operator.getSourceVariable();
			if (allVariablesUsedOnce.contains(sourceVariable))
			{
				allVariablesUsedOnceInXUngroup.add(sourceVariable);
			}
		}
	}

	/**
	 * Replaces each XRename whose quantifier is ONE and which is not a quantifier child by an XLet
	 * with the same source, target, child and type declaration. A positional variable of such an
	 * XRename is replaced by the integer literal 1. If that variable is used once and appears in
	 * an XSelect seen earlier, the literal goes into that XSelect's condition; otherwise an extra
	 * XLet of the literal is joined next to the new XLet.
	 */
	private static class RewriteReplaceXRenameByXLetVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private Algebra algebra;
		private VarNameGenerator varNameGenerator;
		private boolean isChanged;
		/**
		 * Positional variables whose only use in an XSelect condition is to be replaced by the
		 * literal 1; filled by visit(XRename) and applied by visit(XSelect) after its children.
		 */
		private Set allPostionalVariablesToReplace;
		private Set allVariablesUsedOnce;
		/**
		 * Variables of every XSelect condition entered so far, recorded before descending, so an
		 * XRename below an XSelect already sees that XSelect's variables.
		 */
		private Set allVariablesXSelect;

		private RewriteReplaceXRenameByXLetVisitor()
		{
		}

		private boolean rewrite(
				Algebra algebra,
				VarNameGenerator varNameGenerator)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;

			this.algebra = algebra;
			this.varNameGenerator = varNameGenerator;
			isChanged = false;
			stopAtLabeledSubtree = true;

			allPostionalVariablesToReplace = new HashSet();
			allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
			allVariablesXSelect = new HashSet();

			XOperator root = this.algebra.getRoot();
			root.accept(this);

			// A substitute left after the visit means the root itself was replaced, so it is
			// installed on the algebra.
			if (substitute != null)
			{
				this.algebra.setRoot(substitute);
			}

			return isChanged;
		}

		public void visit(XRename operator)
				throws XQueryException
		{
			assert operator.quantifierIsSet();

			super.visit(operator);

			if (operator.getQuantifier() == Quantifier.ONE &&
					!operator.isChildOfXQuantify())
			{
				if (!operator.hasPositionalVariable())
				{
					XLet xlet = createXLetVarQfyCal(operator);
					substitute = xlet;
					isChanged = true;
				}
				else
				{
					XLet xlet1 = createXLetVarQfyCal(operator);

					// A positional variable used once in an XSelect is
					// replaced there by the literal 1.
					String positionalVariable = operator.getPositionalVariable();
					if (allVariablesXSelect.contains(positionalVariable) &&
							allVariablesUsedOnce.contains(positionalVariable))
					{
						boolean isAdded = allPostionalVariablesToReplace.add(operator.getPositionalVariable());
						assert isAdded;
						substitute = xlet1;
						isChanged = true;
						recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
					}
					else
					{
						Literal l = ExprUtil.createIntegerLiteralOne();
						// The positional variable keeps a definition: XLet of a literal 1 over an
						// XEvaluate, joined with the new XLet. For example, an XRename with
						// positional $p over a single item becomes XJoin(XLet, XLet $p := 1).
						XLet xlet2 = AlgebraUtil.createXLetXEvaluateVarQfyCal(operator.getPositionalVariable(),
								l, varNameGenerator, algebra);
						XJoin xjoin = AlgebraUtil.createXJoinVarQfyCal(xlet1, xlet2, algebra);
						substitute = xjoin;
						isChanged = true;
					}
				}
			}
		}

		public void visit(XSelect operator)
				throws XQueryException
		{
			// Recorded before the children are visited, so XRenames below this XSelect can check
			// their positional variable against it.
			allVariablesXSelect.addAll(operator.getExpressionVariables());

			super.visit(operator);

			if (!allPostionalVariablesToReplace.isEmpty())
			{
				Expression expression = operator.getExpression();

				Set allExpressionVariables = operator.getExpressionVariables();
				if (!SetUtility.intersectIsEmpty(allExpressionVariables, allPostionalVariablesToReplace))
				{
					// A local flag separate from the field; it records whether this particular
					// condition changed, so expression and variables are reset only then.
					boolean isChanged = false;
					Iterator it = allPostionalVariablesToReplace.iterator();
					while (it.hasNext())
					{
						String variable = (String)it.next();
						if (allExpressionVariables.contains(variable))
						{
							Literal l = ExprUtil.createIntegerLiteralOne();
							// Each matching positional variable is replaced in turn, feeding the
							// result of one replacement into the next.
							expression = ExprReplaceVarName.replace(expression, variable, l, false);
							isChanged = true;
						}
					}
					if (isChanged)
					{
						operator.setExpression(expression);
						operator.calculateVariables();
						recalculateVariablesFlags.setRecalculateAllVariables();
					}
				}
			}
		}

		/**
		 * Builds the XLet around the XRename's own child without copying it, then computes its
		 * variables and quantifiers.
		 */
		private XLet createXLetVarQfyCal(XRename operator)
				throws XQueryException
		{
			assert operator != null;

			XLet xlet;
			xlet = new XLet(operator.getSourceVariable(), operator.getTargetVariable(), operator.getChild());
			if (operator.hasTypeDeclaration())
			{
				xlet.setTypeDeclaration(operator.getTypeDeclaration());
			}
			// The positional variable is not copied.
			xlet.calculateVariables();
			xlet.calculateQuantifiers(algebra);

			return xlet;
		}
	}

	/**
	 * Makes sure the root and the branches of XIf, XSequence, XTransform and XWindow end in an
	 * XReturn. A child that is not an XReturn is wrapped in an XReturn over a new XRename or XLet
	 * that binds the child's target variable to a fresh name. A root of one of the handled kinds
	 * is replaced through substitute, which rewrite then installs. Children are visited first, so
	 * inner branches are wrapped before outer ones.
	 */
	private static class RewriteReplaceRootChildrenVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private Algebra algebra;
		private XOperator root;
		private VarNameGenerator varNameGenerator;
		private boolean isChanged;

		private RewriteReplaceRootChildrenVisitor()
		{
		}

		private boolean rewrite(
				Algebra algebra,
				VarNameGenerator varNameGenerator)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert varNameGenerator != null;

			this.algebra = algebra;
			root = algebra.getRoot();
			this.varNameGenerator = varNameGenerator;
			isChanged = false;

			// No stopAtLabeledSubtree here, unlike most visitors in this class.
			root.accept(this);

			if (substitute != null)
			{
				algebra.setRoot(substitute);
			}

			return isChanged;
		}

		public void visit(XEvaluate operator)
				throws XQueryException
		{
			super.visit(operator);

			// root holds the tree root captured before traversal, so the identity test decides
			// whether this operator is the whole tree.
			if (operator == root)
			{
				substitute = createXReturnXLetVarQfyCal(operator);
				recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
				isChanged = true;
			}
		}

		public void visit(XEvery operator)
				throws XQueryException
		{
			super.visit(operator);

			if (operator == root)
			{
				substitute = createXReturnXLetVarQfyCal(operator);
				recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
				isChanged = true;
			}
		}

		public void visit(XIf operator)
				throws XQueryException
		{
			super.visit(operator);

			XOperator thenChild = operator.getThenChild();
			XOperator elseChild = operator.getElseChild();

			// Each branch must end in an XReturn.
			if (thenChild.getOperatorKind() != XOperator.XRETURN)
			{
				// A nested XIf branch is bound with an XLet, any other branch with an XRename; the
				// XElse branch below follows the same rule.
				if (thenChild.getOperatorKind() != XOperator.XIF)
				{
					XReturn xreturn = createXReturnXRenameVarQfyCal(thenChild);
					operator.setThenChild(xreturn);
				}
				else
				{
					XReturn xreturn = createXReturnXLetVarQfyCal(thenChild);
					operator.setThenChild(xreturn);
				}
				isChanged = true;
			}
			if (elseChild.getOperatorKind() != XOperator.XRETURN)
			{
				if (elseChild.getOperatorKind() != XOperator.XIF)
				{
					XReturn xreturn = createXReturnXRenameVarQfyCal(elseChild);
					operator.setElseChild(xreturn);
				}
				else
				{
					XReturn xreturn = createXReturnXLetVarQfyCal(elseChild);
					operator.setElseChild(xreturn);
				}
				isChanged = true;
			}

			if (operator == root)
			{
				substitute = createXReturnXLetVarQfyCal(operator);
				recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
				isChanged = true;
			}
		}

		public void visit(XSome operator)
				throws XQueryException
		{
			super.visit(operator);

			if (operator == root)
			{
				substitute = createXReturnXLetVarQfyCal(operator);
				recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
				isChanged = true;
			}
		}

		public void visit(XSequence operator)
				throws XQueryException
		{
			super.visit(operator);

			int size = operator.size();
			// Every non-XReturn child of a sequence is bound with an XRename, whatever its kind.
			for (int i = 0; i < size; i++)
			{
				XOperator child = operator.getChild(i);
				if (child.getOperatorKind() != XOperator.XRETURN)
				{
					operator.setChild(i, createXReturnXRenameVarQfyCal(child));
					recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
					isChanged = true;
				}
			}

			if (operator == root)
			{
				substitute = createXReturnXLetVarQfyCal(operator);
				recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
				isChanged = true;
			}
		}

		public void visit(XTag operator)
				throws XQueryException
		{
			super.visit(operator);

			if (operator == root)
			{
				substitute = createXReturnXLetVarQfyCal(operator);
				recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
				isChanged = true;
			}
		}

		public void visit(XTransform operator)
				throws XQueryException
		{
			super.visit(operator);

			XOperator modifyChild = operator.getModifyChild();
			// The modify child is always bound with an XLet, the return child with an XRename.
			if (modifyChild.getOperatorKind() != XOperator.XRETURN)
			{
				XReturn xreturn = createXReturnXLetVarQfyCal(modifyChild);
				operator.setModifyChild(xreturn);
				isChanged = true;
			}
			XOperator returnChild = operator.getReturnChild();
			// An XUngroup return child is left as it is.
			if (returnChild.getOperatorKind() != XOperator.XRETURN &&
					returnChild.getOperatorKind() != XOperator.XUNGROUP)
			{
				XReturn xreturn = createXReturnXRenameVarQfyCal(returnChild);
				operator.setReturnChild(xreturn);
				isChanged = true;
			}

			if (operator == root)
			{
				substitute = createXReturnXLetVarQfyCal(operator);
				recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
				isChanged = true;
			}
		}

		public void visit(XWindow operator)
				throws XQueryException
		{
			super.visit(operator);

			// Each condition child must end in an XReturn.
			XOperator startConditionChild = operator.getStartConditionChild();
			if (startConditionChild.getOperatorKind() != XOperator.XRETURN)
			{
				XReturn xreturn = createXReturnXLetVarQfyCal(startConditionChild);
				operator.setStartConditionChild(xreturn);
				isChanged = true;
			}
			// The end condition is optional; only the start condition is wrapped when it is
			// absent.
			if (operator.hasEndConditionChild())
			{
				XOperator endConditionChild = operator.getEndConditionChild();
				if (endConditionChild.getOperatorKind() != XOperator.XRETURN)
				{
					XReturn xreturn = createXReturnXLetVarQfyCal(endConditionChild);
					operator.setEndConditionChild(xreturn);
					isChanged = true;
				}
			}
		}

		/**
		 * Finds operator's target variable through AlgebraGetTargetVariable, binds it with an XLet
		 * to a fresh name and returns that name through an XReturn typed with the XLet's target
		 * type. For example, an XTag producing $t becomes XReturn $n over XLet $t to $n over the
		 * XTag.
		 */
		private XReturn createXReturnXLetVarQfyCal(XOperator operator)
				throws XQueryException
		{
			assert operator != null;

			String sourceVariable;
			sourceVariable = AlgebraGetTargetVariable.getTargetVariable(operator);

			String targetVariable;
			targetVariable = varNameGenerator.newVarName();

			XLet xlet;
			xlet = AlgebraUtil.createXLetVarQfyCal(sourceVariable, targetVariable, operator, algebra);

			XReturn xreturn;
			xreturn = AlgebraUtil.createXReturnVarQfyCal(targetVariable, xlet, xlet.getXQTypeTargetVariable());

			return xreturn;
		}

		/**
		 * Same wrapping as the XLet helper above but with an XRename, so the branch yields the
		 * child's items one binding at a time.
		 */
		private XReturn createXReturnXRenameVarQfyCal(XOperator operator)
				throws XQueryException
		{
			assert operator != null;

			String sourceVariable;
			sourceVariable = AlgebraGetTargetVariable.getTargetVariable(operator);

			String targetVariable;
			targetVariable = varNameGenerator.newVarName();

			XRename xrename;
			xrename = AlgebraUtil.createXRenameVarQfyCal(sourceVariable, targetVariable, operator, algebra);

			XReturn xreturn;
			xreturn = AlgebraUtil.createXReturnVarQfyCal(targetVariable, xrename, xrename.getXQTypeTargetVariable());

			return xreturn;
		}
	}

	/**
	 * Collapses XLet over XReturn over XLet over XUngroup, with neither let typed, into one XLet.
	 * The new XLet is built from the outer XLet, its child is the XUngroup, and its source is the
	 * XUngroup's target variable. A matched XLet is not descended into; other XLets are visited
	 * normally.
	 */
	private static class RewriteReplaceXLetXReturnXLetXUngroupVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private Algebra algebra;
		private boolean isChanged;

		private RewriteReplaceXLetXReturnXLetXUngroupVisitor()
		{
		}

		private boolean rewrite(Algebra algebra)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;

			this.algebra = algebra;
			XOperator root = algebra.getRoot();

			stopAtLabeledSubtree = true;
			root.accept(this);

			// Asserts that the root itself was never substituted.
			assert substitute == null;

			return isChanged;
		}

		public void visit(XLet operator)
				throws XQueryException
		{
			if (isPattern(operator))
			{
				XUngroup xungroup = getXUngroup(operator);
				XLet xlet = AlgebraUtil.createXLetVarQfyCal(operator, xungroup.getTargetVariable(),
						xungroup, algebra);

				substitute = xlet;
				isChanged = true;
			}
			else
			{
				super.visit(operator);
			}
		}

		private boolean isPattern(XLet operator)
		{
			assert operator != null;

			boolean isPattern = false;

			if ((operator.hasTypeDeclaration() == false) &&
					operator.getChild().getOperatorKind() == XOperator.XRETURN)
			{
				XReturn xreturn = (XReturn)operator.getChild();

				if (xreturn.getChild().getOperatorKind() == XOperator.XLET)
				{
					XLet xlet = (XLet)xreturn.getChild();

					if ((xlet.hasTypeDeclaration() == false) &&
							xlet.getChild().getOperatorKind() == XOperator.XUNGROUP)
					{
						isPattern = true;
					}
				}
			}

			return isPattern;
		}

		/**
		 * Only valid after isPattern returned true; the three casts follow the same chain that
		 * isPattern checked.
		 */
		private XUngroup getXUngroup(XLet operator)
		{
			assert operator != null;
			assert isPattern(operator);

			XReturn xreturn = (XReturn)operator.getChild();
			XLet xlet = (XLet)xreturn.getChild();
			XUngroup xungroup = (XUngroup)xlet.getChild();

			return xungroup;
		}
	}

	/**
	 * Removes the middle of XLet $outer over XReturn over XLet $inner by rebuilding the outer XLet
	 * over the inner XLet's child, with the inner XLet's source variable. At most one of the two
	 * lets may carry a type declaration. An inner declaration is moved to the new XLet, and its
	 * expression-location entry is rekeyed from the inner to the outer target variable. Copying
	 * lets, and an XReturn that references its own target variable, block the rule.
	 */
	private static class RewriteReplaceXLetXReturnXLetVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private Algebra algebra;
		private boolean isChanged;

		private RewriteReplaceXLetXReturnXLetVisitor()
		{
		}

		private boolean rewrite(Algebra algebra)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert algebra.getAlgebraPrepareContext() != null;
			assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
			assert algebra.getAlgebraPrepareContext().getStaticContext().getExpressionLocationMapping() != null;

			this.algebra = algebra;
			XOperator root = algebra.getRoot();

			stopAtLabeledSubtree = true;
			root.accept(this);

			assert substitute == null;

			return isChanged;
		}

		public void visit(XLet operator)
				throws XQueryException
		{
			if (isPattern(operator))
			{
				XReturn xreturn = (XReturn)operator.getChild();
				XLet xlet = (XLet)xreturn.getChild();

				// Store typeDeclaration.
				SequenceType sequenceType = null;
				// An outer declaration needs no moving, because the new XLet is built from the
				// outer XLet.
				if (xlet.hasTypeDeclaration())
				{
					sequenceType = xlet.getTypeDeclaration();
					// The location stored under the inner target variable must follow the
					// declaration to the outer target name, which the merged XLet keeps.
					updateExpressionLocation(xlet.getTargetVariable(), operator.getTargetVariable());
				}

				// Bypass the inner XLet.
				XOperator child = xlet.getChild();
				// Reuses the inner XLet variable for the new operator; the old inner XLet and the
				// XReturn are no longer referenced by the tree.
				xlet = AlgebraUtil.createXLetVarCal(operator, xlet.getSourceVariable(), child);
				// Restore typeDeclaration
				if (sequenceType != null)
				{
					xlet.setTypeDeclaration(sequenceType);
				}
				xlet.calculateQuantifiers(algebra);

				substitute = xlet;
				isChanged = true;
			}
			else
			{
				super.visit(operator);
			}
		}

		private boolean isPattern(XLet operator)
		{
			assert operator != null;

			boolean isPattern = false;

			if (!operator.isCopy() && operator.getChild().getOperatorKind() == XOperator.XRETURN)
			{
				XReturn xreturn = (XReturn)operator.getChild();
				// The XReturn must not use its own target variable.
				if (!xreturn.getAllExternalVariables().contains(xreturn.getTargetVariable()))
				{
					if (xreturn.getChild().getOperatorKind() == XOperator.XLET)
					{
						XLet xlet = (XLet)xreturn.getChild();
						if (!xlet.isCopy())
						{
							// Both lets typed would leave one declaration with no place to go, so
							// that case is rejected; one or none is accepted.
							isPattern = !operator.hasTypeDeclaration() || !xlet.hasTypeDeclaration();
						}
					}
				}
			}

			return isPattern;
		}

		/**
		 * Moves the static context's location entry from the old key to the new one, asserting
		 * that an entry exists. The assertion compares string identity, so it only rules out
		 * passing the same object twice.
		 */
		private void updateExpressionLocation(
				String oldTargetVariable,
				String newTargetVariable)
		{
			assert oldTargetVariable != null;
			assert newTargetVariable != null;
			assert oldTargetVariable != newTargetVariable;

			Map map;
			map = algebra.getAlgebraPrepareContext().getStaticContext().getExpressionLocationMapping();
			Object o = map.get(oldTargetVariable);
			assert o != null;
			map.remove(oldTargetVariable);
			map.put(newTargetVariable, o);
		}
	}

	/**
	 * Removes an XRename that sits between a non-root XReturn and a leaf operator (XUngroup,
	 * XEvaluate, XFunction, XTag, XSequence or XIf), when the XRename has no type declaration and
	 * no positional variable. The leaf takes the XReturn's target variable and replaces the
	 * XReturn. For example, XReturn $r over XRename over XEvaluate becomes that XEvaluate
	 * producing $r. An XUngroup is recreated rather than retargeted, keeping its source variable,
	 * type, void flag and source info.
	 */
	private static class RewriteReplaceXReturnXRenameLeafVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private XOperator root;
		private boolean isChanged;

		private RewriteReplaceXReturnXRenameLeafVisitor()
		{
		}

		private XOperator rewrite(XOperator root)
				throws XQueryException
		{
			assert root != null;

			this.root = root;

			this.root.accept(this);

			assert substitute == null;

			return this.root;
		}

		public void visit(XReturn operator)
				throws XQueryException
		{
			// Postorder
			super.visit(operator);

			// Skipping the root keeps substitute null at the top, which the assertion in rewrite
			// requires.
			if (operator != root)
			{
				if (isPattern(operator))
				{
					XOperator child = getLeaf(operator);
					if (child.getOperatorKind() == XOperator.XUNGROUP)
					{
						XUngroup xungroup = (XUngroup)child;
						substitute = AlgebraUtil.createXUngroupVarQfyCal(xungroup.getSourceVariable(),
								operator.getTargetVariable(), xungroup.getXQTypeSourceVariable(),
								xungroup.isVoid());
						SourceInfo sourceInfo = child.getSourceInfo();
						if (sourceInfo != null)
						{
							substitute.setSourceInfo(sourceInfo);
						}
					}
					else if (child.getOperatorKind() == XOperator.XEVALUATE)
					{
						XEvaluate xevaluate = (XEvaluate)child;
						xevaluate.setTargetVariable(operator.getTargetVariable());
						xevaluate.calculateVariables();
						substitute = xevaluate;
					}
					else if (child.getOperatorKind() == XOperator.XFUNCTION)
					{
						XFunction xfunction = (XFunction)child;
						xfunction.setTargetVariable(operator.getTargetVariable());
						xfunction.calculateVariables();
						substitute = xfunction;
					}
					else if (child.getOperatorKind() == XOperator.XTAG)
					{
						XTag xtag = (XTag)child;
						xtag.setTargetVariable(operator.getTargetVariable());
						xtag.calculateVariables();
						substitute = xtag;
					}
					else if (child.getOperatorKind() == XOperator.XSEQUENCE)
					{
						XSequence xsequence = (XSequence)child;
						xsequence.setTargetVariable(operator.getTargetVariable());
						xsequence.calculateVariables();
						substitute = xsequence;
					}
					else
					{
						// Any leaf not handled above must be an XIf, because isPattern accepts
						// only these six kinds.
						assert child.getOperatorKind() == XOperator.XIF;
						XIf xif = (XIf)child;
						xif.setTargetVariable(operator.getTargetVariable());
						xif.calculateVariables();
						substitute = xif;
					}
					isChanged = true;
				}
			}
		}

		private boolean isPattern(XReturn operator)
		{
			assert operator != null;

			boolean isPattern = false;

			if (operator.getChild().getOperatorKind() == XOperator.XRENAME)
			{
				XRename xrename = (XRename)operator.getChild();
				if ((xrename.hasTypeDeclaration() == false) &&
						(xrename.hasPositionalVariable() == false))
				{
					XOperator child = xrename.getChild();
					if (child.getOperatorKind() == XOperator.XUNGROUP ||
							child.getOperatorKind() == XOperator.XEVALUATE ||
							child.getOperatorKind() == XOperator.XFUNCTION ||
							child.getOperatorKind() == XOperator.XTAG ||
							child.getOperatorKind() == XOperator.XSEQUENCE ||
							child.getOperatorKind() == XOperator.XIF)
					{
						isPattern = true;
					}
				}
			}

			return isPattern;
		}

		private XOperator getLeaf(XReturn operator)
		{
			assert operator != null;
			assert isPattern(operator);

			XRename xrename = (XRename)operator.getChild();

			return xrename.getChild();
		}
	}

	/**
	 * Same rewrite as the XRename leaf visitor, but for an XLet between the XReturn and the leaf;
	 * an XUpdate leaf is accepted as well. The XReturn must return the XLet's own target variable,
	 * and the XReturn and the leaf must have equal quantifiers.
	 */
	private static class RewriteReplaceXReturnXLetLeafVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private XOperator root;
		private boolean isChanged;

		private RewriteReplaceXReturnXLetLeafVisitor()
		{
		}

		private XOperator rewrite(XOperator root)
				throws XQueryException
		{
			assert root != null;

			this.root = root;

			this.root.accept(this);

			assert substitute == null;

			return this.root;
		}

		public void visit(XReturn operator)
				throws XQueryException
		{
			// Postorder
			super.visit(operator);

			if (operator != root)
			{
				if (isPattern(operator))
				{
					XOperator child = getLeaf(operator);
					if (child.getOperatorKind() == XOperator.XUNGROUP)
					{
						XUngroup xungroup = (XUngroup)child;
						substitute = AlgebraUtil.createXUngroupVarQfyCal(xungroup.getSourceVariable(),
								operator.getTargetVariable(), xungroup.getXQTypeSourceVariable(),
								xungroup.isVoid());
						SourceInfo sourceInfo = child.getSourceInfo();
						if (sourceInfo != null)
						{
							substitute.setSourceInfo(sourceInfo);
						}
					}
					else if (child.getOperatorKind() == XOperator.XEVALUATE)
					{
						XEvaluate xevaluate = (XEvaluate)child;
						xevaluate.setTargetVariable(operator.getTargetVariable());
						xevaluate.calculateVariables();
						substitute = xevaluate;
					}
					else if (child.getOperatorKind() == XOperator.XFUNCTION)
					{
						XFunction xfunction = (XFunction)child;
						xfunction.setTargetVariable(operator.getTargetVariable());
						xfunction.calculateVariables();
						substitute = xfunction;
					}
					else if (child.getOperatorKind() == XOperator.XTAG)
					{
						XTag xtag = (XTag)child;
						xtag.setTargetVariable(operator.getTargetVariable());
						xtag.calculateVariables();
						substitute = xtag;
					}
					else if (child.getOperatorKind() == XOperator.XUPDATE)
					{
						XUpdate xupdate = (XUpdate)child;
						xupdate.setTargetVariable(operator.getTargetVariable());
						xupdate.calculateVariables();
						substitute = xupdate;
					}
					else if (child.getOperatorKind() == XOperator.XSEQUENCE)
					{
						XSequence xsequence = (XSequence)child;
						xsequence.setTargetVariable(operator.getTargetVariable());
						xsequence.calculateVariables();
						substitute = xsequence;
					}
					else
					{
						assert child.getOperatorKind() == XOperator.XIF;
						XIf xif = (XIf)child;
						xif.setTargetVariable(operator.getTargetVariable());
						xif.calculateVariables();
						substitute = xif;
					}
					isChanged = true;
				}
			}
		}

		private boolean isPattern(XReturn operator)
		{
			assert operator != null;

			boolean isPattern = false;
			if (operator.getChild().getOperatorKind() == XOperator.XLET)
			{
				XLet xlet = (XLet)operator.getChild();
				// The XReturn must return the let's own variable: after RewritePullXLet it may
				// return an outer variable over a let that only makes one tuple.
				if (xlet.hasTypeDeclaration() == false && xlet.getTargetVariable().equals(operator.getTargetVariable()))
				{
					XOperator child = xlet.getChild();
					if (child.getOperatorKind() == XOperator.XUNGROUP ||
							child.getOperatorKind() == XOperator.XEVALUATE ||
							child.getOperatorKind() == XOperator.XFUNCTION ||
							child.getOperatorKind() == XOperator.XTAG ||
							child.getOperatorKind() == XOperator.XUPDATE ||
							child.getOperatorKind() == XOperator.XSEQUENCE ||
							child.getOperatorKind() == XOperator.XIF)
					{
						// For example, an XReturn with quantifier ONE over a leaf with
						// ZERO_OR_MORE is left in place.
						if (operator.getQuantifier() == child.getQuantifier())
						{
							isPattern = true;
						}
					}
				}
			}

			return isPattern;
		}

		private XOperator getLeaf(XReturn operator)
		{
			assert operator != null;
			assert isPattern(operator);

			XLet xlet = (XLet)operator.getChild();

			return xlet.getChild();
		}
	}

	// Unwinds XRename operators with a positional variable or a type
	// declaration into an XDJoin of an XLet and an XRename over an XUngroup.

	private static class RewriteReplaceXRenamePosVarTypeDeclVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private VarNameGenerator varNameGenerator;
		private boolean isChanged;
		private Set allVariablesUsedOnce;
		private boolean isXMLStreamEnabled;
		/**
		 * The one XDeclare met during traversal. Its visit does not descend, so nothing below an
		 * XDeclare is rewritten. An XRename visited before it sees null here and skips the
		 * node-type checks.
		 */
		private XDeclare xdeclare;

		private RewriteReplaceXRenamePosVarTypeDeclVisitor()
		{
		}

		/**
		 * allVariablesUsedOnce may be null, in which case the fresh XLet variables are not
		 * recorded as used once. The root is returned unchanged, since substitute is asserted to
		 * be null.
		 */
		private XOperator rewrite(
				XOperator root,
				VarNameGenerator varNameGenerator,
				Set allVariablesUsedOnce,
				boolean isXMLStreamEnabled)
				throws XQueryException
		{
			assert root != null;
			assert varNameGenerator != null;

			this.varNameGenerator = varNameGenerator;
			isChanged = false;
			this.allVariablesUsedOnce = allVariablesUsedOnce;
			this.isXMLStreamEnabled = isXMLStreamEnabled;
			xdeclare = null;

			root.accept(this);

			assert substitute == null;

			return root;
		}

		public void visit(XDeclare operator)
				throws XQueryException
		{
			assert xdeclare == null;
			xdeclare = operator;
		}

		public void visit(XRename operator)
				throws XQueryException
		{
			super.visit(operator);

			// Unwinding turns XRename $s to $t over C into XDJoin(XLet $s to $n1 over C, XRename
			// $n2 to $t over XUngroup $n1 to $n2). The positional variable and the type
			// declaration stay on the XRename.
			if (isToReplace(operator))
			{
				String sourceVariable = operator.getSourceVariable();
				String targetVariable1 = varNameGenerator.newVarName();

				XLet xlet;
				xlet = AlgebraUtil.createXLetVarCal(sourceVariable, targetVariable1, operator.getChild());
				if (allVariablesUsedOnce != null)
				{
					boolean isAdded = allVariablesUsedOnce.add(targetVariable1);
					assert isAdded;
				}

				// Unwind XRENAME by using an XDJOIN and XLET.
				String targetVariable2 = varNameGenerator.newVarName();
				XUngroup xungroup;
				xungroup = AlgebraUtil.createXUngroupVarCal(targetVariable1, targetVariable2);
				operator.setChild(xungroup);
				operator.setSourceVariable(targetVariable2);
				operator.calculateVariables();

				XDJoin xdjoin;
				xdjoin = AlgebraUtil.createXDJoinVarCal(xlet, operator);
				substitute = xdjoin;

				recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
				isChanged = true;
			}
		}

		/**
		 * A positional variable forces unwinding unless the child already is an XUngroup. In that
		 * case it is unwound only with XML streaming on, when the XUngroup reads a node-typed
		 * variable from the XDeclare. A type declaration alone is unwound only with XML streaming
		 * on and an XDeclare present, when the child is such an XUngroup or a path XEvaluate over
		 * such a variable. XRenames below a quantifier are never unwound.
		 */
		private boolean isToReplace(XRename operator)
		{
			assert operator != null;

			boolean isToReplace = false;

			if (operator.isChildOfXQuantify() == false)
			{
				if (operator.hasPositionalVariable())
				{
					XOperator child = operator.getChild();
					if (child.getOperatorKind() != XOperator.XUNGROUP)
					{
						isToReplace = true;
					}
					else
					{
						// Only checked when XMLStream is enabled.
						if (isXMLStreamEnabled && xdeclare != null)
						{
							XUngroup xungroup = (XUngroup)child;
							String sourceVariable = xungroup.getSourceVariable();
							if (isExternalVariableNodeType(sourceVariable))
							{
								isToReplace = true;
							}
						}
					}
				}

				if (!isToReplace && operator.hasTypeDeclaration())
				{
					XOperator child = operator.getChild();

					if (isXMLStreamEnabled && xdeclare != null)
					{
						if (child.getOperatorKind() == XOperator.XUNGROUP)
						{
							XUngroup xungroup = (XUngroup)child;
							String sourceVariable = xungroup.getSourceVariable();
							if (isExternalVariableNodeType(sourceVariable))
							{
								isToReplace = true;
							}
						}

						if (!isToReplace)
						{
							if (AlgebraUtil.isXEvaluateWithPathExpr(child))
							{
								assert child.getAllExternalVariables().size() == 1;
								// A path XEvaluate is asserted to depend on exactly one external
								// variable; that variable is the one checked.
								String extVar = (String)child.getAllExternalVariables().iterator().next();
								if (isExternalVariableNodeType(extVar))
								{
									isToReplace = true;
								}
							}
						}
					}
				}
			}

			return isToReplace;
		}

		/**
		 * Returns true only when the XDeclare declares the variable and its target type is a node
		 * type; an undeclared name gives false.
		 */
		private boolean isExternalVariableNodeType(String variable)
		{
			assert variable != null;
			assert xdeclare != null;
			assert isXMLStreamEnabled;

			boolean isXQTypeNode = false;

			XDeclare.Var var;
			var = xdeclare.getVariable(variable);
			if (var != null && var.getXQTypeTargetVariable().isNode())
			{
				isXQTypeNode = true;
			}

			return isXQTypeNode;
		}
	}

	/**
	 * Unwinds XRenames into XDJoin of an XLet and an XRename over an XUngroup, like the
	 * positional-variable rule, but chooses them by the origin of their source variable. The
	 * origins come from a map computed once before traversal, so variables created during this
	 * pass are not in it.
	 */
	private static class RewriteReplaceXRenameVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private Algebra algebra;
		private VarNameGenerator varNameGenerator;
		private Map variablesToSourceMapping;
		private boolean isChanged;
		private boolean isCalculateQuantifiersNeeded;

		private RewriteReplaceXRenameVisitor()
		{
		}

		private boolean rewrite(
				Algebra algebra,
				VarNameGenerator varNameGenerator)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getAlgebraPrepareContext() != null;
			assert varNameGenerator != null;

			this.algebra = algebra;
			XOperator root = algebra.getRoot();
			this.varNameGenerator = varNameGenerator;
			variablesToSourceMapping = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root,
					algebra.getAlgebraPrepareContext());
			isChanged = false;
			isCalculateQuantifiersNeeded = false;

			root.accept(this);
			assert substitute == null;

			return isChanged;
		}

		public void visit(XRename operator)
				throws XQueryException
		{
			super.visit(operator);

			// The origin is looked up before the skip checks, even for XRenames that are skipped.
			SourceId sourceId = (SourceId)variablesToSourceMapping.get(operator.getSourceVariable());

			// Skip XRenames inside a quantifier or directly above an
			// XUngroup or XSource.
			if (operator.isChildOfXQuantify() ||
					operator.getChild().getOperatorKind() == XOperator.XUNGROUP ||
					operator.getChild().getOperatorKind() == XOperator.XSOURCE)
			{
				// do nothing
			}
			else
			{
				// The source variable must have an origin.
				if (sourceId != SourceId.SOURCEID_NONE)
				{
					// Fires for a known origin other than the built-in XQuery one, when that
					// origin is a file or the XRename's quantifier is ZERO_OR_ONE. For example, a
					// ZERO_OR_ONE XRename over a non-file origin is unwound, while a ONE XRename
					// over the same origin is not.
					if (sourceId != SourceId.SOURCEID_BUILTIN_XQUERY &&
							(sourceId.isFile() ||
									(operator.getQuantifier() == Quantifier.ZERO_OR_ONE)))
					{
						// An XRename whose target type is none makes the caller run a quantifier
						// pass afterwards.
						if (operator.getXQTypeTargetVariable().isNone())
						{
							isCalculateQuantifiersNeeded = true;
						}
						String sourceVariable = operator.getSourceVariable();
						String targetVariable1 = varNameGenerator.newVarName();

						XLet xlet;
						xlet = AlgebraUtil.createXLetVarQfyCal(sourceVariable, targetVariable1,
								operator.getChild(), algebra);
						// Unwind XRENAME by using an XDJOIN and XLET.
						String targetVariable2 = varNameGenerator.newVarName();
						XUngroup xungroup;
						xungroup = AlgebraUtil.createXUngroupVarQfyCal(targetVariable1, targetVariable2,
								xlet.getXQTypeTargetVariable(), xlet.isVoid());
						operator.setChild(xungroup);
						operator.setSourceVariable(targetVariable2);
						operator.calculateVariables();
						// Unlike the positional-variable rule, the new operators here are created
						// with their quantifiers calculated.
						operator.calculateQuantifiers(algebra);

						XDJoin xdjoin;
						xdjoin = AlgebraUtil.createXDJoinVarQfyCal(xlet, operator, algebra);
						substitute = xdjoin;

						recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
						isChanged = true;
					}
				}
			}
		}
	}

	// Rebinds a satisfies variable defined outside the quantifier to a
	// new XRename child of the quantifier.

	private static class RewriteReplaceSatisfiesConditionVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private Algebra algebra;
		private VarNameGenerator varNameGenerator;
		private boolean isChanged;
		private TypeVisitor typeVisitor;

		private RewriteReplaceSatisfiesConditionVisitor()
		{
		}

		private boolean rewrite(
				Algebra algebra,
				VarNameGenerator varNameGenerator,
				TypeVisitor typeVisitor)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert varNameGenerator != null;
			assert typeVisitor != null;

			this.algebra = algebra;
			this.varNameGenerator = varNameGenerator;
			this.typeVisitor = typeVisitor;
			isChanged = false;

			XOperator root = algebra.getRoot();
			root.accept(this);

			if (substitute != null)
			{
				this.algebra.setRoot(substitute);
			}

			return isChanged;
		}

		public void visit(XEvery operator)
				throws XQueryException
		{
			super.visit(operator);
			visitXQuantify(operator);
		}

		public void visit(XSome operator)
				throws XQueryException
		{
			super.visit(operator);
			visitXQuantify(operator);
		}

		/**
		 * The quantifier's condition must be a bare variable reference. If that variable is
		 * defined outside the quantifier, a new child XRename binds it to a fresh name and the
		 * condition is pointed at that name. A boolean variable is ungrouped directly; any other
		 * variable is first wrapped in fn:boolean, whose result type the type visitor derives. For
		 * example, satisfies $c becomes a child XRename $t2 over XUngroup $c to $t1, and the
		 * condition becomes satisfies $t2.
		 */
		private void visitXQuantify(XQuantify operator)
				throws XQueryException
		{
			assert operator != null;

			assert operator.size() > 0;

			Expression expression = operator.getExpression();
			assert expression.getExpressionKind() == Expression.VAR_NAME;
			VarName varName = (VarName)expression;
			String variable = varName.getName().getLocalPart();

			// The satisfies variable is defined outside the quantifier.
			if (operator.getAllExternalVariables().contains(variable))
			{
				String tmpVariable1 = varNameGenerator.newVarName();
				XOperator child;
				if (expression.getXQType().isXsBoolean())
				{
					child = AlgebraUtil.createXUngroupVarQfyCal(variable, tmpVariable1, algebra);
				}
				else
				{
					FunctionCall functionCall = ExprUtil.createFunctionCall(BuiltInFunctions.FN_BOOLEAN, varName);
					XQType xqtypeVarName = typeVisitor.fn_boolean(expression.getXQTypeOrNone());
					functionCall.setXQType(xqtypeVarName);
					child = AlgebraUtil.createXEvaluateVarQfyCal(tmpVariable1, functionCall, algebra);
				}
				String tmpVariable2 = varNameGenerator.newVarName();
				XRename xrename = AlgebraUtil.createXRenameVarQfyCal(tmpVariable1, tmpVariable2, child, algebra);
				// Marking the XRename as a quantifier child keeps the unwinding and ungroup-moving
				// visitors from touching it.
				xrename.setChildOfXQuantify();
				operator.addChild(xrename);
				QName qname = new QName(tmpVariable2);
				VarName newVarName = new VarName(qname);
				// The new reference takes the XRename's target type, so the condition stays typed
				// without a separate typing pass.
				newVarName.setXQType(xrename.getXQTypeTargetVariable());
				operator.setExpression(newVarName);
				isChanged = true;
				recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
			}
		}
	}

	// Joins all children of a quantifier under a single XRename.

	private static class RewriteReplaceXQuantifyVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private Algebra algebra;
		private VarNameGenerator varNameGenerator;
		private boolean isChanged;

		private RewriteReplaceXQuantifyVisitor()
		{
		}

		private boolean rewrite(
				Algebra algebra,
				VarNameGenerator varNameGenerator)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert varNameGenerator != null;

			this.algebra = algebra;
			this.varNameGenerator = varNameGenerator;
			isChanged = false;

			XOperator root = algebra.getRoot();
			root.accept(this);

			if (substitute != null)
			{
				this.algebra.setRoot(substitute);
			}

			return isChanged;
		}

		public void visit(XEvery operator)
				throws XQueryException
		{
			super.visit(operator);
			visitXQuantify(operator);
		}

		public void visit(XSome operator)
				throws XQueryException
		{
			super.visit(operator);
			visitXQuantify(operator);
		}

		/**
		 * Rebuilds a quantifier as a new XSome or XEvery with the same kind and target, which has
		 * a single XRename child over an XReturn of all former children joined. For example, some
		 * with children R1 and R2 satisfies $v becomes some over XRename $v to $w over XReturn $v
		 * over XJoin(R1, R2), satisfies $w. The condition must reference exactly one variable.
		 */
		private void visitXQuantify(XQuantify operator)
				throws XQueryException
		{
			assert operator != null;

			assert operator.size() > 0;

			// All paths converge in one variable name.
			XOperator child;
			child = joinAllChildren(operator);

			// Convert:
			//  var1 SATISFIES condition into some $var2 IN
			//  XRENAME(XRETURN(children)) SATISFIES $var2 condition
			assert operator.getExpressionVariables() != null;
			assert operator.getExpressionVariables().size() == 1;
			String sourceVariable = (String)operator.getExpressionVariables().iterator().next();
			assert sourceVariable != null;

			String targetVariable;
			targetVariable = varNameGenerator.newVarName();

			XReturn xreturn;
			xreturn = AlgebraUtil.createXReturnVarQfyCal(sourceVariable, child, algebra);

			XRename xrename;
			xrename = AlgebraUtil.createXRenameVarQfyCal(sourceVariable, targetVariable, xreturn, algebra);
			xrename.setChildOfXQuantify();

			Expression expression = operator.getExpression();

			// Replace the expression $var1 with the $var2 variable.
			assert expression.getExpressionKind() == Expression.VAR_NAME;
			VarName varName = (VarName)expression;
			// Only a condition that names the source variable itself is renamed; its type is still
			// reset below in either case.
			if (varName.getName().getLocalPart().compareTo(sourceVariable) == 0)
			{
				boolean isReplaced;
				isReplaced = ExprReplaceVarName.replace(expression, sourceVariable, targetVariable);
				assert isReplaced;
			}
			// An empty child gives an empty type.
			XQType xqtype = child.isVoid() ? XQType.createEmpty() : expression.getXQType();
			expression.setXQType(xqtype);

			// Create a some/every expression.
			if (operator.getOperatorKind() == XOperator.XSOME)
			{
				// The new quantifier replaces the old one through substitute, so the old
				// quantifier's children move under the new XRename chain.
				substitute = AlgebraUtil.createXSomeVarQfyCal(operator.getTargetVariable(), expression, xrename, algebra);
			}
			else
			{
				substitute = AlgebraUtil.createXEveryVarQfyCal(operator.getTargetVariable(), expression, xrename, algebra);
			}
			isChanged = true;
			recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
		}

		/**
		 * Builds a left-deep chain: children R1, R2 and R3 give XJoin(XJoin(R1, R2), R3), and a
		 * single child is returned as it is. Each child loses its quantifier-child mark, since
		 * only the new XRename above the chain is a direct quantifier child.
		 */
		private XOperator joinAllChildren(XQuantify operator)
				throws XQueryException
		{
			assert operator != null;

			assert operator.size() > 0;

			XOperator left = null;
			XOperator right = null;
			XOperator parent = null;
			XRename next = null;

			Iterator it = operator.iterator();
			assert it.hasNext();
			next = (XRename)it.next();
			assert next != null;
			assert next.isChildOfXQuantify();
			next.setNotChildOfXQuantify();
			left = next;
			parent = next;
			while (it.hasNext())
			{
				next = (XRename)it.next();
				assert next != null;
				assert next.isChildOfXQuantify();
				next.setNotChildOfXQuantify();
				right = next;
				parent = AlgebraUtil.createXJoinOperatorVarQfyCal(left, right, algebra);
				left = parent;
			}

			assert parent != null;

			return parent;
		}
	}

	/**
	 * Applies only to XRenames whose child is an XFunction flagged as an SQL adapter extension;
	 * such an XRename is asserted to have no positional variable. The new XLet binds the function
	 * under variable1, and the XUngroup reads variable1 and targets variable2, which becomes the
	 * XRename's source.
	 */
	private static class RewriteReplaceXRenameXFunctionVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private Algebra algebra;
		private VarNameGenerator varNameGenerator;
		private boolean isChanged;

		private RewriteReplaceXRenameXFunctionVisitor()
		{
		}

		private boolean rewrite(Algebra algebra)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert algebra.getAlgebraPrepareContext() != null;
			assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
			assert algebra.getNrOfSqlAdapterExtension() > 0;

			this.algebra = algebra;
			varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
			isChanged = false;

			XOperator root = this.algebra.getRoot();
			root.accept(this);

			// Asserts that the root itself was never substituted by an XDJoin.
			assert substitute == null;

			return isChanged;
		}

		public void visit(XRename operator)
				throws XQueryException
		{
			super.visit(operator);

			// Unwind an XRename over an SQL adapter extension function
			// into an XDJoin of an XLet and an XRename over an XUngroup.
			if (operator.getChild().getOperatorKind() == XOperator.XFUNCTION)
			{
				assert operator.hasPositionalVariable() == false;
				XFunction child = (XFunction)operator.getChild();

				if (child.isSqlAdapterExtension())
				{
					String variable1 = varNameGenerator.newVarName();

					XLet xlet;
					xlet = AlgebraUtil.createXLetVarQfyCal(operator.getSourceVariable(),
							variable1, operator.getChild(), algebra);

					String variable2 = varNameGenerator.newVarName();
					XUngroup xungroup;
					xungroup = AlgebraUtil.createXUngroupVarQfyCal(variable1, variable2,
							xlet.getXQTypeTargetVariable(), xlet.isVoid());

					operator.setSourceVariable(variable2);
					operator.setChild(xungroup);
					operator.calculateVariables();

					XDJoin xdjoin;
					xdjoin = AlgebraUtil.createXDJoinVarQfyCal(xlet, operator, algebra);
					substitute = xdjoin;

					recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
					isChanged = true;
				}
			}
		}
	}

	// Two consecutive XSELECT operators are merged into one operator
	//  with an and-expression.

	private static class RewriteReplaceConsecutiveXSelectVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private Algebra algebra;
		private XOperator root;
		private boolean isChanged;

		private RewriteReplaceConsecutiveXSelectVisitor()
		{
		}

		private boolean rewrite(Algebra algebra)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;

			this.algebra = algebra;
			root = algebra.getRoot();
			isChanged = false;

			stopAtLabeledSubtree = true;

			root.accept(this);

			assert substitute == null;

			return isChanged;
		}

		/**
		 * The children are visited first. An XSelect directly over another XSelect then becomes
		 * one XSelect over the inner select's child, with the condition inner AND outer, keeping
		 * the inner condition on the left.
		 */
		public void visit(XSelect operator)
				throws XQueryException
		{
			super.visit(operator);

			if (operator.getChild().getOperatorKind() == XOperator.XSELECT)
			{
				XSelect child = (XSelect)operator.getChild();

				Expression expression1 = child.getExpression();
				Expression expression2 = operator.getExpression();

				Expression expression;
				expression = new AndExpr(expression1, expression2);

				substitute = AlgebraUtil.createXSelectVarQfyCal(expression, child.getChild(), algebra);
				isChanged = true;
			}
		}
	}

	/**
	 * Keeps, in shared fields, the source variable of the last visited XUngroup and the target of
	 * the last visited XLet or XRename, along with whether that operator sits over an XUngroup
	 * yielding ONE or ZERO_OR_ONE. An XSelect that declares that target and whose condition uses
	 * the XUngroup's source variable has its path expressions on that source pointed at the
	 * target. The fields hold whatever was visited most recently, so the result depends on
	 * traversal order.
	 */
	private static class RewriteReplaceVariableXSelectVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private String targetVariable;
		private String sourceVariable;
		private boolean isXUngroup;
		private boolean isChanged;

		public RewriteReplaceVariableXSelectVisitor()
		{
		}

		private boolean rewrite(XOperator root)
				throws XQueryException
		{
			assert root != null;

			isChanged = false;

			stopAtLabeledSubtree = true;

			root.accept(this);

			return isChanged;
		}

		public void visit(XLet operator)
				throws XQueryException
		{
			super.visit(operator);

			targetVariable = operator.getTargetVariable();
			// Set after the children are visited, so an XSelect above this XLet sees it as the
			// most recent binding.
			isXUngroup = operator.getChild().getOperatorKind() == XOperator.XUNGROUP &&
					(operator.getChild().getQuantifier() == Quantifier.ONE ||
					operator.getChild().getQuantifier() == Quantifier.ZERO_OR_ONE);
		}

		public void visit(XRename operator)
				throws XQueryException
		{
			super.visit(operator);

			targetVariable = operator.getTargetVariable();
			isXUngroup = operator.getChild().getOperatorKind() == XOperator.XUNGROUP &&
					(operator.getChild().getQuantifier() == Quantifier.ONE ||
					operator.getChild().getQuantifier() == Quantifier.ZERO_OR_ONE);
		}

		public void visit(XSelect operator)
				throws XQueryException
		{
			super.visit(operator);

			if (isXUngroup)
			{
				// The variable must be in the scope of the XSelect.
				if (operator.getAllDeclaredVariables().contains(targetVariable))
				{
					// The variable must be contained in the expression.
					if (operator.getExpressionVariables().contains(sourceVariable))
					{
						// For example, an XSelect over XRename to $x over an XUngroup reading $s
						// with quantifier ONE has its path expressions on $s pointed at $x.
						Expression expression = operator.getExpression();

						boolean isChanged;
						isChanged = ExprReplaceVarName.replacePathExpr(expression, sourceVariable, targetVariable);
						if (isChanged)
						{
							operator.setExpression(expression);
							operator.calculateVariables();
							// Only external variables change, because the condition now refers to
							// a declared name instead of the ungroup's source.
							recalculateVariablesFlags.setRecalculateAllExternalVariables();
							this.isChanged = true;
						}
					}
				}
			}
		}

		/**
		 * Records the source only and does not descend below an XUngroup.
		 */
		public void visit(XUngroup operator)
				throws XQueryException
		{
			sourceVariable = operator.getSourceVariable();
		}
	}

	/**
	 * Splits an XSelect whose condition is an and-expression into a chain of XSelects, one per
	 * conjunct. For example, select a and (b and c) over C becomes select c over select b over
	 * select a over C. Conjuncts are flattened from left to right, and each new select wraps the
	 * previous one.
	 */
	private static class RewriteReplaceXSelectAndExprVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private Algebra algebra;
		private boolean isChanged;

		private RewriteReplaceXSelectAndExprVisitor()
		{
		}

		private boolean rewrite(Algebra algebra)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getNrOfSelects() > 0;

			this.algebra = algebra;
			XOperator root = algebra.getRoot();
			root.accept(this);

			return isChanged;
		}

		public void visit(XSelect operator)
				throws XQueryException
		{
			super.visit(operator);

			Expression expression = operator.getExpression();
			if (expression.getExpressionKind() == Expression.AND_EXPR)
			{
				List allSelect = getAllExpression((AndExpr)expression);
				if (!allSelect.isEmpty())
				{
					// Build a chain of XSelects on the child of the operator.
					substitute = getAllXSelect(allSelect, operator.getChild());
					isChanged = true;
				}
			}
		}

		/**
		 * Recursively flattens nested and-expressions on both sides, in left-to-right order; the
		 * result never contains an and-expression.
		 */
		private static List getAllExpression(AndExpr expression)
		{
			assert expression != null;

			ArrayList allSelect = new ArrayList();

			// Flatten nested and-expressions.
			Expression leftHandSide = expression.getLeftHandSide();
			Expression rightHandSide = expression.getRightHandSide();
			if (leftHandSide.getExpressionKind() == Expression.AND_EXPR)
			{
				allSelect.addAll(getAllExpression((AndExpr)leftHandSide));
			}
			else
			{
				allSelect.add(leftHandSide);
			}

			if (rightHandSide.getExpressionKind() == Expression.AND_EXPR)
			{
				allSelect.addAll(getAllExpression((AndExpr)rightHandSide));
			}
			else
			{
				allSelect.add(rightHandSide);
			}

			return allSelect;
		}

		/**
		 * Each conjunct's XSelect wraps the previous one, so the first conjunct ends up nearest
		 * the original child and the last one on top, which is returned.
		 */
		private XSelect getAllXSelect(
				List allExpression,
				XOperator child)
				throws XQueryException
		{
			assert allExpression != null;
			assert !allExpression.isEmpty();
			assert child != null;

			XSelect xselect = null;

			Iterator it = allExpression.iterator();
			while (it.hasNext())
			{
				Expression expression = (Expression)it.next();
				assert expression.getExpressionKind() != Expression.AND_EXPR;

				xselect = AlgebraUtil.createXSelectVarQfyCal(expression, child, algebra);
				child = xselect;
			}

			return xselect;
		}
	}

	/**
	 * Replaces an SQL delete or update XFunction whose first argument variable has an empty static
	 * type by an empty XSequence with the same target variable. Types come from the map built
	 * before the visit. An XFunction is not descended into, whether or not it is replaced.
	 */
	private static class RewriteReplaceEmptyUpdatesVisitor
			extends AlgebraPreOrderSubstituteRemoveVisitor
	{
		private Map variableToXQTypeMapping;
		private boolean isChanged;

		private RewriteReplaceEmptyUpdatesVisitor()
		{
		}

		private XOperator rewrite(
				Algebra algebra,
				VarNameGenerator varNameGenerator,
				Map variableToXQTypeMapping)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert algebra.getRoot().getOperatorKind() != XOperator.XSORT;
			assert variableToXQTypeMapping != null;
			// The map must contain at least one variable; an empty map fails this assertion.
			assert !variableToXQTypeMapping.isEmpty();

			this.algebra = algebra;
			this.varNameGenerator = varNameGenerator;
			isChanged = false;
			this.variableToXQTypeMapping = variableToXQTypeMapping;

			XOperator root = algebra.getRoot();
			root.accept(this);

			return root;
		}

		public void visit(XFunction operator)
				throws XQueryException
		{
			if (operator.isSqlUpdate())
			{
				FunctionCall functionCall = (FunctionCall)operator.getExpression();
				if (ExprUtil.isSqlDelete(functionCall) || ExprUtil.isSqlUpdate(functionCall))
				{
					// The first argument must be a variable name, so it can be looked up in the
					// type map.
					assert operator.nrOfArguments() > 0;
					assert operator.isVariable(0);
					String arg1 = (String)operator.getArguments().get(0);
					XQType xqtype = (XQType)variableToXQTypeMapping.get(arg1);
					if (xqtype.isEmpty())
					{
						XSequence xsequence;
						xsequence = new XSequence(operator.getTargetVariable());
						xsequence.calculateVariables();
						xsequence.calculateQuantifiers(algebra);
						substitute = xsequence;
						isChanged = true;
						recalculateVariablesFlags.setRecalculateAllVariables();
					}
				}
			}
		}
	}

	/**
	 * Unwinds each copying XLet whose child is not already an XUngroup. The original child is
	 * bound by a new XLet to a fresh variable, and the copying XLet is moved over an XUngroup of
	 * that variable, both joined in an XDJoin. Copying XLets already over an XUngroup are left
	 * alone, so a second run finds nothing new.
	 */
	private static class RewriteReplaceXLetCopyVisitor
			extends AlgebraPreOrderSubstituteRemoveVisitor
	{
		private boolean isChanged;

		private RewriteReplaceXLetCopyVisitor()
		{
		}

		private XOperator rewrite(
				Algebra algebra,
				VarNameGenerator varNameGenerator)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert varNameGenerator != null;

			this.algebra = algebra;
			this.varNameGenerator = varNameGenerator;
			isChanged = false;
			XOperator root = this.algebra.getRoot();
			root.accept(this);

			if (substitute != null)
			{
				return substitute;
			}
			else
			{
				return root;
			}
		}

		public void visit(XLet operator)
				throws XQueryException
		{
			super.visit(operator);

			if (operator.isCopy())
			{
				XOperator child;
				child = operator.getChild();
				if (child.getOperatorKind() != XOperator.XUNGROUP)
				{
					// Replace the copying XLET by
					//  XDJOIN(XLET, XLET/XUNGROUP).
					String sourceVariable = operator.getSourceVariable();
					String targetVariable1 = varNameGenerator.newVarName();
					XLet xlet;
					xlet = AlgebraUtil.createXLetVarCal(sourceVariable,
							targetVariable1, child);
					sourceVariable = targetVariable1;
					String targetVariable2 = varNameGenerator.newVarName();
					XUngroup xungroup;
					xungroup = AlgebraUtil.createXUngroupVarCal(sourceVariable,
							targetVariable2);
					operator.setChild(xungroup);
					operator.setSourceVariable(targetVariable2);
					operator.calculateVariables();
					// Creates new external and declared variables.
					XDJoin xdjoin;
					xdjoin = AlgebraUtil.createXDJoinVarCal(xlet, operator);
					substitute = xdjoin;
					isChanged = true;
					recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
				}
			}
		}
	}

	/**
	 * Walks down from an XReturn's child, following only the left children of joins and the
	 * children of XRenames without a positional variable or type declaration, and tracks the
	 * returned variable back through renames. The pattern holds when no XEvaluate, XLet, XIf,
	 * quantifier, XSequence, XTag or XUngroup is met, at least one XSelect is passed, and the
	 * XSource reached is SQL-backed, declares the tracked variable and yields exactly one item for
	 * it.
	 */
	private static class AlgebraHasXReturnXSelectXSourcePattern
			extends AlgebraPreOrderVisitor
	{
		private boolean isPattern = true;
		private String targetVariable = null;
		/**
		 * isPattern does not reset this counter, so each check needs a fresh instance, as
		 * isXLetXReturnPattern creates one.
		 */
		private int nrOfXSelect = 0;

		private AlgebraHasXReturnXSelectXSourcePattern()
		{
		}

		private boolean isPattern(XReturn operator)
				throws XQueryException
		{
			assert operator != null;

			isPattern = true;
			targetVariable = operator.getTargetVariable();
			operator.getChild().accept(this);

			// At least one XSelect operator is required.
			if (nrOfXSelect == 0)
			{
				isPattern = false;
			}

			return isPattern;
		}

		public void visit(XDJoin operator)
				throws XQueryException
		{
			// Only the left child is checked.
			operator.getLeftChild().accept(this);
		}

		public void visit(XEvaluate operator)
				throws XQueryException
		{
			isPattern = false;
		}

		public void visit(XEvery operator)
				throws XQueryException
		{
			isPattern = false;
		}

		public void visit(XIf operator)
				throws XQueryException
		{
			isPattern = false;
		}

		public void visit(XJoin operator)
				throws XQueryException
		{
			// Only the left child is checked.
			operator.getLeftChild().accept(this);
		}

		public void visit(XLet operator)
				throws XQueryException
		{
			isPattern = false;
		}

		public void visit(XOuterJoin operator)
				throws XQueryException
		{
			assert false;
		}

		public void visit(XRename operator)
				throws XQueryException
		{
			assert operator.isChildOfXQuantify() == false;

			if (operator.hasPositionalVariable() || operator.hasTypeDeclaration())
			{
				isPattern = false;
			}
			else
			{
				// When this XRename produces the tracked variable, its source becomes the variable
				// that the XSource must declare.
				if (targetVariable.compareTo(operator.getTargetVariable()) == 0)
				{
					targetVariable = operator.getSourceVariable();
				}

				operator.getChild().accept(this);
			}
		}

		public void visit(XReturn operator)
				throws XQueryException
		{
			super.visit(operator);

			// The XReturn must not use its own target variable.
			if (operator.getAllExternalVariables().contains(operator.getTargetVariable()))
			{
				isPattern = false;
			}
		}

		public void visit(XSelect operator)
				throws XQueryException
		{
			super.visit(operator);

			// Counted after the children are visited; only the total matters, and isPattern checks
			// that it is not zero.
			nrOfXSelect++;
		}

		public void visit(XSequence operator)
				throws XQueryException
		{
			isPattern = false;
		}

		public void visit(XSome operator)
				throws XQueryException
		{
			isPattern = false;
		}

		public void visit(XSource operator)
				throws XQueryException
		{
			Set allDeclaredVariables = operator.getAllDeclaredVariables();

			// The target variable must be declared by the source.
			if (!allDeclaredVariables.contains(targetVariable))
			{
				isPattern = false;
			}
			else
			{
				SourceId sourceId = operator.getSourceId();
				if (!sourceId.isSql())
				{
					isPattern = false;
				}
				else
				{
					// For a FLWOR source, the quantifier of the tracked variable is checked; for
					// any other source, the quantifier of the source's target is checked.
					if (operator.getExpression().getExpressionKind() == Expression.FLWOR_EXPR)
					{
						if (operator.getQuantifierVariable(targetVariable) != Quantifier.ONE)
						{
							isPattern = false;
						}
					}
					else if (operator.getQuantifierTargetVariable() != Quantifier.ONE)
					{
						isPattern = false;
					}
				}
			}
		}

		public void visit(XTag operator)
				throws XQueryException
		{
			isPattern = false;
		}

		public void visit(XUngroup operator)
				throws XQueryException
		{
			isPattern = false;
		}
	}

	/**
	 * Searches the left spine of joins under root for an XRename that is not a quantifier child
	 * and sits directly over an XUngroup of the given variable with quantifier ZERO_OR_MORE,
	 * ONE_OR_MORE or ZERO_OR_ONE. The hit is left in pattern. The search does not go below XIf,
	 * XSequence, quantifiers or any XRename, and the instance may be reused because isPattern
	 * resets its state.
	 */
	private static class AlgebraHasXRenameXUngroupPatternVisitor
			extends AlgebraPreOrderVisitor
	{
		private boolean isPattern = false;
		private String variable;
		private XRename pattern = null;

		private AlgebraHasXRenameXUngroupPatternVisitor()
		{
		}

		private boolean isPattern(
				XOperator root,
				String variable)
				throws XQueryException
		{
			assert root != null;
			assert variable != null;

			this.variable = variable;
			isPattern = false;
			pattern = null;
			root.accept(this);

			return isPattern;
		}

		public void visit(XDJoin operator)
				throws XQueryException
		{
			assert isPattern == false;
			// Only the left child is searched.
			operator.getLeftChild().accept(this);
		}

		public void visit(XEvery operator)
				throws XQueryException
		{
			assert isPattern == false;
		}

		public void visit(XIf operator)
				throws XQueryException
		{
			assert isPattern == false;
		}

		public void visit(XJoin operator)
				throws XQueryException
		{
			assert isPattern == false;

			operator.getLeftChild().accept(this);
		}

		public void visit(XOuterJoin operator)
				throws XQueryException
		{
			assert isPattern == false;
			assert false;
		}

		public void visit(XRename operator)
				throws XQueryException
		{
			assert isPattern == false;

			if (operator.getChild().getOperatorKind() == XOperator.XUNGROUP &&
					operator.isChildOfXQuantify() == false)
			{
				XUngroup xungroup = (XUngroup)operator.getChild();
				int quantifier = xungroup.getQuantifier();
				if (xungroup.getSourceVariable().compareTo(variable) == 0 &&
						((quantifier == Quantifier.ZERO_OR_MORE) ||
						(quantifier == Quantifier.ONE_OR_MORE) ||
						(quantifier == Quantifier.ZERO_OR_ONE)))
				{
					isPattern = true;
					pattern = operator;
				}
			}
		}

		public void visit(XSequence operator)
				throws XQueryException
		{
			assert isPattern == false;
		}

		public void visit(XSome operator)
				throws XQueryException
		{
			assert isPattern == false;
		}
	}

	/**
	 * Does the same left-spine search for a non-copying XLet directly over an XUngroup of the
	 * variable, with no quantifier restriction. It also stops at XTransform, and does not go below
	 * any XLet.
	 */
	private static class AlgebraHasXLetXUngroupPatternVisitor
			extends AlgebraPreOrderVisitor
	{
		private boolean isPattern = false;
		private String variable;
		private XLet pattern = null;

		private AlgebraHasXLetXUngroupPatternVisitor()
		{
		}

		private boolean isPattern(
				XOperator root,
				String variable)
				throws XQueryException
		{
			assert root != null;
			assert variable != null;

			this.variable = variable;
			isPattern = false;
			pattern = null;
			root.accept(this);

			return isPattern;
		}

		public void visit(XDJoin operator)
				throws XQueryException
		{
			assert isPattern == false;
			// Only the left child is searched.
			operator.getLeftChild().accept(this);
		}

		public void visit(XEvery operator)
				throws XQueryException
		{
			assert isPattern == false;
		}

		public void visit(XLet operator)
				throws XQueryException
		{
			if (operator.isCopy() == false)
			{
				if (operator.getChild().getOperatorKind() == XOperator.XUNGROUP)
				{
					XUngroup xungroup = (XUngroup)operator.getChild();
					if (xungroup.getSourceVariable().compareTo(variable) == 0)
					{
						isPattern = true;
						pattern = operator;
					}
				}
			}
		}

		public void visit(XIf operator)
				throws XQueryException
		{
			assert isPattern == false;
		}

		public void visit(XJoin operator)
				throws XQueryException
		{
			assert isPattern == false;

			operator.getLeftChild().accept(this);
		}

		public void visit(XOuterJoin operator)
				throws XQueryException
		{
			assert isPattern == false;
			assert false;
		}

		public void visit(XSequence operator)
				throws XQueryException
		{
			assert isPattern == false;
		}

		public void visit(XSome operator)
				throws XQueryException
		{
			assert isPattern == false;
		}

		public void visit(XTransform operator)
				throws XQueryException
		{
			assert isPattern == false;
		}
	}

	/**
	 * Replaces one XRename by identity. If the new XRename has the same external variables as the
	 * old one, only declared variables are recomputed above it; otherwise all variables are. A
	 * non-matching XRename is not descended into either, so the target must not lie below another
	 * XRename.
	 */
	private static class AlgebraReplaceXRenameVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private XRename oldXRename;
		private XRename newXRename;
		private boolean isChanged;

		private AlgebraReplaceXRenameVisitor()
		{
		}

		private XOperator replace(
				XOperator root,
				XRename oldXRename,
				XRename newXRename)
				throws XQueryException
		{
			assert root != null;
			assert oldXRename != null;
			assert newXRename != null;
			assert oldXRename != newXRename;

			this.oldXRename = oldXRename;
			this.newXRename = newXRename;
			isChanged = false;

			root.accept(this);
			assert isChanged;

			if (substitute != null)
			{
				return substitute;
			}
			else
			{
				return root;
			}
		}

		public void visit(XRename operator)
				throws XQueryException
		{
			if (operator == oldXRename)
			{
				substitute = newXRename;
				// The variables of the new operator are computed first, so its external variables
				// can be compared with those of the old operator.
				substitute.calculateVariables();
				if (oldXRename.getAllExternalVariables().equals(newXRename.getAllExternalVariables()))
				{
					recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
				}
				else
				{
					recalculateVariablesFlags.setRecalculateAllVariables();
				}
				isChanged = true;
			}
		}
	}

	/**
	 * XLet counterpart of the XRename replacer; no XLet, matching or not, is descended into, and
	 * the assertion requires a hit.
	 */
	private static class AlgebraReplaceXLetVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private XLet oldXLet;
		private XLet newXLet;
		private boolean isChanged;

		private AlgebraReplaceXLetVisitor()
		{
		}

		private XOperator replace(
				XOperator root,
				XLet oldXLet,
				XLet newXLet)
				throws XQueryException
		{
			assert root != null;
			assert oldXLet != null;
			assert newXLet != null;
			assert oldXLet != newXLet;

			this.oldXLet = oldXLet;
			this.newXLet = newXLet;
			isChanged = false;

			root.accept(this);

			assert isChanged;

			if (substitute != null)
			{
				return substitute;
			}
			else
			{
				return root;
			}
		}

		public void visit(XLet operator)
				throws XQueryException
		{
			if (operator == oldXLet)
			{
				substitute = newXLet;
				substitute.calculateVariables();
				if (oldXLet.getAllExternalVariables().equals(newXLet.getAllExternalVariables()))
				{
					recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
				}
				else
				{
					recalculateVariablesFlags.setRecalculateAllVariables();
				}
				isChanged = true;
			}
		}
	}

	/**
	 * Matches the given operator by identity and sets the inherited remove flag, which the
	 * inherited substitute-remove visitor acts on; the new subtree root comes back through
	 * substitute. A visited operator of one of the four handled kinds is not descended into.
	 */
	private static class AlgebraRemoveOperatorVisitor
			extends AlgebraPreOrderSubstituteRemoveVisitor
	{
		private XOperator operator;
		private boolean isRemoved;

		private AlgebraRemoveOperatorVisitor()
		{
		}

		private XOperator remove(
				Algebra algebra,
				XOperator startAt,
				XOperator operator,
				VarNameGenerator varNameGenerator)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert startAt != null;
			assert operator != null;
			assert startAt != operator;
			assert varNameGenerator != null;
			assert operator.getOperatorKind() == XOperator.XLET ||
					operator.getOperatorKind() == XOperator.XPROJECT ||
					operator.getOperatorKind() == XOperator.XRENAME ||
					operator.getOperatorKind() == XOperator.XSOURCE;

			this.algebra = algebra;
			this.operator = operator;
			isRemoved = false;
			this.varNameGenerator = varNameGenerator;

			startAt.accept(this);

			if (substitute != null)
			{
				return substitute;
			}
			else
			{
				return startAt;
			}
		}

		public void visit(XLet operator)
				throws XQueryException
		{
			if (operator == this.operator)
			{
				remove = true;
				isRemoved = true;
			}
		}

		public void visit(XProject operator)
				throws XQueryException
		{
			// Every XProject visited must carry source info, not only the one to remove.
			assert operator.getSourceInfo() != null;
			if (operator == this.operator)
			{
				remove = true;
				isRemoved = true;
			}
		}

		public void visit(XRename operator)
				throws XQueryException
		{
			if (operator == this.operator)
			{
				remove = true;
				isRemoved = true;
			}
		}

		public void visit(XSource operator)
				throws XQueryException
		{
			if (operator == this.operator)
			{
				remove = true;
				isRemoved = true;
			}
		}
	}

	/**
	 * Replaces the given XLet by an XRename built from it. Once the replacement has happened, it
	 * recomputes the quantifiers of every XDJoin and XJoin on the way back up. No XLet, matching
	 * or not, is descended into.
	 */
	private static class AlgebraReplaceXLetByXRenameVisitor
			extends AlgebraPreOrderSubstituteVisitor
	{
		private Algebra algebra;
		private XLet xlet;
		private boolean isReplaced;

		private XOperator replaceXLetByXRename(
				Algebra algebra,
				XOperator startAt,
				XLet xlet)
				throws XQueryException
		{
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert xlet != null;

			this.algebra = algebra;
			this.xlet = xlet;
			isReplaced = false;

			startAt.accept(this);

			if (substitute != null)
			{
				return substitute;
			}
			else
			{
				return startAt;
			}
		}

		public void visit(XDJoin operator)
				throws XQueryException
		{
			super.visit(operator);
			// Only joins visited after the replacement are recalculated; since the check follows
			// super.visit, these are the joins that enclose the replaced XLet.
			if (isReplaced)
			{
				operator.calculateQuantifiers(algebra);
			}
		}

		public void visit(XJoin operator)
				throws XQueryException
		{
			super.visit(operator);
			if (isReplaced)
			{
				operator.calculateQuantifiers(algebra);
			}
		}

		public void visit(XLet operator)
				throws XQueryException
		{
			if (operator == xlet)
			{
				substitute = AlgebraUtil.createXRenameVarQfyCal(xlet, algebra);
				isReplaced = true;
			}
		}
	}
}
