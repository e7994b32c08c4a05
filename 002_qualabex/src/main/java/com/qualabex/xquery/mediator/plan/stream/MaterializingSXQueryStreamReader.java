/*
 * Declares what a stream reader must offer to build tree nodes from its events while streaming:
 * starting and ending materialization, materializing the current event on demand, reporting it as
 * node number or item, and supplying namespace bindings through NamespaceContext.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.util.XQueryException;

/** 
 * Interface for the Stream reader we support materialization on.
 */

interface MaterializingSXQueryStreamReader {

  boolean isMaterializing();

  Item startMaterialization(boolean materializeOnNext, NamespaceContext namespaceContext)
          throws XQueryException;

  void endMaterialization(boolean partial)
          throws XQueryException;

  void materializeCurrentEvent()
          throws XQueryException;

  int getCurrentMaterializedEventAsNodeNumber()
          throws XQueryException;

  Item getCurrentMaterializedEventAsItem()
          throws XQueryException;

  boolean isPartiallyMaterialized();

  interface NamespaceContext {

    int getNamespaceCount();

    String getNamespacePrefix(int index);

    String getNamespaceURI(int index);
  }
}
