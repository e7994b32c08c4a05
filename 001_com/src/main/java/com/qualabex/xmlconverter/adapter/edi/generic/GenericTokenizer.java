package com.qualabex.xmlconverter.adapter.edi.generic;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.adapter.edi.Symbol;
import com.qualabex.xmlconverter.adapter.edi.TokenImpl;
import com.qualabex.xmlconverter.adapter.edi.TokenReceiver;
import com.qualabex.xmlconverter.adapter.edi.Tokenizer;
import com.qualabex.xmlconverter.adapter.edi.Tree3;
import com.qualabex.xmlconverter.adapter.edi.type.ProtoType;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.Token;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  This class is the specialty implementation of Tokenizer
 *  for the generic Pseudo-Dialect (regular expression, fixed width
 *  and delimited layouts).
 */
class GenericTokenizer implements Tokenizer {

    //-------------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------------
    /** EDI component */
    private EDI m_edi;

    /** Dialect reference */
    private GENERIC m_generic;


    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------
    /**
     *  @param edi      EDI     -- EDI component
     *  @param dialect  Dialect -- must be a GENERIC dialect
     */
    public GenericTokenizer(EDI edi, Dialect dialect) 
    {
        m_edi = edi;
        m_generic = (GENERIC) dialect;
    }

    /** @see Tokenizer#tokenize(Segment, TokenReceiver) */
    public void tokenize(Segment sg, TokenReceiver receiver)
    throws ConverterException
    {
        // When useTheEnd() is set, the THE_END segment produces no tokens at all.
        if( m_generic.useTheEnd()
        &&  sg.name().equals(GENERIC.THE_END) )
        {
            return; // ignore entirely
        }
        final String layout = m_generic.getSegmentLayout(sg.name());
        // Only the exact layout "R" selects regular expressions. Any layout starting with "F"
        // selects fixed width, and null or anything else falls back to delimited.
        if( "R".equals(layout) )
        {
            tokenizeRegexp(sg, receiver);
        }
        else
        if( layout != null
        &&  layout.startsWith("F") )
        {
            tokenizeFixed(sg, receiver);
        }
        else
        {
            tokenizeDelimited(sg,receiver);
        }
    }


    /**
     *  Tokenize a Segment that uses Regular Expression layout
     * 
     *  @param sg       Segment
     *  @param receiver TokenReceiver -- callback
     */
    private void tokenizeRegexp(final Segment sg, final TokenReceiver receiver)
    throws ConverterException
    {
        final Pattern pat = m_generic.getSegmentPattern(sg.name());
        final Matcher mat = pat.matcher(sg.getBuffer());
        final Tree3 tree = m_generic.getStructure(sg.name());
        Token token;
        // matches() must cover the whole buffer. When it does not, the segment yields no tokens.
        // Group number hit maps to structure position hit, and a group that took no part in the
        // match gives a null value with offsets of -1.
        if( mat.matches() )
        {
            for( int hit = 1; hit <= mat.groupCount(); hit++ )
            {
                // True datatype for the group
                final GenericRuntype rt = (GenericRuntype) tree.get(hit);
                if( rt == null )
                {
                    break; // safety check for pattern + structure mismatch
                }
                token = new TokenImpl(
                        rt,
                        mat.group(hit),
                        mat.start(hit),
                        mat.end(hit));
                if( !receiver.newEDIToken(token) ) break; // STOP processing now
            }
        }
    }


    /**
     *  Tokenize a Segment that uses Fixed Width layout
     * 
     *  @param sg       Segment
     *  @param receiver TokenReceiver -- callback
     */
    private void tokenizeFixed(final Segment sg, final TokenReceiver receiver)
    throws ConverterException
    {
        // With several patternless segments, each record starts with its segment name. That name
        // is skipped unless the SEF flag "ND" is set.
        final String prefix = m_generic.hasMultipleSegmentsAllPatternless() ? sg.name() : null;
        int offset = sg.getDataOffset();
        final Tree3 tree = m_generic.getStructure(sg.name());
        if( prefix != null && !m_edi.hasSEFFlag("ND") ) offset += prefix.length();
        Token token;
        // Each field takes exactly minimum() characters, and the loop ends at the first position
        // with no runtype. For example, minimums 3 and 5 from offset 0 give tokens [0,3) and
        // [3,8).
        for( int pos= 1; ; pos++ )
        {
            Runtype rtPos = tree.get(pos);
            if( rtPos == null ) break;
            if( rtPos.isComplex() )
            {
                for( int sub = 1; ; sub++ )
                {
                    Runtype rtSub = rtPos.get(sub);
                    if( rtSub == null ) break;
                    if( rtSub.isComplex() )
                    {
                        for( int tri = 1; ; tri++ )
                        {
                            Runtype rtTri = rtSub.get(tri);
                            if( rtTri == null ) break;
                            if( rtTri.isComplex() )
                            {
                                continue; // should not occur
                            }
                            int end = offset + rtTri.minimum();
                            // final safety check
                            if( end > sg.getBuffer().length()) end = sg.getBuffer().length();
                            if( offset >= end )
                            {}
                            else 
                            {
                                token = new TokenImpl(
                                        rtTri,
                                        sg.getBuffer().substring(offset, end),
                                        offset,
                                        end); /* zero-based */
                                // False from the receiver here ends the segment.
                                if( !receiver.newEDIToken(token) ) return; // STOP processing now
                            }
                            offset = end;
                        } // end for tri
                    }
                    else
                    {
                        int end = offset + rtSub.minimum();
                        // final safety check
                        if( end > sg.getBuffer().length()) end = sg.getBuffer().length();
                        if( offset >= end )
                        {}
                        else 
                        {
                            token = new TokenImpl(
                                    rtSub,
                                    sg.getBuffer().substring(offset, end),
                                    offset,
                                    end); /* zero-based */
                            // False from the receiver here ends the segment.
                            if( !receiver.newEDIToken(token) ) return; // STOP processing now
                        }
                        offset = end;
                    }
                } // end for sub
            }
            else
            {
                int end = offset + rtPos.minimum();
                // final safety check
                if( end > sg.getBuffer().length()) end = sg.getBuffer().length();
                if( offset >= end )
                {}
                else 
                {
                    token = new TokenImpl(
                            rtPos,
                            sg.getBuffer().substring(offset, end),
                            offset,
                            end); /* zero-based */
                    if( !receiver.newEDIToken(token) ) return; // STOP processing now
                }
                offset = end;
            }
        } // end for pos
    }


    /**
     *  Tokenize a Segment that uses Delimiter layout
     * 
     *  NOTE: The position remains outside quote marks
     * 
     *  @param sg       Segment
     *  @param receiver TokenReceiver -- callback
     */
    private void tokenizeDelimited(final Segment sg, final TokenReceiver receiver)
    throws ConverterException
    {
        final Symbol symbol = m_generic.getSymbol();
        final String prefix = m_generic.hasMultipleSegmentsAllPatternless() ? sg.name() : null;
        int ofs = 0;
        final Tree3 tree = m_generic.getStructure(sg.name());
        // The skipped segment-name prefix is followed by an element delimiter, which is skipped
        // too.
        if( prefix != null && !m_edi.hasSEFFlag("ND") ) ofs += prefix.length() + 1; // +1 for delimiter
        Token token;
        int pos = 0;
        // Collapsing applies always for 'y', and for 's' only when the element delimiter is a
        // space or tab. Collapsed empty values emit no token and do not advance pos. For example,
        // "A,,B" gives B at position 2, where without collapsing it would be an empty token at 2
        // and B at 3.
        final boolean collapsible = 
                   m_edi.getCollapse() == 'y'
                || (    m_edi.getCollapse() == 's'
                    && " \t".indexOf(symbol.charElement()) != -1);
        // The loop stops once ofs reaches the end of the buffer, so an empty field after a final
        // delimiter gets no token.
        for( pos = 1; ofs < sg.getBuffer().length(); )
        {
            Runtype rt = tree.get(pos);
            if( rt == null ) break; // safety check
            // Based on data type, we can determine length
            ProtoType gbt = GENERIC.m_typemap.get(rt.type());
            int fixed = gbt.length();
            // Sometimes, we can infer size further than our type makes clear.
            if( fixed < 1
            && rt.minimum() == rt.maximum()
            && rt.minimum() != -1 ) fixed = rt.minimum();
            // Read in the token moving ...
            String value;
            if( fixed <= 0 ) // scan for the delimiter
            {
                int end = ofs;
                int quote = -1;
                for( ; end < sg.getBuffer().length(); end++ )
                {
                    final char c = sg.getBuffer().charAt(end);
                    // A peek release means automatic OK
                    if( c == symbol.peekRelease() )
                    {
                          // NOTE: We "eat" BOTH release and character!
                        end++; // NOTE: Otherwise a fake quote will throw us off
                        continue;
                    }
                    else if( quote != -1
                    && symbol.isRightQuote((char) quote, c))
                    {
                        quote = -1; // just an "unquote"
                    }
                    else if( quote == -1
                    && symbol.isLeftQuote(c) )
                    {
                        quote = (int) c;
                    }
                    else if( quote == -1
                    && c == symbol.charElement())
                    {
                        break; // unquoted delimiter ends the token
                    }
                } // end for
                value = sg.getBuffer().substring(ofs, end);
            }
            else // we can do it fast
            {
                // A fixed read does not look for a delimiter. The next step then skips exactly one
                // character, assuming a delimiter follows.
                int end = ofs + fixed;
                if( end > sg.getBuffer().length()) end = sg.getBuffer().length();
                value = sg.getBuffer().substring(ofs, end);
            }
            if( !collapsible
            || value.length() > 0 )
            {
                token = new TokenImpl(
                                 new GenericAddress(rt,1,0,0),
                                 value,
                                 ofs,
                                 ofs + value.length()); /* zero-based */
                if( !receiver.newEDIToken(token) ) return; // STOP processing now
                ofs += value.length();
                pos++; // position advances only when a token was emitted
            }
            if( symbol.peekElement() == '\uffff' )
            {
                // no delimiter to skip
            }
            else
            {
                // This skip runs even for a collapsed empty value, so each empty field uses up
                // exactly its one delimiter.
                ofs++; // move past delimiter
            }
        } // end for ofs...
    }
}
