package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.NamespaceScopeVisitor;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AttrCharContent;
import com.qualabex.xquery.expr.Attribute;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompNCName;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.DirCommentConstructor;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.DirPIConstructor;
import com.qualabex.xquery.expr.ElementCharContent;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.saxon.type.ValidationException;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.saxon.value.DecimalValue;
import com.qualabex.xquery.saxon.value.DoubleValue;
import com.qualabex.xquery.saxon.value.IntegerValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.DelegateXQueryStreamReader;
import com.qualabex.xquery.stream.Validator;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Compiles an expression into an XQueryStreamReader that when initialized with
 * the binding context, can produce output (the value of the expression).
 *
 * Just one note: this compiler is a very stupid ad hoc one. It merely optimizes a very
 * simple situation. No logic, no fancy optimization stuff.
 */
public class ExpressionToXQueryStreamReader extends DelegateXQueryStreamReader {
	
	/**
	 * The producer currently being read. Null means nothing has been read since the last
	 * initialize.
	 */
	private EventProducer eventProducer;
	/**
	 * Head of the compiled producer chain. The chain is built once and replayed from here after
	 * every initialize.
	 */
	private EventProducer start;
	
	/**
	 * Maps a variable local name to its position in externalVariables.
	 */
	protected Map varNamesToIndices;
	private String externalVariables[];
	
	Sequence[] variableBindings;
	
	/**
	 * Once set, _next returns 0 without touching the producers until initialize clears it.
	 */
	private boolean atEnd;
	
	/**
	 * The delegate starts as null. _next points xqsr at whichever producer emitted the current
	 * event.
	 */
	private ExpressionToXQueryStreamReader() {
		super(null);
	}
	
	/**
	 * The variable names are collected before the compiler runs, so the index map exists before
	 * any producer holding this reader is built. The returned reader produces nothing until
	 * initialize has been called.
	 */
	public static ExpressionToXQueryStreamReader compile(Expression expression, ModuleStaticContext moduleStaticContext) throws XQueryException {
		ExpressionToXQueryStreamReader xqsr = new ExpressionToXQueryStreamReader();
		xqsr.buildExternalVariables(expression);
		xqsr.start = new EventCompiler(xqsr).compile(expression, moduleStaticContext);
		return xqsr;
	}
	
	/**
	 * Only the local part of each variable name is kept, and the TreeSet removes duplicates and
	 * sorts by String order. So $b, $a, $b gives externalVariables ["a", "b"] with a→0 and b→1.
	 * Two names with different prefixes but the same local part share one index.
	 */
	private void buildExternalVariables(Expression expression) throws XQueryException {
		varNamesToIndices = new HashMap();
		
		ExprGetAllVariableNamesVisitor getAllVarNames = new ExprGetAllVariableNamesVisitor();
		expression.accept(getAllVarNames);
		
		SortedSet sortedVarNames = getAllVarNames.allVariableNames;
		
		externalVariables = new String[sortedVarNames.size()];
		Iterator it = sortedVarNames.iterator();
		int i=0;
		while(it.hasNext()) {
			String varName = (String)it.next();
			externalVariables[i] = varName;
			varNamesToIndices.put(varName, new Integer(i));
			i++;
		}
	}
	
	public String[] getExternalVariables() {
		return externalVariables;
	}
	
	/**
	 * The compiled chain is reused. Clearing eventProducer makes the next _next restart from start
	 * with the new bindings.
	 */
	public void initialize(Sequence[] variableBindings) {
		this.variableBindings = variableBindings;
		// make sure we start over
		eventProducer = null;
		atEnd = false;
	}
	
	/**
	 * Returns 0 at the end of the whole chain, and again on every later call.
	 */
	protected int _next() throws XQueryException {
		
		if (atEnd) {
			return 0;
		}
		
		if (eventProducer == null) {
			if (start == null) {
				atEnd = true;
				return 0;
			}
			// The first producer starts with no preceding atomic value and no default namespace
			// declared.
			start.initialize(false, false);
			xqsr = start;
			eventProducer = start;
		}
		
		assert(eventProducer == xqsr);
		
		// A producer returns 0 when it is exhausted. The loop then moves along the chain until a
		// producer yields a real event.
		int tmp = eventProducer.next();
		// 0 marks the end of the current event producer
		while (tmp == 0) {
			// well, we don't want to copy the boolean contents
			// everytime because things are often going to be the same.
			boolean wasAtomic = eventProducer.lastWasAtomicValue();
			boolean defaultNSDeclared = eventProducer.isDefaultNSDeclared();
			boolean lookedAhead = eventProducer.lookedAhead();
			
			eventProducer = eventProducer.nextEventProducer();
			// End of chain: the delegate is cleared and atEnd is set, so later calls return 0
			// straight away.
			if (eventProducer == null) {
				xqsr = null;
				eventProducer = null;
				atEnd = true;
				return 0;
			}
			
			// A producer that looked ahead has already pulled the next producer's first event.
			// That event is taken as is, without initializing or advancing the next producer.
			if (lookedAhead) {
				// the next event has already been pulled from the parser prior to end of current.
				tmp = eventProducer.getEventType();
			} else {
				// proceed
				eventProducer.initialize(wasAtomic, defaultNSDeclared);
				tmp = eventProducer.next();
			}
		}
		
		// For this event type, the producer's stream is told to resume from this reader.
		if (tmp == 13) {
			// TODO: the biggest problem with this construction is that we really can't specify when to stop returning nodes/content
			// and hence we expect calling expressions to call back this as a source stream. Ouch. Maybe: have a mediator?
			eventProducer.getStream().setResumeStream(this);
		}
		
		// The delegate must point at the producer that emitted tmp, so accessors inherited from
		// the delegate class read that producer's state.
		xqsr = eventProducer;
		
		return tmp;
	}
	
	/**
	 * Builds a singly linked chain of producers. Each compile method returns the head of what it
	 * built and leaves `last` at the tail. Callers link the next producer onto `last`, not onto
	 * the returned head, because an element's tail is its end element.
	 */
	private static class EventCompiler {
		
		ExpressionToXQueryStreamReader xqsr;
		EventProducer last;
		
		int startIndex = 0;
		HashMap allDeclaredNamespaces;
		HashMap allUsedNamespaces = new HashMap();
		/**
		 * Namespaces first used by the element being compiled, as a flat list of pairs. For
		 * example, [null, "u1", "p", "u2"] gives a default declaration and one for p.
		 */
		ArrayList currentUsedNamespaces;//<String> prefix, uri, prefix, uri, ...
		private HashSet currentUsedPrefixes;
		
		private EventCompiler(ExpressionToXQueryStreamReader xqsr) {
			this.xqsr = xqsr;
		}
		
		/**
		 * Seeds the declared namespaces from the module's in-scope namespaces. A path expression
		 * is accepted only in the asserted shape: a wrapper element with one content item,
		 * followed by child::* or attribute::*. Only the wrapper's namespace declarations are
		 * kept, and only its single content item is compiled.
		 */
		private EventProducer compile(Expression expression, ModuleStaticContext moduleStaticContext) throws XQueryException {
			
			allDeclaredNamespaces = new HashMap();
			Iterator i = moduleStaticContext.getInScopeNamespaces(true).values().iterator();
			while(i.hasNext()) {
				NamespaceContext.NamespaceDeclaration decl = (NamespaceContext.NamespaceDeclaration)i.next();
				allDeclaredNamespaces.put(decl.prefix, decl.uri);
			}
			
			if (expression.getExpressionKind() == Expression.PATH_EXPR) {
				final PathExpr pe = (PathExpr)expression;
				assert(pe.getSteps().get(0).getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR);
				assert(((DirElemConstructor)(pe.getSteps().get(0))).getContent().size() == 1);
				assert(((AxisStep)(pe.getSteps().get(1))).toString().equals("child::*") || ((AxisStep)(pe.getSteps().get(1))).toString().equals("attribute::*"));
				DirElemConstructor wrapper = (DirElemConstructor)pe.getSteps().get(0);
				// get all namespace attribute, just to know
				ExpressionIterator namespaceDecls = wrapper.getAttributes().iterator();
				while (namespaceDecls.hasNext()) {
					Attribute namespaceDecl = (Attribute)namespaceDecls.next();
					assert(
							(namespaceDecl.getName().getPrefix() == null && namespaceDecl.getName().getLocalPart().equals("xmlns"))
							|| namespaceDecl.getName().getPrefix().equals("xmlns")
							);
					assert(namespaceDecl.getName().getNamespaceURI().equals("http://www.w3.org/XML/1998/namespace"));
					String p = NamespaceScopeVisitor.getDeclaredNamespacePrefix(namespaceDecl.getName());
					// The empty default-namespace prefix is stored under the null key, matching
					// how the rest of the compiler looks it up.
					if (p.length() == 0) {
						p = null;
					}
					allDeclaredNamespaces.put(p, namespaceDecl.getValue().hasContent() ? ((AttrCharContent)namespaceDecl.getValue().getContent().get(0)).getCharacters() : "");
				}
				// remove it from the path expression
				expression = wrapper.getContent().get(0);
			}
			
			return compile(expression, true);
		}
		
		/**
		 * Any other expression kind raises XQueryException, after the assert when assertions are
		 * on. The result can be null, because an empty enclosed sequence compiles to nothing.
		 */
		private EventProducer compile(Expression e, boolean firstInEnclosedExpression) throws XQueryException {
			EventProducer result = null;
			switch(e.getExpressionKind()) {
				case Expression.COMP_ATTR_CONSTRUCTOR:
					result = compileCompAttrConstructor((CompAttrConstructor)e); break;
				case Expression.COMP_COMMENT_CONSTRUCTOR:
					result = compileCompCommentConstructor((CompCommentConstructor)e); break;
				case Expression.COMP_DOC_CONSTRUCTOR:
					result = compileCompDocConstructor((CompDocConstructor)e); break;
				case Expression.COMP_ELEM_CONSTRUCTOR:
					result = compileCompElemConstructor((CompElemConstructor)e); break;
				case Expression.COMP_TEXT_CONSTRUCTOR:
					result = compileCompTextConstructor((CompTextConstructor)e); break;
				case Expression.COMP_PI_CONSTRUCTOR:
					result = compileCompPIConstructor((CompPIConstructor)e); break;
				case Expression.DIR_COMMENT_CONSTRUCTOR:
					result = compileDirCommentConstructor((DirCommentConstructor)e); break;
				case Expression.DIR_ELEM_CONSTRUCTOR:
					result = compileDirElemConstructor((DirElemConstructor)e); break;
				case Expression.DIR_PI_CONSTRUCTOR:
					result = compileDirPIConstructor((DirPIConstructor)e); break;
				case Expression.EXPR:
					result = compileExpr((Expr)e); break;
				case Expression.VAR_NAME:
					result = compileVarName((VarName)e, firstInEnclosedExpression); break;
				case Expression.ELEMENT_CHAR_CONTENT:
					result = compileElementCharContent((ElementCharContent)e); break;
				case Expression.LITERAL:
					result = compileLiteral((Literal)e, firstInEnclosedExpression); break;
				default:
					assert false;
					// TODO: throw particular exception
					throw new XQueryException();
			}
			return result;
		}
		
		/**
		 * Returns true only when the type is known and no part of it can be an attribute. A null
		 * type counts as possibly holding attributes.
		 */
		boolean noAttribute(XQType xqType) {
			XQType.BooleanFunction f = new XQType.BooleanFunction() {
				public boolean f(XQType type) {
					return type.isAttribute();
				}
			};
			
			if (xqType != null) {
				return !xqType.forSomeR(f);
			} else {
				return false;
			}
		}
		
		/**
		 * The namespace state is saved and replaced by clones. Declarations made inside this
		 * element then reach its children but not its siblings, and lines 484-487 put the saved
		 * state back. Leading content that can yield attributes is folded into the start element.
		 * The first item that cannot yield attributes ends that scan and becomes the first child.
		 */
		EventProducer compileDirElemConstructor(DirElemConstructor e) throws XQueryException {
			boolean validate = false;
			HashMap tmpAllDeclaredNamespaces = allDeclaredNamespaces;
			HashMap tmpAllUsedNamespaces = allUsedNamespaces;
			ArrayList tmpCurrentUsedNamespaces = currentUsedNamespaces;
			HashSet tmpCurrentElementPrefixes = currentUsedPrefixes;
			
			allDeclaredNamespaces = (HashMap)tmpAllDeclaredNamespaces.clone();
			allUsedNamespaces = (HashMap)tmpAllUsedNamespaces.clone();
			currentUsedNamespaces = new ArrayList(); 
			currentUsedPrefixes = new HashSet();
			
			EventProducer_StartElement startElement = new EventProducer_StartElement(e.getName());
			
			// though theoretically we should throw an error when the used element prefixes in an element
			// are not declared at that point of the element, we add it here for simplicity sake.
			// it can be switched off by crating a finish check for startElement.
			addNamespace(e.getName());
			
			// this is identical for both attributes attribute values should have been changed as well?
			if (e.hasAttributes()) {
				ExpressionIterator i = e.getAttributes().iterator();
				while(i.hasNext()) {
					Attribute a = (Attribute)i.next(); 
					String nsprefix = NamespaceScopeVisitor.getDeclaredNamespacePrefix(a.getName());
					
					// A null prefix means an ordinary attribute. A non-null prefix means a
					// namespace declaration, where "" stands for the default namespace.
					if (nsprefix == null) {
						// not a namespace definition, but namespace is used (though we don't need to check it?)
						addNamespace(a.getName());
							
						// ok, second thoughts on optimizing (EventProducer_Attribute): this doesn't matter in the case
						// where we use continuation in a threaded environment. The gain in time for optimizing would be
						// equal to overhead created by switching threads (or executing code). However, it's soo much easier
						// to do this here.
						
						// if the prefixes are declared correctly, all we've got to do now is: add attribute and namespace
						
						// now the namespace prefix is linked to URI, though the prefix might be non-linked to it
						// during the rest of the query 
						startElement.addAttribute(a.getName(), processDirectAttributeContentExpression(a.getValue().getContent()));
						
					} else {
						if (nsprefix.length() == 0) {
							nsprefix = null;
						}
						String uri;
						// A declaration with no value binds the prefix to the empty URI.
						if (!a.getValue().hasContent()) {
							uri = "";
						} else {
							uri = ((AttrCharContent)a.getValue().getContent().get(0)).getCharacters();
						}
						// well.. actually not all attribute characters can be used by URI, but we won't be going that further
						allDeclaredNamespaces.put(nsprefix, uri);
						addNamespace(nsprefix, uri);
					}
					
				}
			}
			
			last = startElement;
			
			int p=0, c=0;
			
			if (e.hasContent()) {
				boolean cont = true;
				startIndex = 0;
				
				int size1 = e.getContent().size();
				for(p=0; p<size1 && cont; p++) {
					Expression child1 = e.getContent().get(p);
					if (child1.getExpressionKind() == Expression.COMP_ATTR_CONSTRUCTOR) {
						
						// we expect attributes to be checked already
						CompAttrConstructor a = (CompAttrConstructor) child1;
						
						if (a.getName().getExpressionKind() == Expression.QNAME) {
							addNamespace((QName)a.getName());
							startElement.addAttribute((QName)a.getName(), processContentExpression(a.getExpression()));
							validate = true;
						} else {
							// pull out attribute for varName if more than just one, but keep linked to first/second attribute
							
							EventProducer_StartElement oldStartElement = startElement;
							// A name that comes from a variable needs the appending start element.
							// The old start element is wrapped, and `last` is repointed if it
							// still referred to the old one, so the chain links to the wrapper.
							startElement = EventProducer_StartElementAppendAttr.createFromStartElement(startElement, allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
							// replace pointers
							if (last == oldStartElement) {
								last = startElement;
							}
							((EventProducer_StartElementAppendAttr)startElement).addAttribute(new VarNameNameProvider(xqsr, (VarName)a.getName(), allDeclaredNamespaces, true), processContentExpression(a.getExpression()));
						}
						
					} else if (child1.getExpressionKind() == Expression.VAR_NAME) {
						// get only attributes?
						
						if (noAttribute(child1.getXQType())) {
							// A variable that cannot yield attributes stops the scan and is
							// compiled later as content.
							cont = false;
						} else {
							// pull out attribute for varName if more than just one, but keep linked to first/second attribute
							
							EventProducer_StartElement oldStartElement = startElement;
							startElement = EventProducer_StartElementAppendAttr.createFromStartElement(startElement, allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
							// replace pointers
							if (last == oldStartElement) {
								last = startElement;
							}
							
							VarName vn = (VarName)child1;
							
							EventProducer myLast = last;
							// The variable's producer goes into the chain after `last` and is also
							// registered with the start element.
							EventProducer tmp = compileVarName(vn, true);
							myLast.setNextEventProducer(tmp);
							last = tmp;
							
							((EventProducer_StartElementAppendAttr)startElement).addEventProducer(last);
						}
						
					} else if (child1.getExpressionKind() == Expression.EXPR) {
						// skim on all attributes in it.
						// TODO: in case that QNAME are mixed, an optimized mixed setup should be used from here on (?)
						ExpressionList el = ((Expr)child1).getSequence();
						
						int size2 = el.size();
						for(c=0; c<size2 && cont; c++) {
							Expression child2 = el.get(c);
							
							if (child2.getExpressionKind() == Expression.COMP_ATTR_CONSTRUCTOR) {
								CompAttrConstructor a = (CompAttrConstructor) child2;
								if (a.getName().getExpressionKind() == Expression.QNAME) {
									addNamespace((QName)a.getName());
									startElement.addAttribute((QName)a.getName(), processContentExpression(a.getExpression()));
									validate = true;
								} else {
									// pull out attribute for varName if more than just one, but keep linked to first/second attribute
									
									EventProducer_StartElement oldStartElement = startElement;
									startElement = EventProducer_StartElementAppendAttr.createFromStartElement(startElement, allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
									// replace pointers
									if (last == oldStartElement) {
										last = startElement;
									}
									((EventProducer_StartElementAppendAttr)startElement).addAttribute(new VarNameNameProvider(xqsr, (VarName)a.getName(), allDeclaredNamespaces, true), processContentExpression(a.getExpression()));
								}
							} else if (child2.getExpressionKind() == Expression.VAR_NAME) {
								
								// get only attributes?
								
								if (noAttribute(child2.getXQType())) {
									cont = false;
								} else {
									// pull out attribute for varName if more than just one, but keep linked to first/second attribute
									
									EventProducer_StartElement oldStartElement = startElement;
									startElement = EventProducer_StartElementAppendAttr.createFromStartElement(startElement, allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
									if (last == oldStartElement) {
										// replace pointers
										last = startElement;
									}
									
									VarName vn = (VarName)child2;
									
									EventProducer myLast = last;
									// Only the first item of the enclosed sequence is compiled as
									// first. Later items get the flag that the producers use for
									// separator handling.
									EventProducer tmp = compileVarName(vn, c==0);
									myLast.setNextEventProducer(tmp);
									last = tmp;
									
									
									((EventProducer_StartElementAppendAttr)startElement).addEventProducer(last);
								}
								
								
							} else {
								// no more attributes possible (probably)
								cont = false;
							}
							
						}
						// The for loop has already incremented c past the item that stopped the
						// scan, so c-1 is that item. For example, [attr, attr, $x, "t"] with $x
						// attribute-free stops at c=2, the loop leaves c=3, and startIndex=2.
						// compileExpr then resumes there.
						if (!cont) {
							// update startIndex
							startIndex = c-1;
						}
					} else {
						// no more attributes possible (probably)
						cont = false;
					}
				}
				
				// p is likewise one past the stopping item. Decrementing it makes the content loop
				// start at that item. For example, content [attrs, "t"] stopping at "t" leaves
				// p=2, which becomes 1.
				if (!cont) {
					// update startIndex
					p--;
				}
				
			}
			
			// Only namespaces first used by this element are declared on it, because
			// currentUsedNamespaces was replaced with a fresh list above.
			for (int i=0; i < currentUsedNamespaces.size()/2; i++) {
				startElement.addNamespace((String)currentUsedNamespaces.get(i*2), (String)currentUsedNamespaces.get(i*2+1));
			}
			
			if (e.hasContent()) {
				EventProducer myLast = last;
				ExpressionList content = e.getContent();
				int size = content.size();
				for (int i=p;i<size;i++) {
					AbstractEventProducer temp = (AbstractEventProducer) compile(content.get(i), true);
					if (temp != null) {
						myLast.setNextEventProducer(temp);
						// The child's tail, not its head, is where the next sibling attaches. Null
						// children, from empty sequences, are skipped.
						myLast = last;
					}
				}
				EventProducer_EndElement endElement = new EventProducer_EndElement(startElement);
				myLast.setNextEventProducer(endElement);
				last = endElement;
			} else {
				EventProducer_EndElement endElement = new EventProducer_EndElement(startElement);
				last.setNextEventProducer(endElement);
				last = endElement;
			}
			
			// The restore happens after the children are compiled, so the children saw this
			// element's declarations.
			allDeclaredNamespaces = tmpAllDeclaredNamespaces;
			allUsedNamespaces = tmpAllUsedNamespaces;
			currentUsedNamespaces = tmpCurrentUsedNamespaces;
			currentUsedPrefixes = tmpCurrentElementPrefixes;
			
			// Validation runs only when a fixed-QName attribute came from a computed attribute
			// constructor.
			if (validate) {
				Validator.validateStartElement(startElement);
			}
			
			return startElement;
		}
		
		/**
		 * The element name is either a QName, a string literal split at the first colon, or a
		 * variable resolved when events are produced. The variable case receives clones, so its
		 * name provider keeps the namespace state as it is at this point.
		 */
		EventProducer compileCompElemConstructor(CompElemConstructor e) throws XQueryException {
			
			HashMap tmpAllDeclaredNamespaces = allDeclaredNamespaces;
			HashMap tmpAllUsedNamespaces = allUsedNamespaces;
			ArrayList tmpCurrentUsedNamespaces = currentUsedNamespaces;
			HashSet tmpCurrentElementPrefixes = currentUsedPrefixes;
			
			allDeclaredNamespaces = (HashMap)tmpAllDeclaredNamespaces.clone();
			allUsedNamespaces = (HashMap)tmpAllUsedNamespaces.clone();
			currentUsedNamespaces = new ArrayList(); 
			currentUsedPrefixes = new HashSet();
			
			EventProducer_StartElement startElement;
			
			if (e.getName().getExpressionKind() == Expression.QNAME) {
				startElement = new EventProducer_StartElement((QName)e.getName());
				addNamespace((QName)e.getName());
			} else if (e.getName().getExpressionKind() == Expression.LITERAL) {
				String name = ((Literal)e.getName()).getCharacters();
				String localPart = null;
				String prefix = null, uri = null;
				
				int idx = name.indexOf(':');
				if (idx == -1) {
					localPart = name;
					prefix = null;
					// An unprefixed literal element name takes the default namespace, which may be
					// null. For example, "p:item" gives prefix "p", localPart "item", and the URI
					// declared for p.
					uri = (String)allDeclaredNamespaces.get(null);
				} else {
					localPart = name.substring(idx+1);
					prefix = name.substring(0,idx);
					uri = (String)allDeclaredNamespaces.get(prefix);
				}
				
				QName qname = new QName(prefix, localPart, uri);
				
				addNamespace(qname);
				startElement = new EventProducer_StartElement(qname);
			} else {
				// TODO: this cloning is really ugly. We have to find a way to do it only when actually necessary
				startElement = new EventProducer_ComplexStartElement(
						new VarNameNameProvider(xqsr, (VarName)e.getName(), allDeclaredNamespaces, false)
						, (HashMap)allUsedNamespaces.clone()
						, (ArrayList)currentUsedNamespaces.clone()
						, (HashSet)currentUsedPrefixes.clone());
			}
			
			last = startElement;
			
			if (e.getExpression() != null) {
				
				if (e.getExpression().getExpressionKind() == Expression.COMP_ATTR_CONSTRUCTOR) {
					// we expect attributes to be checked already
					CompAttrConstructor a = (CompAttrConstructor) e.getExpression();
					if (a.getName().getExpressionKind() == Expression.QNAME) {
						addNamespace((QName)a.getName());
						startElement.addAttribute((QName)a.getName(), processContentExpression(a.getExpression()));
					} else {
						
						// pull out attribute for varName if more than just one, but keep linked to first/second attribute
						EventProducer_StartElement oldStartElement = startElement;
						startElement = EventProducer_StartElementAppendAttr.createFromStartElement(startElement, allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
						// replace pointers
						if (last == oldStartElement) {
							last = startElement;
						}
						((EventProducer_StartElementAppendAttr)startElement).addAttribute(new VarNameNameProvider(xqsr, (VarName)a.getName(), allDeclaredNamespaces, true), processContentExpression(a.getExpression()));
						
					}
					// A lone attribute constructor gives a start element followed directly by the
					// end element.
					last = new EventProducer_EndElement(startElement);
					startElement.setNextEventProducer(last);
				} else if (e.getExpression().getExpressionKind() == Expression.VAR_NAME) {
					// just copy the rest
					
					if (noAttribute(e.getExpression().getXQType())) {
						// An attribute-free variable is compiled as plain content between the
						// start and end elements.
						AbstractEventProducer tmp = (AbstractEventProducer) compile(e.getExpression(), true);
						last = new EventProducer_EndElement(startElement);
						tmp.setNextEventProducer(last);
						startElement.setNextEventProducer(tmp);
					} else {
						// pull out attribute for varName if more than just one, but keep linked to first/second attribute
						EventProducer_StartElement oldStartElement = startElement;
						startElement = EventProducer_StartElementAppendAttr.createFromStartElement(startElement, allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
						// replace pointers
						if (last == oldStartElement) {
							last = startElement;
						}
						
						VarName vn = (VarName)e.getExpression();
						
						EventProducer tmp = compileVarName(vn, true);
						startElement.setNextEventProducer(tmp);
						last = new EventProducer_EndElement(startElement);
						tmp.setNextEventProducer(last);
						((EventProducer_StartElementAppendAttr)startElement).addEventProducer(tmp);
					}
				} else if (e.getExpression().getExpressionKind() == Expression.EXPR) {
					ExpressionList el = ((Expr)e.getExpression()).getSequence();
					
					int size2 = el.size();
					boolean cont = true;
					int c=0;
					for(c=0; c<size2 && cont; c++) {
						Expression child2 = el.get(c);
						if (child2.getExpressionKind() == Expression.COMP_ATTR_CONSTRUCTOR) {
							CompAttrConstructor a = (CompAttrConstructor) child2;
							if (a.getName().getExpressionKind() == Expression.QNAME) {
								addNamespace((QName)a.getName());
								startElement.addAttribute((QName)a.getName(), processContentExpression(a.getExpression()));
							} else if (a.getName().getExpressionKind() == Expression.LITERAL) {
								// Unlike element names, an unprefixed literal attribute name keeps
								// a null URI, because the default namespace does not apply to
								// attributes.
								String name = ((Literal)a.getName()).getCharacters();
								String localPart = null;
								String prefix = null, uri = null;
								
								int idx = name.indexOf(':');
								if (idx == -1) {
									localPart = name;
									prefix = null;
								} else {
									localPart = name.substring(idx+1);
									prefix = name.substring(0,idx);
									uri = (String)allDeclaredNamespaces.get(prefix);
								}
								
								QName qname = new QName(prefix, localPart, uri);
								
								addNamespace(qname);
								startElement.addAttribute(qname, processContentExpression(a.getExpression()));
							} else {
								
								// pull out attribute for varName if more than just one, but keep linked to first/second attribute
								EventProducer_StartElement oldStartElement = startElement;
								startElement = EventProducer_StartElementAppendAttr.createFromStartElement(startElement, allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
								// replace pointers
								if (last == oldStartElement) {
									last = startElement;
								}
								((EventProducer_StartElementAppendAttr)startElement).addAttribute(new VarNameNameProvider(xqsr, (VarName)a.getName(), allDeclaredNamespaces, true), processContentExpression(a.getExpression()));
								
							}
						} else if (child2.getExpressionKind() == Expression.VAR_NAME) {
							// just copy the rest
							
							if (noAttribute(child2.getXQType())) {
								cont = false;
							} else {
								// pull out attribute for varName if more than just one, but keep linked to first/second attribute
								EventProducer_StartElement oldStartElement = startElement;
								startElement = EventProducer_StartElementAppendAttr.createFromStartElement(startElement, allUsedNamespaces, currentUsedNamespaces, currentUsedPrefixes);
								// replace pointers
								if (last == oldStartElement) {
									last = startElement;
								}
								
								VarName vn = (VarName)child2;
								
								EventProducer myLast = last;
								EventProducer tmp = compileVarName(vn, c==0);
								myLast.setNextEventProducer(tmp);
								last = tmp;
								
								((EventProducer_StartElementAppendAttr)startElement).addEventProducer(last);
							}
							
						} else {
							// no more attributes possible (probably)
							cont = false;
						}
					}
					
					// If the scan stopped, c was incremented past the stopping item. If it never
					// stopped, c equals size2 and the loop below does nothing.
					if (!cont) {
						// update startIndex
						c--;
					}
					
					EventProducer myLast = last;
					for (int i=c;i<size2;i++) {
						// The first remaining item is compiled as first in its enclosed
						// expression, and the items after it are not.
						AbstractEventProducer temp = (AbstractEventProducer) compile(el.get(i), i==c);
						myLast.setNextEventProducer(temp);
						myLast = last;
					}
					
					EventProducer_EndElement endElement = new EventProducer_EndElement(startElement);
					myLast.setNextEventProducer(endElement);
					last = endElement;
					
				} else {
					AbstractEventProducer temp = (AbstractEventProducer) compile(e.getExpression(), true);
					startElement.setNextEventProducer(temp);
					
					EventProducer_EndElement endElement = new EventProducer_EndElement(startElement);
					last.setNextEventProducer(endElement);
					last = endElement;
				}
			} else {
				last = new EventProducer_EndElement(startElement);
				startElement.setNextEventProducer(last);
			}
			
			for (int i=0; i < currentUsedNamespaces.size()/2; i++) {
				startElement.addNamespace((String)currentUsedNamespaces.get(i*2), (String)currentUsedNamespaces.get(i*2+1));
			}
			
			allDeclaredNamespaces = tmpAllDeclaredNamespaces;
			allUsedNamespaces = tmpAllUsedNamespaces;
			currentUsedNamespaces = tmpCurrentUsedNamespaces;
			currentUsedPrefixes = tmpCurrentElementPrefixes;
			
			// since we didn't have to check the attribute order, we will do this here
			if (startElement instanceof EventProducer_StartElement) {
				Validator.validateStartElement(startElement);
			}
			
			return startElement;
		}
		
		/**
		 * A standalone attribute. A variable name is resolved when events are produced, using the
		 * current declared namespaces.
		 */
		EventProducer compileCompAttrConstructor(CompAttrConstructor e) throws XQueryException {
			if (e.getName().getExpressionKind() == Expression.QNAME) {
				last = new EventProducer_Attribute ((QName)e.getName(), processContentExpression(e.getExpression()));
			} else {
				last = new EventProducer_ComplexAttribute(new VarNameNameProvider(xqsr, (VarName)e.getName(), allDeclaredNamespaces, true), processContentExpression(e.getExpression()));
			}
			return last;
		}
		
		/**
		 * Direct element text is emitted without separator handling.
		 */
		EventProducer compileElementCharContent(ElementCharContent e) throws XQueryException {
			last = new EventProducer_Text(xqsr, new SimpleContentProvider(e.getCharacters()));
			return last;
		}
		
		/**
		 * Items after the first in an enclosed expression get the flag the text producer uses to
		 * handle separators between adjacent values.
		 */
		EventProducer compileLiteral(Literal e, boolean firstInEnclosedExpression) throws XQueryException {
			
			// check whether there's an expression inbetween this literal and the previous one.
			// if so, we might need extra care
			// this is not really dependent on whether or not we do neither start/end tag
			// if the previous content is not a literal && (this is not the first && there are separators),
			// we have to check for doubles
			last = new EventProducer_Text(new SimpleContentProvider(literalToString(e))
				, !firstInEnclosedExpression, true);
			return last;
		}
		
		EventProducer compileVarName(VarName e, boolean firstInEnclosedExpression) throws XQueryException {
			
			// check whether there's an expression inbetween this literal and the previous one.
			// if so, we might need extra care
			// this is not really dependent on whether or not we do neither start/end tag
			// if the previous content is not a literal && (this is not the first && there are separators),
			// we have to check for doubles
			
			/// well, this also takes attribute nodes
			
			String uri = (String)allUsedNamespaces.get(null);
			boolean defaultNamespaceIsDeclared = uri != null && uri.length() > 0;
			
			last = new EventProducer_Variable(xqsr, e, !firstInEnclosedExpression, defaultNamespaceIsDeclared);
			return last;
		}
		
		EventProducer compileCompTextConstructor(CompTextConstructor e) throws XQueryException {
			last = new EventProducer_Text(xqsr, processContentExpression(e.getExpression()));
			return last;
		}
		
		EventProducer compileDirCommentConstructor(DirCommentConstructor e) throws XQueryException {
			last = new EventProducer_Comment(e.getCharacters());
			return last;
		}
		
		EventProducer compileCompCommentConstructor(CompCommentConstructor e) throws XQueryException {
			EventProducer_Comment comment = new EventProducer_ComplexComment(processContentExpression(e.getExpression()));
			last = comment;
			return last;
		}
		
		EventProducer compileDirPIConstructor(DirPIConstructor e) throws XQueryException {
			last = new EventProducer_ProcessingInstruction(e.getTarget(), e.getCharacters());
			return last;
		}
		
		EventProducer compileCompPIConstructor(CompPIConstructor e) throws XQueryException {
			EventProducer_ProcessingInstruction pi = new EventProducer_ComplexProcessingInstruction(processContentExpression(e.getPITarget()), processContentExpression(e.getCharacters())); 
			last = pi;
			return last;
		}
		
		/**
		 * The body is compiled first so that `last` is its tail when the end document is linked.
		 * An empty body links the start document straight to the end document.
		 */
		EventProducer compileCompDocConstructor(CompDocConstructor  e) throws XQueryException {
			EventProducer temp = compile(e.getExpression(), false);
			
			EventProducer_StartDocument startDocument = new EventProducer_StartDocument();
			EventProducer_EndDocument endDocument =  new EventProducer_EndDocument();
			
			if (temp != null) {
				startDocument.setNextEventProducer(temp);
				last.setNextEventProducer(endDocument);
			} else {
				startDocument.setNextEventProducer(endDocument);
			}
			
			last = endDocument;
			
			return startDocument;
		}
		
		/**
		 * An empty sequence returns null, and callers must skip it. Compilation starts at
		 * startIndex so that items already folded into a start element are not emitted again.
		 */
		EventProducer compileExpr(Expr e) throws XQueryException {
			ExpressionList el = e.getSequence();
			
			if (el.size() == 0) {
				return null;
			} else {
				
				// startIndex is copied first because compiling a nested element resets the field
				// to 0.
				int myStartIndex = startIndex;
				startIndex = 0;
				
				EventProducer start = compile(el.get(myStartIndex), myStartIndex == 0);
				
				EventProducer myLast = last;
				
				int size = el.size();
				for (int i=myStartIndex+1;i<size;i++) {
					EventProducer temp = compile(el.get(i), false);
					if (temp != null) {
						myLast.setNextEventProducer(temp);
						myLast = last;
					}
				}
				return start;
			}
		}
		
		/**
		 * Numeric literals are turned into their canonical string form through the value classes.
		 * The 1703 type is returned unchanged. A ValidationException is rethrown unchecked. An
		 * unknown type yields "" when assertions are off.
		 */
		private String literalToString(Literal e) {
			
			switch(e.getType()) {
				case Literal.DECIMAL:
					DecimalValue dec = new DecimalValue(new BigDecimal(e.getCharacters()));
					return dec.getStringValue();
				case Literal.DOUBLE:
					DoubleValue dbl = new DoubleValue(Value.stringToNumber(e.getCharacters()));
					return dbl.getStringValue();
				case Literal.INTEGER:
					try {
						AtomicValue av = IntegerValue.stringToInteger(e.getCharacters()).asAtomic();
						return av.getStringValue();
					} catch (ValidationException e1) {
						throw new RuntimeException(e1);
					}
				case Literal.STRING:
					return e.getCharacters();
			}
			assert false;
			return "";
		}
		
		/**
		 * A missing or empty value gives "". Character parts become fixed strings, and any other
		 * part goes through processContentExpression, with one provider per part in source order.
		 */
		private ContentProvider processDirectAttributeContentExpression(ExpressionList el) throws XQueryException {
			if (el == null || el.size() == 0) {
				return new SimpleContentProvider("");
			} else {
				if (el.size() == 1) {
					Expression e = el.get(0);
					if (e.getExpressionKind() == Expression.ATTR_CHAR_CONTENT) {
						return new SimpleContentProvider(((AttrCharContent)e).getCharacters());
					} else {
						return processContentExpression(e);
					}
				} else {
					ContentProvider[] contentProviders = new ContentProvider[el.size()];
					ExpressionListIterator i = el.listIterator();
					int j=0;
					while(i.hasNext()) {
						Expression e = i.next();
						if (e.getExpressionKind() == Expression.ATTR_CHAR_CONTENT) {
							contentProviders[j++] = new SimpleContentProvider(((AttrCharContent)e).getCharacters());
						} else {
							contentProviders[j++] = processContentExpression(e);
						}
					}
					return new ComplexContentProvider(contentProviders);
				}
			}
		}
		
		/**
		 * Null gives "". A literal is normalized and an NCName gives its name. Anything else must
		 * be a VarName, and the cast fails otherwise.
		 */
		private ContentProvider processContentExpression(Expression e) throws XQueryException {
			if (e == null) {
				return new SimpleContentProvider("");
			} else {
				
				int kind = e.getExpressionKind();
				if (kind == Expression.LITERAL) {
					return new SimpleContentProvider(literalToString((Literal)e));
				} else if (kind == Expression.COMP_NCNAME) {
					return new SimpleContentProvider(((CompNCName)e).getName());
				} else {
					assert e.getExpressionKind() == Expression.VAR_NAME;
					return new VarNameContentProvider(xqsr, (VarName)e);
				}
			}
		}
		
		/**
		 * Note that we can be more clever here when we save the XML tag depth at which we're declaring the namespace.
		 * When ending an XQueryElement, we then check whether sibling elements have that prefix declared.
		 * If not, namespace declarations needs to be added.For, though slightly more complex (a recheck when ending
		 * an element) does have a small advantage: the stuff downstream doesn't have to deal with these issues.
		 * Or then again, since we're creating the elements this should be even least of problem as it adds an 
		 * unnecessary extra recheck.  
		 */
		private void addNamespace(String prefix, String uri) {
			// The first binding of a prefix within the current element wins, and later ones are
			// not added again. The closing assert checks that they agree. Because this checks
			// currentUsedPrefixes, an explicit declaration is repeated on each element that makes
			// it.
			assert(prefix == null || prefix.length() > 0);
			assert(uri != null);
			// note: it's possible to have an empty URI (when declaring prefix='' (null) )
			assert(prefix == null || (prefix != null && uri.length() > 0));
			
			if (!currentUsedPrefixes.contains(prefix)) {
				
				currentUsedPrefixes.add(prefix);
				currentUsedNamespaces.add(prefix);
				currentUsedNamespaces.add(uri);
				allUsedNamespaces.put(prefix, uri);
			}
			
			assert(uri.equals(allUsedNamespaces.get(prefix)));
			
		}
		
		/**
		 * Strange things might happen? When qname is to qname, and declares it's own namespace, and sets is to null? At least that's how I see it..
		 *  
		 * @param qname
		 */
		private void addNamespace(QName qname) {
			assert (qname.getPrefix() == null || qname.getPrefix().length() > 0);
			assert (qname.getNamespaceURI() == null || qname.getNamespaceURI().length() > 0);
			
			// Only the prefix is checked, against every namespace used in scope. A binding
			// inherited from an ancestor for the same prefix therefore suppresses this one
			// whatever its URI. A QName with no URI adds nothing.
			if (qname.getNamespaceURI() != null && !allUsedNamespaces.containsKey(qname.getPrefix())) {
				
				currentUsedPrefixes.add(qname.getPrefix());
				currentUsedNamespaces.add(qname.getPrefix());
				currentUsedNamespaces.add(qname.getNamespaceURI());
				allUsedNamespaces.put(qname.getPrefix(), qname.getNamespaceURI());
				
			}
		}
		
	}
	
	
	/**
	 * Collects the local names of every VarName in the tree, including variables used as
	 * constructor names.
	 */
	private static class ExprGetAllVariableNamesVisitor extends AllExpressionVisitor {
		
		private SortedSet allVariableNames = new TreeSet();
		
		public void visit(VarName expression) throws XQueryException {
			allVariableNames.add(expression.getName().getLocalPart());
		}
		
	}
	
}
