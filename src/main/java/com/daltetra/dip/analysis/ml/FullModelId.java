package com.daltetra.dip.analysis.ml;

/** Identifies one version of a saved model: "S-&lt;projectKey&gt;-&lt;savedModelId&gt;-&lt;version&gt;". */
public class FullModelId {
    private final String id;

    public FullModelId(String projectKey, String savedModelId, String version) {
        // Example: ("P", "abc", "3") gives "S-P-abc-3".
        this.id = "S-" + projectKey + "-" + savedModelId + "-" + version;
    }

    @Override
    public String toString() {
        return id;
    }
}
