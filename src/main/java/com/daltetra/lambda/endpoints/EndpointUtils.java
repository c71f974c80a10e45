/*
 * Converts a string into a Long, Double or Boolean according to a java.sql.Types code, returning
 * the string itself whenever it does not parse.
 */
package com.daltetra.lambda.endpoints;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.classpathfix.DKULongs;

import java.sql.Types;

import org.apache.commons.lang.StringUtils;

public class EndpointUtils {

    public static Object getSQLValue(String value, Integer sqlType) {
        // A missing type is treated as VARCHAR, so the string is kept as is.
        if(sqlType == null) {
            sqlType = Types.VARCHAR;
        }
        // Both null and "" map to null before any type check.
        if(StringUtils.isEmpty(value)) {
            return null;
        } else if(sqlType == Types.BIGINT || sqlType == Types.INTEGER || sqlType == Types.SMALLINT || sqlType == Types.TINYINT) {
            // A non-numeric value such as "12a" comes back as the original string rather than an
            // error.
            Long l = DKULongs.tryParse(value);

            if(l != null) {
                return l;
            } else {
                return value;
            }
        // 100 and 101 are vendor-specific floating point type codes
        } else if(sqlType == Types.DOUBLE || sqlType == Types.FLOAT || sqlType == Types.REAL || sqlType == Types.NUMERIC || sqlType == 100 || sqlType == 101) {
            Double d = DKUDoubles.tryParse(value);

            if(d != null) {
                return d;
            } else {
                return value;
            }
        } else if(sqlType == Types.BOOLEAN) {
            // Only the exact lowercase literals convert; "True" or "1" stay strings.
            if("true".equals(value) || "false".equals(value)) {
                return Boolean.parseBoolean(value);
            } else {
                return value;
            }
        } else {
            return value;
        }
    }
}
