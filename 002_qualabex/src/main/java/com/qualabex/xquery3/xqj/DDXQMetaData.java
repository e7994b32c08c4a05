/*
 * Answers XQJ metadata queries for one connection. It reports fixed limits and feature flags,
 * product details from the Version singleton, and the character sets of the running JVM. Every
 * public method calls checkClosed first, so once the connection is closed every call fails with
 * XQJ0001 instead of returning a value. The set of supported encodings is built on the first
 * request and then reused.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.Version;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQMetaData;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

class DDXQMetaData implements XQMetaData
{
/***********************************************************************************
**CONSTANTS
**********************************************************************************/
	static final int XQJ_MAJOR_VERSION	=	-1;
	static final int XQJ_MINOR_VERSION	=	-1;

/***********************************************************************************
**ATTRIBUTES
**********************************************************************************/
	private DDXQConnection _connection;	//needed for the validity check
	/**
	 * Supplied by the creating connection and returned unchanged by getUserName.
	 */
	private String _userName;						//XQJ connection's userName
	private Set _encoding;							//supported char sets, computed on first request

/***********************************************************************************
**MECHANIZER METHODS
**********************************************************************************/
protected void checkClosed() throws XQException
{
	// Reads the live state of the owning connection on each call, so a metadata object that was
	// valid earlier starts throwing as soon as the connection closes.
	if(this._connection.isClosed())
	{
		throw Util.createXQException("XQJ0001");
	}
}


/***********************************************************************************
**CONSTRUCTORS
***********************************************************************************/
DDXQMetaData(DDXQConnection connection, String userName)
{
	this._userName	=	userName;
	this._connection	=	connection;
	this._encoding	=	null;
}
/***********************************************************************************
**INTERFACE METHODS
***********************************************************************************/
/******
XQJ specific methods
******/
public int		getXQJMajorVersion() throws XQException
{
	checkClosed();
	return XQJ_MAJOR_VERSION;
}

public int		getXQJMinorVersion() throws XQException
{
	checkClosed();
	return XQJ_MINOR_VERSION;
}

public String	getXQJVersion() throws XQException
{
	checkClosed();
	// Joins major and minor with a dot. Each of those getters runs checkClosed again.
	return getXQJMajorVersion() + "." + getXQJMinorVersion();
}

public String	getUserName() throws XQException
{
	checkClosed();
	return this._userName;
}

/******
XQJ implementation limits
A value of 0 means there is no limit
******/
public int		getMaxExpressionLength() throws XQException
{
	checkClosed();
	return 0;
}

public int		getMaxUserNameLength() throws XQException
{
	checkClosed();
	return 0;
}

/******
product versioning
******/
public int	getProductMajorVersion() throws XQException
{
	checkClosed();
	try
	{
		// A failure in Version is converted with a null execution context, since no query is
		// involved. The other three product methods do the same.
		return Version.getInstance().getMajorVersionAsNumber();
	}
	catch(XQueryException e)
	{
		throw Util.createXQException(e, null);
	}
}

public int	getProductMinorVersion() throws XQException
{
	checkClosed();
	try
	{
		return Version.getInstance().getMinorVersionAsNumber();
	}
	catch(XQueryException e)
	{
		throw Util.createXQException(e, null);
	}
}

public String getProductName() throws XQException
{
	checkClosed();
	try
	{
		return Version.getInstance().getName();
	}
	catch(XQueryException e)
	{
		throw Util.createXQException(e, null);
	}
}

public String getProductVersion() throws XQException
{
	checkClosed();
	try
	{
		return Version.getInstance().getVersion();
	}
	catch(XQueryException e)
	{
		throw Util.createXQException(e, null);
	}
}
/*****
encoding XQJ specific
--
*****/
public synchronized Set		getSupportedXQueryEncodings() throws XQException
{
	// Synchronized so that concurrent first callers do not both build the set; later calls return
	// the cached object.
	checkClosed();
	if(this._encoding != null)
	{
		return this._encoding;
	}
	else
	{
		Set encodings	=	new HashSet();
		SortedMap	vmEncodings	=	Charset.availableCharsets();
		// Only the map keys are collected. These are canonical charset names, so aliases are not
		// in the set.
		Iterator	iterator	=	vmEncodings.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry entry	=	(Map.Entry)iterator.next();
			String encoding	=	(String)entry.getKey();
			encodings.add(encoding);
		}
		// Wrapped as unmodifiable because the same instance is handed to every caller.
		this._encoding	=	Collections.unmodifiableSet(encodings);
	}
	return this._encoding;
}

/*****
flags
--
*****/
public boolean	isFullAxisFeatureSupported() throws XQException
{
	checkClosed();
	// The feature flags below are fixed answers that do not depend on the connection or the query.
	return true;
}

public boolean	isModuleFeatureSupported() throws XQException
{
	checkClosed();
	return true;
}

public boolean	isReadOnly() throws XQException
{
	checkClosed();
	return false;
}

public boolean isSchemaImportFeatureSupported() throws XQException
{
	checkClosed();
	return false;
}

public boolean	isSchemaValidationFeatureSupported() throws XQException
{
	checkClosed();
	return false;
}

public boolean	isSerializationFeatureSupported() throws XQException
{
	checkClosed();
	return true;
}

public boolean	isStaticTypingExtensionsSupported() throws XQException
{
	checkClosed();
	return true;
}

public boolean	isStaticTypingFeatureSupported() throws XQException
{
	checkClosed();
	return true;
}

public boolean	isTransactionSupported() throws XQException
{
	checkClosed();
	return true;
}

public boolean	isUserDefinedXMLSchemaTypeSupported() throws XQException
{
	checkClosed();
	return false;
}

public boolean	isXQueryEncodingDeclSupported() throws XQException
{
	checkClosed();
	return true;
}

public boolean	isXQueryEncodingSupported(String encoding) throws XQException
{
	checkClosed();
	// Charset.isSupported also accepts aliases, so it can return true for a name missing from the
	// set above. It throws IllegalArgumentException for null and IllegalCharsetNameException for
	// an illegal name, and neither is converted here.
	return Charset.isSupported(encoding);
}

public boolean	isXQueryXSupported() throws XQException
{
	checkClosed();
	return false;
}

public boolean wasCreatedFromJDBCConnection() throws XQException
{
	checkClosed();
	return false;
}

}
