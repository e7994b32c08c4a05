package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Namespace resolution
public class NamespaceResolver {

    /**
     * Every prefix to URI binding in scope; when a parent map is passed in, it is used as is, not
     * copied, so puts here change the caller's map too.
     */
    private HashMap _definitions;
    /**
     * Bindings this element declares itself; they occupy the front of the runtime lists, and
     * addToDefinitions never overwrites them.
     */
    private HashMap _xmlnsDeclarations;
    /**
     * Bindings added because a prefix was used; resetUsageTriggeredDeclarations removes them from
     * _definitions again.
     */
    private HashMap _UsageTriggeredDeclarations;
    /**
     * Default namespace bindings that a usage-triggered declaration replaced in _definitions;
     * resetUsageTriggeredDeclarations puts them back.
     */
    private HashMap _replacedDefinitions = new HashMap ();
    
    /**
     * Parallel lists: index i of prefixes belongs to index i of URIs.
     */
    private ArrayList _declaredPrefixes;
    private ArrayList _declaredUris;
    /**
     * True while usage-triggered declarations are fixed statically; once cleared, doRunTimeStuff
     * rebuilds them on each call.
     */
    private boolean _staticUsageTriggeredDeclarations = true;

    // namespace declarations in context
    private Map _NSContext;

    boolean isTopLevelElement = true;

    public NamespaceResolver (HashMap existingDefinitions, Map NSContext) throws XQueryException {
        // No parent map means this is the top-level element.
        isTopLevelElement = (existingDefinitions == null);
        _NSContext = NSContext;

        //ensure there's a hashmap to fill
        _definitions = (isTopLevelElement) ? new HashMap () : existingDefinitions;

        _xmlnsDeclarations = new HashMap ();
        
        // addLocalBindingsInNSContext fills _xmlnsDeclarations, so the runtime lists below start
        // with those declarations in HashMap iteration order.
        _UsageTriggeredDeclarations = new HashMap ();

        //start filling definitions
        addLocalBindingsInNSContext (isTopLevelElement); 

        //Array lists used at runtime
        _declaredPrefixes = new ArrayList ();
        _declaredUris = new ArrayList ();
        //add all declared bindings
        appendToRuntimeArraylists (_xmlnsDeclarations);
    }


    
    /**
     * Returns startWith + "_" + the smallest free number from 1 to 10000, e.g. "p" gives "p_2"
     * when "p_1" is bound. Only _definitions is checked.
     */
    private String generateNewUniquePrefix (String startWith) {
        //we will give each new prefix a sequenceNumber

        //None in case null is given
        if (startWith == null) {
            return null;
        }

        String candidate = null;
        String newPref = null;
        for (int i = 1; i <= 10000; i++) {
            candidate = startWith + "_" + i;
            //add if there's not already a prefixname, definitions is not null
            if (_definitions.get (candidate) == null) {
                newPref = candidate;
                break;
            }
        }
        assert newPref != null;
        return newPref;
    }

    // signal usage by attribute: 
    // same steps as signal usage, but an attribute in a non-empty namespace needs a prefix.
    public String signalUsageByAttribute (String prefix, String uri) {
        // Unprefixed attributes don't take the default namespace, so a non-empty URI gets a
        // generated "p_n" prefix; a null or empty URI binds nothing and returns null.
        String newPrefix = null; 
        if (prefix == null || prefix.length() == 0) {
            // prefix is not given
            if (uri != null && uri.length() != 0) {
                // this namespace should have prefix
                // use a prefix that doesn't occur yet in the namespace resolver
                prefix = generateNewUniquePrefix ( "p" );
                // resolve with non-default and non-empty prefix
                signalUsage (prefix, uri);                
                newPrefix = prefix;
            }
            // return null
        } else {
            // name contains a prefix
            newPrefix = signalUsage ( prefix, uri );
        }

        return newPrefix;
    }  

    /**
     * Signals that prefix in this node was accessed, and therefore
     * should be resolved and output to the result.
     * Returns a newly generated prefix when the given prefix is bound to
     * another uri, otherwise null.
     **/
    public String signalUsage (String prefix, String uri) {
        String newPrefix = null; 
        // Search the '_definitions' that contains a combination of all namespaces which are in scope
        String foundUri = (String)_definitions.get (prefix);

        if (foundUri != null) {
            // In case of prefix/uri combination is already in scope
            //if uri is other, set new prefix value for this combination
            if ( (uri == null) || (uri.compareTo (foundUri) != 0) ) {
                newPrefix = generateNewUniquePrefix (prefix);
                if (newPrefix == null && !_replacedDefinitions.containsKey (null)) {
                    _replacedDefinitions.put (null, foundUri);
                }
                _definitions.put (newPrefix, uri);
                _UsageTriggeredDeclarations.put (newPrefix, uri);
            }
            // ELSE: nothing - it is a known binding...
        } else {
            // The prefix/uri combination is not yet in scope: probably it is part of the NSContext
            NamespaceContext.NamespaceDeclaration decl = (NamespaceContext.NamespaceDeclaration) _NSContext.get (prefix);
            String uriAccordingTonsContext = (decl == null) ? null : decl.uri;

            if (uriAccordingTonsContext != null) {
                // The prefix is already in NSContext
                // If uri to be added equals the uri for the prefix, use this prefix to add the combination
                if (uri != null && uri.compareTo (uriAccordingTonsContext) == 0) {
                	// "xml" is not bound in the constructor
                	if (prefix == null || !prefix.equals("xml")) {
                		_definitions.put (prefix, uri);
                		_UsageTriggeredDeclarations.put (prefix, uri);
                	}
                } else {
                    // Combination of prefix/uri in NSContext not usable when other uri is given (or null). 
                    // Generate new prefix and combination.
                    newPrefix = generateNewUniquePrefix (prefix);
                    _definitions.put (newPrefix, uri);
                    _UsageTriggeredDeclarations.put (newPrefix, uri);
                }
            } else {
                // With both null nothing is declared and the element keeps the inherited default
                // namespace.
                if ( (prefix == null) && (uri == null) ) {
                    // do nothing (which makes it inherit)
                } else {
                    // A new combination prefix/uri that is not yet in NSContext.
                    _definitions.put (prefix, uri);
                    _UsageTriggeredDeclarations.put (prefix, uri);
                }
            }            
        }            
        return newPrefix;
    }

    public boolean DynamicNamespaceResolutionIsNecessary () {
        // Once setDynamicNamespaceResolutionNecessary has been called this stays true.
        return !_staticUsageTriggeredDeclarations;
    }

    public void setDynamicNamespaceResolutionNecessary () {
        _staticUsageTriggeredDeclarations = false;
    }

    private void validatePrefix (String p) throws XQueryException {
        if ( (p != null && p.equals ("xml")) || (p != null && p.equals ("xmlns")) ) {
            Object[] args = { p };
            throw new XQueryException ("SA0030", XQXMLMessage.Messages, args);
        }        
    }
    
    /**
     * Appends all declarations for prefixes/URIs to the two arraylists, so these can be used at RT.
     * 
     * @param declarationsToAdd HashMap the prefixes/URIs to add
     */
    private void appendToRuntimeArraylists (HashMap declarationsToAdd) throws XQueryException {
        //add URI definitions
        Set nsset = declarationsToAdd.keySet ();

        if (nsset != null) {
            Iterator nsit = nsset.iterator ();
            while (nsit.hasNext ()) {
                String p = (String) nsit.next ();
                validatePrefix (p);
                String u = (String) declarationsToAdd.get (p);
                _declaredPrefixes.add (p);
                // A null URI is stored as "", so the URI list never holds null.
                _declaredUris.add ( (u == null) ? "" : u);
            }
        }
    }
    
    /***
     * @return Returns the prefix definitions which were triggered by usage.
     */
    protected HashMap getUsageTriggeredDefinitions () {
        return _UsageTriggeredDeclarations;
    }

    /**
     * Adds the passed definitions to the resolver.
     * @param definitionsToAdd To add
     */
    protected void addToDefinitions (HashMap definitionsToAdd) {
        //add URI definitions
        Set nsset = definitionsToAdd.keySet ();
        if (nsset != null) {
            Iterator nsit = nsset.iterator ();
            while (nsit.hasNext ()) {
                String p = (String) nsit.next ();
                String u = (String) definitionsToAdd.get (p);
                //definitions from xmlns-declarations may not be overwritten
                if (!_xmlnsDeclarations.containsKey (p)) {
                    _definitions.put (p, u);
                }
            }
        }
    }
    
    /***
     * Called during static phase, copies usage-triggered declarations if static mode.
     * Otherwise all prefixes after the xmlns-declarations are deleted.
     */
    public void doStaticStuff () throws XQueryException {
        if (_staticUsageTriggeredDeclarations) {
            appendToRuntimeArraylists (_UsageTriggeredDeclarations);
        } else {
            // The first _xmlnsDeclarations.size() entries are the element's own declarations;
            // later ones are dropped. Example: 2 own declarations and 5 entries leave 2.
            int last = _xmlnsDeclarations.size();
            int i = _declaredPrefixes.size();
            while (i > last) {
                _declaredPrefixes.remove (i-1);
                _declaredUris.remove (i-1);
                i = _declaredPrefixes.size() ;
            }
        }
    }
    
    /***
     * Removes the usage triggered declarations from the definitions and clears them.
     */
    public void resetUsageTriggeredDeclarations () {
        // Every usage-triggered prefix was also put into _definitions, so both are undone
        // together.
        Set nsset = _UsageTriggeredDeclarations.keySet ();
        if (nsset != null) {
            Iterator nsit = nsset.iterator ();
            while (nsit.hasNext ()) {
                // Remove definitions
                String prefix = (String) nsit.next ();
                _definitions.remove (prefix);
            }
            _UsageTriggeredDeclarations.clear ();
            _definitions.putAll (_replacedDefinitions);
            _replacedDefinitions.clear ();
        }
    }
    
    /***
     * Called during runtime phase, copies usage-triggered declarations if dynamic mode,
     * after deleting all prefixes after the xmlns-declarations.
     */
    public void doRunTimeStuff () throws XQueryException {
        if (!_staticUsageTriggeredDeclarations) {
            // Entries from the previous call are dropped before the current usage-triggered ones
            // are appended behind the own declarations.
            int last = _xmlnsDeclarations.size();
            int i = _declaredPrefixes.size();
            while (i > last) {
                _declaredPrefixes.remove (i-1);
                _declaredUris.remove (i-1);
                i = _declaredPrefixes.size() ;
            }
            
            appendToRuntimeArraylists (_UsageTriggeredDeclarations);
        }       
    }
    
    /**
     * @return Clone of the HashMap _definitions.
     */
    public HashMap cloneDefinitions () {
        // Shallow copy of a map of Strings, so later puts and removes here don't reach the copy.
        return (HashMap) _definitions.clone ();
    }
    
    /**
     * The amount of declarations, xmlns-declarations plus usage-triggered definitions
     * @return The amount of declarations
     */
    public int getDeclarationCount () {
        assert _declaredPrefixes != null;
        assert _declaredUris != null;
        assert _declaredPrefixes.size() == _declaredUris.size() ;
        // The own declarations always stay at the front of the lists.
        assert _declaredPrefixes.size() >= _xmlnsDeclarations.size();
        
        return _declaredPrefixes.size();
    }
    
    /***
     * @param p Prefix name
     * @param u Uri name
     * @return Is the prefixname defined (already exists) in definitions with the same URI?
     */
    private boolean alreadyDefined (String p, String u) {
        //translate nulls to empty strings
        String foundUri = (String) _definitions.get (p);
        // null and "" count as the same URI, so an unbound prefix matches a null or empty URI.
        u = (u == null) ? "" : u;
        foundUri = (foundUri == null) ? "" : foundUri;
        //compare the two Strings
        return (u.compareTo (foundUri) == 0);
    }
    
    /**
     * Adds NSContext bindings with scope 0, and inherited bindings that are not yet defined, to _definitions. 
     * @param isTopLevelElement Is this the top-level-element in the document? If so, bindings with null prefix and null uri are omitted.
     */
    private void addLocalBindingsInNSContext (boolean isTopLevelElement) {
        // Get all namespace bindings
        Set nsset = _NSContext.keySet();
        if (nsset != null) {
            Iterator nsit = nsset.iterator();
            while (nsit.hasNext()) {
                // Own bindings (scope 0) are recorded unless already bound to the same URI; at top
                // level the empty default binding (null prefix, null URI) is skipped.
                NamespaceContext.NamespaceDeclaration decl =(NamespaceContext.NamespaceDeclaration)_NSContext.get (nsit.next());
                //add with scope 0
                if ( (decl.scope == 0) && ( !isTopLevelElement || decl.prefix != null || decl.uri != null) && 
                      !alreadyDefined (decl.prefix, decl.uri)) {
                    _definitions.put (decl.prefix, decl.uri);
                    _xmlnsDeclarations.put (decl.prefix, decl.uri);
                }
                // Extra handling for inherited scope prefixes
                if ( (decl.scope == 1) && (decl.prefix != null || decl.uri != null) &&
                     (decl.prefix == null || !decl.prefix.equals ("xml")) ) {
                	
                	// If the prefix is already defined in the existing _definitions then
                	// the inherited prefix is ignored
                	String uriInDefinitions = (String)_definitions.get (decl.prefix);
                	// Inherited bindings also go into _xmlnsDeclarations, so they are written out
                	// like the element's own declarations.
                	if (uriInDefinitions == null) {
                		_definitions.put (decl.prefix, decl.uri);
                		_xmlnsDeclarations.put (decl.prefix, decl.uri);
                	}             	
                }
            }
        }    	
    }
    
    /**
     * Returns prefix at given position in declared prefixes
     * 
     * @param index Index to find prefix of
     * @return Prefix at given position
     */
    public String getDeclaredPrefix (int index) {
        // Valid indexes run from 0 to getDeclarationCount() - 1, with the own declarations first.
        return (String) _declaredPrefixes.get (index);
    }
    
    /**
     * Returns uri at given position in declared uris
     * 
     * @param index Index to find uri of
     * @return Uri at given position
     */
    public String getDeclaredUri (int index) {
        return (String) _declaredUris.get (index);
    }    
}
