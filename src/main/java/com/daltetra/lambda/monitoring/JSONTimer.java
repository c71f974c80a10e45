/*
 * Copies a Timer's count, rates and snapshot statistics into public fields at construction; the
 * snapshot values arrive in nanoseconds and are stored in microseconds.
 */
package com.daltetra.lambda.monitoring;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

public class JSONTimer {
    public JSONTimer() {
    }

    public JSONTimer(Timer timer) {

        Snapshot snapshot = timer.getSnapshot();
        count = timer.getCount();
        // getMax and getMin return long, so the division by 1000 is an integer division that
        // truncates before widening: 1,999 ns gives 1.0, while the mean would give 1.999.
        max = snapshot.getMax() / 1000;
        mean = snapshot.getMean() / 1000;
        min = snapshot.getMin() / 1000;
        p50 = snapshot.getMedian() / 1000;
        p75 = snapshot.get75thPercentile() / 1000;
        p95 = snapshot.get95thPercentile() / 1000;
        p98 = snapshot.get98thPercentile() / 1000;
        p99 = snapshot.get99thPercentile() / 1000;
        p999 = snapshot.get999thPercentile() / 1000;
        stddev = snapshot.getStdDev() / 1000;
        // Rates are events per second and are not scaled like the snapshot values.
        m15_rate = timer.getFifteenMinuteRate();
        m5_rate = timer.getFiveMinuteRate();
        m1_rate = timer.getOneMinuteRate();
        mean_rate = timer.getMeanRate();
    }

    public long count;
    public double max;
    public double mean;
    public double min;
    public double p50;
    public double p75;
    public double p95;
    public double p98;
    public double p99;
    public double p999;
    public double stddev;
    public double m15_rate;
    public double m5_rate;
    public double m1_rate;
    public double mean_rate;
}
