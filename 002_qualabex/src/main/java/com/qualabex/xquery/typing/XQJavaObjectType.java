/*
 * Represents a Java object item type built on SchemaManager.javaObjectType and carrying a Java
 * Class. The class defaults to Object. Equality compares the held classes, while matching ignores
 * the class and accepts any Java object type or the generic item type.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.SchemaManager;

public class XQJavaObjectType extends XQSchemaType {
  public boolean equalsIgnoreOccurrence(XQType obj, boolean strict) {
    // Unlike the node types, there is no identity shortcut here. After the class and superclass
    // checks, the Class objects decide equality.
    if (!obj.getClass().equals(getClass()))
      return false;
    else if (!super.equalsIgnoreOccurrence(obj, strict))
        return false;
    else
      return ((XQJavaObjectType)obj).class_.equals(this.class_);
  }

  public boolean isJavaObject() {
    return true;
  }

  public String getSequenceType() {
    return null;
  }

  public String debugToString() {
    StringBuffer sb = new StringBuffer();
    sb.append("ellefen:javaObject");
    sb.append("(");
    sb.append(class_.getName());
    sb.append(")");
    sb.append(Quantifier.toString(getOccurrence()));
    return sb.toString();
  }

  public String toString() {
    boolean printClass = false;
    // The assignment sits inside an assert, so printClass takes debugFlag() only when assertions
    // are enabled. Otherwise the class name is never printed.
    assert (printClass=debugFlag())==printClass;
    StringBuffer sb = new StringBuffer();
    sb.append("ellefen:javaObject");
    if (printClass)
    {
      sb.append("(");
      sb.append(class_.getName());
      sb.append(")");
    }
    sb.append(Quantifier.toString(getOccurrence()));
    return sb.toString();
  }
  public Class getJavaClass()
  {
    return class_;
  }
  public void setJavaClass(Class clazz)
  {
    class_ = clazz;
    assert debugStateCheck();
  }
  /**
   * -1 in both id getters marks that no built-in type id exists for a Java object type.
   */
  public int getBaseBuiltInTypeId() {
    return -1;
  }
  public int getBuiltInAtomicTypeId() {
    return -1;
  }
  /**
   * Java classes are not compared, so a javaObject type holding String matches one holding
   * Integer.
   */
  public boolean typeMatch2(XQType type2) {
    return type2 instanceof XQJavaObjectType ||
           type2.equalsIgnoreOccurrence(XQType.item);
  }
  protected XQJavaObjectType()
  {
    super(SchemaManager.javaObjectType);
    assert debugStateCheck(this);
  }
  protected XQJavaObjectType(Class clazz)
  {
    this();
    class_ = clazz;
    assert debugStateCheck(this);
  }
  protected static boolean debugStateCheck(XQJavaObjectType type)
  {
    return type.class_!=null;
  }
  protected boolean debugStateCheck()
  {
    return super.debugStateCheck() && debugStateCheck(this);
  }
  private Class class_ = Object.class;
}
