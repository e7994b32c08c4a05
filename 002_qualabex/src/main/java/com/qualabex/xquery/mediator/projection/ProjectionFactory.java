/*
 * Turns query AST nodes into projection identifier strings, hands compiling, optimizing and step
 * lookup to ProjectionCompiler, and at run time builds the XML readers that parse input documents.
 * A reader either projects the input through the Tree stored under an identifier or passes it
 * through unchanged. When a projection repository is present and the context has an expression
 * evaluator, installURIResolver swaps in a resolver that wraps each resolved document in such a
 * reader. A parser borrowed from the Platform is given back through a functor once parsing ends.
 */
package com.qualabex.xquery.mediator.projection;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.Platform;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.qualabex.xquery.mediator.xtuple.ExpressionEvaluator;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Static helpers only; the private constructor stops instances.
 */
public class ProjectionFactory {
  /**
   * Identifier for computed<br>
   * <code>doc('uri')</code><br>
   * XPath expressions.
   */
  public static final String ComputedDocIdentifier = "ellefen://doc";
  /**
   * Identifier for computed<br>
   * <code>file:collection('uri')</code><br>
   * XPath expressions.
   */
  public static final String ComputedDirIdentifier = "ellefen://dir";
  /**
   * Identifier for the default<br>
   * <code>file:collection()</code><br>
   * XPath expression without arguments.
   */
  public static final String DefaultDirIdentifier = "ellefen://default-dir";
  
  /**
   * Made only when createXMLReader has to borrow a parser from the Platform, so the borrowed
   * parser can be given back once parsing has finished.
   */
  private static class ReuseSourceParser
    implements ProjectingXMLReader.ParsingFunctor
  {
    private final XMLReader sourceParser;
    private final Platform platform;
    
    public ReuseSourceParser(XMLReader sourceParser, Platform platform) {
      assert sourceParser != null;
      assert platform != null;
      
      this.sourceParser = sourceParser;
      this.platform = platform;
    }
    
    /**
     * Called from the reader's post-parsing step (see PassthroughXMLReader.postParsing), so the
     * parser is returned whether the parse succeeded or failed.
     */
    public void post() throws XQueryException {
      platform.giveXMLReader(sourceParser);
    }
  }
  
  private ProjectionFactory() {
    // must not instantiate
  }
  
  /**
   * String literal ASTNode.<br>
   * Determine identifier for projection.
   *
   * @param expression literal
   * @return identifier
   */
  public static String identifierFor(Literal expression) {
    assert expression != null;
    // The identifier is the literal's raw characters, so doc('a.xml') is keyed as "a.xml", the
    // same string the URI resolver later receives as href.
    return expression.getCharacters();
  }
  
  /**
   * Function name QName ASTNode.<br>
   * Determine identifier for projection.
   *
   * @param expression qualified name
   * @return identifier
   */
  public static String identifierFor(QName expression) {
    assert expression != null;
    // The cast requires the QName's value key to be a String; any other key type throws
    // ClassCastException.
    return (String) expression.getValueKey();
  }
  
  /**
   * External variable decl ASTNode.<br>
   * Determine identifier for projection.
   *
   * @param expression external prolog variable declaration
   * @return identifier
   */
  public static String identifierFor(VarDecl expression) {
    assert expression != null;
    assert expression.isProlog() && expression.isExternal();
    // Keys on the variable's original name rather than any other name the declaration may carry.
    QName name = expression.getOriginalName();
    return (String) name.getValueKey();
  }
  
  /**
   * Build-in function call ASTNode.<br>
   * Determine identifier for projection or,
   * in case of an argumented file collection build-in function, the path.
   *
   * @param expression function call
   * @return identifier, or null for an unsupported function
   */
  public static String identifierFor(FunctionCall expression) {
    assert expression != null;
    
    // HTTP calls are forced to -1 so they share the native-function branch below, whatever
    // built-in number they carry.
    final int builtIn =
      expression.isHttp() ? -1 : expression.getBuiltInFunction();
    
    String identifier = null;
    switch (builtIn) {
      case BuiltInFunctions.FN_DOC: // doc()
        assert expression.nrOfArguments() == 1;
        // document-uri
        final Expression arg0 =
            expression.getArguments().get(0);
        // Only a string literal gives a concrete key; any other argument, such as a variable or a
        // concatenation, maps to ComputedDocIdentifier, so all computed doc() calls share one
        // projection tree.
        if (arg0.getExpressionKind() == Expression.LITERAL) { // string literal
          // valid document uri
          identifier = identifierFor((Literal)arg0);
        } else {
          // computed document uri
          identifier = ComputedDocIdentifier;
        }
        break;
        
      case BuiltInFunctions.FN_COLLECTION: // file:collection()
        assert expression.isFileCollection();
        // dir-uri
        if (!expression.hasArguments()) {
          // file:collection()
          identifier = DefaultDirIdentifier;
        } else {
          assert expression.nrOfArguments() == 1;
          final Expression arg =
              expression.getArguments().get(0);
          // As for doc(), only a literal path becomes its own key; any computed path shares
          // ComputedDirIdentifier.
          if (arg.getExpressionKind() == Expression.LITERAL) { // string literal
            // valid dir uri
            identifier = identifierFor((Literal)arg);
          } else {
            // computed dir uri
            identifier = ComputedDirIdentifier;
          }
        }
        break;
        
      case -1:
        // native or http function
        assert expression.isNative() || expression.isHttp();
        final QName name = expression.getName();
        final int nortArgs = expression.nrOfArguments();
        // For a call to f in namespace urn:x with 2 arguments this gives "{urn:x}f(2)", the same
        // string the FunctionDecl overload builds from the declaration's parameter count, so a
        // call and its declaration map to one key.
        identifier = "{"+name.getNamespaceURI()+"}"+name.getLocalPart()+"("+nortArgs+")";
        break;
        
      default:
        // Any other built-in has no projection key; with assertions disabled the method returns
        // null.
        assert false;
        break;
    }
    
    return identifier;
  }
  
  /**
   * User function decl ASTNode.<br>
   * Determine identifier for projection.
   *
   * @param expression function declaration
   * @return identifier
   */
  public static String identifierFor(FunctionDecl expression) {
    assert expression != null;
    assert expression.isNative() ||
        expression.getType() == FunctionDecl.BUILT_IN && expression.getName().getLocalPart().startsWith("http-");
    
    final QName name = expression.getName();
    final int nortParams = expression.nrOfParameters();
    
    // Same key format as the native or HTTP call case, but counting declared parameters instead of
    // call arguments.
    return "{"+name.getNamespaceURI()+"}"+name.getLocalPart()+"("+nortParams+")";
  }
  
  /**
   * Compile/build projections from query ASTNode.
   * <p>
   * Note: prepareContext is used in checking if
   * file collection funcs are stable.<br>
   *
   * @param prepareContext
   * @param mainModule
   * @param interning
   * @return ProjectionRepository
   */
  public static ProjectionRepository compile(PrepareContextImpl prepareContext,
                                             MainModule mainModule,
                                             boolean interning)
    throws XQueryException
  {
    assert prepareContext != null;
    // The stability of file collections is read once here and passed to the compiler as a plain
    // flag.
    boolean stableFileCollection = prepareContext.isStableFileCollection();
    
    return ProjectionCompiler.compileQuery(mainModule,
                                          interning,
                                          stableFileCollection);
  }
  
  /**
   * Compile tree from expression ASTNode.<br>
   *
   * @param expression
   * @param interning
   * @param createInitialNodeStep
   * @return Tree
   */
  public static Tree compileExpression(Expression expression,
                                       boolean interning,
                                       boolean createInitialNodeStep)
    throws XQueryException
  {
    
    return ProjectionCompiler.compileExpression(expression,
                                                interning,
                                                createInitialNodeStep);
  }
  
  /**
   * Optimize ProjectionRepository.
   *
   * @param repository
   */
  public static void optimize(ProjectionRepository repository)
    throws XQueryException
  {
    ProjectionCompiler.optimize(repository);
  }
  
  /**
   * Optimize Tree.
   *
   * @param tree
   */
  public static void optimize(Tree tree)
    throws XQueryException
  {
    ProjectionCompiler.optimize(tree);
  }
  
  /**
   * Find steps in repository tree applied to given
   * expression ASTNode.<br>
   *
   * @param expression context expression
   * @param exprToFind expression to find
   * @param projectionId
   * @param repository
   * @return matched steps
   */
  public static Step[] findSteps(Expression expression,
                                 Expression exprToFind,
                                 String projectionId,
                                 ProjectionRepository repository)
    throws XQueryException
  {
    assert expression != null;
    assert exprToFind != null;
    assert projectionId != null;
    assert repository != null;
    
    // The id must name a tree in the repository; a missing id gives null here, and the overload
    // below asserts a non-null tree.
    final Tree tree = repository.get(projectionId);
    return findSteps(expression,
                     exprToFind,
                     tree,
                     null);
  }
  
  /**
   * Find steps in tree applied to given
   * expression ASTNode.<br>
   *
   * @param expression context expression
   * @param exprToFind expression to find
   * @param tree
   * @param initialSteps
   * @return matched steps
   */
  public static Step[] findSteps(Expression expression,
                                 Expression exprToFind,
                                 Tree tree,
                                 Step[] initialSteps)
    throws XQueryException
  {
    assert expression != null;
    assert exprToFind != null;
    assert tree != null;
    
    // The visitor starts from initialSteps, which is null when called through the repository
    // overload.
    final ProjectionCompiler.FindStepVisitor visitor =
      new ProjectionCompiler.FindStepVisitor(tree, initialSteps);
    
    visitor.exprToFind = exprToFind;
    // The visitor walks the context expression looking for exprToFind. The tree is reset before
    // the matched steps are returned, so each search on the same tree begins from a reset state.
    expression.accept(visitor);
    tree.reset();
    
    return visitor.matchedSteps;
  }
    
  /**
   * If necessary install custom URIResolver in
   * specified execution context.<br>
   *
   * @param executionContext
   */
  public static void installURIResolver(ExecutionContext executionContext)
    throws XQueryException
  {
    assert executionContext != null;
    
    final ProjectionRepository repository =
      executionContext.getProjectionRepository();
    
    // With no repository, or one holding no trees, nothing is projected and the evaluator keeps
    // its own resolver.
    if (repository == null || repository.isEmpty()) {
      // no projections
      return;
    }
    
    if (executionContext.hasExpressionEvaluator()) {
      // XTuple mediator
      
      final URIResolver customResolver =
        new ProjectingURIResolver(executionContext);
      
      final ExpressionEvaluator expressionEvaluator =
        executionContext.getExpressionEvaluator();

      // The same instance goes on both the configuration and the controller, so both resolve
      // through the projecting resolver.
      expressionEvaluator.getConfiguration().setURIResolver(customResolver);
      expressionEvaluator.getController().setURIResolver(customResolver);
    }
  }
  
  /**
   * Create XMLReader optionally for given <code>projectionId</code>.<br>
   *
   * @param projectionId
   * @param executionContext
   * @param parser source parser or null if it must be acquired from the platform
   * @param systemId
   * @param fromFileCollection
   * @return XMLReader
   */
  public static XMLReader createXMLReader(String projectionId,
                                          ExecutionContext executionContext,
                                          XMLReader parser,
                                          String systemId,
                                          boolean fromFileCollection)
    throws XQueryException
  {
    assert projectionId != null;
    assert executionContext != null;
    assert executionContext.getProjectionRepository() != null;
    
    final ProjectionRepository repository =
      executionContext.getProjectionRepository();
    
    // An exact key match wins. Otherwise the shared computed tree is used: for example, an href
    // "b.xml" that was never a doc() literal falls back to the ComputedDocIdentifier tree, if one
    // was compiled.
    Tree tree = repository.get(projectionId);
    if (tree == null) {
      /*
       * Should we apply a computed file collection or
       * a computed doc kind projection?
       */
      if (fromFileCollection) {
        tree = repository.get(ComputedDirIdentifier);
      } else {
        tree = repository.get(ComputedDocIdentifier);
      }
    }
    
    ProjectingXMLReader.ParsingFunctor parsingFunctor = null;
    // With no caller-supplied parser, one is borrowed from the platform and the functor returns it
    // after parsing. A caller's parser gets no functor and is not returned.
    if (parser == null) {
      final Platform platform = executionContext.getPlatform();
      parser = platform.getXMLReader();
      parsingFunctor = new ReuseSourceParser(parser, platform);
    }
    
    XMLReader reader;
    // With no tree, or one that keeps everything, projection would remove nothing, so the raw
    // parser is wrapped without projecting.
    if (tree == null || tree.everythingProjected) {
      reader = new PassthroughXMLReader(parser, parsingFunctor);
    } else {
      final ProjectingXMLReader projectingXMLReader =
        ProjectingXMLReader.createXMLReader(tree);
      
      projectingXMLReader.init(parser, systemId, parsingFunctor);
      reader = projectingXMLReader;
    }

    return reader;
  }

  /**
   * Forwards every SAX call to the delegate. Parse errors are rewrapped as SAXExceptions that
   * carry the system id, and the post-parsing functor runs after every parse.
   */
  static class PassthroughXMLReader implements XMLReader {
    private XMLReader delegate;
    private ProjectingXMLReader.ParsingFunctor parsingFunctor;
    
    PassthroughXMLReader(XMLReader delegate, ProjectingXMLReader.ParsingFunctor parsingFunctor) {
      assert delegate != null;
      
      this.delegate = delegate;
      // A null functor is replaced by the no-op one, so postParsing can always call post().
      this.parsingFunctor =
        parsingFunctor == null ?
        ProjectingXMLReader.NoopParsingFunctor :
        parsingFunctor;
    }
    
    public ContentHandler getContentHandler() {
      return delegate.getContentHandler();
    }
    public DTDHandler getDTDHandler() {
      return delegate.getDTDHandler();
    }
    public EntityResolver getEntityResolver() {
      return delegate.getEntityResolver();
    }
    public ErrorHandler getErrorHandler() {
      return delegate.getErrorHandler();
    }
    public boolean getFeature(String string) throws SAXNotRecognizedException, SAXNotSupportedException {
      return delegate.getFeature(string);
    }
    public Object getProperty(String string) throws SAXNotRecognizedException, SAXNotSupportedException {
      return delegate.getProperty(string);
    }

    public void parse(InputSource input) throws IOException, SAXException {
      // The flag keeps a failure in postParsing from replacing the parse error being thrown; a
      // post failure is raised only when the parse itself succeeded.
      boolean exception = false;
      
      try {
        delegate.parse(input);
      } catch (IOException e) {
        exception = true;
        // IOExceptions are also turned into SAXExceptions, so callers see one exception type
        // carrying the mediator message and the system id.
        throw new SAXException(
          MediatorMessage.createXMLParseXPathException(e, input.getSystemId()));
      } catch (SAXException e) {
        exception = true;
        throw new SAXException(
          MediatorMessage.createXMLParseXPathException(e, input.getSystemId()));
      } finally {
        try {
          postParsing();
        } catch (XQueryException e) {
          if (!exception)
            throw new SAXException(
              MediatorMessage.createXMLParseXPathException(e, input.getSystemId()));
        }
      }
    } // parse
    
    public void parse(String uri) throws IOException, SAXException {
      // Same error handling as parse(InputSource), using the uri string as the system id in
      // messages.
      boolean exception = false;
      
      try {
        delegate.parse(uri);
      } catch (IOException e) {
        exception = true;
        throw new SAXException(
          MediatorMessage.createXMLParseXPathException(e, uri));
      } catch (SAXException e) {
        exception = true;
        throw new SAXException(
          MediatorMessage.createXMLParseXPathException(e, uri));
      } finally {
        try {
          postParsing();
        } catch (XQueryException e) {
          if (!exception)
            throw new SAXException(
              MediatorMessage.createXMLParseXPathException(e, uri));
        }
      }
    }
    
    public void setContentHandler(ContentHandler handler) {
      delegate.setContentHandler(handler);
    }
    public void setDTDHandler(DTDHandler handler) {
      delegate.setDTDHandler(handler);
    }
    public void setEntityResolver(EntityResolver resolver) {
      delegate.setEntityResolver(resolver);
    }
    public void setErrorHandler(ErrorHandler handler) {
      delegate.setErrorHandler(handler);
    }
    public void setFeature(String string, boolean bool) throws SAXNotRecognizedException, SAXNotSupportedException {
      delegate.setFeature(string, bool);
    }
    public void setProperty(String string, Object object) throws SAXNotRecognizedException, SAXNotSupportedException {
      delegate.setProperty(string, object);
    }
    
    /**
     * Clears the delegate and the functor once the functor has run, so each PassthroughXMLReader
     * serves a single parse and does not keep the returned parser.
     */
    void postParsing() throws XQueryException {
      parsingFunctor.post();
      delegate = null;
      parsingFunctor = null;
    }
  } // PassthroughXMLReader
  
  /**
   * Custom URI resolver wrapping resolved sources
   * in projecting XML readers.
   */
  private static class ProjectingURIResolver implements URIResolver {
    private final ExecutionContext executionContext;
    private final Platform platform;
    private final URIResolver delegate;
    
    public ProjectingURIResolver(ExecutionContext executionContext)
      throws XQueryException
    {
      assert executionContext != null;
      
      this.executionContext = executionContext;
      platform = executionContext.getPlatform();
      // Captures whatever resolver the controller holds when this is built; it is asserted to be a
      // DDXQCustomURIResolver.
      delegate =
        executionContext.getExpressionEvaluator().getController().getURIResolver();
      assert delegate != null;
      assert delegate instanceof DDXQCustomURIResolver;
    }
    
    public Source resolve(String href, String base) throws TransformerException {
      try {
        // The evaluator's resolver is asked first; the platform resolver is the fallback only when
        // it returns null.
        Source source = delegate.resolve(href, base);
        if (source == null) {
          /*
           * System fallback.
           */
          source = platform.getURIResolver().resolve(href, base);
        }
        
        InputSource inputSource = null;
        XMLReader parser = null;
        String systemId = null;
        
        // A StreamSource is copied into an InputSource with its reader, byte stream and system id.
        // The parser stays null, so createXMLReader borrows one from the platform.
        if (source instanceof StreamSource) {
          final StreamSource streamSource = (StreamSource) source;
          systemId = streamSource.getSystemId();
          inputSource = new InputSource();
          inputSource.setCharacterStream(streamSource.getReader());
          inputSource.setByteStream(streamSource.getInputStream());
          inputSource.setSystemId(systemId);
        }
        
        // A SAXSource keeps its own input source and reader; a null reader there again means a
        // platform parser is borrowed.
        if (inputSource == null && source instanceof SAXSource) {
          final SAXSource saxSource = (SAXSource) source;
          inputSource = saxSource.getInputSource();
          parser = saxSource.getXMLReader();
          systemId = saxSource.getSystemId();
        }
        
        // Only stream and SAX sources get projected. Any other Source type, or a null from both
        // resolvers, is returned as it is.
        if (inputSource != null) {
          // The href is used as the projection id, and fromFileCollection is false, so an
          // unmatched href falls back to the computed doc() tree, never the directory one.
          parser = ProjectionFactory.createXMLReader(href,
                                                     executionContext,
                                                     parser,
                                                     systemId,
                                                     false);
          final SAXSource saxSource = new SAXSource();
          saxSource.setInputSource(inputSource);
          saxSource.setSystemId(systemId);
          saxSource.setXMLReader(parser);
          source = saxSource;
        }
        
        return source;
      } catch (XQueryException e) {
        // URIResolver can only throw TransformerException, so XQueryException is wrapped.
        throw new TransformerException(e);
      }
    }
  } // ProjectingURIResolver
  
} // ProjectionFactory
