package com.qualabex.xquery.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class is responsible for reading and handling
 * error and warning messages.
 */
public class Message
{
    static
    {
        // One synchronized map is shared by all instances and keyed by resource path, so each
        // message file is read once after a successful load.
        propertiesCache = Collections.synchronizedMap(new HashMap());
    }
    
    private static final String NoFilePrefix  = "Can not locate message file (";
    private static final String NoFileSuffix  = ") - ";
    private static final String NoMessage     = "Can not retrieve message for code ";
    private static Map          propertiesCache;
    
    public static final String  DefaultMessagePrefix = "[DataFlux][XQuery]";
    
    /**
     * Returns the minimal number of modifications a string must
     * undergo to transform it into another string.
     */
    public static int calcLevenshteinDistance(String s1, String s2)
    {
        char[] s = s1.toCharArray();
        char[] t = s2.toCharArray();
        
        int m = s.length;
        int n = t.length;
      
        // Case-insensitive edit distance with an (m+1) by (n+1) table. Insertions, deletions and
        // substitutions each cost 1 and a transposition counts as two, e.g. "Cat" to "cart" is 1
        // and "ab" to "ba" is 2.
        int[][] d = new int[m + 1][n + 1];
      
        /* Init matrix */
        for (int i = 0; i <= m; i++)
            d[i][0] = i;
        
        for (int j = 0; j <= n; j++)
            d[0][j] = j;
        
        /* Determine cost */
        for (int i = 1; i <= m; i++)
            for (int j = 1; j <= n; j++)
            {
                // Substitution is free when the characters match ignoring case.
                int k = d[i-1][j-1] + (Character.toLowerCase(s[i-1])==Character.toLowerCase(t[j-1]) ? 0 : 1);
                
                // Deletion from s1.
                if (d[i-1][j] + 1    < k) k = d[i-1][j] + 1;
                // Insertion into s1.
                if (d[i][j-1] + 1    < k) k = d[i][j-1] + 1;
                
                d[i][j] = k;    
            }
        
        return d[m][n]; 
    }
    
    /**
     * Helper interface to create a string of an object.
     */
    public interface ObjectToString
    {
        String toString(Object object);
    }
    
    /**
     * Returns the best match of a object within a collection based on the
     * Levenshtein distance.
     * 
     * @param name the name of the object to check for
     * @param alternatives a collection of object with a similiar name
     * @param maxEditDistance the maximal Levenshtein distance
     * @param callback a callback method for returning string value of the objects
     * @return the object with the best string distance, or null if the best match is higher
     *         than the maximal string distance
     */
    public static Object getBestMatch(String name, Collection alternatives, int maxEditDistance, ObjectToString callback)
    {
        // Ties keep the first element in iteration order.
        int    distance = Integer.MAX_VALUE;
        Object best     = null;
        
        for (Iterator iter = alternatives.iterator(); iter.hasNext();)
        {
            Object o = iter.next();
            
            int dist = calcLevenshteinDistance(name, callback.toString(o));
            
            if (dist < distance)
            {
                distance = dist;
                best     = o;
            }
        }
        
        // The limit is exclusive: with maxEditDistance 3, a distance of 2 matches and 3 does not.
        // An empty collection always gives null.
        if (distance < maxEditDistance)
            return best;
        else
            return null;
    }
    
    /**
     * Returns the best match of a object within a collection based on the
     * Levenshtein distance.
     * @see java.lang.Object#toString
     */
    public static Object getBestMatch(String name, Collection alternatives, int maxEditDistance)
    {
        return getBestMatch(name, alternatives, maxEditDistance, new ObjectToString()
        {
            public String toString(Object object)
            {
                // Elements must not be null.
                return object.toString();
            }
        });
    }
    
    private String              messagePrefix  = DefaultMessagePrefix;
    private String              defaultMessage = NoMessage;
    private Properties          properties;
    
    /**
     * Constructor. Loads properties for an object using its package and
     * the given resource name to the resource file.
     * 
     * @param object an object to its package for loading the message file
     * @param resourceFileName the name of the message properties file
     */
    public Message(Object object, String resourceFileName)
    {
        this(object.getClass(), resourceFileName);
    }
    
    /**
     * Constructor. Loads properties for a class using its package and
     * the given resource name to the resource file.
     * 
     * @param clazz a class to its package for loading the message file
     * @param resourceFileName the name of the message properties file
     */
    public Message(Class clazz, String resourceFileName)
    {
        this(clazz.getPackage(), resourceFileName);
    }
    
    /**
     * Constructor. Loads properties for a class using the given package
     * and resource name to the resource file.
     * 
     * @param classPackage the package for loading the message file
     * @param resourceFileName the name of the message properties file
     */
    public Message(Package classPackage, String resourceFileName)
    {
        assert classPackage != null;
        assert resourceFileName != null;
        
        // Package dots become slashes, e.g. package a.b with file m.properties gives
        // "a/b/m.properties".
        loadResourceProperties(classPackage.getName().replace('.', '/') + '/' + resourceFileName);
    }
    
    /**
     * Constructor. Loads properties for a class using the given
     * resource name to the resource file.
     * 
     * @param resourceName the name of the message properties file including the package path
     */
    public Message(String resourceName)
    {
        assert resourceName != null;
        
        loadResourceProperties(resourceName);
    }
    
    /**
     * Constructor. A given properties file is right after set to
     * the internal properties member.
     * 
     * @param properties a valid properties object
     */
    public Message(Properties properties)
    {
        // May be null, in which case every lookup falls back to the default message.
        this.properties = properties;
    }
    
    /**
     * Sets the default message prefix like "[QualaBex][XQuery]".
     * 
     * @param messagePrefix the prefix string to put in front of every error message. 
     */
    public void setMessagePrefix(String messagePrefix)
    {
        this.messagePrefix = messagePrefix;
    }
    
    /**
     * Returns a error or warning message for a given key serialized
     * with arguments, if given.
     * 
     * @param key the key as is defined in the properties file
     * @return the message for the key if the key exists, NoMessage otherwise.
     */
    public String getMessage(String key)
    {
        String value = null;
        
        if (properties != null)
            value = (String)properties.get(key);
        
        // A missing key gives "Can not retrieve message for code " plus the key; after a failed
        // load, the file-not-found text plus the key is used instead.
        if (value == null)
            value = defaultMessage + key;
        
        // A null prefix is omitted.
        if (messagePrefix != null)
            value = messagePrefix + value;
        
        return value;
    }
    
    /**
     * Returns a error or warning message for a given key serialized
     * with the given argument.
     * 
     * @param key the key as is defined in the properties file
     * @param arg the argument to be serialized in the message
     * @return the message for the key if the key exists, NoMessage otherwise.
     */
    public String getMessage(String key, String arg)
    {
        Object[] args = new Object[1];
        args[0] = arg;
        
        return getMessage(key, args);
    }
    
    /**
     * Returns a error or warning message for a given key serialized
     * with the given arguments.
     * 
     * @param key the key as is defined in the properties file
     * @param args the arguments for parsing the properties message
     * @return the message for the key if the key exists, NoMessage otherwise.
     */
    public String getMessage(String key, Object[] args)
    {    
        // The whole text, prefix included, is a MessageFormat pattern: {0}-style placeholders are
        // filled from args and single quotes act as quoting, so a literal apostrophe must be
        // written twice.
        return MessageFormat.format(getMessage(key), args);
    }

    /**
     * Returns a error or warning message for a given key serialized
     * with arguments, if given.
     * 
     * @param key the key as is defined in the properties file
     * @return the message for the key if the key exists, NoMessage otherwise.
     */
    public String getMessageWithoutPrefix(String key)
    {
        String value = null;
        
        if (properties != null)
            value = (String)properties.get(key);
        
        if (value == null)
            value = defaultMessage + key;
        
        return value;
    }

    /**
     * Returns a error or warning message for a given key serialized
     * with the given arguments.
     * 
     * @param key the key as is defined in the properties file
     * @param args the arguments for parsing the properties message
     * @return the message for the key if the key exists, NoMessage otherwise.
     */
    public String getMessageWithoutPrefix(String key, Object[] args)
    {    
        return MessageFormat.format(getMessageWithoutPrefix(key), args);
    }
    
    private void loadResourceProperties(String resourceName)
    {
        Properties p = (Properties)propertiesCache.get(resourceName);
        
        if (p == null)
        {
            InputStream inStream = ClassLoader.getResourceAsStream(getClass(), resourceName);
            
            p = new Properties();
            
            try
            {
                // A missing resource gives a null stream, and load then fails. The catch turns any
                // failure into the file-not-found default text. Only successful loads are cached,
                // so a later Message for the same path tries again.
                p.load(inStream);
                
                propertiesCache.put(resourceName, p);
            }
            catch (Exception ex)
            {
                defaultMessage = NoFilePrefix + resourceName + NoFileSuffix;
            }
            finally
            {
                try
                {
                    if (inStream != null)
                        inStream.close();
                }
                catch (IOException ex)
                {
                    // ignore
                }
            }
        }
        
        // After a failed load this is an empty table, so every key takes the default message.
        properties = p;
    }
}
