/*
 * Chains sub-streams pulled from a producer. Each call to next() asks the producer for another
 * sub-stream, sets that sub-stream's resume stream back to this reader and reports 13. The caller
 * then reads the sub-stream through getStream(), and when the sub-stream ends it is handed back
 * here to fetch the next one. A null from the producer ends the chain with 0. This reader holds no
 * node data of its own, so every accessor asserts false.
 */
package com.qualabex.xquery.stream;

import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.util.XQueryException;

/**
 * An implemntation of XQuery Stream Reader that takes sub XQueryStreamReaderProducer.
 *
 */
public class AppendXQueryStreamReader extends AbstractXQueryStreamReader {

	SubXQueryStreamReaderProducer producer;
	XQueryStreamReader substream;

	public AppendXQueryStreamReader(SubXQueryStreamReaderProducer pProducer) {
		producer = pProducer;
	}

	protected int _next() throws XQueryException {
		// producer is cleared once it returns null, so later calls return 0 without asking it
		// again.
		if (producer == null) {
			return 0;
		} else {
			substream = producer.getNextSubXQueryStreamReader();
			if (substream == null) {
				producer = null;
				return 0;
			} else {
				// Makes the sub-stream's own next() report 13 at its end, with its getStream()
				// pointing back to this reader.
				substream.setResumeStream(this);
				return 13;
			}
		}
	}

	public XQueryStreamReader getStream() {
		// Once the producer returns null, substream is null too, so this yields this reader's own
		// resume stream, which the base next() announces with its own 13.
		return substream != null ? substream : super.getStream();
	}

	/**
	 * No event ever places this reader on a node; each accessor asserts and returns -1 or null.
	 */
	public int getAttributeAtomicType(int index) {
		assert false;
		return -1;
	}

	public int getAttributeCount() {
		assert false;
		return -1;
	}

	public String getAttributeLocalName(int index) {
		assert false;
		return null;
	}

	public String getAttributeNamespace(int index) {
		assert false;
		return null;
	}

	public Object getAttributeObject(int index) {
		assert false;
		return null;
	}

	public String getAttributePrefix(int index) {
		assert false;
		return null;
	}

	public String getAttributeValue(int index) {
		assert false;
		return null;
	}

	public String getLocalName() {
		assert false;
		return null;
	}

	public int getNamespaceCount() {
		assert false;
		return -1;
	}

	public String getNamespacePrefix(int index) {
		assert false;
		return null;
	}

	public String getNamespaceURI() {
		assert false;
		return null;
	}

	public String getNamespaceURI(int index) {
		assert false;
		return null;
	}

	public Object getObject() {
		assert false;
		return null;
	}

	public int getObjectAtomicType() {
		assert false;
		return -1;
	}

	public String getPIData() {
		assert false;
		return null;
	}

	public String getPITarget() {
		assert false;
		return null;
	}

	public String getPrefix() {
		assert false;
		return null;
	}

	public String getText() {
		assert false;
		return null;
	}

	public CharSlice getCharactersArray() {
		assert false;
		return null;
	}

	public Comparable getAttributeNodeId(int index) {
		assert false;
		return null;
	}

	public Comparable getNodeId() {
		assert false;
		return null;
	}
}
