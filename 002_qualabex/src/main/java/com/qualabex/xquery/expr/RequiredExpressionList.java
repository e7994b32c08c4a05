/*
 * Gives subclasses one expression list that is never set to null, since the no-argument
 * constructor supplies a new DefaultExpressionList. setExpressionList reports the change, while
 * setExpressionList2 only attaches the list to this owner and sends no report.
 */
package com.qualabex.xquery.expr;

/**
 * 要求必须设有表达式列表的表达式（即<code>ExpressionList</code>的表达式）。
 * <code>RequiredExpressionList</code>扩展{@link Expression}。
 *
 */
abstract class RequiredExpressionList extends Expression {

    private ExpressionList expressionList;

    RequiredExpressionList() {
        this(new DefaultExpressionList());
    }
    
    RequiredExpressionList(ExpressionList list) {
        setExpressionList(list);
    }

    ExpressionList getExpressionList() {
        return expressionList;
    }

    void setExpressionList(ExpressionList list) {
        assert list != null;
        // The old list is reported before the field changes; during construction it is null.
        expressionListPropertyChanged(this.expressionList, list);
        this.expressionList = list;
    }
    
    void setExpressionList2(ExpressionList list) {
        assert list != null;
        // 只设置所属表达式，不发出属性变更通知
        if (list != null)
            list.setOwningExpression(this);
        this.expressionList = list;
    }
    
}
