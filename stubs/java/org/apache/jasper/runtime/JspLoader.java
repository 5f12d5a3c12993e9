/*
 * Stand-in for the JSP 1.x engine's class: the class loader the engine hands its parent loader and
 * options, written from its callers. The stand-in page compiler loads nothing through it.
 */
package org.apache.jasper.runtime;

import org.apache.jasper.Options;

public class JspLoader extends ClassLoader {

    public void setParentClassLoader(ClassLoader parent) {
    }

    public void setOptions(Options options) {
    }
}
