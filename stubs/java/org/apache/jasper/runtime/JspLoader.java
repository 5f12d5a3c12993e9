/*
 * Stand-in for the JSP 1.x engine's class: a class loader that delegates to the parent it is given
 * and then looks in the scratch directory, written from its callers.
 */
package org.apache.jasper.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.jasper.Options;

public class JspLoader extends ClassLoader {

    private ClassLoader _parent = getParent();
    private Options _options;

    public void setParentClassLoader(ClassLoader parent) {
        _parent = parent;
    }

    public void setOptions(Options options) {
        _options = options;
    }

    protected synchronized Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        Class c = findLoadedClass(name);
        if (c == null) {
            try {
                c = _parent.loadClass(name);
            } catch (ClassNotFoundException e) {
                c = findClass(name);
            }
        }
        if (resolve)
            resolveClass(c);
        return c;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        if (_options != null) {
            File f = new File(_options.getScratchDir(), name.replace('.', File.separatorChar) + ".class");
            try {
                byte[] b = Files.readAllBytes(f.toPath());
                return defineClass(name, b, 0, b.length);
            } catch (IOException e) {
            }
        }
        throw new ClassNotFoundException(name);
    }
}
