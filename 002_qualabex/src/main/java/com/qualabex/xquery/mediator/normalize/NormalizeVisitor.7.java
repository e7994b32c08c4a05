package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.Attribute;
import com.qualabex.xquery.expr.AttributeValue;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.LeftRightHandSideExpression;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.StepExpr;
import com.qualabex.xquery.expr.TransformExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.expr.WindowClause;
import com.qualabex.xquery.mediator.ContextFactory;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

/**	Applies normalization rules to minimize expressions where needed.
 * @ellefen.internal
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor implements AllExpressionVisitor.Functor {

	// A dummy expression to be passed as return expression of a FLWORExpr
	private static final Expression dummyExpr = new Literal( 1703, "dummy");

	private static class NotAtomicNumeric implements XQType.BooleanFunction {
		public static NotAtomicNumeric Singleton = new NotAtomicNumeric();
		public boolean f( XQType type ) {
			// Empty or multi-item types need atomization, so they can never be a single numeric.
			if (type.isEmpty() || type.isTwoOrMore()) return true; // requires atomization, will not be omitted
			if (type.isSequence()) {
				boolean b = type.forEachInSequence( NotNumeric.Singleton );
				if (b) return true;
				return false;
			}
			if (type.isUnion()) {
				// For a union, each member is checked again with this same function.
				boolean b = type.forEachInUnion( Singleton );
				if (b) return true;
				return false;
			}
			if (type.isNumeric() && !type.isNode())
				return false; // simple atomic numeric, does not require atomization
			return true;
		}
	}

	private final VarNameGenerator vng;
	private final PreserveScopedNamespacesVisitor psnv;

	/** The module context, used to preserve the scoped namespaces of
	 * expressions that are moved. */
	protected ModuleStaticContext moduleStaticContext;

	// typing of new expressions needed
	private TypeVisitor typeVisitor; // Supplied type visitor.

	// A flag that helps us estimate if a re-attach of an expression
	// is needed.
	private boolean ancestorChanged = false;

	// The last created FLWOR.
	private FLWORExpr lastCreatedFLWOR = null;

	private void normalizeDirElemConstructor( DirElemConstructor dec ) throws XQueryException {
		assert dec != null;
		if (dec.hasAttributes()) {
			ExpressionIterator iter = dec.getAttributes().iterator();
			while (iter.hasNext()) {
				Attribute attribute = (Attribute) iter.next();
				normalizeAttribute( attribute );
			}
		}
		if (dec.hasContent()) {
			ExpressionListIterator iter = dec.getContent().listIterator();
			while (iter.hasNext()) {
				Expression value = iter.next();
				// Content items that are neither constructor items nor of kind 78 are bound to
				// fresh variables, and the reference takes their place in the list.
				if (!isXQMConstructorItem( value ) && value.getExpressionKind() != 78) {
					iter.set( moveExpression2VarDecl( value ) );
				}
			}
		}
	}

	private void normalizeAttribute( Attribute attribute ) throws XQueryException {
		assert attribute != null;
		AttributeValue attributeValue = attribute.getValue();
		if (attributeValue.hasContent()) {
			ExpressionListIterator iter = attributeValue.getContent().listIterator();
			while (iter.hasNext()) {
				Expression value = iter.next();
				if (!isXQMConstructorContent( value ) && value.getExpressionKind() != 75) {
					iter.set( moveExpression2VarDecl( value ) );
				}
			}
		}
	}

	private void normalizeCompElemConstructor( CompElemConstructor cec ) throws XQueryException {
		assert cec != null;
		{
			Expression name = cec.getName();
			if (!isXQMConstructorName( name )) {
				cec.setName( moveExpression2VarDecl( cec.getName() ) );
			}
		}
		{
			Expression content = cec.getExpression();
			// A comma sequence is checked item by item, so only the items that need it are moved,
			// not the whole sequence.
			if (content != null && content.getExpressionKind() == 29) {
				ExpressionListIterator eli = ((Expr) content).getSequence().listIterator();
				while (eli.hasNext()) {
					Expression curr = eli.next();
					if (!isXQMConstructorItem( curr )) {
						eli.set( moveExpression2VarDecl( curr ) );
					}
				}
			} else {
				if (content != null && !isXQMConstructorItem( content )) {
					cec.setExpression( moveExpression2VarDecl( content ) );
				}
			}
		}
	}

	// assert: predicateTruthAtomicTypes.length == predicateConstructorFunction.length
	static final String predicateTruthAtomicTypes[] = { "decimal" , "double" , "float" };
	static final int predicateConstructorFunction[] = { 50050, 50051, 50053 };

	private void applyPredicateTruthValue( ExpressionList predicates ) throws XQueryException
	{
		if (predicates == null) return;
		ExpressionListIterator listIter = predicates.listIterator();
		while ( listIter.hasNext() ) {
			Expression predicate = listIter.next();
			Expression newPredicate = null;

			XQType xqType = predicate.getXQType();
			// A predicate without type information stops the rewrite of this and all later
			// predicates in the list.
			if (xqType == null) return; // No type information available
			int predicateTruthValueType = predicateTruthValueType( xqType );
			// 1: the value is a numeric position, so it becomes a comparison against the position
			// function. 2: it is used as a boolean as is. 3: this is known only at run time.
			if (predicateTruthValueType == 1) {
				newPredicate = new ComparisonExpr( tom_make_FnPosition(), 200, predicate );
			}
			else if (predicateTruthValueType == 2) {
				newPredicate = null; // Keep as-is
			}
			else {
				assert predicateTruthValueType == 3;
				FLWORExpr flwor = null;
				// Create a variable if needed
				VarDecl predicateVarDecl = (predicate.getExpressionKind() == 71) ?
					((VarName)predicate).getVariableDeclaration() : null;

				if (predicateVarDecl == null) {
					predicateVarDecl = (VarDecl) tom_make_LetVar( createUniqueName(vng),
																predicate );
					// Bind the predicate once in a new FLWOR so every type test below reads the
					// same value. dummyExpr only fills the return slot until it is replaced at the
					// end of this branch.
					flwor = (FLWORExpr) tom_make_FLWORExpr( tom_cons_list_ExpressionList(predicateVarDecl, tom_empty_list_ExpressionList()),
															null,
															null,
															dummyExpr );
				}

				assert predicateVarDecl != null;

				IfExpr ifExpr = null;
				// Build a conditional expression out of the predicate cases we support:
				// if the value is an instance of one of the atomic numeric types, compare
				// position() against the value cast to that type, otherwise keep the value.
				{
					// the conditions are nested so that decimal is tested first,
					// then double, then float
					int startIx = predicateTruthAtomicTypes.length - 1;
					for ( int ix = startIx ; ix >= 0 ; --ix ) {
						Expression if_;
						{
							Expression itemType = tom_make_AtomicType( "ellefen-xs",
																	predicateTruthAtomicTypes[ix],
																	"http://www.w3.org/2001/XMLSchema" );
							int occurrenceIndicator = 103;
							SequenceType st = (SequenceType)
								tom_make_SequenceType( occurrenceIndicator,
														itemType );
							if_ = tom_make_InstanceofExpr( tom_make_DeclVarName( predicateVarDecl ),
														st );
						}
						Expression then_;
						{
							// Compare position() against the value cast to the atomic type
							FunctionCall xsf = StaticContext.createBuiltInFunctionCall( predicateConstructorFunction[ix],
																						tom_cons_list_ExpressionList(tom_make_DeclVarName(predicateVarDecl), tom_empty_list_ExpressionList()));
							// Ensure the ellefen-xs namespace prefix for the constructors.
							xsf.getName().setPrefix( "ellefen-xs" );

							then_ = new ComparisonExpr( tom_make_FnPosition(), 200, xsf );
						}
						if (ix == startIx) {
							assert ifExpr == null;
							ifExpr = (IfExpr) tom_make_IfExpr( if_,
																then_,
																tom_make_DeclVarName(predicateVarDecl) );
						} else {
							assert ifExpr != null;
							ifExpr = (IfExpr) tom_make_IfExpr( if_,
																then_,
																ifExpr );
						}
					}
				}
				// With a new FLWOR the result is "let p := predicate, let q := if-chain return q".
				// Otherwise the if-chain replaces the predicate directly.
				if (flwor == null) {
					newPredicate = ifExpr;
				} else {
					VarDecl ifVarDecl = (VarDecl)
						tom_make_LetVar( createUniqueName(vng),
											ifExpr );
					flwor.getVariables().add( ifVarDecl );
					flwor.setReturnExpression( tom_make_DeclVarName( ifVarDecl ) );
					newPredicate = flwor;
				}
			}
			if (newPredicate != null) {
				typeExpression( newPredicate );
				listIter.set( newPredicate );
			}
		}
	}
	public static boolean hasPositionalPredicate( StepExpr expression ) {
		assert expression != null;
		if (expression.hasPredicates()) {
			ExpressionList predicates = expression.getPredicates();
			int nrOfPredicates = predicates.size();
			for ( int ix = 0 ; ix < nrOfPredicates ; ++ix ) {
				Expression predicate = predicates.get(ix);
				// The OrNone getter lets untyped predicates count as boolean (2) instead of
				// failing.
				XQType type = predicate.getXQTypeOrNone();
				int predicateTruthValue = predicateTruthValueType( type );
				if (predicateTruthValue == 1 || predicateTruthValue == 3)
					return true;
			}
		}
		return false;
	}

	// Returns 1 for a numeric (positional) predicate, 2 for a boolean one
	// and 3 when this is only known at run time.
	public static int predicateTruthValueType( XQType type ) {
		assert type != null;
		// None and empty types are treated as boolean predicates, never as positions.
		if (type.isNone() || type.isEmpty()) return 2;
		if (isAtomicNumeric(type)) return 1;
		// Every union member is tested with NotAtomicNumeric; a single atomic numeric type already
		// returned 1 above.
		if (type.forEachInUnion(NotAtomicNumeric.Singleton)) {
			return 2;
		}
		return 3;
	}

	private void moveLhs2VarDecl( LeftRightHandSideExpression expression ) throws XQueryException {
		assert expression != null;
		expression.setLeftHandSide( moveExpression2VarDecl( expression.getLeftHandSide() ) );
	}

	private void moveRhs2VarDecl( LeftRightHandSideExpression expression ) throws XQueryException {
		assert expression != null;
		expression.setRightHandSide( moveExpression2VarDecl( expression.getRightHandSide() ) );
	}

	// Move an expression to a variable declaration. If the created FLWORExpr
	// is a child of the expression's original parent, the variable reference
	// becomes its return expression; otherwise the variable reference is
	// supplied as substitute expression.
	private void moveExpression2VarDeclAndSubstitute( Expression expression ) throws XQueryException {
		// The original parent is read before the move, because the move rewires the tree.
		Expression parent = expression.getParent();
		VarName varName = moveExpression2VarDecl( expression );
		// The new FLWOR sits directly under the original parent only when the expression itself
		// was wrapped. Then the FLWOR returned the expression and also bound it.
		if (lastCreatedFLWOR != null &&
				lastCreatedFLWOR.getParent() == parent) {
			lastCreatedFLWOR.setReturnExpression( varName );
			// Re-attach the let clause expression to its declaration.
			VarDecl letClause = (VarDecl) lastCreatedFLWOR.getVariables().get(0);
			// The expression was also the FLWOR's return until now, so its parent pointer is set
			// back to the let clause that now solely holds it.
			letClause.getExpression().setParent( letClause );
		} else {
			super.setSubstituteExpression( varName );
		}
	}

	/** Move the given expression to a variable declaration.
	 *	This may add a new FLWORExpr or extend the variable list of an
	 * existing one. Even if the expression is a variable reference, this
	 * still moves it.
	 * Returns a reference to the new variable.
	 */
	private VarName moveExpression2VarDecl( Expression expression ) throws XQueryException {
		assert expression != null;
		// This is reset so a FLWOR from an earlier move is never mistaken for one created here. It
		// stays null when the variable joins an existing FLWOR or quantifier.
		lastCreatedFLWOR = null;
		// search for a place to store the expression. Child tracks expression
		// on the first iteration.
		Expression child = expression;
		Expression parent = child.getParent();
		// Namespaces in scope are recorded before the expression is moved to a place that may have
		// other bindings.
		psnv.preserveScopedNamespaces( expression, moduleStaticContext, namespaceContext );
		boolean foundPlace = false;
		// The search walks upward until it reaches a root: a main module, a function declaration
		// or a prolog variable. It can also stop at the first algebra expression that can take a
		// binding.
		while ((parent != null)) {
			if ((parent.getExpressionKind() == 39)
			|| (parent.getExpressionKind() == 33)
			|| ((parent.getExpressionKind() == 70) && ((VarDecl)parent).isProlog())) 
				break;
			if (isXQMAlgebraExpression( parent )) {
				// we cannot create a FLWORExpr inside a Constructor
				Expression parentParent = parent.getParent();
				int parentExpressionKind = parent.getExpressionKind();
				// These parents cannot hold the binding: a sequence inside a constructor item, a
				// transform's own variable, and a window clause's bound expression. The search
				// continues past them.
				if ((parentExpressionKind == 29
					&& parentParent != null
					&& isXQMConstructorItem( parentParent ))
				||
					(parentExpressionKind == 85
						&& NormalizeUtil.isVariableFromTransformExpr( (TransformExpr) parent, child))
				||
					(parentExpressionKind == 88 && 
						NormalizeUtil.isExpressionChild( (WindowClause) parent, child))) {
					// keep searching upwards
				} else {
					foundPlace = true;
					break;
				}
			}
			child = parent;
			parent = parent.getParent();
		}
		assert (!foundPlace) || (parent != null);
		assert child != null;

		// The declaration is typed before references to it are created, so they pick up its type.
		VarDecl varDecl = new VarDecl( 2302,
											createUniqueName( vng ),
											expression );
		// Type the declaration, so references to it get their type.
		typeExpression( varDecl );

		Expression exprToType = null;
		if (foundPlace) {
			boolean foundChildInParent = false;
			// The expression can be bound to variable right before
			int parentKind = parent.getExpressionKind();
			if (parentKind==30) {
				FLWORExpr parentFLWOR = (FLWORExpr) parent;
				// When the child is the where, order by or return clause, the new variable is
				// appended after all existing clauses, so it is bound before that child.
				if ( (parentFLWOR.hasWhereClause() && parentFLWOR.getWhereClause() == child) ||
						(parentFLWOR.hasOrderByClause() && parentFLWOR.getOrderByClause() == child) ||
						(parentFLWOR.getReturnExpression() == child) ) {
					parentFLWOR.getVariables().add( varDecl );
					foundChildInParent = true;
				}
				else {
					ExpressionList variables = parentFLWOR.getVariables();
					int ix = variables.indexOf( child );
					assert ix != -1;
					// Otherwise the child is one of the clauses. The new variable is inserted at
					// the child's index, so the child comes after it and sees it.
					variables.add( ix, varDecl );
					foundChildInParent = true;
				}
			}
			else if (parentKind == 56) {
				QuantifiedExpr qExpr = (QuantifiedExpr) parent;
				ExpressionList variables = qExpr.getVariables();
				// For the satisfies clause, the variable joins the quantifier's own bindings. Its
				// type code changes from the 2302 it was created with.
				if (qExpr.getSatisfiesExpression() == child) {
					varDecl.setType( 2303 );
					variables.add( varDecl );
					foundChildInParent = true;
				}
				else {
					assert variables.indexOf( child ) != -1;
					assert child.getExpressionKind() == 70;
					VarDecl qVar = (VarDecl) child;
					// Create a new FLWOR expression.
					// the original sub-expression is the return expression
					lastCreatedFLWOR = createFLWORExpr( varDecl, qVar.getExpression() );
					// For a quantifier binding, the bound expression is wrapped in a new FLWOR
					// that declares the variable first and returns the original expression.
					qVar.setExpression( lastCreatedFLWOR );
					foundChildInParent = true;
					exprToType = lastCreatedFLWOR;
				}
			}
			else {
				// The expression is wrapped into a FLWOR expression replacing
				// it in the parent.
				FLWORExpr newFLWORExpr = createFLWORExpr( varDecl, child );
				switch (parentKind) {
				case 29: {
					ExpressionList sequence = ((Expr) parent).getSequence();
					int ix = sequence.indexOf( child );
					assert ix != -1;
					sequence.set( ix, newFLWORExpr );
					foundChildInParent = true;	// Failure to set expression in parent will lead to assert failure
				} break;
				case 53: {
					ExpressionList steps = ((PathExpr) parent).getSteps();
					int stepIx = steps.indexOf( child );
					assert stepIx != -1;
					steps.set( stepIx, newFLWORExpr );
					foundChildInParent = true;	// Failure to set expression in parent will lead to assert failure
				} break;
				case 34: {
					IfExpr ifExpr = (IfExpr) parent;
					if (ifExpr.getIfExpression() == child) {
						ifExpr.setIfExpression( newFLWORExpr );
					} else if (ifExpr.getThenExpression() == child) {
						ifExpr.setThenExpression( newFLWORExpr );
					} else {
						assert ifExpr.getElseExpression() == child;
						ifExpr.setElseExpression( newFLWORExpr );
					}
					foundChildInParent = true;	// Failure to set expression in parent will lead to assert failure
				} break;
				case 85: {
					TransformExpr transformExpr = (TransformExpr) parent;
					if (transformExpr.getModifyExpression() == child) {
						transformExpr.setModifyExpression( newFLWORExpr );
					} else {
						assert transformExpr.getReturnExpression() == child;
						transformExpr.setReturnExpression( newFLWORExpr );
					}
					foundChildInParent = true;	// Failure to set expression in parent will lead to assert failure
				} break;
				case 88: {
					WindowClause windowClause = (WindowClause) parent;
					assert windowClause.getExpression() != child;
					if (windowClause.getStartCondition() == child) {
						windowClause.setStartCondition( newFLWORExpr );
					} else {
						assert windowClause.hasEndCondition() && windowClause.getEndCondition() == child;
						windowClause.setEndCondition( newFLWORExpr );
	                }
	                foundChildInParent = true;  // failure to set expression in parent will lead to assert failure
				} break;
                default: {
					// Unimplemented moving expression from parent
					assert false : "Unimplemented move to (" + parent.getExpressionName() + ").";
				} break;
				}
				lastCreatedFLWOR = newFLWORExpr;
				exprToType = lastCreatedFLWOR;
			}
			assert foundChildInParent;
		} else {
			// No algebra parent was found, so the whole body below the root is wrapped, and the
			// new FLWOR becomes the root's body.
			FLWORExpr rootFLWORExpr = createFLWORExpr( varDecl, child );
			if (parent != null) {
				switch (parent.getExpressionKind()) {
				case 33:
					((FunctionDecl) parent).setBody(rootFLWORExpr);
					break;
				case 39:
					((MainModule) parent).setQueryBody(rootFLWORExpr);
					break;
				case 70: {
					assert ((VarDecl) parent).isProlog();
					((VarDecl) parent).setExpression( rootFLWORExpr );
				} break;
				default:
				// Unsupported root expression
					assert false : "Unsupported expression root " + parent.getExpressionName();
				}
			} else {
				// No parent. Declare the new root
				overrideRootExpr( rootFLWORExpr );
			}
			lastCreatedFLWOR = rootFLWORExpr;
			exprToType = lastCreatedFLWOR;
		}
		if (exprToType != null) {
			// Typing may set the expression's parent to the search target, so the parent pointer
			// is saved and restored.
			Expression savedParent = expression.getParent();
			// Type using the initial parent (search target)
			typeExpression( exprToType );
			// Re-attach the parent pointer
			expression.setParent( savedParent );
		}
		// The ancestor flag tells callers the tree above the current node was rewritten and nodes
		// may need re-attaching.
		exprChanged();
		ancestorChanged = true;

		// Each call returns a new reference, typed here so the caller can substitute it with type
		// information in place.
		VarName returnVarName = varDecl.createVarName();
		// Type the return variable
		typeExpression( returnVarName );
		return returnVarName;
	}

	// The type visitor recurses and fills in existing type on-the-fly.
	// Because we are done generating new expressions, we'll use this to add
	// type information to them.
	void typeExpression( Expression expression ) throws XQueryException {
		assert expression != null;
		if (typeVisitor == null) return;
		typeExpression( expression, false );
	}

	// This method allows for optimization if part of the tree is type-complete
	void typeExpression( Expression expression, boolean full ) throws XQueryException {
		assert expression != null;
		if (typeVisitor == null) return;
		if (full) {
			typeVisitor.typeExpression( expression );
			assert typeVisitor == null || ContextFactory.CheckXQType.checkXQType( expression );
		} else {
			// Subtrees that already carry a type are skipped. The flag is cleared again so later
			// full typing is not affected.
			typeVisitor.setStopIfTypedFlag( true );
			typeVisitor.typeExpression( expression );
			typeVisitor.setStopIfTypedFlag( false );
			assert typeVisitor == null || ContextFactory.CheckXQType.checkXQType( expression );
		}
	}

	private FLWORExpr createFLWORExpr( VarDecl variable, Expression returnExpression ) {
		// Only for and let declarations may start a FLWOR built here.
		assert variable != null && (variable.isFor() || variable.isLet());
		assert returnExpression != null;
		return (FLWORExpr) tom_make_FLWORExpr( tom_cons_list_ExpressionList(variable, tom_empty_list_ExpressionList()),
												null,
												null,
												returnExpression );
	}

	/**
	 * Names come from vng, so every moved expression gets its own variable.
	 */
	static QName createUniqueName( VarNameGenerator vng ) {
		return new QName( null, vng.newVarName(), null );
	}

	/** Returns, whether the expression depends on the context position.
	 * @param list the expression list
	 * @return true if any of the expresions depend(s) on the context position
	 * @throws XQueryException if an error occurs
	 */
	private static boolean dependsOnContextPosition( ExpressionList list ) throws XQueryException {
		assert list != null;
		ExpressionIterator iter = list.iterator();
		while ( iter.hasNext() ) {
			if (dependsOnContextPosition( iter.next() )) return true;
		}
		return false;
	}

	/** Returns, whether the expression depends on the context position.
	 * @param expression the expression to test its context position dependency
	 * @return true if the expressions depends on the context position
	 * @throws XQueryException if an error occurs
	 */
	private static boolean dependsOnContextPosition( Expression expression ) throws XQueryException {
		assert expression != null;
		DependsOnContextPositionVisitor visitor = new DependsOnContextPositionVisitor();
		expression.accept( visitor );
		return visitor.dependsOnContextPosition;
	}

	// Flags calls to the built-in functions that depend on the context position.
	private static class DependsOnContextPositionVisitor extends AllExpressionVisitor {
		boolean dependsOnContextPosition = false;
		DependsOnContextPositionVisitor () { }
		public void visit( FunctionCall expression ) throws XQueryException {
			switch (expression.getBuiltInFunction()) {
			// These built-in calls read the context position, so any expression containing them
			// depends on it.
			case 50129:
			case 50153:
				dependsOnContextPosition = true;
				break;
			default: // OK to visit this function call
				break;
			}
			super.visit( expression );
		}

		/**
		 * Only the first step is evaluated in the outer context; later steps have their own focus.
		 */
		public void visit( PathExpr expression ) throws XQueryException {
			// Only the first step is evaluated in the outer context.
			expression.getSteps().get(0).accept( this );
		}

		/**
		 * Predicates of a step are evaluated against the step's own items, so only the node test
		 * is checked.
		 */
		public void visit( AxisStep expression ) throws XQueryException {
			expression.getNodeTest().accept( this );
		}

		/**
		 * Predicates of a filter have their own focus, so only the filtered expression is checked.
		 */
		public void visit( FilterExpr expression ) throws XQueryException {
			expression.getExpression().accept( this );
		}
	}
}
