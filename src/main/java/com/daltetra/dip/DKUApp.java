package com.daltetra.dip;

import com.daltetra.dip.logging.MainLoggingConfigurator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Process-wide parameters. They come from $DIP_HOME/config/dip.properties, read at each call, and a
 * JVM system property of the same name overrides the file.
 */
public class DKUApp {
    /**
     * Volatile, so flags set at startup are seen by request threads without locking.
     */
    private static volatile boolean hideErrorStacks;
    private static volatile boolean hideErrorLogTails;

    public static class Params {
        private final Properties props;

        Params(Properties props) {
            this.props = props;
        }

        public boolean getBoolParam(String name, boolean defaultValue) {
            String v = props.getProperty(name);
            // Trimmed. Anything but "true" in any case reads as false.
            return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
        }
    }

    public static Params getParams() {
        // The file is read again on each call, so edits apply without a restart, at the cost of
        // one file read per lookup.
        Properties props = new Properties();
        File dipHome = ApplicationConfigurator.getBaseFolderF();
        if (dipHome != null) {
            File f = new File(dipHome, "config/dip.properties");
            if (f.isFile()) {
                try (InputStream is = Files.newInputStream(f.toPath())) {
                    // An unreadable file makes the lookup fail instead of falling back to
                    // defaults.
                    props.load(is);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + f, e);
                }
            }
        }
        // Added after the file, so a system property of the same name overrides it.
        props.putAll(System.getProperties());
        return new Params(props);
    }

    public static String getProperty(String name, String defaultValue) {
        // Unlike getParams, these read only JVM system properties, never dip.properties.
        return System.getProperty(name, defaultValue);
    }

    public static int getProperty(String name, int defaultValue) {
        String v = System.getProperty(name);
        // A non-numeric value throws NumberFormatException.
        return v == null ? defaultValue : Integer.parseInt(v.trim());
    }

    /** Nothing here depends on the process type: this program runs one kind of process. */
    public static void setProcessType(MainLoggingConfigurator.ProcessType type) {
    }

    /**
     * Security settings of error replies. Of these flags, this program uses the second (hide stack
     * traces) and the third (hide log tails of failed processes).
     */
    public static void setSecurityFlags(boolean hideVersion, boolean hideStacks, boolean hideLogTails,
                                        boolean hideUsers, boolean hideHosts) {
        hideErrorStacks = hideStacks;
        hideErrorLogTails = hideLogTails;
    }

    public static boolean hideErrorStacks() {
        return hideErrorStacks;
    }

    public static boolean hideErrorLogTails() {
        return hideErrorLogTails;
    }

    /** A file of the installation's resources: $DKUINSTALLDIR/resources/chunks... */
    public static File getResourceFile(String... chunks) {
        // Example: ("a", "b") gives $DKUINSTALLDIR/resources/a/b. With DKUINSTALLDIR unset,
        // "resources" is relative to the working directory.
        return new File(new File(System.getenv("DKUINSTALLDIR"), "resources"), String.join("/", chunks));
    }
}
