/*
 * Static helpers for algebra trees: copies of expression lists, ArrayList factories, left-nested
 * AND chains and a search for XML query sources. Alongside them is createCast, which needs session
 * settings. createCast either pushes a cast into existing projects, changing them in place, or
 * wraps the input in a new XfCast. On the wrapping path it uses hasXMLQuery to decide whether the
 * XML query's built-in functions must be checked first. For that check it may wrap an XML query
 * table attribute in a DfXMLQuery.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AlgebraTools
{
  //----------------------------------------------------------------------
  private final ExtractorSession _session;

  //----------------------------------------------------------------------
  public AlgebraTools(ExtractorSession session)
  {
    assert session != null;
    _session = session;
  }

  //----------------------------------------------------------------------
  public static List cloneExprList(Collection coll) throws XQueryException
  {
    // Null in gives null out; otherwise each element is replaced by its cloneExpression result, in
    // the same order.
    List retVal = null;
    
    if (null == coll) 
    {
      return null;
    }
    
    assert coll instanceof ArrayList;
    retVal = new ArrayList(coll.size());

    Iterator iter = coll.iterator();
    while (iter.hasNext())
    {
      Expression obj = (Expression)iter.next();
      retVal.add(obj.cloneExpression());
    }
    return retVal;
  }

  //----------------------------------------------------------------------
  public static List cloneExprList(Collection coll, Map clonedExprs) throws XQueryException
  {
    List retVal = null;
    
    if (null == coll) 
    {
      return null;
    }
    
    assert coll instanceof ArrayList;
    retVal = new ArrayList(coll.size());

    Iterator iter = coll.iterator();
    while (iter.hasNext())
    {
      Expression obj = (Expression)iter.next();
      // The same clonedExprs map instance is handed to every element's clone call.
      retVal.add(obj.cloneExpression(clonedExprs));
    }
    return retVal;
  }

  //----------------------------------------------------------------------
  // factory methods to construct lists
  //----------------------------------------------------------------------
  static public List CreateList()
  {
    return new ArrayList();
  }

  //----------------------------------------------------------------------
  public static List CreateList(Collection collection)
  {
    // Copies the elements into a new ArrayList, so later changes to one list do not affect the
    // other.
    return new ArrayList(collection);
  }

  //----------------------------------------------------------------------
  static public List CreateList(int size)
  {
    return new ArrayList(size);
  }

  //----------------------------------------------------------------------
  static public List CreateList(Object obj)
  {
    // Sized to the exact element count, like the two- and three-element versions.
    List list = CreateList(1);
    list.add(obj);
    return list;
  }

  //----------------------------------------------------------------------
  public static List CreateList(Object obj1, Object obj2)
  {
    List list = CreateList(2);
    list.add(obj1);
    list.add(obj2);
    return list;
  }
  
  //----------------------------------------------------------------------
  public static List CreateList(Object obj1, Object obj2, Object obj3)
  {
    List list = CreateList(3);
    list.add(obj1);
    list.add(obj2);
    list.add(obj3);
    return list;
  }

  //----------------------------------------------------------------------
  public Expression createCast(Expression inputExpression, int sqlType)
      throws XQueryException
  {
    assert inputExpression != null;
    Expression retVal = null;
    boolean tryToInline = _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_INLINE_CAST_FUNCTIONS);

    // Aggregates are inlined only when databaseType is not 5; plain projects are inlined whenever
    // the option is on.
    if (tryToInline 
         && (
             (_session.databaseType != 5  && inputExpression.getExpressionKind() == Expression.UN_OP_AGGREGATE)
             || inputExpression.getExpressionKind() == Expression.UN_OP_PROJECT))
    {
      // Inline the jdbc type if possible and create only one rename/project
      RenameItem firstItem = 
        (RenameItem)((UnOpProject)inputExpression).getItemList().get(0);
      // The recursive call casts the first item's operand, which may itself be a project and be
      // inlined again. The item's own JDBC type is then cleared, and the same project object is
      // returned, modified in place.
      firstItem.setOperand(createCast(firstItem.getOperand(), sqlType));
      firstItem.setJdbcType(null);
      retVal = inputExpression;
    }
    else if (tryToInline  && inputExpression.getExpressionKind() == Expression.BIN_OP_MERGE)
    {
      // Inline the jdbc type for all Multiple Results and create only one rename/project
      List unOpProjectList = ((BinOpMerge)inputExpression).getAllUnOpProjects();
      int maxI = unOpProjectList.size();
      // Each project goes through the inlining branch above, so every branch of the merge receives
      // the same cast.
      for (int i = 0; i < maxI; i++) 
      {
        // No need to store it again because everything is done via
        // reference
        createCast((UnOpProject)unOpProjectList.get(i), sqlType);
      }
      retVal = inputExpression;
    }
    else
    {      
      // Applies only when databaseType is 2 and the major version is below 11.
      if (hasXMLQuery(inputExpression) && _session.databaseType == 2 && _session.databaseMajor < 11) 
      {
        if (inputExpression.getExpressionKind() == Expression.DF_XMLQUERY)
        {
          // Check the built-in functions used by the query
          XMLQuery.CheckQueryBuiltInFunction(_session, ((DfXMLQuery)inputExpression).getXQuery(), BuiltInFunctions.FN_DATA);
        }
        else if (inputExpression.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION && ((AttributeExpression)inputExpression).getUnderlyingExpr().getExpressionKind() == Expression.XMLQUERYTABLE_ATTRIBUTE)
        {
          // The attribute is wrapped in a DfXMLQuery whose module is the single variable nrm, with
          // the attribute and a literal nrm as arguments, so the check runs on a query. The
          // wrapped form then becomes the cast's operand.
          Expression nrm = new LitGeneric("nrm");
          inputExpression = new DfXMLQuery(
              new MainModule(null, null, new VarName(new QName("nrm"))), 
                             CreateList(inputExpression, nrm)); 
          XMLQuery.CheckQueryBuiltInFunction(_session, ((DfXMLQuery)inputExpression).getXQuery(), BuiltInFunctions.FN_DATA);
        }
      }
      // sqlType 16 == BOOLEAN, -7 == BIT
      if (hasXMLQuery(inputExpression) 
                && (sqlType == 16 || sqlType == -7)) 
      {
        // If the earlier block already wrapped the attribute, the input is now a DF_XMLQUERY and
        // only this first branch runs, so wrapping never nests.
        if (inputExpression.getExpressionKind() == Expression.DF_XMLQUERY)
        {
          // Check the built-in functions used by the query
          XMLQuery.CheckQueryBuiltInFunction(_session, ((DfXMLQuery)inputExpression).getXQuery(), BuiltInFunctions.XS_BOOLEAN);
        }
        else if (inputExpression.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION && ((AttributeExpression)inputExpression).getUnderlyingExpr().getExpressionKind() == Expression.XMLQUERYTABLE_ATTRIBUTE)
        {
          Expression nrm = new LitGeneric("nrm");
          inputExpression = new DfXMLQuery(
              new MainModule(null, null, new VarName(new QName("nrm"))), 
                             CreateList(inputExpression, nrm)); 
          XMLQuery.CheckQueryBuiltInFunction(_session, ((DfXMLQuery)inputExpression).getXQuery(), BuiltInFunctions.XS_BOOLEAN);
        }
      }
      // The input, wrapped or not, is cast to the requested JDBC type in a new node.
      retVal = new XfCast(inputExpression,  new JdbcType(sqlType));
    }
    return retVal;
  }

  //----------------------------------------------------------------------
  static public Expression createAndOfList(List expressionList)
  {
    assert expressionList != null;
    assert expressionList.isEmpty() == false;
    // A single element is returned unwrapped; an empty list fails the assertion.
    if (expressionList.size() == 1)
    {
      return (Expression)expressionList.get(0);
    }
    BinOpBoolean andExpr = 
        new BinOpBoolean(Constants.AND,
                         (Expression)expressionList.get(0), 
                         (Expression)expressionList.get(1));
    int maxI = expressionList.size();
    // Builds a left-nested chain, so [a, b, c, d] becomes AND(AND(AND(a, b), c), d).
    for (int i = 2; i < maxI; i++)
    {
      andExpr = new BinOpBoolean(Constants.AND,
                                 andExpr, 
                                 (Expression)expressionList.get(i));
    }
    return andExpr;
  }

  //----------------------------------------------------------------------
  static public boolean hasXMLQuery(Expression expr) throws XQueryException
  {
    // Unwraps attribute expressions and projects iteratively until another kind is reached; a
    // project is followed only through its first item's operand.
    boolean changed = true;
    while (changed == true) 
    {
      switch (expr.getExpressionKind()) 
      {
        case Expression.ATTRIBUTE_EXPRESSION:
          expr = ((AttributeExpression)expr).getUnderlyingExpr();
          break;
             
        case Expression.UN_OP_PROJECT:
          expr = ((RenameItem)((UnOpProject)expr).getFirstAttribute()).getOperand();
          break;
             
        case Expression.BIN_OP_MERGE:
          // A merge answers true if any of its projects leads to an XML query, checked
          // recursively.
          List projects = ((BinOpMerge)expr).getAllUnOpProjects();
          int maxI = projects.size();
          for (int i = 0; i < maxI; i++) 
          {
            if (hasXMLQuery((Expression)projects.get(i)) == true)
            {
              return true;
            }
          }
          return false;
             
        default:
          changed = false;
          break;
      }
    }
      
    // After unwrapping, only an XML query table attribute or a DfXMLQuery counts. For example, a
    // project whose first item is an attribute over an XML query table attribute yields true.
    if (expr.getExpressionKind() == Expression.XMLQUERYTABLE_ATTRIBUTE)
    {
      return true;
    }
    else if (expr.getExpressionKind() == Expression.DF_XMLQUERY)
    {
      return true;
    }
    return false;
  }
}
