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
 * IPv6 address held as 16 characters, each carrying one byte value from 0 to 255, in network
 * order. XML shows the colon form; an IPv4-mapped address shows as ::ffff: and the dotted form.
 */
public class GenericInet6Address extends GenericProtoType {

	public String getExternalName(){
		return "INET6ADDR";
	}
	public String getInternalName(){
		return "ni6";
	}
	public String getJavaType(){
		return "java.net.Inet6Address";
	}
	public String getDescription(){
		return "IPv6 Address";
	}
	public int length(){
		return 16;
	}
	public char[] padding(){
		return new char[]{'0', '\uFFFF'};
	}

	/**
	 * An address of the fd00::/8 unique local range.
	 */
	public String sample(Runtype rt){
		StringBuilder sb = new StringBuilder("fd");
		sb.append(Numbers.toString(Numbers.random(0, 255), 16, 2));
		for (int i=0; i<7; i++)
			sb.append(':').append(Integer.toHexString(Numbers.random(0, 0xFFFF)));
		return sb.toString();
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.INETNAME, // inetNameLookup; host names are resolved
		DataTypeFacet.SAMPLE,   // sample
	};

	/**
	 * Converts a colon (or dotted) address to 16 raw bytes. With name lookup on, a host name is
	 * resolved.
	 */
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		String value = raw == null ? "" : Str.trim(raw, " \t\r\n");
		if (value.length() == 0)
			return Str.fill('\0', 16);
		byte[] address = GenericInet4Address.parseDottedQuad(value);
		// Only a literal (with a colon) or, with lookup on, a host name goes to InetAddress, which
		// checks a literal without any lookup.
		if (address == null && (value.indexOf(':') != -1 || grt.getInetNameLookup())){
			try {
				address = InetAddress.getByName(value).getAddress();
			}
			catch (UnknownHostException uhe){
				// reported below
			}
		}
		if (address == null){
			if (dialect != null)
				dialect.getEDI().error(12, context, raw);
			return Str.fill('\0', 16);
		}
		if (address.length == 4){
			// IPv4-mapped: ::ffff:a.b.c.d
			byte[] mapped = new byte[16];
			mapped[10] = (byte)0xFF;
			mapped[11] = (byte)0xFF;
			System.arraycopy(address, 0, mapped, 12, 4);
			address = mapped;
		}
		return fromBytes(address);
	}

	/**
	 * Converts 16 raw bytes to the colon address. With name lookup on, the host name of the
	 * address is given too.
	 */
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		String[] enough = validateRawSize(dialect, rt, context, raw);
		if (enough != null)
			return enough;
		GenericRuntype grt = (GenericRuntype)rt;
		InetAddress ia;
		try {
			ia = InetAddress.getByAddress(toBytes(raw));
		}
		catch (UnknownHostException uhe){
			// a 16-byte array always makes an address
			return Nothing;
		}
		// InetAddress turns an IPv4-mapped address into an IPv4 one.
		String text = (ia instanceof Inet4Address) ? "::ffff:" + ia.getHostAddress() : ia.getHostAddress();
		String name = grt.getInetNameLookup() ? ia.getHostName() : null;
		return new String[]{ text, name };
	}
}
