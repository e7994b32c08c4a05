/*
 * Holds a prolog option declaration: a kind code, a qualified name, the raw value text and a
 * separately parsed typed value. The kind is either MEDIATOR or SQL_ADAPTOR, or -1 when unset. The
 * setters check their inputs with assertions, and only the name change is reported through
 * expressionPropertyChanged. Cloning copies the name and reuses the other three fields.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

// -----------------------------------------------------------------
public class OptionDecl extends Expression
{
  /**
   * Option kinds stored in type. Only these two map to text in getTypeAsString.
   */
  public static final int MEDIATOR = 1;
  public static final int SQL_ADAPTOR = 2;

  /**
   * Constant groups from here on reuse the same small integers: SQL_MERGE_JOIN and
   * SQL_UPDATE_DETECT are both 0. A stored value therefore means something only together with the
   * option it was read for.
   */
  public static final int SQL_MERGE_JOIN        = 0;
  public static final int SQL_SORTED_OUTER_UNION= 1;
  public static final int SQL_OUTER_JOIN        = 2;
  public static final int SQL_NESTED_LOOP       = 3;

  public static final int SQL_UPDATE_DETECT     = 0;
  public static final int SQL_UPDATE_DEFER      = 1;

  public static final int SQL_UPDATE_DEFER_DEFAULT      = 0;
  public static final int SQL_UPDATE_DEFER_GTEMPTABLE   = 1;
  public static final int SQL_UPDATE_DEFER_TEMPTABLE    = 2;
  public static final int SQL_UPDATE_DEFER_JDBCBATCH    = 3;

  public static final int MEDIATOR_IN_MEMORY            = 0;
  public static final int MEDIATOR_NESTED_LOOP          = 1;
  public static final int MEDIATOR_INLINE_FOR_JOIN      = 2;
  public static final int MEDIATOR_NO_INLINE_FOR_JOIN   = 3;
  public static final int MEDIATOR_DEFAULT              = 4;

  public static final int TVRETYPING_ALWAYS = 1;
  public static final int TVRETYPING_DEEP = 2;
  public static final int TVRETYPING_SHALLOW = 3;

  public static final int FORCE_RETYPE_YES = 1;
  public static final int FORCE_RETYPE_NO  = 2;
  public static final int FORCE_RETYPE_CHANGED = 3;

  public static final int ORDER_BY_ON_VALUES_YES        = 1;
  public static final int ORDER_BY_ON_VALUES_NO         = 2;
  public static final int ORDER_BY_ON_VALUES_NO_SUBQUERY= 3;

  public static final int REWRITE_EXISTS_TO_COUNT_IN_YES  = 1;
  public static final int REWRITE_EXISTS_TO_COUNT_IN_NO   = 2;
  public static final int REWRITE_EXISTS_TO_COUNT_IN_CASE = 3;
  

  private int type;
  private QName name;
  private String value;
  /**
   * Parsed form of value. It is set only through the constructor or setTypedValue and may be null.
   */
  private Object typedValue;

  // ----------------------------------------------------------------
  public OptionDecl(int type, QName name, String value, Object typedValue)
  {
    setType(type);
    setName(name);
    setValue(value);
    setTypedValue(typedValue);
  }

  public int getType()
  {
    return type;
  }

  /**
   * An unset type of -1 passes setType but falls through here. It trips the assertion when
   * assertions are on, and otherwise yields "UnknownType".
   */
  public String getTypeAsString()
  {
    switch (getType())
    {
      case MEDIATOR:      return "mediator";
      case SQL_ADAPTOR:   return "sql-adaptor";
    }

    assert(false);
    return "UnknownType";
  }

  public boolean isMediatorOption()
  {
    return (type == MEDIATOR);
  }

  public boolean isSQLAdaptorOption()
  {
    return (type == SQL_ADAPTOR);
  }

  public void setType(int type)
  {
    // -1 is accepted alongside the two kinds, so an option can exist before its kind is known.
    assert(type == -1 || type == MEDIATOR || type == SQL_ADAPTOR);
    this.type = type;
  }

  public QName getName()
  {
    return name;
  }

  // ----------------------------------------------------------------
  public void setName(QName name)
  {
    assert(name != null);
    expressionPropertyChanged(this.name, name);
    this.name = name;
  }

  // ----------------------------------------------------------------
  public String getValue()
  {
    return value;
  }

  // ----------------------------------------------------------------
  public void setValue(String value)
  {
    assert(value != null);
    this.value = value;
  }

  // ----------------------------------------------------------------
  public Object getTypedValue()
  {
    return typedValue;
  }

  // ----------------------------------------------------------------
  public Boolean getTypedValueAsBoolean()
  {
    // A plain cast: null gives null, and a typed value of another class throws ClassCastException.
    return (Boolean)typedValue;
  }

  // ----------------------------------------------------------------
  public void setTypedValue(Object typedValue)
  {
    this.typedValue = typedValue;
  }

  // ----------------------------------------------------------------
  public int getExpressionKind()
  {
    return 80;
  }

  // ----------------------------------------------------------------
  public void accept(ExpressionVisitor visitor) throws XQueryException
  {
    visitor.visit(this);
  }
  
  // ----------------------------------------------------------------
  public Expression _cloneExpression(CloneContext cloneContext)
            throws XQueryException
  {
    QName n = name.cloneQName(cloneContext);
    // The clone gets its own copy of the name. The value string and the typedValue object are
    // passed by reference, so both declarations share the same typed value instance.
    Expression clone = new OptionDecl(type, n, value, typedValue);
    cloneCommonExpressionProperties(cloneContext, this, clone);
    return clone;
  }

  // ----------------------------------------------------------------
  public String toString()
  {
    // Builds prolog-style text from the name's toString and the raw value. For value abc, the
    // result ends with "abc" in double quotes.
    return "declare option " + name + " \"" + value + "\"";
  }
}
