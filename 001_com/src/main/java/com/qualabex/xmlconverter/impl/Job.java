package com.qualabex.xmlconverter.impl;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.Conversion;
import com.qualabex.xmlconverter.ConversionStatus;
import com.qualabex.xmlconverter.ConverterListener;
import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.EDIParserListener;
import com.qualabex.xmlconverter.adapter.edi.MessageDefinition;
import com.qualabex.xmlconverter.adapter.edi.Parser;
import com.qualabex.xmlconverter.adapter.edi.SegmentDefinition;
import com.qualabex.xmlconverter.adapter.sef.SEFParserException;
import com.qualabex.xmlconverter.analyze.EDITestListener;
import com.qualabex.xmlconverter.exception.ConverterCancelledException;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.ICancellable;
import com.qualabex.xmlconverter.interfaces.IConversionController;
import com.qualabex.xmlconverter.interfaces.IConversionControllerNotifier;
import com.qualabex.xmlconverter.interfaces.IDispatchable;
import com.qualabex.xmlconverter.interfaces.IFinishable;
import com.qualabex.xmlconverter.interfaces.ISource2XHandler;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.platform.ByteBridge;
import com.qualabex.xmlconverter.platform.CharBridge;
import com.qualabex.xmlconverter.platform.ExceptionListenerQueue;
import com.qualabex.xmlconverter.platform.FinishedListenerQueue;
import com.qualabex.xmlconverter.platform.Smart;
import com.qualabex.xmlconverter.platform.XNameTable;
import com.qualabex.xmlconverter.platform.XWriter2Null;
import com.qualabex.xmlconverter.utilities.NullOutputStream;
import com.qualabex.xmlconverter.utilities.NullWriter;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.IOException;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * See javadoc for Conversion.
 */
public class Job extends Conversion implements IConversionController {
    /**
     * The status object doubles as the lock for finish, cancel and the error callbacks. Through
     * this class a job leaves RUNNING only once, so any later finish or cancel does nothing.
     */
    protected JobStatus m_jobStatus = new JobStatus();
    /** The source we got from the user */
    protected Smart.SmartSource m_source;
    /** The result we got from the user */
    protected Smart.SmartResult m_result;
    private AdapterBase m_adapter;
    private Configuration m_configuration;
    private ExceptionListenerQueue m_cancelListeners = new ExceptionListenerQueue();
    private FinishedListenerQueue m_finishedListeners = new FinishedListenerQueue();
    private ErrorHandler m_callersErrorHandler;
    private ErrorListener m_callersErrorListener;
    private ConverterListener m_converterListener;
    private IDispatchable m_runner;
    /**
     * This constructor runs the conversion.
     * @param parent        the <strong>ConverterImpl</strong> instance creating this job
     * @param source        the Smart source to read from
     * @param result        the Smart result we are going to propagate to
     * @param adapter       the adapter to use
     * @param configuration an instance of the parent Configuration
     * @param errorHandler  the errorHandler to call if this is a SAX call
     * @param errorListener the errorListener to call if this is a TrAX call
     * @throws ConverterException if the conversion fails in some way
     */
    public Job(ConverterImpl parent, Smart.SmartSource source, Smart.SmartResult result, AdapterBase adapter, Configuration configuration,
               ErrorHandler errorHandler, ErrorListener errorListener) throws ConverterException {
        m_adapter = adapter;
        m_source = source;
        m_result = result;
        m_configuration = configuration;
        m_callersErrorHandler = errorHandler;
        m_callersErrorListener = errorListener;
        // The listener, the source and later the result are each registered for whichever of the
        // cancel, finish and controller hooks they implement.
        m_converterListener = m_configuration.getConverterListener();
        registerHandlers(m_converterListener);
        m_adapter.setConverterListener(m_converterListener);
        registerHandlers(m_source);
        try {
            // A URL source opens its stream here, so an open failure comes out of the constructor
            // as a ConverterException before any conversion starts.
            if (m_source instanceof Smart.SmartUrlSource) {
                ((Smart.SmartUrlSource) m_source).createInputStream();
            }
        } catch (IOException ioe) {
            throw ConverterException.wrapAsConverterException(ioe);
        }
        try {
            // For TO_LOOP the result is neither registered nor opened, but runToXml still
            // runs.
            if (parent.getDirection() != ConverterImpl.TO_LOOP) {
                registerHandlers(m_result);
                if (m_result instanceof Smart.SmartUrlResult) {
                    ((Smart.SmartUrlResult) m_result).createOutputStream();
                }
            }
            // A direction not listed runs nothing, and the job stays RUNNING.
            switch (parent.getDirection()) {
                case ConverterImpl.TO_XML:
                case ConverterImpl.TO_SCHEMA:
                case ConverterImpl.TO_XQUERY:
                case ConverterImpl.TO_XHTML:
                case ConverterImpl.TO_SAMPLE:
                case ConverterImpl.TO_LOOP:
                    runToXml(parent);
                    break;
                case ConverterImpl.FROM_XML:
                    runFromXml(parent);
                    break;
            }
        } catch (Exception e) {
            // SEF parser errors are rethrown unchanged, with no listener report and no cancel.
            if (e instanceof SEFParserException) {
                throw (SEFParserException) e;
            }
            ConverterException ce = ConverterException.wrapAsConverterException(e);
            // The listener hears of an exception at most once. Nested fatal exceptions and ones
            // already reported are skipped, and the flag is set before the call.
            if (!ce.isNestedFatalException() && m_converterListener != null && !ce.reportedToListener()) {
                try {
                    // See if we can report it to the listener
                    ce.setReportedToListener();
                    m_converterListener.fatalError(ce);
                } catch (Exception e1) // The listener itself failed
                {
                    // A failing listener is rethrown only for an EDIParserListener. Otherwise that
                    // failure is dropped and the original exception is still thrown below.
                    if (m_converterListener instanceof EDIParserListener) {
                        String message = "Internal converter error: " + e1.getClass().getName();
                        if (e1.getMessage() != null) {
                            message += "\n" + e1.getMessage();
                        }
                        throw new RuntimeException(message, e1);
                    }
                }
            }

            // Cancel first, so the cancel listeners and the caller's handler see the original
            // exception, then throw the wrapped one.
            onCancel(e);
            throw ce;
        }
    }
    /**
     * Satus of this job
     */
    public ConversionStatus getConversionStatus() {
        return m_jobStatus;
    }
    /**
     * The EDI engine is finished!
     * You normally don't need to worry about this.
     * Only if for some reason you have knowledge that the entire
     * EDI data stream is finished <i>without</i> the EDI engine knowing this, <i>then</i> you'll want to call this.
     * It can be called twice (if the EDI engine calls it) - that's fine.
     */
    public void conversionFinished(IConversionControllerNotifier source) throws IOException {
        synchronized (m_jobStatus) {
            // A "conversionFinished" can come after we're done with the job
            if (m_jobStatus.getStatus() != ConversionStatus.RUNNING) {
                return;
            }
            // Flush events still buffered in the EDI parser before the finish listeners are told,
            // so they see all the data.
            if (m_adapter instanceof EDI) {
                Parser p = ((EDI) m_adapter).getParser();
                if (p != null) {
                    p.pullUndeliveredData();
                }
            }
            // Listeners are told before the status becomes FINISHED. Both happen under the status
            // lock, so a concurrent cancel cannot fall between them.
            m_finishedListeners.sendFinished();
            m_jobStatus.setFinished();
        }
    }
    // Registers obj with whichever listener queues and controller hooks it supports
    private void registerHandlers(Object obj) {
        // An object may implement several of these. A null obj matches none and is ignored.
        if (obj instanceof ICancellable) {
            m_cancelListeners.addListener((ICancellable) obj);
        }
        if (obj instanceof IFinishable) {
            m_finishedListeners.addListener((IFinishable) obj);
        }
        if (obj instanceof IConversionControllerNotifier) {
            ((IConversionControllerNotifier) obj).setConversionController(this);
        }
    }
    /**
     * Sets up a conversion from XML: the source's events go to the adapter's handler. The run is
     * driven by this call, by a bridge closing, or by the pull result.
     */
    protected void runFromXml(ConverterImpl parent) throws Exception {
        // A push XML source calls back into this controller, so the adapter needs it too.
        if (m_source instanceof Smart.SmartPushXmlSource) {
            m_adapter.setConversionController(this);
        }

        ByteBridge inputBridge = null; // If we have to use a bridge
        CharBridge charBridge = null; // If we have to use a bridge
        boolean needPullParser = false;
        ISource2XHandler xmlSource = null;
        // A pull stream result makes the source sender use a pull parser.
        needPullParser = m_result instanceof Smart.SmartPullStreamResult;
        // The user writes into the bridge's writing end, and its reading end is wrapped as a new
        // stream source.
        if (m_source instanceof Smart.SmartPushStreamSource) {
            if (m_source instanceof Smart.SmartTextWriterSource) {
                charBridge = new CharBridge(m_configuration);
                registerHandlers(charBridge);
                ((Smart.SmartTextWriterSource) m_source).setCharacterStream(charBridge.getWriter());
                StreamSource newSource = new StreamSource(charBridge.getReader());
                xmlSource = Smart.createSmartSource(newSource).getXHandlerSender(needPullParser);
            } else {
                inputBridge = new ByteBridge(m_configuration);
                registerHandlers(inputBridge);

                ((Smart.SmartOutputStreamSource) m_source).setByteStream(inputBridge.getOutputStream());
                StreamSource newSource = new StreamSource(inputBridge.getInputStream());
                xmlSource = Smart.createSmartSource(newSource).getXHandlerSender(needPullParser);
            }
            xmlSource.setXHandler(m_adapter.getXHandler());
        } else {
            xmlSource = m_source.getXHandlerSender(needPullParser);
            xmlSource.setXHandler(m_adapter.getXHandler());
        }
        registerHandlers(xmlSource);
        // The driver is the sender if it can dispatch, otherwise the source. If neither can,
        // m_runner stays null and nothing runs here.
        if (xmlSource instanceof IDispatchable) {
            m_runner = (IDispatchable) xmlSource;
        } else if (m_source instanceof IDispatchable) {
            m_runner = (IDispatchable) m_source;
        }
        // Under the test listener the adapter writes to a discarding sink, bytes or chars as
        // requiresBinaryResult says. The real result gets an ErrorReport element that the listener
        // writes into.
        if (m_converterListener instanceof EDITestListener) {
            if (m_adapter.requiresBinaryResult()) {
                m_adapter.setResult(Smart.createSmartResult(new StreamResult(new NullOutputStream())));
            } else {
                m_adapter.setResult(Smart.createSmartResult(new StreamResult(new NullWriter())));
            }
            XWriter xw = m_result.getXWriter();
            xw.startElement("ErrorReport");
            // Now register the writer
            ((EDITestListener) m_converterListener).setXWriter(xw);
        } else {
            m_adapter.setResult(m_result); // Send it off to the adapter
        }
        // A pull result with no driver gets a null runner. It is registered only so that it hears
        // of exceptions.
        if (m_result instanceof Smart.SmartPullStreamResult && m_runner == null) // We do <i>not</i> want to run this one
        {
            ((Smart.SmartPullStreamResult) m_result).setRunner(null, m_configuration);
            registerHandlers(m_result); // so that we can get informed of exceptions
        } else if (m_result instanceof Smart.SmartPullStreamResult && m_runner != null) // The pull result runs the conversion itself
        {
            ((Smart.SmartPullStreamResult) m_result).setRunner(m_runner, m_configuration);
            // The pull result now owns the run. Clearing m_runner keeps a later bosClosed from
            // running it a second time.
            m_runner = null;
        } else if (m_runner != null) {
            // With a bridge the run waits for bosClosed. Only without one does it run at once.
            if (inputBridge != null) {
                inputBridge.setConversionController(this); // This conversion gets finished <i>after</i> both streams are closed
            } else if (charBridge != null) {
                charBridge.setConversionController(this); // This conversion gets finished <i>after</i> both streams are closed
            } else {
                runConversionNow();
            }
        }
    }
    /**
     * A bridge calls this when its stream closes, and it runs the deferred conversion if a driver
     * is still set. On failure the job is cancelled, errors from cancelling are ignored, and the
     * failure is rethrown wrapped.
     */
    public void bosClosed(IConversionControllerNotifier bridge) throws ConverterException {
        try {
            if (m_runner != null) {
                runConversionNow();
            }
        } catch (Exception e) {
            try {
                onCancel(e);
            } catch (Exception e1) {
            }
            throw ConverterException.wrapAsConverterException(e);
        }
    }
    /**
     * If runToEnd throws, the job is not marked finished here.
     */
    private void runConversionNow() throws Exception {
        m_runner.runToEnd();
        conversionFinished(null);
    }
    /**
     * Get the Definition object for the current rules
     * You may need it if you are replaying events.
     */
    public MessageDefinition getDefinition() {
        // Returns null for a non-EDI adapter or while the dialect is not yet known.
        Dialect dialect = getDialect();
        if (dialect == null) {
            return null;
        }
        return ((EDI) m_adapter).getDialect().getMessageDefinition();
    }
    /**
     * Get the SegmentDefinition object for any segment, whether defined by the rules or not
     */
    public SegmentDefinition getSegmentDefinition(String segment) {
        Dialect dialect = getDialect();
        if (dialect == null) {
            return null;
        }
        return dialect.getSegmentDefinition(segment);
    }
    /**
     * In case you're wondering why you sometime get a null value from getDefinition() or getSegmentDefinition(),
     * when you <i>know</i> there is something, it's because we had to wait for the InterchangeHeader to come
     * through before we decided what the dialect is.
     * There might have been an exception, and we lost the dialect.
     * @return a definition of the dialect the EDI engine is analyzing the data for, or null if unknown.
     */
    public Dialect getDialect() {
        if (!(m_adapter instanceof EDI)) {
            return null;
        }
        return ((EDI) m_adapter).getDialect();
    }
    /**
     * Sets up a conversion toward XML. The result decides the mode: no source and no result runs
     * to the model, a push result runs here, and a pull result is run by the result.
     */
    private void runToXml(ConverterImpl parent) throws Exception {
        ByteBridge inputBridge = null; // If we have to use a bridge
        CharBridge charBridge = null; // If we have to use a bridge
        // Same bridging as runFromXml: the adapter reads from the bridge the user writes into.
        if (m_source instanceof Smart.SmartPushStreamSource) {
            if (m_source instanceof Smart.SmartTextWriterSource) {
                charBridge = new CharBridge(m_configuration);
                registerHandlers(charBridge);
                ((Smart.SmartTextWriterSource) m_source).setCharacterStream(charBridge.getWriter());
                m_adapter.setSource(Smart.createSmartSource(new StreamSource(charBridge.getReader())));
            } else {
                inputBridge = new ByteBridge(m_configuration);
                registerHandlers(inputBridge);
                ((Smart.SmartOutputStreamSource) m_source).setByteStream(inputBridge.getOutputStream());
                m_adapter.setSource(Smart.createSmartSource(new StreamSource(inputBridge.getInputStream())));
            }
        } else {
            m_adapter.setSource(m_source);
        }
        // With no source the adapter got a null source, so no bridge exists and the model run
        // happens at once.
        if (m_source == null && m_result == null) // We want to run from a model
        {
            m_runner = m_adapter;
            m_adapter.initToModel(); // Get ready to find our model
            runConversionNow();
        } else if (m_result instanceof Smart.SmartPushXmlResult || m_result instanceof Smart.SmartPushStreamResult) // Push result: the adapter is run here
        {
            m_runner = m_adapter;
            // TO_XQUERY hands the adapter the whole result instead of an XWriter and rejects an
            // XML-only result.
            if (parent.getDirection() == ConverterImpl.TO_XQUERY) {
                if (m_result.isXmlOnly()) {
                    throw new ConverterException(Translate.format("job.XQisText"));
                }
                m_adapter.setResult(m_result);
            } else {
                setXWriter(m_adapter, m_result.getXWriter());
            }
            parent.initTo(m_adapter);
            // Real Push (normally) - run it here.  With a bridge, it runs once the bridge's stream is closed.
            if (inputBridge == null && charBridge == null) {
                runConversionNow();
            }
        } else if (m_result instanceof Smart.SmartPullStreamResult) // We want to run to a text stream result, and pull it into the text stream
        {
            ((Smart.SmartPullStreamResult) m_result).setRunner(m_adapter, m_configuration);
            setXWriter(m_adapter, m_result.getXWriter());
            parent.initTo(m_adapter);
        } else if (m_result != null) // We want to run to a XML result, and pull it
        {
            ((Smart.SmartPullXmlResult) m_result).setRunner(m_adapter);
            // Use the adapter's name table if it has one. Otherwise build one from the "reserved"
            // parameter and have the writer intern names into it.
            XNameTable nameTable = m_adapter.getNameTable();
            boolean doIntern = nameTable == null;
            if (doIntern) {
                nameTable = new XNameTable(m_adapter.getAdapterParam("reserved"));
            }
            XWriter xw = ((Smart.SmartPullXmlResult) m_result).getXWriter(nameTable, doIntern);
            registerHandlers(xw);
            setXWriter(m_adapter, xw);
            parent.initTo(m_adapter);
            // Only a dispatchable pull XML result is run here. Otherwise reading the result drives
            // the conversion.
            if (m_result instanceof IDispatchable) {
                m_runner = (IDispatchable) m_result;
                // With a bridge, we run when the bridge's stream is closed
                if (inputBridge == null && charBridge == null) {
                    runConversionNow();
                }
            }
        } else {
            // The remaining case, a source with a null result, only initializes the adapter.
            parent.initTo(m_adapter);
        }
    }
    private void setXWriter(AdapterBase adapter, XWriter xwriter) throws Exception {
        // Under the test listener the adapter writes to nothing and the listener gets the real writer
        if (m_converterListener instanceof EDITestListener) {
            adapter.setXWriter(new XWriter2Null());
            ((EDITestListener) m_converterListener).setXWriter(xwriter);
        } else {
            adapter.setXWriter(xwriter);
        }
    }
    /**
     * Only the first call while RUNNING has any effect. It flushes the parser, tells the cancel
     * listeners, records the exception, then tells the caller's SAX handler, or else the TrAX
     * listener. Callback errors are swallowed, so cancel always completes.
     */
    private void onCancel(Throwable t) {
        synchronized (m_jobStatus) {
            // It's possible that a cancel occurred for some other reason that the
            // reason this exception occurred, but who cares
            if (m_jobStatus.getStatus() != ConversionStatus.RUNNING) {
                return;
            }
            if (m_adapter instanceof EDI) {
                Parser p = ((EDI) m_adapter).getParser();
                if (p != null) {
                    try {
                        // Deliver any events still pending in the parser
                        p.pullUndeliveredData();
                    } catch (Exception e) // We don't care about the result
                    {
                    }
                }
            }
            m_cancelListeners.sendException(t);
            // This comes after the listeners, so during their calls the status still reads
            // RUNNING.
            m_jobStatus.setException(t);
            if (m_callersErrorHandler != null) {
                try {
                    m_callersErrorHandler.fatalError(ConverterException.wrapAsSAXParseException(t));
                } catch (Exception e) // We don't care about the result
                {
                }
            } else if (m_callersErrorListener != null) {
                try {
                    m_callersErrorListener.fatalError(ConverterException.wrapAsTransformerException(t));
                } catch (Exception e) // We don't care about the result
                {
                }
            }
        }
    }
    /**
     * Like onCancel, but without the parser flush or the caller's handlers. It is used when the
     * caller's own handler has just thrown, so that handler is not called again.
     */
    private void onCancelNoNotify(Throwable t) {
        synchronized (m_jobStatus) {
            // It's possible that a cancel occurred for some other reason that the
            // reason this exception occurred, but who cares
            if (m_jobStatus.getStatus() != ConversionStatus.RUNNING) {
                return;
            }
            m_cancelListeners.sendException(t);
            m_jobStatus.setException(t);
        }
    }
    /**
     * Notifiers report failures here, and each one cancels the job.
     */
    public void conversionException(IConversionControllerNotifier sender, Exception e) {
        onCancel(e);
    }
    /**
     * Cancel a conversion, for whatever reason you like
     */
    public void cancel() {
        onCancel(new ConverterCancelledException());
    }
    /**
     * Cancel a conversion with the given cause
     * (We do not throw it - we assume the caller is not catching the exception)
     * If null, a ConverterCancelledException is used
     */
    public void cancel(Throwable t) {
        if (t == null) {
            t = new ConverterCancelledException();
        }
        onCancel(t);
    }
    public String getAdapterParam(String name) {
        return m_adapter == null ? null : m_adapter.getAdapterParam(name);
    }
    //----------- SAX ---------------------
    public void error(SAXParseException exception) throws SAXException {
        fatalError(exception);
    }
    public void fatalError(SAXParseException exception) throws SAXException {
        synchronized (m_jobStatus) {
            // Once the job holds an exception, every later call rethrows that first one instead of
            // the new one.
            if (m_jobStatus.getException() != null) {
                throw ConverterException.wrapAsSAXException(m_jobStatus.getException()); // Only throw the <b>first</b> one
            }
            // onCancel takes the same monitor again, which Java allows. The new exception then
            // goes back to the parser.
            cancel(exception);
            throw exception;
        }
    }
    public void warning(SAXParseException exception) throws SAXException {
        synchronized (m_jobStatus) {
            if (m_jobStatus.getException() != null) {
                throw ConverterException.wrapAsSAXException(m_jobStatus.getException()); // Only throw the <b>first</b> one
            }
            // A warning goes to the SAX handler, else to the TrAX listener, and is dropped if
            // neither is set. If the caller's handler throws, the job fails and that exception
            // propagates.
            if (m_callersErrorHandler != null) {
                try {
                    m_callersErrorHandler.warning(ConverterException.wrapAsSAXParseException(exception));
                } catch (Exception e) {
                    onCancelNoNotify(e);
                    throw ConverterException.wrapAsSAXException(e);
                }
            } else if (m_callersErrorListener != null) {
                try {
                    m_callersErrorListener.warning(ConverterException.wrapAsTransformerException(exception));
                } catch (Exception e) {
                    onCancelNoNotify(e);
                    throw ConverterException.wrapAsSAXException(e);
                }
            }
        }
    }
    //----------- TransformerException ---------------------
    public void error(TransformerException exception) throws TransformerException {
        fatalError(exception);
    }
    public void fatalError(TransformerException exception) throws TransformerException {
        synchronized (m_jobStatus) {
            if (m_jobStatus.getException() != null) {
                throw ConverterException.wrapAsTransformerException(m_jobStatus.getException()); // Only throw the <b>first</b> one
            }
            cancel(exception);
            throw exception;
        }
    }
    public void warning(TransformerException exception) throws TransformerException {
        synchronized (m_jobStatus) {
            if (m_jobStatus.getException() != null) {
                throw ConverterException.wrapAsTransformerException(m_jobStatus.getException()); // Only throw the <b>first</b> one
            }
            // On the TrAX side the TrAX listener is preferred, and the SAX handler is the
            // fallback.
            if (m_callersErrorListener != null) {
                try {
                    m_callersErrorListener.warning(exception);
                } catch (Exception e) {
                    onCancelNoNotify(e);
                    throw ConverterException.wrapAsTransformerException(e);
                }
            } else if (m_callersErrorHandler != null) {
                try {
                    m_callersErrorHandler.warning(ConverterException.wrapAsSAXParseException(exception));
                } catch (Exception e) {
                    onCancelNoNotify(e);
                    throw ConverterException.wrapAsTransformerException(e);
                }
            }
        }
    }
}
