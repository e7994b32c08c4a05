/*
 * Records, for each SQL source, which variables are known to allow inlining and which are known
 * not to, in two maps from source id to a set of variable names. The queries return true only when
 * the variable has been recorded in the matching set, so an unrecorded variable is reported as
 * neither allowed nor not allowed. The setters assert that the variable is in neither set for that
 * source, so each decision is recorded once until remove clears the variable from every source.
 */
package com.qualabex.xquery.mediator.algebra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Caches, per SQL source, the variables for which inlining is known
 * to be allowed or not allowed.
 */
public class AlgebraInliningCache
{
  /**
   * Maps each source id to a HashSet of variable names; a source gets an entry only on its first
   * setter call.
   */
  private HashMap isInliningAllowed;
  private HashMap isInliningNotAllowed;

  /**
   * The source count is only the initial capacity of both maps, not a limit on how many sources
   * can be stored.
   */
  AlgebraInliningCache(int nrOfSqlSources)
  {
    assert (nrOfSqlSources > 0);

    isInliningAllowed = new HashMap(nrOfSqlSources);
    isInliningNotAllowed = new HashMap(nrOfSqlSources);
  }

  public boolean isInliningAllowed(String variable, SourceId sourceId)
  {
    assert (variable != null);
    assert (sourceId != null);
    assert (sourceId.isSql());

    // A source with no entry yet is treated as having no recorded variables, giving false.
    if (isInliningAllowed.containsKey(sourceId))
    {
      Set allVariablesInliningAllowed = (Set)isInliningAllowed.get(sourceId);

      if (allVariablesInliningAllowed.contains(variable))
      {
	return true;
      }
    }

    return false;
  }

  public boolean isInliningNotAllowed(String variable, SourceId sourceId)
  {
    assert (variable != null);
    assert (sourceId != null);
    assert (sourceId.isSql());

    if (isInliningNotAllowed.containsKey(sourceId))
    {
      Set allVariablesInliningNotAllowed = (Set)isInliningNotAllowed.get(sourceId);

      if (allVariablesInliningNotAllowed.contains(variable))
      {
	return true;
      }
    }

    return false;
  }

  public void setInliningAllowed(String variable, SourceId sourceId)
  {
    assert (variable != null);
    assert (sourceId != null);
    assert (sourceId.isSql());
    // These two assertions keep the allowed and not-allowed sets of one source disjoint and free
    // of duplicates.
    assert (!isInliningAllowed(variable,sourceId));
    assert (!isInliningNotAllowed(variable,sourceId));

    if (isInliningAllowed.containsKey(sourceId))
    {
      Set allVariablesInliningAllowed = (Set)isInliningAllowed.get(sourceId);

      boolean isAdded = allVariablesInliningAllowed.add(variable);
      assert (isAdded);
    }
    else
    {
      // First variable recorded for this source creates its set.
      Set allVariablesInliningAllowed = new HashSet();
      allVariablesInliningAllowed.add(variable);

      Object ret = isInliningAllowed.put(sourceId,allVariablesInliningAllowed);
      assert (ret == null);
    }
  }

  public void setInliningNotAllowed(String variable, SourceId sourceId)
  {
    assert (variable != null);
    assert (sourceId != null);
    assert (sourceId.isSql());
    assert (!isInliningAllowed(variable,sourceId));
    assert (!isInliningNotAllowed(variable,sourceId));

    if (isInliningNotAllowed.containsKey(sourceId))
    {
      Set allVariablesInliningNotAllowed = (Set)isInliningNotAllowed.get(sourceId);

      boolean isAdded = allVariablesInliningNotAllowed.add(variable);
      assert (isAdded);
    }
    else
    {
      Set allVariablesInliningNotAllowed = new HashSet();
      allVariablesInliningNotAllowed.add(variable);

      Object ret = isInliningNotAllowed.put(sourceId,allVariablesInliningNotAllowed);
      assert (ret == null);
    }
  }

  /**
   * Removing a variable that is absent does nothing; sets emptied by removal stay in the maps
   * under their source id.
   */
  public void remove(String variable)
  {
    assert (variable != null);

    //
    // remove variable from all sets
    //

    Iterator it = isInliningAllowed.keySet().iterator();
    
    while (it.hasNext())
    {
      SourceId sourceId = (SourceId)it.next();
      Set allVariablesInliningAllowed = (Set)isInliningAllowed.get(sourceId);

      allVariablesInliningAllowed.remove(variable);
    }

    it = isInliningNotAllowed.keySet().iterator();
    
    while (it.hasNext())
    {
      SourceId sourceId = (SourceId)it.next();
      Set allVariablesInliningNotAllowed = (Set)isInliningNotAllowed.get(sourceId);

      allVariablesInliningNotAllowed.remove(variable);
    }
  }
}
