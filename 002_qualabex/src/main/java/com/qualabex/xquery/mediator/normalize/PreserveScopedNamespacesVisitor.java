/*
 * Rewrites an expression that is evaluated away from its enclosing element constructors so that
 * prefixes and default element namespaces declared by those ancestors still resolve inside it.
 * preserveScopedNamespaces stores the ancestor context and the module static context. The
 * inherited scope walk then calls the subVisit and visit overrides below, while namespaceContext
 * tracks what is declared inside the expression. The outermost element constructor gets the
 * missing xmlns attributes. Computed element and attribute constructors are instead wrapped in a
 * marker element that carries those declarations and are selected back out with a child or
 * attribute step. Remaining qualified names that would lose their binding get a generated prefix
 * declared in the module.
 */
package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.NamespaceContextImpl;
import com.qualabex.xquery.NamespaceScopeVisitor;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AttrCharContent;
import com.qualabex.xquery.expr.Attribute;
import com.qualabex.xquery.expr.AttributeValue;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.StringUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Preserves ancestor namespaces in scoped expressions of the form:
 * &lt;a:e1 xmlns:b="b.com"&gt;
 * {
 *   SomeScopedExpr(//b:e2, b:e3)
 * }
 * </a:e1>
 */
class PreserveScopedNamespacesVisitor extends NamespaceScopeVisitor {
	/**
	 * Local names of the marker elements built around computed element and attribute constructors;
	 * isNamespacePreserveWrapper compares local parts with these constants using ==, so a match
	 * needs the same String instance, as the QNames built below receive.
	 */
	public static final String ElementWrapper   = "ew";
	public static final String AttributeWrapper = "aw";
	
	/**
	 * Well-known prefix-to-URI pairs; preserveProcessingName leaves a name alone when a local
	 * ancestor declaration merely repeats one of these pairs.
	 */
	private final static Map DefaultNamespacesMap = Collections.unmodifiableMap(Constants.createDefaultNamespacesMap());
	
	/**
	 * Recognizes the two-step path this class substitutes: a marker element named by one of the
	 * wrapper constants, followed by an axis step whose name test matches any name and whose axis
	 * is the one expected for that wrapper.
	 */
	public static boolean isNamespacePreserveWrapper(PathExpr expression) {
		assert(expression != null);
		ExpressionList steps = expression.getSteps();
		if (steps.size() == 2) {
			Expression step0 = steps.get(0);	// should be DirElemConstructor for "aw:" or "ew:"
			if (step0.getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR) {
				DirElemConstructor dec = (DirElemConstructor)step0;
				String localPart = dec.getName().getLocalPart();
				// Each wrapper name selects its own expected axis code; -1 means the first step is
				// not a wrapper. Because the comparison is by reference, a name equal in content
				// but held in a different String does not match.
				int expectedAxis = localPart==ElementWrapper?1100:localPart==AttributeWrapper?1102:-1;
				if (expectedAxis != -1) {
					Expression step1 = steps.get(1); 	// should be attribute * or child *
					if (step1.getExpressionKind() == Expression.AXIS_STEP) {
						AxisStep as = (AxisStep)step1;
						if (as.getAxis() == expectedAxis) {
							Expression nodeTest = as.getNodeTest();
							if (nodeTest.getExpressionKind() == Expression.NAME_TEST) {
								NameTest nameTest = (NameTest)nodeTest;
								if (nameTest.isAnyQName())
									return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Normalizer that types each newly built expression and supplies the main query body.
	 */
	private final NormalizeVisitor visitor;
	/**
	 * initialized during preserveScopedNamespaces(...)
	 */
	private ModuleStaticContext moduleStaticContext;
	/**
	 * Declarations of the enclosing constructors that must stay visible inside the visited
	 * expression.
	 */
	private NamespaceContext ancestorNamespaceContext;
	/**
	 * True while the children of the outermost element constructor are visited; nested
	 * constructors then rely on the declarations already added above them.
	 */
	private boolean preservedElementNamespaces;
	/**
	 * Source of candidate prefixes; getPrefix skips any candidate that the module already binds.
	 */
	private VarNameGenerator uniquePrefixGenerator;
	/**
	 * Created lazily by getPrefix; the same map object is handed to the helper visitor in
	 * preserveProcessingName, so both use one prefix per URI.
	 */
	private Map generatedPrefixes; // Map<URI, prefix>
	
	public PreserveScopedNamespacesVisitor(NormalizeVisitor visitor) {
		super(false);
		assert(visitor != null);
		this.visitor = visitor;
		
		// namespaceContext is inherited; it starts empty, so only declarations met inside the
		// visited expression count as in scope.
		namespaceContext = new NamespaceContextImpl();
		uniquePrefixGenerator = new VarNameGenerator("ellefen-me");
	}

	/**
	 * Returns at once, leaving the expression untouched, when the ancestors declare no namespaces.
	 * Otherwise it resets the flag so the first element constructor met is treated as outermost,
	 * walks the expression, and then restores the tracked context to its defaults.
	 */
	void preserveScopedNamespaces(Expression expression, ModuleStaticContext moduleStaticContext, NamespaceContext ancestorNamespaceContext) throws XQueryException {
		assert(moduleStaticContext != null);
		assert(namespaceContext != null);
		if (!ancestorNamespaceContext.hasDeclaredNamespaces())
			return;
		this.moduleStaticContext = moduleStaticContext;
		this.ancestorNamespaceContext = ancestorNamespaceContext;
		this.preservedElementNamespaces = false;
		scopeNamespaces(namespaceContext, expression);
		namespaceContext.restoreDefaults();
	}
	
	/**
	 * Wraps a computed attribute constructor in an attribute marker element carrying the missing
	 * declarations, and selects the attribute back out with an attribute::* step. The scope begun
	 * by preserveNamespaces stays open while the attribute's own name and content are visited and
	 * is ended afterwards.
	 */
	protected void subVisit(CompAttrConstructor expression) throws XQueryException {
		boolean startedNamespaceScope = false;
		// Don't use the XQM wrapping when the comp-attr-constructor is 
		// surrounded by a XQM impl comp/direct constructor
		// e. g. someconstructor{attribute name{expr}} -> someconstructor{expr}
		boolean needPreservation = true;
		// Walks up only through parents of kind EXPR. If an XQM constructor is reached first,
		// wrapping is turned off; any other kind of parent keeps it on, and so does running out of
		// parents.
		for (Expression parent=expression.getParent(); parent!=null; parent=parent.getParent()) {
			if (NormalizeVisitor.isXQMCompConstructor(parent) || NormalizeVisitor.isXQMDirConstructor(parent)) {
				needPreservation = false;
				break;
			}
			if (parent.getExpressionKind() != Expression.EXPR) {
				needPreservation = true;
				break;
			}
		}
		if (needPreservation) {
			QName elementName = new QName("ellefen-me", PreserveScopedNamespacesVisitor.AttributeWrapper, "http://www.xqvendor.example/xquery/mediator");
			ExpressionList elementContent = new DefaultExpressionList(1);
			elementContent.add(expression);
			DirElemConstructor element = new DirElemConstructor(elementName, null, elementContent);
			startedNamespaceScope = preserveNamespaces(element);
			// When nothing had to be declared, the wrapper is discarded and the original
			// expression is registered as its own substitute.
			if (startedNamespaceScope || element.hasAttributes()) {
				assignCorrectPrefix4Wrapper(element);

				ExpressionList steps = new DefaultExpressionList(2);
				steps.add(element);
				steps.add(new AxisStep(AxisStep.ATTRIBUTE, new NameTest(new QName(null, "*", null)), true));
				PathExpr pathExpr = new PathExpr(steps);
				visitor.typeExpression(pathExpr);
				setSubstituteExpression(pathExpr);
			}
			else
				setSubstituteExpression(expression);
		}
		
		// Children are visited after the scope was begun, so names inside the attribute see the
		// added prefixes as in scope and are not renamed.
		super.subVisit(expression);
		
		if (startedNamespaceScope)
			namespaceContext.endNamespaceScope();
	}

	/**
	 * Only the outermost computed element constructor is wrapped; the flag is set around the child
	 * visit so nested constructors pass through unchanged. The wrapper substitute is registered
	 * after the children were visited, and its scope is closed at that same point.
	 */
	protected void subVisit(CompElemConstructor expression) throws XQueryException {
		if (!preservedElementNamespaces) {
			// wrap the constructor if ancestor namespaces have to be preserved
			Expression scopedExpression = preserveNamespaces(expression);
			preservedElementNamespaces = true;
			super.subVisit(expression);
			preservedElementNamespaces=false;
			// A non-null wrapper means preserveNamespaces began a namespace scope, which must be
			// ended here.
			if (scopedExpression != null) {
				setSubstituteExpression(scopedExpression);
				namespaceContext.endNamespaceScope();
			}
		}
		else
			super.subVisit(expression);
	}

	/**
	 * The outermost direct element constructor receives the missing xmlns attributes on itself,
	 * with no wrapper; its scope stays open while its children are visited.
	 */
	protected void subVisit(DirElemConstructor expression) throws XQueryException {
		if (!preservedElementNamespaces) {
			boolean startedNamespaceScope = preserveNamespaces(expression);
			preservedElementNamespaces = true;
			super.subVisit(expression);
			preservedElementNamespaces=false;
			if (startedNamespaceScope) 
				namespaceContext.endNamespaceScope();
		}
		else
			super.subVisit(expression);
	}

	/**
	 * Names of namespace declaration attributes are left alone. Otherwise the parent kind chooses
	 * the applicable default: function names use the default function namespace, and names
	 * elsewhere use the default element/type namespace. Variable names, wildcard name tests and
	 * declaration names are never changed.
	 */
	public void visit(QName expression) throws XQueryException {
		assert(expression.getParent() != null);
		if (getDeclaredNamespacePrefix(expression) != null) {
			assert(expression.getParent().getExpressionKind() == Expression.ATTRIBUTE);
			return;
		}
		switch (expression.getParent().getExpressionKind()) {
			case Expression.FUNCTION_CALL:	// function call
				preserveProcessingName(expression, false/*no EAT wrapping*/);
				return;
			case Expression.VAR_NAME:
				assert(expression.getNamespaceURI() == null);
				return;
			case Expression.NAME_TEST:
			{
				NameTest parent = (NameTest)expression.getParent();
				// Tests such as p:* or * match without any binding, so there is nothing to rename.
				if (parent.isAnyPrefix() || parent.isAnyQName())
					return;  
				preserveProcessingName(expression, true /* use EAT wrapping */);
				return;
			}	
			case Expression.FUNCTION_DECL:
			case Expression.VAR_DECL:
				return;
			default:
				preserveProcessingName(expression, true /* use EAT wrapping */);
		}
	}
	
	/**
	 * Uses the same tests as the direct-constructor version to decide whether anything is missing,
	 * but never modifies the constructor itself. When something is missing it returns a path made
	 * of an element marker around the constructor and a child::* step; otherwise it returns null.
	 * A non-null result means a namespace scope is open and the caller must end it.
	 */
	private Expression preserveNamespaces(CompElemConstructor expression) throws XQueryException {
		assert(expression != null);
		
		boolean needPreservation = false;
		
		Iterator ancestorNamespaces = ancestorNamespaceContext.getNamespacePrefixes();
		while (ancestorNamespaces.hasNext()) {
			String ancestorPrefix = (String)ancestorNamespaces.next();
			// ancestorDecl is not null, because of iterator semantics
			NamespaceContext.NamespaceDeclaration ancestorDecl = ancestorNamespaceContext.getNamespaceDeclaration(ancestorPrefix);
			assert(ancestorDecl != null);
			if (namespaceContext.isInScopePrefix(ancestorPrefix)) { 
				// already declared in the current scope
			} else if (moduleStaticContext.isInScopePrefix(ancestorPrefix) && equalsNSUri(ancestorDecl.uri, moduleStaticContext.getNamespaceURI(ancestorPrefix))) {
				// don't output prefix declarations, which are also declared in moduleStaticContext
			} else {
				needPreservation = true;
				break;
			}
		}
		if (!needPreservation) {
			// Even when every prefix is covered, an ancestor default element namespace must still
			// be carried in unless the current scope declares one locally.
			String ancestorDefaultNamespaceURI = ancestorNamespaceContext.getDefaultElementTypeNamespace();
			NamespaceContext.NamespaceDeclaration defaultNamespace = namespaceContext.getDefaultElementTypeNamespaceDeclaration();
			if (ancestorDefaultNamespaceURI != null && (defaultNamespace == null || !defaultNamespace.isLocal()))
				needPreservation = true;
		}
		if (needPreservation) {
			// namespace preserving has to start at this expression
			QName elementName = new QName("ellefen-me", PreserveScopedNamespacesVisitor.ElementWrapper, "http://www.xqvendor.example/xquery/mediator");
			ExpressionList elementContent = new DefaultExpressionList(1);
			elementContent.add(expression);
			DirElemConstructor element = new DirElemConstructor(elementName, null, elementContent);
			// The assert holds because the loop above already found a declaration that this call
			// now adds.
			boolean startedNamespaceScope = preserveNamespaces(element); 
			assert(startedNamespaceScope);
			
			assignCorrectPrefix4Wrapper(element);
			
			ExpressionList steps = new DefaultExpressionList(2);
			steps.add(element);
			steps.add(new AxisStep(AxisStep.CHILD, new NameTest(new QName(null, "*", null)), true));
			PathExpr pathExpr = new PathExpr(steps);
			visitor.typeExpression(pathExpr);
			
			return pathExpr;
		}
		else
			return null;
	}
	
	/**
	 * Prepends an xmlns:prefix attribute for each ancestor prefix that is neither in scope nor
	 * bound to the same URI in the module. It also prepends an xmlns attribute for an ancestor
	 * default element namespace not declared locally. Since each is inserted at index 0, the
	 * default declaration, when added, ends up first; otherwise the last prefix added is first.
	 * The scope is begun at most once, and only if something was added; the return value tells the
	 * caller whether to end it.
	 */
	private boolean preserveNamespaces(DirElemConstructor expression) throws XQueryException {
		assert(expression != null);
		
		// An attribute list is created when absent, so the declarations always have somewhere to
		// go.
		ExpressionList attributes = null;
		if (expression.hasAttributes())
			attributes = expression.getAttributes();
		else {
			attributes = new DefaultExpressionList();
			expression.setAttributes(attributes);
		}
		boolean startedNamespaceScope = false;
		
		Iterator ancestorNamespaces = ancestorNamespaceContext.getNamespacePrefixes();
		while (ancestorNamespaces.hasNext()) {
			String ancestorPrefix = (String)ancestorNamespaces.next();
			// ancestorDecl is not null, because of iterator semantics
			NamespaceContext.NamespaceDeclaration ancestorDecl = ancestorNamespaceContext.getNamespaceDeclaration(ancestorPrefix);
			assert(ancestorDecl != null);
			if (namespaceContext.isInScopePrefix(ancestorPrefix)) { 
				// already declared in the current scope
			} else if (moduleStaticContext.isInScopePrefix(ancestorPrefix) && equalsNSUri(ancestorDecl.uri, moduleStaticContext.getNamespaceURI(ancestorPrefix))) {
				// don't output prefix declarations, which are also declared in moduleStaticContext
			} else {
				String ancestorUri = ancestorNamespaceContext.getNamespaceURI(ancestorPrefix);
				// prepend prefix declaration
				Attribute attr = new Attribute(new QName("xmlns", ancestorPrefix, "http://www.w3.org/XML/1998/namespace"), 
											   new AttributeValue(AttributeValue.QUOT_ATTR_VALUE, DefaultExpressionList.create(new AttrCharContent(AttrCharContent.QUOT_ATTR_VALUE_CONTENT, ancestorUri))));
				visitor.typeExpression(attr);
				attributes.add(0 /*on front*/, attr);

				if (!startedNamespaceScope) { 
					namespaceContext.beginNamespaceScope();
					startedNamespaceScope = true;
				}
				namespaceContext.addNamespace(0, ancestorPrefix, ancestorUri);
			}
		}
		// for prefixes handle the default element namespace separate
		String ancestorDefaultNamespaceURI = ancestorNamespaceContext.getDefaultElementTypeNamespace();
		NamespaceContext.NamespaceDeclaration defaultNamespace = namespaceContext.getDefaultElementTypeNamespaceDeclaration();
		if (ancestorDefaultNamespaceURI != null && (defaultNamespace == null || (defaultNamespace != null && !defaultNamespace.isLocal()))) {
			// prepend default namespace declaration
			Attribute attr = new Attribute(new QName(null, "xmlns", "http://www.w3.org/XML/1998/namespace"), 
										   new AttributeValue(AttributeValue.QUOT_ATTR_VALUE, 
															  DefaultExpressionList.create(new AttrCharContent(AttrCharContent.QUOT_ATTR_VALUE_CONTENT, ancestorDefaultNamespaceURI))));
			visitor.typeExpression(attr);
			attributes.add(0 /*on front*/, attr);
			if (!startedNamespaceScope) { 
				namespaceContext.beginNamespaceScope();
				startedNamespaceScope = true;
			}
			namespaceContext.setDefaultElementTypeNamespace(0, ancestorDefaultNamespaceURI);
		}
		
		return startedNamespaceScope;
	}
	
	/**
	 * Leaves a name unchanged when the binding in effect will still resolve it; otherwise gives it
	 * the generated prefix for its URI. Example: with an ancestor local declaration b="b.com" that
	 * is neither in scope here nor in the module, b:e2 becomes a generated prefix plus e2, and
	 * that prefix is bound to b.com in the module.
	 */
	private void preserveProcessingName(QName name, boolean isEAT) throws XQueryException {
		assert(name != null);
		String prefix = name.getPrefix();
		String uri = name.getNamespaceURI();
		// A name without a namespace URI is never renamed. For an unprefixed element/type name
		// while the module has a default element namespace, that default is reset in the module,
		// moved to a generated prefix, and handed as the ancestor default to a helper visitor run
		// through moduleStaticContext.visit with the main query body.
		if (uri == null) {
			if (isEAT && prefix == null && moduleStaticContext.getDefaultElementTypeNamespace() != null) {
				// replace the module's default element namespace by a generated prefix
				// and preserve it as default namespace in the main query body
				String savedUri = moduleStaticContext.getDefaultElementTypeNamespace();
					moduleStaticContext.setDefaultElementTypeNamespace(2, Constants.DefaultElementTypeNamespace);
					// getPrefix runs before the map is shared below, so generatedPrefixes already
					// exists and the helper fills the same map.
					getPrefix(savedUri);
				NamespaceContextImpl savedContext = new NamespaceContextImpl();
					savedContext.beginNamespaceScope();
					savedContext.setDefaultElementTypeNamespace(2, savedUri);
				PreserveScopedNamespacesVisitor psnv = new PreserveScopedNamespacesVisitor(visitor);
					psnv.generatedPrefixes = this.generatedPrefixes;
				moduleStaticContext.visit(new StaticContext.VisitFunctor() {
					public void visit(Expression expression) throws XQueryException {
						psnv.preserveScopedNamespaces(expression, PreserveScopedNamespacesVisitor.this.moduleStaticContext, savedContext);
					}}, visitor.getMainQueryBody());
			}
			return;
		}
		if (prefix == null && isEAT) { 
			if (namespaceContext.getDefaultElementTypeNamespace() != null)				return;
			// With no ancestor default, the name's URI can only come from the module default, so
			// it resolves unchanged.
			if (ancestorNamespaceContext.getDefaultElementTypeNamespace() == null) {
              assert(equalsNSUri( moduleStaticContext.getDefaultElementTypeNamespace(), name.getNamespaceURI()));
			  return;
			}
			// fallback for default element type namespaces
		} else if (prefix == null && !isEAT) {
			if (namespaceContext.getDefaultFunctionNamespace() != null)				return;
			if (ancestorNamespaceContext.getDefaultFunctionNamespace() == null)		return;
			// fallback for default function namespaces
		} else {
			assert(prefix != null);
			
			// allow "*" as prefix test
			if (prefix.equals("*"))													return;
			
			if (namespaceContext.isInScopePrefix(prefix))							return;
			NamespaceContext.NamespaceDeclaration nsDecl = ancestorNamespaceContext.getNamespaceDeclaration(prefix);
			// An unknown or global ancestor prefix is not renamed, and neither is a local one that
			// repeats a well-known pair from DefaultNamespacesMap.
			if (nsDecl == null || nsDecl.isGlobal() || 
			   (nsDecl.isLocal() && 									// local scoped namespaces
			    DefaultNamespacesMap.containsKey(prefix) && StringUtility.equals(uri, (String)DefaultNamespacesMap.get(prefix)))) {		// default prefixes
				return; // if the prefix is a well known, well defined prefix (e.g. xs), there is no harm in using it, even if defined to be local
			}
		}
		
		// Reached only when an ancestor binding would otherwise be lost; the name keeps its URI
		// and takes the module-wide generated prefix.
		name.setPrefix(getPrefix(name.getNamespaceURI()));
	}
	
	/**
	 * Returns one prefix per URI, compared case-sensitively; a new prefix skips names already in
	 * scope in the module and is declared there before it is returned.
	 */
	private String getPrefix(String uri) throws XQueryException {
		assert(uri != null);
		String prefix = null;
		if (generatedPrefixes != null) {
			// Keys are the URIs as given, so URIs differing only in case get distinct prefixes,
			// matching equalsNSUri.
			prefix = (String)generatedPrefixes.get(uri);
			if (prefix != null)
				return prefix;
		}
		// Candidates are drawn until one is unbound in the module, so a prefix already added by
		// another instance sharing the same generator base is skipped.
		prefix = uniquePrefixGenerator.newVarName();
		while (moduleStaticContext.isInScopePrefix(prefix))
			prefix = uniquePrefixGenerator.newVarName();
		// Declaring the prefix in the module is what lets renamed names resolve without any local
		// declaration.
		moduleStaticContext.addNamespace(2, prefix, uri);
		if (generatedPrefixes == null)
			generatedPrefixes = new HashMap();
		generatedPrefixes.put(uri, prefix);
		return prefix;
	}

	/**
	 * Null equals only null; non-null URIs compare character by character.
	 */
	private static boolean equalsNSUri(String uri1, String uri2) {
		if (uri1 == null && uri2 == null)
			return true;
		if (uri1 != null && uri2 != null)
			return uri1.equals(uri2);
		return false;
	}

	/**
	 * Renames the marker element to the prefix and URI of its first namespace declaration, which
	 * preserveNamespaces put at index 0, so the wrapper's own name is bound by a declaration it
	 * carries. The URI is read as the single character-content item preserveNamespaces built. The
	 * local part is kept, so isNamespacePreserveWrapper still recognizes the wrapper.
	 */
	private void assignCorrectPrefix4Wrapper(DirElemConstructor element) {
		assert(element != null);
		// reuse the first namespace declaration attribute for the name of the "wrapper" element
		assert(element.getAttributes().size() > 0);
		QName elementName = element.getName();
		Attribute nsAttribute = (Attribute)element.getAttributes().get(0);
		
		String elementNamePrefix = getDeclaredNamespacePrefix(nsAttribute.getName());
		// an empty prefix denotes the default namespace
		elementNamePrefix = elementNamePrefix.length()==0?null:elementNamePrefix;
		String elementNameUri = ((AttrCharContent)nsAttribute.getValue().getContent().get(0)).getCharacters();
				
		elementName.setPrefix(elementNamePrefix);
		elementName.setNamespaceURI(elementNameUri);
	}

}
