/*
 * Holds the prefix and suffix SQL that DB2zOSSqlVisitor wraps around one renamed projection item's
 * operand.
 */
package com.qualabex.xquery.extractor.sql.db2.zos;

import com.qualabex.xquery.extractor.sql.generic.SqlFragment;

class FunctionInlining
{
  SqlFragment _prefix;
  SqlFragment _sufix;

  public FunctionInlining(SqlFragment prefix, SqlFragment sufix)
  {
    _prefix = prefix;
    _sufix = sufix;
  }
}
