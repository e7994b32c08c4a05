/*
 * Provides a Charset named RAW that maps bytes and chars one to one by numeric value, with no
 * table, moving one unit per step until either buffer runs out. contains accepts only other
 * RawCharset instances.
 */
package com.qualabex.xmlconverter.platform;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * RawCharset implements basic charset support for RAW, mapping each
 * byte directly to the char of the same value and back.
 */
public class RawCharset extends Charset 
{

  public RawCharset() 
  {
	super("RAW", new String[0]);
  }

  public boolean contains(Charset cs) 
  {
	return cs instanceof RawCharset;
  }

  public CharsetDecoder newDecoder() 
  {
	return new RawCharsetDecoder(this);
  }

  public CharsetEncoder newEncoder() 
  {
	return new RawCharsetEncoder(this);
  }

  private static class RawCharsetDecoder extends CharsetDecoder 
  {
	RawCharsetDecoder(RawCharset cs) 
	{
	  super(cs, 1f, 1f);
	}

	public CoderResult decodeLoop(ByteBuffer bb, CharBuffer cb) 
	{
	  while(bb.remaining() > 0 && cb.remaining() > 0) 
	  {
		int c = bb.get();
		// Masking undoes sign extension: byte 0xFF, read as -1, becomes char U+00FF.
		cb.put((char) (c & 0xFF));
	  }

	  if(bb.remaining() > 0) {
		return CoderResult.OVERFLOW;
	  } else {
		return CoderResult.UNDERFLOW;
	  }

	}
  }

  private static class RawCharsetEncoder extends CharsetEncoder 
  {
	RawCharsetEncoder(RawCharset cs) 
	{
	  super(cs, 1f, 1f);
	}

	public CoderResult encodeLoop(CharBuffer cb, ByteBuffer bb) 
	{
	  while(cb.remaining() > 0 && bb.remaining() > 0) 
	  {
		char c = cb.get();
		// The cast keeps only the low 8 bits, so char U+0141 is written as byte 0x41.
		bb.put((byte) c);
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
