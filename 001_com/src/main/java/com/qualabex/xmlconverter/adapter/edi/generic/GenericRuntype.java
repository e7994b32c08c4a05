package com.qualabex.xmlconverter.adapter.edi.generic;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.type.ProtoType;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataType;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.platform.EbcdicCharset;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 *  Attributes for GENERIC units/types.
 */
public class GenericRuntype extends Runtype
{
    /**
     * This is a marker argument for syntax(). It is matched by reference, so only this constant,
     * or another interned literal with the same text, is replaced by the external type name.
     */
    private static final String SYNTAXTYPE="#TYPE#";

    protected DataType.AMPM m_ampm;                  /** Meridian mode */
    protected DataType.ARCH m_arch;                  /** BCD architecture */
    protected DataType.BADCHAR m_badchar;            /** Invalid char render */
    protected DataType.BASE m_base;                  /** Numeric base */
    protected int m_century;                         /** Century fix */
    protected boolean m_comma;                       /** Comma decimal mark */
    protected DataType.DATEORD m_dateord;            /** Date order */
    protected DataType.DATEREP m_daterep;            /** Date render */
    protected char m_datesep;                        /** Date separator */
    protected char m_decimal;                        /** Decimal separator */
    protected int m_digits;                          /** Fractional digits */
    protected String m_drop;                         /** Ignorables */
    protected DataType.EMIT m_emit;                  /** Emit nil */
    protected Charset m_encoding;                    /** File character encoding */
    protected DataType.ENTITY m_entity;              /** Escape entities */
    protected long m_epoch;                          /** Epoch offset */
    protected DataType.ESCAPE m_escape;              /** Escape method */
    protected DataType.FOOTPRINT m_footprint;        /** Epoch footprint */
    protected String[] m_false;                      /** False values */
    protected boolean m_inetname;                    /** Inet name render */
    protected String m_lpad;                         /** Left-pad characters */
    protected String m_mask;                         /** Mask characters */
    protected char m_minus;                          /** Minus sign */
    protected char m_negative;                       /** Negative sign */
    protected String[] m_nil;                        /** Nil values */
    protected DataType.NORMAL m_normal;              /** Normalization method */
    protected DataType.NUXI m_nuxi;                  /** NUXI architecture */
    protected boolean m_packed;                      /** Packed architecture */
    protected char m_plus;                           /** Plus sign */
    protected char m_positive;                       /** Positive sign */
    protected String m_quotes;                       /** Delimiters */
    protected DataType.RENDER m_render;              /** Binary render */
    protected String m_rpad;                         /** Right-pad characters */
    protected String m_sample;                       /** Sample structure member */
    protected boolean m_signed;                      /** Signed data types */
    protected boolean m_sygnable;                    /** Sign-enabled data types */
    protected DataType.TIC m_tic;                    /** Clock ticks */
    protected char m_timesep;                        /** Time separator */
    protected DataType.TIMEWARP m_timewarp;          /** Wrap time values */
    protected String[] m_true;                       /** True values */
    protected char m_unsign;                         /** Unsign signature */
    protected char m_zone;                           /** Zone nybble */

    /**
     * options() reads m_type and m_extra, which it expects the superclass constructor to have set.
     */
    public GenericRuntype(Dialect dialect, Runtype parent, int sub) throws ConverterException
    {
        super(dialect, parent, sub);
        options(dialect);
    }

    public GenericRuntype(Dialect dialect, String segment, int pos, String xsb) throws ConverterException
    {
        super(dialect, segment, pos, xsb);
        options(dialect);
    }

    public GenericRuntype(Dialect dialect, Runtype parent, int sub, String unit) throws ConverterException
    {
        super(dialect, parent, sub, unit);
        options(dialect);
    }

    /**
     * Length of additional information written to the binary backmap file
     * @return Binary backmap file specials, in characters
     */
    @Override
    public int getBinaryBackmapLength()
    {
        // GenericAddress.appendBinaryBackmapInfoImpl must append exactly this many characters,
        // because readers rely on the fixed length.
        return 6;
    }

    /**
     * Identify whether or not this runtype/dialect can handle the specified data token
     * @param dt Data token to identify
     * @return <CODE>true</CODE> if this runtype/dialect can handle the specified
     *         data token, <CODE>false</CODE> if not
     */
    @Override
    public boolean isDataToken(Token dt)
    {
        // Every token is accepted for this dialect.
        return true;
    }

    /**
     * Append the binary back map information to the provided StrBuilder. The
     * amount of that information must match what is specified in getBinaryBackmapLength
     */
    @Override
    public void appendBinaryBackmapInfo(StrBuilder buffer)
    {
        GenericAddress.appendBinaryBackmapInfoImpl(this, buffer);
    }

    /**
     * Generate a syntax error
     * @param dialect Dialect in use
     * @param t Exception to associate with, may be null
     * @param errno Error number to report
     * @param warning Warning flag, false for an error, true for a warning
     * @param args Additional arguments
     * @exception ConverterException Thrown when reporting the condition
     */
    @SuppressWarnings("WeakerAccess")
    public void syntax(Dialect dialect, Throwable t, int errno, boolean warning, String... args) throws ConverterException
    {
        // Markers are replaced in place, so the caller's args array is changed as well.
        for (int i=0;i<args.length;i++)
        {
            //noinspection StringEquality
            if (args[i]==SYNTAXTYPE)
                args[i]=dialect.translateInternalToExternalType(type());
        }
        EDIContext edic=dialect.current().createContext(this);
        if (warning)
            dialect.getEDI().warning(errno,edic,args);
        else
            dialect.getEDI().error(errno,edic,args);
    }

    @SuppressWarnings({"ConstantConditions","SpellCheckingInspection","ResultOfMethodCallIgnored","BooleanMethodIsAlwaysInverted"})
    private void options(Dialect dialect) throws ConverterException
    {
        char[] lr=((GENERIC)dialect).getTrimEnds(m_type);

        m_ampm=DataType.AMPM.H24;
        m_arch=DataType.ARCH.NBCD;
        m_badchar=DataType.BADCHAR.JAVA;
        m_base=DataType.BASE.TEN;
        m_century=80;
        m_comma=true;
        m_dateord=DataType.DATEORD.MDY;
        m_daterep=DataType.DATEREP.NUMERIC;
        m_datesep='\uffff';
        m_decimal='\uffff';
        m_digits=-1;
        m_drop=null;
        m_emit=DataType.EMIT.SHOW_ALWAYS;
        m_encoding=null;
        m_entity=DataType.ENTITY.NAMED;
        m_epoch=0;
        m_escape=DataType.ESCAPE.NONE;
        m_footprint=DataType.FOOTPRINT.VARIABLE;
        m_false=null;
        m_inetname=false;
        m_lpad=(lr[0]=='\uffff'?null:Character.toString(lr[0]));
        m_minus='\uffff';
        m_negative='\uffff';
        m_nil=null;
        m_normal=DataType.NORMAL.SPACE;
        m_nuxi=DataType.NUXI.LSB;
        m_packed=true;
        m_plus='\uffff';
        m_positive='\uffff';
        m_quotes="\"'";
        m_render=DataType.RENDER.BASE64;
        m_rpad=(lr[1]=='\uffff'?null:Character.toString(lr[1]));
        m_scale=0;
        m_signed=true;
        m_sygnable=true;
        m_sample=null;
        m_tic=DataType.TIC.MS;
        m_timesep='\uffff';
        m_timewarp=DataType.TIMEWARP.ERROR;
        m_true=null;
        m_unsign='\uffff';
        m_zone='\uffff';

        //
        //  Aaaand if that's all we have, then that's all we have.
        //
        if (Is.isEmpty(m_extra))
            return;

        //
        //  The format is up to the first space or the end of the string. The parameters follow the format
        //  separated by colons. Find the format in the first pass. Wrap the format to handle any escaped
        //  symbols.
        //
        int space=m_extra.indexOf(' ');
        if (space==-1)
            space=m_extra.length();
        StrBuilder format=new StrBuilder();
        //noinspection Duplicates
        for (int i=0;i<space;i++)
        {
            //noinspection Duplicates
            if ((i+5<space)&&m_extra.charAt(i)=='\\')
            {
                format.append(CharHelpers.decodeSymbol(m_extra.substring(i,i+6)));
                i+=5;
            }
            else
                format.append(m_extra.charAt(i));
        }
        m_format=format.toString();
        // Facets follow the space as name=value entries separated by colons. For "fmt a=1:b=2",
        // the format is "fmt" and s=4, e=7, giving facet "a" and value "1". The next pass reads
        // "b" and "2", then s=12 > e=11 ends the loop. With no space, s is one past the end and no
        // facet is read.
        int s=space+1; //Skips the space
        int e=m_extra.indexOf(':',s);
        if (e==-1)
            e=m_extra.length();

        //
        //  Now grind through the facets taking action for each.
        //
        String value;
        while (s<e)
        {
            // The name runs to the first '=' at or after s, so a value may contain '=' but never
            // ':'. An entry without '=' is read as a name with an empty value.
            int eq=m_extra.indexOf('=',s);
            if ((eq==-1)||(eq>e))
                eq=e;
            String facet=m_extra.substring(s,eq);
            value=(eq<e?m_extra.substring(eq+1,e):"");

            //
            //  First, verify that this is a facet for this type. Convert the facet name to the class
            //  and test that that facet is used by this type.
            //
            DataTypeFacet o=getFacet(facet);
            // FORMAT comes only from the text before the space. Naming it as a facet is treated as
            // unknown.
            if (o==DataTypeFacet.FORMAT)
                o=null;
            // Error 175 covers both unknown names and names this type's ProtoType does not list.
            if ((o==null)||!getUsedFor((GENERIC)dialect,o))
                syntax(dialect,null,175,false,facet,SYNTAXTYPE);

            if (o!=null)
            switch(o)
            {
                // Keyword facets are trimmed, lowercased and matched against code(). The field is
                // first set to null so a miss can be detected. A miss reports error 178 and
                // restores the default above. The other keyword facets below follow the same rule.
                case AMPM:
                    m_ampm=null;
                    value=value.trim().toLowerCase();
                    for(DataType.AMPM ampm:DataType.AMPM.values())
                    {
                        if (value.equals(ampm.code()))
                        {
                            m_ampm=ampm;
                            break;
                        }
                    }
                    if (m_ampm==null)
                    {
                        syntax(dialect,null,178,false,SYNTAXTYPE,facet,value);
                        m_ampm=DataType.AMPM.H24;
                    }
                    break;

                case ARCH:
                    m_arch=null;
                    value=value.trim().toLowerCase();
                    for(DataType.ARCH arch:DataType.ARCH.values())
                    {
                        if (value.equals(arch.code()))
                        {
                            m_arch=arch;
                            break;
                        }
                    }
                    if (m_arch==null)
                    {
                        syntax(dialect,null,178,false,SYNTAXTYPE,facet,value);
                        m_arch=DataType.ARCH.NBCD;
                    }
                    break;

                case BADCHAR:
                    m_badchar=null;
                    value=value.trim().toLowerCase();
                    for(DataType.BADCHAR badchar:DataType.BADCHAR.values())
                    {
                        if (value.equals(badchar.code()))
                        {
                            m_badchar=badchar;
                            break;
                        }
                    }
                    if (m_badchar==null)
                    {
                        syntax(dialect,null,178,false,SYNTAXTYPE,facet,value);
                        m_badchar=DataType.BADCHAR.JAVA;
                    }
                    break;


                // The outcome of BASE and SCALE together depends on facet order. If SCALE came
                // earlier in the string, a non-decimal base wins here and the scale is cleared. If
                // SCALE comes later, the global check after the loop drops the base instead.
                case BASE:
                    m_base=null;
                    int b=Numbers.toInteger(value);
                    for(DataType.BASE base:DataType.BASE.values())
                    {
                        if (base.base()==b)
                        {
                            m_base=base;
                            break;
                        }
                    }
                    if (m_base==null)
                    {
                        syntax(dialect,null,168,true,value);
                        m_base=DataType.BASE.TEN;
                    }

                    //
                    //  Make sure we don't have a scale for a non decimal number
                    //
                    if ((m_base!=DataType.BASE.TEN)&&(m_scale!=0))
                    {
                        syntax(dialect,null,167,true,""+m_base,""+m_scale);
                        m_scale=0;
                    }
                    break;

                case CENTURY:
                    // The named modes map to -2 and -1, so the numbers -2 and -1 select the same
                    // modes. Anything outside -2..9999 reports 177 and falls back to 80.
                    if ("NotLater".equalsIgnoreCase(value))
                        m_century=-2;
                    else if ("NotEarlier".equalsIgnoreCase(value))
                        m_century=-1;
                    else
                        m_century=Numbers.toInteger(value);
                    if ((m_century<-2)||(m_century>9999))
                    {
                        syntax(dialect,null,177,false,value," [-2..9999]");
                        m_century=80;
                    }
                    break;

                case COMMA:
                    m_comma=Is.isTrue(value);
                    break;

                case DATEORD:
                    m_dateord=null;
                    value=value.trim().toLowerCase();
                    for(DataType.DATEORD dateord:DataType.DATEORD.values())
                    {
                        if (value.equals(dateord.code()))
                        {
                            m_dateord=dateord;
                            break;
                        }
                    }
                    if (m_dateord==null)
                    {
                        syntax(dialect,null,178,false,SYNTAXTYPE,facet,value);
                        m_dateord=DataType.DATEORD.MDY;
                    }
                    break;

                case DATEREP:
                    m_daterep=null;
                    value=value.trim().toLowerCase();
                    for(DataType.DATEREP daterep:DataType.DATEREP.values())
                    {
                        if (value.equals(daterep.code()))
                        {
                            m_daterep=daterep;
                            break;
                        }
                    }
                    if (m_daterep==null)
                    {
                        syntax(dialect,null,178,false,SYNTAXTYPE,facet,value);
                        m_daterep=DataType.DATEREP.NUMERIC;
                    }
                    break;

                case DATESEP:
                    m_datesep=CharHelpers.decodeSymbol(value);
                    break;

                case DECIMAL:
                    m_decimal=CharHelpers.decodeSymbol(value);
                    break;

                // -1 is the "unset" default. The accepted range is -1..255, and anything else
                // reports 177 and resets to -1.
                case DIGITS:
                    m_digits=Numbers.toInteger(value);
                    if ((m_digits<-1)||(m_digits>255))
                    {
                        syntax(dialect,null,177,false,value," [-1..255]");
                        m_digits=-1;
                    }
                    break;

                case DROP:
                    m_drop=CharHelpers.decodeString(value);
                    break;

                case EMIT:
                    m_emit=null;
                    value=value.trim().toLowerCase();
                    for(DataType.EMIT emit:DataType.EMIT.values())
                    {
                        if (value.equals(emit.code()))
                        {
                            m_emit=emit;
                            break;
                        }
                    }
                    if (m_emit==null)
                    {
                        syntax(dialect,null,178,false,SYNTAXTYPE,facet,value);
                        m_emit=DataType.EMIT.SHOW_ALWAYS;
                    }
                    break;

                // "ebcdic" and "raw" are special names, and raw leaves the encoding null. An empty
                // value keeps the current encoding. An unknown or illegal charset name reports
                // error 42 and also keeps the current encoding.
                case ENCODING:
                    value=value.trim().toLowerCase();
                    if (value.equals("ebcdic"))
                        m_encoding=new EbcdicCharset();
                    else if (value.equals("raw"))
                        m_encoding=null;
                    else if (!Is.isEmpty(value))
                    {
                        try
                        {
                            m_encoding=Charset.forName(value);
                        }
                        catch (IllegalCharsetNameException icne)
                        {
                            syntax(dialect,icne,42,false,value);
                        }
                        catch (UnsupportedCharsetException uce)
                        {
                            syntax(dialect,uce,42,false,value);
                        }
                    }

                    break;

                case ENTITY:
                    m_entity=null;
                    value=value.trim().toLowerCase();
                    for(DataType.ENTITY entity:DataType.ENTITY.values())
                    {
                        if (value.equals(entity.code()))
                        {
                            m_entity=entity;
                            break;
                        }
                    }
                    if (m_entity==null)
                    {
                        syntax(dialect,null,178,false,SYNTAXTYPE,facet,value);
                        m_entity=DataType.ENTITY.NAMED;
                    }
                    break;

                // The value is passed untrimmed. On a parse failure, error 11 is reported and the
                // epoch keeps its previous value.
                case EPOCH:
                    try
                    {
                        m_epoch=parseTime(value,null);
                    }
                    catch (ParseException pe)
                    {
                        syntax(dialect,pe,11,false,value);
                    }
                    break;

                case ESCAPE:
                    m_escape=null;
                    value=value.trim().toLowerCase();
                    for(DataType.ESCAPE escape:DataType.ESCAPE.values())
                    {
                        if (value.equals(escape.code()))
                        {
                            m_escape=escape;
                            break;
                        }
                    }
                    if (m_escape==null)
                    {
                        syntax(dialect,null,178,false,SYNTAXTYPE,facet,value);
                        m_escape=DataType.ESCAPE.NONE;
                    }
                    break;

                // Unlike the other keyword facets, an empty FOOTPRINT value is accepted as
                // VARIABLE instead of reporting 178.
                case FOOTPRINT:
                    m_footprint=null;
                    value=value.trim().toLowerCase();
                    for(DataType.FOOTPRINT footprint:DataType.FOOTPRINT.values())
                    {
                        if (value.equals(footprint.code()))
                        {
                            m_footprint=footprint;
                            break;
                        }
                    }
                    if (Is.isEmpty(value))
                        m_footprint=DataType.FOOTPRINT.VARIABLE;
                    if (m_footprint==null)
                    {
                        syntax(dialect,null,178,false,SYNTAXTYPE,facet,value);
                        m_footprint=DataType.FOOTPRINT.VARIABLE;
                    }
                    break;

                case FALSE:
                    m_false=CharHelpers.decodeArray(value);
                    break;

                case INETNAME:
                    m_inetname=Is.isTrue(value);
                    break;

                case LPAD:
                    m_lpad=CharHelpers.decodeString(value);
                    break;

                case MASC:
                    m_mask=CharHelpers.decodeString(value);
                    break;

                case MINUS:
                    m_minus=CharHelpers.decodeSymbol(value);
                    break;

                case NEGATIVE:
                    m_negative=CharHelpers.decodeSymbol(value);
                    break;

                case NORMAL:
                    m_normal=null;
                    value=value.trim().toLowerCase();
                    for(DataType.NORMAL normal:DataType.NORMAL.values())
                    {
                        if (value.equals(normal.code()))
                        {
                            m_normal=normal;
                            break;
                        }
                    }
                    if (m_normal==null)
                    {
                        syntax(dialect,null,178,false,SYNTAXTYPE,facet,value);
                        m_normal=DataType.NORMAL.SPACE;
                    }
                    break;

                case NIL:
                    m_nil=CharHelpers.decodeArray(value);
                    break;

                case NUXI:
                    m_nuxi=null;
                    value=value.trim().toLowerCase();
                    for(DataType.NUXI nuxi:DataType.NUXI.values())
                    {
                        if (value.equals(nuxi.code()))
                        {
                            m_nuxi=nuxi;
                            break;
                        }
                    }
                    if (m_nuxi==null)
                    {
                        syntax(dialect,null,178,false,SYNTAXTYPE,facet,value);
                        m_nuxi=DataType.NUXI.LSB;
                    }
                    break;

                case PACKED:
                    m_packed=Is.isTrue(value);
                    break;

                case PLUS:
                    m_plus=CharHelpers.decodeSymbol(value);
                    break;

                case POSITIVE:
                    m_positive=CharHelpers.decodeSymbol(value);
                    break;

                case QUOTES:
                    m_quotes=CharHelpers.decodeString(value);
                    break;

                case RENDER:
                    m_render=null;
                    value=value.trim().toLowerCase();
                    for(DataType.RENDER render:DataType.RENDER.values())
                    {
                        if (value.equals(render.code()))
                        {
                            m_render=render;
                            break;
                        }
                    }
                    if (m_render==null)
                    {
                        syntax(dialect,null,178,false,SYNTAXTYPE,facet,value);
                        m_render=DataType.RENDER.BASE64;
                    }
                    break;

                case RPAD:
                    m_rpad=CharHelpers.decodeString(value);
                    break;

                case SAMPLE:
                    m_sample=CharHelpers.decodeString(value);
                    break;

                // The scale is limited to -16..16. An out-of-range value is a warning, not an
                // error, and resets to 0. Its clash with a non-decimal base is settled after the
                // loop.
                case SCALE:
                    m_scale=Numbers.toInteger(value);
                    if ((m_scale<-16)||(m_scale>16))
                    {
                        dialect.getEDI().warning(165,dialect.current().createContext(this),
                                                 ""+m_scale,"-16","16","scale");
                        m_scale=0;
                    }
                    break;

                case SIGNED:
                    m_signed=Is.isTrue(value);
                    break;

                case SYGNABLE:
                    m_sygnable=Is.isTrue(value);
                    break;

                case TIC:
                    m_tic=null;
                    value=value.trim().toLowerCase();
                    for(DataType.TIC tic:DataType.TIC.values())
                    {
                        if (value.equals(tic.code()))
                        {
                            m_tic=tic;
                            break;
                        }
                    }
                    if (m_tic==null)
                    {
                        syntax(dialect,null,178,false,SYNTAXTYPE,facet,value);
                        m_tic=DataType.TIC.MS;
                    }
                    break;

                case TIMESEP:
                    m_timesep=CharHelpers.decodeSymbol(value);
                    break;

                case TRUE:
                    m_true=CharHelpers.decodeArray(value);
                    break;

                case TIMEWARP:
                    m_timewarp=null;
                    value=value.trim().toLowerCase();
                    for(DataType.TIMEWARP timewarp:DataType.TIMEWARP.values())
                    {
                        if (value.equals(timewarp.code()))
                        {
                            m_timewarp=timewarp;
                            break;
                        }
                    }
                    if (m_timewarp==null)
                    {
                        syntax(dialect,null,178,false,SYNTAXTYPE,facet,value);
                        m_timewarp=DataType.TIMEWARP.ERROR;
                    }
                    break;

                case UNSIGN:
                    m_unsign=CharHelpers.decodeSymbol(value);
                    break;

                case ZONE:
                    m_zone=(char)Numbers.toInteger(value);
                    if ((m_zone<0)||(m_zone>0x0F))
                    {
                        dialect.getEDI().warning(165,dialect.current().createContext(this),
                                                 ""+m_zone,"0x00","0x0F","zone nybble");
                        m_zone=0x0F;
                    }
                    break;

                default: //do nothing
                    break;
            }

            // Advance past the colon. The last entry ends at the end of m_extra.
            s=e+1;
            e=m_extra.indexOf(':',s);
            if (e==-1)
                e=m_extra.length();
        }

        //
        //  Now we do some "global" checking. Then we're done.
        //
        //  1.) Check if both a base specification and a scale have been provided. If so, drop the base.
        //
        if ((m_base!=DataType.BASE.TEN)&&(m_scale!=0))
        {
            dialect.getEDI().warning(167,dialect.current().createContext(this),""+m_base,""+m_scale);
            m_base=DataType.BASE.TEN;
        }

        //
        //  2.) Ensure that "d" can represent the significant digits in the present scale.
        //
        if ((m_scale<0)&&(m_digits<-m_scale))
        {
            dialect.getEDI().warning(183,dialect.current().createContext(this),
                                     ""+m_scale,""+m_digits,""+(-m_scale));
            m_digits=-m_scale;
        }

        //
        //  3.) Ensure that non-decimal numbers are not signed.
        //
        if ((m_base!=DataType.BASE.TEN)&&m_signed)
        {
            dialect.getEDI().warning(184,dialect.current().createContext(this));
            m_signed=false;
        }

        //
        //  4.) Rectify signed rendering. If signing is not enabled, data is not signed.
        //
        if (!m_sygnable)
            m_signed=false;
    }

    /**
     * Get facet with specified name
     * @param name Name to match
     * @return Matching name facet, null if no match
     */
    private static DataTypeFacet getFacet(String name)
    {
        // Names must equal the enum's toString() exactly, with case significant.
        for (DataTypeFacet o:DataTypeFacet.values())
        {
            if (name.equals(o.toString()))
                return o;
        }
        return null;
    }

    /**
     * Determine whether the specified facet applies to the specified type.
     * @param generic GENERIC dialect in force
     * @param dataTypeFacet Facet to query
     * @return True if the facet is used, false if the facet is not used.
     */
    private boolean getUsedFor(GENERIC generic, DataTypeFacet dataTypeFacet)
    {
        // The facets allowed for a type come from the ProtoType the dialect maps to m_type.
        ProtoType pt=generic.getTypeFor(m_type);
        for (DataTypeFacet o:pt.getFacets())
        {
            if (o==dataTypeFacet)
                return true;
        }
        return false;
    }

    /**
     * This initializer runs right after super() and before options(), so options() always starts
     * with a null format.
     */
    protected String m_format=null;                   //Format

    /**
     * Returns whether this runtype represents a literal data item (only tokens are allowed).
     * @return <CODE>true</CODE> when a runtype represents only a literal data item, <CODE>false</CODE> if not
     */
    @Override
    public boolean isLiteral()
    {
        // "sl" is always literal. "s" is literal only with a non-empty format that contains no
        // '$'.
        if ("sl".equals(m_type))
            return true;
        return ((m_type.equals("s"))&&(m_format!=null)&&(m_format.length()>0)&&(m_format.indexOf('$')==-1));
    }

    /**
     * Returns whether this runtype represents one of the "special" types, 'd' or 'e'
     * @return <CODE>true</CODE> if this is one of the "special" types, <CODE>false</CODE> if not
     */
    public boolean isSpecial()
    {
        return (m_type.equals("d")||m_type.equals("e"));
    }

    //******************************************************************************************************************
    //******************************************************************************************************************
    //******************************************************************************************************************
    /**
     * Get the h12 mode of meridian operation
     * @return Mode of operation
     */
    public DataType.AMPM getMeridianMode()
    {
         return m_ampm;
    }

    /**
     * Get the BCD architecture
     * @return BCD architecture
     */
    public DataType.ARCH getBCDArchitecture()
    {
         return m_arch;
    }

    /**
     * Get invalid data rendering method
     * @return Rendering method
     */
    public DataType.BADCHAR getInvalidRendering()
    {
         return m_badchar;
    }

    /**
     * Get the numeric base
     * @return Numeric base
     */
    public DataType.BASE getNumericBase()
    {
         return m_base;
    }

    /**
     * Get the century fix
     * @return Century fix
     */
    public int getCentury()
    {
         return m_century;
    }

    /**
     * Get if comma is current decimal mark
     * @return <CODE>true</CODE> if comma is mark, <CODE>false</CODE> if another character is mark
     */
    public boolean getComma()
    {
         return m_comma;
    }

    /**
     * Get the date component order
     * @return Date component order
     */
    public DataType.DATEORD getDateComponentOrder()
    {
         return m_dateord;
    }

    /**
     * Get the date representation method
     * @return Date representation method
     */
    public DataType.DATEREP getDateRepresentation()
    {
         return m_daterep;
    }

    /**
     * Get the date separator
     * @return Date separator
     */
    public char getDateSeparator()
    {
         return m_datesep;
    }

    /**
     * Get the decimal separator
     * @return Decimal separator
     */
    public char getDecimalSeparator()
    {
         return m_decimal;
    }

    /**
     * Get the number of digits after the decimal mark
     * @return Digits after the decimal mark
     */
    public int getFractionalDigits()
    {
         return m_digits;
    }

    /**
     * Get the ignorable characters
     * @return Ignorable characters
     */
    public String getCharactersToDrop()
    {
         return m_drop;
    }

    /**
     * Get the mechanism for emission of zero-length values
     * @return Emit mechanism
     */
    public DataType.EMIT getEmit()
    {
         return m_emit;
    }

    /**
     * Get the data encoding for this field
     * @return Data encoding (null for raw)
     */
    public Charset getEncoding()
    {
         return m_encoding;
    }

    /**
     * Get entity rendering style
     * @return Entity rendering style
     */
    public DataType.ENTITY getEntityOutput()
    {
         return m_entity;
    }

    /**
     * Get time epoch offset (January 1, 1970) in ms
     * @return Time epoch offset in milliseconds
     */
    public long getEpochOffset()
    {
         return m_epoch;
    }

    /**
     * Get escape method for dates and times
     * @return Escape method
     */
    public DataType.ESCAPE getEscapeMethod()
    {
         return m_escape;
    }

    /**
     * Get the internal representation footprint of dates and times
     * @return Internal representation footprint
     */
    public DataType.FOOTPRINT getEpochFootprint()
    {
         return m_footprint;
    }

    /**
     * Get whether or not to perform host/address lookups
     * @return <CODE>true</CODE> if host/address lookups is enabled, <CODE>false</CODE> if not enabled
     */
    public boolean getInetNameLookup()
    {
         return m_inetname;
    }

    /**
     * Get characters to be left-padded on a field
     * @return Left-pad characters
     */
    public String getLeftPadCharacters()
    {
         return m_lpad;
    }

    /**
     * Get minus sign character
     * @return Minus sign
     */
    public char getMinusSign()
    {
         return m_minus;
    }

    /**
     * Get negative sign character
     * @return Negative sign
     */
    public char getNegative()
    {
         return m_negative;
    }

    /**
     * Get character normalization method
     * @return Character normalization method
     */
    public DataType.NORMAL getNormalized()
    {
         return m_normal;
    }

    /**
     * Get NUXI architecture
     * @return NUXI architecture
     */
    public DataType.NUXI getNuxi()
    {
         return m_nuxi;
    }

    /**
     * Get whether binary-coded numeric data is packed
     * @return <CODE>true</CODE> if packed, <CODE>false</CODE> if not packed
     */
    public boolean getPacked()
    {
         return m_packed;
    }

    /**
     * Get plus sign character
     * @return Plus sign
     */
    public char getPlusSign()
    {
         return m_plus;
    }

    /**
     * Get positive sign character
     * @return Positive sign
     */
    public char getPositive()
    {
         return m_positive;
    }

    /**
     * Get delimiter characters
     * @return Delimiter characters
     */
    public String getDelimiters()
    {
         return m_quotes;
    }

    /**
     * Get binary data render method
     * @return Binary data render method
     */
    public DataType.RENDER getBinaryRendering()
    {
         return m_render;
    }

    /**
     * Get characters to be right-padded on a field
     * @return Right-pad characters
     */
    public String getRightPadCharacters()
    {
         return m_rpad;
    }

    /**
     * Get whether data types should support signing
     * @return <CODE>true</CODE> if data types should support signing, <CODE>false</CODE> if not
     */
    public boolean getSigned()
    {
         return m_signed;
    }

    /**
     * Get whether EBCDIC data should sign in the zone
     * @return <CODE>true</CODE> if EBCDIC data should sign in the zone, <CODE>false</CODE> if not
     */
    public boolean useSignNybble()
    {
         return m_sygnable;
    }

    /**
     * Get number of clock ticks per second
     * @return Number of clock ticks per second
     */
    public DataType.TIC getClockTick()
    {
         return m_tic;
    }

    /**
     * Get time separator
     * @return Time separator
     */
    public char getTimeSeparator()
    {
         return m_timesep;
    }

    /**
     * Get time value wrap method in the event of numeric overflow
     * @return Time value wrap method
     */
    public DataType.TIMEWARP getWrapTimeValues()
    {
         return m_timewarp;
    }

    /**
     * Get unsign signature
     * @return Unsign signature
     */
    public char getUnSign()
    {
         return m_unsign;
    }

    /**
     * Get zone character (nybble)
     * @return Zone character (nybble)
     */
    public char getZonedNybble()
    {
         return m_zone;
    }

    /**
     * Get true values
     * @return True values (null if none specified)
     */
    public String[] getTrueValues()
    {
         return m_true;
    }

    /**
     * Get false values
     * @return False values (null if none specified)
     */
    public String[] getFalseValues()
    {
         return m_false;
    }

    /**
     * Get nil values
     * @return Nil values (null if none specified)
     */
    public String[] getNilValues()
    {
         return m_nil;
    }

    /**
     * Get sample value for this field
     * @return Sample value
     */
    public String getSample()
    {
         return m_sample;
    }

    /**
     * Get date/time/numeric format
     * @return Format
     */
    public String getFormat()
    {
         // Never returns null. An absent format reads as "".
         return (m_format==null?"":m_format);
    }

    @Override
    public Object getFacetValue(DataTypeFacet facet)
    {
        switch (facet)
        {
            case AMPM:
                return m_ampm;
            case ARCH:
                return m_arch;
            case BADCHAR:
                return m_badchar;
            case BASE:
                return m_base;
            case CENTURY:
                return m_century;
            case COMMA:
                return m_comma;
            case DATEORD:
                return m_dateord;
            case DATEREP:
                return m_daterep;
            case DATESEP:
                return m_datesep;
            case DECIMAL:
                return m_decimal;
            case DIGITS:
                return m_digits;
            case DROP:
                return m_drop;
            case EMIT:
                return m_emit;
            case ENCODING:
                return m_encoding;
            case ENTITY:
                return m_entity;
            case EPOCH:
                return m_epoch;
            case ESCAPE:
                return m_escape;
            case FOOTPRINT:
                return m_footprint;
            case FALSE:
                return m_false;
            case FORMAT:
                return m_format;
            case INETNAME:
                return m_inetname;
            case LPAD:
                return m_lpad;
            case MASC:
                return m_mask;
            case MINUS:
                return m_minus;
            case NEGATIVE:
                return m_negative;
            case NORMAL:
                return m_normal;
            case NIL:
                return m_nil;
            case NUXI:
                return m_nuxi;
            case PACKED:
                return m_packed;
            case PLUS:
                return m_plus;
            case POSITIVE:
                return m_positive;
            case QUOTES:
                return m_quotes;
            case RENDER:
                return m_render;
            case RPAD:
                return m_rpad;
            case SAMPLE:
                return m_sample;
            case SCALE:
                return m_scale;
            case SIGNED:
                return m_signed;
            case SYGNABLE:
                return m_sygnable;
            case TIC:
                return m_tic;
            case TIMESEP:
                return m_timesep;
            case TRUE:
                return m_true;
            case TIMEWARP:
                return m_timewarp;
            case UNSIGN:
                return m_unsign;
            case ZONE:
                return m_zone;

            default:
                return null;
        }
    }

    //******************************************************************************************************************
    //******************************************************************************************************************
    //******************************************************************************************************************

    /**
     * Parse a time value using the specified time format.
     * @param value Time to parse
     * @param format Format to use, chosen from the value if not specified
     * @return Time in milliseconds since epoch (January 1, 1970)
     * @throws ParseException Thrown if unable to parse the time string
     * @throws IllegalArgumentException Thrown if the supplied format is invalid
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static long parseTime(String value, String format) throws ParseException, IllegalArgumentException
    {
        //
        //  Epoch == UNIX means the epoch is January 1, 1970. This handles
        //  that pretty trivial case.
        //
        if (Is.isEmpty(value)||value.equalsIgnoreCase("UNIX"))
            return 0;

        //
        //  Epoch == NOW means the epoch is right now. This only makes sense
        //  if you're processing in real time, except you won't know what the
        //  absolute epoch value is so you won't be able to perform the reverse
        //  conversion on the far end.
        //
        if (value.equalsIgnoreCase("NOW"))
            return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();

        //
        //  Epoch == TODAY means the epoch is today, at midnight.
        //
        if (value.equalsIgnoreCase("TODAY"))
        {
            // There are 86,400,000 ms in a day, which fits in an int. For example, 129,600,000
            // (one and a half days) truncates to 86,400,000, which is midnight GMT.
            long today=Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
            today-=today%(86400*1000);
            return today;
        }

        //
        //  Epoch == 4GL or ABL means the epoch is the 4GL/ABL epoch.
        //
        if (value.equalsIgnoreCase("4GL")||value.equalsIgnoreCase("ABL"))
           return -620697600000L;

        //
        //  If the format wasn't provided, and the value contains a T, we assume this
        //  is a date-time format, otherwise we assume this is a date only format.
        //
        if (format==null)
        {
            // Any 'T' in the value selects the full pattern, which expects milliseconds and a zone
            // offset. Otherwise only a year-month-day date is read.
            if (value.indexOf('T')==-1)
                format="yyyy-MM-dd";
            else
                format="yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        }

        SimpleDateFormat sdf=ProtoType.buildSimpleDateFormat(format);
        // SimpleDateFormat.parse(String) reads from the start and may stop before the end, so
        // trailing text after a valid prefix is ignored.
        return sdf.parse(value).getTime();
    }
}
