package com.qualabex.xmlconverter.adapter.edi.al3;

/**
 * One open loop while XML is converted to AL3: the level reference that its GROUP_ element names
 * ("B2" for GROUP_B2, "" for the root), and the group code of the record last started in it. The
 * records of the loop below refer to them as their parent.
 */
class LevelAndGroup {
	private final String m_level;
	private String m_group;

	LevelAndGroup(String level) {
		m_level = level;
	}

	/**
	 * Records the group code of the record just started in this loop.
	 */
	void setGroup(String group) {
		m_group = group;
	}

	String getLevel() {
		return m_level;
	}

	/**
	 * @return the group code last set, or null before any record of the loop.
	 */
	String getGroup() {
		return m_group;
	}
}
