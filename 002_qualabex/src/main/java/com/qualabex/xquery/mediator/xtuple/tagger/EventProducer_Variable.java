package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * A XQueryStreamReader that reports events from the stream bound to a variable.
 */
class EventProducer_Variable extends AbstractEventProducer {

	private ExpressionToXQueryStreamReader xqsr;
	private int variable;
	private boolean addSpace;
	/** The stream whose events are currently reported. */
	private XQueryStreamReader currentReader;
	/** Because of the addSpace feature, we can't directly report the currentReader.currentEvent, we
	 * have to buffer it */
	private int currentEvent;
	private int originalEvent;
	private int previousEvent;
	/** The text of the current text event */
	private String text;
	/** The character array of the current event 12 */
	private CharSlice slice;
	/** true iff the variable's type is an element type */
	private final boolean isElement;
	/** true when this reader has already quickly reported that it will report a STREAM event later;
	 * false otherwise */
	private boolean thisAsStreamEventReported;
	/** Set if the <code>currentReader</code> is not the final one */
	private XQueryStreamReader resumeStream;
	/** Useless if <code>resumeStream</code> is null */
	private boolean resumeStreamReturned = false;
	/** A negative level indicates we haven't received a START_ELEMENT yet. A level of 0 indicates
	 * we're supposed to ignore parent &quot;namespaces&quot;. level&gt;0 is the standard. */
	private int level;
	/** Even elements: namespace prefixes. Odd elements: namespace URIs */
	private ArrayList prefix_uri = new ArrayList();
	/** Stack of streams */
	private UnsynchronizedStack streamStack;

	EventProducer_Variable(ExpressionToXQueryStreamReader xqsr, VarName varName) {
		this(xqsr, varName, false, false);
	}

	/**
	 * Constructs the producer.
	 * 
	 * @param xqsr the XQueryStreamReader that holds the variable bindings
	 * @param varName the variable name to which the reader must report
	 * @param addSpace if true, a white space is inserted BEFORE the streamed value if and only if
	 * the previously reported event was atomic
	 * @param defaultNSDeclared if true, this reader will write xmlns="" on top of the sequence of
	 * events
	 */
	EventProducer_Variable(ExpressionToXQueryStreamReader xqsr, VarName varName, boolean addSpace, boolean defaultNSDeclared) {
		this.xqsr = xqsr;
		// The local part must be a key in varNamesToIndices; otherwise unboxing the null lookup
		// throws NullPointerException.
		variable = ((Integer) xqsr.varNamesToIndices.get(varName.getName().getLocalPart())).intValue();
		this.addSpace = addSpace;
		this.defaultNSDeclared = defaultNSDeclared;
		isElement = varName.getXQTypeOrNone().isElement();
	}

	protected void doValidation() throws XQueryException {
	}

	public void initialize(boolean wasAtomic, boolean defaultNSDeclared) throws XQueryException {
		// Reset on every initialize so that state from an earlier run never leaks into this one.
		level = -1;
		resumeStreamReturned = false;
		resumeStream = null;
		Sequence s = xqsr.variableBindings[variable];
		currentReader = s.getStreamReader();
		// Seeding 11 makes the reader start as if an atomic value had just been reported. The
		// first atomic value then gets a leading space from getText.
		if (addSpace && wasAtomic) {
			originalEvent = 11;
			currentEvent = 11;
		} else {
			originalEvent = 0;
			currentEvent = 0;
		}
		super.initialize(wasAtomic, this.defaultNSDeclared || defaultNSDeclared);
		// The whole stream is offered as one STREAM event first only when that is allowed and no
		// space is pending. Otherwise every event is reported one by one.
		if (streamEventAllowed && currentEvent != 11) {
			currentEvent = 13;
			thisAsStreamEventReported = false;
		} else {
			thisAsStreamEventReported = true;
		}
		// Streams left on the stack from an earlier run must not be resumed.
		if (streamStack != null) {
			streamStack.clear();
		}
	}

	public boolean lastWasAtomicValue() throws XQueryException {
		return (previousEvent == 11);
	}

	public int getAttributeAtomicType(int index) {
		return currentReader.getAttributeAtomicType(index);
	}

	public int getAttributeCount() {
		return currentReader.getAttributeCount();
	}

	public String getAttributeLocalName(int index) {
		return currentReader.getAttributeLocalName(index);
	}

	public String getAttributeNamespace(int index) {
		return currentReader.getAttributeNamespace(index);
	}

	public Object getAttributeObject(int index) {
		return currentReader.getAttributeObject(index);
	}

	public String getAttributePrefix(int index) {
		return currentReader.getAttributePrefix(index);
	}

	public String getAttributeValue(int index) {
		return currentReader.getAttributeValue(index);
	}

	public int getEventType() {
		return currentEvent;
	}

	public String getLocalName() {
		return currentReader.getLocalName();
	}

	public int getNamespaceCount() {
		if (level != 0) {
			return currentReader.getNamespaceCount();
		} else {
			return prefix_uri.size() / 2;
		}
	}

	public String getNamespacePrefix(int index) {
		if (level != 0) {
			return currentReader.getNamespacePrefix(index);
		} else {
			return (String) prefix_uri.get(index * 2);
		}
	}

	public String getNamespaceURI() {
		return currentReader.getNamespaceURI();
	}

	public String getNamespaceURI(int index) {
		if (level != 0) {
			return currentReader.getNamespaceURI(index);
		} else {
			return (String) prefix_uri.get(index * 2 + 1);
		}
	}

	public Object getObject() {
		return currentReader.getObject();
	}

	public int getObjectAtomicType() {
		return currentReader.getObjectAtomicType();
	}

	public String getPIData() {
		return currentReader.getPIData();
	}

	public String getPITarget() {
		return currentReader.getPITarget();
	}

	public String getPrefix() {
		return currentReader.getPrefix();
	}

	public XQueryStreamReader getStream() {
		assert streamEventAllowed;
		if (currentEvent == 13) {
			// Once the resume stream has been reported, it is handed out. An element that needs no
			// xmlns="" gets the raw reader. Otherwise this producer is returned, so the namespace
			// rewriting at level 0 still applies.
			return resumeStreamReturned ? resumeStream : isElement && !defaultNSDeclared ? currentReader : this;
		} else return super.getStream();
	}

	public String getText() {
		// A second consecutive atomic value gets the separating space, e.g. atomics "a", "b" read
		// "a", " b".
		if (originalEvent == 11 && previousEvent == 11) {
			return " " + text;
		}
		if (currentEvent == 12) {
			return slice.toString();
		}
		return text;
	}

	public CharSlice getCharactersArray() {
		return slice;
	}

	public int next() throws XQueryException {
		// The pending STREAM event set by initialize is returned exactly once, before any real
		// event.
		if (!thisAsStreamEventReported) {
			assert currentEvent == 13;
			assert streamEventAllowed;
			thisAsStreamEventReported = true;
			return currentEvent;
		}
		// level drops on the call after END_ELEMENT, so namespace getters still see the
		// element's level while END_ELEMENT is current.
		if (originalEvent == 2 && level > -1) {
			--level;
		}
		while (true) { // loop skips events that must not be reported
			// originalEvent is the unconverted event last reported. Restoring it on skipped events
			// keeps previousEvent pointing at a reported event.
			previousEvent = originalEvent;
			currentEvent = currentReader.next();
			originalEvent = currentEvent;
			switch (currentEvent) {
			case 0:
				// The end of a nested stream resumes the enclosing reader and is not reported.
				if (streamStack != null && !streamStack.empty()) {
					currentReader = (XQueryStreamReader) streamStack.pop();
					originalEvent = previousEvent;
					continue;
				}
				// After the variable's own events end, the resume stream is reported as one STREAM
				// event, once only.
				if (resumeStream != null && !resumeStreamReturned) {
					currentEvent = 13;
					resumeStreamReturned = true;
				}
				originalEvent = previousEvent;
				return currentEvent;
			case 1:
				if (level > -1) {
					++level;
				} else {
					// position 0 holds the default namespace undeclaration
					if (defaultNSDeclared && currentReader.getNamespaceURI() == null) {
						assert currentReader.getPrefix() == null;
						assert level == -1;
						level = 0;
						prefix_uri.clear();
						prefix_uri.add(null);
						prefix_uri.add("");
						int nsCount = currentReader.getNamespaceCount();
						for (int i = 0; i < nsCount; ++i) {
							String uri = currentReader.getNamespaceURI(i);
							// Empty or null URIs are dropped, since slot 0 already undeclares the
							// default namespace.
							if (uri != null && uri.length() != 0) {
								prefix_uri.add(currentReader.getNamespacePrefix(i));
								prefix_uri.add(uri);
							}
						}
					}
				}
				return currentEvent;
			case 2:
				return currentEvent;
			case 4:
				text = currentReader.getText();
				// Empty text events are skipped.
				if (text.equals("")) {
					continue;
				}
				return currentEvent;
			case 5:
				text = currentReader.getText();
				return currentEvent;
			case 7:
			case 8:
				continue;
			case 11:
				text = currentReader.getText();
				// An empty atomic value is still reported after another atomic value, so the
				// separating space survives. A lone empty one is dropped.
				if (previousEvent == 11 || !text.equals("")) {
					currentEvent = 4;
					return currentEvent;
				}
				continue;
			case 12:
				slice = currentReader.getCharactersArray();
				if (slice.length() == 0) {
					continue;
				}
				return currentEvent;
			case 13:
				XQueryStreamReader streamReader = currentReader.getStream();
				// When STREAM events may not be passed on, nested streams are inlined. The outer
				// reader is pushed so that the inner stream's end returns to it. If the stream
				// being entered is already on top, it is popped instead of pushed again.
				if (!streamEventAllowed) {
					if (streamStack == null) {
						streamStack = new UnsynchronizedStack();
					}
					if (streamStack.empty() || streamStack.peek() != streamReader) {
						streamStack.push(currentReader);
					} else {
						streamStack.pop();
					}
				}
				currentReader = currentReader.getStream();
				// Switching streams is not a reported event.
				originalEvent = previousEvent;
				continue;
			default:
				return currentEvent;
			}
		}
	}

	public final void setResumeStream(XQueryStreamReader resumeStream) {
		assert resumeStream != this;
		this.resumeStream = resumeStream;
		// A null resume stream counts as already returned, so end of input is reported as is.
		resumeStreamReturned = (resumeStream == null);
	}

	protected final XQueryStreamReader getResumeStream() {
		return resumeStream;
	}
}
