package com.qualabex.xmlconverter.meta;

import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.platform.EbcdicCharset;
import com.qualabex.xmlconverter.platform.RawCharset;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.FileHelpers;
import com.qualabex.xmlconverter.utilities.SefHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * A set of minor helper functions.
 **/
public class Helpers
{	
	/**
	 * Gets a Character value from a description of an SEF symbol name.
	 *
	 * @param symbol the name of the character (e.g. "LF", "CR");
	 * @return a Character value, or null if no valid character could be built
	 **/
	public static Character getCharacterFromSymbol(String symbol)
	{
		char c = CharHelpers.decodeSymbol(symbol);
		
		if(c=='\uffff')
		  return null;
		
		return c;
	}
	/**
	 * Gets the symbol name of a character.
	 *
	 * @param character the character to be translated
	 * @return the symbol name for the control character, or the character string without quotes, or null if character is not a valid character (e.g. UNDEFINED)
	 **/
	public static String getSymbolForCharacter(char character)
	{
		if(character=='\uffff')
		  return null;
		
    return CharHelpers.toInput(character); 
	}
	/**
	 * Detects the character set used by a stream.
	 *
 	 * @param stream the stream to be examined
	 * @return a java.nio.charset.Charset object
	 **/
	public static Charset detectCharset(InputStream stream)
	{
	  return SefHelpers.detectCharset(stream);
	}
	/**
	 * Gets a raw/byte character set decoder/encoder.
	 *
	 * @return the raw byte character set
	 *
	 * @see #getCustomEbcdicCharset()
	 **/
	public static Charset getCustomRawCharset()
	{
	  // Every call builds a new charset instance.
	  return new RawCharset();	
	}
	/**
	 * Gets an EBCDIC-based character set decoder/encoder. 
	 *
	 * @return the EBCDIC character set
	 * @see #getCustomRawCharset()
	 **/
	public static Charset getCustomEbcdicCharset()
	{
	  return new EbcdicCharset();	
	}
	/**
	 * Parses a time string.
	 *
	 * @param timespec the string representation of the time
	 * @param timefmt the format of the time string
	 * @return the parsed time
	 * @throws IllegalArgumentException if the time cannot be parsed with the given format
	 * @throws ParseException if the time could not be transformed
	 * @see com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype#parseTime(String, String)
	 **/
	public static long parseTime(String timespec, String timefmt)
			throws ParseException, IllegalArgumentException
	{
	  return GenericRuntype.parseTime(timespec, timefmt);
	}
	/**
	 * Loads an entire file into a buffer, possibly leaving the rest of the file unread
	 *
	 * @param filename the name of the file to be read
	 * @param kmax if positive and the file is larger than so many bytes, then just enough data is read to fill this limit
	 * @return a buffer containing the file or part of the file, or null if the file does not exist or is not a regular file
	 * @throws IOException if the file cannot be read
	 **/
	public static byte[] loadFile(String filename, int kmax)
	    throws IOException
	{
		File file = new File(filename);
		byte[] bbuf = null;
		int size;

		if(file.exists() && file.isFile())
		{
			// A kmax of zero or less means no limit. For example, with kmax 4096 a 10000-byte file
			// yields a 4096-byte buffer.
			size = (int)file.length();
      			if(kmax>0 && size>kmax)
		      		size = kmax;

			bbuf = new byte[size];

			InputStream is = null;
			try
			{
				is = new FileInputStream(file);
				FileHelpers.fullRead(is, bbuf, 0, size);
			}
			finally
			{
				// The stream is closed even when the read throws.
				FileHelpers.closeQuietly(is);
			}
		}

		// This is null for a missing path or a directory, not an empty array.
		return bbuf;
	}
}
