package com.qualabex.xquery.mediator.algebra;

import java.util.ArrayList;
import java.util.Iterator;

/** Contains info about a single expression, for instance it can indicate
 * whether the expression is supported by a certain source.
 *
 * @see com.qualabex.xquery.mediator.algebra.ExprAnalyzer
 *
 * @see AlgebraicExpr
 */

public class ExprInfo {

  /** Set of {@link com.qualabex.xquery.mediator.algebra.SourceId
   * SourceId}'s
   */
  private ArrayList sourcesSupportingExpression;

  /** Set of {@link com.qualabex.xquery.mediator.algebra.SourceId
   * SourceId}'s */
  private ArrayList sourcesNotSupportingExpression;

  public ExprInfo() {
    // A source should appear in at most one of the two lists; setSupportedBySource enforces this
    // with assertions.
    sourcesNotSupportingExpression = new ArrayList(1);
    sourcesSupportingExpression = new ArrayList(1);
  }

  /** Returns null when support by the given source has not been recorded
   */
  public Boolean getSupportedBySource(SourceId sourceId) {
    assert sourceId != null;
    Boolean isSupported = null;
    // The supporting list is checked first. If a source ever landed in both lists, it would report
    // TRUE.
    if (sourcesSupportingExpression.contains(sourceId)) {
      isSupported = Boolean.TRUE;
    } else if (sourcesNotSupportingExpression.contains(sourceId)) {
      isSupported = Boolean.FALSE;
    }
    return isSupported;
  }


  public Iterator getSourcesNotSupportingExpression() {
    return sourcesNotSupportingExpression.iterator();
  }

  /**
   * Builds a new ExprInfo rather than calling super.clone. The lists are copied with
   * ArrayList.clone, which is shallow: the SourceId objects are shared.
   */
  public Object clone() {
    ExprInfo exprInfo = new ExprInfo();
    exprInfo.sourcesNotSupportingExpression = (ArrayList)
       sourcesNotSupportingExpression.clone();

    exprInfo.sourcesSupportingExpression = (ArrayList)
       sourcesSupportingExpression.clone();

    return exprInfo;
  }

  public String toString() {
    String s1 = "Expression supported by " + sourcesSupportingExpression.toString();
    String s2 = "Expression not supported by " + sourcesNotSupportingExpression.toString();

    return s1 + " : " + s2;
  }


  /**
   * Support may be recorded only once per source. Recording it again trips an assertion, or with
   * assertions off duplicates the entry.
   */
  public void setSupportedBySource(boolean isSupported, SourceId sourceId) {
    assert sourceId != null;
    assert !sourcesSupportingExpression.contains(sourceId);
    assert !sourcesNotSupportingExpression.contains(sourceId);
    if (isSupported) {
      sourcesSupportingExpression.add(sourceId);
    } else {
      sourcesNotSupportingExpression.add(sourceId);
    }

  }

}
