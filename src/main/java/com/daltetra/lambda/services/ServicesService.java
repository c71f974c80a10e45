/*
 * Keeps one ServiceManager per service id, built at startup from the subdirectories of the
 * "services" folder, and stores each service's enabled flag and active generations mapping in that
 * service's state.json. Generations are directories under services/<id>/gens, each identified by
 * its tag.json. They are imported from a zip archive, a stream or a directory, then routed by
 * setMapping, which mounts every generation named in a mapping before persisting the mapping and
 * switching the manager to it. Enable, disable, single-generation switches and startup all go
 * through readState/writeState and setMapping. cleanUnused combines listServices, destroyService
 * and destroyGeneration.
 */
package com.daltetra.lambda.services;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.TestFlag;
import org.apache.commons.io.FileUtils;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping.MappingEntry;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag.WithStatus;
import com.daltetra.lambda.model.serverconfig.ServiceState;
import com.daltetra.lambda.services.ServiceManager.ServiceStartAbortedException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.TreeMultimap;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServicesService {
    @Autowired
    private LambdaContext context;

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    /**
     * Keyed by service id, which is the service's directory name; filled by registerService and
     * emptied by unregisterService. A missing key is what the lookup methods treat as a
     * nonexistent service.
     */
    private Map<String, ServiceManager> serviceManagers = new HashMap<String, ServiceManager>();

    /**
     * When activated, init returns at once, so no directory scan or service startup happens and
     * the map stays empty.
     */
    @VisibleForTesting
    public final static TestFlag skipInit = new TestFlag();

    /**
     * Runs after Spring has injected the fields. For each subdirectory, registration must come
     * before loadFromPersistentState, because setMapping and the error handling there look the
     * manager up in the map and fail Validate.notNull without it. Plain files in the services
     * folder are ignored. An enabled service with no mapping throws out of init.
     */
    @PostConstruct
    public void init() throws Exception {
        if (skipInit.isActivated()) {
            return;
        }
        logger.info("Registering and mounting Lambda services");

        File servicesDir = context.getFile("services");
        if (!servicesDir.isDirectory()) {
            throw new IllegalStateException("Services directory does not exist: " + servicesDir);
        }
        for (File serviceDir : servicesDir.listFiles()) {
            if (serviceDir.isDirectory()) {
                String serviceId = serviceDir.getName();
                registerService(serviceId);
                loadFromPersistentState(serviceId);
            }
        }
    }

    /**
     * Fails whenever the registry does not hold exactly one entry: with no services, or with
     * services "a" and "b" (size 2), the call throws.
     */
    public synchronized ServiceManager getUniqueServiceManagerCheckExistence() {
        if (serviceManagers.size() != 1) {
            throw ErrorContext.iae("Not only one service defined");
        }
        return serviceManagers.values().iterator().next();
    }

    /**
     * Returns null for an unknown id, unlike the Check variants below, which throw.
     */
    public synchronized ServiceManager getServiceManager(String serviceId) {
        return serviceManagers.get(serviceId);
    }

    public synchronized ServiceManager getServiceManagerCheckExistence(String serviceId) {
        ServiceManager sm = serviceManagers.get(serviceId);
        if (sm == null) {
            throw ErrorContext.iaef("Service %s does not exist", serviceId);
        }
        return sm;
    }

    /**
     * Same lookup as getServiceManagerCheckExistence, plus the manager's own checkActive call
     * before returning.
     */
    public synchronized ServiceManager getServiceManagerCheck(String serviceId) {
        ServiceManager sm = serviceManagers.get(serviceId);
        if (sm == null) {
            throw ErrorContext.iaef("Service %s does not exist", serviceId);
        }
        sm.checkActive();
        return sm;
    }

    //
    // Service management
    //

    public void createService(String id) throws IOException {
        // Any existing directory is rejected, registered or not. After mkdirs, readState finds no
        // state.json and returns a fresh ServiceState, which is written with enabled false. The
        // service is registered but does not run until a mapping is set.
        final File serviceDir = context.getFile("services", id);
        if (serviceDir.exists()) {
            throw new IllegalArgumentException("Service already exists: " + id);
        }
        DKUFileUtils.mkdirs(serviceDir);

        ServiceState state = readState(id);
        state.enabled = false;
        writeState(id, state);

        registerService(id);
    }

    /**
     * Best-effort teardown in three steps: destroy each generation, drop and shut down the
     * manager, delete the directory. Failures in the first two steps are logged and swallowed so
     * the deletion is still attempted. Only a missing directory is fatal, and that throw comes
     * after the manager has already been removed.
     */
    public void destroyService(String id) throws IOException {
        try {
            for (WithStatus gen : getGenerations(id)) {
                destroyGeneration(id, gen.generationId);
            }
        } catch (Exception e) {
            logger.warn("Could not destroy service generations, continuing anyway", e);
        }
        try {
            unregisterService(id);
        } catch (IllegalArgumentException e) {
            logger.warn("Could not unregister the service, continuing anyway", e);
        }
        final File serviceDir = context.getFile("services", id);
        if (!serviceDir.exists()) {
            throw new IllegalArgumentException("Service directory does not exist: " + id);
        }
        DKUFileUtils.forceDelete(serviceDir);
    }

    //
    // Generations management
    //

    public List<WithStatus> getGenerations(String serviceId) throws IOException {
        // Validate.notNull throws IllegalArgumentException for an unregistered id.
        ServiceManager sm = serviceManagers.get(serviceId);
        Validate.notNull(sm, "Service does not exist: " + serviceId);
        final File generationsDir = context.getFile("services", serviceId, "gens");
        // A service with no gens folder yet, such as one just created, yields an empty list rather
        // than an error.
        if (!generationsDir.isDirectory()) {
            return Lists.newLinkedList();
        }
        final File [] genDirs = generationsDir.listFiles(DKUFileUtils.FileFilter.DIRECTORIES);
        final List<WithStatus> gens = new ArrayList<>(genDirs.length);
        for (File genDir : genDirs) {
            final File tagFile = new File(genDir, "tag.json");
            // Directories without a readable tag.json are skipped without a message, so partially
            // populated generation folders do not break the listing.
            if (!tagFile.isFile() || !tagFile.canRead()) {
                continue;
            }
            WithStatus gen = JSON.parseFile(tagFile, WithStatus.class);
            gen.mounted = sm.isMounted(gen.generationId);
            // The mapped value is only filled in when the manager is active; a generation that is
            // absent from the mapping reports 0. Otherwise it keeps whatever value parsing the tag
            // left.
            if (sm.isActive()) {
                Double mapped = sm.getMapping(gen.generationId);
                gen.mapped = mapped == null ? 0 : mapped;
            }
            gens.add(gen);
        }
        return gens;
    }

    /**
     * The manager unloads and unmaps the generation before its files are removed. Deletion is
     * skipped when the directory is already gone.
     */
    public void destroyGeneration(String serviceId, String generationId) throws Exception {
        ServiceManager sm = serviceManagers.get(serviceId);
        Validate.notNull(sm, "Service does not exist: " + serviceId);
        sm.unloadAndUnmap(generationId);
        File generationDir = context.getFile("services", serviceId, "gens", generationId);
        if (generationDir.isDirectory()) {
            DKUFileUtils.deleteDirectory(generationDir);
        }
    }

    /**
     * Rewrites config.json in place, encrypting the auth realm's keys that are not already
     * encrypted. The file is re-pretty-printed even when there is no auth realm. Any failure is
     * only logged, so the import that called this still succeeds.
     */
    private void encryptApiKeysInGeneration(File generationDir) {
        File generationConfigFile = new File(generationDir, "config.json");
        if (generationConfigFile.exists()) {
            try {
                LambdaServiceConfig config = JSON.parseFile(generationConfigFile, LambdaServiceConfig.class);
                if (config.authRealm != null) {
                    config.authRealm.encryptKeysIfNotEncrypted(passwordEncryptionService);
                }
                JSON.prettyToFile(config, generationConfigFile);
            } catch (Exception e) {
                logger.warnV(e, "Unable to encrypt generation %s API keys", generationDir.getName());
            }
        } else {
            logger.warnV("Unable to find generation %s 'config.json' to encrypt API keys", generationDir.getName());
        }
    }

    /**
     * Reads the archive twice. The first pass opens only tag.json to learn the generation id;
     * after validating the target, the whole archive is extracted. The returned directory name
     * equals the generation id from the tag.
     */
    public String importGenerationFromArchive(String serviceId, File archive) throws ZipException, IOException {
        ServiceManager sm = serviceManagers.get(serviceId);
        Validate.notNull(sm, "Service does not exist: " + serviceId);
        Validate.isTrue(archive.exists(), "Archive to import does not exist: " + archive);

        logger.infoV("Start to import to service %s from %s", serviceId, archive);
        String generationId = null;
        // try-with-resources closes the ZipFile before extractFolder reads the archive again.
        try (ZipFile zf = new ZipFile(archive)) {
            // Get TAG ID
            ZipEntry tagEntry = zf.getEntry("tag.json");
            Validate.notNull(tagEntry, "Tag file does not exist in " + archive);
            LambdaServiceGenTag tag = JSON.parse(zf.getInputStream(tagEntry), LambdaServiceGenTag.class);
            generationId = tag.generationId;
        }

        File generationsDir = context.getFile("services", serviceId, "gens");
        final File generationDir = new File(generationsDir, generationId);
        // Must run before the exists check and mkdirs. It rejects ids whose canonical parent is
        // not the gens folder: "../x" resolves to a child of services/<id>, so it fails.
        checkGenerationDir(generationsDir, generationDir, generationId);
        // An existing generation is never overwritten; importing the same generation id twice
        // fails the second time.
        if (generationDir.exists()) {
            throw ErrorContext.iaef("Target dir %s already exists", generationDir.getAbsolutePath());
        }
        logger.infoV("Will use generation %s", generationDir.getName());
        DKUFileUtils.mkdirs(generationDir);
        ZipUnzipDir.extractFolder(archive, generationDir, false);
        encryptApiKeysInGeneration(generationDir);
        return generationDir.getName();
    }

    /**
     * Same flow as the archive import, but the tag is read straight from the directory and the
     * whole directory is copied into the new generation folder.
     */
    public String importGenerationFromDir(String serviceId, File directory) throws ZipException, IOException {
        ServiceManager sm = serviceManagers.get(serviceId);
        Validate.notNull(sm, "Service does not exist: " + serviceId);
        Validate.isTrue(directory.isDirectory(), "Directory to import does not exist: " + directory);
        Validate.isTrue(new File(directory, "tag.json").isFile(), "Tag file does not exist in " + directory);

        logger.infoV("Start to import to service %s from %s", serviceId, directory);
        LambdaServiceGenTag tag = JSON.parseFile(new File(directory, "tag.json"), LambdaServiceGenTag.class);
        File generationDir = context.getFile("services", serviceId, "gens", tag.generationId);
        checkGenerationDir(context.getFile("services", serviceId, "gens"), generationDir, tag.generationId);
        if (generationDir.exists()) {
            throw ErrorContext.iaef("Target dir %s already exists", generationDir.getAbsolutePath());
        }
        logger.infoV("Importing to %s", generationDir);
        DKUFileUtils.mkdirs(generationDir);
        DKUFileUtils.copyDirectory(directory, generationDir);
        encryptApiKeysInGeneration(generationDir);
        return generationDir.getName();
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, so the generation folder
     * must be a direct child of the gens folder. A null parent, as for a root path, is also
     * rejected.
     */
    private static void checkGenerationDir(File generationsDir, File generationDir, String generationId) throws IOException {
        File base = generationsDir.getCanonicalFile();
        File parent = generationDir.getCanonicalFile().getParentFile();
        if (parent == null || !base.equals(parent)) {
            throw ErrorContext.iaef("Invalid generation id: %s", generationId);
        }
    }

    /**
     * Spools the stream to a zip in a temporary folder named from the service id and a
     * file-friendly local timestamp, then delegates to the archive import. AutoDelete removes the
     * folder once the import returns or throws.
     */
    public String importGenerationFromStream(String serviceId, InputStream is) throws ZipException, IOException {
        ServiceManager sm = serviceManagers.get(serviceId);
        Validate.notNull(sm, "Service does not exist: " + serviceId);

        try (AutoDelete tmpDir = context.getTempFolder("api-node-package-import", serviceId + "-" + DKUDateUtils.isoFormatFileFriendlyLocalNow())) {
            File tmpFile = new File(tmpDir, "archive.zip");
            FileUtils.copyInputStreamToFile(is, tmpFile);
            return importGenerationFromArchive(serviceId, tmpFile);
        }
    }

    /**
     * The only path here that can pass forceRebuildCodeEnvs as true; setMapping always mounts
     * without rebuilding.
     */
    public void preloadGeneration(String serviceId, String generation, boolean forceRebuildCodeEnvs) throws Exception {
        ServiceManager sm = serviceManagers.get(serviceId);
        Validate.notNull(sm);
        sm.mount(generation, forceRebuildCodeEnvs);
    }

    /**
     * Order: validate, clear any earlier start-abort reason, mount every generation, persist, then
     * switch. A mount failure therefore leaves state.json and the manager's current mapping
     * untouched. Setting a mapping also marks the service enabled.
     */
    public void setMapping(String serviceId, GenerationsMapping mapping) throws Exception {
        logger.infoV("About to set mapping on service %s: %s", serviceId, JSON.json(mapping));
        mapping.validate();
        ServiceManager sm = serviceManagers.get(serviceId);
        Validate.notNull(sm);

        // Clearing this first lets listServices and listActiveServiceIds report the service as
        // running again; loadFromPersistentState sets it again if this call fails at startup.
        sm.startAbortedReason = null;

        // Mount required generations
        for (MappingEntry me : mapping.getEntries()) {
            sm.mountIfNeeded(me.generation, false /* don't rebuild envs by default, requires explicit preload */);
        }
        logger.infoV("All required generations mounted, persisting new mapping");

        // Persistence
        ServiceState state = readState(serviceId);
        state.enabled = true;
        state.activeMapping = mapping;
        // Written before the switch, so if setGenerationsMapping throws, the new mapping is
        // already on disk and is what the next startup applies.
        writeState(serviceId, state);

        logger.infoV("Asking service %s to SWITCH to new mapping %s", serviceId, JSON.json(mapping));
        sm.setGenerationsMapping(mapping);
    }

    public String switchToNewestGeneration(String serviceId) throws Exception {
        Validate.notNull(serviceId, "No service ID given");
        // Checked first so an unknown id fails with "does not exist" before the gens folder is
        // touched.
        getServiceManagerCheckExistence(serviceId);

        logger.infoV("Asking service %s to switch to NEWEST generation only", serviceId);
        String newestGen = getNewestGeneration(serviceId);
        switchToSingleGeneration(serviceId, newestGen);

        return newestGen;
    }


    /**
     * Builds a one-generation mapping and carries over the audit routing key and metadata from the
     * persisted mapping, so switching keeps the audit settings. Without a previous mapping, the
     * new mapping's defaults stay.
     */
    public void switchToSingleGeneration(String serviceId, String generation) throws Exception {
        logger.infoV("Asking service %s to switch to SINGLE generation %s", serviceId, generation);

        // Keep existing audit
        GenerationsMapping previousActiveMapping = readState(serviceId).activeMapping;

        GenerationsMapping mapping = new GenerationsMapping();
        mapping.setSingleGeneration(generation);
        if (previousActiveMapping != null) {
            mapping.auditRoutingKey = previousActiveMapping.auditRoutingKey;
            mapping.auditMetadata = previousActiveMapping.auditMetadata;
        }
        setMapping(serviceId, mapping);
    }

    /**
     * Persists disabled before shutting down, so the service stays off at the next startup even if
     * shutdown fails. There is no existence or current-state check. Any exception from the
     * shutdown step is logged and ignored, including the one from an unregistered id, where the
     * lookup returns null.
     */
    public synchronized void disableServiceNoFail(String serviceId) throws IOException {
        logger.infoV("Disabling service %s", serviceId);

        ServiceState state = readState(serviceId);
        state.enabled = false;
        writeState(serviceId, state);

        ServiceManager sm = serviceManagers.get(serviceId);
        try {
            sm.shutdown();
        } catch (Exception e) {
            logger.warn("Failed to disable service, ignoring", e);
        }
    }

    /**
     * Strict variant: it fails for unknown ids and for services already disabled. A shutdown
     * exception propagates, but the disabled state has already been written.
     */
    public synchronized void disableService(String serviceId) throws Exception {
        logger.infoV("Disabling service %s", serviceId);
        getServiceManagerCheckExistence(serviceId);

        ServiceState state = readState(serviceId);
        if (!state.enabled) {
            throw ErrorContext.iaef("Service %s is not enabled", serviceId);
        }
        state.enabled = false;
        writeState(serviceId, state);

        ServiceManager sm = serviceManagers.get(serviceId);
        sm.shutdown();
    }

    /**
     * Requires a persisted mapping. enabled is written here and again inside setMapping, which
     * also mounts and switches; if setMapping fails, the state file still says enabled.
     */
    public synchronized void enableService(String serviceId) throws Exception {
        logger.infoV("Enabling service %s", serviceId);

        getServiceManagerCheckExistence(serviceId);

        ServiceState state = readState(serviceId);
        if (state.enabled) {
            throw ErrorContext.iaef("Service %s is already enabled", serviceId);
        }
        if (state.activeMapping == null) {
            throw ErrorContext.iae("Cannot enable a service without a generations mapping");
        }

        state.enabled = true;
        writeState(serviceId, state);

        setMapping(serviceId, state.activeMapping);
    }

    /**
     * Picks the generation whose tag.json has the largest createdOn. With tags at 100 and 250, the
     * 250 one wins; on a tie, the first one seen in listFiles order is kept because the test is
     * strict. Starting from -1, only tags with createdOn of at least 0 count; if none does, the
     * call throws.
     */
    private String getNewestGeneration(String serviceId) throws IOException {
        File gensDir = context.getFile("services", serviceId, "gens");
        Validate.isTrue(gensDir.isDirectory());
        long maxDate = -1;
        String maxGen = null;
        // Entries without a tag.json, including plain files, are skipped.
        for (File gen : gensDir.listFiles()) {
            File tagFile = new File(gen, "tag.json");
            if (tagFile.exists()) {
                LambdaServiceGenTag tag = JSON.parseFile(tagFile, LambdaServiceGenTag.class);
                if (tag.createdOn > maxDate) {
                    maxDate = tag.createdOn;
                    maxGen = tag.generationId;
                }
            }
        }
        if (maxDate < 0) {
            throw ErrorContext.iaef("Found no available generation for service %s", serviceId);
        }
        return maxGen;
    }

    /**
     * Result of cleanUnused. The TreeMultimap keeps service ids and generation ids sorted and
     * ignores duplicate pairs. The static block registers the serializer with JSON when the class
     * is first initialized.
     */
    public static class ServicesCleanupResponse {
        List<String> deletedServices = new ArrayList<>();
        TreeMultimap<String, String> deletedGenerations = TreeMultimap.create();

        static {
            JSON.registerAdapter(ServicesCleanupResponse.class, new ServicesCleanupResponseSerializer());
        }
    }

    public static class ServicesCleanupResponseSerializer implements JSON.Adapter<ServicesCleanupResponse> {
        @Override
        public ServicesCleanupResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            assert false: "Not implemented";
            return null;
        }

        @Override
        public JsonElement serialize(ServicesCleanupResponse servicesCleanupResponse, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject ret = new JsonObject();
            ret.addProperty("deletedServices", servicesCleanupResponse.deletedServices.toString());
            ret.addProperty("deletedGenerations", servicesCleanupResponse.deletedGenerations.toString());
            return ret;
        }
    }

    /**
     * Phase one destroys every service that listServices reports as not enabled; that includes
     * persisted-enabled services whose start was aborted. Phase two scans the remaining services
     * and deletes generations that are neither in use nor serving active queries. deletedServices
     * is sorted before returning.
     */
    public ServicesCleanupResponse cleanUnused() throws Exception {
        ServicesCleanupResponse res = new ServicesCleanupResponse();

        logger.info("Cleaning disabled services and unused generations...");

        List<ServiceSummaryState> serviceSummaryStates = listServices();
        List<String> servicesToScan = new ArrayList<>();

        for (ServiceSummaryState sss : serviceSummaryStates) {
            if (! sss.enabled) {
                logger.infoV("Deleting disabled service %s", sss.serviceId);
                // An exception from destroyService ends the whole call.
                destroyService(sss.serviceId);
                res.deletedServices.add(sss.serviceId);
            } else {
                servicesToScan.add(sss.serviceId);
            }
        }

        for (String curSrvId : servicesToScan) {
            ServiceManager sm = getServiceManager(curSrvId);
            // Holds the manager's monitor across the in-use and active-query checks and the
            // deletion, so code synchronizing on the same manager cannot run between them.
            synchronized (sm) {
                List<WithStatus> generations = getGenerations(curSrvId);

                for (WithStatus gen : generations) {
                    logger.infoV("Analyzing generation of enabled service %s: %s", curSrvId, gen.generationId);
                    if (! sm.isGenerationInUse(gen.generationId)) {
                        if (sm.hasGenerationActiveQueries(gen.generationId)) {
                            logger.infoV("Generation is not enabled but still has active queries - not deleting");
                        } else {
                            logger.infoV("Deleting unused generation %s", gen.generationId);
                            destroyGeneration(curSrvId, gen.generationId);
                            res.deletedGenerations.put(curSrvId, gen.generationId);
                        }
                    }
                }
            }
        }
        Collections.sort(res.deletedServices);
        return res;
    }

    /**
     * Snapshot built by listServices; enabled here can be false even though state.json says
     * enabled, when the manager's start was aborted.
     */
    public static class ServiceSummaryState {
        public String serviceId;
        boolean enabled;
        GenerationsMapping activeMapping;
        public String startAbortedReason;
    }

    /**
     * Reads state.json for each registered id while holding this object's monitor. A service whose
     * state cannot be read is logged and left out of the result rather than failing the listing.
     */
    public synchronized List<ServiceSummaryState> listServices() {
        List<ServiceSummaryState> ret = new ArrayList<>();

        for (String serviceId : serviceManagers.keySet()) {
            try {
                ServiceState state = readState(serviceId);
                ServiceSummaryState sss = new ServiceSummaryState();
                sss.serviceId = serviceId;
                sss.enabled = state.enabled;
                sss.activeMapping = JSON.deepCopy(state.activeMapping);

                // If service managers exist but one nonetheless couldn't start, then mark
                // the service as disabled
                if (state.enabled) {
                    // getServiceManager is also synchronized on this object; the monitor is
                    // re-entrant, so calling it while holding the lock is allowed.
                    ServiceManager ss = getServiceManager(serviceId);
                    if (ss != null) {
                        if (ss.startAbortedReason != null) {
                            sss.enabled = false;
                            sss.startAbortedReason = ss.startAbortedReason.detailedMessage;
                        }
                    }
                }


                ret.add(sss);
            } catch (Exception e) {
                logger.warn("Failed to read service state: " + serviceId, e);
            }
        }
        return ret;
    }

    /**
     * Returns ids that are persisted as enabled and whose manager has no start-abort reason; ids
     * whose state cannot be read are logged and skipped.
     */
    public synchronized List<String> listActiveServiceIds() {
        List<String> ret = new ArrayList<>();

        for (String serviceId : serviceManagers.keySet()) {
            try {
                ServiceState state = readState(serviceId);
                if (state.enabled) {
                    ServiceManager ss = getServiceManager(serviceId);
                    if (ss != null) {
                        if (ss.startAbortedReason == null) {
                            ret.add(serviceId);
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn("Failed to read service state: " + serviceId, e);
            }
        }
        return ret;
    }

    /**
     * Startup path for one service. An enabled service without a mapping throws out of init. A
     * failing setMapping does not: a ServiceStartAbortedException is stored as is, and any other
     * exception is wrapped with a retrain/redeploy hint. In both cases the service stays
     * registered but is reported as disabled.
     */
    private void loadFromPersistentState(String serviceId) throws Exception {
        ServiceState state = readState(serviceId);
        logger.infoV("Initial startup of service %s (if needed): %s", serviceId, JSON.json(state));
        if (state.enabled) {
            if (state.activeMapping == null) {
                throw ErrorContext.iae("Invalid service: enabled but no mapping");
            }
            boolean failed = false;
            try {
                setMapping(serviceId, state.activeMapping);
            } catch (ServiceStartAbortedException e) {
                logger.error("Service start aborted", e);
                ServiceManager sm = serviceManagers.get(serviceId);
                Validate.notNull(sm);
                sm.startAbortedReason = new APIError(e, true);
                failed = true;
            } catch (Exception e) {
                logger.error("Service start failed, marking it as start-aborted", e);
                ServiceManager sm = serviceManagers.get(serviceId);
                Validate.notNull(sm);
                sm.startAbortedReason = new APIError(new ServiceStartAbortedException("Service start failed, maybe need to retrain/redeploy ?", e), true);
                failed = true;
            }
            // Any value of this environment variable, combined with a failed start, prints a
            // banner and ends the process with exit status 1.
            if (System.getenv("DKU_APINODE_FAIL_IF_START_ABORTED") != null && failed) {
                System.err.println("***************************************************");
                System.err.println("* Service start failed, aborting API Node process *");
                System.err.println("***************************************************");
                System.exit(1);
            }
        } else {
            logger.info("Service not enabled");
        }
    }

    /**
     * A missing state.json yields a new default ServiceState. createService relies on this for
     * brand-new services.
     */
    public ServiceState readState(String serviceId) throws IOException {
        if (context.getFile("services", serviceId, "state.json").isFile()) {
            return context.parseFile(ServiceState.class, "services", serviceId, "state.json");
        } else {
            return new ServiceState();
        }
    }

    /**
     * Overwrites the whole state file with the given object, so callers read, modify and write
     * back to keep the other fields.
     */
    private void writeState(String serviceId, ServiceState newState) throws IOException {
        File f = context.getFile("services", serviceId, "state.json");
        JSON.prettyToFile(newState, f);
    }

    /**
     * The manager is created with new, so its dependencies are injected by SpringUtils here. A
     * manager already registered under the same name is replaced.
     */
    private synchronized void registerService(String serviceName) {
        ServiceManager manager = new ServiceManager(serviceName);
        SpringUtils.getInstance().autowire(manager);
        serviceManagers.put(serviceName, manager);
    }

    /**
     * The lookup runs outside the lock and the removal inside it; the manager and then its
     * executor are shut down after release. An unknown name makes Validate throw
     * IllegalArgumentException, which destroyService catches.
     */
    private void unregisterService(String serviceName) {
        ServiceManager manager = serviceManagers.get(serviceName);
        Validate.notNull(manager, "Unknown service: " + serviceName);
        synchronized (this) {
            serviceManagers.remove(serviceName);
        }
        manager.shutdown();
        manager.executor.shutdown();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.dispatcher");
}
