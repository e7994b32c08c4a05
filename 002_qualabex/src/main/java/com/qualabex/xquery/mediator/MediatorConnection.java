/*
 * Manages a set of SQL adapters built from a mediator configuration, keyed by adapter name. The
 * required order is to construct, then connect, then use, then close. connect validates the
 * configuration, builds and connects every adapter, and gathers their metadata. When auto-commit
 * is off, txn_adapter records the single adapter that may write in the current transaction.
 * setTxnAdapter rejects a second adapter. commit commits every connection, while rollback rolls
 * back only the recorded adapter and commits the rest.
 */
package com.qualabex.xquery.mediator;

import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.extractor.ExtractorConnection;
import com.qualabex.xquery.extractor.ExtractorLicense;
import com.qualabex.xquery.mediator.metadata.MediatorMetaData;
import com.qualabex.xquery.metadata.XQueryMetaData;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.XMLConnection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediatorConnection {
	private MediatorConfig mediatorConfig;
	/**
	 * Null until connect and again after close; methods that iterate it need a connected instance.
	 */
	private Map sqlAdapters = null;
	private MediatorMetaData mediatorMetaData = null;
	private boolean isConnected = false;
	ExtractorLicense license;
	boolean  autoCommit = true;
  /**
   * The one adapter allowed in the current manual transaction, or null when none has been chosen.
   */
  SqlAdapter txn_adapter;
	
	public MediatorConnection(MediatorConfig configuration) throws XQueryException {
		this.mediatorConfig = configuration;		
	}

	public void connect() throws XQueryException {
		assert(mediatorConfig != null);
		assert(sqlAdapters == null);
		assert(isConnected == false);
		
		// Validation runs before any adapter is created, so a bad configuration opens nothing.
		mediatorConfig.validate();
		
		mediatorMetaData = new MediatorMetaData();
		
		sqlAdapters = new HashMap();
		Iterator it = mediatorConfig.getSqlAdaptersConfig().iterator();
		while(it.hasNext()) {
			SqlAdapterConfig sqlAdapterConfig = (SqlAdapterConfig) it.next();
			if (sqlAdapterConfig == null) {
				// Null entries in the configuration list are skipped.
				continue;
			}
			assert (sqlAdapterConfig.getMediatorConfig() == mediatorConfig);
			
			SqlAdapter sqlAdapter = new SqlAdapter(sqlAdapterConfig);			
			// The map is keyed by adapter name, so a later adapter with the same name replaces the
			// earlier entry.
			sqlAdapters.put(sqlAdapter.getName(), sqlAdapter);
			sqlAdapter.connect();					
		}

		// Metadata is gathered while isConnected is still false, as setMetaData asserts, so the
		// flag is set last.
		setMetaData();
		license = new ExtractorLicense();
		isConnected = true;    
	}

	public void close() throws XQueryException {        
		assert(isConnected == true);
		
		// Every adapter is closed even if some fail. Only the first failure is kept and rethrown
		// after the state has been reset.
		XQueryException e = null;
		Iterator it = sqlAdapters.values().iterator();
		while(it.hasNext()) {
			SqlAdapter sqlAdapter = (SqlAdapter) it.next();
			assert(sqlAdapter.getConnection().isClosed() == false);
			try {
				sqlAdapter.close();
			} catch (XQueryException e1) {
				e = (e == null) ? e1 : e;
			}
		}
		this.sqlAdapters = null;
		this.isConnected = false;
		if(e != null)
			throw e;
	}

	public MediatorConfig getMediatorConfig() {
		assert(mediatorConfig != null);
		assert(isConnected == true);
		
		return mediatorConfig;
	}

	public MediatorMetaData getMediatorMetaData() {
		assert(mediatorMetaData != null);
		assert(isConnected == true);

		return mediatorMetaData;
	}

	public XMLConnection getConnectionByName(String name) {
		assert(isConnected == true);
		assert(name != null);
		
		SqlAdapter sqlAdapter = getSqlAdapter(name);
		return sqlAdapter.getConnection();
	}
	
	/**
	 * HashMap order decides which adapter counts as first, not the order in the configuration.
	 */
	public String getNameFirstSqlAdapter() {
		assert(isConnected == true);
		
		Iterator it = sqlAdapters.values().iterator();
		assert(it.hasNext());
		SqlAdapter sqlAdapter = (SqlAdapter) it.next();
		return sqlAdapter.getName();
	}

	public Iterator iterator() {
		return sqlAdapters.values().iterator();
	}
	
	/**
	 * Each adapter's connection is assumed to be an ExtractorConnection; any other type throws
	 * ClassCastException.
	 */
	public void unlock(String password) {
		license.setPassword(password);
		Iterator it = sqlAdapters.values().iterator();
		while(it.hasNext()) {
			SqlAdapter sqlAdapter = (SqlAdapter) it.next();
			((ExtractorConnection) sqlAdapter.getConnection()).unlock(password); 
		}
	}
	
	/**
	 * Returns false when not connected or when any connection reports it is not alive. It is true
	 * with zero adapters.
	 */
	public boolean isAlive() {
		if(isConnected == false)
			return false;
		// 各connectionのisAlive()
		Iterator it = sqlAdapters.values().iterator();
		while(it.hasNext()) {
			SqlAdapter sqlAdapter = (SqlAdapter) it.next();
			if(((ExtractorConnection)sqlAdapter.getConnection()).isAlive() == false)
				return false;
		}
		return true;		
	}
	
	public void commit() throws XQueryException {
		assert(isConnected == true);
		
		// In auto-commit mode this does nothing, and txn_adapter is left untouched.
		if(autoCommit)
      return;
    
		Iterator it = sqlAdapters.values().iterator();
		while(it.hasNext()) {
			SqlAdapter sqlAdapter = (SqlAdapter) it.next();
      ((ExtractorConnection) sqlAdapter.getConnection()).commit();
		}
    txn_adapter = null;
	}
	
	public void rollback() throws XQueryException {
		assert(isConnected == true);

		if(autoCommit)
      return;

		Iterator it = sqlAdapters.values().iterator();
		while(it.hasNext()) {
			SqlAdapter sqlAdapter = (SqlAdapter) it.next();
      // With adapters A and B and txn_adapter A, A is rolled back and B is committed.
      if(sqlAdapter == txn_adapter)
        ((ExtractorConnection) sqlAdapter.getConnection()).rollback();
      else
        ((ExtractorConnection) sqlAdapter.getConnection()).commit();
		}
    txn_adapter = null;
	}
	
	public boolean getAutoCommit() throws XQueryException {
		return autoCommit;
	}
	
	/**
	 * Changing the mode clears the transaction adapter and pushes the new mode to every
	 * connection.
	 */
	public void setAutoCommit(boolean autoCommit) throws XQueryException {
		assert(isConnected == true);
    this.autoCommit = autoCommit;
    txn_adapter = null;
		Iterator it = sqlAdapters.values().iterator();
		while(it.hasNext()) {
			SqlAdapter sqlAdapter = (SqlAdapter) it.next();
      ((ExtractorConnection) sqlAdapter.getConnection()).setAutocommit(autoCommit);
		}
	}

	/**
	 * In auto-commit mode each query starts with no transaction adapter. In manual mode the
	 * adapter carries over until commit, rollback or setAutoCommit.
	 */
	public void initQueryExecution() {
    if(autoCommit)
      txn_adapter = null;
  }

  /**
   * The first call with "A" records A, and repeating "A" is accepted. A later "B" throws ME0051,
   * the single-connection-in-transaction code.
   */
  public void setTxnAdapter(String adapterName) throws XQueryException {
    SqlAdapter sqlAdapter = getSqlAdapter(adapterName);
    if(this.txn_adapter == null)
      this.txn_adapter = sqlAdapter;
    else if(this.txn_adapter != sqlAdapter)
      throw new XQueryException("ME0051", MediatorMessage.Messages);
  }

  private void setMetaData() throws XQueryException {
		assert(isConnected == false);

		Iterator it = sqlAdapters.values().iterator();

		while(it.hasNext()){
			SqlAdapter sqlAdapter = (SqlAdapter) it.next();			
			XMLConnection connection = sqlAdapter.getConnection();
			XQueryMetaData metaData = connection.getXQueryMetaData();
			mediatorMetaData.addSourceMetaData(metaData);
		}
	}
	
	/**
	 * With assertions disabled, an unknown name returns null.
	 */
	private SqlAdapter getSqlAdapter(String name) {
		assert(name != null);
		assert(isConnected == true);
		
		SqlAdapter sqlAdapter = (SqlAdapter) sqlAdapters.get(name);
		assert(sqlAdapter != null);
		
		return sqlAdapter;
	}	
}
