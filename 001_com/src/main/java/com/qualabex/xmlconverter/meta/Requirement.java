package com.qualabex.xmlconverter.meta;

/**
 * The intended status of an item in a message, as the dialect names it. A mandatory item is
 * Mandatory in every dialect; a dialect calls the others Conditional (as X12 does) or Optional (as
 * EDIFACT does).
 */
public enum Requirement
{
	/** Must be present. */
	Mandatory,
	/** Present only under some condition. */
	Conditional,
	/** May be left out. */
	Optional
}
