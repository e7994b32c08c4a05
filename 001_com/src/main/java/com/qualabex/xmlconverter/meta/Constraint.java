package com.qualabex.xmlconverter.meta;

import com.qualabex.xmlconverter.adapter.sef.Ruler;
import com.qualabex.xmlconverter.platform.SeekingStringReader;

import java.io.IOException;

/**
 * Represents a entity constraint in a schema using MDPL/NDPL concepts, and
 * also works nicely for EDI Intra and Inter-segment dependencies.
 * Whereas each Atom may be dominated by a ConstraintType, the location of the
 * Atom within the set of ConstraintTypes is very important. Rather than keep
 * it up inside the Atoms object, it is completely extracted and kept separate
 * as a list of addresses tied together by a constraint type.
 *
 * Remember, the idea of a Constraint package is that it does not carry the
 * Atom itself, because then it would have to apply in every possible context!
 * The same atom may occur twice in one dependency block, and perhaps the first
 * is mandatory while the second is forbidden, as if the two atoms were actually
 * different entities. Therefore, only the position is stored, and set.
 */
public class Constraint {
	
	/**
	 * The array is kept as given, not copied, so later edits by the caller show through. A null
	 * array acts as zero addresses.
	 */
	public Constraint(ConstraintType type, Address[] addressList) {
		this.m_type = type;
		this.m_addresses = addressList;
	}
	
	public ConstraintType getConstraintType() {
		return this.m_type;
	}
	
	/**
	 * An out-of-range index or a null list gives null rather than throwing.
	 */
	public Address getAddress(int i) {
		return (m_addresses == null || i < 0 || i >= m_addresses.length ) ? 
				null : m_addresses[i];
	}
	
	public int getAddressCount() {
		return (m_addresses == null) ? 0 : m_addresses.length;
	}
	
	/**
	 * Answers the message template used when a violation of the
	 * present constraint is detected.
	 * @return Error message template with {all} or {first}, {rest}.
	 */
	public String getErrorMessageTemplate() {
		// The symmetric types use the {all} placeholder, and the three conditional types use
		// {first} and {rest}. The caller fills these in.
		String template = "";
		switch( m_type ) {
		case NOT_USED: template = "Not of {all} should be present,"
				+ " since all are marked as \"Not Used\""; break;
		case ALL_OR_NONE: template = "If any one entity in the list"
				+ " {all} is present, the rest must be present"; break;
		case ONE_AND_ONLY_ONE: template = "One and only one of the"
			+ " entities in the list {all} must be present"; break;
		case ONE_OR_MORE: template = "At least one of the entities in"
			+ " the list {all} must be present"; break;
		case ONE_OR_NONE: template = "No more than one entity in the"
			+ " list {all} must be present"; break;
		case IF_FIRST_THEN_ALL: template = "If {first} is present,"
			+ " then all of {rest} must be present"; break;
		case IF_FIRST_THEN_AT_LEAST_ONE_MORE: template = "If"
			+ " {first} is present, then at least one more of"
			+ " {rest} must be present"; break;
		case IF_FIRST_THEN_NONE_OF_THE_OTHERS: template = "If"
			+ " {first} is present, then none of {rest} can be"
			+ " present"; break;
		case REQUIRED: template = "All of {all} must be present,"
			+ " since all are marked as \"Required\""; break;
		}
		return template;
	}
	
	/**
	 * Renders a brief text form of the Constraint.
	 * @return Text.
	 */
	@Override public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// The format is the type code, then _pos for each address, then _sub and _tri only when
		// above zero. For ALL_OR_NONE over (3,0,0) and (5,2,0) this gives "P_3_5_2".
		if( m_type != null )
			sb.append( m_type.code() );
		if( m_addresses != null )
			for( Address a : m_addresses ) {
				sb.append('_').append( a.getPos() );
				if( a.getSub() > 0 ) {
					sb.append('_').append( a.getSub() );
					if( a.getTri() > 0 )
						sb.append('_').append( a.getTri() );
				}
			}
		
		return sb.toString();
	}
	
	/**
	 * Parses the supplied rule fragment to a Ruler to see
	 * if the syntax checks out fine or not.
	 * @param context Context name, for error messages.
	 * @param rule Rule to test.
	 * @return Error message, or null if successful.
	 */
	public static String validate( String context, String rule ) {
		try {
			// Parsing is done only to surface errors, and the result is discarded. Only an
			// IOException is turned into a message; anything else thrown propagates to the caller.
			Ruler.parse( new SeekingStringReader( rule ), context, null );
			return null;
		} catch( IOException ioe ) {
			return ioe.getMessage();
		}
	}
	
	private ConstraintType m_type;
	private Address[] m_addresses;
	
} // end public class Constraint
