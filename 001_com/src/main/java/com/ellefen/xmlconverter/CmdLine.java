/*
 * Runs the converters from the command line. main turns the arguments into mode flags, a source, a
 * result, a converter name and a repeat count. It rejects bad combinations through usage(), which
 * prints help and exits, then builds one converter or generator from a ConverterFactory. The
 * chosen mode runs once, or a set number of times with timing figures printed afterwards. The
 * autosef mode instead converts EDI to a discarded output while an EDICodelistScanner listens,
 * then writes the collected codelist values as SEF text.
 */
package com.ellefen.xmlconverter;

import com.qualabex.xmlconverter.ConvertToXML;
import com.qualabex.xmlconverter.Converter;
import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.SampleGenerator;
import com.qualabex.xmlconverter.SchemaGenerator;
import com.qualabex.xmlconverter.XHTMLGenerator;
import com.qualabex.xmlconverter.XQueryGenerator;
import com.qualabex.xmlconverter.exception.ConverterLicenseException;
import com.qualabex.xmlconverter.utilities.FileHelpers;
import com.qualabex.xmlconverter.utilities.NullOutputStream;
import com.qualabex.xmlconverter.utilities.StUrl;
import com.qualabex.xmlconverter.version.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * The command line entry point of the XML converters.
 */
public class CmdLine
{
  /**
   * The command line entry point.
   * 
   * @param args main args
   */
  public static void main(String[] args)
  {
    boolean doToXml = false;
    boolean doFromXml = false;
    boolean doSchema = false;
    boolean doAnalyze = false;
    boolean doXQuery = false;
    boolean doSample = false;
    boolean doHtml = false;
    Source source = null;
    Result reportOut = null;
    Source reportIn = null;
    Result result = null;
    String adapter = null;
    boolean doAutoSEF = false;
    // Zero means one untimed run; /times sets this to at least 1, which runs the loop that many
    // times and prints statistics.
    int limit = 0;
    File tempFile = null;
    File inFile = null;
    // Null until /edi or /xml is given; true makes /sample emit EDI and false makes it emit XML,
    // and the checks below require it to be set exactly when /sample is.
    Boolean asEDI = null;

    try
    {
      ConverterFactory factory = new ConverterFactory();
      for (int i = 0; i < args.length; ++i)
      { 
        // Keywords are compared in lower case, so /IN and /in are the same; values read from the
        // following argument keep their original case.
        String arg = args[i].toLowerCase();
        if (matches(arg, "vers"))
        { // dump the version on stdout
          Version.main(new String[0]);
          // Returns at once, so any arguments after the version option are ignored.
          return;
        }
        else if (matches(arg, "to"))
        {
          doToXml = true;
        }
        else if (matches(arg, "from"))
        {
          doFromXml = true;
        }
        else if (matches(arg, "schema"))
        {
          doSchema = true;
        }
        else if (matches(arg, "html"))
        {
          doHtml = true;
        }
        else if (matches(arg, "xquery"))
        {
          doXQuery = true;
        }
        else if (matches(arg, "sample"))
        {
          doSample = true;
        }
        else if (matches(arg, "analyze"))
        {
          doAnalyze = true;
        }
        else if (matches(arg, "report"))
        {
          // The next argument is the report location; reportIn names the same system id, so the
          // report that analyze writes is what convert reads back.
          ++i;
          reportOut = new StreamResult(StUrl.newInstance(args[i], null).getCanonical());
          reportIn = new StreamSource(reportOut.getSystemId());
        }
        else if (matches(arg, "in"))
        {
          ++i;
          // A value of - reads standard input; such a source has no system id, which is how later
          // code recognises it.
          if (args[i].equals("-"))
          {
            source = new StreamSource(System.in);
          }
          else
          {
            source = new StreamSource(StUrl.newInstance(args[i], null).getCanonical());
          }
        }
        else if (matches(arg, "out"))
        {
          ++i;
          result = new StreamResult(StUrl.newInstance(args[i], null).getCanonical());
        }
        else if (matches(arg, "adapter") || matches(arg, "converter"))
        {
          ++i;
          adapter = args[i];
        }
        else if (matches(arg, "times"))
        {
          ++i;
          // Values below 1, such as 0 or -5, become 1, so any /times request produces the
          // statistics; a non-number throws NumberFormatException, which the generic handler
          // reports.
          limit = Math.max(1, Integer.parseInt(args[i]));
        }
        else if (matches(arg, "autosef"))
        {
          doAutoSEF = true;
        }
        else if (arg.startsWith("adapter:") || arg.startsWith("converter:"))
        {
          adapter = args[i];
        }
        else if (matches(arg, "edi"))
        {
          asEDI = true;
        }
        else if (matches(arg, "xml"))
        {
          asEDI = false;
        }
        else
        {
          // Any unrecognised argument ends the program through usage().
          usage();
        }
      }
      // Autosef without a converter name defaults to the EDI converter.
      if (doAutoSEF && adapter == null)
      {
        adapter = "EDI";
      }
      // At least one mode is required; /analyze alone does not count.
      if (!doToXml && !doFromXml && !doSchema && !doAutoSEF && !doHtml && !doXQuery && !doSample)
      {
        usage();
      }
      if (adapter == null)
      {
        usage();
      }
      // Only /to, /from and /autosef need an input; the generators may run without one.
      if (source == null && !doSchema && !doHtml && !doXQuery && !doSample)
      {
        usage();
      }
      if (!doSample && asEDI != null)
      {
        usage();
      }
      if (doSample && asEDI == null)
      {
        usage();
      }
      if (result == null)
      {
        result = new StreamResult(System.out);
      }
      // /analyze pairs only with /to, and this exit happens before any temporary file exists.
      if (doAnalyze && !doToXml)
      {
        System.err.println("The /analyze option may only be used with the /to option");
        usage();
      }
      if (doAnalyze && reportOut == null)
      {
        // Without /report, the analysis goes to a temporary XMLC*.xml file that is read back
        // during conversion and deleted in the finally block.
        tempFile = File.createTempFile("XMLC", ".xml");
        reportOut = new StreamResult(tempFile);
        reportIn = new StreamSource(tempFile);
      }

      Converter converter = null;
      SchemaGenerator schemaGenerator = null;
      XHTMLGenerator xhtmlGenerator = null;
      XQueryGenerator xqueryGenerator = null;
      SampleGenerator sampleGenerator = null;
      
      // Only one mode takes effect: when several flags are set, the first in the order to, from,
      // schema, html, xquery, sample, autosef wins, and the loop below uses the same order.
      if (doToXml)
      {
        converter = factory.newConvertToXML(adapter);
      }
      else if (doFromXml)
      {
        converter = factory.newConvertFromXML(adapter);
      }
      else if (doSchema)
      {
        schemaGenerator = factory.newSchemaGenerator(adapter);
      }
      else if (doHtml)
      {
        xhtmlGenerator = factory.newXHTMLGenerator(adapter);
      }
      else if (doXQuery)
      {
        xqueryGenerator = factory.newXQueryGenerator(adapter);
      }
      else if (doSample)
      {
        // asEDI is non-null here because the checks above exit otherwise. For EDI, the sample XML
        // is sent as events into the content handler that a from-XML converter returns for the
        // original result, so the sample passes through that converter before output.
        if (asEDI)
        {
          result = new SAXResult(factory.newConvertFromXML(adapter).getContentHandler(result));
        }
        sampleGenerator = factory.newSampleGenerator(adapter);
      }
      else if (doAutoSEF)
      {
        // Autosef always runs once with no statistics, so any /times value is dropped; because of
        // this, the standard-input copy below never happens for it.
        limit = 0;
      }
      // Standard input can be read only once, so when /analyze or /times reads the source again it
      // is first copied to a temporary file, which the finally block deletes.
      if ((doAnalyze || limit > 1) && source != null && source.getSystemId() == null)
      {
        inFile = File.createTempFile("XMLC", ".in");
        Files.write(inFile.toPath(), FileHelpers.bufferStream(System.in));
        source = new StreamSource(inFile);
      }
      // Holds the start time until the loop ends, then the elapsed milliseconds.
      long duration = System.currentTimeMillis();
      // With limit 0 the loop runs once, for i = 0; with limit 3 it runs for i = 1, 2 and 3.
      for (int i = limit == 0 ? 0 : 1; i <= limit; ++i)
      {
        if (doToXml)
        {
          if (doAnalyze)
          {
            // The analysis must finish before convert, since convert reads the report it wrote
            // through reportIn.
            converter.analyze(source, reportOut);
            converter.convert(source, result, reportIn);
          }
          else
          {
            converter.convert(source, result);
          }
        }
        else if (doFromXml)
        {
          converter.convert(source, result);
        }
        else if (doSchema)
        {
          schemaGenerator.getSchema(source, result);
        }
        else if (doHtml)
        {
          xhtmlGenerator.getXHTML(source, result);
        }
        else if (doXQuery)
        {
          xqueryGenerator.getXQuery(source, result);
        }
        else if (doSample)
        {
          sampleGenerator.getSample(source, result);
        }
        else if (doAutoSEF)
        {
          autosef(factory, adapter, source, result);
        }
      }
      // At least 1 ms, so the divisions below never divide by zero.
      duration = Math.max(1L, System.currentTimeMillis() - duration);

      if (limit > 0)
      {
        // The input is read once more to count its bytes; the result is null when there is no
        // source or reading fails, and the byte figures are then left out.
        Long length = source == null ? null : length(source);
        // Example: 2000 ms for 4 runs prints 2 seconds, then 500ms per file. Whole-number long
        // arithmetic gives 3,600,000 × 4 / 2000 = 7,200 files/hour and 172,800 files in 24 hours.
        // A 1,000-byte file yields 1000 × 4 × 1000 / 2000 = 2,000 bytes/second over 4,000 bytes.
        System.out.println(format((double) duration / 1000) + " seconds for " + format(limit) + " conversions, or");
        System.out.print("  " + format((double) duration / limit) + "ms per file");
        if (length != null)
        {
          System.out.print(" of " + format(length) + " bytes");
        }
        System.out.println(", or");
        System.out.println("  " + format((3600L * 1000L * limit) / duration) + " files/hour, or");
        System.out.print("  " + format((86400L * 1000L * limit) / duration) + " files in 24 hours");
        if (length == null)
        {
          System.out.println();
        }
        else
        {
          System.out.println(", or");
          System.out.println("  ~" + format((length * limit * 1000L) / duration) + " bytes/second over " +
                             format(length * limit) + " bytes");
        }
      }
    }
    catch (ConverterLicenseException cle)
    {
      // A license problem prints just its message; any other failure, including a missing value
      // after an option, prints a stack trace.
      System.err.println(cle.getMessage());
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
    }
    finally
    {
      // Runs after normal completion and after caught exceptions; every call to usage() comes
      // before either temporary file is created.
      if (tempFile != null)
      {
        tempFile.delete();
      }
      if (inFile != null)
      {
        inFile.delete();
      }
    }
  }

  /**
   * 0.#### keeps up to four decimals and drops trailing zeros, so 0.5 prints as 0.5 and 2.0 as 2;
   * #,##0 groups thousands, so 172800 prints as 172,800.
   */
  private static DecimalFormat m_decimal = new DecimalFormat("0.####");
  private static DecimalFormat m_integer = new DecimalFormat("#,##0");
  
  private static String format(double d)
  {
    return m_decimal.format(d);
  }

  private static String format(long l)
  {
    return m_integer.format(l);
  }

  private static Long length(Source source)
  {
    InputStream is = null;
    try
    {
      // Sums the byte counts read in 1 MiB chunks until read returns -1, using the source's system
      // id as the URL.
      byte[] bbuf = new byte[1024 * 1024];
      URL url = new URL(source.getSystemId());
      is = url.openStream();
      long length = 0;
      for (long t = is.read(bbuf); t >= 0; t = is.read(bbuf))
      {
        length += t;
      }
      return length;
    }
    catch (IOException ioe)
    {
      return null;
    }
    finally
    {
      FileHelpers.closeQuietly(is);
    }
  }

  /**
   * Print usage text to stderr.
   */
  private static void usage()
  {
    System.err.println();
    System.err.println(Version.getFullProductName());
    System.err.println();
    System.err.println("Usage:  java -jar XMLConverters.jar <arguments>...");
    System.err.println("With arguments:");
    System.err.println("        /version");
    System.err.println("        /to      /converter <name> /in <filename> [/out <filename>] [/analyze [/report <filename>]]");
    System.err.println("        /from    /converter <name> /in <filename> [/out <filename>]");
    System.err.println("        /schema  /converter <name> [/in <filename>] [/out <filename>]");
    System.err.println("        /html    /converter <name> [/in <filename>] [/out <filename>]");
    System.err.println("        /sample  [/edi | /xml] /converter <name> [/in <filename>] [/out <filename>]");
    System.err.println("To read from the standard input, use /in - parameter.");
    System.err.println("To write to the standard output, omit the /out parameter.");
    System.err.println();
    System.err.println("The /to option converts non-XML to XML.");
    System.err.println("The /from option converts XML to non-XML.");
    System.err.println("The /schema option generates an XML Schema file.");
    System.err.println("The /html option generates [X]HTML documentation.");
    System.err.println("The /sample option generates sample EDI or XML.");
    System.err.println();
    System.err.println("An additional option, /times <n>, will loop for <n> times and produce performance numbers");
    System.err.println();
    System.err.println("The /analyze option is for EDI to XML only.");
    System.err.println("It analyzes the input file and identifies invalid transactions and groups.");
    System.err.println("Invalid items are skipped; the rest of the input file is converted.");
    System.err.println("The /report <filename> option can be used with /analyze to generate a report of valid and invalid items.");
    // Exits with status 1, so no caller continues past a call to usage().
    System.exit(1);
  }
  
  /**
   * Compare command line arguments.
   * Valid arguments can start with a forward slash (Win32 and other dialects), a hyphen (Unix default), or
   * two hyphens (GNU).
   * @param arg one arg, assumed to already be lower-case.
   * @param keyword lower case keyword that arg must match.
   * @return true if keyword starts at beginning of arg.
   */
  private static boolean matches(String arg, String keyword)
  {
    // Because this is a prefix test, longer words also match: /version matches vers and /toxml
    // matches to, while an abbreviation like /t does not. Both the -keyword and --keyword tests
    // are needed, since --to does not start with -to.
    if (arg.startsWith("/" + keyword) || arg.startsWith("-" + keyword) || arg.startsWith("--" + keyword))
    {
      return true;
    }
    return false;
  }

  /**
   * If called with the -autosef command line option,
   * an undocumented functionality to generate a SEF file based on non-standard
   * codelist items in an EDI file.
   * @param factory conversion factory.
   * @param adapter converter name.
   * @param source input file.
   * @param result output, must be a StreamResult.
   * @throws IOException if the conversion or the output fails.
   */
  private static void autosef(ConverterFactory factory, String adapter, Source source, Result result)
    throws IOException
  {
    // This prefix test is case-sensitive; 8 and 10 are the lengths of adapter: and converter:.
    if (adapter.startsWith("adapter:"))
    {
      adapter = adapter.substring(8);
    }
    else if (adapter.startsWith("converter:"))
    {
      adapter = adapter.substring(10);
    }
    // Any name starting with edi in any case is accepted, such as EDI or edi.
    if (!adapter.toLowerCase().startsWith("edi"))
    {
      System.err.println("The -autosef mode only supports the EDI converter");
      return;
    }
    // The scanner listens during a full conversion whose XML is discarded; only the codelist
    // values it collects are used.
    ConvertToXML convert = factory.newConvertToXML(adapter);
    EDICodelistScanner scanner = new EDICodelistScanner();
    convert.getConfiguration().setConverterListener(scanner);
    convert.convert(source, new StreamResult(new NullOutputStream()));
    // When no values were collected, nothing is written to the result.
    if (scanner.getMissingCodelistItems().size() == 0)
    {
      System.err.println("No codelist items were found that are outside of the standard; no SEF generated");
      return;
    }
    // Dialect, message and version all come from the last recorded item, so a file that mixes
    // several describes only one.
    String dialect = scanner.getDialect();
    String two = null;
    if (dialect == null)
    {
      dialect = "unknown";
    }
    else
    {
      dialect = dialect.toUpperCase();
    }
    // EDIG@S is renamed before the lookup; each supported dialect maps to a short code for the
    // .INI line, and any other dialect, including unknown, stops here.
    if (dialect.equals("EDIG@S"))
    {
      dialect = "EDIGAS";
    }
    if (dialect.equals("EDIFACT") || dialect.equals("EANCOM") || dialect.equals("IATA") || dialect.equals("EDIGAS"))
    {
      two = "UN";
    }
    else if (dialect.equals("X12") || dialect.equals("HIPAA"))
    {
      two = "X";
    }
    else if (dialect.equals("TRADACOMS"))
    {
      two = "T";
    }
    else if (dialect.equals("GENERIC"))
    {
      two = "Z";
    }
    if (two == null)
    {
      System.err.println("Sorry, but the SEF standard does not handle your " + dialect + " file");
      return;
    }
    // The result must be a StreamResult. Without a writer, its output stream, or else a stream
    // opened for its system id, is wrapped as ISO-8859-1.
    StreamResult sr = (StreamResult) result;
    Writer w = sr.getWriter();
    if (w == null)
    {
      w = new OutputStreamWriter(sr.getOutputStream() != null ? sr.getOutputStream()
          : FileHelpers.getStaticResolver().createOutputStream(sr.getSystemId(), null), "iso-8859-1");
    }
    PrintWriter sef = new PrintWriter(w);
    sef.println(".VER 1.61");
    sef.println(".INI");
    // Example: EDIFACT items with message ORDERS, version D96 and release A give
    // DDXC,,EDIFACT,UN,ORDERS-D96A,Created by DDXC AUTOSEF Scanner.
    sef.print("DDXC,,");
    sef.print(dialect);
    sef.print(",");
    sef.print(two);
    sef.print(",");
    sef.print(scanner.getMessage());
    sef.print("-");
    sef.print(scanner.getVersion());
    sef.println(",Created by DDXC AUTOSEF Scanner");
    sef.println(".STD ,LS,RE,FX");
    sef.println(".CODES");
    // The scanner's map and sets are a TreeMap and TreeSets, so keys and values are written in
    // sorted order; element 1225 with values B and A gives 1225=%[A,B].
    Map<String, Set<String>> m = scanner.getMissingCodelistItems();
    Iterator<Map.Entry<String, Set<String>>> t = m.entrySet().iterator();
    while (t.hasNext())
    {
      Map.Entry<String, Set<String>> me = t.next();
      sef.print(me.getKey());
      sef.print("=%[");
      Iterator<String> t2 = me.getValue().iterator();
      while (t2.hasNext())
      {
        String v = t2.next();
        sef.print(v);
        if (t2.hasNext())
        {
          sef.print(',');
        }
      }
      sef.println(']');
    }
    sef.println(".TEXT,ELMS");
    // A second pass over the same map writes one line per value, such as 1225~A~1~0,0,??A??.
    t = m.entrySet().iterator();
    while (t.hasNext())
    {
      Map.Entry<String, Set<String>> me = t.next();
      Iterator<String> t2 = me.getValue().iterator();
      while (t2.hasNext())
      {
        String v = t2.next();
        sef.print(me.getKey());
        sef.print('~');
        sef.print(v);
        sef.print("~1~0,0,??");
        sef.print(v);
        sef.println("??");
      }
    }
    // The writer is flushed but not closed.
    sef.flush();
  }
}
