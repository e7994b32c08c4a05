package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The Algebra Get All Variables Streamed helper calculates the set of variables
 * that are bound to the result of XStream Algebras by iterating the whole XStream Algebra.
 */
public class AlgebraGetAllVariablesStreamed
{
  /**
   * Calculates all streamed variables of a XStream Algebra, i.e. the variables that are 
   * bound to the result of XStream Algebras.
   * 
   * @param algebra
   *          a XStream Algebra
   * @return set of all streamed variables
   * @throws XQueryException
   *            from underlying Algebra Analysis
   */
  public static Set getAllVariablesStreamed(Algebra algebra)
      throws XQueryException
  {
    assert algebra != null;
    assert algebra.getRoot() != null;

    // The root is only traversed when the algebra has stream sources.
    XOperator root = algebra.getRoot();

    // Case 1: Bound to result of XStream Algebras...
    if (algebra.getNrOfStreamSources() > 0)
    {
      // A fresh visitor holds the result set for exactly one traversal.
      AlgebraGetAllVariablesStreamedVisitor visitor =
          new AlgebraGetAllVariablesStreamedVisitor();

      Set allVariablesStreamed = visitor.getAllVariablesStreamed(root);

      return allVariablesStreamed;
    }
    // Case 2: ...or set to empty set
    else
    {
      // A shared immutable set is returned here, so callers must not add to the result.
      return Collections.EMPTY_SET;
    }
  }
  
  /**
   * The Algebra Get All Variables Streamed Visitor does the real work of the helper
   */
  private static class AlgebraGetAllVariablesStreamedVisitor extends
      AlgebraPreOrderVisitor
  {
    // Holds the result.
    private Set allVariablesStreamed;

    /**
     * Calculates all streamed variables of a XStream Algebra.
     * 
     * @param root
     *          the root of a XStream Algebra
     * @return set of all streamed variables
     * @throws XQueryException
     *            from underlying Algebra Analysis
     */
    private Set getAllVariablesStreamed(XOperator root) throws XQueryException
    {
      assert root != null;

      // A new set per call, so results of earlier traversals never leak into this one.
      allVariablesStreamed = new HashSet(); 
     
      // Start traversal
      root.accept(this);

      return allVariablesStreamed;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(XSource)
     */
    public void visit(XSource operator) throws XQueryException
    {
      // Bound to result of this SOURCE iff it is a Stream Source.
      SourceId sourceId = operator.getSourceId();
      // Non-stream sources contribute no variables.
      if (sourceId.isStream())
      {
        // Case 1: Only one variable is declared at this SOURCE.
        if (operator.getAllDeclaredVariables().size() == 1)
        {
          // The only declared variable is Streamed. 
          String variable = 
            (String) operator.getAllDeclaredVariables().iterator().next();
          assert variable != null;
          // Each streamed variable may be added only once; the same name coming from two stream
          // sources trips this assertion.
          boolean isAdded = this.allVariablesStreamed.add(variable);
          assert isAdded == true;
        }
        // Case 2: More than one variable was declared inside the Stream Source.
        else
        {
          // A stream source with several declared variables is expected to hold a FLWOR
          // expression; any other expression fails this cast.
          FLWORExpr expression = (FLWORExpr) operator.getExpression();
          
          // The variable declared last is Streamed. We assume that the last variable 
          // declared for a stream source is returned... 
          ExpressionList variables = expression.getVariables();
          int size = variables.size();
          // Requires at least one declared variable. The last one is taken as the source's result.
          VarDecl varDecl = (VarDecl) variables.get(size -1);
          assert varDecl != null;
          String variable = varDecl.getName().getLocalPart();
          assert variable != null;
          boolean isAdded = this.allVariablesStreamed.add(variable);
          assert isAdded == true;
        }
      } 
      
    } // visit(XSource)
    
  } // AlgebraGetAllVariablesStreamedVisitor
  
} // AlgebraGetAllVariablesStreamed
