/*
 * Optimizes the algebra trees held by an AlgebraPrepareContext, each registered under a name such
 * as ":main:", by running rewrite rules and analysis passes in a fixed order. rewrite runs the
 * full pipeline of normalization, inlining, atomization, pushing, optional streaming and
 * finalization. rewriteNotOptimized takes a shorter path with no push or streaming. Each
 * bs-prefixed helper applies one RewriteRule with an integer argument and then calls
 * postRewriteRule for shared follow-up work, logging and validation. The cs, cf and lp helpers
 * chain or repeat those rules, and the analysis passes store results on the algebras and the
 * context that later steps read, so call order matters.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.LogTimer;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class performs rewrites on the algebra(s) of an 
 * <code>AlgebraPrepareContext</code> by applying sequences of rewrite rules.
 */
public class AlgebraRewrite {

	/**
	 * Timer label for the whole pipeline in rewrite. The later phases are reported through
	 * LogTimer.interrupt and LogTimer.stop with their own labels.
	 */
	private static String sLogAlgebraRewrite = "Mediator algebra rewrite";
	
	private AlgebraRewrite() {
		// The constructor is private to prevent users from making 
		// instances of this class.
	}

	/**
	 * Runs the full optimization pipeline over every algebra in the context. The asserts state the
	 * preconditions: a context with a variable name generator, a static context and a type
	 * visitor. They are only checked when Java assertions are enabled.
	 */
	public static void rewrite(AlgebraPrepareContext algebraPrepareContext)
			throws XQueryException {
		assert algebraPrepareContext != null;
		assert algebraPrepareContext.getAlgebraVarNameGenerator() != null;
		assert algebraPrepareContext.getStaticContext() != null;
		assert algebraPrepareContext.getTypeVisitor() != null;

		// Start the timer
		LogTimer.start(sLogAlgebraRewrite);

		// Types the built-in data and boolean function declarations through the context's
		// TypeVisitor as the very first step, ahead of every rewrite rule.
		typeElleFenBuiltinFunctions(algebraPrepareContext);

		// Calculate SideEffects for all Algebras
		AlgebraCalculateSideEffects.calculateSideEffects(algebraPrepareContext);

		// Remove redundant operators
		removeRedundantOperators(algebraPrepareContext, true);

		// Calculate source ids for all Algebras
		SourceId.calculateAlgebraSourceIds(algebraPrepareContext);

		// Start normalization.
		rewriteNormalize(algebraPrepareContext);

		// Calculate References for all Algebras
		AlgebraCalculateReferences
				.calculateAlgebraReferences(algebraPrepareContext);

		// Do variable inlining of declared variables
		rewriteXDeclareVariableInlining(algebraPrepareContext);

		// Calculate References for all Algebras
		AlgebraCalculateReferences
				.calculateAlgebraReferences(algebraPrepareContext);

		// If modules were found, we remove all functions that are not
		// referenced at all from AlgebraPrepareContext.
		if (algebraPrepareContext.getNrOfAlgebras() > 1) {
			// Only reached with more than one algebra, which matches the assert inside
			// removeAllUnreferencedAlgebra. Passes true as isRemoveFromModuleStaticContext to
			// AlgebraUtil.removeAllAlgebra; the later removal near the end passes false.
			removeAllUnreferencedAlgebra(algebraPrepareContext, true);
		}

		// Calculate SQLUpdate for all Algebras
		AlgebraCalculateSqlUpdate.calculateSqlUpdate(algebraPrepareContext);

		// Calculate reference count
		calculateReferenceCount(algebraPrepareContext);

		// Calculate ScopeSensitivity for all Algebras
		calculateScopeSensitivity(algebraPrepareContext);

		// Create AllVariablesSqlUpdate for all Algebras
		AlgebraGetAllVariablesSqlUpdate
				.getAllVariablesSqlUpdate(algebraPrepareContext);

		// Snapshot of the algebra count. rewriteAtomizePullInline can register new algebras, and a
		// larger count afterwards triggers one more references pass so the new ones are covered.
		int nrOfAlgebras = algebraPrepareContext.getNrOfAlgebras();

		// Atomize, pull and inline for all Algebras
		rewriteAtomizePullInline(algebraPrepareContext);

		// Recalculate references when new Algebras were added
		if (algebraPrepareContext.getNrOfAlgebras() > nrOfAlgebras) {
			// Calculate References for all Algebras
			AlgebraCalculateReferences
					.calculateAlgebraReferences(algebraPrepareContext);
		}

		// Create AllVariablesSqlUpdate for all Algebras
		AlgebraGetAllVariablesSqlUpdate
				.getAllVariablesSqlUpdate(algebraPrepareContext);

		// Calculate nr of calls of Algebras
		if (algebraPrepareContext.getNrOfAlgebras() > 1) {
			// Skipped when the context holds only a single algebra; the streaming entry recomputes
			// call counts under the same condition.
			AlgebraCalculateNrOfCalls
					.calculateNrOfCalls(algebraPrepareContext);
		}

		// Calculate AllVariablesXuf for all Algebras
		AlgebraCalculateAllVariablesXuf.calculateAllVariablesXuf(
				algebraPrepareContext, false);

		// Calculate PassThrough for all Algebras
		AlgebraCalculatePassThrough.calculateAllPassThrough(algebraPrepareContext);

		// Calculate UserDefinedFunctions per Algebra operator
		calculateAllUdf(algebraPrepareContext);
		
		// Duplicate doc names are removed only when XML streaming is enabled. This runs before
		// rewritePush, on every algebra whose root is not an XSource.
		if (algebraPrepareContext.getXMLStream()) {
			cs1RewriteRemoveDuplicateDocNames(algebraPrepareContext);
		}

		// Push rules for all Algebras
		rewritePush(algebraPrepareContext);
		// Closes the timed non-streaming phase. The streaming phase below is timed up to the next
		// interrupt even when it is skipped.
		LogTimer.interrupt("non streaming");

		// Only in case of XMLStream == true we add streaming rewrites
		if (algebraPrepareContext.getXMLStream()) {
			// When XML streaming is on, rewriteStream always recomputes call counts, statistics
			// and external variables used once. It only streams when the plan is a streaming
			// candidate.
			rewriteStream(algebraPrepareContext);
		}
		LogTimer.interrupt("streaming");

		// Finalization runs on every algebra, including labeled ones that rewritePush skipped.
		rewriteFinalize(algebraPrepareContext);

		// Calculate AllVariablesXuf for all Algebras
		AlgebraCalculateAllVariablesXuf.calculateAllVariablesXuf(
				algebraPrepareContext, true);

		// Calculate if the operators contain updates.
		calculateXufUpdating(algebraPrepareContext);

		// Runs RewriteSourceOptimization on every algebra, after AllVariablesXuf and the updating
		// flag were recomputed above with true.
		bsRewriteSourceOptimization(algebraPrepareContext);

		// With a single algebra and no pass-through function declarations, this only fills the
		// static context of the main algebra. Otherwise it finalizes the sources of each algebra.
		rewriteFinalizeSourcesRule(algebraPrepareContext);

		// Calculate References for all Algebras
		AlgebraCalculateReferences
				.calculateAlgebraReferences(algebraPrepareContext);

		// Source capabilities are computed with algorithm 1 here; the streaming path uses 2.
		calculateSourceCapabilities(algebraPrepareContext, 1);

		if (algebraPrepareContext.getNrOfAlgebras() > 1) {
			// Second removal of unreferenced algebras, based on the references just recalculated.
			// Unlike the earlier call, it passes false for isRemoveFromModuleStaticContext.
			removeAllUnreferencedAlgebra(algebraPrepareContext, false);
		}

		// Loop all algebras to add projections and fix up the variable 
		// declarations.
		Iterator it = algebraPrepareContext.getAlgebras();
		// Last pass over all algebras: adds projections with validation phase 3, then fixes up
		// variable declarations. rewriteNotOptimized does the same with phase 1.
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			bsRewriteAddProjections(algebra, 3);
			AlgebraFixupVarDecls.fixupVarDecls(algebraPrepareContext, algebraPrepareContext
					.getAlgebra(name));
		}

		// End timer
		LogTimer.stop("finalization");
	}
	
	/**
	 * Rewrite the algebra for which optimization of algebra is not allowed.
	 * 
	 * @param algebraPrepareContext 		the context from which the input 
	 * 										algebra must be retrieved that needs 
	 * 										to be analyzed
	 */
	public static void rewriteNotOptimized(AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		// Same preconditions as rewrite. Unlike rewrite, this path calculates quantifiers up
		// front, never pushes operators or streams, and skips the reference-based removal of
		// algebras.
		assert algebraPrepareContext != null;
		assert algebraPrepareContext.getAlgebraVarNameGenerator() != null;
		assert algebraPrepareContext.getStaticContext() != null;
		assert algebraPrepareContext.getTypeVisitor() != null;

		// Calculate SideEffects for all Algebras
		AlgebraCalculateSideEffects.calculateSideEffects(algebraPrepareContext);
		
		// Calculate Quantifies of all Algebras
		calculateQuantifiers(algebraPrepareContext);

		// Removed redundant operators
		removeRedundantOperators(algebraPrepareContext, true);

		// Calculate source ids of all Algebras
		SourceId.calculateAlgebraSourceIds(algebraPrepareContext);

		// Start normalization.
		rewriteNormalize(algebraPrepareContext);

		// Names are copied before atomizing so the loop works on a fixed list even if a rewrite
		// registers further algebras. An algebra added this way is not atomized here, but the
		// later loops iterate the live context and do see it.
		List currentAlgebras = new ArrayList();
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			currentAlgebras.add(it.next());
		}

		// Atomize all associated expressions in operators of all Algebras
		it = currentAlgebras.iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			rewriteAtomize(algebra);
		}

		// Project whatever is needed in the final XSource
		it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			// Projects what the final XSource needs before AllVariablesXuf and the updating flag
			// are recomputed.
			bsRewriteFinalSourceProjections(algebra);
		}

		// Calculate AllVariablesXuf for all Algebras
		AlgebraCalculateAllVariablesXuf.calculateAllVariablesXuf(
				algebraPrepareContext, true);
		
		// Calculate if the operators contain updates.
		calculateXufUpdating(algebraPrepareContext);

		// Calculate references for all Algebras
		AlgebraCalculateReferences.calculateAlgebraReferences(algebraPrepareContext);

		// Each algebra is optimized and then finalized on its own. rewrite, by contrast, only
		// finalizes sources per algebra when there are several algebras or pass-through functions.
		it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			bsRewriteSourceOptimization(algebra);
			bsRewriteFinalizeSource(algebra);
		}

		// Loop all algebras to add projections and fix up the variable 
		// declarations.
		it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			// Validation phase 1 here, versus phase 3 in rewrite.
			bsRewriteAddProjections(algebra, 1);
			AlgebraFixupVarDecls.fixupVarDecls(algebraPrepareContext, algebraPrepareContext
					.getAlgebra(name));
		}
	}
	
	/**
	 * Runs the scope-sensitivity analysis over the whole context, then logs and validates each
	 * algebra in turn.
	 */
	private static void calculateScopeSensitivity(
			AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		AlgebraCalculateScopeSensitivity.calculateScopeSensitivity(algebraPrepareContext);

		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			log(algebraPrepareContext, name, "Algebra-CalculateScopeSensitivity");
		}
	}

	/**
	 * Same pattern with the absolute variant. Only called from the streaming rewrite, after the
	 * views have been rewritten.
	 */
	private static void calculateAbsoluteScopeSensitivity(
			AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		AlgebraCalculateScopeSensitivity.calculateAbsoluteScopeSensitivity(algebraPrepareContext);

		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			log(algebraPrepareContext, name, "Algebra-CalculateAbsoluteScopeSensitivity");
		}
	}

	/**
	 * algorithm is passed through unchanged: rewrite uses 1 and the streaming path uses 2.
	 */
	private static void calculateSourceCapabilities(
			AlgebraPrepareContext algebraPrepareContext, int algorithm) throws XQueryException {
		AlgebraCalculateSourceCapabilities.calculateSourceCapabilities(algebraPrepareContext, algorithm);

		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			log(algebraPrepareContext, name, "Algebra-CalculateSourceCapabilities");
		}
	}

	/**
	 * The two boolean arguments are fixed here. postRewriteRule instead passes the rule's
	 * stop-at-labeled-subtree flag as the first one.
	 */
	private static void calculateQuantifiers(Algebra algebra) throws XQueryException {
		assert algebra != null;
		assert algebra.getRoot() != null;
				
		// Calculate Quantifies of algebra
		AlgebraCalculateQuantifiers.calculateQuantifiers(algebra, false, true);
	}

	/**
	 * Runs the per-algebra quantifier calculation on each algebra in iteration order. Only
	 * rewriteNotOptimized uses it.
	 */
	private static void calculateQuantifiers(AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert algebraPrepareContext != null;
		
		// Calculate Quantifies of all Algebras
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			calculateQuantifiers(algebra);
		}		
	}

	/**
	 * Computes reference counts as a side effect and returns the algebras that no one references.
	 * The assert requires that list to be empty at this point in rewrite.
	 */
	private static void calculateReferenceCount(AlgebraPrepareContext algebraPrepareContext)
			throws XQueryException {
		assert algebraPrepareContext != null;

		List allAlgebrasNotReferenced = AlgebraCalculateReferences
				.calculateReferenceCount(algebraPrepareContext);

		assert allAlgebrasNotReferenced.isEmpty();
	}

	/**
	 * Only valid for function algebras whose original expression is a FunctionDecl. The collected
	 * set of user-defined functions is stored on that declaration through setFunctionDependencies.
	 */
	private static void calculateAllUdf(Algebra algebra) throws XQueryException {
		assert algebra != null;
		assert algebra.getType() == Algebra.TYPE_FUNCTION;

		// Build the set of all UserDefinedFunctions of the Algebra.
		Set allUdf = AlgebraUtil.getAllUdf(algebra);

		// Store the calculated UserDefinedFunctions as function dependencies.
		Expression expression = algebra.getOriginalExpression();
		assert expression != null;
		assert expression.getExpressionKind() == Expression.FUNCTION_DECL;
		FunctionDecl functionDecl = (FunctionDecl) expression;
		functionDecl.setFunctionDependencies(allUdf);
	}

	/**
	 * Skips every algebra that is not of function type, so the main algebra and views never reach
	 * the overload above, whose asserts would reject them.
	 */
	private static void calculateAllUdf(
			AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert algebraPrepareContext != null;

		// Calculate UserDefinedFunctions for all Algebras of type 1
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);

			if (algebra.getType() == Algebra.TYPE_FUNCTION) {
				calculateAllUdf(algebra);
			}
		}
	}

	/**
	 * The body flag is only ever set to true here, so a false result leaves any earlier value
	 * untouched. The cast requires the context to be a PrepareContextImpl.
	 */
	private static void calculateXufUpdating(
			AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert algebraPrepareContext != null;

		boolean isXufUpdating = AlgebraIsXufUpdating.isXufUpdating(algebraPrepareContext);
		// Mark body as xufUpdating when a update was found.
		if (isXufUpdating) {
			((PrepareContextImpl) algebraPrepareContext).setXufUpdatingBody(true);
		}
	}

	/**
	 * True when the algebra's root operator is an XSource. The normalization, cleanup, atomize and
	 * doc-name passes skip such algebras entirely.
	 */
	private static boolean isXSourceRoot(Algebra algebra) {
		assert algebra != null;
		assert algebra.getRoot() != null;

		XOperator root = algebra.getRoot();
		return (root.getOperatorKind() == XOperator.XSOURCE);
	}

	/**
	 * An algebra counts as labeled once its root carries SourceInfo. rewritePush checks this
	 * between its stages and stops pushing as soon as the root is labeled.
	 */
	private static boolean isLabeled(Algebra algebra) {
		assert algebra != null;
		assert algebra.getRoot() != null;

		XOperator root = algebra.getRoot();
		return (root.getSourceInfo() != null);
	}

	/**
	 * Shared follow-up for every rule applied through a bs helper: it removes the XLets the rule
	 * marked, recalculates quantifiers and statistics if the rule asks for it, logs the result and
	 * asserts validity for the given phase. Quantifiers are recomputed only after the marked XLets
	 * are gone, so they reflect the reduced tree.
	 */
	private static void postRewriteRule(RewriteRule rewriteRule, Algebra algebra,
			String rule, int phase) throws XQueryException {
		assert rewriteRule != null;
		assert algebra != null;
		assert algebra.getAlgebraPrepareContext() != null;
		assert algebra.getName() != null;
		assert rule != null;

		String name = algebra.getName();
		AlgebraPrepareContext algebraPrepareContext = algebra
				.getAlgebraPrepareContext();
		
		if (rewriteRule.isToRemove) {
			boolean isCalculateQuantifiesNeeded = bsRewriteRemoveAllXLetToRemove(algebra);
			// Sticky OR: the removal can raise the quantifier flag but never lower it. Example:
			// the rule's flag is false and the removal returns true, so the flag becomes true. If
			// the flag was already true, it stays true.
			rewriteRule.isCalculateQuantifiersNeeded = isCalculateQuantifiesNeeded ? true : rewriteRule.isCalculateQuantifiersNeeded;
		}
		
		if (rewriteRule.isCalculateQuantifiersNeeded()) {
			AlgebraCalculateQuantifiers.calculateQuantifiers(algebra, rewriteRule.isStopAtLabeledSubtree(), true);
		}

		if (rewriteRule.isUpdateStatisticsNeeded()) {
			AlgebraUpdateStatistics.update(algebra);
		}

		// Serialization only happens when the algebra logger is enabled.
		if (LogManager.getInstance().comEllefenXqueryMediatorAlgebra.isLoggable()) {
			// For a view, the algebra registered in the context under the same name is serialized
			// instead of the view object itself.
			if ((algebra.getType() != Algebra.TYPE_VIEW)) {
				AlgebraSerializer.log(algebra, getLogTitle(name, rule));
			} else {
				AlgebraSerializer.log(algebraPrepareContext.getAlgebra(name),
						getLogTitle(name, rule));
			}
		}

		// Runs only with assertions enabled, and the phase is handed to AlgebraValidation
		// unchanged.
		assert AlgebraValidation.isValid(algebra, phase);
	}

	/**
	 * Default overload using validation phase 1. Only the RemoveUnusedLets and AddProjections
	 * helpers call the four-argument form with their own phase.
	 */
	private static void postRewriteRule(RewriteRule rewriteRule, Algebra algebra,
			String rule) throws XQueryException {
		postRewriteRule(rewriteRule, algebra, rule, 1);
	}

	/**
	 * Cleans up one algebra unless its root is an XSource. It drops external variables from
	 * returns, useless sorts and unused XLets, and removes unused declarations only on the initial
	 * pass.
	 */
	private static void removeRedundantOperators(Algebra algebra, boolean isInitialAlgebra)
			throws XQueryException {
		assert algebra != null;

		boolean isXSourceRoot = isXSourceRoot(algebra);
		if (!isXSourceRoot) {
			bsRewriteRemoveExtVarFromReturn(algebra);
			bsRewriteRemoveUselessSorts(algebra);

			// Remove unused XLets
			bsRewriteRemoveUnusedLets(algebra, 1);

			if (isInitialAlgebra) {
				bsRewriteRemoveUnusedDeclares(algebra);
			}
		}
	}

	/**
	 * Non-initial overload, used after XLets have been pulled; it never removes declarations.
	 */
	private static void removeRedundantOperators(Algebra algebra)
			throws XQueryException {
		removeRedundantOperators(algebra, false);
	}

	/**
	 * Applies the cleanup to every algebra with the same isInitialAlgebra value.
	 */
	private static void removeRedundantOperators(
			AlgebraPrepareContext algebraPrepareContext, boolean isInitialAlgebra)
			throws XQueryException {
		assert algebraPrepareContext != null;

		// Remove redundant operators for all algebras
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			removeRedundantOperators(algebra, isInitialAlgebra);
		}
	}

	/**
	 * Keeps the main algebra and every algebra it references, and removes the other non-main
	 * algebras. Example: with five algebras where main references two, 5 > 2 + 1, so the two
	 * others are removed and the count becomes 3, as the final assert checks.
	 */
	private static void removeAllUnreferencedAlgebra(
			AlgebraPrepareContext algebraPrepareContext,
			boolean isRemoveFromModuleStaticContext) throws XQueryException {
		assert algebraPrepareContext != null;
		assert algebraPrepareContext.getNrOfAlgebras() > 1;

		// The removal is driven only by the reference set of the algebra registered as ":main:".
		Algebra algebra = algebraPrepareContext
				.getAlgebra(":main:");
		Set allAlgebra = algebra.getAllAlgebraReferences();

		assert algebraPrepareContext.getNrOfAlgebras() >= (allAlgebra.size() + 1);
		// Equality means every non-main algebra is referenced, so nothing is scanned or removed.
		if (algebraPrepareContext.getNrOfAlgebras() > allAlgebra.size() + 1) {
			// Create a list of all algebras to remove
			ArrayList allAlgebraToRemove = new ArrayList();

			Iterator it = algebraPrepareContext.getAlgebras();
			while (it.hasNext()) {
				String name = (String) it.next();
				Algebra next = algebraPrepareContext.getAlgebra(name);
				// The TYPE_MAIN test keeps the main algebra itself, which the sums above count
				// separately from its reference set.
				if (next.getType() != Algebra.TYPE_MAIN
						&& !allAlgebra.contains(next)) {
					allAlgebraToRemove.add(name);
				}
			}

			if (!allAlgebraToRemove.isEmpty()) {
				// Remove all unused algebras
				AlgebraUtil.removeAllAlgebra(allAlgebraToRemove,
						algebraPrepareContext,
						isRemoveFromModuleStaticContext);

				assert algebraPrepareContext.getNrOfAlgebras() == allAlgebra
						.size() + 1;
			}
		}
	}

	/**
	 * Normalization for one algebra, skipped when the root is an XSource. The steps run in a fixed
	 * order. Predicates are normalized first, and quantifiers and renames are replaced next. XLet
	 * and XUngroup operators are then removed and unused lets and declarations cleaned up.
	 * Atomized expressions are removed last.
	 */
	private static void rewriteNormalize(Algebra algebra) throws XQueryException {
		assert algebra != null;

		boolean isXSourceRoot = isXSourceRoot(algebra);
		if (!isXSourceRoot) {
			bsRewriteReplaceRootChildren(algebra);

			rewriteNormalizePredicates(algebra);

			bsRewriteReplaceSatisfiesCondition(algebra);
			bsRewriteReplaceXQuantify(algebra);
			bsRewriteReplaceXRenamePosVarTypeDecl(algebra);
			bsRewriteReplaceXRename(algebra);
			bsRewriteReplaceXRenameByXLet(algebra);
			bsRewriteReplaceXRenameXFunction(algebra);

			// XLet-XReturn-XLet replacement is only attempted when the XLet and XUngroup removal
			// changed the tree.
			boolean isRemovedAllXLetXUngroup = bsRewriteRemoveAllXLetXUngroup(algebra);
			if (isRemovedAllXLetXUngroup) {
				bsRewriteReplaceXLetXReturnXLet(algebra);
			}
			bsRewriteReplaceXLetCopy(algebra);

			// Remove unused XLets, and the unused declares when any were removed
			boolean isRemoved = bsRewriteRemoveUnusedLets(algebra, 2);
			// That unused-let removal validates with phase 2, unlike the phase 1 used by the other
			// unused-let cleanups.
			if (isRemoved) {
				bsRewriteRemoveUnusedDeclares(algebra);
			}

			// Removal of atomized or, and and comparison filters brings its own cleanup inside the
			// cs1 helper.
			cs1RewriteRemoveAtomizedOrAndCmpExprFilter(algebra);

			bsRewriteRemoveAtomizedExprModule(algebra);
		}
	}

	/**
	 * Normalizes every algebra in iteration order. The per-algebra method leaves algebras with an
	 * XSource root unchanged.
	 */
	private static void rewriteNormalize(
			AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert algebraPrepareContext != null;

		// Rewrite normalization for all algebras
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			rewriteNormalize(algebra);
		}
	}

	/**
	 * XSelects are only pulled when predicate normalization reported a change.
	 */
	private static void rewriteNormalizePredicates(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite normalization
		boolean isChanged = bsRewriteNormalizePredicates(algebra);
		if (isChanged) {
			bsRewritePullXSelect(algebra);
		}
	}

	/**
	 * Per-algebra sequence, skipped for XSource roots. It atomizes, casts variables and drops
	 * duplicate fn:data. It then runs the AddPkNode and AddSerialize rules and pulls XLets. Last,
	 * it inlines variables for XRename/XLet and for XSelect.
	 */
	private static void rewriteAtomizePullInline(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		boolean isXSourceRoot = isXSourceRoot(algebra);
		if (!isXSourceRoot) {
			rewriteAtomize(algebra);

			bsRewriteCastVariables(algebra);

			cs1RewriteRemoveDuplicateFnData(algebra);

			bsRewriteAddPkNode(algebra);

			bsRewriteAddSerialize(algebra);

			cs1RewritePullXLet(algebra);

			cs1RewriteXRenameXLetVariableInlining(algebra);
			
			cfRewriteXSelectVariableInlining(algebra);
		}
	}

	/**
	 * Algebras added by these rewrites are not processed in this pass. rewrite recalculates
	 * references afterwards when the count grew.
	 */
	private static void rewriteAtomizePullInline(AlgebraPrepareContext algebraPrepareContext)
			throws XQueryException {
		assert algebraPrepareContext != null;

		// Copy the names first, since the rewrites can add Algebras
		List currentAlgebras = new ArrayList();
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			currentAlgebras.add(it.next());
		}

		// Rewrite Atomize, Pull and Inline for all Algebras
		it = currentAlgebras.iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			rewriteAtomizePullInline(algebra);
		}
	}

	/**
	 * Push pipeline for one algebra. After each stage the root is checked again, because a stage
	 * can attach SourceInfo to the root, and from then on the remaining stages are skipped.
	 * Example: if the single-source push labels the root, the join push, the SQL adapter push and
	 * the projection steps never run.
	 */
	private static void rewritePush(Algebra algebra)
			throws XQueryException {
		assert algebra != null;
		assert algebra.getName() != null;
		assert algebra.getAlgebraPrepareContext() != null;

		// Runs AddSourceInfo with argument 1 before the first label check, so an algebra can
		// become labeled here and skip everything below.
		bsRewriteAddSourceInfoNone(algebra);

		if (!isLabeled(algebra)) {
			rewritePullXSelectRemoveXRename(algebra);
			bsRewriteReplaceXRenamePosVarTypeDecl(algebra);
			bsRewriteAddSourceInfoNone(algebra);
		}

		if (!isLabeled(algebra)) {
			// Push algorithm.
			bsRewritePushOperatorsSingleSource(algebra);
		}

		if (!isLabeled(algebra)) {
			// Push XSelects to data sources for a JOIN.
			cfRewritePushXSelectForJoin(algebra);
		}

		if (!isLabeled(algebra)) {
			// Push algorithm for XSQLAdapterExtFunctions.
			bsRewritePushOperatorsSqlAdapterExtensionFunctions(algebra);
		}

		if (!isLabeled(algebra)) {
			// The multi-source push only runs when the context is not marked as supported.
			// SourceInfo for external variables is computed before it and again afterwards.
			if (!algebra.getAlgebraPrepareContext().isSupported()) {
				bsRewriteAddSourceInfoExtVars(algebra);

				// Push algorithm for multiple data sources.
				bsRewritePushOperatorsMultiSource(algebra);
			}

			// Add SourceInfo to external variables.
			bsRewriteAddSourceInfoExtVars(algebra);

			// Push XProjects to data sources.
			cs2RewritePushOperatorsXProject(algebra);

			// RemovePkNode runs after the XProject push; its counterpart AddPkNode ran earlier, in
			// rewriteAtomizePullInline.
			bsRewriteRemovePkNode(algebra);
			
			// Enable pushing again and push if possible.
			boolean isEnabled = AlgebraEnablePushing.enable(algebra, 1);
			
			// When pushing is re-enabled, SourceInfo and the scope-sensitive push are retried. The
			// XProject push is repeated only if either of them changed something.
			if (isEnabled) {
				boolean isAdded = bsRewriteAddSourceInfoExtVars(algebra);
	
				// Push scope sensitive operators to data sources.
				boolean isChangedByPushOperatorsScopeSensitive = lpRewritePushOperatorsScopeSensitive(algebra);
	
				if (isAdded || isChangedByPushOperatorsScopeSensitive) {
					cs2RewritePushOperatorsXProject(algebra);
				}
			}
			
			// XProject variable inlining runs last, whether or not pushing was re-enabled.
			cs2RewriteXProjectVariableInlining(algebra);
		}
	}

	/**
	 * Labeled algebras are skipped entirely; the per-algebra method repeats this test between its
	 * stages.
	 */
	private static void rewritePush(AlgebraPrepareContext algebraPrepareContext)
			throws XQueryException {
		assert algebraPrepareContext != null;
		assert algebraPrepareContext.getAlgebraVarNameGenerator() != null;
		assert algebraPrepareContext.getStaticContext() != null;
		assert algebraPrepareContext.getTypeVisitor() != null;

		// Rewrite algorithm for push for all Algebras.
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);

			boolean isLabeled = isLabeled(algebra);
			if (!isLabeled) {
				rewritePush(algebra);
			}
		}
	}

	/**
	 * Finalization of one algebra: removes XLet/XUngroup operators and atomized filters, pulls
	 * XDJoins and adds SourceInfo to built-in functions. The final XSource is projected twice,
	 * once before XUngroup replacement and again at the end after consecutive XSelects are
	 * replaced.
	 */
	private static void rewriteFinalize(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		bsRewriteRemoveAllXLetXUngroup(algebra);

		lpRewriteRemoveAtomizedExprFilterPushXSelect(algebra);
		bsRewriteRemoveExprFnData(algebra);

		// When the single-source XDJoin pull changes the tree, SourceInfo for external variables
		// is recalculated.
		boolean isChangedByPullXDJoinSingleSource = bsRewritePullXDJoinSingleSource(algebra);
		if (isChangedByPullXDJoinSingleSource) {
			bsRewriteAddSourceInfoExtVars(algebra);
		}
		
		bsRewriteFinalSourceProjections(algebra);

		bsRewriteReplaceXUngroup(algebra);

		// Add SourceInfo to Builtin functions.
		lpRewriteAddSourceInfoBuiltin(algebra);

		bsRewriteRemoveXLetFnData(algebra);

		// Likewise, a change by the general XDJoin pull reruns the built-in SourceInfo loop.
		boolean isChangedByPullXDJoin = bsRewritePullXDJoin(algebra);
		if (isChangedByPullXDJoin) {
			// Add SourceInfo to Builtin functions.
			lpRewriteAddSourceInfoBuiltin(algebra);
		}

		bsRewriteRemoveXReturnXRename(algebra);

		bsRewriteReplaceConsecutiveXSelect(algebra);

		// Project whatever is needed in the final XSource
		bsRewriteFinalSourceProjections(algebra);
	}

	/**
	 * Finalizes every algebra, whether or not it is labeled.
	 */
	private static void rewriteFinalize(AlgebraPrepareContext algebraPrepareContext)
			throws XQueryException {
		assert algebraPrepareContext != null;
		assert algebraPrepareContext.getAlgebraVarNameGenerator() != null;
		assert algebraPrepareContext.getStaticContext() != null;
		assert algebraPrepareContext.getTypeVisitor() != null;

		// Finalize all Algebras.
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			rewriteFinalize(algebra);
		}
	}

	/**
	 * Picks one of two modes from the algebra count and the pass-through check. Example: one
	 * algebra and no pass-through declaration only fill the main algebra's static context. Two
	 * algebras, or any pass-through declaration, finalize every algebra's sources. That mode also
	 * removes unused declarations and strips an XReturn that sits directly above an XSource root.
	 */
	private static void rewriteFinalizeSourcesRule(
			AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert algebraPrepareContext != null;

		int nrOfAlgebras = algebraPrepareContext.getNrOfAlgebras();

		boolean isPassThroughFunctionDecl = AlgebraUtil.isPassThroughFunctionDecl(algebraPrepareContext);
		
		if (nrOfAlgebras <= 1 && !isPassThroughFunctionDecl) {
			Algebra algebra = AlgebraUtil.getMainAlgebra(algebraPrepareContext);

			bsRewriteFillStaticContext(algebra);
		} else {
			if (isPassThroughFunctionDecl) {
				// Pass-through parameters of function declarations are reset before any source is
				// finalized.
				ExprUtil.resetAllParamPassThroughFunctionDecl(algebraPrepareContext);
			}
			
			// Finalize the sources of all algebras.
			Iterator it = algebraPrepareContext.getAlgebras();
			while (it.hasNext()) {
				String name = (String) it.next();
				Algebra algebra = algebraPrepareContext.getAlgebra(name);

				bsRewriteFinalizeSource(algebra);

				bsRewriteRemoveUnusedDeclares(algebra);

				bsRewriteRemoveXReturn(algebra);
			}
		}
	}

	/**
	 * Resets the views list before collecting it again, so only views found in the current tree
	 * remain, then refreshes statistics.
	 */
	private static void getViews(Algebra algebra) throws XQueryException {
		assert algebra != null;
		assert algebra.getType() != Algebra.TYPE_VIEW;
		assert algebra.getAllAlgebraViews() != null;

		algebra.resetAllAlgebraViews();
		AlgebraGetAllViews.getAllViews(algebra);
		AlgebraUpdateStatistics.update(algebra);
	}

	/**
	 * Returns true only when AlgebraGetAllSourceInfoToRemove found something. In that case
	 * SourceInfo is reset with views added, statistics are refreshed and the algebra is logged. An
	 * empty list leaves the algebra untouched.
	 */
	private static boolean rewriteResetSourceInfoAddViews(Algebra algebra)
			throws XQueryException {
		assert algebra != null;
		assert algebra.getType() != Algebra.TYPE_VIEW;
		assert algebra.getAlgebraPrepareContext() != null;
		assert algebra.getName() != null;

		boolean isChanged = false;
		
		ArrayList allSourceInfoToRemove = AlgebraGetAllSourceInfoToRemove.getAllSourceInfoToRemove(algebra);
		if (allSourceInfoToRemove.isEmpty() == false) {
			AlgebraResetSourceInfo.resetSourceInfoAddViews(algebra, allSourceInfoToRemove);
			AlgebraUpdateStatistics.update(algebra);
			log(algebra.getAlgebraPrepareContext(), algebra.getName(), "Algebra-ResetSourceInfo");
			
			isChanged = true;
		}
		return isChanged;
	}

	/**
	 * Alternates pulling and pushing XSelects for streaming until a pass adds no intermediate
	 * streaming. Example: pass 1 adds intermediate streaming, so pass 2 runs and first removes
	 * invalid stream combinations. If pass 2 adds nothing, the loop ends.
	 */
	private static void rewritePullPushForStream(Algebra algebra) throws XQueryException {
		assert algebra != null;
		assert algebra.getNrOfStreamSources() > 0;

		boolean isIntermediateStreamAdded = false;

		// Repeat as long as intermediate streaming is added.
		boolean isDone = false;
		while (!isDone) {
			isDone = true;

			if (algebra.getNrOfSelects() > 0) {
				// The pull and push are guarded by the select count because both helpers assert at
				// least one select. Pushing is disabled with argument 1 before the stream push and
				// enabled with argument 2 after it. SourceInfo for external variables is
				// recomputed after each of those two steps.
				rewritePullXSelectForStream(algebra);
	
				// Disable pushing of operators.
				AlgebraDisablePushing.disable(algebra, 1);
	
				bsRewriteAddSourceInfoExtVars(algebra); // Check source info
	
				bsRewritePushXSelectForStream(algebra);
	
				// Enable pushing again.
				AlgebraEnablePushing.enable(algebra, 2);

				bsRewriteAddSourceInfoExtVars(algebra); // Check source info
			}

			// Invalid stream combinations are only removed on a pass that follows one which added
			// intermediate streaming, which is every pass except the first.
			if (isIntermediateStreamAdded) {
				bsRewriteRemoveInvalidStreamCombinations(algebra);
			}
			// This result, computed last in each pass, decides whether the loop repeats.
			isIntermediateStreamAdded = bsRewriteAddIntermediateStreaming(algebra);

			if (isIntermediateStreamAdded) {
				bsRewriteAddSourceInfoExtVars(algebra); // Check source info

				isDone = false;
			}
		}
	}

	/**
	 * Streaming rewrite for one algebra with stream sources. It atomizes the stream-bearing views,
	 * or the algebra itself when it has no views list, then runs a fixed cleanup, pull and push
	 * sequence on them. Absolute scope sensitivity is recalculated for the whole context before
	 * the join push.
	 */
	private static void rewriteStream(Algebra algebra) throws XQueryException {
		assert algebra != null;
		assert algebra.getNrOfStreamSources() > 0;

		// First collection, used only for stream atomization.
		ArrayList allAlgebraToStream = getAllAlgebraToStream(algebra);

		Iterator it = allAlgebraToStream.iterator();
		while (it.hasNext()) {
			Algebra view = (Algebra) it.next();
			rewriteAtomizeForStream(view);
		}

		// The views were changed, update the statistics of the parent.
		if (algebra.getAllAlgebraViews() != null) {
			AlgebraUpdateStatistics.update(algebra);
		}

		boolean isRemoved = cs1RewriteRemoveDuplicateFnData(algebra);

		// If fnData has been removed, the views need to be collected again.
		if (isRemoved && (algebra.getAllAlgebraViews() != null)) {
			getViews(algebra);
		}

		// This recollected list drives both later view loops, so the views rebuilt by getViews are
		// the ones rewritten.
		allAlgebraToStream = getAllAlgebraToStream(algebra);

		it = allAlgebraToStream.iterator();
		while (it.hasNext()) {
			Algebra view = (Algebra) it.next();

			bsRewriteReplaceXUngroup(view);
			bsRewriteRemoveXReturnXRename(view);

			bsRewritePullXDJoin(view);
			bsRewritePushOperatorsSingleSource(view);
			bsRewriteAddSourceInfoNone(view);
			bsRewriteRemoveAllXLetXUngroup(view);
			lpRewriteRemoveAtomizedExprFilterPushXSelect(view);

			bsRewriteAddSourceInfoExtVars(view);
			rewritePullPushForStream(view);
		}

		if (algebra.getAllAlgebraViews() != null) {
			AlgebraUpdateStatistics.update(algebra);
		}

		// Scope sensitivity is recalculated for the whole context, not just this algebra, between
		// the streaming rewrites and the join push.
		calculateAbsoluteScopeSensitivity(algebra.getAlgebraPrepareContext());

		it = allAlgebraToStream.iterator();
		while (it.hasNext()) {
			Algebra view = (Algebra) it.next();

			cfRewritePushXSelectForJoin(view);
		}

		if (algebra.getAllAlgebraViews() != null) {
			AlgebraUpdateStatistics.update(algebra);
		}
	}

	/**
	 * Recursive per-name streaming. The named algebra gets initial streaming, and if any was
	 * added, the context is marked unsupported and the full streaming rewrite runs. With several
	 * algebras, each one called once from this name is handled the same way. Source ids are then
	 * recalculated and views without stream sources get a document push.
	 */
	private static void rewriteStream(
			AlgebraPrepareContext algebraPrepareContext, String name) throws XQueryException {
		assert algebraPrepareContext != null;
		assert name != null;

		Algebra algebra = algebraPrepareContext.getAlgebra(name);

		boolean isAdded = bsRewriteAddInitialStreaming(algebra);
		if (isAdded) {
			((PrepareContextImpl) algebraPrepareContext).setSupported(false);

			// Rewrite the algebra
			rewriteStream(algebra);
		}

		// Only algebras that AlgebraUtil reports as called once from this name are followed.
		if (algebraPrepareContext.getNrOfAlgebras() > 1) {
			// Deal with all algebras that are called once
			List algebrasCalledOnce = AlgebraUtil.getAllAlgebraCalledOnce(
					algebraPrepareContext, name);
			Iterator it = algebrasCalledOnce.iterator();
			while (it.hasNext()) {
				String next = (String) it.next();
				rewriteStream(algebraPrepareContext, next);
			}

			SourceId.calculateAlgebraSourceIds(algebraPrepareContext);

			// The SourceInfo reset happens after the recursive calls, so it sees source ids
			// recalculated for all algebras.
			boolean isChanged = rewriteResetSourceInfoAddViews(algebra);
			if (isChanged) {
				// Push for doc on the views (or algebra) without stream sources.
				ArrayList allAlgebraViews = algebra.getAllAlgebraViews();
				if (allAlgebraViews != null) {

					Iterator it2 = allAlgebraViews.iterator();
					while (it2.hasNext()) {
						Algebra view = (Algebra) it2.next();
						// Views with stream sources were handled by the streaming rewrite, so only
						// those with none get the document push, whose asserts also require no SQL
						// sources.
						if (view.getNrOfStreamSources() == 0) {
							rewritePushForDoc(view);
						}
					}

					AlgebraUpdateStatistics.update(algebra);
				} else if (algebra.getNrOfStreamSources() == 0) {

					// Without a views list, the algebra itself gets the document push when it has
					// no stream sources.
					rewritePushForDoc(algebra);
				}
			}
		}
	}

	/**
	 * Entry point for streaming. It recomputes call counts when there are several algebras, plus
	 * the external variables used once and statistics, and stores all of them on the context. It
	 * then streams from the main algebra only when the plan is a streaming candidate. Statistics
	 * are cleared to null afterwards in both cases.
	 */
	private static void rewriteStream(
			AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert algebraPrepareContext != null;
		assert algebraPrepareContext.getXMLStream();

		// Only attempt to recalculate nr of calls in case of a modules
		if (algebraPrepareContext.getNrOfAlgebras() > 1) {
			AlgebraCalculateNrOfCalls.calculateNrOfCalls(algebraPrepareContext);
		}

		// Calculate external variables used only once
		Set allExternalVariablesUsedOnce = AlgebraUtil.getAllExternalVariablesUsedOnce(algebraPrepareContext);
		((PrepareContextImpl) algebraPrepareContext).setAllExternalVariablesUsedOnce(allExternalVariablesUsedOnce);

		// Calculate Statistics
		Statistics statistics = AlgebraGetStatistics.get(algebraPrepareContext);
		((PrepareContextImpl) algebraPrepareContext).setStatistics(statistics);

		// Only continue with streaming if the plan is a candidate for streaming.
		if (AlgebraUtil.isCandidateForStreaming(algebraPrepareContext)) {
			// Source capabilities with algorithm 2 and AllVariablesXuf with false are recomputed
			// before any streaming rule runs.
			calculateSourceCapabilities(algebraPrepareContext, 2);

			// Calculate AllVariablesXuf for all Algebras
			AlgebraCalculateAllVariablesXuf.calculateAllVariablesXuf(algebraPrepareContext, false);

			rewriteStream(algebraPrepareContext, ":main:");
			
			// XProject removal afterwards is limited to algebras that have a views list.
			cs1RewriteRemoveXProject(algebraPrepareContext);
		}
		// Reset statistics since they are no longer needed.
		((PrepareContextImpl) algebraPrepareContext).setStatistics(null);
	}

	/**
	 * Each rule result is stored in a local before combining, so all three atomize rules always
	 * run. A direct || expression would stop at the first true.
	 */
	private static boolean rewriteAtomize(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		boolean isChangedByAtomizePathExpr = bsRewriteAtomizePathExpr(algebra);
		boolean isChangedByAtomizeExpr = bsRewriteAtomizeExprNonStream(algebra);
		boolean isChangedByAtomizeVariables = bsRewriteAtomizeVariables(algebra);

		return isChangedByAtomizePathExpr || isChangedByAtomizeExpr
				|| isChangedByAtomizeVariables;
	}

	/**
	 * Stream variant: the same three steps, but the expression atomization uses argument 2 instead
	 * of 1.
	 */
	private static boolean rewriteAtomizeForStream(Algebra algebra)
			throws XQueryException {
		assert algebra != null;
		assert algebra.getNrOfStreamSources() > 0;

		boolean isChangedByAtomizePathExpr = bsRewriteAtomizePathExpr(algebra);
		boolean isChangedByAtomizeExpr = bsRewriteAtomizeExprStream(algebra);
		boolean isChangedByAtomizeVariables = bsRewriteAtomizeVariables(algebra);

		return isChangedByAtomizePathExpr || isChangedByAtomizeExpr
				|| isChangedByAtomizeVariables;
	}

	/**
	 * Fixed sequence run before pushing. If XUngroup replacement changes anything,
	 * XLet-XReturn-XLet replacement follows. Then come XDJoin replacement, XLet to XRename,
	 * removal of XReturn-XRename, and finally the XSelect pull.
	 */
	private static void rewritePullXSelectRemoveXRename(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		boolean isChanged = bsRewriteReplaceXUngroup(algebra);
		if (isChanged) {
			bsRewriteReplaceXLetXReturnXLet(algebra);
		}
		bsRewriteReplaceXDJoin(algebra);

		bsRewriteReplaceXLetByXRename(algebra);

		bsRewriteRemoveXReturnXRename(algebra);
		bsRewritePullXSelect(algebra);
	}

	/**
	 * Removes XReturn-XRename first, then pulls XSelects for streaming. Only the pull result is
	 * returned.
	 */
	private static boolean rewritePullXSelectForStream(Algebra algebra)
			throws XQueryException {
		assert algebra != null;
		assert algebra.getNrOfStreamSources() > 0;
		assert algebra.getNrOfSelects() > 0;

		bsRewriteRemoveXReturnXRename(algebra);
		boolean isChanged = bsRewritePullSelectsForStream(algebra);

		return isChanged;
	}

	/**
	 * Document push for algebras with neither stream nor SQL sources. It computes SourceInfo for
	 * external variables and runs a single-source push, then computes SourceInfo again only if the
	 * push changed the tree.
	 */
	private static void rewritePushForDoc(Algebra algebra)
			throws XQueryException {
		assert algebra != null;
		assert algebra.getNrOfStreamSources() == 0;
		assert algebra.getNrOfSqlSources() == 0;

		bsRewriteAddSourceInfoExtVars(algebra);

		boolean isChanged = bsRewritePushOperatorsSingleSource(algebra);
		if (isChanged) {
			bsRewriteAddSourceInfoExtVars(algebra);
		}
	}

	/**
	 * Returns false without doing anything when function inlining is off. The cast requires a
	 * PrepareContextImpl.
	 */
	private static boolean rewriteXDeclareVariableInlining(
			AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		boolean isChanged = false;

		// Variable inlining, only when functions are inlined.
		if (((PrepareContextImpl) algebraPrepareContext).getInlineFunctions()) {
			isChanged = bsRewriteXDeclareVariableInlining(algebraPrepareContext);
		}

		return isChanged;
	}

	/**
	 * Looks up the built-in function with this local name in the standard XPath functions
	 * namespace and types the first declaration returned. The asserts allow only data and boolean.
	 * An empty array would throw ArrayIndexOutOfBoundsException at the index.
	 */
	private static void typeElleFenBuiltinFunction(String name,
			TypeVisitor typeVisitor) throws XQueryException {

		assert name != null;
		assert name.compareTo("data") == 0 || name.compareTo("boolean") == 0;
		assert typeVisitor != null;

		QName qname = new QName(null, name,
				"http://www.w3.org/2005/xpath-functions");
		FunctionDecl[] functionDecls = StaticContext
				.getBuiltInFunction(qname);
		assert functionDecls != null;
		FunctionDecl functionDecl = functionDecls[0];
		assert functionDecl != null;

		typeVisitor.typeExpression(functionDecl);
	}

	/**
	 * Types data first and boolean second with the same TypeVisitor taken from the context.
	 */
	private static void typeElleFenBuiltinFunctions(
			AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert algebraPrepareContext != null;
		TypeVisitor typeVisitor = algebraPrepareContext.getTypeVisitor();

		typeElleFenBuiltinFunction("data", typeVisitor);
		typeElleFenBuiltinFunction("boolean", typeVisitor);
	}
		
	/**
	 * Serializes the algebra registered under name when the algebra logger is enabled, then
	 * asserts context-level validity for that name.
	 */
	private static void log(AlgebraPrepareContext algebraPrepareContext, 
			String name, String rule) throws XQueryException {
		Algebra algebra = algebraPrepareContext.getAlgebra(name);

		if (LogManager.getInstance().comEllefenXqueryMediatorAlgebra.isLoggable()) {
			AlgebraSerializer.log(algebra, getLogTitle(name, rule));
		}

		assert AlgebraValidation.isValid(name, algebraPrepareContext);
	}

	/**
	 * Example: name ":main:" and rule "Algebra-RewriteAddPkNode" give
	 * ":main::Algebra-RewriteAddPkNode".
	 */
	static String getLogTitle(String name, String rule) {
		assert name != null;
		assert rule != null;

		String title = name + ":" + rule;
		return title;
	}

	/**
	 * Returns the views that have stream sources, or just the algebra when it has no views list.
	 * Example: views v1 with two stream sources and v2 with none yield [v1]. An empty views list
	 * yields an empty result, not the algebra.
	 */
	private static ArrayList getAllAlgebraToStream(Algebra algebra) {
		assert algebra != null;
		assert algebra.getNrOfStreamSources() > 0;
		
		ArrayList allAlgebraToStream = new ArrayList();

		ArrayList allAlgebraViews = algebra.getAllAlgebraViews();
		if (allAlgebraViews != null) {
			Iterator it = allAlgebraViews.iterator();
			while (it.hasNext()) {
				Algebra view = (Algebra) it.next();
				if (view.getNrOfStreamSources() > 0) {
					allAlgebraToStream.add(view);
				}
			}
		} else {
			allAlgebraToStream.add(algebra);
		}
		return allAlgebraToStream;
	}

	/**
	 * Repeats leaf replacement and atomized-filter removal until a pass removes nothing. The
	 * result is true if any pass changed the tree. Example: passes returning true, true and false
	 * give true after three passes.
	 */
	private static boolean lpRewriteRemoveAtomizedExprFilter(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		boolean isNextChanged = false;
		boolean isChanged = false;

		// Repeat as long as atomized expressions are removed.
		do {
			bsRewriteReplaceXReturnXLetLeaf(algebra);
			bsRewriteReplaceXReturnXRenameLeaf(algebra);
			isNextChanged = cs1RewriteRemoveAtomizedExprFilter(algebra);
			// Sticky OR: once true, isChanged stays true.
			isChanged = (isChanged ? isChanged : isNextChanged);
		} while (isNextChanged);

		return isChanged;
	}

	/**
	 * Outer loop around the filter removal. Each successful removal is followed by an XSelect
	 * push, and the loop stops on the first pass where the inner loop changes nothing.
	 */
	private static boolean lpRewriteRemoveAtomizedExprFilterPushXSelect(
			Algebra algebra) throws XQueryException {
		assert algebra != null;

		boolean isNextChanged = false;
		boolean isChanged = false;

		// Repeat as long as atomized expressions are removed.
		do {
			isNextChanged = lpRewriteRemoveAtomizedExprFilter(algebra);

			if (isNextChanged) {
				bsRewritePushXSelect(algebra);
			}

			isChanged = (isChanged ? isChanged : isNextChanged);
		} while (isNextChanged);

		return isChanged;
	}

	/**
	 * Alternates adding SourceInfo to built-in functions and pushing XProjects until neither step
	 * helps. Round 0 always pushes, and the loop stops there only when neither step changed
	 * anything, returning false. Example: round 0 adds and pushes, then round 1 adds nothing after
	 * that successful push, so it breaks with count 1 and returns true.
	 */
	private static boolean lpRewriteAddSourceInfoBuiltin(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		boolean isAdded = false;
		boolean isPushed = false;
		int count = 0;
		while (true) {
			// Add SourceInfo to Builtin functions.
			isAdded = bsRewriteAddSourceInfoBuiltin(algebra);

			// From round 1 on, reaching the else branch means nothing was added and the previous
			// push succeeded, which ends the loop without pushing again.
			if ((count < 1) || isAdded || !isPushed) {
				isPushed = bsRewritePushOperatorsXProject(algebra);
			} else {
				break;
			}

			// From round 1 on, the loop stops whenever the push changed nothing. In round 0 it
			// stops only if neither step changed anything, so round 0 with an addition but no push
			// continues.
			if ((((count >= 1) && isAdded) && !isPushed) || (!isAdded
					&& !isPushed)) {
				break;
			}

			++count;
		}
		// True whenever round 0 added or pushed something.
		return (count > 0);
	}

	/**
	 * Repeats the scope-sensitive push until a pass pushes nothing, and reports whether any pass
	 * pushed.
	 */
	private static boolean lpRewritePushOperatorsScopeSensitive(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		boolean isPushed = false;
		boolean isAdded = false;

		// Push scope sensitive operators as long as something is pushed.
		do {
			isPushed = bsRewritePushOperatorsScopeSensitive(algebra);
			if (isPushed) {
				isAdded = true;
			}
		} while (isPushed);

		return isAdded;
	}

	/**
	 * Chooses one join push from the context flags, with nested loop taking priority over
	 * in-memory. Example: nested loop and in-memory both set give the nested-loop push. With
	 * neither set, the nested-loop-for-SQL push runs.
	 */
	private static boolean cfRewritePushXSelectForJoin(Algebra algebra)
			throws XQueryException {
		assert algebra != null;
		assert algebra.getAlgebraPrepareContext() != null;

		boolean isChanged = false;
		AlgebraPrepareContext algebraPrepareContext = algebra
				.getAlgebraPrepareContext();

		if (algebraPrepareContext.getNestedLoop()) {
			isChanged = bsRewritePushOperatorsNestedLoop(algebra);
		} else if (algebraPrepareContext.getInMemory()) {
			isChanged = bsRewritePushOperatorsInMemory(algebra);
		} else {
			isChanged = bsRewritePushOperatorsNestedLoopSql(algebra);
		}

		return isChanged;
	}

	/**
	 * With nested loop set, plain XSelect inlining runs if loop-invariant inlining for join is
	 * set. Otherwise the SQL variant runs unless no-inline is set. Without nested loop, the SQL
	 * variant runs only when neither in-memory nor no-inline is set. Example: nested loop off and
	 * in-memory on give no inlining and false.
	 */
	private static boolean cfRewriteXSelectVariableInlining(Algebra algebra)
			throws XQueryException {
		assert algebra != null;
		assert algebra.getAlgebraPrepareContext() != null;

		boolean isChanged = false;
		AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
				
		if (algebraPrepareContext.getNestedLoop()) {
			if (algebraPrepareContext.getLoopInvariantInlineForJoin()) {
				isChanged = cs1RewriteXSelectVariableInlining(algebra);
			} else if (!algebraPrepareContext.getLoopInvariantNoInlineForJoin()) {
				isChanged = cs1RewriteXSelectVariableInliningSql(algebra);
			}
		} else if (!algebraPrepareContext.getInMemory() &&
				!algebraPrepareContext.getLoopInvariantNoInlineForJoin()) {
			isChanged = cs1RewriteXSelectVariableInliningSql(algebra);
		}

		return isChanged;
	}

	/**
	 * After a successful pull, XLet/XUngroup used once are removed, redundant operators are
	 * cleaned with the non-initial setting, and XLet-XReturn-XLet-XUngroup patterns are replaced.
	 */
	private static boolean cs1RewritePullXLet(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Pull XLets.
		boolean isChanged = bsRewritePullXLet(algebra);
		if (isChanged) {
			bsRewriteRemoveXLetXUngroupUsedOnce(algebra);
			removeRedundantOperators(algebra);
			bsRewriteReplaceXLetXReturnXLetXUngroup(algebra);
		}

		return isChanged;
	}

	/**
	 * On change, unused lets are removed and variable XSelects replaced. The return value reflects
	 * only the filter removal.
	 */
	private static boolean cs1RewriteRemoveAtomizedExprFilter(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		boolean isChanged = bsRewriteRemoveAtomizedExprFilter(algebra);
		if (isChanged) {
			bsRewriteRemoveUnusedLets(algebra, 1);
			bsRewriteReplaceVariableXSelect(algebra);
		}

		return isChanged;
	}

	/**
	 * Same pattern, with XSelect-and replacement as the second follow-up.
	 */
	private static boolean cs1RewriteRemoveAtomizedOrAndCmpExprFilter(
			Algebra algebra) throws XQueryException {
		assert algebra != null;

		boolean isChanged = bsRewriteRemoveAtomizedOrAndCmpExprFilter(algebra);
		if (isChanged) {
			bsRewriteRemoveUnusedLets(algebra, 1);
			bsRewriteReplaceXSelectAndExpr(algebra);
		}

		return isChanged;
	}

	/**
	 * On change, XLet and XUngroup operators are removed again. The streaming rewrite uses the
	 * result to decide whether views must be collected again.
	 */
	private static boolean cs1RewriteRemoveDuplicateFnData(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		boolean isChanged = bsRewriteRemoveDuplicateFnData(algebra);
		if (isChanged) {
			bsRewriteRemoveAllXLetXUngroup(algebra);
		}

		return isChanged;
	}

	/**
	 * On change, XLet/XUngroup removal and an XDJoin pull follow.
	 */
	private static boolean cs1RewriteRemoveDuplicateDocNames(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		boolean isChanged = bsRewriteRemoveDuplicateDocNames(algebra);
		if (isChanged) {
			bsRewriteRemoveAllXLetXUngroup(algebra);
			bsRewritePullXDJoin(algebra);
		}

		return isChanged;
	}

	/**
	 * Applies the doc-name cleanup to each algebra whose root is not an XSource.
	 */
	private static void cs1RewriteRemoveDuplicateDocNames(
			AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert algebraPrepareContext != null;

		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);

			boolean isXSourceRoot = isXSourceRoot(algebra);
			if (!isXSourceRoot) {
				cs1RewriteRemoveDuplicateDocNames(algebra);
			}
		}
	}

	/**
	 * Only for non-view algebras with a non-empty views list. Unused lets are removed when
	 * XProjects were removed.
	 */
	private static boolean cs1RewriteRemoveXProject(Algebra algebra)
			throws XQueryException {
		assert algebra != null;
		assert algebra.getType() != Algebra.TYPE_VIEW;
		assert algebra.getAllAlgebraViews() != null;
		assert algebra.getAllAlgebraViews().isEmpty() == false;

		boolean isChanged = bsRewriteRemoveXProject(algebra);
		if (isChanged) {
			bsRewriteRemoveUnusedLets(algebra, 1);
		}
		return isChanged;
	}

	/**
	 * Algebras without a views list are skipped.
	 */
	private static void cs1RewriteRemoveXProject(AlgebraPrepareContext algebraPrepareContext)
			throws XQueryException {
		assert algebraPrepareContext != null;

		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);

			if (algebra.getAllAlgebraViews() != null) {
				cs1RewriteRemoveXProject(algebra);
			}
		}
	}

	/**
	 * Unused lets are only cleaned when the inlining cloned something; any change returns true.
	 */
	private static boolean cs1RewriteXProjectVariableInlining(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Variable inlining.
		RewriteRule rewriteRule = bsRewriteXProjectVariableInlining(algebra);
		if (rewriteRule.isChanged()) {
			if (rewriteRule.isCloned()) {
				bsRewriteRemoveUnusedLets(algebra, 1);
			}

			return true;
		}

		return false;
	}

	/**
	 * A clone implies a change, as the assert requires. On any change, XLet/XUngroup operators are
	 * removed afterwards.
	 */
	private static boolean cs1RewriteXRenameXLetVariableInlining(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Variable inlining.
		RewriteRule rewriteRule = bsRewriteXRenameXLetVariableInlining(algebra);
		boolean isChanged = rewriteRule.isChanged();
		boolean isCloned = rewriteRule.isCloned();

		if (isCloned) {
			assert isChanged;
			bsRewriteRemoveUnusedLets(algebra, 1);
		}

		if (isChanged) {
			bsRewriteRemoveAllXLetXUngroup(algebra);
		}

		return isChanged;
	}

	/**
	 * Same pattern as the XRename/XLet inlining, without the XLet/XUngroup follow-up.
	 */
	private static boolean cs1RewriteXSelectVariableInlining(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Variable inlining.
		RewriteRule rewriteRule = bsRewriteXSelectVariableInlining(algebra);
		boolean isChanged = rewriteRule.isChanged();
		boolean isCloned = rewriteRule.isCloned();

		if (isCloned) {
			assert isChanged;
			bsRewriteRemoveUnusedLets(algebra, 1);
		}

		return isChanged;
	}

	/**
	 * SQL variant of the same pattern.
	 */
	private static boolean cs1RewriteXSelectVariableInliningSql(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Variable inlining.
		RewriteRule rewriteRule = bsRewriteXSelectVariableInliningSql(algebra);
		boolean isChanged = rewriteRule.isChanged();
		boolean isCloned = rewriteRule.isCloned();

		if (isCloned) {
			assert isChanged;
			bsRewriteRemoveUnusedLets(algebra, 1);
		}

		return isChanged;
	}

	/**
	 * SourceInfo for external variables is recomputed only when XProjects were pushed.
	 */
	private static boolean cs2RewritePushOperatorsXProject(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Push algorithm for XProjects.
		boolean isChanged = bsRewritePushOperatorsXProject(algebra);
		if (isChanged) {
			bsRewriteAddSourceInfoExtVars(algebra);
		}

		return isChanged;
	}

	/**
	 * Same guard around XProject variable inlining.
	 */
	private static boolean cs2RewriteXProjectVariableInlining(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Variable inlining.
		boolean isChanged = cs1RewriteXProjectVariableInlining(algebra);
		if (isChanged) {
			bsRewriteAddSourceInfoExtVars(algebra);
		}

		return isChanged;
	}

	/**
	 * RewriteAddStreaming with argument 1; the intermediate helper below uses 2 on the same rule
	 * class.
	 */
	private static boolean bsRewriteAddInitialStreaming(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Add Streaming logic.
		RewriteRule rewriteRule = new RewriteAddStreaming();
		rewriteRule.rewrite(algebra, 1);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteAddInitialStreaming");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteAddIntermediateStreaming(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Add Intermediate Streaming logic.
		RewriteRule rewriteRule = new RewriteAddStreaming();
		rewriteRule.rewrite(algebra, 2);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteAddIntermediateStreaming");

		return rewriteRule.isChanged();
	}

	/**
	 * Most helpers from here on share one shape: a new rule object, rewrite with an integer
	 * argument, postRewriteRule with a log title, then return isChanged. A fresh rule instance per
	 * call means no instance state is shared between runs.
	 */
	private static boolean bsRewriteAddPkNode(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		RewriteRule rewriteRule = new RewriteAddPkNode();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteAddPkNode");

		return rewriteRule.isChanged();
	}

	/**
	 * The validation phase comes from the caller and only goes to postRewriteRule; the rule itself
	 * always gets argument 0.
	 */
	private static boolean bsRewriteAddProjections(Algebra algebra,
			int validation) throws XQueryException {
		assert algebra != null;

		RewriteRule rewriteRule = new RewriteAddProjections();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteAddProjections", validation);

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteAddSerialize(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		RewriteRule rewriteRule = new RewriteAddSerialize();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteAddSerialize");

		return rewriteRule.isChanged();
	}

	/**
	 * Three AddSourceInfo helpers share one rule class and differ only in the argument: 1 here, 2
	 * in the ExtVars helper and 3 in the Builtin helper.
	 */
	private static boolean bsRewriteAddSourceInfoNone(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		RewriteRule rewriteRule = new RewriteAddSourceInfo();
		rewriteRule.rewrite(algebra, 1);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteAddSourceInfo-None");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteAddSourceInfoExtVars(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		RewriteRule rewriteRule = new RewriteAddSourceInfo();
		rewriteRule.rewrite(algebra, 2);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteAddSourceInfo-ExtVar");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteAddSourceInfoBuiltin(Algebra algebra)
			throws XQueryException {

		RewriteRule rewriteRule = new RewriteAddSourceInfo();
		rewriteRule.rewrite(algebra, 3);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteAddSourceInfo-Builtin");

		return rewriteRule.isChanged();
	}

	/**
	 * Arguments 1 and 2 on RewriteAtomizeExpr are what separate the non-stream and stream helpers.
	 */
	private static boolean bsRewriteAtomizeExprNonStream(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for atomize.
		RewriteRule rewriteRule = new RewriteAtomizeExpr();
		rewriteRule.rewrite(algebra, 1);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteAtomizeExprNonStream");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteAtomizeExprStream(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for atomize.
		RewriteRule rewriteRule = new RewriteAtomizeExpr();
		rewriteRule.rewrite(algebra, 2);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteAtomizeExprStream");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteAtomizePathExpr(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for atomize of path expressions.
		RewriteRule rewriteRule = new RewriteAtomizePathExpr();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteAtomizePathExpr");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteAtomizeVariables(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for atomize of variables.
		RewriteRule rewriteRule = new RewriteAtomizeVariables();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteAtomizeVariables");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteCastVariables(Algebra algebra) throws XQueryException {
		assert algebra != null;

		RewriteRule rewriteRule = new RewriteCastVariables();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteCastVariables");

		return rewriteRule.isChanged();
	}

	/**
	 * Called per algebra from rewriteNotOptimized and from rewriteFinalizeSourcesRule.
	 */
	private static boolean bsRewriteFinalizeSource(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite sources finalize.
		RewriteRule rewriteRule = new RewriteFinalizeSources();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteFinalizeSources");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteFinalSourceProjections(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		RewriteRule rewriteRule = new RewriteFinalSourceProjections();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteFinalSourceProjections");

		return rewriteRule.isChanged();
	}

	/**
	 * Only reached from rewriteFinalizeSourcesRule for a single algebra without pass-through
	 * declarations.
	 */
	private static boolean bsRewriteFillStaticContext(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Fill the static context.
		RewriteRule rewriteRule = new RewriteFillStaticContext();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteFinalizeSources");

		return rewriteRule.isChanged();
	}

	/**
	 * Uses the concrete type RewriteNormalizePredicates but goes through the same postRewriteRule
	 * path.
	 */
	private static boolean bsRewriteNormalizePredicates(Algebra algebra)
			throws XQueryException {
		// Rewrite Predicates.
		RewriteNormalizePredicates rewriteRule = new RewriteNormalizePredicates();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteNormalizePredicates");

		return rewriteRule.isChanged();	
	}
			
	/**
	 * The pull helpers share RewritePullOperators with arguments 1 to 5; the argument alone picks
	 * the variant.
	 */
	private static boolean bsRewritePullXLet(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite pull XLets.
		RewriteRule rewriteRule = new RewritePullOperators();
		rewriteRule.rewrite(algebra, 1);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewritePullXLet");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewritePullXSelect(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite pull XSelects.
		RewriteRule rewriteRule = new RewritePullOperators();
		rewriteRule.rewrite(algebra, 2);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewritePullSelects");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewritePullXDJoin(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite pull XDJoins.
		RewriteRule rewriteRule = new RewritePullOperators();
		rewriteRule.rewrite(algebra, 3);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewritePullXDJoin");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewritePullXDJoinSingleSource(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite pull XDJoins for single source.
		RewriteRule rewriteRule = new RewritePullOperators();
		rewriteRule.rewrite(algebra, 4);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewritePullXDJoinSingleSource");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewritePullSelectsForStream(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite pull XSelects for streaming.
		RewriteRule rewriteRule = new RewritePullOperators();
		rewriteRule.rewrite(algebra, 5);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewritePullSelectsForStream");

		return rewriteRule.isChanged();
	}

	/**
	 * The push helpers share RewritePushOperators and use arguments 1 to 10 to tell the variants
	 * apart.
	 */
	private static boolean bsRewritePushOperatorsSingleSource(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for push for single source.
		RewriteRule rewriteRule = new RewritePushOperators();
		rewriteRule.rewrite(algebra, 1);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewritePushOperatorsSingleSource");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewritePushOperatorsMultiSource(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for push for multiple sources.
		RewriteRule rewriteRule = new RewritePushOperators();
		rewriteRule.rewrite(algebra, 3);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewritePushOperatorsMultiSource");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewritePushOperatorsScopeSensitive(Algebra algebra)
			throws XQueryException {
		// Rewrite algorithm for push of scope sensitive operators.
		RewriteRule rewriteRule = new RewritePushOperators();
		rewriteRule.rewrite(algebra, 7);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewritePushScopeSensitive");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewritePushOperatorsXProject(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for push of XProjects.
		RewriteRule rewriteRule = new RewritePushOperators();
		rewriteRule.rewrite(algebra, 5);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewritePushOperatorsXProject");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewritePushOperatorsSqlAdapterExtensionFunctions(
			Algebra algebra) throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for push for XSqlAdapterExtensionFunctions.
		RewriteRule rewriteRule = new RewritePushOperators();
		rewriteRule.rewrite(algebra, 8);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewritePushOperatorsSqlAdapterExtensionFunctions");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewritePushOperatorsNestedLoop(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for push for nested loop.
		RewriteRule rewriteRule = new RewritePushOperators();
		rewriteRule.rewrite(algebra, 2);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewritePushOperatorsNestedLoop");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewritePushOperatorsNestedLoopSql(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for push for nested loop for SQL.
		RewriteRule rewriteRule = new RewritePushOperators();
		rewriteRule.rewrite(algebra, 6);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewritePushOperatorsNestedLoopForSql");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewritePushOperatorsInMemory(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for Join for in-memory.
		RewriteRule rewriteRule = new RewritePushOperators();
		rewriteRule.rewrite(algebra, 4);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewritePushOperatorsInMemory");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewritePushXSelect(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for push XSelects for a single algebra
		RewriteRule rewriteRule = new RewritePushOperators();
		rewriteRule.rewrite(algebra, 9);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewritePushXSelect");

		return rewriteRule.isChanged();
	}

	/**
	 * The asserts match the select guard in rewritePullPushForStream.
	 */
	private static boolean bsRewritePushXSelectForStream(Algebra algebra)
			throws XQueryException {
		assert algebra != null;
		assert algebra.getNrOfStreamSources() > 0;
		assert algebra.getNrOfSelects() > 0;

		// Rewrite algorithm for push XSelects for streaming.
		RewriteRule rewriteRule = new RewritePushOperators();
		rewriteRule.rewrite(algebra, 10);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewritePushXSelectForStream");

		return rewriteRule.isChanged();
	}

	/**
	 * Called from normalization, finalization, streaming and several cs1 helpers, so this removal
	 * is reapplied throughout the pipeline.
	 */
	private static boolean bsRewriteRemoveAllXLetXUngroup(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to remove XLets and XUngroups.
		RewriteRule rewriteRule = new RewriteRemoveOperators();
		rewriteRule.rewrite(algebra, 3);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteRemoveAllXLetXUngroup");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteRemoveXLetXUngroupUsedOnce(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to remove all XLets that are used once.
		RewriteRule rewriteRule = new RewriteRemoveOperators();
		rewriteRule.rewrite(algebra, 2);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteRemoveXLetXUngroupUsedOnce");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteRemoveAtomizedExprFilter(Algebra algebra)
			throws XQueryException {
		// Rewrite algorithm to remove atomized filter expressions.
		RewriteRule rewriteRule = new RewriteRemoveAtomizedExpr();
		rewriteRule.rewrite(algebra, 1);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteRemoveAtomizedExpr-AE-XSelect-XIf");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteRemoveAtomizedOrAndCmpExprFilter(
			Algebra algebra) throws XQueryException {	
		// Rewrite algorithm to remove atomized or, and and comparison expressions.
		RewriteRule rewriteRule = new RewriteRemoveAtomizedExpr();
		rewriteRule.rewrite(algebra, 3);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteRemoveAtomizedExpr-Aoc-XSelect");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteRemoveAtomizedExprModule(Algebra algebra)
			throws XQueryException {
		// Rewrite algorithm to remove all Atomized Expressions.
		RewriteRule rewriteRule = new RewriteRemoveAtomizedExpr();
		rewriteRule.rewrite(algebra, 2);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteRemoveAtomizedExpr-Module");

		return rewriteRule.isChanged();
		
	}

	private static boolean bsRewriteRemoveDuplicateDocNames(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to remove duplicate doc names.
		RewriteRule rewriteRule = new RewriteRemoveDuplicates();
		rewriteRule.rewrite(algebra, 1);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteRemoveDuplicateDocNames");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteRemoveDuplicateFnData(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to remove duplicate fn:data calls.
		RewriteRule rewriteRule = new RewriteRemoveDuplicates();
		rewriteRule.rewrite(algebra, 2);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteRemoveDuplicateFnData");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteRemoveExprFnData(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to remove fn:data of expressions.
		RewriteRule rewriteRule = new RewriteRemoveAtomizedVariables();
		rewriteRule.rewrite(algebra, 2);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteRemoveExprFnData");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteRemoveXLetFnData(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to remove fn:data of XLets.
		RewriteRule rewriteRule = new RewriteRemoveAtomizedVariables();
		rewriteRule.rewrite(algebra, 1);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteRemoveXLetFnData");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteRemoveExtVarFromReturn(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		RewriteRule rewriteRule = new RewriteRemoveExtVarFromReturn();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteRemoveExtVarFromReturn");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteRemoveInvalidStreamCombinations(
			Algebra algebra) throws XQueryException {
		assert algebra != null;

		RewriteRule rewriteRule = new RewriteRemoveUselessStream();
		rewriteRule.rewrite(algebra, 1);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteRemoveInvalidStreamCombinations");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteRemovePkNode(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		RewriteRule rewriteRule = new RewriteRemovePkNode();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteRemovePkNode");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteRemoveXProject(Algebra algebra)
			throws XQueryException {
		assert algebra != null;
		assert algebra.getType() != Algebra.TYPE_VIEW;

		// Rewrite algorithm to remove XProjects.
		RewriteRule rewriteRule = new RewriteRemoveOperators();
		rewriteRule.rewrite(algebra, 4);
		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteRemoveXProject");

		return rewriteRule.isChanged();
	}

	/**
	 * The validation argument only goes to postRewriteRule; the rule always runs with argument 1.
	 */
	private static boolean bsRewriteRemoveUnusedLets(Algebra algebra, int validation)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to remove unused variables.
		RewriteRule rewriteRule = new RewriteRemoveUnusedLets();
		rewriteRule.rewrite(algebra, 1);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteRemoveUnusedLets", validation);

		return rewriteRule.isChanged();
	}

	/**
	 * Runs from inside postRewriteRule, so it does not call postRewriteRule itself. It returns the
	 * rule's quantifier flag rather than its change flag, and the assert requires that some marked
	 * XLet was removed.
	 */
	private static boolean bsRewriteRemoveAllXLetToRemove(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to remove the XLets marked for removal.
		RewriteRule rewriteRule = new RewriteRemoveUnusedLets();
		rewriteRule.rewrite(algebra, 2);
		assert rewriteRule.isChanged;
		
		return rewriteRule.isCalculateQuantifiersNeeded();
	}

	private static boolean bsRewriteRemoveUselessSorts(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to remove all XSorts that are useless.
		RewriteRule rewriteRule = new RewriteRemoveUselessSorts();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteRemoveUselessSorts");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteRemoveUnusedDeclares(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		RewriteRule rewriteRule = new RewriteRemoveUnusedDeclares();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteRemoveUnusedDeclares");

		return rewriteRule.isChanged();
	}

	/**
	 * Acts only when AlgebraUtil reports an XReturn directly above an XSource root. The root then
	 * becomes the XReturn's child, statistics are refreshed and the change is logged. No
	 * RewriteRule or postRewriteRule is involved.
	 */
	private static boolean bsRewriteRemoveXReturn(Algebra algebra)
			throws XQueryException {
		assert algebra != null;
		assert algebra.getName() != null;
		assert algebra.getAlgebraPrepareContext() != null;

		boolean isChanged = false;
		
		if (AlgebraUtil.isXReturnXSourceRoot(algebra)) {
			AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
			String name = algebra.getName();
			
			XReturn root = (XReturn) algebra.getRoot();
			algebra.setRoot(root.getChild());

			AlgebraUpdateStatistics.update(algebra);

			AlgebraValidation.isValid(name, algebraPrepareContext);

			log(algebraPrepareContext, name, "Algebra-RemoveXReturnXSource");
			isChanged = true;
		}	
		return isChanged;
	}
	
	/**
	 * The replace helpers share RewriteReplaceOperators with arguments between 1 and 19; the
	 * argument alone picks the variant.
	 */
	private static boolean bsRewriteReplaceXDJoin(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite Join.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 3);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteReplaceXDJoin");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceXLetXReturnXLetXUngroup(
			Algebra algebra) throws XQueryException {
		assert algebra != null;

		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 6);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteReplaceXLetXReturnXLetXUngroup");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceXLetXReturnXLet(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 18);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteReplaceXLetXReturnXLet");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceXLetByXRename(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to replace XLets by XRenames.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 2);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteReplaceXLetByXRename");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceRootChildren(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to replace the root children.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 5);
		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteReplaceRootChildren");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceSatisfiesCondition(Algebra algebra)
			throws XQueryException {
		assert algebra != null;
		
		// Rewrite algorithm to replace the satisfies condition.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 13);
		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteReplaceSatisfiesCondition");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceConsecutiveXSelect(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to replace consecutive XSelects.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 14);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteReplaceConsecutiveXSelect");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceVariableXSelect(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to replace variable XSelects.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 17);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteReplaceVariableXSelect");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceXReturnXLetLeaf(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to replace XReturn XLet leaves.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 8);
		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteReplaceXReturnXLetLeaf");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceXReturnXRenameLeaf(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to replace XReturn XRename leaves.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 7);
		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteReplaceXReturnXRenameLeaf");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceXQuantify(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to replace XQuantifys.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 10);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteReplaceXQuantify");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceXRename(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for XRenames.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 9);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteReplaceXRename");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteRemoveXReturnXRename(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to remove XReturn XRenames.
		RewriteRule rewriteRule = new RewriteRemoveOperators();
		rewriteRule.rewrite(algebra, 1);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteRemoveXReturnXRename");

		return rewriteRule.isChanged();	
	}

	/**
	 * Unlike its siblings, this helper returns nothing; normalization does not use its change
	 * flag.
	 */
	private static void bsRewriteReplaceXRenameByXLet(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to replace XRenames by XLets.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 4);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteReplaceXRenameByXLet");
	}

	private static boolean bsRewriteReplaceXUngroup(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for XUngroup.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 1);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteReplaceXUngroup");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceXRenameXFunction(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to replace XRename XFunctions.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 12);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteReplaceXRenameXFunction");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceXLetCopy(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm to replace XLet copies.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 16);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteReplaceXLetCopy");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceXRenamePosVarTypeDecl(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for XRenames with positional variables or type declarations
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 11);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteReplaceXRenamePosVarTypeDecl");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteReplaceXSelectAndExpr(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for replace XSelect And Expr.
		RewriteRule rewriteRule = new RewriteReplaceOperators();
		rewriteRule.rewrite(algebra, 19);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteReplaceXSelectAndExpr");

		return rewriteRule.isChanged();
	}

	private static boolean bsRewriteSourceOptimization(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite algorithm for source optimization.
		RewriteRule rewriteRule = new RewriteSourceOptimization();
		rewriteRule.rewrite(algebra, 0);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteSourceOptimization");

		return rewriteRule.isChanged();
	}

	/**
	 * Applies source optimization to every algebra in iteration order.
	 */
	private static void bsRewriteSourceOptimization(
			AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert algebraPrepareContext != null;

		// Rewrite source optimization for all algebras
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			bsRewriteSourceOptimization(algebra);
		}
	}

	/**
	 * The inlining helpers return the rule itself so callers can check both isChanged and
	 * isCloned.
	 */
	private static RewriteRule bsRewriteXSelectVariableInlining(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite variable inlining.
		RewriteRule rewriteRule = new RewriteVariableInlining();
		rewriteRule.rewrite(algebra, 4);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteXSelectVariableInlining");

		return rewriteRule;
	}

	private static RewriteRule bsRewriteXSelectVariableInliningSql(
			Algebra algebra) throws XQueryException {
		assert algebra != null;

		// Rewrite variable inlining.
		RewriteRule rewriteRule = new RewriteVariableInlining();
		rewriteRule.rewrite(algebra, 3);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteXSelectVariableInliningSql");

		return rewriteRule;
	}

	/**
	 * Uses argument 5 of RewriteVariableInlining. The XSelect, XSelect SQL, XProject and
	 * XRename/XLet helpers use 4, 3, 2 and 1.
	 */
	private static boolean bsRewriteXDeclareVariableInlining(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite variable inlining.
		RewriteVariableInlining rewriteRule = new RewriteVariableInlining();
		rewriteRule.rewrite(algebra, 5);

		postRewriteRule(rewriteRule, algebra,
				"Algebra-RewriteXDeclareVariableInlining");

		return rewriteRule.isChanged();
	}

	/**
	 * Every algebra is processed even after a change, because the rewrite call is evaluated before
	 * its flag is combined into isChanged.
	 */
	private static boolean bsRewriteXDeclareVariableInlining(
			AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert algebraPrepareContext != null;

		boolean isChanged = false;

		// Rewrite variable inlining for all algebras
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			boolean isNextChanged = bsRewriteXDeclareVariableInlining(algebra);
			isChanged = (isChanged ? true : isNextChanged);
		}
		return isChanged;
	}

	private static RewriteRule bsRewriteXProjectVariableInlining(Algebra algebra)
			throws XQueryException {
		assert algebra != null;

		// Rewrite variable inlining.
		RewriteRule rewriteRule = new RewriteVariableInlining();
		rewriteRule.rewrite(algebra, 2);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteXProjectVariableInlining");

		return rewriteRule;
	}

	private static RewriteRule bsRewriteXRenameXLetVariableInlining(
			Algebra algebra) throws XQueryException {
		assert algebra != null;

		// Rewrite variable inlining.
		RewriteRule rewriteRule = new RewriteVariableInlining();
		rewriteRule.rewrite(algebra, 1);

		postRewriteRule(rewriteRule, algebra, "Algebra-RewriteXRenameXLetVariableInlining");

		return rewriteRule;
	}

}
