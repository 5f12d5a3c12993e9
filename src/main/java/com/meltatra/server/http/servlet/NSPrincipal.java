package com.meltatra.server.http.servlet;

import java.io.Serializable;
import java.security.Principal;

/**
 * The user a form login authenticated; kept as an attribute of the login session.
 */
public class NSPrincipal implements Principal, Serializable {

    private String _name;

    public NSPrincipal(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public boolean equals(Object o) {
        return (o instanceof NSPrincipal) && _name.equals(((NSPrincipal) o)._name);
    }

    public int hashCode() {
        return _name.hashCode();
    }

    public String toString() {
        return _name;
    }
}
