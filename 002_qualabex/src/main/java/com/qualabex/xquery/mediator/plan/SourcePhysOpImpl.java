/*
 * Sends a FLWOR expression to a named source connection as a query, runs it, and hands each
 * returned row to the plan as a tuple of lazily read sequences. The constructor rewrites the
 * expression in place (collations dropped, return clause reordered by the plan's variable order,
 * separator elements inserted between values), then builds query modules: a default variant and,
 * when an external variable is sequence-typed, a variant narrowed to single values.
 * prepareForExecution prepares and caches the default statement where it can. execute picks a
 * variant from the current external values, binds them and runs the statement. next builds one
 * XTuple per row, whose ResultSequences call back into the getNextSequence methods, which must
 * read positions strictly in order; SourceContext holds the per-execution state and hands prepared
 * statements back to the execution context's cache when released.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticAnalyzer;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.LibraryModule;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.expr.Module;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.Prolog;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.MediatorConnection;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.algebra.SourceId;
import com.qualabex.xquery.mediator.algebra.XSource;
import com.qualabex.xquery.mediator.conversion.Converter;
import com.qualabex.xquery.mediator.conversion.StaticFromSaxon;
import com.qualabex.xquery.mediator.xtuple.ExpressionEvaluator;
import com.qualabex.xquery.mediator.xtuple.ExtObjectModelFactory;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.mediator.xtuple.ResultSequence;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XQueryStreamReaderToExtTree;
import com.qualabex.xquery.mediator.xtuple.XQueryStreamReaderToSaxon;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.parser.Parser;
import com.qualabex.xquery.saxon.exttree.ExtNodeImpl;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.value.Closure;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.EmptyXQueryStreamReader;
import com.qualabex.xquery.stream.SubXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.ClosableResource;
import com.qualabex.xquery.util.StringUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.PreparedXMLStatement;
import com.qualabex.xquery.xdbc.XMLConnection;
import com.qualabex.xquery.xdbc.XMLResultSet;
import com.qualabex.xquery.xdbc.XMLStatement;
import com.qualabex.xquery.xdbc.XMLUpdateBatch;
import com.qualabex.xquery.xdbc.XMLUpdateNode;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SourcePhysOpImpl extends PhysicalOperatorImpl implements PlanIteratorProducer {

  /**
   * Local name of the empty element placed after each returned variable;
   * SeparatorsXQueryStreamReader recognises it by this name together with the mediator namespace.
   */
  public static final String SEPARATOR_LOCALPART      = "variable_separator";
  protected String sourceName;
  /**
   * Returned variable names in the order set by modifyReturnClause; result position p belongs to
   * variables[p % nrVariables]. Set to null in prepareForExecution.
   */
  String[] variables;
  /**
   * Per returned variable, the plan's isReferencedOnce answer, passed on to each ResultSequence
   * built in next.
   */
  protected boolean[]                        isReferencedOnce;

  /**
   * These external-variable arrays are parallel, indexed in the order
   * operatorStaticContext.getExternalVariables returns the declarations; externalIndices gives
   * each one's slot in the plan's variables.
   */
  protected int countExternal;
  private String[] externalNames;
  protected int[] externalIndices;
  protected XQType[] externalTypes;
  /**
   * Allocated only with query_optimized; true where the declared occurrence was * or + and was
   * narrowed in the optimized modules.
   */
  protected boolean[] externalIsOptimized;
  /**
   * True when separator elements follow each variable in the return clause; selects
   * SeparatorsXQueryStreamReader instead of ItemXQueryStreamReader.
   */
  private boolean separatorsAdded;
  /**
   * When true, each prepare reparses the stored query strings, so the modules and strings stay
   * available for further prepares.
   */
  private boolean multiplePrepares;
  /**
   * Per variable, true when its source capability needs document order or node identity; selects
   * an extended-tree converter and node-id-aware object model factory.
   */
  protected boolean[] needNodeIdentity;
  protected boolean[] isXufUpdated;
  /**
   * Created only when some capability needs document order or node identity; shared by every
   * factory and converter of this operator.
   */
  private VarNameGenerator nodeIdGenerator;

  /**
   * Built in every case; query_optimized exists only when optimizeForSingletons holds, the query
   * is not an update, and some external variable is typed * or +.
   */
  protected SQLQueryData query_default;
  protected SQLQueryData query_optimized;
  /**
   * Scratch array refilled on each execute call with the current external values, possibly reduced
   * to single items.
   */
  protected Value[] externalValues;
  /**
   * One query variant: key is the cache key for its prepared statement, query holds the modules
   * (index 0 the main module, later ones library modules), queryStrings and locationStrings their
   * serialized form for reparsing, and queryForLogging the log text, built only when logging is
   * enabled.
   */
  protected class SQLQueryData {
    protected Object key;
    protected Module[] query;
    protected String queryStrings[];
    protected String locationStrings[];
    protected String queryForLogging;
  }

  /**
   * When true the query is not prepared; a plain statement is created and the default modules are
   * passed to executeQuery. Forced false for explain, updates, and queries with external
   * variables.
   */
  private boolean                            execImmediate = false;
  protected boolean isSqlUpdate = false;
  /**
   * Set by getXMLUpdateNode; while set, non-optimized preparation goes through the update node
   * instead of the connection.
   */
  protected XMLUpdateNode xmlUpdateNode = null;
  protected boolean   isPlanExplain;
  protected PreparedXMLStatement explainStmt;
  /**
   * Clones of the default modules kept for getQuery, because prepareForExecution may drop
   * query_default.query.
   */
  protected Module[]  explainQuery;



  /**
   * Delegates with optimizeForSingletons set to true and the explain flag taken from the prepare
   * context.
   */
  public SourcePhysOpImpl(
    int quantifier,
    ExecutionPlanImpl          plan,
    PlanPrepareContext         planPrepareContext,
    StaticContext              operatorStaticContext,
    ModuleStaticContext        operatorModuleStaticContext,
    FLWORExpr                  expression,
    SourceId                   sourceId,
    boolean                    isRoot,
    boolean                    multiplePrepares,
    boolean                    execImmediate,
    Map                        sourceCapabilities,
    boolean                    isTypeSafe,
    boolean                    isSqlUpdate
  ) throws XQueryException {
	
    this(quantifier, plan, planPrepareContext, operatorStaticContext, operatorModuleStaticContext, expression,
    sourceId, isRoot, multiplePrepares, execImmediate, sourceCapabilities, true, isTypeSafe, 
    isSqlUpdate, planPrepareContext.isExplain()); 

  }
  
  /**
   * The order of steps matters: postProcessQuery must run first, since it rewrites the expression
   * that gets serialized and it fills variables and separatorsAdded, which later steps and
   * nrVariables depend on.
   */
  public SourcePhysOpImpl(
    int quantifier,
	ExecutionPlanImpl          plan,
    PlanPrepareContext         planPrepareContext,
    StaticContext              operatorStaticContext,
    ModuleStaticContext        operatorModuleStaticContext,
    FLWORExpr                  expression,
    SourceId                   sourceId,
    boolean                    isRoot,
    boolean                    multiplePrepares,
    boolean                    execImmediate,
    Map                        sourceCapabilities,
    boolean                    optimizeForSingletons,
    boolean                    isTypeSafe,
    boolean                    isSqlUpdate,
    boolean                    isPlanExplain
  ) throws XQueryException {

    super();

    assert plan != null;
    assert expression != null;
    assert sourceId != null;
    // Together these assertions require that execImmediate and multiplePrepares are never both
    // true.
    assert !execImmediate || (execImmediate && !multiplePrepares);
    assert !multiplePrepares || (!execImmediate && multiplePrepares);
    
    this.quantifier        = quantifier;
    this.sourceName        = sourceId.toString();
    this.multiplePrepares  = multiplePrepares;
    // Explain always prepares a statement, and updates are never run immediately, so both turn
    // immediate execution off here.
    this.execImmediate     = isPlanExplain ? false: execImmediate && !isSqlUpdate;
    this.isSqlUpdate       = isSqlUpdate;
    this.isPlanExplain     = isPlanExplain;

    // Scans the capabilities only to decide whether the node-id option is set; break stops after
    // the first capability needing order or identity, so the option and generator are created at
    // most once.
    if (sourceCapabilities != null) {
      Iterator iter = sourceCapabilities.values().iterator();
	 
      while (iter.hasNext()) {
	XSource.SourceCapabilities capability = (XSource.SourceCapabilities) iter.next();
        if (capability.needDocumentOrder() || capability.needNodeIdentity()) {
          if (this.nodeIdGenerator == null) {
            this.nodeIdGenerator = new VarNameGenerator("MNI_");
          }
			
          // set the option if any of the capabilities needs document order or node identity

          int          optionIx = StaticContext.OPTION_SQL_GET_NODE_ID_SUPPORTED;
	  // Option declaration under the SQL adaptor group with value "yes", stored in the operator's
	  // static context so the prolog built below carries it (PrologFilter accepts options).
	  OptionDecl   optionDecl = new OptionDecl(
				     OptionDecl.SQL_ADAPTOR, 
				     new QName("ellefen",
					       StaticContext.getOptionNameFromIndex(optionIx),
					       "http://www.datadirect.com/xquery"),
					       "yes", Boolean.TRUE);
          operatorStaticContext.setOption(optionIx, optionDecl);
          break;
		}
      }
    } 

    postProcessQuery(plan, planPrepareContext, expression, operatorStaticContext, isRoot);

    assert operatorModuleStaticContext.getStaticContext() == operatorStaticContext;

    // When the static context carries a module URI, the module is changed with null arguments
    // before building modules; the assertion requires that no main module is set at that point.
    if (operatorModuleStaticContext.getModuleURI() != null) {
      assert operatorStaticContext.getMainModule() == null;
      operatorModuleStaticContext.changeModule(null, null, null);
    }

    // Default modules are built from the rewritten expression with PrologFilter, which leaves out
    // predefined and reserved namespaces, collations, construction mode and copy-namespaces
    // declarations.
    query_default = new SQLQueryData();
    query_default.key = toString() + "default";
    query_default.query = operatorStaticContext.createQueryModules(
      expression, PrologFilter.Singleton
    );
    assert CheckParentsVisitor.checkExpression(query_default.query);
    // Serializing now keeps a text form that survives once prepareForExecution or
    // _prepareStatement drop the modules.
    queryForExecution(query_default);
    queryForLogging(query_default);

    // When the expression is not known to be type-safe, prolog variable types are cleared and
    // every module is retyped; XP0005 reporting is turned off and row types are allowed only for
    // SQL updates.
    if (!isTypeSafe) {
      TypeVisitor typeVisitor = new TypeVisitor(
                  planPrepareContext.getConnection().getMediatorMetaData(),
                  planPrepareContext.getStaticContext()
                );
      typeVisitor.setXP0005Flag(false);		   
      typeVisitor.setAllowRowtypes(isSqlUpdate);
      Iterator it = operatorStaticContext.getPrologVariables();
      while (it.hasNext()) {
        VarDecl externalVar = (VarDecl)it.next();
	// reset xq type if type was set
        externalVar.setXQType(null);
      }

      for (int ix = 0; ix < query_default.query.length; ix++) { 
        typeVisitor.typeExpression(query_default.query[ix]);
      }
    }

    // External types are read from the default prolog, so externalTypes keeps the original * or +
    // quantifiers even after the optimized variant narrows them.
    countExternal = operatorStaticContext.nrOfExternalVariables();
    externalTypes = new XQType[countExternal];
    externalNames = new String[countExternal];
	
    // we don't support immediate execution of a sql query if there are external variables
    if (countExternal > 0) {
      this.execImmediate = false;
    }

    // Each external declaration must be a prolog variable with a type declaration whose XQType is
    // already set.
    Iterator it = operatorStaticContext.getExternalVariables();
    for (int i = 0; i < countExternal; i++) {
      VarDecl externalVar = (VarDecl)it.next();
      assert VarDecl.PROLOG == externalVar.getType();
      assert externalVar.isExternal();
      externalNames[i] = externalVar.getName().getLocalPart();
      SequenceType sequenceType = externalVar.getTypeDeclaration();
      assert sequenceType != null;
      XQType xqType = sequenceType.getXQType();
      assert xqType != null;
      externalTypes[i] = xqType;
    }

    externalIndices = plan.getIndicesOfVariables(externalNames);

    // Stops at the first external variable whose quantifier is ZERO_OR_MORE or ONE_OR_MORE; only
    // such variables make a singleton variant worthwhile.
    boolean optimizeExtVars = false;
    if (optimizeForSingletons && !isSqlUpdate) {
      for (int i = 0; i < countExternal && !optimizeExtVars; i++) {
        XQType xqtype = externalTypes[i];
        optimizeExtVars = xqtype.quantifier() == Quantifier.ONE_OR_MORE ||
                          xqtype.quantifier() == Quantifier.ZERO_OR_MORE;
      }
    }
  
    if (optimizeExtVars) {
      externalIsOptimized = new boolean[countExternal];
      // The expression is cloned so narrowing occurrence indicators changes only the optimized
      // modules, never the default ones.
      Expression clone = expression.cloneExpression();
      query_optimized = new SQLQueryData();
      query_optimized.key = toString() + "optimized";
      query_optimized.query = operatorStaticContext.createQueryModules(
        clone, PrologFilter.Singleton
      );
      for (int ix = 0; ix < query_optimized.query.length; ix++) { 
        Prolog p = query_optimized.query[ix].getProlog();
        ExpressionIterator iter = p.getDeclarations().iterator();
        // i counts external declarations in prolog order and restarts for each module, so
        // externalIsOptimized[i] lines up with the i-th external declaration of that module.
        int i = 0;
        while (iter.hasNext()) {
          Expression e = iter.next();
          if (e.getExpressionKind() == Expression.VAR_DECL) {
            VarDecl externalVar = (VarDecl)e;
            if (externalVar.isExternal()) {
              SequenceType s = externalVar.getTypeDeclaration();
              assert s != null;
              switch (s.getOccurrenceIndicator()) {
              case SequenceType.ZERO_OR_ONE:
                externalIsOptimized[i] = false;
                break;
              // A declaration such as "external $ids as xs:int*" becomes "xs:int?" in the
              // optimized text, and "xs:int+" becomes "xs:int"; the XQType is reset so it is
              // derived again from the new declaration.
              case SequenceType.ZERO_OR_MORE:
                externalIsOptimized[i] = true;
                s.setOccurrenceIndicator(SequenceType.ZERO_OR_ONE);
                externalVar.setXQType(null);
                break;
              case SequenceType.ONE_OR_MORE:
                externalIsOptimized[i] = true;
                s.setOccurrenceIndicator(SequenceType.ONE);
                externalVar.setXQType(null);
                break;
              case SequenceType.ONE:
                externalIsOptimized[i] = false;
                break;
              default:
                assert false;
              }
              i++;
            }
          }
        }
      }
      queryForExecution(query_optimized);
      queryForLogging(query_optimized);
      externalValues = new Value[countExternal];
    }

    // nrVariables is only known here, after modifyReturnClause has filled variables.
    nrVariables = variables.length;

    isReferencedOnce = new boolean[nrVariables];

    for (int i = 0; i < nrVariables; i++) {
      isReferencedOnce[i] = plan.isReferencedOnce(variables[i]);
    }

    needNodeIdentity = new boolean[nrVariables];
    // When capabilities are given, every returned variable must have an entry, as the assertion
    // states.
    if (sourceCapabilities != null) {
      for (int i = 0; i < nrVariables; i++) {
        XSource.SourceCapabilities capability = (XSource.SourceCapabilities)sourceCapabilities.get(variables[i]);
        assert capability != null; 
		
        if (capability.needDocumentOrder() || capability.needNodeIdentity()) {
          needNodeIdentity[i] = true;
        }
      }
    }

    isXufUpdated = new boolean[nrVariables];
    for (int i = 0; i < nrVariables; i++) {
      isXufUpdated[i] = planPrepareContext.getAllXufVariables().contains(variables[i]);
    }
    
    // Explain clones the default modules now, while they still exist.
    if (isPlanExplain) {
      explainQuery = new Module[query_default.query.length];
      for (int ix = 0; ix < query_default.query.length; ix++) {
        explainQuery[ix] = (Module)query_default.query[ix].cloneExpression();
      }      
    }
  }


  /**
   * Drops state needed only for building the plan, prepares the default statement up front where
   * the variant is already known, and stores it in the execution context's statement cache under
   * its key.
   */
  @Override
  public void prepareForExecution(ExecutionContext executionContext) throws XQueryException {

    super.prepareForExecution(executionContext);

    variables = null; // no longer needed

    SQLQueryData query = prepareDuringPrepare();
    if (query != null) {
      PreparedXMLStatement stmt = _prepareStatement(executionContext.getConnection(),
                                                    query, 
                                                    false);
      executionContext.addCachedStatement(query.key, stmt);
      if (isPlanExplain) {
        explainStmt = stmt;
      }
    }

    // The default modules stay only for immediate execution, which passes them to executeQuery;
    // otherwise statements are prepared from the stored strings.
    if (!execImmediate) {
      query_default.query = null; // no longer needed
    }
    
    if (query_optimized != null) {
      query_optimized.query = null;  // no longer needed
    }
  }
  /**
   * Returns null when the variant is chosen per execution (an optimized variant exists) or when
   * the query runs immediately; explain always prepares the default so explainStmt is set.
   */
  protected SQLQueryData prepareDuringPrepare() {
    if ((query_optimized != null || execImmediate) && !isPlanExplain) {
      return null;
    } else {
      return query_default;
    }
  }
  
  /**
   * Prepares on the connection registered under sourceName. With multiplePrepares the stored
   * strings are always parsed and kept; otherwise the modules are handed over once and both forms
   * dropped, and if the modules are already gone the strings are parsed and then dropped.
   */
  private PreparedXMLStatement _prepareStatement(
    SQLQueryData query,
    MediatorConnection connection
  ) throws XQueryException {
    assert !execImmediate;
    assert query != null;
    assert connection != null;

    PreparedXMLStatement pstmt;
    XMLConnection xmlConnection = connection.getConnectionByName(sourceName);
    if (multiplePrepares) {
      Expression[] exprs = _queryStringToExpression(query);
      pstmt = xmlConnection.prepareStatement(exprs);
    } else {
      if (query.query != null) { 
        pstmt = xmlConnection.prepareStatement(query.query);
        query.query = null; // not needed anymore
        query.queryStrings = null; // not needed anymore
      } else {
        Expression[] exprs = _queryStringToExpression(query);
        query.queryStrings = null; // not needed anymore
        pstmt = xmlConnection.prepareStatement(exprs);
      }
    }

    return pstmt;
  }
  
  
  /**
   * The query argument is not used; the update node created in getXMLUpdateNode builds the
   * statement itself.
   */
  private PreparedXMLStatement _prepareStatement(
    SQLQueryData query,
    XMLUpdateNode xmlUpdateNode
  ) throws XQueryException {
    assert !execImmediate;
    assert query != null;
    assert xmlUpdateNode != null;
    
    return xmlUpdateNode.createPreparedXMLStatement();
  }  


  /**
   * Entry point for preparing either variant; the assertion shows the optimized variant never
   * occurs for SQL updates.
   */
  protected PreparedXMLStatement _prepareStatement(
    MediatorConnection connection,
    SQLQueryData query,
    boolean isOptimized
  ) throws XQueryException {
    assert !execImmediate;
    assert connection != null;
    assert query != null;
    assert !isOptimized || !isSqlUpdate;

    if (logger.isLoggable()) {
      logger.log("PREPARING \n" + query.queryForLogging);
    }

    if (doPrepareOnConnection(isOptimized)) {
      return _prepareStatement(query, connection);
    } else {
      return _prepareStatement(query, xmlUpdateNode);
    }
  }
 
  /**
   * The connection is used when no update node exists, or for the optimized variant; only a
   * non-optimized query with an update node goes through the update node.
   */
  protected boolean doPrepareOnConnection(boolean isOptimized) {
    if (xmlUpdateNode == null || isOptimized) {
      return true;          
    }
    return false; 		
  }

  
  /**
   * Parses each stored string without line and column annotation. Index 0 is the main module; any
   * later library module is wrapped in a LocationLibraryModule carrying the location URI recorded
   * by queryForExecution.
   */
  private Expression[] _queryStringToExpression(
    SQLQueryData query
  ) throws XQueryException {
    Parser parser = new Parser();
    parser.setLineAndColumnAnnotation(false);

    Expression expressions[] = new Expression[query.queryStrings.length];
    for (int i = 0; i < query.queryStrings.length; i++) {
      expressions[i] = parser.parse(query.queryStrings[i]);
    }

    for (int i = 1; i < expressions.length; i++) {
      if (expressions[i] instanceof LibraryModule) {
        LibraryModule lm = (LibraryModule)expressions[i];
        expressions[i] = new StaticAnalyzer.LocationLibraryModule(
                           lm.getModuleDecl(), 
                           lm.getProlog(),
                           query.locationStrings[i]
                         );
      }
    }

    return expressions;
  }



  /**
   * Used only for immediate execution: it creates a plain statement on the named connection, and
   * the query itself is supplied later by executeStatement.
   */
  private XMLStatement _createStatement(
    ExecutionPlanContext planContext,
    SQLQueryData query,
    boolean isOptimized
  ) throws XQueryException {
    assert execImmediate;
    assert planContext != null;
    assert query != null;
    assert !isSqlUpdate;
    assert xmlUpdateNode == null;

    if (logger.isLoggable()) {
       logger.log("CREATING \n" + query.queryForLogging);
    }

    XMLConnection xmlConnection = planContext.getExecutionContext().getConnection().getConnectionByName(sourceName);
    return xmlConnection.createStatement();
  }


  /**
   * With an optimized variant, the optimized query is chosen only if every narrowed external value
   * has at most one item; itemAt(1) == null tests that. Example: $ids bound to (7) keeps the
   * optimized query and binds 7 as a scalar; (7, 8) switches to the default query and binds both
   * as an array; the empty sequence stays optimized and binds null.
   */
  @Override
  public PhysicalOperatorContext execute(
    ExecutionPlanContext       planContext,
    PhysicalOperatorContext    operatorContext
  ) throws XQueryException {
     
    assert planContext != null;

    SourceContext context = getContext(planContext, operatorContext);

    boolean useOptimized = false;
    if (query_optimized != null) {
      useOptimized = true;
      // The loop keeps reading values after useOptimized turns false, because every externalValues
      // entry is bound below.
      for (int i = 0; i < countExternal; i++) {
        Sequence sequence = planContext.getCurrentVariable(externalIndices[i]);
        externalValues[i] = sequence.getValue();
        if (useOptimized && externalIsOptimized[i]) {
          if (externalValues[i] != EmptySequence.getInstance()) {
            if (externalValues[i].itemAt(1) == null) {
              XQType xqtype = externalTypes[i];
              // Only atomic values are reduced to their first item; node values stay as they are,
              // and getSqlValue(Value, ...) extracts the node.
              if (!xqtype.isNode()) {
                Value first = (Value)externalValues[i].itemAt(0);
                externalValues[i] = first == null ? EmptySequence.getInstance() : first;
              }
            } else {
              useOptimized = false;
            }
          }
        }
      }
      if (useOptimized) {
        context.setQuery(planContext, query_optimized, true);
      } else {
        context.setQuery(planContext, query_default, false);
      }
      // Every external variable is bound, but the optimized binding path is used only for narrowed
      // variables and only when the optimized query was chosen.
      for (int i = 0; i < countExternal; i++) {
        bindExternalVariable(context.statement, 
                             externalTypes[i],
                             externalValues[i],
                             i,
                             externalIsOptimized[i] && useOptimized);
      }

    } else {
      context.setQuery(planContext, query_default, false);
      bindExternalVariables(planContext, context.statement);
    }

    assert context != null;
    executeStatement(planContext, context);

    return context;
  }

  /**
   * Runs the statement that setQuery put in the context and resets the reading state so next
   * starts from the first row.
   */
  protected void executeStatement(
    ExecutionPlanContext       planContext,
    SourceContext              context
  ) throws XQueryException {

    // Exactly one of statement and execDirectStatement is set, matching execImmediate.
    assert (context.statement != null || execImmediate) &&
           (context.statement == null || !execImmediate) && 
           (context.execDirectStatement != null || !execImmediate) &&
           (context.execDirectStatement == null || execImmediate);

    if (logger.isLoggable()) {
      logger.log("EXECUTING \n" + context.query.queryForLogging);
    }
    // For SQL updates the connection's transaction adapter is set to this source before executing.
    if (isSqlUpdate) {
      planContext.getExecutionContext().getConnection().setTxnAdapter(sourceName);
    }

    if (execImmediate) {
      // Immediate execution passes the default modules directly, then releases the modules and
      // their strings.
      context.resultset = context.execDirectStatement.executeQuery(query_default.query);
      query_default.query = null; // not needed anymore
      query_default.queryStrings = null; // not needed anymore
    } else {
      context.resultset = context.statement.executeQuery();
    }
    // A null stream reader makes next fetch a new reader from the fresh result set; both position
    // counters restart at zero.
    context.resultStreamReader = null;

    context.sequencePosition = 0;
    context.sequenceFetchPosition = 0;
    context.previousResultSequence = null;
  }

  /**
   * Overridable factory for the per-execution state.
   */
  protected SourceContext createContext(ExecutionPlanContext planContext) throws XQueryException {
    return new SourceContext(planContext, nrVariables);
  }

  /**
   * Reuses the context passed in, so re-executing keeps its cached statement, factories and
   * converters; a new context is registered with the plan context as a closable resource.
   */
  protected SourceContext getContext(
    ExecutionPlanContext       planContext,
    PhysicalOperatorContext    operatorContext
  ) throws XQueryException {
    SourceContext context = (SourceContext)operatorContext;
    if (context == null) {
      context = createContext(planContext);
      planContext.addClosableResource(context);
    }

    return context;
  }


  /**
   * One result stream reader is taken from the result set and kept; each call reads one event from
   * it, which opens the next row. The previous row's ResultSequence chain is released first, then
   * one ResultSequence per variable is created with consecutive positions, each linked to the one
   * before. On exhaustion the source resources are released and null returned.
   */
  @Override
  public XTuple next(
    ExecutionPlanContext       planContext,
    PhysicalOperatorContext    operatorContext
  ) throws XQueryException {
    assert planContext != null;
    assert operatorContext != null;

    SourceContext context = (SourceContext)operatorContext;

    if (context.resultset != null) {
      if (context.resultStreamReader == null) {
        if (context.resultset.hasNext()) {
          context.resultStreamReader = context.resultset.nextAsXQueryStreamReader();
	} else {
          context.closeSourceResources();
          return null;
        }
      }

      if (context.previousResultSequence != null) {
        context.previousResultSequence.release();
        context.previousResultSequence = null;
      }

      if (context.resultStreamReader.next() != 0) {
        // The event just read belongs to the first variable, so the first sub-reader must not read
        // it again.
        context.nextAlreadyRead = true;
        Sequence[] sequences = new Sequence[nrVariables];
        for (int i = 0; i < nrVariables; i++) {
          context.previousResultSequence = new ResultSequence(
            this,
            context, 
            isReferencedOnce[i], 
            context.sequencePosition++, 
            context.previousResultSequence
          );
        sequences[i] = context.previousResultSequence;
      }
      return new XTuple(sequences, this);
    } else {
       context.closeSourceResources();
       return null;
     }
    }
    return null;
  }


  /**
   * position % nrVariables maps a running result position to its variable; with 3 variables,
   * position 7 is variable 1. Factories are created lazily and cached per context.
   */
  public ObjectModelFactory getOMFactory(int position, SourceContext context)
    throws XQueryException
  {
    int pos = position % nrVariables;
    if (context.omFactories[pos] == null) {
      boolean needNodeIdentity = this.needNodeIdentity[pos];
      boolean isXufUpdated = this.isXufUpdated[pos];
      context.omFactories[pos] = context.planContext.getExecutionContext().getExpressionEvaluator().
          makeNewObjectModelFactory(context.planContext, needNodeIdentity, isXufUpdated, sourceName, nodeIdGenerator);
    }
    return context.omFactories[pos];
  }


  /**
   * The converter is cached per variable: an extended-tree converter when node identity is needed
   * and the variable is not XUF-updated, otherwise the factory's standard converter.
   */
  public Value getNextSequenceAsValue(int position, SourceContext context)
    throws XQueryException
  {
    int pos = position % nrVariables;
    if (context.converter[pos] == null) {
      ObjectModelFactory OMFactory = getOMFactory(position, context);
      context.converter[pos] = needNodeIdentity[pos] && !isXufUpdated[pos] ?
        new XQueryStreamReaderToExtTree((ExtObjectModelFactory)OMFactory, sourceName, nodeIdGenerator) :
        OMFactory.createXQueryStreamReaderToSaxon();
    }
    XQueryStreamReader sr = getNextSequenceAsStreamReader(position, context);
    return context.converter[pos].process(sr);
  }

  /**
   * Each call opens a sub-reader over the shared result stream for the next variable value.
   * nextAlreadyRead is cleared after use, so only the first reader after next sees the event
   * already read.
   */
  public XQueryStreamReader getNextSequenceAsStreamReader(int position, SourceContext context)
    throws XQueryException
  {
    checkPosition(position, context);
    XQueryStreamReader xqsr;
    if (separatorsAdded) {
      xqsr = new SeparatorsXQueryStreamReader(context, context.nextAlreadyRead);
    } else {
      xqsr = new ItemXQueryStreamReader(context, context.nextAlreadyRead);
    }
    context.nextAlreadyRead = false;
    return xqsr;
  }

  /**
   * Skips a value by draining its sub-reader, which still advances sequenceFetchPosition so the
   * next position can be read.
   */
  public void nextSequence(int position, SourceContext context) throws XQueryException {
    XQueryStreamReader xqsr = getNextSequenceAsStreamReader(position, context);
    while (xqsr.next() != 0)
      ;
  }

  @Override
  public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

  /**
   * Only the root operator serves a plan iterator, and only without separators, since
   * ExtractorPlanIterator splits the stream by top-level item.
   */
  @Override
  public PlanIterator getPlanIterator(ExecutionPlanContext planContext) {
    assert planContext.getExecutionPlan().getRoot() == this;
    assert !separatorsAdded;
    return new ExtractorPlanIterator(planContext);
  }


  /**
   * Available only for explain plans, where the modules were cloned in the constructor.
   */
  public Module[] getQuery() {
    assert explainQuery != null;
    return explainQuery;
  }

  /**
   * True if any returned variable is in xufVars; reads variables, so it is meaningful only before
   * prepareForExecution sets it to null.
   */
  public boolean isUpdateable(Set xufVars) {
    if (xufVars != null) {
      for (int i = 0; i < variables.length; i++) {
        if (xufVars.contains(variables[i])) {
          return true;
        }
      }
    }
    return false;
  }



  /**
   * Values must be read strictly in order, each once: the position must already have been handed
   * out and must equal the next fetch position. With a row at positions 4 and 5, reading 5 first
   * fails because sequenceFetchPosition is still 4.
   */
  private void checkPosition(int position, SourceContext context) throws XQueryException {
    if (position > context.sequencePosition) {
      throw new XQueryException();
    }
    if (position != context.sequenceFetchPosition) {
      throw new XQueryException();
    }
  }

  /**
   * Builds the log text on demand when it was not built at construction.
   */
  String getQueryForLogging() {
    if (query_default.queryForLogging == null) {
      queryForLogging(query_default);
    }
    return query_default.queryForLogging;
  }

  String[] getVariables() {
    return variables;
  }

  String getSource() {
    return sourceName;
  }

  String[] getExternalVars() {
    return externalNames;
  }

  /**
   * Creates the update node from the default modules; it must run before prepareForExecution drops
   * them, and at most once.
   */
  protected XMLUpdateNode getXMLUpdateNode(
    XMLUpdateBatch xmlUpdateBatch,
    int quantifier
  ) throws XQueryException {
    assert xmlUpdateBatch != null;
    assert Quantifier.debugCheck(quantifier);
    assert query_default != null;
    assert query_default.query != null;
    assert xmlUpdateNode == null;

    xmlUpdateNode = xmlUpdateBatch.createStatement(query_default.query, quantifier);
    assert xmlUpdateNode != null;
    return xmlUpdateNode;
  }

  /**
   * Empty computed element whose name marks the end of one variable's value in the returned
   * stream.
   */
  private CompElemConstructor createSeparator() {
    QName qname = new QName("ellefen-me",
                            SEPARATOR_LOCALPART,
                            "http://www.datadirect.com/xquery/mediator");
    return new CompElemConstructor(qname);
  }

  private String getVariableName(VarName expr) {
    return expr.getName().getLocalPart();
  }

  /**
   * Index 0 holds the main module; every later module is expected to be a LocationLibraryModule,
   * whose location URI is kept for reparsing.
   */
  protected void queryForExecution(SQLQueryData query) {
    query.queryStrings = new String[query.query.length];
    query.locationStrings = new String[query.query.length];
    for (int i = 0; i < query.queryStrings.length; i++) {
      query.queryStrings[i] = query.query[i].toString();
    }

    for (int i = 1; i < query.queryStrings.length; i++) {
      query.locationStrings[i] = 
        ((StaticAnalyzer.LocationLibraryModule)query.query[i]).getLocationURI();
    }
  }

  /**
   * The log text is built only when logging is enabled at this point.
   */
  protected void queryForLogging(SQLQueryData query) {
    if (logger.isLoggable()) {
      query.queryForLogging = StringUtility.toString(query.query);
    }
  }

  public final XMLStatement getExplain() {
    assert explainStmt != null;
    return explainStmt;
  }





  /**
   * Rewrites the expression for the source: collation arguments and order-by collations are
   * removed, prolog variable references are fixed up, and the return clause is reshaped.
   */
  private void postProcessQuery(
    ExecutionPlanImpl                    plan,
    PlanPrepareContext                   planPrepareContext,
    FLWORExpr                            expression,
    StaticContext                        operatorStaticContext,
    boolean                              isRoot
  ) throws XQueryException {

    assert planPrepareContext != null;
    assert expression != null;

    expression.accept(
      new AllExpressionVisitor() {
        @Override
        public void visit(FunctionCall expression) throws XQueryException {
          // -1 means the call has no collation argument. After removing it, the built-in
          // declaration is looked up again by name and the reduced argument count, typed if it has
          // no type yet, and set on the call.
          int collationArgIx = expression.getCollationArgument();
          if (collationArgIx != -1) {
            expression.getArguments().remove(collationArgIx);
            assert expression.isBuiltInFunction();
            FunctionDecl[] decls = StaticContext.getBuiltInFunctions().getFunction(expression.getName(), expression.nrOfArguments());
            assert decls != null && decls.length == 1;
            if (decls[0].getXQType() == null) {
              TypeVisitor typeVisitor = new TypeVisitor(
                planPrepareContext.getConnection().getMediatorMetaData(),
                planPrepareContext.getStaticContext()
              );
              typeVisitor.setXP0005Flag(false);
              typeVisitor.typeExpression(decls[0]);
            }
            expression.setFunctionDeclarations(decls);
          }
          super.visit(expression);
        }
  
        @Override
        public void visit(OrderSpec expression) throws XQueryException {
          if (expression.hasCollation()) {
            expression.setCollation(null);
          }
          super.visit(expression);
        }
      }
    );

    ExpressionEvaluator.fixUpPrologVariableReferences(operatorStaticContext);

    modifyReturnClause(plan, expression, isRoot);

  }

  /**
   * Adds a separator only when the variable may not hold exactly one item, the operator is not the
   * root, and the query is not an update. Example: a non-root $x of type element()* gives the
   * return ($x, separator); an exactly-one $x stays bare and is read by ItemXQueryStreamReader.
   */
  private void addOnlyOneVariable(VarName varName, LinkedList newReturnList, boolean isRoot) {
    variables = new String[1];
    variables[0] = getVariableName(varName);
    XQType xqType = varName.getXQTypeOrNone();


    assert xqType != null;
    int quantifier = xqType.quantifier();
    separatorsAdded = quantifier != Quantifier.ONE && !isRoot && !isSqlUpdate;

    newReturnList.add(varName);
    if (separatorsAdded) {
      newReturnList.add(createSeparator());
    }
  }



  /**
   * The return expression must be a variable or a sequence starting with one. Several variables
   * are sorted by the plan's comparator and each followed by a separator unless the query is an
   * update; with order a before b, return ($b, $a) becomes ($a, sep, $b, sep) and variables is [a,
   * b].
   */
  private void modifyReturnClause(ExecutionPlanImpl plan, FLWORExpr expr, boolean isRoot) {
    LinkedList newReturnList = new LinkedList();

    // ensure variables are in return clause and place them in the correct order
    assert expr.getReturnExpression() instanceof VarName || ((Expr)expr.getReturnExpression()).getSequence().get(0) instanceof VarName;
    Expression retExpr = expr.getReturnExpression();
    if (retExpr instanceof VarName) {
      addOnlyOneVariable((VarName)retExpr, newReturnList, isRoot);
    } else {
      ExpressionList returnList = ((Expr)expr.getReturnExpression()).getSequence();
      if (returnList.size() == 1) {
        addOnlyOneVariable((VarName)returnList.get(0), newReturnList, isRoot);
      } else {
        separatorsAdded = !isSqlUpdate;
        variables = new String[returnList.size()];
        Comparator comp = plan.getVariableOrderComparator();

        ExpressionIterator exprIt = returnList.iterator();
        List vars = new LinkedList();
        while (exprIt.hasNext()) {
          vars.add(exprIt.next());
        }

        Collections.sort(vars, comp);
        Iterator varsIt = vars.iterator();
        int i = 0;
        while (varsIt.hasNext()) {
          VarName varName = (VarName)varsIt.next();
          variables[i] = getVariableName(varName);
          newReturnList.add(varName);
          if (separatorsAdded) {
            newReturnList.add(createSeparator());
          }
          i++;
        }
      }
    }

    // A single remaining entry is set as a bare variable rather than a one-item sequence.
    if (newReturnList.size() > 1) {
      expr.setReturnExpression(new Expr(new DefaultExpressionList(newReturnList)));
    } else {
      expr.setReturnExpression((VarName)newReturnList.get(0));
    }

  }

  /**
   * Binds all external variables from the plan's current values without the singleton narrowing.
   */
  private void bindExternalVariables(
    ExecutionPlanContext planContext,
    PreparedXMLStatement statement
  ) throws XQueryException {
    for (int i = 0; i < countExternal; i++) {
      Value value = planContext.getCurrentVariable(externalIndices[i]).getValue();
      bindExternalVariable(statement, externalTypes[i], value, i);
    }
  }

  protected void bindExternalVariable(
    PreparedXMLStatement statement, 
    XQType xqType,
    Value value,
    int index
  ) throws XQueryException {
    bindExternalVariable(statement, xqType, value, index, false);
 }

  /**
   * Binding is by variable name with the base built-in type id. An empty value raises a
   * zero-quantifier error when the declared type needs at least one item, otherwise binds null.
   * Non-optimized single-valued types raise an error on a second item; multi-valued types bind an
   * Object array with one converted entry per item, sized by getLength.
   */
  protected void bindExternalVariable(
    PreparedXMLStatement statement, 
    XQType xqType,
    Value value,
    int index,
    boolean isOptimized
  ) throws XQueryException {

    Object sqlValue = null;
    int type = xqType.getBaseBuiltInTypeId();

    MappedExpressionLocation loc = MappedExpressionLocation.NoLocation;

    if (isOptimized) {
      if (value == EmptySequence.getInstance()) {
        if ((xqType.quantifier() == Quantifier.ONE ||
             xqType.quantifier() == Quantifier.ONE_OR_MORE)) {
          throw MediatorMessage.createZeroQuantifierException(
                                  xqType.toDisplayType().toString(),
                                  loc);
        } else {
          sqlValue = null;
        }
      } else {
        sqlValue = getSqlValue(value, xqType, type);
      }
    } else {
      SequenceIterator sit = value.iterate();
      Item item = sit.next();
      if (item == null) {
        if ((xqType.quantifier() == Quantifier.ONE ||
             xqType.quantifier() == Quantifier.ONE_OR_MORE)) {
          throw MediatorMessage.createZeroQuantifierException(
                                  xqType.toDisplayType().toString(),
                                  loc);
        } else {
          sqlValue = null;
        }
      } else {
        if (xqType.quantifier() == Quantifier.ONE || 
            xqType.quantifier() == Quantifier.ZERO_OR_ONE) {
          if (sit.next() != null) {
            throw MediatorMessage.createMoreThanOneQuantifierException(
                                    xqType.toDisplayType().toString(),
                                    loc);
          }
          // single value
          sqlValue = getSqlValue(item, xqType, type);
        } else {
          assert !(value instanceof Closure);

          int l = value.getLength();
          Object[] sqlValueArray = (Object[])(sqlValue = new Object[l]);
          for (int i = 0; i < l; i++) {
            sqlValueArray[i] = getSqlValue(item, xqType, type);
            item = sit.next();
          }
        }
      }
    }

    // A binding failure is rethrown with the source name, variable name, value and type id as
    // message arguments.
    try {
      statement.setObject(externalNames[index], sqlValue, type);
    } catch (XQueryException xqe) {
      Object[] args = new Object[] { getSource(), externalNames[index], sqlValue, new Integer(type) };
      throw MediatorMessage.createException("ME0030", args, xqe);
    }
  }


  /**
   * Nodes are bound by their external node id, which only ExtNodeImpl nodes carry; atomic items
   * are converted by type id.
   */
  private Object getSqlValue(Item item, XQType xqtype, int type) throws XQueryException {
    Object sqlValue = null;
    if (xqtype.isNode()) {
      sqlValue = getExternalNodeIdentifier((ExtNodeImpl)item);
    } else {
      Value v = (Value)item;
      sqlValue = StaticFromSaxon.convert2XQueryStreamReaderObject(v, type);
    }
    return sqlValue;
  }

  /**
   * Variant for an optimized value already reduced to one item or one node.
   */
  private Object getSqlValue(Value value, XQType xqtype, int type) throws XQueryException {
    Object sqlValue = null;
    if (xqtype.isNode()) {
      Item item = Value.asItem(value);
      sqlValue = getExternalNodeIdentifier((ExtNodeImpl)item);
    } else {
      // single value    
      sqlValue = StaticFromSaxon.convert2XQueryStreamReaderObject(value, type);
    }

    return sqlValue;
  }

  /**
   * Reads the node id stored in the node's ExtNodeId.
   */
  private Object getExternalNodeIdentifier(ExtNodeImpl item) {
    assert item != null;
    ExtNodeImpl nodeInfo = item;
    XQueryStreamReaderToExtTree.ExtNodeId extNodeId =
      (XQueryStreamReaderToExtTree.ExtNodeId)nodeInfo.getExternalNodeId();
    return extNodeId.nodeId;
  }

  /**
   * Sub-reader that ends a variable's value at its separator, which lets a value hold any number
   * of items.
   */
  class SeparatorsXQueryStreamReader extends SubXQueryStreamReader {
    private SourceContext context;

    SeparatorsXQueryStreamReader(SourceContext context, boolean nextAlreadyRead) {
      super(context.resultStreamReader, nextAlreadyRead);
      this.context = context;
    }

    /**
     * At level 1 a separator ends the value: its event is hidden by setting eventType to 0, the
     * underlying reader moves one event past it, and the fetch position advances to the next
     * variable.
     */
    @Override
    protected void checkAtEnd() throws XQueryException {
      if (level == 1 && isSeparator()) {
        eventType = 0;
        skipSeparator();
        atEnd = true;
        context.sequenceFetchPosition++;
      }
    }

    protected boolean isSeparator() {
      boolean isSep = xqsr.getEventType() == 1 &&
                   xqsr.getLocalName().equals(SEPARATOR_LOCALPART) &&
                   xqsr.getNamespaceURI().equals("http://www.datadirect.com/xquery/mediator");
      return isSep;
    }

    private void skipSeparator() throws XQueryException {
      xqsr.next();
    }
  }

  /**
   * Sub-reader for values without separators; it ends as soon as the stream returns to level 0, so
   * each value spans one top-level item.
   */
  class ItemXQueryStreamReader extends SubXQueryStreamReader {
    private SourceContext context;

    ItemXQueryStreamReader(SourceContext context, boolean nextAlreadyRead) {
      super(context.resultStreamReader, nextAlreadyRead);
      this.context = context;
    }

    @Override
    protected void checkAtEnd() throws XQueryException {
      if (level == 0) {
        atEnd = true;
        context.sequenceFetchPosition++;
      }
    }
  }

  /**
   * Root plan iterator that reads items straight from the source's result stream instead of
   * building tuples.
   */
  class ExtractorPlanIterator extends DefaultPlanIterator {

    private SourceContext sourceContext;

    ExtractorPlanIterator(ExecutionPlanContext planContext) {
      super(planContext);
      assert planContext.getExecutionPlan().getRoot() instanceof SourcePhysOpImpl;
      this.sourceContext = (SourceContext)planContext.getRootContext();
    }

    @Override
    public void close() throws XQueryException {
      super.close();
      this.sourceContext = null;
    }

    /**
     * Hands out the whole result stream at once; it cannot be mixed with next, as the assertion
     * requires that no reader was fetched yet. Without results it releases resources and returns
     * an empty reader.
     */
    @Override
    public XQueryStreamReader getAsXQueryStreamReader() throws XQueryException {
      assert sourceContext.resultStreamReader == null;
      
      if (sourceContext.resultset != null) {
        if (sourceContext.resultset.hasNext()) {
          sourceContext.resultStreamReader = sourceContext.resultset.nextAsXQueryStreamReader();
          return sourceContext.resultStreamReader;
        } 
      }
      sourceContext.closeSourceResources();
      return new EmptyXQueryStreamReader();
    }

    /**
     * Each call closes the previous item reader and opens a new one over the next top-level item;
     * nextAlreadyRead is true because the item's first event was just read here.
     */
    @Override
    public boolean next() throws XQueryException {
      assert sourceContext != null;
      assert item == null;

      if (sourceContext.resultset != null) {
        if (sourceContext.resultStreamReader == null) {
          if (sourceContext.resultset.hasNext()) {
            sourceContext.resultStreamReader = sourceContext.resultset.nextAsXQueryStreamReader();
          } else {
            sourceContext.closeSourceResources();
            return false;
          }
        }

        if (xqsr != null) {
          xqsr.close();
          xqsr = null;
        }

        if (sourceContext.resultStreamReader.next() != 0) {
            xqsr = new ItemXQueryStreamReader(sourceContext, true);
	    initTypeAndKindForXQueryStreamReader(sourceContext.resultStreamReader);
            return true;
        } else {
          sourceContext.closeSourceResources();
          return false;
        }
      } else {
        return false;
      }
    }

    /**
     * Converts the current item with the execution context's default object model factory.
     */
    @Override
    public Object getItem(Converter converter) throws XQueryException {    
      assert item == null;
      return converter.convert(executionPlanContext.getExecutionContext().getDefaultObjectModelFactory(), xqsr);
    }
  }




  /**
   * Prolog filter for source queries: it keeps option declarations and rejects predefined and
   * reserved namespaces, collations, construction mode and copy-namespaces; used through its
   * shared Singleton.
   */
  public static class PrologFilter extends StaticContext.TrueFilter {

    public static final StaticContext.Filter Singleton = new PrologFilter();

    private PrologFilter() {
    }

    @Override
    public boolean acceptXQueryPredefinedNamespaces() throws XQueryException {
      return false;
    }

    @Override
    public boolean acceptCollations() throws XQueryException {
      return false;
    }

    @Override
    public boolean acceptDataDirectPredefinedNamespaces() throws XQueryException {
      return false;
    }

    @Override
    public boolean acceptReservedNamespaces() throws XQueryException {
      return false;
    }

    @Override
    public boolean acceptOption(OptionDecl option) throws XQueryException {
      return true;
    }

    @Override
    public boolean acceptConstructionMode() throws XQueryException {
      return false;
    }

    @Override
    public boolean acceptCopyNamespacesMode() throws XQueryException {
      return false;
    }
  }


  /**
   * State for one execution of the operator: the statement in use, the result set and its stream
   * reader, read positions, and per-variable factories and converters.
   */
  public class SourceContext implements PhysicalOperatorContext, ClosableResource {

    protected ExecutionPlanContext  planContext;
    protected PreparedXMLStatement  statement;
    protected XMLStatement          execDirectStatement;
    protected XMLResultSet          resultset;
    protected XQueryStreamReader    resultStreamReader;
    /**
     * sequencePosition is the next position handed to a ResultSequence; sequenceFetchPosition is
     * the next position allowed to be read.
     */
    protected int sequencePosition;
    protected int sequenceFetchPosition;
    protected ObjectModelFactory[] omFactories;
    protected ResultSequence       previousResultSequence;
    protected XQueryStreamReaderToSaxon[] converter;
    protected boolean nextAlreadyRead;
    protected SQLQueryData query;

    public SourceContext(ExecutionPlanContext planContext, int nrVariables) {
      this.planContext = planContext;
      this.omFactories = new ObjectModelFactory[nrVariables];
      this.converter = new XQueryStreamReaderToSaxon[nrVariables];
    }
    
    /**
     * Switching to the other query variant first releases the current resources, which returns the
     * held statement to the cache. A held statement is reused; otherwise the cache is checked by
     * key before preparing. Immediate execution creates a new direct statement each time.
     */
    public void setQuery(
      ExecutionPlanContext planContext, 
      SQLQueryData query,
      boolean isOptimized
    ) throws XQueryException {
      if (this.query != null && this.query != query) {
        closeSourceResources();
      }
      this.query = query;
  
      if (execImmediate) {
        execDirectStatement = _createStatement(planContext, query, isOptimized);
      } else {
        if (statement == null) {
          statement = planContext.getExecutionContext().getCachedStatement(query.key);
          if (statement == null) {
            statement = _prepareStatement(
                          planContext.getExecutionContext().getConnection(),
                          query,
                          isOptimized
                        );
          }
        }
      }
    }

    /**
     * Drops the result chain and converters, then releases source resources.
     */
    @Override
    public void close() throws XQueryException {
      previousResultSequence = null;
      converter = null;
      closeSourceResources();
    }
    /**
     * No-op when nothing is open. The result set is closed; a direct statement is closed, while a
     * prepared statement is not closed but stored in the execution context's cache under the
     * current query key, so a later setQuery can take it again. Fields are cleared before use in
     * the finally block so a repeated call finds nothing to release.
     */
    public void closeSourceResources() throws XQueryException {
      if(resultset == null && statement == null && execDirectStatement == null) {
        return;
      }
      try {
        if (resultset != null) {
          resultset.close();
        }
      } finally {
        resultset = null;
        if (execImmediate) {
          XMLStatement tmp = execDirectStatement;
          execDirectStatement = null;
          tmp.close();
        } else {
          PreparedXMLStatement stmt = statement;
          statement = null;
          planContext.getExecutionContext().addCachedStatement(query.key, stmt);
        }
      }
    }
  }
}
