/*
 * Marker at the end of a conditional block. Both doRuntimeStuff and getNext pass on whatever the
 * matching if event's getNext yields, so the chain continues from where that if event points.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

public class EndIfDummyEventObject
       extends EventObject
{

  private final IfDummyEventObject _correspondingIfDummyEventObject;

  public EndIfDummyEventObject(IfDummyEventObject correspondingIfDummyEventObject)
                        throws XQueryException
  {
    super(ENDIF_DUMMY_EVENT);
    _correspondingIfDummyEventObject = correspondingIfDummyEventObject;
    return;
  }

  public EventObject doRuntimeStuff(EventGenerator eg)
         throws XQueryException
  {
    return _correspondingIfDummyEventObject.getNext();
  }

  public EventObject getNext()
         throws XQueryException
  {
    return _correspondingIfDummyEventObject.getNext();
  }

  public String toStringShort()
  {
    final String retval;
    // Shows the condition variable of the matching if event.
    retval = "ENDIF(" + _correspondingIfDummyEventObject._conditionVarName.toString() + ")";
    return retval;
  }

}
