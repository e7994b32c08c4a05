package com.qualabex.xml.schema;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.saxon.type.SchemaType;

public abstract class Declaration
{
    abstract public int getNodekind();
    abstract public SchemaType getSchemaType();
    abstract public QName getQName();

    /**
     * This overloads rather than overrides Object.equals, so equals(Object) calls and hash-based
     * collections never reach it. The argument and both QNames must be non-null.
     */
    public boolean equals(Declaration declaration)
    {
        Declaration decl1 = this;
        Declaration decl2 = declaration;

        QName qname1 = decl1.getQName();
        QName qname2 = decl2.getQName();
        SchemaType type1 = decl1.getSchemaType();
        SchemaType type2 = decl2.getSchemaType();
        int kind1 = decl1.getNodekind();
        int kind2 = decl2.getNodekind();

        String qnamenamespace1 = qname1.getNamespaceURI();
        String qnamenamespace2 = qname2.getNamespaceURI();
        String qnamelocalname1 = qname1.getLocalPart();
        String qnamelocalname2 = qname2.getLocalPart();

        // Two null namespaces or local names count as equal.
        boolean qnamenamespaceequalsp =
                   (qnamenamespace1 == null && qnamenamespace2 == null)
                || (qnamenamespace1 != null && qnamenamespace2 != null && qnamenamespace1.equals(qnamenamespace2));

        boolean qnamelocalnameequalsp =
                   (qnamelocalname1 == null && qnamelocalname2 == null)
                || (qnamelocalname1 != null && qnamelocalname2 != null && qnamelocalname1.equals(qnamelocalname2));

        return qnamenamespaceequalsp
            && qnamelocalnameequalsp
            && (type1 == type2)
            && (kind1 == kind2);
    }
}
