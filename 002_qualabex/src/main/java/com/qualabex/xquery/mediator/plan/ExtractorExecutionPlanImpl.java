package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.mediator.MediatorConnection;
import com.qualabex.xquery.mediator.conversion.Converter;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.mediator.xtuple.TinyTreeModelFactory;
import com.qualabex.xquery.stream.EmptyXQueryStreamReader;
import com.qualabex.xquery.stream.SubXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.PreparedXMLStatement;
import com.qualabex.xquery.xdbc.XMLConnection;
import com.qualabex.xquery.xdbc.XMLResultSet;
import com.qualabex.xquery.xdbc.XMLStatement;

/**
 * Represents an execution plan for an extractor which is an implementation
 * of ExecutionPlan.
 */

public class ExtractorExecutionPlanImpl implements ExecutionPlan
{
    /**
     * Creates an ExtractorExecutionPlanImpl instance.
     * 
     * @param mc an MediatorConnection instance that holds the registered connections to the different
     * sources.
     * @param source The name of source to which the expressions refer.
     * @param hierarchy The expressions representing the "Extractor" for the given source; the first
     * one is a MainModule.
     * @param execOnce true to execute the expressions through a plain statement instead of
     * preparing them.
     * @throws XQueryException Exception that is thrown when a failure occurs.
     */    
    public ExtractorExecutionPlanImpl(MediatorConnection mc, String source, Expression[] hierarchy, boolean execOnce) throws XQueryException
    {
        this.source = source;
        // hierarchy[0] must be a MainModule or the cast fails. Only its body decides whether the
        // plan updates.
        this.isUpdating = ((MainModule) hierarchy[0]).getQueryBody().isUpdating();
        XMLConnection connection = mc.getConnectionByName(source);
        // Exactly one of statement and prepStatement is set, and executeQuery uses statement ==
        // null to choose between them.
        if (execOnce) {
            this.statement = connection.createStatement();
            this.exps = hierarchy;
        } else {
            this.prepStatement = connection.prepareStatement(hierarchy);
        }
    }

    /**
     * Executes a query represented by this ExecutionPlan
     * 
     * @param  executionContext the context of the execution
     * @return a PlanIterator which can be used to access the query result
     * 
     * @throws  XQueryException   if an error occurs 
     */
    public PlanIterator executeQuery(ExecutionContext executionContext) throws XQueryException
    {
        if (isUpdating) {
            // An updating query registers its source as the transaction adapter before execution
            // starts.
            executionContext.getConnection().setTxnAdapter(source);
        }
        // Every call runs the query again and opens a new result set.
        return new ExtractorPlanIterator(executionContext, statement == null ? 
                prepStatement.executeQuery() :
                    statement.executeQuery(exps),
                source);
    }

    /**
     * Closes this ExecutionPlan
     * 
     * @throws XQueryException if an error occurs
     */
    public void close() throws XQueryException
    {
        if (prepStatement != null) prepStatement.close();
        if (statement != null) statement.close();
    }

    /**
     * This class enables ExtractorExecutionPlanImpl to use XMLResultSet
     *
     */

    class ExtractorPlanIterator implements PlanIterator {
        private XMLResultSet rs;
        /** Current stream reader taken from the result set */
        protected XQueryStreamReader rsr;
        /** The current item stream */
        private XQueryStreamReader xqsr;
        /** Name of the source **/
        private String source;
        /** The XQuery item kind */
        protected int kind;
        /** The XML schema atomic type */
        protected int type;
        /** The name of element, attribute or PI */
        protected Object name;
        /** Object model used to hold a constructed item should conversion require */
        protected ObjectModelFactory omFactory;
        /** The approximate size of the object model document to be constructed */
        protected int objectModelSize;
        
        /**
         * Creates a ExtractorPlanIterator
         * @param executionContext the ExecutionContext used for this execution
         * @param rs an XMLResultSet on which this ExtractorPlanIterator is based
         * @param source The name of the source
         * @throws XQueryException if an error occurs
         */
        ExtractorPlanIterator(ExecutionContext executionContext, XMLResultSet rs, String source) throws XQueryException {
            this.rs = rs;
            this.source = source;
            this.objectModelSize = executionContext.getBuilderSize();
        }
    
        /**
         * Closes the iterator releasing/closing any underlying resources
         * 
         * @throws XQueryException if an error occurs
         */
        public void close() throws XQueryException {
            // The first failure is kept and rethrown only after both the object model factory and
            // the result set have been closed.
            XQueryException ex = null;
            if (omFactory != null) {
                try {
                    omFactory.close();
                } catch (XQueryException e) {
                    if (ex == null) ex = e;
                } finally {
                    // Cleared even when close fails, so a later getItem builds a new factory
                    // instead of reusing a closed one.
                    omFactory = null;
                }
            }
            try {
                rs.close();
            } catch (XQueryException e) {
                if (ex == null) ex = e;
            }
            if (ex != null) throw ex;
        }
        
        /**
         * Represents the current item as an XQueryStreamReader
         * 
         * @return  an XQueryStreamReader representing the item.
         *
         * @throws  XQueryException   if an error occurs 
         */
        public XQueryStreamReader getAsXQueryStreamReader() throws XQueryException
        {
            if (rs.hasNext()) {
                // Moves the result set forward on its own and replaces rsr. With no further reader
                // it returns an empty stream instead of null.
                rsr = rs.nextAsXQueryStreamReader();
                return rsr;
            } else {
                return new EmptyXQueryStreamReader();
            }        
        }
        
        /* 
         * Move to the next item stream
         */
        public boolean next() throws XQueryException {
            if (rs != null) {
                // The first stream reader is taken lazily on the first next(), and an empty result
                // set ends iteration at once.
                if (rsr == null) {
                    if (rs.hasNext()) {
                        rsr = rs.nextAsXQueryStreamReader();
                    } else {
                        return false;
                    }
                }
                if (xqsr != null) {
                    // The previous item's stream is closed before rsr moves, because it reads from
                    // the same underlying reader.
                    xqsr.close();
                    xqsr = null;
                }
                // A zero event from rsr.next() ends the iteration.
                if (rsr.next() != 0) {
                    xqsr = new SubXQueryStreamReader(rsr, true);
                    // Kind, type and name are captured while rsr is positioned on the new item,
                    // and the getters report them until the next move.
                    initTypeAndKindForXQueryStreamReader(rsr);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        
        /**
         * Get the item converted by the given converter
         * 
         * @param   converter the converter used to convert the item to the target type
         * @return      the converted item
         * @throws XQueryException if an error occurs              
         */
        public Object getItem(Converter converter) throws XQueryException
        {
            // Converts the current item stream. Any constructed tree goes into the lazily created
            // factory.
            return converter.convert(getOMFactory(), xqsr);
        } 
        
        /**
         * Returns the XML schema atomic type for the item the plan iterator is
         * located.
         * 
         * @return the type of the item the plan iterator is currently located at;
         *         or -1, if the current item has no atomic type.
         * @throws XQueryException if an error occurs              
         */
        public int getBuiltInAtomicType() throws XQueryException {
            return type;
        }
        
        /**
         * Returns the kind of the item at the current position of the iterator.
         * 
         * @return the item kind of the current item
         * @throws XQueryException if an error occurs             
         */
        public int getItemKind() throws XQueryException
        {
            return kind;
        }
        
        /**
         * Get the name associated with the item
         * 
         * @return  the name associated with the item. Null is returned
         * if the current item does not have a name or is not positioned
         * on an item.
         *
         * @throws XQueryException if an error occurs 
         */
        public Object getName() throws XQueryException
        {
            return name;
        }
        
        /* 
         * Inits the type and kind for the current item stream
         */
        protected void initTypeAndKindForXQueryStreamReader(XQueryStreamReader xqsr) throws XQueryException {
            // Map the stream event type to an item kind
            switch( xqsr.getEventType() ) 
            {
                // Each stream event type maps to a fixed item kind. Only the cases with a name or
                // a typed value read them from the reader, and all others reset type to -1 and
                // name to null.
                case 1:
                    kind = 6;
                    type = xqsr.getObjectAtomicType();
                    name = new QName(xqsr.getPrefix(), xqsr.getLocalName(), xqsr.getNamespaceURI());
                    break;
                case 3:
                    kind = 4;
                    type = -1;
                    name = xqsr.getPITarget();
                    break;
                case 4:
                case 12:
                    kind = 3;
                    type = -1;
                    name=null;
                    break;
                case 5:
                    kind = 2;
                    type = -1;
                    name=null;
                    break;
                case 7:
                    kind = 1;
                    type = -1;
                    name=null;
                    break;
                case 10:
                    kind = 5;
                    type = xqsr.getObjectAtomicType();
                    name = new QName(xqsr.getPrefix(), xqsr.getLocalName(), xqsr.getNamespaceURI());
                    break;
                case 11:
                    kind = 7;
                    type = xqsr.getObjectAtomicType();
                    name = null;
                    break;
                default:
                    assert false;  // should not reach to here
                    type = -1;
                    kind = -1;
                    name=null;
                    break;
            }
        }
        
        /*
         * Returns the ObjectModelFactory to build object models.
         */
        private ObjectModelFactory getOMFactory() throws XQueryException {
            if (omFactory == null) {
                // Created on first conversion only and sized from the execution context's builder
                // size, so iterators that never convert items never allocate a tree.
                omFactory = new TinyTreeModelFactory(objectModelSize);
            }
            return omFactory;
        }
    }

    // Instance variables
    /** The name of the source to which the plan will be run */
    String source;
    /** The prepared statement created for the expressions */
    PreparedXMLStatement prepStatement;
    /** The statement used when the expressions are executed once */
    XMLStatement statement;
    /** The expressions executed by the non-prepared statement */
    Expression[] exps;
    /** Determines if the statement updates */
    boolean isUpdating;
}
