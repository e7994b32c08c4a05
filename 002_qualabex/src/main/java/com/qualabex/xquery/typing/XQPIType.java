/*
 * Represents the processing-instruction node type with an optional target name. A null target
 * stands for processing-instruction() with any target. Equality, matching, toSequenceType and
 * toString each handle the null case.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.expr.KindTest;
import com.qualabex.xquery.expr.PITest;
import com.qualabex.xquery.expr.SequenceType;

public class XQPIType extends XQNodeType {
	
  XQPIType() {
  	super(Constants.ITEMKIND_PI);
  }
  XQPIType(String piTarget) {
  	super(Constants.ITEMKIND_PI);
  	piTarget_ = piTarget;
  }
  /**
   * Targets match when they are the same reference, which covers both null, or when both are
   * non-null and equal.
   */
  public boolean equalsIgnoreOccurrence(XQType obj, boolean strict) {
    if (obj==this)
      return true;
    else if (!obj.getClass().equals(getClass()))
        return false;
    else if (!super.equalsIgnoreOccurrence(obj, strict))
        return false;
    else
        return ((XQPIType)obj).piTarget_==piTarget_ ||
      (((XQPIType)obj).piTarget_!=null && piTarget_!=null && ((XQPIType)obj).piTarget_.equals(piTarget_));
  }
  public String getTarget() {
  	return piTarget_;
  }
  public boolean isPI() {
    return true;
  }
  /**
   * Delegates to XTreeWalker.matchName with the true flag. This compares this target with the
   * target of any PI member of the type2 union.
   */
  public boolean typeMatch2(XQType type2) {
  	assert !type2.isSequence();
  	XQType.BooleanFunction functor = new XQType.BooleanFunction() {
  	        public boolean f(XQType type2) {
      	          if (type2 instanceof XQPIType)
        	        return XTreeWalker.matchName(XQPIType.this.piTarget_, ((XQPIType)type2).piTarget_, true);
      	          else
        	        return false;
  	      }
  	    };
  	return type2.forSomeInUnion(functor);
  }
  public SequenceType toSequenceType() {
    KindTest itemType = new PITest(this.getTarget());
    int occur = com.qualabex.xquery.typing.Quantifier.toSequenceTypeConstants(getOccurrence());
    SequenceType st = new SequenceType(occur, itemType);
    return st;
  }
  /**
   * A null target prints processing-instruction(), and a target t prints
   * processing-instruction(t). The occurrence suffix follows in both cases.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("processing-instruction(");
    if (piTarget_!=null)
    {
      sb.append(piTarget_);
    }
    sb.append(")");
    sb.append(com.qualabex.xquery.typing.Quantifier.toString(getOccurrence()));
    return sb.toString();
  }
  private String piTarget_ = null;
}
