/*
 * Decides, for a variable and a source id, whether the operators that bind the variable may be
 * inlined for that source. isInliningAllowed reads and fills a per-algebra cache for SQL sources
 * and creates that cache on first use. isInliningAllowedNoCache builds the variable-to-source
 * mapping itself and skips the cache. Both delegate to a visitor whose set of variables to inline
 * starts as the target variable. Each accepted let swaps its bound variable for its external
 * variables, while other operators that declare a pending variable refuse inlining. File sources
 * and the built-in XQuery source are always refused.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AlgebraIsInliningAllowed
{

	/**
	 * Only the static methods are used; no instance is made.
	 */
	private AlgebraIsInliningAllowed() {}


	/**
	 * The cache is consulted and written only for SQL sources; other sources are recomputed on
	 * every call. A cached "allowed" is checked before a cached "not allowed", so it wins if both
	 * were set.
	 */
	public static boolean isInliningAllowed(String variable, SourceId sourceId, Algebra algebra, AlgebraPrepareContext algebraPrepareContext, Map variableToSourceMapping) throws XQueryException
	{
		assert(variable != null);
		assert(sourceId != null);
		assert(sourceId != SourceId.SOURCEID_NONE);
		assert(algebra != null);
		assert(algebra.getRoot() != null);
		assert(algebraPrepareContext != null);
		assert(variableToSourceMapping != null);

		// The variable must be declared by some operator in the tree.
		assert(AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable(algebra.getRoot(), variable) != null);


		boolean isInliningAllowed = false;
		AlgebraInliningCache inliningCache = algebra.getInliningCache();


		if((inliningCache != null) && sourceId.isSql() && inliningCache.isInliningAllowed(variable, sourceId))
		{
			isInliningAllowed = true;
		}
		else if((inliningCache != null) && sourceId.isSql() && inliningCache.isInliningNotAllowed(variable, sourceId))
		{
			isInliningAllowed = false;
		}
		else
		{
			isInliningAllowed = isInliningVariableAllowedForSource(variable, sourceId, algebra, algebraPrepareContext, variableToSourceMapping);
			
			// The cache is created lazily on the first SQL check, sized by the number of
			// configured SQL adapters.
			if((inliningCache == null) && sourceId.isSql())
			{
				int nrOfSqlSources = algebraPrepareContext.getConnection().getMediatorConfig().getSqlAdaptersConfig().size();
				inliningCache = new AlgebraInliningCache(nrOfSqlSources);
				algebra.setAlgebraInliningCache(inliningCache);
			}

			// Both outcomes are stored, so a later call for the same variable and source skips the
			// tree walk.
			if(sourceId.isSql() && (isInliningAllowed == true))
			{
				inliningCache.setInliningAllowed(variable, sourceId);
			}
			else if(sourceId.isSql())
			{
				inliningCache.setInliningNotAllowed(variable, sourceId);
			}			
		}

		return(isInliningAllowed);
	}


	public static boolean isInliningAllowedNoCache(String variable, SourceId sourceId, Algebra algebra, AlgebraPrepareContext algebraPrepareContext) throws XQueryException
	{
		assert(variable != null);
		assert(sourceId != null);
		assert(sourceId != SourceId.SOURCEID_NONE);
		assert(algebra != null);
		assert(algebra.getRoot() != null);
		assert(algebraPrepareContext != null);

		XOperator root = algebra.getRoot();
		assert(AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable(root, variable) != null);


		// The mapping is rebuilt from the root on each call, so this variant always costs the
		// mapping computation plus a full walk.
		Map variableToSourceMapping = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root, algebraPrepareContext);

		boolean isInliningAllowed = isInliningVariableAllowedForSource(variable, sourceId, algebra, algebraPrepareContext, variableToSourceMapping);

		return(isInliningAllowed);
	}


	private static boolean isInliningVariableAllowedForSource(String variable, SourceId sourceId, Algebra algebra, AlgebraPrepareContext algebraPrepareContext, Map variableToSourceMapping) throws XQueryException
	{
		assert(variable != null);
		assert(sourceId != null);
		assert(sourceId != SourceId.SOURCEID_NONE);
		assert(algebra != null);
		assert(algebraPrepareContext != null);
		assert(variableToSourceMapping != null);

		AlgebraIsInliningAllowedVisitor visitor = new AlgebraIsInliningAllowedVisitor();

		return(visitor.isInliningAllowed(variable, sourceId, algebra, algebraPrepareContext, variableToSourceMapping));
	}


	/**
	 * isInliningAllowed starts true and becomes false at the first conflict, after which every
	 * override does nothing. variablesToInline holds the variables whose bindings still have to
	 * pass the check.
	 */
	private static class AlgebraIsInliningAllowedVisitor extends AlgebraPostOrderVisitor
	{
		private String variable;
		private SourceId sourceId;
		private AlgebraPrepareContext algebraPrepareContext;

		private boolean isInliningAllowed;
		private Set variablesToInline;
		private Map variableToSourceMapping; 
		private XOperator root;
		private Algebra algebra;

		public AlgebraIsInliningAllowedVisitor() {}

		
		private boolean isInliningAllowed(String variable, SourceId sourceId, Algebra algebra, AlgebraPrepareContext algebraPrepareContext, Map variableToSourceMapping) throws XQueryException 
		{
			assert(variable != null);
			assert(sourceId != null);
			assert(sourceId != SourceId.SOURCEID_NONE);
			assert(algebra != null);
			assert(algebra.getRoot() != null);
			assert(algebraPrepareContext != null);
			assert(variableToSourceMapping != null);

			this.variable = variable;
			variablesToInline = new HashSet();
			variablesToInline.add(variable);
			isInliningAllowed = true;
			this.sourceId = sourceId;
			this.algebraPrepareContext = algebraPrepareContext;
			this.variableToSourceMapping = variableToSourceMapping;
			this.algebra = algebra;
			root = algebra.getRoot();

			// File sources and the built-in XQuery source are refused without walking the tree.
			if(this.sourceId.isFile() || (this.sourceId == SourceId.SOURCEID_BUILTIN_XQUERY))
			{
				isInliningAllowed = false;
			}
			else
			{
				root.accept(this);
			}

			return(isInliningAllowed);
		}


		/**
		 * After the children, each pending variable this declare binds must be a prolog variable
		 * that is not scope sensitive and must be in the set from SourceId.supports. That set is
		 * computed at most once per operator, and only when it is first needed.
		 */
		public void visit(XDeclare operator) throws XQueryException
		{
			if(isInliningAllowed == true)
			{
				super.visit(operator);

				if(SetUtility.intersectIsEmpty(variablesToInline, operator.getAllDeclaredVariables()) == false)
				{
					Set supportedXDeclareVariables = null;
			
					Iterator iter = variablesToInline.iterator();
					while(iter.hasNext())
					{
						String targetVariable = (String) iter.next();

						XDeclare.Var var = operator.getVariable(targetVariable);
						assert(var != null);

						if(var.isProlog() && !var.isScopeSensitive())
						{
							if(supportedXDeclareVariables == null)
							{
								supportedXDeclareVariables = SourceId.supports(sourceId, operator, algebra);
							}

							if(!supportedXDeclareVariables.contains(targetVariable))
							{
								isInliningAllowed = false;
								return;
							}
						}
						else
						{
							isInliningAllowed = false;
							return;
						}
					}
				}
			}
		}


		public void visit(XLet operator) throws XQueryException
		{
			if(isInliningAllowed == true)
			{
				// The let's subtree is walked only when the let does not bind a pending variable;
				// when it does, the per-let test below decides instead.
				if(variablesToInline.contains(operator.getTargetVariable()) == false)
				{
					super.visit(operator);
				}

				if(variablesToInline.contains(operator.getTargetVariable()) == true)
				{
					if(isInliningAllowed(operator, root))
					{
						// Example: if $a is pending and let $a := f($b) is accepted, $a leaves the
						// set and $b joins it.
						variablesToInline.remove(operator.getTargetVariable());
						variablesToInline.addAll(operator.getAllExternalVariables());
					}
					else
					{
						isInliningAllowed = false;
					}
				}
			}
		}


		public void visit(XProject operator) throws XQueryException 
		{
			// A project that already carries source info is not walked into; if it declares any
			// pending variable, inlining is refused.
			if(operator.getSourceInfo() != null)
			{
				if(isInliningAllowed
						&& (SetUtility.intersectIsEmpty(variablesToInline, operator.getAllDeclaredVariables()) == false))
				{
					isInliningAllowed = false;
				}
			}
			else
			{
				super.visit(operator);
			}
		}


		public void visit(XRename operator) throws XQueryException
		{
			if(isInliningAllowed == true)
			{
				super.visit(operator);

				// A pending variable that is the target or positional variable of a rename cannot
				// be inlined.
				if(variablesToInline.contains(operator.getTargetVariable()) ||
					(operator.hasPositionalVariable() &&
					 variablesToInline.contains(operator.getPositionalVariable())))
				{
					isInliningAllowed = false;
					return;
				}
			}
		}
		

		public void visit(XSource operator) throws XQueryException
		{			
			if(isInliningAllowed == true)
			{
				// A source operator that declares a pending variable refuses inlining; sources
				// have no children to walk.
				if(SetUtility.intersectIsEmpty(variablesToInline, operator.getAllDeclaredVariables()) == false)
				{
					isInliningAllowed = false;
				}
			}
		}
		

		public void visit(XWindow operator) throws XQueryException
		{
			if(isInliningAllowed == true)
			{
				super.visit(operator);

				if(SetUtility.intersectIsEmpty(variablesToInline, operator.getAllDeclaredVariables()) == false)
				{
					isInliningAllowed = false;
				}
			}
		}


	
		/**
		 * The per-let test requires the let to be loop invariant and to have no source info. For
		 * the original variable, its mapped source must equal sourceId under a star or plus
		 * quantifier, or be the built-in XQuery source. For a variable added later, combining its
		 * source with sourceId must give sourceId. Each accepted branch also needs the operator's
		 * common source, combined with sourceId, to give sourceId, and the algebra must be
		 * supported by the source.
		 */
		private boolean isInliningAllowed(XOperator operator, XOperator root) throws XQueryException
		{
			assert(operator != null);

			boolean isInliningAllowed = false; 

			if(AlgebraUtil.isLoopInvariant(operator) && (operator.getSourceInfo() == null))
			{
				// Only called from visit(XLet), so the cast holds.
				XLet xlet = (XLet)operator;

				String targetVariable = xlet.getTargetVariable();
				SourceId targetVariableSource = (SourceId)variableToSourceMapping.get(targetVariable);

				if(targetVariable.compareTo(variable) == 0)
				{
					if(targetVariableSource.equals(sourceId))
					{
						// Zero-or-one and exactly-one lets of the original variable are refused
						// here.
						if((xlet.getQuantifierTargetVariable() == Quantifier.ZERO_OR_MORE)
								|| (xlet.getQuantifierTargetVariable() == Quantifier.ONE_OR_MORE))
						{
							SourceId commonSourceOfOperator = SourceId.getCommonSourceId(algebraPrepareContext, operator);
							// getCommonSourceId returning the very same sourceId object, compared
							// by identity, is the test that the two sources are compatible with
							// sourceId.
							if((SourceId.getCommonSourceId(sourceId, commonSourceOfOperator) == sourceId)
									&& SourceId.isAlgebraSupportedBySource(sourceId, operator, algebra))
							{
								isInliningAllowed = true;
							}
						}
					}
					else if(targetVariableSource == SourceId.SOURCEID_BUILTIN_XQUERY)
					{
						SourceId commonSourceOfOperator = SourceId.getCommonSourceId(algebraPrepareContext, operator);
						if((SourceId.getCommonSourceId(sourceId, commonSourceOfOperator) == sourceId)
								&& SourceId.isAlgebraSupportedBySource(sourceId, operator, algebra))
						{
							isInliningAllowed = true;
						}
					}
				}
				else
				{
					if(SourceId.getCommonSourceId(sourceId, targetVariableSource) == sourceId)
					{
						SourceId commonSourceOfOperator = SourceId.getCommonSourceId(algebraPrepareContext, operator);
						if((SourceId.getCommonSourceId(sourceId, commonSourceOfOperator) == sourceId)
								&& SourceId.isAlgebraSupportedBySource(sourceId, operator, algebra))
						{
							isInliningAllowed = true;
						}
					}
				}

			}

			return(isInliningAllowed);
		}
		
	}


}
