package com.daltetra.dip.analysis.ml.distributed.workers;

import com.daltetra.dip.io.SimplePythonKernel;

/**
 * One worker of a pool and the kernel it runs in. Nothing on the API node asks a pool for workers
 * (see WorkerPool), so a worker holds nothing.
 */
public class Worker {
    /**
     * All arguments are ignored. A worker keeps no reference to its pool or kernel.
     */
    public Worker(String workerId, WorkerPool pool, SimplePythonKernel kernel) {
    }
}
