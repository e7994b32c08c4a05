/*
 * Event for one attribute, built from a QName value and a content value. The name is validated
 * when the event is built if it is statically calculated, and otherwise on every doRuntimeStuff
 * call after the name is recomputed; the content value is recomputed on every call. The event
 * presents itself as a list of one attribute, so the indexed accessors ignore their index and
 * return this attribute's name, value, node id and type.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.stream.Validator;
import com.qualabex.xquery.util.XQueryException;

public class AttributeEventObject
  extends EventObject
{

  private final EventValueQName _name;
  private final EventValue      _ev;

  public AttributeEventObject(EventChain ec, EventValue qnam, EventValue ev)
                       throws XQueryException
  {
    super(10);
    assert(qnam != null);
    assert(ev != null);
    _ev = ev;
    _ev.setObjectUsed(ec);
    _name=(EventValueQName)qnam;
    if (_name.isStaticallyCalculated())
      Validator.validateAttribute(this);
    return;
  }

  protected EventValueQName getQName()
  {
    return _name;
  }

  /**
   * Returns null, so the attribute is always emitted whatever its value.
   */
  public EventObject doRuntimeStuff(EventGenerator eg)
                     throws XQueryException
  {
    super.doRuntimeStuff(eg);
    if (!_name.isStaticallyCalculated())
    {
      _name.doRuntimeStuff(eg);
      Validator.validateAttribute(this);
    }
    _ev.doRuntimeStuff(eg);
    return null;
  }

  public int getAttributeCount()
  {
    return 1; 
  }

  public String getLocalName()
  {
    return checkNotEmptyString(_name.getLocalName());
  }

  public String getNamespaceURI()
  {
    return checkNotEmptyString(_name.getNamespaceURI());
  }

  public String getPrefix()
  {
    return checkNotEmptyString(_name.getPrefix());
  }

  public String getAttributeLocalName(int index)
  {
    return getLocalName();
  }

  public String getAttributeNamespace(int index)
  {
    return getNamespaceURI();
  }

  public String getAttributePrefix(int index)
  {
    return getPrefix();
  }

  public String getAttributeValue(int index)
  {
    return checkNotNullString(_ev.getText());
  }

  public Comparable getAttributeNodeId(int index)
  {
    return getNodeId();
  }

  /**
   * The atomic type is fixed at 1 whatever the content value holds.
   */
  public int getObjectAtomicType()
  {
    return 1;
  }

  public int getAttributeAtomicType(int index)
  {
    return getObjectAtomicType();
  }

  public Object getAttributeObject(int index)
  {
    return _ev.getObject();
  }

  public String toStringShort()
  {
    final String attrNam,attrVal;
    attrNam = _name.toString().replaceAll("\n","\n       ");
    attrVal = _ev.toString().replaceAll("\n","\n       ");
    return "ATTRIBUTE\n  name=" + attrNam + 
           "\n  value=" + attrVal;
  }

}
