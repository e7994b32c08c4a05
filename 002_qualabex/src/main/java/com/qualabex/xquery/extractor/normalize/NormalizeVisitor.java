package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.extractor.ExtractorConnection;
import com.qualabex.xquery.extractor.metadata.ExtractorMetaData;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import java.util.HashMap;
import java.util.Map;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
  protected final Logger logger = LogManager.getInstance().comEllefenXqueryExtractorNormalize;
  protected final Logger extractorlogger = LogManager.getInstance().comEllefenXqueryExtractor;

  StaticContext staticContext = null;
  private PreNormalizeVisitor _preNormalizeVisitor = null;
  protected ExtractorConnection _extractorConnection = null;
  protected ExtractorMetaData extractorMetaData = null;

  private int fixedId;
  private Map inlinedCollectionMap;
  private Map inlinedCollectionMapBySchemaType;
  private boolean GCtoVCOccurred;
  HashMap treeExpressions;
  boolean generateNodeIds;
  protected AllExpressionVisitor resetXQTypeVisitor = null;
  protected AllExpressionVisitor setTryNormalizationVisitor = null;
  protected AllExpressionVisitor clearTryNormalizationVisitor = null;

  private NormalizeFlworExpr normalizeFlwor = null;
  private ReducePathExprVisitor reducePathExpr = null;
  private AssignExprId assignExprId = null;

  private boolean retypeNormalized;
  private boolean retryNormalized;

  private boolean localNormalizeOptimization;

  boolean buildExistsTopPredicate;

  boolean keepIfExpr;

  boolean doPrenormalizationStuff = true;

  private Expression.CloneContext cloneContext;

  /**
   * Flag used to notify the normalize visitor that the query we are normalizing
   * contains updates.
   */
  protected boolean isUpdatingQuery;

  protected NormalizeVisitorUtil nvu;

  private int neIndent = -1;
  private int neCnt = 0; // normalize expression count
  private int exprChangedCnt = 0;
  private ExpressionList _mainModuleDeclarations = null;

  /**
   * Null-safe equality: two nulls count as equal, and a single null never equals a non-null
   * symbol.
   */
  private static boolean cmpFunSym(Object s1, Object s2) {
    if (s1 == null && s2 == null)
      return true;
    else if (s1 != null && s2 != null)
      return s1.equals(s2);
    return false;
  }

  /**
   * Prepends in place, so the caller's list is changed and the same instance is returned; a null
   * list fails here.
   */
  private static ExpressionList addList(ExpressionList l, Expression e) {
    l.add(0, e);
    return (l);

  }

  /**
   * intern() returns the canonical instance of "E", so this constant is the same object as the
   * literal "E" and matches it even under identity comparison.
   */
  private static final Object TOM_EXPRESSION = new String("E").intern();
  private static final Object TOM_EXPRESSION_LIST = new String("L").intern();

  private String tomBuiltInFunctionCallNamePrefix = null;

  /**
   * When creating built in function calls, set the name prefix to be used
   */
  @Override
  protected void setBuiltInFunctionCallNamePrefix(String prefix) {
    // Passing null restores the default naming used by tomCreateBuiltInFunctionCall.
    tomBuiltInFunctionCallNamePrefix = prefix;
  }

  /**
   * Substitute call to StaticContext using correct prefix.
   */
  @Override
  protected FunctionCall tomCreateBuiltInFunctionCall(int fo, ExpressionList arguments) {
    FunctionCall f = StaticContext.createBuiltInFunctionCall(fo, arguments);
    // The prefix is set after creation, so with no prefix the name is whatever StaticContext
    // assigned.
    if (tomBuiltInFunctionCallNamePrefix != null) {
      f.getName().setPrefix(tomBuiltInFunctionCallNamePrefix);
    }
    return f;
  }
} // End class NormalizeVisitor
