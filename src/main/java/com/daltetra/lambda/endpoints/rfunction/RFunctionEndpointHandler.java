/*
 * Serves calls to an R function endpoint. Each call borrows a pipeline from a pool, sends the JSON
 * input and the caller's API key over that pipeline's link, and builds a FunctionResponse with
 * timings from the kernel's reply. init must run before run or destroy, because it creates the
 * pool and the metrics that run relies on. A pipeline is returned to the pool only after a
 * successful call. Any failure, including a reply with ok false, passes it to destroyOnError and
 * rethrows.
 */
package com.daltetra.lambda.endpoints.rfunction;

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
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionKernel;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;
import com.google.gson.JsonObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class RFunctionEndpointHandler extends FunctionEndpointHandlerBase<RFunctionEndpointConfig, RFunctionPipeline> {
    
    @Autowired protected LambdaContext lmContext;
    @Autowired PasswordEncryptionService passwordEncryptionService;

    protected PipelinePool<RFunctionPipeline> pool;

    public RFunctionEndpointHandler(final RFunctionEndpointConfig config) {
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
        
        pool = new PipelinePool<RFunctionPipeline>(this, context.getServiceId(), this.config.id, serverEndpointConfig.pool);
        
        requestsMeter = APINodeMetrics.endpointMeter(context.getServiceId(), this.config.id, "requests");
        successRequestMeter = APINodeMetrics.endpointMeter(context.getServiceId(), this.config.id, "successRequests");
        totalTimer = APINodeMetrics.endpointTimer(context.getServiceId(), this.config.id, "totalProcessing");
        
        // Runs last, once the pool and the metrics exist.
        pool.init();
    }

    @Override
    public RFunctionPipeline instantiatePipeline() throws Exception {
        // Builds a new pipeline, which starts its own R kernel and finishes its start handshake
        // before returning.
        return new RFunctionPipeline(config, context);
    }

    @Override
    public synchronized void destroy() {
        logger.info("Destroy endpoint");
        pool.destroy();
    }



    @Override
    public FunctionResponse run(JsonObject input, QueryAPIKey apiKey) throws Exception {
        final FunctionResponse resp = new FunctionResponse();

        // Marked before acquire, so every call counts as a request even if acquire fails.
        // successRequests counts only ok replies.
        requestsMeter.mark();

        long beforeAcquire = System.nanoTime(); 
        RFunctionPipeline pipeline = pool.acquire();
        long afterAcquire = System.nanoTime();

        try {
            // The timer starts after acquire, so pool wait is excluded from totalProcessing. It
            // closes before either catch block runs.
            try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(totalTimer)) {

                // The request message is the Python kernel's FunctionRequest class. Only the reply
                // uses the RFunctionKernel type.
                final PyFunctionKernel.FunctionRequest kernelReq = new PyFunctionKernel.FunctionRequest();
                kernelReq.params = input;
                if(apiKey != null) {
                    // A stored key that is encrypted is decrypted first. With no key, usedAPIKey
                    // stays null.
                    kernelReq.usedAPIKey = passwordEncryptionService.decryptIfEncrypted(apiKey.key);
                }

                final RFunctionKernel.FunctionResponse kernelRet = pipeline.getLink().execute(
                        kernelReq,
                        RFunctionKernel.FunctionResponse.class,
                    "Failed to run function");

                long afterExecute = System.nanoTime();
    
                if(logger.isTraceEnabled()) {
                    logger.trace("Kernel returned " + JSON.json(kernelRet));
                }
    
                // A reply with ok false becomes an Exception, so the Throwable catch below
                // discards the pipeline.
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
    
                // Dividing nanoseconds by 1000 gives truncated microseconds, so 1,000,999 ns gives
                // 1000. execution starts at acquire, so it includes request building and key
                // decryption as well as the kernel round trip.
                resp.timing.wait = (afterAcquire - beforeAcquire) / 1000;
                resp.timing.execution = (afterExecute - afterAcquire) / 1000;
                resp.timing.functionInternal = kernelRet.execTimeUS;
                
                // Reached only on success. Any exception skips the release.
                this.pool.release(pipeline);
    
                return resp;
            }
        } catch(SocketBlockLinkKernelException e) {
            // Adds the kernel's log tail to the exception before the pipeline is discarded.
            e.withLogTail(pipeline.getKernel());
            this.pool.destroyOnError(pipeline);
            throw e;
        } catch(Throwable t) {
            this.pool.destroyOnError(pipeline);
            throw t;
        }
    }

    

    private static Logger logger = Logger.getLogger("dku.lambda.endpoints.rfunction");
}
