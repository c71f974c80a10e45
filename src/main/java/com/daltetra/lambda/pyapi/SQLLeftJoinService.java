/*
 * Declares an empty class with no fields or methods.
 */
package com.daltetra.lambda.pyapi;

public class SQLLeftJoinService {
}
