package com.qualabex.xmlconverter.platform;

import java.io.IOException;
import java.io.Reader;

/**
 * SeekingStringReader implements a character reader over a string
 * that allows seeking back to earlier positions.
 */
public class SeekingStringReader extends Reader 
{
  /**
   * String containing the characters.
   */
  private String m_str;

  /**
   * Current position of processing cursor.
   */
  private int m_pos;

  /**
   * Position restored by reset().
   */
  private int m_mark = 0;

  /**
   * True, once the stream is closed.
   */
  private boolean m_closed = false;

  /**
   * Creates reader based on the passed String object.
   * @param s String object representing passed characters.
   */
  public SeekingStringReader(String s) 
  {
	// s must be non-null, since every read dereferences it.
	m_str = s;
	m_pos = 0;
  }

  /**
   * Closes stream.
   */
  public void close() 
  {
	// Closing only blocks further reads. toString() still returns the string.
	m_closed = true;
  }

  /**
   * Creates a checkpoint for resetting the processing to a processes offset.
   */
  public void mark(int readAheadLimit) throws IOException 
  {
	// The read-ahead limit is ignored. The whole string stays in memory, so the mark never
	// expires. Without a mark, reset() returns to 0.
	m_mark = m_pos;
  }

  /**
   * Checks if marking of the position is supported.
   * @return Always returns true, since logic to mark the
   *  position is implmeneted.
   */
  public boolean markSupported() 
  {
	return true;
  }

  /**
   * Read the single character.
   * @return Single specified character.
   * @throws IOException on failure.
   */
  public int read() throws IOException 
  {
	if(m_closed) 
	{
	  throw new IOException("stream closed");
	}

	if(m_pos == m_str.length()) 
	{
	  return -1;
	}

	return m_str.charAt(m_pos++);
  }

  /**
   * Read characters into the portion of an array.
   * @param cbuf Buffer array into which characters are read.
   * @param off Offset index into the buffer array.
   * @param len Length of the array to read in.
   * @return The actual number of characters read, or -1 if the end ofv the stream has been reached
   * @throws IOException on failure.
   */
  public int read(char[] cbuf, int off, int len) throws IOException 
  {
	if(m_closed) 
	{
	  throw new IOException("stream closed");
	}

	if(m_pos >= m_str.length()) 
	{
	  return -1;
	}

	// don't read past the end of the string
	if(len > m_str.length() - m_pos) 
	{
	  len = m_str.length() - m_pos;
	}

	m_str.getChars(m_pos, m_pos+len, cbuf, off);
	m_pos += len;

	return len;
  }

  /**
   * Check if stream is ready.
   * @return Always returns true in this implementaion, if stream opened.
   * @throws IOException on failure.
   */
  public boolean ready() throws IOException 
  {
	if(m_closed) 
	{
	  throw new IOException("stream closed");
	}

	return true;
  }

  /**
   * Reset the stream.  
   * @throws IOException on failure.
   */
  public void reset() throws IOException 
  {
	if(m_closed) 
	{
	  throw new IOException("stream closed");
	}

	m_pos = m_mark;
  }

  /**
   * Skip characters.
   * @param ns The number of characters to skip.
   * @return The number of characters actually skipped.
   * @throws IOException on failure.
   */
  public long skip(long ns) throws IOException 
  {
	int start;

	if(m_closed) 
	{
	  throw new IOException("stream closed");
	}

	start = m_pos;

	// Clamping when ns exceeds the length keeps ns+m_pos from overflowing. For example, with
	// length 10 and position 8, skip(5) moves to 10 and returns 2.
	if(ns > m_str.length()) 
	{
	  m_pos = m_str.length();
	} 
	else 
	{
	  if(ns+m_pos > m_str.length()) 
	  {
		m_pos = m_str.length();
	  } 
	  else 
	  {
		m_pos += ns;
	  }

	}

	return m_pos-start;
  }

  /**
   * Not part of Reader.
   * This method allows us to seek BACKWARDS within the string.
   * @throws IOException on failure.
   */
  public void backup() throws IOException 
  {
	if(m_closed) 
	{
	  throw new IOException("stream closed");
	}

	// At position 0 this does nothing.
	if(m_pos > 0) 
	{ // can't backup past start
	  m_pos--;
	}

  }

  /**
   * Not part of Reader.
   * This method allows us to seek BACKWARDS within the string.
   * @param seek The index of a position being scrolled to.
   * @throws IOException on failure.
   */
  public void seek(int seek) throws IOException 
  {
	if(m_closed) 
	{
	  throw new IOException("stream closed");
	}

	// Only positions already passed, from 0 through the current one, are accepted. Seeking forward
	// fails.
	if(seek < 0 || seek > m_pos) 
	{
	  throw new IOException("off end of stream");
	}

	m_pos = seek;
  }

  /**
   * Not part of Reader.
   * @return Current position in the string.
   * @throws IOException on failure.
   */
  public int seek() throws IOException 
  {
	if(m_closed) 
	{
	  throw new IOException("stream closed");
	}

	return m_pos;
  }

  /**
   * @return String containing characters in the stream.
   */
  public String toString() 
  {
	return m_str;
  }
}
