package com.daltetra.dip.code;

import com.daltetra.dip.code.CodeEnvModel.EnvImportSpecificationMode;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
        if (!exportedEnvDir.isDirectory()) {
            throw new IOException("Exported code env not found: " + exportedEnvDir);
        }
        Path root = exportedEnvDir.toPath();
        List<Path> files = new ArrayList<>();
        files.add(root.resolve(CodeEnvImportUtils.DESC_FILE));
        files.add(root.resolve(PythonCodeEnvUtils.RESOURCES_INIT_SCRIPT));
        Path packagesDir = root.resolve(CodeEnvImportUtils.packagesFolder(specMode));
        if (Files.isDirectory(packagesDir)) {
            try (Stream<Path> walk = Files.walk(packagesDir)) {
                files.addAll(walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList()));
            }
        }
        MessageDigest md = sha256();
        update(md, envLang.name());
        update(md, specMode.name());
        for (Path f : files) {
            if (Files.isRegularFile(f)) {
                update(md, root.relativize(f).toString());
                md.update(Files.readAllBytes(f));
                md.update((byte) 0);
            }
        }
        StringBuilder sb = new StringBuilder();
        byte[] digest = md.digest();
        for (int i = 0; i < 16; i++) {
            sb.append(String.format("%02x", digest[i]));
        }
        return sb.toString();
    }

    private static void update(MessageDigest md, String s) {
        md.update(s.getBytes(StandardCharsets.UTF_8));
        md.update((byte) 0);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
