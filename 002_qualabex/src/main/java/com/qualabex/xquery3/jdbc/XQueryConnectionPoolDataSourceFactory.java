/*
 * JNDI object factory that turns a Reference written by
 * XQueryConnectionPoolDataSource.getReference back into a data source, restoring its connection
 * URL.
 */
package com.qualabex.xquery3.jdbc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class XQueryConnectionPoolDataSourceFactory implements ObjectFactory {

    public Object getObjectInstance (Object refObj,
                                    Name name,
                                    Context ctx,
                                    Hashtable environment) throws Exception {
        XQueryConnectionPoolDataSource dataSource = null;
        Reference ref = (Reference)refObj;
        // Create the XQueryConnectionPoolDataSource instance
        if (ref.getClassName().equals(XQueryConnectionPoolDataSource.PACKAGE + "XQueryConnectionPoolDataSource")) {
            dataSource = new XQueryConnectionPoolDataSource ();
            RefAddr refAddr = ref.get (XQueryConnectionPoolDataSource.CONNECTIONURL);
            // A reference without the URL address gives a data source whose URL is unset.
            if (refAddr != null)
                dataSource.setConnectionUrl((String)refAddr.getContent());
        }
        return dataSource;
    }
}
