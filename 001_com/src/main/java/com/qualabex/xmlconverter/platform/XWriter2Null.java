/*
 * Accepts every writer call and discards the output, keeping only an element depth. startElement
 * adds one, endElement subtracts one, pop subtracts its count, leave sets the depth outright, and
 * size reports it. No user result is kept: setUserResult ignores its argument and getUserResult
 * returns null.
 */
package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.interfaces.XWriter;

import javax.xml.transform.Result;

public class XWriter2Null
	implements XWriter
{
	/**
	 * The depth is not bounded, so more ends or pops than starts make it negative.
	 */
	private int m_depth = 0;
	
	public XWriter2Null()
	{
	}

	@Override public void bom(boolean bom)
	{
	}

	@Override public void attribute(String name, String value) throws Exception
	{
	}

	@Override public void comment(String text) throws Exception
	{
	}

	@Override public void characters(char[] text, int offset, int length) throws Exception
	{
	}

	@Override public void characters(CharSequence text) throws Exception
	{
	}

	@Override public void dtd(String name, String publicId, String systemId) throws Exception
	{
	}

	@Override public void encoding(String encoding) throws Exception
	{
	}

	@Override public void endElement() throws Exception
	{
		m_depth--;
	}

	@Override public void endStream() throws Exception
	{
	}

	@Override public void flush() throws Exception
	{
	}

	@Override public void indent(boolean lines, int spaces, char fill, String newline)
	{
	}

	@Override public void namespace(String prefix, String namespace) throws Exception
	{
	}

	@Override public void notation(String name, String publicId, String systemId) throws Exception
	{
	}

	@Override public void pop(int pop) throws Exception
	{
		// For example, a depth of 5 becomes 3 after pop(2).
		m_depth-=pop;
	}

	@Override public void processingInstruction(String name, String content) throws Exception
	{
	}

	/**
	 * This form counts one level of depth, like startElement(String).
	 */
	@Override public void startElement(String uri, String localName, String qName) throws Exception
	{
		m_depth++;
	}

	@Override public void startElement(String element) throws Exception
	{
		m_depth++;
	}

	@Override public void version(String version) throws Exception
	{
	}
	
	@Override public int size()
	{
		return m_depth;
	}
	
	@Override public void leave(int remain) throws Exception
	{
		// Sets the depth to remain rather than subtracting from it, so leave(1) at depth 4 gives
		// 1.
		m_depth = remain;
	}
	
	@Override public void setUserResult(Result result)
	{
	}

	@Override public void nametable(XNameTable nameTable)
	{
	}
	
	@Override public Result getUserResult()
	{
		return null;
	}
}
