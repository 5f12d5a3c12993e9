/*
 * Builds a servlet's configuration from its deployment-descriptor element. The name and context go
 * into the inherited fields, and the class name falls back to the servlet name when none is given.
 * The element's children supply the init parameters, the load-on-startup value and a map from role
 * name to role link. The getters read these values back, and lookupSecurityRoleRef answers from
 * that map.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.XmlNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletException;

public class WServletConfig extends NSServletConfig {

  private String className;
  private String jspFile;
  private int loadOnStartup;
  private HashMap roleRefs;

  public WServletConfig(WebApplication c, String name,  String servletClass, String jspFileName, XmlNode n) 
                                                                          throws ServletException {
    super._servletName = name;
    super._context = c;
    super._props = new Properties();
    className = servletClass;
    if (className == null)
      className = name;

    jspFile = jspFileName;
    // Integer.MIN_VALUE marks load-on-startup as not configured, so any value actually read from
    // the descriptor can be told apart from no value.
    loadOnStartup = Integer.MIN_VALUE; 	// default value when this value is not specified
    // When a JSP file is given, or there is no element, the children are never read. Init
    // parameters, load-on-startup and role refs then keep their defaults.
    if (jspFileName != null || n == null)
      return;

    XmlNode node;
    Iterator attributes;
    for (attributes = n.iterate(); attributes.hasNext(); ) {
        node = (XmlNode)attributes.next();
        if (node.getName().equals("init-param")) {
            WebAppConfig.setParams(node, super._props);
        } else if (node.getName().equals("load-on-startup")) {
            // The value is read from the servlet element n rather than from the child node, and
            // defaults to 0.
            loadOnStartup = n.getInt("load-on-startup", 0);
        } else if (node.getName().equals("icon")) {
                        continue;
        } else if (node.getName().equals("display-name")) {
                        continue;
        } else if (node.getName().equals("description")) {
                        continue;
        } else if (node.getName().equals("security-role-ref")) {
             setupSecurityRoleRef(node);
        } else if (node.getName().equals("servlet-name")) {
                        continue;
        } else if (node.getName().equals("servlet-class")) {
                        continue;
        }
    }

  }

  String getClassName() {
    return className;
  }

  String getJspFile() {
    return jspFile;
  }

  int getLoadOnStartup() {
    return loadOnStartup;
  }

  String lookupSecurityRoleRef(String roleName) {
    if (roleRefs != null) {
        return (String)roleRefs.get(roleName);
    }
    return null;
  }

  void setupSecurityRoleRef(XmlNode node) throws ServletException {
    String roleName;
    String roleLink;
    XmlNode childNode;

    if (roleRefs == null) {
        roleRefs = new HashMap();
    }
    childNode = node.findChildNode("role-name");
    XmlNode linkNode = node.findChildNode("role-link");
    // Both child elements are required, and a missing one raises a configuration exception. An
    // empty role name or a null link is skipped without error, and a repeated role name replaces
    // the earlier link.
    if (childNode == null || linkNode == null) {
        throw WebAppConfig.configException(node, "security-role-ref must have role-name and role-link elements");
    }
    roleName = childNode.getString();
    roleLink = linkNode.getString();
    if (roleName != null && roleName.length() > 0 && roleLink != null) {
        roleRefs.put(roleName, roleLink);
    }
  }

}
