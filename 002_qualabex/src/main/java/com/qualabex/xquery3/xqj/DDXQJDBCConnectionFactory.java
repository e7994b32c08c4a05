/*
 * JNDI object factory that rebuilds a DDXQJDBCConnection from a naming Reference, copying the
 * user, password, url and options addresses when they are present.
 */
package com.qualabex.xquery3.xqj;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class DDXQJDBCConnectionFactory implements ObjectFactory
{

	/*javax.naming.spi.ObjectFactory
	*/
	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception
	{
		Reference ref	=	(Reference) obj;
        // Returning null for a Reference to another class follows the ObjectFactory contract,
        // which lets the naming service try other factories.
        if (!ref.getClassName().equals(DDXQJDBCConnection.class.getName())) 
        {
            return null;
        }
        
        // Only four settings are restored. The name is generated on first use, and the remaining
        // settings keep the config's defaults.
        DDXQJDBCConnection	jdbcCon	=	new DDXQJDBCConnection();
        RefAddr refAddr;
        
        refAddr	=	ref.get(DDXQJDBCConnection.USER);
        if(refAddr != null)
        {
	    	// Each address's content is cast to String, so content of any other type throws
	    	// ClassCastException.
	    	jdbcCon.setUser((String)refAddr.getContent());
		}

        refAddr	=	ref.get(DDXQJDBCConnection.PASSWORD);
        if(refAddr != null)
        {
	    	jdbcCon.setPassword((String)refAddr.getContent());
		}

        refAddr	=	ref.get(DDXQJDBCConnection.URL);
        if(refAddr != null)
        {
	    	jdbcCon.setUrl((String)refAddr.getContent());
		}

        refAddr	=	ref.get(DDXQJDBCConnection.OPTIONS);
        if(refAddr != null)
        {
	    	jdbcCon.setOptions((String)refAddr.getContent());
		}
		
		return jdbcCon;
	}
}
