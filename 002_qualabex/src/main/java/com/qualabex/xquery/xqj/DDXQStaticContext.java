package com.qualabex.xquery.xqj;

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

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQStaticContext;

/**
 *     The XQStaticContext object provides access to all of the static (or read only) properties of a query.
 */

class DDXQStaticContext implements XQStaticContext, ExtStaticContext {

 /**
  * Several DDXQStaticContext instances may point at the same container; it is copied before any
  * change, so sharing it is invisible to callers.
  */
 private StaticContextContainer _container;

 /**
  * Holds every static-context value. referenceCount is the number of DDXQStaticContext instances
  * sharing this container; a container is changed only while that count is 1.
  */
 private static class StaticContextContainer {

  private StaticContextContainer() {
   referenceCount=1;
  }

  /**
   * Copy used when a shared container is about to change. The copy starts unshared (count 1). The
   * namespaces and options maps are cloned, so later puts and removes do not reach the original,
   * but the contextItemType object is shared by both.
   */
  private StaticContextContainer(StaticContextContainer sc) {
   referenceCount=1;
   baseURI=sc.baseURI;
   bindingMode=sc.bindingMode;
   bounderySpacePolicy=sc.bounderySpacePolicy;
   constructionMode=sc.constructionMode;
   contextItemType=sc.contextItemType;
   copyNamespaceModeInherit=sc.copyNamespaceModeInherit;
   copyNamespaceModePreserve=sc.copyNamespaceModePreserve;
   defaultCollation=sc.defaultCollation;
   defaultElementTypeNamespace=sc.defaultElementTypeNamespace;
   defaultFunctionNamespace=sc.defaultFunctionNamespace;
   defaultOrderForEmptySequences=sc.defaultOrderForEmptySequences;
   holdability=sc.holdability;
   ordeningMode=sc.ordeningMode;
   queryLanguageTypeAndVersion=sc.queryLanguageTypeAndVersion;
   queryTimeout=sc.queryTimeout;
   scrollability=sc.scrollability;
   namespaces=(HashMap)sc.namespaces.clone();
   options=(HashMap)sc.options.clone();
  }

  private String baseURI;
  private int bindingMode;
  private int bounderySpacePolicy;
  private int constructionMode;
  private XQItemType contextItemType;
  private int copyNamespaceModeInherit;
  private int copyNamespaceModePreserve;
  private String defaultCollation;
  private String defaultElementTypeNamespace;
  private String defaultFunctionNamespace;
  private int defaultOrderForEmptySequences;
  private int holdability;
  private int ordeningMode;
  private int queryLanguageTypeAndVersion;
  private int queryTimeout;
  private int scrollability;

  /**
   * Set to 1 at creation, raised by the DDXQStaticContext copy constructor, and checked by
   * startUpdate.
   */
  private int referenceCount;

  /**
   * Maps prefix to namespace URI. Prefixes come from the internal context or from
   * declareNamespace, which never stores an empty URI.
   */
  private HashMap namespaces=new HashMap();
  /**
   * Maps an option QName to its value. Filled only from the internal context's option
   * declarations.
   */
  private HashMap options=new HashMap();

  /**
   *     Sets the binding mode for external variables for queries that use the static context.
   */

  private void setBindingMode(int bindingMode,boolean ddxqSupport) throws XQException {
   // Callers must call startUpdate first; changing a shared container would change every context
   // that shares it.
   assert this.referenceCount==1;
   // Validation runs before assignment, so a rejected value leaves the old one in place.
   validateBindingMode(bindingMode,ddxqSupport);
   this.bindingMode=bindingMode;
   return;
  }

  private void validateBindingMode(int bindingMode,boolean ddxqSupport) throws XQException {
   switch(bindingMode) {
    // The empty case falls through, so both modes are accepted.
    case XQConstants.BINDING_MODE_IMMEDIATE:{}
    case XQConstants.BINDING_MODE_DEFERRED:{
     return;
    }
    default:{
     throw Util.createXQException("XQJ0054");
    }
   }

  }

  /**
   *     Sets the cursor holdability mode for queries that use the static context.
   */

  private void setHoldability(int holdability,boolean ddxqSupport) throws XQException {
   assert this.referenceCount==1;
   validateHoldability(holdability,ddxqSupport);
   this.holdability=holdability;
   return;
  }

  private void validateHoldability(int holdability,boolean ddxqSupport) throws XQException {
   switch(holdability) {
    case XQConstants.HOLDTYPE_HOLD_CURSORS_OVER_COMMIT:{
     break;
    }
    // Accepted from the public setter but rejected with XQJ0002 when ddxqSupport is true, that is,
    // when a context is imported or revalidated.
    case XQConstants.HOLDTYPE_CLOSE_CURSORS_AT_COMMIT:{//XQJ0002
     if(ddxqSupport) {
      throw Util.createXQException("XQJ0002");
     }
     break;
    }
    default:{
     throw Util.createXQException("XQJ0039");
    }
   }
  }

  /**
   *     Sets the Query Language Type and Version for queries that use the static context.
   */

  private void setQueryLanguageTypeAndVersion(int queryLanguageTypeAndVersion,boolean ddxqSupport) throws XQException {
   assert this.referenceCount==1;
   validateQueryLanguageTypeAndVersion(queryLanguageTypeAndVersion,ddxqSupport);
   this.queryLanguageTypeAndVersion=queryLanguageTypeAndVersion;
   return;
  }

  private void validateQueryLanguageTypeAndVersion(int queryLanguageTypeAndVersion,boolean ddxqSupport) throws XQException {
   // LANGTYPE_XQUERY is always accepted. XQUERYX is rejected with XQJ0003 only when ddxqSupport is
   // true.
   switch(queryLanguageTypeAndVersion) {
    case XQConstants.LANGTYPE_XQUERY:{
     break;
    }
    case XQConstants.LANGTYPE_XQUERYX:{//XQJ0003
     if(ddxqSupport) {
      throw Util.createXQException("XQJ0003");
     }
     break;
    }
    default:{
     // With ddxqSupport, any other value fails: XQJ0003 if negative, XQJ0000 otherwise. Without
     // it, a non-negative unknown value fails with XQJ0040.
     if(ddxqSupport) {
      if(queryLanguageTypeAndVersion<0) {
       throw Util.createXQException("XQJ0003");
      }
      throw Util.createXQException("XQJ0000");
     }
     if(queryLanguageTypeAndVersion>=0) {
      throw Util.createXQException("XQJ0040");
     }
    }
   }
  }

  /**
   *     Sets the query timeout in seconds for queries that use the static context.
   */

  private void setQueryTimeout(int queryTimeout,boolean ddxqSupport) throws XQException {
   assert this.referenceCount==1;
   validateQueryTimeout(queryTimeout,ddxqSupport);
   this.queryTimeout=queryTimeout;
   return;
  }

  private void validateQueryTimeout(int queryTimeout,boolean ddxqSupport) throws XQException {
   // Zero is allowed. initFromStaticContext sets it as the default.
   if(queryTimeout<0) {
    throw Util.createXQException("XQJ0056");
   }
  }

  /**
   *     Sets the scrollability mode for queries that use the static context.
   */

  private void setScrollability(int scrollability,boolean ddxqSupport) throws XQException {
   assert this.referenceCount==1;
   validateScrollability(scrollability,ddxqSupport);
   this.scrollability=scrollability;
   return;
  }

  private void validateScrollability(int scrollability,boolean ddxqSupport) throws XQException {
   switch(scrollability) {
    case XQConstants.SCROLLTYPE_FORWARD_ONLY:{}
    case XQConstants.SCROLLTYPE_SCROLLABLE:{
     return;
    }
    default:{
     throw Util.createXQException("XQJ0041");
    }
   }
  }

  /**
   *     Sets the boundary-space policy for module namespaces for queries that use the static context.
   */

  private void setBoundarySpacePolicy(int bounderySpacePolicy,boolean ddxqSupport) throws XQException {
   assert this.referenceCount==1;
   validateBoundarySpacePolicy(bounderySpacePolicy,ddxqSupport);
   this.bounderySpacePolicy=bounderySpacePolicy;
   return;
  }

  private void validateBoundarySpacePolicy(int bounderySpacePolicy,boolean ddxqSupport) throws XQException {
   switch(bounderySpacePolicy) {
    case XQConstants.BOUNDARY_SPACE_PRESERVE:{}
    case XQConstants.BOUNDARY_SPACE_STRIP:{
     return;
    }
    default:{
     throw Util.createXQException("XQJ0052");
    }
   }
  }

  /**
   *     Sets the construction mode for queries that use the static context.
   */

  private void setConstructionMode(int constructionMode,boolean ddxqSupport) throws XQException {
   assert this.referenceCount==1;
   validateConstructionMode(constructionMode,ddxqSupport);
   this.constructionMode=constructionMode;
   return;
  }

  private void validateConstructionMode(int constructionMode,boolean ddxqSupport) throws XQException {
   switch(constructionMode) {
    case XQConstants.CONSTRUCTION_MODE_PRESERVE:{}
    case XQConstants.CONSTRUCTION_MODE_STRIP:{
     return;
    }
    default:{
     throw Util.createXQException("XQJ0050");
    }
   }
  }

  /**
   *     Sets the namespace copy mode to inherit for queries that use the static context.
   */

  private void setCopyNamespacesModeInherit(int copyNamespaceModeInherit,boolean ddxqSupport) throws XQException {
   assert this.referenceCount==1;
   validateCopyNamespacesModeInherit(copyNamespaceModeInherit,ddxqSupport);
   this.copyNamespaceModeInherit=copyNamespaceModeInherit;
   return;
  }

  private void validateCopyNamespacesModeInherit(int copyNamespaceModeInherit,boolean ddxqSupport) throws XQException {
   switch(copyNamespaceModeInherit) {
    case XQConstants.COPY_NAMESPACES_MODE_INHERIT:{}
    case XQConstants.COPY_NAMESPACES_MODE_NO_INHERIT:{
     return;
    }
    default:{
     throw Util.createXQException("XQJ0048");
    }
   }
  }

  /**
   *     Sets the namespace copy mode for preserve for queries that use the static context.
   */

  private void setCopyNamespacesModePreserve(int copyNamespaceModePreserve,boolean ddxqSupport) throws XQException {
   assert this.referenceCount==1;
   validateCopyNamespacesModePreserve(copyNamespaceModePreserve,ddxqSupport);
   this.copyNamespaceModePreserve=copyNamespaceModePreserve;
   return;
  }

  private void validateCopyNamespacesModePreserve(int copyNamespaceModePreserve,boolean ddxqSupport) throws XQException {
   switch(copyNamespaceModePreserve) {
    case XQConstants.COPY_NAMESPACES_MODE_PRESERVE:{}
    case XQConstants.COPY_NAMESPACES_MODE_NO_PRESERVE:{
     return;
    }
    default:{
     throw Util.createXQException("XQJ0084");
    }
   }
  }

  /**
   *     Validate all the values of the StaticContext
   */

  private void validate(boolean ddxqSupport) throws XQException {
   // Re-checks every stored value under the stricter ddxqSupport rules. Values stored through the
   // public setters were checked only with the looser rules.
   validateBindingMode(this.bindingMode,ddxqSupport);
   validateHoldability(this.holdability,ddxqSupport);
   validateQueryLanguageTypeAndVersion(this.queryLanguageTypeAndVersion,ddxqSupport);
   validateQueryTimeout(this.queryTimeout,ddxqSupport);
   validateScrollability(this.scrollability,ddxqSupport);
   validateBoundarySpacePolicy(this.bounderySpacePolicy,ddxqSupport);
   validateConstructionMode(this.constructionMode,ddxqSupport);
   validateCopyNamespacesModeInherit(this.copyNamespaceModeInherit,ddxqSupport);
   validateCopyNamespacesModePreserve(this.copyNamespaceModePreserve,ddxqSupport);
  }

  /**
   * Copies option declarations and the main module's base URI from the internal context. Options
   * are added or replaced, never cleared, so options already in the map stay.
   */
  private void copyFromStaticContext(StaticContext sc) {
   OptionDecls optionDecls=sc.getOptionDecls();
   if(optionDecls!=null) {
    Iterator it=optionDecls.getAllOptionDecls();
    while(it.hasNext()) {
     OptionDecl option=(OptionDecl)it.next();
     // The option name is turned into a QName key; a later declaration with the same name
     // overwrites an earlier one.
     QName qName=Util.createQName(option.getName());
     String oVal=option.getValue();
     this.options.put(qName,oVal);
    }
   }
   ModuleStaticContext module=sc.getMainModule();
   // With no main module, the base URI already in the container is kept.
   if(module!=null) {
    this.baseURI=sc.getMainModule().getBaseURI();
   }
  }

  /**
   * Fills a new, unshared container from the internal context's module defaults. The numeric codes
   * read here must stay the exact reverse of those written in copyToInternalContext, or values
   * change on a round trip.
   */
  private void initFromStaticContext(StaticContext sc) {
   assert this.referenceCount==1;

   // These settings have no counterpart in the internal context, so they always start at these
   // defaults.
   bindingMode=XQConstants.BINDING_MODE_IMMEDIATE;
   scrollability=XQConstants.SCROLLTYPE_FORWARD_ONLY;
   queryTimeout=0;
   holdability=XQConstants.HOLDTYPE_HOLD_CURSORS_OVER_COMMIT;
   queryLanguageTypeAndVersion=XQConstants.LANGTYPE_XQUERY;

   StaticContext.ModuleProperties defaultModule=sc.getModuleDefaults();

   baseURI=defaultModule.getBaseURI();

   int value=defaultModule.getBoundarySpacePolicy();
   switch(value) {
    // 2000 becomes PRESERVE and 2001 becomes STRIP. The same pair is used for the construction
    // mode below.
    case BoundarySpaceDecl.PRESERVE:{
     bounderySpacePolicy=XQConstants.BOUNDARY_SPACE_PRESERVE;
     break;
    }
    case BoundarySpaceDecl.STRIP:{
     bounderySpacePolicy=XQConstants.BOUNDARY_SPACE_STRIP;
     break;
    }
    // An unknown code fails only when assertions are on. Otherwise the field keeps its current
    // value, which is 0 on a new container.
    default:{
     assert false;
    }
   }

   value=defaultModule.getConstructionMode();
   switch(value) {
    case ConstructionDecl.PRESERVE:{
     constructionMode=XQConstants.CONSTRUCTION_MODE_PRESERVE;
     break;
    }
    case ConstructionDecl.STRIP:{
     constructionMode=XQConstants.CONSTRUCTION_MODE_STRIP;
     break;
    }
    default:{
     assert false;
    }
   }

   if(sc.getContextItemType()!=null) {
    // The internal type is wrapped so that getContextItemStaticType returns an XQItemType.
    // copyToInternalContext unwraps it with a cast.
    contextItemType=new DDXQItemType(sc.getContextItemType());
   }
   else {
    contextItemType=null;
   }

   if(defaultModule.isCopyNamespacesInheritModeEnabled()) {
    copyNamespaceModeInherit=XQConstants.COPY_NAMESPACES_MODE_INHERIT;
   }
   else {
    copyNamespaceModeInherit=XQConstants.COPY_NAMESPACES_MODE_NO_INHERIT;
   }

   if(defaultModule.isCopyNamespacesPreserveModeEnabled()) {
    copyNamespaceModePreserve=XQConstants.COPY_NAMESPACES_MODE_PRESERVE;
   }
   else {
    copyNamespaceModePreserve=XQConstants.COPY_NAMESPACES_MODE_NO_PRESERVE;
   }

   defaultCollation=defaultModule.getDefaultCollation();
   defaultElementTypeNamespace=defaultModule.getDefaultElementTypeNamespace();
   // Null is stored as "" because the getters report "no namespace" as an empty string.
   // copyToInternalContext turns "" back into null.
   defaultElementTypeNamespace=defaultElementTypeNamespace==null?"":defaultElementTypeNamespace;

   defaultFunctionNamespace=defaultModule.getDefaultFunctionNamespace();
   defaultFunctionNamespace=defaultFunctionNamespace==null?"":defaultFunctionNamespace;

   // 1500 becomes GREATEST and 1501 becomes LEAST.
   value=defaultModule.getDefaultEmptyOrder();
   switch(value) {
    case OrderSpec.GREATEST:{
     defaultOrderForEmptySequences=XQConstants.DEFAULT_ORDER_FOR_EMPTY_SEQUENCES_GREATEST;
     break;
    }
    case OrderSpec.LEAST:{
     defaultOrderForEmptySequences=XQConstants.DEFAULT_ORDER_FOR_EMPTY_SEQUENCES_LEAST;
     break;
    }
    default:{
     assert false;
    }
   }

   Iterator iterator=defaultModule.getNamespacePrefixes(true,false);
   while(iterator.hasNext()) {
    String prefix=(String)iterator.next();
    String uri=defaultModule.getNamespaceURI(prefix);
    namespaces.put(prefix,uri);
   }

   // 2210 becomes ORDERED and 2211 becomes UNORDERED.
   value=defaultModule.getOrderingMode();
   switch(value) {
    case OrderingModeDecl.ORDERED:{
     ordeningMode=XQConstants.ORDERING_MODE_ORDERED;
     break;
    }
    case OrderingModeDecl.UNORDERED:{
     ordeningMode=XQConstants.ORDERING_MODE_UNORDERED;
     break;
    }
    default:{
     assert false;
    }
   }

   // Called last, so the main module's base URI, when present, replaces the default module's base
   // URI set above.
   copyFromStaticContext(sc);
  }

 }

 /**
  *     Create a new DDXQStaticContext from 
  *     global 
  *     static context of the InternalStaticContext 
  *     and 
  *     default options
  */

 DDXQStaticContext(StaticContext sc) {
  // The new container is not shared, which the asserts in initFromStaticContext require.
  _container=new StaticContextContainer();
  _container.initFromStaticContext(sc);
 }

 /**
  *     Create a new DDXQStaticContext from 
  *     a XQStaticContext and 
  *     default options.
  * 
  *     @throws XQException
  */

 DDXQStaticContext(XQStaticContext staticContext) throws XQException {
  if(staticContext instanceof DDXQStaticContext) {
   // Another DDXQStaticContext is not copied; its container is shared and copied only when either
   // side is changed.
   synchronized(staticContext) {
    _container=((DDXQStaticContext)staticContext)._container;
    // Runs before the count is raised, so a container that fails the strict checks is not left
    // shared.
    _container.validate(true);
    _container.referenceCount++;
   }
  }
  else {
   // Any other implementation is read value by value through its getters. Every value passes the
   // strict checks, and null strings are rejected by the public setters.
   _container=new StaticContextContainer();
   _container.setBindingMode(staticContext.getBindingMode(),true);
   _container.setScrollability(staticContext.getScrollability(),true);
   _container.setQueryTimeout(staticContext.getQueryTimeout(),true);
   _container.setHoldability(staticContext.getHoldability(),true);
   _container.setQueryLanguageTypeAndVersion(staticContext.getQueryLanguageTypeAndVersion(),true);
   setBaseURI(staticContext.getBaseURI());
   // Converted to DDXQItemType so that the cast in copyToInternalContext holds.
   setContextItemStaticType(DDXQItemType.createDDXQItemType(staticContext.getContextItemStaticType()));
   _container.setBoundarySpacePolicy(staticContext.getBoundarySpacePolicy(),true);
   _container.setConstructionMode(staticContext.getConstructionMode(),true);
   _container.setCopyNamespacesModeInherit(staticContext.getCopyNamespacesModeInherit(),true);
   _container.setCopyNamespacesModePreserve(staticContext.getCopyNamespacesModePreserve(),true);
   setDefaultCollation(staticContext.getDefaultCollation());
   setDefaultElementTypeNamespace(staticContext.getDefaultElementTypeNamespace());
   setDefaultFunctionNamespace(staticContext.getDefaultFunctionNamespace());
   setDefaultOrderForEmptySequences(staticContext.getDefaultOrderForEmptySequences());
   setOrderingMode(staticContext.getOrderingMode());

   String prefixes[]=staticContext.getNamespacePrefixes();
   if(prefixes!=null) {
    for(int ix=0;ix<prefixes.length;ix++) {
     // A prefix bound to "" is dropped by declareNamespace rather than stored.
     declareNamespace(prefixes[ix],staticContext.getNamespaceURI(prefixes[ix]));
    }
   }
  }
 }

 /**
  * Copy-on-write: if another context shares the container, this instance switches to its own copy
  * before any change. After this call the container is unshared.
  */
 private void startUpdate() {
  if(_container.referenceCount>1) {
   StaticContextContainer original=_container;
   _container=new StaticContextContainer(original);
  }
  assert _container.referenceCount==1;
 }

 /**
  *     Copy this DDXQStaticContext to given internal static context.
  * 
  */

 synchronized void copyToInternalContext(StaticContext sc)  throws XQException {
  // The stored type must be a DDXQItemType; every path shown here stores one or null.
  if(_container.contextItemType!=null) {
   sc.setContextItemType(((DDXQItemType)_container.contextItemType).getXQType());
  }
  else {
   sc.setContextItemType(null);
  }

  StaticContext.ModuleProperties defaultModule=sc.getModuleDefaults();

  defaultModule.setBaseURI(_container.baseURI);

  switch(_container.bounderySpacePolicy) {
   case XQConstants.BOUNDARY_SPACE_PRESERVE:{
    defaultModule.setBoundarySpacePolicy(BoundarySpaceDecl.PRESERVE);
    break;
   }
   case XQConstants.BOUNDARY_SPACE_STRIP:{
    defaultModule.setBoundarySpacePolicy(BoundarySpaceDecl.STRIP);
    break;
   }
   default:{
    assert false;
   }
  }
  switch(_container.constructionMode) {
   case XQConstants.CONSTRUCTION_MODE_PRESERVE:{
    defaultModule.setConstructionMode(ConstructionDecl.PRESERVE);
    break;
   }
   case XQConstants.CONSTRUCTION_MODE_STRIP:{
    defaultModule.setConstructionMode(ConstructionDecl.STRIP);
    break;
   }
   default:{
    assert false;
   }
  }

  if(_container.copyNamespaceModeInherit==XQConstants.COPY_NAMESPACES_MODE_INHERIT) {
   defaultModule.setCopyNamespacesInheritMode(true);
  }
  else {
   defaultModule.setCopyNamespacesInheritMode(false);
  }

  if(_container.copyNamespaceModePreserve==XQConstants.COPY_NAMESPACES_MODE_PRESERVE) {
   defaultModule.setCopyNamespacesPreserveMode(true);
  }
  else {
   defaultModule.setCopyNamespacesPreserveMode(false);
  }

  defaultModule.setDefaultCollation(_container.defaultCollation);

  String uri;
  // "" in this class means no namespace; the internal context is given null for it.
  uri=_container.defaultElementTypeNamespace.length()==0?null:_container.defaultElementTypeNamespace;
  defaultModule.setDefaultElementTypeNamespace(2,uri);

  uri=_container.defaultFunctionNamespace.length()==0?null:_container.defaultFunctionNamespace;
  defaultModule.setDefaultFunctionNamespace(2,uri);

  switch(_container.defaultOrderForEmptySequences) {
   case XQConstants.DEFAULT_ORDER_FOR_EMPTY_SEQUENCES_GREATEST:{
    defaultModule.setDefaultEmptyOrder(OrderSpec.GREATEST);
    break;
   }
   case XQConstants.DEFAULT_ORDER_FOR_EMPTY_SEQUENCES_LEAST:{
    defaultModule.setDefaultEmptyOrder(OrderSpec.LEAST);
    break;
   }
   default:{
    assert false;
   }
  }

  try {
   for(Iterator iter=_container.namespaces.entrySet().iterator();iter.hasNext();) {
    Map.Entry entry=(Map.Entry)iter.next();
    String prefix=(String)entry.getKey();
    uri=(String)entry.getValue();
    // An empty URI is passed to the internal context as null, the same mapping used for the
    // defaults above.
    uri=uri.length()==0?null:uri;
    defaultModule.addNamespace(2,prefix,uri);
   }
  }
  catch(XQueryException e) {
   // Turns the internal exception into the XQException that the XQJ API declares.
   throw Util.createXQException(e,null);
  }

  switch(_container.ordeningMode) {
   case XQConstants.ORDERING_MODE_ORDERED:{
    defaultModule.setOrderingMode(OrderingModeDecl.ORDERED);
    break;
   }
   case XQConstants.ORDERING_MODE_UNORDERED:{
    defaultModule.setOrderingMode(OrderingModeDecl.UNORDERED);
    break;
   }
   default:{
    assert false;
   }
  }
 }

 /**
  *     The base URI in the static context provides the base URI as defined in [XQuery 1.0]. 
  */

 @Override
 public synchronized String getBaseURI() {
  // With no base URI set, the current working directory's URI is reported. equals compares this
  // fallback as well.
  if(_container.baseURI==null) {
   return new File(".").toURI().normalize().toString(); 
  }
  return _container.baseURI;
 }

 /**
  *     The binding mode for external variables for queries that use the static context. 
  */

 @Override
 public synchronized int getBindingMode() {
  return _container.bindingMode;
 }

 /**
  *     The boundary-space policy for module namespaces for queries that use the static context. 
  */

 @Override
 public synchronized int getBoundarySpacePolicy() {
  return _container.bounderySpacePolicy;
 }

 /**
  *     The construction mode for queries that use the static context. 
  */

 @Override
 public synchronized int getConstructionMode() {
  return _container.constructionMode;
 }

 /**
  *     The static type of the context item. 
  *     @return The method returns the static type of the context item or null if the static type is not specified 
  */

 @Override
 public synchronized XQItemType getContextItemStaticType() {
  return _container.contextItemType;
 }

 /**
  *     The namespace copy mode to inherit for queries that use the static context. 
  */

 @Override
 public synchronized int getCopyNamespacesModeInherit() {
  return _container.copyNamespaceModeInherit;
 }

 /**
  *     The namespace copy mode for preserve for queries that use the static context. 
  */

 @Override
 public synchronized int getCopyNamespacesModePreserve() {
  return _container.copyNamespaceModePreserve;
 }

 /**
  *     The default collation for queries that use the static context. 
  */

 @Override
 public synchronized String getDefaultCollation() {
  return _container.defaultCollation;
 }

 /**
  *     The namespace of element types that are not in any namespace for queries that use the static context. 
  */

 @Override
 public synchronized String getDefaultElementTypeNamespace() {
  return _container.defaultElementTypeNamespace;
 }

 /**
  *     The namespace of functions that are not in any namespace for queries that use the static context. 
  */

 @Override
 public synchronized String getDefaultFunctionNamespace() {
  return _container.defaultFunctionNamespace;
 }

 /**
  *     The default order for empty sequences in order by clauses for queries that use the static context. 
  */

 @Override
 public synchronized int getDefaultOrderForEmptySequences() {
  return _container.defaultOrderForEmptySequences;
 }

 /**
  *     The cursor holdability mode for queries that use the static context. 
  */

 @Override
 public synchronized int getHoldability() {
  return _container.holdability;
 }

 /**
  *     Retrieves the prefixes that have a namespace declaration in the static context.
  *     In 1.0 explicitly declared namespaces, as well as those created by a namespace declaration in a default binding,
  *     are exposed.  There may be namespace or schema bindings, or types in the implementation that are not explicitly declared,
  *     however, these are not exposed.
  * 
  *     @return The String[] returned lists the prefixes that have a namespace declaration on a static namespace context object.
  */

 @Override
 public synchronized String[] getNamespacePrefixes() {
  // The order of the prefixes follows HashMap iteration and is not stable across changes.
  Set keySet=_container.namespaces.keySet();
  String[] prefixes=new String[keySet.size()];
  Iterator iterator=keySet.iterator();
  int ix=0;
  while(iterator.hasNext()) {
   prefixes[ix++]=(String)iterator.next();
  }
  return prefixes;
 }

 /**
  *     Retrieves  the value of the binding for a given prefix in the static context for the query.
  *     As seen in Namespace Declarations and Prefixes in [XML Namespaces].
  */

 @Override
 public synchronized String getNamespaceURI(String prefix) throws XQException {
  Util.checkNullParam(prefix);
  String uri=(String)_container.namespaces.get(prefix);
  // An unbound prefix is an error (XQJ0027), not a null result.
  if(uri==null) {
   throw Util.createXQException("XQJ0027",new Object[] {prefix});
  }
  return uri;
 }

 /**
  *     The ordering mode for queries that use the static context. 
  */

 @Override
 public synchronized int getOrderingMode() {
  return _container.ordeningMode;
 }

 /**
  *     The Query Language Type and Version for queries that use the static context. 
  */

 @Override
 public synchronized int getQueryLanguageTypeAndVersion() {
  return _container.queryLanguageTypeAndVersion;
 }

 /**
  *     The query timeout in seconds for queries that use the static context. 
  */

 @Override
 public synchronized int getQueryTimeout() {
  return _container.queryTimeout;
 }

 /**
  *     The scrollability mode for queries that use the static context. 
  */

 @Override
 public synchronized int getScrollability() {
  return _container.scrollability;
 }

 /**
  *     Copy given internal static context to this DDXQStaticContext.
  */

 synchronized void setInternalStaticContext(StaticContext sc) {
  // Adds the internal context's options and main-module base URI without resetting other values. A
  // shared container is copied first.
  assert sc!=null;
  startUpdate();
  _container.copyFromStaticContext(sc);
 }

 /**
  *     Declares a namespace binding for a prefix.
  */

 @Override
 public synchronized void declareNamespace(String prefix,String uri) throws XQException {
  Util.checkNullParam(prefix);
  Util.checkNullParam(uri);
  startUpdate();
  // An empty URI removes the binding, so the map never holds "".
  if(uri.equals("")) {
   _container.namespaces.remove(prefix);
  }
  else {
   _container.namespaces.put(prefix,uri);
  }
 }

 /**
  *     Sets the base URI in the static context.
  *     The base URI is used to construct URIs from relative references (see [RFC 2396]) using the rules described in section 4 of [RFC 2396].
  */

 @Override
 public synchronized void setBaseURI(String baseUri) throws XQException {
  Util.checkNullParam(baseUri);
  startUpdate();
  _container.baseURI=baseUri;
 }

 /**
  *     Sets the binding mode for external variables for queries that use the static context.
  */

 @Override
 public synchronized void setBindingMode(int bindingMode) throws XQException {
  // The public setters pass false, which uses the looser checks. The strict ones run when the
  // context is imported through the constructor.
  startUpdate();
  _container.setBindingMode(bindingMode,false);
 }

 /**
  *     Sets the boundary-space policy for module namespaces for queries that use the static context.
  */

 @Override
 public synchronized void setBoundarySpacePolicy(int policy) throws XQException {
  startUpdate();
  _container.setBoundarySpacePolicy(policy,false);
 }

 /**
  *     Sets the construction mode for queries that use the static context.
  */

 @Override
 public synchronized void setConstructionMode(int mode) throws XQException {
  startUpdate();
  _container.setConstructionMode(mode,false);
 }

 /**
  *     Set the static type of the context item. The static type is in effect for the current state of the static context
  *     and any queries processed with the current state of the static context.
  * 
  *     @param contextItemType the static type of the context item, or null if it is not specified.
  */

 @Override
 public synchronized void setContextItemStaticType(XQItemType contextItemType) {
  startUpdate();
  _container.contextItemType=contextItemType;
 }

 /**
  *     Sets the namespace copy mode to inherit for queries that use the static context.
  */

 @Override
 public synchronized void setCopyNamespacesModeInherit(int mode) throws XQException {
  startUpdate();
  _container.setCopyNamespacesModeInherit(mode,false);
 }

 /**
  *     Sets the namespace copy mode for preserve for queries that use the static context.
  */

 @Override
 public synchronized void setCopyNamespacesModePreserve(int mode) throws XQException {
  startUpdate();
  _container.setCopyNamespacesModePreserve(mode,false);
 }

 /**
  *     Sets the default collation for queries that use the static context.
  */

 @Override
 public synchronized void setDefaultCollation(String uri) throws XQException {
  Util.checkNullParam(uri);
  startUpdate();
  _container.defaultCollation=uri;
 }

 /**
  *     Sets the namespace of element types that are not in any namespace for queries that use the static context. 
  */

 @Override
 public synchronized void setDefaultElementTypeNamespace(String uri) throws XQException {
  Util.checkNullParam(uri);
  startUpdate();
  _container.defaultElementTypeNamespace=uri;
 }

 /**
  *     Sets the namespace of functions that are not in any namespace for queries that use the static context.
  */

 @Override
 public synchronized void setDefaultFunctionNamespace(String uri) throws XQException {
  Util.checkNullParam(uri);
  startUpdate();
  _container.defaultFunctionNamespace=uri;
 }

 /**
  *     Sets the default order for empty sequences in order by clauses for queries that use the static context.
  */

 @Override
 public synchronized void setDefaultOrderForEmptySequences(int order) throws XQException {
  // The copy happens before the value is checked, so a rejected value can still unshare the
  // container, with no visible change.
  startUpdate();
  switch(order) {
   case XQConstants.DEFAULT_ORDER_FOR_EMPTY_SEQUENCES_GREATEST:{}
   case XQConstants.DEFAULT_ORDER_FOR_EMPTY_SEQUENCES_LEAST:{
    _container.defaultOrderForEmptySequences=order;
    break;
   }
   default:{//XQJ0046
    throw Util.createXQException("XQJ0046");
   }
  }
 }

 /**
  *     Sets the cursor holdability mode for queries that use the static context.
  */

 @Override
 public synchronized void setHoldability(int holdability) throws XQException {
  startUpdate();
  _container.setHoldability(holdability,false);
 }

 /**
  *     Sets the ordering mode for queries that use the static context.
  */

 @Override
 public synchronized void setOrderingMode(int mode) throws XQException {
  startUpdate();
  switch(mode) {
   case XQConstants.ORDERING_MODE_ORDERED:{}
   case XQConstants.ORDERING_MODE_UNORDERED:{
    _container.ordeningMode=mode;
    break;
   }
   default:{//XQJ0044
    throw Util.createXQException("XQJ0044");
   }
  }
 }

 /**
  *     Sets the Query Language Type and Version for queries that use the static context.
  */

 @Override
 public synchronized void setQueryLanguageTypeAndVersion(int langType) throws XQException {
  startUpdate();
  _container.setQueryLanguageTypeAndVersion(langType,false);
 }

 /**
  *     Sets the query timeout in seconds for queries that use the static context.
  */

 @Override
 public synchronized void setQueryTimeout(int seconds) throws XQException {
  startUpdate();
  _container.setQueryTimeout(seconds,false);
 }

 /**
  *     Sets the scrollability mode for queries that use the static context.
  */

 @Override
 public synchronized void setScrollability(int scrollability) throws XQException {
  startUpdate();
  _container.setScrollability(scrollability,false);
 }

 @Override
 public boolean equals(Object obj) {
  // Two contexts sharing one container are equal without comparing each field.
  if(obj instanceof DDXQStaticContext && ObjectUtility.equals(_container,((DDXQStaticContext)obj)._container)) {
   return true;
  }

  if(!(obj instanceof DDXQStaticContext)) {
   return false;
  }
  DDXQStaticContext compare=(DDXQStaticContext)obj;

  // Each getter locks only its own object, so the values are not read as one atomic snapshot of
  // either context.
  if(getConstructionMode()!=compare.getConstructionMode()) {
   return false;
  }
  if(getOrderingMode()!=compare.getOrderingMode()) {
   return false;
  }
  if(getDefaultOrderForEmptySequences()!=compare.getDefaultOrderForEmptySequences()) {
   return false;
  }
  if(getBoundarySpacePolicy()!=compare.getBoundarySpacePolicy()) {
   return false;
  }
  if(getCopyNamespacesModePreserve()!=compare.getCopyNamespacesModePreserve()) {
   return false;
  }
  if(getCopyNamespacesModeInherit()!=compare.getCopyNamespacesModeInherit()) {
   return false;
  }
  if(getBindingMode()!=compare.getBindingMode()) {
   return false;
  }
  if(getHoldability()!=compare.getHoldability()) {
   return false;
  }
  if(getQueryLanguageTypeAndVersion()!=compare.getQueryLanguageTypeAndVersion()) {
   return false;
  }
  if(getScrollability()!=compare.getScrollability()) {
   return false;
  }
  if(getQueryTimeout()!=compare.getQueryTimeout()) {
   return false;
  }
  if(!ObjectUtility.equals(getDefaultElementTypeNamespace(),compare.getDefaultElementTypeNamespace())) {
   return false;
  }
  if(!ObjectUtility.equals(getDefaultFunctionNamespace(),compare.getDefaultFunctionNamespace())) {
   return false;
  }
  if(!ObjectUtility.equals(getDefaultCollation(),compare.getDefaultCollation())) {
   return false;
  }
  if(!ObjectUtility.equals(getBaseURI(),compare.getBaseURI())) {
   return false;
  }
  // Prefix sets match only if the counts are equal and every prefix of this context is bound to
  // the same URI in the other. A prefix missing there throws XQJ0027, which makes the contexts
  // unequal.
  try {
   String[] ns1=getNamespacePrefixes();
   String[] ns2=compare.getNamespacePrefixes();
   if((ns1==null)||(ns2==null)) {
    return false;
   }
   if(ns1.length!=ns2.length) {
    return false;
   }
   for(int ix=0;ix<ns1.length;ix++) {
    String prefix=ns1[ix];
    String namespace1=getNamespaceURI(prefix);
    String namespace2=compare.getNamespaceURI(prefix);
    if(!ObjectUtility.equals(namespace1,namespace2)) {
     return false;
    }
   }
  }
  catch(XQException e) {
   return false;
  }

  // Item types are compared by their internal XQType, so two distinct wrappers of equal types
  // count as equal. Both null also counts as equal.
  try {
   DDXQItemType type1=DDXQItemType.createDDXQItemType(getContextItemStaticType());
   DDXQItemType type2=DDXQItemType.createDDXQItemType(compare.getContextItemStaticType());
   XQType xqType1=type1==null?null:type1.getXQType();
   XQType xqType2=type2==null?null:type2.getXQType();
   if(ObjectUtility.equals(xqType1,xqType2)) {
    return true;
   }
   else {
    return false;
   }
  }
  catch(XQException e) {
   return false;
  }
 }

 /*  (non-Javadoc)
  * @see com.qualabex.xquery.xqj.ExtStaticContext#getOption(javax.xml.namespace.QName)
  */

 @Override
 public synchronized String getOption(QName name)  throws XQException {
  // Returns null when no option of that name was declared.
  return (String)_container.options.get(name);
 }
}
