/*
 * Sends log output from the JSP engine's logger to the server log under the name JASPER_LOG, with
 * no timestamps, and prefixes each message with a localized JSP-log label.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import org.apache.tomcat.logging.Logger;

public final class CustomLogger
    extends Logger
{
   
    private static ResUtil _res = ResUtil.getDefaultResUtil();


    public CustomLogger() {
        super();
        super.setName("JASPER_LOG");
        super.setTimestamp("no");
        // Verbosity 4 is set only when server tracing is on; otherwise the base default stays.
        if (LogUtil.enableTrace == true )
            super.setVerbosityLevel(Logger.DEBUG);
    }

    /**
     * realLog passes each message to LogUtil at once, so this class holds nothing to flush.
     */
    public void flush() {
    }


    public void realLog(String msg) {
        if (msg != null)
            LogUtil.logInfo(_res.getProp("servlet.CustomLogger.msg_jspLog") + msg);
    }

    /**
     * Builds "header - stacktrace" and passes it to the one-argument realLog; with both null, an
     * empty message is still logged with the prefix.
     */
    public void realLog(String header, Throwable t) {
        StringBuffer sb = new StringBuffer();
        if (header != null)
            sb.append(header);
        if (t != null) {
            sb.append(" - ");
            sb.append(LogUtil.getStackTrace(t));
        }
        realLog(sb.toString());
    }
}
