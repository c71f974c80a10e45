package com.daltetra.dip.code;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Code environments. An exported env is a folder holding desc.json (the env's description),
 * spec/ (the packages asked for: requirements.txt for Python, packages.txt for R), actual/ (the
 * same lists frozen with versions, and resources_env.json) and, for Python, an optional
 * resources_init.py.
 */
public class CodeEnvModel {

    public enum EnvLang {
        PYTHON("python", "Python"),
        R("R", "R");

        private final String folderName;
        private final String languageInfo;

        /**
         * folderName goes into paths, so its case matters: "python" but "R".
         */
        EnvLang(String folderName, String languageInfo) {
            this.folderName = folderName;
            this.languageInfo = languageInfo;
        }

        /** The prefix of the endpoint folders of this language: python-env-live, R-env-live. */
        public String getFolderName() {
            return folderName;
        }

        public String getLanguageInfo() {
            return languageInfo;
        }
    }

    /**
     * The mode the env is deployed in.
     */
    public enum CodeEnvDeploymentMode {
        /** Built by the node from the exported spec. */
        AUTOMATION_SINGLE,
        /** An existing conda env, named in the desc; the node builds nothing. */
        EXTERNAL_CONDA_NAMED
    }

    /** Which package list an import installs: the one the user asked for, or the frozen one. */
    public enum EnvImportSpecificationMode {
        /**
         * SPECIFIED reads spec/ and ACTUAL reads actual/, as chosen by packagesFolder.
         */
        SPECIFIED,
        ACTUAL
    }

    public static class EnvSettings extends GeneralSettingsDAO.AbstractCodeEnvExtraSettings {
        /** When set, the node's settings are used instead of the ones of the env. */
        public boolean inheritGlobalSettings = true;
    }

    public abstract static class AbstractEnvDesc {
        /**
         * Initialised, so a desc built here always has settings.
         */
        public EnvSettings envSettings = new EnvSettings();
    }

    public static class PythonEnvDesc extends AbstractEnvDesc {
        public boolean installCorePackages;
        public boolean updateResourcesApiNode;
    }

    public static class REnvDesc extends AbstractEnvDesc {
    }

    /** The code env an endpoint was designed with. */
    public static class UsedCodeEnvRef {
        public EnvLang envLang;
        public String envName;

        public UsedCodeEnvRef(EnvLang envLang, String envName) {
            this.envLang = envLang;
            this.envName = envName;
        }
    }

    /** Variables given to the kernels of an env: name to a path relative to the env's resources folder. */
    public static class CodeEnvResourcesEnvVariables {
        public Map<String, String> envVariables = new LinkedHashMap<>();

        /**
         * Each relative path is resolved under resourcesDir, in the original order: {"HF_HOME":
         * "hf"} gives HF_HOME pointing to resourcesDir/hf as an absolute path.
         */
        public Map<String, String> resolve(File resourcesDir) {
            Map<String, String> ret = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : envVariables.entrySet()) {
                ret.put(e.getKey(), DKUFileUtils.getWithin(resourcesDir, e.getValue()).getAbsolutePath());
            }
            return ret;
        }
    }
}
