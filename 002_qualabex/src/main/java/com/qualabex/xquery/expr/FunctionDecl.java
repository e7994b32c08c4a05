package com.qualabex.xquery.expr;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.util.XQueryException;

import java.util.Set;

/**
 * FunctionDecls simply contain the name, parameters, result type and body
 * of the function.
 */
public class FunctionDecl extends OptionalExpressionList
{
    /**
     * Namespace prefix tested by isNative.
     */
    public final static String NATIVE_URI_PREFIX = "ddtekjava:";

    public static final int BUILT_IN = 0;
    public static final int USER_DEFINED = 1;    
    
    /**
     * Creates a FunctionCall using a list of FunctionDecls. The caller must determine the arity
     * and supply the list of FunctionDecls that have the arity. The name of the first FunctionDecl
     * is used as the name of the call.
     * @param arguments The actual arguments to be used in the function call. its length needs to match that of
     * the length of the parameters for the FunctionDecls that are supplied.
     * @return The function call with the supplied FunctionDecls set on it.
     */
    public static FunctionCall createFunctionCall(FunctionDecl[] functionDeclarations, ExpressionList arguments)
    {
        // The array must also be non-empty. Only the first element supplies the name, and it is
        // cloned so the call does not share the QName object with the declaration.
        assert (functionDeclarations != null);
        FunctionDecl decl = functionDeclarations[0];
        QName name = decl.getName().cloneQName();
    
        // create the FunctionCall
        FunctionCall fc = new FunctionCall(name, arguments);
    
        // set the overloaded FunctionDecls for this call
        fc.setFunctionDeclarations(functionDeclarations);
        return fc;
    }

// variable descriptions
   /**
	 * the type of function, this is either a built-in function or a user defined function.
	 */
   private int type;                  // one of "BUILT_IN", "USER_DEFINED"
   private QName name;
   /**
	 * the original name of the function, or null if it is the same as the name
	 */
   private QName originalName;
   private SequenceType resultType;
   private Expression body; 
// other description
   /**
	 * true if the function is external, otherwise it should have a body
	 */
   private boolean external = true;
   /**
	 * true if the function body makes a reference to the function within the body
	 */
   private boolean recursive = false;
	 /**
	  * SQLAdaptor specific extension used to define if the function we are dealing with was found in the SQLAdaptorExternal
	  */
   private Boolean isSQLAdaptorExtension = null;
   private boolean updatingFunction = false;
   private boolean isPassThrough;
   private Set functionDependencies;  // the other functions that this function depends on
   
   /**
    * Creates an external FunctionDecl
    * @param name
    */
   public FunctionDecl(QName name)
   {
      this(name, (SequenceType)null);
   }
   /**
    * Creates an external FunctionDecl
    * @param name
    */
   public FunctionDecl(QName name, SequenceType resultType)
   {
      this(name, (ExpressionList)null, resultType);
   }
   /**
    * Creates an external FunctionDecl
    * @param name
    * @param parameters
    */
   public FunctionDecl(QName name, ExpressionList parameters)
   {
      this(name, parameters, (SequenceType)null);
   }
   /**
    * Creates an external FunctionDecl
    * @param name
    * @param parameters
    * @param resultType
    */
   public FunctionDecl(QName name, ExpressionList parameters, SequenceType resultType)
   {
      // External constructors never call setBody, so body stays null and external keeps its
      // default of true.
      setType(USER_DEFINED);
      setName(name);
      setParameters(parameters);
      setResultType(resultType);
   }

   public FunctionDecl(QName name, Expression body)
   {
      this(name, (ExpressionList)null, body);
   }

   public FunctionDecl(QName name, ExpressionList parameters, Expression body)
   {
      this(name, parameters, null, body);
   }

   public FunctionDecl(QName name, SequenceType resultType, Expression body)
   {
      this(name, null, resultType, body);
   }

   public FunctionDecl(QName name, ExpressionList parameters, SequenceType resultType, Expression body)
   {
      setType(USER_DEFINED);
      // Must precede setBody. With external still true, setBody's assertion would accept a null
      // body.
      setExternal(false);
      setName(name);
      setParameters(parameters);
      setResultType(resultType);
      setBody(body);
   }

   /**
	 * get type of function, built in or user defined
	 * @return the type of the function
	 * @see #BUILT_IN
	 * @see #USER_DEFINED
	 */
   public int getType()
   {
      return type;
   }
   public String getTypeAsString()
   {
      switch (getType())
      {
      case BUILT_IN:
         return "built-in";
      case USER_DEFINED:
         return "user-defined";
      default:
         // Reached only if type bypassed setType; without assertions enabled, the method returns
         // "UnknownType".
         assert (false);
         return "UnknownType";
      }
   }
   public void setType(int type)
   {
      // Only the two constants are accepted, and only when assertions are enabled.
      assert (type == BUILT_IN || type == USER_DEFINED);
      this.type = type;
   }
   public boolean isBuiltIn()
   {
      return (type == BUILT_IN);
   }
   public boolean isUserDefined()
   {
      return (type == USER_DEFINED);
   }
   /**
	 * get the name of the function within the function declaration
	 * @return the name of the function within this function declaration as a QName
	 */
   public QName getName()
   {
      return name;
   }
   public void setName(QName name)
   {
//    name is required
      assert (name != null);
      expressionPropertyChanged(this.name, name);
      this.name = name;
   }
   /**
	 * returns the original name of the function, or the name if no original name was set.
	 * @return the original name of the function as a QName
	 */
   public QName getOriginalName()
   {
      // A null originalName means the original name equals the current name.
      return originalName == null ? name : originalName;
   }
   public void setOriginalName(QName originalName)
   {
      expressionPropertyChanged(this.originalName, originalName);
      this.originalName = originalName;
   }
   /**
	 * get the result type of the function
	 * @return the result type of the function as a SequenceType
	 */
   public SequenceType getResultType()
   {
      return resultType;      
   }
   public boolean hasResultType()
   {
      return (resultType != null);
   }
   public void setResultType(SequenceType resultType)
   {
      expressionPropertyChanged(this.resultType, resultType);
      this.resultType = resultType;
   }
   /**
	 * get the body of the function
	 * @return the body of the function as an Expression
	 */
   public Expression getBody()
   {
      return body;      
   }
   public void setBody(Expression body)
   {
//    body will not be null unless this is an external function
      assert (body != null || isExternal());
      expressionPropertyChanged(this.body, body);
      this.body = body;
   }
   /**
	 * Tests if the function is external or not
	 * @return true if it is external false otherwise
	 */
   public boolean isExternal()
   {
      return external;
   }
   public void setExternal(boolean external)
   {
      this.external = external;
   }
   /**
	 * Tests if the function is recursive or not
	 * @return true it is recursive 
	 */
   public boolean isRecursive()
   {
      return recursive;
   }
   public void setRecursive(boolean recursive)
   {
      this.recursive = recursive;
   }

   public boolean isUpdatingFunction()
   {
	   return updatingFunction;
   }

   public void setUpdatingFunction(boolean updatingFunction)
   {
	   this.updatingFunction = updatingFunction;
   }

   public boolean isPassThrough()
   {
      return isPassThrough;
   }

   public void setPassThrough(boolean isPassThrough)
   {
      this.isPassThrough = isPassThrough;
   }

   /**
	 * Tests if the function is actually a SQLAdaptor extension or not, this is done by checking the
	 * namespace with the QName name. The result is cached.
	 * @return true if it is an extension false otherwise
	 */
   public boolean isSQLAdaptorExtension()
   {
      // Computed once from the namespace of name and cached. null means not yet computed.
      if (isSQLAdaptorExtension == null)
          isSQLAdaptorExtension = Constants.isSQLAdaptorExternalFunctionUri(name.getNamespaceURI()) ? Boolean.TRUE : Boolean.FALSE;
      // Identity comparison holds because this field is only ever given Boolean.TRUE,
      // Boolean.FALSE or a copied value of it.
      return (isSQLAdaptorExtension == Boolean.TRUE);
   }   
    
    /**
	 * Tests if the function is native Java or not, this is done by checking that it is an external
	 * user defined function whose namespace starts with NATIVE_URI_PREFIX.
	 * @return true if it is native false otherwise
	 */
    public boolean isNative()
    {
        // All three conditions are needed: a user-defined, external function in a namespace
        // beginning with NATIVE_URI_PREFIX.
        return (type == USER_DEFINED &&
                external && 
                name.getNamespaceURI().startsWith(NATIVE_URI_PREFIX));
    } 

    /**
	 * tests if it has any parameters
	 * @return true if it has parameters false otherwise
	 */
   public boolean hasParameters()
   {
      return hasExpressions();
   }
   /**
	 * accessor that uses the inherited expression list from OptionalExpressionList, only existing to map into it with naming
	 * that makes sense within this context
	 * @return returns the inherited expression list, which is used as the list of parameters to the function call
	 */
   public ExpressionList getParameters()
   {
      return getExpressionList();
   }

   public int nrOfParameters()
   {
      ExpressionList parameters = getParameters();
      // A null parameter list counts as zero parameters.
      return (parameters == null) ? 0 : parameters.size();
   }

   /**
	 * set the parameters of the function
	 * @param parameters the list of parameters which this function declaration is using
	 */
   public void setParameters(ExpressionList parameters)
   {
      setExpressionList(parameters);
   }
   public Set getFunctionDependencies()
   {
      return functionDependencies;
   }
   public void setFunctionDependencies(Set functionDependencies)
   {
      this.functionDependencies = functionDependencies;
   }
   public FunctionCall createFunctionCall(ExpressionList arguments, StaticContext staticContext)
   {
      // Looks up every declaration with this name and argument count; null arguments count as
      // arity 0. The call's name comes from the first declaration found.
      return createFunctionCall(staticContext.getFunction(name, arguments == null ? 0 : arguments.size()), arguments);
   }
   // implements the visitor pattern
   public void accept(ExpressionVisitor visitor)
      throws XQueryException
   {
      visitor.visit(this);
   }

   public int getExpressionKind()
   {
      return 33;
   }

   // Returns a copy of this Expression.  See the comments in Expression.
   public Expression _cloneExpression(CloneContext cloneContext)
      throws XQueryException
   {
      // Same pre- and post-visit bracketing as FLWORExpr cloning: pre before any part is cloned,
      // post on the finished clone.
      if (cloneContext.uniqueVariableNameContext != null)
         cloneContext.uniqueVariableNameContext.preVisitor.visit((FunctionDecl)null);
      FunctionDecl clone = null;
      QName n = name.cloneQName(cloneContext);
      QName on = originalName == null ? null : originalName.cloneQName(cloneContext);
      ExpressionList l = hasExpressions() ? getExpressionList().cloneExpressionList(cloneContext) : null;
      SequenceType rt = resultType != null ? (SequenceType)resultType._cloneExpression(cloneContext) : null;
      // External declarations are rebuilt without a body, because body is null for them.
      if (external)
      {
         clone = new FunctionDecl(n, l, rt);
      }
      else
      {
         Expression b = body._cloneExpression(cloneContext);
         clone = new FunctionDecl(n, l, rt, b);
      }
      // Both constructors force USER_DEFINED, so type is copied afterwards; otherwise a built-in
      // declaration would clone as user-defined.
      clone.type = type;
      clone.setOriginalName(on);
      clone.recursive = recursive;
      // Copies the cached answer, including null when not yet computed.
      clone.isSQLAdaptorExtension = isSQLAdaptorExtension;
      clone.updatingFunction = updatingFunction;
      clone.isPassThrough = isPassThrough;
      cloneCommonExpressionProperties(cloneContext, this, clone);
      if (cloneContext.uniqueVariableNameContext != null)
         cloneContext.uniqueVariableNameContext.postVisitor.visit(clone);
      return clone;
   }
}
