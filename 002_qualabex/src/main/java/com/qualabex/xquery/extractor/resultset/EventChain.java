package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.Platform;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.normalize.Qdb;
import com.qualabex.xquery.extractor.resultset.events.EventObject;
import com.qualabex.xquery.extractor.resultset.events.QdbEndDummyEventObject;
import com.qualabex.xquery.extractor.resultset.events.QdbStartDummyEventObject;
import com.qualabex.xquery.extractor.resultset.events.StartElementEventObject;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.util.DefaultErrorListener;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Linked chain of EventObjects built from a list of top-level qdbs. Per-qdb start and end dummy
 * events are indexed by qdb number, and EventGenerator pulls events through the chain.
 */
public class EventChain {

    //-------------------------------------------------- instance variables
    /** Root of eventobject chain. */
    protected EventObject eventObjectChain = null;

    /** Last Event of root reachable by nextEvent. */
    protected EventObject lastEvent = null;

    /** Array must have same length as qdbarray, with qdbnr as index. */
    public QdbStartDummyEventObject[] qdbStartEventObjects = null;
    /**
     * Starts and ends placed in a start element's attribute chain, kept apart from those in the
     * main chain.
     */
    public QdbStartDummyEventObject[] qdbStartEventObjectsInAttrList = null;
    public QdbEndDummyEventObject[] qdbEndEventObjects = null;
    QdbEndDummyEventObject[] qdbEndEventObjectsInAttrList = null;

    /**
     * Variables that can be fetched as strings. Names in objectOnlyVarnameList are excluded. The
     * first EventGenerator consumes both lists and sets them to null.
     */
    public ArrayList stringOnlyVarList = null;
    public HashSet objectOnlyVarnameList = null;

    /** Array of all qdb's for eventChain, indexed by qdb number.
     * Only set while the chain is being built. */
    public Qdb[] qdbarray;
    /**
     * For each qdb index, the index of the first qdb of its sort group, or -1.
     */
    public int[] sortGroupStart = null;

    /**
     * Stays -1 unless positions are assigned. EventGenerator fetches the row value array only when
     * this is above -1.
     */
    public int maxVarPosition = -1;


    //-------------------------------------------------- private instance variables
    /** Resultset to get a value. */
    private TreeResultSet SQLResultSet;

    /** SAXON controller.<br>
     * Created on first use. */
    private Controller controller = null;
    private Platform platform = null;


    //-------------------------------------------------- ctor

    /**
     *
     * @param qdblistParam Qdb's at top level of cached operator, and
     * with top-level qmems. This is everything between
     * and including from-qdb and end-qdb.
     * @param SQLResultSetParam Resultset to get a value.
     * @throws XQueryException
     */
    public EventChain(ExtractorSession session, List qdblistParam, TreeResultSet SQLResultSetParam) throws XQueryException {
        // A null or empty list leaves the chain, the arrays and the result set null.
        if (qdblistParam == null || qdblistParam.isEmpty()) return;

        this.SQLResultSet = SQLResultSetParam;

        this.stringOnlyVarList = new ArrayList();
        this.objectOnlyVarnameList = new HashSet();

        Qdb lastTopQdb = (Qdb) qdblistParam.get(qdblistParam.size() - 1);
        // The length covers every qdb through the last subtree. Example: a last top qdb with
        // depth-first count 5 and 2 descendants gives length 7.
        int qdbcount = lastTopQdb == null ? 0 : (lastTopQdb.getDepthFirstCount() + lastTopQdb.getNrOfDescendants());
        this.qdbarray = new Qdb[qdbcount];
        // Filled in preorder, parent before children. This must come before
        // populateqdbBrothersArray and before the event arrays sized from qdbarray.
        this.qdbListToArray(qdblistParam, this.qdbarray);

        this.populateqdbBrothersArray(qdblistParam);

        // Array must have same length as qdbarray, with qdbnr as index.
        this.qdbStartEventObjects = new QdbStartDummyEventObject[this.qdbarray.length];
        this.qdbStartEventObjectsInAttrList = new QdbStartDummyEventObject[this.qdbarray.length];
        this.qdbEndEventObjects = new QdbEndDummyEventObject[this.qdbarray.length];
        this.qdbEndEventObjectsInAttrList = new QdbEndDummyEventObject[this.qdbarray.length];

        // Perform linking
        EventChainBuilderVisitor v = new EventChainBuilderVisitor(this);
        // The builder receives this chain, so the qdb-indexed arrays are allocated before this
        // call.
        this.eventObjectChain = v.buildEventChain(session, qdblistParam);

        Logger logger = LogManager.getInstance().comEllefenXqueryExtractorResultset;
        if (logger.isLoggable()) logger.log("EventChain", "EventChain()", "eventObjectChain:\n" + this.eventObjectChain);

        // Released after building. getQdbNr and the two ...ToComputedString methods read qdbarray
        // and cannot be used after this point.
        this.qdbarray = null;
    }


    //-------------------------------------------------- public

    public int getQdbNr(Expression e) throws XQueryException {
        // Returns the first qdb of expression e that has no start event yet, or -1.
        for (int i = 0; i < this.qdbarray.length; i++) {
            if (e == this.qdbarray[i].getQmem() && this.qdbStartEventObjects[i] == null) return i;
        }
        return -1;
    }

    /**
     * Appends a start for every matching qdb without one, in ascending qdb order, and returns the
     * new tail.
     */
    public EventObject addQdbStartDummyEventObjectsToComputedString(Expression e, EventObject lastevent) throws XQueryException {
        for (int i = 0; i < this.qdbarray.length; i++) {
            if (e == this.qdbarray[i].getQmem() && this.qdbStartEventObjects[i] == null) {
                QdbStartDummyEventObject s = new QdbStartDummyEventObject(i);
                s.setInRuntimeComputedString();
                lastevent.setNext(s);
                lastevent = s;
                this.qdbStartEventObjects[i] = s;
            }
        }
        return lastevent;
    }

    public EventObject addQdbEndDummyEventObjectsToComputedString(Expression e, EventObject lastevent, UnsynchronizedStack startElementStack) {
        StartElementEventObject startElement = null;
        if (startElementStack != null && startElementStack.size() > 0) startElement = (StartElementEventObject) startElementStack.peek();
        // Descending order ends the highest qdb number first, the reverse of the ascending starts.
        for (int i = this.qdbarray.length - 1; i >= 0; i--) {
            if (e == this.qdbarray[i].getQmem() && this.qdbEndEventObjects[i] == null) {
                // A start directly followed by its end is empty. The start is unlinked and the end
                // goes to the enclosing element's attribute chain instead.
                if (lastevent == this.qdbStartEventObjects[i]) {
                    lastevent = lastevent.getPrevious();
                    lastevent.removeNext();
                    this.qdbStartEventObjects[i] = null;
                    // Add end to attribute list
                    assert startElement != null;
                    if (startElement != null) {
                        QdbEndDummyEventObject s = new QdbEndDummyEventObject(i);
                        startElement.addToAttributeChain(s);
                        this.qdbEndEventObjectsInAttrList[i] = s;
                    }
                } else if (this.qdbStartEventObjects[i].isInRuntimeComputedString()) {
                    QdbEndDummyEventObject s = new QdbEndDummyEventObject(i);
                    lastevent.setNext(s);
                    lastevent = s;
                    this.qdbEndEventObjects[i] = s;
                    // Add end to attribute list
                    if (startElement != null) {
                        EventObject lastAttrEventObject = startElement.getLastAttributeInAttrChain();
                        // An attribute-chain start directly followed by this end is removed as
                        // empty. Otherwise the end is added and both starts are marked as
                        // duplicates.
                        if (lastAttrEventObject != null && this.qdbStartEventObjectsInAttrList[i] == lastAttrEventObject) {
                            startElement.removeLastAttributeInAttrChain();
                            this.qdbStartEventObjectsInAttrList[i] = null;
                        } else {
                            s = new QdbEndDummyEventObject(i);
                            this.qdbStartEventObjects[i].setDuplicateQdbStart();
                            this.qdbStartEventObjectsInAttrList[i].setHasDuplicateQdbStart();
                            startElement.addToAttributeChain(s);
                            this.qdbEndEventObjectsInAttrList[i] = s;
                        }
                    }
                }
            }
        }
        return lastevent;
    }

    /**
     * True only for type codes 14 and 31.
     */
    public static boolean DoStringFetch(int xstype) {
        switch (xstype) {
            case 14:
            case 31:
                return true;
            default:
                return false;
        }//closing type switch
    }

    public int getVarPosition(String varnamestring) throws XQueryException {
        int[] positions = this.getVarPositions(varnamestring);
        // Expects exactly one position for the name.
        assert positions != null: "var not found " + varnamestring;
        assert positions.length == 1;
        return positions[0];
    }

    public int[] getVarPositions(String varNamestring) throws XQueryException {
        return this.SQLResultSet.getValuePos(varNamestring);
    }

    /**
     * Create array with the start of the sort group for every qdb in array.
     */
    private void populateqdbBrothersArray(List qdbList) {
        if (qdbList == null) return;
        // Allocated on the first call only. Recursive calls fill the same array.
        if (this.sortGroupStart == null) this.sortGroupStart = new int[this.qdbarray.length];
        // currSortGroupStart is local, so a group never spans nesting levels. Children start over
        // at -1, and the parent then resumes its own value.
        int currSortGroupStart = -1; // -1 is the default/no sort group

        int maxI = qdbList.size();
        for (int i = 0; i < maxI; i++) {
            Qdb currQdb = (Qdb) qdbList.get(i);
            switch (currQdb.partOfSortGroup()) {
                case 1:
                    // first node of sortgroup
                    currSortGroupStart = currQdb.getDepthFirstCount() - 1;
                    break;
                case 2:
                    break;
                default:
                    // This is not part of a sorted group
                    currSortGroupStart = -1;
            }//closing switch
            this.sortGroupStart[currQdb.getDepthFirstCount() - 1] = currSortGroupStart;

            populateqdbBrothersArray(currQdb.getChildren());
        }//closing forloop
    }//closing function

    /**
     * Get JdbcType of a single value.
     * @param varnamestring
     * @return JdbcType of value taken out of current row.
     */
    public JdbcType getVarJdbcType(String varnamestring) throws XQueryException {
        return this.SQLResultSet.getSqlType(varnamestring);
    }

    /**
     * Convert the list of ROOT qdb's into an array of qdb's.
     * @return Number of qdb's stored in the array.
     */
    private int qdbListToArray(List qdblistParam, Qdb[] qdbarr) {
        // Each root subtree is placed right after the previous one.
        int count = qdblistParam.size();
        int start = 0;
        Qdb theqdb;

        for (int i = 0; i < count; i++) {
            theqdb = (Qdb) qdblistParam.get(i);
            int nodecount = this.qdbTreeToArray(theqdb, qdbarr, start);
            start += nodecount;
        }

        return start;
    }



    /**
     *
     * @return Number of qdb's in this qdb tree.
     */
    private int qdbTreeToArray(Qdb rootqdbparam, Qdb[] qdbarr, int startindex) {
        // Preorder placement. Example: a root at index 0 with two leaf children fills 0, 1 and 2
        // and returns 3.
        qdbarr[startindex] = rootqdbparam;

        int origstartindex = startindex;
        List ll = rootqdbparam.getChildren();
        Qdb currQdb;

        startindex++;
        Iterator iter = ll.iterator();
        while (iter.hasNext()) {
            currQdb = (Qdb) iter.next();
            startindex += this.qdbTreeToArray(currQdb, qdbarr, startindex);
        }//closing while(iter)

        return (startindex - origstartindex);
    }

    public Controller getSaxonController() {
        // Built lazily on first use, with the default name pool.
        if (this.controller == null) {
            // Set up the Saxon configuration
            NamePool namePool = NamePool.getDefaultNamePool();
            Configuration config = new Configuration();
            config.setNamePool(namePool);
            config.setErrorListener(DefaultErrorListener.getInstance());


            PipelineConfiguration pipeLine = new PipelineConfiguration();
            pipeLine.setConfiguration(config);


            this.controller = new Controller(config);
        }//closing if
        return this.controller;
    }//closing function


    public Platform getPlatform() throws XQueryException {
        // Creating the platform also creates the controller, because it needs the controller's
        // configuration.
        if (this.platform == null) this.platform = Constants.PlatformFactory.newPlatform(this.getSaxonController().getConfiguration());
        return this.platform;
    }


    //-------------------------------------------------- overrules

    /**
     *
     * @return String representation of the event chain.
     */
    @Override
    public String toString() {
        if (this.eventObjectChain != null) return this.eventObjectChain.toString();
        return super.toString();
    }



}//closing class
