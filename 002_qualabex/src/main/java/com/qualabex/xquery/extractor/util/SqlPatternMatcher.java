package com.qualabex.xquery.extractor.util;

import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.sqlprofile.SqlProfile;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for replacing pattern strings, which are like <tt>%ARG1%</tt>,
 * <tt>%ARG2%</tt>, etc., with SQL expressions. Each <tt>%ARGn%</tt> is replaced
 * by the n-th expression, and the text around it is kept in place.
 * The pattern is matched case-insensitively.
 */
public class SqlPatternMatcher
{
  /**
   * Matches %ARG, one or more digits and a closing %, e.g. %ARG12%. %ARG% without digits stays
   * plain text.
   */
  private static final String regex = "\\%ARG\\d+\\%";
  private static final java.util.regex.Pattern pattern;

  static {
    pattern = java.util.regex.Pattern.compile(regex,java.util.regex.Pattern.CASE_INSENSITIVE);
  }

  private Matcher matcher;

  /** the sub-strings of the input which are not argument substitution points */
  private String[] strings;

  /** location of argument substitution points in the input */
  private ArrayList allMatches;

  /** the value of the input parameter */
  private CharSequence input;

  /**
   * Constructor.
   * @param input the input to be used in processing
   */
  public SqlPatternMatcher(CharSequence input)
  {
    assert input != null;
    this.input = input;
    // The matcher is consumed once by getAllMatches. Replace reads only allMatches and strings, so
    // it can be called any number of times.
    this.matcher = pattern.matcher(input);
    // Split keeps a leading empty piece but drops trailing ones: "%ARG1% || %ARG2%" gives ["", "
    // || "], and "%ARG1%" gives an empty array. The bounds checks in replace keep the pieces
    // aligned with the matches.
    this.strings = pattern.split(input);
    this.getAllMatches();
  }

  /**
   * Appends a result to provided sql. This result is input parameter where all the <tt>%ARGn%</tt> strings have been
   * replaced.
   * @param sql fragment the result is appended to, must not be null
   * @param argument the new value of <tt>%ARG1%</tt>, must not be null
   *
   * @throws XQueryException if the input refers to an argument other than <tt>%ARG1%</tt>
   */
  public void replace(SqlProfile.SQLFragment sql, SqlProfile.SQLExpression argument) throws XQueryException
  {
    assert sql != null;
    assert argument != null;

    final ArrayList arguments = new ArrayList(1);
    arguments.add(argument);
    replace(sql, arguments);
  }

  /**
   * Appends a result to provided sql. This result is input parameter where all the <tt>%ARGn%</tt> strings have been
   * replaced.
   * @param sql fragment the result is appended to, must not be null
   * @param arguments the new values for <tt>%ARGn%</tt>, must not be null, its length must be one or more
   *
   * @throws XQueryException if the input refers to an argument number outside the given arguments
   */
  public void replace(SqlProfile.SQLFragment sql, List arguments) throws XQueryException
  {
    assert sql != null;
    assert arguments != null;
    assert arguments.size() > 0;
    assert allMatches != null;

    int counter = 0;
    String s;

    // The array is empty when the input holds only placeholders.
    if(strings.length>0)
    {
      s = strings[counter++];
      sql.append(s);
    }
    for (int i=0; i<allMatches.size(); ++i)
    {
      Match match = (Match)allMatches.get(i);

      int argnumber = match.argnumber;
      // Numbers are 1-based: %ARG0%, or %ARG3% with two arguments, fails with EX0087 naming the
      // input and the placeholder.
      if (argnumber <= 0 || argnumber > arguments.size())
      {
        final String arg1 = this.input.toString();
        final String arg2 = "%ARG"+argnumber+"%";
        final String[] args = {arg1, arg2};
        throw new XQueryException("EX0087", ExtractorMessage.Messages, args);
      }

      SqlProfile.SQLExpression expr = (SqlProfile.SQLExpression)arguments.get(argnumber-1);
      assert expr != null;

      sql.append(expr);
      // No text follows the last placeholder when split dropped a trailing empty piece.
      if (counter>=strings.length) {
        continue;
      }
      s = strings[counter++];
      sql.append(s);
    }
  }

  private static class Match
  {
    private int argnumber;
    private int start;
    private int end;

    Match(final int argnumber, final int start, final int end)
    {
      assert start >= 0;
      assert end >= 0;
      assert end > start;

      this.argnumber = argnumber;
      this.start = start;
      this.end = end;
    }

    public String toString()
    {
      return "Match at "+start+" to "+end+" for argument "+argnumber;
    }
  }

  private void getAllMatches()
  {
    allMatches = new ArrayList();
    while (matcher.find())
    {
      final int start = matcher.start();
      final int end = matcher.end();
      final String group = matcher.group();
      assert group != null;
      int argnumber = getArgNumber(group);

      final Match match = new Match(argnumber, start, end);
      final boolean isAdded = allMatches.add(match);
      assert isAdded;
    }
  }

  /**
   * Parses the argument number from <tt>%ARG#%</tt> string, must be with such.
   *
   * @param group the repository for string which must match the pattern (see #regex).
   * @return the argument number from string, free of percentage signs,
   * i.e. method returns <tt>1</tt> for <tt>%ARG1%</tt>
   */
  private int getArgNumber(String group)
  {
    assert group != null;
    assert group.substring(0,4).compareToIgnoreCase("%arg") == 0;
    assert group.length() > 5;

    // Strips "%ARG" and the closing "%": "%arg07%" gives "07", parsed as 7. A digit run beyond int
    // range throws NumberFormatException out of the constructor.
    final String s = group.substring(4,group.length()-1);
    final int n = Integer.valueOf(s);

    return n;
  }
}
