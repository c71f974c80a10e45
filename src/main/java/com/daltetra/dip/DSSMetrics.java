/*
 * Keeps one static registry for the whole process. timeCtx wraps a Timer in an AutoCloseable for
 * use in try-with-resources. registerJVMMetrics adds the memory, GC and thread gauge sets under
 * the jvm.* prefixes, and startJMXReporter publishes the registry over JMX.
 */
package com.daltetra.dip;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.jmx.JmxReporter;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;

/** The process-wide metrics registry. */
public class DSSMetrics {
    private static final MetricRegistry REGISTRY = new MetricRegistry();

    public static MetricRegistry registry() {
        return REGISTRY;
    }

    /** Times a block: the timer is updated when the context is closed. */
    public static class TimeCtx implements AutoCloseable {
        private final Timer.Context ctx;

        TimeCtx(Timer timer) {
            // Timing starts when the context is built, so it is meant to be created right where
            // the timed block begins.
            this.ctx = timer.time();
        }

        @Override
        public void close() {
            ctx.stop();
        }
    }

    public static TimeCtx timeCtx(Timer timer) {
        return new TimeCtx(timer);
    }

    /** Called once, at the start of the process. */
    public static void registerJVMMetrics() {
        // The registry rejects a name it already holds, so a second call throws
        // IllegalArgumentException.
        REGISTRY.register("jvm.memory", new MemoryUsageGaugeSet());
        REGISTRY.register("jvm.gc", new GarbageCollectorMetricSet());
        REGISTRY.register("jvm.threads", new ThreadStatesGaugeSet());
    }

    public static void startJMXReporter() {
        // The reporter is not kept, so it runs until the process ends.
        JmxReporter.forRegistry(REGISTRY).build().start();
    }
}
