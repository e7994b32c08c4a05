/*
 * Builds algebra nodes for JDBC escape functions, each identified by an integer id whose SQL name
 * is looked up in DefaultSqlProfile when getFunctionName is called. Callers normally use the
 * static factories: CONCAT and the list form of IFNULL construct a node directly, while the others
 * go through CreateFunction. CreateFunction asks inlineFunction whether to push the call inside an
 * operand that is a projection, returning that projection, or else wraps the operands in a new
 * JdbcEscape.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.extractor.sqlprofile.DefaultSqlProfile;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/*
 * This base class is for the use of JDBC Escape functions. i.e in Sql they are called
 * ellefen-sql-jdbc: IFNULL ( arg1 , arg2 ) 
 * The value of the attribute jdbcEscape maps to one of the JDBC function ids; the function
 * name is then ellefen-sql-jdbc:<name>.
 * The value mapping for the ids can be found in DefaultSqlProfile.java in the 
 * extractor/sqlprofile directory
 */

public class JdbcEscape extends XFunction{ 

	/**
	 * the jdbc escape function id
	 */
	private int _jdbcEscape;

    public JdbcEscape(final int jdbcEscape, final Expression arg0) {
      // The XFunction id is -1 for all four constructors; the escape id is kept in _jdbcEscape.
      super(-1, arg0);
      setJdbcEscape(jdbcEscape);
    }

    public JdbcEscape(final int jdbcEscape, final Expression arg0, final Expression arg1) {
      super(-1, arg0, arg1);
      setJdbcEscape(jdbcEscape);
    }

    public JdbcEscape(final int jdbcEscape, final Expression arg0, final Expression arg1, final Expression arg2) {
      super(-1, arg0, arg1, arg2);
      setJdbcEscape(jdbcEscape);
    }

    public JdbcEscape(final int jdbcEscape, final List argList) {
      super(-1, argList);
      setJdbcEscape(jdbcEscape);
    }

	public int getExpressionKind() {
	    return 123;
	}

	public String getFunctionName() {
	  // The prefix is fixed and the suffix depends on the id, so calling setJdbcEscape after
	  // construction changes the generated name.
	  return "ellefen-sql-jdbc:" + DefaultSqlProfile.GetJdbcFunctionName(_jdbcEscape); 
	}

	//=============================================
	// methods from expression that are overwritten
	//=============================================
	public void accept(final SqlFragment dummy, final GenerateSqlVisitor visitor) throws XQueryException {
	  visitor.visit(dummy, this);
	}

	public void accept(final AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
    }

	public int getJdbcEscape() {
	  return _jdbcEscape;
	}
	
	public void setJdbcEscape(final int jdbcEscape) {
	  _jdbcEscape = jdbcEscape;
	}
	
	public static Expression CONCAT ( final Expression expr0, final Expression expr1 ){
    // Built directly with id 4 rather than through CreateFunction, so no inline check runs.
    return new JdbcEscape(4, expr0, expr1);
	}

	public static Expression IFNULL ( final List expressionList ){
		// The list form uses id 1, like the two-argument IFNULL below, but passes the whole list
		// as its arguments.
		return new JdbcEscape(1,expressionList);
	}

	public static Expression RIGHT ( final Expression expr0, final Expression expr1 ){
    return CreateFunction(5, expr0, expr1);
	}

	public static Expression LOCATE ( final Expression expr0, final Expression expr1 ){
    return CreateFunction(7, expr0, expr1);
	}

	public static Expression LEFT ( final Expression expr0, final Expression expr1 ){
    return CreateFunction(6, expr0, expr1);
	}

	public static Expression SUBSTRING ( final Expression expr0, final Expression expr1 ){
    return CreateFunction(8, expr0, expr1);
	}

	/**
	 * Uses the same id 8 as the two-argument form; the third operand is one more argument.
	 */
	public static Expression SUBSTRING ( final Expression expr0, final Expression expr1, final Expression expr2 ){
    return CreateFunction(8, expr0, expr1, expr2);
	}

	public static Expression ROUND ( final Expression expr0, final Expression expr1 ){
		return CreateFunction(28, expr0, expr1);
	}

	public static Expression IFNULL ( final Expression expr0, final Expression expr1 ){
		return CreateFunction(1, expr0, expr1);
	}

	public static Expression REPLACE ( final Expression expr0, final Expression expr1, final Expression expr2 ){
		return CreateFunction(9, expr0, expr1, expr2);
	}

	public static Expression LENGTH ( final Expression expr0 ){
		return CreateFunction(26, expr0);
	}

	public static Expression FLOOR ( final Expression expr0 ){
		return CreateFunction(23, expr0);
	}

	public static Expression LCASE ( final Expression expr0 ){
		return CreateFunction(2, expr0);
	}

	public static Expression UCASE ( final Expression expr0 ){
		return CreateFunction(3, expr0);
	}

	public static Expression SIGN ( final Expression expr0 ){
		return CreateFunction(27, expr0);
	}
	private static boolean inlineFunction( final int jdbcEscape)
    {
      // Every case, including ids 4 and 1, returns false, so CreateFunction falls through to a new
      // JdbcEscape for any id.
      switch(jdbcEscape)
      {
        case 4:
        case 1: return false;
        default: return false;
      }  
    }

    /**
     * For one operand: if inlining applies and the operand is a projection, the JDBC type of the
     * projection and of its first RenameItem is cleared, the function is applied recursively to
     * that item's operand, and the projection is returned instead of a new node.
     */
    private static Expression CreateFunction(final int jdbcEscape, final Expression expr0)
    {
      // The cast chain expects the projection's item list to begin with a RenameItem; any other
      // first item would throw ClassCastException.
      if( inlineFunction(jdbcEscape) && expr0.getExpressionKind() == Expression.UN_OP_PROJECT)
      {
        //UNOPPROJECT of Rename-type
          expr0.setJdbcType( null );

          ( (RenameItem) ((UnOpProject)expr0).getItemList().get(0) ).setJdbcType( null );
          ( (RenameItem) ((UnOpProject)expr0).getItemList().get(0) ).setOperand(
                    CreateFunction(jdbcEscape, ( (RenameItem) ((UnOpProject)expr0).getItemList().get(0) ).getOperand() ) );
          return expr0;
      }
      return new JdbcEscape(jdbcEscape, expr0);
    }

    /**
     * Operands are checked in order, and only the first projection found is rewritten; the other
     * operand goes unchanged into the recursive call. For example, with expr0 plain and expr1 a
     * projection, the result is expr1, whose first item's operand is replaced by the function of
     * expr0 and that operand.
     */
    private static Expression CreateFunction(final int jdbcEscape, final Expression expr0,final  Expression expr1)
    {
      if( inlineFunction(jdbcEscape) )
      { 
        if ( expr0.getExpressionKind() == Expression.UN_OP_PROJECT) 
        {   
            expr0.setJdbcType( null );
            ( (RenameItem) ((UnOpProject)expr0).getItemList().get(0) ).setJdbcType( null );
            ( (RenameItem) ((UnOpProject)expr0).getItemList().get(0) ).setOperand(
                CreateFunction(jdbcEscape, ( (RenameItem) ((UnOpProject)expr0).getItemList().get(0) ).getOperand(), expr1) );
            return expr0;

        }
        else if ( expr1.getExpressionKind() == Expression.UN_OP_PROJECT) 
        {   
            expr1.setJdbcType( null );
            ( (RenameItem) ((UnOpProject)expr1).getItemList().get(0) ).setJdbcType( null );
            ( (RenameItem) ((UnOpProject)expr1).getItemList().get(0) ).setOperand(
                CreateFunction(jdbcEscape, expr0, ( (RenameItem) ((UnOpProject)expr1).getItemList().get(0) ).getOperand()) ) ;
            return expr1;

        }  
      }
       return new JdbcEscape(jdbcEscape, expr0, expr1);
    }

    /**
     * Applies the same rule to three operands: expr0, then expr1, then expr2 is tested, and the
     * first projection among them takes the call.
     */
    private static Expression CreateFunction(final int jdbcEscape, final Expression expr0, final Expression expr1, final Expression expr2)
    {
      if( inlineFunction(jdbcEscape) )
      { 
        if ( expr0.getExpressionKind() == Expression.UN_OP_PROJECT) 
        {   
            expr0.setJdbcType( null );
            ( (RenameItem) ((UnOpProject)expr0).getItemList().get(0) ).setJdbcType( null );
            ( (RenameItem) ((UnOpProject)expr0).getItemList().get(0) ).setOperand(
                CreateFunction(jdbcEscape, ( (RenameItem) ((UnOpProject)expr0).getItemList().get(0) ).getOperand(), expr1, expr2) );
            return expr0;

        }
        else if ( expr1.getExpressionKind() == Expression.UN_OP_PROJECT) 
        {   
            expr1.setJdbcType( null );
            ( (RenameItem) ((UnOpProject)expr1).getItemList().get(0) ).setJdbcType( null );
            ( (RenameItem) ((UnOpProject)expr1).getItemList().get(0) ).setOperand(
                CreateFunction(jdbcEscape, expr0, ( (RenameItem) ((UnOpProject)expr1).getItemList().get(0) ).getOperand(), expr2) );
            return expr1;

        }
        else if ( expr2.getExpressionKind() == Expression.UN_OP_PROJECT) 
        {   
            expr2.setJdbcType( null );
            ( (RenameItem) ((UnOpProject)expr2).getItemList().get(0) ).setJdbcType( null );
            ( (RenameItem) ((UnOpProject)expr2).getItemList().get(0) ).setOperand(
                CreateFunction(jdbcEscape, expr0, expr1, ( (RenameItem) ((UnOpProject)expr2).getItemList().get(0) ).getOperand()) ) ;
            return expr2;

        }
      }
       return new JdbcEscape(jdbcEscape, expr0, expr1, expr2);
    }

	/**
	 * this method sets the expressions to be in where or not
	 *
	 * @param arg
	 */
  public void setPointersForWhereExpression(final Expression arg){
    // If arg has no father, or its father is not part of a WHERE clause, this node is marked only
    // when SqlUtil.isWhereWithDate accepts arg; otherwise arg itself is marked as part of the
    // WHERE.
    if(arg.getFather() == null || arg.getFather().isPartOfWhere== false){
      if(SqlUtil.isWhereWithDate(arg)) {
        setPartOfWhere(true);
      }
      return;
    }
    else {
      arg.setPartOfWhere(true);
      return;
    }
  }
}

// End JdbcEscape.java
