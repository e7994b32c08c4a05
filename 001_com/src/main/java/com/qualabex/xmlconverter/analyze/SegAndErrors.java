/*
 * Holds one segment number with its level tag, an optional Segment, header and trailer flags, and
 * an ordered list of reported ConverterExceptions. The list mixes errors and warnings: an entry is
 * a warning only when it is an EDIConverterException with severity 'W', and anything else is an
 * error. The query methods sort entries by severity or by element position and return the first
 * match in insertion order. writeToXml emits the segment, with its data for headers and trailers,
 * and every entry including warnings.
 */
package com.qualabex.xmlconverter.analyze;

import com.qualabex.xmlconverter.adapter.edi.EDIConverterException;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.NullIterator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A segment number together with the errors and warnings reported for it.
 **/
public class SegAndErrors
{
   private int m_segnumber; // set at construction; cannot change
   /**
    * Built lazily by addError; both null and empty mean no entries.
    */
   private List<ConverterException> m_errors;
   private Segment m_segment; // may be null
   private String m_segname; // used as name when m_segment is null
   private int m_level;
   private boolean m_isHeader;
   private boolean m_isTrailer;

   SegAndErrors(int segnumber, int level)
   {
      m_segnumber = segnumber;
      m_level = level;
   }

   /**
    * These overload rather than override Object.equals, so collection lookups still use identity;
    * both compare only the segment number.
    */
   public boolean equals(SegAndErrors other) { return m_segnumber == other.m_segnumber; }
   /**
    * Unboxing a null Integer throws a NullPointerException.
    */
   public boolean equals(Integer other) { return m_segnumber == other.intValue(); }

   public Segment getSegment() { return m_segment; }
   public int getSegnum() { return m_segnumber; }
   /**
    * Trailers count as headers too, so every caller of isHeader treats them the same way.
    */
   public boolean isHeader() { return m_isHeader || m_isTrailer; }
   public int getLevel() { return m_level; }
   /**
    * Falls back to the name set by setName when no Segment is held, and may return null.
    */
   public String getName() { return m_segment == null ? m_segname : m_segment.name(); }

   public void setIsHeader(boolean val)
   {
      m_isHeader = val;
   }
   public void setIsTrailer(boolean val) { m_isTrailer = val; }
   public void setLevel(int val) { m_level = val; }
   public void setSegment(Segment val) { m_segment = val; }
   public void setName(String val) { m_segname = val; }

   /**
    * With a segment, the header flag follows the EDI setting and can be set to false.
    */
   public void setAsFirstSegment()
   {
      if ( m_segment != null )
      {
         m_isHeader = m_segment.getEDI().isFirstSegmentAHeader();
      }
      else { m_isHeader = true; } // no segment: treat as header
   }

   public void setAsLastSegment()
   {
      if ( m_segment != null )
      {
         m_isTrailer = m_segment.getEDI().isLastSegmentATrailer();
      }
      else { m_isTrailer = true; } // no segment: treat as trailer
   }

   @Override public String toString()
   {
      return "seg=" + m_segnumber + " " + ( m_segment != null ? m_segment.name() : "" ) + " level=" + m_level + ( m_isHeader ? " H" : m_isTrailer ? " T" : "" );
   }

   /**
    * Warnings are skipped, while errorCount includes them, so the count can exceed the number of
    * items iterated.
    */
   public Iterator<ConverterException> getErrorIterator() { return m_errors == null || m_errors.size() == 0 ? (Iterator<ConverterException>) NullIterator.INSTANCE : new ErrorIterator(m_errors); }
   public int errorCount() { return m_errors == null ? 0 : m_errors.size(); }

   void addError(ConverterException ce)
   {
      if ( m_errors == null ) { m_errors = new LinkedList<ConverterException>(); }
      m_errors.add(ce);
   }

   public ConverterException getFirstError()
   {
      if ( m_errors == null ) { return null; }
      for ( ConverterException ce : m_errors )
      {
         // A non-EDI exception has no severity and always counts as an error.
         if ( !isEDICE(ce) || ( (EDIConverterException) ce ).getSeverity() != 'W' ) { return ce; }
      }
      return null;
   }

   // the last non-warning error, if it is error 221
   public ConverterException getNotUsedError()
   {
      // Takes the last non-warning entry and returns it only if its code is 221. Example: [221,
      // 300] gives null; [300, 221, warning] returns the 221.
      if ( m_errors == null ) { return null; }
      ConverterException error = null;
      for ( ConverterException ce : m_errors )
      {
         if ( isEDICE(ce) && ( (EDIConverterException) ce ).getSeverity() == 'W' ) { continue; }
         error = ce;
      }
      if ( error != null && error.getError() == 221 )
      {
         return error;
      }
      return null;
   }

   public ConverterException getFirstWarning()
   {
      if ( m_errors == null ) { return null; }
      for ( ConverterException ce : m_errors )
      {
         if ( isEDICE(ce) && ( (EDIConverterException) ce ).getSeverity() == 'W' ) { return ce; }
      }
      return null;
   }

   /**
    * Returns the first entry not tied to an element: any non-EDI exception, or one with an element
    * position of 0 or less.
    */
   public ConverterException getFirstSegmentError()
   {
      if ( m_errors == null ) { return null; }
      for ( ConverterException ce : m_errors )
      {
         EDIConverterException edice = isEDICE(ce) ? (EDIConverterException) ce : null;
         if ( edice == null || edice.getElementPosition() <= 0 ) { return ce; }
      }
      return null;
   }

   /**
    * The counterpart of getFirstSegmentError: only EDI entries with a positive element position
    * qualify.
    */
   public EDIConverterException getFirstDataError()
   {
      if ( m_errors == null ) { return null; }
      for ( ConverterException ce : m_errors )
      {
         if ( isEDICE(ce) && ( (EDIConverterException) ce ).getElementPosition() > 0 ) { return (EDIConverterException) ce; }
      }
      return null;
   }

   private static boolean isEDICE(ConverterException ce) { return ce instanceof EDIConverterException; }

   void writeToXml(XWriter xw) throws Exception
   {
      xw.startElement("Segment");
      // Trailers are also written as header="true".
      xw.attribute("header", m_isHeader || m_isTrailer ? "true" : "false");
      if ( m_segment != null )
      {
         // A line number of 0 or less leaves out the segline attribute.
         if ( m_segment.getLineNum() > 0 )
         {
            xw.attribute("segline", "" + m_segment.getLineNum());
         }
         xw.attribute("segname", m_segment.name());
      }
      xw.attribute("segnum", "" + m_segnumber);
      // SegmentData is written only for headers and trailers, and stays empty when no Segment is
      // held.
      if ( m_isHeader || m_isTrailer )
      {
         xw.startElement("SegmentData");
         if ( m_segment != null )
         {
            m_segment.generateXML(xw, true, false);
         }
         xw.endElement();
      }
      // Every entry is written in insertion order, warnings included, each as an Error element.
      if ( errorCount() > 0 )
      {
         xw.startElement("Errors");
         for ( ConverterException ce : m_errors )
         {
            ce.writeToXML(xw, "Error");
         }
         xw.endElement();
      }
      xw.endElement();
   }

   // iterates over the errors, skipping warnings
   private class ErrorIterator implements Iterator<ConverterException>
   {
      /**
       * The next non-warning entry, or null at the end; it is fetched ahead, so hasNext only needs
       * to check it.
       */
      private ConverterException m_next;
      private Iterator<ConverterException> m_iterator;

      public ErrorIterator(List<ConverterException> errors)
      {
         m_iterator = errors.iterator();
         preFetch();
      }

      @Override public boolean hasNext()
      {
         return m_next != null;
      }

      /**
       * Past the end this returns null rather than throwing.
       */
      @Override public ConverterException next()
      {
         ConverterException ret = m_next;
         preFetch();
         return ret;
      }

      @Override public void remove()
      {
         throw new UnsupportedOperationException();
      }

      /**
       * Advances past warnings; when the list runs out, m_next is cleared to signal the end.
       */
      private void preFetch()
      {
         for ( ; m_iterator.hasNext(); )
         {
            m_next = m_iterator.next();
            if ( !isEDICE(m_next) || ( (EDIConverterException) m_next ).getSeverity() != 'W' ) { return; }
         }
         m_next = null;
      }
   }
}
