/*
 * Pool contract: call init, then acquire each pipeline and later release it or pass it to
 * destroyOnError.
 */
package com.daltetra.lambda.endpoints.pool;

public interface IPipelinePool<P extends PoolablePipeline> {

    void init() throws Exception;

    void destroy();

    P acquire() throws Exception;

    void release(P pipeline);

    void destroyOnError(P pipeline);
}
