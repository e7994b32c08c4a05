package com.qualabex.xquery.extractor;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.metadata.Attribute;
import com.qualabex.xquery.extractor.metadata.TableCollectionMetaData;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Walks the expression once, from the constructor. It adds TableInfo entries to the given
 * collection and records table bindings per variable in the given map.
 */
class FindTables extends AllExpressionVisitor
{
	/**
	 * The table or collections corresponding to this expression.
	 */
	private final Collection _tableActions;

	/**
	 * Maps variable keys to the TableInfo of the table bound to that variable.
	 */
	private final HashMap _varToTableActions;

	private final ExtractorConnection _con;

	/**
	 * Creates a new instance of FindTables for the expression expr as
	 * specified by the context con.
	 * 
	 * @param con The context in which to compute the table of the expression.
	 * @param expr Expression for which to compute the table.
	 * @exception XQueryException If an error occured.
	 */
	FindTables(ExtractorConnection con, HashMap varToTableActions, Collection tableActions, Expression expr) throws XQueryException
	{
		assert (con != null);
		assert (varToTableActions != null);
		assert (expr != null);

		_varToTableActions = varToTableActions;
		_tableActions = tableActions;
		_con = con;
		
		expr.accept(this);
	} // constructor

	private String getLiteralStrChars(Expression expr)
	{
		// literal expression of string type
		assert (expr.getExpressionKind() == Expression.LITERAL);
		// Callers must pass string literals. Anything else fails the assertions or the cast.
		assert (((Literal)expr).getType() == Literal.STRING);

		return ((Literal)expr).getCharacters();
	}
	
	public void visit(VarName expression) throws XQueryException
	{
		prePostFunction.fPre(expression);
	
		VarDecl varDecl = expression.getVariableDeclaration();

		// For VarNames referencing for (iterating) variables we do nothing.
		// For VarNames referencing let variables we pass through to
		// the VarDecl to collect the tables of the let variable.
		if (varDecl.isLet())
		{
			// Let bindings are collected at each reference, not at their declaration.
			varDecl.accept(this);
		}

		prePostFunction.fPost(expression);
	} //visit ( VarName )



	public void visit(FLWORExpr flwor) throws XQueryException
	{
		prePostFunction.fPre(flwor);

		ExpressionList exprList = flwor.getVariables();
		int maxI = exprList.size();
		for (int i = 0; i < maxI; i++)
		{
			VarDecl varDecl = (VarDecl) exprList.get(i);
			// Only for bindings are visited here. Let bindings are reached through VarName.
			if (varDecl.isLet() == false)
			{
				varDecl.accept(this);
			}
		}

		// Runs after the bindings, so col and keyval calls can find their variable's table in the
		// map.
		processFLWORWhereClause(flwor);

		processFLWORReturnExpr(flwor);

		prePostFunction.fPost(flwor);
	}


	public void visit(FunctionCall expression) throws XQueryException
	{
		int builtInFunction = expression.getBuiltInFunction();

		switch (builtInFunction)
		{
			case BuiltInFunctions.ELLEFEN_SQL_DELETE: // delete from table
			case BuiltInFunctions.ELLEFEN_SQL_UPDATE: // update table
			{
				//Process all arguments of the function exclude the first one
				ExpressionList argList = expression.getArguments();
				int maxI = argList.size();
				// Argument 0 is the keyval call and is handled below.
				for ( int i = 1 ; i < maxI; i ++)
				{
					argList.get(i).accept(this);
				}
				
				FunctionCall saKeyVal = (FunctionCall)expression.getArguments().get(0);
				assert(saKeyVal.getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL));
				VarName varName = (VarName)saKeyVal.getArguments().get(0);
				
				TableInfo tableInfo = (TableInfo)_varToTableActions.get(varName.getName().getValueKey());
				assert(tableInfo != null);
				// The variable must have been bound earlier by a table call, which sets action 1.
				assert(((tableInfo._action & 1) == 1));
				// The stored entry is replaced by the object cloneTableInfo returns, and only that
				// object gets the new action. The instance in _varToTableActions is not touched by
				// addAction here.
				_tableActions.remove(tableInfo);
				tableInfo = tableInfo.cloneTableInfo();
				
				if (builtInFunction == BuiltInFunctions.ELLEFEN_SQL_UPDATE)
				{
					tableInfo.addAction(16);
					// Update table has to have updated columns
					for (int i = 1 ; i < expression.getArguments().size() ; i+=2)
					{
						tableInfo.addUpdateColumn(getLiteralStrChars(expression.getArguments().get(i)));
					}
				}
				else
				{
					tableInfo.addAction(256);
				}
				
				_tableActions.add(tableInfo);
				break;
			}
			case BuiltInFunctions.ELLEFEN_SQL_INSERT: // insert into collection
			{
				Collection table = _con.getSession().metadata.getCollectionMetaData(getLiteralStrChars(expression.getArguments().get(0)));
				// Takes the first entry of the collection metadata; an empty collection throws
				// here.
				TableInfo tableInfo = new TableInfo((TableCollectionMetaData)table.iterator().next(), 4096);
				_tableActions.add(tableInfo);

				ExpressionList argList = expression.getArguments();
				int maxI = argList.size();
				for ( int i = 1 ; i < maxI; i ++)
				{
					argList.get(i).accept(this);
				}
				break;
			}
			default:
			{
				if (expression.getName().equalsIgnorePrefix(SqlConstants.QN_TABLE))
				{

					// A table call must sit directly under a VarDecl; its table is mapped under
					// that variable's key.
					VarDecl varDecl = (VarDecl) expression.getParent();

					TableCollectionMetaData table = _con.getSession().metadata.getDatabaseTable(
						getLiteralStrChars(expression.getArguments().get(0)),
						getLiteralStrChars(expression.getArguments().get(1)),
						getLiteralStrChars(expression.getArguments().get(2)));
					TableInfo tableInfo = new TableInfo(table, 1);
					_tableActions.add(tableInfo);
					_varToTableActions.put(varDecl.getName().getValueKey(), tableInfo);
				}
				else if (expression.getName().equalsIgnorePrefix(SqlConstants.QN_COL))
				{
					TableInfo ti = (TableInfo)_varToTableActions.get(((VarName)(expression.getArguments().get(0))).getValueKey());
					ti.addReadColumn(getLiteralStrChars(expression.getArguments().get(1)));
				}
				else if (expression.getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL))
				{
					//Add the read columns to the table
					TableInfo ti = (TableInfo)_varToTableActions.get(((VarName)(expression.getArguments().get(0))).getValueKey());
					// keyval on a variable without a table binding adds nothing.
					if (ti != null)
					{
						List keysInMetaData = ti.getTable().getKeys();
						if (! keysInMetaData.isEmpty())
						{
							int maxI = keysInMetaData.size();
							for (int i = 0 ; i < maxI; i ++)
							{ 
								Attribute keyAttributeInMetadata = (Attribute)keysInMetaData.get(i);
								ti.addReadColumn(keyAttributeInMetadata.getColumnName());
							}
						}
						else
						{
							// Without key columns in the metadata, the row is marked locked
							// instead.
							ti.setLockedRow();
						}
					}
				}
				// Arguments of the other calls are visited here. The three cases above visit their
				// own arguments instead.
				super.visit(expression);

				break;
			}

		}
	}
	
}
