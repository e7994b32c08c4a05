/*
 * Holds one converter token: its text value, the address it maps to, its runtype, start and end
 * columns, an optional comment and an optional backmap address. The constructors choose the
 * address, taking the runtype from the address when that address is itself a Runtype and
 * rebuilding it as a CargoAddress for non-literal cargo runtypes that have an XML position.
 * getBackmapAddress falls back to the main address, and isDataToken asks that address whether the
 * token is data.
 */
package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.cargo.CargoAddress;
import com.qualabex.xmlconverter.adapter.edi.cargo.CargoRuntype;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;

public class TokenImpl implements Token
{
  public TokenImpl( Runtype rt, Address address, String value )
  {
    this( rt, address, value, -1, 0 );
  }

  public TokenImpl( Address address, String value )
  {
    // The address doubles as runtype when it is a Runtype; otherwise the runtype is null.
    this( ( address instanceof Runtype ) ?
          (Runtype) address : null, address, value, -1, 0 );
  }

  public TokenImpl( Address address, String value, int startCol, int endCol )
  {
    this( ( address instanceof Runtype ) ?
          (Runtype) address : null, address, value, startCol, endCol );
  }

  public TokenImpl( Runtype rt, Address address, String value,
                    int startCol, int endCol )
  {
    m_value = value;
    m_offset = startCol;
    m_endCol = endCol;
    m_rt = rt;
    // A null address falls back to the runtype.
    m_address = address == null ? rt : address;
    if ( rt instanceof CargoRuntype && ! rt.isLiteral() )
    {
      CargoRuntype crt = (CargoRuntype) rt;
      // For a non-literal cargo runtype with a positive XML position, the address becomes a
      // CargoAddress built from that position, its sub-position and the chosen address's first
      // repetition.
      if ( crt.getXmlPos() > 0 )
        m_address = new CargoAddress( crt.getXmlPos(),
                                      crt.getXmlSub(), m_address.getRep1() );
    }
  }

  protected TokenImpl()
  {
  }

  public void updateAddress( Address address )
  {
    m_address = address;
  }

  public void setValue( String value )
  {
    m_value = value;
  }

  public String getValue()
  {
    return m_value;
  }

  public void setComment( String comment )
  {
    m_comment = comment;
  }

  public String getComment()
  {
    // An empty comment is reported as null.
    if ( m_comment == null || m_comment.length() == 0 )
      return null;
    return m_comment;
  }

  public int getOffset()
  {
    return m_offset;
  }

  /**
   * Same value as getOffset; -1 when the token was built without columns.
   */
  public int getStartCol()
  {
    return m_offset;
  }

  public int getEndCol()
  {
    return m_endCol;
  }

  public Address getAddress()
  {
    return m_address;
  }

  public Runtype getRuntype()
  {
    return m_rt;
  }

  public void setBackmapAddr( Address address )
  {
    // An AddressBackmap is stored as is; any other address is wrapped in one.
    m_backmap = address instanceof AddressBackmap ?
      (AddressBackmap) address : new AddressBackmap( address );
  }

  public void setBackmapAddr( int [] address )
  {
    m_backmap = new AddressBackmap( address );
  }

  public Address getBackmapAddress()
  {
    return m_backmap == null ? m_address : m_backmap;
  }

  public boolean isDataToken()
  {
    return getBackmapAddress().isDataToken( this );
  }

  private String m_value;
  private Address m_address;
  private Address m_backmap;
  private int m_offset;
  private int m_endCol;
  private Runtype m_rt;
  private String m_comment;

  /**
   * Shared empty backmap address.
   */
  public static Address AddressNull = new AddressBackmap();

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Columns appear only when both are non-zero, so tokens built with the default -1 and 0 omit
    // them.
    if( m_offset != 0 && m_endCol != 0 )
      sb.append( m_offset ).append( ':' ).append( m_endCol );
    if ( m_rt != null )
    {
      if ( sb.length() > 0 )
        sb.append( ' ' );
      sb.append( m_rt.toString() );
    }
    else if ( m_address != null )
    {
      if ( sb.length() > 0 )
        sb.append( ' ' );
      sb.append( AddressHelper.toString( m_address ) );
    }
    sb.append( '=' );
    if ( m_value == null )
      sb.append( "null" );
    else
      sb.append( '"' ).append( m_value ).append( '"' );
    return sb.toString();
  }
}
