package com.belrovio.server.http.session;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * The deprecated session context: as the servlet specification requires since 2.1, it gives no
 * sessions and no ids.
 */
public class NSHttpSessionContext implements HttpSessionContext {

    public NSHttpSessionContext() {
    }

    public HttpSession getSession(String sessionId) {
        return null;
    }

    public Enumeration getIds() {
        return new Vector().elements();
    }
}
