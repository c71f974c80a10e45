/*
 * Serves calls to a Python function endpoint. Each call borrows a pipeline from a pool, sends the
 * JSON input and the caller's API key over that pipeline's link, and turns the kernel's reply into
 * a FunctionResponse with timings. init must run before run or destroy, because it builds the pool
 * and the metrics that run uses. A pipeline goes back to the pool only after a successful call.
 * Any failure, including a reply with ok false, hands the pipeline to destroyOnError instead and
 * rethrows.
 */
package com.daltetra.lambda.endpoints.pyfunction;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.google.gson.JsonObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PyFunctionEndpointHandler extends FunctionEndpointHandlerBase<PyFunctionEndpointConfig, PyFunctionPipeline> {
    
    @Autowired protected LambdaContext lmContext;
    @Autowired PasswordEncryptionService passwordEncryptionService;

    protected PipelinePool<PyFunctionPipeline> pool;

    public PyFunctionEndpointHandler(final PyFunctionEndpointConfig config) {
        super(config);
        // This call fills the @Autowired fields, so lmContext and passwordEncryptionService can be
        // used from init onward.
        SpringUtils.getInstance().autowire(this);
    }
    
    protected Meter requestsMeter;
    protected Meter successRequestMeter;
    protected Timer totalTimer;

    @Override
    public final void init(final ServiceGenContext context) throws Exception {
        super.init(context);
        
        // Checked only when the JVM runs with assertions enabled.
        assert lmContext != null;
        
        pool = new PipelinePool<PyFunctionPipeline>(this, context.getServiceId(), this.config.id, serverEndpointConfig.pool);
        
        requestsMeter = APINodeMetrics.endpointMeter(context.getServiceId(), this.config.id, "requests");
        successRequestMeter = APINodeMetrics.endpointMeter(context.getServiceId(), this.config.id, "successRequests");
        totalTimer = APINodeMetrics.endpointTimer(context.getServiceId(), this.config.id, "totalProcessing");
        
        // Runs last, once the pool and the metrics exist.
        pool.init();
    }

    @Override
    public PyFunctionPipeline instantiatePipeline() throws Exception {
        // Builds a new pipeline, which starts its own kernel and completes its start handshake
        // before returning.
        return new PyFunctionPipeline(config, context);
    }

    @Override
    public synchronized void destroy() {
        logger.info("Destroy endpoint");
        pool.destroy();
    }



    @Override
    public FunctionResponse run(JsonObject input, QueryAPIKey apiKey) throws Exception {
        final FunctionResponse resp = new FunctionResponse();

        // Marked before acquire, so calls that fail at any point, even in acquire, still count as
        // requests, while successRequests counts only ok replies.
        requestsMeter.mark();

        long beforeAcquire = System.nanoTime(); 
        PyFunctionPipeline pipeline = pool.acquire();
        long afterAcquire = System.nanoTime();

        try {
            // The timer starts after acquire, so totalProcessing leaves out pool wait. It closes
            // before either catch block runs.
            try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(totalTimer)) {

                final PyFunctionKernel.FunctionRequest kernelReq = new PyFunctionKernel.FunctionRequest();
                kernelReq.params = input;
                if(apiKey != null) {
                    // A stored key that is encrypted is decrypted, so the function receives the
                    // plain key. With no key, usedAPIKey stays null.
                    kernelReq.usedAPIKey = passwordEncryptionService.decryptIfEncrypted(apiKey.key);
                }

                final PyFunctionKernel.FunctionResponse kernelRet = pipeline.getLink().execute(
                        kernelReq,
                        PyFunctionKernel.FunctionResponse.class,
                    "Failed to run function");

                long afterExecute = System.nanoTime();
    
                if(logger.isTraceEnabled()) {
                    logger.trace("Kernel returned " + JSON.json(kernelRet));
                }
    
                // A failure reported by the kernel becomes an Exception, which the Throwable catch
                // below turns into destroyOnError.
                if(!kernelRet.ok) {
                    throw new Exception(kernelRet.reason);
                }
    
                successRequestMeter.mark();
    
                
                // A missing or JSON null result sets responseIsEmpty and leaves response unset.
                if(kernelRet.resp == null || kernelRet.resp.isJsonNull()) {
                    resp.responseIsEmpty = true;
                } else {
                    resp.response = kernelRet.resp;
                }
    
                // Dividing nanosecond differences by 1000 gives truncated microseconds, so a wait
                // of 2,499,999 ns gives 2499. execution runs from acquire to the reply, so it also
                // covers building the request and decrypting the key.
                resp.timing.wait = (afterAcquire - beforeAcquire) / 1000;
                resp.timing.execution = (afterExecute - afterAcquire) / 1000;
                resp.timing.functionInternal = kernelRet.execTimeUS;
                
                // Released only on this path. Every exit through an exception skips it.
                this.pool.release(pipeline);
    
                return resp;
            }
        } catch(SocketBlockLinkKernelException e) {
            // Attaches the kernel's log tail to the exception before the pipeline is discarded.
            e.withLogTail(pipeline.getKernel());
            this.pool.destroyOnError(pipeline);
            throw e;
        } catch(Throwable t) {
            this.pool.destroyOnError(pipeline);
            throw t;
        }
    }

    

    private static Logger logger = Logger.getLogger("dku.lambda.endpoints.pyfunction");
}
