package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.XQueryException;

/**
 * This class visits the entire complex structure and prints it to a FastStringBuffer object. 
 * The class also aids in debugging expression trees and correct expression parsing.  
 *  
 */

public class SerializeExpressionVisitor implements ExpressionVisitor {
	
	/**
	 * Sentinel meaning "no enclosing quote". U+FFFF is a Unicode noncharacter.
	 */
	private static final char NO_CHAR = '\uFFFF';
	/**
	 * The platform line separator. getCurrentIndent searches only for its last character.
	 */
	public static final String EOL = System.getProperty( "line.separator");
	private static final char QUOTE = 0x22;
	
	protected boolean printDebugInformation;
	protected boolean abbreviated;
	protected boolean prettyPrint = true;
	
	protected FastStringBuffer b;
	
	protected int indent = 0;

	/**
	 * The visit methods write to this buffer directly, so it must be set before any visit call
	 * made outside toString.
	 */
	public void setBuffer( FastStringBuffer b) {
		this.b = b;
	}
	
	public void setAbbreviated( boolean abbreviated) {
		this.abbreviated = abbreviated;
	}

	public void append( String str) {
		b.append( str);
	}
	
	/**
	 * Getter for the FastStringBuffer
	 * @return The FastStringBuffer
	 */
	public FastStringBuffer getBuffer() {
		return b;
	}
	
	/**
	 * Formats the parsed string by adding blanks and new line characters. 
	 * No debugging information for the parse results is added.
	 * 
	 * @param expression The expression subject to string conversion.
	 * @return The formatted, string-converted expression.
	 * @throws XQueryException The dreaded XQueryException.
	 */
	public String toString( Expression expression) throws XQueryException {
		// This overload gives compact output: line breaks from appendNL become single spaces.
		return toString( expression, false );
	}

	/**
	 * Writes into the caller's buffer and returns it, in compact form.
	 */
	public FastStringBuffer toString( Expression expression, boolean printDebugInformation, FastStringBuffer b) throws XQueryException {
		return toString( expression, printDebugInformation, false, b);
	}
	
	/**
	 * Formats the parsed string by adding blanks and new line characters. Optional, 
	 * debugging information for the parse results can be added. 
	 * 
	 * @param expression The expression subject to string conversion.
	 * @param printDebugInformation Flag which enables debugging information, like 
	 * indentation flags and other node type information. 
	 * @return The formatted, string-converted expression.
	 * @throws XQueryException The dreaded XQueryException.
	 */
	public String toString( Expression expression, boolean printDebugInformation) throws XQueryException {
		return toString( expression, printDebugInformation, false );
	}
	
	/**
	 * Formats the parsed string by adding blanks and new line characters. Optional, 
	 * debugging information for the parse results can be added. Also, optional
	 * integration of abbreviated forms - e.g. for path navigation - can be supported.
	 * 
	 * @param expression The expression subject to string conversion.
	 * @param printDebugInformation Flag which enables debugging information, like 
	 * indentation flags and other node type information.
	 * @param abbreviated Flag which indicates abbreviated output.
	 * @return The formatted, string-converted expression.
	 * @throws XQueryException The dreaded XQueryException.
	 */
	public String toString( Expression expression, boolean printDebugInformation, boolean abbreviated) throws XQueryException {
		// Uses a fresh buffer, with pretty printing off.
		return toString(expression, printDebugInformation, abbreviated, new FastStringBuffer()).toString();
	}

	public String toString(Expression expression, boolean printDebugInformation, boolean abbreviated, boolean prettyPrint) throws XQueryException {
		return toString(expression, printDebugInformation, abbreviated, prettyPrint, new FastStringBuffer()).toString();
	}
	
	/**
	 * Formats the parsed string by adding blanks and new line characters. Optional, 
	 * debugging information for the parse results can be added. Also, optional
	 * integration of abbreviated forms - e.g. for path navigation - can be supported.
	 * 
	 * @param expression The expression subject to string conversion.
	 * @param b a FastStringBuffer to print to
	 * @param printDebugInformation Flag which enables debugging information, like 
	 * indentation flags and other node type information.
	 * @param abbreviated Flag which indicates abbreviated output.
	 * @return The formatted, string-converted expression.
	 * @throws XQueryException The dreaded XQueryException.
	 */
	public FastStringBuffer toString(Expression expression, boolean printDebugInformation, boolean abbreviated, FastStringBuffer b) throws XQueryException {
		return toString(expression, printDebugInformation, abbreviated, false, b);
	}
	
	/**
	 * All options and the buffer live in fields, so one instance serializes one tree at a time.
	 */
	public FastStringBuffer toString(Expression expression, boolean printDebugInformation, boolean abbreviated, boolean prettyPrint, FastStringBuffer b) throws XQueryException {
		// expression must not be null. With assertions off, a null reaches accept and throws
		// NullPointerException.
		assert( expression != null);
		this.printDebugInformation = printDebugInformation;
		this.abbreviated = abbreviated;
		this.b = b;
		this.prettyPrint = prettyPrint;
		// The starting indent is the column where the buffer already ends, so output appended
		// mid-line lines up with what is there.
		this.getCurrentIndent();
		expression.accept( this);
		return b;
	}

	/** [G] AdditiveExpr
	 * 
	 * [A] AdditiveExpr
	 * 
	 * [ID] AdditiveExpr
	 * 
	 * Serializes an AdditiveExpression.
	 * 
	 * @param expression The [Additive Expression] to process.
	 * @throws XQueryException The dreaded [XQuery Exception].
	 * @return void
	 */ 
	public void visit( AdditiveExpr expression) throws XQueryException {
		this.appendParenthesizedExpression( expression.getLeftHandSide());
		b.append( ' ');
		b.append( expression.getOperatorAsString());
		b.append( ' ');
		this.appendParenthesizedExpression( expression.getRightHandSide()); // Operator precedence
	}

	/** [G] AndExpr
	 * 
	 * [A] AndExpr
	 * 
	 * [ID] AndExpr
	 * 
	 * Serializes an AndExpression.
	 * 
	 * @param expression The [And Expression] to process.
	 * @throws XQueryException The trusty old [XQuery Exception].
	 * @return void
	 */
	public void visit( AndExpr expression) throws XQueryException {
		appendParenthesizedExpression( expression.getLeftHandSide());
		this.appendNL();
		// The right operand starts on a new line after "and ". Lines wrapped inside it sit 4
		// columns further in.
		this.indent( "and ");
		appendParenthesizedExpression( expression.getRightHandSide());
		this.rindent( "and ");
	}

	/** [G] AnyItemType
	 * 
	 * [A] AnyItemType
	 * 
	 * [ID] AnyItemType
	 * 
	 * Process an AnyItemType expression. 
	 * Basically, an AnyItemType delivers always 'item()'.
	 * 
	 * @param expression The [Any Item Type Expression] to process.
	 * @throws XQueryException The dreaded [XQuery Exception].
	 * @return void
	 */
	public void visit( AnyItemType expression) throws XQueryException {
		b.append( "item()");
	}

	/** [G] AnyKindTest
	 * 
	 * [A] AnyKindTest
	 * 
	 * [ID] AnyKindTest
	 * 
	 * Processes an [AnyKindTest Expression]. 
	 * 'AnyKindTest' always delivers 'node()' as result.
	 * 
	 * @param expression the [AnyKindTest] expression to process.
	 * @throws XQueryException The dreaded [XQuery Exception].
	 * @return void
	 */
	public void visit( AnyKindTest expression) throws XQueryException {
		b.append( "node()");
	}

	/** [G] AtomicType
	 * 
	 * [A] AtomicType
	 * 
	 * [ID] AtomicType
	 * 
	 * <p>Controller for handling of AtomicType elements.</p>
	 * 
	 * <pre>	AtomicType 	::= 	QName
	 * ws: explicit
	 * </pre>
	 * 
	 * @param expression The expression to process.
	 * @throws XQueryException The trusty [XQuery Exception].
	 */
	public void visit( AtomicType expression) throws XQueryException {
		b.append( expression.getName());
	}
	
	/** [G] AttrCharContent
	 * 
	 * [A] AttrCharContent
	 * 
	 * [ID] AttrCharContent
	 * 
	 * Outputs an AttrCharContent expression.
	 * 
	 * @param expression The [AttrCharContent] expression to output.
	 * 
	 * @throws XQueryException The dreaded XQueryException.
	 * 
	 * @return void
	 */
	public void visit( AttrCharContent expression) throws XQueryException{
		char c = NO_CHAR;
		// Type 1900 selects '"' and type 1901 selects '\'' as the quote to escape. Any other type
		// trips the assertion and leaves NO_CHAR.
		switch( expression.getType()) {
		case AttrCharContent.QUOT_ATTR_VALUE_CONTENT:
			c = QUOTE;
			break;
		case AttrCharContent.APOS_ATTR_VALUE_CONTENT:
			c = '\'';
			break;
		default:
			assert( false);
			break;
		}
		// Characters kept unparsed are written verbatim. Otherwise they are escaped for the chosen
		// quote.
		String unparsedCharacters = expression.getUnparsedCharacters();
		if( unparsedCharacters == null ) {
			printCharacterContent( expression, c );
		} else {
			b.append( unparsedCharacters );
		}
	}
	
	/** 
	 * 
	 * [G] Attribute
	 * 
	 * [A] Attribute
	 * 
	 * [ID] AttributeConstructor
	 * 
	 * <p>Dispatch of Attribute expression to appropriate controller.</p>
	 * 
	 * @param expression The expression to be processed
	 * @throws XQueryException The expression processing produced a problem.
	 * @return void
	 */

	public void visit( Attribute expression) throws XQueryException {
		b.append( expression.getName());
		b.append( '=');
		expression.getValue().accept( this);
	}

	/** [G] AttributeTest 
	 * 
	 * [A] AttributeTest
	 * 
	 * [ID] AttributeTest
	 * 
	 * <p>Process an AttributTest expression.</p> 
	 * 
	 * @param expression The expression to process.
	 * @throws XQueryException The dreaded XQueryException.
	 * @return void.
	 */
	public void visit( AttributeTest expression) throws XQueryException {
		b.append( "attribute");
		printLpar();
		if( expression.hasAttributeName()) {
			expression.getAttributeName().accept( this);
			// A type name is only printed when an attribute name is present.
			if( expression.hasTypeName()) {
				b.append( ", ");
				expression.getTypeName().accept( this);
			}
		}
		printRpar();
	}
	
	/** [G] AttrValue
	 * 
	 * [A] AttributeValueConstructor
	 * 
	 * [ID] AttributeValueConstructor
	 * 
	 * <p>Process an AttributeValueConstructor expression.</p>
	 * 
	 * @param expression The expression to process.
	 * @return void
	 * @throws XQueryException The trusty XQueryException.
	 */
	public void visit( AttributeValue expression) throws XQueryException {
		char c = NO_CHAR;
		// Type 1800 selects '"' and type 1801 selects '\''. The chosen quote also encloses the
		// value.
		switch(expression.getType()) {
		case AttributeValue.QUOT_ATTR_VALUE:
			c = QUOTE;
			break;
		case AttributeValue.APOS_ATTR_VALUE:
			c = '\'';
			break;
		default:
			assert( false);
			break;
		}
		b.append( c);
		ExpressionList exprList = expression.getContent();
		// A null content list gives an empty value, e.g. "".
		if( exprList != null) {
			int len = exprList.size();
			for( int ix = 0; ix < len; ix++) {
				Expression ec = exprList.get( ix);
				// Kind 75 parts are printed as they are. Any other part is an enclosed expression
				// and gets braces.
				switch( ec.getExpressionKind()) {
				case Expression.ATTR_CHAR_CONTENT:
					ec.accept( this);
					break;
				default:
					printBracedExpression(ec);
					break;
				}
			}
		}
		b.append( c);
	}
	
	/** [G] AxisStep
	 * 
	 * [A] AxisStep
	 * 
	 * [ID] AxisStep
	 * 
	 * <p>Dispatch AxisStep expressions to appropriate controller. 
	 * 
	 * @param expression The expression to process
	 * @throws XQueryException The dreaded XQueryException.
	 * @return void
	 */
	public void visit( AxisStep expression) throws XQueryException {
		Expression parent = expression.getParent();
		if( this.abbreviated) {
			switch( expression.getAxis()) {
			// In abbreviated form this axis gets no prefix at all, so only the node test appears.
			case AxisStep.CHILD:
				break;
			case AxisStep.ATTRIBUTE:
				b.append( '@');
				break;
			case AxisStep.DESCENDANT_OR_SELF:
				// Inner steps of a path with a plain node() test and no predicates are left out
				if( expression.getNodeTest().getExpressionKind() == Expression.ANY_KIND_TEST
						&& ! expression.hasPredicates() && expression.getParent() != null 
						&& expression.getParent().getExpressionKind() == Expression.PATH_EXPR	) {
					// The parent's kind 53, checked above, is what this cast to PathExpr relies
					// on.
					ExpressionList steps = ((PathExpr) parent).getSteps();
					// Only the first and last steps still print. An inner one returns before
					// writing anything, so the "/" separators written by visit(PathExpr) on both
					// sides of it meet. Example: steps a, X, b print as "a//b".
					if( ! ( steps.get( steps.size() - 1) == expression
							|| steps.get( 0) == expression)) return;
					b.append( expression.getAxisAsString()).append( "::");	
				} else {
					b.append( expression.getAxisAsString()).append( "::");	
				}
				break;
			case AxisStep.PARENT:
				// With a kind-2 node test this axis shrinks to "..". The node test itself is not
				// printed, but predicates still follow.
				if( expression.getNodeTest().getExpressionKind() == Expression.ANY_KIND_TEST) {
					b.append( "..");
					printPredicates( expression);
					return;
				}
				b.append( expression.getAxisAsString()).append( "::");
				break;
			default:
				b.append( expression.getAxisAsString()).append( "::");
				break;
			}
		} else {
			// Without abbreviated output every step spells out "axis::" before its node test.
			b.append( expression.getAxisAsString()).append( "::");
		}
		// With predicates, the node test goes through the precedence check so that the brackets
		// after it apply to the whole test.
		if( expression.hasPredicates()) {
			this.appendParenthesizedExpression( expression.getNodeTest());
		} else {
			expression.getNodeTest().accept( this);
		}
		printPredicates( expression);
	}

	/** [G] BaseURIDecl 
	 * 
	 * [A] BaseURIDecl
	 * 
	 * [ID] BaseURIDecl
	 * 
	 * <p/>Process a BaseURIDecl expression.</p>
	 * 
	 * 
	 * 	BaseURIDecl ::= "declare" "base-uri" URILiteral 
	 * 
	 * @param expression The expression to process.
	 * @throws XQueryException The trusty XQueryException
	 * @return void
	 */
	public void visit( BaseURIDecl expression) throws XQueryException {
		b.append( "declare base-uri ");
		expression.getURI().accept( this);
	}
	
	/** [G] BoundarySpaceDec
	 * 
	 * [A] BoundarySpaceDecl
	 * 
	 * [ID] BoundarySpaceDecl
	 * 
	 * <p>Handles control of "declare boundary-space" declarations.</p>
	 * 
	 * @param expression The expression to process.
	 * @throws XQueryException The trusty XQueryException.
	 * @return void
	 */
	public void visit( BoundarySpaceDecl expression) throws XQueryException {
		b.append( "declare boundary-space ");
		b.append( expression.getPolicyAsString());
	} 
	
	/** [G] CaseClause 
	 * 
	 * [A] CaseClause
	 * 
	 * [ID] CaseClause
	 * 
	 * <p>Process a CaseClause.</p>
	 * 
	 * @return void
	 */
	public void visit( CaseClause expression) throws XQueryException {
		b.append( "case ");
		VarName varName = expression.getVarName();
		if( varName != null) {
			varName.accept( this);
			b.append ( " as ");
		}
		expression.getSequenceType().accept( this);
		b.append( " return ");
		appendParenthesizedExpression( expression.getReturnExpression());
	}

	/** [G] CastableExpr
	 * 
	 * [A] CastableExpr
	 * 
	 * [ID] CastableExpr
	 * 
	 * <p>Process a CastableExpr. 
	 * 
	 * @param expression The expression to process.
	 * @throws XQueryException The XQueryException.
	 * @return void
	 */
	public void visit( CastableExpr expression) throws XQueryException {
		this.appendParenthesizedExpression( expression.getExpression());
		b.append( " castable as ");
		expression.getSingleType().accept( this);
	}
	
	/** [G] CastExpr
	 * 
	 * [A] CastExpr
	 * 
	 * [ID] CastExpr
	 * 
	 * <p>Process a CastExpr.</p>
	 * 
	 * @param expression The expression to process.
	 * @throws XQueryException And its counterpart, the XQuery exception.
	 * 
	 * @return void
	 */
	
	public void visit( CastExpr expression) throws XQueryException {
		this.appendParenthesizedExpression( expression.getExpression());
		b.append( " cast as ");
		expression.getSingleType().accept( this);
	}
	
	/** [G] CommentTest 
	 * 
	 * [A] CommentTest
	 * 
	 * [ID]CommentTest
	 * 
	 * <p>Processes a comment test and outputs "comment()".</p>
	 * 
	 * @param expression The expression to process.
	 * @throws XQueryException The trusty XQueryException.
	 * @return void
	 */
	public void visit( CommentTest expression) throws XQueryException {
		b.append( "comment()");
	}

	/** [G] ComparisonExpr
	 * 
	 * [A] ComparisonExpr
	 * 
	 * [ID] ComparisonExpr
	 * 
	 * Serializes a ComparisonExpr
	 *  
	 * @param expression The ComparisonExpr to process.
	 * @throws XQueryException The dreaded [XQuery Exception]. 
	 * @return void 
	 */
	public void visit( ComparisonExpr expression) throws XQueryException {
		this.appendParenthesizedExpression( expression.getLeftHandSide());
		b.append( ' ');
		b.append( expression.getOperatorAsString());
		b.append( ' ');
		this.appendParenthesizedExpression( expression.getRightHandSide());
	}

	/** [G] CompAttrConstructor
	 * 
	 * [A] CompAttrConstructor
	 * 
	 * [ID]CompAttrConstructor
	 * 
	 * <p>Dispatch the [Computed Attribute Constructor Expression] to handling code.</p>
	 * 
	 * @param expression The [Computed Attribute Constructor Expression] to process.
	 * @throws XQueryException The dreaded [XQueryException].
	 * @return void
	 */
	public void visit( CompAttrConstructor expression) throws XQueryException {
		b.append("attribute ");
		Expression name = expression.getName();
		// A name of kind 55 prints directly. Any other name is computed and goes in braces.
		if( name.getExpressionKind() == Expression.QNAME) {
			name.accept( this);
		} else {
			printBracedExpression( name);
		}
		Expression content = expression.getExpression();
		printBracedExpression(content);
	}

	/** [G] CompDocConstructor
	 * 
	 * [A] CompDocConstructor
	 * 
	 * [ID] CompDocConstructor
	 * 
	 * <p>Dispatches the [Comp Doc Constructor Expression] to handling code snippet.</p>
	 * 
	 * @param expression The expression to process.
	 * @return void
	 * @throws XQueryException The familiar [XQuery Exception].
	 */
	public void visit( CompDocConstructor expression) throws XQueryException {
		b.append( "document");
		this.printBracedExpression( expression.getExpression());
	}

	/** [G] CompElemConstructor
	 * 
	 * [A] CompElemConstructor
	 * 
	 * [ID] CompElemConstructor
	 * 
	 * <p>Dispatch [Comp Elem Constructor Expression] to appropriate handling code.</p>
	 * 
	 * @param expression The expression to process.
	 * @throws XQueryException The [XQueryException].
	 * @return void
	 */
	public void visit( CompElemConstructor expression) throws XQueryException {
		b.append( "element ");
		Expression name = expression.getName();
		// Same name rule as the attribute constructor: kind 55 is printed as it is, anything else
		// goes in braces.
		if( name.getExpressionKind() == Expression.QNAME) {
			name.accept( this);
		} else {
			printBracedExpression( name);
		}
		Expression content = expression.getExpression();
		printBracedExpression( content);
	}

	public void visit( CompNCName expression) throws XQueryException {
		b.append( expression.getName());
	}
	
	/** [G] QName
	 * 
	 * [A] QName
	 * 
	 * [ID] QName
	 * 
	 * <p>Controller for qualified names.</p>
	 * 
	 * @param expression The expression to output.
	 * @throws XQueryException The familiar XQuery expression.
	 * @return void
	 */
	public void visit( QName expression) throws XQueryException {
		// Debug mode puts the namespace URI in front of the name as an XQuery comment, or
		// "(:uri=null:)" when there is none.
		if( this.printDebugInformation) {
			String uri = expression.getNamespaceURI();
			if( uri == null) {
				b.append( "(:uri=null:)");
			} else {
				b.append( "(:uri=\"");
				b.append( uri);
				b.append( "\":)");
				
			}
		}
		b.append( expression.toString());
	}

	/** [G] CompTextConstructor
	 * 
	 * [A] CompTextConstructor
	 * 
	 * [ID] CompTextConstructor
	 * 
	 * <p>Process a [Comp Text Constructor Expression].</p>
	 * 
	 * @param expression The [Comp Text Constructor Expression] to process.
	 * @return void
	 * @throws XQueryException Everybody's favorite: the XQueryException
	 */
	public void visit( CompTextConstructor expression) throws XQueryException {
		b.append( "text");
		Expression content = expression.getExpression();
		printBracedExpression( content);
	}
	
	/** [G] CompCommentConstructor
	 * 
	 * [A] CompCommentConstructor
	 * 
	 * [ID] CompCommentConstructor
	 * 
	 * <p>Process the [Comp Comment Constructor] expression.</p>
	 * 
	 * @param expression The expression to process.
	 * @throws XQueryException The dreaded [XQueryException].
	 * @return void
	 */
	public void visit( CompCommentConstructor expression) throws XQueryException {
		b.append( "comment");
		printBracedExpression( expression.getExpression());
	}

	/** [G] CompPiController
	 * 
	 * [A] CompPIConstructor
	 * 
	 * [ID] CompPIConstructor
	 * 
	 * <p/>Process a [Comp PI Constructor] expression. 
	 * 
	 * <p>	CompPIConstructor ::= "processing-instruction" (NCName | ("{" Expr "}")) "{" Expr? "}"  <br />
	 * 		ws: explicit</p>
	 * 
	 * @param The [Comp PI Constructor] expression to process. 
	 * @throws The dreaded [XQuery Exception].
	 * @return void
	 */
	public void visit( CompPIConstructor expression) throws XQueryException {
		b.append( "processing-instruction ");
		Expression target = expression.getPITarget();
		// A target of kind 77 prints directly. Any other target is computed and goes in braces.
		if( target.getExpressionKind() == Expression.COMP_NCNAME) {
			target.accept( this);
		} else {
			printBracedExpression( target);
		}
		Expression content = expression.getCharacters();
		printBracedExpression( content);
	}

	/** [G] ConstructionDecl
	 * 
	 * [A] ConstructionDecl
	 * 
	 * [ID] ConstructionDecl
	 * 
	 * <p>Processes the [ConstructionDecl]</p>
	 * 
	 * @param expression The expression to be processed.
	 * @return void
	 * @throws XQueryException The dreaded [XQueryException] 
	 */
	public void visit( ConstructionDecl expression) throws XQueryException {
		b.append( "declare construction ");
		b.append( expression.getModeAsString());
	}

	/*
	 *  PRIMARY EXPRESSIONS  
	 */
	
	/** [G] ContextItemExpr
	 * 
	 * [A] ContextItemExpr
	 * 
	 * [ID] ContextItemExpr
	 * 
	 * ContextItem expressions are simple as simple can be..: They output a "."
	 * 
	 * @param expression The expression to process.
	 * @throws XQueryException The dreaded [XQueryException]. 
	 * @return void
	 */
	public void visit( ContextItemExpr expression) throws XQueryException {
		b.append( '.');
	}
	
	/** [G] DefaultCollationDecl 
	 * 
	 * [A] DefaultCollationDecl
	 * 
	 * [ID] DefaultCollationDecl
	 * 
	 * <p>Dispatch a default collation declaration to suitable handling code.</p>
	 * 
	 * @param The [DefaultCollationDecl] to process. 
	 * @throws The familiar [XQuery Exception].
	 */
	
	public void visit( DefaultCollationDecl expression) throws XQueryException {
		b.append( "declare default collation ");
		expression.getCollation().accept( this);
	}
	
	/** [G] DefaultNamespaceDecl 
	 * 
	 * [A] DefaultNamespaceDecl
	 * 
	 * [ID] DefaultNamespaceDecl
	 * 
	 * <p>Dispatch a default namespace declaration to suitable handling code.</p>
	 * 
	 * @param The [DefaultNamespaceDecl] to process. 
	 * @throws The familiar [XQuery Exception].
	 */
	public void visit( DefaultNamespaceDecl expression) throws XQueryException {
		b.append( "declare default ");
		b.append( expression.getTypeAsString());
		b.append( " namespace ");
		expression.getURI().accept( this);
	}

	/** [G] DocumentTest 
	 * 
	 * [A] DocumentTest
	 * 
	 * [ID] DocumentTest
	 * 
	 * <p>Dispatch the [Document test] expression to appropriate handling code.</p>
	 * 
	 * @param The [Document test] to process. 
	 * @throws The familiar [XQuery Exception].
	 */
	public void visit( DocumentTest expression) throws XQueryException {
		b.append( "document-node");
		printLpar();
		KindTest elementTest = expression.getElementTest();
		if( elementTest != null) {
			elementTest.accept( this);
		}
		printRpar();
	}

	/** [G] ElementCharContent
	 * 
	 * [A] ElementCharContent
	 * 
	 * [ID] ElementCharContent
	 * 
	 * <p>Dispatch [ElementCharContent Expression] to appropriate handling code.</p> 
	 * 
	 * @param expression The expression to process.
	 * @throws XQueryException And its counterpart, the familiar [XQueryException]
	 * @return void
	 */
	public void visit( ElementCharContent expression) throws XQueryException {
		String unparsedCharacters = expression.getUnparsedCharacters();
		if( unparsedCharacters == null) {
			printCharacterContent( expression, NO_CHAR);
		} else {
			b.append( unparsedCharacters);
		}
	}

	/** [G] DirElemConstructor
	 * 
	 * [A] DirElemConstructor
	 * 
	 * [ID] DirElemConstructor
	 * 
	 * <p>Serializes a [DirElemConstructor Expression].</p>
	 * 
	 * @param expression The [DirElemConstructor Expression] to process.
	 * @throws XQueryException The dreaded [XQuery Exception]
	 * @return void
	 */
	public void visit( DirElemConstructor expression) throws XQueryException {
		// The caller's indent is saved here and restored before returning, so the +2 steps for
		// children never leak out of this element.
		final int current = this.indent;
		// Children indent relative to the column where '<' is written. Example: an element
		// starting at column 4 puts its children at column 6.
		this.getCurrentIndent();
		QName name = expression.getName();
		b.append( '<');
		b.append( name);
		if( expression.hasAttributes()) {
			b.append( ' ');
			printExpressionList( expression.getAttributes(), "", true);
		}
		if( expression.hasContent()) {
			b.append( '>');
			boolean complexFound = false;
			boolean prevCharContent = false;
			ExpressionList content = expression.getContent();
			int len = content.size();
			for( int ix = 0; ix < len; ix++) {
				Expression ec = content.get( ix);
				// Kinds 24, 25 and 26 are printed as they are. Kind 78 is printed inline as
				// character content. Any other child is an enclosed expression and gets braces.
				switch( ec.getExpressionKind()) {
				case Expression.DIR_COMMENT_CONSTRUCTOR:
				case Expression.DIR_ELEM_CONSTRUCTOR:
				case Expression.DIR_PI_CONSTRUCTOR:
					complexFound = true;
					this.indent += 2;
					// No line break is inserted straight after character content, and none before
					// it either. Pretty printing therefore never adds whitespace next to a text
					// run.
					if( prettyPrint && ! prevCharContent) {
						this.appendNL();
					}
					ec.accept( this);
					this.indent -= 2;
					prevCharContent = false;
					break;
				case Expression.ELEMENT_CHAR_CONTENT:
					// Character content gets no break and no indent change, so text stays exactly
					// as given.
					ec.accept( this);
					prevCharContent = true;
					break;
				default:
					complexFound = true;
					this.indent += 2;
					if( prettyPrint && ! prevCharContent) {
						this.appendNL();
					}
					printBracedExpression( ec);
					this.indent -= 2;
					prevCharContent = false;
					break;
				}
			}
			// The closing tag gets its own line only when a non-text child was seen and the last
			// child was not text. An element holding only text prints as "<a>text</a>".
			if( complexFound && prettyPrint && ! prevCharContent) {
				this.appendNL();
			}
			b.append( "</");
			b.append( name);
			b.append( '>');
		} else {
			// An element without content becomes an empty-element tag.
			b.append( "/>");
		}
		this.indent = current;
	}
	
	/** [G] DirCommentConstructor
	 * 
	 * [A] DirCommentConstructor
	 * 
	 * [ID] DirCommentConstructor
	 * 
	 * <p>Dispatch a DirCommentConstructor to appropriate handling code.</p>
	 * 
	 * @param expression The [DirCommentConstructor Expression] to process.
	 * @throws XQueryException The dreaded XQueryException.
	 * @return void
	 */
	public void visit( DirCommentConstructor expression) throws XQueryException {
		b.append( "<!--");
		b.append( expression.getCharacters());
		b.append( "-->");
	}

	/** [G] DirPIConstructor
	 * 
	 * [A] DirPIConstructor
	 * 
	 * [ID] DirPIConstructor
	 * 
	 * <p>Dispatch the [DirPIConstructor Expression] to some appropriate handling code.</p>
	 * 
	 * @param expression The [DirPIConstructor Expression] to process.
	 * @throws XQueryException The dreaded XQueryException
	 * @return void
	 */
	public void visit( DirPIConstructor expression) throws XQueryException {
		b.append( "<?");
		b.append( expression.getTarget());
		b.append( ' ');
		b.append( expression.getCharacters());
		b.append( "?>");
	}

	/** [G] ElementTest 
	 * 
	 * [A] ElementTest
	 * 
	 * [ID] ElementTest
	 * 
	 * <p>Dispatch the ElementTest Expression to [elementTest()] controller.
	 * 
	 * @param expression The [ElementTest Expression] to process.
	 * @throws XQueryException The dreaded XQueryException.
	 * @returns void
	 */
	public void visit( ElementTest expression) throws XQueryException {
		b.append( "element");
		printLpar();
		if( expression.hasElementName()) {
			expression.getElementName().accept( this);
			if( expression.hasTypeName()) {
				b.append( ", ");
				expression.getTypeName().accept( this);
				// The '?' is only written after a type name.
				if( expression.isNilled()) {
					b.append( "?");
				}
			}
		}
		printRpar();
	}
	
	/**
	 * emptyoderdecl
	 * 
	 * @param expression
	 * @throws XQueryException
	 */
	public void visit( EmptyOrderDecl expression) throws XQueryException {
		b.append( "declare default order ");
		b.append( expression.getEmptyOrderAsString());
	};

	public void visit( Expr expression) throws XQueryException {
		// An empty sequence prints "()". A single item prints without parentheses. Several items
		// print as a parenthesized comma list.
		if( expression.isEmpty()) {
			b.append( "()");
		} else if ( expression.isSingleton()) {
			// The null separator is never appended here, because separators only go between items.
			printExpressionList( expression.getSequence(), null, false);
		} else {
			printLpar();
			printCommaExpressionList( expression.getSequence());
			printRpar();
		}
	}
	
	public void visit( ExpressionList expression) throws XQueryException {
		int len = expression.size();
		for( int ix=0; ix< len; ix++) {
			expression.get( ix).accept( this);
		}
	}
	
	/** [G] FilterExpr
	 * 
	 * [A] FilterExpr
	 * 
	 * [ID] FilterExpr
	 * 
	 * <p>Serialze a FilterExpr.</p>
	 * 
	 * @param expression The [FilterExpr] to process.
	 * @throws XQueryException The dreaded [XQueryException].
	 * @return void
	 */
	public void visit( FilterExpr expression) throws XQueryException {
		// With predicates, the primary expression goes through the precedence check so the
		// brackets apply to all of it.
		if( expression.hasPredicates()) {
			appendParenthesizedExpression( expression.getExpression());
		} else {
			expression.getExpression().accept( this);
		}
		printPredicates( expression);
	}
	
	/**
	 * In compact mode a single space stands in for the line break, so tokens stay apart.
	 */
	private void appendNL() throws XQueryException {
		if( prettyPrint) {
			b.append( EOL);

			for( int i=0; i< this.indent; i++) {
				b.append( ' ');
			}
		} else {
			b.append( ' ');
		}
	}
	
	/**
	 * Adds the keyword's length to the indent, so lines broken inside the following expression
	 * line up after the keyword. Example: "where " moves the indent 6 columns. Every call must be
	 * matched by rindent with the same keyword. In compact mode neither method touches the indent.
	 */
	private void indent( String keyword) throws XQueryException {
		b.append( keyword);
		if( prettyPrint) {
			this.indent += keyword.length();
		}
	}
	
	/**
	 * Only the indent is undone; the keyword stays in the buffer.
	 */
	private void rindent( String keyword) throws XQueryException {
		if( prettyPrint) {
			this.indent -= keyword.length();
		}
	}

	// Sets the indent to the column of the buffer's end after the last line break
	private void getCurrentIndent() throws XQueryException {
		// In compact mode the indent is left as it is.
		if( prettyPrint) {
			// Example with EOL "\n": for the buffer "ab\ncd" (length 5) the scan stops at index 2,
			// and the indent becomes 5 - 1 - 2 = 2, the column after "cd". With no line break the
			// whole length is used, which gives 0 for an empty buffer. Only the last character of
			// EOL is searched, so a "\r\n" separator is found by its '\n'.
			int lastNL = b.length() - 1;
			char nl = EOL.charAt( EOL.length() - 1);

			while( lastNL >= 0 && b.charAt( lastNL) != nl) {
				lastNL--;
			}
			// Example: after "for " at the start of a line the indent becomes 4.
			this.indent = b.length() - 1 - lastNL;
		}
	}
	
	public void processFLWORVars( ExpressionList vars ) throws XQueryException {
		this.printExpressionList( vars, "", true);
	}
	
	public void processWhere( Expression whereClause ) throws XQueryException {
		if( whereClause != null) { 
			this.appendNL();
			this.indent( "where ");
			appendParenthesizedExpression( whereClause);
			this.rindent( "where ");
		}
	}
	
	public void processOrderBy( OrderByClause orderByClause ) throws XQueryException {
		if( orderByClause != null) {
			// The space keeps "order by" apart in compact mode, where visit(OrderByClause) adds no
			// line break.
			b.append( ' ');
			appendParenthesizedExpression( orderByClause);
		}
	}
	
	public void processReturn( Expression expr) throws XQueryException {
		this.appendNL();
		this.indent( "return ");
		appendParenthesizedExpression( expr);
		this.rindent( "return ");
	}

	/** [G] FLOWORExpr
	 * 
	 * [A] FLWORExpr
	 * 
	 * [ID] FLWORExpr
	 * 
	 * <p>Serialize a [Parsed FLWORExpr].
	 * 
	 * @param expression The [FLWORExpr] to process.
	 * @throws XQueryException The dreaded [XQueryException].
	 * @return @void
	 */
	public void visit( FLWORExpr expression) throws XQueryException {
		final int currIdent = this.indent;
		// The where and return clauses start new lines aligned under the column where the
		// expression begins.
		this.getCurrentIndent();
		processFLWORVars( expression.getVariables() );
		processWhere( expression.getWhereClause() );
		processOrderBy( expression.getOrderByClause() );
		processReturn( expression.getReturnExpression() );
		this.indent = currIdent;
	}

	/** [G] FunctionCall
	 * 
	 * [A] FunctionCall
	 * 
	 * [ID] FunctionCall
	 * 
	 * <p>Serialize a [Function Call].</p>
	 * 
	 * @param expression The [FunctionCall] to process.
	 * @throws XQueryException The dreaded [XQueryException].
	 * @return void
	 */
	public void visit( FunctionCall expression) throws XQueryException{
		this.appendFunctionCallName( expression);
		printLpar();
		printCommaExpressionListNoNL( expression.getArguments());
		printRpar();
	}
	
	/** [G] FunctionDecl
	 * 
	 * [A] FunctionDecl
	 * 
	 * [ID] FunctionDecl
	 * 
	 * <p>Serialize the [Function Declaration].</p>
	 * 
	 * @param expression The [Function Declaration] to process.
	 * @return void
	 * @throws XQueryException And more: the XQueryException
	 */
	public void visit( FunctionDecl expression) throws XQueryException {
		// An external declaration is never preceded by a line break. A non-external one is, but
		// only in pretty mode.
		if( prettyPrint && ! expression.isExternal()) appendNL();
		b.append( "declare ");
		if( expression.isUpdatingFunction()) {
			b.append( "updating ");
		}		
		b.append( "function ");
		this.appendFunctionDeclName( expression);
		printLpar();
		if( expression.hasParameters()) {
			printCommaExpressionListNoNL( expression.getParameters());
		}
		printRpar();
		
		SequenceType resultType = expression.getResultType();
		if( resultType != null) {
			b.append( " as ");
			resultType.accept( this);
		}
		if( expression.isExternal()) {
			b.append( " external");
		} else {
			// The body sits on its own line between the braces. In compact mode those breaks
			// become spaces.
			printLbrace();
			appendNL();
			expression.getBody().accept( this);
			appendNL();
			printRbrace();
		}
	}

	protected void appendFunctionCallName( FunctionCall expression) throws XQueryException{
		b.append( expression.getName().toString());
	}
	
	protected void appendFunctionDeclName( FunctionDecl expression) throws XQueryException{
		expression.getName().accept( this);
		// Debug details are written in XQuery comment syntax, "(:...:)".
		if( printDebugInformation) {
			QName originalName = expression.getOriginalName();
			if( originalName == null) {
				b.append( "(:originalName=null:)");
			} else {
				b.append( "(:originalName=\"");
				originalName.accept( this);
				b.append( "\":)");
			}
		}
	}

	public void visit( IfExpr expression) throws XQueryException {
		final int currIdent = this.indent;
		// Continuation lines align with the column where "if" starts.
		this.getCurrentIndent();
		this.indent( "if");
		this.printLpar();
		expression.getIfExpression().accept( this );
		this.printRpar();
		this.rindent( "if");
		this.appendNL();
		this.indent( "then ");
		this.processThen( expression.getThenExpression() );
		this.rindent( "then ");
		this.appendNL(); 
		this.indent( "else ");
		this.processElse( expression.getElseExpression() );
		// "else " is never rindented. Restoring the saved indent undoes it along with everything
		// else.
		this.indent = currIdent;
	}
	
	public void processThen( Expression expression) throws XQueryException {
		appendParenthesizedExpression( expression);
	}

	public void processElse( Expression expression) throws XQueryException {
		appendParenthesizedExpression( expression);
	}
	
	/** [G] InstanceofExpr
	 * 
	 * [A] InstanceofExpr
	 * 
	 * [ID] InstanceofExpr
	 * 
	 * <p>Serialize an [instance of] expression.
	 * 
	 * @param expression The [InstanceofExpr] to process.
	 * @throws XQueryException The dreaded XQueryException.
	 * @return void
	 */
	public void visit( InstanceofExpr expression) throws XQueryException {
		appendParenthesizedExpression( expression.getExpression());
		b.append( " instance of ");
		expression.getSequenceType().accept( this);
	}

	/** [G] IntersectExceptExpr 
	 * 
	 * [A] IntersectExceptExpr
	 * 
	 * [ID] IntersectExceptExpr
	 * 
	 * <p>Serialize an [Intersect Except expression].</p>
	 * 
	 * @param expression The [IntersectExceptExpr] to process.
	 * @throws XQueryException
	 * @return void
	 */
	public void visit( IntersectExceptExpr expression) throws XQueryException {
		appendParenthesizedExpression( expression.getLeftHandSide());
		b.append( ' ');
		b.append( expression.getOperatorAsString());
		b.append( ' ');
		appendParenthesizedExpression( expression.getRightHandSide());
	}

	/*
	 * MODULES AND PROLOGS
	 */

	public void visit( LibraryModule expression) throws XQueryException {
		if( expression.hasVersionDecl()) {
			expression.getVersionDecl().accept( this);
			// Only pretty mode breaks the line after the version declaration. Compact output
			// continues straight after its ';'.
			if( prettyPrint) this.appendNL();
		}
		expression.getModuleDecl().accept( this);
		if( expression.hasProlog()) {
			expression.getProlog().accept( this);
		}

	}

	public void visit( Literal expression) throws XQueryException {
		expression.toString(b);
	}

	/*
	 * XQuery MODULES
	 */

	public void visit( MainModule expression) throws XQueryException { 
		if( expression.hasVersionDecl()) {
			expression.getVersionDecl().accept( this);
			if( prettyPrint) appendNL();
		}
		if( expression.hasProlog()) {
			expression.getProlog().accept( this);
		}
		expression.getQueryBody().accept( this);
	}

	public void visit( ModuleDecl expression) throws XQueryException {
		b.append( "module namespace ");
		b.append( expression.getPrefix());
		b.append( " = ");
		expression.getURI().accept( this);
		// This declaration writes its own ';' and line break. Prolog declarations get theirs from
		// visit(Prolog).
		b.append( ';');
		this.appendNL();
	}
	
	/** [G] ModuleImport
	 * 
	 * [A] ModuleImport
	 * 
	 * [ID] ModuleImport
	 * 
	 * <p>Serialize the [Module Import].</p>
	 * 
	 * @param expression The [ModuleImport] to process.
	 * @throws XQueryException The dreaded [XQueryException]. 
	 * @return void
	 */
	public void visit ( ModuleImport expression) throws XQueryException {
		b.append( "import module ");
		String prefix = expression.getPrefix();
		if( prefix != null) {
			b.append( "namespace ");
			b.append( prefix);
			b.append( " = ");
		}
		expression.getTargetNamespace().accept( this);
		if( expression.hasLocations()) {
			b.append( " at ");
			ExpressionList locations = expression.getLocations();
			printCommaExpressionList( locations);
		}
	}

	public void visit( MultiplicativeExpr expression) throws XQueryException { 
		appendParenthesizedExpression( expression.getLeftHandSide());
		b.append( ' ');
		b.append( expression.getOperatorAsString());
		b.append( ' ');
		appendParenthesizedExpression( expression.getRightHandSide());
		}

	public void visit( NamespaceDecl expression) throws XQueryException {
		b.append( "declare namespace ");
		b.append( expression.getPrefix());
		b.append( " = ");
		expression.getURI().accept( this);
	}
	
	/** [G] CopyNamespacesDecl
	 * 
	 * CopyNamespacesDecl
	 * 
	 * <p>Serialize the CopyNamespacesDecl expression.</p>
	 * 
	 * @param expression The [CopyNamespacesDecl] to process.
	 * @throws XQueryException The dreaded XQueryException.
	 * @return void
	 */
	
	public void visit( CopyNamespacesDecl expression) throws XQueryException{
		b.append( "declare copy-namespaces ");
		b.append( expression.isPreserveModeEnabledAsString());
		b.append( ", ");
		b.append( expression.isInheritModeEnabledAsString());
	}

	/** [G] NameTest
	 * 
	 * [A] NameTest
	 * 
	 * [ID] NameTest
	 * 
	 * <p>Serialize the [NameTest] expression.</p>
	 * 
	 * @param expression The [NameTest] expression to process.
	 * @return @void
	 * @throws XQueryException The dreaded XQueryException. 
	 */
	public void visit( NameTest expression) throws XQueryException {
		b.append( expression.getName());
	}
	
	public void visit( OrderByClause expression) throws XQueryException {
		if( prettyPrint) appendNL();
		String keyWord = expression.isStable() ? "stable order by " : "order by "; 
		this.indent( keyWord);
		printCommaExpressionList( expression.getOrderSpecList());
		this.rindent( keyWord);
	}
	
	/** [G] OrderingModeDecl
	 * 
	 * [A] OrderingModeDecl
	 * 
	 * [ID] OrderingModeDecl
	 * 
	 * 	<p>Handle an [Ordering Mode Declaration].</p>
	 * 
	 * @param expression The [Ordering Mode Declaration] to process.
	 *  
	 * @throws The [XQueryException].
	 *  
	 * @return void
	 */
	public void visit( OrderingModeDecl expression) throws XQueryException {
		b.append( "declare ordering ");
		b.append( expression.getModeAsString());
	}
	
	/** [G] OrderSpec
	 * 
	 * [A] OrderSpec
	 * 
	 * [ID] OrderList
	 * 
	 * <p>Handle an [Order Spec Expression].</p>
	 * 
	 * @param The [OrderSpec Expression] to process.
	 * @throws The [XQueryException]. 
	 * @return void 
	 */
	public void visit( OrderSpec expression) throws XQueryException {
		expression.getExpression().accept( this);
		// -1 marks an unset order or empty order, which is then left out.
		if( expression.getOrder() != -1 ) {
			b.append( ' ');
			b.append( expression.getOrderAsString());
		} 
		if( expression.getEmptyOrder() != -1 ) {
			b.append( ' ');
			b.append( expression.getEmptyOrderAsString());
		}
		Literal collation = expression.getCollation();
		if( collation != null ) {
			b.append( " collation ");
			collation.accept( this);
		}
	}

	/** [G] OrExpr
	 * 
	 * [A] OrExpr
	 * 
	 * [ID] OrExpr
	 * 
	 * <p>Serialize an [Or Expression].</p>
	 * 
	 * @param expression The [OrExpr] to process.
	 * @throws XQueryException The dreaded XQueryException.
	 * @return void
	 */
	public void visit( OrExpr expression) throws XQueryException {
		appendParenthesizedExpression( expression.getLeftHandSide());
		this.appendNL();
		// Same layout as visit(AndExpr), with "or " shifting the indent by 3.
		this.indent( "or ");
		appendParenthesizedExpression( expression.getRightHandSide());
		this.rindent( "or ");
	}
	
	/** [G] OptionDecl
	 * 
	 * [A] OptionDecl
	 * 
	 * [ID] OptionDecl
	 * 
	 * <p>Process an [Option Declaration] expression.</p>
	 * 
	 * 	OptionDecl ::= "declare" "option" QName StringLiteral
	 * 
	 * @param expression The expression to process.
	 * @return void
	 * @throws XQueryException The trusty XQueryException. 
	 */
	public void visit( OptionDecl expression) throws XQueryException {
		b.append( "declare option ");
		b.append( expression.getName());
		b.append( ' ');
		printStringLiteral( expression.getValue(), b);
	}
	
	public void visit( Param expression) throws XQueryException {
		expression.getName().accept( this);
		Expression typeDeclaration = expression.getTypeDeclaration();
		if( typeDeclaration != null) {
			b.append( " as ");
			typeDeclaration.accept( this);
		}
	}

	public void visit( PathExpr expression) throws XQueryException {
		// Each step goes through the precedence check against its own parent.
		printParenthesizedExpressionList( expression.getSteps(), "/");
	}
	
	/** [G] PITest 
	 * 
	 * [A] PITest
	 * 
	 * [ID] PITest
	 * 
	 * <p>Handle a [Processing Instruction Expression].</p>
	 * 
	 * @param expression The [PITest Expression] to process.
	 * @throws XQueryException The [XQueryException].
	 * @return void
	 */
	public void visit( PITest expression) throws XQueryException {
		b.append( "processing-instruction");
		printLpar();
		String target = expression.getPITarget();
		if( target != null) {
			b.append( target);
		}
		printRpar();
	}
	
	/** [G] Pragma 
	 * 
	 * Pragma
	 * 
	 * [ID] Pragma
	 * 
	 * <p>Dispatch a [Pragma Expression].</p> 
	 * 
	 * @param expression The [Pragma Expression] to serialize.
	 * @return void
	 * @throws XQueryException The old trusty XQueryException.
	 */
	public void visit( Pragma expression) throws XQueryException {
		b.append( "(# ");
		this.visit( expression.getName());
		String content = expression.getContent();
		if( content != null ) {
			// A space separates name and content only when the content is non-empty. Null content
			// prints nothing.
			if( content.length() > 0 ) {
				b.append( ' ');
			}
			b.append( content );
		}
		b.append( "#)");
	}

	public void visit( Prolog expression) throws XQueryException {
		String sep = ";";
		if( expression.hasDeclarations()) {
			printExpressionList( expression.getDeclarations(), sep, true);
			// The separator goes between declarations and once more after the last, so every
			// declaration ends with ';'.
			b.append( sep);
			this.appendNL();
			// The blank line after the prolog is added only in pretty mode. Compact output gets
			// just the single space from appendNL.
			if( prettyPrint) this.appendNL();
		}
	}
	
	/** [G] QuantifiedExpr
	 * 
	 * [A] QuantifiedExpr
	 * 
	 * [ID] QuantifiedExpr
	 * 
	 * <p>Serialize a [Quantified Expression].</p>
	 * 
	 * @param expression The [Quantified Expression].
	 * @throws XQueryException The dreaded XQueryException.
	 * @return void
	 */
	public void visit( QuantifiedExpr expression) throws XQueryException {
		final int currIdent = this.indent;
		this.getCurrentIndent();
		String keyWord = null;
		switch( expression.getType()) {
		case QuantifiedExpr.SOME:
			keyWord = "some ";
			break;
		case QuantifiedExpr.EVERY:
			keyWord = "every ";
			break;
		default:
			assert( false);
			break;
		}
		this.indent( keyWord);
		printCommaExpressionList( expression.getVariables());
		this.rindent( keyWord);
		this.appendNL();
		this.indent( "satisfies ");
		appendParenthesizedExpression( expression.getSatisfiesExpression());
		this.rindent( "satisfies ");
		this.indent = currIdent;
	}

	public void visit( RangeExpr expression) throws XQueryException {
		appendParenthesizedExpression( expression.getLeftHandSide());
		b.append( " to ");
		appendParenthesizedExpression( expression.getRightHandSide());
	}
	
	/** [G] SchemaAttributeTest
	 * 
	 * [A] SchemaAttributeTest
	 * 
	 * [ID] SchemaAttributeTest
	 * 
	 * <p>Serialize the [Schema Attribute Test].</p>
	 * 
	 * @param expression The [SchemaAttributeTest] to process.
	 * @throws XQueryException The [XQueryException].
	 * @return void
	 */
	public void visit( SchemaAttributeTest expression) throws XQueryException{
		b.append( "schema-attribute");
		printLpar();
		expression.getAttributeName().accept( this);
		printRpar();
	}

	/** [G] SchemaElementTest
	 * 
	 * [A] SchemaElementTest
	 * 
	 * [ID] SchemaElementTest
	 * 
	 * <p/>Serialize a [Schema Element Test].</p>
	 * 
	 * @param expression The [SchemaElementTest] to process.
	 * @return void
	 * @throws XQueryException The [XQueryException].
	 */
	public void visit( SchemaElementTest expression) throws XQueryException {
		b.append( "schema-element");
		printLpar();
		expression.getElementName().accept( this);
		printRpar();
	}
	
	/** [G] SchemaImport
	 * 
	 * [A] SchemaImport
	 * 
	 * [ID] SchemaImport*
	 * 
	 * <p>Dispatch [Schema Import] to appropriate handling code.</p>
	 * 
	 * @param expression The Schema Import to be processed.
	 * @return void
	 * @throws XQueryException The [XQueryException]. 
	 */
	
	public void visit( SchemaImport expression) throws XQueryException {
		b.append( "import schema ");
		String prefix = expression.getPrefix();
		if( prefix != null ) {
			b.append( "namespace ");
			b.append( prefix );
			b.append( " = ");
		} else if( expression.isDefaultElementNamespace() ) {
			b.append( "default element namespace ");
		} 
		expression.getTargetNamespace().accept( this);
		if( expression.hasLocations() ) {
			b.append( " at ");
			ExpressionList locations = expression.getLocations(); 
			printCommaExpressionList( locations);
		}
	}
	
	/** [G] SequenceType
	 * 
	 * [A] SequenceType
	 * 
	 * [ID] SequenceType
	 * 
	 * <p>Serialize a [Sequence Type].</p>
	 * 
	 * @param expression The [Sequence Type] expression to process.
	 * @throws The dreaded XQueryException.
	 * @return @void
	 */
	public void visit( SequenceType expression) throws XQueryException {
		if( expression.isEmpty()) {
			b.append( "empty-sequence()");
		} else {
			expression.getItemType().accept( this);
			b.append( expression.getOccurrenceIndicatorAsString());
		}
	}

	/** [G] SingleType
	 * 
	 * [A] SingleType
	 * 
	 * [ID] SingleType 
	 * 
	 * <p>Handle a SingleType Expression.</p> 
	 * 
	 * @param expression The [SingleType Expression] to process.
	 * @throws XQueryException The dreaded XQueryException.
	 * @return void
	 */
	public void visit( SingleType expression) throws XQueryException {
		expression.getAtomicType().accept( this);
		if( expression.isZeroOrOne()) {
			b.append( '?');
		}
	}

	/** [G] TextTest
	 * 
	 * [A] TextTest
	 * 
	 * [ID] TextTest
	 * 
	 * <p>Produces a [text()] expression output.</p>
	 * 
	 * @param expression The [TextTest Expression] expression to output.
	 * @return void
	 * @throws XQueryException The dreaded XQueryException.
	 */
	public void visit( TextTest expression) throws XQueryException {
		b.append( "text()");
	}
	
	/** [G] TreatExpr
	 * 
	 * [A] TreatExpr
	 *  
	 * [ID] TreatExpr
	 *  
	 * <p>Process a [Treat Expression].</p>
	 * 
	 * @param expression the expression to process.
	 * @throws XQueryException The dreaded XQueryException.
	 * @return void
	 */
	public void visit( TreatExpr expression) throws XQueryException{
		this.appendParenthesizedExpression( expression.getExpression());
		b.append( " treat as ");
		expression.getSequenceType().accept( this);
	}
	
	/** [G] TypeswitchExpr
	 * 
	 * [A] TypeswitchExpr
	 * 
	 * [ID] TypeswitchExpr
	 * 
	 * <p>Serialize the [Typeswitch Expression].</p> 
	 * 
	 * @param expression The expression to process.
	 * @throws XQueryException And its derivative, the XQueryException. 
	 * @return void
	 */
	public void visit( TypeswitchExpr expression) throws XQueryException {
		b.append( "typeswitch ");
		this.printLpar();
		expression.getTypeswitchExpression().accept( this);
		printRpar();
		// Case clauses and the default line indent two columns past the current indent. The
		// matching -2 at the end restores it.
		this.indent += 2;
		this.appendNL();
		printExpressionList( expression.getCaseClauses(), "", true);
		this.appendNL();
		this.indent( "default ");
		VarName defaultVarName = expression.getDefaultVarName();
		if( defaultVarName != null ) {
			b.append( ' ');
			defaultVarName.accept( this);
		}
		this.rindent( "default ");
		// The leading space separates "return" from "default" or from the variable.
		this.indent( " return ");
		appendParenthesizedExpression( expression.getDefaultReturnExpression());
		this.rindent( " return ");
		this.indent -= 2;
		
	}
	
	/** [G] UnaryExpr
	 * 
	 * [A] UnaryExpr
	 * 
	 * [ID] UnaryExpr
	 * 
	 * <p>Serialize an [Unary Expression].</p>
	 * 
	 * @param expression The [UnaryExpr] to process..
	 * @throws XQueryException The dreaded XQueryException. 
	 * @return void
	 */
	public void visit( UnaryExpr expression) throws XQueryException {
		b.append( expression.getOperatorAsString());
		appendParenthesizedExpression( expression.getExpression());
	}

	/** [G] UnionExpr
	 * 
	 * [A] UnionExpr
	 * 
	 * [ID] UnionExpr
	 * 
	 * <p>Handle a [UnionExpr] (Operator "|" and the word "union") as both operators have identical behavior.</p>
	 * 
	 * @param expression The [UnionExpr] to process.
	 * @throws XQueryException The [XQueryException].
	 * @return void
	 */
	public void visit( UnionExpr expression) throws XQueryException {
		this.appendParenthesizedExpression( expression.getLeftHandSide());
		b.append( " | ");
		this.appendParenthesizedExpression( expression.getRightHandSide());
	}

	public void visit( ValidateExpr expression) throws XQueryException {
		b.append( "validate ");
		b.append( expression.getValidationModeAsString());
		b.append( ' ');
		printBracedExpression( expression.getExpression());
	}

	public void visit( VarDecl decl) throws XQueryException {
		// Each type writes its own keyword and form. The assertions pin the parent kind each form
		// may appear under. An unknown type trips the assertion and writes nothing.
		switch( decl.getType()) {
		case VarDecl.PROLOG: {
			assert( decl.getParent() == null || decl.getParent().getExpressionKind() == Expression.PROLOG);
			b.append( "declare variable ");
			b.append( '$');
			this.appendVarDeclName( decl);
			b.append( ' ');
			if ( decl.hasTypeDeclaration()) {
				b.append( "as ");
				decl.getTypeDeclaration().accept( this);
				b.append( ' ');
			}
			if( decl.isExternal()) {
				b.append( "external");
			}
			if( decl.isExternal( true)) {
				b.append( "external ");
			}
			if( decl.getExpression() != null ) {
				b.append( ":= ");
				// Parenthesization of the initializing expression is measured against the
				// declaration's parent, not against the expression's own parent.
				this.appendParenthesizedExpression( decl.getExpression(), decl.getParent());
			}
			break;
		}
		case VarDecl.FOR: {
			assert( decl.getParent() == null || decl.getParent().getExpressionKind() == Expression.FLWOR_EXPR);
			b.append( "for ");
			b.append( '$');
			this.appendVarDeclName( decl);
			b.append( ' ');
			if ( decl.hasTypeDeclaration()) {
				b.append( "as ");
				decl.getTypeDeclaration().accept( this);
				b.append( ' ');
			}
			// The positional variable goes after the type and before "in".
			if ( decl.hasPositionalVar()) {
				decl.getPositionalVar().accept( this);
				b.append( ' ');
			}
			b.append( "in ");
			this.appendParenthesizedExpression( decl.getExpression(), decl.getParent());
			break;
		}
		case VarDecl.LET: {
			assert( decl.getParent() == null || decl.getParent().getExpressionKind() == Expression.FLWOR_EXPR);
			b.append( "let ");
			b.append( '$');
			this.appendVarDeclName( decl);
			b.append( ' ');
			if ( decl.hasTypeDeclaration()) {
				b.append( "as ");
				decl.getTypeDeclaration().accept( this);
				b.append( ' ');
			}
			b.append( ":= ");
			this.appendParenthesizedExpression( decl.getExpression(), decl.getParent());
			break;
		}
		case VarDecl.QUANTIFIED: {
			assert( decl.getParent() == null || decl.getParent().getExpressionKind() == Expression.QUANTIFIED_EXPR);
			b.append( '$');
			this.appendVarDeclName( decl);
			b.append( ' ');
			if ( decl.hasTypeDeclaration()) {
				b.append( "as ");
				decl.getTypeDeclaration().accept( this);
				b.append( ' ');
			}
			b.append( "in ");
			this.appendParenthesizedExpression( decl.getExpression(), decl.getParent());
			break;
		}
		case VarDecl.TYPESWITCH: 
		case VarDecl.PARAM: {
			// Types 2304 and 2306 print a readable marker with the type name instead of
			// declaration syntax.
			b.append( "Dummy variable declaration of ");
			b.append( decl.getTypeAsString());
			b.append( " $");
			this.appendVarDeclName( decl);
			break;
		}
		case VarDecl.POSITIONAL: {
			assert( decl.getParent() == null || decl.getParent().getExpressionKind() == Expression.VAR_DECL || decl.getParent().getExpressionKind() == Expression.WINDOW_CLAUSE);
			b.append( "at ");
			b.append( '$');
			this.appendVarDeclName( decl);
			break;
		}
		case VarDecl.TRANSFORM: {
			assert( decl.getParent() == null || decl.getParent().getExpressionKind() == Expression.TRANSFORM_EXPR);
			b.append( '$');
			this.appendVarDeclName( decl);
			b.append( ":= ");
			this.appendParenthesizedExpression( decl.getExpression(), decl.getParent());
			break;
		}
		case VarDecl.WINDOW: {
			b.append( '$');
			this.appendVarDeclName( decl);
			b.append( ' ');
			if ( decl.hasTypeDeclaration()) {
				b.append( "as ");
				decl.getTypeDeclaration().accept( this);
				b.append( ' ');
			}
			b.append( "in ");
			this.appendParenthesizedExpression( decl.getExpression(), decl.getParent());
			break;
		}
		case VarDecl.WINDOW_CONDITION: {
			assert( decl.getParent() == null || decl.getParent().getExpressionKind() == Expression.WINDOW_CLAUSE);
			b.append( '$');
			this.appendVarDeclName( decl);
			break;
		}
		default: {
			assert( false);
			break;
		}
		}
	}
	
	private void appendVarDeclName( VarDecl decl) throws XQueryException {
		decl.getName().accept( this);
		if( printDebugInformation) {
			QName originalName = decl.getOriginalName();
			if( originalName == null) {
				b.append( "(:originalName=null:)");
			} else {
				b.append( "(:originalName=\"");
				originalName.accept( this);
				b.append( "\":)");
				
			}
		}
	}
	
	public void visit( VarName varName) throws XQueryException {
		b.append( '$');
		b.append( varName.getName());
	}
	
	public void visit( VersionDecl decl) throws XQueryException {
		b.append( "xquery version ");
		decl.getVersion().accept( this);
		b.append( ';');
	}

	/**
	 * Parentheses move the indent by one in both modes, so printLpar and printRpar must always
	 * come in pairs.
	 */
	private void printLpar() {
		b.append( '(');
		this.indent++;
	}

	private void printRpar() {
		b.append( ')');
		this.indent--;
	}
	
	private void printLbrace() throws XQueryException {
		b.append( '{');
	}

	private void printRbrace() throws XQueryException {
		b.append( '}');
	}

	private void printBracedExpression( Expression expr) throws XQueryException {
		printLbrace();
		if( expr != null) {
			expr.accept( this);
		}
		printRbrace();
	}
	
	private void printCommaExpressionList( ExpressionList list) throws XQueryException {
		printExpressionList( list, ",", true);
	}
	
	private void printCommaExpressionListNoNL( ExpressionList list) throws XQueryException {
		printExpressionList( list, ",", false);
	}
	
	private void printExpressionList( ExpressionList list, String separator, boolean nl) throws XQueryException {
		// A null list prints nothing.
		if( list == null) return;
		final int currIdent = indent;
		// Items after the first align with the column where the first began. The caller's indent
		// is restored afterwards.
		this.getCurrentIndent();
		int len = list.size();
		if( len > 0 ) {
			list.get( 0).accept( this);
			for( int ix = 1; ix < len; ix++) {
				// The separator comes before the line break, so broken lines end with ','.
				b.append( separator);
				if( nl) {
					this.appendNL();
				} else {
					b.append( ' ');
				}
				list.get( ix).accept( this);
			}
		}
		indent = currIdent;
	}

	private void printParenthesizedExpressionList( ExpressionList list, String separator) throws XQueryException {
		if( list == null) return;
		int len = list.size();
		if( len > 0 ) {
			this.appendParenthesizedExpression( list.get( 0));
			for( int ix = 1; ix < len; ix++) {
				b.append( separator);
				this.appendParenthesizedExpression( list.get( ix));
			}
		}
	}
	
	private void printPredicates( StepExpr expression) throws XQueryException {
		if( ! expression.hasPredicates()) return;
		ExpressionList predicates = expression.getPredicates(); 
		int len = predicates.size();
		for( int ix = 0; ix < len; ix++) {
			// Each predicate gets its own brackets, in list order.
			b.append( '[');
			predicates.get( ix).accept( this);
			b.append( ']');
		}
	}

	static void printStringLiteral( String value, FastStringBuffer b) {
		// value and b must not be null. An empty value prints as "".
		assert( value != null);
		assert( b != null);

		int len = value.length();
		char c = NO_CHAR;
		b.append( QUOTE );
		for( int ix = 0; ix < len; ix++) {
			c = value.charAt( ix);
			switch( c) {
			// The literal is always delimited by '"', so an embedded '"' is doubled: a"b becomes
			// "a""b".
			case QUOTE:
				b.append( QUOTE );
				b.append( QUOTE );
				break;
			// Entity references are expanded inside XQuery string literals. Escaping '&', '\'',
			// '<' and '>' keeps the text unchanged when it is read back.
			case '&':
				b.append( "&amp;");
				break;
			case '\'':
				b.append( "&apos;");
				break;
			case '<':
				b.append( "&lt;");
				break;
			case '>':
				b.append( "&gt;");
				break;
			default:
				b.append( c);
			}
		}
		b.append( QUOTE );
	}
	
	private void printCharacterContent( RequiredCharacters expression, char quotChar) {
		appendCharacterContent( b, expression.getCharacters(), quotChar);
	}
	
	/**
	 * Creates XQuery quoted character content.
	 * 
	 * @param b should not be <code>null</code>
	 * @param s
	 * @param quotChar <code>'\''</code> or <code>'"'</code> or {@link #NO_CHAR} 
	 */
	public static void appendCharacterContent( FastStringBuffer b, String s, char quotChar) {
		// s must not be null, since its length is read.
		assert( quotChar == '\'' || quotChar == '"' || quotChar == NO_CHAR);
		String quotEscape = quotChar == '\'' ? "&apos;" : "&quot;"; 
		int len = s.length();
		char c = NO_CHAR;
		for( int ix = 0; ix < len; ix++) {
			c = s.charAt( ix);
			// The active quote is tested before the switch. It is written as &apos; for '\'' and
			// as &quot; for '"'. With NO_CHAR, as used for element content, quote characters fall
			// through to the other rules.
			if( c == quotChar) {
				b.append( quotEscape);
			}  else switch( c ) {
			case '&':
				b.append( "&amp;");
				break;
			case '<':
				b.append( "&lt;");
				break;
			case '>':
				b.append( "&gt;");
				break;
			// A single brace would open an enclosed expression when the text is parsed again, so
			// braces are doubled: "a{b}" becomes "a{{b}}".
			case '{':
				b.append( "{{");
				break;
			case '}':
				b.append( "}}");
				break;
			default:
				b.append( c);
			}
		}
	}
	
	private void appendParenthesizedExpression( Expression expression) throws XQueryException {
		this.appendParenthesizedExpression( expression, expression.getParent());
	}
	
	/**
	 * Parentheses come from comparing the child's weight with the parent's own weight. A child
	 * whose weight is at most the parent's is wrapped; a heavier child is printed bare. A null
	 * parent or a child of weight 0 never gets parentheses. A parent of weight 0 never wraps
	 * anything, since every nonzero weight is larger. Example: a child of weight 4 under a parent
	 * of weight 7 prints as "(...)", while a child of weight 13 under that parent prints bare.
	 * Equal weights are wrapped too, so a child of the same fixed-weight kind as its parent always
	 * gets parentheses.
	 */
	private void appendParenthesizedExpression( Expression expression, Expression parent) throws XQueryException {
		if( parent == null) {
			expression.accept( this);
		} else {
			int weight = getPrecedenceWeight( expression, parent);
			if( weight == 0) {
				expression.accept( this);
			} else if( weight <= getPrecedenceWeight( parent, null)) {
				this.printLpar();
				expression.accept( this);
				this.printRpar();
			} else {
				expression.accept( this);
			}
		}
	}
	
	// Binding strength by expression kind; 0 means the expression never needs parentheses
	private int getPrecedenceWeight( Expression expression, Expression parent) {
		assert( expression != null);
		switch( expression.getExpressionKind()) {
		case Expression.ADDITIVE_EXPR:
			return 7;
		case Expression.AND_EXPR:
			return 4;
		case Expression.AXIS_STEP:
		case Expression.FILTER_EXPR:
			return 18;
		case Expression.CAST_EXPR:
			return 14;
		case Expression.CASTABLE_EXPR:
			return 13;
		case Expression.COMPARISON_EXPR:
			return 5;
		case Expression.FLWOR_EXPR:
		case Expression.IF_EXPR:
		case Expression.QUANTIFIED_EXPR:
		case Expression.TYPESWITCH_EXPR:
			return 2;
		case Expression.INSTANCEOF_EXPR:
			// Under a parent of kind 0 or 42 this kind takes the parent's weight. The comparison
			// in appendParenthesizedExpression then sees equal weights and always wraps it. Under
			// any other parent it weighs 11.
			if( parent != null) {
				switch( parent.getExpressionKind()) {
				case Expression.ADDITIVE_EXPR:
				case Expression.MULTIPLICATIVE_EXPR:
					return getPrecedenceWeight( parent, null);
				}
			}
			return 11;
		case Expression.INTERSECT_EXCEPT_EXPR:
			return 10;
		case Expression.MULTIPLICATIVE_EXPR:
			return 8;
		case Expression.OR_EXPR:
			return 3;
		case Expression.PATH_EXPR:
		case Expression.VALIDATE_EXPR:
			return 17;
		case Expression.RANGE_EXPR:
			return 6;
		case Expression.TREAT_EXPR:
			// Same rule as kind 36: under a parent of kind 0 or 42 it borrows the parent's weight
			// and is always wrapped. Elsewhere it weighs 12.
			if( parent != null) {
				switch( parent.getExpressionKind()) {
				case Expression.ADDITIVE_EXPR:
				case Expression.MULTIPLICATIVE_EXPR:
					return getPrecedenceWeight( parent, null);
				}
			}
			return 12;
		case Expression.UNARY_EXPR:
			return 15;
		case Expression.UNION_EXPR:
			return 9;
		default:
			return 0;
		}
	}
	
	/** [G] InsertExpr
	 * 
	 * [A] InsertExpr
	 * 
	 * [AB] InsertExpr
	 * 
	 * <p>Serialize an Insert Expression.</p> 
	 * 
	 * @param expression The [InsertExpr] to serialize.
	 * @throws XQueryException The dreaded [XQueryException].
	 * @return void
	 */
	public void visit( InsertExpr expression) throws XQueryException {
		b.append( "insert node ");
		expression.getSourceExpression().accept( this);
		b.append( ' ');
		b.append( expression.getInsertExprTargetChoiceAsString());
		b.append( ' ');
		expression.getTargetExpression().accept( this);
	}
	
	/** [G] DeleteExpr
	 * 
	 * [A] DeleteExpr
	 * 
	 * [AB] DeleteExpr
	 * 
	 * <p>Serialize a delete expression.</p> 
	 * 
	 * @param expression The [Delete Expression] to process.
	 * @throws XQueryException The dreaded [XQueryException].
	 * @return @void
	 */
	public void visit( DeleteExpr expression) throws XQueryException {
		b.append( "delete node ");
		expression.getTargetExpression().accept( this);
	}
	
	/** [G] RenameExpr
	 * 
	 * [A] RenameExpr
	 * 
	 * [AB] RenameExpr
	 * 
	 * <p>Serialize a rename expression.</p> 
	 * 
	 * @param expression The [RenameExpr] to serialize.
	 * @return void
	 * @throws The XQueryException. 
	 */
	public void visit( RenameExpr expression) throws XQueryException {
		b.append( "rename node ");
		expression.getTargetExpression().accept( this);
		b.append( " as ");
		expression.getNewNameExpression().accept( this);
	}
	
	/** [G] ReplaceExpr
	 * 	
	 * [A] ReplaceExpr
	 * 
	 * [AB] ReplaceExpr
	 * 
	 * <p>Serialize a ReplaceExpr operation.</p> 
	 * 
	 * @param expression The [ReplaceExpr] expression to serialize.
	 * @throws [XQueryException]
	 * @return void
	 */
	public void visit( ReplaceExpr expression) throws XQueryException {
		b.append( "replace ");
		if( expression.isValueOf()) {
			b.append( "value of ");
		}
		b.append( "node ");
		expression.getTargetExpression().accept( this);
		b.append( " with ");
		expression.getNewValueExpression().accept(this);
	}
	
	/** [G] TransformExpr
	 * 
	 * [A] TransformExpr
	 * 
	 * [AB] TransformExpr
	 * 
	 * <p>Process an [XQUery Update] [transform expression].</p> 
	 * 
	 * @param The [TransformExpr] to be serialized.
	 * @throws XQueryException The dreaded XQueryException.
	 * @return @void
	 */
	public void visit( TransformExpr expression) throws XQueryException {
		final int currIndent = this.indent;
		// The copy, modify and return parts align from the column where "copy" starts. The saved
		// indent is restored afterwards.
		getCurrentIndent();
		this.indent( "copy ");
		printCommaExpressionList( expression.getVariables());
		this.rindent( "copy ");
		this.indent( " modify ");
		expression.getModifyExpression().accept( this);
		this.rindent( " modify "); 
		this.indent( " return ");
		expression.getReturnExpression().accept( this);
		this.rindent( " return ");
		this.indent = currIndent;
	}
	
	/** [G] RevalidationDecl
	 * 
	 * RevalidationDecl
	 * 
	 * [AB] RevalidationDecl
	 * 
	 * <p>Process a [Revalidation]expression.</p> 
	 * 
	 * @param expression The expression to process.
	 * @throws The dreaded XQueryException.
	 * @return @void
	 */
	public void visit( RevalidationDecl expression) throws XQueryException {
		b.append( "declare revalidation ");
		b.append( expression.getModeAsString());
	}
	
	/** [G] WindowClause
	 * 
	 * WindowClause
	 * 
	 * [AB] WindowClause
	 * 
	 * <p>Process the WindowClause.</p> 
	 * 
	 * @param expression
	 * @throws XQueryException
	 */
	public void visit( WindowClause expression) throws XQueryException {
		
		final int currIdent = this.indent;
		// Lines inside the clause indent from the column where "for" begins. The caller's indent
		// is restored at the end.
		getCurrentIndent();		
		b.append( "for ");
		switch( expression.getWindowType()) {
		// Window type 0 prints "tumbling", 1 prints "sliding". Any other value trips the assertion
		// and prints neither word.
		case 0:
			b.append( "tumbling window "); 
			break;
		case 1:
			b.append( "sliding window "); 
			break;
		default:
			assert( false);
		}
		// The cast makes this call bind to visit(VarDecl). Without it, overload resolution would
		// pick this method again and recurse without end. The variable part is printed by
		// whichever VarDecl case matches the clause's type.
		visit(( VarDecl) expression);
		appendNL();
		// In pretty mode appendNL has already written the indent, and these two spaces set the
		// start line in from "for". In compact mode appendNL wrote a single space and nothing more
		// is added.
		if( prettyPrint) b.append( "  ");
		b.append( "start");
		if( expression.hasStartItem()) {
			b.append( " ");
			expression.getStartItem().accept( this);
		}
		if( expression.hasStartItemPosition()) {
			b.append( " ");
			expression.getStartItemPosition().accept( this);
		}
		if( expression.hasStartPreviousItem()) {
			b.append( " previous ");
			expression.getStartPreviousItem().accept( this);
		}
		if( expression.hasStartNextItem()) {
			b.append( " next ");
			expression.getStartNextItem().accept( this);
		}
		b.append( " when ");
		expression.getStartCondition().accept( this);
		if( expression.hasEndCondition()) {
			appendNL();
			// Same two-space step for the end line, added only in pretty mode.
			if( prettyPrint) b.append( "  "); 
			if( expression.isOnlyEnd()) {
				b.append( "only end");
			} else {
				b.append( "end");
			}
		}
		if( expression.hasEndItem()) {
			b.append( " ");
			expression.getEndItem().accept( this);
		}
		if( expression.hasEndItemPosition()) {
			b.append( " ");
			expression.getEndItemPosition().accept( this);
		}
		if( expression.hasEndPreviousItem()) {
			b.append( " previous ");
			expression.getEndPreviousItem().accept( this);
		}
		if( expression.hasEndNextItem()) {
			b.append( " next ");
			expression.getEndNextItem().accept( this);
		}
		if( expression.hasEndCondition()) {
			b.append( " when ");
			expression.getEndCondition().accept( this);
		}
		this.indent = currIdent;
		
	}
	
	
}
