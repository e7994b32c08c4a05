package com.qualabex.xml.schema;

/**
 * Declaration.equals compares this kind, so an attribute and an element declaration with the same
 * name and type never compare equal.
 */
public abstract class AttributeDeclaration extends Declaration
{
    public int getNodekind()
    {
        return 5;
    }
}
