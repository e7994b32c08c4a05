package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.om.Axis;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

/**
 * Builds TinyTree nodes from stream reader events and returns each node's number as an int. A
 * negative result marks an attribute, which getNode decodes.
 */
public class XQueryStreamReaderToTinyTree extends XQueryStreamReaderToSaxon
{
	protected TinyTreeModelFactory tinyTreeModelFactory;

	public XQueryStreamReaderToTinyTree (TinyTreeModelFactory OMFactory)
	{
		super(OMFactory);
		tinyTreeModelFactory = OMFactory;
	}

	public XQueryStreamReaderToTinyTree (TinyTreeModelFactory OMFactory, boolean createOrphans)
	{
		super(OMFactory, createOrphans);
		tinyTreeModelFactory = OMFactory;
	}

	@Override
	public int processCurrentEvent (XQueryStreamReader xqsr, int eventType) throws XQueryException
	{
		// Only the non-orphan mode is handled here. The returned numbers are positions in the
		// factory's tree.
		assert(!createOrphans);
		assert(xqsr == null || xqsr.getEventType() == eventType); // xqsr may be null

		switch (eventType)
		{
			case 1: // start element
			{
				processStartElement(xqsr);
				return tinyTreeModelFactory.getCurrentNodeNr();
			}
			case 2: // end element
			{
				processEndElement(xqsr);
				return tinyTreeModelFactory.getCurrentNodeNr(); // is does not matter if it is orphan or not
			}
			case 3: // processing instruction
			{
				processProcessingInstruction(xqsr);
				return tinyTreeModelFactory.getCurrentNodeNr(); // is does not matter if it is orphan or not
			}
			case 4: // characters
			{
				processCharacters(xqsr);
				return tinyTreeModelFactory.getCurrentNodeNr(); // is does not matter if it is orphan or not
			}
			case 5: // comment
			{
				processComment(xqsr);
				return tinyTreeModelFactory.getCurrentNodeNr(); // is does not matter if it is orphan or not
			}
			case 7: // start document
			{
				processStartDocument(xqsr);
				return tinyTreeModelFactory.getCurrentNodeNr(); // is does not matter if it is orphan or not
			}
			case 8: // end document
			{
				processEndDocument(xqsr);
				return tinyTreeModelFactory.getCurrentNodeNr(); // is does not matter if it is orphan or not
			}
			case 10: // attribute
			{
				processAttribute(xqsr);
				int nodeNr = tinyTreeModelFactory.getCurrentNodeNr();
				// For example, an attribute at node 5 returns -5. At node 0, -0 would equal 0 and
				// read back as the node itself, so Integer.MIN_VALUE is used instead.
				return nodeNr == 0 ? Integer.MIN_VALUE : -nodeNr; // attributes are negative, and Integer.MIN_VALUE is used instead of 0
			}
			case 11: // atomic value
			{
				processAtomicValue(xqsr);
				return tinyTreeModelFactory.getCurrentNodeNr(); // is does not matter if it is orphan or not
			}
			case 12: // characters array
			{
				processCharactersArray(xqsr);
				return tinyTreeModelFactory.getCurrentNodeNr(); // is does not matter if it is orphan or not
			}
			default:
				// Event types not listed above, such as 6 and 9, are rejected.
				throw new XQueryException ();
		}
	}

	@Override
	public NodeInfo getNode(int nodeNr)
	{
		// Non-negative numbers are plain node numbers. Negative ones are decoded back: -5 gives
		// node 5, and Integer.MIN_VALUE gives node 0. Integer.MIN_VALUE has to be special-cased
		// because negating it overflows back to itself.
		if (nodeNr >= 0)
		{
			// element or orphan
			return tinyTreeModelFactory.getNode(nodeNr);
		}
		else
		{
			// attribute owned by an element
			nodeNr = (nodeNr == Integer.MIN_VALUE ? 0 : -nodeNr);
			NodeInfo node =  tinyTreeModelFactory.getNode(nodeNr);
			// Only the first attribute of the node can be reached through this encoding.
			return (NodeInfo)node.iterateAxis(Axis.ATTRIBUTE).next(); // first node on the attribute axis
		}
	}
}
