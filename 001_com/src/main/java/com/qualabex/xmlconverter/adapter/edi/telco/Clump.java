/*
 * Keeps a tree of occurrence counters for a segment's elements and their sub-parts, so repeat
 * limits and mandatory presence can be checked. use bumps a child's count, check reports unused
 * mandatory children, and reset zeroes them before the next occurrence.
 */
package com.qualabex.xmlconverter.adapter.edi.telco;

import com.qualabex.xmlconverter.exception.ConverterException;

import java.util.HashMap;

class Clump
{
	Clump(TelcoSegment sg)
	{
		m_count = 1;
		m_repeat = 1;
		m_rt = null;
		m_sg = sg;
		m_parent = null;
		m_map = new HashMap<String,Clump>();
		// Walks structure positions from 1 until the first null; a count or counter code such as
		// C12 is keyed without its first letter, as 12.
		for (int i = 1; ;i++)
		{
			TelcoRuntype rt = (TelcoRuntype)sg.structure().get(i);
			if (rt == null) break;
			
			String s = rt.code();
			if (rt.isCount() || rt.isCounter()) s = s.substring(1);
			m_map.put(s,new Clump(this,rt,1));
		}
	}
	
	Clump(Clump parent,TelcoRuntype rt,int level)
	{
		m_parent = parent;
		m_sg = parent.m_sg;
		m_rt = rt;
		m_count = 0;
		m_repeat = rt.repeat();
		m_map = new HashMap<String,Clump>();
		if (level == 3) return;
		
		for (int i = 1; ;i++)
		{
			// Level 1 nodes look up sub-elements as (pos, i, 0), level 2 nodes as (pos, sub, i);
			// level 3 nodes get no children.
			TelcoRuntype rt3 = (TelcoRuntype)m_sg.structure().any(rt.getPos(),(level == 1 ? i : rt.getSub()),(level == 1 ? 0 : i));
			if (rt3 == null) break;
			
			String s = rt3.code();
			if (level < 2 && (rt3.isCount() || rt3.isCounter())) s = s.substring(1);
			m_map.put(s,new Clump(this,rt3,level + 1));
		}
	}
	
	Clump get(String code)
	{
		return m_map.get(code);
	}

	Clump use(String code)
	{
		Clump clump = m_map.get(code);
		if (clump == null) return null;
		// The count rises even past the limit, so with repeat 2 a third call returns null and
		// leaves the count at 3.
		clump.m_count++;
		if (clump.m_count > clump.m_repeat) return null;
		return clump;
	}
	
	void count(int count)
	{
		m_count = count;
	}
	
	void repeat(int repeat)
	{
		m_repeat = repeat;
	}
	
	int count()
	{
		return m_count;
	}
	
	int increment()
	{
		m_count += 1;
		return m_count;
	}

	Clump parent()
	{
		return m_parent;
	}

	Clump grand()
	{
		return m_parent.parent();
	}

	TelcoRuntype rt()
	{
		return m_rt;
	}
	
	void reset()
	{
		for (Clump clump : m_map.values()) clump.m_count = 0;
	}
	
	void check(int ofs) throws ConverterException
	{
		if (m_sg.getEDI().getOptionalize()) return;
		for (Clump clump : m_map.values())
		{
			if (clump.m_count == 0 && clump.rt().isMandatory()) m_sg.getEDI().error(4,((TELCO)m_sg.getDialect()).newContext(m_sg,clump.rt(),ofs));
		}
	}
	
	private int m_count,m_repeat;
	private TelcoRuntype m_rt;
	private TelcoSegment m_sg;
	private HashMap<String,Clump> m_map;
	private Clump m_parent;
}
