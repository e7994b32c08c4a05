package com.qualabex.xmlconverter.meta;

import java.util.regex.Pattern;

/**
 * Represents a segment in a metamodel: a named group of elements, with the layout, pattern and
 * validation rules that its dialect defines for it.
 */
public class Segment extends Molecule {

	/**
	 * Construct a segment that has no layout, pattern or validation rules.
	 * @param dialect Dialect the segment belongs to.
	 * @param name Segment tag.
	 * @param description Long name of the segment, may be null.
	 * @param mandatory
	 * @param repeat
	 */
	public Segment(com.qualabex.xmlconverter.adapter.edi.Dialect dialect, String name, String description,
			boolean mandatory, int repeat) {
		this(dialect, name, description, mandatory, repeat, null, null, null);
	}

	/**
	 * Construct a segment.
	 * @param dialect Dialect the segment belongs to.
	 * @param name Segment tag.
	 * @param description Long name of the segment, may be null.
	 * @param mandatory
	 * @param repeat
	 * @param layout Layout of the segment's fields, may be null.
	 * @param pattern Pattern that recognizes the segment, may be null.
	 * @param validation Validation rules between the segment's elements, may be null.
	 */
	public Segment(com.qualabex.xmlconverter.adapter.edi.Dialect dialect, String name, String description,
			boolean mandatory, int repeat, String layout, Pattern pattern, String validation) {
		super(name, description, mandatory, repeat);
		this.m_layout = layout;
		this.m_pattern = pattern;
		this.m_validation = validation;
	}

	/**
	 * Gets the layout of the segment's fields.
	 * @return Layout, or null if the dialect defines none.
	 */
	public String getLayout()        { return this.m_layout; }

	/**
	 * Gets the pattern that recognizes the segment.
	 * @return Pattern, or null if the dialect defines none.
	 */
	public Pattern getPattern()      { return this.m_pattern; }

	/**
	 * Gets the validation rules between the segment's elements.
	 * @return Validation rules, or null if the dialect defines none.
	 */
	public String getValidation()    { return this.m_validation; }

	/**
	 * Usage of a segment or loop in a message.
	 */
	public enum Modifier
	{
		/** Used (no usage mark) */
		Used,
		/** Must be used ('!') */
		MustBeUsed,
		/** Recommended ('$') */
		Recommended,
		/** Not recommended ('-') */
		NotRecommended,
		/** Dependent ('&amp;') */
		Dependent,
		/** Not used ('.') */
		NotUsed
	}

	/**
	 * Kind of a loop in a message, as the message structure tables mark it.
	 */
	public enum LoopType
	{
		/** An ordinary loop of segments ($S). */
		Normal,
		/** A unique loop ($U). */
		Unique,
		/** A loop subordinate to another ($L). */
		Subordinate,
		/** An interleaved loop ($M). */
		Interleave
	}

	// -- Private Members --

	private String m_layout;
	private Pattern m_pattern;
	private String m_validation;

} // end public class Segment
