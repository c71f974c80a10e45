package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;

/** A file or folder that is deleted, with its whole tree, when closed. */
public class AutoDelete extends File implements AutoCloseable {
    private static final long serialVersionUID = 1L;

    public AutoDelete(File f) {
        // Keeps the absolute path, so close deletes the same tree whatever relative path f was
        // given with.
        super(f.getAbsolutePath());
    }

    @Override
    public void close() {
        try {
            if (exists()) {
                DKUFileUtils.forceDelete(this);
            }
        } catch (Exception e) {
            // Failures are logged and never thrown, so a failed cleanup does not fail the caller.
            DKULogger.getLogger("dku.utils").warn("Failed to delete " + getAbsolutePath(), e);
        }
    }
}
