package com.daltetra.scoring.builders;

import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Reads the Java scoring files of a model folder. */
public class Build {
    /** dss_pipeline_meta.json: whether the model folder holds a model that Java can score. */
    public static class DssPipelineMeta {
        public boolean isValid;
    }

    /** Reads dss_pipeline_meta.json in the model folder given by its URL (ending with '/'). */
    public static DssPipelineMeta pipelineMeta(URL modelFolderURL) throws IOException {
        // The name is resolved against the folder URL. Without the final '/', file:/m/model would
        // give file:/m/dss_pipeline_meta.json.
        try (InputStream is = new URL(modelFolderURL, "dss_pipeline_meta.json").openStream()) {
            DssPipelineMeta meta = JSON.parse(is, DssPipelineMeta.class);
            if (meta == null) {
                throw new IOException("Empty pipeline metadata in " + modelFolderURL);
            }
            return meta;
        } catch (RuntimeException e) {
            // Parser failures become IOException. The IOException thrown above and those from
            // openStream are not RuntimeException, so they pass through unwrapped.
            throw new IOException("Invalid pipeline metadata in " + modelFolderURL + ": " + e.getMessage(), e);
        }
    }
}
