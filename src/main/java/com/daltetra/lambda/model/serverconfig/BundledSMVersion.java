package com.daltetra.lambda.model.serverconfig;

/** A saved model version bundled in the generation, under {@code models/<id>/}. */
public class BundledSMVersion {
    /**
     * Folder name under models/. The original* fields name the saved model version it came from.
     */
    public String id;
    public String originalProjectKey;
    public String originalSavedModelId;
    public String originalSavedModelVersion;
}
