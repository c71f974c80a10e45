/*
 * Creates and registers pools of Python workers on the API node, each pool given a factory lambda
 * that builds one Worker and its kernel per worker id. Endpoint pools pick a kernel through
 * createPythonKernel, either from the global code env cache or from the endpoint's own env
 * directory inside its service generation. Global-cache pools always use the cached kernel.
 * Creation and lookup are synchronized on the service, so getWorkerPool only sees a pool after it
 * has been built and put into workerPools.
 */
package com.daltetra.lambda.distributed.workers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.analysis.ml.distributed.workers.AbstractWorkerService;
import com.daltetra.dip.analysis.ml.distributed.workers.Worker;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.io.LambdaGlobalCachePythonKernel;
import com.daltetra.lambda.io.LambdaSimplePythonKernel;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LambdaWorkerService extends AbstractWorkerService {

    /**
     * Construction fails at once on any other node type.
     */
    public LambdaWorkerService() {
        if (ApplicationConfigurator.getNodeType() != ApplicationConfigurator.DSSNodeType.API) {
            throw new UnsupportedOperationException("This worker service is only supported on the API node.");
        }
    }

    public synchronized WorkerPool createWorkerPool(ServiceGenContext ctx, String endpointId, List<String> userCodePaths) {
        // The resource usage context is read on the calling thread and handed to the new pool.
        ComputeResourceUsageContext cruContext = CurrentComputeResourceUsageContext.get();

        // Each pool gets a fresh id, which keys it in workerPools and is passed, with the callback
        // obtained for it, into the pool.
        String workerPoolId = generateId();
        Runnable unregisterPool = getCloseCallBack(workerPoolId);

        WorkerPool workerPool = createWorkerPoolInstance(ctx, endpointId, cruContext, workerPoolId, unregisterPool, userCodePaths);

        workerPools.put(workerPoolId, workerPool);
        logger.info("New lambda worker pool created: " + workerPoolId);
        return workerPool;
    }

    /** Create a pool without endpoint ID and generation ID. This is intended for extra code envs' kernels cached globally but not associated to any apinode generation */
    public synchronized WorkerPool createGlobalCodeEnvCacheWorkerPool(List<String> userCodePaths) {
        ComputeResourceUsageContext cruContext = CurrentComputeResourceUsageContext.get();

        String workerPoolId = generateId();
        Runnable unregisterPool = getCloseCallBack(workerPoolId);

        // Uses the overload without a service context, so these workers never consult the feature
        // flag.
        WorkerPool workerPool = createWorkerPoolInstance(cruContext, workerPoolId, unregisterPool, userCodePaths);

        workerPools.put(workerPoolId, workerPool);
        logger.info("New lambda worker pool created: " + workerPoolId);
        return workerPool;
    }

    private WorkerPool createWorkerPoolInstance(
            ComputeResourceUsageContext cruContext, String workerPoolId,
            Runnable unregisterPool, List<String> userCodePaths
    ) {
        // Both overloads pass the same placeholder project key and an empty auth context; they
        // differ only in the worker factory.
        return new WorkerPool(
                "__DKU_PLACEHOLDER_APINODE_PROJECTKEY__",
                null,
                DSSAuthCtx.newNone(),
                workerPoolId,
                cruContext,
                null,
                null,
                unregisterPool,
                (workerId, workerPool) -> new Worker(workerId, workerPool, new LambdaGlobalCachePythonKernel(workerPool.envName, "daltetra.doctor.distributed.remote_worker_server", userCodePaths)),
                false
        );
    }

    private WorkerPool createWorkerPoolInstance(
            ServiceGenContext ctx, String endpointId, ComputeResourceUsageContext cruContext,
            String workerPoolId, Runnable unregisterPool, List<String> userCodePaths
    ) {
        // The factory runs once per worker, so the flag check and the env path resolution in
        // createPythonKernel happen each time a worker is created, not once per pool.
        return new WorkerPool(
                "__DKU_PLACEHOLDER_APINODE_PROJECTKEY__",
                null,
                DSSAuthCtx.newNone(),
                workerPoolId,
                cruContext,
                null,
                null,
                unregisterPool,
                (workerId, workerPool) -> new Worker(workerId, workerPool, createPythonKernel(workerPool, ctx, endpointId, userCodePaths)),
                false
        );
    }

    /**
     * When the "apinode_codeenvs_global_cache" flag is on, the global cache kernel is used; when
     * it is off, the kernel runs from the endpoint's own env directory.
     */
    private static SimplePythonKernel createPythonKernel(WorkerPool workerPool, ServiceGenContext ctx, String endpointId, List<String> userCodePaths) throws IOException {
        // With the flag on, ctx and endpointId go unused; the kernel is identified only by the
        // pool's env name and the code paths.
        if (FeatureFlags.isEnabled("apinode_codeenvs_global_cache")) {
            logger.info("Global cache is enabled.");
            return new LambdaGlobalCachePythonKernel(workerPool.envName, "daltetra.doctor.distributed.remote_worker_server", userCodePaths);
        }
        // Resolves DKU_LAMBDA_HOME/services/<service>/gens/<generation>/endpoint-<id>/<env>;
        // getWithin keeps the result under the lambda home.
        File codeEnvPath = DKUFileUtils.getWithin(new File(System.getenv("DKU_LAMBDA_HOME")), "services", ctx.getServiceId(), "gens", ctx.getGenerationId(), "endpoint-" + endpointId, workerPool.envName);
        // Gets the same Python module name as the cached kernel, plus the service context, the
        // endpoint id and the resolved env directory.
        return new LambdaSimplePythonKernel("daltetra.doctor.distributed.remote_worker_server", ctx,
                endpointId, false, null, userCodePaths, codeEnvPath);
    }

    @Override
    public synchronized WorkerPool getWorkerPool(String workerPoolId) {
        // Overridden only to add synchronized, so lookups share the lock taken by the two create
        // methods.
        return super.getWorkerPool(workerPoolId);
    }

    /**
     * Shared by the instance methods and the static createPythonKernel.
     */
    private static final DKULogger logger = DKULogger.getLogger("com.daltetra.lambda.distributed.workers");

}
