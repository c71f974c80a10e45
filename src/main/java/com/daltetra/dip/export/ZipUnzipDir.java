package com.daltetra.dip.export;

import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.io.InputStream;

public class ZipUnzipDir {
    /** Extracts a zip file into dest; with stripFirstLevel, the archive's single top folder is left out. */
    public static void extractFolder(File zip, File dest, boolean stripFirstLevel) throws IOException {
        if (!stripFirstLevel) {
            try (InputStream is = Files.newInputStream(zip.toPath())) {
                DKUFileUtils.unzipInputStream(dest, is);
            }
            return;
        }
        File tmp = new File(dest, ".unzip-" + System.nanoTime());
        try (InputStream is = Files.newInputStream(zip.toPath())) {
            DKUFileUtils.unzipInputStream(tmp, is);
        }
        File[] top = tmp.listFiles();
        File root = top != null && top.length == 1 && top[0].isDirectory() ? top[0] : tmp;
        for (File f : root.listFiles()) {
            Files.move(f.toPath(), new File(dest, f.getName()).toPath());
        }
        DKUFileUtils.deleteDirectory(tmp);
    }
}
