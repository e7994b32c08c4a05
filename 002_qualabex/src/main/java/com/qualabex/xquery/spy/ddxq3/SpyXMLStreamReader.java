/*
 * Wraps an XMLStreamReader and forwards each interface method to it, reporting the call through
 * hooks inherited from Logger. Each method asks isLoggable() once. If that is false, it only
 * delegates. Otherwise it calls enterMethodCall with the formatted arguments, calls the wrapped
 * reader, and calls exitMethodCall with the formatted result or the exception. The value or
 * exception from the wrapped reader reaches the caller unchanged, so code using this wrapper sees
 * the same behaviour as with the bare reader. Each instance gets a sequential identifier that tags
 * its log entries and is what toString() returns.
 */
package com.qualabex.xquery.spy.ddxq3;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SpyXMLStreamReader extends Logger implements XMLStreamReader
{
	/**
	 * Shared by all instances and changed only through nextInstanceCount(), so no two wrappers
	 * created in the same class loader get the same number.
	 */
	private static int instanceCount = 0;
	/**
	 * Set once per instance: the first wrapper created gets "XMLStreamReader(0)" and the second
	 * "XMLStreamReader(1)". Java runs instance initializers after super(p) returns, so this field
	 * is still null while the Logger constructor runs.
	 */
	private final String logId = "XMLStreamReader(" + nextInstanceCount() + ")";
	/**
	 * Synchronized on the class, so two readers created at the same time cannot read the same
	 * counter value. The post-increment hands out the value held before the bump, which is why
	 * numbering starts at 0.
	 */
	private static synchronized int nextInstanceCount() {
		return instanceCount++;
	}
	/**
	 * The reader that receives every forwarded call. It is assigned only in the constructor and is
	 * not checked for null, so a null here first shows up as a NullPointerException when a method
	 * delegates.
	 */
	private XMLStreamReader spyObj = null;
	/**
	 * Package-private, so only code in this package can create a wrapper. p is passed unchanged to
	 * the Logger constructor.
	 */
	SpyXMLStreamReader(Logger p, XMLStreamReader spyObj)
	{
		super(p);
		this.spyObj = spyObj;
	}

	public void close() throws XMLStreamException
	{
		// The flag is read once per call. If logging is switched while the call runs, the call
		// still finishes on the branch chosen here, so a logged entry always gets its matching
		// exit.
		if (!this.isLoggable())
			spyObj.close();
		else
		{
			// Entry is recorded before the wrapped call, so a call that fails still leaves an
			// entry followed by an exit that carries the exception.
			try
			{
				enterMethodCall(logId, "close()");
				spyObj.close();
				// close() has no result, so null is passed as the result text. require() below
				// follows the same convention.
				String retValString = null;
				exitMethodCall(logId, "close()", retValString);
			}
			catch (XMLStreamException e)
			{
				// The exception is recorded and then rethrown as the same object. Errors are
				// caught by neither branch, so they propagate without an exit record.
				exitMethodCall(logId, "close()", e);
				throw e;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "close()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The count is formatted by the inherited int overload of toString. In StAX it bounds the
	 * indexes, 0 up to count minus one, that the indexed attribute getters below accept.
	 */
	public int getAttributeCount()
	{
		if (!this.isLoggable())
			return spyObj.getAttributeCount();
		else
		{
			try
			{
				enterMethodCall(logId, "getAttributeCount()");
				int retVal = spyObj.getAttributeCount();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributeCount()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getAttributeCount()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The index is formatted first and sent as one argument string; for example, index 2 is
	 * recorded as "index : 2". If the index is out of range, the wrapped reader's exception goes
	 * through the catch below, is recorded, and is rethrown.
	 */
	public String getAttributeLocalName(int index)
	{
		if (!this.isLoggable())
			return spyObj.getAttributeLocalName(index);
			else
			{
				try
				{
					// The argument is formatted before the delegate runs, so the argument text is
					// ready even if the wrapped call fails.
					String indexString = toString(index);
					enterMethodCall(logId, "getAttributeLocalName(int index)", "index : " + indexString);
					String retVal = spyObj.getAttributeLocalName(index);
					String retValString = toString(retVal);
					exitMethodCall(logId, "getAttributeLocalName(int index)", retValString);
					return retVal;
				}
				catch (RuntimeException rte)
				{
					exitMethodCall(logId, "getAttributeLocalName(int index)", rte);
					throw rte;
				}
			}
	}


	/**
	 * The QName returned by the wrapped reader is both formatted for the exit record and returned
	 * as the same reference.
	 */
	public QName getAttributeName(int index)
	{
		if (!this.isLoggable())
			return spyObj.getAttributeName(index);
		else
		{
			try
			{
				String indexString = toString(index);
				enterMethodCall(logId, "getAttributeName(int index)", "index : " + indexString);
				QName retVal = spyObj.getAttributeName(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributeName(int index)", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getAttributeName(int index)", rte);
				throw rte;
			}
		}
	}


	/**
	 * Same pattern as the other indexed getters. A null namespace result is passed through
	 * toString before it is recorded.
	 */
	public String getAttributeNamespace(int index)
	{
		if (!this.isLoggable())
			return spyObj.getAttributeNamespace(index);
		else
		{
			try
			{
				String indexString = toString(index);
				enterMethodCall(logId, "getAttributeNamespace(int index)", "index : " + indexString);
				String retVal = spyObj.getAttributeNamespace(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributeNamespace(int index)", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getAttributeNamespace(int index)", rte);
				throw rte;
			}
		}
	}


	/**
	 * The prefix comes from the wrapped reader and may be null for an unprefixed attribute; it is
	 * formatted like any other string.
	 */
	public String getAttributePrefix(int index)
	{
		if (!this.isLoggable())
			return spyObj.getAttributePrefix(index);
		else
		{
			try
			{
				String indexString = toString(index);
				enterMethodCall(logId, "getAttributePrefix(int index)", "index : " + indexString);
				String retVal = spyObj.getAttributePrefix(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributePrefix(int index)", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getAttributePrefix(int index)", rte);
				throw rte;
			}
		}
	}


	/**
	 * The attribute type string is returned unchanged after it is formatted for the exit record.
	 */
	public String getAttributeType(int index)
	{
		if (!this.isLoggable())
			return spyObj.getAttributeType(index);
		else
		{
			try
			{
				String indexString = toString(index);
				enterMethodCall(logId, "getAttributeType(int index)", "index : " + indexString);
				String retVal = spyObj.getAttributeType(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributeType(int index)", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getAttributeType(int index)", rte);
				throw rte;
			}
		}
	}


	/**
	 * The index overload sends a single argument string; the overload below packs two arguments
	 * into an array.
	 */
	public String getAttributeValue(int index)
	{
		if (!this.isLoggable())
			return spyObj.getAttributeValue(index);
		else
		{
			try
			{
				String indexString = toString(index);
				enterMethodCall(logId, "getAttributeValue(int index)", "index : " + indexString);
				String retVal = spyObj.getAttributeValue(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributeValue(int index)", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getAttributeValue(int index)", rte);
				throw rte;
			}
		}
	}


	/**
	 * Both arguments are formatted and sent as a two-element array in declaration order, for
	 * example {"namespaceURI : x", "localName : y"}, so each shows up as its own item.
	 */
	public String getAttributeValue(String namespaceURI, String localName)
	{
		if (!this.isLoggable())
			return spyObj.getAttributeValue(namespaceURI, localName);
		else
		{
			try
			{
				String namespaceURIString = toString(namespaceURI);
				String localNameString = toString(localName);
				enterMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)", new String[]{"namespaceURI : " + namespaceURIString, "localName : " + localNameString});
				String retVal = spyObj.getAttributeValue(namespaceURI, localName);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)", rte);
				throw rte;
			}
		}
	}


	/**
	 * Reports what the wrapped reader returns for the encoding scheme named in the XML
	 * declaration, formatted as a string.
	 */
	public String getCharacterEncodingScheme()
	{
		if (!this.isLoggable())
			return spyObj.getCharacterEncodingScheme();
		else
		{
			try
			{
				enterMethodCall(logId, "getCharacterEncodingScheme()");
				String retVal = spyObj.getCharacterEncodingScheme();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getCharacterEncodingScheme()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getCharacterEncodingScheme()", rte);
				throw rte;
			}
		}
	}


	/**
	 * In StAX, getElementText moves the reader on to the end element, so by the time the exit is
	 * recorded the wrapped reader has already advanced. Read failures take the XMLStreamException
	 * branch.
	 */
	public String getElementText() throws XMLStreamException
	{
		if (!this.isLoggable())
			return spyObj.getElementText();
		else
		{
			try
			{
				enterMethodCall(logId, "getElementText()");
				String retVal = spyObj.getElementText();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getElementText()", retValString);
				return retVal;
			}
			catch (XMLStreamException e)
			{
				exitMethodCall(logId, "getElementText()", e);
				throw e;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getElementText()", rte);
				throw rte;
			}
		}
	}


	/**
	 * Unlike getCharacterEncodingScheme, this returns the input encoding as the wrapped reader
	 * reports it; the wrapper only formats and forwards it.
	 */
	public String getEncoding()
	{
		if (!this.isLoggable())
			return spyObj.getEncoding();
		else
		{
			try
			{
				enterMethodCall(logId, "getEncoding()");
				String retVal = spyObj.getEncoding();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getEncoding()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getEncoding()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The event type is recorded as a raw number through toString(int), while next() records its
	 * result through eventAsString.
	 */
	public int getEventType()
	{
		if (!this.isLoggable())
			return spyObj.getEventType();
		else
		{
			try
			{
				enterMethodCall(logId, "getEventType()");
				int retVal = spyObj.getEventType();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getEventType()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getEventType()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The local name of the current event is forwarded unchanged.
	 */
	public String getLocalName()
	{
		if (!this.isLoggable())
			return spyObj.getLocalName();
		else
		{
			try
			{
				enterMethodCall(logId, "getLocalName()");
				String retVal = spyObj.getLocalName();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getLocalName()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getLocalName()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The Location object is formatted for the record, and the same reference is returned.
	 */
	public Location getLocation()
	{
		if (!this.isLoggable())
			return spyObj.getLocation();
		else
		{
			try
			{
				enterMethodCall(logId, "getLocation()");
				Location retVal = spyObj.getLocation();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getLocation()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getLocation()", rte);
				throw rte;
			}
		}
	}


	public QName getName()
	{
		if (!this.isLoggable())
			return spyObj.getName();
		else
		{
			try
			{
				enterMethodCall(logId, "getName()");
				QName retVal = spyObj.getName();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getName()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getName()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The wrapped reader's NamespaceContext is returned directly, without a wrapper, so calls made
	 * on it are not recorded here.
	 */
	public NamespaceContext getNamespaceContext()
	{
		if (!this.isLoggable())
			return spyObj.getNamespaceContext();
		else
		{
			try
			{
				enterMethodCall(logId, "getNamespaceContext()");
				NamespaceContext retVal = spyObj.getNamespaceContext();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getNamespaceContext()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getNamespaceContext()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The count is formatted numerically. getNamespacePrefix and getNamespaceURI(int) take indexes
	 * below this value.
	 */
	public int getNamespaceCount()
	{
		if (!this.isLoggable())
			return spyObj.getNamespaceCount();
		else
		{
			try
			{
				enterMethodCall(logId, "getNamespaceCount()");
				int retVal = spyObj.getNamespaceCount();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getNamespaceCount()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getNamespaceCount()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The indexed namespace prefix may be null for a default namespace declaration; it is
	 * formatted the same way.
	 */
	public String getNamespacePrefix(int index)
	{
		if (!this.isLoggable())
			return spyObj.getNamespacePrefix(index);
		else
		{
			try
			{
				String indexString = toString(index);
				enterMethodCall(logId, "getNamespacePrefix(int index)", "index : " + indexString);
				String retVal = spyObj.getNamespacePrefix(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getNamespacePrefix(int index)", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getNamespacePrefix(int index)", rte);
				throw rte;
			}
		}
	}


	/**
	 * The no-argument overload is recorded under its own signature string, so its entries are kept
	 * apart from the int and String overloads below.
	 */
	public String getNamespaceURI()
	{
		if (!this.isLoggable())
			return spyObj.getNamespaceURI();
		else
		{
			try
			{
				enterMethodCall(logId, "getNamespaceURI()");
				String retVal = spyObj.getNamespaceURI();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getNamespaceURI()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getNamespaceURI()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The index is recorded as "index : n" before the wrapped reader resolves it.
	 */
	public String getNamespaceURI(int index)
	{
		if (!this.isLoggable())
			return spyObj.getNamespaceURI(index);
		else
		{
			try
			{
				String indexString = toString(index);
				enterMethodCall(logId, "getNamespaceURI(int index)", "index : " + indexString);
				String retVal = spyObj.getNamespaceURI(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getNamespaceURI(int index)", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getNamespaceURI(int index)", rte);
				throw rte;
			}
		}
	}


	/**
	 * Resolves the prefix against the wrapped reader's current scope. A null result, meaning the
	 * prefix is unbound, is formatted and returned as null.
	 */
	public String getNamespaceURI(String prefix)
	{
		if (!this.isLoggable())
			return spyObj.getNamespaceURI(prefix);
		else
		{
			try
			{
				String prefixString = toString(prefix);
				enterMethodCall(logId, "getNamespaceURI(String prefix)", "prefix : " + prefixString);
				String retVal = spyObj.getNamespaceURI(prefix);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getNamespaceURI(String prefix)", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getNamespaceURI(String prefix)", rte);
				throw rte;
			}
		}
	}


	/**
	 * The processing-instruction data is forwarded unchanged after it is formatted.
	 */
	public String getPIData()
	{
		if (!this.isLoggable())
			return spyObj.getPIData();
		else
		{
			try
			{
				enterMethodCall(logId, "getPIData()");
				String retVal = spyObj.getPIData();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getPIData()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getPIData()", rte);
				throw rte;
			}
		}
	}


	/**
	 * Returns the processing-instruction target as the wrapped reader reports it, formatted for
	 * the exit record.
	 */
	public String getPITarget()
	{
		if (!this.isLoggable())
			return spyObj.getPITarget();
		else
		{
			try
			{
				enterMethodCall(logId, "getPITarget()");
				String retVal = spyObj.getPITarget();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getPITarget()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getPITarget()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The current element prefix is forwarded unchanged.
	 */
	public String getPrefix()
	{
		if (!this.isLoggable())
			return spyObj.getPrefix();
		else
		{
			try
			{
				enterMethodCall(logId, "getPrefix()");
				String retVal = spyObj.getPrefix();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getPrefix()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getPrefix()", rte);
				throw rte;
			}
		}
	}


	/**
	 * name is formatted and recorded before the wrapped reader looks it up. An unsupported name
	 * can make the wrapped reader throw IllegalArgumentException, which the first catch handles.
	 */
	public Object getProperty(String name) throws IllegalArgumentException
	{
		if (!this.isLoggable())
			return spyObj.getProperty(name);
		else
		{
			try
			{
				String nameString = toString(name);
				enterMethodCall(logId, "getProperty(String name)", "name : " + nameString);
				Object retVal = spyObj.getProperty(name);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getProperty(String name)", retValString);
				return retVal;
			}
			catch (IllegalArgumentException e)
			{
				// This catch must stay above the RuntimeException branch: IllegalArgumentException
				// extends RuntimeException, so the reverse order would not compile. Both branches
				// record and rethrow in the same way.
				exitMethodCall(logId, "getProperty(String name)", e);
				throw e;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getProperty(String name)", rte);
				throw rte;
			}
		}
	}


	/**
	 * The text of the current event is formatted whole for the exit record.
	 */
	public String getText()
	{
		if (!this.isLoggable())
			return spyObj.getText();
		else
		{
			try
			{
				enterMethodCall(logId, "getText()");
				String retVal = spyObj.getText();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getText()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getText()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The array from the wrapped reader is returned as the same reference, and the char[] overload
	 * of toString formats it for the record. getTextStart and getTextLength give the slice within
	 * it that belongs to the current event.
	 */
	public char[] getTextCharacters()
	{
		if (!this.isLoggable())
			return spyObj.getTextCharacters();
		else
		{
			try
			{
				enterMethodCall(logId, "getTextCharacters()");
				char[] retVal = spyObj.getTextCharacters();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getTextCharacters()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getTextCharacters()", rte);
				throw rte;
			}
		}
	}


	/**
	 * All four arguments are formatted before the call, so target is recorded as it was before the
	 * wrapped reader copied text into it. For example, sourceStart 0, targetStart 10 and length 5
	 * are recorded, and the result, the number of chars actually copied, follows at exit.
	 */
	public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException
	{
		if (!this.isLoggable())
			return spyObj.getTextCharacters(sourceStart, target, targetStart, length);
		else
		{
			try
			{
				String sourceStartString = toString(sourceStart);
				String targetString = toString(target);
				String targetStartString = toString(targetStart);
				String lengthString = toString(length);
				enterMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", new String[]{"sourceStart : " + sourceStartString, "target : " + targetString, "targetStart : " + targetStartString, "length : " + lengthString});
				int retVal = spyObj.getTextCharacters(sourceStart, target, targetStart, length);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", retValString);
				return retVal;
			}
			catch (XMLStreamException e)
			{
				exitMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", e);
				throw e;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", rte);
				throw rte;
			}
		}
	}


	/**
	 * The length is counted from getTextStart() within the array returned by getTextCharacters().
	 */
	public int getTextLength()
	{
		if (!this.isLoggable())
			return spyObj.getTextLength();
		else
		{
			try
			{
				enterMethodCall(logId, "getTextLength()");
				int retVal = spyObj.getTextLength();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getTextLength()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getTextLength()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The offset is into the array returned by getTextCharacters(), not into the document.
	 */
	public int getTextStart()
	{
		if (!this.isLoggable())
			return spyObj.getTextStart();
		else
		{
			try
			{
				enterMethodCall(logId, "getTextStart()");
				int retVal = spyObj.getTextStart();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getTextStart()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getTextStart()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The XML declaration version reported by the wrapped reader is forwarded unchanged.
	 */
	public String getVersion()
	{
		if (!this.isLoggable())
			return spyObj.getVersion();
		else
		{
			try
			{
				enterMethodCall(logId, "getVersion()");
				String retVal = spyObj.getVersion();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getVersion()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "getVersion()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The boolean is formatted by the inherited boolean overload of toString and returned
	 * unchanged.
	 */
	public boolean hasName()
	{
		if (!this.isLoggable())
			return spyObj.hasName();
		else
		{
			try
			{
				enterMethodCall(logId, "hasName()");
				boolean retVal = spyObj.hasName();
				String retValString = toString(retVal);
				exitMethodCall(logId, "hasName()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "hasName()", rte);
				throw rte;
			}
		}
	}


	/**
	 * hasNext can throw XMLStreamException as well as runtime exceptions, so it has both catch
	 * branches, in the same order as next().
	 */
	public boolean hasNext() throws XMLStreamException
	{
		if (!this.isLoggable())
			return spyObj.hasNext();
		else
		{
			try
			{
				enterMethodCall(logId, "hasNext()");
				boolean retVal = spyObj.hasNext();
				String retValString = toString(retVal);
				exitMethodCall(logId, "hasNext()", retValString);
				return retVal;
			}
			catch (XMLStreamException e)
			{
				exitMethodCall(logId, "hasNext()", e);
				throw e;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "hasNext()", rte);
				throw rte;
			}
		}
	}


	/**
	 * Forwards whether the current event carries text.
	 */
	public boolean hasText()
	{
		if (!this.isLoggable())
			return spyObj.hasText();
		else
		{
			try
			{
				enterMethodCall(logId, "hasText()");
				boolean retVal = spyObj.hasText();
				String retValString = toString(retVal);
				exitMethodCall(logId, "hasText()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "hasText()", rte);
				throw rte;
			}
		}
	}


	/**
	 * The index is recorded before the wrapped reader checks it, as in the other indexed attribute
	 * getters.
	 */
	public boolean isAttributeSpecified(int index)
	{
		if (!this.isLoggable())
			return spyObj.isAttributeSpecified(index);
		else
		{
			try
			{
				String indexString = toString(index);
				enterMethodCall(logId, "isAttributeSpecified(int index)", "index : " + indexString);
				boolean retVal = spyObj.isAttributeSpecified(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "isAttributeSpecified(int index)", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "isAttributeSpecified(int index)", rte);
				throw rte;
			}
		}
	}


	/**
	 * Forwards the check for a characters event.
	 */
	public boolean isCharacters()
	{
		if (!this.isLoggable())
			return spyObj.isCharacters();
		else
		{
			try
			{
				enterMethodCall(logId, "isCharacters()");
				boolean retVal = spyObj.isCharacters();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isCharacters()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "isCharacters()", rte);
				throw rte;
			}
		}
	}


	/**
	 * Forwards the check for an end-element event.
	 */
	public boolean isEndElement()
	{
		if (!this.isLoggable())
			return spyObj.isEndElement();
		else
		{
			try
			{
				enterMethodCall(logId, "isEndElement()");
				boolean retVal = spyObj.isEndElement();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isEndElement()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "isEndElement()", rte);
				throw rte;
			}
		}
	}


	/**
	 * Forwards the standalone flag; standaloneSet() reports whether the document declared it at
	 * all.
	 */
	public boolean isStandalone()
	{
		if (!this.isLoggable())
			return spyObj.isStandalone();
		else
		{
			try
			{
				enterMethodCall(logId, "isStandalone()");
				boolean retVal = spyObj.isStandalone();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isStandalone()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "isStandalone()", rte);
				throw rte;
			}
		}
	}


	/**
	 * Forwards the check for a start-element event.
	 */
	public boolean isStartElement()
	{
		if (!this.isLoggable())
			return spyObj.isStartElement();
		else
		{
			try
			{
				enterMethodCall(logId, "isStartElement()");
				boolean retVal = spyObj.isStartElement();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isStartElement()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "isStartElement()", rte);
				throw rte;
			}
		}
	}


	/**
	 * Forwards the whitespace check for the current event.
	 */
	public boolean isWhiteSpace()
	{
		if (!this.isLoggable())
			return spyObj.isWhiteSpace();
		else
		{
			try
			{
				enterMethodCall(logId, "isWhiteSpace()");
				boolean retVal = spyObj.isWhiteSpace();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isWhiteSpace()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "isWhiteSpace()", rte);
				throw rte;
			}
		}
	}


	/**
	 * This moves the wrapped reader to its next event. The result is formatted by eventAsString
	 * rather than toString(int), but the int returned to the caller is untouched.
	 */
	public int next() throws XMLStreamException
	{
		if (!this.isLoggable())
			return spyObj.next();
		else
		{
			try
			{
				enterMethodCall(logId, "next()");
				int retVal = spyObj.next();
				// This is the only method here that formats its int result with eventAsString.
				String retValString = eventAsString(retVal);
				exitMethodCall(logId, "next()", retValString);
				return retVal;
			}
			catch (XMLStreamException e)
			{
				exitMethodCall(logId, "next()", e);
				throw e;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "next()", rte);
				throw rte;
			}
		}
	}


	/**
	 * In StAX, nextTag skips whitespace, comments and processing instructions until a start or end
	 * element; here the resulting event code is recorded as a plain number.
	 */
	public int nextTag() throws XMLStreamException
	{
		if (!this.isLoggable())
			return spyObj.nextTag();
		else
		{
			try
			{
				enterMethodCall(logId, "nextTag()");
				int retVal = spyObj.nextTag();
				String retValString = toString(retVal);
				exitMethodCall(logId, "nextTag()", retValString);
				return retVal;
			}
			catch (XMLStreamException e)
			{
				exitMethodCall(logId, "nextTag()", e);
				throw e;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "nextTag()", rte);
				throw rte;
			}
		}
	}


	/**
	 * If the current event does not match the arguments, the wrapped reader throws
	 * XMLStreamException, which is recorded and rethrown. On success the exit record carries null.
	 * type is formatted with toString(int), not eventAsString.
	 */
	public void require(int type, String namespaceURI, String localName) throws XMLStreamException
	{
		if (!this.isLoggable())
			spyObj.require(type, namespaceURI, localName);
		else
		{
			try
			{
				String typeString = toString(type);
				String namespaceURIString = toString(namespaceURI);
				String localNameString = toString(localName);
				// All three arguments, which may be null, are formatted first and sent as one
				// array in parameter order.
				enterMethodCall(logId, "require(int type, String namespaceURI, String localName)", new String[]{"type : " + typeString, "namespaceURI : " + namespaceURIString, "localName : " + localNameString});
				spyObj.require(type, namespaceURI, localName);
				String retValString = null;
				exitMethodCall(logId, "require(int type, String namespaceURI, String localName)", retValString);
			}
			catch (XMLStreamException e)
			{
				exitMethodCall(logId, "require(int type, String namespaceURI, String localName)", e);
				throw e;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "require(int type, String namespaceURI, String localName)", rte);
				throw rte;
			}
		}
	}


	/**
	 * Forwards whether the document declared standalone; the result is formatted like the other
	 * booleans.
	 */
	public boolean standaloneSet()
	{
		if (!this.isLoggable())
			return spyObj.standaloneSet();
		else
		{
			try
			{
				enterMethodCall(logId, "standaloneSet()");
				boolean retVal = spyObj.standaloneSet();
				String retValString = toString(retVal);
				exitMethodCall(logId, "standaloneSet()", retValString);
				return retVal;
			}
			catch (RuntimeException rte)
			{
				exitMethodCall(logId, "standaloneSet()", rte);
				throw rte;
			}
		}
	}

	/**
	 * Final, and it returns only logId, so printing this wrapper shows its identifier rather than
	 * the wrapped reader. This no-argument method is separate from the single-argument toString
	 * helpers used to format values above.
	 */
	public final String toString()
	{
		return logId;
	}

}
