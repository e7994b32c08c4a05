/*
 * Declares a streaming XML writer that emits elements, attributes, namespaces, text, comments,
 * notations, a DTD and processing instructions one call at a time. It also takes output settings
 * for indentation, encoding, version and a byte order mark, an XNameTable, and a user Result it
 * stores and returns.
 */
package com.qualabex.xmlconverter.interfaces;

import com.qualabex.xmlconverter.platform.XNameTable;

import javax.xml.transform.Result;

public interface XWriter {

    /**
     * All indentation settings arrive in one call: the on/off flag, the size, the indent character
     * and the newline string.
     */
    public void indent(boolean indenting, int indentSize, char indentChar, String newLine);

    public void endStream() throws Exception;

    public void flush() throws Exception;

    public void comment(String text) throws Exception;
    public void notation(String name, String publicId, String systemId) throws Exception;

    public void attribute(String uri, String localName) throws Exception;

    public void dtd(String rootName, String publicId, String systemId) throws Exception;

    /**
     * endElement takes no name, so the writer must itself track which element each call closes.
     */
    public void startElement(String uri) throws Exception;
    public void startElement(String uri, String localName, String prefix) throws Exception;

    public void endElement() throws Exception;

    public int size();
    public void pop(int items) throws Exception;
    public void leave(int levels) throws Exception;

    /**
     * Text is accepted either as a CharSequence or as a slice of a char array given by offset and
     * length.
     */
    public void characters(CharSequence chars) throws Exception;
    public void characters(char[] chars, int charsOffset, int charsLength) throws Exception;

    public void namespace(String uri, String localName) throws Exception;
    public void processingInstruction(String target, String data) throws Exception;

    public void encoding(String s) throws Exception;

    public void version(String  version) throws Exception;

    public void bom(boolean theUseBOM);

    public void nametable(XNameTable xNameTable);

    public void setUserResult(Result userResult);
    public Result getUserResult();
}
