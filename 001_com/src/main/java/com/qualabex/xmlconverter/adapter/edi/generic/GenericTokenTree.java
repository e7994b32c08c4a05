package com.qualabex.xmlconverter.adapter.edi.generic;

import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.TokenReceiver;
import com.qualabex.xmlconverter.adapter.edi.TokenTree;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.SimpleAddress;
import com.qualabex.xmlconverter.meta.Token;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  This class is a specialty implementation of TokenTree
 */
class GenericTokenTree extends TokenTree implements TokenReceiver {

    //----------------------------------------------------------------------------------
    // Members
    //----------------------------------------------------------------------------------
    /** 
     *  Whether zero-length (a.k.a., "empty") tokens must be kept at the top level.
     */
    private boolean m_needsTopLevelEmptyTokens;

    //----------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------
    public GenericTokenTree(EDI edi, boolean needsTopLevelEmptyTokens)
    {
        super(edi);
        m_needsTopLevelEmptyTokens = needsTopLevelEmptyTokens;
    }

    /** @see TokenTree#needsTopLevelEmptyTokens() */
    public boolean needsTopLevelEmptyTokens() 
    {
        return m_needsTopLevelEmptyTokens;
    }


    /** @see TokenTree#createSubTree() */
    protected TokenTree createSubTree()
    {
        // Sub-trees get the same flag, so every nesting level reports the same
        // needsTopLevelEmptyTokens setting as the root.
        return new GenericTokenTree(m_edi, m_needsTopLevelEmptyTokens);
    }


    /**
     *  Return the number of repetitions for the element at
     *  the given position indices.
     * 
     *  @param position  int -- Level of compositing 
     *  @return int -- number of repetitions
     */
    public int repeat(final int position)
    {
        final int[] pos = { position };
        // A count of zero from size() still means one repetition when has() finds a value at that
        // position, so a single unrepeated element reports 1 and only an absent one reports 0.
        int result = size(pos, 0, 1);
        if( result == 0 )
        {
            result = has(pos, 0, 1) ? 1 : 0;
        }
        return result;
    }


    /**
     *  Return the number of repetitions for the element at
     *  the given position indices.
     * 
     *  @param position  int -- Level of compositing 
     *  @param rep1      int -- Level of compositing 
     *  @param sub       int -- Level of compositing 
     *  @return int -- number of repetitions
     */
    public int repeat(final int position, final int rep1, final int sub)
    {
        final int[] pos = { position, rep1, sub };
        // Same rule as the one-index form: an unrepeated element present at (position, rep1, sub)
        // counts as one repetition, an absent one as zero.
        int result = size(pos, 0, 3);
        if( result == 0 )
        {
            result = has(pos, 0, 3) ? 1 : 0;
        }
        return result;
    }


    /**
     *  Return all data values as a collection of addresses and array
     *  of values for each address.
     * 
     *  @return Map<Address,List> -- all finite addresses for this tree
     */
    public Map<Address, List<Token>> getAllValues()
    {
        // The tree alternates element and repetition levels: pos, rep1, sub, rep2, tri, rep3, all
        // 1-based. Repetition indices never enter the address, so every repetition of an element
        // goes to putOneValue under the same address. Children that are neither Token nor
        // TokenTree are skipped.
        final Map<Address, List<Token>> map = new HashMap<Address, List<Token>>();
        for( int pos = 1 ; pos <= size(); pos++ )
        {
            if( child(pos) instanceof Token )
            {
                putOneValue(map, new SimpleAddress(pos), (Token) child(pos));
            }
            else if( child(pos) instanceof TokenTree )
            {
                final TokenTree rep1Tree = (TokenTree) child(pos);
                for( int rep1 = 1 ; rep1 <= rep1Tree.size(); rep1++ )
                {
                    if( rep1Tree.child(rep1) instanceof Token )
                    {
                        // A token directly under a repetition of pos is keyed by pos alone, the
                        // same address as an unrepeated token at pos.
                        putOneValue(map, new SimpleAddress(pos), (Token) rep1Tree.child(rep1));
                    }
                    else if( rep1Tree.child(rep1) instanceof TokenTree )
                    {
                        final TokenTree subTree = (TokenTree) rep1Tree.child(rep1);
                        for( int sub = 1; sub <= subTree.size(); sub++ )
                        {
                            if( subTree.child(sub) instanceof Token )
                            {
                                // A token found at the component level gets a two-index address,
                                // for example (3, 2) for the second component of element 3.
                                putOneValue(map, new SimpleAddress(pos, sub), (Token) subTree.child(sub));
                            }
                            else if( subTree.child(sub) instanceof TokenTree )
                            {
                                final TokenTree rep2Tree = (TokenTree) subTree.child(sub);
                                for( int rep2 = 1; rep2 <= rep2Tree.size(); rep2++ )
                                {
                                    if( rep2Tree.child(rep2) instanceof Token )
                                    {
                                        putOneValue(map, new SimpleAddress(pos, sub), (Token) rep2Tree.child(rep2));
                                    }
                                    else if( rep2Tree.child(rep2) instanceof TokenTree )
                                    {
                                        final TokenTree triTree = (TokenTree) rep2Tree.child(rep2);
                                        for( int tri = 1; tri <= triTree.size(); tri++ )
                                        {
                                            if( triTree.child(tri) instanceof Token )
                                            {
                                                // Third-level tokens get the full three-index
                                                // address. Trees nested below rep3 are not visited.
                                                putOneValue(map, new SimpleAddress(pos, sub, tri), (Token) triTree.child(tri));
                                            }
                                            else if( triTree.child(tri) instanceof TokenTree )
                                            {
                                                final TokenTree rep3Tree = (TokenTree) triTree.child(tri);
                                                for( int rep3 = 1; rep3 <= rep3Tree.size(); rep3++ )
                                                {
                                                    if( rep3Tree.child(rep3) instanceof Token )
                                                    {
                                                        putOneValue(map, new SimpleAddress(pos, sub, tri), (Token) rep3Tree.child(rep3));
                                                    }
                                                    // else should not occur
                                                } // end for
                                            }
                                        } // end for
                                    }
                                } // end for
                            } 
                        } // end for
                    }
                } // end for
            }
        } // end for
        return( map );
    }
}
