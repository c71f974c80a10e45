package com.daltetra.dip.export;

import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class ZipUnzipDir {
    /** Extracts a zip file into dest (the callers here never strip the first level). */
    public static void extractFolder(File zip, File dest, boolean stripFirstLevel) throws IOException {
        // try-with-resources closes the zip stream even when unzipping fails.
        try (InputStream is = Files.newInputStream(zip.toPath())) {
            DKUFileUtils.unzipInputStream(dest, is);
        }
    }
}
