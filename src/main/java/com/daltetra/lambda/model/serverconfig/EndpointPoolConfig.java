package com.daltetra.lambda.model.serverconfig;

/** Sizing of the pool of pipelines that serve one endpoint. */
public class EndpointPoolConfig {
    /** Pipelines created at mount time and always kept. */
    public int floor = 1;
    /** Pipelines kept when idle. */
    public int cruise = 2;
    /** Most pipelines at once. */
    public int ceil = 8;
    /** Requests that may wait for a pipeline when ceil is reached. */
    public int queue = 16;
    /** Milliseconds a request may wait for a pipeline. */
    public int timeout = 10000;
}
