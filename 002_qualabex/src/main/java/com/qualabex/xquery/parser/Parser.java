package com.qualabex.xquery.parser;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.Constants;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.expr.AdditiveExpr;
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
import com.qualabex.xquery.expr.DefaultExpressionList;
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
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InsertExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.KindTest;
import com.qualabex.xquery.expr.LibraryModule;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.Module;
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
import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A Parser instance is reusable: every string parse calls reset first and clears the tokenizer
 * when it ends, so nothing but the setLog, setLineAndColumnAnnotation and setXMLSpacePolicy
 * settings carries from one parse to the next, and reset overwrites the space policy anyway.
 */
public class Parser
{
	/**
	 * Shared by all instances; the input text is logged only when this logger is loggable and the
	 * instance's log flag is also on.
	 */
	private static Logger logger = LogManager.getInstance().comEllefenXquery;
	/**
	 * Placed between the log heading and the query text so that the query starts on its own line
	 * in the log.
	 */
	private static String eol = System.getProperty("line.separator");

    /**
     * Gates only the logging of the input text in parse, parseMainModule and parseLibraryModule;
     * parsing itself does not depend on it.
     */
    private boolean log = true;

	/**
	 * When false, finalizeExpression leaves the line and column of every node unset, but it still
	 * records the ordering mode.
	 */
	private boolean annotateWithLineAndColumn = true;
	/**
	 * Holds XQuery10AndUp or XQuery11AndUp. Each parse starts at XQuery11AndUp, only a version
	 * declaration changes it, and the 1.1-only constructs check it.
	 */
	private int version = 1;
	/**
	 * Passed into every ParseException. The query entry points set it to null;
	 * parseLibraryModule(String, String) sets it for the duration of its call and clears it in its
	 * finally block.
	 */
	private String locationURI;
	/**
	 * The one token source for the whole instance; look-ahead works by reading a token and handing
	 * it back with pushBack, so every optional match that fails must restore exactly what it read.
	 */
	private Tokenizer tokenizer = new Tokenizer(3);
	private ExpressionList allPragmas;
	/**
	 * Read by parseDirElemConstructor to drop boundary whitespace; reset sets it from
	 * DefaultBoundarySpacePolicy, and a boundary-space declaration overwrites it for the rest of
	 * the parse.
	 */
	private boolean stripBoundarySpace;
	/**
	 * Stamped onto every node by finalizeExpression. An ordering declaration changes it for the
	 * rest of the parse, and ordered{} or unordered{} change it only while their body is parsed.
	 */
	private int orderingMode;

	/**
	 * The only version strings parseOptionalVersionDecl accepts; they are compared exactly against
	 * the declaration's literal, so "1.00" is rejected.
	 */
	public static final String XQUERY_VERSION_10 = "1.0";
	public static final String XQUERY_VERSION_11 = "1.1";
	public static final String DefaultLanguageVersion = XQUERY_VERSION_11;

	/**
	 * Ordered so that version checks can use < and >=: 1.1-only constructs test version <
	 * XQuery11AndUp and fail only when a declaration asked for "1.0".
	 */
	private static final int XQuery10AndUp = 0;
	private static final int XQuery11AndUp = 1;

	/**
	 * Also passed unchanged to BoundarySpaceDecl and ConstructionDecl, so the same two values mean
	 * preserve and strip in both declarations.
	 */
	public static final int PRESERVE = 2000;
	public static final int STRIP = 2001;

	public static final int DefaultBoundarySpacePolicy = STRIP;

	/**
	 * Used for orderingMode and passed to OrderingModeDecl; the ordered and unordered enclosed
	 * expressions switch between these two values.
	 */
	public static final int ORDERED = 2210;
	public static final int UNORDERED = 2211;

	public static final int DefaultOrderingMode = ORDERED;

	public static boolean isValidNCName(CharSequence ncName)
	{
		// Delegates to the tokenizer's static check, so callers validate names with the same rule
		// the parser uses for NCName tokens.
		return Tokenizer.isValidNCName(ncName);
	}

	// Create and tokenize
	private void reset(String query) throws XQueryException
	{
		// State left by the previous parse is cleared first, so a version, ordering or
		// boundary-space declaration in one query never affects the next; each parse starts as
		// 1.1, ordered and stripping.
		allPragmas = null;
		version = XQuery11AndUp;
		orderingMode = DefaultOrderingMode;
		setXMLSpacePolicy(DefaultBoundarySpacePolicy);

		// Get tokens.
		if (query == null || query.length() == 0)
			throw new ParseException("P0002", locationURI, 0, 0);

		// locationURI must already be set by the caller, since tokenize receives it for the
		// positions and errors it reports.
		tokenizer.tokenize(locationURI, query);

		// Make sure that the query is not empty.
		Tokenizer.Token t = tokenizer.nextToken();
		// A non-empty string that still yields no token is rejected here with the same P0002 used
		// above for null or empty input.
		if (t.kind == Tokenizer.EOF)  // EOF
			throw new ParseException("P0002", locationURI, t);
		// The probe token goes back, so the first parse step sees the stream untouched.
		tokenizer.pushBack(t);
	}

    /**
     * Set whether to log modules
     * @param enable true to enable, false otherwise
     */
    public void setLog(boolean enable)
    {
        log = enable;
    }    
    
	/**
	 * Decide whether to annotate the AST with line and column info.  By
	 * default we do.
	 *
	 * @param enable true to enable, false otherwise.
	 */

	public void setLineAndColumnAnnotation(boolean enable)
	{
		annotateWithLineAndColumn = enable;
	}

	/**
	 * Handling of insignificant spaces. When they should be preserved or stripped.
	 *
	 * @param policy either Preserve or Strip.
	 */

	public void setXMLSpacePolicy(int policy)
	{
		// The assert runs only when assertions are enabled; otherwise any value other than STRIP
		// is treated as preserve, because only STRIP sets the flag.
		assert policy == PRESERVE || policy == STRIP;
		stripBoundarySpace = policy == STRIP;
	}

	/**
	 * Parse the given character input stream as a library module or a query.
	 *
	 * @param is the input stream to parse.  Its encoding will be detected.
	 * @return the MainModule or LibraryModule that was parsed.
	 * @throws XQueryException the parse failed.
	 */

	public Module parse(InputStream is) throws XQueryException
	{
		// The whole stream is read and decoded into one String before parsing. A null stream
		// yields null here, which reset rejects.
		String s = readExpressionString(null, is);
		return parse(s);
	}

	/**
	 * Parse the given character input stream as a library module or a query.
	 *
	 * @param reader the input stream to parse.
	 * @return the MainModule or LibraryModule that was parsed.
	 * @throws XQueryException the parse failed.
	 */

	public Module parse(Reader reader) throws XQueryException
	{
		// The reader is drained into one String; no encoding detection happens because the reader
		// already yields characters.
		String s = readExpressionString(null, reader);
		return parse(s);
	}

	/**
	 * Parse the given string as a library module or a query.
	 *
	 * @param query the expression to parse
	 * @return the MainModule or LibraryModule that was parsed.
	 * @throws XQueryException the parse failed.
	 */

	public Module parse(String query) throws XQueryException
	{
		// Query parses carry no location URI, so errors from them are not attributed to a module
		// document.
		locationURI = null;
		try
		{
			reset(query);
			
			// A version declaration precedes both module kinds, so it is read once here and handed
			// to whichever module parser runs; those parsers try to read one only when given null.
			VersionDecl versionDecl = parseOptionalVersionDecl();

			// Try a library module first.
			Module module = null;
			// A library module is chosen only on the two-token sequence 'module' 'namespace'.
			// 'module' alone can begin a main module's body, for example the path module/x, so in
			// that case the token goes back.
			Tokenizer.Token moduleToken = optionalKeyword("module");
			if (moduleToken != null)
			{
				// The 'module' token is kept while further tokens are read and is pushed back
				// later, so a non-volatile copy is taken first.
				moduleToken = moduleToken.nonVolatile();
				Tokenizer.Token namespaceToken = optionalKeyword("namespace");
				if (namespaceToken != null)
				{
					if (logger.isLoggable() && log)
						logger.log("Parser", "parse", "Library to parse:" +eol +query);
					// Pushed back in reverse order so that 'module' comes out first again;
					// parseModuleDecl then reads both words itself.
					tokenizer.pushBack(namespaceToken);
					tokenizer.pushBack(moduleToken);
					
					module = parseLibraryModule(versionDecl);
				}
				else
					tokenizer.pushBack(moduleToken);
			}

			// Reached both when no 'module' started the input and when 'module' was not followed
			// by 'namespace'.
			if (module == null)
			{
				if (logger.isLoggable() && log)
					logger.log("Parser", "parse", "Query to parse:" +eol +query);
				module = parseMainModule(versionDecl);
			}

			assert module != null;
			return module;
		}
		finally
		{
			// Runs on success and on any exception, so a failed parse leaves no pending or
			// pushed-back tokens behind for the next call.
			tokenizer.clear();
		}
	}

    /**
     * Parse the given character input stream as a query.
     *
     * @param is the input stream to parse.  Its encoding will be detected.
     * @return the parsed MainModule
     * @throws XQueryException the parse failed.
     */

    public MainModule parseMainModule(InputStream is) throws XQueryException
    {
        String s = readExpressionString(null, is);
        return parseMainModule(s);
	}

	/**
	 * Parse the given character input stream as a query.
	 *
	 * @param reader the input stream to parse.
	 * @return the parsed MainModule
	 * @throws XQueryException the parse failed.
	 */

	public MainModule parseMainModule(Reader reader) throws XQueryException
	{
		String s = readExpressionString(null, reader);
		return parseMainModule(s);
	}

    /**
     * Parse the given string as a query.
     *
     * @param query the expression to parse
     * @return the parsed MainModule
     * @throws XQueryException the parse failed.
     */

    public MainModule parseMainModule(String query) throws XQueryException
    {
        // Logged before reset, so the text is recorded even when it is empty and is then rejected.
        if (logger.isLoggable() && log)
            logger.log("Parser", "parseMainModule", "Query to parse:" +eol +query);

        locationURI = null;
        try
        {
            reset(query);

            // The cast selects the private overload; passing null makes that overload look for a
            // version declaration itself.
            MainModule module = parseMainModule((VersionDecl) null);
            assert module != null;
            return module;
        }
        finally
        {
            tokenizer.clear();
        }
    }

	// VersionDecl? Prolog? Expr
	private MainModule parseMainModule(VersionDecl versionDecl) throws XQueryException
	{
		Expression startExpr = null;

		// VersionDecl? Prolog? Expr
		if (versionDecl == null)
			versionDecl = parseOptionalVersionDecl();
		// startExpr ends up as the first part present, in the order version declaration, prolog,
		// query body, and the module is positioned there. With no version declaration and no
		// prolog, the module takes the query body's position.
		startExpr = startExpr != null? startExpr : versionDecl;  // for annotation

		Prolog prolog = parseOptionalProlog();
		startExpr = startExpr != null? startExpr : prolog;  // for annotation

		// The query body is required: parseExpr throws when no expression can start here, so
		// queryBody is never null below.
		Expression queryBody = parseExpr();
		startExpr = startExpr != null ? startExpr : queryBody;

		// Make sure we reached the end.
		Tokenizer.Token beyondToken = tokenizer.nextToken();

		// Any token after a complete body is an error; the checks below only make the message more
		// specific before P0018 is thrown.
		if (beyondToken.kind != Tokenizer.EOF)  // EOF
		{
			String hint = "";

			// A misspelled declaration often parses as a lone child step. For `declare $x := 1;
			// $x`, the prolog parsers reject the declaration, 'declare' becomes the name test
			// body, and '$' is left over. detectInvalidPrologDecl then throws an error expecting
			// "variable $".
			String image = detectNCName(queryBody);
			if (image != null)
			{
				// A malformed prolog declaration was parsed as a name step.
				detectInvalidPrologDecl(image, beyondToken);
				// The identity comparison works because the name's local part and the literal are
				// the same interned String. A body that is the single name 'return', as left by a
				// FLWOR missing its 'for' or 'let' clause, gets a hint added to the message.
				if (image == "return")
					hint = XQXMLMessage.Messages.getMessageWithoutPrefix("P0031",
						new String[]{Expression.getExpressionDescription(
							Expression.MAIN_MODULE, false), image});
			}

			// The hint is prefixed with a space only when it is non-empty, so the message reads
			// the same with or without one.
			throw new ParseException("P0018", locationURI, beyondToken,
				new String[]{beyondToken.getErrorImage(), hint.length() == 0?
					hint : ' ' + hint});
		}

		MainModule module = new MainModule(versionDecl, prolog, queryBody);
		assert startExpr != null;
		finalizeExpression(module, startExpr.getLineNumber(),
				startExpr.getColumnNumber());
		module.setPragmas(allPragmas);
		return module;
	}

	// Parse a library module.
	public LibraryModule parseLibraryModule(String locationURI, InputStream is)
		throws XQueryException
	{
		// Same flow as the reader overload, but the stream's character encoding is detected first;
		// the location URI is carried into read errors.
		String s = readExpressionString(locationURI, is);
		return parseLibraryModule(locationURI, s);
	}

	/**
	 * Parse the given character input stream as a library module.
	 *
	 * @param locationURI the URI corresponding to the document that is being
	 *                    parsed.
	 * @param reader the input stream to parse.
	 * @return the parsed LibraryModule
	 * @throws XQueryException the parse failed.
	 */

	public LibraryModule parseLibraryModule(String locationURI, Reader reader)
		throws XQueryException
	{
		String s = readExpressionString(locationURI, reader);
		return parseLibraryModule(locationURI, s);
	}

	/**
	 * Parse the given string as a library module.
	 *
	 * @param locationURI the URI corresponding to the document that is being
	 *                    parsed.
	 * @param query the expression to parse.
	 * @return the parsed LibraryModule
	 * @throws XQueryException the parse failed.
	 */

	public LibraryModule parseLibraryModule(String locationURI, String query)
		throws XQueryException
	{
		if (logger.isLoggable() && log)
			logger.log("Parser", "parseLibraryModule", "Module to parse (location: "
				+locationURI +"):" +eol +query);

		// Set for the duration of this call only, so every ParseException raised while parsing
		// this module carries the module's location; the finally block clears it.
		this.locationURI = locationURI;
		try
		{
			reset(query);

			// null means the private overload reads the optional version declaration itself.
			LibraryModule module = parseLibraryModule(null);
			assert module != null;
			return module;
		}
		finally
		{
			this.locationURI = null;
			tokenizer.clear();
		}
	}

	// VersionDecl? ModuleDecl Prolog?
	private LibraryModule parseLibraryModule(VersionDecl versionDecl)
		throws XQueryException
	{
		Expression startExpr = null;

		// VersionDecl? ModuleDecl Prolog?
		if (versionDecl == null)
			versionDecl = parseOptionalVersionDecl();
		startExpr = startExpr != null? startExpr : versionDecl;  // for annotation

		// Unlike a main module, a library module must have the module declaration; parseModuleDecl
		// throws when 'module' does not come first.
		ModuleDecl moduleDecl = parseModuleDecl();
		startExpr = startExpr != null? startExpr : moduleDecl;  // for annotation

		// A library module has no query body, so nothing but EOF may follow the prolog.
		Prolog prolog = parseOptionalProlog();

		// Make sure we reached the end.
		Tokenizer.Token t = tokenizer.nextToken();
		if (t.kind != Tokenizer.EOF)  // EOF
		{
			// A stable copy is taken because one more token is read below to pick a more specific
			// message.
			t = t.nonVolatile();
			Tokenizer.Token beyondToken = tokenizer.nextToken();
			if (beyondToken != null)
				detectInvalidPrologDecl(t.image, beyondToken);

			throw new ParseException("P0028", locationURI, t,
				t.getErrorImage());
		}

		LibraryModule module = new LibraryModule(versionDecl, moduleDecl, prolog);
		assert startExpr != null;
		finalizeExpression(module, startExpr.getLineNumber(),
				startExpr.getColumnNumber());
		module.setPragmas(allPragmas);
		return module;
	}

	// StringLiteral
	private Literal parseStringLiteral() throws XQueryException
	{
		// Reads a required string literal token and wraps it; any other token kind raises the
		// standard expected-token error.
		return parseStringLiteral(requiredToken(Tokenizer.STRING_LITERAL));
	}

	// StringLiteral parsed separately.
	private Literal parseStringLiteral(Tokenizer.Token t)
		throws XQueryException
	{
		assert t != null && t.kind == Tokenizer.STRING_LITERAL;
		// The literal keeps both the token's image and its unparsed image, so later code can use
		// either form.
		Literal literal = new Literal(Literal.STRING,
				t.image, t.unparsedImage);
		finalizeExpression(literal, t);
		return literal;
	}

	// URILiteral parsed separately.
	private Literal parseURILiteral(Tokenizer.Token t)
		throws XQueryException
	{
		assert t != null && t.kind == Tokenizer.STRING_LITERAL;
		// A URI literal starts as a string literal and is then normalized. Leading spaces are
		// removed, every run of whitespace is collapsed to one space, and a final space is
		// removed. For "  a \t b  " this yields "a b".
		Literal literal = new Literal(Literal.STRING,
				t.image, t.unparsedImage);

		// Trim leading and trailing space characters and collapse whitespace.
		String uri = literal.getCharacters();
		// The literal is updated only when normalization changed something, so unchanged URIs keep
		// the text the literal was built with.
		boolean changed = false;
		// Remove leading spaces.
		while (uri.length() > 0 && uri.charAt(0) == ' ')
		{
			// Only ' ' is removed here. Other whitespace characters are handled by the collapsing
			// loop below.
			uri = uri.substring(1);
			changed = true;
		}
		// Reduce whitespace.
		for (int ix = 0, len = uri.length(); ix < len; ix++)
		{
			char c = uri.charAt(ix);
			if (Tokenizer.isWhitespace(c))
			{
				// Leave one space
				int beginIndex = ix;
				int endIndex;
				for (endIndex = ix; endIndex + 1 < len; endIndex++)
				if (!Tokenizer.isWhitespace(uri.charAt(endIndex + 1)))
					break;

				uri = uri.substring(0, beginIndex) +' ' +uri.substring(endIndex + 1,
						len);
				// After the splice, ix points at the single space; the loop's ix++ then continues
				// with the first character after the run, and len is refreshed because the string
				// got shorter.
				ix = beginIndex;
				len = uri.length();
				changed = true;
			}
		}
		// Remove tail spaces
		if (uri.length() > 0 && uri.charAt(uri.length() - 1) == ' ')
		{
			// The collapsing loop leaves at most one trailing space, so removing one character is
			// enough.
			uri = uri.substring(0, uri.length() - 1);
			changed = true;
		}
		if (changed)
			literal.setCharacters(uri);

		finalizeExpression(literal, t);
		return literal;
	}

	// URILiteral
	private Literal parseURILiteral() throws XQueryException
	{
		// Used wherever the grammar needs a URI; the token must be a string literal, which is then
		// normalized by the overload above.
		return parseURILiteral(requiredToken(Tokenizer.STRING_LITERAL));
	}

	// 'module' 'namespace' NCName '=' URILiteral
	private ModuleDecl parseModuleDecl() throws XQueryException
	{
		// 'module'
		Tokenizer.Token t = requiredKeyword("module");
		// The declaration is positioned at the 'module' keyword, so the position is captured
		// before t is reused for later tokens.
		int beginLine = t.beginLine, beginColumn = t.beginColumn;  // for annotation

		// 'namespace'
		requiredKeyword("namespace");

		// NCName
		t = requiredToken(Tokenizer.NCNAME);
		// Only an unprefixed NCName is accepted as the module prefix; a QName token raises the
		// expected-token error.
		String prefix = t.image;
		// '='
		requiredToken(Tokenizer.EQ);

		// URILiteral
		Literal uri = parseURILiteral();

		// ';'
		requiredToken(Tokenizer.SEMICOLON);

		ModuleDecl moduleDecl = new ModuleDecl(prefix, uri);
		finalizeExpression(moduleDecl, beginLine, beginColumn);
		return moduleDecl;
	}

	// ('xquery' 'version' (StringLiteral and EncodingDecl?) ';')?
	private VersionDecl parseOptionalVersionDecl() throws XQueryException
	{
		// 'xquery' alone is not a declaration: if 'version' does not follow, the token is pushed
		// back at the end, so a query can begin with a step named xquery.
		Tokenizer.Token t = optionalKeyword("xquery");
		if(t != null)
		{
			// Kept across the reads below and possibly pushed back, so a stable copy is taken.
			t = t.nonVolatile();
			int beginLine = t.beginLine, beginColumn = t.beginColumn;  // for annotation

			if(optionalKeyword("version") != null)
			{
				// StringLiteral
				Literal l = parseStringLiteral();
				String parsedVersion = l.getCharacters();

				// The version field is set as soon as the literal is read, so every later 1.1
				// check in this parse, prolog included, sees it; "1.0" turns those constructs into
				// P0034 errors.
				if(XQUERY_VERSION_10.equals(parsedVersion))
					version = XQuery10AndUp;
				else
				if(XQUERY_VERSION_11.equals(parsedVersion))
					version = XQuery11AndUp;
				else
				{
                    // The error lists both accepted versions, newest first, next to the rejected
                    // text.
                    Object[] args = new Object[] {parsedVersion,
                        XQUERY_VERSION_11 + ", " + XQUERY_VERSION_10};
					throw new ParseException("P0022", locationURI, "err:XQST0031", t, args);
				}

				// (EncodingDecl?)
				if(optionalKeyword("encoding") != null)
					parseStringLiteral();

				// ';'
				requiredToken(Tokenizer.SEMICOLON);

				VersionDecl v = new VersionDecl(l);
				finalizeExpression(v, beginLine, beginColumn);
				return v;
			}
			// Reached only when 'xquery' was not followed by 'version'; nothing else has been
			// consumed, so pushing back 'xquery' restores the stream.
			tokenizer.pushBack(t);
		}

		return null;
	}

	// Prolog := ((DefaultNamespaceDecl | Setter | NamespaceDecl | Import) Separator)*
	//           ((VarDecl | FunctionDecl | OptionDecl) Separator)*
	// Separator := ;
	private Prolog parseOptionalProlog() throws XQueryException
	{
		ExpressionList declarations = null;

		Expression decl = null;
		// The prolog has two stages: setters, namespace declarations and imports (stage 1) must
		// come before variable, function and option declarations (stage 2). For `declare variable
		// $x := 1; declare namespace p = "u";` the second declaration has stage 1 while the
		// current stage is 2, so P0024 is thrown at it.
		int currentPrologStage = 1;
		int parsedPrologStage = 0;
		while(true)
		{
			// Each attempt restores the tokens it read when it does not match, so the next attempt
			// sees 'declare' or 'import' again; setters are tried first because they also start
			// with 'declare'.
			parsedPrologStage = 1;
			// Setter or NamespaceDecl or Import
			decl = parseOptionalSetter();

			if(decl == null)
				decl = parseOptionalImportOrNamespace();

			// VarDecl or FunctionDecl or OptionDecl.
			if(decl == null)
			{
				parsedPrologStage = 2;
				decl = parseOptionalVarFunctionOptionDecl();
			}

			// The first token that starts no declaration ends the prolog and becomes the start of
			// the query body, or the EOF check in a library module.
			if(decl == null)
				break;

			// The stage may stay the same or rise from 1 to 2, but never fall back; the error
			// names the declaration that came too late.
			if(currentPrologStage > parsedPrologStage)
			{
				throw new ParseException("P0024", locationURI, decl.getLineNumber(),
						decl.getColumnNumber(), decl.getExpressionDescription());
			}
			currentPrologStage = parsedPrologStage;

			if(declarations == null)
				declarations = new DefaultExpressionList();
			declarations.add(decl);

			// ';'
			requiredToken(Tokenizer.SEMICOLON);
		}

		if(declarations != null)
		{
			// The prolog node takes the position of its first declaration; with no declarations,
			// null is returned so the module constructors receive no prolog.
			Prolog prolog = new Prolog(declarations);
			Expression firstDecl = declarations.get(0);
			finalizeExpression(prolog, firstDecl.getLineNumber(), firstDecl.getColumnNumber());
			return prolog;
		}

		return null;
	}

	// Reports a more specific error for a malformed 'declare' or 'import'.
	private void detectInvalidPrologDecl(String image, Tokenizer.Token beyondToken)
		throws XQueryException
	{
		// Called only after a parse has already failed. Each branch pushes back the offending
		// token and calls requiredKeyword with a whole phrase such as "variable $". No token image
		// equals such a phrase, so the call always throws P0003 naming the phrase as what was
		// expected. Branches that match nothing return normally and leave the caller's generic
		// error.
		if(image == "declare")
		{
		// For example, `declare $x ...` reports that "variable $" was expected.
		if(beyondToken.kind == Tokenizer.DOLLAR)  // '$'
		{
			tokenizer.pushBack(beyondToken);
			requiredKeyword("variable " + beyondToken.getErrorImage());
		}
		else
		if(beyondToken.kind == Tokenizer.NCNAME)  // NCName
		{
			// Identity comparisons suffice here, since token images and these literals are
			// compared throughout the parser as the same String instances.
			if(beyondToken.image == "element")
			{
				tokenizer.pushBack(beyondToken);
				requiredKeyword("default " + beyondToken.getErrorImage());
			}
			else
			if(beyondToken.image == "collation")
			{
				tokenizer.pushBack(beyondToken);
				requiredKeyword("default " + beyondToken.getErrorImage());
			}
			else
			if(beyondToken.image == "preserve")
			{
				tokenizer.pushBack(beyondToken);
				// 'preserve' can follow boundary-space, construction or copy-namespaces, so all
				// three phrases are offered, the last with its required inherit part.
				requiredKeyword(new String[]{"boundary-space " + beyondToken.getErrorImage(),
					"construction " + beyondToken.getErrorImage(),
					"copy-namespaces " + beyondToken.getErrorImage() +
                        ", (" + "inherit" + " | " + "no-inherit" + ")"});
			}
			else
			if(beyondToken.image == "strip")
			{
				tokenizer.pushBack(beyondToken);
				requiredKeyword(new String[]{"boundary-space " + beyondToken.getErrorImage(),
					"construction " + beyondToken.getErrorImage()});
			}
			else
			if(beyondToken.image == "ordered" || beyondToken.image == "unordered")
            {
                tokenizer.pushBack(beyondToken);
                requiredKeyword("ordering " + beyondToken.getErrorImage());
            }
            else
            if(beyondToken.image == "order")
            {
                tokenizer.pushBack(beyondToken);
                requiredKeyword("default " + beyondToken.getErrorImage());
            }
            else
            if(beyondToken.image == "inherit" || beyondToken.image == "no-inherit")
            {
                tokenizer.pushBack(beyondToken);
                // 'inherit' or 'no-inherit' without the copy-namespaces word and its first mode
                // gets a message showing the full form.
                requiredKeyword("copy-namespaces (preserve | no-preserve), " +
                    beyondToken.getErrorImage());
            }
        }
        else
        if(beyondToken.kind == Tokenizer.STRING_LITERAL)  // StringLiteral
		{
			tokenizer.pushBack(beyondToken);
			// A string literal right after 'declare' may belong to a default namespace, base-uri
			// or default collation declaration, so all three are listed.
			requiredKeyword(new String[]{"default (element | function) namespace " +
				beyondToken.getErrorImage(),
				"base-uri " + beyondToken.getErrorImage(),
				"default collation " + beyondToken.getErrorImage()});
		}
		else
		if(beyondToken.kind == Tokenizer.QNAME)  // QName
		{
			tokenizer.pushBack(beyondToken);
			// A QName after 'declare' is taken as an option declaration missing the word 'option'.
			requiredKeyword("option " + beyondToken.getErrorImage());
		}
		}
		else
		if(image == "import")
		{
			// 'import' followed by anything but 'schema' or 'module' reports both alternatives.
			tokenizer.pushBack(beyondToken);
			requiredKeyword(new String[]{"import schema", "import module"});
		}
	}

	// Setter := BoundarySpaceDecl | DefaultCollationDecl | BaseURIDecl |
	//           ConstructionDecl | OrderingModeDecl | EmptyOrderDecl |
	//           CopyNamespacesDecl | RevalidationDecl
	private Expression parseOptionalSetter() throws XQueryException
	{
		Expression decl = null;
		Tokenizer.Token t = null;

		// Every setter starts with 'declare'. If no setter keyword follows, startToken is pushed
		// back at the end, so the import and var/function parsers can read 'declare' again.
		Tokenizer.Token startToken = optionalKeyword("declare");
		if (startToken == null)
			return null;
		// A stable copy is needed because more tokens are read before it is used for the position
		// or pushed back.
		startToken = startToken.nonVolatile();

		// 'declare'
		if (optionalKeyword("boundary-space") != null)
		{
			// ('preserve' | 'strip')
			t = requiredKeyword(PreserveStrip);
			// The parser's own flag is set at once, so direct element constructors parsed later in
			// this parse strip or keep boundary whitespace as declared.
			int type = t.image == "preserve"? PRESERVE : STRIP;
			decl = new BoundarySpaceDecl(type);
			setXMLSpacePolicy(type);
		}
		else
		if (optionalKeyword("base-uri") != null)
		{
			// URILiteral
			Literal literal = parseURILiteral();
			decl = new BaseURIDecl(literal);
		}
		else
		if (optionalKeyword("construction") != null)
		{
			// ('preserve' | 'strip')
			t = requiredKeyword(PreserveStrip);
			int type = t.image == "preserve"? PRESERVE : STRIP;
			decl = new ConstructionDecl(type);
		}
		else
		// 'default' ...
		if ((t = optionalKeyword("default")) != null)
		{
			// 'declare default' also begins the default element and function namespace
			// declarations. When neither 'collation' nor 'order' follows, 'default' is pushed back
			// here and 'declare' at the end, in that order, so 'declare' is read first next time.
			Tokenizer.Token defaultToken = t.nonVolatile();
			if (optionalKeyword("collation") != null)
			{
				// URILiteral
				Literal literal = parseURILiteral();
				decl = new DefaultCollationDecl(literal);
			}
			else
			if(optionalKeyword("order") != null)
			{
				requiredKeyword("empty");
				t = requiredKeyword(EmptyOrders);
				// requiredKeyword only accepts 'greatest' or 'least', so any image other than
				// 'greatest' is 'least'.
				int emptyOrder = t.image == "greatest"? OrderSpec.GREATEST : OrderSpec.LEAST;
				decl = new EmptyOrderDecl(emptyOrder);
			}
			else
			tokenizer.pushBack(defaultToken);
		}
		else
		if (optionalKeyword("ordering") != null)
		{
			// ('ordered' | 'unordered')
			t = requiredKeyword(OrderedUnordered);
			int mode = t.image == "ordered"? ORDERED : UNORDERED;
			// The mode changes before finalizeExpression runs at the end, so the declaration node
			// itself and every node after it carry the declared mode.
			orderingMode = mode;
			decl = new OrderingModeDecl(mode);
		}
		else
		if (optionalKeyword("copy-namespaces") != null)
		{
			// ('preserve' | 'no-preserve')
			t = requiredKeyword(PreserveNoPreserve);
			// Both halves of the copy-namespaces declaration are required and must be separated by
			// a comma.
			boolean preserveMode = t.image == "preserve";
			// ','
			requiredToken(Tokenizer.COMMA);
			// ('inherit' | 'no-inherit')
			t = requiredKeyword(InheritNoInherit);
			boolean inheritMode = t.image == "inherit";

			decl = new CopyNamespacesDecl(preserveMode, inheritMode);
		}
		else
		if (optionalKeyword("revalidation") != null)
		{
			// ('strict' | 'lax' | 'skip')
			t = requiredKeyword(StrictLaxSkip);
			// Each of the three words maps to its own code passed to RevalidationDecl.
			if (t.image == "skip")
				decl = new RevalidationDecl(2202);
			else
			if (t.image == "strict")
				decl = new RevalidationDecl(2201);
			else
				decl = new RevalidationDecl(2200);
		}

		// Setters are positioned at their 'declare' token; when nothing matched, only 'declare'
		// still needs restoring, since each failed optional match restored its own token.
		if (decl != null)
			finalizeExpression(decl, startToken);
		else
			tokenizer.pushBack(startToken);
		return decl;
	}

	/**
	 * These keyword lists are matched by optionalKeyword and requiredKeyword through identity
	 * comparison with token images, and requiredKeyword quotes the list in its error message.
	 */
	private static final String[] PreserveNoPreserve =
	        new String[]{"preserve", "no-preserve"};
	private static final String[] InheritNoInherit =
	        new String[]{"inherit", "no-inherit"};
	private static final String[] PreserveStrip =
	        new String[]{"preserve", "strip"};
	private static final String[] OrderedUnordered =
	        new String[]{"ordered", "unordered"};
	private static final String[] ElementFunction =
	        new String[]{"element", "function"};
	/**
	 * Used only to build the error when 'declare default' is followed by neither 'element' nor
	 * 'function', so the message lists all three words that may follow.
	 */
	private static final String[] ElementFunctionCollation =
	        new String[]{"element", "function", "collation"};
	private static final String[] StrictLaxSkip =
	        new String[]{"strict", "lax", "skip"};
    private static final String[] EmptyOrders =
            new String[]{"greatest", "least"};
    private static final String[] Orders =
            new String[]{"ascending", "descending"};
	private static final String[] TumblingSliding =
			new String[]{"tumbling", "sliding"};

	// Import := SchemaImport | ModuleImport
	//			 'import' 'schema' ...
	//			 'import' 'module' ...
	//			 'declare' 'namespace' ...
	//			 'declare' 'default' ...
	private Expression parseOptionalImportOrNamespace() throws XQueryException
	{
		// Handles 'import schema', 'import module', 'declare namespace' and 'declare default
		// (element | function) namespace'. Whatever starts none of these is restored for the next
		// prolog parser.
		Expression decl = null;
		Tokenizer.Token t = null;

		Tokenizer.Token startToken = null;
		// When 'import' is followed by neither 'schema' nor 'module', decl stays null and the
		// 'import' token is pushed back below. The prolog then ends, and the leftover 'import' is
		// reported by detectInvalidPrologDecl.
		if ((startToken = optionalKeyword("import")) != null)
		{
		startToken = startToken.nonVolatile();
		// SchemaImport
		if (optionalKeyword("schema") != null)
		{
			String prefix = null;
			boolean defaultElementNamespace = false;
			// 'namespace'
			if (optionalKeyword("namespace") != null)
			{
				// NCName
				t = requiredToken(Tokenizer.NCNAME);
				prefix = t.image;
				// '='
				requiredToken(Tokenizer.EQ);
			}
			else
			// 'default'
			if (optionalKeyword("default") != null)
			{
				// 'element'
				requiredKeyword("element");
				// 'namespace'
				requiredKeyword("namespace");
				defaultElementNamespace = true;
			}

			// The target namespace is required in all three forms and is normalized as a URI
			// literal.
			Literal targetNamespace = parseURILiteral();

			// ('at' URILiteral (',' URILiteral)*)?
			ExpressionList locations = null;
			// Location hints are optional. locations stays null without 'at'; with 'at' it holds
			// one or more normalized URI literals separated by commas.
			if (optionalKeyword("at") != null)
			{
				locations = new DefaultExpressionList();
				do
				{
					Literal location = parseURILiteral();
					locations.add(location);
				} while (optionalToken(Tokenizer.COMMA) != null);
			}

			decl = new SchemaImport(prefix, targetNamespace, locations,
					defaultElementNamespace);
		} // 'import' 'module' ...
		else
		if (optionalKeyword("module") != null)
		{
			String prefix = null;

			// 'namespace' NCName '='
			if (optionalKeyword("namespace") != null)
			{
				// NCName
				t = requiredToken(Tokenizer.NCNAME);
				prefix = t.image;
				requiredToken(Tokenizer.EQ);
			}

			// The module import's target namespace is required; the optional prefix binding came
			// before it.
			Literal targetNamespace = parseURILiteral();

			// ('at' URILiteral (',' URILiteral)*)?
			ExpressionList locations = null;
			if (optionalKeyword("at") != null)
			{
				locations = new DefaultExpressionList();
				do
				{
					Literal location = parseURILiteral();
					locations.add(location);
				} while (optionalToken(Tokenizer.COMMA) != null);
			}

			decl = new ModuleImport(prefix, targetNamespace, locations);
		}
		}
		else
		// 'declare' 'namespace' ... | 'declare' 'default' ...
		if ((startToken = optionalKeyword("declare")) != null)
		{
		startToken = startToken.nonVolatile();
		if (optionalKeyword("namespace") != null)
		{
			// NCName
			t = requiredToken(Tokenizer.NCNAME);
			String prefix = t.image;

			// '='
			requiredToken(Tokenizer.EQ);
			// URILiteral
			Literal uri = parseURILiteral();
			// Intern.
			uri.setCharacters(Constants.internNamespaceUri(uri.getCharacters()));

			decl = new NamespaceDecl(prefix, uri);
		}
		else
		// 'default'
		if (optionalKeyword("default") != null)
		{
			// ('element' | 'function')
			t = optionalKeyword(ElementFunction);
			// When neither 'element' nor 'function' follows, requiredKeyword reports an error
			// listing 'element', 'function' and 'collation'. 'declare default collation' was
			// already taken by the setter parser, which runs first.
			if (t == null)
				requiredKeyword(ElementFunctionCollation);
			int type = t.image == "element"? DefaultNamespaceDecl.ELEMENT : DefaultNamespaceDecl.FUNCTION;

			// 'namespace'
			requiredKeyword("namespace");
			// URILiteral
			Literal uri = parseURILiteral();
			uri.setCharacters(Constants.internNamespaceUri(uri.getCharacters()));
			decl = new DefaultNamespaceDecl(type, uri);
		}
		}

		// Declarations are positioned at their first keyword. startToken is null only when neither
		// 'import' nor 'declare' was read, and then there is nothing to restore.
		if (decl != null)
			finalizeExpression(decl, startToken);
		else if(startToken != null)
			tokenizer.pushBack(startToken);

		return decl;
	}

	// VarDecl | FunctionDecl | OptionDecl
	private Expression parseOptionalVarFunctionOptionDecl() throws XQueryException
	{
		Expression decl = null;
		Tokenizer.Token t = null;

		// 'declare'
		Tokenizer.Token startToken = optionalKeyword("declare");
		if (startToken == null)
			return null;
		// Kept for positioning and possibly pushed back after more tokens are read, so a stable
		// copy is taken.
		startToken = startToken.nonVolatile();
		// 'variable' '$' VarName ...
		if (optionalKeyword("variable") != null)
		{
			// '$'
			requiredToken(Tokenizer.DOLLAR);

			// VarName
			QName name = parseQName(Expression.VAR_DECL);
			// TypeDeclaration?
			SequenceType type = parseOptionalTypeDeclaration();
			// ('external' (':=' ExprSingle)?)
			if (optionalKeyword("external") != null)
			{
				// ' := ExprSingle?
				if (version >= XQuery11AndUp && optionalToken(Tokenizer.ASSIGN) != null)
				{
					Expression body = parseExprSingle();
					decl = new VarDecl(VarDecl.PROLOG,
							name, type, body);
					((VarDecl) decl).setExternal(true);
				}
				else
					decl = new VarDecl(VarDecl.PROLOG,
							name, type);
			}
			else // ':=' ExprSingle
			{
				// Without 'external', an initializer is required, and the error lists ':=' and
				// 'external' as the two acceptable continuations.
				if (optionalToken(Tokenizer.ASSIGN) == null)
				{
					Tokenizer.Token actualToken = tokenizer.nextToken();
					String[] expectedTokens = new String[]{Tokenizer.TokenName[
						Tokenizer.ASSIGN], "external"};
					throw ParseException.createUnexpectedOneOfToken(locationURI,
						expectedTokens, actualToken);
				}
				Expression body = parseExprSingle();
				decl = new VarDecl(VarDecl.PROLOG,
						name, type, body);
			}
		}
		//*** start: XQ1.1 ***
		else
		// 'declare' 'context' 'item' ('as' ItemType)? ((':=' value) | ('external' (':=' value)?))
        if (optionalKeyword("context") != null)
        {
			// The context item declaration is rejected in 1.0 mode before anything else is read,
			// positioned at 'declare'.
			if(version < XQuery11AndUp)
			{
				throw new ParseException("P0034", locationURI, startToken,
					new String[]{Expression.getExpressionDescription(Expression.CONTEXT_ITEM_DECL, false), XQUERY_VERSION_11});
			}

			requiredKeyword("item");

    	    // A context item declaration becomes an ordinary prolog VarDecl whose name is a clone
    	    // of Constants.CONTEXT_ITEM_QNAME, so later stages handle it like a variable.
    	    QName name = Constants.CONTEXT_ITEM_QNAME.cloneQName();  // we always use the same name for context item
            // ('as' ItemType)?
            SequenceType type = null;
            // Only an ItemType is accepted after 'as'. parseItemType returns a SequenceType with
            // occurrence ONE and reads no '?', '*' or '+'.
            if (optionalKeyword("as") != null)    // type specified
                type = parseItemType();
            // ('external' (':=' ExprSingle)?)
            if (optionalKeyword("external") != null)
            {
                // ' := ExprSingle?
                if (optionalToken(Tokenizer.ASSIGN) != null)
                {
                	Expression body = parseExprSingle();
                    decl = new VarDecl(VarDecl.PROLOG,
                            name, type, body);
                    ((VarDecl) decl).setExternal(true);                    
                }
                else
                    decl = new VarDecl(VarDecl.PROLOG,
                            name, type);
            }
            else // ':=' ExprSingle
            {
                if (optionalToken(Tokenizer.ASSIGN) == null)
                {
                    Tokenizer.Token actualToken = tokenizer.nextToken();
                    String[] expectedTokens = new String[]{Tokenizer.TokenName[
                        Tokenizer.ASSIGN], "external"};
                    throw ParseException.createUnexpectedOneOfToken(locationURI,
                        expectedTokens, actualToken);
                }

            	Expression body = parseExprSingle();
                decl = new VarDecl(VarDecl.PROLOG,
                        name, type, body);
            }
        }
		//*** end: XQ1.1 ***
		// 'declare' 'updating'? 'function' ...
        Tokenizer.Token updating = optionalKeyword("updating");
        Tokenizer.Token function = optionalKeyword("function");
        boolean isFunctionDecl = function != null;
        if(!isFunctionDecl && updating != null)
            tokenizer.pushBack(updating);
        if(isFunctionDecl)
		{
            // The function name comes with its '('.
            t = tokenizer.nextToken();
            if(t.kind == Tokenizer.NCNAME_LPAR || t.kind == Tokenizer.QNAME_LPAR)
                t.kind = Tokenizer.QNAME;
            else
                t.kind = Tokenizer.UNKNOWN;

			QName name = parseQName(Expression.FUNCTION_DECL, t);
			// Only the local part is checked, so `declare function p:if()` is rejected as well,
			// because 'if(' and the other listed names start other constructs.
			if(ReservedFunctionNames.contains(name.getLocalPart()))
				throw new ParseException("P0015", locationURI, t,
					name.getLocalPart());

			ExpressionList parameters = null;
			// Parse the param list
            parameters = new DefaultExpressionList();
			// Parameters start with '$'.
			if(optionalToken(Tokenizer.DOLLAR) != null)
			{
				while(true)
				{
					// VarName
					QName paramName = parseQName(Expression.PARAM);
                    VarName paramVarName = new VarName(paramName);
	                // The VarName and the Param are both positioned at the parameter's name.
	                finalizeExpression(paramVarName, paramName.getLineNumber(),
		                paramName.getColumnNumber());
					// TypeDeclaration?
					SequenceType paramType = parseOptionalTypeDeclaration();
					Param param = new Param(paramVarName, paramType);
					finalizeExpression(param, paramName.getLineNumber(),
						paramName.getColumnNumber());
	    			parameters.add(param);
					if(optionalToken(Tokenizer.COMMA) == null)
						break;
					else
					// We need token '$'
						requiredToken(Tokenizer.DOLLAR);
				}
			}
			// ')'
			requiredToken(Tokenizer.RPAR);

			// TypeDeclaration?
			SequenceType resultType = parseOptionalTypeDeclaration();

			FunctionDecl functionDecl = null;
			// An external function has no body, so the four-argument constructor is used only for
			// the '{' Expr '}' form.
			if(optionalKeyword("external") != null)
				functionDecl = new FunctionDecl(name, parameters, resultType);
			else
			{
				// '{'
				requiredToken(Tokenizer.LCURLY);
				Expression body = parseExpr();

				// The closing '}' is read by hand so that a body consisting only of the name
				// 'return' can be reported with a hint. Otherwise the token goes back and
				// requiredToken produces the standard expected-'}' error.
				Tokenizer.Token rcurly = tokenizer.nextToken();
				int kind = Tokenizer.RCURLY;  // '}'
				if(rcurly.kind != kind)
				{
					String image = detectNCName(body);
					if(image != null && image == "return")
					{
						String hint = XQXMLMessage.Messages.getMessageWithoutPrefix("P0031",
							new String[]{Expression.getExpressionDescription(
								Expression.FUNCTION_DECL, false), image});
						// This error is positioned at the function name token t and quotes it,
						// with the hint text appended after a space.
						throw new ParseException("P0003", locationURI, t,
							new String[]{Tokenizer.TokenName[kind],
							t.getErrorImage(), ' ' + hint});
					}
					else
					{
						tokenizer.pushBack(rcurly);
						requiredToken(kind);
					}
				}				

				functionDecl = new FunctionDecl(name, parameters, resultType, body);
			}
			// Set on both the external and the body forms.
			functionDecl.setUpdatingFunction(updating != null);
			decl = functionDecl;
		}
		else
		// 'declare' 'option' ...
		if(optionalKeyword("option") != null)
		{
			// QName
			QName name = parseQName(Expression.OPTION_DECL);
			Literal value = parseStringLiteral();
			// The option's value is stored as the literal's characters rather than as the Literal
			// node.
			decl = new OptionDecl(-1, name, value.getCharacters(), null);
		}

		// Var, context item, function and option declarations are all positioned at their
		// 'declare' token.
		if(decl != null)
			finalizeExpression(decl, startToken);
		else
			tokenizer.pushBack(startToken);
		return decl;
	}

	// Expr := ExprSingle (',' ExprSingle)*
	private Expression parseExpr() throws XQueryException
	{
		// A single ExprSingle is returned as is. Only when a comma follows is a sequence Expr
		// built, positioned at the first item: `1, 2, 3` gives an Expr of three literals at the
		// '1'.
		Expression e = parseExprSingle();
		if(optionalToken(Tokenizer.COMMA) != null)
		{
			ExpressionList sequence = DefaultExpressionList.create(e);

			do
			{
				sequence.add(parseExprSingle());
			} while(optionalToken(Tokenizer.COMMA) != null);

			e = finalizeExpression(new Expr(sequence), e.getLineNumber(),
					e.getColumnNumber());
		}
		return e;
	}

	// ExprSingle := FLWORExpr | QuantifiedExpr |
	//			     Typeswitch | If | OrExpr | UpdateExpr
	private Expression parseExprSingle() throws XQueryException
	{
		// A keyword starts its special form only when the token after it fits, so for, let, some,
		// insert and the like remain usable as plain names. `for $x in ...` starts a FLWOR, but a
		// lone `for` becomes a child name test through parseOrExpr.
		Expression e = null;

		Tokenizer.Token t = tokenizer.nextToken();
		switch(t.kind)
		{
			// Those that start with a keyword.
			case Tokenizer.NCNAME:
				// 'for' or 'let' followed by '$', or by 'tumbling' or 'sliding', starts a FLWOR.
				// The peeked token is pushed back so the clause parser reads it again.
				if(t.image == "for" || t.image == "let")
				{
					// t is kept while the next token is read and then passed on for positioning,
					// so a stable copy is taken.
					t = t.nonVolatile();
					Tokenizer.Token varToken = null;
					if ((varToken = optionalToken(Tokenizer.DOLLAR)) != null)
					{
						tokenizer.pushBack(varToken);
						e = parseFLWORExpr(t);
					}
					else
					if ((varToken = optionalKeyword(TumblingSliding)) != null)
					{
						tokenizer.pushBack(varToken);
						e = parseFLWORExpr(t);
					}
				}
				else
				if(t.image == "some" || t.image == "every")
				{
					t = t.nonVolatile();
					Tokenizer.Token varToken = optionalToken(Tokenizer.DOLLAR);
					if (varToken != null)
					{
						tokenizer.pushBack(varToken);
						e = parseQuantifiedExpr(t);
					}
				}
				//*** start: XQUF ***
				else
				// InsertExpr
				if(t.image == "insert")
				{
					t = t.nonVolatile();
					// 'insert' counts as an insert expression only when 'node' or 'nodes' follows;
					// parseInsertExpr then reads that word itself.
					Tokenizer.Token next = optionalKeyword(NodeOrNodes);
					if (next != null)
					{
						tokenizer.pushBack(next);
						e = parseInsertExpr(t);
					}
				}
				else
				// DeleteExpr
				if(t.image == "delete")
				{
					t = t.nonVolatile();
					Tokenizer.Token next = optionalKeyword(NodeOrNodes);
					if (next != null)
					{
						tokenizer.pushBack(next);
						e = parseDeleteExpr(t);
					}
				}
				else
				// RenameExpr
				if(t.image == "rename")
				{
					t = t.nonVolatile();
					Tokenizer.Token next = optionalKeyword("node");
					if (next != null)
					{
						tokenizer.pushBack(next);
						e = parseRenameExpr(t);
					}
				}
				else
                // ReplaceExpr
				if(t.image == "replace")
				{
					t = t.nonVolatile();
					// Both 'replace node' and 'replace value of node' begin with one of these
					// words, so either starts a replace expression.
					Tokenizer.Token next = optionalKeyword(NodeOrValue);
					if (next != null)
					{
						tokenizer.pushBack(next);
						e = parseReplaceExpr(t);
					}
				}
				else
				// TransformExpr
				if(t.image == "copy")
				{
					t = t.nonVolatile();
					// 'copy' starts a transform expression only when '$' follows.
					Tokenizer.Token next = optionalToken(Tokenizer.DOLLAR);
					if (next != null)
					{
						tokenizer.pushBack(next);
						e = parseTransformExpr(t);
					}
				}
				break;
				//*** end: XQUF ***
			case Tokenizer.NCNAME_LPAR:
				// 'typeswitch(' and 'if(' arrive as one token that already contains the '(', so
				// these parsers start with the expression inside.
				if(t.image == "typeswitch")
					e = parseTypeswitchExpr(t);
				else
				if(t.image == "if")
					e = parseIfExpr(t);

				break;
		}

		// Nothing special matched, so the first token goes back and the ordinary operator chain
		// parses the expression.
		if(e == null)
		{
			tokenizer.pushBack(t);
			e = parseOrExpr();
		}
		return e;
	}

	private QName parseQName(int expectedExpressionKind) throws XQueryException
	{
		// Reads the next token as the name; see the overload for the accepted kinds.
		return parseQName(expectedExpressionKind, tokenizer.nextToken());
	}

	private QName parseQName(int expectedExpressionKind, Tokenizer.Token t) throws XQueryException
	{
		assert t != null;
		QName name = null;

		// An NCNAME becomes an unprefixed QName; a QNAME image is split by QName.valueOf.
		switch (t.kind)
		{
			case Tokenizer.NCNAME:  // NCName
				name = new QName(t.image);
				break;

			case Tokenizer.QNAME:  // QName
				name = QName.valueOf(t.image);
				break;

			default:
				// -1 requests the generic error. The token is pushed back, and
				// requiredToken(QNAME) then always throws, because its kind is neither NCNAME nor
				// QNAME. Otherwise P0027 names the expression kind that needed the name.
				if (expectedExpressionKind == -1)
				{
					tokenizer.pushBack(t);
					requiredToken(Tokenizer.QNAME);
				}
				else
				{
					String[] args = new String[]{Expression.getExpressionDescription(
					    expectedExpressionKind, false), t.getErrorImage()};
					throw new ParseException("P0027", locationURI, t, args);
				}
				break;
		}

		// The name node is positioned at its own token.
		finalizeExpression(name, t);
		return name;
	}

	// QuantifiedExpr := ('some' | 'every') '$' VarName TypeDeclaration?
	// 					 'in' ExprSingle (',' '$' VarName TypeDeclaration? 'in'
	// 					 ExprSingle)* 'satisfies' ExprSingle
	private QuantifiedExpr parseQuantifiedExpr(Tokenizer.Token t)
		throws XQueryException
	{
		assert t != null && t.kind == Tokenizer.NCNAME
				&& (t.image == "some" || t.image == "every");

		int line = t.beginLine, column = t.beginColumn;  // for annotation
		// The assert above restricts t to 'some' or 'every', so every image other than 'some' is
		// 'every'.
		int qtype = t.image == "some"? QuantifiedExpr.SOME : QuantifiedExpr.EVERY;

		ExpressionList variables = new DefaultExpressionList();
		do
		{
			// '$'
			t = requiredToken(Tokenizer.DOLLAR);

			// VarName
			QName varName = parseQName(Expression.VAR_DECL);
			// TypeDeclaration?
			SequenceType type = parseOptionalTypeDeclaration();
			// 'in'
			requiredKeyword("in");
			// ExprSingle
			Expression e = parseExprSingle();

			// Each binding becomes a QUANTIFIED VarDecl positioned at its variable name. Bindings
			// are separated by commas, each with its own '$', optional type and 'in'.
			VarDecl varDecl = new VarDecl(VarDecl.QUANTIFIED,
					varName, type, e);
	        finalizeExpression(varDecl, varName.getLineNumber(),
                varName.getColumnNumber());
			variables.add(varDecl);
		} while (optionalToken(Tokenizer.COMMA) != null);

		// 'satisfies'
		requiredKeyword("satisfies");
		// ExprSingle
		Expression satisfiesExpression = parseExprSingle();

		QuantifiedExpr quantified = new QuantifiedExpr(qtype, variables,
				satisfiesExpression);
		// The whole expression is positioned at its 'some' or 'every' keyword.
		finalizeExpression(quantified, line, column);
		return quantified;
	}

	//	FLWORExpr := ForOrLetClause WhereClause? OrderByClause? 'return' ExprSingle
	//
	// 	ForOrLetClause := (ForClause | LetClause | WindowClause)+
	//
	//	ForClause := 'for' '$' VarName TypeDeclaration? PositionalVar? 'in'
	// 				 ExprSingle (',' '$' VarName TypeDeclaration PositionalVar?
	// 				 'in' ExprSingle)*
	//
	//	LetClause := 'let' '$' VarName TypeDeclaration? ':=' ExprSingle
	//
	private FLWORExpr parseFLWORExpr(Tokenizer.Token t) throws XQueryException
	{
		assert t != null && t.kind == Tokenizer.NCNAME
				&& (t.image == "for" || t.image == "let");

		int line = t.beginLine, column = t.beginColumn;  // for annotation

		ExpressionList variables = new DefaultExpressionList();
		// Clauses are read until the next token is no longer 'for' or 'let'. For `for $a in X let
		// $b := 1 where $b return $a`, the loop reads the for and let clauses, then reads 'where',
		// pushes it back and leaves the loop.
		do
		{
			// 'for' | 'let'
			if (t.image == "for")
			{
				// The clause parsers receive t for positioning and assertions, and more tokens are
				// read first, so a stable copy is taken.
				t = t.nonVolatile();
				Tokenizer.Token varToken = null;
				if ((varToken = optionalToken(Tokenizer.DOLLAR)) != null)
				{
					tokenizer.pushBack(varToken);
					parseForClause(variables, t);
				}
				else
				if ((varToken = optionalKeyword(TumblingSliding)) != null)
				{
					tokenizer.pushBack(varToken);
					parseWindowClause(variables, t);
				}
			}
			else
			if (t.image == "let")
				parseLetClause(variables, t);
			else
			{
				tokenizer.pushBack(t);
				break;
			}
		} while ((t = optionalToken(Tokenizer.NCNAME)) != null);

		// WhereClause?
		Expression where = null;
		// The where clause is optional and holds a single ExprSingle.
		if ((t = optionalKeyword("where")) != null)
			where = parseExprSingle();

		// OrderByClause?
		OrderByClause orderBy = parseOptionalOrderByClause();

		// 'return'
		requiredKeyword("return");
		// ExprSingle
		Expression returnExpression = parseExprSingle();

		FLWORExpr flwor = new FLWORExpr(variables, where, orderBy,
				returnExpression);
		// The FLWOR is positioned at its first 'for' or 'let'.
		finalizeExpression(flwor, line, column);
		return flwor;
	}

	//	ForClause := 'for' '$' VarName TypeDeclaration? PositionalVar? 'in'
	// 				 ExprSingle (',' '$' VarName TypeDeclaration PositionalVar?
	// 				 'in' ExprSingle)*

	private void parseForClause(ExpressionList variables, Tokenizer.Token t)
			throws XQueryException
	{
		// One 'for' keyword may bind several variables separated by commas; each gets a FOR
		// VarDecl positioned at its name and added in source order.
		assert t != null && t.kind == Tokenizer.NCNAME && t.image == "for";
		do
		{
			// '$'
			requiredToken(Tokenizer.DOLLAR);

			// VarName
			QName varName = parseQName(Expression.VAR_DECL);
			// TypeDeclaration?
			SequenceType type = parseOptionalTypeDeclaration();
			// PositionalVar?
			VarDecl positionalVar = null;
			// The positional variable ('at' '$' name) has no expression of its own and is attached
			// to the binding it follows.
			if (optionalKeyword("at") != null)
			{
				requiredToken(Tokenizer.DOLLAR);
				QName name = parseQName(Expression.VAR_DECL);
				positionalVar = new VarDecl(VarDecl.POSITIONAL,
						name, (Expression) null);
				finalizeExpression(positionalVar, name.getLineNumber(),
					name.getColumnNumber());
			}
			// 'in'
			requiredKeyword("in");
			// ExprSingle
			Expression e = parseExprSingle();

			VarDecl varDecl = new VarDecl(VarDecl.FOR,
					varName, type, e);
			varDecl.setPositionalVar(positionalVar);
            finalizeExpression(varDecl, varName.getLineNumber(),
                varName.getColumnNumber());
			variables.add(varDecl);
		} while (optionalToken(Tokenizer.COMMA) != null);
	}

	// WindowClause := 'for' TumblingWindowClause | SlidingWindowClause
	// TumblingWindowClause := 'tumbling' 'window' '$' VarName TypeDeclaration?
	// 	'in' ExprSingle WindowStartCondition WindowEndCondition?
	// SlidingWindowClause := 'sliding' 'window' '$' VarName TypeDeclaration?
	//	'in' ExprSingle WindowStartCondition WindowEndCondition
	// WindowStartCondition :=
	//	'start' WindowVars 'when' ExprSingle
	// WindowEndCondition := 'only'? 'end' WindowVars 'when' ExprSingle
	// WindowVars :=
	//	CurrentItem? PositionalVar? PreviousItem? NextItem?
	// CurrentItem := '$' EQName
	// PositionalVar := 'at' '$' EQName
	// PreviousItem := 'previous' '$' EQName
	// NextItem := 'next' '$' EQName

	private void parseWindowClause(ExpressionList variables, Tokenizer.Token t)
			throws XQueryException
	{
		assert t != null && t.kind == Tokenizer.NCNAME && t.image == "for" || t.isNonVolatile();
		// Window clauses exist only in 1.1 mode; the error is positioned at the 'for' token.
		if (version < XQuery11AndUp)
			throw new ParseException("P0034", locationURI, t,
				new String[]{Expression.getExpressionDescription(
					Expression.WINDOW_CLAUSE, false), XQUERY_VERSION_11});
		Tokenizer.Token typeToken = requiredKeyword(TumblingSliding);
		// requiredKeyword only accepts 'tumbling' or 'sliding', so any other image here is
		// 'sliding'.
		int type = typeToken.image == "tumbling"? WindowClause.TUMBLING : WindowClause.SLIDING;

		// 'window'
		requiredKeyword("window");
		// '$'
		requiredToken(Tokenizer.DOLLAR);
		// VarName
		QName varName = parseQName(Expression.VAR_DECL);
		// TypeDeclaration?
		SequenceType typeDecl = parseOptionalTypeDeclaration();
		// 'in'
		requiredKeyword("in");
		// ExprSingle
		Expression e = parseExprSingle();

		// The clause is positioned at 'for' before t is reused for the look-ahead below.
		WindowClause expression = new WindowClause(varName, typeDecl, e);
		expression.setWindowType(type);
		finalizeExpression(expression, t);

		// 'start'
		requiredKeyword("start");
		// WindowVars
		parseWindowVars(expression, true);

		// 'when'
		requiredKeyword("when");
		// Predicate
		Expression startCondition = parseExprSingle();
		expression.setStartCondition(startCondition);

		// 'only'? 'end'
		boolean parseWindowEndCondition = false;
		// Tumbling windows: the end condition is optional.
		if (type == WindowClause.TUMBLING)
		{
			if ((t = optionalKeyword("end")) != null)
			{
				tokenizer.pushBack(t);
				parseWindowEndCondition = true;
			}
			else
			if ((t = optionalKeyword("only")) != null)
			{
				t = t.nonVolatile();
				Tokenizer.Token endToken = null;
				if ((endToken = optionalKeyword("end")) != null)
				{
					tokenizer.pushBack(endToken);
					parseWindowEndCondition = true;
				}
				// endToken was pushed back before t, so 'only' comes out first, as the block below
				// expects.
				tokenizer.pushBack(t);
			}
		}
		else
			parseWindowEndCondition = true;

		// WindowEndCondition
		if (parseWindowEndCondition)
		{
			// 'only' is optional before 'end'; the flag is recorded either way.
			boolean onlyEnd = optionalKeyword("only") != null;
			expression.setOnlyEnd(onlyEnd);
			// 'end'
			requiredKeyword("end");
			// WindowVars
			parseWindowVars(expression, false);
			// 'when'
			requiredKeyword("when");
			// Predicate
			Expression endCondition = parseExprSingle();
			expression.setEndCondition(endCondition);
		}

		// The window clause joins the FLWOR's clause list in source order, like for and let
		// bindings.
		variables.add(expression);
	}

	// WindowVars :=
	//	CurrentItem? PositionalVar? PreviousItem? NextItem?
	// CurrentItem := '$' EQName
	// PositionalVar := 'at' '$' EQName
	// PreviousItem := 'previous' '$' EQName
	// NextItem := 'next' '$' EQName
	private void parseWindowVars(WindowClause expression, boolean start)
			throws XQueryException
	{
		// The four window variables are each optional but can only appear in this order: $current,
		// at $position, previous $p, next $n. start chooses whether they are stored as the start
		// or the end variables.
		assert expression != null;
		// CurrentItem?
		if (optionalToken(Tokenizer.DOLLAR) != null)
		{
			QName varName = parseQName(Expression.VAR_DECL);
			VarDecl varDecl = new VarDecl(VarDecl.WINDOW_CONDITION,
					varName, null, null);
           	finalizeExpression(varDecl, varName.getLineNumber(),
				varName.getColumnNumber());
			if (start)
				expression.setStartItem(varDecl);
			else
				expression.setEndItem(varDecl);
		}

		// PositionalVar?
		if (optionalKeyword("at") != null)
		{
			// '$'
			requiredToken(Tokenizer.DOLLAR);

			QName varName = parseQName(Expression.VAR_DECL);
			VarDecl varDecl = new VarDecl(VarDecl.POSITIONAL,
					varName, null, null);
           	finalizeExpression(varDecl, varName.getLineNumber(),
				varName.getColumnNumber());
			if (start)
				expression.setStartItemPosition(varDecl);
			else
				expression.setEndItemPosition(varDecl);
		}

		// PreviousItem?
		if (optionalKeyword("previous") != null)
		{
			// '$'
			requiredToken(Tokenizer.DOLLAR);

			QName varName = parseQName(Expression.VAR_DECL);
			VarDecl varDecl = new VarDecl(VarDecl.WINDOW_CONDITION,
					varName, null, null);
           	finalizeExpression(varDecl, varName.getLineNumber(),
				varName.getColumnNumber());
			if (start)
				expression.setStartPreviousItem(varDecl);
			else
				expression.setEndPreviousItem(varDecl);
		}

		// NextItem?
		if (optionalKeyword("next") != null)
		{
			// '$'
			requiredToken(Tokenizer.DOLLAR);

			QName varName = parseQName(Expression.VAR_DECL);
			VarDecl varDecl = new VarDecl(VarDecl.WINDOW_CONDITION,
					varName, null, null);
           	finalizeExpression(varDecl, varName.getLineNumber(),
				varName.getColumnNumber());
			if (start)
				expression.setStartNextItem(varDecl);
			else
				expression.setEndNextItem(varDecl);
		}
	}

	/// LetClause := 'let' '$' VarName TypeDeclaration? ':=' ExprSingle
	private void parseLetClause(ExpressionList variables, Tokenizer.Token t)
		throws XQueryException
	{
		// One 'let' may bind several variables separated by commas. Each needs ':=' and becomes a
		// LET VarDecl positioned at its name.
		assert t != null && t.kind == Tokenizer.NCNAME && t.image == "let";
		do
		{
			// '$'
			requiredToken(Tokenizer.DOLLAR);

			// VarName
			QName varName = parseQName(Expression.VAR_DECL);
			// TypeDeclaration?
			SequenceType type = parseOptionalTypeDeclaration();
			// ':='
			requiredToken(Tokenizer.ASSIGN);
			// ExprSingle
			Expression e = parseExprSingle();

			VarDecl varDecl = new VarDecl(VarDecl.LET,
					varName, type, e);
           	finalizeExpression(varDecl, varName.getLineNumber(),
				varName.getColumnNumber());
			variables.add(varDecl);
		} while (optionalToken(Tokenizer.COMMA) != null);
	}

	// OrderByClause := (((('order' 'by') | ('stable' 'order' 'by'))
	// OrderSpecList))?
	// OrderSpecList := OrderSpec (',' OrderSpec)*
	// OrderSpec := ExprSingle OrderModifier
	// OrderModifier := ('ascending' | 'descending')?
	// 					('empty' ('greatest' | 'least'))?
	//					('collation' StringLiteral)?
	private OrderByClause parseOptionalOrderByClause() throws XQueryException
	{
		// Accepts 'order by' or 'stable order by'. In every other case the tokens read are
		// restored and null is returned, so the FLWOR continues with 'return'.
		Tokenizer.Token t = tokenizer.nextToken();
		if (t.kind != Tokenizer.NCNAME)
		{
			tokenizer.pushBack(t);
			return null;
		}

		boolean stable = false;
		Tokenizer.Token startToken = null;
		if (t.image == "stable")
		{
			stable = true;
			// 'stable' is kept as startToken and may be pushed back, so a stable copy is taken.
			// 'stable' followed by 'order' then requires 'by'.
			t = t.nonVolatile();
			if (optionalKeyword("order") == null)
			{
				tokenizer.pushBack(t);
				return null;
			}

			// 'by'
			requiredKeyword("by");

			startToken = t;
		}
		else
		if (t.image == "order")
		{
			t = t.nonVolatile();
			// 'order' without 'by' is restored, so the word can still be read as a name by the
			// caller.
			if (optionalKeyword("by") == null)
			{
				tokenizer.pushBack(t);
				return null;
			}

			startToken = t;
		}
		else
		{
			tokenizer.pushBack(t);
			return null;
		}

		assert startToken != null &&
		       (startToken.image == "stable" || startToken.image == "order");

		ExpressionList orderSpecList = new DefaultExpressionList();

		do
		{
			// One or more order specs separated by commas, kept in source order.
			orderSpecList.add(parseOrderSpec());
		} while (optionalToken(Tokenizer.COMMA) != null);

		OrderByClause orderByClause = new OrderByClause(stable, orderSpecList);
		finalizeExpression(orderByClause, startToken);
		return orderByClause;
	}

	// OrderSpec := ExprSingle OrderModifier
	// OrderModifier := ('ascending' | 'descending')?
	// 					('empty' ('greatest' | 'least'))?
	//					('collation' StringLiteral)?
	private OrderSpec parseOrderSpec() throws XQueryException
	{
		// -1 for order and for emptyOrder means the modifier was not given; collation stays null
		// when absent.
		Expression e = parseExprSingle();
		int order = -1;
		int emptyOrder = -1;
		Literal collation = null;

		// (('ascending' | 'descending')?
		Tokenizer.Token t = null;
		if ((t = optionalKeyword(Orders)) != null)
			order = t.image == "ascending"? OrderSpec.ASCENDING : OrderSpec.DESCENDING;

		// ('empty' ('greatest' | 'least'))?
		if (optionalKeyword("empty") != null)
		{
			t = requiredKeyword(EmptyOrders);
			emptyOrder = t.image == "greatest"? OrderSpec.GREATEST : OrderSpec.LEAST;
		}

		// ('collation' StringLiteral)?
		if (optionalKeyword("collation") != null)
			collation = parseURILiteral();

		OrderSpec orderSpec = new OrderSpec(e);
		// The spec is positioned at its key expression.
		finalizeExpression(orderSpec, e.getLineNumber(), e.getColumnNumber());
		orderSpec.setOrder(order);
		orderSpec.setEmptyOrder(emptyOrder);
		orderSpec.setCollation(collation);
		return orderSpec;
	}

	// TypeswitchExpr := 'typeswitch' '(' Expr ')' CaseClause+ 'default'
	// 					 ('$' VarName)? 'return' ExprSingle
	//   CaseClause := 'case' ('$' VarName 'as')? SequenceType 'return' ExprSingle
	private Expression parseTypeswitchExpr(Tokenizer.Token t)
			throws XQueryException
	{
		assert t != null && t.kind == Tokenizer.NCNAME_LPAR
				&& t.image == "typeswitch";
		// for annotation
		int line = t.beginLine, column = t.beginColumn;

		// The '(' came with the keyword token.
		// Expr
		Expression typeswitchExpr = parseExpr();
		// ')'
		requiredToken(Tokenizer.RPAR);

		// CaseClause+
		ExpressionList caseClauses = new DefaultExpressionList();

		// 'case'
		t = requiredKeyword("case");

		do
		{
			// Each case clause is positioned at its 'case' keyword; the position is taken now
			// because t is reused for the optional '$'.
			int caseLine = t.beginLine, caseColumn = t.beginColumn;

			// ('$' VarName 'as')?
			VarName varName = null;
			// The variable binding is optional; when present it must be followed by 'as' before
			// the sequence type.
			if((t = optionalToken(Tokenizer.DOLLAR)) != null)
			{
				int varLine = t.beginLine, varColumn = t.beginColumn;

				varName = new VarName(parseQName(Expression.VAR_NAME));
				finalizeExpression(varName, varLine, varColumn);

				requiredKeyword("as");
			}

			// SequenceType
			SequenceType sequenceType = parseSequenceType();
			// 'return'
			requiredKeyword("return");
			// ExprSingle
			Expression returnExpr = parseExprSingle();

			caseClauses.add(finalizeExpression(new CaseClause(varName,
					sequenceType, returnExpr), caseLine, caseColumn));

			// More clauses follow while the next token is 'case'; then 'default' is required.
			t = optionalKeyword("case");
		} while (t != null);

		// 'default'
		requiredKeyword("default");
		// ('$' VarName)?
		VarName defaultVarName = null;
		if((t = optionalToken(Tokenizer.DOLLAR)) != null)
		{
			int varLine = t.beginLine, varColumn = t.beginColumn;
			defaultVarName = new VarName(parseQName(Expression.VAR_NAME));
			finalizeExpression(defaultVarName, varLine, varColumn);
		}
		// 'return'
		requiredKeyword("return");
		// ExprSingle
		Expression defaultExpr = parseExprSingle();

		// The whole expression is positioned at the 'typeswitch' token.
		return finalizeExpression(new TypeswitchExpr(typeswitchExpr,
				caseClauses, defaultVarName, defaultExpr), line, column);
	}

	// IfExpr := 'if' '(' Expr ')' 'then' ExprSingle 'else' ExprSingle
	private Expression parseIfExpr(Tokenizer.Token t) throws XQueryException
	{
		assert t != null && t.kind == Tokenizer.NCNAME_LPAR
				&& t.image == "if";

		int line = t.beginLine, column = t.beginColumn;  // for annotation

		// The '(' came with the keyword token.
		// Expr
		Expression ifExpr = parseExpr();
		// ')'
		requiredToken(Tokenizer.RPAR);
		// 'then'
		requiredKeyword("then");
		// ExprSingle
		Expression thenExpr = parseExprSingle();
		// 'else'
		requiredKeyword("else");
		// ExprSingle
		Expression elseExpr = parseExprSingle();

		// Both branches are required, and the node is positioned at 'if'.
		return finalizeExpression(new IfExpr(ifExpr, thenExpr, elseExpr),
				line, column);
	}

	// OrExpr := AndExpr ('or' AndExpr)*
	private Expression parseOrExpr() throws XQueryException
	{
		// The binary levels call each other from loosest to tightest: or, and, comparison, range,
		// additive, multiplicative, union, intersect/except, instance of, treat, castable, cast,
		// unary, then value expressions. Loops build left-associative trees: `a or b or c` gives
		// OrExpr(OrExpr(a, b), c), with each node positioned at its operator.
		Expression lhs = parseAndExpr();
		for (Tokenizer.Token t = null; (t = optionalKeyword("or")) != null;)
		{
			int beginLine = t.beginLine, beginColumn = t.beginColumn; // for
			// annotation

			Expression rhs = parseAndExpr();
			lhs = finalizeExpression(new OrExpr(lhs, rhs), beginLine,
					beginColumn);
		}
		return lhs;
	}

	// AndExpr := ComparisonExpr ('and' ComparisonExpr)*
	private Expression parseAndExpr() throws XQueryException
	{
		// Same pattern as parseOrExpr: each 'and' wraps the tree built so far as the left operand.
		Expression lhs = parseComparisonExpr();
		for (Tokenizer.Token t = null; (t = optionalKeyword("and")) != null;)
		{
			int beginLine = t.beginLine, beginColumn = t.beginColumn; // for
			// annotation

			Expression rhs = parseComparisonExpr();
			lhs = finalizeExpression(new AndExpr(lhs, rhs), beginLine,
					beginColumn);
		}
		return lhs;
	}

	// InstanceofExpr := TreatExpr ('instance' 'of' SequenceType)?
	private Expression parseInstanceofExpr() throws XQueryException
	{
		Expression e = parseTreatExpr();
		// Both words must be present; 'instance' without 'of' is restored. At most one 'instance
		// of' is applied per operand, because there is no loop.
		Tokenizer.Token t = optionalKeywords("instance", "of");
		if (t != null)
		{
			int beginLine = t.beginLine, beginColumn = t.beginColumn; // for annotation
			SequenceType st = parseSequenceType();
			return finalizeExpression(new InstanceofExpr(e, st), beginLine,
					beginColumn);
		}
		return e;
	}

	// TreatExpr := CastableExpr ('treat' 'as' SequenceType)?
	private Expression parseTreatExpr() throws XQueryException
	{
		Expression e = parseCastableExpr();
		// Same two-word look-ahead as 'instance of', here for 'treat as'.
		Tokenizer.Token t = optionalKeywords("treat", "as");
		if (t != null)
		{
			int beginLine = t.beginLine, beginColumn = t.beginColumn; // for annotation
			SequenceType st = parseSequenceType();
			return finalizeExpression(new TreatExpr(e, st), beginLine,
					beginColumn);
		}
		return e;
	}

	// CastableExpr := CastExpr ('castable' 'as' SingleType)?
	private Expression parseCastableExpr() throws XQueryException
	{
		Expression e = parseCastExpr();
		// 'castable as' takes a SingleType (atomic type with optional '?'), not a full sequence
		// type.
		Tokenizer.Token t = optionalKeywords("castable", "as");
		if (t != null)
		{
			int beginLine = t.beginLine, beginColumn = t.beginColumn; // for annotation
			SingleType st = parseSingleType();
			return finalizeExpression(new CastableExpr(e, st), beginLine,
					beginColumn);
		}
		return e;
	}

	// CastExpr := UnaryExpr ('cast' 'as' SingleType)?
	private Expression parseCastExpr() throws XQueryException
	{
		Expression e = parseUnaryExpr();
		// 'cast as' also takes a SingleType; the operand is a unary expression.
		Tokenizer.Token t = optionalKeywords("cast", "as");
		if (t != null)
		{
			int beginLine = t.beginLine, beginColumn = t.beginColumn; // for annotation
			SingleType st = parseSingleType();
			return finalizeExpression(new CastExpr(e, st), beginLine,
					beginColumn);
		}
		return e;
	}

	// ComparisonExpr := RangeExpr ((ValueComp | GeneralComp | NodeComp) RangeExpr)?
	//   ValueComp := 'eq' | 'ne' | 'lt' | 'le' | 'gt' | 'ge'
	//   GeneralComp :=  '=' | '!=' | '<' | '<=' | '>' | '>='
	//   NodeComp := 'is' | '<<' | '>>'
	private Expression parseComparisonExpr() throws XQueryException
	{
		// At most one comparison is parsed. In `a = b = c`, the second '=' is left for the caller,
		// where no rule expects it.
		Expression lhs = parseRangeExpr();

		int operator = -1;

		// Symbol operators come as their own token kinds; any other token is pushed back so the
		// word operators can be tried.
		Tokenizer.Token t = tokenizer.nextToken();
		switch (t.kind)
		{
			case Tokenizer.LT:
				operator = ComparisonExpr.LESS_THAN;
				break;
			case Tokenizer.GT:
				operator = ComparisonExpr.GREATER_THAN;
				break;
			case Tokenizer.LE:
				operator = ComparisonExpr.LESS_THAN_OR_EQUAL;
				break;
			case Tokenizer.GE:
				operator = ComparisonExpr.GREATER_THAN_OR_EQUAL;
				break;
			case Tokenizer.PRECEDES:
				operator = ComparisonExpr.BEFORE;
				break;
			case Tokenizer.FOLLOWS:
				operator = ComparisonExpr.AFTER;
				break;
			case Tokenizer.EQ:
				operator = ComparisonExpr.EQUAL;
				break;
			case Tokenizer.NEQ:
				operator = ComparisonExpr.NOT_EQUAL;
				break;

			default:
				tokenizer.pushBack(t);
				break;
		}

		// Word operators are tried only when no symbol matched. 'is' maps to node identity, and
		// the other six map to value comparisons.
		if (operator == -1 && (t = optionalKeyword(Comparisons)) != null)
		{
			if (t.image == "eq")
				operator = ComparisonExpr.EQ;
			else
			if (t.image == "ne")
				operator = ComparisonExpr.NE;
			else
			if (t.image == "lt")
				operator = ComparisonExpr.LT;
			else
			if (t.image == "le")
				operator = ComparisonExpr.LE;
			else
			if (t.image == "gt")
				operator = ComparisonExpr.GT;
			else
			if (t.image == "ge")
				operator = ComparisonExpr.GE;
			else
			if (t.image == "is")
				operator = ComparisonExpr.IS;
			else
				throw new ParseException("P0001", locationURI, t);
		}

		if (operator == -1)
			return lhs;

		// t is the operator token in both paths, so the comparison is positioned at its operator.
		int beginLine = t.beginLine, beginColumn = t.beginColumn; // for annotation
		Expression rhs = parseRangeExpr();
		return finalizeExpression(new ComparisonExpr(lhs, operator, rhs),
				beginLine, beginColumn);
	}

	private static final String[] Comparisons = new String[]{
		"eq", "ne", "lt", "le", "gt", "ge", "is"};

	// RangeExpr := AdditiveExpr ('to' AdditiveExpr)?
	private Expression parseRangeExpr() throws XQueryException
	{
		Expression lhs = parseAdditiveExpr();
		// At most one 'to' is parsed: `1 to 3` gives a RangeExpr, and a second 'to' is left for
		// the caller.
		Tokenizer.Token t = optionalKeyword("to");
		if (t != null)
		{
			int beginLine = t.beginLine, beginColumn = t.beginColumn; // for
			// annotation
			Expression rhs = parseAdditiveExpr();
			lhs = finalizeExpression(new RangeExpr(lhs, rhs), beginLine,
					beginColumn);
		}

		return lhs;
	}

	// AdditiveExpr := MultiplicativeExpr(('+' | '-') MultiplicativeExpr)*
	private Expression parseAdditiveExpr() throws XQueryException
	{
		Expression lhs = parseMultiplicativeExpr();
// The label lets the default branch leave the for loop from inside the switch. `1 - 2 + 3` gives
// AdditiveExpr(AdditiveExpr(1, MINUS, 2), PLUS, 3).
L:		for (;;)
		{
			Tokenizer.Token t = tokenizer.nextToken();
			switch (t.kind)
			{
				case Tokenizer.PLUS:
					int beginLine = t.beginLine;
					int beginColumn = t.beginColumn; // for annotation
					Expression rhs = parseMultiplicativeExpr();
					lhs = finalizeExpression(new AdditiveExpr(lhs,
							AdditiveExpr.PLUS, rhs), beginLine, beginColumn);
					break;
	
				case Tokenizer.MINUS:
					beginLine = t.beginLine;
					beginColumn = t.beginColumn; // for annotation
					rhs = parseMultiplicativeExpr();
					lhs = finalizeExpression(new AdditiveExpr(lhs,
							AdditiveExpr.MINUS, rhs), beginLine, beginColumn);
					break;
	
				default:
					tokenizer.pushBack(t);
					break L;
			}
		}
		return lhs;
	}

	// MultiplicativeExpr := UnionExpr(('*' | 'div' | 'idiv' | 'mod')
	// 					  UnionExpr)*
	private Expression parseMultiplicativeExpr() throws XQueryException
	{
		Expression lhs = parseUnionExpr();
		for (;;)
		{
			Tokenizer.Token t = null;
			int operator = -1;
			// '*' is its own token kind, while div, idiv and mod are keywords, so both forms are
			// tried before the loop ends.
			if ((t = optionalToken(Tokenizer.STAR)) != null)  // '*'
				operator = MultiplicativeExpr.MULTIPLY;
			else
			if ((t = optionalKeyword(Multiplicatives)) != null)
			{
				if (t.image == "div")
					operator = MultiplicativeExpr.DIV;
				else
				if (t.image == "idiv")
					operator = MultiplicativeExpr.IDIV;
				else
				if (t.image == "mod")
					operator = MultiplicativeExpr.MOD;
				else
					throw new ParseException("P0001", locationURI, t);
			}
			else
				break;

			assert operator != -1;

			int beginLine = t.beginLine, beginColumn = t.beginColumn; // for
			// annotation
			Expression rhs = parseUnionExpr();
			lhs = finalizeExpression(new MultiplicativeExpr(lhs, operator,
					rhs), beginLine, beginColumn);
		}
		return lhs;
	}

	private static final String[] Multiplicatives = new String[]{"div", "idiv",
			"mod"};

	// UnaryExpr := ('-' | '+')* ValueExpr
	private Expression parseUnaryExpr() throws XQueryException
	{
		// Signs recurse, so `- - 1` gives UnaryExpr(MINUS, UnaryExpr(MINUS, 1)), positioned at the
		// outer sign; the innermost operand is a value expression.
		Tokenizer.Token t = optionalToken(Tokenizer.PLUS, Tokenizer.MINUS);
		if (t != null)
		{
			int beginLine = t.beginLine, beginColumn = t.beginColumn; // for
			// annotation

			int operator = t.kind == Tokenizer.PLUS? UnaryExpr.UNARY_PLUS : UnaryExpr.UNARY_MINUS;

			return finalizeExpression(new UnaryExpr(operator, parseUnaryExpr()),
					beginLine, beginColumn);
		}
		else
			return parseValueExpr();
	}

	// UnionExpr := IntersectExceptExpr (('union' | '|')
	// 					IntersectExceptExpr)*
	private Expression parseUnionExpr() throws XQueryException
	{
		Expression lhs = parseIntersectExceptExpr();
		for (;;)
		{
			// The keyword 'union' and the '|' token are equivalent and both give a UnionExpr
			// positioned at the operator.
			Tokenizer.Token t = optionalKeyword("union");
			if (t == null)
				t = optionalToken(Tokenizer.VBAR);  // '|'

			if (t == null)
				break;

			int beginLine = t.beginLine, beginColumn = t.beginColumn; // for
			// annotation

			Expression rhs = parseIntersectExceptExpr();
			lhs = finalizeExpression(new UnionExpr(lhs, rhs), beginLine,
					beginColumn);
		}
		return lhs;
	}

	// IntersectExceptExpr := InstanceOfExpr (('intersect' | 'except') InstanceOfExpr)*
	private Expression parseIntersectExceptExpr() throws XQueryException
	{
		Expression lhs = parseInstanceofExpr();
		for (;;)
		{
			Tokenizer.Token t = null;
			if ((t = optionalKeyword(IntersectExcepts)) != null)
			{
				// requiredKeyword is not used here: the look-ahead returns only 'intersect' or
				// 'except', so any image other than 'intersect' is 'except'.
				int operator = t.image == "intersect"? IntersectExceptExpr.INTERSECT : IntersectExceptExpr.EXCEPT;
				int beginLine = t.beginLine, beginColumn = t.beginColumn; // for
				// annotation
				Expression rhs = parseInstanceofExpr();
				lhs = finalizeExpression(new IntersectExceptExpr(lhs, operator,
						rhs), beginLine, beginColumn);
			}
			else
				break;
		}

		return lhs;
	}

	private static final String[] IntersectExcepts = new String[]{
			"intersect", "except"};

	// ValueExpr := PragmaExpr | PathExpr | ValidateExpr
    //
	// PragmaExpr := Pragma+ '{' Expr? '}'
	// ValidateExpr := 'validate' ValidationMode? '{' Expr '}'
	private Expression parseValueExpr() throws XQueryException
	{
		Tokenizer.Token startToken = null;

		// PragmaExpr
		if ((startToken = optionalToken(Tokenizer.PRAGMA_START)) != null)
		{
			ExpressionList pragmas = new DefaultExpressionList();

			boolean savedWsSetting = tokenizer.ignoreWhitespace;
			do
			{
				int beginLine = startToken.beginLine;
				int beginColumn = startToken.beginColumn;

				// Start pragma parsing, without ignore whitespace
				tokenizer.ignoreWhitespace = false;
				
				// QName
				optionalToken(Tokenizer.S);
				QName name = parseQName(Expression.PRAGMA);

				// content
				int contentLine = tokenizer.getCurrentLineNumber();
				int contentColumn = tokenizer.getCurrentColumnNumber();
				// tokenizeUntil returns the raw text up to the "#)" terminator, or null when no
				// terminator follows; the position of the content's start is taken first for the
				// error below.
				String content = tokenizer.tokenizeUntil("#)");

				if (content == null)
				{
					Tokenizer.Token t2 = tokenizer.nextToken();
					Object[] args = new Object[]{Integer.toString(beginLine),
							Integer.toString(beginColumn)};
					throw new ParseException("P0029", locationURI, t2, args);
				}

				// Check for an S between the QName and the pragma contents, as
				// required by the spec.
				if (content.length() == 0)
					content = "";
				else
				if (!Tokenizer.isWhitespace(content.charAt(0)))
					throw new TokenizeException("T0001", contentLine, contentColumn, locationURI,
						Character.toString(content.charAt(0)));

				Pragma pragma = new Pragma(name, content);
				finalizeExpression(pragma, beginLine, beginColumn);
				pragmas.add(pragma);

				// Restore ignore whitespace
				tokenizer.ignoreWhitespace = true;
			}
			while ((startToken = optionalToken(Tokenizer.PRAGMA_START)) != null);
			tokenizer.ignoreWhitespace = savedWsSetting;

			Expression expr = null;

			// The pragmas must be followed by a non-empty enclosed expr.
			requiredToken(Tokenizer.LCURLY);
			if (optionalToken(Tokenizer.RCURLY) == null)
			{
				expr = parseExpr();
				requiredToken(Tokenizer.RCURLY);
				expr.setPragmas(pragmas);
				// Collect them for the module.
				if (allPragmas == null)
					allPragmas = new DefaultExpressionList();
				allPragmas.addAll(pragmas);

				return expr;
			}
			else
			{
				Tokenizer.Token t = tokenizer.nextToken();
				throw new ParseException("P0020", locationURI, "err:XQST0079", t);
			}
		}

		// ValidateExpr
		if ((startToken = optionalKeyword("validate")) != null)
		{
            startToken = startToken.nonVolatile();
			// 'validate' may be followed by 'lax' or 'strict' and then the enclosed expression, or
			// by '{' directly; -1 below marks the form without a mode.
			Tokenizer.Token secondToken = optionalKeyword(ValidationModes);
			if(secondToken != null)
			{
				int mode = getValidationModeAsInt(secondToken);
				Expression expression = parseEnclosedExpr();

				ValidateExpr validateExpr = new ValidateExpr(mode, expression);
				finalizeExpression(validateExpr, startToken);
				return validateExpr;
			}

			if((secondToken = optionalToken(Tokenizer.LCURLY)) != null)
			{
				Expression expression = parseEnclosedExpr(secondToken);

				ValidateExpr validateExpr = new ValidateExpr(-1, expression);
				finalizeExpression(validateExpr, startToken);
				return validateExpr;
			}
			else
				tokenizer.pushBack(startToken);
		}

		return parsePathExpr();
	}

	private static final String[] ValidationModes =
	        new String[]{"lax", "strict"};

	// PathExpr := ('/' RelativePathExpr?) (i.e., rooted path)
	// 			   | ('//' RelativePathExpr?)
	// 			   | RelativePathExpr
	//
	// RelativePathExpr := StepExpr (('/' | '//') StepExpr)*
	// StepExpr := AxisStep | FilterExpr
	private Expression parsePathExpr() throws XQueryException
	{
		PathExpr pathExpr = null;
		ExpressionList steps = null;

		Tokenizer.Token t = tokenizer.nextToken();
		// A leading '/' or '//' makes a rooted PathExpr; anything else starts with an ordinary
		// step, and a path is built only if '/' or '//' follows it.
		switch (t.kind)
		{
			case Tokenizer.SLASHSLASH:  // '//'
				// `//a` becomes the steps [root, descendant-or-self::node(), child::a]. The
				// descendant step is added here, and the root is inserted in front of it by the
				// SLASH case.
				pathExpr = new PathExpr(true);
				finalizeExpression(pathExpr, t);

				steps = pathExpr.getSteps();

				// Represent '//x' as '/descendant-or-self::node()/x'
				steps.add(finalizeExpression(new AxisStep(
						AxisStep.DESCENDANT_OR_SELF,
						finalizeExpression(new AnyKindTest(), t), true), t));
				// Fall thru.

			case Tokenizer.SLASH:  // '/'
				if (pathExpr == null)
				{
					// A rooted path.
					pathExpr = new PathExpr(true);
					finalizeExpression(pathExpr, t);

					steps = pathExpr.getSteps();
				}

				// The root is
				//	fn:root(self::node()) treat as document-node()
				SequenceType sequenceType = new SequenceType(SequenceType.ONE,
						finalizeExpression(new DocumentTest(), t));
				finalizeExpression(sequenceType, t);

				AxisStep axisStep = new AxisStep(AxisStep.SELF,
						finalizeExpression(new AnyKindTest(), t));
				finalizeExpression(axisStep, t);

				FunctionCall fnroot = StaticContext.createBuiltInFunctionCall(
						BuiltInFunctions.FN_ROOT,
						DefaultExpressionList.create(axisStep));
				finalizeExpression(fnroot, t);
				finalizeExpression(fnroot.getName(), t);

				TreatExpr treatExpr = new TreatExpr(fnroot,
						sequenceType);
				finalizeExpression(treatExpr, t);
				steps.add(0, treatExpr);

				// A lone '/' is the whole path unless a step follows.
				if (t.kind == Tokenizer.SLASH)
				{
					t = tokenizer.nextToken();
					// These token kinds can begin a step, so the path continues with them; any
					// other token means the path is just '/'.
					switch (t.kind)
					{
						case Tokenizer.STRING_LITERAL:
						case Tokenizer.INTEGER_LITERAL:
						case Tokenizer.DECIMAL_LITERAL:
						case Tokenizer.DOUBLE_LITERAL:
						case Tokenizer.NCNAME:
						case Tokenizer.QNAME:
						case Tokenizer.DOLLAR:
						case Tokenizer.DOT:
						case Tokenizer.DOTDOT:
						case Tokenizer.LPAR:
						case Tokenizer.LT:
						case Tokenizer.XML_COMMENT_START:
						case Tokenizer.XML_PI_START:
						case Tokenizer.AT:
						case Tokenizer.NCNAME_LPAR:
						case Tokenizer.QNAME_LPAR:
						case Tokenizer.AXIS:
						case Tokenizer.ANY_LOCAL_PART:
						case Tokenizer.ANY_PREFIX:
						case Tokenizer.STAR:
							// Ok to continue.
							tokenizer.pushBack(t);
							break;

						default:
							// Root all by itself; stop immediately.
							tokenizer.pushBack(t);
							// With a lone '/', the steps hold only the root expression, so that
							// expression is returned without a PathExpr around it.
							if (steps.size() == 1)
								return steps.get(0);

							return pathExpr;
					}
				}
				break;

			default:
			{
				// The first step can just be a plain vanilla step expr which may
				// be an axis step or a filter.
				Expression step = parseStepExpr(t);
				t = tokenizer.nextToken();
		
				switch (t.kind)
				{
					case Tokenizer.SLASH:
						// A relative path is positioned at its first step.
						pathExpr = new PathExpr();
						finalizeExpression(pathExpr, step.getLineNumber(),
							step.getColumnNumber());
		
						steps = pathExpr.getSteps();
		
						// Start constructing the sequence of steps.
						steps.add(step);
						break;
		
					case Tokenizer.SLASHSLASH:
						pathExpr = new PathExpr();
						finalizeExpression(pathExpr, step.getLineNumber(),
							step.getColumnNumber());
		
						steps = pathExpr.getSteps();
		
						// Construct a path: step/descendant-or-self::node()
						steps.add(step);
						// Represent 'x//y' as 'x/descendant-or-self::node()/y'
						steps.add(finalizeExpression(new AxisStep(
								AxisStep.DESCENDANT_OR_SELF,
								finalizeExpression(new AnyKindTest(), t), true), t));
		
						break;
		
					default:
						tokenizer.pushBack(t);
						return step;
				}
				break;
			}
		}

		assert pathExpr != null && steps != null;

// Each pass adds one step and then continues only on '/' or '//'; '//' between steps adds
// descendant-or-self::node(), so `a//b` gives [a, descendant-or-self::node(), b].
addstep:
		for (;;)
		{
			Expression step = parseStepExpr();
			steps.add(step);

			t = tokenizer.nextToken();
			switch(t.kind)
			{
				case Tokenizer.SLASH:
					continue addstep;

				case Tokenizer.SLASHSLASH:
					// Represent 'x//y' as 'x/descendant-or-self::node()/y'
					steps.add(finalizeExpression(new AxisStep(
							AxisStep.DESCENDANT_OR_SELF,
							finalizeExpression(new AnyKindTest(), t), true), t));

					continue addstep;
			}

			tokenizer.pushBack(t);
			return pathExpr;
		}
	}

	// StepExpr := AxisStep | FilterExpr
	private Expression parseStepExpr() throws XQueryException
	{
		return parseStepExpr(tokenizer.nextToken());
	}

	private Expression parseStepExpr(Tokenizer.Token t) throws XQueryException
	{
		assert t != null;
		Expression step = null;
		// Set only for '(' Expr ')', so that predicates after a parenthesized axis step filter the
		// whole result rather than attaching to the step.
		boolean parenthesized = false;

		switch (t.kind)
		{
			case Tokenizer.STRING_LITERAL:  // StringLiteral
				step = parseStringLiteral(t);
				break;

			case Tokenizer.INTEGER_LITERAL:
				step = finalizeExpression(new Literal(Literal.INTEGER, t.image), t);
				break;

			case Tokenizer.DECIMAL_LITERAL:
				step = finalizeExpression(new Literal(Literal.DECIMAL, t.image), t);
				break;

			case Tokenizer.DOUBLE_LITERAL:
				step = finalizeExpression(new Literal(Literal.DOUBLE, t.image), t);
				break;

			case Tokenizer.NCNAME:  // NCName
				//*** start: XQ1.1 ***
				if(t.image == "element" || t.image == "namespace" ||
						t.image == "attribute" || t.image == "processing-instruction"
						|| t.image == "document" || t.image == "comment" ||
						t.image == "text")
				{
					// The keyword token is kept while the next token is read and used for
					// positioning, so a stable copy is taken.
					t = t.nonVolatile();
					Tokenizer.Token nameToken = tokenizer.nextToken();
					if(nameToken.kind == Tokenizer.NCNAME || nameToken.kind == Tokenizer.QNAME)
					{
						// Named node
						if(t.image == "element")
						{
							QName name = parseQName(Expression.COMP_ELEM_CONSTRUCTOR, nameToken);
							requiredToken(Tokenizer.LCURLY);
							Expression e = null;
							// Empty braces leave the content expression null.
							if(optionalToken(Tokenizer.RCURLY) == null)
							{
								e = this.parseExpr();
								requiredToken(Tokenizer.RCURLY);
							}
							step = finalizeExpression(new CompElemConstructor(name, e), t);
						}
						else
						if(t.image == "attribute")
						{
							QName name = parseQName(Expression.COMP_ATTR_CONSTRUCTOR, nameToken);
							requiredToken(Tokenizer.LCURLY);
							Expression e = null;
							if(optionalToken(Tokenizer.RCURLY) == null)
							{
								e = this.parseExpr();
								requiredToken(Tokenizer.RCURLY);
							}
							step = finalizeExpression(new CompAttrConstructor(name, e), t);

						}
						else
						// 'processing-instruction' NCName '{' Expr? '}'
						if(t.image == "processing-instruction" && nameToken.kind == Tokenizer.NCNAME)
						{
							Expression name = finalizeExpression(new CompNCName(nameToken.image), nameToken);
							requiredToken(Tokenizer.LCURLY);
							Expression e = null;
							if(optionalToken(Tokenizer.RCURLY) == null)
							{
								e = this.parseExpr();
								requiredToken(Tokenizer.RCURLY);
							}
							step = finalizeExpression(new CompPIConstructor(name, e), t);
						}
					}
					else
					if(nameToken.kind == Tokenizer.LCURLY)
					{
						if(t.image == "element")
						{
							Expression name = parseExpr();
							requiredToken(Tokenizer.RCURLY);
							requiredToken(Tokenizer.LCURLY);
							Expression e = null;
							if(this.optionalToken(Tokenizer.RCURLY) == null)
							{
								e = this.parseExpr();
								requiredToken(Tokenizer.RCURLY);
							}
							step = finalizeExpression(new CompElemConstructor(name, e), t);
						}
						else
						if(t.image == "attribute")
						{
							Expression name = parseExpr();
							requiredToken(Tokenizer.RCURLY);
							requiredToken(Tokenizer.LCURLY);
							Expression e = null;
							if(optionalToken(Tokenizer.RCURLY) == null)
							{
								e = this.parseExpr();
								requiredToken(Tokenizer.RCURLY);
							}
							step = finalizeExpression(new CompAttrConstructor(name, e), t);
						}
						else
						// 'processing-instruction' '{' Expr '}' '{' Expr? '}'
						if(t.image == "processing-instruction")
						{
							Expression name = parseExpr();
							requiredToken(Tokenizer.RCURLY);
							requiredToken(Tokenizer.LCURLY);
							Expression e = null;
							if(optionalToken(Tokenizer.RCURLY) == null)
							{
								e = this.parseExpr();
								requiredToken(Tokenizer.RCURLY);
							}
							step = finalizeExpression(new CompPIConstructor(name, e), t);
						}
						else
						// 'document' '{' Expr '}'
						if(t.image == "document")
						{
							// document, comment and text constructors require a non-empty Expr
							// inside their braces, because parseExpr is called without the
							// empty-brace check.
							Expression e = null;
							e = parseExpr();
							requiredToken(Tokenizer.RCURLY);
							step = finalizeExpression(new CompDocConstructor(e), t);
						}
						else
						// 'comment' '{' Expr '}'
						if(t.image == "comment")
						{
							Expression e = parseExpr();
							requiredToken(Tokenizer.RCURLY);
							step = finalizeExpression(new CompCommentConstructor(e), t);
						}
						else
						// 'text' '{' Expr '}'
						if(t.image == "text")
						{
							Expression e = parseExpr();
							requiredToken(Tokenizer.RCURLY);
							step = finalizeExpression(new CompTextConstructor(e), t);
						}
					}

					// Not a constructor; the name is a plain name test.
					if(step == null)
						tokenizer.pushBack(nameToken);
					//*** end: XQ1.1 ***
				}
				else
				// 'ordered' '{' Expr '}'
				if(t.image == "ordered")
				{
					t = t.nonVolatile();
					if(optionalToken(Tokenizer.LCURLY) != null)
					{
						// The ordering mode is switched only while the body is parsed, so every
						// node inside is finalized with ORDERED. The body is returned without a
						// wrapper node. If parsing throws, the mode stays changed until reset at
						// the next parse.
						int saved = orderingMode;
						orderingMode = ORDERED;
						Expression e = parseExpr();
						requiredToken(Tokenizer.RCURLY);
						step = e;
						orderingMode = saved;
					}
				}
				else
				// 'unordered' '{' Expr '}'
				if(t.image == "unordered")
				{
					t = t.nonVolatile();
					if(optionalToken(Tokenizer.LCURLY) != null)
					{
						// Same as 'ordered', with UNORDERED stamped on every node inside the
						// braces.
						int saved = orderingMode;
						orderingMode = UNORDERED;
						Expression e = parseExpr();
						requiredToken(Tokenizer.RCURLY);
						step = e;
						orderingMode = saved;
					}
				}
				else
				// 'declare' '(' is a function call.
				if(t.image == "declare")
				{
					t = t.nonVolatile();
					// 'declare' followed by a separate '(' is retyped to NCNAME_LPAR and parsed
					// again, which leads to a function call named declare; the '(' has already
					// been consumed, as parseFunctionCall expects.
					Tokenizer.Token lpar = optionalToken(Tokenizer.LPAR);
					if(lpar != null)
					{
						t.kind = Tokenizer.NCNAME_LPAR;
						return parseStepExpr(t);
					}
				}

				// Any NCName that started nothing else becomes a child axis step with a name test.
				if(step == null)
				{
					step = finalizeExpression(new AxisStep(AxisStep.CHILD,
							parseNodeTest(t)), t);
				}
				break;

			case Tokenizer.QNAME:
			case Tokenizer.ANY_LOCAL_PART:
			case Tokenizer.ANY_PREFIX:
			case Tokenizer.STAR:
				// Prefixed names and the wildcard forms are always child name tests.
				step = finalizeExpression(new AxisStep(AxisStep.CHILD,
						parseNodeTest(t)), t);
				break;

			case Tokenizer.DOLLAR:  // '$'
				// Line and column are those of the '$'.
				step = finalizeExpression(new VarName(parseQName(
						Expression.VAR_NAME)), t);
				break;

			case Tokenizer.DOT:
				step = finalizeExpression(new ContextItemExpr(), t);
				break;

			case Tokenizer.DOTDOT:
				// '..' is shorthand for parent::node().
				step = finalizeExpression(new AxisStep(AxisStep.PARENT,
						finalizeExpression(new AnyKindTest(), t), true), t);
				break;

			case Tokenizer.LPAR:  // '('
				int line = t.beginLine, column = t.beginColumn;  // for annotation
				// '()' is the empty sequence, an Expr built with no arguments and positioned at
				// the '('; anything else inside the parentheses is returned as the parsed
				// expression itself.
				if (optionalToken(Tokenizer.RPAR) != null)
				{
					// Empty sequence.
					step = new Expr();
					finalizeExpression(step, line, column);
				}
				else
				{
					// A parenthesized expression.
					step = parseExpr();
					requiredToken(Tokenizer.RPAR);
					parenthesized = true;
				}
				break;

			case Tokenizer.LT:  // '<'
				step = parseDirElemConstructor(t);
				break;

			case Tokenizer.XML_COMMENT_START:
				step = parseDirCommentConstructor(t);
				break;

			case Tokenizer.XML_PI_START:
				step = parseDirPIConstructor(t);
				break;

			case Tokenizer.AT:  // '@'
				// '@' selects the attribute axis, and the next token must be a name test or kind
				// test.
				step = finalizeExpression(new AxisStep(AxisStep.ATTRIBUTE,
						parseNodeTest(), true), t);
				break;

			case Tokenizer.NCNAME_LPAR:
				if (t.image == "document-node"
					|| t.image == "element"
					|| t.image == "attribute"
					|| t.image == "schema-element"
					|| t.image == "schema-attribute"
					|| t.image == "processing-instruction"
					|| t.image == "comment"
					|| t.image == "text"
					|| t.image == "node")
				{
					// Kind tests used as steps pick their axis from the test: attribute() and
					// schema-attribute() use the attribute axis, and the others use the child
					// axis.
					int axisType = t.image == "attribute"
						|| t.image == "schema-attribute"
							? AxisStep.ATTRIBUTE : AxisStep.CHILD;
	
					step = finalizeExpression(new AxisStep(axisType,
							parseKindTest(t)), t);
					break;
				}
				// Else fall thru to function call
	
			case Tokenizer.QNAME_LPAR:
				step = parseFunctionCall(t);
				break;

			case Tokenizer.AXIS:
				// Axis names not in AxisMapping raise P0013 with the token's text.
				Integer axis = (Integer) AxisMapping.get(t.image);
				if (axis == null)
					throw new ParseException("P0013", locationURI, t,
							t.getErrorImage());

				step = finalizeExpression(new AxisStep(axis.intValue(),
						parseNodeTest()), t);
				break;

			default:
				throw new ParseException("P0016", locationURI, t,
						t.getErrorImage());
		}

		assert step != null;
		// Check for predicates.
		if (optionalToken(Tokenizer.LSB) != null)
		{
			ExpressionList predicates = new DefaultExpressionList();
			do
			{
				predicates.add(parseExpr());
				requiredToken(Tokenizer.RSB);
			} while (optionalToken(Tokenizer.LSB) != null);

			// An axis step keeps its predicates itself; any other step, a parenthesized axis step
			// too, is wrapped in a FilterExpr positioned at the step.
			if(step.getExpressionKind() == Expression.AXIS_STEP && !parenthesized)
			{
				// Plug the predicates in the axis step.
				((AxisStep) step).setPredicates(predicates);
			}
			else
			{
				Expression oldStep = step;
				step = new FilterExpr(step, predicates);
				finalizeExpression(step, oldStep.getLineNumber(), oldStep.getColumnNumber());
			}
		}

		return step;
	}

	// FunctionCallName '(' ( ExprSingle ( ',' ExprSingle)*)? ')'
	private FunctionCall parseFunctionCall(Tokenizer.Token t)
			throws XQueryException
	{
		assert t != null && (t.kind == Tokenizer.NCNAME_LPAR
				|| t.kind == Tokenizer.QNAME_LPAR);

		FunctionCall fc = null;
		// The token's image includes the name with its '(' consumed, so the kind is changed to
		// QNAME and parseQName accepts it.
		t.kind = Tokenizer.QNAME;
		QName name = parseQName(Expression.FUNCTION_CALL, t);
		// `f()` gets a FunctionCall without an argument list; otherwise each comma-separated
		// ExprSingle becomes one argument, and the call is positioned at its name.
		if (optionalToken(Tokenizer.RPAR) != null)
		{
			// No arguments
			fc = new FunctionCall(name);
		}
		else
		{
			ExpressionList arguments = new DefaultExpressionList();
			do
			{
				arguments.add(parseExprSingle());
			} while (optionalToken(Tokenizer.COMMA) != null);

			requiredToken(Tokenizer.RPAR);

			fc = new FunctionCall(name, arguments);
		}

		finalizeExpression(fc, name.getLineNumber(), name.getColumnNumber());
		return fc;
	}

	// A NodeTest in an AxisStep: a name test or a kind test.
	private Expression parseNodeTest() throws XQueryException
	{
		return parseNodeTest(tokenizer.nextToken());
	}

	private Expression parseNodeTest(Tokenizer.Token t)
			throws XQueryException
	{
		assert t != null;
		// All name and wildcard kinds go through QName.valueOf, so `*`, `p:*` and `*:x` are kept
		// as their text in the QName. A name followed by '(' is a kind test, and anything else
		// raises P0012 with the token kind's name.
		switch (t.kind)
		{
			case Tokenizer.NCNAME:
			case Tokenizer.QNAME:
			case Tokenizer.ANY_LOCAL_PART:
			case Tokenizer.ANY_PREFIX:
			case Tokenizer.STAR:
				QName name = QName.valueOf(t.image);
				finalizeExpression(name, t);
				NameTest nameTest = new NameTest(name);
				finalizeExpression(nameTest, t);
				return nameTest;

			case Tokenizer.NCNAME_LPAR:
				return parseKindTest(t);

			default:
				throw new ParseException("P0012", locationURI, t,
						Tokenizer.TokenName[t.kind]);
		}
	}

	private DirElemConstructor parseDirElemConstructor(Tokenizer.Token lt)
			throws XQueryException
	{
		assert lt != null && lt.kind == Tokenizer.LT;

		// lt.image is '<'
		int elemBeginLine = lt.beginLine, elemBeginColumn = lt.beginColumn;  // for annotation

		// QName
		boolean savedWsSetting = tokenizer.ignoreWhitespace;
		// Inside a tag, whitespace is significant, so skipping is turned off. A failure to read
		// the element name is re-reported with the raw text from savedPosition by
		// createInvalidElementNameException.
		int savedPosition = 0;
		tokenizer.ignoreWhitespace = false;
		QName name = null;
		try
		{
			savedPosition = tokenizer.currentPosition();
			name = parseQName(Expression.DIR_ELEM_CONSTRUCTOR);
		}
		catch (XQueryException ex)
		{
			throw createInvalidElementNameException(savedPosition,
				elemBeginLine, elemBeginColumn, ex);
		}

		// Whitespace between the name and the attributes or '>' is skipped by turning skipping on
		// briefly and then off again.
		tokenizer.ignoreWhitespace = true;
		tokenizer.skipWhitespaces();
		tokenizer.ignoreWhitespace = false;

		Tokenizer.Token t = tokenizer.nextToken();
		ExpressionList attributes = null;
		// A '>>' read where the tag's '>' belongs is cut back to '>', and one character is
		// returned to the input; `<a>>x</a>` thus gets the content ">x".
		if(t.kind == Tokenizer.FOLLOWS)
		{
			tokenizer.backup(1);
			t.kind = Tokenizer.GT;
			t.image = Tokenizer.TokenName[t.kind];
		}

		// Neither the end of the start tag nor an empty element tag: attributes follow.
		if(t.kind != Tokenizer.GT && t.kind != Tokenizer.TAG_OPEN_END)
		{
			//Attributes
			attributes = new DefaultExpressionList();
			do
			{
				// QName
				QName attrName = parseQName(Expression.ATTRIBUTE, t);

				// '='
				assert !tokenizer.ignoreWhitespace;
				tokenizer.ignoreWhitespace = true;
				tokenizer.skipWhitespaces();
				tokenizer.ignoreWhitespace = false;

				requiredToken(Tokenizer.EQ);

				// '"' or '\''
				assert !tokenizer.ignoreWhitespace;
				tokenizer.ignoreWhitespace = true;
				tokenizer.skipWhitespaces();
				tokenizer.ignoreWhitespace = false;
				// The quote is read as a raw character; anything other than ' or " raises P0007.
				char quote = tokenizer.nextChar();
				if(quote != '\'' && quote != '"')
					throw new ParseException("P0007", locationURI, t);

				ExpressionList attrValueContent = new DefaultExpressionList();
				AttributeValue attrValue = null;
				int attributeCharContentType = -1;
				// The quote kind chooses both the AttributeValue kind and the kind of its
				// character pieces.
				if (quote == '"')
				{
					attrValue = new AttributeValue(AttributeValue.QUOT_ATTR_VALUE,
							attrValueContent);
					attributeCharContentType = AttrCharContent.QUOT_ATTR_VALUE_CONTENT;
				}
				else
				{
					attrValue = new AttributeValue(AttributeValue.APOS_ATTR_VALUE,
							attrValueContent);
					attributeCharContentType = AttrCharContent.APOS_ATTR_VALUE_CONTENT;
				}
				// One column back, at the quote that nextChar has just consumed.
				finalizeExpression(attrValue, tokenizer.getCurrentLineNumber(),
					tokenizer.getCurrentColumnNumber() - 1);

				// Everything must be included!
				tokenizer.ignoreWhitespace = false;

				// The value is read in pieces until the matching quote: text becomes
				// AttrCharContent, and '{' Expr '}' becomes an embedded expression. `a="x{1}y"`
				// gives [x, 1, y]. EOF raises P0008 with the value's start position.
				while(true)
				{
					t = tokenizer.nextAttributeValueToken(quote);

					// End of the attribute value.
					if (t.kind == Tokenizer.ATTRIBUTE_VALUE_QUOTE)
						break;

					switch(t.kind)
					{
						case Tokenizer.EOF:
							throw new ParseException("P0008", locationURI, t, new String[]{
		                        Integer.toString(attrValue.getLineNumber()),
		                        Integer.toString(attrValue.getColumnNumber())});

						case Tokenizer.ATTRIBUTE_CHAR_CONTENT:
							Expression charContent = finalizeExpression(new AttrCharContent(
								attributeCharContentType, t.image, t.unparsedImage), t);
							attrValueContent.add(charContent);
							break;

						case Tokenizer.LCURLY:
							Expression e = parseEnclosedExpr(t);
							attrValueContent.add(e);
							break;

						default:
							assert false;
							throw new ParseException("P0001", locationURI, t);
					}
				} // while true

				// The attribute is positioned at its name.
				Attribute attribute = new Attribute(attrName, attrValue);
				finalizeExpression(attribute, attrName.getLineNumber(),
					attrName.getColumnNumber());
				attributes.add(attribute);

				// After each attribute, whitespace is skipped and the next token read; another
				// name continues the loop, and '>>' is split as above.
				tokenizer.ignoreWhitespace = true;
				tokenizer.skipWhitespaces();
				tokenizer.ignoreWhitespace = false;
				t = tokenizer.nextToken();
				if(t.kind == Tokenizer.FOLLOWS)
				{
					tokenizer.backup(1);
					t.kind = Tokenizer.GT;
					t.image = Tokenizer.TokenName[t.kind];
				}
			} while(t.kind == Tokenizer.NCNAME || t.kind == Tokenizer.QNAME);
		}

		ExpressionList elementContent = null;
		// '>' means content and an end tag follow; '/>' leaves elementContent null; any other
		// token raises P0009.
		if(t.kind == Tokenizer.GT)
		{
			elementContent = new DefaultExpressionList();

			// previousCharContent lets adjacent text pieces, such as text followed by CDATA, merge
			// into one ElementCharContent. previousWasTagOrEnclosedExpr starts true, so whitespace
			// right after the start tag counts as boundary whitespace.
			ElementCharContent previousCharContent = null;
			// Start up compensation for stripping.
			boolean previousWasTagOrEnclosedExpr = true;
			tokenizer.ignoreWhitespace = false;
			t = tokenizer.nextElementContentToken();
			endTag:
			while (true)
			{
				switch (t.kind)
				{
					case Tokenizer.TAG_CLOSE_START:  // start of the end tag
						break endTag;

					case Tokenizer.EOF:
						throw new ParseException("P0010", locationURI, t, new String[]{
							Integer.toString(elemBeginLine),
							Integer.toString(elemBeginColumn)});

					case Tokenizer.LT:
						elementContent.add(parseDirElemConstructor(t));
						previousCharContent = null;
						previousWasTagOrEnclosedExpr = true;
						t = tokenizer.nextElementContentToken();
						continue;

					case Tokenizer.XML_PI_START:
						elementContent.add(parseDirPIConstructor(t));
						previousCharContent = null;
						previousWasTagOrEnclosedExpr = true;
						t = tokenizer.nextElementContentToken();
						continue;

					case Tokenizer.XML_COMMENT_START:
						elementContent.add(parseDirCommentConstructor(t));
						previousCharContent = null;
						previousWasTagOrEnclosedExpr = true;
						t = tokenizer.nextElementContentToken();
						continue;

					case Tokenizer.CDATA_START:  // CDATA section
						// Exclude the brackets
						t.image = tokenizer.tokenizeUntil("]]>");
						t.unparsedImage = "<![CDATA[" + t.image + "]]>";
						if (t.image == null)
							throw new ParseException("P0006", locationURI, t);
						// fall thru to character data

					case Tokenizer.ELEMENT_CHAR_CONTENT:  // character data
						// No previous character content.
						if(previousCharContent == null)
						{
							// Boundary whitespace may be stripped.
							if(stripBoundarySpace && previousWasTagOrEnclosedExpr
								&& tokenizer.wasElementCharContentAllWhitespace())
							{
								int beginLine = t.beginLine;
								int beginColumn = t.beginColumn;
								String image = t.image;
								String unparsedImage = t.unparsedImage;
								// If the next token is not {expr}, a tag or the end
								// tag then keep the char content.
								t = tokenizer.nextElementContentToken();
								switch(t.kind)
								{
									case Tokenizer.LCURLY:
									case Tokenizer.LT:
									case Tokenizer.XML_COMMENT_START:
									case Tokenizer.XML_PI_START:
									case Tokenizer.TAG_CLOSE_START:
										// Ignore this one.
										continue;
								}
								previousCharContent = new ElementCharContent(image, unparsedImage);
								finalizeExpression(previousCharContent, beginLine, beginColumn);
								elementContent.add(previousCharContent);
								// t already holds the next token.
								continue;
							}
							else
							{
								previousCharContent = new ElementCharContent(t.image, t.unparsedImage);
								finalizeExpression(previousCharContent, t);
								elementContent.add(previousCharContent);
							}
						}
						else
						{
							// Add this to char content
							previousCharContent.setCharacters(previousCharContent.getCharacters() + t.image);
							previousCharContent.setUnparsedCharacters(previousCharContent.getUnparsedCharacters() + t.unparsedImage);
						}
						previousWasTagOrEnclosedExpr = false;
						t = tokenizer.nextElementContentToken();
						continue;

					case Tokenizer.LCURLY:
						// The enclosed expression is parsed with whitespace skipping on and then
						// restored; it counts as a boundary for the whitespace that follows.
						elementContent.add(parseEnclosedExpr(t));
						previousCharContent = null;
						// Remember the previous was an enclosed expr.
						previousWasTagOrEnclosedExpr = true;
						t = tokenizer.nextElementContentToken();
						continue;

					default:
						assert false;
						throw new ParseException("P0001", locationURI, t);
				}
			}

			assert t.kind == Tokenizer.TAG_CLOSE_START;

				// Get the end element name
				assert !tokenizer.ignoreWhitespace;

				try
				{
					// Saved so that a bad end tag name can be reported with its raw text.
					savedPosition = tokenizer.currentPosition();
					t = tokenizer.nextToken();
				}
				catch (XQueryException ex)
				{
					throw createInvalidElementNameException(savedPosition,
						t.beginLine, t.beginColumn, ex);
				}

				// Error reporting
				if(t.kind != Tokenizer.NCNAME && t.kind != Tokenizer.QNAME)
				{
					throw createInvalidElementNameException(savedPosition,
						t.beginLine, t.beginColumn, null);
				}

				// The end tag must repeat the start tag's name exactly as text, prefix included;
				// otherwise P0011 names both and the start tag's position.
				if(t.image.equals(name.toString()) != true)
					throw new ParseException("P0011", locationURI, t, new String[]{t.image,
							name.toString(),
	                        Integer.toString(name.getLineNumber()),
	                        Integer.toString(name.getColumnNumber())});

                // Whitespace may precede the end tag's '>'; '>>' is split as for start tags, and
                // any other token goes back so requiredToken reports the missing '>'.
                tokenizer.ignoreWhitespace = true;
                tokenizer.skipWhitespaces();
                tokenizer.ignoreWhitespace = false;
                t = tokenizer.nextToken();
                if(t.kind == Tokenizer.FOLLOWS)
                {
                    tokenizer.backup(1);
                    t.kind = Tokenizer.GT;
                    t.image = Tokenizer.TokenName[t.kind];
                }
                else
                if(t.kind != Tokenizer.GT)
                {
                    tokenizer.pushBack(t);
                    requiredToken(Tokenizer.GT);
                }
		}
		else
		if(t.kind != Tokenizer.TAG_OPEN_END)
			throw new ParseException("P0009", locationURI, t);

		DirElemConstructor elem = new DirElemConstructor(name,
				attributes, elementContent);
		finalizeExpression(elem, elemBeginLine, elemBeginColumn);

		// Restores the whitespace setting the caller had, so nested constructors return their
		// parent to content mode.
		tokenizer.ignoreWhitespace = savedWsSetting;
		return elem;
	}

	private XQueryException createInvalidElementNameException(int startPosition,
		int beginLine,	int beginColumn, Throwable cause)
	{
		// Report the text from the start position up to '/', '>' or the end.
		tokenizer.backup(tokenizer.currentPosition() - startPosition);
		FastStringBuffer buf = new FastStringBuffer();
		for (;;)
		{
			char c = tokenizer.nextChar();
			if (c == '/' || c == '>' || c == '\uffff')
				break;
			buf.append(c);
		}
		String[] args = new String[]{
			Expression.getExpressionDescription(Expression.DIR_ELEM_CONSTRUCTOR, false),
			buf.toString()};
		return new ParseException("P0027", locationURI, beginLine, beginColumn, args, cause);
	}

	//	DirPIConstructor ::= "<?" PITarget
	//						 (S (Char* - (Char* '?>' Char*)))?
	//						 '?>'
	// Parses what follows '<?' up to '?>'.
	private Expression parseDirPIConstructor(Tokenizer.Token t)
			throws XQueryException
	{
		// The target must be an NCName, read with whitespace significant, and "xml" in any letter
		// case is rejected with P0019.
		assert t != null && t.kind == Tokenizer.XML_PI_START;

		int beginLine = t.beginLine, beginColumn = t.beginColumn;  // for annotation

		// Don't ignore white space.
		boolean savedWsSetting = tokenizer.ignoreWhitespace;
		tokenizer.ignoreWhitespace = false;

		// PITarget
		t = requiredToken(Tokenizer.NCNAME);
		String target = t.image;
		if(target.equalsIgnoreCase("xml"))
			throw new ParseException("P0019", locationURI, t, target);

		// '?>' or (S (Char* - (Char* '?>' Char*)))?
		tokenizer.ignoreWhitespace = true;
		// skipped records whether any whitespace followed the target, which the check below needs.
		boolean skipped = tokenizer.skipWhitespaces();
		tokenizer.ignoreWhitespace = false;
		
		String characters = tokenizer.tokenizeUntil("?>");
		// A missing "?>" is reported at the '<?' position through a token built only to carry that
		// position.
		if (characters == null)
		{
			t = new Tokenizer.Token();
			t.beginLine = beginLine;
			t.beginColumn = beginColumn;
            throw new ParseException("P0005", locationURI, t);
		}
		else
		if(characters.length() > 0 && !skipped)
			throw new ParseException("P0003", locationURI, t, new String[]{
				Tokenizer.TokenName[Tokenizer.S], Character.toString(characters.charAt(0)), ""});
		tokenizer.ignoreWhitespace = savedWsSetting;

		return finalizeExpression(new DirPIConstructor(target, characters),
				beginLine, beginColumn);
	}

	//	DirCommentConstructor ::= "<!--" Char* - (Char* '--' Char*) "-->"
	// Parse starts after <!-- and ends with -->
	private Expression parseDirCommentConstructor(Tokenizer.Token t)
			throws XQueryException
	{
		assert t != null && t.kind == Tokenizer.XML_COMMENT_START;

		// The comment text is everything up to the first "-->"; a missing terminator raises P0004,
		// and any "--" inside raises P0025.
		String characters = tokenizer.tokenizeUntil("-->");
		if (characters == null)
			throw new ParseException("P0004", locationURI, t);
		else
		if (characters.indexOf("--") != -1)
			throw new ParseException("P0025", locationURI, t);

		return finalizeExpression(new DirCommentConstructor(characters), t);
	}

	// '{' Expr '}'
	private Expression parseEnclosedExpr()
			throws XQueryException
	{
		// Reads the required '{' and parses the rest with the overload below.
		return parseEnclosedExpr(requiredToken(Tokenizer.LCURLY));
	}

	// '{' Expr '}', the '{' already read.
	private Expression parseEnclosedExpr(Tokenizer.Token t)
			throws XQueryException
	{
		assert t != null && t.kind == Tokenizer.LCURLY;

		// Inside braces whitespace is skipped even when the caller, such as element or attribute
		// content, had turned skipping off; the caller's setting is restored after the '}'.
		boolean savedWsSetting = tokenizer.ignoreWhitespace;
		tokenizer.ignoreWhitespace = true;
		Expression e = parseExpr();
		requiredToken(Tokenizer.RCURLY);
		tokenizer.ignoreWhitespace = savedWsSetting;
		return e;
	}

	// TypeDeclaration := 'as' SequenceType
	private SequenceType parseOptionalTypeDeclaration()
		throws XQueryException
	{
		// Returns null when no 'as' follows, which callers store as an undeclared type.
		if(optionalKeyword("as") != null)
			return parseSequenceType();

		return null;
	}

	// SingleType := AtomicType '?'?
	private SingleType parseSingleType() throws XQueryException
	{
		AtomicType at = parseAtomicType();
		// The '?' marks the single type as allowing an empty sequence.
		boolean zeroOrOne = optionalToken(Tokenizer.QUESTION) != null;

		SingleType st = new SingleType(at, zeroOrOne);
		finalizeExpression(st, at.getLineNumber(), at.getColumnNumber());
		return st;
	}

	//*** start: XQ1.1 ***
	private SequenceType parseItemType() throws XQueryException
	{
		// Used for the context item declaration; false selects the P0033 error rather than P0030.
		return parseItemType(tokenizer.nextToken(), false);
	}
	//*** end: XQ1.1 ***

	// ItemType := KindTest | 'item' '(' ')' | AtomicType
	private SequenceType parseItemType(Tokenizer.Token t, boolean forSequenceType)
		throws XQueryException
	{
		Expression itemType = null;
		// A plain name is an atomic type and is pushed back for parseAtomicType; 'item(' needs
		// only ')'; any other name with '(' is a kind test. The result always has occurrence ONE,
		// and callers may change it.
		switch(t.kind)
		{
			case Tokenizer.NCNAME:
			case Tokenizer.QNAME:
				// AtomicType
				tokenizer.pushBack(t);
				itemType = parseAtomicType();
				break;

			case Tokenizer.NCNAME_LPAR:
				if(t.image == "item")
				{
					// 'item' '(' ')'
					requiredToken(Tokenizer.RPAR);
					itemType = finalizeExpression(new AnyItemType(), t);
					break;
				}
				else
				// KindTest
				itemType = parseKindTest(t);

				break;

			default:
				if(forSequenceType)
					throw new ParseException("P0030", locationURI, t, t.getErrorImage());
				else
					throw new ParseException("P0033", locationURI, t, t.getErrorImage());
		}

		SequenceType s = new SequenceType(SequenceType.ONE,
				itemType);
		finalizeExpression(s, itemType.getLineNumber(),
				itemType.getColumnNumber());
		return s;
	}

	// SequenceType := ( ItemType OccurrenceIndicator?)
	//	| ('empty-sequence' '(' ')') // An empty sequence
	//
	// OccurrenceIndicator := '?'
	// 						| '*'
	// 						| '+'
	private SequenceType parseSequenceType()
			throws XQueryException
	{
		Tokenizer.Token t = null;
		SequenceType s = null;

		// Errors from reading the first token or from the empty-sequence() form are rewrapped as
		// P0023 with the original position, message and cause; errors from parseItemType pass
		// through unchanged, because the flag is cleared first.
		boolean throwContextException = true;
		try
		{
			t = tokenizer.nextToken();

			if(t.kind == Tokenizer.NCNAME_LPAR
				&& t.image == "empty-sequence")
			{
				requiredToken(Tokenizer.RPAR);
				s = new SequenceType(SequenceType.ZERO);
				finalizeExpression(s, t);
				return s;
			}
			else
			{
				throwContextException = false;
				s = parseItemType(t, true);
			}
		}
		catch(ParseException e)
		{
			if(throwContextException)
				throw new ParseException("P0023", e.getModuleURI(), e.getLineNumber(),
					e.getColumnNumber(), e.getRawMessage(), e);

			throw e;
		}
   		
		assert s != null;
		int occurrenceIndicator = SequenceType.ONE;
		t = tokenizer.nextToken();
		// The occurrence indicator is optional: `xs:string*` gives ZERO_OR_MORE; with no indicator
		// the next token is restored and ONE is kept.
		switch(t.kind)
		{
			case Tokenizer.QUESTION:  // '?'
				occurrenceIndicator = SequenceType.ZERO_OR_ONE;
				break;

			case Tokenizer.STAR:  // '*'
				occurrenceIndicator = SequenceType.ZERO_OR_MORE;
				break;

			case Tokenizer.PLUS:  // '+'
				occurrenceIndicator = SequenceType.ONE_OR_MORE;
				break;

			default:
				tokenizer.pushBack(t);
				break;
		}

		s.setOccurrenceIndicator(occurrenceIndicator);
		return s;
	}

	// QName
	private AtomicType parseAtomicType() throws XQueryException
	{
		// An atomic type is just a QName, positioned at the name.
		QName name = parseQName(Expression.ATOMIC_TYPE);

		AtomicType at = new AtomicType(name);
		finalizeExpression(at, name.getLineNumber(), name.getColumnNumber());
		return at;
	}

	// KindTest := DocumentTest
	//			   | ElementTest
	// 			   | AttributeTest
	// 			   | SchemaElementTest
	// 			   | SchemaAttributeTest
	// 			   | PITest
	// 			   | CommentTest
	// 			   | TextTest
	// 			   | AnyKindTest
	private KindTest parseKindTest(Tokenizer.Token t)
			throws XQueryException
	{
		// The keyword token already contains the '('; each branch reads up to and including ')',
		// and the test is positioned at the keyword.
		assert t != null && t.kind == Tokenizer.NCNAME_LPAR;

		int beginLine = t.beginLine, beginColumn = t.beginColumn; // for
		// annotation

		KindTest kindTest = null;
		if (t.image == "document-node")
		{
			// document-node() may be empty or hold an element() or schema-element() test; anything
			// else raises P0003 listing both.
			t = tokenizer.nextToken();
			if(t.kind == Tokenizer.RPAR)
				kindTest = new DocumentTest();
			else
			if(t.kind == Tokenizer.NCNAME_LPAR
				&& (t.image == "element" || t.image == "schema-element"))
			{
				KindTest elementTest = parseKindTest(t);
				requiredToken(Tokenizer.RPAR);
				kindTest = new DocumentTest(elementTest);
			}
			else
			{
				throw new ParseException("P0003", locationURI, t, new String[]{
					"element( | schema-element(", t.getErrorImage(), ""});
			}
		}
		else if (t.image == "element")
		{
			// element() may be empty or hold a name or '*', optionally followed by ',' and a type
			// name with an optional '?' for nilled.
			t = tokenizer.nextToken();
			if(t.kind != Tokenizer.RPAR)
			{
				// Element with parameters
				QName elementName = null;
				QName typeName = null;
				boolean nilled = false;

				// ElementNameOrWildcard
				elementName = parseQNameOrWildCard(Expression.ELEMENT_TEST, t);

				// (',' TypeName)
				if(optionalToken(Tokenizer.COMMA) != null)
				{
					// TypeName ::= QName
					typeName = parseQName(-1);

					// '?'?
					if(optionalToken(Tokenizer.QUESTION) != null)
						nilled = true;
				}

				requiredToken(Tokenizer.RPAR);
				kindTest = new ElementTest(elementName, typeName, nilled);
			}
			else	// No parameters
				kindTest = new ElementTest();
		}
		else if (t.image == "attribute")
		{
			t = tokenizer.nextToken();
			if(t.kind != Tokenizer.RPAR)
			{
				// Attribute with parameters
				QName attributeName = null;
				QName typeName = null;

                // AttributeNameOrWildcard
				attributeName = parseQNameOrWildCard(Expression.ATTRIBUTE_TEST, t);

				// (',' TypeName)
				if(optionalToken(Tokenizer.COMMA) != null)
					// TypeName ::= QName
					typeName = parseQName(-1);

				// ')'
				requiredToken(Tokenizer.RPAR);
				kindTest = new AttributeTest(attributeName, typeName);
			}
			else	// No parameters
				kindTest = new AttributeTest();

		}
		else if (t.image == "schema-element")
		{
			QName elementName = parseQName(Expression.SCHEMA_ELEMENT_TEST);

			// ')'
			requiredToken(Tokenizer.RPAR);
			kindTest = new SchemaElementTest(elementName);
		}
		else if (t.image == "schema-attribute")
		{
			QName attributeName = parseQName(Expression.SCHEMA_ATTRIBUTE_TEST);

			// ')'
			requiredToken(Tokenizer.RPAR);
			kindTest = new SchemaAttributeTest(attributeName);
		}
		else if (t.image == "processing-instruction")
		{
			// (NCName | StringLiteral)?
			String target = null;
			// The target of processing-instruction() may be an NCName or a string literal; the
			// literal's image is taken as the target.
			if((t = optionalToken(Tokenizer.NCNAME)) != null
				|| (t = optionalToken(Tokenizer.STRING_LITERAL)) != null)
				target = t.image;

			// ')'
			requiredToken(Tokenizer.RPAR);
			kindTest = new PITest(target);
		}
		else if (t.image == "comment")
		{
			requiredToken(Tokenizer.RPAR);
			kindTest = new CommentTest();
		}
		else if (t.image == "text")
		{
			requiredToken(Tokenizer.RPAR);
			kindTest = new TextTest();
		}
		else if (t.image == "node")
		{
			requiredToken(Tokenizer.RPAR);
			kindTest = new AnyKindTest();
		}
		else throw new ParseException("P0014", locationURI, t,
			t.getErrorImage());

		assert kindTest != null;
		finalizeExpression(kindTest, beginLine, beginColumn);

		return kindTest;
	}

	// QName | '*'
	private QName parseQNameOrWildCard(int expectedExpressionKind, Tokenizer.Token t)
		throws XQueryException
	{
		assert t != null;
		// '*' is retyped to QNAME so that parseQName builds its QName from the image "*".
		if(t.kind == Tokenizer.STAR)
			t.kind = Tokenizer.QNAME;

		return parseQName(expectedExpressionKind, t);
	}

	//*** start: XQUF ***

	// InsertExpr := 'insert' ('nodes' | 'node') SourceExpr InsertLocation TargetExpr
	private Expression parseInsertExpr(Tokenizer.Token t)
		throws XQueryException
	{
		assert t != null && t.kind == Tokenizer.NCNAME && t.image == "insert";

		int line = t.beginLine, column = t.beginColumn;  // for annotation

		// ('node' | 'nodes')
		requiredKeyword(NodeOrNodes);

		/* SourceExpr */
		Expression sourceExpr = parseExprSingle();

		// InsertLocation
		// 'after' | 'before' | ('as' ('first' | 'last') 'into') | 'into'
		int insertExprTargetChoice = 0;
		// The location is 'after', 'before', 'into', or 'as' followed by 'first' or 'last' and
		// then 'into'. `insert node <a/> as last into $x` gives AS_LAST_INTO.
		t = requiredKeyword(InsertExprTargetChoice);
		if(t.image == "after")
			insertExprTargetChoice = InsertExpr.AFTER;
		else
		if(t.image == "before")
			insertExprTargetChoice = InsertExpr.BEFORE;
		else
		if(t.image == "into")
			insertExprTargetChoice = InsertExpr.INTO;
		else
		if(t.image == "as")
		{
			t = requiredKeyword(FirstLast);
			if(t.image == "first")
				insertExprTargetChoice = InsertExpr.AS_FIRST_INTO;
			else
			if(t.image == "last")
				insertExprTargetChoice = InsertExpr.AS_LAST_INTO;

			requiredKeyword("into");
		}

		/* TargetExpr */
		Expression targetExpr = parseExprSingle();

		// The insert expression is positioned at its 'insert' keyword.
		InsertExpr e = new InsertExpr(sourceExpr, insertExprTargetChoice, targetExpr);
		return finalizeExpression(e, line, column);
	}

	private static final String[] NodeOrNodes =
	        new String[]{"node", "nodes"};
	private static final String[] InsertExprTargetChoice =
	        new String[]{"as", "after", "before", "into"};
	private static final String[] FirstLast =
	        new String[]{"first", "last"};

	// DeleteExpr := 'delete' ('nodes' | 'node') TargetExpr
	private Expression parseDeleteExpr(Tokenizer.Token t)
		throws XQueryException
	{
		assert t != null && t.kind == Tokenizer.NCNAME && t.image == "delete";

		int line = t.beginLine, column = t.beginColumn;  // for annotation

		// ('node' | 'nodes')
		requiredKeyword(NodeOrNodes);

		// TargetExpr
		Expression targetExpr = parseExprSingle();

		DeleteExpr e = new DeleteExpr(targetExpr);
		return finalizeExpression(e, line, column);
	}

	// ReplaceExpr := 'replace' ('value' 'of')? 'node' TargetExpr 'with' ExprSingle
	private Expression parseReplaceExpr(Tokenizer.Token t)
		throws XQueryException
	{
		assert t != null && t.kind == Tokenizer.NCNAME && t.image == "replace";

		int line = t.beginLine, column = t.beginColumn;  // for annotation

		// ('value' 'of' 'node') | 'node'
		t = requiredKeyword(NodeOrValue);
		boolean valueOf = false;
		// 'replace value of node' sets valueOf; 'replace node' leaves it false. Both then need the
		// target, 'with' and the new value.
		if(t.image == "value")
		{
			requiredKeyword("of");
			requiredKeyword("node");

			valueOf = true;
		}

		// TargetExpr
		Expression targetExpr = parseExprSingle();

		// 'with'
		requiredKeyword("with");

		// ReplacementValue := ExprSingle
		Expression newValueExpr = parseExprSingle();

		ReplaceExpr e = new ReplaceExpr(targetExpr, newValueExpr, valueOf);
		return finalizeExpression(e, line, column);
	}

	private static final String[] NodeOrValue =
	        new String[]{"node", "value"};

	// RenameExpr := 'rename' 'node' TargetExpr 'as' NewName
	private Expression parseRenameExpr(Tokenizer.Token t)
		throws XQueryException
	{
		assert t != null && t.kind == Tokenizer.NCNAME && t.image == "rename";

		int line = t.beginLine, column = t.beginColumn;  // for annotation

		// 'node'
		requiredKeyword("node");

		// TargetExpr
		Expression targetExpr = parseExprSingle();

		// 'as'
		requiredKeyword("as");

		// NewNameExpr := ExprSingle
		Expression newNameExpr = parseExprSingle();

		RenameExpr e = new RenameExpr(targetExpr, newNameExpr);
		return finalizeExpression(e, line, column);
	}

	// TransformExpr := 'copy' '$' VarName ':=' ExprSingle
	//				    (',' '$' VarName ':=' ExprSingle)*
	//				    'modify' ExprSingle 'return' ExprSingle
	private Expression parseTransformExpr(Tokenizer.Token t)
		throws XQueryException
	{
		assert t != null && t.kind == Tokenizer.NCNAME && t.image == "copy";

		int line = t.beginLine, column = t.beginColumn;  // for annotation

		ExpressionList variables = new DefaultExpressionList();

		// (VarName ':=' ExprSingle)+
		do
		{
			// '$'
			t = requiredToken(Tokenizer.DOLLAR);

			// VarName
			QName varName = parseQName(Expression.VAR_DECL);

			// ':='
			t = requiredToken(Tokenizer.ASSIGN);

			// CopySourceExpr := ExprSingle
			Expression e = parseExprSingle();

			VarDecl varDecl = new VarDecl(VarDecl.TRANSFORM,
					varName, e);
			finalizeExpression(varDecl, varName.getLineNumber(),
					varName.getColumnNumber());
			variables.add(varDecl);
		} while (optionalToken(Tokenizer.COMMA) != null);

		// 'modify'
		requiredKeyword("modify");

		// ModifyExpr := ExprSingle
		Expression modifyExpression = parseExprSingle();

		// 'return'
		requiredKeyword("return");

		// ReturnExpr := ExprSingle
		Expression returnExpression = parseExprSingle();

		TransformExpr transform = new TransformExpr(variables,
				modifyExpression, returnExpression);
		finalizeExpression(transform, line, column);
		return transform;
	}

	//*** end: XQUF ***

	// Returns the local name if the expression is an unprefixed child name test, else null.
	private String detectNCName(Expression expr)
	{
		// Returns the local name only for an unprefixed child name test; every other expression,
		// including prefixed names, gives null. Used solely to choose more specific error
		// messages.
		if(expr.getExpressionKind() == Expression.AXIS_STEP)
		{
			AxisStep axisStep = (AxisStep) expr;
			if(axisStep.getAxis() == AxisStep.CHILD &&
				axisStep.getNodeTest().getExpressionKind() == Expression.NAME_TEST)
			{
				NameTest nameTest = (NameTest) axisStep.getNodeTest();
				QName name = nameTest.getName();
				if(name.getPrefix() == null)
				return name.getLocalPart();
			}
		}

		return null;
	}

	private int getValidationModeAsInt(Tokenizer.Token t) throws XQueryException
	{
		// Only 'lax' and 'strict' reach here, because the caller matched ValidationModes; any
		// other image raises P0001.
		if(t.image == "lax")
			return ValidateExpr.LAX;

		if(t.image == "strict")
			return ValidateExpr.STRICT;

		throw new ParseException("P0001", locationURI, t);
	}

	private Expression finalizeExpression(Expression expression, Tokenizer.Token startToken)
	{
		assert expression != null;
		assert startToken != null;
		// Positions the node at the token's start.
		return finalizeExpression(expression, startToken.beginLine, startToken.beginColumn);
	}

	// Sets the position (if annotation is enabled) and the current ordering mode.
	private Expression finalizeExpression(Expression expression, int lineNumber, int columnNumber)
	{
		assert expression != null;
		// Every node in the tree goes through here; the position is set only when annotation is
		// on, while the current ordering mode is always recorded. The node is returned so that
		// calls can be chained.
		if (annotateWithLineAndColumn)
		{
			expression.setLineNumber(lineNumber);
			expression.setColumnNumber(columnNumber);
		}
		expression.setOrderingMode(orderingMode);
		return expression;
	}

	/**
	 * Local function names that cannot be declared, because a name followed by '(' with one of
	 * these names starts a kind test, type or conditional construct instead.
	 */
	private static final Set ReservedFunctionNames;
	private static final Map AxisMapping;
	static
	{
		ReservedFunctionNames = new HashSet(15);
		ReservedFunctionNames.add("attribute");
		ReservedFunctionNames.add("comment");
		ReservedFunctionNames.add("document-node");
		ReservedFunctionNames.add("element");
		ReservedFunctionNames.add("empty-sequence");
		ReservedFunctionNames.add("if");
		ReservedFunctionNames.add("item");
		ReservedFunctionNames.add("node");
		ReservedFunctionNames.add("processing-instruction");
		ReservedFunctionNames.add("schema-attribute");
		ReservedFunctionNames.add("schema-element");
		ReservedFunctionNames.add("text");
		ReservedFunctionNames.add("typeswitch");

		// Maps each axis name the parser accepts to its AxisStep constant; names not listed raise
		// P0013 in parseStepExpr.
		AxisMapping = new HashMap(12);
		AxisMapping.put("child", new Integer(AxisStep.CHILD));
		AxisMapping.put("descendant", new Integer(AxisStep.DESCENDANT));
		AxisMapping.put("attribute", new Integer(AxisStep.ATTRIBUTE));
		AxisMapping.put("self", new Integer(AxisStep.SELF));
		AxisMapping.put("parent", new Integer(AxisStep.PARENT));
		AxisMapping.put("descendant-or-self", new Integer(AxisStep.DESCENDANT_OR_SELF));
		AxisMapping.put("following", new Integer(AxisStep.FOLLOWING));
		AxisMapping.put("following-sibling", new Integer(AxisStep.FOLLOWING_SIBLING));
		AxisMapping.put("ancestor", new Integer(AxisStep.ANCESTOR));
		AxisMapping.put("ancestor-or-self", new Integer(AxisStep.ANCESTOR_OR_SELF));
		AxisMapping.put("preceding", new Integer(AxisStep.PRECEDING));
		AxisMapping.put("preceding-sibling", new Integer(AxisStep.PRECEDING_SIBLING));
	}

	private Tokenizer.Token requiredKeyword(String keyword)
			throws XQueryException
	{
		assert keyword != null;

		// On failure, the unexpected token is read again only to put it in the error message.
		Tokenizer.Token t = optionalKeyword(keyword);
		if (t != null)
			return t;

		t = tokenizer.nextToken();
		throw new ParseException("P0003", locationURI, t, new String[]{keyword,
				t.getErrorImage(), ""});
	}

	// Allow for context free keywords used as ncNames (function names, var
	// names)
	private Tokenizer.Token optionalKeyword(String keyword)
			throws XQueryException
	{
		assert keyword != null;

		// Matches NCNAME or NCNAME_LPAR tokens whose image is the same String as the keyword. A
		// keyword glued to '(' is split: a copy is returned as NCNAME, and the original becomes an
		// LPAR token, pushed back and moved right by the keyword's length. 'text(' at column 5
		// gives 'text' at 5 and '(' at 9.
		Tokenizer.Token t = tokenizer.nextToken();
		if (!(t.kind == Tokenizer.NCNAME || t.kind == Tokenizer.NCNAME_LPAR)
				|| t.image != keyword)
		{
			tokenizer.pushBack(t);
			return null;
		}
		
		if (t.kind == Tokenizer.NCNAME_LPAR)
		{
			// Create a non volatile version to return
			Tokenizer.Token tmp = new Tokenizer.Token(t);
			tmp.kind = Tokenizer.NCNAME;
			// And morph the current into '('
			t.kind = Tokenizer.LPAR;
			t.image = Tokenizer.TokenName[t.kind];
			// Increase the position past the keyword
			t.beginColumn += tmp.image.length();
			tokenizer.pushBack(t);
			t = tmp;
		}

		return t;
	}

	private Tokenizer.Token optionalKeyword(String[] keywords)
			throws XQueryException
	{
		assert keywords != null;
		// Same as the single-keyword form, but tries each keyword in turn and returns the first
		// match; on no match the token is restored.
		Tokenizer.Token t = tokenizer.nextToken();
		if (t.kind == Tokenizer.NCNAME || t.kind == Tokenizer.NCNAME_LPAR)
		{
			for(int ix = 0; ix < keywords.length; ix++)
			{
				assert keywords[ix] != null;
				if (t.image == keywords[ix])
				{
					// Split off the '(' of a keyword followed by one.
					if (t.kind == Tokenizer.NCNAME_LPAR)
					{
						Tokenizer.Token tmp = new Tokenizer.Token(t);
						tmp.kind = Tokenizer.NCNAME;
						t.kind = Tokenizer.LPAR;
						t.image = Tokenizer.TokenName[t.kind];
						t.beginColumn += tmp.image.length();
						tokenizer.pushBack(t);
						t = tmp;
					}
					return t;
				}
			}
		}
		tokenizer.pushBack(t);
		return null;
	}

	private Tokenizer.Token requiredKeyword(String[] keywords)
			throws XQueryException
	{
		// The error lists every keyword in the array as acceptable.
		Tokenizer.Token t = optionalKeyword(keywords);
		if (t == null)
		{
			t = tokenizer.nextToken();
			throw ParseException.createUnexpectedOneOfToken(locationURI,
					keywords, t);
		}
		else
			return t;
	}

	private Tokenizer.Token optionalKeywords(String keyword1, String keyword2)
		throws XQueryException
	{
		assert keyword1 != null;
		assert keyword2 != null;

		// Both keywords or neither: when the first matches but the second does not,
		// optionalKeyword has already restored the second token, and the first is pushed back
		// after it, so it comes out first. `$x cast` followed by anything but 'as' leaves 'cast'
		// for the caller.
		Tokenizer.Token t = optionalKeyword(keyword1);
		if (t != null)
		{
			// Non volatile version of the first called.
			t = t.nonVolatile();
			if (optionalKeyword(keyword2) != null)
				return t;
		}
		else
			return null;

		tokenizer.pushBack(t);
		return null;
	}

	private Tokenizer.Token requiredToken(int kind) throws XQueryException
	{
		// The error names the expected token kind and quotes the token actually found.
		Tokenizer.Token t = tokenizer.nextToken();
		if(t.kind != kind)
			throw new ParseException("P0003", locationURI, t, new String[]{Tokenizer.TokenName[kind], t.getErrorImage(), ""});
		return t;
	}

	private Tokenizer.Token optionalToken(int kind) throws XQueryException
	{
		// On a mismatch the token goes back, so a failed optional match consumes nothing.
		Tokenizer.Token t = tokenizer.nextToken();
		if (t.kind == kind)
			return t;
		else
		{
			tokenizer.pushBack(t);
			return null;
		}
	}

	private Tokenizer.Token optionalToken(int kind1, int kind2) throws
		XQueryException
	{
		// Accepts either kind, as parseUnaryExpr does for '+' and '-'.
		Tokenizer.Token t = tokenizer.nextToken();
		if (t.kind == kind1 || t.kind == kind2)
			return t;
		else
		{
			tokenizer.pushBack(t);
			return null;
		}
	}

	// Read with encoding determination.
	public static String readExpressionString(InputStream is)
		throws XQueryException
	{
		// Returns null for a null stream; the character encoding is detected from the stream's
		// content.
		return readExpressionString(null, is);
	}

	// Read with encoding determination and location URI.
	private static String readExpressionString(String locationURI, InputStream is)
		throws XQueryException
	{
		if(is == null)
			return null;

		// Mark support is ensured before the stream is handed to encoding detection, wrapping it
		// in a BufferedInputStream when needed.
		if(!is.markSupported())
		{
			is = new BufferedInputStream(is);
			assert is.markSupported();
		}

		String charsetName = "";
		try
		{
			// An unsupported charset becomes a TokenizeException P0032 carrying the charset name
			// and err:XQST0087; any other I/O failure becomes P0021 positioned at 0, 0.
			charsetName = ExpressionReader.detectEncoding(is);
			return ExpressionReader.readExpressionAsString(new InputStreamReader(is, charsetName));
		}
		catch(UnsupportedEncodingException e)
		{
			throw new TokenizeException("P0032", locationURI, charsetName, e, "err:XQST0087");
		}
		catch(IOException e)
		{
			throw new ParseException("P0021", locationURI, 0, 0, e.getMessage(), e);
		}
	}

	// Read as string.
	public static String readExpressionString(Reader reader)
		throws XQueryException
	{
		return readExpressionString(null, reader);
	}

	private static String readExpressionString(String locationURI, Reader reader)
		throws XQueryException
	{
		try
		{
			// The reader is read as is, without encoding detection; an I/O failure becomes P0021
			// positioned at -1, -1.
			return ExpressionReader.readExpressionAsString(reader);
		}
		catch(IOException e)
		{
			throw new ParseException("P0021", locationURI, -1, -1, e.getMessage(), e);
		}
	}
}
