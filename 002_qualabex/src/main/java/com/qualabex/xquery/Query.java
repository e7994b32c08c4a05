/*
 * Turns command-line arguments into data source settings, then opens a connection, reads the query
 * from a file, from the input stream or from inline text in braces, and either writes an
 * explanation of its plan or runs it and serializes the results. Options must come before the
 * query name. Any arguments after the query name are param=value pairs that bind external
 * variables or set serialization properties. The in, out and err streams can be redirected through
 * the setters before doQuery is called. The exit status is 0 on success or for -?, and 2 on a
 * usage error or a failure.
 */
package com.qualabex.xquery;

import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xqj.DDXQDataSource;
import com.qualabex.xquery.xqj.DDXQJDBCConnection;
import com.qualabex.xquery.xqj.ExtPlanExplain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQQueryException;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQStaticContext;

/**
* Command-line query utility.
*
*/

public class Query
{
	/**
	 * main exits the JVM with the returned status, so code that has to keep running should call
	 * doQuery directly.
	 */
	public static void main(String[] args)
	{
		int status = new Query().doQuery(args);
		System.exit(status);
	}

	//Can be used to provide redirected input, output or error streams.
	//If not set, System.in, System.out and System.err will be used.
	private PrintStream out = System.out;
	private PrintStream err = System.err;
	private InputStream in = System.in;
	/**
	 * These setters only take effect if they are called before doQuery, because the streams are
	 * read while arguments are parsed and results are written.
	 */
	public void setOut(PrintStream out) {this.out = out;}
	public void setErr(PrintStream err) {this.err = err;}
	public void setIn(InputStream in) {this.in = in;}

	public int doQuery(String[] args)
	{
		// The class name is the program name that appears in the usage text.
		return doQuery(args, Query.class.getName());
	}

	/**
	 * The name parameter is used only in usage messages, and the returned int is the process exit
	 * status.
	 */
	public int doQuery(String[] args, String name)
	{
		DDXQDataSource ds = new DDXQDataSource();
		XQConnection connection = null;
		Properties serializationProps = new Properties();

		boolean showVersion = false;
		boolean showTime = false;
		boolean printStackTrace = false;
		int repeat = 1;
		String sourceFileName = null;
		String queryFileName = null;
		String outputFileName = null;
		boolean explainXHTML = false;
		boolean explainXML = false;
		InputStream queryStream = null;
		OutputStream destination = null;
		try
		{
			Properties dsProperties = new Properties();
			// Options are collected as semicolon-terminated lists; for example, "-option a=1
			// -option sql-b=2" gives dsOptions "a=1;" and jdbcOptions "sql-b=2;".
			String dsOptions = new String();
			String jdbcOptions = new String();
			// connectionPos counts the -jdbc options, and each connection fills the next slot
			// under the name jdbc1, jdbc2 and so on.
			int connectionPos = 0;
			int i = 0;
			// Parsing stops at the first argument that does not begin with '-', which must be the
			// query name.
			while (i < args.length && args[i].charAt(0) == '-')
			{
				if (args[i].equals("-cr"))
				{
					i++;
					if (args.length < i + 1) return badUsage(name, "No CollectionURIResolver class");
					String crclass = args[i++];
					ds.setCollectionUriResolver(crclass);
				}
				else if (args[i].equals("-e"))
				{
					i++;
					// The format word after -e is optional, and a word that is neither xhtml nor
					// xml is not consumed, so it is parsed as the next option or the query name;
					// XHTML is the default.
					if (args.length < i + 1)
					{
						explainXHTML = true;
					}
					else if (args[i].equals("xhtml"))
					{
						explainXHTML = true;
						i++;
					}
					else if (args[i].equals("xml"))
					{
						explainXML = true;
						i++;
					}
					else
					{
						explainXHTML = true;
					}
				}
				else if (args[i].equals("-mr"))
				{
					i++;
					if (args.length < i + 1) return badUsage(name, "No ModuleURIResolver class");
					String r = args[i++];
					ds.setModuleUriResolver(r);
				}
				else if (args[i].equals("-noext"))
				{
					i++;
					ds.setAllowJavaFunctions(false);
				}
				else if (args[i].equals("-o"))
				{
					i++;
					if (args.length < i + 1) return badUsage(name, "No output file name");
					outputFileName = args[i++];
				}
				else if (args[i].equals("-jdbc"))
				{
					i++;
					if (args.length < i + 1) return badUsage(name, "No JDBC URL");
					DDXQJDBCConnection jdbcConnection = new DDXQJDBCConnection();
					jdbcConnection.setName("jdbc" + (connectionPos+1));
					jdbcConnection.setUrl(args[i++]);
					ds.setDdxqJdbcConnection(connectionPos++, jdbcConnection);
				}
				else if (args[i].equals("-option"))
				{
					i++;
					if (args.length < i + 1) return badUsage(name, "No option specified");
					String opt = args[i++];
					// Options that begin with "sql-" go to every JDBC connection later on, and all
					// other options go to the data source.
					if (opt.startsWith("sql-"))
					{
						jdbcOptions = jdbcOptions + opt + ";";
					}
					else
					{
						dsOptions = dsOptions + opt + ";"; 
					}
				}
				else if (args[i].equals("-prop"))
				{
					i++;
					if (args.length < i + 1) return badUsage(name, "No property specified");
					String prop = args[i++];
					String key = prop;
					String value = "";
					// The split happens at the first '=', so "a=b=c" gives key "a" and value
					// "b=c", and a property with no '=' gets an empty value.
					int index = prop.indexOf('=');
					if (index != -1) {
						key = prop.substring(0, index);
						value = prop.substring(index+1,prop.length());
					}
					dsProperties.put(key, value);
				}
				else if (args[i].equals("-r"))
				{
					i++;
					if (args.length < i + 1) return badUsage(name, "No URIResolver class");
					String r = args[i++];
					ds.setDocumentUriResolver(r);
				}
				else if (args[i].equals("-s"))
				{
					i++;
					if (args.length < i + 1) return badUsage(name, "No source file name");
					sourceFileName = args[i++];
				}
				else if (args[i].equals("-p"))
				{
					printStackTrace = true;
					i++;
				}
				else if (args[i].equals("-t"))
				{
					showTime = true;
					i++;
				}
				else if (args[i].equals("-u"))
				{
					dsOptions = dsOptions + "automatic-update=yes;";
					i++;
				}
				else if (args[i].equals("-version"))
				{
					showVersion = true;
					i++;
				}
				else if (args[i].equals("-3"))
				{
					i++;
					// When more than one repeat flag is given, the last one wins.
					repeat = 3;
				}
				else if (args[i].equals("-9"))
				{
					i++;
					repeat = 9;
				}
				else if (args[i].equals("-100"))
				{
					i++;
					repeat = 100;
				}
				else if (args[i].equals("-?"))
				{
					return badUsage(name, "");
				}
				else if (args[i].equals("-"))
				{
					// A lone "-" means the query text comes from the input stream, so no query
					// name is consumed afterwards.
					queryFileName = "-";
					i++;
				}
				else
				{
					return badUsage(name, "Unknown option " + args[i]);
				}
			}

			// -version as the only argument prints to out and exits 0; when other arguments are
			// present, the version goes to err later and the query still runs.
			if (showVersion && args.length == 1)
			{
				out.println(Version.getFullProductName());
				return quit(null, null, 0);
			}

			if (!"-".equals(queryFileName))
			{
				if (args.length < i+1) return badUsage(name, "No query file name");
				queryFileName = args[i++];
			}

			if (dsProperties.size() > 0) ds.setProperties(dsProperties);
			ds.setOptions(dsOptions);
			// JDBC options are applied after every -jdbc argument has been parsed, so the order of
			// -option and -jdbc on the command line does not matter.
			if (jdbcOptions.length() > 0)
			{
				for (int n = 0; n< connectionPos; n++)
				{
					ds.getDdxqJdbcConnection(n).setOptions(jdbcOptions);
				}
			}

			connection = ds.getConnection();

			XQStaticContext cntxt = connection.getStaticContext();
			if (sourceFileName != null || explainXML || explainXHTML)
			{
				// When a source document is bound or a plan is explained, the context item is
				// typed as a document node holding an untyped element.
				cntxt.setContextItemStaticType(connection.createDocumentElementType(connection.createElementType(null, XQItemType.XQBASETYPE_UNTYPED)));
			}
			cntxt.setBindingMode(XQConstants.BINDING_MODE_DEFERRED);
			connection.setStaticContext(cntxt);


			Reader queryReader = null;

			// If queryReader stays null, queryStream holds the query, and both the explain path
			// and the execute path rely on exactly one of them being set.
			if (queryFileName.equals("-"))
			{
				queryReader = new InputStreamReader(in);
			}
			else if (queryFileName.startsWith("{") && queryFileName.endsWith("}"))
			{
				// Text in braces is the query itself; for example, "{1+1}" compiles "1+1".
				queryReader = new StringReader(queryFileName.substring(1, queryFileName.length() - 1));
			}
			else
			{
				queryStream = new FileInputStream(queryFileName);
			}

			if (outputFileName != null)
			{
				File outputFile = new File(outputFileName);
				// A directory is rejected with status 2 before any file is opened.
				if (outputFile.isDirectory())
				{
					return quit(connection, "Output is a directory", 2);
				}
				destination = new FileOutputStream(outputFile);
			}
			else
			{
				destination = out;
			}

			if (showVersion)
			{
				err.println(Version.getFullProductName());
			}

			if (explainXHTML || explainXML)
			{
				XQExpression expression = connection.createExpression();
				// This cast assumes the connection's expressions implement ExtPlanExplain, and any
				// trailing param arguments are not processed in this branch.
				ExtPlanExplain explain = (ExtPlanExplain) expression;
				if (explainXHTML) explain.setPlanFormat("xhtml");
				else explain.setPlanFormat("xml");
				XQResultSequence result;
				if (queryReader != null)
				{
					result = explain.explain(queryReader);
				}
				else
				{
					result = explain.explain(queryStream);
				}
				result.writeSequence(destination, serializationProps);
			}
			else
			{
				long startTime = new Date().getTime();
				if (showTime) err.println("Prepare query...");
				XQPreparedExpression preparedExpression;
				if (queryReader != null)
				{
					preparedExpression = connection.prepareExpression(queryReader);
				}
				else
				{
					preparedExpression = connection.prepareExpression(queryStream);
				}
				if (showTime)
				{
					long endTime = new Date().getTime();
					err.println("Preparation time: "+(endTime-startTime)+" milliseconds");
					startTime = endTime;
				}

				// A source of "-" reads the context document from the input stream.
				if (sourceFileName != null)
				{
					if (sourceFileName.equals("-"))
					{
						preparedExpression.bindDocument(XQConstants.CONTEXT_ITEM, new StreamSource(in), null);
					}
					else
					{
						preparedExpression.bindDocument(XQConstants.CONTEXT_ITEM, new StreamSource(sourceFileName), null);
					}
				}

				// Arguments after the query name are parsed as follows: "name=abc" binds a string,
				// "#n=5" binds an integer, "+doc=a.xml" binds a document, and "!indent=yes" sets a
				// serialization property.
				for (int p=i; p<args.length; p++)
				{
					String arg = args[p];
					int eq = arg.indexOf("=");
					// eq below 1 rejects an argument with no '=' (which gives -1) as well as an
					// empty name (which gives 0).
					if (eq < 1 || eq >= arg.length())
					{
						return badUsage(name, "Bad param=value pair on command line: " + arg);
					}
					String argname = arg.substring(0, eq);
					String argvalue = eq == arg.length() ? "" : arg.substring(eq+1);
					if (argname.startsWith("!"))
					{
						serializationProps.setProperty(argname.substring(1), argvalue);
					}
					else if (argname.startsWith("+"))
					{
						preparedExpression.bindDocument(new QName(argname.substring(1)), new StreamSource(argvalue), null);
					}
					else if (argname.startsWith("#"))
					{
						preparedExpression.bindAtomicValue(new QName(argname.substring(1)), argvalue, connection.createAtomicType(XQItemType.XQBASETYPE_INTEGER));
					}
					else
					{
						preparedExpression.bindAtomicValue(new QName(argname), argvalue, connection.createAtomicType(XQItemType.XQBASETYPE_STRING));
					}
				}

				// The timer restarts here, so the time spent binding parameters is not counted as
				// execution time.
				startTime = new Date().getTime();
				long totalTime = 0;
				int r = 0;
				for (r=0; r<repeat; r++)
				{
					XQResultSequence result = preparedExpression.executeQuery();
					result.writeSequence(destination, serializationProps);
					// A blank line follows each result only when writing directly to System.out.
					if (destination == out && out == System.out) out.println("");
					if (showTime) {
						long endTime = new Date().getTime();
						totalTime+=(endTime-startTime);
						// When repeat is 100, the time of each run is only added to the total, and
						// the loop stops early once the total passes 100000 ms; r is incremented
						// before break so that it counts the run just finished.
						if (repeat != 100)
						{	
							err.println("");
							err.println("Execution time: "+(endTime-startTime)+" milliseconds");
						}
						else if (totalTime>100000)
						{
							r++;
							break;
						}
						startTime = endTime;
					}
				}
				if (showTime && repeat == 100)
				{
					// For example, 3 runs totaling 300 ms report an average of 100.0 milliseconds.
					err.println("Average execution time: "+(((double)totalTime)/(double)r)+" milliseconds");
				}
			}
		}
		catch (XQQueryException ex)
		{
			err.println("XQQueryException: " + ex.getMessage());
			if (ex.getLineNumber() != -1) err.println("   Line:          " + ex.getLineNumber());
			if (ex.getColumnNumber() != -1) err.println("   Column:        " + ex.getColumnNumber());
			if (ex.getErrorCode() != null) err.println("   ErrorCode:     " + ex.getErrorCode());
			if (ex.getVendorCode() != null) err.println("   VendorCode:    " + ex.getVendorCode());
			if (ex.getModuleURI() != null) err.println("   Module:        " + ex.getModuleURI());
			if (printStackTrace) ex.printStackTrace(err);
			return quit(connection, null, 2);
		}
		catch (XQException ex)
		{
			err.println("XQException: " + ex.getMessage());
			if (ex.getVendorCode() != null) err.println("   VendorCode:   " + ex.getVendorCode());
			if (printStackTrace) ex.printStackTrace(err);
			return quit(connection, null, 2);
		}
		catch (Exception ex)
		{
			err.println("Exception: " + ex.getMessage());
			if (printStackTrace) ex.printStackTrace(err);
			return quit(connection, null, 2);
		}
		finally
		{
			// The finally block always runs, including after a return inside try, and it closes
			// the destination only if it is a file so that out stays open.
			if (connection != null) try {connection.close();} catch (XQException ex) {}
			if (queryStream != null) try {queryStream.close();} catch (IOException ex) {}
			if (destination != null && destination != out) try {destination.close();} catch (IOException ex) {}
		}
		return 0;
	}

	/**
	 * Closes the connection if there is one, prints the message if there is one, and returns
	 * status for the caller to pass back as the exit code.
	 */
	protected int quit(XQConnection c, String message, int status)
	{
		if (c != null) try { c.close(); } catch (XQException ex) {}
		if (message != null) err.println(message);
		return status;
	}
	
	/**
	 * An empty message means help was asked for with -?, so the usage text is printed and 0 is
	 * returned; any other message is printed first and 2 is returned.
	 */
	protected int badUsage(String name, String message)
	{
		if (!"".equals(message)) err.println(message);
		err.println("Stylus XQuery(tm) Command Line");
		try
		{
			err.println(Version.getFullProductName());
		}
		catch (XQueryException ioe)
		{
			err.println("Stylus XQuery Version unknown");
		}
		err.println("Usage: java " + name + " [options] query {param=value}...");
		err.println("Options:");
		err.println("  -cr classname         Use specified CollectionURIResolver class");
		err.println("  -e [xhtml|xml]        Explain query plan as XHTML (default) or XML");
		err.println("  -jdbc jdbcurl         Connect to specified JDBC URL");
		err.println("    Example: jdbc:xquery:sqlserver://localhost:1433;databaseName=pubs;user=sa");
		err.println("  -mr classname         Use specified ModuleURIResolver class");
		err.println("  -noext                Disallow calls to Java methods");
		err.println("  -o filename           Send output to named file");
		err.println("  -option prop=value    Set XQuery or JDBC global options");
		err.println("  -prop prop=value      Set XQuery and/or JDBC global properties");
		err.println("  -p                    Print stack trace in case of exception");
		err.println("  -r classname          Use specified URIResolver class");
		err.println("  -s file|URI           Provide initial context document");
		err.println("  -t                    Display timing information");
		err.println("  -u                    Write updated documents back to their source (eg disk, ftp server...)");
		err.println("  -version              Display version information");
		err.println("  -?                    Display this message");
		err.println("  param=value           Set query string parameter");
		err.println("  #param=value          Set query number parameter");
		err.println("  +param=value          Set query document parameter");
		err.println("  !option=value         Set serialization option");
		if ("".equals(message))
		{
			return 0;
		}
		else
		{
			return 2;
		}
	}
}
