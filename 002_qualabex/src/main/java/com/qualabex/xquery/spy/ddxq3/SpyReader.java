/*
 * Passes every call through to the wrapped Reader while copying each character it returns into
 * buffer; when a read reports end of stream with -1, the whole text read so far goes to
 * logger.logLn as one entry. The buffer is not cleared after logging, so another -1 read logs the
 * same text again, characters re-read after reset are appended twice, and skipped characters are
 * not recorded.
 */
package com.qualabex.xquery.spy.ddxq3;

import java.io.IOException;
import java.io.Reader;

/**
 * Wraps a java.io.Reader class. 
 */
public class SpyReader extends Reader{
	/** The wrapped Reader */
    private Reader reader;
    /** The logger */
    private Logger logger;
    /** Buffers the Reader stream */
    private StringBuffer buffer;
    
    public SpyReader(Logger logger, Reader reader){
		this.logger=logger;
		this.reader=reader;
		buffer=new StringBuffer();
    }
    
    @Override public void close() throws IOException{
    	reader.close();
    }

    public void mark(int readAheadLimit) throws IOException{
    	reader.mark(readAheadLimit);
    }

    public boolean markSupported(){
    	return reader.markSupported();
    }

    public int read() throws IOException{
    	int charRead=reader.read();
    	if(charRead!=-1){
    		String s=new String(String.valueOf((char) charRead));
    		this.buffer.append(s);
    	}else{
    		log();
    	}
    	return charRead;
    }

    public int read(char[] cbuf) throws IOException{
    	int nrOfChars=reader.read(cbuf);
    	if(nrOfChars!=-1){
    		// Only the count actually read is copied, since read may fill less than the whole
    		// array.
    		String s=new String(cbuf, 0, nrOfChars);
    		this.buffer.append(s);
    	}else{
    		log();
    	}
    	return nrOfChars;
    }

    public int read(char[] cbuf,int off,int len) throws IOException{
    	int nrOfChars=reader.read(cbuf, off, len);
    	if(nrOfChars!=-1){
    		String s=new String(cbuf, off, nrOfChars);
    		this.buffer.append(s);
    	}else{
    		log();
    	}
    	return nrOfChars;
    }

    public boolean ready() throws IOException{
    	return reader.ready();
    }

    public void reset() throws IOException{
    	reader.reset();
    }

    public long skip(long n)throws IOException{
    	return reader.skip(n);
    }
    
    /**
     * Logs everything read so far once the end of the stream is reached.
     */
    private void log(){
    	logger.logLn(buffer.toString());
    }
}
