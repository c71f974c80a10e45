package com.daltetra.dip.analysis.ml.distributed.workers;

import com.daltetra.dip.io.SimplePythonKernel;

/** One worker of a pool and the kernel it runs in. */
public class Worker {
    public final String workerId;
    public final WorkerPool pool;
    public final SimplePythonKernel kernel;

    public Worker(String workerId, WorkerPool pool, SimplePythonKernel kernel) {
        this.workerId = workerId;
        this.pool = pool;
        this.kernel = kernel;
    }
}
