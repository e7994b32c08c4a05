/*
 * Rebuilds a DDXQJDBCConnection from a JNDI Reference, copying its user, password, URL and options
 * address entries onto a new connection.
 */
package com.qualabex.xquery.xqj;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class DDXQJDBCConnectionFactory implements ObjectFactory {
    public Object getObjectInstance(Object refObj, Name name, Context nameCtx, Hashtable environment)
            throws Exception {
        Reference ref = (Reference) refObj;

        // Returning null for a reference to another class tells the naming service that this
        // factory cannot build it.
        if (!ref.getClassName().equals(DDXQJDBCConnection.class.getName()))
            return null;

        // A random "jdbc" name is generated when the first setter runs.
        DDXQJDBCConnection jdbcCon = new DDXQJDBCConnection();

        RefAddr refAddr = ref.get(DDXQJDBCConnection.USER);
        if (refAddr != null) {
            jdbcCon.setUser((String) refAddr.getContent());
        }

        refAddr = ref.get(DDXQJDBCConnection.PASSWORD);
        if (refAddr != null) {
            jdbcCon.setPassword((String) refAddr.getContent());
        }

        refAddr = ref.get(DDXQJDBCConnection.URL);
        if (refAddr != null) {
            jdbcCon.setUrl((String) refAddr.getContent());
        }

        // The options string is only stored here, so a bad format is reported later, when
        // parseCachedValues runs.
        refAddr = ref.get(DDXQJDBCConnection.OPTIONS);
        if (refAddr != null) {
            jdbcCon.setOptions((String) refAddr.getContent());
        }
        return jdbcCon;
    }

}
