package com.daltetra.dip.sql.queries;

import com.daltetra.dip.utils.ErrorContext;

/** Builds a SQL expression. */
public class ExpressionBuilder {
    private final QueryAst.Expression expression;

    ExpressionBuilder(QueryAst.Expression expression) {
        this.expression = expression;
    }

    QueryAst.Expression getExpression() {
        return expression;
    }

    /** This expression equals the string value (written as a literal; null tests IS NULL). */
    public ExpressionBuilder eq(String value) {
        if (value == null) {
            return new ExpressionBuilder(d -> expression.toSQL(d) + " IS NULL");
        }
        return new ExpressionBuilder(d -> expression.toSQL(d) + " = " + d.quoteString(value));
    }

    /** This expression, a timestamp without time zone held in that time zone, as a point in time. */
    public ExpressionBuilder convertFromTz(String timezone) {
        return new ExpressionBuilder(d -> d.convertFromTz(expression.toSQL(d), timezone));
    }

    public static class ExpressionBuilderFactory {
        /** A constant: a number, a string or null. */
        public ExpressionBuilder cst(Object value) {
            if (value == null) {
                return new ExpressionBuilder(d -> "NULL");
            } else if (value instanceof Number) {
                return new ExpressionBuilder(d -> value.toString());
            } else if (value instanceof String) {
                return new ExpressionBuilder(d -> d.quoteString((String) value));
            }
            throw ErrorContext.iaef("Unsupported constant: %s", value);
        }

        /** A column, by name. */
        public ExpressionBuilder col(String name) {
            return new ExpressionBuilder(d -> d.quoteIdentifier(name));
        }
    }
}
