/*
 * Wraps another XMLStreamReader, forwards every reader call to it, and can trace each call through
 * hooks inherited from Logger. Each public method checks isLoggable() once. When it returns false,
 * the call goes straight to the wrapped reader with no extra work. When it returns true, the
 * method formats its arguments, calls enterMethodCall, delegates, formats the result and calls
 * exitMethodCall. Exceptions are handed to exitMethodCall and rethrown as the same object, so
 * callers see the results and failures the wrapped reader produced. Every trace entry carries a
 * per-instance id drawn from a shared static counter.
 */
package com.qualabex.xquery.spy.xqj;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Extending Logger supplies isLoggable, the enterMethodCall and exitMethodCall overloads,
 * eventAsString and the toString conversion overloads used by every method. Implementing
 * XMLStreamReader lets the wrapper stand wherever a reader is expected.
 */
public class SpyXMLStreamReader extends Logger implements XMLStreamReader
{
    /**
     * Shared by every instance and read or advanced only through nextInstanceCount. Each wrapper
     * in the same class loader gets a distinct number until the int wraps past its maximum and
     * turns negative.
     */
    private static int instanceCount = 0;
    /**
     * Set once when the object is built. The post-increment in nextInstanceCount hands out the
     * value before incrementing, so the first wrapper is labelled XMLStreamReader(0), the second
     * XMLStreamReader(1), and so on. The same label goes to every enterMethodCall and
     * exitMethodCall and is returned by toString().
     */
    private final String logId = "XMLStreamReader(" + nextInstanceCount() + ")";
    /**
     * Synchronized on the class, so two wrappers built on different threads cannot both read the
     * same counter value before either increments it.
     */
    private static synchronized int nextInstanceCount() {
        return instanceCount++;
    }

    /**
     * The reader that does all the real parsing; every method forwards to it. It is assigned only
     * in the constructor and never checked for null. A null here shows up as a
     * NullPointerException on the first call; in logging mode that exception is traced as an exit
     * and rethrown.
     */
    private XMLStreamReader spyObj;

    /**
     * Package-private, so only code in this package can create a wrapper. The Java rule that super
     * must come first means the logger reaches the Logger constructor before spyObj is assigned.
     */
    SpyXMLStreamReader(Logger logger, XMLStreamReader spyObj)
    {
        super(logger);
        this.spyObj = spyObj;
    }

    // public methods

    public void close() throws XMLStreamException 
    {
        // Stays null because close returns nothing, so a successful close is traced with a null
        // result string.
        String retValString = null;

        // Checked once per call. Both branches make the same delegated call; only this branch pays
        // for argument formatting and the two hook calls.
        if (this.isLoggable()) {
            try {
                // Called inside the try, so an unchecked exception from the enter hook itself is
                // caught below, traced as an exit and rethrown, and the wrapped reader is then
                // never closed.
                enterMethodCall(logId, "close()");

                spyObj.close();

                exitMethodCall(logId, "close()", retValString);
            }
            catch (XMLStreamException e) {
                // The checked XMLStreamException is traced and rethrown as the same object, so the
                // caller's message and stack trace are unchanged. Errors are not caught, so no
                // exit is traced for them.
                exitMethodCall(logId, "close()", e);			
                throw e;
            }
            catch (RuntimeException rte) {
                // Catches any unchecked exception from the delegate or from the hooks. If
                // exitMethodCall fails on the success path, its exception lands here and
                // exitMethodCall runs a second time, now with that exception.
                exitMethodCall(logId, "close()", rte);
                throw rte;
            }
        }
        else {
            // Plain path: no formatting and no hooks, only the delegated call.
            spyObj.close();
        }
    }

    /**
     * No-argument template: enterMethodCall gets only the id and the label, and the int count is
     * turned into a string through the inherited toString overload for the exit trace.
     */
    public int getAttributeCount() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getAttributeCount()");

                int retVal = spyObj.getAttributeCount();

                // The result is formatted only after the delegate returns. A delegate exception
                // therefore skips formatting and goes straight to the catch, where the exception
                // replaces the result in the exit trace.
                retValString = toString(retVal);
                exitMethodCall(logId, "getAttributeCount()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getAttributeCount()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getAttributeCount();
        }
    }

    /**
     * Single-argument template: the index is formatted and passed as one string, "index : "
     * followed by its formatted value. Formatting happens inside the try, so a failure there is
     * traced like a delegate failure and the delegate is never reached.
     */
    public String getAttributeLocalName(int index) 
    {
        String retValString = null;
        String indexString = null;

        if (this.isLoggable()) {
            try {
                indexString = toString(index);
                enterMethodCall(logId, "getAttributeLocalName(int index)",
                                "index : " + indexString );

                // The index is forwarded unchanged. Range checking is left entirely to the wrapped
                // reader, and any exception it throws for a bad index is traced and rethrown.
                String retVal = spyObj.getAttributeLocalName(index);

                retValString = toString(retVal);
                exitMethodCall(logId, "getAttributeLocalName(int index)", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getAttributeLocalName(int index)", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getAttributeLocalName(index);
        }
    }

    /**
     * Returns the very QName reference the wrapped reader gave back; only its formatted form goes
     * into the trace.
     */
    public QName getAttributeName(int index) 
    {
        String retValString = null;
        String indexString = null;

        if (this.isLoggable()) {
            try {
                indexString = toString(index);
                enterMethodCall(logId, "getAttributeName(int index)",
                                "index : " + indexString );

                QName retVal = spyObj.getAttributeName(index);

                retValString = toString(retVal);
                exitMethodCall(logId, "getAttributeName(int index)", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getAttributeName(int index)", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getAttributeName(index);
        }
    }

    /**
     * A null namespace from the delegate is returned as is, and toString receives null when the
     * exit trace is built.
     */
    public String getAttributeNamespace(int index) 
    {
        String retValString = null;
        String indexString = null;

        if (this.isLoggable()) {
            try {
                indexString = toString(index);
                enterMethodCall(logId, "getAttributeNamespace(int index)",
                                "index : " + indexString );

                String retVal = spyObj.getAttributeNamespace(index);

                retValString = toString(retVal);
                exitMethodCall(logId, "getAttributeNamespace(int index)", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getAttributeNamespace(int index)", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getAttributeNamespace(index);
        }
    }

    /**
     * Same indexed template as the other attribute getters; only the label and the delegated
     * method differ. A change to the tracing pattern has to be repeated in each copy to keep the
     * traces uniform.
     */
    public String getAttributePrefix(int index) 
    {
        String retValString = null;
        String indexString = null;

        if (this.isLoggable()) {
            try {
                indexString = toString(index);
                enterMethodCall(logId, "getAttributePrefix(int index)",
                                "index : " + indexString );

                String retVal = spyObj.getAttributePrefix(index);

                retValString = toString(retVal);
                exitMethodCall(logId, "getAttributePrefix(int index)", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getAttributePrefix(int index)", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getAttributePrefix(index);
        }
    }

    /**
     * The type string is traced and returned exactly as the wrapped reader reports it; this
     * wrapper does no lookup of its own.
     */
    public String getAttributeType(int index) 
    {
        String retValString = null;
        String indexString = null;

        if (this.isLoggable()) {
            try {
                indexString = toString(index);
                enterMethodCall(logId, "getAttributeType(int index)",
                                "index : " + indexString );

                String retVal = spyObj.getAttributeType(index);

                retValString = toString(retVal);
                exitMethodCall(logId, "getAttributeType(int index)", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getAttributeType(int index)", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getAttributeType(index);
        }
    }

    /**
     * Index-based overload. Its label carries the parameter list, which is what tells it apart in
     * the trace from the name-based getAttributeValue below.
     */
    public String getAttributeValue(int index) 
    {
        String retValString = null;
        String indexString = null;

        if (this.isLoggable()) {
            try {
                indexString = toString(index);
                enterMethodCall(logId, "getAttributeValue(int index)",
                                "index : " + indexString );

                String retVal = spyObj.getAttributeValue(index);

                retValString = toString(retVal);
                exitMethodCall(logId, "getAttributeValue(int index)", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getAttributeValue(int index)", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getAttributeValue(index);
        }
    }

    /**
     * Two-argument template: both strings are formatted before the delegate runs and go to the
     * array-taking enterMethodCall overload in parameter order. Null arguments are formatted and
     * forwarded as null.
     */
    public String getAttributeValue(String namespaceURI, String localName) 
    {
        String retValString = null;
        String namespaceURIString = null;
        String localNameString = null;

        if (this.isLoggable()) {
            try {
                namespaceURIString = toString(namespaceURI);
                localNameString = toString(localName);
                // Each array entry pairs a parameter name with its formatted value, so this call
                // traces two entries: the first begins "namespaceURI : ", the second "localName :
                // ".
                enterMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)",
                                new String[] { "namespaceURI : " + namespaceURIString,
                                               "localName : " + localNameString} );

                String retVal = spyObj.getAttributeValue(namespaceURI, localName);

                retValString = toString(retVal);
                exitMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getAttributeValue(String namespaceURI, String localName)", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getAttributeValue(namespaceURI, localName);
        }
    }

    /**
     * Traced with no arguments; the delegate's string, null included, is formatted for the exit
     * trace and returned unchanged.
     */
    public String getCharacterEncodingScheme() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                // Unlike getElementText and next, this method declares no checked exception, so
                // only unchecked failures are caught below.
                enterMethodCall(logId, "getCharacterEncodingScheme()");

                String retVal = spyObj.getCharacterEncodingScheme();

                retValString = toString(retVal);
                exitMethodCall(logId, "getCharacterEncodingScheme()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getCharacterEncodingScheme()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getCharacterEncodingScheme();
        }
    }

    /**
     * Declares XMLStreamException, so it needs a catch for that type ahead of the unchecked one.
     * The exit trace records the whole text string the delegate returned.
     */
    public String getElementText() throws XMLStreamException 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getElementText()");

                // Any reading the delegate does happens inside this single call, so the trace
                // shows one entry and one exit, however much input it consumes.
                String retVal = spyObj.getElementText();

                retValString = toString(retVal);
                exitMethodCall(logId, "getElementText()", retValString );
                return retVal;
            }
            catch (XMLStreamException e) {
                exitMethodCall(logId, "getElementText()", e);			
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getElementText()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getElementText();
        }
    }

    /**
     * Traced with no arguments; the result string from the wrapped reader, null included, is what
     * both the trace and the caller get.
     */
    public String getEncoding() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getEncoding()");

                String retVal = spyObj.getEncoding();

                retValString = toString(retVal);
                exitMethodCall(logId, "getEncoding()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getEncoding()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getEncoding();
        }
    }

    /**
     * The current event code is formatted with the plain toString overload, unlike next(), which
     * formats its event code through eventAsString.
     */
    public int getEventType() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getEventType()");

                int retVal = spyObj.getEventType();

                // Formatting uses the int overload here, so the traced value and the returned
                // value come from the same int.
                retValString = toString(retVal);
                exitMethodCall(logId, "getEventType()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getEventType()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getEventType();
        }
    }

    /**
     * The local name is traced and returned without change. Any rule about which event types allow
     * this call is enforced by the wrapped reader, and its exception passes through the catch
     * below.
     */
    public String getLocalName() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getLocalName()");

                String retVal = spyObj.getLocalName();

                retValString = toString(retVal);
                exitMethodCall(logId, "getLocalName()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getLocalName()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getLocalName();
        }
    }

    /**
     * The Location reference from the delegate is formatted for the trace and then returned
     * itself. Reading its fields later goes straight to that object and is not traced.
     */
    public Location getLocation() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getLocation()");

                Location retVal = spyObj.getLocation();

                // Formatting goes through the inherited toString chosen by overload resolution for
                // a Location argument.
                retValString = toString(retVal);
                exitMethodCall(logId, "getLocation()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getLocation()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getLocation();
        }
    }

    /**
     * Returns the delegate's QName reference itself; only its formatted form is recorded.
     */
    public QName getName() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getName()");

                QName retVal = spyObj.getName();

                retValString = toString(retVal);
                exitMethodCall(logId, "getName()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getName()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getName();
        }
    }

    /**
     * The context returned is the delegate's own object. Lookups the caller makes on it later
     * bypass this wrapper and produce no trace entries.
     */
    public NamespaceContext getNamespaceContext() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getNamespaceContext()");

                NamespaceContext retVal = spyObj.getNamespaceContext();

                // Only the formatted form of the context object is logged; the context is not
                // queried here.
                retValString = toString(retVal);
                exitMethodCall(logId, "getNamespaceContext()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getNamespaceContext()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getNamespaceContext();
        }
    }

    /**
     * The count is traced as an int result. Indexed calls that follow, such as getNamespacePrefix
     * and getNamespaceURI(int), each trace their own index separately.
     */
    public int getNamespaceCount() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getNamespaceCount()");

                int retVal = spyObj.getNamespaceCount();

                retValString = toString(retVal);
                exitMethodCall(logId, "getNamespaceCount()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getNamespaceCount()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getNamespaceCount();
        }
    }

    /**
     * The single index argument goes to the string overload of enterMethodCall, not the array one,
     * and is written "index : " followed by its value.
     */
    public String getNamespacePrefix(int index) 
    {
        String retValString = null;
        String indexString = null;

        if (this.isLoggable()) {
            try {
                indexString = toString(index);
                // Unlike the attribute getters, the argument string is built on the same line as
                // the label, but the formatted content is the same.
                enterMethodCall(logId, "getNamespacePrefix(int index)", "index : " + indexString);

                String retVal = spyObj.getNamespacePrefix(index);

                retValString = toString(retVal);
                exitMethodCall(logId, "getNamespacePrefix(int index)", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getNamespacePrefix(int index)", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getNamespacePrefix(index);
        }
    }

    /**
     * No-argument overload of getNamespaceURI. The three overloads are told apart in the trace
     * only by the parameter list written into each label.
     */
    public String getNamespaceURI() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getNamespaceURI()");

                String retVal = spyObj.getNamespaceURI();

                retValString = toString(retVal);
                exitMethodCall(logId, "getNamespaceURI()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getNamespaceURI()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getNamespaceURI();
        }
    }

    /**
     * Indexed overload. The index goes to the delegate unchanged, and the delegate alone decides
     * what an out-of-range value does.
     */
    public String getNamespaceURI(int index) 
    {
        String retValString = null;
        String indexString = null;

        if (this.isLoggable()) {
            try {
                indexString = toString(index);
                enterMethodCall(logId, "getNamespaceURI(int index)", "index : " + indexString);

                String retVal = spyObj.getNamespaceURI(index);

                retValString = toString(retVal);
                exitMethodCall(logId, "getNamespaceURI(int index)", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getNamespaceURI(int index)", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getNamespaceURI(index);
        }
    }

    /**
     * The prefix is traced under "prefix : " and forwarded as given. A null prefix reaches
     * toString and the delegate as null, and whatever the delegate throws is traced and rethrown.
     */
    public String getNamespaceURI(String prefix) 
    {
        String retValString = null;
        String prefixString = null;

        if (this.isLoggable()) {
            try {
                prefixString = toString(prefix);
                enterMethodCall(logId, "getNamespaceURI(String prefix)", "prefix : " + prefixString);

                String retVal = spyObj.getNamespaceURI(prefix);

                retValString = toString(retVal);
                exitMethodCall(logId, "getNamespaceURI(String prefix)", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getNamespaceURI(String prefix)", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getNamespaceURI(prefix);
        }
    }

    /**
     * The processing-instruction data string is formatted for the exit trace and returned as the
     * delegate gave it.
     */
    public String getPIData() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getPIData()");

                String retVal = spyObj.getPIData();

                retValString = toString(retVal);
                exitMethodCall(logId, "getPIData()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getPIData()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getPIData();
        }
    }

    /**
     * Same no-argument pattern as getPIData. A null target from the delegate is traced and
     * returned as null.
     */
    public String getPITarget() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getPITarget()");

                String retVal = spyObj.getPITarget();

                retValString = toString(retVal);
                exitMethodCall(logId, "getPITarget()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getPITarget()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getPITarget();
        }
    }

    /**
     * The prefix returned here, null or empty included, is passed through exactly; the wrapper
     * adds no defaulting.
     */
    public String getPrefix() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getPrefix()");

                String retVal = spyObj.getPrefix();

                retValString = toString(retVal);
                exitMethodCall(logId, "getPrefix()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getPrefix()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getPrefix();
        }
    }

    /**
     * Declares the unchecked IllegalArgumentException in its throws clause, so it gets its own
     * catch. That catch traces and rethrows exactly like the general one.
     */
    public Object getProperty(String name) throws IllegalArgumentException 
    {
        String retValString = null;
        String nameString = null;

        if (this.isLoggable()) {
            try {
                nameString = toString(name);
                // Only the property name is traced. The returned value may be of any type and is
                // formatted through the inherited toString for Object.
                enterMethodCall(logId, "getProperty(String name)", "name : " + nameString );

                Object retVal = spyObj.getProperty(name);

                retValString = toString(retVal);
                exitMethodCall(logId, "getProperty(String name)", retValString );
                return retVal;
            }
            catch (IllegalArgumentException e) {
                // IllegalArgumentException is a subclass of RuntimeException, so this catch must
                // stay above the general one; in the other order the code would not compile.
                exitMethodCall(logId, "getProperty(String name)", e);			
                throw e;
            }
            catch (RuntimeException rte) {
                // Reached for every other unchecked exception the delegate or the hooks throw
                // while looking up the property.
                exitMethodCall(logId, "getProperty(String name)", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getProperty(name);
        }
    }

    /**
     * The text of the current event is formatted in full for the exit trace, so long text bodies
     * become long trace entries.
     */
    public String getText() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getText()");

                String retVal = spyObj.getText();

                retValString = toString(retVal);
                exitMethodCall(logId, "getText()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getText()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getText();
        }
    }

    /**
     * The array from the delegate is returned directly, not copied. The trace holds the formatted
     * form taken just before the return.
     */
    public char[] getTextCharacters() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getTextCharacters()");

                char[] retVal = spyObj.getTextCharacters();

                // Formatting goes through the inherited toString chosen for a char array argument.
                retValString = toString(retVal);
                exitMethodCall(logId, "getTextCharacters()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getTextCharacters()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getTextCharacters();
        }
    }

    /**
     * Four-argument template: every argument, the target buffer included, is formatted and traced
     * as a four-entry array before the delegate runs.
     */
    public int getTextCharacters(int sourceStart,
                                 char[] target,
                                 int targetStart,
                                 int length) throws XMLStreamException 
    {
        String retValString = null;
        String sourceStartString = null;
        String targetString = null;
        String targetStartString = null;
        String lengthString = null;

        if (this.isLoggable()) {
            try {
                sourceStartString = toString(sourceStart);
                // The buffer is formatted here, before the delegate copies into it. The entry
                // trace therefore shows the buffer as passed in, not the characters copied.
                targetString = toString(target);
                targetStartString = toString(targetStart);
                lengthString = toString(length);
                enterMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)",
                                new String[] { "sourceStart : " + sourceStartString,
                                               "target : " + targetString,
                                               "targetStart : " + targetStartString,
                                               "length : " + lengthString} );

                // The int returned is the number of characters the delegate copied. For example, a
                // result of 5 with targetStart 10 means the caller should read target[10] through
                // target[14].
                int retVal = spyObj.getTextCharacters(sourceStart, target, targetStart, length);

                retValString = toString(retVal);
                // Only the count is traced on exit; the filled buffer is not formatted again after
                // the copy.
                exitMethodCall(logId, "getTextCharacters(int sourceStart, char[] target, int targetStart, int length)", retValString );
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
        else {
            // Without logging, the caller's buffer goes straight to the delegate, which is the
            // only code that writes into it.
            return spyObj.getTextCharacters(sourceStart, target, targetStart, length);
        }
    }

    /**
     * Paired with getTextStart and the no-argument getTextCharacters to describe a slice of the
     * shared array. Each of the three is traced as its own call.
     */
    public int getTextLength() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getTextLength()");

                int retVal = spyObj.getTextLength();

                retValString = toString(retVal);
                exitMethodCall(logId, "getTextLength()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getTextLength()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getTextLength();
        }
    }

    /**
     * The start offset is traced as an int. Used with getTextLength, it marks where the current
     * text begins in the array from getTextCharacters().
     */
    public int getTextStart() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getTextStart()");

                int retVal = spyObj.getTextStart();

                retValString = toString(retVal);
                exitMethodCall(logId, "getTextStart()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getTextStart()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getTextStart();
        }
    }

    /**
     * Traced with no arguments. The version string, null included, is formatted and returned
     * exactly as the delegate reports it.
     */
    public String getVersion() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getVersion()");

                String retVal = spyObj.getVersion();

                retValString = toString(retVal);
                exitMethodCall(logId, "getVersion()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getVersion()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getVersion();
        }
    }

    /**
     * One of several boolean queries sharing the no-argument template; the boolean goes through
     * the inherited toString overload for the exit trace.
     */
    public boolean hasName() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "hasName()");

                boolean retVal = spyObj.hasName();

                retValString = toString(retVal);
                exitMethodCall(logId, "hasName()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "hasName()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.hasName();
        }
    }

    /**
     * Declares XMLStreamException, so unlike the other boolean queries it has the extra checked
     * catch before the unchecked one.
     */
    public boolean hasNext() throws XMLStreamException
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "hasNext()");

                // A caller looping on hasNext and next produces an enter and exit pair for each of
                // these calls, so traces grow with the number of events read.
                boolean retVal = spyObj.hasNext();

                retValString = toString(retVal);
                exitMethodCall(logId, "hasNext()", retValString );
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
        else {
            return spyObj.hasNext();
        }
    }

    /**
     * Same boolean pattern as hasName; the wrapper adds no logic beyond tracing.
     */
    public boolean hasText() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "hasText()");

                boolean retVal = spyObj.hasText();

                retValString = toString(retVal);
                exitMethodCall(logId, "hasText()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "hasText()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.hasText();
        }
    }

    /**
     * Indexed boolean query. The index is formatted and traced before the delegate runs, and the
     * delegate alone checks it.
     */
    public boolean isAttributeSpecified(int index) 
    {
        String retValString = null;
        String indexString = null;

        if (this.isLoggable()) {
            try {
                indexString = toString(index);
                enterMethodCall(logId, "isAttributeSpecified(int index)",
                                "index : " + indexString );

                boolean retVal = spyObj.isAttributeSpecified(index);

                retValString = toString(retVal);
                exitMethodCall(logId, "isAttributeSpecified(int index)", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "isAttributeSpecified(int index)", rte);
                throw rte;
            }
        }
        else {
            return spyObj.isAttributeSpecified(index);
        }
    }

    /**
     * Boolean event check forwarded unchanged; only its result is traced.
     */
    public boolean isCharacters() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "isCharacters()");

                boolean retVal = spyObj.isCharacters();

                retValString = toString(retVal);
                exitMethodCall(logId, "isCharacters()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "isCharacters()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.isCharacters();
        }
    }

    /**
     * Same template as isStartElement; the delegate's answer is returned as is.
     */
    public boolean isEndElement() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "isEndElement()");

                boolean retVal = spyObj.isEndElement();

                retValString = toString(retVal);
                exitMethodCall(logId, "isEndElement()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "isEndElement()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.isEndElement();
        }
    }

    /**
     * Traces the delegate's standalone flag. Its companion standaloneSet, further down, is traced
     * separately.
     */
    public boolean isStandalone() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "isStandalone()");

                boolean retVal = spyObj.isStandalone();

                retValString = toString(retVal);
                exitMethodCall(logId, "isStandalone()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "isStandalone()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.isStandalone();
        }
    }

    /**
     * Boolean event check; the result is traced and returned without change.
     */
    public boolean isStartElement() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "isStartElement()");

                boolean retVal = spyObj.isStartElement();

                retValString = toString(retVal);
                exitMethodCall(logId, "isStartElement()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "isStartElement()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.isStartElement();
        }
    }

    /**
     * Same boolean template. Whether whitespace-only text counts is decided by the wrapped reader.
     */
    public boolean isWhiteSpace() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "isWhiteSpace()");

                boolean retVal = spyObj.isWhiteSpace();

                retValString = toString(retVal);
                exitMethodCall(logId, "isWhiteSpace()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "isWhiteSpace()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.isWhiteSpace();
        }
    }

    /**
     * Advances the wrapped reader. This is the one method whose result is formatted through
     * eventAsString, so its exit trace shows the event code in that form.
     */
    public int next() throws XMLStreamException 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "next()");

                int retVal = spyObj.next();

                // eventAsString replaces the toString used by getEventType() and nextTag() for the
                // same kind of int. Traces of next() and nextTag() can therefore show the same
                // event code in different forms.
                retValString = eventAsString(retVal);
                exitMethodCall(logId, "next()", retValString );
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
        else {
            return spyObj.next();
        }
    }

    /**
     * Advances the wrapped reader like next(), but formats its int result with toString rather
     * than eventAsString.
     */
    public int nextTag() throws XMLStreamException 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "nextTag()");

                int retVal = spyObj.nextTag();

                retValString = toString(retVal);
                exitMethodCall(logId, "nextTag()", retValString );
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
        else {
            return spyObj.nextTag();
        }
    }

    /**
     * Three-argument void call: type, namespaceURI and localName are traced as a three-entry
     * array, with the type as a plain int. A passing check exits with a null result; a failed
     * check arrives as XMLStreamException through the first catch.
     */
    public void require(int type, String namespaceURI, String localName) throws XMLStreamException 
    {
        String retValString = null;
        String typeString = null;
        String namespaceURIString = null;
        String localNameString = null;

        if (this.isLoggable()) {
            try {
                typeString = toString(type);
                namespaceURIString = toString(namespaceURI);
                localNameString = toString(localName);
                enterMethodCall(logId, "require(int type, String namespaceURI, String localName)",
                                new String[] { "type : " + typeString,
                                               "namespaceURI : " + namespaceURIString,
                                               "localName : " + localNameString} );

                // Has no return value, so the enter trace holds everything known about the check.
                spyObj.require(type, namespaceURI, localName);

                // retValString was never assigned in this method, so a successful check is always
                // traced with null.
                exitMethodCall(logId, "require(int type, String namespaceURI, String localName)", retValString );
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
        else {
            spyObj.require(type, namespaceURI, localName);
        }
    }

    /**
     * Reports the delegate's answer for whether a standalone declaration was present, traced as a
     * boolean.
     */
    public boolean standaloneSet() 
    {
        String retValString = null;

        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "standaloneSet()");

                boolean retVal = spyObj.standaloneSet();

                retValString = toString(retVal);
                exitMethodCall(logId, "standaloneSet()", retValString );
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "standaloneSet()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.standaloneSet();
        }
    }

    // Object methods

    public final String toString() 
    {
        // Final, so subclasses cannot change it. It returns only the id, for example
        // XMLStreamReader(0) for the first wrapper, and never describes or calls the wrapped
        // reader.
        return logId;
    }

}
