/*
 * Describes one element or composite slot of an EDI segment, built from a compact step string and
 * the repository's element and composite definitions. The static factories pick the
 * dialect-specific subclass. A constructor strips the repeat prefix and feeds each remaining op
 * character to processStep. Then processStepCode looks the code up as a composite, building child
 * Runtypes recursively, or as an element, filling type, lengths, scale and code table. Children
 * are reached 1-based through get, which prefers the flattened view once flatten has run; clones
 * re-address a whole subtree, and the ':' op builds the included and excluded codelist values
 * queried by the subset methods.
 */
package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.cargo.CARGO;
import com.qualabex.xmlconverter.adapter.edi.cargo.CargoRuntype;
import com.qualabex.xmlconverter.adapter.edi.generic.GENERIC;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.adapter.edi.hl7.HL7;
import com.qualabex.xmlconverter.adapter.edi.hl7.HL7Runtype;
import com.qualabex.xmlconverter.adapter.edi.repos.RepositoryConnection;
import com.qualabex.xmlconverter.adapter.edi.telco.TELCO;
import com.qualabex.xmlconverter.adapter.edi.telco.TelcoRuntype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.SortableSet;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Runtype implements Cloneable, RuntypeParent, Address {

  public boolean m_complex;
  protected DialectHelper m_dialectHelper;
  protected RepositoryConnection m_repoConn;
  protected boolean m_mandatory;
  /**
   * Repeat count from the step prefix: leading digits give their value, a leading '*' gives 0,
   * otherwise 1.
   */
  protected int m_repeat = 1;
  /**
   * For a composite, ends up holding the count of the last item processed; each child made from an
   * item gets a negative copy number instead, -1 for the first copy, -2 for the second, and so on.
   */
  private int m_atCount = 1;
  private String m_segment = null;

  public String m_segStep;

  protected char m_parentKind = ' ';    // holds either 's' or 'c' for derived Runtypes
  protected String m_parentType = null; // segment name in case of 's', composite code in case of 'c'
  protected String m_code = null;
  protected String m_desc = null;
  protected char m_usage = '?';
  protected Runtype m_parentRt;

  // 1-based
  protected int m_pos = 0;
  protected int m_sub = 0;
  protected int m_tri = 0;
  protected int m_qua = 0;
  public int m_mor = 0;

  public String m_table = null;
  public String m_type = null;
  /**
   * Set by the 'r', 's' or 'n' step op; stays blank when the step gives none.
   */
  protected char m_usedflag = ' ';
  /**
   * Null until a 'v' step op or buildSimpleType sets it; step values win because buildSimpleType
   * fills only bounds that are still null.
   */
  protected Integer m_min = null;
  protected Integer m_max = null;
  public Runtype[] m_children = null; // pos #1, etc.
  private Runtype[] m_flattened = null; // children, with the members of complex children inlined
  public boolean m_hasCE = false;
  /**
   * 'y' after a 'g' op, 'n' after an 'h' op, blank otherwise.
   */
  protected char m_generate = ' ';
  public char m_ce = NOT_CE;
  protected boolean m_cmGrows;
  protected int m_scale = 0;
  /**
   * Codelist values from a ':' op without the '~' prefix; m_unset holds the '~' values with the
   * prefix removed.
   */
  private SortableSet<String> m_subset;
  private Set<String> m_unset;
  protected String m_extra = null;

  /**
   * Upper cap for lengths from steps and element definitions; it also replaces "*" and
   * out-of-range maximums.
   */
  private static int MAXLEN = 1073741823;
  /**
   * Step used when none is given: repeat 1 and usage '?'.
   */
  private static String EMPTY_XSB = "1?";
  /**
   * Element definition used when the code is missing or unknown; buildSimpleType reads it as type
   * "s", minimum 1, unbounded maximum, no extra and description "Unknown Element".
   */
  protected static String EMPTY_XEB = "s,1,*,,Unknown Element";
  protected static final char NOT_CE = '-';

  /** enum */ public static final int SEGMENT_END = 1;
  /** enum */ public static final int COMPLEX_END = 2;
  /** enum */ public static final int REPEAT_START = 3;
  /** enum */ public static final int REPEAT_END = 4;
  /** enum */ public static final int ATOM = 5;
  /** enum */ public static final int COMPLEX = 6;
  /** enum */ public static final int CHOICE_START = 7;
  /** enum */ public static final int CHOICE_END = 8;
  /** enum */ public static final int LITERAL = 9;
  /** enum */ public static final int REGEX = 10;
  /** enum */ public static final int SEGMENT_SPLIT = 11;

  /**
   * Returns null; subclasses may supply facet values.
   */
  public Object getFacetValue(DataTypeFacet facet) {
    return null;
  }

  /**
   * Chooses the subclass by the dialect's class, falling back to the base class for any other
   * dialect.
   */
  public static Runtype newRuntype(Dialect dialect, String segment, int pos, String segmentStep) throws ConverterException {
    if (dialect instanceof CARGO)
      return new CargoRuntype(dialect, segment, pos, segmentStep);
    if (dialect instanceof HL7)
      return new HL7Runtype(dialect, segment, pos, segmentStep);
    if (dialect instanceof TELCO)
      return new TelcoRuntype(dialect, segment, pos, segmentStep);
    if (dialect instanceof GENERIC)
      return new GenericRuntype(dialect, segment, pos, segmentStep);
    return new Runtype(dialect, segment, pos, segmentStep);
  }

  /**
   * Builds a composite member of rt using rt's own class; HL7 runtypes are not built this way and
   * raise an internal error.
   */
  public static Runtype newRuntype(Dialect dialect, Runtype rt, int sub, String compositeStep)
          throws ConverterException {
    if (rt instanceof CargoRuntype)
      return new CargoRuntype(dialect, rt, sub, compositeStep);
    if (rt instanceof HL7Runtype)
      throw new InternalConverterError("newRuntype(Runtype, int, String) called for HL7");
    if (rt instanceof TelcoRuntype)
      return new TelcoRuntype(dialect, rt, sub, compositeStep);
    if (rt instanceof GenericRuntype)
      return new GenericRuntype(dialect, rt, sub, compositeStep);
    return new Runtype(dialect, rt, sub, compositeStep);
  }

  /**
   * decomposeTagToAddr leaves only the segment name in the builder and returns position, sub and
   * tri; a positive sub then selects that 1-based child and a positive tri the grandchild, so a
   * zero sub returns the segment-level element itself.
   */
  public static Runtype newRuntype(Dialect dialect, String tag) throws ConverterException {
    StrBuilder returnSegname = new StrBuilder(tag);
    int[] addr = dialect.decomposeTagToAddr(returnSegname);
    String segment = returnSegname.toString();
    Runtype rt = Runtype.newRuntype(dialect, segment, addr[0], dialect.getSegmentStep(segment, addr[0]));
    if (addr[1] > 0) {
      rt = rt.get(addr[1]);
      if (addr[2] > 0) {
        rt = rt.get(addr[2]);
      }
    }
    return rt;
  }

  /**
   * Parses a bare step with no segment and position 0, so findTableName finds no segment-based
   * table for it.
   */
  public static Runtype parseStep(Dialect dialect, String step) throws ConverterException {
    if (dialect instanceof CARGO)
      return new CargoRuntype(dialect, (String) null, 0, step);
    if (dialect instanceof HL7)
      return new HL7Runtype(dialect, (String) null, 0, step);
    if (dialect instanceof TELCO)
      return new TelcoRuntype(dialect, (String) null, 0, step);
    if (dialect instanceof GENERIC)
      return new GenericRuntype(dialect, (String) null, 0, step);
    return new Runtype(dialect, (String) null, 0, step);
  }

  /**
   * Lightweight child constructor that parses no step: its code is the parent's type, a dot and
   * sub, e.g. type "C1" and sub 2 give "C1.2".
   */
  protected Runtype(Dialect dialect, Runtype parent, int sub) {
    m_dialectHelper = parent.m_dialectHelper;
    m_repoConn = parent.m_repoConn;
    m_segment = parent.m_segment;
    m_code = parent.m_type + "." + sub;
    m_pos = parent.getPos();
    m_sub = sub;
  }

  public DialectHelper getDialectHelper() {
    return m_dialectHelper;
  }

  public RepositoryConnection getRepositoryConnection() {
    return m_repoConn;
  }

  protected Runtype(Dialect dialect, String segment, int pos, String xsb) throws ConverterException {
    if (xsb == null)
      xsb = EMPTY_XSB;

    m_dialectHelper = dialect.getDialectHelper();
    m_repoConn = dialect.getRepositoryConnection();

    m_segment = segment;
    m_parentKind = 's';
    m_parentType = segment;
    m_pos = pos;
    // Suffix later used by desc to expand a '#' description.
    m_suffix = pos;
    m_segStep = xsb;

    StrBuilder step = new StrBuilder(xsb);

    // Repeat info must go first, or its digits would be read as ops.
    stripRepeatInfo(step);

    // Each op consumes its own argument from the buffer, so the next character read is always the
    // next op.
    while (step.length() > 0) {
      char op = step.charAt(0);
      step.deleteCharAt(0);
      processStep(op, step);
    }

    // Runs after all ops so bounds set by 'v' and '^' survive when the element definition is
    // applied.
    processStepCode(dialect);

  }



  protected void processStep(char op, StrBuilder step) {
    switch (op) {
    case ' ':
    case '\t':
      break;
    case 'r':
    case 's':
    case 'n':
      m_usedflag = op;
      break;
    case 'v':
      // Clamped to 1..MAXLEN, so "v0" gives a minimum of 1.
      m_min = Math.max(1, Math.min(Runtype.MAXLEN, step.stripInt()));
      break;
    case '^':
      // Only capped from above; there is no lower clamp.
      m_max = Math.min(Runtype.MAXLEN, step.stripInt());
      break;
    case '!':
    case '?':
    case '.':
    case '~':
      // Usage ops are followed by the element or composite code, read as a name.
      handleOp(op);
      m_code = step.stripName();
      break;
    case 'g':
      m_generate = 'y';
      break;
    case 'h':
      m_generate = 'n';
      break;
    case ':':
      buildSubset(step.stripString(op));
      break;
    default:
      // Any other character ends construction with an internal error naming the step.
      throw new InternalConverterError("Unrecognized op " + op + " in " + m_segStep);
    }
  }

  protected void handleOp(char op) {
    m_usage = op;
    if (op == '!')
      m_mandatory = true;
  }

  /**
   * Resolves m_code: a composite definition wins, otherwise the element definition is used; if
   * neither exists, error 67 is reported and the placeholder element definition is used.
   */
  protected void processStepCode(Dialect dialect) throws ConverterException {
    String xcb = null;
    String xeb = null;

    if (m_code == null)
      xeb = EMPTY_XEB;

    if (m_code != null) {
      xcb = m_repoConn.lookupComposite(m_code);
      if (xcb == null)
        xeb = m_repoConn.lookupElement(m_code);
    }

    if (xeb == null && xcb == null) {
      dialect.getEDI().error(67, null, m_code);
      xeb = EMPTY_XEB;
    }

    if (xeb != null) {
      buildSimpleType(xeb, 2);
    } else {
      m_type = m_code;
      // For composites the element lookup under the same code supplies only the description, its
      // fifth field.
      xeb = m_repoConn.lookupElement(m_code);
      m_desc = Str.fifth(xeb);
      m_complex = true;

      String[] chop = Str.split(xcb, ',');

      // When atCountIncreasesPos is on, the slot count equals the sum of count() over all items,
      // e.g. counts 1, 3 and 1 give 3 + 0 + 2 + 0 = 5 slots; otherwise each item takes one slot.
      int size = chop.length;
      if (m_dialectHelper.atCountIncreasesPos()) {
        for (String element : chop) {
          size += count(element) - 1;
        }
      }

      // Caps the child array at 100 slots when the dialect asks for it; the fill loop stops at the
      // array length, so later items are dropped.
      if (size > 100 && m_dialectHelper.do100Limit()) {
        size = 100;
      }

      m_children = new Runtype[size];

      int child = 0;
      int nextBackmapIndex = 1;

      for (int sub = 1; sub <= chop.length; sub++) {
        // Overwritten per item, so after the loop the composite keeps the last item's count.
        m_atCount = count(chop[sub - 1]);
        if (m_dialectHelper.atCountIncreasesPos()) {
          size = m_atCount;
          // Each item is cut from its marker position onward before being handed to every copy.
          chop[sub - 1] = chop[sub - 1].substring(Str.indexMarker(chop[sub - 1]));
        } else {
          size = 1;
        }

        int copy = 0;

        // Example with counts 1 and 2: children 1, 2 and 3 are made, the last two from the same
        // item with copy numbers -1 and -2.
        while (size-- > 0 && child < m_children.length) {
          child++;
          Runtype rt = Runtype.newRuntype(dialect, this, child, chop[sub - 1]);
          copy--;
          rt.m_atCount = copy;
          m_children[child - 1] = rt;
          // Backmap indexes count only SEF-visible children, e.g. visible, hidden, visible get 1,
          // none and 2.
          if (rt.visibleToSEF()) {
            rt.setBackmapIndex(nextBackmapIndex++);
          }
        }
      }
    }
  }

  /**
   * Counts repeat count for composite
   * "!srv_commodity_descriptor_xe6"
   * "!srv_taxation_cmpst"
   * "!3*sub_pos_rep_c"
   */
  protected static int count(String item) {
    int mark = Str.indexMarker(item);
    if (mark < 1) {
      return 1;
    }
    if (item.charAt(0) == '*') {
      return 0;
    }
    // Reads the digits that start the item, up to the marker, e.g. leading digits 12 give 12; if
    // the item does not start with a digit the count is 1.
    boolean seen = false;
    int count = 0;
    for (int pos = 0; pos < mark; pos++) {
      char c = item.charAt(pos);
      if (c < '0' || c > '9') {
        break;
      }
      count = (count * 10) + c - '0';
      seen = true;
    }
    return seen ? count : 1;
  }

  public int getStepType() {
    return 0;
  }

  public int getBackmapIndex() {
    return 0;
  }

  public void setBackmapIndex(int val) {
  }

  public int getXmlIndex() {
    return 0;
  }

  public int crlfRequired() {
    return 0;
  }

  public boolean isLiteral() {
    return false;
  }

  public boolean getSefMandatory() {
    return isMandatory();
  }

  public boolean visibleToSEF() {
    return true;
  }

  public boolean visibleToXSD() {
    return true;
  }

  public boolean isNotUsed() {
    return m_usedflag == 'n';
  }

  public boolean isRequired() {
    return m_usedflag == 'r';
  }

  public boolean isSituational() {
    return m_usedflag == 's';
  }

  public boolean getShowInGeneratedCode() {
    return m_generate == 'y';
  }

  public boolean getHideFromGeneratedCode() {
    return m_generate == 'n';
  }


  public String getExtra() {
    return m_extra;
  }

  @Override
  protected Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // should not be reached
      throw new InternalConverterError("Runtype.clone()");
    }
  }

  /**
   * Shallow clone re-addressed at the given levels; mandatory is cleared, m_mor reset, and the
   * subset sets are rebuilt as new sets so changes to the clone's sets do not reach the original.
   */
  protected Runtype clone(int newpos, int newsub, int newtri, int newqua) {
    Runtype rt = (Runtype) clone();
    rt.m_mandatory = false;

    rt.m_pos = newpos;
    rt.m_sub = newsub;
    rt.m_tri = newtri;
    rt.m_qua = newqua;
    rt.m_mor = 0;
    rt.m_subset = m_subset == null || m_subset.size() == 0 ? null : new SortableSet<String>(m_subset);
    rt.m_unset = m_unset == null || m_unset.size() == 0 ? null : new HashSet<String>(m_unset);

    rt.position(newpos, newsub, newtri);

    if (m_children != null) {
      rt.m_children = new Runtype[m_children.length];
      int location = 0;

      // Children get the first zero level numbered from 1: cloning at sub 0 gives children subs 1,
      // 2, 3, while cloning at sub 2 gives them tri 1, 2, 3.
      for (int child = 1; child <= m_children.length; child++) {
        if (newsub == 0) {
          rt.m_children[child - 1] = m_children[child - 1].clone(newpos, ++location, 0, 0);
        } else if (newtri == 0) {
          rt.m_children[child - 1] = m_children[child - 1].clone(newpos, newsub, ++location, 0);
        } else if (newqua == 0) {
          rt.m_children[child - 1] = m_children[child - 1].clone(newpos, newsub, newtri, ++location);
        }
      }
    }

    if (m_flattened != null) {
      // Rebuilt from the new children so the flattened view points at the clones, not the
      // originals.
      rt.flatten(m_flattened.length);
    }

    return rt;

  }

  /**
   * Rebuilds the flattened view with its previous length after children change; does nothing if
   * flatten was never called.
   */
  void reflatten() {
    if (m_flattened != null) {
      flatten(m_flattened.length);
    }
  }

  /**
   * Inlines one level: each complex child is replaced by its own children, and quad must equal the
   * resulting total, e.g. a simple child plus a complex child with two members needs 3; afterwards
   * get and getChildCount use this view.
   */
  public void flatten(int quad) {

    Runtype[] newFlattened = new Runtype[quad];
    quad = 0;
    for (Runtype grand : m_children) {
      if (grand.m_complex) {
        for (Runtype element : grand.m_children) {
          newFlattened[quad++] = element;
        }
      } else {
        newFlattened[quad++] = grand;
      }
    }
    m_flattened = newFlattened;

  }

  /**
   * Child built from a composite item step; unlike the segment constructor it links m_parentRt and
   * records the parent's code as its parent type.
   */
  protected Runtype(Dialect dialect, Runtype parent, int sub, String unit) throws ConverterException {

    m_dialectHelper = parent.m_dialectHelper;
    m_repoConn = parent.m_repoConn;
    m_repeat = 1;
    m_segment = parent.m_segment;
    m_parentKind = 'c';
    m_parentType = parent.m_code;
    m_parentRt = parent;
    m_pos = parent.m_pos;
    m_sub = sub;
    m_suffix = sub;

    m_tri = 0;
    m_segStep = unit;

    // For Telco, a composite nested under a sub-level element keeps the parent's sub and takes sub
    // as its tri.
    if (this instanceof TelcoRuntype && parent.m_sub > 0) {
      // telco special case of too many levels
      m_sub = parent.m_sub;
      m_tri = sub;
    }

    StrBuilder step = new StrBuilder(unit);
    stripRepeatInfo(step);

    while (step.length() > 0) {
      char op = step.charAt(0);
      step.deleteCharAt(0);
      processStep(op, step);
    }

    processStepCode(dialect);
  }

  /**
   * Example: "3!x" gives repeat 3 and leaves "!x"; "*x" gives repeat 0 and leaves "x".
   */
  private void stripRepeatInfo(StrBuilder step) {

    m_repeat = 1;

    if (step.length() == 0)
      return;

    // leading '*' sets repeat to 0
    if (step.charAt(0) == '*') {
      m_repeat = 0;
      step.deleteCharAt(0);
      return;
    }

    if (Is.isDigit(step.charAt(0))) {
      m_repeat = step.stripInt();
    }
  }

  /**
   * Reads the element definition as type, minimum, maximum, extra and description; the split stops
   * at five fields so the description may contain commas.
   */
  protected void buildSimpleType(String xeb, int depth) {
    String[] chop = Str.split(xeb, ',', 5);
    m_type = chop[0];
    int star = m_type.indexOf('*');
    if (star == 0) {
      throw new RuntimeException(m_code + " \"" + chop[chop.length - 1] + "\" missing composite entry");
    }
    // A type written "type*table" names its code table after the star, unless a table is already
    // set; a star at position 0 means a composite was expected and is rejected.
    if (star != -1) {
      if (m_table == null) {
        m_table = m_type.substring(star + 1);
      }
      m_type = m_type.substring(0, star);
    }
    m_extra = chop[3].length() > 0 ? chop[3] : null;
    m_desc = chop[4];
    if (m_min == null) {
      if (chop[1].equals("*")) {
        m_min = 1;
      } else {
        m_min = Math.max(1, Numbers.toInteger(chop[1]));
      }
    }
    if (m_max == null) {
      // "*" and "1E+16" mean unbounded; negative or too-large parsed values also become MAXLEN.
      if (chop[2].equals("*") || chop[2].equals("1E+16")) {
        m_max = MAXLEN;
      } else {
        m_max = Numbers.toInteger(chop[2]);
        if (m_max.intValue() < 0) {
          m_max = MAXLEN;
        } else if (m_max.intValue() > MAXLEN) {
          m_max = MAXLEN;
        }
      }
    }
    // A minimum above the maximum is lowered to it, e.g. min 5 and max 3 give 3 for both.
    if ((m_min != null && m_max != null) && (m_min.intValue() > m_max.intValue())) {
      m_min = m_max;
    }

    m_complex = false;
    m_scale = 0;
    // Numeric types carry their scale after the letter, e.g. "n2" gives 2; a bare "n" keeps 0.
    if ((m_type.charAt(0) == 'n' || m_type.charAt(0) == 'u') && m_type.length() > 1) {
      m_scale = Numbers.toInteger(m_type, 1);
    }

    // Compared by reference, so only the placeholder constant itself skips the table search.
    if (m_table == null && !(this instanceof HL7Runtype) && xeb != EMPTY_XEB) {
      m_table = findTableName();
    }
  }

  /**
   * Tries the segment-position table, then the segment-position-sub table, then a table named by
   * the element code; an IOException skips to the next try, and null means no table.
   */
  private String findTableName() {
    if (m_segment == null)
      return null;

    try {
      if (m_sub == 0 && m_dialectHelper.decodeValue(m_segment, m_pos, "", m_repoConn) != Bag.NO_TABLE_STRING)
        return m_segment + "-" + m_pos;
      if (m_sub != 0 && m_dialectHelper.decodeValue(m_segment, m_pos, m_sub, "", m_repoConn) != Bag.NO_TABLE_STRING)
        return m_segment + "-" + m_pos + "-" + m_sub;
    } catch (IOException e) {
    }

    try {
      if (m_dialectHelper.decodeValue(m_code, "", m_repoConn) == Bag.NO_TABLE_STRING)
        return null;
      return m_code;
    } catch (IOException e) {
    }

    return null;

  }

  /**
   * Counts consecutive composite steps from 1 until the repository returns null, e.g. steps 1 to 4
   * present give an array of 4.
   */
  protected Runtype[] allocateRuntypeArray(String code) {
    int child = 0;
    while (m_repoConn.getCompositeStep(code, child + 1) != null) {
      child++;
    }
    return new Runtype[child];
  }

  protected char isCE(String type) {
    return NOT_CE;
  }

  /**
   * Example: "A|B|~C" puts A and B in the included set and C in the excluded set.
   */
  private void buildSubset(String subsetValues) {
    int count = Str.countChars(subsetValues, '|') + 1;
    m_subset = new SortableSet<String>();
    m_unset = new HashSet<String>();
    String[] chop = Str.split(subsetValues, '|', count);
    for (String element : chop) {
      if (element.startsWith("~")) {
        m_unset.add(element.substring(1));
      } else {
        m_subset.add(element);
      }
    }
  }

  /**
   * Find codelist subset entry that begins at offset. &quot;Unspecified&quot; entry denoted by ""
   * (empty string).
   **/
  public String getCodelistSubsetEntry(StrBuilder buffer, int offset) {
    // Returns the first included value, in set order, that the buffer holds at offset; when one
    // value is a prefix of another, the one met first wins.
    if (m_subset == null || m_subset.size() == 0)
      return null;
    Iterator<String> t = m_subset.iterator();
    while (t.hasNext()) {

      String s = t.next();

      if (buffer.startsWith(s, offset))
        return s;

    }
    return null;
  }

  /**
   * Unlike the other subset queries this does not test for a missing subset, so callers check
   * hasSubset first.
   */
  public boolean isInCodelistSubset(String raw) {
    return m_subset.contains(raw);
  }

  public boolean isInExcludedValues(String raw) {
    if (m_unset == null || m_unset.size() == 0) {
      return false;
    }
    return m_unset.contains(raw);
  }

  public String getSortedCodelistSubset() {
    if (m_subset == null || m_subset.size() == 0)
      return "";
    // Sorts in place, so later iteration sees the sorted order too; e.g. {B, A} gives "A,B".
    m_subset.sort();
    StrBuilder sb = new StrBuilder();
    Iterator<String> t = m_subset.iterator();
    while (t.hasNext()) {

      if (sb.length() > 0) {
        sb.append(',');
      }

      sb.append(t.next());

    }
    return sb.toString();
  }

  /**
   * Same sorted values as getSortedCodelistSubset, but '|'-separated and wrapped, e.g. "(:A|B:)".
   */
  public String getSubsetForSEF() {
    if (m_subset == null || m_subset.size() == 0)
      return "";
    m_subset.sort();
    StrBuilder sb = new StrBuilder();
    sb.append("(:");
    Iterator<String> t = m_subset.iterator();
    boolean firstEntry = true;
    while (t.hasNext()) {
      if (firstEntry) {
        firstEntry = false;
      } else {
        sb.append('|');
      }
      sb.append(t.next());
    }
    sb.append(":)");
    return sb.toString();
  }

  /**
   * Skips the empty "unspecified" entry: first picks the first non-empty value in set order,
   * otherwise Numbers.random draws a rank between 1 and the non-empty count and the walk stops
   * there; a subset holding only "" returns "", an empty or missing one null.
   */
  public String getSampleCodelistSubsetItem(boolean first) {
    int size = m_subset == null ? 0 : m_subset.size();

    if (size > 0 && m_subset.contains("")) {
      if (size == 1)
        return "";
      size--;
    }
    if (size == 0)
      return null;
    int find = first ? 1 : Numbers.random(1, size);
    Iterator<String> t = m_subset.iterator();
    String item = null;

    while (find > 0 && t.hasNext()) {
      item = t.next();
      if (item.length() == 0) {
        continue;
      }
      find--;
    }
    return item;
  }

  /**
   * Returns null rather than an empty iterator when there are no values; the excluded-values
   * iterator below does the same.
   */
  public Iterator<String> getIncludedValuesIterator() {
    if (m_subset == null || m_subset.size() == 0)
      return null;
    return m_subset.iterator();
  }

  public Iterator<String> getExcludedValuesIterator() {
    if (m_unset == null || m_unset.size() == 0)
      return null;
    return m_unset.iterator();
  }

  protected boolean isCM(String type) {
    return false;
  }

  public String table() {
    return m_table;
  }

  public String segment() {
    return m_segment;
  }

  public String code() {
    return m_code;
  }

  /**
   * Deref'rence '#' alias.
   */
  public String desc() {
    return desc(m_suffix);
  }

  /**
   * Deref'rence '#' alias, using the given suffix.
   */
  String desc(int suffix) {
    // Example: "#" with suffix 3 gives "Value3"; with suffix 0 the "#" itself is returned.
    if (m_desc == null || m_desc.length() == 0)
      return "";
    boolean octothorpe = m_desc.length() == 1 && m_desc.charAt(0) == '#';
    if (octothorpe && suffix != 0)
      return "Value" + suffix;
    return m_desc;
  }

  public int getAtCount() {
    return m_atCount;
  }

  public String type() {
    return m_type;
  }

  public boolean isMandatory() {
    return m_mandatory;
  }

  public int repeat() {
    return m_repeat;
  }

  public boolean isComplex() {
    return m_complex;
  }

  public boolean hasCE() {
    return m_hasCE;
  }

  public char ce() {
    return m_ce;
  }

  public boolean cm() {
    return m_cmGrows;
  }

  public boolean isEffectivelyMandatory() {
    // Required ('r') or mandatory ('!') counts, but a not-used ('n') flag overrides both.
    return (m_mandatory || m_usedflag == 'r') && m_usedflag != 'n';
  }

  /**
   * @return minimum element length from the step or the element definition, at least 1
   */
  public int minimum() {
    return m_min;
  }

  /**
   * @return maximum element length from the step or the element definition
   */
  public int maximum() {
    return m_max;
  }

  /**
   * @return decimal scale of numeric types, e.g. 2 for n2
   */
  public int scale() {
    return m_scale;
  }

  public boolean hasSubset() {
    return m_subset != null && m_subset.size() > 0;
  }

  protected boolean canDecode() {
    // Only simple types decode, and only with a code table or a type starting with 'd', 'm' or
    // 't'.
    if (isComplex())
      return false;
    if (table() != null)
      return true;
    switch (type().charAt(0)) {
    case 'd':
    case 'm':
    case 't':
      return true;
    default:
      return false;
    }
  }

  protected int justToEliminateWarning() {
    return m_qua + m_mor;
  }

  @Override
  public int getChildCount() {
    // The flattened view takes precedence over direct children.
    if (m_flattened != null)
      return m_flattened.length;
    if (m_children != null)
      return m_children.length;
    return 0;
  }

  @Override
  public Runtype get(int sub) {
    // 1-based; 0 or a number beyond the count gives null.
    if (sub == 0 || sub > getChildCount())
      return null;
    if (m_flattened != null)
      return m_flattened[sub - 1];
    else
      return m_children[sub - 1];
  }

  public Runtype childWithXmlIndex(int pos) {
    // Searches direct children only, not the flattened view.
    for (Runtype element : m_children) {
      if (element.getXmlIndex() == pos)
        return element;
    }
    return null;
  }

  protected int m_suffix = 0;

  protected void position(int pos, int sub, int tri) {
    // Suffix comes from the deepest nonzero level, e.g. (4, 2, 0) gives 2.
    if (tri > 0)
      m_suffix = tri;
    else if (sub > 0)
      m_suffix = sub;
    else if (pos > 0)
      m_suffix = pos;
    else
      m_suffix = 0;
  }

  @Override
  public String toString() {
    // Builds code=segment.address.qua/mor-desc[type], appending the suffix when the description
    // ends in '#'.
    StrBuilder sb = new StrBuilder();
    sb.append(m_code);
    sb.append('=');
    sb.append(m_segment);
    sb.append('.');
    sb.append(AddressHelper.toString(this));
    sb.append('.');
    sb.append(m_qua);
    sb.append('/');
    sb.append(m_mor);
    sb.append('-');
    sb.append(m_desc);
    if (m_suffix > 0 && m_desc != null && m_desc.endsWith("#"))
      sb.append(m_suffix);
    sb.append('[');
    sb.append(m_type);
    sb.append(']');
    return sb.toString();
  }

  @Override
  public int getPos() {
    return m_pos;
  }

  @Override
  public int getSub() {
    return m_sub;
  }

  @Override
  public int getTri() {
    return m_tri;
  }

  @Override
  public int getRep1() {
    return 1;
  }

  @Override
  public int getRep2() {
    // 1 when the sub level is present, else 0; getRep3 does the same for tri.
    return m_sub > 0 ? 1 : 0;
  }

  @Override
  public int getRep3() {
    return m_tri > 0 ? 1 : 0;
  }

  @Override
  public int[] toArray() {
    return getDialectHelper().createAddress(m_pos, 1, m_sub,  0, m_tri).toArray();
  }

  @Override
  public boolean isDataToken(Token token) {
    throw new UnsupportedOperationException("Runtype.isDataToken");
  }

  @Override
  public void appendBinaryBackmapInfo(StrBuilder buffer) {
    throw new UnsupportedOperationException("Runtype.appendBinaryBackmapInfo");
  }

  @Override
  public int getBinaryBackmapLength() {
    throw new UnsupportedOperationException("Runtype.getBinaryBackmapLength");
  }

  public String composeTag(String segname) {
    // Composes the tag from the given segment name and this element's three levels through the
    // dialect helper.
    return m_dialectHelper.composeName(segname, getPos(), getSub(), getTri());
  }

  public boolean canAutoFill(Dialect dialect) {
    // Delegates to the EDI handler, passing this element's segment.
    return dialect.getEDI().canAutoFill(dialect, m_segment, this);
  }

}
