package com.daltetra.lambda.model.serverconfig;

/** The {@code services/<serviceId>/state.json} file. */
public class ServiceState {
    /**
     * False by default. activeMapping and mainEndpointId start as null.
     */
    public boolean enabled;
    /** The last mapping set; kept when the service is disabled, so that enabling it restores it. */
    public GenerationsMapping activeMapping;
    /** The endpoint that answers the SageMaker invocations route. */
    public String mainEndpointId;
}
