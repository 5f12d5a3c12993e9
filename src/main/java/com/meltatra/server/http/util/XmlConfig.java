package com.meltatra.server.http.util;

import java.util.StringTokenizer;

import org.xml.sax.ErrorHandler;

/**
 * An XML configuration file read by paths such as "/vs/form-login-session/cookie-name": the root
 * element's name first, then child elements; the last step may name an attribute.
 */
public class XmlConfig {

    private XmlNode _root;

    public XmlConfig(String file, ErrorHandler eh) throws Exception {
        _root = XmlNode.parse(file, eh);
    }

    public XmlNode getRoot() {
        return _root;
    }

    public XmlNode findConfig(String xpath) {
        StringTokenizer st = new StringTokenizer(xpath, "/");
        if (_root == null || !st.hasMoreTokens() || !st.nextToken().equals(_root.getName()))
            return null;
        XmlNode n = _root;
        while (n != null && st.hasMoreTokens())
            n = n.lookup(st.nextToken());
        return n;
    }

    public String getString(String xpath, String dflt) {
        XmlNode n = findConfig(xpath);
        String v = n == null ? null : n.getValue();
        return v == null ? dflt : v;
    }

    public int getInt(String xpath, int dflt) {
        try {
            return Integer.parseInt(getString(xpath, String.valueOf(dflt)));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
