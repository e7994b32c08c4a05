package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.utilities.FileHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * DetectorStream inspects the BOM of the input stream, if found returning
 * the string representing the input stream character set encoding.
 */
class DetectorStream extends PushbackInputStream
{
  /** 
   * The max amount of text to read in a scan for the prolog.
   */
  private static final int MAX_PROLOG = 4;

  /** 
   * The bytes read from the start of the input stream.
   */
  private byte[] m_prolog;

  /** 
   * Number of BOM bytes that are not pushed back into the stream.
   */
  private int m_bomCount;

  /**
   * Count of bytes read into the prolog.
   */
  private int m_count;

  /**
   * The pushback buffer holds MAX_PROLOG bytes, so every prolog byte read can be unread.
   */
  public DetectorStream(final InputStream inStream)
  {
	super(inStream, MAX_PROLOG);
  }

  /**
   * Evaluates the input stream for its character set encoding.
   * @return The character set encoding of the stream.
   * @throws IOException if unable to evaluate input stream.
   */
  String getEncoding()
	throws IOException
  {
	try {
	  m_prolog = new byte[MAX_PROLOG];
      // A short stream may yield fewer than MAX_PROLOG bytes, so the tests below check m_count
      // before using any byte past the second.
      m_count = FileHelpers.fullRead(this, m_prolog, 0, m_prolog.length);
      
      // Fewer than two bytes cannot hold a BOM. The finally block still pushes back whatever was
      // read.
      if(m_count < 2) {
		return null;
      }

      if(m_prolog[0] == (byte)0xFE && m_prolog[1] == (byte)0xFF) {
		return UTF16BE();
      } else if(m_count >= 3 && m_prolog[0] == (byte)0xEF && m_prolog[1] == (byte)0xBB && m_prolog[2] == (byte)0xBF) {
		return UTF8();
      } else if(m_prolog[0] == (byte)0xFF && m_prolog[1] == (byte)0xFE) {
		// FF FE followed by two zero bytes is taken as a four-byte BOM. Otherwise only the first
		// two bytes are the BOM.
		if(m_count >= 4 && m_prolog[2] == 0 && m_prolog[3] == 0) {
		  return UTF32();
		} else {
		  return UTF16();
		}
		
      } else if(m_count >= 4 && m_prolog[0] == 0 && m_prolog[1] == 0 && m_prolog[2] == (byte)0xFE && m_prolog[3] == (byte)0xFF) {
		return UTF32BE();
      } else {
		if(BOMDetector.getTestMode()) {
          System.out.println("No BOM detected.");
		}
		
		return null;
      }
    } finally {
      // Unreads what follows the BOM, so the next read starts right after it. For a UTF-8 BOM with
      // 4 bytes read, m_bomCount is 3 and one byte goes back. With no BOM, all bytes read go back.
      if(m_count > m_bomCount) {
		unread(m_prolog, m_bomCount, m_count - m_bomCount);
      }
    }

  }

  /**
   * Helper method of internal use.
   * @return The output of the helper method, UTF-8 encoding.
   */
  private String UTF8() {
    if(BOMDetector.getTestMode()) {
      System.out.println("UTF8 BOM detected.");
    }
    
    skip(3);
    
    return "UTF-8";
  }

  /**
   * Helper method of internal use.
   * @return The output of the helper method, UTF-32 encoding.
   */
  private String UTF32() {
    if(BOMDetector.getTestMode()) {
      System.out.println("UTF32 BOM detected.");
    }
    
    skip(4);
    return "UTF-32LE";
  }

  /**
   * Helper method of internal use.
   * @return The output of the helper method, UTF-16 encoding.
   */
  private String UTF16() {
    if(BOMDetector.getTestMode()) {
      System.out.println("UTF16 BOM detected.");
    }
    
    skip(2);
    
    return "UTF-16LE";
  }

  /**
   * Helper method of internal use.
   * @return The output of the helper method, UTF-32BE encoding.
   */
  private String UTF32BE() {
    if(BOMDetector.getTestMode()) {
      System.out.println("UTF32BE BOM detected.");
    }
    
    skip(4);
    return "UTF-32BE";
  }

  /**
   * Helper method of internal use.
   * @return The output of the helper method, UTF-16BE encoding.
   */
  private String UTF16BE() {
    if(BOMDetector.getTestMode()) {
      System.out.println("UTF16BE BOM detected.");
    }
    
    skip(2);
    
    return "UTF-16BE";
  }

  /**
   * Store the bomCount variable of the supplied value.
   * @param skip Value set for bomCount.
   */
  private void skip(int skip)
  {
    // This only records how many BOM bytes to keep out of the stream. Unlike
    // InputStream.skip(long), it consumes no input.
    m_bomCount = skip;
  }

}
