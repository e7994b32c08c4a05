/*
 * Computes quantifiers for the operators of an algebra tree and, on request, passes each bound
 * variable's static type down to the variable references in later operator expressions. The static
 * entry point hands the algebra to a fresh visitor, which walks from the root. Each visit method
 * first runs the inherited traversal and then asks the operator to calculate its own quantifiers.
 * With setXQTypeVarNames on, the visitor keeps a name-to-XQType map. Binding operators fill it as
 * they are visited, and expressions, XReturn and XUngroup read it, so a variable's binding
 * operator must be visited before its users. A second visitor walks a single expression and copies
 * types from that map onto its VarName nodes.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AlgebraCalculateQuantifiers {

  /**
   * The class has only static members, and the private constructor keeps it from being
   * instantiated.
   */
  private AlgebraCalculateQuantifiers ( ) {
  }
  
  /**
   * Passing stopAtLabeledSubtree as true stops the walk at an XProject that carries source info:
   * that operator's declared variable types are recorded instead of running the inherited
   * traversal for it. setXQTypeVarNames turns on the type map and the typing of variable
   * references. A new visitor per call keeps map contents from carrying over between calls.
   */
  public static void calculateQuantifiers ( final Algebra algebra, 
                                            final boolean stopAtLabeledSubtree, 
                                            final boolean setXQTypeVarNames ) throws XQueryException {
    assert algebra != null;
    AlgebraCalculateQuantifiersVisitor visitor = new AlgebraCalculateQuantifiersVisitor ( );
    visitor.calculateQuantifiers ( algebra, stopAtLabeledSubtree, setXQTypeVarNames );
  }

  /**
   * A pre-order visitor whose visit methods each compute one operator's quantifiers. Its state
   * lives in fields set by calculateQuantifiers, so an instance serves a single run.
   */
  private static class AlgebraCalculateQuantifiersVisitor extends AlgebraPreOrderVisitor {
    
    private Algebra algebra;
    /**
     * Maps a variable name (String) to its XQType. Entries are added as binding operators are
     * visited, and a later put for the same name replaces the earlier type.
     */
    private Map variableToXQTypeMapping;
    private boolean setXQTypeVarNames;
    /**
     * Names of variables bound by a void XLet, XRename or XSource. XUngroup checks its source
     * variable against this set.
     */
    private Set allVariablesVoid;

    private void calculateQuantifiers ( final Algebra algebra, 
                                        final boolean stopAtLabeledSubtree, 
                                        final boolean setXQTypeVarNames ) throws XQueryException {
      assert algebra != null;
      assert algebra.getRoot() != null;
      this.algebra = algebra;
      this.variableToXQTypeMapping = new HashMap ( );
      // stopAtLabeledSubtree is not declared here but inherited; among the methods here, only the
      // XProject visit reads it.
      this.stopAtLabeledSubtree = stopAtLabeledSubtree;
      this.setXQTypeVarNames = setXQTypeVarNames;
      this.allVariablesVoid = new HashSet ( );
      final XOperator root = this.algebra.getRoot();
      root.accept ( this );
    }
    
    /**
     * The declaration operator must not be void. After its quantifiers are computed, each declared
     * variable's target type is recorded so that later operators can resolve references to
     * declared variables.
     */
    public void visit ( final XDeclare operator ) throws XQueryException {
      assert !operator.isVoid();
      super.visit ( operator );
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        final Iterator variables = operator.getVariables().values().iterator();
        while ( variables.hasNext() ) {
          final XDeclare.Var var = ( XDeclare.Var ) variables.next();
          this.variableToXQTypeMapping.put ( var.getTargetVariable(), var.getXQTypeTargetVariable() );
        }
      }
    }
    
    /**
     * The join condition is typed only when it exists and refers to variables, and it is typed
     * before the join's quantifiers are computed. Nothing is added to the map for a join.
     */
    public void visit ( final XDJoin operator ) throws XQueryException {
      super.visit ( operator );
      if ( this.setXQTypeVarNames ) {
        if ( ( ( operator.getExpression() != null ) && 
               ( !operator.getExpressionVariables().isEmpty() ) ) ) {
          setXQTypeVarName ( operator.getExpression() );
        }
      }
      operator.calculateQuantifiers ( this.algebra );
    }

    /**
     * The expression is typed before calculateQuantifiers runs, and the target variable's type is
     * recorded only after it. XFunction, XIf and XTag use the same order.
     */
    public void visit ( final XEvaluate operator ) throws XQueryException {
      super.visit ( operator );
      if ( this.setXQTypeVarNames ) {
        if ( !operator.getExpressionVariables().isEmpty() ) {
          setXQTypeVarName ( operator.getExpression() );
        }
      }
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        this.variableToXQTypeMapping.put ( operator.getTargetVariable(), operator.getXQTypeTargetVariable() );
      }
    }

    /**
     * XEvery records only its target variable; its expression is not typed here.
     */
    public void visit ( final XEvery operator ) throws XQueryException {
      super.visit ( operator );
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        this.variableToXQTypeMapping.put ( operator.getTargetVariable(), operator.getXQTypeTargetVariable() );
      }
    }

    public void visit ( final XFunction operator ) throws XQueryException {
      super.visit ( operator );
      if ( this.setXQTypeVarNames ) {
        if ( !operator.getExpressionVariables().isEmpty() ) {
          setXQTypeVarName ( operator.getExpression() );
        }
      }
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        this.variableToXQTypeMapping.put ( operator.getTargetVariable(), operator.getXQTypeTargetVariable() );
      }
    }

    /**
     * Unlike the other operators, the XIf condition is typed without first checking that it refers
     * to any variable. The map must therefore already be non-empty, or the expression visitor's
     * assertion fails.
     */
    public void visit ( final XIf operator ) throws XQueryException {
      super.visit ( operator );
      if ( this.setXQTypeVarNames ) {
        setXQTypeVarName ( operator.getExpression() );
      }
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        this.variableToXQTypeMapping.put ( operator.getTargetVariable(), operator.getXQTypeTargetVariable() );
      }
    }
    
    public void visit ( final XJoin operator ) throws XQueryException {
      super.visit ( operator );
      if ( this.setXQTypeVarNames ) {
        if ( ( ( operator.getExpression() != null ) && 
               ( !operator.getExpressionVariables().isEmpty() ) ) ) {
          setXQTypeVarName ( operator.getExpression() );
        }
      }
      operator.calculateQuantifiers ( this.algebra );
    }

    /**
     * A void let binds an empty-sequence type instead of asking the operator for its type, and its
     * variable is also recorded as void for XUngroup.
     */
    public void visit ( final XLet operator ) throws XQueryException {
      super.visit ( operator );
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        final XQType xqtypeTargetVariable = operator.isVoid() ? XQType.createEmpty() : operator.getXQTypeTargetVariable();
        this.variableToXQTypeMapping.put ( operator.getTargetVariable(), xqtypeTargetVariable );
        if ( operator.isVoid() ) {
          this.allVariablesVoid.add ( operator.getTargetVariable() );
        }
      }
    }

    /**
     * With assertions enabled, reaching an XOuterJoin is an error. With them disabled, the method
     * returns without traversing or computing quantifiers for this node.
     */
    public void visit ( final XOuterJoin operator ) throws XQueryException {
      assert false;
    }
    
    /**
     * When stopping at a labeled subtree, the inherited traversal is skipped and the project's own
     * declared-variable types are put into the map directly. In both branches the project's
     * quantifiers are computed afterwards.
     */
    public void visit ( final XProject operator ) throws XQueryException {
      final SourceInfo sourceInfo = operator.getSourceInfo();
      if ( ( sourceInfo != null ) && this.stopAtLabeledSubtree ) {
        if ( this.setXQTypeVarNames ) {
          final Iterator it = operator.getAllDeclaredVariables().iterator();
          while ( it.hasNext() ) {
            final String variable = ( String ) it.next();
            this.variableToXQTypeMapping.put ( variable, operator.getXQTypeVariable ( variable ) );
          }
        }
      } else {
        super.visit ( operator );
      }
      operator.calculateQuantifiers ( this.algebra );
    }

    /**
     * Besides the target variable, an optional positional variable is recorded. When the rename is
     * void, the target gets an empty type and every variable it declares is marked void, not only
     * the target.
     */
    public void visit ( final XRename operator ) throws XQueryException {
      super.visit ( operator );
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        final XQType xqtypeTargetVariable = operator.isVoid() ? XQType.createEmpty() : operator.getXQTypeTargetVariable();
        this.variableToXQTypeMapping.put ( operator.getTargetVariable(), xqtypeTargetVariable );
        if ( operator.hasPositionalVariable() ) {
          this.variableToXQTypeMapping.put ( operator.getPositionalVariable(), operator.getXQTypePositionalVariable() );
        }
        if ( operator.isVoid() ) {
          this.allVariablesVoid.addAll ( operator.getAllDeclaredVariables() );
        }
      }
    }

    /**
     * With typing on, the quantifiers come from the type already recorded for the returned
     * variable, so the operator binding it must have been visited earlier in the walk. Without
     * typing, the algebra is used as for the other operators.
     */
    public void visit ( final XReturn operator ) throws XQueryException {
      super.visit ( operator );
      if ( this.setXQTypeVarNames ) {
        final XQType xqtype = ( XQType ) this.variableToXQTypeMapping.get ( operator.getTargetVariable() );
        assert xqtype != null;
        operator.calculateQuantifiers ( xqtype );
      } else {
        operator.calculateQuantifiers ( this.algebra );
      }
    }

    public void visit ( final XSequence operator ) throws XQueryException {
      super.visit ( operator );
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        this.variableToXQTypeMapping.put ( operator.getTargetVariable(), operator.getXQTypeTargetVariable() );
      }
    }

    /**
     * Here the expression is typed after calculateQuantifiers, the reverse of the order used by
     * XEvaluate; XSort does the same.
     */
    public void visit ( final XSelect operator ) throws XQueryException {
      super.visit ( operator );
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        if ( !operator.getExpressionVariables().isEmpty() ) {
          setXQTypeVarName ( operator.getExpression() );
        }
      }
    }

    public void visit ( final XSome operator ) throws XQueryException {
      super.visit ( operator );
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        this.variableToXQTypeMapping.put ( operator.getTargetVariable(), operator.getXQTypeTargetVariable() );
      }
    }

    /**
     * A source without a target variable records every declared variable with its own type, while
     * one with a target records only that target. Either way, a void source marks all of its
     * declared variables void.
     */
    public void visit ( final XSource operator ) throws XQueryException {
      super.visit ( operator );
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        if ( !operator.hasTargetVariable() ) {
          final Iterator it = operator.allDeclaredVariables.iterator();
          while ( it.hasNext() ) {
            final String variable = ( String ) it.next();
            assert variable != null;
            final XQType xqtype = operator.getXQTypeVariable ( variable );
            assert xqtype != null;
            this.variableToXQTypeMapping.put ( variable, xqtype );
          }
        } else {
          this.variableToXQTypeMapping.put ( operator.getTargetVariable(), operator.getXQTypeTargetVariable() );
        }
        if ( operator.isVoid() ) {
          this.allVariablesVoid.addAll ( operator.getAllDeclaredVariables() );
        }
      }
    }

    public void visit ( final XSort operator ) throws XQueryException {
      super.visit ( operator );
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        if ( !operator.getExpressionVariables().isEmpty() ) {
          setXQTypeVarName ( operator.getExpression() );
        }
      }
    }

    public void visit ( final XTag operator ) throws XQueryException {
      super.visit ( operator );
      if ( this.setXQTypeVarNames ) {
        if ( !operator.getExpressionVariables().isEmpty() ) {
          setXQTypeVarName ( operator.getExpression() );
        }
      }
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        this.variableToXQTypeMapping.put ( operator.getTargetVariable(), operator.getXQTypeTargetVariable() );
      }
    }

    public void visit ( final XTransform operator ) throws XQueryException {
      super.visit ( operator );
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        this.variableToXQTypeMapping.put ( operator.getTargetVariable(), operator.getXQTypeTargetVariable() );
      }
    }

    /**
     * The quantifiers come from the source variable's recorded type and from whether that variable
     * was marked void. If nothing was recorded, the lookup yields null, which is passed on as it
     * is. The ungrouped target's type is then recorded.
     */
    public void visit ( final XUngroup operator ) throws XQueryException {
      super.visit ( operator );
      if ( this.setXQTypeVarNames ) {
        final XQType xqtype = ( XQType ) this.variableToXQTypeMapping.get ( operator.getSourceVariable() );
        final boolean isVoid = this.allVariablesVoid.contains ( operator.getSourceVariable() );
        operator.calculateQuantifiers ( xqtype, isVoid );
        this.variableToXQTypeMapping.put ( operator.getTargetVariable(), operator.getXQTypeTargetVariable() );
      } else {
        operator.calculateQuantifiers ( this.algebra );
      }
    }

    public void visit ( final XUpdate operator ) throws XQueryException {
      super.visit ( operator );
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        this.variableToXQTypeMapping.put ( operator.getTargetVariable(), operator.getXQTypeTargetVariable() );
      }
    }
    
    /**
     * The inherited traversal is not used. The input child is visited first and the window's
     * quantifiers are computed. The target and each present start and end variable, up to nine
     * entries, are recorded before the condition subtrees are visited, so operators in those
     * subtrees find the window variables in the map.
     */
    public void visit ( final XWindow operator ) throws XQueryException {
      operator.getChild().accept ( this );
      operator.calculateQuantifiers ( this.algebra );
      if ( this.setXQTypeVarNames ) {
        this.variableToXQTypeMapping.put ( operator.getTargetVariable(), operator.getXQTypeTargetVariable() );
        if ( operator.hasStartItem() ) {
          this.variableToXQTypeMapping.put ( operator.getStartItem(), operator.getXQTypeStartItem() );
        }
        if ( operator.hasStartItemPosition() ) {
          this.variableToXQTypeMapping.put ( operator.getStartItemPosition(), operator.getXQTypeStartItemPosition() );
        }
        if ( operator.hasStartNextItem() ) {
          this.variableToXQTypeMapping.put ( operator.getStartNextItem(), operator.getXQTypeStartNextItem() );
        }
        if ( operator.hasStartPreviousItem() ) {
          this.variableToXQTypeMapping.put ( operator.getStartPreviousItem(), operator.getXQTypeStartPreviousItem() );
        }
        if ( operator.hasEndItem() ) {
          this.variableToXQTypeMapping.put ( operator.getEndItem(), operator.getXQTypeEndItem() );
        }
        if ( operator.hasEndItemPosition() ) {
          this.variableToXQTypeMapping.put ( operator.getEndItemPosition(), operator.getXQTypeEndItemPosition() );
        }
        if ( operator.hasEndNextItem() ) {
          this.variableToXQTypeMapping.put ( operator.getEndNextItem(), operator.getXQTypeEndNextItem() );
        }
        if ( operator.hasEndPreviousItem() ) {
          this.variableToXQTypeMapping.put ( operator.getEndPreviousItem(), operator.getXQTypeEndPreviousItem() );
        }
      }
      operator.getStartConditionChild().accept ( this );
      if ( operator.hasEndConditionChild() ) {
        operator.getEndConditionChild().accept ( this );
      }
    }

    /**
     * Each call builds a fresh expression visitor that shares the map and only reads it.
     */
    private void setXQTypeVarName ( final Expression expression ) throws XQueryException {
      assert expression != null;
      assert this.setXQTypeVarNames;
      final ExprSetXQTypeVarNameVisitor visitor = new ExprSetXQTypeVarNameVisitor ( );
      visitor.setXQTypeVarName ( expression, this.variableToXQTypeMapping );
    }
  }
  
  /**
   * Walks all nodes of one expression and attaches types to its variable references.
   */
  private static class ExprSetXQTypeVarNameVisitor extends ExprAllVisitor {
    
    private Map variableToXQTypeMapping;
    private Expression expression;

    private void setXQTypeVarName ( final Expression expression, final Map variableToXQTypeMapping ) throws XQueryException {
      assert expression != null;
      assert variableToXQTypeMapping != null;
      assert !variableToXQTypeMapping.isEmpty();
      this.expression = expression;
      this.variableToXQTypeMapping = variableToXQTypeMapping;
      expression.accept ( this );
    }
    
    public void visit ( final VarName expression ) throws XQueryException {
      final String variable = expression.getName().getLocalPart();
      final XQType xqtype = ( XQType ) this.variableToXQTypeMapping.get ( variable );
      assert ( xqtype != null ) || this.expression.hasMediatorEvaluatePragma();
      if ( xqtype != null ) {
        expression.setXQType ( ( XQType ) xqtype.clone() );
      }
    }
  }
}
