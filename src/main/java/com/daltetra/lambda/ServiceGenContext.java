/*
 * Loads a service's config.json from its generation folder once, at construction, and resolves
 * paths from that one folder: endpoint folders and their lib entries, model folders, managed
 * folders, the ML plugins folder and an optional variables context. Model and dataset lookups scan
 * the config's lists. Model lookups and folder checks throw Error when the target is missing.
 * Server-side endpoint configs live in a map that only setServerEndpointConfig fills, so
 * getServerEndpointConfig returns null for any id that was not set before.
 */
package com.daltetra.lambda;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.HierarchicalVariablesContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.DatasetResource;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

/**
 * Generation context of a service: its config, read from the generation folder, and the
 * files and folders of its endpoints, models and resources.
 */
public class ServiceGenContext {

    
    /**
     * config.json is parsed eagerly, so a missing or unreadable file makes construction fail with
     * IOException. The endpoint map is presized from config.endpoints, which must therefore be
     * non-null.
     */
    public ServiceGenContext(String serviceId, String generationId, File serviceGenFolder) throws IOException {
        this.serviceId = serviceId;
        this.generationId = generationId;
        this.serviceGenFolder = serviceGenFolder;
        this.config = JSON.parseFile(new File(serviceGenFolder, "config.json"), LambdaServiceConfig.class);
        this.serverEndpointConfigs = new HashMap<>(this.config.endpoints.size());
    }
    
    private String serviceId;
    private String generationId;
    private File serviceGenFolder;
    
    private LambdaServiceConfig config;
    
    /**
     * Keyed by endpoint id; setting the same id again replaces the earlier config.
     */
    private Map<String, EndpointServerSideConfig> serverEndpointConfigs;

    public void setServerEndpointConfig(String id, EndpointServerSideConfig config) {
        this.serverEndpointConfigs.put(id, config);
    }
    
    public EndpointServerSideConfig getServerEndpointConfig(String id) {
        return this.serverEndpointConfigs.get(id);
    }
    
    
    public String getGenerationId() {
        return generationId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public LambdaServiceConfig getConfig() {
        return config;
    }
    
    /**
     * Linear scan of config.stdModels that returns the first matching id. It throws Error instead
     * of returning null when nothing matches.
     */
    public BundledSMVersion getModelConfig(String id) {
        for(BundledSMVersion m: config.stdModels) {
            if (m.id.equals(id)) return m;
        }
        throw new Error("Failed to find model config " + id);
    }
    
    /**
     * Same scan-or-Error rule as getModelConfig, matching on resourceId.
     */
    public DatasetResource getDatasetResource(String id) {
        for(DatasetResource dr : config.datasetResources) {
            if(dr.resourceId.equals(id)) return dr;
        }
        throw new Error("Failed to find dataset resource " + id);
    }

    public File getBaseFolder() {
        return serviceGenFolder;
    }
    
    public File getEndpointFolder(String id) {
        return new File(serviceGenFolder, "endpoint-" + id);
    }
    
    /**
     * The chunks are joined with "/" into a relative path, e.g. ("e1", "lib", "a.jar") gives
     * endpoint-e1/lib/a.jar under the base folder.
     */
    public File getFileInEndpointFolder(String endpointId, String...chunks) {
        return new File(getEndpointFolder(endpointId), StringUtils.join(chunks, "/"));
    }    
    
    @Nonnull
    public List<String> getLibPathsInEndpointFolder(String endpointId) {
        // Holds the absolute path of every direct entry of the lib folder, files and subfolders
        // alike, without recursion. A missing folder or a null listing (I/O error) yields an empty
        // list, never null.
        List<String> libPaths = new ArrayList<>();
            File libFolder = getFileInEndpointFolder(endpointId, "lib");
            if (libFolder.isDirectory()) {
                File[] listedFiles = libFolder.listFiles();
                if (null != listedFiles) {
                    for (File f : listedFiles)
                        libPaths.add(f.getAbsolutePath());
                }
            }
        return libPaths;
    }
    
    /**
     * The id becomes a path segment under models/. An Error is thrown when that folder does not
     * exist, so callers get a usable directory or no result.
     */
    public File getModelFolder(String id) {
        assert id !=null;
        File f = new File(serviceGenFolder, "models/" + id);
        if (!f.isDirectory()) throw new Error("Folder does not exist: " + f);
        return f;
    }
    
    /**
     * Returns null rather than an empty context when variables_context.json is absent, so callers
     * must handle null.
     */
    public VariablesContext getVariablesContextOrNull() throws IOException {
        File vcFile = DKUFileUtils.getWithin(getBaseFolder(), "variables_context.json");
        if (vcFile.exists()) {
            return JSON.parseFile(vcFile, HierarchicalVariablesContext.class);
        } else {
            logger.info("No variables context found");
            return null;
        }
    }
    
    public File getMLPluginsFolder() {
        return DKUFileUtils.getWithin(getBaseFolder(), "ml-plugins-lib");
    }

    public File getManagedFolderFolder(String folderId) {
        // Same existence rule as getModelFolder, under managed_folders/.
        File f = new File(new File(serviceGenFolder, "managed_folders"), folderId);
        if (!f.isDirectory()) throw new Error("Folder does not exist: " + f);
        return f;
    }
    
    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.service.context");
}
