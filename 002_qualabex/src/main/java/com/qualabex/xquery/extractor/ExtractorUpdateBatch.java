package com.qualabex.xquery.extractor;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.normalize.Qdb;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.LogTimer;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.TreeSerializer;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.PreparedXMLStatement;
import com.qualabex.xquery.xdbc.XMLUpdateBatch;
import com.qualabex.xquery.xdbc.XMLUpdateNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extractor update batch implementation.
 *
 */
public class ExtractorUpdateBatch implements XMLUpdateBatch
{
	/**
	 * Shared logger; the inner node classes also write through it.
	 */
	protected Logger _logger = LogManager.getInstance().comEllefenXqueryExtractor;

	/**
	 * The connection this batch belongs to.
	 */
	protected final ExtractorConnection _connection;

	/**
	 * Once true, every public method except close throws EX0064. close itself can be called
	 * repeatedly.
	 */
	protected boolean _isClosed = false;

	/** 
	 * The root node of the updateTree
	 */
	protected ExtractorUpdateNode _updateTree = null;

	/* 
	 * The prepared update statements of this batch, in order of execution.
	 */
	protected List _allUpdateStmts = null;

	/**
	 * Threshold read by addExecute. With 0 or a negative value, every addExecute commits at once.
	 */
	protected int _maxNrOfExecutesToCache = 0;
	/**
	 * Counts executes since the last commitExecutes. Reset at startExecution and after each
	 * commit.
	 */
	protected int _nrExecutesCached   = 0;

	/**
	 * Creates a new instance of ExtractorUpdateBatch.
	 * 
	 * @exception XQueryException If an error occured.
	 */
	ExtractorUpdateBatch(ExtractorConnection connection) throws XQueryException
	{
		assert (connection != null);

		_connection = connection;
		// Filled during prepare. Statements are inserted at the front while the tree is walked
		// backwards, so the list ends up in tree order.
		_allUpdateStmts = AlgebraTools.CreateList();
	}

	/**
	 * Create a new ExtractorUpdateSequenceNode and return it as 
	 * XMLUpdateNode.
	 *
	 * @param children The children that need to be put in a sequence.
	 * @param quantifier The quantifier for this node.
	 * @return The resulting XMLUpdateNode.
	 * @exception XQueryException If an error occured.
	 */
	public XMLUpdateNode createSequence(List children, int quantifier) throws XQueryException
	{
		validateObjectClose();
		return new ExtractorUpdateSequenceNode(children, quantifier);
	}
	
	/**
	 * Create a new ExtractorUpdateStatementNode and return it as 
	 * XMLUpdateNode.
	 *
	 * @param exprs The Expressions of the node.
	 * @param quantifier The quantifier for this node.
	 * @return The resulting XMLUpdateNode.
	 * @exception XQueryException If an error occured.
	 */
	public XMLUpdateNode createStatement(Expression[] exprs, int quantifier) throws XQueryException
	{
		validateObjectClose();
		return new ExtractorUpdateStatementNode(exprs, quantifier);
	}

	/**
	 * Create a new ExtractorUpdateChoiceNode and return it as 
	 * XMLUpdateNode.
	 *
	 * @param thenNode The node for the THEN branch.
	 * @param elseNode The node for the ELSE branch.
	 * @param quantifier The quantifier for this node.
	 * @return The resulting XMLUpdateNode.
	 * @exception XQueryException If an error occured.
	 */
	public XMLUpdateNode createChoice(XMLUpdateNode thenNode, XMLUpdateNode elseNode, int quantifier) throws XQueryException
	{
		validateObjectClose();
		return new ExtractorUpdateChoiceNode(thenNode, elseNode, quantifier);
	}



	/**
	 * Prepares the specified update tree for execution by creating the
	 * Qdbs and the SQL of all its statements. On error the batch is closed.
	 *
	 * @param updateTree the updateTree to prepare for execution.
	 * @exception XQueryException If an error occured.
	 */
	public void prepare(XMLUpdateNode updateTree) throws XQueryException
	{
		validateObjectClose();
		
		LogTimer.start("ExtractorUpdateBatch prepare");
		
		assert updateTree != null;
		_updateTree = (ExtractorUpdateNode) updateTree;

		try
		{
			// createQdbs must run before createSQL. It prepares each statement and stores the
			// table actions and iteration flag that createSQL later passes to
			// detectUpdateAlgorithm. The root starts from an empty set and a non-iterating parent.
			_updateTree.createQdbs(new HashSet(), false, this);

			if(_logger.isLoggable())
			{
				_logger.log("ExtractorUpdateBatch", "prepare", _updateTree.toString(ExtractorUpdateNode.LOG_ALL));
			}

			_updateTree.createSQL(new HashSet());
			
			if(_logger.isLoggable())
			{
				_logger.log("ExtractorUpdateBatch", "prepare", _updateTree.toString(ExtractorUpdateNode.LOG_ALL));
			}
		}
		catch (XQueryException er)
		{
			// Closing releases every statement prepared so far, so a failed batch cannot be
			// reused. LogTimer.stop is not reached on this path.
			close();
			throw er;
		}

		LogTimer.stop("ExtractorUpdateBatch prepare");

	}

	protected void setNrOfExecutesToBeCached(int maxNrOfExecutesToCache)
	{
		_maxNrOfExecutesToCache = maxNrOfExecutesToCache;
	}
	

	/**
	 * Start execution. Starts a sub transaction when the batch contains
	 * update statements.
	 * Call executeDeferredUpdates to apply the underlying updates to the database.
	 *
	 * @exception XQueryException If an error occured.
	 */
	public void startExecution() throws XQueryException 
	{
		_logger.log("ExtractorUpdateBatch", "startExecution", "START BATCH " + _connection.getSession().configFile.getName());
		validateObjectClose();
		// Drops any count left over from an earlier run of the same batch.
		_nrExecutesCached = 0;
		
		// A sub transaction is only started when the batch holds update statements.
		// executeDeferredUpdates and cancelExecution test the same condition, so their commit and
		// rollback pair with this start.
		if (_allUpdateStmts.size() > 0)
		{
			_connection.startSubTransaction();
		}
		
	}

	protected void addExecute() throws XQueryException 
	{
		_nrExecutesCached ++;
		// Example: with a threshold of 3, the third call commits all statements and sets the count
		// back to 0.
		if (_nrExecutesCached >= _maxNrOfExecutesToCache)
		{
			commitExecutes();
			_nrExecutesCached = 0;
		}
	}
	
	protected void commitExecutes() throws XQueryException 
	{	
		_logger.log("ExtractorUpdateBatch", "executeDeferredUpdates", "COMMITING DIRECT UPDATES " + _connection.getSession().configFile.getName());
		if (_allUpdateStmts.size() > 0)
		{ 
			int maxI = _allUpdateStmts.size();
			for (int i = 0; i < maxI; i++ )
			{
				ExtractorPreparedStatement prepStmt = (ExtractorPreparedStatement) _allUpdateStmts.get(i);
				prepStmt.commitExecutes();
			}
		}
	}

	/**
	 * If startExecution was called, this call executes all the underlying
	 * updates to the database.
	 *
	 * @exception XQueryException If an error occured.
	 */
	public void executeDeferredUpdates() throws XQueryException 
	{
		_logger.log("ExtractorUpdateBatch", "executeDeferredUpdates", "BATCH EXECUTE DEFERRED UPDATES " + _connection.getSession().configFile.getName());
		validateObjectClose();

		if (_allUpdateStmts.size() > 0)
		{ 
			// Flushes executes still cached below the threshold before the deferred phase.
			if (_nrExecutesCached > 0)
			{
				commitExecutes();
				_nrExecutesCached = 0;
			}
			
			_logger.log("ExtractorUpdateBatch", "executeDeferredUpdates", "BATCH EXECUTE DEFERRED UPDATES: FETCH " + _connection.getSession().configFile.getName());
			//step 1: fetch all old values:
			int maxI = _allUpdateStmts.size();
			// Every fetch finishes before any update starts, so no fetch reads rows already
			// changed by another statement of this batch.
			for (int i = 0; i < maxI; i++ )
			{
				ExtractorPreparedStatement prepStmt = (ExtractorPreparedStatement) _allUpdateStmts.get(i);
				prepStmt.executeDeferredFetch();
			}
			
			_logger.log("ExtractorUpdateBatch", "executeDeferredUpdates", "BATCH EXECUTE DEFERRED UPDATES: UPDATE " + _connection.getSession().configFile.getName());
			//step 2: perform all updates:
			int maxI2 = _allUpdateStmts.size();
			for (int i = 0; i < maxI2; i++ )
			{
				ExtractorPreparedStatement prepStmt = (ExtractorPreparedStatement) _allUpdateStmts.get(i);
				prepStmt.executeDeferredUpdate();
			}
			
			// Only reached when all fetches and updates succeed. If one throws, the sub
			// transaction stays open until cancelExecution rolls it back.
			_connection.commitSubTransaction();
		}
		_logger.log("ExtractorUpdateBatch", "executeDeferredUpdates", "BATCH EXECUTE DONE " + _connection.getSession().configFile.getName());
	}

	/**
	 * Stops further execution of this batch. The sub transaction is rolled
	 * back and all update statements are reset.
	 *
	 * @exception XQueryException If an error occured.
	 */
	public void cancelExecution() throws XQueryException
	{
		_logger.log("ExtractorUpdateBatch", "cancelExecution", "BATCH CANCEL EXECUTION " + _connection.getSession().configFile.getName());

		validateObjectClose();

		if (_allUpdateStmts.size() > 0)
		{
			// The sub transaction is rolled back before the statements are reset.
			_connection.rollbackSubTransaction();

			int maxI = _allUpdateStmts.size();
			for (int i = 0; i < maxI; i++ )
			{
				ExtractorPreparedStatement prepStmt = (ExtractorPreparedStatement) _allUpdateStmts.get(i);
				prepStmt.resetUpdateBatchStmt();
			}
		}
	}

	/**
	 * Closes the update tree and marks this batch as closed.
	 * 
	 * @exception XQueryException If an error occured.
	 */
	public void close() throws XQueryException
	{
		// Makes repeated close calls harmless.
		if(_isClosed == false)
		{
			if (_updateTree != null)
			{
				_updateTree.close();
			}
			// Afterwards toString reports that no update tree is registered.
			_updateTree = null;
			_isClosed = true;
		}
	}

	protected void validateObjectClose() throws XQueryException
	{
		if(_isClosed)
		{
			throw new XQueryException("EX0064", ExtractorMessage.Messages);
		}
	}

	public String toString()
	{
		return (_updateTree!=null ? _updateTree.toString() : "No updateTree registered yet");
	}

	/**
	 * Non-static inner class, so nodes use the enclosing batch's connection, statement list and
	 * logger.
	 */
	public abstract class ExtractorUpdateNode implements XMLUpdateNode
	{
		/**
		 * The Quantifier. If set to 0 then it is not set.
		 */
		protected final int _quantifier;
		
		/**
		 * Creates a new instance of ExtractorUpdateNode.
		 * 
		 * @param quantifier the quantifier for this updateNode
		 */
		public ExtractorUpdateNode(int quantifier)
		{
			// 0 is allowed and means no quantifier.
			assert (Quantifier.debugCheck(quantifier));

			_quantifier = quantifier;
		}

		public PreparedXMLStatement createPreparedXMLStatement() throws XQueryException
		{
			assert (false) : "Unsupported";
			return null;
		}

		/**
		 * Returns the table actions seen after this node. When parentIterates is true, the given
		 * set is extended in place; otherwise the node works on copies.
		 */
		protected abstract HashSet createQdbs(HashSet tableActions, boolean parentIterates, ExtractorUpdateBatch updateBatch) throws XQueryException;

		protected abstract void createSQL(HashSet deferredUpdates) throws XQueryException;

		protected boolean parentOrThisIterates(boolean parentIterates)
		{
			// An unbounded quantifier makes this node and all its descendants iterating.
			return parentIterates || Quantifier.unbounded(_quantifier);
		}

		protected final boolean isValidNode(Object node)
		{
			return node != null && node instanceof ExtractorUpdateNode;
		}

		//**********************
		//  Serialization  *****
		//**********************

		/**
		 * Constant to signify that all information possible should be logged.
		 */
		protected static final int LOG_ALL = 1;
		
		/*
		 * Serialize this node. Normally, you can call toString() to get a printable representation
		 * this object. Call toString(int) with LOG_ALL to log all information.
		 */
		public final String toString()
		{
			return toString(0); //LOG_NONE is currently undefined					
		}		
		/**
		 * Serialization errors are swallowed, so a partial tree may be returned.
		 */
		protected final String toString(int log)
		{
			TreeSerializer treeSerializer = new TreeSerializer();
			treeSerializer.beginTree();
			try
			{
				serializeNode(treeSerializer, log);
			}
			catch (XQueryException ex)
			{
			}
			treeSerializer.endTree();

			return treeSerializer.getString();
		}

		protected abstract void serializeNode(TreeSerializer treeSerializer, int log) throws XQueryException;

		protected final void logQuantifier(Map map)
		{
			assert (map != null);

			// An unset quantifier (0) is left out of the output.
			if (_quantifier != 0)
			{
				map.put("QF", Quantifier.toString(_quantifier));
			}
		}

		/**
		 * Closes this node and the resources it holds.
		 */
		protected abstract void close() throws XQueryException;
	}

	public class ExtractorUpdateChoiceNode extends ExtractorUpdateNode
	{
		/**
		 * Node for the THEN branch.
		 */
		private final ExtractorUpdateNode _thenNode;

		/**
		 * Node for the ELSE branch.
		 */
		private final ExtractorUpdateNode _elseNode;

		/**
		 * Creates a new instance of ExtractorUpdateChoiceNode.
		 * 
		 * @param thenNode Left node which is an ExtractorUpdateNode.
		 * @param elseNode Right node which is an ExtractorUpdateNode.
		 */
		public ExtractorUpdateChoiceNode(XMLUpdateNode thenNode, 
		                                 XMLUpdateNode elseNode,
		                                 int quantifier)
		{
			super(quantifier);

			assert (isValidNode(thenNode));
			assert (isValidNode(elseNode));
			_thenNode = ((ExtractorUpdateNode)thenNode);
			_elseNode = ((ExtractorUpdateNode)elseNode);
		}

		protected HashSet createQdbs(HashSet tableActions, boolean parentIterates, ExtractorUpdateBatch updateBatch) throws XQueryException
		{
			// When iterating, both branches share one set. Otherwise each branch starts from its
			// own copy, and both results are merged back into tableActions, which is returned.
			boolean thisIterates = parentOrThisIterates(parentIterates);

			// When not iterating, each branch works on its own copy of the table actions.
			HashSet elseTableActions = thisIterates ? tableActions : new HashSet(tableActions);
			HashSet thenTableActions = thisIterates ? tableActions : new HashSet(tableActions);

			// The else branch is prepared before the then branch. Because statements go to the
			// front of the list, then-branch updates come first in execution order.
			tableActions.addAll(_elseNode.createQdbs(thenTableActions, thisIterates, updateBatch));
			tableActions.addAll(_thenNode.createQdbs(elseTableActions, thisIterates, updateBatch));

			return tableActions;
		}

		protected void createSQL(HashSet deferredUpdates) throws XQueryException 
		{
			// The else branch works on a copy; its results are merged afterwards.
			HashSet elseNode = new HashSet(deferredUpdates);

			_thenNode.createSQL(deferredUpdates);
			_elseNode.createSQL(elseNode);

			deferredUpdates.addAll(elseNode);
		}

		/**
		 * Closes both branches.
		 */
		protected void close() throws XQueryException
		{
			if (_thenNode != null)
			{
				_thenNode.close();
			}
			if (_elseNode != null)
			{
				_elseNode.close();
			}
		}

		//**********************
		//  Serialization  *****
		//**********************

		/*
		 * Serialize this node. Normally, you can call toString() to get a printable representation
		 * this object. Call this method with another serializer and LOG_ALL if you want to further process
		 * the serialized tree.
		 */
		protected void serializeNode(TreeSerializer treeSerializer, int logLevel) throws XQueryException
		{
			Map attributes = new HashMap();
			logQuantifier(attributes);

			treeSerializer.beginNode("Choice", attributes);
			_thenNode.serializeNode(treeSerializer, logLevel);
			_elseNode.serializeNode(treeSerializer, logLevel);
			treeSerializer.endNode();	
		}
	}

	public class ExtractorUpdateSequenceNode extends ExtractorUpdateNode
	{
		/**
		 * List containing at least 2 ExtractorUpdateNode children.
		 */
		private final List _children;

		/**
		 * Creates a new instance of ExtractorUpdateSequenceNode
		 * 
		 * @param children List containing at least 2 XMLUpdateNode children.
		 */
		public ExtractorUpdateSequenceNode(List children, int quantifier)
		{
			super(quantifier);

			// At least two children, all of them ExtractorUpdateNode. This is only checked by
			// assertion.
			assert (isValidNodeList(children));
			_children = children;
		}

		protected boolean isValidNodeList(List list)
		{
			if (list != null && list.size() >= 2)
			{
				int maxI = list.size();
				for(int i = 0; i < maxI; i++)
				{
					Object node = list.get(i);
					if (! isValidNode(node))
					{
						return false;
					}
				}
				return true;
			}
			return false;
		}

		protected HashSet createQdbs(HashSet tableActions, boolean parentIterates, ExtractorUpdateBatch updateBatch) throws XQueryException
		{
			boolean thisIterates = parentOrThisIterates(parentIterates);

			//NB: the children are processed in reverse order.
			for (int i = _children.size() - 1; i >= 0; i--)
			{
				ExtractorUpdateNode node = (ExtractorUpdateNode)_children.get(i);
				// Copies when not iterating, so a set already stored by a later child is not
				// extended by an earlier one.
				tableActions = ((thisIterates) ? tableActions : new HashSet(tableActions));
				tableActions = node.createQdbs(tableActions, thisIterates, updateBatch);
			}
			return tableActions;
		}

		protected void createSQL(HashSet deferredUpdates) throws XQueryException 
		{			
			int maxI = _children.size();
			// Forward order with one shared set, so each child sees the deferred updates of the
			// children before it.
			for(int i = 0; i < maxI; i++)
			{
				ExtractorUpdateNode node = (ExtractorUpdateNode)_children.get(i);
				node.createSQL(deferredUpdates);
			}
		}
		
		/**
		 * Closes all children.
		 */
		protected void close() throws XQueryException
		{
			if (_children != null)
			{
				int maxI = _children.size();
				for(int i = 0; i < maxI; i++)
				{
					ExtractorUpdateNode node = (ExtractorUpdateNode)_children.get(i);
					node.close();
				}
			}
		}

		//**********************
		//  Serialization  *****
		//**********************

		/*
		 * Serialize this node. Normally, you can call toString() to get a printable representation
		 * this object. Call this method with another serializer and LOG_ALL if you want to further process
		 * the serialized tree.
		 */
		protected void serializeNode(TreeSerializer treeSerializer, int logLevel) throws XQueryException
		{
			Map attributes = new HashMap();
			logQuantifier(attributes);

			treeSerializer.beginNode("Sequence", attributes);
			int maxI = _children.size();
			for(int i = 0; i < maxI; i++)
			{
				ExtractorUpdateNode node = (ExtractorUpdateNode)_children.get(i);
				node.serializeNode(treeSerializer, logLevel);
			}
			treeSerializer.endNode();
		}
	}

	public class ExtractorUpdateStatementNode extends ExtractorUpdateNode
	{
		/**
		 * Expression of this statement.
		 */
		private Expression [] _expr;
		/**
		 * Kept because _expr is dropped after preparing, while logging and serialization still
		 * need the text.
		 */
		private final String  _toStringExpr0;

		/**
		 * The ExtractorPreparedStatement for this statement; set when the
		 * expression is prepared in createQdbs.
		 */
		private ExtractorPreparedStatement _stmt;

		private HashSet _thisTableActions;
		private boolean _thisIterates;

		/**
		 * Creates a new instance of ExtractorUpdateStatementNode.
		 * 
		 * @param expr The expression of this statement.
		 */
		public ExtractorUpdateStatementNode(Expression [] expr, int quantifier)
		{
			super(quantifier);

			assert (expr != null);
			_expr = expr;
			// Requires at least one expression; an empty array fails here.
			_toStringExpr0 = _expr[0].toString();
		}

		public PreparedXMLStatement createPreparedXMLStatement() throws XQueryException
		{
			validateObjectClose();
			assert(_stmt != null);
			return _stmt;
		}

		protected HashSet createQdbs(HashSet tableActions, boolean parentIterates, ExtractorUpdateBatch updateBatch) throws XQueryException
		{
			// createQdbs may run only once per node.
			assert (_stmt == null);

			_logger.log("ExtractorUpdateBatch", "createQdbs", "CREATE QDBS: " + _toStringExpr0);

			// The actions of the statements following this one. Kept for createSQL and cleared
			// there.
			_thisTableActions = tableActions;
			_thisIterates = parentOrThisIterates(parentIterates);

			_stmt = (ExtractorPreparedStatement)_connection.prepareStatement(_expr, updateBatch);
			_expr = null;

			if (_stmt.isUpdateQuery())
			{
				// Combined with the reverse walk, this yields tree order in _allUpdateStmts.
				_allUpdateStmts.add(0, _stmt); //Put it in *front* of the list
			}

			Set newTableActions = _stmt.getTableActions();
			assert (newTableActions != null);
			if (newTableActions != null && !newTableActions.isEmpty())
			{
				tableActions = ((_thisIterates) ? tableActions : new HashSet(tableActions));
				tableActions.addAll(newTableActions);
			}
			// When iterating, the tables are added to the shared tableActions;
			// otherwise they are added to a copy.
			return tableActions;
		}//createQdbs(...)

		protected void createSQL(HashSet deferredUpdates) throws XQueryException 
		{
			// Only update statements get an update algorithm and SQL here.
			if (_stmt.isUpdateQuery())
			{
				if (_logger.isLoggable())
				{
					_logger.log("ExtractorUpdateBatch", "createSQL", "CREATE SQL: " + _toStringExpr0);
					_logger.log("ExtractorUpdateBatch", "createSQL", "deferredUpdates: " + deferredUpdates);
				}

				_stmt.detectUpdateAlgorithm(_thisTableActions, deferredUpdates, _thisIterates);
				_stmt.createSQL();
				
				
			}
			// After this, serialization shows no TLC value.
			_thisTableActions = null;
		}

		/**
		 * Closes the prepared statement.
		 */
		protected void close() throws XQueryException
		{
			if(_stmt != null)
			{
				_stmt.close();
			}
			_stmt = null;
		}

		//**********************
		//  Serialization  *****
		//**********************

		/*
		 * Serialize this node. Normally, you can call toString() to get a printable representation
		 * this object. Call this method with another serializer and LOG_ALL if you want to further process
		 * the serialized tree.
		 */
		protected void serializeNode(TreeSerializer treeSerializer, int logLevel) throws XQueryException
		{
			Map attributes = new HashMap();
			logQuantifier(attributes);
			attributes.put("XQ", _toStringExpr0);
			if (logLevel == LOG_ALL)
			{
				attributes.put("TLC", _thisTableActions);
			}

			treeSerializer.beginNode("Stmt", attributes);
			if (logLevel == LOG_ALL && _stmt != null)
			{
				// The Qdbs are only dumped once the statement has been prepared.
				Qdb.dumpQdb(_stmt.getQdbList(), treeSerializer);
			}	
			treeSerializer.endNode();	
		}
	}
}
