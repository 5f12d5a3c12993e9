package com.meltatra.server.http.servlet;

import com.meltatra.server.http.session.IWSHttpSessionManager;
import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.XmlConfig;
import com.meltatra.server.http.util.XmlNode;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.SAXParseException;

/**
 * A virtual server read from its web-apps.xml: the session managers and class loader its web
 * applications share, the form-login session settings, and one WebApplication per web-app
 * element. A web application that fails to configure is logged and left out.
 */
public class VirtualServer {

    private NSServletRunner _runner;
    private String _vsId;
    private XmlConfig _config;
    private IWSHttpSessionManager _sessionMgr = null;
    private IWSHttpSessionManager _formLoginSessionMgr = null;
    private NSServletLoader _classLoader = null;
    private Vector _webApps = new Vector();

    public VirtualServer(NSServletRunner runner, String vsId, String webAppsXml) throws Exception {
        _runner = runner;
        _vsId = vsId;
        WSAXErrorHandler eh = WSAXErrorHandler.getErrorHandler(vsId);
        try {
            _config = new XmlConfig(webAppsXml, eh);
        } catch (SAXParseException e) {
            throw WebApplication.parseException(webAppsXml, e);
        }
        XmlNode root = _config.getRoot();
        // The level is read from the file itself, so it applies to the check of this parse.
        WSAXErrorHandler.setErrorChecking(root.getString("error-checking", null));
        eh.checkParserErrors();
        if (!"vs".equals(root.getName()))
            throw WebApplication.unknownElement(root);

        Vector apps = new Vector();
        for (Iterator it = root.iterate(); it.hasNext(); ) {
            XmlNode node = (XmlNode) it.next();
            String name = node.getName();
            if (name.equals("session-manager")) {
                _sessionMgr = WebAppConfig.createSessionManager(runner, node,
                        NSServletRunner.sessionContext(new Properties(), "vs-" + vsId));
            } else if (name.equals("class-loader")) {
                _classLoader = WebAppConfig.createServletLoader(node, null, null,
                        NSServletLoader.class.getClassLoader());
            } else if (name.equals("form-login-session")) {
                XmlNode sm = node.findChildNode("session-manager");
                if (sm != null) {
                    Properties props = NSServletRunner.sessionContext(new Properties(),
                            "formlogin-" + vsId);
                    String timeOut = node.getString("timeOut", null);
                    if (timeOut != null)
                        props.put("timeOut", timeOut);
                    _formLoginSessionMgr = WebAppConfig.createSessionManager(runner, sm, props);
                    if (_formLoginSessionMgr != null)
                        _formLoginSessionMgr.setHandleFormLoginSessions(true);
                }
            } else if (name.equals("web-app")) {
                WebAppConfig.validateXmlTags(node, "web-app");
                apps.addElement(node);
            }
        }
        // The web applications come last: they use the shared managers and loader set above.
        for (int i = 0; i < apps.size(); i++) {
            XmlNode node = (XmlNode) apps.elementAt(i);
            try {
                _webApps.addElement(new WebApplication(runner, this, node));
            } catch (Exception e) {
                LogUtil.logFailure(vsId, node.getString("uri", null) + ": " + e.getMessage());
                if (LogUtil.enableTrace)
                    LogUtil.TRACE(5, LogUtil.getStackTrace(e));
            }
        }
    }

    public String getVSId() {
        return _vsId;
    }

    public XmlConfig getConfig() {
        return _config;
    }

    public Vector getWebApps() {
        return _webApps;
    }

    IWSHttpSessionManager getSessionManager() {
        return _sessionMgr;
    }

    IWSHttpSessionManager getFormLoginSessionManager() {
        return _formLoginSessionMgr;
    }

    NSServletLoader getClassLoader() {
        return _classLoader;
    }

    /**
     * Checks the user against the host's user database authDB, through the first web
     * application's handle; false when the server has none.
     */
    boolean Authenticate(String user, String pw, String authDB) {
        if (_webApps.isEmpty())
            return false;
        return CWebAppSupport.Authenticate(((WebApplication) _webApps.firstElement()).getHandle(),
                user, pw, authDB);
    }

    public void destroy() {
        for (int i = 0; i < _webApps.size(); i++)
            ((WebApplication) _webApps.elementAt(i)).destroy();
        _webApps.removeAllElements();
    }
}
