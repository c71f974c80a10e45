/*
 * Imports exported Python or R code envs into a cache keyed by the hash of the env spec, with
 * numbered version folders under each hash, and links endpoint folders to the chosen version.
 * importEnvIfNeeded is the entry point: it stops if the target is already marked ready, links an
 * unmanaged env if one is configured for the endpoint, and otherwise calls importManagedEnv and
 * symlinks the target to the version folder it returns. registerManagedEnv picks versions the same
 * way but registers an env that is already built instead of building one. linkToHostNodeCodeEnvs
 * serves a dev lambda server: for each endpoint it finds the code env the endpoint uses and
 * symlinks that env's folders from the host node. State passes between calls only through files on
 * disk: ready.txt and init_done.txt markers and the symlinks.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.EnvImportSpecificationMode;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.serverconfig.EndpointConfigWithCodeEnv;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance fields; every method reads shared settings through the LambdaContext bean and
 * records progress only as files on disk.
 */
public class APINodeCodeEnvImporter {

    /**
     * Empty marker file created in the target folder once the code env resources init script has been run.
     * If the file is absent, the init script needs to be run.
     */
    private static final String CODE_ENV_RESOURCE_INIT_SCRIPT_DONE = "init_done.txt";

    /**
     * The result is always that targetDir becomes a symlink, either to an unmanaged env folder or
     * to a version folder in the managed cache; forceRebuildEnv only matters when the target is
     * not already ready.
     */
    public void importEnvIfNeeded(EnvLang envLang, String serviceId, String endpointId,
            File exportedEnvDir, File targetDir, File cacheBaseDir, boolean forceRebuildEnv) throws Exception {
        logger.info("Importing env " + envLang + " from " + exportedEnvDir + " to " + targetDir);

        // A ready.txt file under targetDir ends the call at once, so the target of an existing
        // link is not checked and forceRebuildEnv is ignored.
        if (resolve(targetDir, "ready.txt").isFile()) {
            logger.info("Already ready, nothing to do");
        } else {
            // The unmanaged path is unmanaged-code-envs/<lowercased
            // envLang>/<serviceId>/<endpointId> under the lambda context; it is used only when
            // that path is an existing directory.
            File unmanagedEnvPath = SpringUtils.getBean(LambdaContext.class).getFile("unmanaged-code-envs", envLang.toString().toLowerCase(), serviceId, endpointId);
            if (unmanagedEnvPath.isDirectory()) {

                logger.infoV("Env for %s %s %s is non-managed, only linking it", envLang, serviceId, endpointId);
                // Unmanaged envs are linked as they are: no hash is computed, nothing is copied
                // and no init script runs.
                DKUFileUtils.forceCreateSymbolicLink(targetDir.toPath(), unmanagedEnvPath.toPath());
            } else {
                // Managed imports from this path always use AUTOMATION_SINGLE deployment and
                // SPECIFIED spec mode, so the cache hash depends only on the declared spec.
                File targetVersionDir = importManagedEnv(envLang, exportedEnvDir, cacheBaseDir, forceRebuildEnv, CodeEnvDeploymentMode.AUTOMATION_SINGLE, EnvImportSpecificationMode.SPECIFIED);
                logger.infoV("Linking %s -> %s", targetDir, targetVersionDir);
                DKUFileUtils.forceCreateSymbolicLink(targetDir.toPath(), targetVersionDir.toPath());
            }
        }
    }

    /**
     * Import an env into a managed cache
     */
    public File importManagedEnv(EnvLang envLang, File exportedEnvDir, File cacheBaseDir, boolean forceRebuildEnv, CodeEnvDeploymentMode deploymentMode, EnvImportSpecificationMode specMode) throws Exception {
        // These settings are passed to the import helpers only when
        // preventOverrideFromImportedEnvs is set; otherwise the helpers get null.
        LambdaServerConfig.APINodeCodeEnvsSettings envSettings = SpringUtils.getBean(LambdaContext.class).getConfig().codeEnvsSettings;

        // Envs with the same spec get the same hash and therefore share one cache root under
        // cacheBaseDir, so several endpoints can reuse one built env.
        String hash = new CodeEnvVersionChecker().getCodeEnvSpecHash(envLang, exportedEnvDir, specMode);
        logger.info("Hash of the env to import is " + hash);
        File hashCacheRoot = new File(cacheBaseDir, hash);
        final String versionToUse;
        final boolean needsBuild;
        if (hashCacheRoot.isDirectory()) {
            logger.info("Hash cache root exists");
            // A result of -1 is treated as "no v<N> folder yet". For example, if v2 is the highest
            // and it lacks ready.txt, v3 is chosen and built.
            int version = DKUFileUtils.highestFileNumber(hashCacheRoot, "v");
            if (version == -1) {
                // No existing version
                versionToUse = "v1";
                needsBuild = true;
            } else {
                // A forced rebuild always moves to the next number and leaves the older version
                // folder untouched, so links that already point at it keep working.
                if (forceRebuildEnv) {
                    versionToUse = "v" + (version + 1);
                    needsBuild = true;
                } else {
                    // Reuse requires vN/ready.txt to be a file; a folder without it is treated as
                    // an interrupted build.
                    if (new File(hashCacheRoot, "v" + version + "/ready.txt").isFile()) {
                        // Existing version, all good
                        versionToUse = "v" + version;
                        needsBuild = false;
                    } else {
                        // Existing version, but not complete, assume broken
                        logger.warn("Version " + version + " does not have the ready marker, will rebuild");
                        versionToUse = "v" + (version + 1);
                        needsBuild = true;
                    }
                }
            }
        } else {
            logger.info("No hash cache root");
            // The hash root is created here because later steps create the version folder inside
            // it.
            DKUFileUtils.mkdirs(hashCacheRoot);
            versionToUse = "v1";
            needsBuild = true;
        }

        logger.infoV("versionToUse=%s build=%s", versionToUse, needsBuild);
        File targetVersionDir = new File(hashCacheRoot, versionToUse);
        if (needsBuild) {

            // Clears anything left at the chosen version path so the import starts from an empty
            // folder.
            if (targetVersionDir.exists()) {
                DKUFileUtils.forceDelete(targetVersionDir);
            }
            DKUFileUtils.mkdirs(targetVersionDir);

            // Collects the tail of the import output and, for Python, of the init script run in
            // the same build.
            SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

            switch (envLang) {
                case PYTHON:
                    CodeEnvImportUtils.importPythonEnvInFolder(
                        DSSAuthCtx.newNone(),
                        targetVersionDir,
                        exportedEnvDir,
                        targetVersionDir,
                        deploymentMode,
                        specMode,
                        logTailBuilder,
                        envSettings.preventOverrideFromImportedEnvs ? envSettings : null
                    );
                    // Runs after the Python import and before the init script. markManagedReady is
                    // only called at the end of this method, so if the import or the script
                    // throws, this version is never marked ready.
                    CodeEnvImportUtils.markManagedNotReady(targetVersionDir);
                    // Running the script inside the build keeps it with the same log tail; it also
                    // writes init_done.txt, so the check after the switch is then false.
                    if (isResourceInitScriptRequired(envLang, deploymentMode, targetVersionDir)) {
                        runResourceInitScriptAndMarkDone(targetVersionDir, hash, logTailBuilder);
                    }
                    break;
                // R envs get no init script, because isResourceInitScriptRequired only returns
                // true for Python.
                case R:
                    CodeEnvImportUtils.importREnvInFolder(
                        DSSAuthCtx.newNone(),
                        targetVersionDir,
                        exportedEnvDir,
                        targetVersionDir,
                        deploymentMode,
                        specMode,
                        logTailBuilder,
                        envSettings.preventOverrideFromImportedEnvs ? envSettings : null
                    );
                    break;
                default:
                    break;
            }
        }

        // This covers a reused version (needsBuild false) whose init_done.txt is missing, for
        // example after a run where the import finished but the script did not. The script then
        // runs here before the version is marked ready.
        if (isResourceInitScriptRequired(envLang, deploymentMode, targetVersionDir)) {
            logger.infoV("Resource init script for code env in %s has not already been run, running it now", targetVersionDir.getAbsolutePath());
            SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
            runResourceInitScriptAndMarkDone(targetVersionDir, hash, logTailBuilder);
        }

        // Reached whether the version was built or reused, so a reused version is marked ready
        // again on each call.
        CodeEnvImportUtils.markManagedReady(targetVersionDir);
        return targetVersionDir;
    }

    /**
     * Works on the desc, resources and env subfolders of the version folder and logs to
     * importPythonEnv.log there. The done marker is written only after maybeRunResourcesInitScript
     * returns without throwing, so a failed run is tried again on the next import.
     */
    private static void runResourceInitScriptAndMarkDone(File targetVersionDir, String hash, SmartLogTailBuilder logTailBuilder) throws IOException, InterruptedException {
        File descFolder = DKUFileUtils.getWithin(targetVersionDir, "desc");
        File resourcesFolder = DKUFileUtils.getWithin(targetVersionDir, "resources");
        File envRootFolder = DKUFileUtils.getWithin(targetVersionDir, "env");
        File log = DKUFileUtils.getWithin(targetVersionDir, "importPythonEnv.log");
        DKUFileUtils.mkdirsParent(log);
        PythonCodeEnvUtils.maybeRunResourcesInitScript(DSSAuthCtx.newNone(), hash, descFolder, envRootFolder, resourcesFolder, logTailBuilder, log, null);
        markResourceInitScriptDone(targetVersionDir);
    }

    /**
     * For R envs, there is nothing to do.
     * For Python envs, the init script needs to be run only if the env is not a named external conda env,
     * if there is no marker saying init was done, and if the env descriptor schedules it.
     */
    private static boolean isResourceInitScriptRequired(EnvLang envLang, CodeEnvDeploymentMode deploymentMode, File targetVersionDir) throws IOException {
        // Short-circuit order matters: R envs and named external conda envs never open desc.json,
        // and the cheap marker check runs before the descriptor is parsed.
        return EnvLang.PYTHON.equals(envLang)
            && !CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED.equals(deploymentMode)
            && !isResourceInitScriptDone(targetVersionDir)
            && isCorePackagesInstallationAndResourceInitializationScheduled(targetVersionDir)
        ;
    }

    /**
     * Init code env resources init script is done if a "init_done.txt" marker file is present in the env target location.
     * @param targetVersionDir Directory into which the env is installed.
     */
    private static boolean isResourceInitScriptDone(File targetVersionDir){
        // isFile means a directory with the marker name does not count as done.
        return new File(targetVersionDir, CODE_ENV_RESOURCE_INIT_SCRIPT_DONE).isFile();
    }

    /**
     * Marks code env resources init script as done by creating a "init_done.txt" marker file in the desired location.
     * @param targetVersionDir Directory into which the env is installed.
     */
    private static void markResourceInitScriptDone (File targetVersionDir) throws IOException {
        File initScriptMarkerFile = new File(targetVersionDir, CODE_ENV_RESOURCE_INIT_SCRIPT_DONE);
        DKUFileUtils.createIfNotExists(initScriptMarkerFile);
    }

    /**
     * Resource initialization script execution is scheduled if BOTH installCorePackages AND updateResourcesApiNode
     * are enabled in the code env descriptor.
     * @param targetVersionDir Directory into which the env is installed.
     * @return True if installCorePackages and updateResourcesApiNode both appear as true in the code env descriptor file.
     */
    private static boolean isCorePackagesInstallationAndResourceInitializationScheduled(File targetVersionDir) throws IOException {
        File descFolder = DKUFileUtils.getWithin(targetVersionDir, "desc");
        // Reads desc/desc.json inside the version folder as a PythonEnvDesc, so this is only
        // meaningful for Python envs, which the caller guarantees.
        PythonEnvDesc desc = JSON.parseFile(DKUFileUtils.getWithin(descFolder, "desc.json"), PythonEnvDesc.class);
        return desc.installCorePackages && desc.updateResourcesApiNode;
    }

    /**
     * This function looks for the resources required to run Lambda servers and tries to link them into the dev server setup.
     * If these resources reference required environments, we try to link the code envs required by running
     * {@link #getCodeEnvRef(LambdaEndpointConfig, ServiceGenContext)} to get the code env and then calls
     * {@link CodeEnvResolutionService#getActualEnvDir(String, EnvLang, String, DSSNodeType)} (with the host node type
     * from the dev server settings) to try and resolve the actual code env path and
     * finally uses {@link DKUFileUtils#forceCreateSymbolicLink(java.nio.file.Path, java.nio.file.Path)} to link it to the expected location.
     * @param sc The {@link ServiceGenContext} containing all the information about the resources required by the endpoints.
     */
    public static void linkToHostNodeCodeEnvs(ServiceGenContext sc) throws IOException {

        LambdaContext lambdaContext = SpringUtils.getBean(LambdaContext.class);
        LambdaServerConfig.DevLambdaServerSettings devLambdaServerSettings = lambdaContext.getConfig().devLambdaServerSettings;
        // Without dev server settings there is no host node type or project key, so the method
        // fails before linking any endpoint.
        if (null == devLambdaServerSettings) {
            throw new IllegalArgumentException("Dev lambda server settings not found in the server configuration");
        }
        DSSNodeType hostNodeType = devLambdaServerSettings.hostNodeType;

        logger.infoV("Trying to link lambda dev server code environments to the %s node ones", hostNodeType.toString());

        // Each endpoint is handled on its own; one that is skipped does not stop the others.
        for(LambdaEndpointConfig endpointConfig : sc.getConfig().endpoints) {
            logger.infoV("Checking if endpoint \"%s\" requires a code environment", endpointConfig.id);

            UsedCodeEnvRef codeEnvRef;
            try {
                // Any failure while finding the env ref is logged and turns into null, which skips
                // this endpoint below.
                codeEnvRef = getCodeEnvRef(endpointConfig, sc);
            } catch(Exception e) {
                codeEnvRef = null;
                logger.warnV(e, "Error while trying the get the code environment for endpoint \"%s\". " +
                    "It will not be linked it to the starting node code environment and will be rebuilt.",
                    endpointConfig.id
                );
            }

            // Endpoints with no ref, or a ref without an env name, get no link and are left for
            // the normal import.
            if(null == codeEnvRef || null == codeEnvRef.envName) {
                continue;
            }
            EnvLang envLang = codeEnvRef.envLang;
            String envName = codeEnvRef.envName;

            // For an endpoint with id pred1 the target is <base folder>/endpoint-pred1/<language
            // folder name>-env-live.
            File targetDir = DKUFileUtils.getWithin(sc.getBaseFolder(), "endpoint-" + endpointConfig.id, envLang.getFolderName() + "-env-live");
            logger.infoV("Linking lambda dev server code env of \"%s\" endpoint to %s node %s code env \"%s\"",
                endpointConfig.id,
                hostNodeType.toString().toLowerCase(),
                envLang.getLanguageInfo(),
                envName
            );

            try {
                // The version may be null; it is logged only when present and is passed on
                // unchanged to the three path lookups.
                String envVersion = CodeEnvResolutionService.getEnvVersionToUseForContainerImageLookup(envName, envLang, devLambdaServerSettings.projectKey, hostNodeType);

                if(envVersion != null)
                    logger.infoV("Targeting code environment version \"%s\"", envVersion);

                File apiDesignerActualEnvDir = CodeEnvResolutionService.getActualEnvDir(envName, envLang, envVersion, hostNodeType);
                File apiDesignerEnvDescDir = CodeEnvResolutionService.getEnvDescDir(envName, envLang, envVersion, hostNodeType);
                File apiDesignerEnvResourcesDir = CodeEnvResolutionService.getEnvResourcesDir(envName, envLang, envVersion, hostNodeType);

                logger.infoV("Looking for actual code environment in \"%s\" and code environment desc in \"%s\"", apiDesignerActualEnvDir.getAbsolutePath(), apiDesignerEnvDescDir.getAbsolutePath());
                // Both the actual env folder and the desc folder must exist on the host node; if
                // either is missing, nothing is linked and the endpoint is skipped.
                if (!apiDesignerActualEnvDir.exists() || !apiDesignerEnvDescDir.exists()) {
                    logger.warnV("The %s code environment \"%s\" does not exist on the %s node or is incomplete. Code environment for endpoint %s will be rebuilt.",
                        envLang.getLanguageInfo(),
                        envName,
                        hostNodeType.toString().toLowerCase(),
                        endpointConfig.id
                    );
                    continue;
                }
                // Unlike importEnvIfNeeded, targetDir here is a real directory that holds separate
                // env, desc and resources links.
                DKUFileUtils.mkdirs(targetDir);
                logger.infoV("Linking actual code environment to %s", apiDesignerActualEnvDir.getAbsolutePath());
                DKUFileUtils.forceCreateSymbolicLink(DKUFileUtils.getWithin(targetDir, "env").toPath(), apiDesignerActualEnvDir.toPath());
                logger.infoV("Linking code environment desc to %s", apiDesignerEnvDescDir.getAbsolutePath());
                DKUFileUtils.forceCreateSymbolicLink(DKUFileUtils.getWithin(targetDir, "desc").toPath(), apiDesignerEnvDescDir.toPath());
                // Resources are optional: without them only env and desc are linked, and the env
                // is still marked ready.
                if(apiDesignerEnvResourcesDir.exists()) {
                    logger.infoV("Linking code environment resources to %s", apiDesignerEnvResourcesDir.getAbsolutePath());
                    DKUFileUtils.forceCreateSymbolicLink(DKUFileUtils.getWithin(targetDir, "resources").toPath(), apiDesignerEnvResourcesDir.toPath());
                }
                logger.infoV("Marking code environment of endpoint \"%s\" as ready", endpointConfig.id);
                // Marked ready only after the required links exist, so a failure in an earlier
                // link call leaves the endpoint not ready.
                CodeEnvImportUtils.markManagedReady(targetDir);
            } catch (CodedIOException e) {
                logger.warnV("Unexpected %s code environment type for \"%s\". Skipping it.", envLang.getLanguageInfo(), envName);
            }
        }

        logger.infoV("Finished linking lambda dev server code environments to the %s node ones", hostNodeType.toString());
    }

    @Nullable
    private static UsedCodeEnvRef getCodeEnvRef(@Nonnull LambdaEndpointConfig endpointConfig, ServiceGenContext sc) throws IOException {
        // Built-in model endpoints get their env from the saved model folder; the cast relies on
        // these endpoint types being PredictionEndpointConfig.
        switch(endpointConfig.type) {
            case STD_PREDICTION:
            case STD_FORECAST:
            case STD_CAUSAL_PREDICTION:
            case STD_CLUSTERING: {
                PredictionEndpointConfig predictionEndpointConfig = (PredictionEndpointConfig) endpointConfig;

                File modelFolder = sc.getModelFolder(predictionEndpointConfig.modelId);
                // An MLflow import marker takes priority: its Python env name is used and
                // core_params.json is not read.
                File mlFlowModelVersionInfoFile = DKUFileUtils.getWithinFollowLink(modelFolder, "mlflow_imported_model.json");
                if(mlFlowModelVersionInfoFile.isFile()) {
                    MLFlowModelVersionInfo mlFlowModelVersionInfo = JSON.parseFile(mlFlowModelVersionInfoFile, MLFlowModelVersionInfo.class);
                    return new UsedCodeEnvRef(EnvLang.PYTHON, mlFlowModelVersionInfo.pythonCodeEnvName);
                }
                File coreParamsFile = DKUFileUtils.getWithinFollowLink(modelFolder, "core_params.json");
                ResolvedCoreParams coreParams = JSON.parseFile(coreParamsFile, ResolvedCoreParams.class);
                // Without execution params there is no env to link, and the caller skips a null
                // ref.
                if(null == coreParams.executionParams) {
                    return null;
                } else {
                    return new UsedCodeEnvRef(EnvLang.PYTHON, coreParams.executionParams.envName);
                }
            }
            case CUSTOM_PREDICTION:
            case PY_FUNCTION:
            case CUSTOM_R_PREDICTION:
            case R_FUNCTION:
            case LLM_PROMPT: {
                // Code-based endpoint types carry their own ref, which the cast assumes is
                // EndpointConfigWithCodeEnv.
                EndpointConfigWithCodeEnv endpointConfigWithCodeEnv = (EndpointConfigWithCodeEnv) endpointConfig;
                return endpointConfigWithCodeEnv.getCodeEnvRef();
            }
            default:
                // Any other endpoint type has no code env to link.
                return null;
        }
    }

    /**
     * Only registers an already built code env in the managed cache, without building it
     */
    public File registerManagedEnv(EnvLang envLang, File cacheBaseDir, File exportedEnvDir, File builtEnvDir, EnvImportSpecificationMode specMode) throws Exception {
        // specMode only affects the hash; the registration calls below always pass ACTUAL. There
        // is no forced-rebuild option: a ready version is reused, and a version without ready.txt
        // moves on to the next number.
        String hash = new CodeEnvVersionChecker().getCodeEnvSpecHash(envLang, exportedEnvDir, specMode);
        logger.info("Hash of the env to import is " + hash);
        File hashCacheRoot = new File(cacheBaseDir, hash);
        final String versionToUse;
        final boolean needsLink;
        if (hashCacheRoot.isDirectory()) {
            logger.info("Hash cache root exists");
            int version = DKUFileUtils.highestFileNumber(hashCacheRoot, "v");
            if (version == -1) {
                // No existing version
                versionToUse = "v1";
                needsLink = true;
            } else {
                if (new File(hashCacheRoot, "v" + version + "/ready.txt").isFile()) {
                    // Existing version, all good
                    versionToUse = "v" + version;
                    needsLink = false;
                } else {
                    // Existing version, but not complete, assume broken
                    logger.warn("Version " + version + " does not have the ready marker, will register");
                    versionToUse = "v" + (version + 1);
                    needsLink = true;
                }
            }
        } else {
            logger.info("No hash cache root");
            DKUFileUtils.mkdirs(hashCacheRoot);
            versionToUse = "v1";
            needsLink = true;
        }

        File targetVersionDir = new File(hashCacheRoot, versionToUse);
        if (needsLink) {
            // Files.deleteIfExists removes a leftover file, link or empty directory, and throws
            // DirectoryNotEmptyException on a non-empty directory.
            Files.deleteIfExists(targetVersionDir.toPath());
            DKUFileUtils.mkdirs(targetVersionDir);
            switch (envLang) {
                case PYTHON:
                    // Registers builtEnvDir in the new version folder without building anything;
                    // other languages leave the version folder empty.
                    CodeEnvImportUtils.registerPythonEnvInFolder(DSSAuthCtx.newNone(), targetVersionDir, exportedEnvDir, builtEnvDir, EnvImportSpecificationMode.ACTUAL);
                    break;
                case R:
                    CodeEnvImportUtils.registerREnvInFolder(DSSAuthCtx.newNone(), targetVersionDir, exportedEnvDir, builtEnvDir, EnvImportSpecificationMode.ACTUAL);
                    break;
                default:
                    break;
            }

        }

        return targetVersionDir;
    }

    private File resolve(File base, String... chunks) {
        // Joins the chunks with "/", so resolve(d, "a", "b") is d/a/b.
        return new File(base, StringUtils.join(chunks, "/"));
    }

    /**
     * Static, so the static helpers above can use it even though it is declared last.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.code-envs");
}
