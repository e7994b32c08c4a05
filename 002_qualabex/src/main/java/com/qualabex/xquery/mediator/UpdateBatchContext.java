/*
 * Keeps an update batch, and later an update node, for each source name, along with a separate map
 * from source names to metadata. Callers must register a batch with addXMLUpdateBatch before
 * attaching a node under the same name. The nested holder asserts that each of its slots is set
 * once and that the batch comes first. The getters assert that the entry and its slot exist, so
 * with assertions disabled, a name that was never registered makes them throw
 * NullPointerException.
 */
package com.qualabex.xquery.mediator;

import com.qualabex.xquery.xdbc.XMLUpdateBatch;
import com.qualabex.xquery.xdbc.XMLUpdateNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 *
 * A UpdateBatchContext represents a collection of update batch
 * to be pushed down to the sources.
 *
 */
public class UpdateBatchContext{

	/**
	 * LinkedHashMap keeps registration order, so getAllSqlUpdateSource and toString walk sources
	 * in the order their batches were added.
	 */
	private Map allXMLUpdateInfo = null; //DBMetaData->UpdateInfo (sql + pk nodes for each DBMetadata)
	/**
	 * Stays null until the first addSourceMapping call, and removeSourceMapping sets it back to
	 * null.
	 */
	private Map sourceMapping = null; // SourceName->DBMetadata
	
	public UpdateBatchContext(){
		allXMLUpdateInfo = new LinkedHashMap();
	}
	
    //DBMetaData ->XMLUpdateBatch
	public void addXMLUpdateBatch(String name, XMLUpdateBatch xmlUpdateBatch){
		assert name!= null;
		assert xmlUpdateBatch!=null;
		
		XMLUpdateInfo xmlUpdateInfo = new XMLUpdateInfo();
		xmlUpdateInfo.setXMLUpdateBatch(xmlUpdateBatch);
		// put returns the previous holder, so a non-null result means the name was registered
		// twice; by then the new holder has already replaced the old one.
		Object ret = allXMLUpdateInfo.put(name, xmlUpdateInfo);
		assert ret == null;// Check if no duplicate database names.
	}
	public XMLUpdateBatch getXMLUpdateBatch(String name){
		assert name != null;
		XMLUpdateInfo xmlUpdateInfo = (XMLUpdateInfo)allXMLUpdateInfo.get(name);
		assert xmlUpdateInfo != null;
		XMLUpdateBatch xmlUpdateBatch = xmlUpdateInfo.getXMLUpdateBatch();
		assert xmlUpdateBatch !=null;
		return xmlUpdateBatch;
	}
	public Set getAllSqlUpdateSource(){
		assert allXMLUpdateInfo != null; 
		// keySet is a live view of the map, so names registered later also appear in a set
		// returned earlier.
		return allXMLUpdateInfo.keySet();
	}
	//DBMetaData ->XMLUpdateNode
	public void addXMLUpdateNode(String name, XMLUpdateNode xmlUpdateNode){
		assert name!= null;
		assert xmlUpdateNode != null;
		
		assert allXMLUpdateInfo.containsKey(name);
		XMLUpdateInfo xmlUpdateInfo = (XMLUpdateInfo)allXMLUpdateInfo.get(name);
		assert xmlUpdateInfo != null;
		xmlUpdateInfo.setXMLUpdateNode(xmlUpdateNode);
		
	}
	public XMLUpdateNode getXMLUpdateNode(String name){
		assert name != null;
		XMLUpdateInfo xmlUpdateInfo = (XMLUpdateInfo)allXMLUpdateInfo.get(name);
		assert xmlUpdateInfo != null;
		XMLUpdateNode xmlUpdateNode = xmlUpdateInfo.getXMLUpdateNode();
		assert xmlUpdateNode !=null;
		return xmlUpdateNode;
	}
	
	//SourceName->DBMetaData
	/**
	 * Add the mapping information of each source.
	 * Mappings added by later calls are merged into the existing ones.
	 * 
	 * @param sourceMapping the source mapping to add
	 */
	public void addSourceMapping(Map sourceMapping){
		assert sourceMapping != null;
 		assert !sourceMapping.isEmpty();
 		
	 	// The first call keeps the caller's map itself rather than a copy, so later putAll merges
	 	// also change that caller's map.
	 	if(this.sourceMapping == null)
 			this.sourceMapping = sourceMapping;
	 	else 
	 		this.sourceMapping.putAll(sourceMapping);	
	}
	
	public Map getSourceMapping(){
		assert sourceMapping != null;
 		assert !sourceMapping.isEmpty();
		
 		return sourceMapping;
	}
	public void removeSourceMapping(){
		assert sourceMapping != null;
		
		sourceMapping = null;
	}
	
	private class XMLUpdateInfo {

		XMLUpdateBatch xmlUpdateBatch;
		XMLUpdateNode xmlUpdateNode;
		
		private void setXMLUpdateBatch(XMLUpdateBatch xmlUpdateBatch) {
			assert xmlUpdateBatch != null;
			assert this.xmlUpdateBatch == null;	
			
			this.xmlUpdateBatch = xmlUpdateBatch;
		}
		private XMLUpdateBatch getXMLUpdateBatch() {
			return xmlUpdateBatch;
		}
		
		private void setXMLUpdateNode(XMLUpdateNode xmlUpdateNode) {
			assert xmlUpdateNode != null;
			assert this.xmlUpdateNode == null;
			// Enforces the order batch first, node second.
			assert xmlUpdateBatch != null;
			
			this.xmlUpdateNode = xmlUpdateNode;		
		}
		private XMLUpdateNode getXMLUpdateNode() {
			return xmlUpdateNode;	
		}
	}
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		
		Iterator it = allXMLUpdateInfo.values().iterator();
		while(it.hasNext()){
			XMLUpdateInfo xmlUpdateInfo= (XMLUpdateInfo)it.next();
			// Only batches are printed; attached nodes are left out of the text.
			XMLUpdateBatch xmlUpdateBatch = xmlUpdateInfo.xmlUpdateBatch;
			buffer.append(xmlUpdateBatch.toString());
		}
		return buffer.toString();
			
	}
}
