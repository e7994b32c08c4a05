package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.XQueryException;

/**
 * Used to represent a externalVariable in the algebra tree.
 * <pre>
 *                  Expression
 *                      /\
 *                 ____.|.____
 *                |           |
 *           ExternalVariable
 *</pre>
 *
 **/

public class BindMarker extends Expression
{
    private final ExternalVariable _externalVariableInfo;
    protected Expression _keyReference = null; // only used for key ExternalVariables

    /**
     * Creates a bind marker for an external variable.
     */
    public static BindMarker CreateExternalBindMarker(String varName, int xType, int xQuantifier)
        throws XQueryException
    {
        // Variable type 1 marks an external variable. isKeyBindMarker tests for 3.
        return new BindMarker(varName, xType, xQuantifier, ExternalVariable.EXTERNAL_BINDMARKER_ATOMIC);
    }


    /**
     * Creates a bind marker of the given variable type.
     */
    public static BindMarker CreateBindMarker(String varName, int xType, int xQuantifier, int type)
        throws XQueryException
    {
        return new BindMarker(varName, xType, xQuantifier, type);
    }

    /**
     * redirects to the true constructor
     */
    public static BindMarker CreateKeyBindMarker(Expression reference,
                                                 int         varType)
    throws XQueryException
    {
        return new BindMarker(reference, varType);
    } // CreateKeyBindMarker

    /**
     * redirects to the true constructor
     */
    public static BindMarker CreateKeyBindMarker(Expression reference,
                                                 int         varType,int treeId )
    throws XQueryException
    {
        return new BindMarker(reference, varType,treeId);
    } // CreateKeyBindMarker

    /**
     * Constructor used by CreateExternalBindMarker and CreateBindMarker
     */
    BindMarker(String varName, int xType, int xQuantifier, int varType)
        throws XQueryException
    {
        // Part is always 0 for name-based markers.
        _externalVariableInfo = new ExternalVariable( varName, 0, xType,
                                                      xQuantifier, varType);
    }

    /**
     * redirects to the true constructor
     */
    BindMarker( Expression reference, int varType )
        throws XQueryException
    {
        this(reference, varType, 0);
    } // Constructor

    /**
     * Creates a key bind marker for the given reference. The variable
     * name comes from the reference's id name or original name; the type
     * is taken from the underlying attribute, if any.
     */
    BindMarker( Expression reference, int varType, int treeId )
        throws XQueryException
    {
        // The id name takes precedence over the original name. If both are null, the assert fails,
        // or the code throws NullPointerException when assertions are off.
        assert reference.getOriginalQName() != null ||
               reference.getOriginalIdQName() != null;
        String varName = null;
        int varPart = -1;
        if( reference.getOriginalIdQName() != null )
        {
            varName = reference.getOriginalIdQName().getLocalPart();
            varPart = reference.getIdPart();
        }
        else
        {
            varName = reference.getOriginalQName().getLocalPart();
            varPart = reference.getOriginalQNamePart();
        }
        // xType stays 0 unless the loop below reaches an Attribute.
        int xType = 0;// used when no underlying attribute is found
        Expression expr = reference;
        // Follows a chain of AttributeExpressions through their underlying expressions. It stops
        // at the first Attribute, whose JDBC code becomes the atomic type, or at anything else,
        // which leaves xType at 0.
        while ( expr != null ) {
            if ( expr.getExpressionKind()  == ATTRIBUTE_EXPRESSION ) {
                expr = ((AttributeExpression)expr).getUnderlyingExpr();
                if ( expr != null &&
                     expr.getExpressionKind()  == ATTRIBUTE ) {
                    xType = SqlUtil.MapJDBC2AtomicType(
                             ((Attribute)expr).getAttributeMetaData()
                             .getType().getCode());
                    expr = null;
                }
            }
            else
                expr = null;
        }
        // The quantifier is always 1 for key markers.
        _externalVariableInfo = new ExternalVariable(varName, varPart,
                                                     xType, 1, varType,treeId);

        // The reference is kept until clearKeyReference drops it.
        _keyReference = reference;
    } // Constructor

    /**
     * Is this a key or a normal ExternalVariable?
     */
    public boolean isKeyBindMarker() {
        // Key status depends only on the variable type being 3, not on whether a key reference is
        // held. A marker built from a reference with another varType is not a key marker.
        return _externalVariableInfo.getVarType() == ExternalVariable.INTERNAL_BINDMARKER_NL;
    }

    /**
     * Returns the enum representing this bind marker expression.
     */
    public int getExpressionKind()
    {
        return Expression.BIND_MARKER;
    }

    /**
     * Accept method of the Visitor Pattern.
     * Goes back to the visitor and call the visit()-method for this class.
     */
    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException
    {
        visitor.visit(sql, this);
    }

    /**
     * Returns the external variable described by this bind marker.
     */
    public ExternalVariable getExternalVariable()
    {
        return _externalVariableInfo;
    }

    /**
     * Drops the key reference.
     */
    public void clearKeyReference() {
        _keyReference = null;
    }
    /**
     * Returns the expression a key bind marker refers to; null once cleared
     * or for normal bind markers.
     */
    public Expression getKeyReference() {
        return _keyReference;
    }

    /**
     * Accept method of the Visitor Pattern.
     * Goes back to the visitor and call the visit()-method for this class.
     */
    public void accept(AlgebraVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }


    /**
     * Returns TRUE if the quantifier is a valid one, otherwise FALSE.
     */
    public boolean isValidQuantifier( int xQuantifier )
    {
        boolean retVal = false;

        // Only quantifiers 0 and 1 are accepted; every other value is rejected.
        switch( xQuantifier )
        {
        case 0 :
        case 1 :
            retVal = true;
        break;
        default:
            retVal = false;
        break;
        }

        return retVal;
    }

} // BindMarker
