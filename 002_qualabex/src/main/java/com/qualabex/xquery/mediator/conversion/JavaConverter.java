package com.qualabex.xquery.mediator.conversion;

import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.om.EmptyIterator;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.util.XQueryException;

/*
 * Converts the value returned by a Java extension function, or by a built-in function written in
 * Java, into the XQuery value of the call. JavaConverterFactory provides the converters.
 */

public abstract class JavaConverter {

	/**
	 * The expected type of a function result, against which the number of converted items is
	 * checked, and the location reported when the check fails.
	 */
	public static class OccurenceContext {
		/**
		 * Occurrence indicator of the expected type: 0 exactly one, 1 zero or one, 2 one or more,
		 * 3 any number, -1 the empty sequence.
		 */
		public final int occurence;
		/** The expected type as shown in messages. */
		public final String typeName;
		/** Where the call stands in the query. */
		public final MappedExpressionLocation loc;

		public OccurenceContext( int occurence, String typeName, MappedExpressionLocation loc ) {
			this.occurence = occurence;
			this.typeName = typeName;
			this.loc = loc;
		}
	}

	/**
	 * Converts a non-null Java value into an XQuery value.
	 */
	protected abstract Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException;

	/**
	 * Converts a Java value into the items of the call's result and checks their number against the
	 * occurrence context. A null value (also the result of a void method) is the empty sequence,
	 * which occurrences 0 and 2 reject.
	 */
	public SequenceIterator convertToSequenceIterator( final Object javaValue, final ObjectModelFactory omFactory, final XPathContext context, final OccurenceContext occContext ) throws XQueryException {
		if( javaValue == null ) {
			if( occContext.occurence == 0
				|| occContext.occurence == 2 )
				throw MediatorMessage.createZeroQuantifierException( occContext.typeName, occContext.loc );
			return EmptyIterator.getInstance();
		}
		Value value = convert( javaValue, omFactory );
		// A converter may give more than one item (a built-in can return a whole sequence), so the
		// number is checked on the converted value.
		com.qualabex.xquery.mediator.xtuple.Utils.checkOccurrence( occContext.occurence, value, occContext.typeName, occContext.loc );
		return value.iterate();
	}

	/**
	 * Gives the context in which sources returned by the function are read. Only converters that
	 * build nodes from Java sources read documents; the others take no context and keep nothing.
	 */
	public void setExecutionContext( ExecutionContext executionContext ) {
	}

	/**
	 * Gives the identifier that prefixes the projection metadata of documents built from the
	 * function's result. Only converters that build nodes from Java sources project; the others
	 * keep nothing.
	 */
	public void setProjectionIdentifier( String projectionIdentifier ) {
	}
}
