package com.qualabex.xquery.extractor;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.extractor.resultset.TreeResultSetUpdate;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.PreparedXMLStatement;
import com.qualabex.xquery.xdbc.XMLResultSet;

/**
 * The implementation of a Prepared Statement.
 * <p>
 * PreparedStatements are basically Statements with different life cycle
 * methods. PreparedStatements are tied to a single XQueryExpression
 * (represented by an array of Expression objects).
 * 
 * <p>
 * Usual lifecycle of using PreparedStatement is:
 * <code>Prepare, {setExternalVariable, Execute, Getting Results}* Close</code>.
 * 
 * <p>
 * A PreparedStatement is only Prepared if a valid XQuery is provided, otherwise
 * the statement is only initialized. The PreparedStatement is in Executed state
 * while XMLResultSet is open.
 * 
 * <p>
 * It is possible to perform certain operations (mostly DML) on the
 * PreparedStatement even in Executed state.
 * 
 * <p>
 * When performing the commit of the PreparedStatement all fetches are closed,
 * even the ones that are currently producring results.
 * 
 * <p>
 * Once a PreparedStatement is Closed, it is no longer usable without performing
 * Prepare(). Any attempt to do that is an invalid operation.
 */
public class ExtractorPreparedStatement extends ExtractorStatement implements
		PreparedXMLStatement {
	/**
	 * Constructor. Sets up this Object to be a prepared statement object.
	 * 
	 * @param connection
	 *            The ExtractorConnection used by this PreparedStatement
	 * @throws XQueryException
	 */
	ExtractorPreparedStatement(ExtractorConnection connection)
			throws XQueryException {
		super(connection);

		// This is assigned after super(connection) returns, so the base constructor runs with the
		// flag still unset.
		_isPreparedStatement = true;
	}

	/**
	 * Constructor that prepares the query.
	 * 
	 * @param connection
	 *            The ExtractorConnection used by this PreparedStatement.
	 * @param query
	 *            The XQuery expresson represented as a string!!!!
	 * @throws XQueryException
	 *             Whenever preparing the query fails for all sorts of reasons.
	 */
	public ExtractorPreparedStatement(ExtractorConnection connection,
			String query) throws XQueryException {
		this(connection);
		prepareXQuery(query, null);
	}

	/**
	 * A constructor to use when a query has already been parsed and the
	 * expression tree can be given as a constructor value.
	 * 
	 * @param connection
	 *            The ExtractorConnection used by this PreparedStatement
	 * @param expressions
	 *            The Expression array representation of a valid XQuery
	 *            expression.
	 * @param updateBatch
	 *            The reference to the ExtractorUpdateBatch for the prepared
	 *            statement when it is part of an update batch.
	 * 
	 * @throws XQueryException
	 *             If preparing the query fails.
	 */
	public ExtractorPreparedStatement(ExtractorConnection connection,
			Expression[] expressions, ExtractorUpdateBatch updateBatch)
			throws XQueryException {
		this(connection);
		// The batch reference is stored before prepareXQuery runs.
		_updateBatch = updateBatch;

		prepareXQuery(null, expressions);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setObject(String qname, Object value, int type)
			throws XQueryException {
		validateObjectClose();

		// Binding a variable after an execute closes the open result set and returns the statement
		// to state 2.
		resetAfterExecute(); // Close the ResultSet if necessary.
		// Without a tree result set, the value is dropped without error.
		if (_currentTreeResultSet != null) {
			type = _session.typeMapper.mapSpecialXSTypes(type);
			/*
			 * check if the variable has been const folded or mapped to a master
			 * query for a temp table
			 */
			boolean found = _sqlGlobalCollection
					.setExternalVariableTempTables(qname, value);
			// A variable consumed by a temp table or folded constant skips the regular path.
			// Otherwise the value is preprocessed first, so the views and the tree result set both
			// receive the preprocessed value.
			if (!found) {
				value = _sqlGlobalCollection.preprocessVariable(qname, value,
						type);
				_sqlGlobalCollection.setExternalVariableViews(qname, value);
				// Set the external variable or raise an exception
				_currentTreeResultSet.setExternalVariable(qname, value,
						0, false);
			}
		}
	}

	/**
	 * Adds the current batch to the batch list and resets the variables.
	 * Must not be called for update queries.
	 * 
	 * @throws XQueryException
	 */
	@Override
	public void addBatch() throws XQueryException {
		// Update queries must not be added here; they run through the update batch.
		assert (isUpdateQuery() == false) : "Update stmts must be executed directly by mediator";
		validateObjectClose();

		resetAfterExecute(); // Close the ResultSet if necessary.
		_sqlGlobalCollection.addBatch();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XMLResultSet executeQuery() throws XQueryException {
		validateObjectClose();

		// Only update queries that belong to an update batch take the separate path. An update
		// query outside a batch runs the standard path.
		if (_isUpdateQuery && isPartOfUpdateBatch()) {
			// update queries in an update batch are handled separately
			return executeUpdateQueryUpdateBatch();
		} else {
			// standard case
			resetAfterExecute(); // Close the ResultSet if necessary.

			// Without a tree result set, nothing executes, but the state still moves to 3 and a
			// result set is created.
			if (_currentTreeResultSet != null) {
				try {
					// If this is the first execute in a new transaction we
					// have to take care of the autocommit.
					_sqlGlobalCollection.checkAndCommit();

					executeCurrentTreeResultsetInTransaction();
				} catch (XQueryException e) {
					// Clear the parameters so the statement can recover for
					// the next query.
					if (_sqlGlobalCollection != null) {
						try {
							// A failure while clearing is dropped, so the caller receives the
							// original exception.
							_sqlGlobalCollection.clearParameters();
						} catch (XQueryException e1) {
							// do nothing.
						}
					}

					throw e;
				}
			}

			// State 3 is what resetAfterExecute looks for. Setting it before createResultSet means
			// a later call still closes whatever was opened.
			_state = 3; // If the creation of the resultSet fails,
			// state is still set.
			return createResultSet();
		}
	}

	/**
	 * executes update query
	 * 
	 * @throws XQueryException
	 *             Basically wraps pxf_extractor exceptions (lifecycle).
	 */
	protected XMLResultSet executeUpdateQueryUpdateBatch()
			throws XQueryException {
		// for executeUpdate, use both update batch and JDBC batch
		resetAfterExecute(); // Close the ResultSet if necessary.

		// The current batch number is read before addBatch runs.
		if (_sqlGlobalCollection.hasExternalDataEntries()) {
			// external (rows data) and procedural are both in data entries now
			if (!_cacheExecutes) {
				_currentTreeResultSet.setExternalVariable("defer",
						new Integer(_sqlGlobalCollection.getCurrentBatchNumber()),
						0, false);
			}
			_sqlGlobalCollection.addBatch();
		}

		// execute query (if applicable)
		if (!_cacheExecutes && _currentTreeResultSet != null) {
			// executes are not cached: run the statement immediately
			executeCurrentTreeResultsetInTransaction();
		}
		// This is set even when execution is cached. commitExecutes, executeDeferredFetch and
		// executeDeferredUpdate act only while it is true.
		_hasCachedExecutes = true;
		_state = 3; // If the creation of the resultSet fails,
		// state is still set.

		// register the execute with the update batch
		_updateBatch.addExecute();

		return createResultSet();
	}

	/**
	 * Closes the current result set if the statement has been executed and
	 * returns the statement to the prepared state.
	 * 
	 * @throws XQueryException
	 */
	public void resetAfterExecute() throws XQueryException {
		if (_state == 3) {
			if (_currentResultSet != null) {
				_currentResultSet.close();
				_currentResultSet = null;
			}
			_state = 2;
		}
	}

	/**
	 * commit deferred executes When there are cached executes in this
	 * statement, commit the data entries if they are still pending and close
	 * deferred TreeResultSets of batched queries when there are cached
	 * executes. By default close met the JDBC semantics. <br>
	 * <br>
	 * the original commit queryCall is already executed with
	 * executeUpdateQuery()!<br>
	 * 
	 * @throws XQueryException
	 *             package visibility
	 */
	protected void commitExecutes() throws XQueryException {
		// Valid only for update queries in an update batch, in state 2 or 3.
		assert (_isUpdateQuery == true && isPartOfUpdateBatch() == true);
		assert (_state == 2 || _state == 3);

		if (_hasCachedExecutes) {

			// Pending data entries are committed first, because executeBatch may never have been
			// called.
			_sqlGlobalCollection.checkAndCommit(); // may be executeBatch was
			// never called.

			if (!_cacheExecutes && _currentTreeResultSet != null) {
				// batch UPDATE and NO SELECT
				// Only for update batch without cached executes
				((TreeResultSetUpdate) _currentTreeResultSet).commitExecutes();

				// The flag is cleared only on the non-cached path. With cached executes it stays
				// set until resetUpdateBatchStmt.
				_hasCachedExecutes = false;
				_sqlGlobalCollection.clearParameters();
			}
		}
	}

	/**
	 * executes deferred fetches when executes are batched This is needed for
	 * audit tracking of batched update like operations because the fetches need
	 * to be done when commiting the update transaction but the pxf_extractor
	 * close has to wait until the checkpoint commit has succeeded too.
	 * 
	 * @throws XQueryException
	 *             package visibility
	 */
	protected void executeDeferredFetch() throws XQueryException {
		assert (_isUpdateQuery == true && isPartOfUpdateBatch() == true);
		assert (_state == 2 || _state == 3);

		if (_hasCachedExecutes) {
			_sqlGlobalCollection.checkAndCommit(); // may be executeBatch was
			// never called.

			if (_currentTreeResultSet != null) {
				// still open executes
				((TreeResultSetUpdate) _currentTreeResultSet)
						.executeDeferredCacheValues();
			}
		}
	}

	/**
	 * execute deferred update() or updateBlind() for batched updates Close
	 * deferred TreeResultSets when there are cached executes. By default close
	 * met the JDBC semantics.
	 * 
	 * @throws XQueryException
	 *             in case of exceptions
	 */
	protected void executeDeferredUpdate() throws XQueryException {
		assert (_isUpdateQuery == true && isPartOfUpdateBatch() == true);
		assert (_state == 2 || _state == 3);

		if (_hasCachedExecutes && _currentTreeResultSet != null) {
			((TreeResultSetUpdate) _currentTreeResultSet)
					.executeDeferredUpdates();
		}

		// This runs even when nothing was cached, so the statement always ends with parameters
		// cleared, fetches closed and state 2.
		resetUpdateBatchStmt();
	}

	protected void resetUpdateBatchStmt() throws XQueryException {
		assert (_isUpdateQuery == true && isPartOfUpdateBatch() == true);
		if (_currentResultSet != null) {
			_currentResultSet.close();
			_currentResultSet = null;
		}

		_sqlGlobalCollection.clearParameters();

		// Close the open fetch
		if (_currentTreeResultSet != null) {
			_currentTreeResultSet.closeCurrentResultSet();
		}

		_hasCachedExecutes = false;
		_state = 2;
	}

	/**
	 * Not supported on a prepared statement.
	 */
	@Override
	public XMLResultSet executeQuery(String query) throws XQueryException {
		// A prepared statement is bound to the query it was prepared with, so query-taking
		// variants are rejected.
		throw new XQueryException("EX0054", ExtractorMessage.Messages,
				"executeQuery()");
	}

	/**
	 * Not supported on a prepared statement.
	 */
	@Override
	public XMLResultSet executeQuery(Expression[] expression)
			throws XQueryException {
		throw new XQueryException("EX0054", ExtractorMessage.Messages,
				"executeQuery()");
	}

}
