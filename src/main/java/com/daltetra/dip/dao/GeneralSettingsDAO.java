package com.daltetra.dip.dao;

import java.util.ArrayList;
import java.util.List;

/** Types of the node's general settings that the kernels and code envs use. */
public class GeneralSettingsDAO {

    /** Kinds of processes that may be put in a cgroup of their own. */
    public enum CGrouppableProcessType {
        LAMBDA_DEV_SERVER
    }

    /** How code envs are built: options given to the package installers. */
    public abstract static class AbstractCodeEnvExtraSettings {
        /** Added to every "pip install" command line (for example "--index-url", "URL" or "--no-index"). */
        public List<String> pipInstallExtraOptions = new ArrayList<>();
        /** The repository that R packages are installed from; null means the CRAN cloud mirror. */
        public String cranMirrorURL;
    }
}
