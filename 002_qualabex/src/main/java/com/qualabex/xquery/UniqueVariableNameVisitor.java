/*
 * Gives each variable declaration it registers a generated name and links each variable reference
 * to the declaration visible at that point of an XQuery expression tree. Traversal comes from
 * AllExpressionVisitor: for most node kinds this class calls the context's pre-visitor, then the
 * inherited walk of the children, then the post-visitor. The pre-visitor opens scopes in the
 * shared VariableContext and declares variables that must exist before their body is walked, such
 * as parameters and typeswitch case variables. The post-visitor declares and renames the remaining
 * declarations, resolves references and closes scopes. A VariableContext and VarNameGenerator are
 * attached only for the length of a public makeUniqueVariables call.
 */
package com.qualabex.xquery;

import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.CaseClause;
import com.qualabex.xquery.expr.DefaultExpressionVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionVisitor;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.LibraryModule;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.TransformExpr;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.expr.WindowClause;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

public class UniqueVariableNameVisitor extends AllExpressionVisitor {
	
	/**
	 * Holds all per-traversal state (variable context, name generator, unknown-variable handler,
	 * rename listener), which the nested pre- and post-visitors read directly as fields of the
	 * context.
	 */
	private final UniqueVariableNameContext context;

	/******************************************************
	 * Constructors.                                      *
	 ******************************************************/

	public UniqueVariableNameVisitor() {
		// A null listener means renamed declarations are reported to nobody; the post-visitor
		// checks for null before calling it.
		this(null);
	}

	public UniqueVariableNameVisitor(UniqueVariableNameContext.RenameListener renameListener) {
		// The default handler ignores references with no matching declaration, so such a VarName
		// is simply left without a declaration attached.
		context = new UniqueVariableNameContext(
				UniqueVariableNameContext.UnknownVariableHandler.DefaultUnknownVariableHandlerInstance,
				renameListener);
	}

	protected UniqueVariableNameVisitor(UniqueVariableNameContext.UnknownVariableHandler unknownVariableHandler, 
			UniqueVariableNameContext.RenameListener renameListener) {
		// Lets subclasses choose how unresolved references are handled; the handler is called
		// without a null check, so it must be set whenever a traversal can meet one.
		context = new UniqueVariableNameContext(unknownVariableHandler, renameListener);
	}
	
	/******************************************************
	 * Public helper methods.                             *
	 ******************************************************/

	public Expression cloneAndMakeUniqueVariables(Expression expression, 
			VariableContext variableContext,
			VarNameGenerator varNameGenerator) throws XQueryException {
		assert expression != null;

		// Renaming is applied to the copy from cloneExpression, and that copy is what the caller
		// receives.
		Expression clone = expression.cloneExpression();
		makeUniqueVariables(clone, variableContext, varNameGenerator);
		return clone;
	}

	public ExpressionList cloneAndMakeUniqueVariables(ExpressionList expressionList, 
			VariableContext variableContext,
			VarNameGenerator varNameGenerator) throws XQueryException {
		assert expressionList != null;

		ExpressionList clone = expressionList.cloneExpressionList();
		makeUniqueVariables(clone, variableContext, varNameGenerator);
		return clone;
	}

	public void makeUniqueVariables(Expression expression, 
			VariableContext variableContext,
			VarNameGenerator varNameGenerator) throws XQueryException {
		// Resets the variable context before every run but leaves the name generator as it is, so
		// whatever state the generator holds carries over from earlier calls.
		makeUniqueVariables(expression, variableContext, varNameGenerator, true, false);
	}

	public void makeUniqueVariables(Expression expression, 
			VariableContext variableContext,
			VarNameGenerator varNameGenerator,
			boolean restoreVariableContextDefaults,
			boolean restoreVarNameGeneratorDefaults) throws XQueryException {

		if (restoreVariableContextDefaults) {
			variableContext.restoreDefaults();
		}
		if (restoreVarNameGeneratorDefaults) {
			varNameGenerator.restoreDefaults();
		}

		// Both are attached only while the traversal runs and the finally block detaches them even
		// on an exception; scopes opened before such an exception are not ended there, which is
		// why the default is to restore the context's defaults at the start of the next call.
		setVariableContext(variableContext);
		setVarNameGenerator(varNameGenerator);
		try {
			makeUniqueVariables(expression);
		} finally {
			setVariableContext(null);
			setVarNameGenerator(null);
		}
	}

	public void makeUniqueVariables(ExpressionList expressionList, 
			VariableContext variableContext,
			VarNameGenerator varNameGenerator) throws XQueryException {
		// Same defaults as the single-expression form: context reset, generator kept.
		makeUniqueVariables(expressionList, variableContext, varNameGenerator, true, false);
	}

	public void makeUniqueVariables(ExpressionList expressionList, 
			VariableContext variableContext,
			VarNameGenerator varNameGenerator,
			boolean restoreVariableContextDefaults,
			boolean restoreVarNameGeneratorDefaults) throws XQueryException {
		if (restoreVariableContextDefaults) {
			variableContext.restoreDefaults();
		}
		if (restoreVarNameGeneratorDefaults) {
			varNameGenerator.restoreDefaults();
		}

		setVariableContext(variableContext);
		setVarNameGenerator(varNameGenerator);
		try {
			makeUniqueVariables(expressionList);
		} finally {
			setVariableContext(null);
			setVarNameGenerator(null);
		}
	}

	/******************************************************
	 * Protected helper methods.                          *
	 ******************************************************/

	protected void makeUniqueVariables(Expression expression) throws XQueryException {
		assert expression != null;

		// A subclass calling this directly must first attach both through the setters, because the
		// side visitors use them without null checks.
		assert context.variableContext != null;
		assert context.varNameGenerator != null;

		// Dispatch goes back into this visitor's visit methods, which also walk the children, so
		// one call covers the whole subtree.
		expression.accept(this);
	}
	
	protected void makeUniqueVariables(ExpressionList expressionList) throws XQueryException {
		assert expressionList != null;

		assert context.variableContext != null;
		assert context.varNameGenerator != null;

		expressionList.accept(this);
	}
	
	/******************************************************
	 * Accessor and mutator methods.                      *
	 ******************************************************/

	protected VariableContext getVariableContext() {
		return context.variableContext;
	}

	protected void setVariableContext(VariableContext variableContext) {
		this.context.variableContext = variableContext;
	}

	protected VarNameGenerator getVarNameGenerator() {
		return context.varNameGenerator;
	}

	protected void setVarNameGenerator(VarNameGenerator varNameGenerator) {
		context.varNameGenerator = varNameGenerator;
	}

	protected UniqueVariableNameContext.UnknownVariableHandler getUnknownVariableHandler() {
		return context.unknownVariableHandler;
	}

	protected void setUnknownVariableHandler(UniqueVariableNameContext.UnknownVariableHandler unknownVariableHandler) {
		context.unknownVariableHandler = unknownVariableHandler;
	}

	protected void setRenameListener(UniqueVariableNameContext.RenameListener renameListener) {
		context.renameListener = renameListener;
	}
	
	/******************************************************
	 * Expression visitor methods.                        *
	 ******************************************************/

	public void visit(VarDecl expression) throws XQueryException {
		context.preVisitor.visit(expression);

		// The type declaration in the variable declaration must be resolved first before adding the new variable.
		if (!expression.isTypeswitch()) {
			// Typeswitch declarations are built by the pre-visitor around the typeswitch operand,
			// which visit(TypeswitchExpr) resolves on its own, so their children are not walked a
			// second time.
			super.visit(expression);
		}

		// Declaring and renaming happen only after the children were walked, so a reference inside
		// a declaration's own initializer resolves against enclosing scopes, never to the variable
		// being declared.
		context.postVisitor.visit(expression);
	}

	public void visit(VarName expression) throws XQueryException {
		context.preVisitor.visit(expression);

		// The reference is resolved by the post-visitor against exactly the scopes that are open
		// at this point of the walk.
		super.visit(expression);

		context.postVisitor.visit(expression);
	}

	public void visit(CaseClause expression) throws XQueryException {
		context.preVisitor.visit(expression);

		super.visit(expression);

		context.postVisitor.visit(expression);
	}

	// Order is very important so we must visit in the following order: type, case clauses, default var name and return.
	public void visit(TypeswitchExpr expression) throws XQueryException {
		// The typeswitch expression must be resolved first before adding any case variables.
		processTypeswitchTypeswitchExpression(expression);

		// Each case clause opens a scope for its own variable and closes it when the clause is
		// done, so a case variable is visible only inside its clause.
		processTypeswitchCaseClauses(expression);

		// Only now does the default branch get its scope and declaration, so the default variable
		// cannot be seen from the case clauses walked before it.
		context.preVisitor.visit(expression);

		processTypeswitchDefaultVarName(expression);
		processTypeswitchReturnExpression(expression);

		// Ends the default scope; pre- and post-visitor both test getDefaultVarName, which keeps
		// begin and end paired.
		context.postVisitor.visit(expression);
	}

	public void visit(Param expression) throws XQueryException {
		// Unlike an ordinary VarDecl, a parameter is declared before its children are walked,
		// landing in the scope its FunctionDecl opened.
		context.preVisitor.visit(expression);

		super.visit(expression);

		context.postVisitor.visit(expression);
	}

	public void visit(WindowClause expression) throws XQueryException {
		context.preVisitor.visit(expression);

		super.visit(expression);

		// A WindowClause is treated as a VarDecl by the post-visitor, so its variable is declared
		// and renamed after the clause's children are done.
		context.postVisitor.visit(expression);
	}

	public void visit(FLWORExpr expression) throws XQueryException {
		// The FLWOR scope spans all its clauses and its return, so the variables its clauses
		// declare are dropped when the post-visitor ends it.
		context.preVisitor.visit(expression);

		super.visit(expression);

		context.postVisitor.visit(expression);
	}

	public void visit(FunctionDecl expression) throws XQueryException {
		// A function opens a scope only when it has parameters, and the post-visitor ends one
		// under the same test, keeping begin and end counts equal.
		context.preVisitor.visit(expression);

		super.visit(expression);

		context.postVisitor.visit(expression);
	}

	public void visit(LibraryModule expression) throws XQueryException {
		// Modules open a scope only when they have a prolog, so prolog variables are dropped after
		// the module while a module without one adds no scope.
		context.preVisitor.visit(expression);

		super.visit(expression);

		context.postVisitor.visit(expression);
	}

	public void visit(MainModule expression) throws XQueryException {
		context.preVisitor.visit(expression);

		super.visit(expression);

		context.postVisitor.visit(expression);
	}

	public void visit(QuantifiedExpr expression) throws XQueryException {
		context.preVisitor.visit(expression);

		super.visit(expression);

		context.postVisitor.visit(expression);
	}

	public void visit(TransformExpr expression) throws XQueryException {
		context.preVisitor.visit(expression);

		super.visit(expression);

		context.postVisitor.visit(expression);
	}

	/******************************************************
	 * Nested classes.                                    *
	 ******************************************************/

	public static class UniqueVariableNameContext {

		private VariableContext variableContext;
		private VarNameGenerator varNameGenerator;
		private UnknownVariableHandler unknownVariableHandler;
		private RenameListener renameListener;

		/**
		 * Both side visitors are inner classes reading this context's fields, so a setter called
		 * during a traversal changes the behaviour of that traversal.
		 */
		public final ExpressionVisitor preVisitor = new PreVisitor();
		public final ExpressionVisitor postVisitor = new PostVisitor();

		public UniqueVariableNameContext() {
			this(null, null);
		}

		public UniqueVariableNameContext(UnknownVariableHandler unknownVariableHandler, RenameListener renameListener) {
			setUnknownVariableHandler(unknownVariableHandler);
			setRenameListener(renameListener);
		}

		public void reset() {

			// Without an attached VariableContext there is no scope state to reset.
			if (variableContext != null) {
				variableContext.restoreDefaults();
			}
		}

		public final VariableContext getVariableContext() {
			return variableContext;
		}

		public final void setVariableContext(VariableContext variableContext) {
			this.variableContext = variableContext;
		}

		public final void setRenameListener(RenameListener renameListener) {
			this.renameListener = renameListener;
		}

		public final VarNameGenerator getVarNameGenerator() {
			return varNameGenerator;
		}

		public final void setVarNameGenerator(VarNameGenerator varNameGenerator) {
			this.varNameGenerator = varNameGenerator;
		}

		public UnknownVariableHandler getUnknownVariableHandler() {
			return unknownVariableHandler;
		}

		public void setUnknownVariableHandler(UnknownVariableHandler unknownVariableHandler) {
			this.unknownVariableHandler = unknownVariableHandler;
		}

		/******************************************************
		 * Nested classes.                                    *
		 ******************************************************/

		// Interface for unknown variable handlers.
		public interface UnknownVariableHandler {

			public static UnknownVariableHandler DefaultUnknownVariableHandlerInstance = new DefaultUnknownVariableHandler();

			public void unknownVariable(VarName expression) throws XQueryException;

			// Default unknown variable handler.
			public static class DefaultUnknownVariableHandler implements UnknownVariableHandler {

				public void unknownVariable(VarName expression) throws XQueryException {
					// No behavior.
				}
			}
		}

		// Interface for rename listeners.
		public interface RenameListener {

			/**
			 * Called once the declaration has been added to the context, its source name stored
			 * with setOriginalName and the generated name set.
			 */
			public void rename(VarDecl expression) throws XQueryException;
		}

		private final class PreVisitor extends DefaultExpressionVisitor {

			public void visit(CaseClause expression) throws XQueryException {
				VarName caseVarName = expression.getVarName();
				if (caseVarName != null) {
					// This scope holds only the case variable and is ended by the post-visitor's
					// CaseClause method under the same null test.
					variableContext.beginVariableScope();

					// Add a variable declaration for the case variable.
					TypeswitchExpr typeswitchExpr = (TypeswitchExpr) expression.getParent();
					// The clause's parent must be a TypeswitchExpr; the synthetic declaration
					// takes the typeswitch operand as its value and its own copy of the case
					// variable's QName, so renaming it does not touch the CaseClause's VarName.
					VarDecl varDecl = new VarDecl(
							VarDecl.TYPESWITCH,
							caseVarName.getName().cloneQName(), 
							typeswitchExpr.getTypeswitchExpression());
					// Going straight to the post-visitor adds and renames the declaration inside
					// the new scope, so references in the clause resolve to it.
					postVisitor.visit(varDecl);
				}
			}

			public void visit(TypeswitchExpr expression) throws XQueryException {
				VarName defaultVarName = expression.getDefaultVarName();
				if (defaultVarName != null) {
					variableContext.beginVariableScope();

					// Add a variable declaration for the default case, if it is needed.
					VarDecl varDecl = new VarDecl(
							VarDecl.TYPESWITCH,
							defaultVarName.getName().cloneQName(), 
							expression.getTypeswitchExpression());
					postVisitor.visit(varDecl);

					// Visit the default case variable name.
					visit(defaultVarName);
				}
			}

			public void visit(Param expression) throws XQueryException {

				QName origName = expression.getName().getName();
				// Line and column are set on the copy explicitly so the synthetic declaration
				// keeps the parameter's source position.
				QName newQName = origName.cloneQName();
				newQName.setLineNumber(origName.getLineNumber());
				newQName.setColumnNumber(origName.getColumnNumber());

				// The parameter's declaration gets a cloned type declaration when there is one,
				// and null in the last position, where case declarations pass the typeswitch
				// operand.
				VarDecl varDecl = new VarDecl(
						VarDecl.PARAM,
						newQName, 
						expression.hasTypeDeclaration() ? 
								((SequenceType) expression.getTypeDeclaration().cloneExpression(true)) : null,
								null);
				postVisitor.visit(varDecl);
			}

			public void visit(FLWORExpr expression) throws XQueryException {
				variableContext.beginVariableScope();
			}

			public void visit(FunctionDecl expression) throws XQueryException {
				if (expression.hasParameters()) {
					variableContext.beginVariableScope();
				}
			}

			public void visit(LibraryModule expression) throws XQueryException {
				if (expression.hasProlog()) {
					variableContext.beginVariableScope();
				}
			}

			public void visit(MainModule expression) throws XQueryException {
				if (expression.hasProlog()) {
					variableContext.beginVariableScope();
				}
			}

			public void visit(QuantifiedExpr expression) throws XQueryException {
				variableContext.beginVariableScope();
			}

			public void visit(TransformExpr expression) throws XQueryException {
				variableContext.beginVariableScope();
			}

			public void visit(WindowClause expression) throws XQueryException {
				visit((VarDecl) expression);
			}
		}

		private final class PostVisitor extends DefaultExpressionVisitor {

			public void visit(VarDecl expression) throws XQueryException {

				// addVariable is called while the declaration still carries its source name; only
				// afterwards is that name swapped for the generated one.
				variableContext.addVariable(expression);

				// Change the variable name.
				QName oldName = expression.getName();
				// The new name comes from the generator alone, with null as the first and third
				// constructor arguments, so uniqueness rests entirely on varNameGenerator.
				QName newName = new QName(null, varNameGenerator.newVarName(), null);

				expression.setOriginalName(oldName);
				expression.setName(newName);

				if (renameListener != null) {
					renameListener.rename(expression);
				}
			}

			public void visit(CaseClause expression) throws XQueryException {
				if (expression.getVarName() != null) {
					variableContext.endVariableScope();
				}
			}

			public void visit(TypeswitchExpr expression) throws XQueryException {
				VarName defaultVarName = expression.getDefaultVarName();
				if (defaultVarName != null) {
					variableContext.endVariableScope();
				}
			}

			public void visit(VarName expression) throws XQueryException {	

				// Attach the matching VarDecl to the VarName.
				VarDecl varDecl = variableContext.getVariable(expression.getName());
				// A reference without a visible declaration is passed to the handler instead of
				// failing here.
				if (varDecl == null) {
					unknownVariableHandler.unknownVariable(expression);
				} else {
					expression.setVariableDeclaration(varDecl);
				}
			}

			public void visit(FLWORExpr expression) throws XQueryException {
				variableContext.endVariableScope();
			}

			public void visit(FunctionDecl expression) throws XQueryException {
				if (expression.hasParameters()) {
					variableContext.endVariableScope();
				}
			}

			public void visit(LibraryModule expression) throws XQueryException {
				if (expression.hasProlog()) {
					variableContext.endVariableScope();
				}
			}

			public void visit(MainModule expression) throws XQueryException {
				if (expression.hasProlog()) {
					variableContext.endVariableScope();
				}
			}

			public void visit(QuantifiedExpr expression) throws XQueryException {
				variableContext.endVariableScope();
			}

			public void visit(TransformExpr expression) throws XQueryException {
				variableContext.endVariableScope();
			}

			public void visit(WindowClause expression) throws XQueryException {
				// Uses this class's own VarDecl method, so a window clause's variable is added and
				// renamed exactly like any other declaration.
				visit((VarDecl) expression);
			}
		}
	}
}
