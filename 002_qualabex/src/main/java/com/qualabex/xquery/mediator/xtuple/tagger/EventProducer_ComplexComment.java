package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.stream.Validator;
import com.qualabex.xquery.util.XQueryException;

/**
 * <p>The else phase of branching fo the <code>comment|pi</code> cas switch.
 * We do nto need anything about <code>pi</code> since they are using computed nodes
 * while the <code>comment</code> constructor should be a competed comment just like the constant case.
 */
class EventProducer_ComplexComment extends EventProducer_Comment {

	/** The string value (yes comment can have computed content). */
	protected ContentProvider content;

	/**
	 * <p>Set the comment node value to the <u>xquery::stream::staxCompiler.comment</u> string value.
	 * Note that this method call the super constructor with a <i>null</i> value since
	 * computing that node value is delayed until execution time.
	 * @param content how to compute to comment node value.
	 */
	public EventProducer_ComplexComment (ContentProvider content) {
		// Null for now; initialize sets the value before the base initialization runs.
		super (null);
		validate = true;
		this.content = content;
	}

	protected void doValidation () throws XQueryException {
		Validator.validateComment (this);
	}
	public void initialize (boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
		// getStringValue never yields null, so a comment with no content gets "".
		this.value = content.getStringValue ();
		super.initialize (lastWasAtomicValue, defaultNSDeclared);
	}
}
