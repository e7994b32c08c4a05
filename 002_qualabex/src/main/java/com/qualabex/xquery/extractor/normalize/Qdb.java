package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.SerializeExpressionVisitor;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.TreeSerializer;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Query data block
 */
public class Qdb {

    /**
     * Children in insertion order. addChild and addUpdate set each child's parent, and getChildren
     * returns this live list rather than a copy.
     */
    private java.util.LinkedList _children = new java.util.LinkedList();
    private Qdb _parent = null;
    /**
     * Pre-order number assigned by countQdbList, starting at 1. It stays 0 until that has run.
     */
    private int _depthFirstCount = 0;
    private int _nrOfDescendants = 0;
    private Expression _flwor = null;
    private Expression _qmem = null;
    private com.qualabex.xquery.extractor.algebra.nodes.Expression _sqlAlgebra = null;

    /**
     * Holds at most one fragment unless this is an update qdb, as asserted in getSqlFragments.
     */
    private com.qualabex.xquery.extractor.sql.generic.SqlFragment[] _sqlFragment = null;

    /**
     * Qdb not mergeable with fellow qdb elements
     */
    public final static int NOT_PART_OF_SORTGROUP = 0;

    /**
     * First qdb element within this sort group
     */
    public final static int SORTGROUP_START = 1;

    /**
     * Part of this sort group, but not first
	 * (if first or only one, then single sort group
	 * with a single element, i.e. NOT-PART-OF)
     */
    public final static int PART_OF_SORTGROUP = 2;

    /**
     * Indicates the strategy to use while sorting this Qdb
     */
    public final static int SQL_MERGE_JOIN = 0;
    public final static int SQL_SORTED_OUTER_UNION = 1;
    public final static int SQL_OUTER_JOIN = 2;
    public final static int SQL_NESTED_LOOP = 3;
    public final static int SQL_BATCH_UPDATE_CHILD = 4;

    /**
     * Defines the updating algorithm
     *
     * SQL_UPDATE_DEFER_GTEMPTABLE - use a global temp table to store deferred
     *                                                   modifications
     * SQL_UPDATE_DEFER_TEMPTABLE - use a temp table (created and dropped
     *                                                for each transaction) to
     *                                                store deferred modifications
     * SQL_UPDATE_DEFER_JDBCBATCH - use normal JDBC batches for deferring
     * SQL_UPDATE_DIRECT - update directly, no defer
     */
    public final static int SQL_UPDATE_DEFER_TEMPTABLE = 2;
    public final static int SQL_UPDATE_DEFER_GTEMPTABLE = 1;
    public final static int SQL_UPDATE_DEFER_JDBCBATCH = 3;
    public final static int SQL_UPDATE_DIRECT = 4;

    /**
     * Cache executions of update SQL statements
     */
    public final static int SQL_UPDATE_CACHE_NO = 1;  // do not cache
    public final static int SQL_UPDATE_CACHE_ONE = 2; // cache one statement
    public final static int SQL_UPDATE_CACHE_MULTIPLE = 3; // cache many statements

    private int _partOfSortGroup = NOT_PART_OF_SORTGROUP;
    private boolean _nestedLoop = false;
    /**
     * -1 means no algorithm has been chosen yet. The setters' asserts never let a value return to
     * -1.
     */
    private int _rewriteAlgorithm = -1;
    private int _updateAlgorithm = -1;
    private boolean _isUpdate = false;
    private int _cacheExecutes = SQL_UPDATE_CACHE_NO;
    private Collection _tableActions = null;
    /**
     * Constant true, so both the tree dump and the text dump always pretty-print.
     */
    private static final boolean usePrettyPrinting = true;

    /**
     * Add a child to the list of children
     */
    public void addChild(Qdb child) throws XQueryException {

        // Plain children cannot be attached under an update qdb while assertions are enabled.
        assert !_isUpdate;

        child._parent = this;
        _children.add(child);
    }

    /**
     * Add an update QDB to the list of children
     */
    public void addUpdate(Qdb child) throws XQueryException {
        // An update qdb must still be a leaf when it is attached.
        assert (child._children == null || child._children.isEmpty());

        child._parent = this;
        // This is the only place _isUpdate becomes true. setUpdateAlgorithm and setCacheExecutes
        // assert it, so addUpdate must run before either of them.
        child._isUpdate = true;
        _children.add(child);
    }

    /**
     * Get the list of children
     */
    public java.util.LinkedList getChildren() {
        return _children;
    }

    /**
     * Get the FLWOR with qdb
     */
    public Expression getFlwor() {
        return _flwor;
    }

    /**
     * Get the parent of this qdb
     */
    public Qdb getParent() {
        return _parent;
    }

    /**
     * Get the qmem component
     */
    public Expression getQmem() {
        return _qmem;
    }

    /**
     * Remember the rewritten flwor and qdb
     */
    public void setFlwor(Expression e) {
        _flwor = e;
    }

    /**
     * Remember the rewritten flwor and qdb
     */
    public void setQmem(Expression e) {
        _qmem = e;
    }

    /**
     * Indicates whether this qdb element is part of a sort group
     */
    public void setPartOfSortGroup(int i) {
        // With assertions disabled, any int is stored unchecked.
        assert (i == NOT_PART_OF_SORTGROUP ||
                i == SORTGROUP_START ||
                i == PART_OF_SORTGROUP);
        _partOfSortGroup = i;
    }

    public int partOfSortGroup() {
        return _partOfSortGroup;
    }

    public void setRewriteAlgorithm(int algo) {
        assert (algo == SQL_MERGE_JOIN ||
                algo == SQL_NESTED_LOOP ||
                algo == SQL_OUTER_JOIN ||
                algo == SQL_SORTED_OUTER_UNION ||
                algo == SQL_BATCH_UPDATE_CHILD);

        _rewriteAlgorithm = algo;
    }

    public int getRewriteAlgorithm() {
        return _rewriteAlgorithm;
    }

    public void setNestedLoop(boolean b) {
        _nestedLoop = b;
    }

    public boolean isNestedLoop() {
        return _nestedLoop;
    }

    /**
     * Sets the database updating algorithm used for all actions in this
     * QDB (and sub-QDBs).
     *
     * See the algorithm descriptions associated with the various
     * SQL_UPDATE_<algo> constants
     */
    public void setUpdateAlgorithm(int algo) {
        assert isUpdate();
        assert (algo == SQL_UPDATE_DEFER_GTEMPTABLE ||
                algo == SQL_UPDATE_DEFER_TEMPTABLE ||
                algo == SQL_UPDATE_DEFER_JDBCBATCH ||
                algo == SQL_UPDATE_DIRECT);

        _updateAlgorithm = algo;
    }

    public int getUpdateAlgorithm() {
        return _updateAlgorithm;
    }

    /**
     * Return the mapped tables related to an Update qdb
     */
    public Collection getTableActions() {
        return _tableActions;
    }

    /**
     * Set the mapped tables related to an Update qdb
     */
    public void setTableActions(Collection theTables) {
        _tableActions = theTables;
    }

    /**
     * Flag that indicates whether this qdb is an update node
     */
    public boolean isUpdate() {
        return _isUpdate;
    }

    /**
     * Sets cache flag for this statement
     */
    public void setCacheExecutes(int cacheExecutes) {
        assert isUpdate();
        assert cacheExecutes == SQL_UPDATE_CACHE_NO ||
                cacheExecutes == SQL_UPDATE_CACHE_ONE ||
                cacheExecutes == SQL_UPDATE_CACHE_MULTIPLE;
        _cacheExecutes = cacheExecutes;
    }

    public int getCacheExecutes() {
        return _cacheExecutes;
    }

    /**
     * Set the implementing sql algebra expression for this qdb
     */
    public void setSQLAlgebra(com.qualabex.xquery.extractor.algebra.nodes.Expression sqlAlg) {
        _sqlAlgebra = sqlAlg;
    }

    /**
     * Get the implementing sql algebra expression for this qdb
     */
    public com.qualabex.xquery.extractor.algebra.nodes.Expression getSQLAlgebra() {
        return _sqlAlgebra;
    }

    /**
     * Get the first (or only) sql fragment for this qdb
     */
    public SqlFragment getSqlFragment() {
        // Returns null when no fragments have been set, otherwise the first element.
        return _sqlFragment == null ? null : _sqlFragment[ 0 ];
    }

    /**
     * Get the implementing sql fragments for this qdb
     */
    public SqlFragment[] getSqlFragments() {
        // Several fragments are allowed only on update qdbs.
        assert _sqlFragment == null  || _sqlFragment.length == 1 || _isUpdate;
        return _sqlFragment;
    }

    /**
     * Set the implementing sql fragments for this qdb
     */
    public void setSqlFragment(SqlFragment[] frag) {
        _sqlFragment = frag;
    }

    /**
     * Get the depth first count number
     */
    public int getDepthFirstCount() {
        return _depthFirstCount;
    }

    /**
     * Count the number of elements in the given list
     */
    public static int countQdbList(java.util.List qdbList) {
        // Numbers every qdb of the forest in pre-order, continuing across roots, and returns the
        // total. For roots A (children B, C) and D: A=1, B=2, C=3, D=4, returns 4. A null list
        // returns 0.
        int count = 0 ;
        if (qdbList != null) {
            int maxI = qdbList.size();
            for (int i=0 ; i<maxI ; i++) {
                Qdb child = (Qdb) qdbList.get(i);
                count = child.setDepthFirstCount(count);
            }
        }

        return count;
    }

    private int setDepthFirstCount(int count) {
        // Incremented before assignment, so numbering starts at 1 and the returned count equals
        // the last number used.
        count++;
        _depthFirstCount = count;
        if (_children != null) {
            int maxI = _children.size();
            for (int i=0 ; i<maxI ; i++) {
                Qdb child = (Qdb) _children.get(i);
                count = child.setDepthFirstCount(count);
            }
        }

        // Last number used in this subtree minus this node's own number. A leaf gets 0, and A in
        // the example above gets 3-1=2.
        _nrOfDescendants = (count-_depthFirstCount);

        return count;
    }

    /**
     * Get the number of qdb descendants of this qdb
     */
    public int getNrOfDescendants() {
        return _nrOfDescendants;
    }

    /**
     * Serializes qmem with each tagged expression preceded by its ExprId written as an XQuery
     * comment "(:id:)". A non-null normalization context that is not an ExprId throws
     * ClassCastException.
     */
    private FastStringBuffer qmemToString(FastStringBuffer b, Expression qmem) throws XQueryException {
        class QmemSerializer extends SerializeExpressionVisitor {

            /**
             * A null id writes nothing, so untagged constructors print plainly.
             */
            void printExprId(ExprId eid) {
                if (eid != null) {
                    b.append("(:");
                    b.append(eid.toString());
                    b.append(":)");
                }
            }

            public void visit(FunctionCall e) throws XQueryException {
                if (e.getNormalizationContext() != null) {
                    printExprId((ExprId)e.getNormalizationContext());
                }
                super.visit(e);
            }

            public void visit(CompElemConstructor e) throws XQueryException {
                printExprId((ExprId)e.getNormalizationContext());
                super.visit(e);
            }

            public void visit(CompAttrConstructor e) throws XQueryException {
                printExprId((ExprId)e.getNormalizationContext());
                super.visit(e);
            }

            public void visit(CompTextConstructor e) throws XQueryException {
                printExprId((ExprId)e.getNormalizationContext());
                super.visit(e);
            }

            public void visit(CompPIConstructor e) throws XQueryException {
                printExprId((ExprId)e.getNormalizationContext());
                super.visit(e);
            }

            public void visit(CompCommentConstructor e) throws XQueryException {
                printExprId((ExprId)e.getNormalizationContext());
                super.visit(e);
            }

            public void visit(CompDocConstructor e) throws XQueryException {
                printExprId((ExprId)e.getNormalizationContext());
                super.visit(e);
            }

            public void visit(VarName e) throws XQueryException {
                if (e.getNormalizationContext() != null) {
                    printExprId((ExprId)e.getNormalizationContext());
                }
                super.visit(e);
            }
        }

        QmemSerializer qms = new QmemSerializer();
        // Appends to b and returns that same buffer.
        return qms.toString(qmem, false, false, usePrettyPrinting, b);
    }

    private FastStringBuffer qdbflworToString(FastStringBuffer b, Expression flwor) throws XQueryException {
        SerializeExpressionVisitor qms = new SerializeExpressionVisitor();
        return qms.toString(flwor, false, false, usePrettyPrinting, b);
    }

    private void dumpQdb(TreeSerializer tree) throws XQueryException {
        // LinkedHashMap keeps the attributes in insertion order: qmem, then qflwr or qupd, then ua
        // and defer.
        Map map = new LinkedHashMap();
        if (this.getQmem() != null) {
            map.put("qmem", qmemToString(new FastStringBuffer(""), this.getQmem()));
        }
        if (this.getFlwor() != null) {
            // Update qdbs are labelled "qupd", all others "qflwr".
            map.put(isUpdate() ? "qupd" : "qflwr", qdbflworToString(new FastStringBuffer(""), this.getFlwor()));
        }
        if (isUpdate()) {
            map.put("ua", getUpdateAlgorithmName());
            map.put("defer", getCacheExecutesName());
        }
        // Children are emitted between beginNode and endNode, so they nest inside this qdb's node.
        tree.beginNode("qdb", map);

        for (int ix=0 ; ix<this.getChildren().size() ; ix++) {
            ((Qdb)this.getChildren().get(ix)).dumpQdb(tree);
        }
        tree.endNode();
    }

    private void dumpQdb(FastStringBuffer sw, String indent) throws XQueryException {

        if (this.getQmem() != null) {
            sw.append(indent);
            sw.append("qmem:");
            qmemToString(sw, this.getQmem());
            sw.append(SqlConstants.EOL);
        }
        if (this.getFlwor() != null) {
            sw.append(indent);
            sw.append(isUpdate() ? "qupd:" : "qdb :");
            qdbflworToString(sw, this.getFlwor());
            sw.append(SqlConstants.EOL);
        }
        // The tables line appears only when table actions are non-empty. It also carries the
        // update algorithm and cache setting.
        if (_tableActions != null && !_tableActions.isEmpty()) {
            sw.append(indent);
            sw.append("tables:" + _tableActions);
            sw.append(" ua:" + getUpdateAlgorithmName());
            sw.append(" defer:" + getCacheExecutesName() + SqlConstants.EOL);
        }

        // Each level of children is indented two more spaces.
        for (int ix=0 ; ix<this.getChildren().size() ; ix++) {
            ((Qdb)this.getChildren().get(ix)).dumpQdb(sw, indent+"  ");
        }
    }

    private String getUpdateAlgorithmName() {
        String updateAlgorithm = "unknown";

        switch (_updateAlgorithm) {
        // -1 is the unset default and prints as "none". Unlisted values print "unknown" when
        // assertions are disabled.
        case -1:
            updateAlgorithm = "none";
            break;
        case SQL_UPDATE_DEFER_GTEMPTABLE:
            updateAlgorithm = "gtemp-table";
            break;
        case SQL_UPDATE_DEFER_JDBCBATCH:
            updateAlgorithm = "jdbc-batch";
            break;
        case SQL_UPDATE_DEFER_TEMPTABLE:
            updateAlgorithm = "temp-table";
            break;
        case SQL_UPDATE_DIRECT:
            updateAlgorithm = "direct";
            break;
        default:
            assert false;
        }
        return updateAlgorithm;
    }

    private String getCacheExecutesName() {
        // Unlisted values fall back to "no" when assertions are disabled.
        String cacheExecutesName = "no";

        switch (_cacheExecutes) {
        case SQL_UPDATE_CACHE_NO:
            cacheExecutesName = "no";
            break;
        case SQL_UPDATE_CACHE_ONE:
            cacheExecutesName = "one";
            break;
        case SQL_UPDATE_CACHE_MULTIPLE:
            cacheExecutesName = "multiple";
            break;

        default:
            assert false;
        }
        return cacheExecutesName;
    }

    /**
     * Dump an entire query data block forest to xml
     */
    public static void dumpQdb(List qdb, TreeSerializer tree) throws XQueryException {
        if (qdb != null) {
            for (int ix=0 ; ix<qdb.size() ; ix++) {
                ((Qdb)qdb.get(ix)).dumpQdb(tree);
            }
        }
    }

    /** Format a query data block forest as an indented string */
    public static String qdbToString(java.util.List qdb) throws XQueryException {
        FastStringBuffer sw = new FastStringBuffer("");
        // Roots are dumped in list order at zero indent and concatenated.
        for (int ix=0 ; ix<qdb.size() ; ix++) {
            ((Qdb)qdb.get(ix)).dumpQdb(sw, "");
        }
        return sw.toString();
    }

    /** Dump this entire forest qdb as an indented string  */
    public String toString() {
        FastStringBuffer sw = new FastStringBuffer("");
        // toString never throws. A serialization failure is returned as a message string instead.
        try {
            dumpQdb(sw, "");
        } catch (XQueryException  e) {
            return "toString failed" + e.getMessage();
        }
        return sw.toString();
    }
}
