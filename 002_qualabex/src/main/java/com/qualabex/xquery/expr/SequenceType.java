/*
 * Represents a sequence type as an occurrence code plus an item type. ZERO stands for the empty
 * sequence and is the only code allowed with a null item type. Assertions limit the item type to
 * AtomicType, KindTest or AnyItemType. getOccurrenceIndicatorAsString gives the indicator symbol
 * for each code. Cloning keeps a null item type null.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * 表示一个<em>SequenceType</em>表达式。
 * XQuery规范参见<em>SequenceType</em>。
 *
 */
public class SequenceType extends Expression {

    /**
     * ?，0次或1次出现。
     */
    public static final int ZERO_OR_ONE = 100;
    /**
     * *，0次或多次出现。
     */
    public static final int ZERO_OR_MORE = 101;
    /**
     * +，1次或多次出现。
     */
    public static final int ONE_OR_MORE = 102;
    /**
     * 未修饰符，1次出现。
     */
    public static final int ONE = 103;
    /**
     * empty-sequence()，空序列。
     */
    public static final int ZERO = 104;
    
    private Expression itemType;
    /**
     * Must be set before itemType, because the null check in setItemType reads it.
     */
    private int occurrenceIndicator;

    public SequenceType(int occurrenceIndicator) {
        // Meant for ZERO; any other code fails the null-item assertion in setItemType.
        this(occurrenceIndicator, null);
    }

    public SequenceType(int occurrenceIndicator, Expression itemType) {
        // Must come before setItemType; otherwise occurrenceIndicator is still 0 and new
        // SequenceType(ZERO) would fail the assertion on its null item type.
        setOccurrenceIndicator(occurrenceIndicator);
        setItemType(itemType);
    }

    public Expression getItemType() {
        return itemType;
    }

    public void setItemType(Expression itemType) {
        assert itemType != null || this.occurrenceIndicator == ZERO;
        assert itemType == null || itemType instanceof AtomicType || itemType instanceof KindTest || itemType instanceof AnyItemType;
        expressionPropertyChanged(this.itemType, itemType);
        this.itemType = itemType;
    }

    public int getOccurrenceIndicator() {
        return occurrenceIndicator;
    }
    
    public String getOccurrenceIndicatorAsString() {
        // ZERO_OR_MORE gives "*". ONE and ZERO both give the empty string, so the string alone
        // cannot tell them apart.
        switch (getOccurrenceIndicator()) {
            case ZERO_OR_ONE:
                return "?";
            case ZERO_OR_MORE:
                return "*";
            case ONE_OR_MORE:
                return "+";
            case ONE:
            case ZERO:
                return "";
            default:
                assert false;
                return "UnknownOccurrenceIndicator";
        }
    }

    public void setOccurrenceIndicator(int occurrenceIndicator) {
        assert occurrenceIndicator == ZERO_OR_ONE
            || occurrenceIndicator == ZERO_OR_MORE
            || occurrenceIndicator == ONE_OR_MORE
            || occurrenceIndicator == ONE
            || occurrenceIndicator == ZERO;
        this.occurrenceIndicator = occurrenceIndicator;
    }
    
    public boolean isEmpty() {
        return this.occurrenceIndicator == ZERO;
    }
    
    public void setEmpty() {
        // Only the code changes; any item type already set is kept.
        setOccurrenceIndicator(ZERO);
    }

    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 61;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // A null item type, which only ZERO allows, is passed through rather than cloned.
        Expression it =
            this.itemType == null
            ? null
            : this.itemType._cloneExpression(cloneContext);
        Expression clone = new SequenceType(
            this.occurrenceIndicator,
            it
        );
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }
    
}
