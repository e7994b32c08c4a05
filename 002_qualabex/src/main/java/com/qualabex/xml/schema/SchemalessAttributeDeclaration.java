package com.qualabex.xml.schema;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.type.SchemaType;

/**
 * This is a default implementation of the AttributeDeclaration built for use by 
 * the runtime model. The SchemalessAttributeDeclaration 
 * implements the basic set of operations as a 
 * purely schemaless instance in the model. 
 */
public class SchemalessAttributeDeclaration extends AttributeDeclaration
{
    
    private QName name_;
    private SchemaType type_;
    
    /**
     * Obtain a reference to a schemaless model attribute based on the provided QName.
     * @param name the name of the attribute 
     * @param type a reference to the attribute source type or xs:untypedAtomic
     */
    public SchemalessAttributeDeclaration( QName name, SchemaType type )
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
