package com.qualabex.xmlconverter.meta;

import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * Represents a segment address in a metamodel. The address is basically
 * a spatial location—position, subposition, trisubposition—the levels
 * of grouping at which the segment may reside, and the presentation order
 * when it occurs in multiples.
 *
 * This class is for finding segments within a metamodel.
 */
public interface Address {
	
	// Base address at which the segment (or group) is located.
	int getPos();
	/**
	 * Sub and tri count as present only when above zero. Constraint.toString prints sub only then,
	 * and prints tri only when sub is also above zero.
	 */
	int getSub();
	int getTri();
	
	// Indices of repetition of the segment or group.
	int getRep1();
	int getRep2();
	int getRep3();

	// The address in binary form.
	int[] toArray();
	
	// What the binary backmap (address equivalent) length needs to be.
	int getBinaryBackmapLength();
	
	// Appends string form of the backmap to the supplied sink.
	void appendBinaryBackmapInfo(StrBuilder sinkBinaryBackmapStr);
	
	// Answers if the address points to a leaf node on the metamodel tree which is data.
	boolean isDataToken(Token toke);
	
} // end public interface Address
