/*
 * Result cursor contract. hasNext tests for another result, and each next call hands it over in
 * one of three forms: as a string, as SAX events sent to the registered handlers, or as a stream
 * reader.
 */
package com.qualabex.xquery.xdbc;

import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public interface XMLResultSet
{
	public void setContentHandler(ContentHandler contentHandler);
  
  public void setLexicalHandler(LexicalHandler lexicalHandler);
  
	public void setErrorHandler(ErrorHandler errorHandler);
  
  public ContentHandler getContentHandler();
  
  public LexicalHandler getLexicalHandler();
  
  public ErrorHandler getErrorHandler();
  
  public XMLStatement getStatement()
    throws XQueryException;
  
	public void close()
    throws XQueryException;
  
	public String nextAsString()
    throws XQueryException;
  
	/**
	 * Events go to the handlers set through the setters above, so those should be set before this
	 * call.
	 */
	public void nextAsSAX()
    throws XQueryException,
           SAXException;
  
	public XQueryStreamReader nextAsXQueryStreamReader()
    throws XQueryException;
  
	public boolean hasNext()
    throws XQueryException;  
}
