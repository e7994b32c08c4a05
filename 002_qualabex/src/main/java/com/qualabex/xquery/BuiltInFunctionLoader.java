/*
 * Reads the built-in function signatures from the BuiltInFunctions.xq resource, parses it as a
 * library module and walks the tree as a visitor. Each FunctionDecl is collected into a map from
 * its QName value key to an array of overloads, and each visited QName takes its namespace URI
 * from the default prefix map. A signature that uses the type named "numeric" is expanded into
 * four clones, one each for xs:integer, xs:decimal, xs:float and xs:double. The fields
 * foundNumeric and numericReplacement carry this expansion state between the FunctionDecl and
 * AtomicType visits.
 */
package com.qualabex.xquery;

import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.parser.Parser;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Built-in function loader.
 * <p/>
 * The built-in functions are loaded from the BuiltInFunctions.xq resource
 * in this package, and the namespace URIs of the QName objects are resolved
 * against the default namespaces map.
 * <p/>
 * The built-in function signatures are defined as an XQuery library module.
 */
class BuiltInFunctionLoader extends AllExpressionVisitor {

    /**
     * On an XQueryException, the stack trace is printed and null is returned; the stream is closed
     * in either case.
     */
    public static Map loadBuiltInFunctions() {
        InputStream in = null;
        try {
            String name = BuiltInFunctionLoader.class.getPackage()
                    .getName()
                    .replace('.', '/') + "/BuiltInFunctions.xq";
            in = com.qualabex.xquery.util.ClassLoader
                    .getResourceAsStream(BuiltInFunctionLoader.class, name);
            Parser parser = new Parser();
            parser.setLog(false);
            Expression expression = parser.parseLibraryModule(
                    "http://www.datadirect.com/xquery", in);
            BuiltInFunctionLoader loader = new BuiltInFunctionLoader();
            Map functions = loader.extract(expression);
            return functions;
        } catch (XQueryException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        return null;
    }

    private final Map namespaces = Constants.createDefaultNamespacesMap();
    private final QName[] NumericReplacements = {
            QName.valueOf("xs:integer"),
            QName.valueOf("xs:decimal"),
            QName.valueOf("xs:float"),
            QName.valueOf("xs:double"),
    };
    private Map functions = null;
    /**
     * foundNumeric is set by the first "numeric" type seen; numericReplacement is non-null only
     * while the clones are being revisited.
     */
    private boolean foundNumeric = false;
    private QName numericReplacement = null;
    private Expression.CloneContext cloneContext = new Expression.CloneContext();

    private BuiltInFunctionLoader() {
    }

    Map extract(Expression expression)
            throws XQueryException {
        return extract(expression, new HashMap());
    }

    Map extract(Expression expression, Map functions)
            throws XQueryException {
        assert (expression != null);
        assert (functions != null);
        this.functions = functions;
        expression.accept(this);
        return functions;
    }

    /**
     * Detaches the declaration from its parent and appends it to the overload array for its name,
     * growing the array by one slot so the declaration order is kept.
     */
    private void addFunctionDecl(FunctionDecl functionDecl) {
        assert (functionDecl != null);
        functionDecl.setParent(null);
        functionDecl.setType(0);
        Object key = functionDecl.getName().getValueKey();
        FunctionDecl[] decls = (FunctionDecl[])functions.get(key);
        if (decls == null) {
            decls = new FunctionDecl[1];
        } else {
            FunctionDecl[] tmp = decls;
            decls = new FunctionDecl[decls.length + 1];
            System.arraycopy(tmp, 0, decls, 0, tmp.length);
        }
        decls[decls.length - 1] = functionDecl;
        functions.put(key, decls);
    }

    /**
     * With numeric found, each clone is revisited with a replacement set; its "numeric" type is
     * renamed, and it then takes the else branch and is added. So f(numeric) yields four
     * overloads, and the original itself is never added.
     */
    public void visit(FunctionDecl expression)
            throws XQueryException {
        super.visit(expression);
        // A signature using "numeric" is expanded into one declaration per
        // concrete numeric type.
        if (foundNumeric && numericReplacement == null) {
            for (int ix = 0;
                 ix < NumericReplacements.length;
                 ix++) {
                numericReplacement = NumericReplacements[ix];
                FunctionDecl clone = (FunctionDecl)expression.cloneExpression(
                        cloneContext);
                clone.accept(this);
            }
            foundNumeric = false;
            numericReplacement = null;
        } else {
            addFunctionDecl(expression);
        }
    }

    public void visit(AtomicType expression)
            throws XQueryException {
        QName name = expression.getName();
        if ("numeric".equals(name.getLocalPart())) {
            // On the first pass, a "numeric" type is not visited further, so its QName gets no
            // namespace URI; only the renamed clones are resolved through super.visit.
            if (foundNumeric && numericReplacement != null) {
                expression.setName((QName)numericReplacement.cloneExpression(
                        cloneContext));
                super.visit(expression);
            } else if (!foundNumeric) {
                foundNumeric = true;
            }
        } else {
            super.visit(expression);
        }
    }

    /**
     * Resolves only from the default prefix map and does not visit further.
     */
    public void visit(QName name)
            throws XQueryException {
        String prefix = name.getPrefix();
        String namespaceURI = (String)namespaces.get(prefix);
        name.setNamespaceURI(namespaceURI);
    }
}
