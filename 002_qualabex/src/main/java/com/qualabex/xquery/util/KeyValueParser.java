package com.qualabex.xquery.util;

import com.qualabex.xquery.XQXMLMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A general purpose Key-Value pair parser with support for multi-values, escape characters
 * and case-insensitive key lookup.
 * Keys and values can be of any kind, however, if they contain characters with a special
 * meaning these characters have to be escaped.
 * Nearly every character can be used as a special character, decision which character has
 * which meaning has to be implemented in a subclass of the {@link KeyValueParser.Control} class.
 */
public class KeyValueParser
{
    /**
     * Concrete subclass of {@link KeyValueParser.Control} providing the default configuration for
     * a Key-Value pair, which uses the ';' and the ',' as pair and value delimiter, the '{'
     * and '}' as the open and the close character to embrace an array element and the '\'
     * as the escape character. This DefaultControl does not provide any multi-value keys.
     */
    public static class DefaultControl
        extends Control
    {
        /**
         * Constructor, which sets the above configuration. Constant values are used,
         * not a user defined configuration.
         * 
         * @param caseSensitive if 'false' the retrieval of the key-value pair is
         *        case-insensitive (all keys are transformed to lowercase before the put operation)
         */
        public DefaultControl(boolean caseSensitive)
        {
            // Arguments follow the six-argument Control constructor: pair delimiter ';', value
            // delimiter ',', escape '\', open '{', close '}'.
            super(';', ',', '\\', '{', '}', caseSensitive);
        }
        
        /**
         * Validates a key-value pair. The DefaultControl check if more than one value exists
         * for a key. In this case an exception is thrown, because the key is not configured
         * as a multi-value key.
         * 
         * @param key the parsed key
         * @param values the parsed values springing from the key
         * @throws XQueryException in case of invalid key-value pairs
         */
        public void validate(String key, String[] values)
            throws XQueryException
        {
            // A single value passes, including the empty string from "k=". Any second value fails
            // with KVP001, because no key is multi-valued here.
            if (values != null && values.length > 1)
                throw new XQueryException("KVP001", XQXMLMessage.Messages, new Object[] {key});
        }

        /**
         * The DefaultControl has no multi-value keys.
         */
        public boolean isMultiValueKey(String key)
        {
            return false;
        }
    }
    
    /**
     * Concrete subclass of {@link KeyValueParser.Control} providing the default configuration
     * for a Key-Value pair and additional a list of multivalue keys.
     * 
     * @see DefaultControl
     */
    public static class MultiValueControl
        extends DefaultControl
    {
        /**
         * holds all multi-value keys
         */
        private HashSet _multiValueKeys = new HashSet();

        /**
         * Constructor. Sets the delimiters, escape characters, multi-value keys etc.
         * 
         * @param multiValueKeys an array of multi-value keys
         * @param caseSensitive if 'false' the retrieval of the key-value pair is
         *        case-insensitive (all keys are transformed to lowercase before the put operation)
         */
        public MultiValueControl(String[] multiValueKeys, boolean caseSensitive)
        {
            super(caseSensitive);
            
            assert multiValueKeys != null;
            
            // Keys are stored lower-cased, and isMultiValueKey lower-cases its argument, so
            // membership ignores case even when the control is case-sensitive.
            for (int i = 0; i < multiValueKeys.length; i++)
                _multiValueKeys.add(multiValueKeys[i].toLowerCase());
        }

        /**
         * Validates a key-value pair. The MultiValueControl check if more than one value exists
         * for a key and the key is not configured as a multi-value key. In this case an
         * exception is thrown.
         * 
         * @param key the parsed key
         * @param values the parsed values springing from the key
         * @throws XQueryException in case of invalid key-value pairs
         */
        public void validate(String key, String[] values)
            throws XQueryException
        {
            // Keys listed as multi-value may carry any number of values; every other key is
            // limited to one.
            if (isMultiValueKey(key) == false && values != null && values.length > 1)
                throw new XQueryException("KVP001", XQXMLMessage.Messages, new Object[] {key});
        }

        /**
         * Returns 'true' if the key was configured as a multi-value key.
         */
        public boolean isMultiValueKey(String key)
        {
            return (_multiValueKeys.contains(key.toLowerCase())) ? true : false;
        }
    }

    /**
     * Constructor. Parses the given key-value string.
     * 
     * @param buffer th string containing the key-value paris
     * @param control the {@link KeyValueParser.Control} object holding the configuration
     *        of the special characters
     * @param allowedKeys not used
     * @param multiValueKeys not used
     */
    public KeyValueParser(String buffer, Control control, String[] allowedKeys, String[] multiValueKeys)
        throws XQueryException
    {
        assert buffer != null;
        assert control != null;
        
        _parser = new Parser(buffer);
        // _control has to be set before parse() runs, since the Parser reads it for every
        // character and for validation.
        _control = control;
        
        // Parsing is eager: syntax and validation errors surface from this constructor as
        // XQueryException, and the map is complete once it returns.
        _parser.parse();
        
        // Only _values is used after parsing, so the parser is dropped.
        _parser = null;
    }
    
    /**
     * Constructor. Parses the given key-value string.
     * 
     * @param buffer th string containing the key-value paris
     * @param control the {@link KeyValueParser.Control} object holding the configuration
     *        of the special characters
     */
    public KeyValueParser(String buffer, Control control)
        throws XQueryException
    {
        this(buffer, control, null, null);
    }
    
    /**
     * Constructor. Parses the serialized values of a single key.
     * 
     * @param key the key of the key-value pair
     * @param values a string containing the serialized values of the pair
     * @param control the {@link KeyValueParser.Control} object holding the configuration
     *        of the special characters
     */
    private KeyValueParser(String key, String values, Control control)
        throws XQueryException
    {
        assert key != null;
        assert values != null;
        assert control != null;
        
        _parser = new Parser(values);
        _control = control;
        
        // The whole string is read as the value part of one pair, without a "key=" prefix. Parsing
        // stops after the first pair delimiter outside braces, and anything after it is ignored.
        String[] result = _parser.parseValue(key);
        
        // Stored under the same case rule as normal parsing, so the lookup in the static
        // parseValue finds it.
        putValue(key, result);
        
        _parser = null;
    }
    
    /**
     * Parses a single key-value string into an array of strings.
     * 
     * @param key the key of the key-value pair
     * @param values a string containing the serialized values of the pairs
     * @param control the {@link KeyValueParser.Control} object holding the configuration
     *        of the special characters
     * @return an array of string containing the parsed values
     */
    public static String[] parseValue(String key, String values, Control control)
        throws XQueryException
    {
        assert key != null;
        assert values != null;
        assert control != null;
        
        // With a MultiValueControl listing "k", the values "{a},{b}" give ["a","b"], while "a,b"
        // gives the single value "a,b".
        KeyValueParser valueParser = new KeyValueParser(key, values, control);
        
        return valueParser.getValueArray(key);
    }
    
    /**
     * Returns 'true' if the key-value pair exists.
     */
    public boolean containsKey(String key)
    {
        return (getValue(key) == null) ? false : true;
    }
    
    /**
     * Returns the value(s) of the key-value pair as an array.
     */
    public String[] getValueArray(String key)
    {
        return getValue(key);
    }
    
    /**
     * Returns the value(s) of the key-value pair as a string. Multiple values
     * are put into array brackets.
     */
    public String getValueAsString(String key)
    {
        String[] value = getValue(key);
        
        if (value == null)
            return null;
        
        if (value.length == 1)
        {
            // A multi-value key keeps its braces even with one value, so the string still reads as
            // a list.
            if (_control.isMultiValueKey(key))
                return "{" + value[0] + "}";
            else
                return value[0];
        }
        
        // Two or more values become "{a},{b}" with fixed brace and comma characters, whatever the
        // control configures, and values are not escaped.
        String reConstructed = "";
        
        for (int i = 0; i < value.length; i++)
        {
            if (i > 0)
                reConstructed += ',';
            
            reConstructed += "{" + value[i] + "}";
        }
        
        return reConstructed;
    }
    
    /**
     * Returns 'true' if the key-value pair is a multi-value pair.
     */
    public boolean isMultiValue(String key)
    {
        String[] value = getValue(key);
        
        if (value == null)
            return false;
        
        // Counts stored values only, so a configured multi-value key that holds one value returns
        // false.
        if (value.length > 1)
            return true;
        else
            return false;
    }
    
    /**
     * Returns 'true' if the key is multi-value key.
     */
    public boolean isMultiValueKey(String key)
    {
        return _control.isMultiValueKey(key);
    }
    
    /**
     * Returns the value of a key-value pair. If more than one value exists for a key,
     * the method throws an {@link IllegalArgumentException}.
     * 
     * @param key the key of the actual key-value pair
     */
    public String get(String key)
    {
        String[] value = getValue(key);
        
        if (value == null)
            return null;
        
        if (value.length == 1)
            return value[0]; 
        
        assert value.length > 0;
        
        // Parsing never stores an empty array, so reaching this point means two or more values;
        // use getValueArray for those keys.
        throw new IllegalArgumentException();
    }
    
    /**
     * Returns the list of all keys of the parsed key-value pair list. 
     */
    public Iterator keys()
    {
        // Iteration follows first insertion order; with a case-insensitive control the keys come
        // back lower-cased.
        return _values.keySet().iterator();
    }
    
    /**
     * Returns the number of the keys of the parsed key-value pair list. 
     */
    public int size()
    {
        return _values.size();
    }
    
    /**
     * Returns a string where all keys and values are serialized using the relevant control
     * characters. keys and values are not escaped during this step.
     */
    public String toString()
    {
        FastStringBuffer buffer = new FastStringBuffer();
        
        Iterator iterator = _values.keySet().iterator();
        
        int i = 0;
        
        while (iterator.hasNext())
        {
            if (i > 0)
                buffer.append(_control._pairDelimiter);
            
            String key = (String)iterator.next();
            
            buffer.append(key);
            buffer.append('=');
            
            String[] values = (String[])_values.get(key);
            
            // Parsing always yields at least one value per key, so these hold for any parsed
            // input.
            assert values != null;
            assert values.length > 0;
            
            for (int j = 0; j < values.length; j++)
            {
                if (j > 0)
                    buffer.append(_control._valueDelimiter);
                
                // Every value is wrapped, single ones too; e.g. a=1;b={x},{y} serializes as
                // "a={1};b={x},{y}".
                buffer.append(_control._open);
                buffer.append(values[j]);
                buffer.append(_control._close);
            }
            
            i++;
        }
        
        return buffer.toString();
    }
    
    /**
     * Responsible for the put operation.
     */
    private void putValue(String key, String[] value)
    {
        // Lower-casing here and in getValue must match, or case-insensitive lookups miss. A
        // duplicate key overwrites the earlier value, so the last value wins while the key keeps
        // its first position.
        if (_control.isCaseSensitive())
            _values.put(key, value);
        else
            _values.put(key.toLowerCase(), value);
    }
    
    /**
     * Responsible for the getValue operation.
     */
    private String[] getValue(String key)
    {
        if (_control.isCaseSensitive())
            return (String[])_values.get(key);
        else
            return (String[])_values.get(key.toLowerCase());
    }
    
    /**
     * A single-use cursor over one buffer; it reads the enclosing parser's _control and stores
     * pairs through putValue.
     */
    private class Parser
    {
        protected String _buffer = null;
        
        private int    _pos      = 0;
        /**
         * Brace depth inside a bracketed element; parseArrayElement leaves it at -1 only when the
         * matching close character was found.
         */
        private int    _level;
        
        Parser(String buffer)
        {
            _buffer = buffer;
        }
        
        private void parse()
            throws XQueryException
        {
            // An empty buffer yields no pairs, whereas "k=" yields key k with one empty value.
            if (_buffer == null || _buffer.length() == 0)
                return;
            
            // Each pass reads one key=value pair. A trailing pair delimiter simply ends the loop,
            // so "a=1;" gives one pair.
            do
            {
                String name = parseKey();
                
                assert _buffer.charAt(_pos) == '=';
                
                // Skip the '=' that parseKey stopped on.
                _pos++;
                
                String[] value = parseValue(name);
                
                KeyValueParser.this.putValue(name, value);
            }
            while (_pos < _buffer.length());
        }
        
        private String parseKey()
            throws XQueryException
        {
            // A key runs up to the first '=' and may be empty. Braces and the escape character are
            // taken literally, but a pair or value delimiter fails with KVP003, and reaching the
            // end without '=' fails with KVP004.
            int begin = _pos;
            
            while (_pos < _buffer.length())
            {
                char c = _buffer.charAt(_pos);
                
                if (_control.isValidKeyCharacter(c) == false)
                    throw new XQueryException("KVP003", XQXMLMessage.Messages, new Object[] {String.valueOf(c), _buffer.substring(begin, _pos)});
                
                if (_control.isEqualCharacter(c))
                    return _buffer.substring(begin, _pos);
                
                _pos++;
            }
            
            throw new XQueryException("KVP004", XQXMLMessage.Messages, new Object[] {_buffer.substring(begin, _pos)});
        }
        
        private String[] parseValue(String key)
            throws XQueryException
        {
            // The value is empty at end of input, e.g. "k=" gives [""].
            if (_pos == _buffer.length())
            {
                String[] values = new String[] {""};
                
                _control.validate(key, values);
                
                return values;
            }
            
            char c = _buffer.charAt(_pos);
            
            // A value that does not start with the open character is one raw value up to the next
            // unescaped pair delimiter. Braces and commas inside it stay literal, so "k=a,b"
            // yields the single value "a,b".
            if (_control.isOpen(c) == false)
            {
                String[] values = new String[] {parseArrayElement(true)};
                
                _control.validate(key, values);
                
                return values;
            }
            
            // Otherwise the value is a list of bracketed elements separated by the value
            // delimiter, e.g. "{a},{b}".
            ArrayList list = new ArrayList();
            
            String[] stringArray = new String[0];
            
            while (_pos < _buffer.length())
            {
                c = _buffer.charAt(_pos);
                
                if (_control.isOpen(c))
                {
                    // Step past the open character, so parseArrayElement starts inside the
                    // element.
                    _pos++;
                    
                    list.add(parseArrayElement(false));
                    
                    // Input ended before the matching close character, e.g. "k={a", which fails
                    // with KVP008.
                    if (_level != -1)
                        throw new XQueryException("KVP008", XQXMLMessage.Messages, new Object[] {key});
                }
                else if (_control.isValueDelimiter(c))
                {
                    // characters for multi-value iterator
                    _pos++;
                    
                    // A value delimiter with nothing after it, e.g. "k={a},", fails with KVP006.
                    if (_pos == _buffer.length())
                    {
                        throw new XQueryException("KVP006");
                    }
                    
                    if (_control.isPairDelimiter(_buffer.charAt(_pos)))
                        throw new XQueryException("KVP005", XQXMLMessage.Messages, new Object[] {String.valueOf(_control._pairDelimiter)});
                }
                else if (_control.isPairDelimiter(c))
                {
                    // The list ends at the pair delimiter, which is consumed so that the next key
                    // starts at _pos.
                    _pos++;
                    
                    String[] values = (String[])list.toArray(stringArray);
                    
                    _control.validate(key, values);
                    
                    return values;
                }
                else
                {
                    // Anything else between elements fails with KVP005, including the space in
                    // "{a}, {b}".
                    throw new XQueryException("KVP005", XQXMLMessage.Messages, new Object[] {String.valueOf(c)});
                }
            }
            
            // End of input also ends the list.
            String[] values = (String[])list.toArray(stringArray);
            
            _control.validate(key, values);
            
            return values;
        }
        
        private String parseArrayElement(boolean single)
            throws XQueryException
        {
            // Depth restarts for each element; parseValue reads the final depth after return.
            _level = 0;
            
            FastStringBuffer current = new FastStringBuffer();
            
            while (_pos < _buffer.length())
            {
                char c = _buffer.charAt(_pos);
                
                if (_control.isOpen(c))
                {
                    // Nested open and close characters are counted and kept, so "{a{b}c}" yields
                    // "a{b}c".
                    if (single == false)
                        _level++;
                    
                    current.append(c);
                    
                    _pos++;
                }
                else if (_control.isClose(c))
                {
                    if (single == false)
                    {
                        _level--;
                        
                        // The unmatched close character ends the element and is not part of it.
                        if (_level < 0)
                        {
                            _pos++;
                            
                            return current.toString();
                        }
                    }
                    
                    current.append(c);
                    
                    _pos++;
                }
                else if (_control.isPairDelimiter(c))
                {
                    // Inside a bracketed element a pair delimiter is data, so "{a;b}" yields
                    // "a;b".
                    if (single)
                    {
                        _pos++;
                        
                        return current.toString();
                    }
                    
                    current.append(c);
                    
                    _pos++;
                }
                else if (_control.isEscape(c))
                {
                    // parseEscape leaves _pos on the escaped character, and this step moves past
                    // it. The escaped character is taken literally and never changes the depth,
                    // e.g. "a\;b" yields "a;b".
                    current.append(parseEscape());
                    
                    _pos++;
                }
                else
                {
                    current.append(c);
                    
                    _pos++;
                }
            }
            
            // For a single value, end of input is the normal end. For a bracketed one, _level
            // stays at 0 or more, and parseValue reports KVP008.
            return current.toString();
        }
        
        private char parseEscape()
            throws XQueryException
        {
            _pos++;
            
            // An escape as the last character fails with KVP007.
            if (_pos == _buffer.length())
                throw new XQueryException("KVP007", XQXMLMessage.Messages);
            
            return _buffer.charAt(_pos);
        }
    }

    /**<pre>
        
        Control characters must be configured in an inherit class,
        so clients can choose them as they need. A configuration example for a key-value pair with
        the pair delimiter ';', the value delimiter ',', the escape character '\', the open character
        for embracing an array element with '{' and the close character for embracing the same array
        element with '}' looks like:
        <code>{key}{=}{value1}{,}{value2}{;}{next key}{=}...</code>
        The resulting control object shown in tables:
        <table border="1">
            <tr><td>pair delimiter:</td><td>';'</td></tr>
            <tr><td>value delimiter:</td><td>','</td></tr>
            <tr><td>escape character:</td><td>'\'</td></tr>
            <tr><td>open character:</td><td>'{'</td></tr>
            <tr><td>close character:</td><td>'}'</td></tr>
        </table>
        </pre>
     */
    public abstract static class Control
    {
        private final char    _pairDelimiter;
        private final char    _valueDelimiter;
        private final char    _escape;
        private final char    _open;
        private final char    _close;
        private final boolean _caseSensitive;
        
        /**
         * Constructor for key-value pair parsing without mult-value.
         * Sets the delimiters, escape characters etc.
         * 
         * @param pairDelimiter delimiter between two key-value pairs
         * @param escape character used to escape another character
         * @param open a start point for an array value
         * @param close an end point for an array value
         * @param caseSensitive if 'false' the retrieval of the key-value pair is
         *        case-insensitive (all keys are transformed to lowercase before the put operation)
         */
        public Control(char pairDelimiter, char escape, char open, char close, boolean caseSensitive)
        {
            // The value delimiter becomes the NUL character, so only NUL separates values and NUL
            // is rejected in keys.
            this(pairDelimiter, '\0', escape, open, close, caseSensitive);
        }
        
        /**
         * Constructor for key-value pair parsing with mult-value.
         * Sets the delimiters, escape characters etc.
         * 
         * @param pairDelimiter delimiter between two key-value pairs
         * @param valueDelimiter delimiter between two values
         * @param escape character used to escape another character
         * @param open a start point for an array value
         * @param close an end point for an array value
         * @param caseSensitive if 'false' the retrieval of the key-value pair is
         *        case-insensitive (all keys are transformed to lowercase before the put operation)
         */
        public Control(char pairDelimiter, char valueDelimiter, char escape, char open, char close, boolean caseSensitive)
        {
            _pairDelimiter  = pairDelimiter;
            _valueDelimiter = valueDelimiter;
            _escape         = escape;
            _open           = open;
            _close          = close;
            _caseSensitive  = caseSensitive;
        }
        
        /**
         * Returns 'true' if the given character is an one of the
         * standard symbols of the Control.
         */
        boolean isSymbol(char c)
        {
            if (c == _pairDelimiter || c == _valueDelimiter || c == _escape || c == _open || c == _close)
                return true;
            
            return false;
        }
        
        /**
         * Returns 'true' if the given character marks
         * the start of an array elememt.
         */
        boolean isOpen(char c)
        {
            return (c == _open) ? true : false;
        }
        
        /**
         * Returns 'true' if the given character marks
         * the end of an array elememt.
         */
        boolean isClose(char c)
        {
            return (c == _close) ? true : false;
        }
        
        /**
         * Returns 'true' if the given character marks
         * the start of a new value in a multi-value element.
         */
        boolean isValueDelimiter(char c)
        {
            return (c == _valueDelimiter) ? true : false;
        }
        
        /**
         * Returns 'true' if the given character marks
         * the start of a new pair in a key-value.
         */
        boolean isPairDelimiter(char c)
        {
            return (c == _pairDelimiter) ? true : false;
        }
        
        /**
         * Returns 'true' if the given character is the
         * escape character.
         */
        boolean isEscape(char c)
        {
            return (c == _escape) ?  true : false;
        }
        
        /**
         * Returns 'true' if the key-value pair is case-sensitive.
         */
        boolean isCaseSensitive()
        {
            return _caseSensitive;
        }
        
        /**
         * Returns 'true' if it is allowed to use the given character
         * within a key.
         */
        boolean isValidKeyCharacter(char c)
        {
            // '=' passes this check and is then recognized by parseKey as the end of the key.
            return (c != _pairDelimiter && c != _valueDelimiter) ?  true : false;
        }
        
        /**
         * Returns 'true' if the given character marks
         * the start of the value of a key-value pair.
         */
        boolean isEqualCharacter(char c)
        {
            // Fixed to '='; the constructors cannot configure it.
            return (c == '=') ?  true : false;
        }
        
        /**
         * Will be called during parsing to check a key-value pair.
         * 
         * @param key the parsed key
         * @param values the parsed values springing from the key
         * @throws XQueryException in case of invalid key-value pairs
         */
        public abstract void validate(String key, String[] values)
            throws XQueryException;
        
        /**
         * Returns true if a the key is specified as a multi-value key.
         */
        public abstract boolean isMultiValueKey(String key);
    }

    /**
     * holds all keys and values of the parsed key-value string
     */
    private final Map    _values;
    private Control      _control;
    private Parser       _parser;
    
    /**
     * Controls hold only final fields, so these two instances are shared by every parser that uses
     * them.
     */
    public final static DefaultControl DEFAULT_CONTROL                = new DefaultControl(false);
    public final static DefaultControl DEFAULT_CONTROL_CASESENSITIVE  = new DefaultControl(true);
    
    {
        // LinkedHashMap keeps first-insertion order, which keys() and toString() follow.
        _values = new LinkedHashMap();
    }
}
