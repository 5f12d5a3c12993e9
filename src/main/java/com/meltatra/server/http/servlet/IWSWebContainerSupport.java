/*
 * Declares a lookup of request variables by name, plus a shared key string.
 */
package com.meltatra.server.http.servlet;

public interface IWSWebContainerSupport {

    public final String IWS_WEBCONTAINER_SUPPORT = "com.meltatra.server.http.servlet.web_container_support";
    String getNsapiRequestVar(String name);
                    
}
