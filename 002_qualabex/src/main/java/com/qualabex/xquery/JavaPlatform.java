package com.qualabex.xquery;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.util.XQueryException;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.URIResolver;

import org.xml.sax.XMLReader;

/**
 *  This class abstracts various platform-specific dependencies.
 *
 */
class JavaPlatform implements PlatformFactory, Platform
{

    /**
     * This shared instance has a null config. Only instances from newPlatform can use getXMLReader
     * or giveXMLReader.
     */
    public static final PlatformFactory Factory = new JavaPlatform();
    
    //--------------------------------------------------------------------
    // PlatformFactory Implementation
    //--------------------------------------------------------------------
    
    /**
     *  Constructor.
     */
    private JavaPlatform() {
        this.config = null;
    }

    /**
     *  Gets a default system URI resolver.
     */
    public URIResolver getURIResolver() {
        return URIResolverImpl.getInstance();
    }

    /**
     *  Creates a new platform;
     */
    public Platform newPlatform(Configuration config) throws XQueryException {
        return new JavaPlatform(config);
    }

    //--------------------------------------------------------------------
    // Platform Implementation
    //--------------------------------------------------------------------
    /**
     *  Constructor.
     *
     *  @param config the saxon configuration.
     */
    private JavaPlatform(Configuration config) {
        this.config = config;
    }

    /**
     *  Gets a source parser from the Saxon configuration.
     */
    public XMLReader getXMLReader() {
        // A reader taken here should be handed back through giveXMLReader for reuse.
        return config.getSourceParser();
    }
    
    /**
     *  Gives a source parser back to Saxon for reuse.
     */
    public void giveXMLReader(XMLReader reader) {

        config.reuseSourceParser(reader);
    }

    /**
     *  Create an instance of a StAX XMLInputFactory.
     *
     *  @throws XQueryException if instantiation fails for the given parameter.
     */
    public XMLInputFactory getXMLInputFactory(String spec)
            throws XQueryException
    {
        // if unspecified input factory, return the cached Wstx factory.
        XMLInputFactory xif = null;
        // A null spec uses one cached Wstx factory, created once with prolog whitespace reporting
        // off. Any load or setup failure is reported as U0005 naming that class.
        if (spec == null) {
            if (PlatformXMLInputFactory == null) {
                try {
                    spec = "com.ctc.wstx.stax.WstxInputFactory";
                    Class clazz = 
                            com.qualabex.xquery.util.ClassLoader.loadExternalClass(spec);
                    xif = (XMLInputFactory)clazz.newInstance();
                    xif.setProperty("org.codehaus.stax2.reportPrologWhitespace",
                                    "false");
                } catch (Exception eat) {
                    String[] args = {spec};
                    throw new XQueryException("U0005", XQXMLMessage.Messages, args, eat);
                }
                PlatformXMLInputFactory = xif;
            }
            return PlatformXMLInputFactory;
        }
        String className;
        Properties properties = null; 
        // Without '=' the whole spec is a class name. Otherwise it is a property list whose
        // XMLInputFactory key names the class, and the remaining entries are set as factory
        // properties.
        if (spec.indexOf('=') == -1) {
            className = spec;
        }
        else {
            properties = StaticContext.convertToProperties(spec); 
            className = properties.getProperty("XMLInputFactory");
            // The error argument is null here because the key is missing.
            if (className == null) {
                String[] args = {className};
                throw new XQueryException("U0005", XQXMLMessage.Messages, args);
            }
            // Removed so it is not passed to setProperty below.
            properties.remove("XMLInputFactory");
        } 
        // "stax" in any case selects the default StAX factory, created once and cached.
        if (STAX.equalsIgnoreCase(className)) {
            if (StaxInputFactory == null) {
                try {
                    StaxInputFactory = XMLInputFactory.newInstance();
                } catch (FactoryConfigurationError error) {
                    throw new XQueryException(error);
                }
            }
            xif = StaxInputFactory;
        }
        else { 
            // Any other name is loaded and instantiated fresh on each call. Each failure type is
            // reported as U0005 with the class name.
            try {
                Class clazz = 
                        com.qualabex.xquery.util.ClassLoader.loadExternalClass(className);
                xif = (XMLInputFactory)clazz.newInstance();
            }
            catch (ClassCastException e)
            {
                String[] args = {className};
                throw new XQueryException("U0005", XQXMLMessage.Messages, args, e);
            }
            catch (ClassNotFoundException e)
            {
                String[] args = {className};
                throw new XQueryException("U0005", XQXMLMessage.Messages, args, e);
            }
            catch (InstantiationException e)
            {
                String[] args = {className};
                throw new XQueryException("U0005", XQXMLMessage.Messages, args, e);
            }
            catch (IllegalAccessException e)
            {
                String[] args = {className};
                throw new XQueryException("U0005", XQXMLMessage.Messages, args, e);
            }
        } 
        assert xif != null;
        if (properties != null) {
            for (Iterator i = properties.entrySet().iterator();
                 i.hasNext(); ) {
                Map.Entry key_value = (Map.Entry)i.next();
                xif.setProperty((String)key_value.getKey(),
                                (String)key_value.getValue());
            }
        } 
        return xif;
    }

    /**
     *  Skips from the current start element to its corresponding end element.
     */
    public void skipElement(XMLStreamReader stax)
            throws XQueryException
    {
        assert stax != null &&
               stax.getEventType() == XMLStreamReader.START_ELEMENT;
        try {
            int[] leveler = Constants.XMLStreamReaderLevelModifier;
            // The level starts at 1 for the current start element; nested starts add one and ends
            // subtract one. Example: for <a><b/></a> it goes 1, 2 at b's start, 1 at b's end, 0 at
            // a's end, and the loop stops on a's end element.
            int level = leveler[XMLStreamReader.START_ELEMENT];
            while (level > 0) {
                level += leveler[stax.next()]; 
            }
            assert stax.getEventType() == XMLStreamReader.END_ELEMENT;
        } catch (XMLStreamException e) {
            throw new XQueryException(e);
        }
    }

    /**
     *  Converts a byte array to a string with encoding.
     */
    public String convertToString(byte[] bytes, String encoding)
            throws XQueryException
    {
        assert bytes != null;
        String result = null;
        // A null encoding decodes with the platform default charset.
        if (encoding == null) {
            result = new String(bytes);
        } else {
            try {
                result = new String(bytes, encoding);
            } catch (UnsupportedEncodingException e) {
                throw new XQueryException(
                        XQXMLMessage.Messages.getMessageWithoutPrefix("U0013",
                                                         new Object[]{encoding}),
                        e);
            }
        }
        return result;
    }

    //--------------------------------------------------------------------
    // Instance members
    //--------------------------------------------------------------------
    private final Configuration config; 

    //--------------------------------------------------------------------
    // Platform constants
    //--------------------------------------------------------------------

    /** Stax name. */
    private static final String STAX = "stax";

    // Cached factory instances.
    private static XMLInputFactory StaxInputFactory; 
    private static XMLInputFactory PlatformXMLInputFactory; 
}
