/*
 * Wraps another XMLStreamReader and forwards each XMLStreamReader method it implements to it,
 * recording each call through the logging methods inherited from Logger whenever isLoggable()
 * reports true. A logged call turns its arguments into text and calls enterMethodCall. It then
 * invokes the same method on the wrapped reader, turns the result into text with the inherited
 * toString overloads, and passes that text to exitMethodCall before returning the unchanged
 * result. If the wrapped call throws an XMLStreamException or a RuntimeException, exitMethodCall
 * receives the exception instead, and the same exception is rethrown. When isLoggable() is false
 * the call goes straight to the wrapped reader, and each instance's identifier, drawn from a
 * shared static counter, serves as both its log key and its toString() value.
 */
package com.qualabex.xquery.spy.ddxq2;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
  * <p>Callback to the Spy Log for XMLStreamReader methods.</p>
  */
public class SpyXMLStreamReader extends com.qualabex.xquery.spy.ddxq2.Logger
	implements javax.xml.stream.XMLStreamReader {

	//***************************************************************************
	// Public methods
	//***************************************************************************	
	/**
	  * <p>Return a String representation of the unique object identifier.</p>
	  */
	public final String toString() {
		// Returns only the identifier assigned at construction, such as XMLStreamReader(0) for the
		// first instance, so string concatenation of this object shows the same key the log uses;
		// being final, subclasses cannot change it.
		return logId;
	}
	
	//***************************************************************************
	// Implementation of XMLStreamReader methods
	//***************************************************************************
	public void close() throws XMLStreamException {
		// callback
		if (isLoggable()) {
			// isLoggable() is checked once on entry, so the choice between the logged path and the
			// plain path holds for the whole call even if the logging state changes while the
			// wrapped reader works.
			try {
				// The entry record is written before the wrapped close() runs, so a failure inside
				// close() still has a matching entry for the exit record written in the catch
				// blocks below.
				enterMethodCall(logId, "close()");
				spyObj.close();
				// close() returns nothing, so null is passed as the result text; declaring it as a
				// String selects the exitMethodCall overload that takes result text rather than
				// the one that takes an exception.
				String retValString = (String)null;
				exitMethodCall(logId, "close()", retValString);
			}
			catch (XMLStreamException e) {
				// The checked XMLStreamException is caught apart from RuntimeException so each is
				// recorded and rethrown with its own type, which keeps the interface's throws
				// clause; Errors are not caught and pass through without an exit record.
				exitMethodCall(logId, "close()", e);
				throw e;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "close()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			// Plain path: the wrapped reader is called directly, so with logging off this wrapper
			// adds only the isLoggable() check to each call.
			spyObj.close();
		}
	}
	
	/**
	 * The count is passed to toString for the exit record and returned unchanged; for example, a
	 * start element carrying two attributes records 2.
	 */
	public int getAttributeCount() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getAttributeCount()");
				int retVal = spyObj.getAttributeCount();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributeCount()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getAttributeCount()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getAttributeCount();
		}
	}
	
	/**
	 * index uses the same numbering as the other attribute accessors, from 0 to
	 * getAttributeCount() minus 1; an index outside that range still reaches the wrapped reader,
	 * and whatever it throws is logged in the catch block and rethrown.
	 */
	public String getAttributeLocalName(int index) {
		// callback
		if (isLoggable()) {
			try {
				// The index is turned into text before enterMethodCall so the entry record shows
				// which attribute was asked for.
				String indexString = toString(index);
				enterMethodCall(logId, "getAttributeLocalName(int index)", 
					"index : " + indexString);
				String retVal = spyObj.getAttributeLocalName(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributeLocalName(int index)", 
					retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getAttributeLocalName(int index)", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getAttributeLocalName(index);
		}
	}
	
	/**
	 * Returns the very QName object the wrapped reader produced; only its text form goes to the
	 * log.
	 */
	public QName getAttributeName(int index) {
		// callback
		if (isLoggable()) {
			try {
				String indexString = toString(index);
				enterMethodCall(logId, "getAttributeName(int index)", 
					"index : " + indexString);
				QName retVal = spyObj.getAttributeName(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributeName(int index)", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getAttributeName(int index)", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getAttributeName(index);
		}
	}
	
	public String getAttributeNamespace(int index) {
		// callback
		if (isLoggable()) {
			try {
				String indexString = toString(index);
				enterMethodCall(logId, "getAttributeNamespace(int index)", 
					"index : " + indexString);
				String retVal = spyObj.getAttributeNamespace(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributeNamespace(int index)", 
					retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getAttributeNamespace(int index)", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getAttributeNamespace(index);
		}
	}
		
	public String getAttributePrefix(int index) {
		// callback
		if (isLoggable()) {
			try {
				String indexString = toString(index);
				enterMethodCall(logId, "getAttributePrefix(int index)", 
					"index : " + indexString);
				String retVal = spyObj.getAttributePrefix(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributePrefix(int index)", 
					retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getAttributePrefix(int index)", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getAttributePrefix(index);
		}
	}
	
	public String getAttributeType(int index) {
		// callback
		if (isLoggable()) {
			try {
				String indexString = toString(index);
				enterMethodCall(logId, "getAttributeType(int index)", 
					"index : " + indexString);
				String retVal = spyObj.getAttributeType(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributeType(int index)", 
					retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getAttributeType(int index)", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getAttributeType(index);
		}
	}
	
	public String getAttributeValue(int index) {
		// callback
		if (isLoggable()) {
			try {
				String indexString = toString(index);
				enterMethodCall(logId, "getAttributeValue(int index)", 
					"index : " + indexString);
				String retVal = spyObj.getAttributeValue(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributeValue(int index)", 
					retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getAttributeValue(int index)", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getAttributeValue(index);
		}
	}
	
	/**
	 * Both lookup keys are logged on entry, namespaceURI first and then localName, and are passed
	 * to the wrapped reader exactly as received.
	 */
	public String getAttributeValue(String namespaceURI, String localName) {
		// callback
		if (isLoggable()) {
			try {
				String namespaceURIString = toString(namespaceURI);
				String localNameString = toString(localName);
				// With more than one argument, enterMethodCall receives a String array of name :
				// value pairs instead of the single string that the one-argument methods pass.
				enterMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)",
					new String[] {"namespaceURI : " + namespaceURIString, "localName : " + localNameString});
				String retVal = spyObj.getAttributeValue(namespaceURI, localName);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getAttributeValue(namespaceURI, localName);
		}
	}
	
	/**
	 * The encoding declared in the XML declaration is forwarded and logged here, separately from
	 * getEncoding(), which reports the input encoding.
	 */
	public String getCharacterEncodingScheme() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getCharacterEncodingScheme()");
				String retVal = spyObj.getCharacterEncodingScheme();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getCharacterEncodingScheme()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getCharacterEncodingScheme()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getCharacterEncodingScheme();
		}
	}
	
	/**
	 * getElementText() moves the wrapped reader through the element's content to its end tag, so
	 * the entry and exit records bracket that movement; the collected text is passed to toString
	 * for the exit record.
	 */
	public String getElementText() throws XMLStreamException {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getElementText()");
				String retVal = spyObj.getElementText();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getElementText()", retValString);
				return retVal;
			}
			catch (XMLStreamException e) {
				// A parse failure while collecting the text is recorded against this reader's
				// identifier before being rethrown, so the log shows which reader failed.
				exitMethodCall(logId, "getElementText()", e);
				throw e;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getElementText()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getElementText();
		}
	}
	
	public String getEncoding() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getEncoding()");
				String retVal = spyObj.getEncoding();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getEncoding()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getEncoding()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getEncoding();
		}
	}
	
	/**
	 * Reports the event the wrapped reader is on now, without moving it; the code is logged
	 * through toString as returned.
	 */
	public int getEventType() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getEventType()");
				int retVal = spyObj.getEventType();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getEventType()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getEventType()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getEventType();
		}
	}
	
	public String getLocalName() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getLocalName()");
				String retVal = spyObj.getLocalName();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getLocalName()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getLocalName()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getLocalName();
		}
	}
	
	/**
	 * The Location returned is the wrapped reader's own object; only its text form at the time of
	 * this call goes to the log.
	 */
	public Location getLocation() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getLocation()");
				Location retVal = spyObj.getLocation();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getLocation()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getLocation()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getLocation();
		}
	}
	
	public QName getName() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getName()");
				QName retVal = spyObj.getName();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getName()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getName()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getName();
		}
	}
	
	/**
	 * The returned NamespaceContext is not wrapped, so calls made on it later go straight to the
	 * wrapped reader's object and produce no log records.
	 */
	public NamespaceContext getNamespaceContext() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getNamespaceContext()");
				NamespaceContext retVal = spyObj.getNamespaceContext();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getNamespaceContext()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getNamespaceContext()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getNamespaceContext();
		}
	}
	
	public int getNamespaceCount() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getNamespaceCount()");
				int retVal = spyObj.getNamespaceCount();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getNamespaceCount()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getNamespaceCount()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getNamespaceCount();
		}
	}
	
	/**
	 * The prefix at index among the namespace declarations that getNamespaceCount() counts; the
	 * index is logged on entry so each lookup can be told apart.
	 */
	public String getNamespacePrefix(int index) {
		// callback
		if (isLoggable()) {
			try {
				String indexString = toString(index);
				enterMethodCall(logId, "getNamespacePrefix(int index)", 
					"index : " + indexString);
				String retVal = spyObj.getNamespacePrefix(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getNamespacePrefix(int index)", 
					retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getNamespacePrefix(int index)", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getNamespacePrefix(index);
		}
	}
	
	public String getNamespaceURI() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getNamespaceURI()");
				String retVal = spyObj.getNamespaceURI();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getNamespaceURI()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getNamespaceURI()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getNamespaceURI();
		}
	}
	
	/**
	 * This overload shares a name with getNamespaceURI() and getNamespaceURI(String); each logs
	 * under its own full signature string, so the records show which overload was used.
	 */
	public String getNamespaceURI(int index) {
		// callback
		if (isLoggable()) {
			try {
				String indexString = toString(index);
				enterMethodCall(logId, "getNamespaceURI(int index)", 
					"index : " + indexString);
				String retVal = spyObj.getNamespaceURI(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getNamespaceURI(int index)", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getNamespaceURI(int index)", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getNamespaceURI(index);
		}
	}
	
	/**
	 * The prefix goes to toString and then to the wrapped reader with no check in this class, so
	 * null handling is left to those two calls.
	 */
	public String getNamespaceURI(String prefix) {
		// callback
		if (isLoggable()) {
			try {
				String prefixString = toString(prefix);
				enterMethodCall(logId, "getNamespaceURI(String prefix)", 
					"prefix : " + prefixString);
				String retVal = spyObj.getNamespaceURI(prefix);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getNamespaceURI(String prefix)", 
					retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getNamespaceURI(String prefix)", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getNamespaceURI(prefix);
		}
	}
	
	public String getPIData() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getPIData()");
				String retVal = spyObj.getPIData();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getPIData()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getPIData()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getPIData();
		}
	}
	
	public String getPITarget() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getPITarget()");
				String retVal = spyObj.getPITarget();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getPITarget()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getPITarget()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getPITarget();
		}
	}
	
	public String getPrefix() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getPrefix()");
				String retVal = spyObj.getPrefix();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getPrefix()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getPrefix()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getPrefix();
		}
	}
	
	/**
	 * Like the other methods, it forwards name unchanged and records the result or the exception
	 * under this signature.
	 */
	public Object getProperty(String name) throws IllegalArgumentException {
		// callback
		if (isLoggable()) {
			try {
				String nameString = toString(name);
				enterMethodCall(logId, "getProperty(String name)", 
					"name : " + nameString);
				// The property value can be any object; its text form goes to the log and the
				// object itself is returned.
				Object retVal = spyObj.getProperty(name);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getProperty(String name)", retValString);
				return retVal;
			}
			catch (IllegalArgumentException e) {
				// IllegalArgumentException extends RuntimeException, so its catch must come before
				// the RuntimeException catch for the code to compile; both record the exception
				// and rethrow it unchanged.
				exitMethodCall(logId, "getProperty(String name)", e);
				throw e;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getProperty(String name)", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getProperty(name);
		}
	}
	
	public String getText() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getText()");
				String retVal = spyObj.getText();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getText()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getText()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getText();
		}
	}
	
	/**
	 * The array from the wrapped reader is passed to toString after the call and then returned as
	 * is, with no copy made here.
	 */
	public char[] getTextCharacters() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getTextCharacters()");
				char[] retVal = spyObj.getTextCharacters();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getTextCharacters()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getTextCharacters()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getTextCharacters();
		}
	}
	
	public int getTextCharacters(int sourceStart, char[] target, 
		int targetStart, int length) throws XMLStreamException {
		// callback
		if (isLoggable()) {
			try {
				String sourceStartString = toString(sourceStart);
				// target is passed to toString before the wrapped call fills it, so whatever that
				// text captures reflects the array before the copy.
				String targetString = toString(target);
				String targetStartString = toString(targetStart);
				String lengthString = toString(length);
				enterMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", 
					new String[] {"sourceStart : " + sourceStartString, "target : " + targetString, "targetStart : " + targetStartString, "length : " + lengthString});
				// The result is the number of characters the wrapped reader copied into target;
				// for example, asking for length 10 from sourceStart 0 over a 4-character text
				// event returns 4, which is what exitMethodCall records.
				int retVal = spyObj.getTextCharacters(sourceStart, target, targetStart, length);
				String retValString = toString(retVal);
				exitMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", retValString);
				return retVal;
			}
			catch (XMLStreamException e) {
				exitMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", e);
				throw e;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getTextCharacters(sourceStart, target, targetStart, length);
		}
	}
	
	/**
	 * This length, together with getTextStart(), locates the current text inside the array from
	 * getTextCharacters(); each of the three is logged as its own call.
	 */
	public int getTextLength() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getTextLength()");
				int retVal = spyObj.getTextLength();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getTextLength()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getTextLength()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getTextLength();
		}
	}
	
	public int getTextStart() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getTextStart()");
				int retVal = spyObj.getTextStart();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getTextStart()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getTextStart()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getTextStart();
		}
	}
	
	public String getVersion() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getVersion()");
				String retVal = spyObj.getVersion();
				String retValString = toString(retVal);
				exitMethodCall(logId, "getVersion()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "getVersion()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.getVersion();
		}
	}
	
	public boolean hasName() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "hasName()");
				boolean retVal = spyObj.hasName();
				String retValString = toString(retVal);
				exitMethodCall(logId, "hasName()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "hasName()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.hasName();
		}
	}
	
	/**
	 * hasNext() declares XMLStreamException, so unlike the boolean state queries it has an extra
	 * catch that logs and rethrows that checked exception.
	 */
	public boolean hasNext() throws XMLStreamException {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "hasNext()");
				boolean retVal = spyObj.hasNext();
				String retValString = toString(retVal);
				exitMethodCall(logId, "hasNext()", retValString);
				return retVal;
			}
			catch (XMLStreamException e) {
				exitMethodCall(logId, "hasNext()", e);
				throw e;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "hasNext()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.hasNext();
		}
	}
	
	public boolean hasText() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "hasText()");
				boolean retVal = spyObj.hasText();
				String retValString = toString(retVal);
				exitMethodCall(logId, "hasText()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "hasText()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.hasText();
		}
	}
	
	/**
	 * Tells whether the attribute at index was present in the document or came from a default; the
	 * index is logged on entry so the answer can be matched to its attribute.
	 */
	public boolean isAttributeSpecified(int index) {
		// callback
		if (isLoggable()) {
			try {
				String indexString = toString(index);
				enterMethodCall(logId, "isAttributeSpecified(int index)", 
					"index : " + indexString);
				boolean retVal = spyObj.isAttributeSpecified(index);
				String retValString = toString(retVal);
				exitMethodCall(logId, "isAttributeSpecified(int index)", 
					retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "isAttributeSpecified(int index)", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.isAttributeSpecified(index);
		}
	}
	
	/**
	 * Like isEndElement, isStartElement and isWhiteSpace, this reads the wrapped reader's current
	 * event without moving it, so logging these queries does not change what next() returns.
	 */
	public boolean isCharacters() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isCharacters()");
				boolean retVal = spyObj.isCharacters();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isCharacters()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "isCharacters()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.isCharacters();
		}
	}
	
	
	public boolean isEndElement() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isEndElement()");
				boolean retVal = spyObj.isEndElement();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isEndElement()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "isEndElement()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.isEndElement();
		}
	}
	
	public boolean isStandalone() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isStandalone()");
				boolean retVal = spyObj.isStandalone();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isStandalone()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "isStandalone()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.isStandalone();
		}
	}
	
	public boolean isStartElement() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isStartElement()");
				boolean retVal = spyObj.isStartElement();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isStartElement()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "isStartElement()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.isStartElement();
		}
	}
	
	public boolean isWhiteSpace() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isWhiteSpace()");
				boolean retVal = spyObj.isWhiteSpace();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isWhiteSpace()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "isWhiteSpace()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.isWhiteSpace();
		}
	}
	
	public int next() throws XMLStreamException {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "next()");
				// The wrapped reader advances here, between the entry and exit records, so each
				// logged next() marks one step through the stream.
				int retVal = spyObj.next();
				// next() formats the returned event code with eventAsString, while nextTag() and
				// getEventType() pass their codes to toString.
				String retValString = eventAsString(retVal);
				exitMethodCall(logId, "next()", retValString);
				return retVal;
			}
			catch (XMLStreamException e) {
				exitMethodCall(logId, "next()", e);
				throw e;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "next()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.next();
		}
	}
	
	public int nextTag() throws XMLStreamException {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "nextTag()");
				// The wrapped nextTag() skips whitespace, comments and processing instructions
				// until it reaches a start or end element; any other content makes it throw
				// XMLStreamException, which is logged below.
				int retVal = spyObj.nextTag();
				String retValString = toString(retVal);
				exitMethodCall(logId, "nextTag()", retValString);
				return retVal;
			}
			catch (XMLStreamException e) {
				exitMethodCall(logId, "nextTag()", e);
				throw e;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "nextTag()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.nextTag();
		}
	}
	
	/**
	 * require() only checks the current event against type, namespaceURI and localName; when the
	 * check fails the wrapped reader throws XMLStreamException, which is recorded and rethrown.
	 */
	public void require(int type, String namespaceURI, String localName) 
		throws XMLStreamException {
		// callback
		if (isLoggable()) {
			try {
				// All three arguments are turned into text before the check runs, so the entry
				// record shows what was required even when the check fails.
				String typeString = toString(type);
				String namespaceURIString = toString(namespaceURI);
				String localNameString = toString(localName);
				enterMethodCall(logId, "require(int type, String namespaceURI, String localName)", 
					new String[] {"type : " + typeString, "namespaceURI : " + namespaceURIString, "localName : " + localNameString});
				spyObj.require(type, namespaceURI, localName);
				// As in close(), null is passed as the result text because require() has no value
				// to report.
				String retValString = (String)null;
				exitMethodCall(logId, "require(int type, String namespaceURI, String localName)", retValString);
			}
			catch (XMLStreamException e) {
				exitMethodCall(logId, "require(int type, String namespaceURI, String localName)", e);
				throw e;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "require(int type, String namespaceURI, String localName)", rte);
				throw rte;
			}
		}
		// delegate
		else {
			spyObj.require(type, namespaceURI, localName);
		}
	}
	
	/**
	 * standaloneSet() and isStandalone() are separate calls on the wrapped reader, each logged
	 * under its own name, so the log shows both whether the declaration was present and what it
	 * said.
	 */
	public boolean standaloneSet() {
		// callback
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "standaloneSet()");
				boolean retVal = spyObj.standaloneSet();
				String retValString = toString(retVal);
				exitMethodCall(logId, "standaloneSet()", retValString);
				return retVal;
			}
			catch (RuntimeException rte) {
				exitMethodCall(logId, "standaloneSet()", rte);
				throw rte;
			}
		}
		// delegate
		else {
			return spyObj.standaloneSet();
		}
	}
	
	//***************************************************************************
	// Non-public methods
	//***************************************************************************
	SpyXMLStreamReader(Logger logger, XMLStreamReader delegate) {
		// The Logger passed in goes to the superclass first; logId is built from the counter right
		// after this returns, since field initializers run before the rest of the constructor
		// body.
		super(logger);
		// The delegate is stored without a null check; with null, the first call fails with a
		// NullPointerException, which the logged path records as a RuntimeException before
		// rethrowing.
		spyObj = delegate;
	}
	
	//***************************************************************************
	// Private data
	//***************************************************************************
	private static int instanceCount = 0;
	/**
	 * Built once per instance from the shared counter; for example, the third instance created
	 * gets XMLStreamReader(2).
	 */
	private final String logId = "XMLStreamReader(" + nextInstanceCount() + ")";
	/**
	 * Synchronized on the class, so instances created on different threads never receive the same
	 * number; instanceCount++ returns the old value, so numbering starts at 0, and past
	 * Integer.MAX_VALUE the int wraps to negative numbers.
	 */
	private static synchronized int nextInstanceCount() {
		return instanceCount++;
	}
	/**
	 * The wrapped reader that every forwarding method calls; it is assigned only in the
	 * constructor.
	 */
	private XMLStreamReader spyObj = null;
}
