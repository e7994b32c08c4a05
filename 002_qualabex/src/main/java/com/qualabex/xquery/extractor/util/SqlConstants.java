/*
 * Holds shared constants for SQL generation: the platform line separator, a -1 sentinel, namespace
 * URIs, pairs of local-name strings and QNames under the "sa" prefix, and the kind codes for
 * unwrapping. All QNames are built once when the class loads, each from SA_PREFIX, its local name
 * and SA_URI, so they stay in step with the string constants beside them.
 */
package com.qualabex.xquery.extractor.util;

import com.qualabex.xquery.expr.QName;

/**
 * Constants used in the adaptor
 */
public class SqlConstants
{
  /**
   * Read from the line.separator system property when the class loads, so generated text gets the
   * host platform's line break: "\r\n" on Windows and "\n" on Unix-like systems.
   */
  public final static String EOL                    = System.getProperty("line.separator");
  /**
   * A -1 marker for no value, so it must not collide with any valid code kept in the same
   * variable.
   */
  public final static int NONE                      = -1;


  /** Auxiliary namespace, prefix and qualified names ( function / attribute names) for Parser and evaluator */
  public final static String SA_URI                 = com.qualabex.xquery.Constants.ELLEFEN_SA_URI;
  /**
   * Every QName below pairs this prefix with SA_URI, so editing it changes all of them at once.
   */
  public final static String SA_PREFIX              = "sa";
  public final static String EXT_SQL_FUNCTIONS_URI  = com.qualabex.xquery.Constants.ELLEFEN_SQL_FUNCTIONS_URI;
  public final static String EXT_SQL_JDBC_ESCAPE_FUNCTIONS_URI  = com.qualabex.xquery.Constants.ELLEFEN_SQL_JDBC_ESCAPE_FUNCTIONS_URI;


  // attribute schemaType=true, used to get SQL column information from an EXTVAR statement at compile time
  public final static String ATTR_SCHEMATYPE = "schemaType";
  public final static QName  QN_SCHEMATYPE   = new QName(SA_PREFIX, ATTR_SCHEMATYPE, SA_URI);


  /**
   * Each FC_ string is the local name of the QN_ constant beside it, so renaming the string
   * renames that QName too.
   */
  public final static String FC_EXTVAR      = "extvar";
  public final static QName QN_EXTVAR       = new QName(SA_PREFIX, FC_EXTVAR, SA_URI);

  public final static String FC_EXTVARINSTANCE  = "extVarInstance";
  public final static QName QN_EXTVARINSTANCE   = new QName(SA_PREFIX, FC_EXTVARINSTANCE, SA_URI);

  public final static String FC_EXTVARINSTANCES  = "extVarInstances";
  public final static QName QN_EXTVARINSTANCES   = new QName(SA_PREFIX, FC_EXTVARINSTANCES, SA_URI);

  public final static String FC_XMLCOL      = "xmlcol";
  public final static QName QN_XMLCOL       = new QName(SA_PREFIX, FC_XMLCOL, SA_URI);

  public final static String FC_KEYVAL      = "keyVal";
  public final static QName QN_KEYVAL       = new QName(SA_PREFIX, FC_KEYVAL, SA_URI);

  public final static String FC_EXTKEYVAL      = "extKeyVal";
  public final static QName QN_EXTKEYVAL       = new QName(SA_PREFIX, FC_EXTKEYVAL, SA_URI);

  public final static String FC_SORTGROUP = "sortGroup";
  public final static QName QN_SORTGROUP  = new QName(SA_PREFIX, FC_SORTGROUP, SA_URI);



  public final static String FC_COL         = "col";
  public final static QName QN_COL          = new QName(SA_PREFIX, FC_COL, SA_URI);

  public final static String FC_TABLE       = "table";
  public final static QName QN_TABLE        = new QName(SA_PREFIX, FC_TABLE, SA_URI);

  public final static String FC_IFNULL       = "ifNull";
  public final static QName QN_IFNULL        = new QName(SA_PREFIX, FC_IFNULL, SA_URI);


  public final static String FC_I2N         = "i2n";
  public final static QName QN_I2N          = new QName(SA_PREFIX, FC_I2N, SA_URI);

  public final static String FC_I2AV        = "i2av";
  public final static QName QN_I2AV         = new QName(SA_PREFIX, FC_I2AV, SA_URI);

  public final static String FC_DDO         = "ddo";
  public final static QName QN_DDO          = new QName(SA_PREFIX, FC_DDO, SA_URI);

  public final static String FC_PKNODE      = "pknode";
  public final static QName QN_PKNODE       = new QName(SA_PREFIX, FC_PKNODE, SA_URI);

  /**
   * Unlike its neighbours, this QName has no FC_ string constant, and its local name is written
   * inline.
   */
  public final static QName QN_DUMMYXMLCOLELEMENT       = new QName(SA_PREFIX, "dummyxmlcolelement", SA_URI);


  public final static String FC_STR2XMLCOL  = "str2xmlcol";
  public final static QName QN_STR2XMLCOL   = new QName(SA_PREFIX, FC_STR2XMLCOL, SA_URI);

  public final static String FC_XMLQUERY    = "xmlquery";
  public final static QName QN_XMLQUERY     = new QName(SA_PREFIX, FC_XMLQUERY, SA_URI);

  public final static String FC_XMLUNWRAP   = "xmlunwrap";
  public final static QName QN_XMLUNWRAP    = new QName(SA_PREFIX, FC_XMLUNWRAP, SA_URI);

  public final static String FC_XMLAGG      = "xmlagg";
  public final static QName QN_XMLAGG       = new QName(SA_PREFIX, FC_XMLAGG, SA_URI);


  // Kinds for the XMLUNWRAP function
  public final static int XMLUNWRAP_ATTRIBUTES = 1;
  /**
   * These kinds are plain ints from 1 to 4 with no enum to check them, so a new kind needs 5 to
   * stay distinct.
   */
  public final static int XMLUNWRAP_TEXT       = 2;
  public final static int XMLUNWRAP_DATA       = 3;
  public final static int XMLUNWRAP_QNAMES     = 4;
}
