/*
 * Works out, across the algebras of one prepare context, which algebras each algebra depends on
 * and how often each is referenced. calculateAlgebraReferences walks depth-first from ":main:"
 * through prolog variables and function operators, storing on each reachable algebra the full set
 * of algebras it reaches directly or indirectly. calculateReferenceCount instead walks the
 * operator tree of every algebra with a visitor that counts references into one shared map. It
 * then writes those counts back onto the algebras and returns the names that were never counted.
 * With a single algebra, no reference sets are stored and only ":main:" gets a count of 1.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlgebraCalculateReferences {
  
  /**
   * With one algebra the method returns without storing any reference set. Only algebras reachable
   * from ":main:" get a set, and the visited set keeps each algebra from being processed twice.
   */
  public static void calculateAlgebraReferences ( final AlgebraPrepareContext algebraPrepareContext ) throws XQueryException {
    assert algebraPrepareContext != null;
    if ( algebraPrepareContext.getNrOfAlgebras() > 1 ) {
      final Algebra algebra = algebraPrepareContext.getAlgebra ( ":main:" );
      Set allVisitedAlgebra = new HashSet ( );
      calculateAlgebraReferences ( algebra, allVisitedAlgebra );
    }
  }
  
  /**
   * Collect all algebras that are referenced by this algebra. 
   * This includes algebra that are indirectly referenced.
   */
  private static void calculateAlgebraReferences ( final Algebra algebra, 
                                                   final Set allVisitedAlgebra ) throws XQueryException {
    // Worked example: main calls f, and f reads prolog variable g, which refers to nothing. Then g
    // keeps the empty set, f gets {g} and main gets {f, g}. The algebra passed in must not have
    // been visited yet.
    assert algebra != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getAlgebraPrepareContext().getNrOfAlgebras() > 1;
    assert allVisitedAlgebra != null;
    assert !allVisitedAlgebra.contains ( algebra );
    boolean isAdded = allVisitedAlgebra.add ( algebra );
    assert isAdded;
    // Storing an empty set before recursing means an algebra reached again through a reference
    // cycle yields a non-null, possibly incomplete set instead of none. The real set replaces it
    // only after every direct reference is processed.
    algebra.setAllAlgebraReferences ( Collections.EMPTY_SET );
    final Set allDirectReferences = getAllDirectReferences ( algebra );
    if ( !allDirectReferences.isEmpty() ) {
      final Set allIndirectReferences = new HashSet ( );
      final Iterator it = allDirectReferences.iterator();
      while ( it.hasNext() ) {
        final Algebra next = ( Algebra ) it.next();
        if ( !allVisitedAlgebra.contains ( next ) ) {
          calculateAlgebraReferences ( next, allVisitedAlgebra );
        }
        // A reference already visited is not recursed into. Its current set, complete or still the
        // early empty one, is merged as it is.
        final Set nextAlgebraReferences = next.getAllAlgebraReferences();
        if ( ( nextAlgebraReferences != null ) && !nextAlgebraReferences.isEmpty() ) {
          allIndirectReferences.addAll ( next.getAllAlgebraReferences() );
        }
      }
      // The fresh direct-reference set is extended in place and stored; no other code here holds
      // it.
      final Set allReferences = allDirectReferences;
      allReferences.addAll ( allIndirectReferences );
      algebra.setAllAlgebraReferences ( allReferences );
    }
  }
  
  /**
   * Direct references come from two places. One is each prolog variable in the root's declaration
   * that is not external, looked up as the algebra of the same name. The other is each function
   * operator listed by the algebra, looked up by its function name. The result is a set, so
   * repeated uses of one algebra appear once.
   */
  private static Set getAllDirectReferences ( final Algebra algebra ) throws XQueryException {
    assert algebra != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getAlgebraPrepareContext().getNrOfAlgebras() > 1;
    final AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
    final Set allDirectReferences = new HashSet ( );
    final XDeclare xdeclare = XDeclare.findXDeclare ( algebra.getRoot() );
    if ( xdeclare != null ) {
      final Iterator iter = xdeclare.getVariables().values().iterator();
      while ( iter.hasNext() ) {
        final XDeclare.Var var = ( XDeclare.Var ) iter.next();
        if ( var.isProlog() && !var.isExternal() ) {
          final String variable = var.getTargetVariable();
          final Algebra algebraReferenced = algebraPrepareContext.getAlgebra ( variable );
          assert algebraReferenced != null;
          allDirectReferences.add ( algebraReferenced );
        }
      }
    }
    final List allXFunction = algebra.getAllXFunction();
    if ( !allXFunction.isEmpty() ) {
      final Iterator it = allXFunction.iterator();
      while ( it.hasNext() ) {
        final XFunction xfunction = ( XFunction ) it.next();
        assert !xfunction.isExternal() && !xfunction.isNative();
        final String name = xfunction.getName();
        final Algebra algebraReferenced = algebraPrepareContext.getAlgebra ( name );
        assert algebraReferenced != null;
        allDirectReferences.add ( algebraReferenced );
      }
    }
    return allDirectReferences;
  }

  /**
   * @return List of the names of the algebras not referenced.
   */
  public static List calculateReferenceCount ( final AlgebraPrepareContext algebraPrepareContext ) throws XQueryException {
    // Worked example: algebras main, f and g, where main calls f in two operators and nothing
    // refers to g. The map ends as main 1 and f 2, both counts are set, and the list holds "g",
    // whose count is left unset. Seeding ":main:" with 1 counts the entry algebra as referenced
    // even though no operator names it.
    assert algebraPrepareContext != null;
    if ( algebraPrepareContext.getNrOfAlgebras() > 1 ) {
      Map map = new HashMap ( );
      map.put ( ":main:", new Integer ( 1 ) );
      map = addAllReferences ( algebraPrepareContext, map );
      final List allAgebrasNotReferenced = setReferenceCount ( algebraPrepareContext, map );
      return allAgebrasNotReferenced;
    } else {
      final Algebra algebra = algebraPrepareContext.getAlgebra ( ":main:" );
      assert algebra != null;
      algebra.setReferenceCount ( 1 );
      return Collections.EMPTY_LIST;
    }
  }
  
  /**
   * Collect all "direct" references, transformer visitor pattern.
   */
  private static Map addAllReferences ( final AlgebraPrepareContext algebraPrepareContext, 
                                        final Map algebraToReferenceMapping ) throws XQueryException {
    // Every algebra's tree is visited, each with its own visitor but the same map, so counts add
    // up across all algebras. The map passed in is the one returned.
    assert algebraPrepareContext != null;
    assert algebraPrepareContext.getNrOfAlgebras() > 1;
    assert algebraToReferenceMapping != null;
    for ( Iterator it = algebraPrepareContext.getAlgebras(); it.hasNext(); ) {
      final String name = ( String ) it.next();
      addAllReferences ( algebraPrepareContext, name, algebraToReferenceMapping );
    }
    return algebraToReferenceMapping;
  }

  private static Map addAllReferences ( final AlgebraPrepareContext algebraPrepareContext, 
                                        final String name, 
                                        final Map algebraToReferenceMapping ) throws XQueryException {
    assert algebraPrepareContext != null;
    assert name != null;
    assert algebraToReferenceMapping != null;
    final AlgebraAddAllReferencesVisitor visitor = new AlgebraAddAllReferencesVisitor ( );
    return visitor.addAllReferences ( algebraPrepareContext, name, algebraToReferenceMapping );
  }
  
  /**
   * Set reference count for all algebras in the AlgebraPrepareContext.
   * @return List of the names of the algebras not referenced.
   */
  private static List setReferenceCount ( final AlgebraPrepareContext algebraPrepareContext, 
                                          final Map allReferences ) {
    // Algebras without an entry in the map get no setReferenceCount call and are only listed by
    // name.
    assert algebraPrepareContext != null;
    assert algebraPrepareContext.getNrOfAlgebras() > 1;
    assert allReferences != null;
    final ArrayList allAlgebrasNotReferenced = new ArrayList ( );
    for ( Iterator it = algebraPrepareContext.getAlgebras(); it.hasNext(); ) {
      final String name = ( String ) it.next();
      final Integer counter = ( Integer ) allReferences.get ( name );
      final Algebra algebra = algebraPrepareContext.getAlgebra ( name );
      int referenceCount;
      if ( counter != null ) {
        referenceCount = counter.intValue();
        algebra.setReferenceCount ( referenceCount );
      } else {
        allAlgebrasNotReferenced.add ( name );
      }
    }
    return allAlgebrasNotReferenced;
  }
  
  /**
   * For each operator, counts every variable that names an algebra and every call to another
   * function's algebra. The visits for XFunction, XSource, XUngroup and XUpdate do not call
   * super.visit, unlike the others here.
   */
  private static class AlgebraAddAllReferencesVisitor extends AlgebraPreOrderVisitor {

    private AlgebraPrepareContext algebraPrepareContext;
    private Map algebraToReferenceMapping;
    private String name;
    
    /**
     * The name of the algebra being walked is kept so that a function calling itself is not
     * counted.
     */
    private Map addAllReferences ( final AlgebraPrepareContext algebraPrepareContext, 
                                   final String name, 
                                   final Map algebraToReferenceMapping ) throws XQueryException {
      assert algebraPrepareContext != null;
      assert name != null;
      assert algebraPrepareContext.getAlgebra ( name ) != null;
      assert algebraPrepareContext.getAlgebra ( name ).getRoot() != null;
      assert algebraToReferenceMapping != null;
      this.name = name;
      final Algebra algebra = algebraPrepareContext.getAlgebra ( name );
      final XOperator root = algebra.getRoot();
      this.algebraPrepareContext = algebraPrepareContext;
      this.algebraToReferenceMapping = algebraToReferenceMapping;
      root.accept ( this );
      return this.algebraToReferenceMapping;
    }
    
    /**
     * The join condition is optional, and only a present one contributes variables.
     */
    public void visit ( final XDJoin operator ) throws XQueryException {
      super.visit ( operator );
      if ( operator.getExpression() != null ) {
        final Set allExpressionVariables = operator.getExpressionVariables();
        handle ( allExpressionVariables );
      }
    }

    public void visit ( final XEvaluate operator ) throws XQueryException {
      super.visit ( operator );
      final Set allExpressionVariables = operator.getExpressionVariables();
      handle ( allExpressionVariables );
    }

    public void visit ( final XEvery operator ) throws XQueryException {
      super.visit ( operator );
      final Set allExpressionVariables = operator.getExpressionVariables();
      handle ( allExpressionVariables );
    }

    /**
     * Calls to external, native or pass-through functions do not count, nor does a call whose name
     * equals the current algebra's name. The function's external variables are counted in every
     * case.
     */
    public void visit ( final XFunction operator ) throws XQueryException {
      if ( !operator.isExternal() &&
           !operator.isNative() &&
           !operator.isPassThrough() ) {
        final String name = operator.getName();
        if ( name.compareTo ( this.name ) != 0 ) {
          addReference ( name );
        }
      }
      final Set allExternalVariables = operator.getAllExternalVariables();
      handle ( allExternalVariables );
    }

    public void visit ( final XIf operator ) throws XQueryException {
      super.visit ( operator );
      final Set allExpressionVariables = operator.getExpressionVariables();
      handle ( allExpressionVariables );
    }
    
    public void visit ( final XJoin operator ) throws XQueryException {
      super.visit ( operator );
      if ( operator.getExpression() != null ) {
        final Set allExpressionVariables = operator.getExpressionVariables();
        handle ( allExpressionVariables );
      }
    }
    
    /**
     * Adds no references; it only checks that the returned variable is among the operator's
     * declared variables.
     */
    public void visit ( final XReturn operator ) throws XQueryException {
      super.visit ( operator );
      assert operator.getAllDeclaredVariables().contains ( operator.getTargetVariable() );
    }

    public void visit ( final XSelect operator ) throws XQueryException {
      super.visit ( operator );
      final Set allExpressionVariables = operator.getExpressionVariables();
      handle ( allExpressionVariables );
    }

    public void visit ( final XSome operator ) throws XQueryException {
      super.visit ( operator );
      final Set allExpressionVariables = operator.getExpressionVariables();
      handle ( allExpressionVariables );
    }

    public void visit ( final XSort operator ) throws XQueryException {
      super.visit ( operator );
      final Set allExpressionVariables = operator.getExpressionVariables();
      handle ( allExpressionVariables );
    }
    
    /**
     * Only the source's external variables are counted, and an empty set skips the loop.
     */
    public void visit ( final XSource operator ) throws XQueryException {
      final Set allExternalVariables = operator.getAllExternalVariables();
      if ( !allExternalVariables.isEmpty() ) {
        handle ( allExternalVariables );
      }
    }
    
    public void visit ( final XTag operator ) throws XQueryException {
      super.visit ( operator );
      final Set allExpressionVariables = operator.getExpressionVariables();
      handle ( allExpressionVariables );
    }

    /**
     * The single source variable is counted when it names an algebra.
     */
    public void visit ( final XUngroup operator ) throws XQueryException {
      final String sourceVariable = operator.getSourceVariable();
      handle ( sourceVariable );
    }

    public void visit ( final XUpdate operator ) throws XQueryException {
      final Set allExpressionVariables = operator.getExpressionVariables();
      handle ( allExpressionVariables );
    }
    
    /**
     * Each distinct variable in the set counts at most once for this operator, since a set holds
     * no duplicates.
     */
    private void handle ( final Set variables ) {
      assert variables != null;
      final Iterator it = variables.iterator();
      while ( it.hasNext() ) {
        final String variable = ( String ) it.next();
        handle ( variable );
      }
    }
    
    /**
     * A variable counts as a reference only when an algebra is registered under the same name, the
     * naming that getAllDirectReferences relies on for prolog variables. Any other variable is
     * ignored.
     */
    private void handle ( final String variable ) {
      assert variable != null;
      if ( this.algebraPrepareContext.getAlgebra ( variable ) != null ) {
        addReference ( variable );
      }
    }

    /**
     * Example: a first reference to f stores 1, and a second replaces it with 2. The assertions
     * check that the put returned the previous value, or null for a new name.
     */
    private void addReference ( final String name ) {
      assert name != null;
      assert this.algebraPrepareContext.getAlgebra ( name ) != null;
      if ( this.algebraToReferenceMapping.containsKey ( name ) ) {
        final Integer counter = ( Integer ) this.algebraToReferenceMapping.get ( name );
        int c = counter.intValue();
        final Integer ret = ( Integer ) this.algebraToReferenceMapping.put ( name, new Integer ( ++c ) );
        assert ret == counter;
      } else {
        final Integer ret = ( Integer ) this.algebraToReferenceMapping.put ( name, new Integer ( 1 ) );
        assert ret == null;
      }
    }
  }
}
