/*
 * Supplies the Java code behind a set of extension XQuery functions: schema validation with an
 * optional XML report, SOAP web-service calls, HTTP requests, parsing of strings and bytes into
 * documents, EDI conversion, space trimming, and number and date formatting. A static block scans
 * this class's public methods once, derives an XQuery name and arity for each, and keeps those
 * that match a declared built-in function in a shared table. bind searches that table for each
 * call in a query and returns a call expression that runs the stored method on this instance. An
 * instance shares its evaluator's controller, configuration and name pool, and its execution
 * context must be set through setExecutionContext before any function that reads the base URI, the
 * platform or global variables runs. Java results are turned into the engine's values by the
 * nested converter.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.FunctionContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.URIResolverImpl;
import com.qualabex.xquery.Version;
import com.qualabex.xquery.axiom.om.OMElement;
import com.qualabex.xquery.axis2.addressing.EndpointReference;
import com.qualabex.xquery.axis2.client.Options;
import com.qualabex.xquery.axis2.client.ServiceClient;
import com.qualabex.xquery.axis2.util.XMLUtils;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.conversion.JavaConverter;
import com.qualabex.xquery.mediator.conversion.StaticToSaxon;
import com.qualabex.xquery.mediator.conversion.XQueryStreamReaderToDOMNode;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.ExecutionPlanImpl;
import com.qualabex.xquery.mediator.plan.HTTPClient;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.event.Builder;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.event.Receiver;
import com.qualabex.xquery.saxon.event.SaxonLocator;
import com.qualabex.xquery.saxon.event.Sender;
import com.qualabex.xquery.saxon.event.Sink;
import com.qualabex.xquery.saxon.expr.Expression;
import com.qualabex.xquery.saxon.expr.ExpressionVisitor;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.functions.FormatDate;
import com.qualabex.xquery.saxon.functions.JavaExtensionFunctionFactory;
import com.qualabex.xquery.saxon.functions.SystemFunction;
import com.qualabex.xquery.saxon.om.Axis;
import com.qualabex.xquery.saxon.om.AxisIterator;
import com.qualabex.xquery.saxon.om.DocumentInfo;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.StructuredQName;
import com.qualabex.xquery.saxon.om.ValueRepresentation;
import com.qualabex.xquery.saxon.pattern.NodeKindTest;
import com.qualabex.xquery.saxon.trans.DecimalSymbols;
import com.qualabex.xquery.saxon.trans.Err;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.type.ValidationException;
import com.qualabex.xquery.saxon.value.Base64BinaryValue;
import com.qualabex.xquery.saxon.value.BooleanValue;
import com.qualabex.xquery.saxon.value.CalendarValue;
import com.qualabex.xquery.saxon.value.DateTimeValue;
import com.qualabex.xquery.saxon.value.DateValue;
import com.qualabex.xquery.saxon.value.DoubleValue;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.NumericValue;
import com.qualabex.xquery.saxon.value.ObjectValue;
import com.qualabex.xquery.saxon.value.SingletonNode;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.TimeValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.saxonica.schema.ElementDecl;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.qualabex.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.ExceptionUtility;
import com.qualabex.xquery.util.SaxonConfiguration;
import com.qualabex.xquery.util.StringUtility;
import com.qualabex.xquery.util.XMLConverters;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.vstax.DocumentContext;
import com.qualabex.xquery.vstax.EndDocument;
import com.qualabex.xquery.vstax.EndElement;
import com.qualabex.xquery.vstax.IteratingXMLStreamReader;
import com.qualabex.xquery.vstax.NamespaceContextImpl;
import com.qualabex.xquery.vstax.StartDocument;
import com.qualabex.xquery.vstax.StartElement;
import com.qualabex.xquery.vstax.Text;
import com.qualabex.xquery.vstax.XMLStreamReaderIterator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends the Java extension function factory but binds only the methods listed in the static
 * table; choosing any other class is refused. Per-instance state is the execution context, the
 * evaluator and the decimal symbols reused by format_number.
 */
public final class DDXQBuiltInFunctions extends JavaExtensionFunctionFactory {
    /**
     * Set once after construction through setExecutionContext and null until then, so the
     * is-bound, validation, HTTP, EDI and base64 functions must not run before it is set.
     */
    private ExecutionContext executionContext;
    /**
     * Source of the controller, configuration, fresh XPath contexts and static context that the
     * tree-building and formatting functions use.
     */
    private final ExpressionEvaluator expressionEvaluator;
    /**
     * The configuration's name pool; init_ellefen_wscall registers the wscall attribute names in
     * it and wscall reads attributes by the fingerprints it returns.
     */
    private final NamePool namePool;
    /**
     * Fingerprints of the unprefixed, no-namespace attribute names read from the wscall service
     * element; all are filled in by init_ellefen_wscall during construction.
     */
    private int wscall_wrapAllErrorsAsSOAPFaultFingerprint;
    private int wscall_usernameFingerprint;
    private int wscall_passwordFingerprint;
    private int wscall_soapactionFingerprint;
    private int wscall_addressFingerprint;
    private int wscall_timeoutFingerprint;
    private int wscall_http_versionFingerprint;
    private int wscall_http_proxyHostFingerprint;
    private int wscall_http_proxyPortFingerprint;
    private int wscall_http_nonProxyHostsFingerprint;
    private int wscall_http_proxyUserFingerprint;
    private int wscall_http_proxyPasswordFingerprint;
    /**
     * Fingerprint of the compression attribute; it lacks the Fingerprint suffix of its siblings
     * but is set and read the same way.
     */
    private int wscall_compression;

    /**
     * Normalizes any failure to an XPathException so every catch block can rethrow with one
     * statement. An existing XPathException is returned unchanged, so a more specific subtype
     * thrown deeper still reaches callers that catch it, as validate_and_report does with
     * ValidationException.
     */
    private static XPathException handleError(Throwable t) {
        if (t instanceof XPathException) {
            return (XPathException) t;
        }
        else {
            // Other throwables keep their message and become the cause, so the original stack
            // trace stays reachable.
            return new XPathException(t.getMessage(), t);
        }
    }

    /**
     * Backs is-bound in the mediator namespace, since the me_ prefix moves it there. Looks up the
     * global variable by its plain string name and answers TRUE only when a real value is present.
     */
    public BooleanValue me_is_bound(StringValue name)
            throws XPathException
    {
        // An unknown name gives null; the two shared marker sequences from ExecutionPlanImpl stand
        // for an unbound variable and are compared by identity, so any other sequence object
        // counts as bound.
        Sequence sequence = executionContext.getGlobalVariableValue(name.getStringValue());

        // Return FALSE in cases we don't have an actual value

        if (sequence == null
         || sequence == ExecutionPlanImpl.UnboundOneSequence
         || sequence == ExecutionPlanImpl.UnboundEmptySequence)
         {
             return BooleanValue.FALSE;
         }
         else
         {
             return BooleanValue.TRUE;
         }
     }

    /**
     * Returns FALSE on a validation failure, but prepareValidation runs outside the try, so a node
     * that is neither element nor document, or a schema that cannot be resolved or loaded, still
     * raises an error instead of FALSE.
     */
    public BooleanValue isValid(NodeInfo nodeInfo, String schemaFile)
            throws XPathException {
        SchemaAwareConfiguration sac = prepareValidation(nodeInfo, schemaFile);

        try {
            // No error listener is passed, so the first problem doValidation meets is thrown and
            // ends validation.
            doValidation(nodeInfo, schemaFile, sac, null);
        }
        catch (XPathException e) {
            return BooleanValue.FALSE;
        }
        return BooleanValue.TRUE;
    }

    /**
     * Validate. In case of constraints errors , throw exceptions with a meaningful message.
     */
    public NodeInfo validate(NodeInfo nodeInfo, String schemaFile)
            throws XPathException {
        // Returns the input node itself, not a typed copy: the call only checks the node against
        // the schema and fails with the first constraint error it meets.
        try {
            SchemaAwareConfiguration sac = prepareValidation(nodeInfo, schemaFile);
            return doValidation(nodeInfo, schemaFile, sac, null);
        }
        catch (Throwable t) {
            throw handleError(t);
        }
    }

    /**
     * Checks the node kind, resolves the schema location against the execution context's base URI
     * with the platform's URI resolver, and adds that source to a configuration obtained from
     * SaxonConfiguration.createSaxonConfiguration for this call alone.
     */
    private SchemaAwareConfiguration prepareValidation(NodeInfo nodeInfo, String schemaFile)
            throws XPathException {
        try {
            int nodeKind = nodeInfo.getNodeKind();
            // only element (1) and document (9) nodes can be validated
            if (nodeKind != Type.ELEMENT && nodeKind != Type.DOCUMENT)
                throw new Exception(MediatorMessage.Messages.getMessageWithoutPrefix("ME1401"));

            // A relative schemaFile such as xsd/order.xsd is resolved against the query's base URI
            // before loading.
            String baseURI = executionContext.getBaseURI();
            Source schemaSource = executionContext.getPlatform().getURIResolver().resolve(schemaFile,
                                                                                          baseURI);
            SchemaAwareConfiguration sac = SaxonConfiguration.createSaxonConfiguration();
            // Validation warnings are switched on for this configuration; with a listener, as in
            // validate_and_report, they arrive through its warning method.
            sac.setValidationWarnings(true);
            sac.addSchemaSource(schemaSource);
            return sac;
        }
        catch (Throwable t) {
            throw handleError(t);
        }
    }

    /**
     * Streams the element, or the single element child of a document, through an element validator
     * into a Sink that discards the output, so only the reported errors matter. With a null
     * listener the first error is thrown; with a listener, errors are reported to it and
     * processing goes on.
     */
    private NodeInfo doValidation(NodeInfo nodeInfo,
                                  String schemaFile,
                                  SchemaAwareConfiguration config,
                                  ErrorListener errorListener)
            throws XPathException {
        try {
            // The pipeline and controller are built here over the schema-aware configuration from
            // prepareValidation, not taken from the query's own controller.
            PipelineConfiguration pipe = config.makePipelineConfiguration();
            pipe.setConfiguration(config);
            pipe.setController(new Controller(config));
            // xsi:schemaLocation hints in the instance are ignored, so only the schema named by
            // schemaFile takes part.
            pipe.setUseXsiSchemaLocation(false);
            if (errorListener != null) {
                pipe.setErrorListener(errorListener);
            }

            // Check to see if we have a DOCUMENT. If so, select the element child
            // Get an event receiver

            pipe.setLocationProvider(new SaxonLocator() {
                // No public id exists for an in-memory node.
                public String getPublicId() {
                    return null;
                }

                // The no-argument forms delegate with -1, which the id-based methods ignore.
                public String getSystemId() {
                    return getSystemId(-1);
                }

                public int getLineNumber() {
                    return getLineNumber(-1);
                }

                public int getColumnNumber() {
                    return getColumnNumber(-1);
                }

                // Every location id maps to the input node's own system id, line and column, so
                // reported errors point at the validated node as a whole rather than at positions
                // inside it.
                public String getSystemId(long locationId) {
                    return nodeInfo.getSystemId();
                }

                public int getLineNumber(long locationId) {
                    return nodeInfo.getLineNumber();
                }

                public int getColumnNumber(long locationId) {
                    return nodeInfo.getColumnNumber();
                }
            });

            int nodeKind = nodeInfo.getNodeKind();
            // For a document node, the declaration is looked up from its first element child.
            NodeInfo ni = (nodeKind == Type.DOCUMENT ? (NodeInfo) nodeInfo.iterateAxis(Axis.CHILD,
                                                                            NodeKindTest.ELEMENT).next()
                                 : nodeInfo);
            Sink sink = new Sink();
            sink.setPipelineConfiguration(pipe);

            // The root element is matched to a global element declaration by fingerprint, that is
            // by namespace URI and local name; the prefix plays no part.
            ElementDecl ed = (ElementDecl) config.getElementDeclaration(ni.getFingerprint());

            // Without a declaration the error carries the constraint reference cvc-elt 1. With no
            // listener it is thrown at once; with a listener it is only reported and validation
            // proceeds with a null schema type.
            if (ed == null) {
                String message = "Cannot validate " + Err.wrap(config.getNamePool().getDisplayName(ni.getNameCode()),
                                                               1) +
                        ": no element declaration available";


                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(
                        1, "cvc-elt", "1");
                if (errorListener == null) {
                    throw ve;
                }
                errorListener.error(ve);
            }
            SchemaType st = ed != null ? ed.getType() : null;

            // The validator is created for the root element's name code and the declared type,
            // writes into the discarding sink, and is opened before any events are sent.
            Receiver validator = config.getElementValidator(
                    sink, ni.getNameCode(), 0, st, 2);
            validator.setPipelineConfiguration(pipe);

            validator.open();

            ni = nodeInfo;
            // The exactly-one-element-child rule is checked only now, after the validator is open;
            // a document with two top-level elements fails with ME1402, which names the schema
            // file.
            if (nodeInfo.getNodeKind() == Type.DOCUMENT) {
                // a document must have exactly one element child
                AxisIterator iter = nodeInfo.iterateAxis(Axis.CHILD,
                                                         NodeKindTest.ELEMENT);

                ni = (NodeInfo) iter.next();
                if (iter.next() != null) {
                    throw new Exception(MediatorMessage.Messages.getMessageWithoutPrefix("ME1402",
                                                                         new String[] {schemaFile}));
                }
            }

            // Copying the node into the validator is what performs the validation; close ends the
            // event stream.
            ni.copy(validator, 2, true, 0);
            validator.close();

            // The original node is returned, not the validator's output, which went to the Sink.
            return nodeInfo;
        }
        catch (Throwable t) {
            throw handleError(t);
        }
    }

    /**
     * Validate. In case of constraints errors , throw exceptions with a meaningful message.
     */
    public NodeInfo validate_and_report(NodeInfo nodeInfo, String schemaFile)
            throws XPathException {
        // Warnings and errors are collected from the listener instead of failing the call; the
        // function returns a report document built from both lists, warnings first.
        List warnings = new ArrayList();
        List errors = new ArrayList();

        try {
            // error and fatalError both feed the errors list, so the report does not tell them
            // apart.
            ErrorListener errorListener = new ErrorListener() {
                public void error(TransformerException exception)
                        throws TransformerException {
                    errors.add(exception);
                }

                public void fatalError(TransformerException exception)
                        throws TransformerException {
                    errors.add(exception);
                }

                public void warning(TransformerException exception)
                        throws TransformerException {
                    warnings.add(exception);
                }
            };

            // Preparation failures such as an unsupported node kind are not ValidationExceptions,
            // so they propagate out of this function instead of becoming report entries.
            SchemaAwareConfiguration sac = prepareValidation(nodeInfo, schemaFile);
            doValidationWithLineNumbers(nodeInfo, schemaFile, sac, errorListener);

        } catch (ValidationException ex) {
            // avoid reporting duplicates and reporting for managed errors.
            if(!ex.hasBeenReported()) {
                errors.add(ex);
            }
        }

        try{
            // The report is built as a flat list of stream events sharing one document context,
            // then replayed through a stream reader into a tree node.
            DocumentContext cntxt = new DocumentContext(null);
            List l = new ArrayList();

            // <ellefen:validation-result>
            l.add(new StartDocument(cntxt));
            // The report root and every element inside it use NamespaceUri1 through
            // createEllefenQName.
            javax.xml.namespace.QName rootQName =
                    DDXQBuiltInFunctions.createEllefenQName("validation-result");
            // Only the root start element carries a namespace context built from its name; nested
            // start elements are created without one.
            l.add(new StartElement(cntxt, rootQName,
                                   NamespaceContextImpl.createFromQName(rootQName)));

            // Index 0 holds StartDocument and index 1 the root StartElement; the closing root
            // element is later built from index 1, so nothing may be inserted ahead of it.
            Iterator iter = null;

            // <ellefen:warning>
            iter = warnings.iterator();
            // Each collected warning becomes one block via addToValidationReport, in the order the
            // listener received it.
            while( iter.hasNext() ) {
                ValidationException ex = (ValidationException)iter.next();
                addToValidationReport(nodeInfo, cntxt, l, ex, "warning");
            }

            // <ellefen:error>
            iter = errors.iterator();
            // Errors follow the warnings, including a ValidationException caught above that the
            // listener had not already received.
            while( iter.hasNext() ) {
                ValidationException ex = (ValidationException)iter.next();
                addToValidationReport(nodeInfo, cntxt, l, ex, "error");
            }

            // </ellefen:validation-result>
            l.add(new EndElement((StartElement)l.get(1)));
            l.add(new EndDocument(cntxt));

            // The iterator over the event list drives a standard stream reader over the context.
            XMLStreamReader xsr =
                    new IteratingXMLStreamReader(cntxt, XMLStreamReaderIterator.iterator(l));

            xsr.next(); // XMLStreamReader has an extra START_DOCUMENT event
            // The standard reader is adapted to the engine's own stream reader interface before
            // conversion.
            XQueryStreamReader xqsr =
                    new XMLStreamReaderToXQueryStreamReader(xsr, true);

            // A fresh object model factory turns the event stream into a value whose single item
            // is the report's document node.
            Value value =
                    expressionEvaluator.makeNewObjectModelFactory(null).createXQueryStreamReaderToSaxon().process(xqsr);
            return (NodeInfo)Value.asItem(value);
        } catch (XQueryException e) {
            // Failures while building the report are wrapped as XPathException; they never become
            // report entries.
            throw new XPathException(e);
        } catch (XMLStreamException e) {
            throw new XPathException(e);
        }

    }

    /**
     * Report element names all live in NamespaceUri1, the same URI the wscall service element must
     * use.
     */
    private static javax.xml.namespace.QName createEllefenQName(String localPart) {
        return new javax.xml.namespace.QName("http://www.datadirect.com/xquery", localPart);
    }

    /**
     * Appends one warning or error block to the event list. Each EndElement is built from the
     * StartElement it closes, found by a fixed index relative to offset, so adding, removing or
     * reordering any event here means updating every later index.
     */
    private static void addToValidationReport(NodeInfo nodeInfo, DocumentContext cntxt, List l,
                                              ValidationException ex, String severity) {
        // offset is the index of the last event before this block, so offset+1 is the severity
        // start element. Example: with StartDocument and the root start already in the list, size
        // is 2, offset is 1 and the severity element lands at index 2, exception at 3 and message
        // at 4.
        int offset = l.size()-1;

        // <ellefen:warning> or <ellefen:error>
        l.add(new StartElement(cntxt, createEllefenQName(severity)));

        // <ex:exception>
        l.add(new StartElement(cntxt,
                               createEllefenQName("exception")));

        // <ex:message>
        l.add(new StartElement(cntxt,
                               createEllefenQName("message")));
        // The exception message becomes the text of message; the whole block spans 27 events, from
        // offset+1 to offset+27.
        l.add(new Text(cntxt, ex.getMessage()));

        // </ex:message>
        l.add(new EndElement((StartElement)l.get(offset+3)));

        // <ex:stack-trace>
        l.add(new StartElement(cntxt,
                               createEllefenQName("stack-trace")));
        // The full stack trace is embedded as text, so the report grows with the depth of each
        // trace.
        l.add(new Text(cntxt, ExceptionUtility.getStackTrace(ex)));

        // </ex:stack-trace>
        l.add(new EndElement((StartElement)l.get(offset+6)));

        // </ex:exception>
        l.add(new EndElement((StartElement)l.get(offset+2)));

        // <ex:location>
        l.add(new StartElement(cntxt,
                               createEllefenQName("location")));

        // <ex:columnNumber>
        l.add(new StartElement(cntxt,
                    createEllefenQName("columnNumber")));
        // Column and line numbers are written as decimal text exactly as the exception reports
        // them, negative values included.
        l.add(new Text(cntxt, Integer.toString(ex.getColumnNumber())));
        // </ex:columnNumber>
        l.add(new EndElement((StartElement)l.get(offset+11)));

        // <ex:lineNumber>
        l.add(new StartElement(cntxt,
                               createEllefenQName("lineNumber")));
        l.add(new Text(cntxt, Integer.toString(ex.getLineNumber())));
        // </ex:lineNumber>
        l.add(new EndElement((StartElement)l.get(offset+14)));

        // <ex:publicID>
        l.add(new StartElement(cntxt,
                               createEllefenQName("publicID")));
        // A missing public id becomes an empty string through noNullString, so the element is
        // always present.
        l.add(new Text(cntxt, StringUtility.noNullString(ex.getPublicId())));
        // </ex:publicID>
        l.add(new EndElement((StartElement) l.get(offset+17)));

        // <ex:systemID>
        l.add(new StartElement(cntxt,
                               createEllefenQName("systemID")));
        // publicID here holds the exception's system id; when that is null the validated node's
        // system id is used, and an empty string if that is null too.
        String publicID = ex.getSystemId();
        if (publicID == null)
            publicID = StringUtility.noNullString(nodeInfo.getSystemId());
        l.add(new Text(cntxt, publicID));
        // </ex:systemID>
        l.add(new EndElement((StartElement)l.get(offset+20)));

        // </ex:location>
        l.add(new EndElement((StartElement)l.get(offset+10)));

        // <ex:constraint-reference>
        l.add(new StartElement(cntxt, createEllefenQName("constraint-reference")));
        // The constraint reference message, such as the one set when no element declaration is
        // found, is written as text, or empty when absent.
        l.add(new Text(cntxt, StringUtility.noNullString(ex.getConstraintReferenceMessage())));
        // </ex:constraint-reference>
        l.add(new EndElement((StartElement)l.get(offset+24)));

        // </ellefen:warning> or </ellefen:error>
        l.add(new EndElement((StartElement)l.get(offset+1)));
    }

    /**
     * Registers each wscall attribute name in the name pool with empty prefix and empty namespace
     * and caches its fingerprint. Allocation comes first so the name is in the pool when its
     * fingerprint is looked up. Because the namespace is empty, these attributes are found on the
     * service element only when written without a prefix.
     */
    private void init_ellefen_wscall() {
        String prefix = "";
        String uri = "";
        String localName = "wrapAllErrorsAsSOAPFault";

        namePool.allocate(prefix, uri, localName);

        wscall_wrapAllErrorsAsSOAPFaultFingerprint = namePool.getFingerprint(uri, localName);

        localName = "username";

        namePool.allocate(prefix, uri, localName);

        wscall_usernameFingerprint = namePool.getFingerprint(uri, localName);

        localName = "password";

        namePool.allocate(prefix, uri, localName);

        wscall_passwordFingerprint = namePool.getFingerprint(uri, localName);

        localName = "soapaction";

        namePool.allocate(prefix, uri, localName);

        wscall_soapactionFingerprint = namePool.getFingerprint(uri, localName);

        localName = "address";

        namePool.allocate(prefix, uri, localName);

        wscall_addressFingerprint = namePool.getFingerprint(uri, localName);

        localName = "timeout";

        namePool.allocate(prefix, uri, localName);

        wscall_timeoutFingerprint = namePool.getFingerprint(uri, localName);

        // Dotted names such as http.version are ordinary local names; the dot does not split them.
        localName = "http.version";

        namePool.allocate(prefix, uri, localName);

        wscall_http_versionFingerprint = namePool.getFingerprint(uri, localName);

        localName = "http.proxyHost";

        namePool.allocate(prefix, uri, localName);

        wscall_http_proxyHostFingerprint = namePool.getFingerprint(uri, localName);

        localName = "http.proxyPort";

        namePool.allocate(prefix, uri, localName);

        wscall_http_proxyPortFingerprint = namePool.getFingerprint(uri, localName);

        localName = "http.nonProxyHosts";

        namePool.allocate(prefix, uri, localName);

        wscall_http_nonProxyHostsFingerprint = namePool.getFingerprint(uri, localName);

        localName = "http.proxyUser";

        namePool.allocate(prefix, uri, localName);

        wscall_http_proxyUserFingerprint = namePool.getFingerprint(uri, localName);

        localName = "http.proxyPassword";

        namePool.allocate(prefix, uri, localName);

        wscall_http_proxyPasswordFingerprint = namePool.getFingerprint(uri, localName);

        localName = "compression";

        namePool.allocate(prefix, uri, localName);

        wscall_compression = namePool.getFingerprint(uri, localName);
    }

    /**
     * ellefen:wscall($serviceElement : node, $outgoingPayload : node) as node
     */
    public Item wscall(NodeInfo location, NodeInfo payload) throws Exception {
        // Same call with no SOAP header.
        return wscall(location, null, payload);
    }

    /**
     * ellefen:wscall($serviceElement : node, $ellefen:outgoingHeader : node, $outgoingPayload : node) as node
     */
    public Item wscall(NodeInfo location, NodeInfo header, NodeInfo payload) throws Exception {
        // ret later holds a new document that wraps the response element, so it is non-null once
        // the try block completes.
        Node ret = null;
        boolean wrapAllErrorsAsSOAPFault = true;

        try {
            NodeInfo targetElement = location;

            // The service element must be in NamespaceUri1; any other namespace, the empty one
            // included, fails with ME1601 as an IllegalArgumentException.
            if (!targetElement.getURI().equals(NamespaceUri1)) {
                String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1601", new Object[]{NamespaceUri1});
                throw new IllegalArgumentException(msg);
            }

            // A new client and new options are created per call, so no settings carry over between
            // calls.
            ServiceClient serviceClient = new ServiceClient();
            Options options = new Options();

            // Set username and password.

            options.setUserName(targetElement.getAttributeValue(wscall_usernameFingerprint));
            // Missing username or password attributes yield null, which is handed to the options
            // unchanged.
            options.setPassword(targetElement.getAttributeValue(wscall_passwordFingerprint));

            // Keep soapaction enabled.

            options.setProperty("disableSoapAction", false);

            // Set soapaction.

            options.setAction(targetElement.getAttributeValue(wscall_soapactionFingerprint));

            // Set to address.

            options.setTo(new EndpointReference(targetElement.getAttributeValue(wscall_addressFingerprint)));

            // The address attribute sets the target endpoint; http.version is applied only when
            // the attribute is present.
            String httpVersion = targetElement.getAttributeValue(wscall_http_versionFingerprint);

            if (httpVersion != null) {
                options.setProperty("__HTTP_PROTOCOL_VERSION__", httpVersion);
            }

            // Set timeout.

            String timeout = targetElement.getAttributeValue(wscall_timeoutFingerprint);

            // An absent or empty timeout is skipped; otherwise it must parse as an integer, so a
            // value such as 30s makes new Integer throw NumberFormatException and the call fails.
            // Example: timeout="5000" sets CONNECTION_TIMEOUT to 5000.
            if (timeout != null && timeout.length() > 0) {
                options.setProperty("CONNECTION_TIMEOUT",
                                    new Integer(timeout));
            }

            // Set compression gzip.

            String compression = targetElement.getAttributeValue(wscall_compression);

            // Only the value gzip, compared without regard to case, turns on both gzip request
            // bodies and accepting gzip responses; any other value is ignored.
            if (compression != null) {
                if (compression.equalsIgnoreCase("gzip")) {
                    options.setProperty("transport.http.gzipRequest",
                                        Boolean.TRUE);
                    options.setProperty("transport.http.acceptGzip",
                                        Boolean.TRUE);
                }
            }

            // Force SOAP 1.1.

            options.setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
            // All options, including the forced SOAP 1.1 envelope, are set before they are handed
            // to the client.
            serviceClient.setOptions(options);

            // Add header.

            XQueryStreamReader xQueryStreamReader = null;

            // The header node is read through the engine's stream reader, parsed into a DOM
            // Element and then converted to the client's element type; the cast requires the
            // header to be an element.
            if (header != null) {
                xQueryStreamReader = new SaxonToXQueryStreamReader(header);
                Element headerAsNode = (Element)
                                       new XQueryStreamReaderToDOMNode().parse(xQueryStreamReader);
                OMElement headerOmElement = XMLUtils.toOM(headerAsNode);

                serviceClient.addHeader(headerOmElement);
            }

            // Send payload, receive reponse.

            xQueryStreamReader = new SaxonToXQueryStreamReader(payload);

            // The payload takes the same node, DOM, client-element route; sendReceive sends it and
            // returns the response as a client element.
            Element payloadAsNode = (Element)
                                    new XQueryStreamReaderToDOMNode().parse(xQueryStreamReader);
            OMElement payloadOmElement = XMLUtils.toOM(payloadAsNode);
            OMElement res = serviceClient.sendReceive(payloadOmElement);

            // Convert to DOM Node.

            ret = XMLUtils.toDOM(res);

            // Add new XML document because Saxon can only convert document nodes.

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps the response's namespaces when it is imported into the new
            // document.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();

            // A null response leaves the new document empty; otherwise importNode deep-copies the
            // element into it.
            if (ret != null) {
                doc.appendChild(doc.importNode(ret, true));
            }
            ret = doc;
        }
        catch (Exception e) {
            throw e;
        }

        // The document is converted with an object model factory built on the evaluator's
        // controller, giving a node the query can navigate.
        if (ret != null) {
            return StaticToSaxon.convertDOMNode(ObjectModelFactory.createObjectModelFactory(expressionEvaluator.getController()),
                                                ret);
        }
        return null;
    }

    /**
     * ellefen:info() as document-node()
     * <info>
     * <ddxq>
     * <name/>
     * <version/>
     * <build/>
     * <build-date/>
     * </ddxq>
     * <java>
     * <java-property-item>System property attribute values</java-property-item>
     * </java>
     * </info>
     */
    public NodeInfo info()
            throws XPathException {
        try {
            // Uses the default name pool and one namespace code for the empty prefix bound to the
            // empty URI, so every element in the result is unqualified.
            NamePool n = NamePool.getDefaultNamePool();
            short nsCode = (short) n.allocateNamespaceCode("", "");
            Controller controller = expressionEvaluator.getController();
            // Events go straight to a tree builder from the query's controller; the pipeline must
            // carry the configuration and controller before open is called.
            Builder b = controller.makeBuilder();
            PipelineConfiguration pipe = new PipelineConfiguration();

            pipe.setConfiguration(expressionEvaluator.getConfiguration());
            pipe.setController(controller);
            b.setPipelineConfiguration(pipe);

            b.open();
            b.startDocument(0);
            // The namespace event sits between startElement and startContent, so the info element
            // declares the empty default namespace.
            b.startElement(n.allocate("", nsCode, "info"), -1, 0, 0);
            b.namespace(nsCode, 0);
            b.startContent();

            //start ddxq element
            b.startElement(n.allocate("", nsCode, "ddxq"), -1, 0, 0);

            String name = null;
            String version = null;
            String build = null;
            String date = null;
            // Product name, version, build and build date all come from the Version singleton.
            Version v = Version.getInstance();

            name = v.getName();
            version = v.getMajorVersion() + '.' + v.getMinorVersion();
            build = v.getBuild();
            date = v.getBuildDate();

            b.startContent();

            b.startElement(n.allocate("", nsCode, "name"), -1, 0, 0);
            b.startContent();

            b.characters(name, 0, 0);
            b.endElement(); // name

            b.startElement(n.allocate("", nsCode, "version"), -1, 0, 0);
            b.startContent();

            b.characters(version, 0, 0);
            b.endElement(); // version

            b.startElement(n.allocate("", nsCode, "build"), -1, 0, 0);
            b.startContent();

            b.characters(build, 0, 0);
            b.endElement(); // build

            b.startElement(n.allocate("", nsCode, "build-date"), -1, 0, 0);
            b.startContent();

            b.characters(date, 0, 0);
            b.endElement(); // build-date

            b.endElement(); // ddxq

            //start java element
            b.startElement(n.allocate("", nsCode, "java"), -1, 0, 0);
            b.startContent();

            // Each system property becomes one child of java whose element name is the property
            // key and whose text is its value, in the unsorted iteration order of the Properties
            // map.
            Properties systemProperties = System.getProperties();
            Iterator iter = systemProperties.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();

                // The key becomes the element's local name unchanged, so java.version yields an
                // element named java.version.
                b.startElement(n.allocate("", nsCode, (String) entry.getKey()), -1, 0, 0);
                b.startContent();
                b.characters((String) entry.getValue(), 0, 0);
                b.endElement(); // property
            }
            b.endElement(); // java

            //end info document
            b.endElement();
            b.endDocument();

            b.close();
            // getCurrentRoot gives the document node built above.
            return b.getCurrentRoot();
        }
        catch (Throwable t) {
            throw handleError(t);
        }
    }

    /**
     * ddxq:parse($content as fn:string) as document-node()
     */
    public DocumentInfo parse(String content)
            throws XPathException {
        try {
            // The string is parsed as a complete XML document into the engine's own tree, so text
            // without a single root element fails and is rethrown as XPathException.
            StringReader sr = new StringReader(content);
            InputSource is = new InputSource(sr);
            SAXSource source = new SAXSource(is);

            Controller controller = expressionEvaluator.getController();
            Builder b = controller.makeBuilder();
            new Sender(controller.makePipelineConfiguration()).send(source, b);

            return (DocumentInfo) b.getCurrentRoot();
        }
        catch (Throwable t) {
            throw handleError(t);
        }
    }

    /**
     * ddxq:parse-base64($content as base64Binary) as node()
     */
    public DocumentInfo parse_base64(Base64BinaryValue content)
            throws XPathException {
        try {
            // The bytes reach the parser as a stream, so the parser works out the character
            // encoding from the bytes and any XML declaration rather than from a fixed charset.
            InputStream in = new ByteArrayInputStream(content.getBinaryValue());
            InputSource is = new InputSource(in);
            SAXSource source = new SAXSource(is);
            Controller controller = expressionEvaluator.getController();
            Builder b = controller.makeBuilder();
            new Sender(controller.makePipelineConfiguration()).send(source, b);

            return (DocumentInfo) b.getCurrentRoot();
        }
        catch (Throwable t) {
            throw handleError(t);
        }
    }

    /**
     * ddxq:convert-to-xml($cnv as fn:string,$content as fn:string?) as node()
     */
    public DocumentInfo convert_to_xml(String input, String options) throws XPathException {
        try {
            // The converter named by options turns the plain input string into a SAX source; the
            // result is then built into a document exactly as in parse.
            SAXSource source =
                    XMLConverters.invokeGetSAXSource(options, new StreamSource(new StringReader(input)));

            Controller controller = expressionEvaluator.getController();
            Builder b = controller.makeBuilder();
            new Sender(controller.makePipelineConfiguration()).send(source, b);

            return (DocumentInfo) b.getCurrentRoot();
        } catch (Throwable t) {
            throw handleError(t);
        }
    }

    /**
     * Trims only the space character U+0020 from the chosen ends; tabs, newlines and other
     * whitespace stay. A null argument returns null, matching the optional string in the
     * signatures.
     */
    private StringValue _trim(StringValue str, boolean left, boolean right)
            throws XQueryException {
        try {
            if (str == null)
                return null;
            String s = str.getStringValue();

            int st = 0;
            int len = s.length();

            char[] val = s.toCharArray();

            // Example: "  ab " trimmed at both ends gives st=2 and len=4, so the result is "ab";
            // an all-space "   " gives st=3, the right loop stops at once, and the result is
            // empty.
            if (left)
                while ((st < len) && (val[st] == ' '))
                    st++;
            if (right)
                while ((st < len) && (val[len - 1] == ' '))
                    len--;

            // When nothing was trimmed the original string is reused instead of a substring.
            return new StringValue((st > 0 || len < s.length()) ? s.substring(st, len) : s);
        } catch (Throwable t) {
            throw handleError(t);
        }
    }

    /**
     * ddxq:trim($s as fn:string?) as fn:string?
     */
    public StringValue trim(StringValue str)
            throws XQueryException {
        // Both ends.
        return _trim(str, true, true);
    }

    /**
     * ddxq:rtrim($s as fn:string?) as fn:string?
     */
    public StringValue rtrim(StringValue str)
            throws XQueryException {
        // Right end only, so leading spaces stay.
        return _trim(str, false, true);
    }

    /**
     * ddxq:ltrim($s as fn:string?) as fn:string?
     */
    public StringValue ltrim(StringValue str)
            throws XQueryException {
        // Left end only, so trailing spaces stay.
        return _trim(str, true, false);
    }

    /**
     * Wraps the object in an ObjectValue; the target argument is not read.
     */
    public Object javaCast(Object obj, String target)
            throws XPathException {
        return new ObjectValue(obj);
    }

    /**
     * ellefen:http-delete( $url as fn:string ) as item()*
     */
    public Value http_delete(StringValue url) throws XQueryException {
        // Checked only when assertions are enabled; with them off a null url fails at
        // getStringValue.
        assert url != null;

        // Each call uses its own client; the response is read as a stream and turned into a value
        // by XQueryStreamReaderSequence, which also receives the client's isUrlUpdated flag.
        HTTPClient httpClient = new HTTPClient(false);

        XMLStreamReaderToXQueryStreamReader response = httpClient.delete(url.getStringValue(),
                                                                         null, executionContext);
        XQueryStreamReaderSequence reader =
                new XQueryStreamReaderSequence(response, false, httpClient.isUrlUpdated);
        return reader.getValue();
    }

    /**
     * ellefen:http-delete( $url as fn:string, $requestOptions as fn:item()? ) as item()*
     */
    public Value http_delete(StringValue url, NodeInfo request) throws XQueryException {
        assert url != null;

        HTTPClient httpClient = new HTTPClient(false);

        // Same request with an options node; a null request gives the same call as the
        // one-argument form.
        XMLStreamReaderToXQueryStreamReader response = httpClient.delete(url.getStringValue(), request, executionContext);
        XQueryStreamReaderSequence reader = new XQueryStreamReaderSequence(response,
                                                                           false, httpClient.isUrlUpdated);
        return reader.getValue();
    }

    /**
     * ellefen:http-get( $url as fn:string ) as item()*
     */
    public Value http_get(StringValue url) throws XQueryException {
        assert url != null;

        HTTPClient httpClient = new HTTPClient(false);

        // GET with no options node; the response conversion is the same as for DELETE.
        XMLStreamReaderToXQueryStreamReader response = httpClient.get(url.getStringValue(), null, executionContext);

        XQueryStreamReaderSequence reader =
                new XQueryStreamReaderSequence(response, false, httpClient.isUrlUpdated);
        return reader.getValue();
    }

    /**
     * ellefen:http-get( $url as fn:string, $requestOptions as fn:item()? ) as item()*
     */
    public Value http_get(StringValue url, NodeInfo request) throws XQueryException {
        assert url != null;

        HTTPClient httpClient = new HTTPClient(false);
        // GET with the options node passed through to the client.
        XMLStreamReaderToXQueryStreamReader response = httpClient.get(url.getStringValue(), request, executionContext);
        XQueryStreamReaderSequence reader = new XQueryStreamReaderSequence(response, false,
                                                                           httpClient.isUrlUpdated);
        return reader.getValue();
    }

    /**
     * ellefen:http-head( $url as fn:string ) as item()*
     */
    public Value http_head(StringValue url) throws XQueryException {
        assert url != null;

        HTTPClient httpClient = new HTTPClient(false);

        // HEAD, like the other no-body methods, passes null for the options in this form.
        XMLStreamReaderToXQueryStreamReader response = httpClient.head(url.getStringValue(), null, executionContext);

        XQueryStreamReaderSequence reader =
                new XQueryStreamReaderSequence(response, false, httpClient.isUrlUpdated);
        return reader.getValue();
    }

    /**
     * ellefen:http-head( $url as fn:string, $requestOptions as fn:item()? ) as item()*
     */
    public Value http_head(StringValue url, NodeInfo request) throws XQueryException {
        assert url != null;

        HTTPClient httpClient = new HTTPClient(false);
        XMLStreamReaderToXQueryStreamReader response = httpClient.head(url.getStringValue(), request, executionContext);

        XQueryStreamReaderSequence reader =
                new XQueryStreamReaderSequence(response, false, httpClient.isUrlUpdated);
        return reader.getValue();
    }

    /**
     * ellefen:http-options( $url as fn:string ) as item()*
     */
    public Value http_options(StringValue url) throws XQueryException {
        assert url != null;

        HTTPClient httpClient = new HTTPClient(false);

        // OPTIONS with no options node; the flag from the client is read after the request
        // completes.
        XMLStreamReaderToXQueryStreamReader response = httpClient.options(url.getStringValue(), null, executionContext);
        XQueryStreamReaderSequence reader = new XQueryStreamReaderSequence(response, false,
                                                                           httpClient.isUrlUpdated);
        return reader.getValue();
    }

    /**
     * ellefen:http-options( $url as fn:string, $requestOptions as fn:item()? ) as item()*
     */
    public Value http_options(StringValue url, NodeInfo request) throws XQueryException {
        assert url != null;

        HTTPClient httpClient = new HTTPClient(false);
        XMLStreamReaderToXQueryStreamReader response = httpClient.options(url.getStringValue(), request, executionContext);

        XQueryStreamReaderSequence reader =
                new XQueryStreamReaderSequence(response, false, httpClient.isUrlUpdated);
        return reader.getValue();
    }

    /**
     * ellefen:http-post( $url as fn:string, $post as item()* ) as item()*
     */
    public Value http_post(StringValue url, ValueRepresentation payload) throws XQueryException {
        assert url != null;

        HTTPClient httpClient = new HTTPClient(false);
        // A null payload is sent as null; otherwise the value is reduced to a single item with
        // Value.asItem before it reaches the client.
        XMLStreamReaderToXQueryStreamReader response = httpClient.post(url.getStringValue(),
                                                                       (payload == null) ? null : Value.asItem(payload),
                                                                       null, executionContext);
        XQueryStreamReaderSequence reader = new XQueryStreamReaderSequence(response, false,
                                                                           httpClient.isUrlUpdated);
        return reader.getValue();
    }

    /**
     * ellefen:http-post( $url as fn:string, $post as item()*, $requestOptions as fn:item()?
     * ) as item()*
     */
    public Value http_post(StringValue url, ValueRepresentation payload, NodeInfo request)
            throws XQueryException {
        assert url != null;

        HTTPClient httpClient = new HTTPClient(false);
        // Same as the two-argument POST, with the options node passed after the payload.
        XMLStreamReaderToXQueryStreamReader response = httpClient.post(url.getStringValue(),
                                                                       (payload == null) ? null : Value.asItem(payload),
                                                                       request, executionContext);
        XQueryStreamReaderSequence reader =
                new XQueryStreamReaderSequence(response, false, httpClient.isUrlUpdated);
        return reader.getValue();
    }

    /**
     * ellefen:http-put( $url as fn:string, $post as item()* ) as item()*
     */
    public Value http_put(StringValue url, ValueRepresentation payload) throws XQueryException {
        assert url != null;

        HTTPClient httpClient = new HTTPClient(false);
        // PUT handles its payload exactly as POST does.
        XMLStreamReaderToXQueryStreamReader response = httpClient.put(url.getStringValue(),
                                                                      (payload == null) ? null : Value.asItem(payload),
                                                                      null, executionContext);
        XQueryStreamReaderSequence reader =
                new XQueryStreamReaderSequence(response, false, httpClient.isUrlUpdated);
        return reader.getValue();
    }

    /**
     * ellefen:http-put( $url as fn:string, $post as item()*, $requestOptions as fn:item()? ) as item()*
     */
    public Value http_put(StringValue url, ValueRepresentation payload, NodeInfo request) throws XQueryException {
        assert url != null;

        HTTPClient httpClient = new HTTPClient(false);
        // PUT with an options node, passed after the payload.
        XMLStreamReaderToXQueryStreamReader response = httpClient.put(url.getStringValue(),
                                                                      (payload == null) ? null : Value.asItem(payload),
                                                                      request, executionContext);
        XQueryStreamReaderSequence reader =
                new XQueryStreamReaderSequence(response, false, httpClient.isUrlUpdated);
        return reader.getValue();
    }

    /**
     * ellefen:http-trace( $url as fn:string ) as item()*
     */
    public Value http_trace(StringValue url) throws XQueryException {
        assert url != null;

        HTTPClient httpClient = new HTTPClient(false);
        // TRACE, like DELETE, GET, HEAD and OPTIONS, sends no payload.
        XMLStreamReaderToXQueryStreamReader response = httpClient.trace(url.getStringValue(), null, executionContext);
        XQueryStreamReaderSequence reader =
                new XQueryStreamReaderSequence(response, false, httpClient.isUrlUpdated);
        return reader.getValue();
    }

    /**
     * ellefen:http-trace( $url as fn:string, $requestOptions as fn:item()? ) as item()*
     */
    public Value http_trace(StringValue url, NodeInfo request) throws XQueryException {
        assert url != null;

        HTTPClient httpClient = new HTTPClient(false);
        // TRACE with the options node passed through to the client.
        XMLStreamReaderToXQueryStreamReader response =
                httpClient.trace(url.getStringValue(), request, executionContext);
        XQueryStreamReaderSequence reader =
                new XQueryStreamReaderSequence(response, false, httpClient.isUrlUpdated);
        return reader.getValue();
    }

    /**
     * Converts the results of the built-in functions into Saxon values.
     */
    private static final JavaConverter BuiltInJavaConverter = new BuiltInJavaConverter();

    /**
     * Converts each Java return value of these methods into a value: nodes are wrapped as
     * single-node values, values pass through, and anything else must be a value representation.
     */
    private static final class BuiltInJavaConverter extends JavaConverter {
        public BuiltInJavaConverter() {
        }

        protected Value convert(Object o, ObjectModelFactory omFactory)
                throws XPathException {
            // Nodes are tested first so they become a SingletonNode rather than going through the
            // generic asValue path.
            if (o instanceof NodeInfo) {
                NodeInfo node = (NodeInfo) o;
                return new SingletonNode(node);
            }
            else if (o instanceof Value) {
                return (Value) o;
            }
            else {
                // Any other result type trips this assert when assertions are enabled.
                assert o instanceof ValueRepresentation;
                return Value.asValue((ValueRepresentation) o);
            }
        }
    }

    /**
     * Namespace of every function whose method name lacks the me_ prefix, and of the wscall
     * service element and the report elements.
     */
    public static final String NamespaceUri1 = "http://www.datadirect.com/xquery";
    /**
     * Namespace of functions whose Java name starts with me_, and of the decimal format registered
     * by format_number.
     */
    public static final String NamespaceUri2 = "http://www.datadirect.com/xquery/mediator";
    /**
     * Lookup table built once in the static block: each row holds the hyphenated local name, the
     * declared parameter count as an Integer, the Method and its FunctionDecl.
     */
    private static Object[][] Functions;

    /**
     * <em>ellefen-me</em> is the Prefix associated with the
     * <em>http://www.datadirect.com/xquery/mediator</em> namespace.
     */
    private static final String DecimalFormatName = "ellefen-me:decimal-format";

    /**
     * Created on the first format_number call and registered with the executable's decimal format
     * manager; later calls overwrite the same object's fields instead of registering a new one.
     */
    private DecimalSymbols formatNumberSymbols;

    static {
        // Runs once per class load: scans the public methods, inherited ones included, and keeps
        // each one for which the built-in function context declares a function with the derived
        // name and arity.
        FunctionContext builtInFunctions =
                StaticContext.getBuiltInFunctions();
        Class theClass = DDXQBuiltInFunctions.class;
        // Starts as an empty table.
        Functions = new String[0][];
        Method[] theMethods = theClass.getMethods();

        for (int ix = 0; ix < theMethods.length; ix++) {
            Method theMethod = theMethods[ix];
            int modifiers = theMethod.getModifiers();

            if (!Modifier.isPublic(modifiers))
                continue;

            String localPart = theMethod.getName();

            String uri = NamespaceUri1;

            // Underscores become hyphens: parse_base64 becomes parse-base64 and me_is_bound
            // becomes me-is-bound before the prefix is removed.
            localPart = localPart.replace('_', '-');

            // Methods prefixed with "me_" belong to the mediator namespace.
            if (localPart.startsWith("me-")) {
                // me-is-bound becomes is-bound in NamespaceUri2.
                localPart = localPart.substring("me-".length());
                uri = NamespaceUri2;
            }

            // The Java parameter count is the arity in the lookup, so overloads such as the one-
            // and two-argument http_get each match their own declaration.
            Class[] argumentJavaTypes = theMethod.getParameterTypes();
            // Is there a built-in function with the same local name and nr of arguments?
            // If so, we have found the corresponding XQuery class.
            FunctionDecl[] decls =
                    builtInFunctions.getFunction(new QName(null, localPart, uri), argumentJavaTypes.length);
            // Methods with no matching declaration are dropped.
            if (decls.length == 0)
                continue; // Not an XQuery function

            // Only format-number may have several declarations for one name and arity; the first
            // is used.
            assert decls.length == 1 ||
                   decls[0].getName().getLocalPart().equals("format-number");
            FunctionDecl decl = decls[0];
            // The table grows by one row per match by copying the old rows into a new, longer
            // array.
            int listLength = Functions.length;
            Object[][] tmp =  Functions;
            Functions = new Object[ listLength + 1 ][];
            System.arraycopy( tmp, 0, Functions, 0, tmp.length );
            // The stored arity is the declaration's parameter count, which bind compares with the
            // call's argument count.
            Functions[listLength] =
            new Object[] {localPart, new Integer(decl.nrOfParameters()), theMethod, decl};
        }
    }

    /**
     * The name pool must be assigned before init_ellefen_wscall runs, since that method registers
     * names in it.
     */
    public DDXQBuiltInFunctions(ExpressionEvaluator expressionEvaluator) {
        super(expressionEvaluator.getConfiguration());
        this.expressionEvaluator = expressionEvaluator;
        this.namePool = expressionEvaluator.getConfiguration().getNamePool();
        init_ellefen_wscall();
    }

    /**
     * Meant to be called exactly once; with assertions enabled a second call is rejected.
     */
    public void setExecutionContext(ExecutionContext executionContext) {
        assert this.executionContext == null;
        this.executionContext = executionContext;
    }

    /**
     * Called for a function used in a query: finds the table row whose local name and stored arity
     * equal the call's, comparing only those two and not the namespace, and returns a call
     * expression that invokes the stored method on this instance; returns null when no row
     * matches.
     */
    public Expression bind(StructuredQName functionName,
                           Expression[] staticArgs,
                           FunctionCall functionCall)
            throws XPathException {
        assert functionCall != null;

        // Integer.equals compares values, so the boxed count matches a stored Integer holding the
        // same number.
        Integer nrOfParameters = new Integer(functionCall.nrOfArguments());

        for (int ix = 0; ix < Functions.length; ix++) {
            if (Functions[ix][0].equals(functionName.getLocalName()) &&
                Functions[ix][1].equals(nrOfParameters)) {
                // Got it.
                AccessibleObject ao = (AccessibleObject) Functions[ix][2];
                int lineNumber = functionCall.getLineNumber();
                int columnNumber = functionCall.getColumnNumber();
                Configuration config = expressionEvaluator.getConfiguration();
                DDXQExtensionFunctionCall.Argument[] arguments =
                        DDXQExtensionFunctionCall.Argument.createArray(functionCall, null);
                // The static type recorded on the call becomes the expected result type.
                XQType resultType = functionCall.getXQType();

                DDXQExtensionFunctionCall fc = new DDXQExtensionFunctionCall(null);
                // The call runs the method on this instance, so it sees this object's execution
                // context and decimal symbols.
                fc.ddxqBuiltInInstance = this;

                // BuiltInJavaConverter turns the method's Java result into a value.
                fc.init(functionName, lineNumber, columnNumber, config, ao,
                            null, arguments, resultType, BuiltInJavaConverter, null);

                // The argument expressions as compiled in the query become the call's operands.
                fc.setArguments(staticArgs);
                return fc;
            }
        }

        return null;
    }

    /**
     * The method table is fixed to this class, so choosing another extension class is always
     * refused.
     */
    public final void setExtensionFunctionClass(Class subclass) {
        throw new UnsupportedOperationException();
    }

    /**
     * ddxq:base64-to-string($content as base64Binary,$charset as xs:string) as xs:string
     */
    public StringValue base64_to_string(Base64BinaryValue content, String charsetName)
            throws XPathException {
        // An empty argument yields an empty result; otherwise the platform decodes the bytes with
        // the named charset, and an XQueryException is rethrown as XPathException.
        if (content == null)
            return null;

        try {
            String s = executionContext.getPlatform().convertToString(content.getBinaryValue(), charsetName);

            return new StringValue(s);
        } catch (XQueryException e) {
            throw new XPathException(e);
        }
    }

    /**
     * ddxq:analyze-edi($uri as fn:string) as document-node()?
     */
    public DocumentInfo analyze_edi_from_url(String url) throws XPathException {
        try {
            // url has the form converter:OPTIONS?location; the part before the question mark
            // selects the converter and the rest is resolved against the base URI.
            String[] split = splitConverterUrl(url);

            String options = split[0];

            url = split[1];

            String baseURI = executionContext.getBaseURI();
            Source edi = executionContext.getPlatform().getURIResolver().resolve(url, baseURI);

            return analyze_edi(options, edi);
        } catch (Throwable t) {
            throw handleError(t);
        }
    }

    /**
     * ddxq:analyze-edi($cnv as string,$content as fn:string) as document-node()?
     */
    public DocumentInfo analyze_edi_from_string(String url, String edi) throws XPathException {
        try {
            // Here the first argument is the converter string itself and the EDI text is read from
            // a string reader.
            return analyze_edi(url, new javax.xml.transform.stream.StreamSource(new StringReader(edi)));
        } catch (Throwable t) {
            throw handleError(t);
        }
    }

    /**
     * Runs the converter in analyze mode, writing its report into an in-memory result, then reads
     * the report back as a stream and builds it into a document.
     */
    private DocumentInfo analyze_edi(String converterString, Source edi)
            throws XQueryException, IOException {
        Result report = XMLConverters.newInputStreamResult();

        try {
            XMLConverters.invokeConvertToXMLAnalyze(converterString, edi, report);

            InputStream reportIn = XMLConverters.invokeGetInputStream(report);
            Controller controller = expressionEvaluator.getController();
            Builder b = controller.makeBuilder();
            // The report document gets the EDI source's system id as its own.
            new Sender(controller.makePipelineConfiguration()).send(
                                new StreamSource(reportIn, edi.getSystemId()), b);

            return (DocumentInfo) b.getCurrentRoot();
        } finally {
            // Closes the EDI input stream whether analysis succeeds or fails; a string source has
            // a reader and no stream, so nothing is closed for it.
            if (edi instanceof StreamSource && ((StreamSource)edi).getInputStream() != null) {
                ((StreamSource)edi).getInputStream().close();
            }
        }
    }

    /**
     * Converter string and URI are separated by a question mark that cannot occur in both.
     * This takes "converter:CONVERTER?http://host.example/path-to-edi" and
     * splits it into {"CONVERTER", "http://host.example/path-to-edi"}
     */
    private String[] splitConverterUrl(String url)
            throws URISyntaxException, XQueryException {
        // orig keeps the caller's text for the ME1211 message, since url is rewritten below.
        String orig = url;
        String baseURI = executionContext.getBaseURI();
        // Resolution happens before the converter: prefix is stripped, so the whole string is
        // resolved against the base URI.
        url = URIResolverImpl.toURI(url, baseURI).toString();

        if (url.startsWith("converter:")) {
            url = url.substring("converter:".length());
        }

        String options = null;
        // Only the first question mark splits, so any later one stays in the location part; a
        // string with none raises ME1211.
        int qix = url.indexOf('?');

        if (qix == -1) {
            throw new XQueryException("ME1211", MediatorMessage.Messages, orig);
        }
        options = url.substring(0, qix);
        url = url.substring(qix + 1);
        return new String[] {options, url};
    }

    /**
     * ddxq:edi-to-xml($cnv as fn:string,$uri as fn:string,$report as document-node()) as document-node()?
     */
    public DocumentInfo edi_to_xml_from_url(String url, DocumentInfo report)
            throws XPathException {
        try {
            String[] split = splitConverterUrl(url);

            String options = split[0];

            url = split[1];

            String baseURI = executionContext.getBaseURI();
            Source edi = executionContext.getPlatform().getURIResolver().resolve(url, baseURI);
            try {
                // The report document is converted to a DOM Document through the stream reader so
                // the converter can take it as a DOMSource.
                XQueryStreamReader xsr = new SaxonToXQueryStreamReader(report);
                Document reportDoc =
                        (Document) new XQueryStreamReaderToDOMNode().parse(xsr);

                Result result = XMLConverters.newInputStreamResult();

                // Convert mode takes the options, the EDI source, an in-memory result and the
                // report; the result is read back and built into a document as in analyze_edi.
                XMLConverters.invokeConvertToXMLConvert(options, edi, result, new DOMSource(reportDoc));

                InputStream resultIn = XMLConverters.invokeGetInputStream(result);
                Controller controller = expressionEvaluator.getController();
                Builder b = controller.makeBuilder();
                new Sender(controller.makePipelineConfiguration()).send(new StreamSource(resultIn), b);

                return (DocumentInfo) b.getCurrentRoot();
            } finally {
                // As in analyze_edi, the EDI stream is closed even when conversion fails.
                if (edi instanceof StreamSource && ((StreamSource)edi).getInputStream() != null) {
                    ((StreamSource)edi).getInputStream().close();
                }
            }
        } catch (Throwable t) {
            throw handleError(t);
        }
    }

    /**
     * ddxq:edi-to-xml($cnv as fn:string,$content as fn:string?,$report as document-node()?) as document-node()?
     */
    public DocumentInfo edi_to_xml_from_string(String url, String edi, DocumentInfo report)
            throws XPathException {
        try {
            // Same conversion from a string; the first argument is the converter string, and no
            // stream needs closing since the source wraps a reader.
            Source source = new StreamSource(new StringReader(edi));
            XQueryStreamReader xsr = new SaxonToXQueryStreamReader(report);
            Document reportDoc =
                    (Document) new XQueryStreamReaderToDOMNode().parse(xsr);

            Result result = XMLConverters.newInputStreamResult();

            XMLConverters.invokeConvertToXMLConvert(url, source, result, new DOMSource(reportDoc));

            InputStream resultIn = XMLConverters.invokeGetInputStream(result);
            Controller controller = expressionEvaluator.getController();
            Builder b = controller.makeBuilder();
            new Sender(controller.makePipelineConfiguration()).send(new StreamSource(resultIn), b);

            return (DocumentInfo) b.getCurrentRoot();
        } catch (Throwable t) {
            throw handleError(t);
        }
    }

    /**
     * format-number($value as xs:numeric?, $picture as xs:string) as xs:string?
     */
    public StringValue format_number(NumericValue number, StringValue picture)
            throws XQueryException {
        // Every decimal-format property falls back to its default.
        return format_number(
                number, picture, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * format-number with the decimal format properties given as arguments;
     * a missing property gets its default and a missing value is formatted as NaN.
     */
    public StringValue format_number(
            NumericValue number, StringValue picture,
            StringValue decimal_separator, StringValue grouping_separator,
            StringValue infinity,
            StringValue minus_sign, StringValue NaN,
            StringValue percent, StringValue per_mille, StringValue zero_digit,
            StringValue digit, StringValue pattern_separator)
            throws XQueryException {

        // An empty number is formatted as NaN, so the result is the NaN string, "NaN" unless
        // overridden.
        if (number == null)
            number = DoubleValue.NaN;
        if (formatNumberSymbols == null) {
            formatNumberSymbols = new DecimalSymbols();
            // Registered under ellefen-me:decimal-format with the value -1000; DecimalFormatName
            // passes the same name to format-number below.
            expressionEvaluator.getController().getExecutable()
                    .getDecimalFormatManager().setNamedDecimalFormat(
                    new StructuredQName("ellefen-me", NamespaceUri2, "decimal-format"),
                    formatNumberSymbols, -1000);
        }

        DecimalSymbols ds = formatNumberSymbols;

        // Every property is reassigned on each call, with the standard default when its argument
        // is empty, so no value from an earlier call survives into this one.
        ds.decimalSeparator =
                format_number_to_char(
                        decimal_separator == null ? "." : decimal_separator.getStringValue(),
                        DECIMAL_SEPARATOR_PARAMETER);
        ds.groupingSeparator =
                format_number_to_char(
                        grouping_separator == null ? "," : grouping_separator.getStringValue(),
                        GROUPING_SEPARATOR_PARAMETER);
        // infinity and NaN are strings and may be longer than one character; the other properties
        // must each be a single character.
        ds.infinity = infinity == null ? "Infinity" : infinity.getStringValue();
        ds.minusSign = format_number_to_char(
                minus_sign == null ? "-" : minus_sign.getStringValue(),
                MINUS_SIGN_PARAMETER);
        ds.NaN = NaN == null ? "NaN" : NaN.getStringValue();
        ds.percent = format_number_to_char(
                percent == null ? "%" : percent.getStringValue(), PERCENT_PARAMETER);
        ds.permill = format_number_to_char(
                per_mille == null ? "\u2030" : per_mille.getStringValue(),
                PER_MILLE_PARAMETER);
        ds.zeroDigit =
                format_number_to_char(
                        zero_digit == null ? "0" : zero_digit.getStringValue(), ZERO_DIGIT_PARAMETER);
        ds.digit = format_number_to_char(
                digit == null ? "#" : digit.getStringValue(), DIGIT_PARAMETER);
        ds.patternSeparator =
                format_number_to_char(
                        pattern_separator == null ? ";" : pattern_separator.getStringValue(),
                        PATTERN_SEPARATOR_PARAMETER);

        // format-number is built as a system function whose third argument names the registered
        // decimal format, type-checked against the evaluator's static context and evaluated in a
        // new XPath context.
        XPathContext xpathContext = expressionEvaluator.getNewXPathContext();
        com.qualabex.xquery.saxon.expr.FunctionCall format =
                SystemFunction.makeSystemFunction(
                        "format-number",
                        new Expression[] { new ValueExpression(number),
                                           new ValueExpression(picture),
                                           new ValueExpression(new StringValue(DecimalFormatName)) });

        // Type checking prepares the call before evaluation, using a visitor made from the
        // evaluator's static context.
        format.typeCheck(
                ExpressionVisitor.make(expressionEvaluator.getSaxonStaticContext()),
                null);

        return new StringValue(format.evaluateAsString(xpathContext));
    }

    private static final String DECIMAL_SEPARATOR_PARAMETER = "decimal-separator";
    private static final String GROUPING_SEPARATOR_PARAMETER = "grouping-separator";
    private static final String MINUS_SIGN_PARAMETER = "minus-sign";
    private static final String PERCENT_PARAMETER = "percent";
    private static final String PER_MILLE_PARAMETER = "per-mille";
    private static final String ZERO_DIGIT_PARAMETER = "zero-digit";
    private static final String DIGIT_PARAMETER = "digit";
    private static final String PATTERN_SEPARATOR_PARAMETER =
            "pattern-separator";

    /**
     * Returns the single code point of s; expand turns the string into code points, so a surrogate
     * pair counts as one character. Example: "%" gives one code point and passes, while "pct"
     * gives three and fails with a message naming $percent.
     */
    private int format_number_to_char(String s, String argument)
            throws XQueryException {
        int[] e = StringValue.expand(s);

        if (e.length != 1)
            throw new XQueryException(
                    "The value \"" + s + "\" of parameter $" + argument +
                    " should be a single character.");

        return e[0];
    }

    /**
     * format-date($value as xs:date?, $picture as xs:string,
     * $language as xs:string?, $calendar as xs:string?, $country as xs:string?) as xs:string?
     */
    public StringValue format_date(DateValue value, StringValue picture)
            throws XPathException {
        // No language, calendar or country, which become empty sequences.
        return _format_calendar(value, picture, null, null, null);
    }

    /**
     * format-date($value as xs:date?, $picture as xs:string,
     * $language as xs:string?, $calendar as xs:string?, $country as xs:string?) as xs:string?
     */
    public StringValue format_date(
            DateValue value, StringValue picture,
            StringValue language, StringValue calendar, StringValue country)
            throws XPathException {
        return _format_calendar(value, picture, language, calendar, country);
    }

    /**
     * format-dateTime($value as xs:dateTime?, $picture as xs:string,
     * $language as xs:string?, $calendar as xs:string?, $country as xs:string?) as xs:string?
     */
    public StringValue format_dateTime(DateTimeValue value, StringValue picture)
            throws XPathException {
        // Same as format_date for an xs:dateTime value.
        return _format_calendar(value, picture, null, null, null);
    }

    /**
     * format-dateTime($value as xs:dateTime?, $picture as xs:string,
     * $language as xs:string?, $calendar as xs:string?, $country as xs:string?) as xs:string?
     */
    public StringValue format_dateTime(
            DateTimeValue value, StringValue picture,
            StringValue language, StringValue calendar, StringValue country)
            throws XPathException {
        return _format_calendar(value, picture, language, calendar, country);
    }

    /**
     * format-time($value as xs:time?, $picture as xs:string,
     * $language as xs:string?, $calendar as xs:string?, $country as xs:string?) as xs:string?
     */
    public StringValue format_time(TimeValue value, StringValue picture)
            throws XPathException {
        // Same as format_date for an xs:time value.
        return _format_calendar(value, picture, null, null, null);
    }

    /**
     * format-time($value as xs:time?, $picture as xs:string,
     * $language as xs:string?, $calendar as xs:string?, $country as xs:string?) as xs:string?
     */
    public StringValue format_time(
            TimeValue value, StringValue picture,
            StringValue language, StringValue calendar, StringValue country)
            throws XPathException {
        return _format_calendar(value, picture, language, calendar, country);
    }

    /**
     * Builds a format-date call from value expressions for all five arguments, replacing each null
     * by the empty sequence, and evaluates it in a fresh XPath context. Shared by format_date,
     * format_dateTime and format_time, which differ only in the value type.
     */
    public StringValue _format_calendar(
            CalendarValue value, StringValue picture,
            StringValue language, StringValue calendar, StringValue country)
            throws XPathException {
        FormatDate format = new FormatDate();

        format.setArguments(
                new Expression[] { new ValueExpression(
                                           value == null ? EmptySequence.getInstance() :
                                           value),
                                   new ValueExpression(picture),
                                   new ValueExpression(
                                           language == null ? EmptySequence.getInstance() :
                                           language),
                                   new ValueExpression(
                                           calendar == null ? EmptySequence.getInstance() :
                                           calendar),
                                   new ValueExpression(
                                           country == null ? EmptySequence.getInstance() : country) });
        return (StringValue) format.evaluateItem(expressionEvaluator.getNewXPathContext());
    }

    /**
     * Works like doValidation, but when the node has a system id the document is re-read from that
     * location through a schema-validating identity transform, so reported errors carry line and
     * column numbers from the source text. The declaration check on the root element still runs
     * first against the in-memory node.
     */
    private NodeInfo doValidationWithLineNumbers(NodeInfo nodeInfo,
                                  String schemaFile,
                                  SchemaAwareConfiguration config,
                                  ErrorListener errorListener)
            throws XPathException {
        try {
            int nodeKind = nodeInfo.getNodeKind();
            NodeInfo ni = (nodeKind == Type.DOCUMENT ? (NodeInfo) nodeInfo.iterateAxis(Axis.CHILD,
                                                                            NodeKindTest.ELEMENT).next()
                                 : nodeInfo);
            ElementDecl ed = (ElementDecl) config.getElementDeclaration(ni.getFingerprint());

            if (ed == null) {
                String message = "Cannot validate " + Err.wrap(config.getNamePool().getDisplayName(ni.getNameCode()),
                                                               1) +
                        ": no element declaration available";


                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(
                        1, "cvc-elt", "1");
                if (errorListener == null) {
                    throw ve;
                }
                errorListener.error(ve);
            }

            // with a system id the source is re-read so that line numbers are available
            if (nodeInfo.getSystemId() != null) {
                // A separate configuration is used here, and the schema is loaded again from
                // schemaFile resolved with URIResolverImpl.toURI rather than through the platform
                // resolver used by prepareValidation.
                CustomSchemaAwareTransformerFactory factory =
                        new CustomSchemaAwareTransformerFactory(SaxonConfiguration.createSaxonConfiguration());
                // Turns on schema validation for the transform through its feature attribute, with
                // the value 2.
                factory.setAttribute("http://saxon.sf.net/feature/schema-validation",
                                     new Integer(2));
                StreamSource schema = new StreamSource(
                        URIResolverImpl.toURI(schemaFile, executionContext.getBaseURI()).toString());
                factory.addSchema(schema);
                CustomIdentityTransformer trans = (CustomIdentityTransformer)factory.newTransformer();
                // Parses the source again from its system id, so changes made to the node in
                // memory after loading are not seen by this check.
                StreamSource source = new StreamSource(nodeInfo.getSystemId());
                // Output goes to an empty SAX handler; only what reaches errorListener matters.
                SAXResult sink = new SAXResult(new DefaultHandler());
                trans.transform(source, sink, errorListener);
            } else {
                // Nodes without a system id are validated in memory exactly as doValidation does.
                PipelineConfiguration pipe = config.makePipelineConfiguration();
                pipe.setConfiguration(config);
                pipe.setController(new Controller(config));
                pipe.setUseXsiSchemaLocation(false);
                if (errorListener != null) {
                    pipe.setErrorListener(errorListener);
                }

                // Check to see if we have a DOCUMENT. If so, select the element child
                // Get an event receiver

                pipe.setLocationProvider(new SaxonLocator() {
                    public String getPublicId() {
                        return null;
                    }

                    public String getSystemId() {
                        return getSystemId(-1);
                    }

                    public int getLineNumber() {
                        return getLineNumber(-1);
                    }

                    public int getColumnNumber() {
                        return getColumnNumber(-1);
                    }

                    public String getSystemId(long locationId) {
                        return nodeInfo.getSystemId();
                    }

                    public int getLineNumber(long locationId) {
                        return nodeInfo.getLineNumber();
                    }

                    public int getColumnNumber(long locationId) {
                        return nodeInfo.getColumnNumber();
                    }
                });

                Sink sink = new Sink();
                sink.setPipelineConfiguration(pipe);

                SchemaType st = ed != null ? ed.getType() : null;

                Receiver validator = config.getElementValidator(
                        sink, ni.getNameCode(), 0, st, 2);
                validator.setPipelineConfiguration(pipe);

                validator.open();

                ni = nodeInfo;
                if (nodeInfo.getNodeKind() == Type.DOCUMENT) {
                    // a document must have exactly one element child
                    AxisIterator iter = nodeInfo.iterateAxis(Axis.CHILD,
                                                             NodeKindTest.ELEMENT);

                    ni = (NodeInfo) iter.next();
                    if (iter.next() != null) {
                        throw new Exception(MediatorMessage.Messages.getMessageWithoutPrefix("ME1402",
                                                                             new String[] {schemaFile}));
                    }
                }

                ni.copy(validator, 2, true, 0);
                validator.close();
            }

            // Like doValidation, returns the input node unchanged.
            return nodeInfo;
        }
        catch (Throwable t) {
            throw handleError(t);
        }
    }
}
