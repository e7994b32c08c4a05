package com.qualabex.xml.schema;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.type.SchemaType;

/**
 * This is a default implementation of the ElementDeclaration built for use by 
 * the runtime model. The SchemalessElementDeclaration 
 * implements the basic set of operations but does not support them with an underlying 
 * schema. 
 */
public class SchemalessElementDeclaration extends ElementDeclaration
{
    private QName name_;
    private SchemaType type_;
    
    /**
     * Obtain a reference to a schemaless model element based on the provided QName.
     * @param name the name of the element
     * @param type a reference to the element source type or xs:untyped
     */
    public SchemalessElementDeclaration( QName name, SchemaType type )
    {
        // Both values are required because getQName and getSchemaType hand them out without null
        // checks.
        assert name != null;
        assert type != null;
        
        name_ = name.cloneQName();
        type_ = type;
    }

    public int getFingerprint()
    {
        // Computed from the default name pool on every call rather than stored. SchemaManager
        // treats -1 from this lookup as a name the pool does not hold.
        return NamePool.getDefaultNamePool().getFingerprint( 
            name_.getNamespaceURI(), name_.getLocalPart() );
    }
    
    public QName getQName(){ return name_; }

    public SchemaType getSchemaType(){ return type_; }
}
