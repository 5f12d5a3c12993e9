/*
 * Loads classes from an ordered list of directories and archives: library entries first, then
 * classpath entries split on the platform path separator. It caches each class it defines, with
 * the file it came from. loadClass looks in the cache first, then asks the parent for system names
 * or when delegation is on, then searches its own path, and finally falls back to the parent.
 * invalidate drops a class from the cache and marks it, so the next local find defines the new
 * bytes in a fresh ReloadLoader child. Resources are found by scanning the same path in the same
 * order.
 */
package com.meltatra.server.http.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads servlet classes from class folders and jar or zip files. The classes of the server, the
 * JDK and the servlet API always come from the parent; other classes come from the loader's own
 * path first, unless delegation is on. An invalidated class is defined again, in a fresh child
 * loader, the next time it is asked for.
 */
public class NSServletLoader extends ClassLoader {

    /**
     * Search order: each directory or archive is tried in turn, and the first one holding the
     * entry wins.
     */
    private Vector _path = new Vector();
    private boolean _delegate;
    /**
     * Holds only classes defined from the local path, directly or through a ReloadLoader. Classes
     * that come from the parent are never stored here, so each such lookup asks the parent again.
     */
    private Hashtable _classes = new Hashtable();
    /**
     * A directory entry maps to its .class file; an archive entry maps to the archive itself.
     */
    private Hashtable _classFiles = new Hashtable();
    /**
     * Names that were removed from _classes by invalidate; the value stored is just the name.
     */
    private Hashtable _invalidated = new Hashtable();

    public NSServletLoader(String classpath, boolean delegate) {
        // The parent is the loader of this class itself, and there are no library entries.
        this(NSServletLoader.class.getClassLoader(), null, classpath, delegate);
    }

    public NSServletLoader(ClassLoader parent, ArrayList libs, String classpath, boolean delegate) {
        super(parent);
        _delegate = delegate;
        for (int i = 0; libs != null && i < libs.size(); i++)
            _path.addElement(new File((String) libs.get(i)));
        if (classpath != null) {
            StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
            while (st.hasMoreTokens())
                _path.addElement(new File(st.nextToken()));
        }
    }

    private static boolean isSystemClass(String name) {
        return name.startsWith("java.") || name.startsWith("javax.")
                || name.startsWith("com.meltatra.server.") || name.startsWith("org.apache.jasper.");
    }

    /**
     * The lock spans the cache check and defineClass, so two threads can't both miss the cache and
     * define the same name.
     */
    public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class c = (Class) _classes.get(name);
        if (c == null) {
            if (_delegate || isSystemClass(name)) {
                try {
                    c = getParent().loadClass(name);
                } catch (ClassNotFoundException e) {
                    // For system names, the parent's failure is final and such a class is never
                    // read from the local path. Non-system names fall through to the local search.
                    if (isSystemClass(name))
                        throw e;
                }
            }
            if (c == null)
                c = findLocalClass(name);
            if (c == null)
                c = getParent().loadClass(name);
        }
        if (resolve)
            resolveClass(c);
        return c;
    }

    private Class findLocalClass(String name) {
        // For example, "a.b.C" becomes "a/b/C.class", and the nested "a.b.C$D" becomes
        // "a/b/C$D.class".
        String entry = name.replace('.', '/') + ".class";
        for (int i = 0; i < _path.size(); i++) {
            File f = (File) _path.elementAt(i);
            byte[] data = readEntry(f, entry);
            if (data != null) {
                Class c;
                // remove returns non-null once per invalidation, so only that next find uses a
                // child. The child's parent is this loader, so the classes it references are
                // resolved through this loadClass.
                if (_invalidated.remove(name) != null) {
                    // This loader has defined the name before, so a child defines it again.
                    c = new ReloadLoader(this).define(name, data);
                } else {
                    c = defineClass(name, data, 0, data.length);
                }
                _classes.put(name, c);
                _classFiles.put(name, f.isDirectory() ? new File(f, entry) : f);
                return c;
            }
        }
        return null;
    }

    /**
     * Returns the whole entry as bytes, or null when the path entry is neither a directory nor a
     * file, when the entry is missing, or on any IOException.
     */
    private static byte[] readEntry(File f, String entry) {
        try {
            InputStream in;
            ZipFile zip = null;
            if (f.isDirectory()) {
                File cf = new File(f, entry);
                if (!cf.isFile())
                    return null;
                in = new java.io.FileInputStream(cf);
            } else if (f.isFile()) {
                zip = new ZipFile(f);
                ZipEntry ze = zip.getEntry(entry);
                if (ze == null) {
                    zip.close();
                    return null;
                }
                in = zip.getInputStream(ze);
            } else {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;)
                out.write(b, 0, n);
            in.close();
            if (zip != null)
                zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Forgets a class of this loader, so the next loadClass reads its class file again.
     */
    public synchronized void invalidate(String className) {
        // Only names actually defined here are marked for redefinition; for any other name, only
        // the class-file record is dropped.
        if (_classes.remove(className) != null)
            _invalidated.put(className, className);
        _classFiles.remove(className);
    }

    /**
     * The loader's path after its parent's, when the parent is an NSServletLoader too.
     */
    String getClassPath() {
        // For example, a parent path "a" and own entries "b" and "c" give "a:b:c" on a system
        // using ':'. The length check avoids a leading separator when the parent's path is empty.
        StringBuffer sb = new StringBuffer();
        if (getParent() instanceof NSServletLoader)
            sb.append(((NSServletLoader) getParent()).getClassPath());
        for (int i = 0; i < _path.size(); i++) {
            if (sb.length() > 0)
                sb.append(File.pathSeparatorChar);
            sb.append(((File) _path.elementAt(i)).getPath());
        }
        return sb.toString();
    }

    /**
     * The class file (or the archive) the class was loaded from, or null.
     */
    public File getClassFile(String className) {
        return (File) _classFiles.get(className);
    }

    /**
     * Directory hits return a file URL; archive hits return a "jar:" URL of the form
     * "jar:file:/x.jar!/name". Each archive is opened and closed on every call, and an IOException
     * skips that entry.
     */
    protected URL findResource(String name) {
        for (int i = 0; i < _path.size(); i++) {
            File f = (File) _path.elementAt(i);
            try {
                if (f.isDirectory()) {
                    File rf = new File(f, name);
                    if (rf.exists())
                        return rf.toURI().toURL();
                } else if (f.isFile()) {
                    ZipFile zip = new ZipFile(f);
                    boolean found = zip.getEntry(name) != null;
                    zip.close();
                    if (found)
                        return new URL("jar:" + f.toURI().toURL() + "!/" + name);
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    protected Enumeration findResources(String name) {
        // Yields at most one URL: the first match on the local path.
        Vector v = new Vector();
        URL u = findResource(name);
        if (u != null)
            v.addElement(u);
        return v.elements();
    }

    public URL getResource(String name) {
        // Without delegation, the local path is searched first. ClassLoader.getResource asks the
        // parent before findResource, so with delegation on, local resources are still found, but
        // only after the parent's.
        URL u = _delegate ? null : findResource(name);
        return (u != null) ? u : super.getResource(name);
    }

    private static class ReloadLoader extends ClassLoader {
        /**
         * Defines at most one class per instance, so a reloaded class lives in a loader that has
         * not defined that name before.
         */
        ReloadLoader(ClassLoader parent) {
            super(parent);
        }

        Class define(String name, byte[] data) {
            return defineClass(name, data, 0, data.length);
        }
    }
}
