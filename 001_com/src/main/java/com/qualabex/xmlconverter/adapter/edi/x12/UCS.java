package com.qualabex.xmlconverter.adapter.edi.x12;

import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.edi.Context;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Parser;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.adapter.edi.StandardContext;
import com.qualabex.xmlconverter.adapter.edi.StandardSegment;
import com.qualabex.xmlconverter.adapter.edi.Symbol;
import com.qualabex.xmlconverter.adapter.edi.UnoBuffer;
import com.qualabex.xmlconverter.adapter.edi.UnoWriter;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.Segment;
import com.qualabex.xmlconverter.utilities.Str;

import java.io.IOException;
import java.util.Map;

public class UCS extends X12 {

  /**
   * UCS dialect name.
   */
  protected static final String UCSNAME = "UCS";
  
  /**
   * Instantiate a UCS parser.
   * @param edi is the top-level EDI object.
   * @param output is the writer for the output.
   * @param parser is the Parser instance.
   * @throws ConverterException (and subclasses) on all errors.
   */
  public UCS(EDI edi, UnoWriter output, Parser parser) throws ConverterException {
    super(edi, output, parser);
    ConverterFactory.isAuthorized(1);
    this.init();
  }

  /**
   * Instantiate a UCS dialect without an input.
   * @throws ConverterException (and subclasses) on all errors.
   */
  public UCS() throws ConverterException {
    this.init();
  }

  private void init() throws ConverterException {
    // These match the DXS and DXE interchange segments registered in getContextSegments.
    m_isa = "DXS";
    m_iea = "DXE";
  }

  @Override
  public String getName() {
    return UCSNAME;
  }

  @Override
  public Map<Context, Segment> getContextSegments() {
    Map<Context, Segment> map = super.getContextSegments();
    // Replaces the base START_INTERCHANGE and END_INTERCHANGE entries; other contexts stay as
    // inherited.
    map.put(Context.START_INTERCHANGE, new Segment(this, "DXS", "DEX/UCS Application Header", true, 1));
    map.put(Context.END_INTERCHANGE, new Segment(this, "DXE", "DEX/UCS Application Trailer", true, 1));
    return map;
  }

  /**
   * Sniff then configure the delimiters from a DXS segment.
   * @param unoBuffer is the unsolicited buffer.
   * @param inLoc is the input location for the start.
   * @param edi is the top-level EDI object.
   * @param segnum is the segment-number (for error reporting).
   * @throws IOException if the buffer cannot be read.
   */
  static void sniffDXS(UnoBuffer unoBuffer, int inLoc, EDI edi, int segnum) throws IOException {
    // Reads a fixed 106-character window. On a short read error 99 is reported, but the separators
    // are still set from the buffer.
    final char[] isa = new char[106];
    if (unoBuffer.peek(isa, inLoc) == -1) {
      edi.error(99, new EDIContext("DXS", null, segnum), "DXS");
    }
    inLoc += isa.length;
    Symbol symbol = edi.getSymbol();
    // The element separator is the character right after "DXS". Component '^' and segment '~' are
    // fixed, not read from input.
    symbol.setElement(isa[3], 3);
    symbol.setComponent('^', 1);
    symbol.setSegment('~', 1);
    symbol.offRelease(4);
  }

  /**
   * ISA vs. DXS mode.
   * <br>'d' means Dex/Ucs mode.
   * <br>'i' means x12 mode.
   * <br>anything else means "not yet known".
   */
  private char m_modeIsaDxs = ' ';

  @Override
  protected void deduceContext(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
    // Reset first so a segment that matches no branch leaves the context at NONE.
    this.m_context = Context.NONE;
    // After a DXS, ISA, GS, GE and IEA are ignored until DXE; after an ISA, DXS and DXE are
    // ignored until IEA. ST and SE are accepted in either mode.
    if (this.m_modeIsaDxs != 'd' && sg.name().equals("ISA")) {
      contextISA(sg);
      this.m_context = Context.START_INTERCHANGE;
      this.m_modeIsaDxs = 'i';
    } else if (this.m_modeIsaDxs != 'i' && sg.name().equals("DXS")) {
      this.contextDXS(sg);
      this.m_context = Context.START_INTERCHANGE;
      this.m_modeIsaDxs = 'd';
    } else if (this.m_modeIsaDxs != 'd' && sg.name().equals("GS")) {
      this.contextGS(sg);
      this.m_context = Context.START_GROUP;
    } else if (sg.name().equals("ST")) {
      this.contextST(sg);
      this.m_context = Context.START_MESSAGE;
    } else if (sg.name().equals("SE")) {
      this.contextSE(sg);
      this.m_context = Context.END_MESSAGE;
    } else if (this.m_modeIsaDxs != 'd' && sg.name().equals("GE")) {
      this.contextGE(sg);
      this.m_context = Context.END_GROUP;
    } else if (this.m_modeIsaDxs != 'i' && sg.name().equals("DXE")) {
      contextDXE(sg);
      this.m_context = Context.END_INTERCHANGE;
      // Clearing the mode lets the next interchange be either kind.
      this.m_modeIsaDxs = ' ';
    } else if (this.m_modeIsaDxs != 'd' && sg.name().equals("IEA")) {
      contextIEA(sg);
      this.m_context = Context.END_INTERCHANGE;
      this.m_modeIsaDxs = ' ';
    }
  }

  void contextDXS(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
    this.incrementAllReset();
    setControllingAgency(null);
    // The version comes from DXS03 with whitespace trimmed.
    final String version = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P3));
    ((X12Version)this.getVersionInfo()).setInternalVersion(version);
    // The repository connection is cleared only when the key reports a changed version.
    if (this.getRepositoryKey().setVersionInfo(this.getVersionInfo())) {
      this.clearRepositoryConnection();
    }
    this.loadSegments();
    this.loadComposites();
    this.loadElements();
    this.setCodeListVersion(version);
    this.setMessageRelease(version);
    this.m_autofiller.loadAccumulators("XHB", version, "CTT");
  }

  @Override
  void contextGS(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
    X12Version versInfo = (X12Version) this.getVersionInfo();
    setGroup(sg);
    this.setControllingAgency(sg.getTokenValue(new StandardAddress(7)));
    String rawVersion = sg.getTokenValue(StandardAddress.P8);
    versInfo.setGSVersion(rawVersion);
    // A non-null result means the GS08 version was replaced by a supported one, and warning 66
    // reports both values.
    String bestVersion = versInfo.checkPre3030();
    if (bestVersion != null) {
      this.m_edi.warning(66, new StandardContext((StandardSegment)sg, new StandardAddress(8)), this.getName(), rawVersion, bestVersion);
      versInfo.setGSVersion(bestVersion);
    }
    this.m_usesRepeat = !versInfo.isPreRepeat();
    this.m_longGS04 = versInfo.usesLongGS04();

    resetRepository(versInfo, null);
    // Accumulators are reloaded with the version GS settled on, which may differ from the one set
    // by DXS.
    this.m_autofiller.loadAccumulators("XHB", versInfo.getInternalVersion(), "CTT");
  }

  void contextDXE(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
  }

  @Override
  public String getVersions() {
    // A single version: "004010UCS".
    return "004010" + UCSNAME;
  }

  @Override
  public String getMessages(String versions) {
    // Fixed list of the supported messages
    return "004010UCS=894=Delivery/Return Base Record\n004010UCS=895=Delivery/Return Acknowledgment & Adjustment";
  }

  @Override
  public UCSHelper getDialectHelper() {
    return UCSHelper.getInstance();
  }
}
