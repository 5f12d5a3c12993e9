/*
 * Stand-in for the JSP 1.x engine's class: the engine options, written from its callers.
 */
package org.apache.jasper;

import java.io.File;

public interface Options {

    File getScratchDir();

    String getClassPath();

    String getJavaEncoding();
}
