/*
 * Keeps worker pools by id in a concurrent map. The callback from getCloseCallBack removes its id
 * and logs, so a pool given that callback leaves the map when it runs, possibly from another
 * thread.
 */
package com.daltetra.dip.analysis.ml.distributed.workers;

import com.daltetra.dip.utils.DKULogger;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Registry of the open worker pools, by id; a pool leaves it when it is closed. */
public abstract class AbstractWorkerService {
    protected final Map<String, WorkerPool> workerPools = new ConcurrentHashMap<>();

    protected String generateId() {
        // A random UUID, so ids do not collide between pools.
        return UUID.randomUUID().toString();
    }

    protected Runnable getCloseCallBack(String workerPoolId) {
        return () -> {
            workerPools.remove(workerPoolId);
            logger.info("Worker pool closed: " + workerPoolId);
        };
    }

    public WorkerPool getWorkerPool(String workerPoolId) {
        // Returns null for an unknown id or for a pool already closed.
        return workerPools.get(workerPoolId);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.workers");
}
