package com.qualabex.xmlconverter.adapter.edi.cargo;

import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.TokenTree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The tokens of a CARGO segment, stored by their XML address: data element, repetition of the
 * repeat group, component. Literals and the other markers of the segment layout give no tokens.
 */
public class CargoTokenTree extends TokenTree
{
    /**
     * Whether zero-length (a.k.a., "empty") tokens must be kept at the top level.
     */
    private final boolean m_needsTopLevelEmptyTokens;

    public CargoTokenTree (EDI edi, boolean needsTopLevelEmptyTokens)
    {
        super(edi);
        m_needsTopLevelEmptyTokens = needsTopLevelEmptyTokens;
    }

    public boolean needsTopLevelEmptyTokens ()
    {
        return m_needsTopLevelEmptyTokens;
    }

    protected TokenTree createSubTree ()
    {
        // Sub-trees get the same flag, so every level answers as the root does.
        return new CargoTokenTree(m_edi, m_needsTopLevelEmptyTokens);
    }

    /**
     * Iterates over every node of the tree, depth first and in order: the sub-trees (TokenTree)
     * and the tokens (Token) below this tree. Empty places are left out.
     */
    public Iterator<Object> getIterator ()
    {
        List<Object> nodes = new ArrayList<Object>();
        collect(this, nodes);
        return nodes.iterator();
    }

    private static void collect (TokenTree tree, List<Object> nodes)
    {
        for (int i = 1; i <= tree.size(); i++)
        {
            Object o = tree.child(i);
            if (o == null)
                continue;
            nodes.add(o);
            if (o instanceof TokenTree)
                collect((TokenTree) o, nodes);
        }
    }
}
