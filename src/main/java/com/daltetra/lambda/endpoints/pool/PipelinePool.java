/*
 * Bounded pool of pipelines for one service endpoint, guarded by the pool's own monitor. acquire
 * hands out a free pipeline, or creates one through the callbacks while inFlight plus baking stays
 * under ceil. Otherwise the caller waits in FIFO order, up to queue waiters, for at most timeout
 * milliseconds. release keeps the pipeline as free unless nobody waits and the others already
 * reach cruise, in which case it destroys it; destroyOnError always destroys. Each change updates
 * endpoint metrics, and each change that may let a waiter proceed calls notifyAll.
 */
package com.daltetra.lambda.endpoints.pool;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.endpoints.EndpointUnavailableException;
import com.daltetra.lambda.model.serverconfig.EndpointPoolConfig;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class PipelinePool<P extends PoolablePipeline> implements IPipelinePool<P> {

    public static final String PIPELINES_IN_FLIGHT = "pipelinesInFlight";
    public static final String FREE_PIPELINES = "freePipelines";
    public static final String PIPELINES_DESTROYED = "pipelinesDestroyed";
    public static final String PIPELINES_CREATED = "pipelinesCreated";

    protected boolean destroying = false;
    // number of pipelines in flight : acquired and not yet released
    protected int inFlight;
    // number of pipelines currently being created
    protected int baking;

    /**
     * ceil caps free, in-flight and baking pipelines together, since creation only happens when
     * none is free. floor is the count init creates, cruise the size release trims down to, queue
     * the most waiting callers, and timeout the wait limit in milliseconds.
     */
    protected final int ceil, floor, cruise, queue, timeout;

    private final ArrayDeque<Thread> pending;
    private final List<P> freePipelines;
    private final PoolCallbacks<P> callbacks;
    private final String serviceId;
    private final String endpointId;
    private final String loggerSuffix;

    public PipelinePool(PoolCallbacks<P> callbacks, String serviceId, String endpointId, EndpointPoolConfig poolConfig) {
        this.callbacks = callbacks;
        this.serviceId = serviceId;
        this.endpointId = endpointId;
        this.ceil = poolConfig.ceil;
        this.floor = poolConfig.floor;
        this.cruise = poolConfig.cruise;
        this.queue = poolConfig.queue;
        this.timeout = poolConfig.timeout;
        Preconditions.checkArgument(ceil > 0, "Max. pipelines (ceil) should be >= 1");
        Preconditions.checkArgument(floor > 0 && floor <= ceil, "Min. pipelines (floor) should be >= 1 and <= " + ceil);
        Preconditions.checkArgument(cruise >= floor && cruise <= ceil, "Default pipelines (cruise) should be >= " + floor + " and <= " + ceil);
        Preconditions.checkArgument(queue >= 0, "Request queue should be >= 0");
        Preconditions.checkArgument(timeout > 0, "Request timeout should be > 0");
        logger.infoV("Initializing pipelines pool for %s/%s: floor=%d cruise=%d ceil=%d queue=%d timeout=%d", serviceId, endpointId, floor, cruise, ceil, queue, timeout);
        this.pending = new ArrayDeque<>(queue);
        this.freePipelines = new ArrayList<>(ceil);
        this.inFlight = 0;
        this.baking = 0;
        this.loggerSuffix = " (" + serviceId + "/" + endpointId + ")";
    }

    /**
     * On a new pool, holding all floor pipelines before releasing any forces floor separate
     * creations. Since cruise is at least floor, the releases then keep every one of them free,
     * unless other callers raise the count meanwhile.
     */
    final public void init() throws Exception {
        // fill the cache with pipelines :
        ArrayList<P> pipelines = new ArrayList<>(floor);
        for (int i = 0; i < floor; i++) {
            try {
                pipelines.add(i, acquire());
            } catch (Throwable t) {
                // The pipelines already created are destroyed, not left in flight.
                pipelines.forEach(this::destroyOnError);
                throw t;
            }
        }
        for (int i=0;i<floor;i++) {
            release(pipelines.get(i));
        }
    }

    /**
     * Makes later and waiting acquires fail and destroys the free pipelines. Pipelines still in
     * flight are destroyed when released, because release sees destroying.
     */
    synchronized public void destroy() {
        logger.info("Destroy pool" + loggerSuffix);
        assert inFlight == 0;
        destroying = true;
        while (!freePipelines.isEmpty())
            destroy(freePipelines.get(0));
    }

    /**
     * Serves both free and in-flight pipelines. Only a pipeline still in the free list is removed
     * from it, and only then is the free counter decremented.
     */
    protected void destroy(P pipeline) {
        logger.info("Destroying pipeline" + loggerSuffix);
        APINodeMetrics.endpointMeter(serviceId, endpointId, PIPELINES_DESTROYED).mark();
        pipeline.destroy();
        synchronized (this) {
            if (freePipelines.contains(pipeline)) {
                freePipelines.remove(pipeline);
                APINodeMetrics.endpointCounter(serviceId, endpointId, FREE_PIPELINES).dec();
            }
        }
    }

    @Override
    public void destroyOnError(P pipeline) {
        synchronized (this) {
            inFlight--;
            notifyAll();
        }
        APINodeMetrics.endpointCounter(serviceId, endpointId, PIPELINES_IN_FLIGHT).dec();
        destroy(pipeline);
    }

    @Override
    public void release(P pipeline) {
        APINodeMetrics.endpointCounter(serviceId, endpointId, PIPELINES_IN_FLIGHT).dec();
        boolean shutdown = destroying;
        synchronized (this) {
            inFlight--;
            // Trim only when nobody is waiting and the other pipelines already make cruise. For
            // example, with cruise=2, one free, one other in flight and none baking, the others
            // total 1+1+0=2, so this pipeline is destroyed.
            shutdown |= pending.isEmpty() && (freePipelines.size() + inFlight + baking) >= cruise;
            logger.debugV("releasing pipeline " + loggerSuffix + " pending=%d inFlight=%d free=%d baking=%d cruise=%d -> shutdown= %s", pending.size(), inFlight, freePipelines.size(), baking, cruise, shutdown);
            if (!shutdown) {
                APINodeMetrics.endpointCounter(serviceId, endpointId, FREE_PIPELINES).inc();
                freePipelines.add(pipeline);
            }
            // Wakes waiters in both cases: a kept pipeline enlarges the free list, and a destroyed
            // one has already lowered inFlight under ceil.
            notifyAll();
        }
        // Runs after the monitor is released, so a slow teardown does not block other acquires and
        // releases.
        if (shutdown) destroy(pipeline);
    }

    @Override
    public P acquire() throws Exception {
        synchronized (this) {
            checkDestroying();
            logger.debugV("acquiring pipeline " + loggerSuffix + " pending=%d inFlight=%d free=%d baking=%d", pending.size(), inFlight, freePipelines.size(), baking);
            if (!canAcquire()) {
                // A caller that cannot proceed at once is refused when queue threads already wait.
                // With queue=0, every such caller fails immediately.
                if (pending.size() >= queue)
                    throw new EndpointUnavailableException("Request queue is full");
                long queuedUntil = System.currentTimeMillis() + timeout;
                boolean interrupted = false;
                pending.add(Thread.currentThread());
                try {
                    // Proceeds only when a pipeline or room exists and this thread heads the
                    // queue. This keeps waiters in FIFO order even though notifyAll wakes them
                    // all.
                    while (!(canAcquire() && (pending.peek() == Thread.currentThread()))) {
                        if (System.currentTimeMillis() > queuedUntil)
                            throw new EndpointUnavailableException("Request timed out");
                        try {
                            // Waits at least 1 ms, because wait(0) would block with no time limit.
                            wait(Math.max(1, queuedUntil - System.currentTimeMillis()));
                        } catch (InterruptedException ignored) {
                            // Keeps waiting, the deadline still bounds the wait; the interrupt
                            // flag is restored once the wait is over.
                            interrupted = true;
                        }
                        checkDestroying();
                    }
                } finally {
                    // Removal in finally frees the queue slot after success, timeout and shutdown
                    // alike.
                    pending.remove(Thread.currentThread());
                    if (interrupted)
                        Thread.currentThread().interrupt();
                }
            }
            if (freePipelines.size() > 0) {
                APINodeMetrics.endpointCounter(serviceId, endpointId, FREE_PIPELINES).dec();
                APINodeMetrics.endpointCounter(serviceId, endpointId, PIPELINES_IN_FLIGHT).inc();
                inFlight++;
                return freePipelines.remove(0);
            } else {
                // Reserves a creation slot under the lock, so concurrent callers count it against
                // ceil while the pipeline is built outside the lock.
                baking++;
            }
        }
        logger.info("Creating a pipeline " + loggerSuffix);
        P pipeline;
        try {
            pipeline = callbacks.instantiatePipeline();
        } catch (Throwable t) {
            synchronized (this) {
                baking--;
                notifyAll();
            }
            throw t;
        }
        // No notifyAll is needed, because moving one slot from baking to inFlight leaves their sum
        // unchanged.
        synchronized (this) {
            baking--;
            inFlight++;
        }
        logger.info("Pipeline created " + loggerSuffix);
        APINodeMetrics.endpointMeter(serviceId, endpointId, PIPELINES_CREATED).mark();
        APINodeMetrics.endpointCounter(serviceId, endpointId, PIPELINES_IN_FLIGHT).inc();
        return pipeline;
    }

    private void checkDestroying() {
        if (destroying)
            throw new EndpointUnavailableException("Endpoint is shutting down");
    }

    private boolean canAcquire() {
        // For example, ceil=3, inFlight=2, baking=1 and no free pipeline gives false, so the
        // caller must queue.
        return freePipelines.size() > 0 || inFlight + baking < ceil;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.pipelinepool");
}
