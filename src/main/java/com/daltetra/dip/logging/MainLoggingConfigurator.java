package com.daltetra.dip.logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/** Logging of the process: one console appender, INFO and above. */
public class MainLoggingConfigurator {
    public enum ProcessType {
        APIMAIN
    }

    public static void configure(ProcessType processType) {
        Logger root = Logger.getRootLogger();
        // Removing the existing appenders first keeps a second configure from printing every line
        // twice.
        root.removeAllAppenders();
        root.addAppender(new ConsoleAppender(new PatternLayout("[%d] [%t] [%p] [%c] %x - %m%n")));
        root.setLevel(Level.INFO);
    }

    /** Limits the volume of the chattiest libraries' logs. */
    public static void configureLimits() {
        for (String name : new String[] { "org.eclipse.jetty", "org.springframework", "org.quartz", "org.apache.kafka" }) {
            // These loggers keep WARN whatever the root level is, so their INFO lines are dropped.
            Logger.getLogger(name).setLevel(Level.WARN);
        }
    }
}
