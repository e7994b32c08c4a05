package com.qualabex.xquery.stream;

import com.qualabex.xquery.util.XQueryException;

/**
 * An implementor of SubXQueryStreamReaderProducer defines a stream
 * of sub-stream readers.
 */
public interface SubXQueryStreamReaderProducer {

    /**
     * Returns the next sub-stream.
     * @return the next sub-stream reader
     */
	XQueryStreamReader getNextSubXQueryStreamReader() throws XQueryException;
}
