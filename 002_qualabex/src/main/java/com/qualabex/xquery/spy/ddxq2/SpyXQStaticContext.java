package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQSequenceType;
import com.qualabex.xquery.XQStaticContext;

import javax.xml.namespace.QName;

/**
 * The SpyXQStaticContext class is the logging equivalent of the XQStaticContext interface,
 * it wraps around a XQStaticContext instance with every method call being passed onto the decorated
 * object and all output being recorded using the parent-class's logging methods.
 */
class SpyXQStaticContext extends Logger implements XQStaticContext {

    /**
     * This counter is shared by every instance of this class. Each wrapper takes the next value at
     * construction, so ids run 0, 1, 2 in the order wrappers are created.
     */
    private static int instanceCount = 0;
	private final String logId = "XQStaticContext(" + nextInstanceCount() + ")";
    private static synchronized int nextInstanceCount() {
        return instanceCount++;
    }
    private XQStaticContext spyObj;

    SpyXQStaticContext(Logger logger, XQStaticContext delegate) {
        super(logger);
        this.spyObj = delegate;
    }

    /**
     * Retrieves the base-uri context value for this XQStaticContext object.
     * @return The String baseUri value
     */
    public String getBaseURI() {
        // No getter here declares a checked exception, so on the logging path only
        // RuntimeException is logged and rethrown. With logging off, the delegate is called
        // directly and nothing is written.
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getBaseURI()");
                String retVal = spyObj.getBaseURI();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getBaseURI()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getBaseURI()", rte);
                throw rte;
            }
        } else
            return spyObj.getBaseURI();
    }

    /**
     * Retrieves the default collation context value for this XQStaticContext object.
     * @return the default collation
     */
    public int getDefaultCollation() {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultCollation()");
                int retVal = spyObj.getDefaultCollation();
                // Collation is logged as a plain int, whereas the validation mode and xmlspace
                // policy below go through their own formatters.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getDefaultCollation()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDefaultCollation()", rte);
                throw rte;
            }
        } else
            return spyObj.getDefaultCollation();
    }

    /**
     * Retrieves the default namespace for schema items in
     * this static context.
     * @return - the default element and type namespace
     */
    public String getDefaultElementTypeNamespace() {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultElementTypeNamespace()");
                String retVal = spyObj.getDefaultElementTypeNamespace();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getDefaultElementTypeNamespace()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDefaultElementTypeNamespace()", rte);
                throw rte;
            }
        } else
            return spyObj.getDefaultElementTypeNamespace();
    }

    /**
     * Retrieves the default function namespace for 
     * this static context.
     * @return The default function namespace
     */
    public String getDefaultFunctionNamespace() {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultFunctionNamespace()");
                String retVal = spyObj.getDefaultFunctionNamespace();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getDefaultFunctionNamespace()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDefaultFunctionNamespace()", rte);
                throw rte;
            }
        } else
            return spyObj.getDefaultFunctionNamespace();
    }

    /**
     * Retrieves the default validation mode for this static context.
     * @return The validation mode for this XQStaticContext object
     */
    public int getDefaultValidationMode() {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultValidationMode()");
                int retVal = spyObj.getDefaultValidationMode();
                // validationAsString formats only the logged value. The caller receives the raw
                // int from the delegate.
                String retValString = validationAsString(retVal);
                exitMethodCall(logId, "getDefaultValidationMode()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDefaultValidationMode()", rte);
                throw rte;
            }
        } else
            return spyObj.getDefaultValidationMode();
    }

    /**
     * Retrieves the default xmlspace policy for this static context.
     * @return The default xmlspace policy 
     */
    public int getDefaultXMLSpacePolicy() {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultXMLSpacePolicy()");
                int retVal = spyObj.getDefaultXMLSpacePolicy();
                // The same rule applies as for validation mode: xmlSpaceAsString affects the log
                // line, not the returned value.
                String retValString = xmlSpaceAsString(retVal);
                exitMethodCall(logId, "getDefaultXMLSpacePolicy()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDefaultXMLSpacePolicy()", rte);
                throw rte;
            }
        } else
            return spyObj.getDefaultXMLSpacePolicy();
    }

    /**
     * Retreives an array of the namespace prefixes that are inscope in
     * this static context.
     * @return The array of namespace prefixes
     */
    public String[] getInScopeNamespacePrefixes() {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getInScopeNamespacePrefixes()");
                String[] retVal = spyObj.getInScopeNamespacePrefixes();
                // The array is passed to toString for the log line and then returned as the
                // delegate's own array.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getInScopeNamespacePrefixes()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getInScopeNamespacePrefixes()", rte);
                throw rte;
            }
        } else
            return spyObj.getInScopeNamespacePrefixes();
    }

    /**
     * Retreives the namespace mapping for the specified  namespace 
     * prefix for this static context.
     * @param prefix - the namespace prefix to lookup
     * @return The namespace uri corresponding to the specified prefix.
     */
    public String getNamespaceURI(String prefix) {
        if (this.isLoggable()) {
            try {
                // The prefix is rendered for the entry line before the lookup, so the line is
                // written even if the delegate throws.
                String prefixString = toString(prefix);
                enterMethodCall(logId, "getNamespaceURI(String prefix)", "prefix : " + prefixString);
                String retVal = spyObj.getNamespaceURI(prefix);
                String retValString = toString(retVal);
                exitMethodCall(logId, "getNamespaceURI(String prefix)", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getNamespaceURI(String prefix)", rte);
                throw rte;
            }
        } else
            return spyObj.getNamespaceURI(prefix);
    }

    /**
     * Retreives the array of available variable names
     * @return An array of QName variable names 
     */
    public QName[] getStaticInScopeVariableNames() {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getStaticInScopeVariableNames()");
                QName[] retVal = spyObj.getStaticInScopeVariableNames();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getStaticInScopeVariableNames()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getStaticInScopeVariableNames()", rte);
                throw rte;
            }
        } else
            return spyObj.getStaticInScopeVariableNames();
    }

    /**
     * Retreives the typed information for a variable
     * based on the provided QName.
     * @return An XQSequenceType for the variable
     */
    public XQSequenceType getStaticInScopeVariableType(QName varname) {
        if (this.isLoggable()) {
            try {
                String varnameString = toString(varname);
                enterMethodCall(logId, "getStaticInScopeVariableType(QName varname)", "varname : " + varnameString);
                // The returned type is wrapped with this context as its Logger, so calls on it are
                // logged too. The non-logging path returns the delegate's type unwrapped, and
                // calls on that are never logged. The QName argument is forwarded as given.
                XQSequenceType retVal = new SpyXQSequenceType(this, spyObj.getStaticInScopeVariableType(varname));
                String retValString = toString(retVal);
                exitMethodCall(logId, "getStaticInScopeVariableType(QName varname)", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getStaticInScopeVariableType(QName varname)", rte);
                throw rte;
            }
        } else
            return spyObj.getStaticInScopeVariableType(varname);
    }

	/**
	 * This returns the log id, the same string used in every log line from this wrapper.
	 */
	public final String toString() {
		return logId;
	}		
}
