package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;

/** The code envs of the design node the dev server runs in: $DIP_HOME/code-envs/&lt;python|R&gt;/&lt;name&gt;. */
public class DesignNodeCodeEnvsAccessService {
    /**
     * Only builds the path, from the base folder, the language's folder name and envName as given.
     */
    public File getEnvDir(String envName, EnvLang envLang) {
        return DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "code-envs", envLang.getFolderName(), envName);
    }
}
