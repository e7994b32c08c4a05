/*
 * Translates the operator tree of an Algebra into a tree of physical operators by walking it depth
 * first. generate calls accept on the root. Most visit methods first visit their children, then
 * wrap the resulting physical operators in a new one and leave it in currentPhysOp. Each visit
 * also leaves two things behind: the list of variables its tuples carry, in column order, and
 * variableToIndexMap, which maps each name to its column. Parent visits read these shared fields
 * right after a child's accept returns, so the order of the accept calls matters. Expressions are
 * registered with the prepare context's ExpressionEvaluator and referred to by function index,
 * while variable slots come from plan.getIndexForVariable. Further state tracks batch-evaluated
 * sources, SQL update sources, chained streaming sources and explain mode, after which generate
 * may wrap the root for XQuery updates and fn:put.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.expr.DeleteExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.InsertExpr;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.RenameExpr;
import com.qualabex.xquery.expr.ReplaceExpr;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.mediator.UpdateBatchContext;
import com.qualabex.xquery.mediator.algebra.Algebra;
import com.qualabex.xquery.mediator.algebra.AlgebraGetXQTypeVariable;
import com.qualabex.xquery.mediator.algebra.AlgebraUtil;
import com.qualabex.xquery.mediator.algebra.AlgebraVisitor;
import com.qualabex.xquery.mediator.algebra.Counter;
import com.qualabex.xquery.mediator.algebra.SourceId;
import com.qualabex.xquery.mediator.algebra.StreamInfo;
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
import com.qualabex.xquery.mediator.conversion.StaticToSaxon;
import com.qualabex.xquery.mediator.xtuple.ExpressionEvaluator;
import com.qualabex.xquery.mediator.xtuple.tagger.ExpressionToXQueryStreamReader;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Translates an algebra to a Physical Operator tree.
 */
class ExecutionPlanGeneratorVisitor implements AlgebraVisitor {

	//	the plan
	private ExecutionPlanImpl plan;

	/**
	 * Supplies the expression evaluator, the static context, the update batch context and flags
	 * such as explain, SQL update, automatic update and batch sizes; generate sets it before the
	 * walk, and every visit reads it.
	 */
	private PlanPrepareContext planPrepareContext;

	/**
	 * The algebra being translated; its type decides willPrepareMultipleTimes and whether generate
	 * adds the apply-updates and fn:put wrappers around the finished tree.
	 */
	private Algebra algebra;

	/**
	 * Static context of the algebra's module; it provides location URIs and the default collation,
	 * and is passed when expressions are registered or compiled to stream readers.
	 */
	private ModuleStaticContext moduleStaticContext;

	//	the PhysicalOperator being generated
	private PhysicalOperatorImpl currentPhysOp;

	//	the order in which the variables occur in the currentPhysOp
	private List variables;	

	//	the mapping of variables to indices in the currentPhysOp 
	private Map variableToIndexMap;

	//	true until the first operator has been visited
	private boolean isRoot = true;
	
	//	keeps track of XSources to be evaluated in batches.
	private Set batchXSources;	

	//	true iff this plan will only be executed once.
	private boolean execOnce;

	//	Maps the SQL update source operators to their physical operators.
	private Map sourcesMapping = null;

	//	true iff this plan is for SQL update
	private boolean isSqlUpdate = false;

	//	all sources for SQL update
	private Set allSqlUpdateSources = null;

	//	true iff this plan is for XQuery explain. Then we need more information in the
	//	resulting Physical Operator tree.
	private boolean explain = false;

	//	true iff we are currently visiting the SQL update subtree
	private boolean isSqlUpdateSubTree = false;

	//	Mapping from StreamInfo objects to StreamingSourcePhysOpImpl objects.
	private Map streamInfoToOperator;

	////////////////////////////////////////////////////////////////////////////
	// Entry point of this class
	////////////////////////////////////////////////////////////////////////////
	
	public PhysicalOperator generate(PlanPrepareContext planPrepareContext, 
			Algebra algebra, 
			ExecutionPlanImpl plan, 
			boolean execOnce) throws XQueryException {

		// Per-call state is assigned before root.accept, because the visit methods read these
		// fields while the tree is built.
		this.planPrepareContext = planPrepareContext;
		this.algebra = algebra;

		//	Module static context of the algebra
		this.moduleStaticContext = algebra.getModuleStaticContext(planPrepareContext.getStaticContext());
		// Location URIs and expression registration in the visit methods depend on this context.
		assert moduleStaticContext != null;

		this.plan = plan;
		this.execOnce = execOnce;
		
		// A new set is made for each call; visit(XDJoin) fills it before visiting a join's right
		// child, so visit(XSource) can tell which sources to build as batch sources.
		batchXSources = new HashSet();

		isSqlUpdate = planPrepareContext.isSqlUpdate();
		explain = planPrepareContext.isExplain();

		// A LinkedHashMap keeps source-to-operator pairs in the order the sources are visited,
		// which is the order handed to the update batch context at the end.
		sourcesMapping = (isSqlUpdate ? new LinkedHashMap() : null);

		//	If it is a SQL update, get the update batch context
		UpdateBatchContext updateBatchContext = (isSqlUpdate ? planPrepareContext.getUpdateBatchContext() : null);				

		// In SQL update mode the update batch context is required: it names the update sources
		// beforehand and receives the mapping afterwards.
		assert (!isSqlUpdate || updateBatchContext != null);
		
		allSqlUpdateSources = (isSqlUpdate ? updateBatchContext.getAllSqlUpdateSource() : null);
		// SQL update mode expects at least one source name; visit(XSource) records an operator
		// only when its source id is in this set.
		assert (!isSqlUpdate || !allSqlUpdateSources.isEmpty());
		
		//	Register the XUF variables of the algebra
		planPrepareContext.addAllXufVariables(algebra.getAllVariablesXuf());

		// After accept returns, currentPhysOp is the root physical operator and variables lists
		// its output columns.
		XOperator root = algebra.getRoot();
		assert root != null;
		root.accept(this);

		assert currentPhysOp != null;
		
		//	If it is a SQL update, add source mapping to the update batch context
		if ( isSqlUpdate && !sourcesMapping.isEmpty() ) {
			updateBatchContext.addSourceMapping(sourcesMapping);
		}
		
		//	Add an outer apply updates operation if we have an XQuery update
		if ( planPrepareContext.isXufUpdatingBody() && algebra.getType() == Algebra.TYPE_MAIN ) {
			// Only a main algebra with an updating body gets the outer apply-updates operator;
			// function and variable algebras stay unwrapped. The columns do not change, so only
			// the explain name map is attached to the new root.
			currentPhysOp = new ApplyUpdatesPhysOpImpl(currentPhysOp);
			buildIndexToVariableNames();
		}
		
		//	Wrap the plan when the query uses fn:put
		if ( planPrepareContext.getStaticContext().hasFnPut() 
				&& algebra.getType() == Algebra.TYPE_MAIN) {
			// Checked after the update wrapper, so when both apply the fn:put operator is the
			// outermost.
			currentPhysOp = new PutExecPhysOpImpl(currentPhysOp);
			buildIndexToVariableNames();
		}
		// Rebuilds the name-to-column map for the final variable list; in explain mode this also
		// attaches the name map to the returned root again.
		buildVariableToIndexMapping();
		return currentPhysOp;
	}

	////////////////////////////////////////////////////////////////////////////
	// XDeclare operators are never visited directly
	////////////////////////////////////////////////////////////////////////////
	
	public void visit(XDeclare operator) throws XQueryException {
		// visit(XJoin) and visit(XDJoin) skip a declare left child and visit only the right child,
		// so reaching a declaration here trips the assertion.
		assert false;
	}

	/**
	 * Builds a dependent join. The left child is translated first. The right side is then tried in
	 * this order: a non-copy let over an evaluate or a tag is folded into one join-let operator; a
	 * single-valued built-in XQuery source is folded into JoinSaxonSourcePhysOpImpl; otherwise a
	 * batch join is attempted. When none applies, both children are translated and joined with
	 * JoinPhysOpImpl. A join expression becomes a select above the folded forms, and a join
	 * condition otherwise.
	 */
	public void visit(XDJoin operator) throws XQueryException {

		// Cleared before any child is visited, so sources below this join are not built as the
		// root.
		isRoot = false;

		//	For a left child of this kind, only the right child is
		//	inserted into the PhysicalOperator tree 
		XOperator leftXOperator = operator.getLeftChild(); 

		// A declaration on the left gives no physical operator, so the join reduces to its right
		// child.
		if ( leftXOperator.getOperatorKind() == XOperator.XDECLARE ) {
			operator.getRightChild().accept(this);
			return;
		}

		leftXOperator.accept(this);
		// vars1 is the same list object that the left visit left in variables; the later
		// vars1.addAll appends the right columns to it, so left columns always come first.
		PhysicalOperator leftChild = currentPhysOp;

		//	Get indices of all variables in left XTuples (the child)
		List vars1 = variables;
		int[] currentLeftIndices = new int[vars1.size()];
		for (int i = 0; i < vars1.size(); i++) {
			// These are plan-wide slot numbers, not list positions; for example, left variables
			// [a, b] with slots 5 and 2 give {5, 2}.
			currentLeftIndices[i]  = plan.getIndexForVariable((String)vars1.get(i));
		}
		
		//	Try to fold a let or a built-in XQuery source on the right side
		//	into a dependent join operator
		boolean isOptimized = false;

		XOperator rightXOperator = operator.getRightChild();

		// Only non-copy lets are folded; a copying let goes through the batch or general path
		// below.
		if( rightXOperator instanceof XLet && ! ((XLet)rightXOperator).isCopy() ) {
			XLet let = (XLet)rightXOperator;
			assert ! let.isCopy();

			// The let's child chooses the fold. An evaluate with fn:put or a serialize built-in
			// matches the empty branch and leaves isOptimized false, so the let is later
			// translated by visit(XLet), which routes it to handle.
			XOperator letChild = let.getChild();
			//	We don't optimize away the XEvaluate that does a serialize..
			if( AlgebraUtil.isXEvaluateWithFnPut(letChild) || 
					AlgebraUtil.isXEvaluateWithEllefenSerialize(letChild) ){
				
			} else {
				// Occurrence comes from the let's type declaration, and defaults to ZERO_OR_MORE
				// without one.
				int occurrence = getOccurrence(let);
				// typeName and loc are both null when the let has no type declaration.
				String typeName = (let.hasTypeDeclaration() ? let.getTypeDeclaration().toString() : null);
				//	Make location information wrt query for this variable
				MappedExpressionLocation loc = (let.hasTypeDeclaration() ? new MappedExpressionLocation(let.getTypeDeclaration(), moduleStaticContext.getLocationURI(), 2, let.getTargetVariable(), -1) : null);
				
				if ( letChild instanceof XEvaluate ) {
					XEvaluate evaluate = (XEvaluate)letChild;
					Expression expr = evaluate.getExpression();
					int functionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, expr);
					// One operator replaces both the let and the join. It receives the left child,
					// its slot indices and the expression's function index, and the let variable
					// is appended as the last column.
					currentPhysOp = new JoinLetEvaluateExpressionPhysOpImpl(let.getTargetVariable(), operator.getQuantifier(), functionIndex, leftChild, currentLeftIndices, plan.isReferencedOnce(let.getTargetVariable()), occurrence, typeName, loc);
					variables.add(let.getTargetVariable());
					buildVariableToIndexMapping();
					isOptimized = true;
				} 
				else if ( letChild instanceof XTag ) {
					XTag tag = (XTag)letChild;
					Expression expr = tag.getExpression();
					int functionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, expr);
					// The tag expression is registered for evaluation and also compiled to a
					// stream reader, and the join operator receives both.
					ExpressionToXQueryStreamReader xqsr = ExpressionToXQueryStreamReader.compile(expr, moduleStaticContext);
					currentPhysOp = new JoinLetTagPhysOpImpl(let.getTargetVariable(), operator.getQuantifier(), plan, xqsr, functionIndex, leftChild, currentLeftIndices, plan.isReferencedOnce(let.getTargetVariable()), occurrence, typeName, loc);
					variables.add(let.getTargetVariable());
					buildVariableToIndexMapping();
					isOptimized = true;
				}
			}
		}
		
		else if ( rightXOperator instanceof XSource 
				&& rightXOperator.getQuantifier() == Quantifier.ONE 
				&& ((XSource)rightXOperator).getSourceId() == SourceId.SOURCEID_BUILTIN_XQUERY ) {
			// Only a built-in XQuery source with quantifier ONE is folded; its expression is cast
			// to FLWORExpr, so such a source must carry one.
			XSource xsource = (XSource)rightXOperator;
			Expression expression = xsource.getExpression();
			ExpressionEvaluator functions = planPrepareContext.getExpressionEvaluator();
			currentPhysOp = new JoinSaxonSourcePhysOpImpl(operator.getQuantifier(), leftChild, currentLeftIndices, functions, xsource.getStaticContext(), xsource.getMainModule(), planPrepareContext.getStaticContext(), plan, (FLWORExpr)expression, isRoot);
			
			//	Append the variables of the Saxon source
			String[] variablesFromSaxon = ((JoinSaxonSourcePhysOpImpl)currentPhysOp).getSaxonSourcePhysOpImpl().getVariables();
			// The Saxon source's variables follow the left columns, in the order the source
			// reports them.
			for (int i = 0; i < variablesFromSaxon.length; i++) {
				variables.add(variablesFromSaxon[i]);
			}
			buildVariableToIndexMapping();
			isOptimized = true;
		}
		
		if ( ! isOptimized ) {	
			// GetBatchInfo returns null when batching is disabled, when the left side yields at
			// most one tuple, or when no right-side variable qualifies for batching.
			BatchInfo batchInfo = GetBatchInfo(operator, planPrepareContext, plan.getVariableOrderComparator());
			if ( batchInfo != null ) {
				
				int[] batchIxInCurrent = new int[batchInfo.batchVars.size()];
				int[] batchIxInLeft = new int[batchInfo.batchVars.size()];
				
				//	Batch variables are passed to the right side instead of being joined
				int i = 0;
				// For each batch variable, its plan slot and its position in the left list are
				// recorded, and its left index is set to -1 so the join no longer matches on it.
				// For example, with left [a, b] at slots {5, 2} and batch variable b,
				// batchIxInCurrent becomes {2}, batchIxInLeft becomes {1} and currentLeftIndices
				// becomes {5, -1}.
				Iterator rightExtVarsIt = batchInfo.batchVars.iterator();
				while ( rightExtVarsIt.hasNext() ) {
					String varName = (String)rightExtVarsIt.next();
					int indexInLeft = vars1.indexOf(varName);
					batchIxInCurrent[ i ] = currentLeftIndices[ indexInLeft ];
					batchIxInLeft[ i ] = indexInLeft;
					//	No longer use this variable in the join with the right operator
					currentLeftIndices[ indexInLeft ] = -1;
					i++;
				}
				
				//	Register all batch sources
				batchXSources.addAll( batchInfo.xSources );

				//	Visit the right child of the join, to get the physical operator evaluating it, using the optimization.
				rightXOperator.accept(this);
				
				int[] currentRightIndices = new int[variables.size()];
				for (int i1 = 0; i1 < variables.size(); i1++) {
					currentRightIndices[i1] = plan.getIndexForVariable((String)variables.get(i1));
				}
				
				// The merged column list is left first, then right.
				vars1.addAll(variables);
				variables = vars1;
				// This also attaches the merged name map to the right operator in explain mode;
				// the map is attached again to the new batch join below.
				buildVariableToIndexMapping();
				
				boolean copyLeftXTuple = true;
				int maxBatchSize = ((PrepareContextImpl)planPrepareContext).getMaxBatchSize();
				// The batch join gets the left indices with batch slots set to -1, the batch slots
				// and their left positions, and the prepare context's maximum batch size.
				currentPhysOp = new BatchJoinPhysOpImpl(leftChild, currentPhysOp, currentLeftIndices, batchIxInCurrent, batchIxInLeft, copyLeftXTuple, maxBatchSize);

				isOptimized = true;
				buildIndexToVariableNames();
			}
		}
		
		if ( isOptimized ) {
			// On every folded or batched path, a join expression becomes a SelectPhysOpImpl filter
			// over all current columns instead of a join condition.
			if ( operator.getExpression() != null ) {
				int[] currentIndices = new int[ variables.size() ];
				for (int i = 0; i < variables.size(); i++) {
					currentIndices[i]  = plan.getIndexForVariable((String)vars1.get(i));
				}
				int functionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, operator.getExpression());
				currentPhysOp = new SelectPhysOpImpl(functionIndex, currentPhysOp, currentIndices);
				buildIndexToVariableNames();
			}
			
		} else {
			// General path: the right child is translated independently, and both sides are joined
			// by JoinPhysOpImpl.
			rightXOperator.accept(this);
			PhysicalOperator rightChild = currentPhysOp;
			int[] currentRightIndices = new int[variables.size()];
			for (int i = 0; i < variables.size(); i++) {
				currentRightIndices[i]  = plan.getIndexForVariable((String)variables.get(i));
			}

			vars1.addAll(variables);
			variables = vars1;
			
			// Explain is switched off so that the map rebuild does not overwrite the right child's
			// name map with the merged columns; buildIndexToVariableNames then attaches the merged
			// map to the new join.
			boolean savedExplain = explain;
			explain = false;
			buildVariableToIndexMapping();
			explain = savedExplain;
			
			boolean doCopyLeft = true;
			if ( operator.getExpression() != null ) {
				int functionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, operator.getExpression());
				// With a join expression, the right slot indices and the expression's function
				// index are passed as well; without one, only the left indices are passed.
				currentPhysOp = new JoinPhysOpImpl(leftChild, rightChild, currentLeftIndices, currentRightIndices, doCopyLeft, functionIndex);
				buildIndexToVariableNames();

			} else {
				currentPhysOp = new JoinPhysOpImpl(leftChild, rightChild, currentLeftIndices, doCopyLeft);
				buildIndexToVariableNames();
			}
		}
	}

	public void visit(XEvaluate operator) throws XQueryException {
		isRoot = false;

		// fn:put and the serialize built-ins are built by handle as BuiltInFunctionPhysOpImpl with
		// no enclosing let.
		if ( AlgebraUtil.isXEvaluateWithFnPut(operator) ) {
			handleFnPut(null, operator);
		}
		else if ( AlgebraUtil.isXEvaluateWithEllefenSerialize(operator) ) {
			handleEllefenSerialize(null, operator);
		}
		else {
			int functionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, operator.getExpression());
			// Any other expression becomes one operator with a single column named by the
			// evaluate's target variable.
			currentPhysOp = new EvaluateExpressionPhysOpImpl(operator.getQuantifier(), plan, functionIndex); 

			// Leaf visits create a new list instead of clearing the old one, because an enclosing
			// join may still hold the previous list as its left columns.
			variables = new ArrayList();
			variables.add(operator.getTargetVariable());
			buildVariableToIndexMapping();
		}
	}

	public void visit(XEvery operator) throws XQueryException {
		isRoot = false;

		assert 1 == operator.size();

		// The single child yields the tuples tested by the quantified expression.
		operator.getChild(0).accept(this);

		// The satisfies variable is the first of the operator's expression variables.
		EveryQuantifiedExpressionPhysOpImpl everyPhysOpImpl = new EveryQuantifiedExpressionPhysOpImpl(plan, currentPhysOp, getSatisfiesVariable(operator));
		currentPhysOp = everyPhysOpImpl;

		// Clearing reuses the list left by the child visit; that list belongs to this subtree, so
		// no enclosing join holds it yet.
		variables.clear();
		variables.add(operator.getTargetVariable());
		buildVariableToIndexMapping();
	}

	public void visit(XFunction operator) throws XQueryException {
		isRoot = false;
		// External and pass-through functions are evaluated like plain expressions. Other
		// functions become FunctionPhysOpImpl calls whose arguments are read from slots or given
		// as constant expressions.
		if ( operator.isExternal() || operator.isPassThrough() ) {
			int functionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, operator.getExpression());
			currentPhysOp = new EvaluateExpressionPhysOpImpl(operator.getQuantifier(), plan, functionIndex); 

			variables = new ArrayList();
			variables.add(operator.getTargetVariable());
			buildVariableToIndexMapping();
		} else {
			FunctionDecl decl = operator.getFunctionDeclaration();
			String name = decl.getName().toString();

			int[] sourceIndexes = null;
			XQType[] argumentTypes = null;
			MappedExpressionLocation[] argumentLoc = null;
			
			XQType resultType = decl.getResultType().getXQTypeOrNone();
			// Argument number 0 marks the result, and arguments are numbered from 1 (count + 1
			// below).
			MappedExpressionLocation resultLoc = new MappedExpressionLocation(-1, -1, moduleStaticContext.getLocationURI(), 1, name, 0);
			Expression[] argumentConstants = null;
			
			List arguments = operator.getArguments();
			// With no arguments, the four arrays stay null and are passed as null.
			if ( arguments.size() > 0 ) {
				sourceIndexes = new int[arguments.size()];
				argumentTypes = new XQType[arguments.size()];
				argumentLoc = new MappedExpressionLocation[arguments.size()];
				argumentConstants = new Expression[arguments.size()];
				int count = 0;
				// The iterator and count move together; isVariable(count) decides whether the next
				// element is a variable name (String) or a constant Expression. A variable gets
				// its plan slot; a constant gets slot -1 and is stored in argumentConstants.
				for (Iterator it = arguments.iterator(); it.hasNext(); count++) {

					if ( operator.isVariable(count) ) {
						String argument = (String)it.next();

						int index = plan.getIndexForVariable(argument);
						assert index != -1;
						sourceIndexes[count] = index;
						
						// Parameter types are taken from the declaration by position, so the
						// declaration must have at least as many parameters as the call has
						// arguments.
						argumentTypes[count] = decl.getParameters().get(count).getXQTypeOrNone();
					} else {
						Expression argument = (Expression)it.next();
						sourceIndexes[count] = -1;
						
						argumentTypes[count] = decl.getParameters().get(count).getXQTypeOrNone();
						argumentConstants[count] = argument;
					}
					argumentLoc[count] = new MappedExpressionLocation(-1, -1, moduleStaticContext.getLocationURI(), 1, name, count + 1);
				}
			}
			
			boolean isReferencedOnce = plan.isReferencedOnce(operator.getTargetVariable());
			
			currentPhysOp = new FunctionPhysOpImpl(operator.getQuantifier(), plan, sourceIndexes, argumentTypes, argumentLoc, resultType, resultLoc, argumentConstants, operator.getName(), isReferencedOnce);
			variables = new ArrayList();
			variables.add(operator.getTargetVariable());
			buildVariableToIndexMapping();
			
			// In explain mode, the name map is extended with argument variable names keyed by
			// their plan slots. One name is consumed from argumentVariables per slot that is not
			// -1, so the list must hold the variable arguments in argument order.
			List argumentVariables = operator.getArgumentVariables();
			//	In explain mode, also name the argument variables
			if (explain) {
				if ( argumentVariables.size() > 0 ) {
					Map indexToVariableNames = new HashMap( currentPhysOp.getIndexToVariableNames() );		
					int argVarIx = 0;
					for (int ix = 0; ix < sourceIndexes.length; ix++) {
						
						if ( sourceIndexes[ix] != -1 ) {
							Object key = new Integer(sourceIndexes[ix]);
							Object value = argumentVariables.get(argVarIx++);
							indexToVariableNames.put(key, value);
						}
					}
					// Kept unmodifiable, like the maps built by createIndexToVariableNames.
					indexToVariableNames = Collections.unmodifiableMap(indexToVariableNames);
					currentPhysOp.setIndexToVariableNames(indexToVariableNames);
				}
			}
		}
	}

	public void visit(XIf operator) throws XQueryException {
		isRoot = false;
		// Each branch must produce exactly one column; the condition expression is registered
		// after both branches have been translated.
		operator.getThenChild().accept(this);

		PhysicalOperator thenChild = currentPhysOp;

		assert thenChild.getVariablesSize() == 1;

		operator.getElseChild().accept(this);

		PhysicalOperator elseChild = currentPhysOp;

		assert elseChild.getVariablesSize() == 1;

		int functionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, operator.getExpression());
		currentPhysOp = new IfPhysOpImpl(operator.getQuantifier(), functionIndex, thenChild, elseChild);

		// variables is now the else branch's one-entry list; its only column is renamed to this
		// operator's target.
		variables.set(0, operator.getTargetVariable());
		buildVariableToIndexMapping();
	}

	/**
	 * Builds a product of the two children, with an optional condition; a SQL update source on the
	 * right gives a JoinPhysOpImpl instead.
	 */
	public void visit(XJoin operator) throws XQueryException {

		isRoot = false;

		//	If and only if the left child of the join is an XDeclare, insert the right
		//	child into the PhysicalOperator tree 
		XOperator leftXOperator = operator.getLeftChild(); 

		// A declaration on the left gives no physical operator, so the join reduces to its right
		// child.
		if ( leftXOperator instanceof XDeclare ) {
			operator.getRightChild().accept(this);
			return;
		}
		
		XOperator leftOperator = operator.getLeftChild();
		leftOperator.accept(this);
		PhysicalOperator leftChild = currentPhysOp;

		//	Get indices of all variables in left XTuples (the child)
		List vars1 = variables;
		int[] currentLeftIndices = new int[variables.size()];
		for (int i = 0; i < variables.size(); i++) {
			currentLeftIndices[i]  = plan.getIndexForVariable((String)variables.get(i));
		}
		
		// The left side's SQL update flag is saved and reset so that the right visit reports only
		// its own subtree; afterwards both are ORed, so an enclosing join sees whether either side
		// contains an update source.
		boolean isLeftSqlUpdateSubTree = isSqlUpdateSubTree;
		isSqlUpdateSubTree = false;
		
		XOperator rightOperator = operator.getRightChild();
		rightOperator.accept(this);
		
		boolean isRightSqlUpdateSubTree = isSqlUpdateSubTree;
		
		isSqlUpdateSubTree = isLeftSqlUpdateSubTree || isRightSqlUpdateSubTree;
		
		int[] currentRightIndices = new int[variables.size()];
		for (int i = 0; i < variables.size(); i++) {
			currentRightIndices[i]  = plan.getIndexForVariable((String)variables.get(i));
		}

		vars1.addAll(variables);
		variables = vars1;
		
		// Explain is switched off so that the rebuild touches only variableToIndexMap; the merged
		// name map is attached to the product or join by buildIndexToVariableNames at the end.
		boolean savedExplain = explain;
		explain = false;
		buildVariableToIndexMapping();
		explain = savedExplain;
		
		int quant = rightOperator.getQuantifier();
		boolean doCopyLeft = true;
		quant = leftOperator.getQuantifier();	
		
		PhysicalOperator rightChild;
		
		//	Make a cache child if we need to rescan and the right child is not a reseteable physical op.
		if ( !isRightSqlUpdateSubTree && (quant == Quantifier.ONE_OR_MORE || quant == Quantifier.ZERO_OR_MORE) ) {
			if ( currentPhysOp instanceof ReseteablePhysOp ) {
				rightChild = currentPhysOp;
			} else {
				rightChild = new CachePhysOpImpl(currentPhysOp);
				rightChild.setIndexToVariableNames(currentPhysOp.getIndexToVariableNames());
			}
		} else {
			rightChild = currentPhysOp;
		}

		if (!isRightSqlUpdateSubTree) {
			// A join expression adds slot indices for both sides and a function index; without
			// one, the product just combines left and right tuples.
			if ( operator.getExpression() != null ) {
				int functionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, operator.getExpression());
				currentPhysOp = new ProductPhysOpImpl(leftChild, rightChild, currentLeftIndices, currentRightIndices, doCopyLeft, functionIndex);
				
			} else {
				currentPhysOp = new ProductPhysOpImpl(leftChild, rightChild, doCopyLeft);
			}
		} else {
			//	The right side is a SQL update subtree
			if ( operator.getExpression() != null ) {
				int functionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, operator.getExpression());
				currentPhysOp = new JoinPhysOpImpl(leftChild, rightChild, currentLeftIndices, currentRightIndices, doCopyLeft, functionIndex);		
				
			} else {
				currentPhysOp = new JoinPhysOpImpl(leftChild, rightChild, currentLeftIndices, doCopyLeft);
			}
		}
		
		buildIndexToVariableNames();
	}

	public void visit(XLet operator) throws XQueryException {
		isRoot = false;

		// Occurrence comes from the type declaration and defaults to ZERO_OR_MORE.
		int occurrence = getOccurrence(operator);

		//	Get the name of the variable that is let bound
		String name = operator.getTargetVariable();

		XOperator child = operator.getChild();

		// handle builds the built-in operator and a one-column list for the evaluate's target; the
		// list is replaced so that the let's own name becomes the column.
		if ( AlgebraUtil.isXEvaluateWithFnPut(child) ) {
			assert ! operator.isCopy();
			handleFnPut(operator, (XEvaluate)child);
			variables = new ArrayList();
			variables.add(operator.getTargetVariable());					
		}
		else if ( AlgebraUtil.isXEvaluateWithEllefenSerialize(child) ) {
			handleEllefenSerialize(operator, (XEvaluate)child);
			variables = new ArrayList();
			variables.add(operator.getTargetVariable());
		}
		else {				
			String typeName = (operator.hasTypeDeclaration() ? operator.getTypeDeclaration().toString() : null);
			//	Make location information wrt query for this variable
			MappedExpressionLocation loc = (operator.hasTypeDeclaration() ? new MappedExpressionLocation(operator.getTypeDeclaration(), moduleStaticContext.getLocationURI(), 2, name, -1) : null);

			switch (child.getOperatorKind()) {

			//	Let x = expr
			case XOperator.XEVALUATE:
			{	
				assert ! operator.isCopy();		
				XEvaluate evalChild = (XEvaluate)child;

				int functionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, evalChild.getExpression());
				// Let over a plain expression: one operator evaluates it and binds the result to
				// the let variable.
				currentPhysOp = new LetEvaluateExpressionPhysOpImpl(name, operator.getQuantifier(), plan, functionIndex, plan.isReferencedOnce(name), occurrence, typeName, loc);
				variables  = new ArrayList();
				variables.add(operator.getTargetVariable());
			}
			break;

			case XOperator.XRETURN:
			{
				assert ! operator.isCopy();		

				XReturn returnChild = (XReturn)child;
				
				// The return's child is visited directly and the return itself is not translated;
				// the column to bind is found in the child's name map.
				returnChild.getChild().accept(this);
				Integer index = (Integer)variableToIndexMap.get(returnChild.getTargetVariable());
				assert index != null;
				int projectIndex = index.intValue();

				// LetReturnPhysOpImpl binds the column at projectIndex of the child's tuples to
				// the let variable, giving a single output column.
				currentPhysOp =  new LetReturnPhysOpImpl(name, operator.getQuantifier(), currentPhysOp, projectIndex, plan.isReferencedOnce(name), occurrence, typeName, loc);
				variables  = new ArrayList();
				variables.add(operator.getTargetVariable());					

			}
			break;

			default:

				// Any other child must yield exactly one column, which the let wraps and renames
				// to its own variable, copying the value when the let is a copy.
				child.accept(this);

				assert variables.size() == 1;
				currentPhysOp = new LetPhysOpImpl(name, operator.isCopy(), operator.getQuantifier() , currentPhysOp, plan.isReferencedOnce(operator.getTargetVariable()), occurrence, typeName, loc);
				variables.set(0, operator.getTargetVariable());
				break;
			}
		}
		// Rebuilt for every branch, so the map reflects the one-column list above.
		buildVariableToIndexMapping();
	}

	public void visit(XOuterJoin operator) throws XQueryException {
		// No physical operator exists for outer joins, so reaching one raises an XQueryException.
		throw new XQueryException(); 
	}

	/**
	 * Projects the child's tuples onto the operator's variable set. Indices are column positions
	 * in the child, taken from variableToIndexMap, not plan slots. They are sorted ascending and
	 * retainAll keeps list order, so output columns keep the child's order. For example, child [a,
	 * b, c] with retained {c, a} gives indices {0, 2} and variables [a, c].
	 */
	public void visit(XProject operator) throws XQueryException {

		isRoot = false;

		operator.getChild().accept(this);

		Set variablesToRetain = operator.getVariables();
		
		//	All variables must be bound
		int size = variablesToRetain.size();
		int[] indices = new int[size];
	
		Iterator it = variablesToRetain.iterator();
		for(int i = 0; i < size; i++){
			
			// Every retained variable must have a column in the child; a missing one trips the
			// assertion.
			Integer index = (Integer)variableToIndexMap.get( it.next() );
			
			assert index != null;
			
			indices[i] = index.intValue();
		}		
		
		Arrays.sort(indices);
		
		ProjectPhysOpImpl projectPhysOpImpl = new ProjectPhysOpImpl(indices, currentPhysOp);		
		currentPhysOp = projectPhysOpImpl;	
		variables.retainAll(operator.getVariables());
		
		buildVariableToIndexMapping();
		
		// Validation runs only with assertions enabled, so it adds no cost otherwise.
		assert validateProjectPhysOpImpl(projectPhysOpImpl);
	}
	
	/**
	 * Checks that output position ix names the same variable as child column indices[ix]. A null
	 * map on the projection is accepted because name maps are set only in explain mode. Any
	 * mismatch trips an assertion or returns false.
	 */
	private boolean validateProjectPhysOpImpl(ProjectPhysOpImpl op){
		
		if( op == null ){
			assert false;
			return false;
		}
		
		int[] indices = op.getProjectIndices();
		Map map = op.getIndexToVariableNames();
		
		if( indices == null ){
			assert false;
			return false;
		}
		if( map == null ){
			return true;	//the map is only set in explain mode
		}
		
		Map childMap = op.getChild().getIndexToVariableNames();
		
		if( childMap == null ){
			assert false;
			return false;
		}
		
		if(indices.length != map.size()){
			assert false;
			return false;
		}
		
		for(int ix = 0; ix < indices.length; ix++){
			
			Integer index = new Integer(ix);
			
			if( !map.containsKey(index) ){
				assert false;
				return false;
			}
			
			String var = (String)map.get(index); 
			if( var == null ){
				assert false;
				return false;
			}
			
			Integer childIndex = new Integer(indices[ix]);
			
			if( !childMap.containsKey(childIndex) ){
				assert false;
				return false;
			}
			
			String childVar = (String)childMap.get(childIndex);
			
			if( ! var.equals(childVar) ) {
				assert false;			
				return false;
			}
		}
		
		return true;
		
	}

	/**
	 * Renames a column and may add a positional column. In explain mode a rename or position
	 * operator is always built so the names show; otherwise only a positional variable needs an
	 * operator, and a plain rename is done only in the bookkeeping below.
	 */
	public void visit(XRename operator) throws XQueryException {

		isRoot = false;

		operator.getChild().accept(this);

		String oldName = operator.getSourceVariable();
		String newName = operator.getTargetVariable();
		String positionalVariable = operator.getPositionalVariable();

		if (explain) {
			if (operator.hasPositionalVariable()) {
				currentPhysOp = new PositionPhysOpImpl(oldName, newName, positionalVariable, 
						currentPhysOp);
				// The positional variable becomes the last column.
				variables.add(positionalVariable);
			}
			else {
				currentPhysOp = new RenamePhysOpImpl(oldName, newName, currentPhysOp);
			}
			buildVariableToIndexMapping();
		}
		else {
			if (operator.hasPositionalVariable()) {
				currentPhysOp = new PositionPhysOpImpl(oldName, newName, positionalVariable, currentPhysOp);
				variables.add(positionalVariable);	
				buildVariableToIndexMapping();
			}
		}
		// The renamed column keeps its position. The new name is added to the map and written into
		// the list, while the old key stays in the map until the next rebuild.
		Integer index = (Integer)variableToIndexMap.get(operator.getSourceVariable());
		variableToIndexMap.put(operator.getTargetVariable(), index);
		variables.set(index.intValue(), operator.getTargetVariable());
	}

	public void visit(XReturn operator) throws XQueryException {
		isRoot = false;

		// The quantifier is read from the child's type before translation; it decides whether a
		// return operator is added on top of the projection.
		XQType sourceVarXQType = AlgebraGetXQTypeVariable.getXQTypeVariable(operator.getChild(), operator.getTargetVariable());
		int sourceVarQuantifier = sourceVarXQType.quantifier();

		operator.getChild().accept(this);

		//	Project on the target variable of the XReturn
		String targetVariable = operator.getTargetVariable();

		Integer index = (Integer)variableToIndexMap.get(targetVariable);
		assert index != null;
		// A projection onto the single target column; for example, target at column 2 of [a, b, c]
		// gives indices {2}.
		int[] indices = { index.intValue() };

		currentPhysOp = new ProjectPhysOpImpl(indices, currentPhysOp);
		variables.clear();
		variables.add(operator.getTargetVariable());
		buildVariableToIndexMapping();

		// Only a target that is not exactly one item gets ReturnPhysOpImpl above the projection;
		// the column stays the same.
		if ( sourceVarQuantifier != Quantifier.ONE ) {
			currentPhysOp = new ReturnPhysOpImpl(currentPhysOp);
			variables.clear();
			variables.add(operator.getTargetVariable());
			buildVariableToIndexMapping();
		}
	}

	public void visit(XSelect operator) throws XQueryException {
		isRoot = false;

		XOperator child = operator.getChild();
		child.accept(this);

		// The filter gets the plan slots of all child columns so its expression can read them;
		// columns pass through unchanged, so only the name map is attached again.
		int[] currentIndices = new int[variables.size()];
		for (int i = 0; i < variables.size(); i++) {
			currentIndices[i]  = plan.getIndexForVariable((String)variables.get(i));
		}
		int functionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, operator.getExpression());

		currentPhysOp = new SelectPhysOpImpl(functionIndex, currentPhysOp, currentIndices);

		buildIndexToVariableNames();
	}
	
	public void visit(XSequence operator) throws XQueryException {
		isRoot = false;

		Set extVars = operator.getAllExternalVariables();
		// External variable slots are gathered before the children are visited; each child must
		// then produce exactly one column.
		int[] externalIndices = plan.getIndicesOfVariables(extVars);

		int size = operator.size();
		PhysicalOperator[] children = new PhysicalOperator[size];
		for (int i = 0; i < size; i++) {
			operator.getChild(i).accept(this);
			assert currentPhysOp.getVariablesSize() == 1;
			children[i] = currentPhysOp;
		}
		
		currentPhysOp = new SequencePhysOpImpl(operator.getQuantifier(), children, externalIndices);

		variables = new ArrayList();
		variables.add(operator.getTargetVariable());
		buildVariableToIndexMapping();
	}
	
	public void visit(XSome operator) throws XQueryException {
		isRoot = false;

		// The single child yields the tuples tested by the quantified expression.
		assert 1 == operator.size();

		operator.getChild(0).accept(this);

		SomeQuantifiedExpressionPhysOpImpl someQuantifiedExpressionPhysOpImpl = new SomeQuantifiedExpressionPhysOpImpl(plan, currentPhysOp, getSatisfiesVariable(operator));
		currentPhysOp = someQuantifiedExpressionPhysOpImpl;

		// Clearing reuses the child's list, which belongs to this subtree.
		variables.clear();
		variables.add(operator.getTargetVariable());
		buildVariableToIndexMapping();
	}
	
	public void visit(XSort operator) throws XQueryException {
		isRoot = false;
		XOperator child = operator.getChild();
		
		child.accept(this);
		
		int quant = child.getQuantifier();
		// The sort is told to materialize its input when the child may yield several tuples.
		boolean doMaterialize = (quant == Quantifier.ONE_OR_MORE || quant == Quantifier.ZERO_OR_MORE);
		
		SortPhysOpImpl sortPhysOpImpl = new SortPhysOpImpl(
				plan, planPrepareContext, moduleStaticContext.getDefaultCollation(), operator.getExpression(), variableToIndexMap, currentPhysOp, doMaterialize);
		sortPhysOpImpl.setIndexToVariableNames(sortPhysOpImpl.getChild().getIndexToVariableNames());
		currentPhysOp = sortPhysOpImpl;
	}
	
	public void visit(XSource operator) throws XQueryException {
		// The flag reports to an enclosing XJoin whether this source is a SQL update source.
		isSqlUpdateSubTree = operator.isSqlUpdate();
		
		//	Regular source physical operator, unless it is a single file, built-in or streaming source
		if ( ! AlgebraUtil.isSingleSourceFileOrBuiltin(operator) && ! AlgebraUtil.isSingleSourceStream(operator) ) {

			Map sourceCapabilities = operator.getCapabilities();
			SourcePhysOpImpl source;

			// A source registered by visit(XDJoin) becomes a batch source with the minimum batch
			// size; all others become a plain source that also gets isRoot and execOnce.
			if( batchXSources.contains(operator) ){
				source = new BatchSourcePhysOpImpl(operator.getQuantifier(), plan, planPrepareContext, operator.getStaticContext(), operator.getMainModule(), (FLWORExpr)operator.getExpression(), operator.getSourceId(), willPrepareMultipleTimes(), sourceCapabilities, ((PrepareContextImpl)planPrepareContext).getMinBatchSize(), operator.isTypeSafe(), operator.isSqlUpdate());
			} else {
				source = new SourcePhysOpImpl(operator.getQuantifier(), plan, planPrepareContext, operator.getStaticContext(), operator.getMainModule(), (FLWORExpr)operator.getExpression(), operator.getSourceId(), isRoot, willPrepareMultipleTimes(), execOnce, sourceCapabilities, operator.isTypeSafe(), operator.isSqlUpdate());
			}
			
			if (isSqlUpdate) {
				String name = operator.getSourceId().getSourceId();
				assert name != null;	//	must be set for sql update

				// Only sources whose id is a listed SQL update source are mapped; mapping the same
				// operator twice trips the assertion.
				if (allSqlUpdateSources.contains(name)) {
					Object ret = sourcesMapping.put(operator, source);
					assert ret == null;
				}
			}
			
			String[] vars = source.getVariables();
			variables = new ArrayList(vars.length);
			for (int i = 0; i < vars.length; i++) {
				variables.add(vars[i]);
			}
			currentPhysOp = source;
			buildVariableToIndexMapping();
		} 
		
		else {
			//	Single streaming source, or a single file or built-in source evaluated with Saxon
			ExpressionEvaluator functions = planPrepareContext.getExpressionEvaluator();
			String[] vars = null;

			if ( AlgebraUtil.isSingleSourceStream(operator) ) {
				SourceId sourceId = operator.getSourceId();
				StreamInfo streamInfo = sourceId.getStreamInfo();
				
				// An intermediate stream source is chained to the operator built for its previous
				// StreamInfo, which must already have been visited, and it shares that operator's
				// stream tree id. Any other stream source starts a new tree numbered by
				// plan.nrOfStreamTrees.
				StreamingSourcePhysOpImpl previous = (streamInfo.isIntermediate() ? (StreamingSourcePhysOpImpl)streamInfoToOperator.get(streamInfo.getPrevious()) : null);
				
				short streamTreeId;
				
				if ( streamInfo.isIntermediate() ) {
					streamTreeId = previous.getStreamTreeId();
				}
				else {
					streamTreeId = plan.nrOfStreamTrees++;
				}
				
				short operatorId;
				
				if ( plan.streamTreeToOperatorCounter == null ) {
					plan.streamTreeToOperatorCounter = new HashMap();
				}
				// The counter is kept per stream tree; its value after the increase, minus one,
				// becomes this operator's id within its tree.
				operatorId = (short) (Counter.increase(plan.streamTreeToOperatorCounter, new Integer(streamTreeId)) - 1);
				
				StreamingSourcePhysOpImpl source = new StreamingSourcePhysOpImpl(operator.getQuantifier(), (FLWORExpr)operator.getExpression(), plan, operator.getStaticContext(), operator.getMainModule(), planPrepareContext, streamInfo, operatorId, streamTreeId, previous, isRoot);
				
				if ( streamInfoToOperator == null ) {
					streamInfoToOperator = new HashMap();
				}
				// Recorded so that a later intermediate source in the same stream can find this
				// operator as its previous one.
				streamInfoToOperator.put(streamInfo, source);
				
				vars = source.getVariables();
				currentPhysOp = source;
			} else {
				SaxonSourcePhysOpImpl source = new SaxonSourcePhysOpImpl(operator.getQuantifier(), functions, operator.getStaticContext(), operator.getMainModule(), planPrepareContext.getStaticContext(), plan, (FLWORExpr)operator.getExpression(), isRoot);
				vars = source.getVariables();
				currentPhysOp = source;
			}

			assert vars != null && vars.length > 0;
			assert currentPhysOp != null;
			
			variables = new ArrayList(vars.length);
			for (int i = 0; i < vars.length; i++) {
				variables.add(vars[i]);
			}	 
			buildVariableToIndexMapping();
		}

		// Cleared only after the source is built, so the first source visited before any other
		// operator is built with isRoot set to true.
		isRoot = false;		
	}

	public void visit(XTag operator) throws XQueryException {
		isRoot = false;

		Expression expr = operator.getExpression();
		int functionIndex = planPrepareContext.getExpressionEvaluator().addExpression(plan, moduleStaticContext, expr);
		// The tag expression is both registered for evaluation and compiled to a stream reader,
		// and the operator receives both.
		ExpressionToXQueryStreamReader xqsr = ExpressionToXQueryStreamReader.compile(expr, moduleStaticContext);
		currentPhysOp = new TagPhysOpImpl(operator.getQuantifier(), plan, xqsr, functionIndex, plan.isReferencedOnce(operator.getTargetVariable()));
		
		variables = new ArrayList();
		variables.add(operator.getTargetVariable());
		buildVariableToIndexMapping();
	}
	
	public void visit(XTransform operator) throws XQueryException {
		// The copy declarations are translated first; the slots of their columns describe the
		// copied variables.
		operator.getVariablesChild().accept(this);
		PhysicalOperator copy = currentPhysOp;
		int[] copyDeclVarIndices = new int[variables.size()];
		for (int i = 0; i < variables.size(); i++) {
			copyDeclVarIndices[i] = plan.getIndexForVariable((String)variables.get(i));
		}
		
		Map copyVars = AlgebraUtil.getAllVariablesToCopy(operator);
		int[] copySourceIndices = new int[copyVars.size()];
		int[] copyTargetIndices = new int[copyVars.size()];
		
		// Source and target arrays are filled in the map's entry order, so position i in both
		// arrays describes one copy.
		int i = 0;
		for(Iterator iter = copyVars.entrySet().iterator(); iter.hasNext();){
			Map.Entry entry = (Map.Entry) iter.next();
			String sourceVarName = (String)entry.getKey();
			String targetVarName = (String)entry.getValue();
			
			copySourceIndices[i] = plan.getIndexForVariable(sourceVarName);
			copyTargetIndices[i] = plan.getIndexForVariable(targetVarName);
			
			i++;
		}
		
		// The modify and return children are translated after the copy child; each visit replaces
		// currentPhysOp, so each result is saved right away.
		operator.getModifyChild().accept(this);
		PhysicalOperator modify = currentPhysOp;
		operator.getReturnChild().accept(this);
		PhysicalOperator retrun = currentPhysOp;
		currentPhysOp = new TransformPhysOpImpl(operator.getQuantifier(), new ExpressionLocation(-1, -1, null), copy, modify, retrun, copySourceIndices, copyTargetIndices, copyDeclVarIndices, operator.getTargetVariable());
		variables = new ArrayList();
		variables.add(operator.getTargetVariable());
		buildVariableToIndexMapping();
	}

	public void visit(XUngroup operator) throws XQueryException {
		isRoot = false;
		//	The child is not visited; only the index of the source variable is needed

		currentPhysOp = new UngroupPhysOpImpl(operator.getQuantifier(), plan, plan.getIndexForVariable(operator.getSourceVariable()), operator.getTargetVariable(), operator.getSourceVariable());
		
		variables = new ArrayList();
		variables.add(operator.getTargetVariable());
		buildVariableToIndexMapping();
	}
	
	public void visit(XUpdate operator) throws XQueryException {
		Expression updateExpr = operator.getExpression();
		
		Expression targetExpr = null;
		Expression contentExpr = null;
		int xufPrimitive = 0;
		
		// Each update kind maps to an integer primitive code for UpdatePhysOpImpl; for example,
		// insert as last into gives 4, replace gives 7 and replace value of gives 8.
		switch ( updateExpr.getExpressionKind() ) {
		case Expression.INSERT_EXPR:
			
			targetExpr = ((InsertExpr)updateExpr).getTargetExpression();
			contentExpr = ((InsertExpr)updateExpr).getSourceExpression();
			
			switch ( ((InsertExpr)updateExpr).getInsertExprTargetChoice() ) {
			case InsertExpr.INTO:
				xufPrimitive = 2;
				break;
			case InsertExpr.AS_FIRST_INTO:
				xufPrimitive = 3;
				break;
			case InsertExpr.AS_LAST_INTO:
				xufPrimitive = 4;
				break;
			case InsertExpr.AFTER:
				xufPrimitive = 1;
				break;
			case InsertExpr.BEFORE:
				xufPrimitive = 0;
				break;
			default:
				assert false;
			}
			break;
		case Expression.DELETE_EXPR:
			
			targetExpr = ((DeleteExpr)updateExpr).getTargetExpression();
			xufPrimitive = 6;
			break;
		case Expression.RENAME_EXPR:
			targetExpr = ((RenameExpr)updateExpr).getTargetExpression();
			contentExpr = ((RenameExpr)updateExpr).getNewNameExpression();
			xufPrimitive = 10;
			break;
		case Expression.REPLACE_EXPR:
			targetExpr = ((ReplaceExpr)updateExpr).getTargetExpression();
			contentExpr = ((ReplaceExpr)updateExpr).getNewValueExpression();
			if ( ((ReplaceExpr)updateExpr).isValueOf() ) {
				xufPrimitive = 8;
				
			} else {
				xufPrimitive = 7;
			}
			break;
		default:
			assert false;
		}
		
		// Target and content must be variable references; their slots are looked up by local name
		// only. Delete has no content, so contentIndex stays -1.
		assert targetExpr instanceof VarName;
		assert contentExpr instanceof VarName || contentExpr == null;

		QName targetVarName = ((VarName)targetExpr).getName();
		int targetIndex = plan.getIndexForVariable(targetVarName.getLocalPart());
		
		int contentIndex = -1;
		QName contentVarName = null;
		if ( contentExpr != null ) {
			contentVarName = ((VarName)contentExpr).getName();
			contentIndex = plan.getIndexForVariable(contentVarName.getLocalPart());
	
		}

		//	Where is the update expression in the query
		String locationUri = updateExpr.getLocationUri(planPrepareContext.getStaticContext());
		//	This should be true at all times..
		assert (targetExpr.getLocationUri(planPrepareContext.getStaticContext()) == null && locationUri == null) 
			|| (targetExpr.getLocationUri(planPrepareContext.getStaticContext()).equals(locationUri));
		assert (contentExpr == null) 
			|| (contentExpr.getLocationUri(planPrepareContext.getStaticContext()) == null && locationUri == null) 
			|| (contentExpr.getLocationUri(planPrepareContext.getStaticContext()).equals(locationUri));

		// The automatic update flag of the prepare context is passed on to the update operator
		// unchanged.
		boolean isAutomaticUpdate = planPrepareContext.getAutomaticUpdate();
		
		Map nsContext = null;
		// Only rename carries a namespace context; other kinds pass null.
		if( updateExpr.getExpressionKind() == Expression.RENAME_EXPR ) {
			RenameExpr renameExpr = (RenameExpr)updateExpr;
			nsContext = renameExpr.getNsContext(); 
		}
		
		// A missing content expression gets an empty location (-1, -1, null) instead of null.
		currentPhysOp = new UpdatePhysOpImpl(new ExpressionLocation(updateExpr, locationUri), 
															 new ExpressionLocation(targetExpr, locationUri), 
															 contentExpr == null ? new ExpressionLocation(-1, -1, null) : new ExpressionLocation(contentExpr, locationUri),
															 nsContext,
															 operator.getTargetVariable(), 
															 targetIndex, 
															 contentIndex, 
															 xufPrimitive, 
															 targetVarName.toString(),
															 contentVarName != null ? contentVarName.toString() : null, 
															 isAutomaticUpdate 
															 );
		
		variables = new ArrayList();
		variables.add(operator.getTargetVariable());
		buildVariableToIndexMapping();
	}
	
	
	/**
	 * Builds a window over the binding sequence held in the child's source variable; the ungroup
	 * child itself is not visited.
	 */
	public void visit(XWindow operator) throws XQueryException {
		//	The child must be an ungroup operator
		assert operator.getChild() instanceof XUngroup;
		XUngroup child = (XUngroup)operator.getChild();
		
		int	bindingSequenceIndex = plan.getIndexForVariable(child.getSourceVariable());
		
		XOperator startOperator = operator.getStartConditionChild();
		// A condition that is a direct fn:true() or fn:false() call becomes a fixed Boolean and is
		// not translated; otherwise the condition is visited and the slots of its external
		// variables are collected in set iteration order.
		Boolean fixStartConditionResult = getXEvaluateFixedBooleanResult(startOperator);

		PhysicalOperator startCondition = null;
		int[] currentStartConditionIndices = null;
		if (fixStartConditionResult == null) {
			startOperator.accept(this);
			startCondition = currentPhysOp;
			
			Set externalVars = operator.getStartConditionChild().getAllExternalVariables();
			Iterator externalVarsIter = externalVars.iterator();
			int iterIx = 0;
			
			currentStartConditionIndices = new int[externalVars.size()];
			while ( externalVarsIter.hasNext() ) {
				currentStartConditionIndices[iterIx++] = plan.getIndexForVariable( (String)externalVarsIter.next() );
			}
		}
		
		Boolean fixEndConditionResult = null;
		PhysicalOperator endCondition = null;
		int[] currentEndConditionIndices = null;
		if ( operator.hasEndConditionChild() ) {
			XOperator endOperator = operator.getEndConditionChild();
			
			fixEndConditionResult = getXEvaluateFixedBooleanResult(endOperator);
			
			if (fixEndConditionResult == null) {
				endOperator.accept(this);
				endCondition = currentPhysOp;
				
				Set externalVars = operator.getEndConditionChild().getAllExternalVariables();
				Iterator externalVarsIter = externalVars.iterator();
				int iterIx = 0;
				currentEndConditionIndices = new int[externalVars.size()];
				
				while ( externalVarsIter.hasNext() ) {
					currentEndConditionIndices[iterIx++] = plan.getIndexForVariable( (String)externalVarsIter.next() );
				}
			}
			
		} else {
			// Without an end condition, the end operator and fixed result stay null and the index
			// array is empty.
			currentEndConditionIndices = new int[0];
		}
		
		// Output columns are the window variable first, then start item, start position, start
		// previous, start next, end item, end position, end previous and end next, each only if
		// present; nrVariables counts them. For example, window with start item and end item gives
		// 3 columns.
		int nrVariables = 0;
		variables = new ArrayList();
		int windowVariableIndex = plan.getIndexForVariable(operator.getTargetVariable());
		variables.add(operator.getTargetVariable());
		nrVariables++;
		
		boolean windowVariableReferencedOnce = plan.isReferencedOnce(operator.getTargetVariable());
		int startItemIndex = -1;
		int startItemPositionIndex = -1;
		int startNextItemIndex = -1;
		int startPreviousItemIndex = -1;
		
		int endItemIndex = -1;
		int endItemPositionIndex = -1;
		int endNextItemIndex = -1;
		int endPreviousItemIndex = -1;
		
		if (operator.hasStartItem()) {
			startItemIndex = plan.getIndexForVariable(operator.getStartItem());
			variables.add(operator.getStartItem());
			nrVariables++;
		}
		
		if (operator.hasStartItemPosition()) {
			startItemPositionIndex = plan.getIndexForVariable(operator.getStartItemPosition());
			variables.add(operator.getStartItemPosition());
			nrVariables++;
		}
		
		if (operator.hasStartPreviousItem()) {
			startPreviousItemIndex = plan.getIndexForVariable(operator.getStartPreviousItem());
			variables.add(operator.getStartPreviousItem());
			nrVariables++;
		}
		
		if (operator.hasStartNextItem()) {
			startNextItemIndex = plan.getIndexForVariable(operator.getStartNextItem());
			variables.add(operator.getStartNextItem());
			nrVariables++;
		}
		
		if (operator.hasEndItem()) {
			endItemIndex = plan.getIndexForVariable(operator.getEndItem());
			variables.add(operator.getEndItem());
			nrVariables++;
		}
		
		if (operator.hasEndItemPosition()) {
			endItemPositionIndex = plan.getIndexForVariable(operator.getEndItemPosition());
			variables.add(operator.getEndItemPosition());
			nrVariables++;
		}
		
		if (operator.hasEndPreviousItem()) {
			endPreviousItemIndex = plan.getIndexForVariable(operator.getEndPreviousItem());
			variables.add(operator.getEndPreviousItem());
			nrVariables++;
		}
		
		if (operator.hasEndNextItem()) {
			endNextItemIndex = plan.getIndexForVariable(operator.getEndNextItem());
			variables.add(operator.getEndNextItem());
			nrVariables++;
		}
		
		// The constructor takes previous-item indices before next-item indices, matching the order
		// in which the columns were added.
		currentPhysOp = new WindowPhysOpImpl(nrVariables, operator.getType(), bindingSequenceIndex, windowVariableIndex, windowVariableReferencedOnce, startCondition, currentStartConditionIndices, fixStartConditionResult, startItemIndex, startItemPositionIndex, startPreviousItemIndex, startNextItemIndex, endCondition, currentEndConditionIndices, fixEndConditionResult, operator.isOnlyEnd(), endItemIndex, endItemPositionIndex, endPreviousItemIndex, endNextItemIndex);
		buildVariableToIndexMapping();
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Other private methods
	////////////////////////////////////////////////////////////////////////////
	
	//	Returns Boolean.TRUE or Boolean.FALSE if the operator evaluates a built-in function call
	//	with a fixed boolean result, null otherwise.
	private Boolean getXEvaluateFixedBooleanResult(XOperator operator) {
		
		// Only an evaluate whose expression is a direct fn:true() or fn:false() call counts; any
		// other operator or expression gives null.
		if ( operator instanceof XEvaluate ) {
			Expression e = ((XEvaluate)operator).getExpression();
			if ( e.getExpressionKind() == Expression.FUNCTION_CALL ) {
				FunctionCall fc = (FunctionCall)e;
				switch ( fc.getBuiltInFunction() ) {
				case BuiltInFunctions.FN_FALSE:
					return Boolean.FALSE;
					
				case BuiltInFunctions.FN_TRUE:
					return Boolean.TRUE;
					
				default:
					break;
				}
			}
		}
		
		return null;
	}
	
	private String getSatisfiesVariable(XQuantify operator) {
		// The first variable in the collection's iteration order is used; an empty collection
		// would throw.
		return (String)operator.getExpressionVariables().iterator().next();
	}
	
	/**
	 * Decides whether a dependent join can pass left values to right-side sources in batches.
	 * Batching is off when the maximum batch size is at most 1, and applies only when the left
	 * child may yield several tuples. BatchInfoVisitor walks the right side with the left child's
	 * declared variables and fills batchInfo. The result is returned only when at least one batch
	 * variable was found.
	 */
	static BatchInfo GetBatchInfo(XDJoin operator, PlanPrepareContext planPrepareContext, Comparator comp) throws XQueryException {
		//	If we don't allow batch joins, don't consider them
		if (((PrepareContextImpl)planPrepareContext).getMaxBatchSize() <= 1) {
			return null;
		}
		
		int quant = operator.getLeftChild().getQuantifier();
		
		if (quant == Quantifier.ONE_OR_MORE || quant == Quantifier.ZERO_OR_MORE) {
			
			XOperator rightXOperator = operator.getRightChild();
			
			BatchInfo batchInfo = new BatchInfo(comp);
			Set leftVars = operator.getLeftChild().getAllDeclaredVariables();
			BatchInfoVisitor biv = new BatchInfoVisitor(batchInfo, leftVars, ((PrepareContextImpl)planPrepareContext));
			
			rightXOperator.accept(biv);
			
			if ( batchInfo.batchVars.size() > 0 ) {
				assert batchInfo.xSources.size() > 0;
				return batchInfo;
			}
		}
		return null;
	}
	
	//	Creates the built-in function physical operator for the given function call
	private BuiltInFunctionPhysOpImpl getBuiltInFunctionPhysOpImpl(FunctionCall fc, ExpressionLocation location, MappedExpressionLocation[] argumentLoc, int[] argumentIndices, Value[] argumentValues) throws XQueryException {
		// Only the serialize, serialize-to-URL, serialize-to-base64 and fn:put built-ins have
		// operators here; any other function trips the assertion or throws.
		assert fc != null;
		
		//	If we have a serialize instance		
		if ( fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SERIALIZE ) {
			return new BuiltInFunctionPhysOpImpl.Serialize(location, argumentLoc, argumentIndices, argumentValues);
		}
		else if ( fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SERIALIZE_TO_URL ) {
			return new BuiltInFunctionPhysOpImpl.SerializeToUrl(location, argumentLoc, argumentIndices, argumentValues);
		}
		else if ( fc.getBuiltInFunction() == BuiltInFunctions.FN_PUT ) {
			return new BuiltInFunctionPhysOpImpl.FnPut(location, argumentLoc, argumentIndices, argumentValues);
		}
		else if ( fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SERIALIZE_TO_BASE64 ) {
			return new BuiltInFunctionPhysOpImpl.SerializeToBase64(location, argumentLoc, argumentIndices, argumentValues);
		}

		else {
			assert false;
			throw new XQueryException();
		}
	}
	
	//	Builds a physical operator that evaluates the given function call expression
	private void handle(XLet letParent, XEvaluate evaluate) throws XQueryException {
		
		// Each argument is either a variable reference, resolved to its plan slot, or a literal
		// converted to a Saxon value. For a literal, argumentIndices keeps its default 0; for a
		// variable, argumentValues stays null.
		FunctionCall fc = (FunctionCall)evaluate.getExpression(); 
		ExpressionLocation location = new ExpressionLocation(fc, moduleStaticContext.getLocationURI());
		MappedExpressionLocation[] argumentLoc = new MappedExpressionLocation[fc.nrOfArguments()];
		int[] argumentIndices = new int[fc.nrOfArguments()];
		Value[] argumentValues = new Value[fc.nrOfArguments()];
		String[] argumentValuesForExplain = explain ? new String[fc.nrOfArguments()] : null;
		for (int ix = 0; ix < fc.nrOfArguments(); ix++) {
			
			Expression arg = fc.getArguments().get(ix);
			if ( arg.getExpressionKind() == Expression.VAR_NAME ) {
				VarName varName = (VarName)arg;
				argumentIndices[ix] = this.plan.getIndexForVariable(varName.getName().getLocalPart());
				assert argumentIndices[ix] >= 0;
			} else {
				argumentValues[ix] = StaticToSaxon.convertLiteral(arg);
			}
			// Argument locations are numbered from 1, the first argument being 1.
			argumentLoc[ix] = new MappedExpressionLocation(fc, moduleStaticContext.getLocationURI(), 1, fc.getName().toString(), ix + 1);
			
			if ( argumentValuesForExplain != null ) {
				argumentValuesForExplain[ix] = arg.toString();
			}
		}
		
		BuiltInFunctionPhysOpImpl op = getBuiltInFunctionPhysOpImpl(fc, location, argumentLoc, argumentIndices, argumentValues);
		currentPhysOp = op;
		if (explain) {
			// In explain mode the operator records the enclosing let's variable (null without
			// one), the evaluate's target, the argument texts and the external variables.
			String letVarName = (letParent == null ? null : letParent.getTargetVariable());
			String targetVarName = evaluate.getTargetVariable();
			
			String[] externalVariablesForExplain = (String[]) evaluate.getAllExternalVariables().toArray(new String[evaluate.getAllExternalVariables().size()]);
			
			op.setPlanExplainInformation(letVarName, targetVarName, argumentValuesForExplain, externalVariablesForExplain);
		}
		
		// The operator produces one column, named by the evaluate's target variable.
		variables = new ArrayList();
		variables.add(evaluate.getTargetVariable());
		buildVariableToIndexMapping();
	}
	
	private void handleEllefenSerialize(XLet letParent, XEvaluate evaluate) throws XQueryException {
		assert AlgebraUtil.isXEvaluateWithEllefenSerialize(evaluate);
		
		handle(letParent, evaluate);
	}
	
	private void handleFnPut(XLet letParent, XEvaluate evaluate) throws XQueryException {
		assert AlgebraUtil.isXEvaluateWithFnPut(evaluate);
		
		handle(letParent, evaluate);
	}
	
	private void buildVariableToIndexMapping() {
		// Columns are numbered by position in the list; for example, [x, y] maps x to 0 and y to
		// 1. With a repeated name, the later position wins.
		variableToIndexMap = new HashMap(variables.size());
		for (int i = 0; i < variables.size(); i++) {
			variableToIndexMap.put((String)variables.get(i), new Integer(i));
		}
		buildIndexToVariableNames();
	}
	
	private void buildIndexToVariableNames() {
		// Outside explain mode no name maps are built, which is why validateProjectPhysOpImpl
		// accepts a null map.
		if (explain) {
			Map indexToVariableNames = createIndexToVariableNames(variables.iterator());
			assert currentPhysOp != null;
			currentPhysOp.setIndexToVariableNames(indexToVariableNames);
		}
	}
	
	/**
	 * Inverts variableToIndexMap over the given names, so that map must already match the current
	 * variable list; every name must have an entry.
	 */
	private Map createIndexToVariableNames(Iterator variableIter) {
		Map indexToVariableMap = new HashMap();
		while (variableIter.hasNext()) {
			Object value = variableIter.next();
			Object key = variableToIndexMap.get(value);
			assert key != null && value != null;
			indexToVariableMap.put(key, value);
		}
		indexToVariableMap = Collections.unmodifiableMap(indexToVariableMap);
		return indexToVariableMap;
	}
	
	private boolean willPrepareMultipleTimes() {
		switch ( algebra.getType() ) {
		
		//	An algebra that may be called more than once is prepared multiple times
		case Algebra.TYPE_FUNCTION:
			// A function algebra is prepared multiple times unless it is called only once;
			// variable and main algebras are prepared once.
			return ! algebra.isCalledOnce();
			
		case Algebra.TYPE_VARIABLE:
			return false;
			
		case Algebra.TYPE_MAIN:
			return false;
			
		default:
			assert false;
			return true;
		}
	}
	/**
	 * Maps the let's declared occurrence to a Quantifier value; an empty-sequence declaration
	 * gives -1, and a let without a type declaration gives ZERO_OR_MORE.
	 */
	private static int getOccurrence(XLet let) {
		assert let != null;
		if ( let.hasTypeDeclaration() ) {
			switch ( let.getTypeDeclaration().getOccurrenceIndicator() ) {
			case SequenceType.ZERO_OR_ONE:
				return Quantifier.ZERO_OR_ONE;
			case SequenceType.ZERO_OR_MORE:
				return Quantifier.ZERO_OR_MORE;
			case SequenceType.ONE_OR_MORE:
				return Quantifier.ONE_OR_MORE;
			case SequenceType.ONE:
				return Quantifier.ONE;
			case SequenceType.ZERO:
				return -1;
			default:
				assert false;
				return Quantifier.ZERO_OR_MORE;
			}
		} 
		return Quantifier.ZERO_OR_MORE;
	}
}
