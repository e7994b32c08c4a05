package com.qualabex.xmlconverter.impl;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.Conversion;
import com.qualabex.xmlconverter.ConversionStatus;
import com.qualabex.xmlconverter.Converter;
import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.ConverterListener;
import com.qualabex.xmlconverter.OutputStreamSource;
import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.flat.Flat;
import com.qualabex.xmlconverter.analyze.AnalyzeReport;
import com.qualabex.xmlconverter.analyze.EDITestListener;
import com.qualabex.xmlconverter.exception.ConverterArgumentException;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.ConverterLicenseException;
import com.qualabex.xmlconverter.interfaces.IConverterStarter;
import com.qualabex.xmlconverter.platform.Smart;
import com.qualabex.xmlconverter.platform.XWriter2Null;
import com.qualabex.xmlconverter.utilities.AdapterMap;
import com.qualabex.xmlconverter.utilities.AdapterUrl;
import com.qualabex.xmlconverter.utilities.FileHelpers;
import com.qualabex.xmlconverter.utilities.StUrl;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Base converter with a fixed direction, a creator that supplies adapters and a shared
 * Configuration. Every conversion gets its own adapter and its own copy of the configuration.
 */
public class ConverterImpl implements Converter, IConverterStarter {
    
    /** To XML Direction **/
    public static final int TO_XML = 1;
    /** From XML Direction **/
    public static final int FROM_XML = 2;
    /** ToXSD Direction **/
    public static final int TO_SCHEMA = 3;
    /** To XQuery Direction **/
    static final int TO_XQUERY = 4;
    /** To XHTML Direction **/
    static final int TO_XHTML = 5;
    /** To Sample Direction **/
    static final int TO_SAMPLE = 6;
    /** Loop Direction, used without source or result **/
    public static final int TO_LOOP = 7;
    /** To DXSI Direction **/
    public static final int TO_DXSI = 8;
    /** From DXSI Direction **/
    public static final int FROM_DXSI = 9;
    
    private final int m_direction;
    
    /** a retriever of the AdapterBase, this would make an instance if necessary */
    private AdapterCreator m_adapterCreator;
    
    /** the configuration for the conversion; each conversion works on a copy */
    protected final Configuration m_configuration;
    
    /**
     * At most one of m_errorListener and m_errorHandler is non-null. Each setter clears the other.
     * Both may be null.
     */
    private ErrorListener m_errorListener;
    
    private ErrorHandler m_errorHandler;
    
    
    
    /**
     * Constructor for the ConverterImpl object
     * @param direction TO_XML if converting to XML, FROM_XML for vice versa
     * @param configuration The Configuration for this conversion
     */
    private ConverterImpl(int direction, Configuration configuration) {
        m_direction = direction;
        m_configuration = configuration;
    }
    
    /**
     * Constructor for the ConverterImpl object
     * @param direction TO_XML if converting ToXML, FROM_XML for vice versa
     * @param mohSource Source for the adapter
     * @param configuration The Configuration for this conversion
     * @throws ConverterException
     */
    public ConverterImpl(int direction, Source mohSource, Configuration configuration) throws ConverterException {
        this(direction, configuration);
        
        // A Source always yields a Flat adapter. The source is buffered here, so later conversions
        // can each reread the configuration.
        m_adapterCreator = new FlatAdapterCreator(Smart.createSmartSource(mohSource));
    }
    
    /**
     * Constructor for the ConverterImpl object
     * @param direction to xml, from xml, etc'
     * @param adapterString String representing the adapter
     * @param configuration The Configuration for this conversion
     * @throws ConverterException
     */
    public ConverterImpl(int direction, String adapterString, Configuration configuration) throws ConverterException {
        this(direction, configuration);
        
        m_adapterCreator = new StringUrlAdapterCreator(adapterString);
    }
    
    
    /**
     * Get the configuration object
     * @return Configuration the configuration object
     */
    public Configuration getConfiguration() {
        return m_configuration;
    }
    
    /**
     * Get the direction
     * @return int The current direction,
     */
    protected int getDirection() {
        return m_direction;
    }
    
    /**
     * Sets the error handler. Setting a non-null ErrorHandler clears
     * the ErrorListener.
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        // Locked so convert and analyze always snapshot a consistent handler/listener pair.
        synchronized (this) {
            m_errorHandler = errorHandler;
            if (m_errorHandler != null) m_errorListener = null;
        }
    }
    
    /**
     * Gets the error handler.
     * @return ErrorHandler the ErrorHandler
     */
    public ErrorHandler getErrorHandler() {
        synchronized (this) {
            return m_errorHandler;
        }
    }
    
    /**
     * Sets the error listener. Setting a non-null ErrorListener clears
     * the ErrorHandler.
     *
     * @param errorListener the ErrorListener to set
     */
    public void setErrorListener(ErrorListener errorListener) {
        synchronized (this) {
            m_errorListener = errorListener;
            if (m_errorListener != null) m_errorHandler = null; // only listener or handler can be set
        }
    }
    
    /**
     * Gets the error listener.
     *
     * @return the ErrorListener
     */
    public ErrorListener getErrorListener() {
        synchronized (this) {
            return m_errorListener;
        }
    }

    /**
     * This method is called for a ToXML Converter after it is created on
     * an adapter. By default, this method just calls to initToXml on the passed
     * adapter.
     * @param aos The adapter to initialize.
     */
    public void initTo(AdapterBase aos) throws Exception {
        aos.initToXml();
    }
    
    /**
     * peekAtAdapter creates and caches an adapter. The next createAdapter hands out that same
     * instance, so peeking does not waste one.
     */
    protected boolean requiresSource() throws ConverterException {
        synchronized (this) {
            return m_adapterCreator.peekAtAdapter().requiresSourceForSchema();
        }
    }
    
    /**
     * Get an OutputStream
     * @param destination final Result where the target file will be written
     * @return OutputStream the OutputStream specified
     * @throws ConverterException
     *
     */
    public OutputStream getOutputStream(Result destination) throws ConverterException {
        OutputStreamSource mohSource = new OutputStreamSource();
        // The stream is available only after convert has bound the conversion to mohSource.
        convert(mohSource, destination);
        return mohSource.getOutputStream();
    }
    
    
    /**
     * Perform the conversion
     * @param source source of the data to be converted
     * @param destination final Result where the target file will be written
     * @return Conversion object that can be used to monitor the status of the conversion
     * @throws ConverterException
     *
     */
    public Conversion convert(Source source, Result destination) throws ConverterException {
        return convert(source, destination, null);
    }
    
    /**
     * Perform the conversion, optionally with an analyze report for EDI adapters
     * @param source source of the data to be converted
     * @param destination final Result where the target file will be written
     * @param firstPassSource Source for the analyze report, or null
     * @return Conversion object that can be used to monitor the status of the conversion
     * @throws ConverterException
     *
     */
    public Conversion convert(Source source, Result destination, Source firstPassSource) throws ConverterException {
        ErrorHandler tErrorHandler = null;
        ErrorListener tErrorListener = null;
        AdapterBase aos = null;
        Configuration tConfig = null;
        
        try {
            // The snapshot is taken under the lock because createAdapter mutates the creator's
            // cached adapter, and the setters may run concurrently.
            synchronized (this) {
                tErrorHandler = m_errorHandler;
                tErrorListener = m_errorListener;
                aos = m_adapterCreator.createAdapter();
                // Each conversion works on a copy, so changes made during the run do not reach
                // m_configuration or other conversions.
                tConfig = m_configuration.getCopy();
            }
            aos.setConfiguration(tConfig);
            
            // TO_LOOP runs without source or result, so both stay null. It then skips every check
            // below and runs as a plain Job.
            Smart.SmartSource smSource = (m_direction == TO_LOOP) ? null : Smart.createSmartSource(source);
            Smart.SmartResult smDestination = (m_direction == TO_LOOP) ? null : Smart.createSmartResult(destination);
            
            // TO_LOOP, TO_DXSI and FROM_DXSI have no case and pass without a source or result
            // check.
            switch (m_direction) {
                case TO_XML: {
                    if (!aos.canToXml(smSource)) throw new ConverterArgumentException(aos.getCanToXmlMsg(smSource));
                }
                break;
                case FROM_XML: {
                    if (!aos.canFromXml(smDestination)) throw new ConverterArgumentException(aos.getCanFromXmlMsg(smDestination));
                }
                break;
                case TO_SCHEMA:
                case TO_XQUERY:
                case TO_XHTML:
                case TO_SAMPLE: {
                    String eMsg = aos.canToXsd(smSource);
                    if (eMsg != null) throw new ConverterArgumentException(eMsg);
                }
            }
            
            AnalyzeReport report = null;
            // A first-pass source is ignored unless the adapter is EDI.
            if (firstPassSource != null) {
                if (aos instanceof EDI) {
                    report = new AnalyzeReport(firstPassSource, (EDI)aos);
                    ((EDI)aos).setAnalyzeReport(report);
                }
            }
            
            // Only SAX sources get a SAXJob. Everything else, including the null source of
            // TO_LOOP, gets a Job.
            if (smSource instanceof Smart.SmartSAXSource) {
                return new SAXJob(this, (Smart.SmartSAXSource)smSource, smDestination, aos, tConfig, tErrorHandler, tErrorListener);
            } else {
                return new Job(this, smSource, smDestination, aos, tConfig, tErrorHandler, tErrorListener);
            }
        } catch (ConverterLicenseException cle) {
            // The rethrown exception carries only the message. The original exception and its
            // cause are not attached.
            throw new ConverterLicenseException(cle.getMessage());
        }
    }
    

    /**
     * Perform analyze
     * @param source source of the data to be converted
     * @param destination final Result where the target file will be written
     * @return Conversion object that can be used to monitor the status of the conversion
     * @throws ConverterException
     *
     */
    public Conversion analyze(Source source, Result destination) throws ConverterException {
        ErrorHandler tErrorHandler = null;
        ErrorListener tErrorListener = null;
        AdapterBase aos = null;
        Configuration cfg = null;
        
        try {
            synchronized (this) {
                tErrorHandler = m_errorHandler;
                tErrorListener = m_errorListener;
                aos = m_adapterCreator.createAdapter();
                cfg = m_configuration.getCopy(); 
            }
            // The EDITestListener wraps the existing listener on the copy only, leaving the shared
            // configuration unchanged.
            cfg.setConverterListener( new EDITestListener( aos, cfg.getConverterListener() ) ); 
            aos.setConfiguration(cfg);
            
            Smart.SmartSource smSource = Smart.createSmartSource(source);
            Smart.SmartResult smDestination = Smart.createSmartResult(destination);
            
            // Checked only after the adapter and wrappers are built. UnsupportedOperationException
            // is unchecked and passes through the catch blocks below.
            if( m_direction != TO_XML ) {
                throw new UnsupportedOperationException( "The analyze method is not implemented for Convert From XML" );
            }
            if (!aos.canToXml(smSource)) throw new ConverterArgumentException(aos.getCanToXmlMsg(smSource));
            
            if (smSource instanceof Smart.SmartSAXSource) {
                return new SAXJob(this, (Smart.SmartSAXSource)smSource, smDestination, aos, cfg, tErrorHandler, tErrorListener);
            } else {
                return new Job(this, smSource, smDestination, aos, cfg, tErrorHandler, tErrorListener);
            }
        } catch (ConverterLicenseException e) {
            throw ConverterException.wrapAsConverterException(e);
        }  catch (  ConverterException ce ) {
            // Fatal errors, and errors the listener never saw, are rethrown. Errors the listener
            // already received end the analysis with a completed job.
            if( ce.isNestedFatalException() || !ce.reportedToListener() ) {
                throw ce;
            }
        } 
        // Non-fatal errors already reported to the listener end the analysis
        return CompletedJob.COMPLETED_JOB;
    }

    /**
     * Special method that checks the content of the source and fills
     * ret with the EDI settings found (dialect name, external version,
     * first message, message name, header version). Only for EDI;
     * errors are ignored.
     */
    public static void getSettingsFromSampleEDI(String urlToFile, String suggestedConv, String[] ret ) {
        // Clear out all of our values to null
        for (int i = 0; i < ret.length; i++)
            ret[i] = null;

        // ret was cleared first, so every entry stays null if anything below throws a
        // ConverterException.
        try {
            String s = suggestedConv + ":val=no";
            ConverterImpl improvedConv = (ConverterImpl)new ConverterFactory().newConvertToXML(s);
            // The listener is set on this converter's configuration before the copy is taken, so
            // the copy used below carries it.
            improvedConv.getConfiguration().setConverterListener(new IgnoreListener());
            improvedConv.getSettingsFromSampleEDI(new StreamSource(urlToFile), ret);
        } catch (ConverterException e) {
        }
    }
    
    /**
     * Fills ret in order: dialect name, external version, first message, message name, and the
     * external version seen when a dialect first appeared. If ret is shorter, only its leading
     * entries are written. If no dialect is found, ret is left untouched.
     */
    private void getSettingsFromSampleEDI(Source source, String[] ret) throws ConverterException {
        EDI aos = null;
        Configuration tConfig = null;
        
        try {
            synchronized (this) {
                // the adapter is expected to be EDI; output goes to XWriter2Null
                aos = (EDI)m_adapterCreator.createAdapter();
                tConfig = m_configuration.getCopy();
            }
            aos.setConfiguration(tConfig);
            aos.setConverterListener(tConfig.getConverterListener());
            aos.setSource(Smart.createSmartSource(source));
            // Converted output is discarded. Only the dialect state reached while reading is
            // wanted.
            aos.setXWriter(new XWriter2Null());
            aos.initToXml();

            // Look in all the messages to find the info we want
            boolean done;
            String existVersion = null;
            // Reads until a dialect reports a first message, or the input ends.
            while (true) {
                if (aos.getDialect() != null && aos.getDialect().getFirstMessage() != null)
                    break;      // We're done; passed all headers and found first message
                // done is computed before existVersion is captured, so a dialect that appears on
                // the last record is still recorded.
                done = !aos.next();
                if (existVersion == null && aos.getDialect() != null)
                    existVersion = aos.getDialect().getExternalVersion();
                if (done)
                    break;
            }
            
            Dialect dialect = aos.getDialect();
            
            if (dialect == null)
                return;     // Wasn't EDI
                
            // i counts 1-based. For example, a ret of length 3 receives only name, external
            // version and first message.
            int i = 0;
            if (ret.length >=  ++i) ret[i - 1] = dialect.getName();
            if (ret.length >=  ++i) ret[i - 1] = dialect.getExternalVersion();
            if (ret.length >=  ++i) ret[i - 1] = dialect.getFirstMessage();
            if (ret.length >=  ++i) ret[i - 1] = dialect.getMessageName();
            // This is the external version at the moment a dialect first appeared. It can differ
            // from the dialect's external version after reading continued.
            if (ret.length >=  ++i) ret[i - 1] = existVersion;
        } catch (Exception e) {
            throw ConverterException.wrapAsConverterException(e);
        }
    }
   
    /**
     * Make sure the adapter can handle this direction
     * @throws ConverterException
     */
    private static void CheckDirection( AdapterBase aos, int direction) throws ConverterException {
        // Checks what the adapter supports in general, not this particular source. Directions not
        // listed pass unchecked.
        switch (direction) {
            case TO_XML:
                if (!aos.canToXml()) throw new ConverterArgumentException(Translate.format("convImpl.Unsupport1ToXml", aos.getUrlName()));
                break;
            case FROM_XML:
                if (!aos.canFromXml()) throw new ConverterArgumentException(Translate.format("convImpl.Unsupport1FromXml", aos.getUrlName()));
                break;
            case TO_SCHEMA:
                if (!aos.canToXsd()) throw new ConverterArgumentException(Translate.format("convImpl.SchemaAPI", aos.getUrlName()));
                break;
            case TO_XQUERY:
                if (!aos.canToXQuery()) throw new ConverterArgumentException(Translate.format("convImpl.XQueryAPI", aos.getUrlName()));
                break;
            case TO_XHTML:
                if (!aos.canToXHTML()) throw new ConverterArgumentException(Translate.format("convImpl.XHTMLAPI", aos.getUrlName()));
                break;
            case TO_SAMPLE:
                if (!aos.canToSample()) throw new ConverterArgumentException(Translate.format("convImpl.SampleAPI", aos.getUrlName()));
                break;
        }
    }
    
    
    /**
     * m_adapter holds one prebuilt adapter. createAdapter hands it out once and then clears it, so
     * later calls build new instances.
     */
    private abstract class AdapterCreator {
        protected AdapterBase m_adapter;
        
        protected abstract AdapterBase createAdapter() throws ConverterException;
        
        protected AdapterBase peekAtAdapter() throws ConverterException {
            if (m_adapter == null) m_adapter = createAdapter();
            return m_adapter;
        }
        
        /**
         * Reads to end of stream in 4000-char chunks. It does not close the reader.
         */
        protected String bufferReader(Reader r) throws IOException {
            StringWriter out = new StringWriter();
            char[] buffer = new char[4000];
            int charsRead = 0;
            while ((charsRead = r.read(buffer)) != -1) {
                out.write(buffer, 0, charsRead);
            }
            out.flush();
            return out.toString();
        }
        
        /**
         * Returns the bytes of the source if a byte stream can be read. Otherwise it returns the
         * text from a character stream. Sources that are not pull streams are rejected.
         */
        protected Object bufferSource(Smart.SmartSource adapterSource) throws ConverterException, IOException {
            if (adapterSource instanceof Smart.SmartPullStreamSource) {
                // first and foremost...try and get an input stream
                InputStream inStream = null;
                Reader inReader = null;
                try {
                    // Any exception from getting or buffering the byte stream falls through to the
                    // character stream attempt.
                    inStream = ((Smart.SmartPullStreamSource)adapterSource).getByteStream();
                    return FileHelpers.bufferStream(inStream);
                } catch (Exception e) {
                    // fall through
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
                try {
                    // Exceptions from this second attempt propagate to the caller.
                    inReader = ((Smart.SmartPullStreamSource)adapterSource).getCharacterStream(null, null);
                    return bufferReader(inReader);
                } finally {
                    if (inReader != null) {
                        try {
                            inReader.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            } else {
                throw new ConverterException(Translate.format("convImpl.UnsupportSource", adapterSource.getUserSourceName()));
            }
        }
    }
    
    private class StringUrlAdapterCreator extends AdapterCreator {
        private String m_configString;
        private byte[] m_configBuffer;
        protected String m_adapterName;
        
        /**
         * Runs from the outer constructor after m_direction is set, which the direction check
         * below reads.
         */
        protected StringUrlAdapterCreator(String adapterString) throws ConverterException {
            
            // A string without a scheme is treated as a converter: url.
            if (!adapterString.startsWith("converter:") && !adapterString.startsWith("adapter:")) {
                adapterString = "converter:" + adapterString;
            }
            AdapterUrl url = (AdapterUrl)StUrl.newInstance(adapterString);
            // ConverterFile passes only getConfigPart(), so a tail here means a caller passed a
            // whole file url.
            if (url.getTailPart() != null) throw new ConverterArgumentException(Translate.format("convImpl.TailIllegal", url.getTailPart()));
            
            m_adapterName = url.getAdapterPrefix();
            if (m_adapterName == null) {
                // Used when the url has no adapter prefix.
                m_adapterName = "ConvertToXML";
            }
            
            int protocolId = AdapterMap.getProtocolLicenseID(m_adapterName);
            // The authorization check is made here only when the protocol id is 0.
            if (protocolId == 0) ConverterFactory.isAuthorized(0);
            
            // Create the adapter based on the name in the config string
            m_adapter = AdapterMap.getAdapterInstance(m_adapterName); 
            // A null instance means the name is not a known adapter.
            if (m_adapter == null) {
                throw new ConverterException(Translate.format("convImpl.BadAdapter", m_adapterName));
            }
            
            // Make sure the adapter supports the requested direction (to/from xml)
            ConverterImpl.CheckDirection(m_adapter, getDirection());
            
            // If the url has a config file
            if (url.getConfigUrl() != null) {
                InputStream in = null;
                try {
                    in = FileHelpers.getStaticResolver().createInputStream(url.getConfigUrl().getCanonical(), null);
                    if (in == null) {
                        throw new ConverterException(Translate.format("convImpl.MissingConv", adapterString, url.getConfigUrl().getCanonical()));
                    }
                    // The configuration file is read once at construction. Each createAdapter then
                    // gets a fresh stream over the same bytes. An IOException or a null stream
                    // from the resolver reports MissingConv.
                    m_configBuffer = FileHelpers.bufferStream(in);
                } catch (IOException ie) {
                    throw new ConverterException(Translate.format("convImpl.MissingConv", adapterString, url.getConfigUrl().getCanonical()), ie);
                } finally {
                    try {
                        if (in != null) in.close();
                    } catch (Exception e) {
                    }
                }
            } else {
                // no config url, so just hold onto the configuration string
                m_configString = url.getConfigPart();
            }
            
        }
        
        protected AdapterBase createAdapter() throws ConverterException {
            AdapterBase aos;
            // The first call reuses the instance built and direction-checked in the constructor.
            // Later calls build new ones.
            if (m_adapter != null) {
                aos = m_adapter;
                m_adapter = null;
            } else {
                // Create the adapter based on the name in the config string
                aos = AdapterMap.getAdapterInstance(m_adapterName);
            }
            // The buffered file takes precedence. Without it, the adapter receives the config
            // string and resolves it itself.
            if (m_configBuffer != null) {
                aos.setConfigSource(new StreamSource(new ByteArrayInputStream(m_configBuffer)));
            } else {
                aos.setConfigUrl(m_configString); // this will allow the it to deal with the StUrl
            }
            return aos;
        }
    }
    
    private class FlatAdapterCreator extends AdapterCreator {
        private byte[] m_configBufferStream;
        private String m_configBufferString; // only one of these should be set, stream of string
        
        
        protected FlatAdapterCreator(Smart.SmartSource adapterSource) throws ConverterException {
            
            ConverterFactory.isAuthorized(0);
            
            // Relies on m_direction having been set by the outer constructor. Flat adapters built
            // from a Source cannot convert from XML.
            if (m_direction == FROM_XML) throw new ConverterArgumentException(Translate.format("convImpl.Unsupport1FromXml", "Flat"));
            
            m_configBufferStream = null;
            m_configBufferString = null;
            
            try {
                // bufferSource returns a byte[] or a String. Any failure, including an unsupported
                // source, becomes an Error3 ConverterException with the cause attached.
                Object config = bufferSource(adapterSource);
                if (config instanceof byte[])
                    m_configBufferStream = (byte[])config;
                else if (config instanceof String) {
                    m_configBufferString = (String)config;
                } else {
                    throw new ConverterException(Translate.format("convImpl.Error3"));
                }
            } catch (Exception e) {
                throw new ConverterException(Translate.format("convImpl.Error3"), e);
            }
        }
        
        protected AdapterBase createAdapter() throws ConverterException {
            AdapterBase aos;
            if (m_adapter != null) {
                aos = m_adapter;
                m_adapter = null;
            } else {
                aos = new Flat();
            }
            // The BOM is turned off on every Flat adapter handed out.
            aos.setBOM(false);
            // The constructor throws unless exactly one buffer is set, so one of these branches
            // always applies.
            if (m_configBufferStream != null)
                aos.setConfigSource(new StreamSource(new ByteArrayInputStream(m_configBufferStream)));
            else if (m_configBufferString != null)
                aos.setConfigSource(new StreamSource(new StringReader(m_configBufferString)));
            return aos;
        }
    }
    
    /**
     * Conversion returned when analyze ends on errors already reported. Every action is a no-op,
     * and the status is FINISHED with no exception.
     */
    private static class CompletedJob extends Conversion {
        public static Conversion COMPLETED_JOB = new CompletedJob();
        private static ConversionStatus COMPLETED_STATUS = new CompletedStatus();
        public void cancel() {
        }

        public void cancel(Throwable t) {
        }

        public ConversionStatus getConversionStatus() {
            return COMPLETED_STATUS;
        }

        public void error(SAXParseException saxpe) {
        }

        public void fatalError(SAXParseException saxpe) {
        }

        public void warning(SAXParseException saxpe) {
        }

        public void error(TransformerException te) {
        }

        public void fatalError(TransformerException te) {
        }

        public void warning(TransformerException te) {
        }
    }
    
    private static class CompletedStatus extends ConversionStatus {

        public Throwable getException() {
            return null;
        }

        public int getStatus() {
            return ConversionStatus.FINISHED;
        }
    }
    
    // Temporary override of ConverterListener to ignore errors during the
    // getSettingsFromSampleEDI call
    private static class IgnoreListener implements ConverterListener {
        public void error(ConverterException exception) throws ConverterException {
        }

        public void fatalError(ConverterException exception) throws ConverterException {
        }

        public void warning(ConverterException exception) throws ConverterException {
        }
    }
}
