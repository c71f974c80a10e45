/*
 * Downloads every file of a hub model into a fresh staging folder, then hands that folder and its
 * metadata to the cache provider to install. downloadModel asks the client for the model info at
 * "main" and pins the download to the commit sha it returns. It fetches each listed sibling under
 * the staging MODEL_FOLDER and reads adapter_config.json to find an adapter's base model before
 * calling install. The finally block removes the staging folder after success or failure.
 */
package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Downloads models into the cache from the model hub of a HuggingFaceLocal connection. The model
 * key is the hub repository; the files are those of its "main" revision.
 */
@Service
public class ModelCacheDownloadService {
    private static final String REVISION = "main";

    @Autowired
    private HuggingFaceClientFactory clientFactory;

    @Autowired
    private ModelCacheDataProvider dataProvider;

    public void downloadModel(String modelKey, HuggingFaceLocalConnection connection) throws IOException {
        HuggingFaceClientFactory.HubClient client = clientFactory.newClient(connection);
        HuggingFaceClientFactory.ModelInfo info = client.getModelInfo(modelKey, REVISION);
        // Using the sha keeps every file on one commit even if "main" moves during the download;
        // without a sha the files are fetched from "main" itself.
        String revision = info.sha != null ? info.sha : REVISION;
        logger.infoV("Downloading model %s (revision %s, %d files) from %s", modelKey, revision, info.siblings.size(), connection.hubUrl);

        File stagingDir = dataProvider.newStagingDir();
        try {
            File filesDir = new File(stagingDir, ModelCacheDataProvider.MODEL_FOLDER);
            for (HuggingFaceClientFactory.ModelInfo.Sibling sibling : info.siblings) {
                // The destination is resolved under filesDir through getWithin, so a sibling name
                // with folders such as "onnx/model.onnx" lands at the same relative path.
                client.downloadFile(modelKey, revision, sibling.rfilename, DKUFileUtils.getWithin(filesDir, sibling.rfilename));
            }
            ModelCacheDataProvider.ModelMetadata metadata = new ModelCacheDataProvider.ModelMetadata();
            metadata.modelKey = modelKey;
            metadata.huggingFaceId = modelKey;
            metadata.revision = revision;
            // This must run after the loop, since adapter_config.json is one of the downloaded
            // siblings.
            metadata.baseModelKey = adapterBaseModel(filesDir);
            dataProvider.install(stagingDir, metadata);
            logger.infoV("Model %s downloaded", modelKey);
        } finally {
            // The exists check skips deletion when the staging folder is no longer there, for
            // example after install took it.
            if (stagingDir.exists()) {
                DKUFileUtils.deleteDirectory(stagingDir);
            }
        }
    }

    /** For an adapter (it has adapter_config.json), the model it applies to; null otherwise. */
    static String adapterBaseModel(File filesDir) throws IOException {
        File adapterConfig = new File(filesDir, "adapter_config.json");
        // A model without adapter_config.json is not an adapter, so there is no base model.
        if (!adapterConfig.isFile()) {
            return null;
        }
        JsonObject config = JSON.parseFile(adapterConfig, JsonObject.class);
        // A config that parses to null or lacks the key yields null; for
        // {"base_model_name_or_path": "org/base"} the result is "org/base".
        JsonElement base = config == null ? null : config.get("base_model_name_or_path");
        return base == null || base.isJsonNull() ? null : base.getAsString();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.ml.hf.modelcache");
}
