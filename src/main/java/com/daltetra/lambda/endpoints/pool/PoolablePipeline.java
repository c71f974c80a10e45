/*
 * Pipeline a pool owns; destroy frees it when the pool discards it.
 */
package com.daltetra.lambda.endpoints.pool;

public interface PoolablePipeline {

    public void destroy();
}
