/*
 * Manages the generations of one service. mount builds a generation from its folder: it checks the
 * tag version, loads data resources, imports code envs and creates endpoint handlers, and only
 * then registers it in loadedGenerations. setGenerationsMapping makes a mapping of mounted
 * generations active and builds the selector that acquireEndpoint uses to pick a generation for
 * each request. A generation stays busy until the matching releaseEndpoint. A generation that is
 * neither in the active mapping nor serving queries is removed from the map, and its handlers are
 * destroyed on a single-thread executor. loadedGenerations, activeMapping and generationSelector
 * are shared state, mostly read and changed under the instance monitor, and generations must be
 * mounted before a mapping naming them is set.
 */
package com.daltetra.lambda.services;

import com.codahale.metrics.Counter;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.code.APINodeCodeEnvImporter;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.dataload.DataLoadManager;
import com.daltetra.lambda.dispatch.GenerationSelector;
import com.daltetra.lambda.dispatch.GenerationSelectorFactory;
import com.daltetra.lambda.endpoints.IEndpointFactory;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.health.HealthChecksBuilder;
import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;

public class ServiceManager {
    /**
     * Lowest createdWithDSSConfVersion a generation tag may carry; mount aborts below it, so a tag
     * of "14" is refused while "15" passes.
     */
    public final static int MIN_DSS_CONF_VERSION = 15;
    /** Null if the service started successfully, otherwise: the reason why the service is not active */
    public APIError startAbortedReason;

    /**
     * Thrown by mount when the tag has no version or one below the minimum; being unchecked, it
     * needs no declaration on the way out.
     */
    public static class ServiceStartAbortedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        ServiceStartAbortedException(String message) {
            super(message);
        }
        ServiceStartAbortedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
    @Autowired
    private LambdaContext lambdaContext;
    @Autowired
    private DataLoadManager loadManager;
    @Autowired
    private IEndpointFactory endpointFactory;

    /**
     * Per-service metric of requests currently holding an endpoint: acquireEndpoint increments it,
     * releaseEndpoint decrements it, and shutdown polls it until it reaches zero.
     */
    private Counter serviceActive;
    private String serviceId;

    public String getServiceId() {
        return serviceId;
    }

    /** key: generation id */
    private Map<String, ServiceGeneration> loadedGenerations = new HashMap<>();

    /**
     * Built from the mapping in setGenerationsMapping and replaced together with activeMapping
     * under the lock; it turns a request dispatch into a generation id.
     */
    private GenerationSelector generationSelector;
    private GenerationsMapping activeMapping;

    /**
     * Handle returned by acquireEndpoint that keeps the generation and the mapping active at
     * acquire time; each handle must be passed back to releaseEndpoint once so the generation's
     * query count returns to zero.
     */
    public static class RefcountedEndpoint {
        private final ServiceGeneration gen;
        private final LambdaEndpointHandler<?> handler;
        private final GenerationsMapping activeMapping;
        RefcountedEndpoint(ServiceGeneration gen, LambdaEndpointHandler<?> handler, GenerationsMapping activeMapping) {
            this.gen = gen;
            this.handler = handler;
            this.activeMapping = activeMapping;
        }

        public LambdaEndpointHandler<?> getHandler() {
            return handler;
        }
        public GenerationsMapping getActiveMapping() {
            return activeMapping;
        }
    }


    /**
     * One mounted generation: its context, read from services/<serviceId>/gens/<generation>, its
     * handlers by endpoint id, and its count of in-flight queries.
     */
    private class ServiceGeneration {
        public ServiceGeneration(String generation) throws IOException {
            this.generation = generation;
            sc = new ServiceGenContext(serviceId, generation, lambdaContext.getFile("services", serviceId, "gens", generation));
            // Load server-side config files
            for (LambdaEndpointConfig endpointConfig: sc.getConfig().endpoints) {
                // Server defaults are set first so the endpoint keeps them when
                // config/services/<serviceId>/<endpointId>.json is absent, unreadable or fails to
                // parse.
                sc.setServerEndpointConfig(endpointConfig.id, lambdaContext.getConfig().endpointDefaults);
                File epServerConfig = lambdaContext.getFile("config/services", serviceId, endpointConfig.id + ".json");
                if (epServerConfig.isFile() && epServerConfig.canRead()) {
                    try {
                        EndpointServerSideConfig cfg = JSON.parseFile(epServerConfig, EndpointServerSideConfig.class);
                        sc.setServerEndpointConfig(endpointConfig.id, cfg);
                    } catch (Exception e) {
                        logger.warn("Couldn't parse endpoint config file, will fall back to server default: " + epServerConfig.getAbsolutePath(), e);
                    }
                }
            }
        }

        private Map<String, LambdaEndpointHandler<?>> handlers = new HashMap<>();
        private ServiceGenContext sc;
        private String generation;

        /**
         * Requests acquired and not yet released on this generation; changed only in
         * acquireEndpoint and releaseEndpoint.
         */
        private int activeQueries;
    }

    public ServiceManager(String serviceId) {
        logger.info("Creating ServiceManager for " + serviceId);
        this.serviceId = serviceId;
        this.serviceActive = APINodeMetrics.serviceCounter(serviceId, "activeRequests");
    }

    public synchronized LambdaServiceConfig getConfig() {
        // Takes the config of whichever generation the HashMap iterates first, so with several
        // generations mounted the pick is not tied to the mapping.
        return loadedGenerations.values().iterator().next().sc.getConfig();
    }
    public synchronized LambdaServiceConfig getConfig(String generationId) throws IllegalArgumentException {
        ServiceGeneration generation = loadedGenerations.get(generationId);
        if (generation != null) {
            return generation.sc.getConfig();
        } else {
            throw new IllegalArgumentException("Generation " + generationId + " not found on service: " + serviceId);
        }
    }

    // TODO might want a concurrent map
    public synchronized RefcountedEndpoint acquireEndpoint(String endpointId, PredictionQueryDispatch dispatch) {
        // A null mapping (none set yet, or after shutdown) and an empty one both reject the
        // request before any selection.
        if (activeMapping == null || activeMapping.getEntries() == null || activeMapping.getEntries().isEmpty()) {
            throw new IllegalArgumentException("No generation is active on service " + serviceId);
        }
        // The selector decides from the dispatch; the chosen id must still be in loadedGenerations
        // or the request fails below.
        String selectedGeneration = generationSelector.select(dispatch);
        logger.debug("Serving request with generation " + selectedGeneration);
        ServiceGeneration gen = loadedGenerations.get(selectedGeneration);
        if (gen == null) {
            throw ErrorContext.iaef("Invalid selected generation: %s", selectedGeneration);
        }

        LambdaEndpointHandler<?> handler = gen.handlers.get(endpointId);
        if (handler == null) {
            throw new IllegalArgumentException("Endpoint does not exist: " + endpointId);
        }
        // Counts are raised only after every lookup succeeded, so a request that throws above
        // leaves them untouched and needs no release.
        gen.activeQueries++;
        serviceActive.inc();
        // Meter named per generation, e.g. "requestsPerGeneration.g2" for a request served by g2.
        APINodeMetrics.serviceMeter(serviceId, "requestsPerGeneration." + selectedGeneration).mark();
        return new RefcountedEndpoint(gen, handler, activeMapping);
    }

    /**
     * Decrements the generation's count; when that reaches zero and the generation is no longer in
     * the active mapping, it is removed from the map and unmounted. This is the deferred path for
     * generations that setGenerationsMapping found busy.
     */
    public synchronized void releaseEndpoint(RefcountedEndpoint re) {
        ServiceGeneration gen = re.gen;
        boolean removeIt = false;

        synchronized (this) {
            logger.debug("Releasing on generation " + re.gen.generation);
            assert loadedGenerations.containsKey(gen.generation);
            gen.activeQueries--;
            boolean generationIsInUse = isGenerationInUse(gen.generation);
            if (!generationIsInUse) {
                logger.info("This generation is not current anymore");
            }
            // Example: the mapping moves from g1 to g2 while g1 has 2 queries; the first release
            // leaves 1 and keeps g1, the second reaches 0 and removes it.
            if (gen.activeQueries == 0 && !generationIsInUse) {
                logger.info("End of service on generation  " + gen.generation);
                loadedGenerations.remove(gen.generation);
                removeIt = true;
            }
        }
        // The service-wide counter drops on every release, whether or not the generation is
        // removed.
        serviceActive.dec();

        if (removeIt) {
            // Handler destruction runs on the executor thread, so the releasing request does not
            // wait for it.
            executor.submit(new UnmountTask(gen));
        }
    }

    // Must be called under lock
    public boolean isGenerationInUse(String generationId) {
        // With no active mapping every generation counts as not in use, so releases after shutdown
        // can remove their generation.
        if (activeMapping != null) {
            for (GenerationsMapping.MappingEntry me : activeMapping.getEntries()) {
                if (me.generation.equals(generationId)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Must be called under lock
    public boolean hasGenerationActiveQueries(String generationId) {
        // An unmounted id reports false instead of failing.
        if (!loadedGenerations.containsKey(generationId)) {
            return false;
        }
        ServiceGeneration sg = loadedGenerations.get(generationId);
        return sg.activeQueries > 0;
    }

    /** Completely ensures that the service is shutdown */
    public void shutdown() {
        logger.infoV("Service shutting down (unloading %d generations)", loadedGenerations.size());

        // Once the mapping is null, acquireEndpoint rejects new requests and isActive reports
        // false, so the counter below can only fall.
        activeMapping = null; // Stop processing new requests

        // Polls every 100 ms until every acquired endpoint has been released; an interrupt
        // restores the thread's flag and the loop keeps polling.
        while (serviceActive.getCount() > 0) { // Wait for all running requests to finish
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        ServiceGeneration[] gens;
        // The snapshot and clear happen under the lock, so each queued unmount sees its generation
        // already gone from the map, as unmount asserts.
        synchronized (this) {
            gens = loadedGenerations.values().toArray(new ServiceGeneration[loadedGenerations.size()]);
            loadedGenerations.clear();
        }
        for (ServiceGeneration gen : gens) {
            executor.submit(new UnmountTask(gen));
        }
        logger.info("Service shutdown complete");
    }

    /**
     * Runs all time-consuming part of the mount: loading data resources, importing code envs, creating endpoint handlers
     * @throws Exception
     */
    public void mount(String generation, boolean forceRebuildCodeEnvs) throws Exception {
        // Precondition: the generation is not already mounted; mountIfNeeded checks this before
        // calling.
        synchronized (this) {
            assert(!loadedGenerations.containsKey(generation));
        }

        // Both contexts tag the log lines emitted while mounting and are closed in reverse order
        // on exit, including when an exception escapes.
        try(ErrorContext.ACNDC serviceNdc = ErrorContext.pushWithNDC("service:" + serviceId);
            ErrorContext.ACNDC generationNdc = ErrorContext.pushWithNDC("gen:" + generation);) {
            logger.info("Creating ServiceGeneration for " + serviceId);
            // Nothing is registered until the final step, so an exception anywhere below leaves
            // loadedGenerations unchanged.
            ServiceGeneration newGen = new ServiceGeneration(generation);

            // A missing tag only logs a warning and the mount continues; a present tag must carry
            // createdWithDSSConfVersion as a numeric string.
            File tagFile = new File(newGen.sc.getBaseFolder(), "tag.json");
            if (!tagFile.isFile()) {
                logger.warn("No tag file found, weird");
            } else {
                LambdaServiceGenTag tag = JSON.parseFile(tagFile, LambdaServiceGenTag.class);
                logger.info("Verifying package version " + JSON.json(tag));
                if (tag.createdWithDSSConfVersion == null) {
                    logger.error("*****************************");
                    logger.error("This package was generated with an unknown version of DSS");
                    logger.error("Generated:\n" + JSON.pretty(tag));
                    logger.error("Recommended: regenerate the package from DSS");
                    logger.error("Not recommended: If you are sure you want to move on, please edit " + tagFile.getAbsolutePath() + " and set \"createdWithDSSConfVersion\": \"" + MIN_DSS_CONF_VERSION + "\"");
                    throw new ServiceStartAbortedException("Incompatible service generation " + serviceId + "/" + generation);
                }
                // A non-numeric version string makes parseInt throw NumberFormatException, which
                // leaves mount as a different failure than ServiceStartAbortedException.
                Integer createdWithDSSConfVersion = Integer.parseInt(tag.createdWithDSSConfVersion);
                if (createdWithDSSConfVersion < MIN_DSS_CONF_VERSION) {
                    logger.error("*****************************");
                    logger.error("This package was generated with a too old version of DSS");
                    logger.error("Generated:\n" + JSON.pretty(tag));
                    logger.error("Recommended: regenerate the package from DSS");
                    logger.error("Not recommended: If you are sure you want to move on, please edit " + tagFile.getAbsolutePath() + " and set \"createdWithDSSConfVersion\": \"" + MIN_DSS_CONF_VERSION + "\"");
                    throw new ServiceStartAbortedException("Incompatible service generation " + serviceId + "/" + generation);
                }
            }


            logger.info("Loading data resources");
            // Data resources are loaded before code envs and handlers, and handler init below runs
            // after both.
            loadManager.loadServiceGeneration(serviceId, generation, newGen.sc.getBaseFolder(), newGen.sc.getConfig());

            logger.info("Loading code environments");
            // On a dev server, host code envs are linked into the context before the per-endpoint
            // imports run.
            if (ApplicationConfigurator.isDevLambdaServer()) {
                APINodeCodeEnvImporter.linkToHostNodeCodeEnvs(newGen.sc);
            }
            for (LambdaEndpointConfig endpointConfig: newGen.sc.getConfig().endpoints) {
                // Shared cache when the global cache flag is on, otherwise a per-endpoint cache
                File pyEndpointCacheFolder;
                File rEndpointCacheFolder;
                if (FeatureFlags.isEnabled("apinode_codeenvs_global_cache")) {
                    pyEndpointCacheFolder = lambdaContext.getGlobalPythonCodeEnvFile();
                    rEndpointCacheFolder = lambdaContext.getGlobalRCodeEnvFile();
                } else {
                    pyEndpointCacheFolder = lambdaContext.getFile("code-envs-cache", serviceId, endpointConfig.id, "python");
                    rEndpointCacheFolder = lambdaContext.getFile("code-envs-cache", serviceId, endpointConfig.id, "R");
                }
                // Each endpoint folder endpoint-<id> may hold python-env-desc, R-env-desc, both or
                // neither; only the directories present trigger an import into the matching live
                // folder, using the cache folder chosen above.
                File pyEnvDesc = new File(newGen.sc.getBaseFolder(), "endpoint-" + endpointConfig.id + "/python-env-desc");

                if (pyEnvDesc.isDirectory()) {
                    final File pythonEnvLive = DKUFileUtils.getWithin(newGen.sc.getBaseFolder(), "endpoint-" + endpointConfig.id, "python-env-live");
                    new APINodeCodeEnvImporter().importEnvIfNeeded(CodeEnvModel.EnvLang.PYTHON, serviceId, endpointConfig.id, pyEnvDesc, pythonEnvLive, pyEndpointCacheFolder, forceRebuildCodeEnvs);
                }

                File rEnvDesc = new File(newGen.sc.getBaseFolder(), "endpoint-" + endpointConfig.id + "/R-env-desc");
                if (rEnvDesc.isDirectory()) {
                    final File rEnvLive = DKUFileUtils.getWithin(newGen.sc.getBaseFolder(), "endpoint-" + endpointConfig.id, "R-env-live");
                    new APINodeCodeEnvImporter().importEnvIfNeeded(CodeEnvModel.EnvLang.R, serviceId, endpointConfig.id, rEnvDesc, rEnvLive, rEndpointCacheFolder, forceRebuildCodeEnvs);
                }
            }

            // Handlers are built only after all code envs are in place; each is built, initialised
            // with the generation context, and stored by endpoint id, a repeated id replacing the
            // earlier handler.
            for (LambdaEndpointConfig endpointConfig: newGen.sc.getConfig().endpoints) {
                logger.info("Creating endpoint handler for " + endpointConfig.id);
                LambdaEndpointHandler<?> handler = endpointFactory.build(endpointConfig, newGen.sc);
                handler.init(newGen.sc);
                newGen.handlers.put(endpointConfig.id, handler);
            }

            // Registration is the last step and happens under the lock; from here on isMounted,
            // acquireEndpoint and setGenerationsMapping can see the generation.
            synchronized (this) {
                assert(!isMounted(newGen.generation));
                loadedGenerations.put(newGen.generation, newGen);
            }
        }
    }

    /** No global synch on loading, so this service might transition to non-loaded at any time */
    public synchronized boolean isMounted(String generationId) {
        return loadedGenerations.containsKey(generationId);
    }

    public synchronized Double getMapping(String generationId) {
        if (!isMounted(generationId) || activeMapping == null) {
            return null;
        }
        // Returns the probability listed for the generation in the active mapping, or null when it
        // is not mounted, no mapping is active or it is not in the mapping.
        for (GenerationsMapping.MappingEntry e: activeMapping.getEntries()) {
            if (e.generation.equals(generationId)) {
                return e.proba;
            }
        }
        return null;
    }
    public synchronized GenerationsMapping getCurrentGenerationsMapping() {
        return JSON.deepCopy(activeMapping);
    }

    /**
     * Mounts if the generation isn't already mounted
     * @throws Exception
     */
    public void mountIfNeeded(String generation, boolean forceRebuildCodeEnvs) throws Exception {
        if (isMounted(generation)) {
            return;
        }
        mount(generation, forceRebuildCodeEnvs);
    }

    /** Switches generations */
    public void setGenerationsMapping(GenerationsMapping mapping) {
        // Commons-lang Validate raises IllegalArgumentException for a null mapping before anything
        // is changed.
        Validate.notNull(mapping);

        logger.info("Starting switch to mapping: " + JSON.json(mapping));

        List<ServiceGeneration> generationsToUnmount = new ArrayList<>();

        synchronized (this) {
            // Every generation named by the new mapping must already be mounted; the health-check
            // lookup below relies on the first one being present.
            for (GenerationsMapping.MappingEntry me: mapping.getEntries()) {
                assert(loadedGenerations.containsKey(me.generation));
            }

            // Selector and mapping are swapped together inside the lock, so acquireEndpoint never
            // sees a mapping with the previous selector.
            generationSelector = GenerationSelectorFactory.build(mapping);
            activeMapping = mapping;

            // Only idle generations outside the new mapping are removed now; busy ones stay until
            // releaseEndpoint sees their count reach zero. Example: g1 idle, g2 with 3 queries,
            // new mapping {g3}: g1 goes now, g2 on its last release.
            for (ServiceGeneration gen : loadedGenerations.values()) {
                // Unload idle generations
                if (gen.activeQueries == 0 && !mapping.isUsed(gen.generation)) {
                    logger.info("Will close idle previous generation " + gen.generation);
                    generationsToUnmount.add(gen);
                }
            }
            // Removal is done in a second loop because removing while iterating values() would
            // throw ConcurrentModificationException.
            for (ServiceGeneration gen : generationsToUnmount) {
                loadedGenerations.remove(gen.generation);
            }
            // Health checks are built from the first entry's generation config; an empty mapping
            // was refused by the selector build above, before it became active.
            String firstGeneration = mapping.getEntries().get(0).generation;
            ServiceGeneration gen = loadedGenerations.get(firstGeneration);
            lambdaContext.setHealthChecksForService(serviceId, HealthChecksBuilder.buildForService(serviceId, gen.sc.getConfig()));

        }
        // Unmounts are queued after leaving the lock, each generation already absent from the map
        // as unmount requires.
        for (ServiceGeneration gen : generationsToUnmount) {
            executor.submit(new UnmountTask(gen));
        }

        logger.info("Done switch to new mapping");
    }

    public boolean isActive() {
        // The field is read once into a local so the null check and the entries check apply to the
        // same mapping even if another thread swaps it meanwhile.
        GenerationsMapping mapping = activeMapping;
        return mapping != null && mapping.getEntries() != null && mapping.getEntries().size() > 0;
    }


    public void checkActive() {
        if (isActive()) return;

        // When a start was aborted, its detailed message is added to the error so callers see why
        // the service is inactive.
        if (startAbortedReason != null) {
            throw ErrorContext.iaef("Service %s is not active: %s", serviceId, startAbortedReason.detailedMessage);
        } else {
            throw ErrorContext.iaef("Service %s is not active", serviceId);
        }
    }

    /**
     * Destroys every handler of a generation that must already have been removed from
     * loadedGenerations; it is called through UnmountTask on the executor.
     */
    protected void unmount(ServiceGeneration gen) {
        synchronized (this) {
            assert(!loadedGenerations.containsKey(gen.generation));
        }

        for (LambdaEndpointHandler<?> h : gen.handlers.values()) {
            h.destroy();
        }
    }

    /**
     * Releases the generation's data resources through the load manager; like unmount, it requires
     * the generation to be out of the map first.
     */
    public void unloadAndUnmap(String generationId) throws Exception {
        synchronized (this) {
            assert(!loadedGenerations.containsKey(generationId));
        }

        logger.infoV("Unloading generation %s", generationId);

        loadManager.unloadServiceGeneration(serviceId, generationId);
    }

    /**
     * Catches Throwable so a failing unmount is logged and the executor thread goes on with later
     * tasks.
     */
    class UnmountTask implements Runnable {
        private ServiceGeneration generation;
        UnmountTask(ServiceGeneration generation) {
            this.generation =  generation;
        }

        public void run() {
            logger.infoV("Starting actual unmount of " + generation);
            try {
                ServiceManager.this.unmount(generation);
            } catch (Throwable e) {
                logger.warn("Unmount failed", e);
            }
        }

    }
    /**
     * One worker thread, so unmounts run one at a time in submission order.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The marker file's presence is what forces the service to not-alive; getNotAliveSimpleReason
     * reads it.
     */
    public synchronized void setNotAlive() throws IOException {
        logger.info("Setting service as not-alive");
        DKUFileUtils.createIfNotExists(lambdaContext.getFile("service-not-alive-" + serviceId + ".txt"));
    }

    public synchronized void setAlive() throws IOException {
        logger.info("Setting service as alive");
        File f = lambdaContext.getFile("service-not-alive-" + serviceId + ".txt");
        // Deleting only an existing file makes setAlive on an already-alive service do nothing
        // beyond logging.
        if (f.isFile()) {
            DKUFileUtils.forceDelete(f);
        }
    }

    /**
     * Checks in order: no mapping, empty mapping, then the marker file. It returns null when none
     * applies, e.g. a mapping with one entry and no file gives null.
     */
    public String getNotAliveSimpleReason() {
        GenerationsMapping mapping = activeMapping;
        if (mapping == null) {
            return "This service is disabled";
        }
        if (mapping.getEntries().isEmpty()) {
            return "This service has no active generation";
        }

        File f = lambdaContext.getFile("service-not-alive-" + serviceId + ".txt");
        if (f.isFile()) {
            return "This service is forced as not-alive";
        }
        return null;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.service.manager");
}
