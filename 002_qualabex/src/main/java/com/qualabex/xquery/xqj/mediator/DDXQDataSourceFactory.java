/*
 * Turns a JNDI reference back into a data source. A reference for any other class yields null, a
 * reference without the address fails with ME0025, and the stored string is encoded as UTF-8 bytes
 * so that the data source constructor can read it as a stream.
 */
package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.util.XQueryException;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI object factory: rebuilds a DDXQDataSource from the configuration XML that
 * DDXQDataSource.getReference stores under the address "XQJConnection".
 */
public class DDXQDataSourceFactory implements ObjectFactory
{
    public Object getObjectInstance(Object refObj, Name name, javax.naming.Context nameCtx,
                                    Hashtable environment) throws Exception
    {
        Reference ref = (Reference) refObj;
        // Returning null, which the ObjectFactory contract allows, lets the naming service try
        // other factories for references of other classes.
        if (!ref.getClassName().equals(DDXQDataSource.class.getName())) {
            return null;
        }
        RefAddr refAddr = ref.get("XQJConnection");
        if (refAddr == null) {
            throw new XQueryException("ME0025", MediatorMessage.Messages);
        }
        // The content is cast straight to String, so the address must carry text.
        String config = (String) refAddr.getContent();
        return new DDXQDataSource(new ByteArrayInputStream(config.getBytes("UTF-8")));
    }
}
