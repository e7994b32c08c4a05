package com.qualabex.xquery.extractor.algebra;

/**
 * <p>Description: A class for generation context in the algebra stage</p>
 *
 */
public class GenerationContext {

  /**
   * Hole Relation-Nummer fuer die naechste Relation
   */
  private int freeRelationNumber;

  /**
   * Hole Spaltennummer fuer die naechste Spalte
   */
  private int freeColumnNumber;

  /**
   * Numbering starts at 1, so the first names are RAREL1 and RACOL1. Every call consumes a number,
   * and names are unique only within one context.
   */
  public GenerationContext() {
    freeRelationNumber=1;
    freeColumnNumber=1;
  }

  /**
   * getRelationName
   * Hole eine noch nicht vegebenen Relationsname.
   */
  public String getRelationName()
  {
    return "RAREL"+freeRelationNumber++;
  }

  /**
   * getColumnAliasName
   * Hole eine noch nicht vegebenen Spaltenname. Das wird ein Alias in einem
   * SQL Select werden.
   */
  public String getColumnAliasName() {
    return "RACOL"+freeColumnNumber++;
  }

}
