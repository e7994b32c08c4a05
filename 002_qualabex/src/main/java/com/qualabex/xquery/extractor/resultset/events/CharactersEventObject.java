/*
 * Characters event whose text comes from an EventValue that is asked for its string form only.
 * isNull lets a caller test the value before the event runs: it computes the text and sets a flag,
 * so the following doRuntimeStuff reuses that text instead of computing it again, after which the
 * flag is cleared.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

public class CharactersEventObject
       extends EventObject
{

  private final EventValue _ev;
  private String      _charactersEventString;
  private boolean     _evCalculated = false;
  private boolean     _isTopLevel = false;

  public CharactersEventObject(EventChain ec,EventValue ev)
  {
    super(4);
    assert(ev != null);
    _ev = ev;
    _ev.setStringOnly(ec);
    return;
  }

  public void setIsTopLevel(boolean b)
  {
    _isTopLevel = b;
  }

  public EventObject doRuntimeStuff(EventGenerator eg)
                     throws XQueryException
  {
    super.doRuntimeStuff(eg);
    if (!_evCalculated && _ev != null)
    {
      _ev.doRuntimeStuff(eg);
      _charactersEventString = _ev.getText();
    }
    _evCalculated = false;
    // Null text, or empty text below top level, skips this event by returning the next one; empty
    // top-level text is still emitted.
    if (_charactersEventString == null ||
        (_charactersEventString.length() == 0 &&
         !_isTopLevel))
      return _next;
    else
      return null;
  }

  public boolean isNull(EventGenerator eg)
                 throws XQueryException
  {
    if (_ev != null)
    {
      _ev.doRuntimeStuff(eg);
      _evCalculated = true;
      // Text is null only when the value's object is null.
      _charactersEventString =
          (_ev.getObject() == null ? null : _ev.getText());
    }
    return (_charactersEventString == null ? true : false);
  }

  public String getText()
  {
    return _charactersEventString;
  }

  public String toStringShort()
  {
    String retVal;
    retVal = _charactersEventString;
    if (retVal == null &&
        _ev != null)
      retVal = _ev.toString().replaceAll("\n","\n       ");
    return "CHARACTERS_EVENT=" + retVal;
  }

}
