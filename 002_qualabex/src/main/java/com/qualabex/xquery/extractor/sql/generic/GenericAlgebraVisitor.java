package com.qualabex.xquery.extractor.sql.generic;

import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.AlgebraTypeVisitor;
import com.qualabex.xquery.extractor.algebra.DefaultCompleteVisitor;
import com.qualabex.xquery.extractor.algebra.GenerateAlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpCompare;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.DummyTable;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.ExpressionList;
import com.qualabex.xquery.extractor.algebra.nodes.FunAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.IfThenElse;
import com.qualabex.xquery.extractor.algebra.nodes.LitBoolean;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.SortSpecification;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpChange;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpExists;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpSort;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfStringLength;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public abstract class GenericAlgebraVisitor extends DefaultCompleteVisitor{

	/**
	 * Stays null until setPragmas is called; the trailing-space helpers and the exists visit
	 * dereference it without a check.
	 */
	protected ExtractorPragma		_pragmas				= null;
	protected ExtractorSession		_session				= null;
	/**
	 * Types the nodes the rewrites create; it must be set before any visit or helper that inserts
	 * a cast or a new sort key.
	 */
	protected AlgebraTypeVisitor	_algebraTypeVisitor		= null;
	
	
	public GenericAlgebraVisitor( ExtractorSession session ){
		_session = session;
	}
	
	public final void setPragmas( ExtractorPragma pragmas ) {
		_pragmas = pragmas;
	}

	public final void setAlgebraTypeVisitor( AlgebraTypeVisitor algebraTypeVisitor ){
		_algebraTypeVisitor = algebraTypeVisitor;
	}
	
	
	
	/**
	 * Wraps bind markers in a cast where the database needs an explicit type.
	 */
	@Override
	public final void visit( BindMarker arg ) throws XQueryException{
		// When the marker has no father, none of the branches below applies and the marker only
		// goes on to the default visit.
		Expression father = arg.getFather();
		
		// With this profile option every marker gets a cast unless its father is already a cast to
		// the marker's own type code, so a second visit doesn't stack casts.
		if( _session.sqlProfile.getBoolean( SqlProfileConfig.OPTION_SQL_USE_CASTS_AROUND_BINDMARKERS ) ){	
			if( father != null && (father.getExpressionKind() != Expression.XF_CAST
					|| ((XfCast)father).getTargetType().getCode() != arg.getJdbcTypeCode()) ){
				JdbcType code = arg.getJdbcType();
				// fixed length types are cast to their variable length counterparts
				switch(code.getCode()){
					// Example: a marker with code 1 under a comparison is wrapped in a cast to
					// code 12; codes -2 and 3001 become -3 and 3002, and any other code is cast to
					// itself.
					case -2:
						code = new JdbcType(-3);
						break;
					case 1:
						code = new JdbcType(12);
						break;
					case 3001:
						code = new JdbcType(3002);
						break;
				}
				Expression newExpr = new XfCast(arg, code);
				// The new cast is typed only after it is in the tree; unlike the branches below,
				// this branch does not return, so the marker under the cast is still visited by
				// super.
				father.replaceChild(arg, newExpr);
				_algebraTypeVisitor.typeTreeNewExpressionsOnly(newExpr);
			}
		}
		else if( father != null && father.getExpressionKind() == Expression.RENAME_ITEM ){
			if ( GenericSqlVisitor.isTopProject( father.getFather() ) ) {
				switch( arg.getJdbcTypeCode() ){
				case 2 :
				case 3 :
					Expression newExpr = new XfCast(arg, new JdbcType( arg.getJdbcTypeCode() ));
					father.replaceChild( arg, newExpr );
					_algebraTypeVisitor.typeTreeNewExpressionsOnly( newExpr );
					// Returning skips super.visit once the marker has been wrapped.
					return;
				}
			}
		}
		else if( father != null && father.getExpressionKind() == Expression.DF_XMLQUERY ){
			// Under an XMLQUERY call, database type 2 casts every marker, and database type 1
			// casts only markers with code 4000; each cast keeps the marker's own type code.
			if( _session.databaseType == 2 ||
					(_session.databaseType == 1 && arg.getJdbcTypeCode() == 4000) ){
				Expression newExpr = new XfCast(arg, new JdbcType( arg.getJdbcTypeCode() ));
				father.replaceChild( arg, newExpr );
				_algebraTypeVisitor.typeTreeNewExpressionsOnly( newExpr );
				return;
			}
		}		
		// Reached when no branch returned early, including after the cast inserted by the option
		// branch.
		super.visit( arg );
	}
	
	
	@Override
	public void visit( BinOpMerge arg ) throws XQueryException{
		// Children are visited first so that the union's branches are already rewritten when null
		// columns are inspected.
		super.visit( arg );
		if( _session.sqlProfile.getBoolean( SqlProfileConfig.OPTION_SQL_USE_CASTS_AROUND_NULLS ) )
			addCastsForNullColumns( arg );
	}
	
	
	/**
	 * Turns operand into a variable-length string. An existing cast to code 1 or 3001 is
	 * retargeted in place; anything else is wrapped in a new cast whose father must be non-null.
	 */
	protected final void addCastToVarChar( Expression operand ) throws XQueryException{
		if( operand.getExpressionKind() == Expression.XF_CAST && ((XfCast)operand).getTargetType().getCode() == 1 ){
			((XfCast)operand).setTargetType( new JdbcType( 12 ) );
			// Clearing the stored type makes the type visitor compute it again from the new target
			// instead of keeping the old one.
			operand.setJdbcType( null );
			_algebraTypeVisitor.typeTreeNewExpressionsOnly( operand );
		}
		else if( operand.getExpressionKind() == Expression.XF_CAST && ((XfCast)operand).getTargetType().getCode() == 3001 ){
			((XfCast)operand).setTargetType( new JdbcType( 3002 ) );
			operand.setJdbcType( null );
			_algebraTypeVisitor.typeTreeNewExpressionsOnly( operand );
		}
		else{
			Expression father = operand.getFather();
			// The N-character-set flag of the current type picks the target: 3002 when it is set,
			// 12 otherwise.
			int newType = operand.getJdbcType().isNCharacterSet() ? 3002 : 12;
			Expression newOperand = _session._algebraTools.createCast( operand, newType );
			// The cast is typed before it replaces operand under father.
			_algebraTypeVisitor.typeTreeNewExpressionsOnly( newOperand );
			father.replaceChild( operand, newOperand );
		}
	}
	
	
	
	/**
	 * Casts the branches of an IF THEN ELSE to a variable length character type
	 * when trailing spaces are significant.
	 */
	protected final void addCastsForCharColumns( IfThenElse arg ) throws XQueryException{
		// Trailing spaces are ignored, so fixed and variable length branches compare alike and no
		// cast is needed.
		if( _pragmas.ignoreTrailingSpaces() )
			return;
		
		Expression thenExpr = arg.getThen();
		Expression elseExpr = arg.getElse();
		if( needCastToVarchartIfThenElse( thenExpr, elseExpr ) ){
			addCastToVarChar( thenExpr );
			// The IF node's type depends on its branches, so it is cleared and recomputed after a
			// branch changes.
			arg.setJdbcType( null );
			_algebraTypeVisitor.typeTreeNewExpressionsOnly( arg );
			thenExpr = arg.getThen();
		}

		// The else branch is tested against the current then branch, which may already be the cast
		// added above.
		if( needCastToVarchartIfThenElse( elseExpr, arg.getThen() ) ){
			addCastToVarChar( elseExpr );
			arg.setJdbcType( null );
			_algebraTypeVisitor.typeTreeNewExpressionsOnly( arg );
		}
	}

	/**
	 * Must be overridden by databases that call addCastsForCharColumns( IfThenElse ).
	 */
	protected boolean needCastToVarchartIfThenElse( Expression exprToCast, Expression unionedWithExpr )
	throws XQueryException{
		// With assertions disabled this default answers false, so no branch is ever cast.
		assert	false	:	"Function needCastToVarchartIfThenElse must be implemented when db calls addCastsForCharColumns";
		return false;
	}
	
	

	/**
	 * Casts fixed length character items of a union to a variable length character type
	 * when trailing spaces are significant.
	 */
	protected final void addCastsForCharColumns( BinOpMerge arg ) throws XQueryException{
		if( _pragmas.ignoreTrailingSpaces() )
			return;

		// An inner merge whose father is also a merge is skipped; the outer merge handles all
		// projections in one pass.
		if( arg.getFather() == null || arg.getFather().getExpressionKind() != Expression.BIN_OP_MERGE ){
			List unOpProjectList = arg.getAllUnOpProjects();
			// One flag word per column summarises every branch, so each branch is cast by the same
			// rule.
			int inNrOfProjectList[] = getInNrOfProjectLists( unOpProjectList );
			for( int i=0, maxI = unOpProjectList.size(); i<maxI; ++i ){
				UnOpProject unOpProject = (UnOpProject)unOpProjectList.get( i );
				addCastsForCharColumns( unOpProject, inNrOfProjectList );
			}
		}
	}

	/**
	 * Distinct bits of a per-column flag word built by getInNrOfProjectLists and read by
	 * needCastForBinOpMergeItem.
	 */
	protected static final int UnionItem_oneNotNullColumnFound					= 0x1;
	protected static final int UnionItem_moreThenOneNotNullColumnFound			= 0x10;
	protected static final int UnionItem_foundFixedChar							= 0x100;
	protected static final int UnionItem_foundVarchar							= 0x1000;
	protected static final int UnionItem_foundNCharacterSet						= 0x10000;

	/**
	 * Selectors for checkArgumentsSupported; the third rejects every type code that either of the
	 * first two rejects.
	 */
	protected static final int FUNCTION_UNSUPPORTED_CLOB_ARGS				= 1;
	protected static final int FUNCTION_UNSUPPORTED_LONG_ARGS				= 2;
	protected static final int FUNCTION_UNSUPPORTED_CLOB_OR_LONG_ARGS		= 3;

	/**
	 * The first projection must exist, and every projection needs at least as many items as the
	 * first, since its item count bounds the inner loop.
	 */
	protected final int[] getInNrOfProjectLists( List unOpProjectList ){
		UnOpProject unOpProject = (UnOpProject)unOpProjectList.get( 0 );
		List itemList = unOpProject.getItemList();
		int nrOfItems = itemList.size();
		int inNrOfProjectList[] = new int[nrOfItems];
		for( int i=0, maxI = unOpProjectList.size(); i<maxI; ++i ){
			unOpProject = (UnOpProject)unOpProjectList.get( i );
			itemList = unOpProject.getItemList();
			for( int j=0; j<nrOfItems; ++j ){
				Expression item = (Expression)itemList.get( j );
				if( getRealItem( item ).getExpressionKind() != Expression.LIT_NULL ){
					// The first non-null item in a column sets the single bit and any later one
					// sets the second bit. Example: a column holding a fixed-length item in two
					// branches and NULL in a third ends with 0x1, 0x10 and 0x100 set.
					if( (inNrOfProjectList[j] & UnionItem_oneNotNullColumnFound) != UnionItem_oneNotNullColumnFound )
						inNrOfProjectList[j] |= UnionItem_oneNotNullColumnFound;
					else
						inNrOfProjectList[j] |= UnionItem_moreThenOneNotNullColumnFound;

					// The type of the item itself is tested, not that of the expression below its
					// casts.
					JdbcType jdbcType = item.getJdbcType();
					if( jdbcType.isFixedCharacterLength() )
						inNrOfProjectList[j] |= UnionItem_foundFixedChar;
					else if( jdbcType.isVariableCharacterLength() )
						inNrOfProjectList[j] |= UnionItem_foundVarchar;
					if( jdbcType.isNCharacterSet() )
						inNrOfProjectList[j] |= UnionItem_foundNCharacterSet;
				}
			}
		}
		return inNrOfProjectList;
	}

	/**
	 * Item i of every projection is matched to flag word i, so all branches of the union must list
	 * columns in the same order.
	 */
	private final void addCastsForCharColumns( UnOpProject project, int inNrOfProjectsList[] ) throws XQueryException{
		List itemlist = project.getItemList();
		if( null != itemlist ){
			for( int i=0, maxI = itemlist.size(); i<maxI; ++i ){
				RenameItem origExpr = (RenameItem)itemlist.get( i );
				// Items carrying an original id name and items that are NULL literals below their
				// casts are left unchanged.
				if( origExpr.getOriginalIdQName() == null && getRealItem( origExpr ).getExpressionKind() != Expression.LIT_NULL &&
						needCastForBinOpMergeItem( origExpr, inNrOfProjectsList[i] ) ){
					Expression expr = origExpr.getOperand();
					addCastToVarChar( expr );
				}
			}
		}
	}

	protected boolean needCastForBinOpMergeItem( RenameItem item, int infoOfItem )
	throws XQueryException{
		// A cast is needed only when a column has at least two non-null items, none of them
		// variable-length, and this item is fixed-length; one variable-length item anywhere in the
		// column suppresses every cast in it.
		if( item.getOriginalIdQName() == null && getRealItem( item ).getExpressionKind() != Expression.LIT_NULL &&
				(infoOfItem & UnionItem_moreThenOneNotNullColumnFound) == UnionItem_moreThenOneNotNullColumnFound &&
				(infoOfItem & UnionItem_foundVarchar) != UnionItem_foundVarchar &&
				item.getOperand().getJdbcType().isFixedCharacterLength() ){
			return true;
		}
		return false;
	}

	/**
	 * Adds an extra sort key before each sort specification whose null ordering
	 * the database can't express, so that nulls sort at the requested position.
	 */
	protected final void addNullSortColumnsToUnOpSort( UnOpSort sort ) throws XQueryException{
		// The operand is either a single projection or a union merge; anything else fails the cast
		// in the else branch below.
		Expression	expression	= sort.getOperand();
		List		sortList	= sort.getSortSpecificationList();
		for( int i=0, maxI = sortList.size(); i<maxI; ++i){
			SortSpecification sortSpec = (SortSpecification)sortList.get( i );
			// For a key whose null ordering the database can't honour, a key of 0 for non-null
			// rows and 1 for nulls is inserted before it; ascending order puts the 0 rows first
			// and descending puts the 1 rows first.
			if( GenericSqlVisitor.needNullWeightChange( _session.metadata, sortSpec ) ){
				int extraSortDirection = GenericSqlVisitor.isNullAtStart( sortSpec ) ? Constants.ASCENDING_ORDER : Constants.DESCENDING_ORDER;
				Expression sortExpression = sortSpec.getOperand();
				
				Expression newSortExpression = null;
				// An attribute with no table instance names a column of the projection below, so
				// the 0/1 value is added to that projection and the sort refers to the new column
				// by name.
				if( sortExpression.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION &&
						((AttributeExpression)sortExpression).getTableInstance() == null ){	// not in the base table of a subselect
					Expression extraProjectItem = null;
					if( expression.getExpressionKind() == Expression.UN_OP_PROJECT ){					// a subselect
						extraProjectItem = addSortColumnToProject( (UnOpProject)expression, sortExpression, null );
					} else{
						// Every branch of a union gets the extra column; the later branches reuse
						// the name the first branch produced so the columns line up.
						List projectList = ((BinOpMerge)expression).getAllUnOpProjects();
						extraProjectItem = addSortColumnToProject( (UnOpProject)projectList.get( 0 ), sortExpression, null );
						for( int j=1, maxJ = projectList.size(); j<maxJ; ++j ){
							addSortColumnToProject( (UnOpProject)projectList.get( j ), sortExpression, extraProjectItem );
						}
					}
					newSortExpression = new AttributeExpression( null, extraProjectItem );
				} else {
					Expression notNullPredicate = GenerateAlgebraVisitor.getNotNullPred( sortExpression, false, false );
					assert	(notNullPredicate.getExpressionKind() != Expression.LIT_BOOLEAN);
					// Other keys get the 0/1 test inline; the assertion expects the not-null test
					// not to fold to a constant.
					newSortExpression = new IfThenElse( notNullPredicate, new LitGeneric( 0 ), new LitGeneric( 1 ) );
				}
				SortSpecification newSortSpec = new SortSpecification( newSortExpression, extraSortDirection );
				newSortSpec.setFather( sort );
				// Inserting at i pushes the current key to i+1, so both index and bound move
				// forward to avoid visiting it twice.
				sortList.add( i, newSortSpec );
				++i;
				++maxI;
				_algebraTypeVisitor.typeTreeNewExpressionsOnly( newSortSpec );
			}
			// Every key's null position is reset to the default, including keys that needed no
			// extra column, so no null clause is emitted for them.
			sortSpec.setNullsPosition( Constants.EMPTY_DEFAULT );
		}
	}

	/**
	 * Adds to project a 0/1 column telling whether the item named like sortExpression is null.
	 * With newRenameItem null, the new item gets a generated name and is returned; otherwise it
	 * reuses newRenameItem's name and newRenameItem is returned.
	 */
	protected Expression addSortColumnToProject( UnOpProject project,
			Expression	sortExpression,
			Expression	newRenameItem ) throws XQueryException{
		boolean found = false;
		List projectItemList = project.getItemList();
		// Only the first item whose name matches is used; the assertion at the end expects one to
		// exist.
		for( int i=0, maxI = projectItemList.size(); i<maxI && !found; ++i ){
			Expression projectItem = (Expression)projectItemList.get( i );
			if( projectItem.getName().equals( sortExpression.getName() ) ){
				found = true;
				Expression extraProjectItem = null;
				projectItem = ((RenameItem)projectItem).getOperand();
				Expression notNullPredicate = GenerateAlgebraVisitor.getNotNullPred( projectItem, false, false );
				// A not-null test that folds to a constant gives a constant column: false yields 1
				// and true yields 0.
				if( notNullPredicate.getExpressionKind() == Expression.LIT_BOOLEAN ){
					if( !((LitBoolean)notNullPredicate).getValue() )
						extraProjectItem = new LitGeneric( 1 );
					else
						extraProjectItem = new LitGeneric( 0 );
				} else
					extraProjectItem = new IfThenElse( notNullPredicate, new LitGeneric( 0 ), new LitGeneric( 1 ) );
				if( newRenameItem == null ){
					extraProjectItem = project.addItem( extraProjectItem );
					newRenameItem = extraProjectItem;
				} else{
					// Later union branches must keep the first branch's name, so the rename is
					// built here rather than generated by addItem.
					extraProjectItem = new RenameItem( extraProjectItem, newRenameItem.getName() );
					extraProjectItem = project.addItemWithoutRename( extraProjectItem );
				}
				_algebraTypeVisitor.typeTree( extraProjectItem );
			}
		}
		assert found;
		return newRenameItem;
	}


	/**
	 * Adds an XfStringLength sort key after each variable length string sort key,
	 * for databases where trailing spaces need extra checks.
	 */
	protected final void addStringLengthVarCharColsToUnOpSort( UnOpSort sort ) throws XQueryException{
		if( !_pragmas.extraChecksForTrailingSpaces() )
			return;

		List sortList = sort.getParameterList();
		// Walking backward means the key inserted after position i never shifts a key still
		// waiting to be checked.
		for( int i=sortList.size() - 1; i>=0; --i ){
			SortSpecification currSortExpr = (SortSpecification)sortList.get( i );
			JdbcType jdbcTypeSortExpr = currSortExpr.getJdbcType();
			if( jdbcTypeSortExpr.isString() &&
					(!jdbcTypeSortExpr.isFixedCharacterLength() || jdbcTypeSortExpr.getPrecision() <= 0) ){
				Expression operand = sort.getOperand();
				Expression sortExpression = currSortExpr.getOperand();
				Expression newSortExpression = null;
				// As for null sorting, a key naming a projection column gets a new length column
				// in the projection, and in every branch of a union.
				if( sortExpression.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION &&
						((AttributeExpression)sortExpression).getTableInstance() == null ){	// not in the base table of a subselect
					Expression extraProjectItem = null;
					if( operand.getExpressionKind() == Expression.UN_OP_PROJECT ){					// a subselect
						extraProjectItem = addStringLengthItem( (UnOpProject)operand, sortExpression.getName(), null );
					} else{
						List projectList = ((BinOpMerge)operand).getAllUnOpProjects();
						extraProjectItem = addStringLengthItem( (UnOpProject)projectList.get( 0 ), sortExpression.getName(), null );
						for( int j=1, maxJ = projectList.size(); j<maxJ; ++j ){
							// extraProjectItem comes from the first branch; if that branch lacked
							// the column, addStringLengthItem returned null.
							addStringLengthItem( (UnOpProject)projectList.get( j ), sortExpression.getName(), extraProjectItem.getName() );
						}
					}
					newSortExpression = new AttributeExpression( null, extraProjectItem );
				} else{
					// A NULL literal key gets the constant 0 as its length key.
					if( sortExpression.getExpressionKind() == Expression.LIT_NULL )
						newSortExpression = new LitGeneric( 0 );
					else
						newSortExpression = new XfStringLength( sortExpression.cloneExpression() );
				}

				// The length key keeps the direction of the key it follows, so equal strings that
				// differ only in trailing spaces are ordered by length the same way.
				SortSpecification newSortSpec = new SortSpecification( newSortExpression, currSortExpr.getSortDirection() );
				newSortSpec.setFather( sort );
				// Placing it at i+1 puts the length key directly after its string key.
				if( i < sortList.size() - 1 )
					sortList.add( i + 1, newSortSpec );
				else
					sortList.add( newSortSpec );
				_algebraTypeVisitor.typeTreeNewExpressionsOnly( newSortSpec );
			}
		}
	}

	
	private final Expression addStringLengthItem( UnOpProject project, String exprName, String strLenItemName ) throws XQueryException{
		Expression	retVal	= null;
		// Returns null and adds nothing when the projection has no attribute with that name.
		Expression	item	= project.getAttribute( exprName );
		if( item != null ){
			Expression realItem = getRealItem( item );
			Expression extraItem = null;
			// A NULL item gets the constant 0, so every branch still adds a column at the same
			// position.
			if( realItem.getExpressionKind() == Expression.LIT_NULL )
				extraItem = new LitGeneric( 0 );
			else
				extraItem = new XfStringLength( ((RenameItem)item).getOperand().cloneExpression() );

			// Without a given name the projection generates one; union branches after the first
			// pass the first branch's name.
			if( strLenItemName == null )
				retVal = project.addItem( extraItem );
			else
				retVal = project.addItemWithoutRename( new RenameItem( extraItem, strLenItemName ) );
			_algebraTypeVisitor.typeTreeNewExpressionsOnly( retVal );
		}
		return retVal;
	}

	/**
	 * True only for a projection of exactly one item that is a variable-length string, or a
	 * fixed-length one with no positive precision.
	 */
	private final boolean needLengthTestDistinctValues( UnOpProject project ){
		List itemList = project.getItemList();
		if( itemList.size() == 1 ){
			Expression firstItem = (Expression)itemList.get( 0 );
			JdbcType jdbcTypeFirstItem = firstItem.getJdbcType();
			if( jdbcTypeFirstItem.isString() &&
					(!jdbcTypeFirstItem.isFixedCharacterLength() || jdbcTypeFirstItem.getPrecision() <= 0) ){
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends the length of the single projected item. The generated name is returned only when
	 * name is null; with a name given, the item takes that name and null is returned.
	 */
	private final String addStringLengthFirstItem( UnOpProject project, String name ) throws XQueryException{
		String retVal = null;
		List itemList = project.getItemList();
		assert	(itemList.size() == 1);
		Expression firstItem = (Expression)itemList.get( 0 );
		Expression extraItem = new XfStringLength( ((RenameItem)firstItem).getOperand().cloneExpression() );
		if( name == null ){
			extraItem = project.addItem( extraItem );
			retVal = extraItem.getName();
		} else	// In an union
			extraItem = project.addItemWithoutRename( new RenameItem( extraItem, name ) );
		_algebraTypeVisitor.typeTreeNewExpressionsOnly( extraItem );
		return retVal;
	}

	protected final void checkStringTrailingSpaces( RenameRelation arg ) throws XQueryException{
		//	Additional column added that contains length of first select item
		//	is needed for distinct and union distinct
		if( !_pragmas.extraChecksForTrailingSpaces() )
			return;

		Expression operand = arg.getOperand();
		// Only a distinct union or a distinct projection directly below the relation gets the
		// length column; any other operand is left unchanged.
		switch( operand.getExpressionKind() ){
		case Expression.BIN_OP_MERGE:
			BinOpMerge binOpMerge = (BinOpMerge)operand;
			// The first projection decides for the whole union, and its generated column name is
			// reused by every later branch.
			if( binOpMerge.getDistinct() && needLengthTestDistinctValues( binOpMerge.getFirstUnOpProject() ) ){
				List unOpProjectList = binOpMerge.getAllUnOpProjects();
				String lengthItemName = null;
				for( int i=0, maxI = unOpProjectList.size(); i<maxI; ++i ){
					UnOpProject currProj = (UnOpProject)unOpProjectList.get( i );
					if( i==0 )
						lengthItemName = addStringLengthFirstItem( currProj, null );
					else
						addStringLengthFirstItem( currProj, lengthItemName );
				}
			}
			break;
		case Expression.UN_OP_PROJECT:
			UnOpProject project = (UnOpProject)operand;
			if( project.getDistinct() && needLengthTestDistinctValues( project ) )
				addStringLengthFirstItem( project, null );
			break;
		default:
			break;
		}
	}


	/**
	 * Returns the expression below a rename item and any casts.
	 */
	protected final Expression getRealItem( Expression expr ){
		// Strips at most one rename item, then any chain of casts. Example:
		// rename(cast(cast(NULL))) gives the NULL literal.
		if( expr.getExpressionKind() == Expression.RENAME_ITEM )
			expr = ((RenameItem)expr).getOperand();

		while( expr.getExpressionKind() == Expression.XF_CAST )
			expr = ((XfCast)expr).getExpression();
		return expr;
	}


	/**
	 * Casts null items of a union to the type of the first non-null item
	 * in the same column.
	 */
	protected final void addCastsForNullColumns( BinOpMerge arg ) throws XQueryException{
		// As with the char casts, an inner merge under another merge is skipped and the outer
		// merge covers all branches.
		if( arg.getFather() == null || arg.getFather().getExpressionKind() != Expression.BIN_OP_MERGE ){
			List unOpProjectList = arg.getAllUnOpProjects();
			int itemListSize = ((UnOpProject)unOpProjectList.get( 0 )).getItemList().size();
			Expression[] nonNullItems = new Expression[itemListSize];
			int found = 0;
			boolean foundNullItem = false;
			// The first non-null operand of each column is kept; the scan stops early once every
			// column has one.
			for( int i=0, maxI=unOpProjectList.size(); i<maxI && found < itemListSize; ++i ){
				UnOpProject unOpProject = (UnOpProject)unOpProjectList.get( i );
				List itemList = unOpProject.getItemList();
				for( int j=0; j<itemListSize; ++j ){
					Expression item = (Expression)itemList.get( j );
					// Each item is assumed to be a rename item, and the LIT_NULL test sees its
					// direct operand, so an already-cast NULL counts as non-null.
					item = ((RenameItem)item).getOperand();
					if( item.getExpressionKind() != Expression.LIT_NULL && nonNullItems[j] == null ){
						nonNullItems[j] = item;
						++found;
						// Despite its name, this flag records that some non-null item was found;
						// when every item is NULL the second pass is skipped.
						foundNullItem	= true;
					}
				}
			}
			if( foundNullItem ){
				int projectCount = unOpProjectList.size();
				for( int i=0; i<projectCount; ++i ){
					UnOpProject unOpProject = (UnOpProject)unOpProjectList.get( i );
					List itemList = unOpProject.getItemList();
					for( int j=0; j<itemListSize; ++j ){
						RenameItem origItem = (RenameItem)itemList.get( j );
						Expression item = origItem.getOperand();
						// Example: branches (NULL, 'a') and (5, NULL) give nonNullItems [5, 'a'],
						// so the first NULL is cast to the type of 5 and the second to the type of
						// 'a'. A column that is NULL in every branch stays uncast.
						if( item.getExpressionKind() == Expression.LIT_NULL && nonNullItems[j] != null ){
							item = new XfCast( item, needCastForNullColumn( nonNullItems[j] ) );
							origItem.setOperand( item );
							// The cast is set as the rename item's new operand before it is typed.
							_algebraTypeVisitor.typeTreeNewExpressionsOnly( item );
						}
					}
				}
			}
		}
	}

	/**
	 * Used in addCastsForNullColumns.
	 * 
	 * @param nonNullItem
	 * @return	the jdbcType of the null Item
	 * @throws XQueryException
	 */
	protected JdbcType needCastForNullColumn( Expression nonNullItem ) throws XQueryException{
		// The caller only passes a non-null item found for the same column.
		assert	nonNullItem != null;
		JdbcType jdbcType = nonNullItem.getJdbcType();
		int type = jdbcType.getMappedType();
		// With the profile option, mapped types 1 and 3001 yield 12 and 3002; any other type
		// returns the item's own JdbcType object.
		if( type == 1 && _session.sqlProfile.getBoolean( SqlProfileConfig.OPTION_CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION ) ){
			return new JdbcType( 12 );
		}
		if( type == 3001 && _session.sqlProfile.getBoolean( SqlProfileConfig.OPTION_CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION ) ){
			return new JdbcType( 3002 );
		}
		return jdbcType;
	}


	
	/**
	 * Throws on the first argument whose mapped type is listed for unsupportedCase; a selector
	 * other than the three constants accepts every argument, as does a null argument list.
	 */
	protected final void checkArgumentsSupported( XFunction function, int unsupportedCase )
	throws XQueryException{
		List argList = function.getArguments();
		if( argList != null ){
			for( int i=0, maxI = argList.size(); i<maxI; ++i ){
				Expression arg = (Expression)argList.get( i );
				JdbcType type = arg.getJdbcType();
				switch( unsupportedCase ){
				// Rejects mapped types 2005 and 3004.
				case FUNCTION_UNSUPPORTED_CLOB_ARGS:
					switch( type.getMappedType() ){
					case 2005:
					case 3004:
						throwExceptionUnsupportedType( function, arg, type );
						break;
					}
					break;
				// Rejects mapped types -1 and 3003.
				case FUNCTION_UNSUPPORTED_LONG_ARGS:
					switch( type.getMappedType() ){
					case -1:
					case 3003:
						throwExceptionUnsupportedType(function, arg, type );
						break;
					}
					break;
				// Rejects all four codes of the two cases above.
				case FUNCTION_UNSUPPORTED_CLOB_OR_LONG_ARGS:
					switch( type.getMappedType() ){
					case -1:
					case 2005:
					case 3003:
					case 3004:
						throwExceptionUnsupportedType( function, arg, type );
						break;
					}
					break;
				}
			}
		}
	}
	
	private final void throwExceptionUnsupportedType( XFunction function, Expression arg, JdbcType type )
	throws XQueryException{
		com.qualabex.xquery.expr.Expression xExpr = arg.getXExpression();
		// Line and column are -1 when the argument has no source expression to report.
		Integer errorLine	= new Integer(	(xExpr == null)	?	-1	:	xExpr.getLineNumber() );
		Integer errorColumn	= new Integer(	(xExpr == null)	?	-1	:	xExpr.getColumnNumber() );
		String functionName = function.getFunctionName();
		// The message takes line, column, type name and function name in that order.
		throw new XQueryException(
				"EX9005",
				ExtractorMessage.Messages,
				new	Object[]{ errorLine, errorColumn, type.getTypeName(), functionName } );
	}
	
	
	
	@Override
	public void visit( UnOpChange arg ) throws XQueryException{
		// The children are visited before the null values are cast.
		super.visit( arg );
		
		if( _session.sqlProfile.getBoolean( SqlProfileConfig.OPTION_SQL_USE_CASTS_AROUND_NULLS ) ){
			// the parameter list holds pairs of target columns and values
			List exprList = arg.getParameterList();
			// Pairs are read two at a time, so the parameter list must have an even length.
			for( int i = 0, maxI = exprList.size(); i < maxI; i += 2 ){
				Expression cols = (Expression)exprList.get( i );
				Expression vals = (Expression)exprList.get( i + 1 );
				checkNull( cols, vals );
			}
		}
	}

	
	@Override
	public void visit( UnOpExists exists ) throws XQueryException{
		super.visit( exists );
		
		// depending on the pragma, exists is rewritten into a count comparison
		boolean rewriteExists = false;
		switch( _pragmas.rewriteExistsIntoCount() ){
		case 1:
			rewriteExists = true;
			break;
		case 3:
			Expression parent = exists.getFather();
			Expression ancestor = parent;
			// The walk starts at the father and climbs until a matching ancestor is found or the
			// root is passed.
			while( ancestor != null && !rewriteExists ){
				switch( ancestor.getExpressionKind() ){
				case Expression.IF_THEN_ELSE:
				case Expression.XF_CAST:
					rewriteExists = true;
					break;
				default:
					ancestor = ancestor.getFather();
				}
			}
			break;
		}
		if( rewriteExists ){
			Expression father = exists.getFather();
			// The comparison takes the exists node's place under the same father; the assertion
			// expects that father to accept the replacement.
			Expression compare = changeExists2Compare( exists );
			boolean replaced = father.replaceChild( exists, compare );
			assert replaced;
		}
	}

	protected Expression changeExists2Compare( UnOpExists exists ) throws XQueryException{
		Expression operand = exists.getOperand();
		switch( operand.getExpressionKind() ){
		case Expression.BIN_OP_MERGE:
			List projectList = ((BinOpMerge)operand).getAllUnOpProjects();
			Expression test = null;
			for( int i = 0, maxI = projectList.size(); i < maxI; i++ ){
				// Each union branch becomes its own count test. Example: exists over two branches
				// gives (count1 > 0) OR (count2 > 0), while not exists gives (count1 = 0) AND
				// (count2 = 0).
				Expression currTest = changeExists2Compare( (UnOpProject)projectList.get( i ), exists.getNot() ) ;
				if( test == null )
					test = currTest;
				else
					test = new BinOpBoolean( exists.getNot() ? Constants.AND : Constants.OR, test, currTest );
			}
			// The combined boolean tree is typed once after all branches are joined.
			_algebraTypeVisitor.typeTreeNewExpressionsOnly( test );
			return test;
		case Expression.UN_OP_PROJECT:
			return changeExists2Compare( (UnOpProject)operand, exists.getNot() );
		default:
			// Only merges and projections are expected below an exists; with assertions disabled
			// null is returned and the father's replaceChild receives it.
			assert	false;
			return null;
		}
	}

	/**
	 * Rewrites project in place: its first item becomes a count of that item's old operand, and
	 * the projection itself becomes the left side of the comparison. Items after the first are
	 * left as they are.
	 */
	protected Expression changeExists2Compare( UnOpProject project, boolean notFlag ) throws XQueryException{
		List itemList = project.getItemList();
		Expression item = (Expression)itemList.get( 0 );
		assert	 item.getExpressionKind() == Expression.RENAME_ITEM;
		RenameItem itemRename = (RenameItem)item;

		FunAggregate count = new FunAggregate( Constants.COUNT, itemRename.getOperand(), false );
		itemRename.setJdbcType( null );	// the datatype for count(*) is not the datatype for column ...
		itemRename.setOperand( count );
		_algebraTypeVisitor.typeTreeNewExpressionsOnly( itemRename );

		// exists ==> count(...) <> 0  ::  not exists ==> count(...) == 0
		BinOpCompare compare = new BinOpCompare( notFlag ? Constants.EQ_COMPOP : Constants.GT_COMPOP,
				project, 
				new LitGeneric( 0 ) );
		_algebraTypeVisitor.typeTreeNewExpressionsOnly( compare );
		return compare;
	}



	/**
	 * Recursively casts NULL values to the type of their target column; other value kinds are left
	 * unchanged and nothing here is typed.
	 */
	private final void checkNull( Expression col, Expression val ){
		if( val.getExpressionKind() == Expression.RENAME_ITEM )
			val = ((RenameItem)val).getOperand();

		switch( val.getExpressionKind() ){
		case Expression.LIT_NULL:
			// The NULL is replaced under its own father, which may be a rename item rather than
			// the pair's list.
			val.getFather().replaceChild( val, new XfCast( val, col.getJdbcType() ) );
			break;
		case Expression.UN_OP_PROJECT:
			// An expression list of columns is matched to the projection's parameters by position,
			// so the two lists must have the same length.
			if( col.getExpressionKind() == Expression.EXPRESSION_LIST ){
				// insert into table( a, b, c ) values (1,2,3)
				List	colList = ((ExpressionList)col).getExprList();
				List 	valList	= ((UnOpProject)val).getParameterList();
				for( int i = 0, maxI = valList.size(); i < maxI; i++ ){
					checkNull( (Expression)colList.get( i ), (Expression)valList.get( i ) );
				}
			} else{
				// insert into table (a) values (null)
				UnOpProject project = (UnOpProject)val;
				assert	(project.getParameterList().size() == 1);
				// A single column takes the only parameter of the projection.
				checkNull( col, (Expression)project.getParameterList().get( 0 ) );
			}
			break;
		}
	}


	/*
	 * Moves the values of an UnOpChange into a subselect when they contain subqueries
	 */
	protected final void upOpChangeNoSubselectInValues( UnOpChange arg ) throws XQueryException{
		boolean keepInValues = true;

		// The rewrite happens only when the first target is a single column and some target or
		// value contains a subquery.
		if( ((Expression)arg.getParameterList().get( 0 )).getExpressionKind() != Expression.EXPRESSION_LIST &&
				!supportsNoSubqueriesInsertList( arg.getParameterList() ) ){
			keepInValues = false;
		}

		if( !keepInValues ){
			List argList = arg.getParameterList();

			// list of targets
			ExpressionList cols = new ExpressionList( argList.size()/2 );
			Expression subselect;	// build the subselect
			// A single pair whose value is already a relation keeps that relation as the
			// subselect.
			if( argList.size() == 2 && Expression.IsRelation( (Expression)argList.get( 1 ) ) ){
				cols.addExpression( (Expression)argList.get( 0 ) );
				subselect = (Expression)argList.get( 1 );
			} else{
				// Otherwise the values become the items of a projection over a dummy table.
				// Example: pairs (a, 1) and (b, subquery) give columns (a, b) and a select of 1
				// and the subquery.
				UnOpProject project = new UnOpProject( new DummyTable(), Expression.GetMapper( arg.getRoot() ).getGenerationContext() );
				for( int i = 0, maxI = argList.size(); i < maxI; i += 2 ){
					cols.addExpression( (Expression)argList.get( i ) );
					project.addItem( (Expression)argList.get( i + 1 ) );
				}
				subselect = project;
			}
			// replace the old column/value pairs by the single new pair
			argList.clear();
			// The cleared list then holds a single pair of the column list and the subselect.
			arg.addValuePair( cols, subselect );
			// The change node is cleared and retyped, since its pairs were replaced.
			arg.setJdbcType( null );
			_algebraTypeVisitor.typeTreeNewExpressionsOnly( arg );
		}
	}
	
	/**
	 * True only when no element contains a subquery; an empty list gives true.
	 */
	protected final boolean supportsNoSubqueriesInsertList( List exprList ) throws XQueryException{
		for( int i=0, maxI = exprList.size(); i<maxI; ++i ){
			if( Expression.ContainsSubQry( (Expression)exprList.get( i ) ) ){
				return false;
			}
		}
		return true;
	}




}
