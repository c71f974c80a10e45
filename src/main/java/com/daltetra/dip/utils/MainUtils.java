/*
 * Logs a startup banner at info level on the "dku" logger, showing the product version and the
 * DKU_LAMBDA_HOME environment variable.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.ApplicationConfigurator;

public class MainUtils {
    public static void printLambdaHello() {
        DKULogger logger = DKULogger.getLogger("dku");
        logger.info("***************************************************************");
        logger.info("* API node starting, version " + ApplicationConfigurator.getDSSVersion().product_version);
        // An unset variable is concatenated as "null".
        logger.info("* Home: " + System.getenv("DKU_LAMBDA_HOME"));
        logger.info("***************************************************************");
    }
}
