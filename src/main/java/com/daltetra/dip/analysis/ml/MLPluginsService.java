package com.daltetra.dip.analysis.ml;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the ML plugins bundled in a generation's ml-plugins-lib folder, one sub-folder per plugin:
 * its python-lib folder goes on the kernel's python path, and its resource folder is named to the
 * kernel by the environment variable DKU_PLUGIN_RESOURCES_&lt;PLUGIN ID&gt; (upper case, any
 * character other than a letter or a digit replaced by '_').
 */
public class MLPluginsService {
    public static class MLPluginEnvInfo {
        public List<String> additionalPythonPaths = new ArrayList<>();
        public Map<String, String> pluginResourcesEnv = new HashMap<>();
    }

    public static MLPluginEnvInfo getPluginsLibsPath(File mlPluginsFolder) {
        MLPluginEnvInfo ret = new MLPluginEnvInfo();
        // Only sub-folders count. A missing or unreadable folder gives null, answered with empty
        // info.
        File[] plugins = mlPluginsFolder.listFiles(File::isDirectory);
        if (plugins == null) {
            return ret;
        }
        // listFiles has no set order. Sorting keeps the python path order the same on every run.
        Arrays.sort(plugins);
        for (File plugin : plugins) {
            File pythonLib = new File(plugin, "python-lib");
            if (pythonLib.isDirectory()) {
                ret.additionalPythonPaths.add(pythonLib.getAbsolutePath());
            }
            File resource = new File(plugin, "resource");
            if (resource.isDirectory()) {
                // Example: folder "my-plugin.v2" gives DKU_PLUGIN_RESOURCES_MY_PLUGIN_V2. When two
                // folders map to one name, the later in sort order wins.
                String varName = "DKU_PLUGIN_RESOURCES_" + plugin.getName().toUpperCase().replaceAll("[^A-Z0-9]", "_");
                ret.pluginResourcesEnv.put(varName, resource.getAbsolutePath());
            }
        }
        return ret;
    }
}
