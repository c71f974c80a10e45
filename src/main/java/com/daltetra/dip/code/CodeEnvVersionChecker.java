/*
 * Hashes everything that decides what an import builds, so an unchanged hash means the env can be
 * reused. The hash covers the language, the mode, the relative path and bytes of desc.json, of
 * resources_init.py and of each file in the mode's package folder. Files outside that set, such as
 * the other package folder, do not change the result.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.code.CodeEnvModel.EnvImportSpecificationMode;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Tells whether two exported envs build the same env. */
public class CodeEnvVersionChecker {

    /**
     * A hash (32 hex characters) of what an import builds: the language, the mode, desc.json, the
     * files of the mode's package folder (spec/ or actual/) and the resources init script.
     */
    public String getCodeEnvSpecHash(EnvLang envLang, File exportedEnvDir, EnvImportSpecificationMode specMode) throws IOException {
        // A missing export is an error rather than a hash of nothing.
        if (!exportedEnvDir.isDirectory()) {
            throw new IOException("Exported code env not found: " + exportedEnvDir);
        }
        Path root = exportedEnvDir.toPath();
        List<Path> files = new ArrayList<>();
        files.add(root.resolve(CodeEnvImportUtils.DESC_FILE));
        // Both files are listed unconditionally; an absent one is skipped in the loop and adds
        // nothing to the hash.
        files.add(root.resolve(PythonCodeEnvUtils.RESOURCES_INIT_SCRIPT));
        Path packagesDir = root.resolve(CodeEnvImportUtils.packagesFolder(specMode));
        if (Files.isDirectory(packagesDir)) {
            try (Stream<Path> walk = Files.walk(packagesDir)) {
                // Files.walk gives no guaranteed order, so sorting the paths makes the hash stable
                // for the same set of files.
                files.addAll(walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList()));
            }
        }
        Hasher hasher = Hashing.sha256().newHasher();
        // The zero separators keep field boundaries fixed: "ab" followed by "c" hashes differently
        // from "a" followed by "bc".
        hasher.putString(envLang.name(), StandardCharsets.UTF_8).putByte((byte) 0);
        hasher.putString(specMode.name(), StandardCharsets.UTF_8).putByte((byte) 0);
        for (Path f : files) {
            if (Files.isRegularFile(f)) {
                // Hashing the relative path makes renaming a file change the hash, while moving
                // the whole export does not.
                hasher.putString(root.relativize(f).toString(), StandardCharsets.UTF_8).putByte((byte) 0);
                hasher.putBytes(Files.readAllBytes(f)).putByte((byte) 0);
            }
        }
        // A SHA-256 hex string has 64 characters, and only the first 32 are kept.
        return hasher.hash().toString().substring(0, 32);
    }
}
