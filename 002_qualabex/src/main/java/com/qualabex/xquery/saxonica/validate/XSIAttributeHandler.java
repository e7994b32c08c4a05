package com.qualabex.xquery.saxonica.validate;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.event.StartTagBuffer;
import com.qualabex.xquery.saxon.om.Name10Checker;
import com.qualabex.xquery.saxon.trans.Err;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.BuiltInAtomicType;
import com.qualabex.xquery.saxon.type.ComplexType;
import com.qualabex.xquery.saxon.type.ConversionResult;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxon.type.ValidationException;
import com.qualabex.xquery.saxon.type.ValidationFailure;
import com.qualabex.xquery.saxon.value.BooleanValue;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.Whitespace;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.transform.TransformerException;

/**
* A ProxyReceiver that handles the xsi:schemaLocation, xsi:noNamespaceSchemaLocation, xsi:nil,
* and xsi:type attributes, by loading schema components, and changing the type code in the
* attribute node.
*/

public class XSIAttributeHandler extends ValidatingFilter {

    /**
     * The tag buffer is shared with the ValidationStack, which receives it on every startElement.
     */
    private StartTagBuffer startTagBuffer;
    /**
     * Namespace URIs of elements and attributes seen so far. The empty string stands for no
     * namespace.
     */
    private HashSet namespacesEncountered;       // a set of URI values
    /**
     * Lets a repeated hint with the same absolute URI for a namespace be skipped rather than
     * reported and reloaded.
     */
    private HashMap schemaDocumentsRead;         // target namespace -> absolute URI of the schema document read
    private boolean useXsiSchemaLocation = true;
    /**
     * Reused for every element: cleared at the start of each startElement and handed to the
     * ValidationStack by reference, so the stack must use it before the next start tag.
     */
    private List xsiValidationErrors = new ArrayList(4);

    /**
    * Construct an XSIAttributeHandler
    * @param buffer the start tag buffer holding the attributes of the current start tag
    * @param out the down-pipeline receiver (typically a ValidationStack)
    */

    public XSIAttributeHandler(StartTagBuffer buffer, ValidationStack out) {
        startTagBuffer = buffer;
        namespacesEncountered = new HashSet(10); // a set of URI values
        schemaDocumentsRead = new HashMap(10);
        setUnderlyingReceiver(out);
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Read once when the pipeline is set. When false, schema location attributes are ignored,
        // but xsi:type and xsi:nil are still processed.
        useXsiSchemaLocation = pipe.isUseXsiSchemaLocation();
    }

    /**
    * Override the StartElement method
    */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // Handle the schema location and xsi:type information found in any XSI attributes

        // Errors relating to the xsi:type and xsi:nil attributes are gathered up in a list
        // and passed on to the ValidationStack.

        boolean nilled = false;
        xsiValidationErrors.clear();

        if (startTagBuffer.hasAttributes()) {

            if (useXsiSchemaLocation) {
                String value;
                // Schema locations are handled before the type lookup below, so a type defined in
                // a schema named on this same start tag can be found.
                value = startTagBuffer.getAttribute(644);
                if (value != null) {
                    processXsiNoNamespaceSchemaLocation(locationId, value);
                }

                value = startTagBuffer.getAttribute(643);
                if (value != null) {
                    processXsiSchemaLocation(value, locationId);
                }
            }

            String value = startTagBuffer.getAttribute(641);
            if (value != null) {
                processXsiType(value);
            }

            value = startTagBuffer.getAttribute(642);
            if (value != null) {
                nilled = processXsiNil(value);
            }
        }

        // The nilled flag and the error list are passed down rather than thrown, so the stack
        // decides how to report them.
        if (nextReceiver instanceof ValidationStack) {
            ((ValidationStack) nextReceiver).setStartTagBuffer(startTagBuffer);
            ((ValidationStack) nextReceiver).setIsNilled(nilled);
            ((ValidationStack) nextReceiver).setXsiValidationErrors(xsiValidationErrors);
        }

        // Recorded only after the location hints are processed, so an element's own namespace does
        // not trigger the "already appeared" error for a hint on its own start tag.
        namespacesEncountered.add(getNamePool().getURI(nameCode));
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
    * Process the xsi:schemaLocation attribute
    * @param value the attribute value
    * @param locationId the location of the attribute
    */

    private void processXsiSchemaLocation(String value, int locationId)
                     throws XPathException {
        // Tokens alternate between namespace and location. For example, "ns1 a.xsd ns2 b.xsd"
        // gives two pairs.
        StringTokenizer tokenizer = new StringTokenizer(value, " \t\n\r", false);
        String targetNS = null;
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();

            if (targetNS == null) {
                targetNS = tok;
            } else {
                boolean ignore;
                try {
                    URI abs = Configuration.getPlatform().makeAbsolute(tok, getSystemId());
                    // A URI that cannot be made absolute leaves the map unchanged and the schema
                    // is still loaded.
                    ignore = abs.equals(schemaDocumentsRead.get(targetNS));
                    schemaDocumentsRead.put(targetNS, abs);
                } catch (URISyntaxException err) {
                    ignore = false;
                }

                if (!ignore) {
                    if (namespacesEncountered.contains(targetNS)) {
                        String message = "xsi:schemaLocation namespace " + Err.wrap(targetNS) +
                                " has already appeared earlier in the instance document";
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "schema-loc", "4");
                        reportValidationError(ve, false, locationId);
                    }

                    loadSchema(tok, targetNS);
                }
                // Resetting here makes the next token a namespace again.
                targetNS = null;
            }
        }
        // For "ns1 a.xsd ns2", the trailing "ns2" is reported here and is not sealed below.
        if (targetNS != null) {
            String message = "xsi:schemaLocation must contain an even number of URIs";
            ValidationException ve = new ValidationException(message);
            reportValidationError(ve, false, locationId);
        }

        // Once all the loading is done, each namespace named in the attribute is sealed.

        tokenizer = new StringTokenizer(value, " \t\n\r", false);
        targetNS = null;
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();

            if (targetNS == null) {
                targetNS = tok;
            } else {
                getConfiguration().sealNamespace(targetNS);
                targetNS = null;
            }
        }
    }

    /**
    * Process the xsi:noNamespaceSchemaLocation attribute
    * @param locationId the location of the attribute
    * @param value the attribute value
     */

    private void processXsiNoNamespaceSchemaLocation(int locationId, String value)
                     throws XPathException {
        boolean ignore;
        try {
            URI abs = Configuration.getPlatform().makeAbsolute(value, getSystemId());
            // The empty string is the key for no-namespace schemas, the same key that attribute()
            // uses for unprefixed names.
            ignore = abs.equals(schemaDocumentsRead.get(""));
            schemaDocumentsRead.put("", abs);
        } catch (URISyntaxException err) {
            ignore = false;
        }

        if (!ignore) {
            // no-namespace elements or attributes must not have been seen already
            if (namespacesEncountered.contains("")) {
                String message = "xsi:noNamespaceSchemaLocation cannot appear after the first no-namespace element or attribute";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "schema-loc", "4");
                reportValidationError(ve, false, locationId);
            }

            loadSchema(value, "");
        }
    }

    /**
    * Process the xsi:nil attribute
    * @param value the attribute value
    * @return true if the value converts to the boolean value true
    */

    private boolean processXsiNil(String value) throws XPathException {
        ConversionResult v = StringValue.convertStringToBuiltInType(value, BuiltInAtomicType.BOOLEAN,
                                             Name10Checker.getInstance());
        // An invalid value is reported and treated as not nilled.
        if (v instanceof ValidationFailure) {
            String message = "The value of xsi:nil must be a boolean";
            ValidationException ve = new ValidationException(message);
            xsiValidationErrors.add(ve);
        }
        // Compared by identity with the TRUE instance. Any other result, including a failure,
        // gives false.
        return (v == BooleanValue.TRUE);
    }

    /**
    * Process the xsi:type attribute
    * @param value the attribute value
    */

    private void processXsiType(String value) throws XPathException {
        Configuration config = getConfiguration();
        try {
            // The mask keeps the low 20 bits of the name code, the fingerprint. Prefixes are
            // resolved against the namespaces in the current start tag.
            int fingerprint = config.getNamePool().allocateLexicalQName(value, true,
                    startTagBuffer, config.getNameChecker()) & 0xfffff;
            SchemaType type = config.getSchemaType(fingerprint);
            if (type == null) {
                String message = "Unknown type " + Err.wrap(value) + " specified in xsi:type attribute";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "4.2");
                xsiValidationErrors.add(ve);
            } else if (type instanceof ComplexType && ((ComplexType) type).isAbstract()) {
                String message = "Type " + Err.wrap(value) + " specified in xsi:type attribute is abstract";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-type", "2");
                xsiValidationErrors.add(ve);
            } else {
                // Only a type that exists and is not abstract reaches the stack. Each rejected
                // case adds one error instead.
                if (getUnderlyingReceiver() instanceof ValidationStack) {
                    ((ValidationStack) getUnderlyingReceiver()).setXSIType(type);
                }
            }
        } catch (XPathException de) {
            // A lexically bad QName or unbound prefix lands here as an error in the list, not as
            // an exception.
            String message = "Invalid QName " + Err.wrap(value) + " specified in xsi:type attribute: " + de.getMessage();
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "4.1");
            xsiValidationErrors.add(ve);
        }
    }

    /**
    * Notify an attribute. The type annotation of the XSI attributes is altered, and the
    * namespace of the attribute name is recorded as encountered.
    */

    public void attribute(int nameCode, int typeCode, CharSequence value,
                          int locationId, int properties) throws XPathException {

        // Alter the type annotation of the XSI attributes to reflect the Schema that will be used to validate them.
        int fp = nameCode & 0xfffff;
        // These fingerprints are the same ones read from the start tag buffer in startElement.
        // Their annotations are replaced whatever type code arrived.
        if (fp == 644) {
            typeCode = 529;
        } else if (fp == 643) {
            typeCode = 645;
        } else if (fp == 641) {
            typeCode = 530;
        } else if (fp == 642) {
            typeCode = 514;
        }

        // Bits above the low 20 are non-zero only when a prefix is present.
        if ((nameCode >> 20) != 0) {  // there is a namespace prefix
            namespacesEncountered.add(getNamePool().getURI(nameCode));
        } else {
            namespacesEncountered.add("");  // representing the null (no-namespace) URI
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /**
     * Notify the end of the document
     */

    public void endDocument() throws XPathException {
        super.endDocument();
        // Runs after the downstream end of document, so errors collected up to the end are
        // included.
        reportIfInvalid();
    }

    /**
    * Load a schema from the specified URI, depending on the status of the target
    * namespace. The xsi:schemaLocation is just a hint, so a failure to load the
    * schema is reported as a warning only.
    * @param value the value of the xsi:schemaLocation attribute
    * @param targetNS the target namespace
    */

    private void loadSchema(String value, String targetNS) throws XPathException {
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        int status = config.getNamespaceStatus(targetNS);
        // Only these two namespace statuses cause a load. Any other status skips the hint
        // silently.
        if (status == 1 || status == 2) {
            // Relative locations resolve against this document's system id.
            String href = Whitespace.trim(value);
            String base = getSystemId();
            PipelineConfiguration pipe = null;
            try {
                pipe = getPipelineConfiguration();
                config = (SchemaAwareConfiguration)pipe.getConfiguration();
                config.readSchema(pipe, base, href, targetNS);
            } catch (SchemaException e) {
                try {
                    // A schema that cannot be read becomes two warnings and validation continues.
                    // Only a failure in the error listener itself propagates.
                    pipe.getErrorListener().warning(e);
                    pipe.getErrorListener().warning(
                                           new SchemaException("Validation will continue without the schema at " + value)
                                           );
                } catch (TransformerException e2) {
                    throw XPathException.makeXPathException(e2);
                }
            }
        }

    }
}
