package com.qualabex.xquery.util;

import com.qualabex.xquery.XQXMLMessage;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

/**
 * Calls the XML converters (com.qualabex.xmlconverter) by reflection, so that the engine needs
 * them only on the run-time class path. The converter classes are looked up on first use; when they
 * cannot be loaded, U0007 is raised. An exception thrown by the converters is raised as U0008.
 */
public class XMLConverters {

    /**
     * The one ConverterFactory that makes every converter and resolver. It is set last by init,
     * so a non-null value means all the handles below are set.
     */
    private static Object factory = null;

    private static Method factoryNewConvertToXML = null;

    private static Method factoryNewResolver = null;

    private static Method factoryNewConvertFromXML = null;

    private static Method converterAnalyze = null;

    private static Method converterConvert = null;

    private static Method converterGetSAXSource = null;

    private static Method fromXMLConvert = null;

    private static Method resolverGetSAXSource = null;

    private static Method resolverGetXMLStreamReader = null;

    private static Class inputStreamResult = null;

    private static Method inputStreamResultGetInputStream = null;

    private XMLConverters() { }

    /**
     * The factory class is loaded by the engine's class loader rules; the other converter classes
     * come from the loader of the factory class.
     */
    private static synchronized void init() throws XQueryException {
        if (factory != null) {
            return;
        }
        try {
            Class factoryClass = ClassLoader.loadExternalClass(
                    "com.qualabex.xmlconverter.ConverterFactory");
            Method newConvertToXML = factoryClass.getMethod("newConvertToXML",
                                                            new Class[] { String.class });
            Method newResolver = factoryClass.getMethod("newResolver", (Class[])null);
            Method newConvertFromXML = factoryClass.getMethod("newConvertFromXML",
                                                              new Class[] { String.class });
            Class convertToXML = newConvertToXML.getReturnType();
            Class resolver = newResolver.getReturnType();
            Class result = Class.forName("com.qualabex.xmlconverter.InputStreamResult", true,
                                         factoryClass.getClassLoader());

            factoryNewConvertToXML = newConvertToXML;
            factoryNewResolver = newResolver;
            factoryNewConvertFromXML = newConvertFromXML;
            fromXMLConvert = newConvertFromXML.getReturnType().getMethod("convert",
                    new Class[] { Source.class, Result.class });
            converterAnalyze = convertToXML.getMethod("analyze",
                    new Class[] { Source.class, Result.class });
            converterConvert = convertToXML.getMethod("convert",
                    new Class[] { Source.class, Result.class, Source.class });
            converterGetSAXSource = convertToXML.getMethod("getSAXSource",
                    new Class[] { Source.class });
            resolverGetSAXSource = resolver.getMethod("getSAXSource",
                    new Class[] { String.class, String.class });
            resolverGetXMLStreamReader = resolver.getMethod("getXMLStreamReader",
                    new Class[] { String.class, String.class });
            inputStreamResult = result;
            inputStreamResultGetInputStream = result.getMethod("getInputStream", (Class[])null);
            factory = factoryClass.newInstance();
        } catch (Exception e) {
            throw new XQueryException("U0007", XQXMLMessage.Messages, messageOf(e), e);
        } catch (LinkageError e) {
            throw new XQueryException("U0007", XQXMLMessage.Messages, messageOf(e), e);
        }
    }

    private static String messageOf(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }

    /**
     * An exception thrown by the called method becomes U0008 with that exception as the cause.
     */
    private static Object invoke(Method method, Object target, Object[] args)
            throws XQueryException {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw new XQueryException("U0008", XQXMLMessage.Messages, messageOf(t), t);
        } catch (IllegalAccessException e) {
            throw new XQueryException("U0008", XQXMLMessage.Messages, messageOf(e), e);
        }
    }

    /**
     * A new ConvertToXML for the converter description, e.g. "EDI" or "converter:EDI:tbl=yes".
     * It runs init, so callers take it before they read the method handles.
     */
    private static Object newConvertToXML(String converter) throws XQueryException {
        init();
        return invoke(factoryNewConvertToXML, factory, new Object[] { converter });
    }

    /**
     * A new ConverterResolver, for converter: and adapter: URIs.
     */
    public static Object getConverterResolver() throws XQueryException {
        init();
        return invoke(factoryNewResolver, factory, null);
    }

    /**
     * Writes the analysis report of the source to the result.
     */
    public static void invokeConvertToXMLAnalyze(String converter, Source source, Result result)
            throws XQueryException {
        Object toXML = newConvertToXML(converter);
        invoke(converterAnalyze, toXML, new Object[] { source, result });
    }

    /**
     * Converts the source to XML in the result, guided by a report that analyze wrote.
     */
    public static void invokeConvertToXMLConvert(String converter, Source source, Result result,
                                                 DOMSource report)
            throws XQueryException {
        Object toXML = newConvertToXML(converter);
        invoke(converterConvert, toXML, new Object[] { source, result, report });
    }

    /**
     * Converts the XML source to the converter's format in the result.
     */
    public static void invokeConvertFromXMLConvert(String converter, Source source, Result result)
            throws XQueryException {
        init();
        Object fromXML = invoke(factoryNewConvertFromXML, factory, new Object[] { converter });
        invoke(fromXMLConvert, fromXML, new Object[] { source, result });
    }

    /**
     * The source converted to XML, read as SAX events.
     */
    public static SAXSource invokeGetSAXSource(String converter, StreamSource source)
            throws XQueryException {
        Object toXML = newConvertToXML(converter);
        return (SAXSource)invoke(converterGetSAXSource, toXML, new Object[] { source });
    }

    /**
     * The document of a converter: or adapter: URI, read through a resolver from
     * getConverterResolver.
     */
    public static SAXSource invokeGetSAXSource(Object converterResolver, String href, String base)
            throws XQueryException {
        init();
        return (SAXSource)invoke(resolverGetSAXSource, converterResolver,
                                 new Object[] { href, base });
    }

    /**
     * The same as invokeGetSAXSource(Object, String, String), read as a stream reader.
     */
    public static XMLStreamReader invokeGetXMLStreamReader(Object converterResolver, String href,
                                                           String base)
            throws XQueryException {
        init();
        return (XMLStreamReader)invoke(resolverGetXMLStreamReader, converterResolver,
                                       new Object[] { href, base });
    }

    /**
     * A result whose converted data the caller reads from invokeGetInputStream.
     */
    public static Result newInputStreamResult() throws XQueryException {
        init();
        try {
            return (Result)inputStreamResult.newInstance();
        } catch (Exception e) {
            throw new XQueryException("U0008", XQXMLMessage.Messages, messageOf(e), e);
        }
    }

    /**
     * The stream of a result from newInputStreamResult, once a conversion has been started on it.
     */
    public static InputStream invokeGetInputStream(Result result) throws XQueryException {
        init();
        return (InputStream)invoke(inputStreamResultGetInputStream, result, null);
    }
}
