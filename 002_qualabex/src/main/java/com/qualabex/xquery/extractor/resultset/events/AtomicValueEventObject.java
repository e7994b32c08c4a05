/*
 * Event for one atomic value taken from an EventValue. The value is fetched once at construction
 * when it is statically calculated, and on every doRuntimeStuff call otherwise; a few Java types
 * are normalised before the value is read. getText converts the value to characters lazily and
 * caches the result until the next runtime recomputation.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventChainUtil;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.sql.Clob;
import java.sql.Time;
import java.sql.Timestamp;

public class AtomicValueEventObject
       extends EventObject
{

  private final EventValue _ev;
  private int              _objectType;
  private Object           _value = null;
  private String           _stringValue = null;

  /**
   * Registers itself with the event chain as a user of the value; a static value is fetched now so
   * runtime calls need not touch it again.
   */
  public AtomicValueEventObject(EventChain ec, EventValue ev)
                        throws XQueryException
  {
    super(11);
    assert(ev != null);
    _ev = ev;
    _ev.setObjectUsed(ec);
    if (_ev.isStaticallyCalculated())
      _value = _ev.getObject();
    _objectType = _ev.getObjectAtomicType();
    return;
  }

  public EventObject doRuntimeStuff(EventGenerator eg)
                     throws XQueryException
  {
    if (!_ev.isStaticallyCalculated())
    {
      _ev.doRuntimeStuff(eg);
      _value = _ev.getObject();
      _objectType = _ev.getObjectAtomicType();
      // Cleared so that getText converts the new value instead of returning the previous text.
      _stringValue = null;
    }
    // a time value delivered as a timestamp keeps its text form and becomes a Time
    if (_objectType == 33 &&
        _value instanceof Timestamp)
    {
      _stringValue = EventChainUtil.ConvertObject2Characters(_value,_objectType);
      _value = new Time(((Timestamp)_value).getTime());
    }
    if (_value instanceof Clob)
    {
      assert(_ev.getObjectAtomicType() == 1);
      _value = EventChainUtil.ConvertObject2Characters(_value,2);
    }
    // A null value makes the event step aside by returning the next event; returning null means
    // this event stands for itself.
    if (_value == null)
      return _next;
    else
      return null;
  }

  public int getObjectAtomicType()
  {
    return _objectType;
  }

  public Object getObject()
  {
    return _value;
  }

  public String getText()
  {
    if (_stringValue == null)
      _stringValue = EventChainUtil.ConvertObject2Characters(_value,_objectType);
    return _stringValue;
  }

  public String toStringShort()
  {
    final String retVal;
    retVal = "ATOMIC_EVENT=" + _ev.toString().replaceAll("\n","\n       ");
    return retVal;
  }

}
