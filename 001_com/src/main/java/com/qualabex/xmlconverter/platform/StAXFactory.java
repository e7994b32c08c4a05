package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.exception.ConverterException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * Creates the XMLStreamReaders that read XML input, through one shared
 * {@link XMLInputFactory} of the platform. A parser failure is reported as a
 * {@link ConverterException}.
 */
public class StAXFactory {
	private static XMLInputFactory m_factory = null;

	/**
	 * The factory is made on first use. Creating readers is serialized, because a factory need
	 * not be thread safe.
	 */
	private static XMLInputFactory factory() {
		if (m_factory == null) m_factory = XMLInputFactory.newInstance();
		return m_factory;
	} // factory()

	/**
	 * Decode a byte stream in the given encoding, less any byte order mark.
	 */
	private static Reader decode(InputStream in, String encoding) throws XMLStreamException {
		try {
			return BOMDetector.getReader(in, encoding);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	} // decode()
	
	/**
	 * * Create a reader of a byte stream; the encoding is detected from the
	 * data.
	 *
	 * @param in XML byte stream
	 * @return StAX reader
	 * @exception ConverterException Reader cannot be created
	 */
	public static synchronized XMLStreamReader createXMLStreamReader(InputStream in)
	throws ConverterException {
		try {
			return factory().createXMLStreamReader(in);
		} catch (XMLStreamException e) {
			throw ConverterException.wrapAsConverterException(e);
		}
	} // createXMLStreamReader(InputStream)
	
	/**
	 * * Create a reader of a character stream.
	 *
	 * @param in XML character stream
	 * @return StAX reader
	 * @exception ConverterException Reader cannot be created
	 */
	public static synchronized XMLStreamReader createXMLStreamReader(Reader in)
	throws ConverterException {
		try {
			return factory().createXMLStreamReader(in);
		} catch (XMLStreamException e) {
			throw ConverterException.wrapAsConverterException(e);
		}
	} // createXMLStreamReader(Reader)
	
	/**
	 * * Create a reader of a SAX input source. As in SAX, its character
	 * stream is read first, then its byte stream (in its encoding, if one is
	 * given), and else the document at its system id. The system id is kept
	 * for relative references.
	 *
	 * @param in XML input source
	 * @return StAX reader
	 * @exception ConverterException Reader cannot be created
	 */
	public static synchronized XMLStreamReader createXMLStreamReader(InputSource in)
	throws ConverterException {
		try {
			if (in.getCharacterStream() != null)
				return factory().createXMLStreamReader(in.getSystemId(),in.getCharacterStream());
			if (in.getByteStream() != null) {
				if (in.getEncoding() != null && in.getSystemId() != null)
					return factory().createXMLStreamReader(in.getSystemId(),decode(in.getByteStream(),in.getEncoding()));
				if (in.getEncoding() != null)
					return factory().createXMLStreamReader(in.getByteStream(),in.getEncoding());
				return factory().createXMLStreamReader(in.getSystemId(),in.getByteStream());
			}
			return factory().createXMLStreamReader(new StreamSource(in.getSystemId()));
		} catch (XMLStreamException e) {
			throw ConverterException.wrapAsConverterException(e);
		}
	} // createXMLStreamReader(InputSource)
	
}
