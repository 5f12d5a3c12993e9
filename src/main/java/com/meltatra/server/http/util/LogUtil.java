/*
 * Writes one line per message to standard error: a level tag, an optional virtual-server id
 * followed by ": ", then the text. Trace lines are printed only while enableTrace is true.
 */
package com.meltatra.server.http.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Engine log: "[INFO] ", "[WARNING] " and "[FAILURE] " lines on System.err. Tracing is on when
 * the system property nes.trace is set.
 */
public class LogUtil {

    /**
     * Read once when the class loads; because it is public and not final, it can also be switched
     * at run time.
     */
    public static boolean enableTrace = System.getProperty("nes.trace") != null;

    private LogUtil() {
    }

    private static void log(String level, String vsId, String msg) {
        // For example level "[INFO] ", vsId "vs1" and msg "up" print "[INFO] vs1: up", while a
        // null vsId prints "[INFO] up".
        System.err.println(level + (vsId != null ? vsId + ": " : "") + msg);
    }

    public static void TRACE(int level, String msg) {
        if (enableTrace)
            log("[TRACE" + level + "] ", null, msg);
    }

    public static void logInfo(String msg) {
        log("[INFO] ", null, msg);
    }

    public static void logInfo(String vsId, String msg) {
        log("[INFO] ", vsId, msg);
    }

    public static void logWarning(String msg) {
        log("[WARNING] ", null, msg);
    }

    public static void logWarning(String vsId, String msg) {
        log("[WARNING] ", vsId, msg);
    }

    public static void logFailure(String msg) {
        log("[FAILURE] ", null, msg);
    }

    public static void logFailure(String vsId, String msg) {
        log("[FAILURE] ", vsId, msg);
    }

    public static String getStackTrace(Throwable t) {
        if (t == null)
            return "";
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
