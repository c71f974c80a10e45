package com.daltetra.lambda.model.api;

/** Parts shared by the replies of the endpoints. */
public class ResponseElements {
    /** Which service, endpoint and generation answered. */
    public static class Context {
        public String serviceId;
        public String endpointId;
        /**
         * The generation that answered; under a mapping with several generations it can differ
         * between queries.
         */
        public String serviceGeneration;
    }
}
