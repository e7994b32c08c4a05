package com.qualabex.xmlconverter.adapter;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.ConverterListener;
import com.qualabex.xmlconverter.adapter.edi.EDIConverterListener;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.interfaces.ExceptionManager;
import com.qualabex.xmlconverter.interfaces.IContextProvider;
import com.qualabex.xmlconverter.interfaces.IConversionController;
import com.qualabex.xmlconverter.interfaces.IConversionControllerNotifier;
import com.qualabex.xmlconverter.interfaces.IDispatchable;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.meta.URIProperties;
import com.qualabex.xmlconverter.meta.URIPropertyMap;
import com.qualabex.xmlconverter.platform.Smart;
import com.qualabex.xmlconverter.platform.XNameTable;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.stream.StreamSource;

/**
 * Handles the basic functions of an adapter, namely a datatype converter.
 */
public abstract class AdapterBase
    implements IDispatchable, IConversionControllerNotifier, ExceptionManager {

  public static final String XML_SCHEMA_PREFIX = "xs";

  /**
   * Returns the dialects supported by this adapter.
   *
   * @return null by default
   */
  public String getDialects() {
    return null;
  }

  /**
   * Set the configuration as part of the init process so that the configuration
   * is available in all methods.
   *
   * @param configuration
   *          The configuration to use
   */
  public final void setConfiguration(Configuration configuration) {
    m_configuration = configuration;
  }

  /**
   * Return the configuration set during the init process.
   *
   * @return The configuration for the conversion.
   */
  protected Configuration getConfiguration() {
    return m_configuration;
  }

  /**
   * Returns true if debugging is on
   *
   * @return true of debugging is on, false otherwise
   */
  public boolean getDebug() {
    // False when no configuration has been set yet.
    return m_configuration != null && m_configuration.getDebugMode();
  }

  /**
   * Set the SmartSource desired as the data source for the conversion.
   *
   * @param source data source
   */
  public final void setSource(Smart.SmartSource source) {
    m_source = source;
  }

  /**
   * Get the SmartSource for this adapter if it is set.
   *
   * @return source data source
   */
  protected Smart.SmartSource getSource() {
    return m_source;
  }

  /**
   * Set the SmartResult receiver of the conversion.
   *
   * @param result SmartResult
   */
  public final void setResult(Smart.SmartResult result) {
    m_result = result;
  }

  /**
   * Get the destination SmartResult of the conversion.
   *
   * @return SmartResult
   */
  protected Smart.SmartResult getResult() {
    return m_result;
  }

  /**
   * Set the XWriter directly.
   *
   * @param xw XWriter receiver of the conversion
   */
  public void setXWriter(XWriter xw) {
    m_xWriter = xw;
  }

  /**
   * Return the XWriter to where the adapter writes to.
   *
   * @return xw XWriter receiver of the conversion.
   */
  protected XWriter getXWriter() {
    return m_xWriter;
  }

  // These methods are used to define new adapters.

  /**
   * Returns the encoding of the Adapter input if appropriate
   *
   * @return Encoding name, or null if encoding not applicable
   */
  public abstract String getNativeEncodingString();

  /**
   * Return true if the getSourceAsCharacterStream
   * method will succeed, based on attributes of the source.
   * @return Returns true if the getSourceAsCharacterStream method will succeed
   */
  public boolean isSourceACharacterStream() {
    // Throws if called before setSource.
    return getSource().isCharOnly();
  }

  /**
   * Return true if the getResultAsCharacterStream
   * method will succeed, based on attributes of the result.
   * @return Returns true if the getResultAsCharacterStream method will succeed
   */
  public boolean isResultACharacterStream() {
    return getResult().isCharOnly();
  }

  /**
   * Get the source that is set on this adapter.  This call will succeed only if
   * isSourceACharacterStream() is true.   This method returns a Reader
   * instead of a Stream since composite source types usually require a
   * Reader.
   * <p>
   * Note this method assumes encoding name from getNativeEncodingString()
   *
   * @return Reader Source of input data
   * @throws IOException Throws an IOException if null source
   */
  public BufferedReader getSourceAsCharacterStream() throws IOException {
    return getSourceAsCharacterStream(getNativeEncodingString());
  }

  /**
   * Get the source that is set on this adapter.  This call will succeed only if
   * isSourceACharacterStream() is true.   This method returns a Reader
   * instead of a Stream since composite source types usually require a
   * Reader.
   *
   * @param defaultEncoding a String that represents the default Java encoding
   *       to be used in case not specified as input properties.
   * @return Reader Source of input data
   * @throws IOException Throws an IOException if null source
   */
  public BufferedReader getSourceAsCharacterStream(String defaultEncoding) throws IOException {
    // The cast means this works only with a pull-stream source. The reader is wrapped only when it
    // is not buffered already, to avoid a second layer of buffering.
    Reader reader =
      ((Smart.SmartPullStreamSource)getSource()).
        getCharacterStream(getAdapterParam("encoding"), defaultEncoding);
    if (reader instanceof BufferedReader) {
        return (BufferedReader) reader;
    }
    return new BufferedReader(reader);
  }

  /**
   * Get the source as a byte stream.
   * @throws IOException If the stream can not be obtained
   * @return InputStream Source stream
   */
  public InputStream getSourceAsByteStream() throws ConverterException, IOException {
    return ((Smart.SmartPullStreamSource)getSource()).getByteStream();
  }

  /**
   * Get the result that is set on this adapter.  This call will succeed only if
   * isResultACharacterStream() is true.
   * <p>
   * Note this method assumes encoding name from getNativeEncodingString().
   *
   * @return Writer Result of input data
   * @throws IOException Throws an IOException if null result
   */
  public BufferedWriter getResultAsCharacterStream() throws IOException {
    return getResultAsCharacterStream(getNativeEncodingString());
  }

  /**
   * Get the Writer set on this adapter.  This call will succeed only if
   * <code>isResultACharacterStream()</code> is true.
   *
   * @param defaultEncoding a String that represents the default Java encoding
   *  to be used in case not specified as input properties.
   * @return Writer Result of input data
   * @throws IOException Throws an IOException if null result
   */
  public BufferedWriter getResultAsCharacterStream(String defaultEncoding) throws IOException {
    // Same rule as the source side: needs a stream result, and wrapping is skipped for a writer
    // that is already buffered.
    Writer writer =
      ((Smart.SmartStreamResult)getResult()).
        getCharacterStream(getAdapterParam("encoding"), defaultEncoding);
    if (writer instanceof BufferedWriter) {
        return (BufferedWriter) writer;
    }
    return new BufferedWriter(writer);
  }

  /**
   * Get the result as a byte stream.
   *
   * @return OutputStream Result stream
   */
  protected OutputStream getResultAsByteStream() throws ConverterException {
    return ((Smart.SmartStreamResult)getResult()).getByteStream();
  }

  /**
   * Return the first character of s in lowercase if it is one of keys,
   * otherwise the first character of keys.
   */
  protected static char oneChar(String s, String keys) {
    // keys must be non-empty, or charAt(0) throws. Only the lowercased first character is matched,
    // so keys should be lowercase. With keys "yn", "Yes" gives 'y', "no" gives 'n', and "maybe" or
    // "" gives 'y'.
    if (Is.isEmpty(s)) {
      return keys.charAt(0);
    }
    char ch = Character.toLowerCase(s.charAt(0));
    if (keys.indexOf(ch) > -1) {
      return ch;
    }
    return keys.charAt(0);
  }

  /**
   * Returns true if the Source must be binary.
   *
   * @return True if we require a binary source.
   */
  public boolean requiresBinarySource() {
    return false;
  }

  /**
   * Returns true if the Result must to be binary.
   *
   * @return true if the Result is required to be binary.
   */
  public boolean requiresBinaryResult() {
    return false;
  }

  /**
   * Returns true if a source is required to write the XML Schema.
   *
   * @return True if we require a Source to write the Schema
   */
  public boolean requiresSourceForSchema() {
    return true;
  }
  /**
   * Can this adapter convert its input to XML.
   * @return True by default
   */
  public boolean canToXml() {
    return true;
  }

  /**
   * Can this adapter convert from XML.
   * @return True by default
   */
  public boolean canFromXml() {
    return true;
  }

  /**
   * Can my conversion output generate an XML Schema file
   * @return false by default
   */
  public boolean canToXsd() {
    return false;
  }

  /**
   * Can my conversion output be XQuery
   * @return false by default
   */
  public boolean canToXQuery() {
    return false;
  }

  /**
   * Can my conversion output be XHTML
   * @return false by default
   */
  public boolean canToXHTML() {
    return false;
  }
  /**
   * Can my conversion output be Sample XML
   * @return false by default
   */
  public boolean canToSample() {
    return false;
  }

  /**
   * Can my conversion output generate an XML data file given the
   * Source type.
   * @return true if this source works fine, else false; the reason is
   * given by getCanToXmlMsg.
   * @param source The source of the input to the adapter.
   */
  public boolean canToXml(Smart.SmartSource source) {
    // Each false return here matches one of the two messages in getCanToXmlMsg.
    if (source.isXmlOnly()) {
      return false;
    }
// A character-only source can not be used if this adapter requires a binary source
    if (requiresBinarySource() && source.isCharOnly()) {
      return false;
    }
    return true;
  }

  /**
   * Provide an appropriate message why the input source can not output a form XML.
   * @param source The source of the input to the adapter.
   */
  public String getCanToXmlMsg(Smart.SmartSource source) {
    if (source.isXmlOnly()) {
      return Translate.format("fs.base!12", source.getUserSourceName());
    }
    return Translate.format("fs.base!13", source.getUserSourceName(), getUrlName());
  }

  /**
   * Can this converter produce target format from an XML data file given the
   * Result type.
   * @return true if this result works fine, else false; the reason is
   * given by getCanFromXmlMsg.
   * @param result The result of the adapter.
   */
  public boolean canFromXml(Smart.SmartResult result) {
    if (result.isXmlOnly()) {
      return false;
    }
// A character-only result can not be used if this adapter requires a binary result
    if (requiresBinaryResult() && result.isCharOnly()) {
      return false;
    }
    return true;
  }
  /**
   * Provide appropriate message why the output result can not input from XML.
   * @param result The result of the adapter.
   */
  public String getCanFromXmlMsg(Smart.SmartResult result) {
    if (result.isXmlOnly()) {
      return Translate.format("fs.base!14", result.getUserResultName());
    }
    return Translate.format("fs.base!15", result.getUserResultName(), getUrlName());
  }

  /**
   * Can my conversion output generate an XML Schema file given the
   * Source type.
   * If the source is not one that this adapter can convert to XML schema,
   * then an informative error message is provided.
   * @return Returns null to indicate that this source works fine, else an
   * error message.
   * @param source The source of the input to the adapter.
   */
  public final String canToXsd(Smart.SmartSource source) {
    boolean requiresSource = requiresSourceForSchema();
    // Returns null when the source is acceptable and a message otherwise. A null source is
    // rejected only if the adapter needs one for the schema.
    if (requiresSource && source.isNull() ) {
      return Translate.format("fs.base!16", getUrlName());
    }
    if (source.isXmlOnly()) {
      return Translate.format("fs.base!12", source.getUserSourceName());
    }
    return null;
  }

  /**
   * Validate the URI parameters for the adapter.
   * This is a convenient way to do basic validation.
   * @throws ConverterException if a required parameter is missing or an invalid value has been specified.
   */
  public void validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE pvt) throws ConverterException {
    if (m_adapterParams != null) {
      m_adapterParams.validate(this, null, pvt);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void initToXml() throws Exception {
    // Parameters are validated before the busy check and before the flags are set, so a bad
    // parameter leaves the instance usable. Once the flags are set, a failure in the subclass init
    // still leaves the instance marked busy.
    validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.TO_XML);
    twice();
    checkSourceAndResult(false, "XML");
    m_xWriter.indent(m_indented, 1, '\t', getEndOfLine());
    m_from = false;
    m_to = true;
    // The name table and the indentation must be on the writer before the subclass init, because
    // that init may start writing.
    m_xWriter.nametable(getNameTable());
    initToXml(m_xWriter);
  }

  /**
   * {@inheritDoc}
   */
  public void initToXsd() throws Exception {
    validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.XSD);
    twice();
    checkSourceAndResult(false, "XML Schema");
    m_xWriter.indent(m_indented, 1, '\t', getEndOfLine());
    m_from = false;
    m_to = true;
    m_xWriter.nametable(getNameTable());
    initToXsd(m_xWriter, null, null, null);
  }

  /**
   * {@inheritDoc}
   */
  public void initToXquery() throws Exception {
    validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.XQUERY);
    twice();
    // XQuery is written as text to the result stream, not through the XWriter, so the result is
    // checked here and no indentation is applied.
    checkSourceAndResult(true, "XQuery");
    m_from = false;
    m_to = true;
    // In the XQuery case, the XQuery is written to the result stream
    initToXsd(null, getResultAsCharacterStream(), null, null);
  }

  /**
   * {@inheritDoc}
   */
  public void initToXhtml() throws Exception {
    validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.XHTML);
    twice();
    checkSourceAndResult(false, "XHTML");
    m_xWriter.indent(m_indented, 1, '\t', getEndOfLine());
    m_from = false;
    m_to = true;
    // In the XHTML case, the generated XHTML is written into the handler.
    initToXsd(null, null, m_xWriter, null);
  }

  /**
   * {@inheritDoc}
   */
  public void initToSample() throws Exception {
    validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.SAMPLE);
    twice();
    checkSourceAndResult(false, "Sample XML");
    m_xWriter.indent(m_indented, 1, '\t', getEndOfLine());
    m_from = false;
    m_to = true;
    // In the sample case, the generated sample XML is written into the handler.
    initToXsd(null, null, null, m_xWriter);
  }

  /**
   * {@inheritDoc}
   */
  public void initToModel() throws Exception {
    // The model case needs no source or result, so checkSourceAndResult is not called.
    validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.MODEL);
    twice();
    m_from = false;
    m_to = true;
    // In the model case, no writer is passed.
    initToXsd(null, null, null, null);
  }

  /**
   * {@inheritDoc}
   */
  public void runToEnd() throws Exception {
    // Depends on a subclass next(); the base next() throws at once.
    while(this.next()) {
      // intentionally empty.
    }
  }

  /**
   * Set up any necessary streams and other data for the generation of an XML data file.
   * This is an optional initialization method to get set up and errors thrown before we
   * start to write output into the specified format.  This is handy when you want to make
   * sure you can set up your output stream.
   * The next() method does the actual generation of the XML data.
   *
   * @param xw If non null, this is the data handler the adapter calls.
   * @throws InternalConverterError if the conversion is not supported.
   */
  protected void initToXml(XWriter xw) throws InternalConverterError, IOException, Exception {
    throw new InternalConverterError(Translate.format("convImpl.Unsupport1ToXml", getUrlName()));
  }

  /**
   * Set up any necessary streams and other data for the generation of an XML Schema,
   * XQuery, XHTML, sample XML or model.
   *
   * @param xw If non null, this is the writer for the XML Schema
   * @param qw If non null, this is the writer for the XQuery
   * @param hw If non null, this is the writer for the XHTML
   * @param sw If non null, this is the writer for the sample XML
   * @throws InternalConverterError if the conversion is not supported.
   */
  protected void initToXsd(XWriter xw, Writer qw, XWriter hw, XWriter sw) throws InternalConverterError, IOException, Exception {
    throw new InternalConverterError(Translate.format("convImpl.SchemaAPI", getUrlName()));
  }

  /**
   * Advances at least one Tag of the input.  Since some non-xml documents
   * have only one tag that contains an entire document, as is the case
   * in .fw, .csv (w/o newline.) and other non-hiearchical documents, the
   * concept of a tag is somewhat arbitrary.
   * <p>
   * The method initToXml(XWriter xw) needs to be called first, and then this
   * method is invoked until it returns false.
   */
  public boolean next() throws Exception{
    throw new InternalConverterError(Translate.format("convImpl.Unsupport1ToXml", getUrlName()));
  }

  /**
   * Returns an XHandler to which XML events are sent.
   * The XML events are delivered to you and you write them out in your
   * preferred format.
   */
  public final XHandler getXHandler() throws IOException {
    // Validation and the busy check happen before the handler is created, so an instance that
    // already ran a conversion refuses to hand out a handler.
    validateAdapterParams(URIPropertyMap.PARAMETER_VALIDATION_TYPE.FROM_XML);
    twice();
    m_from = true;
    m_to = false;
    return getXHandlerImpl();
  }

  /**
   * Returns an XHandler to which XML events are sent.
   * The XML events are delivered to you and you write them out in your
   * preferred format.
   * @throws InternalConverterError if the conversion is not supported.
   */
  protected XHandler getXHandlerImpl() throws IOException {
    throw new InternalConverterError(Translate.format("convImpl.Unsupport1FromXml", getUrlName()));
  }

  /**
   * Do not allow it to be used for 2 different conversions at the same time.
   */
  private void twice() throws InternalConverterError {
    // m_to is private and nothing in this class clears it, so after any to-direction init every
    // later init or getXHandler call on this instance fails. m_from is cleared only by
    // onInputFinished.
    if (m_to == true) {
      throw new InternalConverterError(Translate.format("fs.base!8"));
    }
    if (m_from == true) {
      throw new InternalConverterError(Translate.format("fs.base!9"));
    }
  }

  private void checkSourceAndResult(boolean query, String msg) throws InternalConverterError {
    if (getSource() == null) {
      throw new InternalConverterError(Translate.format("fs.base!6", msg));
    }

    // Query output goes to the result stream; every other output goes through the XWriter.
    if ((query ? getResult() : getXWriter()) == null) {
      throw new InternalConverterError(Translate.format("fs.base!7", msg));
    }
  }

  /** State used to indicate forward conversion */
  private boolean m_to = false;
  /** indicate reverse conversion */
  private boolean m_from = false;

  /**
   * Should indicate that the input stream has been exhausted.
   */
  protected void onInputFinished()  throws IOException {
    m_from = false;
    if (m_conversionController != null) {
      // The field is cleared before the callback, so a conversionFinished that calls back into
      // onInputFinished does not notify again. Each controller set is notified at most once.
      IConversionController temp = m_conversionController;
      m_conversionController = null; // Null this to prevent recursion
      temp.conversionFinished(this);
    }
  }

  /**
   * Sets a conversion controller for this conversion.  You can get
   * notification of a finished conversion using this controller.
   *
   * @param conversionController
   */
  public void setConversionController(IConversionController conversionController) {
    m_conversionController = conversionController;
  }

  /**
   * Notification of a problem during the conversion.
   */
  public void cancel(Exception exception) {
    // Implementation not required
  }

  private IConversionController m_conversionController;
  private Configuration m_configuration;

  protected Smart.SmartSource m_source;
  protected Smart.SmartResult m_result;
  private XWriter m_xWriter;

  private boolean m_bom = true;
  /**
   * Should the BOMs be written if supported
   * @return m_bom
   */
  public final boolean getBOM() {
      return m_bom;
  }
  /**
   * Should the BOMs be written if supported.
   *
   * @param bom
   */
  public final void setBOM(boolean bom) {
      m_bom = bom;
  }

  private boolean m_indented = true;
  /**
   * Should the XML be written with whitespace in it
   * @return true if the XML file should be indented.
   */
  public final boolean getIndented() {
      return m_indented;
  }
  /**
   * Should the XML be written with whitespace in it
   * @param indented true if the XML file should have whitespace and end of line in it.
   */
  public final void setIndented(boolean indented) {
      m_indented = indented;
  }

  /**
   * Register the scheme name associated with this adapter
   * @return the scheme name for this adapter
   */
  public abstract String getUrlName();

  /**
   * Provides a description of this adapter.
   * @return a short description.
   */
  public abstract String getDescription();

  /**
   * Provides a list of extensions that cause this adapter to be used by default.
   * @return a semicolon-delimited list of extension including the period (eg. ".txt").
   */
  public abstract String getExtensions();

  /**
   * Specifies the file extension for the configuration file used for this adapter, if the adapter
   * supports one.
   * @return null by default.
   */
  public String getConfigFileExtension() {
    return null;
  }

  private StreamSource m_configSource = null;
  /**
   * Return the configuration stream source used to initialize this Adapter.
   * @return the configuration stream source, or null if not set
   */
  public final StreamSource getConfigSource() {
    return m_configSource;
  }
  /**
   * Set the configuration stream source that defines the configuration for this adapter.
   * @param name The name used for printing error messages.
   * @param config
   */
  public final void setConfigSource(String name, InputStream config) {
    // An empty name is treated like null, so the StreamSource gets no system id.
    if (name != null && name.length() != 0) {
      m_configSource = new StreamSource(config, name );
    } else {
      m_configSource = new StreamSource(config);
    }
  }
  public final void setConfigSource(StreamSource config) {
    m_configSource = config;
  }

  /**
   * Set the URI Query String associated with the adapter.
   * This is used by adapters that do not need any configuration file but can be initialized through
   * a query string.
   * @param list A String in the form of ( name=value[&...] )
   */
  public final void setConfigUrl(String list) {
    m_adapterParams = parseConfig(this, list);
  }

  /**
   * Add the parameters of a URI Query String to the adapter; parameters already
   * set take precedence over those in the list.
   * @param list A String in the form of ( name=value[&...] )
   */
  public final void prependConfigUrl(String list) {
    // Existing parameters overwrite the parsed ones. With newline=crlf already set,
    // "newline=lf&x=1" gives newline=crlf and x=1.
    URIProperties parms = parseConfig(this, list);
    if (m_adapterParams != null) {
      parms.putAll(m_adapterParams);
    }
    m_adapterParams = parms;
  }

  public static final URIProperties parseConfig(AdapterBase converter, String list) {
    URIProperties p = new URIProperties();
    p.loadFromURIString(list);
    return p;
  }

  private URIProperties m_adapterParams = null;

  /**
   * Returns the pairs of parameters associated with this adapter
   * @return URI properties string
   */
  public String getParametersString() {
    return URIPropertyMap.getProtocolURIPropertiesString(getUrlName());
  }

  public final String getEndOfLine() {
    // The cached end-of-line string is rebuilt when the "newline" parameter differs from the one
    // it was computed from.
    if (m_endOfLine == null || m_newLineName != getAdapterParam("newline")) {
      m_newLineName = getAdapterParam("newline");
      // Lazily initialize
      m_endOfLine = CharHelpers.getEndOfLine(m_newLineName);
    }
    return m_endOfLine;
  }
  private String m_endOfLine;
  private String m_newLineName;

  /**
   * Find a named value in the Uri Property List.
   * @param name
   * @return the value of the parameter
   */
  public final String getAdapterParam(String name) {
    if (m_adapterParams == null) {
      return null;
    }
    return m_adapterParams.get(name);
  }

  /**
   * Set an adapter parameter.
   * @param name
   * @param value
   */
  public final void setAdapterParam(String name, String value) {
    // A null name is ignored, and a null value removes the parameter.
    if (name == null) {
      return;
    }
    if (m_adapterParams == null) {
      m_adapterParams = new URIProperties();
    }
    if (value == null) {
      m_adapterParams.remove(name);
    } else {
      m_adapterParams.put(name,value);
    }
  }

  /**
   * Returns true if one or more adapter parameters is set.
   * @return true if one or more adapter parameters is set.
   */
  public boolean hasAdapterParams() {
    return m_adapterParams != null && m_adapterParams.size() > 0;
  }

  /**
   * Returns a string representation of the adapter parameters.
   * @return String
   */
  public String getAdapterParams() {
    return m_adapterParams == null ? null : m_adapterParams.toString();
  }

  /** Name table built from the reserved words parameter */
  private XNameTable m_nametable = null;

  /** Returns the name table, created on first use from the "reserved" parameter. */
  public XNameTable getNameTable() {
    // Built once; changes to "reserved" after the first call do not reach the table already given
    // to a writer.
    if (m_nametable == null) {
      m_nametable = new XNameTable(getAdapterParam("reserved"));
    }
    return m_nametable;
  }

  //
  // Logging Support
  //

  /** True if error logging is enabled */
  private static boolean s_doLogging = false;
  private static boolean s_errorLoggerInitialized = false;

  /**
   * The decision is made once per class loader. Logging is on only if a level was set on this
   * logger itself, since getLevel is null when the level is inherited.
   */
  private static synchronized boolean doErrorLogging() {
     if (!s_errorLoggerInitialized) {
       s_errorLoggerInitialized = true;
       s_logger = Logger.getLogger("com.ellefen.xmlconverter");
       s_doLogging = s_logger.getLevel() != null;
     }
     return s_doLogging;
  }
  private static Logger s_logger;

  //
  // Error Handling
  //
 private ConverterListener m_listener = null;

  public void setConverterListener(ConverterListener l) {
      m_listener = l;
  }

  /** Opportunity to provide location context for errors */
  IContextProvider m_contextProvider;
  Stack<IContextProvider> m_contextProviderStack;

  public void warning(int errno, Throwable cause, ConverterContext context, String... errs) throws ConverterException {
    if (m_ignoreError == null) {
      parseIgnoreUriProperty();
    }
    // Only the low 10 bits of errno index the ignore table, so 1500 is looked up as 1500 & 1023 =
    // 476. The table is built from the "ignore" parameter on the first warning or error only, so
    // later changes to that parameter are not seen unless m_ignoreError is set back to null.
    if (m_ignoreError.length > (errno & 1023)
            && m_ignoreError[(errno & 1023)]) {
      return;
    }
    if (context == null) {
      context = getContext();
    }
    ConverterException ce = errorBuilder(errno, context, 'W', cause, errs);
    warning(ce);
    return;
  }

  @Override
  public void warning(int errno, ConverterContext context, String... errs) throws ConverterException {
    warning(errno, null, context, errs);
  }

  public void error(int errno, Throwable cause, ConverterContext context, String... errs) throws ConverterException {
    if (m_ignoreError == null) {
      parseIgnoreUriProperty();
    }
    // Same masked lookup as in warning. Ignored errors return before any context is fetched or
    // exception built.
    if (m_ignoreError.length > (errno & 1023)
            && m_ignoreError[(errno & 1023)]) {
      return;
    }
    if (context == null) {
      context = getContext();
    }
    ConverterException ce = errorBuilder(errno, context, 'E', cause, errs);
    error(ce);
    return;
  }

  @Override
  public void error(int errno, ConverterContext context, String... errs) throws ConverterException {
    error(errno, null, context, errs);
  }

  /**
   * Fatal errors skip the ignore table, so "ignore" can never suppress them.
   */
  public void fatal(int errno, Throwable cause, ConverterContext context, String... errs) throws ConverterException {
    if (context == null) {
      context = getContext();
    }
    ConverterException ce = errorBuilder(errno, context, 'F', cause, errs);
    fatal(ce);
    return;
  }

  @Override
  public void fatal(int errno, ConverterContext context, String... errs) throws ConverterException {
    fatal(errno, null, context, errs);
  }

  @Override
  public void setContextProvider(IContextProvider provider) {
    // The replaced provider is pushed so that resetContextProvider can bring it back. A null
    // current provider is not pushed.
    if (m_contextProvider != null) {
      if (m_contextProviderStack == null) {
        m_contextProviderStack = new Stack<>();
      }
      m_contextProviderStack.push(m_contextProvider);
    }
    m_contextProvider = provider;
  }

  /**
   * Permit context to be reset after an error.
   */
  @Override
  public void resetContextProvider() {
    // With nothing stacked the provider becomes null rather than staying as it is.
    if (m_contextProviderStack != null && !m_contextProviderStack.isEmpty()) {
      m_contextProvider = m_contextProviderStack.pop();
    } else {
      m_contextProvider = null;
    }
  }

  @Override
  public ConverterContext getContext() {
    // Subclasses override this to supply location info. The base returns null, so errors built
    // here carry no context.
    return null;
  }

  /**
   * Builds a ConverterException whose message is looked up from the error
   * number, followed by the context information if any.
   */
  @Override
  public ConverterException errorBuilder(int errno, ConverterContext context, char level, Throwable cause, String... errs) {

    final String eol = System.getProperty("line.separator");
    // The error code combines the level letter with the full errno, not the masked value used by
    // the ignore table. The same errno selects the message key.
    String e = "DDX" + level + Numbers.toString(errno, 10, 4);
    StrBuilder sb = new StrBuilder('['+e+"] ");
    sb.append(Translate.format("edi.error." + errno, errs)).append(eol);
// This is a convenient way of adding line numbers to errors.
    if (context != null) {
      context.formatErrorMessage(sb);
    }
    ConverterException ce = new ConverterException(sb.toString(), cause);
    ce.setErrorCode(e);
    return ce;
  }

  protected boolean[] m_ignoreError = null;
  /**
   * Builds the ignore table from "ignore", a comma-separated list of error numbers. Numbers that
   * are not greater than zero are skipped. The table grows to the number plus 10, so "5,40" first
   * gives length 15 and then 50, keeping entries already set.
   */
  protected void parseIgnoreUriProperty() {
    if (m_ignoreError == null) {
      m_ignoreError = new boolean[0];
    }
    String s = getAdapterParam("ignore");
    if (!Is.isEmpty(s)) {
      String[] range = Str.split(s, ',');
      for (int i = 0; i < range.length; i++) {
        int error = Numbers.toInteger(range[i]);
        if (error > 0) {
          if (error >= m_ignoreError.length) {
            boolean[] old = m_ignoreError;
            m_ignoreError = new boolean[error + 10];
            System.arraycopy(old, 0, m_ignoreError, 0, old.length);
          }
          m_ignoreError[error] = true;
        }
      }
    }
  }
  /**
   * Reports warning event back to the listener.
   *
   * @param exception ConverterException
   * @throws ConverterException
   */
  protected final void warning(ConverterException exception) throws ConverterException {
    // A warning already reported is dropped quietly. Without a listener it is at most logged and
    // never thrown. A listener may throw to stop the conversion.
    if (exception == null || exception.reportedToListener()) {
      return;
    }
    exception.setReportedToListener();
    try {
      // allow the user to decide to fail or proceed
      if (m_listener == null) {
        if (doErrorLogging()) {
          s_logger.log(Level.INFO, Translate.format("abase.warningLog"), exception);
        }
      } else {
        m_listener.warning(exception);
      }
    } catch (Exception e) {
      // Listener exceptions other than ConverterException are wrapped, so callers only ever see
      // ConverterException.
      if (e instanceof ConverterException) {
        throw(ConverterException) e;
      }
      throw new ConverterException(e);
    }
  }

  /**
   * Reports a serious error to the listener, which may choose to continue.
   * Without a listener the exception is thrown.
   *
   * @param exception ConverterException
   * @throws ConverterException fatal exceptions
   */
  protected final void error(ConverterException exception) throws ConverterException {
    if ( exception == null ) {
      return;
    }
    // Rethrowing an already reported error, without calling the listener again, lets it pass up
    // through nested handlers unchanged.
    if (exception.reportedToListener()) {
      throw exception;
    }
    exception.setReportedToListener();
    try {
      if (m_listener == null) {
        if (doErrorLogging()) {
          s_logger.log(Level.WARNING, Translate.format("abase.errorLog"), exception);
        }
        // Without a listener every error aborts. With one, returning normally from
        // m_listener.error lets the conversion go on.
        throw exception;
      }
      m_listener.error(exception);
    } catch (Exception e) {
      if (e instanceof ConverterException) {
        throw(ConverterException) e;
      }
      throw new ConverterException(e);
    }
  }

  /**
   * Reports a fatal error to the listener and then throws the exception.
   * <p>
   * This event is unrecoverable.
   *
   * @param exception ConverterException
   * @throws ConverterException fatal exception
   */
  protected final void fatal(final ConverterException exception) throws ConverterException {
    if (exception == null) {
      return;
    }
    if (exception.reportedToListener()) {
      throw exception;
    }
    exception.setReportedToListener();
    try {
      if (m_listener == null) {
        if (doErrorLogging()) {
          s_logger.log(Level.SEVERE, Translate.format("abase.fatalLog"), exception);
        }
        throw exception;
      }
      m_listener.fatalError(exception);
      // Thrown even after the listener returns, so a listener cannot make a fatal error
      // recoverable.
      throw exception;
    } catch (Exception e) {
      if (e instanceof ConverterException) {
        throw(ConverterException) e;
      }
      throw new ConverterException(e);
    }
  }

  public EDIConverterListener getEDIConverterListener() {
    // Null unless the listener set is an EDI listener.
    return (m_listener instanceof EDIConverterListener) ?
        (EDIConverterListener)m_listener : null;
  }

}
