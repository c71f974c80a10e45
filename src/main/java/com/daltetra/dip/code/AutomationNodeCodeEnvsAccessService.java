package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;

/**
 * The code envs of the automation node the dev server runs in, one folder per version:
 * $DIP_HOME/acode-envs/&lt;python|R&gt;/&lt;name&gt;/v&lt;N&gt;.
 */
public class AutomationNodeCodeEnvsAccessService {
    /** The highest version, or null when the env has no version folder. */
    public String getLatestVersion(String envName, EnvLang envLang) {
        // -1 means no v<N> folder. Otherwise N is the highest one, so 3 gives "v3".
        int version = DKUFileUtils.highestFileNumber(getEnvDir(envName, envLang, null), "v");
        return version == -1 ? null : "v" + version;
    }

    /** The folder of a version; with a null version, the env's own folder. */
    public File getEnvDir(String envName, EnvLang envLang, String version) {
        // For example acode-envs/python/myenv, since getFolderName gives "python" or "R".
        File envDir = DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "acode-envs", envLang.getFolderName(), envName);
        return version == null ? envDir : DKUFileUtils.getWithin(envDir, version);
    }
}
