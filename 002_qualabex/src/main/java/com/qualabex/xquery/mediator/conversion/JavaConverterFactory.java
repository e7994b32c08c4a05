/*
 * Hands out converters that turn Java values into XQuery values and sequence iterators. Most
 * converters are stateless singletons that implement convert for one boxed value. NodeConverter
 * and ArrayConverter are built on each request; NodeConverter keeps an execution context and a
 * projection identifier, and ArrayConverter keeps the converter for its elements. The void, node,
 * array and Java-object converters override convertToSequenceIterator to handle the whole value at
 * once. The node and array converters drop null elements, treat an empty result as null, and check
 * the item count against the OccurenceContext, throwing MediatorMessage exceptions when it does
 * not fit.
 */
package com.qualabex.xquery.mediator.conversion;

import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.mediator.xtuple.SourceSequence;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.om.EmptyIterator;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.BuiltInAtomicType;
import com.qualabex.xquery.saxon.value.AnyURIValue;
import com.qualabex.xquery.saxon.value.Base64BinaryValue;
import com.qualabex.xquery.saxon.value.BigIntegerValue;
import com.qualabex.xquery.saxon.value.BooleanValue;
import com.qualabex.xquery.saxon.value.DecimalValue;
import com.qualabex.xquery.saxon.value.DoubleValue;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.FloatValue;
import com.qualabex.xquery.saxon.value.HexBinaryValue;
import com.qualabex.xquery.saxon.value.Int64Value;
import com.qualabex.xquery.saxon.value.ObjectValue;
import com.qualabex.xquery.saxon.value.QNameValue;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Node;

/*
 * Provides access to JavaConverter objects.
 */

public class JavaConverterFactory {
    	
	/**
     * Returns a converter from void to empty sequence.
     */
	public static JavaConverter getVoidConverter() {
		return VoidConverter.getInstance();
	}
	
    /**
     * Returns a converter from org.w3c.dom.Node or javax.xml.transform.Source to a sequence of nodes.
     */
    public static JavaConverter getNodeConverter() {
        // Unlike the other getters, NodeConverter.getInstance builds a new object on every call,
        // so the execution context and projection identifier set on one converter never leak into
        // another.
        return NodeConverter.getInstance();
    }
    
    /**
     * Returns a converter from java.lang.String to xs:string.
     */
    public static JavaConverter getStringConverter() {
        return StringConverter.getInstance();
    }
    
    /**
     * Returns a converter from java.lang.Boolean to xs:boolean.
     */
    public static JavaConverter getBooleanConverter() {
        return BooleanConverter.getInstance();
    }
    
    /**
     * Returns a converter from java.math.BigDecimal to xs:decimal.
     */
    public static JavaConverter getDecimalConverter() {
        return DecimalConverter.getInstance();
    }
    
    /**
     * Returns a converter from java.lang.Float to xs:float.
     */
    public static JavaConverter getFloatConverter() {
        return FloatConverter.getInstance();
    }
    
    /**
     * Returns a converter from java.lang.Double to xs:double.
     */
    public static JavaConverter getDoubleConverter() {
        return DoubleConverter.getInstance();
    }
    
    /**
     * Returns a converter from java.math.BigInteger to xs:integer.
     */
    public static JavaConverter getIntegerConverter() {
        return IntegerConverter.getInstance();
    }
    
    /**
     * Returns a converter from java.lang.Long to xs:long.
     */
    public static JavaConverter getLongConverter() {
        return LongConverter.getInstance();
    }
    
    /**
     * Returns a converter from java.lang.Integer to xs:int.
     */
    public static JavaConverter getIntConverter() {
        return IntConverter.getInstance();
    }
    
    /**
     * Returns a converter from java.lang.Short to xs:short.
     */
    public static JavaConverter getShortConverter() {
        return ShortConverter.getInstance();
    }
    
    /**
     * Returns a converter from java.lang.Byte to xs:byte.
     */
    public static JavaConverter getByteConverter() {
        return ByteConverter.getInstance();
    }
    
    /**
     * Returns a converter from  byte[] to xs:base64Binary.
     */
    public static JavaConverter getBase64BinaryConverter() {
        // This and the hex-binary converter take a whole byte[] as one binary value; a byte[]
        // passed through an ArrayConverter instead becomes one xs:byte item per element.
        return Base64BinaryConverter.getInstance();
    }
    
    /**
     * Returns a converter from byte[] to xs:hexBinary.
     */
    public static JavaConverter getHexBinaryConverter() {
        return HexBinaryConverter.getInstance();
    }
    
    /**
     * Returns a converter from javax.xml.namespace.QName to xs:QName.
     */
    public static JavaConverter getQNameConverter() {
        return QNameConverter.getInstance();
    }
    
    /**
     * Returns a converter from java.net.URI to xs:anyURI.
     */
    public static JavaConverter getAnyURIConverter() {
        return AnyURIConverter.getInstance();
    }
    
    /**
     * Returns a converter from java.lang.Object[], or <primitive>[] to a sequence of xs:<AtomicType>
     */
    public static JavaConverter getArrayConverter( JavaConverter componentConverter ) {
        // A new ArrayConverter is built on each call around the given element converter. That
        // converter's convert is called once per non-null element, so it must not be the void,
        // node or array converter, whose convert only throws.
        return new ArrayConverter( componentConverter );
    }
    
    /**
     * Returns a converter from java.lang.Object to an object value.
     */
    public static JavaConverter getJavaObjectConverter() {
        return JavaObjectConverter.getInstance();
    }
    
    /**
     * Ignores its argument entirely: any Java value, null included, becomes the empty sequence
     * with no occurrence check.
     */
    private static class VoidConverter extends JavaConverter {		
		private static VoidConverter instance = new VoidConverter();
		public static JavaConverter getInstance() { return instance; }

		//Override entire method as Java void maps to an empty sequence, not { empty, empty }
		public SequenceIterator convertToSequenceIterator( final Object javaValue, final ObjectModelFactory omFactory, final XPathContext context, final OccurenceContext occContext ) throws XPathException {
			return EmptyIterator.getInstance();
		}
		
		/**
		 * Never reached through this class, since convertToSequenceIterator is overridden; with
		 * assertions off it still fails by throwing.
		 */
		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			assert false;
			throw new XPathException();			
		}
    }
    /**
     * Collects one or more XML sources and wraps them in a SourceSequence, whose value supplies
     * the returned iterator.
     */
    private static class NodeConverter extends JavaConverter {
    	/**
    	 * Passed on to each SourceSequence this converter builds; it stays null unless
    	 * setProjectionIdentifier is called first.
    	 */
    	protected String projectionIdentifier;
    	protected ExecutionContext executionContext; 
    	
        public static JavaConverter getInstance() { return new NodeConverter(); }
        
        /**
         * Accepts a Source, a Source[], a Node[] or a single Node; any other non-null type reaches
         * the Node cast in the last branch and fails with ClassCastException.
         */
        public SequenceIterator convertToSequenceIterator( final Object javaValue, final ObjectModelFactory omFactory, final XPathContext context, final OccurenceContext occContext ) throws XQueryException {
        	// Null is handed to the inherited implementation, which the empty-input path below
        	// also reaches by recursing with null.
        	if( javaValue == null ) 
        		return super.convertToSequenceIterator( javaValue, omFactory, context, occContext );
        		
        	// The two sentinels are checked by the asserts below, so every branch must set both.
        	Collection dataSources = null;
        	int len = -1;
        	if( javaValue instanceof Source ) {
        		dataSources = Collections.singleton( javaValue );
        		len = 1;
        	}
        	else if( javaValue instanceof Source[] ) {
        		// Null entries are skipped, so len counts only real sources; for example, a
        		// three-element array with one null gives len 2.
        		Source[] sources = (Source[])javaValue;
        		List list = new ArrayList();
        		for( int ix = 0; ix < sources.length; ix++ ) 
        			if( sources[ ix ] != null )
        				list.add( sources[ ix ] );
        		dataSources = list;
        		len = list.size();
        	}
        	else if( javaValue instanceof Node[] ) {
        		// Each non-null DOM node is wrapped in a DOMSource so the list holds only Source
        		// objects, matching the other branches.
        		Node[] sources = (Node[])javaValue;
        		List list = new ArrayList();
        		for( int ix = 0; ix < sources.length; ix++ ) 
        			if( sources[ ix ] != null )
        				list.add( new DOMSource( sources[ ix ] ) );
        		dataSources = list;
        		len = list.size();
        	}
        	else {
        		dataSources = Collections.singleton( new DOMSource( (Node)javaValue ) );
        		len = 1;
     		}
        	assert dataSources != null;
        	assert len != -1;
        	
    		// An array with no elements, or only null elements, yields len 0 and is handled
    		// exactly as a null value.
    		if( len == 0 ) {
    			//treat as no value
				return convertToSequenceIterator( null, omFactory, context, occContext );
    		}
    		else if( len > 1 &&
    			(occContext.occurence == 0
    			|| occContext.occurence == 1)	) {
    			throw MediatorMessage.createMoreThanOneQuantifierException( occContext.typeName, occContext.loc );
    		}
    		// The execution context and projection identifier must be set before this call,
    		// because they are copied onto the sequence at this point.
    		SourceSequence ss = new SourceSequence( dataSources, true );
    		ss.setExecutionContext( executionContext );
    		ss.setProjectionIdentifier( projectionIdentifier );
    		Value value = ss.getLazyValue();
    		return value.iterate();    	
        }       
        
		/**
		 * Never reached through this class, because convertToSequenceIterator is overridden and
		 * does not call it.
		 */
		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			assert false;
			throw new XPathException();			
		}
        
		/**
		 * Must be called before convertToSequenceIterator to take effect; the value is read at
		 * conversion time, not here.
		 */
		public void setExecutionContext(ExecutionContext executionContext) {
			this.executionContext = executionContext;			
		}

		public void setProjectionIdentifier(String projectionIdentifier) {
			this.projectionIdentifier = projectionIdentifier;			
		}
    }  
    private static class StringConverter extends JavaConverter {		
		private static StringConverter instance = new StringConverter();
		public static JavaConverter getInstance() { return instance; }

		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			// The cast fails with ClassCastException for anything but a String; the same holds for
			// the matching casts in the converters below.
			return new StringValue( (String)javaValue );
		}
    }
    private static class BooleanConverter extends JavaConverter {		
		private static BooleanConverter instance = new BooleanConverter();
		public static JavaConverter getInstance() { return instance; }
		
		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			// BooleanValue.get takes the unboxed value, so the result is the same whichever
			// Boolean instance is passed.
			return BooleanValue.get( (Boolean)javaValue );
		}
    }
    private static class DecimalConverter extends JavaConverter {		
    	private static DecimalConverter instance = new DecimalConverter();
    	public static JavaConverter getInstance() { return instance; }

		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			return new DecimalValue( (BigDecimal)javaValue );
		}
    }
    private static class FloatConverter extends JavaConverter {		
    	private static FloatConverter instance = new FloatConverter();
    	public static JavaConverter getInstance() { return instance; }
    	
		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			return new FloatValue( ((Float)javaValue).floatValue() );
		}		
    }
    private static class DoubleConverter extends JavaConverter {		
    	private static DoubleConverter instance = new DoubleConverter();
    	public static JavaConverter getInstance() { return instance; }

    	
		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			return new DoubleValue( ((Double)javaValue).doubleValue() );
		}
    }
    private static class IntegerConverter extends JavaConverter {		
    	private static IntegerConverter instance = new IntegerConverter();
    	public static JavaConverter getInstance() { return instance; }

		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			return new BigIntegerValue( (BigInteger)javaValue );
		}
    }
    private static class LongConverter extends JavaConverter {		
    	private static LongConverter instance = new LongConverter();
    	public static JavaConverter getInstance() { return instance; }
    	
		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			// Every integral converter builds an Int64Value and differs only in the unboxing cast
			// and the BuiltInAtomicType label, here xs:long.
			return new Int64Value( ((Long)javaValue).longValue(), BuiltInAtomicType.LONG, true );
		}
    }
    private static class IntConverter extends JavaConverter {		
    	private static IntConverter instance = new IntConverter();
    	public static JavaConverter getInstance() { return instance; }

		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			// An Integer fits in a long without loss, so the value is widened and tagged as
			// xs:int.
			return new Int64Value( ((Integer)javaValue).intValue(), BuiltInAtomicType.INT, true );
		}
    }
    private static class ShortConverter extends JavaConverter {		
    	private static ShortConverter instance = new ShortConverter();
    	public static JavaConverter getInstance() { return instance; }
		
    	protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			// The short is widened to long and labelled xs:short, so later type checks see the
			// narrower XML type.
			return new Int64Value( ((Short)javaValue).shortValue(), BuiltInAtomicType.SHORT, true );
		}
    }
    private static class ByteConverter extends JavaConverter {		
    	private static ByteConverter instance = new ByteConverter();
    	public static JavaConverter getInstance() { return instance; }

		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			// The byte is widened to long with its sign kept, so -1 stays -1, and is labelled
			// xs:byte.
			return new Int64Value( ((Byte)javaValue).byteValue(), BuiltInAtomicType.BYTE, true );
		}
    }
    private static class Base64BinaryConverter extends JavaConverter {		
    	private static Base64BinaryConverter instance = new Base64BinaryConverter();
    	public static JavaConverter getInstance() { return instance; }

		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			return new Base64BinaryValue( (byte[])javaValue );
		}
    }
    private static class HexBinaryConverter extends JavaConverter {		
    	private static HexBinaryConverter instance = new HexBinaryConverter();
    	public static JavaConverter getInstance() { return instance; }
    	
		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			return new HexBinaryValue( (byte[])javaValue );
		}
    }
    private static class QNameConverter extends JavaConverter {		
    	private static QNameConverter instance = new QNameConverter();
    	public static JavaConverter getInstance() { return instance; }
    	
		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			// The prefix, namespace URI and local part are passed in that order;
			// javax.xml.namespace.QName gives an empty string, not null, when no prefix or
			// namespace was set.
			QName qn = ((QName)javaValue);
			return new QNameValue( qn.getPrefix(), qn.getNamespaceURI(), qn.getLocalPart(), BuiltInAtomicType.QNAME );
		}
    }
    private static class AnyURIConverter extends JavaConverter {		
    	private static AnyURIConverter instance = new AnyURIConverter();
    	public static JavaConverter getInstance() { return instance; }
    	
		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			// The URI's string form becomes the xs:anyURI text; for example, URI("a%20b") yields
			// "a%20b", with its escape kept as written.
			return new AnyURIValue( ((URI)javaValue).toString() );
		}
    }
    /**
     * Turns a Java array into a flat sequence, applying the element converter to each non-null
     * element.
     */
    private static class ArrayConverter extends JavaConverter{
    	/**
    	 * Set once in the constructor and used as each element's converter; a null here fails on
    	 * the first non-null element.
    	 */
    	JavaConverter componentConverter;
    	ArrayConverter( JavaConverter componentConverter ) { this.componentConverter = componentConverter; }
    	
        public SequenceIterator convertToSequenceIterator( final Object javaValue, final ObjectModelFactory omFactory, final XPathContext context, final OccurenceContext occContext ) throws XQueryException {
    		// An occurence of 0 or 2 forbids an empty result, so null throws the zero-quantifier
    		// exception for those values and gives an empty sequence for any other.
    		if( javaValue == null ) {
        		//Empty sequence
        		if( occContext.occurence == 0 
            		|| occContext.occurence == 2 )
        			throw MediatorMessage.createZeroQuantifierException( occContext.typeName, occContext.loc ); 
        		return EmptySequence.getInstance().iterate();
            }
    		
        	// Primitive arrays are boxed first so the loop below can treat every array as an
        	// Object[].
        	Object[] arRes = convertToObjectArray( javaValue );
        	ArrayList itemList = new ArrayList( arRes.length );
        	// Null elements are skipped, so an Object[] of {x, null, y} yields two items, and
        	// all-null arrays fall through to the empty case.
        	for( int i = 0; i < arRes.length; i++ ) {
        		if( arRes[ i ] != null )
        			itemList.add( Value.asItem( componentConverter.convert( arRes[ i ], omFactory ) ) );
        	}
		
        	int len = itemList.size();
    		// Recursing with null reuses the empty checks above, so an empty array is rejected
    		// whenever null would be.
    		if( len == 0 ) {
    			//treat as no value
				return convertToSequenceIterator( null, omFactory, context, occContext );
    		}
    		else if( len > 1 &&
    			(occContext.occurence == 0
    			|| occContext.occurence == 1)	) {
    			throw MediatorMessage.createMoreThanOneQuantifierException( occContext.typeName, occContext.loc );
    		}

    		// The list is copied into a typed Item array because SequenceExtent is built from
    		// Item[], not from a List.
    		Item[] items = new Item[ len ];
    		itemList.toArray( items );
    		return new SequenceExtent( items ).iterate();
        }
		
		/**
		 * Never reached through this class, and one ArrayConverter cannot serve as another's
		 * element converter, since this only throws.
		 */
		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			assert false;
			throw new XPathException();			
		}        
        
    	/**
    	 * Compares the runtime class exactly, so each supported primitive array type has its own
    	 * branch; anything else must be an Object[] or a subtype such as String[].
    	 */
    	private Object[] convertToObjectArray( Object javaValue ) {
        	if( javaValue.getClass() == boolean[].class ) {
        		boolean[] primArr = (boolean[])javaValue;
        		Boolean[] ObjArr = new Boolean[ primArr.length ];
        		for( int i = 0; i < primArr.length; i++ ) {
        			// The shared Boolean constants are used instead of allocating a new Boolean
        			// for each element.
        			ObjArr[ i ] = ( primArr[ i ] ? Boolean.TRUE : Boolean.FALSE  );
        		}
        		return ObjArr;
        	}
        	else if( javaValue.getClass() == float[].class ) {
        		float[] primArr = (float[])javaValue;
        		Float[] ObjArr = new Float[ primArr.length ];
        		for( int i = 0; i < primArr.length; i++ ) {
        			// Each primitive is boxed into its matching wrapper so the element converter's
        			// cast, such as the one to Float, succeeds.
        			ObjArr[ i ] = new Float( primArr[ i ] );
        		}
        		return ObjArr;
        	}
        	else if( javaValue.getClass() == double[].class ) {
        		double[] primArr = (double[])javaValue;
        		Double[] ObjArr = new Double[ primArr.length ];
        		for( int i = 0; i < primArr.length; i++ ) {
        			ObjArr[ i ] = new Double( primArr[ i ] );
        		}
        		
        		return ObjArr;
        	}
        	else if( javaValue.getClass() == long[].class ) {
        		long[] primArr = (long[])javaValue;
        		Long[] ObjArr = new Long[ primArr.length ];
        		for( int i = 0; i < primArr.length; i++ ) {
        			ObjArr[ i ] = new Long( primArr[ i ] );
        		}
        		return ObjArr;
        	}
        	else if( javaValue.getClass() == int[].class ) {
        		int[] primArr = (int[])javaValue;
        		Integer[] ObjArr = new Integer[ primArr.length ];
        		for( int i = 0; i < primArr.length; i++ ) {
        			ObjArr[ i ] = new Integer( primArr[ i ] );
        		}
        		return ObjArr;
        	}
        	else if( javaValue.getClass() == short[].class ) {
        		short[] primArr = (short[])javaValue;
        		Short[] ObjArr = new Short[ primArr.length ];
        		for( int i = 0; i < primArr.length; i++ ) {
        			ObjArr[ i ] = new Short( primArr[ i ] );
        		}
        		return ObjArr;
        	}
        	else if( javaValue.getClass() == byte[].class ) {
        		byte[] primArr = (byte[])javaValue;
        		Byte[] ObjArr = new Byte[ primArr.length ];
        		for( int i = 0; i < primArr.length; i++ ) {
        			ObjArr[ i ] = new Byte( primArr[ i ] );
        		}
        		return ObjArr;
        	}
        	else {
        		//java.lang.Object[]
        		return (Object[])javaValue;
        	}
        }
    }
	/**
	 * Wraps an arbitrary Java object as a single object value without inspecting its type.
	 */
	private static class JavaObjectConverter extends JavaConverter {		
		private static JavaObjectConverter instance = new JavaObjectConverter();
		public static JavaConverter getInstance() { return instance; }
		
        /**
         * Unlike the array converter, null always gives an empty sequence here, with no check
         * against the OccurenceContext.
         */
        public SequenceIterator convertToSequenceIterator( final Object javaValue, final ObjectModelFactory omFactory, final XPathContext context, final  OccurenceContext occContext ) throws XPathException {
    		if( javaValue == null ) {
    			//Empty sequence
    			return EmptySequence.getInstance().iterate();
        	}
			// The whole object becomes one item, even when it is an array or a collection.
			return new ObjectValue( javaValue ).iterate();
        }		

		protected Value convert( final Object javaValue, final ObjectModelFactory omFactory ) throws XPathException {
			// Used when this converter serves as another converter's element converter, so each
			// array element becomes its own object value.
			return new ObjectValue( javaValue );
		}
    }
}
