/*
 * Declares the operations of a static context that stores user function declarations and looks
 * them up by QName, with or without an extra int argument. It also provides an iterator that walks
 * a sequence of FunctionDecl arrays as one flat run of declarations.
 */
package com.qualabex.xquery;

import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.AppendIterator;
import com.qualabex.xquery.util.ArrayIterator;

import java.util.Iterator;

/** A type for a static context that can contain user function declarations */

public interface FunctionContext {
    
    /**
     * One shared zero-length array, so callers with no matches can return it instead of allocating
     * a new one.
     */
    static FunctionDecl[] EmptyFunctionDeclArray = {
    };

    void addFunction(FunctionDecl decl);

    boolean isInScopeFunction(QName qname);

    boolean isInScopeFunction(QName qname, int n);

    FunctionDecl[] getFunction(QName qname);

    Iterator getFunctions();

    Iterator getUserDefinedFunctions();

    Iterator getUserDefinedFunctions(boolean isInnerScope);

    Iterator getExternalUserDefinedFunctions();

    FunctionDecl[] getFunction(QName qname, int n);

    /**
     * Flattens an iterator whose items are Object arrays. The constructor takes the first array,
     * and nextIterator supplies each later array in turn, returning null once the source is used
     * up.
     */
    static class FunctionDeclArrayIterator extends AppendIterator {

        final private Iterator arrIterator;
        
        public FunctionDeclArrayIterator(Iterator arrIterator) {
            // The first array is pulled here because super must run before the field is set; a
            // source with no arrays yields an empty array, so the base class still gets an
            // iterator.
            super(
                new ArrayIterator(
                    (arrIterator.hasNext() ? 
                        ((Object[])arrIterator.next()) : 
                        new Object[0])));
            this.arrIterator = arrIterator;
        }

        @Override
        protected Iterator nextIterator() {
            if (arrIterator.hasNext()) {
                return
                    new ArrayIterator(
                        (Object[])arrIterator.next());
            } else {
                return null;
            }
        }
        
    }
}
