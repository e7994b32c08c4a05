package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.InputStreamResult;
import com.qualabex.xmlconverter.OutputResult;
import com.qualabex.xmlconverter.OutputStreamSource;
import com.qualabex.xmlconverter.ReaderResult;
import com.qualabex.xmlconverter.WriterSource;
import com.qualabex.xmlconverter.XMLStreamReaderResult;
import com.qualabex.xmlconverter.XMLStreamReaderSource;
import com.qualabex.xmlconverter.XMLStreamWriterResult;
import com.qualabex.xmlconverter.XMLStreamWriterSource;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.interfaces.ICancellable;
import com.qualabex.xmlconverter.interfaces.IConversionController;
import com.qualabex.xmlconverter.interfaces.IConversionControllerNotifier;
import com.qualabex.xmlconverter.interfaces.IDispatchable;
import com.qualabex.xmlconverter.interfaces.IFinishable;
import com.qualabex.xmlconverter.interfaces.ISource2XHandler;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.FileHelpers;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Wraps the Source and Result a caller hands to a conversion, so the job and the adapter can ask
 * what kind of data it carries and get the matching stream, XHandler sender or XWriter.
 * <ul>
 * <li>Pull stream sources are read by the adapter: a StreamSource with a stream or reader, or one
 * with only a system id, which is opened through the static resolver</li>
 * <li>Push stream sources (OutputStreamSource, WriterSource) are written by the caller; the job
 * hands them the writing end of a bridge</li>
 * <li>XML sources send their events to an XHandler: SAXSource (pushed by the caller when it has no
 * InputSource), XMLStreamWriterSource (pushed), DOMSource, XMLStreamReaderSource and StAXSource (read)</li>
 * <li>Stream results (StreamResult, or a system id for any other result) are written as text; pull
 * stream results (InputStreamResult, ReaderResult) are read by the caller, and reading drives the
 * conversion</li>
 * <li>XML results: SAXResult, DOMResult, XMLStreamWriterResult and StAXResult are pushed to,
 * XMLStreamReaderResult is pulled from</li>
 * </ul>
 */
public class Smart {

	private Smart() {
	} // Smart()
	
	/**
	 * * Wrap a source. A source the caller did not give is a NullSource; a source
	 * of an unknown kind is read from its system id.
	 *
	 * @param source Caller's source or null
	 * @return Smart source
	 */
	public static SmartSource createSmartSource(Source source) {
		if (source == null) return new NullSource();
		if (source instanceof StreamSource) {
			StreamSource ss = (StreamSource)source;
			if (ss.getInputStream() == null && ss.getReader() == null) return new SmartUrlSource(ss);
			return new SmartPullStreamSource(ss, ss.getInputStream(), ss.getReader());
		}
		if (source instanceof SAXSource) return new SmartSAXSource((SAXSource)source);
		if (source instanceof XMLStreamWriterSource) return new SmartPushXmlSource(source);
		if (source instanceof DOMSource || source instanceof XMLStreamReaderSource || source instanceof StAXSource)
			return new SmartPullXmlSource(source);
		if (source instanceof WriterSource) return new SmartTextWriterSource((WriterSource)source);
		if (source instanceof OutputStreamSource) return new SmartOutputStreamSource((OutputStreamSource)source);
		return new SmartUrlSource(source);
	} // createSmartSource(Source)
	
	/**
	 * * Wrap a result. A result of an unknown kind is written to its system id.
	 *
	 * @param result Caller's result
	 * @return Smart result, or null for no result
	 */
	public static SmartResult createSmartResult(Result result) {
		if (result == null) return null;
		if (result instanceof StreamResult) {
			StreamResult sr = (StreamResult)result;
			if (sr.getOutputStream() == null && sr.getWriter() == null) return new SmartUrlResult(sr);
			return new SmartPushStreamResult(sr, sr.getOutputStream(), sr.getWriter());
		}
		if (result instanceof SAXResult || result instanceof DOMResult || result instanceof XMLStreamWriterResult
			|| result instanceof StAXResult)
			return new SmartPushXmlResult(result);
		if (result instanceof XMLStreamReaderResult) return new SmartPullXmlResult((XMLStreamReaderResult)result);
		if (result instanceof InputStreamResult || result instanceof ReaderResult)
			return new SmartPullStreamResult(result);
		return new SmartUrlResult(result);
	} // createSmartResult(Result)
	
	/**
	 * A namespace aware SAX parser of the platform.
	 */
	private static XMLReader createXMLReader() throws ConverterException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw ConverterException.wrapAsConverterException(e);
		} catch (SAXException e) {
			throw ConverterException.wrapAsConverterException(e);
		}
	} // createXMLReader()
	
	/**
	 * Writer on a byte stream. As in {@link BOMDetector}, "raw" and "ebcdic" name the converters'
	 * own charsets, and no encoding means the platform default.
	 */
	private static Writer createWriter(OutputStream stream, String encoding)
	throws UnsupportedEncodingException {
		if (encoding == null) return new OutputStreamWriter(stream);
		if ("raw".equalsIgnoreCase(encoding))
			return new OutputStreamWriter(stream, new RawCharset().newEncoder());
		if ("ebcdic".equalsIgnoreCase(encoding))
			return new OutputStreamWriter(stream, new EbcdicCharset().newEncoder());
		return new OutputStreamWriter(stream, encoding);
	} // createWriter(OutputStream, String)
	
	//-------------------------------------------------------------------------
	// Sources
	//-------------------------------------------------------------------------

	/**
	 * A source of a conversion.
	 */
	public static abstract class SmartSource {
		/** The caller's source; null for a NullSource */
		protected final Source m_userSource;

		SmartSource(Source userSource) {
			m_userSource = userSource;
		}

		/**
		 * * The source supplies XML only, so it cannot be read as a stream.
		 *
		 * @return True for an XML source
		 */
		public boolean isXmlOnly() {
			return false;
		} // isXmlOnly()
		
		/**
		 * * The source supplies characters only, no bytes.
		 *
		 * @return True for a character source
		 */
		public boolean isCharOnly() {
			return false;
		} // isCharOnly()
		
		/**
		 * * The caller gave no source.
		 *
		 * @return True for a NullSource
		 */
		public boolean isNull() {
			return false;
		} // isNull()
		
		/**
		 * * Name of the caller's source for messages.
		 *
		 * @return System id of the caller's source, its class name if it has none, or "null"
		 */
		public String getUserSourceName() {
			if (m_userSource == null) return "null";
			return m_userSource.getSystemId() != null ? m_userSource.getSystemId() : m_userSource.getClass().getName();
		} // getUserSourceName()
		
		/**
		 * * Obtain the object that sends the XML of this source to an XHandler.
		 * It is driven through IDispatchable if it implements it; otherwise the
		 * caller pushes the XML.
		 *
		 * @param pullParser True if the sender must advance step by step
		 * @return XHandler sender
		 * @exception IOException Sender cannot be made
		 */
		public abstract ISource2XHandler getXHandlerSender(boolean pullParser) throws IOException;
	} // SmartSource

	/**
	 * No source was given.
	 */
	public static class NullSource extends SmartSource {
		NullSource() {
			super(null);
		}

		public boolean isNull() {
			return true;
		} // isNull()
		
		/**
		 * * There is no XML to send.
		 *
		 * @exception InternalConverterError Always
		 */
		public ISource2XHandler getXHandlerSender(boolean pullParser) {
			throw new InternalConverterError(Translate.format("fs.base!6", "XML"));
		} // getXHandlerSender(boolean)
	} // NullSource

	/**
	 * A StreamSource with a byte or character stream, read by the adapter or parsed as XML.
	 */
	public static class SmartPullStreamSource extends SmartSource {
		protected InputStream m_stream;

		/** Caller's character stream */
		protected Reader m_textReader;

		/** Character stream handed out */
		private Reader m_reader;

		SmartPullStreamSource(Source userSource, InputStream stream, Reader reader) {
			super(userSource);
			m_stream = stream;
			m_textReader = reader;
		}

		public boolean isCharOnly() {
			return m_stream == null && m_textReader != null;
		} // isCharOnly()
		
		/**
		 * * Obtain the byte stream.
		 *
		 * @return Byte stream, or null for a character source
		 * @exception IOException Stream cannot be opened
		 */
		public InputStream getByteStream() throws IOException {
			return m_stream;
		} // getByteStream()
		
		/**
		 * * Obtain the character stream: the caller's own, or else the byte
		 * stream decoded by the encoding of its byte order mark, else the given
		 * encoding, else the default encoding. The same reader is returned on
		 * later calls.
		 *
		 * @param encoding Requested encoding or null
		 * @param defaultEncoding Encoding used when none is requested, or null
		 * @return Character stream
		 * @exception IOException Stream cannot be opened, or unknown encoding
		 */
		public Reader getCharacterStream(String encoding, String defaultEncoding) throws IOException {
			if (m_reader == null) {
				if (m_textReader != null) m_reader = m_textReader;
				else m_reader = BOMDetector.getReader(getByteStream(), encoding != null ? encoding : defaultEncoding);
			}
			return m_reader;
		} // getCharacterStream(String, String)
		
		/**
		 * * Parse the stream: with a StAX reader if a pull parser is needed,
		 * else with a SAX parser. Both run through IDispatchable.
		 */
		public ISource2XHandler getXHandlerSender(boolean pullParser) throws IOException {
			InputSource in = new InputSource();
			in.setSystemId(m_userSource.getSystemId());
			in.setCharacterStream(m_textReader);
			if (m_textReader == null) in.setByteStream(getByteStream());
			if (pullParser) return new XMLStreamReader2XHandler(in);
			return new WrappedXMLReader.Dispatchable(createXMLReader(), in);
		} // getXHandlerSender(boolean)
	} // SmartPullStreamSource

	/**
	 * A source with only a system id. The stream is opened through the static resolver, at the
	 * latest on first use, and closed when the conversion finishes or is cancelled.
	 */
	public static class SmartUrlSource extends SmartPullStreamSource implements IFinishable, ICancellable {
		SmartUrlSource(Source userSource) {
			super(userSource, null, null);
		}

		/**
		 * * Open the stream of the system id.
		 *
		 * @exception IOException System id cannot be resolved or opened
		 */
		public void createInputStream() throws IOException {
			m_stream = FileHelpers.getStaticResolver().createInputStream(m_userSource.getSystemId(), null);
			if (m_stream == null)
				throw new IOException(Translate.format("convImpl.SysIdNotFound", m_userSource.getSystemId()));
		} // createInputStream()
		
		public InputStream getByteStream() throws IOException {
			if (m_stream == null) createInputStream();
			return m_stream;
		} // getByteStream()
		
		public void finished() {
			FileHelpers.closeQuietly(m_stream);
		} // finished()
		
		public void cancel(Throwable reason) {
			FileHelpers.closeQuietly(m_stream);
		} // cancel(Throwable)
	} // SmartUrlSource

	/**
	 * A source the caller writes into. The job gives it the writing end of a bridge and reads the
	 * other end as a pull stream source.
	 */
	public static abstract class SmartPushStreamSource extends SmartSource {
		SmartPushStreamSource(Source userSource) {
			super(userSource);
		}

		/**
		 * * The caller writes this source, so it cannot be read here; the job
		 * reads it through a bridge.
		 *
		 * @exception InternalConverterError Always
		 */
		public ISource2XHandler getXHandlerSender(boolean pullParser) {
			throw new InternalConverterError(Translate.format("conv.MethodNotSupported",
															"getXHandlerSender(boolean)",
															getClass().getName()));
		} // getXHandlerSender(boolean)
	} // SmartPushStreamSource

	/**
	 * A WriterSource: the caller writes characters.
	 */
	public static class SmartTextWriterSource extends SmartPushStreamSource {
		SmartTextWriterSource(WriterSource userSource) {
			super(userSource);
		}

		public boolean isCharOnly() {
			return true;
		} // isCharOnly()
		
		/**
		 * * Give the caller the writer to write the data into.
		 *
		 * @param writer Writing end for the caller
		 */
		public void setCharacterStream(Writer writer) {
			((WriterSource)m_userSource).setTextWriter(writer);
		} // setCharacterStream(Writer)
	} // SmartTextWriterSource

	/**
	 * An OutputStreamSource: the caller writes bytes.
	 */
	public static class SmartOutputStreamSource extends SmartPushStreamSource {
		SmartOutputStreamSource(OutputStreamSource userSource) {
			super(userSource);
		}

		/**
		 * * Give the caller the stream to write the data into.
		 *
		 * @param stream Writing end for the caller
		 */
		public void setByteStream(OutputStream stream) {
			((OutputStreamSource)m_userSource).setOutputStream(stream);
		} // setByteStream(OutputStream)
	} // SmartOutputStreamSource

	/**
	 * An XML source the caller pushes events into: an XMLStreamWriterSource gets an
	 * XMLStreamWriter that sends its writes to the XHandler.
	 */
	public static class SmartPushXmlSource extends SmartSource {
		SmartPushXmlSource(Source userSource) {
			super(userSource);
		}

		public boolean isXmlOnly() {
			return true;
		} // isXmlOnly()
		
		public ISource2XHandler getXHandlerSender(boolean pullParser) throws IOException {
			XMLStreamWriter2XHandler writer = new XMLStreamWriter2XHandler();
			((XMLStreamWriterSource)m_userSource).setXmlWriter(writer);
			return writer;
		} // getXHandlerSender(boolean)
	} // SmartPushXmlSource

	/**
	 * A SAXSource. Without an InputSource the caller pushes SAX events into the content handler of
	 * its XMLReader, which is made if it has none. With an InputSource, the input is parsed by its
	 * XMLReader, or else by a SAX parser, or by a StAX reader if a pull parser is needed.
	 */
	public static class SmartSAXSource extends SmartPushXmlSource {
		SmartSAXSource(SAXSource userSource) {
			super(userSource);
		}

		public ISource2XHandler getXHandlerSender(boolean pullParser) throws IOException {
			SAXSource source = (SAXSource)m_userSource;
			XMLReader reader = source.getXMLReader();
			if (source.getInputSource() == null) {
				if (reader == null) {
					reader = createXMLReader();
					source.setXMLReader(reader);
				}
				return new WrappedXMLReader(reader);
			}
			if (reader == null) {
				if (pullParser) return new XMLStreamReader2XHandler(source.getInputSource());
				reader = createXMLReader();
			}
			return new WrappedXMLReader.Dispatchable(reader, source.getInputSource());
		} // getXHandlerSender(boolean)
		
		/**
		 * * Obtain the handler that receives the SAX events pushed into this
		 * source.
		 *
		 * @return Content handler of the XMLReader, or null without a reader
		 */
		public ContentHandler getContentHandler() {
			XMLReader reader = ((SAXSource)m_userSource).getXMLReader();
			return reader == null ? null : reader.getContentHandler();
		} // getContentHandler()
	} // SmartSAXSource

	/**
	 * An XML source that is read: a DOMSource is walked, an XMLStreamReaderSource or the stream
	 * or event reader of a StAXSource is read.
	 */
	private static class SmartPullXmlSource extends SmartSource {
		SmartPullXmlSource(Source userSource) {
			super(userSource);
		}

		public boolean isXmlOnly() {
			return true;
		} // isXmlOnly()
		
		public ISource2XHandler getXHandlerSender(boolean pullParser) {
			if (m_userSource instanceof DOMSource) return new DOM2XHandler(((DOMSource)m_userSource).getNode());
			if (m_userSource instanceof StAXSource && ((StAXSource)m_userSource).getXMLEventReader() != null)
				return new XMLEventReader2XHandler((StAXSource)m_userSource);
			if (m_userSource instanceof StAXSource)
				return new XMLStreamReader2XHandler(((StAXSource)m_userSource).getXMLStreamReader());
			return new XMLStreamReader2XHandler(((XMLStreamReaderSource)m_userSource).getXmlReader());
		} // getXHandlerSender(boolean)
	} // SmartPullXmlSource

	/**
	 * The event reader of a StAXSource: an identity transformer sends its events as SAX events to
	 * the XHandler, all in one step.
	 */
	private static class XMLEventReader2XHandler extends SAX2XHandler implements ISource2XHandler, IDispatchable {
		private final StAXSource m_source;

		XMLEventReader2XHandler(StAXSource source) {
			m_source = source;
		}

		public boolean next() throws TransformerException {
			runToEnd();
			return false;
		} // next()
		
		public void runToEnd() throws TransformerException {
			SAXResult result = new SAXResult(this);
			result.setLexicalHandler(this);
			TransformerFactory.newInstance().newTransformer().transform(m_source, result);
		} // runToEnd()
	} // XMLEventReader2XHandler

	//-------------------------------------------------------------------------
	// Results
	//-------------------------------------------------------------------------

	/**
	 * A result of a conversion.
	 */
	public static abstract class SmartResult {
		/** The caller's result */
		protected final Result m_userResult;

		SmartResult(Result userResult) {
			m_userResult = userResult;
		}

		/**
		 * * The result accepts XML only, so it cannot be written as a stream.
		 *
		 * @return True for an XML result
		 */
		public boolean isXmlOnly() {
			return false;
		} // isXmlOnly()
		
		/**
		 * * The result accepts characters only, no bytes.
		 *
		 * @return True for a character result
		 */
		public boolean isCharOnly() {
			return false;
		} // isCharOnly()
		
		/**
		 * * Name of the caller's result for messages.
		 *
		 * @return System id of the caller's result, or its class name if it has none
		 */
		public String getUserResultName() {
			return m_userResult.getSystemId() != null ? m_userResult.getSystemId() : m_userResult.getClass().getName();
		} // getUserResultName()
		
		/**
		 * * Obtain the XWriter that writes the XML into this result.
		 *
		 * @return XML writer
		 * @exception Exception Writer cannot be made
		 */
		public abstract XWriter getXWriter() throws Exception;
	} // SmartResult

	/**
	 * A result written as a byte or character stream, or as XML text.
	 */
	public static abstract class SmartStreamResult extends SmartResult {
		protected OutputStream m_stream;

		/** Caller's character stream */
		protected Writer m_textWriter;

		/** Character stream handed out */
		private Writer m_writer;

		private XWriter2Text m_xwriter;

		SmartStreamResult(Result userResult) {
			super(userResult);
		}

		public boolean isCharOnly() {
			return m_stream == null && m_textWriter != null;
		} // isCharOnly()
		
		/**
		 * * Obtain the byte stream.
		 *
		 * @return Byte stream, or null for a character result
		 */
		public OutputStream getByteStream() {
			return m_stream;
		} // getByteStream()
		
		/**
		 * * Obtain the character stream: the caller's own, or else the byte
		 * stream encoded in the given encoding, else the default encoding. The
		 * same writer is returned on later calls.
		 *
		 * @param encoding Requested encoding or null
		 * @param defaultEncoding Encoding used when none is requested, or null
		 * @return Character stream
		 * @exception UnsupportedEncodingException Unknown encoding
		 */
		public Writer getCharacterStream(String encoding, String defaultEncoding)
		throws UnsupportedEncodingException {
			if (m_writer == null) {
				if (m_textWriter != null) m_writer = m_textWriter;
				else m_writer = createWriter(m_stream, encoding != null ? encoding : defaultEncoding);
			}
			return m_writer;
		} // getCharacterStream(String, String)
		
		/**
		 * * Obtain the text writer of the XML: on the character stream if there
		 * is one, else on the byte stream in the encoding of an OutputResult, or
		 * UTF-8. The same writer is returned on later calls.
		 */
		public XWriter getXWriter() throws UnsupportedEncodingException {
			if (m_xwriter == null) {
				if (m_textWriter != null) m_xwriter = new XWriter2Text(m_textWriter);
				else m_xwriter = new XWriter2Text(m_stream, m_userResult instanceof OutputResult ? ((OutputResult)m_userResult).getEncoding() : null);
				m_xwriter.setUserResult(m_userResult);
			}
			return m_xwriter;
		} // getXWriter()
		
		/**
		 * Pass the text held by the writers handed out on to the streams.
		 */
		protected void flush() throws IOException {
			if (m_xwriter != null) m_xwriter.flush();
			if (m_writer != null) m_writer.flush();
		} // flush()
	} // SmartStreamResult

	/**
	 * A StreamResult with the caller's byte or character stream. The text is passed on to the
	 * stream when the conversion finishes; the stream stays open.
	 */
	public static class SmartPushStreamResult extends SmartStreamResult implements IFinishable {
		SmartPushStreamResult(Result userResult, OutputStream stream, Writer writer) {
			super(userResult);
			m_stream = stream;
			m_textWriter = writer;
		}

		public void finished() throws IOException {
			flush();
		} // finished()
	} // SmartPushStreamResult

	/**
	 * A result with only a system id. The stream is opened through the static resolver, and is
	 * flushed and closed when the conversion finishes, or closed when it is cancelled.
	 */
	public static class SmartUrlResult extends SmartPushStreamResult implements IFinishable, ICancellable {
		SmartUrlResult(Result userResult) {
			super(userResult, null, null);
		}

		/**
		 * * Open the stream of the system id.
		 *
		 * @exception IOException System id cannot be resolved or opened
		 */
		public void createOutputStream() throws IOException {
			m_stream = FileHelpers.getStaticResolver().createOutputStream(m_userResult.getSystemId(), null);
		} // createOutputStream()
		
		public void finished() throws IOException {
			if (m_stream == null) return;
			try {
				flush();
			} finally {
				m_stream.close();
			}
		} // finished()
		
		public void cancel(Throwable reason) {
			FileHelpers.closeQuietly(m_stream);
		} // cancel(Throwable)
	} // SmartUrlResult

	/**
	 * An InputStreamResult or ReaderResult: the caller reads the data. The conversion writes into a
	 * bridge, whose reading end is handed to the caller. With a runner, a read that finds the
	 * bridge empty advances the runner until data arrives or it ends, so the caller's reads drive
	 * the conversion. Without one, reads wait for the data written elsewhere. A ReaderResult
	 * carries the characters as UTF-8.
	 */
	public static class SmartPullStreamResult extends SmartStreamResult
	implements IConversionControllerNotifier, ICancellable, IFinishable {
		private ByteBridge m_bridge;

		private IDispatchable m_runner;

		private IConversionController m_controller;

		SmartPullStreamResult(Result userResult) {
			super(userResult);
		}

		public boolean isCharOnly() {
			return m_userResult instanceof ReaderResult;
		} // isCharOnly()
		
		/**
		 * * Make the bridge and give its reading end to the caller.
		 *
		 * @param runner Advances the conversion, or null if it is driven elsewhere
		 * @param configuration Buffer settings of the bridge
		 */
		public void setRunner(IDispatchable runner, Configuration configuration) {
			m_runner = runner;
			m_bridge = new ByteBridge(configuration);
			// The data stays readable after the conversion has finished.
			m_bridge.setDelayRelease(true);
			InputStream in = new PullInputStream(m_bridge.getInputStream());
			if (m_userResult instanceof ReaderResult) {
				m_textWriter = new OutputStreamWriter(m_bridge.getOutputStream(), StandardCharsets.UTF_8);
				((ReaderResult)m_userResult).setReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			} else {
				m_stream = m_bridge.getOutputStream();
				((InputStreamResult)m_userResult).setInputStream(in);
			}
		} // setRunner(IDispatchable, Configuration)
		
		public void setConversionController(IConversionController controller) {
			m_controller = controller;
		} // setConversionController(IConversionController)
		
		/**
		 * Readers get the failure once the data written before it is read.
		 */
		public void cancel(Throwable reason) {
			m_runner = null;
			if (m_bridge != null) m_bridge.cancel(reason);
		} // cancel(Throwable)
		
		/**
		 * The writing end is closed, so readers see the end of the data.
		 */
		public void finished() throws IOException {
			m_runner = null;
			if (m_bridge == null) return;
			try {
				flush();
			} finally {
				m_bridge.finished();
			}
		} // finished()
		
		/**
		 * Advance the runner while the bridge is empty. Its end finishes the conversion, and its
		 * failure cancels it.
		 */
		private synchronized void pull(InputStream in) throws IOException {
			while (m_runner != null && in.available() == 0) {
				boolean more;
				try {
					more = m_runner.next();
					flush();
				} catch (Exception e) {
					if (m_controller != null) m_controller.conversionException(this, e);
					else cancel(e);
					throw ConverterException.wrapAsIOException(e);
				}
				if (!more) {
					m_runner = null;
					if (m_controller != null) m_controller.conversionFinished(this);
					else finished();
				}
			}
		} // pull(InputStream)
		
		/**
		 * Reading end of the bridge that pulls before each read.
		 */
		private class PullInputStream extends InputStream {
			private InputStream m_in;

			PullInputStream(InputStream in) {
				m_in = in;
			}

			public int read() throws IOException {
				pull(m_in);
				return m_in.read();
			} // read()
			
			public int read(byte[] b, int off, int len) throws IOException {
				pull(m_in);
				return m_in.read(b, off, len);
			} // read(byte[], int, int)
			
			public int available() throws IOException {
				return m_in.available();
			} // available()
			
			public void close() throws IOException {
				m_in.close();
			} // close()
		} // PullInputStream
	} // SmartPullStreamResult

	/**
	 * An XML result the conversion pushes into: SAX events for a SAXResult, and through an identity
	 * transformer for a DOMResult or the event writer of a StAXResult; StAX writes for an
	 * XMLStreamWriterResult or the stream writer of a StAXResult.
	 */
	public static class SmartPushXmlResult extends SmartResult {
		SmartPushXmlResult(Result userResult) {
			super(userResult);
		}

		public boolean isXmlOnly() {
			return true;
		} // isXmlOnly()
		
		public XWriter getXWriter() throws TransformerConfigurationException {
			XWriter xw;
			if (m_userResult instanceof SAXResult) {
				SAXResult sr = (SAXResult)m_userResult;
				XWriter2SAX sax = new XWriter2SAX(sr.getHandler());
				if (sr.getLexicalHandler() != null) sax.lexical(sr.getLexicalHandler());
				xw = sax;
			} else if (m_userResult instanceof DOMResult
				|| m_userResult instanceof StAXResult && ((StAXResult)m_userResult).getXMLEventWriter() != null) {
				TransformerHandler th = ((SAXTransformerFactory)TransformerFactory.newInstance()).newTransformerHandler();
				th.setResult(m_userResult);
				XWriter2SAX sax = new XWriter2SAX(th);
				sax.lexical(th);
				xw = sax;
			} else if (m_userResult instanceof StAXResult) {
				xw = new XWriter2XMLStreamWriter(((StAXResult)m_userResult).getXMLStreamWriter());
			} else {
				xw = new XWriter2XMLStreamWriter(((XMLStreamWriterResult)m_userResult).getXmlWriter());
			}
			xw.setUserResult(m_userResult);
			return xw;
		} // getXWriter()
	} // SmartPushXmlResult

	/**
	 * An XMLStreamReaderResult: the caller reads the XML through an XMLStreamReader, and reading
	 * advances the runner.
	 */
	public static class SmartPullXmlResult extends SmartResult {
		private IDispatchable m_runner;

		private XWriter m_xwriter;

		SmartPullXmlResult(XMLStreamReaderResult userResult) {
			super(userResult);
		}

		public boolean isXmlOnly() {
			return true;
		} // isXmlOnly()
		
		/**
		 * * Set what the reader advances to get more XML.
		 *
		 * @param runner Conversion runner
		 */
		public void setRunner(IDispatchable runner) {
			m_runner = runner;
		} // setRunner(IDispatchable)
		
		/**
		 * * Make the XMLStreamReader of the result, and return the writer that
		 * feeds it.
		 *
		 * @param nameTable Name table of the reader
		 * @param intern True to intern the names written into the name table
		 * @return XML writer
		 * @exception XMLStreamException Reader cannot be made
		 */
		public XWriter getXWriter(XNameTable nameTable, boolean intern) throws XMLStreamException {
			XWriter2XMLStreamReader reader = new XWriter2XMLStreamReader(m_runner, nameTable);
			((XMLStreamReaderResult)m_userResult).setXmlReader(reader);
			m_xwriter = intern ? new XWriterInterner(reader, nameTable) : reader;
			return m_xwriter;
		} // getXWriter(XNameTable, boolean)
		
		/**
		 * The writer made before, or else one with a name table of its own.
		 */
		public XWriter getXWriter() throws XMLStreamException {
			if (m_xwriter == null) getXWriter(new XNameTable(null), false);
			return m_xwriter;
		} // getXWriter()
	} // SmartPullXmlResult
} // Smart
