package com.qualabex.xmlconverter.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Checks for the presence of BOMs (byte order marks) 
 * at the beginning of a stream, and returns a reader
 * using the encoding indicated by the BOM.
 * 
 *
 */
public class BOMDetector {

	
	/** True if test mode is in use*/
	private static boolean m_debug;

	/**
	 * The constructor is private since its not instantiable.
	 * No instance is used;
	 */
	private BOMDetector(){
		
	};
	
	/**
	 * Abstracts the tests for BOMS.
	 * @param is The inputstream to test for BOMs.
	 * @param prefence The encoding to use when none is detected.
	 * @return A reader that supports the most adequate encoding detected.
	 * @throws IOException if there are problems using the input stream.
	 */
	public static Reader getReader(InputStream is, String prefence) throws IOException{
		DetectorStream detectorStream = new DetectorStream(is);
		// An encoding found from a BOM takes priority over the caller's preference.
		String chosenEncoding=detectorStream.getEncoding();
		
		if(chosenEncoding==null && prefence!=null){
			chosenEncoding=prefence;
		}

		if (chosenEncoding==null){
			// With neither a BOM nor a preference, the platform default charset is used.
			return  new InputStreamReader(detectorStream);
			
		}else if ("raw".equalsIgnoreCase(chosenEncoding)){ //$NON-NLS-1$
			return new InputStreamReader(detectorStream, new RawCharset().newDecoder());
			
		}else if ("ebcdic".equalsIgnoreCase(chosenEncoding)) { //$NON-NLS-1$
			return new InputStreamReader(detectorStream, new EbcdicCharset().newDecoder());
		}else{
			// An unrecognised name throws UnsupportedEncodingException.
			return new InputStreamReader(detectorStream, chosenEncoding);
		}
	}
	

	/**
	 * Indique si le mode test est actif.
	 * @return True si le mode de test est actif.
	 */
	static boolean getTestMode() {

		return m_debug;
	}
	
	/**
	 * Active ou désactive le mode de test.
	 * @param debug True pour activer le mode de test.
	 */
	static void setTestMode(boolean debug) {

		m_debug = debug;
	}
}
