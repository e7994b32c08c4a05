/*
 * Extends the generic algebra visitor with SQL Server rewrites. Each override runs the generic
 * visit and adds one more step, either before or after it. checkSQSNodesContextItem takes the
 * context-item argument of a table function or XML query table and makes it a renamed subquery.
 * The argument then becomes an attribute of that subquery, which is joined next to the
 * RenameRelation that holds the call. The two cast tests compare fixed-length and variable-length
 * character types, and part of their result depends on the session's databaseMajor.
 */
package com.qualabex.xquery.extractor.sql.sqlserver;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.GenerationContext;
import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.DummyTable;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.IfThenElse;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.Relation;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.TableFunction;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpChange;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpSort;
import com.qualabex.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XFunction;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sql Server implementation of generic algebra nodes (see generic package)
 * 
 */
public class SQLServerAlgebraVisitor extends GenericAlgebraVisitor
{

	/**
	 * Constructor
	 * @param session
	 */
	public SQLServerAlgebraVisitor( ExtractorSession session )
	{
		super( session );
	}

	/**
	 * @see GenericAlgebraVisitor#visit(UnOpChange)
	 */
	@Override
	public void visit( UnOpChange change ) throws XQueryException
	{
		// Only change type 1 gets the extra rewrite, and it runs before super.visit, so the
		// generic handling sees the rewritten node.
		if ( change.getType() == 1 )
			upOpChangeNoSubselectInValues( change );
		super.visit( change );
	}


	/**
	 * @see GenericAlgebraVisitor#visit(BinOpMerge)
	 */
	@Override
	public void visit( BinOpMerge merge ) throws XQueryException
	{
		// The generic merge handling runs first, and the character-column casts are added to the
		// merge as that handling left it.
		super.visit( merge );
		addCastsForCharColumns( merge );
	}
	
	/**
	 * @see GenericAlgebraVisitor#visit(TableFunction)
	 */
	@Override
	public void visit( TableFunction function ) throws XQueryException
	{
		super.visit( function );
		// This runs after super.visit. Functions other than built-in id 5 return from the check
		// without any change.
		checkSQSNodesContextItem( function );
	}

	/**
	 * check the context item of an sqs-nodes call: it is moved into a renamed subquery
	 * which is joined with the relation holding the call
	 * @param expr
	 * @throws XQueryException 
	 */
	private void checkSQSNodesContextItem( Expression expr ) throws XQueryException
	{
		// Precondition: expr's father must be a RenameRelation, because step (4) casts it to that
		// class.
		assert( expr.getExpressionKind() == Expression.TABLE_FUNCTION
				|| expr.getExpressionKind() == Expression.XMLQUERYTABLE );
		
		Expression host = null, operand = null; 
		
		// host owns the context item and operand is that item. For a table function both come from
		// the function, and for an XML query table both come from its query.
		if( expr.getExpressionKind() == Expression.TABLE_FUNCTION
				&& ((TableFunction) expr).getBuiltInFunctionId() == 5 )
		{
			host = expr; // TableFunction
			operand = (Expression) ((TableFunction) expr).getArguments().get( 0 );	
		}
		else if( expr.getExpressionKind() == Expression.XMLQUERYTABLE )
		{
			host = ((XMLQueryTable) expr).getQuery(); // XMLQuery
			operand = ((XMLQueryTable) expr).getQuery().getArgument( 0 );
		}
		else
			return;
		
		// (1) no check needed for this kind of context item
		if( operand.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION )
			return;
		
		// (2) additional checks for specific algebra nodes
		switch( operand.getExpressionKind() )
		{
			case Expression.BIN_OP_MERGE:
			case Expression.UN_OP_PROJECT:
				//all ok, so only the other cases have to be handled further!
				break;
			
			// Any other operand is wrapped in a projection over a DummyTable so it becomes a
			// relation. The projection takes the operand's place under its old father, and only
			// the new nodes are typed.
			default: {
				// generate an unnamed rel algebra node
				GenerationContext gc = Expression.GetMapper( expr.getRoot() ).getGenerationContext();
				
				Expression prevFather = operand.getFather();				
				UnOpProject newProject = new UnOpProject( new DummyTable(), operand, gc );
				prevFather.replaceChild( operand, newProject );
				_algebraTypeVisitor.typeTreeNewExpressionsOnly( newProject );
				operand = newProject;
				break;
			}
		}
		
		// (3) Rename the subquery
		GenerationContext gc = Expression.GetMapper( expr.getRoot() ).getGenerationContext();
		
		RenameRelation newRelation = new RenameRelation( operand, gc.getRelationName() );
		
		// operand is now a merge or a projection, so the cast to Relation holds. The new argument
		// reads the subquery's first attribute through the rename.
		AttributeExpression newArg = new AttributeExpression( newRelation, ((Relation) operand).getFirstAttribute() );
		_algebraTypeVisitor.typeTreeNewExpressionsOnly( newArg );
		// The assert holds only if operand is still a direct child of host at this point.
		boolean replacedSucceeded = host.replaceChild( operand, newArg );
		assert( replacedSucceeded );
		
		// (4) store attribute in referred ones
		RenameRelation currRelation = (RenameRelation) expr.getFather();			
		// The set is created on first use with room for one entry. The new attribute is recorded
		// as referred by the enclosing relation.
		Set referredAttributes = currRelation.getReferredAttributes();
		if( referredAttributes == null )
		{
			referredAttributes = new HashSet( 1 );
			currRelation.setReferredAttributes( referredAttributes );
		}
		referredAttributes.add( newArg );
		
		// (5) insert the new RenameRelation
		Expression father = currRelation.getFather();
		switch( father.getExpressionKind() )
		{
			// Under a Join, the new relation is inserted at the current relation's index, which
			// places it directly before that relation.
			case Expression.JOIN:
			{
				List oprndList = ((Join) father).getOperandList();
				int indexCurrent = oprndList.indexOf( currRelation );
				newRelation.setFather( father );				
				oprndList.add( indexCurrent, newRelation );
				break;
			}
		
			// Otherwise a two-operand Join of the new and the current relation takes the current
			// relation's place. If the father is a restriction, its predicates move into the Join
			// and the restriction is replaced in the grandparent.
			default:
			{
				List restrictList = null;
				List oprndList = new ArrayList();
				oprndList.add( newRelation );
				oprndList.add( currRelation );				
				Expression toBeReplaced = currRelation;
				
				if( father.getExpressionKind() == Expression.UN_OP_RESTRICT )
				{
					restrictList = ((UnOpRestrict) father).getParameterList();
					toBeReplaced = father;
					father = ((UnOpRestrict) father).getFather();	
				}
				
				replacedSucceeded = father.replaceChild( toBeReplaced, new Join( oprndList, restrictList ) );
				assert( replacedSucceeded );
				break;
			}			
		}		
	}

	/**
	 * @see GenericAlgebraVisitor#visit(IfThenElse)
	 */
	@Override
	public void visit( IfThenElse conditional ) throws XQueryException
	{
		super.visit( conditional );
		addCastsForCharColumns( conditional );
	}
	
	/**
	 * @see GenericAlgebraVisitor#visit(UnOpSort)
	 */
	@Override
	public void visit( UnOpSort sort ) throws XQueryException
	{
		super.visit( sort );
		addNullSortColumnsToUnOpSort( sort );
		addStringLengthVarCharColsToUnOpSort( sort );
	}
	
	/**
	 * @see GenericAlgebraVisitor#visit(RenameRelation)
	 */
	@Override
	public void visit( RenameRelation relation ) throws XQueryException
	{
		super.visit( relation );
		// Calling the check from here guarantees that the XML query table's father is this
		// RenameRelation, which step (4) of the check relies on.
		checkStringTrailingSpaces( relation );
		// post process context items of XML query tables
        if( relation.getOperand().getExpressionKind() == Expression.XMLQUERYTABLE ) 
        	checkSQSNodesContextItem( relation.getOperand() );
	}
	
	/**
	 * SQL Server-specific argument checks for some functions
	 * @see GenericAlgebraVisitor#visit(XFunction) 
	 */
	@Override
	public void visit( XFunction function ) throws XQueryException
	{		
		int exprKind = function.getExpressionKind(); 
		switch( exprKind )
		{
			case Expression.XF_CONTAINS:
			case Expression.XF_ENDS_WITH:
			case Expression.XF_STARTS_WITH:
			case Expression.XF_STRING_LENGTH:
			case Expression.XF_CONCAT:
			case Expression.XF_LOWER_CASE:
			case Expression.XF_SUB_STRING:
			case Expression.XF_UPPER_CASE:
			case Expression.XF_SUBSTRING_BEFORE:
			case Expression.XF_SUBSTRING_AFTER:		
				// Only the listed string functions have their arguments checked, and this happens
				// before super.visit.
				checkArgumentsSupported( function, 3 );
				// fall through
			default: 
				break;
		}	
		
		super.visit( function ); 
	}

	/**
	 * Sql Server-specific type tests
	 * @see GenericAlgebraVisitor#needCastToVarchartIfThenElse(Expression, Expression)
	 */
	@Override
	protected boolean needCastToVarchartIfThenElse( Expression exprToCast, Expression unionedWithExpr ) throws XQueryException
	{
		JdbcType exprToCastType = exprToCast.getJdbcType();
		JdbcType unionedWithExprType = unionedWithExpr.getJdbcType();
		
		// Two fixed-length types need a cast when the precision to cast is non-positive or the
		// precisions differ. For example, char(5) with char(10) gives true, and char(10) with
		// char(10) gives false.
		if( exprToCastType.isFixedCharacterLength()
				&& unionedWithExprType.isFixedCharacterLength()
				&& ( exprToCastType.getPrecision() <= 0 
						|| exprToCastType.getPrecision() != unionedWithExprType.getPrecision() ) )
			return true;
		
		// Only on major version 8 does a fixed-length type unioned with a variable-length one also
		// need a cast.
		if( _session.databaseMajor == 8 
				&& (exprToCastType.isFixedCharacterLength()
					&& unionedWithExprType.isVariableCharacterLength()) )
			return true;
		
		return false;
	}

	/**
	 * From version 9 on the generic test is used; older versions cast referred fixed-length
	 * character items without an original id
	 * @see GenericAlgebraVisitor#needCastForBinOpMergeItem
	 */
	@Override
	protected boolean needCastForBinOpMergeItem( RenameItem item, int infoOfItem ) throws XQueryException
	{
		if( _session.databaseMajor >= 9 )
			return super.needCastForBinOpMergeItem( item, infoOfItem );
		
		// All three conditions must hold: no original id, bit 0x10 set in infoOfItem, and a
		// fixed-length operand. For example, 0x12 & 0x10 is 0x10, so 0x12 qualifies, while 0x02
		// does not.
		if( item.getOriginalIdQName() == null && (infoOfItem & 0x10) == 0x10 
				&& item.getOperand().getJdbcType().isFixedCharacterLength() )
			return true;
		
		return false;
	}
	
}
