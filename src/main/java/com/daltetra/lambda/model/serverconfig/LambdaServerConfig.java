package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;

import java.util.HashMap;
import java.util.Map;

/** The config/server.json file: the settings of the node. */
public class LambdaServerConfig {
    public static class AuditLog {
        /** Whether prediction calls are in the call log. */
        public boolean logQueryCalls;
        /** Whether each query sends an audit event. */
        public boolean logQueries;
        public boolean logInputs;
        public boolean logOutputs;
        public AuditTrailSettings settings = new AuditTrailSettings();
    }

    /** Settings of a node started by a design or automation node for development. */
    public static class DevLambdaServerSettings {
        public String unixUser;
        public ApplicationConfigurator.DSSNodeType hostNodeType;
        public String projectKey;
    }

    /**
     * Read together with the code env settings exported with imported envs.
     */
    public static class APINodeCodeEnvsSettings extends GeneralSettingsDAO.AbstractCodeEnvExtraSettings {
        /** When true, these settings replace those exported with the code envs at import. */
        public boolean preventOverrideFromImportedEnvs;
    }

    public boolean hashApiKeys;

    public String graphiteCarbonServerURL;
    public String graphiteCarbonPrefix;
    public int graphiteCarbonIntervalMinutes = 1;

    public DevLambdaServerSettings devLambdaServerSettings;
    /**
     * Parsed into its subclass by its type field; null when the file has none.
     */
    public ActivityMonitoringSettings activityMonitoringSettings;
    public AuditLog auditLog = new AuditLog();
    /** Used for an endpoint that has no settings file of its own. */
    public EndpointServerSideConfig endpointDefaults = new EndpointServerSideConfig();
    /**
     * Starts with default settings rather than null.
     */
    public APINodeCodeEnvsSettings codeEnvsSettings = new APINodeCodeEnvsSettings();

    /** The connections that endpoints and dataset resources name, by name. */
    public Map<String, DSSConnection> remappedConnections = new HashMap<>();
    /** The connection that bundled dataset resources are loaded into. */
    public DSSConnection bundledConnection;
}
