/*
 * Rebuilds an XQueryConnectionPoolDataSource from the JNDI Reference made by its getReference,
 * restoring the stored connection url.
 */
package com.qualabex.xquery.jdbc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class XQueryConnectionPoolDataSourceFactory implements ObjectFactory {
  public Object getObjectInstance(final Object refObj, final Name name,
      final Context ctx, final Hashtable environment) throws Exception {
    XQueryConnectionPoolDataSource dataSource = null;
    // refObj must be a Reference. A reference naming any other class yields null, and a missing
    // url address leaves the url null.
    Reference ref = (Reference) refObj;
    if (ref.getClassName().equals(
        XQueryConnectionPoolDataSource.PACKAGE + "XQueryConnectionPoolDataSource")) {
      dataSource = new XQueryConnectionPoolDataSource();
      RefAddr refAddr = ref.get(XQueryConnectionPoolDataSource.CONNECTIONURL);
      if (refAddr != null) {
        dataSource.setConnectionUrl((String) refAddr.getContent());
      }
    }
    return dataSource;
  }
}
