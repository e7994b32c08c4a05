package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;

import java.util.Arrays;

/**
 * StandardTokenTree holds the tokens of a segment of a delimited dialect, and lets the segment
 * move, remove and trim them while it reorganizes and writes its data.
 */
public class StandardTokenTree extends TokenTree {

    /**
     * Whether zero-length tokens are kept at the top level.
     */
    private boolean m_needsTopLevelEmptyTokens;

    public StandardTokenTree(EDI edi, boolean needsTopLevelEmptyTokens) {
        super(edi);
        m_needsTopLevelEmptyTokens = needsTopLevelEmptyTokens;
    }

    public boolean needsTopLevelEmptyTokens() {
        return m_needsTopLevelEmptyTokens;
    }

    protected TokenTree createSubTree() {
        return new StandardTokenTree(m_edi, m_needsTopLevelEmptyTokens);
    }

    /**
     * @return the number of repetitions of the field at the position, 0 when it is absent.
     */
    public int repeat(int pos) {
        Object o = child(pos);
        if (o instanceof TokenTree) {
            return ((TokenTree) o).size();
        }
        return o == null ? 0 : 1;
    }

    /**
     * Puts the token at the address, replacing what is there. A token that comes from another
     * address is moved: it takes the new address. A null token removes what is at the address,
     * and the places left empty by it.
     */
    public void put(Address address, Token token) {
        int[] path = path(address);
        if (path.length == 0) {
            return;
        }
        if (token == null) {
            remove(path, 0);
            return;
        }
        if (!Arrays.equals(path, path(token.getAddress()))) {
            token.updateAddress(address);
        }
        place(path, token);
    }

    /**
     * Takes away the empty items at the end of the segment, so that no trailing separators are
     * written. With trimComposite the empty repetitions, components and subcomponents at the end
     * of each field are taken away too. An item is empty when it holds no token with a value; with
     * quotes (HL7 quoting) a token that is present counts as a value even when it is empty.
     */
    public void truncate(boolean quotes, boolean trimComposite) {
        trim(this, quotes, trimComposite);
    }

    private static void trim(TokenTree tree, boolean quotes, boolean deep) {
        if (deep) {
            for (int i = 1; i <= tree.size(); i++) {
                if (tree.child(i) instanceof TokenTree) {
                    trim((TokenTree) tree.child(i), quotes, true);
                }
            }
        }
        while (tree.size() > 0 && isEmpty(tree.child(tree.size()), quotes)) {
            tree.setChild(tree.size(), null);
        }
    }

    private static boolean isEmpty(Object node, boolean quotes) {
        if (node instanceof Token) {
            String value = ((Token) node).getValue();
            return value == null || (!quotes && value.length() == 0);
        }
        if (node instanceof TokenTree) {
            TokenTree tree = (TokenTree) node;
            for (int i = 1; i <= tree.size(); i++) {
                if (!isEmpty(tree.child(i), quotes)) {
                    return false;
                }
            }
        }
        return true;
    }
}
