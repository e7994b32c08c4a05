/*
 * Joins a run of consecutive text events into one characters event. addEventData walks the chain,
 * appending each accepted event's text, then points next at the first event not joined. getNext
 * hands on that event and clears the joined text, so getText must be read before getNext.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

public class CharactersEventI2nObject
       extends EventObject
{

  private int  _segmentCount = 0;
  private StringBuffer _objectString = new StringBuffer();

  public CharactersEventI2nObject()
  {
    super(4);
    return;
  }

  /**
   * Accepts only events flagged as I2N arguments whose type is one of the four listed; null is
   * refused.
   */
  public static boolean concatI2NEvent(EventObject ev)
  {
    if (ev != null &&
        ev.isI2nArgument)
      switch(ev.getEventType())
      {
      case RTCOMPUTEDSTRINGSEGMENT_VARNAME:
      case 4:
      case 11:
      case 12:
        return true;
      }
    return false;
  }

  public boolean isActiveI2N()
  {
    return (_segmentCount == 0 ? false : true);
  }

  public EventObject addEventData(EventObject newPartEvent,EventGenerator eg)
                     throws XQueryException
  {
    int lastAddedEventTextNodeLevel = 0;

    if (_segmentCount != 0)
      return null;
    // join consecutive text events, separating top-level segments with a space
    while(concatI2NEvent(newPartEvent))
    {
      // A space goes only between two segments that are both at text node level 0: "a" and "b" at
      // level 0 give "a b", but "b" at level 1 gives "ab".
      if (_segmentCount > 0 &&
          lastAddedEventTextNodeLevel == 0 &&
          newPartEvent.getTextNodeLevel() == 0)
        _objectString.append(' ');
      _objectString.append(newPartEvent.getText());
      lastAddedEventTextNodeLevel = newPartEvent.getTextNodeLevel();
      _segmentCount++;
      newPartEvent = newPartEvent.getNext();
      // Runs each following event; one returning null stands for itself and becomes the next
      // candidate, while a non-null result replaces it.
      while(newPartEvent != null)
      {
        final EventObject goodNewPartEvent;
        goodNewPartEvent = newPartEvent;
        newPartEvent = newPartEvent.doRuntimeStuff(eg);
        if (newPartEvent == null)
        {
          newPartEvent = goodNewPartEvent;
          break;
        }
      }
    }
    if (newPartEvent instanceof XMLTypeEventObject)
      ((XMLTypeEventObject)newPartEvent).skipNextDoRuntimeStuff();
    assert(newPartEvent != null);
    _next = newPartEvent;
    // An empty join is dropped by returning the following event, which also resets this event's
    // state.
    if (_objectString.length() == 0)
        return getNext();
    else
      return null;
  }

  public EventObject getNext()
         throws XQueryException
  {
    _segmentCount = 0;
    _nodeId = null;
    _objectString.setLength(0);
    return _next;
  }

  public EventObject doRuntimeStuff(EventGenerator eg)
         throws XQueryException
  {
    return null;
  }

  public String getText()
  {
    return _objectString.toString();
  }
  
  public String toStringShort()
  {
    return "CHARACTERS_I2N_EVENT=" + _objectString;
  }

}
