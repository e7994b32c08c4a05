/*
 * Models one node of an interchange, group or message tree for an XML error report. Each node
 * keeps the segment-number span it covers, the SegAndErrors records added to it and its child
 * nodes. The level number indexes TAGS and PLURAL_TAGS, and only level 3 skips writing a child
 * list. Setting hasSegments to true climbs the parent links that addChild sets, so an ancestor
 * reports segments whenever a descendant does. writeNode first pulls the largest last segment
 * number up from the children, then writes the start tag and own segments, then each child
 * recursively, then the trailer element.
 */
package com.qualabex.xmlconverter.analyze;

import com.qualabex.xmlconverter.adapter.edi.Details;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.NullIterator;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Level object tracks an interchange, group or message and its first and last segment position.
 * Implicit levels appear within the XML, but they were not present in the original EDI.
 **/
public class Level
{
   /**
    * Index 0 is null, so only levels 1 to 3 have a tag name; PLURAL_TAGS[3] is null because level
    * 3 writes no child list.
    */
   private static final String TAGS[] = { null, "Interchange", "Group", "Message" };
   private static final String PLURAL_TAGS[] = { null, "Groups", "Messages", null };
   private int m_seqNum;
   private int m_firstSegnum;
   /**
    * -1 means no last segment yet; with the default first number 0, isOpen is true for a new
    * level.
    */
   private int m_lastSegnum = -1;
   private boolean m_startTagPending = true;
   private boolean m_endTagPending = true;
   private boolean m_isImplicit = true;
   private boolean m_hasSegments; // also true if any child has segments
   private Vector<Level> m_children;
   private LinkedList<SegAndErrors> m_segments = new LinkedList<SegAndErrors>(); // segments in the order they were added
   /**
    * Created on the first appendMessageData call; if it stays null, an empty MessageText element
    * is written.
    */
   private StrBuilder m_messageData;
   private EDITestListener m_listener;
   private Level m_parentLevel; // used when setting hasSegments such that hasSegments is also set up the parent chain.
   private int m_level;

   /**
    * The children list and message buffer are not built here but on first use.
    */
   Level(int level, EDITestListener listener, boolean isImplicit)
   {
      m_listener = listener;
      m_level = level;
      m_isImplicit = isImplicit;
   }

   public int getFirstSegnum() { return m_firstSegnum; }
   public int getSeqnum() { return m_seqNum; }
   public boolean isImplicit() { return m_isImplicit; }
   public void setIsImplicit(boolean val) { m_isImplicit = val; }
   public void setSeqnum(int val) { m_seqNum = val; }
   public void setFirstSegnum(int val) { m_firstSegnum = val; }
   public void setLastSegnum(int val) { m_lastSegnum = val; }

   /**
    * The child's parent link is set here, and setHasSegments depends on it to propagate upward;
    * adding the same child twice lists it twice.
    */
   void addChild(Level child) { if ( m_children == null ) { m_children = new Vector<Level>(); } m_children.add(child); child.m_parentLevel = this; }
   int size() { if ( m_children == null ) { return 0; } return m_children.size(); }
   public Iterator<Level> getChildIterator() { if ( m_children == null ) { return (Iterator<Level>) NullIterator.INSTANCE; } return m_children.iterator(); }
   /**
    * A first segment number of zero or less (open(0), or -1 from initNonImplicit) matches any
    * details; otherwise only an exact segment number matches.
    */
   boolean startsWith(Details details) { if ( m_firstSegnum <= 0 ) { return true; } if ( m_firstSegnum == details.getSegmentNumber() ) { return true; } return false; }

   /**
    * With null details the level opens at 0 and no record is made. Otherwise the listener builds a
    * record for the first segment, marked as first and tagged with this level; it is not added to
    * m_segments here.
    */
   void setFirstSegment(Details details)
   {
      if ( details == null ) { open(0); }
      else
      {
         int segnum = details.getSegmentNumber();
         open(segnum);
         SegAndErrors seg = m_listener.createSegAndErrors(m_firstSegnum, null, details.getSegmentObject());
         seg.setAsFirstSegment(); // assume header
         seg.setLevel(m_level);
      }
   }

   void setLastSegment(Details details)
   {
      // Only the last number changes; the pending flags are left as they are.
      m_lastSegnum = details.getSegmentNumber();
      SegAndErrors seg = m_listener.createSegAndErrors(m_lastSegnum, null, details.getSegmentObject());
      seg.setAsLastSegment(); // assume trailer
      seg.setLevel(m_level);
   }

   /**
    * Resetting last to -1 makes isOpen true for any first number of 0 or more.
    */
   void open(int segnum)
   {
      m_firstSegnum = segnum;
      m_lastSegnum = -1;
      m_startTagPending = true;
      m_endTagPending = true;
   }

   /**
    * With first and last both -1, isOpen is false (-1 < -1 fails) while startsWith still matches
    * any segment.
    */
   void initNonImplicit()
   {
      m_firstSegnum = -1;
      m_lastSegnum = -1;
      m_isImplicit = false;
      setHasSegments(false);
   }

   /**
    * open(0) leaves last at -1, so the level counts as open.
    */
   void initImplicit()
   {
      open(0);
      m_isImplicit = true;
      setHasSegments(false);
   }

   void appendMessageData(CharSequence data)
   {
      if ( m_messageData == null ) { m_messageData = new StrBuilder(); }
      m_messageData.append(data);
   }

   /**
    * Example: first 5 and last -1 gives open; after setLastSegnum(9) it is closed.
    */
   boolean isOpen() { return m_lastSegnum < m_firstSegnum; }

   boolean getHasSegments() { return m_hasSegments; }

   void setHasSegments(boolean val)
   {
      // A false value is not passed upward, so clearing a child leaves its ancestors' flags set.
      m_hasSegments = val;
      // having segments is propagated to the parent (and up)
      if ( val && m_parentLevel != null ) { m_parentLevel.setHasSegments(true); }
   }

   void addSegment(SegAndErrors seg)
   {
      m_segments.addLast(seg);
      setHasSegments(true);
   }

   boolean belongsToMe(SegAndErrors seg)
   {
      // Membership is by the level tag on the record, not by the segment-number range.
      return seg.getLevel() == m_level;
   }

   boolean belongsToMeAndMyChildren(SegAndErrors seg)
   {
      // The range is inclusive, and last -1 leaves it open-ended. Example: first 10, last 20
      // accepts 20 but not 21; with last -1 it also accepts 21.
      return seg.getSegnum() >= m_firstSegnum && ( seg.getSegnum() <= m_lastSegnum || m_lastSegnum == -1 );
   }

   int getSegAndErrorsCount() { return m_segments.size(); }

   SegAndErrors getFirstSegAndErrors()
   {
      if ( m_segments.size() == 0 ) { return null; }
      return m_segments.getFirst();
   }

   /**
    * Searches depth-first: this level's segments in insertion order, then each child fully in
    * turn. A null name throws, because equals is called on it. Returns null when nothing matches.
    */
   public Segment getFirstSegmentByName(String name)
   {
      for ( SegAndErrors sae : m_segments )
      {
         if ( name.equals(sae.getName()) )
         {
            return sae.getSegment();
         }
      }
      Segment ret = null;
      for ( int i = 0; i < size(); ++i )
      {
         Level child = m_children.get(i);
         ret = child.getFirstSegmentByName(name);
         if ( ret != null ) { return ret; }
      }
      return ret;
   }

   /**
    * isHeader is also true for trailers, so a trailer with an error can be returned.
    */
   public SegAndErrors getFirstHeaderWithError()
   {
      for ( SegAndErrors sae : m_segments )
      {
         if ( sae.isHeader() && sae.getFirstError() != null )
         {
            return sae;
         }
      }
      return null;
   }

   public SegAndErrors getFirstHeaderWithWarning()
   {
      for ( SegAndErrors sae : m_segments )
      {
         if ( sae.isHeader() && sae.getFirstWarning() != null )
         {
            return sae;
         }
      }
      return null;
   }

   /**
    * On pass 997, a body segment is ignored when its single entry is the 221 error. Example: [221]
    * is not counted; [221 plus a warning] has errorCount 2 and is counted.
    */
   public boolean hasBodyErrors(int pass)
   {
      for ( SegAndErrors sae : m_segments )
      {
         if ( !sae.isHeader() && sae.getFirstError() != null )
         {
            // on pass 997 a segment whose only error is the not-used error does not count
            if ( sae.getNotUsedError() == null || pass != 997 || sae.errorCount() != 1 )
            {
               return true;
            }
         }
      }
      return false;
   }

   public List<SegAndErrors> getSegmentList() { return m_segments; }

   void writeNode(XWriter xw) throws Exception
   {
      updateLastSegnum();
      writeStartTagAndHeaders(xw);
      if ( m_level != 3 ) // messages have no child levels
      {
         // m_level is 1 or 2 here, which are the only non-null PLURAL_TAGS entries before 3.
         xw.startElement(PLURAL_TAGS[m_level]);
         for ( int i = 0; i < size(); ++i )
         {
            Level child = m_children.get(i);
            child.writeNode(xw);
         }
         xw.endElement();
      }
      writeEndTagAndTrailers(xw);
   }

   /**
    * Works bottom-up and returns the updated value, so a grandchild's end reaches the top.
    * Example: parent -1, children 12 and 30 gives 30. A child at -1 never lowers the result.
    */
   private int updateLastSegnum()
   {
      if ( m_level != 3 )
      {
         for ( int i = 0; i < size(); ++i )
         {
            Level child = m_children.get(i);
            m_lastSegnum = Math.max(m_lastSegnum, child.updateLastSegnum());
         }
      }
      return m_lastSegnum;
   }

   void writeStartTagAndHeaders(XWriter xw) throws Exception
   {
      boolean hasErrors = false;
      boolean hasWarnings = false;
      // The flags cover only this level's own segments, not children's; the loop stops once both
      // are found.
      for ( SegAndErrors sae : m_segments )
      {
         if ( !hasErrors && sae.getFirstError() != null ) { hasErrors = true; }
         if ( !hasWarnings && sae.getFirstWarning() != null ) { hasWarnings = true; }
         if ( hasErrors && hasWarnings ) { break; }
      }
      if ( m_lastSegnum < m_firstSegnum ) { m_lastSegnum = m_firstSegnum; } // a level still open ends at its first segment
      xw.startElement(TAGS[m_level]);
      xw.attribute("errors", hasErrors ? "true" : "false");
      xw.attribute("firstSegment", "" + m_firstSegnum);
      xw.attribute("implicit", m_isImplicit ? "true" : "false");
      xw.attribute("lastSegment", "" + m_lastSegnum);
      xw.attribute("sequence", "" + m_seqNum);
      xw.attribute("warnings", hasWarnings ? "true" : "false");
      xw.startElement("Segments");
      for ( SegAndErrors sae : m_segments )
      {
         sae.writeToXml(xw);
      }
      xw.endElement();
   }

   void writeEndTagAndTrailers(XWriter xw) throws Exception
   {
      // MessageText is written only for level 3 and only when the EDI setting asks for it; it is
      // written even when no data was appended, and "\r\n" is replaced with "\n".
      if ( m_level == 3 && m_listener.getEDI().getCopyMessageToErrorReport() )
      {
         xw.startElement("MessageText");
         if ( m_messageData != null )
         {
            xw.characters(m_messageData.replace("\r\n", "\n"));
         }
         xw.endElement();
      }
      // Closes the element opened by writeStartTagAndHeaders.
      xw.endElement();
   }

   @Override public String toString()
   {
      return "segs(" + m_firstSegnum + "," + m_lastSegnum + ") strtPend=" + m_startTagPending + " endPend=" + m_endTagPending;
   }

}
