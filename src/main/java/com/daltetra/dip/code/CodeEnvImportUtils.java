/*
 * Builds or registers a code env inside one version folder and runs the subprocesses this needs.
 * Both import methods follow the same steps: copy the export into desc/, parse desc.json, choose
 * the settings, create the interpreter in env/, then install the listed packages through run. The
 * register methods do no building: they check an existing env, copy desc/, link it as env/ and
 * write ready.txt. The import methods do not write ready.txt, so a caller marks the folder with
 * markManagedReady after an import succeeds. run is also used by PythonCodeEnvUtils for the
 * resources init script.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.EnvImportSpecificationMode;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.dao.GeneralSettingsDAO.AbstractCodeEnvExtraSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Builds code envs in a version folder: desc/ (a copy of the exported env), env/ (the env itself,
 * whose bin/python or bin/R the kernels run) and ready.txt once usable.
 * A Python env is a venv of the base interpreter that also sees the system's packages, where pip
 * installs the packages of the mode's requirements.txt (and the core packages when asked). An R
 * env is a bin/R running $DKURBIN with the library env/lib first, where the missing packages of
 * the mode's packages.txt are installed from the configured repository.
 */
public class CodeEnvImportUtils {
    /**
     * CodeEnvVersionChecker hashes this same file, so the hash covers exactly the desc that the
     * import reads.
     */
    static final String DESC_FILE = "desc.json";
    private static final String READY_FILE = "ready.txt";
    private static final String DEFAULT_CRAN_MIRROR = "https://cloud.r-project.org";

    /**
     * Its arguments are the package list, the library folder and the repository. It drops comments
     * and blank lines and keeps the name before the first space, "=", "<", ">" or "(", so "dplyr
     * (>= 1.1)" becomes "dplyr". It installs only the packages that do not load, then checks all
     * of them again and exits with status 1 if any still fails; run turns that exit into an
     * IOException.
     */
    private static final String R_INSTALL_SCRIPT = String.join("\n",
            "args <- commandArgs(trailingOnly = TRUE)",
            "lines <- trimws(sub('#.*$', '', readLines(args[1], warn = FALSE)))",
            "pkgs <- unique(sub('[ =<>(].*$', '', lines[nzchar(lines)]))",
            "available <- function(p) suppressWarnings(requireNamespace(p, quietly = TRUE))",
            "missing <- pkgs[!vapply(pkgs, available, logical(1))]",
            "if (length(missing) > 0) {",
            "    cat('Installing R packages:', missing, '\\n')",
            "    install.packages(missing, lib = args[2], repos = args[3])",
            "}",
            "failed <- pkgs[!vapply(pkgs, available, logical(1))]",
            "if (length(failed) > 0) {",
            "    cat('Could not install R packages:', failed, '\\n')",
            "    quit(status = 1)",
            "}",
            "");

    static String packagesFolder(EnvImportSpecificationMode specMode) {
        // Only ACTUAL picks the frozen lists; SPECIFIED, and also a null mode, pick "spec".
        return specMode == EnvImportSpecificationMode.ACTUAL ? "actual" : "spec";
    }

    public static void importPythonEnvInFolder(AuthCtx authCtx, File targetDir, File exportedEnvDir, File logDir,
                                               CodeEnvDeploymentMode deploymentMode, EnvImportSpecificationMode specMode,
                                               SmartLogTailBuilder logTail, AbstractCodeEnvExtraSettings overrideSettings) throws IOException, InterruptedException {
        // Copying first means desc.json and the package lists are read from the target's own copy.
        File descDir = copyDesc(targetDir, exportedEnvDir);
        PythonEnvDesc desc = JSON.parseFile(new File(descDir, DESC_FILE), PythonEnvDesc.class);
        AbstractCodeEnvExtraSettings settings = settings(desc, overrideSettings);
        File log = new File(logDir, "importPythonEnv.log");
        File envDir = new File(targetDir, "env");

        // There is no fallback interpreter; the check happens before anything is created under
        // env/.
        String basePython = System.getenv("DKUPYTHONBIN");
        if (basePython == null) {
            throw new IOException("No base Python: DKUPYTHONBIN is not set");
        }
        run("Creating the virtualenv", Arrays.asList(basePython, "-m", "venv", "--system-site-packages", envDir.getAbsolutePath()),
                targetDir, null, logTail, log);

        // Running pip through the venv's own interpreter makes the packages land in env/ instead
        // of the base install. The extra options go after "install" and before the requirements.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(envDir, "bin/python").getAbsolutePath(), "-m", "pip", "install",
                "--disable-pip-version-check"));
        cmd.addAll(settings.pipInstallExtraOptions);
        // This records whether pip has anything to install; when neither the requirements nor the
        // core packages apply, pip is not run at all.
        boolean anything = false;
        File requirements = DKUFileUtils.getWithin(descDir, packagesFolder(specMode), "requirements.txt");
        if (hasEntries(requirements)) {
            cmd.add("-r");
            cmd.add(requirements.getAbsolutePath());
            anything = true;
        }
        if (desc.installCorePackages) {
            // The core packages carry no version pins, so pip resolves them together with the
            // requirements in a single run.
            cmd.addAll(PythonCodeEnvUtils.CORE_PACKAGES);
            anything = true;
        }
        if (anything) {
            run("Installing the packages", cmd, targetDir, null, logTail, log);
        }
    }

    public static void importREnvInFolder(AuthCtx authCtx, File targetDir, File exportedEnvDir, File logDir,
                                          CodeEnvDeploymentMode deploymentMode, EnvImportSpecificationMode specMode,
                                          SmartLogTailBuilder logTail, AbstractCodeEnvExtraSettings overrideSettings) throws IOException, InterruptedException {
        File descDir = copyDesc(targetDir, exportedEnvDir);
        File descFile = new File(descDir, DESC_FILE);
        // Unlike the Python import, a missing desc.json is allowed here and the default desc is
        // used.
        REnvDesc desc = descFile.isFile() ? JSON.parseFile(descFile, REnvDesc.class) : new REnvDesc();
        AbstractCodeEnvExtraSettings settings = settings(desc, overrideSettings);
        File log = new File(logDir, "importREnv.log");

        String baseR = System.getenv("DKURBIN");
        if (baseR == null) {
            throw new IOException("No base R: DKURBIN is not set");
        }
        File envDir = new File(targetDir, "env");
        File libDir = new File(envDir, "lib");
        File rBin = new File(envDir, "bin/R");
        DKUFileUtils.mkdirs(libDir);
        DKUFileUtils.mkdirsParent(rBin);
        // The wrapper puts libDir first in R_LIBS and keeps any existing value after it: with
        // R_LIBS="/a" the result is "<libDir>:/a", and with R_LIBS unset it is just "<libDir>".
        // exec replaces the shell with R, and both paths are single-quoted.
        Files.write(rBin.toPath(), ("#!/bin/sh\n"
                + "R_LIBS=" + shellQuote(libDir.getAbsolutePath()) + "${R_LIBS:+:$R_LIBS}\n"
                + "export R_LIBS\n"
                + "exec " + shellQuote(new File(baseR).getAbsolutePath()) + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        // setExecutable returns false when the mode cannot be changed, and a bin/R that cannot run
        // would break every later step.
        if (!rBin.setExecutable(true)) {
            throw new IOException("Cannot make " + rBin + " executable");
        }

        File packages = DKUFileUtils.getWithin(descDir, packagesFolder(specMode), "packages.txt");
        if (hasEntries(packages)) {
            // The script is written next to the logs, so it can be inspected after a failed
            // install.
            File script = new File(logDir, "installRPackages.R");
            Files.write(script.toPath(), R_INSTALL_SCRIPT.getBytes(StandardCharsets.UTF_8));
            // A null mirror falls back to the public CRAN mirror.
            String repo = settings.cranMirrorURL != null ? settings.cranMirrorURL : DEFAULT_CRAN_MIRROR;
            // The three values after --args become args[1], args[2] and args[3] in the script: the
            // package list, the library and the repository.
            run("Installing the R packages", Arrays.asList(rBin.getAbsolutePath(), "--slave", "--no-save", "--no-restore",
                    "-f", script.getAbsolutePath(), "--args", packages.getAbsolutePath(), libDir.getAbsolutePath(), repo),
                    targetDir, null, logTail, log);
        }
    }

    /** Registers the env already built in builtEnvDir (linked as env/); ready at once. */
    public static void registerPythonEnvInFolder(AuthCtx authCtx, File targetDir, File exportedEnvDir, File builtEnvDir,
                                                 EnvImportSpecificationMode specMode) throws IOException {
        register(targetDir, exportedEnvDir, builtEnvDir, "bin/python");
    }

    /** Registers the env already built in builtEnvDir (linked as env/); ready at once. */
    public static void registerREnvInFolder(AuthCtx authCtx, File targetDir, File exportedEnvDir, File builtEnvDir,
                                            EnvImportSpecificationMode specMode) throws IOException {
        register(targetDir, exportedEnvDir, builtEnvDir, "bin/R");
    }

    /**
     * The interpreter is checked before anything is written, so a folder that is not a built env
     * leaves targetDir untouched.
     */
    private static void register(File targetDir, File exportedEnvDir, File builtEnvDir, String interpreter) throws IOException {
        if (!new File(builtEnvDir, interpreter).isFile()) {
            throw new IOException("Not a built code env (no " + interpreter + "): " + builtEnvDir);
        }
        copyDesc(targetDir, exportedEnvDir);
        // The link points at an absolute path, so it resolves whatever the current directory is.
        DKUFileUtils.forceCreateSymbolicLink(new File(targetDir, "env").toPath(), builtEnvDir.getAbsoluteFile().toPath());
        markManagedReady(targetDir);
    }

    public static void markManagedReady(File dir) throws IOException {
        DKUFileUtils.createIfNotExists(new File(dir, READY_FILE));
    }

    public static void markManagedNotReady(File dir) throws IOException {
        // A missing ready.txt is not an error, so marking a folder not ready twice is harmless.
        Files.deleteIfExists(new File(dir, READY_FILE).toPath());
    }

    /** Copies the exported env (already checked by the spec hash) to targetDir/desc. */
    private static File copyDesc(File targetDir, File exportedEnvDir) throws IOException {
        File descDir = new File(targetDir, "desc");
        DKUFileUtils.copyDirectory(exportedEnvDir, descDir);
        return descDir;
    }

    /**
     * An override replaces the provider's settings outright; nothing is merged.
     */
    private static AbstractCodeEnvExtraSettings settings(AbstractEnvDesc desc, AbstractCodeEnvExtraSettings overrideSettings) {
        if (overrideSettings != null) {
            return overrideSettings;
        }
        return SpringUtils.getBean(CodeEnvSettingsProvider.class).getCodeEnvSettings(desc);
    }

    /**
     * The result is false for a missing file or for one holding only comments and blanks. "#
     * pinned" followed by an empty line gives false, while "numpy==1.26  # x" gives true.
     */
    private static boolean hasEntries(File listFile) throws IOException {
        if (!listFile.isFile()) {
            return false;
        }
        for (String line : Files.readAllLines(listFile.toPath(), StandardCharsets.UTF_8)) {
            String l = line.replaceAll("#.*$", "").trim();
            if (!l.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String shellQuote(String s) {
        // Embedded quotes close the quoting, add an escaped quote and reopen it: it's becomes
        // 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Runs a command, its output appended to logFile and logTail; a non-zero exit is an IOException
     * ending with logTail.
     */
    static void run(String what, List<String> cmd, File cwd, Map<String, String> env, SmartLogTailBuilder logTail, File logFile) throws IOException, InterruptedException {
        logger.infoV("%s: %s", what, cmd);
        DKUFileUtils.mkdirsParent(logFile);
        // Merging stderr into stdout lets one reader drain all output, so the child cannot block
        // on a full, unread stderr pipe.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true);
        if (env != null) {
            pb.environment().putAll(env);
        }
        Process p = pb.start();
        // Closing stdin gives the child end-of-file at once instead of leaving it waiting for
        // input.
        p.getOutputStream().close();
        // The log is opened in append mode, so several steps that share a log file keep the output
        // of each.
        try (Writer w = Files.newBufferedWriter(logFile.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
             PrintWriter pw = new PrintWriter(w);
             BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            pw.println("[" + what + "] " + String.join(" ", cmd));
            String line;
            while ((line = r.readLine()) != null) {
                pw.println(line);
                logTail.appendLine(line);
            }
        } catch (IOException e) {
            // If reading the output or writing the log fails, the child is killed rather than left
            // running, and the error propagates.
            p.destroyForcibly();
            throw e;
        }
        // The wait comes only after the output has been fully read.
        int code = p.waitFor();
        if (code != 0) {
            throw new IOException(what + " failed (exit code " + code + "):\n" + logTail.build());
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.code-envs");
}
