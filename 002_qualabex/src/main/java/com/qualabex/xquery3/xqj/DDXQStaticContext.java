/*
 * Holds the XQJ static-context settings of a query (modes, namespace bindings, default URIs,
 * options) in a container that several DDXQStaticContext objects can share, and converts them to
 * and from the engine's StaticContext. A context is built either from an engine StaticContext
 * through initFromStaticContext, or from another XQStaticContext; when that source is a
 * DDXQStaticContext, its container is shared and its reference count raised. Every public setter
 * first calls startUpdate, which copies the container when its count is above 1, so a change made
 * through one context does not show in the others that share the old container. Getters and
 * setters lock this object, and copyToInternalContext writes the stored values back into an engine
 * StaticContext.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.OptionDecls;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.BoundarySpaceDecl;
import com.qualabex.xquery.expr.ConstructionDecl;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.OrderingModeDecl;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.ObjectUtility;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.ExtStaticContext;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQStaticContext;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Provide a thread-safe implementation of XQStaticContext.
 */
class DDXQStaticContext implements XQStaticContext,ExtStaticContext {
    
    /**
     * The container may be shared with other contexts. It is read and replaced only under this
     * object's lock, except in equals.
     */
    private StaticContextContainer _container;
    
    /**
     * This class contains all relevant data of this static context.
     * It is able to update the values of the object via copy on update, i.e.
     * - reference counting to manage the sharing of the container between static contexts
     * - if setters of DDXQStaticContext are called, they check for counter > 1. In that case
     *   the data will be copied and the new instance assigned to the field of the updated object.
     * This class is a private static one to allow access to fields.
     * DO NOT RAISE THE VISIBILITY OF ANY PROPERTY TO KEEP THE PRINCIPLE OF INFORMATION HIDING.
     */
    private static class StaticContextContainer {
        
        /**
         * May be null, for example when the engine module defaults carry no base URI; getBaseURI
         * then answers with the working directory instead of null.
         */
        private String baseURI;
        /**
         * Only 0 and 1 pass validateBindingMode; every other value is refused, whatever
         * ddxqSupport is.
         */
        private int bindingMode;                                    // 0 immediate, 1 deferred
        private int bounderySpacePolicy;                            // 1 preserve, 2 strip
        private int constructionMode;                               // 1 preserve, 2 strip
        /**
         * Null when the engine context has no context item type; copyToInternalContext casts a
         * non-null value to DDXQItemType to reach its engine XQType.
         */
        private XQItemType contextItemType;
        private int copyNamespaceModeInherit;                       // 1 inherit, 2 no-inherit
        private int copyNamespaceModePreserve;                      // 1 preserve, 2 no-preserve
        private String defaultCollation;
        /**
         * Kept as "" instead of null: initFromStaticContext maps a null from the engine to "", and
         * copyToInternalContext maps "" back to null, so the engine sees null for no namespace.
         */
        private String defaultElementTypeNamespace;
        /**
         * Follows the same "" for null rule as defaultElementTypeNamespace.
         */
        private String defaultFunctionNamespace;
        private int defaultOrderForEmptySequences;                  // 1 empty-greatest, 2 empty least
        /**
         * Value 2 is refused by validateHoldability only when ddxqSupport is true, so it can be
         * set through the public setter but not carried over by the copying constructor.
         */
        private int holdability;                                    // 1 hold_cursors_over_commit, 2 close_cursors_at_commit
        private int ordeningMode;                                   // 1 ordered, 2 unordered
        private int queryLanguageTypeAndVersion;                    // 1 XQuery 1.0, 2 XQueryX 1.0
        /**
         * Zero or more, as checked by validateQueryTimeout; initFromStaticContext starts it at 0.
         */
        private int queryTimeout;
        private int scrollability;                                  // 1 forward only, 2 scrollable
        /**
         * validateUpdatability accepts 1 and nothing else, so a source context reporting any other
         * value cannot be copied.
         */
        private int updatability;                                   // 1 read only
        
        /**
         * Number of DDXQStaticContext objects that took this container; both constructors set it
         * to 1 and the sharing constructor of DDXQStaticContext raises it. The container setters
         * assert it is 1, which startUpdate ensures before they run.
         */
        private int referenceCount;
        private HashMap namespaces = new HashMap();                 // key of type String (prefix), value of type String (URI)
        /**
         * Filled only by copyFromStaticContext and read by getOption; a later declaration with the
         * same QName replaces the earlier value.
         */
        private HashMap options = new HashMap();                    // key of type QName, value of type String
        
        /**
         * A fresh container owned by one context; all int fields start at 0 until
         * initFromStaticContext or the setters fill them.
         */
        private StaticContextContainer() {
            this.referenceCount = 1;
        }
        
        /**
         * Copy all values from the parameter to this model.
         * The reference counting is not copied, it is set to 1.
         * This methods operates under the assumption, that the parameter is a thread safe instance of the
         * StaticContextContainer and therefore does not plan for synchronization of the values.
         */
        private StaticContextContainer(StaticContextContainer sc) {
            // The copy belongs to the single context that asked for it, so counting restarts at 1
            // rather than taking over the shared count.
            this.referenceCount = 1;
            this.baseURI = sc.baseURI;
            this.bindingMode = sc.bindingMode;
            this.bounderySpacePolicy = sc.bounderySpacePolicy;
            this.constructionMode = sc.constructionMode;
            this.contextItemType = sc.contextItemType;
            this.copyNamespaceModeInherit = sc.copyNamespaceModeInherit;
            this.copyNamespaceModePreserve = sc.copyNamespaceModePreserve;
            this.defaultCollation = sc.defaultCollation;
            this.defaultElementTypeNamespace = sc.defaultElementTypeNamespace;
            this.defaultFunctionNamespace = sc.defaultFunctionNamespace;
            this.defaultOrderForEmptySequences = sc.defaultOrderForEmptySequences;
            this.holdability = sc.holdability;
            this.ordeningMode = sc.ordeningMode;
            this.queryLanguageTypeAndVersion = sc.queryLanguageTypeAndVersion;
            this.queryTimeout = sc.queryTimeout;
            this.scrollability = sc.scrollability;
            this.updatability = sc.updatability;
            
            // Both maps are cloned so later puts and removes on the copy leave the shared
            // container's maps untouched; HashMap.clone is shallow, which suffices because the
            // keys and values are String and QName objects, which are immutable.
            this.namespaces = (HashMap)sc.namespaces.clone();
            this.options = (HashMap)sc.options.clone();
        }
        
        /**
         * Pattern shared by every set method of the container: assert exclusive ownership,
         * validate, then store, so a refused value leaves the previous value in place.
         */
        private void setBindingMode(int value, boolean ddxqSupport) throws XQException {
            assert this.referenceCount == 1;
            validateBindingMode(value, ddxqSupport);
            this.bindingMode = value;
        }
        
        /**
         * Accepts 0 and 1; the ddxqSupport flag plays no part in this check.
         */
        private void validateBindingMode(int value, boolean ddxqSupport) throws XQException {
            switch(value) {
                case 0:
                case 1:
                    break;                    
                default:
                    throw Util.createXQException("XQJ0054");
            }
        }
        
        private void setHoldability(int value, boolean ddxqSupport) throws XQException {
            assert this.referenceCount == 1;
            validateHoldability(value, ddxqSupport);
            this.holdability = value;
        }
        
        /**
         * Accepts 1 always and 2 only when ddxqSupport is false. The public setters pass false and
         * the copying constructor passes true, so after setHoldability(2) succeeds, building a new
         * DDXQStaticContext from this one fails, because validate(true) runs this check again and
         * refuses 2.
         */
        private void validateHoldability(int value, boolean ddxqSupport) throws XQException {
            switch(value) {
                case 1:
                    break;
                case 2:
                    if(ddxqSupport) {
                        throw Util.createXQException("XQJ0002");
                    }
                    break;
                default:
                    throw Util.createXQException("XQJ0039");
            }
        }
        
        private void setQueryLanguageTypeAndVersion(int value, boolean ddxqSupport) throws XQException {
            assert this.referenceCount == 1;
            validateQueryLanguageTypeAndVersion(value, ddxqSupport);
            this.queryLanguageTypeAndVersion = value;
        }
        
        /**
         * With ddxqSupport true only 1 is accepted: 2 and negative values raise one code, other
         * non-negative values another; for example 3 is not negative and so raises XQJ0000. With
         * ddxqSupport false, 1 and 2 pass and any other non-negative value raises XQJ0040.
         */
        private void validateQueryLanguageTypeAndVersion(int value, boolean ddxqSupport) throws XQException {
            switch(value) {
                case 1:
                    break;
                case 2:
                    if(ddxqSupport) {
                        throw Util.createXQException("XQJ0003");
                    }
                    break;                    
                default:
                    if(ddxqSupport) {
                        if(value < 0) {
                            throw Util.createXQException("XQJ0003");
                        }
                        throw Util.createXQException("XQJ0000");
                    } else {
                        if(value >= 0) {
                            throw Util.createXQException("XQJ0040");
                        }
                    }
            }
        }
        
        private void setQueryTimeout(int value, boolean ddxqSupport) throws XQException {
            assert this.referenceCount == 1;
            validateQueryTimeout(value, ddxqSupport);
            this.queryTimeout = value;
        }
        
        /**
         * Zero passes, as does any positive value; for example -1 is refused with XQJ0056 and the
         * field keeps its old value.
         */
        private void validateQueryTimeout(int value, boolean ddxqSupport) throws XQException {
            if(value < 0) {
                throw Util.createXQException("XQJ0056");
            }
        }
        
        private void setScrollability(int value, boolean ddxqSupport) throws XQException {
            assert this.referenceCount == 1;
            validateScrollability(value, ddxqSupport);
            this.scrollability = value;
        }
        
        /**
         * Accepts the two values listed in the field comment; ddxqSupport does not change the
         * result.
         */
        private void validateScrollability(int value, boolean ddxqSupport) throws XQException {
            switch(value) {
                case 1:
                    break;
                case 2:
                    break;     
                default:
                    throw Util.createXQException("XQJ0041");
            }
        }
        
        private void setUpdatability(int value, boolean ddxqSupport) throws XQException {
            assert this.referenceCount == 1;
            validateUpdatability(value, ddxqSupport);
            this.updatability = value;
        }
            
        /**
         * A single accepted value; ddxqSupport is not consulted.
         */
        private void validateUpdatability(int value, boolean ddxqSupport) throws XQException {
            switch(value) {
                case 1:
                    break;
                default:
                    throw Util.createXQException("XQJ0042");
            }
        }
        
        private void setBoundarySpacePolicy(int value, boolean ddxqSupport) throws XQException {
            assert this.referenceCount == 1;
            validateBoundarySpacePolicy(value, ddxqSupport);
            this.bounderySpacePolicy = value;
        }
        
        /**
         * This check and the three validators below accept exactly 1 and 2, each with its own
         * error code, and ignore ddxqSupport.
         */
        private void validateBoundarySpacePolicy(int value, boolean ddxqSupport) throws XQException {
            switch(value) {
                case 1:
                case 2:
                    break;
                default:
                    throw Util.createXQException("XQJ0052");
            }
        }
        
        private void setConstructionMode(int value, boolean ddxqSupport) throws XQException {
            assert this.referenceCount == 1;
            validateConstructionMode(value, ddxqSupport);
            this.constructionMode = value;
        }
        
        private void validateConstructionMode(int value, boolean ddxqSupport) throws XQException {
            switch(value) {
                case 1:
                case 2:
                    break;
                default:
                    throw Util.createXQException("XQJ0050");
            }
        }
        
        private void setCopyNamespacesModeInherit(int value, boolean ddxqSupport) throws XQException {
            assert this.referenceCount == 1;
            validateCopyNamespacesModeInherit(value, ddxqSupport);
            this.copyNamespaceModeInherit = value;
        }
        
        private void validateCopyNamespacesModeInherit(int value, boolean ddxqSupport) throws XQException {
            switch(value) {
                case 1:
                case 2:
                    break;
                default:
                    throw Util.createXQException("XQJ0048");
            }
        }
        private void setCopyNamespacesModePreserve(int value, boolean ddxqSupport) throws XQException {
            assert this.referenceCount == 1;
            validateCopyNamespacesModePreserve(value, ddxqSupport);
            this.copyNamespaceModePreserve = value;
        }
        
        private void validateCopyNamespacesModePreserve(int value, boolean ddxqSupport) throws XQException {
            switch(value) {
                case 1:
                case 2:
                    break;
                default:
                    throw Util.createXQException("XQJ0084");
            }
        }
        
        /**
         * Re-checks every int setting except defaultOrderForEmptySequences and ordeningMode under
         * the given ddxqSupport rules. The sharing constructor calls it with true before taking a
         * container, so a container holding a value only the public setters allow, such as
         * holdability 2, is refused there.
         */
        private void validate(boolean ddxqSupport) throws XQException {
            validateBindingMode(this.bindingMode, ddxqSupport);
            validateHoldability(this.holdability, ddxqSupport);
            validateQueryLanguageTypeAndVersion(this.queryLanguageTypeAndVersion, ddxqSupport);
            validateQueryTimeout(this.queryTimeout, ddxqSupport);
            validateScrollability(this.scrollability, ddxqSupport);
            validateUpdatability(this.updatability, ddxqSupport);
            validateBoundarySpacePolicy(this.bounderySpacePolicy, ddxqSupport);
            validateConstructionMode(this.constructionMode, ddxqSupport);
            validateCopyNamespacesModeInherit(this.copyNamespaceModeInherit, ddxqSupport);
            validateCopyNamespacesModePreserve(this.copyNamespaceModePreserve, ddxqSupport);
        }
        
        /**
         * Merges rather than replaces: options already in the map stay unless a declaration has
         * the same QName, and the base URI changes only when a main module exists; otherwise the
         * earlier value is kept.
         */
        private void copyFromStaticContext(StaticContext sc) {
            // Options
            OptionDecls optionDecls = sc.getOptionDecls();
            if(optionDecls != null) {
                Iterator it = optionDecls.getAllOptionDecls();
                while(it.hasNext()) {
                    OptionDecl option = (OptionDecl)it.next();
                    // Option names are turned into javax.xml.namespace.QName keys so getOption can
                    // find them with the QName its caller passes.
                    QName qName = Util.createQName(option.getName());
                    String oVal = option.getValue();
                    this.options.put(qName,oVal);
                }
            }
            
            // copy the base URI of the main module
            ModuleStaticContext module = sc.getMainModule();
            if(module != null) {
                this.baseURI = sc.getMainModule().getBaseURI();
            }
        }
        
        /**
         * Fills a new, unshared container from an engine context: fixed XQJ defaults for settings
         * the engine does not hold, engine constants mapped to this class's codes for the module
         * settings, and finally copyFromStaticContext for options and the main module base URI.
         */
        private void initFromStaticContext(StaticContext sc) {
            assert this.referenceCount == 1;
            // initialize defaults of XQStaticContext
            this.bindingMode = 0;
            this.scrollability = 1;
            this.updatability = 1;
            this.queryTimeout = 0;
            this.holdability = 1;
            this.queryLanguageTypeAndVersion = 1;
            
            StaticContext.ModuleProperties moduleProperties = sc.getModuleDefaults();
            this.baseURI = moduleProperties.getBaseURI();
            
            // Engine constants map to the 1/2 codes of the field comments; an unknown constant
            // trips the assertion when assertions are enabled, and otherwise leaves the field at
            // 0, which validateBoundarySpacePolicy would later refuse.
            int value = moduleProperties.getBoundarySpacePolicy();
            switch(value) {
            case BoundarySpaceDecl.PRESERVE:
                this.bounderySpacePolicy = 1;
                break;
            case BoundarySpaceDecl.STRIP:
                this.bounderySpacePolicy = 2;
                break;
            default:
                // unknown value
                assert false;
                break;
            }
            
            value = moduleProperties.getConstructionMode();
            switch(value) {
            case ConstructionDecl.PRESERVE:
                this.constructionMode = 1;
                break;
            case ConstructionDecl.STRIP:
                this.constructionMode = 2;
                break;
            default:
                // unknown value
                assert false;
                break;
            }
            
            // The engine type is wrapped in a DDXQItemType so copyToInternalContext can unwrap it
            // again through getXQType.
            if(sc.getContextItemType()!= null){
                this.contextItemType= new DDXQItemType(sc.getContextItemType());
            }
            else{
                    this.contextItemType=null;
            }
            
            if(moduleProperties.isCopyNamespacesInheritModeEnabled()) {
                this.copyNamespaceModeInherit = 1;
            } else {
                this.copyNamespaceModeInherit = 2;
            }
            
            if(moduleProperties.isCopyNamespacesPreserveModeEnabled()) {
                this.copyNamespaceModePreserve = 1;
            } else {
                this.copyNamespaceModePreserve = 2;
            }
            
            this.defaultCollation = moduleProperties.getDefaultCollation();
            this.defaultElementTypeNamespace = moduleProperties.getDefaultElementTypeNamespace();
            // The null-to-"" step lets copyToInternalContext call length() on the value; its
            // reverse mapping turns "" back into null.
            this.defaultElementTypeNamespace =(this.defaultElementTypeNamespace == null) ? "" : this.defaultElementTypeNamespace;
            
            this.defaultFunctionNamespace = moduleProperties.getDefaultFunctionNamespace();
            this.defaultFunctionNamespace =(this.defaultFunctionNamespace == null) ? "" : this.defaultFunctionNamespace;
            
            value = moduleProperties.getDefaultEmptyOrder();
            switch(value) {
            case OrderSpec.GREATEST:
                this.defaultOrderForEmptySequences = 1;
                break;
            case OrderSpec.LEAST:
                this.defaultOrderForEmptySequences = 2;
                break;
            default:
                // unknown value
                assert false;
                break;
            }
            
            // Each listed prefix is stored together with the URI the module properties resolve for
            // it, so getNamespacePrefixes and getNamespaceURI later answer from this map alone.
            Iterator iterator = moduleProperties.getNamespacePrefixes(true,false);
            while(iterator.hasNext()) {
                String prefix = (String)iterator.next();
                String uri = moduleProperties.getNamespaceURI(prefix);
                this.namespaces.put(prefix,uri);
            }
            
            value = moduleProperties.getOrderingMode();
            switch(value) {
            case OrderingModeDecl.ORDERED:
                this.ordeningMode = 1;
                break;
            case OrderingModeDecl.UNORDERED:
                this.ordeningMode = 2;
                break;
            default:
                // unknown value
                assert false;
                break;
            }
            
            // Runs last so that the main module's base URI, when a main module exists, replaces
            // the module default base URI read above.
            copyFromStaticContext(sc);
        }
    }
    
    // This method will allways initialize the container with given parameter value.
    // No synchronization is required at this point, because this static context is created
    // while an object is created with the calling thread.
    DDXQStaticContext(StaticContext sc) {
        this._container = new StaticContextContainer();
        this._container.initFromStaticContext(sc);
    }

    // This method will allways initialize the container with given parameter value.
    // No synchronization on this object is required at this point, because this static context is created
    // while an object is created with the calling thread.
    DDXQStaticContext(XQStaticContext staticContext) throws XQException {
        
        // if the parameter is an instance of DDXQStaticContext of this driver, we have the easy case
        // and share its container.
        // If it is an instance of another XQJ impl., then it should have the minimal set of data of a
        //  valid XQJ StaticContext, therefore we peek all the information from the instance.
        if(staticContext instanceof DDXQStaticContext) {
            // Locks the source rather than this object, because the source's container field is
            // read and that container's count is changed; the source's setters hold the same lock,
            // so they cannot swap its container in the middle of this step.
            synchronized(staticContext) {
                this._container = ((DDXQStaticContext)staticContext)._container;
                // Validation comes before the count is raised, so a refused container leaves the
                // source's count unchanged and no new context is created.
                this._container.validate(true);
                // From here both contexts hold the container with a count of at least 2, so the
                // first setter call on either of them copies it in startUpdate.
                this._container.referenceCount++;
            }
        } else {
            // A foreign implementation is read value by value; the container setters get
            // ddxqSupport true, so for example a holdability of 2 or a language value of 2 is
            // refused.
            this._container = new StaticContextContainer();
            this._container.setBindingMode(staticContext.getBindingMode(), true);
            this._container.setScrollability(staticContext.getScrollability(),true);
            this._container.setUpdatability(staticContext.getUpdatability(),true);
            this._container.setQueryTimeout(staticContext.getQueryTimeout(),true);
            this._container.setHoldability(staticContext.getHoldability(),true);
            this._container.setQueryLanguageTypeAndVersion(staticContext.getQueryLanguageTypeAndVersion(),true);
            
            // The remaining values go through this object's public setters; their startUpdate call
            // copies nothing, because the new container is counted 1.
            setBaseURI(staticContext.getBaseURI());
            // The item type is first passed through DDXQItemType.createDDXQItemType, since
            // copyToInternalContext later casts the stored value to DDXQItemType.
            this.setContextItemStaticType(DDXQItemType.createDDXQItemType(staticContext.getContextItemStaticType()));
            this._container.setBoundarySpacePolicy(staticContext.getBoundarySpacePolicy(),true);
            this._container.setConstructionMode(staticContext.getConstructionMode(),true);
            this._container.setCopyNamespacesModeInherit(staticContext.getCopyNamespacesModeInherit(),true);
            this._container.setCopyNamespacesModePreserve(staticContext.getCopyNamespacesModePreserve(),true);
            setDefaultCollation(staticContext.getDefaultCollation());
            setDefaultElementTypeNamespace(staticContext.getDefaultElementTypeNamespace());
            setDefaultFunctionNamespace(staticContext.getDefaultFunctionNamespace());
            // Empty-sequence order and ordering mode are checked inside the public setters, not by
            // the container, so ddxqSupport has no effect on them.
            setDefaultOrderForEmptySequences(staticContext.getDefaultOrderForEmptySequences());
            setOrderingMode(staticContext.getOrderingMode());
            
            // A null prefix array adds no bindings; declareNamespace drops any prefix whose URI is
            // empty, so such a prefix does not appear in this context.
            String [] prefixes = staticContext.getNamespacePrefixes();
            if (prefixes!=null) {
                for(int ix = 0; ix<prefixes.length; ix++) {
                    this.declareNamespace(prefixes[ix],staticContext.getNamespaceURI(prefixes[ix]));
                }
            }
        }
    }
    
    /**
     * Copy-on-write step that every mutating method runs while holding this object's lock. With a
     * count above 1 the container is also held by another context, so this object switches to its
     * own copy counted 1, and the other holders keep reading the unchanged original. For example,
     * after new DDXQStaticContext(a) gives b the same container (count 2), b.setQueryTimeout(5)
     * makes b copy it first, so a still reports its old timeout.
     */
    private void startUpdate() {
        // if reference count is greater than 1 this data structure
        // is shared with at least one other static context, which
        // may be used by different threads.
        if(this._container.referenceCount > 1) {
            // make a copy to allow that an other thread reads the old
            // set values at the same time
            StaticContextContainer originalContainer = this._container;
            this._container = new StaticContextContainer(originalContainer);
        }
        assert this._container.referenceCount == 1;
    }
    
    /**
     * This method copies all the values to the given staticContext.
     */
    synchronized void copyToInternalContext(StaticContext staticContext) throws XQException {
        // Writes each stored setting into the engine context, mapping the 1/2 codes back to engine
        // constants; a null item type clears the engine's context item type, and a non-null one
        // must be a DDXQItemType for the cast to succeed.
        if(this._container.contextItemType != null){
            staticContext.setContextItemType(((DDXQItemType)this._container.contextItemType).getXQType());
        }
        else{
            staticContext.setContextItemType(null);
        }
        // copy the moduleProperties
        StaticContext.ModuleProperties moduleProperties = staticContext.getModuleDefaults();
        moduleProperties.setBaseURI(this._container.baseURI);
        
        switch(this._container.bounderySpacePolicy) {
        case 1:
            moduleProperties.setBoundarySpacePolicy(BoundarySpaceDecl.PRESERVE);
            break;
        case 2:
            moduleProperties.setBoundarySpacePolicy(BoundarySpaceDecl.STRIP);
            break;
        default:
            // unknown value
            assert false;
            break;
        }
        
        switch(this._container.constructionMode) {
        case 1:
            moduleProperties.setConstructionMode(ConstructionDecl.PRESERVE);
            break;
        case 2:
            moduleProperties.setConstructionMode(ConstructionDecl.STRIP);
            break;
        default:
            // unknown value
            assert false;
            break;
        }
        
        // Any code other than 1 maps to false, so 2 and an unset 0 both mean no inheriting; the
        // preserve mode below follows the same rule.
        if(this._container.copyNamespaceModeInherit == 1) {
            moduleProperties.setCopyNamespacesInheritMode(true);
        } else {
            moduleProperties.setCopyNamespacesInheritMode(false);
        }
        if(this._container.copyNamespaceModePreserve == 1) {
            moduleProperties.setCopyNamespacesPreserveMode(true);
        } else {
            moduleProperties.setCopyNamespacesPreserveMode(false);
        }

        moduleProperties.setDefaultCollation(this._container.defaultCollation);
        
        // Language module function and element namespace
        
        String uri = (this._container.defaultElementTypeNamespace.length() == 0) ? null : this._container.defaultElementTypeNamespace;
        // An empty string, the stored form of no namespace, becomes null for the engine, the
        // reverse of the mapping in initFromStaticContext.
        moduleProperties.setDefaultElementTypeNamespace(2, uri);
        uri = (this._container.defaultFunctionNamespace.length() == 0) ? null : this._container.defaultFunctionNamespace;
        moduleProperties.setDefaultFunctionNamespace(2, uri);
        
        switch(this._container.defaultOrderForEmptySequences) {
        case 1:
            moduleProperties.setDefaultEmptyOrder(OrderSpec.GREATEST);
            break;
        case 2:
            moduleProperties.setDefaultEmptyOrder(OrderSpec.LEAST);
            break;
        default:
            // unknown value
            assert false;
            break;
        }
        
        // Each stored prefix is added with an empty URI turned into null; an XQueryException from
        // the engine is rethrown as an XQException, and the settings already written before it
        // stay in the engine context.
        try {
            Iterator iter = this._container.namespaces.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                String prefix = (String)entry.getKey();
                uri = (String)entry.getValue();
                uri = (uri.length()==0) ? null : uri;
                moduleProperties.addNamespace(2, prefix, uri);
            }
        } catch(XQueryException xe) {
            throw Util.createXQException(xe, null);
        }
        
        switch(this._container.ordeningMode) {
        case 1:
            moduleProperties.setOrderingMode(OrderingModeDecl.ORDERED);
            break;
        case 2:
            moduleProperties.setOrderingMode(OrderingModeDecl.UNORDERED);
            break;
        default:
            // unknown value
            assert false;
            break;
        }
    }
    
    /**
     * A null base URI is reported as the normalized URI of the working directory; for example with
     * working directory /work, File(".").toURI() gives file:/work/./ and normalize turns it into
     * file:/work/. The stored value stays null.
     */
    public synchronized String getBaseURI(){
        if(this._container.baseURI == null){
            // default to the current working directory
            return new File(".").toURI().normalize().toString();
        }
        return this._container.baseURI;
    }

    
    public synchronized int getBindingMode() {
        return this._container.bindingMode;
    }

    public synchronized int getBoundarySpacePolicy() {
        return this._container.bounderySpacePolicy;
    }

    public synchronized int getConstructionMode() {
        return this._container.constructionMode;
    }

    /**
     * Returns the stored object itself, so contexts that share a container hand out the same item
     * type instance.
     */
    public synchronized XQItemType getContextItemStaticType() {
        return this._container.contextItemType;
    }

    public synchronized int getCopyNamespacesModeInherit() {
        return this._container.copyNamespaceModeInherit;
    }

    public synchronized int getCopyNamespacesModePreserve() {
        return this._container.copyNamespaceModePreserve;
    }

    public synchronized String getDefaultCollation() {
        return this._container.defaultCollation;
    }

    public synchronized String getDefaultElementTypeNamespace() {
        return this._container.defaultElementTypeNamespace;
    }

    public synchronized String getDefaultFunctionNamespace() {
        return this._container.defaultFunctionNamespace;
    }

    public synchronized int getDefaultOrderForEmptySequences() {
        return this._container.defaultOrderForEmptySequences;
    }

    public synchronized int getHoldability() {
        return this._container.holdability;
    }
    
    /**
     * Method is implemented blocking.
     */
    public synchronized String [] getNamespacePrefixes() {
        // A new array sized to the map is filled in HashMap iteration order, so the order can
        // change after updates; an empty map gives a zero-length array, not null.
        Set keySet = this._container.namespaces.keySet();
        String [] prefixes = new String[keySet.size()];
        Iterator iterator = keySet.iterator();
        int ix = 0;
        while(iterator.hasNext()) {
            prefixes[ix++] = (String)iterator.next();
        }
        return prefixes;
    }

    /**
     * An unknown prefix raises an exception carrying the prefix instead of returning null; equals
     * counts on this to detect a prefix bound in only one of two contexts.
     */
    public synchronized String getNamespaceURI(String prefix) throws XQException{
        Util.checkNullParam(prefix);
        String uri = (String)this._container.namespaces.get(prefix);
        if(uri == null) {
            throw Util.createXQException("XQJ0027",new Object[] {prefix});
        }
        return uri;
    }

    public synchronized int getOrderingMode() {
        return this._container.ordeningMode;
    }

    public synchronized int getQueryLanguageTypeAndVersion() {
        return this._container.queryLanguageTypeAndVersion;
    }
    
    public synchronized int getQueryTimeout() {
        return this._container.queryTimeout;
    }

    public synchronized int getScrollability() {
        return this._container.scrollability;
    }

    public synchronized int getUpdatability() {
        return this._container.updatability;
    }

    /**
     * Copies the option declarations and the main module base URI from the given parameter.
     */
    synchronized void setInternalStaticContext(StaticContext sc) {
        assert sc != null;
        // Copies first if the container is shared, so options merged from sc do not appear in
        // contexts still holding the old container; existing options are only overwritten, never
        // removed.
        startUpdate();
        _container.copyFromStaticContext(sc);
    }
    
    public synchronized void declareNamespace(String prefix, String uri) throws XQException {
        Util.checkNullParam(prefix);
        Util.checkNullParam(uri);
        
        startUpdate();
        // An empty URI removes the binding instead of storing it, after which getNamespaceURI
        // throws for that prefix.
        if(uri.equals("")) {
            this._container.namespaces.remove(prefix);
        } else {
            this._container.namespaces.put(prefix,uri);
        }
    }

    public synchronized void setBaseURI(String baseUri) throws XQException {
        Util.checkNullParam(baseUri);
        startUpdate();
        this._container.baseURI = baseUri;
    }

    /**
     * The int setters below share one shape: copy if shared, then let the container validate with
     * ddxqSupport false and store. startUpdate runs before validation, so a refused value can
     * still leave this object on a fresh copy that holds the old values.
     */
    public synchronized void setBindingMode(int bindingMode) throws XQException {
        startUpdate();
        _container.setBindingMode(bindingMode, false);
    }

    public synchronized void setBoundarySpacePolicy(int policy) throws XQException {
        startUpdate();
        _container.setBoundarySpacePolicy(policy, false);
    }

    public synchronized void setConstructionMode(int mode) throws XQException {
        startUpdate();
        _container.setConstructionMode(mode, false);
    }

    /**
     * No check is made here; a null type is stored and later clears the engine's context item type
     * in copyToInternalContext.
     */
    public synchronized void setContextItemStaticType(XQItemType contextItemType) {
        startUpdate();
        this._container.contextItemType = contextItemType;
    }

    public synchronized void setCopyNamespacesModeInherit(int mode) throws XQException {
        startUpdate();
        _container.setCopyNamespacesModeInherit(mode, false);
    }

    public synchronized void setCopyNamespacesModePreserve(int mode) throws XQException {
        startUpdate();
        _container.setCopyNamespacesModePreserve(mode, false);
    }

    public synchronized void setDefaultCollation(String uri) throws XQException {
        Util.checkNullParam(uri);
        startUpdate();
        this._container.defaultCollation = uri;
    }

    public synchronized void setDefaultElementTypeNamespace(String uri) throws XQException {
        Util.checkNullParam(uri);
        startUpdate();
        this._container.defaultElementTypeNamespace = uri;
    }

    public synchronized void setDefaultFunctionNamespace(String uri) throws XQException {
        Util.checkNullParam(uri);
        startUpdate();
        this._container.defaultFunctionNamespace = uri;
    }

    /**
     * Validated here rather than in the container, and not part of validate, so this value is not
     * checked again when another context shares the container.
     */
    public synchronized void setDefaultOrderForEmptySequences(int order) throws XQException {
        startUpdate();
        switch(order) {
        case 1:
        case 2:
            this._container.defaultOrderForEmptySequences =  order;
            break;
        default:
            throw Util.createXQException("XQJ0046");
        }
    }

    public synchronized void setHoldability(int holdability) throws XQException {
        startUpdate();
        _container.setHoldability(holdability,false);
    }

    public synchronized void setOrderingMode(int mode) throws XQException {
        startUpdate();
        switch(mode) {
        case 1:
        case 2:
            this._container.ordeningMode = mode;
            break;
        default:
            throw Util.createXQException("XQJ0044");
        }
    }

    public synchronized void setQueryLanguageTypeAndVersion(int langType) throws XQException {
        startUpdate();
        _container.setQueryLanguageTypeAndVersion(langType, false);
    }

    /**
     * For example 30 is stored, while -1 is refused by validateQueryTimeout before anything is
     * stored.
     */
    public synchronized void setQueryTimeout(int seconds) throws XQException {
        startUpdate();
        _container.setQueryTimeout(seconds, false);
    }

    public synchronized void setScrollability(int scrollability) throws XQException {
        startUpdate();
        _container.setScrollability(scrollability, false);
    }

    public synchronized void setUpdatability(int updatability) throws XQException {
        startUpdate();
        _container.setUpdatability(updatability, false);
    }
    
    /**
     * Equality by content, with option declarations left out. A shared container gives true at
     * once; otherwise each value is read through the synchronized getters one at a time, each call
     * taking its own object's lock.
     */
    public boolean equals(Object obj){
        if(!(obj instanceof DDXQStaticContext))
            return false;
        // The simple and fast equality case: both share the same container.
        if(ObjectUtility.equals(this._container,((DDXQStaticContext)obj)._container))
            return true;
        
        // Exhaustive comparison case. All values are checked against each other.
        DDXQStaticContext compare = (DDXQStaticContext)obj;
        if(this.getConstructionMode() != compare.getConstructionMode())
            return false;
        
        if(this.getOrderingMode() != compare.getOrderingMode())
            return false;
        
        if(this.getDefaultOrderForEmptySequences() != compare.getDefaultOrderForEmptySequences())
            return false;
        
        if(this.getBoundarySpacePolicy() != compare.getBoundarySpacePolicy())
            return false;
        
        if(this.getCopyNamespacesModePreserve() != compare.getCopyNamespacesModePreserve())
            return false;
        
        if(this.getCopyNamespacesModeInherit() != compare.getCopyNamespacesModeInherit())
            return false;
        
        if(this.getBindingMode() != compare.getBindingMode())
            return false;
        
        if(this.getHoldability() != compare.getHoldability())
            return false;
        
        if(this.getQueryLanguageTypeAndVersion() != compare.getQueryLanguageTypeAndVersion())
            return false;
        
        if(this.getScrollability() != compare.getScrollability())
            return false;
        
        if(this.getUpdatability() != compare.getUpdatability())
            return false;
        
        if(this.getQueryTimeout() != compare.getQueryTimeout())
            return false;
        
        if(!ObjectUtility.equals(this.getDefaultElementTypeNamespace(),compare.getDefaultElementTypeNamespace()))
            return false;
        
        if(!ObjectUtility.equals(this.getDefaultFunctionNamespace(),compare.getDefaultFunctionNamespace()))
            return false;
        
        if(!ObjectUtility.equals(this.getDefaultCollation(),compare.getDefaultCollation()))
            return false;
        
        // getBaseURI maps null to the working directory URI, so a context with a null base URI
        // equals one whose base URI was set to exactly that URI.
        if(!ObjectUtility.equals(this.getBaseURI(),compare.getBaseURI()))
            return false;
        
        try{
            
            String[] ns1, ns2;
            
            // Equal counts plus every prefix of this object mapping to an equal URI in compare
            // mean both maps hold the same bindings; a prefix missing from compare makes
            // getNamespaceURI throw, and the catch below turns that into false.
            ns1 = this.getNamespacePrefixes();
            ns2 = compare.getNamespacePrefixes();
            
            if(ns1==null || ns2== null) {
                return false;
            }
            
            if (ns1.length != ns2.length) {
                return false;
            }
            
            for(int ix = 0; ix<ns1.length; ix++) {
                String prefix = ns1[ix];
                String namespace1, namespace2;
                
                namespace1 = this.getNamespaceURI(prefix);
                namespace2 = compare.getNamespaceURI(prefix);
                
                if(!ObjectUtility.equals(namespace1,namespace2)) {
                    return false;
                }
            }
            
            // Both item types are brought to DDXQItemType and compared by their engine XQType; a
            // null on either side is compared as a null XQType.
            DDXQItemType type1 = DDXQItemType.createDDXQItemType(this.getContextItemStaticType());
            DDXQItemType type2 = DDXQItemType.createDDXQItemType(compare.getContextItemStaticType());
            
            XQType xqType1 = (type1 == null)?null:type1.getXQType();
            XQType xqType2 = (type2 == null)?null:type2.getXQType();
            
            if(!ObjectUtility.equals(xqType1,xqType2))
                return false;
            
        } catch(XQException xe){
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns null for a name with no declaration; options arrive only from engine contexts
     * through copyFromStaticContext.
     */
    public synchronized String getOption(QName name) throws XQException {
        return (String)this._container.options.get(name);
    }
}
