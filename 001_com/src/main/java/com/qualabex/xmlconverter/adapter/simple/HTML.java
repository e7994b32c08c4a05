package com.qualabex.xmlconverter.adapter.simple;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.adapter.ContextBase;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.platform.DOM2XHandler;
import com.qualabex.xmlconverter.platform.XHandler2XWriter;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.NullWriter;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;
import org.w3c.tidy.TidyMessage;
import org.w3c.tidy.TidyMessageListener;
import org.xml.sax.Attributes;

/**
 *	HTML Adapter
 * <p>
 * HTML is read by JTidy, which repairs it, and its tree is written as XHTML: the elements in
 * the namespace http://www.w3.org/1999/xhtml, as JTidy's XHTML output has them; the document
 * type is not written. Parameters: errors (default yes) reports the errors JTidy finds,
 * warnings (default no) its warnings, word2000 (default no) has JTidy clean up HTML written by
 * Word 2000; encoding is that of the HTML.
 * <p>
 * From XML, the elements are written as HTML markup: the names as they are, without namespace
 * declarations; the empty elements of HTML 4.01 (br, img, meta ...) without an end tag; text
 * and attribute values escaped, except the text of script and style. Line ends in the text
 * are written as newline.
 */
public class HTML extends AdapterBase {

	/** Elements that HTML 4.01 declares EMPTY */
	private static final String EMPTY = "area,base,basefont,br,col,frame,hr,img,input,isindex,link,meta,param";

	/** Elements whose text is written as it is */
	private static final String RAW = "script,style";

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "HTMLTidy";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "HTML Document";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "html;htm";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getNativeEncodingString()
	 */
	public String getNativeEncodingString() {
		return "UTF-8";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#initToXml(XWriter)
	 */
	protected void initToXml(XWriter writer) {
		m_xw = writer;
		m_dom = null;
	}

	/**
	 * The first call reads the whole HTML and reports JTidy's messages; each later call writes
	 * one node of the tree.
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		if (m_dom != null) {
			return m_dom.next();
		}
		Tidy tidy = new Tidy();
		tidy.setXHTML(true);
		tidy.setTidyMark(false);
		tidy.setQuiet(true);
		tidy.setErrout(new PrintWriter(new NullWriter()));
		tidy.setShowErrors(Is.isFalse(getAdapterParam("errors")) ? 0 : Integer.MAX_VALUE);
		tidy.setShowWarnings(Is.isTrue(getAdapterParam("warnings")));
		tidy.setWord2000(Is.isTrue(getAdapterParam("word2000")));
		final List<TidyMessage> messages = new ArrayList<TidyMessage>();
		tidy.setMessageListener(new TidyMessageListener() {
			public void messageReceived(TidyMessage message) {
				messages.add(message);
			}
		});
		Document document = tidy.parseDOM(getSourceAsCharacterStream(), null);
		for (TidyMessage message : messages) {
			report(message);
		}
		m_dom = new DOM2XHandler(document);
		m_dom.setXHandler(new XHandler2XWriter(m_xw, getNameTable()));
		return true;
	}

	/**
	 * Reports a JTidy error as an error and a JTidy warning as a warning, with its line.
	 */
	private void report(TidyMessage message) throws ConverterException {
		StrBuilder sb = new StrBuilder(message.getMessage());
		sb.append(System.getProperty("line.separator"));
		new ContextBase(message.getLine()).formatErrorMessage(sb);
		if (message.getLevel() == TidyMessage.Level.ERROR) {
			error(new ConverterException(sb.toString()));
		} else if (message.getLevel() == TidyMessage.Level.WARNING) {
			warning(new ConverterException(sb.toString()));
		}
	}

	private XWriter m_xw;
	private DOM2XHandler m_dom;



	/**
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		return new HTMLHandler();
	}


	/**
	 *	Handler that writes the elements as HTML markup
	 */
	private class HTMLHandler extends XHandlerBase {
		private Writer m_out;
		/** Tests the characters of the encoding */
		private CharsetEncoder m_encoder;
		private int m_depth = 0;
		private boolean m_bof = true;
		private boolean m_eof = false;
		/** In script or style */
		private boolean m_raw = false;

		/**
		 *	Handle start of input
		 */
		public void startDocument() throws IOException {
			if (m_bof == false) {
				return;
			}
			m_bof = false;
			m_out = getResultAsCharacterStream();
			String encoding = getAdapterParam("encoding");
			if (Is.isEmpty(encoding)) encoding = getNativeEncodingString();
			// raw and ebcdic are the writer's own encodings (Smart), which write each character as it stands
			m_encoder = Charset.isSupported(encoding) ? Charset.forName(encoding).newEncoder() : null;
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws IOException {
			if (m_depth == 0) {
				startDocument();
			}
			m_depth++;
			String name = name(localName, qName);
			m_out.write('<');
			m_out.write(name);
			for (int i = 0; i < atts.getLength(); i++) {
				String attName = name(atts.getLocalName(i), atts.getQName(i));
				// Namespace declarations are dropped
				if (attName.startsWith("xmlns") && (attName.length() == 5 || attName.charAt(5) == ':')) {
					continue;
				}
				m_out.write(' ');
				m_out.write(attName);
				m_out.write("=\"");
				write(atts.getValue(i), "&\"");
				m_out.write('"');
			}
			m_out.write('>');
			m_raw = Str.in(RAW, name.toLowerCase(), ',');
		}

		public void endElement(String uri, String localName, String qName) throws IOException {
			String name = name(localName, qName);
			if (!Str.in(EMPTY, name.toLowerCase(), ',')) {
				m_out.write("</");
				m_out.write(name);
				m_out.write('>');
			}
			m_raw = false;
			m_depth--;
			if (m_depth == 0) {
				endDocument();
			}
		}

		public void characters(char[] ch, int start, int length) throws IOException {
			if (m_depth < 1) {
				return;
			}
			write(new String(ch, start, length), m_raw ? "" : "&<>");
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws IOException {
			characters(ch, start, length);
		}

		/**
		 *	Comments inside the root
		 */
		public void comment(char[] ch, int start, int length) throws IOException {
			if (m_depth < 1) {
				return;
			}
			m_out.write("<!--");
			write(new String(ch, start, length), "");
			m_out.write("-->");
		}

		public void endDocument() throws IOException {
			if (m_eof) {
				return;
			}
			m_eof = true;
			try {
				m_out.flush();
			}
			finally {
				onInputFinished();
			}
		}

		/**
		 * The qualified name, or the local name if there is none.
		 */
		private String name(String localName, String qName) {
			return (qName == null || qName.length() == 0) ? localName : qName;
		}

		/**
		 * Writes s with the characters in escape, and those the encoding cannot hold, written as
		 * references (a surrogate pair as one code point) and line feeds as newline.
		 */
		private void write(String s, String escape) throws IOException {
			for (int i = 0, n; i < s.length(); i += n) {
				int c = s.codePointAt(i);
				n = Character.charCount(c);
				if (c == '\n') {
					m_out.write(getEndOfLine());
				} else if (c >= 0x80 && m_encoder != null && !m_encoder.canEncode(s.substring(i, i + n))) {
					m_out.write("&#" + c + ';');
				} else if (escape.indexOf(c) == -1) {
					m_out.write(s, i, n);
				} else if (c == '&') {
					m_out.write("&amp;");
				} else if (c == '<') {
					m_out.write("&lt;");
				} else if (c == '>') {
					m_out.write("&gt;");
				} else {
					m_out.write("&quot;");
				}
			}
		}

	} // class HTMLHandler

} // class HTML
