package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * A visitor that allows to replace/substitute expression with another during the processing of the visit.
 * Each visit method has been modified to check whether a specific expression needs to be substitiuted.
 * If the expression is substituted then the substitute is properly registered and all the decendants of the expression
 * are ignored.
 * 
 *  The protected methods can be used by sub classes when they implement various visit methods.
 *
 */
public class SubstituteVisitor extends AllExpressionVisitor {
		
	/** true: when a substitution is registered */
	private boolean substitutionRegistered = false;
	/** the registered substitution expression */
	private Expression substituteExpression = null;
	/** registered sequence of expression as substitution list */
	private ExpressionList substituteExpressionList = null;
	/** true: the next VarDecl visit covers the declaration part of a window clause, whose hooks run in the window clause visit */
	private boolean windowVarDeclPart = false;
	
	/**
	 * Creates a SubsituteVisitor instance.
	 */
	public SubstituteVisitor () {
		super();	
	}
	
	/**
	 * Substitutes expression of an expression tree with another.
	 * By default visits all the nodes of the tree and the processing methods will substitute the child exressions if needed.
	 * @param expression expression that needs to be examined for substitution.
	 * @return the substituted expr or the original expr if no substitution was needed.
	 */
	public Expression substitute(Expression expression) throws XQueryException {
		// The root is visited like any child. If the root itself registered a substitute, that
		// substitute is returned. Otherwise every replacement has already been made in place
		// inside the tree, and the same root object is returned.
		assert expression != null;
		// The assertion is checked only when assertions are enabled. Without it, a null argument
		// fails here with a NullPointerException.
		expression.accept(this);
		Expression returnExpression = expression;
		if (substitutionRegistered) {
			returnExpression = substituteExpression;
			// The registration is cleared before returning, so the same visitor can run another
			// substitute call without tripping the setter assertions.
			resetSubstitution();
		}
		return returnExpression;
	}
	
	/**
	 * Substitutes sequences of expressions of an expression tree.
	 * @param expressionList list of expressoins taht needs to be examined for substitution.
	 * @return the list of expressions where all possible substitutables are replace with subtitutes.
	 */
	public ExpressionList substitute(ExpressionList expressionList) throws XQueryException {
		// Elements are replaced in place by the list visit, so the list passed in is returned. A
		// different list is returned only when a whole replacement list was registered during the
		// visit.
		assert expressionList != null;
		expressionList.accept(this);
		ExpressionList returnExpressionList = expressionList;
		if (substitutionRegistered) {
			returnExpressionList = substituteExpressionList;
			resetSubstitution();
		}
		return returnExpressionList;
	}
	
	/**
	 * Registers a substituition expression into the visitor.
	 * This expression will be used in place of another one by the parent expression.
	 * @param expression the new substituite for an expression.
	 */
	protected void setSubstituteExpression(Expression expression) {
		// Only one substitution may be pending at a time. Registering again before the parent has
		// consumed the first one fails this assertion when assertions are enabled. Without
		// assertions, the pending expression is silently replaced.
		assert !substitutionRegistered;
		substituteExpression = expression;
		substitutionRegistered = true;
	}
	
	/**
	 * Retrieves the substitute for an expression
	 * @return the substitution expression or null.
	 */
	protected Expression getSubstituteExpression() {
		// This is null before any registration, after a reset, and whenever only a list has been
		// registered since the last reset.
		return substituteExpression;
	}
	
	/**
	 * Registers a substituition list of exprssion into the visitor.
	 * This list will be used in place of another one by the parent expression.
	 * @param expressionList the new substituite for an expression list.
	 */
	protected void setSubstituteExpressionList(ExpressionList expressionList) {
		// The single-slot rule of setSubstituteExpression applies here too. A list substitute is
		// read only by parents whose child slot is a list, such as predicates, arguments, steps or
		// contents.
		assert !substitutionRegistered;
		substituteExpressionList = expressionList;
		substitutionRegistered = true;
	}
	
	/**
	 * Retrieves the substitute for an expression list
	 * @return the substitution expression list or null.
	 */
	protected ExpressionList getSubstituteExpressionList() {
		return substituteExpressionList;
	}
	
	/**
	 * Indicates whether a substitution has been registered.
	 * @return true if a substituion has been registered, otherwise false.
	 */
	protected boolean isSubstitutionRegistered() {
		return substitutionRegistered;
	}
	
	/**
	 * Releases the substitution.
	 * After the call the system is in its initial state, i.e. no substitution has been registered.
	 */
	protected void resetSubstitution() {
		// Both slots are cleared, not just the flag. A pending list therefore cannot be read later
		// by a parent that expects a list, and the same holds for a pending expression.
		substituteExpression = null;
		substituteExpressionList = null;
		substitutionRegistered = false;
	}


	/**
	 * Overridden to handle the substitution of expressions of an AdditiveExpr expression.
	 * @param expression The additive expression being visited.
	*/
	public void visit(AdditiveExpr expression) throws XQueryException {
		// Every visit method follows the same protocol. If fPre registers a substitute for this
		// node, the children and fPost are skipped and the flag stays set, so the caller swaps
		// this whole node for the substitute. Otherwise each child is visited in turn. When a
		// child has registered a substitute, it is stored with the matching setter and the
		// registration is cleared before the next child is visited.
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getLeftHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setLeftHandSide(substituteExpression);
			// The reset must come before the next child is visited. There is only one slot and the
			// setters assert that it is free. A flag left set here would also make the next
			// child's check store this same substitute over that child.
			resetSubstitution();
		}
		
		expression.getRightHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setRightHandSide(substituteExpression);
			resetSubstitution();
		}
		
		// fPost runs only after every child slot has been replaced, so it sees the updated
		// subtree. A registration made during fPost is left set, and the parent then applies it to
		// this node.
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitution of an AndExpr expression.
	 * @param expression And expression being visited
	*/
	public void visit(AndExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getLeftHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setLeftHandSide(substituteExpression);
			resetSubstitution();
		}
		
		expression.getRightHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setRightHandSide(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions
	 * @param expression AtomicType expression being visited
	 */
	public void visit(AtomicType expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getName().accept(this);
		if (substitutionRegistered) {
			// A substitute for the name slot must be a QName, or this cast throws
			// ClassCastException. The same rule holds for every cast setter below: the substitute
			// must have the slot's declared type.
			expression.setName((QName)substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions
	 * @param expression Attribute expression being visited
	 */
	public void visit(Attribute expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getName().accept(this);
		if (substitutionRegistered) {
			expression.setName((QName)substituteExpression);
			resetSubstitution();
		}
		
		expression.getValue().accept(this);
		if (substitutionRegistered) {
			// The value slot only accepts an AttributeValue, so a substitute for the value must be
			// one.
			expression.setValue((AttributeValue)substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions
	 * @param expression AttributeTest expression being visited
	 */
	public void visit(AttributeTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		// The type name is examined only when an attribute name is present. With no attribute
		// name, neither part is visited.
		if (expression.hasAttributeName()) {
			expression.getAttributeName().accept(this);
			if (substitutionRegistered) {
				expression.setAttributeName((QName)substituteExpression);
				resetSubstitution();
			}
			
			if (expression.hasTypeName()) {
				expression.getTypeName().accept(this);
				if (substitutionRegistered) {
					expression.setTypeName((QName)substituteExpression);
					resetSubstitution();
				}
			}
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions
	 * @param expression AttributeValue expression being visited
	 */
	public void visit(AttributeValue expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}
		
		ExpressionList content = expression.getContent();
		// Content may be null, and then no child is visited. fPost still runs.
		if (content != null) {
   
			content.accept(this);
			if (substitutionRegistered) {
				expression.setContent(substituteExpressionList);
				resetSubstitution();
			}
		}		
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions
	 * @param expression AxisStep expression being visited
	 */
	public void visit(AxisStep expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getNodeTest().accept(this);
		if (substitutionRegistered) {
			// The node test slot takes any Expression, so a substitute here needs no particular
			// subtype.
			expression.setNodeTest(substituteExpression);
			resetSubstitution();
		}
		
		// Predicates are optional. When present they are visited as a list, so individual
		// predicates are replaced in place.
		if (expression.hasPredicates()) {
			expression.getPredicates().accept(this);
			if (substitutionRegistered) {
				expression.setPredicates(substituteExpressionList);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression BaseURIDecl expression being visited
	 */
	public void visit(BaseURIDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getURI().accept(this);
		if (substitutionRegistered) {
			expression.setURI((Literal)substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression CaseClause expression being visited
	 */
	public void visit(CaseClause expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		VarName varName = expression.getVarName();
		// The variable name is optional. The sequence type and return expression are always
		// visited.
		if (varName != null) {
			varName.accept(this);
			if (substitutionRegistered) {
				expression.setVarName((VarName)substituteExpression);
				resetSubstitution();
			}
		}
		
		expression.getSequenceType().accept(this);
		if (substitutionRegistered) {
			expression.setSequenceType((SequenceType)substituteExpression);
			resetSubstitution();
		}
		
		expression.getReturnExpression().accept(this);
		if (substitutionRegistered) {
			expression.setReturnExpression(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}


	/**
	 * Overriden to handle potential substitutions	
	 * @param expression CastableExpr expression being visited
	 */
	public void visit(CastableExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		// The operand is visited and replaced before the target type.
		expression.getExpression().accept(this);
		if (substitutionRegistered) {
			expression.setExpression(substituteExpression);
			resetSubstitution();
		}
		
		expression.getSingleType().accept(this);
		if (substitutionRegistered) {
			expression.setSingleType((SingleType)substituteExpression);
			resetSubstitution();
		}		

		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression CastExpr expression being visited
	 */
	public void visit(CastExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getExpression().accept(this);
		if (substitutionRegistered) {
			expression.setExpression(substituteExpression);
			resetSubstitution();
		}
		
		expression.getSingleType().accept(this);
		if (substitutionRegistered) {
			expression.setSingleType((SingleType)substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overridden to handle the substitution of expressions of an ComparisonExpr expression.
	 * @param expression The Comparison expression being visited.
	 */
	public void visit(ComparisonExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getLeftHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setLeftHandSide(substituteExpression);
			resetSubstitution();
		}

		expression.getRightHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setRightHandSide(substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression CompAttrConstructor expression being visited
	 */
	public void visit(CompAttrConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getName().accept(this);
		if (substitutionRegistered) {
			// This name slot takes any Expression, unlike the QName-typed name slots elsewhere. A
			// computed name expression can therefore be substituted here.
			expression.setName(substituteExpression);
			resetSubstitution();
		}
		
		Expression content = expression.getExpression();
		// The content expression may be null, and then only the name is visited.
		if (content != null) {
			content.accept(this);
			if (substitutionRegistered) {
				expression.setExpression(substituteExpression);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression CompDocConstructor expression being visited
	 */
	public void visit(CompDocConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getExpression().accept(this);
		if (substitutionRegistered) {
			expression.setExpression(substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression CompElemConstructor expression being visited
	 */
	public void visit(CompElemConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getName().accept(this);
		if (substitutionRegistered) {
			expression.setName(substituteExpression);
			resetSubstitution();
		}
		
		Expression content = expression.getExpression();
		if (content != null) {
			content.accept(this);
			if (substitutionRegistered) {
				expression.setExpression(substituteExpression);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression CompTextConstructor expression being visited
	 */
	public void visit(CompTextConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		Expression content = expression.getExpression();
		// The content expression may be null, and then no child is visited.
		if (content != null) {
			content.accept(this);
			if (substitutionRegistered) {
				expression.setExpression(substituteExpression);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression CompCommentConstructor expression being visited
	 */
	public void visit(CompCommentConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getExpression().accept(this);
		if (substitutionRegistered) {
			expression.setExpression(substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression CompPIConstructor expression being visited
	 */
	public void visit(CompPIConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getPITarget().accept(this);
		if (substitutionRegistered) {
			expression.setPITarget(substituteExpression);
			resetSubstitution();
		}
		
		// The characters expression is optional. The target is always visited.
		if (expression.hasCharacters()) {
			expression.getCharacters().accept(this);
			if (substitutionRegistered) {
				expression.setCharacters(substituteExpression);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression DefaultCollationDecl expression being visited
	 */
	public void visit(DefaultCollationDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getCollation().accept(this);
		if (substitutionRegistered) {
			expression.setCollation((Literal)substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);		
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression DefaultNamespaceDecl expression being visited
	 */
	public void visit(DefaultNamespaceDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getURI().accept(this);
		if (substitutionRegistered) {
			expression.setURI((Literal)substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);	
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression DocumentTest expression being visited
	 */
	public void visit(DocumentTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		// The child is read as a KindTest but stored back as an ElementTest, so its substitute
		// must be an ElementTest.
		KindTest elementTest = expression.getElementTest();
		if (elementTest != null) {
			elementTest.accept(this);
			if (substitutionRegistered) {
				expression.setElementTest((ElementTest)substituteExpression);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression DirElemConstructor expression being visited
	 */
	public void visit(DirElemConstructor expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getName().accept(this);
		if (substitutionRegistered) {
			expression.setName((QName)substituteExpression);
			resetSubstitution();
		}
		
		// Attributes and content are separate optional lists. Each is visited only when present,
		// attributes first.
		if (expression.hasAttributes()) {
			expression.getAttributes().accept(this);
			if (substitutionRegistered) {
				expression.setAttributes(substituteExpressionList);
				resetSubstitution();
			}
		}

		if (expression.hasContent()) {
			expression.getContent().accept(this);
			if (substitutionRegistered) {
				expression.setContent(substituteExpressionList);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression ElementTest expression being visited
	 */
	public void visit(ElementTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		// The type name is examined only when an element name is present. With no element name,
		// neither part is visited.
		if (expression.hasElementName()) {
			expression.getElementName().accept(this);
			if (substitutionRegistered) {
				expression.setElementName((QName)substituteExpression);
				resetSubstitution();
			}
			
			if (expression.hasTypeName()) {
				expression.getTypeName().accept(this);
				if (substitutionRegistered) {
					expression.setTypeName((QName)substituteExpression);
					resetSubstitution();
				}
			}
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overridden to handle potential substitutions	
	 * @param expression Expr expression being visited
	 */
	public void visit(Expr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getSequence().accept(this);
		// With the list visit above, no registration survives a list visit. This check, like the
		// other list-slot checks, fires only when an overriding list visit registers a whole
		// replacement list.
		if (substitutionRegistered) {
			expression.setSequence(substituteExpressionList);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overridden to handle potential substitutions	
	 * @param list ExpressionList being visited
	 */
	public void visit(ExpressionList list) throws XQueryException {
		// Lists get no fPre or fPost of their own. Each element is visited, and a substitute it
		// registers replaces it in place through set, so the list object is kept. Example: in [a,
		// b, c], if b registers x, the same list becomes [a, x, c]. The size is read once, and set
		// never changes it.
		int len = list.size();
		for (int ix=0; ix<len; ++ix) {
			list.get(ix).accept(this);
			if (substitutionRegistered) {
				// Only the single-expression slot is read for an element. An element's substitute
				// therefore has to be registered with setSubstituteExpression.
				list.set(ix, substituteExpression);
				// Every registration made by an element is cleared here, so this method always
				// returns with no substitution pending.
				resetSubstitution();
			}
		}
	}
	

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression FilterExpr expression being visited
	 */
	public void visit(FilterExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getExpression().accept(this);
		if (substitutionRegistered) {
			expression.setExpression(substituteExpression);
			resetSubstitution();
		}
		
		ExpressionList predicates = expression.getPredicates();
		// Predicates may be null, and then only the filtered expression is visited.
		if (predicates != null) {
			predicates.accept(this);
			if (substitutionRegistered) {
				expression.setPredicates(substituteExpressionList);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression FLWORExpr expression being visited
	 */
	public void visit(FLWORExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		// The variable bindings are visited first, then the optional where and order by clauses,
		// and the return expression last.
		expression.getVariables().accept(this);
		if (substitutionRegistered) {
			expression.setVariables(substituteExpressionList);
			resetSubstitution();
		}
		
		Expression whereClause = expression.getWhereClause();
		if (whereClause != null) {
			whereClause.accept(this);
			if (substitutionRegistered) {
				expression.setWhereClause(substituteExpression);
				resetSubstitution();
			}
		}
		
		OrderByClause orderByClause = expression.getOrderByClause();
		if (orderByClause != null) {
			orderByClause.accept(this);
			if (substitutionRegistered) {
				// A substitute for the order by slot must itself be an OrderByClause.
				expression.setOrderByClause((OrderByClause)substituteExpression);
				resetSubstitution();
			}
		}
		
		expression.getReturnExpression().accept(this);
		if (substitutionRegistered) {
			expression.setReturnExpression(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression FunctionCall expression being visited
	 */
	public void visit(FunctionCall expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}
		
		expression.getName().accept(this);
		if (substitutionRegistered) {
			expression.setName((QName)substituteExpression);
			resetSubstitution();
		}

		// Arguments are optional, and a call without them visits only its name.
		if (expression.hasArguments()) {
			expression.getArguments().accept(this);
			if (substitutionRegistered) {
				expression.setArguments(substituteExpressionList);
				resetSubstitution();
			}
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression FunctionDecl expression being visited
	 */
	public void visit(FunctionDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}
		
		expression.getName().accept(this);
		if (substitutionRegistered) {
			expression.setName((QName)substituteExpression);
			resetSubstitution();
		}
		
		// Parameters are optional and are visited as a list.
		if (expression.hasParameters()) {
			expression.getParameters().accept(this);
			if (substitutionRegistered) {
				expression.setParameters(substituteExpressionList);
				resetSubstitution();
			}
		}

		SequenceType resultType = expression.getResultType();
		// The result type may be null, and then it is skipped.
		if (resultType != null) {
			resultType.accept(this);
			if (substitutionRegistered) {
				expression.setResultType((SequenceType)substituteExpression);
				resetSubstitution();
			}
		}
		
		// An external function declaration has no body here, so its body is never visited.
		if (!expression.isExternal()) {
			expression.getBody().accept(this);
			if (substitutionRegistered) {
				expression.setBody(substituteExpression);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression IfExpr expression being visited
	 */
	public void visit(IfExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		// The condition, then branch and else branch are all visited, in that order.
		expression.getIfExpression().accept(this);
		if (substitutionRegistered) {
			expression.setIfExpression(substituteExpression);
			resetSubstitution();
		}
		
		expression.getThenExpression().accept(this);
		if (substitutionRegistered) {
			expression.setThenExpression(substituteExpression);
			resetSubstitution();
		}
		
		expression.getElseExpression().accept(this);
		if (substitutionRegistered) {
			expression.setElseExpression(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression InstanceofExpr expression being visited
	 */
	public void visit(InstanceofExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getExpression().accept(this);
		if (substitutionRegistered) {
			expression.setExpression(substituteExpression);
			resetSubstitution();
		}
		
		expression.getSequenceType().accept(this);
		if (substitutionRegistered) {
			expression.setSequenceType((SequenceType)substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression IntersectExceptExpr expression being visited
	 */
	public void visit(IntersectExceptExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}
		
		expression.getLeftHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setLeftHandSide(substituteExpression);
			resetSubstitution();
		}

		expression.getRightHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setRightHandSide(substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression LibraryModule expression being visited
	 */
	public void visit(LibraryModule expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}
		
		// The version declaration and prolog are optional, but the module declaration is always
		// visited.
		if (expression.hasVersionDecl()) {
			expression.getVersionDecl().accept(this);
			if (substitutionRegistered) {
				expression.setVersionDecl((VersionDecl)substituteExpression);
				resetSubstitution();
			}
		}

		expression.getModuleDecl().accept(this);
		if (substitutionRegistered) {
			expression.setModuleDecl((ModuleDecl)substituteExpression);
			resetSubstitution();
		}
		
		if (expression.hasProlog()) {
			expression.getProlog().accept(this);
			if (substitutionRegistered) {
				expression.setProlog((Prolog)substituteExpression);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression MainModule expression being visited
	 */
	public void visit(MainModule expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		// The version declaration and prolog are optional, but the query body is always visited,
		// after them.
		if (expression.hasVersionDecl()) {
			expression.getVersionDecl().accept(this);
			if (substitutionRegistered) {
				expression.setVersionDecl((VersionDecl)substituteExpression);
				resetSubstitution();
			}
		}

		if (expression.hasProlog()) {
			expression.getProlog().accept(this);
			if (substitutionRegistered) {
				expression.setProlog((Prolog)substituteExpression);
				resetSubstitution();
			}
		}
		
		expression.getQueryBody().accept(this);
		if (substitutionRegistered) {
			expression.setQueryBody(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression ModuleDecl expression being visited
	 */
	public void visit(ModuleDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getURI().accept(this);
		if (substitutionRegistered) {
			expression.setURI((Literal)substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression ModuleImport expression being visited
	 */
	public void visit(ModuleImport expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getTargetNamespace().accept(this);
		if (substitutionRegistered) {
			expression.setTargetNamespace((Literal)substituteExpression);
			resetSubstitution();
		}

		// Location hints are optional. When present they are visited as a list, after the target
		// namespace.
		if (expression.hasLocations()) {
			ExpressionList locations = expression.getLocations();
			locations.accept(this);
			if (substitutionRegistered) {
				expression.setLocations(substituteExpressionList);
				resetSubstitution();
			}
		}
		
		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overridden to handle the substitution of expressions of an MultiplicativeExpr expression.
	 * @param expression the MultiplicativeExpr to visit.
	 */
	public void visit(MultiplicativeExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getLeftHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setLeftHandSide(substituteExpression);
			resetSubstitution();
		}
		
		expression.getRightHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setRightHandSide(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression NamespaceDecl expression being visited
	 */
	public void visit(NamespaceDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getURI().accept(this);
		if (substitutionRegistered) {
			expression.setURI((Literal)substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression OrderByClause expression being visited
	 */
	public void visit(OrderByClause expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getOrderSpecList().accept(this);
		if (substitutionRegistered) {
			expression.setOrderSpecList(substituteExpressionList);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression NameTest expression being visited
	 */
	public void visit(NameTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getName().accept(this);
		if (substitutionRegistered) {
			expression.setName((QName)substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression OptionDecl expression being visited
	 */
	public void visit(OptionDecl expression)  throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getName().accept(this);
		if (substitutionRegistered) {
			expression.setName((QName)substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression OrderSpec expression being visited
	 */
	public void visit(OrderSpec expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getExpression().accept(this);
		if (substitutionRegistered) {
			expression.setExpression(substituteExpression);
			resetSubstitution();
		}

		Literal collation = expression.getCollation();
		// The collation is optional, and then only the ordering expression is visited.
		if (collation != null) {
			collation.accept(this);
			if (substitutionRegistered) {
				expression.setCollation((Literal)substituteExpression);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression OrExpr expression being visited
	 */
	public void visit(OrExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}
		// The left operand is visited and replaced before the right one.
		expression.getLeftHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setLeftHandSide(substituteExpression);
			resetSubstitution();
		}

		expression.getRightHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setRightHandSide(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression Param expression being visited
	 */
	public void visit(Param expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getName().accept(this);
		if (substitutionRegistered) {
			expression.setName((VarName)substituteExpression);
			resetSubstitution();
		}

		// The type declaration is read as an Expression but stored back as a SequenceType, so its
		// substitute must be a SequenceType.
		Expression typeDeclaration = expression.getTypeDeclaration();
		if (typeDeclaration != null) {
			typeDeclaration.accept(this);
			if (substitutionRegistered) {
				expression.setTypeDeclaration((SequenceType)substituteExpression);
				resetSubstitution();
			}
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression PathExpr expression being visited
	 */
	public void visit(PathExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		// The steps are visited as a list, so a single step is replaced in place within the same
		// list.
		expression.getSteps().accept(this);
		if (substitutionRegistered) {
			expression.setSteps(substituteExpressionList);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression Prolog expression being visited
	 */
	public void visit(Prolog expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		// A prolog without declarations visits no children.
		if (expression.hasDeclarations()) {
			expression.getDeclarations().accept(this);
			if (substitutionRegistered) {
				expression.setDeclarations(substituteExpressionList);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression QuantifiedExpr expression being visited
	 */
	public void visit(QuantifiedExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		// The bindings are visited before the satisfies expression.
		expression.getVariables().accept(this);
		if (substitutionRegistered) {
			expression.setVariables(substituteExpressionList);
			resetSubstitution();
		}

		expression.getSatisfiesExpression().accept(this);
		if (substitutionRegistered) {
			expression.setSatisfiesExpression(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overridden to examine RangeExpr expressions for potential substitution
	 * @param expression RangeExpr being visited
	 */
	public void visit(RangeExpr expression) throws XQueryException{
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getLeftHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setLeftHandSide(substituteExpression);
			resetSubstitution();
		}

		expression.getRightHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setRightHandSide(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression SchemaAttributeTest expression being visited
	 */
	public void visit(SchemaAttributeTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getAttributeName().accept(this);
		if (substitutionRegistered) {
			expression.setAttributeName((QName)substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);		
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression SchemaElementTest expression being visited
	 */
	public void visit(SchemaElementTest expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getElementName().accept(this);
		if (substitutionRegistered) {
			expression.setElementName((QName)substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression SchemaImport expression being visited
	 */
	public void visit(SchemaImport expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getTargetNamespace().accept(this);
		if (substitutionRegistered) {
			expression.setTargetNamespace((Literal)substituteExpression);
			resetSubstitution();
		}
		
		if (expression.hasLocations()) {
			ExpressionList locations = expression.getLocations();
			locations.accept(this);
			if (substitutionRegistered) {
				expression.setLocations(substituteExpressionList);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression SequenceType expression being visited
	 */
	public void visit(SequenceType expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		Expression itemType = expression.getItemType();
		// The item type may be null, and then no child is visited.
		if (itemType != null) {
			itemType.accept(this);
			if (substitutionRegistered) {
				expression.setItemType(substituteExpression);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression SingleType expression being visited
	 */
	public void visit(SingleType expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getAtomicType().accept(this);
		if (substitutionRegistered) {
			expression.setAtomicType((AtomicType)substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression TreatExpr expression being visited
	 */
	public void visit(TreatExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getExpression().accept(this);
		if (substitutionRegistered) {
			expression.setExpression(substituteExpression);
			resetSubstitution();
		}
		
		expression.getSequenceType().accept(this);
		if (substitutionRegistered) {
			expression.setSequenceType((SequenceType)substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression TypeswitchExpr expression being visited
	 */
	public void visit(TypeswitchExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getTypeswitchExpression().accept(this);
		if (substitutionRegistered) {
			expression.setTypeswitchExpression(substituteExpression);
			resetSubstitution();
		}

		// The case clauses are visited as a list. The default variable name is optional, but the
		// default return expression is always visited.
		expression.getCaseClauses().accept(this);
		if (substitutionRegistered) {
			expression.setCaseClauses(substituteExpressionList);
			resetSubstitution();
		}

		VarName defaultVarName = expression.getDefaultVarName();
		if (defaultVarName != null) {
			defaultVarName.accept(this);
			if (substitutionRegistered) {
				expression.setDefaultVarName((VarName)substituteExpression);
				resetSubstitution();
			}
		}
		
		expression.getDefaultReturnExpression().accept(this);
		if (substitutionRegistered) {
			expression.setDefaultReturnExpression(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression UnaryExpr expression being visited
	 */
	public void visit(UnaryExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getExpression().accept(this);
		if (substitutionRegistered) {
			expression.setExpression(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression UnionExpr expression being visited
	 */
	public void visit(UnionExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getLeftHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setLeftHandSide(substituteExpression);
			resetSubstitution();
		}
		
		expression.getRightHandSide().accept(this);
		if (substitutionRegistered) {
			expression.setRightHandSide(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression ValidateExpr expression being visited
	 */
	public void visit(ValidateExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getExpression().accept(this);
		if (substitutionRegistered) {
			expression.setExpression(substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression VarDecl expression being visited
	 */
	public void visit(VarDecl expression) throws XQueryException {
		boolean runHooks = !windowVarDeclPart;
		windowVarDeclPart = false;
		if (runHooks) {
			prePostFunction.fPre(expression);
		}
		if (substitutionRegistered) {
			return;
		}

		// The name is visited for every kind code before the switch.
		expression.getName().accept(this);
		if (substitutionRegistered) {
			expression.setName((QName)substituteExpression);
			resetSubstitution();
		}

		Expression typeDeclaration = null;

		// the parts visited depend on the kind of variable declaration
		switch (expression.getType()) {
			// Code 2300 always visits the type declaration when one is present. It visits the
			// expression only when the declaration is not external.
			case VarDecl.PROLOG:
				typeDeclaration = expression.getTypeDeclaration();
				if (typeDeclaration != null) {
					typeDeclaration.accept(this);
					if (substitutionRegistered) {
						expression.setTypeDeclaration((SequenceType)substituteExpression);
						resetSubstitution();
					}
				}
				if (!expression.isExternal()) {
					expression.getExpression().accept(this);
					if (substitutionRegistered) {
						expression.setExpression(substituteExpression);
						resetSubstitution();
					}
				}				
				break;
			// Code 2301 also visits an optional positional variable, between the type declaration
			// and the expression. That substitute must be a VarDecl.
			case VarDecl.FOR: {
				typeDeclaration = expression.getTypeDeclaration();
				if (typeDeclaration != null) {
					typeDeclaration.accept(this);
					if (substitutionRegistered) {
						expression.setTypeDeclaration((SequenceType)substituteExpression);
						resetSubstitution();
					}
				}
				VarDecl positionalVar = expression.getPositionalVar();
				if (positionalVar != null) {
					positionalVar.accept(this);
					if (substitutionRegistered) {
						expression.setPositionalVar((VarDecl)substituteExpression);
						resetSubstitution();
					}
				}
				expression.getExpression().accept(this);
				if (substitutionRegistered) {
					expression.setExpression(substituteExpression);
					resetSubstitution();
				}
				break;
			}
			// Codes 2302, 2303 and 2308 visit the optional type declaration and then the
			// expression.
			case VarDecl.LET:
				typeDeclaration = expression.getTypeDeclaration();
				if (typeDeclaration != null) {
					typeDeclaration.accept(this);
					if (substitutionRegistered) {
						expression.setTypeDeclaration((SequenceType)substituteExpression);
						resetSubstitution();
					}
				}				
				expression.getExpression().accept(this);
				if (substitutionRegistered) {
					expression.setExpression(substituteExpression);
					resetSubstitution();
				}
				break;
			case VarDecl.QUANTIFIED:
				typeDeclaration = expression.getTypeDeclaration();
				if (typeDeclaration != null) {
					typeDeclaration.accept(this);
					if (substitutionRegistered) {
						expression.setTypeDeclaration((SequenceType)substituteExpression);
						resetSubstitution();
					}
				}
				expression.getExpression().accept(this);
				if (substitutionRegistered) {
					expression.setExpression(substituteExpression);
					resetSubstitution();
				}
				break;
			// Codes 2304 and 2307 visit only the expression.
			case VarDecl.TYPESWITCH:
				expression.getExpression().accept(this);
				if (substitutionRegistered) {
					expression.setExpression(substituteExpression);
					resetSubstitution();
				}
				break;
			// Codes 2305 and 2309 have nothing beyond the name to visit.
			case VarDecl.POSITIONAL:
			case VarDecl.WINDOW_CONDITION:
				break;
			case VarDecl.TRANSFORM:
				expression.getExpression().accept(this);
				if (substitutionRegistered) {
					expression.setExpression(substituteExpression);
					resetSubstitution();
				}
				break;
			case VarDecl.WINDOW:
				typeDeclaration = expression.getTypeDeclaration();
				if (typeDeclaration != null) {
					typeDeclaration.accept(this);
					if (substitutionRegistered) {
						expression.setTypeDeclaration((SequenceType)substituteExpression);
						resetSubstitution();
					}
				}
				expression.getExpression().accept(this);
				if (substitutionRegistered) {
					expression.setExpression(substituteExpression);
					resetSubstitution();
				}
				break;
			// Any other code fails this assertion when assertions are enabled. Without assertions,
			// only the name has been visited and fPost still runs.
			default:
				assert(false);
				break;
		}
		
		if (runHooks) {
			prePostFunction.fPost(expression);
		}
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression VarName expression being visited
	 */
	public void visit(VarName expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getName().accept(this);
		if (substitutionRegistered) {
			expression.setName((QName)substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression VersionDecl expression being visited
	 */
	public void visit(VersionDecl expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		expression.getVersion().accept(this);
		if (substitutionRegistered) {
			expression.setVersion((Literal)substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression DeleteExpr expression being visited
	 */
	public void visit(DeleteExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		// Only the target is a child of this node.
		expression.getTargetExpression().accept(this);
		if (substitutionRegistered) {
			expression.setTargetExpression(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression InsertExpr expression being visited
	 */
	public void visit(InsertExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		// The source is visited and replaced before the target.
		expression.getSourceExpression().accept(this);
		if (substitutionRegistered) {
			expression.setSourceExpression(substituteExpression);
			resetSubstitution();
		}
		
		expression.getTargetExpression().accept(this);
		if (substitutionRegistered) {
			expression.setTargetExpression(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression RenameExpr expression being visited
	 */
	public void visit(RenameExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		// The target is visited before the new name expression.
		expression.getTargetExpression().accept(this);
		if (substitutionRegistered) {
			expression.setTargetExpression(substituteExpression);
			resetSubstitution();
		}
		
		expression.getNewNameExpression().accept(this);
		if (substitutionRegistered) {
			expression.setNewNameExpression(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression ReplaceExpr expression being visited
	 */
	public void visit(ReplaceExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		// The target is visited before the new value expression.
		expression.getTargetExpression().accept(this);
		if (substitutionRegistered) {
			expression.setTargetExpression(substituteExpression);
			resetSubstitution();
		}
		
		expression.getNewValueExpression().accept(this);
		if (substitutionRegistered) {
			expression.setNewValueExpression(substituteExpression);
			resetSubstitution();
		}
		
		prePostFunction.fPost(expression);
	}

	/**
	 * Overriden to handle potential substitutions	
	 * @param expression TransformExpr expression being visited
	 */
	public void visit(TransformExpr expression) throws XQueryException {
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}
		
		// The copy bindings are visited first, then the modify expression, then the return
		// expression.
		expression.getVariables().accept(this);
		if (substitutionRegistered) {
			expression.setVariables(substituteExpressionList);
			resetSubstitution();
		}
		
		expression.getModifyExpression().accept(this);
		if (substitutionRegistered) {
			expression.setModifyExpression(substituteExpression);
			resetSubstitution();
		}

		expression.getReturnExpression().accept(this);
		if (substitutionRegistered) {
			expression.setReturnExpression(substituteExpression);
			resetSubstitution();
		}

		prePostFunction.fPost(expression);
	}
	
	/**
	 * Overriden to handle potential substitutions	
	 * @param expression WindowClause expression being visited
	 */
	public void visit(WindowClause expression) throws XQueryException {
		// fPre runs here for the window clause. The cast below makes the compiler select the
		// VarDecl overload, which visits the name, type declaration and expression according to
		// the type code. For this call that overload skips fPre and fPost on this same node.
		prePostFunction.fPre(expression);
		if (substitutionRegistered) {
			return;
		}

		//varName
		windowVarDeclPart = true;
		visit((VarDecl)expression);

		//startItem
		if (expression.hasStartItem()) {
			// Each optional window variable is visited only when present, start variables before
			// the start condition. Their substitutes must be VarDecl instances.
			expression.getStartItem().accept(this);
			if (substitutionRegistered) {
				expression.setStartItem((VarDecl)substituteExpression);
				resetSubstitution();
			}
		}

		//startItemPosition
		if (expression.hasStartItemPosition()) {
			expression.getStartItemPosition().accept(this);
			if (substitutionRegistered) {
				expression.setStartItemPosition((VarDecl)substituteExpression);
				resetSubstitution();
			}
		}

		//startPreviousItem
		if (expression.hasStartPreviousItem()) {
			expression.getStartPreviousItem().accept(this);
			if (substitutionRegistered) {
				expression.setStartPreviousItem((VarDecl)substituteExpression);
				resetSubstitution();
			}
		}
		
		//startNextItem
		if (expression.hasStartNextItem()) {
			expression.getStartNextItem().accept(this);
			if (substitutionRegistered) {
				expression.setStartNextItem((VarDecl)substituteExpression);
				resetSubstitution();
			}
		}

		//start condition
		expression.getStartCondition().accept(this);
		// The start condition is always visited, but the end condition is visited only when
		// present.
		if (substitutionRegistered) {
			expression.setStartCondition(substituteExpression);
			resetSubstitution();
		}

		//endItem
		if (expression.hasEndItem()) {
			expression.getEndItem().accept(this);
			if (substitutionRegistered) {
				expression.setEndItem((VarDecl)substituteExpression);
				resetSubstitution();
			}
		}

		//endItemPosition
		if (expression.hasEndItemPosition()) {
			expression.getEndItemPosition().accept(this);
			if (substitutionRegistered) {
				expression.setEndItemPosition((VarDecl)substituteExpression);
				resetSubstitution();
			}
		}

		//endPreviousItem
		if (expression.hasEndPreviousItem()) {
			expression.getEndPreviousItem().accept(this);
			if (substitutionRegistered) {
				expression.setEndPreviousItem((VarDecl)substituteExpression);
				resetSubstitution();
			}
		}

		//endNextItem
		if (expression.hasEndNextItem()) {
			expression.getEndNextItem().accept(this);
			if (substitutionRegistered) {
				expression.setEndNextItem((VarDecl)substituteExpression);
				resetSubstitution();
			}
		}

		//end condition
		if (expression.hasEndCondition()) {
			expression.getEndCondition().accept(this);
			if (substitutionRegistered) {
				expression.setEndCondition(substituteExpression);
				resetSubstitution();
			}
		}

		prePostFunction.fPost(expression);
	}
	

	
}
