/*
 * Comment event whose text is computed from an EventValue and checked by the Validator. This
 * happens once in the constructor, with no generator, when the value is statically calculated, and
 * otherwise on every doRuntimeStuff call.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.stream.Validator;
import com.qualabex.xquery.util.XQueryException;

public class CommentEventObject
  extends EventObject
{

  private final EventValue _comment;
  private String           _commentString = null;

  public CommentEventObject(EventValue theComment)
                     throws XQueryException
  {
    super(5);
    assert(theComment != null);
    _comment = theComment;
    if (_comment.isStaticallyCalculated())
      computeAndValidate(null);
    return;
  }

  public EventObject doRuntimeStuff(EventGenerator eg)
                     throws XQueryException
  {
    super.doRuntimeStuff(eg);
    if (!_comment.isStaticallyCalculated())
      computeAndValidate(eg);
    // Returns null, so the comment is always emitted.
    return null;
  }

  private void computeAndValidate(EventGenerator eg)
               throws XQueryException
  {
    _commentString = checkNotNullString(_comment.computeString(eg));
    Validator.validateComment(this);
    return;
  }

  /**
   * Null until the text has been computed, either at construction or by a runtime call.
   */
  public String getText()
  {
    return _commentString;
  }

  public String toStringShort()
  {
    return "COMMENT=" + _comment.toString().replaceAll("\n","\n       ");
  }

}
