/*
 * Wraps an XQStaticContext so that each call on it can be logged as an entry line with its
 * rendered arguments and an exit line with its rendered result or exception, and is then forwarded
 * to the wrapped context. Every logged method first asks isLoggable; when that is false the call
 * goes straight to the delegate and nothing is rendered or written. On the logging path the
 * arguments are rendered and the entry written before the delegate runs, the result is rendered
 * afterwards, and any XQException or RuntimeException is written as the exit and then rethrown
 * unchanged. Context item types returned on that path are wrapped in SpyXQItemType, with this spy
 * as their logger. Each instance holds the delegate and an id drawn from a counter shared by the
 * class.
 */
package com.qualabex.xquery.spy.xqj;

import com.qualabex.xquery.xqj.ExtStaticContext;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQStaticContext;

/**
 * Logging spy that wraps an XQStaticContext and logs every call made on it. Holdability,
 * scrollability and the query language are logged by their constant names, and the context item
 * type it hands back is wrapped in SpyXQItemType.
 */
class SpyXQStaticContext extends Logger implements XQStaticContext, ExtStaticContext {
    /**
     * Shared by every SpyXQStaticContext, so each wrapper gets its own number in the log. The
     * first one built is numbered 0.
     */
    private static int instanceCount = 0;

    /**
     * Fixed at construction and returned by toString, so any log line that renders this object
     * shows this id.
     */
    private final String logId;

    /**
     * The wrapped static context. Every call on this spy is forwarded to it exactly once, whether
     * or not logging is on.
     */
    private XQStaticContext spyObj;

    /**
     * The logger goes to the superclass and the delegate is stored as given; nothing is called on
     * the delegate here.
     */
    SpyXQStaticContext(Logger logger, XQStaticContext delegate) {
        // The given logger goes to the superclass before anything else, as a super call must in
        // Java; isLoggable and the enter and exit methods used below are all inherited from that
        // superclass.
        super(logger);
        // The lock is the class object, which every constructor call shares, so reading and
        // raising the static counter happen as one step and two spies built at the same moment on
        // different threads cannot get the same number.
        synchronized (SpyXQStaticContext.class) {
            // The post-increment takes the current count and then raises it: with two spies
            // already built, this one becomes XQStaticContext(2) and the counter moves to 3. The
            // counter is an int, so past Integer.MAX_VALUE instances it wraps to negative numbers.
            logId = "XQStaticContext(" + instanceCount++ + ")";
        }
        // Stored outside the lock, after the id. A null delegate is accepted here; it only shows
        // up later as a NullPointerException from the first forwarded call.
        spyObj = delegate;
    }

    /**
     * Every method in this class follows the shape shown here: render the arguments, write the
     * entry, call the delegate once, render the result, write the exit, and on failure write the
     * exception as the exit and rethrow it.
     */
    public String getNamespaceURI(String prefix) throws XQException {
        // isLoggable is asked once per call, and its answer alone picks between the logging path
        // and the plain forward in the else branch; both paths call the delegate with the same
        // arguments.
        if (isLoggable()) {
            try {
                // The argument is rendered before the entry line, so the log shows what was passed
                // even when the delegate then rejects it.
                String prefixString = toString(prefix);
                enterMethodCall(logId, "getNamespaceURI(String prefix)", "prefix : " + prefixString);
                // Reached only after the entry is written, so a failure from the delegate always
                // appears in the log after the entry for the same call.
                String retVal = spyObj.getNamespaceURI(prefix);
                // The result is rendered only after the delegate returns; a null URI is handed to
                // the same toString helper as any other string.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getNamespaceURI(String prefix)", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getNamespaceURI(String prefix)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getNamespaceURI(String prefix)", rte);
                throw rte;
            }
        } else {
            // With logging off no argument or result is rendered, so this path adds only the
            // isLoggable check to the delegate's own cost.
            return spyObj.getNamespaceURI(prefix);
        }
    }

    public void declareNamespace(String prefix, String uri) throws XQException {
        if (isLoggable()) {
            try {
                String prefixString = toString(prefix);
                String uriString = toString(uri);
                // Two arguments go to enterMethodCall as one array, one labelled string per
                // parameter in declaration order, where the one-argument methods pass a single
                // string instead.
                enterMethodCall(logId, "declareNamespace(String prefix, String uri)", new String[] {"prefix : " + prefixString, "uri : " + uriString});
                spyObj.declareNamespace(prefix, uri);
                // A void method has no result, so its exit is written with a null result string;
                // the exception handlers below use the overloads that take the exception itself.
                String retValString = (String)null;
                exitMethodCall(logId, "declareNamespace(String prefix, String uri)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "declareNamespace(String prefix, String uri)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "declareNamespace(String prefix, String uri)", rte);
                throw rte;
            }
        } else {
            spyObj.declareNamespace(prefix, uri);
        }
    }

    /**
     * The interface method declares no XQException, so this getter and the other getters without a
     * throws clause catch only RuntimeException around the delegate call.
     */
    public String[] getNamespacePrefixes() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNamespacePrefixes()");
                String[] retVal = spyObj.getNamespacePrefixes();
                // The returned array is rendered through the String[] overload of toString, and
                // the caller receives the delegate's array itself, not a copy made here.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getNamespacePrefixes()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getNamespacePrefixes()", rte);
                throw rte;
            }
        } else {
            return spyObj.getNamespacePrefixes();
        }
    }

    public String getDefaultElementTypeNamespace() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultElementTypeNamespace()");
                // Rendering happens after the call, so a delegate that throws never reaches the
                // toString helper and the exit line carries the exception instead.
                String retVal = spyObj.getDefaultElementTypeNamespace();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getDefaultElementTypeNamespace()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDefaultElementTypeNamespace()", rte);
                throw rte;
            }
        } else {
            return spyObj.getDefaultElementTypeNamespace();
        }
    }

    public void setDefaultElementTypeNamespace(String uri) throws XQException {
        if (isLoggable()) {
            try {
                // The uri is rendered before the delegate runs, so a value the delegate refuses
                // still appears in the entry line of the failed call.
                String uriString = toString(uri);
                enterMethodCall(logId, "setDefaultElementTypeNamespace(String uri)", "uri : " + uriString);
                spyObj.setDefaultElementTypeNamespace(uri);
                String retValString = (String)null;
                exitMethodCall(logId, "setDefaultElementTypeNamespace(String uri)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setDefaultElementTypeNamespace(String uri)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setDefaultElementTypeNamespace(String uri)", rte);
                throw rte;
            }
        } else {
            spyObj.setDefaultElementTypeNamespace(uri);
        }
    }

    public String getDefaultFunctionNamespace() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultFunctionNamespace()");
                // The default function namespace is forwarded and returned unchanged; only its
                // rendered copy goes to the log.
                String retVal = spyObj.getDefaultFunctionNamespace();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getDefaultFunctionNamespace()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDefaultFunctionNamespace()", rte);
                throw rte;
            }
        } else {
            return spyObj.getDefaultFunctionNamespace();
        }
    }

    public void setDefaultFunctionNamespace(String uri) throws XQException {
        if (isLoggable()) {
            try {
                String uriString = toString(uri);
                enterMethodCall(logId, "setDefaultFunctionNamespace(String uri)", "uri : " + uriString);
                spyObj.setDefaultFunctionNamespace(uri);
                String retValString = (String)null;
                exitMethodCall(logId, "setDefaultFunctionNamespace(String uri)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setDefaultFunctionNamespace(String uri)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setDefaultFunctionNamespace(String uri)", rte);
                throw rte;
            }
        } else {
            spyObj.setDefaultFunctionNamespace(uri);
        }
    }

    /**
     * The static type is wrapped like every other returned item type. No type set gives null, which
     * passes through unwrapped.
     */
    public XQItemType getContextItemStaticType() {
        // Unlike the string getters, this method wraps its result, so on the logging path the
        // caller receives a different object from the one the delegate returned.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getContextItemStaticType()");
                XQItemType retVal = spyObj.getContextItemStaticType();
                // A null result is written as the literal text null and returned at once, so no
                // wrapper is ever built around a missing type.
                if (retVal == null) {
                    String retValString = "null";
                    exitMethodCall(logId, "getContextItemStaticType()", retValString);
                    return null;
                }
                // This spy is passed as the wrapper's logger, and the exit line renders the
                // wrapper rather than the delegate's type.
                retVal = new SpyXQItemType(this, retVal);
                String retValString = toString(retVal);
                exitMethodCall(logId, "getContextItemStaticType()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getContextItemStaticType()", rte);
                throw rte;
            }
        } else {
            // With logging off the delegate's item type is returned unwrapped, so calls on a type
            // obtained here are not logged even if logging is later switched on.
            return spyObj.getContextItemStaticType();
        }
    }

    /**
     * The type is forwarded as given; a SpyXQItemType reaches the delegate as the wrapper.
     */
    public void setContextItemStaticType(XQItemType contextItemType) throws XQException {
        if (isLoggable()) {
            try {
                String contextItemTypeString = toString(contextItemType);
                enterMethodCall(logId, "setContextItemStaticType(XQItemType contextItemType)", "contextItemType : " + contextItemTypeString);
                spyObj.setContextItemStaticType(contextItemType);
                String retValString = (String)null;
                exitMethodCall(logId, "setContextItemStaticType(XQItemType contextItemType)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setContextItemStaticType(XQItemType contextItemType)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setContextItemStaticType(XQItemType contextItemType)", rte);
                throw rte;
            }
        } else {
            // The plain path forwards the same object the logging path would, so both paths hand
            // the delegate identical arguments.
            spyObj.setContextItemStaticType(contextItemType);
        }
    }

    public String getDefaultCollation() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultCollation()");
                String retVal = spyObj.getDefaultCollation();
                // The collation is forwarded and returned as the delegate gives it; a null result
                // is rendered by the same helper as any other string.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getDefaultCollation()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDefaultCollation()", rte);
                throw rte;
            }
        } else {
            return spyObj.getDefaultCollation();
        }
    }

    public void setDefaultCollation(String uri) throws XQException {
        if (isLoggable()) {
            try {
                String uriString = toString(uri);
                enterMethodCall(logId, "setDefaultCollation(String uri)", "uri : " + uriString);
                spyObj.setDefaultCollation(uri);
                String retValString = (String)null;
                exitMethodCall(logId, "setDefaultCollation(String uri)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setDefaultCollation(String uri)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setDefaultCollation(String uri)", rte);
                throw rte;
            }
        } else {
            spyObj.setDefaultCollation(uri);
        }
    }

    public int getConstructionMode() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getConstructionMode()");
                int retVal = spyObj.getConstructionMode();
                // Construction mode goes through the general int overload of toString, unlike
                // holdability, scrollability and language type, which use their own helpers.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getConstructionMode()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getConstructionMode()", rte);
                throw rte;
            }
        } else {
            return spyObj.getConstructionMode();
        }
    }

    public void setConstructionMode(int mode) throws XQException {
        if (isLoggable()) {
            try {
                // The mode is forwarded unchecked; if the delegate rejects an unknown value, its
                // XQException is written as the exit and rethrown.
                String modeString = toString(mode);
                enterMethodCall(logId, "setConstructionMode(int mode)", "mode : " + modeString);
                spyObj.setConstructionMode(mode);
                String retValString = (String)null;
                exitMethodCall(logId, "setConstructionMode(int mode)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setConstructionMode(int mode)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setConstructionMode(int mode)", rte);
                throw rte;
            }
        } else {
            spyObj.setConstructionMode(mode);
        }
    }

    public int getOrderingMode() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getOrderingMode()");
                int retVal = spyObj.getOrderingMode();
                // Ordering mode is rendered through the general int overload of toString, the same
                // way as construction mode.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getOrderingMode()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getOrderingMode()", rte);
                throw rte;
            }
        } else {
            return spyObj.getOrderingMode();
        }
    }

    public void setOrderingMode(int mode) throws XQException {
        if (isLoggable()) {
            try {
                // The rendered mode is built before the delegate is called, so a rejected mode
                // still appears in the entry line of the failed call.
                String modeString = toString(mode);
                enterMethodCall(logId, "setOrderingMode(int mode)", "mode : " + modeString);
                spyObj.setOrderingMode(mode);
                String retValString = (String)null;
                exitMethodCall(logId, "setOrderingMode(int mode)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setOrderingMode(int mode)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setOrderingMode(int mode)", rte);
                throw rte;
            }
        } else {
            spyObj.setOrderingMode(mode);
        }
    }

    public int getDefaultOrderForEmptySequences() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDefaultOrderForEmptySequences()");
                int retVal = spyObj.getDefaultOrderForEmptySequences();
                // The order for empty sequences is rendered after the call returns, through the
                // general int overload of toString.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getDefaultOrderForEmptySequences()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDefaultOrderForEmptySequences()", rte);
                throw rte;
            }
        } else {
            return spyObj.getDefaultOrderForEmptySequences();
        }
    }

    public void setDefaultOrderForEmptySequences(int order) throws XQException {
        if (isLoggable()) {
            try {
                // The order value is forwarded as given; whether it is one of the allowed
                // constants is left to the delegate, and a refusal comes back through the
                // XQException handler below.
                String orderString = toString(order);
                enterMethodCall(logId, "setDefaultOrderForEmptySequences(int order)", "order : " + orderString);
                spyObj.setDefaultOrderForEmptySequences(order);
                String retValString = (String)null;
                exitMethodCall(logId, "setDefaultOrderForEmptySequences(int order)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setDefaultOrderForEmptySequences(int order)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setDefaultOrderForEmptySequences(int order)", rte);
                throw rte;
            }
        } else {
            spyObj.setDefaultOrderForEmptySequences(order);
        }
    }

    public int getBoundarySpacePolicy() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getBoundarySpacePolicy()");
                int retVal = spyObj.getBoundarySpacePolicy();
                // The boundary-space policy is rendered through the general int overload of
                // toString rather than by a constant-name helper.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getBoundarySpacePolicy()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getBoundarySpacePolicy()", rte);
                throw rte;
            }
        } else {
            return spyObj.getBoundarySpacePolicy();
        }
    }

    public void setBoundarySpacePolicy(int policy) throws XQException {
        if (isLoggable()) {
            try {
                // The policy is rendered first and the delegate called second, so the entry line
                // holds the value even when the delegate throws.
                String policyString = toString(policy);
                enterMethodCall(logId, "setBoundarySpacePolicy(int policy)", "policy : " + policyString);
                spyObj.setBoundarySpacePolicy(policy);
                String retValString = (String)null;
                exitMethodCall(logId, "setBoundarySpacePolicy(int policy)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setBoundarySpacePolicy(int policy)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setBoundarySpacePolicy(int policy)", rte);
                throw rte;
            }
        } else {
            spyObj.setBoundarySpacePolicy(policy);
        }
    }

    public int getCopyNamespacesModePreserve() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getCopyNamespacesModePreserve()");
                int retVal = spyObj.getCopyNamespacesModePreserve();
                // Both copy-namespaces getters follow the same shape as the other int getters and
                // catch only RuntimeException.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getCopyNamespacesModePreserve()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getCopyNamespacesModePreserve()", rte);
                throw rte;
            }
        } else {
            return spyObj.getCopyNamespacesModePreserve();
        }
    }

    public void setCopyNamespacesModePreserve(int mode) throws XQException {
        if (isLoggable()) {
            try {
                // The preserve mode is rendered before the delegate is called and forwarded
                // unchanged.
                String modeString = toString(mode);
                enterMethodCall(logId, "setCopyNamespacesModePreserve(int mode)", "mode : " + modeString);
                spyObj.setCopyNamespacesModePreserve(mode);
                String retValString = (String)null;
                exitMethodCall(logId, "setCopyNamespacesModePreserve(int mode)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setCopyNamespacesModePreserve(int mode)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setCopyNamespacesModePreserve(int mode)", rte);
                throw rte;
            }
        } else {
            spyObj.setCopyNamespacesModePreserve(mode);
        }
    }

    public int getCopyNamespacesModeInherit() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getCopyNamespacesModeInherit()");
                int retVal = spyObj.getCopyNamespacesModeInherit();
                // The inherit mode is rendered after the call through the general int overload of
                // toString.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getCopyNamespacesModeInherit()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getCopyNamespacesModeInherit()", rte);
                throw rte;
            }
        } else {
            return spyObj.getCopyNamespacesModeInherit();
        }
    }

    public void setCopyNamespacesModeInherit(int mode) throws XQException {
        if (isLoggable()) {
            try {
                // Forwarded unchanged; a value the delegate refuses surfaces as its XQException,
                // which is logged and rethrown.
                String modeString = toString(mode);
                enterMethodCall(logId, "setCopyNamespacesModeInherit(int mode)", "mode : " + modeString);
                spyObj.setCopyNamespacesModeInherit(mode);
                String retValString = (String)null;
                exitMethodCall(logId, "setCopyNamespacesModeInherit(int mode)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setCopyNamespacesModeInherit(int mode)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setCopyNamespacesModeInherit(int mode)", rte);
                throw rte;
            }
        } else {
            spyObj.setCopyNamespacesModeInherit(mode);
        }
    }

    public String getBaseURI() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getBaseURI()");
                String retVal = spyObj.getBaseURI();
                // The base URI returned by the delegate is handed back unchanged; a null is
                // rendered like any other string.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getBaseURI()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getBaseURI()", rte);
                throw rte;
            }
        } else {
            return spyObj.getBaseURI();
        }
    }

    public void setBaseURI(String baseUri) throws XQException {
        if (isLoggable()) {
            try {
                // The base URI is rendered before the delegate sees it, so the value of a rejected
                // call still appears in the log.
                String baseUriString = toString(baseUri);
                enterMethodCall(logId, "setBaseURI(String baseUri)", "baseUri : " + baseUriString);
                spyObj.setBaseURI(baseUri);
                String retValString = (String)null;
                exitMethodCall(logId, "setBaseURI(String baseUri)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setBaseURI(String baseUri)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setBaseURI(String baseUri)", rte);
                throw rte;
            }
        } else {
            spyObj.setBaseURI(baseUri);
        }
    }

    public int getBindingMode() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getBindingMode()");
                int retVal = spyObj.getBindingMode();
                // Binding mode is rendered through the general int overload of toString.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getBindingMode()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getBindingMode()", rte);
                throw rte;
            }
        } else {
            return spyObj.getBindingMode();
        }
    }

    public void setBindingMode(int bindingMode) throws XQException {
        if (isLoggable()) {
            try {
                // The binding mode is forwarded as given, with no checking here.
                String bindingModeString = toString(bindingMode);
                enterMethodCall(logId, "setBindingMode(int bindingMode)", "bindingMode : " + bindingModeString);
                spyObj.setBindingMode(bindingMode);
                String retValString = (String)null;
                exitMethodCall(logId, "setBindingMode(int bindingMode)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setBindingMode(int bindingMode)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setBindingMode(int bindingMode)", rte);
                throw rte;
            }
        } else {
            spyObj.setBindingMode(bindingMode);
        }
    }

    public int getHoldability() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getHoldability()");
                int retVal = spyObj.getHoldability();
                // The helper is applied to the returned number only for the log; the caller still
                // receives the raw int.
                String retValString = holdTypeAsString(retVal);
                exitMethodCall(logId, "getHoldability()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getHoldability()", rte);
                throw rte;
            }
        } else {
            return spyObj.getHoldability();
        }
    }

    public void setHoldability(int holdability) throws XQException {
        if (isLoggable()) {
            try {
                // Rendered by the holdability helper before the delegate runs, so the entry shows
                // the requested value even if the delegate then refuses it.
                String holdabilityString = holdTypeAsString(holdability);
                enterMethodCall(logId, "setHoldability(int holdability)", "holdability : " + holdabilityString);
                spyObj.setHoldability(holdability);
                String retValString = (String)null;
                exitMethodCall(logId, "setHoldability(int holdability)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setHoldability(int holdability)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setHoldability(int holdability)", rte);
                throw rte;
            }
        } else {
            spyObj.setHoldability(holdability);
        }
    }

    public int getQueryLanguageTypeAndVersion() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getQueryLanguageTypeAndVersion()");
                int retVal = spyObj.getQueryLanguageTypeAndVersion();
                // The language helper renders the returned number for the log only; the int
                // returned to the caller is unchanged.
                String retValString = langTypeAsString(retVal);
                exitMethodCall(logId, "getQueryLanguageTypeAndVersion()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getQueryLanguageTypeAndVersion()", rte);
                throw rte;
            }
        } else {
            return spyObj.getQueryLanguageTypeAndVersion();
        }
    }

    public void setQueryLanguageTypeAndVersion(int langtype) throws XQException {
        if (isLoggable()) {
            try {
                // The same helper renders the requested value before the call, so getter and
                // setter lines for the language show matching text for the same number.
                String langtypeString = langTypeAsString(langtype);
                enterMethodCall(logId, "setQueryLanguageTypeAndVersion(int langtype)", "langtype : " + langtypeString);
                spyObj.setQueryLanguageTypeAndVersion(langtype);
                String retValString = (String)null;
                exitMethodCall(logId, "setQueryLanguageTypeAndVersion(int langtype)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setQueryLanguageTypeAndVersion(int langtype)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setQueryLanguageTypeAndVersion(int langtype)", rte);
                throw rte;
            }
        } else {
            spyObj.setQueryLanguageTypeAndVersion(langtype);
        }
    }

    public int getScrollability() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getScrollability()");
                int retVal = spyObj.getScrollability();
                // Scrollability is rendered through its own helper, and the raw int goes back to
                // the caller unchanged.
                String retValString = scrollTypeAsString(retVal);
                exitMethodCall(logId, "getScrollability()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getScrollability()", rte);
                throw rte;
            }
        } else {
            return spyObj.getScrollability();
        }
    }

    public void setScrollability(int scrollability) throws XQException {
        if (isLoggable()) {
            try {
                // Rendered before the delegate call so the requested scrollability appears in the
                // entry line even when setting it fails.
                String scrollabilityString = scrollTypeAsString(scrollability);
                enterMethodCall(logId, "setScrollability(int scrollability)", "scrollability : " + scrollabilityString);
                spyObj.setScrollability(scrollability);
                String retValString = (String)null;
                exitMethodCall(logId, "setScrollability(int scrollability)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setScrollability(int scrollability)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setScrollability(int scrollability)", rte);
                throw rte;
            }
        } else {
            spyObj.setScrollability(scrollability);
        }
    }

    public int getQueryTimeout() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getQueryTimeout()");
                int retVal = spyObj.getQueryTimeout();
                // The timeout is rendered through the general int overload of toString and
                // returned as the delegate reports it.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getQueryTimeout()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getQueryTimeout()", rte);
                throw rte;
            }
        } else {
            return spyObj.getQueryTimeout();
        }
    }

    public void setQueryTimeout(int seconds) throws XQException {
        if (isLoggable()) {
            try {
                // The seconds value is forwarded unchecked; zero, negative or very large values
                // are left for the delegate to accept or reject.
                String secondsString = toString(seconds);
                enterMethodCall(logId, "setQueryTimeout(int seconds)", "seconds : " + secondsString);
                spyObj.setQueryTimeout(seconds);
                String retValString = (String)null;
                exitMethodCall(logId, "setQueryTimeout(int seconds)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setQueryTimeout(int seconds)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setQueryTimeout(int seconds)", rte);
                throw rte;
            }
        } else {
            spyObj.setQueryTimeout(seconds);
        }
    }

    /**
     * The ExtStaticContext method is never logged, like the other extension methods of the spy
     * wrappers. The cast requires the wrapped context to implement ExtStaticContext; otherwise it
     * throws ClassCastException.
     */
    public synchronized String getOption(QName key) throws XQException {
        // The cast happens on every call, so a delegate that lacks ExtStaticContext is not caught
        // at construction and fails only when getOption is first used. The method is synchronized
        // on this spy, so concurrent getOption calls on one wrapper run one at a time, while the
        // other methods here take no lock.
        return ((ExtStaticContext)this.spyObj).getOption(key);
    }

    /**
     * Final, and returns only the id, so rendering this spy in a log never calls into the
     * delegate.
     */
    public final String toString() {
        // Reads only the final id field, so the result is the same for the whole life of the spy
        // and needs no lock.
        return logId;
    }
}
