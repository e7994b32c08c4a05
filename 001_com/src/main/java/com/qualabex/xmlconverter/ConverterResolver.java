/*
 * Turns a URI plus base into a JAXP Source or Result whose stream is already open, picking how to
 * open it by the URI's protocol: converter or adapter URLs go through ConverterFile, file URLs
 * open a local file, data URLs are Base64-decoded in memory, res URLs are searched on the class
 * path, and anything else is opened as a java.net.URL. The public stream helpers sit on top of
 * resolveInner and outputStreamResolver. getXMLStreamReader and getSAXSource handle adapter URLs:
 * they resolve the embedded tail URL through resolve, then run its bytes through a ConvertToXML
 * built by the factory, closing the stream if any step fails. Each ConverterFile gets its own
 * getCopy of this resolver's configuration.
 */
package com.qualabex.xmlconverter;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.impl.ConverterFile;
import com.qualabex.xmlconverter.interfaces.StAXResolver;
import com.qualabex.xmlconverter.platform.XWriter2XMLStreamReader;
import com.qualabex.xmlconverter.utilities.AdapterUrl;
import com.qualabex.xmlconverter.utilities.Base64;
import com.qualabex.xmlconverter.utilities.FileHelpers;
import com.qualabex.xmlconverter.utilities.StUrl;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class ConverterResolver implements StAXResolver
{
    /**
     * Created on demand by getXMLStreamReader and getSAXSource when still null, so those two work
     * even after the no-argument constructor.
     */
    private ConverterFactory m_factory;
    /**
     * Holds the getCopy of the factory's configuration; converter and adapter branches pass
     * ConverterFile a further getCopy of it rather than this object.
     */
    private Configuration m_configuration;

    ConverterResolver(ConverterFactory factory)
    {
        m_factory = factory;
        m_configuration = factory.getConfiguration().getCopy();
    }

    /**
     * Leaves both fields null, so setConfiguration must be called before resolving converter or
     * adapter URLs, which call getConfiguration().getCopy().
     */
    ConverterResolver()
    {
    }

    public Configuration getConfiguration()
    {
        return m_configuration;
    }

    public void setConfiguration(Configuration cfg)
    {
        this.m_configuration = cfg;
    }

    public ConverterFactory getFactory()
    {
        return this.m_factory;
    }

    public void setFactory(ConverterFactory factory)
    {
        this.m_factory = factory;
    }

    /**
     * throwException only matters for the final java.net.URL fallback; failures in the converter,
     * adapter, file and data branches always throw TransformerException. Every Source returned is
     * a StreamSource whose system id is the canonical URL and whose input stream is already open,
     * so a JAXP consumer reads that stream instead of reopening the id.
     */
    public Source resolveInner(String uri, String base, boolean throwException)
            throws TransformerException
    {
        if (doTRACE)
            TRACE("ConverterResolver.resolveInner(" + "\"" + uri + "\", " + "\"" + base + "\", " + throwException + ")");

        StUrl sturl = StUrl.newInstance(uri, base);

        // Lowercased here, so "FILE:" or "Converter:" match the first two branches, while the data
        // and res tests below compare the raw protocol and are case-sensitive.
        String protocol = sturl.getProtocol().toLowerCase();

        if (protocol.equals("converter") || protocol.equals("adapter"))
        {
            try
            {
                ConverterFile converterFile = new ConverterFile(sturl.getCanonical(), getConfiguration().getCopy());
                // The canonical system id is kept on the source so relative references inside the
                // document can still resolve against it.
                StreamSource source = new StreamSource(sturl.getCanonical());
                source.setInputStream(converterFile.getInputStream());
                return source;
            } catch (ConverterException ce)
            {
                throw new TransformerException(Translate.format("convImpl.SysIdNotFound", sturl.getCanonical()), ce);
            }
        }
        else if (protocol.equals("file"))
        {
            String pathname = sturl.getLocalFilePath();

            try
            {
                StreamSource source = new StreamSource(sturl.getCanonical());
                source.setInputStream(new FileInputStream(pathname));
                return source;
            } catch (Exception e)
            {
                throw new TransformerException(Translate.format("convImpl.SysIdNotFound", sturl.getCanonical()), e);
            }
        }
        else
        {
            if (sturl.getProtocol().equals("data"))
            {
                // The whole URL string, not only its payload, is handed to Base64URI, and the
                // decoded bytes are held in memory.
                Base64.Base64URI b64u = new Base64.Base64URI(sturl.toString());
                InputStream is;
                try
                {
                    is = new ByteArrayInputStream(Base64.fromBase64URI(b64u));
                } catch (MalformedURLException murle)
                {
                    throw new TransformerException(Translate.format("convImpl.SysIdNotFound", sturl.getCanonical()), murle);
                } catch (Base64.Base64DecodingException b64de)
                {
                    throw new TransformerException(Translate.format("convImpl.SysIdNotFound", sturl.getCanonical()), b64de);
                }

                StreamSource source = new StreamSource(sturl.getCanonical());
                source.setInputStream(is);
                return source;
            }

            if (sturl.getProtocol().equals("res"))
            {
                // Assuming the canonical form starts with the four characters "res:", this drops
                // them and Str.ltrim removes leading '/' and '\' characters before one '/' is
                // prefixed; for example "res:/a/b.xml" becomes "/a/b.xml".
                String pathname = sturl.getCanonical().substring(4);
                pathname = '/' + Str.ltrim(pathname, "/\\");
                // Three lookups are tried in turn: this class's loader, the system class loader,
                // then Class.getResourceAsStream, which treats the leading '/' as a path from the
                // class-path root.
                InputStream is = ConverterResolver.class.getClassLoader().getResourceAsStream(pathname);

                if (is == null)
                    if (doTRACE) TRACE("this.class.getClassLoader().getResourceAsStream(\"" + pathname + "\") failed");

                if (is == null)
                {
                    is = ClassLoader.getSystemResourceAsStream(pathname);

                    if (is == null)
                        if (doTRACE) TRACE("ClassLoader.getSystemResourceAsStream(\"" + pathname + "\") failed");
                }

                if (is == null)
                {
                    is = ConverterResolver.class.getResourceAsStream(pathname);

                    if (is == null)
                        if (doTRACE) TRACE("this.class.getResourceAsStream(\"" + pathname + "\") failed");
                }

                // If none of the lookups found the resource, control falls through to the generic
                // URL attempt below instead of failing here.
                if (is != null)
                {
                    StreamSource source = new StreamSource(sturl.getCanonical());
                    source.setInputStream(is);
                    return source;
                }
            }

            try
            {
                StreamSource source = new StreamSource(sturl.getCanonical());
                // Opens any scheme java.net.URL has a handler for, such as http or jar.
                source.setInputStream(new URL(source.getSystemId()).openStream());
                return source;
            } catch (Exception e)
            {
                // resolve always passes false, so an unreachable URL reaches its callers as null
                // rather than as an exception.
                if (throwException)
                    throw ConverterException.wrapAsTransformerException(e);
                else
                    return null;
            }
        }
    }

    /**
     * An empty uri yields null before any parsing; uri must not be null, since length() is called
     * on it.
     */
    public Source resolve(String uri, String base) throws TransformerException
    {
        if (uri.length() == 0) return null;

        return resolveInner(uri, base, false);
    }

    /**
     * Same protocol dispatch as resolveInner but for writing; here the file test uses the raw
     * protocol, and data or res URLs have no branch of their own and go to the URLConnection
     * fallback. Any failure in that fallback returns null rather than throwing.
     */
    public Result outputStreamResolver(String uri, String base)
            throws javax.xml.transform.TransformerException, java.io.IOException
    {
        if (doTRACE)
            TRACE("ConverterResolver.outputStreamResolver(" + "\"" + uri + "\", " + "\"" + base + "\")");

        StUrl sturl = StUrl.newInstance(uri, base);

        // Built once with the canonical system id; each branch only attaches its output stream to
        // it.
        StreamResult result = new StreamResult(sturl.getCanonical());

        String protocol = sturl.getProtocol().toLowerCase();

        if (protocol.equals("converter") || protocol.equals("adapter"))
        {
            try
            {
                ConverterFile converterFile = new ConverterFile(sturl.getCanonical(), getConfiguration().getCopy());
                result.setOutputStream(converterFile.getOutputStream());
                return result;
            } catch (ConverterException e)
            {
                throw new javax.xml.transform.TransformerException(Translate.format("convImpl.SysIdNotFound", sturl.getCanonical()), e);
            }
        }

        if (sturl.getProtocol().equals("file"))
        {
            String pathname = sturl.getLocalFilePath();

            try
            {
                result.setOutputStream(new FileOutputStream(pathname));
                return result;
            } catch (Exception e)
            {
                // Unlike the other branches, the message reports the local pathname, not the
                // canonical URL.
                throw new javax.xml.transform.TransformerException(Translate.format("convImpl.SysIdNotFound", pathname), e);
            }
        }

        try
        {
            URLConnection connection = new URL(result.getSystemId()).openConnection();
            // Output has to be enabled before getOutputStream is called, or URLConnection refuses
            // to give a stream.
            connection.setDoInput(false);
            connection.setDoOutput(true);
            result.setOutputStream(connection.getOutputStream());
            return result;
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns null when resolve does, that is for an empty uri or a URL that could not be opened;
     * the cast holds because every Source that resolveInner returns is a StreamSource. Any
     * throwable is passed through wrapAsIOException.
     */
    public InputStream createInputStream(String uri, String base) throws IOException
    {
        InputStream stream = null;

        try
        {
            StreamSource source = (StreamSource) resolve(uri, base);

            if (source != null) stream = source.getInputStream();

            return stream;
        } catch (Throwable t)
        {
            throw ConverterException.wrapAsIOException(t);
        }
    }

    public OutputStream createOutputStream(String uri, String base) throws IOException
    {
        OutputStream stream = null;

        try
        {
            StreamResult result = (StreamResult) outputStreamResolver(uri, base);

            // Unlike createInputStream, a null result is an error here; this IOException is itself
            // caught below and passed through wrapAsIOException.
            if (result == null)
                throw new IOException(Translate.format("sff.UnableToResolve", uri, base));

            stream = result.getOutputStream();

            return stream;
        } catch (Throwable t)
        {
            throw ConverterException.wrapAsIOException(t);
        }
    }

    /**
     * Returns null for any URL that StUrl does not parse as an AdapterUrl. The converter is named
     * by the canonical config URL when there is one, otherwise by the inline config part.
     */
    public XMLStreamReader getXMLStreamReader(String uri, String base) throws XMLStreamException
    {
        if (doTRACE)
            TRACE("ConverterResolver.getXMLStreamReader(" + "\"" + uri + "\", " + "\"" + base + "\")");

        if (m_factory == null) m_factory = new ConverterFactory();

        StUrl sturl = StUrl.newInstance(uri, base);

        if (!(sturl instanceof AdapterUrl)) return null;

        AdapterUrl adapterUrl = (AdapterUrl) sturl;

        // The internal Uri fully contains all of the data.
        // So we must set up the new stUrl so it references its internal Uri.

        StUrl tailUrl = adapterUrl.getTailUrl();

        if (tailUrl == null)
            throw new XMLStreamException(Translate.format("convImpl.MissingTail", sturl.getCanonical(), "getXMLStreamReader"));

        String tailString = tailUrl.getCanonical();

        String converter;

        if (adapterUrl.hasConfigUrl())
            converter = adapterUrl.getConfigUrl().getCanonical();
        else
            converter = adapterUrl.getConfigPart();

        StreamSource source;
        ConvertToXML toXML;

        source = null;
        toXML = null;

        try
        {
            // Get source data

            source = (StreamSource) resolve(tailString, null);

            if (source == null)
                throw new XMLStreamException(Translate.format("convImpl.BadTail", sturl.getCanonical()));

            // Create ConvertToXML Object.

            toXML = m_factory.newConvertToXML(converter);

            // Convert to XMLStreamReader

            XWriter2XMLStreamReader xmlsr;

            // The cast requires the ConvertToXML to return an XWriter2XMLStreamReader.
            // setAutoClose hands it the source, and on this success path the stream is left open
            // for the reader.
            xmlsr = (XWriter2XMLStreamReader) toXML.getXMLStreamReader(source);

            xmlsr.setAutoClose(source);

            return xmlsr;
        } catch (Exception e)
        {
            // Runs for every failure, including the null-tail check above; closeSourceStream
            // accepts a null source.
            closeSourceStream(source);
            throw ConverterException.wrapAsXMLStreamException(e);
        }
    }

    /**
     * Works like getXMLStreamReader, but returns a SAXSource and reports failures as
     * ConverterException; on success the stream stays open for whoever parses the SAXSource.
     */
    public SAXSource getSAXSource(String uri, String base) throws ConverterException
    {
        if (doTRACE)
            TRACE("ConverterResolver.getSAXSource(" + "\"" + uri + "\", " + "\"" + base + "\")");

        if (m_factory == null) m_factory = new ConverterFactory();

        StUrl sturl = StUrl.newInstance(uri, base);

        if (!(sturl instanceof AdapterUrl)) return null;

        AdapterUrl adapterUrl = (AdapterUrl) sturl;

        // The internal Uri fully contains all of the data.
        // So we must set up the new stUrl so it references its internal Uri.

        StUrl tailUrl = adapterUrl.getTailUrl();

        if (tailUrl == null)
            throw new ConverterException(Translate.format("convImpl.MissingTail", sturl.getCanonical(), "getSAXSource"));

        String tailString = tailUrl.getCanonical();

        String converter;

        if (adapterUrl.hasConfigUrl())
            converter = adapterUrl.getConfigUrl().getCanonical();
        else
            converter = adapterUrl.getConfigPart();

        StreamSource source;
        ConvertToXML toXML;

        source = null;
        toXML = null;

        try
        {
            // Get source data

            source = (StreamSource) resolve(tailString, null);

            if (source == null)
                throw new ConverterException(Translate.format("convImpl.BadTail", sturl.getCanonical()));

            // Create ConvertToXML Object.

            toXML = m_factory.newConvertToXML(converter);

            // Convert to SAXSource

            return toXML.getSAXSource(source);
        } catch (Exception e)
        {
            closeSourceStream(source);
            throw ConverterException.wrapAsConverterException(e);
        }
    }

    private static void closeSourceStream(StreamSource source)
    {
        if (source != null) FileHelpers.closeQuietly(source.getInputStream());
    }

    /**
     * Trace output goes to standard output.
     */
    private void TRACE(String msg)
    {
        System.out.println(msg);
    }

    /**
     * Read once when the class loads: setting the TRACE system property to any value, even an
     * empty one, turns tracing on for all instances.
     */
    private static boolean doTRACE = System.getProperty("TRACE") != null;
}
