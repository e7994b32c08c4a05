/*
 * Base class for non-composite types that can be bound to a tree node and given a root node type.
 * Its equality tests accept only other single types. Location equality compares the bound tree
 * nodes by identity. getRootType prefers a root type set through setRootType and otherwise reads
 * the type of the bound tree's root node. union and sequence hand the call to the argument and
 * pass this, so the argument's own overload decides how the pair combines.
 */
package com.qualabex.xquery.typing;

public abstract class XQSingleType extends XQType
{
	public boolean equalsIgnoreOccurrence(XQType type, BinaryBooleanFunction comparator)
	{
		// Any type outside the single-type hierarchy is unequal, and the comparator is never
		// consulted for it.
		if (type instanceof XQSingleType) return comparator.f(this, type);
		else return false;
	}

	public boolean equalsIgnoreOccurrence(XQType obj, boolean strict)
	{
		if (obj == this) return true;
		else if (obj.getClass().equals(this.getClass())) return super.equalsIgnoreOccurrence(obj, strict);
		else return false;
	}

	public boolean equalsXPathLocation(XQType type1)
	{
		if (type1 instanceof XQSingleType)
		{
			// They share a location when neither is bound to a tree node. Two types on the
			// same node also share a location.
			return (this.getTreeNode() == ((XQSingleType)type1).getTreeNode());
		}
		else return false;
	}

    public XQNodeType getRootType()
    {
		if (rootType_ != null) return rootType_;
		else if (treeNode_ != null)
		{
			XTreeNode rootNode = treeNode_.getTree().getRoot();
			if (rootNode != null) return rootNode.getXQType();
			else return null;
		}
		else return null;
    }

    public XTreeNode getTreeNode()
    {
        return treeNode_;
    }

	public String toString()
	{
		String stype = getSequenceType(); assert stype != null;
		return stype;
	}

	//--------------------------------------------------------------------------
	// XQSingleType
	//--------------------------------------------------------------------------

	protected XQSingleType()
	{
		assert debugStateCheck(this);
	}

	protected static boolean debugStateCheck(XQSingleType type)
	{
		return true;
	}

	protected boolean debugStateCheck()
	{
		return super.debugStateCheck() && debugStateCheck(this);
	}

	//--------------------------------------------------------------------------
	// SetMethods (protected)

	protected XQSingleType setRootType(XQNodeType rootType)
    {
        rootType_ = rootType;
        return this;
    }

    protected void setTreeNode(XTreeNode node)
    {
		assert XQType.debugWritableCheck(this);
        treeNode_ = node;
    }

	protected XQType union(XQType type1)
	{
        return type1.union(this);
	}

    protected XQType sequence(XQType type2, boolean isFirst)
    {
        // isFirst says whether the argument comes before this. It is negated because the argument
        // becomes the receiver and this becomes its argument, which keeps the original order.
        return type2.sequence(this, !isFirst);
    }

	//--------------------------------------------------------------------------
	// Fields

    private XTreeNode treeNode_;
	private XQNodeType rootType_;
}
