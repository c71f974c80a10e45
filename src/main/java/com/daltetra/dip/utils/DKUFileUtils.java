/*
 * Wraps file-system chores: creating, copying and deleting folders, reading files, making symbolic
 * links and unzipping. Its path helpers keep a result under a base folder. getWithin normalizes
 * paths by their text, and getWithinFollowLink adds a check on canonical paths. unzipInputStream
 * sends every entry name through getWithin before writing anything. Deletion treats a symbolic
 * link as the link itself, not its target.
 */
package com.daltetra.dip.utils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DKUFileUtils {
    public static class FileFilter {
        public static final java.io.FileFilter DIRECTORIES = File::isDirectory;
    }

    public static void mkdirs(File f) throws IOException {
        // The second isDirectory check covers a folder created by someone else between the first
        // check and mkdirs; mkdirs then returns false although the folder exists.
        if (!f.isDirectory() && !f.mkdirs() && !f.isDirectory()) {
            throw new IOException("Failed to create folder " + f);
        }
    }

    public static void mkdirsParent(File f) throws IOException {
        // getAbsoluteFile gives a bare name such as "a.txt" a parent, the working folder. A root
        // path has no parent and is skipped.
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
    }

    /** The file at base/parts..., refusing a result outside base (no symbolic links followed). */
    public static File getWithin(File base, String... parts) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path p = basePath;
        for (String part : parts) {
            // An absolute part replaces the whole path in resolve; the check below rejects it
            // unless it lies under base.
            p = p.resolve(part);
        }
        p = p.normalize();
        // Normalizing removes "." and "..", so base /data with part "../etc" becomes /etc and
        // fails. startsWith compares whole name elements, so /data2 does not count as within
        // /data.
        if (!p.startsWith(basePath)) {
            throw new IllegalArgumentException("Path " + String.join("/", parts) + " is not within " + base);
        }
        return p.toFile();
    }

    /** Like getWithin, but the check is made on the real path, symbolic links resolved. */
    public static File getWithinFollowLink(File base, String... parts) throws IOException {
        File f = getWithin(base, parts);
        // getWithin checks only the text of the path. This second check uses canonical paths, so a
        // link inside base that points outside it is refused.
        if (!isWithin(base, f)) {
            throw new IllegalArgumentException("Path " + String.join("/", parts) + " is not within " + base);
        }
        return f;
    }

    public static boolean isWithin(File base, File f) throws IOException {
        return f.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
    }

    public static void copyDirectory(File src, File dst) throws IOException {
        FileUtils.copyDirectory(src, dst);
    }

    public static void deleteDirectory(File dir) throws IOException {
        FileUtils.deleteDirectory(dir);
    }

    /** Deletes a file, a folder tree or a symbolic link (not its target). */
    public static void forceDelete(File f) throws IOException {
        if (Files.isSymbolicLink(f.toPath())) {
            // Files.delete removes only the link, leaving its target untouched.
            Files.delete(f.toPath());
        } else {
            FileUtils.forceDelete(f);
        }
    }

    public static void createIfNotExists(File f) throws IOException {
        mkdirsParent(f);
        if (!f.exists()) {
            Files.createFile(f.toPath());
        }
    }

    public static String readFileToStringUTF8(File f) throws IOException {
        // Reads the whole file into memory and decodes it as UTF-8; malformed byte sequences are
        // replaced, not reported.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The highest N among the entries of dir named prefix + N, or -1 when there is none. */
    public static int highestFileNumber(File dir, String prefix) {
        int highest = -1;
        // list() returns null when dir is not a folder or cannot be read, which leaves the result
        // at -1.
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith(prefix)) {
                    try {
                        // Example: with prefix "gen-", entries gen-3, gen-12 and gen-x give 12,
                        // because "x" fails parseInt and is skipped.
                        highest = Math.max(highest, Integer.parseInt(name.substring(prefix.length())));
                    } catch (NumberFormatException e) {
                        // not a numbered entry
                    }
                }
            }
        }
        return highest;
    }

    /** Makes link a symbolic link to target, replacing whatever link is there. */
    public static void forceCreateSymbolicLink(Path link, Path target) throws IOException {
        // Files.exists follows links, so a link whose target is missing reports false;
        // isSymbolicLink catches that case.
        if (Files.isSymbolicLink(link) || Files.exists(link)) {
            forceDelete(link.toFile());
        }
        mkdirsParent(link.toFile());
        // The target is stored as given, and a relative target is resolved from the link's folder.
        Files.createSymbolicLink(link, target);
    }

    public static void unzipInputStream(File targetDir, InputStream is) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(is)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Each entry name goes through getWithin, so a name such as "../x" throws
                // IllegalArgumentException and stops the extraction.
                File f = getWithin(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    mkdirs(f);
                } else {
                    mkdirsParent(f);
                    // Files.copy reads the zip stream only to the end of the current entry, and it
                    // overwrites an existing file.
                    Files.copy(zis, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
