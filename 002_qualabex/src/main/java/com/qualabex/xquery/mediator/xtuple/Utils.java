/*
 * Static helpers for typed tuple evaluation: they map an XQType to an occurrence code and a
 * built-in atomic type id, check a value's item count against an occurrence, and supply mapping
 * functions for atomization, optionally converting untypedAtomic values, and for numeric promotion
 * to double or float.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.saxon.expr.Atomizer;
import com.qualabex.xquery.saxon.expr.MappingFunction;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.om.SingletonIterator;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.saxon.value.NumericValue;
import com.qualabex.xquery.saxon.value.UntypedAtomicValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

public class Utils {
  private Utils() {
  }

  public static int getOccurrence(XQType xqtype) {
    assert (xqtype != null);
    // -1 stands for the empty type, which permits no items at all.
    return xqtype.isEmpty() ? -1 : xqtype.quantifier();
  }

  public static void checkOccurrence(int occurrence, Sequence value, String typeName, MappedExpressionLocation loc)
      throws XQueryException {
    assert (value != null);
    assert ((occurrence == -1) || (Quantifier.debugCheck(occurrence))) : "Unknown occurrence " + occurrence; //$NON-NLS-1$
    // ZERO_OR_MORE accepts any count, so the value is not fetched or iterated.
    if (occurrence != Quantifier.ZERO_OR_MORE) {
      Value val = value.getValueForOccurenceCheck();
      checkOccurrence(occurrence, val, typeName, loc);
    }
  }

  public static void checkOccurrence(int occurrence, Value val, String typeName, MappedExpressionLocation loc)
      throws XQueryException {
    assert (val != null);
    assert ((occurrence == -1) || (Quantifier.debugCheck(occurrence))) : "Unknown occurrence " + occurrence; //$NON-NLS-1$
    if (occurrence != Quantifier.ZERO_OR_MORE) {
      // Reads at most two items. An empty value fails for ONE and ONE_OR_MORE; a non-empty value
      // fails when the occurrence is -1; a second item fails for ONE and ZERO_OR_ONE.
      SequenceIterator iter = val.iterate();
      if (iter.next() == null) {
        // 0
        if (occurrence == Quantifier.ONE || occurrence == Quantifier.ONE_OR_MORE) {
          throw MediatorMessage.createZeroQuantifierException(typeName, loc);
        }
      }
      else {
        // 1 or more
        if (occurrence == -1) {
          throw MediatorMessage.createOneOrMoreQuantifierException(typeName, loc);
        }
        if (occurrence == Quantifier.ONE || occurrence == Quantifier.ZERO_OR_ONE) {
          // look for 2 or more
          if (iter.next() != null) {
            throw MediatorMessage.createMoreThanOneQuantifierException(typeName, loc);
          }
        }
      }
    }
  }

  public static int getAtomicType(XQType xqtype) {
    assert (xqtype != null);
    // Non-atomic types give -1, which selects the plain atomizer below.
    if (xqtype.isAtomicType()) {
      return xqtype.getBuiltInAtomicTypeId();
    }
    return -1;
  }

  public static boolean requiresNumericPromotion(int requiredType) {
    return requiredType == BuiltInType.XS_DOUBLE || requiredType == BuiltInType.XS_FLOAT;
  }

  public static MappingFunction getAtomizationMappingFunction(int requiredType, XPathContext context) {
    MappingFunction fcn;
    // -1 means no target type, so the shared atomizer is used without conversion.
    if (requiredType == -1) {
      fcn = TheAtomizer;
    }
    else {
      fcn = new AtomizerWithTypeConversion(requiredType, context);
    }
    return fcn;
  }

  private static final MappingFunction TheAtomizer = Atomizer.AtomizingFunction.getInstance();

  /**
   * Atomizes an item and converts an untypedAtomic result to the required type; typed atomic
   * values pass through unchanged. It expects atomization to yield at most one item.
   */
  private static class AtomizerWithTypeConversion implements MappingFunction {
    private int requiredType;
    private XPathContext context;

    public SequenceIterator map(Item item) throws XPathException {
      SequenceIterator iter = TheAtomizer.map(item);
      Item tmpItem = iter.next();
      assert (iter.next() == null);
      if (tmpItem instanceof UntypedAtomicValue) {
        tmpItem = ((UntypedAtomicValue) tmpItem).convert(BuiltInType.ellefen2saxonatomictype(requiredType), false, context).asAtomic();
      }
      return SingletonIterator.makeIterator(tmpItem);
    }

    /**
     * @param requiredType
     *            built-in atomic type id to convert untyped values to.
     */
    public AtomizerWithTypeConversion(int requiredType, XPathContext context) {
      super();
      this.requiredType = requiredType;
      this.context = context;
    }
  }

  public static MappingFunction getNumericPromoterMappingFunction(int requiredType) {
    // Only double and float are valid targets, matching requiresNumericPromotion.
    assert (requiredType == BuiltInType.XS_DOUBLE || requiredType == BuiltInType.XS_FLOAT);
    return new NumericPromoter(requiredType);
  }

  /**
   * Converts a numeric item to double or float and returns it as a single-item iterator; no
   * dynamic context is passed to the conversion.
   */
  private static final class NumericPromoter implements MappingFunction {
    private int requiredType;

    public SequenceIterator map(Item item) throws XPathException {
      assert (item instanceof NumericValue);
      return SingletonIterator.makeIterator(((AtomicValue) item).convert(BuiltInType.ellefen2saxonatomictype(requiredType), false, null).asAtomic());
    }

    /**
     * @param requiredType
     *            numeric type id to promote to.
     */
    public NumericPromoter(int requiredType) {
      super();
      this.requiredType = requiredType;
    }
  }
}
