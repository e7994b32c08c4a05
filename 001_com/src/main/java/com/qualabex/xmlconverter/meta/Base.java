package com.qualabex.xmlconverter.meta;

/**
 * Three of the higher level constructs in the meta model hang
 * decorative information and a name off them, and this is a handy place
 * to do it only once.
 */
abstract class Base {
	
	/**
	 * Report the name of the thing.
	 * @return Name of the thing.
	 */
	public String getName() { return this.m_name; }
	
	/**
	 * Report a kind of user object the caller wishes to associated with the group.
	 * @return User object, may be null, not copied.
	 */
	public Object getUserObject() { return this.m_userObject; }

	/**
	 * Set a kind of user object associated with the thing.
	 * @param object User object.
	 * @return Previous value.
	 */
	public Object setUserObject(Object object) { 
		// Returning the old value lets a caller restore it later. Null is accepted as the new
		// value and may come back as the old one.
		Object oldUserObject = this.m_userObject; 
		this.m_userObject = object; return oldUserObject; 
	}

	/**
	 * Assigned by the Atom constructor, already trimmed.
	 */
	protected String m_name = null;
	private Object m_userObject = null;
	
} // end abstract class Base
