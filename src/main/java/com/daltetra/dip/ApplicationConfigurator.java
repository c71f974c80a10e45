package com.daltetra.dip;

import java.io.File;

/** What this process is: its base folder, node type and version. */
public class ApplicationConfigurator {
    public enum DSSNodeType {
        API,
        DESIGN,
        AUTOMATION
    }

    public static class DSSVersion {
        public String product_version = "1.0.0";
    }

    private static final DSSVersion VERSION = new DSSVersion();
    private static File baseFolder;

    /** Takes the base folder from DIP_HOME (system property, else environment). */
    public static void autoconfigure() {
        // The system property wins. The environment variable is only its default.
        String dipHome = System.getProperty("DIP_HOME", System.getenv("DIP_HOME"));
        if (dipHome != null) {
            baseFolder = new File(dipHome);
        }
    }

    public static File getBaseFolderF() {
        // When DIP_HOME is set nowhere, this stays null and is retried on every call. Callers must
        // handle null.
        if (baseFolder == null) {
            autoconfigure();
        }
        return baseFolder;
    }

    /** This program is the API node itself. */
    public static DSSNodeType getNodeType() {
        return DSSNodeType.API;
    }

    /** True only for an API node run inside a design or automation node, which this program is not. */
    public static boolean isDevLambdaServer() {
        // Always false here, because getNodeType always returns API.
        return getNodeType() != DSSNodeType.API;
    }

    public static DSSVersion getDSSVersion() {
        return VERSION;
    }
}
