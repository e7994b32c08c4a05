package com.qualabex.xquery;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.Message;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set of a number of OptionDef objects. ({@link OptionDef})
 */
public class OptionDefs {

  /**
   * These messages supply the SC0009 and SC0010 texts.
   */
  private static final Message Messages = XQXMLMessage.Messages;

  // Supported namespace for our extension options
  private static String supportedNamespace = "http://www.datadirect.com/xquery";

  // A map from Integer to OptionDef object
  private Map optionDefs = new HashMap();

  // Collection of base class, and some typical implementations of option definitions

  // Base class for a single option definition
  /**
   * A class to represent XQuery declare option definitions
   */
  public abstract static class OptionDef {

    // name of the option: must equal the local name of the declared option
    public final String name;

    // type of option: either 1 (mediator option) or 2 (SQL option)
    public final int type;

    /**
     * Constructs an OptionDef.
     * (only available for derived classes)
     * 
     * @param name the option name
     * @param type the option type
     */
    private OptionDef(String name, int type ) {
      // Only types 1 (mediator) and 2 (SQL) exist; isSQLOption and isMediatorOption rely on
      // exactly these two.
      assert name != null;
      assert type == OptionDecl.MEDIATOR || type == OptionDecl.SQL_ADAPTOR;
      this.name = name;
      this.type = type;
    }

    /**
     * Creates an OptionDecl object with the giving value.
     * The type of OptionDecl is set to this.type.
     * @param value the untyped option value.
     * @return a new OptionDecl object with the giving value.
     * @throws XQueryException on error
     */
    public OptionDecl createOptionDecl(String value) throws XQueryException {
      // The name is built in supportedNamespace so that processOption accepts it. The value is
      // typed at once with no declaration, so errors have no source position.
      return new OptionDecl(type, new QName("ellefen", name, supportedNamespace), value, typeValue(value, null));
    }

    /**
     * Verifies the OptionDecl and sets its non-string value.
     * On completion the OptionDecl type is set and the typed value
     * is set with the object returned by typeValue().
     * @param optionDecl the option decl to verify
     * @throws XQueryException on error
     */
    public final void verify(OptionDecl optionDecl) throws XQueryException {
      assert optionDecl != null;
      // Names compare ignoring case, the same rule getOptionNumberFromName uses to find this
      // definition.
      assert name.equalsIgnoreCase(optionDecl.getName().getLocalPart());
      // A type of -1 means the declaration did not fix its kind, so it takes the definition's
      // type. Any other type must match, or a type 1 declaration fails with SC0009 and a type 2
      // one with SC0010.
      if (optionDecl.getType() == -1) {
        optionDecl.setType(type);
      }
      else if (optionDecl.getType() != type) {
        switch (optionDecl.getType()) {
        case OptionDecl.MEDIATOR:
          throw new XQueryException("SC0009", Messages, optionDecl.getName().toString());
        case OptionDecl.SQL_ADAPTOR:
          throw new XQueryException("SC0010", Messages, optionDecl.getName().toString());
        default:
          assert false;
        }
      }
      // The value is typed only after the type check, so a kind mismatch is reported before any
      // value error.
      Object typedValue = typeValue(optionDecl.getValue(), optionDecl);
      optionDecl.setTypedValue(typedValue);
    }

    /**
     * Creates a typed value based on its untyped (String) value.
     * @param untypedValue the value of the option.
     * @param optionDecl the optionDecl from which this call is made, this is a hint for error
     * reporting. This method may be called from OptionDef not associated with an optionDecl
     * (createOptionDecl() method), then the optionDecl == null.)
     * @return an object representing the typed value
     * @throws XQueryException if the untypedValue is invalid
     */
    public abstract Object typeValue(String untypedValue, OptionDecl optionDecl) throws XQueryException;

    // convenience methods for quick classification

    /**
     * Returns true if this OptionDef is a SQL option.
     * @return true if this OptionDef is a SQL option.
     */
    public final boolean isSQLOption() {
      return type == OptionDecl.SQL_ADAPTOR;
    }

    /**
     * Returns true if this OptionDef is a Mediator option.
     * @return true if this OptionDef is a Mediator option.
     */
    public final boolean isMediatorOption() {
      return type == OptionDecl.MEDIATOR;
    }

    /**
     * Helper method to create a StaticAnalysisException indicating an unknown option value.
     * @param option the option in which the error occurred.
     * @param pattern a pattern description of the valid value.
     * @param cause The exception cause of this exception.
     * @return a StaticAnalysisException indicating an unknown option value.
     */
    protected final XQueryException createUnknownOptionValuePatternException(OptionDecl option, String pattern, Throwable cause) {
      Object[] args = new Object[] {(option != null) ? option.getValue() : null, pattern};
      // The error is anchored at the declaration's position (-1 without one) and reports the given
      // value with the expected pattern.
      return new StaticAnalyzer.StaticAnalysisException("SC0007", null, (option != null) ? option.getLineNumber() : -1, (option != null) ? option.getColumnNumber() : -1, -1, args, cause);
    }

    public String toString()
    {
      // For example "mediator-batchsize(1)".
      return name + "(" + type + ")";
    }
  }

  /**
   * A class to represent XQuery declare option definitions with a String value.
   */
  public static class StringOption extends OptionDef {
    /**
     * Constructs a StringOption object,
     * @param name the name of the String-typed option.
     * @param type the type of option.
     */
    public StringOption(String name, int type ) {
      super(name, type);
    }

    /**
     * The value is returned as given, null included.
     */
    public Object typeValue(String untypedValue, OptionDecl optionDecl) throws XQueryException {
      return untypedValue;
    }

  }

  /**
   * A class to represent XQuery declare option definitions with an integer value.
   */
  public static class IntegerOption extends OptionDef {

    // Exception pattern hint in case of unknown option value
    protected final String exceptionPattern;

    /**
     * Constructs an IntegerOption object,
     * @param name the name of the integer-typed option.
     * @param type the type of option.
     * @param exceptionPattern pattern exception : a hint to be used at runtime to determine why a value be invalid
     */
    public IntegerOption(String name, int type, String exceptionPattern ) {
      super(name, type );
      assert exceptionPattern != null;
      this.exceptionPattern = exceptionPattern;
    }

    public Object typeValue(String untypedValue, OptionDecl optionDecl) throws XQueryException {
      // process the value, and try to type the given value
      Object typedValue = null;
      Throwable cause = null;
      try {
        // new Integer rejects null, empty and out-of-range text such as "2147483648". The
        // NumberFormatException becomes the cause of the reported error.
        typedValue = new Integer(untypedValue);
      }
      catch (NumberFormatException e) {
        cause = e;
      }
      if (typedValue == null) {
        throw createUnknownOptionValuePatternException(optionDecl, exceptionPattern, cause);
      }
      return typedValue;
    }

  }

  /**
   * A class to represent XQuery declare option definitions with a fixed set of untyped/typed option value pairs.
   */
  public static class FixedValueOption extends OptionDef {

    // Untyped option values,
    // one of these values should match with a corresponding element in typedValues
    protected final String[] untypedValues;

    // Typed option values, one of these values should match with a corresponding element in untypedValues
    protected final Object[] typedValues;

    /**
     * Constructs a FixedValueOption object,
     * @param name the name of the fixed-value option.
     * @param type the type of option.
     * @param untypedValues list of allowed untyped values for this option. This list should have the same number of elements
     * as the typedValues argument.
     * @param typedValues list of corresponding typed values for this option.
     */
    public FixedValueOption(String name, int type, String[] untypedValues, Object[] typedValues) {
      super(name, type);
      assert untypedValues != null;
      this.untypedValues = untypedValues;
      assert typedValues != null;
      this.typedValues = typedValues;
      assert untypedValues.length == typedValues.length;
    }

    public Object typeValue(String untypedValue, OptionDecl optionDecl) throws XQueryException {
      for (int ix=0; ix<untypedValues.length; ++ix) {
        // Matching ignores case, so "YES" maps to the typed value at index 0. The first matching
        // entry wins if untyped values repeat.
        if (untypedValue != null && untypedValues[ix].compareToIgnoreCase(untypedValue) == 0) {
          return typedValues[ix];
        }
      }
      // value not recognized
      throw createUnknownOptionValueException(untypedValue, optionDecl, null);
    }

    /**
     * Creates a StaticAnalysisException for the giving untyped value and clause
     * Helper method to create a StaticAnalysisException indicating an unknown option value,
     * @param untypedValue the untyped value of the option.
     * @param expression the options expression in which this option occurred.
     *        The exception is attached to the start position of this expression.
     * @param cause the real exception.
     * @return a StaticAnalysisException for the giving untyped value and clause.
     */
    protected final XQueryException createUnknownOptionValueException(String untypedValue, Expression expression, Throwable cause) {
      // This builds the allowed list for the message, e.g. "yes", "no".
      StringBuffer b = new StringBuffer();
      for (int ix=0; ix<untypedValues.length; ++ix) {
        if (ix > 0) {
          b.append(", ");
        }
        b.append("\"");
        b.append(untypedValues[ix]);
        b.append("\"");
      }
      Object[] args = new Object[] {untypedValue, b.toString()};
      return new StaticAnalyzer.StaticAnalysisException("SC0005", null, (expression != null) ? expression.getLineNumber() : -1, (expression != null) ? expression.getColumnNumber() : -1, -1, args, cause);
    }

  }

  /**
   * A class to represent XQuery declare option definitions with allowed values "yes" or "no", and corresponding
   * typed values true or false (java.lang.Boolean).
   */
  public static class BooleanOption extends FixedValueOption {
    /**
     * The two arrays pair up by index, "yes" to TRUE and "no" to FALSE. They are shared by every
     * BooleanOption.
     */
    private static final String[] BooleanUntypedValues = new String[] { "yes", "no" };
    private static final Boolean[] BooleanTypedValues = new Boolean[] { Boolean.TRUE, Boolean.FALSE };
    /**
     * Constructs a BooleanOption object,
     * @param name the name of the fixed-value option.
     * @param type the type of option.
     */
    public BooleanOption(String name, int type) {
      super(name, type, BooleanUntypedValues, BooleanTypedValues);
    } 
  }

  /**
   * A class to represent a XQuery decared option definitions with <key>=<value> value[;<key>=<value>]*,
   * represented in a java.util.Properties object
   */ 
  public static class KeyValueOption extends OptionDef {
    /**
     * Constructs a KeyValueOption object,
     * @param name the name of the key-value option.
     * @param type the type of option.
     */
    public KeyValueOption(String name, int type) {
      super(name, type);
    }

    public Object typeValue(String untypedValue, OptionDecl optionDecl) throws XQueryException {
      try {
        // A conversion failure is rethrown as SC0013, carrying the option name and the raw message
        // of the original error.
        return StaticContext.convertToProperties(untypedValue);
      }
      catch (XQueryException e) {
        // -1 marks an unknown position when no declaration is given, as from createOptionDecl.
        int line = -1;
        int column = -1;
        if (optionDecl != null) {
          line = optionDecl.getLineNumber();
          column = optionDecl.getColumnNumber();
        }
        // The declared name is used when available, otherwise this definition's local name.
        Object optionName = (optionDecl != null) ? (Object) optionDecl.getName() : name;
        throw new StaticAnalyzer.StaticAnalysisException("SC0013", null, line, column, -1, new Object[] { optionName, e.getRawMessage() }, e);
     }
    }
  }

  // Options definition

  /**
   * A class to represent XQUF options of the form <precision>,<scale>
   */
  public static class SqlDecimalCastOption extends OptionDef {
    /**
     * Constructs a SqlDecimalCastOption object,
     */
    public SqlDecimalCastOption() {
      super( "sql-decimal-cast", OptionDecl.SQL_ADAPTOR);
    }

    public Object typeValue(String untypedValue, OptionDecl optionDecl) throws XQueryException {
      // A missing value is not an error here; the typed value becomes null.
      if (untypedValue == null) {
        // no value: nothing to type
        return null;
      }

      // process the value, and try to type the given value
      Object typedValue = null;
      Throwable cause = null;
      try {
        boolean valid = true;
        // <precision>,<scale>
        int commaIx = (untypedValue == null) ? -1 : untypedValue.indexOf(',');
        valid = (commaIx != -1);

        if (valid) {
          // "10,2" gives [10, 2]. Integer.parseInt does not trim, so "10, 2" fails. "1,2,3" also
          // fails because the text after the first comma is "2,3".
          int precision = Integer.parseInt(untypedValue.substring(0, commaIx));
          int scale = Integer.parseInt(untypedValue.substring(commaIx+1));
          typedValue = new Integer[] { new Integer(precision), new Integer(scale) };
        }
      }
      catch (NumberFormatException e) {
        cause = e;
      }
      if (typedValue == null) {
        throw createUnknownOptionValuePatternException(optionDecl, "<precision>,<scale>", cause);
      }
      return typedValue;
    }

  }

  /**
   * A class to represent XQUF options of type fixed: <integer>[0..] or <integer>[0..],<integer>[0..]
   * Valid values are: [0..,0..]
   */
  public static class MediatorBatchSizeOption extends OptionDef {
    /**
     * Constructs a MediatorBatchSizeOption object,
     */
    public MediatorBatchSizeOption() {
      super( "mediator-batchsize", OptionDecl.MEDIATOR);
    }

    public Object typeValue(String untypedValue, OptionDecl optionDecl) throws XQueryException {
      // process the value, and try to type the given value
      Object typedValue = null;
      Throwable cause = null;
      try {
        // <integer [0..]_,_integer[0..]
        int minSize, maxSize;
        // Without a comma the whole value is the maximum and the minimum is 0, so "100" gives [0,
        // 100] and "5,50" gives [5, 50]. "50,5" and negative numbers are rejected. A null value
        // reaches Integer.parseInt(null), which throws NumberFormatException, so it is reported as
        // a pattern error.
        int commaIx = (untypedValue == null) ? -1 : untypedValue.indexOf(',');
        if (commaIx != -1) {
          minSize = Integer.parseInt(untypedValue.substring(0, commaIx));
          maxSize = Integer.parseInt(untypedValue.substring(commaIx+1));
          // both values must be non-negative and the maximum must not be below the minimum
          if (minSize >= 0 && maxSize >= 0 && maxSize >= minSize) {
            typedValue = new Integer[] { new Integer(minSize), new Integer(maxSize) };
          }
        }
        else {
          maxSize = Integer.parseInt(untypedValue);
          if (maxSize >= 0) {
            typedValue = new Integer[] { new Integer(0), new Integer(maxSize) };
          }
        }
      }
      catch (NumberFormatException e) {
        cause = e;
      }
      if (typedValue == null) {
        throw createUnknownOptionValuePatternException(optionDecl, "<size> or <minsize>,<maxsize>", cause);
      }
      return typedValue;
    }

  }

  // Other method
  
  /**
   * Constructs a OptionDefs object
   */ 
  public OptionDefs( ) {
  }

  /**
   * Sets a OptionDef associated with a number.
   * @param number the number of the to-set option def.
   * @param optionDef the optionDef with the to-set number.
   */
  public void set(int number, OptionDef optionDef) {
    assert number >= 0;
    assert optionDef != null;
    assert optionDef.name != null;
    // put returns any earlier definition under this number. The assert requires each number to be
    // set only once; with assertions disabled the old definition is silently replaced.
    OptionDef previousOption = (OptionDef) optionDefs.put(new Integer(number), optionDef);
    assert previousOption == null;
  }

  /**
   * Returns the number of option defs.
   * @return the number of option defs.
   */
  public int getNrOfOptionDefs() {
    return optionDefs.size();
  }

  /**
   * Returns The OptionDef associated with number nr.
   * @param number number of option defs.
   * @return The OptionDef associated with number nr.
   */
  public OptionDef getOptionByNumber(int number) {
    assert number >= 0;
    Integer key = new Integer(number);
    return (OptionDef) optionDefs.get(key);
  }

  /**
   * Returns a new OptionDefs object with all the SQL options contained current set.
   * @return a new OptionDefs object with all the SQL options contained current set.
   */
  public OptionDefs getAllSqlOptions() {
    // Numbers are kept, so an SQL option has the same number in both sets.
    OptionDefs allSqlOptions = new OptionDefs();
    Iterator it = optionDefs.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      Integer key = (Integer) entry.getKey();
      OptionDef optionDef = (OptionDef) entry.getValue();
      if (optionDef.isSQLOption()) {
        allSqlOptions.set(key.intValue(), optionDef);
      }
    }
    return allSqlOptions;
  }
  
  /**
   * Returns an Iterator over the option defs index.
   * @return an Iterator over the option defs index.
   */
  public Iterator getAllNumber() {
    // HashMap gives no defined order for these numbers.
    return optionDefs.keySet().iterator();
  }

  // Mapping from (untyped) String value to integer OptionDef id, and back

  /**
   * Convert String option value to a internal non-String (typed) option value
   * @param number the index of the option
   * @param untypedValue the untyped option value
   * @return the internal typed option value
   * @throws XQueryException on error (i.e. invalid value)
   */
  public Object typeOptionValue(int number, String untypedValue) throws XQueryException {
    // The number must be registered; getOptionByNumber returns null for an unknown one.
    OptionDef optionDef = getOptionByNumber(number);
    return optionDef.typeValue(untypedValue, null);
  }

  /**
   * Returns the name of the option associated with the option def id (number).
   * @param number the number of the referenced option.
   * @return the name of the option associated with the option def id (number).
   */
  public String getOptionNameFromIndex(int number) {
    // The number must be registered, as in typeOptionValue.
    OptionDef optionDef = getOptionByNumber(number);
    return optionDef.name;
  }

  /**
   * Returns the id (number) of the option associated with the name.
   * @param optionName the name of the referenced option.
   * @return the id (number) of the option associated with the name, or -1 if there is none.
   */
  public int getOptionNumberFromName(String optionName) {
    // This is a linear, case-insensitive scan. If two definitions share a name apart from case,
    // HashMap iteration order decides which number is returned.
    Integer integer = null;
    Iterator it = optionDefs.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      OptionDef option = (OptionDef) entry.getValue();
      if (option.name.equalsIgnoreCase(optionName)) {
        integer = (Integer) entry.getKey();
        break;
      }
    }
    return (integer != null) ? integer.intValue() : -1;
  }

  /**
   * Returns true if the number is associated with a SQL option definition.
   * @param number the id of the option
   * @return true if the number is associated with a SQL option definition
   */
  public boolean isSQLOption(int number){
    // The number must be registered.
    OptionDef optionDef = getOptionByNumber(number);
    return optionDef.isSQLOption();
  }

  /**
   * Returns true if the number is associated with a Mediator option definition.
   * @param number the id of the option
   * @return true if the number is associated with a Mediator option definition
   */
  public boolean isMediatorOption(int number){
    // The number must be registered.
    OptionDef optionDef = getOptionByNumber(number);
    return optionDef.isMediatorOption();
  }

  /**
   * Process a XQuery/XQUF option
   *   - typed the option values, and performs additional checks depending on this type
   *   - return the id (number) associated with the option def
   * 
   * @param optionDecl the option decl to process
   * @param ignoreNonElleFenOptions if true, options outside the supported namespace are ignored (returns -1)
   * @return the id (number) associated with the option def in optionDefs object, or -1 if the option
   * is outside the supported namespace and ignoreNonElleFenOptions == true
   * @throws XQueryException in case of invalid option declaration / use
   */
  public int processOption( OptionDecl optionDecl, boolean ignoreNonElleFenOptions) throws XQueryException {
    assert optionDecl != null;

//    is this a statement option ?
    if (optionDecl.getName().getNamespaceURI() == null ||
        !optionDecl.getName().getNamespaceURI().equals( supportedNamespace)) {
      if (ignoreNonElleFenOptions) {
        return -1;
      }
      switch (optionDecl.getType()) {
      case OptionDecl.MEDIATOR:
        throw new XQueryException("SC0009", Messages, optionDecl.getName().toString());
      case OptionDecl.SQL_ADAPTOR:
        throw new XQueryException("SC0010", Messages, optionDecl.getName().toString());
      default:
        assert false;
        throw new StaticAnalyzer.StaticAnalysisException("SC0004", null, optionDecl.getName().getLineNumber(), optionDecl.getName().getColumnNumber(), -1, new Object[] {optionDecl.getName().getLocalPart(), supportedNamespace });
      }
    }

    String localPartName = optionDecl.getName().getLocalPart();

//    is this a valid option name ?
    int number = getOptionNumberFromName( localPartName);
    if (number == -1) {
      // An unregistered "sql-options" name gets its own error, SC0014, instead of the generic
      // unknown-option error SC0004.
      if (localPartName.equalsIgnoreCase("sql-options")) {
        throw new StaticAnalyzer.StaticAnalysisException("SC0014", null, optionDecl.getName().getLineNumber(), optionDecl.getName().getColumnNumber(), -1);
      }
      Object[] args = new Object[] {optionDecl.getName().getLocalPart(), supportedNamespace };
      throw new StaticAnalyzer.StaticAnalysisException("SC0004", null, optionDecl.getName().getLineNumber(), optionDecl.getName().getColumnNumber(), -1, args);
    }

//    get the option def
    Integer key = new Integer( number);
    OptionDef optionDef = (OptionDef) optionDefs.get(key);

//    verify this optionDecl wrt the associated optionDef 
    optionDef.verify( optionDecl);

    // The returned number indexes this set and can be passed to getOptionByNumber.
    return number;
  }

}
