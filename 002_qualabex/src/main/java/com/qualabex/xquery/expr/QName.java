/*
 * Models a qualified name as prefix, local part and namespace URI, and builds one from a lexical
 * "prefix:local" string. Two strings are built lazily and cached: toString from prefix and local
 * part, and valueKey from namespace URI and local part. Each setter therefore clears only the
 * cache that its field feeds. Copies come from the package-private copy constructor, reached
 * through cloneQName or _cloneExpression, and they carry the cached strings over.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.parser.Parser;
import com.qualabex.xquery.util.XQueryException;

/**
 * 表示XQuery规范定义的限定名。
 *
 */
public class QName extends Expression {

    /**
     * Splits at the first colon only, so "a:b:c" gives prefix "a" and local part "b:c"; with no
     * colon the prefix stays null. The input itself becomes the cached toString, so toString later
     * returns s unchanged.
     */
    public static QName valueOf(String s) {
        assert s != null;
        String p = null;
        String lp = null;
        int ix = s.indexOf(':');
        if (ix == -1) {
            lp = s;
        } else {
            p = s.substring(0, ix);
            lp = s.substring(ix + 1, s.length());
        }
        QName q = new QName(p, lp);
        // Must come after the constructor, whose setters reset toString to null.
        q.toString = s;
        return q;
    }
    
    /**
     * Uses the same first-colon split as valueOf but builds no QName: "xs:int" gives {"xs", "int"}
     * and "item" gives {null, "item"}.
     */
    public static String[] parse(String s) {
        assert s != null;
        String[] arr = {null, null};
        int ix = s.indexOf(':');
        if (ix == -1) {
            arr[1] = s;
        } else {
            arr[0] = s.substring(0, ix);
            arr[1] = s.substring(ix + 1, s.length());
        }
        return arr;
    }

    private String localPart;
    private String prefix;
    private String namespaceURI;

    /**
     * Cached result of getValueKey; null means it is rebuilt on the next call.
     */
    private String valueKey = null;
    
    /**
     * Cached lexical form; null means it is rebuilt on the next toString call.
     */
    private String toString = null;

    public QName(String localPart) {
        this(null, localPart);
    }

    public QName(String prefix, String localPart) {
        this(prefix, localPart, null);
    }

    public QName(String prefix, String localPart, String namespaceURI) {
        setPrefix(prefix);
        setLocalPart(localPart);
        setNamespaceURI(namespaceURI);
    }

    /**
     * setName also copies both cached strings, so the copy needs no rebuild.
     */
    QName(QName qname, CloneContext cloneContext) throws XQueryException {
        setName(qname);
        cloneCommonExpressionProperties(cloneContext, qname, this);
    }

    public String getLocalPart() {
        return localPart;
    }

    public void setLocalPart(String localPart) {
        assert localPart != null;
        // The comparison is by reference, so any different String object clears both caches, even
        // one with equal content.
        if (this.localPart != localPart)
            valueKey = toString = null;
        this.localPart = localPart;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        assert isValidNCName(prefix) : '"' + prefix + "\" is not a valid NCName";
        // valueKey does not use the prefix, so only toString is cleared.
        if (this.prefix != prefix)
            toString = null;
        this.prefix = prefix;
    }
    
    public String getNamespaceURI() {
        return namespaceURI;
    }

    public void setNamespaceURI(String namespaceURI) {
        // toString leaves out the URI, so only valueKey is cleared.
        if (this.namespaceURI != namespaceURI)
            valueKey = null;
        this.namespaceURI = namespaceURI;
    }
    
    /**
     * 判断此QName对象是否单纯在本地部分和名字空间URI上与指定QName对象匹配。
     * <p>即：只比较本地部分和名字空间URI，忽略前缀。</p>
     * <p>注意：如果命名空间URI都为null，视为相同名字空间。</p>
     * 
     * @param anotherQName 指定的QName对象
     * @return 如果相同返回<code>true</code>，否则返回<code>false</code>
     */
    public boolean equalsIgnorePrefix(QName anotherQName) {
        // The namespace URI and the local part are both compared case-sensitively. A
        // null URI matches only a null URI.
        return anotherQName == null
                ? false
                : this == anotherQName
                        ? true
                        : !this.localPart.equals(anotherQName.localPart)
                            ? false
                            : this.namespaceURI == null
                                ? anotherQName.namespaceURI == null
                                : this.namespaceURI.equals(anotherQName.namespaceURI);
    }

    public Object getValueKey() {
        // Builds the key on first use and a null URI becomes the empty string: URI null with local
        // "item" gives ":item", and URI "u" gives "u:item".
        String vk = valueKey;
        if (vk == null) {
            valueKey = vk =
                ( namespaceURI == null ? "" : namespaceURI )
                + ':' + localPart;
        }
        return vk;
    }
    
    public String toString() {
        String s = this.toString;
        if (s == null) {
            // Prefix "xs" with local "int" gives "xs:int"; a null prefix gives the local part
            // alone.
            if (prefix != null)
                s = prefix + ':' + localPart;
            else
                s = localPart;
            this.toString = s;
        }
        return s;
    }

    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 55;
    }
    
    /**
     * Assigns the fields directly, so no setter assertions run and the source's caches are reused
     * as they are.
     */
    public void setName(QName qname) {
        assert qname != null;
        this.prefix = qname.prefix;
        this.localPart = qname.localPart;
        this.namespaceURI = qname.namespaceURI;
        this.valueKey = qname.valueKey;
        this.toString = qname.toString;
    }

    public QName cloneQName() {
        try {
            // Uses a fresh CloneContext. Any XQueryException fails an enabled assertion and
            // otherwise becomes an InternalError, so callers need no checked handling.
            return new QName(this, new CloneContext());
        } catch (XQueryException e) {
            assert false;
            throw new InternalError();
        }
    }

    public QName cloneQName(CloneContext cloneContext) throws XQueryException {
        return new QName(this, cloneContext);
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        return new QName(this, cloneContext);
    }

    private static boolean isValidNCName(CharSequence name) {
        // 通配符"*"也视为合法
        if (name != null && "*".equals(name))
            return true;
        // Every name other than "*", null included, is judged by Parser.isValidNCName.
        return Parser.isValidNCName(name);
    }

}
