/*
 * Works out, node by node, whether an XQuery expression yields data from a database source, and
 * rejects update expressions whose target does. Each visit method reads the flags already set on a
 * node's children and sets the node's own flag, so children must be analyzed before their parent.
 * Calls to user functions push each argument's flag into the matching parameter and its variable
 * declaration, then re-walk the function body to get the call's flag. The set of recursive
 * declarations under analysis is shared across nested calls and stops endless re-entry; the static
 * context is used only to place error locations.
 */
package com.qualabex.xquery;

import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.AnyItemType;
import com.qualabex.xquery.expr.AnyKindTest;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.AttrCharContent;
import com.qualabex.xquery.expr.Attribute;
import com.qualabex.xquery.expr.AttributeTest;
import com.qualabex.xquery.expr.AttributeValue;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.BaseURIDecl;
import com.qualabex.xquery.expr.BoundarySpaceDecl;
import com.qualabex.xquery.expr.CaseClause;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CastableExpr;
import com.qualabex.xquery.expr.CommentTest;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompNCName;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.ConstructionDecl;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.CopyNamespacesDecl;
import com.qualabex.xquery.expr.DefaultCollationDecl;
import com.qualabex.xquery.expr.DefaultNamespaceDecl;
import com.qualabex.xquery.expr.DeleteExpr;
import com.qualabex.xquery.expr.DirCommentConstructor;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.DirPIConstructor;
import com.qualabex.xquery.expr.DocumentTest;
import com.qualabex.xquery.expr.ElementCharContent;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.EmptyOrderDecl;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionVisitor;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InsertExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.LibraryModule;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.ModuleDecl;
import com.qualabex.xquery.expr.ModuleImport;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.NamespaceDecl;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.OrderingModeDecl;
import com.qualabex.xquery.expr.PITest;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.Pragma;
import com.qualabex.xquery.expr.Prolog;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.RangeExpr;
import com.qualabex.xquery.expr.RenameExpr;
import com.qualabex.xquery.expr.ReplaceExpr;
import com.qualabex.xquery.expr.RevalidationDecl;
import com.qualabex.xquery.expr.SchemaAttributeTest;
import com.qualabex.xquery.expr.SchemaElementTest;
import com.qualabex.xquery.expr.SchemaImport;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SingleType;
import com.qualabex.xquery.expr.TextTest;
import com.qualabex.xquery.expr.TransformExpr;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.ValidateExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.expr.VersionDecl;
import com.qualabex.xquery.expr.WindowClause;
import com.qualabex.xquery.typing.XQDocumentType;
import com.qualabex.xquery.typing.XQSchemaType;
import com.qualabex.xquery.typing.XQSingleType;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

public class StaticXufSourceAnalyzer implements ExpressionVisitor {
	/**
	 * The static context must be non-null, as the assertion checks. It is kept only so that
	 * raiseError can resolve the location URI of a failing expression.
	 */
	public StaticXufSourceAnalyzer(
		StaticContext sa)
	{
		super();
		assert sa != null;
		
		sa_ = sa;
	}
	
	/**
	 * A sequence is a database source as soon as any one item is, and the scan stops at the first
	 * such item. A null list leaves the flag false, and unlike most visits here the flag is always
	 * overwritten, even when no item is a source.
	 */
	@Override
	public void visit(
		Expr expression)
		throws XQueryException
	{
		boolean dbms = false;
		ExpressionList list = expression.getSequence();
		if (list != null) {
			for (ExpressionIterator iter = list.iterator(); iter.hasNext(); ) {
				Expression expr = iter.next();
				if (expr.isDatabaseSource()) {
					dbms = true;
					break;
				}
			}
		}
		expression.setDatabaseSource(dbms);
	}
	
	@Override
	public void visit(OrExpr expression) throws XQueryException {}

	@Override
	public void visit(AndExpr expression) throws XQueryException {}
	
	@Override
	public void visit(InstanceofExpr expression) throws XQueryException {}
	
	@Override
	public void visit(SequenceType expression) throws XQueryException {}
	
	/**
	 * A treat expression returns its operand unchanged, so it copies the operand's flag directly.
	 */
	@Override
	public void visit(TreatExpr expression) throws XQueryException {
		Expression child = expression.getExpression();
		expression.setDatabaseSource(child.isDatabaseSource());
	}
	
	@Override
	public void visit(CastableExpr expression) throws XQueryException {}
	
	@Override
	public void visit(SingleType expression) throws XQueryException {}

	@Override
	public void visit(CastExpr expression) throws XQueryException {
		Expression child = expression.getExpression();
		expression.setDatabaseSource(child.isDatabaseSource());
	}

	@Override
	public void visit(ComparisonExpr expression) throws XQueryException {}

	@Override
	public void visit(RangeExpr expression) throws XQueryException {}

	@Override
	public void visit(AdditiveExpr expression) throws XQueryException {}

	@Override
	public void visit(MultiplicativeExpr expression) throws XQueryException {}

	@Override
	public void visit(UnaryExpr expression) throws XQueryException {}

	/**
	 * A union can return nodes from either side, so it counts as a database source if at least one
	 * operand is.
	 */
	@Override
	public void visit(UnionExpr expression) throws XQueryException {
		Expression lhs = expression.getLeftHandSide();
		Expression rhs = expression.getRightHandSide();
		expression.setDatabaseSource(lhs.isDatabaseSource() || rhs.isDatabaseSource());
	}
	
	/**
	 * Treated like a union here: either operand being a database source marks the whole intersect
	 * or except expression.
	 */
	@Override
	public void visit(IntersectExceptExpr expression) throws XQueryException {
		Expression lhs = expression.getLeftHandSide();
		Expression rhs = expression.getRightHandSide();
		expression.setDatabaseSource(lhs.isDatabaseSource() || rhs.isDatabaseSource());
	}
	
	/**
	 * Validation returns the validated operand, so the operand's flag carries over.
	 */
	@Override
	public void visit(ValidateExpr expression) throws XQueryException {
		Expression child = expression.getExpression();
		expression.setDatabaseSource(child.isDatabaseSource());
	}
	
	@Override
	public void visit(SchemaAttributeTest expression) throws XQueryException {
		// Not implemented
		assert false;
	}
	
	@Override
	public void visit(SchemaElementTest expression) throws XQueryException {
		// Not implemented
		assert false;
	}
	
	/**
	 * Only the first step decides whether the path starts at the database. Each later step keeps
	 * the flag only while the chain is unbroken and the step is an axis step or a context item.
	 * For example, with steps [collection, child::a, f()], child::a becomes true, f() becomes
	 * false, and the path ends up false. With no steps, the path's flag is left as it was.
	 */
	@Override
	public void visit(PathExpr expression) throws XQueryException {
		ExpressionList steps = expression.getSteps();
		int nrOfSteps = steps.size();
		if (nrOfSteps > 0) {
			boolean dbms = steps.get(0).isDatabaseSource();
			for (int index = 1; index < nrOfSteps; index++) {
				int kind = steps.get(index).getExpressionKind();
				// This overwrites each later step's own flag. Any value set on a step by an
				// earlier visit is replaced by the chained result.
				steps.get(index).setDatabaseSource(dbms && (kind == Expression.AXIS_STEP || kind == Expression.CONTEXT_ITEM_EXPR));
				dbms = steps.get(index).isDatabaseSource();
			}
			expression.setDatabaseSource(dbms);
		}
	}
	
	@Override
	public void visit(AxisStep expression) throws XQueryException {}

	/**
	 * A filter keeps items of its primary expression, so the primary's flag is used and the
	 * predicates are ignored.
	 */
	@Override
	public void visit(FilterExpr expression) throws XQueryException {
		Expression primaryExpr = expression.getExpression();
		expression.setDatabaseSource(primaryExpr.isDatabaseSource());
	}

	@Override
	public void visit(Literal expression) throws XQueryException {}

	/**
	 * Built-in functions are handled case by case from the flags of their arguments. User-declared
	 * functions get their flag from a fresh analysis of the body with the parameters bound to the
	 * arguments' flags.
	 */
	@Override
	public void visit(FunctionCall expression) throws XQueryException {
		int builtIn = expression.getBuiltInFunction();
		// A value of -1 means the call does not name a built-in function.
		if (builtIn != -1) {
			boolean dbmsArg = false;
			ExpressionList args = expression.getArguments();
			if (args != null) {
				for (ExpressionIterator iter = args.iterator(); iter.hasNext(); ) {
					Expression arg = iter.next();
					if (arg.isDatabaseSource()) {
						dbmsArg = true;
						break;
					}
				}
			}
			// Only the functions listed here set a flag. Any other built-in returns early through
			// the default case and keeps whatever flag it already had.
			switch (builtIn) {
			// Marked as database source when it is a 'database collection'
			case BuiltInFunctions.FN_COLLECTION:
				{
					// For collection, the arguments are ignored. The flag is exactly whether the
					// call was resolved to a database collection.
					expression.setDatabaseSource(expression.isDatabaseCollection());
					return;
				}
			// Propagate the database source of the arguments
			case BuiltInFunctions.FN_DISTINCT_VALUES:
			case BuiltInFunctions.FN_EXACTLY_ONE:
			case BuiltInFunctions.FN_INSERT_BEFORE:
			case BuiltInFunctions.FN_ONE_OR_MORE:
			case BuiltInFunctions.FN_REMOVE:
			case BuiltInFunctions.FN_REVERSE:
			case BuiltInFunctions.FN_SUBSEQUENCE:
			case BuiltInFunctions.FN_UNORDERED:
			case BuiltInFunctions.FN_ZERO_OR_ONE:
				// These functions return items taken from their arguments, so the call is a source
				// if any argument is one.
				break;
			// Static check to see if this is a row
			case BuiltInFunctions.FN_ROOT:
				{	// Check if the return type is a Document node to a rowset
					// With an argument, root keeps the argument-based flag. Without one, the flag
					// depends only on the call's static type.
					if (args == null) {
						XQType type = expression.getXQType();
						// The predicate is true for a component type whose root is a document node
						// whose content has a row schema type. Empty components, non-document
						// roots, and missing content or schema all give false.
						dbmsArg = type.forSomeR(new XQType.BooleanFunction() {
							@Override
							public boolean f(
								XQType type)
							{
								XQType root = null;
								if (type.isEmpty()) return false;
								
								if (type.isDocument()) {
									root = type;
								} else {
									// A non-empty, non-document component is assumed to be a
									// single type here, and its root type is examined instead.
									root = ((XQSingleType)type).getRootType();
								}
								if (root instanceof XQDocumentType) {
									XQType content = ((XQDocumentType)root).getContentSequence();
									if (content != null) {
										XQSchemaType schemaType = content.getSchemaType();
										if (schemaType != null) {
											return schemaType.isRowType();
										}
									}
								}
								
								return false;
							}
						});
					}
				}
				break;
			// Default: A function not in the list is left unchanged
			default:
				// Skips the setDatabaseSource call at the end, so unlisted built-ins are never
				// cleared or set.
				return;
			}
			expression.setDatabaseSource(dbmsArg);
		} else {
			// Only the first resolved declaration is analyzed. A null declaration, or one already
			// being analyzed higher up the call chain, leaves the call's flag unchanged, which
			// ends otherwise endless re-analysis of recursive bodies.
			FunctionDecl decl = expression.getFunctionDeclarations()[0];
			// Skip recursive function calls
			if (decl == null || recursiveDecls.contains(decl)) return;
			
			// Only declarations marked recursive enter the guard set. The finally block takes them
			// out again, so a later, separate call to the same function is analyzed afresh.
			if (decl.isRecursive()) recursiveDecls.add(decl);
			try {
				// Propagate the database source of the arguments to the parameters
				ExpressionList params = decl.getParameters();
				ExpressionList args = expression.getArguments();
				
				// Parameters and arguments are paired by position while parameters remain, so
				// there must be at least as many arguments as parameters. The flag goes onto the
				// parameter, its variable name and any variable declaration, because variable
				// references in the body read it from the declaration.
				if (params != null && args != null) {
					for (ExpressionIterator paramIter = params.iterator(), argIter = args.iterator();
						paramIter.hasNext(); )
					{
						Param formal = (Param)paramIter.next();
						Expression actual = argIter.next();
						formal.setDatabaseSource(actual.isDatabaseSource());
						
						VarName varName = formal.getName();
						varName.setDatabaseSource(actual.isDatabaseSource());
						
						VarDecl varDecl = varName.getVariableDeclaration();
						if (varDecl != null) {
							varDecl.setDatabaseSource(actual.isDatabaseSource());
						}
					}
				}
				
				final ExpressionVisitor analyzer = this;
				// The body walk uses this analyzer for each node, so the body's flags reflect the
				// current arguments rather than those of an earlier call to the same function.
				AllExpressionVisitor bodyVisitor = new AllExpressionVisitor();
				bodyVisitor.setPrePostFunction(new AllExpressionVisitor.Functor() {
					@Override
					public void fPre(
						Expression expression)
						throws XQueryException
					{
						// The flag is cleared before a node is analyzed, so a true left over from
						// a previous call site cannot stick. Visit methods that leave the flag
						// alone then report false.
						expression.setDatabaseSource(false);
					}
					
					@Override
					public void fPost(
						Expression expression)
						throws XQueryException
					{
						// Running the analyzer in the post hook lets each node read the flags its
						// children received during this walk.
						expression.accept(analyzer);
					}
				});
				// Visit the body
				Expression body = decl.getBody();
				if (body != null) {
					body.accept(bodyVisitor);
					// The call's flag is the body's final flag. Without a body, the call keeps its
					// current flag.
					expression.setDatabaseSource(body.isDatabaseSource());
				}
			} finally {
				if (decl.isRecursive()) recursiveDecls.remove(decl);
			}
		}
	}

	@Override
	public void visit(ContextItemExpr expression) throws XQueryException {}

	/**
	 * A variable reference takes the flag of its declaration. With no declaration, the flag stays
	 * as it was, for example the value set on a parameter's name at a call site.
	 */
	@Override
	public void visit(VarName expression) throws XQueryException {
		VarDecl decl = expression.getVariableDeclaration();
		if (decl != null) {
			expression.setDatabaseSource(decl.isDatabaseSource());
		}
	}

	/**
	 * Either branch may be the result, so the if expression is a source when the then branch or
	 * the else branch is one.
	 */
	@Override
	public void visit(IfExpr expression) throws XQueryException {
		Expression thenExpr = expression.getThenExpression();
		Expression elseExpr = expression.getElseExpression();
		expression.setDatabaseSource(thenExpr.isDatabaseSource() || elseExpr.isDatabaseSource());
	}

	@Override
	public void visit(CaseClause expression) throws XQueryException {}

	/**
	 * The default branch is checked first, then the case clauses, and the scan stops at the first
	 * clause found to be a source.
	 */
	@Override
	public void visit(TypeswitchExpr expression) throws XQueryException {
		Expression defaultClause = expression.getDefaultReturnExpression();
		ExpressionList caseClauses = expression.getCaseClauses();
		
		boolean dbms = defaultClause.isDatabaseSource();
		if (!dbms) {
			for (ExpressionIterator iter = caseClauses.iterator(); iter.hasNext(); ) {
				Expression clause = iter.next();
				if (clause.isDatabaseSource()) {
					dbms = true;
					break;
				}
			}
		}
		expression.setDatabaseSource(dbms);
	}

	@Override
	public void visit(OrderSpec expression) throws XQueryException {}

	@Override
	public void visit(OrderByClause expression) throws XQueryException {}

	/**
	 * Only the return clause decides. A for clause over a database collection that returns
	 * constructed values leaves the FLWOR unmarked.
	 */
	@Override
	public void visit(FLWORExpr expression) throws XQueryException {
		expression.setDatabaseSource(expression.getReturnExpression().isDatabaseSource());
	}

	@Override
	public void visit(QuantifiedExpr expression) throws XQueryException {}

	@Override
	public void visit(Attribute expression) throws XQueryException {}
	
	@Override
	public void visit(AttributeValue expression) throws XQueryException {}
	
	@Override
	public void visit(AttrCharContent expression) throws XQueryException {}

	@Override
	public void visit(DirCommentConstructor expression) throws XQueryException {}

	@Override
	public void visit(DirPIConstructor expression) throws XQueryException {}

	@Override
	public void visit(CompDocConstructor expression) throws XQueryException {}

	@Override
	public void visit(CompElemConstructor expression) throws XQueryException {}

	@Override
	public void visit(CompAttrConstructor expression) throws XQueryException {}

	@Override
	public void visit(CompTextConstructor expression) throws XQueryException {}

	@Override
	public void visit(CompPIConstructor expression) throws XQueryException {}

	@Override
	public void visit(CompCommentConstructor expression) throws XQueryException {}

	@Override
	public void visit(QName expression) throws XQueryException {}
	
	@Override
	public void visit(CompNCName expression) throws XQueryException {}
	
	@Override
	public void visit(DirElemConstructor expression) throws XQueryException {}
	
	@Override
	public void visit(ElementCharContent expression) throws XQueryException {}
	
	@Override
	public void visit(Prolog expression) throws XQueryException {}
	
	@Override
	public void visit(VersionDecl expression) throws XQueryException {}
	
	@Override
	public void visit(NamespaceDecl expression) throws XQueryException {}
	
	@Override
	public void visit(BoundarySpaceDecl expression) throws XQueryException {}
	
	@Override
	public void visit(DefaultNamespaceDecl expression) throws XQueryException {}
	
	@Override
	public void visit(DefaultCollationDecl expression) throws XQueryException {}
	
	@Override
	public void visit(BaseURIDecl expression) throws XQueryException {}
	
	@Override
	public void visit(SchemaImport expression) throws XQueryException {}
	
	@Override
	public void visit(ModuleImport expression) throws XQueryException {}
	
	@Override
	public void visit(VarDecl expression) throws XQueryException {
		Expression expr = expression.getExpression();
		if (expr != null) {
			// Declarations of the TRANSFORM kind are never updated from their expression. A
			// declaration without an expression also keeps its current flag.
			if (expression.getType() != VarDecl.TRANSFORM) {
				expression.setDatabaseSource(expr.isDatabaseSource());
			}
		}
	}
	
	@Override
	public void visit(FunctionDecl expression) throws XQueryException {}
	
	@Override
	public void visit(Param expression) throws XQueryException {}
	
	@Override
	public void visit(ModuleDecl expression) throws XQueryException {}
	
	@Override
	public void visit(MainModule expression) throws XQueryException {}
	
	@Override
	public void visit(LibraryModule expression) throws XQueryException {}
	
	@Override
	public void visit(AttributeTest expression) throws XQueryException {}
	
	@Override
	public void visit(ElementTest expression) throws XQueryException {}
	
	@Override
	public void visit(AtomicType expression) throws XQueryException {}
	
	@Override
	public void visit(AnyItemType expression) throws XQueryException{}
	
	@Override
	public void visit(DocumentTest expression) throws XQueryException {}
	
	@Override
	public void visit(PITest expression) throws XQueryException {}
	
	@Override
	public void visit(CommentTest expression) throws XQueryException {}
	
	@Override
	public void visit(TextTest expression) throws XQueryException {}
	
	@Override
	public void visit(AnyKindTest expression) throws XQueryException {}
	
	@Override
	public void visit(NameTest expression) throws XQueryException {}

	@Override
	public void visit(ExpressionList list) throws XQueryException {}
	
	@Override
	public void visit(Pragma expression) throws XQueryException {}
	
	@Override
	public void visit(ConstructionDecl expression) throws XQueryException {}
	
	@Override
	public void visit(EmptyOrderDecl expression) throws XQueryException {}
	
	@Override
	public void visit(CopyNamespacesDecl expression) throws XQueryException {}
	
	@Override
	public void visit(OptionDecl expression) throws XQueryException {}
	
	@Override
	public void visit(OrderingModeDecl expression) throws XQueryException {}
	
	@Override
	public void visit(RevalidationDecl expression) throws XQueryException {}
	
	// Update related expressions
	@Override
	public void visit(DeleteExpr expression) throws XQueryException {
		// Deleting from a node that comes from a database source is rejected with SA0083, located
		// at the target. The insert, rename and replace visits below apply the same rule.
		Expression target = expression.getTargetExpression();
		if (target.isDatabaseSource()) {
			raiseError("SA0083", target);
		}
	}
	
	@Override
	public void visit(InsertExpr expression) throws XQueryException {
		Expression target = expression.getTargetExpression();
		if (target.isDatabaseSource()) {
			raiseError("SA0083", target);
		}
	}
	
	@Override
	public void visit(RenameExpr expression) throws XQueryException {
		Expression target = expression.getTargetExpression();
		if (target.isDatabaseSource()) {
			raiseError("SA0083", target);
		}
	}
	
	@Override
	public void visit(ReplaceExpr expression) throws XQueryException {
		Expression target = expression.getTargetExpression();
		if (target.isDatabaseSource()) {
			raiseError("SA0083", target);
		}
	}
	
	@Override
	public void visit(TransformExpr expression) throws XQueryException {}
	
	@Override
	public void visit(WindowClause expression) throws XQueryException {}
	
	/**
	 * Always throws. The exception carries the message code, the message set, and the target's
	 * line, column and location URI, so that the error points at the offending target expression.
	 */
	public void raiseError(
		String msgCode,
		Expression target)
		throws XQueryException
	{
		// The static context is needed to resolve the target's location URI.
		String locationUri = target.getLocationUri(sa_);
		XQueryException ex = new XQueryException(msgCode, XQXMLMessage.Messages, target.getLineNumber(), target.getColumnNumber(), locationUri);
		throw ex;
	}
	
	private StaticContext sa_;
	/**
	 * Recursive function declarations whose body is being analyzed right now. Adding and removing
	 * happen around each body walk, so the set is empty again once the outermost call has
	 * finished.
	 */
	private Set recursiveDecls = new HashSet();
}
