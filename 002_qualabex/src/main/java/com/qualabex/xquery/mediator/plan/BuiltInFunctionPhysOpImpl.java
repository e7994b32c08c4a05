package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.URIResolverImpl;
import com.qualabex.xquery.UpdatingURIResolverImpl;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.MediatorUtil;
import com.qualabex.xquery.mediator.xtuple.SaxonToXQueryStreamReader;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XQueryStreamReaderSequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.pull.UnconstructedParent;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.value.Base64BinaryValue;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.serialize.Serializer;
import com.qualabex.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.StringUtility;
import com.qualabex.xquery.util.XQueryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

/**
 * Abstract physical operator for built in functions.
 */
public abstract class BuiltInFunctionPhysOpImpl extends PhysicalOperatorImpl
{
	// fields
	protected final ExpressionLocation location;
	/**
	 * The argument arrays are parallel. Entry i of argumentIndices names the plan variable for
	 * argument i, and a non-null entry i of argumentValues replaces that variable with a constant.
	 * A -1 index comes only from ensureIndexArguments padding, and such an entry always has a
	 * constant.
	 */
	protected final int[] argumentIndices;
	protected final Value[] argumentValues;
	protected final XQType[] argumentTypes;
	protected final MappedExpressionLocation[] argumentLoc;
	/**
	 * These explain-plan fields stay null until setPlanExplainInformation is called, and
	 * letVarName may remain null after that.
	 */
	private String letVarName;
	private String targetVarName;
	private String[] argumentsForExplain;
	private String[] externalVariablesForExplain;

	/**
	 * Processes variables used by the given function call expression,
	 * and adds the variable names to the given collection.
	 * Basically we are only interested in variables used as an argument
	 * to a built in function. */
	public static void processUsedVariables (FunctionCall expression,
		Collection usedVariables)
	{
		assert expression != null;
		assert usedVariables != null;
		Expression arg = null;

		// expression kind 71 is a variable reference
		switch (expression.getBuiltInFunction ()) {

			// Each case reads arguments by position, so the call must have at least as many
			// arguments as indexed: two here (50026 may leave out its options), three for 50027.
			// Only an argument that is itself a bare variable reference is recorded; variables
			// nested deeper are not. Whether a variable passed twice appears once or twice
			// depends on the kind of collection given.
			case BuiltInFunctions.ELLEFEN_SERIALIZE: {
					// add variables used as arguments
					arg = expression.getArguments ().get (1);
					if (arg.getExpressionKind ()==Expression.VAR_NAME)
					{
						usedVariables.add (((VarName)arg).getName ().
							getLocalPart ());
					}
					arg = expression.getArguments ().get (0);
					if (arg.getExpressionKind ()==Expression.VAR_NAME)
					{
						usedVariables.add (((VarName)arg).getName ().
							getLocalPart ());
					}
				}
				break;
			case BuiltInFunctions.ELLEFEN_SERIALIZE_TO_BASE64: {
					// add variables used as arguments; the options argument may be left out
					if (expression.nrOfArguments ()>1)
					{
						arg = expression.getArguments ().get (1);
						if (arg.getExpressionKind ()==Expression.VAR_NAME)
						{
							usedVariables.add (((VarName)arg).getName ().
								getLocalPart ());
						}
					}
					arg = expression.getArguments ().get (0);
					if (arg.getExpressionKind ()==Expression.VAR_NAME)
					{
						usedVariables.add (((VarName)arg).getName ().
							getLocalPart ());
					}
				}
				break;

			case BuiltInFunctions.ELLEFEN_SERIALIZE_TO_URL: {
					// add variables used as arguments
					arg = expression.getArguments ().get (1);
					if (arg.getExpressionKind ()==Expression.VAR_NAME)
					{
						usedVariables.add (((VarName)arg).getName ().
							getLocalPart ());
					}
					arg = expression.getArguments ().get (2);
					if (arg.getExpressionKind ()==Expression.VAR_NAME)
					{
						usedVariables.add (((VarName)arg).getName ().
							getLocalPart ());
					}
					arg = expression.getArguments ().get (0);
					if (arg.getExpressionKind ()==Expression.VAR_NAME)
					{
						usedVariables.add (((VarName)arg).getName ().
							getLocalPart ());
					}
				} break;

			case BuiltInFunctions.FN_PUT: {
					// add variables used as arguments
					arg = expression.getArguments ().get (1);
					if (arg.getExpressionKind ()==Expression.VAR_NAME)
					{
						usedVariables.add (((VarName)arg).getName ().
							getLocalPart ());
					}
					arg = expression.getArguments ().get (0);
					if (arg.getExpressionKind ()==Expression.VAR_NAME)
					{
						usedVariables.add (((VarName)arg).getName ().
							getLocalPart ());
					}
				}
				break;

			// Any other function id trips the assertion when assertions are enabled. With
			// assertions off, nothing is added.
			default: {
				assert false;
			}
		}
	}

	protected BuiltInFunctionPhysOpImpl (int quantifier,
		ExpressionLocation location,
		XQType[] argumentTypes,
		MappedExpressionLocation[] argumentLoc,
		int[] argumentIndices,
		Value[] argumentValues)
	{
		super (quantifier, 1);

		assert location != null;
		this.location = location;

		// Either only argumentTypes is given and there are no indices or values, or all three
		// arrays have one entry per parameter.
		assert (argumentTypes!=null && argumentIndices==null &&
			argumentValues==null) ||
			(argumentTypes.length==argumentIndices.length &&
			argumentTypes.length==argumentValues.length);
		this.argumentTypes = argumentTypes;
		this.argumentLoc = argumentLoc;
		this.argumentIndices = argumentIndices;
		this.argumentValues = argumentValues;
	}

	/**
	 * Returns the name of the builtin function.
	 */
	public abstract String getName();

	/**
	 * Indicates if the physical operator is streaming or not.
	 * Under the cover, it may have been implemented by another operator
	 * that streams internally. Indicates the streaming behavior as seen
	 * from the outside.
	 */
	public abstract boolean isStreaming ();

	/**
	 * Returns the number of arguments to this operator.
	 */
	public final int nrOfArgument()
	{
		// This is zero when no indices were supplied, even if argumentTypes declares parameters.
		return (argumentIndices==null ? 0 : argumentIndices.length);
	}

	/**
	 * Returns the argument index of the specified argument.
	 */
	public final int getArgumentIndex(int index)
	{
		// A padded argument returns -1 here.
		return argumentIndices[index];
	}

	/**
	 * Returns the argument value of the specified argument.
	 */
	public final Value getArgumentValue(int index)
	{
		// A padded argument returns the empty sequence here, and an argument read from a variable
		// returns null.
		return argumentValues[index];
	}

	/**
	 * Sets information needed to generate the Explain plan.
	 */
	public final void setPlanExplainInformation(
		String letVarName,
		String targetVarName,
		String[] argumentsForExplain,
		String[] externalVariablesForExplain)
	{
		this.letVarName = letVarName;
		// The target name and both arrays must be non-null. The arrays are stored as given, not
		// copied.
		assert targetVarName != null;
		this.targetVarName = targetVarName;
		assert argumentsForExplain != null;
		this.argumentsForExplain = argumentsForExplain;
		assert externalVariablesForExplain != null;
		this.externalVariablesForExplain = externalVariablesForExplain;
	}

	/**
	 * Returns the name of the variable introduced by the LetPlanOP
	 * that contains this operator.
	 */
	public final String getLetVarName()
	{
		return letVarName;
	}

	/**
	 * Returns the name of the variable introduced by this operator.
	 */
	public final String getTargetVarName()
	{
		return targetVarName;
	}

	/**
	 * Returns the name of the function argument.
	 * Used by physical plan explain.
	 */
	public final String getArgumentForExplain(int index)
	{
		return argumentsForExplain[index];
	}

	/**
	 * Returns the list of used/referenced external variables.
	 * Used by physical plan explain.
	 */
	public final String[] getExternalVariablesForExplain()
	{
		return externalVariablesForExplain;
	}

	/**
	 * Implements the visitor pattern.
	 * Simply calls the <code>visit</code> method of the given visitor,
	 * with this operator as the parameter.
	 *
	 * @param visitor the visitor.
	 *
	 * @throws XQueryException if an error occurs.
	 */
	@Override
	public void accept (ExecutionPlanVisitor visitor)
		throws XQueryException
	{
		visitor.visit (this);
	}

	/**
	 * Prepares for execution and returns the associated physical operator
	 * context to keep the state of this operatorImpl.
	 *
	 * @param executionPlanContext wrapper for all constructors needed.
	 * @param physicalOperatorContext the parameter values for this execution.
	 *
	 * @throws XQueryException if an error occurs.
	 */
	@Override
	public PhysicalOperatorContext execute (
		ExecutionPlanContext executionPlanContext,
		PhysicalOperatorContext physicalOperatorContext)
		throws XQueryException
	{
		// Each execution gets a fresh context with atEnd false, so the operator state lives in the
		// context, not in the operator.
		return new FunctionOperatorContext ();
	}

	// ---------------------------------------------------------------- method
	/**
	 * Returns the argument with given argument index, resolving
	 * it through the execution plan context if necessary.
	 */
	protected Value getArgumentAsValue (
		int argumentIx,
		ExecutionPlanContext planContext) throws XQueryException
	{
		assert argumentIx>=0 &&
			argumentIndices!=null &&
			argumentIx<argumentIndices.length;
		assert planContext != null;

		// A non-null constant in argumentValues always takes precedence over the plan variable.
		// This is what makes padded arguments read as the empty sequence instead of looking up
		// variable -1.
		Value value = argumentValues[argumentIx] != null ?
			argumentValues[argumentIx] :
			planContext.getCurrentVariable (argumentIndices[argumentIx]).
				getValue ();

		// The quantifier is checked whether the value came from a constant or from a variable.
		checkQuantifier (argumentIx, value);

		return value;
	}

	/**
	 * Returns the argument with given argument index, resolving
	 * it through the execution plan context if necessary.
	 */
	protected Item getArgumentAsItem (
		int argumentIx,
		ExecutionPlanContext planContext) throws XQueryException
	{
		assert argumentIx >= 0 &&
			argumentIndices != null &&
			argumentIx < argumentIndices.length;
		assert planContext != null;

		Value value = argumentValues[argumentIx] != null ?
			argumentValues[argumentIx] :
			planContext.getCurrentVariable (argumentIndices[argumentIx]).
				getValue ();

		// The count is checked before the value is narrowed to a single item.
		checkQuantifier (argumentIx, value);

		return value.asItem ();
	}

	/**
	 * Returns the argument for the given argument index as a string,
	 * that is, the string value of its first item.
	 */
	protected String getArgumentAsString (
		int argumentIx,
		ExecutionPlanContext planContext) throws XQueryException
	{
		assert argumentIx>=0 &&
			argumentIndices!=null &&
			argumentIx<argumentIndices.length;
		assert planContext != null;

		Value value = argumentValues[argumentIx] != null ?
			argumentValues[argumentIx] :
			planContext.getCurrentVariable (argumentIndices[argumentIx]).
				getValue ();

		// get the text/string value
		//
		checkQuantifier (argumentIx, value);

		// Only the first item's string value is used. With quantifiers 0 or 1, checkQuantifier has
		// already rejected a second item.
		return value.itemAt (0).getStringValue ();
	}

	/**
	 * Returns the argument for given argument index, resolving
	 * it through the execution plan context if necessary,
	 * as a stream reader over all its items.
	 */
	protected XQueryStreamReader getArgumentAsXQueryStreamReader (
		int argumentIx,
		ExecutionPlanContext planContext) throws XQueryException
	{
		assert argumentIx>=0 &&
			argumentIndices!=null &&
			argumentIx<argumentIndices.length;
		assert planContext != null;
		// This reader path never calls checkQuantifier, so the item count of the argument is not
		// checked here. A constant is wrapped directly; otherwise the variable's own stream reader
		// is returned without building the value first.
		assert argumentTypes[argumentIx].quantifier ()==3;

		// Handle constant as argument.
		if (argumentValues[argumentIx] != null) {
			return new SaxonToXQueryStreamReader (argumentValues[argumentIx]);
		}

		Sequence seq =
			planContext.getCurrentVariable (argumentIndices[argumentIx]);

		return seq.getStreamReader ();
	}

	// ---------------------------------------------------------------- method
	/**
	 * Checks the given value against the parameter type of the function.
	 * 
	 * @param argumentIx the sequence number of the argument.
	 * @param value the given value.
	 * 
	 * @throws XQueryException if value does not match the parameter type.
	 */
	private void checkQuantifier (int argumentIx, Value value)
		throws XQueryException
	{
		assert value != null;

		// Check if the argument has correct quantifier.
		int q = argumentTypes[argumentIx].quantifier ();
		// Quantifier 3 skips every count check. A zero-length value fails for quantifiers 0 and 2,
		// and a length above one fails for 0 and 1. Example: quantifier 0 with two items raises
		// the more-than-one error, while quantifier 2 with five items passes.
		if (q != 3) {
			int len = value.getLength ();
			if (len == 0 && (q == 0 || q == 2))
			{
				throw MediatorMessage.createZeroQuantifierException (
					argumentTypes[argumentIx].toDisplayType ().toString (),
					argumentLoc[argumentIx]);
			}
			if (argumentTypes[argumentIx].isEmpty ()) {
				throw MediatorMessage.createOneOrMoreQuantifierException (
					argumentTypes[argumentIx].toDisplayType ().
						toString (),
					argumentLoc[argumentIx]);
			}
			if (len > 1 && (q == 0 || q == 1))
			{
				throw MediatorMessage.createMoreThanOneQuantifierException (
						argumentTypes[argumentIx].toDisplayType ().toString (),
						argumentLoc[argumentIx]);
			}
		}
	}

	// ---------------------------------------------------------------- method
	/**
	 * Ensures argumentIndices is not null, has length = max.
	 */
	private static int[] ensureIndexArguments (int[] argumentIndices,
		int maxNrOfArguments)
	{
		// Example: {4} with max 2 becomes {4, -1}, and null with max 2 becomes {-1, -1}. Only
		// missing trailing entries are filled. An array already at or above max is returned
		// unchanged, as the same instance.
		if (argumentIndices == null ||
			argumentIndices.length<maxNrOfArguments)
		{
			int[] tmp = argumentIndices;
			int copied = tmp == null ? 0 : tmp.length;
			argumentIndices = new int[maxNrOfArguments];
			if (tmp != null) {
				System.arraycopy (tmp, 0, argumentIndices, 0, tmp.length);
			}
			for (int ix = copied; ix<maxNrOfArguments; ix++) {
				argumentIndices[ix] = -1;
			}
		}

		return argumentIndices;
	}

	// ---------------------------------------------------------------- method
	/**
	 * Ensures argumentValue is not null, has length = max.
	 */
	private static Value[] ensureValueArguments (Value[] argumentValues,
		int maxNrOfArguments)
	{
		// Example: {c} with max 2 becomes {c, empty sequence}, and null with max 2 becomes two
		// empty sequences. Padded entries are never null, so getArgumentAsValue treats them as
		// constants and never consults the -1 index. An array already long enough is returned as
		// the same instance.
		if (argumentValues == null ||
			argumentValues.length<maxNrOfArguments)
		{
			Value[] tmp = argumentValues;
			int copied = tmp == null ? 0 : tmp.length;
			argumentValues = new Value[maxNrOfArguments];
			if (tmp != null) {
				System.arraycopy (tmp, 0, argumentValues, 0, tmp.length);
			}
			for (int ix = copied; ix<maxNrOfArguments; ix++) {
				argumentValues[ix] = EmptySequence.getInstance ();
			}
		}

		return argumentValues;
	}

	// ---------------------------------------------------------------- inner
	// class
	/**
	 * Private context.
	 */
	private static class FunctionOperatorContext
		implements PhysicalOperatorContext
	{
		// fields
		boolean atEnd = false;
	}

	/**
	 * Handles raised errors.
	 * Standard treatment of function calls.
	 * All errors are converted to ME0100, carrying the function name
	 * and the original error code, except for XPTY0004 which is
	 * returned unchanged.
	 *
	 * @param t the raised throwable (error) that has to be handled.
	 *
	 * @return XQueryException modified error.
	 */
	protected XQueryException handleError (Throwable t)
	{
		// Callers catch Throwable, so runtime exceptions and Errors also arrive here. They take
		// the wrapping path with their plain getMessage(), which may be null.
		XQueryException xqe = (t instanceof XQueryException) ?
				(XQueryException)t :
				null;
		// XPTY0004 is returned as is, keeping its own code and location. Every other error is
		// rewrapped below.
		if (xqe != null &&
			xqe.getXQueryErrorCode () != null &&
			StringUtility.equals ("XPTY0004",
				xqe.getXQueryErrorCode ().getLocalPart ()))
		{
			return xqe;
		}

		String msg = xqe != null ?
			xqe.getRawMessage () :
			t.getMessage ();

		msg = MediatorMessage.Messages.getMessageWithoutPrefix (
			"ME0510",
			new String[] { getName ()+"()", msg });
		// The original code is kept as a "[code]" prefix on the message text, because the returned
		// exception itself always carries ME0100.
		if (xqe != null && xqe.getXQueryErrorCode () != null) {
			msg = '['+xqe.getXQueryErrorCode ().toString () +']'+msg;
		}
		// The new exception points at this function call's location, not at wherever the cause was
		// raised.
		return new XQueryException (
			"ME0100",
			MediatorMessage.Messages,
			msg,
			t,
			location.lineNumber,
			location.columnNumber,
			location.locationUri);
	}

// ============================================================ inner classes
	/**
	 * Implementation of ellefen:serialize ().
	 */
	static class Serialize extends BuiltInFunctionPhysOpImpl
	{
		private static final XQType[] ArgumentTypes = new XQType[] {
			XQType.itemStar,
			XQType.string };

		protected Serialize(ExpressionLocation location,
			MappedExpressionLocation[] argumentLoc,
			int[] argumentIndices,
			Value[] argumentValues)
		{
			// The arrays are passed unpadded, so callers must supply both arguments, as asserted
			// below.
			super (0, location, ArgumentTypes,
				argumentLoc,
				argumentIndices,
				argumentValues);

			assert argumentIndices!=null && argumentIndices.length==2;
			assert argumentValues!=null && argumentValues.length==2;
		}

		// ------------------------------------------------------------ method
		@Override
		public String getName()
		{
			return "ellefen:serialize";
		}

		// ------------------------------------------------------------ method
		@Override
		public boolean isStreaming ()
		{
			return true;
		}

		// ------------------------------------------------------------ method
		/**
		 * Returns the next XTuple containing the result
		 * of the serialization.
		 *
		 * @param planContext wrapper for all constructors needed.
		 * @param operatorContext the parameter values for this
		 * execution.
		 *
		 * @return the next XTuple.
		 *
		 * @throws XQueryException if an error occurs.
		 */
		@Override
		public XTuple next (ExecutionPlanContext planContext,
			PhysicalOperatorContext operatorContext)
			throws XQueryException
		{
			try
			{
				FunctionOperatorContext cntxt =
					(FunctionOperatorContext)operatorContext;
				// atEnd is set before any work is done, so a call that throws still marks the
				// operator finished. A later next() on the same context returns null instead of
				// serializing again.
				if (cntxt.atEnd) {
					return null;
				}
				cntxt.atEnd = true;

				// Options are read and merged before the serializer runs, so a bad options string
				// fails before any output is produced.
				String options = getArgumentAsString (1, planContext);

				Properties props =
					optionsStringToProperties (planContext.getExecutionContext (),
						options);

				XQueryStreamReader xsr =
					getArgumentAsXQueryStreamReader (0, planContext);
				// The whole serialization is buffered in memory and returned as one string value
				// in one tuple.
				StringWriter output = new StringWriter ();
				Serializer.serialize (xsr, output, props);

				return new XTuple (
					new Sequence (new StringValue (output.getBuffer ()),
						false),
					this);
			}
			catch (Throwable e)
			{
				// Every failure, including option parsing errors, goes through handleError.
				throw handleError (e);
			}
		}

		// ------------------------------------------------------------ method
		/**
		 * Given a string containing serialize options, return the corresponding
		 * constructed Properties
		 */
		public static Properties optionsStringToProperties (
			final ExecutionContext executionContext,
			final String options)
			throws XQueryException
		{
			Properties p = StaticContext.convertToProperties (options);
			Properties tmp = executionContext.getSerializationParameters ();
			// If no serialization parameters were declared, or the local options ask for XML
			// converter serialization, the local options are used on their own and declared
			// defaults are ignored. In this branch p itself may be null.
			if (tmp == null || Serializer.isXMLConverterSerialization (p))
			{
				tmp = p;
			}
			else
			{
				// With no local options, the shared declared Properties object itself is returned,
				// not a copy.
				if (p == null || p.isEmpty ())
				{
					// nothing to change
				}
				else
				{
					// The clone keeps putAll from changing the execution context's shared
					// parameters seen by later calls. Example: declared {method=xml, indent=no}
					// with local {indent=yes} gives {method=xml, indent=yes}.
					tmp = (Properties)tmp.clone ();
					tmp.putAll (p); // Overwrite declare defaults with local defaults
				}
			}

			return tmp;
		}
	}

	// ---------------------------------------------------------------- inner class
	/**
	 * This class provides an implementation of the function
	 * ellefen:serialize-to-base64 ().
	 */
	static class SerializeToBase64 extends BuiltInFunctionPhysOpImpl
	{
		// fields
		private static final XQType[] ArgumentTypes = new XQType[] {
			XQType.itemStar,
			XQType.string };

		// ------------------------------------------------------------ constructor
		public SerializeToBase64 (ExpressionLocation location,
			MappedExpressionLocation[] argumentLoc,
			int[] argumentIndices,
			Value[] argumentValues)
		{
			// Unlike Serialize, the index and value arrays are padded to two entries, so an
			// omitted options argument becomes the empty sequence constant.
			super (0, location, ArgumentTypes,
				argumentLoc,
				ensureIndexArguments (argumentIndices, ArgumentTypes.length),
				ensureValueArguments (argumentValues, ArgumentTypes.length));

			assert this.argumentIndices!=null && this.argumentIndices.length==2;
			assert this.argumentValues!=null && this.argumentValues.length==2;
			// argumentLoc is not padded: an omitted options argument has no location.
			assert this.argumentLoc!=null && this.argumentLoc.length>=1;
		}

		// ------------------------------------------------------------ method
		@Override
		public String getName()
		{
			return "ellefen:serialize-to-base64";
		}

		// ------------------------------------------------------------ method
		@Override
		public boolean isStreaming ()
		{
			return true;
		}

		// ------------------------------------------------------------ method
		/**
		 * Returns the next XTuple containing the result
		 * of the serialization.
		 *
		 * @param planContext wrapper for all constructors needed.
		 * @param operatorContext the parameter values for this execution.
		 *
		 * @return the next XTuple.
		 *
		 * @throws XQueryException if an error occurs.
		 */
		@Override
		public XTuple next (ExecutionPlanContext planContext,
			PhysicalOperatorContext operatorContext)
			throws XQueryException
		{
			try
			{
				FunctionOperatorContext cntxt =
					(FunctionOperatorContext)operatorContext;
				if (cntxt.atEnd) {
					return null;
				}
				cntxt.atEnd = true;

				// An omitted options argument is padded with index -1: no local options.
				String options = argumentIndices[1]<0 ? "" : getArgumentAsString (1, planContext);
				Properties props =
					Serialize.optionsStringToProperties (planContext.getExecutionContext (),
						options);

				XQueryStreamReader xsr =
					getArgumentAsXQueryStreamReader (0, planContext);
				// The serialized bytes are buffered in memory and returned as a single
				// xs:base64Binary value.
				ByteArrayOutputStream output = new ByteArrayOutputStream ();
				Serializer.serialize (xsr, output, props);

				return new XTuple (
					new Sequence (new Base64BinaryValue (output.toByteArray ()),
						false),
					this);
			}
			catch (Throwable e)
			{
				throw handleError (e);
			}
		}
	}

	// ---------------------------------------------------------------- inner class
	/**
	 * This class provides an implementation for the
	 * ellefen:serialize-to-url () function.
	 */
	static class SerializeToUrl
		extends BuiltInFunctionPhysOpImpl
	{
		// fields
		private static final XQType[] ArgumentTypes = new XQType[] {
			XQType.itemStar,
			XQType.string,
			XQType.string };

		// ------------------------------------------------------------ constructor
		protected SerializeToUrl (ExpressionLocation location,
			MappedExpressionLocation[] argumentLoc,
			int[] argumentIndices,
			Value[] argumentValues)
		{
			// This takes three arguments: the items, the target href and the options string.
			super (1, location, ArgumentTypes,
				argumentLoc,
				argumentIndices,
				argumentValues);

			assert argumentIndices!=null && argumentIndices.length==3;
			assert argumentValues!=null && argumentValues.length==3;
		}

		// ------------------------------------------------------------ method
		@Override
		public String getName()
		{
			return "ellefen:serialize-to-url";
		}

		// ------------------------------------------------------------ method
		@Override
		public boolean isStreaming ()
		{
			return true;
		}

		// ------------------------------------------------------------ method
		/**
		 * Returns the next XTuple containing no results;
		 * but the serialize to URL may result in an exception.
		 *
		 * @param planContext wrapper for all constructors needed.
		 * @param operatorContext the parameter values for this execution.
		 *
		 * @return the next XTuple.
		 *
		 * @throws XQueryException if an error occurs.
		 */
		@Override
		public XTuple next (ExecutionPlanContext planContext,
			PhysicalOperatorContext operatorContext)
			throws XQueryException
		{
			// This flag tells the finally block whether an error is already propagating.
			boolean exceptionOccurred = false;
			OutputStream output = null;
			try
			{
				FunctionOperatorContext cntxt =
					(FunctionOperatorContext)operatorContext;
				if (cntxt.atEnd) {
					return null;
				}
				cntxt.atEnd = true;

				// The href is resolved against the base URI of the execution context.
				String href = getArgumentAsString (1, planContext);
				URL url = URIResolverImpl.toURL (href,
					planContext.getExecutionContext ().getBaseURI ());
				// The target stream is opened before the options and argument 0 are read. A
				// failure in those later steps still reaches the finally block, which closes the
				// stream.
				output = URIResolverImpl.getOutputStream (url);

				String options = getArgumentAsString (2, planContext);
				Properties props =
					Serialize.optionsStringToProperties (planContext.getExecutionContext (),
						options);

				XQueryStreamReader xsr =
					getArgumentAsXQueryStreamReader (0, planContext);
				Serializer.serialize (xsr, output, props);

				// The tuple holds the empty sequence; the function's effect is the write to the
				// URL.
				return new XTuple (Sequence.getEmptySequence (), this);
			}
			catch (Throwable e)
			{
				exceptionOccurred = true;
				throw handleError (e);
			}
			finally
			{
				try
				{
					if (output != null)
					{
						output.close ();
					}
				}
				catch (IOException ioe)
				{
					// A failure to close is reported only when the body succeeded. Otherwise it is
					// dropped, so the first error is not replaced. When reported, it overrides the
					// normal return value, as any exception thrown from a finally block does.
					if (!exceptionOccurred)
					{
						throw handleError (ioe);
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------- inner
	// class
	/**
	 * FnPut is non-streaming. The put is registered at the time of
	 * processing the first and only call to the next () method.
	 * This operator does afterwise nothing and returns null.
	 */
	public static class FnPut extends BuiltInFunctionPhysOpImpl
	{
		// fields
		private static final XQType[] ArgumentTypes = new XQType[] {
			XQType.node,
			XQType.string };

		// ------------------------------------------------------------ constructor
		protected FnPut (ExpressionLocation location,
			MappedExpressionLocation[] argumentLoc,
			int[] argumentIndices,
			Value[] argumentValues)
		{
			super (1, location, ArgumentTypes, argumentLoc,
				argumentIndices, argumentValues);

			assert argumentIndices!=null && argumentIndices.length==2;
			assert argumentValues!=null && argumentValues.length==2;
		}

		// ------------------------------------------------------------ method
		@Override
		public String getName()
		{
			return "fn:put";
		}

		// ------------------------------------------------------------ method
		@Override
		public boolean isStreaming ()
		{
			return false;
		}

		// ------------------------------------------------------------ method next
		/**
		 * Adds the put to the put list of the execution context,
		 * so that it is executed later.
		 *
		 * @param planContext wrapper for all constructors needed.
		 * @param operatorContext the parameter values for this
		 *          execution.
		 *
		 * @return null.
		 *
		 * @throws XQueryException if an error occurs.
		 */
		@Override
		public XTuple next (ExecutionPlanContext planContext,
			PhysicalOperatorContext operatorContext)
			throws XQueryException
		{
			// Unlike the serialize operators, this body is not wrapped in handleError, so errors
			// propagate with their own codes.
			FunctionOperatorContext cntxt =
				(FunctionOperatorContext)operatorContext;
			if (cntxt.atEnd) {
				return null;
			}
			cntxt.atEnd = true;

			// The URI is stored as given. Base URI resolution and stripping of the update prefix
			// happen later in putEntry.
			String uri = getArgumentAsString (1, planContext);

			Item item = getArgumentAsItem (0, planContext);

			// Make sure the node is fully constructed before storing it
			if (item instanceof UnconstructedParent) {
				((UnconstructedParent)item).ensureConstructed ();
			}

			// save for later - delay execution
			List putList =
				planContext.getExecutionContext ().getPutList ();
			// The entry keeps the call's location so that errors raised later by putEntry point at
			// this fn:put call.
			putList.add (new PutEntry (item, uri, location));

			// fn:put returns null even on its first and only call, so this operator never yields a
			// tuple. Its effect happens only when the put list is processed.
			return null;
		}

		// ---------------------------------------------------------------- method
		/**
		 * Try to put one entry.
		 */
		public static void putEntry (ExecutionPlanContext context,
			PutEntry put)
			throws XQueryException
		{
			assert context != null;
			assert put != null;

			// The cast relies on argument 0 being a node, as its declared parameter type requires.
			NodeInfo targetNode = (NodeInfo)put.item;

			// only element (1) and document (9) nodes can be put
			int id = targetNode.getNodeKind ();
			if (id == Type.ELEMENT || id == Type.DOCUMENT)
			{
				// Example: "ellefen-update:out.xml" becomes "out.xml". The prefix is removed only
				// when isUriUpdated reports it.
				String uri =
					MediatorUtil.isUriUpdated (put.uri) ?
							put.uri.substring ("ellefen-update:".length (),
							put.uri.length ()) :
							put.uri;
				Properties props =
					context.getExecutionContext ().getSerializationParameters ();
				// Only execution-wide serialization parameters apply, since fn:put has no options
				// argument. An empty Properties is used when none are declared.
				props = (props==null ? new Properties () : props);

				putToUrl (context.getExecutionContext (), targetNode, uri, props,
					put.location);
			}
			else
			{
				// Any node kind other than element or document raises FOUP0001 at the location of
				// the original fn:put call.
				throw MediatorMessage.createException (
					"FOUP0001",
					put.location.lineNumber,
					put.location.columnNumber,
					put.location.locationUri);
			}
		}

		// ---------------------------------------------------------------- method
		/**
		 * @param executionContext context that contains updating URI resolver to use
		 */
		public static void putToUrl (ExecutionContext executionContext,
			Item item,
			String href,
			Properties props)
			throws XQueryException
		{
			// This public overload passes no expression location.
			putToUrl (executionContext, item, href, props, null);
		}

		// ---------------------------------------------------------------- method
		private static void putToUrl (ExecutionContext executionContext,
			Item item,
			String href,
			Properties props,
			ExpressionLocation location)
			throws XQueryException
		{
			String base = executionContext.getBaseURI ();
			Result result = null;
			try
			{
				// The context's updating resolver is asked first. A null result means it declined,
				// and the default singleton is tried.
				result =
					executionContext.getUpdatingURIResolver ().resolve (href, base);
				if (result == null)
				{
					// Try default implementation
					result = UpdatingURIResolverImpl.Singleton.resolve (href, base);
				}
			}
			catch (TransformerException e)
			{
				// Only malformed URL or URI causes map to FOUP0002. Every other transformer
				// failure is wrapped without a specific code.
				Throwable cause = e.getCause ();
				if (cause != null &&
					(cause instanceof MalformedURLException ||
					cause instanceof URISyntaxException))
				{
					throw new XQueryException (
						"FOUP0002",
						MediatorMessage.Messages,
						e,
						location.lineNumber,
						location.columnNumber,
						location.locationUri);
				}
				else
				{
					throw new XQueryException (e);
				}
			}

			assert result != null;

			putToResult (executionContext, item, result, props);
		}

		// ---------------------------------------------------------------- method
		/**
		 * This method is for the case where the serialize output
		 * is to be sent to a javax.xml.transform.Result.
		 *
		 * @param executionContext context that contains updating uri resolver to use
		 */
		public static void putToResult (ExecutionContext executionContext,
			Item item,
			Result result,
			Properties props)
			throws XQueryException
		{
			// Only StreamResult is supported. Any other Result kind raises an XQueryException with
			// no message.
			if (result instanceof StreamResult)
			{
				StreamResult sr = (StreamResult)result;
				OutputStream output = sr.getOutputStream ();
				// A StreamResult without an output stream is resolved again through putToUrl,
				// using its system id.
				if (output == null)
				{
					// Base the content off the system id
					// This is the 'normal' path for put,
					// it goes through the url resolvers
					putToUrl (executionContext, item, sr.getSystemId (), props);
				}
				else
				{
					// fast path - only works if OutputStream is specified
					boolean completed = false;
					try
					{
						putToOutputStream (item, output, props);
						completed = true;
					}
					finally
					{
						try
						{
							// The stream from the Result is closed here once serialization ends,
							// so each resolved Result is written once.
							output.close ();
						}
						catch (IOException ioe)
						{
							if (completed)
							{
								throw new XQueryException (ioe);
							}
						}
					}
				}
			}
			else
			{
				throw new XQueryException ();
			}
		}

		// ------------------------------------------------------------ method
		/**
		 * Serializes the given item to the given output stream.
		 */
		public static void putToOutputStream (final Item item,
			final OutputStream output,
			final Properties props)
			throws XQueryException
		{
			// The single item is wrapped as a stream reader so it goes through the same serializer
			// as the serialize functions.
			XQueryStreamReader xsr = new SaxonToXQueryStreamReader (item);
			Serializer.serialize (xsr, output, props);
		}

	}

	// ---------------------------------------------------------------- inner
	// class
	/**
	 * A wrapper for ellefen:http-delete.
	 */
	public static class HTTPDelete extends BuiltInFunctionPhysOpImpl
	{
		// fields
		private static final XQType[] ArgumentTypes = new XQType[] {
			XQType.string,
			XQType.nodeQM  };

		/**
		 * This flag is handed to the result sequence and marks this as the last reference to the
		 * variable.
		 */
		private final boolean isReferencedOnce;

		/**
		 * One client is created per operator and reused for every execution. Its isUrlUpdated flag
		 * is read after each request.
		 */
		private HTTPClient httpClient;

		// ------------------------------------------------------------ constructor
		/**
		 * Constructs a ellefen:http-delete operator.
		 *
		 * @param location the expression location in the input query.
		 * @param argumentLoc the locations of the arguments.
		 * @param argumentIndices indices of the arguments within the current
		 *        ExecutionPlanContext.
		 * @param argumentValues values of arguments that are replaced by a
		 *        constant during get push down.
		 * @param isReferencedOnce indicates that this is the last expression
		 *        referencing this variable; optimization for streaming.
		 */
		public HTTPDelete (ExpressionLocation location,
			MappedExpressionLocation[] argumentLoc,
			int[] argumentIndices,
			Value[] argumentValues,
			boolean isReferencedOnce)
		{
			// Padding to two entries turns an omitted request options node into the empty sequence
			// constant.
			super (0, location, ArgumentTypes, argumentLoc,
				ensureIndexArguments (argumentIndices, ArgumentTypes.length),
				ensureValueArguments (argumentValues, ArgumentTypes.length));

			assert this.argumentIndices!=null && this.argumentIndices.length==2;
			assert this.argumentValues!=null && this.argumentValues.length==2;

			this.isReferencedOnce = isReferencedOnce;
			httpClient = new HTTPClient (true);
		}

		// ------------------------------------------------------------ method
		@Override
		public String getName()
		{
			return "ellefen:http-delete";
		}

		// ------------------------------------------------------------ method
		@Override
		public boolean isStreaming ()
		{
			return true;
		}

		// ------------------------------------------------------------ method next
		@Override
		public XTuple next (ExecutionPlanContext planContext,
			PhysicalOperatorContext operatorContext)
			throws XQueryException
		{
			FunctionOperatorContext cntxt =
				(FunctionOperatorContext)operatorContext;
			if (cntxt.atEnd) {
				return null;
			}
			cntxt.atEnd = true;

			String url = getArgumentAsString (0, planContext);

			NodeInfo nodeInfo =
				(NodeInfo)getArgumentAsItem (1, planContext);

			XMLStreamReaderToXQueryStreamReader response =
				httpClient.delete (url, nodeInfo, planContext.getExecutionContext ());

			// isUrlUpdated is read only after the request, so it reflects this call.
			XQueryStreamReaderSequence reader =
				new XQueryStreamReaderSequence (response,
					isReferencedOnce,
					httpClient.isUrlUpdated);

			// A streaming client hands the reader itself to the tuple. Otherwise the whole
			// response is materialized with getValue() before returning.
			return (httpClient.isStreaming () ?
					new XTuple (reader, this) :
					new XTuple (new Sequence (reader.getValue (), isReferencedOnce),
						this));
		}
	}

	// ---------------------------------------------------------------- inner
	// class
	/**
	 * A wrapper for ellefen:http-get.
	 */
	public static class HTTPGet extends BuiltInFunctionPhysOpImpl
	{
		// fields
		private static final XQType[] ArgumentTypes = new XQType[] {
			XQType.string,
			XQType.nodeQM  };
		private final boolean isReferencedOnce;
		/**
		 * This is the same client ownership as in ellefen:http-delete: one client per operator,
		 * reused across executions.
		 */
		private HTTPClient httpClient;

		/**
		 * Constructs a ellefen:http-get operator.
		 *
		 * @param location the expression location in the input query.
		 * @param argumentLoc the locations of the arguments.
		 * @param argumentIndices indices of the arguments within the current
		 *        ExecutionPlanContext.
		 * @param argumentValues values of arguments that are replaced by a
		 *        constant during get push down.
		 * @param isReferencedOnce indicates that this is the last expression
		 *        referencing this variable; optimization for streaming.
		 */
		public HTTPGet (ExpressionLocation location,
			MappedExpressionLocation[] argumentLoc,
			int[] argumentIndices,
			Value[] argumentValues,
			boolean isReferencedOnce)
		{
			super (0, location, ArgumentTypes, argumentLoc,
				ensureIndexArguments (argumentIndices, ArgumentTypes.length),
				ensureValueArguments (argumentValues, ArgumentTypes.length));

			assert this.argumentIndices!=null && this.argumentIndices.length==2;
			assert this.argumentValues!=null && this.argumentValues.length==2;

			this.isReferencedOnce = isReferencedOnce;
			httpClient = new HTTPClient (true);
		}

		// ------------------------------------------------------------ method
		@Override
		public String getName()
		{
			return "ellefen:http-get";
		}

		// ------------------------------------------------------------ method
		@Override
		public boolean isStreaming ()
		{
			return true;
		}

		// ------------------------------------------------------------ method next
		@Override
		public XTuple next (ExecutionPlanContext planContext,
			PhysicalOperatorContext operatorContext)
			throws XQueryException
		{
			FunctionOperatorContext cntxt =
				(FunctionOperatorContext)operatorContext;
			if (cntxt.atEnd) {
				return null;
			}
			cntxt.atEnd = true;

			String url = getArgumentAsString (0, planContext);

			NodeInfo nodeInfo =
				(NodeInfo)getArgumentAsItem (1, planContext);

			XMLStreamReaderToXQueryStreamReader response =
				httpClient.get (url, nodeInfo, planContext.getExecutionContext ());

			XQueryStreamReaderSequence reader =
				new XQueryStreamReaderSequence (response,
					isReferencedOnce,
					httpClient.isUrlUpdated);

			// As in ellefen:http-delete, the response is either streamed or fully materialized,
			// depending on the client.
			return (httpClient.isStreaming () ?
					new XTuple (reader, this) :
					new XTuple (new Sequence (reader.getValue (), isReferencedOnce),
						this));
		}
	}

	// ---------------------------------------------------------------- inner
	// class
	/**
	 * A wrapper for ellefen:http-head.
	 */
	public static class HTTPHead extends BuiltInFunctionPhysOpImpl
	{
		// fields
		private static final XQType[] ArgumentTypes = new XQType[] {
			XQType.string,
			XQType.nodeQM  };
		private final boolean isReferencedOnce;
		private HTTPClient httpClient;

		/**
		 * Constructs a ellefen:http-head operator.
		 *
		 * @param location the expression location in the input query.
		 * @param argumentLoc the locations of the arguments.
		 * @param argumentIndices indices of the arguments within the current
		 *        ExecutionPlanContext.
		 * @param argumentValues values of arguments that are replaced by a
		 *        constant during get push down.
		 * @param isReferencedOnce indicates that this is the last expression
		 *        referencing this variable; optimization for streaming.
		 */
		public HTTPHead (ExpressionLocation location,
			MappedExpressionLocation[] argumentLoc,
			int[] argumentIndices,
			Value[] argumentValues,
			boolean isReferencedOnce)
		{
			super (0, location, ArgumentTypes, argumentLoc,
				ensureIndexArguments (argumentIndices, ArgumentTypes.length),
				ensureValueArguments (argumentValues, ArgumentTypes.length));

			assert this.argumentIndices!=null && this.argumentIndices.length==2;
			assert this.argumentValues!=null && this.argumentValues.length==2;

			this.isReferencedOnce = isReferencedOnce;
			httpClient = new HTTPClient (true);
		}

		// ------------------------------------------------------------ method
		@Override
		public String getName()
		{
			return "ellefen:http-head";
		}

		// ------------------------------------------------------------ method
		@Override
		public boolean isStreaming ()
		{
			return true;
		}

		// ------------------------------------------------------------ method next
		@Override
		public XTuple next (ExecutionPlanContext planContext,
			PhysicalOperatorContext operatorContext)
			throws XQueryException
		{
			FunctionOperatorContext cntxt =
				(FunctionOperatorContext)operatorContext;
			if (cntxt.atEnd) {
				return null;
			}
			cntxt.atEnd = true;

			String url = getArgumentAsString (0, planContext);

			NodeInfo nodeInfo =
				(NodeInfo)getArgumentAsItem (1, planContext);

			XMLStreamReaderToXQueryStreamReader response =
				httpClient.head (url, nodeInfo, planContext.getExecutionContext ());

			XQueryStreamReaderSequence reader =
				new XQueryStreamReaderSequence (response,
					isReferencedOnce,
					httpClient.isUrlUpdated);

			// As in ellefen:http-delete, the response is either streamed or fully materialized,
			// depending on the client.
			return (httpClient.isStreaming () ?
					new XTuple (reader, this) :
					new XTuple (new Sequence (reader.getValue (), isReferencedOnce),
						this));
		}
	}

	// ---------------------------------------------------------------- inner
	// class
	/**
	 * A wrapper for ellefen:http-options.
	 */
	public static class HTTPOptions extends BuiltInFunctionPhysOpImpl
	{
		// fields
		private static final XQType[] ArgumentTypes = new XQType[] {
			XQType.string,
			XQType.nodeQM  };
		private final boolean isReferencedOnce;
		private HTTPClient httpClient;

		/**
		 * Constructs a ellefen:http-options operator.
		 *
		 * @param location the expression location in the input query.
		 * @param argumentLoc the locations of the arguments.
		 * @param argumentIndices indices of the arguments within the current
		 *        ExecutionPlanContext.
		 * @param argumentValues values of arguments that are replaced by a
		 *        constant during get push down.
		 * @param isReferencedOnce indicates that this is the last expression
		 *        referencing this variable; optimization for streaming.
		 */
		public HTTPOptions (ExpressionLocation location,
			MappedExpressionLocation[] argumentLoc,
			int[] argumentIndices,
			Value[] argumentValues,
			boolean isReferencedOnce)
		{
			super (0, location, ArgumentTypes, argumentLoc,
				ensureIndexArguments (argumentIndices, ArgumentTypes.length),
				ensureValueArguments (argumentValues, ArgumentTypes.length));

			assert this.argumentIndices!=null && this.argumentIndices.length==2;
			assert this.argumentValues!=null && this.argumentValues.length==2;

			this.isReferencedOnce = isReferencedOnce;
			httpClient = new HTTPClient (true);
		}

		// ------------------------------------------------------------ method
		@Override
		public String getName()
		{
			return "ellefen:http-options";
		}

		// ------------------------------------------------------------ method
		@Override
		public boolean isStreaming ()
		{
			return true;
		}

		// ------------------------------------------------------------ method next
		@Override
		public XTuple next (ExecutionPlanContext planContext,
			PhysicalOperatorContext operatorContext)
			throws XQueryException
		{
			FunctionOperatorContext cntxt =
				(FunctionOperatorContext)operatorContext;
			if (cntxt.atEnd) {
				return null;
			}
			cntxt.atEnd = true;

			String url = getArgumentAsString (0, planContext);

			NodeInfo nodeInfo =
				(NodeInfo)getArgumentAsItem (1, planContext);

			XMLStreamReaderToXQueryStreamReader response =
				httpClient.options (url, nodeInfo, planContext.getExecutionContext ());

			XQueryStreamReaderSequence reader =
				new XQueryStreamReaderSequence (response,
					isReferencedOnce,
					httpClient.isUrlUpdated);

			// As in ellefen:http-delete, the response is either streamed or fully materialized,
			// depending on the client.
			return (httpClient.isStreaming () ?
					new XTuple (reader, this) :
					new XTuple (new Sequence (reader.getValue (), isReferencedOnce),
						this));
		}
	}

	// ---------------------------------------------------------------- inner
	// class
	/**
	 * A wrapper for ellefen:http-post.
	 */
	public static class HTTPPost extends BuiltInFunctionPhysOpImpl
	{
		// fields
		private static final XQType[] ArgumentTypes = new XQType[] {
			XQType.string,
			XQType.nodeQM,
			XQType.nodeQM  };
		private final boolean isReferencedOnce;
		private HTTPClient httpClient;

		/**
		 * Constructs a ellefen:http-post operator.
		 *
		 * @param location the expression location in the input query.
		 * @param argumentLoc the locations of the arguments.
		 * @param argumentIndices indices of the arguments within the current
		 *        ExecutionPlanContext.
		 * @param argumentValues values of arguments that are replaced by a
		 *        constant during get push down.
		 * @param isReferencedOnce indicates that this is the last expression
		 *        referencing this variable; optimization for streaming.
		 */
		public HTTPPost (ExpressionLocation location,
			MappedExpressionLocation[] argumentLoc,
			int[] argumentIndices,
			Value[] argumentValues,
			boolean isReferencedOnce)
		{
			// Padding to three entries lets both the payload and the request options node be
			// omitted.
			super (0, location, ArgumentTypes, argumentLoc,
				ensureIndexArguments (argumentIndices, ArgumentTypes.length),
				ensureValueArguments (argumentValues, ArgumentTypes.length));

			assert this.argumentIndices!=null && this.argumentIndices.length==3;
			assert this.argumentValues!=null && this.argumentValues.length==3;

			this.isReferencedOnce = isReferencedOnce;
			httpClient = new HTTPClient (true);
		}

		// ------------------------------------------------------------ method
		@Override
		public String getName()
		{
			return "ellefen:http-post";
		}

		// ------------------------------------------------------------ method
		@Override
		public boolean isStreaming ()
		{
			return true;
		}

		// ------------------------------------------------------------ method next
		@Override
		public XTuple next (ExecutionPlanContext planContext,
			PhysicalOperatorContext operatorContext)
			throws XQueryException
		{
			FunctionOperatorContext cntxt =
				(FunctionOperatorContext)operatorContext;
			if (cntxt.atEnd) {
				return null;
			}
			cntxt.atEnd = true;

			String url = getArgumentAsString (0, planContext);

			// The payload is taken as any item, not cast to a node. Only the request options
			// argument is cast.
			Item payload =
				getArgumentAsItem (1, planContext);

			NodeInfo nodeInfoRequest =
				(NodeInfo)getArgumentAsItem (2, planContext);

			XMLStreamReaderToXQueryStreamReader response =
				httpClient.post (url, payload, nodeInfoRequest, planContext.getExecutionContext ());

			XQueryStreamReaderSequence reader =
				new XQueryStreamReaderSequence (response,
					isReferencedOnce,
					httpClient.isUrlUpdated);

			return (httpClient.isStreaming () ?
					new XTuple (reader, this) :
					new XTuple (new Sequence (reader.getValue (), isReferencedOnce),
						this));
		}
	}

	// ---------------------------------------------------------------- inner
	// class
	/**
	 * A wrapper for ellefen:http-put.
	 */
	public static class HTTPPut extends BuiltInFunctionPhysOpImpl
	{
		// fields
		private static final XQType[] ArgumentTypes = new XQType[] {
			XQType.string,
			XQType.nodeQM,
			XQType.nodeQM  };
		private final boolean isReferencedOnce;
		private HTTPClient httpClient;

		/**
		 * Constructs a ellefen:http-put operator.
		 *
		 * @param location the expression location in the input query.
		 * @param argumentLoc the locations of the arguments.
		 * @param argumentIndices indices of the arguments within the current
		 *        ExecutionPlanContext.
		 * @param argumentValues values of arguments that are replaced by a
		 *        constant during get push down.
		 * @param isReferencedOnce indicates that this is the last expression
		 *        referencing this variable; optimization for streaming.
		 */
		public HTTPPut (ExpressionLocation location,
			MappedExpressionLocation[] argumentLoc,
			int[] argumentIndices,
			Value[] argumentValues,
			boolean isReferencedOnce)
		{
			// Padding to three entries lets both the payload and the request options node be
			// omitted.
			super (0, location, ArgumentTypes, argumentLoc,
				ensureIndexArguments (argumentIndices, ArgumentTypes.length),
				ensureValueArguments (argumentValues, ArgumentTypes.length));

			assert this.argumentIndices!=null && this.argumentIndices.length==3;
			assert this.argumentValues!=null && this.argumentValues.length==3;

			this.isReferencedOnce = isReferencedOnce;
			httpClient = new HTTPClient (true);
		}

		// ------------------------------------------------------------ method
		@Override
		public String getName()
		{
			return "ellefen:http-put";
		}

		// ------------------------------------------------------------ method
		@Override
		public boolean isStreaming ()
		{
			return true;
		}

		// ------------------------------------------------------------ method next
		@Override
		public XTuple next (ExecutionPlanContext planContext,
			PhysicalOperatorContext operatorContext)
			throws XQueryException
		{
			FunctionOperatorContext cntxt =
				(FunctionOperatorContext)operatorContext;
			if (cntxt.atEnd) {
				return null;
			}
			cntxt.atEnd = true;

			String url = getArgumentAsString (0, planContext);

			// The payload is taken as any item, not cast to a node. Only the request options
			// argument is cast.
			Item payload =
				getArgumentAsItem (1, planContext);

			NodeInfo nodeInfoRequest =
				(NodeInfo)getArgumentAsItem (2, planContext);

			XMLStreamReaderToXQueryStreamReader response =
				httpClient.put (url, payload, nodeInfoRequest,
					planContext.getExecutionContext ());

			XQueryStreamReaderSequence reader =
				new XQueryStreamReaderSequence (response,
					isReferencedOnce,
					httpClient.isUrlUpdated);

			return (httpClient.isStreaming () ?
					new XTuple (reader, this) :
					new XTuple (new Sequence (reader.getValue (), isReferencedOnce),
						this));
		}
	}

	// ---------------------------------------------------------------- inner
	// class
	/**
	 * A wrapper for ellefen:http-trace.
	 */
	public static class HTTPTrace extends BuiltInFunctionPhysOpImpl
	{
		// fields
		private static final XQType[] ArgumentTypes = new XQType[] {
			XQType.string,
			XQType.nodeQM  };
		private final boolean isReferencedOnce;
		private HTTPClient httpClient;

		/**
		 * Constructs a ellefen:http-trace operator.
		 *
		 * @param location the expression location in the input query.
		 * @param argumentLoc the locations of the arguments.
		 * @param argumentIndices indices of the arguments within the current
		 *        ExecutionPlanContext.
		 * @param argumentValues values of arguments that are replaced by a
		 *        constant during get push down.
		 * @param isReferencedOnce indicates that this is the last expression
		 *        referencing this variable; optimization for streaming.
		 */
		public HTTPTrace (ExpressionLocation location,
			MappedExpressionLocation[] argumentLoc,
			int[] argumentIndices,
			Value[] argumentValues,
			boolean isReferencedOnce)
		{
			super (0, location, ArgumentTypes, argumentLoc,
				ensureIndexArguments (argumentIndices, ArgumentTypes.length),
				ensureValueArguments (argumentValues, ArgumentTypes.length));

			assert this.argumentIndices!=null && this.argumentIndices.length==2;
			assert this.argumentValues!=null && this.argumentValues.length==2;

			this.isReferencedOnce = isReferencedOnce;
			httpClient = new HTTPClient (true);
		}

		// ------------------------------------------------------------ method
		@Override
		public String getName()
		{
			return "ellefen:http-trace";
		}

		// ------------------------------------------------------------ method
		@Override
		public boolean isStreaming ()
		{
			return true;
		}

		// ------------------------------------------------------------ method next
		@Override
		public XTuple next (ExecutionPlanContext planContext,
			PhysicalOperatorContext operatorContext)
			throws XQueryException
		{
			FunctionOperatorContext cntxt =
				(FunctionOperatorContext)operatorContext;
			if (cntxt.atEnd) {
				return null;
			}
			cntxt.atEnd = true;

			String url = getArgumentAsString (0, planContext);

			NodeInfo nodeInfo =
				(NodeInfo)getArgumentAsItem (1, planContext);

			XMLStreamReaderToXQueryStreamReader response =
				httpClient.trace (url, nodeInfo, planContext.getExecutionContext ());

			XQueryStreamReaderSequence reader =
				new XQueryStreamReaderSequence (response,
					isReferencedOnce,
					httpClient.isUrlUpdated);

			// As in ellefen:http-delete, the response is either streamed or fully materialized,
			// depending on the client.
			return (httpClient.isStreaming () ?
					new XTuple (reader, this) :
					new XTuple (new Sequence (reader.getValue (), isReferencedOnce),
						this));
		}
	}
}
