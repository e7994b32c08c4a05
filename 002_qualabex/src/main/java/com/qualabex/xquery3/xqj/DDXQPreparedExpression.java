/*
 * A query compiled once when the object is created and then run any number of times through
 * executeQuery. Values are bound to its external variables through a bindings object, which is
 * pushed into the execution context before each run. Every public method locks the shared mutex
 * and checks that the expression is open. The variable and type queries read declarations from the
 * compiled execution context.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.XQConstants;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQPreparedExpression;
import com.qualabex.xquery3.XQResultSequence;
import com.qualabex.xquery3.XQSequenceType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Implementation of the XQPreparedExpression interface.
 */
class DDXQPreparedExpression extends DDXQAbstractExpression implements XQPreparedExpression
{

	DDXQPreparedExpression(DDXQConnection xqc, String query, DDXQStaticContext staticContext, Object mutex) throws XQueryException, XQException
	{
		super(xqc, staticContext, mutex);
		// The query is compiled at construction, so a syntax or static error surfaces from the
		// constructor as XQueryException.
		createOrGetExecutionContext(query);
	}

	protected void createBindings()
	{
		// Bindings are built over the static context, the connection and the execution context,
		// and are created only on demand.
		this._bindings = new DDXQBindings(this._staticContext,
				this._parentConnection, this._executionContext);
	}

	protected String getClosedErrorIdentifier()
	{
		return "XQJ0006";
	}

	public XQResultSequence executeQuery() throws XQException
	{
		synchronized (this._mutex)
		{
			try
			{
				checkClosed();
				// Any earlier result sequence is closed before a new one starts, so each
				// expression has at most one open result.
				closeResultSequence();

				// Null bindings mean nothing was ever bound, so this step is skipped.
				if (this._bindings != null)
				{
					this._bindings.bindToExecutionContext(this._executionContext);
				}
				this._currentResultSequence = startExecution();
			}
			catch (XQueryException e)
			{
				throw Util.createXQException(e, getExecutionContext());
			}

			return this._currentResultSequence;
		}
	}




	public QName [] getAllExternalVariables() throws XQException
	{
		synchronized (this._mutex)
		{
			checkClosed();
			Map m = this._executionContext
					.getVariableDeclarations();
			Iterator it = m.values().iterator();
			// Sized from the declaration map, and filled in the order of the map's values.
			QName [] vars = new QName [m.size()];
			int i = 0;
			while (it.hasNext())
			{
				VarDecl vd = (VarDecl) it.next();
				vars[i++] = Util.createQName(vd.getOriginalName());
			}
			return vars;
		}
	}

	public QName [] getAllUnboundExternalVariables() throws XQException
	{
		synchronized (this._mutex)
		{
			checkClosed();
			// Bindings are created here if missing, so isBound can be asked even before any value
			// was bound; every variable then counts as unbound.
			if (this._bindings == null)
			{
				createBindings();
			}

			Map m = this._executionContext.getVariableDeclarations();
			Iterator it = m.values().iterator();
			ArrayList vars = new ArrayList();
			while (it.hasNext())
			{
				VarDecl vd = (VarDecl) it.next();
				if (!this._bindings.isBound(vd.getOriginalName()))
				{
					vars.add(Util.createQName(vd.getOriginalName()));
				}
			}
			return (QName []) vars.toArray(new QName [0]);
		}
	}

	public XQSequenceType getStaticResultType() throws XQException
	{
		synchronized (this._mutex)
		{
			checkClosed();
			XQType staticType = this._executionContext.getStaticType();
			// The common base type is preferred. When getCommonBaseType returns null, the full
			// static type is wrapped instead.
			XQType sequenceType = XQType.getCommonBaseType(staticType);
			if (sequenceType != null)
			{
				return new DDXQSequenceType(sequenceType);
			}
			else
			{
				return new DDXQSequenceType(staticType);
			}
		}
	}

	public XQSequenceType getStaticVariableType(QName name)
			throws XQException
	{
		synchronized (this._mutex)
		{
			checkClosed();
			Util.checkNullParam(name);
			Map map = this._executionContext.getVariableDeclarations();
			com.qualabex.xquery.expr.QName ddQName = Util.createQName(name);
			// Declarations are keyed by the value key of the converted name, so the given QName is
			// converted before the lookup.
			VarDecl varDecl = (VarDecl) map.get(ddQName.getValueKey());
			if (varDecl == null)
			{
				// An undeclared context item gets its own error, XQJ0038. Any other unknown name
				// raises XQJ0026 with that name.
				if (name.equals(XQConstants.CONTEXT_ITEM))
				{
					throw Util.createXQException("XQJ0038");
				}
				else
				{
					throw Util.createXQException("XQJ0026", new Object [] {name });
				}
			}
			XQType type = varDecl.getXQType();
			return new DDXQSequenceType(type);
		}
	}

	void sequenceAtEnd()
	{
		// Clears the external variable bindings from the execution context.
		this._executionContext.clearExternalVariableBindings();
	}
}
