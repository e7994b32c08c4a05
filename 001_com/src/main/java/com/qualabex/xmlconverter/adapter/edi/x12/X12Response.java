package com.qualabex.xmlconverter.adapter.edi.x12;

import com.qualabex.xmlconverter.adapter.edi.EDIConverterException;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.adapter.edi.SegmentDefinition;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.analyze.EDITestListener;
import com.qualabex.xmlconverter.analyze.Level;
import com.qualabex.xmlconverter.analyze.SegAndErrors;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;

import java.io.IOException;
import java.util.Iterator;

/**
 * Builds the responses to a parsed X12 input through an XWriter: first a Receipt tree with a TA1
 * per interchange, then an Acknowledgement tree with 997 and/or 999 sets per functional group. The
 * per-call state lives in fields, so one instance should not write two responses at the same time.
 */
public class X12Response
{
	private X12 m_dialect;
	private EDITestListener m_listener;
	private XWriter m_xw;
	private String m_version6; // the 6-digit version from ISA12
	/**
	 * Recomputed for every group before createGS and createST read it, so it must be set before
	 * either is called.
	 */
	private String m_versionGS = null; // version for GS08
	private boolean m_loopnames;
	/**
	 * Reset to 0 for each ISA written, so GS06 runs 1, 2, 3 within one interchange, continuing
	 * across the 997 and 999 passes.
	 */
	private int m_nextGSControlNumber;
	
	public X12Response(X12 dialect) {
		m_dialect = dialect;
	}
	
	public void writeResponse( EDITestListener listener, XWriter xw ) throws Exception {
		m_listener = listener;
		m_xw = xw;
		// Both trees go to the same writer; the receipt is written completely before the
		// acknowledgment starts.
		m_loopnames = m_dialect.getEDI().getNamedLoops();
		
		writeTA1Ack();
		writeAcknowledgment();
	}

	/**
	 *  Create a TA1 acknowledgment (and ISA/IEA envelope) from the incoming ISA.
	 *  
	 *  Interchanges with a version that predates the TA1 are skipped.
	 */
	private void writeTA1Ack()
		throws Exception
	{
		m_xw.startElement( "Receipt" );
		// The "xr" parameter names the root ("X12" when empty, else the dialect name) and also
		// chooses 997 or 999 in writeAcknowledgment.
		if( Is.isEmpty( m_dialect.getEDI().getAdapterParam("xr")) ) {
			m_xw.startElement( "X12" );
		} else
			m_xw.startElement( m_dialect.getName() );
		
		Iterator<Level> iter = m_listener.getInterchangeIterator();
		while( iter.hasNext() ) {
			Level interchange = iter.next();
			
			Segment isa = interchange.getFirstSegmentByName( "ISA" );
			if( isa != null ) {

				// get the 6-digit version for use later
				m_version6 = getVersion6( isa );
				// for pre-TA1 versions, the ISA/IEA are not returned. 
				if( X12Version.isPreTA1(m_version6) ) continue; // pre-TA1
				createISAFromIncomingMessage( isa );
				createISX();
				IntAckCode iac = getAckReqCode( interchange, isa );
				createTA1FromIncomingISA( isa, iac );
				
				// The IEA is written empty; its values are not filled in here.
				m_xw.startElement( "IEA" );
				// not in response
				m_xw.endElement();
			}
		}
		
		m_xw.endElement();  // X12/dialect name
		m_xw.endElement();  // Receipt
	}

	/**
	 *  create the ISX segment if a release character or an ISX02 value is known.
	 */
	private void createISX() throws Exception {
		
		// only written if the dialect defines an ISX segment
		if( m_dialect.lookupSegment( "ISX" ) == null ) return;
		
		char release = m_dialect.getEDI().getSymbol().peekRelease();
		String encoding = m_dialect.memoryRecall("ISX", 2);
		// '\uffff' means no release character
		if( release == '\uffff' && encoding == null )
			return;

		m_xw.startElement( "ISX" );

		if( release != '\uffff' ) {
			m_xw.startElement( "ISX01" );
			m_xw.characters( CharHelpers.encodeSymbol(release) );
			m_xw.endElement();
		}
		
		if( encoding != null ) {
			m_xw.startElement( "ISX02" );
			m_xw.characters( encoding );
			m_xw.endElement();
		}
		
		m_xw.endElement();  // ISX
	}
	
	/**
	 *  TA1 requires an acknowledgment code with an error number if the code was not
	 *  'A'.
	 *  
	 *  'R' takes precedence over 'E': if there is any header error, use 'R' and the
	 *  first header error.  Otherwise the first header warning gives 'E'.
	 */
	private IntAckCode getAckReqCode( Level interchange, Segment isa ) throws Exception {
		// Starts as 'A' with no native code, so an interchange without header errors or warnings
		// reports "000" in TA105.
		IntAckCode iac = new IntAckCode();

		// this section uses the native code of the exception
		SegAndErrors sae = interchange.getFirstHeaderWithError();
		// Errors take precedence over warnings; a warning is consulted only when no header has an
		// error.
		if( sae == null ) sae = interchange.getFirstHeaderWithWarning();
		if( sae != null ) {
			iac.ackLevel = 'R';
			ConverterException ce = sae.getFirstError();
			if( ce == null ) {
				ce = sae.getFirstWarning();
				iac.ackLevel = 'E';
			}
			if( ce instanceof EDIConverterException )
				iac.nativeCode = ((EDIConverterException)ce).getNativeCode();
			// Also applies when the exception is not an EDIConverterException, so a non-'A' level
			// never has a null code.
			if( iac.nativeCode == null ) iac.nativeCode = "022"; // unknown error
		}
		
		return iac;
	}
	
	/**
	 * return the I13 value.  this is a helper function since I13 is sometimes used
	 * without regard to whether the data is actually valid.
	 */
	private char getI13( Segment isa ) {
		String v = isa.getTokenValue( StandardAddress.P14 );
		// An empty ISA14 counts as '0', which in the 'a' TA1 mode below means no TA1.
		return (Is.isEmpty(v) ? '0' : v.charAt(0) );
	}
	
	/*
	 *  -- the following writes the 997/999 acknowledgment
	 */
	private void writeAcknowledgment()
		throws Exception
	{
		m_xw.startElement( "Acknowledgement" );
		if( Is.isEmpty( m_dialect.getEDI().getAdapterParam("xr")) ) {
			m_xw.startElement( "X12" );
		} else
			m_xw.startElement( m_dialect.getName() );

		Iterator<Level> iter = m_listener.getInterchangeIterator();
		while( iter.hasNext() ) {
			Level interchange = iter.next();
			
			boolean useGS = true;  // do we create the GS/GE
			// Any interchange header error suppresses every GS group and 997/999 for that
			// interchange; only a TA1 can then be returned.
			if( interchange.getFirstHeaderWithError() != null ) 
				useGS = false;

			Segment isa = interchange.getFirstSegmentByName( "ISA" );
			if( isa == null ) continue;
			// get the 6-digit version for use later
			m_version6 = getVersion6( isa );
			// 'n' turns TA1 off; pre-TA1 versions never get one, whatever the setting.
			boolean useTA1 = (!X12Version.isPreTA1(m_version6) && m_dialect.getEDI().getAcknowledgementWithTA1() != 'n');
			
			IntAckCode iac = null;
			// In 'a' mode ISA14 can only turn the TA1 off, never on. The code computed for cases
			// '2' and '3' is reused below.
			if( m_dialect.getEDI().getAcknowledgementWithTA1() == 'a' ) {
				switch( getI13(isa) ) {
					case '0':  // no TA1 is acceptable
						useTA1 = false; break;
					case '1':  // no requirement - use TA1 as configured
						break;
					case '2':  // send TA1 only on rejection
						iac = getAckReqCode(interchange,isa); 
						if( iac.ackLevel != 'R' )
							useTA1 = false;   // only allow TA1 if this *is* a reject
						break;
					case '3':  // send TA1 only if not accepted
						iac = getAckReqCode(interchange,isa); 
						if( iac.ackLevel == 'A' )
							useTA1 = false;   // only allow TA1 if this is not an acceptance
						break;
					default:  // I13 is not valid
						useTA1 = false; break;
				}
			}
			
			// if we need an ISA, then we need an ISX if it was received
			if( useGS || useTA1 ) {
				createISAFromIncomingMessage( isa );
				createISX();
			}
			
			// TA1 is created for issues in the ISA/IEA segments
			if( useTA1 != false ) {
				if( iac == null ) iac = getAckReqCode( interchange, isa );
				createTA1FromIncomingISA( isa, iac );
			}
			
			if( useGS ) {  // incoming ISA is good
			
				// determine what types of responses to generate
				String xr = m_dialect.getEDI().getAdapterParam( "xr" );
				boolean try997 = xr != null && xr.contains( "997" );
				boolean try999 = xr != null && xr.contains( "999" );
				// When neither version is named in "xr" (or it is null), only a 997 is produced.
				int [] responses = new int[1];
				if( try997 & try999 ) {   // allow both 997 and 999
					responses = new int[]{ 997, 999 };
				} else {
					responses[0] = try999 ? 999 : 997;
				}

				for( int response : responses ) {
					// write one acknowledgment per incoming group
					Iterator<Level> groupIterator = interchange.getChildIterator();
					while( groupIterator.hasNext() ) {
						Level group = groupIterator.next();

						// if the group contains only 997/999 transactions, then don't issue an ack
						if( containsOnly997or999Transactions(group) )
							continue;

						Segment gs = group.getFirstSegmentByName( "GS" );
						Segment ge = group.getFirstSegmentByName( "GE" );
						// compute the GS08 version for use later
						m_versionGS = gs.getTokenValue( StandardAddress.P8 );
						String v6 = X12Version.cleanISA12( m_versionGS, 6 );
						// Both positions come from the incoming GS08, before m_versionGS is
						// overwritten below.
						int xIndex = m_versionGS.indexOf( 'X' );
						int aIndex = m_versionGS.indexOf( 'A');
						String suffix = aIndex == -1 ? "" : "A1";
						// the response type actually written for this group
						int pass = response;
						// With both passes requested, a group whose version has no 999 is skipped
						// here because the 997 pass already covered it. With only 999 requested,
						// it falls back to a 997.
						if( response == 999 && !X12Version.uses999(m_versionGS)) {
							if( responses.length == 2 ) continue;
							pass = 997;
						}
						// For a 5010-range version containing 'X', the 999 gets v6 + "X231", plus
						// "A1" if the incoming GS08 contains 'A'; the 997 gets v6 + "X230". In the
						// 6000 range only the 999 is rewritten (X290); the 997 keeps the incoming
						// GS08. Any other version becomes the bare 6-digit value.
						if( xIndex > -1 && X12Version.compareVersion( v6, "005000" ) >= 0 && X12Version.compareVersion( v6, "006000" ) < 0 ) {
							m_versionGS = pass == 999 ? v6 + "X231" + suffix : v6 + "X230";
						} else if( xIndex > -1 && X12Version.compareVersion( v6, "006000" ) >= 0 && X12Version.compareVersion( v6, "007000" ) < 0 ) {
							m_versionGS = pass == 999 ? v6 + "X290" + suffix : m_versionGS;
						} else {
							m_versionGS = v6;
						}
						
						createGS( gs );

						m_xw.startElement( pass == 999 ? "TS_999" : "TS_997" );
						createST( gs, pass );
						createAK1( gs, group );

						Totals transactionTotals = new Totals();

						// acknowledge every transaction in the group except 997/999 transactions
						Iterator<Level> messageIterator = group.getChildIterator();
						while( messageIterator.hasNext() ) {
							Level message = messageIterator.next();
							// Incoming 997/999 sets are neither acknowledged nor counted in the
							// AK9 totals.
							if( is997or999( message ) ) continue;
							processMessage( message, transactionTotals, pass );
						}
						// AK9 must follow all AK2 groups because it reads the totals they
						// accumulated.
						createAK9( ge, group, transactionTotals );  // will be 'R' on failure
						createSE( gs );
						m_xw.endElement(); // TS_997/TS_999
						createGE( gs );
					}
				} // for response
			} //if( useGS )
			
			if( useGS || useTA1 ) {
				m_xw.startElement( "IEA" );
				m_xw.endElement();  // IEA
			}
		} // while InterchangeIterator
		
		m_xw.endElement();  // X12/dialect name
		m_xw.endElement();  // Acknowledgement
	}
	
	private void processMessage(Level message, Totals transactionTotals, int pass) throws Exception {
		char code = 'A';
		// Every transaction is counted before the outcome is known; only accepted ones also call
		// accept().
		transactionTotals.count();
		Segment st = message.getFirstSegmentByName( "ST" );

		// Body errors are judged per pass, so the same transaction can be accepted in the 997 and
		// rejected in the 999.
		if( message.getFirstHeaderWithError() != null || message.hasBodyErrors( pass ) ) {
			code = 'R';
		} else {
			transactionTotals.accept();
		}

		m_xw.startElement( m_loopnames ? "GROUP_AK2" : "GROUP_1" );
		createAK2( st );

		// report every segment that has errors
		for( SegAndErrors sae : message.getSegmentList() ) {
			Iterator<ConverterException> errorIter = sae.getErrorIterator();
			if( !errorIter.hasNext() ) continue;
			processSegment( message, sae, st, pass );
		}
		
		createAK5orIK5( code, pass );

		m_xw.endElement();  // GROUP_AK2
	}
	
	/*
	 *  -- one segment has been isolated - create a GROUP_AK3/4 for the errors in this segment
	 */
	private void processSegment(Level message, SegAndErrors sae, Segment st, int pass ) throws Exception {
		ConverterException firstError =  sae.getFirstError();  // the first error found
		// A segment is only skipped when its sole error is the "not used" one; with more errors it
		// is still reported.
		if( sae.getNotUsedError() != null && pass == 997 && sae.errorCount() == 1 )
			return;  // a lone "not used" error is not reported in a 997
		m_xw.startElement( m_loopnames ? pass == 999 ? "GROUP_IK3" : "GROUP_AK3" : "GROUP_2");

		// process the segment itself
		createAK3orIK3( message, sae, pass );

		// issue a CTX element for an error on a situational element
		boolean isSituational = false;
		EDIConverterException edice = firstError instanceof EDIConverterException ? (EDIConverterException)firstError : null;
		if( edice != null ) {
			isSituational = isSituationalType( sae, edice.getElementPosition() );
		}
		if( pass == 999 && isSituational ) {
			createCTX( sae, st, null );
		}

		// A segment-level error is reported by the AK3/IK3 alone, with no element detail.
		if( sae.getFirstSegmentError() == null ) { // If a segment error was recorded, do not iterate
			Iterator<ConverterException> tce = sae.getErrorIterator();
			// The limit counts every error taken from the iterator, including those skipped by the
			// test below.
			for( int i = 1; i <= 99 /* restrict the number of reported element errors */ && tce.hasNext(); ++i ) {
				ConverterException ce = tce.next();
				// Error 221 is left out of 997 passes only; non-EDI exceptions never produce an
				// AK4/IK4.
				if( ce instanceof EDIConverterException && (ce.getError() != 221 || pass != 997) ) {
					m_xw.startElement( m_loopnames ? pass == 999 ? "GROUP_IK4" : "GROUP_AK4" : "GROUP_3" );
					createAK4orIK4( (EDIConverterException)ce, pass );
					// maybe issue CTX element
					if( pass == 999 && isSituationalType(sae, ((EDIConverterException)ce).getElementPosition()) ) {
						createCTX( sae, st, (EDIConverterException)ce );
					}
					m_xw.endElement(); // GROUP_AK4/IK4
				}
			}
		} // first segment error == null 
		m_xw.endElement();  // GROUP_AK3/IK3
	}
	
	/**
	 * Returns true to indicate that we CAN insert a CTX segment for this element.
	 * The logic defaults to true for everything not covered.
	 *
	 *@param pos The element position 
	 */
	private boolean isSituationalType(SegAndErrors sae, int pos) {
		boolean is5010XVersion = ((X12Version)m_dialect.getVersionInfo()).compare5010XVersion();
		// Only 5010X versions with an X12Segment and a real element position are checked; every
		// other case allows the CTX.
		if( is5010XVersion && sae.getSegment() instanceof X12Segment && pos > 0 ) {
			return ((X12Segment)sae.getSegment()).checkForSituationalElement( pos );
		}	
		return true;
	}
	
	/**
	 * Get the atomic element: drop everything up to the first ':' and end the
	 * value at the first space, if there is one.
	 */
	private String getAtomicElement( String code ) {
		// Example: "ABC:123 xyz" becomes "123". A leading space is kept, because only a space
		// after position 0 ends the value.
		if (code.indexOf(':') >= 0 ) {
			code = code.substring(code.indexOf(':') + 1);
		}
		
		if (code.indexOf(' ') > 0 ) {
			code = code.substring(0, code.indexOf(' '));
		}
		
		return code;
	}
	
	/*
	 * The 6-digit version derived from ISA12.
	 */
	private String getVersion6( Segment isa ) {
		return X12Version.cleanISA12( isa.getTokenValue( StandardAddress.P12 ), 6 );
	}
	
	private void createISAFromIncomingMessage( Segment isa ) throws Exception {
		
		// A new interchange restarts the group control numbers.
		m_nextGSControlNumber = 0;
		m_xw.startElement( "ISA" );
		String isa01 = isa.getTokenValue( StandardAddress.P1 );
		m_dialect.writeResponseNode( m_xw, "ISA01", decodeName("I01"), 2, isa01, decodeValue("I01", isa01, false) );
		m_dialect.copyResponseNode( m_xw, isa, "ISA02", 10, decodeName("I02"), 2, 0 );
		String isa03 = isa.getTokenValue( StandardAddress.P3 );
		m_dialect.writeResponseNode( m_xw, "ISA03", decodeName("I03"), 2, isa03, decodeValue("I03", isa03, false) );
		m_dialect.copyResponseNode( m_xw, isa, "ISA04", 10, decodeName("I04"), 4, 0 );
		// The qualifiers are taken from the opposite positions, so ISA05 comes from the incoming
		// ISA07 and ISA07 from the incoming ISA05.
		String isa05 = isa.getTokenValue( StandardAddress.P7 );
		m_dialect.writeResponseNode( m_xw, "ISA05", decodeName("I05"), 2, isa05, decodeValue("I05", isa05, false) );
		m_dialect.copyResponseNode( m_xw, isa, "ISA06", 15, decodeName("I06"), 8, 0 );
		String isa07 = isa.getTokenValue( StandardAddress.P5 );
		m_dialect.writeResponseNode( m_xw, "ISA07", decodeName("I05"), 2, isa07, decodeValue("I05", isa07, false) );
		m_dialect.copyResponseNode( m_xw, isa, "ISA08", 15, decodeName("I07"), 6, 0 );
		
		// ISA11 is the standards ID before repetitions were supported, else the repetition separator
		String isa11 = isa.getTokenValue( StandardAddress.P11 );
		// The dialect's version decides whether ISA11 is decoded as a standards ID or passed
		// through as a separator.
		if( ((X12Version)m_dialect.getVersionInfo()).isPreRepeat() ) {
			m_dialect.writeResponseNode( m_xw, "ISA11", decodeName("I10"), 0, isa11, decodeValue("I10", isa11, true) );
		} else {
			m_dialect.writeResponseNode( m_xw, "ISA11", decodeName("I65"), 0, isa11, null );  // not validated
		}
		
		// ISA12 is written as a 5-digit version
		String isa12 = X12Version.cleanISA12(isa.getTokenValue( StandardAddress.P12 ), 5);
		m_dialect.writeResponseNode( m_xw, "ISA12", decodeName("I11"), 5, isa12, null );
		// ISA13 is always written as "0", independent of the incoming control number.
		m_dialect.writeResponseNode( m_xw, "ISA13", decodeName("I12"), 9, "0", null );

		// ISA14 is always 0
		m_dialect.writeResponseNode( m_xw, "ISA14", decodeName("I13"), 1, "0", decodeValue("I13", "0", false) );
		
		// this field, if present, has the value we want for ISA15
		String isa15 = isa.getTokenValue( StandardAddress.P15 );
		m_dialect.writeResponseNode( m_xw, "ISA15", decodeName("I14"), 1, isa15, decodeValue("I14", isa15, false) );
		
		m_dialect.copyResponseNode( m_xw, isa, "ISA16", 0, decodeName("I15"), 16, 0 );

		m_xw.endElement();
	}
	
	/**
	 * Create the TA1 for the incoming ISA.
	 */
	private void createTA1FromIncomingISA( Segment isa, IntAckCode iac ) throws Exception {
		
		m_xw.startElement( "TA1" );
	
		// control number: if not found or empty, we want all zeros.
		String ta101 = isa.getTokenValue( new StandardAddress( 13, 0, 1 ) ); // #13
		// Example: "123" becomes "000000123", and a missing value becomes nine zeros.
		ta101 = Str.lpad( (ta101==null ? "" : ta101), 9, '0' );
		m_dialect.writeResponseNode( m_xw, "TA101", decodeName("I12"), 9, ta101, null );
		m_dialect.copyResponseNode( m_xw, isa, "TA102", 0, decodeName("I08"), 9, 0 );
		m_dialect.copyResponseNode( m_xw, isa, "TA103", 0, decodeName("I09"), 10, 0 );
		m_dialect.writeResponseNode( m_xw, "TA104", decodeName("I17"), 1, iac.getAckLevel(), decodeValue("I17", iac.getAckLevel(), false));
		String noteCode = iac.getNativeCode();
		// Native "7" is written as "016"; other codes are padded, e.g. "22" becomes "022". An 'A'
		// level always yields "000".
		noteCode = noteCode.equals("7") ? "016" : Str.lpad(noteCode,3,'0');
		m_dialect.writeResponseNode( m_xw, "TA105", decodeName("I18"), 3, noteCode, decodeValue("I18", noteCode, false) );
		
		m_xw.endElement();  // TA1
	}
	
	// return true if all of the messages in the group are 997/999 transactions
	private boolean containsOnly997or999Transactions(Level group) {
		Iterator<Level> iter = group.getChildIterator();
		while( iter.hasNext() ) {
			Level message = iter.next();
			if( !is997or999(message) ) return false;
		}
		return true;
	}

	private boolean is997or999(Level message)
	{
		Segment stSeg = message.getFirstSegmentByName( "ST" );
		String transaction = stSeg.getTokenValue( StandardAddress.P1 );
		return "997".equals( transaction ) || "999".equals( transaction );
	}

	private void createGS( Segment gs ) throws Exception {
		m_xw.startElement( "GS" );
		
		m_dialect.writeResponseNode( m_xw, "GS01", decodeName("479"), 2, "FA", decodeValue("479","FA", false) );
		m_dialect.copyResponseNode( m_xw, gs, "GS02", 15, decodeName("142"), 3, 0 );
		m_dialect.copyResponseNode( m_xw, gs, "GS03", 15, decodeName("124"), 2, 0 );
		m_dialect.writeResponseNode( m_xw, "GS06", decodeName("28"), 9, Integer.toString(++m_nextGSControlNumber), null );  // increment each time
		String gs07 = gs.getTokenValue( StandardAddress.P7 );
		m_dialect.writeResponseNode( m_xw, "GS07", decodeName("455"), 2, gs07, decodeValue("455", gs07, false) );
		String gs08 = m_versionGS; // computed from the incoming GS08
		if( !Is.isEmpty(gs08) )
			m_dialect.writeResponseNode( m_xw, "GS08", decodeName("480"), 12, gs08, null );

		m_xw.endElement();  // GS
	}

	private void createGE( Segment gs ) throws Exception {
		m_xw.startElement( "GE" );
		
		// not in response

		m_xw.endElement();
	}

	private void createST( Segment gs, int pass ) throws Exception {
		
		m_xw.startElement( "ST" );

		m_dialect.writeResponseNode( m_xw, "ST01", pass == 999 ? "999" : "997" );
		m_dialect.writeResponseNode( m_xw, "ST02", "0" );

		if( !Is.isEmpty(m_versionGS) && X12Version.usesST03(m_versionGS) ) {
			String st03 = m_versionGS;
			// shorten if necessary
			if( st03.length() > 35 ) st03 = st03.substring(0,35);
			m_dialect.writeResponseNode( m_xw, "ST03", st03 );
		}

		m_xw.endElement();  // ST
	}

	private void createSE( Segment gs ) throws Exception {
		
		m_xw.startElement( "SE" );

		m_xw.endElement();  // SE
	}

	/**
	 * @param gs the GS segment
	 * @param group the functional group
	 * @throws Exception
	 */
	private void createAK1( Segment gs, Level group ) throws Exception {
		
		m_xw.startElement( "AK1" );

		String ak101 = gs.getTokenValue( StandardAddress.P1 );
		m_dialect.writeResponseNode( m_xw, "AK101", decodeName("479"), 2, ak101, decodeValue("479", ak101, true) );

		m_dialect.copyResponseNode( m_xw, gs, "AK102", 9, decodeName("28"), 6, 0 );
		
		if( X12Version.usesAK103(m_version6) ) {
			String groupVersion = gs.getTokenValue( StandardAddress.P8 );
			// When the dialect's GS08 definition allows at most 6 characters, the group version is
			// cut to its 6-digit form.
			if( gs.structure().get(StandardAddress.P8).maximum() == 6 )
				groupVersion = X12Version.cleanISA12( groupVersion, 6 ); // get back to "6"
			m_dialect.writeResponseNode( m_xw, "AK103", decodeName("480"), 12, groupVersion, null );
		}

		m_xw.endElement();  // AK1
	}

	/**
	 * @param st the ST segment
	 * @throws Exception
	 */
	private void createAK2( Segment st ) throws Exception {
		
		m_xw.startElement( "AK2" );

		String code = st.getTokenValue( StandardAddress.P1 );
		// Longer codes are cut to 3 characters; a missing code is written empty with no decoded
		// value.
		code = (code == null ? null : code.length() <= 3 ? code : code.substring(0, 3));
		m_dialect.writeResponseNode( m_xw, "AK201", decodeName("143"), 3, code == null ? "" : code, code == null ? null : decodeValue("143", code, true) );
		m_dialect.copyResponseNode( m_xw, st, "AK202", 9, decodeName("329"), 2, 0 );
		
		String version = st.getTokenValue( StandardAddress.P3 );
		if( !Is.isEmpty(version) )
			m_dialect.copyResponseNode( m_xw, st, "AK203", 35, decodeName("1705"), 3, 0 );

		m_xw.endElement();  // AK2
	}

	/**
	 * @param message the transaction set containing the segment
	 * @param sae the segment and its errors
	 * @param pass 997 or 999
	 * @throws Exception
	 */
	private void createAK3orIK3( Level message, SegAndErrors sae, int pass ) throws Exception {
		
		String segment = pass == 999 ? "IK3" : "AK3";
		String table   = pass == 999 ? "620" : "720";
		
		// Position is 1-based relative to the transaction's first segment: segnum 12 with a first
		// segnum of 10 gives 3.
		int segNum = (sae.getSegnum() + 1 - message.getFirstSegnum());
		
		m_xw.startElement( segment );

		m_dialect.writeResponseNode( m_xw, segment + "01", decodeName("721"), 3, sae.getName(), null );
		m_dialect.writeResponseNode( m_xw, segment + "02", decodeName("719"), 10, Integer.toString(segNum), null );

		// the first error always dominates here
		ConverterException ce = sae.getFirstError();
		boolean wrote04 = false;
		EDIConverterException edice = ce instanceof EDIConverterException ? (EDIConverterException)ce : null;
		if( edice != null ) {
			if( !Is.isEmpty(edice.getLoopName()) )
   				m_dialect.writeResponseNode( m_xw, segment + "03", decodeName("447"), getLoopSize(), edice.getLoopName(), null );
			ReMap remap = remap(edice, table);
			if( remap != null ) {
   				m_dialect.writeResponseNode( m_xw, segment + "04", decodeName(remap.table()), 3, remap.value(), decodeValue(remap.table(), remap.value(), false) );
   				wrote04 = true;
			}
		}
		// if we didn't get a native one, then supply a generic one
		if( !wrote04 ) {
			// Native codes that cannot be mapped to this table fall back to the generic "8".
			m_dialect.writeResponseNode( m_xw, segment + "04", decodeName(table), 3, "8", decodeValue(table, "8", false) );
		}

		m_xw.endElement();  // AK3/IK3
	
	}
	
	private void createAK4orIK4( EDIConverterException edice, int pass ) throws Exception {
		
		String segment = pass == 999 ? "IK4" : "AK4";
		
		m_xw.startElement( segment );

		if( ((X12Version)m_dialect.getVersionInfo()).isPreC030() ) {
			// element position as a simple element
			m_dialect.writeResponseNode( m_xw, segment + "01", decodeName("722"), 2, Integer.toString(edice.getElementPosition()), null );
			
		} else {
			
			// element position inside the C030 composite
			m_xw.startElement( segment + "01" );
			m_dialect.writeResponseNode( m_xw, segment + "0101", decodeName("722"), 2, Integer.toString(edice.getElementPosition()), null );
			if( edice.getSubElementPosition() > 0 )
				m_dialect.writeResponseNode( m_xw, segment + "0102", decodeName("1528"), 2, Integer.toString(edice.getSubElementPosition()), null );
			// Repetition is written only as part of the C030 composite; the older simple-element
			// form has no place for it.
			if( useRepetitionValue(edice) ) 
				m_dialect.writeResponseNode( m_xw, segment + "0103", decodeName("1686"), 4, Integer.toString(edice.getRepetition()), null );
			m_xw.endElement();
		}
		
		if( edice.getElement() != null )
			m_dialect.writeResponseNode( m_xw, segment + "02", decodeName("725"), 4, getAtomicElement(edice.getElement()), null );
		
		// determine element error code, defaulting to "1" for blank data, else "7"
		String table = pass == 999 ? "621" : "723";
		ReMap remap = remap( edice, table );
		if( remap == null )
			remap = new ReMap( table, Is.isBlank(edice.getData()) ? "1" : "7" );
		
		m_dialect.writeResponseNode( m_xw, segment + "03", decodeName(remap.table()), 3, remap.value(), decodeValue(remap.table(), remap.value(), false) );
		
		// only write the data if there is any
		if( edice.getData() != null ) {
			m_dialect.writeResponseNode( m_xw, segment + "04", decodeName("724"), 99, edice.getData(), null );
		}
		
		m_xw.endElement();  // AK4/IK4

	}

	// accepted/rejected code
	private void createAK5orIK5( char code, int pass ) throws Exception {
		
		String segment = pass == 999 ? "IK5" : "AK5";

		m_xw.startElement( segment );
		m_dialect.writeResponseNode( m_xw, segment + "01", decodeName("717"), 1, Character.toString(code), decodeValue("717", Character.toString(code), false) );

		// Rejection Reason Codes
		if( code != 'A' ) {
			String table = pass == 999 ? "618" : "718";
			m_dialect.writeResponseNode( m_xw, segment + "02", decodeName(table), 3, "5", decodeValue(table,"5",false) );
		}

		m_xw.endElement();  // AK5/IK5
	}
	
	/**
	 * create the AK9 element.
	 * 
	 *  - reject if the group has a header error
	 *  - accept if all transactions accepted
	 *  - reject if no transaction accepted
	 *  - partial otherwise
	 */
	private void createAK9( Segment ge, Level group, Totals totals ) throws Exception {
		
		m_xw.startElement( "AK9" );
		
		String code;
		// The order matters: an empty group has 0 of 0 accepted, so allAccepted() makes it "A"
		// before noneAccepted() could make it "R". With 3 counted and 1 accepted the result is
		// "P".
		if( group.getFirstHeaderWithError() != null )
				code = "R";
		else if( totals.allAccepted() ) {
			code = "A";
		} else if( totals.noneAccepted() ) {
			code = "R";
		} else {
			code = "P";
		}
			
		m_dialect.writeResponseNode( m_xw, "AK901", decodeName("715"), 1, code, decodeValue("715", code, false) );
		// AK902 is the GE01 count, or "0" when GE or its value is missing.
		String ak902 = ge == null ? "0" : ge.getTokenValue( StandardAddress.P1 );  // get the count from the GE
		m_dialect.writeResponseNode( m_xw, "AK902", decodeName("97"), 6, (Is.isEmpty(ak902) ? "0" : ak902), null );
		
		m_dialect.writeResponseNode( m_xw, "AK903", decodeName("123"), 6, Integer.toString(totals.total()), null );
		m_dialect.writeResponseNode( m_xw, "AK904", decodeName("2"), 6, Integer.toString(totals.accepted()), null );

		String ak905 = calculateAK905(group);
		if( ak905 != null )
			m_dialect.writeResponseNode( m_xw, "AK905", decodeName("716"), 3, ak905, decodeValue("716", ak905, false) );
		
		m_xw.endElement();
	}

	private String calculateAK905( Level group ) {
		// The first segment whose first error carries a table-716 native code decides AK905; the
		// rest are ignored.
		for( SegAndErrors se : group.getSegmentList() ) {
			EDIConverterException ce = null;
			if( se.getFirstError() instanceof EDIConverterException )
				ce = (EDIConverterException)se.getFirstError();
			if( ce != null && "716".equals(ce.getNativeTable()) ) {
				return ce.getNativeCode();
			}
		}
		return null;
	}

	/*
	 * -- code an actual CTX segment using the sae and possibly the ConverterException within it
	 */
	private void createCTX( SegAndErrors sae, Segment st, EDIConverterException ce ) throws Exception {
		
		Segment sg = sae.getSegment();   // the segment being tested
		// ST itself is 1: with ST at segnum 10, segment 12 gives 3.
		int relSegNum = (sae.getSegnum() - st.getSegNum() + 1);  // ST is segment 1
		
		m_xw.startElement( "CTX" );

		if( ((X12Version)m_dialect.getVersionInfo()).isPreC030() ) {
			m_dialect.writeResponseNode( m_xw, "CTX01", decodeName("9999"), 35, "SITUATIONAL TRIGGER", null );
		} else {
			// inside the composite
			m_xw.startElement( "CTX01" );
			m_dialect.writeResponseNode( m_xw, "CTX0101", decodeName("9999"), 35, "SITUATIONAL TRIGGER", null );
			m_xw.endElement();
		}
		
		String name = sae.getName(); 
		// Unlike other calls, the segment definition is passed here in place of a decoded value.
		m_dialect.writeResponseNode( m_xw, "CTX02", decodeName("721"), 3, name, m_dialect.lookupSegment(name) );
		m_dialect.writeResponseNode( m_xw, "CTX03", decodeName("719"), 10, Integer.toString(relSegNum), null );

		// loop name from the segment, else from the exception
		String loop = null;
		if( sg != null && !Is.isEmpty(sg.getLoopName()) )
			loop = sg.getLoopName();
		else if( ce != null && !Is.isEmpty(ce.getLoopName()) )
			loop = ce.getLoopName();
		
		if( !Is.isEmpty(loop) ) {
			m_dialect.writeResponseNode( m_xw, "CTX04", decodeName("447"), getLoopSize(), loop, null );
		}
		
		// the possible call with a ce is from GROUP_3 as CTX05
		if( ce != null && ce.getElementPosition() > 0 ) {
			m_xw.startElement( "CTX05" );
			m_dialect.writeResponseNode( m_xw, "CTX0501", decodeName("722"), 2, Integer.toString(ce.getElementPosition()), null );
			if( ce.getSubElementPosition() > 0 )
				m_dialect.writeResponseNode( m_xw, "CTX0502", decodeName("1528"), 2, Integer.toString(ce.getSubElementPosition()), null );
			if( useRepetitionValue(ce) ) 
				m_dialect.writeResponseNode( m_xw, "CTX0503", decodeName("1686"), 4, Integer.toString(ce.getRepetition()), null );

			m_xw.endElement();
		}
		
		m_xw.endElement();
	}
	
	// acknowledgment level and native error code for the TA1
	private static class IntAckCode {
		char   ackLevel = 'A';
		String nativeCode = null;
		
		/**
		 * For 'A' the stored native code is ignored.
		 */
		String getNativeCode()  { return ackLevel == 'A' ? "000" : nativeCode; }
		String getAckLevel()    { return Character.toString(ackLevel); }
	}
	
	// convenience class to wrap the logic of adjusting an incoming native code based on context
	private static class ReMap {
		private String m_table;
		private String m_value;
		/**
		 * Values go through toString, so integer codes lose padding: a native "005" remapped as an
		 * int becomes "5".
		 */
		ReMap( String table, Object value ) { m_table = table; m_value = value.toString(); }
		String table() { return m_table; }
		String value() { return m_value; }
	}
	
	// utility class in support of AK9 writing
	private static class Totals {
		private int m_total    = 0;
		private int m_accepted = 0;
		void count()   { ++m_total; }
		void accept()  { ++m_accepted; }
		int total()    { return m_total; }
		int accepted() { return m_accepted; }
		boolean noneAccepted()  { return m_accepted == 0; }
		boolean allAccepted()   { return m_total == m_accepted; }
	}
	
	/**
	 *  Returns the code followed by its description, or only the code
	 *  (after reporting an error) if the element is unknown.
	 */
	private String decodeName( String code ) throws ConverterException {
		
		String desc = m_dialect.lookupResponseElement(code);
		if( desc != null )
			return code + ": " + Str.fifth(desc);
		
		// The unknown element is passed to the dialect's error handler as error 67; if that
		// returns, the bare code stands in as the name.
		m_dialect.getEDI().error( 67, null, code );
		return code;
	}
	
	private String decodeValue( String table, String value, boolean optional ) 
		throws IOException
	{
		// A null value gets no decoded value rather than a lookup.
		if( value == null ) return null;
		
		return m_dialect.decodeResponseValue(table, value, optional);
	}
	

	/**
	 *  the max length of the loop name: the adapter setting if positive, else
	 *  the max length from the definition of element 447.
	 */
	private int getLoopSize()
		throws ConverterException
	{
		int size = m_dialect.getEDI().getLoopNameMaxLength();  // the adapter param value overrides
		if( size <= 0 ) {
			String element = m_dialect.lookupResponseElement( "447" );
			size = Numbers.toInteger(Str.nth(element, 3, ',')); // get MAX LENGTH as third item
		}
		return size;
	}
	
	static private ReMap remap( EDIConverterException edice, String outTable ) {
		
		// Without both a native table and code, the caller's default code is used.
		if( edice.getNativeTable() == null || edice.getNativeCode() == null ) return null;
		
		/*
		 *  re-map native codes between the 997 and 999 tables where they share a meaning.
		 *  if the input was already from the desired table then nothing is changed.
		 */
		if( edice.getNativeTable().equals(outTable) ) {  // use as-is if already in desired table
			return new ReMap( edice.getNativeTable(), edice.getNativeCode() );
		}
		
		int i = Numbers.toInteger(edice.getNativeTable());
		int o = Numbers.toInteger(outTable);
		int c = Numbers.toInteger(edice.getNativeCode());
		// Only codes 1-10 and 23-27 are exchanged between the 618 and 718 tables; other codes
		// return null and the caller falls back to its default.
		if( ((i == 618 && o == 718) || (i == 718 && o == 618)) && ( (c>=1 && c<=10) || (c>=23 && c<=27) ) ) {
			return new ReMap( i == 618 ? "718" : "618", c );
		}
		if( ((i == 620 && o == 720) || (i == 720 && o == 620)) && ( (c>=1 && c<=10) ) ) {
			return new ReMap( i == 620 ? "720" : "620", c );
		}
		if( ((i == 621 && o == 723) || (i == 723 && o == 621)) && ( (c>=1 && c<=13) || c == 16) ) {
			return new ReMap( i == 621 ? "723" : "621", c );
		}
		// An element-level code (723) cannot be carried into a segment table, so it collapses to
		// the generic segment code "8".
		if( (i == 723 && o == 620) ) {
			return new ReMap( "620", "8" );
		}
		if( (i == 723 && o == 720) ) {
			return new ReMap( "720", "8" );
		}
		
		// no mapping - the caller supplies a default
		return null;
	}
	
	private boolean useRepetitionValue( EDIConverterException edice ) {
		
		// (1) repetition found explicitly
		if( edice.getRepetition() > 1 ) return true;
		
		// (2) repetition supported based on release level
		if( X12Version.isPreRepeat(m_version6) ) return false;
		
		// (3) repetition supported for this element 
		int element = edice.getElementPosition(); // must be nonzero
		// Position 0 marks an error on the segment rather than on an element.
		if( element == 0 ) return false;  // e.g. because this error was on segment level.
		String segment = edice.getSegmentObj().getNameAndSuffix();
		if( Is.isEmpty(segment)) return false;
		SegmentDefinition sd = m_dialect.getSegmentDefinition( segment );
		String step = sd.getStep( element );
		if( step == null ) return false;  // this shouldn't happen
		
		// (4) repetition is > 1 to support it
		int repeat = 0;
		// Only the leading digits count: "12X" gives 12, and a step starting with a non-digit
		// gives 0, so no repetition.
		for( int i = 0; i < step.length(); ++i ) {
			char c = step.charAt(i);
			if( c < '0' || c > '9' ) break;
			repeat = repeat * 10 + c - '0';
		}
		return repeat > 1;
	}
	
}
