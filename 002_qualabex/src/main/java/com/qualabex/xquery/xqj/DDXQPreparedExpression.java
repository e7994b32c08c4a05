package com.qualabex.xquery.xqj;

import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequenceType;

/**
 * An implementation of the javax.xml.xquery.XQPreparedExpression interface
 */
class DDXQPreparedExpression extends DDXQAbstractExpression implements XQPreparedExpression {

    /**
     * Full constructor called from the connection.
     * 
     * @param xqc
     *            Parent connection for this expression.
     * @param query
     *            The string query at the heart of this Prepared Expression.
     * @param staticContext
     *            The static context for this
     *            expression.
     * @param mutex
     *            the mutex object used to ensure serial operation.
     * @throws XQueryException
     *             If the execution context could not be created.
     * @throws XQException
     *             If there is an error in the query presented.
     */
    DDXQPreparedExpression(DDXQConnection xqc, String query, DDXQStaticContext staticContext, Object mutex)
            throws XQueryException, XQException {
        // The parent must be set up first, because the query is compiled into an execution context
        // that relies on the static context and mutex it stores.
        super(xqc, staticContext, mutex);
        createOrGetExecutionContext(query);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualabex.xquery.xqj.DDXQAbstractExpression#createBindings()
     */
    protected void createBindings() {
        // Bindings are tied to the current execution context, so they must be created after that
        // context exists.
        _bindings = new DDXQBindings(_staticContext, _parentConnection, _executionContext);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.qualabex.xquery.xqj.DDXQAbstractExpression#getClosedErrorIdentifier()
     */
    protected String getClosedErrorIdentifier() {
        // Error identifier reported by checkClosed once this expression is closed.
        return "XQJ0006";
    }

    // XQJ INTERFACE:
    /**
     * @see javax.xml.xquery.XQPreparedExpression#executeQuery()
     */
    public XQResultSequence executeQuery() throws XQException {
        // Every public operation holds the shared mutex, so calls on objects sharing it run one at
        // a time.
        synchronized (_mutex) {
            try {
                checkClosed();

                // Any earlier result sequence from this expression is closed first, so at most one
                // stays open per expression.
                closeResultSequence();

                // Null bindings mean nothing was ever bound, so the execution context is used with
                // no external values applied.
                if (_bindings != null) {
                    this._bindings.bindToExecutionContext(_executionContext);
                }

                _currentResultSequence = startExecution();

                return _currentResultSequence;
            } catch (XQueryException e) {
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }

    // XQJ INTERFACE:
    /**
     * @see javax.xml.xquery.XQPreparedExpression#getAllExternalVariables()
     */
    public QName[] getAllExternalVariables() throws XQException {
        synchronized (_mutex) {
            checkClosed();

            // The array is sized from the declaration map and filled in its iteration order, so
            // every declared variable appears exactly once.
            Map declarations = _executionContext.getVariableDeclarations();
            Iterator iterator = declarations.values().iterator();
            QName[] vars = new QName[declarations.size()];

            int i = 0;
            while (iterator.hasNext()) {
                VarDecl varDecl = (VarDecl) iterator.next();
                vars[i++] = Util.createQName(varDecl.getOriginalName());
            }

            return vars;
        }
    }

    // XQJ INTERFACE:
    /**
     * @see javax.xml.xquery.XQPreparedExpression#getAllUnboundExternalVariables()
     */
    public QName[] getAllUnboundExternalVariables() throws XQException {
        synchronized (_mutex) {
            checkClosed();

            // Created on demand so that every declaration can be tested. With no values bound yet,
            // all declared variables are reported.
            if (_bindings == null) {
                createBindings();
            }

            Map declarations = _executionContext.getVariableDeclarations();
            Iterator iterator = declarations.values().iterator();
            ArrayList vars = new ArrayList();

            while (iterator.hasNext()) {
                VarDecl varDecl = (VarDecl) iterator.next();
                if (!_bindings.isBound(varDecl.getOriginalName())) {
                    vars.add(Util.createQName(varDecl.getOriginalName()));
                }
            }

            return (QName[]) vars.toArray(new QName[0]);
        }
    }

    // XQJ INTERFACE:
    /*
     * (XQJ Javadoc omitted/inherited)
     * 
     * @see javax.xml.xquery.XQPreparedExpression#getStaticResultType()
     */
    public XQSequenceType getStaticResultType() throws XQException {
        synchronized (_mutex) {
            checkClosed();

            XQType staticType = _executionContext.getStaticType();
            // A common base type, when one exists, is reported in place of the static type itself.
            XQType sequenceItem = XQType.getCommonBaseType(staticType);
            if (sequenceItem != null) {
                // For derived item types, return the sequence of base item types
                return new DDXQSequenceType(sequenceItem);
            } else {
                return new DDXQSequenceType(staticType);
            }
        }
    }

    // XQJ INTERFACE:
    /**
     * Looks the variable up among the declarations, whether bound or not.
     * 
     * @see javax.xml.xquery.XQPreparedExpression#getStaticVariableType(javax.xml.namespace.QName)
     */
    public XQSequenceType getStaticVariableType(javax.xml.namespace.QName name) throws XQException {
        synchronized (_mutex) {
            checkClosed();
            Util.checkNullParam(name);

            Map map = _executionContext.getVariableDeclarations();
            com.qualabex.xquery.expr.QName ddQName = Util.createQName(name);
            // The lookup uses the value key of the converted name, so it must match the key form
            // used by getVariableDeclarations.
            VarDecl varDecl = (VarDecl) map.get(ddQName.getValueKey());

            if (varDecl == null) {
                // An undeclared context item gets its own error, XQJ0038; any other unknown name
                // gives XQJ0026.
                if (name.equals(XQConstants.CONTEXT_ITEM)) {
                    // Accessing the default context item, but none is defined
                    throw Util.createXQException("XQJ0038");
                }
                throw Util.createXQException("XQJ0026", new Object[] { name });
            }
            XQType varType = varDecl.getXQType();
            return new DDXQSequenceType(varType);
        }
    }

    /**
     * Called when the result sequence has reached its end; clears the
     * external variable bindings of the execution context.
     */
    void sequenceAtEnd() {
        // Only the execution context's bindings are cleared. The _bindings object is kept, and the
        // next executeQuery binds it again.
        _executionContext.clearExternalVariableBindings();
    }

}
