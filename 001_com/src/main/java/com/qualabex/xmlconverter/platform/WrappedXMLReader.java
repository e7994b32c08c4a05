package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.interfaces.ICancellable;
import com.qualabex.xmlconverter.interfaces.IConversionController;
import com.qualabex.xmlconverter.interfaces.IConversionControllerNotifier;
import com.qualabex.xmlconverter.interfaces.IDispatchable;
import com.qualabex.xmlconverter.interfaces.ISource2XHandler;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * The {@link WrappedXMLReader} class simply wraps an XML reader with knowledge
 * on how to connect the reader to an {@link XHandler} by means of registering
 * a {@link SAX2XHandler} with the reader.
 */
public class WrappedXMLReader implements ISource2XHandler, ICancellable, IConversionControllerNotifier
{
  protected XMLReader m_XMLReader;
  protected SAX2XHandler m_sax2xhandler;
  protected IConversionController m_controller;

  public WrappedXMLReader(XMLReader reader)
  {
    m_XMLReader = reader;
  }
  public void setXHandler(XHandler xhandler)
  {
    // A new SAX2XHandler replaces any earlier one on each call. The controller stored so far is
    // handed to it, so the controller may be set before or after this call.
    m_sax2xhandler = new SAX2XHandler(xhandler);
    m_sax2xhandler.setConversionController(m_controller);
    m_XMLReader.setContentHandler(m_sax2xhandler);
    m_XMLReader.setDTDHandler(m_sax2xhandler);
    try
    {
      // This is the standard SAX2 property for comment, CDATA, DTD and entity events. Readers
      // lacking it throw, which is caught, so those events are simply not delivered.
      m_XMLReader.setProperty("http://xml.org/sax/properties/lexical-handler", m_sax2xhandler);
    }
    catch (SAXNotRecognizedException | SAXNotSupportedException snrex)
    {
      // the reader does not support lexical events; ignore
    }
  }
  public void cancel(Throwable t)
  {
    // Before setXHandler there is nothing to cancel, and the call does nothing.
    if (m_sax2xhandler != null)
      m_sax2xhandler.cancel(t);
  }
  public void setConversionController(IConversionController controller)
  {
    m_controller = controller;
    if (m_sax2xhandler != null)
      m_sax2xhandler.setConversionController(controller);
  }

  /**
   * The {@link WrappedXMLReader.Dispatchable} subclass extends the root
   * class by implementing the {@link IDispatchable} interface. Stepping
   * through the input with {@link IDispatchable#next()} is not supported
   * by this subclass, so an exception is raised.
   */
  public static class Dispatchable extends WrappedXMLReader
                                   implements IDispatchable
  {
    private InputSource m_source;

    /**
     * Constructs a new {@link Dispatchable}.
     * 
     * @param reader - the XML reader to be wrapped
     * @param source - the data source to pass as input to the XML reader
     */
    public Dispatchable(XMLReader reader, InputSource source)
    {
      super(reader);
      m_source = source;
    }
    public void runToEnd() throws IOException,ConverterException
    {
      try
      {
        // The whole input is parsed in this one call. SAXExceptions are wrapped, while
        // IOExceptions pass through unchanged.
        m_XMLReader.parse(m_source);
      }
      catch (SAXException se)
      {
        throw ConverterException.wrapAsConverterException(se);
      }
    }
    public boolean next() throws InternalConverterError
    {
      // Always throws, so this class can only be driven through runToEnd.
      throw new InternalConverterError(Translate.format("conv.MethodNotSupported", "next()", getClass().getName()));
    }
  }
}
