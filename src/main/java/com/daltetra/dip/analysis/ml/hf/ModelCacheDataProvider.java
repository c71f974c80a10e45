package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

/**
 * The model cache on disk, under $DIP_HOME/caches/models: one folder per model key (the key
 * URL-encoded) holding model-metadata.json and the model files in model/. A model is prepared in a
 * staging folder and then moved in place, so a model folder is always complete.
 */
@Service
public class ModelCacheDataProvider {
    public static final String METADATA_FILE = "model-metadata.json";
    public static final String MODEL_FOLDER = "model";

    public static class ModelMetadata {
        public String modelKey;
        /** The hub repository the files came from; null for a model imported from elsewhere. */
        public String huggingFaceId;
        public String revision;
        /** For an adapter, the key of the model it applies to. */
        public String baseModelKey;
        public long sizeBytes;
        public List<String> files = new ArrayList<>();
    }

    private File getRootDir() {
        File base = ApplicationConfigurator.getBaseFolderF();
        if (base == null) {
            throw ErrorContext.ice("DIP_HOME is not set, the model cache has no folder");
        }
        return new File(base, "caches/models");
    }

    private File getModelDir(String modelKey) {
        if (modelKey == null || modelKey.isEmpty()) {
            throw ErrorContext.iae("No model key given");
        }
        // Encoding keeps a key with slashes in one folder name: "org/model" becomes "org%2Fmodel".
        return DKUFileUtils.getWithin(getRootDir(), URLEncoder.encode(modelKey, StandardCharsets.UTF_8));
    }

    /** The metadata of a cached model, or null when the model is not in the cache. */
    public ModelMetadata getMetadata(String modelKey) throws IOException {
        File f = new File(getModelDir(modelKey), METADATA_FILE);
        // The metadata file marks a model as cached. A folder without it counts as absent.
        return f.isFile() ? JSON.parseFile(f, ModelMetadata.class) : null;
    }

    /** The folder of the model files of a cached model, or null when the model is not in the cache. */
    public File getModelFilesDir(String modelKey) throws IOException {
        return getMetadata(modelKey) != null ? new File(getModelDir(modelKey), MODEL_FOLDER) : null;
    }

    /** A new empty folder where a model is prepared (its files go in its model/ subfolder). */
    public File newStagingDir() throws IOException {
        // Staging lives under the same root, so the final move stays on one file system, as
        // ATOMIC_MOVE requires. The random name keeps concurrent installs apart.
        File dir = DKUFileUtils.getWithin(getRootDir(), ".staging", SecretKeyGenerator.generate(16));
        DKUFileUtils.mkdirs(new File(dir, MODEL_FOLDER));
        return dir;
    }

    /**
     * Fills the metadata's files and size from the staging folder's model files, writes it, and
     * moves the staging folder in place of the model's folder.
     */
    public void install(File stagingDir, ModelMetadata metadata) throws IOException {
        File filesDir = new File(stagingDir, MODEL_FOLDER);
        // Files and size are always recomputed from disk, overwriting what the caller set.
        metadata.files.clear();
        metadata.sizeBytes = 0;
        try (Stream<Path> walk = Files.walk(filesDir.toPath())) {
            // Sorted for a stable list. Entries are relative to model/, e.g. "sub/config.json",
            // with the platform's separator.
            for (Path p : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                metadata.files.add(filesDir.toPath().relativize(p).toString());
                metadata.sizeBytes += Files.size(p);
            }
        }
        JSON.prettyToFile(metadata, new File(stagingDir, METADATA_FILE));
        File target = getModelDir(metadata.modelKey);
        if (target.exists()) {
            // Deleted first because a move onto an existing folder is not guaranteed to replace
            // it. Between the delete and the move, the model reads as not cached.
            DKUFileUtils.forceDelete(target);
        }
        // If the move fails, the staging folder stays under .staging and the model stays absent.
        Files.move(stagingDir.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    public void clear() throws IOException {
        File root = getRootDir();
        if (root.exists()) {
            // Removes the whole root, staging folders included, so an install under way loses its
            // staging folder.
            DKUFileUtils.deleteDirectory(root);
        }
    }
}
