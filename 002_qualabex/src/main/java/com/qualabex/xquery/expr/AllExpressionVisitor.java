/*
 * Walks an XQuery expression tree depth-first and reports every node it enters to a pluggable
 * Functor, calling fPre before any of the node's children are visited and fPost after all of them.
 * Each visit method reaches child nodes by calling their accept with this same visitor, so the
 * whole traversal shares one prePostFunction and one recursion stack. Optional children are
 * checked with their has-methods before being visited. FLWOR, if and typeswitch expressions route
 * their parts through public process hooks that a subclass can override. An XQueryException thrown
 * by the Functor or by a child visit ends the walk at once.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

// Programmer's Note: Developers must be able to apply the same operation to
// all elements of an AST with as few or as many intermediate stages (that
// will be applied before or after applying the top-level operation) as they
// desire. This is achieved by feeding such a 'generic-purpose' ExpressionVisitor
// first a singleton Functor implementation whose methods fPre and fPost do
// nothing. The developer then extends this class, calling setPrePostFunction
// to replace this 'null' singleton with their own.
public class AllExpressionVisitor implements ExpressionVisitor {
	
	/**
	 * No-op Functor, so every visit method can call fPre and fPost unconditionally instead of
	 * testing for a missing callback.
	 */
	public static class DefaultFunctor implements Functor {
		public DefaultFunctor() {}
		public void fPre(Expression expression) throws XQueryException {/*do nothing*/}
		public void fPost(Expression expression) throws XQueryException {/*do nothing*/}
	}
	
	/**
	 * Callback pair invoked around each visited node: fPre sees a node before any descendant,
	 * fPost after every descendant, so a Functor can keep a stack that is pushed in fPre and
	 * popped in fPost. Throwing from either method stops the traversal and skips the fPost calls
	 * of every node still open.
	 */
	public static interface Functor {
		void fPre(Expression expression) throws XQueryException;
		void fPost(Expression expression) throws XQueryException;
	}
	
	/**
	 * A single shared instance is enough because DefaultFunctor has no fields, so visitors built
	 * with the no-argument constructor can all use it.
	 */
	public static final Functor DefaultFunctorObj = new DefaultFunctor();
	/**
	 * Read on every fPre and fPost call rather than cached, so a replacement set through
	 * setPrePostFunction takes effect at the very next callback, even partway through a walk.
	 */
	protected Functor prePostFunction;
	
	/**
	 * Delegates to the one-argument constructor so both paths share the same non-null check.
	 */
	public AllExpressionVisitor() {
		this(DefaultFunctorObj);
	}
	
	public AllExpressionVisitor(Functor prePostFunction) {
		// The assert is only evaluated when the JVM runs with assertions enabled; otherwise a null
		// is stored and the first visit fails with a NullPointerException on fPre.
		assert(prePostFunction != null);
		this.prePostFunction = prePostFunction;
	}
	
	public Functor getPrePostFunction() {
		return prePostFunction;
	}
	
	public void setPrePostFunction(Functor prePostFunction) {
		// If this is called from inside fPre of some node X, X's own fPost and the callbacks of
		// all of X's descendants go to the new Functor, while X's fPre has already gone to the old
		// one.
		assert(prePostFunction != null);
		this.prePostFunction = prePostFunction;
	}
	
	@Override
	public void visit(final AdditiveExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getLeftHandSide().accept(this);
		expression.getRightHandSide().accept(this);
		prePostFunction.fPost(expression);
	}
	
	@Override
	public void visit(final AndExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getLeftHandSide().accept(this);
		expression.getRightHandSide().accept(this);
		prePostFunction.fPost(expression);
	}
	
	@Override
	public void visit(AnyItemType expression) throws XQueryException {
		// Leaf pattern: with no children, fPre is followed directly by fPost, so a Functor that
		// only acts on leaves can work in either callback.
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}
	
	@Override
	public void visit(AnyKindTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(AtomicType expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// The type name is itself a node, so the Functor also receives a callback pair for it,
		// nested inside this one.
		expression.getName().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(Attribute expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getName().accept(this);
		expression.getValue().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(AttributeTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// The type name is only looked at when an attribute name exists; a test that carries a
		// type name without an attribute name would have that type name skipped.
		if (expression.hasAttributeName()) {
			expression.getAttributeName().accept(this);
			if (expression.hasTypeName()) {
				expression.getTypeName().accept(this);
			}
		}
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(AttributeValue expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// Empty content is skipped, so for an attribute with no value the Functor sees only this
		// node's own pair of callbacks.
		if (expression.hasContent()) {
			expression.getContent().accept(this);
		}
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(AxisStep expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// The node test is visited before the predicates, so a Functor sees what a step selects
		// before the filters applied to it.
		expression.getNodeTest().accept(this);
		if (expression.hasPredicates()) {
			expression.getPredicates().accept(this);
		}
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(BaseURIDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getURI().accept(this);
		prePostFunction.fPost(expression);
	}
	
	@Override
	public void visit(CaseClause expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// The bound variable name is optional and visited first, then the matched type, then the
		// branch result, which keeps declaration ahead of use.
		if (expression.hasVarName()) {
			expression.getVarName().accept(this);
		}
		expression.getSequenceType().accept(this);
		expression.getReturnExpression().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(CastableExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// Operand first, then the target type; the cast expression below uses the same order.
		expression.getExpression().accept(this);
		expression.getSingleType().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(CastExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getExpression().accept(this);
		expression.getSingleType().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(ComparisonExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getLeftHandSide().accept(this);
		expression.getRightHandSide().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(CompAttrConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// The name is always visited; the content expression only when present, so an empty
		// constructed attribute yields callbacks for the name alone.
		expression.getName().accept(this);
		if (expression.hasExpression()) {
			expression.getExpression().accept(this);
		}
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(CompCommentConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getExpression().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(CompDocConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getExpression().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(CompElemConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getName().accept(this);
		if (expression.hasExpression()) {
			expression.getExpression().accept(this);
		}
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(CompTextConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getExpression().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(CompNCName expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(CompPIConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// The target is required and visited before the optional character content.
		expression.getPITarget().accept(this);
		if (expression.hasCharacters()) {
			expression.getCharacters().accept(this);
		}
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(ConstructionDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(CommentTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(ContextItemExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(DefaultCollationDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getCollation().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(DefaultNamespaceDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getURI().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(DirCommentConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(DirPIConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}
	
	@Override
	public void visit(DocumentTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// An element test inside the document test is optional; without one this node behaves like
		// a leaf.
		if (expression.hasElementTest()) {
			expression.getElementTest().accept(this);
		}
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(DirElemConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// Visits the tag name, then the attribute list, then the content, matching source order;
		// each of the last two is skipped when absent.
		expression.getName().accept(this);
		if (expression.hasAttributes()) {
			expression.getAttributes().accept(this);
		}
		if (expression.hasContent()) {
			expression.getContent().accept(this);
		}
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(ElementCharContent expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(ElementTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// Same nesting rule as the attribute test: the type name is reached only through a present
		// element name.
		if (expression.hasElementName()) {
			expression.getElementName().accept(this);
			if (expression.hasTypeName()) {
				expression.getTypeName().accept(this);
			}
		}
		prePostFunction.fPost(expression);
	}
	
	@Override
	public void visit(Expr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// The wrapped sequence is handed to accept, so its members are reported as direct
		// descendants of this node.
		expression.getSequence().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(ExpressionList list) throws XQueryException {
		// Lists get no fPre or fPost of their own, so a Functor never receives the list node
		// itself, only its members in index order. The size is read once before the loop; an empty
		// list visits nothing, and a list of three members yields three callback pairs.
		int len = list.size();
		for(int ix = 0; ix < len; ix++) {
			// Each member dispatches on its own concrete type through accept, so lists may mix
			// node kinds.
			final Expression inner = list.get(ix);
			inner.accept(this);
		}
	}

	@Override
	public void visit(FilterExpr expression) throws XQueryException {
		// The filtered expression is visited before its optional predicates.
		prePostFunction.fPre(expression);
		expression.getExpression().accept(this);
		if (expression.hasPredicates()) {
			expression.getPredicates().accept(this);
		}
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(FLWORExpr expression) throws XQueryException {
		// The four parts run through overridable hooks in source order; a subclass can reorder or
		// skip parts, while fPre and fPost still bracket whatever the hooks do.
		prePostFunction.fPre(expression);
		processFLWORVariables(expression);
		processFLWORWhereClause(expression);
		processFLWOROrderByClause(expression);
		processFLWORReturnExpr(expression);
		prePostFunction.fPost(expression);
	}
	
	public void processFLWORVariables(FLWORExpr expression) throws XQueryException {
		// The variable bindings are visited first, so a Functor sees the for and let declarations
		// before the where, order by and return parts that may refer to them.
		expression.getVariables().accept(this);
	}
	
	public void processFLWORWhereClause(FLWORExpr expression) throws XQueryException {
        // A FLWOR without a where clause skips straight to ordering.
        if(expression.hasWhereClause()) {
		    expression.getWhereClause().accept(this);
        }
	}
	
	public void processFLWOROrderByClause(FLWORExpr expression) throws XQueryException {
        // Ordering is optional in the same way as the where clause.
        if(expression.hasOrderByClause()) {
		    expression.getOrderByClause().accept(this);
        }
	}
	
	public void processFLWORReturnExpr(FLWORExpr expression) throws XQueryException {
		// The return expression is always present and always visited last by the default visit
		// order.
		expression.getReturnExpression().accept(this);
	}

	@Override
	public void visit(FunctionCall expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// The function name is visited before the optional argument list.
		expression.getName().accept(this);
		if (expression.hasArguments()) {
			expression.getArguments().accept(this);
		}
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(FunctionDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getName().accept(this);
		if (expression.hasParameters()) {
			expression.getParameters().accept(this);
		}
		if (expression.hasResultType()) {
			expression.getResultType().accept(this);
		}
        // An external declaration is visited without its body, so only the name, parameters and
        // result type are reported for it.
        if(!expression.isExternal()) {
        	expression.getBody().accept(this);
        }
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(IfExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// Condition, then branch and else branch, each through a hook that a subclass can
		// override, for example to visit just one branch.
		processConditionalIfExpression(expression);
		processConditionalThenExpression(expression);
		processConditionalElseExpression(expression);
		prePostFunction.fPost(expression);
	}
	
	public void processConditionalIfExpression(IfExpr expression) throws XQueryException {
		expression.getIfExpression().accept(this);
	}
	
	public void processConditionalThenExpression(IfExpr expression) throws XQueryException {
		expression.getThenExpression().accept(this);
	}
	
	public void processConditionalElseExpression(IfExpr expression) throws XQueryException {
		// The else branch is visited unconditionally, so every IfExpr handed to this visitor must
		// carry one.
		expression.getElseExpression().accept(this);
	}

	@Override
	public void visit(InstanceofExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getExpression().accept(this);
		expression.getSequenceType().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(IntersectExceptExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getLeftHandSide().accept(this);
		expression.getRightHandSide().accept(this);
		prePostFunction.fPost(expression);
	}
	
	@Override
	public void visit(Literal expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(LibraryModule expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// Version declaration, then module declaration, then prolog; only the module declaration
		// is required here.
		if (expression.hasVersionDecl()) {
			expression.getVersionDecl().accept(this);
		}
		expression.getModuleDecl().accept(this);
        if(expression.hasProlog()) {
		    expression.getProlog().accept(this);
        }
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(MainModule expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// Version declaration and prolog are optional and come before the query body, so prolog
		// declarations are reported before the body that uses them.
		if (expression.hasVersionDecl()) {
			expression.getVersionDecl().accept(this);
		}
        if(expression.hasProlog()) {
		    expression.getProlog().accept(this);
        }
		expression.getQueryBody().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(ModuleDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getURI().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(ModuleImport expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// The namespace is required; location hints are visited only when present.
		expression.getTargetNamespace().accept(this);
        if(expression.hasLocations()) {
		    expression.getLocations().accept(this);
        }
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(MultiplicativeExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getLeftHandSide().accept(this);
		expression.getRightHandSide().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(NamespaceDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getURI().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(NameTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getName().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(OrderByClause expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// Each sort key in the list gets its own pair of callbacks inside this clause's pair.
		expression.getOrderSpecList().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(OrderSpec expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// The sort expression is visited before its optional collation.
		expression.getExpression().accept(this);
        if(expression.hasCollation()) {
		    expression.getCollation().accept(this);
        }
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(OptionDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getName().accept(this);
		prePostFunction.fPost(expression);
	}
	
	@Override
	public void visit(OrExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getLeftHandSide().accept(this);
		expression.getRightHandSide().accept(this);
		prePostFunction.fPost(expression);
	}
	
	@Override
	public void visit(Param expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getName().accept(this);
        if(expression.hasTypeDeclaration()) {
		    expression.getTypeDeclaration().accept(this);
        }
		prePostFunction.fPost(expression);
	}
	
	@Override
	public void visit(PathExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// Steps are visited in list order, which for a path means left to right.
		expression.getSteps().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(PITest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}
	
	@Override
	public void visit(Prolog expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// A prolog with no declarations reports only its own callbacks.
		if(expression.hasDeclarations()) {
	        expression.getDeclarations().accept(this);
		}
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(QName expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}
	
	@Override 
	public void visit(QuantifiedExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// Bindings are visited before the satisfies test, so the variables are reported before
		// their use.
		expression.getVariables().accept(this);
		expression.getSatisfiesExpression().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(RangeExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getLeftHandSide().accept(this);
		expression.getRightHandSide().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(SchemaAttributeTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getAttributeName().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(SchemaElementTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getElementName().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(SchemaImport expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getTargetNamespace().accept(this);
        if(expression.hasLocations()) {
		    expression.getLocations().accept(this);
	    }
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(SequenceType expression) throws XQueryException {
		prePostFunction.fPre(expression);
		final int occurrenceIndicator = expression.getOccurrenceIndicator();
		// The occurrence indicator decides whether an item type exists; ZERO stands for a type
		// with no item type, so nothing is visited beneath it.
		switch(occurrenceIndicator) {
			case SequenceType.ZERO:
				//do nothing (no inners)
				break;
			case SequenceType.ZERO_OR_ONE:
			case SequenceType.ZERO_OR_MORE:
			case SequenceType.ONE_OR_MORE:
			case SequenceType.ONE:
				expression.getItemType().accept(this);
				break;
			default:
				// Unknown indicator values stop here only when assertions are enabled; otherwise
				// the item type is skipped and fPost still runs.
				assert(false);
				break;
		}
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(SingleType expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getAtomicType().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(TextTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(TreatExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getExpression().accept(this);
		expression.getSequenceType().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(TypeswitchExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// Operand, case clauses, default variable and default result are each visited through an
		// overridable hook, in source order.
		processTypeswitchTypeswitchExpression(expression);
		processTypeswitchCaseClauses(expression);
		processTypeswitchDefaultVarName(expression);
		processTypeswitchReturnExpression(expression);
		prePostFunction.fPost(expression);
	}
	
	public void processTypeswitchTypeswitchExpression(TypeswitchExpr expression) throws XQueryException {
		expression.getTypeswitchExpression().accept(this);
	}
	
	public void processTypeswitchCaseClauses(TypeswitchExpr expression) throws XQueryException {
		expression.getCaseClauses().accept(this);
	}
	
	public void processTypeswitchDefaultVarName(TypeswitchExpr expression) throws XQueryException {
        // The default branch may omit its variable name, in which case only the default result is
        // visited for it.
        if(expression.hasDefaultVarName()) {
		    expression.getDefaultVarName().accept(this);
        }
	}
	
	public void processTypeswitchReturnExpression(TypeswitchExpr expression) throws XQueryException {
		// The default result is visited unconditionally, so every TypeswitchExpr handed here must
		// carry one.
		expression.getDefaultReturnExpression().accept(this);
	}
	
	@Override
	public void visit(UnaryExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getExpression().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(UnionExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getLeftHandSide().accept(this);
		expression.getRightHandSide().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(ValidateExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getExpression().accept(this);	
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(AttrCharContent expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(BoundarySpaceDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(OrderingModeDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(VarDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// The name is visited for every kind of declaration; which other parts exist depends on
		// the kind read next.
		expression.getName().accept(this);
		final int declType = expression.getType();
		switch(declType) {
			// Prolog variables may carry a type; an external one has no initializing expression,
			// so that part is skipped.
			case VarDecl.PROLOG:{
				if (expression.hasTypeDeclaration()) {
					expression.getTypeDeclaration().accept(this);
                }
				if (!expression.isExternal()) {
                    expression.getExpression().accept(this);
                }
				break;}
			// For bindings add an optional positional variable, visited after the type and before
			// the bound expression.
			case VarDecl.FOR:
				if (expression.hasTypeDeclaration()) {
		            expression.getTypeDeclaration().accept(this);
                }
				if (expression.hasPositionalVar()) {
			        expression.getPositionalVar().accept(this);
                }
				expression.getExpression().accept(this);
				break;
			case VarDecl.LET:
				if (expression.hasTypeDeclaration()) {
		            expression.getTypeDeclaration().accept(this);
                }
				expression.getExpression().accept(this);
				break;
			case VarDecl.QUANTIFIED:
				if (expression.hasTypeDeclaration()) {
		            expression.getTypeDeclaration().accept(this);
                }
				expression.getExpression().accept(this);
				break;
			case VarDecl.TYPESWITCH:
				expression.getExpression().accept(this);
				break;
			// These kinds have nothing below the name, so only the name is visited for them.
			case VarDecl.POSITIONAL:
			case VarDecl.PARAM:
			case VarDecl.WINDOW_CONDITION:{
				//do nothing (no inners)
				break;}
			case VarDecl.TRANSFORM:
				expression.getExpression().accept(this);
				break;
			case VarDecl.WINDOW:
				if (expression.hasTypeDeclaration()) {
					expression.getTypeDeclaration().accept(this);
                }
				expression.getExpression().accept(this);
				break;
			default:
				// An unknown kind stops here only when assertions are enabled; otherwise just the
				// name is visited.
				assert(false);
				break;
		}
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(VarName expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getName().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(VersionDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getVersion().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(Pragma expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getName().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(InsertExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// Source expression first, then the target location.
		expression.getSourceExpression().accept(this);
		expression.getTargetExpression().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(DeleteExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getTargetExpression().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(RenameExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getTargetExpression().accept(this);
		// The target is visited before the expression giving its new name; replace follows the
		// same target-first order.
		expression.getNewNameExpression().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(ReplaceExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		expression.getTargetExpression().accept(this);
		expression.getNewValueExpression().accept(this);
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(TransformExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		// Copy bindings, then the modify expression, then the return expression, matching the
		// order they are evaluated in.
		expression.getVariables().accept(this);
		expression.getModifyExpression().accept(this);
		expression.getReturnExpression().accept(this);
		prePostFunction.fPost(expression);
	}
	
	@Override
	public void visit(WindowClause expression) throws XQueryException {
		prePostFunction.fPre(expression);
		
		// Variable name, optional type and the windowed expression come first, then the start
		// parts, then the end parts.
		expression.getName().accept(this);
		if(expression.hasTypeDeclaration()) {
			expression.getTypeDeclaration().accept(this);
		}
		expression.getExpression().accept(this);
		
		if(expression.hasStartItem()) {
			// Each start variable is optional and visited in the order current item, position,
			// previous item, next item.
			expression.getStartItem().accept(this);
		}
		if(expression.hasStartItemPosition()) {
			expression.getStartItemPosition().accept(this);
		}
		if(expression.hasStartPreviousItem()) {
			expression.getStartPreviousItem().accept(this);
		}
		if(expression.hasStartNextItem()) {
			expression.getStartNextItem().accept(this);
		}
		// The start condition is always visited, unlike the end condition below, which is checked
		// before use.
		expression.getStartCondition().accept(this);
		
		if(expression.hasEndItem()) {
			expression.getEndItem().accept(this);
		}
		if(expression.hasEndItemPosition()) {
			expression.getEndItemPosition().accept(this);
		}
		if(expression.hasEndPreviousItem()) {
			expression.getEndPreviousItem().accept(this);
		}
		if(expression.hasEndNextItem()) {
			expression.getEndNextItem().accept(this);
		}
		if(expression.hasEndCondition()) {
			// Without an end condition the end variables above are still visited when present, and
			// fPost follows directly.
			expression.getEndCondition().accept(this);
		}
		
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(CopyNamespacesDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}

	@Override
	public void visit(EmptyOrderDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}
	
	@Override
	public void visit(RevalidationDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		//do nothing (no inners)
		prePostFunction.fPost(expression);
	}
}
