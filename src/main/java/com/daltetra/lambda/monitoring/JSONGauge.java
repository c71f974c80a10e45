/*
 * Mutable holder for one double gauge reading, defaulting to zero.
 */
package com.daltetra.lambda.monitoring;

public class JSONGauge {
    public JSONGauge() {

    }

    public double value;
}
