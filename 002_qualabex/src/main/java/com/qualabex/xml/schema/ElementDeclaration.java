package com.qualabex.xml.schema;

/**
 * Declaration.equals compares this kind against AttributeDeclaration's, which returns a different
 * value.
 */
public abstract class ElementDeclaration extends Declaration
{
    public int getNodekind()
    {
        return 6;
    }
}
