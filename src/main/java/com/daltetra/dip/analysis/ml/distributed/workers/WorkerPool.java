package com.daltetra.dip.analysis.ml.distributed.workers;

import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.util.Map;

/**
 * The workers that one kernel may ask for. Nothing on the API node asks for any, so the pool only
 * holds its env name and runs its close callback (which unregisters it) when its kernel ends.
 */
public class WorkerPool {

    public interface WorkerFactory {
        Worker create(String workerId, WorkerPool pool) throws IOException;
    }

    /** The code env the workers run in; set by whoever asks for workers. */
    public String envName;

    private final Runnable onClose;

    public WorkerPool(String projectKey, String envName, AuthCtx authCtx, String workerPoolId,
                      ComputeResourceUsageContext cruContext, String containerConfName, Map<String, String> extraEnv,
                      Runnable onClose, WorkerFactory workerFactory, boolean impersonate) {
        this.envName = envName;
        // Only envName and onClose are kept. Every other argument is ignored.
        this.onClose = onClose;
    }

    public void close() {
        // Runs the callback on every call. A null onClose makes this throw NullPointerException.
        onClose.run();
    }
}
