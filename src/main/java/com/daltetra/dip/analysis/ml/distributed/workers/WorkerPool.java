package com.daltetra.dip.analysis.ml.distributed.workers;

import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The workers that one kernel may ask for. On the API node workers run locally, as the server's
 * user: there is no container config, extra environment or impersonation (null, null, false).
 */
public class WorkerPool {

    public interface WorkerFactory {
        Worker create(String workerId, WorkerPool pool) throws IOException;
    }

    /** The code env the workers run in; set by whoever asks for workers. */
    public String envName;

    private final Runnable onClose;
    private final AtomicBoolean closed = new AtomicBoolean();

    public WorkerPool(String projectKey, String envName, AuthCtx authCtx, String workerPoolId,
                      ComputeResourceUsageContext cruContext, String containerConfName, Map<String, String> extraEnv,
                      Runnable onClose, WorkerFactory workerFactory, boolean impersonate) {
        this.envName = envName;
        this.onClose = onClose;
    }

    /** Runs the close callback once, whatever the number of calls. */
    public void close() {
        if (closed.compareAndSet(false, true)) {
            onClose.run();
        }
    }
}
