package com.daltetra.lambda.endpoints.pool;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.endpoints.EndpointUnavailableException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

/*
    Keeps one shared pipeline pool per scope, each pool holding a single pipeline used by one caller at a time.
 */
public abstract class SharedPipelinePoolsCache<P extends PoolablePipeline> {

    /**
     * Pool wrapping one pipeline, guarded by a binary semaphore. usageCounter counts init calls,
     * and the pipeline is destroyed only when that count drops to 0.
     */
    public class SinglePipelineSharedPool implements IPipelinePool<P>{

        /*
            Synchronization fairness: ensures acquiring is done with FIFO approach
         */
        private final Semaphore mutex;
        private final String scope;
        private P pipeline;
        private int usageCounter = 0;
        private boolean destroying = false;
        public SinglePipelineSharedPool(String scope) {
            this.mutex = new Semaphore(1, true);
            this.scope = scope;
        }

        @Override
        public synchronized void init() throws Exception {
            // The first init creates the pipeline; later ones share it. An init after a destroy
            // re-creates it, and one before a deferred destroy is done cancels that destroy.
            destroying = false;
            if (this.pipeline == null) {
                logger.info("Creating new pipeline in shared pool");
                this.pipeline = getPipelineFactory(scope).instantiatePipeline();
            } else {
                logger.info("Reusing existing pipeline shared with " + usageCounter);
            }
            usageCounter++;
        }

        @Override
        public synchronized void destroy() {
            usageCounter--;
            if (usageCounter <= 0) {
                logger.info("Start destroy shared pipeline pool process");
                // Wait for potential usages of the pipeline by other threads.
                if (this.mutex.availablePermits() == 0) {
                    // Pool is used, set destroying to true
                    destroying = true;
                    logger.info("Shared pool is in use, will destroy its pipeline when waiting tasks are done");
                } else {
                    // Destroy immediately
                    destroyPipeline();
                }
            } else {
                logger.info("Not destroying pipeline, pool still used by " + usageCounter);
            }
        }

        @Override
        public P acquire() throws Exception {
            // Throw an error if a destroying is in process
            synchronized (this) {
                if (destroying) {
                    throw new EndpointUnavailableException("Cannot acquire pipeline, it is being destroyed");
                } else if (pipeline == null) {
                    throw new RuntimeException("Shared pool has been destroyed and not re-created");
                }
            }
            // Outside the monitor, so a blocked caller does not hold the lock that release needs.
            // The pipeline returned is read after the wait and may have been replaced meanwhile.
            this.mutex.acquire();
            if (pipeline == null) {
                this.mutex.release();
                throw new RuntimeException("Shared pool has been destroyed and not re-created");
            }
            return pipeline;
        }

        @Override
        public void release(P pipeline) {
            synchronized (this) {
                assert pipeline == this.pipeline;
                // The last holder with no queued callers performs the deferred destroy. Callers
                // that queue later receive the permit and find the pipeline field null.
                if (destroying && !this.mutex.hasQueuedThreads()) {
                    destroyPipeline();
                }
            }
            this.mutex.release();
        }

        @Override
        public void destroyOnError(P pipeline) {
            logger.info("Error occurred, destroying & re-creating shared pipeline");
            synchronized (this) {
                assert this.pipeline == pipeline;
            }
            // Recreation runs on a separate thread; the permit stays held until it finishes,
            // blocking other acquirers meanwhile. The permit is released even if creation fails,
            // which leaves pipeline null.
            new Thread(() -> {
                synchronized (this) {
                    destroyPipeline();
                    try {
                        this.pipeline = getPipelineFactory(scope).instantiatePipeline();
                    } catch (Exception e) {
                        logger.error("Could not start shared pipeline", e);
                    } finally {
                        this.mutex.release();
                    }
                }
            }).start();
        }
        
        private void destroyPipeline() {
            try {
                logger.info("Destroying pipeline");
                this.pipeline.destroy();
            } catch (Exception e) {
                logger.error("Error destroying pipeline", e);
            } finally {
                // The pipeline is cleared even when destroy throws, so the pool never hands out a
                // destroyed pipeline.
                this.pipeline = null;
                this.destroying = false;
            }
        }
    }
    
    private final Map<String, SinglePipelineSharedPool> pools = new HashMap<>();

    private final Map<String, Set<PoolCallbacks<P>>> pipelineFactoryRegister = new HashMap<>();

    private synchronized void registerPipelineFactory(String scope, PoolCallbacks<P> callbacks) {
        logger.info("Registering callbacks:" + callbacks);
        pipelineFactoryRegister.computeIfAbsent(scope, k -> new HashSet<>()).add(callbacks);
    }

    private synchronized PoolCallbacks<P> getPipelineFactory(String scope) {
        // Uses any factory of the scope; this throws NoSuchElementException when none is registered.
        return pipelineFactoryRegister.get(scope).iterator().next();
    }

    public synchronized void unregisterPipelineFactory(PoolCallbacks<P> callbacks) {
        logger.info("Unregistering callbacks:" + callbacks);
        pipelineFactoryRegister.values().forEach(factories -> factories.remove(callbacks));
    }

    /**
     * The callbacks are registered as a factory on every call. The pool for a scope is created
     * once and reused.
     */
    public synchronized SinglePipelineSharedPool getPool(PoolCallbacks<P> callbacks, String scope) {
        registerPipelineFactory(scope, callbacks);
        if (!pools.containsKey(scope)) {
            pools.put(scope, new SinglePipelineSharedPool(scope));
        }
        return pools.get(scope);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.sharedpipelinepool");
}
