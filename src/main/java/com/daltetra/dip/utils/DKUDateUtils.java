/*
 * Gives the current local time as a dash-separated stamp, down to milliseconds, that can be used
 * in file names.
 */
package com.daltetra.dip.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DKUDateUtils {
    private static final DateTimeFormatter FILE_FRIENDLY = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss-SSS");

    public static String isoFormatFileFriendlyLocalNow() {
        return LocalDateTime.now().format(FILE_FRIENDLY);
    }
}
