/*
 * Represents an SQL function call known only by its name and argument list, serialized as written.
 * The constructor passes the arguments to XFunction, then sets the escape flag, then the name.
 * setFunctionName reads both the flag and the arguments to classify the call into a built-in id
 * that getBuiltInFunctionId exposes. Escape calls, empty argument lists and unrecognized names
 * keep NONE.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * The difference between XFunction and SqlGenericFunction is that, SqlGenericFunction does not know
 * anything about semantics. All SqlGenericFunction knows is the way to serialize, i.e. every thing which
 * can be written as a Function with XQuery can be constructed. Known built-in functions are recognized
 * by name and argument count and get an id, see getBuiltInFunctionId().
 */
public class DfSqlGenericFunction extends XFunction
{
   public static final int NONE = -1; //default value
   public static final int SQS_QUERY_1ARG = 1;
   public static final int SQS_QUERY_2ARG = 2;
   public static final int SQS_VALUE = 3;
   public static final int SQS_EXIST = 4;
   public static final int ORA_XMLQUERY_1ARG = 6;
   public static final int ORA_XMLQUERY_2ARGS = 7;
   public static final int DB2_XMLQUERY_1ARG = 8;
   public static final int DB2_XMLQUERY_3ARGS = 9;
   public static final int DB2_XMLQUERY_NARGS = 10;
   public static final int DB2_XMLPARSE = 11;
   public static final int DB2_XMLCAST = 12;
   public static final int DB2_YEAR = 13;

  /**
   * whether this function is a JDBC escape call
   */
   private boolean _jdbcEscapeFunction = false;

  /**
   * the name of the function to be generated
   */
   private String _functionName = null;

   /**
    * Assigned only inside setFunctionName, which is private and runs once from the constructor, so
    * the id is fixed for the object's life.
    */
   private int _builtInFunctionId = NONE;

   public DfSqlGenericFunction(final String sqlFunctionName, final List arguments)
   {
	   this(sqlFunctionName,arguments,false);
   }

   public DfSqlGenericFunction(final String sqlFunctionName, final List arguments, final boolean jdbcEscapeFunction)
   {
     // The function id handed to XFunction is NONE; the recognized id is kept in
     // _builtInFunctionId instead.
     super(NONE, arguments);
     // Must run before setFunctionName, which reads the flag; swapping the two calls would
     // classify escape calls as built-ins.
     setJdbcEscapeFunction(jdbcEscapeFunction);
     setFunctionName(sqlFunctionName);
   }

   public void setJdbcEscapeFunction(final boolean jdbcEscapeFunction)
   {
     _jdbcEscapeFunction = jdbcEscapeFunction;
   }

   public boolean isJdbcEscapeFunction()
   {
     return _jdbcEscapeFunction;
   }

   public int getBuiltInFunctionId()
   {
     return _builtInFunctionId;
   }
 
   public String getFunctionName()
   {
     return _functionName;
   }

   private void setFunctionName(final String functionName)
   {
     assert functionName!=null;
     _functionName = functionName;
     if(_jdbcEscapeFunction==false)
     {
     	// Null or empty arguments leave the id at NONE for every name, including db2-xmlparse and
     	// YEAR.
     	if(_arguments!=null && !_arguments.isEmpty())
     	{
     	  final int nrOfArgs = _arguments.size();
          // Names are compared case-sensitively, so sqs-value with three arguments is recognized,
          // but SQS-VALUE or year is not.
          if(_functionName.equals("sqs-value") && nrOfArgs==3)
          {
          	_builtInFunctionId = SQS_VALUE;
          }
          else if(_functionName.equals("sqs-exist") && nrOfArgs==2)
          {
          	_builtInFunctionId = SQS_EXIST;
          }
          else if(_functionName.equals("sqs-query"))
		  {
            // Only one or two arguments map to an id; sqs-query with three arguments stays NONE.
            switch(nrOfArgs)
            {
               case 1: _builtInFunctionId = SQS_QUERY_1ARG;
            	 	   	break;
               case 2: _builtInFunctionId = SQS_QUERY_2ARG;
            			break;
               default: break;
            }
          }
          else if(_functionName.equals("ora-xmlquery"))
          {
            switch(nrOfArgs)
            {
              case 1: _builtInFunctionId = ORA_XMLQUERY_1ARG;
            	  		break;
              // Any count other than one, including five, maps to the two-argument id.
              default: _builtInFunctionId = ORA_XMLQUERY_2ARGS;
              			break;
            }
          }
		  else if( _functionName.equals("db2-xmlquery"))
		  {
			switch(nrOfArgs)
		    {
		      case 1: _builtInFunctionId = DB2_XMLQUERY_1ARG;
		      			break;
		      case 3:_builtInFunctionId = DB2_XMLQUERY_3ARGS;
		      			break;
				// Counts other than 1 and 3 land here, so db2-xmlquery with 2 or 4 arguments gives
				// DB2_XMLQUERY_NARGS.
				default:_builtInFunctionId = DB2_XMLQUERY_NARGS;
							break;
		    }
		 	
		  }
		  else if( _functionName.equals("db2-xmlparse"))
		  {
			// Recognized for any non-zero argument count.
			_builtInFunctionId = DB2_XMLPARSE;
		  }
		  else if( _functionName.equals("db2-xmlcast"))
		  {
			_builtInFunctionId = DB2_XMLCAST;
		  }
		  else if(_functionName.equals("YEAR")) 
		  {
		    	_builtInFunctionId = DB2_YEAR;
		  }
     	}
     }
    }

	public int getExpressionKind()
	{
		return 132;
	}
  
	//=============================================
	// methods from expression that are overwritten
	//=============================================
	public void accept(final SqlFragment dummy, final GenerateSqlVisitor visitor) throws XQueryException
	{
	  visitor.visit(dummy, this);
	}

	public void accept(final AlgebraVisitor visitor) throws XQueryException
	{
		visitor.visit(this);
    }
}

// End DfSqlGenericFunction.java
