package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorStatement;
import com.qualabex.xquery.extractor.resultset.events.EventObject;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.XMLResultSet;
import com.qualabex.xquery.xdbc.XMLStatement;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * This class corresponds with XMLResultSet of the package
 * com.qualabex.xquery.xdbc.XMLResultSet.
 * It is a wrapper on top of TreeResultSet to maintain an XMLResultSet interface.
 * This version of the class has access to the StAX part through the
 * classes EventGenerator, EventChain etc.
 * An instance of this class can be considered as a wrapper on top of
 * the (recursive chain of) TreeResultSet's.
 */
public class STAXOnlyResultSetImpl implements XMLResultSet {

    // ContentHandler is used for SAX output
    protected ContentHandler  _contentHandler  = null;
    
    // LexicalHandler is used for SAX output
    protected LexicalHandler  _lexicalhandler  = null;

    // ErrorHandler is used for SAX output
    protected ErrorHandler    _errorHandler    = null;
    
    // The parent of this ResultSet is the Statement that produced it.
    protected ExtractorStatement _statement;
    
    /**
     * Once true, every operation that validates the close state throws EX0064. The handler getters
     * and setters and close itself stay usable.
     */
    private boolean _isClosed = false;
    
    /**
     * The chain of events used by the event generator of this result set.
     */
    EventChain _eventChain;
    
    // input for the ResultSet 
    // TreeResultSet is top of the recursive structure of result sets
    protected TreeResultSet       _sqlResultSet	     = null;

    /**
     * Stays true until the first reader is handed out. Together with a non-null _sqlResultSet it
     * makes hasNext true, so this result set yields at most one document.
     */
    protected boolean       _beforeFirstEvent	     = true;

    // used only inside the class
    private EventGenerator      _cachedEventGenerator   = null;
    
    /**
     * Passed unchanged to the EventGenerator created for the first request.
     */
    private int				_nrOfExecute;

    /**
     * Constructor for a ResultSet on top of a TreeResultSet
     * 
     * @param extrStmt
     *            Parent Statement instance
     */
    public STAXOnlyResultSetImpl(ExtractorStatement extrStmt, EventChain eventChain, TreeResultSet SQLResulSetParam, int nrOfExecute) {
        assert extrStmt != null;
        _statement = extrStmt;

        _sqlResultSet = SQLResulSetParam;
        _eventChain = eventChain;
        _nrOfExecute = nrOfExecute;
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.xdbc.XMLResultSet#setContentHandler(org.xml.sax.ContentHandler)
     */
    public void setContentHandler(ContentHandler contentHandler) {
        _contentHandler = contentHandler;
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.xdbc.XMLResultSet#setLexicalHandler(org.xml.sax.ext.LexicalHandler)
     */
    public void setLexicalHandler(LexicalHandler lexicalhandler) {
        _lexicalhandler = lexicalhandler;
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.xdbc.XMLResultSet#setErrorHandler(org.xml.sax.ErrorHandler)
     */
    public void setErrorHandler(ErrorHandler errorhandler) {
        _errorHandler = errorhandler;
    }


    /* (non-Javadoc)
     * @see com.qualabex.xquery.xdbc.XMLResultSet#getContentHandler()
     */
    public ContentHandler getContentHandler() {
        return _contentHandler;
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.xdbc.XMLResultSet#getLexicalHandler()
     */
    public LexicalHandler getLexicalHandler() {
        return _lexicalhandler;
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.xdbc.XMLResultSet#getErrorHandler()
     */
    public ErrorHandler getErrorHandler() {
        return _errorHandler;
    }
    
    /* (non-Javadoc)
     * @see com.qualabex.xquery.xdbc.XMLResultSet#getStatement()
     */
    public XMLStatement getStatement() throws XQueryException {
        this.validateObjectClose();
        return (XMLStatement) _statement;
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.xdbc.XMLResultSet#close()
     */
	public void close() throws XQueryException {
        // This guard makes a repeated close a no-op. Without it the second call would dereference
        // the _statement that was nulled below.
        if (!this._isClosed) {
            // Reset the internal result set of the statement first
            _statement.resetInternalResultSet();
            // A generator exists only if a reader was requested before closing.
            if(_cachedEventGenerator !=null){
            	_cachedEventGenerator.close();
            	_cachedEventGenerator = null;
            }
            _contentHandler = null;
            _lexicalhandler = null;
            _errorHandler = null;

            _statement = null;
            _sqlResultSet = null;
            _isClosed = true;
        }
	}

    /**
     * Creates the event generator for the first request; any later request
     * gets an empty event object.
     * 
     * @return the stream reader for the result
     * @throws XQueryException
     */
    private XQueryStreamReader oldnextAsXQueryStreamReader() throws XQueryException {
        this.validateObjectClose();
        XQueryStreamReader retval = null;
        // Only the first request on a non-null tree result set creates the generator. Every later
        // request, or a request with no tree result set, gets EventObject(0), so callers never
        // receive null.
        if (_beforeFirstEvent && _sqlResultSet != null) {
        	_beforeFirstEvent = false;
        	_cachedEventGenerator = new EventGenerator(_eventChain, _sqlResultSet, this._nrOfExecute);
    		retval = _cachedEventGenerator;
    	}else{
    		retval = new EventObject(0);
    	}
        
        return retval;
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.xdbc.XMLResultSet#nextAsXQueryStreamReader()
     */
    public XQueryStreamReader nextAsXQueryStreamReader() throws XQueryException {
    	return this.oldnextAsXQueryStreamReader(); 
    }
    
    
    /* (non-Javadoc)
     * @see com.qualabex.xquery.xdbc.XMLResultSet#nextAsString()
     */
    public String nextAsString() throws XQueryException {
        this.validateObjectClose();
        StringWriter sw = new StringWriter();
        this.nextAsStream(sw);
        return new String(sw.getBuffer());
    }

    /**
     * Writes the next XML document to the given Writer.
     * 
     * @param out The Writer that receives the XML document
     * @throws XQueryException
     */
    private void nextAsStream(Writer out) throws XQueryException {
        this.validateObjectClose();
        XQueryStreamReader txsr = this.nextAsXQueryStreamReader();
        XMLReaderForXQueryStreamReader xmlR = new XMLReaderForXQueryStreamReader(txsr);

        TransformerFactory tFactory = TransformerFactory.newInstance();
        try {
            Transformer transformer = tFactory.newTransformer();
            // A Transformer created without a stylesheet is an identity copy. xmlR serves as both
            // the XMLReader and the InputSource. The reader consumed is the next one, so after the
            // first document this writes only what the empty event object produces.
            transformer.transform(new SAXSource(xmlR, xmlR), new StreamResult(out));
        } catch (TransformerConfigurationException e) {
            throw new XQueryException("EX0055", ExtractorMessage.Messages, "TransformerConfigurationException: "
                    + e.getMessage(), e);
        } catch (TransformerException e) {
            throw new XQueryException("EX0055", ExtractorMessage.Messages, "TransformerException: " + e.getMessage(),
                    e);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.xdbc.XMLResultSet#nextAsSAX()
     */
    public void nextAsSAX() throws SAXException, XQueryException {
        this.validateObjectClose();
        XQueryStreamReader txsr = this.nextAsXQueryStreamReader();
        XMLReaderForXQueryStreamReader xmlr = new XMLReaderForXQueryStreamReader(txsr);

        // Set SAX handlers that have been registered on this result set
        xmlr.setContentHandler(this.getContentHandler());
        xmlr.setErrorHandler(this.getErrorHandler());
        // The property is set even when no LexicalHandler was registered, in which case null is
        // passed.
        xmlr.setProperty("http://xml.org/sax/properties/LexicalHandler", this.getLexicalHandler());
        try {
            // The reader is its own input source, as in nextAsStream.
            xmlr.parse(xmlr);
        } catch (IOException e) {
            throw new XQueryException("EX0055", ExtractorMessage.Messages, "IOException: " + e.getMessage(), e);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.xdbc.XMLResultSet#hasNext()
     */
    public boolean hasNext() throws XQueryException {
        this.validateObjectClose();
        // Becomes false after the first next call, and stays false for a result set built without
        // a tree result set.
        return ((_beforeFirstEvent) && (_sqlResultSet != null));
    }
    
    /**
     * Checks whether this ResultSet is closed.
     * 
     * @throws XQueryException with message EX0064 in case this object was already closed.
     */
    private void validateObjectClose() throws XQueryException{
    	if (this._isClosed){
    		throw new XQueryException("EX0064", ExtractorMessage.Messages);
    	}
    }

}
