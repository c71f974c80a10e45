package com.daltetra.lambda.model.api;

/** How a query chooses the generation that answers it. */
public class PredictionQueryDispatch {
    /** When not blank, the query goes to this generation whatever the mapping. */
    public String forcedGeneration;
    /** Hashed by a HASH_BASED mapping to choose the generation; required there. */
    public String dispatchKey;
}
