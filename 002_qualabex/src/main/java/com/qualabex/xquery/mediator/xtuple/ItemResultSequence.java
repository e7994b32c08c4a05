package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.stream.SubXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

/**
 * Represents one sequence of the result.
 * <p>
 * The result sequences are the outcome of an evaluation of an
 * XQuery query. 
 */
class ItemResultSequence extends Sequence {
	/**
	 * Reader which produces only one sequence.
	 */
	SubXQueryStreamReader itemXqsr;
	/**
	 * The associated result sequence.
	 */
	ResultSequence resultSeq;
	
	/**
	 * Constructor.
	 * @param rs The associated result sequence
	 * @param nextAlreadyRead indicates if the next event of the reader of
	 *  <code>rs</code> has already been read
	 */
	public ItemResultSequence(ResultSequence rs, boolean nextAlreadyRead) {
		// No value yet; _materialize fills it. The sequence is always marked as referenced once.
		super(null, true);
		// Reads the events of a single item from the reader shared with rs; nextAlreadyRead says
		// its current event was already consumed.
		itemXqsr = new SubXQueryStreamReader(rs.xqsr, nextAlreadyRead);
		resultSeq = rs;
	}
	
	@Override
	protected void _materialize() throws XQueryException {
		XQueryStreamReaderToSaxon converter = 
			resultSeq.source.getOMFactory(resultSeq.position, resultSeq.context).createXQueryStreamReaderToSaxon();
		// Materializing reads from itemXqsr, the same reader that getStreamReader returns.
		value = converter.process(itemXqsr);
	}
	
	@Override
	public XQueryStreamReader getStreamReader() throws XQueryException {
		return itemXqsr;
	}
	
	public void close() throws XQueryException {
		itemXqsr.close();
	}
}
