package com.meltatra.server.http.util;

/**
 * Server process configuration.
 */
public class CfgUtil {

    private CfgUtil() {
    }

    /**
     * False when the system property nes.processes is an integer greater than 1.
     */
    public static boolean isSingleProcess() {
        try {
            return Integer.parseInt(System.getProperty("nes.processes", "1").trim()) <= 1;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
