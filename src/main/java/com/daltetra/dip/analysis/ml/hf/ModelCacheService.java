package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The cache of local models, by model key (the hub repository of a downloaded model). Models come in
 * by download from a hub or by import of folders laid out as the cache's own (model-metadata.json
 * and model/). Work on one model key is serialised.
 */
@Service
public class ModelCacheService {

    /**
     * Keys in the order their folders were imported.
     */
    public static class ModelImportResult {
        public List<String> importedModels = new ArrayList<>();
    }

    @Autowired
    private ModelCacheDataProvider dataProvider;

    @Autowired
    private ModelCacheDownloadService downloadService;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * One lock object per model key, never removed. computeIfAbsent gives every caller of a key
     * the same object, so work on that key is serialised.
     */
    private final ConcurrentHashMap<String, Object> modelLocks = new ConcurrentHashMap<>();

    private Object lockOf(String modelKey) {
        return modelLocks.computeIfAbsent(modelKey, k -> new Object());
    }

    /** The folder of the model's files, or null when the model is not in the cache. */
    public String getLocalModelPath(String modelKey) throws IOException {
        File dir = dataProvider.getModelFilesDir(modelKey);
        return dir != null ? dir.getAbsolutePath() : null;
    }

    /** For a cached adapter, the key of the model it applies to; null otherwise. */
    public String getBaseModelKey(String modelKey) throws IOException {
        ModelCacheDataProvider.ModelMetadata metadata = dataProvider.getMetadata(modelKey);
        return metadata != null ? metadata.baseModelKey : null;
    }

    /** Downloads the model from the hub of the named connection unless it is cached; without a connection it must be cached. */
    public void downloadModelIfNeeded_Check(String modelKey, DSSAuthCtx authCtx, String connectionName) throws Exception {
        // Resolved before taking the lock, so a bad connection name fails even when the model is
        // cached, and the lookup is not held under the lock.
        HuggingFaceLocalConnection connection = getConnection(authCtx, connectionName);
        synchronized (lockOf(modelKey)) {
            // Checked under the lock: a caller that waited on the same key finds the model the
            // first caller installed and does not download it again.
            if (dataProvider.getMetadata(modelKey) != null) {
                return;
            }
            // A connection is needed only when the model must be downloaded.
            if (connection == null) {
                throw ErrorContext.iaef("Model %s is not in the model cache: import it, or name the HuggingFaceLocal connection of the hub to download it from", modelKey);
            }
            downloadService.downloadModel(modelKey, connection);
        }
    }

    /** The metadata of a cached model, or null; a named connection must be a HuggingFaceLocal one. */
    public ModelCacheDataProvider.ModelMetadata getModelMetadata_Check(String modelKey, DSSAuthCtx authCtx, String connectionName) throws Exception {
        // The result is dropped: the call only checks that a named connection exists and is a
        // HuggingFaceLocal one.
        getConnection(authCtx, connectionName);
        return dataProvider.getMetadata(modelKey);
    }

    /**
     * Imports the models found in extractedDir: each of its subfolders that holds a
     * model-metadata.json naming a modelKey, with the files in model/. A model already cached under
     * the same key is replaced.
     */
    public void importModel(DSSAuthCtx authCtx, File extractedDir, ModelImportResult result) throws IOException {
        // Plain files in extractedDir are ignored, and subfolders without a metadata file are
        // skipped.
        for (File dir : extractedDir.listFiles(DKUFileUtils.FileFilter.DIRECTORIES)) {
            File metadataFile = new File(dir, ModelCacheDataProvider.METADATA_FILE);
            if (!metadataFile.isFile()) {
                continue;
            }
            ModelCacheDataProvider.ModelMetadata metadata = JSON.parseFile(metadataFile, ModelCacheDataProvider.ModelMetadata.class);
            // One folder with bad metadata aborts the whole import. Models installed from earlier
            // folders stay installed.
            if (metadata == null || metadata.modelKey == null || metadata.modelKey.isEmpty()) {
                throw ErrorContext.iaef("%s of %s names no modelKey", ModelCacheDataProvider.METADATA_FILE, dir.getName());
            }
            File filesDir = new File(dir, ModelCacheDataProvider.MODEL_FOLDER);
            if (!filesDir.isDirectory()) {
                throw ErrorContext.iaef("Model %s has no %s folder", metadata.modelKey, ModelCacheDataProvider.MODEL_FOLDER);
            }
            // The lock is taken per model, so an import and a download of the same key cannot
            // install at once.
            synchronized (lockOf(metadata.modelKey)) {
                File stagingDir = dataProvider.newStagingDir();
                try {
                    // Copied rather than moved, so the extracted archive is left as it was.
                    DKUFileUtils.copyDirectory(filesDir, new File(stagingDir, ModelCacheDataProvider.MODEL_FOLDER));
                    // Archive metadata is kept as given; only a missing baseModelKey is worked out
                    // from the files.
                    if (metadata.baseModelKey == null) {
                        metadata.baseModelKey = ModelCacheDownloadService.adapterBaseModel(filesDir);
                    }
                    dataProvider.install(stagingDir, metadata);
                } finally {
                    if (stagingDir.exists()) {
                        DKUFileUtils.deleteDirectory(stagingDir);
                    }
                }
            }
            logger.infoV("Imported model %s in the model cache", metadata.modelKey);
            result.importedModels.add(metadata.modelKey);
        }
        // This looks at result as a whole, so entries it held before the call also count.
        if (result.importedModels.isEmpty()) {
            throw ErrorContext.iaef("No model found in the archive: a model folder holds %s and %s/", ModelCacheDataProvider.METADATA_FILE, ModelCacheDataProvider.MODEL_FOLDER);
        }
    }

    public void clear() throws IOException {
        logger.info("Clearing the model cache");
        dataProvider.clear();
    }

    private HuggingFaceLocalConnection getConnection(DSSAuthCtx authCtx, String connectionName) throws Exception {
        if (connectionName == null) {
            return null;
        }
        DSSConnection connection = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
        if (!(connection instanceof HuggingFaceLocalConnection)) {
            throw ErrorContext.iaef("Connection %s is not a HuggingFace local connection", connectionName);
        }
        HuggingFaceLocalConnection hfConnection = (HuggingFaceLocalConnection) connection;
        // Decrypted here so that callers get usable credentials.
        hfConnection.ensureDecrypted();
        return hfConnection;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.ml.hf.modelcache");
}
