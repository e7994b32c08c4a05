/*
 * Decides which public Java constructor or method an XQuery call can bind to, by comparing XQuery
 * static argument types with Java parameter types through reflection. resolveConstructor and
 * resolveMethod scan the candidate members, keep those accepted by matchParameterList (which runs
 * matchJavaType on each argument), and fold them through getMaxSpecific so the result list holds
 * one winner or several ambiguous members. mapJavaType works in the other direction, turning a
 * Java parameter or return class into an XQType whose occurrence depends on whether the class is
 * an array or a primitive. Every member is static, and no state is shared between calls.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.BuiltInType;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public abstract class EJFResolver { // Extension Java Function Support

	/**
	 * True when t equals u, when t is a primitive and u is exactly its wrapper, or when a
	 * reference t is assignable to u; for example (int, Integer) and (Integer, Number) are true,
	 * but (int, long) is false because a primitive never widens here.
	 */
	public static boolean canBeConverted(Class t, Class u) {
		if (t == u)
			return true;
		// Conversion possible only if primitive type is wrapped.
		if (t == boolean.class)
			return (u == Boolean.class);
		if (t == byte.class)
			return (u == Byte.class);
		if (t == char.class)
			return (u == Character.class);
		if (t == double.class)
			return (u == Double.class);
		if (t == float.class)
			return (u == Float.class);
		if (t == int.class)
			return (u == Integer.class);
		if (t == long.class)
			return (u == Long.class);
		if (t == short.class)
			return (u == Short.class);
		// Assuming inheritance.
		return u.isAssignableFrom(t);
	}

	/**
	 * The class a constructor produces, or a method's return type; any other AccessibleObject,
	 * such as a Field, gives null.
	 */
	public static Class getFunctionResult(AccessibleObject function) {
		if (function instanceof Constructor)
			return ((Constructor)function).getDeclaringClass();
		else if (function instanceof Method)
			return ((Method)function).getReturnType();
		else
			return null;
	}

	/**
	 * The list holds the current best candidates and is changed in place, but m2 is compared only
	 * with element 0: a more specific m2 replaces the whole list, an ambiguous (null) result
	 * appends m2, and a less specific m2 leaves the list as it was. The cast requires the list to
	 * hold only Methods.
	 */
	public static ArrayList /*<AccessibleObject>*/ getMaxSpecific(ArrayList /*<AccessibleObject>*/ list, Method m2) {
		if (list.size() == 0) {
			list.add(m2);
		}
		else {
			Method m1 = (Method)list.get(0);
			Class[] p1 = m1.getParameterTypes();
			Class[] p2 = m2.getParameterTypes();
			Method ms = (Method)getMostSpecific(m1, m2, p1, p2);
			if (ms != m1) {
				if (ms == m2) {
					list.clear();
					list.add(m2);
				}
				else {
					// Ambiguous method
					list.add(m2);
				}
			}
		}
		return list;
	}

	/**
	 * Constructor counterpart of the Method overload, with the same rules; the list must hold only
	 * constructors or the cast fails.
	 */
	public static ArrayList /*<AccessibleObject>*/ getMaxSpecific(ArrayList /*<AccessibleObject>*/ list, Constructor m2) {
		if (list.size() == 0) {
			list.add(m2);
		}
		else {
			Constructor m1 = (Constructor)list.get(0);
			Class[] p1 = m1.getParameterTypes();
			Class[] p2 = m2.getParameterTypes();
			Constructor ms = (Constructor)getMostSpecific(m1, m2, p1, p2);
			if (ms != m1) {
				if (ms == m2) {
					list.clear();
					list.add(m2);
				}
				else {
					// Ambiguous method
					list.add(m2);
				}
			}
		}
		return list;
	}

	/**
	 * A member wins when each of its parameter types converts to the matching parameter type of
	 * the other member. For foo(Integer) against foo(Object), Integer converts to Object but not
	 * the other way round, so m1 is returned. The static/instance test comes before the parameter
	 * loop because a static candidate gets the receiver as an extra parameter, so its array cannot
	 * be paired with an instance candidate's array.
	 */
	public static AccessibleObject getMostSpecific(AccessibleObject m1, AccessibleObject m2, Class[] p1, Class[] p2) {
		// Constructor and method are no comparable.
		assert (m1 instanceof Method && m2 instanceof Method) ||
				(m1 instanceof Constructor && m2 instanceof Constructor);
		// Constructor always more specific than method.
		if (m1 instanceof Constructor && !(m2 instanceof Constructor))
			return m1;
		if (m2 instanceof Constructor && !(m1 instanceof Constructor))
			return m2;
		// Static methods more specific that non-static methods.
		if (m1 instanceof Method && m2 instanceof Method) {
			int mod1 = ((Method)m1).getModifiers();
			int mod2 = ((Method)m2).getModifiers();
			if (!Modifier.isStatic(mod1) && Modifier.isStatic(mod2))
				return m2;
			if (Modifier.isStatic(mod1) && !Modifier.isStatic(mod2))
				return m1;
		}
		// Both are methods, constructors or static/non-static methods.
		assert (m1 instanceof Constructor && m2 instanceof Constructor) ||
				(m1 instanceof Method && m2 instanceof Method);
		// Compare number of parameters and parameter types.
		assert p1.length == p2.length;
		boolean m1MoreSpecific = true;
		for (int i=0; i < p1.length; i++) {
			if (!canBeConverted(p1[i], p2[i])) {
				m1MoreSpecific = false;
				break;
			}
		}
		boolean m2MoreSpecific = true;
		for (int i=0; i < p1.length; i++) {
			if (!canBeConverted(p2[i], p1[i])) {
				m2MoreSpecific = false;
				break;
			}
		}
		// Because ! binds tighter than ^, this is (!m1MoreSpecific) ^ m2MoreSpecific, which is
		// true when both flags are true (identical parameter types) or both are false (unrelated
		// types); either way neither member wins.
		if (!m1MoreSpecific ^ m2MoreSpecific)
			return null; // ambiguous
		if (m1MoreSpecific)
			return m1;
		if (m2MoreSpecific)
			return m2;
		assert false;
		return null;
	}

	/**
	 * Any array class passes whatever its component type, and Object passes as a general
	 * catch-all.
	 */
	public static boolean isSupportedObjectType(Class expJavaType) {
		return expJavaType.isArray() ||
				expJavaType == Boolean.class ||
				expJavaType == BigDecimal.class ||
				expJavaType == BigInteger.class ||
				expJavaType == Byte.class ||
				expJavaType == Double.class ||
				expJavaType == Float.class ||
				expJavaType == Integer.class ||
				expJavaType == Long.class ||
				expJavaType == Short.class ||
				expJavaType == String.class ||
				expJavaType == URI.class ||
				expJavaType == QName.class ||
				expJavaType == Object.class ||
				// Nodes are represented by corresponding wrapper classes.
				isSupportedNodeType(expJavaType);
	}

	/**
	 * Exact identity checks, so a DOM subinterface not listed here is rejected.
	 */
	public static boolean isSupportedNodeType(Class expJavaCompType) {
		return (expJavaCompType == Attr.class) ||
		(expJavaCompType == Comment.class) ||
		(expJavaCompType == Document.class) ||
		(expJavaCompType == Element.class) ||
		(expJavaCompType == Node.class) ||
		(expJavaCompType == ProcessingInstruction.class) ||
		(expJavaCompType == Text.class);
	}

	/**
	 * char is not in the set, so a char parameter cannot be matched against item().
	 */
	public static boolean isSupportedPrimitiveType(Class expJavaCompType) {
		return expJavaCompType == boolean.class ||
				expJavaCompType == byte.class ||
				expJavaCompType == double.class ||
				expJavaCompType == float.class ||
				expJavaCompType == int.class ||
				expJavaCompType == long.class ||
				expJavaCompType == short.class;
	}

	/**
	 * Arrays map to the component's type with zero-or-more occurrence, and non-primitive classes
	 * to zero-or-one; primitives keep the factory's default occurrence. For example, Integer[]
	 * gives xs:int*, Integer gives xs:int?, and int gives plain xs:int. byte[] returns
	 * xs:hexBinary early, before any occurrence is set, and an unsupported class gives null.
	 */
	public static XQType mapJavaType(Class javaType) {
		Class javaCompType = javaType.isArray() ? javaType.getComponentType() : javaType;
		XQType xqType = null;
		if (javaCompType == boolean.class)
			xqType = XQType.createXsBoolean();
		else if (javaCompType == byte.class) {
			if (javaType.isArray())
				return XQType.createXsHexBinary();
			else
				xqType = XQType.createXsByte();
		}
		else if (javaCompType == double.class)
			xqType = XQType.createXsDouble();
		else if (javaCompType == float.class)
			xqType = XQType.createXsFloat();
		else if (javaCompType == int.class)
			xqType = XQType.createXsInt();
		else if (javaCompType == long.class)
			xqType = XQType.createXsLong();
		else if (javaCompType == short.class)
			xqType = XQType.createXsShort();
		else if (javaCompType == Boolean.class)
			xqType = XQType.createXsBoolean();
		else if (javaCompType == BigDecimal.class)
			xqType = XQType.createXsDecimal();
		else if (javaCompType == BigInteger.class)
			xqType = XQType.createXsInteger();
		else if (javaCompType == Byte.class)
			xqType = XQType.createXsByte();
		else if (javaCompType == Double.class)
			xqType = XQType.createXsDouble();
		else if (javaCompType == Float.class)
			xqType = XQType.createXsFloat();
		else if (javaCompType == Integer.class)
			xqType = XQType.createXsInt();
		else if (javaCompType == Long.class)
			xqType = XQType.createXsLong();
		else if (javaCompType == Short.class)
			xqType = XQType.createXsShort();
		else if (javaCompType == String.class)
			xqType = XQType.createXsString();
		else if (javaCompType == URI.class)
			xqType = XQType.createXsAnyURI();
		else if (javaCompType == QName.class)
			xqType = XQType.createXsQName();
		else if (javaCompType == Attr.class)
			xqType = XQType.createAttribute();
        else if (javaCompType == Comment.class)
			xqType = XQType.createComment();
		else if (javaCompType == Document.class)
			xqType = XQType.createDocument();
		else if (javaCompType == Element.class)
			xqType = XQType.createElement();
		else if (javaCompType == Node.class)
			xqType = XQType.createNode();
		else if (javaCompType == ProcessingInstruction.class)
			xqType = XQType.createPI();
		else if (javaCompType == Text.class)
			xqType = XQType.createText();
		else if (javaCompType == void.class) // return type only
			xqType = XQType.createEmpty();
        else {
            // Reached only for nested arrays: byte[][] becomes a zero-or-more sequence of
            // xs:hexBinary, and every other nested array is unsupported.
            if (javaCompType.isArray()) {
                if (javaCompType.getComponentType() == byte.class)
                    return XQType.createXsHexBinary().setOccurrence(Quantifier.ZERO_OR_MORE);
                else
                    return null;
            } else
                return null;
        }
		// void.class counts as primitive, so the empty type from the void branch also keeps its
		// default occurrence.
		if (javaType.isArray())
			xqType.setOccurrence(Quantifier.ZERO_OR_MORE);
		else if (!javaCompType.isPrimitive())
			xqType.setOccurrence(Quantifier.ZERO_OR_ONE);
		return xqType;
	}

	/**
	 * item() and node() are tested first; every other type is split into its alternatives and
	 * checked member by member by the private overload.
	 */
	public static boolean matchJavaType(XQType actXqType, final Class expJavaType, final boolean isReturn) {
		if (actXqType.equalsIgnoreOccurrence(XQType.item)) {
			// item(), item()*, item()+
			int occurr = actXqType.getOccurrence();
			if (expJavaType.isArray()) {
				Class expJavaCompType = expJavaType.getComponentType();
				// && binds tighter than ||, so a byte[] parameter is accepted for any occurrence,
				// while other arrays need occurrence 2 or 3.
				return (occurr == 2 || occurr == 3) &&
				(isSupportedObjectType(expJavaCompType) || isSupportedPrimitiveType(expJavaCompType))
				|| expJavaCompType == byte.class;
			}
			// A return value of type item() may have any supported Java type, whatever the
			// occurrence.
			if (isReturn)
				return isSupportedObjectType(expJavaType) || isSupportedPrimitiveType(expJavaType);
			return (occurr == 0 || occurr == 1) &&
			(isSupportedObjectType(expJavaType) || isSupportedPrimitiveType(expJavaType));
		}
		else if (actXqType.equalsIgnoreOccurrence(XQType.node)) {
			// node(), node()*, node()+
			int occurr = actXqType.getOccurrence();
			// Occurrences other than 0 and 1 can only bind to an array whose component is one of
			// the DOM node interfaces.
			if (occurr != 0 && occurr != 1) {
				if (expJavaType.isArray()) {
					Class expJavaCompType = expJavaType.getComponentType();
					return (expJavaCompType == Document.class) ||
					(expJavaCompType == Element.class) ||
					(expJavaCompType == Attr.class) ||
					(expJavaCompType == Comment.class) ||
					(expJavaCompType == ProcessingInstruction.class) ||
					(expJavaCompType == Text.class) ||
					(expJavaCompType == Node.class);
				}
				return false;
			}
			return isSupportedNodeType(expJavaType);
		} else {

			XQType.BooleanFunction f = new XQType.BooleanFunction() {
				@Override
				public boolean f(XQType type) {
					// The cast assumes that factor() leaves only XQSingleType members.
					return matchJavaType((XQSingleType) type, expJavaType, isReturn);
				}
			};
			// replace alternatives
			actXqType = actXqType.factor();
			return actXqType.forEachR(f);
		}
	}

	/** Match XQuery type with Java type. */
	private static boolean matchJavaType(XQSingleType actXqType, Class expJavaType, boolean isReturn) {
		// A sequence type is accepted outright and a union type rejected, before any Java class is
		// looked at.
		if (actXqType.isSequence())
			return true;
		if (actXqType.isUnion())
			return false;
//		 Handle Java object types
		Class actJavaType = null;
		Class expJavaCompType = expJavaType.isArray() ? expJavaType.getComponentType() : expJavaType;
		if (actXqType instanceof XQJavaObjectType) {
			actJavaType = ((XQJavaObjectType)actXqType).getJavaClass();
			if ((actJavaType == Object.class) && isSupportedObjectType(expJavaType))
				return true;
			// The direction of assignability flips: a parameter must accept the argument's Java
			// class, while for a return the declared Java class must accept the method's Java
			// type.
			if (isReturn) {
				if (actJavaType.isAssignableFrom(expJavaType))
					return true;
			} else {
				if (expJavaType.isAssignableFrom(actJavaType))
				return true;
			}
		}
		int actOccurr = actXqType.getOccurrence();
		if (expJavaType.isArray()) {
			// Binary types bind to byte[] at occurrence 0, or to byte[][] at occurrence 2 or 3.
			if (actXqType.isXsHexBinary() || actXqType.isXsBase64Binary()) {
				return (expJavaType == byte[].class && actOccurr == 0) ||
				(expJavaCompType == byte[].class && (actOccurr == 2
						|| actOccurr == 3));
			}
			if (actOccurr == 0 || actOccurr == 1)
				return false;
		} else if (expJavaType.isPrimitive()) {
			// An empty return type matches only void; any primitive otherwise needs occurrence 0.
			if (isReturn && actXqType.isEmpty()) // Return value only.
	   		return expJavaType == void.class;
			if (actOccurr != 0)
				return false;
		} else {
			// A non-array reference rejects occurrence 2 or 3 unless it is Object.
			if ((actOccurr == 3 || actOccurr == 2) &&
					(expJavaType != Object.class) &&
					!expJavaType.isArray())
				return false;
		}

		// Ids of the built-in base types; falling out of the switch accepts String and Object.
		switch (actXqType.getBaseBuiltInTypeId()) {
			// Any atomic actual type is accepted here, whatever the Java type.
			case BuiltInType.XDT_ANYATOMICTYPE:
				return actXqType.isAtomicType();
			// String-derived types may be passed as parameters but not returned; break leads to
			// the String/Object test at the end.
			case BuiltInType.XDT_UNTYPEDATOMIC:
			case BuiltInType.XS_NORMALIZEDSTRING:
			case BuiltInType.XS_TOKEN:
			case BuiltInType.XS_LANGUAGE:
			case BuiltInType.XS_NMTOKEN:
			case BuiltInType.XS_NAME:
			case BuiltInType.XS_NCNAME:
			case BuiltInType.XS_ID:
			case BuiltInType.XS_IDREF:
			case BuiltInType.XS_ENTITY:
				if (isReturn)
					return false;
				break;
			case BuiltInType.XS_STRING:
				break;
			case BuiltInType.XS_FLOAT:
				return expJavaCompType == float.class ||
				expJavaCompType == Float.class;
			case BuiltInType.XS_DOUBLE:
				return expJavaCompType == double.class ||
				expJavaCompType == Double.class;
			case BuiltInType.XS_DECIMAL:
				return expJavaCompType == BigDecimal.class;
			// These integer subtypes bind to BigInteger only as parameters. Each unsigned type
			// below falls through to the next wider signed type, so xs:unsignedInt binds to long,
			// xs:unsignedShort to int and xs:unsignedByte to short, again only as parameters.
			case BuiltInType.XS_NONPOSITIVEINTEGER:
			case BuiltInType.XS_NEGATIVEINTEGER:
			case BuiltInType.XS_NONNEGATIVEINTEGER:
			case BuiltInType.XS_UNSIGNEDLONG:
			case BuiltInType.XS_POSITIVEINTEGER:
				if (isReturn)
					return false;
				// fall through
			case BuiltInType.XS_INTEGER:
				return expJavaCompType == BigInteger.class;
			case BuiltInType.XS_UNSIGNEDINT:
				if (isReturn)
					return false;
				// fall through
			case BuiltInType.XS_LONG:
				return expJavaCompType == long.class ||
				expJavaCompType == Long.class;
			case BuiltInType.XS_UNSIGNEDSHORT:
				if (isReturn)
					return false;
				// fall through
			case BuiltInType.XS_INT:
				return expJavaCompType == int.class ||
				expJavaCompType == Integer.class;
			case BuiltInType.XS_UNSIGNEDBYTE:
				if (isReturn)
					return false;
				// fall through
			case BuiltInType.XS_SHORT:
				return expJavaCompType == short.class ||
				expJavaCompType == Short.class;
			case BuiltInType.XS_BYTE:
				return expJavaCompType == byte.class ||
				expJavaCompType == Byte.class;
			case BuiltInType.XS_BOOLEAN:
				return expJavaCompType == boolean.class ||
				expJavaCompType == Boolean.class;
			case BuiltInType.XS_BASE64BINARY:
			case BuiltInType.XS_HEXBINARY:
				// Compares the whole class, not the component, so only byte[] itself matches here.
				return (expJavaType == byte[].class);
			case BuiltInType.XS_ANYURI:
				return expJavaCompType == URI.class;
            case BuiltInType.XS_QNAME:
                return expJavaCompType == QName.class;
			// Node kinds: Document, or any Source subtype for a return, needs a document type;
			// Node itself is allowed only as a parameter.
			default: {
				if ((expJavaCompType == Document.class) ||
						(Source.class.isAssignableFrom(expJavaCompType) && isReturn))
					return actXqType.isDocument();
				else if (expJavaCompType == Element.class)
					return actXqType.isElement();
				else if (expJavaCompType == Attr.class)
					return actXqType.isAttribute();
				else if (expJavaCompType == Comment.class)
					return actXqType.isComment();
				else if (expJavaCompType == ProcessingInstruction.class)
					return actXqType.isPI();
				else if (expJavaCompType == Text.class)
					return actXqType.isText();
				else if (expJavaCompType == Node.class)
					return !isReturn && actXqType.isNode(); // parameter only
				else
					return false;
			}
		}
		return expJavaCompType == String.class ||
		expJavaCompType == Object.class;
	}

	/** Resolve function by parameter list. */
	public static boolean matchParameterList(ArrayList /*<XQType>*/ arguments, Class[] parameters) {
		if (parameters.length == arguments.size()) {
			boolean match = true;
			for (int j=0; j < parameters.length; j++) {
				Class javaArg = parameters[j];
				XQType xqueryArg = (XQType)arguments.get(j);
				if (!matchJavaType(xqueryArg, javaArg, false)) {
					match = false;
					break;
				}
			}
			return match;
		}
		return false;
	}

	/** Resolve constructor call. */
	public static ArrayList /*<Method>*/ resolveConstructor(Class clazz, ArrayList /*<XQType>*/ arguments) {
		try {
//			 Constructor invocation.
			ArrayList candidates = new ArrayList();
			Constructor[] constructors = clazz.getConstructors();
			for (int i=0; i < constructors.length; i++) {
				Class[] parameters = constructors[i].getParameterTypes();
				if (matchParameterList(arguments, parameters))
					candidates = getMaxSpecific(candidates, constructors[i]);
			}
			return candidates;
		} catch (Exception ex) {
			assert false;
			return null; // never reached
		}
	}

    private EJFResolver() {
        // hide ctor
        assert false;
    }

	/** Resolve method call. */
	public static ArrayList /*<Method>*/ resolveMethod(final Class clazz, String methodName, ArrayList /*<XQType>*/ staticArgs) {
		try {
			Class base = clazz;
			ArrayList /*<XQType>*/ instanceArgs = null;
			if (staticArgs.size() > 0) {
				XQType arg1 = (XQType)staticArgs.get(0);
				// possibly method called on object
				XQType.BooleanFunction f = new XQType.BooleanFunction() {
					@Override
					public boolean f(XQType type) {
						if (type instanceof XQJavaObjectType) {
							Class actual = ((XQJavaObjectType)type).getJavaClass();
							return (base.isAssignableFrom(actual));
						}
						return false;
					}
				};
				// An empty first argument cannot be a receiver, so only static methods are
				// considered.
				if (!arg1.isEmpty()) {
					boolean possibleInstanceMethod = arg1.forEach(f);
					if (!possibleInstanceMethod) {
						// Try again with the calling type
						possibleInstanceMethod = matchJavaType(arg1, clazz, false);
					}
					if (possibleInstanceMethod) { // remaining arguments for an instance method
						instanceArgs = new ArrayList(/*<XQType>*/);
						// With a single argument, instanceArgs stays empty, which matches
						// zero-parameter instance methods.
						if (staticArgs.size() > 1) {
							Iterator iter = staticArgs.iterator();
							iter.next(); // skip first
							while (iter.hasNext())
								instanceArgs.add(iter.next());
						}
					}
				}
			}
			// static and instance method invocations
			ArrayList candidates = new ArrayList();
			Method[][] /*<Method>*/ m;
			// getMethods on an interface leaves out Object's methods, so they are added as a
			// second array.
			if (base.isInterface())
				m = new Method[][] { base.getMethods(), Object.class.getMethods() };
			else
				m = new Method[][] { base.getMethods() };
			for (int i=0; i < m.length; i++) {
				Method[] methods = m[i];
				for (int j=0; j < methods.length; j++) {
					// Bridge methods are skipped so that the bridge and the method it forwards to
					// are not both kept as candidates.
					if (methods[j].getName().equals(methodName) && !methods[j].isBridge()) {
						Class[] parameters = methods[j].getParameterTypes();
						if (!Modifier.isStatic(methods[j].getModifiers())) {
							// instance method invocation
							if (instanceArgs != null)
								if (matchParameterList(instanceArgs, parameters))
									candidates = getMaxSpecific(candidates, methods[j]);
						} else {
							// static method invocation
							if (matchParameterList(staticArgs, parameters))
								candidates = getMaxSpecific(candidates, methods[j]);
						}
					}
				}
			}
			return candidates;
		} catch (Exception ex) {
			assert false;
			return null; // never reached
		}
	}
}
