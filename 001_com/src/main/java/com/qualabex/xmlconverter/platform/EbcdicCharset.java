/*
 * Provides a single-byte Charset named EBCDIC whose decoder and encoder translate each byte or
 * char through the EBCDIC class's two lookup tables, one input unit for one output unit. contains
 * accepts only other EbcdicCharset instances.
 */
package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.utilities.EBCDIC;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * EbcdicCharset implements basic charset support for EBCDIC, using
 * single-byte translation tables.
 */
public class EbcdicCharset extends Charset 
{

  public EbcdicCharset() 
  {
	super("EBCDIC", new String[0]);
  }

  public boolean contains(Charset cs) 
  {
	return cs instanceof EbcdicCharset;
  }

  public CharsetDecoder newDecoder() 
  {
	return new EbcdicCharsetDecoder(this);
  }

  public CharsetEncoder newEncoder() 
  {
	return new EbcdicCharsetEncoder(this);
  }

  private static class EbcdicCharsetDecoder extends CharsetDecoder 
  {
	EbcdicCharsetDecoder(EbcdicCharset cs) 
	{
	  super(cs, 1f, 1f);
	}

	public CoderResult decodeLoop(ByteBuffer bb, CharBuffer cb) 
	{
	  while(bb.remaining() > 0 && cb.remaining() > 0) 
	  {
		int c = bb.get();
		// bb.get() yields a signed byte, so masking with 0xFF turns -1 into index 255; the table
		// entry is masked again so the char stays within 0..255.
		cb.put((char) (EBCDIC.m_ebcdic2ansi[c & 0xFF] & 0xFF));
	  }

	  // Input left over means the output buffer filled first, reported as OVERFLOW; UNDERFLOW asks
	  // the caller for more input.
	  if(bb.remaining() > 0) {
		return CoderResult.OVERFLOW;
	  } else {
		return CoderResult.UNDERFLOW;
	  }

	}
  }

  private static class EbcdicCharsetEncoder extends CharsetEncoder 
  {
	EbcdicCharsetEncoder(EbcdicCharset cs) 
	{
	  super(cs, 1f, 1f);
	}

	public CoderResult encodeLoop(CharBuffer cb, ByteBuffer bb) 
	{
	  while(cb.remaining() > 0 && bb.remaining() > 0) 
	  {
		char c = cb.get();
		bb.put(EBCDIC.m_ansi2ebcdic[c & 0xFF]);
	  }

	  if(cb.remaining() > 0) 
	  {
		return CoderResult.OVERFLOW;
	  } 
	  else 
	  {
		return CoderResult.UNDERFLOW;
	  }

	}
  }
}
