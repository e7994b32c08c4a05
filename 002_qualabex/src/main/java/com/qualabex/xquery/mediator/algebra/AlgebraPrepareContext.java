/*
 * Gives the algebra preparation steps one shared context: the mediator connection, static context,
 * type visitor and variable name generator; read-only option flags; a store of named Algebra
 * objects that can be added, looked up, removed, counted and iterated; and settable state for the
 * source id, SQL extension functions and whether the query is supported.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.mediator.MediatorConnection;
import com.qualabex.xquery.mediator.UpdateBatchContext;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.util.VarNameGenerator;

import java.util.Iterator;

public interface  AlgebraPrepareContext {

  public MediatorConnection getConnection();

  public StaticContext getStaticContext();

  public TypeVisitor getTypeVisitor();

  public VarNameGenerator getAlgebraVarNameGenerator();

  public SourceIdentifier getSourceIdentifier();

  public boolean getNestedLoop();

  public boolean getSqlExternalVariableSequences();

  public boolean getInMemory();

  public boolean getXMLSingleSource();

  public boolean getXMLStream();

  public void addAlgebra(Algebra algebra);

  /**
   * Lookup and removal go by name, so an algebra must be added with addAlgebra before getAlgebra
   * or removeAlgebra can find it.
   */
  public Algebra getAlgebra(String name);

  public Iterator getAlgebras();

  public int getNrOfAlgebras();

  public Algebra removeAlgebra(String name);

  public boolean getLoopInvariantInlineForJoin();

  public boolean getLoopInvariantNoInlineForJoin();

  public boolean hasSQLExtensionFunctions();

  public void setSQLExtensionFunctions(boolean sqlExtensionFunctions);

  public boolean isSqlUpdate();

  public UpdateBatchContext getUpdateBatchContext();

  public SourceId getSourceId();

  public void setSourceId(SourceId sourceId);

  public boolean isSupported();

  public void setSupported(boolean supported);

}
