package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.mediator.MediatorConnection;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.conversion.Converter;
import com.qualabex.xquery.mediator.conversion.ItemConverterFactory;
import com.qualabex.xquery.mediator.xtuple.ExpressionEvaluator;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.event.Builder;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.event.Receiver;
import com.qualabex.xquery.saxon.event.ReceivingContentHandler;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.query.DynamicQueryContext;
import com.qualabex.xquery.saxon.query.StaticQueryContext;
import com.qualabex.xquery.saxon.query.XQueryExpression;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * An ExecutionPlan wrapping another ExecutionPlan to provide the description
 * of the execution plan. Variable handling is delegated to the wrapped plan,
 * while executeQuery returns a PlanIterator that generates the Explain document.
 */
public class ExplainExecutionPlan extends ExecutionPlanImpl
{
    // Explain options
    
    public static final String OPTION_FORMAT = "format";
    public static final String VALUE_FORMAT_XML = "xml";
    public static final String VALUE_FORMAT_XHTML = "xhtml";
    public static final String VALUE_FORMAT_HTML = "html";

    /**
     * This option is passed unchanged to the XHTML query as its resourceLocation parameter and has
     * no effect on XML output.
     */
    public static final String OPTION_RESOURCE_LOCATION = "resourceLocation";
    public static final String VALUE_RESOURCE_LOCATION_DEFAULT = "http://www.plans.example/planExplain3";
    
    /**
     * Classpath resource of the XQuery that turns the XML plan into XHTML. It is read and compiled
     * again on every XHTML explain.
     */
    public static final String XQUERY_RESOURCE_LOCATION = 
        "/com/qualabex/xquery/mediator/plan/plan.xquery";

    /**
     * Install an Explain execution plan
     *
     * @param prepareContext the plan preparation context for the plans
     */
    public static void installExplain(PlanPrepareContext prepareContext)
    {
        assert prepareContext != null;
        
        // The current main plan is read as an argument before addPlan runs, so the explain wrapper
        // registered under the same name wraps that plan.
        prepareContext.addPlan(":main:",
            new ExplainExecutionPlan(
                prepareContext.getPlan(":main:"), prepareContext.getConnection(),
                prepareContext.getExplainOptions()));
    }

    /**
     * Creates a PlanIterator. The returned ExplainPlanIterator produces
     * the explain document when iterating, or for converting to a J2SE object
     *
     * @param   executionContext    the execution context for the execution
     *
     * @return  a plan iterator for accessing the results
     * 
     * @throws XQueryException   if an error occurs 
     */
    public PlanIterator executeQuery(ExecutionContext executionContext)
    throws XQueryException
    {
        // Each call returns a fresh iterator, and the explain document is only built when that
        // iterator is used.
        return new ExplainPlanIterator(executionContext);
    }

    /**
     * Variable metadata and bindings come from the wrapped plan. Binding external variables on the
     * explain plan therefore acts on the plan being explained.
     */
    public int getIndexForVariable(String variable) {
    	return delegate.getIndexForVariable(variable);
    }

    protected Map getVariableToIndexMap() {
    	return delegate.getVariableToIndexMap();
    }

    protected Map getVariableReferenceCount() {
    	return delegate.getVariableReferenceCount();
    }

    protected List getVariableOrder() {
    	return delegate.getVariableOrder();
    }
    
    public void bindGlobalVariable(String name, Sequence sequence) {
    	delegate.bindGlobalVariable(name, sequence);
    }
    
    public void clearExternalVariableBindings() {
    	delegate.clearExternalVariableBindings();
    }
    
    /**
     * Returns the wrapped plan's operator tree, so a visitor walking this plan sees the real
     * operators.
     */
    PhysicalOperator getRoot() {
    	return delegate.getRoot();
    }

    /**
     * An instance of the explain plan does not hold resources
     */
    public void close() throws XQueryException {
    	
    }
    
    /**
     * Convert explain option properties to serialization properties.
     */
    
    public static Properties getSerializationProperties(Properties planProperties)
    {
        Properties serProps = new Properties();
        
        // A missing format defaults to XHTML. Only "xml", in any case, selects XML. Every other
        // value takes the XHTML branch here, because values are validated in getExplainResult.
        String format = planProperties.getProperty(OPTION_FORMAT, VALUE_FORMAT_XHTML);
        for (Iterator it = planProperties.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (String.valueOf(e.getKey()).equalsIgnoreCase(OPTION_FORMAT)) {
                format = String.valueOf(e.getValue());
            }
        }
        if (format.equalsIgnoreCase(VALUE_FORMAT_XML)) {
            serProps.put(OutputKeys.METHOD,"xml");
            serProps.put(OutputKeys.INDENT,"yes");
            serProps.put(OutputKeys.OMIT_XML_DECLARATION,"no");
            QName[] qnames = ExplainPlanVisitor.getElementsWithTextContent();
            // Built as "{uri}local;" per element, or "local;" without a namespace. For example,
            // one element with namespace u and local name a gives "{u}a;", with a trailing
            // semicolon.
            String cdata_section_elements = "";
            for (int i=0;i<qnames.length;i++) {
                String uri = qnames[i].getNamespaceURI();
                if (uri != null) {
                    cdata_section_elements += "{"+uri+"}"+qnames[i].getLocalPart()+";";
                } else {
                    cdata_section_elements += qnames[i].getLocalPart()+";";
                }
            }
            serProps.put(OutputKeys.CDATA_SECTION_ELEMENTS, cdata_section_elements);
        } else {
            serProps.put(OutputKeys.METHOD,"xhtml");
            serProps.put(OutputKeys.INDENT,"no");
        }
        
        return serProps;

    }
    
    private ExplainExecutionPlan(ExecutionPlanImpl main, MediatorConnection conn, Properties explainOptions)
    {
        // Fixed name for this plan. Callers look it up under ":main:", the name installExplain
        // registers it with.
        super("#explain#");
        
        assert main!=null;
        assert conn!=null;
        
        // explainOptions is not checked here. It must be non-null before explaining, because
        // getExplainResult iterates it.
        this.delegate = main;
        this.conn = conn;
        this.explainOptions = explainOptions;
    }
    
    /**
     * Yields exactly one item, the explain document. next() returns true once and then false.
     */
    private class ExplainPlanIterator implements PlanIterator
    {
        public ExplainPlanIterator(ExecutionContext executionContext)
        {
            assert executionContext!=null;
            this.executionContext = executionContext;
        }
        
        

        /**
         * Closes the iterator and drops the explain result
         * 
         * @throws XQueryException if an error occurs 
         */
        public void close() throws XQueryException
        {
            // Clearing beforeFirst makes next() return false after close, and getItem returns
            // null.
            this.beforeFirst = false;
            this.item = null;
        }
        
        /**
         * Produces the explain document as an XQueryStreamReader
         *
         * @return      the explain document as an XQueryStreamReader
         * 
         * @throws XQueryException if an error occurs 
         */
        public XQueryStreamReader getAsXQueryStreamReader() throws XQueryException
        {
            // Builds a new explain document on each call, independent of next() and of the cached
            // item.
            Item item = explain();
            return (XQueryStreamReader) XQRSConverter.convert(executionContext.getDefaultObjectModelFactory(), item);
        }
        
        /**
         * Returns the XML schema atomic type for the item the plan iterator is
         * located.
         * 
         * @return always Integer.MIN_VALUE, the explain document has no
         *         built-in atomic type
         * @throws XQueryException if an error occurs              
         */
        public int getBuiltInAtomicType()
                throws XQueryException
        {
            return Integer.MIN_VALUE;
        }
        
        /**
         * Get the item converted by the given converter
         * 
         * @param   converter  the converter used to convert the item
         *
         * @return      the converted item, null if there is no current item
         * @throws XQueryException if an error occurs              
         */
        public Object getItem(Converter converter) throws XQueryException
        {
            // No item exists before the first next() or after close.
            if( item==null )
            {
                return null;
            }            
            
            return converter.convert(executionContext.getDefaultObjectModelFactory(),
            		item);
        }
        
        /**
         * Returns the kind of the explain document item.
         * 
         * @return the item kind of the explain document
         * @throws XQueryException if an error occurs  
         */
        public int getItemKind() throws XQueryException
        {
            return 1;
        }
        
        /**
         * Get the name associated with the item
         * 
         * @return  always null, the explain document has no name
         * 
         * @throws XQueryException if an error occurs 
         */
        public Object getName() throws XQueryException
        {
            return null;
        }

        /**
         * Check if there is another item in the result
         *
         * @return      true if there is another item in the result
         * 
         * @throws XQueryException if an error occurs 
         */
        public boolean next() throws XQueryException
        {
            if(beforeFirst)
            {
                this.item = explain();
                beforeFirst = false;
                return true;
            }
            return false;
        }
        
        /**
         * Produces an Explain document for the wrapped plan
         * 
         * @return an Explain document
         * @throws XQueryException 
         */
        private Item explain() throws XQueryException
        {
            // Explain plan into a Saxon document
        	ExpressionEvaluator expressionEvaluator=executionContext.getExpressionEvaluator();
            // Builder and content handler must share one pipeline configuration before the visitor
            // starts emitting SAX events into the builder.
            Builder b =  expressionEvaluator.getController().makeBuilder();
            PipelineConfiguration pipe =
                new PipelineConfiguration();
            pipe.setConfiguration(
                expressionEvaluator.getConfiguration());
            pipe.setController(
                expressionEvaluator.getController());
            b.setPipelineConfiguration(pipe);
            
            ReceivingContentHandler ch = new ReceivingContentHandler();
            ch.setPipelineConfiguration(pipe);
            ch.setReceiver(b);
    
            new ExplainPlanVisitor(ch, ch, 
                    executionContext, delegate,conn)
                .explain(ExplainExecutionPlan.this);
            
            // The root is only complete once the visitor has finished, so it is read after explain
            // returns.
            return getExplainResult(b.getCurrentRoot());
        }
        
        private Item getExplainResult(Item xmlPlan)
        throws XQueryException
        {
            // Default options
            boolean doXHTML= true;
            String resourceLocation= VALUE_RESOURCE_LOCATION_DEFAULT;
            
            // Process option properties            
            Set properties = explainOptions.entrySet();
            
            // Keys are matched case-insensitively. An unknown key fails with ME0052 and an unknown
            // format value with ME0053. If two keys differ only in case, the one iterated last
            // wins, and Properties defines no order.
            Iterator it = properties.iterator();
            
            while( it.hasNext() ) 
            {
                Map.Entry property = (Map.Entry)it.next();
                
                if( ((String)property.getKey()).equalsIgnoreCase(OPTION_FORMAT) ) 
                {                    
                    String formatValue = ((String)property.getValue());
                    
                    if( formatValue.equalsIgnoreCase(VALUE_FORMAT_XML) ) 
                    {
                        doXHTML = false;
                    } else if( formatValue.equalsIgnoreCase(VALUE_FORMAT_XHTML) ) 
                    {
                        doXHTML = true;
                    } else if( formatValue.equalsIgnoreCase(VALUE_FORMAT_HTML) ) 
                    {
                        doXHTML = true;
                    } else 
                    {
                        throw MediatorMessage.createException("ME0053", new Object[] {formatValue});
                    }
                    
                } else if( ((String)property.getKey()).equalsIgnoreCase(OPTION_RESOURCE_LOCATION) ) 
                {
                    resourceLocation = ((String)property.getValue());
                } else 
                {
                    throw MediatorMessage.createException("ME0052", new Object[] {property.getKey()});
                }
                
            }
            
            // XML output returns the built tree directly, with no transformation.
            if( !doXHTML ) {
                return xmlPlan;
            }
            
            // Convert to XHTML
            return explainAsXHTML(xmlPlan, resourceLocation);
            
        }
        
        private Item explainAsXHTML(Item xmlPlan, String resourceLocation)
        throws XQueryException
        {
            try {
                
                Configuration config = executionContext.
                        getExpressionEvaluator().
                        getConfiguration();
                StaticQueryContext staticContext = 
                        new StaticQueryContext(config);
                
                InputStream is = 
                        ExplainExecutionPlan.class.
                            getResourceAsStream(XQUERY_RESOURCE_LOCATION);
                
                // Compile the XQuery
                
                XQueryExpression exp;
                try {
                    exp = staticContext.compileQuery(is,null);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                
                // Run the XQuery passing in the generated plan as a
                // serialized StreamSource
                
                DynamicQueryContext dynamicContext =
                    new DynamicQueryContext(config);
                            
                // Must match the external variable name declared by the query resource.
                dynamicContext.setParameter("resourceLocation", resourceLocation);
                NodeInfo tmp = (NodeInfo)xmlPlan;
                Properties props = new Properties();
                // The plan is serialized to a string and handed over as a StreamSource, so the
                // query reads it as a separate parsed document.
                props.setProperty(OutputKeys.METHOD,"xml");
                StringWriter sw = new StringWriter();
                Receiver serializer = tmp.
                    getConfiguration().
                     getSerializerFactory().
                     getReceiver(new StreamResult(sw), 
                                 config.makePipelineConfiguration(),
                                 props);
                tmp.copy(serializer, 2, true, 0);
                dynamicContext.setParameter("planExplainDoc",
                        new StreamSource(
                              new StringReader(sw.toString())));
                
                // evaluateSingle gives the single document the query produces as the explain
                // result.
                return (Item)exp.evaluateSingle(dynamicContext);
                        
            } catch( IOException other ) {
                // A failure reading the query resource is rethrown as an XQueryException.
                throw  MediatorMessage.createException(other);
            }
        }
        

        private boolean beforeFirst = true;
        private Item item;        
        private final ExecutionContext executionContext;
    }
       
    /**
     * One converter instance is shared by all explain iterators.
     */
    static final Converter XQRSConverter =
        ItemConverterFactory.getInstance().getXQueryStreamReaderConverter();
    
    private final ExecutionPlanImpl delegate;
    private final MediatorConnection conn;
    private final Properties explainOptions;
}
