/*
 * Specializes the X12 dialect for HIPAA input. It follows the interchange and group envelope
 * segments to set up the version information and reload the repository. A BGN seen outside any
 * envelope context can also swap the message definition. Version detection and listing read the
 * XTH-ALL repository table, which holds bare version keys and version.GS01 pair keys. getSchema
 * drives schema and query generation through a freshly configured EDI object, and it reports
 * failures as a returned message instead of throwing.
 */
package com.qualabex.xmlconverter.adapter.edi.x12;

import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.edi.Context;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.Flags;
import com.qualabex.xmlconverter.adapter.edi.MessageDefinition;
import com.qualabex.xmlconverter.adapter.edi.Parser;
import com.qualabex.xmlconverter.adapter.edi.SegWrapper;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.adapter.edi.UnoWriter;
import com.qualabex.xmlconverter.adapter.edi.VersionInfo;
import com.qualabex.xmlconverter.adapter.edi.repos.Repository;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.platform.XWriter2Text;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.FileHelpers;
import com.qualabex.xmlconverter.utilities.StUrl;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class HIPAA extends X12 {

  /**
   * HIPAA dialect name.
   */
  protected static final String HIPAANAME = "HIPAA";

  /**
   * Instantiate a HIPAA parser.
   * @param edi is the top-level EDI object.
   * @param output is the writer for the output.
   * @param parser is the Parser instance.
   * @throws ConverterException (and subclasses) on all errors.
   */
  public HIPAA(EDI edi, UnoWriter output, Parser parser) throws ConverterException {
    super(edi, output, parser);
    ConverterFactory.isAuthorized(1);
    // Both constructors run init, so m_digdeep is false however the dialect is built.
    this.init();
  }

  /**
   * Instantiate a HIPAA dialect without an input.
   * @throws ConverterException (and subclasses) on all errors.
   */
  public HIPAA() throws ConverterException {
    this.init();
  }

  private void init() throws ConverterException {
    m_digdeep = false;
  }

  @Override
  public String getName() {
    return HIPAANAME;
  }

  void setInitialVersion(String hipaa) {}

  /**
   * See whether the input is HIPAA by sniffing the GS01 and GS08 of the first GS segment.
   * If they are both found and the pair is a valid one, then this is HIPAA.
   * @return the HIPAA value, or null if this "isn't".
   * @throws IOException on read-errors.
   */
  public static String sniffHIPAA(EDI edi, Parser parser) throws IOException {
    char sep = edi.getSymbol().charElement();
    String result = null;
    Bag xth = Repository.getVersionedTable("XTH-ALL");
    // The search stops at the first GS, whether or not its pair matches, or as soon as getSegment
    // returns null because the input has ended.
    for (int i = 1; i < 4; i++) { // Only need to examine the first few segments
      SegWrapper gs = parser.getSegment(i);
      if (gs == null) break;
      if (gs.getName().equals("GS")) {
        String gs01 = gs.getBuffer().nth(2, sep, '\uffff');  // GS01
        String gs08 = gs.getBuffer().nth(9, sep, '\uffff');  // GS08
        if (gs01 != null && gs08 != null) {
          // For example, a GS01 of HC and a GS08 of 005010X222A1 are looked up as the key
          // 005010X222A1.HC, and only a hit makes the GS08 the result.
          if (xth.containsKey(gs08 + '.' + gs01)) {
            result = gs08;
          }
        }
        break;
      }
    }
    return result;
  }

  @Override
  protected void deduceContext(Segment sg) throws IOException {
    // The base X12 context handling runs first, so m_context is already settled when the BGN check
    // reads it.
    super.deduceContext(sg);
    // A BGN outside any envelope context may switch the message definition.
    if (this.m_context == Context.NONE) {
      if (sg.name().equals("BGN")) contextBGN(sg);
    }
  }

  @Override
  void contextISA(Segment sg) throws IOException {
    // A second ISA before the current interchange ends reports error 152, but processing still
    // continues with a fresh interchange.
    if (this.inInterchange) {
      this.getEDI().error(152, this.currentSegmentContext());
    }
    this.inInterchange = true;
    this.incrementAllReset();
    X12Version versInfo = (X12Version) this.getVersionInfo();
    versInfo.reset();
    // The hipaa type is "HIPAA" plus the auto-detect setting; isHipaaLoop and contextBGN treat the
    // exact value "HIPAAl" as loop mode.
    versInfo.setHipaaType(HIPAANAME + this.getEDI().getAutoDetectHIPAA());
    String v = sg.getTokenValue(StandardAddress.P12);
    // A forced version replaces the ISA12 value, after first passing through cleanISA12.
    if (this.m_edi.getForcedVersion() != null) {
      v = X12Version.cleanISA12(this.m_edi.getForcedVersion(), 5);
    }
    versInfo.setISAVersion(v);
    // These flags are derived again in contextGS, because the GS08 version replaces the ISA
    // version.
    this.m_usesRepeat = !versInfo.isPreRepeat();
    this.m_longGS04 = versInfo.usesLongGS04();

    resetRepository(versInfo, null);
  }

  @Override
  void contextGS(Segment sg) throws IOException {
    // The cast depends on createVersionInfo returning a HipaaVersion.
    HipaaVersion versInfo = (HipaaVersion) this.getVersionInfo();
    setGroup(sg);
    String rawVersion = sg.getTokenValue(StandardAddress.P8).trim();
    if (this.m_edi.getForcedVersion() != null) {
      rawVersion = this.m_edi.getForcedVersion();
    }
    this.setControllingAgency(sg.getTokenValue(StandardAddress.P7));
    // HipaaVersion.setGSVersion trims the value and keeps its first five characters as the header,
    // so the value must be at least five characters long.
    versInfo.setGSVersion(rawVersion);
    this.m_usesRepeat = !versInfo.isPreRepeat();
    this.m_longGS04 = versInfo.usesLongGS04();
    resetRepository(versInfo, null);
  }

  void contextBGN(final Segment sg) throws IOException {
    HipaaVersion versInfo = (HipaaVersion) getVersionInfo();

    // This applies only to loop-mode HIPAA whose body version begins with 005010X210; other
    // versions keep their message definition.
    if ((versInfo.getIntBodyVersion().startsWith("005010X210")) && (versInfo.getHipaaType().equals("HIPAAl"))) {
      final String value = sg.getTokenValue(StandardAddress.P1);
      String message = null;
      // Only BGN01 values 02 and 11 pick a variant; for example, 11 selects 005010X210-275-11, and
      // any other value changes nothing.
      if ("02".equals(value) || "11".equals(value)) {
        message = "005010X210-275-" + value;
      }
      if (message != null) {
        // The XGB-<message> table holds the replacement MessageDefinition under the key $MD, and
        // swapMessage installs it for the rest of the message.
        Bag bag = Repository.getVersionedTable("XGB-" + message);
        MessageDefinition md = (MessageDefinition) bag.getAsObject("$MD");
        swapMessage(md);
      }
    }
  } 

  @Override
  public String getVersions() {
    Bag xth;
    try {
      xth = Repository.getVersionedTable("XTH-ALL");
    } catch (IOException ioe) {
      // If the repository cannot be read, an empty list is returned instead of an error.
      return "";
    }
    String[] keys = xth.getSortedKeys();
    StrBuilder sb = new StrBuilder();
    for (String v: keys) {
      // Keys containing a dot are the version.GS01 pairs used by sniffHIPAA, so they are skipped;
      // the sorted keys A, A.HC and B give "A,B".
      if (v.indexOf('.') == -1) {
        if (sb.length() > 0) sb.append(',');
        sb.append(v);
      }
    }

    return sb.toString();
  }

  @Override
  public String getMessages(String versions) {
    Bag xth;
    try {
      xth = Repository.getVersionedTable("XTH-ALL");
    } catch (IOException ioe) {
      return "";
    }
    StrBuilder sb = new StrBuilder();
    // Versions are comma-separated and trimmed, and any version missing from the table is skipped.
    String[] vsns = Str.splitTrim(versions, ',');
    for (String vsn: vsns) {
      String v = xth.get(vsn);
      if (v == null) continue;
      // Each table value is a '|'-separated message list; for example, V mapped to "m1|m2" gives
      // the lines "V=m1" and "V=m2".
      String[] msgs = Str.split(v, '|');
      for (String msg: msgs) {
        if (sb.length() > 0) sb.append('\n');
        sb.append(vsn);
        sb.append('=');
        sb.append(msg);
      }
    }

    return sb.toString();
  }

  public static String getSchema(String xsd, String xquery, String sef, int flags, String version, String message) throws IOException {
    EDI edi = new EDI();
    edi.setAdapterParam("dialect", HIPAANAME);
    edi.setAdapterParam("version", version);
    edi.setAdapterParam("message", message);
    if (sef != null && sef.length() > 0) {
      edi.setAdapterParam("user", sef);
    }
    // updateParams is called after all the adapter parameters, including the optional user SEF,
    // have been set.
    edi.updateParams();
    Flags f;

    OutputStream xo = null;
    OutputStream qo = null;
    XWriter xw = null;
    Writer qw = null;
    try {
      f = new Flags(edi);
      f.setFlagsFromStylus(flags);

      try {
        // A null or empty xsd or xquery path leaves its writer null, and that null is what
        // callGenerators receives.
        if (xsd != null && xsd.length() > 0) {
          xo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xsd).getCanonical(), null);
          xw = new XWriter2Text(xo, "UTF-8");
        }
        if (xquery != null && xquery.length() > 0) {
          qo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xquery).getCanonical(), null);
          qw = new OutputStreamWriter(qo, "UTF-8");
        }
        f.getDialect().callGenerators(xw, qw, null, null, f);
      } catch (Exception e) {
        // Any failure returns its message as the result; the empty string at the end means
        // success.
        return e.getMessage();
      }
    } catch (Exception e) {
      return e.getMessage();
    } finally {
      // Only the underlying streams are flushed and closed here, and errors from either step are
      // ignored.
      if (xo != null) {
        try {xo.flush();} catch (IOException e) {}
        try {xo.close();} catch (IOException e) {}
      }
      if (qo != null) {
        try {qo.flush();} catch (IOException e) {}
        try {qo.close();} catch (IOException e) {}
      }
    }
    return "";
  }

  @Override
  public VersionInfo createVersionInfo() {
    // contextGS and contextBGN cast the version info to HipaaVersion, so they rely on this
    // concrete type.
    return new HipaaVersion();
  }

  @Override
  public VersionInfo createSchemaGenVersionInfo(String extVersion, String message, EDI edi) {
    HipaaVersion versInfo = new HipaaVersion();
    versInfo.setExternalVersion(extVersion, message);
    // With a null edi, the hipaa type is left unset, so isHipaaLoop is false for this version
    // info.
    if (edi != null) {
      versInfo.setHipaaType(HIPAANAME + edi.getAutoDetectHIPAA());
    }
    return versInfo;
  }

  @Override
  public HipaaHelper getDialectHelper() {
    return HipaaHelper.getInstance();
  }

  public static boolean isHipaaLoop(VersionInfo v) {
    // This is true only for an X12Version whose type is exactly "HIPAAl", which is the value
    // contextISA sets when the auto-detect suffix is "l".
    return ((v instanceof X12Version) && (HIPAANAME + 'l').equals(((X12Version)v).getHipaaType()));
  }
}
