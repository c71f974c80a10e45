package com.daltetra.lambda.model.serverconfig;

/** The tag.json of a service generation. */
public class LambdaServiceGenTag {
    /** A generation as listed by the admin API. */
    public static class WithStatus extends LambdaServiceGenTag {
        public boolean mounted;
        /** The generation's proba in the active mapping, 0 when it is not in it. */
        public double mapped;
    }

    public String generationId;
    /** Epoch milliseconds. */
    public long createdOn;
    /** A number, written as a string; generations below 15 are refused at mount. */
    public String createdWithDSSConfVersion;
}
