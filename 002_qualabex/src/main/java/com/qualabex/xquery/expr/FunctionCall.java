/*
 * Models one function call in the XQuery expression tree as a QName plus an optional argument list
 * inherited from OptionalExpressionList, and caches the numeric id of the built-in function that
 * the name resolves to. Setting the name looks that id up in static maps, which the class
 * initializer fills once from a fixed table of names and keeps in both directions: value key to
 * id, value key to the registered QName, and id back to value key. The classification methods
 * (context item, input, constructor, SQL, HTTP, collation and collection tests) each read the
 * cached id, the name's namespace URI or the arguments, and never change them.
 * substituteContextItemFunction rewrites a call that implicitly reads the context item into an
 * explicit one, building new calls through StaticContext. Declarations, namespace context and the
 * reflected Java binding are set through setters and are shared by reference with copies made by
 * _cloneExpression.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.Constants;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.lang.reflect.AccessibleObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements BuiltInFunctions so that its FN_, XS_ and ELLEFEN_ id constants can be used
 * unqualified in the switches and in the registration table below.
 */
public class FunctionCall extends OptionalExpressionList implements BuiltInFunctions {
    /**
     * Expected to be non-null. setName asserts it, and isConstructorFunction, isPkNode, isNative
     * and the clone method all dereference it without a check.
     */
    private QName name;
    /**
     * Id of the built-in function that the name resolves to, or -1 when the name is not in the
     * table. setName recomputes it every time, and the private constructor copies it unchanged.
     * All switch-based tests read only this field, so a user-declared or unknown function never
     * matches a case that lists an id.
     */
    private int builtInFunction = -1;
    /**
     * Candidate declarations for a call that is not built-in. isNative reads element 0, and a
     * clone gets the same array object, not a copy.
     */
    private FunctionDecl[] functionDeclarations;
    /**
     * Namespace context kept for this call as a raw Map. It is stored and returned unchanged, and
     * clones share the same map object.
     */
    private Map nsContext;
  /**
   * Java class and reflected member for a call bound to Java code. setJavaFunction writes both
   * together, and _cloneExpression copies both by reference.
   */
  private Class baseClass;
  private java.lang.reflect.AccessibleObject javaFunction;

    /**
     * Builds a call with no argument list. getArguments then returns null and nrOfArguments
     * reports 0.
     */
    public FunctionCall( QName name) {
        this( name, null);
    }

    /**
     * Goes through setName, so the built-in id is resolved from the name as soon as the call is
     * constructed.
     */
    public FunctionCall( QName name, ExpressionList arguments) {
        super( arguments);
        setName( name);
    }

    /**
     * Used by _cloneExpression. It takes the already resolved id instead of repeating the map
     * lookup, so a clone keeps exactly the id of its source.
     */
    private FunctionCall( QName name, int functionId, ExpressionList arguments) {
        super( arguments);
        this.name = name;
        expressionPropertyChanged( this.name, name);
        builtInFunction = functionId;
    }

    public QName getName() {
        return name;
    }

    public void setName( QName name) {
        assert name != null;
        // Reports the change while this.name still holds the old value, so the notification
        // carries both the old and the new name. Moving the assignment above this line would lose
        // the old value.
        expressionPropertyChanged( this.name, name);
        this.name = name;

        // Resolved again on every rename, so renaming a call into or out of the table updates
        // isBuiltInFunction and every id-based test at once.
        builtInFunction = getBuiltInFunction( name);
    }

    /**
     * True exactly when the name matched an entry of the static table.
     */
    public boolean isBuiltInFunction() {
        return getBuiltInFunction() != -1;
    }

    public int getBuiltInFunction() {
        return builtInFunction;
    }

    public boolean hasArguments() {
        return hasExpressions();
    }

    public ExpressionList getArguments() {
        // May be null when the call was built without arguments. Callers that need a count should
        // use nrOfArguments, which handles that case.
        return  getExpressionList();
    }

    /**
     * Returns 0 for an absent list so that arity tests need no null check. Every arity test in
     * this class goes through this method.
     */
    public int nrOfArguments() {
        ExpressionList arguments = getArguments();
        return arguments == null ? 0: arguments.size();
    }

    /**
     * Replacing the arguments leaves builtInFunction untouched, because the id depends only on the
     * name. Arity-based tests such as getCollationArgument see the new count immediately.
     */
    public void setArguments( ExpressionList arguments) {
        setExpressionList( arguments);
    }

    public void setArguments2( ExpressionList variables) {
        setExpressionList2( variables);
    }

    /**
     * Double dispatch: the visitor's overload for FunctionCall is chosen at compile time from the
     * static type of this, so visitors receive the node as a call rather than as a generic
     * expression.
     */
    public void accept( ExpressionVisitor visitor) throws XQueryException {
        visitor.visit( this);
    }

    public int getExpressionKind() {
        return 32;
    }

    /**
     * Decides, from arity and id together, whether the call implicitly reads the context item,
     * which makes it eligible for substituteContextItemFunction. The zero-argument forms of the
     * listed functions qualify. Among one-argument forms only fn:id, fn:idref and fn:lang qualify,
     * because their node argument is the one that was left out. Every other arity, and every call
     * that is not built-in (id -1), gives false.
     */
    public final boolean isContextItemFunction()  {
        int nrOfArgs = nrOfArguments();
        // Arity is tested first because each id counts at only one arity. For example, fn:name(.)
        // has one argument, is already explicit, and falls to the default case of the second
        // switch.
        if ( nrOfArgs == 0)
            switch ( builtInFunction) {
                case FN_NAME:                     // fn:name()              ==> fn:name( .)
                case FN_LOCAL_NAME:                     // fn:local-name()        ==> fn:local-name( .)
                case FN_NAMESPACE_URI:                     // fn:namespace-uri()     ==> fn:namespace-uri( .)
                case FN_BASE_URI:                     // fn:base-uri()          ==> fn:base-uri( .)
                case FN_NUMBER:                     // fn:number()            ==> fn:number( .)
                case FN_ROOT:                     // fn:root()              ==> fn:root( .)
                case FN_STRING:                     // fn:string()            ==> fn:string( .)
                case FN_STRING_LENGTH:                     // fn:string-length()     ==> fn:string-length( .)
                case FN_NORMALIZE_SPACE:                     // fn:normalize-space()   ==> fn:normalize-space( .)
                // fn:last() and fn:position() take no argument even in their full form. They
                // qualify here, but substituteContextItemFunction turns them into a path step
                // instead of giving them an argument.
                case FN_LAST:                     // fn:last()
                case FN_POSITION:                     // fn:position()
                    return true;
                default:
                    return false;
            }
        else if ( nrOfArgs == 1)
            switch ( builtInFunction) {
                case FN_ID:                     // fn:id
                case FN_IDREF:                     // fn:idref
                case FN_LANG:                     // fn:lang
                    return true;
                default:
                    return false;
            }
        // Calls with two or more arguments never count as context-item functions.
        return false;
    }

    /**
     * Returns a new expression in which the context item is explicit. The input call is not
     * modified in the rebuilt-call branches, and it is reused whole inside a path for fn:last and
     * fn:position. The asserts enforce the precondition only when assertions are enabled. An id
     * outside the listed cases would fall into the default branch and be wrapped in a path.
     * Example: fn:local-name() with contextItem '.' becomes a freshly built fn:local-name(.).
     */
    public static Expression substituteContextItemFunction( FunctionCall expression, Expression contextItem, XQType contextItemType) {
        assert expression != null;
        assert expression.isContextItemFunction();
        assert contextItem != null;

        ExpressionList arguments = null;
        // Each rebuilding branch takes only the id, and at most the first argument, from the
        // original call. The default branch reuses the call object itself.
        int builtIn = expression.getBuiltInFunction();
        switch ( builtIn) {
        case FN_NAME:                     // fn:name()              ==> fn:name( .)
        case FN_LOCAL_NAME:                     // fn:local-name()        ==> fn:local-name( .)
        case FN_NAMESPACE_URI:                     // fn:namespace-uri()     ==> fn:namespace-uri( .)
        case FN_BASE_URI:                     // fn:base-uri()          ==> fn:base-uri( .)
        case FN_NUMBER:                     // fn:number()            ==> fn:number( .)
        case FN_ROOT:                     // fn:root()              ==> fn:root( .)
        case FN_STRING:                     // fn:string()            ==> fn:string( .)
        case FN_STRING_LENGTH:                     // fn:string-length()     ==> fn:string-length( fn:string( .))
        case FN_NORMALIZE_SPACE:                     // fn:normalize-space()   ==> fn:normalize-space( fn:string( .))
            // Holds because isContextItemFunction accepts these ids only at arity 0.
            assert expression.nrOfArguments() == 0;
            // A new one-element list holding contextItem. The old, empty argument list of the
            // zero-argument call is simply dropped.
            arguments = DefaultExpressionList.create( contextItem);

            // Example: fn:normalize-space() whose context item type is null (unknown) becomes
            // fn:normalize-space(fn:string(.)). When the type is known and forEachR with
            // IsXsString returns true, the wrapper is skipped and the result is
            // fn:normalize-space(.). Only string-length and normalize-space get this treatment;
            // the other zero-argument functions take the item as it is.
            if ( ( builtIn == FN_STRING_LENGTH || builtIn == FN_NORMALIZE_SPACE)
              && ( contextItemType == null || ! contextItemType.forEachR( IsXsString))) {
                // Wrap '.' into 'ellefen-fn:string()', unless we know that it is a String to begin with.
                FunctionCall fnString = StaticContext.createBuiltInFunctionCall( FN_STRING, DefaultExpressionList.create( arguments.get( 0)));
                fnString.getName().setPrefix( "ellefen-fn");
                // The wrapper was built around the element at index 0, which is contextItem.
                // set(0) then puts the wrapper in its place, so the list still has exactly one
                // argument.
                arguments.set( 0, fnString);
            }

            // A fresh call is created from the id rather than giving the old one new arguments,
            // which keeps the input node unchanged for callers that still hold it.
            expression = StaticContext.createBuiltInFunctionCall( builtIn, arguments);
            // Puts the "ellefen-fn" prefix used by the built-in table on the rebuilt call's name.
            expression.getName().setPrefix( "ellefen-fn");
            return expression;
        case FN_ID:
        case FN_IDREF:
        case FN_LANG:
            assert expression.nrOfArguments() == 1;
            // Keeps the caller's single argument in first position and appends contextItem as the
            // second. For example, fn:id($refs) becomes fn:id($refs, .), and fn:lang("en") becomes
            // fn:lang("en", .).
            arguments = DefaultExpressionList.create( expression.getArguments().get( 0), contextItem); // Value, node
            expression = StaticContext.createBuiltInFunctionCall( builtIn, arguments);
            // Same prefix step as in the zero-argument branch, so every call rebuilt here carries
            // the prefix used by the table.
            expression.getName().setPrefix( "ellefen-fn");
            return expression;
        default: {
            // fn:last(), fn:position() ==> contextItem/fn:last(), contextItem/fn:position()
            PathExpr pathExpr = new PathExpr( DefaultExpressionList.create( contextItem, expression));
            return pathExpr;
            }
        }
    }
	/**
	 * A single stateless predicate instance shared by every substituteContextItemFunction call and
	 * passed to XQType.forEachR.
	 */
	private static final XQType.BooleanFunction IsXsString = new IsXsString();
	/**
	 * Adapts XQType.isXsString to the XQType.BooleanFunction interface that forEachR expects.
	 */
	private static class IsXsString implements XQType.BooleanFunction {
		public boolean f( final XQType object) {
			return object.isXsString();
		}
	}
    /**
     * True for fn:doc, fn:collection and ellefen:sql-insert (ids taken from the table below). A call
     * that is not built-in counts only when it is an SQL adaptor extension.
     */
    public final boolean isInputFunction() {
        // Built-in ids are decided by the switch alone. Only id -1 falls back to the
        // namespace-based SQL adaptor test, so no built-in call can count as an input function
        // through that test.
        switch ( builtInFunction) {
        case ELLEFEN_SQL_INSERT:
        case FN_DOC:
        case FN_COLLECTION:
            return true;
        // -1 means the name matched no table entry.
        case -1:
            return isSQLAdaptorExtension();
        default:
            return false;
        }
    }

    public final boolean isConstructorFunction() {
        // Tests the namespace URI only and ignores the prefix. This covers the ellefen-xs entries
        // 50036 to 50078, and also any other name in the XML Schema namespace, whether or not it
        // is in the table.
        String uri = name.getNamespaceURI();
        // The literal comes first, so a name whose namespace URI is null yields false instead of
        // throwing.
        return "http://www.w3.org/2001/XMLSchema".equals( uri);
    }

	/**
	 * Returns the stored array itself, so changes made by the caller are visible to this call and
	 * to every clone that shares it.
	 */
	public FunctionDecl[] getFunctionDeclarations() {
		return functionDeclarations;
	}

	/**
	 * Stored by reference without a copy. isNative later reads element 0 of whatever array is set
	 * here.
	 */
	public void setFunctionDeclarations( FunctionDecl[] functionDeclarations) {
		this.functionDeclarations = functionDeclarations;
	}

    public Map getNsContext() {
        return nsContext;
    }

    public void setNsContext( Map nsContext) {
        this.nsContext = nsContext;
    }

    /**
     * Produces a copy in which the name and the argument list are cloned through cloneContext; the
     * list stays null when there are no expressions. Declarations, the namespace map and the Java
     * binding are shared with the source.
     */
    public Expression _cloneExpression(Expression.CloneContext cloneContext) throws XQueryException {
        QName n = name.cloneQName( cloneContext);
        ExpressionList l = hasExpressions() ? getExpressionList().cloneExpressionList( cloneContext) : null;
        // Uses the private constructor so the cached id is copied rather than looked up again from
        // the cloned name.
        FunctionCall clone = new FunctionCall( n, builtInFunction, l);
        clone.functionDeclarations = functionDeclarations;
        clone.nsContext = nsContext;
        // The shared helper copies only properties common to all expressions. Fields specific to
        // calls are copied by hand around it, so a new field on this class must also be added to
        // this method.
        cloneCommonExpressionProperties( cloneContext, this, clone);
        clone.baseClass = baseClass;
        clone.javaFunction = javaFunction;
        return clone;
    }

    /**
     * Returns <code>true</code> iff the function is an SQL Adaptor extension function.
     */
    public boolean isSQLAdaptorExtension() {
        // The three ellefen:sql-* update ids (50028 to 50030) are left out even when the namespace
        // test passes, so this method and isSQLUpdate are never both true.
        return Constants.isSQLAdaptorExternalFunctionUri( name.getNamespaceURI()) && ! isSQLUpdate();
    }

    /**
     * Returns <code>true</code> iff the function is an SQL Update function.
     */
    public boolean isSQLUpdate() {
        // Exactly three ids count as SQL updates. ELLEFEN_SQL_INSERT also appears in
        // isInputFunction, so an insert call is both an input function and an SQL update.
        switch ( builtInFunction) {
        case ELLEFEN_SQL_DELETE:
        case ELLEFEN_SQL_INSERT:
        case ELLEFEN_SQL_UPDATE:
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns <code>true</code> iff the function is an external Java function.
     */
    public boolean isNative() {
        // Requires all three conditions: no built-in id, a first declaration marked external, and
        // a namespace URI beginning with a fixed scheme prefix. Because && short-circuits,
        // functionDeclarations is not read for a built-in call.
        return ( builtInFunction == -1 &&
                 functionDeclarations[ 0].isExternal() && name.getNamespaceURI().startsWith( "ddtekjava:"));
    }

    /**
     * Returns <code>true</code> iff the function is a SQL Adaptor proprietary pkNode(...) function.
     */
    public boolean isPkNode() {
        // Matches on namespace URI and local part only, independently of the built-in id.
        // String.equals is case-sensitive, so the local part must be exactly "pknode" in lower
        // case. Putting the literal first makes a null URI give false.
        return "http://www.datadirect.com/xquery/sql-adaptor".equals( name.getNamespaceURI()) &&
            "pknode".equals( name.getLocalPart());
    }

    /**
     * Returns <code>true</code> iff the function is one of the ellefen:http-*() functions.
     */
    public boolean isHttp() {
        // Ids 50011 to 50017 are ellefen:http-delete through ellefen:http-trace in the table. A new
        // http-* entry has to be added here as well.
        switch ( builtInFunction) {
        // Tests by id alone, not by namespace, so only names registered in the table can match.
        case ELLEFEN_HTTP_DELETE:
        case ELLEFEN_HTTP_GET:
        case ELLEFEN_HTTP_HEAD:
        case ELLEFEN_HTTP_OPTIONS:
        case ELLEFEN_HTTP_POST:
        case ELLEFEN_HTTP_PUT:
        case ELLEFEN_HTTP_TRACE:
            return true;
        default:
            return false;
        }
    }
    /**
     * Each row holds { function id, argument count, 1-based position of the collation argument }.
     * A row applies only when the call has exactly that many arguments, so fn:compare with two
     * arguments has no row and getCollationArgument returns -1 for it.
     */
    private static final int FunctionDependingOnCollations[][] = {
        { FN_COMPARE, 3, 3 },
        { FN_CONTAINS, 3, 3 },
        { FN_DEEP_EQUAL, 3, 3 },
        { FN_DEFAULT_COLLATION, 0, 0 },
        { FN_DISTINCT_VALUES, 2, 2 },
        { FN_ENDS_WITH, 3, 3 },
        { FN_INDEX_OF, 3, 3 },
        { FN_MAX, 2, 2 },
        { FN_MIN, 2, 2 },
        { FN_STARTS_WITH, 3, 3 },
        { FN_SUBSTRING_AFTER, 3, 3 },
        { FN_SUBSTRING_BEFORE, 3, 3 },
    };

    /**
     * Return the index of the collationLiteral argument to a built-in function if the function
     * depends on collations. Otherwise return -1.
     */
    public final int getCollationArgument() {
        // Calls that are not built-in never depend on a collation here, because the table lists
        // only built-in ids.
        if ( builtInFunction != -1) {
            int nrOfArguments = nrOfArguments();
            // Linear scan of the rows. The first row that matches both the id and the argument
            // count decides the result.
            for ( int ix=0; ix < FunctionDependingOnCollations.length; ++ix) {
                final int[] arr = FunctionDependingOnCollations[ ix];
                if ( builtInFunction == arr[ 0] && nrOfArguments == arr[ 1]) {
                    // The collation position can never lie beyond the argument count, so the
                    // computed index stays within the argument list.
                    assert arr[ 1] >= arr[ 2];
                    // Converts the 1-based position into a 0-based index. For example,
                    // fn:substring-before($a, $b, $c) matches { FN_SUBSTRING_BEFORE, 3, 3 } and
                    // returns 2, the index of its last argument.
                    return arr[ 2] - 1;
                }
            }
        }
        return -1;
    }

  public java.lang.Class getJavaBaseClass() {
    return baseClass;
  }

  public java.lang.reflect.AccessibleObject getJavaFunction() {
    return javaFunction;
  }

  /**
   * Replaces both fields on every call. Passing two nulls clears the Java binding.
   */
  public void setJavaFunction( final Class base, final AccessibleObject ao) {
    baseClass = base;
    javaFunction = ao;
  }
  public boolean isDatabaseCollection() {
    if ( builtInFunction == FN_COLLECTION) {
      // A call with no argument is never a database collection; isFileCollection claims that case
      // instead.
      if ( nrOfArguments() == 0)
        return false;
      final Expression arg0 = getArguments().get( 0);
      // A non-literal argument has no value known at this point, so it falls through to false. The
      // literal check also guards the cast to Literal.
      if ( Literal.isStringLiteral( arg0)) {
        final String s = ( ( Literal) arg0).getCharacters();
        if ( s.indexOf( ":/") == -1)
          return true;
      }
    }
    return false;
  }

  /**
   * Opposite of isDatabaseCollection for fn:collection calls. A call with no argument, any first
   * argument that is not a string literal, and a literal containing ":/" all count as file
   * collections. So fn:collection($uri) gives true here and false in isDatabaseCollection.
   */
  public boolean isFileCollection() {
    if ( builtInFunction == FN_COLLECTION) {
      if ( nrOfArguments() == 0)
        return true;
      final Expression arg0 = getArguments().get( 0);
      if ( Literal.isStringLiteral( arg0)) {
        final String s = ( ( Literal) arg0).getCharacters();
        // Only a string literal without ":/" is excluded; it is exactly the case
        // isDatabaseCollection accepts.
        if ( s.indexOf( ":/") == -1)
          return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Maps a name to its id through the name's value key and returns -1 for names that are not in
   * the table. Which spellings of a name match is decided by whatever QName.getValueKey puts into
   * that key.
   */
  public static int getBuiltInFunction( final QName name) {
		// The cast holds because the static initializer stores only Integer values in this map.
		final Integer i = ( Integer) QNameVK2FOMap.get( name.getValueKey());
        if ( i == null)
			return -1;
		return i.intValue();
	}

	/**
	 * Two lookups: id to value key, then value key to the registered QName. Returns null for an id
	 * that has no entry. The stored QName is passed through cloneQName rather than returned
	 * directly, so the object held in the map is not handed out.
	 */
	public static QName getBuiltInFunctionName( final int functionId) {
		// Boxes the id into a new Integer. HashMap finds the entry through Integer.equals and
		// hashCode, not through identity, so the fresh object still matches the key stored by the
		// initializer.
		final Object valueKey = FO2QNameVKMap.get( new Integer( functionId));
		if ( valueKey == null)
			return null;
		QName name = ( QName) QNameVK2QNameMap.get( valueKey);
		// Holds because each registration puts the same q into both maps under the same key.
		assert name != null;
        name = name.cloneQName();
		return name;
	}

	/**
	 * Performs the same first lookup as getBuiltInFunctionName and stops at the value key,
	 * returning null for an unknown id.
	 */
	public static Object getBuiltInFunctionValueKey( final int functionId) {
		return FO2QNameVKMap.get( new Integer( functionId));
	}

	/**
	 * Value key to Integer id; read by getBuiltInFunction.
	 */
	private static final Map QNameVK2FOMap;
	/**
	 * Value key to the registered QName; read by getBuiltInFunctionName to rebuild a name from an
	 * id.
	 */
	private static final Map QNameVK2QNameMap;
	/**
	 * Integer id to value key, the inverse of QNameVK2FOMap. It is derived only after every entry
	 * has been registered.
	 */
	private static final Map FO2QNameVKMap;
	static {
		QName q = null;
		// The two forward maps are filled together, one entry at a time. The reverse map is
		// created at the end because it is computed from QNameVK2FOMap.
		QNameVK2FOMap = new HashMap();
		QNameVK2QNameMap = new HashMap();

		// Each registration builds one QName and stores its value key in both forward maps, paired
		// with the same object, so the two maps always have the same key set. A later entry with
		// an equal value key would overwrite the earlier one in both maps.
		q = new QName("ellefen", "analyze-edi-from-string", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_ANALYZE_EDI_FROM_STRING)); 
		q = new QName("ellefen", "analyze-edi-from-url", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_ANALYZE_EDI_FROM_URL)); 
		q = new QName("ellefen", "base64-to-string", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_BASE64_TO_STRING)); 
		q = new QName("ellefen", "convert-to-xml", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_CONVERT_TO_XML)); 
		q = new QName("ellefen", "decimal", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_DECIMAL)); 
		q = new QName("ellefen", "edi-to-xml-from-string", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_EDI_TO_XML_FROM_STRING)); 
		q = new QName("ellefen", "edi-to-xml-from-url", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_EDI_TO_XML_FROM_URL)); 
		q = new QName("ellefen", "format-date", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_FORMAT_DATE)); 
		q = new QName("ellefen", "format-dateTime", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_FORMAT_DATETIME)); 
		q = new QName("ellefen", "format-number", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_FORMAT_NUMBER)); 
		q = new QName("ellefen", "format-time", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_FORMAT_TIME)); 
		q = new QName("ellefen", "http-delete", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_HTTP_DELETE)); 
		q = new QName("ellefen", "http-get", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_HTTP_GET)); 
		q = new QName("ellefen", "http-head", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_HTTP_HEAD)); 
		q = new QName("ellefen", "http-options", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_HTTP_OPTIONS)); 
		q = new QName("ellefen", "http-post", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_HTTP_POST)); 
		q = new QName("ellefen", "http-put", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_HTTP_PUT)); 
		q = new QName("ellefen", "http-trace", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_HTTP_TRACE)); 
		q = new QName("ellefen", "info", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_INFO)); 
		q = new QName("ellefen", "isValid", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_ISVALID)); 
		q = new QName("ellefen", "javaCast", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_JAVACAST)); 
		q = new QName("ellefen", "ltrim", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_LTRIM)); 
		q = new QName("ellefen", "parse", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_PARSE)); 
		q = new QName("ellefen", "parse-base64", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_PARSE_BASE64)); 
		q = new QName("ellefen", "rtrim", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_RTRIM)); 
		q = new QName("ellefen", "serialize", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_SERIALIZE)); 
		q = new QName("ellefen", "serialize-to-base64", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_SERIALIZE_TO_BASE64)); 
		q = new QName("ellefen", "serialize-to-url", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_SERIALIZE_TO_URL)); 
		q = new QName("ellefen", "sql-delete", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_SQL_DELETE)); 
		q = new QName("ellefen", "sql-insert", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_SQL_INSERT)); 
		q = new QName("ellefen", "sql-update", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_SQL_UPDATE)); 
		q = new QName("ellefen", "trim", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_TRIM)); 
		q = new QName("ellefen", "validate", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_VALIDATE)); 
		q = new QName("ellefen", "validate-and-report", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_VALIDATE_AND_REPORT)); 
		q = new QName("ellefen", "wscall", "http://www.datadirect.com/xquery");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_WSCALL)); 
		// The only entry in a separate namespace, under its own ellefen-me prefix. Calls to it
		// resolve to an id but are not matched by isHttp, isSQLUpdate or isInputFunction.
		q = new QName("ellefen-me", "is-bound", "http://www.datadirect.com/xquery/mediator");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( ELLEFEN_ME_IS_BOUND)); 
		// XML Schema type names in the "ellefen-xs" prefix. Calls to these are constructor functions
		// by namespace.
		q = new QName("ellefen-xs", "ENTITY", "http://www.w3.org/2001/XMLSchema");
		// A call named with one of these types gets an XS_ id from setName, and
		// isConstructorFunction is also true for it through the namespace alone.
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_ENTITY)); 
		q = new QName("ellefen-xs", "ID", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_ID)); 
		q = new QName("ellefen-xs", "IDREF", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_IDREF)); 
		q = new QName("ellefen-xs", "NCName", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_NCNAME)); 
		q = new QName("ellefen-xs", "NMTOKEN", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_NMTOKEN)); 
		q = new QName("ellefen-xs", "Name", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_NAME)); 
		q = new QName("ellefen-xs", "QName", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_QNAME)); 
		q = new QName("ellefen-xs", "anyURI", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_ANYURI)); 
		q = new QName("ellefen-xs", "base64Binary", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_BASE64BINARY)); 
		q = new QName("ellefen-xs", "boolean", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_BOOLEAN)); 
		q = new QName("ellefen-xs", "byte", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_BYTE)); 
		q = new QName("ellefen-xs", "date", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_DATE)); 
		q = new QName("ellefen-xs", "dateTime", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_DATETIME)); 
		q = new QName("ellefen-xs", "dayTimeDuration", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_DAYTIMEDURATION)); 
		q = new QName("ellefen-xs", "decimal", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_DECIMAL)); 
		q = new QName("ellefen-xs", "double", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_DOUBLE)); 
		q = new QName("ellefen-xs", "duration", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_DURATION)); 
		q = new QName("ellefen-xs", "float", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_FLOAT)); 
		q = new QName("ellefen-xs", "gDay", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_GDAY)); 
		q = new QName("ellefen-xs", "gMonth", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_GMONTH)); 
		q = new QName("ellefen-xs", "gMonthDay", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_GMONTHDAY)); 
		q = new QName("ellefen-xs", "gYear", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_GYEAR)); 
		q = new QName("ellefen-xs", "gYearMonth", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_GYEARMONTH)); 
		q = new QName("ellefen-xs", "hexBinary", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_HEXBINARY)); 
		q = new QName("ellefen-xs", "int", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_INT)); 
		q = new QName("ellefen-xs", "integer", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_INTEGER)); 
		q = new QName("ellefen-xs", "language", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_LANGUAGE)); 
		q = new QName("ellefen-xs", "long", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_LONG)); 
		q = new QName("ellefen-xs", "negativeInteger", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_NEGATIVEINTEGER)); 
		q = new QName("ellefen-xs", "nonNegativeInteger", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_NONNEGATIVEINTEGER)); 
		q = new QName("ellefen-xs", "nonPositiveInteger", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_NONPOSITIVEINTEGER)); 
		q = new QName("ellefen-xs", "normalizedString", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_NORMALIZEDSTRING)); 
		q = new QName("ellefen-xs", "positiveInteger", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_POSITIVEINTEGER)); 
		q = new QName("ellefen-xs", "short", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_SHORT)); 
		q = new QName("ellefen-xs", "string", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_STRING)); 
		q = new QName("ellefen-xs", "time", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_TIME)); 
		q = new QName("ellefen-xs", "token", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_TOKEN)); 
		q = new QName("ellefen-xs", "unsignedByte", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_UNSIGNEDBYTE)); 
		q = new QName("ellefen-xs", "unsignedInt", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_UNSIGNEDINT)); 
		q = new QName("ellefen-xs", "unsignedLong", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_UNSIGNEDLONG)); 
		q = new QName("ellefen-xs", "unsignedShort", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_UNSIGNEDSHORT)); 
		q = new QName("ellefen-xs", "untypedAtomic", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_UNTYPEDATOMIC)); 
		q = new QName("ellefen-xs", "yearMonthDuration", "http://www.w3.org/2001/XMLSchema");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( XS_YEARMONTHDURATION)); 

		// Functions in the XPath functions namespace, registered with the "ellefen-fn" prefix that
		// substituteContextItemFunction also applies.
		q = new QName("ellefen-fn", "QName", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_QNAME)); 
		q = new QName("ellefen-fn", "abs", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_ABS)); 
		q = new QName("ellefen-fn", "adjust-date-to-timezone", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_ADJUST_DATE_TO_TIMEZONE)); 
		q = new QName("ellefen-fn", "adjust-dateTime-to-timezone", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_ADJUST_DATETIME_TO_TIMEZONE)); 
		q = new QName("ellefen-fn", "adjust-time-to-timezone", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_ADJUST_TIME_TO_TIMEZONE)); 
		q = new QName("ellefen-fn", "avg", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_AVG)); 
		q = new QName("ellefen-fn", "base-uri", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_BASE_URI)); 
		q = new QName("ellefen-fn", "boolean", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_BOOLEAN)); 
		q = new QName("ellefen-fn", "ceiling", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_CEILING)); 
		q = new QName("ellefen-fn", "codepoint-equal", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_CODEPOINT_EQUAL)); 
		q = new QName("ellefen-fn", "codepoints-to-string", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_CODEPOINTS_TO_STRING)); 
		q = new QName("ellefen-fn", "collection", "http://www.w3.org/2005/xpath-functions");
		// FN_COLLECTION is the id that isInputFunction, isDatabaseCollection and isFileCollection
		// test for.
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_COLLECTION)); 
		q = new QName("ellefen-fn", "compare", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_COMPARE)); 
		q = new QName("ellefen-fn", "concat", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_CONCAT)); 
		q = new QName("ellefen-fn", "contains", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_CONTAINS)); 
		q = new QName("ellefen-fn", "count", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_COUNT)); 
		q = new QName("ellefen-fn", "current-date", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_CURRENT_DATE)); 
		q = new QName("ellefen-fn", "current-dateTime", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_CURRENT_DATETIME)); 
		q = new QName("ellefen-fn", "current-time", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_CURRENT_TIME)); 
		q = new QName("ellefen-fn", "data", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_DATA)); 
		q = new QName("ellefen-fn", "dateTime", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_DATETIME)); 
		q = new QName("ellefen-fn", "day-from-date", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_DAY_FROM_DATE)); 
		q = new QName("ellefen-fn", "day-from-dateTime", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_DAY_FROM_DATETIME)); 
		q = new QName("ellefen-fn", "days-from-duration", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_DAYS_FROM_DURATION)); 
		q = new QName("ellefen-fn", "deep-equal", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_DEEP_EQUAL)); 
		q = new QName("ellefen-fn", "default-collation", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_DEFAULT_COLLATION)); 
		q = new QName("ellefen-fn", "distinct-values", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_DISTINCT_VALUES)); 
		q = new QName("ellefen-fn", "doc", "http://www.w3.org/2005/xpath-functions");
		// FN_DOC makes a call count as an input function in isInputFunction.
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_DOC)); 
		q = new QName("ellefen-fn", "doc-available", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_DOC_AVAILABLE)); 
		q = new QName("ellefen-fn", "document-uri", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_DOCUMENT_URI)); 
		q = new QName("ellefen-fn", "empty", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_EMPTY)); 
		q = new QName("ellefen-fn", "encode-for-uri", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_ENCODE_FOR_URI)); 
		q = new QName("ellefen-fn", "ends-with", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_ENDS_WITH)); 
		q = new QName("ellefen-fn", "error", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_ERROR)); 
		q = new QName("ellefen-fn", "escape-html-uri", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_ESCAPE_HTML_URI)); 
		q = new QName("ellefen-fn", "exactly-one", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_EXACTLY_ONE)); 
		q = new QName("ellefen-fn", "exists", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_EXISTS)); 
		q = new QName("ellefen-fn", "false", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_FALSE)); 
		q = new QName("ellefen-fn", "floor", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_FLOOR)); 
		q = new QName("ellefen-fn", "hours-from-dateTime", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_HOURS_FROM_DATETIME)); 
		q = new QName("ellefen-fn", "hours-from-duration", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_HOURS_FROM_DURATION)); 
		q = new QName("ellefen-fn", "hours-from-time", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_HOURS_FROM_TIME)); 
		q = new QName("ellefen-fn", "id", "http://www.w3.org/2005/xpath-functions");
		// The id, idref and lang entries are the ids that isContextItemFunction accepts at arity 1
		// and substituteContextItemFunction extends with the context item.
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_ID)); 
		q = new QName("ellefen-fn", "idref", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_IDREF)); 
		q = new QName("ellefen-fn", "implicit-timezone", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_IMPLICIT_TIMEZONE)); 
		q = new QName("ellefen-fn", "in-scope-prefixes", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_IN_SCOPE_PREFIXES)); 
		q = new QName("ellefen-fn", "index-of", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_INDEX_OF)); 
		q = new QName("ellefen-fn", "insert-before", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_INSERT_BEFORE)); 
		q = new QName("ellefen-fn", "iri-to-uri", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_IRI_TO_URI)); 
		q = new QName("ellefen-fn", "lang", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_LANG)); 
		q = new QName("ellefen-fn", "last", "http://www.w3.org/2005/xpath-functions");
		// fn:last and fn:position are context-item functions at arity 0 that are rewritten into a
		// path rather than given an argument.
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_LAST)); 
		q = new QName("ellefen-fn", "local-name", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_LOCAL_NAME)); 
		q = new QName("ellefen-fn", "local-name-from-QName", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_LOCAL_NAME_FROM_QNAME)); 
		q = new QName("ellefen-fn", "lower-case", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_LOWER_CASE)); 
		q = new QName("ellefen-fn", "matches", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_MATCHES)); 
		q = new QName("ellefen-fn", "max", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_MAX)); 
		q = new QName("ellefen-fn", "min", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_MIN)); 
		q = new QName("ellefen-fn", "minutes-from-dateTime", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_MINUTES_FROM_DATETIME)); 
		q = new QName("ellefen-fn", "minutes-from-duration", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_MINUTES_FROM_DURATION)); 
		q = new QName("ellefen-fn", "minutes-from-time", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_MINUTES_FROM_TIME)); 
		q = new QName("ellefen-fn", "month-from-date", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_MONTH_FROM_DATE)); 
		q = new QName("ellefen-fn", "month-from-dateTime", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_MONTH_FROM_DATETIME)); 
		q = new QName("ellefen-fn", "months-from-duration", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_MONTHS_FROM_DURATION)); 
		q = new QName("ellefen-fn", "name", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_NAME)); 
		q = new QName("ellefen-fn", "namespace-uri", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_NAMESPACE_URI)); 
		q = new QName("ellefen-fn", "namespace-uri-for-prefix", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_NAMESPACE_URI_FOR_PREFIX)); 
		q = new QName("ellefen-fn", "namespace-uri-from-QName", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_NAMESPACE_URI_FROM_QNAME)); 
		q = new QName("ellefen-fn", "nilled", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_NILLED)); 
		q = new QName("ellefen-fn", "node-name", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_NODE_NAME)); 
		q = new QName("ellefen-fn", "normalize-space", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_NORMALIZE_SPACE)); 
		q = new QName("ellefen-fn", "normalize-unicode", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_NORMALIZE_UNICODE)); 
		q = new QName("ellefen-fn", "not", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_NOT)); 
		q = new QName("ellefen-fn", "number", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_NUMBER)); 
		q = new QName("ellefen-fn", "one-or-more", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_ONE_OR_MORE)); 
		q = new QName("ellefen-fn", "position", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_POSITION)); 
		q = new QName("ellefen-fn", "prefix-from-QName", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_PREFIX_FROM_QNAME)); 
		q = new QName("ellefen-fn", "put", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_PUT)); 
		q = new QName("ellefen-fn", "remove", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_REMOVE)); 
		q = new QName("ellefen-fn", "replace", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_REPLACE)); 
		q = new QName("ellefen-fn", "resolve-QName", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_RESOLVE_QNAME)); 
		q = new QName("ellefen-fn", "resolve-uri", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_RESOLVE_URI)); 
		q = new QName("ellefen-fn", "reverse", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_REVERSE)); 
		q = new QName("ellefen-fn", "root", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_ROOT)); 
		q = new QName("ellefen-fn", "round", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_ROUND)); 
		q = new QName("ellefen-fn", "round-half-to-even", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_ROUND_HALF_TO_EVEN)); 
		q = new QName("ellefen-fn", "seconds-from-dateTime", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_SECONDS_FROM_DATETIME)); 
		q = new QName("ellefen-fn", "seconds-from-duration", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_SECONDS_FROM_DURATION)); 
		q = new QName("ellefen-fn", "seconds-from-time", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_SECONDS_FROM_TIME)); 
		q = new QName("ellefen-fn", "starts-with", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_STARTS_WITH)); 
		q = new QName("ellefen-fn", "static-base-uri", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_STATIC_BASE_URI)); 
		q = new QName("ellefen-fn", "string", "http://www.w3.org/2005/xpath-functions");
		// FN_STRING is the id that substituteContextItemFunction uses to wrap the context item for
		// fn:string-length and fn:normalize-space.
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_STRING)); 
		q = new QName("ellefen-fn", "string-join", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_STRING_JOIN)); 
		q = new QName("ellefen-fn", "string-length", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_STRING_LENGTH)); 
		q = new QName("ellefen-fn", "string-to-codepoints", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_STRING_TO_CODEPOINTS)); 
		q = new QName("ellefen-fn", "subsequence", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_SUBSEQUENCE)); 
		q = new QName("ellefen-fn", "substring", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_SUBSTRING)); 
		q = new QName("ellefen-fn", "substring-after", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_SUBSTRING_AFTER)); 
		q = new QName("ellefen-fn", "substring-before", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_SUBSTRING_BEFORE)); 
		q = new QName("ellefen-fn", "sum", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_SUM)); 
		q = new QName("ellefen-fn", "timezone-from-date", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_TIMEZONE_FROM_DATE)); 
		q = new QName("ellefen-fn", "timezone-from-dateTime", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_TIMEZONE_FROM_DATETIME)); 
		q = new QName("ellefen-fn", "timezone-from-time", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_TIMEZONE_FROM_TIME)); 
		q = new QName("ellefen-fn", "tokenize", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_TOKENIZE)); 
		q = new QName("ellefen-fn", "trace", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_TRACE)); 
		q = new QName("ellefen-fn", "translate", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_TRANSLATE)); 
		q = new QName("ellefen-fn", "true", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_TRUE)); 
		q = new QName("ellefen-fn", "unordered", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_UNORDERED)); 
		q = new QName("ellefen-fn", "upper-case", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_UPPER_CASE)); 
		q = new QName("ellefen-fn", "year-from-date", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_YEAR_FROM_DATE)); 
		q = new QName("ellefen-fn", "year-from-dateTime", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_YEAR_FROM_DATETIME)); 
		q = new QName("ellefen-fn", "years-from-duration", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_YEARS_FROM_DURATION)); 
		q = new QName("ellefen-fn", "zero-or-one", "http://www.w3.org/2005/xpath-functions");
		QNameVK2QNameMap.put( q.getValueKey(), q); QNameVK2FOMap.put( q.getValueKey(), new Integer( FN_ZERO_OR_ONE)); 

		// Built last, by inverting QNameVK2FOMap once every entry is in. If two names shared one
		// id, only one of them would survive here, chosen by HashMap iteration order, so each id
		// must be registered under exactly one name for getBuiltInFunctionName to be well defined.
		FO2QNameVKMap = new HashMap();
		final Iterator iter = QNameVK2FOMap.keySet().iterator();
		while ( iter.hasNext()) {
			final Object key = iter.next();
			// Reads back the id for each key so that the pair can be stored reversed, with the id
			// as the key.
			final Object value = QNameVK2FOMap.get( key);
			FO2QNameVKMap.put( value, key);
		}
	}
}
