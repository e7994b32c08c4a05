package com.qualabex.xquery.extractor.algebra.nodes;

/**
 * A variable bound from outside the query, described by name, key part, type, quantifier, binding
 * kind and tree id.
 */
public class ExternalVariable {

	protected final String _varName;
	protected final int 	_keyPart;
	protected int 	_xType;
	protected final int 	_xQuantifier;
	protected final int		_varType;
	protected final int		_treeId;

	/**
	 * Binding kinds accepted by isValidVarType; any other code fails the constructor assertion.
	 */
	public final static int EXTERNAL_BINDMARKER_ATOMIC = 1;
	public final static int EXTERNAL_BINDMARKER_ROWELEMENT = 2;   	    	 
	public final static int INTERNAL_BINDMARKER_NL = 3;
	public final static int INTERNAL_BINDMARKER_UTEMPTABLE = 4;
	public final static int INTERNAL_BATCH_ITERATION = 5;   	 

	/**
	 * Flag indicating whether or not the variable is an XMLCOL update value.
	 */
	private boolean _isXMLCOLUpdateValue = false;    	

	/**
	 * Flag indicating whether a null value needs to be inserted for this variable.
	 */
	private boolean _needsNullValueInserted = false;

	public ExternalVariable(String varName, int part, int xType,
			int xQuantifier, int varType) {
		// The tree id defaults to 0, which is accepted for every binding kind.
		this(varName, part, xType, xQuantifier, varType, 0);
	}

	public ExternalVariable(String varName, int part, int xType,
			int xQuantifier, int varType, int treeId) {

		assert( null != varName ) ;		
		assert( isValidVarType(varType) );

		_varName = varName;

		_varType = varType;

		_xType = xType ;
		_xQuantifier = xQuantifier ;
		_keyPart = part ;
		// A non-zero tree id is allowed only for EXTERNAL_BINDMARKER_ROWELEMENT.
		assert( treeId == 0 || varType == EXTERNAL_BINDMARKER_ROWELEMENT );
		_treeId = treeId ;

	}

	public String getVarName() { return _varName; }
	// quantifiers 2 and 3 allow more than one item
	public boolean isSequence() {
		return (_xQuantifier == 2) ||
		(_xQuantifier == 3);
	}
	public int getVarType() { return _varType; }
	public int getXType() { return _xType; }
	public int getTreeId() { return _treeId; }
	public int getPart() { return _keyPart; }
	public int getXQuantifier() { return _xQuantifier; }


	/**
	 * Sets flag indicating whether or not the variable is an XMLCOL update value.
	 * @param b 
	 * 
	 */
	public void setIsXMLCOLUpdateValue( boolean b ){ _isXMLCOLUpdateValue = b;}

	/**
	 * returns Flag indicating whether or not the variable is an XMLCOL update value.
	 * 
	 */
	public boolean getIsXMLCOLUpdateValue(  ){ return _isXMLCOLUpdateValue; }

	/**
	 * Returns flag indicating whether a null value needs to be inserted for this variable.
	 * 
	 */
	public boolean needsNullValueInserted(  ){ return _needsNullValueInserted; }

	/**
	 * Sets flag indicating whether a null value needs to be inserted for this variable.
	 * 
	 */
	public void setNullValueInserted( boolean nullValueInserted){ _needsNullValueInserted = nullValueInserted;}     


	/**
	 * True only for codes 1 through 5, the constants declared above.
	 */
	public boolean isValidVarType(int varType){
		switch( varType ) {
		case EXTERNAL_BINDMARKER_ATOMIC :
		case EXTERNAL_BINDMARKER_ROWELEMENT :
		case INTERNAL_BINDMARKER_NL:
		case INTERNAL_BINDMARKER_UTEMPTABLE:                  
		case INTERNAL_BATCH_ITERATION:                  
			return true;
		default:
			break;
		}
		return false;    	
	}


}
