/*
 * Reads XQuery text from a byte stream into a string, choosing the character set first.
 * readExpressionAsReader makes the stream markable, and detectEncoding peeks at up to 512 bytes
 * and then rewinds. It checks byte order marks, then zero-byte patterns of unmarked UTF-16 and
 * UTF-32, then scans the text as ASCII and as EBCDIC for an encoding declaration, falling back to
 * UTF-8. readExpressionAsString then reads the decoded characters in chunks and drops a leading
 * byte order mark; no stream or reader is closed here.
 */
package com.qualabex.xquery.parser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class ExpressionReader{
    
    /**
     * Whitespace codes that guessCharset skips, compared after a byte has been mapped through a
     * CharacterSet.
     */
    final static char NEW_LINE     = 0xA;
    final static char PSEUDO_NEW_LINE     = 0xD;
    final static char WS09         = 0x9;
    final static char WS20         = 0x20;
    
    /**
     * Package-private constructor; every public entry point is static.
     */
    ExpressionReader(){
    }
    
    /*_______________________________________________________________________
    |  STATIC METHODS
    |______________________________________________________________________*/
    
    public static String readExpressionAsString(InputStream is) throws IOException, UnsupportedEncodingException{
    	// A null stream yields a null reader, which the Reader overload turns into a null result.
    	Reader reader = readExpressionAsReader(is);
    	return readExpressionAsString(reader);
    }

    public static String readExpressionAsString(Reader reader) throws IOException{
        if (reader == null) {
            return null;
        }
        
        // Reads in 1024-character chunks until the reader reports end of input with -1.
        int len = 1024;
        char[] cbuf = new char[len];
        StringBuffer buffer = new StringBuffer();
        boolean first = true;
        int nrOfChars = 0;
        for (;;) {
            nrOfChars = reader.read(cbuf, 0, len);
            if (nrOfChars == -1){
                break;
            }
            int offset = 0;
            // Only the first chunk can begin with the mark, and it must be removed here because
            // InputStreamReader with the explicit charsets chosen by detectEncoding passes a byte
            // order mark through as the character U+FEFF.
            if (first) {
                first = false;
                // skip a leading byte order mark
                if (cbuf[0] == 0xFEFF) {
                    // Shifting the start by one and shortening the count drops only that
                    // character; a first chunk of 10 characters appends 9, starting at index 1.
                    offset = 1;
                    nrOfChars--;
                }
            }
            buffer.append(cbuf, offset, nrOfChars);
        }

        return buffer.toString();
    }
    
    /**
     * Expects an input InputStream and returns a Reader. If the input stream did not support mark/reset,
     * it is filled into a buffer, which does support it. The stream is not closed, it has to be closed by
     * the client. This may cause problems when a non-buffering stream is used as argument.
     */
    public static Reader readExpressionAsReader(InputStream is) throws IOException, UnsupportedEncodingException{
    	if( is == null){
    		return null;
    	}
    	// detectEncoding needs mark and reset to peek at the start and rewind; a
    	// BufferedInputStream supplies both, and its buffer holds the 512 peeked bytes.
    	if( !is.markSupported()){
    		is = new BufferedInputStream(is);
    		assert(is.markSupported());
    	}
    	String charsetName = detectEncoding(is);
    	// The reader starts at the first byte again, so any byte order mark reaches
    	// readExpressionAsString, which strips it.
    	return new InputStreamReader(is, charsetName);
    }
    
    /**
     * Tries the rules in a fixed order and returns the first charset name found, defaulting to
     * UTF-8, so the result is never null for a non-null stream.
     */
    public static String detectEncoding(InputStream is) throws IOException{
    	if( is == null){
    		return null;
    	}
    	assert(is.markSupported()):"Input stream has not mark/reset support.";

    	String charsetName = null;

    	int len = 512;
        is.mark(len);
        byte[] header = new byte[len];
        // read may return fewer than 512 bytes, or -1 on an empty stream, so len becomes the count
        // actually read and every later check is guarded by it; with -1 all guards fail, the
        // guessing loops run zero times, and the result is UTF-8.
        len = is.read(header, 0, len);
        is.reset();

    	// Four-byte marks are tested before two-byte ones because the little-endian UTF-32 mark
    	// begins with the same two bytes as the little-endian UTF-16 mark.
    	if (charsetName == null && len >= 4) {
            if (   header[0] == (byte)0x00
                && header[1] == (byte)0x00
                && header[2] == (byte)0xFE
                && header[3] == (byte)0xFF) {
                // ISO-10646-UCS-4, big-endian
            	charsetName = "UTF-32BE";
            }
            else if (   header[0] == (byte)0xFF
                && header[1] == (byte)0xFE
                && header[2] == (byte)0x00
                && header[3] == (byte)0x00) {
                // ISO-10646-UCS-4, little-endian
            	charsetName = "UTF-32LE";
            }
        }

    	if (charsetName == null && len >= 2) {
            if (   header[0] == (byte)0xFE
                && header[1] == (byte)0xFF) {
                // UTF-16, big-endian
            	charsetName = "UTF-16BE";
            }
            else if (   header[0] == (byte)0xFF
                && header[1] == (byte)0xFE) {
                // UTF-16, little-endian
            	charsetName = "UTF-16LE";

            }
        }

    	// The UTF-8 mark is three bytes and shares no prefix with the marks above, so testing it
    	// later changes no result.
    	if (charsetName == null && len >= 3) {
            if (   header[0] == (byte)0xEF
                && header[1] == (byte)0xBB
                && header[2] == (byte)0xBF) {
                // UTF-8
            	charsetName = "UTF-8";
            }
        }

    	// Without a mark, the positions of zero bytes reveal wide encodings; a character below 256
    	// in UTF-32 big-endian has three leading zero bytes, so zeros appear at offsets 0, 1, 4, 5
    	// and so on.
    	if (charsetName == null && len >= 16) {
            if (   header[0] == (byte)0x00
                && header[1] == (byte)0x00
                && header[4] == (byte)0x00
                && header[5] == (byte)0x00
                && header[8] == (byte)0x00
                && header[9] == (byte)0x00
                && header[12] == (byte)0x00
                && header[13] == (byte)0x00) {
                // ISO-10646-UCS-4, big-endian
            	charsetName = "UTF-32BE";
            }
            else if (
                   header[2] == (byte)0x00
                && header[3] == (byte)0x00
                && header[6] == (byte)0x00
                && header[7] == (byte)0x00
                && header[10] == (byte)0x00
                && header[11] == (byte)0x00
                && header[14] == (byte)0x00
                && header[15] == (byte)0x00) {
                // ISO-10646-UCS-4, little-endian
            	charsetName = "UTF-32LE";
            }
        }

    	// These UTF-16 patterns would also match UTF-32 text, which is why the 16-byte UTF-32 test
    	// runs first; ASCII text in UTF-16 big-endian has a zero at every even offset.
    	if (charsetName == null && len >= 8) {
            if (   header[0] == (byte)0x00
                && header[2] == (byte)0x00
                && header[4] == (byte)0x00
                && header[6] == (byte)0x00) {
                // UnicodeBig unmarked
            	charsetName = "UTF-16BE";
            }
            else if (
                   header[1] == (byte)0x00
                && header[3] == (byte)0x00
                && header[5] == (byte)0x00
                && header[7] == (byte)0x00) {
                // UnicodeLittle unmarked
            	charsetName = "UTF-16LE";
            }
        }

    	// The text is scanned for a declared encoding only when no mark or zero pattern matched,
    	// first as ASCII-compatible bytes and then as EBCDIC.
    	if (charsetName == null) {
			if (charsetName == null) {
				// try ASCII-like
				charsetName = guessCharset(header, len, new AsciiCharacterSet());
			}
			if (charsetName == null) {
				// try EBCDIC
				charsetName = guessCharset(header, len, new EbcdicCharacterSet());
			}
			// set default UTF-8
			charsetName = (charsetName == null) ? "UTF-8" : charsetName;
    	}

		assert (charsetName != null);
		return charsetName;
    }
    
	/**
	 * Scans the header through cset as XQuery prolog tokens and returns the name quoted after the
	 * keyword encoding, or null once any other token is met or the header ends. For xquery version
	 * "1.0" encoding "latin1"; the keywords and the quoted version are skipped, and latin1 is
	 * returned before the semicolon is reached.
	 */
	private static String guessCharset(byte[] header, int len, CharacterSet cset) {
		assert header != null;
		assert cset != null;

		// Sentinel that ends the loop on an unexpected token; it is compared by identity, so a
		// declared encoding spelled unknown, built fresh from a buffer, is still returned.
		final String Unknown = "unknown"; 
		String charsetName = null;
		for(int ix=0; ix<len && charsetName == null; ix++ ){
			int c = cset.c(header[ix]);
			switch (c) {
				case NEW_LINE:
				case PSEUDO_NEW_LINE:
				case WS09:
				case WS20:
				break;
				// A quoted string is skipped by advancing to the matching closing quote; the
				// loop's increment then moves past it.
				case '\'':
				case '"' :
					ix++;
					while( ix < len && c != cset.c(header[ix]))ix++;
				break;
				// An XQuery comment is skipped with a nesting count, so (: a (: b :) c :) is
				// passed over as one comment, ending on its last closing parenthesis.
				case '(' :
					if( ix + 1 < len && cset.c(header[ix+1]) == ':'){
						int nesting = 1;
						ix++;
						for(ix++;ix<len;ix++){
							if( cset.c(header[ix]) == ':' && ix + 1 < len && cset.c(header[ix+1]) == ')'){
								ix++;
								if(--nesting == 0)break;
							}else if(cset.c(header[ix]) == '(' && ix + 1 < len && cset.c(header[ix+1]) == ':'){
								nesting++;
							}
						}
					}
				break;
				// Only the full word version is accepted; any other word starting with v ends the
				// scan.
				case 'v':
					if( ix + 1 < len && cset.c(header[ix+1]) == 'e'
						&& ix + 2 < len && cset.c(header[ix+2]) == 'r'
						&& ix + 3 < len && cset.c(header[ix+3]) == 's'
						&& ix + 4 < len && cset.c(header[ix+4]) == 'i'
						&& ix + 5 < len && cset.c(header[ix+5]) == 'o'
						&& ix + 6 < len && cset.c(header[ix+6]) == 'n'){
						ix += 6;
					}else{
						charsetName = Unknown;
					}
				break;
				// After the word encoding, whitespace is skipped and a quoted name, if present,
				// becomes the result; without a quoted name scanning continues.
				case 'e':
					if( ix + 1 < len && cset.c(header[ix+1]) == 'n'
						&& ix + 2 < len && cset.c(header[ix+2]) == 'c'
						&& ix + 3 < len && cset.c(header[ix+3]) == 'o'
						&& ix + 4 < len && cset.c(header[ix+4]) == 'd'
						&& ix + 5 < len && cset.c(header[ix+5]) == 'i'
						&& ix + 6 < len && cset.c(header[ix+6]) == 'n'
						&& ix + 7 < len && cset.c(header[ix+7]) == 'g'){
						ix += 7;
						if( ix + 1 < len){
							// Advances at least once past the g of encoding, then over whitespace,
							// stopping on the first other character or at the end of the header.
							do{
								ix++;c = cset.c(header[ix]);
							}while(ix + 1 < len && (c == NEW_LINE || c == PSEUDO_NEW_LINE || c == WS09 || c == WS20));
							if( c == '\'' || c == '"'){
								StringBuffer buf = new StringBuffer();
								for(ix++;ix<len;ix++){
									char cc = (char) cset.c(header[ix]);
									if( c == cc){
										break;
									}
									buf.append(cc);
								}
								if( buf.length() > 0)charsetName = buf.toString();
							}
						}
					}
				break;
				// Only the full word xquery is accepted; other words starting with x end the scan.
				case 'x':
					if( ix + 1 < len && cset.c(header[ix+1]) == 'q'
						&& ix + 2 < len && cset.c(header[ix+2]) == 'u'
						&& ix + 3 < len && cset.c(header[ix+3]) == 'e'
						&& ix + 4 < len && cset.c(header[ix+4]) == 'r'
						&& ix + 5 < len && cset.c(header[ix+5]) == 'y'){
						ix += 5;
					}else{
						charsetName = Unknown;
					}
				break;
				// Any character not handled above marks the text as not an encoding declaration.
				default:
					charsetName = Unknown;
			}
		}
		// The sentinel is turned into null so detectEncoding tries the next character set or falls
		// back to UTF-8.
		charsetName = (charsetName == Unknown) ? null : charsetName;
		return charsetName;
	}
	
    /**
     * Maps one raw byte to a character code so guessCharset can read ASCII-compatible and EBCDIC
     * headers with the same token tests.
     */
    private interface CharacterSet{
    	public int c(byte b);
    }
	
	private static class AsciiCharacterSet implements CharacterSet{

		/**
		 * Masking turns Java's signed byte into the range 0 to 255; for example (byte)0xC3 gives
		 * 195 rather than -61.
		 */
		public int c(byte b) {
			return(b & 0xFF);
		}
	}
	
	private static class EbcdicCharacterSet implements CharacterSet{

		/**
		 * Translates only the bytes guessCharset needs to recognise (whitespace, quotes,
		 * punctuation, letters and digits) into their ASCII codes.
		 */
		public int c(byte b) {
			switch (b){

			case (byte)0x05: return('\t');
			case (byte)0x0D: return('\r');
			case (byte)0x15: return('\n');
			case (byte)0x40: return(' ');
			case (byte)0x4D: return('(');
			case (byte)0x5D: return(')');
			case (byte)0x5E: return(';');
			case (byte)0x60: return('-');
			case (byte)0x6D: return('_');
			case (byte)0x7A: return(':');
			case (byte)0x7D: return('\'');
			case (byte)0x7F: return('"');
			
			case (byte)0x81: return('a');
			case (byte)0x82: return('b');
			case (byte)0x83: return('c');
			case (byte)0x84: return('d');
			case (byte)0x85: return('e');
			case (byte)0x86: return('f');
			case (byte)0x87: return('g');
			case (byte)0x88: return('h');
			case (byte)0x89: return('i');
			case (byte)0x91: return('j');
			case (byte)0x92: return('k');
			case (byte)0x93: return('l');
			case (byte)0x94: return('m');
			case (byte)0x95: return('n');
			case (byte)0x96: return('o');
			case (byte)0x97: return('p');
			case (byte)0x98: return('q');
			case (byte)0x99: return('r');
			case (byte)0xA2: return('s');
			case (byte)0xA3: return('t');
			case (byte)0xA4: return('u');
			case (byte)0xA5: return('v');
			case (byte)0xA6: return('w');
			case (byte)0xA7: return('x');
			case (byte)0xA8: return('y');
			case (byte)0xA9: return('z');

			case (byte)0xC1: return('A');
			case (byte)0xC2: return('B');
			case (byte)0xC3: return('C');
			case (byte)0xC4: return('D');
			case (byte)0xC5: return('E');
			case (byte)0xC6: return('F');
			case (byte)0xC7: return('G');
			case (byte)0xC8: return('H');
			case (byte)0xC9: return('I');
			case (byte)0xD1: return('J');
			case (byte)0xD2: return('K');
			case (byte)0xD3: return('L');
			case (byte)0xD4: return('M');
			case (byte)0xD5: return('N');
			case (byte)0xD6: return('O');
			case (byte)0xD7: return('P');
			case (byte)0xD8: return('Q');
			case (byte)0xD9: return('R');
			case (byte)0xE2: return('S');
			case (byte)0xE3: return('T');
			case (byte)0xE4: return('U');
			case (byte)0xE5: return('V');
			case (byte)0xE6: return('W');
			case (byte)0xE7: return('X');
			case (byte)0xE8: return('Y');
			case (byte)0xE9: return('Z');

			case (byte)0xF0: return('0');
			case (byte)0xF1: return('1');
			case (byte)0xF2: return('2');
			case (byte)0xF3: return('3');
			case (byte)0xF4: return('4');
			case (byte)0xF5: return('5');
			case (byte)0xF6: return('6');
			case (byte)0xF7: return('7');
			case (byte)0xF8: return('8');
			case (byte)0xF9: return('9');
			
			// Unlisted bytes pass through as unsigned values, so the scanner treats them like
			// ASCII codes.
			default:
				return(b & 0xFF);
			}
		}
	}
	
    private static final byte FE = (byte)0xFE;
    private static final byte EF = (byte)0xEF;
    private static final byte FF = (byte)0xFF;
    private static final byte BB = (byte)0xBB;
    private static final byte BF = (byte)0xBF;
    private static final byte OO = (byte)0x00;


}
