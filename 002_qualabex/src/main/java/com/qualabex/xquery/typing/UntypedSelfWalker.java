/*
 * Resolves the self axis for untyped nodes: a context that passes the node test is returned as it
 * is, except that a name test on an XQElemuteType also compares names.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.XQueryException;

class UntypedSelfWalker extends UntypedTreeWalker{
//继承自UntypedTreeWalker类，遍历XML Schema树节点
	public UntypedSelfWalker(PathResolver pathResolver, AxisStep step) {
		super(pathResolver, step);
	}

	//名称测试只与元素或属性类型的名称比较
	public XQType resolve(XQNodeType contextType) {
		// A failing node test gives noMatch before any name is compared.
		if (!matchNodeTest(contextType))  //判断该类型是否与指定的类型相同
			return pathResolver_.noMatch();
		else {
			XQType result = null;
			Expression nodeTest = step_.getNodeTest(); //当前路径步骤的节点测试表达式
			if (	nodeTest instanceof NameTest &&
				contextType instanceof XQElemuteType) {
				// When the names differ, result stays null and a generic untyped result built
				// without a context type is returned instead of noMatch.
				QName expName = ((NameTest)nodeTest).getName();  //NameTest是Expression的子类
				QName actName = ((XQElemuteType)contextType).getQName(); //得到QName对象
				try {
					if (actName.equalsExpression(expName)) //Compares this QName with another QName based on an XPath expression.
						result = contextType;
				} catch (XQueryException e) {
					// equalsExpression is not expected to throw; with assertions off the same
					// fallback applies.
					assert(false);
				}
			} else
				result = contextType;
				
		if (result == null)
			result = createUntypedResult((XQNodeType)null);
		
		assert(result != null);
		
			return result;
		}
		
	}
}
