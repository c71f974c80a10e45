/*
 * Copies a Meter's total count and its 1-, 5-, 15-minute and mean rates, in events per second,
 * into public fields at construction.
 */
package com.daltetra.lambda.monitoring;

import com.codahale.metrics.Meter;

public class JSONMeter {
    public JSONMeter() {
    }
    public JSONMeter(Meter meter) {
        count = meter.getCount();
        m15_rate = meter.getFifteenMinuteRate();
        m5_rate = meter.getFiveMinuteRate();
        m1_rate = meter.getOneMinuteRate();
        mean_rate = meter.getMeanRate();
    }
    public long count;
    public double m15_rate;
    public double m5_rate;
    public double m1_rate;
    public double mean_rate;
}
