package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 address held as 4 characters, each carrying one byte value from 0 to 255, in network
 * order. XML shows the dotted form.
 */
public class GenericInet4Address extends GenericProtoType {

	public String getExternalName(){
		return "INET4ADDR";
	}
	public String getInternalName(){
		return "ni4";
	}
	public String getJavaType(){
		return "java.net.Inet4Address";
	}
	public String getDescription(){
		return "IPv4 Address";
	}
	public int length(){
		return 4;
	}
	public char[] padding(){
		return new char[]{'0', '\uFFFF'};
	}

	/**
	 * An address of the private 10.x.x.x range.
	 */
	public String sample(Runtype rt){
		return "10." + Numbers.random(0, 255) + '.' + Numbers.random(0, 255) + '.' + Numbers.random(1, 254);
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.INETNAME, // inetNameLookup; host names are resolved
		DataTypeFacet.SAMPLE,   // sample
	};

	/**
	 * Converts a dotted address to 4 raw bytes. With name lookup on, a host name is resolved.
	 */
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		String value = raw == null ? "" : Str.trim(raw, " \t\r\n");
		if (value.length() == 0)
			return Str.fill('\0', 4);
		byte[] address = parseDottedQuad(value);
		if (address == null && grt.getInetNameLookup()){
			try {
				InetAddress ia = InetAddress.getByName(value);
				if (ia instanceof Inet4Address)
					address = ia.getAddress();
			}
			catch (UnknownHostException uhe){
				// reported below
			}
		}
		if (address == null){
			if (dialect != null)
				dialect.getEDI().error(12, context, raw);
			return Str.fill('\0', 4);
		}
		return fromBytes(address);
	}

	/**
	 * Converts 4 raw bytes to the dotted address. With name lookup on, the host name of the
	 * address is given too.
	 */
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		String[] enough = validateRawSize(dialect, rt, context, raw);
		if (enough != null)
			return enough;
		GenericRuntype grt = (GenericRuntype)rt;
		byte[] address = toBytes(raw);
		String dotted = (address[0] & 0xFF) + "." + (address[1] & 0xFF) + '.' + (address[2] & 0xFF) + '.' + (address[3] & 0xFF);
		String name = null;
		if (grt.getInetNameLookup()){
			try {
				name = InetAddress.getByAddress(address).getHostName();
			}
			catch (UnknownHostException uhe){
				// a 4-byte array always makes an address
			}
		}
		return new String[]{ dotted, name };
	}

	/**
	 * Reads a dotted address of four decimal numbers from 0 to 255.
	 *
	 * @return the 4 bytes, or null if the text is not such an address
	 */
	static byte[] parseDottedQuad(String text){
		String[] parts = Str.split(text, '.');
		if (parts.length != 4)
			return null;
		byte[] address = new byte[4];
		for (int i=0; i<4; i++){
			if (parts[i].length() == 0 || parts[i].length() > 3)
				return null;
			int n = 0;
			for (int j=0; j<parts[i].length(); j++){
				char c = parts[i].charAt(j);
				if (c < '0' || c > '9')
					return null;
				n = n * 10 + (c - '0');
			}
			if (n > 255)
				return null;
			address[i] = (byte)n;
		}
		return address;
	}
}
