/*
 * Each call looks its logger up again through LogFactory by the given class name, so callers need
 * no logger fields. The is*Enabled checks let a caller skip building a message.
 */
package org.prinevik.commons.util;

import org.apache.commons.logging.LogFactory;

/**
 * Static logging helpers on commons-logging loggers named by the caller's class name.
 */
public class LogUtil {

    public static boolean isDebugEnabled(String className) {
        return LogFactory.getLog(className).isDebugEnabled();
    }

    public static boolean isInfoEnabled(String className) {
        return LogFactory.getLog(className).isInfoEnabled();
    }

    public static void debug(String className, String message) {
        LogFactory.getLog(className).debug(message);
    }

    public static void info(String className, String message) {
        LogFactory.getLog(className).info(message);
    }

    /**
     * The throwable is the second argument here but is passed after the message, the order
     * commons-logging's error expects.
     */
    public static void error(String className, Throwable e, String message) {
        LogFactory.getLog(className).error(message, e);
    }
}
