package com.daltetra.lambda;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.CachedJSONFile;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.model.serverconfig.LambdaServerAdminAuthConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Objects;

/**
 * The node's home folder and its configuration: config/server.json (read once and shared),
 * config/adminkeys.json, temp folders and code env caches.
 */
public abstract class LambdaContext {
    private LambdaServerConfig config;

    public abstract File getRootDir();

    public abstract void setHealthChecksForService(String serviceId, Map<String, HealthCheck> newHcs);

    public abstract HealthCheckRegistry getHealthChecks();

    /** The file at chunks under the home folder; a chunk may hold several levels ("config/services"). */
    public File getFile(String... chunks) {
        // Chunks are joined with "/" as given and resolved against the home folder.
        return new File(getRootDir(), String.join("/", chunks));
    }

    public <T> T parseFile(Class<T> clazz, String... chunks) throws IOException {
        return JSON.parseFile(getFile(chunks), clazz);
    }

    /** The server config, one instance shared by all callers (a default one when the file does not exist). */
    public synchronized LambdaServerConfig getConfig() throws IOException {
        if (config == null) {
            // The file is read once per context, so later changes to it on disk are not picked up.
            config = new CachedJSONFile<>(getFile("config/server.json"), LambdaServerConfig.class).get();
        }
        return config;
    }

    private synchronized void saveConfig() throws IOException {
        // Writes the whole shared config, so changes that other callers made to it are saved too.
        JSON.prettyToFile(getConfig(), getFile("config/server.json"));
    }

    public LambdaServerAdminAuthConfig getAuthConfig() throws IOException {
        // Unlike getConfig, this reads the file afresh on every call, so edits to adminkeys.json
        // apply at once.
        return new CachedJSONFile<>(getFile("config/adminkeys.json"), LambdaServerAdminAuthConfig.class).get();
    }

    public synchronized LambdaServerConfig.AuditLog getAuditConfig() {
        try {
            return getConfig().auditLog;
        } catch (IOException e) {
            // Wrapped so that callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void saveAuditConfig(LambdaServerConfig.AuditLog auditLog) throws IOException {
        getConfig().auditLog = auditLog;
        saveConfig();
    }

    /** Saves the settings; true when they differ from the previous ones. */
    public synchronized boolean saveActivityMonitoringConfig(ActivityMonitoringSettings settings) throws IOException {
        // Compared through their JSON text, so the settings class needs no equals; null equals
        // null.
        boolean changed = !Objects.equals(JSON.json(getConfig().activityMonitoringSettings), JSON.json(settings));
        getConfig().activityMonitoringSettings = settings;
        // Saved even when nothing changed.
        saveConfig();
        return changed;
    }

    /** A new folder tmp/names... (tmp/prefix/name or tmp/name) under the home folder, deleted when closed. */
    public AutoDelete getTempFolder(String... names) throws IOException {
        // getWithin refuses names that lead outside tmp; an existing folder is reused, and closing
        // deletes it with whatever it held.
        AutoDelete ret = new AutoDelete(DKUFileUtils.getWithin(getFile("tmp"), names));
        DKUFileUtils.mkdirs(ret);
        return ret;
    }

    public File getGlobalPythonCodeEnvFile() {
        return getFile("global-code-envs-cache", "python");
    }

    public File getGlobalRCodeEnvFile() {
        return getFile("global-code-envs-cache", "R");
    }

    /** This node holds no licence: it runs in demo mode. */
    public boolean isDemoMode() {
        // Always true here, so checkMayRun always logs the warning.
        return true;
    }

    /** A node without a licence may run, in demo mode only. */
    public void checkMayRun() {
        if (isDemoMode()) {
            logger.warn("No licence: the API node runs in demo mode, each prediction endpoint answers a limited number of queries");
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.context");
}
