package com.qualabex.xmlconverter.meta;

/**
 * The NDPL/MDPL Dependency Type is a style of Entity constraint that makes
 * a data package internally consistent, such that when designing an NDPL or
 * MDPL, each new Entity may or may not require the presence of other Entities.
 * The statements help validate that the dependencies of all other conditionals
 * are satisfied when an Entity is present, or none of its dependencies are.
 * <p>
 * The enumerator name is a short formal name for the type, and label()
 * gives a label for use in GUI contexts.
 */
public enum ConstraintType {

	/** Of the list of entities, none of them shall be present (Not Used). */
	NOT_USED { public char code() { return 'N'; } public String label() { return "Not Used"; }},

	/*  Of the list of N entities, only one can be present.
	 *  (Exactly One)
	 */
	ONE_AND_ONLY_ONE { public char code() { return 'O'; } public String label() { return "Exactly One"; }},

	/*  Of the list of N entities, one can be present, and rest of the N-1
	 *  must also be present; or they are all absent. (Paired or Multiple)
	 */
	ALL_OR_NONE { public char code() { return 'P'; } public String label() { return "Paired or Multiple"; }},

	/*  Of the list of N entities, one or more of them must be present.
	 *	(Required)
	 */
	ONE_OR_MORE { public char code() { return 'R'; } public String label() { return "Required"; }},
	
	/*  Of the list of N entities, at most one can be present;
	 *  or they are all absent. (Exclusion)
	 */
	ONE_OR_NONE { public char code() { return 'E'; } public String label() { return "Exclusion"; }},

	/*  If 1st entity is present, then all of the remaining co-conditional
	 *  entities must be present. The co-conditional entities need not be
	 *  present if the 1st is not present.
	 *  (Conditional)
	 */
	IF_FIRST_THEN_ALL { public char code() { return 'C'; } public String label() { return "Conditional"; }},

	/*  If the 1st entity is present, then one or more of the co-conditional
	 *  entities must be present.
	 *  (List Conditional)
	 */
	IF_FIRST_THEN_AT_LEAST_ONE_MORE { public char code() { return 'L'; } public String label() { return "List Conditional"; }},
	
	/*  If the 1st entity is present, then none of the co-conditional entities
	 *  shall be present.
	 *  (If First, Then No Others)
	 */
	IF_FIRST_THEN_NONE_OF_THE_OTHERS { public char code() { return 'F'; } public String label() { return "If First, Then No Others"; }},

	/*  All entities of the list must be present. (Required)
	 */
	REQUIRED { public char code() { return 'Q'; } public String label() { return "Required"; }};
	
	/**
	 * Provide a character code used in textual SEF. They are:
	 * <dl><dt>C</dt><dd>{@link #IF_FIRST_THEN_ALL}</dd>
	 * <dt>L</dt><dd>{@link #IF_FIRST_THEN_AT_LEAST_ONE_MORE}</dd>
	 * <dt>O</dt><dd>{@link #ONE_AND_ONLY_ONE}</dd>
	 * <dt>P</dt><dd>{@link #ALL_OR_NONE}</dd>
	 * <dt>R</dt><dd>{@link #ONE_OR_MORE}</dd>
	 * <dt>Q</dt><dd>{@link #REQUIRED}</dd>
	 * <dt>E</dt><dd>{@link #ONE_OR_NONE}</dd>
	 * <dt>F</dt><dd>{@link #IF_FIRST_THEN_NONE_OF_THE_OTHERS}</dd>
	 * <dt>N</dt><dd>{@link #NOT_USED}</dd></dl>
	 * @return Character code, as above.
	 */
	public abstract char code();
	
	/**
	 * Provide a user-interface label for the Constraint type.
	 * @return User-level label.
	 */
	public abstract String label();
	
	// Digits select by ordinal; letters select by code.
	public static ConstraintType lookup( char code ) {
		// The chars '0' to '8' pick values()[digit], so lookup('3') gives ONE_OR_MORE. Any other
		// char is searched for in list(), so 'P', at index 2, gives ALL_OR_NONE. Matching is
		// case-sensitive, and an unknown char such as 'p' gives null.
		int index = code >= '0' && code < '0' + list().length()
				? (code - '0') : list().indexOf( code );
		return index == -1 ? null : values()[ index ];
	}
	
	public static String list() {
		if( _list == null ) {
			// Codes are placed by ordinal, which makes list() "NOPRECLFQ" and keeps each char at
			// the same index as its constant in values(). Reordering or adding constants therefore
			// changes what both digits and letters resolve to.
			char[] cbuf = new char[ values().length ];
			for( ConstraintType type : values() )
				cbuf[ type.ordinal() ] = type.code();
			_list = new String( cbuf );
		}
		return _list;
	}
	
	/**
	 * Built on the first call to list() and kept from then on.
	 */
	private static String _list = null;

} // end public enumeration ConstraintType
