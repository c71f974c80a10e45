package com.daltetra.dip.analysis.ml;

/** Identifies one version of a saved model: "S-&lt;projectKey&gt;-&lt;savedModelId&gt;-&lt;version&gt;". */
public class FullModelId {
    public final String projectKey;
    public final String savedModelId;
    public final String version;

    public FullModelId(String projectKey, String savedModelId, String version) {
        this.projectKey = projectKey;
        this.savedModelId = savedModelId;
        this.version = version;
    }

    @Override
    public String toString() {
        return "S-" + projectKey + "-" + savedModelId + "-" + version;
    }
}
