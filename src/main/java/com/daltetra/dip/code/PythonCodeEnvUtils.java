package com.daltetra.dip.code;

import com.daltetra.dip.code.CodeEnvModel.CodeEnvResourcesEnvVariables;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PythonCodeEnvUtils {
    /** What the node's Python kernels need beyond the standard library, installed when the desc asks for core packages. */
    static final List<String> CORE_PACKAGES = Arrays.asList("numpy", "pandas", "scikit-learn");
    /**
     * Looked for at the top of the desc folder here, and at the export's root by
     * CodeEnvVersionChecker.
     */
    static final String RESOURCES_INIT_SCRIPT = "resources_init.py";
    static final String RESOURCES_PATH_VARIABLE = "DKU_CODE_ENV_RESOURCES_PATH";

    /**
     * Runs the env's resources_init.py (from its desc folder), if any, with the env's interpreter,
     * in the resources folder, which it finds in $DKU_CODE_ENV_RESOURCES_PATH. The env's kernels
     * then get that variable too, through desc/actual/resources_env.json (written unless the export
     * brought one).
     */
    public static void maybeRunResourcesInitScript(AuthCtx authCtx, String envHash, File descDir, File envRoot, File resourcesDir,
                                                   SmartLogTailBuilder logTail, File logFile, Map<String, String> extraEnv) throws IOException, InterruptedException {
        File script = new File(descDir, RESOURCES_INIT_SCRIPT);
        // Without a script nothing runs, and resources_env.json is not written either.
        if (!script.isFile()) {
            logger.info("Code env " + envHash + " has no resources init script");
            return;
        }
        // Made before the run, as it is the script's working folder.
        DKUFileUtils.mkdirs(resourcesDir);
        Map<String, String> env = Map.of(RESOURCES_PATH_VARIABLE, resourcesDir.getAbsolutePath());
        CodeEnvImportUtils.run("Initializing the resources of code env " + envHash,
                Arrays.asList(new File(envRoot, "bin/python").getAbsolutePath(), script.getAbsolutePath()),
                resourcesDir, env, logTail, logFile);

        // Checked after the run, so a resources_env.json brought by the export is kept, not
        // replaced.
        File resourcesEnvFile = DKUFileUtils.getWithin(descDir, "actual", "resources_env.json");
        if (!resourcesEnvFile.isFile()) {
            CodeEnvResourcesEnvVariables vars = new CodeEnvResourcesEnvVariables();
            // The kernels get "." here, not the absolute path given to the script.
            vars.envVariables.put(RESOURCES_PATH_VARIABLE, ".");
            JSON.prettyToFile(vars, resourcesEnvFile);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.code-envs");
}
