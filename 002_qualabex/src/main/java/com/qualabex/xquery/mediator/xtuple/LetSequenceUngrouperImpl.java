/*
 * Lazily yields the per-tuple sequences of a LetSequence: hasNext pulls one tuple's sequence from
 * the child operator and buffers it, and next returns it and clears the buffer.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.util.XQueryException;

class LetSequenceUngrouperImpl implements SequenceUngrouper {
	private LetSequence seq;
	private Sequence nextSequence;

	/**
	 * Constructor.
	 * @param seq the sequence of sequences.
	 */
	LetSequenceUngrouperImpl(LetSequence seq) throws XQueryException {
		this.seq = seq;
	}

	/**
	 * @see SequenceUngrouper#hasNext()
	 */
	@Override
	public boolean hasNext() throws XQueryException {
		if (this.nextSequence != null) {
			return true;
		} else {
			this.nextSequence = seq.getNextSubSequence();
			return this.nextSequence != null;
		}
	}

	/**
	 * @see SequenceUngrouper#next()
	 */
	@Override
	public Sequence next() {
		Sequence nextSeq = this.nextSequence;
		// Cleared so that a repeated next returns null until hasNext fetches again.
		this.nextSequence = null;
		return nextSeq;
	}
}
