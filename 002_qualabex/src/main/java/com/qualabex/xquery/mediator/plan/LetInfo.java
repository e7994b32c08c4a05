/*
 * Pairs a target variable name with a source variable name in two public, mutable fields.
 */
package com.qualabex.xquery.mediator.plan;

class LetInfo {

  public LetInfo(String targetVar, String sourceVar) {
    this.targetVar = targetVar;
    this.sourceVar = sourceVar;
  }

  // Attributes

  public String targetVar;
  public String sourceVar;
}
