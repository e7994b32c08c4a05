/*
 * Resolves the names used in queries to the names of the data sources that hold them, by looking
 * them up in the XQuery metadata supplied at construction. Collections and SQL table functions
 * must match exactly one metadata entry, or an XQueryException is raised. Documents and
 * directories are returned unchanged. Table and row types are resolved through the collection the
 * metadata returns for them.
 */
package com.qualabex.xquery.mediator;

import com.qualabex.xquery.mediator.algebra.SourceIdentifier;
import com.qualabex.xquery.mediator.metadata.MediatorMetaData;
import com.qualabex.xquery.metadata.CollectionMetaData;
import com.qualabex.xquery.metadata.FunctionMetaData;
import com.qualabex.xquery.metadata.XQueryMetaData;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;

public class MediatorSourceIdentifier implements SourceIdentifier{

	  /**
	   * Metadata catalog used by every lookup; it is set once in the constructor and never
	   * replaced.
	   */
	  private XQueryMetaData	metadata;

	  public MediatorSourceIdentifier(XQueryMetaData metaData) {
		metadata = metaData;
	  }
	
	  /**
	   * Requires exactly one collection under the name. No match raises ME0018 with the name and a
	   * hint from MediatorMetaData, and two or more raise ME0019. With a single match, that
	   * collection's source name is returned.
	   */
	  @Override
	public String getSourceNameCollection(String collectionName) throws XQueryException {
		  assert collectionName != null;
		    Collection collections = metadata.getCollectionMetaData(collectionName);
		    if (collections == null || collections.size() == 0) {
		      throw new XQueryException(
		          "ME0018", //$NON-NLS-1$
		          MediatorMessage.Messages,
		          new Object[] {
							collectionName,
								MediatorMetaData.getHint(collectionName) });
		    }
		    else if (collections.size() > 1) {
		      throw new XQueryException(
		          "ME0019", //$NON-NLS-1$
		          MediatorMessage.Messages,
		          collectionName);
		    }
		    CollectionMetaData collection = (CollectionMetaData) collections.iterator().next();
		    return collection.getSourceName();
	  }
	
	  /**
	   * Applies the same exactly-one rule to functions, raising ME0049 for no match and ME0050 for
	   * several.
	   */
	  @Override
	public String getSourceNameSqlTableFunction(String functionName) throws XQueryException {
		  assert functionName != null;
		    Collection functions = metadata.getFunctionMetaData(functionName);
		    if (functions == null || functions.size() == 0) {
		      throw new XQueryException(
		          "ME0049", //$NON-NLS-1$
		          MediatorMessage.Messages,
		          functionName);
		    }
		    else if (functions.size() > 1) {
		      throw new XQueryException(
		          "ME0050", //$NON-NLS-1$
		          MediatorMessage.Messages,
		          functionName);
		    }
		    FunctionMetaData collection = (FunctionMetaData) functions.iterator().next();
		    return collection.getSourceName();
	  }
	  
	  /**
	   * Documents need no metadata lookup, so the given name is itself the source name;
	   * directories below are handled the same way.
	   */
	  @Override
	public String getSourceNameDocument(String documentName) {
		    assert documentName != null;
		    return documentName;
	  }
	  	  
	  /**
	   * The metadata resolves the type name to a single collection, whose source name is returned.
	   * The row-type lookup below works the same way, through the row type name.
	   */
	  public String getSourceNameTableType(String tableTypeName) throws XQueryException {
		assert tableTypeName != null;
		
		CollectionMetaData collectionMetaData = metadata.getCollectionByTypeName(tableTypeName);
		return collectionMetaData.getSourceName();
	  }
		
	  @Override
	public String getSourceNameRowType(String rowTypeName) throws XQueryException {
		  assert rowTypeName != null;
		  
		  CollectionMetaData collectionMetaData = metadata.getCollectionByRowTypeName(rowTypeName);
		  return collectionMetaData.getSourceName();
	  }
	  
	  @Override
	public String getSourceNameDirectory(String directoryName) {
		    assert directoryName != null;
		    return directoryName;
	  }
}
