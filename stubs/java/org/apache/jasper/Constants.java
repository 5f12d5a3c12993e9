/*
 * Stand-in for the JSP 1.x engine's class: holds the engine's logger, written from its callers.
 */
package org.apache.jasper;

import org.apache.tomcat.logging.Logger;

public class Constants {

    public static Logger jasperLog = null;
}
