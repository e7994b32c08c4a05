/*
 * JNDI object factory that rebuilds a DDXQDataSource from a Reference: it reads the
 * "XQJConnection" address as a configuration string and feeds its UTF-8 bytes to the data source
 * constructor.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.util.XQueryException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class DDXQDataSourceFactory implements ObjectFactory {

    public DDXQDataSourceFactory() {}
    
    public Object getObjectInstance(Object refObj, Name name,
                                    Context nameCtx, Hashtable environment)
        throws Exception {
        Reference ref = (Reference) refObj;
        // Returning null for a reference of another class tells JNDI that this factory cannot
        // build it.
        if (!ref.getClassName().equals(DDXQDataSource.class.getName())) 
            return null;
        
        RefAddr refAddr = ref.get("XQJConnection");
        if (refAddr != null) {
            String config =  (String) refAddr.getContent();
            byte[] ba = config.getBytes("UTF-8");
            InputStream is = new ByteArrayInputStream(ba);
            return new DDXQDataSource(is);
        } else {
            // A reference without the XQJConnection address has no configuration to read, so
            // ME0025 is raised.
            throw new XQueryException("ME0025", MediatorMessage.Messages);
        }
    }        
}
