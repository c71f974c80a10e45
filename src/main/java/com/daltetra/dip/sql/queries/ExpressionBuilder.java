package com.daltetra.dip.sql.queries;

/** Builds a SQL expression. */
public class ExpressionBuilder {
    /**
     * Never changed: each operation returns a new builder wrapping this one.
     */
    private final QueryAst.Expression expression;

    ExpressionBuilder(QueryAst.Expression expression) {
        this.expression = expression;
    }

    QueryAst.Expression getExpression() {
        return expression;
    }

    /** This expression equals the string value, written as a literal. */
    public ExpressionBuilder eq(String value) {
        // Quoted by the dialect only when SQL is rendered, so one builder renders for any dialect.
        return new ExpressionBuilder(d -> expression.toSQL(d) + " = " + d.quoteString(value));
    }

    /** This expression, a timestamp without time zone held in that time zone, as a point in time. */
    public ExpressionBuilder convertFromTz(String timezone) {
        return new ExpressionBuilder(d -> d.convertFromTz(expression.toSQL(d), timezone));
    }

    public static class ExpressionBuilderFactory {
        public ExpressionBuilder cst(int value) {
            // An int literal needs no quoting.
            return new ExpressionBuilder(d -> String.valueOf(value));
        }

        /** A column, by name. */
        public ExpressionBuilder col(String name) {
            // The name is quoted by the dialect passed to toSQL, not here.
            return new ExpressionBuilder(d -> d.quoteIdentifier(name));
        }
    }
}
