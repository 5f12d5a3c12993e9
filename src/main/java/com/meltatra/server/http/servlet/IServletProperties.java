/*
 * Declares one servlet's configuration: name, class and class path, owning context, init arguments
 * and load-on-startup flag, plus canLoad and isValid checks left to implementers.
 */
package com.meltatra.server.http.servlet;

import java.util.Properties;

public interface IServletProperties {

    boolean canLoad();

    String getClassName();

    String getClassPath();

    String getContext();

    Properties getInitArgs();

    boolean getLoadOnStartup();

    String getName();

    boolean isValid();

    void setClassName(String className);

    void setClassPath(String classPath);

    void setContext(String context);

    void setInitArgs(Properties props);

    void setLoadOnStartup(boolean loadOnStartup);

    void setName(String name);

}
