/*
 * Adapts the StAX XMLStreamWriter interface onto an XHandler, so code that writes through a stream
 * writer drives handler callbacks instead of producing text. A start element is held open.
 * writeStartElement records its names and pushes them on three parallel stacks, and attributes
 * then collect in one shared set. The next content, start, end or document-end call emits
 * startElement with those attributes before its own event, and writeEndElement pops the stacks to
 * supply the matching end names. Each write method first rethrows any exception recorded by
 * cancel; a failure inside a write is reported to the conversion controller and rethrown wrapped
 * as an XMLStreamException, so setXHandler must come before any write and the controller must be
 * set before a failure can be reported.
 */
package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.ICancellable;
import com.qualabex.xmlconverter.interfaces.IConversionController;
import com.qualabex.xmlconverter.interfaces.IConversionControllerNotifier;
import com.qualabex.xmlconverter.interfaces.ISource2XHandler;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.utilities.Translate;
import com.qualabex.xmlconverter.utilities.VectorStack;

import java.util.Stack;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLStreamWriter2XHandler
	implements XMLStreamWriter, XMLStreamConstants, ISource2XHandler, ICancellable, IConversionControllerNotifier
{
	private XHandler m_xhandler;
	/**
	 * Holds the first throwable passed to cancel, already wrapped. Once it is set, the methods
	 * that check it throw it, and later cancels leave it unchanged.
	 */
	private XMLStreamException m_exception;
	private IConversionController m_controller;

	/**
	 * One set is reused for every element: startElement resets it, writeAttribute fills it, and
	 * closeCurrentStartElement hands it to the handler.
	 */
	private AttributeSet m_attributes = new AttributeSet(null,null,null);
	
	/**
	 * True from startElement until closeCurrentStartElement emits the pending element; while it is
	 * true, writeAttribute calls still belong to that element.
	 */
	private boolean m_inStartElement;
	private String m_uri;
	private String m_localName;
	private String m_qname;
	
	/**
	 * Holds one entry per open element, as does m_localNameStack. writeEndElement pops both
	 * together with m_writerStack, so they move in step apart from the writer stack's base entry.
	 */
	private Stack<String> m_uriStack = new Stack<String>();
	private Stack<String> m_localNameStack = new Stack<String>();
	private VectorStack<StAXEvent> m_writerStack = new VectorStack<StAXEvent>(10);
	/**
	 * Namespace lookups are built over the writer stack, so bindings that setPrefix or
	 * setDefaultNamespace add to its entries are what getPrefix and getNamespaceContext work from.
	 */
	private StAXNamespaceContext m_context= new StAXNamespaceContext(m_writerStack);

	public XMLStreamWriter2XHandler()
	{
		// This base entry gives setPrefix and setDefaultNamespace, which peek the top, a frame to
		// bind on before the first element is started.
		m_writerStack.push(new StAXEvent(START_ELEMENT));
	}

	@Override public void cancel(Throwable t)
	{
		if (m_exception == null) m_exception = ConverterException.wrapAsXMLStreamException(t);
	}

	@Override public void setConversionController(IConversionController controller)
	{
		m_controller = controller;
	}

	@Override public void setXHandler(XHandler xhandler)
	{
		m_xhandler = xhandler;
	}

	private void reportException(Exception e)
	{
		// Skipped once a cancel exception is recorded, so a failure after cancellation is only
		// rethrown and not reported to the controller again.
		if (m_exception == null) m_controller.conversionException(this, e);
	}

	private void closeCurrentStartElement() throws Exception
	{
		// Runs before any event that must follow the start tag; without it the handler would see
		// text or children before their parent's startElement.
		if (m_inStartElement)
		{
			m_xhandler.startElement(m_uri, m_localName, m_qname, m_attributes);
			m_inStartElement = false;
		}
	}

	private String qname(String prefix, String localName)
	{
		// For example, prefix "ns" and local name "item" give "ns:item", while a null or empty
		// prefix gives just "item".
		if (prefix == null || prefix.length() == 0) return localName;
		return prefix+":"+localName;
	}

	private void startElement(String prefix, String localName, String uri)
	{
		// Clearing here drops the previous element's attributes; every caller has already emitted
		// that element through closeCurrentStartElement.
		m_attributes.reset();
		m_qname = qname(prefix, localName);
		m_writerStack.push(new StAXEvent(START_ELEMENT,m_qname));
		m_localName = localName;
		m_localNameStack.push(localName);
		m_uri = uri;
		m_uriStack.push(uri);
		m_inStartElement = true;
	}

	@Override public void close() throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;
	}

	@Override public void flush() throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;
	}

	@Override public NamespaceContext getNamespaceContext()
	{
		return m_context;
	}

	@Override public String getPrefix(String uri) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;
		return m_context.getPrefix(uri);
	}

	@Override public Object getProperty(String name) throws IllegalArgumentException
	{
		// No properties are supported: a null name gets a NullPointerException and any other name
		// an IllegalArgumentException.
		if (name == null) throw new NullPointerException(Translate.format("io.stax!1"));
		throw new IllegalArgumentException(Translate.format("io.stax!2",name));
	}

	@Override public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;

		try
		{
			if (prefix == null || prefix.isEmpty())
			{
				m_attributes.addAttribute(localName, value, "");
			}
			else
			{
				// The attribute is keyed by its prefixed name, so prefix "x" and local name "id"
				// give "x:id", and a null URI is stored as the empty string.
				m_attributes.addAttribute(prefix+':'+localName,value,(namespaceURI != null? namespaceURI : ""));
			}
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;
		
		try
		{
			if (namespaceURI == null || namespaceURI.isEmpty())
			{
				m_attributes.addAttribute(localName, value, "");
			}
			else
			{
				// Unlike the prefixed form, the name stays unprefixed here and only the URI sets
				// it apart.
				m_attributes.addAttribute(localName,value,namespaceURI);
			}
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeAttribute(String localName, String value) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;

		try
		{
			m_attributes.addAttribute(localName, value, "");
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeCData(String data) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;

		try
		{
			closeCurrentStartElement();
			// The text goes to the handler's characters so that it arrives between startCDATA and
			// endCDATA.
			m_xhandler.startCDATA();
			char[] buffer = data.toCharArray();
			m_xhandler.characters(buffer, 0, buffer.length);
			m_xhandler.endCDATA();
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeCharacters(char[] text, int start, int len) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;

		try
		{
			closeCurrentStartElement();
			m_xhandler.characters(text, start, len);
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeCharacters(String text) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;

		try
		{
			// Converting first means a null text fails before the pending start element is
			// emitted; that failure is still reported and wrapped like any other.
			char[] buffer = text.toCharArray();
			closeCurrentStartElement();
			m_xhandler.characters(buffer,0,buffer.length);
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeComment(String data) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;

		try
		{
			closeCurrentStartElement();
			char[] buffer = data.toCharArray();
			m_xhandler.comment(buffer, 0, buffer.length);
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeEndDocument() throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;

		try
		{
			closeCurrentStartElement();
			m_xhandler.endDocument();
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeEndElement() throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;

		try
		{
			closeCurrentStartElement();
			// The writer-stack entry supplies the qualified name, and the other two stacks supply
			// the URI and local name. Because of the base entry, one end call too many pops that
			// entry and then fails on the empty URI stack, which goes through the usual
			// report-and-wrap path.
			StAXEvent startElement = m_writerStack.pop();
			m_xhandler.endElement(m_uriStack.pop(), m_localNameStack.pop(), startElement.name());
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeProcessingInstruction(String target, String data) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;
		
		try
		{
			closeCurrentStartElement();
			m_xhandler.processingInstruction(target,data);
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeProcessingInstruction(String target) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;
		
		try
		{
			closeCurrentStartElement();
			// The single-argument form passes null as the data.
			m_xhandler.processingInstruction(target, null);
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeStartDocument() throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;
		
		try
		{
			m_xhandler.startDocument();
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	/**
	 * The encoding argument is not passed on; each writeStartDocument form only calls
	 * startDocument.
	 */
	@Override public void writeStartDocument(String encoding) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;
		
		try
		{
			m_xhandler.startDocument();
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeStartDocument(String encoding, String version) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;
		
		try
		{
			m_xhandler.startDocument();
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;
		
		try
		{
			closeCurrentStartElement();
			startElement(prefix,localName,namespaceURI);
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;
		
		try
		{
			closeCurrentStartElement();
			startElement(null,localName,namespaceURI);
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void writeStartElement(String localName) throws XMLStreamException
	{
		if (m_exception != null) throw m_exception;
		
		try
		{
			closeCurrentStartElement();
			startElement(null,localName,null);
		}
		catch (Exception e)
		{
			reportException(e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	@Override public void setDefaultNamespace(String uri) throws XMLStreamException
	{
		// Binds on the top writer-stack entry: the innermost open element, or the base entry
		// before any element. Unlike the write methods, it does not check for a cancel exception.
		m_writerStack.peek().addNamespace("",uri);
	}

	@Override public void setPrefix(String prefix, String uri) throws XMLStreamException
	{
		m_writerStack.peek().addNamespace(prefix,uri);
	}

	@Override public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException
	{
		if (prefix == null || prefix.length() == 0 || prefix.equals("xmlns")) writeDefaultNamespace(namespaceURI);
	}

	@Override public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException
	{
	}
	
	private XMLStreamException unimplemented(String method)
	{
		// Shared by the operations this writer does not support: empty elements, DTDs, entity
		// references and replacing the namespace context.
		return new XMLStreamException(Translate.format("conv.MethodNotSupported",method, getClass().getName()));
	}

	@Override public void setNamespaceContext(NamespaceContext context) throws XMLStreamException
	{ throw unimplemented("setNamespaceContext"); }

	@Override public void writeDTD(String dtd) throws XMLStreamException
	{ throw unimplemented("writeDTD"); }

	@Override public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
	{ throw unimplemented("writeEmptyElement"); }

	@Override public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException
	{ throw unimplemented("writeEmptyElement"); }

	@Override public void writeEmptyElement(String localName) throws XMLStreamException
	{ throw unimplemented("writeEmptyElement"); }

	@Override public void writeEntityRef(String name) throws XMLStreamException
	{ throw unimplemented("writeEntityRef"); }
}
