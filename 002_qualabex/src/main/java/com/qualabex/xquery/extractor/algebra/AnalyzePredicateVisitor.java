/*
 * Finds correlated predicates in a query algebra tree and, when allowed, rewrites the tree so each
 * correlation becomes a join. A correlated predicate here is an attribute reference whose table
 * instances are not visible at the node that uses it. The public entry points set the visitor's
 * flags, take the generation context from the root's mapper and let the tree accept the visitor.
 * The visit overloads compare referred attributes with the table instances visible at the node and
 * at its fathers, and pass out-of-place expressions to decorrelateMerge or decorrelateQuery. Those
 * climb to the node where the missing instances become visible, build a magic query from clones of
 * those instances, join it in, carry the mapped columns upward with upDateMirror and add equality
 * predicates. Run state is held in instance fields; only the private findOutOfPlacePredicates
 * saves and restores the two flags it changes, so that it can be nested inside a rewrite.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.nodes.Attribute;
import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpCompare;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.FunAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.LitNull;
import com.qualabex.xquery.extractor.algebra.nodes.Relation;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.TableFunctionAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpGroup;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpSort;
import com.qualabex.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// note: might be more efficient to hash out of place predicates / expressions instead of comparing
// every AttributeExpression with every visibleTableInstance set
public class AnalyzePredicateVisitor extends DefaultCompleteVisitor 
{	
	/**
	 * Source name passed to every logger call in this class.
	 */
	private static final String THIS_CLASS_NAME = "AnalyzePredicateVisitor";
	private final Logger _logger = LogManager.getInstance().comEllefenXqueryExtractor;
	/**
	 * Chooses between the two ways decorrelateQuery splices a pulled-out aggregate into a Join; it
	 * is fixed once per class load from a system property.
	 */
	public static boolean _useNew;
    static
    {
        // The default is "old", and the comparison ignores case, so -Ddecorrelate=OLD keeps
        // _useNew false while any other value, such as -Ddecorrelate=new, makes it true.
        String property = System.getProperty("decorrelate","old");
        _useNew = !property.equalsIgnoreCase("old"); 
    }
	
	// indicated whether an out of place predicate was found when resolving Correlated Subqueries
	private boolean _bFoundOutOfPlaceExpression = false;
	// in some application the tree is not to be altered
	private boolean _bUpdateTree = true;
    /**
     * Set by findVisibleNode when its climb passes a father that is not a Relation;
     * decorrelateQuery clears it at the start of each pass and reads it only in Every mode.
     */
    private boolean _blockedByExpr = false;
    /**
     * The node findVisibleNode recorded before its climb first met a non-Relation father, or null
     * when no such father was met; decorrelateQuery requires it to be an aggregate in order to
     * pull it out.
     */
    private Expression _blockingExpression = null;
    // set while resolving the Every predicate
    private boolean _bFindEveryCorrSubQuery = false;
    /**
     * Its databaseType selects the database-specific rewrites in the aggregate and merge visits
     * and in createPredicates.
     */
    private final ExtractorSession _session;
	/**
	 * Source of fresh relation names for every RenameRelation this visitor creates; it is
	 * refreshed from the root's mapper on each entry point.
	 */
	private GenerationContext _generationContext = null;
    private ExtractorPragma _pragmas = null;
	/**
	 * The session is the only state fixed at construction; all other fields are set per run.
	 */
	public AnalyzePredicateVisitor(ExtractorSession session)
	{
        _session = session;
	}
	
	// analyze an algebra tree and restructure it so that all correlated subqueries occur at right level
	// returns true if an out of place expression was found
	public boolean resolveOutOfPlacePredicates(Expression arg, ExtractorPragma pragmas) throws XQueryException
	{
		assert(arg != null);

		// reinit clears the Every flag and the blocking state that an earlier run may have left
		// behind.
		reinit();		
        _pragmas = pragmas;
        _bUpdateTree = true;
		// Taken from the root, not from arg, so the new relation names come from the mapper of the
		// whole tree.
		_generationContext = Expression.GetMapper(arg.getRoot()).getGenerationContext();
		// The traversal calls the visit overloads below, and they may rewrite the tree in place
		// while it is being walked.
		arg.accept(this);
		
		// True as soon as any out-of-place expression was seen, even when its decorrelation gave
		// up part way.
		return _bFoundOutOfPlaceExpression;
	}

	// analyze an algebra tree and restructure it so that all every predicates occur at right level
	// returns true if an out of place expression was found
	// this code is very similar to code in resolveOutOfPlacePredicates
	public boolean resolveEveryPredicate(Expression arg, ExtractorPragma pragmas) throws XQueryException
	{
		assert(arg != null);

		reinit();
        _bUpdateTree = true;
        _pragmas = pragmas;
		// In Every mode getVisibleTableInstancesFathers returns null, aggregates check their own
		// referred attributes, and findVisibleNode refuses to climb out of an outer-join
		// predicate.
		_bFindEveryCorrSubQuery = true;
		_generationContext = Expression.GetMapper(arg.getRoot()).getGenerationContext();
		arg.accept(this);
		// Cleared again so that a later check on the same instance does not run in Every mode.
		_bFindEveryCorrSubQuery = false;
		
		return _bFoundOutOfPlaceExpression;
	}

	// analyze an algebra tree and check if it contains any unresolved correlated subqueries
	// returns true if unresolved correlated subqueries were found
	public boolean findOutOfPlacePredicates(Expression arg, ExtractorPragma pragmas) throws XQueryException
	{
	    _pragmas = pragmas;
	    return findOutOfPlacePredicates(arg);
	}
	
    /**
     * Runs the visitor in check-only mode: checkExpressionList returns at the first hit and the
     * tree is left unchanged.
     */
    private boolean findOutOfPlacePredicates(Expression arg) throws XQueryException
	{
		assert(arg != null);
        boolean retVal = false;

        // Both flags are saved because createMagicQuery calls this in the middle of a rewrite, and
        // the outer run must continue with its own flags afterwards.
        boolean bUpdateTreeOrig = _bUpdateTree;
		boolean bFoundOutOfPlacePredicateOrig = _bFoundOutOfPlaceExpression;		
		_bFoundOutOfPlaceExpression = false;
		// With _bUpdateTree false, checkExpressionList stops at the first out-of-place expression
		// and decorrelates nothing.
		_bUpdateTree = false;
		
		_generationContext = Expression.GetMapper(arg.getRoot()).getGenerationContext();
		arg.accept(this);
		
		retVal = _bFoundOutOfPlaceExpression;
		// Restored before returning, so the caller only learns the result through retVal.
		_bFoundOutOfPlaceExpression = bFoundOutOfPlacePredicateOrig;
		_bUpdateTree = bUpdateTreeOrig;
		
		return retVal;
	}

	public void visit(RenameRelation arg) throws XQueryException
	{
        // Operands that are table functions or XML query tables are not checked, and their rename
        // is only traversed.
        if (arg.getOperand().getExpressionKind() != Expression.TABLE_FUNCTION
            && arg.getOperand().getExpressionKind() != Expression.XMLQUERYTABLE)
		{
            // Attributes this rename refers to that may come from outside its operand; an empty or
            // null set means nothing can be correlated here.
            Set referredAttributes = arg.getReferredAttributes();
			if (referredAttributes != null && !referredAttributes.isEmpty())
			{
                // The operand is cast to Relation, so any operand kind that gets past the check
                // above must be one.
                Set visibleTI = ((Relation)arg.getOperand()).visibleTableInstances();
				Set visibleTIFather = getVisibleTableInstancesFathers(arg);
				// The operand, not the rename, is passed as the node to rewrite, so
				// decorrelateQuery starts from the project, aggregate, merge or outer join below
				// the rename.
				checkExpressionList(referredAttributes, arg.getOperand(), visibleTI, visibleTIFather);
			}
		}

		// The cast selects the unary traversal, which continues into the operand; it runs even
		// when the operand was rewritten above.
		super.visit((UnaryAlgebra)arg);
	}
    
	public void visit(UnOpAggregate arg) throws XQueryException
	{
		Set referredAttributes = arg.getReferredAttributes();				
		if (referredAttributes != null && !referredAttributes.isEmpty())
		{
			// In Every mode the aggregate itself is the starting node, and the fathers' instances
			// are not counted because getVisibleTableInstancesFathers returns null in that mode.
			if (_bFindEveryCorrSubQuery)
			{
			    Set visibleTI = ((Relation)arg.getOperand()).visibleTableInstances();
				Set visibleTIFather = getVisibleTableInstancesFathers(arg);				
				checkExpressionList(referredAttributes, arg, visibleTI, visibleTIFather);								
			}
			else if (_session.databaseType == 1 && _bUpdateTree)
			{
				// only when every referred attribute comes from a temporary table batch column
				if (arg.getOperand().getExpressionKind() != Expression.RENAME_RELATION 
					&& !containsNonTempTableBatch(referredAttributes))
				{					
				    // The first item must be a FunAggregate after GetRealExpression, otherwise the
				    // cast fails; its operand is moved into the new subselect below.
				    FunAggregate funAggr = (FunAggregate)UnOpProject.GetRealExpression((Expression)
                                                                                       arg.getItemList().get(0));
					// move the aggregate operand into a projected subselect
					RenameRelation rel = 
						new RenameRelation(new UnOpProject(arg.getOperand(), funAggr.getOperand(), _generationContext), _generationContext.getRelationName());
                    // Example: sum(f(x)) over operand O becomes sum(R.c) over R = rename of
                    // project(O, f(x)), where c is R's first and only attribute.
                    funAggr.setOperand(new AttributeExpression(rel, rel.getFirstAttribute()));
					arg.setOperand(rel);
					
					//correct referredattributes
					BuildReferredAttributes bra = new BuildReferredAttributes();					
					// Runs from the root because the new rename changes which table instance these
					// attributes refer to, anywhere above it.
					arg.getRoot().accept(bra);					
				}
			}
		}
		
		// Traversal continues as for a project, so it enters the new rename when one was created.
		super.visit((UnOpProject)arg);
	}

	public void visit(BinOpOuterJoin arg) throws XQueryException
	{
	    Set referredAttributes = arg.getReferredAttributes();
		if (referredAttributes != null && !referredAttributes.isEmpty())
		{
            Set visibleTI = arg.visibleTableInstances();
			Set visibleTIFather = getVisibleTableInstancesFathers(arg);
			// The set is copied into a list before it is checked; for an outer join the rewrite
			// starts at the outer join itself.
			checkExpressionList(AlgebraTools.CreateList(referredAttributes), arg, visibleTI, visibleTIFather);
		}
		// Visits the children after any rewrite, so a moved subtree is traversed in its new place.
		super.visit(arg);
	}

	/**
	 * Returns false for a null or empty collection, and true as soon as one attribute does not end
	 * in temp-table column 2.
	 */
	private boolean containsNonTempTableBatch(Collection expressionList)
	{
		if ( expressionList!=null  && !expressionList.isEmpty()) {
			Iterator iter = expressionList.iterator();
			Expression expr;
			while (iter.hasNext())
			{
                // Every element must be an AttributeExpression, otherwise this cast fails.
                expr = (AttributeExpression)iter.next();
				// Unwraps at least once and keeps going while the result is still an attribute
				// expression. Example: attr → attr → TempTableAttribute with column 2 passes,
				// while column 3 or a plain Attribute at the end returns true.
				do { 
	                expr = ((AttributeExpression)expr).getUnderlyingExpr();
					expr = UnOpProject.GetRealExpression(expr);
				} while (expr.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION);
				if (expr.getExpressionKind() != Expression.TEMP_TABLE_ATTRIBUTE 
					|| ((TempTableAttribute)expr).getColumn() != 2)
					return true;
			}
		}
		return false;
	}

    /**
     * Wraps the merge into a projected subselect when a father merge refers
     * to attributes of projected or merged relations.
     */
	public void visit(BinOpMerge arg) throws XQueryException
    {
        boolean callSuper = true;
    
        // This wrapping only happens for database type 1 and only when the tree may be changed.
        if(_session.databaseType == 1 && _bUpdateTree)
        {
            Expression father = arg.getFather();
            Collection referencedAttributes = arg.getReferredAttributes();
            if(referencedAttributes != null && !referencedAttributes.isEmpty())
            {
                // Climbs from the merge until the first RenameRelation, which ends the search with
                // no change, or the first RenameItem, which may trigger the wrap; other fathers
                // are passed through.
                while (father != null)
                {
                    switch (father.getExpressionKind())
                    {
                        case Expression.RENAME_RELATION:
                        {
                            father = null;
                            break;
                        }
                        case Expression.RENAME_ITEM:
                        {
                            boolean createProject = false;                            
                            // The loop ends early at the first table instance whose operand is a
                            // merge, group or project, since one such instance is enough.
                            for (Iterator iter = referencedAttributes.iterator(); iter.hasNext() && !createProject; )
                            {
                                RenameRelation rel = ((AttributeExpression)iter.next()).getTableInstance();
                                if (rel != null)
                                {
                                    switch (rel.getOperand().getExpressionKind())
                                    {
                                        case Expression.BIN_OP_MERGE:
                                        case Expression.UN_OP_GROUP:
                                        case Expression.UN_OP_PROJECT:
                                        {
                                            createProject = true;
                                        }
                                        default:
                                    }
                                }
                            }
                            // Wrapping: a new RenameRelation over the merge, then a project
                            // selecting every merge attribute through that rename, placed where
                            // the merge stood.
                            if (createProject)
                            {
                                List itemList = arg.getAllAttributes();
                                assert(itemList != null && !itemList.isEmpty());
            
                                List attrList = AlgebraTools.CreateList(itemList.size());								
                                Expression origFather = arg.getFather();		
                                
                                RenameRelation rel = 
                                    new RenameRelation(arg, _generationContext.getRelationName());
                        
                                int maxI = itemList.size();
                                for (int i = 0; i < maxI; i++)
                                {
                                    attrList.add(new AttributeExpression(rel, (Expression)itemList.get(i)));
                                }                            
                        
                                Expression newOprnd = new UnOpProject(rel, attrList, _generationContext, false);				
                                origFather.replaceChild(arg, newOprnd);
                                // Only the original father's subtree is rebuilt, which covers the
                                // new project, the rename and the merge.
                                origFather.accept(new BuildReferredAttributes());
                                // The merge is not traversed from here; the visit of the new
                                // project below reaches it instead.
                                callSuper = false;
                    
                                // On that second visit the merge's father is the new
                                // RenameRelation, so the climb stops at once and super.visit walks
                                // the merge normally, which prevents endless wrapping.
                                newOprnd.accept(this);
                            }
        
                            father = null;
                            break;
                        }
                        default:
                        {
                            father = father.getFather();
                            break;
                        }
                    }
                }
            }
        }
        // Also true when the climb ran off the top without meeting a RenameRelation or RenameItem.
        if (callSuper)
        {
            super.visit(arg);
        }
    }
    
	/**
	 * _pragmas and _generationContext are not reset; each entry point sets them itself.
	 */
	private void reinit()
	{
		_bFoundOutOfPlaceExpression = false;
		_bFoundOutOfPlaceExpression = false;
		_bUpdateTree=true;
		_blockedByExpr = false;
		_blockingExpression = null;
		_bFindEveryCorrSubQuery = false;
	}

	/**
	 * Compute the visibleTableInstances of all the fathers for the given expression.
	 * Note that only one branch is followed.
	 */
	private Set getVisibleTableInstancesFathers(Expression expr)
	{
		assert(expr != null);
	
		// Every mode deliberately looks only at the node's own visible instances.
		if (_bFindEveryCorrSubQuery) return null;
		
		Set visibleTI = new HashSet();
		Expression father = null;
		
		// the child through which the current father was reached
		Expression prevFather = null;
        // prevFather tracks the relation-level child through which the climb entered the current
        // father, which tells an operand position apart from a predicate position.
        switch (expr.getExpressionKind())
		{
			case Expression.BIN_OP_MERGE:
			case Expression.RENAME_RELATION:
			case Expression.UN_OP_PROJECT:
			case Expression.UN_OP_AGGREGATE:
				prevFather = expr;	
		}

	    // Ends when a case below sets father to null or when the root is passed; child then
	    // becomes that null father.
	    for (Expression child = expr; child != null && (father = child.getFather()) != null; child = father)
		{
			// Example: a project that is an operand of a Join stops the climb, while a project
			// inside the Join's predicate adds the Join's visible instances and climbs on.
			switch (father.getExpressionKind())
			{
				case Expression.BIN_OP_OUTERJOIN:
                {
					if (((BinOpOuterJoin)father).getLeftOperand() == prevFather
						|| ((BinOpOuterJoin)father).getRightOperand() == prevFather)
						// ignore the table instances on the other branch
						father = null;
					else
						addCollection2ToCollection1(visibleTI, ((Relation)father).visibleTableInstances());
					break;
				}
				case Expression.JOIN:
				{
					if (((Join)father).getOperandList().contains(prevFather))
						// ignore the table instances on the other branch
						father = null;
					else
						addCollection2ToCollection1(visibleTI, ((Relation)father).visibleTableInstances());
					break;
				}
				// A RenameRelation above always closes the scope, so nothing beyond it is visible.
				case Expression.RENAME_RELATION:
					father = null;
					break;
				case Expression.UN_OP_PROJECT:
				case Expression.UN_OP_AGGREGATE:
				case Expression.UN_OP_RESTRICT:
				case Expression.UN_OP_SORT:		
					if (prevFather == ((UnaryAlgebra)father).getOperand())
						father = null;
					else
						addCollection2ToCollection1(visibleTI, ((Relation)father).visibleTableInstances());
					break;		
				// Other fathers, such as predicate expressions, add nothing but do not stop the
				// climb.
				default:
					break;
			}
			// Cleared so that the next father counts as reached from a non-relation child unless
			// the father just examined is one of the four tracked kinds.
			prevFather = null;
			
			if (father != null)
	            switch (father.getExpressionKind())
				{
					case Expression.BIN_OP_MERGE:
					case Expression.RENAME_RELATION:
					case Expression.UN_OP_PROJECT:
					case Expression.UN_OP_AGGREGATE:
						prevFather = father;	
				}
		}
        return visibleTI;
	}

	/**
	 * An expression is out of place when some table instance it refers to is neither in visibleTI
	 * nor in visibleTIFather, and its column is sortable. The returned value is whether a rewrite
	 * happened.
	 */
	private boolean checkExpressionList(Collection expressionList, Expression arg, Set visibleTI, Set visibleTIFather) throws XQueryException
	{
		assert(arg != null);
		boolean decorrelated = false;
		
		if (expressionList != null && !expressionList.isEmpty())
		{
			List outOfPlaceExpressionList = AlgebraTools.CreateList();
			Iterator iter = expressionList.iterator();
			while (iter.hasNext())
			{
				Expression expr = (Expression)iter.next();
				Set referredTI = expr.getReferredTableInstances();
				// Columns that are not sortable are never reported, so predicates on them stay
				// correlated.
				if (!checkContained(referredTI, visibleTI, visibleTIFather) && isSortableColumn(expr))
				{
					// Set before any rewrite is tried, so callers see true even when decorrelation
					// fails.
					_bFoundOutOfPlaceExpression = true;
					
					if(_logger.isLoggable())
                    {
                        _logger.log(THIS_CLASS_NAME,"checkExpressionList",
                                _bUpdateTree ? "Found out of place predicate" : "Found another of place predicate");
						_logger.log(THIS_CLASS_NAME, "checkExpressionList", "VisibleTI " + getTINames(visibleTI));
						_logger.log(THIS_CLASS_NAME, "checkExpressionList", "VisibleTIFather " + getTINames(visibleTIFather));
						_logger.log(THIS_CLASS_NAME, "checkExpressionList", "referredTI " + getTINames(referredTI));
						_logger.log(THIS_CLASS_NAME, "checkExpressionList", "out of place " + expr.toString());
						if (_bUpdateTree)
						{
							_logger.log(THIS_CLASS_NAME, "checkExpressionList", "for Tree" + arg.getRoot().toString());
						}
                    }
					
					// In check-only mode the first hit is enough, and false is returned because
					// nothing was decorrelated.
					if (!_bUpdateTree)
					{
                        return decorrelated;
                    }
					// All hits are collected first, so one rewrite handles every out-of-place
					// expression found at this node together.
					outOfPlaceExpressionList.add(expr);
                }
            }
			
			if (!outOfPlaceExpressionList.isEmpty())
			{
				_bFoundOutOfPlaceExpression = true;
				// The root is taken before the rewrite because decorrelateMerge detaches arg from
				// its father.
				Expression oldRoot = arg.getRoot();
	            // A merge is split into correlated and uncorrelated branches first; other nodes go
	            // straight to decorrelateQuery with doAll set.
	            if (arg.getExpressionKind() == Expression.BIN_OP_MERGE)
				{
					decorrelated = decorrelateMerge((BinOpMerge)arg, outOfPlaceExpressionList, visibleTI, visibleTIFather);
                }
                else
				{
					decorrelated = decorrelateQuery(arg, outOfPlaceExpressionList, true);
	            }
	            // After a rewrite the whole old tree is simplified, checked under assertions and
	            // has its referred attributes rebuilt, since every new join and project changes
	            // them.
	            if (decorrelated)
				{
					// simplify all the outerJoins in the tree
					oldRoot.accept(new SimplifyOuterJoinVisitor());
					assert(CheckAlgebraVisitor.CheckTree(oldRoot));
					// 	correct referredattributes
                    oldRoot.accept(new BuildReferredAttributes());
                }
            }
            return decorrelated;
        }
        return decorrelated;
	}

	/**
	 * Checks whether the expression, looked at through any number of
	 * attribute expressions, can be sorted.
	 */
	private boolean isSortableColumn(Expression expr) throws XQueryException
	{
		// Follows each attribute expression to its underlying real expression until something else
		// is reached, or null.
		Expression testExpr = expr;
		while (testExpr != null)
		{
			if (testExpr.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION)
				testExpr = UnOpProject.GetRealExpression(((AttributeExpression)testExpr).getUnderlyingExpr());
			else
				break;
		}
		// Base-table and table-function attributes report the sortable flag of their type
		// metadata.
		if (testExpr != null && testExpr.getExpressionKind() == Expression.ATTRIBUTE)
			return  ((Attribute)testExpr).getAttributeMetaData().getType().getSortable();
		else if (testExpr != null && testExpr.getExpressionKind() == Expression.TABLE_FUNCTION_ATTRIBUTE)
			return  ((TableFunctionAttribute)testExpr).getAttributeMetaData().getType().getSortable();
		else if (testExpr != null && testExpr.getExpressionKind() == Expression.XMLQUERYTABLE_ATTRIBUTE)
		{
			return false;
		}

		// Any other end point, including a null underlying expression or a computed value, counts
		// as sortable.
		return true;
	}

	/**
	 * Splits the merge's projects into those that refer to non-visible instances and the rest,
	 * rebuilds the merge from these parts, puts it in the original merge's place and then
	 * decorrelates each part.
	 */
	private boolean decorrelateMerge(BinOpMerge origine, List outOfPlaceExpressionList, Set visibleTI, Set visibleTIFather) throws XQueryException
	{
		Expression origFather = origine.getFather();
        List getAllUnOpProjects = origine.getAllUnOpProjects();

		List corrProjects = AlgebraTools.CreateList();
		List otherProjects = AlgebraTools.CreateList();
		
		// A project is correlated as soon as one of its referred attributes has a table instance
		// outside visibleTI and visibleTIFather.
		int maxI = getAllUnOpProjects.size();
		for (int i = 0; i < maxI; i++)
		{
			Expression project = (Expression) getAllUnOpProjects.get(i);
			Set allAttributes = project.getReferredAttributes();
			boolean outOfPlaceExpression = false;
			if (allAttributes != null && !allAttributes.isEmpty()) {
				Iterator iter = allAttributes.iterator();
				while (iter.hasNext() && !outOfPlaceExpression)
				{
					Expression expr = (Expression)iter.next();
					Set referredTI = expr.getReferredTableInstances();
					if (!checkContained(referredTI, visibleTI, visibleTIFather))
						outOfPlaceExpression = true;
				}
			}

			if (outOfPlaceExpression)
				corrProjects.add(project);
			else
				otherProjects.add(project);
		}

		// The caller found out-of-place expressions at this merge, so at least one branch must be
		// correlated.
		assert(!corrProjects.isEmpty()):"Should have found at least one correlated project";
        // Read before the rewrite so that the new top merge keeps the original distinct setting.
        boolean distinct = origine.getDistinct();
		// combine all the uncorrelated projections into a single projection
		Expression otherProjectsTogether = null;
		// Zero uncorrelated projects add nothing, one is used as it is, and two or more are merged
		// into a single projected subselect.
		switch (otherProjects.size())
		{
			case 0:
				break;
			case 1:
				otherProjectsTogether = (Expression)otherProjects.get(0);
				break;
			// Example with three: Merge(Merge(p0, p1), p2), renamed and projected so that the
			// result acts as one branch.
			default:
			{
				BinOpMerge binOpMergeOtherProjects = new BinOpMerge((Expression)otherProjects.get(0), (Expression)otherProjects.get(1));
				int maxI1 = otherProjects.size();
				for (int i = 2; i < maxI1; i++)
					binOpMergeOtherProjects = new BinOpMerge(binOpMergeOtherProjects, (Expression)otherProjects.get(i));
				otherProjectsTogether = new RenameRelation(binOpMergeOtherProjects, _generationContext.getRelationName());
				
	            List projectItems = binOpMergeOtherProjects.getAllAttributes();
				UnOpProject otherProjectsTogetherProject = 
					new UnOpProject(otherProjectsTogether, _generationContext);

				int maxI2 = projectItems.size();
				for (int i = 0; i < maxI2; i++)
				{
					Expression projectExpr = (Expression)projectItems.get(i);
	
					Expression item;
	
					Expression realExpr = UnOpProject.GetRealExpression(projectExpr);
					// Literal null items stay literal nulls in the new projection; every other
					// item becomes a reference through the new rename.
					if (realExpr.getExpressionKind() == Expression.LIT_NULL)
					{
						item = new RenameItem(new LitNull(), projectExpr.getName());
					}
	                else
					{
						item = new AttributeExpression((RenameRelation)otherProjectsTogether, projectExpr);
									
	                }
					otherProjectsTogetherProject.addItem(item);
				}
				otherProjectsTogether = otherProjectsTogetherProject;
				break;
			}
		}

		// combine uncorrelated and correlated parts as necessary.
		List all = AlgebraTools.CreateList(corrProjects);		
		// The combined uncorrelated part goes last, after all correlated projects.
		if (otherProjectsTogether != null)
			all.add(otherProjectsTogether);
		
		Expression allPartsTogether = null;
		switch (all.size())
		{
			case 0:
				// this cannot arise
				assert(false);
			case 1:		
				assert(false);
				allPartsTogether = (Expression)all.get(0);
				switch (allPartsTogether.getExpressionKind())
				{
	                case Expression.BIN_OP_MERGE:
					{
						((BinOpMerge)allPartsTogether).setDistinct(distinct);
						break;							
					}							
	
	                case Expression.UN_OP_PROJECT:
					case Expression.UN_OP_AGGREGATE:
					{
						((UnOpProject)allPartsTogether).setDistinct(distinct);
						break;							
					}
					
					default:
				}
				break;

			// Left-deep merge over all parts, carrying the distinct flag read from the original
			// merge.
			default:
			{
			    BinOpMerge binOpMergeAllParts = 
					new BinOpMerge((Expression)all.get(0), (Expression)all.get(1));
				int maxI1 = all.size();				
			    for (int i = 2; i < maxI1; i++)
					binOpMergeAllParts = new BinOpMerge(binOpMergeAllParts, (Expression)all.get(i));
				binOpMergeAllParts.setDistinct(distinct);
				allPartsTogether = binOpMergeAllParts;
				break;
			}
		}
		
		// map the items of the original merge to the items of the new one
		List origItemList = origine.getAllAttributes();
		// Original merge items are matched to the new top's items by name, so the names must be
		// the same in every part.
		Map origToNewMap = new HashMap();

		int maxI1 = origItemList.size();
		for (int i = 0; i < maxI1; i++)
		{
			Expression origItem = (Expression)origItemList.get(i);				
	        Expression newItem = ((Relation)allPartsTogether).getAttribute(origItem.getName());
			origToNewMap.put(origItem, newItem);				
		}
		
		// References in the father's subtree are redirected to the new items before the new top
		// takes the original merge's place.
		origFather.accept(new BottomUpTractor(new TopDownReplacer(origToNewMap)));
		origFather.replaceChild(origine, allPartsTogether);
		
		assert(corrProjects.size() > 0);
		int maxI2 = corrProjects.size();
		for (int i = 0; i < maxI2; i++)
		{
			Expression project = (Expression)corrProjects.get(i);
			// Only the first correlated project uses doAll, which adds the join predicates and
			// mirrors up to the visible node; the others only expose their mapped columns to just
			// above their own join.
			decorrelateQuery(project, outOfPlaceExpressionList, i == 0 ? true : false);
		}
		
		// The uncorrelated part is decorrelated as well, also without predicates, so the merge's
		// branches keep matching columns.
		if (otherProjectsTogether != null)
			decorrelateQuery(otherProjectsTogether, outOfPlaceExpressionList, false);

        // The new merge's branches now carry extra columns, so their names are checked against
        // each other as a union.
        if (allPartsTogether.getExpressionKind() == Expression.BIN_OP_MERGE)
            GenerateAlgebraVisitor.checkNamesUnion((BinOpMerge)allPartsTogether);
				
		return true;	
	}

	/**
	 * Repeats passes until every non-visible table instance is handled. Each pass climbs to where
	 * some of them become visible, builds a magic query from clones of those instances, joins it
	 * in under origine, redirects the correlated references to it and then mirrors its columns
	 * upward. It returns false when the first pass gives up.
	 */
	private boolean decorrelateQuery(Expression origine, List outOfPlaceExpressionList, boolean doAll) throws XQueryException
	{
		assert(origine!=null);
		assert(origine.getExpressionKind() == Expression.UN_OP_PROJECT 
			|| origine.getExpressionKind() == Expression.UN_OP_AGGREGATE
			|| origine.getExpressionKind() == Expression.BIN_OP_MERGE 
			|| origine.getExpressionKind() == Expression.BIN_OP_OUTERJOIN) : "Invalid origine "+origine;
		assert(outOfPlaceExpressionList != null && !outOfPlaceExpressionList.isEmpty());
	
        boolean decorrelatedSubQuery = false;	
        // Computed once, so later passes still use the instances visible at the starting node.
        Set visibleTableInstances = ((Relation)origine).visibleTableInstances();
		Set notVisibleTableInstances = getNotVisibleTableInstances(outOfPlaceExpressionList, visibleTableInstances);

		Expression origOrigine = origine; 
		// Example: with non-visible {A, B}, where A becomes visible at one node and B only higher
		// up, pass one handles {A}, leaves {B}, and pass two handles B.
		while (true)
		{		
        	// Reset on every pass because findVisibleNode only ever sets them.
        	_blockingExpression=null;
			_blockedByExpr=false;
						
			origine = origOrigine;
			
			// findVisibleNode removes the instances that become visible from this copy, so what is
			// left is the work for later passes.
			Set remainingNotVisibleTableInstances = new HashSet(notVisibleTableInstances);

			// Step 1 : find the node where the not visible table instances become visible
			Expression visibleNode = null;
			visibleNode = findVisibleNode(origine, remainingNotVisibleTableInstances, false);
			// Gives up with no node, under a change or delete node, or in Every mode when the
			// climb was blocked by anything other than an aggregate.
			if (visibleNode == null 
				|| visibleNode.getExpressionKind() == Expression.UN_OP_CHANGE
				|| visibleNode.getExpressionKind() == Expression.UN_OP_DELETE
				|| (_bFindEveryCorrSubQuery && _blockedByExpr && _blockingExpression.getExpressionKind() != Expression.UN_OP_AGGREGATE))
			{
				_logger.log(THIS_CLASS_NAME,"decorrelateQuery","Will not be decorrelated.");
				return decorrelatedSubQuery;
			}

			// the list of TIs that will be handled on this pass
			Set currNotVisibleTI = new HashSet(notVisibleTableInstances);
			// The instances resolved in this pass are the starting set minus what the climb left
			// over.
			currNotVisibleTI.removeAll(remainingNotVisibleTableInstances);
			
			Set copyRemainingNotVisibleInstances = new HashSet(notVisibleTableInstances);
			// The second climb works on a fresh copy and also subtracts the fathers' visible
			// instances; its result becomes the node that gets the join predicates.
			Expression visibleNodeExpr = findVisibleNode(origine, copyRemainingNotVisibleInstances, true);
			
			if (_logger.isLoggable())
			{
				_logger.log(THIS_CLASS_NAME,"decorrelateQuery","Decorrelating : " + getTINames(currNotVisibleTI));
				_logger.log(THIS_CLASS_NAME,"decorrelateQuery","Origine : " + origine);
			}
			// Step 2 : build the magic query for the attributes of the table instances handled in this pass
			List notVisibleAttributeExpressions = getNotVisibleAttributeExpressions(outOfPlaceExpressionList, visibleTableInstances);
			// Keys are the correlated references of this pass; createMagicQuery replaces each null
			// value with a reference to the magic query's column.
			Map notVisibleAttrExprToVisibleMap = new HashMap(notVisibleAttributeExpressions.size());
			Iterator iter = notVisibleAttributeExpressions.iterator();
			while(iter.hasNext())
			{
				AttributeExpression oldExpr = (AttributeExpression)iter.next();
				// References to instances left for a later pass are not mapped now.
				if (currNotVisibleTI.contains(oldExpr.getTableInstance()))
					notVisibleAttrExprToVisibleMap.put(oldExpr, null);					
			}

			Expression magicQry = createMagicQuery(visibleNode, currNotVisibleTI, notVisibleAttrExprToVisibleMap);
            
			// Outer joins are entered through their left operand and projects or aggregates
			// through their operand, so the predicates land below the output list.
			visibleNode = visibleNodeExpr;
			if (visibleNode.getExpressionKind() == Expression.BIN_OP_OUTERJOIN)
				visibleNode = ((BinOpOuterJoin)visibleNode).getLeftOperand();				
			
			if (visibleNode.getExpressionKind() == Expression.UN_OP_PROJECT
				|| visibleNode.getExpressionKind() == Expression.UN_OP_AGGREGATE)
				visibleNode = ((UnOpProject)visibleNode).getOperand();	

			// Rewrites every correlated reference under origine to the matching magic-query
			// column.
			TopDownReplacer tdr = new TopDownReplacer(notVisibleAttrExprToVisibleMap);
			origine.accept(tdr);
			// descend to the node where the magic query is joined in
			Expression changeToOrigine = origine;
			// Descends through outer-join left operands and group, project and aggregate operands
			// to the first other node, which is where the magic query is joined in.
			while (changeToOrigine != null)
			{
				origine = changeToOrigine;
				switch (origine.getExpressionKind())
				{
					case Expression.BIN_OP_OUTERJOIN:
					{
						changeToOrigine = ((BinOpOuterJoin)origine).getLeftOperand();	
						break;
					}
					case Expression.UN_OP_GROUP:
					case Expression.UN_OP_PROJECT:
					case Expression.UN_OP_AGGREGATE:
						changeToOrigine = ((UnaryAlgebra)origine).getOperand();
						break;
					default:
						changeToOrigine = null;	
				}
			}
			// From here on, origine is the join that holds the magic query.
			origine = createJoin(origine, magicQry, null);             
			// Every mode with a blocking aggregate: the aggregate is pulled into its own renamed
			// subquery, outer-joined in, and replaced by a reference to its result.
			if (_bFindEveryCorrSubQuery && _blockedByExpr)
			{
				if (_logger.isLoggable())
				{
					_logger.log(THIS_CLASS_NAME,"decorrelateQuery","Blocked by expression:"+_blockingExpression);
				}
	            switch (_blockingExpression.getExpressionKind())
				{
	
				    case Expression.UN_OP_AGGREGATE:
				    {
				    	// The blocking aggregate must have exactly one parameter, which is the
				    	// aggregate output used below.
				    	List exprList = ((UnOpAggregate)_blockingExpression).getParameterList();
                        assert(exprList.size() == 1);
                        Expression aggrExpr = (Expression)exprList.get(0);
                        Expression funAggrExpr = UnOpProject.GetRealExpression(aggrExpr);
                        Expression blockingExpressionFather = _blockingExpression.getFather();

						// this object contains the decorrelated query
						RenameRelation decorrQuery = new RenameRelation(_blockingExpression, _generationContext.getRelationName());						

                        // Casts around the aggregate function are peeled off to reach the function
                        // itself.
                        while (funAggrExpr.getExpressionKind() == Expression.XF_CAST)
						{
	                   		funAggrExpr = ((XfCast)funAggrExpr).getExpression();
           				}
                        assert (funAggrExpr instanceof FunAggregate || funAggrExpr instanceof DfSqlGenericFunction);
						
							// count aggregates need a null replaced by 0 (count bug)
							if (funAggrExpr instanceof FunAggregate && ((FunAggregate)funAggrExpr).getOperator() == Constants.COUNT)
							{
								// For count, an unmatched row of the outer join would give null
								// instead of zero, so a clone of the magic query is outer-joined
								// with the aggregate and the result is wrapped in IFNULL(count,
								// 0).
								Map cloneMapMagicQry2 = new HashMap();
								Expression magicQry2 = magicQry.cloneExpression(cloneMapMagicQry2);
								// The clone supplies one row per correlation value, so every value
								// keeps a row even when the aggregate has no match.
								Expression bugRemoval = new BinOpOuterJoin(magicQry2, decorrQuery, Constants.LEFT_OUTER_JOIN, null);
								// The same mapping as under origine is applied inside the
								// pulled-out aggregate.
								decorrQuery.accept(tdr);
								visibleNode = createJoin(visibleNode, bugRemoval, null);
								// Keys become the clone's columns and values become fresh copies;
								// at the same time the main map is moved to the clone's columns,
								// so later mirroring reads from bugRemoval.
								Map mapNotVisibleAttrExprToLocalClones2 = new HashMap(notVisibleAttrExprToVisibleMap.size());
								Set keySet = notVisibleAttrExprToVisibleMap.keySet();
								Iterator keySetIterator = keySet.iterator();					
								while(keySetIterator.hasNext())
								{
									AttributeExpression key = (AttributeExpression)keySetIterator.next();
									AttributeExpression mapped = (AttributeExpression)notVisibleAttrExprToVisibleMap.get(key);
									mapNotVisibleAttrExprToLocalClones2.put(mapped.cloneExpression(cloneMapMagicQry2), mapped.cloneExpression());
									notVisibleAttrExprToVisibleMap.put(key,  mapped.cloneExpression(cloneMapMagicQry2));
								}
								// Mirrors only from the original join up to bugRemoval, then adds
								// the clone-to-aggregate predicates there.
								upDateMirror(mapNotVisibleAttrExprToLocalClones2, origine, bugRemoval);
								List newPredicateList = createPredicates(mapNotVisibleAttrExprToLocalClones2);
								addPredicatesToExpression(newPredicateList, bugRemoval);
	
								origine = bugRemoval;
								Expression origDecorrQry = bugRemoval;
								Expression origFatherDecorrQry = bugRemoval.getFather();
	                            
								// Wraps the outer join in a project that adds the null-replacing
								// count as a new item.
								bugRemoval = new UnOpProject(bugRemoval, _generationContext);
									
								// Example: a correlation value with no matching rows gets a null
								// count from the outer join, and IFNULL turns it into 0.
								Expression countBug = JdbcEscape.IFNULL(new AttributeExpression(decorrQuery, aggrExpr), new LitGeneric(0));
									// casts around the aggregate function are moved outside
									Expression countAggr = funAggrExpr.getFather();
									// Each cast that wrapped the count is removed from the tree
									// and rebuilt around the IFNULL, so the replacement keeps the
									// original type.
									while (countAggr.getExpressionKind() == Expression.XF_CAST) 
									{
											Expression oprnd = ((XfCast)countAggr).getExpression();
											countBug = new XfCast(countBug, ((XfCast)countAggr).getTargetType());
		
											countAggr.getFather().replaceChild(countAggr, oprnd);
										countAggr = countAggr.getFather();
									}
								
								// aggrExpr now names the new IFNULL item, which is what the
								// aggregate's father will refer to.
								aggrExpr = ((UnOpProject)bugRemoval).addItem(countBug);					
								bugRemoval = new RenameRelation(bugRemoval, _generationContext.getRelationName());						
								decorrQuery = ((RenameRelation)bugRemoval); 

								// The renamed projection takes the place of the outer join it
								// wraps.
								origFatherDecorrQry.replaceChild(origDecorrQry, bugRemoval);	
							}
							else
							{
								// Restrictions above the visible node are skipped, so the outer
								// join is placed under them.
								Expression oldBreakPoint = visibleNode;
                                while (oldBreakPoint.getExpressionKind() == Expression.UN_OP_RESTRICT)
                                {
                                    oldBreakPoint = ((UnOpRestrict)oldBreakPoint).getOperand();
                                }
								visibleNode = oldBreakPoint;
								
	            	               // With a Join as the break point, the decorrelated aggregate
	            	               // becomes the right side of a left outer join inside that Join.
	            	               if (oldBreakPoint.getExpressionKind() == Expression.JOIN)
								{										
									if (_useNew)
									{
                                        Expression origOldBreakPoint = oldBreakPoint; // the join mentioned above
										// The new form moves into the outer join's left side only
										// those operands that are this pass's table instances,
										// leaving the other operands in the original Join.
										List operandList = ((Join)origOldBreakPoint).getOperandList();
										List list = AlgebraTools.CreateList();
	                                    for (Iterator iter1 = currNotVisibleTI.iterator(); iter1.hasNext(); ) {
	                                        Expression currTI = (Expression)iter1.next();
	                                        if (operandList.contains(currTI)) {
	                                            list.add(currTI);
	                                            operandList.remove(currTI);
	                                        }
	                                    }
	                                    switch (list.size()) {
	                                    // When none matched, all operands go to the left side and
	                                    // the original Join keeps only the outer join.
	                                    case 0:
	                                        oldBreakPoint=new Join(((Join)origOldBreakPoint).getOperandList(),null);
	                                        ((Join)origOldBreakPoint).setOperandList(AlgebraTools.CreateList());
	                                        break;
	                                    case 1:
	                                        oldBreakPoint=(Expression)list.get(0);
	                                        break;
	                                    default:
	                                        oldBreakPoint=new Join(list,null);
	                                    }
	                                    visibleNode = new BinOpOuterJoin(oldBreakPoint, decorrQuery, Constants.LEFT_OUTER_JOIN, null);
	                                    ((Join)origOldBreakPoint).addOperand(visibleNode);
									}
	                                else
	                                {
                                        // The old form moves every operand into a new Join on the
                                        // left side, so the original Join ends up with the outer
                                        // join as its only operand.
                                        Expression origOldBreakPoint = oldBreakPoint; // the join mentioned above
	                                    oldBreakPoint=new Join(((Join)origOldBreakPoint).getOperandList(),null);
	                                    visibleNode = new BinOpOuterJoin(oldBreakPoint, decorrQuery, Constants.LEFT_OUTER_JOIN, null);
	                                    List newOprndList = AlgebraTools.CreateList();
	                                    newOprndList.add(visibleNode);                                        
                                        ((Join)origOldBreakPoint).setOperandList(newOprndList);
	                                }
	            	            }
	                        	else
								{	 
	                                // Any other break point is replaced under its father by an
	                                // outer join of itself with the decorrelated query.
	                                Expression oldBreakPointFather = oldBreakPoint.getFather();
									visibleNode = new BinOpOuterJoin(oldBreakPoint, decorrQuery, Constants.LEFT_OUTER_JOIN, null);
								
									oldBreakPointFather.replaceChild(oldBreakPoint, visibleNode); 
	            	            }
	                        }

	                        // replace the aggregate with a reference to the decorrelated aggregate
						boolean bReplaced = blockingExpressionFather.replaceChild(_blockingExpression, new AttributeExpression(decorrQuery, aggrExpr));
						// replaceChild returns false when the aggregate is not a child of its
						// recorded father, which this assertion rules out.
						assert(bReplaced): "replace the aggregate with a reference to the decorrelated aggregate failed";
							break;
	                    }
                    default:
						assert(false) : "Not supported yet " + _blockingExpression;
						break;
				}	
			}
			
			// Step 3 : update the mirror copies 				
			if (doAll)
			{
				// With doAll, mapped columns are exposed from the new join up to the visible node,
				// where the equality predicates are then added.
				upDateMirror(notVisibleAttrExprToVisibleMap, origine, visibleNode);
                // Step 4 : add the join predicates
	            List newPredicateList = createPredicates(notVisibleAttrExprToVisibleMap);
				addPredicatesToExpression(newPredicateList, visibleNode);
            }
            else
			{				
				// Without doAll, only the node just above the new join gets the columns; no
				// predicates are added, so the caller's first branch supplies the correlation.
				upDateMirror(notVisibleAttrExprToVisibleMap, origine, origine.getFather());			
            }
			decorrelatedSubQuery = true;
			// The leftover instances become the next pass's work; the loop ends when none are
			// left.
			notVisibleTableInstances = remainingNotVisibleTableInstances;
			if (notVisibleTableInstances.isEmpty())
				break;
		}
        return decorrelatedSubQuery;
	}
	
	/**
	 * Builds one predicate per mapped reference, equating a clone of the original reference with a
	 * clone of its visible counterpart; the order follows the map's key set.
	 */
	private List createPredicates(Map notVisibleToVisibleMap) throws XQueryException
	{
		List retVal = AlgebraTools.CreateList();
		
		Set notVisibleAttrExpr = notVisibleToVisibleMap.keySet();
		Iterator notVisibleAttrExprIter = notVisibleAttrExpr.iterator();
		while(notVisibleAttrExprIter.hasNext())
		{
			AttributeExpression notVisibleExpr = (AttributeExpression)notVisibleAttrExprIter.next();
			AttributeExpression newExpr = (AttributeExpression)notVisibleToVisibleMap.get(notVisibleExpr);
			// Clones are used so the predicate does not share nodes with the tree or the map.
			Expression predicate = new BinOpCompare(Constants.EQ_COMPOP, notVisibleExpr.cloneExpression(), newExpr.cloneExpression());

            // comparison with null values always returns false, so both-null is tested separately
            boolean addNullalbleTest = true;
            if (_session.databaseType == 2 && _pragmas.oracleOuterJoinBug())
                addNullalbleTest = false;
            Expression underlyingExpr = notVisibleExpr.getUnderlyingExpr();
            // Temp-table columns 2 and 3 also get the plain equality only.
            if (addNullalbleTest && underlyingExpr != null && underlyingExpr.getExpressionKind() == Expression.TEMP_TABLE_ATTRIBUTE) {
	            int columnType = ((TempTableAttribute)underlyingExpr).getColumn();                
                switch (columnType)
				{
					case 2: 
						addNullalbleTest = false;
						break;
					case 3:
						addNullalbleTest = false;
						break;
				}
            }
	        // Example: x = y becomes x = y OR (x IS NULL AND y IS NULL), so two missing values
	        // still match.
	        if (addNullalbleTest)
	            predicate = new BinOpBoolean(
                    Constants.OR, 
	                predicate,
					    new BinOpBoolean(Constants.AND, 
                                            new UnOpIsNull(notVisibleExpr.cloneExpression()),
                                            new UnOpIsNull( newExpr.cloneExpression())
    					)
				);
            
			retVal.add(predicate);
		}
		return retVal;	
	}
	
	/**
	 * Joins and restrictions take the predicates directly; project, aggregate, delete and change
	 * nodes get a new restriction inserted above their operand; other nodes pass the predicates up
	 * to their father.
	 */
	private void addPredicatesToExpression(List predicateList, Expression expr)
	{
        switch(expr.getExpressionKind())
        {
			case Expression.JOIN:
				((Join)expr).addPredicateList(predicateList);
				break;
	        case Expression.BIN_OP_OUTERJOIN:
			    ((BinOpOuterJoin)expr).addPredicateList(predicateList);
				break;
			case Expression.UN_OP_PROJECT:
			case Expression.UN_OP_AGGREGATE:
			case Expression.UN_OP_DELETE:
			case Expression.UN_OP_CHANGE:
			{
				// The restriction goes between the node and its operand, so it filters rows before
				// the node's items are computed.
				Expression newChild = new UnOpRestrict(((UnaryAlgebra)expr).getOperand(), predicateList);
				((UnaryAlgebra)expr).setOperand(newChild);
				break;
			}
			case Expression.UN_OP_RESTRICT:
			    ((UnOpRestrict)expr).addPredicateList(predicateList);
				break;
		    // An expression node cannot hold predicates, so the search moves upward; it asserts a
		    // father exists.
		    default:
				assert(expr.getFather() != null);
				addPredicatesToExpression(predicateList, expr.getFather());
        }
	}
	
	/**
	 * Joins newOprnd with origExpr and returns the node that now holds both, with extraPredicates
	 * attached. The returned node always has a father.
	 */
	private Expression createJoin(Expression origExpr, Expression newOprnd, List extraPredicates)
	{
		Expression retVal = null;
		// A restriction is dissolved: its predicates are copied, cleared, combined with
		// extraPredicates and moved into the join built on its operand.
		if (origExpr.getExpressionKind() == Expression.UN_OP_RESTRICT)
		{
			// move the restriction predicates into the join
			List newExtraPredicates = AlgebraTools.CreateList(((UnOpRestrict)origExpr).getPredicateList());
            ((UnOpRestrict)origExpr).getPredicateList().clear();
			// A null extraPredicates list is ignored here.
			addCollection2ToCollection1(newExtraPredicates,extraPredicates);
			Expression oprnd = ((UnOpRestrict)origExpr).getOperand();
			// The restriction is removed from the tree before the recursive call joins at its
			// operand.
			origExpr.getFather().replaceChild(origExpr, oprnd);
			retVal = createJoin(oprnd, newOprnd, newExtraPredicates);			
		}
		else if (newOprnd.getExpressionKind() == Expression.UN_OP_RESTRICT)
		{
            assert(false);
		}
		else if (origExpr.getFather() != null && origExpr.getFather().getExpressionKind() == Expression.UN_OP_RESTRICT)
		{
			assert(false);
		}
		else if (origExpr.getExpressionKind() == Expression.JOIN)
		{
			assert(newOprnd.getExpressionKind() != Expression.DUMMY_TABLE
                   && newOprnd.getExpressionKind() != Expression.JOIN);
			((Join)origExpr).getOperandList().add(0, newOprnd);
			// Added as the Join's first operand, so the magic query comes before the existing
			// ones; its father must be set by hand here.
			newOprnd.setFather(origExpr);
			((Join)origExpr).addPredicateList(extraPredicates);
            retVal = origExpr;
		}
		else if (origExpr.getFather() != null && origExpr.getFather().getExpressionKind() == Expression.JOIN)
		{
			assert(false);
		}
		else
		{
            Join join = null;            
			
			// A dummy table is replaced by newOprnd itself, restricted by any extra predicates,
			// instead of being joined.
			if (origExpr.getExpressionKind() == Expression.DUMMY_TABLE)
			{
				Expression origFather = origExpr.getFather();
				if (origExpr.getExpressionKind() == Expression.UN_OP_RESTRICT)
				{
					((UnOpRestrict)origFather).addPredicateList(extraPredicates);
					retVal = origFather;
				}
                else
				{
					// The predicates go onto a new restriction that wraps newOprnd, and that
					// restriction is what takes the dummy's place.
					if (extraPredicates != null && !extraPredicates.isEmpty())
						newOprnd = new UnOpRestrict(newOprnd, extraPredicates);
					retVal = newOprnd;
                }
				origFather.replaceChild(origExpr, newOprnd);							
			}
            else
			{
				// we need to add a new join	
				if (newOprnd.getExpressionKind() == Expression.JOIN)
					join = (Join)newOprnd;
				else if (newOprnd.getFather() != null
					&& newOprnd.getFather().getExpressionKind() == Expression.JOIN)
					join = (Join)newOprnd.getFather();
				else
				{
					join = new Join();
					join.addOperand(newOprnd);								
				}
				// An existing Join is reused when newOprnd is one or is already inside one;
				// otherwise a new Join holding newOprnd is made.
				join.addPredicateList(extraPredicates);
						
				Expression father = origExpr.getFather();
						
				Expression newExpr = join;
				
				// A Join directly under a RenameRelation is wrapped in a project first.
				if (father.getExpressionKind() == Expression.RENAME_RELATION)
				{
					newExpr = new UnOpProject(join, _generationContext);
				}
							
				father.replaceChild(origExpr, newExpr);
				// origExpr is added after the replacement, so it ends up as the second operand,
				// after newOprnd.
				join.addOperand(origExpr); 
				retVal = join;
			}
		}				
		assert(retVal != null && retVal.getFather() != null);
		return retVal;	
	}

	/**
	 * Union of the table instances referred to by all listed expressions, minus the visible ones;
	 * a null visible collection leaves every instance in the result.
	 */
	private Set getNotVisibleTableInstances(List exprList, Collection visibleTableInstances)
	{
	    Set retVal = new HashSet();
		int maxI = exprList.size();
		for (int i = 0; i < maxI; i++)
		{
			Expression expr = (Expression) exprList.get(i);
			retVal.addAll(expr.getReferredTableInstances());
		}
		if (visibleTableInstances != null)
			retVal.removeAll(visibleTableInstances);
			
		return retVal;	
	}

	/**
	 * All attribute references in the listed expressions whose table instance is not visible;
	 * duplicates across expressions are kept because the result is a list.
	 */
	private List getNotVisibleAttributeExpressions(List exprList, Collection visibleTableInstances)
	{
	    List retVal = AlgebraTools.CreateList();
		int maxI = exprList.size();
		for (int i = 0; i < maxI; i++)
		{
			Expression expr = (Expression) exprList.get(i);
			retVal.addAll(expr.getReferredAttributes());
		}
		
		// Walks backwards so that a removal by index does not shift entries still to be examined.
		// Example: removing index 3 of 5 leaves indexes 0 to 2 in place.
		for (int i = retVal.size() - 1; i >= 0; i--)
	    {
	        AttributeExpression attr = (AttributeExpression)retVal.get(i);
	        if (visibleTableInstances != null && visibleTableInstances.contains(attr.getTableInstance()))
	            retVal.remove(i);
		}
		
		return retVal;	
	}

	/**
	 * Climbs from startNode through Relation fathers, removing from notVisibleTILocal every
	 * instance visible at each level. It returns the father where all of them became visible, or
	 * where only some did, and leaves in the set the instances still to be handled.
	 */
	private Expression findVisibleNode(Expression startNode, Set notVisibleTILocal, boolean bCheckExpr)
	{
		assert (notVisibleTILocal != null && !notVisibleTILocal.isEmpty());
		
		Expression retVal = startNode; 
		boolean foundBlockingExpression = false;

		boolean allTIVisible = false;
		
		// sanity check -- this cannot arise
		assert(!bCheckExpr || checkNotVisible(retVal, notVisibleTILocal));
		
		Expression father;
		// The starting size is compared at each level to notice when only some instances become
		// visible.
		int nrOfNotVisibleTables = notVisibleTILocal.size();
	    boolean notVisibleTablesAtDifferentLevels = false;
		// Starts at the node itself, so a climb that is blocked at once records startNode.
		_blockingExpression = retVal; 
		father = retVal;


		// climb until all table instances are visible or only some of them became visible
		while (!allTIVisible && !notVisibleTablesAtDifferentLevels)
		{
	        // Each step moves up one Relation; the assertion expects a father to exist before the
	        // root is passed.
	        retVal = father;
			father = retVal.getFather();
            
			assert(father != null):"Couldn't find node so that all notVisibleTI are visible : "+ notVisibleTILocal;             

            // skip fathers that are not relations
			while (!(father instanceof Relation))
			{
				foundBlockingExpression=true;
				_blockedByExpr=true;
				retVal = father;
				father = retVal.getFather();
			}

			// In Every mode, reaching an outer join through its predicate instead of an operand
			// makes the whole decorrelation give up.
			if (_bFindEveryCorrSubQuery && checkPredicateBinOpOuterJoin(father, retVal))
				return null;
						
			// Once a non-Relation father was passed, the recorded blocking node is kept for the
			// rest of the climb.
			if (!foundBlockingExpression)
	            _blockingExpression = retVal;
			
			Set visibleTI = ((Relation)father).visibleTableInstances();
			if (visibleTI != null)
				notVisibleTILocal.removeAll(visibleTI);

			// Only the second climb in decorrelateQuery also counts the instances visible at this
			// father's own fathers.
			if (bCheckExpr)
			{
				Set visibleTIFather = getVisibleTableInstancesFathers(father);
				if (visibleTIFather != null)
					notVisibleTILocal.removeAll(visibleTIFather);
			}
			
			// Example: three non-visible instances and one becomes visible here gives 2 ≠ 3, so
			// the climb stops and the other two are left for later passes.
			if (notVisibleTILocal.isEmpty())
			    allTIVisible = true;
			else if (nrOfNotVisibleTables != notVisibleTILocal.size())
				notVisibleTablesAtDifferentLevels = true;
		}

		// Without a block the recorded node has no meaning and is cleared.
		if (!_blockedByExpr)
			_blockingExpression = null;
        
		// A sort cannot hold the join, so its operand is returned instead.
		if (father != null && father.getExpressionKind() == Expression.UN_OP_SORT)
		{
			father = ((UnOpSort)father).getOperand();
		}
		
		return father;
	}

	/**
	 * True when father is an outer join that was reached through something other than its two
	 * operands, such as its join predicate.
	 */
	private boolean checkPredicateBinOpOuterJoin(Expression father, Expression expression)
	{
	    if (father.getExpressionKind() == Expression.BIN_OP_OUTERJOIN
			&& (expression != ((BinOpOuterJoin)father).getLeftOperand() 
				&& expression != ((BinOpOuterJoin)father).getRightOperand()))			
			return true;	
		return false;
	}
	
	/**
	 * Used only inside an assertion; it always returns true, and the real check is its own
	 * assertion that not every instance is already visible.
	 */
	private boolean checkNotVisible(Expression expr, Set notVisibleTI)
	{
		Set visibleTI = ((Relation)expr).visibleTableInstances();
		Set visibleTIFather = getVisibleTableInstancesFathers(expr);
	
		assert(!checkContained(notVisibleTI, visibleTI,visibleTIFather))
			: "All tables are visible at the node";
		
		return true;
	}

	// collect clones of the concerned table instances found below the break point
	private void getOperandClones(Expression breakPoint, Collection concernedTableInstances, Collection operandList, Map clonedExprs)
    throws XQueryException
	{
        // Recurses through joins, outer joins and unary nodes but not into a RenameRelation's
        // operand. It clones each concerned rename it finds and records original-to-clone pairs in
        // clonedExprs, which createMagicQuery later uses to clone predicates and to find the
        // cloned instances.
        switch(breakPoint.getExpressionKind())
        {
			case Expression.JOIN:
			{
				List list = ((Join)breakPoint).getOperandList();
				for(int i = 0; i < list.size(); ++ i)
				{
					Expression operand = (Expression)list.get(i);
					getOperandClones(operand, concernedTableInstances, operandList, clonedExprs);
				}
				break;
			}
            case Expression.BIN_OP_OUTERJOIN:
			{
				getOperandClones(((BinOpOuterJoin)breakPoint).getLeftOperand(), concernedTableInstances, operandList, clonedExprs);
				getOperandClones(((BinOpOuterJoin)breakPoint).getRightOperand(), concernedTableInstances, operandList, clonedExprs);
				break;
			}
			case Expression.RENAME_RELATION:
            {
				if (concernedTableInstances.contains(breakPoint))
				{
					Expression newExpr = breakPoint.cloneExpression(clonedExprs);
					operandList.add(newExpr);						
				}
	            break;
            }
			case Expression.UN_OP_GROUP:
			case Expression.UN_OP_PROJECT:
			case Expression.UN_OP_AGGREGATE:
			case Expression.UN_OP_RESTRICT:
			case Expression.UN_OP_DELETE:
			case Expression.UN_OP_CHANGE:
				getOperandClones(((UnaryAlgebra)breakPoint).getOperand(), concernedTableInstances, operandList, clonedExprs);
				break;

		    default:
                assert(false) : "Unsupported breakPoint" + breakPoint;
        }
	}

	// collect the predicates of the subquery beginning at breakpoint
	private void getPredicates(Expression breakPoint, Collection predicateList) throws XQueryException
	{
        // Collects predicates from the Join or restriction chain starting at the break point; it
        // does not descend into join operands, outer joins or renames.
        switch(breakPoint.getExpressionKind())
        {
	        case Expression.BIN_OP_OUTERJOIN:
			case Expression.RENAME_RELATION:
				break;
			case Expression.JOIN:
    			addCollection2ToCollection1(predicateList,((Join)breakPoint).getPredicateList());			
	            break;
	        case Expression.UN_OP_GROUP:
			case Expression.UN_OP_PROJECT:
			case Expression.UN_OP_AGGREGATE:
			case Expression.UN_OP_DELETE:
			case Expression.UN_OP_CHANGE:
			{
	            getPredicates(((UnaryAlgebra)breakPoint).getOperand(), predicateList);
				break;
			}
            case Expression.UN_OP_RESTRICT:
			{
				addCollection2ToCollection1(predicateList,((UnOpRestrict)breakPoint).getPredicateList());			
				break;
			}
		    default:
	            assert(false) : "Unsupported breakPoint" + breakPoint;
        }
	}

	/**
	 * Builds the magic query, a subquery over clones of the concerned table instances that keeps
	 * only their own local predicates. It fills the map with references to the columns this
	 * subquery exposes for each correlated attribute.
	 */
	private Expression createMagicQuery(Expression breakPoint, Collection concernedTableInstances, Map notVisibleAttributeExpressions) throws XQueryException
	{
		assert(breakPoint != null);
		assert(concernedTableInstances != null && !concernedTableInstances.isEmpty());
		
        // Shared by the operand and predicate cloning, so that cloned predicates refer to the
        // cloned instances.
        Map clonedExprs = new HashMap();
        List operandList = AlgebraTools.CreateList(concernedTableInstances.size());
        // One clone is expected for each concerned instance, so each must occur exactly once below
        // the break point.
        getOperandClones(breakPoint, concernedTableInstances, operandList, clonedExprs);
		assert(operandList.size() == concernedTableInstances.size()):"Should have found all concernedTableInstances";

        // keep the predicates that only refer to the concerned table instances
        List list = AlgebraTools.CreateList();
		getPredicates(breakPoint, list);        
        List predicateList = AlgebraTools.CreateList();
        if(null != list)
        {
            int maxI = list.size();
            for (int i = 0; i < maxI; i++) 
            {
                Expression expr = (Expression) list.get(i);
                Set exprReferredTI = expr.getReferredTableInstances();
				// A predicate is kept only when all of its instances are concerned ones, it is not
				// itself correlated, and it has no subquery.
				if (exprReferredTI != null && concernedTableInstances.containsAll(exprReferredTI)
					&& !findOutOfPlacePredicates(expr) && !Expression.ContainsSubQry(expr))
                	predicateList.add(expr.cloneExpression(clonedExprs));
            } // for
        }

        Expression retVal = null; 
        // One operand is used directly, restricted when it has predicates; several operands become
        // a Join that carries the predicates.
        switch (operandList.size())
        {
            case 1:
				if (predicateList.size() > 0)
				{
					retVal = new UnOpRestrict((Expression)operandList.get(0), predicateList);
				}
                else
                	retVal  = (Expression)operandList.get(0);
	            break;
               
            default:
				assert(!operandList.isEmpty());
                retVal = new Join(operandList, predicateList);
        }

		// a single subselect is made distinct and used directly
        if(retVal.getExpressionKind() == Expression.RENAME_RELATION)
		{
			// A single renamed subselect over a merge or project is reused directly: its operand
			// is made distinct and renamed again, and columns are matched by name.
			Expression oprnd = ((RenameRelation)retVal).getOperand();
			boolean oneColumnSubselect = false;
			switch (oprnd.getExpressionKind())
			{
				case Expression.BIN_OP_MERGE:
				{
					oneColumnSubselect = true;
					((BinOpMerge)oprnd).setDistinct(true);
					break;
				}
                case Expression.UN_OP_PROJECT:
				{
					oneColumnSubselect = true;
					((UnOpProject)oprnd).setDistinct(true);
					break;
				}		           
			}
			
			if (oneColumnSubselect)
			{
				// In this case the map's values point straight at the subselect's existing
				// columns, and no new projection is built.
				RenameRelation mainQryRel = new RenameRelation(oprnd, _generationContext.getRelationName());
				Iterator iter = notVisibleAttributeExpressions.keySet().iterator();

				while (iter.hasNext())
				{
					Expression oldExpr = (Expression)iter.next();
					Expression matchingLocalClone = ((Relation)oprnd).getAttribute(oldExpr.getName());

					assert(matchingLocalClone!=null) : "Not found "+oldExpr;
					notVisibleAttributeExpressions.put(oldExpr, new AttributeExpression(mainQryRel, matchingLocalClone));
				}					               
				return mainQryRel;
			}					
		}
        
		// Otherwise a projection over the clones is built; its items are added one per mapped
		// reference below.
		UnOpProject magicQry = new UnOpProject(retVal, AlgebraTools.CreateList(), _generationContext, true);
		RenameRelation mainQryRel = new RenameRelation(magicQry, _generationContext.getRelationName());			
		Iterator iter = notVisibleAttributeExpressions.keySet().iterator();

		// this adds the columns of the visibly connected in the subselect and
		// builds the equivalence mapping with the original objects
		while (iter.hasNext())
		{
			AttributeExpression oldExpr = (AttributeExpression)iter.next();
			
			assert(oldExpr.getTableInstance()!=null);
			// The clone is found through the shared map by the original table instance of the
			// reference.
			RenameRelation matchingTableLocalClone = (RenameRelation)clonedExprs.get(oldExpr.getTableInstance()); 
			assert(matchingTableLocalClone!=null) : "Not found "+oldExpr;

			Expression matchingLocalClone = matchingTableLocalClone.getAttribute(oldExpr.getName());
			
			// Forced renaming keeps item names unique when references from different instances
			// share a name.
			Expression newExpr = magicQry.addItemForceRename(new AttributeExpression(matchingTableLocalClone, matchingLocalClone));										           
			notVisibleAttributeExpressions.put(oldExpr, new AttributeExpression(mainQryRel, newExpr));
		}			
		
		return mainQryRel;
    }

    // walk the fathers from start up to end
    // and update the mapped attributes at each relation, project and aggregate
	private void upDateMirror(Map notVisibleAttrExprToVisibleMap, Expression start, Expression end) throws XQueryException
	{
		assert (start != null);
	
		assert (notVisibleAttrExprToVisibleMap != null && !notVisibleAttrExprToVisibleMap.isEmpty());

		// Example: join → project P → rename R gives P a new item for each value, then R a fresh
		// name, and each value now reads R.item.
		Expression cursor = start;
        
		do
		{
			switch (cursor.getExpressionKind())
			{
				// Every rename on the path gets a fresh relation name, and each value is pointed
				// at this rename as its table instance.
				case Expression.RENAME_RELATION:
				{
					((RenameRelation)cursor).setName(_generationContext.getRelationName());
					
					Set notVisibleAttrExprs = notVisibleAttrExprToVisibleMap.keySet();
					Iterator notVisibleAttrExprsIter = notVisibleAttrExprs.iterator();
					while(notVisibleAttrExprsIter.hasNext())
					{
						AttributeExpression notVisibleAttrExpr = (AttributeExpression)notVisibleAttrExprsIter.next();
						AttributeExpression visibleAttrExpr = ((AttributeExpression)notVisibleAttrExprToVisibleMap.get(notVisibleAttrExpr));
	
					visibleAttrExpr.setTableInstance((RenameRelation)cursor);
	
					}
	                break;
	            }

				// The value becomes a new project item; its reference has no table instance until
				// a rename above sets one.
				case Expression.UN_OP_PROJECT:
				{
					Set notVisibleAttrExprs = notVisibleAttrExprToVisibleMap.keySet();			
					UnOpProject unOpProject = ((UnOpProject)cursor);
					Iterator notVisibleAttrExprsIter = notVisibleAttrExprs.iterator();
					while(notVisibleAttrExprsIter.hasNext())
					{
						AttributeExpression notVisibleAttrExpr = (AttributeExpression)notVisibleAttrExprsIter.next();
						AttributeExpression visibleAttrExpr = ((AttributeExpression)notVisibleAttrExprToVisibleMap.get(notVisibleAttrExpr));
						Expression newExpr = unOpProject.addItem(visibleAttrExpr);
	
						notVisibleAttrExprToVisibleMap.put(notVisibleAttrExpr, new AttributeExpression(null, newExpr));								
					}
					break;
	            }
				// Aggregates need the column in their grouping as well, so a group node is added
				// under the aggregate when there is none.
				case Expression.UN_OP_AGGREGATE:
				{
					UnOpAggregate unOpAggregate = ((UnOpAggregate)cursor);
	
	    	        UnOpGroup unOpGroup = null;
		            if (unOpAggregate.getOperand().getExpressionKind() == Expression.UN_OP_GROUP)
			            unOpGroup = ((UnOpGroup)unOpAggregate.getOperand());					            
		            else
						{
						unOpGroup = new UnOpGroup(unOpAggregate.getOperand());
						unOpAggregate.setOperand(unOpGroup);
						}
	
					Set notVisibleAttrExprs = notVisibleAttrExprToVisibleMap.keySet();			
					Iterator notVisibleAttrExprsIter = notVisibleAttrExprs.iterator();
					while(notVisibleAttrExprsIter.hasNext())
					{
						AttributeExpression notVisibleAttrExpr = (AttributeExpression)notVisibleAttrExprsIter.next();
						AttributeExpression visibleAttrExpr = ((AttributeExpression)notVisibleAttrExprToVisibleMap.get(notVisibleAttrExpr));
	
	         			// A clone goes into the grouping while the value itself becomes the
	         			// aggregate's new output item.
	         			unOpGroup.addItem(visibleAttrExpr.cloneExpression());
	
						Expression newExpr = unOpAggregate.addItem(visibleAttrExpr);
	
						notVisibleAttrExprToVisibleMap.put(notVisibleAttrExpr, new AttributeExpression(null, newExpr));								
					}
					break;
				}
				default:
                    if (cursor instanceof XFunction)
                        assert(false):"Out of Place Predicate cannot be pushed through a xfFunction" + cursor;
			}
			// The loop ends once the cursor reaches end's father, so end itself is processed.
			cursor = cursor.getFather();
			
			// The cursor may only run off the top when end is the root.
			assert(cursor != null || end.getFather() == null): "UpdateMirror" + start.getRoot();			
		} while (cursor != end.getFather());
	}

    
	/**
	 * Adds all of coll2 to coll1; a null coll2 is ignored, while coll1 must not be null.
	 */
	private void addCollection2ToCollection1(Collection coll1, Collection coll2)
	{
		assert(coll1 != null);
		
		if(coll2 != null)          
			coll1.addAll(coll2);
	}
	
	/**
	 * True when every element of set1 is in set2 or set3; a null or empty set1 gives true, and a
	 * null set2 or set3 counts as empty.
	 */
	private boolean checkContained(Collection set1, Collection set2, Collection set3)
	{
		if (set1 != null)
		{
	        Iterator iter = set1.iterator();
	        while (iter.hasNext())
	        {
	            Object objectToFind = iter.next();
				boolean found = false;
				
				if (set2 != null)
	            	found = set2.contains(objectToFind);
	            
				if (!found && set3 != null)
					found = set3.contains(objectToFind);
	            
				if (!found)
	                return false;
	        }
		}
	    return true;
	}
	
	/**
	 * Names joined with ", " including after the last one, or "" for null; used only in log
	 * messages.
	 */
	private String getTINames(Collection expressions)
	{
		if (expressions == null)
			return "";
		
		StringBuffer visibleTINames = new StringBuffer();
		for (Iterator iter = expressions.iterator(); iter.hasNext(); )
		{
			visibleTINames.append(((Expression)iter.next()).getName());
			visibleTINames.append(", ");
		}
		
		return visibleTINames.toString();
	}
}
