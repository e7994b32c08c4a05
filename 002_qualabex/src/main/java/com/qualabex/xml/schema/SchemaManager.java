package com.qualabex.xml.schema;

import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.type.AnySimpleType;
import com.qualabex.xquery.saxon.type.AnyType;
import com.qualabex.xquery.saxon.type.AtomicType;
import com.qualabex.xquery.saxon.type.BuiltInAtomicType;
import com.qualabex.xquery.saxon.type.ExternalObjectType;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxon.type.Untyped;
import com.qualabex.xquery.saxonica.schema.ElementDecl;
import com.qualabex.xquery.saxonica.schema.PreparedSchema;
import com.qualabex.xquery.saxonica.schema.SingleNamespaceSchema;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.qualabex.xquery.util.SaxonConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

/**
 * The static type library includes schema information used to statically check, 
 * type, and transform a query. This class provides the infrastructure for 
 * representing and working with the type information. 
 */
public class SchemaManager
{
    /**
     * Create a new runtime environment based on the default schemas of this 
     * class.
     * @return a schema manager based on the default schemas.
     */
    public static SchemaManager newInstance()
    {
        // Each call gets its own map, so schemas later added to or removed from it do not affect
        // predefined. The PreparedSchema objects themselves are the same instances predefined
        // holds.
        SchemaManager sm = new SchemaManager();
        
        Collection schemas = predefined.getNamespaces();
        Iterator iter = schemas.iterator();
        while( iter.hasNext() )
        {
            String namespace = (String)iter.next();
            PreparedSchema schema = predefined.getSchema( namespace );
            // The new map starts empty, so every putSchema here succeeds and sets the schema's
            // target namespace to its key.
            sm.putSchema( namespace, schema );
        }
        
        return sm;
    }

    /**
     * Converts a ellefen namespace declaration into a Saxon namespace declaration. 
     * @param namespace the ellefen namespace
     * @return the namespace interpreted with Saxon
     */
    static public String ellefen2saxonNamespace(String namespace)
    { return namespace == null ? "" : namespace; }

    /**
     * Converts a Saxon namespace declaration into a ellefen namespace declaration. 
     * @param namespace the Saxon namespace
     * @return the namespaces interpreted with ellefen representation
     */
    static public String saxon2ddtekNamespace(String namespace)
    { return "".equals(namespace) ? null : namespace; }

    /**
     * Load a schema from a resource contained within the same *.jar as the 
     * supplied class. The schema is named against the 
     * specified namespace, which may be null.
     * @param base a class residing in the same jar as the resource 
     * @param namespace the namespace identifier for the schema
     * @param resourcePath the location of the schema document. For example, 
     * "resources/simpleDatatypes.xsd"
     * @return the prepared schema
     * @throws SchemaException for problems building the schema 
     */
    public PreparedSchema loadSchemaFromResource(
        Class base, String namespace, String resourcePath) 
        throws SchemaException
    {
        // Class.getResourceAsStream resolves a path without a leading '/' against the package of
        // base. So "resources/simpleDatatypes.xsd" is looked up beside that class.
        InputStream is = base.getResourceAsStream(resourcePath);
        InputSource isrc = new InputSource(is);
        try
        {
            PreparedSchema schema = loadSchema(namespace, isrc);
            return schema;
        }
        finally
        {
            try{ if( is != null ) is.close(); }
            catch( Exception ex )
            { assert false; }
        }
    }

    /**
     * Load a schema from a file. The schema is named against the 
     * specified namespace, which may be null.
     * @param namespace the namespace identifier for the schema
     * @param file the file holding the schema document
     * @return the prepared schema
     * @throws FileNotFoundException if the file cannot be located
     * @throws SchemaException for problems associated with creation of the schema
     */
    public PreparedSchema loadSchemaFromFile(String namespace, File file) 
        throws FileNotFoundException, SchemaException
    {
        // Opening the file here is what raises FileNotFoundException. The finally block below
        // closes the stream after compilation, whether compilation succeeds or throws.
        FileInputStream fis = new FileInputStream(file);
        InputSource isrc = new InputSource(fis);
        try
        { return loadSchema(namespace, isrc); }
        finally
        {
            // A failure to close is not passed to the caller. With assertions enabled it trips the
            // assert; otherwise it is ignored.
            try{ if( fis != null ) fis.close(); }
            catch( Exception ex )
            { assert false; }
        }
    }

    /**
     * Run the schema compiler to parse and compile a schema and transform it to 
     * prepared form. The schema is named against the 
     * specified namespace, which may be null.
     * @param namespace the identifier of the namespace which is the basis for the 
     * schema
     * @param isrc the supplier of the schema document which is used by the compiler 
     * to generate a prepared schema
     * @return the prepared schema
     * @throws SchemaException for problems associated with parsing or compilation
     */
    public PreparedSchema loadSchema(String namespace, InputSource isrc) 
        throws SchemaException
    {
        // Wrapping the SAX input lets both overloads share one compile path.
        SAXSource src = new SAXSource(isrc);
        return loadSchema(namespace, src);
    }
    
    /**
     * Compiles the source in a fresh configuration, so no components from earlier loads are
     * visible. It then copies the result into a schema named by namespace and records it. Unlike
     * putSchema, it never checks for an existing mapping and never calls setTargetNamespace.
     */
    public PreparedSchema loadSchema( String namespace, Source src)
        throws SchemaException
    {
        // Create a new schema aware configuration object that will use ellefen
        // interpretation.
        SchemaAwareConfiguration sac = SaxonConfiguration.createSaxonConfiguration();
        // Register the schema document with the configuration.
        sac.addSchemaSource( src );
        
        SingleNamespaceSchema schema = new SingleNamespaceSchema(sac, namespace);
        sac.getSuperSchema().copyTo(schema, sac.newSchemaCompiler());
        // HashMap.put overwrites. A second load for the same namespace replaces the first, and a
        // null namespace is stored under the null key.
        schemas_.put( namespace, schema );
        return schema;
    }

    /**
     * Return the namespaces for which this manager was configured.
     * The identification of the schema is by namespace. 
     * @return the collection of namespaces with which this manager is associated.
     */
    public Collection getNamespaces()
    { return schemas_.keySet(); }

    /**
     * Returns the contained schemas of this manager. 
     * The default schemas are also part of the collection. 
     * @return the collection of schemas associated with this manager
     */
    public Collection getSchemas()
    { return schemas_.values(); }

    /**
     * Core interface that returns a prepared schema associated with the namespace 
     * identifier supplied. 
     * @param ns the unique namespace identifier without a prefix
     * @return the prepared schema, or null if none is mapped to the namespace
     */
    public PreparedSchema getSchema(String ns) 
    { 
        // Gives null when nothing is mapped. A null ns looks up the null key, which loadSchema can
        // create.
        PreparedSchema schema = (PreparedSchema)schemas_.get(ns);
        return schema;
    }

    /**
     * This method puts a schema into the manager mapped to a particular namespace. 
     * The format of the new value is the prepared schema 
     * form as generated by the schema compiler. 
     * @param ns the namespace to which the schema should be mapped, which must not 
     * be null
     * @param schema the schema to associate with the namespace
     * @return true if the schema mapped to a namespace, false if the namespace 
     * was already mapped.
     */
    public boolean putSchema(String ns,PreparedSchema schema)
    {
        assert schema != null;
        // putSchema casts to SingleNamespaceSchema below, so any other PreparedSchema is rejected
        // here.
        assert schema instanceof SingleNamespaceSchema;
        
        // An existing mapping wins: the new schema is not stored and its target namespace is left
        // unchanged. This check runs before the ns assertion, so a null ns that is already mapped
        // just returns false.
        if( schemas_.containsKey( ns ) )
            return false;

        assert ns != null;
        schemas_.put( ns, schema );
        
        // Inform the schema of its current target namespace.
        ((SingleNamespaceSchema)schema).setTargetNamespace(ns);
        
        return true;
    }

    /**
     * This method removes from the manager the schema associated with the namespace.
     * @param ns the namespace of the schema to remove
     */
    public void removeSchema(String ns)
    { schemas_.remove(ns); }

    /**
     * Returns the element declaration associated with the namespace and local name 
     * provided. This method is a convenience to getSchema 
     * based on ns, and then getting the ElementDecl. 
     * @param ns the namespace to use in the lookup
     * @param lp the local part used in the lookup
     * @return a valid element decl or null.
     */
    public ElementDecl getElementDecl(String ns, String lp)
    {
        // Only schemas held by this manager are searched. The fingerprint comes from the default
        // name pool that all schemas here share.
        PreparedSchema schema = (PreparedSchema)schemas_.get(ns);
        if( schema != null )
        {
            int fp = NamePool.getDefaultNamePool().getFingerprint(ns,lp);
            return schema.getElementDecl(fp);
        }
        
        return null;
    }

    /**
     * Returns the schema reflected type associated with the namespace and local 
     * name provided. It should be used for all lookups of types defined in 
     * the ellefen space or built-in schemas. 
     * @param ns the namespace to use in the lookup and assumed for built in types
     * @param lp the local part used in the lookup
     * @return a valid schema type or null
     */
    public SchemaType getType(String ns, String lp)
    {
        // The name pool returns -1 for a name it has never seen. No loaded schema can define such
        // a name, so the lookup is skipped.
        int fp = NamePool.getDefaultNamePool().getFingerprint(ns,lp);
        if( fp != -1 )
        {
            PreparedSchema schema = (PreparedSchema)schemas_.get(ns);
            if( schema != null )
                return schema.getType(fp);
        }
        
        return null;
    }
    
    /**
     * Returns the schema type for a name pool fingerprint, looked up in the 
     * schema mapped to the fingerprint's namespace.
     * @param fp the fingerprint to find
     * @return a valid schema type or null
     */
    public SchemaType getType(int fp)
    {
        // fp must be a real fingerprint. Its namespace is read back from the name pool, so the
        // type is found only if that namespace is mapped in this manager.
        assert fp != -1;
        String ns = NamePool.getDefaultNamePool().getURI(fp);
        PreparedSchema schema = (PreparedSchema)schemas_.get(ns);
        if( schema != null )
            return schema.getType(fp);
        return null;
    }
    
    /**
     * Managers come only from newInstance or the static initializer below.
     */
    private SchemaManager(){}

    /**
     * Keys are namespace URIs, possibly null, and values are PreparedSchema. Each read casts
     * because the map is declared raw.
     */
    private HashMap schemas_ = new HashMap<>();
    
    /**
     * Set only after every predefined schema has loaded; newInstance copies its mappings.
     */
    public static SchemaManager predefined = null;
    
    // The builtin types of the system. 
    static final public BuiltInAtomicType anyAtomicTypeType;
    static final public SchemaType anySimpleTypeType;
    static final public SchemaType anyTypeType;
    static final public SchemaType untypedType;
    
    /**
     * All of these blank finals are assigned in the static block below, after predefined exists.
     */
    static final public AtomicType untypedAtomicType;
    static final public BuiltInAtomicType anyURIType;
    static final public BuiltInAtomicType base64BinaryType;
    static final public BuiltInAtomicType booleanType;
    static final public BuiltInAtomicType dateType;
    static final public BuiltInAtomicType dateTimeType;
    static final public BuiltInAtomicType decimalType;
    static final public BuiltInAtomicType doubleType;
    static final public BuiltInAtomicType durationType;
    static final public BuiltInAtomicType floatType;
    static final public BuiltInAtomicType gDayType;
    static final public BuiltInAtomicType gMonthType;
    static final public BuiltInAtomicType gMonthDayType;
    static final public BuiltInAtomicType gYearType;
    static final public BuiltInAtomicType gYearMonthType;
    static final public BuiltInAtomicType hexBinaryType;
    static final public BuiltInAtomicType idType;
    static final public BuiltInAtomicType idrefType;
    static final public BuiltInAtomicType integerType;
    static final public BuiltInAtomicType notationType;
    static final public BuiltInAtomicType qNameType;
    static final public BuiltInAtomicType stringType;
    static final public BuiltInAtomicType timeType;
    static final public BuiltInAtomicType yearMonthDurationType;
    static final public BuiltInAtomicType dayTimeDurationType;
    static final public BuiltInAtomicType numericType;
    
    // Derived types
    static final public SchemaType entityType;
    /**
     * These derived types are resolved from predefined by fixed fingerprint numbers. They resolve
     * only if the default name pool assigns exactly those fingerprints and maps each to a loaded
     * namespace.
     */
    static final public SchemaType intType;
    static final public SchemaType languageType;
    static final public SchemaType longType;
    static final public BuiltInAtomicType ncNameType;
    static final public SchemaType negativeIntegerType;
    static final public SchemaType nonNegativeIntegerType;
    static final public SchemaType nonPositiveIntegerType;
    static final public SchemaType nameType;
    static final public SchemaType nmtokenType;
    static final public SchemaType normalizedStringType;
    static final public SchemaType positiveIntegerType;
    static final public SchemaType byteType;
    static final public SchemaType shortType;
    static final public SchemaType tokenType;
    static final public SchemaType unsignedByteType;
    static final public SchemaType unsignedIntType;
    static final public SchemaType unsignedLongType;
    static final public SchemaType unsignedShortType;
    /**
     * The type of wrapped Java objects (java.lang.Object).
     */
    static final public SchemaType javaObjectType;

    /**
     * Loads the predefined schemas and sets up the built-in types.
     */
    static
    {
        // The predefined schemas must be loaded before any types are looked up.
        SchemaManager sm = new SchemaManager();
        
        // Compiling schema documents needs the schema-aware license, so each namespace gets an
        // empty schema. Such a schema still gives the built-in types by fingerprint.
        String schemas[] = {
            SchemaConstants.XMLSCHEMA_URI,
            SchemaConstants.XDT_URI,
            SchemaConstants.ELLEFEN_XQUERY
            };
        SchemaAwareConfiguration sac;
        
        try
        {
            sac = SaxonConfiguration.createSaxonConfiguration();
            for( int i =0; i < schemas.length; ++i )
            {
                sm.putSchema( schemas[i], new SingleNamespaceSchema( sac, schemas[i] ) );
            }

            // Now the schema manager is ready.
            predefined = sm;
        }
        catch( Exception ex )
        {
            // Rethrowing aborts class initialization, so predefined stays null and the class
            // cannot be used afterwards.
            sm = null;
            throw new RuntimeException( ex );
        }
        
        // Set up many common types here.

        entityType  = predefined.getType(699-136);
        // Each argument is a fixed fingerprint written as a difference. getType(int) asserts it is
        // not -1 and returns null when its namespace is not mapped in predefined.
        intType  = predefined.getType(672-136);
        languageType  = predefined.getType(691-136);
        longType  = predefined.getType(671-136);
        negativeIntegerType  = predefined.getType(670-136);
        nonNegativeIntegerType  = predefined.getType(675-136);
        nonPositiveIntegerType  = predefined.getType(669-136);
        nameType  = predefined.getType(694-136);
        nmtokenType  = predefined.getType(692-136);
        normalizedStringType  = predefined.getType(689-136);
        positiveIntegerType  = predefined.getType(676-136);
        byteType  = predefined.getType(674-136);
        shortType  = predefined.getType(673-136);
        tokenType  = predefined.getType(690-136);
        unsignedByteType  = predefined.getType(680-136);
        unsignedIntType  = predefined.getType(678-136);
        unsignedLongType  = predefined.getType(677-136);
        unsignedShortType  = predefined.getType(679-136);
        
        // Wrapped Java objects get the library's type for external Java objects.
        javaObjectType  = new ExternalObjectType( Object.class, sac );

        // These come from Saxon's own singletons and do not depend on the schemas loaded above.
        anyAtomicTypeType  = BuiltInAtomicType.ANY_ATOMIC;
        anySimpleTypeType = AnySimpleType.getInstance();
        anyTypeType = AnyType.getInstance();
        untypedType = Untyped.getInstance();

        untypedAtomicType  = BuiltInAtomicType.UNTYPED_ATOMIC;
        anyURIType  = BuiltInAtomicType.ANY_URI;
        base64BinaryType  = BuiltInAtomicType.BASE64_BINARY;
        booleanType  = BuiltInAtomicType.BOOLEAN;
        dateType  = BuiltInAtomicType.DATE;
        dateTimeType  = BuiltInAtomicType.DATE_TIME;
        decimalType  = BuiltInAtomicType.DECIMAL;
        doubleType  = BuiltInAtomicType.DOUBLE;
        durationType  = BuiltInAtomicType.DURATION;
        floatType  = BuiltInAtomicType.FLOAT;
        gDayType  = BuiltInAtomicType.G_DAY;
        gMonthType  = BuiltInAtomicType.G_MONTH;
        gMonthDayType  = BuiltInAtomicType.G_MONTH_DAY;
        gYearType  = BuiltInAtomicType.G_YEAR;
        gYearMonthType  = BuiltInAtomicType.G_YEAR_MONTH;
        hexBinaryType  = BuiltInAtomicType.HEX_BINARY;
        idType  = BuiltInAtomicType.ID;
        idrefType  = BuiltInAtomicType.IDREF;
        integerType  = BuiltInAtomicType.INTEGER;
        notationType  = BuiltInAtomicType.NOTATION;
        qNameType  = BuiltInAtomicType.QNAME;
        stringType  = BuiltInAtomicType.STRING;
        timeType  = BuiltInAtomicType.TIME;
        yearMonthDurationType  = BuiltInAtomicType.YEAR_MONTH_DURATION;
        dayTimeDurationType  = BuiltInAtomicType.DAY_TIME_DURATION;
        numericType  = BuiltInAtomicType.NUMERIC;
        
        ncNameType  = BuiltInAtomicType.NCNAME;
    }
}
