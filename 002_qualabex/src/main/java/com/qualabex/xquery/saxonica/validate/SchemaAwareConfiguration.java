package com.qualabex.xquery.saxonica.validate;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.Version;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.event.ProxyReceiver;
import com.qualabex.xquery.saxon.event.Receiver;
import com.qualabex.xquery.saxon.event.SequenceReceiver;
import com.qualabex.xquery.saxon.event.StartTagBuffer;
import com.qualabex.xquery.saxon.event.TreeReceiver;
import com.qualabex.xquery.saxon.expr.Optimizer;
import com.qualabex.xquery.saxon.expr.PathMap;
import com.qualabex.xquery.saxon.expr.PendingUpdateList;
import com.qualabex.xquery.saxon.functions.VendorFunctionLibrary;
import com.qualabex.xquery.saxon.instruct.DummyNamespaceResolver;
import com.qualabex.xquery.saxon.om.DocumentInfo;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.query.QueryParser;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.ComplexType;
import com.qualabex.xquery.saxon.type.SchemaDeclaration;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxon.type.SchemaURIResolver;
import com.qualabex.xquery.saxon.type.SimpleType;
import com.qualabex.xquery.saxon.type.ValidationException;
import com.qualabex.xquery.saxon.type.ValidationFailure;
import com.qualabex.xquery.saxonica.extra.ExtraFunctionLibrary;
import com.qualabex.xquery.saxonica.extra.OptimizerSA;
import com.qualabex.xquery.saxonica.extra.Projector;
import com.qualabex.xquery.saxonica.ptree.PTreeEmitter;
import com.qualabex.xquery.saxonica.ptree.PTreeSource;
import com.qualabex.xquery.saxonica.ptree.PTreeURIResolver;
import com.qualabex.xquery.saxonica.schema.AttributeDecl;
import com.qualabex.xquery.saxonica.schema.ElementDecl;
import com.qualabex.xquery.saxonica.schema.PreparedSchema;
import com.qualabex.xquery.saxonica.schema.SchemaCompiler;
import com.qualabex.xquery.saxonica.schema.SchemaModelLoader;
import com.qualabex.xquery.saxonica.schema.SchemaModelSerializer;
import com.qualabex.xquery.saxonica.schema.SingleNamespaceSchema;
import com.qualabex.xquery.saxonica.schema.UserComplexType;
import com.qualabex.xquery.saxonica.schema.UserDefinedType;
import com.qualabex.xquery.saxonica.schema.UserSimpleType;
import com.qualabex.xquery.saxonica.sdoc.SchemaDocument;
import com.qualabex.xquery.saxonica.sdoc.SchemaReader;
import com.qualabex.xquery.saxonica.sdoc.StandardSchemaResolver;
import com.qualabex.xquery.saxonica.update.PendingUpdateListImpl;
import com.qualabex.xquery.saxonica.update.UpdateParser;

import java.io.BufferedReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

/**
 * This class extends the basic Configuration object with capabilities for managing types
 * defined in one or more schemas. It is also responsible for loading and checking a license key
 * for the schema-aware product.
 */

public final class SchemaAwareConfiguration extends Configuration {

    private static final String RELEASE_DATE = "2009-10-27";

    private transient PreparedSchema superSchema = new PreparedSchema(this);

    /**
     * Maps namespace URI to an Integer status. A namespace with no entry has status 1.
     */
    private HashMap namespaceStatus = new HashMap();

    private PlatformVerifier verifier;

    /**
     * Index 0 holds the minimum and index 1 the maximum, with 1 <= minimum < maximum.
     */
    private int[] occurrenceLimits = new int[]{100, 250};

    private SchemaURIResolver standardSchemaResolver = new StandardSchemaResolver(this);

    private boolean unlicensed = false;    // true if no license could be loaded
    private boolean licensed = false;      // true once a license has been supplied or loaded

    public SchemaAwareConfiguration() {
        super();
        verifier = new JavaVerifier();
        setMultiThreading(true);
        // Construction fails outright if this class and the base configuration report different
        // release dates.
        if (!RELEASE_DATE.equals(Version.getReleaseDate())) {
            throw new RuntimeException("Build error: Saxon-SA release date does not match Saxon-B release date");
        }
    }

    /**
     * Only the verifier and the licensed flag carry over. All other settings start at their
     * defaults, and unlicensed starts false.
     */
    public SchemaAwareConfiguration createNewWithClonedLicense() {
        SchemaAwareConfiguration cfg = new SchemaAwareConfiguration();
        cfg.verifier = verifier;
        cfg.licensed = licensed;
        return cfg;
    }

    public Configuration copy() {
        SchemaAwareConfiguration c = new SchemaAwareConfiguration();
        copyTo(c);
        return c;
    }

    /**
     * Only references are copied, so the copy shares the namespace-status map, the superschema and
     * the verifier with this configuration. Status changes made through either one are seen by
     * both.
     */
    protected void copyTo(Configuration sc) {
        super.copyTo(sc);
        SchemaAwareConfiguration c = (SchemaAwareConfiguration) sc;
        c.namespaceStatus = namespaceStatus;
        c.superSchema = superSchema;
        c.verifier = verifier;
        c.occurrenceLimits = occurrenceLimits;
        c.standardSchemaResolver = standardSchemaResolver;
        c.unlicensed = unlicensed;
        c.licensed = licensed;
    }

    /**
     * Setting licensed makes isSchemaAware skip loadLicense. It has no effect once unlicensed has
     * been set.
     */
    public void supplyLicenseKey(BufferedReader reader) {
        verifier.supplyLicenseKey(reader);
        licensed = true;
    }

    private String getFeature(String name) {
        String f = verifier.getFeature(name);
        licensed = true;
        return f;
    }

    /**
     * Get the product title (used in several messages)
     */

    public String getProductTitle() {
        return "Saxon-SA " + Version.getProductVersion() +
                getPlatform().getPlatformSuffix() +
                " from Saxonica";
    }

    /**
     * Determine whether the processor is schema-aware (that is, whether it is
     * licensed for use of schema-aware features and other SA-only features)
     */

    public final boolean isSchemaAware(int language) {
        // The unlicensed flag is never reset, so after one failed load every later call returns
        // false without retrying. supplyLicenseKey does not clear it either.
        if (unlicensed) {
            return false;
        }
        if (!licensed) {
            try {
                verifier.loadLicense();
            } catch (Exception e) {
                System.err.println(e.getMessage() + ". Running in non-schema-aware mode");
                unlicensed = true;
                return false;
            }
        }
        // getFeature also sets licensed. The Schema-Aware feature is tested first, and a
        // language-specific feature counts only for its own language. For example, language 51
        // with Schema-Aware "no" and SAQ "yes" gives true.
        licensed = true;
        return "yes".equals(getFeature("Schema-Aware")) ||
                (language == 50 && "yes".equals(getFeature("SAT"))) ||
                (language == 51 && "yes".equals(getFeature("SAQ"))) ||
                (language == 52 && "yes".equals(getFeature("SAV")));
    }

    /**
     * Display a license message
     */
    public void displayLicenseMessage() {
        verifier.displayLicenseMessage();
    }


    /**
     * Set a PTreeURIResolver as the URI resolver of this configuration.
     */

    public void setParameterizedURIResolver() {
        // This replaces any URI resolver set earlier.
        PTreeURIResolver resolver = new PTreeURIResolver();
        setURIResolver(resolver);
    }

    /**
     * Create a SchemaCompiler: used to process a schema document.
     * @throws RuntimeException if schema-aware processing is not licensed
     */

    public SchemaCompiler newSchemaCompiler() {
        // Every schema-loading entry point goes through here, so each one requires a license.
        if (!isSchemaAware(52)) {
            throw new RuntimeException("Operation requires a license for schema-aware processing");
        }

        SchemaCompiler compiler = new SchemaCompiler(this);
        compiler.setLanguageVersion(xsdlVersion);
        return compiler;
    }

    /**
     * Set the minimum and maximum numbers of occurrences used when handling content models.
     * @param minimum must be at least 1 and less than maximum
     * @param maximum must be greater than minimum
     * @throws IllegalArgumentException if either of the values is invalid.
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        // Both bounds are checked together, so (1,1) and (0,5) are rejected while (1,2) is
        // accepted. Equal values are rejected too.
        if (minimum < 1 || minimum >= maximum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        // A new array is created, so configurations copied earlier keep the old limits.
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
     * The returned array is the one held by this configuration and any copies of it.
     */
    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    /**
     * Get the schema URI resolver for this configuration
     * @return the SchemaURIResolver registered with this Configuration; or the
     * standard one, if no such resolver has been added
     */

    public SchemaURIResolver getSchemaURIResolver() {
        // A resolver registered on the base configuration wins. Otherwise the standard resolver is
        // used.
        SchemaURIResolver r = super.getSchemaURIResolver();
        if (r == null) {
            r = standardSchemaResolver;
        }
        return r;
    }

    /**
     * Load a schema and import it into the Configuration.
     * @param pipe The pipeline configuration information
     * @param baseURI The base URI of the <xs:import> element
     * @param schemaLocation The location of the imported schema as written
     * @param expected The namespace that the imported schema must declare as its target namespace; null if
     *                 nothing is required
     */

    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
            throws SchemaException {
        return newSchemaCompiler().readSchema(pipe, baseURI, schemaLocation, expected);
    }

    /**
     * Load several schema documents and import them into the Configuration.
     * @param pipe The pipeline configuration information
     * @param baseURI  The base URI of the <xs:import> element
     * @param schemaLocations  The locations of the imported schema documents
     * @param expected The namespace that the imported schema must declare as its target namespace; null if
     *                 nothing is required
     */

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection schemaLocations, String expected)
            throws SchemaException {
        newSchemaCompiler().readMultipleSchemas(pipe, baseURI, schemaLocations, expected);
    }

    /**
     * Read an inline schema definition (that is, a schema embedded with an <xs:schema> element in an instance document)
     * @param root The xs:schema element node in the instance document
     * @param expected The namespace that the imported schema must declare as its target namespace; null if
     *                 nothing is required
     * @param errorListener Used to report any errors or warnings found
     */

    public String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener)
            throws SchemaException {
        return newSchemaCompiler().readInlineSchema(root, expected, errorListener);
    }

    /**
     * Add a Source representing a schema document to the Configuration's schema cache.
     *
     * @param schemaSource the schema document to be compiled
     * @param errorListener to receive details of any errors or warnings found; if null, the
     * Configuration's error listener is used
     * @throws SchemaException if errors are reported
     */

    public void addSchemaSource(Source schemaSource, ErrorListener errorListener)
            throws SchemaException {
        // The compiler is created first, so a missing license fails before the source is read.
        SchemaCompiler compiler = newSchemaCompiler();
        PipelineConfiguration pipe = makePipelineConfiguration();
        // A null listener falls back to the configuration's own error listener.
        pipe.setErrorListener(errorListener == null ? getErrorListener() : errorListener);
        SchemaDocument schemadoc =
                SchemaReader.read(schemaSource, compiler, pipe, null);
        compiler.validate(schemadoc);
    }

    /**
     * Add a PreparedSchema object to the Configuration's schema cache.
     * If another schema for the same namespace is already present, a warning is reported
     * and the schema is ignored.
     * @param pschema the prepared schema
     * @throws SchemaException if errors are found
     */

    public synchronized void addSchema(PreparedSchema pschema) throws SchemaException {
        if (!isSchemaAware(52)) {
            throw new RuntimeException("Operation requires a license for schema-aware processing");
        }
        // Adding the superschema to itself would copy it into itself, so it is skipped.
        if (pschema == superSchema) {
            return;
        }
        // A schema is accepted only while its namespace has status 1 (none) or 2 (surrogate).
        // Status 3 (loaded) or 4 (sealed) leads to a warning, and nothing is merged. Schemas that
        // are not single-namespace skip this check and are always merged.
        if (pschema instanceof SingleNamespaceSchema) {
            String targetNamespace = ((SingleNamespaceSchema) pschema).getTargetNamespace();
            int status = getNamespaceStatus(targetNamespace);
            if (status == 1 ||
                    status == 2) {
                setNamespaceStatus(targetNamespace, 3);
            } else {
                String message;
                // An empty target namespace denotes the no-namespace schema.
                if (targetNamespace.length() == 0) {
                    message = "No-namespace schema ignored, because already present in cache";
                } else {
                    message = "Schema for namespace " + targetNamespace + " ignored, because already present in cache";
                }
                SchemaException err = new SchemaException(message);
                try {
                    // An exception from the warning listener is swallowed, so an ignored schema
                    // never makes this method throw.
                    getErrorListener().warning(err);
                } catch (TransformerException e1) {
                    // no action
                }
                return;
            }
        }
        // A fresh compiler is used, which repeats the license check.
        pschema.copyTo(superSchema, newSchemaCompiler());
    }

    /**
     * Add a "surrogate schema" for a given namespace: the namespace is given status 2.
     * @param namespace The namespace for which the surrogate schema is used
     */

    public synchronized void addSurrogateSchema(String namespace) {
        if (!isSchemaAware(52)) {
            throw new RuntimeException("Operation requires a license for schema-aware processing");
        }
        setNamespaceStatus(namespace, 2);
    }

    /**
     * Get the availability status of a particular namespace
     * @param namespace the namespace URI
     * @return the current status. If a namespace has no recorded status, 1 is returned.
     */

    public int getNamespaceStatus(String namespace) {
        Integer s = (Integer) namespaceStatus.get(namespace);
        if (s == null) {
            return 1;
        } else {
            return s.intValue();
        }
    }

    /**
     * Set the availability status of a particular namespace
     * @param namespace the namespace URI
     * @param status the status: 1 removes any recorded status, 2 marks a surrogate schema,
     * 3 a loaded schema, 4 a sealed namespace
     */

    public void setNamespaceStatus(String namespace, int status) {
        // Status 1 is never stored. Removing the entry is what makes getNamespaceStatus return 1.
        if (status == 1) {
            namespaceStatus.remove(namespace);
        } else {
            namespaceStatus.put(namespace, new Integer(status));
        }
    }

    /**
     * Check whether a named schema is available.
     * @param targetNamespace the URI of the target namespace to be tested.
     * @return true if a status other than 1 is recorded for this namespace
     */

    public boolean isSchemaAvailable(String targetNamespace) {
        return getNamespaceStatus(targetNamespace) != 1;
    }

    /**
     * Remove a schema from the Configuration's schema cache.
     *
     * @param namespace the target namespace of the schema to be removed
     */

    public void removeSchema(String namespace) {
        // Only the recorded status is dropped. This method leaves the superschema unchanged.
        namespaceStatus.remove(namespace);
    }

    /**
     * Get the set of all namespaces for which a status is recorded in this configuration.
     */

    public Set getImportedNamespaces() {
        // This is the live key set of the map, so later status changes show through it.
        return namespaceStatus.keySet();
    }

    /**
     * Get the superschema, which holds the components added to this configuration
     */

    public PreparedSchema getSuperSchema() {
        return superSchema;
    }

    /**
     * Mark a namespace as sealed. The anonymous-type namespace is never sealed.
     * @param namespace the namespace to be sealed
     */

    public void sealNamespace(String namespace) {
        // The anonymous-type namespace always keeps its current status.
        if (!namespace.equals("http://ns.saxonica.com/anonymous-type")) {
            setNamespaceStatus(namespace, 4);
        }
    }

    /**
     * Test whether a namespace is sealed
     * @param namespace the namespace to be tested
     * @return true if the namespace has been sealed by a previous call of sealNamespace()
     */

    public boolean isSealedNamespace(String namespace) {
        return getNamespaceStatus(namespace) == 4;
    }

    /**
     * Get an iterator over the types derived by extension from a given type
     * @param type the base type
     * @return an iterator over the extension types
     */

    public Iterator getExtensionsOfType(/*@NotNull */ SchemaType type) {
        // User-defined types track their own extensions. Built-in types are looked up by
        // fingerprint in the superschema.
        if (type instanceof UserDefinedType) {
            return ((UserDefinedType) type).iterateExtensionTypes();
        } else {
            return getSuperSchema().getExtensionsOfBuiltInType(type.getFingerprint()).iterator();
        }
    }

    /**
     * Import components from an exported schema component model, and add them to the configuration.
     *
     * @param source The source of the exported schema component model
     * @throws com.qualabex.xquery.saxon.trans.XPathException if it fails
     */

    public void importComponents(/*@NotNull*/ Source source) throws XPathException {
        try {
            SchemaModelLoader loader = new SchemaModelLoader(this);
            PreparedSchema schema = loader.load(source);
            // Each target namespace is then set to 3, so isSchemaAvailable reports it, and later
            // addSchema calls for it are ignored with a warning.
            addSchema(schema);
            Iterator iter = schema.getTargetNamespaces().iterator();
            while (iter.hasNext()) {
                String ns = (String) iter.next();
                // mark each target namespace as loaded
                setNamespaceStatus(ns, 3);
            }
        } catch (SchemaException e) {
            // SchemaException is wrapped so callers see only XPathException.
            throw new XPathException(e);
        }
    }

    /**
     * Export the schema components of the configuration.
     *
     * @param out The destination to which the serialized components will be written
     * @throws XPathException if it fails
     */

    public void exportComponents(/*@NotNull*/ Receiver out) throws XPathException {
        SchemaModelSerializer serializer = new SchemaModelSerializer(this, out);
        serializer.serialize();
    }

    /**
     * Get a Schema element declaration registered under a given name
     * @param fingerprint the fingerprint of the requested name in the name pool
     * @return the schema element declaration, or null if none exists
     */

    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return superSchema.getElementDecl(fingerprint);
    }


    /**
     * Get a Schema attribute declaration registered under a given name
     *
     * @param fingerprint the name of the required attribute declaration in the namepool
     * @return the schema attribute declaration, or null if none exists
     */

    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return superSchema.getAttributeDecl(fingerprint);
    }

    /**
     * Get a Schema type (simple or complex) registered under a given name
     *
     * @param fingerprint the name of the required type in the namepool
     * @return the schema type, or null if no type with the given name is
     *         registered.
     */

    public SchemaType getSchemaType(int fingerprint) {
        // Types known to the base configuration take precedence over superschema types with the
        // same fingerprint.
        SchemaType type = super.getSchemaType(fingerprint);
        if (type != null) {
            return type;
        }
        return superSchema.getType(fingerprint);
    }

    /**
     * Check that a particular extension or restriction is allowed (that is, the target
     * type is not final)
     *
     * @param derived     The derived type
     * @param base        the base type which the derived type is derived from
     * @param block       the derivation methods prohibited, as a bit map
     * @throws SchemaException if this kind of derivation from this base type is not allowed
     */

    public void checkTypeDerivationIsOK(/*@NotNull*/ SchemaType derived, SchemaType base, int block) throws SchemaException {
        if (derived.isSimpleType()) {
            // The simple-type check reports failure as a non-null message. The complex-type check
            // throws by itself.
            String s = UserSimpleType.isTypeDerivationOK((SimpleType) derived, base, block);
            if (s != null) {
                throw new SchemaException(s);
            }
        } else {
            UserComplexType.checkTypeDerivation((ComplexType) derived, base, block);
        }
    }

    /**
     * Get a Receiver which can be used to validate a supplied XML stream against a given schema
     * and output the validated XML document to a given destination.
     * If no license is available, the supplied receiver is returned unchanged.
     *
     * @param receiver       The receiver which is to receive the validated document
     * @param systemId       The system ID or base URI reference for the receiver.
     * @param validationMode The validation mode; bit 0x10000 marks output validation,
     *                       the low byte gives the mode (1 strict, 2 lax, 4 skip)
     * @param stripSpace     The whitespace handling: 3 uses the configuration default,
     *                       1 strips ignorable whitespace
     * @param schemaType     The type against which the outermost element is to be validated, or null
     * @param topLevelElementName The required name of the outermost element, or -1 if not specified
     */

    public Receiver getDocumentValidator(
            /*@NotNull*/ Receiver receiver,
            String systemId,
            int validationMode,
            int stripSpace,
            SchemaType schemaType,
            int topLevelElementName) {

        // Only the unlicensed flag is checked here. It becomes true only after a failed license
        // load in isSchemaAware, so a configuration never checked still builds the full pipeline.
        if (unlicensed) {
            return receiver;
        }

        // The output flag must be read before the mode is masked to its low byte below. For
        // example, 0x10002 gives isOutput true and mode 2 (lax).
        boolean isOutput = (validationMode & 0x10000) != 0;
        PipelineConfiguration pipe = receiver.getPipelineConfiguration();

        // An existing recover setting is never cleared here. It is switched on only when
        // validation warnings are enabled and this is output validation.
        if (!pipe.isRecoverFromValidationErrors()) {
            pipe.setRecoverFromValidationErrors(isValidationWarnings() && isOutput);
        }

        // After masking, only the low byte is compared, so the output bit cannot affect the mode
        // tests.
        validationMode = validationMode & 0xff;

        // A supplied type forces full validation even in mode 4. Mode 4 with no type gets a
        // SkipValidator, and any other mode returns the receiver unchanged.
        if (validationMode == 1 ||
                validationMode == 2 ||
                schemaType != null) {
            Receiver destination = receiver;

            // The value 3 is first replaced by the configuration default, so the test for 1 below
            // also covers a default that strips.
            if (stripSpace == 3) {
                stripSpace = getStripsWhiteSpace();
            }
            if (stripSpace == 1) {
                IgnorableWhitespaceStripper iws = new IgnorableWhitespaceStripper();
                iws.setUnderlyingReceiver(destination);
                iws.setPipelineConfiguration(pipe);
                destination = iws;
            }

            // The pipeline is built from the output end backwards, because each stage needs its
            // downstream receiver first. Events then flow DocumentValidator, StartTagBuffer,
            // XSIAttributeHandler, and on through the validation stages, the IdValidator and the
            // optional stripper to the receiver.
            IdValidator idval = new IdValidator();
            idval.setUnderlyingReceiver(destination);
            idval.setPipelineConfiguration(pipe);

            ConstraintChecker checker = new ConstraintChecker();
            checker.setPipelineConfiguration(pipe);
            checker.setUnderlyingReceiver(idval);
            // The IdValidator and the ValidationStack must share this one ConstraintChecker.
            idval.setConstraintChecker(checker);

            ValidationStack val = new ValidationStack(checker, validationMode, schemaType);
            val.setPipelineConfiguration(pipe);
            val.setConstraintChecker(checker);
            if (topLevelElementName != -1) {
                val.setTopLevelElement(topLevelElementName);
            }

            // host language codes: 50 for XSLT, 51 for XQuery
            int hostLanguage = pipe.getHostLanguage();
            if (hostLanguage == 50) {
                if (validationMode == 1) {
                    val.setErrorCode("XTTE1510");
                } else {
                    val.setErrorCode("XTTE1515");
                }
            } else if (hostLanguage == 51) {
                val.setErrorCode("XQDY0027");
            } else if (hostLanguage == 52) {
                val.setErrorCode(null);
            }

            StartTagBuffer startTagBuffer = new StartTagBuffer();
            startTagBuffer.setPipelineConfiguration(pipe);

            XSIAttributeHandler xsi = new XSIAttributeHandler(startTagBuffer, val);
            startTagBuffer.setUnderlyingReceiver(xsi);
            xsi.setPipelineConfiguration(pipe);
            xsi.setSystemId(systemId);

            DocumentValidator dv = new DocumentValidator();
            dv.setUnderlyingReceiver(startTagBuffer);
            dv.setPipelineConfiguration(pipe);

            return dv;

        } else if (validationMode == 4) {
            SkipValidator skipValidator = new SkipValidator();
            skipValidator.setUnderlyingReceiver(receiver);
            skipValidator.setSystemId(systemId);
            skipValidator.setPipelineConfiguration(pipe);
            return skipValidator;

        } else {
            return receiver;
        }
    }

    /**
     * Get a Receiver that removes type annotations from the events passed to the
     * supplied destination
     *
     * @param destination    The ultimate receiver
     * @return a Receiver that wraps the destination
     */

    public Receiver getAnnotationStripper(/*@NotNull*/ Receiver destination) {
        SkipValidator skipValidator = new SkipValidator();
        skipValidator.setUnderlyingReceiver(destination);
        skipValidator.setPipelineConfiguration(destination.getPipelineConfiguration());
        return skipValidator;
    }

    /**
     * Get a Receiver which can be used to validate an element, together with
     * its attributes, children, and descendants, and pass the validated events
     * to a given destination. If no license is available, the supplied receiver is returned unchanged.
     *
     * @param receiver                     The receiver which is to receive the validated events
     * @param nameCode                     The name of the element being validated
     * @param locationId                   the location of the element in the source, for diagnostics
     * @param schemaType                   The type against which the element is to be validated
     * @param validation                   The validation mode (8 validates by type, 3 performs no validation)
     * @throws com.qualabex.xquery.saxon.trans.XPathException if something goes wrong
     */

    public SequenceReceiver getElementValidator(
            /*@NotNull*/ SequenceReceiver receiver,
            int nameCode,
            int locationId,
            SchemaType schemaType,
            int validation)
            throws XPathException {

        if (unlicensed) {
            return receiver;
        }

        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        // Unlike in getDocumentValidator, the recover setting is overwritten unconditionally here.
        pipe.setRecoverFromValidationErrors(isValidationWarnings());
        ContentValidator validator = null;
        // When validation is 3, no validator is made and the receiver is returned unchanged.
        if (validation == 8) {
            validator = ContentValidator.makeValidatorForType(null, schemaType, pipe, receiver);
            validator.setContainingElement(-1, locationId);
        } else if (validation != 3) {
            // The mask keeps the low 20 bits of the name code as the fingerprint, for example
            // 0x312345 becomes 0x12345. A missing declaration is passed on as null.
            ElementDecl decl = (ElementDecl) getElementDeclaration(nameCode & 0xfffff);
            try {
                validator = ContentValidator.makeValidator(
                        decl,
                        nameCode,
                        locationId,
                        null,
                        schemaType,
                        validation,
                        pipe,
                        receiver);
            } catch (XPathException e) {
                // A code is added only when the exception has none: XTTE1512 for XSLT (50),
                // otherwise XQDY0084.
                if (e.getErrorCodeLocalPart() == null) {
                    e.setErrorCode(pipe.getHostLanguage() == 50 ? "XTTE1512" : "XQDY0084");
                }
                throw e;
            }
        }
        if (validator != null) {
            // A SkipValidator is not stacked on a stage that already validates or skips. Only one
            // level beneath a TreeReceiver is inspected.
            if (validator instanceof SkipValidator) {
                // Only insert the SkipValidator if the receiver is not already a validating
                // or skipping stage (directly or beneath a TreeReceiver).
                boolean needGuard = !((receiver instanceof ValidationStack)
                        || (receiver instanceof XSIAttributeHandler)
                        || (receiver instanceof SkipValidator)
                        ||
                        (receiver instanceof TreeReceiver
                                && (((TreeReceiver) receiver).getUnderlyingReceiver() instanceof SkipValidator
                                || ((TreeReceiver) receiver).getUnderlyingReceiver() instanceof XSIAttributeHandler
                                || ((TreeReceiver) receiver).getUnderlyingReceiver() instanceof ValidationStack)));
                if (needGuard) {
                    Receiver savedReceiver = receiver;
                    validator.setUnderlyingReceiver(savedReceiver);
                    validator.setPipelineConfiguration(pipe);
                    receiver = validator;
                }
            } else {
                // Build the pipeline StartTagBuffer -> XSIAttributeHandler -> ValidationStack -> receiver,
                // with the ValidationStack starting from the validator created above.

                Receiver savedReceiver = receiver;
                // The ValidationStack runs in mode 1 with no type. It starts from the validator
                // made above rather than from a declaration lookup.
                ValidationStack vs = new ValidationStack(receiver, 1, null);
                vs.setUnderlyingReceiver(savedReceiver);
                vs.setInitialValidator(validator);
                vs.setPipelineConfiguration(pipe);
                int hostLanguage = pipe.getHostLanguage();
                if (hostLanguage == 50) {
                    // Under XSLT, the code depends on the request: validation by type (8), strict
                    // (1) or anything else.
                    if (validation == 8) {
                        vs.setErrorCode("XTTE1540");
                    } else if (validation == 1) {
                        vs.setErrorCode("XTTE1510");
                    } else {
                        vs.setErrorCode("XTTE1515");
                    }
                } else if (hostLanguage == 51) {
                    vs.setErrorCode("XQDY0027");
                } else if (hostLanguage == 52) {
                    vs.setErrorCode(null);
                }

                StartTagBuffer startTagBuffer = new StartTagBuffer();
                startTagBuffer.setPipelineConfiguration(pipe);

                XSIAttributeHandler xsi = new XSIAttributeHandler(startTagBuffer, vs);
                startTagBuffer.setUnderlyingReceiver(xsi);
                xsi.setPipelineConfiguration(pipe);

                // The StartTagBuffer is the head of the new pipeline, so callers send events to
                // it.
                receiver = startTagBuffer;
            }
        }
        return receiver;
    }

    /**
     * Validate a parentless attribute against its global attribute declaration.
     *
     * @param nameCode   the name of the attribute
     * @param value      the value of the attribute
     * @param validation the validation mode (1 for strict)
     * @return the fingerprint of the type annotation to be used for the attribute; 631 if
     *         unlicensed, or if no declaration exists and validation is not strict
     * @throws ValidationException if no declaration exists and validation is strict, if the type is
     *                             namespace-sensitive, or if the value is invalid for the type
     */

    public int validateAttribute(int nameCode, CharSequence value, int validation) throws ValidationException {
        // When unlicensed, no lookup or check takes place.
        if (unlicensed) {
            return 631;
        }
        // The mask keeps the low 20 bits of the name code as the fingerprint.
        AttributeDecl decl = (AttributeDecl) getAttributeDeclaration(nameCode & 0xfffff);
        if (decl == null) {
            if (validation == 1) {
                ValidationException ve = new ValidationException("No global attribute declaration found for attribute " +
                        getNamePool().getDisplayName(nameCode));
                ve.setErrorCode("XTTE1512");
                throw ve;
            }
            // if no declaration is found, and validation is not strict, then no error occurs
            return 631;
        }
        SimpleType type = decl.getSimpleType();
        // A parentless attribute has no in-scope namespaces, so namespace-sensitive types are
        // rejected. Other values are checked with a dummy namespace resolver.
        if (type.isNamespaceSensitive()) {
            ValidationException err = new ValidationException(
                    "Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)");
            err.setErrorCode("XTTE1545");
            throw err;
        }
        ValidationFailure err = type.validateContent(value, DummyNamespaceResolver.getInstance(), getNameChecker());
        if (err != null) {
            throw err.makeException();
        }
        return type.getFingerprint();
    }

    /**
     * Class SurrogateSchema is a singleton PreparedSchema used as a marker value.
     */

    public static class SurrogateSchema extends PreparedSchema {
        /**
         * The constructor is private, so this is the only instance.
         */
        public static SurrogateSchema THE_INSTANCE = new SurrogateSchema();

        private SurrogateSchema() {
        }
    }

    /**
     * Get the vendorFunctionLibrary object for binding calls to external functions provided by this
     * vendor using the extension function mechanism.
     *
     * @return the extensionFunctionLibrary object for binding calls to extension functions
     */

    public VendorFunctionLibrary getVendorFunctionLibrary() {
        if (!isSchemaAware(52)) {
            return super.getVendorFunctionLibrary();
        }
        // The library is created once and cached. Without a license the inherited library is
        // returned each time.
        if (vendorFunctionLibrary == null) {
            vendorFunctionLibrary = new ExtraFunctionLibrary();
        }
        return vendorFunctionLibrary;

    }

    /**
     * Create a new instance of the appropriate subclass of QueryParser
     * @param updating set to true if the query parser is required to support
     * the XQuery Update syntax
     * @return the newly created QueryParser
     */

    public QueryParser newQueryParser(boolean updating) {
        // If update syntax is requested without a license for language 51, a plain parser is
        // returned.
        if (updating && isSchemaAware(51)) {
            return new UpdateParser();
        } else {
            return new QueryParser();
        }
    }

    /**
     * Create a new empty pending update list
     */

    public PendingUpdateList newPendingUpdateList() {
        return new PendingUpdateListImpl(this);
    }

    /**
     * Build a document from a supplied source.
     * @param source A JAXP Source object (for example SAXSource, DOMSource, or StreamSource)
     * @return the document node of the built document
     * @throws XPathException if the source cannot be read or parsed
     */

    public DocumentInfo buildDocument(Source source) throws XPathException {
        return super.buildDocument(source);
    }


    /**
     * Create a receiver that strips input nodes according to a supplied pathmap
     * @param map the PathMap root describing the projected paths
     * @return the projecting receiver
     */

    public ProxyReceiver makeDocumentProjector(PathMap.PathMapRoot map) {
        if (!isSchemaAware(51)) {
            return super.makeDocumentProjector(map);
        }
        return new Projector(map);
    }

    /**
     * Get the optimizer.
     * @return the optimizer to be used
     */

    public Optimizer getOptimizer() {
        if (!isSchemaAware(52)) {
            return super.getOptimizer();
        }
        // The optimizer is created lazily and cached after the first licensed call.
        if (optimizer == null) {
            optimizer = new OptimizerSA(this);
        }
        return optimizer;
    }

    /**
     * Resolve a Source that was supplied to be used as a source document.
     * @param source the Source supplied as a source document via the JAXP interface
     * @param config the configuration used when not licensed
     * @return the resolved Source
     */

    public Source resolveSource(Source source, Configuration config) throws XPathException {
        // Without a license the caller's configuration is used. Otherwise this configuration is
        // used, and PTreeSource inputs are loaded directly.
        if (!isSchemaAware(52)) {
            return super.resolveSource(source, config);
        }
        if (source instanceof PTreeSource) {
            return ((PTreeSource) source).load(this);
        }
        return super.resolveSource(source, this);
    }

    /**
     * Get a Receiver that can be used to process the output from the transformation
     * @param clarkName the Clark representation of the name we require, in the form {uri}local
     * @param controller the Controller handling the transformation
     * @return a newly constructed Receiver that serializes events to a result document
     */

    public Receiver makeEmitter(String clarkName, Controller controller) throws XPathException {
        // Only an exact match on the ptree output-method name selects PTreeEmitter, and only with
        // a license. All other names go to the base configuration.
        if (clarkName.equals("{http://www.datadirect.com/xquery/}ptree") && isSchemaAware(52)) {
            return new PTreeEmitter();
        } else {
            return super.makeEmitter(clarkName, controller);
        }
    }


}
