/*
 * Holds one context's configuration as a bean with one field per setting. Each field has a default
 * and a getter and setter pair, and nothing is checked or derived, so whatever a setter receives
 * is what the getter returns.
 */
package com.meltatra.server.http.servlet;

import java.util.Properties;

/**
 * One context's settings from contexts.properties: each key is the context's name, a dot and the
 * name of a getter without its get or is prefix (initArgs.x and sessionManagerArgs.x give one
 * property each); NSServletRunner fills them in through the setters.
 */
public class NSContextProperties implements IContextProperties {

    private String _authDB;
    private String _baseURI = "/";
    /**
     * Both buffer sizes default to 8192, and the setters accept any int, including zero or
     * negative values.
     */
    private int _bufferSize = 8192;
    private String _classPath;
    private String _docRoot;
    private String _formEncodingHint;
    private String _host;
    private String _IPAddress;
    private boolean _includeTransparency = false;
    /**
     * Each instance starts with its own empty Properties for init arguments and for session
     * manager arguments, so initArgs.x and sessionManagerArgs.x entries can be added one at a
     * time.
     */
    private Properties _initArgs = new Properties();
    private String _name;
    private int _nativeBufferSize = 8192;
    /**
     * The flush timer, reload interval and response cookie version all default to 0.
     */
    private int _outputStreamFlushTimer = 0;
    private String _parameterEncoding;
    private boolean _realPathFromRequest = false;
    private int _reloadInterval = 0;
    private int _respondCookieVersion = 0;
    private String _serverName;
    /**
     * Matches the default cookie name NSHttpServletRequest falls back to when a context names
     * none.
     */
    private String _sessionCookie = "JSESSIONID";
    private boolean _sessionExpireOnClose = false;
    private Properties _sessionManagerArgs = new Properties();
    private String _sessionManagerClassName;
    private String _tempDir;
    /**
     * Unlike the other boolean settings, this one defaults to true.
     */
    private boolean _cookieEncoding = true;
    private boolean _isModifiedCheckAggressive = false;
    private boolean _singleClassLoader = false;
    private boolean _useResponseCTforHeaders = false;

    public String getAuthDB() { return _authDB; }
    public void setAuthDB(String v) { _authDB = v; }
    public String getBaseURI() { return _baseURI; }
    public void setBaseURI(String v) { _baseURI = v; }
    public int getBufferSize() { return _bufferSize; }
    public void setBufferSize(int v) { _bufferSize = v; }
    public String getClassPath() { return _classPath; }
    public void setClassPath(String v) { _classPath = v; }
    public String getDocRoot() { return _docRoot; }
    public void setDocRoot(String v) { _docRoot = v; }
    public String getFormEncodingHint() { return _formEncodingHint; }
    public void setFormEncodingHint(String v) { _formEncodingHint = v; }
    public String getHost() { return _host; }
    public void setHost(String v) { _host = v; }
    public String getIPAddress() { return _IPAddress; }
    public void setIPAddress(String v) { _IPAddress = v; }
    public boolean getIncludeTransparency() { return _includeTransparency; }
    public void setIncludeTransparency(boolean v) { _includeTransparency = v; }
    /**
     * Returns the live Properties object, so entries a caller puts into it change this context's
     * settings; setInitArgs replaces the whole object with the reference given.
     */
    public Properties getInitArgs() { return _initArgs; }
    public void setInitArgs(Properties v) { _initArgs = v; }
    public String getName() { return _name; }
    public void setName(String v) { _name = v; }
    public int getNativeBufferSize() { return _nativeBufferSize; }
    public void setNativeBufferSize(int v) { _nativeBufferSize = v; }
    public int getOutputStreamFlushTimer() { return _outputStreamFlushTimer; }
    public void setOutputStreamFlushTimer(int v) { _outputStreamFlushTimer = v; }
    public String getParameterEncoding() { return _parameterEncoding; }
    public void setParameterEncoding(String v) { _parameterEncoding = v; }
    public boolean getRealPathFromRequest() { return _realPathFromRequest; }
    public void setRealPathFromRequest(boolean v) { _realPathFromRequest = v; }
    public int getReloadInterval() { return _reloadInterval; }
    public void setReloadInterval(int v) { _reloadInterval = v; }
    public int getRespondCookieVersion() { return _respondCookieVersion; }
    public void setRespondCookieVersion(int v) { _respondCookieVersion = v; }
    public String getServerName() { return _serverName; }
    public void setServerName(String v) { _serverName = v; }
    public String getSessionCookie() { return _sessionCookie; }
    public void setSessionCookie(String v) { _sessionCookie = v; }
    public boolean getSessionExpireOnClose() { return _sessionExpireOnClose; }
    public void setSessionExpireOnClose(boolean v) { _sessionExpireOnClose = v; }
    /**
     * Like getInitArgs, this hands out the stored object itself rather than a copy.
     */
    public Properties getSessionManagerArgs() { return _sessionManagerArgs; }
    public void setSessionManagerArgs(Properties v) { _sessionManagerArgs = v; }
    public String getSessionManagerClassName() { return _sessionManagerClassName; }
    public void setSessionManagerClassName(String v) { _sessionManagerClassName = v; }
    public String getTempDir() { return _tempDir; }
    public void setTempDir(String v) { _tempDir = v; }
    /**
     * Three boolean getters use the is prefix and the others use get, which decides the key name
     * formed from each getter.
     */
    public boolean isCookieEncoding() { return _cookieEncoding; }
    public void setCookieEncoding(boolean v) { _cookieEncoding = v; }
    public boolean isModifiedCheckAggressive() { return _isModifiedCheckAggressive; }
    /**
     * The setter keeps the Is of the field name, so its name does not mirror its getter as the
     * other setters do.
     */
    public void setIsModifiedCheckAggressive(boolean v) { _isModifiedCheckAggressive = v; }
    public boolean isSingleClassLoader() { return _singleClassLoader; }
    public void setSingleClassLoader(boolean v) { _singleClassLoader = v; }
    /**
     * The getter keeps the lower-case use after get; its setter is package-private, so only
     * classes in this package can change the value.
     */
    public boolean getuseResponseCTforHeaders() { return _useResponseCTforHeaders; }
    void setuseResponseCTforHeaders(boolean v) { _useResponseCTforHeaders = v; }
}
