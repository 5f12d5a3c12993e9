/*
 * Stand-in for the JSP 1.x engine's class: the engine's JSP class loader, written from its callers.
 */
package org.apache.jasper.servlet;

import org.apache.jasper.runtime.JspLoader;

public class JasperLoader extends JspLoader {

    public JasperLoader() {
    }
}
