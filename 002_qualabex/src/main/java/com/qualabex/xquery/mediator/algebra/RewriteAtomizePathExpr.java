/*
 * Pulls path expressions out of the expressions of XEvaluate, XIf and XSelect operators and binds
 * each to a fresh variable through a new XLet, so the operator only references that variable. The
 * rule runs only for non-builtin algebras that have stream sources, a non-file source or at least
 * one if operator. A pre-order algebra visitor finds candidate operators and tracks how deeply it
 * is nested in XIf operators. For each candidate expression a second, expression-level visitor
 * swaps qualifying paths for variable references and records which path each new name stands for.
 * The recorded paths then become XLet operators joined back into the tree next to the rewritten
 * operator.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p/>
 * Replaces path expressions inside operator expressions by new variables,
 * each bound by an added XLet operator that evaluates the original path expression.
 * <p/>
 */
public class RewriteAtomizePathExpr extends RewriteRule {
	@Override
	public void rewrite(Algebra algebra, int algorithm)
	throws XQueryException {
		assert algebra != null;
		assert algorithm == 0;
		// Builtin XQuery algebras are never rewritten, and plain file sources with no streams and
		// no if operators are left alone; the same condition is asserted again in both nested
		// methods, so callers must keep these checks in line.
		if (algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY && (algebra.getNrOfStreamSources() > 0 || algebra.getSourceId().isFile() == false || algebra.getNrOfIf() > 0)) {
			rewriteAtomizePathExpr(algebra);
		}
	}

	private void rewriteAtomizePathExpr(Algebra algebra)
	throws XQueryException {
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert algebra.getAlgebraPrepareContext() != null;
		assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
		assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
		assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
		assert algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY;
		assert algebra.getNrOfStreamSources() > 0 || algebra.getSourceId().isFile() == false || algebra.getNrOfIf() > 0;
		RewriteAtomizePathExprVisitor visitor = new RewriteAtomizePathExprVisitor();
		// One changed flag drives all three outputs, because every new XLet changes the
		// quantifiers and the statistics of the tree.
		isChanged = visitor.rewrite(algebra);
		isCalculateQuantifiersNeeded = isChanged;
		isUpdateStatisticsNeeded = isChanged;
	}

	private static class RewriteAtomizePathExprVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {
		/**
		 * Maps a variable's local name to the SourceId of the source it is bound to; built once
		 * per rewrite and asserted non-empty.
		 */
		private Map variableToSourceIdMapping;
		private boolean isChanged;
		/**
		 * Current depth of XIf nesting during the traversal; it is raised and lowered around each
		 * XIf visit, so it must be back at zero after the walk.
		 */
		private int nrOfXIf;
		private boolean conditionalPathEvaluation;
		private boolean sqlExternalVariableSequence;

		private boolean rewrite(Algebra algebra)
		throws XQueryException {
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert algebra.getAlgebraPrepareContext() != null;
			assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
			assert algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY;
			assert algebra.getNrOfStreamSources() > 0 || algebra.getSourceId().isFile() == false || algebra.getNrOfIf() > 0;
			this.algebra = algebra;
			AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
			varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
			XOperator root = this.algebra.getRoot();
			// The mapping is computed from the whole tree before any change, so variables added by
			// this rule are not in it.
			variableToSourceIdMapping = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root, algebraPrepareContext);
			assert variableToSourceIdMapping != null;
			assert variableToSourceIdMapping.isEmpty() == false;
			isChanged = false;
			nrOfXIf = 0;
			conditionalPathEvaluation = ((PrepareContextImpl) algebraPrepareContext).getConditionalPathEvaluation();
			sqlExternalVariableSequence = algebraPrepareContext.getSqlExternalVariableSequences();
			root.accept(this);
			assert nrOfXIf == 0;
			return isChanged;
		}

		@Override
		public void visit(XIf operator)
		throws XQueryException {
			nrOfXIf++;
			super.visit(operator);
			nrOfXIf--;
		}

		@Override
		public void visit(XLet operator)
		throws XQueryException {
			// The subtree is processed first, so any lets added below already exist when this
			// operator is examined.
			super.visit(operator);
			XOperator child = operator.getChild();
			// 2: evaluate operator
			if (child.getOperatorKind() == XOperator.XEVALUATE) {
				XEvaluate xevaluate = (XEvaluate) child;
				Expression expression = xevaluate.getExpression();
				if (expression.hasMediatorEvaluatePragma()) {
					return;
				}
				// The common source of all variables the expression uses decides the case: any XIf
				// nesting, or a SQL or stream source, makes the expression a candidate.
				SourceId sourceId = SourceId.getCommonSourceId(variableToSourceIdMapping, xevaluate.getExpressionVariables());
				if (nrOfXIf > 0 || sourceId.isSql() || sourceId.isStream()) {
					// A bare path, a bare variable or fn:data over a variable path is already in
					// atomized form, so only larger expressions are rewritten.
					if (expression.getExpressionKind() != Expression.PATH_EXPR && expression.getExpressionKind() != Expression.VAR_NAME &&
					!ExprUtil.isFnDataPathExprWithVarName(expression)) {
						ExprReplacePathExprVisitor visitor = new ExprReplacePathExprVisitor();
						// The visitor changes the expression in place, replacing each chosen path
						// by a reference to a new variable.
						boolean isReplaced = visitor.replacePathExpr(expression, varNameGenerator, variableToSourceIdMapping, nrOfXIf, conditionalPathEvaluation, sqlExternalVariableSequence);
						if (isReplaced) {
							assert visitor.variableToPathExprMapping.isEmpty() == false;
							xevaluate.setExpression(expression);
							// Variable sets are recomputed from the inside out: the evaluate
							// first, then the let that owns it.
							xevaluate.calculateVariables();
							operator.calculateVariables(); // because xevaluate is changed
							ArrayList allXLet = getAllXLet(visitor.variableToPathExprMapping);
							// The join of the new lets with this XLet is stored in substitute so
							// that it takes the place of the XLet in the tree.
							substitute = addAllXLet(operator, allXLet);
							isChanged = true;
							recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
						}
					}
				}
			// 4: if operator
			} else if (child.getOperatorKind() == XOperator.XIF) {
				XIf xif = (XIf) child;
				Expression expression = xif.getExpression();
				SourceId sourceId = SourceId.getCommonSourceId(variableToSourceIdMapping, xif.getExpressionVariables());
				if (nrOfXIf > 0 || sourceId.isSql() || sourceId.isStream()) {
					if (expression.getExpressionKind() != Expression.PATH_EXPR && expression.getExpressionKind() != Expression.VAR_NAME &&
					!ExprUtil.isFnDataPathExprWithVarName(expression)) {
						ExprReplacePathExprVisitor visitor = new ExprReplacePathExprVisitor();
						boolean isReplaced = visitor.replacePathExpr(expression, varNameGenerator, variableToSourceIdMapping, nrOfXIf, conditionalPathEvaluation, sqlExternalVariableSequence);
						if (isReplaced) {
							assert visitor.variableToPathExprMapping.isEmpty() == false;
							xif.setExpression(expression);
							xif.calculateVariables();
							operator.calculateVariables(); // because xif/child has been changed
							ArrayList allXLet = getAllXLet(visitor.variableToPathExprMapping);
							substitute = addAllXLet(operator, allXLet);
							isChanged = true;
							recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
						}
					}
				}
			}
		}

		@Override
		public void visit(XSelect operator)
		throws XQueryException {
			super.visit(operator);
			SourceId sourceId = SourceId.getCommonSourceId(variableToSourceIdMapping, operator.getExpressionVariables());
			if (nrOfXIf > 0 || sourceId.isSql() || sourceId.isStream()) {
				Expression expression = operator.getExpression();
				// Unlike the let case, fn:data over a path is not excluded here and may be
				// rewritten.
				if (expression.getExpressionKind() != Expression.PATH_EXPR && expression.getExpressionKind() != Expression.VAR_NAME) {
					ExprReplacePathExprVisitor visitor = new ExprReplacePathExprVisitor();
					boolean isReplaced = visitor.replacePathExpr(expression, varNameGenerator, variableToSourceIdMapping, nrOfXIf, conditionalPathEvaluation, sqlExternalVariableSequence);
					if (isReplaced) {
						assert visitor.variableToPathExprMapping.isEmpty() == false;
						operator.setExpression(expression);
						ArrayList allXLet = getAllXLet(visitor.variableToPathExprMapping);
						XOperator leftChild = operator.getChild();
						// The new lets become the right side of a join whose left side is the
						// select's old input, so the select's condition can see both the original
						// and the new variables.
						XOperator rightChild = addAllXLet(allXLet);
						XOperator child = AlgebraUtil.createXJoinOperatorVarCal(leftChild, rightChild);
						operator.setChild(child);
						operator.calculateVariables();
						isChanged = true;
						recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
					}
				}
			}
		}

		/**
		 * Joins the new lets on the left with the given XLet on the right; the caller needs at
		 * least one new let.
		 */
		private XOperator addAllXLet(XLet operator, ArrayList allXLet)
		throws XQueryException {
			assert operator != null;
			assert allXLet != null;
			assert allXLet.isEmpty() == false;
			XOperator leftChild = addAllXLet(allXLet);
			XOperator parent = AlgebraUtil.createXJoinOperatorVarCal(leftChild, operator);
			return parent;
		}

		private XOperator addAllXLet(ArrayList allXLet)
		throws XQueryException {
			assert allXLet != null;
			assert allXLet.isEmpty() == false;
			XOperator join = AlgebraUtil.getJoinAllOperators(allXLet);
			return join;
		}

		/**
		 * Builds one XLet per replaced path, each binding the generated name to its original path,
		 * so the list size equals the map size; the map is a HashMap, so the order of the lets is
		 * not fixed.
		 */
		private ArrayList getAllXLet(Map variableToPathExprMapping)
		throws XQueryException {
			assert variableToPathExprMapping != null;
			assert variableToPathExprMapping.isEmpty() == false;
			ArrayList allXLet = new ArrayList();
			Iterator it = variableToPathExprMapping.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String variable = (String) entry.getKey();
				PathExpr pathExpr = (PathExpr) entry.getValue();
				XLet xlet = AlgebraUtil.createXLetXEvaluateVarCal(variable, pathExpr, varNameGenerator);
				boolean isAdded = allXLet.add(xlet);
				assert isAdded;
			}
			assert variableToPathExprMapping.size() == allXLet.size();
			return allXLet;
		}

	}

	/**
	 * Collects path expressions to be moved out of one expression; its fields are reset on each
	 * replacePathExpr call, so one instance handles one expression.
	 */
	private static class ExprReplacePathExprVisitor extends SubstituteVisitor {
		private Map variableToPathExprMapping;
		private VarNameGenerator varNameGenerator;
		private boolean isChanged;
		private Map variableToSourceIdMapping;
		private boolean conditionalPathEvaluation;
		private boolean sqlExternalVariableSequence;
		/**
		 * Copied from the algebra visitor, so the decisions here depend on the nesting seen at the
		 * operator being rewritten.
		 */
		private int nrOfXIf;

		private boolean replacePathExpr(Expression expression, VarNameGenerator varNameGenerator, Map variableToSourceIdMapping, int nrOfXIf, boolean conditionalPathEvaluation, boolean sqlExternalVariableSequence)
		throws XQueryException {
			assert expression != null;
			assert expression.getExpressionKind() != Expression.PATH_EXPR;
			assert expression.getExpressionKind() != Expression.VAR_NAME;
			assert varNameGenerator != null;
			assert variableToSourceIdMapping != null;
			assert variableToSourceIdMapping.isEmpty() == false;
			// A fresh map per call keeps the returned path mappings limited to this expression.
			variableToPathExprMapping = new HashMap();
			this.varNameGenerator = varNameGenerator;
			isChanged = false;
			this.variableToSourceIdMapping = variableToSourceIdMapping;
			this.nrOfXIf = nrOfXIf;
			this.conditionalPathEvaluation = conditionalPathEvaluation;
			this.sqlExternalVariableSequence = sqlExternalVariableSequence;
			expression.accept(this);
			assert isChanged && variableToPathExprMapping.isEmpty() == false || !isChanged;
			return isChanged;
		}

		@Override
		public void visit(PathExpr expression)
		throws XQueryException {
			// The override does not call the base visit, so the steps of a path are not searched
			// for further paths.
			if (isToReplace(expression)) {
				String variable = varNameGenerator.newVarName();
				// The path is replaced by a variable reference; the path itself is kept in the map
				// for the new XLet.
				VarName varName = ExprUtil.createVarDeclVarName(expression, variable, VarDecl.LET);
				setSubstituteExpression(varName);
				isChanged = true;
				variableToPathExprMapping.put(variable, expression);
			}
		}

		/**
		 * Decides by the source of the variable at the start of the path, which must be a variable
		 * reference.
		 */
		private boolean isToReplace(PathExpr pathExpr) {
			assert pathExpr != null;
			assert pathExpr.getSteps().get(0) != null;
			assert pathExpr.getSteps().get(0).getExpressionKind() == Expression.VAR_NAME;
			boolean isToReplace = false;
			VarName varName = (VarName) pathExpr.getSteps().get(0);
			String variable = varName.getName().getLocalPart();
			SourceId sourceId = (SourceId) variableToSourceIdMapping.get(variable);
			assert sourceId != null;
			// Inside an if, SQL paths are always moved out; other sources are moved out only when
			// conditional path evaluation is off, e.g. a stream path at depth 1 with that option
			// on stays inline.
			if (nrOfXIf > 0 && (sourceId.isSql() || !conditionalPathEvaluation)) {
				// inside an if: path is evaluated by an own xlet
				isToReplace = true;
			} else if (nrOfXIf == 0 && sourceId == SourceId.SOURCEID_BUILTIN_XQUERY) {
				// Outside any if, paths on builtin and stream sources are always moved out.
				isToReplace = true;
			} else if (nrOfXIf == 0 && sourceId.isStream()) {
				isToReplace = true;
			} else if (nrOfXIf == 0 && sourceId.isSql() && !sqlExternalVariableSequence && ExprUtil.isChildOfGeneralComparsion(pathExpr)) {
				isToReplace = true;
			}
			return isToReplace;
		}
	}
}
