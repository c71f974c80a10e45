/*
 * Imports or registers Python and R code environments into the matching global cache folder
 * through APINodeCodeEnvImporter, and deletes cache entries that no live endpoint uses. The
 * cleanup finds symlinks named python-env-live or R-env-live exactly five levels below the
 * services folder and resolves them to canonical targets. It then lists directories at depth 3
 * under global-code-envs-cache and depth 5 under code-envs-cache, and deletes each listed
 * directory that no target equals. The returned result records which links use each entry and
 * which entries were removed, and it serializes both as plain strings.
 */
package com.daltetra.lambda.codeenvs;

import com.daltetra.dip.code.APINodeCodeEnvImporter;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.google.common.collect.TreeMultimap;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CodeEnvsService {

    /**
     * Exact file names of the live symlinks that cleanUnused treats as endpoint code envs.
     */
    public static final String PYTHON_ENV_LIVE = "python-env-live";
    public static final String R_ENV_LIVE = "R-env-live";

    @Autowired
    private LambdaContext lambdaContext;

    /**
     * The language must equal "python" or "R" exactly, case included; any other value throws
     * UnsupportedOperationException, and a null language fails on equals. The exported env
     * directory is imported into that language's global cache folder with the AUTOMATION_SINGLE
     * deployment mode and the SPECIFIED import mode.
     */
    public File createCodeEnv(String codeEnvDir, String codeEnvLanguage) throws Exception {
        File exportedEnvDir = new File(codeEnvDir);
        File cacheFolder;
        CodeEnvModel.EnvLang envLang;
        if (codeEnvLanguage.equals("python")) {
            cacheFolder = lambdaContext.getGlobalPythonCodeEnvFile();
            envLang = CodeEnvModel.EnvLang.PYTHON;
        } else if (codeEnvLanguage.equals("R")) {
            cacheFolder = lambdaContext.getGlobalRCodeEnvFile();
            envLang = CodeEnvModel.EnvLang.R;
        } else throw new UnsupportedOperationException("Unsupported code env language " + codeEnvLanguage);
        return new APINodeCodeEnvImporter().importManagedEnv(envLang, exportedEnvDir, cacheFolder, false,
                CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_SINGLE, CodeEnvModel.EnvImportSpecificationMode.SPECIFIED);
    }

    /**
     * Uses the same language rule as createCodeEnv, but registers an already built env directory
     * together with its exported descriptor instead of importing one.
     */
    public File registerCodeEnv(String codeEnvLanguage, String exportedDescPath, String buildEnvPath) throws Exception {
        File exportedEnvDir = new File(exportedDescPath);
        File builtEnvDir = new File(buildEnvPath);
        File cacheFolder;
        CodeEnvModel.EnvLang envLang;
        if (codeEnvLanguage.equals("python")) {
            cacheFolder = lambdaContext.getGlobalPythonCodeEnvFile();
            envLang = CodeEnvModel.EnvLang.PYTHON;
        } else if (codeEnvLanguage.equals("R")) {
            cacheFolder = lambdaContext.getGlobalRCodeEnvFile();
            envLang = CodeEnvModel.EnvLang.R;
        } else throw new UnsupportedOperationException("Unsupported code env language " + codeEnvLanguage);
        return new APINodeCodeEnvImporter().registerManagedEnv(envLang, cacheFolder, exportedEnvDir, builtEnvDir, CodeEnvModel.EnvImportSpecificationMode.SPECIFIED);
    }

    /**
     * The static block registers the custom serializer with JSON when this class is initialized,
     * so any code that creates a result also triggers the registration.
     */
    public static class CodeEnvCleanupResult {
        /**
         * Map of cache entry -> live code env paths that have been found to use it
         */
        public TreeMultimap<String, String> usedCacheEntries = TreeMultimap.create();

        /**
         * List of deleted cache entries
         */
        public List<String> deletedCacheEntries = new ArrayList<>();

        static {
            JSON.registerAdapter(CodeEnvCleanupResult.class, new CodeEnvCleanupResultSerializer());
        }
    }

    public static class CodeEnvCleanupResultSerializer implements JSON.Adapter<CodeEnvCleanupResult> {

        @Override
        public CodeEnvCleanupResult deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            // Not implemented
            assert false : "Not implemented";
            return null;
        }

        /**
         * Both fields are written as their toString text, not as JSON arrays or objects. For
         * example, deleted entries a and b become the single string "[a, b]", and the multimap
         * becomes text such as "{entry=[link1, link2]}".
         */
        @Override
        public JsonElement serialize(CodeEnvCleanupResult codeEnvCleanupResult, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject ret = new JsonObject();

            ret.addProperty("usedCacheEntries", codeEnvCleanupResult.usedCacheEntries.toString());
            ret.addProperty("deletedCacheEntries", codeEnvCleanupResult.deletedCacheEntries.toString());

            return ret;
        }
    }

    /**
     * Nothing is rolled back. A failed delete is logged and skipped, but its path is added to the
     * result before the delete is tried, so it is still listed there.
     */
    public CodeEnvCleanupResult cleanUnused() throws IOException {
        final CodeEnvCleanupResult res = new CodeEnvCleanupResult();

        logger.info("Cleaning unused code environments");

        final Path servicesPath = lambdaContext.getFile("services").toPath();
        // Collect live code env symlinks located 5 levels below the services folder
        final Set<Path> liveCodeEnvPaths;
        // The walk stops at depth 5 and does not follow links, so each matching symlink is
        // reported as itself. The name-count check keeps depth 5 only, for example
        // services/a/b/c/d/python-env-live.
        try (Stream<Path> walk = Files.walk(servicesPath, 5)) {
            liveCodeEnvPaths = walk
                .filter(Files::isSymbolicLink)
                .filter(path -> servicesPath.relativize(path).getNameCount() == 5)
                .filter(path -> {
                    final String fileName = path.getFileName().toString();
                    return StringUtils.equals(fileName, PYTHON_ENV_LIVE) || StringUtils.equals(fileName, R_ENV_LIVE);
                })
                .collect(Collectors.toSet());
        }

        logger.infoV("Found the following code envs in endpoints:\n - %s", String.join("\n - ", liveCodeEnvPaths.stream().map(Path::toString).toArray(String[]::new)));

        // Cache entries targeted by the live code env symlinks
        Set<Path> usedCacheEntries = new HashSet<>();
        for (Path curLiveCodeEnvPath : liveCodeEnvPaths) {
            try {
                // The link is followed to its canonical target, as the cache roots walked below
                // are canonical, so a relative target or another spelling still matches its entry.
                final Path resolvedLink = curLiveCodeEnvPath.toFile().getCanonicalFile().toPath();
                usedCacheEntries.add(resolvedLink);
                logger.infoV("%s -> %s", curLiveCodeEnvPath, resolvedLink);
                // The key is the resolved target, so several live links to one cache entry collect
                // under that entry in sorted order.
                res.usedCacheEntries.put(resolvedLink.toAbsolutePath().toString(), curLiveCodeEnvPath.toAbsolutePath().toString());
            } catch (IOException ioe) {
                // A link that cannot be read stops the cleanup, as the entry it targets may be in use.
                logger.errorV("Error while resolving symbolic link %s", curLiveCodeEnvPath.toAbsolutePath().toString());
                throw ioe;
            }
        }

        final File globalCacheFolderRoot = lambdaContext.getFile("global-code-envs-cache");
        final List<Path> globalCacheEntries;
        // A missing root, or a root that is not a directory, counts as having no entries, so
        // nothing under it is deleted.
        if (!globalCacheFolderRoot.exists() || !globalCacheFolderRoot.isDirectory()) {
            logger.infoV("No global cache directory found %s", globalCacheFolderRoot.getAbsolutePath());
            globalCacheEntries = new ArrayList<>();
        } else {
            // Relativizing against the same canonical path keeps the depth count correct when the
            // root path itself goes through links.
            final Path globalCachePath = globalCacheFolderRoot.getCanonicalFile().toPath();
            // Get subdirectories at depth 3
            try (Stream<Path> walk = Files.walk(globalCachePath, 3)) {
                // Only paths exactly three levels down are kept, for example
                // global-code-envs-cache/x/y/z. Files.isDirectory follows links, so a link to a
                // directory at that depth is also listed.
                globalCacheEntries = walk
                    .filter(Files::isDirectory)
                    .filter(path -> globalCachePath.relativize(path).getNameCount() == 3)
                    .collect(Collectors.toList());
            }

            if (globalCacheEntries.isEmpty()) {
                logger.info("No entry found in global-code-envs-cache!");
            } else {
                logger.infoV("Found the following entries in global-code-envs-cache:\n - %s", String.join("\n - ", globalCacheEntries.stream().map(Path::toString).toArray(String[]::new)));
            }
        }

        final File classicalCacheFolderRoot = lambdaContext.getFile("code-envs-cache");
        final List<Path> classicalCacheEntries;
        if (!classicalCacheFolderRoot.exists() || !classicalCacheFolderRoot.isDirectory()) {
            logger.infoV("No classical cache directory found %s", classicalCacheFolderRoot.getAbsolutePath());
            classicalCacheEntries = new ArrayList<>();
        } else {
            final Path classicalCachePath = classicalCacheFolderRoot.getCanonicalFile().toPath();
            // Get subdirectories at depth 5
            try (Stream<Path> walk = Files.walk(classicalCachePath, 5)) {
                // The classical cache layout is deeper: only directories exactly five levels below
                // its root count as entries.
                classicalCacheEntries = walk
                    .filter(Files::isDirectory)
                    .filter(path -> classicalCachePath.relativize(path).getNameCount() == 5)
                    .collect(Collectors.toList());
            }

            if (classicalCacheEntries.isEmpty()) {
                logger.info("No entry found in code-envs-cache!");
            } else {
                logger.infoV("Found the following entries in code-envs-cache:\n - %s", String.join("\n - ", classicalCacheEntries.stream().map(Path::toString).toArray(String[]::new)));
            }
        }


        // Collecting into a set merges any path that appears under both roots.
        final Set<Path> cacheEntries = Stream.concat(globalCacheEntries.stream(), classicalCacheEntries.stream()).collect(Collectors.toSet());

        // The difference is a view of the cache entries not in usedCacheEntries, compared by Path
        // equality. A live link therefore protects an entry only when it resolves to that entry's
        // directory itself, not to a path inside it.
        final SetUtils.SetView<Path> difference = SetUtils.difference(cacheEntries, usedCacheEntries);
        if (difference.isEmpty()) {
            logger.info("No code env to remove from cache!");
        } else {
            for (Path toRemove : difference) {
                logger.infoV("Removing unused entry in cache: %s", toRemove.toAbsolutePath().toString());
                res.deletedCacheEntries.add(toRemove.toAbsolutePath().toString());
                try {
                    DKUFileUtils.deleteDirectory(toRemove.toFile());
                } catch (IOException ioe) {
                    logger.errorV("Error while removing unused code env in cache %s", toRemove.toAbsolutePath().toString());
                }
            }
        }
        // Sorting gives a stable order, because the loop above follows hash-set iteration order.
        Collections.sort(res.deletedCacheEntries);
        return res;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.codeenvs");
}
