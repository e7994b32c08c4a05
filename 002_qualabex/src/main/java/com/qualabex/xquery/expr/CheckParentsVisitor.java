/*
 * Walks an expression tree and, through Java assert statements, checks that child nodes'
 * getParent() points back at the node holding them. The walk is depth-first: each visit method
 * calls accept on a child, which re-enters the visit overload for that child's type, and then
 * asserts the child's parent link, so the deepest broken link is reported first. Groups of
 * children are passed to visit(ExpressionList), which compares each element's parent with the
 * list's owning expression instead. With assertions disabled the walk still runs but checks
 * nothing. The only state is the checkFunctionCall flag, fixed at construction; the static
 * checkExpression helpers build a fresh visitor, start the walk and return true.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

public class CheckParentsVisitor implements ExpressionVisitor
{
	// FUNCTION_CALL CHECK
	protected final boolean checkFunctionCall;
	
	/**
	 * Runs one visitor over the array in index order, so a failed assert in an earlier tree stops
	 * the walk before later trees are reached. An empty array visits nothing and still returns
	 * true; a null element throws NullPointerException at its accept call. Because the result is
	 * always true, a call placed inside an assert statement is skipped entirely when assertions
	 * are off and never fails that assert itself.
	 */
	public static boolean checkExpression(Expression[] exprs)
	throws XQueryException
	{
		// One visitor is shared by every element; it holds no per-walk state, so reusing it across
		// trees changes nothing.
		CheckParentsVisitor cpv = new CheckParentsVisitor();
		for (int ix = 0; ix < exprs.length; ix++)
		{
			exprs[ix].accept(cpv);
		}
		return true;
	}
	
	/**
	 * Same as the array form for a single root, with the function-call check off.
	 */
	public static boolean checkExpression(Expression expr)
	throws XQueryException
	{
		CheckParentsVisitor cpv = new CheckParentsVisitor();
		expr.accept(cpv);
		return true;
	}
	
	/**
	 * The only helper that lets the caller turn on the function-call declaration check.
	 */
	public static boolean checkExpression(Expression expr, boolean checkFunctionCall)
	throws XQueryException
	{
		CheckParentsVisitor cpv = new CheckParentsVisitor(checkFunctionCall);
		expr.accept(cpv);
		return true;
	}
	
	/**
	 * Delegates with false, so function calls are checked only for their name and argument parent
	 * links.
	 */
	public CheckParentsVisitor()
	{
		this(false);
	}

	public CheckParentsVisitor(boolean checkFunctionCall)
	{
		this.checkFunctionCall = checkFunctionCall;
	}

	/**
	 * Each child is visited before its own parent link is asserted, so a broken link further down
	 * the operand fails first; every binary operator visit below follows the same left-then-right,
	 * child-then-assert order.
	 */
	public void visit(AdditiveExpr expression)
	throws XQueryException
	{
		expression.getLeftHandSide().accept(this);
		assert(expression.getLeftHandSide().getParent() == expression);
		
		expression.getRightHandSide().accept(this);
		assert(expression.getRightHandSide().getParent() == expression);
	}

	public void visit(AndExpr expression)
	throws XQueryException
	{		
		expression.getLeftHandSide().accept(this);
		assert(expression.getLeftHandSide().getParent() == expression);
		
		expression.getRightHandSide().accept(this);
		assert(expression.getRightHandSide().getParent() == expression);
	}

	/**
	 * Node types with no children, such as this one, get an empty visit and add nothing to the
	 * walk.
	 */
	public void visit(AnyItemType expression)
	throws XQueryException
	{
	}

	public void visit(AnyKindTest expression)
	throws XQueryException
	{
	}

	public void visit(AtomicType expression)
	throws XQueryException
	{
		// The type name is itself a node and must name this AtomicType as its parent.
		expression.getName().accept(this);
		assert(expression.getName().getParent() == expression);
	}

	public void visit(AttrCharContent expression)
	throws XQueryException
	{
	}

	public void visit(Attribute expression)
	throws XQueryException
	{
		expression.getName().accept(this);
		assert(expression.getName().getParent() == expression);
		
		expression.getValue().accept(this);
		assert(expression.getValue().getParent() == expression);
	}

	public void visit(AttributeTest expression)
	throws XQueryException
	{
		// Each optional part is visited and checked only when its has method reports it present;
		// an absent part is not fetched at all.
		if (expression.hasAttributeName())
		{
			expression.getAttributeName().accept(this);
			assert(expression.getAttributeName().getParent() == expression);
		}
		
		if (expression.hasTypeName())
		{
			expression.getTypeName().accept(this);
			assert(expression.getTypeName().getParent() == expression);
		}
	}

	public void visit(AttributeValue expression)
	throws XQueryException
	{
		// Only the content's own visit applies here; no parent assert is made for the content
		// itself.
		if (expression.hasContent())
		{			
			expression.getContent().accept(this);
		}
	}

	public void visit(AxisStep expression)
	throws XQueryException
	{
		expression.getNodeTest().accept(this);
		assert(expression.getNodeTest().getParent() == expression);
		
		// Predicates are passed whole to their own visit method; the predicate group itself gets
		// no direct parent assert here.
		if (expression.hasPredicates())
		{
			expression.getPredicates().accept(this);
		}
	}

	public void visit(BaseURIDecl expression)
	throws XQueryException
	{
		expression.getURI().accept(this);
		assert(expression.getURI().getParent()== expression);
	}

	public void visit(BoundarySpaceDecl expression)
	throws XQueryException
	{
	}

	public void visit(CaseClause expression)
	throws XQueryException
	{
		// The bound variable is optional, while the sequence type and return expression are always
		// visited, in that order.
		if (expression.hasVarName())
		{
			expression.getVarName().accept(this);
			assert(expression.getVarName().getParent() == expression);
		}
		
		expression.getSequenceType().accept(this);
		assert(expression.getSequenceType().getParent() == expression);
		
		expression.getReturnExpression().accept(this);
		assert(expression.getReturnExpression().getParent() == expression);
	}

	public void visit(CastableExpr expression)
	throws XQueryException
	{
		expression.getExpression().accept(this);
		assert(expression.getExpression().getParent() == expression);
		
		expression.getSingleType().accept(this);
		assert(expression.getSingleType().getParent() == expression);
	}

	public void visit(CastExpr expression)
	throws XQueryException
	{
		expression.getExpression().accept(this);
		assert(expression.getExpression().getParent() == expression);
		
		expression.getSingleType().accept(this);
		assert(expression.getSingleType().getParent() == expression);
	}

	public void visit(CommentTest expression)
	throws XQueryException
	{
	}

	public void visit(ComparisonExpr expression)
	throws XQueryException
	{		
		expression.getLeftHandSide().accept(this);
		assert(expression.getLeftHandSide().getParent() == expression);
		
		expression.getRightHandSide().accept(this);
		assert(expression.getRightHandSide().getParent() == expression);
	}

	/**
	 * The name is required and checked first; the content expression is optional and checked only
	 * when present.
	 */
	public void visit(CompAttrConstructor expression)
	throws XQueryException
	{
		expression.getName().accept(this);
		assert(expression.getName().getParent() == expression);
		
		if (expression.hasExpression())
		{
			expression.getExpression().accept(this);
			assert(expression.getExpression().getParent() == expression);
		}
	}

	public void visit(CompCommentConstructor expression)
	throws XQueryException
	{
		expression.getExpression().accept(this);
		assert(expression.getExpression().getParent() == expression);
	}

	public void visit(CompDocConstructor expression)
	throws XQueryException
	{
		expression.getExpression().accept(this);
		assert(expression.getExpression().getParent() == expression);
	}

	public void visit(CompElemConstructor expression)
	throws XQueryException
	{
		expression.getName().accept(this);
		assert(expression.getName().getParent() == expression);
		
		if (expression.hasExpression())
		{
			expression.getExpression().accept(this);
			assert(expression.getExpression().getParent() == expression);
		}
	}

	public void visit(CompNCName expression)
	throws XQueryException
	{
	}

	public void visit(CompPIConstructor expression)
	throws XQueryException
	{
		// Only the optional characters are visited; nothing else of this constructor is checked.
		if (expression.hasCharacters())
		{
			expression.getCharacters().accept(this);
			assert(expression.getCharacters().getParent() == expression);
		}
	}

	public void visit(CompTextConstructor expression)
	throws XQueryException
	{
		expression.getExpression().accept(this);
		assert(expression.getExpression().getParent() == expression);
	}

	public void visit(ConstructionDecl expression)
	throws XQueryException
	{
	}

	public void visit(ContextItemExpr expression)
	throws XQueryException
	{
	}

	public void visit(CopyNamespacesDecl expression)
	throws XQueryException
	{
	}

	public void visit(DefaultCollationDecl expression)
	throws XQueryException
	{
		expression.getCollation().accept(this);
		assert(expression.getCollation().getParent() == expression);
	}

	public void visit(DefaultNamespaceDecl expression)
	throws XQueryException
	{
		expression.getURI().accept(this);
		assert(expression.getURI().getParent() == expression);
	}

	public void visit(DocumentTest expression)
	throws XQueryException
	{
		if (expression.hasElementTest())
		{
			expression.getElementTest().accept(this);
			assert(expression.getElementTest().getParent() == expression);
		}
	}

	public void visit(DirCommentConstructor expression)
	throws XQueryException
	{
	}

	public void visit(DirElemConstructor expression)
	throws XQueryException
	{
		expression.getName().accept(this);
		assert(expression.getName().getParent() == expression);
		
		// Attributes and content are optional groups, each left to its own visit method without a
		// direct parent assert.
		if (expression.hasAttributes())
		{
			expression.getAttributes().accept(this);
		}
		
		if (expression.hasContent())
		{
			expression.getContent().accept(this);
		}
	}

	public void visit(DirPIConstructor expression)
	throws XQueryException
	{
	}

	public void visit(ElementCharContent expression)
	throws XQueryException
	{
	}

	public void visit(ElementTest expression)
	throws XQueryException
	{
		if (expression.hasElementName())
		{
			expression.getElementName().accept(this);
			assert(expression.getElementName().getParent() == expression);
		}
		
		if (expression.hasTypeName())
		{
			expression.getTypeName().accept(this);
			assert(expression.getTypeName().getParent() == expression);
		}
	}

	public void visit(EmptyOrderDecl expression)
	throws XQueryException
	{
	}

	/**
	 * Forwards to the sequence of sub-expressions; no parent assert is made for the sequence
	 * itself.
	 */
	public void visit(Expr expression)
	throws XQueryException
	{
		expression.getSequence().accept(this);
	}

	/**
	 * Unlike the node visits, each element's parent is asserted before the element is visited, and
	 * the rule is that it must equal the list's owning expression rather than the list. Example:
	 * for a list of three expressions owned by a FLWORExpr, each of the three must report that
	 * FLWORExpr as its parent. An empty list checks nothing.
	 */
	public void visit(ExpressionList list)
	throws XQueryException
	{
		// The size is read once, so the loop relies on the list not changing length during the
		// walk.
		int len = list.size();
		for (int ix = 0; ix < len; ix++)
		{
			Expression curr = list.get(ix);
			assert(curr.getParent() == list.getOwningExpression());
			list.get(ix).accept(this);
		}
	}

	public void visit(FilterExpr expression)
	throws XQueryException
	{
		// The filtered expression is required; predicates follow only when present.
		expression.getExpression().accept(this);
		assert(expression.getExpression().getParent() == expression);
		
		if (expression.hasPredicates())
		{
			expression.getPredicates().accept(this);
		}
	}

	/**
	 * Checks in clause order: the variable group, an optional where clause, an optional order by
	 * clause, then the required return expression.
	 */
	public void visit(FLWORExpr expression)
	throws XQueryException
	{
		expression.getVariables().accept(this);
		
		if (expression.hasWhereClause())
		{
			expression.getWhereClause().accept(this);
			assert(expression.getWhereClause().getParent() == expression);
		}
		
		if (expression.hasOrderByClause())
		{
			expression.getOrderByClause().accept(this);
			assert(expression.getOrderByClause().getParent() == expression);
		}
		
		expression.getReturnExpression().accept(this);
		assert(expression.getReturnExpression().getParent() == expression);
	}

	/**
	 * When checkFunctionCall is false the first assert passes at once through the short-circuit
	 * or; when true, a call whose declaration array is null or has zero length fails it. Example:
	 * a visitor built with new CheckParentsVisitor(true) fails on a call whose
	 * getFunctionDeclarations() returns an empty array, before its name or arguments are visited.
	 */
	public void visit(FunctionCall expression)
	throws XQueryException
	{
		// FUNCTION_CALL CHECK
		assert(!checkFunctionCall || (expression.getFunctionDeclarations() != null && expression.getFunctionDeclarations().length > 0));
		
		expression.getName().accept(this);
		assert(expression.getName().getParent() == expression);
		
		if (expression.hasArguments())
		{
			// Arguments are a group handed to its own visit method with no direct parent assert.
			expression.getArguments().accept(this);
		}
	}

	/**
	 * Checks the name, then an optional parameter group, an optional result type and, for
	 * non-external declarations, the body.
	 */
	public void visit(FunctionDecl expression)
	throws XQueryException
	{
		expression.getName().accept(this);
		assert(expression.getName().getParent() == expression);
		
		if (expression.hasParameters())
		{
			expression.getParameters().accept(this);
		}
		
		if (expression.hasResultType())
		{
			expression.getResultType().accept(this);
			assert(expression.getResultType().getParent() == expression);
		}
		
		// For an external declaration the body is skipped entirely, neither visited nor asserted.
		if (!expression.isExternal())
		{
			expression.getBody().accept(this);
			assert(expression.getBody().getParent() == expression);
		}
	}

	public void visit(IfExpr expression)
	throws XQueryException
	{
		// All three branches are required; a null branch throws NullPointerException rather than
		// failing an assert.
		expression.getIfExpression().accept(this);
		assert(expression.getIfExpression().getParent() == expression);
		
		expression.getThenExpression().accept(this);
		assert(expression.getThenExpression().getParent() == expression);
		
		expression.getElseExpression().accept(this);
		assert(expression.getElseExpression().getParent() == expression);
	}

	public void visit(InstanceofExpr expression)
	throws XQueryException
	{		
		expression.getExpression().accept(this);
		assert(expression.getExpression().getParent() == expression);
		
		expression.getSequenceType().accept(this);
		assert(expression.getSequenceType().getParent() == expression);
	}

	public void visit(IntersectExceptExpr expression)
	throws XQueryException
	{
		expression.getLeftHandSide().accept(this);
		assert(expression.getLeftHandSide().getParent() == expression);
		
		expression.getRightHandSide().accept(this);
		assert(expression.getRightHandSide().getParent() == expression);
	}

	public void visit(Literal expression)
	throws XQueryException
	{
	}

	public void visit(LibraryModule expression)
	throws XQueryException
	{
		// Version declaration and prolog are optional; the module declaration is always visited
		// between them.
		if (expression.hasVersionDecl())
		{
			expression.getVersionDecl().accept(this);
			assert(expression.getVersionDecl().getParent() == expression);
		}
		
		expression.getModuleDecl().accept(this);
		assert(expression.getModuleDecl().getParent() == expression);
		
		if (expression.hasProlog())
		{
			expression.getProlog().accept(this);
			assert(expression.getProlog().getParent() == expression);
		}
	}

	public void visit(MainModule expression)
	throws XQueryException
	{
		// Version declaration and prolog are optional; the query body is always visited last.
		if (expression.hasVersionDecl())
		{
			expression.getVersionDecl().accept(this);
			assert(expression.getVersionDecl().getParent() == expression);
		}
		
		if (expression.hasProlog())
		{
			expression.getProlog().accept(this);
			assert(expression.getProlog().getParent() == expression);
		}
		
		expression.getQueryBody().accept(this);
		assert(expression.getQueryBody().getParent() == expression);
	}

	public void visit(ModuleDecl expression)
	throws XQueryException
	{
		expression.getURI().accept(this);
		assert(expression.getURI().getParent() == expression);
	}

	public void visit(ModuleImport expression)
	throws XQueryException
	{
		expression.getTargetNamespace().accept(this);
		assert(expression.getTargetNamespace().getParent() == expression);
		
		// Location hints are optional and checked as a group through their own visit method.
		if (expression.hasLocations())
		{		
			expression.getLocations().accept(this);
		}
	}

	public void visit(MultiplicativeExpr expression)
	throws XQueryException
	{
		expression.getLeftHandSide().accept(this);
		assert(expression.getLeftHandSide().getParent() == expression);
		
		expression.getRightHandSide().accept(this);
		assert(expression.getRightHandSide().getParent() == expression);
	}

	public void visit(NamespaceDecl expression)
	throws XQueryException
	{
		expression.getURI().accept(this);
		assert(expression.getURI().getParent() == expression);
	}

	public void visit(NameTest expression)
	throws XQueryException
	{
		expression.getName().accept(this);
		assert(expression.getName().getParent() == expression);
	}

	public void visit(OptionDecl expression)
	throws XQueryException
	{
		expression.getName().accept(this);
		assert(expression.getName().getParent() == expression);
	}

	public void visit(OrderByClause expression)
	throws XQueryException
	{
		// The order specs are a group, so each spec's parent is compared with this clause through
		// visit(ExpressionList).
		expression.getOrderSpecList().accept(this);
	}

	public void visit(OrderingModeDecl expression)
	throws XQueryException
	{
	}

	public void visit(OrderSpec expression)
	throws XQueryException
	{
		expression.getExpression().accept(this);
		assert(expression.getExpression().getParent() == expression);
		
		// A collation is optional per spec and checked only when present.
		if (expression.hasCollation())
		{			
			expression.getCollation().accept(this);
			assert(expression.getCollation().getParent() == expression);
		}
	}

	public void visit(OrExpr expression)
	throws XQueryException
	{
		expression.getLeftHandSide().accept(this);
		assert(expression.getLeftHandSide().getParent() == expression);
		
		expression.getRightHandSide().accept(this);
		assert(expression.getRightHandSide().getParent() == expression);
	}

	public void visit(Param expression)
	throws XQueryException
	{
		expression.getName().accept(this);
		assert(expression.getName().getParent() == expression);
		
		// The type declaration is optional; the parameter name is always checked first.
		if (expression.hasTypeDeclaration())
		{
			expression.getTypeDeclaration().accept(this);
			assert(expression.getTypeDeclaration().getParent() == expression);
		}
	}

	public void visit(PathExpr expression)
	throws XQueryException
	{
		// Path steps are a group handed to visit(ExpressionList), so each step must name this
		// PathExpr as parent.
		expression.getSteps().accept(this);
	}

	public void visit(PITest expression)
	throws XQueryException
	{
	}

	public void visit(Pragma expression)
	throws XQueryException
	{
		expression.getName().accept(this);
		assert(expression.getName().getParent() == expression);
	}

	public void visit(Prolog expression)
	throws XQueryException
	{
		// A prolog with no declarations checks nothing.
		if (expression.hasDeclarations())
		{
			expression.getDeclarations().accept(this);
		}
	}

	public void visit(QName expression)
	throws XQueryException
	{
	}

	public void visit(QuantifiedExpr expression)
	throws XQueryException
	{
		// The variable group is checked before the satisfies expression, which is required.
		expression.getVariables().accept(this);
		
		expression.getSatisfiesExpression().accept(this);
		assert(expression.getSatisfiesExpression().getParent() == expression);
	}

	public void visit(RangeExpr expression)
	throws XQueryException
	{
		expression.getLeftHandSide().accept(this);
		assert(expression.getLeftHandSide().getParent() == expression);
		
		expression.getRightHandSide().accept(this);
		assert(expression.getRightHandSide().getParent() == expression);
	}

	public void visit(SchemaAttributeTest expression)
	throws XQueryException
	{
		expression.getAttributeName().accept(this);
		assert(expression.getAttributeName().getParent() == expression);
	}

	public void visit(SchemaElementTest expression)
	throws XQueryException
	{
		expression.getElementName().accept(this);
		assert(expression.getElementName().getParent() == expression);
	}

	public void visit(SchemaImport expression)
	throws XQueryException
	{
		expression.getTargetNamespace().accept(this);
		assert(expression.getTargetNamespace().getParent() == expression);
		
		if (expression.hasLocations())
		{		
			expression.getLocations().accept(this);
		}
	}

	public void visit(SequenceType expression)
	throws XQueryException
	{
		// Four occurrence indicators carry an item type that is visited and checked; ZERO carries
		// none. Any other indicator reaches assert(false), which fails only when assertions are
		// enabled and otherwise falls through silently.
		switch (expression.getOccurrenceIndicator())
		{
		    case SequenceType.ZERO_OR_ONE :
		    case SequenceType.ZERO_OR_MORE :
		    case SequenceType.ONE_OR_MORE :
		    case SequenceType.ONE :
		    	expression.getItemType().accept(this);
		    	assert(expression.getItemType().getParent() == expression);
		    	break;
			case SequenceType.ZERO :
				// empty sequence has no item type
				break;
		    default :
		    	assert(false);
		    	break;
		}
	}

	public void visit(SingleType expression)
	throws XQueryException
	{
		expression.getAtomicType().accept(this);
		assert(expression.getAtomicType().getParent() == expression);
	}

	public void visit(TextTest expression)
	throws XQueryException
	{
	}

	public void visit(TreatExpr expression)
	throws XQueryException
	{		
		expression.getExpression().accept(this);
		assert(expression.getExpression().getParent() == expression);
		
		expression.getSequenceType().accept(this);
		assert(expression.getSequenceType().getParent() == expression);
	}

	public void visit(TypeswitchExpr expression)
	throws XQueryException
	{
		// Order is the operand expression, the case clause group, an optional default variable,
		// then the required default return expression.
		expression.getTypeswitchExpression().accept(this);
		assert(expression.getTypeswitchExpression().getParent() == expression);
		
		expression.getCaseClauses().accept(this);
		
		if (expression.hasDefaultVarName())
		{
			expression.getDefaultVarName().accept(this);
			assert(expression.getDefaultVarName().getParent() == expression);
		}
		
		expression.getDefaultReturnExpression().accept(this);
		assert(expression.getDefaultReturnExpression().getParent() == expression);
	}

	public void visit(UnaryExpr expression)
	throws XQueryException
	{
		expression.getExpression().accept(this);
		assert(expression.getExpression().getParent() == expression);
	}

	public void visit(UnionExpr expression)
	throws XQueryException
	{
		expression.getLeftHandSide().accept(this);
		assert(expression.getLeftHandSide().getParent() == expression);
		
		expression.getRightHandSide().accept(this);
		assert(expression.getRightHandSide().getParent() == expression);
	}

	public void visit(ValidateExpr expression)
	throws XQueryException
	{
		expression.getExpression().accept(this);
		assert(expression.getExpression().getParent() == expression);
	}

	/**
	 * The name is checked first for every declaration kind; what follows depends on getType().
	 * Most kinds check an optional type declaration and then the bound expression; FOR also checks
	 * an optional positional variable first; TYPESWITCH and TRANSFORM check only the expression;
	 * POSITIONAL and WINDOW_CONDITION check nothing more; any unlisted type reaches assert(false).
	 */
	public void visit(VarDecl expression)
	throws XQueryException
	{
		expression.getName().accept(this);
		assert(expression.getName().getParent() == expression);
		
		switch (expression.getType())
		{
			// The case labelled by the literal 88 takes the same steps as LET and QUANTIFIED:
			// optional type declaration, then the required expression.
			case 88 :
			{
				if (expression.hasTypeDeclaration())
				{
					expression.getTypeDeclaration().accept(this);
					assert(expression.getTypeDeclaration().getParent() == expression);
				}
				
				expression.getExpression().accept(this);
				assert(expression.getExpression().getParent() == expression);
			}
			break;
			case VarDecl.PROLOG :
			{
				if (expression.hasTypeDeclaration())
				{
					expression.getTypeDeclaration().accept(this);
					assert(expression.getTypeDeclaration().getParent() == expression);
				}
				
				// external variables carry no initializing expression
				if (!expression.isExternal())
				{
					expression.getExpression().accept(this);
					assert(expression.getExpression().getParent() == expression);
				}
			}
			break;
			case VarDecl.FOR :
			{
				// The positional variable, when present, is checked before the type declaration
				// and the bound expression.
				if (expression.hasPositionalVar())
				{
					expression.getPositionalVar().accept(this);
					assert(expression.getPositionalVar().getParent() == expression);
				}
				
				if (expression.hasTypeDeclaration())
				{
					expression.getTypeDeclaration().accept(this);
					assert(expression.getTypeDeclaration().getParent() == expression);
				}
				
				expression.getExpression().accept(this);
				assert(expression.getExpression().getParent() == expression);
			}
			break;
			case VarDecl.LET :
			{
				if (expression.hasTypeDeclaration())
				{
					expression.getTypeDeclaration().accept(this);
					assert(expression.getTypeDeclaration().getParent() == expression);
				}
				
				expression.getExpression().accept(this);
				assert(expression.getExpression().getParent() == expression);
			}
			break;
			case VarDecl.QUANTIFIED :
			{
				if (expression.hasTypeDeclaration())
				{
					expression.getTypeDeclaration().accept(this);
					assert(expression.getTypeDeclaration().getParent() == expression);
				}
				
				expression.getExpression().accept(this);
				assert(expression.getExpression().getParent() == expression);
			}
			break;
			case VarDecl.TYPESWITCH :
			{
				expression.getExpression().accept(this);
				assert(expression.getExpression().getParent() == expression);
			}
			break;
			// Both labels share one empty block, so after the name these kinds have no further
			// children checked.
			case VarDecl.POSITIONAL :
			case VarDecl.WINDOW_CONDITION :
			{
			}
			break;
			case VarDecl.TRANSFORM :
			{
				expression.getExpression().accept(this);
				assert(expression.getExpression().getParent() == expression);
			}
			break;
			// Reached for a type outside every label; with assertions off the method simply
			// returns after the name check.
			default :
				assert(false);
		}
	}

	/**
	 * Before descending, asserts that the reference is bound to a declaration whose name has the
	 * same value key as the reference's own name, so a variable reference tied to a differently
	 * named declaration fails even when its parent links are right. The null checks come first so
	 * that a missing name or declaration fails an assert instead of throwing NullPointerException
	 * in the later asserts.
	 */
	public void visit(VarName expression)
	throws XQueryException
	{
		assert(expression.getName() != null);
		assert(expression.getVariableDeclaration() != null);
		assert(expression.getVariableDeclaration().getName() != null);
		assert(expression.getName().getValueKey().equals(expression.getVariableDeclaration().getName().getValueKey()));
			
		expression.getName().accept(this);
		assert(expression.getName().getParent() == expression);
	}

	public void visit(VersionDecl expression)
	throws XQueryException
	{
		expression.getVersion().accept(this);
		assert(expression.getVersion().getParent() == expression);
	}

	public void visit(InsertExpr expression)
	throws XQueryException
	{
		// Source is checked before target; both are required.
		expression.getSourceExpression().accept(this);
		assert(expression.getSourceExpression().getParent() == expression);
		
		expression.getTargetExpression().accept(this);
		assert(expression.getTargetExpression().getParent() == expression);
	}

	public void visit(DeleteExpr expression)
	throws XQueryException
	{
		expression.getTargetExpression().accept(this);
		assert(expression.getTargetExpression().getParent() == expression);
	}

	public void visit(RenameExpr expression)
	throws XQueryException
	{
		expression.getTargetExpression().accept(this);
		assert(expression.getTargetExpression().getParent() == expression);
		
		// The new name expression is required and checked after the target.
		expression.getNewNameExpression().accept(this);
		assert(expression.getNewNameExpression().getParent() == expression);
	}

	public void visit(ReplaceExpr expression)
	throws XQueryException
	{
		expression.getTargetExpression().accept(this);
		assert(expression.getTargetExpression().getParent() == expression);
		
		expression.getNewValueExpression().accept(this);
		assert(expression.getNewValueExpression().getParent() == expression);
	}

	public void visit(TransformExpr expression)
	throws XQueryException
	{
		// The copy variable group is checked first, then the required modify and return
		// expressions.
		expression.getVariables().accept(this);
		
		expression.getModifyExpression().accept(this);
		assert(expression.getModifyExpression().getParent() == expression);
		
		expression.getReturnExpression().accept(this);
		assert(expression.getReturnExpression().getParent() == expression);
	}
	
	/**
	 * Checks in a fixed order: name, optional type declaration, the bound expression, four
	 * optional start variables, the required start condition, four optional end variables, then an
	 * optional end condition.
	 */
	public void visit(WindowClause expression)
	throws XQueryException
	{
		expression.getName().accept(this);
		assert(expression.getName().getParent() == expression);
		
		if (expression.hasTypeDeclaration())
		{
			expression.getTypeDeclaration().accept(this);
			assert(expression.getTypeDeclaration().getParent() == expression);
		}
		
		expression.getExpression().accept(this);
		assert(expression.getExpression().getParent() == expression);
		
		if (expression.hasStartItem())
		{
			expression.getStartItem().accept(this);	
			assert(expression.getStartItem().getParent() == expression);
		}
		
		if (expression.hasStartItemPosition())
		{
			expression.getStartItemPosition().accept(this);	
			assert(expression.getStartItemPosition().getParent() == expression);
		}
		
		if (expression.hasStartPreviousItem())
		{
			expression.getStartPreviousItem().accept(this);	
			assert(expression.getStartPreviousItem().getParent() == expression);
		}
		
		if (expression.hasStartNextItem())
		{
			expression.getStartNextItem().accept(this);	
			assert(expression.getStartNextItem().getParent() == expression);
		}
		
		// The start condition is always visited, unlike the end condition further down, which is
		// guarded by hasEndCondition().
		expression.getStartCondition().accept(this);
		assert(expression.getStartCondition().getParent() == expression);
		
		if (expression.hasEndItem())
		{
			expression.getEndItem().accept(this);	
			assert(expression.getEndItem().getParent() == expression);
		}
		
		if (expression.hasEndItemPosition())
		{
			expression.getEndItemPosition().accept(this);	
			assert(expression.getEndItemPosition().getParent() == expression);
		}

		if (expression.hasEndPreviousItem())
		{
			expression.getEndPreviousItem().accept(this);	
			assert(expression.getEndPreviousItem().getParent() == expression);
		}
		
		if (expression.hasEndNextItem())
		{
			expression.getEndNextItem().accept(this);	
			assert(expression.getEndNextItem().getParent() == expression);
		}
		
		// A window with no end condition skips this step and ends the check after any end
		// variables.
		if (expression.hasEndCondition())
		{
			expression.getEndCondition().accept(this);	
			assert(expression.getEndCondition().getParent() == expression);
		}
	}
	
	public void visit(RevalidationDecl expression)
	throws XQueryException
	{
	}
}
