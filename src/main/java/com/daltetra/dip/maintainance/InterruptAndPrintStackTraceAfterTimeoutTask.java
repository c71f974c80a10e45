package com.daltetra.dip.maintainance;

import com.daltetra.dip.utils.DKULogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A Quartz job whose run is watched: if it still runs after the timeout, the stack of its thread is
 * logged and the thread is interrupted.
 */
public abstract class InterruptAndPrintStackTraceAfterTimeoutTask implements Job {
    /**
     * 10 minutes, which is 600000 ms.
     */
    private static final long TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);

    /**
     * One daemon thread watches every task of this class, and it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "dku-task-timeout-watchdog");
        t.setDaemon(true);
        return t;
    });

    public abstract void executeWithTimeout(JobExecutionContext context) throws JobExecutionException;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        Thread runner = Thread.currentThread();
        // [0]: the task is over, [1]: the watchdog interrupted it; both under the array's lock
        boolean[] state = new boolean[2];
        // The lock and state[0] stop the watchdog from interrupting the thread after the task has
        // ended, when the thread could already be running another job.
        ScheduledFuture<?> timeout = watchdog.schedule(() -> {
            synchronized (state) {
                if (state[0]) {
                    return;
                }
                Throwable where = new Throwable("Stack of the task still running");
                where.setStackTrace(runner.getStackTrace());
                logger.warn("Task " + getClass().getSimpleName() + " runs for more than " + TIMEOUT_MS + " ms, interrupting it", where);
                runner.interrupt();
                state[1] = true;
            }
        }, TIMEOUT_MS, TimeUnit.MILLISECONDS);
        try {
            executeWithTimeout(context);
        } finally {
            // cancel(false) does not interrupt a watchdog that has already started. That watchdog
            // then waits for the lock, and state[1] tells whether it interrupted the thread.
            timeout.cancel(false);
            synchronized (state) {
                state[0] = true;
                if (state[1]) {
                    // The interrupt must not reach the next job run on this pooled thread.
                    Thread.interrupted();
                }
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.tasks.timeout");
}
