package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.axis2.commons.httpclient.HttpConnectionManager;
import com.qualabex.xquery.axis2.commons.httpclient.SimpleHttpConnectionManager;
import com.qualabex.xquery.util.XQueryException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Holds the default connection manager, any extra managers collected from the expression tree, and
 * the mime-type table, which is loaded once at construction.
 */
public class HTTPContext {

    /**
     * For retrieving or updating or replacing a resource by dereferencing a URL.
     */
    private HttpConnectionManager httpConnectionManager = new SimpleHttpConnectionManager(false);
    // the all additional HttpConnectionManagers found in the expression tree
    private List allHttpConnectionManager = new ArrayList();

    // the contents of the "mime.properties" file
    private Properties allMimeType;
   
    /**
     * Creates a new HTTPContext and loads the mime-types from the "mime.properties" file.
     * @throws XQueryException 
     */
    HTTPContext() throws XQueryException {
        // Loading is eager, so a missing or unreadable resource makes construction fail with
        // XQueryException instead of failing a later lookup.
        allMimeType = loadMimeProperties();
    }

    /**
     * Adds a HttpConnectionManager to this HTTPContext.
     * 
     * @param httpConnectionManager
     *            HttpConnectionManager to add.
     */
    public void add(HttpConnectionManager httpConnectionManager) {
    	assert(httpConnectionManager != null);

    	// add only if not in already
    	if ( ! allHttpConnectionManager.contains(httpConnectionManager) ) {
    		// contains() uses equals(), so adding the same manager twice keeps one entry, and
    		// release() closes it once.
    		allHttpConnectionManager.add(httpConnectionManager);
    	}
    }
    
    /**
     * returns the default HttpConnectionManager.
     * 
     * @return the default HttpConnectionManager.
     */
    public HttpConnectionManager getHttpConnectionManager() {
    	assert(httpConnectionManager != null);
    	return httpConnectionManager;
    }
    
    /**
     * retruns a Properties object containing all mimetypes.
     * 
     * @return a Properties object containing all mimetypes.
     */
    public Properties getAllMimeType() {
    	return allMimeType;
    }

    /**
     * Release internal resources.
     */
    public void release() {
        assert (httpConnectionManager != null);

        // releases the connections
        httpConnectionManager.closeIdleConnections(0);
        // release all other connection managers
        Iterator it = allHttpConnectionManager.iterator();
        // An idle timeout of 0 closes every idle connection of each extra manager. The default
        // manager was handled just above.
        while ( it.hasNext() ) {
        	HttpConnectionManager httpConnectionManager = (HttpConnectionManager) it.next();
        	httpConnectionManager.closeIdleConnections(0);
        }
    }
    
    // loads the mime-types from the "mime.properties" resource
    private Properties loadMimeProperties() throws XQueryException {
        try {
            String resource = "com/qualabex/xquery/mime.properties";
            // Any exception from the lookup or from parsing is wrapped in XQueryException.
            InputStream inputStream = com.qualabex.xquery.util.ClassLoader.getResourceAsStream(resource);
            Properties properties = new Properties();
            try {
                properties.load(inputStream);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            return properties;
        } catch (Exception e) {
            throw new XQueryException(e);
        }
    }
}
