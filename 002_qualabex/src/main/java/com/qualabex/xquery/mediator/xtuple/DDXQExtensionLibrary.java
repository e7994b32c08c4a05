package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.SaxonSourcePhysOpImpl;
import com.qualabex.xquery.mediator.projection.ProjectionFactory;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.expr.Expression;
import com.qualabex.xquery.saxon.expr.StaticContext;
import com.qualabex.xquery.saxon.functions.FunctionLibrary;
import com.qualabex.xquery.saxon.functions.JavaExtensionFunctionFactory;
import com.qualabex.xquery.saxon.om.StructuredQName;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.typing.XQType;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Saxon extension library that replaces occurances of XQuery built-in and Java external functions
 * with DDXQ versions.
 *
 */
public class DDXQExtensionLibrary implements FunctionLibrary {

	private final ExpressionEvaluator expressionEvaluator;
	private final Configuration config;

	/**
	 * List of unbound FunctionCall items. It is shared with the partner DDXQExtensionLibrary.
	 * When invoked, this FunctionLibrary.bind() sets as null the corresponding item. Current items
	 * list position is keept for items re-used from the shared list.
	 */
	private List functionCalls;

	private ObjectModelFactory omFactory;
	private DDXQBuiltInFunctions builtInFunctions;
	private List extensionFunctionCalls; // list of binded functions
	private Map streamingFunctions; // functions used within the streaming source

	public DDXQExtensionLibrary(ExpressionEvaluator expressionEvaluator, ObjectModelFactory omFactory) {
		this(expressionEvaluator, omFactory, new ArrayList());
	}

	/**
	 * Constructor.
	 */
	private DDXQExtensionLibrary(ExpressionEvaluator expressionEvaluator, ObjectModelFactory omFactory,
			List functionCalls) {

		this.expressionEvaluator = expressionEvaluator;
		this.config = expressionEvaluator.getConfiguration();
		this.omFactory = omFactory;
		this.functionCalls = functionCalls;
	}

	/**
	 * Add external Java function to the remaining functionCalls and return the local name prefix
	 * used to find it again when binding.
	 */
	public String addJavaExternalFunction(FunctionCall expression) {

		assert expression != null;

		// Calls in the streaming-source namespace get no prefix. bind() resolves them through
		// streamingFunctions by their plain local name instead.
		if (expression.getName().getNamespaceURI()
				.equals("ddtekjava:com.qualabex.xquery.mediator.plan.StreamingSourcePhysOpImpl")) {
			return null; // follow standard behavior (ie, not repplaced)
		}

		// append expression at the end of the list
		int index = functionCalls.size();
		functionCalls.add(expression);

		// The prefix encodes the list position. For example, the call added at index 3 yields
		// "EJF3_", and bind() parses the digits back to reach this entry.
		return "EJF" + index + '_';
	}

	/**
	 * Add DDXQ built-in function to the remaining functionCalls and return the local name prefix
	 * used to find it again when binding.
	 */
	public String addDDXQBuiltInFunction(FunctionCall expression) {

		assert expression != null;

		// append expression at the end of the list
		int index = functionCalls.size();
		functionCalls.add(expression);

		// Same scheme as external functions: index 3 gives "DDXQ3_". bind() parses the digits
		// after the four-letter tag up to the first underscore.
		return "DDXQ" + index + '_';
	}

	/**
	 * Add identifiers of functions used for streaming processing.
	 */
	public void addStreamingAdaptorFunction(String local, Expression expression) {

		if (streamingFunctions == null) {
			streamingFunctions = new HashMap();
		}
		// Created on first use. bind() finds streaming calls here by local name, so they must be
		// registered before binding.
		streamingFunctions.put(local, expression);
	}

	/**
	 * Set shared execution context for DDXQ built-in functions and bound external functions.
	 */
	public void setExecutionContext(ExecutionContext executionContext) {

		// Either collection may still be null if bind() never routed a call of that kind.
		if (builtInFunctions != null) {
			builtInFunctions.setExecutionContext(executionContext);
		}

		if (extensionFunctionCalls != null) {

			// add default context to external functions called in the initial expression
			Iterator iter = extensionFunctionCalls.iterator();
			while (iter.hasNext()) {
				DDXQExtensionFunctionCall fc = (DDXQExtensionFunctionCall) iter.next();
				fc.setExecutionContext(executionContext);
			}
		}
	}

	/**
	 * Bind a function within this library
	 *
	 * @param functionName the fully qualified name of the function
	 * @param staticArgs the expressions supplied statically in the function call; this does
	 *        <i>not</i> include any arguments that were omitted and replaced by defaults
	 * @param sc An object giving access to the static context of the function call
	 * @return an Expression representing the function call if this function name and arity are
	 *         known; or null otherwise. If the function name is available with some other arity, it
	 *         is recommended to throw an XPathException indicating the arity problem
	 */
	public Expression bind(StructuredQName functionName, Expression[] staticArgs, StaticContext sc)
			throws XPathException {

		String uri = functionName.getNamespaceURI();
		String local = functionName.getLocalName();

		// route SequenceIt() calls to SaxonSourcePhysOpImpl
		if ("java:com.qualabex.xquery.mediator.plan.SaxonSourcePhysOpImpl".equals(uri)
				&& "SequenceIt".equals(local)) {

			// SequenceIt is bound straight to the one-argument
			// SaxonSourcePhysOpImpl.SequenceIt(Value) method through the "java" extension factory.
			JavaExtensionFunctionFactory factory =
					(JavaExtensionFunctionFactory) config.getExtensionFunctionFactory("java");
			Class theClass = SaxonSourcePhysOpImpl.class;

			Method theMethod = null;  //( will be assigned )
			try {
				Class[] args = {Value.class};
				theMethod = theClass.getMethod("SequenceIt", args);

			} catch(SecurityException e) {
				assert false;
			} catch(NoSuchMethodException e) {
				assert false;
			}
			return factory.makeExtensionFunctionCall(functionName, theClass, theMethod, staticArgs);
		}

		// route DDXQ built-in function calls
		else if (local.startsWith("DDXQ") && ("http://www.datadirect.com/xquery".equals(uri)
				|| "http://www.datadirect.com/xquery/mediator".equals(uri))) {

			int endIndex = local.indexOf('_');
			assert endIndex != -1;

			// retrieve DDXQ FunctionCall from cached functionCalls
			int ix = Integer.parseInt(local.substring(4, endIndex));
			local = local.substring(endIndex + 1); // remove DDXQ<ix>_

			functionName = new StructuredQName(functionName.getPrefix(), uri, local);

			assert ix >= 0 && ix < functionCalls.size();
			// Clearing the slot lets each registered call bind only once. The list keeps its
			// length, so other prefixes still point at their own entries. Copies that share the
			// list see the cleared slot too.
			FunctionCall expression = (FunctionCall) functionCalls.set(ix, null);
			assert expression != null;

			if (builtInFunctions == null) { // 1st time, initilize
				builtInFunctions = new DDXQBuiltInFunctions(expressionEvaluator);
			}
			return builtInFunctions.bind(functionName, staticArgs, expression);
		}

		// route DDXQ streaming function calls
		else if (uri.equals("ddtekjava:com.qualabex.xquery.mediator.plan.StreamingSourcePhysOpImpl")) {

			// Reuses the registered call object and replaces its arguments with the ones from this
			// call site.
			com.qualabex.xquery.saxon.expr.FunctionCall fc =
					(com.qualabex.xquery.saxon.expr.FunctionCall) streamingFunctions.get(local);
			assert fc != null;
			fc.setArguments(staticArgs);
			return fc;
		}

		// route Java external function calls
		else if (uri.startsWith("ddtekjava:")) {

			// A name without "EJF", or without an underscore after it, returns null, leaving it to
			// standard binding.
			if (local.startsWith("EJF")) {

				int endIndex = local.indexOf('_');
				if (endIndex == -1) {
					return null; // not managed within DDXQEF mechanism
				}

				// retrieve FunctionCall from cached functionCalls
				int ix = Integer.parseInt(local.substring(3, endIndex));

				assert ix >= 0 && ix < functionCalls.size();
				FunctionCall expression = (FunctionCall) functionCalls.set(ix, null);
				AccessibleObject ao = expression.getJavaFunction();
				Class aoClass = expression.getJavaBaseClass();
				assert ao != null;

				// remove leading "EJF<ix>_"
				local = local.substring(endIndex + 1);
				functionName = new StructuredQName(functionName.getPrefix(), uri, local);

				DDXQExtensionFunctionCall.Argument[] arguments = DDXQExtensionFunctionCall.Argument.createArray(expression, null);

				XQType resultType = expression.getXQType();

				DDXQExtensionFunctionCall fn = new DDXQExtensionFunctionCall(omFactory);

				fn.init(functionName, expression.getLineNumber(), expression.getColumnNumber(), config, ao, aoClass, arguments,
						resultType, null, ProjectionFactory.identifierFor(expression));
				fn.setArguments(staticArgs);

				if (extensionFunctionCalls == null) {
					extensionFunctionCalls = new ArrayList(); // initialize
				}
				// Kept so setExecutionContext can later give each bound call the shared context.
				extensionFunctionCalls.add(fn);
				return fn;
			}
		}

		return null; // ie, not ExtensionFunction and standard execution mode
	}

	/**
	 * Create a similar copy of this FunctionLibrary, which can be modified.
	 *
	 * @return the copy.
	 */
	public FunctionLibrary copy() {

		// The copy shares the same functionCalls list, so an index handed out through either
		// library binds in both. builtInFunctions, extensionFunctionCalls and streamingFunctions
		// start empty in the copy.
		return new DDXQExtensionLibrary(expressionEvaluator, omFactory, functionCalls);
	}

	/**
	 * Not supported by this library.
	 *
	 * @param functionName the fully-qualified function name
	 * @param arity the number of arguments that the function takes
	 * @return never returns normally
	 */
	public boolean isAvailable(StructuredQName functionName, int arity) {
		throw new UnsupportedOperationException();
	}
}
