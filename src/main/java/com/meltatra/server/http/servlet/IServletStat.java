/*
 * Declares per-context statistics: an enumeration of contexts, and each one's name, session counts
 * and session manager class.
 */
package com.meltatra.server.http.servlet;

import java.util.Enumeration;

import javax.servlet.ServletContext;

public interface IServletStat {

    Enumeration<?> getAllContexts();

    String getContextName(ServletContext ctx);

    int getMaxSession(ServletContext ctx);

    int getSessionCount(ServletContext ctx);

    String getSessionManagerClassName(ServletContext ctx);

}
