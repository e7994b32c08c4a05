package com.qualabex.xml.schema;

public class ModelGroup
{
    public static final int SEQUENCE    = 0;
    public static final int CHOICE      = 1;
    public static final int ALL         = 2;

    /**
     * Holds only constants; construction throws even by reflection.
     */
    private ModelGroup()
    {
        throw new RuntimeException("Intstantiation not allowed.");
    }

}
