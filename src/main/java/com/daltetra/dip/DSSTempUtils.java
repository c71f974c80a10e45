package com.daltetra.dip;

import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;

/** Temporary folders under $DIP_HOME/tmp (the system temp folder when DIP_HOME is not set). */
public class DSSTempUtils {
    public static AutoDelete getTempFolder(String prefix, String name) throws IOException {
        File dipHome = ApplicationConfigurator.getBaseFolderF();
        // DIP_HOME is looked up at each call. Without it, java.io.tmpdir is the root.
        File root = dipHome != null ? new File(dipHome, "tmp") : new File(System.getProperty("java.io.tmpdir"));
        AutoDelete ret = new AutoDelete(DKUFileUtils.getWithin(root, prefix, name));
        // Created before return, so callers can write into it at once.
        DKUFileUtils.mkdirs(ret);
        return ret;
    }
}
