package com.qualabex.xquery.parser;

import com.qualabex.xquery.saxon.om.Name10Checker;
import com.qualabex.xquery.saxon.om.NameChecker;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Map;

/**
 * Lexical analyser for an XQuery 1.0 expression.
 * <p/>
 * The tokenizer is feature compliant, but not conformant to the
 * XQuery 1.0 conformance requirements since not all characters
 * of the XML 1.0 and XML Namespaces 1.0 recommendations are
 * accepted as characters inserted into the expression seen
 * by the parser. Additionally, some aspects of the lexical
 * analyser code would have to be rewritten once Unicode 4.0.1
 * is adopted as specified in XML 1.1/Namespaces 1.1.
 *
 * For the XML 1.0 characters, see http://www.w3.org/TR/2000/REC-xml-20001006#charsets
 * For the Namespaces 1.0 characters, see http://www.w3.org/TR/1999/REC-xml-names-19990114/#NT-NCNameChar
 * Also note the extensions to element content character data and reserved keywords
 * as documented in the source code.
 */
public class Tokenizer extends ExpressionReader {
  public static final boolean isWhitespace(String s) {
    assert (s != null);

    // An empty string counts as whitespace.
    int l = s.length();
    for (int ix = 0; ix < l; ix++) {
      char c = s.charAt(ix);
      if (!isWhitespace(c)) {
        return false;
      }
    }
    return true;
  }

  public static final boolean isWhitespace(char c) {
    // Only these four characters count as whitespace; other Unicode space characters do not.
    switch (c) {
    case '\n':
    case '\r':
    case '\t':
    case ' ':
      return true;
    default:
      return false;
    }
  }

  public static final boolean isNCNameStartChar(char c) {
    // NameChecker here names the static field declared below, not the class. In this position a
    // variable name takes precedence over a type name, so every NameChecker.x call in this class
    // goes through that field.
    return NameChecker.isNCNameStartChar(c);
  }

  public static final boolean isNCNameChar(char c) {
    return NameChecker.isNCNameChar(c);
  }

  public static final boolean isValidNCName(CharSequence ncName) {
    // Null counts as valid.
    return (ncName == null || NameChecker.isValidNCName(ncName));
  }

  public static final boolean isValidChar(int ch) {
    return NameChecker.isValidChar(ch);
  }


  // The NameChecker used to verify XML names
  static NameChecker NameChecker = Name10Checker.getInstance();
  // The normalized whitespace used in Attribute Value Normalization
  public static final char NORMALIZED_WS = ' ';

  // Replacement characters of the predefined entity references
  private static final char[] CharRefLt = {'<'};
  private static final char[] CharRefGt = {'>'};
  private static final char[] CharRefAmp = {'&'};
  private static final char[] CharRefQuot = {'"'};
  private static final char[] CharRefApos = {'\''};

  // Whitespace tokens are ignored except in element character content
  boolean ignoreWhitespace;
  // Stores a string describing the source of the expression
  private String locationURI;
  // The expression to parse
  private String input;
  // The length of the expression to parse
  private int inputLength;
  // The token cache
  private Token[] tokenCache;
  // Index of the last read token in the token cache, -1 if cache is empty
  private int currentTokenCacheIndex;
  // Index of next character to process
  private int currentIndex;
  // Current line number
  private int currentLineNumber;
  // Index of the last newline character before currentIndex
  private int lastNewLineIndex;
  // The token to return for the most recent call to streamNextToken()
  private VolatileToken streamingToken;
  // True if the most recently scanned content of type ELEMENT_CHAR_CONTENT was all whitespace
  // Only valid after the most recent nextElementContentToken() call
  private boolean elementCharContentAllWhitespace;

  // Initial image of tokens built up piecewise, compared by identity
  private static final String EmptyString = "";

  // No more characters available
  static final char NOCHAR = '\uffff';

  /**
   * The maximum value of a Unicode code point.
   */
  private static final int MAX_CODE_POINT = 0x10FFFF;

  /**
   * The minimum value of a Unicode supplementary code point.
   */
  private static final int MIN_SUPPLEMENTARY_CODE_POINT = 0x010000;

  /**
   * The minimum value of a
   * <a href="http://www.unicode.org/glossary/#high_surrogate_code_unit">
   * Unicode high-surrogate code unit</a>
   * in the UTF-16 encoding.
   */
  private static final char MIN_HIGH_SURROGATE = '\uD800';

  /**
   * The minimum value of a
   * <a href="http://www.unicode.org/glossary/#low_surrogate_code_unit">
   * Unicode low-surrogate code unit</a>
   * in the UTF-16 encoding.
   */
  private static final char MIN_LOW_SURROGATE  = '\uDC00';

  // Token kinds
  static final int UNKNOWN = 0;
  /**
   * Kind values index TokenKindName and TokenName, so a new kind must be added to both arrays at
   * the same position.
   */
  static final int EOF = 1;
  static final int S = 2;
  static final int STRING_LITERAL = 3;
  static final int INTEGER_LITERAL = 4;
  static final int DECIMAL_LITERAL = 5;
  static final int DOUBLE_LITERAL = 6;
  static final int NCNAME = 7;
  static final int QNAME = 8;
  static final int COLONCOLON = 9;
  static final int SEMICOLON = 10;
  static final int DOLLAR = 11;
  static final int DOT = 12;
  static final int DOTDOT = 13;
  static final int LPAR = 14;
  static final int RPAR = 15;
  static final int LCURLY = 16;
  static final int RCURLY = 17;
  static final int LT = 18;
  static final int GT = 19;
  static final int LE = 20;
  static final int GE = 21;
  static final int PRECEDES = 22;
  static final int FOLLOWS = 23;
  static final int LSB = 24;
  static final int RSB = 25;
  static final int EQ = 26;
  static final int NEQ = 27;
  static final int XML_COMMENT_START = 28;
  static final int XML_PI_START = 29;
  static final int CDATA_START = 30;
  static final int TAG_OPEN_END = 31;
  static final int TAG_CLOSE_START = 32;
  static final int SLASH = 33;
  static final int SLASHSLASH = 34;
  static final int ATTRIBUTE_VALUE_QUOTE = 35;
  static final int ATTRIBUTE_CHAR_CONTENT = 36;
  static final int ELEMENT_CHAR_CONTENT = 37;
  static final int AT = 38;
  static final int NCNAME_LPAR = 39;
  static final int QNAME_LPAR = 40;
  static final int AXIS = 41;
  static final int ANY_LOCAL_PART = 42;
  static final int ANY_PREFIX = 43;
  static final int STAR = 44;
  static final int COMMA = 45;
  static final int VBAR = 46;
  static final int PLUS = 47;
  static final int MINUS = 48;
  static final int QUESTION = 49;
  static final int ASSIGN = 50;
  static final int PRAGMA_START = 51;

  /**
   * Constructs a tokenizer with a default-sized token cache.
   */
  Tokenizer() {
    this(3); // Allows rollback up to 3 tokens
  }

  /**
   * Constructs a tokenizer with a token cache of given size.
   * @param cacheSize Size of the token cache, minimum 1-element.
   */
  Tokenizer(int cacheSize) {
    assert (cacheSize >= 1);

    // The cache is a stack: its size is the number of tokens that can be pushed back at once.
    tokenCache = new Token[cacheSize];
  }

  /**
   * Tokenize an XQuery 1.0 expression.
   * @param locationURI Optional URI of query source, may be null.
   * @param input XQuery 1.0 expression to tokenize, maybe not null.
   * @exception XQueryException Thrown in case of an error during tokenization.
   */
  void tokenize(String locationURI, String input) throws XQueryException {
    assert (input != null);

    this.locationURI = locationURI;
    this.input = input;
    this.inputLength = input.length();
    this.ignoreWhitespace = true;
    this.streamingToken = new VolatileToken();
    // Drops tokens pushed back while processing a previous input.
    for (int ix = 0; ix < tokenCache.length; ix++) { tokenCache[ix] = null; }
    currentTokenCacheIndex = -1;
    currentIndex = 0;
    currentLineNumber = 1;
    lastNewLineIndex = -1;
    // The kind must not remain EOF from a previous input, since every scanning method returns an
    // EOF token unchanged.
    streamingToken.kind = Tokenizer.UNKNOWN; // Any NextToken*() will do
  }

  /**
   * Clear all state of the tokenizer.
   * It will no longer be possible to request more tokens
   * from this tokenizer without calling first the tokenize() method.
   */
  void clear() {
    this.locationURI = null;
    this.input = null;
    // After clear() the streaming token is null, so no token can be fetched until tokenize() is
    // called again.
    this.inputLength = -1;
    this.streamingToken = null;
    for (int ix = 0; ix < tokenCache.length; ix++) {
      tokenCache[ix] = null;
    }
  }

  /**
   * Fetch the next token.
   * @exception XQueryException Thrown in case of an error during tokenization.
   * @return The token, maybe not null.
   */
  Token nextToken() throws XQueryException {
    if (currentTokenCacheIndex == -1) {
      return streamNextToken();
    } else {
      // Last in, first out: the most recently pushed-back token is returned first.
      Token t = tokenCache[currentTokenCacheIndex];
      tokenCache[currentTokenCacheIndex--] = null;
      return t;
    }
  }

  /**
   * Push back a token.
   * @param t Token to push back, maybe not null.
   */
  void pushBack(Token t) {
    assert (t != null);
    assert (currentTokenCacheIndex + 1 < tokenCache.length) : "Token cache overflow.";

    // Tokens are returned exactly as stored. A VolatileToken kept here is the same object the next
    // scan rewrites.
    tokenCache[++currentTokenCacheIndex] = t;
  }

  /**
   * The next character read is before the offset indicated by nrOfCharacters
   * before the current position.
   * @param nrOfCharacters Number of characters to back up.
   */
  void backup(int nrOfCharacters) {
    assert (nrOfCharacters >= 0);

    // Only the index moves; the line count and newline mark are not rewound.
    currentIndex -= nrOfCharacters;
  }

  /**
   * Returns the index of the current position in the expression to process.
   * This position is used by the Parser for syntax error reporting.
   * @return Index of current position.
   */
  int currentPosition() {
    return currentIndex;
  }

  /**
   * Reads the next token from the query. Names followed by a left
   * parenthesis are returned as NCNAME_LPAR or QNAME_LPAR tokens.
   * @return a {@link Token}.
   * @exception XQueryException Thrown in case of an error during tokenization.
   */
  private VolatileToken streamNextToken() throws XQueryException {
    // EOF is sticky: once reached, every scan returns it unchanged until tokenize() resets the
    // kind.
    if (streamingToken.kind == EOF) {
      return streamingToken;
    }
    // Ignorable content is skipped before the begin position is recorded, so beginLine and
    // beginColumn point at the token itself.
    tokenizeIgnorableContent();

    streamingToken.kind = Tokenizer.UNKNOWN;
    streamingToken.image = null;
    streamingToken.unparsedImage = null;
    streamingToken.beginLine = getCurrentLineNumber();
    streamingToken.beginColumn = getCurrentColumnNumber();

    // streamingToken.kind is the only condition checked to continue scanning
    // no other conditions should be set false in the code below
    while (streamingToken.kind == UNKNOWN) {
      if (currentIndex >= inputLength) {
        streamingToken.kind = EOF;
        break;
      }
      char c = input.charAt(currentIndex++);
      switch (c) {
      case '\r':
      case '\t':
      case ' ':
        // When whitespace is significant, each whitespace character yields its own S token.
        if (ignoreWhitespace) {
          // Leave streamingToken.kind at UNKNOWN
          break;
        }
        // Not as expected: treat as regular S
        streamingToken.kind = S;
        break;
      case '\n':
        startNewLine();
        if (ignoreWhitespace) {
          // Leave streamingToken.kind at UNKNOWN
          break;
        }
        // Not as expected: treat as regular S
        streamingToken.kind = S;
        break;
      case ':':
        // A ':' is only valid as "::" or ":="; a lone colon throws T0005.
        if (currentIndex < inputLength && input.charAt(currentIndex) == ':') {
          currentIndex++;
          streamingToken.kind = COLONCOLON;
        } else if (currentIndex < inputLength && input.charAt(currentIndex) == '=') {
          currentIndex++;
          streamingToken.kind = ASSIGN;
        } else {
          // Trigger error
          throw new TokenizeException("T0005", getCurrentLineNumber(), getCurrentColumnNumber(), locationURI,
                  Character.toString(c));
        }
        break;
      case ';':
        streamingToken.kind = SEMICOLON;
        break;
      case '$':
        streamingToken.kind = DOLLAR;
        break;
      case '.':
        if (currentIndex < inputLength) {
          char cc = input.charAt(currentIndex);
          if (cc == '.') {
            currentIndex++;
            streamingToken.kind = DOTDOT;
            break;
          }
          if (cc >= '0' && cc <= '9') {
            // Step back onto the dot so the numeric image includes it: ".5" becomes
            // DECIMAL_LITERAL ".5".
            currentIndex--;
            tokenizeNumericLiteral();
            break;
          }
        }
        streamingToken.kind = DOT;
        break;
      case '(':
        if (currentIndex < inputLength && input.charAt(currentIndex) == ':') {
          // Expression comments are consumed beforehand by tokenizeIgnorableContent when
          // whitespace is ignored. A "(:" arriving here is therefore reported as T0001 at the '('
          // position.
          currentIndex--;
          if (streamingToken.kind == UNKNOWN) {
            // Trigger error
            throw new TokenizeException("T0001", getCurrentLineNumber(), getCurrentColumnNumber(), locationURI,
                    Character.toString(c));
          }
        } else if (currentIndex < inputLength && input.charAt(currentIndex) == '#') {
          currentIndex++;
          streamingToken.kind = PRAGMA_START;
        } else {
          streamingToken.kind = LPAR;
        }
        break;
      case ')':
        streamingToken.kind = RPAR;
        break;
      case '{':
        streamingToken.kind = LCURLY;
        break;
      case '}':
        streamingToken.kind = RCURLY;
        break;
      // Do not merge xml_comment_start and xml_pi_start with the
      // lessthan token. Comments and processing instructions are resolved
      // to xml_comment and xml_pi respectively so any look-ahead must be done
      // past these characters.
      case '<':
        // The two-character forms are tried in turn, and a '<' followed by none of them is LT.
        if (currentIndex < inputLength && input.charAt(currentIndex) == '=') {
          // '<='
          currentIndex++;
          streamingToken.kind = LE;
          break;
        }
        if (currentIndex < inputLength && input.charAt(currentIndex) == '<') {
          // '<<'
          currentIndex++;
          streamingToken.kind = PRECEDES;
          break;
        }
        if (currentIndex < inputLength && input.charAt(currentIndex) == '?') {
          // A processing instruction target follows, allow scanner to do the look-ahead
          currentIndex++;
          streamingToken.kind = XML_PI_START;
          break;
        }
        if (currentIndex < inputLength && input.charAt(currentIndex) == '/') {
          // An end-tag follows
          currentIndex++;
          streamingToken.kind = TAG_CLOSE_START;
          break;
        }
        if (currentIndex < inputLength && input.charAt(currentIndex) == '!') {
          // Can be a comment or a CDATA token
          // Allow scanner to do look-ahead
          if (currentIndex + 1 < inputLength && input.charAt(currentIndex + 1) == '-' &&
                  currentIndex + 2 < inputLength && input.charAt(currentIndex + 2) == '-') {
            // A XML comment starts, let the scanner do the look-ahead
            currentIndex += 3;
            streamingToken.kind = XML_COMMENT_START;
            break;
          }
          if (currentIndex + 1 < inputLength && input.charAt(currentIndex + 1) == '[' &&
                  currentIndex + 2 < inputLength && input.charAt(currentIndex + 2) == 'C' &&
                  currentIndex + 3 < inputLength && input.charAt(currentIndex + 3) == 'D' &&
                  currentIndex + 4 < inputLength && input.charAt(currentIndex + 4) == 'A' &&
                  currentIndex + 5 < inputLength && input.charAt(currentIndex + 5) == 'T' &&
                  currentIndex + 6 < inputLength && input.charAt(currentIndex + 6) == 'A' &&
                  currentIndex + 7 < inputLength && input.charAt(currentIndex + 7) == '[') {
            // A CDATA token starts
            currentIndex += 8;
            streamingToken.kind = CDATA_START;
            break;
          }
          // If we get here: trigger error
          currentIndex++;
          // currentIndex was stepped past the '!', so the reported column lies just after it.
          throw new TokenizeException("T0004", getCurrentLineNumber(), getCurrentColumnNumber(), locationURI);
        }
        streamingToken.kind = LT;
        break;
      case '>':
        if (currentIndex < inputLength && input.charAt(currentIndex) == '=') {
          // '>='
          currentIndex++;
          streamingToken.kind = GE;
          break;
        }
        if (currentIndex < inputLength && input.charAt(currentIndex) == '>') {
          // '>>'
          currentIndex++;
          streamingToken.kind = FOLLOWS;
          break;
        }
        streamingToken.kind = GT;
        break;
      case '[':
        streamingToken.kind = LSB;
        break;
      case ']':
        streamingToken.kind = RSB;
        break;
      case '@':
        streamingToken.kind = AT;
        break;
      case '=':
        streamingToken.kind = EQ;
        break;
      case '!':
        if (currentIndex < inputLength && input.charAt(currentIndex) == '=') {
          currentIndex++;
          streamingToken.kind = NEQ;
          break;
        }
        // Trigger error
        throw new TokenizeException("T0003", getCurrentLineNumber(), getCurrentColumnNumber(), locationURI);
      case ',':
        streamingToken.kind = COMMA;
        break;
      case '+':
        streamingToken.kind = PLUS;
        break;
      case '-':
        streamingToken.kind = MINUS;
        break;
      case '?':
        streamingToken.kind = QUESTION;
        break;
      case '|':
        streamingToken.kind = VBAR;
        break;
      case '/':
        if (currentIndex < inputLength && input.charAt(currentIndex) == '/') {
          currentIndex++;
          streamingToken.kind = SLASHSLASH;
        } else if (currentIndex < inputLength && input.charAt(currentIndex) == '>') {
          currentIndex++;
          streamingToken.kind = TAG_OPEN_END;
        } else {
          streamingToken.kind = SLASH;
        }
        break;
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        currentIndex--; // One character back
        tokenizeNumericLiteral();
        break;
      case '*':
        if (currentIndex < inputLength && input.charAt(currentIndex) == ':') {
          currentIndex++;
          if (currentIndex < inputLength) {
            c = input.charAt(currentIndex++);
            // "*:name" becomes ANY_PREFIX with image "*:name". Any other result of tokenizeName,
            // such as QNAME from "*:a:b" or NCNAME_LPAR from "*:f(", falls through to T0012.
            tokenizeName(c);
            if (streamingToken.kind == NCNAME) {
              // let the Parser decide whether this is a NametestQName
              streamingToken.kind = ANY_PREFIX;
              streamingToken.image = '*' + ":" + streamingToken.image;
              break;
            }
          } else {
            // Trigger error
            throw new TokenizeException("T0001", getCurrentLineNumber(), getCurrentColumnNumber() - 1, locationURI,
                    ":");
          }
          throw new TokenizeException("T0012", getCurrentLineNumber(), getCurrentColumnNumber() + 2, locationURI,
                  streamingToken.image);
        } else {
          // Let the Parser decide whether this is STAR, OccuranceIndicator or CompareOperator
          streamingToken.kind = STAR;
        }
        break;
      case '\"':
      case '\'':
        tokenizeStringLiteral(c);
        break;
      default:
        tokenizeName(c);
        break;
      }
    }
    // Return static string for token names (but not for literals)
    if (streamingToken.image == null) {
      // Fixed-form tokens take the shared TokenName string; names and literals keep their scanned
      // image.
      streamingToken.image = TokenName[streamingToken.kind];
    }
    assert (streamingToken.kind != UNKNOWN);
    return streamingToken;
  }

  /**
   * Skip whitespaces as per definition in rule [1] S from the XML 1.0
   * recommendation.
   * <br/>
   * Note - If the ignoreWhitespace property is set to false,
   * no characters or tokens are scanned.
   * @return boolean True if whitespaces were skipped.
   */
  boolean skipWhitespaces() throws TokenizeException {

    // When whitespace is significant nothing is consumed, so false does not mean the next
    // character is non-white.
    if (!ignoreWhitespace) {
      return false;
    }

    boolean skipped = false;
    while (currentIndex < inputLength) {
      char c = input.charAt(currentIndex);
      switch (c) {
      case ' ':
      case '\t':
      case '\r':
        currentIndex++;
        skipped = true;
        break;
      case '\n':
        startNewLine();
        currentIndex++;
        skipped = true;
        break;
      default:
        return skipped;
      }
    }
    return skipped;
  }

  /**
   * Tokenizes all characters up to, but without including, the character sequence present in the argument.
   * If no sequence is found, returns null and currentIndex points after the end of the expression.
   * Otherwise, returns a string consisting of the tokenized characters excluding those in the given sequence.
   * @throws TokenizeException If an invalid character is found.
   */
  String tokenizeUntil(String sequence) throws TokenizeException {
    assert (sequence != null);

    char c;
    int beginImageIx = currentIndex;
    int sequenceLength = sequence.length();
    // The sequence must be non-empty; charAt(0) throws otherwise.
    char sequenceStart = sequence.charAt(0);
    while (currentIndex < inputLength) {
      c = input.charAt(currentIndex++);
      if (c == '\n') {
        startNewLine();
      } else if (c == sequenceStart) {
        // The character is a potential start of the sequence: compare the
        // following characters with the rest of the sequence.
        boolean match = true;
        // subIndex scans ahead without moving currentIndex, so after a mismatch the outer loop
        // resumes just after the candidate start and overlapping matches are still found.
        // Searching "?>" in "a??>" fails at the first '?', matches at the second, and returns
        // "a?".
        int subIndex = currentIndex;
        for (int endIx = 1; endIx < sequenceLength; endIx++) {
          // The expression ends before the sequence is complete
          if (subIndex >= inputLength) {
            match = false;
            break;
          }
          c = input.charAt(subIndex++);
          if (c == '\n') {
            startNewLine();
          } else if (!NameChecker.isValidChar(c)) {
            throw new TokenizeException("T0015", getCurrentLineNumber(),
                                        getCurrentColumnNumber() + (subIndex - currentIndex - 1), locationURI,
                                        Integer.toHexString(c));
          }
          if (c != sequence.charAt(endIx)) {
            match = false;
            break;
          }
        }
        if (match) {
          currentIndex = subIndex;
          // The returned text excludes the sequence, and currentIndex is left just after it.
          return input.substring(beginImageIx, currentIndex - sequenceLength);
        }
      } else if (!NameChecker.isValidChar(c)) {
        throw new TokenizeException("T0015", getCurrentLineNumber(), getCurrentColumnNumber() - 1, locationURI,
                                    Integer.toHexString(c));
      }
    }
    // The sequence was truncated: we already reached the end of the expression
    return null;
  }

  /**
   * Reads the next character.
   * @return The next character, or NOCHAR at the end of the expression.
   */
  char nextChar() {
    char c = NOCHAR;

    if (currentIndex < inputLength) {
      c = input.charAt(currentIndex++);
      if (c == '\n') {
        startNewLine();
      }
    }
    return c;
  }

  /**
   * Tokenize (partial) attribute values as per the rules of the grammar
   * [11] from the XQuery 1.0 W3C recommendation. The token represents either
   * attribute value character content (ATTRIBUTE_CHAR_CONTENT), an attribute
   * closing quote (ATTRIBUTE_VALUE_QUOTE) or an opening curly bracket
   * (LCURLY) inside an attribute value denoting an enclosed expression.
   * 
   * Contents will have resolved references as needed per the rules of the
   * Recommendation and will have been Attribute-Value Normalized according to
   * the rules defined in section 3.3.3 of the XML 1.0 Recommendation.
   * 
   * Value normalization takes place in the image property; the unparsedImage
   * contains the raw substring as it occurs in the input.
   * @param quote Quote character which is expected to close the attribute value.
   * @return Token representing a piece of content from the value of an attribute.
   */
  Token nextAttributeValueToken(char quote) throws TokenizeException {
    // Attribute and element content are only scanned while whitespace is significant.
    assert (!ignoreWhitespace);
    if (streamingToken.kind == EOF) {
      return streamingToken;
    }
    streamingToken.kind = UNKNOWN;
    streamingToken.image = null;
    streamingToken.unparsedImage = null;
    streamingToken.beginLine = getCurrentLineNumber();
    streamingToken.beginColumn = getCurrentColumnNumber();
    while (streamingToken.kind == UNKNOWN) {
      if (currentIndex >= inputLength) {
        streamingToken.kind = EOF;
        break;
      }
      char c = input.charAt(currentIndex++);
      if (c == '{') {
        // "{{" falls through to the content scanner, which keeps a single brace.
        if (currentIndex < inputLength && input.charAt(currentIndex) == '{') {
          // Escaped, will be tokenized as character content
        } else {
          streamingToken.kind = LCURLY;
          break;
        }
      } else if (c == '\'' || c == '\"') {
        if (c == quote) {
          // A doubled closing quote is an escaped quote inside the value, not its end.
          if (!(currentIndex < inputLength && input.charAt(currentIndex) == c)) {
            streamingToken.kind = ATTRIBUTE_VALUE_QUOTE; // End of attribute
            break;
          }
          // Else, escaped quote, tokenize as character content
        }
        // Else, quote of a different kind: insert as character content
      }
      // The loop body runs once: the character is put back so the content scanner consumes it
      // together with any following content.
      currentIndex--; // One character back
      tokenizeAttributeCharContent(quote);
      break;
    }
    if (streamingToken.image == null) {
      // Return static string for token names (but not for literals)
      streamingToken.image = TokenName[streamingToken.kind];
    }
    assert (streamingToken.kind != UNKNOWN);
    return streamingToken;
  }

  /**
   * Tokenize (partial) element character content as per the productions in
   * [ 14 ] DirElemContent from the W3C recommendation referencing to the
   * grammar definitions in the XML 1.0 recommendation of the content of the production [ 43 ] content.
   * Therefore, the only tokens returned are EOF, LCURLY, XML_PI_START, TAG_CLOSE_START,
   * XML_COMMENT_START, CDATA_START, LT and ELEMENT_CHAR_CONTENT.
   */
  Token nextElementContentToken() throws TokenizeException {
    assert (!ignoreWhitespace);

    if (streamingToken.kind == EOF) {
      return streamingToken;
    }
    streamingToken.kind = UNKNOWN;
    streamingToken.image = null;
    streamingToken.unparsedImage = null;
    streamingToken.beginLine = getCurrentLineNumber();
    streamingToken.beginColumn = getCurrentColumnNumber();
    // Tokens other than ELEMENT_CHAR_CONTENT always report false.
    elementCharContentAllWhitespace = false;
    while (streamingToken.kind == UNKNOWN) {
      if (currentIndex >= inputLength) {
        streamingToken.kind = EOF;
        break;
      }
      char c = input.charAt(currentIndex++);
      if (c == '{') {
        // "{{" goes to the content scanner, which drops the second brace.
        if (currentIndex < inputLength && input.charAt(currentIndex) == '{') {
          // Tokenize as character content, scanner takes care of removing
          // the second brace.
        } else {
          streamingToken.kind = LCURLY;
          break;
        }
      } else if (c == '<') {
        if (currentIndex < inputLength && input.charAt(currentIndex) == '?') {
          currentIndex++;
          streamingToken.kind = XML_PI_START;
          break;
        } else if (currentIndex < inputLength && input.charAt(currentIndex) == '/') {
          currentIndex++;
          streamingToken.kind = TAG_CLOSE_START;
          break;
        } else if (currentIndex < inputLength && input.charAt(currentIndex) == '!') {
          // Can be a comment or a CDATA token
          // Allow scanner to do look-ahead
          if (currentIndex + 1 < inputLength && input.charAt(currentIndex + 1) == '-' &&
                  currentIndex + 2 < inputLength && input.charAt(currentIndex + 2) == '-') {
            // A begin of a comment, let scanner take care of the look-ahead
            currentIndex += 3;
            streamingToken.kind = XML_COMMENT_START;
            break;
          }
          if (currentIndex + 1 < inputLength && input.charAt(currentIndex + 1) == '[' &&
                  currentIndex + 2 < inputLength && input.charAt(currentIndex + 2) == 'C' &&
                  currentIndex + 3 < inputLength && input.charAt(currentIndex + 3) == 'D' &&
                  currentIndex + 4 < inputLength && input.charAt(currentIndex + 4) == 'A' &&
                  currentIndex + 5 < inputLength && input.charAt(currentIndex + 5) == 'T' &&
                  currentIndex + 6 < inputLength && input.charAt(currentIndex + 6) == 'A' &&
                  currentIndex + 7 < inputLength && input.charAt(currentIndex + 7) == '[') {
            // A CDATA token starts
            currentIndex += 8;
            streamingToken.kind = CDATA_START;
            break;
          }
          // If we get here: trigger error
          currentIndex++;
          throw new TokenizeException("T0004", getCurrentLineNumber(), getCurrentColumnNumber(), locationURI);
        } else {
          streamingToken.kind = LT;
          break;
        }
      }
      // Put the character back so the content scanner reads it as the first character of the
      // content.
      currentIndex--;
      tokenizeElementCharContent();
      break;
    }
    if (streamingToken.image == null) {
      // Return static string for token names (but not for literals)
      streamingToken.image = TokenName[streamingToken.kind];
    }
    assert (streamingToken.kind != UNKNOWN);
    return streamingToken;
  }

  /**
   * @return int The current line number.
   */
  int getCurrentLineNumber() {
    return currentLineNumber;
  }

  /**
   * Gives the current column number. Thus the first (or leftmost) column
   * is 'column one'.
   * @return int The current column number on scale starting with 1.
   */
  int getCurrentColumnNumber() {
    // At the start of the input lastNewLineIndex is -1, so index 0 gives column 1.
    int ccn = currentIndex - lastNewLineIndex;

    // Keep the column number at least 1
    if (ccn == 0) {
      ccn++;
    }
    return ccn;
  }

  /**
   * Tokenize a portion of a valid attribute value. Includes extensions to
   * recognize the quotes (" and ') as allowed direct attribute-value
   * constructors.
   *
   * Ampersand is resolved if it takes part of a recognizable reference.
   *
   * Normalization is performed according to the rules of the XML 1.0
   * recommendation 3.3.3 (section number [3.3.3]).
   * @param quote char The quote character determining the end of the content if this character is met without a
   * subsequent additional quote characters.
   * @exception TokenizeException In case of malformed input.
   */
  private void tokenizeAttributeCharContent(char quote) throws TokenizeException {
    assert ((quote == '\'') || (quote == '\"'));

    streamingToken.kind = ATTRIBUTE_CHAR_CONTENT;
    streamingToken.image = EmptyString;
    char c;
    // The image holds the normalized content, the unparsedImage the raw
    // input. For this, we need two pointers.
    int beginImageIx = currentIndex;
    int beginUnparsedImageIx = currentIndex;
    loop:
    while (currentIndex < inputLength) {
      c = input.charAt(currentIndex++);
      switch (c) {
      // Tab and line feed leave the switch and reach the normalization below, while a plain space
      // is copied through the default case. "a\tb" becomes "a b".
      case '\t':
        break;
      case '\n':
        startNewLine();
        break;
      case '&':
        streamingToken.image += input.substring(beginImageIx, currentIndex - 1);
        char[] ref = tokenizeRef();
        for (int refIx = 0; refIx < ref.length; refIx++) { streamingToken.image += ref[refIx]; }
        beginImageIx = currentIndex;
        continue;
      case '\r':
        streamingToken.image += input.substring(beginImageIx, currentIndex - 1);
        // A CR or a CR LF pair becomes one space: "a\r\nb" becomes "a b". Element content and
        // string literals use a line feed instead.
        streamingToken.image += tokenizeEndOfLine(c, NORMALIZED_WS);
        beginImageIx = currentIndex;
        continue;
      case '\'':
      case '\"':
        if (c == quote) {
          // If next character (if any) is the quote, it is escaped
          if (currentIndex < inputLength && input.charAt(currentIndex) == c) {
            // The image takes the text up to and including the first quote, and the second is
            // skipped. With quote '"', the raw content a""b yields a"b.
            streamingToken.image += input.substring(beginImageIx, currentIndex);
            currentIndex++;
            beginImageIx = currentIndex;
          } else {
            currentIndex--; // Undo read of quote character
            break loop;
          }
        }
        continue;
      case '}':
        // If next character (if any) is an RCURLY, it is escaped
        if (currentIndex < inputLength && input.charAt(currentIndex) == c) {
          streamingToken.image += input.substring(beginImageIx, currentIndex);
          currentIndex++;
          beginImageIx = currentIndex;
        } else {
          // A single '}' is an error (T0006), while "}}" stands for one '}'.
          throw new TokenizeException("T0006", getCurrentLineNumber(), getCurrentColumnNumber(), locationURI);
        }
        continue;
      case '{':
        // If next character (if any) is an LCURLY, it is escaped
        if (currentIndex < inputLength && input.charAt(currentIndex) == c) {
          streamingToken.image += input.substring(beginImageIx, currentIndex);
          currentIndex++;
          beginImageIx = currentIndex;
        } else {
          // A single '{' ends the content and is left in place, so the next
          // nextAttributeValueToken call returns LCURLY.
          currentIndex--;
          break loop;
        }
        continue;
      case '<':
        // Not allowed in attribute content
        throw new TokenizeException("T0014", getCurrentLineNumber(), getCurrentColumnNumber() - 1, locationURI,
                                    Character.toString(c));
      default:
        // Test against [2] of the XML 1.0 recommendation.
        if (!NameChecker.isValidChar(c)) {
          throw new TokenizeException("T0015", getCurrentLineNumber(), getCurrentColumnNumber() - 1, locationURI,
                                      Integer.toHexString(c));
        }
        continue;
      }
      // Replace the whitespace character by a single space as per section 3.3.3 of the recommendation.
      streamingToken.image += input.substring(beginImageIx, currentIndex - 1);
      streamingToken.image += NORMALIZED_WS;
      beginImageIx = currentIndex;
    }
    // If nothing has been done, return ref to input
    // else tokenize
    if (streamingToken.image == EmptyString) {
      streamingToken.image = input.substring(beginImageIx, currentIndex);
    } else {
      streamingToken.image += input.substring(beginImageIx, currentIndex);
    }
    // The raw text is kept for error display even when the image was normalized.
    streamingToken.unparsedImage = input.substring(beginUnparsedImageIx, currentIndex);
  }

  /**
   * Tokenize a portion of valid element character content. This method
   * does not handle strings that start with '<![CDATA['
   * by itself, leading to lesser complex tokenization on the surface at the
   * cost of a two-phase pass.
   *
   * Ampersand is resolved if it takes part of a recognizable reference.
   * @exception TokenizeException In case of malformed input.
   */
  private void tokenizeElementCharContent() throws TokenizeException {
    streamingToken.kind = ELEMENT_CHAR_CONTENT;
    streamingToken.image = EmptyString;
    char c;
    // The image holds the normalized content, the unparsedImage the raw
    // input. For this, we need two pointers.
    int beginImageIx = currentIndex;
    int beginUnparsedImageIx = currentIndex;
    // The flag starts true and survives only tabs, spaces and line ends. A reference clears it
    // even when it resolves to whitespace, and a lone '}' throws before the flag matters.
    elementCharContentAllWhitespace = true;
    // Scan input linearly, escaping characters if needed
    while (currentIndex < inputLength) {
      c = input.charAt(currentIndex++);
      switch (c) {
      case '\t':
      case ' ':
        continue;
      case '\n':
        startNewLine();
        continue;
      case '\r':
        streamingToken.image += input.substring(beginImageIx, currentIndex - 1);
        // Here a CR or a CR LF pair becomes a single line feed, unlike attribute content, where it
        // becomes a space.
        streamingToken.image += tokenizeEndOfLine(c);
        beginImageIx = currentIndex;
        continue;
      case '&':
        elementCharContentAllWhitespace = false;
        streamingToken.image += input.substring(beginImageIx, currentIndex - 1);
        char[] ref = tokenizeRef();
        for (int refIx = 0; refIx < ref.length; refIx++) { streamingToken.image += ref[refIx]; }
        beginImageIx = currentIndex;
        continue;
      case '<':
        // Probably end-of-content, return the character content. The next
        // nextElementContentToken() call will take care of it when returning
        // the next token.
        currentIndex--;
        break;
      case '}':
        // If next character (if any) is an RCURLY, it is escaped
        if (currentIndex < inputLength && input.charAt(currentIndex) == c) {
          elementCharContentAllWhitespace = false;
          streamingToken.image += input.substring(beginImageIx, currentIndex);
          currentIndex++;
          beginImageIx = currentIndex;
        } else {
          throw new TokenizeException("T0006", getCurrentLineNumber(), getCurrentColumnNumber(), locationURI);
        }
        continue;
      case '{':
        // If next character (if any) is an LCURLY, it is escaped
        if (currentIndex < inputLength && input.charAt(currentIndex) == c) {
          elementCharContentAllWhitespace = false;
          streamingToken.image += input.substring(beginImageIx, currentIndex);
          currentIndex++;
          beginImageIx = currentIndex;
        } else {
          currentIndex--; // Undo read of curly-bracket
          break;
        }
        continue;
      default:
        elementCharContentAllWhitespace = false;
        // Test against [2] of the XML 1.0 recommendation.
        if (!Tokenizer.isValidChar(c)) {
          throw new TokenizeException("T0015", getCurrentLineNumber(), getCurrentColumnNumber() - 1, locationURI,
                                      Integer.toHexString(c));
        }
        continue;
      }
      // Reached only from the '<' and lone '{' cases, which put their character back; every other
      // case continues the loop.
      break;
    }
    // If nothing has been done, return ref to input
    // else tokenize
    if (streamingToken.image == EmptyString) {
      streamingToken.image = input.substring(beginImageIx, currentIndex);
    } else {
      streamingToken.image += input.substring(beginImageIx, currentIndex);
    }
    streamingToken.unparsedImage = input.substring(beginUnparsedImageIx, currentIndex);
  }

  /**
   * Returns true if the ELEMENT_CHAR_CONTENT token returned by the last nextElementContentToken() consisted
   * solely of whitespace characters.
   * Returns false in case the ELEMENT_CHAR_CONTENT token contained references to characters,
   * even if all of these referenced characters are whitespace characters.  
   * @return see above
   */
  boolean wasElementCharContentAllWhitespace() {
    return elementCharContentAllWhitespace;
  }

  /**
   * Tokenizes ignorable content: whitespace and comment blocks. No
   * tokens are pushed on the token stack for both cases.
   * @exception XQueryException Thrown in case of a lexical exception.
   */
  private void tokenizeIgnorableContent() throws XQueryException {
    if (!ignoreWhitespace) {
      return;
    }

    skipWhitespaces(); // Increments currentIndex if there was whitespace
    // Whitespace and comments may alternate, as in "  (: a :) (: b :)  x"; each comment is
    // followed by another whitespace skip.
    while (currentIndex < inputLength && input.charAt(currentIndex) == '(' &&
           currentIndex + 1 < inputLength && input.charAt(currentIndex + 1) == ':') {
      currentIndex += 2;
      tokenizeExpressionComment();
      skipWhitespaces();
    }
  }

  /**
   * Tokenize within an XQuery 1.0 expression comment. Nested
   * comments are allowed by the XQuery 1.0 recommendation so scanning
   * logic takes care of these cases.
   * @exception TokenizeException Thrown in case of a lexical exception, like
   * an unexpected EOF.
   */
  private void tokenizeExpressionComment() throws TokenizeException {
    assert (input.charAt(currentIndex - 2) == '(' &&
            input.charAt(currentIndex - 1) == ':');

    char c;
    int nestingDepth = 1;
    // Nesting is counted: in "(: a (: b :) c :)" the depth goes 1, 2, 1, 0. A '(' or ':' that does
    // not pair up is plain comment text.
    while (nestingDepth > 0) {
      if (currentIndex < inputLength) {
        c = input.charAt(currentIndex++);
        switch (c) {
        case '\n':
          startNewLine();
          break;
        case '(':
          if (currentIndex < inputLength && input.charAt(currentIndex) == ':') {
            currentIndex++;
            nestingDepth++;
          }
          break;
        case ':':
          if (currentIndex < inputLength && input.charAt(currentIndex) == ')') {
            currentIndex++;
            nestingDepth--;
          }
          break;
        }
        continue;
      }
      // Hit EOF
      streamingToken.kind = EOF;
      break;
    }
    // The kind was set to EOF before this throw, so streaming calls made after a caught T0008
    // return EOF without rescanning.
    if (nestingDepth > 0) {
      throw new TokenizeException("T0008", getCurrentLineNumber(), getCurrentColumnNumber(), locationURI);
    }
  }

  /**
   * Tokenize within an XQuery 1.0 string literal. The XQuery 1.0 recommendation
   * supports string delimiters using the ' character or the "
   * character. Two quotation marks in the string literal yield
   * a token containing one such character.
   *
   * The XQuery 1.0 recommendation allows references to be resolved in
   * string literals, the tokenizer takes care of that as well.
   * @param quote The token used to end the string literal.
   * @exception TokenizeException Thrown in case of a lexical exception.
   */
  private void tokenizeStringLiteral(char quote) throws TokenizeException {
    assert ((quote == '\'') || (quote == '\"'));

    streamingToken.kind = STRING_LITERAL;
    streamingToken.image = EmptyString;
    char c;
    int startingQuoteLineNumber = getCurrentLineNumber();
    // The opening quote has already been consumed, hence the minus one. T0007 reports this
    // position when the closing quote is never found.
    int startingQuoteColumnNumber = getCurrentColumnNumber() - 1;
    // The image holds the resolved content, the unparsedImage the raw
    // input including the quotes. For this, we need two pointers.
    int beginImageIx = currentIndex;
    // unparsedImage starts at the opening quote, so it holds both quotes.
    int beginUnparsedImageIx = currentIndex - 1;
    while (currentIndex < inputLength) {
      c = input.charAt(currentIndex++);
      if (c == '\r') {
        streamingToken.image += input.substring(beginImageIx, currentIndex - 1);
        // A CR or a CR LF pair becomes one line feed in the image.
        streamingToken.image += tokenizeEndOfLine(c);
        beginImageIx = currentIndex;
        continue;
      }
      if (c == '\n') {
        startNewLine();
        continue;
      }
      if (c == '&') {
        streamingToken.image += input.substring(beginImageIx, currentIndex - 1);
        char[] ref = tokenizeRef();
        for (int refIx = 0; refIx < ref.length; refIx++) { streamingToken.image += ref[refIx]; }
        beginImageIx = currentIndex;
        continue;
      }
      if (c == quote) {
        if (currentIndex < inputLength && input.charAt(currentIndex) == c) {
          // A doubled quote stands for one: 'it''s' yields it's.
          streamingToken.image += input.substring(beginImageIx, currentIndex);
          currentIndex++;
          beginImageIx = currentIndex;
          continue;
        }
        if (streamingToken.image == EmptyString) {
          streamingToken.image = input.substring(beginImageIx, currentIndex - 1);
        } else {
          streamingToken.image += input.substring(beginImageIx, currentIndex - 1);
        }
        streamingToken.unparsedImage = input.substring(beginUnparsedImageIx, currentIndex);
        return;
      }
      // Test for valid XML 1.0 character
      if (!Tokenizer.isValidChar(c)) {
        throw new TokenizeException("T0015", getCurrentLineNumber(), getCurrentColumnNumber() - 1, locationURI,
                                    Integer.toHexString(c));
      }
    }
    throw new TokenizeException("T0007", getCurrentLineNumber(), getCurrentColumnNumber(), locationURI,
                                                       new String[] { Integer.toString(startingQuoteLineNumber),
                                                                      Integer.toString(startingQuoteColumnNumber)});
  }

  /**
   * Tokenize text representing a numeric literal.
   * Accept full production including Exp* expansion to Digits,
   * resolve to an appropriate type based thereupon.
   * As per rule [112] DecimalLiteral, integer numbers must match the signature
   * ( DecimalLiteral | DecimalLiteral "." | "." Digits )
   *
   * As per rule [114] DoubleLiteral, a numeric token must match the signature
   * ( DecimalLiteral | DecimalLiteral "." | "." Digits ) Exp
   * @exception XQueryException Thrown in case of a lexical exception.
   */
  private void tokenizeNumericLiteral() throws XQueryException {
    streamingToken.kind = INTEGER_LITERAL;
    char c;
    // The default stays a space when the input ends inside the literal, so a literal at the very
    // end passes the trailing-character check. "1e" and "1e+" still fail because no exponent digit
    // was seen.
    char afterChar = ' '; // Character that ended the literal, a space if the expression ended
    int beginImageIx = currentIndex;
    boolean encounteredDot = false;
    boolean encounteredExp = false;
    boolean encounteredSign = false;
    boolean encounteredDigitsAfterExp = false;
    loop:
    while (currentIndex < inputLength) {
      c = input.charAt(currentIndex++);
      switch (c) {
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        // Digits also set encounteredSign, so a sign is only taken immediately after E/e. In "1-2"
        // the '-' ends the literal "1" and becomes a separate MINUS token.
        if (encounteredExp) {
          encounteredDigitsAfterExp = true;
        }
        // Consume consecutive digits
        encounteredSign = true;
        break;
      case '.':
        // A second dot, or a dot after the exponent, ends the literal. "1.2.3" yields "1.2", and
        // the next scan starts at ".3".
        if (!encounteredDot && !encounteredExp) {
          streamingToken.kind = DECIMAL_LITERAL;
          encounteredDot = true;
        } else {
          currentIndex--; // Undo read anomalous character
          afterChar = c;
          break loop;
        }
        break;
      case '-':
      case '+':
        if (!encounteredSign && encounteredExp) {
          encounteredSign = true;
          continue;
        }
        currentIndex--; // Undo read anomalous character
        afterChar = c;
        break loop;
      case 'E':
      case 'e':
        if (!encounteredExp) {
          streamingToken.kind = DOUBLE_LITERAL;
          encounteredExp = true;
          // Clearing encounteredSign opens one sign slot directly after the exponent marker.
          // "1e+5" is accepted, while in "1e5+2" the digits have closed the slot again and the
          // literal ends before '+'.
          encounteredSign = false; // If not consumed, results in anomalous character error.
          encounteredDigitsAfterExp = false;
        } else {
          currentIndex--; // Undo read anomalous character
          afterChar = c;
          break loop;
        }
        break;
      default:
        currentIndex--; // Undo read anomalous character 
        afterChar = c;
        break loop;
      }
    }
    // A lower-case letter or non-ASCII character directly after the literal,
    // or an exponent without digits, is an error.
    if (('a' <= afterChar && afterChar <= 'z') || afterChar > 0x7f || (encounteredExp && !encounteredDigitsAfterExp)) {
      throw new TokenizeException("T0017", getCurrentLineNumber(), getCurrentColumnNumber(), locationURI,
                                  Integer.toHexString(afterChar));
    } else {
      // The image never contains a leading sign, because a preceding '-' or '+' is scanned as its
      // own token.
      streamingToken.image = input.substring(beginImageIx, currentIndex);
    }
  }

  /**
   * Tokenizes an NCName, QName, wildcard name test or axis name starting
   * with the given character.
   */
  private void tokenizeName(char c) throws XQueryException {
    // c now should match the rule [5] of the Names and Tokens rules
    // of the XML 1.0 recommendation.
    if (!NameChecker.isNCNameStartChar(c)) {
      throw new TokenizeException("T0001", getCurrentLineNumber(), getCurrentColumnNumber() - 1, locationURI,
                                  Character.toString(c));
    }
    streamingToken.kind = NCNAME;
    int beginImageIx = currentIndex - 1;
    while (currentIndex < inputLength) {
      c = input.charAt(currentIndex);
      // Look out for: [122] NCName ":" "*"
      if (c == ':' && currentIndex + 1 < inputLength && streamingToken.kind == NCNAME) {
        char cc = input.charAt(currentIndex + 1);
        // If the colon is followed by none of a name start, '*' or ':', it is not consumed and the
        // name ends before it.
        if (NameChecker.isNCNameStartChar(cc)) {
          streamingToken.kind = QNAME;
          // Consume the colon of the prefixed name
          currentIndex++;
          continue;
        }
        // [122] NCName ":" "*"
        if (cc == '*') {
          // "p:*" becomes ANY_LOCAL_PART with image "p:*".
          currentIndex = currentIndex + 2;
          streamingToken.image = input.substring(beginImageIx, currentIndex);
          streamingToken.kind = ANY_LOCAL_PART;
          return; // Bypass remainder
        }
        // [14] AxisSpecifier ::= AxisName "::"
        if (cc == ':') {
          // "child::x" becomes AXIS with image "child", and currentIndex is left at 'x'. This
          // branch and the one above return before the keyword lookup, so their images are never
          // the shared keyword constants.
          streamingToken.image = input.substring(beginImageIx, currentIndex);
          // Skip axis name and two colon chars
          currentIndex = currentIndex + 2;
          streamingToken.kind = AXIS;
          return; // Bypass remainder
        }
      }
      if (NameChecker.isNCNameChar(c)) {
        currentIndex++;
      } else {
        break;
      }
    }
    assert (streamingToken.kind == NCNAME || streamingToken.kind == QNAME );
    streamingToken.image = input.substring(beginImageIx, currentIndex);
    // Lookahead skipping whitespace and comments: a left parenthesis following
    // the name yields an NCNAME_LPAR or QNAME_LPAR token.
    if (ignoreWhitespace) {
      // This lookahead consumes whitespace and comments even when no '(' follows. That is harmless
      // only because such content is ignorable in this mode.
      loop:
      while (currentIndex < inputLength) {
        c = input.charAt(currentIndex);
        switch (c) {
        case ' ':
        case '\t':
        case '\r':
          currentIndex++;
          break;
        case '\n':
          startNewLine();
          currentIndex++;
          break;
        case '(':
          if (currentIndex + 1 < inputLength && input.charAt(currentIndex + 1) == ':') {
            currentIndex += 2;
            tokenizeExpressionComment();
            // The comment scanner leaves currentIndex just after ":)". This decrement cancels the
            // increment at the end of the case, so "f (: c :) (" still reaches the '('.
            currentIndex--;
          } else if (currentIndex + 1 < inputLength && input.charAt(currentIndex + 1) == '#') {
            break loop;
          } else {
            currentIndex++;
            // The '(' is consumed but not added to the image; getErrorImage appends it back for
            // display.
            streamingToken.kind = (streamingToken.kind == NCNAME ? NCNAME_LPAR : QNAME_LPAR);
            break loop;
          }
          currentIndex++;
          break;
        default:
          break loop;
        }
      }
    }
    if (streamingToken.kind == NCNAME || streamingToken.kind == NCNAME_LPAR) {
      // Use the shared keyword constant as image
      String kw = (String)Keywords.get(streamingToken.image);
      if (kw != null) {
        streamingToken.image = kw;
      }
    }
  }

  /**
   * Tries to parse the next characters as a valid reference and returns
   * the characters of the resolved reference. The pattern
   * for references is allowed to be any of the pre-defined named character
   * references or a numeric references per the rules defined in production
   * [66] of the XML 1.0 recommendation.
   * @exception TokenizeException In case of malformed input.
   */
  private char[] tokenizeRef() throws TokenizeException {
    int beginIx = currentIndex - 1;

    assert (input.charAt(beginIx) == '&');
    // endIx is the first ';' anywhere after the '&', not necessarily the end of a well-formed
    // reference. Because one exists at or after currentIndex, the charAt(currentIndex) below stays
    // in bounds. Named references do not advance by endIx; it only bounds the numeric digits and
    // the error image. For example, "&lt x;" is reported as "&lt x;".
    int endIx = input.indexOf(';', beginIx);
    if (endIx == -1) {
      throw new TokenizeException("T0013", getCurrentLineNumber(), getCurrentColumnNumber(), locationURI);
    }
    Throwable cause = null;
    String xqError = null;
    char[] ref = null;
    char c = input.charAt(currentIndex);
    switch (c) {
    case '#': // Character Reference (hex or dec)
      // Only a lowercase 'x' selects hexadecimal. "&#x41;" gives radix 16 and digits "41"; "&#65;"
      // gives radix 10 and digits "65".
      int radix = 10;
      if ((currentIndex + 1 < inputLength) &&
          input.charAt(currentIndex + 1) == 'x') {
        radix = 16; // hex
        currentIndex += 2;
      } else {
        currentIndex++;
      }
      String digits = input.substring(currentIndex, endIx);
      try {
        // Integer.parseInt throws NumberFormatException for empty text, for characters outside the
        // radix and for values beyond int range. That class extends IllegalArgumentException, so
        // its catch must stay first; the later IllegalArgumentException catch is left for a
        // rejection from toChars.
        int codePoint = Integer.parseInt(digits, radix);
        if (Tokenizer.isValidChar(codePoint)) {
          ref = toChars(codePoint);
        } else {
          xqError = "err:XQST0090";
        }
      } catch (NumberFormatException e) {
        // XQST0090 only applies if the code-reference string
        // matches the BNF production Digits, otherwise this is a
        // well-formedness violation without an xqError code.
        boolean malformed = false;
        // The digits count as malformed when empty, as in "&#;", or when any character falls
        // outside the radix. Only well-formed digits naming a rejected code point get
        // err:XQST0090; malformed digits raise T0002 without an xqError code.
        if (digits == null || digits.length() == 0) {
          malformed = true;
        } else {
          int len = digits.length();
          for (int ix = 0; ix < len; ix++) {
            c = digits.charAt(ix);
            // Test for class digit
            if ((c < '0' || c > '9') &&
                (radix != 16 || ((c < 'a' || c > 'f') && (c < 'A' || c > 'F')))) {
              malformed = true;
              break;
            }
          }
        }
        if (!malformed) {
          xqError = "err:XQST0090";
        }
        cause = e;
      } catch (IllegalArgumentException e) {
        // XQST0090 only applies if the code-reference string
        // matches the BNF production Digits, otherwise this is a
        // well-formedness violation without an xqError code.
        boolean malformed = false;
        if ((digits == null) || (digits.length() == 0)) {
          malformed = true;
        } else {
          int len = digits.length();
          for (int ix = 0; ix < len; ix++) {
            c = digits.charAt(ix);
            // Test for class digit
            if ((c < '0' || c > '9') &&
                (radix != 16 || ((c < 'a' || c > 'f') && (c < 'A' || c > 'F')))) {
              malformed = true;
              break;
            }
          }
        }
        if (!malformed) {
          xqError = "err:XQST0090";
        }
        cause = e;
      }
      currentIndex = endIx + 1;
      break;
    case 'l':
      if (((currentIndex + 1 < inputLength) && (input.charAt(currentIndex + 1) == 't')) &&
          ((currentIndex + 2 < inputLength) && (input.charAt(currentIndex + 2) == ';'))) {
        currentIndex += 3;
        ref = CharRefLt;
      }
      break;
    case 'g':
      if (((currentIndex + 1 < inputLength) && (input.charAt(currentIndex + 1) == 't')) &&
          ((currentIndex + 2 < inputLength) && (input.charAt(currentIndex + 2) == ';'))) {
        currentIndex += 3;
        ref = CharRefGt;
      }
      break;
    case 'a':
      if (((currentIndex + 1 < inputLength) && (input.charAt(currentIndex + 1) == 'm')) &&
          ((currentIndex + 2 < inputLength) && (input.charAt(currentIndex + 2) == 'p')) &&
          ((currentIndex + 3 < inputLength) && (input.charAt(currentIndex + 3) == ';'))) {
        currentIndex += 4;
        ref = CharRefAmp;
      } else if (((currentIndex + 1 < inputLength) && (input.charAt(currentIndex + 1) == 'p')) &&
                 ((currentIndex + 2 < inputLength) && (input.charAt(currentIndex + 2) == 'o')) &&
                 ((currentIndex + 3 < inputLength) && (input.charAt(currentIndex + 3) == 's')) &&
                 ((currentIndex + 4 < inputLength) && (input.charAt(currentIndex + 4) == ';'))) {
        currentIndex += 5;
        ref = CharRefApos;
      }
      break;
    case 'q':
      if (((currentIndex + 1 < inputLength) && (input.charAt(currentIndex + 1) == 'u')) &&
          ((currentIndex + 2 < inputLength) && (input.charAt(currentIndex + 2) == 'o')) &&
          ((currentIndex + 3 < inputLength) && (input.charAt(currentIndex + 3) == 't')) &&
          ((currentIndex + 4 < inputLength) && (input.charAt(currentIndex + 4) == ';'))) {
        currentIndex += 5;
        ref = CharRefQuot;
      }
      break;
    default:
      break;
    }
    // Every accepted form leaves currentIndex just past its ';'. The named forms add their exact
    // length, and the numeric form jumps to endIx + 1.
    if ((ref != null) && (input.charAt(currentIndex - 1) == ';')) {
      return ref;
    }
    // Unknown or malformed reference
    String image = input.substring(beginIx, endIx + 1);
    throw new TokenizeException("T0002", getCurrentLineNumber(), getCurrentColumnNumber(), locationURI, image, cause,
                                                       xqError);
  }

  /**
   * Process the End-Of-Line Handling of carriage-returns the same way
   * as an XML parser does. Thusly normalize by replacing all occurrences
   * of two characters, CRLF, or any single occurrence of the carriage
   * returns, CR, with a &#xA; character.
   * @return char The replaced character.
   * @exception TokenizeException In case of malformed input.
   */
  private char tokenizeEndOfLine(char c) throws TokenizeException {
    return tokenizeEndOfLine(c, '\n');
  }

  /**
   * Process the End-Of-Line handling of carriage-returns the same way
   * as an XML parser does. Thusly normalize by replacing all occurrences
   * of two characters, CRLF, or any single occurrence of the carriage
   * returns, CR, with the given character.
   * @return char The replaced character.  Always the same character as specified in the arguments.
   * @exception TokenizeException In case of malformed input.
   */
  private char tokenizeEndOfLine(char c, char returnChar) throws TokenizeException {
    assert ((c == '\r') || (c == '\n'));

    if (c == '\r') {
      // A CR LF pair counts as a single end of line
      if (currentIndex < inputLength && input.charAt(currentIndex) == '\n') {
        currentIndex++;
      }
    }
    // A CR LF pair is counted as one line.
    startNewLine();
    return returnChar;
  }

  /**
   * Helper method, increment the linecount and update the column indices.
   */
  private void startNewLine() {
    currentLineNumber++;
    // Columns are computed as currentIndex - lastNewLineIndex, so the mark must end up on the
    // newline's own index. With a newline at index 5, a call made while currentIndex is still 5
    // makes index 6 column 1. The content scanners run with whitespace significant and call this
    // after stepping to 6; the decrement below brings the mark back to 5.
    lastNewLineIndex = currentIndex;
    // If whitespace is not ignored, the column count starts one character earlier
    if (!ignoreWhitespace) {
      lastNewLineIndex--;
    }
  }

  /**
   * Converts the specified character (Unicode code point) to its UTF-16
   * representation. If the specified code point is a BMP 
   * (Basic Multilingual Plane or Plane 0) value, the resulting array has
   * the same value as <code>codePoint</code>. If the specified code
   * point is a supplementary code point, the resulting 
   * array has the corresponding surrogate pair.
   *
   * @param  codePoint a Unicode code point
   * @return a 1-element array if the specified character is a BMP code
   *         point, or a 2-element array if the specified character is a
   *         supplementary Unicode code point.
   * @exception IllegalArgumentException if the specified
   * <tt>codePoint</tt> is not a valid Unicode code point.
   */
  private static char[] toChars(int codePoint) {
    if (codePoint < 0 || codePoint > Tokenizer.MAX_CODE_POINT) {
      // Negative values and values above 0x10FFFF are rejected here, which the caller's
      // IllegalArgumentException handler receives.
      throw new IllegalArgumentException();
    }
    if (codePoint < Tokenizer.MIN_SUPPLEMENTARY_CODE_POINT) {
      // Below 0x10000 the code point fits in a single UTF-16 unit.
      return new char[] { (char) codePoint };
    }
    char[] result = new char[2];
    toSurrogates(codePoint, result, 0);
    return result;
  }

  /**
   * <p/>Stores the surrogate pair of the specified supplementary code point
   * in a <tt>char</tt> array.
   * @param codePoint a supplementary Unicode code point
   * @param dst an array of <tt>char</tt> in which the
   * <code>codePoint</code>'s UTF-16 value is stored.
   * @param index the start index into the <tt>dst</tt>
   * array where the converted value is stored.
   */
  private static void toSurrogates(int codePoint, char[] dst, int index) {
    // We write elements "backwards" to guarantee all-or-nothing
    int offset = codePoint - Tokenizer.MIN_SUPPLEMENTARY_CODE_POINT;
    // Worked example for code point 0x1F600: offset is 0xF600, the low unit is 0xDC00 + (0xF600 &
    // 0x3FF) = 0xDE00 and the high unit is 0xD800 + (0xF600 >>> 10) = 0xD83D. Up to MAX_CODE_POINT
    // the offset is at most 0xFFFFF, so the high part never exceeds ten bits.
    dst[index + 1] = (char)((offset & 0x3ff) + Tokenizer.MIN_LOW_SURROGATE);
    dst[index]     = (char)((offset >>> 10) + Tokenizer.MIN_HIGH_SURROGATE);
  }

  // Names of token kinds, in same order as the listed constants
  static final String[] TokenKindName = {
    "UNKNOWN", "EOF", "S", "STRING_LITERAL", "INTEGER_LITERAL", "DECIMAL_LITERAL", "DOUBLE_LITERAL", 
    "NCNAME", "QNAME", "COLONCOLON", "SEMICOLON", "DOLLAR", "DOT", "DOTDOT", "LPAR", "RPAR", "LCURLY", "RCURLY", 
    "LT", "GT", "LE", "GE", "PRECEDES", "FOLLOWS", "LSB", "RSB", 
    "EQ", "NEQ", "XML_COMMENT_START", "XML_PI_START", "CDATA_START", "TAG_OPEN_END", "TAG_CLOSE_START", 
    "SLASH", "SLASHSLASH", "ATTRIBUTE_VALUE_QUOTE", "ATTRIBUTE_CHAR_CONTENT", "ELEMENT_CHAR_CONTENT", "AT", 
    "NCNAME_LPAR", "QNAME_LPAR", "AXIS", "ANY_LOCAL_PART", "ANY_PREFIX", 
    "STAR", "COMMA","VBAR", "PLUS", "MINUS", "QUESTION", "ASSIGN", "PRAGMA_START"
  };

  // Textual representations of tokens (fixed if no value specified), in same order as the tokenKinds
  static final String[] TokenName = {
    "<unknown token>", "<end of expression>", "<whitespace>", "<string literal>", 
    "<integer literal>", "<decimal literal>", "<double literal>", "<NCName>", "<QName>", "::", ";", "$", ".", "..",
    "(", ")", "{", "}", "<", ">", "<=", ">=", "<<", ">>", "[", "]", "=", "!=", "<!--", "<?", "<![CDATA[", "/>", "</", "/", "//", 
    "<quote>", "<attribute char content>", "<element char content>", "@", 
    "<NCName>(", "<QName>(", "<axis>::", "<NCName>:*", "*:<NCName>", "*", ",", "|", "+", "-", "?", ":=", "(#"
  };

  /**
   * Definition of class Token as described by the XQuery grammar.
   */
  static class Token {
    /** Constant indicating the kind of token **/
    public int kind;

    /**
     * The string image of the token.
     */
    public String image;
    /**
     * The raw text of the token in the query source, or null if it was
     * not recorded.
     */
    public String unparsedImage;

    /** The line number of the first character of this Token. */
    public int beginLine;
    /** The column number of the first character of this Token. */
    public int beginColumn;

    /**
     * Constructs a new token of kind UNKNOWN.
     */
    public Token() {
      kind = Tokenizer.UNKNOWN;
      // The image is the shared TokenName string for the kind.
      image = Tokenizer.TokenName[kind];
      beginLine = -1;
      beginColumn = -1;
    }

    /**
     * Copy constructor: copy only the attributes required by the parser.
     * @param t Token to copy from, maybe not null.
     */
    public Token(Token t) {
      assert (t != null);

      // unparsedImage is not copied, so getErrorImage on a copy falls back to the image.
      kind = t.kind;
      image = t.image;
      beginLine = t.beginLine;
      beginColumn = t.beginColumn;
    }

    /**
     * Is this a token whose state will be invariant when the
     * tokenizer moves forward?
     * @return True if image reference and beginLine/beginColumn
     * are invariant when the tokenizer moves forward.
     */
    public boolean isNonVolatile() {
      return true;
    }

    /**
     * @return The opposite of isNonVolatile().
     * @see #isNonVolatile()
     */
    public boolean isVolatile() {
      return false;
    }

    /**
     * @return Either this token, if it is non-volatile, or
     * a stable copy of this token.
     */
    public Token nonVolatile() {
      return this;
    }

    /**
     * Get the text as it occurs in the query source for display in error messages.
     * Uses the raw text where it was recorded, otherwise the image.
     */
    public String getErrorImage() {
      switch (kind) {
      case Tokenizer.NCNAME_LPAR:
      case Tokenizer.QNAME_LPAR:
        // Name images never contain the '(', so it is appended for display.
        return image + '(';
      default:
        return unparsedImage == null ? image : unparsedImage;
      }
    }

    /**
     * Describes the kind, image and position of the token.
     *
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
      // kind must be a valid index into TokenKindName.
      return "Token " + Tokenizer.TokenKindName[kind] + 
              " with image \"" + image + "\" at line " + beginLine + ", column " + beginColumn + ".";
    }

  }

  /**
   * A Token variant that can be reused to reduce overhead
   * during (distant) forward movement of the tokenizer.
   * Note that image reference and beginLine/beginColumn
   * are volatile if the tokenizer moves forward.
   * All fields obviously are volatile if the tokenizer moves backward.
   */
  static class VolatileToken extends Tokenizer.Token {
    /**
     * Is this a token whose state will be invariant when the
     * tokenizer moves forward?
     * @return True if image reference and beginLine/beginColumn
     * are invariant when the tokenizer moves forward.
     * @see Tokenizer.Token#isVolatile()
     */
    @Override
    public boolean isNonVolatile() {
      return false;
    }

    /**
     * @return True if and only if isNonVolatile is false.
     * @see #isNonVolatile()
     */
    @Override
    public boolean isVolatile() {
      return true;
    }

    /**
     * @return Either this token, if it is non-volatile, or
     * a stable copy of this token.
     */
    @Override
    public Tokenizer.Token nonVolatile() {
      // The copy no longer changes when the tokenizer reuses the streaming token, but it loses
      // unparsedImage.
      return new Token(this);
    }
  }

  // -------- Section of constants for Tokenizer only
  /**
   * Keywords in XQuery are case sensitive, thus, the keywords
   * are defined as constants. The image of a token is a constant,
   * allowing its own implementation of String.equals() to pick up
   * simple pointer comparisons.
   */
  static final String After = "after";
  static final String And = "and";
  static final String As = "as";
  static final String Ascending = "ascending";
  static final String At = "at";
  static final String Attribute = "attribute";
  static final String BaseUri = "base-uri";
  static final String Before = "before";
  static final String BoundarySpace = "boundary-space";
  static final String By = "by";
  static final String Case = "case";
  static final String Cast = "cast";
  static final String Castable = "castable";
  static final String Collation = "collation";
  static final String Comment = "comment";
  static final String Construction = "construction";
  static final String Context = "context";
  static final String Copy = "copy";
  static final String CopyNamespaces = "copy-namespaces";
  static final String Declare = "declare";
  static final String Default = "default";
  static final String Delete = "delete";
  static final String Descending = "descending";
  static final String Div = "div";
  static final String Document = "document";
  static final String DocumentNode = "document-node";
  static final String Element = "element";
  static final String Else = "else";
  static final String Empty = "empty";
  static final String EmptySequence = "empty-sequence";
  static final String Encoding = "encoding";
  static final String End = "end";
  static final String Eq = "eq";
  static final String Every = "every";
  static final String Except = "except";
  static final String Extension = "extension";
  static final String External = "external";
  static final String First = "first";
  static final String For = "for";
  static final String Function = "function";
  static final String Ge = "ge";
  static final String Greatest = "greatest";
  static final String Gt = "gt";
  static final String Idiv = "idiv";
  static final String If = "if";
  static final String Import = "import";
  static final String In = "in";
  static final String Inherit = "inherit";
  static final String Insert = "insert";
  static final String Instance = "instance";
  static final String Intersect = "intersect";
  static final String Into = "into";
  static final String Is = "is";
  static final String Item = "item";
  static final String Last = "last";
  static final String Lax = "lax";
  static final String Le = "le";
  static final String Least = "least";
  static final String Let = "let";
  static final String Lt = "lt";
  static final String Mod = "mod";
  static final String Modify = "modify";
  static final String Module = "module";
  static final String Namespace = "namespace";
  static final String Ne = "ne";
  static final String Next = "next";
  static final String Node = "node";
  static final String Nodes = "nodes";
  static final String NoInherit = "no-inherit";
  static final String NoPreserve = "no-preserve";
  static final String Of = "of";
  static final String Only = "only";
  static final String Option = "option";
  static final String Or = "or";
  static final String Order = "order";
  static final String Ordered = "ordered";
  static final String Ordering = "ordering";
  static final String Preserve = "preserve";
  static final String Previous = "previous";
  static final String ProcessingInstruction = "processing-instruction";
  static final String Rename = "rename";
  static final String Replace = "replace";
  static final String Return = "return";
  static final String Revalidation = "revalidation";
  static final String Satisfies = "satisfies";
  static final String Schema = "schema";
  static final String SchemaAttribute = "schema-attribute";
  static final String SchemaElement = "schema-element";
  static final String Skip = "skip";
  static final String Sliding = "sliding";
  static final String Some = "some";
  static final String Stable = "stable";
  static final String Start = "start";
  static final String Strict = "strict";
  static final String Strip = "strip";
  static final String Text = "text";
  static final String Then = "then";
  static final String To = "to";
  static final String Treat = "treat";
  static final String Tumbling = "tumbling";
  static final String Typeswitch = "typeswitch";
  static final String Union = "union";
  static final String Unordered = "unordered";
  static final String Updating = "updating";
  static final String Validate = "validate";
  static final String Value = "value";
  static final String Variable = "variable";
  static final String Version = "version";
  static final String When = "when";
  static final String Where = "where";
  static final String Window = "window";
  static final String With = "with";
  static final String Xquery = "xquery";

  /**
   * Each keyword maps to itself, so a lookup with a scanned image returns the shared constant.
   */
  private static final Map Keywords;

  static {
    // Checked only when assertions are enabled; a length mismatch otherwise goes unnoticed until
    // an index fails.
    assert (TokenKindName.length == TokenName.length);

    // Maps each keyword to its shared constant
    Keywords = new HashMap();
    Keywords.put(After, After);
    Keywords.put(And, And);
    Keywords.put(As, As);
    Keywords.put(Ascending, Ascending);
    Keywords.put(At, At);
    Keywords.put(Attribute, Attribute);
    Keywords.put(BaseUri, BaseUri);
    Keywords.put(Before, Before);
    Keywords.put(BoundarySpace, BoundarySpace);
    Keywords.put(By, By);
    Keywords.put(Case, Case);
    Keywords.put(Cast, Cast);
    Keywords.put(Castable, Castable);
    Keywords.put(Collation, Collation);
    Keywords.put(Comment, Comment);
    Keywords.put(Construction, Construction);
    Keywords.put(Context, Context);
    Keywords.put(Copy, Copy);
    Keywords.put(CopyNamespaces, CopyNamespaces);
    Keywords.put(Declare, Declare);
    Keywords.put(Default, Default);
    Keywords.put(Delete, Delete);
    Keywords.put(Descending, Descending);
    Keywords.put(Div, Div);
    Keywords.put(Document, Document);
    Keywords.put(DocumentNode, DocumentNode);
    Keywords.put(Element, Element);
    Keywords.put(Else, Else);
    Keywords.put(Empty, Empty);
    Keywords.put(EmptySequence, EmptySequence);
    Keywords.put(Encoding, Encoding);
    Keywords.put(End, End);
    Keywords.put(Eq, Eq);
    Keywords.put(Every, Every);
    Keywords.put(Except, Except);
    Keywords.put(Extension, Extension);
    Keywords.put(External, External);
    Keywords.put(First, First);
    Keywords.put(For, For);
    Keywords.put(Function, Function);
    Keywords.put(Ge, Ge);
    Keywords.put(Greatest, Greatest);
    Keywords.put(Gt, Gt);
    Keywords.put(Idiv, Idiv);
    Keywords.put(If, If);
    Keywords.put(Import, Import);
    Keywords.put(In, In);
    Keywords.put(Inherit, Inherit);
    Keywords.put(Insert, Insert);
    Keywords.put(Instance, Instance);
    Keywords.put(Intersect, Intersect);
    Keywords.put(Into, Into);
    Keywords.put(Is, Is);
    Keywords.put(Item, Item);
    Keywords.put(Last, Last);
    Keywords.put(Lax, Lax);
    Keywords.put(Le, Le);
    Keywords.put(Least, Least);
    Keywords.put(Let, Let);
    Keywords.put(Lt, Lt);
    Keywords.put(Mod, Mod);
    Keywords.put(Modify, Modify);
    Keywords.put(Module, Module);
    Keywords.put(Namespace, Namespace);
    Keywords.put(Ne, Ne);
    Keywords.put(Next, Next);
    Keywords.put(Node, Node);
    Keywords.put(Nodes, Nodes);
    Keywords.put(NoInherit, NoInherit);
    Keywords.put(NoPreserve, NoPreserve);
    Keywords.put(Of, Of);
    Keywords.put(Only, Only);
    Keywords.put(Option, Option);
    Keywords.put(Or, Or);
    Keywords.put(Order, Order);
    Keywords.put(Ordered, Ordered);
    Keywords.put(Ordering, Ordering);
    Keywords.put(Preserve, Preserve);
    Keywords.put(Previous, Previous);
    Keywords.put(ProcessingInstruction, ProcessingInstruction);
    Keywords.put(Rename, Rename);
    Keywords.put(Replace, Replace);
    Keywords.put(Return, Return);
    Keywords.put(Revalidation, Revalidation);
    Keywords.put(Satisfies, Satisfies);
    Keywords.put(Schema, Schema);
    Keywords.put(SchemaAttribute, SchemaAttribute);
    Keywords.put(SchemaElement, SchemaElement);
    Keywords.put(Skip, Skip);
    Keywords.put(Sliding, Sliding);
    Keywords.put(Some, Some);
    Keywords.put(Stable, Stable);
    Keywords.put(Start, Start);
    Keywords.put(Strict, Strict);
    Keywords.put(Strip, Strip);
    Keywords.put(Text, Text);
    Keywords.put(Then, Then);
    Keywords.put(To, To);
    Keywords.put(Treat, Treat);
    Keywords.put(Tumbling, Tumbling);
    Keywords.put(Typeswitch, Typeswitch);
    Keywords.put(Union, Union);
    Keywords.put(Unordered, Unordered);
    Keywords.put(Updating, Updating);
    Keywords.put(Validate, Validate);
    Keywords.put(Value, Value);
    Keywords.put(Variable, Variable);
    Keywords.put(Version, Version);
    Keywords.put(When, When);
    Keywords.put(Where, Where);
    Keywords.put(Window, Window);
    Keywords.put(With, With);
    Keywords.put(Xquery, Xquery);
  }
}
