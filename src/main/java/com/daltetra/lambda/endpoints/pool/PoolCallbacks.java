/*
 * Factory the pools call when they need a new pipeline.
 */
package com.daltetra.lambda.endpoints.pool;

public interface PoolCallbacks<P extends PoolablePipeline> {

    P instantiatePipeline() throws Exception;

}
