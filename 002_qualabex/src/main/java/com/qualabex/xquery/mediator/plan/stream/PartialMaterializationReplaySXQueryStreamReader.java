package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.util.XQueryException;

/** 
 * SXQueryStreamReader class for replaying partial materialization
 * with some ResumeStreamReader
 */

class PartialMaterializationReplaySXQueryStreamReader
        extends MaterializingSXQueryStreamReaderImpl {

  /** To know when to cut-in the ResumeStreamReader */
  private final int endNodeNumber, endEvent;

  /** ResumeStreamReader to next into */
  private SXQueryStreamReader resumeStream;

  /** Materialized version of the startNode being replayed */
  private SaxonToSXQueryStreamReader replayStream;

  /** Constructor. */
  public PartialMaterializationReplaySXQueryStreamReader(MaterializingContext materializingContext,
                                                         Item startItem, int endNodeNumber, int endEvent,
                                                         SXQueryStreamReader resumeStream)
          throws XQueryException {

    // The reader first replays the materialized start item as events.
    super(materializingContext, materializingContext.createSaxonToSXQueryStreamReader(startItem));
    this.endNodeNumber = endNodeNumber;
    this.endEvent = endEvent;
    this.resumeStream = resumeStream;
    this.replayStream = (SaxonToSXQueryStreamReader) this.xqsr;
  }

  /** Implement {@link XQueryStreamReader#next()}.
   */
  protected int __next()
          throws XQueryException {

    if (resumeStream != null) {
      // When the replay reaches the node number and event type where materialization stopped,
      // reading continues from resumeStream. The switch happens only once.
      if (replayStream.getCurrentMaterializedEventAsNodeNumber() == endNodeNumber &&
              endEvent == eventType) {
        // Both fields are replaced so that delegated calls and later reads use the resumed stream.
        xqsr = materializedReader = resumeStream;
        resumeStream = null;
      }
    }
    return xqsr.next();
  }

  /** Implement {@link XQueryStreamReader#close()}.
   */
  protected void _close()
          throws XQueryException {

    resumeStream = null;
    replayStream = null;
    super._close();
  }
}
