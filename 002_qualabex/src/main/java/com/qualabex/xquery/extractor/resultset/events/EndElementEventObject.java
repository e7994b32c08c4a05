/*
 * End element event that holds its matching start element and answers every name and namespace
 * query by asking that start event. The end tag therefore always reports the same name and the
 * same namespace declarations as its start.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

public class EndElementEventObject
       extends EventObject
{

  private final StartElementEventObject _correspondingStartElementEventObject;

  public EndElementEventObject(StartElementEventObject seeoParam)
  {
    super(2);
    assert(seeoParam != null);
    _correspondingStartElementEventObject = seeoParam;
    return;
  }

  public EventObject doRuntimeStuff(EventGenerator eg)
                     throws XQueryException
  {
    // Nothing is computed here; returning null means the event is emitted as it is.
    return null;
  }

  public String getLocalName()
  {
    return _correspondingStartElementEventObject.getLocalName();
  }

  public String getNamespaceURI()
  {
    return _correspondingStartElementEventObject.getNamespaceURI();
  }

  public String getPrefix()
  {
    return _correspondingStartElementEventObject.getPrefix();
  }

  public int getNamespaceCount()
  {
    return _correspondingStartElementEventObject.getNamespaceCount();
  }

  public String getNamespacePrefix(int index)
  {
    return _correspondingStartElementEventObject.getNamespacePrefix(index);
  }

  public String getNamespaceURI(int index)
  {
    return _correspondingStartElementEventObject.getNamespaceURI(index);
  }

  public String toStringShort()
  {
    return "END_ELEMENT name=" +
           _correspondingStartElementEventObject.getLocalName();
  }

}
