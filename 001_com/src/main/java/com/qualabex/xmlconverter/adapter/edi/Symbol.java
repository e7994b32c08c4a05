package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.generic.GENERIC;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.util.Arrays;

public class Symbol
{
  /**
   * Used to check the dialect for space handling and to report errors and warnings.
   */
  private EDI m_edi;
  /**
   * Every symbol starts undefined with origin FROM_NOTHING, and this empty state is snapshotted so
   * that reset returns to it until assignFromURI takes a new snapshot.
   */
  public Symbol( EDI edi ) throws ConverterException
  {
    m_edi = edi;
    m_value = new char[ m_symbols.length ];
    Arrays.fill( m_value, '\uffff' );
    m_from = new int[ m_value.length ];
    Arrays.fill( m_from, 0 );
    m_stash = new char[ m_value.length ];
    m_sfrom = new int[ m_value.length ];
    copyToBaseState();
  }
  private char [] m_value = null;
  /**
   * Origin priority of each value in m_value, using the FROM_ constants.
   */
  private int [] m_from = null;

  /**
   * Snapshot of m_value and m_from that reset copies back.
   */
  private char [] m_stash = null;
  private int [] m_sfrom = null;

  /**
   * Usage constants; each is the index of its symbol in m_value, m_from and m_symbols.
   */
  public static final int COMPONENT = 0;
  public static final int DECIMAL = 1;
  public static final int ELEMENT = 2;
  public static final int FOLLOWING = 3;
  public static final int INVALID = 4;
  public static final int RELEASE = 5;
  public static final int REPEAT = 6;
  public static final int SEGMENT = 7;
  public static final int TERTIARY = 8;
  public static final int CONTINUED = 9;
  public static final int TERMINATE = 10;
  public static final int NUMPAD = 11;
  public static final int DELIMITER = 12;
  /**
   * Not a slot in the arrays; best treats it as a request for any free candidate.
   */
  public static final int ANYTHING = -1;

  // Where could we get the symbol from?
  public static final int FROM_URI = 5;
  /**
   * A higher number wins in set, and FROM_URI overrides everything. PI, XML and FILE share level
   * 3, so a later value from any of them replaces an earlier one.
   */
  public static final int FROM_DIALECT = 4;
  public static final int FROM_PI = 3;
  public static final int FROM_XML = 3;
  public static final int FROM_FILE = 3;
  public static final int FROM_AUTO = 2;
  public static final int FROM_DEFAULT = 1;
  public static final int FROM_NOTHING = 0;

  // same order as above constants!!
  private static String [] m_symbols = { "component", "decimal", "element", "following",
                                         "invalid", "release", "repeat", "segment", "tertiary","continued",
                                         "terminate", "numpad", "delimiter" };

  private static final String PLACEHOLDERS = "";

  /**
   * Returns a copy, so callers cannot change the shared name table.
   */
  public static String [] getSymbolNames()
  {
    String [] array = new String[ m_symbols.length ];
    System.arraycopy( m_symbols, 0, array, 0, array.length );
    return array;
  }

  /**
   * Restores the state saved by the constructor or by the last assignFromURI that had parameters.
   */
  public void reset()
  {
    copyFromBaseState();
  }

  private void copyToBaseState()
  {
    System.arraycopy( m_value, 0, m_stash, 0, m_value.length );
    System.arraycopy( m_from, 0, m_sfrom, 0, m_value.length );
  }

  private void copyFromBaseState()
  {
    System.arraycopy( m_stash, 0, m_value, 0, m_value.length );
    System.arraycopy( m_sfrom, 0, m_from, 0, m_value.length );
  }

  /**
   * Lazily fills an undefined symbol with the first free candidate at FROM_AUTO; symbol must be a
   * usage index from 0 to 12. The named char methods below do the same for one fixed symbol.
   */
  public char charGeneric( int symbol )
  {
    if ( undefined( symbol ) )
      put( symbol, best( symbol ), FROM_AUTO );
    return get( symbol );
  }

  public char charContinued()
  {
    if ( undefined( CONTINUED ) )
      put( CONTINUED, best( CONTINUED ), FROM_AUTO );
    return get( CONTINUED );
  }

  public char charComponent()
  {
    if ( undefined( COMPONENT ) )
      put( COMPONENT, best( COMPONENT ), FROM_AUTO );
    return get( COMPONENT );
  }

  public char charElement()
  {
    if ( undefined( ELEMENT ) )
      put( ELEMENT, best( ELEMENT ), FROM_AUTO );
    return get( ELEMENT );
  }

  public char charDecimal()
  {
    if ( undefined( DECIMAL ) )
      put( DECIMAL, best( DECIMAL ), FROM_AUTO );
    return get( DECIMAL );
  }

  public char charRelease()
  {
    if ( undefined( RELEASE ) )
      put( RELEASE, best( RELEASE ), FROM_AUTO );
    return get( RELEASE );
  }

  public char charInvalid()
  {
    if ( undefined( INVALID ) )
      put( INVALID, best( INVALID ), FROM_AUTO );
    return get( INVALID );
  }

  public char charRepeat()
  {
    if ( undefined( REPEAT ) )
      put( REPEAT, best( REPEAT ), FROM_AUTO );
    return get( REPEAT );
  }

  public char charSegment()
  {
    if ( undefined( SEGMENT ) )
      put( SEGMENT, best( SEGMENT ), FROM_AUTO );
    return get( SEGMENT );
  }

  public char charTertiary()
  {
    if ( undefined( TERTIARY ) )
      put( TERTIARY, best( TERTIARY ), FROM_AUTO );
    return get( TERTIARY );
  }

  public char charFollowing()
  {
    if ( undefined( FOLLOWING ) )
      put( FOLLOWING, best( FOLLOWING ), FROM_AUTO );
    return get( FOLLOWING );
  }

  public char charTerminate()
  {
    if ( undefined( TERMINATE ) )
      put( TERMINATE, best( TERMINATE ), FROM_AUTO );
    return get( TERMINATE );
  }

  public char charNumpad()
  {
    if ( undefined( NUMPAD ) )
      put( NUMPAD, best( NUMPAD ), FROM_AUTO );
    return get( NUMPAD );
  }

  public char charDelimiter()
  {
    if ( undefined( DELIMITER ) )
      put( DELIMITER, best( DELIMITER ), FROM_AUTO );
    return get( DELIMITER );
  }

  public char peekGeneric( int symbol )
  {
    return get( symbol );
  }

  public char peekContinued()
  {
    return get( CONTINUED );
  }

  public char peekComponent()
  {
    return get( COMPONENT );
  }

  public char peekElement()
  {
    return get( ELEMENT );
  }

  public char peekDecimal()
  {
    return get( DECIMAL );
  }

  public char peekInvalid()
  {
    return get( INVALID );
  }

  public char peekRelease()
  {
    return get( RELEASE );
  }

  public char peekRepeat()
  {
    return get( REPEAT );
  }

  public char peekSegment()
  {
    return get( SEGMENT );
  }

  public char peekTertiary()
  {
    return get( TERTIARY );
  }

  public char peekFollowing()
  {
    return get( FOLLOWING );
  }

  public char peekTerminate()
  {
    return get( TERMINATE );
  }

  public char peekNumpad()
  {
    return get( NUMPAD );
  }

  public char peekDelimiter()
  {
    return get( DELIMITER );
  }

  /**
   * Goes through set, so a lower-priority origin may be ignored and the stored value returned
   * instead of the one passed.
   */
  public char setGeneric( int symbol, char value, int from )
  {
    return set( symbol, value, from );
  }

  public char setContinued( char value, int from )
  {
    return set( CONTINUED, value, from );
  }

  public char setComponent( char value, int from )
  {
    return set( COMPONENT, value, from );
  }

  public char setElement( char value, int from )
  {
    return set( ELEMENT, value, from );
  }

  public char setDecimal( char value, int from )
  {
    return set( DECIMAL, value, from );
  }

  public char setInvalid( char value, int from )
  {
    return set( INVALID, value, from );
  }

  public char setRelease( char value, int from )
  {
    return set( RELEASE, value, from );
  }

  public char setRepeat( char value, int from )
  {
    return set( REPEAT, value, from );
  }

  public char setSegment( char value, int from )
  {
    return set( SEGMENT, value, from );
  }

  public char setTertiary( char value, int from )
  {
    return set( TERTIARY, value, from );
  }

  public char setFollowing( char value, int from )
  {
    return set( FOLLOWING, value, from );
  }

  public char setTerminate( char value, int from )
  {
    return set( TERMINATE, value, from );
  }

  public char setNumpad( char value, int from )
  {
    return set( NUMPAD, value, from );
  }

  public char setDelimiter( char value, int from )
  {
    return set( DELIMITER, value, from );
  }

  /**
   * Clears the symbol; set ignores this when a defined value has a higher origin and from is not
   * FROM_URI.
   */
  public void offRepeat( int from )
  {
    set( REPEAT, '\uffff', from );
  }

  public void offRelease( int from )
  {
    set( RELEASE, '\uffff', from );
  }

  /**
   * Checked without allowing space, whatever the dialect; an undefined or invalid repeat is
   * replaced by the first free candidate.
   */
  public char fixRepeat() throws ConverterException
  {
    if ( !isValidSeparator( get( REPEAT ), false ) )
      put( REPEAT, best( REPEAT ), FROM_AUTO );
    return get( REPEAT );
  }

  /**
   * Origin of the numpad character, for example FROM_URI when it came from an adapter parameter.
   */
  public int fromNumpad()
  {
    return m_from[ NUMPAD ];
  }

  /**
   * True for seven usages: component, decimal, element, release, repeat, segment and continued.
   */
  public static boolean inUNA( int usage )
  {
    switch( usage )
    {
      case Symbol.COMPONENT:
      case Symbol.DECIMAL:
      case Symbol.ELEMENT:
      case Symbol.RELEASE:
      case Symbol.REPEAT:
      case Symbol.SEGMENT:
      case Symbol.CONTINUED:
        return true;
      default:
        return false;
    }
  }

  /**
   * Applies each non-empty adapter parameter named after a symbol at FROM_URI, then re-snapshots;
   * without parameters it returns before the snapshot.
   */
  public void assignFromURI( EDI edi ) throws ConverterException
  {
    if ( ! edi.hasAdapterParams() )
      return;
    for ( int i = 0 ; i < m_symbols.length ; i++ )
    {
      String symbol = m_symbols[ i ];
      String str = edi.getAdapterParam( symbol );
      if ( str == null || str.length() == 0 )
        continue;
      char c = '\uffff';
      try
      {
        // Space is accepted only for the GENERIC dialect of the given EDI.
        c = decodeSymbol( symbol, str, canUseSpace( edi ) );
      }
      catch ( EDIInvalidSymbolException x )
      {
        m_edi.error( 61, null,
                     x.getInput(), getNameFromUsage( i ) );
      }
      set( i, c, FROM_URI );
    }
    copyToBaseState();
  }

  /**
   * An invalid symbol in the data is reported as a warning and yields false instead of throwing.
   */
  public boolean assignFromPI( String target, String data )
    throws ConverterException
  {
    try
    {
      return assignFromPIImpl( target, data );
    }
    catch ( EDIInvalidSymbolException x )
    {
      m_edi.warning( 61, null,
                     x.getInput(), x.getUsage() );
    }
    return false;
  }

  public static boolean isValidSeparator( int c )
  {
    return isValidSeparator( c, false );
  }

  /**
   * -1 is rejected; any other int is cast to char before checking.
   */
  public static boolean isValidSeparator( int c, boolean allowSpace )
  {
    if ( c == -1 )
      return false;

    return isValidSeparator( (char) c, allowSpace );
  }

  public static boolean isValidSeparator( char c )
  {
    return  isValidSeparator( c, false );
  }

  /**
   * A separator is any character that is not undefined, not a space (unless allowed), not an ASCII
   * letter or digit, and below 0xC0 apart from 0xD7 and 0xF7. For example '+' passes, while 'A', '
   * ' and 0xE9 fail.
   */
  public static boolean isValidSeparator( char c, boolean allowSpace )
  {
    if ( c == '\uffff' )
      return false;

    if ( !allowSpace && (c == ' ') )
      return false;

    if ( (c >= '0' && c <= '9') ||
         (c >= 'A' && c <= 'Z') ||
         (c >= 'a' && c <= 'z') )
      return false;

     if ( (c >= 0xc0) && (c != 0xd7) && (c != 0xf7) )
       return false;

    return true;
  }

  /**
   * Returns null for indices outside the name table, including ANYTHING.
   */
  public static String getNameFromUsage( int usage )
  {
    if ( usage >= 0 && usage < m_symbols.length )
      return m_symbols[ usage ];
    return null;
  }

  /**
   * Returns -1 for an unknown name.
   */
  private static int getUsageFromName( String name )
  {
    for ( int i = 0 ; i < m_symbols.length ; i ++ )
      if ( m_symbols[ i ].equals( name ) )
        return i;
    return -1;
  }

  private char get( int symbol )
  {
    return m_value[ symbol ];
  }

  private char put( int symbol, char value, int from )
  {
    m_value[ symbol ] = value;
    m_from[ symbol ] = from;
    return value;
  }

  private boolean undefined( int symbol )
  {
    return get( symbol ) == '\uffff';
  }

  /**
   * Stores value as symbol at priority from and returns the character actually stored, which may
   * differ from value.
   */
  private char set( int symbol, char value, int from )
  {
    // A defined value from a stronger origin survives unless the new origin is FROM_URI; equal
    // priority does not block.
    if ( ( m_from[ symbol ] > from ) && ( from != FROM_URI ) &&
          ( m_value[ symbol ] != '\uffff' ) )
      return m_value[ symbol ]; // ignore wrong-origin symbol change

    // Clearing repeat or release skips validation and the clash check.
    if ( symbol != RELEASE &&
         value == '\uffff' &&
         ( symbol == REPEAT || symbol == RELEASE ) )
    {
      return put( symbol, '\uffff', from );
    }

    if ( symbol == RELEASE && value == '\uffff' )
    {
      return put( RELEASE, '\uffff', from );
    }

    // Numpad must not be a separator: setting '+' stores ' ', while a non-separator such as '0' is
    // kept.
    if ( symbol == NUMPAD )
      return put( symbol,
                  ( isValidSeparator( value, false ) ||
                    value == '\uffff' )
                  ? ' ' : value, from );

    // Delimiter keeps 'Q' or a valid separator and otherwise becomes undefined.
    if ( symbol == DELIMITER )
      return put( symbol,
                  ( value == 'Q' ||
                    isValidSeparator( value, false ) )
                  ? value : '\uffff', from );

    // Invalid accepts any character; clearing it picks a replacement at FROM_AUTO.
    if ( symbol == INVALID )
    {
      if ( value == '\uffff' )
      {
        value = best( INVALID, '\uffff' );
        from = FROM_AUTO;
      }
      return put( symbol, value, from );
    }

    // An unusable character is replaced by a fallback, and the origin drops to FROM_AUTO.
    if ( !isValidSeparator( value,
                            canUseSpace( m_edi ) ) )
    {
      return put( symbol, best( symbol, value ), FROM_AUTO );
    }

    // Clash check against every other slot. Example: element '+' at FROM_DIALECT (4) and component
    // set to '+' at FROM_PI (3): element keeps '+', and component gets a fallback at FROM_AUTO; at
    // FROM_URI component takes '+' instead.
    for ( int i = 0 ; i < m_value.length ; i++ )
    {
      if ( i == symbol )
        continue;
      if ( m_value[ i ] == value )
      {
        if ( ( m_from[ i ] >= from ) && ( from != FROM_URI ) )
          return put( symbol, best( symbol, value ), FROM_AUTO );
        else
        {
          // Symbol must hold the value before best(i) runs, so the displaced symbol cannot pick
          // the same character back.
          put( i, '\uffff', FROM_NOTHING ); // steal it from "i"
          put( symbol, value, from );
          put( i, best( i ), FROM_AUTO );
          return value;
        }
      }
    }
    return put( symbol, value, from );
  }

  // Uses the hint when it is a valid separator not taken by another symbol
  private char best( int symbol, char hint )
  {
    // The hint is also rejected when one of the ten listed symbols already holds it; invalid,
    // numpad and delimiter are not checked.
    if ( hint != '\uffff' &&
         isValidSeparator( hint, canUseSpace( m_edi ) ) )
    {
      if ( hint != get( CONTINUED ) &&
           hint != get( COMPONENT ) &&
           hint != get( DECIMAL ) &&
           hint != get( ELEMENT ) &&
           hint != get( FOLLOWING ) &&
           hint != get( RELEASE ) &&
           hint != get( REPEAT ) &&
           hint != get( SEGMENT ) &&
           hint != get( TERTIARY ) &&
           hint != get( TERMINATE ) )
      {
        return hint;
      }
      // and continue
    }

    // 'Q' is not a valid separator, so the delimiter's quote mode is kept here explicitly.
    if ( symbol == DELIMITER && hint == 'Q' )
      return 'Q';

    return best( symbol );
  }

  // Picks the first candidate character not already used by another symbol
  private char best( int symbol )
  {
    StrBuilder seps = null;
    switch( symbol )
    {
      case INVALID:
        // Example: when release is '?', the invalid character becomes '_'; otherwise it is '?'.
        return ( get( Symbol.RELEASE ) == '?' ? '_' : '?' );
      case NUMPAD:
        return ' ';
      case ANYTHING:
        seps = new StrBuilder( "" );
        break;
      case DECIMAL:
        {
          seps = new StrBuilder( 9 );
          // The system decimal separator goes first, so decimal prefers it whenever no other
          // listed symbol holds it.
          seps.append( Numbers.getSystemDecimal() );
          seps.append( "" );
        } break;
      default:
        seps = new StrBuilder( "" );
        break;
    }

    yank( seps, get( SEGMENT ) );
    yank( seps, get( ELEMENT ) );
    yank( seps, get( RELEASE ) );
    yank( seps, get( COMPONENT ) );
    yank( seps, get( DECIMAL ) );
    yank( seps, get( REPEAT ) );
    yank( seps, get( TERTIARY ) );
    yank( seps, get( FOLLOWING ) );
    yank( seps, get( CONTINUED ) );
    yank( seps, get( DELIMITER ) );
    return ( seps.length() == 0 ) ?
      '\uffff' : seps.charAt( 0 );
  }

  /**
   * Deletes occurrences of c from the candidate list in place.
   */
  private void yank( StrBuilder sb, char c )
  {
    for ( int in = 0 ; in < sb.length() ; in++ )
      if ( sb.charAt( in ) == c )
        sb.deleteCharAt( in );
  }

  private boolean assignFromPIImpl( String target, String data )
    throws ConverterException
  {
    if ( target != null && data != null &&
         target.startsWith( "" ) &&
         data.length() != 0 )
    {
      // The first four characters of the target are dropped, and the rest must be a symbol name.
      target = target.substring( 4 );
      int m = getUsageFromName( target );
      if ( m == -1 )
        return false;
      char symbol = decodeSymbol( target, data, canUseSpace( m_edi ) );
      // A symbol that already has a different character is left unchanged and reported with
      // warning 56.
      if ( get( m ) != '\uffff' && get( m ) != symbol )
      {
        m_edi.warning( 56, null,
                       getNameFromUsage( m ) );
        return false;
      }
      set( m, symbol, FROM_PI );
      return true;
    }
    return false;
  }

  /**
   * Delimiter 'Q' accepts either a double or a single quote as an opening quote; an undefined
   * delimiter accepts none.
   */
  public boolean isLeftQuote( char c )
  {
    if ( m_value[ DELIMITER ] == 'Q' )
      return c == '"' || c == '\'';

    if ( m_value[ DELIMITER ] == '\uffff' )
      return false;

    return c == m_value[ DELIMITER ];
  }

  /**
   * An opening bracket is closed by its partner, for example '(' by ')'; any other quote must be
   * closed by the same character.
   */
  public boolean isRightQuote( char c1, char c2 )
  {
    switch ( c1 )
    {
      case '(':
        return c2 == ')';
      case '[':
        return c2 == ']';
      case '{':
        return c2 == '}';
      case '<':
        return c2 == '>';
      default:
        return c1 == c2;
    }
  }

  /**
   * Converts the parameter text to a character and checks it for the named usage; invalid takes
   * any character, and numpad must not be a separator.
   */
  private static char decodeSymbol( String symbol, String str, boolean allowSpace )
    throws EDIInvalidSymbolException
  {
    char c = CharHelpers.decodeSymbol( str );
    switch( getUsageFromName( symbol ) )
    {
      case INVALID:
        break;
      case NUMPAD:
        if ( isValidSeparator( c, allowSpace ) )
          throw new EDIInvalidSymbolException( symbol, CharHelpers.toError( c ) );
        break;
      case DELIMITER:
        if ( c == 'Q' )
          break;
        if ( !isValidSeparator( c, allowSpace ) )
          throw new EDIInvalidSymbolException( symbol, CharHelpers.toError( c ) );
        break;
      default:
        if ( !isValidSeparator( c, allowSpace ) )
          throw new EDIInvalidSymbolException( symbol, CharHelpers.toError( c ) );
        break;
    }
    return c;
  }

  /**
   * Carries the symbol name and a printable form of the rejected character for error and warning
   * messages.
   */
  private static class EDIInvalidSymbolException extends EDIConverterException
  {
    private static final long serialVersionUID = -5381820045276104705L;
    private String m_usage;
    private String m_input;
    public EDIInvalidSymbolException( String usage, String input )
    {
      super( "", (EDIContext)null );
      m_usage = usage;
      m_input = input;
    }
    public String getUsage(){ return m_usage; }
    public String getInput(){ return m_input; }
  }

  /**
   * Space may be a separator only when the dialect is a GENERIC instance or the forced dialect
   * name is "GENERIC".
   */
  private static boolean canUseSpace( EDI edi )
  {
    return
      edi.getDialect() instanceof GENERIC ||
      "GENERIC".equals( edi.getForcedDialect() );
  }

  /**
   * Returns the defined symbols with their origins, for debugging purposes.
   */
  @Override
  public String toString()
  {
    // Lists only defined symbols, each followed by its origin number in parentheses.
    StringBuilder sb = new StringBuilder();
    for ( int in = 0 ; in < m_symbols.length ; ++in )
    {
      if ( m_value[ in ] != '\uffff' )
      {
        if ( sb.length() > 0 )
          sb.append( ", " );
        sb.append( m_symbols[ in ] ).append( '=' );
        switch( m_value[ in ] )
        {
          // Backslash and colon print as numeric codes, for example "component=58 (3)".
          case '\\':
          case ':':
            sb.append( (int)m_value[ in ] );
            break;
          case '\ufffe':
            sb.append( "DROP" );
            break;
          default:
            sb.append( CharHelpers.encodeSymbol( m_value[ in ] ) );
            break;
        }
        sb.append( " (" ).append( m_from[ in ] ).append( ')' );
      }
    }
    return sb.toString();
  }
}
