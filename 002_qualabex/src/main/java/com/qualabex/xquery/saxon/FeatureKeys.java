package com.qualabex.xquery.saxon;

/**
 * FeatureKeys is a holder for constants; a list of the features that can be set to configure the processor
 */
public abstract class FeatureKeys
{

    /**
     * The only constructor is private, so code outside this class can neither instantiate nor
     * subclass the holder. It serves only as a namespace for the feature key constants.
     */
    private FeatureKeys()
    {
    }

    /**
     * <p>Feature key requesting schema validation of source documents.</p>
     */

    public static final String SCHEMA_VALIDATION = "http://saxon.sf.net/feature/schema-validation";

    /**
     * <p>Feature key defining the schema validation mode.</p>
     */

    public static final String SCHEMA_VALIDATION_MODE = "http://saxon.sf.net/feature/schema-validation-mode";

    /**
     * <p>The <code>DTD_VALIDATION</code> feature may be used to request validation against a DTD.</p>
     */

    public static final String DTD_VALIDATION = "http://saxon.sf.net/feature/validation";

    /**
     * <p>The <code>VALIDATION_WARNINGS</code> feature determines what happens when a non-fatal validation error
     * occurs during schema validation.</p>
     */

    public static final String VALIDATION_WARNINGS = "http://saxon.sf.net/feature/validation-warnings";

    /**
     * <p>The <code>COMPILE_WITH_TRACING</code> feature, if set, causes extra code to be compiled
     * so that trace listeners can monitor the execution of the code.</p>
     */

    public static final String COMPILE_WITH_TRACING = "http://saxon.sf.net/feature/compile-with-tracing";

    /**
     * <p>The <code>MESSAGE_EMITTER_CLASS</code> feature defines the class of the emitter used for processing
     * the output of <code>xsl:message</code> instructions.</p>
     */

    public static final String MESSAGE_EMITTER_CLASS = "http://saxon.sf.net/feature/messageEmitterClass";

    /**
     * <p>The <code>TREE_MODEL</code> feature determines the tree model to be used
     * for input documents.</p>
     */

    public static final String TREE_MODEL = "http://saxon.sf.net/feature/treeModel";

    /**
     * <p>The <code>TIMING</code> feature requests output of timing information.</p>
     */

    public static final String TIMING = "http://saxon.sf.net/feature/timing";

    /**
     * <p>The <code>LINE_NUMBERING</code> feature, if true, causes line numbers to be maintained for
     * documents that are loaded.</p>
     */

    public static final String LINE_NUMBERING = "http://saxon.sf.net/feature/linenumbering";

    /**
     * <p>The <code>ALLOW_EXTERNAL_FUNCTIONS</code> feature determines whether calls to external
     * (Java) functions are allowed.</p>
     */

    public static final String ALLOW_EXTERNAL_FUNCTIONS = "http://saxon.sf.net/feature/allow-external-functions";

    /**
     * <p>The <code>EXPAND_ATTRIBUTE_DEFAULTS</code> feature controls whether default values for attributes defined
     * in a DTD or a schema are expanded.</p>
     */

    public static final String EXPAND_ATTRIBUTE_DEFAULTS = "http://saxon.sf.net/feature/expandAttributeDefaults";

    /**
     * <p>The <code>STRIP_WHITESPACE</code> feature controls the stripping of whitespace-only
     * text nodes from the source document.</p>
     */

    public static final String STRIP_WHITESPACE = "http://saxon.sf.net/feature/strip-whitespace";

    /**
     * <p>The <code>SCHEMA_URI_RESOLVER</code> feature specifies the resolver of schema location URIs.</p>
     */

    public static final String SCHEMA_URI_RESOLVER = "http://saxon.sf.net/feature/schemaURIResolver";

    /**
     * <p>The <code>SCHEMA_URI_RESOLVER_CLASS</code> feature specifies the class name of the resolver of
     * schema location URIs.</p>
     */

    public static final String SCHEMA_URI_RESOLVER_CLASS = "http://saxon.sf.net/feature/schemaURIResolverClass";

    /**
     * <p>The <code>MODULE_URI_RESOLVER</code> feature specifies the resolver of module location URIs.</p>
     */

    public static final String MODULE_URI_RESOLVER = "http://saxon.sf.net/feature/moduleURIResolver";

    /**
     * <p>The <code>MODULE_URI_RESOLVER_CLASS</code> feature specifies the class name of the resolver of
     * module location URIs.</p>
     */

    public static final String MODULE_URI_RESOLVER_CLASS = "http://saxon.sf.net/feature/moduleURIResolverClass";

    /**
     * <p>The <code>TRACE_EXTERNAL_FUNCTIONS</code> feature controls tracing of calls to external functions.</p>
     */

    public static final String TRACE_EXTERNAL_FUNCTIONS = "http://saxon.sf.net/feature/trace-external-functions";

    /**
     * <p>The <code>RECOVERY_POLICY</code> feature determines what happens when a recoverable error occurs.</p>
     */

    public static final String RECOVERY_POLICY = "http://saxon.sf.net/feature/recoveryPolicy";

    /**
     * <p>The <code>TRACE_OPTIMIZER_DECISIONS</code> feature requests tracing of optimizer decisions.</p>
     */

    public static final String TRACE_OPTIMIZER_DECISIONS = "http://saxon.sf.net/feature/trace-optimizer-decisions";

    /**
     * <p>The <code>SOURCE_PARSER_CLASS</code> feature names the parser class used to build source trees.</p>
     */

    public static final String SOURCE_PARSER_CLASS = "http://saxon.sf.net/feature/sourceParserClass";

    /**
     * <p>The <code>STYLE_PARSER_CLASS</code> feature names the parser class used to parse stylesheets.</p>
     */

    public static final String STYLE_PARSER_CLASS = "http://saxon.sf.net/feature/styleParserClass";

    /**
     * <p>The <code>PREFER_JAXP_PARSER</code> feature indicates whether a JAXP parser is preferred.</p>
     */

    public static final String PREFER_JAXP_PARSER = "http://saxon.sf.net/feature/preferJaxpParser";

    /**
     * <p>The <code>TREE_MODEL_NAME</code> feature (which like <code>TREE_MODEL</code>
     * controls the form of the tree
     * used for input documents) allows the model to be specified by name.</p>
     */

    public static final String TREE_MODEL_NAME = "http://saxon.sf.net/feature/treeModelName";

    /**
     * <p>The <code>USE_PI_DISABLE_OUTPUT_ESCAPING</code> feature controls whether processing instructions
     * are used to disable output escaping.</p>
     */

    public static final String USE_PI_DISABLE_OUTPUT_ESCAPING = "http://saxon.sf.net/feature/use-pi-disable-output-escaping";

    /**
     * <p>The <code>XINCLUDE</code> feature, if set to true, enables recognition
     * of <code>xi:include</code> elements in the source document.</p>
     */

    public static final String XINCLUDE = "http://saxon.sf.net/feature/xinclude-aware";

    /**
     * <p>The <code>TRACE_LISTENER</code> feature is used to supply a TraceListener instance.</p>
     */

    public static final String TRACE_LISTENER = "http://saxon.sf.net/feature/traceListener";

    /**
     * <p>The <code>TRACE_LISTENER_CLASS</code> feature is used to supply the class name of a TraceListener.</p>
     */

    public static final String TRACE_LISTENER_CLASS = "http://saxon.sf.net/feature/traceListenerClass";

    /**
     * <p>The <code>RECOGNIZE_URI_QUERY_PARAMETERS</code> feature indicates whether query parameters
     * (the part of the URI following the "?") are to be recognized.</p>
     */

    public static final String RECOGNIZE_URI_QUERY_PARAMETERS = "http://saxon.sf.net/feature/recognize-uri-query-parameters";

    /**
     * <p>The <code>USE_XSI_SCHEMA_LOCATION</code> feature controls whether the <code>xsi:schemaLocation</code>
     * attribute of the source document is honored or not.</p>
     */

    public static final String USE_XSI_SCHEMA_LOCATION = "http://saxon.sf.net/feature/useXsiSchemaLocation";

    /**
     * <p>The feature <code>VERSION_WARNING</code> controls whether a version warning is output.</p>
     */

    public static final String VERSION_WARNING = "http://saxon.sf.net/feature/version-warning";

    /**
     * <p>The feature <code>RECOVERY_POLICY_NAME</code> determines what happens when a recoverable error occurs,
     * with the policy given by name.</p>
     */

    public static final String RECOVERY_POLICY_NAME = "http://saxon.sf.net/feature/recoveryPolicyName";

    /**
     * <p>The <code>XML_VERSION</code> feature specifies the XML version the processor operates with.</p>
     */

    public static final String XML_VERSION = "http://saxon.sf.net/feature/xml-version";

    /**
     * The <code>XSD_VERSION</code> feature specifies the version of the XML Schema specification
     * that schema documents are expected to conform to.
     */

    public static final String XSD_VERSION = "http://saxon.sf.net/feature/xsd-version";

    /**
     * <p>The <code>CONFIGURATION</code> feature supplies the Configuration object.</p>
     */

    public static final String CONFIGURATION = "http://saxon.sf.net/feature/configuration";

    /**
     * This feature defines the resolver of collection URIs. The value of the
     * feature should be a {@link CollectionURIResolver}.
     */

    public static final String COLLECTION_URI_RESOLVER = "http://saxon.sf.net/feature/collection-uri-resolver";

    /**
     * <p>If the feature <code>PRE_EVALUATE_DOC_FUNCTION</code> is set to true, calls to the
     * <code>doc()</code> function may be pre-evaluated.</p>
     */

    public static final String PRE_EVALUATE_DOC_FUNCTION = "http://saxon.sf.net/feature/preEvaluateDocFunction";

    /**
     * <p>The <code>NAME_POOL</code> feature supplies the name pool to be used.</p>
     */

    public static final String NAME_POOL = "http://saxon.sf.net/feature/namePool";

    /**
     * This feature defines a user-defined implementation of the {@link OutputURIResolver} interface.
     */

    public static final String OUTPUT_URI_RESOLVER = "http://saxon.sf.net/feature/outputURIResolver";

    /**
     * This feature defines the name of a user-defined class implementing the {@link OutputURIResolver} interface.
     */

    public static final String OUTPUT_URI_RESOLVER_CLASS = "http://saxon.sf.net/feature/outputURIResolverClass";

    /**
     * This feature defines a user-defined collation URI resolver.
     */

    public static final String COLLATION_URI_RESOLVER = "http://saxon.sf.net/feature/collation-uri-resolver";

    /**
     * This feature defines the name of a user-defined class implementing the CollationURIResolver interface.
     */

    public static final String COLLATION_URI_RESOLVER_CLASS = "http://saxon.sf.net/feature/collation-uri-resolver-class";

    /**
     * This feature defines the name of a user-defined class implementing the CollectionURIResolver interface.
     */

    public static final String COLLECTION_URI_RESOLVER_CLASS = "http://saxon.sf.net/feature/collection-uri-resolver-class";

}
