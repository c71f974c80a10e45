package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/** Writes each event as one JSON line, at INFO level, to the configured log4j category. */
public class Log4JTarget implements AuditTarget {
    private final Logger logger;

    public Log4JTarget(Log4JTargetSettings settings) {
        if (StringUtils.isBlank(settings.category)) {
            throw ErrorContext.iae("The Log4J audit target needs a category");
        }
        this.logger = Logger.getLogger(settings.category);
    }

    @Override
    public void emit(String topic, String routingKey, JsonObject event) {
        logger.info(event.toString());
    }
}
