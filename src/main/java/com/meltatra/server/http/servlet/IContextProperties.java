/*
 * Declares getter and setter pairs for a web context's configuration: document root, base URI and
 * class path, host and address, buffer sizes and flush timer, encodings, the session manager class
 * and its arguments, cookie options, reload interval and class-loader flags. Implementations hold
 * the values; callers read and write them only through these methods.
 */
package com.meltatra.server.http.servlet;

import java.util.Properties;

public interface IContextProperties {

    String getAuthDB();

    String getBaseURI();

    int getBufferSize();

    String getClassPath();

    String getDocRoot();

    String getFormEncodingHint();

    String getHost();

    String getIPAddress();

    boolean getIncludeTransparency();

    Properties getInitArgs();

    String getName();

    int getNativeBufferSize();

    int getOutputStreamFlushTimer();

    String getParameterEncoding();

    boolean getRealPathFromRequest();

    int getReloadInterval();

    int getRespondCookieVersion();

    String getServerName();

    String getSessionCookie();

    boolean getSessionExpireOnClose();

    Properties getSessionManagerArgs();

    String getSessionManagerClassName();

    String getTempDir();

    /**
     * Has no matching setter in this interface, so the value comes from the implementation itself.
     */
    boolean getuseResponseCTforHeaders();

    boolean isCookieEncoding();

    /**
     * Paired with setIsModifiedCheckAggressive, whose name doesn't follow the getter.
     */
    boolean isModifiedCheckAggressive();

    /**
     * Paired with setSingleClassLoader, as isCookieEncoding is paired with setCookieEncoding.
     */
    boolean isSingleClassLoader();

    void setAuthDB(String authDB);

    void setBaseURI(String baseURI);

    void setBufferSize(int bufferSize);

    void setClassPath(String classPath);

    void setCookieEncoding(boolean cookieEncoding);

    void setDocRoot(String docRoot);

    void setFormEncodingHint(String formEncodingHint);

    void setHost(String host);

    void setIPAddress(String IPAddress);

    void setIncludeTransparency(boolean includeTransparency);

    void setInitArgs(Properties props);

    void setIsModifiedCheckAggressive(boolean modifiedCheckAggressive);

    void setName(String name);

    void setNativeBufferSize(int size);

    void setOutputStreamFlushTimer(int timerVal);

    void setParameterEncoding(String encoding);

    void setRealPathFromRequest(boolean realPathFromRequest);

    void setReloadInterval(int interval);

    void setRespondCookieVersion(int respondCookieVersion);

    void setServerName(String name);

    void setSessionCookie(String sessionCookie);

    void setSessionExpireOnClose(boolean sessionExpireOnClose);

    void setSessionManagerArgs(Properties props);

    void setSessionManagerClassName(String className);

    void setSingleClassLoader(boolean singleClassLoader);

    void setTempDir(String tempDir);

}
