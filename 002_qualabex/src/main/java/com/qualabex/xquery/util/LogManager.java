package com.qualabex.xquery.util;

/**
 * This class manages the JDK2 logger objects.
 */
public class LogManager
{
    /**
     * @see    Logger
     */
    public final Logger comEllefenXquery = new Logger("com.qualabex.xquery");

    /**
     * @see    Logger
     */
    public final Logger comEllefenXqueryTyping = new Logger("com.qualabex.xquery.typing");

    /**
     * @see    Logger
     */
    public final Logger comEllefenXqueryExtractor = new Logger("com.qualabex.xquery.extractor");

    /**
     * @see    Logger
     */
    public final Logger comEllefenXqueryExtractorMetadata = new Logger("com.qualabex.xquery.extractor.metadata");
    
    /**
     * @see    Logger
     */
    public final Logger comEllefenXqueryExtractorNormalize = new Logger("com.qualabex.xquery.extractor.normalize");
    
    /**
     * @see    Logger
     */
    public final Logger comEllefenXqueryExtractorResultset = new Logger("com.qualabex.xquery.extractor.resultset");
    
    /**
     * @see    Logger
     */
    public final Logger comEllefenXqueryMediator = new Logger("com.qualabex.xquery.mediator");

    /**
     * @see    Logger
     */
    public final Logger comEllefenXqueryMediatorAlgebra = new Logger("com.qualabex.xquery.mediator.algebra");
    
    /**
     * @see    Logger
     */
    public final Logger comEllefenXqueryMediatorPlan = new Logger("com.qualabex.xquery.mediator.plan");

    /**
     * @see    Logger
     */
    public final Logger comEllefenXqueryMediatorPlanStream = new Logger("com.qualabex.xquery.mediator.plan.stream");

    /**
     * @see    Logger
     */
    public final Logger comEllefenXqueryTiming = new Logger("com.qualabex.xquery.timing");

    /**
     * Returns the singleton instance of the {@link LogManager}.
     * @return a LogManager instance.
     */
    public static LogManager getInstance()
    {
        // The instance is created when the class loads, so every caller shares the same Logger
        // wrappers.
        return _instance;
    }

    /**
     * Constructor.
     */
    private LogManager() { }

    // logger names
    
    public static final String COM_ELLEFEN_XQUERY                           = "com.qualabex.xquery";
    /**
     * These names must match the ones passed to the Logger fields above. As dotted children of
     * com.qualabex.xquery, they inherit its JDK level and handlers unless those are set on them
     * directly.
     */
    public static final String COM_ELLEFEN_XQUERY_TYPING                    = "com.qualabex.xquery.typing";

    public static final String COM_ELLEFEN_XQUERY_EXTRACTOR                 = "com.qualabex.xquery.extractor";
    public static final String COM_ELLEFEN_XQUERY_EXTRACTOR_METADATA        = "com.qualabex.xquery.extractor.metadata";
    public static final String COM_ELLEFEN_XQUERY_EXTRACTOR_NORMALIZE       = "com.qualabex.xquery.extractor.normalize";
    public static final String COM_ELLEFEN_XQUERY_EXTRACTOR_RESULTSET       = "com.qualabex.xquery.extractor.resultset";
    
    public static final String COM_ELLEFEN_XQUERY_MEDIATOR                  = "com.qualabex.xquery.mediator";
    public static final String COM_ELLEFEN_XQUERY_MEDIATOR_ALGEBRA          = "com.qualabex.xquery.mediator.algebra";
    public static final String COM_ELLEFEN_XQUERY_MEDIATOR_PLAN             = "com.qualabex.xquery.mediator.plan";
    public static final String COM_ELLEFEN_XQUERY_MEDIATOR_PLAN_STREAM      = "com.qualabex.xquery.mediator.plan.stream";
        
    /**
     * LogTimer writes to this logger, so its level switches all timing output on or off.
     */
    public static final String COM_ELLEFEN_XQUERY_TIMING                    = "com.qualabex.xquery.timing";
    
    // the singleton instance
    private static LogManager _instance = new LogManager();
}
