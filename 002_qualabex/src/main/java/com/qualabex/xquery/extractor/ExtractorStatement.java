package com.qualabex.xquery.extractor;

import com.qualabex.xquery.StaticAnalyzer;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraTypeVisitor;
import com.qualabex.xquery.extractor.algebra.AnalyzePredicateVisitor;
import com.qualabex.xquery.extractor.algebra.BuildReferredAttributes;
import com.qualabex.xquery.extractor.algebra.CheckAlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.CombinedMapper;
import com.qualabex.xquery.extractor.algebra.GenerateAlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.extractor.algebra.nodes.Table;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpChange;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpDelete;
import com.qualabex.xquery.extractor.normalize.CanonizeVisitor;
import com.qualabex.xquery.extractor.normalize.NormalizeVisitor;
import com.qualabex.xquery.extractor.normalize.NormalizeVisitorUtil;
import com.qualabex.xquery.extractor.normalize.Qdb;
import com.qualabex.xquery.extractor.resultset.DummyResultSet;
import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.JdbcStatement;
import com.qualabex.xquery.extractor.resultset.LOJResultSet;
import com.qualabex.xquery.extractor.resultset.MergeResultSet;
import com.qualabex.xquery.extractor.resultset.NestedLoopResultSet;
import com.qualabex.xquery.extractor.resultset.NestedLoopWrapper;
import com.qualabex.xquery.extractor.resultset.SOUResultSet;
import com.qualabex.xquery.extractor.resultset.STAXOnlyResultSetImpl;
import com.qualabex.xquery.extractor.resultset.SortGroupResultSet;
import com.qualabex.xquery.extractor.resultset.TreeOfTreeResultSets;
import com.qualabex.xquery.extractor.resultset.TreeResultSet;
import com.qualabex.xquery.extractor.resultset.TreeResultSetImpl;
import com.qualabex.xquery.extractor.resultset.TreeResultSetUpdate;
import com.qualabex.xquery.extractor.resultset.UnionResultSet;
import com.qualabex.xquery.extractor.resultset.UpdateSQL;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.extractor.sql.generic.SqlGlobalCollection;
import com.qualabex.xquery.parser.Parser;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.LogTimer;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.XMLConnection;
import com.qualabex.xquery.xdbc.XMLResultSet;
import com.qualabex.xquery.xdbc.XMLStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Handles all query processing at runtime.
 * Executes analysis of supplied XQuery-statement and calls the objects necessary to transform query into SQL statements the underlying systems can understand.
 */
public class ExtractorStatement implements XMLStatement {

  private static final String THIS_CLASS = "ExtractorStatement";
  protected final Logger _logger = LogManager.getInstance().comEllefenXqueryExtractor;

  protected final ExtractorSession _session;          // Session variables (collections, etc.)
  protected PrepareTimeTools _prepareTimeTools; // Tools used during query preparation and processing

  protected static final int INIT = 1;                // statement pre-initialized
  protected static final int PREPARED = 2;            // statement initialized
  protected static final int EXECUTED = 3;            // statement executed
  protected static final int CLOSED = 4;              // statement is closed

  protected int _state = INIT;
  protected boolean _isPreparedStatement = false; // normal or prepared statement
  private boolean _isPlanexplainQuery = false;
  protected List _qdbList = null;
  protected ExtractorUpdateBatch _updateBatch = null; // the update batch object
  protected SqlGlobalCollection _sqlGlobalCollection = null; // container for all created (Sql)tables
  private List _updQdbList = null; // to store update qdbs in
  protected boolean _isUpdateQuery = false;
  protected boolean _cacheExecutes = false;  // Used to guarantee that updates are executed in the correct order
  protected HashMap _qmemToQdbMap = null; // all qmems with their qdb in a hashmap for quick access
  private HashSet _tableActions = null;
  protected TreeResultSet _currentTreeResultSet = null;
  protected boolean _hasCachedExecutes = false;
  protected EventChain _currentXMLEventChain = null;
  protected XMLResultSet _currentResultSet = null;

  /**
   * Constructor of ExtractorStatement.
   * Is only called from ExtractorConnection on statement creation.
   *
   * @param connection the connection object that did the call.
   */
  public ExtractorStatement(ExtractorConnection connection) throws XQueryException {
    _session = connection.getSession();
  }

  /**
   * First method that is called when XQuery-statement is to be processed
   *
   * @param query a XQuery query
   * @return the resultset containing the first event of the first ResultXMLResultSetImplSet
   * @throws XQueryException
   */
  @Override
  public XMLResultSet executeQuery(String query) throws XQueryException {
    validateObjectClose();
    return executeXQuery(query, null);
  }

  /**
   * First method that is called when XQuery-statement is to be processed.
   * Is the same as above but takes an already parsed query.
   *
   * @param expressions the actual query expression to be executed.
   * @return the resultset containing the first event of the first ResultXMLResultSetImplSet
   * @throws XQueryException
   */
  @Override
  public XMLResultSet executeQuery(Expression[] expressions) throws XQueryException {
    validateObjectClose();
    return executeXQuery(null, expressions);
  }

  /**
   * Returns the connection object for this statement
   *
   * @return the connection object for this statement
   */
  @Override
  public XMLConnection getConnection() {
    return _session.extrConn;
  }

  /**
   * Returns a list with all available qdbs for this query
   *
   * @return a list with all available qdbs for this query
   */
  public List getQdbList() {
    // For update queries this is the list of leaf update qdbs, not the full qdb list.
    return _isUpdateQuery ? _updQdbList : _qdbList;
  }

  /**
   * Returns a hashmap with all available qmems as keys and their parent qdbs as values
   *
   * @return a hashmap with all available qmems as keys and their parent qdbs as values
   */
  public HashMap getQmemToQdbMap() {
    return _qmemToQdbMap;
  }

  /**
   * Returns the global SQL collection as created earlier during query preparation
   *
   * @return the global SQL collection as created earlier during query preparation
   */
  public SqlGlobalCollection getSqlGlobalCollection() {
    return _sqlGlobalCollection;
  }

  /**
   * Returns an array with all temp table create statements for explain plan
   *
   * @return an array with all temp table create statements for explain plan
   */
  public String[] explainGetTempTableStmts() throws XQueryException {
    // This needs the prepare-time tools to still be open. That holds after a plan-explain prepare,
    // or when the tools are kept on the session; otherwise resetAfterPrepare has already nulled
    // _pragmas.
    String[] tempTableCreate = _session.factory.getTempTableCreateStmt(_session, _prepareTimeTools._pragmas);
    return tempTableCreate;
  }

  /**
   * Returns the SQL fragment for the given table for explain plan
   *
   * @return the SQL fragment for the given table
   */
  public SqlFragment explainGetTableName(Table table) throws XQueryException {
    return _prepareTimeTools._genSqlVisitor.createSql(_sqlGlobalCollection, table, _prepareTimeTools._pragmas);
  }

  /**
   * Returns true is current statement is an update statement
   *
   * @return true is current statement is an update statement
   */
  public boolean isUpdateQuery() throws XQueryException {
    return _isUpdateQuery;
  }

  /**
   * Returns if statement is part of update batch
   *
   * @return if statement is part of update batch
   */
  protected boolean isPartOfUpdateBatch() {
    return _updateBatch != null;
  }

  //--Methods as specified in interface XMLStatement--
  @Override
  public XMLResultSet getResultSet() throws XQueryException {
    validateObjectClose();
    return _currentResultSet;
  }

  @Override
  public void close() throws XQueryException {
    // Closing twice is a no-op; the connection is notified and the counter bumped only once.
    if (_state != CLOSED) {
      // Result sets and the SQL collection are closed before the tools, which may still be
      // referenced by them.
      resetStmt();

      // Close _prepareTimeTools here as this is the last time we have an explicit call from the outside
      if (_prepareTimeTools != null) {
        _prepareTimeTools.closeStatement();
        _prepareTimeTools = null;
      }

      _session.extrConn.statementClosed(this);
      _state = CLOSED;
      _session.counters.addCloseStmt();
    }
  }
  //--End methods--

  /**
   * Reset current statement as if query has not been executed yet but does not reset database resultset objects.
   * This works *only* for prepared statements.
   *
   * @throws XQueryException
   */
  public void resetInternalResultSet() throws XQueryException {
    // Is statement already reset?
    if (_currentResultSet != null && !(_isUpdateQuery && isPartOfUpdateBatch())) {
      // Update statements in a batch keep their result set here; everything else is only reset
      // once.
      assert _state == EXECUTED;
      _state = PREPARED;     // as query is prepared but not executed

      _currentResultSet = null;

      if (_sqlGlobalCollection != null) {
        _sqlGlobalCollection.clearParameters();
      }
      if (_currentTreeResultSet != null) {
        _currentTreeResultSet.closeCurrentResultSet();
      }

      // A plain statement cannot be re-executed without a new prepare, so it falls through to a
      // full reset.
      if (!_isPreparedStatement) {
        resetStmt();
      }
    }
  }

  /**
   * Resets *the whole* statement as if it has just been instantiated.
   * The above procedure is optimized for prepared statements and just resets the resultset and its related objects back to their non-executed state.
   *
   * @throws XQueryException
   */
  protected void resetStmt() throws XQueryException {
    // - Close any open ResultSet -
    if (_currentResultSet != null) {
      _currentResultSet.close();
      _currentResultSet = null;
    }

    // - Empty complete _currentTreeResultSet (which is where all ResultSets are stored) -
    if (_currentTreeResultSet != null) {
      _currentTreeResultSet.close();
      _currentTreeResultSet = null;
    }

    // - Close & empty _sqlGlobalCollection if present -
    if (_sqlGlobalCollection != null) {
      _sqlGlobalCollection.close();
      _sqlGlobalCollection = null;
    }

    _currentXMLEventChain = null;
    _isPlanexplainQuery = false;

    _isUpdateQuery = false;
    _updateBatch = null;
    _qdbList = null;
    _qmemToQdbMap = null;
    _tableActions = null;
    _updQdbList = null;

    _state = INIT;
  }

  /**
   * Checks if statement has not yet been closed.
   *
   * @throws XQueryException
   */
  protected void validateObjectClose() throws XQueryException {
    if (_state == CLOSED) {
      // We are closed! Notify caller!
      throw new XQueryException("EX0064", ExtractorMessage.Messages);
    }
  }

  /**
   * Prepares the supplied query for execution. All preparation activities are
   * done in this method.<p>
   *
   * @param xquery     a XQuery query
   * @param expr        a query in expression representation.
   * @throws XQueryException
   */
  protected void prepareXQuery(String xquery, Expression[] expr) throws XQueryException {
    assert xquery != null || expr != null;

    LogTimer.start("ExtractorStatement prepare");

    // Create tools needed for prepare-time
    _prepareTimeTools = createPrepareTimeStuff();

    // Parse query if not already done
    if (expr == null) {
      // A string query is parsed into a single-element expression array.
      expr = new Expression[]{_prepareTimeTools._parser.parse(xquery)};
    }

    // Execute parse+static analyze and create Qdbs of query
    createQdbs(expr);

    // Generate algebra + sql. But if this is an update (part of) batch, then leave until first execute...
    if (!isPartOfUpdateBatch() || !_isUpdateQuery) {
      // - First determine which qdbs update algorithm to be used for updates.
      //   Leave in method above if this is a batch query so it can be executed later.
      detectUpdateAlgorithm(null, new HashSet(), false);

      // - Create SQL from qdbs -
      createSQL();
    }

    // Marked PREPARED even when SQL generation was deferred for a batch update.
    _state = PREPARED;
    LogTimer.stop();
  }

  /**
   * Processes query and creates a list of all qdbs the query consists of.
   *
   * @param expr the query expression to be executed
   * @throws XQueryException
   */
  protected void createQdbs(Expression[] expr) throws XQueryException {
    // Reset objects so query is processed as if fresh in case of prepare
    _prepareTimeTools._staticContext.restoreDefaults();

    // Configure Static Analyzer for update handling
    _prepareTimeTools._staticAnalyzer.setAllowUpdatingForLet(true);

    // Run static analyzer for query
    _prepareTimeTools._staticAnalyzer.analyze(_prepareTimeTools._staticContext, expr, true);
    _prepareTimeTools._pragmas.restoreDefaults();
    _prepareTimeTools._pragmas.syncWithStaticContext(_prepareTimeTools._staticContext);

    // Whether this is an update and whether it is a plan explain are both taken from the analysed
    // static context.
    _isUpdateQuery = _prepareTimeTools._staticContext.isUpdating();
    _isPlanexplainQuery = _prepareTimeTools._staticContext.getOption(StaticContext.OPTION_PLANEXPLAIN) != null;
    // Cleared on every analysis so a re-prepare starts without caching; detectUpdateAlgorithm may
    // set it again.
    _cacheExecutes = false;
    if (isPartOfUpdateBatch()) {
      // In a batch, the number of cached executes equals the JDBC batch size.
      _updateBatch.setNrOfExecutesToBeCached(_prepareTimeTools._pragmas.getDeferJdbcBatchSize());
    }
    _session.metadata.syncStaticContext(_prepareTimeTools._staticContext, false);

    Expression normalized = null;
    if (_logger.isLoggable()) {
      _logger.log(THIS_CLASS, "normalizeVisitor", "query before normalize:\n" + expr[0].toString(false, true, true));
    }
    normalized = _prepareTimeTools._normalizeVisitor.substituteAll(expr, _prepareTimeTools._pragmas);
    LogTimer.interrupt("Normalization done");

    if (_logger.isLoggable()) {
      _logger.log(THIS_CLASS, "canonizeVisitor", "query before canonize:\n" + normalized.toString(false, true, true));
    }

    normalized = _prepareTimeTools._canonizeVisitor.substituteAll(normalized, _prepareTimeTools._pragmas);
    LogTimer.interrupt("Canonize done");

    _qdbList = _prepareTimeTools._canonizeVisitor.getQdbList();
    _qmemToQdbMap = _prepareTimeTools._canonizeVisitor.getQmemToQdbMap();

    int qdbCount = Qdb.countQdbList(_qdbList);
    _session.counters.addQdbs(qdbCount);

    // Find all collections referred to by queries & updates so batch can execute them
    if (isPartOfUpdateBatch() || _isUpdateQuery) {
      if (_isUpdateQuery) {
        _updQdbList = AlgebraTools.CreateList();
      }
      _tableActions = new HashSet();

      if (_qdbList != null && !_qdbList.isEmpty()) {
        HashMap varToTableAction = new HashMap();
        addCollectionsToQdbList(null, _qdbList, _updQdbList, _tableActions, null, varToTableAction);
      }
    }
  }

  /**
   * Detects which algorithm(s) to use for updating in queries and whether executes
   * have to be cached to force the correct order of executes.
   *
   * @param allLockedCollections collections locked by other statements of the batch
   * @param allPrevUpdates for calculation in recursive method: check of multiple updates within the query possible
   * @param iterates true when the update is executed repeatedly
   * @throws XQueryException
   */
  protected void detectUpdateAlgorithm(HashSet allLockedCollections, HashSet allPrevUpdates, boolean iterates) throws XQueryException {
    if (_isUpdateQuery && _updQdbList != null && !_updQdbList.isEmpty()) {
      Qdb updQdb;
      TableInfo updateCollection;
      boolean foundUpdConflict;
      int rewrite;
      int maxI;

      int deferAlgorithm = _prepareTimeTools._pragmas.getDeferUpdateAlgorithm();

      OptionDecl updateRewriteAlgo = _prepareTimeTools._staticContext.getOption(StaticContext.OPTION_SQL_UPDATE_ALGORITHM);
      // The option's typed value must be an Integer, or the cast fails.
      if (updateRewriteAlgo == null || ((Integer) updateRewriteAlgo.getTypedValue()).intValue() == 0) {
        _cacheExecutes = false;

        maxI = _updQdbList.size();
        for (int i = 0; i < maxI; i++) {
          updQdb = (Qdb) _updQdbList.get(i);
          updateCollection = TableInfo.GetUpdateCollection(updQdb.getTableActions());
          foundUpdConflict = TableInfo.hasConflict(allPrevUpdates, updQdb.getTableActions());

          // - First check in different updates for collection conflict.
          if (!foundUpdConflict && !_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_UPDATE_TABLE_CAN_BE_READ)) {
            foundUpdConflict = updateCollection.hasConflict(updQdb.getTableActions(), false);
          }

          // NOTE: we have to do this check before the "allPrevUpdates.add(updateCollection)" below...
          // If this is part of a batch, check if any of the reads is an update or conflicts with previous update.
          if (isPartOfUpdateBatch()) {
            // Once _cacheExecutes is true, every later qdb in the loop also caches, so caching
            // never switches back off within one call.
            boolean cacheExecutes = foundUpdConflict || _cacheExecutes || updateCollection.hasConflict(allLockedCollections, true);
            Qdb nextUpdQdb;
            if (!cacheExecutes && !iterates) {
              // Without iteration, later updates in this same query are also checked against this
              // collection. With iteration this look-ahead is skipped.
              for (int j = i + 1; j < maxI && !cacheExecutes; j++) {
                nextUpdQdb = (Qdb) _updQdbList.get(j);
                cacheExecutes = updateCollection.hasConflict(nextUpdQdb.getTableActions(), true);
              }
            }

            // If no execute caching needed, but caching needed now, then add to all updates
            if (!_cacheExecutes && cacheExecutes) {
              for (int k = 0; k < maxI; k++) {
                Qdb updQdbToCache = (Qdb) _updQdbList.get(k);
                updQdbToCache.setCacheExecutes(getDeferCacheExecutes(iterates, deferAlgorithm));
              }
              _cacheExecutes = true;
            }
          }

          allPrevUpdates.add(updateCollection);
          // A conflicting update uses the configured defer algorithm; a non-conflicting one always
          // gets algorithm 4.
          rewrite = foundUpdConflict ? deferAlgorithm : 4;
          updQdb.setUpdateAlgorithm(rewrite);
        }
      } else {
        // When option 31 is set and non-zero, every update uses the defer algorithm, and executes
        // are cached exactly when the statement is part of a batch.
        _cacheExecutes = isPartOfUpdateBatch();

        maxI = _updQdbList.size();
        for (int i = 0; i < maxI; i++) {
          updQdb = (Qdb) _updQdbList.get(i);

          updQdb.setUpdateAlgorithm(deferAlgorithm);
          if (isPartOfUpdateBatch()) {
            updQdb.setCacheExecutes(getDeferCacheExecutes(iterates, deferAlgorithm));
          }
        }
      }
    }

    if (_logger.isLoggable()) {
      _logger.log(THIS_CLASS, "prepareXQuery", "qdbs and qmems after canonize (" + Qdb.countQdbList(_qdbList) + "):\n" + Qdb.qdbToString(_qdbList));
    }
  }

  private int getDeferCacheExecutes(boolean iterates, int updateAlgorithm) {
    // Example: iterates=false with algorithm 2 gives 3, and iterates=false with algorithm 1 gives
    // 2. iterates=true always gives 3, which createUpdateTreeResultSet counts as a deferred
    // update.
    return iterates || updateAlgorithm == 2 ? 3 : 2;
  }

  /**
   * Translates previously created qdbs to algebra, then to sql and finally the resultset itself.
   * Result of this method is a finished runtime resultset itself.
   *
   * @throws XQueryException
   */
  protected void createSQL() throws XQueryException {
    _sqlGlobalCollection = new SqlGlobalCollection(_session);

    // Start transformation
    try {
      if (_qdbList != null && !_qdbList.isEmpty()) {
        translateQdbsToAlgebra(_qdbList);
        LogTimer.interrupt("Algebra created");

        _currentTreeResultSet = createTreeResultSet(null, AlgebraTools.CreateList(), _qdbList);

        // External data entries are only allowed for prepared statements
        if (_sqlGlobalCollection.hasExternalDataEntries() && !_isPreparedStatement) {
          throw new XQueryException("EX0047", ExtractorMessage.Messages);
        }

        _sqlGlobalCollection.init(_prepareTimeTools._pragmas);
        if (_logger.isLoggable() && _sqlGlobalCollection.needsTempTable()) {
          _logger.log(THIS_CLASS, "prepareXQuery", _sqlGlobalCollection.toString());
        }
        // If this method is called because of plan explain, the below should not be done.
        if (_isPlanexplainQuery) {
          return;
        }

        // The tree is frozen before its JDBC statements are prepared.
        _currentTreeResultSet.freeze(null);
        _currentTreeResultSet.prepare();
        LogTimer.interrupt("JDBC-stmts prepared");
        _session.counters.addUpdateQdbs(_updQdbList == null ? 0 : _updQdbList.size());
      }
      // Also runs when there are no qdbs, so an empty query still gets an event chain, unless it
      // is an update query.
      createEventChain();
    } catch (XQueryException e) {
      // Any failure resets the whole statement before rethrowing; the finally block still resets
      // the tools afterwards.
      resetStmt();
      throw e;
    } finally {
      _prepareTimeTools.resetAfterPrepare(_isPlanexplainQuery);
    }
  }

  /**
   * Translates queries (in QDB format) to algebraobjects.
   * All algebraobjects are assigned into the supplied list.
   *
   * @param qdbList list of all qdb objects to be translated to algebra
   * @throws XQueryException
   */
  protected void translateQdbsToAlgebra(List qdbList) throws XQueryException {
    assert qdbList != null && !qdbList.isEmpty();
    assert _prepareTimeTools._pragmas.isRewriteAlgorithmSet();

    int rewrite = _prepareTimeTools._pragmas.getRewriteAlgorithm();
    _prepareTimeTools._genAlgebraVisitor.createAlgebra(_prepareTimeTools._pragmas, qdbList, rewrite, _isUpdateQuery);
  }

  /**
   * Creates all necessary result sets for update queries.
   */
  protected TreeResultSet createUpdateTreeResultSet() throws XQueryException {
    int batchSize = _prepareTimeTools._pragmas.getDeferJdbcBatchSize();
    List updList = _updQdbList;
    List updates = new ArrayList(_updQdbList.size());
    int maxI = updList.size();
    int executeAt;
    for (int i = 0; i < maxI; i++) {
      Qdb currTopQdb = (Qdb) updList.get(i);
      com.qualabex.xquery.extractor.algebra.nodes.Expression algebraTree = currTopQdb.getSQLAlgebra();
      // The top of every update algebra tree must be either an UnOpChange (kind 50) or an
      // UnOpDelete; anything else fails the cast.
      com.qualabex.xquery.extractor.algebra.nodes.Expression algebraTreeTempTable = algebraTree.getExpressionKind() == com.qualabex.xquery.extractor.algebra.nodes.Expression.UN_OP_CHANGE ?
              ((UnOpChange) algebraTree).getUTempTable() :
              ((UnOpDelete) algebraTree).getUTempTable();

      if (currTopQdb.getCacheExecutes() == 3) {
        // This means the execution will be deferred
        _session.counters.addUpdateDeferred();
      }

      if (algebraTreeTempTable != null) {
        switch (currTopQdb.getUpdateAlgorithm()) {
          case 1:
          case 2: {
            _session.counters.addUpdateGTempTableStmt();

            SqlFragment[] sql = createSQLExpr(currTopQdb.getUpdateAlgorithm(), algebraTree, algebraTreeTempTable);
            currTopQdb.setSqlFragment(sql);
            JdbcStatement[] jdbcStmt = new JdbcStatement[sql.length];
            for (int s = 0; s < sql.length; s++) {
              jdbcStmt[s] = createJdbcStatement(sql[s]);
            }
            updates.add(UpdateSQL.createUpdateSql(jdbcStmt, batchSize));
            break;
          }

          case 3: {
            _session.counters.addUpdateJdbcBatchStmt();

            Mapper mapper = com.qualabex.xquery.extractor.algebra.nodes.Expression.GetMapper(algebraTreeTempTable);
            // The temp-table fragment is tagged 3 and the update itself 4. Both use prepared
            // statements so that the mapper can feed rows into the JDBC batch.
            SqlFragment tempSql = createSQLExpr(algebraTreeTempTable, 3);
            SqlFragment sql = createSQLExpr(algebraTree, 4);
            currTopQdb.setSqlFragment(new SqlFragment[]{tempSql, sql});
            updates.add(UpdateSQL.createJdbcBatchUpdate(
                    createPreparedJdbcStatement(sql),
                    createPreparedJdbcStatement(tempSql),
                    mapper, batchSize)
            );
            break;
          }
          default:
            assert false;
        }
      } else { // algebraTreeTempTable == null
        // Only a batch member with algorithm 4 and cache mode 1 executes at 2; all other direct
        // updates use 4.
        executeAt = isPartOfUpdateBatch() && (currTopQdb.getUpdateAlgorithm() == 4) && (currTopQdb.getCacheExecutes() == 1) ? 2 : 4;
        SqlFragment sql = createSQLExpr(algebraTree, executeAt);
        currTopQdb.setSqlFragment(new SqlFragment[]{sql});
        _session.counters.addUpdateDirectStmt();
        updates.add(UpdateSQL.createUpdateSql(new JdbcStatement[]{createJdbcStatement(sql)}, batchSize));
      }
    }

    assert updates.size() > 0;
    // A single update is returned directly; several are wrapped in one union so they run as one
    // tree.
    if (updates.size() == 1) {
      return (TreeResultSet) updates.get(0);
    } else {
      return new UnionResultSet(updates);
    }
  }

  /**
   * Creates and adds all necessary resultset classes.
   *
   * @param fatherRs    father of current resultset
   * @param topLevelRs  resultset array for all "root" result sets
   * @param qdbList     list of current qdbs that still need to be added to resultsets
   */
  protected TreeResultSet createTreeResultSet(TreeOfTreeResultSets fatherRs, List topLevelRs, List qdbList) throws XQueryException {
    if (_isUpdateQuery) {
      return createUpdateTreeResultSet();
    }

    // Nothing to do without qdbs
    if (qdbList == null || qdbList.isEmpty()) {
      return null;
    }

    TreeResultSet result = null;
    TreeResultSet treeRs = null;

    // - First create list with own resultSets -
    List rsList = AlgebraTools.CreateList();
    int maxI = qdbList.size();
    for (int currentQdbIx = 0; currentQdbIx < maxI; currentQdbIx++) {
      Qdb currTopQdb = (Qdb) qdbList.get(currentQdbIx);

      treeRs = null;
      if (currTopQdb.getFlwor() == null) {
        // - No FLWOR so don't create a runtime resultset itself -
        treeRs = new DummyResultSet(currTopQdb.getDepthFirstCount() - 1, createTreeResultSet(null, topLevelRs, currTopQdb.getChildren()));
      } else if (currTopQdb.partOfSortGroup() != 2) {
        com.qualabex.xquery.extractor.algebra.nodes.Expression algebraTree = currTopQdb.getSQLAlgebra();
        assert algebraTree != null;
        SqlFragment sql = createSQLExpr(algebraTree, 2);
        currTopQdb.setSqlFragment(new SqlFragment[]{sql});

        Mapper mapper = com.qualabex.xquery.extractor.algebra.nodes.Expression.GetMapper(algebraTree);
        int qdbNr = currTopQdb.getDepthFirstCount() - 1; // Note: internally use an index instead of an Nr when referring to qdbs in the queryTree
        // A nested-loop qdb always gets a prepared statement, even for a non-prepared
        // XMLStatement, since it is re-executed with new parameters.
        JdbcStatement jdbcStmt = currTopQdb.isNestedLoop() ? createPreparedJdbcStatement(sql) : createJdbcStatement(sql);
        switch (currTopQdb.partOfSortGroup()) {
          case 0: //SortGroup = False for this query, so do with MergeResultSet or UoSResultSet
            switch (currTopQdb.getRewriteAlgorithm()) {
              case 0:
                treeRs = new MergeResultSet(mapper, jdbcStmt, qdbNr);
                // Merge and nested-loop result sets own their children, so child qdbs are attached
                // to them recursively.
                createTreeResultSet((TreeOfTreeResultSets) treeRs, topLevelRs, currTopQdb.getChildren());
                break;
              case 1:
                // SOU and sort-group result sets receive the whole sibling list and their own
                // index instead of recursing here.
                treeRs = new SOUResultSet(fatherRs, (CombinedMapper) mapper, jdbcStmt, qdbList, currentQdbIx);
                break;
              case 2:
                // This should never get a father!
                assert fatherRs == null;
                treeRs = new LOJResultSet(currTopQdb, null, (CombinedMapper) mapper, jdbcStmt);
                break;
              case 3:
                treeRs = new NestedLoopResultSet(mapper, jdbcStmt, qdbNr);
                createTreeResultSet((TreeOfTreeResultSets) treeRs, topLevelRs, currTopQdb.getChildren());
                break;
              default:
                assert false;
            }
            break;
          case 1: // SortGroup is True for this query, so do a SortGroupResultSet
            treeRs = new SortGroupResultSet(fatherRs, (CombinedMapper) mapper, jdbcStmt, qdbList, currentQdbIx);
            break;
          default:
            assert false;
        }
      }

      if (treeRs != null) {
        // A nested-loop qdb whose result set is not itself nested-loop aware is wrapped, which
        // requires a TreeResultSetImpl.
        if (currTopQdb.isNestedLoop() && !(treeRs instanceof NestedLoopResultSet) && !(treeRs instanceof DummyResultSet)) {
          treeRs = new NestedLoopWrapper((TreeResultSetImpl) treeRs);
        }
        rsList.add(treeRs);
      }
    }

    // - Add own resultsets (if any) to current father if this method is called recursively or to the TopLevel List if this is done initially -
    if (fatherRs != null) {
      int childCount = rsList.size();
      for (int i = 0; i < childCount; i++) {
        fatherRs.addChild((TreeResultSet) rsList.get(i));
      }
      result = fatherRs;
    } else {
      // At root level, earlier top-level result sets are appended after this level's own; a single
      // entry is returned unwrapped.
      rsList.addAll(topLevelRs);
      assert rsList.size() > 0;
      result = (rsList.size() == 1) ? (TreeResultSet) rsList.get(0) : new UnionResultSet(rsList);
    }

    return result;
  }

  /**
   * Wrapper function to create a Jdbcstatement
   *
   * @param sql   The SQL-fragment to create the statement from.
   */
  protected JdbcStatement createJdbcStatement(SqlFragment sql) throws XQueryException {
    return JdbcStatement.CreateJdbcStatement(_session.extrConn, sql, _isPreparedStatement, _prepareTimeTools._pragmas.jdbcQueryTimeOut(), _isPlanexplainQuery);
  }

  /**
   * Wrapper function to create a prepated Jdbcstatement
   *
   * @param sql   The SQL-fragment to create the statement from.
   */
  protected JdbcStatement createPreparedJdbcStatement(SqlFragment sql) throws XQueryException {
    return JdbcStatement.CreateJdbcStatement(_session.extrConn, sql, true, _prepareTimeTools._pragmas.jdbcQueryTimeOut(), _isPlanexplainQuery);
  }

  /**
   * Wrapper function for common functionality for createSQLExpr methods
   *
   * @param algebraTree    The algebratree to transform
   * @return The transformed and checked algebratree.
   */
  protected com.qualabex.xquery.extractor.algebra.nodes.Expression processAlgebra(com.qualabex.xquery.extractor.algebra.nodes.Expression algebraTree) throws XQueryException {
    assert CheckAlgebraVisitor.CheckTree(algebraTree);

    // Referred attributes are built before predicates are moved, since the predicate passes rely
    // on them.
    _prepareTimeTools._brav.buildReferredAttributes(algebraTree);

    // Decorrelate subqueries if requested
    if (_prepareTimeTools._pragmas.isSqlDecorrelateSubqueriesSet() &&
            _prepareTimeTools._pragmas.getSqlDecorrelateSubqueries()) {
      _prepareTimeTools._apv.resolveEveryPredicate(algebraTree, _prepareTimeTools._pragmas);
      assert CheckAlgebraVisitor.CheckTree(algebraTree);
    }

    // We need to do this pass to statically process predicates that will be evaluated inside SQL
    // Otherwise we end up with predicates referring to both inside and outside variables, which we can't process
    if (_prepareTimeTools._pragmas.useDecorrelation()) {
      // - resolve out of place predicates -
      _prepareTimeTools._apv.resolveOutOfPlacePredicates(algebraTree, _prepareTimeTools._pragmas);

      if (!_isUpdateQuery) {
        _logger.log(THIS_CLASS, "processAlgebra", "Second try analyzePredicates");
        // The tree check runs only for non-update queries and only when assertions are enabled.
        assert !_prepareTimeTools._apv.findOutOfPlacePredicates(algebraTree, _prepareTimeTools._pragmas) :
                "Tree still contains invalid predicates after first call _apv.analyzePredicates";
      }
      assert CheckAlgebraVisitor.CheckTree(algebraTree);
    }

    _prepareTimeTools._algebraTypeVisitor.setPragmas(_prepareTimeTools._pragmas);
    // Typing follows predicate rewriting so the new predicates get types, and it precedes the
    // RDBMS-specific pass, which reuses the type visitor.
    _prepareTimeTools._algebraTypeVisitor.typeTree(algebraTree);

    // - Perform any RDBMS specific algebra transformations -
    if (_prepareTimeTools._rdbmsSpecificVisitor != null) {
      _prepareTimeTools._rdbmsSpecificVisitor.setPragmas(_prepareTimeTools._pragmas);
      _prepareTimeTools._rdbmsSpecificVisitor.setAlgebraTypeVisitor(_prepareTimeTools._algebraTypeVisitor);
      algebraTree.accept(_prepareTimeTools._rdbmsSpecificVisitor);
      assert CheckAlgebraVisitor.CheckTree(algebraTree);
    }

    if (_logger.isLoggable()) {
      _logger.log(THIS_CLASS, "processAlgebra", "============ Relation Algebra " + com.qualabex.xquery.extractor.algebra.nodes.Expression.GetMapper(algebraTree).getQdbNr() + " ===========");
      _logger.log(THIS_CLASS, "processAlgebra", algebraTree.toString());
    }

    return algebraTree;
  }

  /**
   * Transforms an algebra operator-graph to a graph of SQL-calls that can be executed
   * against the attached databases.
   *
   * @param algebraTree  the algebra-expression to transform
   * @param executeAt    fragment type: normal/update batch
   * @return The generated SQL-fragment (sql)
   */
  protected SqlFragment createSQLExpr(com.qualabex.xquery.extractor.algebra.nodes.Expression algebraTree, int executeAt) throws XQueryException {
    algebraTree = processAlgebra(algebraTree);

    SqlFragment sql = _prepareTimeTools._genSqlVisitor.createSql(_sqlGlobalCollection, algebraTree, _prepareTimeTools._pragmas);
    sql.setExecuteAt(executeAt, algebraTree);
    if (_logger.isLoggable()) {
      _logger.log(THIS_CLASS, "createSQLExpr", sql.toString());
    }
    return sql;
  }

  /**
   * Transforms an algebra operator-graph to a graph of SQL-calls that can be executed
   * against the attached databases.
   * The number corresponds to the value "updateAlgorithm" of the qdb.
   *
   * @param rewrite        sql update fragment mode.
   * @param algebraTree0   the algebra-expression to transform
   * @param algebraTree1   2nd algebra-tree to transform
   * @return The generated SQL-fragment (array)
   */
  protected SqlFragment[] createSQLExpr(int rewrite, com.qualabex.xquery.extractor.algebra.nodes.Expression algebraTree0,
          com.qualabex.xquery.extractor.algebra.nodes.Expression algebraTree1) throws XQueryException {
    // Both trees are fully processed before the combined SQL is generated from them.
    algebraTree0 = processAlgebra(algebraTree0);
    algebraTree1 = processAlgebra(algebraTree1);

    SqlFragment[] sql = _prepareTimeTools._genSqlVisitor.createSql(_sqlGlobalCollection, algebraTree0, algebraTree1, rewrite, _prepareTimeTools._pragmas);
    if (_logger.isLoggable()) {
      for (int i = 0; i < sql.length; i++) {
        _logger.log(THIS_CLASS, "createSQLExpr", sql[i].toString());
      }
    }
    return sql;
  }

  /**
   * Returns and clears the table actions of the current query list.
   *
   * @return The table actions of the processed query.
   */
  protected HashSet getTableActions() throws XQueryException {
    // This is a one-time hand-off; a second call returns null until the next prepare.
    HashSet tableActions = _tableActions;
    _tableActions = null;
    return tableActions;
  }

  /**
   * Returns true if the query contains more than one update.
   *
   * @return true if the query contains more than one update
   */
  protected boolean needsASubtransaction() throws XQueryException {
    // True only when there are at least two update qdbs.
    return (_updQdbList != null) ? _updQdbList.size() > 1 : false;
  }

  /**
   * Executes/commits the deferred update and executes all possible updates
   */
  private void executeDeferredUpdates() throws XQueryException {
    assert _isUpdateQuery && !isPartOfUpdateBatch();

    if (_isUpdateQuery) {
      validateObjectClose();

      ((TreeResultSetUpdate) _currentTreeResultSet).commitExecutes();
      ((TreeResultSetUpdate) _currentTreeResultSet).executeDeferredCacheValues();
      ((TreeResultSetUpdate) _currentTreeResultSet).executeDeferredUpdates();
    }
  }

  /**
   * Executes the result set and - if we are dealing with update queries - triggers
   * deferred update execution.
   *
   * @exception XQueryException
   */
  protected void executeCurrentTreeResultsetInTransaction() throws XQueryException {
    // Update queries are executed inside a sub transaction
    if (_isUpdateQuery && !isPartOfUpdateBatch()) {
      // Only an XQueryException triggers a rollback. The commit is reached only when both the
      // execute and the deferred updates complete.
      _session.extrConn.startSubTransaction();
      try {
        _currentTreeResultSet.execute();        // execute query (down to sql level)
        executeDeferredUpdates();  // any deferred cached executes/deferred updates will be executed here
      } catch (XQueryException x) {
        _session.extrConn.rollbackSubTransaction();
        throw x;
      }
      _session.extrConn.commitSubTransaction();
    } else {
      _currentTreeResultSet.execute();
    }
  }

  /**
   * Executes the processed query.
   *
   * @param query          query to execute
   * @param exprs          query to execute in expression form
   * @return new initial resultset
   * @exception XQueryException
   */
  protected XMLResultSet executeXQuery(String query, Expression[] exprs) throws XQueryException {
    assert query != null || exprs != null;
    // Starting a new execute closes any result set from the previous one and discards the previous
    // prepare.
    resetStmt();

    // - Prepare actual query -
    prepareXQuery(query, exprs);

    try {
      _sqlGlobalCollection.checkAndCommit();
      if (_currentTreeResultSet != null) {          // possibly null in case of explain plan
        executeCurrentTreeResultsetInTransaction();
      }
    } catch (XQueryException e) {
      // Clearing parameters is best effort; a RuntimeException from it is dropped so that the
      // original exception reaches the caller.
      if (_sqlGlobalCollection != null) {
        try {
          _sqlGlobalCollection.clearParameters();
        } catch (RuntimeException e1) {
          // Ignore as the original exception is of more importance.
        }
      }
      throw e;
    }

    XMLResultSet rs = createResultSet();

    // Mark statement as executed
    _state = EXECUTED;

    return rs;
  }

  /**
   * Creates the event chain, which is needed for Statements and PreparedStatements to handle execution differently
   */
  protected void createEventChain() throws XQueryException {
    // The chain is built once per prepare; resetStmt clears it for the next query.
    if (_currentXMLEventChain == null) {
      if (!_isUpdateQuery) {
        _currentXMLEventChain = new EventChain(_session, _qdbList, _currentTreeResultSet);
      }
      // Release the qdbs unless they are still needed for plan explain
      if (!_isPlanexplainQuery) {
        // Qdbs are released here, so getQdbList and getQmemToQdbMap return null afterwards unless
        // the query is a plan explain.
        _qdbList = null;
        _qmemToQdbMap = null;
        _updQdbList = null;
      }
    }
  }

  /**
   * Creates the initial resultset for the executed query.
   *
   * @throws XQueryException
   */
  protected XMLResultSet createResultSet() throws XQueryException {
    XMLResultSet retVal = null;
    if (_isUpdateQuery) {
      // An update result set has no event chain and no tree, and its execute count is 0.
      retVal = new STAXOnlyResultSetImpl(this, null, null, 0);
    } else {
      retVal = new STAXOnlyResultSetImpl(this, _currentXMLEventChain, _currentTreeResultSet, _session.extrConn.getUniqueNrOfExecuteCount());
    }

    // Link in the most recent ResultSet
    _currentResultSet = retVal;

    return retVal;
  }

  /**
   * Adds all collections from qdbs to qdb at top-level (not sub qdbs) the qdb can use.
   *
   * @param parentQdb        qdb that is currently active for recursive call
   * @param qdbList          list of qdbs to search through
   * @param updQdbs          array to add all seen update qdbs to
   * @param allTableActions  table actions to add all table actions to (shared over all qdb hierarchies)
   * @param tableActions     table actions to share with ONLY sub-query
   * @param varToTableAction mapping of tableaction to variables
   * @throws XQueryException
   */
  private void addCollectionsToQdbList(Qdb parentQdb, List qdbList, List updQdbs, HashSet allTableActions, HashSet tableActions, HashMap varToTableAction) throws XQueryException {
    assert tableActions != null || parentQdb == null; // tableactions can be null at qdb root
    assert allTableActions != null;

    if (qdbList == null || qdbList.isEmpty()) {
      return;
    }

    int i;
    int maxI = qdbList.size();
    Qdb currQdb;
    List children;
    HashSet thisTableActions;
    for (i = 0; i < maxI; i++) {
      currQdb = (Qdb) qdbList.get(i);
      // Each qdb works on a copy of its parent's table actions. Children inherit the parent's
      // actions, but siblings never see each other's.
      thisTableActions = tableActions == null ? new HashSet() : new HashSet(tableActions);

      // Find all referenced collections in for, let, where clauses
      if (currQdb.getFlwor() != null) {
        new FindTables(_session.extrConn, varToTableAction, thisTableActions, currQdb.getFlwor());
      }
      // If this Qdb is an update query then add the collection it implies
      children = currQdb.getChildren();
      // Only leaf update qdbs are recorded, and each gets its table actions exactly once.
      if ((children == null || children.isEmpty()) && currQdb.isUpdate()) {
        assert _isUpdateQuery;
        updQdbs.add(currQdb);
        assert currQdb.getTableActions() == null;
        currQdb.setTableActions(thisTableActions);
      }
      // - Add all table actions found to master list in current Qdbs -
      allTableActions.addAll(thisTableActions);

      // - Recursively search child Qdbs -
      addCollectionsToQdbList(currQdb, currQdb.getChildren(), updQdbs, allTableActions, thisTableActions, varToTableAction);
    }
  }

  /**
   * Gets prepare-time tools to use. Note that these are either cached within the session
   * or created each time (based on a configuration option).
   *
   * @throws XQueryException
   */
  private PrepareTimeTools createPrepareTimeStuff() throws XQueryException {
    com.qualabex.xquery.expr.OptionDecl option = _session.configFile.getOption(StaticContext.OPTION_SQL_CACHED_PREPARE_TIME_TOOLS);
    // Only a Boolean true shares one tool set across all statements of the session. Any other
    // value or type gives each prepare its own tools, which are dropped after prepare.
    if (option != null && option.getTypedValue() instanceof Boolean && ((Boolean) option.getTypedValue()).booleanValue()) {
      if (_session._prepareTimeInfo == null) {
        _session._prepareTimeInfo = new PrepareTimeTools(true);
      }
      return _session._prepareTimeInfo;
    } else {
      return new PrepareTimeTools(false);
    }
  }

  /**
   * Class to wrap query-specific members that are not to be shared between statements.
   */
  class PrepareTimeTools {
    private boolean _keepDuringConnection = false;
    private boolean _prepToolsClosed = false;
    StaticContext _staticContext = null;
    NormalizeVisitor _normalizeVisitor = null;
    NormalizeVisitorUtil _nvu = null;
    CanonizeVisitor _canonizeVisitor = null;
    ExtractorPragma _pragmas = null;
    Parser _parser = null;
    StaticAnalyzer _staticAnalyzer = null;
    GenerateAlgebraVisitor _genAlgebraVisitor = null;
    AlgebraTypeVisitor _algebraTypeVisitor = null;
    BuildReferredAttributes _brav = null;
    AnalyzePredicateVisitor _apv = null;
    GenericSqlVisitor _genSqlVisitor = null;
    GenericAlgebraVisitor _rdbmsSpecificVisitor = null;
    AlgebraTools _algebraTools = null;

    PrepareTimeTools(boolean keepDuringConnection) throws XQueryException {
      _keepDuringConnection = keepDuringConnection;

      _pragmas = new ExtractorPragma(_session);
      _parser = new Parser();     // Parser
      _staticAnalyzer = new StaticAnalyzer();
      _staticAnalyzer.setParser(_parser);
      _staticContext = new StaticContext();
      _nvu = new NormalizeVisitorUtil(_staticContext, _session.extrConn);
      _normalizeVisitor = new NormalizeVisitor(_staticContext, _session.extrConn, _nvu);
      _canonizeVisitor = new CanonizeVisitor(_staticContext, _session, _nvu);
      _algebraTypeVisitor = new AlgebraTypeVisitor(_session);
      _genAlgebraVisitor = new GenerateAlgebraVisitor(_session);

      _brav = new BuildReferredAttributes();
      _apv = new AnalyzePredicateVisitor(_session);
      _genSqlVisitor = _session.factory.createGenerateSqlVisitor(_session);
      _rdbmsSpecificVisitor = _session.factory.createAlgebraDbSpecificVisitor(_session);
    }

    /**
     * Clear out helper objects after (prepare/) execute.
     */
    void resetAfterPrepare(boolean bIsPlanexplainQuery) {
      if (!bIsPlanexplainQuery) {
        if (_keepDuringConnection) {
          // Shared tools are reset in place for the next statement instead of being released.
          _staticContext.restoreDefaults();
          _normalizeVisitor.reset(_keepDuringConnection);
          _canonizeVisitor.reset(_keepDuringConnection);
          _nvu.reset();
        } else {
          close();
        }
      }
    }

    /**
     * Closes preptime tools after a statement is closed.
     */
    void closeStatement() {
      // Tools shared through the session outlive the statement and are left open here.
      if (!_prepToolsClosed) {
        // two cases:
        //  - tied to the connection so don't close
        //  - tools belong only to a statement so they can be closed.
        if (!_keepDuringConnection) {
          // Tools are only used by a single statement in the connection so
          // release the objects in the tool set.
          close();
        }
      }
    }

    /**
     * Closes preptime tools when the connection is closed.
     */
    void closeConnection() {
      if (!_prepToolsClosed) {
        close();
      }
    }

    /**
     * Close a prepare time tool.
     */
    private void close() {
      _staticContext = null;
      _normalizeVisitor = null;
      _nvu = null;
      _canonizeVisitor = null;
      _pragmas = null;
      _parser = null;
      _staticAnalyzer = null;
      _genAlgebraVisitor = null;
      _algebraTypeVisitor = null;
      _brav = null;
      _apv = null;
      _genSqlVisitor = null;
      _rdbmsSpecificVisitor = null;
      // Marks the tool set so that a later closeStatement or closeConnection does not close it
      // again.
      _prepToolsClosed = true;
    }
  }
}
