package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.GenerationContext;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * A projection whose items contain aggregate functions, so that it yields
 * one row (or one row per group when its operand is an UnOpGroup). It is
 * written to SQL like a projection.
 */
public final class UnOpAggregate extends UnOpProject {

    public UnOpAggregate(Expression relation, GenerationContext generationContext) {
        super(relation, generationContext);
    }

    public int getExpressionKind() {
        return 36;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
