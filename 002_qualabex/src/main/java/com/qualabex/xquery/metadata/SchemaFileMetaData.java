/*
 * Supplies XQuery static typing for collections whose documents are described by an XML schema
 * loaded into a SchemaManager under one namespace. syncStaticContext makes two passes over the
 * static context's input function calls, keeping only FN_COLLECTION and ELLEFEN_SQL_INSERT. The
 * first pass registers a SchemaFileCollectionMetaData in _collections for each new literal
 * collection name. The second looks up a global element named after each collection and adds a
 * document type to the context, or a sequence type when _forest is set. _collections persists
 * across syncs, syncStaticContext is synchronized on the instance, and many of the other lookup
 * methods return null.
 */
package com.qualabex.xquery.metadata;

import com.qualabex.xml.schema.SchemaElementDeclaration;
import com.qualabex.xml.schema.SchemaManager;
import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxonica.schema.ElementDecl;
import com.qualabex.xquery.saxonica.schema.PreparedSchema;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SchemaFileMetaData implements XQueryMetaData {
    public static final String METADATA_NS = "";

    /**
     * Namespace that schemas are loaded under and that collection element names are resolved in;
     * the constructor always replaces this initial value.
     */
    String _namespace = METADATA_NS;
    /**
     * Maps a collection name to a list holding exactly one SchemaFileCollectionMetaData; entries
     * are only ever added, so names from earlier syncs stay registered.
     */
    Map _collections;
    /**
     * When true, a collection is typed as a sequence of documents each holding zero or more of the
     * element; otherwise it is typed as one document holding the element.
     */
    boolean _forest;
    SchemaManager _manager;

    public SchemaFileMetaData(String ns, boolean forest) {
        _namespace = ns;
        _forest = forest;
        // The manager is the object SchemaManager.predefined refers to, not a private copy, so
        // schemas loaded through this class land in that shared instance.
        _manager = SchemaManager.predefined;
        _collections = new HashMap();
    }

    /*____________________________________________________________
    |  S C H E M A   S O U R C E   M E T H O D S
    |___________________________________________________________*/

    public void loadSchemaFromFile(String schemaFile) throws FileNotFoundException, SchemaException {
        // Registers the schema under _namespace, the same key that
        // SchemaFileCollectionMetaData.getSchemas later uses to fetch it for each collection.
        getSchemaManager().loadSchemaFromFile(_namespace, new File(schemaFile));
    }

    public void loadSchemaFromResource(Class base, String schemaFile) throws SchemaException {
        getSchemaManager().loadSchemaFromResource(base, _namespace, schemaFile);
    }

    /*____________________________________________________________
    |  S T A T I C   C O N T E X T
    |___________________________________________________________*/

    public synchronized void syncStaticContext(StaticContext staticContext, boolean ignoreUnknown) throws XQueryException {
        // Collections must be registered first, because addTypes2StaticContext fetches each
        // collection's metadata from _collections and takes its first element.
        getCollectionsFromStaticContext(staticContext);
        addTypes2StaticContext(staticContext, ignoreUnknown);
    }

    private void getCollectionsFromStaticContext(StaticContext staticContext) throws XQueryException {
        // Pending names are gathered here and committed to _collections only after the scan, so a
        // non-literal argument that throws leaves the map unchanged.
        ArrayList collectionURIs2Get = new ArrayList();

        Iterator inputFunctions = staticContext.getInputFunctions();
        while (inputFunctions.hasNext()) {
            FunctionCall inputFunction = (FunctionCall) inputFunctions.next();
            // Only the built-in collection input functions are handled
            if (!(inputFunction.getBuiltInFunction() == BuiltInFunctions.FN_COLLECTION || inputFunction.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT)) {
                continue;
            }

            //
            // Get string literal for collection name and
            // register it.
            //
            ExpressionList arguments = inputFunction.getArguments();
            // A call without arguments is skipped and registers nothing; otherwise the first
            // argument is taken as the collection name.
            if (arguments != null) {
                Expression expression = arguments.get(0);
                // The collection name must be a literal
                if (expression.getExpressionKind() != Expression.LITERAL) {
                    throw new XQueryException(SchemaFileMessage.COLLECTION_PARAMETER_NOT_ALLOWED, SchemaFileMessage.Messages, expression.getExpressionName());
                }
                Literal literal = (Literal) expression;
                // stripQuotes removes one surrounding quote on each side if present, so a literal
                // rendered as "orders" becomes the key orders.
                String collectionURI = stripQuotes(literal.toString());
                // Checking both the map and the pending list gives a single entry to a name that
                // is used several times or is already known from an earlier sync.
                if (!_collections.containsKey(collectionURI) && !collectionURIs2Get.contains(collectionURI)) {
                    collectionURIs2Get.add(collectionURI);
                }
            }
        }
        Iterator iterator = collectionURIs2Get.iterator();
        while( iterator.hasNext()){
        	String collectionURI = (String) iterator.next();
        	ArrayList list = new ArrayList();
        	// Each entry binds the collection name to the shared manager and this source's
        	// namespace, which addTypes2StaticContext reads back.
        	list.add(new SchemaFileCollectionMetaData(collectionURI, _manager, _namespace));
        	_collections.put(collectionURI, list);
        }
    }
    
    private void addTypes2StaticContext(StaticContext context, boolean ignoreUnknown) throws XQueryException {
    	// This second scan repeats the first pass's filter, so both passes act on the same calls.
    	Iterator inputFunctions = context.getInputFunctions();
    	while( inputFunctions.hasNext()){
            /*____________________________________________________________
            |  Handle referenced collection
            |___________________________________________________________*/
    		FunctionCall inputFunction = (FunctionCall) inputFunctions.next();
            if( inputFunction.getBuiltInFunction() == BuiltInFunctions.FN_COLLECTION 
            		|| inputFunction.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT){
            	
                //
                // Get string literal for collection name and
                // register it.
                //
            	ExpressionList arguments = inputFunction.getArguments();
            	if(arguments != null){
            		// The unchecked cast relies on the first pass having already thrown for any
            		// non-literal first argument.
            		Literal literal = (Literal) arguments.get(0);
            		String collectionURI = stripQuotes(literal.toString());
                    // Every literal name was registered by the first pass, so this list exists and
                    // its first element is the collection's metadata.
                    Collection    list          = getCollectionMetaData(collectionURI);
                    SchemaFileCollectionMetaData md = (SchemaFileCollectionMetaData) list.iterator().next();
                    Collection    schemas       = md.getSchemas();
                    PreparedSchema schema        = (PreparedSchema) schemas.iterator().next();
                    
                    if( !collectionURI.equals("*")){
	                    /*____________________________________________________________
	                    |  Add type information for collection to static context
	                    |___________________________________________________________*/
                        String ns = md.getNamespace();
                        String lp = md.getName();
	                    // The collection name serves as the local name of a global element in the
	                    // namespace; for collection orders this asks the default name pool for the
	                    // fingerprint of {namespace}orders.
	                    int nc = NamePool.getDefaultNamePool().getFingerprint(ns, lp);
	                    
	                    ElementDecl decl = schema.getElementDecl(nc);
	                    // With ignoreUnknown set, a collection with no matching declaration is
	                    // left untyped in the context instead of raising COLLECTION_NOT_FOUND.
	                    if( decl == null){
	                    	/*____________________________________________________________
	                    	|  No element declaration found for the collection
	                    	|___________________________________________________________*/
	                    	if(!ignoreUnknown){
	                        	throw new XQueryException(SchemaFileMessage.COLLECTION_NOT_FOUND, SchemaFileMessage.Messages, md.getName());            					
	                    	}                    	
	                    }else{	    	                    
		                    if( _forest ){
		                		XQType element     = XQType.createElement(new SchemaElementDeclaration(decl));
		                        // The element may repeat inside the document, and the document
		                        // type is wrapped in a one-member sequence that is registered for
		                        // the collection.
		                        element.setOccurrence(Quantifier.ZERO_OR_MORE);
		                        XQType document    = XQType.createDocument(element);
		                        ArrayList docs     = new ArrayList(1);
		                        docs.add(document);
		                        XQType sequence    = XQType.createSequence(docs);
		                        context.addCollection(collectionURI, sequence);
		                		
		                	}else{
			                	//
		                        // Type can be resolved by name.
			                    //
			                    XQType element     = XQType.createElement(new SchemaElementDeclaration(decl));
			                	// Here the element keeps its default occurrence and the collection
			                	// is registered as a single document type.
			                	XQType document    = XQType.createDocument(element);
			                	context.addCollection(collectionURI, document);
		                	}                    
	                    }
                    }else{
                    	//No check for *
                    	assert(false);
                    }
            	}
            }
    	}
    }
    
    /*____________________________________________________________
    |  M E T A D A T A   M E T H O D S
    |___________________________________________________________*/

    public String[] getPropertyList() {
        // Property lookup, collection listing and document listing are not offered by this source
        // and return null.
        return null;
    }

    public Object getProperty(String propertyId) throws XQueryException{
        return null;
    }

    public Collection getCollections() throws XQueryException {
        return null;
    }

    public Collection getDocuments() throws XQueryException {
        return null;
    }

    public Collection getCollectionMetaData(String collectionURI) throws XQueryException {
        // Returns the one-entry list made by getCollectionsFromStaticContext, or null for a name
        // no sync has seen.
        return (Collection) _collections.get(collectionURI);
    }

    public DocumentMetaData getDocumentMetaData(String documentURI) throws XQueryException {
        // Document URIs share the collection map; since SchemaFileCollectionMetaData also
        // implements DocumentMetaData, its single entry is returned directly, or null when the
        // name is unknown.
        Collection value = (Collection) _collections.get(documentURI);
        return value == null ? null : (DocumentMetaData) value.iterator().next();
    }

    public String getSourceName() throws XQueryException {
        return null;
    }

    public PreparedSchema getSchema(String uri) throws XQueryException {
        // Delegates to the manager for any namespace, not only _namespace.
        return _manager.getSchema(uri);
    }

    public SchemaManager getSchemaManager() {
        return _manager;
    }
    
    /**
     * These fixed answers are consistent with each other: an empty value orders as least and never
     * as greatest.
     */
    public boolean emptyIsLeast(){
    	return true;
    }
    
    public boolean emptyIsGreatest(){
    	return false;
    }    

    /**
     * Removes at most one quote character, single or double, from each end independently, so 'abc"
     * and "abc" both become abc, and an unquoted name is returned unchanged.
     */
    private static String stripQuotes(String literal){
        StringBuffer buffer = new StringBuffer(literal.toString());
        int length = buffer.length();
        if( buffer.charAt(length - 1) == '"' || buffer.charAt(length - 1) == '\''){
        	buffer.deleteCharAt(length - 1);
        }        	
        if( buffer.charAt(0) == '"' || buffer.charAt(0) == '\''){
        	buffer.deleteCharAt(0);
        }
        return buffer.toString();
    }

	public Collection getFunctionMetaData(String functionName) {
		return null;
	}

	/**
	 * Lookups by type name or row type name are not supported here and return null.
	 */
	public CollectionMetaData getCollectionByTypeName(String rowTypeName)
			throws XQueryException {
		return null;
	}

	public PreparedSchema getSchemaByTypeName(String rowTypeName)
			throws XQueryException {
		return null;
	}

	public CollectionMetaData getCollectionByRowTypeName(String rowTypeName)
			throws XQueryException {
		return null;
	}

	public PreparedSchema getSchemaByRowTypeName(String rowTypeName)
			throws XQueryException {
		return null;
	}
}
