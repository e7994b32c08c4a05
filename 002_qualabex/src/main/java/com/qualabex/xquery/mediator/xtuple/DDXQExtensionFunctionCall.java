package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.conversion.Converter;
import com.qualabex.xquery.mediator.conversion.ConverterFactory;
import com.qualabex.xquery.mediator.conversion.ItemConverterFactory;
import com.qualabex.xquery.mediator.conversion.JavaConverter;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.expr.Expression;
import com.qualabex.xquery.saxon.expr.ExpressionTool;
import com.qualabex.xquery.saxon.expr.ExpressionVisitor;
import com.qualabex.xquery.saxon.expr.FunctionCall;
import com.qualabex.xquery.saxon.expr.MappingFunction;
import com.qualabex.xquery.saxon.expr.MappingIterator;
import com.qualabex.xquery.saxon.expr.PJConverter;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.om.StructuredQName;
import com.qualabex.xquery.saxon.om.ValueRepresentation;
import com.qualabex.xquery.saxon.pattern.AnyNodeTest;
import com.qualabex.xquery.saxon.pattern.NodeKindTest;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.AnyItemType;
import com.qualabex.xquery.saxon.type.BuiltInAtomicType;
import com.qualabex.xquery.saxon.type.ExternalObjectType;
import com.qualabex.xquery.saxon.type.ItemType;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.type.TypeHierarchy;
import com.qualabex.xquery.saxon.value.Base64BinaryValue;
import com.qualabex.xquery.saxon.value.Closure;
import com.qualabex.xquery.saxon.value.HexBinaryValue;
import com.qualabex.xquery.saxon.value.ObjectValue;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Node;

/**
 * A call to an extension function. This may be a call to a Java method, or a call
 * to a DDXQ built-in extension function.
 */
public class DDXQExtensionFunctionCall extends FunctionCall {
	
	// theObjectType can be as follows:
	private static final int JAVA_CONSTRUCTOR = 0;
	private static final int JAVA_STATIC_METHOD = 1;
	private static final int JAVA_INSTANCE_METHOD = 2;
	private static final int JAVA_DDXQ_BUILTIN_METHOD = 3;
	
	// A special cardinality value that denotes a Java object argument
	public static final int PSEUDO_QUANTIFIER_JAVA_OBJECT = -1000;

	// The Java constructor or method represented by the call
	private transient AccessibleObject theObject;  // The underlying Java object
	/**
	 * Used only to convert the receiver of an instance call whose first argument is not a Java
	 * object.
	 */
	private transient Class theObjectClass; // The class of the first argument, if Java Instance method
	private int theObjectType;     // JAVA_CONSTRUCTOR, JAVA_STATIC_METHOD, JAVA_INSTANCE_METHOD or JAVA_DDXQ_BUILTIN_METHOD
	private StructuredQName functionName;
	// The occurrence context of the result:
	private JavaConverter.OccurenceContext occCntxt;
	// The Configuration object, needed for doing PJConverter.convert()
	private Configuration config;
	// The object model factory:
	private ObjectModelFactory omFactory;
	// The Java class representing the return type.
	private Class resultClass;
	// The converter to convert the Java return value into an XQuery value
	private JavaConverter resultConverter;
	
	// The number of arguments of this call
	private int nrOfArguments;
	// The arguments of this call
	private Argument[] arguments;
	// The declared Java parameter types of the constructor or method
	private Class[] argumentJavaTypes;
	
	/**
	 * When this is non-null before init, calls go to this object's method and no receiver is taken
	 * from the arguments.
	 */
	Object ddxqBuiltInInstance;
	
	/**
	 * A call to an extension function.
	 * @param omFactory The object model factory.  
	 */
	public DDXQExtensionFunctionCall(ObjectModelFactory omFactory) {
		this.omFactory = omFactory;
		this.ddxqBuiltInInstance = null;
	}

// ---------------------------------------------------------------------------------------------	
	/**
	 * Prepare an extension function call for evaluation.<br>
	 * Must be called before 'call', and not after any calls to 'call'
	 * has been executed.
	 * @param functionName        The name of the function to be called.
	 * @param lineNumber          The line number of the calling expression (-1 if not known).
	 * @param columnNumber		  The column number of the calling expression (-1 if not known).
	 * @param  config             The XQuery configuration.  
	 * @param theObject           The Java constructor/method to be called
	 * @param theObjectClass      The declared Java class for the first argument;
	 *                            only significant for instance methods (Java).
	 * @param arguments           The Argument objects of the arguments of this call.
	 * @param resultType		  The XQuery result type of this function call.				
	 * @param resultConverter     The converter for converting the Java return
	 *                            value into an XQuery value.
	 *                            If null, the converter is created and set by init(..).
	 * @param projectionIdentifier The identifier to be used to prefix metadata stored in each event. 
	 */
	public void init(
			StructuredQName functionName, 
			int lineNumber,
			int columnNumber,
		    Configuration config,
			AccessibleObject theObject,
			Class theObjectClass,
			Argument[] arguments,
		    XQType resultType,
			JavaConverter resultConverter,
			String projectionIdentifier
		) throws XPathException 
	{
        assert functionName != null;
        assert arguments != null;
        assert resultType != null;
        assert config != null;
		
		this.functionName = functionName;
		this.theObject = theObject;
		this.theObjectClass = theObjectClass;
		this.arguments = arguments;
		this.nrOfArguments = arguments.length;
		MappedExpressionLocation resultLoc = 
			new MappedExpressionLocation(lineNumber, columnNumber, null, 1, functionName.getDisplayName(), 0);
		this.occCntxt = 
			new JavaConverter.OccurenceContext(
					resultType.isEmpty() ? -1 : resultType.getOccurrence(), 
					resultType.toDisplayType().toString(), 
					resultLoc);
		this.config = config;
		this.resultConverter = resultConverter;
		setFunctionName(functionName);
		if (this.theObject instanceof Constructor) {
			Constructor c = (Constructor)theObject;
			this.theObjectType = JAVA_CONSTRUCTOR;
			this.argumentJavaTypes = c.getParameterTypes();
			this.resultClass = c.getDeclaringClass();
		}
		else if (this.theObject instanceof Method) {
			Method m = (Method)theObject;
			this.theObjectType = Modifier.isStatic(m.getModifiers()) 
								? JAVA_STATIC_METHOD
								: JAVA_INSTANCE_METHOD;
			this.argumentJavaTypes = m.getParameterTypes();
			this.resultClass = m.getReturnType();
		}
		else {
            Object[] args = new Object[]{this.theObject};
            String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1205", args);
			throw new XPathException(msg);
		}
        
		// If the instance is already constructed, then accept this DDXQ built-in:
		if (ddxqBuiltInInstance != null) {
			theObjectType = JAVA_DDXQ_BUILTIN_METHOD;
		}

		// An instance method takes its receiver as an extra first argument, so a Java method with
		// two parameters is called with three arguments. Constructors, static methods and
		// built-ins match the parameter count exactly.
		assert nrOfArguments == 
				(theObjectType == JAVA_INSTANCE_METHOD ? argumentJavaTypes.length + 1
					: argumentJavaTypes.length);
		
		// Determine the result converter' hint on whether or not the result values are collections:
        boolean isArray = resultClass.isArray();
		// For atomic type ids 40 and 41, an array return class counts as a collection only when
		// the result occurrence is 2 or 3. Otherwise the converter is created with isArray false.
		if (isArray) {
			int typeId = resultType.getBuiltInAtomicTypeId();
			if (typeId == BuiltInType.XS_BASE64BINARY || typeId == BuiltInType.XS_HEXBINARY) {
				isArray =     this.occCntxt.occurence == 3
						   || this.occCntxt.occurence == 2;
			}
		} 
		// A converter passed in is kept; otherwise one is built from the result type. Either way
		// the projection identifier is set on it, so a converter shared with other calls is
		// changed too.
		if (resultConverter == null) {
			resultConverter = com.qualabex.xquery.mediator.conversion.Utils.getJavaConverter(resultType, isArray);
		}
		this.resultConverter = resultConverter;
		this.resultConverter.setProjectionIdentifier(projectionIdentifier);
        
        // Instantiate the 'argument' instance variable:
        this.argument = new Expression[0];
	}
	
	/**
	 * Must be called after init, which sets resultConverter.
	 */
	public void setExecutionContext(ExecutionContext executionContext) {
		resultConverter.setExecutionContext(executionContext);
	}
	
// ---------------------------------------------------------------------------------------------
    
    /**
     * Get column number of this function call
     */
    
    @Override
    public int getColumnNumber() {
       // A negative position means unknown, and the superclass position is used instead.
       return occCntxt.loc.columnNumber >= 0 ? occCntxt.loc.columnNumber : super.getColumnNumber();
    }
    
    /**
     * Get line number of this function call
     */
    
    @Override
    public int getLineNumber() {
       return occCntxt.loc.lineNumber >= 0 ? occCntxt.loc.lineNumber : super.getLineNumber();
    }

    /**
     * Check the number of arguments.
     */
    
    @Override
    protected void checkArguments(ExpressionVisitor visitor) throws XPathException {
        // NOP
    }
    	
	/*
     * Make a copy of this expression
     */
    
    @Override
    public Expression copy() {
		// The copy shares the Argument array, converter, occurrence context and argument
		// expressions with this call; nothing is cloned.
		DDXQExtensionFunctionCall fc = new DDXQExtensionFunctionCall(omFactory);
		// functionName:
		fc.functionName = functionName;
		// theObject:
		fc.theObject = theObject;
		// theObjectClass:
		fc.theObjectClass = theObjectClass;
		// arguments:
		fc.arguments = arguments;
		// nrOfArguments:
		fc.nrOfArguments = nrOfArguments;
		// occCntxt:
		fc.occCntxt = occCntxt;
		// config:
		fc.config = config;
		// resultConverter:
		fc.resultConverter = resultConverter;		
		// functionName:
		fc.setFunctionName(functionName);
		// theObjectType:
		fc.theObjectType = theObjectType;
		// argurmentJavaTypes:
		fc.argumentJavaTypes = argumentJavaTypes;
		// resultClass:
		fc.resultClass = resultClass;
		// resultConverter:
		fc.resultConverter = resultConverter;
		// ddxqBuiltInInstance:
		fc.ddxqBuiltInInstance = ddxqBuiltInInstance;
		// argument:
		fc.argument = argument;
        return fc;
    }

    /**
     * Pre-evaluate: does nothing.
     * External.call methods may be expensive to run, so this routine 
     * overrides the default so that it should not be called during analysis. */

    @Override
    public Expression preEvaluate(ExpressionVisitor visitor) {
        // Returning this unchanged keeps the Java call from running during static analysis, even
        // when all of its arguments are constant.
        return this;
    }
	
	/**
	 * Call the extension function with the evaluated arguments.
	 *
	 * @param context		The dynamic context
	 * @return				The result of evaluating the method, as a SequenceIterator.
	 */

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
		ValueRepresentation[] argValues = new ValueRepresentation[argument.length];
		for (int i=0; i<argValues.length; i++) {
			// Arguments are evaluated lazily, before any occurrence check or conversion.
			argValues[i] = ExpressionTool.lazyEvaluate(argument[i], context, 10);
		}
        try {
    		return call(argValues, context);
        }
        catch (XPathException err) {
            // Built-in calls are reported under ME0510 with the function name, and Java calls
            // under ME1207 with the constructor or method signature.
            String errorCode = "ME1207";
            Object[] args = new Object[]{theObject.toString(), err.getMessage()};
            if (ddxqBuiltInInstance != null) {
                errorCode = "ME0510";
                args[0] = functionName.toString() + "()";
            }
            XQueryException ex = 
                new XQueryException(errorCode, MediatorMessage.Messages, args, err, 
                        occCntxt.loc.lineNumber, occCntxt.loc.columnNumber, occCntxt.loc.locationUri);
            throw new XPathException(ex);
        }
    }
	
	private SequenceIterator call(
			ValueRepresentation[] argValues,
			XPathContext context
	) throws XPathException {
		// For an instance method the first argument value becomes the receiver, so params holds
		// one slot fewer.
		Object[] params = 
			new Object[   theObjectType == JAVA_INSTANCE_METHOD 
				       ? argValues.length - 1 : argValues.length];
		// setupParams runs outside the try below, so its exceptions pass through without being
		// mapped to the ME120x messages.
		Object obj = setupParams(argValues, params, context);
		try {
			Object result = null;
			switch (theObjectType) {
				case JAVA_CONSTRUCTOR :
				{
					Constructor c = (Constructor)theObject;
					result = c.newInstance(params);
					break;
				}
				case JAVA_STATIC_METHOD :
				{
					Method sm = (Method)theObject;
					result = sm.invoke(null, params);
					break;
				}		
				case JAVA_INSTANCE_METHOD :
				{
					Method im = (Method)theObject;
					result = im.invoke(obj, params);
					break;
				}
                case JAVA_DDXQ_BUILTIN_METHOD : {
					// setupParams returns null for built-ins, since only instance methods take a
					// receiver from the arguments; the stored instance is used instead.
					assert obj == null;
					assert ddxqBuiltInInstance != null;
					Method bm = (Method)theObject;
					result = bm.invoke(ddxqBuiltInInstance, params);
					break;
				}
				default :
				{
					assert false;
					break;
				}
			}
			// Method.invoke returns null for a void method, so the converter must accept a null
			// result.
			SequenceIterator sit = 
                resultConverter.convertToSequenceIterator(result, omFactory, context, occCntxt);
			return sit;
		}
		catch (IllegalAccessException accessError) {
            String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1201");
			throw new XPathException(msg, accessError);
		}
		catch (IllegalArgumentException argumentError) {
            String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1202");
			throw new XPathException(msg, argumentError);
		}
		catch (NullPointerException nullError) {
            String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1203");
			throw new XPathException(msg, nullError);
		}
		catch (InvocationTargetException invocationError) {
			Throwable ex = invocationError.getTargetException();
            // An XPathException raised by the function is rethrown as is, so its own message
            // survives. iterate still wraps it with ME1207 or ME0510.
            if (ex instanceof XPathException) {
                throw (XPathException)ex;
            }
			// The target's stack trace is printed only when tracing or the tracing of external
			// functions is on.
			if (context.getController().isTracing() || context.getController().getConfiguration().isTraceExternalFunctions()) {
				invocationError.getTargetException().printStackTrace();
			}
            Object[] args = new Object[]{invocationError.getTargetException().toString()};
            String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1204", args);
			throw new XPathException(msg, ex);
		}
		catch (InstantiationException instantiationError) {
			throw new XPathException(instantiationError);
		}
		catch (XQueryException queryError) {
			throw new XPathException(queryError);
		}
	}

	/**
	 * Transform the argument values into the parameters needed to invoke the particular
	 * Java constructor method. Handles conversion and checking of all parameters
	 * except the first one for a Java instance method (which comes from the "this" object).
	 * @param  argValues   The ValueRepresenatations of the actual arguments to the method or constructor.
     * @param  params      The corresponding method parameters.
	 * @param  context     The dynamic context
	 * @return the "this" object for an instance method; otherwise null.
	 */
	private Object setupParams(
			ValueRepresentation[] argValues,
		    Object[] params,
			XPathContext context
	) throws XPathException {
		
		assert argValues.length == nrOfArguments;
		
		Object obj = null;
        int beginIndex = 0;
        // Caution: must decrement argValues index so that it is equal to params index, which is
		// not greater than argValues index
        int argOffset = 0;
		
        // The receiver comes from argument 0. argOffset -1 maps argument index 1 to parameter 0,
        // and so on.
        if (theObjectType == JAVA_INSTANCE_METHOD) {
            beginIndex = 1; // skip zeroth value
            argOffset = -1;
			
            Value value = Value.asValue(argValues[0]);
            try {
				// The receiver is checked with occurrence 0, the same as a required argument.
				Utils.checkOccurrence(0, value, arguments[0].typeName, arguments[0].loc);
			}
			catch (XQueryException pe) {
                String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1215");
                throw new 
                    XPathException(msg, pe);
			}
            
            if (arguments[0].cardinality == PSEUDO_QUANTIFIER_JAVA_OBJECT) {
                // A Java-object receiver takes only its first item, and an empty sequence leaves
                // obj null.
                Item item = value.iterate().next();
                if (item != null) {
                    obj = ((ObjectValue)item).getObject();
                }
            }
            else {
                // The instance object, i.e., the first argument of a Java method call,
                //   is converted to the declared class of the method:
    			try {
                    // Any other receiver is converted to the class declared for the first
                    // argument.
                    obj = convertToJava(value, context, theObjectClass);
    			}
                catch (XQueryException e) {
                    if (e instanceof XPathException) {
                        throw (XPathException)e;
                    }
                    String msg = MediatorMessage.Messages.getMessage("ME1206");
    				throw new XPathException(msg, e);
    			}
            }
        }
			
        int valIx = beginIndex;
        int argIx = beginIndex + argOffset;
		// valIx indexes argValues and arguments, while argIx indexes params and argumentJavaTypes;
		// both advance together.
		while (valIx < nrOfArguments) {
			Value value = Value.asValue(argValues[valIx]);
			try {
                int occ = arguments[valIx].cardinality;
                int typeId = arguments[valIx].atomicType;

                // Pseudo occurrence matches any argument value. The Java function is supposed to do
                // the right thing in its manner, e.g., if the pseudo-quantifier is a Java object:
                // dereference it into a Java object; or if it's an array: call Java with an array
                // whose size is the dynamic size of the sequence.
				try {
                    if (occ == PSEUDO_QUANTIFIER_JAVA_OBJECT) {
                        // We know that a Java object is a sequence of length one.
                        if (argumentJavaTypes[argIx].isArray()) {
                            // An array parameter with a Java-object argument skips the occurrence
                            // check. With occurrence 3, convertArgumentArray then accepts any
                            // number of items.
                            occ = 3;
                        }
                        else {
                            Utils.checkOccurrence(1, value, 
                                                  arguments[valIx].typeName, arguments[valIx].loc);
                        }
                    }
                    else {
                        Utils.checkOccurrence(occ, value, arguments[valIx].typeName, arguments[valIx].loc);
                    }
                }
                catch (XQueryException pe) {
                    if (pe instanceof XPathException) {
                        throw (XPathException)pe;
                    }
                    throw new XPathException(pe);
                }
                
                // Perform argument value atomization implicitly, if data type is other than -1
                // (which represents raw document nodes or complex types)
                if (typeId != -1) {
                    // Atomization happens before the array or scalar conversion, so those
                    // conversions see atomic values rather than nodes.
                    MappingFunction mappingFunction = Utils.getAtomizationMappingFunction(typeId, context);
                    value = new SequenceExtent(new MappingIterator(value.iterate(), mappingFunction));
                }
                
                // If java parameter type is an array and the occurrence is other than 'pseudo-',
                // convert every item into an array element:
                if (argumentJavaTypes[argIx].isArray()) {
                    if (occ == PSEUDO_QUANTIFIER_JAVA_OBJECT) {
                        // Java object handling:
                        params[argIx] = 
                            ((ObjectValue)value.iterate().next()).getObject();
                    }
                    else if (value.getCardinality() == 8192) { // empty sequence
                        params[argIx] = null;
                    } else {
                        params[argIx] = convertArgumentArray(value, occ, valIx, argOffset, context);
                    }
                } 
                else {
                    if (value.getCardinality() == 8192) { // empty sequence
                        // An empty value is an error for a required argument; otherwise the
                        // Java 'null' value is passed
                        if (occ == 0) {
                            Argument argument = arguments[valIx];
                            throw MediatorMessage.createZeroQuantifierException(argument.typeName, argument.loc);
                        }
                        else {
                            // A primitive Java parameter cannot take null; Method.invoke then
                            // throws IllegalArgumentException, which is reported as ME1202.
                            params[argIx] = null;
                        }
                    }
                    else {
    					params[argIx] = convertToJava(value, context, argumentJavaTypes[argIx]);
    					// A single converted value can come back as a List. For an Object
    					// parameter with occurrence 0 or a Java-object argument, it is unwrapped
    					// so the method receives the element rather than a one-item list.
    					if (    argumentJavaTypes[argIx] == Object.class 
    					     && (occ == 0 || occ == PSEUDO_QUANTIFIER_JAVA_OBJECT)
    						 && params[argIx] instanceof List
    					) {
    						List list = (List)params[argIx];
    						assert list.size() == 1;
    						params[argIx] = list.get(0);
    					}
                    }
                }
            }
            catch (XQueryException e) {
                if (e instanceof XPathException) {
                    throw (XPathException)e;
                }
                String msg = MediatorMessage.Messages.getMessage("ME1206");
                throw new 
                    XPathException(msg, e);
            }
            ++valIx;
            ++argIx;
		}
        return obj;
	}

	
	/** 
	 * Convert an XQuery argument to a Java argument value.
	 * @param val       The argument value.
	 * @param context   The dynamic context.
	 * @param javaType	The class of the Java object to construct. The conversion
	 * rules are (the first applicable rule in the list below is used):
	 * <ol>
	 * <li> if the value is an ObjectValue, then the wrapped Java object is passed directly.
	 * <li> if the class is "byte.class" or "byte[].class", and the argument is either a
	 * xs:hexBinary value or a xs:base64Binary value, then return a Java byte array
	 * <li> if the class is QName or a DOM Node class, the object converter
	 * of the ItemConverterFactory is used.
	 * <li> Otherwise, use the standard PJConverter
	 * </ol>
	 * @return 	A Java object.
	 */
    private Object convertToJava(Value val, XPathContext context, Class javaType) throws XPathException, XQueryException {

		if (val instanceof ObjectValue) {
			return ((ObjectValue)val).getObject();
		} 
		else if (javaType == byte.class || javaType == byte[].class) {
            // A binary item yields a whole byte[] even when javaType is byte.class.
            // convertArgumentArray concatenates those arrays for a byte[] parameter.
            if (val instanceof HexBinaryValue) {
                return ((HexBinaryValue)val).getBinaryValue();
            }
            else if (val instanceof Base64BinaryValue) {
                return ((Base64BinaryValue)val).getBinaryValue();
            }
            PJConverter pjc = PJConverter.allocate(config, val.getItemType(context.getConfiguration().getTypeHierarchy()), val.getCardinality(), javaType);
            // An empty sequence gives null here, and extra items are dropped rather than returned
            // as the raw Value, as the general case below does.
            if (val instanceof SequenceExtent) {
                // Only the first item is converted
                SequenceIterator iter = ((SequenceExtent)val).iterate();
                Item item = iter.next();
                if (item == null) {
                    return null;
                }
                return pjc.convert(item, javaType, context);
            }
            return pjc.convert(val, javaType, context);
		}
		else if (javaType == QName.class || Node.class.isAssignableFrom(javaType)) { 
			ConverterFactory cf = ItemConverterFactory.getInstance();
            Converter c = cf.getObjectConverter();  // Return ObjectConverter
            Item it = Value.asItem(val);
            return c.convert(omFactory, it);
		}
        
        // Do the standard conversion of a singleton value
        PJConverter pjc = PJConverter.allocate(config, val.getItemType(context.getConfiguration().getTypeHierarchy()), val.getCardinality(), javaType);
		// Only a one-item sequence is converted here, and an empty one gives null. A longer
		// sequence reaches the Java call as the raw Value, which it accepts only if the parameter
		// type is a supertype of that Value.
		if (val instanceof SequenceExtent) {
			SequenceIterator iter = ((SequenceExtent)val).iterate();
			Item item = iter.next();
            if (item == null) {
                return null;
            }
			else if (iter.next() != null) {
				// More than one item: the raw Value is returned unconverted.
				return val;
			}
			return pjc.convert(item, javaType, context);
		}
		return pjc.convert(val, javaType, context); 
	}
	
	/**
	 * From XQuery argument (a potential sequence) to an array (java argument).
	 * @param arg The XQuery argument representing the argument for 
	 * argNr (NOT converted to an array)
	 * @param occ   The XQuery occurrence indicator.
	 * @param parNr The index of the argument value.
	 * @param parNrOffset The offset from the argument value index to the Java parameter index.
	 */ 
    private Object convertArgumentArray(final Value arg, final int occ, final int parNr, final int parNrOffset, XPathContext context) throws XQueryException {
		
 		Class argumentType = argumentJavaTypes[parNr + parNrOffset];
		
        Class argumentComponentType = argumentType.getComponentType();
		assert argumentComponentType != null;
		
        ArrayList collected = new ArrayList();
		SequenceIterator sit = arg.iterate();
		while (true) {
			Item it = sit.next();
			if (it == null) break;
			collected.add( convertToJava(Value.asValue(it), context, argumentComponentType) );
		}
		
		// An empty sequence is allowed only for occurrence 3 or 1, and more than one item only for
		// 3 or 2. For example, occurrence 0 with two items fails at the second check.
		if (   collected.size() == 0
			&&         occ != 3
			&&              occ != 1
            ) {
			Argument argument = arguments[parNr];
			throw MediatorMessage.createZeroQuantifierException(argument.typeName, argument.loc);
		}
		if (   collected.size() > 1 
			&& occ != 3
			&&        occ != 2
            ) {
			Argument argument = arguments[parNr];
			throw MediatorMessage.createMoreThanOneQuantifierException(argument.typeName, argument.loc);
		}

		
		Object returnValue;
		// Each branch builds an array of the exact parameter type, because Method.invoke rejects
		// an Object[] for, say, a String[] parameter. Every collected element must be an instance
		// of the component type, or toArray throws ArrayStoreException.
		if (argumentType == org.w3c.dom.Document[].class) {
            org.w3c.dom.Document[] arr = new org.w3c.dom.Document[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == org.w3c.dom.Element[].class) {
            org.w3c.dom.Element[] arr = new org.w3c.dom.Element[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == org.w3c.dom.Attr[].class) {
            org.w3c.dom.Attr[] arr = new org.w3c.dom.Attr[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == org.w3c.dom.Comment[].class) {
            org.w3c.dom.Comment[] arr = new org.w3c.dom.Comment[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == org.w3c.dom.ProcessingInstruction[].class) {
            org.w3c.dom.ProcessingInstruction[] arr = 
                new org.w3c.dom.ProcessingInstruction[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == org.w3c.dom.Text[].class) {
            org.w3c.dom.Text[] arr = new org.w3c.dom.Text[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == org.w3c.dom.Node[].class) {
            org.w3c.dom.Node[] arr = new org.w3c.dom.Node[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == String[].class) {
            String[] arr = new String[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == Boolean[].class) {
            Boolean[] arr = new Boolean[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == BigDecimal[].class) {
            BigDecimal[] arr = new BigDecimal[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == Float[].class) {
            Float[] arr = new Float[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == Double[].class) {
            Double[] arr = new Double[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == BigInteger[].class) {
            BigInteger[] arr = new BigInteger[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == Long[].class) {
            Long[] arr = new Long[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == Integer[].class) {
            Integer[] arr = new Integer[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == Short[].class) {
            Short[] arr = new Short[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == Byte[].class) {
            Byte[] arr = new Byte[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == QName[].class) {
            QName[] arr = new QName[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == URI[].class) {
            URI[] arr = new URI[collected.size()];
            returnValue = collected.toArray(arr);
        }
        else if (argumentType == boolean[].class) {
            boolean[] primArr = new boolean[collected.size()];
            for (int i = 0; i < collected.size(); i++) {
                primArr[i] = ((Boolean)collected.get(i)).booleanValue();
            }
            returnValue = primArr;
        }
        else if (argumentType == float[].class) {
            float[] primArr = new float[collected.size()];
            for (int i = 0; i < collected.size(); i++) {
                primArr[i] = ((Float)collected.get(i)).floatValue();
            }
            returnValue = primArr;
        }
        else if (argumentType == double[].class) {
            double[] primArr = new double[collected.size()];
            for (int i = 0; i < collected.size(); i++) {
                primArr[i] = ((Double)collected.get(i)).doubleValue();
            }
            returnValue = primArr;
        }
        else if (argumentType == long[].class) {
            long[] primArr = new long[collected.size()];
            for (int i = 0; i < collected.size(); i++) {
                primArr[i] = ((Long)collected.get(i)).longValue();
            }
            returnValue = primArr;
        }
        else if (argumentType == int[].class) {
            int[] primArr = new int[collected.size()];
            for (int i = 0; i < collected.size(); i++) {
                primArr[i] = ((Integer)collected.get(i)).intValue();
            }
            returnValue = primArr;
        }
        else if (argumentType == short[].class) {
            short[] primArr = new short[collected.size()];
            for (int i = 0; i < collected.size(); i++) {
                primArr[i] = ((Short)collected.get(i)).shortValue();
            }
            returnValue = primArr;
        }
        else if (argumentType == byte[].class) {
            // Binary items are concatenated and single Byte items appended, so items of 3 and 2
            // bytes give one 5-byte array. The first byte[] is used as is, not copied.
            byte[] primArr = new byte[0];
            for (int i = 0; i < collected.size(); i++) {
                Object obj = collected.get(i);
                if (obj instanceof byte[]) {
                    byte[] b = (byte[])obj;
                    if (primArr.length == 0) {
                        primArr = b;
                    }
                    else {
                        byte[] tmp = primArr;
                        primArr = new byte[tmp.length + b.length];
                        System.arraycopy(tmp, 0, primArr, 0, tmp.length);
                        System.arraycopy(b, 0, primArr, tmp.length, b.length);
                    }
                }
                else {
                    assert obj instanceof Byte;
                    Byte b = (Byte)obj;
				    byte[] tmp = primArr;
                    primArr = new byte[tmp.length + 1];                         
				    System.arraycopy(tmp, 0, primArr, 0, tmp.length);
                    primArr[tmp.length] = b.byteValue();
                }
            }
            returnValue = primArr;
        }
        else if (argumentType == byte[][].class) {
            // Each byte[] item becomes one row, and each byte[][] item adds all of its rows.
            byte[][] primArr = new byte[0][];
            for (int i = 0; i < collected.size(); i++) {
                Object obj = collected.get(i);
                if (obj instanceof byte[][]) {
                    byte[][] b = (byte[][])obj;
                    if (primArr.length == 0) {
                        primArr = b;
                    }
                    else {
                        byte[][] tmp = primArr;
                        primArr = new byte[tmp.length + b.length][];
                        System.arraycopy(tmp, 0, primArr, 0, tmp.length);
                        System.arraycopy(b, 0, primArr, tmp.length, b.length);
                    }
                }
                else if (obj instanceof byte[]) {
                    byte[] b = (byte[])obj;
					byte[][] tmp = primArr;
                    primArr = new byte[tmp.length + 1][];                            
					System.arraycopy(tmp, 0, primArr, 0, tmp.length);
                    primArr[tmp.length] = b;
                }
                else {
                    assert obj instanceof Byte;
                    Byte b = (Byte)obj;
					byte[][] tmp = primArr;
                    primArr = new byte[tmp.length + 1][];
					System.arraycopy(tmp, 0, primArr, 0, tmp.length);
                    primArr[tmp.length] = new byte[]{b.byteValue()};
                }
            }
            returnValue = primArr;
        }
		else {
			// Other object array types are created reflectively with the declared component type,
			// and the same element-type rule as above applies.
			Object[] primArr = (Object[])Array.newInstance(argumentComponentType, collected.size());
			returnValue = collected.toArray(primArr);
		}
		return returnValue;
    }
    
    /**
     * Get the static item type of the expression
     * @return the item type derived from the Java return class
     */

    @Override
    public ItemType getItemType(TypeHierarchy th) {
        return convertClassToType(getReturnClass());
    }
    
    private ItemType convertClassToType(Class resultClass) {
		if (resultClass == java.math.BigDecimal.class) {
			return BuiltInAtomicType.DECIMAL;
		}
		else if (resultClass == java.math.BigInteger.class) {
			return BuiltInAtomicType.INTEGER;
		}
		else if (resultClass == Boolean.TYPE || resultClass == Boolean.class) {
			return BuiltInAtomicType.BOOLEAN;
		}
		else if (resultClass == Byte.TYPE || resultClass == Byte.class) {
			return BuiltInAtomicType.INTEGER;
		}
		// We call this type object a java byte array, hence mapping hexBinary to it
		// (decoding into octet = byte array)
		else if (resultClass == byte[].class) {
			// This test precedes the isArray branch below; otherwise byte[] would map to the type
			// of its component, integer.
			return BuiltInAtomicType.HEX_BINARY;
		}
		else if (resultClass == Double.TYPE || resultClass == Double.class) {
			return BuiltInAtomicType.DOUBLE;
		}
		else if (resultClass == Float.TYPE || resultClass == Float.class) {
			return BuiltInAtomicType.FLOAT;
		}
		else if (resultClass == Integer.TYPE || resultClass == Integer.class) {
			return BuiltInAtomicType.INTEGER;
		}
		else if (resultClass == Long.TYPE || resultClass == Long.class) {
			return BuiltInAtomicType.INTEGER;
		}
		else if (resultClass == QName.class) {
			return BuiltInAtomicType.QNAME;
		}
		else if (resultClass == Short.TYPE || resultClass == Short.class) {
			return BuiltInAtomicType.INTEGER;
		}
		else if (resultClass == String.class) {
			return BuiltInAtomicType.STRING;
		}
		else if (resultClass == URI.class) {
			return BuiltInAtomicType.ANY_URI;
		}
		else if (resultClass == Void.TYPE) {
			return AnyItemType.getInstance();
		}
        else if (resultClass.isArray()) {
			// An array's item type is that of its component, found recursively: int[] gives
			// integer and String[][] gives string.
			Class component = resultClass.getComponentType();
            return convertClassToType(component);
		}
        else {
            // For non-atomic types, wild card counts:
			
            if (Attr.class.isAssignableFrom(resultClass)) {
                return NodeKindTest.ATTRIBUTE;
            }
            else if (Comment.class.isAssignableFrom(resultClass)) {
                return NodeKindTest.COMMENT;
            }
            // Obs: We do not currently allow DocumentFragment.class
            else if (org.w3c.dom.Document.class.isAssignableFrom(resultClass)) {
                return NodeKindTest.DOCUMENT;
            }
            else if (org.w3c.dom.Element.class.isAssignableFrom(resultClass)) {
                return NodeKindTest.ELEMENT;
            }
            else if (org.w3c.dom.ProcessingInstruction.class.isAssignableFrom(resultClass)) {
                return NodeKindTest.PROCESSING_INSTRUCTION;
            }
            else if (org.w3c.dom.Text.class.isAssignableFrom(resultClass)) {
                return NodeKindTest.TEXT;
            }
            else if (org.w3c.dom.Node.class.isAssignableFrom(resultClass)) {
                return AnyNodeTest.getInstance();
            }
            else if (NodeInfo.class.isAssignableFrom(resultClass)) {
				return AnyNodeTest.getInstance();
            }
            else if (Source.class.isAssignableFrom(resultClass)) {
				// Assume a document node
                return NodeKindTest.DOCUMENT;
            }
            else if (Value.class.isAssignableFrom(resultClass)) {
                return Type.ITEM_TYPE;
            }
            else {
                // Other classes: map to type ExternalObjectType:
                return new ExternalObjectType(resultClass, config);
            }
        }
	}

    /**
     * Compute the static cardinality of the expression
     */

    @Override
    public int computeCardinality() {
        Class resultClass = getReturnClass();
        // resultClass is null only before init has set it. It then gets the same cardinality as
        // the collection-like results below.
        if (resultClass == null) return 57344;
        // These classes and all arrays share one cardinality value. Void and other reference types
        // share a second, and non-void primitives get a third.
        if (    Value.class.isAssignableFrom(resultClass) 
            ||  SequenceIterator.class.isAssignableFrom(resultClass)
            ||  List.class.isAssignableFrom(resultClass)
            ||  Closure.class.isAssignableFrom(resultClass)
            ||  Source.class.isAssignableFrom(resultClass)
            ||  resultClass.isArray())  {
            return 57344;
        } else if (resultClass.isPrimitive()) {
            if (resultClass.equals(Void.TYPE)) {
	            return 24576;
            }
            return 16384;
       } else {
            return 24576;
        }
    }
	
	/**
	 * Determine the Java class of the result of the call
	 */

	private Class getReturnClass() {
		return resultClass;
	}		
	
	/**
	 * Determine whether this kind of expression uses the focus.
	 */
	
	public boolean usesFocus() {
		return false;
	}
	
	// ======================================== Argument ==============================================
	public static final class Argument {
		
		public final int cardinality;
		public final int atomicType;
		public final String typeName;
		public final MappedExpressionLocation loc;
        
        // FunctionCall fc is assumed a Java external function
        public static Argument[] createArray(com.qualabex.xquery.expr.FunctionCall fc, String locationUri) {
            assert fc != null;
            // A call either has exactly one declaration or is the built-in with id 50009.
            assert fc.getFunctionDeclarations().length == 1 
                || fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_FORMAT_NUMBER;
            FunctionDecl fd = fc.getFunctionDeclarations()[0];
            ExpressionList args = fc.getArguments();
            ExpressionList params = fd.getParameters();
            // For built-in 50009 the first argument's declared type is replaced by numeric with
            // occurrence 1; for other calls no index matches.
            int numericIndex = fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_FORMAT_NUMBER ? 0 : -1;
            // A call without an argument list yields an empty array.
            Argument[] arr = new Argument[args == null ? 0 : args.size()];
            for (int arrIx = 0; arrIx < arr.length; arrIx++) {
    			com.qualabex.xquery.expr.Expression e = args.get(arrIx);
                Param p = (Param)params.get(arrIx);
                XQType type = p.getXQType();
                if (arrIx == numericIndex) {
                    // The first argument is given a numeric type
                    type = ((XQType)XQType.numeric.clone()).setOccurrence(Quantifier.ZERO_OR_ONE);
                }
                // A parameter without a static type takes the static type of its argument
                // expression.
                if (type == null) {
                    assert fd.isBuiltIn();  // Only built-in functions lack static argument types
                    type = e.getXQType();
                }
                // Argument positions in locations are 1-based.
                MappedExpressionLocation loc = new MappedExpressionLocation(fc, locationUri, 1, fc.getName().toString(), arrIx+1);
                arr[arrIx] = new Argument(e, type, loc);
            }
            return arr;
        }
		
		public Argument(com.qualabex.xquery.expr.Expression expression, XQType declaredType, MappedExpressionLocation loc) {
			// A Java-object type gets the pseudo quantifier instead of an occurrence. setupParams
			// then checks such an argument against one item, or against an array parameter.
			this(declaredType.isJavaObject() ? PSEUDO_QUANTIFIER_JAVA_OBJECT : Utils.getOccurrence(declaredType), 
                 Utils.getAtomicType(declaredType), declaredType.toDisplayType().toString(), loc);
		}
		
        public Argument(int cardinality, int atomicType, String typeName, MappedExpressionLocation loc) {
			this.cardinality = cardinality;
			this.atomicType = atomicType;
            this.typeName = typeName;
            this.loc = loc;
		}
	}
    
}
