package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.SimpleAddress;
import com.qualabex.xmlconverter.meta.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A TokenTree holds the tokens of one segment.
 * <p>
 * Its levels alternate between items and repetitions: position, repetition, component (sub),
 * repetition, subcomponent (tri), repetition. Each node is a list of children numbered from 1; a
 * child is a {@link Token}, a TokenTree of the next level, or null where nothing is present. A
 * token sits at the repetition level below its item, so the value of the second repetition of field
 * 3 is found along the path 3, 2, and the first component of it along 3, 2, 1, 1. A repetition
 * index below 1 counts as 1.
 * <p>
 * A node that is a token has no children. Putting a token below it turns the node into a subtree,
 * and the token that was there is dropped; callers move it first when they want to keep it.
 */
public abstract class TokenTree implements TokenReceiver {

    protected EDI m_edi;

    private final ArrayList<Object> m_children = new ArrayList<Object>();

    public TokenTree(EDI edi) {
        m_edi = edi;
    }

    /**
     * @return an empty tree of the same kind, for the next level down.
     */
    protected abstract TokenTree createSubTree();

    /**
     * Stores a token at its own address. A place that is already taken keeps what it holds, so
     * the first token for an address wins. An empty top-level token is kept only if
     * {@link #needsTopLevelEmptyTokens()} says so.
     *
     * @return true, to go on tokenizing.
     */
    public boolean newEDIToken(Token token) {
        int[] path = path(token.getAddress());
        if (path.length == 0) {
            return true;
        }
        if (path.length == 2 && !needsTopLevelEmptyTokens() && token.getValue() != null
                && token.getValue().length() == 0) {
            return true;
        }
        if (node(path, 0, path.length) == null) {
            place(path, token);
        }
        return true;
    }

    /**
     * Stores a token at its own address, replacing whatever is there, token or subtree.
     */
    public void overwriteToken(Token token) {
        int[] path = path(token.getAddress());
        if (path.length > 0) {
            place(path, token);
        }
    }

    /**
     * @return the token at the address, or null when there is none or the place holds a subtree.
     */
    public Token getToken(Address address) {
        int[] path = path(address);
        Object o = node(path, 0, path.length);
        return o instanceof Token ? (Token) o : null;
    }

    /**
     * @return the number of children, the highest position present.
     */
    public int size() {
        return m_children.size();
    }

    /**
     * @return the number of repetitions present at the position.
     */
    public int size(int pos) {
        return size(new int[] { pos }, 0, 1);
    }

    /**
     * @return the number of children below the address: components of a field repetition,
     *         subcomponents of a component. A position of 0 addresses the whole tree.
     */
    public int size(Address address) {
        int[] path = path(address);
        return size(path, 0, path.length);
    }

    /**
     * @return the number of children of the node reached by following len indexes of path from
     *         from; 0 when that node is missing or is a token.
     */
    public int size(int[] path, int from, int len) {
        Object o = node(path, from, len);
        return o instanceof TokenTree ? ((TokenTree) o).size() : 0;
    }

    /**
     * @return whether there is a token or a subtree at the node reached by following len indexes
     *         of path from from.
     */
    public boolean has(int[] path, int from, int len) {
        return node(path, from, len) != null;
    }

    /**
     * @return whether the node at the address has children.
     */
    public boolean parent(Address address) {
        return size(address) > 0;
    }

    /**
     * @return the child with the index (from 1): a Token, a TokenTree or null.
     */
    public Object child(int index) {
        return index >= 1 && index <= m_children.size() ? m_children.get(index - 1) : null;
    }

    /**
     * Returns every token of the tree by address. The address has the position, component and
     * subcomponent of the token; the repetitions of one item share its address and are listed in
     * their order.
     */
    public Map<Address, List<Token>> getAllValues() {
        Map<Address, List<Token>> map = new HashMap<Address, List<Token>>();
        collect(map, this, 0, new int[3]);
        return map;
    }

    /*
     * Walks one level of the tree. Even levels are items (position, component, subcomponent), odd
     * levels their repetitions.
     */
    private static void collect(Map<Address, List<Token>> map, TokenTree tree, int level, int[] item) {
        for (int i = 1; i <= tree.size(); i++) {
            if ((level & 1) == 0) {
                item[level >> 1] = i;
            }
            Object o = tree.child(i);
            if (o instanceof Token) {
                Address a;
                switch (level >> 1) {
                    case 0:
                        a = new SimpleAddress(item[0]);
                        break;
                    case 1:
                        a = new SimpleAddress(item[0], item[1]);
                        break;
                    default:
                        a = new SimpleAddress(item[0], item[1], item[2]);
                        break;
                }
                putOneValue(map, a, (Token) o);
            } else if (o instanceof TokenTree && level < 5) {
                collect(map, (TokenTree) o, level + 1, item);
            }
        }
        if ((level & 1) == 0) {
            item[level >> 1] = 0;
        }
    }

    /**
     * Adds the token to the list kept for the address.
     */
    protected static void putOneValue(Map<Address, List<Token>> map, Address address, Token token) {
        List<Token> list = map.get(address);
        if (list == null) {
            list = new LinkedList<Token>();
            map.put(address, list);
        }
        list.add(token);
    }

    /**
     * Converts an address to the path of indexes that leads to its token: position and
     * repetition, then component and repetition, then subcomponent and repetition, as far as the
     * address goes. A position of 0 gives the empty path, which is the tree itself.
     */
    static int[] path(Address a) {
        if (a == null || a.getPos() <= 0) {
            return new int[0];
        }
        if (a.getSub() <= 0) {
            return new int[] { a.getPos(), rep(a.getRep1()) };
        }
        if (a.getTri() <= 0) {
            return new int[] { a.getPos(), rep(a.getRep1()), a.getSub(), rep(a.getRep2()) };
        }
        return new int[] { a.getPos(), rep(a.getRep1()), a.getSub(), rep(a.getRep2()), a.getTri(),
                rep(a.getRep3()) };
    }

    private static int rep(int r) {
        return r > 0 ? r : 1;
    }

    /*
     * Follows len indexes of path, starting at from. Returns null when the way ends early.
     */
    private Object node(int[] path, int from, int len) {
        Object o = this;
        for (int i = from; i < from + len; i++) {
            if (!(o instanceof TokenTree)) {
                return null;
            }
            o = ((TokenTree) o).child(path[i]);
        }
        return o;
    }

    /*
     * Puts the token at the end of the path, making subtrees on the way. A token met on the way
     * is replaced by a subtree.
     */
    void place(int[] path, Token token) {
        TokenTree tree = this;
        for (int i = 0; i < path.length - 1; i++) {
            Object o = tree.child(path[i]);
            if (!(o instanceof TokenTree)) {
                o = tree.createSubTree();
                tree.setChild(path[i], o);
            }
            tree = (TokenTree) o;
        }
        tree.setChild(path[path.length - 1], token);
    }

    /*
     * Takes away what is at the end of the path, then every subtree that is left empty by it.
     * Returns true when this tree is empty afterwards.
     */
    boolean remove(int[] path, int from) {
        if (from == path.length - 1) {
            setChild(path[from], null);
        } else {
            Object o = child(path[from]);
            if (o instanceof TokenTree && ((TokenTree) o).remove(path, from + 1)) {
                setChild(path[from], null);
            }
        }
        return m_children.isEmpty();
    }

    /*
     * Sets the child with the index (from 1). Trailing empty places are dropped, so size() is the
     * highest index present.
     */
    void setChild(int index, Object o) {
        if (index < 1) {
            return;
        }
        while (m_children.size() < index) {
            m_children.add(null);
        }
        m_children.set(index - 1, o);
        while (!m_children.isEmpty() && m_children.get(m_children.size() - 1) == null) {
            m_children.remove(m_children.size() - 1);
        }
    }
}
