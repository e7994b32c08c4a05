package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionClonable;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * ExprId Object includes:
 * <ul>
 *   <li>tree id</li>
 *   <li>fixed id</li>
 *   <li>level</li>
 *   <li>expr - reference expression</li>
 *   <li>keys - supplementary key expressions of the current node</li>
 * </ul>
 */

public class ExprId implements Comparable, ExpressionClonable {

    private int  fixedId; // preorder id
    private int  level; // document level
    private int  treeId; // tree id
    private Expression expr; // reference expr
    private LinkedList keys; // key expressions
    /**
     * When set, the next clone repoints expr to the cloned expression and clears this flag on both
     * objects.
     */
    private boolean fixExprReferenceOnClone;
        // If equality shortcutting is performed, we need to assign
        // nr expressions of the ddo() calls such that path steps can be shared.
        // To this end we need to annotate each ddo expression with an indicator
        // if the ddo range refers to a xml query entry (value != 0).
        // Usually it is 0 and the node identifiers fixedId and treeId uniquely describe the
        // node range.
        // Values != 0 refer to a unique identifier which represents all original xml query
        // expressions - there can be several xml query nodes with the same fixed ids
        // due to intermediate substitution and hash consing.
    private int uniqueXmlqueryExprid = 0;
    
    public ExprId(int treeId, int fixedId, int level, Expression expr, LinkedList keys) {
        this(treeId, fixedId, level, expr, keys, false);
    }

    public ExprId(int treeId, int fixedId, int level, Expression expr, LinkedList keys, boolean fixExprReferenceOnClone) {
        this.treeId = treeId;
        this.fixedId = fixedId;
        this.level = level;
        this.expr = expr;
        this.keys = keys;
        this.fixExprReferenceOnClone = fixExprReferenceOnClone;
    }

    /** Used by {@link #clone clone()} */
    public ExprId() {}
    
    /**
     * The id comes from hashCode, which this class does not override.
     */
    public void setIsXmlqueryExprid() {
        // Unique description for xml query subtree
        this.uniqueXmlqueryExprid = hashCode();
    }

    public boolean isXMLQueryId() {
        return getUniqueXmlqueryExprid() != 0;
    }
    public int getUniqueXmlqueryExprid() {
        return uniqueXmlqueryExprid;
    }
    
    // compare fixedId and treeId if equal return 0;
    public boolean equals(Object o) {
        // Equal when tree id, fixed id and xmlquery id match. Keys and level are ignored, and the
        // assertions of compareTo apply.
        return (compareTo(o) == 0 ? true : false);
    }

    // compare fixedId and treeId if equal return 0;
    // Any comparison of id's for node references is based on global document order,
    // if they belong to the same tree.
    public int compareTo(Object o) {
        assert o instanceof ExprId : "Only supported with instances of ExprId";
        ExprId id2 = (ExprId)o;
        assert isNodeId() && id2.isNodeId() : "Can only compare nodes";
        assert comparableNodeIds(this, id2) : "Different instances of overlapping forests can not be compared";
        // Ordered by tree id, then fixed id, then xmlquery id.
        return compareFixedIds(this, id2);
    }

    /**
     * Is this a node id (i.e. path expr or node function call)?
     */
    private boolean isNodeId() {
        // Kinds 12 to 17 and 71 are nodes. Kind 32 is a function call and counts only for the
        // listed names or the sql-function namespace.
        switch(expr.getExpressionKind()) {
            case Expression.COMP_ATTR_CONSTRUCTOR:
            case Expression.COMP_COMMENT_CONSTRUCTOR:
            case Expression.COMP_DOC_CONSTRUCTOR:
            case Expression.COMP_ELEM_CONSTRUCTOR:
            case Expression.COMP_TEXT_CONSTRUCTOR:
            case Expression.COMP_PI_CONSTRUCTOR:
            case Expression.VAR_NAME:
                return true;
            case Expression.FUNCTION_CALL :
                QName fn = ((FunctionCall) expr).getName();
                if (fn.equalsIgnorePrefix(SqlConstants.QN_I2N) ||
                    fn.equalsIgnorePrefix(SqlConstants.QN_XMLQUERY) ||
                    fn.equalsIgnorePrefix(SqlConstants.QN_XMLCOL) || fn.getNamespaceURI()
                        .equalsIgnoreCase("http://www.datadirect.com/xquery/sql-function")) {
                    // Node constructors
                    return true;                    
                }
                else {
                    return false;
                }
            default:
                return false;
        }
    }
    
    /**
     * Compare the fixedIds of two nodes. The orderings are globally comparable
     * throughout the whole document (as long as no new forests have been created
     * by cloning forests!!!). Thus this ordering may be simply arbitrary!
     * @param id1
     * @param id2
     */
    public static int compareFixedIds(ExprId id1, ExprId id2) {
        // Ids of different trees are ordered by tree id.
        if (id1.treeId == id2.treeId) {
            // Example: (tree 1, fixed 5) < (tree 1, fixed 7) < (tree 2, fixed 1).
            int fixediddiff =
                (id1.fixedId == id2.fixedId) ? 0 : (id1.fixedId < id2.fixedId ? -1 : 1);
            // The same fixed id with different xmlquery ids still compares unequal, which keeps
            // separate xmlquery copies of one node apart.
            if (fixediddiff == 0 && id1.getUniqueXmlqueryExprid() != id2.getUniqueXmlqueryExprid()) {
                return id1.getUniqueXmlqueryExprid() < id2.getUniqueXmlqueryExprid() ? -1
                                                                                    : 1;
            }
            return fixediddiff;
        }
        else {
            return id1.treeId < id2.treeId ? -1 : 1;
        }
    }
    
    
    
    /**
     * Can two nodes be compared? Otherwise the compareTo may have not been compatible with the (global) document order.
     */
    static boolean comparableNodeIds(ExprId id1, ExprId id2) {
        if (compareFixedIds(id1, id2) != 0)
            return true;
        assert id1.isNodeId() && id2.isNodeId() : "compareNodeIds invoked with unexpected ExprId arguments";        
        // An id without keys is compatible with any id of the same position.
        if ( id1.keys.size() == 0 || id2.keys.size() == 0) 
            return true;
        // keys are normalized expressions and "comparable"
        Iterator kit1 = id1.keys.iterator();
        Iterator kit2 = id2.keys.iterator();
        boolean compare;
        // Returns false on the first unequal key pair. An exception while comparing counts as
        // unequal.
        while (kit1.hasNext() && kit2.hasNext()) {
            Expression k1 = (Expression)kit1.next(), k2 = (Expression)kit2.next();
            try {
                compare = k1.equalsExpression(k2);
            } catch (XQueryException xqe) {
                assert false;
                // be conservative and assume false
                compare = false;
            }
            if (!compare) { // as soon as a pair of keys is different, cancel
                return false;
            }
        }
        return true;
    }

    // getter & setter
    public Expression getExpression() {
        return expr;
    }

    public void setExpression(Expression e) {
        this.expr = e;
    }

    public int getTreeId() {
        return treeId;
    }

    public int getFixedId() {
        return fixedId;
    }

    public LinkedList getKeys() {
        return keys;
    }

    public void setKeys(LinkedList keys) {
        this.keys = keys;
    }

    public String toString() {
        StringBuffer tsb = new StringBuffer();
        tsb.append("[f=").append(treeId).append(".").append(fixedId);
        tsb.append(",l=").append(level);
        tsb.append(",k=");
        if (keys == null || keys.size() == 0) {
            tsb.append("()");
        }
        else {
            tsb.append("(");
            for (int i = 0; i < keys.size(); i++) {
                if (i != 0) {
                    tsb.append(",");
                }
                tsb.append(keys.get(i));
            }
            tsb.append(")");
        }
        tsb.append("]");
        return tsb.toString();
    }
    
    
    /**
     * Instances of collection row node ids (top level xml instance represented as a collection row)
     * need special handling and DDO considerations (e.g. incompatible to localname or path steps).
     */
    public boolean isCollectionRowNodeId() {
        // True only for a negative tree id with fixed id 1 or 2. Example: (-3, 2) is true, while
        // (3, 2) and (-3, 5) are false.
        return IsCollectionRowNodeId(treeId, fixedId);
    }
    public static boolean IsCollectionRowNodeId(int treeId, int fixedId) {
        if (treeId >= 0) {
            return false;
        } else if (fixedId != 1 && fixedId != 2) {
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * Copies the ids and clones each key within cloneContext. expr is shared unless
     * fixExprReferenceOnClone is set, and the clone never carries that flag.
     */
    public ExpressionClonable clone(Expression.CloneContext cloneContext) throws XQueryException {
        ExprId clone = new ExprId();
        
        clone.fixedId = fixedId;
        clone.level = level;
        clone.treeId = treeId;
        clone.expr = expr;
        clone.uniqueXmlqueryExprid = uniqueXmlqueryExprid;
        clone.fixExprReferenceOnClone = false;

        if (fixExprReferenceOnClone) {
            Expression origExp = cloneContext.original;
            Expression clonedExp = cloneContext.clone;
            assert expr == origExp && origExp != null && clonedExp != null;
            // The original is repointed too, so both refer to the cloned expression.
            expr = clonedExp;
            clone.expr = clonedExp;
            fixExprReferenceOnClone = false;
        }

        if (keys != null) {
            clone.keys = new LinkedList();
            
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                Expression keyExpr = (Expression) it.next();
                Expression cloneKey = keyExpr._cloneExpression(cloneContext);
                clone.keys.add(cloneKey);
            }
        }
        
        return clone;
    }

}
