package com.meltatra.server.http.servlet;

import java.util.Properties;

/**
 * One servlet's settings from servlets.properties, keyed like NSContextProperties: the servlet's
 * name, a dot and the getter's name without get (initArgs.x gives one init argument).
 */
public class NSServletProperties implements IServletProperties {

    private String _className;
    private String _classPath;
    private String _context = "default";
    private Properties _initArgs = new Properties();
    private boolean _loadOnStartup = false;
    private String _name;

    public String getClassName() { return _className; }
    public void setClassName(String v) { _className = v; }
    public String getClassPath() { return _classPath; }
    public void setClassPath(String v) { _classPath = v; }
    public String getContext() { return _context; }
    public void setContext(String v) { _context = v; }
    public Properties getInitArgs() { return _initArgs; }
    public void setInitArgs(Properties v) { _initArgs = v; }
    public boolean getLoadOnStartup() { return _loadOnStartup; }
    public void setLoadOnStartup(boolean v) { _loadOnStartup = v; }
    public String getName() { return _name; }
    public void setName(String v) { _name = v; }

    /**
     * A servlet can be loaded once it names its class.
     */
    public boolean canLoad() {
        return _className != null && _className.length() > 0;
    }

    public boolean isValid() {
        return _name != null && canLoad();
    }
}
