/*
 * Expression is the abstract root of every algebra tree node. Each node reports a kind code
 * through getExpressionKind and accepts both an AlgebraVisitor and a GenerateSqlVisitor. Each node
 * also carries a link to its parent (_father), an optional JDBC type, naming information from the
 * XQuery source and a set of referred attributes. Cloning always starts at the final clone(),
 * which creates one map and passes it down through the protected clone(Map) overrides;
 * BinaryOperator, for example, clones both operands and re-parents them to the copy. The static
 * helpers classify nodes by kind code, and GetMapper finds the Mapper of a query tree.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraTypeVisitor;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.CheckAlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.CheckOperatorVisitor;
import com.qualabex.xquery.extractor.algebra.DumpAlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.extractor.sqlprofile.SqlProfile;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is the root of all the algebra operators, and defines some
 * attributes for every operator.
*/
public abstract class Expression implements Cloneable,SqlProfile.SQLExpression
{
    /**
     * Kind codes returned by getExpressionKind and used as case labels in the classifier switches
     * below. The values have gaps and are not ordered by category. A new code must differ from
     * every existing one, because a duplicate value used in the same switch would not compile.
     */
    public final static int ATTRIBUTE                                        =   1;
    public final static int ATTRIBUTE_EXPRESSION                             =   3;
    public final static int BIN_OP_DIFFERENCE                                =   5;
    public final static int BIN_OP_INTERSECT                                 =   6;
    public final static int BIN_OP_MERGE                                     =   7;
    public final static int BIN_OP_ARITHMETIC                                =   9;
    public final static int BIN_OP_BOOLEAN                                   =  10;
    public final static int BIN_OP_COMPARE                                   =  11;
    public final static int BIN_OP_COMPARE_ANY                               =  12;
    public final static int BIN_OP_OUTERJOIN                                 =  13;
    public final static int DUMMY_TABLE                                      =  14;
    public final static int IF_THEN_ELSE                                     =  15;
    public final static int JOIN                                             =  16;
    public final static int LIT_BOOLEAN                                      =  17;
    public final static int LIT_GENERIC                                      =  18;

    public final static int LIT_NULL                                         =  23;
    public final static int SORT_SPECIFICATION                               =  27;
    public final static int TABLE                                            =  28;
    public final static int TEMP_TABLE                                       =  29;
    public final static int TUPLE_EXPRESSION                                 =  30;
    public final static int FUN_AGGREGATE                                    = 31;
    public final static int TEMP_TABLE_ATTRIBUTE                             =  32;


    public final static int RENAME_RELATION                                  =  33;
    public final static int UN_OP_GROUP                                      =  34;
    public final static int UN_OP_PROJECT                                    =  35;
    public final static int UN_OP_AGGREGATE                                  =  36;
    public final static int UN_OP_RESTRICT                                   =  37;
    public final static int UN_OP_SORT                                       =  38;

    public final static int RENAME_ITEM                                      =  40;

    public final static int UN_OP_EXISTS                                     =  41;
    public final static int UN_OP_IS_NULL                                    =  42;
    public final static int UN_OP_MINUS                                      =  43;
    public final static int UN_OP_NOT                                        =  44;
    public final static int BIND_MARKER                                      =  45;
    public final static int TABLE_FUNCTION_ATTRIBUTE                         =  47;
    public final static int TABLE_FUNCTION                                   =  48;
    public final static int UN_OP_DELETE                                     =  49;
    public final static int UN_OP_CHANGE                                     =  50;
    public final static int EXPRESSION_LIST                                  =  51;

    public final static int UTEMP_TABLE                                      =  52;
    public final static int UTEMP_TABLE_REF                                  =  53;
    public final static int UTEMP_TABLE_ATTRIBUTE                            =  54;
    public final static int SWITCH                                           =  55;

    /**
     * Function kinds start at 101. IsExpression also accepts any XFunction instance, so a function
     * code does not have to be added to its switch.
     */
    public final static int XF_CAST                                          = 101;
    public final static int XF_CURRENT_DATE_TIME                             = 102;
    public final static int XF_CONTAINS                                      = 106;
    public final static int XF_ENDS_WITH                                     = 107;
    public final static int XF_STARTS_WITH                                   = 108;
    public final static int XF_ABS                                           = 109;
    public final static int XF_CEILING                                       = 110;
    public final static int XF_FLOOR                                         = 111;


    public final static int XF_ROUND                                         = 116;
    public final static int XF_STRING_LENGTH                                 = 117;

    public final static int XF_CONCAT                                        = 119;
    public final static int XF_LOWER_CASE                                    = 120;
    public final static int XF_SUB_STRING                                    = 121;
    public final static int XF_UPPER_CASE                                    = 122;
    public final static int JDBC_ESCAPE                                      = 123;

    public final static int XF_CURRENT_DATE                                  = 124;
    public final static int XF_CURRENT_TIME                                  = 125;


    public final static int XF_EXTRACT_PART_FROM_DATE                        = 127;

    public final static int XF_SUBSTRING_BEFORE                              = 129;
    public final static int XF_SUBSTRING_AFTER                               = 130;
    public final static int DF_DECIMAL                                       = 131;
    public final static int DF_SQL_GENERIC_FUNCTION                          = 132;
    public final static int XF_DATETIME                                      = 133;
    public final static int XF_COMPARE                                      = 134;

    public final static int XF_ROWNUM                                      = 135;
    public final static int DF_RTRIM                                       = 136;
    public final static int DF_LTRIM                                       = 137;

    public final static int XF_REPLACE                                     = 138;
    public final static int XF_TRANSLATE                                   = 139;
    public final static int DF_XMLQUERY                                    = 140;

    public final static int XMLQUERYTABLE                              = 141;
    public final static int XMLQUERYTABLE_ATTRIBUTE                    = 142;

    /**
     * Null until setJdbcType is called. getJdbcTypeCode and isNullable dereference it, so they may
     * only be called after a type has been set.
     */
    protected JdbcType _type;

    /**
     * Parent node in the tree, or null at the root. Operand setters such as
     * BinaryOperator.setLeftOperand keep it in step with the child slots.
     */
    protected Expression _father;
    /**
     * BindMarker falls back to this name and its part for a key variable when no original id QName
     * is set.
     */
    protected QName _originalQName;
    protected int _originalQNamePart;

    /**
     * BindMarker takes this name and its part in preference to _originalQName when building a key
     * variable.
     */
    protected QName _originalIdQName;
    protected int _idPart;

    protected String _originalSortGroup;

    /**
     * Public field that is also reachable through isPartOfWhere() and setPartOfWhere(), so either
     * route reads and writes the same flag.
     */
    public boolean isPartOfWhere = false;
    /** Returns the father of this expression. */
    public final Expression getFather() { return _father; }

    /**
    * Method getRoot.
    * @return Expression
    */
    public final Expression getRoot()
    {
        // Follows the father links upward until it reaches a node without a father. For a chain A
        // <- B <- C, calling it on C returns A, and calling it on a root returns the root itself.
        Expression father = this;

        while (father.getFather() != null)
        {
            father = father.getFather();
        }

        return father;
    } // getRoot

    /** Sets the father of this expression */
    public final void setFather(Expression father)
    {
        _father = father;
    }

    /** Set this as father of all expressions contained in a list */
    protected final void setThisAsFather(List list)
    {
        // A null list is ignored. Each element must be an Expression, or the cast throws
        // ClassCastException. The field is written directly, which has the same effect as
        // setFather.
        if (list != null) {
            int maxI = list.size();
            for (int i=0; i<maxI; i++)
            {
                ((Expression)list.get(i))._father = this;
            }
        }
    }


    /**
     ** Returns the JDBC type of the expression.
     */
    public  JdbcType getJdbcType() { return _type; }

    /**
     * Throws NullPointerException if no type has been set yet.
     */
    public int getJdbcTypeCode() { return getJdbcType().getCode(); }

    public boolean isNullable() { return getJdbcType().getNullable(); }

    public final void setJdbcType(JdbcType type)
    {
        // Null can always be set, which clears the type. A non-null type is only allowed on nodes
        // that AlgebraTypeVisitor does not report as typeless; this is checked only when
        // assertions are enabled.
        assert type == null || !AlgebraTypeVisitor.expressionWithoutType(this);

        _type = type;
    }


    public final QName getOriginalQName()
    {
        return _originalQName;
    }

    public final void setOriginalQName(QName originalQName)
    {
        _originalQName = originalQName;
    }

    /**
     * Sets the name and its part together. The one-argument overload leaves the previous part in
     * place.
     */
    public final void setOriginalQName(QName originalQName,
                                       int originalQNamePart)
    {
        _originalQName = originalQName;
        _originalQNamePart = originalQNamePart;
    }
    
    public final QName getOriginalIdQName()
    {
        return _originalIdQName;
    }

    public final void setOriginalIdQName(QName originalIdQName)
    {
        _originalIdQName = originalIdQName;
    }

    /**
     * Sets the id name and its part together. The one-argument overload leaves _idPart unchanged.
     */
    public final void setOriginalIdQName(QName originalIdQName,
                                       int IdPart)
    {
        _originalIdQName = originalIdQName;
        _idPart = IdPart;
    }

    public final int getOriginalQNamePart()
    {
        return _originalQNamePart;
    }

    public final int getIdPart()
    {
        return _idPart;
    }
    
    public final String getOriginalSortGroup()
    {
        return _originalSortGroup;
    }

    public final void setOriginalSortGroup(String originalSortGroup)
    {
        _originalSortGroup = originalSortGroup;
    }

    /**
     * Copies the original name, the original id name with their parts, and the sort group from
     * expr. Afterwards this node carries the same naming information as expr. References are
     * copied, not the QName objects themselves.
     */
    public final void copyQdbInfo(Expression expr)
    {
        setOriginalQName(expr.getOriginalQName(), expr.getOriginalQNamePart());
        setOriginalIdQName(expr.getOriginalIdQName(), expr.getIdPart());
        setOriginalSortGroup(expr.getOriginalSortGroup());
    }

    /**
     * XQuery-side expression kept for its type information; null unless setXExpression was called.
     */
    private com.qualabex.xquery.expr.Expression _xExpression;
    /**
     * Elements must be AttributeExpression instances, because getReferredTableInstances casts each
     * one.
     */
    protected Set _referredAttributes;

    /** Returns referred attribute expressions */
    public final Set getReferredAttributes()
    {
        return _referredAttributes;
    }

    /** Sets referred attribute expressions */
    public final void setReferredAttributes(Set referredAttributes)
    {
        _referredAttributes = referredAttributes;
    }

    /** Returns TableInstances of referred attributes */
    public final Set getReferredTableInstances()
    {
        // Returns null when no referred attributes were set. Otherwise it returns a new set
        // holding the distinct non-null table instances. Example: attributes on T1, T1 and one
        // with no instance yield {T1}.
        Set retVal = null;

        if (null != _referredAttributes)
        {
            retVal = new HashSet();

            Iterator iter = _referredAttributes.iterator();

            while (iter.hasNext())
            {
                AttributeExpression item = (AttributeExpression)iter.next();

                if (item.getTableInstance() != null)
                {
                    retVal.add(item.getTableInstance());
                }
            }
        }

        return retVal;
    } // getReferredTableInstances


    /**
     *  Sets the XQuery expression, this expression is delivered from the
     *  XQuery engine. Used to retain XQuery type information.
     */
    public final void setXExpression (
            com.qualabex.xquery.expr.Expression xExpression)
    {
        _xExpression = xExpression;
    } // setXExpression

    /**
     *  Returns the XQuery expression. @see setXExpression(). Can be null.
     */
    public final com.qualabex.xquery.expr.Expression getXExpression ()
    {
        return _xExpression;
    } // getXExpression


    /**
     * Overridden method of Object.clone().
     * <p>
     * This method supports the so-called 'Prototype pattern' for objects.
     * Delegates to clone(Map) with a fresh map of cloned expressions.
     */
    synchronized public final Object clone() throws CloneNotSupportedException
    {
        // One fresh map serves a whole clone operation, so every clone(Map) override reached from
        // this call sees the same map. It is cleared once the copy is complete.
        Object retVal = null;
        Map clonedExprs = new HashMap(10);

        retVal = clone(clonedExprs);

        clonedExprs.clear();
        clonedExprs = null;

        return retVal;
    } // clone

    /**
     * Overwriting algebra nodes must also overwrite this method.
     * Default implementation clones (shallow) this expression.
     * Note: Should only be called indirectly from public clone method.
     */
    protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException
    {
        assert(clonedExprs != null);

        // When assertions are enabled, the tree under this node is checked before it is copied.
        assert CheckAlgebraVisitor.CheckTreeNoXQueryException(this);

        // Object.clone makes a shallow copy: children, lists, _type and even _father are copied by
        // reference. Subclasses must replace their children with clones themselves, as
        // BinaryOperator does through its setters. The top-level copy keeps the original's father.
        Object retVal  = super.clone();

        return retVal;
    } // clone

    /**
     * Clones the given expression using the given map of cloned expressions.
     */
    protected Object clone(Expression expr, Map clonedExprs)
    throws CloneNotSupportedException
    {
        // Lets a subclass clone another node with the shared map. It reaches the protected
        // clone(Map) of expr through this class.
        assert(clonedExprs != null);

        return expr.clone(clonedExprs);
    } // clone


    /**
     * Returns a clone of this expression.
     * @return a clone of this expression
     * @exception XQueryException
     */
    public final Expression cloneExpression() throws XQueryException
    {
        try
        {
            // CloneNotSupportedException is rethrown as an XQueryException with message code
            // EX0006, so callers only handle XQueryException.
            return (Expression)clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new XQueryException("EX0006", ExtractorMessage.Messages,  e.toString());
        }
    }

    /**
     * Returns a clone of this expression.
     * @param clonedExprs hash table with all currently cloned expressions
     * @return a clone of this expression
     * @exception XQueryException
     */
    public final Expression cloneExpression(Map clonedExprs)
    throws XQueryException
    {
        try
        {
            // Same wrapping as cloneExpression(), but reuses the caller's map so it can take part
            // in an outer clone operation.
            return (Expression) clone(clonedExprs);
        }
        catch (CloneNotSupportedException e)
        {
            throw new XQueryException("EX0006", ExtractorMessage.Messages,  e.toString());
        }
    }

    /**
     ** Returns a clone list of given list containing expressions.
     *
     *  @param  coll         given list
     *  @param  clonedExprs  map of cloned expressions
     *  @return              cloned list
     **/
    protected final List cloneExprList(Collection coll, Map clonedExprs)
        throws CloneNotSupportedException
    {
        // A null collection returns null. The elements are cloned with the same map, in iteration
        // order. The father of each clone is not reset here, so the caller must re-parent them,
        // for example with setThisAsFather.
        List cloneList = null;

        if (null == coll)
        {
            return null;
        }
        else
        {
            // Only List collections are expected; this is checked only when assertions are
            // enabled.
            assert (coll instanceof List);

            cloneList = AlgebraTools.CreateList(coll.size());
        }

        Iterator iter = coll.iterator();

        while (iter.hasNext())
        {
            Expression obj = (Expression)iter.next();
            cloneList.add(obj.clone(clonedExprs));
        }

        return cloneList;
    } // cloneExprList(coll, clonedExprs)

    /**
     *  Returns the name of the Expression's symbol.
     *  @return the name of the Expression's symbol
     */
    public String getName()
    {
        // Default for nodes without a symbol name; subclasses may override it.
        return null;
    }


    /**
     * Replaces existing oldChild with given newChild.
     *
     * @param oldChild
     * @param newChild
     * @return true if oldChild was replaced with newChild.
     */
    public boolean replaceChild(Expression oldChild, Expression newChild )
    {
        // Nodes with children must override this method. With assertions disabled, the default
        // simply reports that nothing was replaced.
        assert( false ): "replaceChild not implemented for "
                         + toString();
        assert oldChild != null && newChild != null;
        return false;
    } // replaceChild


    /**
     *  Replaces the first occurrence of given oldExpr within a expr List by
     *  given newExpr and makes this the father of newExpr.
     *
     * @param  list      Is the list within which one has to search for
     *                   given oldExpr.
     * @param  oldExpr   Is the expression to be replaced.
     * @param  newExpr   Is the expression to use as replacement.
     * @return           true if the expression has been replaced.
     */
    protected final boolean replaceChildInList(List list,
										  Expression oldExpr,
										  Expression newExpr)
	{
		// Matches with equals, unlike BinaryOperator.replaceChild, which compares by identity.
		// Only the first match is replaced: replacing a in [a, b, a] with c gives [c, b, a]. The
		// removed expression keeps its old father.
		boolean retVal = false;
	
		//...search within list for oldExpr and replace this by newExpr
	
		if(list != null)
		{
			for(int i = 0, maxI = list.size(); i < maxI; i++)
			{
				Expression expr = (Expression)list.get(i);
						
				if (expr.equals(oldExpr))
				{
					// Set newExpr into list (replace)
					list.set(i, newExpr);
					//...and update father of new Expr
					newExpr.setFather(this);
						//... success
					retVal = true;
					break;
				}
			} // for
		} // if list != null

		return retVal;
	} // replaceChildInList(List, Expr, Expr) : boolean

    protected final String getClassName()
    {
        // Strips the package prefix, so "x.y.BinOpMerge" becomes "BinOpMerge". A name without a
        // dot is returned unchanged. BinaryOperator uses it in its assertion messages.
        String name = getClass().getName();
        int lastPoint = name.lastIndexOf('.');

        name = lastPoint != -1 ?
        	name.substring(name.lastIndexOf('.')+1) : name;
        
        return name;
    }

    public abstract int getExpressionKind();

    public abstract void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException;
    public abstract void accept(AlgebraVisitor visitor) throws XQueryException;


    /**
     * Return text representation of expression.
     */
    public String toString()
    {
        // Renders the subtree through DumpAlgebraVisitor. An XQueryException raised during the
        // dump is returned as text instead of being thrown.
        String retVal = null;
        try
        {
            retVal = DumpAlgebraVisitor.dump(this);
        }
        catch (XQueryException ex)
        {
            retVal = "XQueryException: " + ex;
        } // try

        return retVal;
    } // toString


    /**
     ** Returns true if Expression contains sub query.
     **/
    public static boolean ContainsSubQry( Expression expr )
        throws XQueryException
    {
        // A new visitor is created for each call, so no state is shared between checks.
        CheckOperatorVisitor coV = new CheckOperatorVisitor();

        return coV.containsSubQry(expr);
    } // ContainsSubQry

    /**
     * True for the kinds listed in the switch and for any XFunction instance, whatever its kind
     * code.
     */
    public static boolean IsExpression( Expression expr )
    {
        boolean retVal = false;

        switch( expr.getExpressionKind() )
        {

        case RENAME_ITEM :
        case TEMP_TABLE_ATTRIBUTE :
        case ATTRIBUTE_EXPRESSION :
        case UN_OP_MINUS :
        case UN_OP_NOT :
        case UN_OP_IS_NULL :
        case UN_OP_EXISTS :
        case BIN_OP_COMPARE :
        case BIN_OP_ARITHMETIC :
        case BIN_OP_BOOLEAN :
        case LIT_GENERIC :
        case LIT_BOOLEAN :
        case LIT_NULL :
        case FUN_AGGREGATE :
        case IF_THEN_ELSE :
        case BIND_MARKER :
        case TABLE_FUNCTION_ATTRIBUTE :
        case EXPRESSION_LIST :
        case UTEMP_TABLE_ATTRIBUTE :
        case SWITCH :
        case XF_CAST :
        case XF_ROWNUM :
        case DF_XMLQUERY :
            retVal = true;
        break;
        default:
        break;
        }

        // Catches function nodes such as XF_CONCAT whose kinds are not listed in the switch.
        return retVal ? retVal : (expr instanceof XFunction);
    }

    /**
     *
     * only relations!
     */
    public static boolean IsRelation( Expression expr )
    {
        // True for the listed kinds and, through IsOneRowSubquery, also for UN_OP_AGGREGATE. An
        // aggregate therefore counts as a relation here.
        boolean retVal = false;

        switch( expr.getExpressionKind() )
        {
        case TEMP_TABLE :
        case UTEMP_TABLE :
        case TABLE_FUNCTION :
        case TABLE :
        case DUMMY_TABLE :
        case JOIN :
        case UN_OP_PROJECT :
        case UN_OP_RESTRICT:
        case BIN_OP_MERGE :
        case BIN_OP_OUTERJOIN :
        case RENAME_RELATION :
        case UTEMP_TABLE_REF :
         case XMLQUERYTABLE:
            retVal = true;
        break;
        default:
        break;
        }

        return retVal ? true :
               IsOneRowSubquery(expr);
    }

    public static boolean IsOneRowSubquery( Expression expr )
    {
        // Only UN_OP_AGGREGATE qualifies.
        boolean retVal = false;
        switch( expr.getExpressionKind() )
        {
        case UN_OP_AGGREGATE :
            retVal = true;
        break;
        default:
        break;
        }

        return retVal;
    }

    public static boolean IsBooleanExpression( Expression expr )
    {
        boolean retVal = false;

        switch( expr.getExpressionKind() )
        {
        case BIN_OP_COMPARE :
        case BIN_OP_BOOLEAN :
        case UN_OP_EXISTS :
        case UN_OP_IS_NULL :
        case UN_OP_NOT :
        case XF_CONTAINS :
        case XF_ENDS_WITH :
        case XF_STARTS_WITH :
        case BIN_OP_COMPARE_ANY :
            retVal = true;
        break;
            // A cast counts as boolean only when its target type is boolean and
            // castToBooleanExpression agrees. Any other cast falls through to default and yields
            // false.
            case XF_CAST :
                if (  ((XfCast) expr).getTargetType().isBoolean()
                      && ((XfCast) expr).castToBooleanExpression())
                    return true;

            default:
                break;
        }

        return retVal;
    }

    public static boolean IsOneColumnQuery( Expression expr )
    {
        boolean retVal = false;

        // An UN_OP_AGGREGATE node is cast to UnOpProject, so aggregate nodes must be UnOpProject
        // instances. For a merge, only its first projection is examined.
        UnOpProject project = null;
        switch( expr.getExpressionKind() )
        {
        case UN_OP_AGGREGATE :
        case UN_OP_PROJECT : project = (UnOpProject)expr; break;
        case BIN_OP_MERGE  : project = ((BinOpMerge)expr).getFirstUnOpProject();break;
        default:
        break;
        }

        // True only for exactly one item: a projection with one item returns true, one with two
        // items returns false. A null projection, or any other kind, returns false.
        if ( project != null && project.getItemList().size() == 1 )
        {
            retVal = true;
        }

        return retVal;
    }

    public static Mapper GetMapper( Expression algebraTree )
    {
        Mapper retVal = null;
        // A sort that has its own mapper returns it. Otherwise the lookup moves to the sort's
        // operand, so a sort over a projection yields the projection's mapper. Only one sort level
        // is unwrapped this way.
        if ( algebraTree.getExpressionKind() == UN_OP_SORT )
        {
            retVal = ((UnOpSort)algebraTree).getMapper();
            if ( retVal == null )
            {
                algebraTree = ((UnOpSort)algebraTree).getOperand();
            }
        }

        if ( retVal == null )
        {
            // These four kinds are cast to UnaryAlgebra, and BIN_OP_MERGE uses its own getMapper.
            // Every other kind yields null.
            switch( algebraTree.getExpressionKind() )
            {
            case UN_OP_PROJECT :
            case UN_OP_DELETE :
            case UN_OP_CHANGE :
            case UTEMP_TABLE :
                retVal = ((UnaryAlgebra)algebraTree).getMapper();
                break;
            case BIN_OP_MERGE :
                retVal = ((BinOpMerge)algebraTree).getMapper();
            break;
	    default : break;
            }
        }

        return retVal;
    }
    /**
     * Reads the same public field isPartOfWhere, which defaults to false.
     */
    public boolean isPartOfWhere() {
    	return isPartOfWhere;
    }
    public void setPartOfWhere(boolean isPartOfWhere) {
    	this.isPartOfWhere = isPartOfWhere;
    }
} // class Expression
