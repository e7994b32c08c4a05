/*
 * Turns a JNDI Reference into a DDXQDataSource by passing the configuration text stored under the
 * "XQJConnection" address to the data source as a UTF-8 byte stream; a reference without that
 * address raises an XQueryException.
 */
package com.qualabex.xquery.xqj;

import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.util.XQueryException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Creates an instance of DDXQDataSource as part of JNDI support.
 */

public class DDXQDataSourceFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object refObj, Name name, javax.naming.Context nameCtx, Hashtable environment) throws Exception {
        Reference ref = (Reference)refObj;
        // Returning null tells the naming service that this factory cannot build objects for other
        // class names.
        if (!ref.getClassName().equals(DDXQDataSource.class.getName()))
            return null;
        RefAddr refAddr = ref.get("XQJConnection");
        if(refAddr != null){
            String config = (String)refAddr.getContent();
            byte[]ba= config.getBytes("UTF-8");
            InputStream is= new  ByteArrayInputStream(ba);
            return new DDXQDataSource(is);
        } else{
            throw new XQueryException("ME0025", MediatorMessage.Messages); 
        }
    }
}
