package com.qualabex.xquery.expr;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.UniqueVariableNameVisitor;
import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>An expression in an XQuery Abstract Syntax Tree (AST).
 * This is the abstract superclass for XQuery and XQuery update expression classes.</p>
 *
 */
public abstract class Expression implements ExpressionVisitable {

	// Expressions
	public static final int NONE = -1;
	/**
	 * Kind codes are also turned into message keys by getExpressionDescriptionKey. Renumbering a
	 * kind therefore changes which description resource is read.
	 */
	public static final int ADDITIVE_EXPR = 0;
	public static final int AND_EXPR = 1;
	public static final int ANY_KIND_TEST = 2;
	public static final int ATOMIC_TYPE = 3;
	public static final int ATTRIBUTE_TEST = 4;
	public static final int ATTRIBUTE_VALUE = 5;
	public static final int AXIS_STEP = 6;
	public static final int BASE_URI_DECL = 7;
	public static final int CASE_CLAUSE = 8;
	public static final int CAST_EXPR = 9;
	public static final int CASTABLE_EXPR = 10;
	public static final int COMMENT_TEST = 11;
	public static final int COMP_ATTR_CONSTRUCTOR = 12;
	public static final int COMP_COMMENT_CONSTRUCTOR = 13;
	public static final int COMP_DOC_CONSTRUCTOR = 14;
	public static final int COMP_ELEM_CONSTRUCTOR = 15;
	public static final int COMP_TEXT_CONSTRUCTOR = 16;
	public static final int COMP_PI_CONSTRUCTOR = 17;
	public static final int COMPARISON_EXPR = 18;
	public static final int CONSTRUCTION_DECL = 19;
	public static final int CONTEXT_ITEM_EXPR = 20;
	public static final int DEFAULT_COLLATION_DECL = 21;
	public static final int DEFAULT_NAMESPACE_DECL = 22;
	public static final int DOCUMENT_TEST = 23;
	public static final int DIR_COMMENT_CONSTRUCTOR = 24;
	public static final int DIR_ELEM_CONSTRUCTOR = 25;
	public static final int DIR_PI_CONSTRUCTOR = 26;
	public static final int ELEMENT_TEST = 27;
	public static final int EMPTY_ORDERING_DECL = 28;
	public static final int EXPR = 29;
	public static final int FLWOR_EXPR = 30;
	public static final int FILTER_EXPR = 31;
	public static final int FUNCTION_CALL = 32;
	public static final int FUNCTION_DECL = 33;
	public static final int IF_EXPR = 34;
	public static final int COPY_NAMESPACES_DECL = 35;
	public static final int INSTANCEOF_EXPR = 36;
	public static final int INTERSECT_EXCEPT_EXPR = 37;
	public static final int LIBRARY_MODULE = 38;
	public static final int MAIN_MODULE = 39;
	public static final int MODULE_DECL = 40;
	public static final int MODULE_IMPORT = 41;
	public static final int MULTIPLICATIVE_EXPR = 42;
	public static final int NAME_TEST = 43;
	public static final int NAMESPACE_DECL = 44;
	public static final int OR_EXPR = 45;
	public static final int ORDER_BY_CLAUSE = 46;
	public static final int ORDER_SPEC = 47;
	public static final int ORDERED_EXPR = 48;
	public static final int ORDERING_MODE_DECL = 49;
	public static final int PI_TEST = 50;
	public static final int PARAM = 51;
	public static final int PRAGMA = 52;
	public static final int PATH_EXPR = 53;
	public static final int PROLOG = 54;
	public static final int QNAME = 55;
	public static final int QUANTIFIED_EXPR = 56;
	public static final int RANGE_EXPR = 57;
	public static final int SCHEMA_ATTRIBUTE_TEST = 58;
	public static final int SCHEMA_ELEMENT_TEST = 59;
	public static final int SCHEMA_IMPORT = 60;
	public static final int SEQUENCE_TYPE = 61;
	public static final int SINGLE_TYPE = 62;
	public static final int TEXT_TEST = 63;
	public static final int TREAT_EXPR = 64;
	public static final int TYPESWITCH_EXPR = 65;
	public static final int UNARY_EXPR = 66;
	public static final int UNION_EXPR = 67;
	public static final int UNORDERED_EXPR = 68;
	public static final int VALIDATE_EXPR = 69;
	public static final int VAR_DECL = 70;
	public static final int VAR_NAME = 71;
	public static final int VERSION_DECL = 72;
	public static final int BOUNDARY_SPACE_DECL = 73;
	
	/**
	 * Test sub-kinds of ItemType.
	 */
	public static final int ANY_ITEM_TYPE = 74;
	
	public static final int ATTR_CHAR_CONTENT = 75;
	public static final int ATTRIBUTE = 76;
	public static final int COMP_NCNAME = 77;
	public static final int ELEMENT_CHAR_CONTENT = 78;
	public static final int LITERAL = 79;
	
	public static final int OPTION_DECL = 80;
	
	public static final int INSERT_EXPR = 81;
	public static final int DELETE_EXPR = 82;
	public static final int RENAME_EXPR = 83;
	public static final int REPLACE_EXPR = 84;
	public static final int TRANSFORM_EXPR = 85;
	public static final int REVALIDATE_DECL = 86;
	public static final int CONTEXT_ITEM_DECL = 87;
	public static final int WINDOW_CLAUSE = 88;

	/**
	 * Cached XQType for an expression that returns no value.
	 * It is used when an Expression's XQType is <code>null</code>. 
	 */
	private static final XQType xqTypeNone = XQType.createNone();

	/**
	 * Flag indicating that the debug information 
	 * should be printed in toString() methods.
	 * 
	 * @see Expression#toString()
	 * @see Expression#toString(FastStringBuffer)
	 */
	private static final boolean defaultPrintDebugInformation =
		Boolean.getBoolean("com.qualabex.query.expr.debug");

	/**
	 * The expression that is the parent expression
	 * of this expression in the Abstract Syntax Tree (AST).
	 * <code>null</code> if there is no parent expression
	 */
	Expression parent = null;

	/**
	 * Line number of the expression.
	 * -1 is the invalid number.
	 */
	private int lineNumber = -1;

	/**
	 * Column number of the expression.
	 * -1 is the invalid number.
	 */
	private int columnNumber = -1;

	/**
	 * Ordering mode of the expression (2210 = ordered, 2211 = unordered).
	 */
	private int orderingMode = OrderingModeDecl.ORDERED;

	/**
	 * The pragmas for the expression, or <code>null</code>.
	 */
	private ExpressionList pragmas = null;

	/**
	 * The XQ-Type of this expression,
	 * or <code>null</code>.
	 */
	private XQType xqType = null;
	


	/**
	 * Normalization flag.
	 * <code>true</code> if top down normalization
	 * should be invoked. 
	 * 
	 * @see Expression#getTryNormalization()
	 */
	private boolean tryNormalization = true;

	/**
	 * The (silent) clone of this expression
	 * that is maintained as normalization context.
	 * This normalization context is used to detect whether
	 * this expression is still the same as it was
	 * at some earlier point in time.
	 */
	private ExpressionClonable normalizationContext = null;

    /**
     * Flag that indicates whether this expression is 
     * dependant of the initial context (context item/position/size).
     */
	private boolean dependantOnInitialContext = false;

    /**
     * Flag that indicates whether the expression is updating or not.
     */
	private boolean updating;


	/**
	 * Flag that indicates whether the expression is a DBMS source or not.
	 */
	private boolean dbms;
	
	
	/**
	 * Constructor for Expression.
	 */
	protected Expression() {
		super();
	}

	/**
	 * Get the parent expression of this expression.
	 * 
	 * @return The parent expression of this expression,
	 *         <code>null</code> if there is no parent expression.
	 */
	public final Expression getParent() {
		return parent;
	}
	
	/**
	 * Set the parent expression of this expression.
	 * 
	 * @param parent The parent of this expression
	 */
	public final void setParent(Expression parent) {
		this.parent = parent;
	}

	/**
	 * Get the root expression.
	 * 
	 * @return The root expression
	 */
	public Expression root() {
		Expression root = this;
		// Returns this expression itself when it has no parent.
		while (root.parent != null)
			root = root.parent;
		return root;
	}

	/**
	 * Get the ancestor expression with the specified Expression Kind Code.
	 * @param expressionKind Expression Kind Code
	 * @return Ancestor expression with specified type; otherwise <code>null</code>.
	 */
	public Expression getAncestor(int expressionKind) {
		// Starts at the parent, so this expression is never its own ancestor, and the nearest
		// matching ancestor wins.
		Expression ancestor = parent;
		while (ancestor != null) {
			if (ancestor.getExpressionKind() == expressionKind)
				break;
			ancestor = ancestor.parent;
		}
		return ancestor;
	}

	/**
	 * Return whether an ancestor expression is
	 * the specified expression.
	 * 
	 * @param expression The expression to check for.
	 * @return <code>true</code> if an ancestor expression 
	 * is the specified expression; <code>false</code> means otherwise. 
	 */
	public boolean hasAncestor(Expression expression) {
		assert expression != null;
		
		// Compares by identity and starts at the parent, so the expression itself does not count.
		Expression ancestor = parent;
		while (ancestor != null) {
			if (ancestor == expression)
				return true;
			ancestor = ancestor.parent;
		}
		return false;
	}

	/**
	 * Get the line number.
	 * 
	 * @return The line number of this expression,
	 * or -1 if it is an unknown line number.
	 */
	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * Set the line number.
	 * 
	 * @param lineNumber The line number of this expression.
	 */
	public void setLineNumber(int lineNumber) {
		// Valid values are 1 and up, or -1 for unknown. Zero is rejected when assertions are
		// enabled.
		assert (lineNumber >= 1) || (lineNumber == -1);
		
		this.lineNumber = lineNumber;
	}

	/**
	 * Get the column number.
	 * 
	 * @return The column number of this expression,
	 * or -1 if it is an unknown column number.
	 */
	public int getColumnNumber() {
		return columnNumber;
	}

	/**
	 * Set the column number.
	 * 
	 * @param columnNumber The column number of this expression.
	 */
	public void setColumnNumber(int columnNumber) {
		assert (columnNumber >= 1) || (columnNumber == -1);
		
		this.columnNumber = columnNumber;
	}

	/**
	 * Copy the line number and column number (line-column numbering).
	 * 
	 * @param expression The expression to copy the line-column numbering from
	 */
	public void copyLineColumnNumbering(Expression expression) {
		assert expression != null;
		
		// Copies the raw fields, including -1 when the source position is unknown.
		this.lineNumber = expression.lineNumber;
		this.columnNumber = expression.columnNumber;
	}

	/**
	 * Get the pragma expressions for this expression.
	 * 
	 * @return The pragma expressions of this expression.
	 */
	public ExpressionList getPragmas() {
		return pragmas;
	}

	/**
	 * Determine whether this expression has a pragma list.
	 * 
	 * @return <code>true</code> if this expression has a pragma list;
	 * otherwise <code>false</code>.
	 */
	public boolean hasPragmas() {
		return	pragmas != null;
	}

	/**
	 * Determine whether this expression has
	 * the '<code>MEDIATOR EVALUATE</code>' pragma.
	 * 
	 * @return <code>true</code> if the expression has 
	 * the '<code>MEDIATOR EVALUATE</code>' pragma;
	 * otherwise <code>false</code>. 
	 */
	public boolean hasMediatorEvaluatePragma() {
		if (hasPragmas()) {
			ExpressionIterator iter = getPragmas().iterator();
			while (iter.hasNext()) {
				Pragma pragma = (Pragma)iter.next();
				if (pragma.getTypedContent() == Pragma.MEDIATOR_EVALUATE)
					return true;
			}
		}
		return false;
	}

	/**
	 * Remove all '<code>MEDIATOR EVALUATE</code>' pragmas from
	 * this expression, and return the first pragma or <code>null</code>.
	 * 
	 * @return The first encountered pragma,
	 * or <code>null</code> if there is no pragma.
	 */
	public Pragma removeMediatorEvaluatePragma() {
		Pragma pragmaToReturn = null;
		if (hasPragmas()) {
			ExpressionIterator iter = getPragmas().iterator();
			while (iter.hasNext()) {
				Pragma pragma = (Pragma)iter.next();
				if (pragma.getTypedContent() == Pragma.MEDIATOR_EVALUATE) {
					pragmaToReturn = (pragmaToReturn == null) ? pragma : pragmaToReturn;
					iter.remove();
				}
			}
		}
		return pragmaToReturn;
	}
	
	/**
	 * Set the pragmas for this expression.
	 * This method maintains the owning expression of the list.
	 * 
	 * @param pragmas The pragma expressions of this expression.
	 */
	public void setPragmas(ExpressionList pragmas) {
		// The old list loses its owner only if it is still owned here. The new list is claimed as
		// is, so it must not also belong to another expression.
		expressionListPropertyChanged(this.pragmas, pragmas);
		this.pragmas = pragmas;
	}
	
	/**
	 * Set the ordering mode for this expression.
	 * 
	 * @param mode The ordering mode of this expression (2210 = ordered, 2211 = unordered).
	 */
	public void setOrderingMode(int  mode) {
		assert	(mode == OrderingModeDecl.ORDERED) || 
				(mode == OrderingModeDecl.UNORDERED);
		this.orderingMode = mode;
	}

	/**
	 * Get the ordering mode for this expression.
	 * The possible values are 2210 (ordered) and 2211 (unordered).
	 * 
	 * @return The ordering mode.
	 */
	public int getOrderingMode() {
		return this.orderingMode;
	}

	/**
	 * Returns whether the expression is ordered.
	 * 
	 * @return <code>true</code> if the expression is ordered.
	 */
	public boolean isOrdered() {
		// Only 2210 counts as ordered and only 2211 as unordered. The setter's assertion keeps the
		// field to these two values.
		return	orderingMode == OrderingModeDecl.ORDERED;
	}

	/**
	 * Returns whether the expression is unordered.
	 * 
	 * @return <code>true</code> if the expression is unordered.
	 */
	public boolean isUnordered() {
		return	orderingMode == OrderingModeDecl.UNORDERED;
	}

	/**
	 * Get the Location URI of the expression, taking
	 * into account whether the expression contained
	 * in a function, variable or ContextItemDecl.
	 * 
	 * @param staticContext The static context of the expression
	 * @return The Location URI of the expression.
	 */
	public String getLocationUri(StaticContext staticContext) {

        // Module context property is null
		ModuleStaticContext msc = null;
		// Determine whether the expression has a parent that is a function declaration
		Expression expr = getAncestor(Expression.FUNCTION_DECL);
		if (expr != null) {
			// The module is looked up by the function's name together with its number of
			// parameters.
			msc = staticContext.getModuleOfFunction(((FunctionDecl)expr).getName(), ((FunctionDecl)expr).nrOfParameters());
		}
		else {
			// Determine whether the expression has a parent that is a variable declaration
			expr = getAncestor(Expression.VAR_DECL);
			if (expr != null)
				msc = staticContext.getModuleOfVariable(((VarDecl)expr).getName());
		}

		// Reached whenever no module has been found yet, including when a function ancestor exists
		// but its module was not found. A VarDecl ancestor of type 2300 is then tried.
		if (msc == null) {
			// Still maybe an expression that belongs to a ContextItemDecl (type 2300)
			expr = getAncestor(Expression.VAR_DECL);
			if (expr != null && ((VarDecl)expr).getType() == VarDecl.PROLOG)
				msc = staticContext.getModuleOfVariable(((VarDecl)expr).getName());
		}

		// Without a known module the location URI is null
		String locationUri = null;
		// The result is null when the expression is outside any function or variable declaration,
		// or when the module is unknown.
		if (msc != null)
			locationUri = msc.getLocationURI();
		
		return locationUri;
	}

	/**
	 * Get the XQ-Type of this expression.
	 * 
	 * @return The XQ-Type of this expression,
	 *         or <code>null</code> if there is no type
	 */
	public XQType getXQType() {
		return xqType;
	}

	/**
	 * Get the XQ-Type of this expression, or the cached "none" type.
	 * 
	 * @return The XQ-Type of this expression, or the "none" type if there is no type 
	 */
	public XQType getXQTypeOrNone() {
		// One shared none-type instance serves every expression without a type.
		return xqType != null ? xqType : xqTypeNone;
	}

	/**
	 * Default setter for the XQ-Type of the expression.
	 * 
	 * @param xqType The XQ-Type of this expression.
	 */
	public void setXQType(XQType xqType) {
		this.xqType = xqType;
	}

	/**
	 * Get the Try Normalization property.
	 * 
	 * @return <code>true</code> if this expression 
	 * must be reevaluated by the Top Down Normalization routines,
	 * otherwise <code>false</code>.
	 */
	public boolean getTryNormalization() {
		return tryNormalization;
	}

	/**
	 * Set the try normalization property.
	 * This property does not maintain the parent property
	 * 
	 * @param normalize Try Normalization property for this expression
	 */
	public void setTryNormalization(boolean normalize) {
		this.tryNormalization = normalize;
	}

	/**
	 * Get the expression that is used to test
	 * whether this expression was already normalized
	 * by Top Down Normalization.
	 * 
	 * @return The normalization context for this expression,
	 *         or <code>null</code> if this normalization context was not set.
	 */
	public ExpressionClonable getNormalizationContext() {
		return normalizationContext;
	}

	/**
	 * Set the normalization context for this expression.
	 * This property does not maintain the parent property.
	 * 
	 * @param normalizationContext The new normalization context for this expression.
	 */
	public void setNormalizationContext(ExpressionClonable normalizationContext) {
		this.normalizationContext = normalizationContext;
	}

	/**
     * Get the flag that indicates whether the
     * expression is dependant of the initial context (context item/position/size).
	 * 
	 * @return <code>true</code> if the expression is dependant of the initial context.
	 */
	public boolean isDependantOnInitialContext() {
		return dependantOnInitialContext;
	}

	/**
     * Set the flag that indicates whether the
     * expression is dependant of the initial context (context item/position/size).
	 * 
	 * @param dependantOfContext Flag that indicates whether the expression is 
	 * dependant of the initial context.
	 */
	public void setDependantOnInitialContext(boolean dependantOfContext) {
		this.dependantOnInitialContext = dependantOfContext;
	}

	/**
     * Get the flag that indicates whether the expression
     * is updating or not.
	 * 
	 * @return <code>true</code> if the expression is updating. The value <code>false</code> indicates
	 * that the expression is not updating.
	 */
	public boolean isUpdating() {
		return	updating;
	}

	/**
     * Set the flag that indicates whether the expression is updating or not.
     * A value of <code>true</code> indicates that the expression is updating. 
     * The value <code>false</code> indicates that the expression is not updating.
	 * 
	 * @param updating The updating flag that indicates whether the expression
     * is updating or not.
	 */
	public void setUpdating(boolean updating) {
		this.updating = updating;
	}

	/**
     * Get the flag that indicates whether the expression is a DBMS source or not.
     * 
	 * @return <code>true</code> if the expression is a DBMS source.
	*/
	public boolean isDatabaseSource() {
		return	dbms;
	}

	/**
     * Set the flag that indicates whether the expression is a DBMS source or not.
	 * 
	 * @param b <code>true</code> if the expression is a DBMS source.
	*/
	public void setDatabaseSource(boolean b) {
		dbms = b;
	}

	/**
	 * Print a string representation of this expression,
	 * with or without <em>debug information</em>, depending on the
	 * system property <code>com.qualabex.query.expr.debug</code>.
	 * <em>Debug information</em> consists of debug attributes,
	 * debug elements and/or debug comments.
	 * 
	 * @return A String representation of this expression.
	 */
	public String toString() {
		// The flag is fixed when the class loads, using Boolean.getBoolean. It is true only when
		// the property holds the string "true" in any case, and setting the property later has no
		// effect.
		final boolean printDebugInformation = defaultPrintDebugInformation;
		SerializeExpressionVisitor visitor = new SerializeExpressionVisitor();
		try {
			return visitor.toString(this, printDebugInformation);
		}
		catch (XQueryException e) {
			// A serialization failure is not thrown; the exception message is returned in place of
			// the expression text.
			return e.getMessage();
		}
	}

	/**
	 * Append a string representation of this expression
	 * to a FastStringBuffer, with or without <em>debug information</em>,
	 * depending on the system property <code>com.qualabex.query.expr.debug</code>.
	 * <em>Debug information</em> consists of debug attributes,
	 * debug elements and/or debug comments.
	 * 
	 * @param buffer The buffer to append to.
	 * @return The buffer.
	 */
	public FastStringBuffer toString(FastStringBuffer buffer) {
		final boolean printDebugInformation = defaultPrintDebugInformation;
		SerializeExpressionVisitor visitor = new SerializeExpressionVisitor();
		try {
			return visitor.toString(this, printDebugInformation, buffer);
		}
		catch (XQueryException e) {
			// On failure the exception message is appended instead, and the same buffer is still
			// returned.
			return buffer.append(e.getMessage());
		}
	}

	/**
	 * Print a string representation of this expression,
	 * with or without <em>debug information</em>,
	 * abbreviated or not, and with or without pretty printing,
	 * and append it to a FastStringBuffer.
	 * <em>Debug information</em> consists of debug attributes,
	 * debug elements and/or debug comments.
	 * 
	 * @return The buffer.
	 */
	public FastStringBuffer toString(FastStringBuffer buffer, boolean printDebugInformation, boolean abbrevated, boolean prettyPrint) {
		SerializeExpressionVisitor visitor = new SerializeExpressionVisitor();
		try {
			return visitor.toString(this, printDebugInformation, abbrevated, prettyPrint, buffer);
		}
		catch (XQueryException e) {
			return buffer.append(e.getMessage());
		}
	}

	/**
	 * Print a string representation of this expression,
	 * with or without <em>debug information</em>.
	 * <em>Debug information</em> consists of debug attributes,
	 * debug elements and/or debug comments.
	 * 
	 * @param printDebugInformation Flag indicating whether
	 * the debug information should be printed.
	 * @return A String representation of this expression.
	 */
	public String toString(boolean printDebugInformation) {
		SerializeExpressionVisitor visitor = new SerializeExpressionVisitor();
		try {
			return visitor.toString(this, printDebugInformation);
		}
		catch (XQueryException e) {
			return e.getMessage();
		}
	}

	/**
	 * Print a string representation of this expression,
	 * with or without <em>debug information</em>,
	 * abbreviated or not.
	 * <em>Debug information</em> consists of debug attributes,
	 * debug elements and/or debug comments.
	 * 
	 * @param printDebugInformation Flag indicating whether
	 * the debug information should be printed.
	 * @return A String representation of this expression.
	 */
	public String toString(boolean printDebugInformation, boolean abbreviated) {
		SerializeExpressionVisitor visitor = new SerializeExpressionVisitor();
		try {
			return visitor.toString(this, printDebugInformation, abbreviated);
		}
		catch (XQueryException e) {
			return e.getMessage();
		}
	}

	/**
	 * Print a string representation of this expression,
	 * with or without <em>debug information</em>,
	 * abbreviated or not, and with or without pretty printing.
	 * <em>Debug information</em> consists of debug attributes,
	 * debug elements and/or debug comments.
	 * 
	 * @param printDebugInformation Flag indicating whether
	 * the debug information should be printed.
	 * @return A String representation of this expression.
	 */
	public String toString(boolean printDebugInformation, boolean abbreviated, boolean prettyPrint) {
		SerializeExpressionVisitor visitor = new SerializeExpressionVisitor();
		try {
			return visitor.toString(this, printDebugInformation, abbreviated, prettyPrint);
		}
		catch (XQueryException e) {
			return e.getMessage();
		}
	}

	/**
	 * Print a base string representation of this expression.
	 * 
	 * @return A String representation of this expression.
	 */
	public String toObjectString() {
		return super.toString();
	}

	/**
	 * Return a copy of the expression, including the line and column numbers.
	 * 
	 * @return A copy of the expression
	 * @throws XQueryException in case of some problem
	 */
	public final Expression cloneExpression() throws XQueryException {
		// A fresh context copies line and column numbers and does no variable renaming. It is
		// discarded afterwards, so no clearing is needed.
		return	_cloneExpression(new CloneContext());
	}
	
	/**
	 * Return a copy of the expression.
	 * 
	 * @param lineColumnNumbering Copy the line number and column number of this expression.
	 * @return A copy of the expression
	 * @throws XQueryException in case of some problem
	 */
	public final Expression cloneExpression(boolean lineColumnNumbering) throws XQueryException {
		return	_cloneExpression(new CloneContext(lineColumnNumbering));
	}
	
	/**
	 * Return a copy of the expression; the clone context is reset afterwards.
	 * 
	 * @param cloneContext The clone context for this cloning operation.
	 * If this context has a VariableContext, then binding variable declarations
	 * in the clone get unique names.
	 * @return A copy of the expression
	 * @throws XQueryException in case of some problem
	 */
	public final Expression cloneExpression(CloneContext cloneContext) throws XQueryException {
		final Expression clone = _cloneExpression(cloneContext);
		
		// Clear the context after cloning
		cloneContext.clonedVarDecls.clear();
		if (cloneContext.uniqueVariableNameContext != null)
			cloneContext.uniqueVariableNameContext.reset();
		
		return clone;
	}

	/**
	 * Context of a clone operation.
	 */
	public static final class CloneContext {
		
		/**
		 * True when the line-column numbering must be cloned.
		 */
		public final boolean lineColumnNumbering;
		
		/**
		 * Map(Old -&gt; Clone) of cloned declarations.
		 * It is cleared after {@link Expression#cloneExpression(CloneContext)}.
		 */
		public final Map clonedVarDecls = new HashMap();
		
		/**
		 * The unique variable name context, or <code>null</code>
		 * if there is no variable context.
		 */
		public final UniqueVariableNameVisitor.UniqueVariableNameContext uniqueVariableNameContext;
		
		/**
		 * Original and clone, set while cloning the normalization context.
		 */
		public Expression original;
		public Expression clone;
		
		/**
		 * The default context copies the line-column numbering and has no variable context.
		 */
		public CloneContext() {
			this(true);
		}
		
		public CloneContext(boolean lineColumnNumbering) {
			this(lineColumnNumbering, null, null);
		}
		
		public CloneContext(VariableContext variableContext, VarNameGenerator varNameGenerator) {
			// A renaming clone never copies the line-column numbering.
			this(false, variableContext, varNameGenerator);
		}
		
		public CloneContext(boolean lineColumnNumbering, VariableContext variableContext, VarNameGenerator varNameGenerator) {
			this.lineColumnNumbering = lineColumnNumbering;
			// Variable context and name generator go together. Both null means no renaming, and
			// both non-null builds a unique-name context; the assertions check this pairing when
			// enabled.
			if (variableContext == null) {
				assert variableContext == null;
				assert varNameGenerator == null;
				this.uniqueVariableNameContext = null;			
			}
			else {
				assert variableContext != null;
				assert varNameGenerator != null;
				uniqueVariableNameContext = new UniqueVariableNameVisitor.UniqueVariableNameContext();
				uniqueVariableNameContext.setVariableContext(variableContext);
				uniqueVariableNameContext.setVarNameGenerator(varNameGenerator);
			}
		}
	}
	
	/**
	 * Return a copy of the expression.
	 * 
	 * @param cloneContext The context for this clone operation.
	 * @return clonedExpression A copy of the expression
	 * @throws XQueryException in case of some problem
	 */
	abstract public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException;
	
	protected static void cloneCommonExpressionProperties(CloneContext cloneContext, 
			Expression original, Expression clone) throws XQueryException {
		assert cloneContext != null;
		// The type object is shared with the original, not copied. The parent is not copied
		// either, so the clone stays detached until a setter attaches it.
		clone.xqType = original.xqType;
		clone.setUpdating(original.isUpdating());
		clone.tryNormalization = original.tryNormalization;
		
		// normalizationContext property
		// Clone the normalizationContext
		if (original.normalizationContext != null) {
			// Exposes the pair being cloned so the normalization context's clone can refer to the
			// new expression. These fields are overwritten for each expression that has a
			// normalization context and are not cleared afterwards.
			cloneContext.original = original;
			cloneContext.clone = clone;
			clone.normalizationContext = original.normalizationContext.clone(cloneContext);
		}
		clone.dependantOnInitialContext = original.dependantOnInitialContext;
		
		// pragmas property
		if (original.pragmas != null) {
			ExpressionList pl1 = original.pragmas;
			ExpressionList pl2 = new DefaultExpressionList(pl1.size());
			ExpressionIterator iter = pl1.iterator();
			while (iter.hasNext()) {
				Pragma pragma = (Pragma)iter.next();
				pl2.add(pragma._cloneExpression(cloneContext));
			}
			clone.setPragmas(pl2);
		}
		
		// Without this flag the clone keeps -1 for both the line and the column number.
		if (cloneContext.lineColumnNumbering) {
			// Clone the line number and column number information.
			clone.lineNumber = original.lineNumber;
			clone.columnNumber = original.columnNumber;
		}
	}
	
	/**
	 * Log this in a compact way.
	 * The string to log is only created if the logger is loggable at that moment.
	 * 
	 * @param logger The logger used when the expression must be logged
	 */
	public void log(Logger logger) {
		log(logger, null);
	}

	/**
	 * Log this in a compact way.
	 * The string to log is only created if the logger is loggable at that moment.
	 * 
	 * @param logger The logger used when the expression must be logged.
	 * @param title The optional title of logging.
	 */
	public void log(Logger logger, String title) {
		assert logger != null;
		
		// Returning early avoids building the log string when it would be discarded.
		if (!logger.isLoggable()) 
			return;
		
		logger.log(logToString(title));
	}

	/**
	 * Get a compact representation of the expression in English.
	 * 
	 * @return A compact representation of the expression in English.
	 */
	public String logToString() {
		return logToString(null);
	}

	/**
	 * Get a compact representation of the expression in English,
	 * optionally starting with a title.
	 * 
	 * @param title The optional title, or <code>null</code> if there is no title.
	 * @return A compact representation of the expression in English including title.
	 */
	public String logToString(String title) {
		final ExpressionLoggerVisitor v = new ExpressionLoggerVisitor();
		return v.logToString(this, title);
	}

	/**
	 * Return a key for the value of this expression:
	 * its string representation.
	 * 
	 * @return The value key of this expression.
	 */
	public Object getValueKey() {
		// Two expressions that serialize to the same text share a key. The key follows whether
		// debug information is printed, so it depends on the debug property.
		return	this.toString();
	}

	/**
	 * <p>Overrides {@link Object#equals(Object)} method.
	 * Expressions are compared by identity.
	 * Structural equality is determined by {@link #equalsExpression(Expression)}.
	 * </p>
	 * 
	 * @param obj The object with which to compare.
	 */
	public final boolean equals(Object obj) {
		// Identity equality lets expressions serve as keys by instance, as in the clone context's
		// declaration map. The method is final so no subclass can substitute structural equality,
		// which equalsExpression provides.
		return	super.equals(obj);
	}

	/**
	 * <p>Overrides {@link Object#hashCode()} method.
	 * Returns the identity hashcode of the expression.
	 * </p>
	 * 
	 * @return The hashcode of this expression.
	 */
	public final int hashCode() {
		// Kept consistent with the identity-based equals.
		return	super.hashCode();
	}

	/**
	 * Returns whether the expression is (structurally) equal to the specified expression.
	 * 
	 * @param expression The expression to be compared
	 * @return <code>true</code> if both expressions are considered equal;
	 * otherwise <code>false</code>.
	 * @throws XQueryException 
	 */
	public boolean equalsExpression(final Expression expression) throws XQueryException  {
		return equalsExpression(expression, false);
	}

	/**
	 * Returns whether the expression is (structurally) equal to the specified expression.
	 * 
	 * @param expression The expression to be compared
	 * @param ignoreVariableNames Flag indicating whether variable names are ignored in this check
	 * @return <code>true</code> if both expressions are considered equal;
	 * otherwise <code>false</code>.
	 * @throws XQueryException 
	 */
	public boolean equalsExpression(final Expression expression, final boolean ignoreVariableNames) throws XQueryException  {

		final ExpressionComparatorVisitor visitor = new ExpressionComparatorVisitor();
		// The shorter overloads reach this comparison with false for XQType comparison and for
		// subtype allowance.
		return visitor.isEqual(this, expression, ignoreVariableNames, false, false);
	}

	/**
	 * Returns whether the expression is (structurally) equal to the specified expression.
	 * 
	 * @param expression The expression to be compared
	 * @param ignoreVariableNames Flag indicating whether variable names are ignored in this check
	 * @param compareXQTypes Flag indicating that
	 * unequal XQType's lead to an unequal comparison
	 * @return <code>true</code> if both expressions are considered equal;
	 * otherwise <code>false</code>.
	 * @throws XQueryException 
	 */
	public boolean equalsExpression(final Expression expression, final boolean ignoreVariableNames, final boolean compareXQTypes)  throws XQueryException {

		final ExpressionComparatorVisitor visitor = new ExpressionComparatorVisitor();
		return visitor.isEqual(this, expression, ignoreVariableNames, compareXQTypes, false);
	}

	/**
	 * Returns whether the expression is (structurally) equal to the specified expression.
	 * 
	 * @param expression The expression to be compared
	 * @param ignoreVariableNames Flag indicating whether variable names are ignored in this check
	 * @param compareXQTypes Flag indicating that
	 * unequal XQType's lead to an unequal comparison
	 * @param isSubtypeAllowed Flag indicating that a subtype of this expression's XQType is
	 * allowed to be equal to the specified expression XQType
	 * @return <code>true</code> if both expressions are considered equal;
	 * otherwise <code>false</code>.
	 * @throws XQueryException 
	 */
	public boolean equalsExpression(final Expression expression, final boolean ignoreVariableNames, final boolean compareXQTypes, final boolean isSubtypeAllowed) throws XQueryException {

		final ExpressionComparatorVisitor visitor = new ExpressionComparatorVisitor();
		return visitor.isEqual(this, expression, ignoreVariableNames, compareXQTypes, isSubtypeAllowed);
	}

	/**
	 * Return the expression name (simple class name) of this expression.
	 * 
	 * @return the expression name of this expression.
	 */
	public String getExpressionName() {
		String name = this.getClass().getName();
		// Strips the package, so "a.b.C" gives "C". A nested class keeps its binary form
		// "Outer$Inner". With no package, lastIndexOf returns -1 and the whole name is kept.
		name = name.substring(name.lastIndexOf('.')+1);
		return name;
	}

	/**
	 * Return the expression description of this expression.
	 * 
	 * @return the expression description of this expression.
	 */
	public final String getExpressionDescription() {
		final String key = getExpressionDescriptionKey(getExpressionKind());
		return	XQXMLMessage.Messages.getMessageWithoutPrefix(key);
	}

	/**
	 * Return the expression description of this expression.
	 * 
	 * @param firstLetterInUpperCase Flag indicating that the first letter of this expression
	 * must be written in upper case.
	 * @return the expression description of this expression.
	 */
	public final String getExpressionDescription(final boolean firstLetterInUpperCase) {
		final String key = getExpressionDescriptionKey(getExpressionKind());
		String description = XQXMLMessage.Messages.getMessageWithoutPrefix(key);
		if (firstLetterInUpperCase)
			description = Character.toUpperCase(description.charAt(0)) + description.substring(1);
		
		return	description;
	}

	/**
	 * Return the expresssion description of the specified expression kind.
	 * 
	 * @param kind The expression kind of which the description is returned.
	 * The specified integer value is a valid Expression Kind code.
	 * @param firstLetterInUpperCase Flag indicating that the first letter of the expression
	 * must be written in upper case.
	 * @return the expression description of the specified expression kind (from resource).
	 */
	public static String getExpressionDescription(final int kind, final boolean firstLetterInUpperCase) {
		final String key = getExpressionDescriptionKey(kind);
		String description = XQXMLMessage.Messages.getMessageWithoutPrefix(key);
		// Only the first character changes; the rest of the resource text keeps its case.
		if (firstLetterInUpperCase)
			description = Character.toUpperCase(description.charAt(0)) + description.substring(1);

		return	description;
	}

	/**
	 * Return the expresssion description key of the expression.
	 * 
	 * @return the expression description key of the expression.
	 */
	protected String getExpressionDescriptionKey() {
		return	getExpressionDescriptionKey(getExpressionKind());
	}

	/**
	 * Return the expresssion description key of the expression kind:
	 * "E" followed by the kind, left-padded with zeros to four characters.
	 * 
	 * @param kind The expression kind for which the corresponding expression description
	 * key is returned.
	 * @return the expression description key of the specified expression kind.
	 */
	private static String getExpressionDescriptionKey(final int kind) {
		String key = Integer.toString(kind);
		
		// Pads the decimal kind to four characters and then prefixes "E". Kind 7 gives "0007" and
		// then "E0007", and kind 88 gives "E0088". The loop only adds characters, so it relies on
		// the kind's decimal form having at most four characters. NONE (-1) becomes "E00-1".
		while (key.length() != 4)
			key = '0' + key;
		key = "E" + key;
		
		return key;
	}

	/**
	 * Return the expression kind of this expression.
	 * Each expression kind has a corresponding unique integer value.
	 * An expression can always be identified by the expression kind.
	 * 
	 * @return the expression kind of this expression.
	 * The specified integer value is a valid Expression Kind Code.
	 */
	public abstract int getExpressionKind();

	/**
	 * Notification method to be called by derived classes
	 * whenever the parent property of a sub-expression
	 * must be adjusted.
	 * If the old expression instance is not <code>null</code>,
	 * the parent property is reset if the old expression instance 
	 * still belongs to this expression.
	 * <p>The new expression instance, if not <code>null</code>,
	 * must not be shared by others, or else it gets inconsistent.
	 *  
	 * @param oldExpr Old sub-expression of this expression
	 * @param newExpr New sub-expression of this expression
	 */
	protected void expressionPropertyChanged(Expression oldExpr, Expression newExpr) {
		// The old child is detached only if its parent still points here, so a sub-expression that
		// has since been attached to another parent keeps that parent.
		if (oldExpr != null && oldExpr.parent == this)
			oldExpr.parent = null;
		if (newExpr != null) {
			// The new child's parent is overwritten without detaching it from any previous owner.
			// A node shared by two parents would point only at the last one that claimed it.
			newExpr.parent = this;
		}
	}
	
	/**
	 * Notification method to be called by derived classes
	 * whenever the owning expression property of a sub-expression list
	 * must be adjusted.
	 * If the old expression list is not <code>null</code>,
	 * its owning expression is reset if the old expression list 
	 * still belongs to this expression.
	 * <p>The new expression list, if not <code>null</code>,
	 * must not be shared by others, or else it gets inconsistent.
	 *  
	 * @param oldExprList Old sub-expression list of this expression
	 * @param newExprList New sub-expression list of this expression
	 */
	protected void expressionListPropertyChanged(ExpressionList oldExprList, ExpressionList newExprList) {
		// Lists follow the same rule. The old list loses its owner only if this expression still
		// owns it, and the new list is claimed unconditionally.
		if (oldExprList != null && oldExprList.getOwningExpression() == this)
			oldExprList.setOwningExpression(null);
		if (newExprList != null) {
			newExprList.setOwningExpression(this);
		}
	}

}
