package com.daltetra.lambda;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.daltetra.dip.util.AutoDelete;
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
        return new File(getRootDir(), String.join("/", chunks));
    }

    public <T> T parseFile(Class<T> clazz, String... chunks) throws IOException {
        return JSON.parseFile(getFile(chunks), clazz);
    }

    /** The server config, one instance shared by all callers (a default one when the file does not exist). */
    public synchronized LambdaServerConfig getConfig() throws IOException {
        if (config == null) {
            File f = getFile("config/server.json");
            LambdaServerConfig read = f.isFile() ? JSON.parseFile(f, LambdaServerConfig.class) : null;
            config = read != null ? read : new LambdaServerConfig();
        }
        return config;
    }

    private synchronized void saveConfig() throws IOException {
        JSON.prettyToFile(getConfig(), getFile("config/server.json"));
    }

    public LambdaServerAdminAuthConfig getAuthConfig() throws IOException {
        File f = getFile("config/adminkeys.json");
        LambdaServerAdminAuthConfig read = f.isFile() ? JSON.parseFile(f, LambdaServerAdminAuthConfig.class) : null;
        return read != null ? read : new LambdaServerAdminAuthConfig();
    }

    public synchronized LambdaServerConfig.AuditLog getAuditConfig() {
        try {
            return getConfig().auditLog;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void saveAuditConfig(LambdaServerConfig.AuditLog auditLog) throws IOException {
        getConfig().auditLog = auditLog;
        saveConfig();
    }

    /** Saves the settings; true when they differ from the previous ones. */
    public synchronized boolean saveActivityMonitoringConfig(ActivityMonitoringSettings settings) throws IOException {
        boolean changed = !Objects.equals(JSON.json(getConfig().activityMonitoringSettings), JSON.json(settings));
        getConfig().activityMonitoringSettings = settings;
        saveConfig();
        return changed;
    }

    /** A new folder tmp/prefix/name under the home folder, deleted when closed. */
    public AutoDelete getTempFolder(String prefix, String name) throws IOException {
        AutoDelete ret = new AutoDelete(DKUFileUtils.getWithin(getFile("tmp"), prefix, name));
        DKUFileUtils.mkdirs(ret);
        return ret;
    }

    /** A new folder tmp/name under the home folder, deleted when closed. */
    public AutoDelete getTempFolder(String name) throws IOException {
        AutoDelete ret = new AutoDelete(DKUFileUtils.getWithin(getFile("tmp"), name));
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
