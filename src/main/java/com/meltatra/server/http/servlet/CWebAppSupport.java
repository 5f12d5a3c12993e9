/*
 * Declares native entry points through which Java code configures and queries a web application
 * kept on the native side. Every method takes the native handle pWebApp first, so callers need a
 * handle obtained elsewhere. The methods cover authentication, ACL and error-page setup, MIME and
 * servlet mappings, object registration, URI translation and virtual-server lookups.
 */
package com.meltatra.server.http.servlet;

public class CWebAppSupport {

    /**
     * Private, so the class is never instantiated and is used only through its static natives.
     */
    private CWebAppSupport() {
    }

    public static native boolean Authenticate(long pWebApp, String userID, String pw, String authInfo);

    public static native int applyConfig(long pWebApp);

    public static native boolean addErrorPage(long pWebApp, String errorcode, int ecode, String errorpath);

    public static native boolean addIndexFileList(long pWebApp, String pathPrefix, String indexfile);

    public static native boolean addMimeMap(long pWebApp, String ext, String type, String charset);

    public static native boolean addServletMap(long pWebApp, String urlPattern, String servletName, String runAs);

    /**
     * The object obj is handed to native code together with its type and class name; later lookups
     * and removal go by derName instead.
     */
    public static native boolean addWebAppObject(long pWebApp, String type, String className, Object obj);

    /**
     * Returns an int status from native code, unlike the add methods, which return a boolean.
     */
    public static native int configWebAppAcl(long pWebApp, String derName,
                                      String method,
                                      String pathPrefix,
                                      String users,
                                      String groups,
                                      String hosts,
                                      String authInfo);

    public static native int configWebAppAuthentication(long pWebApp,
            String authType,
            String dbInfo,
            String authCacheTimeout,
            String pathPrefixes);

    public static native String getDocRoot(long pWebApp);

    public static native Object getJWebAppObject(long pWebApp, String derName);

    public static native String getMimeType(long pWebApp, String ext);

    public static native String getVSId(long pWebApp);

    public static native boolean isDefaultVS(long pWebApp);

    public static native boolean isUserDBValid(long pWebApp, String dbName);

    public static native boolean removeWebAppObject(long pWebApp, String derName);

    public static native String translateUri(long pWebApp, String uri);

}
