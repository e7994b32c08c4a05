/*
 * Models an element type that keeps its content sequence and its attribute list next to the
 * element declaration given to the superclass. The equality checks compare both parts by reference
 * first and then with equals, and strict mode also requires the same tree node. The
 * package-private constructor stores both parts. When assertions are on, it checks that the
 * content holds no attribute types and that the attribute part holds only attribute types. A
 * static helper prints a content tree as indented text, recursing into nested preserved elements
 * and type operations.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.ElementDeclaration;
import com.qualabex.xquery.util.XQueryException;

import java.io.PrintStream;
import java.util.Iterator;

public class XQPreserveType extends XQElemuteType {
    private XQType content_;     //子元素schema
    private XQType attributes_;    //属性列表
    private boolean recursiveDef_; //是否递归定义的元素
    
    @Override
	public boolean equalsIgnoreOccurrence(XQType obj, boolean strict){
    	// Identity shortcut, taken before any cast is attempted.
    	if (obj == this)
            return true;

        // Classes must match exactly, so an XQSimplePreserveType never equals a plain
        // XQPreserveType with the same fields.
        if (!obj.getClass().equals(getClass()) || !super.equalsIgnoreOccurrence(obj, strict) )
            return false;

        // Each part matches when both references are identical (both null included) or both are
        // non-null. Content is compared with equals only in strict mode, while attributes are
        // always compared with equals. Strict mode also requires the same tree node.
        return (((XQPreserveType)obj).content_ == content_ || ((XQPreserveType)obj).content_ != null && content_ != null
        		&& (!strict || ((XQPreserveType)obj).content_.equals(content_)))
        		&& (((XQPreserveType)obj).attributes_ == attributes_ || ((XQPreserveType)obj).attributes_ != null && attributes_ != null
        		&& ((XQPreserveType)obj).attributes_.equals(attributes_))
        		&& (!strict || ((XQSingleType) obj).getTreeNode() == getTreeNode());
    }
    
    @Override
	public boolean equalsXPathLocation(XQType other){
    	if (super.equalsXPathLocation(other)) {
            if (other instanceof XQPreserveType) {
                // Content, attributes and tree node are compared only when the other type is also
                // preserved. Any other type that passes the superclass location check counts as
                // equal.
                return (((XQPreserveType) other).content_ == content_ || ((XQPreserveType) other).content_ != null
                        && content_ != null && ((XQPreserveType) other).content_.equals(content_))
                        && (((XQPreserveType) other).attributes_ == attributes_ || ((XQPreserveType) other).attributes_ != null
                        && attributes_ != null && ((XQPreserveType) other).attributes_.equals(attributes_))
                        && ((XQSingleType) other).getTreeNode() == getTreeNode();
            }
        	return true;
        }
        return false;
	}
	
    
    @Override
	public boolean isPreserve(){
    	return true;
    }

    // 可能是null
    public XQType getAttributes() {
        return attributes_;
    }

    public XQType getContentSequence() {
        return content_;
    }

    
    public static void debugLogContent(final PrintStream out, XQType content){
    	XQType.UnaryFunctor functor = new XQType.UnaryFunctor()
    	{
    		// Nesting level shared by the recursive calls of this one functor; each level indents
    		// by four spaces.
    		int depth = 0;
    		
    		@Override
			public XQType f(XQType type) throws XQueryException {
    			if (type instanceof XQPreserveType)
    			{
    				out.print(printSpace(out, depth * 4));
    				out.print(type.toString());
    				
    				// Depth rises before the child content is printed and falls afterwards. Nested
    				// elements therefore appear one level deeper, and later siblings return to the
    				// parent's level.
    				depth++;
    				out.print("\r\n");
    				out.print(printSpace(out, depth * 4));
    				out.print("|\r\n");
    				out.print(printSpace(out, depth * 4));
    				out.print("+\r\n");
    				
    				// A preserved element without content prints only its header and the connector
    				// lines.
    				if (((XQPreserveType)type).getContentSequence() != null)
    					f(((XQPreserveType)type).getContentSequence());
    				out.print("\r\n");
    				
    				depth--;
    			}
    			else if (type instanceof XQTypeOperation){
    				Iterator iter = ((XQTypeOperation)type).getIterator();
    				// Members of a union are separated by a bar, and members of any other
    				// operation by a comma.
    				String sep = (type instanceof XQTypeUnion ? " | " : " , ");
    				out.print("(\r\n");
    				while (iter.hasNext())
    				{
    					XQType t = (XQType)iter.next();
    					f(t);
    					if (iter.hasNext()){
            				out.print("\r\n");
    						out.print(sep);
            				out.print("\r\n");
    					}
    				}
    				out.print("\r\n)\r\n");
    			}
    			else
    			{
    				out.print(printSpace(out, depth * 4));
    				out.print(type.toString());
    				out.print("\r\n");
    			}
    			
    			return null;
    		}
    	};
    	
    	
    	try {
			functor.f(content);
		} catch (XQueryException ex) {
			
			// Reaching this catch trips an assertion when assertions are enabled; otherwise the
			// exception is dropped and printing just stops.
			assert (false);
		}
    }

    protected boolean isRecursiveDef() {
        return recursiveDef_;
    }

    protected void setRescursiveDef(boolean b) {
        recursiveDef_ = b;
    }
    
    
    @Override
	protected boolean debugStateCheck(){
    	return super.debugStateCheck() && debugStateCheck(this);
    }
    protected static boolean debugCheckContent(XQType content){
    	XQType.UnaryFunctor functor = new XQType.UnaryFunctor(){
    		@Override
			public XQType f(XQType type) throws XQueryException {
    			// Recursion descends only through preserved elements that have content; every
    			// other type is visited and ignored.
    			if (type instanceof XQPreserveType && ((XQPreserveType)type).getContentSequence() != null){
    				((XQPreserveType)type).getContentSequence().forEachR(this);
    			}
    			return null;
    		}
    	};
    	
    	try {
			content.forEachR(functor);
		} catch (XQueryException ex) {
			return true;
		}
		
		return true;
    }
    
    protected static boolean debugStateCheck(XQPreserveType type){
    	BooleanFunction notAttribute = new XQType.BooleanFunction(){
			@Override
			public boolean f(XQType type){
				return !type.isAttribute();
			}
    	};
    	BooleanFunction isAttribute = new XQType.BooleanFunction(){
			@Override
			public boolean f(XQType type){
				return type.isAttribute();
			}
    	};
    	
    	// forEachR applies the predicate across the type tree. Content must contain no attribute
    	// type and the attribute part must contain only attribute types; a null part passes.
    	if (type.content_ != null && !type.content_.forEachR(notAttribute))
    		return false;
    	if (type.attributes_ != null && !type.attributes_.forEachR(isAttribute))
    		return false;
    	
    	return true;
    }
    
    XQPreserveType(ElementDeclaration decl, XQType contentSequence, XQType attributes) {
        super(decl);
        attributes_ = attributes;
        content_ = contentSequence;
        
    	// Runs only with assertions enabled, after both fields are set, because the check reads
    	// them.
    	assert(debugStateCheck(this));
    }

    // 空格直接输出到out，返回空串
    private static String printSpace(PrintStream out, int depth)
    {
    	StringBuffer sb = new StringBuffer();
    	for (int i=0; i<depth; i++)
    	{
    		out.print(" ");
    	}
    	
    	return sb.toString();
    }
}
